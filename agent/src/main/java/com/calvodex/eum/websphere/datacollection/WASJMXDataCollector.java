/*
 * Collects WebSphere PMI performance statistics for one node and server over a SOAP JMX admin
 * connection and returns them as nested Properties. startDatacollection first runs
 * CheckAuthentication, which obtains a connection (reused per resourceId through
 * WASConnectionCacheHandler) and, in BASE mode, discovers the node and server. In ND mode with no
 * target, it returns the node-to-server map instead of metrics. Otherwise getData finds the
 * PerfMBean and calls one collector per PMI module; each queries MBeans by type, may raise their
 * instrumentation level, reads WSStats and extracts values through typed helpers that return -1 on
 * failure. The connection, node and server fields are shared by every method, so the connection
 * and target must be set before any query.
 */
package com.calvodex.eum.websphere.datacollection;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.exception.ConnectorAuthenticationException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.pmi.stat.MBeanLevelSpec;
import com.ibm.websphere.pmi.stat.StatDescriptor;
import com.ibm.websphere.pmi.stat.StatLevelSpec;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSBoundedRangeStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Each instance holds one admin connection and one target node and server in fields that several
 * methods read and overwrite, so the order of calls matters.
 */
public class WASJMXDataCollector {
    
    /**
     * Set by getConnection, either taken from the cache or newly created; every query method
     * dereferences it, so getConnection must have succeeded before any of them runs.
     */
    private AdminClient connection = null;
    private String host = null;
    /**
     * The constructor replaces this only when a non-null user is given, and getConnection sends
     * credentials only when it is non-empty.
     */
    private String username = "";
    /**
     * Sent only together with a non-empty username; an empty password is then sent as an empty
     * string.
     */
    private String password = "";
    /**
     * Kept as a string because it goes straight into the AdminClient connection properties; the
     * constructor always overwrites this default.
     */
    private String soapport = "8880";
    /**
     * Compared against "BASE" and "ND" in CheckAuthentication and startDatacollection; any other
     * value skips both discovery branches.
     */
    private String mode = "BASE";
    /**
     * May be filled in by getNodeAndServerForBase; together with server it forms the node and
     * process keys of every MBean query.
     */
    private String node = null;
    private String server = null;
    /**
     * -1 turns off caching: getConnection then neither looks up nor stores a connection for this
     * resource.
     */
    private int resourceId = -1;
    /**
     * When true, CheckAuthentication reports the API-specific message keys for an empty ND
     * discovery and for a connection failure.
     */
    private boolean isFromRestAPI = false;
    /**
     * When true, a connection exception is reported with the down key instead of the
     * connection-failure key; startDatacollection sets it before checking the connection.
     */
    private boolean isDataCollection = false;
    
    /**
     * The int port becomes its decimal string through concatenation, and null user or password
     * leave the empty defaults. The other values are stored as given, so null mode, node or server
     * are kept as null.
     */
    public WASJMXDataCollector(String host, int soapPort,String user,String pass,String mode,String node,String nodeServer,int resourceId,boolean isFromRestapi,boolean isDataCollection) {
        this.host = host;
        this.soapport = soapPort + "";
        if(user!=null){username = user;}
        if(pass!=null){password = pass;}
        this.mode = mode;
        this.node = node;
        this.server = nodeServer;
        this.resourceId = resourceId;
        this.isFromRestAPI = isFromRestapi;
        this.isDataCollection = isDataCollection;
    }          
    
    /**
     * Returns an empty Properties when authentication fails. Otherwise it returns either the ND
     * node-to-server map or the metrics keyed by "node:server".
     */
    public  Properties startDatacollection(){
        Properties result = new Properties();
        // Set before CheckAuthentication so that a connection exception during collection is
        // reported with the down key.
        isDataCollection = true;
        Properties connProperties = CheckAuthentication();
        // CheckAuthentication may already have filled node and server in BASE mode as a side
        // effect, which decides the branches below.
        if ("passed".equals(connProperties.get("authentication"))) {
            // Both node and server must be empty for discovery; if only one is empty, control
            // falls to the else branch and getData runs with the partial target.
            if((mode.equals("ND") ) && (node == null || "".equals(node)) && (server==null || "".equals(server))) {
                result = getNodesAndServersForND();            
            } else {
                // In BASE mode CheckAuthentication has already run this query, so it only repeats
                // it when the fields are still empty after that call.
                if ((mode.equals("BASE")) && (node == null || "".equals(node)) && (server == null || "".equals(server))) {
                    getNodeAndServerForBase();
                }
                // For a BASE or fully specified target, the result is a single entry keyed by
                // "node:server".
                result = getData();
            }
        }
        return result;
    }
    
    /**
     * Runs the checks in a fixed order, and the first failing check returns early with
     * "authentication" set to "failed". The result always holds "authentication" and
     * "availability", and any exception, including one from getConnection, is caught below and
     * turned into an error key.
     */
    public Properties CheckAuthentication() {
            Properties returnProps = new Properties();
            try {
                // Only getConnection is timed, so ConnectionTime covers either the cache
                // validation query or building a new client. For example, a start of 1000 ms and
                // an end of 1250 ms gives "250".
                long startTime = System.currentTimeMillis();
                getConnection();
                long endTime = System.currentTimeMillis();
                long connectionTime = endTime - startTime;
                // These start as the passing values; the checks below overwrite "authentication"
                // and "availability" when they fail.
                returnProps.put("authentication", "passed");
                returnProps.setProperty("availability", "0");
                returnProps.setProperty("ConnectionTime", Long.toString(connectionTime));
                // In BASE mode this call both checks that an unmanaged server exists and writes
                // node and server as a side effect. It returns false only when the query finds
                // nothing; an exception inside it still counts as base.
                if(mode.equals("BASE") && !getNodeAndServerForBase()) {
                    returnProps.put("authentication", "failed");
                    returnProps.setProperty("healthMessage", "am.webclient.websphere.mode.warning.text");
                    returnProps.setProperty("error", "am.webclient.websphere.mode.warning.text");
                    returnProps.setProperty("health", "1");
                    // Failed checks from here on remove the cached connection for resourceId, so
                    // the next call to getConnection builds a new client.
                    WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);              
                    return returnProps;
                }
                // ND discovery applies only when both node and server are empty; a fully given
                // target skips straight to the JVM check.
                if(mode.equals("ND") && (node == null || "".equals(node)) && (server==null || "".equals(server))) {
                    Properties nodesAndServers = getNodesAndServersForND();
                    // An empty map means no NodeAgent server MBean was found, or the discovery
                    // query failed before adding any node.
                    if (nodesAndServers.size() == 0) {
                        returnProps.put("authentication", "failed");
                        // The API caller gets its own message key; health and cache removal below
                        // are the same for both.
                        if(isFromRestAPI==true){
                            returnProps.setProperty("healthMessage", "am.webclient.websphere.api.mode.base.warning.text");
                            returnProps.setProperty("error", "am.webclient.websphere.api.mode.base.warning.text");
                        }else{
                            returnProps.setProperty("healthMessage", "am.webclient.websphere.mode.base.warning.text");
                            returnProps.setProperty("error", "am.webclient.websphere.mode.base.warning.text");
                        }
                        returnProps.setProperty("health", "1");
                        WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
                        return returnProps;
                    }
                    // Only the first node key of the map and that node's first server are probed,
                    // so one reachable PerfMBean is enough to pass.
                    if (!isPerfMbeanAccessible(nodesAndServers)) {
                        EUMLog.log("WAS9 : Authentication failure for host : " + host + ", soappport : " + soapport);
                        returnProps.put("authentication", "failed");
                        returnProps.setProperty("healthMessage", "am.webclient.websphere.security.text");
                        returnProps.setProperty("error", "am.webclient.websphere.security.text");
                        returnProps.setProperty("health", "1");
                        WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
                        return returnProps;
                    }
                    // Fails when no DeploymentManager server MBean is visible over this
                    // connection; an exception inside isNodeAgent counts as not a node agent and
                    // lets the check pass.
                    if(isNodeAgent()) {
                        returnProps.put("authentication", "failed");
                        returnProps.setProperty("healthMessage", "am.webclient.websphere.nodeagent.warning.text");
                        returnProps.setProperty("error", "am.webclient.websphere.nodeagent.warning.text");
                        returnProps.setProperty("health", "1");
                        WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);                    
                        return returnProps;
                    }
                }
                
                // Without a full target (the ND discovery case), the result stays passed here,
                // because the remaining checks query MBeans of a specific node and process.
                if (node == null || "".equals(node) || server == null || "".equals(server)) {
                    return returnProps;
                }
                
                // The presence of a JVM MBean for the target is the availability test; no match,
                // or null from a failed query, leads to the down branch below.
                ObjectName jvm[] = getMbeans("JVM");
                if (jvm != null && jvm.length >= 1) {
                    ObjectName perfMbean = getPerfMBean();
                    // A missing PerfMBean leaves "authentication" as passed but adds health and
                    // error warnings and drops the cached connection.
                    if(perfMbean==null){
                        EUMLog.log("WAS9 : Perfmbean not enabled for host : " + host + ", soappport : " + soapport);
                        returnProps.put("authentication", "passed");
                        returnProps.setProperty("healthMessage", "am.webclient.websphere.pmi.warning.text");
                        returnProps.setProperty("health", "1");
                        returnProps.setProperty("error", "am.webclient.websphere.pmi.warning.text");
                        WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);                        
                        return returnProps;
                    }
                    try{
                        // The returned statistic set is discarded; the call only probes whether
                        // the credentials allow PerfMBean operations, and any exception is
                        // reported as a security failure.
                        connection.invoke(perfMbean, "getStatisticSet", new Object[0], new String[0]);
                    }catch(Exception ex){
                        EUMLog.log("WAS9 : Authentication failure for host : " + host + ", soappport : " + soapport);
                        returnProps.put("authentication", "failed");
                        returnProps.setProperty("healthMessage", "am.webclient.websphere.security.text");
                        returnProps.setProperty("error", "am.webclient.websphere.security.text");
                        returnProps.setProperty("health", "1");
                        WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);                        
                    }
                } else {
                    // This branch sets "availability" to "1" but, unlike the others, does not
                    // remove the cached connection.
                    returnProps.put("authentication", "failed");
                    returnProps.setProperty("availability", "1");               
                    returnProps.setProperty("error", "am.webclient.websphere.down");
                }
                
            } catch (Exception exp) {
                // The error key is chosen by overrides in order: default, then API, then data
                // collection, then authentication exception. For example, with both flags true and
                // a plain ConnectorException the key is the down key.
                exp.printStackTrace();
                EUMLog.log("WAS9 : Exception occured while creating JMX connection for host : " + host + ", soappport : " + soapport+" --> "+exp.getMessage());
                returnProps.put("authentication", "failed");
                returnProps.setProperty("availability", "1");
                String errorMsg = "am.webclient.websphere.connection.failure";
                if(isFromRestAPI==true){
                    errorMsg = "am.webclient.websphere.api.connection.failure";
                }
                if(isDataCollection==true){
                    errorMsg = "am.webclient.websphere.down";
                }
                // The comparison uses the exact class, so a subclass of
                // ConnectorAuthenticationException keeps the key chosen above.
                if(ConnectorAuthenticationException.class.equals(exp.getClass())){
                    errorMsg = "am.webclient.websphere.auth.failure.text";
                }
                WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
                returnProps.setProperty("error", errorMsg);                
            }
            return returnProps;
    }     
    
    /**
     * Reuses a cached client when it still answers a query, otherwise builds a new SOAP
     * AdminClient. Exceptions from building or verifying the new client propagate to
     * CheckAuthentication.
     */
    private void getConnection() throws Exception{
	if(resourceId!=-1){
            connection = WASConnectionCacheHandler.getInstance().getConnectionFromCache(resourceId);
            if(connection!=null){                
                try {
                    // This validation query throws on a dead or rejected connection; its result is
                    // ignored, and success returns with the cached client in place.
                    connection.queryNames(new ObjectName("WebSphere:*"), null );
                    return;
                } catch (Exception ex) {
                    EUMLog.log("WAS JMX : Error while getting connection from cache for resource : " + resourceId + ", host : " + host + ", soappport : " + soapport + " . Creating new connection");
                    ex.printStackTrace();
                    // A stale entry is removed before a replacement is built, so a failure below
                    // leaves no entry for this resource.
                    WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
                }
            }
        }
        Properties props = new Properties();
        // Connector settings for AdminClientFactory: SOAP type, host, the port string and
        // loginsource "none".
        props.put("type", "SOAP");
        props.put("host", host);
        props.put("port", soapport);
        props.put("loginsource", "none");
        // Credentials are added only together; with an empty username the client connects without
        // them.
        if(!"".equals(username)){
            props.put("username", username);
            props.put("password", password);
        }
        connection =  AdminClientFactory.createAdminClient(props);
        // The new client is verified before it is cached; if this query throws, nothing is cached
        // and the exception reaches CheckAuthentication.
        connection.queryNames(new ObjectName("WebSphere:*"), null );
        if(connection!=null && resourceId!=-1){
            WASConnectionCacheHandler.getInstance().addConnectionToCache(resourceId, connection);
        }        
    }    
    
    
    /**
     * Returns an empty Properties when no PerfMBean matches the target. The collectors catch
     * exceptions from their stats calls, so a failing module leaves its entry empty or partial
     * without stopping the others.
     */
    private Properties getData() {
        Properties toReturn = new Properties();
        ObjectName perfMbean = getPerfMBean();
        if(perfMbean!=null){
            Properties metrics = new Properties();
            // Keys are the PMI module names; each value is that collector's own nested Properties.
            metrics.put("jvmRuntimeModule", getJVMMetrics(perfMbean));
            metrics.put("transactionModule", getTransactionMetrics(perfMbean));
            metrics.put("beanModule", getEJBMetrics(perfMbean));
            metrics.put("webAppModule", getWebAppProps(perfMbean));
            metrics.put("servletSessionsModule", getSessionProps(perfMbean));
            metrics.put("jmsModule", getJMSMetrics(perfMbean));
            metrics.put("connectionPoolModule", getConnectionPoolMetrics(perfMbean));
            metrics.put("threadPoolModule", getThreadPoolMetrics(perfMbean));
            // With node "n1" and server "s1" the metrics are stored under "n1:s1"; if either is
            // null, the metrics are collected but the result stays empty.
            if(node!=null && server!=null){                
                toReturn.put(node +":"+ server, metrics);                
            }
        }
        return toReturn;
    }
    
     /**
      * Reads stats only from the first JVM MBean returned. The second getStatsObject argument is
      * FALSE here, while the collectors that walk getSubStats pass TRUE.
      */
     private Properties getJVMMetrics(ObjectName perfMbean) {
        Properties dsMetrics = new Properties();
        try {
            ObjectName jvm[] = getMbeans("JVM");
            if (jvm != null && jvm.length > 0) {
                Object[] params = new Object[]{jvm[0], Boolean.FALSE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats jvmStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                // HeapSize is read as the current value of a bounded range statistic and
                // UsedMemory as a count; either becomes -1 if the lookup fails.
                long totalMemory = getBoundedRangeStatisticValue("JVM", jvmStatus, "HeapSize");
                long usedMemory = getCountStatisticValue("JVM", jvmStatus, "UsedMemory");
                // Derived rather than read: a heap size of 512000 and used memory of 300000 give
                // 212000. A failed read feeds -1 into the subtraction, for example -1 minus 300000
                // gives -300001.
                long freeMemory = totalMemory - usedMemory;
                // ProcessCpuUsage is read as a count statistic, so the stored value is that
                // statistic's count.
                long cpuUtilization = getCountStatisticValue("JVM", jvmStatus, "ProcessCpuUsage");
                // All JVM values are stored as decimal strings, including -1 for any statistic
                // that could not be read.
                dsMetrics.put("TotalMemory", totalMemory + "");
                dsMetrics.put("UsedMemory", usedMemory + "");
                dsMetrics.put("FreeMemory", freeMemory + "");
                dsMetrics.put("CpuUtilization", cpuUtilization + "");
            }
        } catch (Exception e) {
            EUMLog.log("WAS9 : Error while collecting JVM Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            e.printStackTrace();
        }
        return dsMetrics;
    }
    
    /**
     * Uses only the first TransactionService MBean and raises its instrumentation level before
     * reading its stats. The map stays empty when no MBean matches.
     */
    private Properties getTransactionMetrics(ObjectName perfMbean) {
        Properties dsMetrics = new Properties();
        try {
            ObjectName transaction[] = getMbeans("TransactionService");
            if (transaction != null && transaction.length > 0) {
                setMBeanInstrumentationLevel(transaction[0], perfMbean);
                Object[] params = new Object[]{transaction[0], Boolean.FALSE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats transStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                // getAverageStatistic returns the statistic's total rather than its mean, so
                // GlobalCommitDuration holds a summed time.
                long globalCommitDuration = getAverageStatistic("Transaction", transStatus, "GlobalCommitTime");
                long globalTransCommitted = getCountStatisticValue("Transaction", transStatus, "CommittedCount");
                long globalTransRolledBack = getCountStatisticValue("Transaction", transStatus, "RolledbackCount");
                long localTransCommitted = getCountStatisticValue("Transaction", transStatus, "LocalCommittedCount");
                long localTransRolledBack = getCountStatisticValue("Transaction", transStatus, "LocalRolledbackCount");
                long numOptimization = getCountStatisticValue("Transaction", transStatus, "OptimizationCount");
                dsMetrics.put("GlobalCommitDuration", globalCommitDuration + "");
                dsMetrics.put("GlobalTransCommitted", globalTransCommitted + "");
                dsMetrics.put("GlobalTransRolledBack", globalTransRolledBack + "");
                dsMetrics.put("LocalTransCommitted", localTransCommitted + "");
                dsMetrics.put("LocalTransRolledBack", localTransRolledBack + "");
                dsMetrics.put("NumOptimization", numOptimization + "");
            }
        } catch (Exception e) {
            EUMLog.log("WAS9 : Error while collecting Transaction Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            e.printStackTrace();
        }
        return dsMetrics;
    }
    
    /**
     * For each EJBModule MBean with beans, splits J2EEName at the first '#' into EAR and JAR; for
     * example "App#mod.jar" gives "App" and "mod.jar". Names without '#' are skipped. Results are
     * keyed by EAR name, so a later module of the same EAR replaces the earlier module's list.
     */
    private Properties getEJBMetrics(ObjectName perfMbean) {
        Properties returnProps = new Properties();
        try {
            ObjectName dataSources[] = getMbeans("EJBModule");
            for (ObjectName name : dataSources) {
                // The "ejbs" attribute holds bean ObjectNames as strings; getEJBBeanMetrics
                // converts them back to ObjectName.
                String ejbs[] = (String[]) connection.getAttribute(name, "ejbs");
                if(ejbs.length>0){
                    String ejbModuleName = name.getKeyProperty("J2EEName");
                    int earNameIndex = ejbModuleName.indexOf("#");
                    if(earNameIndex!=-1) {
                        String earName = ejbModuleName.substring(0, earNameIndex);
                        String jarName = ejbModuleName.substring(earNameIndex + 1);
                        ArrayList<Properties> ejbProps = getEJBBeanMetrics(perfMbean, earName, jarName, ejbs);
                        // Modules whose beans are all of unlisted types produce an empty list and
                        // are not added.
                        if(ejbProps.size()>0) {
                            returnProps.put(earName, ejbProps);
                        }                   
                    }
                }
            }
        } catch (Exception exp) {
            EUMLog.log("WAS9 : Error while collecting EJB Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            exp.printStackTrace();
        }
        return returnProps;
    }
    
    /**
     * Fetches stats for all beans of one module in a single getStatsArray call and keeps only the
     * five listed bean kinds. An exception, for example from a malformed bean name, ends the
     * method and returns the beans gathered so far.
     */
    private ArrayList<Properties> getEJBBeanMetrics(ObjectName perfMbean, String earName, String jarName, String ejbs[]) {
        ArrayList<Properties> ejbProperties = new ArrayList<Properties>();
        try {
            ObjectName[] objectNames = new ObjectName[ejbs.length];
            for(int i=0;i<ejbs.length;i++){
                objectNames[i] = new ObjectName(ejbs[i]);
            }
            Object[] params = new Object[]{objectNames, Boolean.FALSE};
            // The array parameter is declared by its JVM binary name, which must match the
            // PerfMBean operation signature.
            String[] signature = new String[]{"[Ljavax.management.ObjectName;", "java.lang.Boolean"};
            WSStats[] beanStatus = (WSStats[]) connection.invoke(perfMbean, "getStatsArray", params, signature);
            for (WSStats status : beanStatus) {
                if (status != null) {
                    Properties individualProps = new Properties();
                    String beanName = status.getName();
                    String statType =  status.getStatsType();
                    // Keeps the text after the first '#'; for "x#ejb.stateless" that is
                    // "ejb.stateless". Without '#', indexOf gives -1, so the whole string is kept.
                    String beanStatType = statType.substring(statType.indexOf('#') + 1,statType.length());
                    String beanType = null;
                    // Each known kind maps to a message key stored as BeanType; any other kind
                    // leaves beanType null.
                    if("ejb.stateful".equals(beanStatType)){
                        beanType = "am.webclient.websphere.ejb.stateful";
                    }else if("ejb.stateless".equals(beanStatType)){
                       beanType = "am.webclient.websphere.ejb.stateless";
                    }else if("ejb.entity".equals(beanStatType)){
                       beanType = "am.webclient.websphere.ejb.entity";
                    }else if("ejb.messagedriven".equals(beanStatType)){
                       beanType = "am.webclient.websphere.ejb.messagedriven";
                    }else if("ejb.singleton".equals(beanStatType)){
                       beanType = "am.webclient.websphere.ejb.singleton";
                    }
                    if(beanType!=null){  //Stats of other types are ignored
                        individualProps.put("BeanName", beanName);
                        individualProps.put("EarName", earName);
                        individualProps.put("JarName", jarName);
                        individualProps.put("BeanType", beanType);
                        String activateCount = getCountStatisticValue("EJB", status, "ActivateCount") + "";
                        individualProps.put("ActivateCount", activateCount);
                        // LiveCount and PooledCount are range statistics, so only their current
                        // values are stored, not high or low marks.
                        String concurrentLives = getRangeStatistic("EJB", status, "LiveCount") + "";
                        individualProps.put("ConcurrentLives", concurrentLives);
                        String poolSize = getRangeStatistic("EJB", status, "PooledCount") + "";
                        individualProps.put("PoolSize", poolSize);
                        String activationTime = getTimeStatistic("EJB", status, "ActivationTime") + "";//Time is sum
                        individualProps.put("ActivationTime", activationTime);
                        String passivationTime = getTimeStatistic("EJB", status, "PassivationTime") + ""; //Time is sum
                        individualProps.put("PassivationTime", passivationTime);
                        String avgMethodResponseTime = getTimeStatistic("EJB", status, "MethodResponseTime") + ""; //Time is sum
                        individualProps.put("AvgMethodResponseTime", avgMethodResponseTime);
                        // Each bean yields one Properties of nine entries appended in
                        // getStatsArray order; a failed statistic is stored as "-1".
                        String totalMethodCalls = getCountStatisticValue("EJB", status, "MethodCallCount") + "";
                        individualProps.put("TotalMethodCalls", totalMethodCalls);
                        ejbProperties.add(individualProps);
                    }          
                }
            }
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting EJB Beans Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return ejbProperties;        
    }    
    
    /**
     * Makes two passes over the SIBMessagingEngine MBeans: the first builds each bus entry with
     * its queues, and the second reads the stats again and adds topic spaces to the same entry.
     * The result maps bus name to Properties holding "Queues" and "Topicspaces" lists.
     */
    private Properties getJMSMetrics(ObjectName perfMbean) {
        Properties dsMetrics = new Properties();
        try {
            ObjectName[] jmsProviders = getMbeans("SIBMessagingEngine");
            for (ObjectName name : jmsProviders) {
                // The instrumentation level is raised only in this first pass; the second pass
                // reads stats at the level already set.
                setMBeanInstrumentationLevel(name, perfMbean);
                Object[] params = new Object[]{name, Boolean.TRUE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats jmsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                if(jmsStatus!=null){
                    //Add Bus name 
                    String busNodeName = jmsStatus.getName();
                    // The bus name is the text after the last '-'; for example
                    // "node1.server1-MyBus" gives "MyBus", and a name without '-' is kept whole.
                    int webModuleNameIndex = busNodeName.lastIndexOf("-");
                    String busName = busNodeName.substring(webModuleNameIndex + 1);
                    Properties props = new Properties();
                    ArrayList<Properties> queueList = new ArrayList<Properties>();
                    // The empty list is stored before it is filled, so getJMSQueueData's appends
                    // end up in the result. A later engine with the same bus name replaces this
                    // entry.
                    props.put("Queues", queueList);
                    dsMetrics.put(busName, props);
                    WSStats[] jmsSubStatus = jmsStatus.getSubStats();
                    if (jmsSubStatus != null) {
                        for (WSStats destinationStatus : jmsSubStatus) {
                            // Queue stats sit two levels down, under the "Destinations" then
                            // "Queues" sub-stats; other sub-stats are ignored.
                            if (destinationStatus != null && "Destinations".equals(destinationStatus.getName())) {
                                WSStats[] destSubStatus = destinationStatus.getSubStats();
                                if (destSubStatus != null) {
                                    for (WSStats status : destSubStatus) {
                                        if (status != null && "Queues".equals(status.getName())) {
                                            WSStats[] queues = status.getSubStats();
                                            if (queues != null) {
                                                for (WSStats queue : queues) {
                                                    // Queues named with the "_SYSTEM.Exception" prefix
                                                    // and queues without a name are left out.
                                                    if (queue != null && queue.getName()!=null && !queue.getName().startsWith("_SYSTEM.Exception")) {
                                                        getJMSQueueData(queue,queueList);
                                                        
                                                    }                                                
                                                }                                            
                                            }
                                        }
                                    }
                                }                                
                            }
                        }
                    }                    
                }
            }
            for (ObjectName name : jmsProviders) { // Topics are added under the same bus name as the queues
                Object[] params = new Object[]{name, Boolean.TRUE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats jmsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                if(jmsStatus!=null){
                    //Add Bus name 
                    String busNodeName = jmsStatus.getName();
                    int webModuleNameIndex = busNodeName.lastIndexOf("-");
                    String busName = busNodeName.substring(webModuleNameIndex + 1);
                    Properties props = new Properties();
                    // Reuses the entry from the first pass so "Topicspaces" sits beside "Queues"
                    // under the same bus name.
                    if(dsMetrics.get(busName)!=null){
                        props = (Properties) dsMetrics.get(busName);
                    }
                    ArrayList<Properties> topicList = new ArrayList<Properties>();
                    props.put("Topicspaces", topicList);
                    WSStats[] jmsSubStatus = jmsStatus.getSubStats();
                    if (jmsSubStatus != null) {
                        for (WSStats destinationStatus : jmsSubStatus) {
                            if (destinationStatus != null && "Destinations".equals(destinationStatus.getName())) {
                                WSStats[] destSubStatus = destinationStatus.getSubStats();
                                if (destSubStatus != null) {
                                    for (WSStats status : destSubStatus) {
                                        // Topic stats follow the same path as queues, under
                                        // "Destinations" then "Topicspaces", with no name filter.
                                        if (status != null && "Topicspaces".equals(status.getName())) {
                                            WSStats[] topics = status.getSubStats();
                                            if (topics != null) {
                                                for (WSStats topic : topics) {
                                                    if (topic != null) {
                                                        getJMSTopicData(topic,topicList);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("WAS9 : Error while collecting JMS Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            e.printStackTrace();
        }
        return dsMetrics;
    }
    
    
    /**
     * For each JDBCProvider MBean, the provider's stats name becomes PoolType and each sub-stat is
     * one data source pool. The result maps pool name to a one-element list of that pool's values.
     */
    private Properties getConnectionPoolMetrics(ObjectName perfMbean) {
        Properties dsMetrics = new Properties();
        try {
            ObjectName dataSources[] = getMbeans("JDBCProvider");
            for (ObjectName name : dataSources) {
                setMBeanInstrumentationLevel(name, perfMbean);
                Object[] params = new Object[]{name, Boolean.TRUE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"}; 
                WSStats dsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                // dsStatus and its subStats are used without a null check, so an exception here
                // ends collection for all remaining providers through the catch below.
                String poolType = dsStatus.getName();
                WSStats[] subStats = dsStatus.getSubStats();
                for (WSStats datasourceStatus : subStats) { 
                    // CreateCount, FaultCount and WaitTime are read from the provider-level
                    // dsStatus, so every pool under one provider gets the same three values. The
                    // other statistics come from the pool's own sub-stat.
                    String numCreates = getCountStatisticValue("JDBC", dsStatus, "CreateCount") + "";
                    String poolSize = getBoundedRangeStatisticValue("ConnectionPool", datasourceStatus, "PoolSize") + "";
                    String concurrentWaiters = getRangeStatistic("ConnectionPool", datasourceStatus, "WaitingThreadCount") + "";
                    String faults = getCountStatisticValue("ConnectionPool", dsStatus, "FaultCount") + "";
                    // getAverageStatistic returns the total, so AvgWaitTime holds the summed wait
                    // time.
                    String avgWaitTime = getAverageStatistic("ConnectionPool", dsStatus, "WaitTime") + "";
                    String percentMaxed = getRangeStatistic("ConnectionPool", datasourceStatus, "PercentMaxed") + "";
                    String percentUsed = getRangeStatistic("ConnectionPool", datasourceStatus, "PercentUsed") + "";
                    String freePoolSize = getBoundedRangeStatisticValue("ConnectionPool", datasourceStatus, "FreePoolSize") + "";
                    String poolName =  datasourceStatus.getName();
                    //  Collect all the above-mentioned attributes and put it as whole
                    Properties connProperties = new Properties();
                    connProperties.put("PoolName",poolName);
                    connProperties.put("PoolType",poolType);
                    connProperties.put("NumCreates",numCreates);
                    connProperties.put("PoolSize",poolSize);
                    connProperties.put("ConcurrentWaiters",concurrentWaiters);
                    connProperties.put("Faults",faults);
                    connProperties.put("AvgWaitTime",avgWaitTime);
                    connProperties.put("PercentMaxed",percentMaxed);
                    connProperties.put("PercentUsed",percentUsed);
                    connProperties.put("FreePoolSize",freePoolSize);
                    List<Properties> propsList = new ArrayList<Properties>();
                    propsList.add(connProperties);
                    // Keyed by pool name alone, so a pool with the same name under another
                    // provider replaces this entry.
                    dsMetrics.put(poolName, propsList);
                }  
            }
        } catch (Exception exp) {
            EUMLog.log("WAS9 : Error while collecting Connection pool Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            exp.printStackTrace();
        }
        return dsMetrics;
    }
    
    /**
     * Reads every ThreadPool MBean of the target in one getStatsArray call and maps each pool name
     * to its counters; a null entry in the returned array is skipped.
     */
    private Properties getThreadPoolMetrics(ObjectName perfMbean) {
        Properties dsMetrics = new Properties();
        ObjectName[] threadPools = getMbeans("ThreadPool");      
        setStatsInstrumentationLevel(perfMbean, new String[]{"threadPoolModule"}); //Set the stat level before reading thread pool stats
        // The whole ObjectName array is passed as one parameter, matching the array signature on
        // the next line.
        Object[] params = new Object[]{threadPools, Boolean.FALSE};
        String[] signature = new String[]{"[Ljavax.management.ObjectName;", "java.lang.Boolean"}; 
        try {
            WSStats[] threadStatus = (WSStats[]) connection.invoke(perfMbean, "getStatsArray", params, signature);
            for (WSStats status : threadStatus) {
                if (status != null) {
                    String threadPoolName =  status.getName();
                    String threadCreates = getCountStatisticValue("Thread", status, "CreateCount") + "";
                    String threadDestroys = getCountStatisticValue("Thread", status, "DestroyCount") + "";
                    // ActiveCount, PercentMaxed, PoolSize and PercentUsed are read as bounded
                    // range statistics, storing the current value.
                    String activeThreads = getBoundedRangeStatisticValue("Thread", status, "ActiveCount") + "";
                    String percentMaxed = getBoundedRangeStatisticValue("Thread", status, "PercentMaxed") + "";
                    String poolSize = getBoundedRangeStatisticValue("Thread", status, "PoolSize") + "";
                    String percentUsed = getBoundedRangeStatisticValue("Thread", status, "PercentUsed") + "";
                    String declaredThreadHungCount = getCountStatisticValue("Thread", status, "DeclaredThreadHungCount") + "";
                    Properties threadProps = new Properties();
                    threadProps.put("ThreadCreates",threadCreates);
                    threadProps.put("ThreadDestroys",threadDestroys);
                    threadProps.put("ActiveThreads",activeThreads);
                    threadProps.put("PercentMaxed",percentMaxed);
                    threadProps.put("PoolSize",poolSize);
                    threadProps.put("PercentUsed",percentUsed);
                    threadProps.put("DeclaredThreadHungCount",declaredThreadHungCount);
                    // Keyed by the stats name, so two pools reporting the same name keep only the
                    // last one.
                    dsMetrics.put(threadPoolName,threadProps);
                }
            }            
        } catch (Exception exp) {
            EUMLog.log("WAS9 : Error while collecting Thread pool Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            exp.printStackTrace();
        }
        return dsMetrics;
    }    
            
    
    /**
     * Matches the PerfMBean by node and process keys, with a trailing wildcard for any other key
     * properties, and returns the first match. An empty result or a query exception both yield
     * null.
     */
    private ObjectName getPerfMBean() {
        String mbeanQuery = "WebSphere:name=PerfMBean,type=Perf,node=" + node + ",process=" + server + ",*";
        Set mbeans = null;
        try {
            mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
        } catch (Exception ex) {
        }
        if (mbeans != null && !mbeans.isEmpty()) {
            return (ObjectName) mbeans.iterator().next();
        }
        return null;
    }     
    
    /**
     * Probes the PerfMBean of the first node key and that node's first server by invoking
     * getStatisticSet. Any exception, no matching PerfMBean or an empty server list gives false.
     */
    private boolean isPerfMbeanAccessible(Properties nodesAndServers) {
        boolean isAccessible = false;
        // The map must be non-empty, which the caller checks; because Properties is a hash table,
        // which node comes first is not its insertion order.
        String nodeName = (String) nodesAndServers.keySet().iterator().next();
        if (!"".equalsIgnoreCase(nodeName)) {
            List<String> servers = (List<String>) nodesAndServers.get(nodeName);
            if (!servers.isEmpty()) {
                String serverName = servers.get(0);
                String mbeanQuery = "WebSphere:name=PerfMBean,type=Perf,node=" + nodeName + ",process=" + serverName + ",*";
                Set mbeans = null;
                try {
                    mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
                    if (mbeans != null && !mbeans.isEmpty()) {
                        ObjectName perfMbean = (ObjectName) mbeans.iterator().next();
                        connection.invoke(perfMbean, "getStatisticSet", new Object[0], new String[0]);
                        isAccessible = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return isAccessible;
    }    
    
    
    
    /**
     * Copies the matches for one MBean type on the target node and process into an array in
     * set-iteration order. On an exception it logs and returns null rather than an empty array.
     */
    private ObjectName[] getMbeans(String mbeanType) {
        ObjectName[] oNames = null;
        try {
            // The wildcard lets the match ignore key properties other than type, node and process.
            String queryStr = "WebSphere:*,type=" + mbeanType + ",node=" + node + ",process=" + server;
            Set oSet = connection.queryNames(new ObjectName(queryStr), null);
            oNames = new ObjectName[oSet.size()];
            Iterator it = oSet.iterator();
            int i = 0;
            while (it.hasNext()) {
                oNames[i] = (ObjectName) it.next();
                i++;
            }
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while calling getmbeans() : " + mbeanType + "  for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return oNames;
    } 
    
    /**
     * Builds one StatLevelSpec from the StatDescriptor path of the given stat names, with the
     * level value -3, and applies it through the PerfMBean. Only the four listed checked
     * exceptions are caught and printed, so collection goes on at the current level.
     */
    private void setStatsInstrumentationLevel(ObjectName perfMbean,String[] stats) {
        StatDescriptor statDescriptor = new StatDescriptor(stats);
        StatLevelSpec spec[] = new StatLevelSpec[1];
        spec[0] = new StatLevelSpec(statDescriptor.getPath(), new int[]{-3});
        String[] signature = new String[]{"[Lcom.ibm.websphere.pmi.stat.StatLevelSpec;", "java.lang.Boolean"};
        Object[] params = new Object[]{spec, Boolean.TRUE};
        try {
            connection.invoke(perfMbean, "setInstrumentationLevel", params, signature);
        } catch (InstanceNotFoundException | MBeanException | ReflectionException | ConnectorException e) {
            e.printStackTrace();
        }
    }     
    
    /**
     * Applies the level value -3 to one MBean through a one-element MBeanLevelSpec array. A
     * failure is only printed, and the caller then reads stats at whatever level is in effect.
     */
    private void setMBeanInstrumentationLevel(ObjectName mbeanObjectName,ObjectName perfMbean) {
        MBeanLevelSpec mbeanLevelSpec = new MBeanLevelSpec(mbeanObjectName, new int[]{-3});
        String[] signature = new String[]{"[Lcom.ibm.websphere.pmi.stat.MBeanLevelSpec;", "java.lang.Boolean"}; 
        Object[] params = new Object[]{new MBeanLevelSpec[]{mbeanLevelSpec},Boolean.TRUE};
        try {
            connection.invoke(perfMbean, "setInstrumentationLevel", params, signature);
        } catch (InstanceNotFoundException | MBeanException | ReflectionException | ConnectorException e) {
            e.printStackTrace();
        }
    }     
    
    /**
     * Appends one Properties of nine entries for the queue to the caller's list, which is already
     * stored in the result. Any statistic that cannot be read is stored as "-1".
     */
    private void getJMSQueueData(WSStats queue, ArrayList<Properties> propsList) {
        String queueName = queue.getName();
        String queueDepth = getCountStatisticValue("JMS", queue, "AvailableMessageCount") + "";
        String uncommittedTrans = getCountStatisticValue("JMS", queue, "UnavailableMessageCount") + "";
        String procducedCount = getCountStatisticValue("JMS", queue, "TotalMessagesProducedCount") + "";
        String consumedCount = getCountStatisticValue("JMS", queue, "TotalMessagesConsumedCount") + "";
        String producerCount = getCountStatisticValue("JMS", queue, "LocalProducerCount") + "";
        String consumerCount = getCountStatisticValue("JMS", queue, "LocalConsumerCount") + "";
        // getAverageStatistic returns the total, so MessageWaitTime holds the summed wait time.
        String messageWaitTime = getAverageStatistic("JMS", queue, "LocalMessageWaitTime") + "";
        String oldestMessageAge = getCountStatisticValue("JMS", queue, "LocalOldestMessageAge") + "";
        Properties queueProps = new Properties();
        queueProps.put("name", queueName);
        queueProps.put("QueueDepth", queueDepth);
        queueProps.put("UncommittedTrans", uncommittedTrans);
        queueProps.put("ProducedCount", procducedCount);
        queueProps.put("ConsumedCount", consumedCount);
        queueProps.put("ProducerCount", producerCount);
        queueProps.put("ConsumerCount", consumerCount);
        queueProps.put("MessageWaitTime", messageWaitTime);
        queueProps.put("OldestMessageAge", oldestMessageAge);
        propsList.add(queueProps);
    }    
    
    
    /**
     * Appends one Properties of eight entries for the topic space to the caller's list. All values
     * are count statistics, with "-1" for any that cannot be read.
     */
    private void getJMSTopicData(WSStats topic,ArrayList<Properties> propsList) {
        String topicName = topic.getName();
        String durableSubscription = getCountStatisticValue("JMS", topic, "DurableLocalSubscriptionCount") + "";
        String nonDurableSubscription = getCountStatisticValue("JMS", topic, "NonDurableLocalSubscriptionCount") + "";
        String incompletePublication = getCountStatisticValue("JMS", topic, "IncompletePublicationCount") + "";
        String oldestPublicationAge = getCountStatisticValue("JMS", topic, "LocalOldestPublicationAge") + "";
        String publisherCount = getCountStatisticValue("JMS", topic, "LocalPublisherCount") + "";
        String subscriptionCount = getCountStatisticValue("JMS", topic, "TotalLocalSubscriptionCount") + "";
        String publishedCount = getCountStatisticValue("JMS", topic, "TotalMessagesPublishedCount") + "";
        Properties topicProps = new Properties();
        topicProps.put("name", topicName);
        topicProps.put("DurableSubscription", durableSubscription);
        topicProps.put("NonDurableSubscription", nonDurableSubscription);
        topicProps.put("IncompletePublication", incompletePublication);
        topicProps.put("OldestPublicationAge", oldestPublicationAge);
        topicProps.put("PublisherCount", publisherCount);
        topicProps.put("SubscriptionCount", subscriptionCount);
        topicProps.put("PublishedCount", publishedCount);
        propsList.add(topicProps);
    }      

     /**
      * Groups WebModule stats by EAR. Each EAR maps to Properties with a "ServletProperties" list,
      * and every module appends one Properties mapping its WAR name to a one-element list of
      * servlet totals, for example {App={ServletProperties=[{web.war=[{TotalRequests=5, ...}]}]}}.
      */
     private Properties getWebAppProps(ObjectName perfMbean) {
        Properties result = new Properties();
        try {
            ObjectName[] webApps = getMbeans("WebModule");
            String webModuleName = null;
            String earName = null;
            String warName = null;
            for (ObjectName name : webApps) {
                setMBeanInstrumentationLevel(name, perfMbean);
                Object[] params = new Object[]{name, Boolean.TRUE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats webAppStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                webModuleName = webAppStatus.getName();
                // The stats name is split at the first '#'. A name without '#' makes substring
                // throw, which ends the loop through the catch and keeps the modules already
                // added.
                int webModuleNameIndex = webModuleName.indexOf("#");
                earName = webModuleName.substring(0, webModuleNameIndex);
                warName = webModuleName.substring(webModuleNameIndex+1);
                // The first module of an EAR creates its entry; later modules of the same EAR
                // append to the existing list.
                Properties webAppProps = (Properties) result.get(earName);
                if(webAppProps==null){
                    webAppProps = new Properties();
                    webAppProps.put("ServletProperties", new ArrayList<Properties>());
                    result.put(earName, webAppProps);
                }
                ArrayList<Properties> servletPropsList = (ArrayList<Properties>) webAppProps.get("ServletProperties");
                Properties servletIndividualProps = new Properties();
                // Added before it is filled, so a module without a "webAppModule.servlets"
                // sub-stat still contributes an empty Properties.
                servletPropsList.add(servletIndividualProps);
                WSStats[] webAppSubStatus = webAppStatus.getSubStats();
                if (webAppSubStatus != null) {
                    for (WSStats servlet : webAppSubStatus) {
                        if (servlet != null && "webAppModule.servlets".equals(servlet.getName())) {
                            long totalRequest = getCountStatisticValue("Webapp", servlet, "webAppModule.servlets.totalRequests");
                            long concurrentRequests = getRangeStatistic("Webapp", servlet, "webAppModule.servlets.concurrentRequests");
                            long numErrors = getCountStatisticValue("Webapp", servlet, "webAppModule.servlets.numErrors");
                            // getAverageStatistic returns the total, so ResponseTime holds the
                            // summed response time, not a per-request mean.
                            long responseTime = getAverageStatistic("Webapp", servlet, "webAppModule.servlets.responseTime");
                            List<Properties> servletList = new ArrayList<Properties>();
                            Properties servletProps = new Properties();
                            servletList.add(servletProps);
                            servletProps.put("TotalRequests",totalRequest + "");
                            servletProps.put("ConcurrentRequests",concurrentRequests + "");
                            servletProps.put("NumErrors",numErrors + "");
                            servletProps.put("ResponseTime",responseTime + "");
                            servletIndividualProps.put(warName, servletList);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting Web app props Metrics for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return result;
    }   
      
    /**
     * Groups SessionManager stats by EAR. Each EAR maps to a list with one Properties per WAR,
     * holding WarName and five session counters read from the top-level stats.
     */
    private Properties getSessionProps(ObjectName perfMbean) {
        Properties result = new Properties();
        try {
            ObjectName[] webApps = getMbeans("SessionManager");
            String webModuleName = null;
            String earName = null;
            String warName = null;
            for (ObjectName name : webApps) {
                setMBeanInstrumentationLevel(name, perfMbean);
                Object[] params = new Object[]{name, Boolean.TRUE};
                String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
                WSStats webAppStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
                webModuleName = webAppStatus.getName();
                // Same first-'#' split as in getWebAppProps; a name without '#' throws and ends
                // the loop through the catch.
                int webModuleNameIndex = webModuleName.indexOf("#");
                earName = webModuleName.substring(0, webModuleNameIndex);
                warName = webModuleName.substring(webModuleNameIndex+1);
                ArrayList<Properties> sessionPropsList = (ArrayList<Properties>) result.get(earName);
                if(sessionPropsList==null){
                    sessionPropsList = new ArrayList<Properties>();
                    result.put(earName, sessionPropsList);
                }
                Properties props = new Properties();
                props.put("WarName", warName);
                long createdSessions = getCountStatisticValue("Sessionprops", webAppStatus, "CreateCount");
                long invalidatedSessions = getCountStatisticValue("Sessionprops", webAppStatus, "InvalidateCount");
                long affinityBreaks = getCountStatisticValue("Sessionprops", webAppStatus, "AffinityBreakCount");
                // LiveCount and ActiveCount are range statistics, so only their current values are
                // stored.
                long activeSessions = getRangeStatistic("Sessionprops", webAppStatus, "LiveCount");
                long activeCount = getRangeStatistic("Sessionprops", webAppStatus, "ActiveCount");
                props.put("CreatedSessions", createdSessions + "");
                props.put("InvalidatedSessions", invalidatedSessions + "");
                props.put("AffinityBreaks", affinityBreaks + "");
                props.put("ActiveSessions", activeSessions + "");
                props.put("ActiveCount", activeCount + "");
                sessionPropsList.add(props);
            }
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting Session props Metrics for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * To get node details when mode is base
     */
    private boolean getNodeAndServerForBase() {
        // Starts true, and only an empty query result turns it false; an exception leaves it true
        // and leaves node and server unchanged.
        boolean isBase = true;
        try {
            // Matches any J2EEServer MBean with processType UnManagedProcess.
            String mbeanQuery = "WebSphere:j2eeType=J2EEServer,type=Server,processType=UnManagedProcess,*";
            Set mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
            if (mbeans.size() > 0) {
                Iterator iterator = mbeans.iterator();
                if (iterator.hasNext()) {
                    // Only the first match is used, and its node and process keys overwrite the
                    // fields that every later query depends on.
                    ObjectName name = (ObjectName) iterator.next();
                    node = name.getKeyProperty("node");
                    server = name.getKeyProperty("process");
                }
            } else {
                isBase = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("WAS9 : Error while checking if WAS is base for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
        }
        return isBase;
    }

    /**
     * Maps each node that has a NodeAgent server MBean to the list of ManagedProcess server names
     * on that node. An exception part way through leaves the nodes already added in the map.
     */
    private Properties getNodesAndServersForND() {
        Properties nodesAndServers = new Properties();
        try {
            String mbeanQuery = "WebSphere:j2eeType=J2EEServer,type=Server,processType=NodeAgent,*";
            Set nodeList = connection.queryNames(new ObjectName(mbeanQuery), null);
            Iterator iterator = nodeList.iterator();
            while (iterator.hasNext()) {
                ObjectName objectName = (ObjectName) iterator.next();
                String nodeName = objectName.getKeyProperty("node");
                // A second query per node keeps only managed servers on that node; a node without
                // any maps to an empty list.
                String serverQuery = "WebSphere:j2eeType=J2EEServer,type=Server,node="+nodeName+",processType=ManagedProcess,*";
                Set serverSet = connection.queryNames(new ObjectName(serverQuery), null);
                Iterator iterator1 = serverSet.iterator();
                List<String> serverList = new ArrayList<String>();
                while (iterator1.hasNext()) {
                    ObjectName objectName1 = (ObjectName) iterator1.next();
                    String serverName = objectName1.getKeyProperty("process");
                    serverList.add(serverName);
                }
                // Node names are the keys, so a node reported twice keeps only the last list.
                nodesAndServers.put(nodeName, serverList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("WAS9 : Error while checking if WAS is ND for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
        }
        return nodesAndServers;
    }    
    
    /**
     * To check if resource provided is Node agent name
     */
    private boolean isNodeAgent() {
        // Starts false; only an empty DeploymentManager query sets it true, and an exception
        // leaves it false.
        boolean isNodeAgent = false; 
        try {
            String serverQuery = "WebSphere:j2eeType=J2EEServer,type=Server,processType=DeploymentManager,*";            
            // No DeploymentManager server MBean visible over this connection is taken to mean the
            // connection points at a node agent.
            Set serverSet = connection.queryNames(new ObjectName(serverQuery), null); 
            if(serverSet.isEmpty()){
                isNodeAgent = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("WAS9 : Error while checking if details provided are for Node Agent for host : " + host + ", soappport : " + soapport + " resourceId : "+resourceId);
        }    
        return isNodeAgent;
    }    
    
    /**
     * Returns the current value of a bounded range statistic. Any exception, such as a missing
     * statistic or one of another type, is logged with the metric label and returns -1; the label
     * is used only in the log.
     */
    private long getBoundedRangeStatisticValue(String metric, WSStats stats, String statistic) {
        long value = -1;
        try {
            value = ((WSBoundedRangeStatistic) stats.getStatistic(statistic)).getCurrent();
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting " + metric + " metric : " + statistic + " for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the count of a count statistic, or -1 after logging when the lookup or cast fails.
     */
    private long getCountStatisticValue(String metric, WSStats stats, String statistic) {
        long value = -1;
        try {
            value = ((WSCountStatistic) stats.getStatistic(statistic)).getCount();
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting " + metric + " metric : " + statistic + " for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return value;
    }    
    
    /**
     * Returns the total of an average statistic, not total divided by count; for example a total
     * of 900 over 3 samples returns 900. A failure logs and returns -1.
     */
    private long getAverageStatistic(String metric,WSStats stats, String statistic) {
        long value = -1;
        try {
            value = ((WSAverageStatistic) stats.getStatistic(statistic)).getTotal();
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting " + metric + " metric : " + statistic + " for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return value;
    }    
    
    /**
     * Returns only the current value of a range statistic, ignoring its high and low marks; a
     * failure logs and returns -1.
     */
    private long getRangeStatistic(String metric,WSStats stats, String statistic) {
        long value = -1;
        try {
            value = ((WSRangeStatistic) stats.getStatistic(statistic)).getCurrent();
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting " + metric + " metric : " + statistic + " for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return value;
    }    
    
    /**
     * Returns the total time of a time statistic, so callers receive a sum; a failure logs and
     * returns -1.
     */
    private long getTimeStatistic(String metric,WSStats stats, String statistic) {
        long value = -1;
        try {
            value = ((WSTimeStatistic) stats.getStatistic(statistic)).getTotalTime();
        } catch (Exception ex) {
            EUMLog.log("WAS9 : Error while collecting " + metric + " metric : " + statistic + " for host : " + host + ", soappport : " + soapport+ " resourceId : "+resourceId);
            ex.printStackTrace();
        }
        return value;
    }   
    
}
