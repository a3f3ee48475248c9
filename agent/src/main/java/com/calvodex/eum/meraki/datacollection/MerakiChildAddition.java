package com.calvodex.eum.meraki.datacollection;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The children found in one data collection that are not monitored yet, per device mid.
 */
public class MerakiChildAddition {

	private final HashMap<String, JSONArray> childsToBeAdded = new HashMap<String, JSONArray>();

	public synchronized void addChild(String mid, JSONObject childJson) {
		childsToBeAdded.computeIfAbsent(mid, key -> new JSONArray()).put(childJson);
	}
}
