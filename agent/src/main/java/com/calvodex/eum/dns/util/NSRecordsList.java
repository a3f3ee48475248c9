package com.calvodex.eum.dns.util;

import java.util.ArrayList;

/**
 * The records one name server lists for the domain.
 */
public class NSRecordsList {

	private String nameservername = null;
	private ArrayList<Records> recordTypes = null;

	public void setNameservername(String nameservername) {
		this.nameservername = nameservername;
	}

	public void setRecordTypes(ArrayList<Records> recordTypes) {
		this.recordTypes = recordTypes;
	}
}
