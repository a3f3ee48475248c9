/*
 * Runs one monitoring poll against an MCP server and turns the outcome into a result map and an
 * XML report. The server is reached either by HTTP POST of JSON-RPC bodies or through a child
 * process that speaks newline-delimited JSON on its standard streams. startDatacollection runs the
 * steps in order: parseConfiguration fills the instance fields, isValidConfiguration gates the
 * run, and doDataCollection performs initialize, tools/list, resources/list, prompts/list and then
 * the configured tool calls, keeping each reply in one MCPApiResponse. Availability and errorCode
 * are shared state that every step may set, and the first failure usually ends the sequence.
 * buildResponseMap then folds the per-tool results into those fields through getResponseInXml and
 * copies everything into the returned map.
 */
package com.calvodex.eum.mcp.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.mcp.util.MCPConstants;
import com.calvodex.eum.mcp.util.MCPJsonRpcUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.GeckoPropsConfig;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.ParameterForwarding;
import com.calvodex.eum.util.ResponseValidationUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCPApiDataCollector implements DiscoveryInterface {

    /**
     * Shared by every instance; it is handed to the HTTP client only when request logging is
     * turned on by the "log" setting.
     */
    private static final Logger LOGGER = Logger.getLogger("URL");

    private String monitorId = "-1";
    private boolean isDiscovery = false;
    private String mcpServerUrl = "";

    /**
     * Holds the connect timeout passed to the HTTP client in milliseconds; for stdio it is also
     * the per-reply read deadline in sendStdioRequest.
     */
    private Duration connectionTimeout = MCPConstants.LIFETIME;
    /**
     * Overwritten in parseConfiguration from "sotimeout"; when that key is absent the fallback is
     * the already-parsed connection timeout in seconds, not this initial value.
     */
    private Duration socketIdleTimeout = MCPConstants.DEFAULT_READ_TIMEOUT;
    /**
     * Never reassigned in the shown code; sendMCPRequest sends it to the client as the "dctimeout"
     * property in milliseconds.
     */
    private Duration lifetime = MCPConstants.LIFETIME;

    private String locationId = "1";
    private String collectionTime = "";
    private String userId = "";
    private String apiKey = "";

    /* Logging and Remote Agent Fields ---- */
    private boolean printLogs = false;
    private boolean remoteAgent = Boolean.FALSE;
    private String clusterName = "";
    private String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    private String postUrl = "site24x7.com";
    private String authToken = null;

    /* Proxy Fields ---- */
    private String proxyHost = null;
    private int proxyPort = -1;

    private boolean restrictPrivateIP = true;

    /* Result metrics */
    private String resolvedIp = "";
    /**
     * 1 means up and 0 means down; every change goes through updateAvailability together with
     * errorCode, and getResponseInXml may still lower it from the last tool step.
     */
    private int availability = 1;
    /**
     * Zero means no error is recorded yet; fetch and getResponseInXml only write a new code while
     * this is zero, so the first recorded cause is kept.
     */
    private int errorCode = 0;
    /**
     * Stays -1 until the finally block of doDataCollection stores the elapsed milliseconds, so a
     * run rejected by isValidConfiguration reports -1.
     */
    private long responseTime = -1;
    private String clientToUse = "5";

    /**
     * Every entry is copied into the result map last among the scalar keys, so a key here would
     * replace one set earlier in buildResponseMap.
     */
    private final Map<String, String> metricsMap = new LinkedHashMap<>();
    /**
     * Gives each JSON-RPC request of one instance a distinct id: initialize takes 1, the three
     * list calls take 2, 3 and 4, and tool calls continue from 5.
     */
    private final AtomicInteger requestIdGenerator = new AtomicInteger(1);

    // Server info
    private String serverName = "";
    private String serverVersion = "";
    private String protocolVersion = "";
    private String capabilities = "";

    // Entity counts
    private int toolsCount = -1;
    private int resourcesCount = -1;
    private int promptsCount = -1;

    // Tool execution
    private long toolExecutionTime = 0;
    private MCPApiResponse mcpApiResponse = null;

    // Logging
    private final StringBuilder logBuffer = new StringBuilder();

    /**
     * Compared with 1 in sendMCPRequest: 1 becomes the property value AVAILABLE and any other
     * number becomes UNAVAILABLE; locationCurrentStatus works the same way.
     */
    private int currentstatus = 1;
    private int locationCurrentStatus = 1;

    private boolean encodeRequestParams = true;

    /**
     * Five MiB, 5 * 1024 * 1024 = 5242880 bytes, passed to the client as the maximum download
     * size.
     */
    private long downloadLimit = 5 * 1024 * 1024;

    /**
     * Twice the download limit, 10485760; sendMCPRequest passes it on only when it is above 1024.
     */
    private int gzipExtractLimit = (int) (2 * downloadLimit);

    private boolean isChallengeBasedBasicAuth = true;
    private String context = null;

    private String sslProtocols = null;

    private boolean useSNI = true;

    /**
     * Passed unchanged to setUseIPV6; getResponseInXml also reads the value 0 to decide whether to
     * run an extra DNS lookup for the MoConfig block.
     */
    private int ip_type = 2;

    private String forcedIPs = null;

    /**
     * sendMCPRequest raises any limit below 100 to 100 outside the ObjectHolder mode; the value -1
     * is left untouched.
     */
    private int redirectionLimit = 10;

    private boolean isProxyRequired = false;
    private boolean isProbeProxyRequired = false;
    private String httpVersion = "5";
    private boolean isTroubleRCA = false;
    private boolean ignoreTrust = false;
    private boolean ignoreHostnameVerification = false;
    private String proxyUsername;
    private String proxyPassword;
    private HttpClientInterface httpClientInterface = null;
    private JSONArray toolsConfig = null;
    private String headerNames;
    private String headerValues;
    private String headersDelimitter;

    private boolean isPollNow = false;

    private boolean isMOConfigNeeded = false;

    /**
     * Collects named events for the init, fetch and tool phases; only events are added in the
     * shown code.
     */
    private EventTimeline eventTimeline = new EventTimeline();

    private boolean isNetworkSanityCheckNeeded = true;

    /**
     * Raw "sequence" entries from the configuration; index i here matches index i of toolsConfig
     * and of the ToolResults, which getResponseInXml relies on to read each step's "tid".
     */
    private List<Hashtable> mcpTools = null;

    private boolean htmlRCA = false;

    private boolean performanceRca = false ;
    private String dfsBlockId = null;
    private String dfsFilePath = null;
    /**
     * Built once per class; sendMCPRequest copies it into a new LinkedList for every request, so
     * per-request custom headers are never added to this shared list.
     */
    private static final List<NVPair> DEFAULT_HEADERS = new ArrayList<NVPair>() {{
        add(new NVPair("Content-Type", "application/json"));
        add(new NVPair("Accept", "application/json"));
    }};
    private String recheckFn;
    /**
     * Only the exact value "stdio" selects the child-process path; any other value, including an
     * unknown one, uses HTTP.
     */
    private String transport = "http";
    private JSONObject stdioCommand = null;
    /**
     * Set by startStdioProcess together with the writer and reader below, and released by
     * stopStdioProcess during cleanUp.
     */
    private Process stdioProcess = null;
    private BufferedWriter stdioWriter = null;
    private BufferedReader stdioReader = null;

    /**
     * Set only by getMcpTools; when true doDataCollection stops right after tools/list, so the
     * resource, prompt and tool steps are skipped.
     */
    private boolean fetchToolsAlone = false;

    /**
     * Read from the top-level "ploc" key; without it no tool is called and getResponseInXml emits
     * no STEP elements.
     */
    private boolean toolExecution = false;

    /**
     * HTTP status of the initialize call, or URL_READ_TIME_OUT after a socket timeout; -1 means
     * none was recorded or the network-down branch reset it.
     */
    private int responsecode = -1;

    /**
     * Carries values pulled from one tool's reply into the argument templates of later tools
     * through ParameterForwarding.
     */
    private Map<String,String> extractedData = new HashMap<>();

    /**
     * Effective URL of the initialize reply after redirects; written into the refererUrl
     * attribute, trimmed, with null handled by Util.trim.
     */
    private String refererUrl;

    /**
     * Marks the run as discovery, which adds a "discovery" connection property and a discovery
     * attribute in the XML, then runs the normal collection.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Runs one full poll and always returns a map: on an invalid configuration the map carries the
     * 5006 error set by isValidConfiguration and no connection is tried.
     */
    @Override
    public HashMap<String, String> startDatacollection(Hashtable config) {

        parseConfiguration(config);

        if (!isValidConfiguration()) {
            return buildResponseMap();
        }

        // All exceptions are handled inside, so execution always reaches the network check and the
        // map building below.
        doDataCollection();
        if (ObjectHolder.isSite24x7() && isNetworkSanityCheckNeeded) {
            // A network-type failure while the probe's own network is down is reported as 2104
            if ((availability == 0 || responsecode == Constants.URL_READ_TIME_OUT) && (String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                    || String.valueOf(responsecode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))
                    && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                // The recorded cause is replaced and the HTTP status is reset to -1, so the report
                // blames the probe's network instead of the monitored server.
                updateAvailability(0, Constants.DC_S247_NETWORK_ERROR);
                responsecode = -1;
            } else if (!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                NetworkSanityChecker.getInstance().notifyNetworkUp();
            }
        }

        return buildResponseMap();
    }

    /**
     * Reads run settings from the top-level table and connection settings from the first
     * "sequence" entry; with no or an empty sequence both come from the top-level table. A null
     * config leaves every field at its default.
     */
    private void parseConfiguration(Hashtable config) {
        if(config==null) return;
        mcpTools = (List<Hashtable>) config.get("sequence");
        Hashtable mcpConfig=config;
        // Only the first step supplies the URL, timeouts, TLS, proxy and header settings; later
        // steps contribute only their tool name, arguments and checks in the loop below.
        if(mcpTools!=null&&!mcpTools.isEmpty()){
             mcpConfig = mcpTools.get(0);
        }

        monitorId = Util.getProperty(config, "mid", "-1");
        locationId = Util.getProperty(config, "locid", "1");
        userId = Util.getProperty(config, "uid", null);
        apiKey = Util.getProperty(config, "api", apiKey);
        collectionTime = Util.getProperty(config, "ct", String.valueOf(System.currentTimeMillis()));
        printLogs = Util.parseInt(Util.getProperty(config, "log", "0"), 0) == 1;
        remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        clusterName = Util.getProperty(config, "s247CN", clusterName);
        // The host from "postUrl" is placed between the https scheme and a fixed path, replacing
        // the initial value of idcLocUrl.
        idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata";
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", "" + currentstatus));
        locationCurrentStatus = Util.parseInt(Util.getProperty(config, "locStatus", ""), locationCurrentStatus);
        isProxyRequired = Util.getBooleanProperty(config, "isProxyRequired", isProxyRequired);
        isProbeProxyRequired = Util.getBooleanProperty(mcpConfig, "probeproxy", isProbeProxyRequired);
        if (isProxyRequired) {
            proxyHost = Util.getProperty(mcpConfig, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(mcpConfig, "proxyPort", "" + proxyPort));
            proxyUsername = Util.getProperty(mcpConfig, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(mcpConfig, "proxyPassword", proxyPassword);
        }
        // Applied after the per-monitor proxy block, so the agent-wide proxy settings win when
        // both flags are set; Integer.parseInt throws if the agent port is not numeric.
        if(isProbeProxyRequired){
            proxyHost = ServerAgentConstants.getProxyHost();
            proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
            proxyUsername = ServerAgentConstants.getProxyUser();
            proxyPassword = ServerAgentConstants.getProxyPwd();
        }

        // The same context string is given to the HTTP client and later to shutdown in cleanUp,
        // tying the connection to this monitor.
        context = "MCP-" + monitorId;
        mcpServerUrl = Util.getProperty(mcpConfig, "a", "");
        // "t" is in seconds; a missing or unparseable value keeps the current timeout, so with the
        // LIFETIME default the value round-trips through toSeconds.
        connectionTimeout = Duration.ofSeconds(Util.parseInt(Util.getProperty(mcpConfig, "t",  null),(int)connectionTimeout.toSeconds()));
        socketIdleTimeout = Duration.ofSeconds(Util.parseInt(Util.getProperty(mcpConfig, "sotimeout", null ),(int)connectionTimeout.toSeconds()));
        isChallengeBasedBasicAuth = Util.getBooleanProperty(mcpConfig, "chalngBasicAuth", isChallengeBasedBasicAuth);
        useSNI = Util.getBooleanProperty(mcpConfig, "use_sni", Boolean.TRUE);
        ip_type = Util.getIntProperty(mcpConfig, "ip_type", ip_type);
        forcedIPs = Util.getProperty(mcpConfig, "forced_ips", forcedIPs);
        httpVersion = Util.getProperty(mcpConfig, "httpv", httpVersion);
        locationCurrentStatus = Util.parseInt(Util.getProperty(config, "locStatus", ""), locationCurrentStatus);
        ignoreTrust = Util.getBooleanValue(Util.getProperty(mcpConfig, "ignoreTrust", ""), ignoreTrust);
        ignoreHostnameVerification = Util.getBooleanValue(Util.getProperty(mcpConfig, "ignoreHost", ""), ignoreHostnameVerification);
        isTroubleRCA = Util.getBooleanValue(Util.getProperty(config, "troublerca", null), isTroubleRCA);
        encodeRequestParams = Util.getBooleanValue(Util.getProperty(mcpConfig, "encodeRequestParams", ""), Boolean.TRUE);
        gzipExtractLimit = Util.parseInt(Util.getProperty(mcpConfig, "gzipExtractLimit", null), gzipExtractLimit );
        transport = Util.getProperty(mcpConfig, "transport", transport);

        // The command is a JSON object with "command" and optional "args" and "env", read later by
        // startStdioProcess; malformed JSON throws here, outside any catch in this method.
        String commandJson = Util.getProperty(mcpConfig, "command", null);
        if (Util.isNotEmpty(commandJson)) {
            stdioCommand = new JSONObject(commandJson);
        }

        restrictPrivateIP = Util.getBooleanValue(Util.getProperty(mcpConfig, "restrictPrivateIP", "true"), restrictPrivateIP);
        clientToUse = Util.getProperty(mcpConfig, "http", clientToUse);
        headerNames = Util.getProperty(mcpConfig, "hn", headerNames);
        headerValues = Util.getProperty(mcpConfig, "hv", headerValues);
        headersDelimitter = Util.getProperty(mcpConfig, "hd", headersDelimitter);
        addLog("Configuration parsed - transport: " + transport + ", URL: " + mcpServerUrl + ", timeout: " + connectionTimeout + "s");
        recheckFn = Util.getProperty(mcpConfig, "recheckFn", recheckFn);
        isMOConfigNeeded = Util.getBooleanValue(Util.getProperty(mcpConfig, "moConfig", "false"), isMOConfigNeeded);
        toolExecution = Util.getBooleanValue(Util.getProperty(config, "ploc", "false"), toolExecution);
        // Rebuilt on every call, one JSON object per sequence entry in the same order, holding
        // only the keys that entry actually sets.
        toolsConfig = new JSONArray();
        if (mcpTools != null && mcpTools.size() > 0) {
            for (Hashtable mcpTool : mcpTools) {
                JSONObject toolConfig = new JSONObject();
                String temp;
                temp = Util.getProperty(mcpTool, "targs", null);
                if(Util.isNotEmpty(temp))
                    toolConfig.put("args", new JSONObject(temp));
                temp = Util.getProperty(mcpTool, "tn", null);
                if(Util.isNotEmpty(temp))
                    toolConfig.put("name", temp);
                temp = Util.getProperty(mcpTool, "rt", null);
                if(Util.isNotEmpty(temp))
                    toolConfig.put("response_type", temp);
                // Each content check stores its text together with a severity; a missing or
                // unparseable alert number becomes 0 before parseToSeverities converts it.
                temp = Util.getProperty(mcpTool, "jxpath", null);
                if(Util.isNotEmpty(temp)) {
                    toolConfig.put("jxpath", temp );
                    toolConfig.put("jxpath_alert", Constants.SEVERITIES.parseToSeverities(Util.parseInt(Util.getProperty(mcpTool, "jxpath_alert", "0" ),0 )));
                }
                temp = Util.getProperty(mcpTool,"acc",null);
                if(Util.isNotEmpty(temp)) {
                    toolConfig.put("acc", temp );
                    toolConfig.put("acc_alert", Constants.SEVERITIES.parseToSeverities(Util.parseInt(Util.getProperty(mcpTool, "acc_alert", "0" ),0 )));
                }
                temp = Util.getProperty(mcpTool,"ucc",null);
                if(Util.isNotEmpty(temp)) {
                    toolConfig.put("ucc", temp );
                    toolConfig.put("ucc_alert", Constants.SEVERITIES.parseToSeverities(Util.parseInt(Util.getProperty(mcpTool, "ucc_alert", "0")  ,0 )));
                }
                temp = Util.getProperty(mcpTool,"regex",null);
                if(Util.isNotEmpty(temp)) {
                    toolConfig.put("regex", temp);
                    toolConfig.put("regex_alert", Constants.SEVERITIES.parseToSeverities(Util.parseInt(Util.getProperty(mcpTool, "regex_alert", "0" ),0 )));
                }
                temp = Util.getProperty(mcpTool,"keyword_case",null);
                if(Util.isNotEmpty(temp))
                    toolConfig.put("keyword_case", temp );
                temp = Util.getProperty(mcpTool,"dv",null);
                // Stores a ParameterForwarding object rather than text; doDataCollection reads it
                // back by casting the value of "dv".
                if(Util.isNotEmpty(temp))
                    toolConfig.put("dv", ParameterForwarding.getInstance(temp));
                toolsConfig.put(toolConfig);
            }
        }
    }

    /**
     * Runs the MCP conversation in a fixed order: initialize, tools/list, resources/list,
     * prompts/list, then each configured tool. A null list reply returns early with the error
     * already set by fetch, and the finally block always records the elapsed time and releases the
     * process or client.
     */
    private void doDataCollection() {
        long startTime = System.currentTimeMillis();
        try {
            if (!initializeMCPConnection()) {
                return;
            }
            // The HTTP path sends each call as a separate POST through a new client, while stdio
            // reuses the child process started during initialize.
            String response = fetch("tools/list", "tools");
            mcpApiResponse.setToolResponseSize(response == null ? -1L : response.length());
            if (response == null)
                return;
            mcpApiResponse.setToolsResponse(new JSONObject(response));
            // getMcpTools needs only the tool list, which is already stored, so the remaining
            // calls are skipped.
            if(fetchToolsAlone)
                return;
            response = fetch("resources/list", "resources");
            mcpApiResponse.setResourceResponseSize(response == null ? -1L : response.length());
            if (response == null)
                return;
            mcpApiResponse.setResourceResponse(new JSONObject(response));
            response = fetch("prompts/list", "prompts");
            mcpApiResponse.setPromptResponseSize(response == null ? -1L : response.length());
            if (response == null)
                return;
            mcpApiResponse.setPromptResponse(new JSONObject(response));
            // Tools run in sequence order; a failed tool stops the loop, so later tools get no
            // ToolResult at all.
            if (toolExecution && toolsConfig != null) {
                for (int i = 0; i < toolsConfig.length(); i++) {
                    JSONObject toolConfig = toolsConfig.getJSONObject(i);
                    String toolName = toolConfig.optString("name");
                    ParameterForwarding parameterForwarding = null;
                    // Values extracted from earlier tools are loaded first and then substituted
                    // into this tool's argument text, which is parsed back into a JSON object; for
                    // the first tool extractedData is still empty.
                    if(toolConfig.opt("dv")!=null) {
                        parameterForwarding = (ParameterForwarding) toolConfig.get("dv");
                        if (!extractedData.isEmpty())
                            parameterForwarding.loadExtractedData(extractedData);
                        String argument = toolConfig.optString("args");
                        if (Util.isNotEmpty(argument)) {
                            toolConfig.put("args", new JSONObject(parameterForwarding.replacedValue(argument)));
                        }
                    }
                    // setError here comes before the call; executeTool sets the error again from
                    // the call's outcome, writing 0 on success.
                    ToolResult toolResult = mcpApiResponse.addNextTool(toolName);
                    if (!mcpApiResponse.isToolAvailable(toolName)) {
                        toolResult.setError(5009, "Tool not found");
                    }
                    boolean toolStatus = executeTool(toolConfig, toolResult);
                    if (!proceedToNextTool(toolStatus)) {
                        break;
                    }
                    // Content checks use the first element of result.content and its "text"; a
                    // reply without a result object or with an empty content array skips the
                    // checks and the extraction.
                    String toolResponseContent = toolResult.getToolResponse();
                    if (Util.isNotEmpty(toolResponseContent)) {
                        JSONObject temp = new JSONObject(toolResponseContent);
                        JSONObject resultObj = temp.optJSONObject("result");
                        JSONArray contentArr = resultObj != null ? resultObj.optJSONArray("content") : null;
                        if (contentArr != null && contentArr.length() > 0) {
                            toolResponseContent = contentArr.getJSONObject(0).optString("text");
                            if (Util.isNotEmpty(toolResponseContent)) {
                                String responseType = toolConfig.optString("response_type");
                                // "T" runs keyword and regex checks on the text, "J" runs JSON
                                // path checks and "X" runs XPath checks; any other type runs no
                                // check.
                                if (responseType.equals("T")) {
                                    String acc = toolConfig.optString("acc");
                                    // The acc check asks for equality and ucc the opposite;
                                    // doResponseCheck returns null without checking once
                                    // availability is no longer 1.
                                    if (Util.isNotEmpty(acc))
                                        toolResult.setFailedAcc(doResponseCheck(toolResponseContent, acc, true, toolConfig.optBoolean("keyword_case")), (Constants.SEVERITIES) toolConfig.get("acc_alert"));
                                    String ucc = toolConfig.optString("ucc");
                                    if (Util.isNotEmpty(ucc))
                                        toolResult.setFailedUcc(doResponseCheck(toolResponseContent, ucc, false, toolConfig.optBoolean("keyword_case")), (Constants.SEVERITIES) toolConfig.get("ucc_alert"));
                                    String regex = toolConfig.optString("regex");
                                    if (Util.isNotEmpty(regex) && Util.doRegExCheck(regex, toolResponseContent, logBuffer))
                                        toolResult.setFailedRegex(regex, (Constants.SEVERITIES) toolConfig.get("regex_alert"));
                                } else if (responseType.equals("J")) {
                                    String paths = toolConfig.optString("jxpath");
                                    // A path list starting with "[" is parsed as a JSON array;
                                    // otherwise the single expression is wrapped, so "$.items"
                                    // becomes ["$.items"].
                                    JSONArray tempArray = paths.trim().startsWith("[") ? new JSONArray(paths) : new JSONArray().put(paths);
                                    String failedString = Util.doJSONCheck(toolResponseContent, tempArray, logBuffer);
                                    if (Util.isNotEmpty(failedString)) {
                                        toolResult.setFailedJpath(failedString, (Constants.SEVERITIES) toolConfig.get("jxpath_alert"));
                                    }
                                } else if (responseType.equals("X")) {
                                    String paths = toolConfig.optString("jxpath");
                                    JSONArray tempArray = paths.trim().startsWith("[") ? new JSONArray(paths) : new JSONArray().put(paths);
                                    String failedString = ResponseValidationUtil.doXMLCheck(toolResponseContent, tempArray, logBuffer);
                                    if (Util.isNotEmpty(failedString)) {
                                        toolResult.setFailedXpath(failedString, (Constants.SEVERITIES) toolConfig.get("jxpath_alert"));
                                    }
                                }
                                if (toolResult.isHtmlRca()) {
                                    htmlRCA = true;
                                }
                                // The variables of this reply replace extractedData, so the next
                                // tool sees what this tool produced.
                                if (parameterForwarding != null){
                                    parameterForwarding.extractAllVariables(toolResponseContent);
                                    extractedData = parameterForwarding.getExtractedData();
                                }
                            } else {
                                toolResult.setError(5010, "Empty tool response content");
                            }
                        }
                    }
                }
                // The zipped replies are stored only when some tool asked for an HTML RCA and the
                // location is currently up; the returned block id and file path later become the
                // dfsbid and dfsfp XML attributes.
                if (htmlRCA && locationCurrentStatus == 1) {
                    HashMap dfsConfig = new HashMap();
                    dfsConfig.put("mid", monitorId);
                    dfsConfig.put("uid", userId);
                    dfsConfig.put("apiKey", apiKey);
                    dfsConfig.put("locationId", locationId);
                    dfsConfig.put("collectionTime", collectionTime);
                    dfsConfig.put("response", mcpApiResponse.getMcpResponseZip());
                    dfsConfig.put("remoteAgent", remoteAgent);
                    dfsConfig.put("clusterName", clusterName);
                    dfsConfig.put("dfsTTL", 24);
                    dfsConfig.put("idcLocUrl", idcLocUrl);
                    dfsConfig.put("reCheckResponse", Boolean.TRUE);
                    dfsConfig.put("monitorType", "PORT");
                    try {
                        HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, logBuffer);
                        if (dfsResponse != null) {
                            dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId", null);
                            dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);
                        }
                    } catch (NullPointerException | InvalidParameterException e) {
                        addLog("Exception while storing file in DFS : " + e.getMessage());
                    }
                }
                // Returns early from the try; the finally block below still records the response
                // time and runs cleanUp.
                return;
            }
        } catch (Exception e) {
            // Only the error code is set here; availability keeps whatever value the earlier steps
            // left.
            errorCode = Constants.DC_CONNECT_ERR;
            addLog("Exception during data collection: " + Util.getStackTrace(e));
        } finally {
            responseTime = System.currentTimeMillis() - startTime;
            cleanUp();
        }
    }

    private boolean isStdioTransport() {
        return "stdio".equals(transport);
    }

    /**
     * Sends the JSON-RPC initialize request and creates mcpApiResponse from the reply; returns
     * true only when the transport succeeded and the reply has no JSON-RPC error. Every failure
     * path sets availability to 0 with its own code.
     */
    private boolean initializeMCPConnection() {
        String initRequest = MCPJsonRpcUtil.buildInitializeRequest(requestIdGenerator.getAndIncrement());
        addLog("Sending initialize request: " + initRequest);
        try {
            // startStdioProcess records its own error code on failure, but availability stays
            // untouched on that path.
            if (isStdioTransport()) {
                if (!startStdioProcess()) return false;
                String responseString = sendStdioRequest(initRequest);
                if (responseString == null) {
                    updateAvailability(0, 5003);
                    return false;
                }
                // The transport worked, so availability is set to up before the body is checked; a
                // JSON-RPC error in the body sets it back to 0 with code 5003.
                updateAvailability(1, 0);
                mcpApiResponse = new MCPApiResponse();
                mcpApiResponse.setInitResponse(new JSONObject(responseString));
                if (MCPJsonRpcUtil.hasError(new JSONObject(responseString))) {
                    updateAvailability(0, 5003);
                    addLog("Initialize failed");
                    return false;
                }
                return true;
            } else {
                eventTimeline.addEvent("mcp.init", new String[]{mcpServerUrl});
                Response response = sendMCPRequest(initRequest);
                // The status, resolved IP and effective URL are kept before the status check, so
                // they are reported even when initialize is rejected.
                responsecode =  response.getStatusCode();
                resolvedIp = response.getIP();
                refererUrl = response.getEffectiveURL();
                // Only 200 and 201 are accepted; 204 or a 3xx reply that the client did not follow
                // counts as an HTTP error.
                if (responsecode!=200 && responsecode!= 201) {
                    updateAvailability(0, Constants.HTTP_ERROR);
                    return false;
                }
                updateAvailability(1, 0);
                String responseString = new String(response.getData());
                if (responseString == null) return false;
                addDebugLog("Initialize response: " + response);

                mcpApiResponse = new MCPApiResponse();
                mcpApiResponse.setInitResponse(new JSONObject(responseString));
                mcpApiResponse.setDomainIps(response.getDomainIps());
                mcpApiResponse.loadTimeMetrics(response);
                if (MCPJsonRpcUtil.hasError(new JSONObject(responseString))) {
                    updateAvailability(0, 5003);
                    addLog("Initialize failed");
                    return false;
                }
                return true;
            }
        } catch (SocketTimeoutException e) {
            updateAvailability(0, Constants.DC_CONNECT_ERR);
            responsecode=Constants.URL_READ_TIME_OUT;
        } catch (UnsupportedOperationException e){
            updateAvailability(0, Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED);
        } catch (Exception e) {
            updateAvailability(0, Constants.DC_CONNECT_ERR);
        }
        return false;
    }

    /**
     * Sends a parameterless list request and returns the raw reply text or null. On HTTP the
     * status code is stored on mcpApiResponse before a non-2xx code is turned into an exception.
     * arrayKey is used only in log messages.
     */
    private String fetch(String method, String arrayKey) {
        String responseString = null;
        try {
            String request = MCPJsonRpcUtil.buildRequest(method, null, requestIdGenerator.getAndIncrement());
            eventTimeline.addEvent("mcp.fetch.start", new String[]{method});
            if (isStdioTransport()) {
                responseString = sendStdioRequest(request);
            }
            else {
                    Response response = sendMCPRequest(request);
                    // Unlike initializeMCPConnection, a null Response is handled here by recording
                    // a failed event and falling through to the null-reply branch.
                    if(response != null) {
                        long statusCode = response.getStatusCode();
                        responseString = new String(response.getData());
                        eventTimeline.addEvent("mcp.fetch.response", new String[]{String.valueOf(statusCode), String.valueOf(responseString.length())});
                        if ("tools/list".equals(method)) {
                            mcpApiResponse.setToolResponseCode(statusCode);
                        } else if ("resources/list".equals(method)) {
                            mcpApiResponse.setResourceResponseCode(statusCode);
                        } else if ("prompts/list".equals(method)) {
                            mcpApiResponse.setPromptResponseCode(statusCode);
                        }
                        if (statusCode != 200 && statusCode != 201) {
                            throw new Exception("HTTP error code: " + statusCode);
                        }
                    }
                    else {
                        eventTimeline.addEvent("mcp.fetch.failed", new String[]{});
                    }
            }
            if (responseString != null) {
                return responseString;
            }
            else {
                addLog("Failed to list " + arrayKey + ": null response");
                // The method decides the code: tools/list gives 5001, resources/list 5003 and
                // prompts/list 5002, applied only when nothing earlier set an error code.
                if (this.errorCode == 0) {
                    int errorCode = 5001;
                    switch (method) {
                        case "tools/list":
                            errorCode = 5001;
                            break;
                        case "resources/list":
                            errorCode = 5003;
                            break;
                        case "prompts/list":
                            errorCode = 5002;
                            break;
                    }
                    updateAvailability(0, errorCode);
                }
                return responseString;
            }
        } catch (Exception e) {
            addLog("Exception listing " + arrayKey + ": " + e.getMessage());
            // A non-2xx status thrown above also ends here, so it is reported as DC_CONNECT_ERR
            // unless an earlier error is already stored.
            if (this.errorCode == 0) {
                updateAvailability(0, Constants.DC_CONNECT_ERR);
            }
        }
        return responseString;
    }

    /**
     * Sends one tools/call request and records payload, reply, timing, error and token estimates
     * on toolResult. Returns true only when the reply parses as JSON and carries no JSON-RPC
     * error; any exception, including a null HTTP response, becomes error 5004 with the exception
     * message.
     */
    private boolean executeTool(JSONObject toolConfig, ToolResult toolResult) {
        boolean toolStatus = false;
        String toolName = toolConfig.getString("name");
        try {
            addLog("Preparing to execute tool: " + toolName);
            // A tool config without "args" passes null, leaving the argument handling to
            // buildToolCallRequest.
            JSONObject requestJson = MCPJsonRpcUtil.buildToolCallRequest(toolName,toolConfig.optJSONObject("args" ), requestIdGenerator.getAndIncrement());
            toolResult.setToolPayload(requestJson.toString());
            addLog("Executing tool: " + toolName + " with args: " + toolConfig);
            eventTimeline.addEvent("mcp.tool.exe.start", new String[]{toolName});
            if (isStdioTransport()) {
                // The stdio path measures the round trip itself, while the HTTP path takes the
                // time reported by the client's Response.
                long toolStart = System.currentTimeMillis();
                String responseString = sendStdioRequest(requestJson.toString());
                toolResult.setExecutionTime(System.currentTimeMillis() - toolStart);
                eventTimeline.addEvent("mcp.tool.exe.end", new String[]{String.valueOf(toolResult.getExecutionTime())});
                if (responseString == null) {
                    toolResult.setError(5004, "Null response from stdio");
                    return false;
                }
                JSONObject responseJson = new JSONObject(responseString);
                toolResult.setToolResponse(responseString);
                toolStatus = !MCPJsonRpcUtil.hasError(responseJson);
                if (toolStatus) {
                    toolResult.setError(0, "");
                } else {
                    toolResult.setError(5004, MCPJsonRpcUtil.getContent(responseJson));
                }
                // Token counts are estimated from the text of the request and of the reply using
                // the shared mcpApiResponse.
                toolResult.setPromptTokens(mcpApiResponse.estimateTokens(requestJson.toString()));
                toolResult.setCompletionTokens(mcpApiResponse.estimateTokens(responseString));
            }
            else{
                    Response response = sendMCPRequest(requestJson.toString());
                    toolResult.setExecutionTime(response.getResponseTime());
                    String responseString = new String(response.getData());
                    JSONObject responseJson = new JSONObject(responseString);
                    toolResult.setToolResponse(responseString);
                    toolStatus = !MCPJsonRpcUtil.hasError(responseJson);
                    if (toolStatus) {
                        toolResult.setError(0, "");
                    } else {
                        toolResult.setError(5004, MCPJsonRpcUtil.getContent(responseJson));
                    }
                    toolResult.setPromptTokens(mcpApiResponse.estimateTokens(requestJson.toString()));
                    toolResult.setCompletionTokens(mcpApiResponse.estimateTokens(responseString));
            }
        } catch (Exception e) {
            addLog("Exception on tool(" +toolName+ ") execution: " + e.getMessage());
            toolResult.setError(5004, e.getMessage());
        }
        return toolStatus;
    }

    /**
     * Starts the configured command with its arguments and extra environment, and opens a line
     * writer to its stdin and a reader on its stdout. Returns false and sets DC_CONNECT_ERR if the
     * command is missing, the start fails or the process has already exited.
     */
    private boolean startStdioProcess() {
        try {
            String command = stdioCommand.getString("command");
            List<String> cmdList = new ArrayList<>();
            cmdList.add(command);
            if (stdioCommand.has("args")) {
                JSONArray args = stdioCommand.getJSONArray("args");
                for (int i = 0; i < args.length(); i++) {
                    cmdList.add(args.getString(i));
                }
            }
            addLog("Starting stdio process: " + cmdList);
            ProcessBuilder pb = new ProcessBuilder(cmdList);
            // Standard error stays separate, so stdout carries only JSON-RPC lines and stderr text
            // cannot break the reply parsing.
            pb.redirectErrorStream(false);
            // Entries are added to the environment the builder starts with, replacing inherited
            // variables of the same name; getString throws on a non-string value.
            if (stdioCommand.has("env")) {
                JSONObject envVars = stdioCommand.getJSONObject("env");
                Map<String, String> env = pb.environment();
                for (String key : envVars.keySet()) {
                    env.put(key, envVars.getString(key));
                }
            }
            stdioProcess = pb.start();
            stdioWriter = new BufferedWriter(new OutputStreamWriter(stdioProcess.getOutputStream()));
            stdioReader = new BufferedReader(new InputStreamReader(stdioProcess.getInputStream()));
            // Only a process that dies before this check is caught; a later exit is found by the
            // isAlive checks in sendStdioRequest.
            if (!stdioProcess.isAlive()) {
                errorCode = Constants.DC_CONNECT_ERR;
                addLog("Stdio process exited immediately with code: " + stdioProcess.exitValue());
                return false;
            }
            addLog("Stdio process started, PID: " + stdioProcess.pid());
            return true;
        } catch (Exception e) {
            errorCode = Constants.DC_CONNECT_ERR;
            addLog("Failed to start stdio process: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes one request line and reads one reply line, using ready() and a 10 ms sleep instead of
     * a blocking read so the deadline can be enforced. Returns null with error 5005 on timeout, or
     * DC_CONNECT_ERR if the process died or an I/O error occurred.
     */
    private String sendStdioRequest(String jsonRequest) {
        try {
            if (stdioProcess == null || !stdioProcess.isAlive()) {
                addLog("Stdio process not running");
                return null;
            }
            addDebugLog("Stdio request: " + jsonRequest);
            // The protocol is newline-delimited, so newLine ends the message and flush pushes it
            // to the child at once.
            stdioWriter.write(jsonRequest);
            stdioWriter.newLine();
            stdioWriter.flush();
            // Example: a 10 s connection timeout gives a deadline of now + 10000 ms, shared by all
            // characters of this reply.
            long timeoutMs = connectionTimeout.toMillis();
            long deadline = System.currentTimeMillis() + timeoutMs;

            StringBuilder responseBuilder = new StringBuilder();
            while (true) {
                if (stdioReader.ready()) {
                    int ch = stdioReader.read();
                    // End of stream ends the line as well, so a process that closes stdout after a
                    // partial line still returns what was read.
                    if (ch == -1 || ch == '\n') {
                        break;
                    }
                    // Dropping carriage returns lets CRLF line endings from the child produce the
                    // same text as LF.
                    if (ch != '\r') {
                        responseBuilder.append((char) ch);
                    }
                    continue;
                }
                // Checked only while no character is ready, so a reply still streaming in keeps
                // being read even past the deadline.
                if (System.currentTimeMillis() > deadline) {
                    addLog("Stdio read timeout after " + timeoutMs + "ms");
                    errorCode = 5005;
                    return null;
                }
                if (!stdioProcess.isAlive()) {
                    addLog("Stdio process died while waiting for response");
                    errorCode = Constants.DC_CONNECT_ERR;
                    return null;
                }
                Thread.sleep(10);
            }
            String responseLine = responseBuilder.toString();
            addDebugLog("Stdio response: " + responseLine);
            return responseLine;
        } catch (Exception e) {
            addLog("Stdio communication error: " + e.getMessage());
            errorCode = Constants.DC_CONNECT_ERR;
            return null;
        }
    }

    /**
     * Closes both streams first so the child sees end of input, then asks it to exit and waits up
     * to 5 s before killing it; close failures are ignored so the process is still stopped.
     */
    private void stopStdioProcess() {
        if (stdioWriter != null) {
            try {
                stdioWriter.close();
            } catch (Exception e) {
            }
        }
        if (stdioReader != null) {
            try {
                stdioReader.close();
            } catch (Exception e) {
            }
        }
        // A thread interrupt during the wait kills the process forcibly instead of leaving it
        // running.
        if (stdioProcess != null && stdioProcess.isAlive()) {
            stdioProcess.destroy();
            try {
                if (!stdioProcess.waitFor(5, TimeUnit.SECONDS)) {
                    stdioProcess.destroyForcibly();
                    addLog("Stdio process forcibly destroyed");
                }
            } catch (InterruptedException e) {
                stdioProcess.destroyForcibly();
            }
        }
    }

    /**
     * Creates a new HTTP client for every request, configures timeouts, TLS, redirects, proxy and
     * headers, and POSTs the JSON body. The resolved IP is captured in the finally block even when
     * the POST throws, so a failed call can still report it.
     */
    private Response sendMCPRequest(String jsonRequest) throws Exception {
        // The field is replaced on every call, so cleanUp shuts down only the client of the latest
        // request.
        httpClientInterface = new HttpConnection5(mcpServerUrl);
        clientToUse = Util.trim(clientToUse);
        httpClientInterface.setContext(context);
        if (printLogs) {
            httpClientInterface.setLogger(LOGGER);
        }
        // The connect timeout goes over in milliseconds while the socket timeout goes in seconds,
        // matching the two setter signatures.
        httpClientInterface.setTimeout(connectionTimeout.toMillis());
        httpClientInterface.setSOTimeOut((int) socketIdleTimeout.toSeconds());
        Properties urlProp = new Properties();
        if (currentstatus == 1) {
            urlProp.put("currentstatus", "AVAILABLE");
        } else {
            urlProp.put("currentstatus", "UNAVAILABLE");
        }
        if (locationCurrentStatus == 1) {
            urlProp.put("loccurrentstatus", "AVAILABLE");
        } else {
            urlProp.put("loccurrentstatus", "UNAVAILABLE");
        }
        // Unlike the two status properties above, these values are always sent, regardless of
        // configuration.
        urlProp.put("dctimeout", (int) lifetime.toMillis());
        urlProp.put("httpversion", httpVersion);
        urlProp.put("ignoreTrust", ignoreTrust);
        urlProp.put("ignoreHost", ignoreHostnameVerification);
        urlProp.put("printlogs", printLogs);
        urlProp.put("mid", monitorId);
        urlProp.put("uniqueId", monitorId);
        urlProp.put("encodeRequestParams",encodeRequestParams);
        if (gzipExtractLimit > 1024) {
            urlProp.put("gzipExtractLimit", gzipExtractLimit);
        }
        if (isDiscovery) {
            urlProp.put("discovery", true);
        }
        if (!isChallengeBasedBasicAuth) {
            urlProp.put("isChallengeBasedBasicAuth", isChallengeBasedBasicAuth);
        }
        httpClientInterface.setConnectionProperties(urlProp);
        httpClientInterface.setContext(context);
        httpClientInterface.setSSLProtocols(sslProtocols);
        httpClientInterface.setDownloadSize(downloadLimit);
        httpClientInterface.setUseSNI(useSNI);
        httpClientInterface.setUseIPV6(ip_type);
        if (Util.isNotEmpty(forcedIPs)) {
            httpClientInterface.setForcedIPs(forcedIPs);
        }
        // Example: the default limit 10 becomes 100 outside the ObjectHolder mode, and the field
        // keeps 100 for later requests.
        if (!ObjectHolder.isSite24x7() && redirectionLimit < 100 && redirectionLimit != -1) {
            redirectionLimit = 100;
        }
        httpClientInterface.setRedirectionLimit(redirectionLimit);
        try {
            String host = new URL(mcpServerUrl).getHost();
            // The proxy is used only when the target host resolves to at least one public address;
            // any error while parsing or resolving is swallowed and the request goes out directly.
            if ((isProxyRequired || isProbeProxyRequired)
                    && EUMSecurityUtil.getPublicAddresses(GenericUtils.resolveHost(host)).length > 0) {
                httpClientInterface.setProxyDetails(proxyHost, proxyPort, proxyUsername, proxyPassword);
            }
        } catch (Exception e) { }
        // A fresh copy keeps DEFAULT_HEADERS unchanged while custom headers are appended for this
        // request.
        List<NVPair> headers = new LinkedList<>(DEFAULT_HEADERS);
        if (Util.isNotEmpty(headerNames) && Util.isNotEmpty(headerValues)) {
            // String.split treats the delimiter as a regular expression; names and values are
            // paired by position, so a shorter value list throws ArrayIndexOutOfBoundsException.
            String[] tempHeaderNames = headerNames.split(headersDelimitter);
            String[] tempHeaderValues = headerValues.split(headersDelimitter);
            for (int i = 0; i < tempHeaderNames.length; i++) {
                headers.add(new NVPair(tempHeaderNames[i], tempHeaderValues[i]));
            }
        }
        try {
            return httpClientInterface.PostXml(Util.getURI(mcpServerUrl), jsonRequest, headers.toArray(new NVPair[0]));
        } finally {
            // Only the first resolved IP is kept, normally the one from initialize, since later
            // calls find the field set.
            if (Util.isEmpty(resolvedIp)) {
                resolvedIp = httpClientInterface.getResolvedIp();
            }
        }
    }

    /**
     * Collects the scalar results, the tool list, the logs and the XML report into one string map.
     */
    private HashMap<String, String> buildResponseMap() {
        HashMap<String, String> result = new HashMap<>();
        // first: the tools' outcome sets the monitor's availability and error code
        String xmlResponse = getResponseInXml();
        result.put("mid", monitorId);
        result.put("ct", collectionTime);
        result.put("locid", locationId);
        result.put("availability", String.valueOf(availability));
        result.put("error_code", String.valueOf(errorCode));
        result.put("rt", String.valueOf(responseTime));

        // Keys are added only when they carry data: the IP when resolved, server fields when up or
        // named, counts only when zero or more.
        if (resolvedIp != null && !resolvedIp.isEmpty()) {
            result.put("resolvedip", resolvedIp);
        }

        if (availability == 1 || !serverName.isEmpty()) {
            result.put("server_name", serverName);
            result.put("server_version", serverVersion);
            result.put("protocol_version", protocolVersion);
            result.put("capabilities", capabilities);
        }

        if (toolsCount >= 0) {
            result.put("tools_count", String.valueOf(toolsCount));
        }
        if (resourcesCount >= 0) {
            result.put("resources_count", String.valueOf(resourcesCount));
        }
        if (promptsCount >= 0) {
            result.put("prompts_count", String.valueOf(promptsCount));
        }

        result.put("tool_exec_time", String.valueOf(toolExecutionTime));

        // Added after the fixed keys, so a metric with the same name overrides them.
        result.putAll(metricsMap);

        // The raw tools/list reply is included whenever it was received, which getMcpTools reads
        // back.
        if (mcpApiResponse != null && mcpApiResponse.getToolsResponse() != null) {
            result.put("tools", mcpApiResponse.getToolsResponse().toString());
        }

        // With logging off the buffer still holds colon-prefixed messages from addLog, but they
        // are not returned.
        if (printLogs && logBuffer.length() > 0) {
            result.put("logs", logBuffer.toString());
        }

        result.put("xmlResponse", xmlResponse);

        return result;
    }

    /**
     * Builds the XML report with one STEP element per executed tool and a Url root carrying the
     * monitor results. It also writes back into availability and errorCode, which is why
     * buildResponseMap calls it before reading them.
     */
    private String getResponseInXml() {
        // These two locals shadow the fields, and they end up holding the last executed tool's
        // status and error.
        int toolAvailability = 1;
        int errorCode = 0;
        StringBuilder toolsXml = new StringBuilder();
        String lastStepId = null;
        // Indexes without a ToolResult, such as tools skipped after a failure, add no STEP and do
        // not change the locals.
        if (toolExecution && mcpApiResponse != null && mcpTools != null && mcpTools.size() > 0) {
            for (int i = 0; i < mcpTools.size(); i++) {
                ToolResult toolResult = mcpApiResponse.getToolResult(i);
                if (toolResult != null) {
                    toolAvailability = toolResult.isStatus() ? 1 : 0;
                    errorCode = toolResult.getErrorCode();
                    // The tool's "tid" from the matching sequence entry becomes the step's mid
                    // and, for the last step, the lastUrlId attribute.
                    lastStepId = String.valueOf(mcpTools.get(i).get("tid"));
                    String toolName = toolResult.getToolName();
                    toolsXml.append(System.lineSeparator()).append("<STEP name=\"").append(toolName).append("\"");
                    toolsXml.append(" mid=\"").append(lastStepId).append("\"");
                    toolsXml.append(" status=\"").append(toolAvailability).append("\"");
                    toolsXml.append(" error_code=\"").append(errorCode).append("\"");
                    toolsXml.append(" ct=\"").append(collectionTime).append("\"");
                    toolsXml.append(" execution_time=\"").append(toolResult.getExecutionTime()).append("\"");
                    // Only the reason text is XML-escaped; the tool name is appended as it is.
                    toolsXml.append(" reason=\"").append(Util.escapeXML(toolResult.getReason())).append("\"");
                    toolsXml.append(" promptTokens=\"").append(toolResult.getPromptTokens()).append("\"");
                    toolsXml.append(" completionTokens=\"").append(toolResult.getCompletionTokens()).append("\"");
                    toolsXml.append(" responseSize=\"").append(toolResult.getToolResponseSize()).append("\"");
                    toolsXml.append(toolResult.getContentCheckXmlResponse());
                    toolsXml.append("/>");
                }
            }
        }
        // The last step's outcome lowers only a still-up monitor. Example: the last step failed
        // with 5004 while the monitor is up with code 0, so it becomes availability 0, error 5004;
        // an earlier connection error is kept.
        if(availability==1 && toolAvailability!=1) availability = toolAvailability;
        if(this.errorCode==0 && errorCode!=0) this.errorCode = errorCode;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<Url");
        sb.append(" mid=\"").append(monitorId).append("\"");
        sb.append(" availability=\"").append(availability).append("\"");
        sb.append(" error_code=\"").append(this.errorCode).append("\"");
        sb.append(" responseCode=\"").append(responsecode).append("\"");
        sb.append(" locid=\"").append(locationId).append("\"");
        sb.append(" resolvedip=\"").append(resolvedIp).append("\"");
        sb.append(" ct=\"").append(collectionTime).append("\"");
        if (mcpApiResponse != null) {
            sb.append(mcpApiResponse.getTimeMetrics());
            sb.append(mcpApiResponse.getProtocolMetrics());
        }
        if (isPollNow) {
            sb.append(" pollNow=\"").append(isPollNow).append("\"");
        }
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(" dcstatus=\"1\"");
        // DFS attributes appear only when both the path and the block id came back from
        // storeResponseInDFS.
        if(Util.isNotEmpty(dfsFilePath) && Util.isNotEmpty(dfsBlockId)) {
            sb.append(" dfsfp=\"").append(dfsFilePath).append("\"");
            sb.append(" dfsbid=\"").append(dfsBlockId).append("\"");
        }
        if(Util.isNotEmpty(lastStepId))
            sb.append(" lastUrlId=\"").append(lastStepId).append("\"");
        sb.append(" refererUrl=\"").append(Util.trim(refererUrl)).append("\"");
        sb.append(">");
        if (toolsXml.length() > 0) {
            sb.append(toolsXml);
        }
        // The MoConfig block is skipped when the run was classed as a probe network failure, since
        // lookups would fail as well.
        if (isMOConfigNeeded && this.errorCode !=Constants.DC_S247_NETWORK_ERROR  ) {
            try {
                String fqdn = Util.isNotEmpty(mcpServerUrl) ? new URL(mcpServerUrl).getHost() : "";
                ArrayList<String> domainIps = null;
                // Addresses the client resolved during the requests are collected without
                // duplicates, in the order they were met.
                if (mcpApiResponse!=null && mcpApiResponse.getDomainIps() != null) {
                    domainIps = new ArrayList<>();
                    for (InetAddress addr : mcpApiResponse.getDomainIps()) {
                        if (!domainIps.contains(addr.getHostAddress())) {
                            domainIps.add(addr.getHostAddress());
                        }
                    }
                }
                // A lookup is requested when no addresses were collected or when forced IPs
                // replaced normal resolution.
                boolean doLookup = domainIps == null || Util.isNotEmpty(forcedIPs);
                // For ip_type 0 the host is resolved again and the new addresses are merged in,
                // unless the URL itself holds the single collected address; the list is then
                // complete, so no further lookup is requested.
                if (domainIps != null && ip_type == 0 && !(domainIps.size() == 1 && (mcpServerUrl.contains(domainIps.get(0))))) {
                    DomainResolver domainResolver = new DomainResolver(null, fqdn);
                    domainResolver.resolve(28);
                    if (domainResolver.getInetAddresses() != null) {
                        for (InetAddress addr : domainResolver.getInetAddresses()) {
                            if (!domainIps.contains(addr.getHostAddress())) {
                                domainIps.add(addr.getHostAddress());
                            }
                        }
                    }
                    doLookup = false;
                }
                // This errorCode is the local value from the last tool step, not the field.
                Util.writeMoConfigXMLData(sb, fqdn , domainIps, doLookup && errorCode != Constants.DC_UNKOWNHOST_ERR, logBuffer);
            } catch (Exception e) {
                addLog("URLDataCollector::Exception on getting MoConfig data = " + Util.getStackTrace(e));
            }
        }
        sb.append("\n</Url>");
        return sb.toString();
    }

    /**
     * Appends to the given file only when logging is on; any write error goes to the log buffer.
     */
    private void logOutput(String fileAbsPath, String output) {
        if (!printLogs) return;
        try (FileWriter fw = new FileWriter(fileAbsPath, true)) {
            fw.write(output);
        } catch (Exception e) {
            addLog("Error logging output: " + e.getMessage());
        }
    }

    /**
     * Runs from the finally block of doDataCollection, so it executes after success, early returns
     * and exceptions alike.
     */
    private void cleanUp() {
        if (isStdioTransport()) {
            stopStdioProcess();
        }
        if(httpClientInterface!=null)
            httpClientInterface.shutdown(context);
    }

    /**
     * Only logs the decision; the returned value is the status passed in, which the tool loop uses
     * to stop after a failed tool.
     */
    private boolean proceedToNextTool(boolean currentToolStatus) {
            if (currentToolStatus) {
                addLog("Tool executed successfully, proceeding to next tool if any.");
            } else {
                addLog("Tool execution failed, skipping remaining tools.");
            }
        return currentToolStatus;
    }

    /**
     * Checks the minimum inputs for the chosen transport and marks the run down with 5006 when one
     * is missing.
     */
    private boolean isValidConfiguration() {
        if (isStdioTransport()) {
            if (stdioCommand == null) {
                updateAvailability(0, 5006);
                addLog("Stdio transport requires 'command' config");
                return false;
            }
            // Stdio also needs the agent-wide "mcp_stdio" property, so a monitor config alone
            // cannot start a local process.
            if (!GeckoPropsConfig.getInstance().isPropertySet("mcp_stdio", false)) {
                updateAvailability(0, 5006);
                addLog("Stdio transport requires 'mcp_stdio' property to be set");
                return false;
            }
        } else {
            if (mcpServerUrl == null || mcpServerUrl.isEmpty()) {
                updateAvailability(0, 5006);
                addLog("MCP server URL is required");
                return false;
            }
        }
        return true;
    }

    /**
     * The message is always appended, after a colon; the line break and timestamp are added only
     * when logging is on.
     */
    private void addLog(String message) {
        if (printLogs) {
            logBuffer.append(System.lineSeparator()).append(new Date(System.currentTimeMillis()));
        }
        logBuffer.append(":").append(message);
    }

    /**
     * Unlike addLog, nothing at all is appended when logging is off.
     */
    private void addDebugLog(String message) {
        if (!printLogs) return;
        logBuffer.append(System.lineSeparator()).append(new Date(System.currentTimeMillis())).append(":").append(message);
    }

    /**
     * Must be called before startDatacollection to keep the poll from reclassifying network-type
     * failures or notifying the checker.
     */
    public void disableNetworkSanityCheck() {
        this.isNetworkSanityCheckNeeded = false;
    }

    /**
     * Runs a shortened collection that stops after tools/list and returns that reply as JSON. An
     * empty object comes back when the list was not received.
     */
    public JSONObject getMcpTools(Hashtable config) {
        fetchToolsAlone = true;
        JSONObject tools = new JSONObject();
        HashMap responseMap = startDatacollection(config);
        if (responseMap != null && responseMap.containsKey("tools")) {
            return new JSONObject((String)responseMap.get("tools"));
        }
        return tools;
    }

    /**
     * Returns the formatted result from the shared util, or null when the response is null, the
     * monitor is already down, no values are given, or the check throws.
     */
    private String doResponseCheck(String response, String valuesToCheck, boolean equalitycheck, boolean caseSensitive) {
        if (response != null && availability == 1 && Util.isNotEmpty(valuesToCheck)) {
            try {
                // The raw setting is split into the individual values to match, in the form the
                // string check expects.
                ArrayList<String> matchStrings = ResponseValidationUtil.parseContentCheckValues(valuesToCheck, true);
                return Util.doStringAvailabilityCheckAndFormat(response, matchStrings, caseSensitive, equalitycheck, logBuffer);
            } catch (Exception e) {
                addLog("Exception occured While Do Response Check : " + e);
            }
        }
        return null;
    }

    /**
     * Availability and error code always change together, so a failed step can never leave an old
     * code beside a new status.
     */
    private void updateAvailability(int availability, int errorCode) {
        this.availability = availability;
        this.errorCode = errorCode;
    }

    /**
     * Builds a sample configuration in memory, runs one poll and logs every key and value of the
     * result at INFO.
     */
    public static void main(String[] args) {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("mid", "12345");
        config.put("a", "https://mcp-server.example/mcp/message?key=YOUR_API_KEY");
        config.put("t", "10");
        config.put("log", "1");
        config.put("transport", "stdio");
        config.put("command", "{\"command\":\"npx\",\"args\":[\"-y\",\"@modelcontextprotocol/server-everything\"]}");
        // Hashtable.put replaces the earlier "transport" value, so the HTTP path is used and the
        // stdio command is parsed but not started.
        config.put("transport", "http");
        config.put("a", "https://mcp-server.example/mcp/message?key=YOUR_API_KEY");
        JSONArray execTools = new JSONArray();

// --- First tool ---

        JSONObject pathVar = new JSONObject();
        pathVar.put("parameter_id", "615727000000049001");

        JSONObject toolArgs = new JSONObject();
        toolArgs.put("path_variables", pathVar);

        JSONObject arg = new JSONObject();
        arg.put("name", "Site24x7_listGlobalParameters");

        JSONObject execTool = new JSONObject();
        execTool.put("name", "Site24x7_listGlobalParameters");
        execTool.put("arguments", arg);

        execTools.put(execTool);
        config.put("execTools", execTools.toString());
        // A fresh collector is needed per run, since request ids, results and logs are instance
        // state.
        MCPApiDataCollector collector = new MCPApiDataCollector();
        HashMap<String, String> result = collector.startDatacollection(config);
        LOGGER.log(Level.INFO, "=== MCP Data Collection Result ===");
        for (Map.Entry<String, String> entry : result.entrySet()) {
            LOGGER.log(Level.INFO, entry.getKey() + " = " + entry.getValue());
        }
    }
}
