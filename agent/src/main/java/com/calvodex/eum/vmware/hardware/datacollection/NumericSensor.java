package com.calvodex.eum.vmware.hardware.datacollection;

public class NumericSensor {
	private String sensorName;
	private String sensorType;
	private double sensorReading;
	private String sensorUnits;
	private String sensorStatus;
	private String summary;


	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public String getSensorType() {
		return sensorType;
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}

	public double getSensorReading() {
		return sensorReading;
	}

	public void setSensorReading(double sensorReading) {
		this.sensorReading = sensorReading;
	}

	/**
	 * Null when the sensor reports no usable unit.
	 */
	public String getSensorUnits() {
		return sensorUnits;
	}

	public void setSensorUnits(String sensorUnits) {
		this.sensorUnits = sensorUnits;
	}

	public String getSensorStatus() {
		return sensorStatus;
	}

	public void setSensorStatus(String sensorStatus) {
		this.sensorStatus = sensorStatus;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
