/*
 * Runs one SAP monitoring pass and reports it as an XML document wrapped in a result map.
 * startDatacollection builds a fresh DC root element, copies identifiers from the config and
 * checks that JCo is loadable. It then connects, logs on to the XAL interface and runs each listed
 * collector, and each collector appends its own elements to the shared document. Any
 * SAPConnectionException or other exception becomes error attributes on the root, and the
 * connection is closed on every path. The instance keeps doc, rootNode, operationStatus and
 * connection between calls, so calls on one instance must not overlap.
 */
package com.calvodex.eum.sap.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.sap.datacollection.collectors.SAPMetricCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAPDataCollector implements DiscoveryInterface {

    protected DocumentBuilderFactory docFactory;
    protected DocumentBuilder docBuilder;
    protected Document doc;
    protected Element rootNode;

    private final static String SCRIPT_AVAILABILITY = "script_availability";
    private final static String SCRIPT_RESPONSE_TIME = "script_responsetime";
    private final static String SCRIPT_MESSAGE = "script_message";
    private static final String CUSTOM_DC_ERROR_MESSAGE = "custom_dc_error_message";
    private static final String CUSTOM_DC_ERROR_CODE = "custom_dc_error_code";
    private static final String ERROR = "error";

    private String operationStatus = "SUCCESS";
    private SAPConnection connection = null;

    /**
     * Loaded by name and run in this order; each class needs a no-argument constructor and must
     * implement SAPMetricCollector, otherwise only its own entry fails and is logged.
     */
    private static final String[] COLLECTORS = {
        "com.calvodex.eum.sap.datacollection.collectors.SystemInfoCollector",
        "com.calvodex.eum.sap.datacollection.collectors.WorkProcessCollector",
        "com.calvodex.eum.sap.datacollection.collectors.CCMSMetricCollector",
        "com.calvodex.eum.sap.datacollection.collectors.StatusCollector",
        "com.calvodex.eum.sap.datacollection.collectors.UpdateRequestCollector",
        "com.calvodex.eum.sap.datacollection.collectors.LockCollector",
        "com.calvodex.eum.sap.datacollection.collectors.AlertCollector",
        "com.calvodex.eum.sap.datacollection.collectors.QueueCollector",
        "com.calvodex.eum.sap.datacollection.collectors.BackgroundJobCollector",
        "com.calvodex.eum.sap.datacollection.collectors.JobErrorLogCollector",
        "com.calvodex.eum.sap.datacollection.collectors.ProcessChainCollector",
    };

    @Override
    public HashMap discover(Hashtable config) {
        // Runs a full collection and discards its map, then builds a new map from the same
        // document and status.
        startDatacollection(config);
        return getResponseInMap();
    }

    @Override
    public HashMap startDatacollection(Hashtable config) {
        try {
            // Reset because the instance is reused across runs; setDCError switches it to FAILED
            // and lowers availability to 0.
            operationStatus = "SUCCESS";
            createDocument();
            rootNode.setAttribute("availability", String.valueOf(1));
            rootNode.setAttribute("ct", String.valueOf(config.get("ct")));
            // mid, locid and mt must be present: toString on a missing key throws
            // NullPointerException, which the generic catch reports as a connection failure.
            rootNode.setAttribute("mid", config.get("mid").toString());
            rootNode.setAttribute("locid", config.get("locid").toString());
            rootNode.setAttribute("mt", config.get("mt").toString());

            // Fail fast with a meaningful error if the JCo classes are not available
            try {
                // A missing JCo jar would otherwise surface later as NoClassDefFoundError, an
                // Error that the Exception handlers below would not catch.
                Class.forName("com.sap.conn.jco.JCo");
            } catch (ClassNotFoundException e) {
                String msg = "sapjco3 native library not found in java.library.path. Host: "
                        + config.get("host") + " - " + e.getMessage();
                throw new SAPConnectionException(Constants.SAP_JCO_MISSING,
                        "am.webclient.discovery.agent.unabletoconnect.message", "0", msg, e);
            }

            Properties props = new Properties();
            // putAll copies non-String values too, such as the CHILD_IDS object that SAPConnection
            // reads with get.
            props.putAll(config);

            connectToSAP(props);
            collectData(props);

        } catch (SAPConnectionException sce) {
            EUMLog.log("DEBUG", "SAP: Data collection failed with SAP connection exception. " + sce.getMessage());
            setDCError(sce.getAvailability(), sce.getI18nKey(), sce.getErrorCode(), sce.getMessage());
        } catch (Exception exc) {
            EUMLog.log("DEBUG", "SAP: Unexpected exception during data collection. " + exc.getMessage());
            setDCError("0", "am.webclient.sap.dc.connection.failure", Constants.SAP_CONNECTION_FAILURE, exc.getMessage());
        } finally {
            closeConnection();
        }
        return getResponseInMap();
    }

    /**
     * The response time covers connect only, including the destination ping. It is written
     * together with script_availability 0 only when connect returns normally.
     */
    private void connectToSAP(Properties props) throws Exception {
        connection = new SAPConnection(props);
        long start = System.currentTimeMillis();
        connection.connect();
        long responseTime = System.currentTimeMillis() - start;
        rootNode.setAttribute(SCRIPT_AVAILABILITY, "0");
        rootNode.setAttribute(SCRIPT_RESPONSE_TIME, String.valueOf(responseTime));
    }

    private void collectData(Properties props) {
        try {
            // A false logon returns before the logoff below runs; an exception from logon goes to
            // the outer catch, after which logoff is still attempted.
            if (!SAPSession.logon(connection, "XAL")) {
                rootNode.setAttribute("xal_logon_error", "XAL logon failed");
                return;
            }

            for (String collectorClassName : COLLECTORS) {
                try {
                    // Each collector writes into the same doc and rootNode; a failing collector is
                    // logged and the loop moves on, keeping earlier results in the document.
                    SAPMetricCollector collector = (SAPMetricCollector) Class.forName(collectorClassName)
                            .getDeclaredConstructor().newInstance();
                    long start = System.currentTimeMillis();
                    collector.collect(connection, doc, rootNode);
                    long elapsed = System.currentTimeMillis() - start;
                    EUMLog.log("DEBUG", "SAP: " + collector.getName() + " completed in " + elapsed + "ms.");
                } catch (Exception e) {
                    EUMLog.log("DEBUG", "SAP: " + collectorClassName + " failed: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Exception during data collection. " + e.getMessage());
        }

        SAPSession.logoff(connection, "XAL");
    }

    /**
     * Called from finally on every path; nulling the field keeps a later run from closing a stale
     * connection.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Overwrites the success attributes: availability 0, response time -1, the raw message, the
     * localized text looked up from i18nKey, and the numeric code as a string.
     */
    private void setDCError(String scriptAvailability, String i18nKey, int errorCode, String rawMessage) {
        operationStatus = "FAILED";
        rootNode.setAttribute("availability", String.valueOf(0));
        rootNode.setAttribute(SCRIPT_AVAILABILITY, scriptAvailability);
        rootNode.setAttribute(SCRIPT_RESPONSE_TIME, "-1");
        rootNode.setAttribute(SCRIPT_MESSAGE, rawMessage != null ? rawMessage : "");
        rootNode.setAttribute(CUSTOM_DC_ERROR_MESSAGE, FormatUtil.getString(i18nKey));
        rootNode.setAttribute(CUSTOM_DC_ERROR_CODE, ERROR);
        rootNode.setAttribute("error_code", String.valueOf(errorCode));
    }

    /**
     * Creates a new document per run, so attributes of a previous run are not carried over; on
     * failure doc and rootNode keep their previous values.
     */
    protected void createDocument() {
        try {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Exception creating XML document. " + e.getMessage());
        }
    }

    /**
     * On a transform failure the partial or empty writer content is returned instead of throwing.
     */
    protected String getResponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAP: Exception converting doc to XML. " + e.getMessage());
        }
        return sw.toString();
    }

    /**
     * OperationStatus is SUCCESS or FAILED; xmlResponse holds the indented XML.
     */
    protected HashMap<String, String> getResponseInMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("OperationStatus", operationStatus);
        map.put("xmlResponse", getResponseInXml());
        return map;
    }
}
