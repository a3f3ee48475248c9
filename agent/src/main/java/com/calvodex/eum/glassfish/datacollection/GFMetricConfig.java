/*
 * Holds fixed JMX lookup settings: each *_QUERY string is an ObjectName pattern, and the map
 * beside it lists the attribute names to read from the matching MBeans, each paired with one of
 * the tags COUNT, CURRENT or PLAIN. The class has only constants and a private constructor, so all
 * it offers is shared, immutable data. Queries ending in ",*" are property patterns that match any
 * MBean of that type whatever its other key properties. THREAD_QUERY has no wildcard and so names
 * the single platform Threading MBean.
 */
package com.calvodex.eum.glassfish.datacollection;

import java.util.Map;

public final class GFMetricConfig {

    /**
     * Private so the class cannot be instantiated; it exists only to hold constants.
     */
    private GFMetricConfig() {
    }

    /**
     * Attribute key paired with PLAIN in most maps; the MEMORY, SYSTEM, CLASSLOADING,
     * DEPLOYMENT_STATUS, TRANSACTION_SERVICE and THREAD maps have no such entry.
     */
    public static final String NAME_ATTR="Name";
    /**
     * The three tags placed on each attribute; PLAIN, an empty string, is the one paired with
     * Name, the version and configuration attributes, and the GC and Threading counters.
     */
    public static final String COUNT ="count";
    public static final String CURRENT ="current";
    public static final String PLAIN="";
    /**
     * Labels for monitored areas; none of the queries or maps in this class refers to them.
     */
    public static final String WEBAPP_NODE ="webapp";
    public static final String JSP_NODE ="jsp";
    public static final String JDBC_NODE ="jdbc";
    public static final String REQUEST_NODE ="request";
    public static final String JMS_CONN_FACTORY_NODE ="jmsconnfactory";
    public static final String KEEP_ALIVE_NODE ="keepalive";
    public static final String THREAD_POOL_NODE ="threadpool";
    public static final String GC_NODE ="gc";
    public static final String NETWORK_CONNECTION_QUEUE_NODE ="networkconnectionqueue";
    public static final String FILE_CACHE_NODE ="filecache";

    public static final String MEMORY_QUERY = "amx:type=memory-mon,*";

    /**
     * Map.of builds an immutable map and throws during class initialisation if a key repeats or a
     * key or value is null, so one duplicated attribute name here makes the whole class fail to
     * load. Its iteration order is unspecified, so readers must not depend on the order listed.
     */
    public static final Map<String, String> MEMORY_METRICS = Map.of(
            "committedheapsize-count", COUNT,
            "committednonheapsize-count", COUNT,
            "initheapsize-count", COUNT,
            "initnonheapsize-count", COUNT,
            "maxheapsize-count", COUNT,
            "maxnonheapsize-count", COUNT,
            "objectpendingfinalizationcount-count", COUNT,
            "usedheapsize-count", COUNT,
            "usednonheapsize-count", COUNT
    );

    public static final String THREAD_POOL_QUERY = "amx:type=thread-pool-mon,*";

    public static final Map<String, String> THREAD_POOL_METRICS = Map.of(
            "corethreads", COUNT,
            "currentthreadcount", COUNT,
            "currentthreadsbusy", COUNT,
            "maxthreads", COUNT,
            "totalexecutedtasks", COUNT,
            NAME_ATTR, PLAIN
    );
    public static final String WEBAPP_QUERY = "amx:type=session-mon,*";

    public static final Map<String, String> WEBAPP_METRICS = Map.of(
            "activatedsessionstotal", COUNT,
            "activesessionscurrent", CURRENT,
            "rejectedsessionstotal", COUNT,
            "expiredsessionstotal", COUNT,
            NAME_ATTR, PLAIN
    );
    public static final String JDBC_POOL_QUERY = "amx:type=jdbc-connection-pool-mon,*";

    /**
     * numconnused and numconnfree carry CURRENT while the rest carry COUNT; numconnused is tagged
     * CURRENT in JMS_CONNECTION_FACTORY_METRICS too, so the same attribute keeps one tag across
     * pools.
     */
    public static final Map<String, String> JDBC_POOL_SERVER_METRICS = Map.of(
            "numpotentialconnleak", COUNT,
            "waitqueuelength", COUNT,
            "numconnused", CURRENT,
            "numconnfree", CURRENT,
            "numconntimedout", COUNT,
            NAME_ATTR, PLAIN
    );

    /**
     * Targets the pool configuration MBeans rather than the -mon ones, so MaxPoolSize is read from
     * configuration, matched to the statistics above through the shared Name key.
     */
    public static final String JDBC_CONFIG_QUERY = "amx:type=jdbc-connection-pool,*";

    public static final Map<String, String> JDBC_POOL_CONFIG_METRICS = Map.of(
            "MaxPoolSize", PLAIN,
            NAME_ATTR, PLAIN
    );

    public static final String SYSTEM_QUERY = "amx:type=domain-root,*";
    public static final Map<String, String> SYSTEM_METRICS = Map.of(
            "ApplicationServerFullVersion", PLAIN,
            "UptimeMillis", PLAIN
    );

    public static final String CLASSLOADING_QUERY = "amx:type=class-loading-system-mon,*";
    public static final Map<String, String> CLASSLOADING_METRICS = Map.of(
            "loadedclass-count", COUNT,
            "unloadedclass-count", COUNT
    );
    public static final String DEPLOYMENT_STATUS_QUERY = "amx:type=deployment-mon,*";
    public static final Map<String, String> DEPLOYMENT_STATUS_METRICS = Map.of(
            "activeapplicationsdeployedcount", CURRENT
    );

    public static final String REQUEST_STATUS_QUERY = "amx:type=request-mon,*";
    /**
     * Map.of accepts at most ten key-value pairs, so this 21-entry map uses Map.ofEntries, which
     * keeps the same duplicate and null checks. The last entry spells "Name" literally, which
     * equals NAME_ATTR.
     */
    public static final Map<String, String> REQUEST_STATUS_METRICS = Map.ofEntries(
            Map.entry("countrequests", COUNT),
            Map.entry("errorcount", COUNT),
            Map.entry("processingtime", COUNT),
            Map.entry("maxtime", COUNT),
            Map.entry("countbytesreceived", COUNT),
            Map.entry("countbytestransmitted", COUNT),
            Map.entry("countopenconnections", COUNT),
            Map.entry("countother", COUNT),
            Map.entry("count200", COUNT),
            Map.entry("count2xx", COUNT),
            Map.entry("count302", COUNT),
            Map.entry("count304", COUNT),
            Map.entry("count3xx", COUNT),
            Map.entry("count400", COUNT),
            Map.entry("count401", COUNT),
            Map.entry("count403", COUNT),
            Map.entry("count404", COUNT),
            Map.entry("count4xx", COUNT),
            Map.entry("count503", COUNT),
            Map.entry("count5xx", COUNT),
            Map.entry("Name", PLAIN)
    );
    public static final String JSP_STATUS_QUERY = "amx:type=jsp-mon,*";
    public static final Map<String, String> JSP_STATUS_METRICS = Map.of(
            "totaljspcount", COUNT,
            "jsperrorcount", COUNT,
            "jspreloadedcount", COUNT,
            "jspcount", CURRENT,
            NAME_ATTR, PLAIN
    );
    public static final String TRANSACTION_SERVICE_QUERY = "amx:type=transaction-service-mon,*";

    public static final Map<String, String> TRANSACTION_SERVICE_METRICS = Map.of(
            "activecount", COUNT,
            "committedcount", COUNT,
            "rolledbackcount", COUNT
    );

    public static final String JMS_CONNECTION_FACTORY_QUERY = "amx:type=connector-connection-pool-mon,*";

    /**
     * Exactly ten entries, which would still fit Map.of; ofEntries gives the same immutable map
     * here.
     */
    public static final Map<String, String> JMS_CONNECTION_FACTORY_METRICS = Map.ofEntries(
            Map.entry("numconnacquired", COUNT),
            Map.entry("numconncreated", COUNT),
            Map.entry("numconndestroyed", COUNT),
            Map.entry("numconnsuccessfullymatched", COUNT),
            Map.entry("numconntimedout", COUNT),
            Map.entry("numconnused", CURRENT),
            Map.entry("numpotentialconnleak", COUNT),
            Map.entry("connrequestwaittime", CURRENT),
            Map.entry("waitqueuelength", COUNT),
            Map.entry(NAME_ATTR, PLAIN)
    );

    public static final String NETWORK_KEEP_ALIVE_QUERY = "amx:type=keep-alive-mon,*";
    public static final Map<String, String> NETWORK_KEEP_ALIVE_METRICS = Map.of(
            "countconnections", COUNT,
            "countrefusals", COUNT,
            "countflushes", COUNT,
            "counthits", COUNT,
            "maxrequests", COUNT,
            NAME_ATTR, PLAIN
    );

    public static final String NETWORK_CONNECTION_QUEUE_QUERY = "amx:type=connection-queue-mon,*";
    public static final Map<String, String> NETWORK_CONNECTION_QUEUE_METRICS = Map.of(
            "countopenconnections", COUNT,
            "countqueued", COUNT,
            "countoverflows", COUNT,
            "maxqueued", COUNT,
            NAME_ATTR, PLAIN
    );

    public static final String FILE_CACHE_QUERY = "amx:type=file-cache-mon,*";
    /**
     * Twelve entries exceed the ten-pair limit of Map.of, hence Map.ofEntries.
     */
    public static final Map<String, String> FILE_CACHE_METRICS = Map.ofEntries(
            Map.entry("contenthits", COUNT),
            Map.entry("contentmisses", COUNT),
            Map.entry("heapsize", COUNT),
            Map.entry("hits", COUNT),
            Map.entry("infohits", COUNT),
            Map.entry("infomisses", COUNT),
            Map.entry("mappedmemorysize", COUNT),
            Map.entry("maxheapsize", COUNT),
            Map.entry("maxmappedmemorysize", COUNT),
            Map.entry("misses", COUNT),
            Map.entry("opencacheentries", COUNT),
            Map.entry(NAME_ATTR, PLAIN)
    );

    /**
     * Uses the platform java.lang domain instead of amx; the wildcard matches one MBean per
     * garbage collector, so the Name key is what tells their counters apart.
     */
    public static final String GC_QUERY = "java.lang:type=GarbageCollector,*";
    public static final Map<String, String> GC_METRICS = Map.of(
            "CollectionCount", PLAIN,
            "CollectionTime", PLAIN,
            NAME_ATTR, PLAIN
    );

    /**
     * An exact ObjectName with no wildcard matches only the single Threading MBean, so this map
     * needs no Name key.
     */
    public static final String THREAD_QUERY = "java.lang:type=Threading";
    public static final Map<String, String> THREAD_METRICS = Map.of(
            "ThreadCount", PLAIN,
            "DaemonThreadCount", PLAIN,
            "PeakThreadCount", PLAIN,
            "TotalStartedThreadCount", PLAIN
    );
}
