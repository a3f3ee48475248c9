/*
 * Gathers metrics for one configured WebSphere server over JMX and returns them as an XML string
 * inside a status map. Both discover and startDatacollection run getResult, which authenticates,
 * fetches the server's properties into the shared toXML field and reshapes them. getResult also
 * sets the shared availability and operationStatus fields on failure. startDatacollection then
 * converts toXML into a document and puts the status and XML into resultMap. The fields are per
 * instance, so a second call on the same object starts from whatever the first call left behind.
 */
package com.calvodex.eum.websphere.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.PropertiesToXMLParser;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Document;

public class WebsphereDataCollection implements DiscoveryInterface {
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Starts at 1 and is set to 0 by any failure path in getResult; it is passed to the XML
     * converter as a string.
     */
    private int availability = 1;
    /**
     * Kept for the life of the instance, so keys put by one call, such as ErrorMessage, stay in
     * the map on later calls.
     */
    private HashMap resultMap = new HashMap();
    String xmlString = null;
    Properties toXML = new Properties();
    private String operationStatus = "SUCCESS";

    /**
     * This method is used to start the websphere discovery module.
     * @param config configuration of the websphere server
     * @return HashMap resultMap
     * */
    @Override
    public HashMap discover(Hashtable config) {
        // isDiscovery is only set here; the work is the same as a plain data collection.
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Replaces JVM-wide defaults rather than settings on one connection, so every later HTTPS
     * connection in the process that uses the defaults accepts any certificate and any host name.
     */
    public static void disableSSLVerification(){
        try {
            // The trust manager's check methods return without throwing, so no certificate chain
            // is rejected, and it reports no accepted issuers.
            TrustManager[] trustAllCerts = {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0]; }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    // log the authType if you want certificate authentication logging
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    // log the authType if you want certificate authentication logging
                }
            }
            };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            // Setting both the SSLContext default and the HttpsURLConnection socket factory covers
            // code that takes either default.
            SSLContext.setDefault(sc);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier allHostsValid = (hostname, session) -> {
                return true;
            };
            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

            // disable SSL factory provider
            Security.setProperty("ssl.SocketFactory.provider","");
            // reset SSL truststore
            System.setProperty("javax.net.ssl.trustStore", "");
            System.setProperty("javax.net.ssl.trustStorePassword", "");
        }
        catch (Exception e) {
            // A failure part way through is only printed, so some of the defaults may already be
            // replaced when this returns.
            e.printStackTrace();
        }
    }
    /**
     * This method is used to start the websphere data collection.
     * @param config configuration of the websphere server
     * @return HashMap resultMap
     * */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        try {
            // getResult fills toXML, availability and operationStatus, which the next two lines
            // read, so it must run first.
            getResult(config);
            Document doc = PropertiesToXMLParser.convertPropertiesToDocument(toXML, "DC", config, String.valueOf(availability));
            xmlString = PropertiesToXMLParser.documentToString(doc);
            // On this path the status is whatever getResult left, so a failed authentication still
            // reaches here and reports FAILED together with the XML holding the error code.
            resultMap.put("OperationStatus", operationStatus);
            resultMap.put("xmlResponse", xmlString);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("OperationStatus", "FAILED");
            resultMap.put("ErrorMessage", e.getMessage());
            resultMap.put("Exception", e);
        }
        return resultMap;
    }

    /**
     * This method is used to generate the unique id
     * @ param host, node, nodeserver
     * @return unique id
     * */
    public static int generateUniqueId(String host, String node, String nodeServer) {
        // For host "h", node "n" and server "s" the key is "h:n:s", and its String.hashCode is the
        // id, so the same triple gives the same id on every run.
        String key = host  + ":" + node + ":" + nodeServer;
        return key.hashCode();
    }

    /**
     * This method is used to collect the data of the configured websphere server into toXML.
     * @param config configuration of the websphere server
     * */
    private void getResult(Hashtable config) {
        int resourceId = generateUniqueId((String) config.get("HostName"), (String) config.get("Node"), (String) config.get("NodeServer"));
        WASJMXDataCollector collector = new WASJMXDataCollector(
                (String) config.get("HostName"),
                Integer.parseInt((String) config.get("Port")),
                (String) config.get("UserName"),
                (String) config.get("Password"),
                "BASE",
                (String) config.get("Node"),
                (String) config.get("NodeServer"),
                resourceId,
                false,
                false
        );
        // The defaults are installed before the collector is asked to authenticate.
        disableSSLVerification();
        Properties connectionResults = collector.CheckAuthentication();
        EUMLog.log("DEBUG","Websphere connection result:"+connectionResults.toString());
        // Comparing from the literal side gives false rather than throwing when the authentication
        // entry is absent.
        if("passed".equals( connectionResults.get("authentication"))){

            // perform data collection
            Properties props = collector.startDatacollection();
            // The collector's result is keyed by "Node:NodeServer", for example "node1:server1".
            Object serverObj = props.get((String) config.get("Node") + ":" + (String) config.get("NodeServer"));
            if (serverObj instanceof Properties) {
                // Use the properties object
                toXML = (Properties) serverObj;
                // serverObj is kept as toXML by processWasResult, so this entry survives that
                // call.
                toXML.put("ConnectionTime", connectionResults.get("ConnectionTime"));
            }
            else {
                        EUMLog.log("DEBUG","WAS: Server properties not found or not a Properties object");
                        // On this branch toXML is still the object it held before, which starts as
                        // the empty field value, so the error code is written there.
                        toXML.put("error_code",String.valueOf(25003));
                        availability=0;
                        operationStatus="FAILED";
                    }


            // Runs even after the else branch above; with a non-Properties object it only logs.
            try {
                // process the properties
                processWasResult(serverObj);
            }
           catch (Exception e){
               EUMLog.log("DEBUG","Exception in processing properties: " + e.getMessage());
               availability=0;
               operationStatus = "FAILED";
               // A missing jmsModule entry, or any other exception while reshaping, ends here as
               // code 25000.
               toXML.put("error_code",String.valueOf(25000));
           }

        } else{
            String error=connectionResults.get("error").toString();
            // 25000 is the default and is then overwritten: an error text holding the auth failure
            // or security key gives 25001, one holding the PMI warning key gives 25002, and any
            // other text keeps 25000.
            toXML.put("error_code",String.valueOf(25000));
            if (error.contains("am.webclient.websphere.auth.failure.text") || error.contains("am.webclient.websphere.security.text")) {

                toXML.put("error_code", String.valueOf(25001));
            } else if (error.contains("am.webclient.websphere.pmi.warning.text")) {

                toXML.put("error_code", String.valueOf(25002));
            }
            availability=0;
            operationStatus="FAILED";
        }
    }

    /**
     * This method is used to process the websphere properties
     * @param serverObj collected properties of the server
     */
    private void processWasResult(Object serverObj) {
        if (serverObj instanceof Properties) {
            toXML = (Properties) serverObj;
            // Each module entry is replaced by changeFormat's result for it, with the grouping
            // name arguments differing per module.
            toXML.put("servletSessionsModule", PropertiesToXMLParser.changeFormat((Properties) toXML.get("servletSessionsModule"), true,"AppName", "WarName"));
            toXML.put("connectionPoolModule", PropertiesToXMLParser.changeFormat((Properties) toXML.get("connectionPoolModule"), false,"","PoolName"));
            toXML.put("beanModule", PropertiesToXMLParser.changeFormat((Properties) toXML.get("beanModule"), false,"","BeanName"));
            processJMSModule();
        }
        else {
            EUMLog.log("DEBUG","Server properties not found or not a Properties object");
        }

    }

    /**
     * This method is used to separate the combination side properties(topicspaces and queues) from the jmsModule property.
     */
    private void processJMSModule() {
        // Each value under jmsModule is expected to be a Properties object per bus, holding
        // Topicspaces and Queues lists.
        Properties jmsProperties = (Properties) toXML.get("jmsModule");
        Enumeration<?> e = jmsProperties.propertyNames();
        Properties topicProperty = new Properties();
        Properties queuesProperty = new Properties();
        while (e.hasMoreElements()) {
            String busName = (String) e.nextElement();
            Properties busProps = (Properties) jmsProperties.get(busName);
            Object topicspacesObj = busProps.get("Topicspaces");
            if(topicspacesObj instanceof List){
                List<?> topicspacesList = (List<?>) topicspacesObj;
                for(Object item : topicspacesList){
                    if(item instanceof Properties) {
                        Properties tempProp = (Properties) item;
                        // Topic spaces from all buses go into one map keyed by name, so a name
                        // repeated on a later bus replaces the earlier entry.
                        topicProperty.put(tempProp.get("name"), tempProp);
                    }
                }
            }
            Object queuesObj = busProps.get("Queues");
            if(queuesObj instanceof List){
                List<?> queuesList = (List<?>) queuesObj;
                for(Object item : queuesList){
                    if(item instanceof Properties) {
                        Properties tempProp = (Properties) item;
                        String queueName = (String) tempProp.get("name");
                        // Queues whose name starts with "_" are left out, while all other queues
                        // are merged by name as topic spaces are.
                        if(!(queueName.startsWith("_"))) {
                            queuesProperty.put(tempProp.get("name"), tempProp);
                        }
                    }
                }
            }
        }
        // The per-bus structure is dropped and replaced by the two flat name-keyed maps.
        toXML.remove("jmsModule");
        toXML.put("Topicspaces", topicProperty);
        toXML.put("Queues", queuesProperty);
    }
}
