package com.calvodex.eum.hpe.morpheus.server;

import com.calvodex.eum.hpe.morpheus.util.HpeConfig;

import java.util.Hashtable;

public class HpeServerConfig extends HpeConfig {

	private String uuid;
	// The server's type as the cloud reported it (guestVm, vmHypervisor, ...), sent back as "Type".
	private String type;

	public HpeServerConfig(Hashtable config) {
		super(config);
		uuid = (String) config.get("Uuid");
		type = (String) config.get("Type");
	}

	public String getUuid() {
		return uuid;
	}

	public String getType() {
		return type;
	}

}
