package com.calvodex.eum.vservers.datacollection;

import java.io.File;

/**
 * The kind of VMware data collection, chosen by VMWARE_MONITORING_DC_TYPE in
 * vmware_monitoring.conf: 0 collects everything on every poll, 1 (ENTERPRISE) reuses fetched
 * properties and counters for the interval set in its own config file.
 */
public enum VMwareDCType {

	DEFAULT(0, null),
	ENTERPRISE(1, "vmware_monitoring_dc_type1.conf");

	private final int value;
	private final String configFileName;
	private VMwareDCTypeConfig vmwareDCTypeConfig;

	private VMwareDCType(int value, String configFileName) {
		this.value = value;
		this.configFileName = configFileName;
	}

	/**
	 * An unknown value gives DEFAULT.
	 */
	public static VMwareDCType getByValue(int value) {
		for (VMwareDCType dcType : values()) {
			if (dcType.value == value) {
				return dcType;
			}
		}
		return DEFAULT;
	}

	/**
	 * The settings of this kind, read from its config file on first use; DEFAULT has none.
	 */
	public synchronized VMwareDCTypeConfig getVMwareDCTypeConfig() {
		if (vmwareDCTypeConfig == null && this == ENTERPRISE) {
			vmwareDCTypeConfig = new VMwareMonitoringDCType1Conf();
		}
		return vmwareDCTypeConfig;
	}

	public File getConfigFile() {
		return configFileName == null ? null : new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + configFileName);
	}
}
