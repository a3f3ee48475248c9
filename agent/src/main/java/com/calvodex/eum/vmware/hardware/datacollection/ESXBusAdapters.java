/*
 * Plain mutable record for one bus adapter's name, driver, attached PCI device, permanent address,
 * status and speed; every field starts null and is filled through setters.
 */
package com.calvodex.eum.vmware.hardware.datacollection;

public class ESXBusAdapters {
	private String busName;
	private String busDriver;
	private String connectedPCIDevice;
	private String permanentAddress;
	private String busStatus;
	private Long speed;


	public String getBusName() {
		return busName;
	}

	public void setBusName(String busName) {
		this.busName = busName;
	}

	public String getBusDriver() {
		return busDriver;
	}

	public void setBusDriver(String busDriver) {
		this.busDriver = busDriver;
	}

	public String getConnectedPCIDevice() {
		return connectedPCIDevice;
	}

	public void setConnectedPCIDevice(String connectedPCIDevice) {
		this.connectedPCIDevice = connectedPCIDevice;
	}

	public String getBusStatus() {
		return busStatus;
	}

	public void setBusStatus(String busStatus) {
		this.busStatus = busStatus;
	}

	public String getpermanentAddress() {
		return permanentAddress;
	}

	public void setPermanentAddress(String permanentAddress) {
		this.permanentAddress = permanentAddress;
	}

	public Long getspeed() {
		return speed;
	}

	/**
	 * This setter is the only writer of speed, which getspeed reads back; taking a primitive long
	 * means speed cannot be reset to null through it.
	 */
	public void setLinkSpeed(long speed) {
		this.speed = speed;
	}
}
