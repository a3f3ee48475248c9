/*
 * Opens and tears down one SAP JCo client session built from agent properties, and runs RFC
 * functions over it. connect registers one process-wide in-memory destination provider and stores
 * this connection's JCo settings under a name built from host, system, client, user and resource
 * id. It then resolves the destination, begins a stateful context and pings it, and later
 * getFunction and execute calls all run on that context. close ends the context and drops the
 * provider entry, while JCo errors during connect become SAPConnectionException with an error
 * code, message key and availability flag.
 */
package com.calvodex.eum.sap.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class SAPConnection implements AutoCloseable {

    private JCoDestination destination;
    private JCoRepository repository;
    private String destinationName;

    private final String host;
    private final String client;
    private final String systemNumber;
    private final String username;
    private final String password;
    private final String language;
    private final String routerString;
    private final String resourceId;
    private final JSONObject childIds;

    /**
     * Both stay null until setSapServerTime is called; this class only stores them.
     */
    private String sapServerDate = null;
    private String sapServerTime = null;

    /**
     * Shared by every SAPConnection in the process: JCo accepts one registered
     * DestinationDataProvider, so all instances add and remove their own named entries in this
     * single map.
     */
    private static final InMemoryDestinationProvider DESTINATION_PROVIDER = new InMemoryDestinationProvider();
    private static boolean providerRegistered = false;

    /**
     * Properties.getProperty returns null for non-String values, which is why CHILD_IDS is read
     * with get and cast; a value that is not a JSONObject makes the constructor throw
     * ClassCastException.
     */
    public SAPConnection(Properties props) {
        this.host = props.getProperty("HostName");
        this.client = props.getProperty("Client");
        this.systemNumber = props.getProperty("SystemNumber");
        this.username = props.getProperty("UserName");
        this.password = props.getProperty("Password");
        this.language = props.getProperty("language", "EN");
        this.routerString = props.getProperty("RouterString");
        this.resourceId = props.getProperty("mid", "");
        // null when the server did not send CHILD_IDS.
        this.childIds = (JSONObject) props.get("CHILD_IDS");
    }

    /**
     * Must succeed before getFunction, execute or getRepository are used, since destination and
     * repository stay null until then. Each failure branch runs cleanup before rethrowing, so a
     * failed connect leaves no provider entry and no open context behind.
     */
    public void connect() throws Exception {
        try {
            registerProvider();
            destinationName = buildDestinationName();
            Properties jcoProps = buildJCoProperties();
            // Equal connection parameters give the same name, so this put replaces any existing
            // entry under it.
            DESTINATION_PROVIDER.addDestination(destinationName, jcoProps);
            destination = JCoDestinationManager.getDestination(destinationName);
            repository = destination.getRepository();
            // Beginning the context binds later execute calls to one connection, so the XMI logon
            // session and the function calls that follow share server-side state until close ends
            // it.
            JCoContext.begin(destination);
            // The ping makes an unreachable host or a bad logon fail here, inside the JCoException
            // mapping, instead of on the first function call.
            destination.ping();
            EUMLog.log("DEBUG", "SAP connection established. Host: " + host + ", Client: " + client + ", ResourceID: " + resourceId);
        } catch (UnsatisfiedLinkError e) {
            cleanup();
            String msg = "sapjco3 native library not found in java.library.path. Host: " + host + " - " + e.getMessage();
            EUMLog.log("DEBUG", msg);
            throw new SAPConnectionException(Constants.SAP_JCO_MISSING,
                    "am.webclient.discovery.agent.unabletoconnect.message", "0", msg, e);
        } catch (JCoException e) {
            cleanup();
            throw buildSAPConnectionException(e);
        } catch (Exception e) {
            cleanup();
            String msg = "Unexpected error connecting to SAP. Host: " + host + " - " + e.getMessage();
            EUMLog.log("DEBUG", msg);
            throw new SAPConnectionException(Constants.SAP_CONNECTION_FAILURE,
                    "am.webclient.discovery.agent.unabletoconnect.message", "0", msg, e);
        }
    }

    /**
     * Maps the JCo error group to an error code, message key and availability flag. Only group 103
     * switches to the authentication message key; group 102 and the default keep availability "1",
     * and every other listed group sets "0". For example, a group-103 logon error yields
     * SAP_AUTHENTICATION_FAILURE, the host.authentication key, availability "0", and a description
     * naming host, client and user, followed by the JCo message.
     */
    private SAPConnectionException buildSAPConnectionException(JCoException e) {
        int errorCode;
        String i18nKey = "am.webclient.discovery.agent.unabletoconnect.message";
        String scriptAvailability = "1";
        String description;
        switch (e.getGroup()) {
            case 102:
                errorCode = Constants.SAP_CONNECTION_FAILURE;
                description = "SAP communication error (network/host unreachable). Host: " + host
                        + ", SystemNumber: " + systemNumber;
                break;
            case 103:
                errorCode = Constants.SAP_AUTHENTICATION_FAILURE;
                i18nKey = "am.webclient.discovery.host.authentication.text";
                scriptAvailability = "0";
                description = "SAP logon failure (bad credentials). Host: " + host
                        + ", Client: " + client + ", User: " + username;
                break;
            case 104:
                errorCode = Constants.SAP_ABAP_RUNTIME_FAILURE;
                scriptAvailability = "0";
                description = "SAP ABAP runtime failure (system failure/short dump). Host: " + host;
                break;
            case 105:
                errorCode = Constants.SAP_FUNCTION_CALL_EXCEPTION;
                scriptAvailability = "0";
                description = "SAP function call process/application exception. Host: " + host;
                break;
            case 108:
                errorCode = Constants.SAP_ILLEGAL_EXCEPTION;
                scriptAvailability = "0";
                description = "SAP internal JCo runtime exception. Host: " + host;
                break;
            case 122:
                errorCode = Constants.SAP_CONVERSION_FAILED;
                scriptAvailability = "0";
                description = "SAP Java-to-ABAP type conversion failed. Host: " + host;
                break;
            case 126:
                errorCode = Constants.SAP_ABAP_EXCEPTION;
                scriptAvailability = "0";
                description = "SAP ABAP exception raised during RFC/BAPI. Host: " + host;
                break;
            case 131:
                errorCode = Constants.SAP_ILLEGAL_ARGUMENT;
                scriptAvailability = "0";
                description = "SAP illegal argument passed to JCo API. Host: " + host;
                break;
            case 136:
                errorCode = Constants.SAP_ILLEGAL_STATE;
                scriptAvailability = "0";
                description = "SAP illegal state - JCo object used in invalid lifecycle state. Host: " + host;
                break;
            default:
                errorCode = Constants.SAP_JCO_UNKNOWN_ERROR;
                description = "Unknown SAP JCo error (group: " + e.getGroup() + "). Host: " + host;
        }
        String fullMsg = description + " - " + e.getMessage();
        EUMLog.log("DEBUG", fullMsg);
        return new SAPConnectionException(errorCode, i18nKey, scriptAvailability, fullMsg, e);
    }

    /**
     * The name is uppercased before the lookup, so bapi_xmi_logon and BAPI_XMI_LOGON resolve
     * alike; a null template means the server has no such function and becomes a RuntimeException.
     */
    public JCoFunction getFunction(String name) throws Exception {
        JCoFunctionTemplate ft = repository.getFunctionTemplate(name.toUpperCase());
        if (ft == null) {
            throw new RuntimeException("Function " + name + " not found on SAP server " + host);
        }
        return ft.getFunction();
    }

    public void execute(JCoFunction function) throws JCoException {
        function.execute(destination);
    }

    /**
     * TYPE "S" or an empty TYPE counts as success, and any other type, such as "E" or "W", returns
     * false. Any exception while reading RETURN, for example from a function without that
     * structure, lands in the catch.
     */
    public static boolean isSuccess(JCoFunction function) {
        try {
            JCoStructure ret = function.getExportParameterList().getStructure("RETURN");
            String type = ret.getString("TYPE");
            return type.isEmpty() || "S".equals(type);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "No RETURN structure on function: " + e.getMessage());
            // return true when RETURN is absent
            return true;
        }
    }

    /**
     * Returns an empty string rather than null when RETURN cannot be read, so callers can append
     * it to log text directly.
     */
    public static String getReturnMessage(JCoFunction function) {
        try {
            return function.getExportParameterList().getStructure("RETURN").getString("MESSAGE");
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Failed to get RETURN MESSAGE: " + e.getMessage());
            return "";
        }
    }

    public JCoDestination getDestination() { return destination; }
    public JCoRepository getRepository() { return repository; }
    public String getHost() { return host; }
    public String getClient() { return client; }
    public String getSystemNumber() { return systemNumber; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }

    /**
     * Returns the value stored under the given key in CHILD_IDS,
     * or {@code null} when CHILD_IDS was not supplied.
     */
    public Object getChildIds(String childName) {
        if (childIds == null) {
            EUMLog.log("DEBUG", "CHILD_IDS not present in props for resourceId: "
                    + resourceId + " \u2014 server may not have sent it");
            return null;
        }
        // JSONObject.get throws JSONException when the key is missing, so a present CHILD_IDS
        // without childName fails instead of returning null.
        return childIds.get(childName);
    }

    public void setSapServerTime(String date, String time) {
        this.sapServerDate = date;
        this.sapServerTime = time;
    }

    public String getSapServerDate() { return sapServerDate; }

    public String getSapServerTime() { return sapServerTime; }

    /**
     * Unlike cleanup, ends the context without checking isStateful. A failure there is logged and
     * does not stop the provider entry from being removed. A second close finds destination null
     * and skips the end call.
     */
    @Override
    public void close() {
        try {
            if (destination != null) {
                JCoContext.end(destination);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Error ending JCo context: " + e.getMessage());
        }

        if (destinationName != null) {
            DESTINATION_PROVIDER.removeDestination(destinationName);
        }

        destination = null;
        repository = null;
        EUMLog.log("DEBUG", "SAP connection closed. Host: " + host + ", ResourceID: " + resourceId);
    }

    /**
     * Used on connect failures; ends a begun context, drops the provider entry and references but
     * leaves destinationName set.
     */
    private void cleanup() {
        try {
            // The isStateful check avoids ending a context when the failure happened before
            // JCoContext.begin ran.
            if (destination != null && JCoContext.isStateful(destination)) {
                JCoContext.end(destination);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Error ending JCo context: " + e.getMessage());
        }
        if (destinationName != null) {
            DESTINATION_PROVIDER.removeDestination(destinationName);
        }
        destination = null;
        repository = null;
    }

    /**
     * Example: host h1, system 00, client 100, user U and mid 7 give SAP_h1_00_100_U_7;
     * connections with identical values share one provider entry.
     */
    private String buildDestinationName() {
        return "SAP_" + host + "_" + systemNumber + "_" + client + "_" + username + "_" + resourceId;
    }

    /**
     * A pool capacity of 0 keeps no idle connections pooled, and peak_limit caps concurrent
     * connections to this destination at 40. The router entry is added only for a non-empty
     * RouterString.
     */
    private Properties buildJCoProperties() {
        Properties p = new Properties();
        p.setProperty("jco.client.ashost", host);
        p.setProperty("jco.client.client", client);
        p.setProperty("jco.client.user", username);
        p.setProperty("jco.client.passwd", password);
        p.setProperty("jco.client.sysnr", systemNumber);
        p.setProperty("jco.client.lang", language);

        p.setProperty("jco.destination.pool_capacity",           "0");
        p.setProperty("jco.destination.peak_limit",              "40");
        p.setProperty("jco.destination.max_get_client_time",     "30000");
        p.setProperty("jco.destination.expiration_time",         "90000");
        p.setProperty("jco.destination.expiration_check_period", "10000");
        p.setProperty("jco.client.idle_timeout",                 "120");
        p.setProperty("jco.client.connection_timeout",           "60000");

        if (routerString != null && !routerString.isEmpty()) {
            p.setProperty("jco.client.saprouter", routerString);
        }

        return p;
    }

    /**
     * Static and synchronized, so concurrent connects register at most once; the Environment check
     * also skips registration when a provider is already installed, since JCo rejects a second
     * one.
     */
    private static synchronized void registerProvider() {
        if (!providerRegistered && !Environment.isDestinationDataProviderRegistered()) {
            Environment.registerDestinationDataProvider(DESTINATION_PROVIDER);
            providerRegistered = true;
        }
    }

    // ---- Inner classes ----

    private static class InMemoryDestinationProvider implements DestinationDataProvider {
        /**
         * Keyed by destination name; all access is synchronized because connections on different
         * threads add, remove and read entries.
         */
        private final Map<String, Properties> destinations = new HashMap<>();

        synchronized void addDestination(String name, Properties props) {
            destinations.put(name, props);
        }

        synchronized void removeDestination(String name) {
            destinations.remove(name);
        }

        /**
         * Returns the stored Properties object itself; a missing name throws instead of returning
         * null, so a destination removed by close or cleanup cannot be resolved again.
         */
        @Override
        public synchronized Properties getDestinationProperties(String name) {
            Properties p = destinations.get(name);
            if (p == null) {
                throw new RuntimeException("JCo destination not found: " + name);
            }
            return p;
        }

        @Override
        public void setDestinationDataEventListener(DestinationDataEventListener listener) {
            // no-op: destination change events are not supported
        }

        @Override
        public boolean supportsEvents() {
            return false;
        }
    }
}
