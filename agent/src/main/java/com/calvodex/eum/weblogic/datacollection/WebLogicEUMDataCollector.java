/*
 * Collects monitoring data from a WebLogic server over JMX into an XML DOM whose "DC" root holds
 * scalar values as attributes and TABULAR children, each a header Row followed by data Rows.
 * startDatacollection connects to the runtime MBean server, runs getData's collectors, then
 * reconnects to the domain runtime MBean server for cluster data, skipping that step when the
 * reconnect throws an IOException. The collectors share the connection, the document and serverRT,
 * so initConnection must come first and serverRT must be fetched before any collector that reads
 * it. The serialized document is returned in a map under "xmlResponse".
 */
package com.calvodex.eum.weblogic.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A single instance owns one document for its whole life. createDocument runs only in the
 * constructor, so calling startDatacollection twice on the same object appends a second set of
 * tables to the same root. isWLSMgrServer, once true, is never reset.
 */
public class WebLogicEUMDataCollector implements DataCollectorInterface {

    /**
     * Set only by initConnection after a successful connect and replaced on every reconnect. Every
     * collector reads it, so it must point at the MBean server that collector expects: the runtime
     * one for getData, the domain runtime one for getClusterData.
     */
    private MBeanServerConnection connection;
    /**
     * Holds the connector from the latest successful initConnection. closeConnection closes it but
     * leaves the field set, so a later closeConnection closes the same connector again.
     */
    public JMXConnector connector;

    /**
     * Built once per class load in the static block. getServerruntime and getWebappData address
     * the RuntimeService MBean through it. If construction fails, the field stays null.
     */
    private static ObjectName service = null;
    /**
     * Domain runtime service name, read only by getClusterData through its DomainConfiguration
     * attribute. It only resolves while connected to the domain runtime MBean server.
     */
    private static ObjectName domainservice = null;
    /**
     * ObjectName of this server's ServerRuntime MBean, filled by getData before the collectors
     * run. getScalarData, getJVMData, getJDBCData, the thread and constraint collectors, and the
     * getObjectNames(String) helper all read it.
     */
    private ObjectName serverRT = null;
    private ObjectName jdbcRT = null;
    private ObjectName jdbcService = null;
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * Shared output tree. Every collector creates its elements through doc and hangs them under
     * rootNode, so both must be built by createDocument before any collector runs.
     */
    private Document doc;
    private Element rootNode;
    private HashMap<String, String> wlMap = new HashMap<String, String>();
    /**
     * HTTP connection opened by getConnection and reused by getServers, so getServers needs
     * getConnection to have run first.
     */
    public HttpConnection con;
    /**
     * The map handed back to callers. The same instance is returned every time, and its
     * "xmlResponse" entry is overwritten by each getReponseInMap call.
     */
    private HashMap<String, String> weblogicMap = new HashMap<String, String>();
    /**
     * Starts as "WLS_9_0", but initConnection overwrites it with the "version" property on every
     * connect. When that property is absent, the field becomes null, getScalarData's equals call
     * throws, and its catch leaves the root without scalar attributes.
     */
    private String version = "WLS_9_0";
    /**
     * Set when the domain runtime reconnect throws an IOException; while it is true,
     * startDatacollection skips getClusterData.
     */
    private boolean isWLSMgrServer = false;
    
    static {
        try {
            // The RuntimeService MBean is the entry point of the runtime MBean server; its
            // ServerRuntime attribute leads to the server's runtime MBeans.
            service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("WebLogicServer " + " WebLogicEUMDataCollector " + "Error in DataCollection::", e.getMessage());
        }

        // Kept in a separate try so that a failure building one name does not stop the other from
        // being set.
        try {
            
            domainservice = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        } catch (Exception e) {
            EUMLog.log("WebLogicServer " + " WebLogicEUMDataCollector "
					+ "Error initializing DomainRuntimeService :", e
					.getMessage());
        }
    }

    /**
     * Builds the empty document and root at construction time, so startDatacollection's error
     * branches have a rootNode to write into even when the first connection fails.
     */
    public WebLogicEUMDataCollector() {
        createDocument();
    }

    /**
     * Collects runtime data, then cluster data, into this instance's document. The map with the
     * XML is always returned, even on failure; failures are written into the document through
     * Util.setErrorMsg. config must hold host, port, username, password,
     * jndipath and version. A non-numeric port, or a missing username or password, throws before
     * connecting and is reported with the generic unable-to-connect message.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
    	String errorMsg = "";
        try {
            // Copies the whole config, including non-String values such as DCComponents.
            // getProperty returns null for a value that is not a String, so host, port and the
            // other connection keys must be given as Strings.
            Properties props = new Properties();
            props.putAll(config);
            initConnection(props);
            // Set only after the runtime connection has opened, so the attribute is absent from
            // the XML when the first connect throws.
            rootNode.setAttribute("script_availability", "0");
            // Read from the raw config rather than props, and cast to Properties. A missing entry
            // gives null, which getData treats as "no optional tables".
            Properties dcComponents = (Properties) config.get("DCComponents");
            getData(dcComponents);
            // Releases the runtime connector before the reconnect replaces the connector field,
            // since only the latest connector stays reachable afterwards.
            closeConnection();
            try {
                // Second connection, to the domain runtime MBean server; getClusterData reads
                // domainservice through it, and the log below treats a failure here as the target
                // being a managed server.
                initConnection(props, true);
            }catch(IOException ioexp){
            	// Only IOException is treated as the managed-server case.
            	// java.rmi.ConnectException is an IOException too, so it lands here. Any other
            	// exception from this reconnect reaches the outer catch after getData has already
            	// filled the document, leaving data and an error entry side by side.
            	EUMLog.log("The added weblogic "+config.get("host")+" with port "+config.get("port")+" and version "+config.get("version")+" is a managed server so cannot resolve 'weblogic.management.mbeanservers.domainruntime'");
                isWLSMgrServer = true;
            }
            if(!isWLSMgrServer){
                getClusterData();
            }
        } catch (ConnectException exc) {
            errorMsg = FormatUtil.getString("am.webclient.discovery.rmiservererror.message");
            Util.setErrorMsg(rootNode, "1", "-1", exc.getMessage(), errorMsg, "error");
        }catch (Exception exc) {
            exc.printStackTrace(); 
            // Messages are classified by text, in this order: a JNDI name-not-found stub failure,
            // then a login or authentication failure, then everything else, including a null
            // message. For example, a message starting "Failed to retrieve RMIServer stub:
            // javax.naming.NameNotFoundException" gets the JNDI text with flag "0". "Connection
            // refused" falls through to the generic text with flag "1".
            if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
                errorMsg = FormatUtil.getString("am.webclient.discovery.jndierror.message");
                Util.setErrorMsg(rootNode, "0", "-1", exc.getMessage(), errorMsg, "error");
            } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
                errorMsg = FormatUtil.getString("am.webclient.discovery.host.authentication.text");
                Util.setErrorMsg(rootNode, "0", "-1", exc.getMessage(), errorMsg, "error");
            } else {
                errorMsg = FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message");
                Util.setErrorMsg(rootNode, "1", "-1", exc.getMessage(), errorMsg, "error");
            }
        } finally {
            // Runs on every path. After the managed-server case, the connector field still holds
            // the runtime connector closed above, so it is closed again; close errors are only
            // logged.
            closeConnection();
        }
        // Serializes whatever the document holds at this point, so data from collectors that
        // succeeded before a failure is returned along with any error entry.
        return getReponseInMap();
    }

    /**
     * Connects to the runtime MBean server, the one getData's collectors expect.
     */
    public void initConnection(Properties props) throws Exception {
        initConnection(props, false);
    }

    public void initConnection(Properties props, boolean domainRuntime) throws Exception {
        String hostname = props.getProperty("host");
        String protocol = "t3";
        Integer portInteger = Integer.valueOf(props.getProperty("port"));
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        // Overwritten on every call, including the domain runtime reconnect, which sets it again
        // from the same props.
        version = props.getProperty("version");
        int port = portInteger;
        // The trailing slash joins the JNDI root and the MBean server name into one URL path.
        String jndiroot = props.getProperty("jndipath") + "/";
        String mserver = "weblogic.management.mbeanservers.runtime";
        if (domainRuntime) {
            mserver = "weblogic.management.mbeanservers.domainruntime";
        }
        JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port, jndiroot + mserver);
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put("java.naming.security.principal", username);
        env.put("java.naming.security.credentials", password);

        // Tells JMXConnectorFactory to look for the protocol's client provider under this package;
        // that is how the t3 protocol, which the platform does not provide itself, is resolved.
        env.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
        env.put("jmx.remote.x.request.waiting.timeout", WebLogicConstants.TIMEOUT);
        EUMLog.log("WebLogic EUM DataCollector serviceURL ::" + serviceURL);
        // Blocks until connected or throws. connector and connection are assigned only on success,
        // so after a failure they still refer to the previous connection.
        connector = JMXConnectorFactory.connect(serviceURL, env);
        connection = connector.getMBeanServerConnection();
    }

    /**
     * Logs close errors instead of throwing them, so it can run in finally blocks without
     * replacing the exception already being handled. A null connector, as before any successful
     * connect, is skipped.
     */
    public void closeConnection() {
        if (connector != null) {
            try {
                connector.close();
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "WebLogic DC Error " + ex.getMessage());
            }
        }
    }

    /**
     * Runs the collectors in a fixed order, and each appends its table to the root in that order.
     * serverRT must be fetched first because most collectors read it. An exception from
     * getServerruntime, or from the execute-queue fallback in getExecutionQueueRuntimeData,
     * propagates and stops every later collector; the others catch their own errors.
     */
    public void getData(Properties dcComponents) throws Exception {
        serverRT = getServerruntime();
        getScalarData();
        getJVMData();
        getJDBCData();
        getExecutionQueueRuntimeData();
        // Only a Boolean.TRUE value enables an optional table; a String "true" or a missing key
        // leaves it out.
        if (dcComponents != null && Boolean.TRUE.equals(dcComponents.get("WEBAPP"))) {
            getWebappData();
        }
        if (dcComponents != null && Boolean.TRUE.equals(dcComponents.get("SERVLET"))) {
            getServletData();
        }
        getJMSServerData();
        getSAFServerData();
        if (dcComponents != null && Boolean.TRUE.equals(dcComponents.get("EJB"))) {
            getEJBData();
        }
        getUserDetails();
        // Stores the current XML in weblogicMap. The returned map is ignored here, and
        // startDatacollection serializes the document again at the end.
        getReponseInMap();
    }
    
    
    /**
     * Chooses the attribute list by server version: "WLS_9_0" uses SCALAR_ATTS9, any other value
     * SCALAR_ATTS. Each value is written as a root attribute named after the MBean attribute. Null
     * values add nothing, and neither does the whole step when getAttributes fails and returns
     * null.
     */
    public void getScalarData() {
        try {
            String [] tempScalarAtts = WebLogicConstants.SCALAR_ATTS;
            if(version.equals("WLS_9_0")){
                tempScalarAtts = WebLogicConstants.SCALAR_ATTS9;
            }
            Object[] values = getAttributes(serverRT, tempScalarAtts);
            if (values != null) {
                for (int i = 0; i < tempScalarAtts.length; i++) {
                    if (values[i] != null) {
                        rootNode.setAttribute(tempScalarAtts[i], values[i] + "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an "ApplicationRuntimes" table with one row per application runtime listed on
     * serverRT, reading name, version and health state for each. Any failure is printed and logged
     * at SEVERE, and the rows built so far are kept.
     */
    public void getApplicationData() {
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "ApplicationRuntimes");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.APPLICATION_ATTS) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            ObjectName[] appRT = getObjectNames("ApplicationRuntimes");
            for (ObjectName objName : appRT) {
                Element row1 = doc.createElement("Row");
                Object applicationName = connection.getAttribute(objName, "ApplicationName");
                Object applicationVersion = connection.getAttribute(objName, "ApplicationVersion");
                Object healthState = connection.getAttribute(objName, "HealthState");

                Util.addRowElement(doc, row1, applicationName + "");
                addRowElement(row1, applicationName + "");
                addRowElement(row1, applicationVersion + "");
                addRowElement(row1, healthState + "");
                tabularNode.appendChild(row1);
            }
            // Appending a node that is already a child moves it rather than copying it, so this
            // moves the table to the end of the root instead of adding a second one.
            rootNode.appendChild(tabularNode);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(WebLogicEUMDataCollector.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Builds a "MinThreadsConstraintRuntimes" table from serverRT's attribute of the same name,
     * with one row of eight values per constraint in the order read below. Errors propagate to the
     * caller.
     */
    public void getMinThreadsConstraintRuntime() throws Exception {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "MinThreadsConstraintRuntimes");
        Element row = doc.createElement("Row");
        for (String columnName : WebLogicConstants.MINTHREADCONSTRAINT_ATTS) {
            addRowElement(row, columnName);
        }
        tabularNode.appendChild(row);
        rootNode.appendChild(tabularNode);

        ObjectName[] execqueueRT = getObjectNames("MinThreadsConstraintRuntimes");
        for (ObjectName objName : execqueueRT) {
            Element row1 = doc.createElement("Row");
            Object name = connection.getAttribute(objName, "Name");
            Object type = connection.getAttribute(objName, "Type");
            Object completedRequests = connection.getAttribute(objName, "CompletedRequests");
            Object executingRequests = connection.getAttribute(objName, "ExecutingRequests");
            Object pendingRequests = connection.getAttribute(objName, "PendingRequests");
            Object currentWaitTime = connection.getAttribute(objName, "CurrentWaitTime");
            Object maxWaitTime = connection.getAttribute(objName, "MaxWaitTime");
            Object ooExecCount = connection.getAttribute(objName, "OutOfOrderExecutionCount");

            addRowElement(row1, name + "");
            addRowElement(row1, type + "");
            addRowElement(row1, completedRequests + "");
            addRowElement(row1, executingRequests + "");
            addRowElement(row1, pendingRequests + "");
            addRowElement(row1, currentWaitTime + "");
            addRowElement(row1, maxWaitTime + "");
            addRowElement(row1, ooExecCount + "");
            tabularNode.appendChild(row1);
        }
        rootNode.appendChild(tabularNode);
    }

    /**
     * Same pattern as getMinThreadsConstraintRuntime, for "MaxThreadsConstraintRuntimes", with
     * four values per constraint.
     */
    public void getMaxThreadConstraintRuntime() throws Exception {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "MaxThreadsConstraintRuntimes");
        Element row = doc.createElement("Row");
        for (String columnName : WebLogicConstants.MAXTHREADCONSTRAINT_ATTS) {
            addRowElement(row, columnName);
        }
        tabularNode.appendChild(row);
        rootNode.appendChild(tabularNode);

        ObjectName[] execqueueRT = getObjectNames("MaxThreadsConstraintRuntimes");
        for (ObjectName objName : execqueueRT) {
            Element row1 = doc.createElement("Row");
            Object name = connection.getAttribute(objName, "Name");
            Object type = connection.getAttribute(objName, "Type");
            Object executingRequests = connection.getAttribute(objName, "ExecutingRequests");
            Object deferredRequests = connection.getAttribute(objName, "DeferredRequests");

            addRowElement(row1, name + "");
            addRowElement(row1, type + "");
            addRowElement(row1, executingRequests + "");
            addRowElement(row1, deferredRequests + "");
            tabularNode.appendChild(row1);
        }
        rootNode.appendChild(tabularNode);
    }

    /**
     * Writes one "MemoryUsage" row for the heap, in megabytes, from the JVMRuntime MBean of
     * serverRT, and sets the root attribute HeapSizeCurrent. The table is attached only after
     * every value is read, so on any failure the XML has no MemoryUsage table.
     */
    public void getJVMData() throws Exception {
        try {
            Long hused = 0L;
            Long hfree = 0L;
            Long hcommit = 0L;
            Long htotal = 0L;
            Long husedper = 0L;
            Long heapsizecur=0L;

            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "MemoryUsage");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.JVM_ATTS) {
                // The same header row is re-appended on each pass. A node already in the tree is
                // moved, so the table still has exactly one header row.
                addRowElement(row, columnName);
                tabularNode.appendChild(row);
            }
            ObjectName jvmRuntime = (ObjectName) connection.getAttribute(serverRT, "JVMRuntime");
            // Order matters: the values are taken from the result list by position, 0 to 3.
            String[] attributes = {"HeapFreeCurrent", "HeapSizeCurrent", "HeapSizeMax", "HeapFreePercent"}; //No I18N

            AttributeList values = connection.getAttributes(jvmRuntime, attributes);
            Element row1 = doc.createElement("Row");
            Object heapfreecurrent = ((Attribute) values.get(0)).getValue(); //HeapFreeCurrent
            Object heapsizecurrent = ((Attribute) values.get(1)).getValue(); //HeapSizeCurrent
            Object heapsizemax = ((Attribute) values.get(2)).getValue(); //HeapSizeMax
            Object heapfreepercent = ((Attribute) values.get(3)).getValue(); //HeapFreePercent

            // Converts bytes to megabytes by integer division, truncating each value on its own.
            // Example: HeapFreeCurrent 268435456 gives 256, and HeapSizeCurrent 536870912 gives
            // 512.
            hfree = Long.parseLong((heapfreecurrent + "")) / 1048576;
            hcommit = Long.parseLong(heapsizecurrent + "") / 1048576;
            htotal = Long.parseLong(heapsizemax + "") / 1048576;

            // Used heap is committed minus free, both already in megabytes; with the example
            // above, 512 - 256 = 256.
            hused = hcommit - hfree;
            // Used percentage is the complement of the free percentage, e.g. HeapFreePercent 40
            // gives 60.
            husedper = 100 - Long.parseLong(heapfreepercent + "");
            // Megabytes times 1024, i.e. kilobytes: 256 MB becomes 262144.
            heapsizecur=hused*1024;

            // Columns are written as used, free, committed, max, used percent, free percent, then
            // the fixed label "Heap".
            Util.addRowElement(doc, row1, hused + "");
            Util.addRowElement(doc, row1, hfree + "");
            Util.addRowElement(doc, row1, hcommit + "");
            Util.addRowElement(doc, row1, htotal + "");
            Util.addRowElement(doc, row1, husedper + "");
            Util.addRowElement(doc, row1, heapfreepercent + "");
            Util.addRowElement(doc, row1, "Heap");
            tabularNode.appendChild(row1);
            rootNode.appendChild(tabularNode);
            rootNode.setAttribute("HeapSizeCurrent",heapsizecur+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "JDBC" table with one row per data source runtime. The first attribute listed in
     * WebLogicConstants.JDBCRUNTIME is read from serverRT as an ObjectName. Its
     * WebLogicConstants.JDBCDATASOURCE_MBEANS[0] attribute then gives the data source runtime
     * names.
     */
    public void getJDBCData() throws Exception {
        try {

            // getAttributes returns null on failure, so values[0] then throws a
            // NullPointerException, which the catch below prints; no JDBC table is attached in
            // that case.
            Object values[] = getAttributes(serverRT, WebLogicConstants.JDBCRUNTIME);
            ObjectName jdbcRTs[] = getObjectNames((ObjectName) values[0], WebLogicConstants.JDBCDATASOURCE_MBEANS[0]);
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "JDBC");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.JDBC_DISPNAMES) {
                addRowElement(row, columnName);
                tabularNode.appendChild(row);
            }
            for (ObjectName objName : jdbcRTs) {
                Element row1 = doc.createElement("Row");
                // Attributes are read one at a time by the names in JDBC_ATTS[0..5]. A failure on
                // any data source ends the loop, and the table, attached only after the loop, is
                // left out.
                Object name = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[0]);
                Object currcapacity = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[1]);
                Object connectionleakprofilecount = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[2]);
                Object waitingforconnectioncurrentcount = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[3]);
                Object activeconnectionscurrentcount = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[4]);
                Object poolstate = connection.getAttribute(objName, WebLogicConstants.JDBC_ATTS[5]);


                Util.addRowElement(doc, row1, name + "");
                Util.addRowElement(doc, row1, currcapacity + "");
                Util.addRowElement(doc, row1, connectionleakprofilecount + "");
                Util.addRowElement(doc, row1, waitingforconnectioncurrentcount + "");
                Util.addRowElement(doc, row1, activeconnectionscurrentcount + "");
                Util.addRowElement(doc, row1, poolstate + "");
                // Two fixed trailing columns, "added" and "0", follow the six values read above.
                Util.addRowElement(doc, row1, "added");
                Util.addRowElement(doc, row1, "0");
                tabularNode.appendChild(row1);
            }
            rootNode.appendChild(tabularNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the "THREAD" table from the server's thread pool runtime when there is one, otherwise
     * from the execute queue runtimes, and never from both. The header is attached before any
     * MBean is read, so the table appears even when no data row is added.
     */
    public void getExecutionQueueRuntimeData() throws Exception {
        Object name = null;
        Object executeThreadsCurrentIdleCount = null;
        Object executeThreadsTotalCount = null;
        Object servicedRequestTotalCount = null;
        Object pendingRequestCurrentCount = null;
        Object pendingRequestOldestTime = null;
        Object[] executeThreads = null;
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "THREAD");
        Element row = doc.createElement("Row");
        for (String columnName : WebLogicConstants.EXECUTEQUEUE_ATTS) {
            addRowElement(row, columnName);
        }
        tabularNode.appendChild(row);
        rootNode.appendChild(tabularNode);
        boolean executeMbean = true;
        ObjectName execqueueRT1 = null;
        try{
            // getThreadPoolRuntime may return null; then no row is added here and the fallback
            // runs.
            execqueueRT1 = getThreadPoolRuntime();
            if(execqueueRT1!=null){
                Element row1 = doc.createElement("Row");
                // These thread-pool attribute names differ from the execute-queue ones read in the
                // fallback, but their values go into the same columns.
                name = connection.getAttribute(execqueueRT1, "Name");
                executeThreadsCurrentIdleCount = connection.getAttribute(execqueueRT1, "ExecuteThreadIdleCount");
                executeThreadsTotalCount = connection.getAttribute(execqueueRT1, "ExecuteThreadTotalCount");
                servicedRequestTotalCount = connection.getAttribute(execqueueRT1, "CompletedRequestCount");
                pendingRequestCurrentCount = connection.getAttribute(execqueueRT1, "PendingUserRequestCount");
                executeThreads = (Object[]) connection.getAttribute(execqueueRT1, "ExecuteThreads");


                Util.addRowElement(doc, row1, name + "");
                Util.addRowElement(doc, row1, executeThreadsCurrentIdleCount + "");
                Util.addRowElement(doc, row1, executeThreadsTotalCount + "");
                Util.addRowElement(doc, row1, servicedRequestTotalCount + "");
                Util.addRowElement(doc, row1, pendingRequestCurrentCount + "");
                // A constant "0" takes the column that execute-queue rows fill with
                // PendingRequestOldestTime, keeping both kinds of row the same width.
                Util.addRowElement(doc, row1, "0");
                // The thread count is the length of the ExecuteThreads array. A null array throws
                // here and, being inside the try, switches to the fallback.
                Util.addRowElement(doc, row1, executeThreads.length + "");
                Util.addRowElement(doc, row1, "added");
                Util.addRowElement(doc, row1, "0");
                tabularNode.appendChild(row1);
                // Cleared only after the row is appended. Any exception before this point leaves
                // the flag true, so the fallback runs without a half-built pool row in the table.
                executeMbean= false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Fall back to the execute queue runtimes when no thread pool runtime is available
        if(executeMbean){
            // Outside any try: an exception while reading the execute queues propagates through
            // getData to startDatacollection and stops the remaining collectors.
            ObjectName[] execqueueRT = getExecuteQueueruntime();
            for (ObjectName objName : execqueueRT) {
                Element row1 = doc.createElement("Row");
                name = connection.getAttribute(objName, "Name");
                executeThreadsCurrentIdleCount = connection.getAttribute(objName, "ExecuteThreadCurrentIdleCount");
                executeThreadsTotalCount = connection.getAttribute(objName, "ExecuteThreadTotalCount");
                servicedRequestTotalCount = connection.getAttribute(objName, "ServicedRequestTotalCount");
                pendingRequestCurrentCount = connection.getAttribute(objName, "PendingRequestCurrentCount");
                pendingRequestOldestTime = connection.getAttribute(objName, "PendingRequestOldestTime");
                executeThreads = (Object[]) connection.getAttribute(objName, "ExecuteThreads");


                Util.addRowElement(doc, row1, name + "");
                Util.addRowElement(doc, row1, executeThreadsCurrentIdleCount + "");
                Util.addRowElement(doc, row1, executeThreadsTotalCount + "");
                Util.addRowElement(doc, row1, servicedRequestTotalCount + "");
                Util.addRowElement(doc, row1, pendingRequestCurrentCount + "");
                Util.addRowElement(doc, row1, pendingRequestOldestTime + "");
                Util.addRowElement(doc, row1, executeThreads.length + "");
                Util.addRowElement(doc, row1, "added");
                Util.addRowElement(doc, row1, "0");
                tabularNode.appendChild(row1);
            }
        }
        // Moves the already attached table to the end of the root.
        rootNode.appendChild(tabularNode);
    }

    /**
     * Walks RuntimeService, then ServerRuntime, then ApplicationRuntimes, then ComponentRuntimes,
     * adding a "WEBAPP" row per component. Web application components get session counts and a
     * servlet count. The local serverRT holds an AttributeList and hides the field of the same
     * name inside this method.
     */
    public void getWebappData() {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "WEBAPP");
        Element row = doc.createElement("Row");
        for (String columnName : WebLogicConstants.WEBAPP_ATTS) {
            addRowElement(row, columnName);
        }
        tabularNode.appendChild(row);
        rootNode.appendChild(tabularNode);
        long startTime = System.currentTimeMillis();
        

        try {

            String[] serverRtAttrs = new String[1];
            serverRtAttrs[0] = "ServerRuntime";

            String[] appRtAttrs = new String[1];
            appRtAttrs[0] = "ApplicationRuntimes";

            String[] compRtAttrs = new String[1];
            compRtAttrs[0] = "ComponentRuntimes";

            AttributeList serverRT = connection.getAttributes(service, serverRtAttrs);
            // Each of these lists holds at most one entry, since a single attribute was requested;
            // the loop only unwraps its value.
            for (int i = 0; i < serverRT.size(); i++) {
                Object value = ((Attribute) serverRT.get(i)).getValue();
                ObjectName onames = (ObjectName) value;

                AttributeList appRT = connection.getAttributes(onames, appRtAttrs);


                for (int k = 0; k < appRT.size(); k++) {
                    Object appValue = ((Attribute) appRT.get(k)).getValue();
                    ObjectName[] onames2 = (ObjectName[]) appValue;

                    for (int l = 0; l < onames2.length; l++) {
                        ObjectName objnam2 = onames2[l];

                        AttributeList compRT = connection.getAttributes(objnam2, compRtAttrs);
                        // The application's Name is read once and stored as parentName for every
                        // component below.
                        String earparentname = connection.getAttribute(objnam2, "Name").toString();

                        // The try covers one application. A failure on one component drops that
                        // component's row and the remaining components of the same application,
                        // and the walk continues with the next application.
                        try {

                            for (int m = 0; m < compRT.size(); m++) {
                                Object compValue = ((Attribute) compRT.get(m)).getValue();
                                ObjectName[] onames3 = (ObjectName[]) compValue;

                                for (int n = 0; n < onames3.length; n++) {
                                    Element row1 = doc.createElement("Row");
                                    Properties props = new Properties();
                                    Properties earProps = new Properties();
                                    ObjectName objnam3 = onames3[n];
                                    String componentType = (String) connection.getAttribute(objnam3, "Type");

                                    String componentName = (String) connection.getAttribute(objnam3, "Name");

                                    if (componentType.equals("WebAppComponentRuntime")) {
                                        // Unboxing the counters throws if the server returns null,
                                        // which ends this application's components through the
                                        // catch below.
                                        int sessionsOpenedTotalCount = (Integer) connection.getAttribute(objnam3, "SessionsOpenedTotalCount");
                                        int openSessionsCurrentCount = (Integer) connection.getAttribute(objnam3, "OpenSessionsCurrentCount");
                                        int openSessionHighCount = (Integer) connection.getAttribute(objnam3, "OpenSessionsHighCount");
                                        props.setProperty("webAppName", componentName);

                                        Util.addRowElement(doc, row1, componentName);
                                        Util.addRowElement(doc, row1, sessionsOpenedTotalCount + "");
                                        Util.addRowElement(doc, row1, openSessionsCurrentCount + "");
                                        Util.addRowElement(doc, row1, openSessionHighCount + "");
                                        Util.addRowElement(doc, row1, "added");
                                    }
                                    props.setProperty("ObjectName", String.valueOf(objnam3));

                                    earProps.setProperty("parentName", earparentname);
                                    earProps.setProperty("status", "true");
                                    earProps.setProperty("components", compRT.size() + "");

                                    if (componentType.toString().equals("WebAppComponentRuntime")) {
                                        ArrayList servlets = new ArrayList();
                                        servlets = getServletObjectNames(new ObjectName(String.valueOf(objnam3)));
                                        
                                        props.put("Servlets", getServletObjectNames(new ObjectName(String.valueOf(objnam3))));
                                        props.put("parent", earProps);
                                        // The last column is the number of servlets returned by
                                        // getServletObjectNames, which leaves out any servlet
                                        // whose attributes could not be read.
                                        Util.addRowElement(doc, row1, servlets.size() + "");
                                    }
                                    
                                    tabularNode.appendChild(row1);
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }


                    }
                }
            }
            // Moves the table, attached at the start, to the end of the root once all applications
            // are processed.
            rootNode.appendChild(tabularNode);

        } catch (Exception exc) {
            exc.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    /**
     * Adds a "SERVLET" row for every MBean whose Type attribute equals "ServletRuntime", found by
     * a query over all domains of the connection.
     */
    public void getServletData() {

        try {

            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "SERVLET");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.SERVLETS_DISPNAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode); 
            // Query.attr matches an MBean attribute named Type, not the Type key of the
            // ObjectName, so only MBeans exposing that attribute can match.
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("ServletRuntime"));
            Set set = connection.queryNames(null, queryExp);
            Iterator iterator = set.iterator();
            // The try covers the whole loop, so one unreadable servlet ends the table at the rows
            // already added; the header was attached before the loop.
            while (iterator.hasNext()) {
                Element row1 = doc.createElement("Row");
                Properties props = new Properties();
                ObjectName name = (ObjectName) iterator.next();
                // Values are taken by position, 0 to 7, in the order of
                // WebLogicConstants.SERVLETS_ATTS.
                AttributeList attList = connection.getAttributes(name, WebLogicConstants.SERVLETS_ATTS);

                Object executiontimeaverage = ((Attribute) attList.get(0)).getValue();
                Object executiontimetotal = ((Attribute) attList.get(1)).getValue();
                Object executiontimehigh = ((Attribute) attList.get(2)).getValue();
                Object executiontimelow = ((Attribute) attList.get(3)).getValue();
                Object invocationtotalcount = ((Attribute) attList.get(4)).getValue();
                Object servletname = ((Attribute) attList.get(5)).getValue();
                Object contextpath = ((Attribute) attList.get(6)).getValue();
                Object url = ((Attribute) attList.get(7)).getValue();
                // The unique key joins servlet name and context path, e.g. "Login" and "/shop"
                // give "Login_/shop".
                String uniquename = servletname + "_" + contextpath;
                Util.addRowElement(doc, row1, executiontimeaverage + "");
                Util.addRowElement(doc, row1, executiontimetotal + "");
                Util.addRowElement(doc, row1, executiontimehigh + "");
                Util.addRowElement(doc, row1, executiontimelow + "");
                Util.addRowElement(doc, row1, invocationtotalcount + "");
                Util.addRowElement(doc, row1, servletname + "");
                Util.addRowElement(doc, row1, contextpath + "");
                Util.addRowElement(doc, row1, url + "");
                Util.addRowElement(doc, row1,uniquename);
                Util.addRowElement(doc, row1, "added");
                tabularNode.appendChild(row1);


            }
            rootNode.appendChild(tabularNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "CLUSTER" table from the domain runtime MBean server, so it needs the domain
     * connection made by startDatacollection. It first records the state of each cluster member
     * and adds a placeholder row for members whose ServerRuntime is not found. It then adds one
     * row per ClusterRuntime MBean, with that server's state and counters.
     */
    public void getClusterData() {

        try {
            
            //Get the cluster objects to start with, from the domain runtime service
            
            ArrayList c = new ArrayList();
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "CLUSTER");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.CLUSTER_DISPNAMES) {
                addRowElement(row, columnName);
                tabularNode.appendChild(row);
            }
            // The header gets two columns after CLUSTER_DISPNAMES, for the availability flag and
            // the message that every data row ends with.
            addRowElement(row, "custom_row_availability");
            tabularNode.appendChild(row);
            addRowElement(row, "custom_row_message");
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            
            // Maps server name to its State string. It is filled in the first pass and read in the
            // second, so a ClusterRuntime whose Location is not a member of any listed cluster
            // finds no entry here.
            Hashtable server_states = new Hashtable();
            String serverState = null;
            ObjectName domain1 = (ObjectName) connection.getAttribute(domainservice, "DomainConfiguration");
            ObjectName[] cluster_list = (ObjectName[]) connection.getAttribute(domain1, "Clusters");
            

            for (ObjectName cl : cluster_list) {
                //update the cluster name first
                String cluster_name = (String) connection.getAttribute(cl, "Name");
                
                //get the list of servers of this cluster along with state being fetched from ServerRuntimeMbeans and put it into a Hashtable
                ObjectName[] servers = (ObjectName[]) connection.getAttribute(cl, "Servers"); //for each cluster get the list of servers those are part of it

                for (ObjectName ser : servers) {
                    String aName = (String) connection.getAttribute(ser, "Name");
                    try {
                        // Addresses the member's ServerRuntime in the domain tree by name, e.g.
                        // server "ms1" gives com.bea:Name=ms1,Location=ms1,Type=ServerRuntime.
                        ObjectName ser1 = new ObjectName("com.bea:Name=" + aName + ",Location=" + aName + ",Type=ServerRuntime");
                        serverState = (String) connection.getAttribute(ser1, "State");
                        server_states.put(aName, serverState);
                    } catch (InstanceNotFoundException e) {
                        Element row1 = doc.createElement("Row");
                        serverState = "SHUTDOWN/Not Reachable";
                        Util.addRowElement(doc, row1, cluster_name);
                        Util.addRowElement(doc, row1, aName);
                        Util.addRowElement(doc, row1, serverState);
                        for (int i = 0; i < WebLogicConstants.CLUSTER_ATTS.length; i++) {
                            Util.addRowElement(doc, row1, "0");
                        }
                        Util.addRowElement(doc, row1, "0");
                        Util.addRowElement(doc, row1, "Server " + aName + " is not available as it is either shutdown or not reachable");
                        tabularNode.appendChild(row1);
                    }
                }
            }
            
            
            ArrayList safcollections = new ArrayList();

            // The second pass finds ClusterRuntime MBeans by query rather than from the configured
            // cluster list.
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("ClusterRuntime"));
            Set set = connection.queryNames(null, queryExp);
            Iterator iterator = set.iterator();


            while (iterator.hasNext()) {
                Element row1 = doc.createElement("Row");
                ObjectName name = (ObjectName) iterator.next();
                // Cluster name and server name come from the ObjectName's Name and Location keys.
                Util.addRowElement(doc, row1, name.getKeyProperty("Name"));

                String server_name = name.getKeyProperty("Location");
                Util.addRowElement(doc, row1, server_name);
                Util.addRowElement(doc, row1, (String) server_states.get(server_name));


                // Requested in CLUSTER_ATTS order and read by position. Each value is cast to
                // Long, so a non-Long value ends the table through the outer catch.
                AttributeList attList = connection.getAttributes(name, WebLogicConstants.CLUSTER_ATTS);

                //iterate over the different Attributes and add to the rows
                for (int i = 0; i < attList.size(); i++) {
                    Attribute at = (Attribute) attList.get(i);
                    Util.addRowElement(doc, row1, ((Long) at.getValue()).longValue() + "");
                }
                // Running members get availability "1", the counterpart of the "0" written for
                // unreachable ones.
                Util.addRowElement(doc, row1, "1");
                Util.addRowElement(doc, row1, "Server " + server_name + " is available as it is in running state");
                tabularNode.appendChild(row1);

            }
            rootNode.appendChild(tabularNode);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Adds a "JMS" row per JMSServerRuntime MBean, holding the server name and byte and message
     * counts in JMS_ATTS order.
     */
    public void getJMSServerData() {

        try {
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("JMSServerRuntime"));
            Set set = connection.queryNames(null, queryExp);

            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "JMS");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.JMS_DISPNAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                ObjectName name = null;
                // The try covers one MBean, so a server whose attributes fail loses only its own
                // row.
                try {
                    Element row1 = doc.createElement("Row");
                    name = (ObjectName) iterator.next();
                    AttributeList attList = connection.getAttributes(name, WebLogicConstants.JMS_ATTS);
                    Object servername = ((Attribute) attList.get(0)).getValue();
                    Object bytesCurrentCount = ((Attribute) attList.get(1)).getValue();
                    Object bytesPendingCount = ((Attribute) attList.get(2)).getValue();
                    Object bytesReceivedCount = ((Attribute) attList.get(3)).getValue();
                    Object messagesCurrentCount = ((Attribute) attList.get(4)).getValue();
                    Object messagesPendingCount = ((Attribute) attList.get(5)).getValue();
                    Object messagesReceivedCount = ((Attribute) attList.get(6)).getValue();



                    Util.addRowElement(doc, row1, servername + "");
                    Util.addRowElement(doc, row1, bytesCurrentCount + "");
                    Util.addRowElement(doc, row1, bytesPendingCount + "");
                    Util.addRowElement(doc, row1, bytesReceivedCount + "");
                    Util.addRowElement(doc, row1, messagesCurrentCount + "");
                    Util.addRowElement(doc, row1, messagesPendingCount + "");
                    Util.addRowElement(doc, row1, messagesReceivedCount + "");

                    tabularNode.appendChild(row1);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            rootNode.appendChild(tabularNode);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Adds a "SAF" row per SAFAgentRuntime MBean, with the same per-MBean error handling as
     * getJMSServerData.
     */
    public void getSAFServerData() {

        try {
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("SAFAgentRuntime"));
            Set set = connection.queryNames(null, queryExp);

            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "SAF");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.SAF_DISPNAMES) {
                addRowElement(row, columnName);
                tabularNode.appendChild(row);
            }
            rootNode.appendChild(tabularNode);

            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                ObjectName name = null;
                try {
                    Element row1 = doc.createElement("Row");
                    name = (ObjectName) iterator.next();
                    AttributeList attList = connection.getAttributes(name, WebLogicConstants.SAF_ATTS);
                    Object servername = ((Attribute) attList.get(0)).getValue();
                    Object conversationsCurrentCount = ((Attribute) attList.get(1)).getValue();
                    Object conversationsTotalCount = ((Attribute) attList.get(2)).getValue();
                    Object remoteEndpointsCurrentCount = ((Attribute) attList.get(3)).getValue();
                    Object remoteEndpointsTotalCount = ((Attribute) attList.get(4)).getValue();


                    Util.addRowElement(doc, row1, servername + "");
                    Util.addRowElement(doc, row1, conversationsCurrentCount + "");
                    Util.addRowElement(doc, row1, conversationsTotalCount + "");
                    // Empty strings stand in the fourth and seventh columns, for which no value is
                    // read here.
                    Util.addRowElement(doc, row1, "");
                    Util.addRowElement(doc, row1, remoteEndpointsCurrentCount + "");
                    Util.addRowElement(doc, row1, remoteEndpointsTotalCount + "");
                    Util.addRowElement(doc, row1, "");

                    tabularNode.appendChild(row1);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            rootNode.appendChild(tabularNode);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Builds the "EJB" table by merging cache, pool and transaction runtime attributes into one
     * Properties per bean key, then writing each bean's columns in EJB_DISPNAMES order. Row order
     * follows HashMap iteration and is therefore unspecified.
     */
    public void getEJBData() {

        try {

            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "EJB");
            Element row = doc.createElement("Row");
            for (String columnName : WebLogicConstants.EJB_DISPNAMES) {
                addRowElement(row, columnName);
                tabularNode.appendChild(row);
            }
            rootNode.appendChild(tabularNode);
            Map<String, Properties> finalMap = new HashMap<String, Properties>();
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("EJBCacheRuntime"));
            Set set = connection.queryNames(null, queryExp);
            // Each call adds to and returns the same map, so a bean found by several queries ends
            // up with one merged entry.
            finalMap = populateDataFromAttributeList(set, WebLogicConstants.EJB_CACHE_ATTS, finalMap);
            queryExp = Query.eq(Query.attr("Type"), Query.value("EJBPoolRuntime"));
            set = connection.queryNames(null, queryExp);
            finalMap = populateDataFromAttributeList(set, WebLogicConstants.EJB_POOL_ATTS, finalMap);
            queryExp = Query.eq(Query.attr("Type"), Query.value("EJBTransactionRuntime"));
            set = connection.queryNames(null, queryExp);
            finalMap = populateDataFromAttributeList(set, WebLogicConstants.EJB_TRANS_ATTS, finalMap);

            for (Map.Entry<String, Properties> entry : finalMap.entrySet()) {
                Element row1 = doc.createElement("Row");
                String EJBPrimaryAtt = entry.getKey();
                Properties prop = entry.getValue();

                // Column fill rule: a value from the merged properties wins. Otherwise "type" gets
                // "added", "EJBPrimaryAttribute" gets the map key, and any other column gets "-".
                // For example, a bean found only by the cache query shows "-" in columns that only
                // the pool or transaction queries supply.
                for (String s : WebLogicConstants.EJB_DISPNAMES) {
                    if (prop.containsKey(s)) {
                        Util.addRowElement(doc, row1, (String) prop.get(s));
                    } else if ("type".equals(s)) {
                        Util.addRowElement(doc, row1, "added");
                    } else if ("EJBPrimaryAttribute".equals(s)) {
                        Util.addRowElement(doc, row1, EJBPrimaryAtt);
                    } else {
                        Util.addRowElement(doc, row1, "-");
                    }
                }
                tabularNode.appendChild(row1);

            }

            rootNode.appendChild(tabularNode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Merges the attributes of each EJB runtime into one Properties entry keyed by "<ejbname>_<ApplicationRuntime>"
    private Map populateDataFromAttributeList(Set set, String[] param, Map toreturn) throws Exception {
        Iterator iterator;
        Properties props;
        AttributeList attList;
        String EJBPrimaryAttr = null;
        iterator = set.iterator();
        while (iterator.hasNext()) {
            props = new Properties();
            ObjectName name = (ObjectName) iterator.next();
            // Part of the key comes from the ObjectName's ApplicationRuntime key; when that key is
            // absent the value is null and the key ends in "_null".
            String applicRuntime = name.getKeyProperty("ApplicationRuntime");
            attList = connection.getAttributes(name, param);
            Object ejbname = ((Attribute) attList.get(0)).getValue();
            // E.g. EJB name "Cart" in application runtime "shop" gives "Cart_shop", so the first
            // requested attribute must be the bean's name.
            EJBPrimaryAttr = ejbname + "_" + applicRuntime;
            // An existing entry is taken over and re-put under the same key below. Earlier values
            // survive, and param[0] keeps the name stored by the first query.
            if (toreturn.containsKey(EJBPrimaryAttr)) {
                props = (Properties) toreturn.get(EJBPrimaryAttr);
                toreturn.remove(EJBPrimaryAttr);
            } else {
                props.put(param[0], ejbname + "");
            }
            // Starts at 1 because index 0, the name, is handled above. param[i] names the value at
            // index i, and null values are skipped so they do not overwrite data from an earlier
            // query.
            for (int i = 1; i < attList.size(); i++) {
                Attribute att = (Attribute) attList.get(i);
                Object data = null;
                if (att != null) {
                    data = att.getValue();
                }
                if (data != null) {
                    props.put(param[i], data.toString());
                }
            }
            toreturn.put(EJBPrimaryAttr, props);
        }
        return toreturn;

    }

    /**
     * Copies user lockout counters onto the root as attributes. With several
     * UserLockoutManagerRuntime MBeans, each overwrites the previous values and the last in set
     * iteration order wins; with none, no attributes are written.
     */
    public void getUserDetails() {
        ObjectName name = null;
        try {
            QueryExp queryExp = Query.eq(Query.attr("Type"), Query.value("UserLockoutManagerRuntime"));
            Set set = connection.queryNames(null, queryExp);

            // The requested order fixes positions 0 to 6, which are read below.
            String[] param = new String[]{"Name", "InvalidLoginAttemptsTotalCount", "InvalidLoginUsersHighCount", "LockedUsersCurrentCount",
                        "LoginAttemptsWhileLockedTotalCount", "UnlockedUsersTotalCount", "UserLockoutTotalCount"};
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                name = (ObjectName) iterator.next();
                AttributeList attList = connection.getAttributes(name, param);
                Object namee = ((Attribute) attList.get(0)).getValue(); //Name
                Object invalidloginattemptstotcnt = ((Attribute) attList.get(1)).getValue(); //Invalid Login Attempt Total Count
                Object invalidloginusershighcount = ((Attribute) attList.get(2)).getValue(); //Invalid Login Users High Count
                Object lockeduserscurrcount = ((Attribute) attList.get(3)).getValue(); //Locked Users Current Count
                Object loginattemotwhilelockedtotcnt = ((Attribute) attList.get(4)).getValue(); //Login Attempts While LockedOut Total Count
                Object unlockeduserstotcount = ((Attribute) attList.get(5)).getValue(); //Unlocked Users Total Count
                Object userslockouttotcount = ((Attribute) attList.get(6)).getValue(); //User Lockedout Total Count
                rootNode.setAttribute("InvalidLoginAttemptTotalCount", invalidloginattemptstotcnt + "");
                rootNode.setAttribute("InvalidLoginUserHighCount", invalidloginusershighcount + "");
                rootNode.setAttribute("LockedUserCurrentCount", lockeduserscurrcount + "");
                rootNode.setAttribute("LoginAttemptsWhileLockedoutTotalCount", loginattemotwhilelockedtotcnt + "");
                rootNode.setAttribute("UnlockedUserTotalCount", unlockeduserstotcount + "");
                rootNode.setAttribute("UserLockedoutTotalCount", userslockouttotcount + "");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one Properties per servlet runtime listed in the webapp's Servlets attribute,
     * holding its ObjectName text, Name key, ContextPath and ServletName. A null Servlets value
     * gives an empty list.
     */
    final ArrayList getServletObjectNames(ObjectName webapp) throws Exception {
        ArrayList toReturn = new ArrayList();
        String[] webappParam = new String[]{"Servlets"};
        String[] servletParam = new String[]{"Name"};
        ObjectName[] dataArray;
        AttributeList attList = connection.getAttributes(webapp, webappParam);
        Attribute at = (Attribute) attList.get(0);
        dataArray = (ObjectName[]) at.getValue();
        if (dataArray != null) {
            int servletLen = dataArray.length;
            for (int k = 0; k < servletLen; k++) {
                // The try covers one servlet. A failure, including a null Name key, context path
                // or servlet name (Properties rejects null values), skips only that servlet.
                try {
                    Properties servletProps = new Properties();
                    ObjectName servletRuntime = dataArray[k];
                    servletProps.put("ObjectName", servletRuntime.toString());
                    servletProps.put("Name",servletRuntime.getKeyProperty("Name"));
                    String contextroot = (String) connection.getAttribute(servletRuntime, "ContextPath");
                    String servletname = (String) connection.getAttribute(servletRuntime, "ServletName");
                    servletProps.put("contextroot", contextroot);
                    servletProps.put("servletname", servletname);
                    toReturn.add(servletProps);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return toReturn;
    }

    public void getSAFData() throws Exception {

        try {
            ObjectName[] safRTs = getObjectNames(new ObjectName("com.bea:ServerRuntime=AdminServer,Name=AdminServer.saf,Type=SAFRuntime"), "*");
            for (ObjectName objName : safRTs) {
                Element row1 = doc.createElement("Row");
                Object name = connection.getAttribute(objName, "Name");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ServerRuntime attribute of the RuntimeService MBean; getData stores the result in
     * serverRT.
     */
    public ObjectName getServerruntime() throws Exception {
        return (ObjectName) connection.getAttribute(service, "ServerRuntime");
    }

    /**
     * Reads the data source runtimes from a JDBCServiceRuntime name fixed to a server called
     * AdminServer, and records that name in jdbcService.
     */
    public ObjectName[] getJDBCruntime() throws Exception {
        jdbcService = new ObjectName("com.bea:ServerRuntime=AdminServer,Name=AdminServer,Type=JDBCServiceRuntime");
        return (ObjectName[]) (connection.getAttribute(jdbcService, "JDBCDataSourceRuntimeMBeans"));
    }

    public ObjectName[] getAppruntime() throws Exception {
        return (ObjectName[]) connection.getAttribute(serverRT, "ApplicationRuntimes");
    }

    /**
     * Source of the THREAD table's fallback rows.
     */
    public ObjectName[] getExecuteQueueruntime() throws Exception {
        return (ObjectName[]) connection.getAttribute(serverRT, "ExecuteQueueRuntimes");
    }
    
    /**
     * First choice for the THREAD table; it may return null, which the caller checks.
     */
    private ObjectName getThreadPoolRuntime() throws Exception{
        return (ObjectName) connection.getAttribute(serverRT, "ThreadPoolRuntime");
    }

    /**
     * Reads any ObjectName-array attribute of serverRT by name; the cast throws if the attribute
     * holds a single name or another type.
     */
    public ObjectName[] getObjectNames(String runTime) throws Exception {
        return (ObjectName[]) connection.getAttribute(serverRT, runTime);
    }

    /**
     * Same as above, for an attribute of any given MBean.
     */
    public ObjectName[] getObjectNames(ObjectName runTime, String mbean) throws Exception {
        return (ObjectName[]) connection.getAttribute(runTime, mbean);
    }

    /**
     * Opens an HTTP connection from props through HTTPUtil and keeps it in con for getServers. It
     * then sends a GET to the tenant-monitoring servers path and returns the HTTP status code.
     * Connection and request failures are thrown to the caller.
     */
    public Integer getConnection(Properties props) throws java.net.ConnectException, UnknownHostException, Exception {
        con = HTTPUtil.getHTTPConnection(props);//No I18N
        long currTime = System.currentTimeMillis();
        Response rsp = con.Get("/management/tenant-monitoring/servers", "", WebLogicConstants.HEADERS);//No I18N 
        // The parsed body is cast to Hashtable, so a body that parses to another type throws here,
        // before the status code is returned.
        Hashtable jsonObj = (Hashtable) Util.getObject(new String(rsp.getData()));
        int statuscode = rsp.getStatusCode();
        long respTime = System.currentTimeMillis() - currTime;
        return statuscode;
    }

    /**
     * Repeats the servers request on con. Errors, including a NullPointerException when
     * getConnection has not run, are printed rather than thrown.
     */
    public void getServers() {
        try {
            Response rsp = con.Get("/management/tenant-monitoring/servers", "", WebLogicConstants.HEADERS);//No I18N
            Hashtable jsonObj = (Hashtable) Util.getObject(new String(rsp.getData()));
            String contentType = rsp.getHeader("Content-Type");//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the document and its "DC" root. On failure the fields stay null, and the first
     * collector that touches doc or rootNode throws.
     */
    protected final void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one Value element holding the given text as a text node. Special XML characters are
     * escaped when the document is serialized, not here.
     */
    protected void addRowElement(Element row, String text) {
        Element value = doc.createElement("Value");//No I18N
        Text col = doc.createTextNode(text);
        value.appendChild(col);//No I18N
        row.appendChild(value);
    }

    /**
     * Returns the values in the order of the returned AttributeList, or null on any failure, so
     * callers must check for null. JMX leaves unreadable attributes out of that list, so the array
     * can be shorter than attrs.
     */
    protected Object[] getAttributes(ObjectName objName, String attrs[]) {
        try {
            AttributeList list = connection.getAttributes(objName, attrs);
            Object values[] = new Object[list.size()];
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Attribute attribute = (Attribute) list.get(i);
                values[i] = attribute.getValue();
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the whole document with indentation through an identity Transformer. On failure
     * it returns whatever was written to the buffer, possibly an empty string.
     */
    protected String getReponseInXml() {
        StringWriter sw = new StringWriter();
        try {

            TransformerFactory factory = TransformerFactory.newInstance();//No I18N
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty("indent", "yes");//No I18N
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Refreshes the "xmlResponse" entry from the current document and returns the shared map.
     */
    protected HashMap<String, String> getReponseInMap() {
        weblogicMap.put("xmlResponse", getReponseInXml());
        return weblogicMap;
    }

    /**
     * Runs only the runtime-server part: it skips the domain runtime step, so no cluster table is
     * built. Passing empty Properties skips the optional WEBAPP, SERVLET and EJB tables. Without a
     * "version" property, version becomes null and the scalar attributes are left out.
     */
    public static void main(String[] args) {


        try {
            WebLogicEUMDataCollector c = new WebLogicEUMDataCollector();
            Properties props = new Properties();

            String hostname = "wls-host.example";
            String portString = "8888";
            String username = "weblogic";
            String password = "<password>";
            String jndipath = "/jndi";
            props.put("host", hostname);
            props.put("port", portString);
            props.put("username", username);
            props.put("password", password);
            props.put("jndipath", jndipath);

            // Connects to the runtime MBean server only, the one getData needs.
            c.initConnection(props);
            Properties dummyProps = new Properties();
            c.getData(dummyProps);
            // Closes the connector directly, as closeConnection would.
            c.connector.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
