/*
 * Probes one TCP port on a configured host, optionally over TLS, optionally sends a command and
 * checks the reply for required or forbidden text, and returns the outcome as a map that also
 * carries an XML document. startDatacollection (or discover) loads settings through
 * setConfDetails, resolves the host, keeps public addresses of the chosen IP family, and then
 * connects either to the first address or, in high-availability mode, through
 * highAvailabilityCheck. It then writes the command, reads the reply and runs parseActualResponse
 * and doAvailabilityCheck. Each exception type is turned into an error code, then the network
 * sanity check and the inverted-port rule are applied, and getResponseInMap and getResponseInXml
 * build the result. All run state lives in instance fields that are not reset when a run starts,
 * such as availability, errorCode, triedIPList and logs. The log text builds up during a run and
 * is written out once, in the final block.
 */
package com.calvodex.eum.port.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hc.core5.net.InetAddressUtils;

/**
 * Implements DiscoveryInterface; discover and startDatacollection share one code path that differs
 * only in the discovery flag written to the XML.
 */
public class PortDataCollector implements DiscoveryInterface {

    /**
     * Logger name used both for java.util.logging and for EUMLog when the collected log text is
     * written out.
     */
    String mod = "COMMONDC";
    /**
     * Static, so it is shared by every instance: once the response folder has been created, later
     * runs skip creating it again.
     */
    public static boolean isTempFolderLoaded = false;
    /**
     * Static folder path under the eum.home system property; stays empty until the first run with
     * logging enabled finds that property set.
     */
    private static String url_response_temp_folder = "";
    private Logger logger = Logger.getLogger(mod);

    private String domainName;
    /**
     * Required-content terms from the "acc" key; the reply must contain every term, compared
     * without case.
     */
    private String avaiblityString;
    /**
     * Forbidden-content terms from the "ucc" key; the reply must contain none of them.
     */
    private String unAvaiblityString;
    /**
     * Command text from "cmd" with Java escapes already decoded; null or blank means only the
     * connection is tested.
     */
    private String command;
    private String response = null;
    private String xmlResponse = null;
    private boolean printlogs = Boolean.FALSE;
    private int timeOut;
    private int portNumber;
    /**
     * 1 means up and 0 means down; it becomes 1 only after a socket connects, and the catch
     * blocks, content checks and inverted mode may set it back to 0.
     */
    private int availability = 0;
    /**
     * Status from the previous run, read from "currentstatus"; the network sanity check runs its
     * agent-network test only when this is 1 and the current run is down.
     */
    private int currentstatus = 1;

    /**
     * 0 means no error; every failure path below overwrites it with a constant from Constants.
     */
    private int errorCode = 0;
    private String locationId = "";
    private String portId;
    /**
     * Stays -1 unless the success path reaches its end, so any caught exception leaves the XML
     * response_time at -1.
     */
    private long responseTime = -1;
    private String collectionTime = "";
    /**
     * Each of these timing fields keeps -1 when its step never ran, and getResponseInXml then
     * leaves out its attribute.
     */
    private long dnsResolveTime = -1;
    private long connectionTime = -1;
    private long connStartTime = -1;
    private long commandExecutionTime = -1;
    private long commandResponseTime = -1;
    private String resolvedip = "";

    /**
     * Every resolved address before the public and IP-family filters; only getResponseInXml reads
     * it, to list all IPs in the MO config block.
     */
    private InetAddress[] inetAllAddressess = null;

    private boolean isPollNow = Boolean.FALSE;
    private boolean fromTools = Boolean.FALSE;

    /**
     * True means the check failed: required content missing here, and forbidden content found in
     * the next field.
     */
    private boolean availableContentCheckStatus = false;
    private boolean unAvailableContentCheckStatus = false;

    private boolean isDiscovery = false;

    private StringBuilder logs = new StringBuilder();
    private StringBuilder errorMsgArgs = null;

    private boolean useIPv6 = false;
    private String successIPv4IP = "";
    private String failedIPv6IPsList = "";
    /**
     * Addresses tried in this run, in order; the IPv6 error handling and the failedIps attribute
     * read it.
     */
    private List<String> triedIPList = new ArrayList<String>();

    private boolean isMOConfigNeeded = false;

    private boolean useSSL = false;
    private boolean isSubAgentFlow = false;

    /**
     * In inverted mode a refused or timed-out connection counts as up and a successful connection
     * counts as down.
     */
    private boolean invertPortAvailabilityCheck = false;  //Ignore port availability Check-invertCheckValue

    private int socketTimeout = 60;
    /**
     * Set in setConfDetails from "crt" seconds multiplied by 1000, so the default of 2 becomes
     * 2000 ms; used as SO_TIMEOUT for the second read of the reply.
     */
    private int commandReadTimeout = 2;  //Sec - Socket SO_TIMEOUT value

    /**
     * Result returned by startDatacollection; if an exception escapes before getResponseInMap
     * runs, the map made when the instance was created, or the previous run's map, is returned
     * instead.
     */
    private HashMap<String, String> responsemap = new HashMap<String, String>();

    /**
     * Keystore path, password and type from "ksfile", "kspass" and "kstype"; getFactory uses them
     * for client key material on TLS connections.
     */
    private String ksFile = "";
    private String ksPass = "";	// No I18N
    private String ksType = "";

    /**
     * When cleared, the post-run network sanity check is skipped; SSL connect errors, restricted
     * private IPs and inverted-mode downs all clear it.
     */
    private boolean isNetworkSanityCheckNeeded = Boolean.TRUE;
    /**
     * Number of characters read from the reply; stays -1 when no reply was read.
     */
    private int contentLength = -1;

    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean remoteAgent = Boolean.FALSE;

    /**
     * Upload endpoint passed to the DFS store; setConfDetails rebuilds it from the "postUrl" host.
     */
    private String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    /**
     * Host name only by default; setConfDetails replaces it with a value that carries the https
     * scheme.
     */
    private String postUrl = "site24x7.com";

    private String dfsBlockId = null;
    private String dfsFilePath = null;

    /**
     * Highest number of addresses highAvailabilityCheck may try; each call first lowers the field
     * by one and uses the result as the index of the final attempt.
     */
    private int highAvailCheckFailIpLimit = 10;

    private String monitorType = "PORT";

    private int ipType = -1;			// 0 - IPv4 , 1 - IPv6 - 2 - DualStack

    /**
     * Stops the post-run network sanity check for this instance; nothing turns it back on.
     */
    public void disableNetworkSanityCheck() {
        this.isNetworkSanityCheckNeeded = Boolean.FALSE;
    }

    /**
     * Sets the discovery flag, which only adds discovery="true" to the XML, and then runs the
     * normal collection.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Tries the public addresses in order and returns the first socket that connects; private
     * addresses are skipped and counted, and a failure on the last allowed attempt is rethrown to
     * startDatacollection's catch blocks. The parameter hides the field of the same name.
     */
    private Socket highAvailabilityCheck(List<InetAddress> inetAllAddressess) throws Exception {
        InetSocketAddress inetSocketAddress = null;
        Socket socketObject = null;

        // Any timeout outside 1 to 90 seconds falls back to 30, so t=0 or t=200 both give a 30000
        // ms connect timeout.
        if (timeOut < 1 || timeOut > 90) {		 //NO I18N
            timeOut = 30;
        }
        int timeOutInMillis = timeOut * 1000;
        int soTimeOut = timeOut;

        // After the clamp timeOut is at most 90, so the read timeout matches the connect timeout
        // in ms; for example t=10 gives 10000 ms for both.
        if (timeOut > 120) {
            soTimeOut = 120000;
        } else {
            soTimeOut = timeOut * 1000;
        }

        // Cleared so the failedIps output and IPv6 handling see only the addresses from this pass.
        triedIPList.clear();

        // With the default of 10 the field becomes 9, so index 9 (the tenth address) is the last
        // attempt before the error is rethrown.
        highAvailCheckFailIpLimit = --highAvailCheckFailIpLimit;
        int privateIPCount = 0;
        for (int i = 0; i < inetAllAddressess.size(); i++) {
            // An attempt is final when it is the last element or sits at the limit index; with 3
            // addresses that is index 2, and with 15 addresses and a limit of 9 it is index 9.
            boolean isLastIP = i == inetAllAddressess.size() - 1 || i == (highAvailCheckFailIpLimit);
            try {
                InetAddress ia = inetAllAddressess.get(i);

                if (!IPChecker.isPrivateIp(ia)) {
                    inetSocketAddress = new InetSocketAddress(ia, portNumber);
                    addLog("trying with IP=" + ia.getHostAddress() + " - ");
                    triedIPList.add(ia.getHostAddress());
                    if (useSSL) {
                        socketObject = getSSLObject(inetSocketAddress, timeOutInMillis, soTimeOut);
                    } else {
                        socketObject = new Socket();
                        // Reset before each attempt so a connection that fails leaves no timing
                        // from an earlier address.
                        connectionTime = -1;
                        connStartTime = System.currentTimeMillis();
                        socketObject.connect(inetSocketAddress, timeOutInMillis);
                        connectionTime = (System.currentTimeMillis() - connStartTime);
                        socketObject.setSoTimeout(soTimeOut);
                    }
                    if (printlogs) {
                        addLog("Connection Established");
                    }
                    // Stops at the first address that connects, leaving inetSocketAddress pointing
                    // at it for resolvedip below.
                    break;
                } else {
                    privateIPCount++;
                }
            } catch (Exception e) {
                // The socket of a failed attempt is closed before the next address is tried, so
                // failed attempts leave no open sockets.
                try {
                    if (socketObject != null) {
                        socketObject.close();
                    }
                } catch (Exception closeException) {
                    addLog("Exception Occurred while closing SocketObject : " + closeException.getMessage());
                }
                // Only the final allowed attempt rethrows the original exception, so its type
                // decides the error code; earlier failures are only logged.
                if (isLastIP) {
                    addLog("triedIPList=" + triedIPList + " ,isLastIP=" + isLastIP + " , Exception=" + ExceptionUtils.getStackTrace(e));
                    throw e;
                } else {
                    addLog("PORTDC InetSocketAddress Excep : " + e.getMessage());
                }
            }
        }

        // If every address was private, the run ends with this message, which the
        // UnsupportedOperationException catch maps to DC_PRIVATE_IP_MONITORING_RESTRICTED.
        if (inetAllAddressess != null && privateIPCount > 0 && privateIPCount == inetAllAddressess.size()) {
            throw new UnsupportedOperationException("Private IP Monitoring restricted");
        }

        try {
            // Reports the address of the last attempt made in the loop.
            resolvedip = inetSocketAddress.getAddress().getHostAddress();
        } catch (Exception e) {
            addLog("Exception while getting IP Address for port monitor : " + e.getMessage());
        }
        return socketObject;
    }

    /**
     * Returns the result map described in getResponseInMap; failures never propagate, because each
     * one is caught, logged and turned into availability 0 with an error code.
     */
    @Override
    public HashMap startDatacollection(Hashtable mConf) {
        try {
            // Collection time comes from "ct" when given, otherwise the current time in ms as
            // text.
            collectionTime = Util.getProperty(mConf, "ct", "" + System.currentTimeMillis());

            Socket socketObject = null;
            try {
                setConfDetails(mConf);
                // Timed after setConfDetails, so responseTime covers DNS, connect, the command and
                // reply reading, but not config parsing.
                Long startTime = System.currentTimeMillis();
                Long endtime = 0l;
                Long dnsResolveStartTime = 0l;
                InetSocketAddress inetSocketAddress = null;
                InetAddress inetAddresses[];
                dnsResolveStartTime = System.currentTimeMillis();

                inetAddresses = GenericUtils.resolveHost(domainName);
                dnsResolveTime = System.currentTimeMillis() - dnsResolveStartTime;
                GenericUtils.sortInetAddressess(inetAddresses, true);
                // Keeps the full sorted list before filtering so the MO config block can report
                // every resolved IP.
                inetAllAddressess = inetAddresses;

                InetAddress[] publicInetAddresses = EUMSecurityUtil.getPublicAddresses(inetAddresses);

                // ipType 0 keeps only IPv4 and 1 keeps only IPv6, while 2 (dual stack) keeps both;
                // setConfDetails turns -1 into 0 or 2 based on use_ipv6.
                if( ipType == 0) {
                	publicInetAddresses = GenericUtils.getOnlyIPv4InetAddressess(publicInetAddresses);
                } else if( ipType == 1) {
                	publicInetAddresses = GenericUtils.getOnlyIPv6InetAddressess(publicInetAddresses);
                }

                // Without high-availability mode, or with at most one public address, the first
                // public address is chosen here and the connection is made further down.
                if (!highAvailCheck || publicInetAddresses.length <= 1) {
                    for (int i = 0; i < publicInetAddresses.length; i++) {
                        boolean isLastIP = i == inetAddresses.length - 1;
                        try {
                            addLog("trying with IP=" + publicInetAddresses[i].getHostAddress() + " - ");
                            triedIPList.add(publicInetAddresses[i].getHostAddress());
                            // InetSocketAddress throws IllegalArgumentException for a port outside
                            // 0 to 65535; that is rethrown below and ends in DC_EXCEPTION_ERR.
                            inetSocketAddress = new InetSocketAddress(publicInetAddresses[i], portNumber);
                            break;
                        } catch (Exception e) {
                            // If there are no public addresses this loop does nothing and
                            // inetSocketAddress stays null, so reading resolvedip below fails and
                            // is only logged.
                            if (e instanceof IllegalArgumentException || isLastIP) {
                                addLog("triedIPList=" + triedIPList + " ,isLastIP=" + isLastIP + " , Exception=" + e.getMessage());
                                throw e;
                            } else {
                                addLog("PORTDC InetSocketAddress Excep :" + e.getMessage());
                            }
                        }
                    }
                } else {
                    socketObject = highAvailabilityCheck(Arrays.asList(publicInetAddresses));
                }
                // Same condition as above: only the single-address path connects here, because
                // highAvailabilityCheck has already returned a connected socket.
                if (!highAvailCheck || publicInetAddresses.length <= 1) {
                    try {
                        resolvedip = inetSocketAddress.getAddress().getHostAddress();
                    } catch (Exception e) {
                        addLog("Exception while getting IP Address for port monitor : " + e.getMessage());
                        // When the address cannot be read in IPv6 mode, the last tried IP stands
                        // in as resolvedip for the IPv6 test that follows.
                        if (useIPv6 && triedIPList.size() > 0) {
                            resolvedip = triedIPList.get(triedIPList.size() - 1);
                        }
                    }

                    // In IPv6 mode a non-IPv6 address raises an exception whose message is a
                    // marker string, which the generic catch below compares to choose the IPv6
                    // error codes.
                    if (useIPv6 && !InetAddressUtils.isIPv6Address(resolvedip)) {
                        throw new Exception("DC_IPV6_CONNECT_ERR");
                    }

                    // Same clamp and conversion as in highAvailabilityCheck: a timeout outside 1
                    // to 90 s becomes 30 s, and both timeouts are then used in ms.
                    if (timeOut < 1 || timeOut > 90) {		 //NO I18N
                        timeOut = 30;
                    }
                    int timeOutInMillis = timeOut * 1000;
                    int soTimeOut = timeOut;

                    if (timeOut > 120) {
                        soTimeOut = 120000;
                    } else {
                        soTimeOut = timeOut * 1000;
                    }

                    if (useSSL) {
                        // For TLS, getSSLObject also completes the handshake, so handshake errors
                        // reach the SSL catch blocks before availability is set.
                        socketObject = getSSLObject(inetSocketAddress, timeOutInMillis, soTimeOut);
                    } else {
                        socketObject = new Socket();
                        connStartTime = System.currentTimeMillis();
                        socketObject.connect(inetSocketAddress, timeOutInMillis);
                        connectionTime = (System.currentTimeMillis() - connStartTime);
                        socketObject.setSoTimeout(soTimeOut);
                    }
                    if (printlogs) {
                        addLog("Connection Established");
                    }
                }
                // Reached only after a connection (and any handshake) succeeds; content checks or
                // inverted mode may still turn this back to 0.
                availability = 1;
                // Inverted mode sets command to null in setConfDetails, so this block never runs
                // there.
                if (command != null && command.trim().length() > 0) {

                    StringBuilder responseBuilder = new StringBuilder();
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    FileWriter respFileWriter = null;
                    BufferedReader bufferedReader = null;
                    PrintWriter printWriter = null;
                    try {

                        if (printlogs) {
                            addLog("Connection established, going to execute command : " + command);
                        }

                        inputStream = socketObject.getInputStream();
                        // The reader decodes the reply with the platform default charset.
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        // With readBanner set, one line the server sends on connect is read before
                        // the command and becomes the first line of the response.
                        boolean isReadBanner = Util.getBooleanValue((String) mConf.getOrDefault("readBanner", "false"), false);

                        if (isReadBanner) {
                            String bannerLine = "";
                            try {
                                bannerLine = bufferedReader.readLine();
                                responseBuilder.append(bannerLine + "\n");
                            } catch (Exception e) {
                                addLog("Exception while reading banner : " + e.getMessage());
                            }
                        }

                        Long commandExecutionStartTime = System.currentTimeMillis();
                        try {
                            // Auto-flush applies only to println, printf and format, not to print;
                            // checkError flushes before it reports, so the command actually leaves
                            // at that call.
                            printWriter = new PrintWriter(socketObject.getOutputStream(), true);

                            // The command is ended with CR LF; a failed write is only logged, and
                            // the run goes on to read the reply.
                            printWriter.print(command + "\r\n");
                            if (printWriter.checkError()) {
                                Logger.getLogger(mod).log(Level.SEVERE, portId + " : printWriter detect error state.");
                            }
                        } catch (Exception e) {
                            addLog("Exception while executing command : " + e.getMessage());
                            if (printlogs) {
                                addLog(Util.getStackTrace(e));
                            }
                        }
                        // Measures only the time to write and flush the command.
                        commandExecutionTime = System.currentTimeMillis() - commandExecutionStartTime;
                        // The reply is read only when there is a content check to run or the run
                        // comes from tools; otherwise only the connection and the write are
                        // measured.
                        if (((avaiblityString != null && !avaiblityString.isEmpty())
                                || (unAvaiblityString != null && !unAvaiblityString.isEmpty()))
                                || fromTools){
                            Long commandResponseStartTime = System.currentTimeMillis();
                            // Over TLS every character is read until end of stream or an exception
                            // such as the read timeout; the partial text is kept and the timeout
                            // is only logged.
                            if(useSSL) {
                                try {
                                    int readChar;
                                    while ((readChar = bufferedReader.read()) != -1) {
                                        responseBuilder.append((char) readChar);
                                    }
                                } catch(Exception ex) {
                                    addLog("Exception while getting response after executing command : " + ex.getMessage());
                                    if (printlogs) {
                                        addLog(Util.getStackTrace(ex));
                                    }
                                }
                            } else {
                                // Plain sockets: the first non-empty line is awaited for about
                                // 2000 ms; blank lines are skipped, and the loop ends when a line
                                // arrives, the reader stays unready, or the time runs out.
                                String line = "";
                                long now = System.currentTimeMillis();
                                try {
                                    if (line != null && line.isEmpty()) {
                                        while ((System.currentTimeMillis() - now) <= 2000) {
                                            if (line.isEmpty() && isReaderReady(bufferedReader, 2000)) {
                                                line = bufferedReader.readLine();
                                            } else {
                                                if (printlogs) {
                                                    addLog("Waiting delay : " + (System.currentTimeMillis() - now));
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any read failure records the read-timeout code;
                                    // parseActualResponse marks the port down for it only if a
                                    // content check also fails.
                                    errorCode = Constants.DC_READ_TIMEOUT_IN_COMMAND_RESPONSE;
                                    addLog("Exception while getting response : " + e.getMessage());
                                }
                                if (printlogs && line != null && line.isEmpty()) {
                                    addLog("Empty response even after 2 sec delay ");
                                }
                                responseBuilder.append(line);
                                // Sets response to the text read so far, so the first content
                                // check below sees the banner and the first reply line.
                                response = responseBuilder.toString();

                                parseActualResponse();

                                // If the first line fails the content check, read the rest of the stream
                                // with the command read timeout as SO_TIMEOUT and check again.
                                if (availableContentCheckStatus || !unAvailableContentCheckStatus && (unAvaiblityString != null && unAvaiblityString.length() > 0)) {
                                    // Reading the rest of the reply is needed when required
                                    // content is still missing, or when forbidden terms exist and
                                    // none has been seen yet. Each readLine now waits at most
                                    // commandReadTimeout ms, for example 2000, and the loop ends
                                    // at end of stream or on the first timeout, which lands in the
                                    // catch.
                                    socketObject.setSoTimeout(commandReadTimeout);
                                    long start = System.currentTimeMillis();
                                    // Starts at 1 to count the first line already read; the
                                    // slow-read threshold below uses it.
                                    int lineCount = 1;
                                    try {
                                        while ((line = bufferedReader.readLine()) != null) {
                                            if (printlogs) {
                                                addLog("Reading Stream output : " + line);
                                            }
                                            // Lines are joined without separators, so "ab" then
                                            // "cd" becomes "abcd"; a term split across two lines
                                            // can still match.
                                            responseBuilder.append(line);
                                            lineCount++;
                                        }
                                    } catch (Exception e) {
                                        addLog("exception on reading response on 2nd read : " + e.getMessage());
                                    }
                                    long timeTaken = (System.currentTimeMillis() - start);

                                    // Logs an event when reading took longer than the read timeout
                                    // per line plus 2000 ms; for example 2000 ms and 3 lines gives
                                    // a threshold of 8000 ms.
                                    if (timeTaken > (commandReadTimeout * lineCount) + 2000) {
                                        String dataCenter = Util.getProperty(mConf, "api", null);
                                        // Only the first two characters of the "api" value are
                                        // used as a prefix in the event text.
                                        if (dataCenter != null && dataCenter.length() > 2) {
                                            dataCenter = dataCenter.substring(0, 2);
                                        }
                                        AppLogEvents.addEvent("PORT-BUFFER-READLINE", dataCenter + "_" + this.portId + " Time taken(ms) :" + timeTaken
                                                + ", Read Time Out(ms) : " + commandReadTimeout
                                                + ", Line Read count : " + lineCount
                                                + ", Readed Response Length : " + responseBuilder.length());
                                    }
                                }
                            }
                            commandResponseTime = System.currentTimeMillis() - commandResponseStartTime;
                            // Set only when the reply was read, so with no content check and no
                            // tools flag the XML reports -1.
                            contentLength = responseBuilder.length();
                        }
                        if (printlogs) {
                            addLog("Buffer ready - Response received");
                        }
                        // The full text, including any second read, becomes the response used for
                        // the final content check and for storage.
                        response = responseBuilder.toString();
                        if (printlogs) {
                            // With logging on, the reply is also written to
                            // <eum.home>/temp_monitor_folder/<mid>.html, overwriting that
                            // monitor's earlier file.
                            try {
                                if (!isTempFolderLoaded) {
                                    if ((System.getProperty("eum.home") != null)
                                            && url_response_temp_folder.length() <= 0) {	// NO I18N

                                        url_response_temp_folder = System.getProperty("eum.home")
                                                + File.separator + "temp_monitor_folder";

                                        // The static flag is set only after a successful create;
                                        // if eum.home is unset the folder path stays empty and
                                        // nothing is written.
                                        isTempFolderLoaded = createTempFolder(url_response_temp_folder);
                                    }
                                }
                                if (isTempFolderLoaded) {
                                    String path = url_response_temp_folder + File.separator + portId + ".html";
                                    // The file is written only if EUMSecurityUtil accepts the
                                    // built path.
                                    if (EUMSecurityUtil.isValidFilePath(path)) {
                                        File outFile = new File(path);
                                        FileWriter out = new FileWriter(outFile);
                                        try {
                                            out.write(response);
                                        } finally {
                                            out.close();
                                        }
                                        addLog("Resposne Stored at " + path);
                                    }
                                }
                            } catch (Exception e) {
                                addLog("Exception while Storing Response : " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        // A connection reset during the command exchange gets its own code;
                        // parseActualResponse turns it into a down only if a content check also
                        // fails.
                        if (e.getMessage().contains("Connection reset")) {
                            errorCode = Constants.DC_CONNECTION_RESET_ON_COMMAND_EXECUTION;
                        }
                        addLog("Exception Occorred while getting Response : " + e.getMessage());
                    } finally {
                        // Only the stream wrappers are closed here; the socket itself is closed in
                        // the outer finally block.
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            if (respFileWriter != null) {
                                respFileWriter.close();
                            }
                            if (printWriter != null) {
                                printWriter.close();
                            }
                        } catch (Exception e) {
                            addLog("Exception Occorred while closing the stream Readers : " + e.getMessage());
                            if (printlogs) {
                                addLog(Util.getStackTrace(e));
                            }
                        }
                    }
                    // Re-checks against the full reply unless forbidden content was already found,
                    // since that result cannot be undone by more text.
                    if (availableContentCheckStatus || !unAvailableContentCheckStatus) {
                        parseActualResponse();
                    }

                    // Any failed content check is logged, and the reply may be uploaded so the
                    // failure can be looked at later.
                    if (availableContentCheckStatus || unAvailableContentCheckStatus) {
                        addLog("Content Check Failed. availableContentCheckStatus=" + availableContentCheckStatus + ", unAvailableContentCheckStatus=" + unAvailableContentCheckStatus);
                        // On a probe the cached "storehtml" setting defaults to "1", so the reply
                        // is stored unless that setting says otherwise.
                        if (ObjectHolder.isProbe()) {
                            String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID()
                                    + "___PORT_" + this.portId;

                            if (ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(key, "storehtml", "1").equals("1")) {	// No I18N
                                storeHtmlResp = Boolean.TRUE;
                            }
                        }
                        if (storeHtmlResp) {
                            // Bundles the monitor identity, the reply and the upload target for
                            // Util.storeResponseInDFS; dfsTTL is passed as given.
                            HashMap dfsConfig = new HashMap();
                            dfsConfig.put("mid", this.portId);
                            dfsConfig.put("uid", Util.getProperty(mConf, "uid", ""));
                            dfsConfig.put("apiKey", Util.getProperty(mConf, "api", ""));
                            dfsConfig.put("locationId", this.locationId);
                            dfsConfig.put("collectionTime", this.collectionTime);
                            dfsConfig.put("response", this.response);
                            dfsConfig.put("remoteAgent", this.remoteAgent);
                            dfsConfig.put("clusterName", Util.getProperty(mConf, "s247CN", ""));
                            dfsConfig.put("dfsTTL", 24);
                            dfsConfig.put("idcLocUrl", idcLocUrl);
                            dfsConfig.put("reCheckResponse", Boolean.TRUE);
                            dfsConfig.put("monitorType", "PORT");

                            try {
                                // Block id and file path are reported only when both come back
                                // non-null. Only NullPointerException and
                                // InvalidParameterException are handled here; any other exception
                                // reaches the generic catch and turns the run into
                                // DC_EXCEPTION_ERR.
                                HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, logs);
                                if (dfsResponse != null) {

                                    this.dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId", null);		// NO I18N
                                    this.dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);		// NO I18N

                                }
                            } catch (NullPointerException | InvalidParameterException e) {
                                addLog("Exception while storing file in DFS : " + e.getMessage());
                            }
                        }
                    }
                }
                endtime = System.currentTimeMillis();
                // Response time is set only here, on the path with no exception.
                responseTime = (endtime - startTime);
            } catch (SSLHandshakeException e) {
                availability = 0;
                if (e.getMessage().contains("Remote host closed connection during handshake")) {
                    errorCode = Constants.SSL_HOST_CLOSED;
                } else if (e.getMessage().contains("Certificates does not conform to algorithm constraints")) {
                    errorCode = Constants.SSL_CERT_CONFORM_FAILED;
                } else if (e.getMessage().contains("Remote host terminated the handshake")) {
                    errorCode = Constants.DC_CONNECTION_RESET_ON_SSL_HANDSHAKE;
                } else
                    errorCode = Constants.SSL_CONNECT_ERR;

                addLog("Returned back in SSLHandshakeException Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (SSLProtocolException e) {
                availability = 0;
                errorCode = Constants.SSL_CONNECT_ERR;
                if (e.getMessage().startsWith("Read timed out")) {
                    errorCode = Constants.DC_READ_TIMEOUT_ON_SSL_HANDSHAKE;
                }
                addLog("Returned back in SSLProtocolException Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (SSLException e) {
                String msg = e.getMessage();
                if (msg.contains("plaintext connection") || msg.toLowerCase().contains("unrecognized ssl message")) {
                    errorCode = Constants.SSL_NOT_SPPORTED;
                } else {
                    errorCode = Constants.SSL_CONNECT_ERR;
                }

                availability = 0;

                addLog("Returned back in SSLException Block : " + msg);
                addLog(Util.getStackTrace(e));
            } catch (UnknownHostException e) {
                availability = 0;
                errorCode = Constants.DC_UNKOWNHOST_ERR;
                addLog("Returned back in UnKnownHost Exception Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (ConnectException e) {
                availability = 0;
                errorCode = Constants.DC_CONNECT_ERR;
                errorMsgArgs = new StringBuilder().append(this.domainName);
                addLog("Returned back in Connect Exception Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (SocketTimeoutException e) {
                availability = 0;
                errorCode = Constants.DC_CONNECT_TIMEOUT;
                addLog("Returned back in Connect Exception Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (SocketException e) {
                availability = 0;
                String exMessage = e.getMessage();
                if (exMessage != null && e.getMessage().equals("Connection reset")) {
                    errorCode = Constants.DC_CONNECTION_RESET;
                } else {
                    errorCode = Constants.DC_NETWORK_UNREACHABLE;
                }
                addLog("Returned back in socket Connect Exception Block : " + e.getMessage());
                addLog(Util.getStackTrace(e));
            } catch (UnsupportedOperationException e) {
                availability = 0;
                if (e.getMessage().startsWith("Private IP Monitoring restricted")) {
                    errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
                    disableNetworkSanityCheck();
                } else {
                    errorCode = Constants.DC_EXCEPTION_ERR;
                }
                resolvedip = "";
                addLog("Returned back in UnsupportedOperationException Block : " + e.getMessage());
            } catch (Exception e) {
                String exceptionErrorMsg = Util.trim(e.getMessage());
                if (exceptionErrorMsg.equals("DC_IPV6_CONNECT_ERR")) {
                    addLog("PORTDC useIPV6 : Setting down as resolvedIP/tried IP is not IPv6. ResolvedIp=" + resolvedip);
                    availability = 0;
                    errorCode = Constants.DC_IPV6_CONNECT_ERR;
                    // The non-IPv6 address that was reached is saved as successIPv4IP. With tried
                    // list [v6a, v4a] the failed IPv6 list is "v6a"; if no tried IP is IPv6, the
                    // code changes to DC_NOT_AN_IPV6_DOMAIN.
                    successIPv4IP = resolvedip;
                    resolvedip = getLastIPv6IP(triedIPList);
                    String lastIPv6Ip = getLastIPv6IP(triedIPList);
                    if (!InetAddressUtils.isIPv6Address(lastIPv6Ip)) {
                        errorCode = Constants.DC_NOT_AN_IPV6_DOMAIN;
                    } else {
                        resolvedip = lastIPv6Ip;
                        failedIPv6IPsList = getListAsString(getIPv6List(triedIPList));
                    }
                } else {
                    availability = 0;
                    errorCode = Constants.DC_EXCEPTION_ERR;
                    addLog("Returned back in Exception Block : " + e.getMessage());
                    addLog(Util.getStackTrace(e));
                }
            } finally {
                // The socket is closed whatever the outcome.
                try {
                    if (socketObject != null) {
                        socketObject.close();
                    }
                } catch (Exception e) {
                    addLog("Exception Occurred while closing SocketObject : " + e.getMessage());
                }
            }

            // SSL connect errors skip the network sanity check.
            if (errorCode == Constants.SSL_CONNECT_ERR) {
                addLog("NSCheck Removed. EC=" + errorCode);
                disableNetworkSanityCheck();
            }
            // Runs only when the sanity check is still enabled and the ObjectHolder flag tested
            // here is set. String.matches needs the whole code to equal one listed value, so 613
            // matches but 6130 does not.
            if (this.isNetworkSanityCheckNeeded && ObjectHolder.isSite24x7()) {
                // A monitor that was up and is now down with a listed code is reported as an agent
                // network error when the agent's own network check fails.
                if (currentstatus == 1 && availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    if (!NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                        errorCode = Constants.DC_S247_NETWORK_ERROR; // Agent Network DOWN
                    }
                } else if (!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    // For unlisted codes, which include success (0), a failing local-service check
                    // for the domain triggers notifyNetworkUp.
                    if (!NetworkSanityChecker.getInstance().checkLocalService(domainName)) {	// No I18N
                        NetworkSanityChecker.getInstance().notifyNetworkUp();
                    }
                }
            }

            // Inverted mode flips the result: a refused or timed-out connection becomes up with
            // code 0, a successful connection becomes down with DC_PORT_IS_AVAILABLE, and any
            // other error stays down.
            if (invertPortAvailabilityCheck) {
                if (availability == 0) {
                    if ((errorCode == Constants.DC_CONNECT_ERR) || (errorCode == Constants.DC_CONNECT_TIMEOUT)) {
                        availability = 1;
                        errorCode = 0;
                    }
                } else {
                    availability = 0;
                    errorCode = Constants.DC_PORT_IS_AVAILABLE;
                    disableNetworkSanityCheck();
                }
            }
            // Built last, so the map and XML reflect the sanity-check and inverted-mode changes
            // made above.
            responsemap = getResponseInMap();
        } catch (Exception e) {
            addLog("Exception Occurred in StartDataCollection : " + e.getMessage());
        } finally {
            // All log text from the run is written once, prefixed with the monitor id, and only
            // when something was logged.
            String log = logs.toString();
            if (log.length() > 0 ) {
                if (ObjectHolder.isSite24x7()) {
                    Logger.getLogger(mod).log(Level.SEVERE, portId + " : " + log);
                } else {
                    EUMLog.log(mod, portId + " : " + log);
                }
            }
        }

        return responsemap;
    }

    /**
     * Creates only the last folder in the path (mkdir, not mkdirs). The status reports only
     * whether an exception was thrown; mkdir's own return value is not checked.
     */
    private boolean createTempFolder(String foldername) {
        boolean status = false;
        try {
            File f = new File(foldername);
            if (!f.exists()) {
                f.mkdir();
                addLog(foldername + " is Created to store Response");	// NO I18N
            }
            status = true;
        } catch (Exception e) {
            addLog("Exception while create folder(" + foldername + ") is " + status);
            status = false;
        }
        addLog("Folder(" + foldername + ") Creation Status = " + status);
        return status;
    }

    /**
     * Polls Reader.ready with sleeps of 10, 20, 40, 80, 160, 320 and 640 ms, then 500 ms each,
     * until data is ready or the budget runs out. With 2000 ms this sleeps about 2270 ms at most,
     * and the final ready() call gives the result.
     */
    private boolean isReaderReady(Reader in, long timeout) throws IOException {
        long sleepTime = 10L;
        long now = System.currentTimeMillis();
        try {
            while (!in.ready() && timeout > 0) {
                Thread.sleep(sleepTime);
                timeout -= sleepTime;
                if (sleepTime < 500) {
                    sleepTime += sleepTime;
                } else {
                    sleepTime = 500;
                }
            }
        } catch (Exception e) {
            addLog("Returned back in isReaderReady Exception Block : " + e.getMessage());
        } finally {
            timeout -= (System.currentTimeMillis() - now);
        }
        return in.ready();
    }

    /**
     * Manual runner: with no arguments it uses a built-in sample config, and with one argument it
     * loads that properties file. Two or more arguments, or a missing or empty file, leave the
     * config empty and stop the run.
     */
    public static void main(String[] args) {
        Hashtable config = new Hashtable();
        PortDataCollector dc = new PortDataCollector();
        try {
            if (args.length == 0) {
                config.put("a", "monitor-test.example");
                config.put("port", "8052");
                config.put("use_ssl", "true");
                config.put("t", "5");
                config.put("srt", "2");
                config.put("log", "1");
                config.put("use_ipv6", "false");
                config.put("cmd", "mail.example:::1500" + "\r\n" + "quit:::2200" + "\r\n");
                config.put("acc", "mail.example");
                config.put("ucc", "\"Try again later\"");
                config.put("readBanner", "false");
            } else if (args.length == 1) {
                FileInputStream fi = null;
                try {
                    File file = new File(args[0]);
                    Properties props = new Properties();
                    if (file.exists() && file.length() > 0) {
                        // The config is replaced only when the file exists and has content;
                        // otherwise it stays empty and the check below ends the run.
                        config = new Hashtable();
                        fi = new FileInputStream(file);
                        props.load(fi);
                        EUMLog.log("Props recvd=" + props);
                        config.putAll(props);
                    }
                } finally {
                    if (fi != null) {
                        fi.close();
                    }
                }
            }
            if (config.isEmpty()) {
                EUMLog.log("PortDataCollector : main : Config was empty. So execution stops");
                return;
            }
            EUMLog.log("Response => " + dc.startDatacollection(config));
        } catch (Exception e) {
            EUMLog.log("Exception in main : " + e.getMessage());
            EUMLog.log(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Runs the checks only while the port is up. The forbidden-content check runs only if required
     * content was found, and only the required terms go through convertUnicode. A failed check
     * combined with a reset or read-timeout code turns availability to 0.
     */
    private void parseActualResponse() {
        if (availability == 1) {
            availableContentCheckStatus = avaiblityString != null && avaiblityString.length() > 0 && (!doAvailabilityCheck(response, convertUnicode(avaiblityString), true));
            if (!availableContentCheckStatus) {
                unAvailableContentCheckStatus = (unAvaiblityString != null && unAvaiblityString.length() > 0 && !doAvailabilityCheck(response, unAvaiblityString, false));
            }
            if ((availableContentCheckStatus || unAvailableContentCheckStatus) && (errorCode == Constants.DC_CONNECTION_RESET_ON_COMMAND_EXECUTION || errorCode == Constants.DC_READ_TIMEOUT_IN_COMMAND_RESPONSE)) {
                availability = 0;
                addLog("errorCode:" + errorCode + " availableContentCheckStatus:" + availableContentCheckStatus + "unAvailableContentCheckStatus:" + unAvailableContentCheckStatus);
            }
        }
    }

    /**
     * With equalityCheck true it returns true only if every term appears; with false it returns
     * true only if no term appears, ignoring case. A null or empty reply returns false in both
     * modes, so it fails both checks. For example "220 Ready" with term "ready" passes the
     * required check.
     */
    private boolean doAvailabilityCheck(String responseString, String availabilityContent, boolean equalityCheck) {
        if (printlogs) {
            addLog("PortDataCollector : doAvailabilityCheck : responseString::" + responseString);
        }
        ArrayList<String> matchStrings = getAvailabilityContent(availabilityContent);
        if (responseString != null && !responseString.isEmpty()) {
            for (int i = 0; i < matchStrings.size(); i++) {
                String temp = matchStrings.get(i);
                if (responseString.toLowerCase().indexOf(temp.toLowerCase()) == -1) {
                    if (equalityCheck) {
                        return false;
                    }
                } else if (!equalityCheck) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private String convertUnicode(String unicode) {
        // Split at each "&#" pair; only a later piece whose text up to its first ';' is all digits
        // is a reference, so a plain '&' or '#' is copied back unchanged.
        String[] tokens = unicode.split("&#", -1);		//NO I18N
        // Decodes decimal references such as "a&#66;c": the pieces are "a" and "66;c", giving "a"
        // + 'B' + "c" = "aBc". Values above 65535, such as "&#70000;", are copied back unchanged.
        StringBuffer sbf = new StringBuffer();
        int count = 0;
        while (count < tokens.length) {
            String token = tokens[count];
            String[] elementTokens = token.split(";", 2);		//NO I18N
            boolean successfullyparsed = false;
            if (elementTokens.length > 0) {
                String decimalelement = elementTokens[0];
                try {
                    // The first piece is never a reference. The digit test means parseLong fails
                    // only on numbers too large for a long, and that case is copied back unchanged
                    // as well.
                    long decimalvalue = (count != 0 && elementTokens.length > 1 && decimalelement.matches("[0-9]+")) ? Long.parseLong(decimalelement) : -1;	//NO I18N
                    if (decimalvalue >= 0 && decimalvalue <= 65535) {
                        char c = (char) decimalvalue;
                        sbf.append(c);
                        successfullyparsed = true;
                    } else {
                        // Puts back the "&#" the split removed for every piece except the first.
                        if (count != 0) {
                            sbf.append("&#");		 //NO I18N
                        }
                        sbf.append(decimalelement);
                        successfullyparsed = false;
                    }
                } catch (NumberFormatException ned) {
                    if (count != 0) {
                        sbf.append("&#");	//NO I18N		
                    }
                    sbf.append(decimalelement);
                    successfullyparsed = false;
                }
            }
            if (elementTokens.length > 1) {
                String nextelement = elementTokens[1];
                // Puts back the ';' taken by the split unless the piece was decoded, since a
                // decoded reference drops its ';'.
                if (!successfullyparsed) {
                    sbf.append(";");		//NO I18N
                }
                sbf.append(nextelement);
            }
            count++;
        }
        return sbf.toString();
    }

    /**
     * Splits check text into terms at spaces outside double quotes; a quoted phrase stays one
     * term, and \" gives a literal quote. For example, abc "Try again" x gives [abc, Try again,
     * x], and ab"cd" gives [ab, cd]. Each term is trimmed, and blank ones are dropped.
     */
    private ArrayList<String> getAvailabilityContent(String availbilityContent) {
        char[] arr = availbilityContent.toCharArray();
        // True means the scan is outside quotes; an opening quote flushes any pending term, while
        // a closing quote only flips the flag.
        boolean openDoubleQuotes = true;
        String temp = "";		//NO I18N
        ArrayList<String> list = new ArrayList<String>();
        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];
            if (c == '\\' && k + 1 < arr.length) {
                char tempchar = arr[k + 1];
                if (tempchar == '"') {
                    temp = temp + String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            if (c != '"' && c != ' ') {
                temp = temp + String.valueOf(c);
            }
            if (c == '"') {
                if (openDoubleQuotes) {
                    openDoubleQuotes = false;
                    if (!temp.trim().equals("")) {		//NO I18N
                        list.add(temp.trim());
                        temp = "";		//NO I18N
                    }
                } else {
                    openDoubleQuotes = true;
                }
            } else if (c == ' ') {
                if (openDoubleQuotes && !temp.trim().equals("")) {	//NO I18N
                    list.add(temp.trim());
                    temp = "";					//NO I18N
                }
                temp = temp + String.valueOf(c);
            }
        }
        if (!temp.trim().equals("")) {		//NO I18N
            list.add(temp.trim());
            temp = "";				//NO I18N
        }
        return list;
    }

    /**
     * Builds a single DC element whose attributes carry the result. Of the values, only resolvedip
     * and the two content-check flags are XML-escaped. The optional MO config block is added as
     * element content, and the text is also kept in xmlResponse.
     */
    private String getResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");  //No I18N

        sb.append("\n" + "<DC");
        sb.append(" mid=\"").append(String.valueOf(portId)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" resolvedip=\"").append(Util.escapeXML(String.valueOf(resolvedip))).append("\"");	// No I18N
        sb.append(" contentlength=\"").append(contentLength).append("\"");
        if (useIPv6) {
            if (errorCode == Constants.DC_IPV6_CONNECT_ERR) {
                sb.append(" failedIpv6Ips=\"").append(this.failedIPv6IPsList).append("\"");
                sb.append(" successIPv4IP=\"").append(this.successIPv4IP).append("\"");
            } else if (errorCode == Constants.DC_NOT_AN_IPV6_DOMAIN) {
                sb.append(" notAnIPv6Domain=\"").append(this.domainName).append("\"");
            }
        }
        // On a down run every tried IP is listed, including the last one in the list.
        if (availability == 0) {
            if (triedIPList != null && !triedIPList.isEmpty()) {
                sb.append(" failedIps=\"").append(String.join(",", triedIPList)).append("\"");
            }
        }
        sb.append(" acontentcheck=\"").append(Util.escapeXML(String.valueOf(availableContentCheckStatus))).append("\"");	// No I18N
        sb.append(" ucontentcheck=\"").append(Util.escapeXML(String.valueOf(unAvailableContentCheckStatus))).append("\"");	// No I18N
        sb.append(" response_time=\"").append(String.valueOf(responseTime)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
        sb.append(" script_message=\"").append(Util.getApmErrKey(errorCode)).append("\"");	// No I18N
        if (errorMsgArgs != null && errorMsgArgs.length() > 0) {
            sb.append(" script_message_args=\"").append(errorMsgArgs).append("\"");			// No I18N
        }
        sb.append(" script_responsetime=\"").append(String.valueOf(responseTime)).append("\"");	// No I18N		
        // Inverse of availability: 0 when up and 1 when down.
        sb.append(" script_availability=\"").append(String.valueOf(availability == 1 ? 0 : 1)).append("\"");	// No I18N		
        if (isPollNow) {
            sb.append(" pollNow=\"").append(isPollNow).append("\"");
        }
        // Each timing attribute is left out while its field is still -1, meaning that step never
        // ran.
        if (dnsResolveTime != -1) {
            sb.append(" drt=\"").append(String.valueOf(dnsResolveTime)).append("\"");
        }
        if (connectionTime != -1) {
            sb.append(" cot=\"").append(String.valueOf(connectionTime)).append("\"");
        }
        if (commandExecutionTime != -1) {
            sb.append(" cet=\"").append(String.valueOf(commandExecutionTime)).append("\"");
        }
        if (commandResponseTime != -1) {
            sb.append(" crt=\"").append(String.valueOf(commandResponseTime)).append("\"");
        }
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");		//NO I18N
        }
        // The trimmed reply is sent as UTF-8 Base64 only for tool runs, so any characters fit
        // inside the attribute.
        if (fromTools) {
            if (response != null && !response.isEmpty()) {
                sb.append(" response=\"")
                        .append(Base64.getEncoder().encodeToString(
                                Util.trim(response).getBytes(StandardCharsets.UTF_8)))
                        .append("\"");
            }
        }
        sb.append(" dcstatus=\"1\"");

        if (dfsFilePath != null && dfsBlockId != null) {
            sb.append(" dfsfp=\"").append(String.valueOf(dfsFilePath)).append("\"");	// No I18N
            sb.append(" dfsbid=\"").append(String.valueOf(dfsBlockId)).append("\"");	// No I18N
        }
        sb.append(">");

        // The MO config block is left out for agent-network errors. The flag passed is true only
        // when resolution returned nothing and the error is not unknown host.
        if (isMOConfigNeeded && errorCode != Constants.DC_S247_NETWORK_ERROR) {
            ArrayList<String> allIps = null;
            if (inetAllAddressess != null) {
                allIps = new ArrayList<String>();
                for (InetAddress inetAddress : inetAllAddressess) {
                    allIps.add(inetAddress.getHostAddress());
                }
            }
            Util.writeMoConfigXMLData(sb, domainName, allIps, ((inetAllAddressess == null) && (errorCode != Constants.DC_UNKOWNHOST_ERR)), logs);
        }

        sb.append("\n" + "</DC>");							// No i18n
        xmlResponse = sb.toString();
        return xmlResponse;
    }

    /**
     * Flat copy of the main fields plus the full XML; getResponseInXml runs here, so it sees the
     * final availability and error code.
     */
    private HashMap<String, String> getResponseInMap() {
        HashMap<String, String> portOutputMap = new HashMap<String, String>();
        portOutputMap.put("mid", String.valueOf(portId));
        portOutputMap.put("availability", String.valueOf(availability));
        portOutputMap.put("response_time", String.valueOf(responseTime));
        portOutputMap.put("error_code", String.valueOf(errorCode));
        portOutputMap.put("location_Id", String.valueOf(locationId));
        portOutputMap.put("acontentcheck", String.valueOf(availableContentCheckStatus));
        portOutputMap.put("ucontentcheck", String.valueOf(unAvailableContentCheckStatus));
        portOutputMap.put("contentlength", String.valueOf(contentLength));
        portOutputMap.put("xmlResponse", getResponseInXml());
        if (dfsFilePath != null && dfsBlockId != null) {
            portOutputMap.put("dfsfp", dfsFilePath);		// No I18N	
            portOutputMap.put("dfsbid", dfsBlockId);		// No I18N
        }
        // Logged when logging is on or the port is down; this happens before the final flush, so
        // it appears in the same log output.
        if (printlogs || availability == 0) {
            addLog("portOutputMap map : " + portOutputMap);
        }
        return portOutputMap;
    }

    /**
     * Set from "highAvailCheck"; when true and more than one public address remains,
     * highAvailabilityCheck is used to connect.
     */
    private Boolean highAvailCheck = false;

    /**
     * Reads every setting for the run. A missing or non-numeric "port" makes parseInt throw, which
     * ends in DC_EXCEPTION_ERR. Missing "locid" or "mid" become the text "null".
     */
    private void setConfDetails(Hashtable configuration) {
        // Set first so that later addLog calls in this method get timestamps.
        printlogs = Util.parseInt(Util.getProperty(configuration, "log", null), 0) == 1;
        if (ObjectHolder.isProbe() && printlogs) {
            addLog("PORT Monitor Config : " + configuration);
        }
        highAvailCheck = Boolean.valueOf(Util.getProperty(configuration, "highAvailCheck", String.valueOf(Boolean.FALSE)));
        locationId = "" + configuration.get("locid");
        portId = "" + configuration.get("mid");
        domainName = (String) configuration.get("a");
        portNumber = Integer.parseInt((String) configuration.get("port"));
        timeOut = Integer.parseInt(Util.getProperty(configuration, "t", "10"));
        // "crt" is in seconds; 3 becomes 3000 ms, and without it the current field value is
        // multiplied instead.
        commandReadTimeout = Util.parseInt(Util.getProperty(configuration, "crt", null), commandReadTimeout) * 1000;

        // Java escapes are decoded, so the text "\r\n" in the config becomes a real CR LF in the
        // command.
        command = StringEscapeUtils.unescapeJava(Util.getProperty(configuration, "cmd", ""));
        avaiblityString = Util.getProperty(configuration, "acc", "");
        unAvaiblityString = Util.getProperty(configuration, "ucc", "");

        useIPv6 = Boolean.valueOf(Util.getProperty(configuration, "use_ipv6", String.valueOf(Boolean.FALSE)));
        // An explicit ip_type wins; otherwise use_ipv6 true gives 2 (both families) and false
        // gives 0 (IPv4 only).
        ipType = Util.parseInt(Util.getProperty(configuration, "ip_type", "-1"), ipType);
        if( ipType == -1) {
        	ipType = useIPv6 ? 2 : 0;
        }
        useSSL = Boolean.valueOf(Util.getProperty(configuration, "use_ssl", String.valueOf(Boolean.FALSE)));
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(configuration, "moConfig", String.valueOf(Boolean.FALSE)));

        currentstatus = Integer.parseInt(Util.getProperty(configuration, "currentstatus", String.valueOf(1)));

        ksFile = Util.getProperty(configuration, "ksfile", ksFile);
        ksPass = Util.getProperty(configuration, "kspass", ksPass);
        ksType = Util.getProperty(configuration, "kstype", ksType);

        isSubAgentFlow = Boolean.valueOf(Util.getProperty(configuration, "isSubAgentFlow", String.valueOf(Boolean.FALSE)));

        storeHtmlResp = Boolean.valueOf(Util.getProperty(configuration, "storeHtmlResp", String.valueOf(Boolean.FALSE)));
        remoteAgent = Boolean.valueOf(Util.getProperty(configuration, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        // idcLocUrl is built before postUrl gets its scheme, so it uses the bare host from the
        // config or the default.
        idcLocUrl = "https://" + Util.getProperty(configuration, "postUrl", postUrl) + "/app/receivemultipartdata";
        postUrl = "https://" + Util.getProperty(configuration, "postUrl", postUrl) ;

        highAvailCheckFailIpLimit = Util.parseInt(Util.getProperty(configuration, "highAvailFailIpLimit", null), highAvailCheckFailIpLimit);

        monitorType = Util.getProperty(configuration, "mt", monitorType);

        isPollNow = Util.getBooleanValue(Util.getProperty(configuration, "pollNow", null), isPollNow);
        fromTools = Util.getBooleanValue(Util.getProperty(configuration, "fromTools", null), fromTools);
        invertPortAvailabilityCheck = Util.getBooleanValue(Util.getProperty(configuration, "invertPortCheck", null), invertPortAvailabilityCheck);

        // Inverted mode drops the command and both checks, so only whether the port connects
        // decides the result.
        if (invertPortAvailabilityCheck) {
            command = null;
            avaiblityString = null;
            unAvaiblityString = null;
        }
    }

    /**
     * Each entry starts on a new line; a timestamp is added only when logging is on.
     */
    private void addLog(String msg) {
        if (printlogs) {
            logs.append(new StringBuilder().append("\n").append(new Date(System.currentTimeMillis())).append(" : ").append(msg).toString()); //NO I18N
        } else {
            logs.append(new StringBuilder().append("\n").append(msg).toString());	//NO I18N
        }
    }

    /**
     * With two or more entries it returns the last IPv6 address, scanning backwards; if none is
     * IPv6 it returns the last entry. A single entry is returned whatever its family, and an empty
     * list gives "". For example [v6a, v4a, v6b] gives v6b.
     */
    public String getLastIPv6IP(List<String> triedIPsList) {
        if (triedIPsList.size() > 1) {
            for (int i = triedIPsList.size() - 1; i >= 0; i--) {
                String lastIP = triedIPsList.get(i);
                if (InetAddressUtils.isIPv6Address(lastIP)) {
                    return lastIP;
                }
            }
        }
        return triedIPsList.isEmpty() ? "" : triedIPsList.get(triedIPsList.size() - 1);
    }

    /**
     * Keeps IPv6 addresses in their original order; a null or empty list gives an empty list.
     */
    public static List<String> getIPv6List(List<String> ipList) {
        List<String> ipv6List = new ArrayList<String>();
        if (ipList != null && ipList.size() > 0) {
            for (String ip : ipList) {
                if (InetAddressUtils.isIPv6Address(ip)) {
                    ipv6List.add(ip);
                }
            }
        }
        return ipv6List;
    }

    /**
     * Joins with commas and no spaces, so [x, y] becomes "x,y"; a null or empty list gives "".
     */
    public static String getListAsString(List<String> list) {
        StringBuilder sb = new StringBuilder("");
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i != (list.size() - 1)) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the keystore as client key material when its path passes EUMSecurityUtil's check and
     * the file exists; otherwise a new TLS context without key managers is used. Both paths
     * install Constants.INSECURE_TRUST_MANAGER.
     */
    private SSLSocketFactory getFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");	//NO I18N
        boolean contextInited = false;
        if (EUMSecurityUtil.isValidFilePath(this.ksFile)) {
            File pKeyFile = new File(this.ksFile);
            if (pKeyFile != null && pKeyFile.exists()) {
                addLog("Keystore File Exist - " + pKeyFile.getPath() + " -- " + pKeyFile.getName() + " = " + new File(".").getAbsolutePath());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SUNX509");	// No I18N
                KeyStore keyStore = KeyStore.getInstance(ksType);
                InputStream keyInput = new FileInputStream(pKeyFile);
                try {
                    keyStore.load(keyInput, this.ksPass.toCharArray()); //NO I18N
                } finally {
                    keyInput.close();
                }
                // The same password opens the keystore and its private keys.
                keyManagerFactory.init(keyStore, this.ksPass.toCharArray());
                context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{Constants.INSECURE_TRUST_MANAGER}, null);
                contextInited = true;
            }
        }
        if (!contextInited) {
            addLog("Keystore File NOT Exist - " + this.ksFile);
            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{Constants.INSECURE_TRUST_MANAGER}, null);
        }
        return context.getSocketFactory();
    }

    /**
     * Connects, enables every protocol and cipher suite the socket supports, sets the read timeout
     * and starts the handshake now, so TLS failures surface here. connectionTime covers only the
     * TCP connect, not the handshake.
     */
    private SSLSocket getSSLObject(InetSocketAddress inetSocketAddress, int timeOutInMillis, int soTimeOut) throws Exception {

        SSLSocketFactory factory = getFactory();
        SSLSocket socketObject = (SSLSocket) factory.createSocket();
        connectionTime = -1;
        connStartTime = System.currentTimeMillis();
        socketObject.connect(inetSocketAddress, timeOutInMillis);
        connectionTime = (System.currentTimeMillis() - connStartTime);
        socketObject.setSSLParameters(socketObject.getSSLParameters());
        socketObject.setEnabledProtocols(socketObject.getSupportedProtocols());
        socketObject.setEnabledCipherSuites(socketObject.getSupportedCipherSuites());
        socketObject.setSoTimeout(soTimeOut);
        socketObject.startHandshake();
        return socketObject;
    }

}
