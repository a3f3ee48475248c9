/*
 * Keeps an object's name and UUID together with the ObjectContent they belong to; each field is
 * set once in the constructor.
 */
package com.calvodex.eum.vmware.vcenter.datacollection;

import com.vmware.vim25.ObjectContent;

class NameAndUuidInfo {
	private String name;
	private String uuid;
	private ObjectContent oc;
	NameAndUuidInfo(String name, String uuid, ObjectContent oc) {
		this.name = name;
		this.uuid = uuid;
		this.oc = oc;
	}
	
	String getName() {
		return name;
	}
	
	String getUUID() {
		return uuid;
	}
	
	ObjectContent getObjectContent() {
		return oc;
	}

}
