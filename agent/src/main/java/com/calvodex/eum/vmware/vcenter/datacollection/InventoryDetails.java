/*
 * Holds the descriptive fields of one inventory object: its name and type, the name and type of
 * its parent, and a UUID, all fixed at construction.
 */
package com.calvodex.eum.vmware.vcenter.datacollection;

class InventoryDetails {
	private String name = null;
	private String type = null;
	private String parent = null;
	private String parentType = null;
	private String uuid = null;
	/**
	 * Not set by the constructor; stays null until setMorId is called, and toString leaves it out.
	 */
	private String morId = null;
	public InventoryDetails(String name, String type, String parent, String parentType, String uuid) {
		this.name = name;
		this.type = type;
		this.parent = parent;
		this.parentType = parentType;
		this.uuid = uuid;
	}

	void setMorId(String morId) {
		this.morId = morId;
	}
	
	String getName() {
		return name;
	}

	String getType() {
		return type;
	}
	
	String getParent() {
		return parent;
	}
	
	String getParentType() {
		return parentType;
	}
	
	String getUUID() {
		return uuid;
	}
	
	String getMorId() {
		return morId;
	}
	
	@Override
	public String toString() {
		return "Name: " + name + ", Type: " + type + ", Parent: " + parent + ", Parent Type: " + parentType + ", UUID: " + uuid;
	}
}
