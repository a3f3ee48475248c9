/*
 * Collects monitoring data from a GlassFish server over JMX RMI and returns it as an XML document
 * plus a status flag. startDatacollection first builds the root element. It then connects through
 * getConnection, getMBeanServerConnection, getServerConnection and connect, retrying with an SSL
 * socket factory and remembering that choice per monitor id in GlassFishCache, and boots AMX if
 * its domain-root MBean is absent. Next getData runs a fixed sequence of MBean pattern queries:
 * runQuery and getAttributeMap turn each matching MBean into a name-keyed string map, which
 * insertToRootNode or insertChildToRoot write onto the shared DOM held in the inherited doc and
 * rootNode fields. Connection problems surface as GlassFishDCException and become error attributes
 * via setDCError, while failures inside metric groups are only logged. The connector is closed
 * after every run and the DOM is serialized into the returned map.
 */
package com.calvodex.eum.glassfish.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.net.ssl.SSLHandshakeException;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects JMX metrics from GlassFish servers.
 * Uses the AMX (Application Management eXtensions) MBeans for monitoring data,
 * and the standard java.lang MBeans for GC and thread info.
 * Supports SSL with caching and error classification.
 */
public class GlassFishDataCollector extends GFDataCollector implements DiscoveryInterface {
    protected DocumentBuilderFactory docFactory;
    protected DocumentBuilder docBuilder;
    private static final String SCRIPT_AVAILABILITY = "script_availability";
    private static final String SCRIPT_RESPONSE_TIME = "script_responsetime";
    private static final String SCRIPT_MESSAGE = "script_message";
    private static final String CUSTOM_DC_ERROR_MESSAGE = "custom_dc_error_message";
    private static final String CUSTOM_DC_ERROR_CODE = "custom_dc_error_code";
    private static final String ERROR = "error";
    /**
     * Result flag returned as OperationStatus; within this class only setDCError changes it, to
     * FAILED, so an instance reused after a failed run keeps reporting FAILED.
     */
    private String operationStatus = "SUCCESS";

    /**
     * Discovery is delegated entirely to PortDataCollector, so discovering a server opens no JMX
     * connection.
     */
    @Override
    public HashMap discover(Hashtable config){
        return checkAvailability(config);
    }

    private HashMap checkAvailability(Hashtable config) {
        return new PortDataCollector().discover(config);
    }

    @Override
    public HashMap startDatacollection(Hashtable hashtable) {
        // Attributes are written in order: root defaults, then connection probe values, then
        // metrics, so later writes (including setDCError) overwrite earlier ones of the same name.
        try {
            this.createDocument();

            // availability starts at 1 and is flipped to 0 only by setDCError. ct goes through
            // String.valueOf, so a missing ct becomes the text "null", while a missing mid, locid
            // or mt throws NullPointerException and ends up in the generic handler below.
            this.rootNode.setAttribute("availability", String.valueOf(1));
            this.rootNode.setAttribute("ct", String.valueOf(hashtable.get("ct")));
            this.rootNode.setAttribute("mid", hashtable.get("mid").toString());
            this.rootNode.setAttribute("locid", hashtable.get("locid").toString());
            this.rootNode.setAttribute("mt", hashtable.get("mt").toString());

            // Copying into Properties lets the connection code rewrite JNDIPath without changing
            // the caller's hashtable.
            Properties props = new Properties();
            props.putAll(hashtable);
            this.getConnection(props);
            this.getData();

        } catch (GlassFishDCException exc) {
            EUMLog.log("DEBUG", "GlassFish: DC failed [" + exc.getErrorCode() + "]. " + exc.getMessage());
            this.setDCError(exc.getScriptAvailability(), exc.getI18nKey(), exc.getErrorCode(), exc.getMessage());
        } catch (Exception exc) {
            EUMLog.log("DEBUG", "GlassFish: Unexpected exception during data collection. " + exc.getMessage());
            this.setDCError("1", "am.webclient.discovery.agent.unabletoconnect.message", Constants.GLASSFISH_CONNECTION_FAILURE, exc.getMessage());
        } finally {
            // The connector is closed whether or not collection succeeded; a close failure is only
            // logged so the response is still returned.
            if (this.jmxcon != null) {
                try {
                    this.jmxcon.close();
                } catch (Exception exc) {
                    EUMLog.log("DEBUG", "GlassFish: Exception while closing JMX connection. " + exc.getMessage());
                }
            }
        }
        return this.getResponseInMap();
    }

    /**
     * Overwrites the script_availability and script_responsetime values that getConnection may
     * have written. script_message keeps the raw exception text (empty when null), while
     * custom_dc_error_message carries the text looked up from the i18n key through FormatUtil.
     */
    private void setDCError(String scriptAvailability, String i18nKey, int errorCode, String rawMessage) {
        this.operationStatus = "FAILED";
        this.rootNode.setAttribute("availability", String.valueOf(0));
        this.rootNode.setAttribute(SCRIPT_AVAILABILITY, scriptAvailability);
        this.rootNode.setAttribute(SCRIPT_RESPONSE_TIME, "-1");
        this.rootNode.setAttribute(SCRIPT_MESSAGE, rawMessage != null ? rawMessage : "");
        this.rootNode.setAttribute(CUSTOM_DC_ERROR_MESSAGE, FormatUtil.getString(i18nKey));
        this.rootNode.setAttribute(CUSTOM_DC_ERROR_CODE, ERROR);
        this.rootNode.setAttribute("error_code", String.valueOf(errorCode));
    }

    /**
     * Establishes JMX connection and boots AMX MBeans.
     *
     * @throws GlassFishDCException with error code 25020 for connection failure,
     *                              25021 for authentication failure, 25022 for JNDI error,
     *                              25023 for AMX boot error, 25024 for timeout,
     *                              25025 for SSL handshake failure,
     *                              25026 for server stopped
     */
    protected void getConnection(Properties props) throws GlassFishDCException, Exception {
        // An existing server connection is reused; otherwise the full connect-and-boot sequence
        // runs first.
        if (this.server == null) {
            getMBeanServerConnection(props);
        }
        try {
            // getDefaultDomain serves as a cheap round trip to the server; its elapsed time in
            // milliseconds is stored as the response time, with script_availability set to "0".
            long currTime = System.currentTimeMillis();
            this.server.getDefaultDomain();
            long respTime = System.currentTimeMillis() - currTime;
            this.rootNode.setAttribute(SCRIPT_AVAILABILITY, "0");
            this.rootNode.setAttribute(SCRIPT_RESPONSE_TIME, String.valueOf(respTime));
        } catch (IOException e) {
            throw new GlassFishDCException(Constants.GLASSFISH_SERVER_STOPPED, "am.webclient.discovery.agent.unabletoconnect.message",
                    "1", "Server stopped or not fully started: " + e.getMessage(), e);
        }
    }

    /**
     * Collects all metrics using AMX MBeans from GlassFish.
     * Each metric group handles its own exceptions so one failure
     * doesn't prevent other metrics from being collected.
     */
    public void getData() {
        // Groups queried through the two-argument extractJmxMetrics write their attributes
        // directly on the root element; the later groups pass false and a name, so they become
        // child elements.
        try {
            // System-level metrics from domain-root
            extractJmxMetrics("amx:type=domain-root,*", GFMetricConfig.SYSTEM_METRICS);

            // JVM-level metrics
            extractJmxMetrics("amx:type=class-loading-system-mon,*", GFMetricConfig.CLASSLOADING_METRICS);
            extractJmxMetrics("amx:type=deployment-mon,*", GFMetricConfig.DEPLOYMENT_STATUS_METRICS);
            extractJmxMetrics("amx:type=transaction-service-mon,*", GFMetricConfig.TRANSACTION_SERVICE_METRICS);

            // Memory (must come before derived metric computation)
            extractJmxMetrics("amx:type=memory-mon,*", GFMetricConfig.MEMORY_METRICS);
            // Reads the memory attributes just written on the root element, so it must stay after
            // the memory query; moving it earlier would make every input parse as 0.
            computeDerivedMemoryMetrics();

            // Application-level metrics
            extractJmxMetrics("amx:type=session-mon,*", GFMetricConfig.WEBAPP_METRICS, false, "webapp");
            extractJmxMetrics("amx:type=jsp-mon,*", GFMetricConfig.JSP_STATUS_METRICS, false, "jsp");

            // Messaging
            extractJmxMetrics("amx:type=connector-connection-pool-mon,*", GFMetricConfig.JMS_CONNECTION_FACTORY_METRICS, false, "jmsconnfactory");

            // Network metrics
            extractJmxMetrics("amx:type=keep-alive-mon,*", GFMetricConfig.NETWORK_KEEP_ALIVE_METRICS, false, "keepalive");
            extractJmxMetrics("amx:type=thread-pool-mon,*", GFMetricConfig.THREAD_POOL_METRICS, false, "threadpool");
            extractJmxMetrics("amx:type=connection-queue-mon,*", GFMetricConfig.NETWORK_CONNECTION_QUEUE_METRICS, false, "networkconnectionqueue");

            // Cache
            extractJmxMetrics("amx:type=file-cache-mon,*", GFMetricConfig.FILE_CACHE_METRICS, false, "filecache");

            // GC metrics
            extractJmxMetrics("java.lang:type=GarbageCollector,*", GFMetricConfig.GC_METRICS, false, "gc");

            // JDBC Pools
            extractJDBCMetrics();

            // Request Status
            extractRequestMetrics();

            // Threads
            getThreadData();

        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while fetching Metrics. " + e.getMessage());
        }
    }

    /**
     * Establishes JMX connection to GlassFish with SSL caching support and boots AMX if needed.
     */
    public void getMBeanServerConnection(Properties props) throws GlassFishDCException, Exception {
        String jndiPath = (String) props.get("JNDIPath");
        if (!jndiPath.startsWith("/")) {
            props.setProperty("JNDIPath", "/" + jndiPath);
        }

        getServerConnection(props); //Connecting to GlassFish Server

        try {
            // A registered domain-root MBean means AMX is already running, so boot is attempted
            // only when it is absent.
            ObjectName amxDomainRoot = new ObjectName("amx:type=domain-root");
            if (this.server.isRegistered(amxDomainRoot)) {
                // AMX is already booted, so bootAMX is not invoked again
                EUMLog.log("DEBUG", "GlassFish: AMX MBeans already registered, skipping bootAMX.");
            } else {
                ObjectName amxBoot = new ObjectName("amx-support:type=boot-amx");
                // bootAMX is invoked with no arguments and no signature; its return value is
                // ignored, and the later queries simply rely on the AMX MBeans now being
                // registered.
                this.server.invoke(amxBoot, "bootAMX", null, null);
                EUMLog.log("DEBUG", "GlassFish: bootAMX invoked successfully, AMX MBeans now available.");
            }
        } catch (InstanceNotFoundException e) {
            EUMLog.log("DEBUG", "GlassFish: amx-support MBean not found (expected on GF 3.x, AMX already available). " + e.getMessage());
            // Not an error on GlassFish 3.x — AMX is already loaded
        } catch (SecurityException e) {
            EUMLog.log("DEBUG", "GlassFish: SecurityException while invoking bootAMX " +
                    "— user may lack invoke permission (monitor-only role). " + e.getMessage());
            throw new GlassFishDCException(Constants.GLASSFISH_AMX_BOOT_FAILURE,
                    "am.webclient.discovery.amxbooterror.message", "0",
                    "AMX boot failed: insufficient permissions to invoke bootAMX. " +
                    "Ensure the JMX user has admin role, not just monitor role. " + e.getMessage(), e);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while invoking amx-support. " + e.getMessage());
            throw new GlassFishDCException(Constants.GLASSFISH_AMX_BOOT_FAILURE, "am.webclient.discovery.amxbooterror.message", "0",
                    "AMX boot failed: " + e.getMessage(), e);
        }
    }

    /**
     * Create a JMX connection with lookup properties (hostname, port, JNDIpath),
     * supporting SSL with connection cache.
     * First attempt: cached SSL setting, otherwise plain connection
     * If CommunicationException: Retry with SSL socket factory
     * Cache SSL setting for future use
     */
    private void getServerConnection(Properties props) throws Exception {
        // Every setting is read as a String. A Port value that is not an integer throws
        // NumberFormatException before any try block, so it reaches the generic handler in
        // startDatacollection.
        String namingHost = (String) props.get("HostName");
        int namingPort = Integer.parseInt((String) props.get("Port"));
        String jndiPath = (String) props.get("JNDIPath");
        String username = (String) props.get("UserName");
        String password = (String) props.get("Password");

        // A host name containing an underscore is replaced by its resolved address, so the URL
        // carries a numeric host instead.
        if (namingHost.contains("_")) {
            namingHost = InetAddress.getByName(namingHost).getHostAddress();
        }
        // IPv6 literals, including one produced by the resolution above, must be bracketed to
        // separate them from the port, e.g. "fe80::1" becomes "[fe80::1]".
        if (namingHost.contains(":")) {
            namingHost = "[" + namingHost + "]";
        }

        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + namingHost + ":" + namingPort + jndiPath);
        Map<String, Object> env = new HashMap<>();
        // The lookup goes through the RMI registry JNDI factory. The 60000 ms response timeout
        // makes a hung server raise an error instead of blocking. Credentials are sent only when
        // both username and password are present.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        env.put("sun.rmi.transport.tcp.responseTimeout", "60000");
        if (username != null && password != null) {
            env.put(JMXConnector.CREDENTIALS, new String[]{username, password});
        }

        // Check SSL cache first to optimize connection
        String cachedIsSSL = props.get("mid") + ".isSSL";
        Boolean sslEnabled = (Boolean) GlassFishCache.get(cachedIsSSL);
        // With a cached true value the SSL socket factory is installed before the first attempt,
        // so the plain attempt and its failed round trip are skipped.
        if (sslEnabled) {
            env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
            EUMLog.log("DEBUG", "GlassFish: Using SSL socket factory based on cached configuration for MID " + props.get("mid").toString());
        } else {
            EUMLog.log("DEBUG", "GlassFish: No cached SSL preference, attempting plain connection for MID " + props.get("mid").toString());
        }

        // The inner try handles the single SSL retry; the outer catches classify a failure from
        // either attempt, including the retry.
        try {
            try {
                connect(env, url);
            } catch (IOException e) {
                // A CommunicationException cause means the plain connection failed; retry with SSL
                if (e.getCause() instanceof CommunicationException) {
                    env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
                    // If this retry also fails, its exception leaves the inner catch and is
                    // classified by the outer catches.
                    connect(env, url);
                    // SSL connection succeeded, cache this configuration for future use
                    if (sslEnabled == false) {
                        // The cache is written only when the stored value was false, so a server
                        // already cached as SSL is not rewritten on each run.
                        GlassFishCache.put(cachedIsSSL, true);
                        EUMLog.log("DEBUG", "GlassFish: SSL connection successful, caching SSL enabled for MID " + props.get("mid").toString());
                    }
                } else {
                    throw e;
                }
            }
        } catch (SocketTimeoutException e) {
            throw new GlassFishDCException(Constants.GLASSFISH_CONNECTION_TIMEOUT,
                    "am.webclient.discovery.agent.unabletoconnect.message", "1",
                    "Connection timed out: " + e.getMessage(), e);
        } catch (SSLHandshakeException e) {
            throw new GlassFishDCException(Constants.GLASSFISH_SSL_FAILURE,
                    "am.webclient.discovery.agent.unabletoconnect.message", "1",
                    "SSL handshake failed: " + e.getMessage(), e);
        } catch (SecurityException e) {
            throw new GlassFishDCException(Constants.GLASSFISH_AUTHENTICATION_FAILURE,
                    "am.webclient.discovery.host.authentication.text", "0",
                    "Authentication failed: " + e.getMessage(), e);
        } catch (IOException e) {
            // Connection errors usually arrive wrapped, so the cause decides the code.
            // NameNotFoundException means the registry had no entry at JNDIPath, and an
            // SSLHandshakeException cause typically comes from the SSL retry.
            Throwable cause = e.getCause();
            if (cause instanceof NameNotFoundException) {
                throw new GlassFishDCException(Constants.GLASSFISH_JNDI_LOOKUP_FAILURE,
                        "am.webclient.discovery.jndierror.message", "1",
                        "JNDI lookup failed (check JNDIPath): " + e.getMessage(), e);
            }
            if (cause instanceof SSLHandshakeException) {
                throw new GlassFishDCException(Constants.GLASSFISH_SSL_FAILURE,
                        "am.webclient.discovery.agent.unabletoconnect.message", "1",
                        "SSL handshake failed on retry: " + e.getMessage(), e);
            }
            throw new GlassFishDCException(Constants.GLASSFISH_CONNECTION_FAILURE,
                    "am.webclient.discovery.agent.unabletoconnect.message", "1",
                    "Connection failed: " + e.getMessage(), e);
        }
    }

    /**
     * Establish a JMX connection and retrieve an MBeanServerConnection.
     */
    private void connect(Map<String, Object> env, JMXServiceURL url) throws IOException {
        // Both fields are assigned only after a successful connect; if connect throws, the
        // previous jmxcon and server values stay in place.
        this.jmxcon = JMXConnectorFactory.connect(url, env);
        this.server = this.jmxcon.getMBeanServerConnection();
    }

    /**
     * Parse a long value from an XML attribute, handling null/dash gracefully.
     */
    private long parseLongAttr(String attrName) {
        // DOM getAttribute returns an empty string for an absent attribute, and "-" is the
        // placeholder getAttributeMap writes for unreadable values, so both count as 0. Any other
        // non-numeric text throws NumberFormatException to the caller.
        String val = this.rootNode.getAttribute(attrName);
        if (val == null || val.isEmpty() || "-".equals(val)) {
            return 0;
        }
        return Long.parseLong(val);
    }

    /**
     * Compute derived memory metrics (free mem %, free mem MB, memory used %, total memory MB).
     * Must be called AFTER extractJmxMetrics for MEMORY_METRICS.
     * Handles negative sizes (-1 means "undefined/unlimited").
     * If either size is negative, excluded from calculation.
     */
    protected void computeDerivedMemoryMetrics() {
        try {
            long usedHeap = parseLongAttr("usedheapsize-count");
            long usedNonHeap = parseLongAttr("usednonheapsize-count");
            long maxHeap = parseLongAttr("maxheapsize-count");
            long maxNonHeap = parseLongAttr("maxnonheapsize-count");

            // -1 means "undefined/unlimited" — exclude from total
            if (maxHeap < 0) maxHeap = 0;
            if (maxNonHeap < 0) maxNonHeap = 0;

            if (maxHeap == 0 && maxNonHeap == 0) {
                EUMLog.log("DEBUG", "GlassFish: Both maxHeapSize and maxNonHeapSize reported as unlimited (-1). Derived memory metrics will show 0.");
            }

            // Each value is truncated to whole MiB before summing. For example, used heap 512 MiB,
            // used non-heap 128 MiB, max heap 1024 MiB and max non-heap -1 (treated as 0) give
            // totalMaxMB 1024, memusedperc 640*100/1024 = 62, freememperc 38 and freemem 384.
            long usedHeapMB = usedHeap / (1024 * 1024);
            long usedNonHeapMB = usedNonHeap / (1024 * 1024);
            long totalMaxMB = (maxHeap + maxNonHeap) / (1024 * 1024);
            // When both maxima are 0 or unlimited the percentage is 0, which avoids dividing by
            // zero.
            long memusedperc = totalMaxMB > 0 ? ((usedHeapMB + usedNonHeapMB) * 100) / totalMaxMB : 0;
            // Used memory can exceed the summed maxima when a maximum was excluded, so both free
            // values are clamped at 0 instead of going negative.
            long freememperc = Math.max(0, 100 - memusedperc);
            long freemem = Math.max(0, totalMaxMB - usedHeapMB - usedNonHeapMB);

            this.rootNode.setAttribute("memusedperc", String.valueOf(memusedperc));
            this.rootNode.setAttribute("freememperc", String.valueOf(freememperc));
            this.rootNode.setAttribute("freemem", String.valueOf(freemem));
            this.rootNode.setAttribute("totalmemory", String.valueOf(totalMaxMB));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception computing derived memory metrics. " + e.getMessage());
        }
    }

    /**
     * Writes the thread MBean's configured attributes on the root element, then counts live
     * threads by state and counts deadlocked threads, storing each count as a root attribute.
     */
    protected void getThreadData() {
        try {
            extractJmxMetrics("java.lang:type=Threading", GFMetricConfig.THREAD_METRICS, true, "");
            ObjectName threadBean = new ObjectName("java.lang:type=Threading");
            long[] threads = (long[]) this.server.getAttribute(threadBean, "AllThreadIds");

            int running = 0;
            int blocked = 0;
            int waiting = 0;
            int timedwaiting = 0;
            try {
                // getThreadInfo with an id array returns one entry per id, and the entry is null
                // for a thread that ended after AllThreadIds was read, hence the null check.
                CompositeData[] threadinfos = (CompositeData[]) this.server.invoke(threadBean, "getThreadInfo", new Object[]{threads}, new String[]{long[].class.getName()});
                for (CompositeData threadinfo : threadinfos) {
                    if (threadinfo != null) {
                        String state = (String) threadinfo.get("threadState");

                        // NEW and TERMINATED states match no case and are not counted in any
                        // bucket.
                        switch (state) {
                            case "RUNNABLE":
                                running++;
                                break;
                            case "BLOCKED":
                                blocked++;
                                break;
                            case "WAITING":
                                waiting++;
                                break;
                            case "TIMED_WAITING":
                                timedwaiting++;
                                break;
                        }
                    }
                }

            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception while fetching Thread details. " + e.getMessage());
            }
            int deadCount = 0;
            try {
                // findDeadlockedThreads returns null rather than an empty array when no thread is
                // deadlocked, so deadCount stays 0.
                long[] deadlocked = (long[]) this.server.invoke(threadBean, "findDeadlockedThreads", new Object[0], new String[0]);
                if (deadlocked != null) {
                    deadCount = deadlocked.length;
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception while fetching Deadlock Thread details. " + e.getMessage());
            }
            // The counts are written even if the inner calls failed, in which case they stay 0;
            // the BLOCKED count is stored under the name "blocking".
            this.rootNode.setAttribute("running", String.valueOf(running));
            this.rootNode.setAttribute("blocking", String.valueOf(blocked));
            this.rootNode.setAttribute("waiting", String.valueOf(waiting));
            this.rootNode.setAttribute("timedwaiting", String.valueOf(timedwaiting));
            this.rootNode.setAttribute("deadlocked", String.valueOf(deadCount));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception computing Thread metrics. " + e.getMessage());
        }
    }

    /**
     * Root-level form: every matching MBean's attributes are written directly on the root element.
     */
    public void extractJmxMetrics(String query, Map<String, String> metricMap) {
        extractJmxMetrics(query, metricMap, true, "");
    }

    /**
     * With root true, the maps of several matching MBeans are flattened onto one element, so a
     * shared attribute name keeps the value of whichever MBean the HashMap yields last. With root
     * false, each MBean gets its own child element named name.
     */
    public void extractJmxMetrics(String query, Map<String, String> metricMap, boolean root, String name) {
        try {
            Map<String, Map<String, String>> attrs = this.runQuery(query, metricMap);
            for (Map.Entry<String, Map<String, String>> entry : attrs.entrySet()) {
                if (root) {
                    this.insertToRootNode(entry.getValue()); //insert to response
                } else {
                    this.insertChildToRoot(entry.getValue(), name);
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception in extractJmxMetrics using " + query + ". " + e.getMessage());
        }
    }

    /**
     * The metricMap keys are the attribute names to read; the whole map is also passed on as the
     * composite-item lookup for CompositeData values.
     */
    public Map<String, Map<String, String>> runQuery(String query, Map<String, String> metricMap) {
        Map<String, Map<String, String>> attrs = new HashMap<>();
        try {
            EUMLog.log("DEBUG", "GlassFish: Running JMX Query for " + query);
            String[] attr = metricMap.keySet().toArray(new String[0]);
            // A null filter returns every MBean matching the pattern; an empty match, or a failed
            // query, yields an empty map and therefore no output.
            Set<ObjectInstance> set = this.server.queryMBeans(new ObjectName(query), null);
            EUMLog.log("DEBUG", "GlassFish: Run query Successful ");

            Iterator<ObjectInstance> it = set.iterator();
            while (it.hasNext()) {
                try {
                    ObjectInstance ois = it.next();
                    ObjectName oname = ois.getObjectName();
                    Map<String, String> childAttrs = getAttributeMap(this.server, oname, attr, metricMap);
                    // If "Name" attribute is missing from AMX data, fall back to
                    // the "name" key property from the ObjectName (e.g. amx:type=virtual-server,name=server)
                    String nameVal = childAttrs.get("Name");
                    if (nameVal == null || "-".equals(nameVal)) {
                        String keyProp = oname.getKeyProperty("name");
                        if (keyProp != null) {
                            nameVal = keyProp;
                            childAttrs.put("Name", nameVal);
                        }
                    }
                    // Results are keyed by Name, so two MBeans with the same Name collapse into
                    // the one iterated last.
                    attrs.put(childAttrs.get("Name"), childAttrs); // Key each MBean's attributes by its "Name"
                } catch (Exception exc) {
                    EUMLog.log("DEBUG", "GlassFish: Exception while Parsing JMX query output. " + exc.getMessage());
                }
            }
        } catch (Exception exc) {
            EUMLog.log("DEBUG", "GlassFish: Exception while Querying JMX query. " + exc.getMessage());
        }
        return attrs;
    }

    /**
     * Pairs configuration entries (map1) with monitoring entries (map2) by the last "/" segment of
     * map2's key. For example, map2's "server/pool1" merges into map1's "pool1", and map2 values
     * win for attribute names present in both.
     */
    public Map<String, Map<String, String>> mergeMaps(Map<String, Map<String, String>> map1, Map<String, Map<String, String>> map2) {
        Map<String, Map<String, String>> merged = new HashMap<>();

        // Copy map1 as base
        for (Map.Entry<String, Map<String, String>> entry : map1.entrySet()) {
            // The inner maps are copied, so the putAll below never changes the caller's maps.
            merged.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }

        // Merge map2
        for (Map.Entry<String, Map<String, String>> entry : map2.entrySet()) {
            String rawKey = entry.getKey();
            String strippedKey = rawKey.contains("/") ? rawKey.substring(rawKey.lastIndexOf("/") + 1) : rawKey;
            Map<String, String> values = new HashMap<>(entry.getValue());

            // Fix the "Name" attribute as well, if present
            if (values.containsKey("Name")) {
                String nameVal = values.get("Name");
                if (nameVal.contains("/")) {
                    values.put("Name", nameVal.substring(nameVal.lastIndexOf("/") + 1));
                }
            }

            // An entry present only in map2 is added as is, so a pool that appears only under
            // monitoring still produces output.
            if (merged.containsKey(strippedKey)) {
                merged.get(strippedKey).putAll(values); // merge values
            } else {
                merged.put(strippedKey, values); // add new entry
            }
        }

        return merged;
    }

    /**
     * Insert all entries as attributes directly on the rootNode.
     */
    public void insertToRootNode(Map<String, String> map) {
        // setAttribute replaces an existing attribute with the same name, so a later call
        // overwrites earlier values.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            this.rootNode.setAttribute(entry.getKey(), entry.getValue());
        }
    }
    /**
     * Insert all entries as attributes of a new child node named childName,
     * carrying the root's "ct" and an empty "cid", and append it to the rootNode.
     */
    public void insertChildToRoot(Map<String, String> map, String childName) {
        Element childNode = this.doc.createElement(childName);
        // Each child copies the root's ct value and gets an empty cid.
        childNode.setAttribute("ct", this.rootNode.getAttribute("ct"));
        childNode.setAttribute("cid", "");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            childNode.setAttribute(entry.getKey(), entry.getValue());
        }
        this.rootNode.appendChild(childNode);
    }


    /**
     * Combines the configuration and monitoring MBeans of each JDBC pool into a single "jdbc"
     * child element; a pool found in only one query still gets a child with that query's
     * attributes.
     */
    public void extractJDBCMetrics() {
        try {
            // Pool configuration attributes
            Map<String, Map<String, String>> jdbcConfigAttrs = runQuery("amx:type=jdbc-connection-pool,*", GFMetricConfig.JDBC_POOL_CONFIG_METRICS);
            // Pool monitoring attributes
            Map<String, Map<String, String>> jdbcPoolAttrs = runQuery("amx:type=jdbc-connection-pool-mon,*", GFMetricConfig.JDBC_POOL_SERVER_METRICS);

            Map<String, Map<String, String>> merged = mergeMaps(jdbcConfigAttrs, jdbcPoolAttrs);

            for (Map.Entry<String, Map<String, String>> entry : merged.entrySet()) {
                this.insertChildToRoot(entry.getValue(), "jdbc"); // Append to XML
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while fetching JDBC metrics. " + e.getMessage());
        }
    }

    /**
     * Emits one "request" child per request monitor and adds root-level totals summed across all
     * monitors.
     */
    public void extractRequestMetrics() {
        try {
            String name = "request";
            Map<String, Map<String, String>> attrs = this.runQuery("amx:type=request-mon,*", GFMetricConfig.REQUEST_STATUS_METRICS);

            // Summary key -> per-monitor metric to sum
            Map<String, String> categorized = Map.of(
                    "totalRequests", "countrequests",
                    "total2xx", "count2xx",
                    "total3xx", "count3xx",
                    "total4xx", "count4xx",
                    "total5xx", "count5xx",
                    "otherRequests", "countother"
            );

            // Accumulate totals
            Map<String, Long> totals = new HashMap<>();

            for (Map.Entry<String, Map<String, String>> entry : attrs.entrySet()) {
                Map<String, String> metrics = entry.getValue();

                // Sum the categorized values, skipping missing ones
                for (Map.Entry<String, String> category : categorized.entrySet()) {
                    String metricKey = category.getValue();
                    String val = metrics.get(metricKey);
                    if (val != null && !"-".equals(val)) {
                        try {
                            // Sums across monitors. For example, two monitors with count2xx "10"
                            // and "5" give total2xx 15; a "-" or missing value contributes
                            // nothing.
                            totals.merge(category.getKey(), Long.parseLong(val), Long::sum);
                        } catch (NumberFormatException e) {
                            EUMLog.log("DEBUG", "Failed to parse metric " + metricKey + " with value " + val);
                        }
                    }
                }

                // Add this request monitor as a child node
                this.insertChildToRoot(metrics, name);
            }

            // Insert the totals as attributes of the root node
            Map<String, String> requestSummary = new HashMap<>();
            // A category to which no monitor contributed is absent from totals, so its root
            // attribute is left out rather than written as "0".
            for (Map.Entry<String, Long> entry : totals.entrySet()) {
                requestSummary.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            this.insertToRootNode(requestSummary);

        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while fetching Request metrics. " + e.getMessage());
        }
    }

    /**
     * Extracts only required attributes from the given MBean.
     */
    protected Map<String, String> getAttributeMap(MBeanServerConnection server, ObjectName objectName, String[] attrs,  Map<String, String> compositeKeyMap) {
        // Every requested attribute starts as "-", so callers can tell unreadable values from real
        // ones and each requested name is always present.
        Map<String, String> result = new HashMap<>();
        for (String attr : attrs) {
            result.put(attr, "-"); // default
        }

        try {
            // getAttributes returns only the attributes it could read, so any that could not be
            // read keep their "-" default.
            AttributeList list = server.getAttributes(objectName, attrs);
            for (Object object : list) {
                Attribute attribute = (Attribute) object;
                // A null value is skipped and keeps the "-" default.
                if (attribute.getValue() == null) continue;

                String aName = attribute.getName();
                Object val = attribute.getValue();

                // For a CompositeData value, the map value for that attribute names the item to
                // report. For example, a usage composite mapped to "used" is stored as just its
                // "used" item.
                if (val instanceof CompositeData && compositeKeyMap != null && compositeKeyMap.containsKey(aName)) {
                    CompositeData cd = (CompositeData) val;
                    String cdKey = compositeKeyMap.get(aName);
                    result.put(aName, String.valueOf(cd.get(cdKey)));
                } else if (val.getClass().isArray()) {
                    // Object arrays report their first element
                    if (val instanceof Object[]) {
                        Object[] arr = (Object[]) val;
                        // An object array reports its first element, or "-" when the array is
                        // empty or that element is null.
                        result.put(aName, arr.length > 0 && arr[0] != null ? arr[0].toString() : "-");
                    } else {
                        result.put(aName, val.toString());
                    }
                } else {
                    result.put(aName, val.toString());
                }
            }
        } catch (Exception e){
            EUMLog.log("DEBUG", "Failed to get attributes from " + objectName + ": " + e.getMessage());
        }

        return result;
    }

    /**
     * Serializes the whole document with indentation; if serialization fails, whatever was already
     * written (possibly nothing) is returned.
     */
    protected String getResponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(this.doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            EUMLog.log("DEBUG","Exception while converting doc to XML string " + e.getMessage());
            return sw.toString();
        }
    }
    /**
     * Returns collected metrics as a HashMap with xmlResponse and OperationStatus.
     */
    protected HashMap<String, String> getResponseInMap() {
        // The map always holds exactly two keys: OperationStatus with SUCCESS or FAILED, and
        // xmlResponse with the serialized document.
        HashMap<String, String> gfMap = new HashMap<>();
        gfMap.put("OperationStatus", this.operationStatus);
        gfMap.put("xmlResponse", getResponseInXml());
        return gfMap;
    }
}
