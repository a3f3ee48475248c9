/*
 * Runs one check of a WebSocket endpoint and returns a map holding an XML summary, the received
 * text, an availability flag, a response code and extracted variables. startDatacollection reads
 * the configuration, then doDataCollection parses the URL, resolves the host or takes forced IPs,
 * drops private addresses when restricted, and opens a TCP or TLS socket to the first IP that
 * accepts, either directly or through a proxy. It then hands that socket to the inherited
 * WebSocket client for the handshake, a ping, an optional payload and content checks. Library
 * callbacks (onOpen, onMessage, the handshake hooks, onWebsocketPong) write nanoTime stamps,
 * headers and messages into shared fields, and CountDownLatch fields let the collecting thread
 * wait for the TLS listener and the pong. Afterwards an optional traceroute runs and
 * getResponseProps turns the stamps into millisecond timings and builds the XML.
 */
package com.calvodex.eum.url.wsdatacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.traceroute.datacollection.TraceRouteDataCollector;
import com.calvodex.eum.traceroute.util.TracerouteAnalyzer;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.ResponseValidationUtil;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.ExtensionRequestData;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.xbill.DNS.TextParseException;

/**
 * Calls the inherited connectBlocking, sendPing, send, closeBlocking, closeSocket, setSocket and
 * getSocket, and overrides the client's callbacks to record timings. As a DiscoveryInterface it is
 * entered through discover or startDatacollection.
 */
public class WebSocketURLDataCollector extends WebSocketClient implements DiscoveryInterface {
    /**
     * Result returned to the caller. getResponseProps fills it with trOutput, response,
     * xmlResponse, availability, responsecode and responseParams, and getResponseInXml adds
     * regExStatus when a regex is configured. resetValues swaps in a fresh map before an SNI
     * rerun.
     */
    private HashMap<String, Object> responsemap = new HashMap<String, Object>();
    /**
     * 1 while the run is still passing and 0 once any step fails. Later steps such as the content
     * checks run only while it is 1, and it is reported as a string in both the map and the XML.
     */
    private int availability = 1;
    /**
     * Project error constant for the failing step, where 0 means none. It is reported under
     * responsecode whenever no HTTP status was recorded.
     */
    private int errorCode = 0;
    private String exceptionErrorMsg = "";
    private String xmlresponse = "";
    private boolean isDiscovery = false;
    /**
     * DNS time in milliseconds from DomainResolver. It stays -1 for an IP-literal host or for
     * forced IPs, and getResponseProps then leaves it out of the total.
     */
    private long dnstime = -1;
    /**
     * The start stamp is taken just before connectBlocking and the end stamp in onOpen. An end
     * stamp still below 0 after connectBlocking is treated as a timeout.
     */
    private long connection_start_time = -1;
    private long connection_end_time = -1;
    private long connectionTime = -1;
    private long responseTime = 0;
    private String monitorid = "-1";
    private String locationId = "";
    private int currentstatus = 1;
    private int locCurrentStatus=1;

    /**
     * Read timeout passed to setSoTimeout. setProperties reads key sotimeout in seconds and stores
     * milliseconds, so the default 60 becomes 60000.
     */
    private int soTimeout = 60;
    /**
     * Connect, handshake and latch timeout in milliseconds. setProperties reads key t in seconds
     * and multiplies it by 1000, so t=15 gives 15000.
     */
    private int timeout = 15000;
    /**
     * Seconds to wait on latch for a pong after sendPing; key ppt.
     */
    private int pingPongTimeout = 10;
    private long collectionTime = -1;

    private String hostName; //host name is parsed from the url

    private String proxyHost = "";
    private int proxyPort = 80;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private SSLContext sc;
    private SSLSocketFactory sf;
    private String resolvedip = "";
    private int index = 0;
    /**
     * Counted down by onWebsocketPong. doDataCollection creates a new one before connecting and
     * waits on it after sending the ping.
     */
    private CountDownLatch latch;
    private int port = 0;
    private long sslhandshake_start = -1;
    private long sslhandshake_end = -1;
    private long sslhandshakeTime = -1;
    private long wshandshake_start = -1;
    private long wshandshake_end = -1;
    private long wshandshakeTime = -1;
    /**
     * Counted down by the TLS handshake listener after hostname verification, so the collecting
     * thread reads availability only after that check has run or the wait has timed out.
     */
    private CountDownLatch ssllatch;
    private boolean ignoreTrust = false;
    private long ping_start = -1;
    private long ping_end = -1;
    private long pingTime = -1;
    private HostnameChecker hostnameVerifier;
    private boolean ignoreHostNameErrors = false;
    private SSLSession session;
    private SSLSocket sslsocket = null;
    private Socket socket = null;
    private Socket proxy = null;
    private String forcedIPs = "";
    private boolean isProxyRequired = false;
    private Logger logger = Logger.getLogger("URL");
    /**
     * Log text for this run. setLogger appends to it, and startDatacollection writes the whole
     * buffer out once in its finally block, prefixed with the monitor id.
     */
    private StringBuilder logs = new StringBuilder();
    private boolean printlogs = false;
    private boolean isProbeProxyRequired = false;
    private int responsecode = -1;
    private String url = "";
    private boolean useIPv6 = false;
    /**
     * IPs whose connect attempt threw, in the order tried; reported as failedIPs in the XML.
     */
    private List<String> failedIplist = new ArrayList<String>();
    private List<String> resolvedIps = new ArrayList<String>();
    private boolean isMOConfigNeeded = false;
    private boolean isPollNow=true;
    /**
     * Ordered events built by addEventTimeline. Each entry has e (the name) and t (milliseconds
     * since event_startTime), except the first entry, which carries the absolute start time.
     */
    private JSONArray timeline = new JSONArray();
    private long event_startTime = -1;
    private String protocol = null;
    private String sslProtocol = null;
    private String pollNowTROutput = "";
    private String responseHeaders = "";
    private String requestHeaders = "";	
    private SSLParameters sslparams = null;
    /**
     * useSNI decides whether getSSLContext builds SNI parameters and whether connectToIp applies
     * them. sniRetry records that the single rerun with useSNI flipped has happened; it also makes
     * the rerun skip DNS and reuse resolvedIps.
     */
    private Boolean useSNI = true;
    private Boolean sniRetry = false;
    private Map<String, String> headersMap = new HashMap<String, String>();
    private String headersDelimitter = "_sep_";
    private String headernames = "";
    private String headervalues = "";
    /**
     * Default draft. initProtocolDraft replaces it once header parsing has filled wsProtocols and
     * extensionsList.
     */
    private Draft protocolDraft = new Draft_6455();
    private ArrayList<IProtocol> wsProtocols = new ArrayList<IProtocol>();
    private ArrayList<IExtension> extensionsList = new ArrayList<IExtension>();
    //If Ping Pong needs to be ignored set this value to true.
    private Boolean ignorePingPong = false;
    private StringBuilder privateIpLogs;
    private boolean useDNSCache = true;
    /**
     * Created by sendPayload and awaited for up to payloadTimeout seconds (key pt).
     */
    private CountDownLatch payloadLatch;
    private int payloadTimeout = 10;
    private String payload = "";
    private Boolean sendPayload = false;
    private String response = "";
    private String availableMatchString = "";
    private String unAvailableMatchString = "";
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private String regExString = "";
    /**
     * Parsed from keys acc and ucc by Util.getStrings. matchStrings points at whichever list the
     * running check uses.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<String>();
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
    private ArrayList<String> matchStrings = new ArrayList<String>();
    private int caseSensitive = -1;
    private boolean isRegExConfigured = false;
    private boolean isAvailabilityStringConfigured = false;
    private boolean isUnAvailabilityStringConfigured = false;
    private boolean regExStatus = false;
    private static final String HEADERS_DELIMITTER = "_sep_";
    private String variableFromResponseHeader = "";
    private String variablenames = "";
    private String variablevalues = "";
    private String variabletype = "";
    private HashMap<String,String> responseParams = new HashMap<String,String>();
    /**
     * Value written to keyword_status when the matching check fails. setProperties reads these
     * from avail_alert, unavail_alert and regex_alert; each defaults to 2.
     */
    private int availabilityContentStatusAlertType = 2;
    private int unAvailabilityContentStatusAlertType = 2;
    private int regExContentStatusAlertType = 2;
    /**
     * Starts at 1. Each failing content check overwrites it, in the order availability,
     * unavailability, regex, unless it is already 0. Reported as keyword_status in the XML.
     */
    private int keyword_status = 1;
    /**
     * onMessage closes the connection once this many messages have arrived; key max_msg_count.
     */
    private int max_message_count = 100;
    private Boolean restrictPrivateIP = true;
    private int messageCount = 0;
    /**
     * Limit on the accumulated response text, compared with response.length(), which is a char
     * count: 1024 * 512 = 524288. Key max_msg_size overrides it.
     */
    public long max_message_size = 1024 * 512; //512 KB
    
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Runs only when the ObjectHolder flag checked here is set. A failed run whose errorCode or
     * responsecode is in the listed set is relabelled as a network error when NetworkSanityChecker
     * reports no network. Otherwise, when errorCode is outside the set and checkLocalService(url)
     * returns false, notifyNetworkUp is called; a successful run has errorCode 0, so it takes this
     * branch. It runs first in getResponseProps, before the map and the XML read errorCode.
     */
    private void doNetworkSanityCheck(){
        if (ObjectHolder.isSite24x7()){
        	 if (availability == 0 && (String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                        || String.valueOf(responsecode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
                        ) &&
            		 			!NetworkSanityChecker.getInstance().isNetworkAvailable()){
        		         // Setting responsecode to 0 makes the map report 0 instead of errorCode,
        		         // because the map prefers responsecode whenever it is not -1. The XML
        		         // omits responseCode because 0 is not positive.
        		         errorCode = Constants.DC_S247_NETWORK_ERROR;
        		         responsecode = 0;
            }else if (!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") &&
           		 			!NetworkSanityChecker.getInstance().checkLocalService(url)) {
        		NetworkSanityChecker.getInstance().notifyNetworkUp();
                    }
        }
    }
    
    /**
     * Steps run in a fixed order. setProperties comes first because every later step reads its
     * fields, getTraceRouteOutput uses the port set by doDataCollection, and getResponseProps
     * converts the stamps and builds the XML. An exception here is only logged, so the returned
     * map can lack every result key, for example when setProperties fails on a bad number. The
     * finally block writes the log buffer as one entry, to the URL java.util.logging logger or to
     * EUMLog depending on the ObjectHolder flag.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        try {
	    if (printlogs) {
                setLogger(Level.INFO, "DataCollection Started");
            }
            setProperties(config);
	    doDataCollection();
            getTraceRouteOutput();
            getResponseProps();
        } catch (Exception ex) {
            setLogger(Level.INFO, "Exception in WebSocketURLDataCollector (startDataCollection) " + Util.getStackTrace(ex));
        } finally {
            if (printlogs) {
                setLogger(Level.INFO, "DataCollection Finished");
            }

            if (ObjectHolder.isSite24x7()){
                logger.log(Level.SEVERE,monitorid + " : " + logs.toString());
            } else {
                EUMLog.log("URL", monitorid + " : " + logs.toString());
            }
            if (privateIpLogs != null) {
                logger.log(Level.SEVERE, monitorid + " : Websocket privateIp : " + privateIpLogs);
            }

        }
        return responsemap;
    }

    
    /**
     * Records each outcome in fields rather than throwing. A failing step sets availability to 0,
     * an errorCode and exceptionErrorMsg, then returns, and the finally block closes any socket
     * left open. The order is: build the client, prepare TLS, resolve IPs, filter private ones,
     * connect to the first IP that accepts, run the TLS handshake, open the WebSocket, ping, send
     * the payload and run the content checks. It calls itself once more when the SNI retry fires.
     */
    public void doDataCollection() throws JSONException {
		event_startTime = System.currentTimeMillis();
		addEventTimeline("DataCollection Started", event_startTime, null);
        try {
        	// uri is the inherited client field, so the client built below targets this URL.
        	// hostName feeds DNS, SNI and hostname verification.
        	uri = new URI(url);
    	    hostName = uri.getHost();

            // Header parsing must come before initProtocolDraft, because it moves
            // Sec-WebSocket-Protocol and Sec-WebSocket-Extension values into wsProtocols and
            // extensionsList. The draft must exist before initializeWebSocketClient uses it.
            setHeaderNamesAndValues(headernames,headervalues,headersMap);
            initProtocolDraft(extensionsList.size() > 0 ? Boolean.TRUE : Boolean.FALSE);
            initializeWebSocketClient();

            port = WsUtil.getPort(uri);
            // A new latch per pass, so onWebsocketPong releases this pass's wait.
            latch = new CountDownLatch(1);
            protocol = uri.getScheme();
            // For secure schemes the context and factory are built before connecting, because
            // connectToIp creates SSLSockets from sf. A failure here ends the run with
            // SSL_CONNECT_ERR.
            if(WsUtil.isSecuredProtocol(protocol)){
                try {
                    sc = getSSLContext();
                } catch (Exception e) {
                    availability = 0;
                    errorCode = Constants.SSL_CONNECT_ERR;
                    exceptionErrorMsg = Util.trim(e.getMessage());
                    setLogger(Level.WARNING, "getSSLContext : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                    setLogger(Level.SEVERE, Util.getStackTrace(e));
                    return;
                }
                sf = sc.getSocketFactory();
            }

            // On the SNI rerun, resolution is skipped and resolvedIps from the first pass is
            // reused, because resetValues leaves that list in place.
            if (!sniRetry) {
                if (forcedIPs.isEmpty()) {
                    if (printlogs) {
                        setLogger(Level.INFO, "DNS Resolving started");
                    }
        			addEventTimeline("DNS Resolving started", null);
                    try{
                        resolveHost();
                    } catch (UnknownHostException e) {
                        availability = 0;
                        errorCode = Constants.DC_UNKOWNHOST_ERR;
                        exceptionErrorMsg = Util.trim(e.getMessage());
                        // resolveHost uses this message text when no address is found, which
                        // separates an empty answer from an unresolvable name.
                        if(exceptionErrorMsg.contains("No IPs resolved for this Host")){
                           errorCode = Constants.DC_NO_RECORDS_FOUND;
                        }
                        setLogger(Level.INFO, "resolveHost : UnknownHostException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                        return;
                    } catch (Exception e) {
                        availability = 0;
                        errorCode = Constants.DC_DNS_RESOLVE_ERR;
                        exceptionErrorMsg = Util.trim(e.getMessage());
                        setLogger(Level.INFO, "resolveHost : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                        return;
                    }

                    if (printlogs) {       
                        setLogger(Level.INFO, "DNS Resolving completed : " + resolvedIps);
                    }
                    addEventTimeline("DNS Resolving completed", new JSONObject().put("ips", resolvedIps));
                } else {
                    /* Not in normal case */
                    String[] forcedip = forcedIPs.split(",|\n");
                    for (String forcedIps : forcedip) {
                        resolvedIps.add(forcedIps);
                    }
                    if (printlogs) {
                        setLogger(Level.INFO, "Using Forced IPs : " + resolvedIps);
                    }
                }
            }

            // try to connect to different ips if previous ip connection fails
            /*Process Private IPs for Restrict Private Monitoring*/
            try{
                if(this.restrictPrivateIP){
                    List<String> publicResolvedIps = new ArrayList<String>();
                    for(int i=0; i<resolvedIps.size(); i++) {
                        if( !IPChecker.isPrivateIp(resolvedIps.get(i))) { //Condition to check the Public IPs Only
                            publicResolvedIps.add(resolvedIps.get(i));
                        } 
                    }
                    if(publicResolvedIps.size() == 0){ //Condition to check whether any Public IP is left
                        throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+resolvedIps.toString()); //Throws an Exception if all the IPs are Private
                    }
                    resolvedIps = publicResolvedIps;
                }
                // Tries the IPs in order and keeps the first that connects as resolvedip. A
                // failure before the last IP is only logged and added to failedIplist, so
                // availability and errorCode come from the last IP's exception alone. For example,
                // if the first two of three IPs time out and the third connects, failedIplist
                // holds two entries and the run continues.
                for (int i=0; i<resolvedIps.size(); i++) { 
                    try {
                        String tempIp = resolvedIps.get(i);
                        connectToIp(tempIp);
                        resolvedip = tempIp; // successful ip
                        break;
                    } catch (Exception ex) {
                        setLogger(Level.WARNING, "connectToIp :"+ resolvedIps.get(i) + " failed.. Retrying with another Ip.");
                        failedIplist.add(resolvedIps.get(i));
                        if (i == resolvedIps.size()-1) { // all ips in the list failed
                            setLogger(Level.WARNING, "All Ips in the list failed to connect..");
                            availability = 0;
                            exceptionErrorMsg = Util.trim(ex.getMessage());
                            // The branches go from specific to general. UnknownHostException and
                            // SocketTimeoutException are IOException subclasses and would
                            // otherwise land in the IOException branch. Message text then picks
                            // finer codes, such as connect timeout versus read timeout.
                            if (ex instanceof UnknownHostException) {
                                setLogger(Level.INFO, "connectToIp : UnknownHostException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                                errorCode = Constants.DC_UNKOWNHOST_ERR;
                            } else if (ex instanceof SocketException) {
                                availability = 0;
                                setLogger(Level.INFO, "connectToIp : SocketException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                                errorCode = Constants.DC_URL_NETWORK_ERR;
                                if (exceptionErrorMsg.contains("Network is unreachable")) {
                                    errorCode = Constants.DC_NETWORK_UNREACHABLE;
                                    if (exceptionErrorMsg.contains("")) {
                                        errorCode = Constants.DC_NETWORK_UNREACHABLE;
                                    }
                                } else if (exceptionErrorMsg.contains("Connection reset")) {
                                    errorCode = Constants.DC_CONNECTION_RESET;
                                }
                            } else if (ex instanceof SocketTimeoutException) {
                                availability = 0;
                                if(exceptionErrorMsg.contains("connect timed out") || exceptionErrorMsg.contains("Connect timed out")){
                                    errorCode = Constants.DC_CONNECT_TIMEOUT;
                                } else if(exceptionErrorMsg.contains("Read timed out")){
                                    errorCode = Constants.DC_READ_TIMEOUT;                                    
                                } else {
                                    errorCode = Constants.DC_CONNECT_ERR;
                                }
                                setLogger(Level.INFO, "connectToIp : SockettTimeoutException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                            } else if (ex instanceof IOException) {
                                availability = 0;
                                setLogger(Level.INFO, "connectToIp : IOException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                                errorCode = Constants.DC_URL_NETWORK_ERR;
                            } else {
                                availability = 0;
                                setLogger(Level.INFO, "connectToIp : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                                errorCode = Constants.DC_CONNECT_ERR;
                            }
                            setLogger(Level.SEVERE, Util.getStackTrace(ex));
                            addEventTimeline("Establishing Connection failed", new JSONObject().put("ip", resolvedIps.get(i)));
                            return;
                        }
            			addEventTimeline("Establishing Connection failed", new JSONObject().put("ip", resolvedIps.get(i)));
                    }
                }
            }catch(UnsupportedOperationException e){
                // Any other UnsupportedOperationException from the filter or the connect loop is
                // reported as DC_EXCEPTION_ERR and recorded through AppLogEvents. resolvedip is
                // emptied in both cases.
                availability = 0;
                if(e.getMessage() != null && e.getMessage().startsWith("Private IP Monitoring restricted")){
                    errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
                }else{
                    errorCode = Constants.DC_EXCEPTION_ERR;
                    AppLogEvents.addEvent("UncaughtEx", "Exception Occured other than Private IP case: caused by ping "+monitorid+" monitor type WEBSOCKET" +  "error" + e.getMessage() );
                 }
                 resolvedip = ""; // no usable ip to report
                 setLogger(Level.INFO, "\n" + new Date(System.currentTimeMillis()) + " :Returned back in UnsupportedOperationException Block : " + e.getMessage());
                 return;
            }
            if (WsUtil.isSecuredProtocol(protocol)) {
                // SSL Connection
                if (!sslProtocol.isEmpty()) {
                    // A configured ssl_protocol becomes the only enabled protocol. An empty value,
                    // which setProperties also stores for Auto, keeps the socket's defaults. This
                    // must happen before startHandshake, because connectToIp returns the socket
                    // connected but not yet handshaken.
                    try {
                        sslsocket.setEnabledProtocols(new String[] { sslProtocol });
                    } catch (Exception e) {
                        errorCode = Constants.DC_PROTOCOL_ERR;
                        availability = 0;
                        exceptionErrorMsg = Util.trim(e.getMessage());
                        setLogger(Level.WARNING, "sslsocket : Exception : Msg (" + errorCode + ") = " + exceptionErrorMsg);
                        sslsocket.close();
                        return;
                    }
                }

                // The listener fires when the handshake finishes and records its end time. Unless
                // host errors are ignored, it matches the certificate against hostName. It counts
                // down ssllatch after these checks, also when they throw an Exception, so the wait
                // below ends early.
                sslsocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    public void handshakeCompleted(final HandshakeCompletedEvent event) {
                        sslhandshake_end = System.nanoTime();
                        if (printlogs) {
                            setLogger(Level.INFO, "SSLHandshake completed");
                        }
    					try {
    						addEventTimeline("SSLHandshake completed", null);
                            if (!ignoreHostNameErrors) {
                                addEventTimeline("Hostname verification started", null);
                                if(printlogs) {
                                    setLogger(Level.INFO, "Hostname verification started");
                                }
                                // Only the leaf certificate, at index 0, is matched against
                                // hostName. A CertificateException marks the run down with
                                // SSL_HOST_NAME_VERIFY_FAILED, and so does any other exception in
                                // this block.
                                hostnameVerifier = HostnameChecker.getInstance((byte) 1);
                                X509Certificate[] cert = (X509Certificate[]) event.getPeerCertificates();
                                hostnameVerifier.match(hostName, cert[0]);
                                if (printlogs) {
                                    setLogger(Level.INFO, "Hostname verification completed");
                                }
                                JSONObject fields = new JSONObject();
                                fields.put("hostname", hostName);
                                addEventTimeline("Hostname verification completed", fields);
                            }
                        } catch (CertificateException ex) {
                            exceptionErrorMsg = Util.trim(ex.getMessage());
                            errorCode = Constants.SSL_HOST_NAME_VERIFY_FAILED;
                            availability = 0;
                            setLogger(Level.INFO,
                                    "VerifyHost : CertificateException : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                            setLogger(Level.SEVERE, Util.getStackTrace(ex));
                        } catch (Exception ex) {
                            exceptionErrorMsg = Util.trim(ex.getMessage());
                            errorCode = Constants.SSL_HOST_NAME_VERIFY_FAILED;
                            availability = 0;
                            setLogger(Level.INFO, "VerifyHost : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                            setLogger(Level.SEVERE, Util.getStackTrace(ex));
                        }
                        ssllatch.countDown();
                    }
                });

                // Hands the connected TLS socket to the inherited client, so the WebSocket stage
                // below uses it.
                setSocket(sslsocket);

                // Must exist before startHandshake, because the listener counts it down.
                ssllatch = new CountDownLatch(1);
                // do the actual handshake
                if (printlogs) {
                    setLogger(Level.INFO, "SSLHandshake started");
                }
                sslhandshake_start = System.nanoTime();
                addEventTimeline("SSLHandshake started", null);
                // startHandshake blocks until the TLS handshake ends, and the await then gives the
                // listener up to timeout milliseconds to finish hostname verification. Failures
                // are told apart by message text: a validity-check message maps to
                // SSL_CERT_EXPIRED, a missing certification path to SSL_CERT_UNTRUSTED, and
                // anything else to SSL_HANDSHAKE_FAILED.
                try {
                    sslsocket.startHandshake();
                    session = sslsocket.getSession();
                    ssllatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    exceptionErrorMsg = Util.trim(ex.getMessage());
                    if (exceptionErrorMsg.contains("validity check failed")) {
                        errorCode = Constants.SSL_CERT_EXPIRED;
                    } else if (exceptionErrorMsg
                    .contains("unable to find valid certification path to requested target")) {
                        errorCode = Constants.SSL_CERT_UNTRUSTED;
                    } else {
                        errorCode = Constants.SSL_HANDSHAKE_FAILED;
                    }
                    
                    availability = 0;
                    setLogger(Level.INFO, "startHandshake : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                    setLogger(Level.SEVERE, Util.getStackTrace(ex));
                }
                // Covers both handshake failures and hostname failures. On the first pass, a
                // handshake failure whose message ends with unrecognized_name flips useSNI, sets
                // sniRetry, closes and clears the socket, resets per-run values and reruns
                // everything. The rerun's result stands, and this pass returns. For example, if
                // useSNI true fails this way, the rerun connects without SNI parameters, and a
                // successful rerun yields UPDATE-CONFIG use_sni=false.
                if (availability == 0) {
                    if (!sniRetry && errorCode == Constants.SSL_HANDSHAKE_FAILED && exceptionErrorMsg.endsWith("unrecognized_name")) {
                        useSNI = !useSNI;
                        sniRetry = true;
                        setLogger(Level.INFO, "Retrying by swapping SNI");
                        addEventTimeline("Retrying by swapping SNI. Old value : " + !useSNI, null);
                        closeSocket();
                        clearSocket();
                        resetValues();
                        doDataCollection();    
                    }
                    return;
                }

				// The enabled protocols are joined with " | " only for the log line. sslProtocol
				// is then replaced by the protocol the session negotiated, which onOpen writes to
				// the timeline.
				String[] enabledprotocolsList = sslsocket.getEnabledProtocols();
				String enabledProtocols = "";
				for (String protocolType : enabledprotocolsList) {
					if (!enabledProtocols.isEmpty()) {
						enabledProtocols = enabledProtocols + " | ";
					}
					enabledProtocols = enabledProtocols + protocolType;
				}
                if (printlogs) {
                    setLogger(Level.INFO, "SSLProtocol=" + enabledProtocols + " [{" + session.getProtocol()  + "}]" + "<-used, CipherSuite=" + session.getCipherSuite());
                }
				sslProtocol = session.getProtocol();
            } else {
                // Plain ws runs over the socket that connectToIp opened, either directly or
                // through the HTTP proxy.
                setSocket(socket);
            }

            // Connection to socket
            if (printlogs) {
                setLogger(Level.INFO, "Connecting");
            }
            // onOpen sets connection_end_time. If connectBlocking returns without onOpen having
            // run, the -1 sentinel sends the run into the failure branch with DC_CONNECT_ERR.
            connection_start_time = System.nanoTime();
            try {
                connectBlocking(timeout, TimeUnit.MILLISECONDS);
                if(connection_end_time < 0){
                    throw new Exception("Connection timed out");
                }
            } catch (Exception e) {
                availability = 0;
                errorCode = Constants.DC_CONNECT_ERR;
                exceptionErrorMsg = Util.trim(e.getMessage());
                setLogger(Level.WARNING, "connectBlocking : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                setLogger(Level.SEVERE, Util.getStackTrace(e));
                return;
            }
            // Ping Pong
            if (!ignorePingPong) {
                // ping_start is stamped before sendPing, and onWebsocketPong stamps ping_end. The
                // wait lasts at most pingPongTimeout seconds. A ping_end still below 0 afterwards
                // gives DC_WS_PONG_TIMEOUT, and a connection closed at send time gives
                // DC_WS_PING_NOT_REACHED.
                try {
                    ping_start = System.nanoTime();
                    addEventTimeline("Sending Ping", null);
                    setLogger(Level.INFO, "Sending Ping");
                    sendPing();
                    latch.await(pingPongTimeout, TimeUnit.SECONDS);
                } catch(WebsocketNotConnectedException e){
                    availability = 0;
                    errorCode = Constants.DC_WS_PING_NOT_REACHED;
                    exceptionErrorMsg = "Remote host connection closed";
                    setLogger(Level.WARNING,"Ping not sent : "+ exceptionErrorMsg);
                    return;
                }catch (Exception e) {
                    availability = 0;
                    errorCode = Constants.DC_WS_PING_FAILURE;
                    exceptionErrorMsg = Util.trim(e.getMessage());
                    setLogger(Level.WARNING, "sendPing : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                    setLogger(Level.SEVERE, Util.getStackTrace(e));
                    return;
                }
                if (ping_end < 0) {
                    availability = 0;
                    errorCode = Constants.DC_WS_PONG_TIMEOUT;
                    setLogger(Level.WARNING, "sendPing : Pong timed out");
                    return;
                }
            }			
            //Sending Payload
            if(sendPayload) {
                // sendPayload waits up to payloadTimeout seconds after sending. The content checks
                // below read response only after that wait returns.
                try{
                    sendPayload(payload);
                } catch(WebsocketNotConnectedException e){
                    availability = 0;
                    errorCode = Constants.DC_WS_PAYLOAD_NOT_REACHED;
                    exceptionErrorMsg = "Remote host connection closed";
                    setLogger(Level.WARNING,"Payload not sent : "+ exceptionErrorMsg);
                    return;
                } catch(Exception e){
                    availability = 0;
                    errorCode = Constants.DC_WS_PAYLOAD_FAILURE;
                    exceptionErrorMsg = Util.trim(e.getMessage());
                    setLogger(Level.WARNING, "Sending Payload : Exception : Msg(" + errorCode + ")=" + exceptionErrorMsg);
                    setLogger(Level.SEVERE, Util.getStackTrace(e));
                    return;
                }
            }

            // Content checks run only on a run that has passed so far. Each may change
            // keyword_status, but none changes availability.
            if(availability == 1){
                doAvailabilityCheck();
                doUnAvailabilityCheck();
                doRegExCheck();
            }

            // Connection close
            if (printlogs) {
                setLogger(Level.INFO, "Going to Close Connection");
            }
            // closeBlocking ends the WebSocket session and closeSocket closes the socket
            // underneath. If getSocket still reports open, it is closed once more.
            closeBlocking();
            closeSocket();

            if (getSocket().isClosed()) {
                if (printlogs) {
                    setLogger(Level.INFO, "Connection Closed");
                }
            } else {
                if (printlogs) {
                    setLogger(Level.INFO, "Connection Not Closed. So Closing Again");
                }
                closeSocket(); // closeBlocking and close both work on websocket
                // connections
            }
            addEventTimeline("Connection closed", null);
            
		} catch (Exception e) {
			// Unexpected exceptions and errors are only logged. availability keeps whatever value
			// earlier steps set.
			setLogger(Level.SEVERE, "Exception during DataCollection is: " + Util.getStackTrace(e));
        } catch (Throwable e) {
            setLogger(Level.SEVERE, "Un caught exception is: " + Util.getStackTrace(e));
        } finally {
            // Runs on every exit, including the early returns. Any socket still open is closed,
            // with warnings for halves not shut down, and then the completed event is added to the
            // timeline.
            try {
                if (getSocket() != null && !getSocket().isClosed()) {
                    if (!getSocket().isInputShutdown()) {
                        setLogger(Level.WARNING, "Read half of the connection is not shutdown.");
                    }
                    if (!getSocket().isOutputShutdown()) {
                        setLogger(Level.WARNING, "Write half of the connection is not shutdown.");
                    }
                    closeSocket();
                    setLogger(Level.WARNING, "Connection Closed.");
                }
            } catch (IOException ex) {
                setLogger(Level.WARNING, "Can't close the connection.");
            }
            addEventTimeline("DataCollection completed", null);
        }
    }

	/**
	 * Clears per-run results before the SNI rerun. Configuration fields, useSNI, sniRetry,
	 * dnstime, resolvedIps, failedIplist, timeline, logs, response and messageCount are kept. The
	 * rerun therefore reuses the resolved list, counts the first pass's DNS time and appends to
	 * the same timeline and log.
	 */
	private void resetValues() {
    	responsemap = new HashMap<String, Object>();
    	availability = 1;
    	errorCode = 0;
    	exceptionErrorMsg = "";
    	xmlresponse = "";
    	connection_start_time = -1;
    	connection_end_time = -1;
    	connectionTime = -1;
    	responseTime = 0;
    	currentstatus = 1;
    	// Cleared here but set again from the URI at the start of doDataCollection, before
    	// getSSLContext reads it for SNI.
    	hostName = "";
    	sslhandshake_start = -1;
    	sslhandshake_end = -1;
    	sslhandshakeTime = -1;
    	wshandshake_start = -1;
    	wshandshake_end = -1;
    	wshandshakeTime = -1;
    	ping_start = -1 ;
        ping_end = -1;
    	pingTime = -1;
    	sslsocket = null;
    	socket = null;
    	proxy = null;
    	responsecode = -1;
    	event_startTime = -1;
    	protocol = null;
    	pollNowTROutput = "";
    	responseHeaders = "";
    	requestHeaders = "";	
    	sslparams  = null;
	}

	/**
	 * Converts each pair of nanoTime stamps whose end was recorded into milliseconds with
	 * WsUtil.getMilliseconds, then adds every non-negative phase to responseTime. For example, DNS
	 * 20, connection 30, TLS 40, WebSocket handshake 25 and ping 5 give 120; a total of 0 becomes
	 * -1. doNetworkSanityCheck runs first because it may rewrite errorCode and responsecode.
	 * getResponseInXml must run before xmlresponse is stored.
	 */
	private HashMap<String, Object> getResponseProps() {
        doNetworkSanityCheck();
        if(connection_end_time >= 0){
      		connectionTime = WsUtil.getMilliseconds(connection_end_time - connection_start_time);
      	}
        if(sslhandshake_end >= 0){
    		sslhandshakeTime = WsUtil.getMilliseconds(sslhandshake_end - sslhandshake_start);            	
        }
        if(wshandshake_end >= 0){
        	wshandshakeTime = WsUtil.getMilliseconds(wshandshake_end - wshandshake_start);
        }
        if(ping_end >= 0){
        	pingTime = WsUtil.getMilliseconds(ping_end - ping_start);
        }
        if (dnstime >= 0) {
            responseTime += dnstime;
        }
        if (connectionTime >= 0) {
            responseTime += connectionTime;
        }
        if (sslhandshakeTime >= 0) {
            responseTime += sslhandshakeTime;
        }
        if (wshandshakeTime >= 0) {
            responseTime += wshandshakeTime;
        }
        if (pingTime >= 0) {
            responseTime += pingTime;
        }
        if (responseTime == 0) {
            responseTime = -1;
        }
        responsemap.put("trOutput", pollNowTROutput);
        getResponseInXml();
        responsemap.put("response", response);
        responsemap.put("xmlResponse",xmlresponse);
        responsemap.put("availability", String.valueOf(availability));
        // A recorded HTTP status, such as the 101 onOpen takes from the handshake, takes
        // precedence. Otherwise errorCode is reported under the same key.
        responsemap.put("responsecode", (responsecode != -1) ? String.valueOf(responsecode) : String.valueOf(errorCode));
        // Runs after response and the headers are final, so the variables see the full text.
        extractResponseParams();
        responsemap.put("responseParams", responseParams);
        return responsemap;
    }

	/**
	 * Returns the map extractResponseParams fills, which may be the same map the caller supplied
	 * as responseParams in the config.
	 */
	public HashMap<String, String> getResponseParams() {
		return responseParams;
	}
	
	/**
	 * Fills responseParams in two passes. Body variables go to ResponseValidationUtil with the vn,
	 * vv and vt strings and the _sep_ delimiter. Header variables come from vh, a JSON array of
	 * [name, spec] pairs, where spec is either Header or Header:regex. The header is looked up
	 * case-insensitively in responseHeaders, which holds key : value lines. Any exception is
	 * logged and stops the remaining pairs, keeping the values already stored.
	 */
	private void extractResponseParams() {
		try {
			String responseBody = response != null ? response : "";
			ResponseValidationUtil.extractResponseParams(responseBody, variablenames, variablevalues, variabletype, HEADERS_DELIMITTER,responseParams);
			String responseHeaders = this.responseHeaders;

			// Guard: skip if variableFromResponseHeader is null or empty
			if (variableFromResponseHeader != null && !variableFromResponseHeader.trim().isEmpty()) {
				Map<String, List<String>> headersMap = new HashMap<>();

				if (responseHeaders != null && !responseHeaders.isEmpty()) {
					// Splits at the first colon only, so "X-Ratio : 3:4" gives key x-ratio and
					// value 3:4. Repeated headers collect in order in one list.
					for (String line : responseHeaders.split("\\r?\\n")) {
						int idx = line.indexOf(':');
						if (idx <= 0) continue; // skip malformed or empty lines

						String hKey = line.substring(0, idx).trim().toLowerCase(Locale.ENGLISH);
						headersMap.computeIfAbsent(hKey, k -> new ArrayList<>())
								.add(line.substring(idx + 1).trim());
					}
				}

				org.json.JSONArray variableArr = new org.json.JSONArray(variableFromResponseHeader);
				for (int index = 0; index < variableArr.length(); index++) {
					org.json.JSONArray variablePair = variableArr.getJSONArray(index);
					// Pairs whose length is not two, or that have a blank name or spec, are
					// skipped and get no entry.
					if (variablePair == null || variablePair.length() != 2) continue;

					String varName = variablePair.optString(0, "");
					String propVal = variablePair.optString(1, "");

					if (varName.trim().isEmpty() || propVal.trim().isEmpty()) continue;

					String variableValue = "";
					// The limit of 2 keeps any colons inside the regex. For example, spec
					// "Upgrade:web.*" looks up header upgrade and keeps the first value for which
					// getRegexValidationResponse returns non-empty text, while spec "Upgrade"
					// alone takes that header's first value. A missing header still stores the
					// name with an empty string.
					String[] headerArray = propVal.split(":", 2);

					List<String> hvList = headersMap.get(headerArray[0].trim().toLowerCase(Locale.ENGLISH));
					if (hvList != null && !hvList.isEmpty()) {
						if (headerArray.length == 2 && !headerArray[1].trim().isEmpty()) {
							for (String headerValue : hvList) {
								variableValue = ResponseValidationUtil.getRegexValidationResponse(headerValue, headerArray[1].trim());
								if (!variableValue.isEmpty()) break;
							}
						} else {
							variableValue = hvList.get(0);
						}
					}
					responseParams.put(varName, variableValue);
				}
			}
		} catch (Exception e) {
			setLogger(Level.INFO, "Exception while extracting response params : " + Util.getStackTrace(e));
		}
	}



	/**
	 * Opens the transport socket for one IP, stores it in sslsocket or socket, and throws on
	 * failure so the caller can try the next IP. A direct connection is used when no explicit
	 * proxy is set and either no probe proxy applies or the IP begins with 192.168. For TLS the
	 * socket is connected but not handshaken. SNI parameters are applied only when useSNI is set;
	 * they come from getSSLContext, which must run first.
	 */
	private void connectToIp(String resolvedIp) throws UnknownHostException, IOException, JSONException {
        if (!isProxyRequired && (!isProbeProxyRequired || (resolvedIp.startsWith("192.168")))) {
            addEventTimeline("Establishing Connection", new JSONObject().put("ip", resolvedIp));
			if (WsUtil.isSecuredProtocol(protocol)) {
				sslsocket = (SSLSocket) sf.createSocket();
				sslsocket.setSoTimeout(soTimeout);
				sslsocket.connect(new InetSocketAddress(resolvedIp, port), timeout);
				if(useSNI){
					sslsocket.setSSLParameters(sslparams);
				}
	        } else {
	            socket = new Socket();
	            socket.setSoTimeout(soTimeout);
	            socket.connect(new InetSocketAddress(resolvedIp, port), timeout);
	        }
        } else {
            // Proxy Connection
        	if (WsUtil.isSecuredProtocol(protocol)) {
				addEventTimeline("Establishing Connection", new JSONObject().put("ip", resolvedIp).put("proxy",
						proxyHost + ":" + proxyPort));
	            // Through a proxy, TLS is tunnelled: a plain socket reaches the proxy and
	            // doTunnelHandshake sends CONNECT. On an IOException the proxy socket is closed
	            // before the exception is rethrown, so no socket from a failed IP stays open.
	            proxy = new Socket();
	            proxy.setSoTimeout(soTimeout);
	            try {
	                proxy.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
	                doTunnelHandshake(proxy, resolvedIp, port);
	            } catch (IOException e) {
	                try {
	                    proxy.close();
	                } catch (IOException ignored) {
	                }
	                throw e;
	            }
	            // Layers TLS over the tunnel, with the tunnel target as host and port. The true
	            // flag makes closing the SSLSocket also close the proxy socket.
	            sslsocket = (SSLSocket) sf.createSocket(proxy, resolvedIp, port, true);
	            sslsocket.setSoTimeout(soTimeout);
	            if(useSNI){
	            	sslsocket.setSSLParameters(sslparams);
	            }
        	} else {
				SocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
				// Plain connection through an HTTP proxy
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				// Plain ws relies on the JDK's HTTP proxy support in Socket(Proxy), with no
				// explicit CONNECT exchange here.
				socket = new Socket(proxy);
				socket.setSoTimeout(soTimeout);
				try { 
					// For unsecured messages 
					socket.connect(new InetSocketAddress(resolvedIp, port), timeout); 
				} catch(InternalError e)
				{
					// An InternalError is unwrapped to its root cause. A root
					// SocketTimeoutException is rethrown as itself, so doDataCollection classifies
					// it as a timeout; any other root cause rethrows the original error.
					Throwable temp = e; 
					while(temp.getCause()!= null) { 
						temp = temp.getCause(); 
					} //Taking the actual exception to handle in different cases 
					if(temp instanceof SocketTimeoutException) { 
						throw (SocketTimeoutException)temp; 
					} else { 
						throw e; 
					} 
				} 
	        }
        }
    }

    /**
     * Fills resolvedIps for hostName. An IP literal is used as is, and hostname verification is
     * switched off because there is no name to match. Otherwise DomainResolver queries record type
     * 28 when useIPv6 is set and 1 otherwise, optionally through its DNS cache. On an empty
     * answer, the JDK resolver is tried only when locCurrentStatus is 1 and the cache is in use,
     * keeping only addresses of the chosen family. dnstime comes from DomainResolver even when the
     * fallback supplied the addresses.
     */
    public void resolveHost() throws java.net.UnknownHostException, TextParseException, IOException{
        if(Util.isValidAddressFormat(hostName)){
            resolvedIps.add(hostName);
	        ignoreHostNameErrors = true;
        } else {
        	short recordType = 1;
        	if(useIPv6){
        		recordType = 28;
        	}
        	DomainResolver domainResolver = new DomainResolver(null, hostName);
            domainResolver.setLogger(logger);
            if (useDNSCache) {
                domainResolver.useDNSCache();
            }
            domainResolver.resolve(recordType);

            InetAddress[] inetAddresses = domainResolver.getInetAddresses();
            if (inetAddresses == null || inetAddresses.length == 0) {
                
                if(locCurrentStatus == 1 && useDNSCache){
                    final InetAddress[] resolveAddressInet = InetAddress.getAllByName(hostName);
                    if(useIPv6) {
                        inetAddresses = GenericUtils.getOnlyIPv6InetAddressess(resolveAddressInet);
                    } else {
                        inetAddresses = GenericUtils.getOnlyIPv4InetAddressess(resolveAddressInet);
                    }
                
                    if (inetAddresses == null || inetAddresses.length == 0) {
                        // doDataCollection matches this message text to choose
                        // DC_NO_RECORDS_FOUND, so the two must change together.
                        throw new UnknownHostException("No IPs resolved for this Host(" + hostName + ")");
                    }
                }else {
                    throw new UnknownHostException("No IPs resolved for this Host(" + hostName + ")");
                }
            }
            for(int i=0; i<inetAddresses.length; i++) {
                resolvedIps.add(inetAddresses[i].getHostAddress());
            }
            dnstime = domainResolver.getDnsTime();
        }
    }

    /**
     * Copies configuration keys into fields, using the current field value as the default when a
     * key is absent. Explicit proxy settings are read only when isProxyRequired is true. A true
     * probeproxy then overwrites host, port and credentials with the agent-wide values, and
     * connectToIp uses the proxy when either flag is set. Integer.parseInt and Long.parseLong
     * throw on malformed numbers, and startDatacollection then only logs the exception.
     */
    public void setProperties(Hashtable config) {
        monitorid = Util.getProperty(config, "mid", monitorid + "");
        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1) {
            printlogs = true;
        }
        locationId = Util.getProperty(config, "locid", locationId + "");
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", currentstatus + ""));
        locCurrentStatus=Util.parseInt(Util.getProperty(config, "locStatus", null), locCurrentStatus);
        // Without ct, the collection time defaults to the current wall-clock milliseconds.
        collectionTime = Long.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis() + ""));
        //explicit proxy properties are given when isProxyRequired is true, probe proxy properties come from the agent
        isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(isProxyRequired)));
        if (isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", proxyPort + ""));
            proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
        }
        if (config.get("probeproxy") != null) {
            isProbeProxyRequired = Boolean.valueOf(Util.getProperty(config, "probeproxy", String.valueOf(isProbeProxyRequired)));
            if (isProbeProxyRequired) {
                proxyHost = ServerAgentConstants.getProxyHost();
                proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
                proxyUsername = ServerAgentConstants.getProxyUser();
                proxyPassword = ServerAgentConstants.getProxyPwd();
            }
        }
        if(config.get("pollNow")!=null){
            isPollNow = Boolean.valueOf(Util.getProperty(config, "pollNow", String.valueOf(isPollNow)));
        }         
        // Timeouts arrive in seconds. t and sotimeout are multiplied by 1000 because the socket
        // and TLS waits take milliseconds, while ppt and pt stay in seconds for the ping and
        // payload waits.
        timeout = (Integer.parseInt(Util.getProperty(config, "t", timeout + ""))) * 1000;
        pingPongTimeout = Integer.parseInt(Util.getProperty(config, "ppt", pingPongTimeout + ""));
        soTimeout = Integer.parseInt(Util.getProperty(config, "sotimeout", soTimeout + "")) * 1000;
        ignoreTrust = Boolean.valueOf(Util.getProperty(config, "ignoretrust", String.valueOf(ignoreTrust)));
        ignoreHostNameErrors = Boolean.valueOf(Util.getProperty(config, "ignoreHostName", String.valueOf(ignoreHostNameErrors)));
        forcedIPs = Util.getProperty(config, "forced_ips", forcedIPs);
        url = Util.getProperty(config, "a", "");
        sslProtocol = Util.getProperty(config, "ssl_protocol", "");
        // Auto is stored as empty, which doDataCollection treats as leaving the socket's enabled
        // protocols unchanged.
        if(sslProtocol.equals(new String("Auto"))){
        	sslProtocol = "";
        }
        useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(useIPv6)));
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(isMOConfigNeeded)));
        useSNI = Boolean.valueOf(Util.getProperty(config, "use_sni", String.valueOf(useSNI)));
        headernames = Util.getProperty(config, "hn", headernames);
        headervalues = Util.getProperty(config, "hv", headervalues);
        headersDelimitter = Util.getProperty(config,"hd",headersDelimitter);
        ignorePingPong = Boolean.valueOf(Util.getProperty(config, "ignore_pingpong", Boolean.FALSE.toString()));
        useDNSCache = Util.getBooleanValue(Util.getProperty(config,"dnsCache",null),useDNSCache);
        payload = Util.getProperty(config, "payload", payload);
        // A non-empty payload turns sending on. An empty one leaves the earlier flag as it is.
        sendPayload = !payload.isEmpty()? Boolean.TRUE:sendPayload;
        payloadTimeout = Integer.parseInt(Util.getProperty(config, "pt", payloadTimeout + ""));
        max_message_size = config.get("max_msg_size") != null ? Long.parseLong(Util.getProperty(config, "max_msg_size", "" + max_message_size)) : max_message_size;
        max_message_count = Integer.parseInt(Util.getProperty(config, "max_msg_count", max_message_count + ""));
        caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", caseSensitive + ""));
        regExString = Util.getProperty(config, "regex", regExString);
        // Read with String.valueOf, so an absent key reaches Util.getBooleanValue as the text
        // null, with TRUE as the default.
        restrictPrivateIP = Util.getBooleanValue(String.valueOf(config.get("restrictPrivateIP")), Boolean.TRUE);
        regExContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "regex_alert", "" + regExContentStatusAlertType));        
        if (Util.trim(regExString).length() > 0) {
        	isRegExConfigured = true;
        }
        // Availability strings are parsed only when acc is present, and the check is enabled only
        // if parsing yields at least one string. The alert type is read only alongside them; ucc
        // below follows the same pattern.
        if (config.get("acc") != null) {
            availableMatchString = Util.getProperty(config, "acc", availableMatchString);
            availableMatchStrings = Util.getStrings(availableMatchString, true);
            if (printlogs) {
                setLogger(Level.INFO, "Availability StringList from (" + availableMatchString + ") is " + availableMatchStrings);
            }
            if( availableMatchStrings.size()>0){
                isAvailabilityStringConfigured = true;
            }
            availabilityContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "avail_alert", "" + availabilityContentStatusAlertType));
         }
        
        if (config.get("ucc") != null) {
            unAvailableMatchString = Util.getProperty(config, "ucc", unAvailableMatchString);
            unAvailableMatchStrings = Util.getStrings(unAvailableMatchString, true);
            if (printlogs) {
                setLogger(Level.INFO, "UnAvailability StringList from (" + unAvailableMatchString + ") is " + unAvailableMatchStrings);
            }
            if (unAvailableMatchStrings.size() > 0) {
                isUnAvailabilityStringConfigured = true;
            }
            unAvailabilityContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "unavail_alert", "" + unAvailabilityContentStatusAlertType));
        }
        
        variablenames = Util.getProperty(config, "vn", variablenames);
		variablevalues = Util.getProperty(config, "vv", variablevalues);
		variabletype = Util.getProperty(config, "vt", variabletype);
		variableFromResponseHeader = Util.getProperty(config, "vh", variableFromResponseHeader);
		// A map supplied under responseParams becomes the field itself, not a copy, so extracted
		// values are also visible through the caller's map.
		if (config.get("responseParams") != null) {
			responseParams = (HashMap<String, String>) config.get("responseParams");
        }
    }

    /**
     * Builds a TLS context. With ignoreTrust, Constants.INSECURE_TRUST_MANAGER is installed;
     * otherwise init with nulls uses the JDK default key managers, trust managers and random
     * source. With useSNI it also builds sslparams from the context's supported parameters,
     * carrying hostName as the server name. connectToIp applies them, so hostName must be set
     * before this runs.
     */
    private SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException, URISyntaxException{
        SSLContext sc = SSLContext.getInstance("TLS");
        if (ignoreTrust) {
            sc.init(null, new TrustManager[]{Constants.INSECURE_TRUST_MANAGER}, null);
        } else {
            sc.init(null, null, null);
        }
    	if(useSNI){
            List<SNIServerName> sniHostNames = new ArrayList<SNIServerName>();
        	if(hostName != ""){
        		sniHostNames.add(new SNIHostName(hostName));
        	}
            sslparams = sc.getSupportedSSLParameters();
            sslparams.setServerNames(sniHostNames);
    	}
        return sc;
    }

    /**
     * Called once the WebSocket opening handshake succeeds. The connection_end_time set here is
     * what doDataCollection checks after connectBlocking, and the handshake's HTTP status becomes
     * responsecode.
     */
    @Override
	public void onOpen(ServerHandshake handshakedata) {
	
		connection_end_time = System.nanoTime();
        setLogger(Level.INFO, "Connected to host!...Resolved ip is " + resolvedip);
        try {
            JSONObject fields = new JSONObject();
            fields.put("sslprotocol", sslProtocol);
            // no SSL session for plain ws connections
            fields.put("ciphersuite", session != null ? session.getCipherSuite() : "");
            addEventTimeline("Connected", fields);
        } catch (JSONException e) {
            setLogger(Level.WARNING, "Exception while writing timeline");
        }
        responsecode = handshakedata.getHttpStatus();
	 }

    /**
     * Appends each text message to response and counts it. When the text exceeds max_message_size
     * characters or the count reaches max_message_count, the socket is closed; with the default
     * count of 100, the hundredth message closes it. A message is appended before the size test,
     * so response can pass the limit by up to one message.
     */
    @Override
    public void onMessage(String message) {
        response = response + message;
        messageCount++;
        setLogger(Level.INFO, "Response recieved : "+messageCount);
        addEventTimeline("Response recieved", new JSONObject().put("response", messageCount));        
        Boolean closeconnection = Boolean.FALSE;
        if (response.length() > max_message_size) {
        	setLogger(Level.INFO, "Message size limit("+max_message_size+") is exceeded("+response.length()+").");
        	closeconnection = Boolean.TRUE;
        }
        if (messageCount >= max_message_count) {
        	setLogger(Level.INFO, "Message count limit is reached." + messageCount);
        	closeconnection = Boolean.TRUE;
        }
        if(closeconnection){
        	//Close the websocket connection once the size or count limit is hit
        	//and skip the ping on the closed connection
        	ignorePingPong = true;
            try {
                closeSocket();
            } catch (Exception e) {
                setLogger(Level.SEVERE, "Exception while closing the websocket connection: "+Util.getStackTrace(e));
            }
            return;
        }
    }
    
	/**
	 * Records the close code in the log and the timeline only; availability is not changed here.
	 */
	public void onClose(int code, String reason, boolean remote) { 
		try {
			JSONObject fields = new JSONObject();
			fields.put("closecode", code);
			setLogger(Level.WARNING, "Websocket closed with close code: "+ code);
			addEventTimeline("Websocket Closed", fields);
		} catch (JSONException e) {
			setLogger(Level.WARNING, "Error while writing timeline");
		}
	}

	/**
	 * Only logs the message; the steps in doDataCollection decide whether the run failed.
	 */
	public void onError(Exception ex) { 
		setLogger(Level.WARNING, ex.getMessage());
	}

	/**
	 * Stamps the end of the WebSocket handshake. After the inherited handling, it copies every
	 * response header into responseHeaders as key : value lines joined by newlines, for example
	 * "Upgrade : websocket\nConnection : Upgrade", which is the format extractResponseParams
	 * parses.
	 */
	public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response)
			throws InvalidDataException {
		wshandshake_end = System.nanoTime();
		setLogger(Level.INFO, "WebSocket Handshake completed");
		try {
			addEventTimeline("WebSocket Handshake completed", null);
		} catch (JSONException e) {
			setLogger(Level.WARNING, "Exception while writing timeline");
		}
		super.onWebsocketHandshakeReceivedAsClient(conn, request, response);
		Iterator<String> iterate = response.iterateHttpFields();
		while (iterate.hasNext()) {
			String key = iterate.next();
			if (!responseHeaders.isEmpty()) {
				responseHeaders = responseHeaders + "\n";
			}
			responseHeaders = responseHeaders + key + " : " + response.getFieldValue(key);
		}
	}

	/**
	 * Start stamp for the WebSocket handshake. Request headers are stored in the same key : value
	 * line format for the XML.
	 */
	public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
		wshandshake_start = System.nanoTime();
		setLogger(Level.INFO, "WebSocket Handshake started");
		try {
			addEventTimeline("WebSocket Handshake started", null);
		} catch (JSONException e) {
			setLogger(Level.WARNING, "Exception while writing timeline");
		}
		super.onWebsocketHandshakeSentAsClient(conn, request);
		Iterator<String> iterate = request.iterateHttpFields();
		while (iterate.hasNext()) {
			String key = iterate.next();
			if (!requestHeaders.isEmpty()) {
				requestHeaders = requestHeaders + "\n";
			}
			requestHeaders = requestHeaders + key + " : " + request.getFieldValue(key);
		}
	}

	/**
	 * ping_end is written before latch.countDown, so the thread waiting in doDataCollection sees
	 * it once await returns.
	 */
	public void onWebsocketPong(WebSocket conn, Framedata f) {
		ping_end = System.nanoTime();
		setLogger(Level.INFO, "Pong Receieved");
		try {
			addEventTimeline("Pong received", null);
		} catch (JSONException e) {
			setLogger(Level.WARNING, "Exception while writing timeline");
		}
		super.onWebsocketPong(conn, f);
		latch.countDown();
	}

	/**
	 * Opens an HTTP CONNECT tunnel to host:port through the proxy, sending Basic authentication
	 * from proxyUsername:proxyPassword in Base64. The request uses the ASCII7 charset when the JVM
	 * supports it and the default charset otherwise.
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String encodedPassword = Base64.getEncoder().encodeToString((proxyUsername + ":" + proxyPassword).getBytes());
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "User-Agent: Site24x7" + "\r\n"
                + "Host: " + host + "\r\n"
        		+ "Proxy-Authorization: Basic " + encodedPassword + "\r\n";
        msg += "\r\n";
        byte b[];
        try {
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;
        /* Done on first newline */

        InputStream in = tunnel.getInputStream();

        // Reads byte by byte until two line feeds follow each other with only carriage returns
        // between them, which is the blank line that ends the proxy's headers. Only bytes before
        // the first line feed are kept, up to 200.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                setLogger(Level.INFO, "Unexpected EOF from proxy");
                throw new IOException(monitorid+":Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }
        // For example, "HTTP/1.1 200 Connection established" passes. Any other status, or end of
        // stream before the blank line, throws IOException, and connectToIp then closes the proxy
        // socket and the caller moves on to the next IP.
        if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
        	setLogger(Level.INFO, "Unable to tunnel through Proxy " + proxyHost + ":" + proxyPort + ".  Proxy returns \""+ replyStr + "\"");
            throw new IOException(monitorid+":Unable to tunnel through " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"");
        }
    }
    
    /**
     * Sends the payload as a text message only while the socket is open, then waits on a new
     * payloadLatch for up to payloadTimeout seconds. A closed socket skips both the send and the
     * wait.
     */
    public void sendPayload(String payload) throws InterruptedException{
        payloadLatch = new CountDownLatch(1);
        if(!getSocket().isClosed()){
            addEventTimeline("Sending Payload", null);
            setLogger(Level.INFO, "Sending Payload");
            send(payload);         
            payloadLatch.await(payloadTimeout, TimeUnit.SECONDS);
        }
    }
  
    /**
     * Passes response and the availability strings to Util.doStringAvailabilityCheckAndFormat,
     * matching case only when keyword_case is 1. A non-empty result lists the failed strings; it
     * is later trimmed and written as accStr, and it sets keyword_status to the availability alert
     * type.
     */
    private void doAvailabilityCheck() {
        if (isAvailabilityStringConfigured && response != null && availability == 1) {
            try {
                matchStrings = availableMatchStrings;
                availableFailedString = Util.doStringAvailabilityCheckAndFormat(response, matchStrings, (caseSensitive == 1), Boolean.TRUE,logs );
                if (availableFailedString != null && !availableFailedString.isEmpty()) {
                    setLogger(Level.INFO, "Available Failed String : \"" + availableFailedString);
                    if( keyword_status != 0 ){
                        keyword_status = availabilityContentStatusAlertType;
                    }
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception occured While performing availability check - \"" + matchStrings);
                regExStatus = Boolean.FALSE;
            }
        }
    }

    /**
     * Works like the availability check but uses the unavailability strings and the FALSE flag.
     * Because it runs second, its alert type wins when both fail: avail_alert 2 and unavail_alert
     * 3 both failing leave keyword_status 3.
     */
    private void doUnAvailabilityCheck() {
        if (isUnAvailabilityStringConfigured && response != null && availability == 1) {
            try {
                matchStrings = unAvailableMatchStrings;
                unAvailableFailedString = Util.doStringAvailabilityCheckAndFormat(response, matchStrings, (caseSensitive == 1), Boolean.FALSE,logs);
                if (unAvailableFailedString != null && !unAvailableFailedString.isEmpty()) {
                    setLogger(Level.INFO, "Un Available Failed String : \"" + unAvailableFailedString);
                    if (keyword_status != 0) {
                        keyword_status = unAvailabilityContentStatusAlertType;
                    }
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception occured While performing unavailability check - \"" + matchStrings);
                regExStatus = Boolean.FALSE;
            }
        }
    }

    /**
     * A true result from Util.doRegExCheck is logged as a mismatch and sets keyword_status to the
     * regex alert type, overriding the string checks because this runs last. regExStatus is
     * reported as regex_check, together with the pattern.
     */
    private void doRegExCheck() {
        
        if (isRegExConfigured && response != null && availability == 1) {
            try {
                regExStatus =
                Util.doRegExCheck(regExString, response,logs);
                if (regExStatus ) {
                    setLogger(Level.INFO, "The given regular Expression - \"" + regExString + "\" doesnt Match");
                    if( keyword_status != 0 ){
                        keyword_status = regExContentStatusAlertType;
                    }
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception occured While matching regular Expression - \"" + regExString);
                regExStatus = Boolean.FALSE;
            }
        }
    }

    /**
     * Every message goes to the logs buffer regardless of level. A timestamp is added only when
     * printlogs is set.
     */
    private void setLogger(Level level, String msg){
        if (printlogs) {
            logs.append("\n" + new Date(System.currentTimeMillis()) + " : " + msg);
             
        } else {
            logs.append("\n" + msg);
        }  
            
    }	    
    
    /**
     * For poll-now runs with a URL, runs a traceroute to the URL's host synchronously, with 3
     * probes, packet size 40 and the port set by doDataCollection. The tracerouteoutput attribute
     * of its XML goes to TracerouteAnalyzer, and the result lands in pollNowTROutput for the map
     * and the XML. Failures are only logged.
     */
    private void getTraceRouteOutput() {
        if(isPollNow && url != null && !url.isEmpty()){
            try {
                URI uri = new URI(url);
                String domain = uri.getHost();
                Hashtable trConfig = new Hashtable();
                trConfig.put("mid", monitorid);
                trConfig.put("a", domain);
                trConfig.put("probes", "3");
                trConfig.put("packetSize", "40");
                trConfig.put("use_ipv6", String.valueOf(useIPv6));
                trConfig.put("port", port);
                DataCollectorInterface dc = new TraceRouteDataCollector();
                String trResponse = (String)dc.startDatacollection(trConfig).get("xmlResponse");
                String traceRouteOutput = parseTRXmlResponse("tracerouteoutput", trResponse);
                setLogger(Level.INFO,monitorid +"_"+ collectionTime + "PollNow-WEBSOCKET-traceRouteOutput===>" + traceRouteOutput);
                if ((traceRouteOutput != null) && (traceRouteOutput.length() > 0)) {
                    TracerouteAnalyzer analyzer = new TracerouteAnalyzer();
                    pollNowTROutput = analyzer.analyzeTraceroute(monitorid, traceRouteOutput, true);
                }
                setLogger(Level.INFO,monitorid +"_"+ collectionTime + "PollNow-WEBSOCKET-traceRouteOutput===>" + pollNowTROutput);
            } catch (Exception e) {
                setLogger(Level.INFO,monitorid +"_"+ collectionTime + " Exception in PollNow-WEBSOCKET-Traceroute===>" + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Returns the named attribute of the XML root, with < and > escaped. Text before the first
     * "<?xml" is dropped, so "log line<?xml ..." keeps only the XML. Input without a declaration
     * gives "", while null input or a parse or attribute failure gives null.
     */
    public String parseTRXmlResponse(String attribute, String trResponse) {
        try {
            if (trResponse == null) {
                return null;
            }
            if (!trResponse.startsWith("<?xml")) {
            	int index = trResponse.indexOf("<?xml");
            	if(index != -1){
            		trResponse = trResponse.substring(index);
            	}
            }
            if (!trResponse.startsWith("<?xml")) {
                return "";
            }

            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(trResponse.getBytes()));
            XMLNode node = x.getRootNode();
            String trOutput;
            try {
                trOutput = (String) node.getAttribute(attribute);
                trOutput = trOutput.replaceAll("<", "&lt;");
                trOutput = trOutput.replaceAll(">", "&gt;");
            } catch (Exception e) {
                setLogger(Level.INFO,monitorid +"_"+ collectionTime + " :Exception while parsing TR response in WEBSOCKETURLDC.node.getAttribute Exp=" + Util.getStackTrace(e));
                return null;
            }
            return trOutput;

        } catch (Exception e) {
            setLogger(Level.INFO,monitorid +"_"+ collectionTime + " :Exception while parsing TR response in WEBSOCKETURLDC.parseTRXmlResponse Exp=" + Util.getStackTrace(e));
        }
        return null;
    }

    /**
     * Builds the Url element, whose attributes carry ids, availability, timings, the error code,
     * content-check results and IPs, followed by optional MO config data, the timeline and an
     * UPDATE-CONFIG element. responseCode appears only for a positive status.
     */
    private void getResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<Url");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(" pollNow=\"").append(isPollNow).append("\"");
        // Headers and the traceroute are included only when currentstatus is 1 and the run either
        // failed or is poll now. Otherwise both header attributes are written empty.
        if(currentstatus == 1 && ( availability == 0 || isPollNow ) ) { 
		sb.append(" responseHeaders=\"").append(Util.escapeXML(responseHeaders)).append("\"");
		sb.append(" requestHeaders=\"").append(Util.escapeXML(requestHeaders)).append("\"");
		if (isPollNow && pollNowTROutput != null && !pollNowTROutput.isEmpty()) {
			sb.append(" trOutput=\"").append(Util.trim(pollNowTROutput)).append("\"");
		}
        } else {
        	sb.append(" responseHeaders=\"").append("").append("\"");
        	sb.append(" requestHeaders=\"").append("").append("\"");
        }
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        if (responsecode > 0) {
            sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
        }
        sb.append(" resT=\"").append(String.valueOf(responseTime)).append("\"");
        sb.append(" dnsT=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" conT=\"").append(String.valueOf(connectionTime)).append("\"");
        sb.append(" sslT=\"").append(String.valueOf(sslhandshakeTime)).append("\"");
        sb.append(" wsslT=\"").append(String.valueOf(wshandshakeTime)).append("\"");
        sb.append(" pingT=\"").append(String.valueOf(pingTime)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
	if(isRegExConfigured){
            responsemap.put("regExStatus", String.valueOf(regExStatus));
        }
        availableFailedString = Util.trim(availableFailedString);
        unAvailableFailedString = Util.trim(unAvailableFailedString);
	if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
        	sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
        	sb.append(" accStr=\"").append("").append("\"");
        }
        if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        } else {
        	sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
        	sb.append(" uccStr=\"").append("").append("\"");
        }
	sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
        if (regExStatus && regExString.length() > 0) {
            sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        } else {
        	sb.append(" regex=\"").append("").append("\"");
        }
        sb.append(" keyword_status=\"").append(String.valueOf(keyword_status)).append("\"");
        if (!resolvedip.isEmpty()) {
            sb.append(" resolvedip=\"").append(resolvedip).append("\"");
        }
        if (resolvedIps.size() > 0) {
        	sb.append(" resolvedIPs=\"").append(String.join(",", resolvedIps)).append("\"");
        }
        if (failedIplist.size() > 0) {
            sb.append(" failedIPs=\"").append(String.join(",", failedIplist)).append("\"");
        }
        sb.append(">\n");
		// Skipped after a network relabel. When resolvedIps holds anything other than a single
		// entry equal to hostName, a second query adds addresses not yet listed and clears
		// doLookup. Otherwise doLookup stays true only for forced IPs or an empty list, and it is
		// passed as false after unknown-host or no-records errors.
		if(isMOConfigNeeded && errorCode != Constants.DC_S247_NETWORK_ERROR){
			try {
				String fqdn = hostName;
				boolean doLookup = !forcedIPs.isEmpty() || (resolvedIps == null || resolvedIps.isEmpty());
				if (resolvedIps != null && !resolvedIps.isEmpty() && (resolvedIps.size() != 1 || !hostName.equals(resolvedIps.get(0)))) {
					DomainResolver domainResolver = new DomainResolver(null, fqdn);
					domainResolver.resolve(useIPv6 ? 1 : 28);
					if (domainResolver.getInetAddresses() != null) {
						for (InetAddress inetAddress : domainResolver.getInetAddresses()) {
							String addr = inetAddress.getHostAddress();
							if (!resolvedIps.contains(addr)) {
								resolvedIps.add(addr);
							}
						}
					}
					doLookup = false;
				}
				Util.writeMoConfigXMLData(sb, fqdn, (ArrayList<String>) resolvedIps,
						doLookup && errorCode != Constants.DC_UNKOWNHOST_ERR
								&& errorCode != Constants.DC_NO_RECORDS_FOUND,
						logs);
			} catch (Exception e) {
				setLogger(Level.INFO, monitorid + "_" + collectionTime + "Exception on getting MoConfig data = "
						+ Util.getStackTrace(e));
        }
        }
        //Timeline
		try {
			// The timeline is written when logging is on, or when a run with currentstatus 1 has
			// failed.
			if (!timeline.isEmpty()) {
				if (printlogs || (availability == 0
						&& currentstatus == 1)) {
					sb.append("\n<TIMELINE>");
					sb.append(timeline.toString());
					sb.append("\n</TIMELINE>");
				}
			}
		} catch (Exception e) {
			setLogger(Level.WARNING, "Exception while writing timeline :" + e.getMessage());
		}

		// After a successful SNI rerun, the flipped use_sni value is reported in an UPDATE-CONFIG
		// element.
		if (availability == 1 && sniRetry) {
			sb.append("\n<UPDATE-CONFIG name=\"use_sni\" value=\"" + useSNI + "\"/>");
		}
        sb.append("</Url>");
        xmlresponse = sb.toString();
    
    }

	/**
	 * Stamps an event with the milliseconds elapsed since event_startTime; an event 250 ms after
	 * the start gets t 250.
	 */
	private void addEventTimeline(String name, JSONObject eventDetails) throws JSONException {
		addEventTimeline(name, System.currentTimeMillis() - event_startTime, eventDetails);
	}

	/**
	 * Adds e and t to the given object, or to a new one when null, then appends it. The caller's
	 * JSONObject is modified.
	 */
	private void addEventTimeline(String name, long time, JSONObject eventDetails) throws JSONException {
		if (eventDetails == null) {
			eventDetails = new JSONObject();
		}
		eventDetails.put("e", name);
		eventDetails.put("t", time);
		this.timeline.add(eventDetails);
	}

    /**
     * Pairs the hn and hv entries by position after splitting both with headersDelimitter, which
     * String.split treats as a regex. For example, hn "Sec-WebSocket-Protocol_sep_X-Token" and hv
     * "chat,v2_sep_abc" add the protocols chat and v2 and the header X-Token=abc. Names with no
     * value at the same position, and blank names or values, are skipped. The two special names
     * must match exactly, case included.
     */
    private void setHeaderNamesAndValues(String headers,String values ,Map<String, String> headerslist){
        if( headers != null && values != null && headers.trim().length() > 0 && values.trim().length() > 0 ){
            String[] headertokens = headers.split(headersDelimitter);
            String[] valuetokens = values.split(headersDelimitter);

            for ( int i = 0; i < headertokens.length; i++) {
                String headername = headertokens[i];
                if(i < valuetokens.length){
                    String headervalue = valuetokens[i];
                    if(headername != null && headervalue != null && headername.trim().length() > 0 && headervalue.trim().length() > 0){
                        if(headername.matches("Sec-WebSocket-Protocol")){
                            String []protocols= headervalue.split(",");
                            addToWsProtocolsList(protocols);
                        } else if(headername.matches("Sec-WebSocket-Extension")){
                            String []extensions = headervalue.split(",");
                            addToWsExtensionsList(extensions);
                        }else{
                            headersMap.put(headername,headervalue);
                        }
                    }
                }
            }
        }
    }

    private void addToWsExtensionsList(String[] extensions) {
        for (String extension : extensions) {
            // Each comma-separated entry is parsed by ExtensionRequestData and wrapped in a
            // WebSocketCustomExtensions, which initProtocolDraft passes to Draft_6455.
            ExtensionRequestData extReqData = ExtensionRequestData.parseExtensionRequest(extension);
            WebSocketCustomExtensions wsExtension = new WebSocketCustomExtensions();
            wsExtension.setExtensionRequestData(extReqData);
            extensionsList.add(wsExtension);
        }
    }
	
    private void addToWsProtocolsList(String[] protocols) {
        for (String protocol : protocols) {
            // Each comma-separated value becomes a Protocol, which initProtocolDraft passes to
            // Draft_6455.
            wsProtocols.add(new Protocol(protocol));
        }
    }

    /**
     * Uses the overload with extra headers only when plain headers were configured. Both overloads
     * receive the URI, the draft and the timeout in milliseconds.
     */
    private void initializeWebSocketClient(){
        if(headersMap.size() > 0){
            initWebSocketClient(uri, protocolDraft, headersMap, timeout);
        } else {
            initWebSocketClient(uri, protocolDraft, timeout);
        }
    }
    
    /**
     * Picks one of four Draft_6455 constructors by whether extensions and protocols exist. With
     * protocols but no extensions, an empty extension list is passed; with neither, the default
     * draft is used.
     */
    private void initProtocolDraft(Boolean isExtensionsConfigured){
        if(!isExtensionsConfigured){
            protocolDraft = wsProtocols.size() > 0 ? new Draft_6455(Collections.<IExtension>emptyList(),wsProtocols) : new Draft_6455();
        } else {
            protocolDraft = wsProtocols.size() > 0 ? new Draft_6455(extensionsList, wsProtocols) : new Draft_6455(extensionsList);
        }
    }
    
	/**
	 * Builds a sample configuration for a wss endpoint, with logging, poll now, MO config, a
	 * payload and both content strings. It then runs one collection and logs the result map. The
	 * second put of key a replaces the first URL.
	 */
	public static void main(String[] args) {
	    Properties config = new Properties();
        config.put("mid", "10000");
        try {
            URI uri = new URI("wss://api-pub.bitfinex.com/ws/2");
            config.put("a", uri.toString());
            uri = new URI("wss://ws.postman-echo.com/raw");
            config.put("a", uri.toString());
		
            config.put("ct", String.valueOf(System.currentTimeMillis()));
            Boolean proxyRequired = Boolean.FALSE;
            Boolean probeproxyRequired = Boolean.FALSE;
            config.put("isProxyRequired",String.valueOf(proxyRequired));
            if(proxyRequired){
                config.put("proxyHost","192.168.100.100");
                config.put("proxyPort",String.valueOf(3128));
                config.put("proxyUsername","demo-user");
                config.put("proxyPassword","<PROXY_PASSWORD>");
            }
            config.put("use_ipv6", Boolean.FALSE.toString());
            config.put("probeproxy",String.valueOf(probeproxyRequired));
            config.put("ignoretrust",Boolean.TRUE.toString());
            config.put("ssl_protocol","");
            config.put("t","15");
            config.put("sotimeout","60");
            config.put("ignoreHostName",Boolean.FALSE.toString());
            config.put("forced_ips","");
            config.put("ignore_pingpong",Boolean.FALSE.toString());
            config.put("use_sni",Boolean.FALSE.toString());
            config.put("log","1");
            config.put("pollNow",Boolean.TRUE.toString());
            config.put("moConfig",Boolean.TRUE.toString());
            config.put("payload","{\n" +
                    "\"message\": \"Welcome!\"\n" +
                    "}");
		config.put("acc","Welcome");
		config.put("ucc","Welcome");
            uri = new URI(config.getProperty("a"));
            WebSocketURLDataCollector f = new WebSocketURLDataCollector();
            EUMLog.log("URL", f.startDatacollection(config).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Not used by this collector
    public IProtocol getProtocol() {
        return null;
    }

    //Not used by this collector; the SSLSocket is created in this class
    public SSLSession getSSLSession() throws IllegalArgumentException {
        return null;
    }

    //Not used by this collector; the SSLSocket is created in this class
    public boolean hasSSLSupport() {
        return false;
    }
    
    /**
     * Reports the flag setProperties read from restrictPrivateIP, which also gates the private-IP
     * filter in doDataCollection.
     */
    @Override
    public boolean isRestrictPrivateIp(){
    	return restrictPrivateIP;
    }
}
