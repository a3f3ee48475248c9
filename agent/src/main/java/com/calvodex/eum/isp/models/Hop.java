package com.calvodex.eum.isp.models;

import java.util.ArrayList;

/**
 * One traceroute hop; an empty hop ("* * *") has no probes.
 */
public class Hop {

	private int hopNumber;
	private boolean isEmpty;
	private ArrayList<Probe> probes;

	public Hop(int hopNumber, boolean isEmpty, ArrayList<Probe> probes) {
		this.hopNumber = hopNumber;
		this.isEmpty = isEmpty;
		this.probes = probes;
	}

	public int getHopNumber() {
		return hopNumber;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public ArrayList<Probe> getProbes() {
		return probes;
	}
}
