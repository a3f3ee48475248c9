package com.calvodex.eum.rabbitmq.datacollection;

import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table headers of RabbitMQAgentDC (in the order its rows are written) and the attributes its
 * discovery filter can match per entity type.
 */
public class RabbitMQConstants {

	public enum RabbitMQDiscoveryParams {
		CONNECTION_STATE, CHANNEL_NAME, CHANNEL_USER, EXCHANGE_NAME, EXCHANGE_TYPE, QUEUE_NAME, QUEUE_STATE
	}

	public static final Map<String, List<String>> DISCOVERY_ATTRIBUTES = new HashMap<String, List<String>>();

	static {
		DISCOVERY_ATTRIBUTES.put(RabbitMQDiscoveryAttributes.CONNECTION.toString(), Arrays.asList(RabbitMQDiscoveryParams.CONNECTION_STATE.toString()));
		DISCOVERY_ATTRIBUTES.put(RabbitMQDiscoveryAttributes.CHANNEL.toString(), Arrays.asList(RabbitMQDiscoveryParams.CHANNEL_NAME.toString(), RabbitMQDiscoveryParams.CHANNEL_USER.toString()));
		DISCOVERY_ATTRIBUTES.put(RabbitMQDiscoveryAttributes.EXCHANGE.toString(), Arrays.asList(RabbitMQDiscoveryParams.EXCHANGE_NAME.toString(), RabbitMQDiscoveryParams.EXCHANGE_TYPE.toString()));
		DISCOVERY_ATTRIBUTES.put(RabbitMQDiscoveryAttributes.QUEUE.toString(), Arrays.asList(RabbitMQDiscoveryParams.QUEUE_NAME.toString(), RabbitMQDiscoveryParams.QUEUE_STATE.toString()));
	}

	public static final String[] NODES_DISPLAY_NAMES = { "NodeName", "SocketsUsed", "SocketsAvailable", "SocketsUtilization", "ProcessesUsed",
			"ProcessesAvailable", "ProcessesUtilization", "MemoryUsed", "MemoryAvailable", "MemoryUtilization", "Running" };

	public static final String[] NETWORK_DISPLAY_NAMES = { "PeerAddress", "Protocol", "ReceiveRate", "SendRate", "State" };

	public static final String[] CHANNEL_DISPLAY_NAMES = { "ChannelName", "User", "PrefetchCount", "UnackedMessages", "UnconfirmedMessages",
			"PublishRate", "DeliverGetRate", "AckRate" };

	public static final String[] EXCHANGE_DISPLAY_NAMES = { "PrimaryKey", "ExchangeName", "VirtualHost", "Type", "IncomingRate", "OutgoingRate" };

	public static final String[] QUEUE_DISPLAY_NAMES = { "PrimaryKey", "QueueName", "VirtualHost", "Owner", "MessagesReady", "MessagesUnacknowledged",
			"TotalMessages", "IncomingRate", "DeliverGetRate", "AckRate", "State", "Consumers" };
}
