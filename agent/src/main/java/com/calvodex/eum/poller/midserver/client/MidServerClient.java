/*
 * Keeps track of which mid server the agent should talk to. When the class loads, the config
 * holder reads the properties file once. If ENABLED is true, it records the primary host, port and
 * protocol and the comma-separated fallback list, builds the base URL, and passes the primary's
 * host and port to ServerAgentConstants.setProxyDetails. The first getInstance call then starts
 * one background watcher thread. Every five minutes that thread asks the primary, then each
 * fallback, for its info JSON; it replaces the shared primary, protocol, URL and fallback list,
 * passes the proxy details again and rewrites the file. Callers read the current values through
 * the singleton's getters, which read volatile fields.
 */
package com.calvodex.eum.poller.midserver.client;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.midserver.client.exception.MidServerDisabledException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidServerClient {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile MidServerClient instance;

    /**
     * Pause in milliseconds between watcher passes; 300000 ms is five minutes.
     */
    private static final long MID_SERVER_CLIENT_WATCHER_TASK_FREQUENCY = 300000L;

    /**
     * Both timeouts are in milliseconds and apply to each server tried, so one unresponsive server
     * can hold a pass for about 30 s to connect plus 30 s waiting for data.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    private static final int READ_TIMEOUT = 30000;

    /**
     * Read once when the class loads; if the eum.home system property is not set, string
     * concatenation makes CONFIG_FILE start with the text null.
     */
    private static final String EUM_HOME = System.getProperty("eum.home");

    public static final String CONFIG_FILE = EUM_HOME + File.separator + "conf" + File.separator + "midserverclient.config";

    private static final String MID_SERVER_INFO_URL_PATH = "/local/midserver/info/";

    /**
     * Static initializers run in textual order, so this must stay below EUM_HOME and CONFIG_FILE:
     * constructing it reads the file at class initialization, before any getInstance call.
     */
    private static final MidServerClientConfig MID_SERVER_CLIENT_CONFIG = new MidServerClientConfig();
    public static final String MID_SERVER_CLIENT_CONFIG_URL = "/local/midserver/info/";

    public static final String LOGGER_MODULE = "MIDSERVER_CLIENT";

    /**
     * Runs once, through getInstance; the watcher starts only when the file said ENABLED=true, so
     * a disabled client never polls.
     */
    private MidServerClient() {
        if (MID_SERVER_CLIENT_CONFIG.isMidServerEnabled()) {
            log("Mid server enabled. Initiating mid server client watcher");
            MidServerClientWatcher.schedule();
        }
    }


    /**
     * Shared state for the whole class, written by loadProps during class initialization and
     * afterwards by the watcher thread, and read by the public getters. The fields the watcher
     * changes are volatile so readers on other threads see new values; midServerEnabled, host and
     * port are set only at load.
     */
    private static class MidServerClientConfig {

        private boolean midServerEnabled;
        private String host;
        private volatile String protocol;
        private int port;
        private volatile String url;
        private volatile MidServerInfo primaryMidServer;

        /**
         * Starts empty and loadProps appends the parsed entries; the watcher later assigns a fresh
         * list instead of editing this one.
         */
        private volatile List<MidServerInfo> availableMidServers = new LinkedList<>();

        /**
         * Any failure while loading, including a missing file, is logged and swallowed; a missing
         * file fails before midServerEnabled is set, so the client stays disabled.
         */
        private MidServerClientConfig() {
            try {
                loadProps();  // load properties on startup
            } catch (Exception exception) {
                EUMLog.log("Exception reading mid server config properties from config file:" + CONFIG_FILE + "\nException : " + Util.getStackTrace(exception));
                log("Exception reading mid server config properties from config file:" + CONFIG_FILE + "\nException : " + Util.getStackTrace(exception));
            }
        }

        private Properties readConf() throws Exception {
            // try-with-resources closes the stream even when load throws.
            try (FileInputStream fis = new FileInputStream(CONFIG_FILE)) {
                Properties configuration = new Properties();
                configuration.load(fis);
                return configuration;
            }
        }

        private void loadProps() throws Exception {
            Properties configuration = readConf();
            // Any value other than true, ignoring case, gives false, and then no other key is
            // read.
            midServerEnabled = Boolean.parseBoolean(configuration.getProperty("ENABLED", "false"));
            if (midServerEnabled) {
                host = configuration.getProperty("HOST");
                protocol = configuration.getProperty("PROTOCOL");
                // PORT must be present and numeric when enabled; otherwise parseInt throws, the
                // rest of this method is skipped and the constructor's catch logs it.
                port = Integer.parseInt(configuration.getProperty("PORT"));
                String availableMidServersStr = configuration.getProperty("AVAILABLE_MID_SERVERS");

                log("Mid server client config file read successfully. Mid server enabled: " + midServerEnabled
                        + ", host: " + host + ", port: " + port + ", available mid servers: " + availableMidServersStr);

                // Each entry must be exactly host:port. For a:8080,b:9090,c this adds a:8080 and
                // b:9090 and skips c; an entry like d:x throws in parseInt, is logged and skipped
                // without stopping the loop.
                if (availableMidServersStr != null && !availableMidServersStr.isEmpty()) {
                    String[] midServerArray = availableMidServersStr.split(",");
                    for (String midServer : midServerArray) {
                        try {
                            String[] hostPort = midServer.split(":");
                            if (hostPort.length == 2) {
                                availableMidServers.add(new MidServerInfo(hostPort[0], Integer.parseInt(hostPort[1])));
                            }
                        } catch (Exception exception) {
                            log("Exception while parsing mid server available from config file. Exception: " + Util.getStackTrace(exception));
                        }
                    }
                }
                url = protocol + "://" + host + ":" + port;
                primaryMidServer = new MidServerInfo(host, port);
                // Set proxy details in ServerAgentConstants
                ServerAgentConstants.setProxyDetails(primaryMidServer.getHost(), "" + primaryMidServer.getPort(), "", "");
            }
        }

        private boolean isMidServerEnabled() {
            return midServerEnabled;
        }

        public MidServerInfo getPrimaryMidServer() {
            return primaryMidServer;
        }

        private String getMidServerUrl() {
            return url;
        }
    }

    // This task keeps running and updates host and port
    private static class MidServerClientWatcher extends Thread {

        // flag to make sure Mid Server Client Watcher task will be running only one at any point of time
        private static volatile boolean isRunning = false;
        /**
         * Set to the wall-clock time when each sleep ends.
         */
        private static long lastRunTime;
        /**
         * The thread that actually executes run(); the watcher object is handed to it as a
         * Runnable, so Thread.currentThread() inside run() is this thread.
         */
        private static Thread taskThread;

        @Override
        public void run() {
            // Loops until isRunning is false or the thread is interrupted; the first fetch happens
            // as soon as the thread starts, and every pass, successful or not, ends with the sleep
            // in finally.
            while (isRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    // connect with mid server and fetch primary and available mid server details and run this taks in defined interval
                    JSONObject midServerDetails =  getMidServerDetails();
                    StringBuilder availableMidServersSB = new StringBuilder();
                    // set primary and available mid server details in midserverclient.config file
                    if (midServerDetails != null && midServerDetails.has("primaryMidServer")) {
                        // Update the MidServerConfig with new values
                        MID_SERVER_CLIENT_CONFIG.protocol = midServerDetails.getString("protocol");

                        // getString, getJSONObject and getInt throw if a key is missing or of the
                        // wrong type; that ends the pass in the outer catch, and fields assigned
                        // before the throw keep their new values.
                        JSONObject JSONPrimaryMidServer = midServerDetails.getJSONObject("primaryMidServer");
                        MID_SERVER_CLIENT_CONFIG.primaryMidServer = new MidServerInfo(JSONPrimaryMidServer.getString("host"), JSONPrimaryMidServer.getInt("port"));
                        MID_SERVER_CLIENT_CONFIG.url = MID_SERVER_CLIENT_CONFIG.protocol + "://" + MID_SERVER_CLIENT_CONFIG.primaryMidServer.getHost() + ":" + MID_SERVER_CLIENT_CONFIG.primaryMidServer.getPort();
                        // Set proxy details in ServerAgentConstants
                        ServerAgentConstants.setProxyDetails(MID_SERVER_CLIENT_CONFIG.primaryMidServer.getHost(), "" + MID_SERVER_CLIENT_CONFIG.primaryMidServer.getPort(), "", "");

                        // Filled locally and assigned in one step below, so readers of
                        // availableMidServers never see a half-filled list.
                        LinkedList<MidServerInfo> midServerInfos = new LinkedList<>();
                        JSONArray JSONAvailableMidServers = midServerDetails.getJSONArray("availableMidServers");
                        for (int iterator = 0; iterator < JSONAvailableMidServers.length(); iterator++) {
                            // The cast throws ClassCastException if an element is not a JSON
                            // object, ending this pass in the outer catch.
                            JSONObject availMidServer = (JSONObject) JSONAvailableMidServers.get(iterator);
                            String host = availMidServer.getString("host");
                            int port = availMidServer.getInt("port");
                            // Also builds the file form, e.g. a:8080,b:9090, with the trailing
                            // comma trimmed below; an empty array leaves it empty.
                            availableMidServersSB.append(host).append(":").append(port).append(",");
                            midServerInfos.add(new MidServerInfo(host, port));
                        }

                        // remove the last comma
                        if (availableMidServersSB.length() > 0 && availableMidServersSB.charAt(availableMidServersSB.length() - 1) == ',') {
                            availableMidServersSB.deleteCharAt(availableMidServersSB.length() - 1);
                        }
                        // Store the updated list
                        MID_SERVER_CLIENT_CONFIG.availableMidServers = midServerInfos;

                        // Update the file with new host and port
                        try (FileOutputStream fileOutputStream = new FileOutputStream(CONFIG_FILE)) {
                            // Opening the stream truncates the file, which then holds only the
                            // five keys from getProperties; a write failure is logged, but the
                            // in-memory update above still stands.
                            Properties properties = getProperties(availableMidServersSB);
                            properties.store(fileOutputStream, "Mid Server Client Configuration");
                        } catch (Exception exception) {
                            log("Updating mid server response to  mid server client config file failed. Exception: " + Util.getStackTrace(exception));
                        }
                    } else {
                        log("Mid server response does not contain primary mid server details. Response: " + midServerDetails);
                        // The finally block still runs before the next fetch, so the thread sleeps
                        // one full interval and then tries again.
                        continue;
                    }
                } catch (Exception exception) {
                    // Logged three times: once without a module, once under AGENT and once under
                    // this client's module.
                    EUMLog.log("Exception in Mid Server Client Watcher, so monitoring may fail : " + Util.getStackTrace(exception));
                    EUMLog.log("AGENT", "Exception in Mid Server Client Watcher, so monitoring may fail : " + Util.getStackTrace(exception));
                    log("Exception in Mid Server Client Watcher, so monitoring may fail : " + Util.getStackTrace(exception));
                } finally {
                    log("Running - Mid Server Client Watcher task");
                    try {
                        Thread.sleep(MID_SERVER_CLIENT_WATCHER_TASK_FREQUENCY);  // Execution frequency, currently every 5 minutes
                    } catch (InterruptedException exception) {
                        log("Exception in Mid Server Client Watcher Sleep: " + Util.getStackTrace(exception));
                        throw new RuntimeException(exception);
                    }
                    lastRunTime = System.currentTimeMillis();
                }
            }
        }

        /**
         * Returns the parsed info JSON or throws. It tries the current primary first. A connect
         * failure, timeout or non-200 status there sends control to the outer catch, which tries
         * each fallback in list order and stops at the first that answers 200 with valid JSON.
         */
        private JSONObject getMidServerDetails() throws Exception{
            HttpURLConnection connection = null;
            JSONObject midServerDetails = null;
            int responseCode = -1;
            try {
                log("Fetching mid server details from mid server : " + MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getHost() + ":" + MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getPort());
                connection = createConnection(MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getHost(), MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getPort());
                // getResponseCode is what opens the connection and sends the GET, so connect
                // failures and timeouts surface here.
                responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    log("Failed to connect to mid server. Response code: " + responseCode);
                    throw new Exception("Failed to connect to mid server. Response code: " + responseCode);
                }
                // Lines are joined without separators, which leaves JSON meaning unchanged because
                // newlines between tokens are only whitespace.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    log("Mid server response : " + response);
                    midServerDetails = new JSONObject(response.toString());
                } catch (Exception exception) {
                    // A read or parse failure is only logged; midServerDetails stays null, so this
                    // method throws and run() retries after the interval.
                    log("Error while reading mid server response", exception);
                }
            } catch (Exception exception) {
                // check other available mid servers in sequence, we need at least one mid server to connect to
                log("Exception while connecting to mid server : " + MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getHost() + ":" + MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getPort() + "\n" + Util.getStackTrace(exception));
                log("Retrying to connect to other available mid servers");
                // Releases the primary's connection before the variable is reused for fallbacks.
                closeConnection(connection);
                // Reads the list the watcher last stored, or the list from the file before the
                // first successful pass.
                for (MidServerInfo midServerInfo : MID_SERVER_CLIENT_CONFIG.availableMidServers) {
                    // skip primary mid server as we already tried it
                    if (midServerInfo.getHost().equals(MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getHost())
                            && midServerInfo.getPort() == MID_SERVER_CLIENT_CONFIG.getPrimaryMidServer().getPort()) {
                        log("Skipping primary mid server in retry because already tried : " + midServerInfo.getHost() + ":" + midServerInfo.getPort());
                        continue;
                    }
                    try {
                        log("Fetching mid server details from available mid server : " + midServerInfo.getHost() +  ":" + midServerInfo.getPort());
                        connection = createConnection(midServerInfo.getHost(), midServerInfo.getPort());
                        responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new Exception("Failed to connect to mid server. Response code: " + responseCode);
                        }
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            StringBuilder response = new StringBuilder();
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            log("Mid server response : " + response);
                            // Unlike the primary path, a parse failure here reaches the catch
                            // below, so the next fallback is tried.
                            midServerDetails = new JSONObject(response.toString());
                        }
                        // Reached only after a successful parse, so midServerDetails is non-null
                        // when the loop stops here.
                        break;
                    } catch (Exception exceptionBroken) {
                        log("Exception while connecting to mid server : " + midServerInfo.getHost() + ":" + midServerInfo.getPort() + "\n" + Util.getStackTrace(exceptionBroken));
                        continue;
                    }  finally {
                        closeConnection(connection);
                    }
                }
            } finally {
                closeConnection(connection);
            }
            // Null here means the primary's body could not be read or parsed, every fallback
            // failed, or the list held only the primary.
            if (midServerDetails == null) {
                log("All mid server connection attempts failed.");
                throw new Exception("All mid server connection attempts failed.");
            } else {
                return midServerDetails;
            }
        }

        private void closeConnection(HttpURLConnection connection) {
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * openConnection only prepares the request and nothing is sent until getResponseCode; the
         * scheme comes from the current protocol, which the watcher may have changed since
         * startup.
         */
        private HttpURLConnection createConnection(String host, int port) throws Exception {
            // set path to mid server json
            URL url = new URL(MID_SERVER_CLIENT_CONFIG.protocol + "://" + host + ":" + port + MID_SERVER_CLIENT_CONFIG_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Set timeouts
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            return connection;
        }

        /**
         * ENABLED is written from the current flag, which is true whenever the watcher runs,
         * because only the constructor starts it and only when enabled. Properties.store escapes
         * the colons in the host:port list and load undoes that, so the list reads back unchanged.
         */
        private Properties getProperties(StringBuilder availableMidServersSB) {
            Properties properties = new Properties();
            properties.setProperty("PROTOCOL", MID_SERVER_CLIENT_CONFIG.protocol);
            properties.setProperty("HOST", MID_SERVER_CLIENT_CONFIG.primaryMidServer.getHost());
            properties.setProperty("PORT", String.valueOf(MID_SERVER_CLIENT_CONFIG.primaryMidServer.getPort()));
            properties.setProperty("ENABLED", String.valueOf(MID_SERVER_CLIENT_CONFIG.isMidServerEnabled()));
            properties.setProperty("AVAILABLE_MID_SERVERS", availableMidServersSB.toString());
            return properties;
        }

        /**
         * Called from the constructor, which getInstance runs at most once under the class lock;
         * the isRunning check keeps a second call from starting another thread.
         */
        private static void schedule() {
            if (!isRunning) {
                log("Scheduling Mid Server Client Watcher task");
                isRunning = true;
                taskThread = new Thread(new MidServerClientWatcher());
                taskThread.start();
            }
        }
    }


    // MidServerClient, MidServerClientConfig and MidServerClientWatcher help to keep track of the current mid server
    // Thread safe singleton instance
    public static MidServerClient getInstance() {
        // The unlocked read skips the lock once the instance exists; the second check inside stops
        // two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MidServerClient.class) {
                if (instance == null) {
                    instance = new MidServerClient();
                }
            }
        }
        return instance;
    }

    public boolean isMidServerEnabled() {
        return MID_SERVER_CLIENT_CONFIG.isMidServerEnabled();
    }

    /**
     * Returns the URL built when the file was loaded; the watcher rebuilds it whenever it updates
     * protocol and primaryMidServer.
     */
    public String getMidServerUrl() throws MidServerDisabledException {
        // Throws rather than returning null when disabled, so callers must handle
        // MidServerDisabledException.
        if (isMidServerEnabled()) {
            return MID_SERVER_CLIENT_CONFIG.getMidServerUrl();
        } else {
            throw new MidServerDisabledException("[Mid Server Client] : Mid Server is not enabled");
        }
    }

    /**
     * Null when disabled, since protocol is only set when ENABLED was true; unlike
     * getMidServerUrl, there is no enabled check here.
     */
    public String getMidServerProtocol() {
        return MID_SERVER_CLIENT_CONFIG.protocol;
    }

    /**
     * Null when disabled, for the same reason as the protocol.
     */
    public MidServerInfo getPrimaryMidServer() {
        return MID_SERVER_CLIENT_CONFIG.primaryMidServer;
    }

    /**
     * Returns the list object itself, not a copy; the watcher replaces it by assigning a new list
     * rather than editing it.
     */
    public List<MidServerInfo> getAvailableMidServers() {
        return MID_SERVER_CLIENT_CONFIG.availableMidServers;
    }

    /**
     * Shorthand for the two-argument form with no throwable.
     */
    public static void log(String message) {
        log(message, null);
    }

    /**
     * Every message goes to the MIDSERVER_CLIENT module with a [Mid-Server-Client] prefix; a
     * non-null throwable adds its stack trace.
     */
    public static void log(String message, Throwable throwable) {
        if (throwable == null) {
            EUMLog.log(MidServerClient.LOGGER_MODULE, "[Mid-Server-Client] "+ message); 
        } else {
            EUMLog.log(MidServerClient.LOGGER_MODULE, "[Mid-Server-Client] "+ message + " Exception : " + Util.getStackTrace(throwable));
        }
    }

}
