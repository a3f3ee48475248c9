/*
 * Extends the shared configuration with the cloud zone identifier, read once from the "Uuid" entry
 * of the configuration table.
 */
package com.calvodex.eum.hpe.morpheus.cloud;

import com.calvodex.eum.hpe.morpheus.util.HpeConfig;

import java.util.Hashtable;

public class HpeCloudConfig extends HpeConfig {

	private String uuid;

	public HpeCloudConfig(Hashtable config) {
		super(config);
		uuid = (String) config.get("Uuid");
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
