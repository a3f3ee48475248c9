package com.calvodex.eum.vservers.util;

import java.util.HashSet;
import java.util.Map;

/**
 * The tags of the entities of one vCenter, as fetched at lastupdatedTime. The keys look like
 * "VirtualMachine:vm-42".
 */
class VcenterTagDetails {

	final Map<String, HashSet<String>> entityVsTags;
	final long lastupdatedTime;

	VcenterTagDetails(Map<String, HashSet<String>> entityVsTags) {
		this.entityVsTags = entityVsTags;
		this.lastupdatedTime = System.currentTimeMillis();
	}
}
