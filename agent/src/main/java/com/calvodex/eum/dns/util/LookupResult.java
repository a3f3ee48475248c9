/*
 * Holds the outcome of one lookup: a result code with an error text, header flags keyed by flag
 * number, and the addresses found. Flags never set read as the caller's default, so
 * isAuthoritative is false until the AA flag is stored.
 */
package com.calvodex.eum.dns.util;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Flags;

public class LookupResult implements Cloneable {

	private Map<Integer, Boolean> flags;
	private String errorString;
	private int resultCode;
	private List<InetAddress> addresses = new LinkedList<>();

	public void cacheResult() {

	}

	public boolean getFlag(int flag, boolean defaultValue) {
		if (flags == null) {
			return defaultValue;
		}
		return flags.getOrDefault(flag, defaultValue);
	}

	/**
	 * Appends to the addresses already held rather than replacing them; a null array throws
	 * NullPointerException.
	 */
	public void setAddresses(InetAddress addresses[]) {
		for (InetAddress address : addresses) {
			this.addresses.add(address);
		}
	}

	public InetAddress[] getAddresses() {
		return addresses.toArray(new InetAddress[] {});
	}

	public void setFlag(int flag, boolean flagValue) {
		if (flags == null) {
			flags = new HashMap<>();
		}
		flags.put(flag, flagValue);
	}

	public void setResult(int resultCode, String errorString) {
		this.resultCode = resultCode;
		this.errorString = errorString;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public boolean isAuthoritative() {
		return getFlag(Flags.AA, false);
	}

	/**
	 * Copies the flag map and address list so changes to the clone do not reach the original; the
	 * InetAddress objects themselves are shared.
	 */
	@Override
	protected LookupResult clone() throws CloneNotSupportedException {
		LookupResult clone = (LookupResult) super.clone();
		if (flags != null) {
			clone.flags = new HashMap<>(flags);
		}
		if (addresses != null) {
			clone.addresses = new LinkedList<>(addresses);
		}
		return clone;
	}

}
