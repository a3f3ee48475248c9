package com.calvodex.apminsight.collector.agentreq;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * A set that defines various operations supported with the URI - /arh
 */

 public enum AgentRequestOperation{
	data, trace;
	
	// Lookup table
	private static final EnumMap<AgentRequestOperation, String> LOOKUP = new EnumMap<AgentRequestOperation, String>(AgentRequestOperation.class);

	// Populate the lookup table on loading time
	static {
		// Each constant maps to its own name, for example data maps to "data".
		for (AgentRequestOperation o : EnumSet.allOf(AgentRequestOperation.class)){
			LOOKUP.put(o, o.name());
		}
		System.out.println("the agent request operations are "+LOOKUP);
	}

	// This method can be used for reverse lookup purpose
	public static boolean contains(String operation) {
		System.out.println("contains check for the operation "+operation);
		// The match is exact and case-sensitive, so "Data" is rejected. A null operation returns
		// false.
		return LOOKUP.containsValue(operation);
	}
	
	/**
	 * This overloads Object.equals rather than overriding it. A null argument throws
	 * NullPointerException.
	 */
	public final boolean equals(String operation) {
		System.out.println("equals check for the operation "+operation);
		return operation.equals(this.name());
	}
}
