package com.calvodex.eum.adm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A monitor that can tell which other applications its server talks to. The result maps
 * "CONNECTION_DETAILS" to protocol name (e.g. "JDBC") to one map per connection (sourceIp,
 * sourcePort, destinationIp, destinationPort, ...).
 */
public interface ApplicationProtocolListener {

	public Map<String, Map<String, List<Map<String, String>>>> getConnectionDetails(Properties props);
}
