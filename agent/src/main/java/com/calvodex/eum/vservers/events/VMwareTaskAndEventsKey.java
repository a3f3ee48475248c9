package com.calvodex.eum.vservers.events;

import java.util.Objects;

/**
 * Names one monitor whose tasks and events are collected.
 */
public class VMwareTaskAndEventsKey {

	private final String monitorId;
	private final String monitorType;

	public VMwareTaskAndEventsKey(String monitorId, String monitorType) {
		this.monitorId = monitorId;
		this.monitorType = monitorType;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof VMwareTaskAndEventsKey)) {
			return false;
		}
		VMwareTaskAndEventsKey other = (VMwareTaskAndEventsKey) object;
		return Objects.equals(monitorId, other.monitorId) && Objects.equals(monitorType, other.monitorType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(monitorId, monitorType);
	}

	// Used in thread names, e.g. "123_VMWAREESX".
	@Override
	public String toString() {
		return monitorId + "_" + monitorType;
	}
}
