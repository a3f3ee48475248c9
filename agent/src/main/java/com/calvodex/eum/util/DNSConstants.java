/*
 * Bit flags for a DNS role value, combined and tested with bitwise operators.
 */
package com.calvodex.eum.util;

public class DNSConstants {
	public static final int FLAG_CACHE = 1;
	/**
	 * The flags are 1, 2, 4 and 8.
	 */
	public static final int FLAG_RECURSIVE_RESOLVER = FLAG_CACHE << 1;
	public static final int FLAG_AUTHORITATIVE_SERVER = FLAG_RECURSIVE_RESOLVER << 1;
	public static final int FLAG_ITERATIVE_RESOLVER = FLAG_AUTHORITATIVE_SERVER << 1;
	
	public static boolean isFlagSet(int value, int flag){
		// Requires every bit of flag, so value 5 with flag 3 gives false.
		return (value & flag) == flag;
	}
	
	public static int setFlags(int value, int... flags){
		for (int flag : flags){
			value = value | flag;
		}
		return value;
	}
	
	public static int unsetFlags(int value, int... flags){
		for (int flag : flags){
			value = value & ~flag;
		}
		return value;
	}
	
	/**
	 * Same as setFlags(0, flags).
	 */
	public static int getValueWithFlags(int... flags){
		int value = 0;
		for (int flag : flags){
			value = value | flag;
		}
		return value;
	}

}
