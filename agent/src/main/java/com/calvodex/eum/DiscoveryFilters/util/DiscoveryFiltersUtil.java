package com.calvodex.eum.DiscoveryFilters.util;

/**
 * Entity types that the monitors' discovery filters name.
 */
public class DiscoveryFiltersUtil {

	public enum RabbitMQDiscoveryAttributes {
		CONNECTION, CHANNEL, EXCHANGE, QUEUE
	}
}
