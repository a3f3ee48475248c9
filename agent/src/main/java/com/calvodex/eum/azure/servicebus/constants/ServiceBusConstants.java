/*
 * Holds the fixed configuration keys, request headers, REST URI templates, table names and column
 * layouts used to query a Service Bus namespace through the management API and to lay results out
 * as delimited rows. A static initializer fills four shared maps once, when the class loads: XPath
 * prefix to namespace URI, entity type to list URI template, table name to column array, and
 * metric group to a comma-joined list of metric names. The URI templates and listener messages
 * carry numbered placeholders such as {0} that callers fill in. The entity-type, relay-type and
 * table-name constants also serve as keys into those maps, so renaming one changes lookups.
 */
package com.calvodex.eum.azure.servicebus.constants;

import java.util.HashMap;

/**
 * Every member is static. The four maps are public, non-final and mutable, so any change a caller
 * makes to an entry is seen by every other reader.
 */
public class ServiceBusConstants {

	/**
	 * These two keys are lowercase while the keys below are capitalised, so each must be copied
	 * exactly as written.
	 */
	public static final String RESOURCEID = "resourceid";
	public static final String POLLINTERVAL = "pollintervalinmin";
	public static final String SUBSCRIPTIONID = "SubscriptionId";
	public static final String TIMEOUT = "Timeout";
	public static final String KEYSTOREFILE = "KeyStoreFile";
	public static final String KEYSTOREPASSWORD = "KeyStorePassword";
	public static final String TRUSTSTOREFILE = "TrustStoreFile";
	public static final String TRUSTSTOREPASSWORD = "TrustStorePassword";
	public static final String ALIASNAME = "AliasName";
	public static final String NAMESPACE = "Namespace";
	public static final String AZURE_SERVICE_BUS = "AzureServiceBus";

	// Header Parameters
	public static final String ACCEPTCONTENT = "Accept";
	/**
	 * Value sent under the Accept header to ask for JSON responses.
	 */
	public static final String CONTENTTYPE_JSON = "application/json";
	/**
	 * Header name and value sent together as one request header pair.
	 */
	public static final String XMS_VERSION_HEADER = "x-ms-version";
	public static final String XMS_VERSION_HEADER_VALUE = "2013-10-01";

	// Entity type
	public static final String QUEUEENTITY = "Queue";
	/**
	 * Entity type names double as the keys of entityUriMap set in the static block.
	 */
	public static final String TOPICENTITY = "Topic";
	public static final String SUBSCRIPTIONENTITY = "Subscription";
	public static final String EVENTHUBENTITY = "EventHub";
	public static final String RELAYENTITY = "Relay";

	public static final String UNKNOWN = "Unknown";

	// Response parameters
	public static final String VALUE = "Value";
	public static final String NAME = "Name";
	public static final String METRICVALUES = "MetricValues";
	/**
	 * Lowercase to match the metric names listed in metricsTable, such as incoming and outgoing.
	 */
	public static final String INCOMING = "incoming";
	
	public static final String OUTGOING = "outgoing";
	public static final String TOTAL = "Total";
	public static final String MAXIMUM = "Maximum";
	public static final String LENGTH = "length";
	public static final String SIZE = "size";
	public static final String MAX_SIZE = "MaxSizeInMegabytes";
	public static final String SIZE_BYTES = "SizeInBytes";
	public static final String MESSAGE_COUNT = "MessageCount";
	public static final String TIMESTAMP = "Timestamp";
	public static final String TITLE = "title";
	public static final String STATUS = "Status";
	public static final String DESCRIPTION = "Description";
	public static final String CONTENT = "content";

	// Message Counters
	public static final String COUNTDETAILS = "CountDetails";

	/**
	 * Only the subscription table carries this column, recording the topic that owns each
	 * subscription.
	 */
	public static final String SUB_TOPIC_NAME = "Subscription-TopicName";
	public static final String RELAY_NAME = "Relay-Name";
	/**
	 * Column whose values are RELAY_HTTP, RELAY_NETTCP or RELAY_NETONEWAY, the same strings that
	 * key the relay entries of metricsTable.
	 */
	public static final String RELAYTYPE = "Relay-RelayType";
	public static final String RELAY_HTTP = "Http";
	public static final String RELAY_NETTCP = "NetTcp";
	public static final String RELAY_NETONEWAY = "NetOneway";
	/**
	 * {0} is filled with the listener name.
	 */
	public static final String LISTENER_UP = "The Listener {0} is active";
	public static final String LISTENER_DOWN = "The Listener {0} is inactive";
	/**
	 * Marker lines placed before and after the relay listener table in the output.
	 */
	public static final String TABLE_RELAY_STARTS = "<--table Relay Listeners starts-->";
	public static final String TABLE_RELAY_ENDS = "<--table Relay Listeners ends-->";

	public static final String XPATH_NAMESPACE_URI = "http://www.w3.org/2005/Atom";
	/**
	 * The sb prefix here resolves only through the namespaceUriMap entry that binds sb to
	 * XPATH_NAMESPACE_URI, so the prefix and that entry must change together.
	 */
	public static final String ENTRY_NODE = "//sb:entry";

	public static final String CUSTOMROW_AVAILABILITY_KEY = "custom_row_availability";
	public static final String CUSTOMROW_MESSAGE_KEY = "custom_row_message";
	/**
	 * Availability is kept as the strings "1" and "0", not as numbers or booleans.
	 */
	public static final String CUSTOMROW_AVAILABILITY_UP = "1";
	public static final String CUSTOMROW_AVAILABILITY_DOWN = "0";

	/**
	 * Here RELAYTYPE sits second, whereas the relay column array in tableColumnsMap puts it after
	 * Relay-relaybytes, so rows built for one layout don't match the other.
	 */
	public static final String[] LISTENER_HEADERS = { RELAY_NAME, RELAYTYPE, "Relay-listeners.alreadyexists",
			"Relay-listeners.connectionattempts", "Relay-listeners.disconnects", "Relay-listeners.doesnotexist",
			"Relay-listeners.internal", "Relay-listeners.miscfail", "Relay-listeners.quotaexceeded",
			"Relay-listeners.unauthorized", "Relay-ListenerCount", "Relay-relaybytes", CUSTOMROW_AVAILABILITY_KEY,
			CUSTOMROW_MESSAGE_KEY };

	/**
	 * Made of one "-" field and ten "-1" fields, each preceded by COLUMN_DELIMITER, plus a
	 * trailing delimiter. After the relay name in LISTENER_HEADERS this fills, in order, RelayType
	 * with "-" and then the eight listener counters, ListenerCount and relaybytes with -1. It
	 * starts with the delimiter so it can follow a name directly.
	 */
	public static final String EMPTY_LISTENERS = "|-|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|";

	public static final String DC_ERROR = "error";
	public static final String DC_INFORMATION = "information";
	public static final String DC_SUCCESSFUL = "Data Collection Successful";
	/**
	 * Ends with a space so the namespace name can be appended straight after it.
	 */
	public static final String DC_ERROR_MSG = "Failed to connect to Azure Service Bus Namespace ";

	/**
	 * The trailing Z is a quoted literal, not a zone pattern, so it is correct only when the
	 * formatter runs in the TIMEZONE zone below.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String TIMEZONE = "GMT";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String START_TIME_BEFORE30M = "startTimeBefore30M";

	// hash-map to store namespace uri for xpathing
	public static HashMap<String, String> namespaceUriMap = new HashMap<>();

	// hash-map to store URI details for different entities
	public static HashMap<String, String> entityUriMap = new HashMap<>();

	// hash-map to store the metric names queried for each entity type
	public static HashMap<String, String> metricsTable = new HashMap<>();

	// hash-map to store columns for each metrics table
	public static HashMap<String, String[]> tableColumnsMap = new HashMap<>();

	/**
	 * {0} takes the subscription id and {1} the namespace name. Each list URI below extends this
	 * path by one entity segment.
	 */
	public static final String NAMESPACE_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}";
	public static final String QUEUES_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}/queues";
	public static final String TOPICS_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}/topics";
	/**
	 * {2} is the topic whose subscriptions are listed, so subscriptions are fetched per topic.
	 */
	public static final String SUBSCRIPTIONS_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}/topics/{2}/subscriptions";
	public static final String EVENTHUBS_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}/eventhubs";
	public static final String RELAYS_URI = "https://management.core.windows.net/{0}/services/servicebus/namespaces/{1}/relays";
	/**
	 * {3} takes a comma-joined list such as a metricsTable value, and {4} and {5} take the start
	 * and end times. timeGrain is fixed at PT5M, so values come back in five-minute buckets.
	 */
	public static final String QUEUE_METRICS_URI = "https://management.core.windows.net/{0}/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/queues/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}";
	public static final String TOPIC_METRICS_URI = "https://management.core.windows.net/{0}/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/topics/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}";
	/**
	 * Unlike the other metrics URIs, {2} is the owning topic and {3} the subscription, so the metric
	 * list, start time and end time move to {4}, {5} and {6}.
	 */
	public static final String SUBSCRIPTION_METRICS_URI = "https://management.core.windows.net/{0}/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/topics/{2}/subscriptions/{3}&names={4}&timeGrain=PT5M&startTime={5}&endTime={6}";
	public static final String EVENTHUB_METRICS_URI = "https://management.core.windows.net/{0}/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/eventhubs/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}";
	/**
	 * The same layout as the queue metrics URI, with relays as the entity segment; the names list
	 * comes from the metricsTable entry for the relay's type.
	 */
	public static final String RELAY_METRICS_URI = "https://management.core.windows.net/{0}/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/relays/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}";

	// Namespace attributes
	public static final String[] NAMESPACE_ATTRIBUTES = { NAME, "Region", STATUS, "Enabled", "NamespaceType",
			"ResourceGroup", "EventHubEnabled" };

	/**
	 * These names match the suffixes of the message-count columns in the queue, topic and
	 * subscription tables.
	 */
	public static final String[] MESSAGE_COUNTERS = { "ActiveMessageCount", "DeadLetterMessageCount",
			"ScheduledMessageCount", "TransferMessageCount", "TransferDeadLetterMessageCount" };

	// Relay details
	public static final String[] RELAY_DESC_METRICS = { "ListenerType", "ListenerCount", "RelayType" };

	// Table list for METRICS COLLECTION
	public static final String TABLE_QUEUE_METRICS = "Queue Metrics";
	/**
	 * Table names are also the keys of tableColumnsMap, so each must match its entry in the static
	 * block exactly.
	 */
	public static final String TABLE_TOPIC_METRICS = "Topic Metrics";
	public static final String TABLE_SUBSCRIPTION_METRICS = "Subscription Metrics";
	public static final String TABLE_EVENTHUB_METRICS = "EventHub Metrics";
	public static final String TABLE_RELAY_METRICS = "Relay Listeners";

	/**
	 * EMPTY_LISTENERS and the marker rows spell out "|" literally, so changing this delimiter
	 * leaves them out of step.
	 */
	public static final String COLUMN_DELIMITER = "|";

	static {

		// Namespace uri for document for querying
		namespaceUriMap.put("sb", XPATH_NAMESPACE_URI);

		// namespace
		entityUriMap.put(NAMESPACE, NAMESPACE_URI);
		// Queues
		entityUriMap.put(QUEUEENTITY, QUEUES_URI);
		// Topics
		entityUriMap.put(TOPICENTITY, TOPICS_URI);
		// Subscriptions
		entityUriMap.put(SUBSCRIPTIONENTITY, SUBSCRIPTIONS_URI);
		// EventHubs
		entityUriMap.put(EVENTHUBENTITY, EVENTHUBS_URI);
		// Relays
		entityUriMap.put(RELAYENTITY, RELAYS_URI);

		// QUEUES
		tableColumnsMap.put(TABLE_QUEUE_METRICS, new String[] { "Queue-Name", "Queue-usedSizeKB", "Queue-freeSizeKB",
				"Queue-maxSizeKB", "Queue-usedSizeMB", "Queue-freeSizeMB", "Queue-UsedPercentage",
				"Queue-FreePercentage", "Queue-MessageCount", "Queue-ActiveMessageCount",
				"Queue-DeadLetterMessageCount", "Queue-ScheduledMessageCount", "Queue-TransferMessageCount",
				"Queue-TransferDeadLetterMessageCount", "Queue-Status", "Queue-incoming", "Queue-outgoing",
				"Queue-incomingRate", "Queue-outgoingRate", "Queue-requests.failed",
				"Queue-requests.failed.internalservererror", "Queue-requests.failed.serverbusy",
				"Queue-requests.failed.other" });

		// TOPICS
		tableColumnsMap.put(TABLE_TOPIC_METRICS, new String[] { "Topic-Name", "Topic-usedSizeKB", "Topic-freeSizeKB",
				"Topic-maxSizeKB", "Topic-usedSizeMB", "Topic-freeSizeMB", "Topic-UsedPercentage",
				"Topic-FreePercentage", "Topic-ActiveMessageCount", "Topic-DeadLetterMessageCount",
				"Topic-ScheduledMessageCount", "Topic-TransferMessageCount", "Topic-TransferDeadLetterMessageCount",
				"Topic-Status", "Topic-incoming", "Topic-incomingRate", "Topic-requests.failed",
				"Topic-requests.failed.internalservererror", "Topic-requests.failed.serverbusy",
				"Topic-requests.failed.other" });

		// SUBSCRIPTIONS
		tableColumnsMap.put(TABLE_SUBSCRIPTION_METRICS,
				new String[] { "Subscription-Name", "Subscription-MessageCount", "Subscription-ActiveMessageCount",
						"Subscription-DeadLetterMessageCount", "Subscription-ScheduledMessageCount",
						"Subscription-TransferMessageCount", "Subscription-TransferDeadLetterMessageCount",
						"Subscription-Status", SUB_TOPIC_NAME, "Subscription-incoming", "Subscription-incomingRate",
						"Subscription-requests.failed", "Subscription-requests.failed.internalservererror",
						"Subscription-requests.failed.serverbusy", "Subscription-requests.failed.other" });

		// Event Hubs
		tableColumnsMap.put(TABLE_EVENTHUB_METRICS,
				new String[] { "EventHub-Name", "EventHub-incoming", "EventHub-outgoing", "EventHub-incomingRate",
						"EventHub-outgoingRate", "EventHub-requests.failed",
						"EventHub-requests.failed.internalservererror", "EventHub-requests.failed.serverbusy",
						"EventHub-requests.failed.other", "EventHub-Status" });

		// Relays Listeners
		tableColumnsMap.put(TABLE_RELAY_METRICS,
				new String[] { RELAY_NAME, "Relay-listeners.alreadyexists", "Relay-listeners.connectionattempts",
						"Relay-listeners.disconnects", "Relay-listeners.doesnotexist", "Relay-listeners.internal",
						"Relay-listeners.miscfail", "Relay-listeners.quotaexceeded", "Relay-listeners.unauthorized",
						"Relay-ListenerCount", "Relay-relaybytes", RELAYTYPE, CUSTOMROW_AVAILABILITY_KEY,
						CUSTOMROW_MESSAGE_KEY });

		// Metric group keys are the plural strings "Queues", "TopicsSubscriptions" and
		// "EventHubs", not the entity type constants, while the relay keys below reuse RELAY_HTTP,
		// RELAY_NETTCP and RELAY_NETONEWAY.
		metricsTable.put("Queues",
				"incoming,outgoing,requests.failed,requests.failed.internalservererror,requests.failed.serverbusy,requests.failed.other");
		// Topics and subscriptions share one list without outgoing, in line with their column
		// arrays, which have no outgoing column.
		metricsTable.put("TopicsSubscriptions",
				"incoming,requests.failed,requests.failed.internalservererror,requests.failed.serverbusy,requests.failed.other");
		metricsTable.put("EventHubs",
				"incoming,outgoing,requests.failed,requests.failed.internalservererror,requests.failed.serverbusy,requests.failed.other");
		// The three relay lists name the same nine metrics and differ only in the listener prefix
		// (httplisteners, nettcplisteners, onewaylisteners). The relay table columns use the
		// unprefixed "listeners." form, and the order here differs from the column order.
		metricsTable.put("Http",
				"relaybytes,httplisteners.disconnects,httplisteners.alreadyexists,httplisteners.connectionattempts,httplisteners.unauthorized,httplisteners.quotaexceeded,httplisteners.doesnotexist,httplisteners.internal,httplisteners.miscfail");
		metricsTable.put("NetTcp",
				"relaybytes,nettcplisteners.disconnects,nettcplisteners.alreadyexists,nettcplisteners.connectionattempts,nettcplisteners.unauthorized,nettcplisteners.quotaexceeded,nettcplisteners.doesnotexist,nettcplisteners.internal,nettcplisteners.miscfail");
		metricsTable.put("NetOneway",
				"relaybytes,onewaylisteners.disconnects,onewaylisteners.alreadyexists,onewaylisteners.connectionattempts,onewaylisteners.unauthorized,onewaylisteners.quotaexceeded,onewaylisteners.doesnotexist,onewaylisteners.internal,onewaylisteners.miscfail");

	}

}
