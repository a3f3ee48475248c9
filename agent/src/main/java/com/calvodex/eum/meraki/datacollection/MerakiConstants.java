package com.calvodex.eum.meraki.datacollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field names and codes of the Meraki organisation data collection. JSON keys are those of the
 * Meraki dashboard API responses and of the device entries MerakiDCUtil builds from them.
 */
public class MerakiConstants {

	/**
	 * Device status text to status number; 0 is the only code reported as down and 2 marks a
	 * device in trouble. "-" stands for a missing status.
	 */
	public static final Map<String, Integer> MERAKI_STATUS_CODE_MAP = new HashMap<String, Integer>() {{
		this.put("offline", 0);
		this.put("online", 1);
		this.put("alerting", 2);
		this.put("dormant", 3);
		this.put("-", 0);
	}};

	/**
	 * Appliance uplink status text to status number.
	 */
	public static final Map<String, Integer> MERAKI_UPLINK_STATUS_CODES = new HashMap<String, Integer>() {{
		this.put("failed", 0);
		this.put("active", 1);
		this.put("ready", 2);
		this.put("connecting", 3);
		this.put("not connected", 4);
	}};

	/**
	 * DC attribute name to the device entry's JSON key.
	 */
	public static final Map<String, String> MERAKI_RESPONSE_KEYS_XML_KEPS_MAPPING = new LinkedHashMap<String, String>() {{
		this.put("mac", "mac");
		this.put("public_ip", "publicIp");
		this.put("lan_ip", "lanIp");
		this.put("gateway", "gateway");
		this.put("ip_type", "ipType");
		this.put("primary_dns", "primaryDns");
		this.put("secondary_dns", "secondaryDns");
		this.put("network_id", "networkId");
		this.put("product_type", "productType");
		this.put("model", "model");
		this.put("last_reported_at", "lastReportedAt");
		this.put("firmware", "firmware");
		this.put("latitude", "lat");
		this.put("longitude", "lng");
		this.put("address", "address");
		this.put("device_url", "url");
		this.put("imei", "imei");
		this.put("license_state", "license_state");
		this.put("license_state_str", "state_str");
		this.put("license_type", "license_type");
		this.put("license_model", "license_model");
		this.put("license_key", "license_key");
		this.put("license_in_queue", "license_in_queue");
		this.put("duration_days", "duration_days");
		this.put("total_duration_days", "total_duration_days");
		this.put("claim_date", "claim_date");
		this.put("activation_date", "activation_date");
		this.put("expiration_date", "expiration_date");
		this.put("destination_ip", "destination_ip");
		this.put("uplink", "uplink");
		this.put("packet_loss", "packet_loss");
		this.put("resp_time_ms", "resp_time_ms");
		this.put("vpn_mode", "vpn_mode");
		this.put("ha_role", "ha_role");
		this.put("ha_enabled", "ha_enabled");
	}};

	/**
	 * Nested objects of a device entry whose attributes are written flat on the DC element.
	 */
	public static final List<String> MERAKI_METRICS_GROUPING_KEYS = Arrays.asList(
			"uplinks_data", "wireless_clients", "wireless_channel_util", "wireless_packetloss");

	/**
	 * Child array of a device entry to the child attributes written for each of its items.
	 */
	public static final Map<String, List<String>> MERAKI_DEVICE_CHILD_METRICS = new HashMap<String, List<String>>() {{
		this.put("uplinks", Arrays.asList("interface", "publicIp"));
		this.put("meraki_vpn_peers", Arrays.asList("networkId", "networkName", "reachability"));
		this.put("thirdparty_vpn_peers", Arrays.asList("name", "publicIp", "reachability"));
		this.put("exported_subnets", Arrays.asList("subnet", "name"));
		this.put("power_slots", Arrays.asList("number", "serial", "model", "status"));
	}};

	/**
	 * Child array of a device entry to the element name of its children.
	 */
	public static final Map<String, String> MERAKI_CHILD_ATTRIBUTE_MAPPING = new HashMap<String, String>() {{
		this.put("uplinks", "UPLINK");
		this.put("meraki_vpn_peers", "MERAKI_VPN_PEER");
		this.put("thirdparty_vpn_peers", "THIRDPARTY_VPN_PEER");
		this.put("exported_subnets", "EXPORTED_SUBNET");
		this.put("power_slots", "POWER_SLOT");
	}};

	/**
	 * Child array of the API response to the field that names one child uniquely within its
	 * device.
	 */
	public static final Map<String, String> MERAKI_CHILD_METRICS_UID_MAP = new HashMap<String, String>() {{
		this.put("uplinks", "interface");
		this.put("merakiVpnPeers", "networkId");
		this.put("thirdPartyVpnPeers", "name");
		this.put("exportedSubnets", "subnet");
		this.put("slots", "number");
	}};

	/**
	 * Child array of the API response to the monitor type of its children.
	 */
	public static final Map<String, String> MERAKI_CHILD_MO_TYPE_MAP = new HashMap<String, String>() {{
		this.put("uplinks", "MERAKI_UPLINK");
		this.put("merakiVpnPeers", "MERAKI_VPN_PEER");
		this.put("thirdPartyVpnPeers", "MERAKI_THIRDPARTY_VPN_PEER");
		this.put("exportedSubnets", "MERAKI_EXPORTED_SUBNET");
		this.put("slots", "MERAKI_POWER_SLOT");
	}};
}
