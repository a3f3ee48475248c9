package com.calvodex.eum.weblogic.datacollection;

import com.calvodex.eum.url.httpclient.NVPair;

/**
 * Attribute names of the WebLogic runtime MBeans that WebLogicEUMDataCollector reads, and the
 * column names of the tables it writes. A *_ATTS array read through getAttributes is taken by
 * position, so its order is the order the collector reads the values in; a column array has one
 * name per value the collector adds to each row.
 */
public final class WebLogicConstants {

    /**
     * How long, in milliseconds, a JMX request waits for the server's reply.
     */
    public static final Long TIMEOUT = 60000L;

    /**
     * Headers of the REST management requests, which answer in JSON.
     */
    public static final NVPair[] HEADERS = {new NVPair("Accept", "application/json")};

    // ServerRuntimeMBean attributes set on the root node; 9.0 and later servers add the health,
    // version and admin server attributes
    public static final String[] SCALAR_ATTS = {"Name", "State", "ListenAddress", "ListenPort", "ActivationTime",
        "OpenSocketsCurrentCount", "SocketsOpenedTotalCount", "RestartsTotalCount"};
    public static final String[] SCALAR_ATTS9 = {"Name", "State", "ListenAddress", "ListenPort", "ActivationTime",
        "OpenSocketsCurrentCount", "SocketsOpenedTotalCount", "RestartsTotalCount", "HealthState", "WeblogicVersion",
        "AdminServerHost", "AdminServerListenPort", "SSLListenPort"};

    // ApplicationRuntimes table: the name is written twice, then version and health
    public static final String[] APPLICATION_ATTS = {"Name", "ApplicationName", "ApplicationVersion", "HealthState"};

    public static final String[] MINTHREADCONSTRAINT_ATTS = {"Name", "Type", "CompletedRequests", "ExecutingRequests",
        "PendingRequests", "CurrentWaitTime", "MaxWaitTime", "OutOfOrderExecutionCount"};
    public static final String[] MAXTHREADCONSTRAINT_ATTS = {"Name", "Type", "ExecutingRequests", "DeferredRequests"};

    // MemoryUsage table: used, free, committed and maximum heap in MB, used and free percent, "Heap"
    public static final String[] JVM_ATTS = {"HeapUsed", "HeapFree", "Committed", "Maximum", "UsedPer", "FreePer", "Type"};

    // ServerRuntimeMBean attribute that names the JDBC service runtime, and that runtime's data
    // source attribute
    public static final String[] JDBCRUNTIME = {"JDBCServiceRuntime"};
    public static final String[] JDBCDATASOURCE_MBEANS = {"JDBCDataSourceRuntimeMBeans"};
    // JDBCDataSourceRuntimeMBean attributes, read one by one in this order
    public static final String[] JDBC_ATTS = {"Name", "CurrCapacity", "ConnectionLeakProfileCount",
        "WaitingForConnectionCurrentCount", "ActiveConnectionsCurrentCount", "State"};
    // the six attributes, then the row type ("added") and the child id ("0")
    public static final String[] JDBC_DISPNAMES = {"Name", "CurrCapacity", "ConnectionLeakProfileCount",
        "WaitingForConnectionCurrentCount", "ActiveConnectionsCurrentCount", "State", "type", "cid"};

    // THREAD table, filled from the thread pool runtime or else from each execute queue runtime
    public static final String[] EXECUTEQUEUE_ATTS = {"Name", "ExecuteThreadCurrentIdleCount", "ExecuteThreadTotalCount",
        "ServicedRequestTotalCount", "PendingRequestCurrentCount", "PendingRequestOldestTime", "ExecuteThreads", "type", "cid"};

    // WEBAPP table: component name, the three session counts, the row type and the servlet count
    public static final String[] WEBAPP_ATTS = {"Name", "SessionsOpenedTotalCount", "OpenSessionsCurrentCount",
        "OpenSessionsHighCount", "type", "Servlets"};

    // ServletRuntimeMBean attributes, taken by position
    public static final String[] SERVLETS_ATTS = {"ExecutionTimeAverage", "ExecutionTimeTotal", "ExecutionTimeHigh",
        "ExecutionTimeLow", "InvocationTotalCount", "ServletName", "ContextPath", "URL"};
    public static final String[] SERVLETS_DISPNAMES = {"ExecutionTimeAverage", "ExecutionTimeTotal", "ExecutionTimeHigh",
        "ExecutionTimeLow", "InvocationTotalCount", "ServletName", "ContextPath", "URL", "UniqueName", "type"};

    // ClusterRuntimeMBean attributes; every one must be a long
    public static final String[] CLUSTER_ATTS = {"ResendRequestsCount", "FragmentsSentCount", "FragmentsReceivedCount",
        "ForeignFragmentsDroppedCount", "MulticastMessagesLostCount"};
    // cluster, server and server state, then the cluster attributes
    public static final String[] CLUSTER_DISPNAMES = {"ClusterName", "ServerName", "ServerState", "ResendRequestsCount",
        "FragmentsSentCount", "FragmentsReceivedCount", "ForeignFragmentsDroppedCount", "MulticastMessagesLostCount"};

    // JMSServerRuntimeMBean attributes, taken by position
    public static final String[] JMS_ATTS = {"Name", "BytesCurrentCount", "BytesPendingCount", "BytesReceivedCount",
        "MessagesCurrentCount", "MessagesPendingCount", "MessagesReceivedCount"};
    public static final String[] JMS_DISPNAMES = {"Name", "BytesCurrentCount", "BytesPendingCount", "BytesReceivedCount",
        "MessagesCurrentCount", "MessagesPendingCount", "MessagesReceivedCount"};

    // SAFAgentRuntimeMBean attributes, taken by position
    public static final String[] SAF_ATTS = {"Name", "ConversationsCurrentCount", "ConversationsTotalCount",
        "RemoteEndpointsCurrentCount", "RemoteEndpointsTotalCount"};
    // the collector leaves the two high-count columns empty
    public static final String[] SAF_DISPNAMES = {"Name", "ConversationsCurrentCount", "ConversationsTotalCount",
        "ConversationsHighCount", "RemoteEndpointsCurrentCount", "RemoteEndpointsTotalCount", "RemoteEndpointsHighCount"};

    // EJB cache, pool and transaction runtime attributes; the first of each is the bean name that
    // joins the three into one row
    public static final String[] EJB_CACHE_ATTS = {"Name", "ActivationCount", "PassivationCount", "CacheAccessCount",
        "CacheHitCount", "CacheMissCount", "CachedBeansCurrentCount"};
    public static final String[] EJB_POOL_ATTS = {"Name", "AccessTotalCount", "BeansInUseCurrentCount",
        "PooledBeansCurrentCount", "DestroyedTotalCount", "MissTotalCount", "TimeoutTotalCount", "WaiterCurrentCount"};
    public static final String[] EJB_TRANS_ATTS = {"Name", "TransactionsCommittedTotalCount",
        "TransactionsRolledBackTotalCount", "TransactionsTimedOutTotalCount"};
    // one column per attribute name above; "EJBPrimaryAttribute" holds the join key and "type" the
    // row type
    public static final String[] EJB_DISPNAMES = {"EJBPrimaryAttribute", "Name", "ActivationCount", "PassivationCount",
        "CacheAccessCount", "CacheHitCount", "CacheMissCount", "CachedBeansCurrentCount", "AccessTotalCount",
        "BeansInUseCurrentCount", "PooledBeansCurrentCount", "DestroyedTotalCount", "MissTotalCount", "TimeoutTotalCount",
        "WaiterCurrentCount", "TransactionsCommittedTotalCount", "TransactionsRolledBackTotalCount",
        "TransactionsTimedOutTotalCount", "type"};

    private WebLogicConstants() {
    }
}
