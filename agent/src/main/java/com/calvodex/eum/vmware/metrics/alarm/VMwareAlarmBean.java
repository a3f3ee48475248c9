/*
 * Holds one alarm record as a mutable bean with plain getters and setters and no logic. Gson
 * writes the two millisecond time fields under the JSON names createdTime and acknowledgedTime.
 */
package com.calvodex.eum.vmware.metrics.alarm;

import com.google.gson.annotations.SerializedName;

public class VMwareAlarmBean {
	/**
	 * vCenterName starts as an empty string, but the other strings on this line start as null
	 * until a setter runs. Gson omits null fields by default, so an unset alarm name leaves no key
	 * in the JSON.
	 */
	private String vCenterName="", alarmMorValue, alarmName, entityMorValue, entityType, overallStatus, collectedTime, acknowledgedByUser;
	/**
	 * Only the JSON name changes: Java callers still use createdTimeInMillis, while serialized
	 * output and parsed input use createdTime.
	 */
	@SerializedName("createdTime")
	private long createdTimeInMillis;
	/**
	 * Defaults to false, and both millisecond times default to 0 until their setters run.
	 */
	private boolean acknowledged;
	@SerializedName("acknowledgedTime")
	private long acknowledgedTimeInMillis;
	/**
	 * mid also starts as an empty string, not null, so getMid returns "" for a bean whose setter
	 * was never called.
	 */
	private String mid = "";
	public String getAlarmMorValue() {
		return alarmMorValue;
	}
	public void setAlarmMorValue(String alarmMorValue) {
		this.alarmMorValue = alarmMorValue;
	}
	public String getAlarmName() {
		return alarmName;
	}
	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}
	public String getEntityMorValue() {
		return entityMorValue;
	}
	public void setEntityMorValue(String entityMorValue) {
		this.entityMorValue = entityMorValue;
	}
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public String getOverallStatus() {
		return overallStatus;
	}
	public void setOverallStatus(String overallStatus) {
		this.overallStatus = overallStatus;
	}
	public long getCreatedTimeInMillis() {
		return createdTimeInMillis;
	}
	public void setCreatedTimeInMillis(long createdTimeInMillis) {
		this.createdTimeInMillis = createdTimeInMillis;
	}
	public boolean isAcknowledged() {
		return acknowledged;
	}
	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}
	public String getAcknowledgedByUser() {
		return acknowledgedByUser;
	}
	public void setAcknowledgedByUser(String acknowledgedByUser) {
		this.acknowledgedByUser = acknowledgedByUser;
	}
	public long getAcknowledgedTimeInMillis() {
		return acknowledgedTimeInMillis;
	}
	public void setAcknowledgedTimeInMillis(long acknowledgedTimeInMillis) {
		this.acknowledgedTimeInMillis = acknowledgedTimeInMillis;
	}
	public String getVCenterName() {
		return vCenterName;
	}
	public void setVCenterName(String vCenterName) {
		this.vCenterName = vCenterName;
	}
	public String getCollectedTime() {
		return collectedTime;
	}
	public void setCollectedTime(String collectedTime) {
		this.collectedTime = collectedTime;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
}
