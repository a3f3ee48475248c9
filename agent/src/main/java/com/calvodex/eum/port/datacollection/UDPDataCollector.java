/*
 * Checks whether a UDP service answers on a host and port, and reports the outcome as a map that
 * carries an XML summary. startDatacollection first copies the settings out of the config table
 * into fields (setConfDetails). doDataCollection then resolves the host, drops private addresses,
 * sends the command bytes and waits for a reply. A normal run tries one address at a time and
 * keeps the reply bytes. A high-availability run sends to every public address at once and waits
 * on a shared Selector. The reply is checked for values that must and must not appear, and
 * getResponseInMap turns the resulting field state into the returned map.
 */
package com.calvodex.eum.port.datacollection;

import com.google.common.primitives.Bytes;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Each run keeps all its intermediate results in instance fields. The expected call order is the
 * setters, then the collection, then the response builders.
 */
public class UDPDataCollector implements DiscoveryInterface {
    private String mod;
    private Hashtable config;
    private String monitorId;
    private String locationId;
    private String collectionTime;
    private String hostName;
    private int portNumber;
    private boolean useIPv6;
    /**
     * Holds seconds until setConfDetails multiplies it by 1000. After that it holds the read
     * timeout in milliseconds.
     */
    private int timeOut;
    private boolean doHighAvailabilityCheck;
    private String command;
    private int commandType;
    /**
     * Values that must be present in the reply bytes. A missing value lands in accFailedValues.
     */
    private ArrayList<String> accValues;
    /**
     * Values that must be absent from the reply bytes. A value that is found lands in
     * uccFailedValues.
     */
    private ArrayList<String> uccValues;
    private String output;
    private int availAlertType;
    private int unavailAlertType;
    private List<String> accFailedValues;
    private List<String> uccFailedValues;
    private List<String> invalidInputs;
    private boolean storeHtmlResp;
    private String dfsBlockId;
    private String dfsFilePath;
    private String resolvedIp;
    /**
     * After the private-address pass, public addresses sit at the front of the array and null
     * fills the rest. getResponseInXml stops reading at the first null.
     */
    private InetAddress[] resolvedIps;
    /**
     * 1 means a usable reply arrived and 0 means it did not. getResponseInXml writes the inverse
     * as script_availability.
     */
    private long availability;
    private int errorCode;
    private long dnsTime;
    private long responseTime;
    /**
     * Only the unknown-host and port-unreachable handlers fill this, in both cases with the host
     * name.
     */
    private StringBuilder errorMsgArgs;
    /**
     * Maps an address that failed to the message of the exception it raised.
     */
    private HashMap<String, String> failedIpVReason;
    private List<String> triedIps;
    private ArrayList<String> highAvailabilityFailedIps;
    /**
     * Compared with 1 by the network sanity check in startDatacollection, and read from the
     * currentstatus key.
     */
    private int currentStatus;
    /**
     * Cleared by disableNetworkSanityCheck. That call only has an effect when made before
     * startDatacollection.
     */
    private boolean isNetworkSanityCheckNeeded;
    private String postUrl;
    private String idcLocUrl;
    private boolean isDiscovery;
    private boolean isMOConfigNeeded;
    private boolean printLogs;
    private StringBuilder logStr;

    /**
     * Sets the defaults that setConfDetails falls back to when a config key is absent.
     */
    public UDPDataCollector() {
        this.mod = "COMMONDC";
        this.monitorId = "";
        this.locationId = "";
        this.collectionTime = "";
        this.hostName = null;
        this.portNumber = -1;
        this.useIPv6 = Boolean.FALSE;
        this.timeOut = 10;
        this.doHighAvailabilityCheck = Boolean.FALSE;
        this.command = null;
        this.commandType = 0;
        this.accValues = null;
        this.uccValues = null;
        this.output = null;
        this.availAlertType = 2;
        this.unavailAlertType = 2;
        this.accFailedValues = null;
        this.uccFailedValues = null;
        this.invalidInputs = null;
        this.storeHtmlResp = Boolean.FALSE;
        this.dfsBlockId = null;
        this.dfsFilePath = null;
        this.resolvedIp = "";
        this.resolvedIps = null;
        this.availability = 0;
        this.errorCode = 0;
        // dnsTime and responseTime stay at -1 when the run never reaches the point where they are
        // measured. For example, responseTime stays -1 after an empty reply or any exception.
        this.dnsTime = -1;
        this.responseTime = -1;
        this.errorMsgArgs = null;
        this.failedIpVReason = null;
        this.triedIps = null;
        this.highAvailabilityFailedIps = null;
        this.currentStatus = 1;
        this.isNetworkSanityCheckNeeded = true;
        this.postUrl = null;
        this.idcLocUrl = null;
        this.isDiscovery = Boolean.FALSE;
        this.isMOConfigNeeded = Boolean.FALSE;
        this.printLogs = Boolean.FALSE;
        this.logStr = new StringBuilder();
    }

    @Override
    public HashMap discover(final Hashtable config) {
        // Discovery runs the same check as a normal collection. The only difference is that the
        // XML gains a discovery="true" attribute.
        this.isDiscovery = Boolean.TRUE;
        return this.startDatacollection(config);
    }

    @Override
    @SuppressWarnings("unchecked")
    public HashMap startDatacollection(final Hashtable config) {
        try {
            // The table is kept because doDataCollection reads the uid, api, s247CN and
            // isRemoteAgent keys from it later for the DFS upload.
            this.config = config;
            this.setConfDetails(config);
            if (this.printLogs) {
                this.addLog(this.monitorId + " : UDPDataCollector DC starts. hostname=" + this.hostName + ", port=" + this.portNumber + ", t=" + this.timeOut + ", useIPv6=" + this.useIPv6 + ", cmd=" + this.command);
            }
            this.doDataCollection();
            // When the mode flag is set, a failure may be blamed on the local network instead of
            // the target. In the reverse case the checker is told the network is up.
            if (ObjectHolder.isSite24x7() && this.isNetworkSanityCheckNeeded) {
                // matches() must cover the whole string, so 613 is in the list while 6130 is not.
                // The error code is replaced only when the previous status was 1, the check failed
                // with a listed code, and the checker reports the network as down.
                if (this.currentStatus == 1 && this.availability == 0L && String.valueOf(this.errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                    this.errorCode = Constants.DC_S247_NETWORK_ERROR;
                } else if (!String.valueOf(this.errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().checkLocalService(this.hostName)) {
                    NetworkSanityChecker.getInstance().notifyNetworkUp();
                }
            }
            return this.getResponseInMap();
        } finally {
            if (ObjectHolder.isSite24x7()) {
                Logger.getLogger(this.mod).log(Level.SEVERE, monitorId + " : " + collectionTime + " : " + logStr.toString());
            } else {
                EUMLog.log(this.mod, this.monitorId + " : " + this.collectionTime + " : " + this.logStr.toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    void setConfDetails(final Hashtable config) {
        this.locationId = Util.getProperty(config, "locid", this.locationId);
        this.monitorId = Util.getProperty(config, "mid", this.monitorId);
        // Without a ct key, the collection time becomes the current epoch milliseconds as text.
        this.collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());
        this.hostName = Util.getProperty(config, "a", this.hostName);
        this.portNumber = Util.parseInt(Util.getProperty(config, "port", ""), -1);
        // The t value is read in seconds, and the earlier default of 10 is passed as the fallback.
        // For example, t=5 gives 5000 ms and a missing t gives 10000 ms.
        this.timeOut = Util.parseInt(Util.getProperty(config, "t", ""), this.timeOut) * 1000;
        this.useIPv6 = Util.getBooleanValue(Util.getProperty(config, "use_ipv6", ""), this.useIPv6);
        this.isMOConfigNeeded = Util.getBooleanValue(Util.getProperty(config, "moConfig", ""), this.isMOConfigNeeded);
        this.doHighAvailabilityCheck = Util.getBooleanValue(Util.getProperty(config, "highAvailCheck", ""), this.doHighAvailabilityCheck);
        this.currentStatus = Util.parseInt(Util.getProperty(config, "currentstatus", ""), this.currentStatus);
        this.command = Util.getProperty(config, "cmd", "");
        // cmdt=1 makes doDataCollection hex-decode cmd before sending. Any other value sends the
        // command's bytes as they are.
        this.commandType = Util.parseInt(Util.getProperty(config, "cmdt", ""), this.commandType);
        // The alert types are read only when the matching list is given. Otherwise they keep the
        // default of 2.
        String cc = Util.getProperty(config, "acc", null);
        if (cc != null) {
            // The second argument to getStrings is whether the raw list text begins with a double
            // quote.
            this.accValues = Util.getStrings(cc, cc.startsWith("\""));
            this.availAlertType = Util.parseInt(Util.getProperty(config, "acc_alert", ""), this.availAlertType);
        }
        cc = Util.getProperty(config, "ucc", null);
        if (cc != null) {
            this.uccValues = Util.getStrings(cc, cc.startsWith("\""));
            this.unavailAlertType = Util.parseInt(Util.getProperty(config, "ucc_alert", ""), this.unavailAlertType);
        }
        this.storeHtmlResp = Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), this.storeHtmlResp);
        this.postUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl);
        this.idcLocUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl) + "/app/receivemultipartdata";
        // Only log=1 turns on detailed, timestamped logging. Every other value, or a missing key,
        // leaves it off.
        this.printLogs = (Util.parseInt(Util.getProperty(config, "log", ""), 0) == 1);
    }

    /**
     * Every failure is turned into availability 0 plus an error code by the handlers at the end,
     * so callers see no exceptions from the check. The Selector is opened only after the
     * private-address filter, and the finally block closes it on every path.
     */
    void doDataCollection() {
        Selector selector = null;
        try {
            final long dcStartTime = System.currentTimeMillis();
            // dcStartTime is taken before resolution, so responseTime includes the DNS time and
            // every attempt.
            final long dnsStartTime = System.currentTimeMillis();
            this.resolvedIps = GenericUtils.resolveHost(this.hostName);
            this.dnsTime = System.currentTimeMillis() - dnsStartTime;
            // The sort uses the IPv6 preference, so that order decides which address a normal run
            // tries first.
            GenericUtils.sortInetAddressess(this.resolvedIps, this.useIPv6);
            // Move public IPs to the front of the array and null out private ones
            int lastPublicIpInd = -1;
            for (int i = 0; i < this.resolvedIps.length; ++i) {
                final InetAddress inetAddress = this.resolvedIps[i];
                if (IPChecker.isPrivateIp(inetAddress)) {
                    this.resolvedIps[i] = null;
                } else if (i != ++lastPublicIpInd) {
                    this.resolvedIps[lastPublicIpInd] = inetAddress;
                    this.resolvedIps[i] = null;
                }
            }
            // Example: a sorted array [public A, private B, public C] becomes [A, C, null] with
            // lastPublicIpInd 1. If all three were private, the index would stay -1 and this
            // branch would return before any socket is opened.
            if (lastPublicIpInd == -1) {
                this.availability = 0L;
                this.errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
                this.addLog("All resolved IPs are private IPs. Hence return.");
                return;
            }
            selector = Selector.open();
            this.triedIps = new ArrayList<>();
            InetSocketAddress targetSocketAddress = null;
            this.failedIpVReason = new HashMap<>();
            byte[] receivedBytes = null;
            // In normal mode, addresses are tried in order and the loop stops at the first reply.
            if (!this.doHighAvailabilityCheck) {
                for (int index = 0; index <= lastPublicIpInd; ++index) {
                    UDPClient udpClient = null;
                    try {
                        targetSocketAddress = new InetSocketAddress(this.resolvedIps[index], this.portNumber);
                        this.resolvedIp = this.resolvedIps[index].getHostAddress();
                        this.triedIps.add(this.resolvedIp);
                    } catch (final Exception e2) {
                        this.addLog("Exception on creating socket : " + e2.getMessage());
                        if (index != lastPublicIpInd) {
                            continue;
                        }
                        this.addLog("It is last IP. So throwing exception");
                        throw e2;
                    }
                    try {
                        // The channel's protocol family is chosen from the address text so that it
                        // matches the target. IPv4 text gets INET and anything else gets INET6.
                        udpClient = new UDPClient(selector, DatagramChannel.open(Util.isIPV4Address(this.resolvedIp) ? StandardProtocolFamily.INET : StandardProtocolFamily.INET6));
                        udpClient.bind(null);
                        udpClient.connect(targetSocketAddress);
                        // With cmdt 1, bad hex text throws DecoderException. The catch below
                        // rethrows it, and it reaches the invalid-input handler, which records the
                        // command.
                        if (this.commandType == 1) {
                            udpClient.send(Hex.decodeHex(this.command.toCharArray()));
                        } else {
                            udpClient.send(this.command.getBytes());
                        }
                        receivedBytes = udpClient.receive(this.timeOut);
                        // An empty datagram counts as a failure, not a reply. Returning here skips
                        // the content checks and leaves responseTime at -1.
                        if (receivedBytes.length == 0) {
                            this.availability = 0L;
                            this.errorCode = Constants.DC_EMPTY_RESPONSE;
                            this.addLog("Empty response was received. Hence return.");
                            return;
                        }
                        this.availability = 1L;
                        break;
                    } catch (final Exception ex2) {
                        this.failedIpVReason.put(this.resolvedIp, ex2.getMessage());
                        if (this.printLogs) {
                            this.addLog("Exception on checking port : " + ex2.getMessage());
                        }
                        throw ex2;
                    } finally {
                        if (udpClient != null) {
                            try {
                                udpClient.shutDown();
                            } catch (final Exception e) {
                                if (this.printLogs) {
                                    this.addLog("Exception on closing UDPClient");
                                }
                            }
                        }
                    }
                }
            } else {
                // In high-availability mode, every public address gets its own channel on the
                // shared selector. The run passes only if all of them become readable within one
                // shared timeout.
                this.highAvailabilityFailedIps = new ArrayList<>();
                final List<UDPClient> udpClients = new ArrayList<>();
                try {
                    for (int i = 0; i <= lastPublicIpInd; ++i) {
                        try {
                            targetSocketAddress = new InetSocketAddress(this.resolvedIps[i], this.portNumber);
                            this.resolvedIp = this.resolvedIps[i].getHostAddress();
                            this.triedIps.add(this.resolvedIp);
                        } catch (final Exception e2) {
                            this.addLog("Exception on creating socket : " + e2.getMessage());
                            if (i != lastPublicIpInd) {
                                continue;
                            }
                            throw e2;
                        }
                        UDPClient udpClient = null;
                        udpClient = new UDPClient(selector, DatagramChannel.open(Util.isIPV4Address(this.resolvedIp) ? StandardProtocolFamily.INET : StandardProtocolFamily.INET6));
                        udpClients.add(udpClient);
                        udpClient.bind(null);
                        udpClient.connect(targetSocketAddress);
                        if (this.commandType == 1) {
                            udpClient.send(Hex.decodeHex(this.command.toCharArray()));
                        } else {
                            udpClient.send(this.command.getBytes());
                        }
                        // Each selection key carries its address string so that an address that
                        // does not answer can be named afterwards.
                        udpClient.attach(this.resolvedIp);
                        // Interest 1 is SelectionKey.OP_READ, so select reports a channel once a
                        // datagram is waiting.
                        udpClient.getKey().interestOps(1);
                    }
                    // No reply bytes are read in this mode. receivedBytes stays null, so
                    // doContentCheck returns null and no content check applies.
                    int totalSelectedKeys = 0;
                    final long endTime = System.currentTimeMillis() + this.timeOut;
                    long timeOut = 1L;
                    int selectedKeys = -1;
                    // The local timeOut shadows the field and holds the milliseconds left before
                    // the shared deadline.
                    while (totalSelectedKeys <= udpClients.size()) {
                        // Once the deadline has passed, selectNow polls without blocking. A round
                        // that selects nothing ends the wait.
                        timeOut = endTime - System.currentTimeMillis();
                        if (timeOut <= 0L) {
                            selectedKeys = selector.selectNow();
                        } else {
                            selectedKeys = selector.select(timeOut);
                        }
                        if (selectedKeys == 0) {
                            break;
                        }
                        totalSelectedKeys += selectedKeys;
                    }
                    // Success requires the count of selected keys to equal the number of channels
                    // opened. Any other count is reported as a read timeout.
                    if (totalSelectedKeys == udpClients.size()) {
                        this.availability = 1L;
                    } else {
                        this.errorCode = Constants.DC_READ_TIMEOUT;
                        // A key that is not readable marks an address that did not answer. That
                        // address goes to highAvailFailedIps.
                        for (final UDPClient udpClient : udpClients) {
                            if (!udpClient.getKey().isReadable()) {
                                this.highAvailabilityFailedIps.add((String)udpClient.getKey().attachment());
                            }
                        }
                    }
                } catch (final Exception ex) {
                    this.failedIpVReason.put(this.resolvedIp, ex.getMessage());
                    if (ex instanceof PortUnreachableException) {
                        this.highAvailabilityFailedIps.add(this.resolvedIp);
                    }
                    throw ex;
                }
                finally {
                    // Every channel opened so far is shut down, even after a failure part way
                    // through setup. A failure while closing is only logged.
                    for (final UDPClient udpClient2 : udpClients) {
                        try {
                            udpClient2.shutDown();
                        } catch (final Exception e) {
                            if (this.printLogs) {
                                this.addLog("Exception on closing UDPClient");
                            }
                        }
                    }
                }
            }
            // Any failure leaves availability at 0, so the timing and content checks below run
            // only after a reply.
            if (this.availability != 1L) {
                return;
            }
            this.responseTime = System.currentTimeMillis() - dcStartTime;
            // Both checks read the same reply bytes. A bad HEX(...) value in either list fills
            // invalidInputs, which is tested next.
            if (this.accValues != null && !this.accValues.isEmpty()) {
                this.accFailedValues = this.doContentCheck(receivedBytes, this.accValues, Boolean.TRUE);
            }
            if (this.uccValues != null && !this.uccValues.isEmpty()) {
                this.uccFailedValues = this.doContentCheck(receivedBytes, this.uccValues, Boolean.FALSE);
            }
            // Invalid check values override a successful reply and make it an input-format
            // failure.
            if (this.invalidInputs == null) {
                if (this.printLogs) {
                    this.addLog("output recvd : " + this.output);
                }
                if ((this.accFailedValues != null && !this.accFailedValues.isEmpty()) || (this.uccFailedValues != null && !this.uccFailedValues.isEmpty())) {
                    this.addLog("Content check failed.");
                    // In probe mode, a cached storehtml value of 1 forces the reply to be stored
                    // after a failed check. "1" is passed as the fallback, so a missing entry
                    // forces it too.
                    if (ObjectHolder.isProbe()) {
                        final String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___UDP_" + this.monitorId;
                        if (ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(key, "storehtml", "1").equals("1")) {
                            this.storeHtmlResp = Boolean.TRUE;
                        }
                    }
                    // output is set only by doContentCheck when a value fails. This guard
                    // therefore relies on the failure found above.
                    if (this.storeHtmlResp && this.output != null && !this.output.isEmpty()) {
                        final HashMap dfsConfig = new HashMap();
                        dfsConfig.put("mid", this.monitorId);
                        dfsConfig.put("uid", Util.getProperty(this.config, "uid", null));
                        dfsConfig.put("apiKey", Util.getProperty(this.config, "api", null));
                        dfsConfig.put("clusterName", Util.getProperty(this.config, "s247CN", ""));
                        dfsConfig.put("locationId", this.locationId);
                        dfsConfig.put("collectionTime", this.collectionTime);
                        dfsConfig.put("response", this.output);
                        dfsConfig.put("remoteAgent", Util.getBooleanValue(Util.getProperty(this.config, "isRemoteAgent", null), true));
                        dfsConfig.put("dfsTTL", 24);
                        dfsConfig.put("idcLocUrl", this.idcLocUrl);
                        dfsConfig.put("reCheckResponse", Boolean.TRUE);
                        dfsConfig.put("monitorType", "UDP");
                        try {
                            // The upload appends its own log lines to logStr. The block id and
                            // path are kept only when a response map comes back, and are written
                            // to the XML only when both are non-null.
                            final HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, this.logStr);
                            if (dfsResponse != null) {
                                this.dfsBlockId = (String)dfsResponse.getOrDefault("dfsBlockId", null);
                                this.dfsFilePath = (String)dfsResponse.getOrDefault("dfsFilePath", null);
                            }
                        } catch (final NullPointerException | InvalidParameterException ex2) {
                            this.addLog("Exception while storing file in DFS : " + ex2.getMessage());
                        }
                    }
                } else if (ObjectHolder.isProbe()) {
                    final String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___UDP_" + this.monitorId;
                    if (ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(key, "storehtml")) {
                        ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(key, "storehtml");
                    }
                }
            } else {
                this.availability = 0L;
                this.errorCode = Constants.DC_INVALID_INPUT_FORMAT;
                this.addLog("invalidFromatValues found, hence return.");
            }
        } catch (final UnknownHostException e3) {
            this.availability = 0L;
            this.errorCode = Constants.DC_UNKOWNHOST_ERR;
            this.errorMsgArgs = new StringBuilder().append(this.hostName);
            this.addLog("Returned back in UnKnownHost Exception Block : " + e3);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e3));
            }
        } catch (final SocketTimeoutException e5) {
            this.availability = 0;
            this.errorCode = Constants.DC_READ_TIMEOUT;
            this.addLog("Returned back in SocketTimeoutException Block : " + e5);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e5));
            }
        } catch (final PortUnreachableException e6) {
            this.availability = 0;
            this.errorCode = Constants.PORT_UNRECHABLE;
            this.errorMsgArgs = new StringBuilder().append(this.hostName);
            this.addLog("Returned back in PortUnreachableException Exception Block : " + e6);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e6));
            }
        } catch (final IOException e) {
            this.availability = 0;
            this.addLog("Returned back in IOException Block : " + e);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e));
            }
            // The message is compared whole, ignoring case. A message with any extra text falls
            // through to the generic error code.
            if ("No route to host".equalsIgnoreCase(e.getMessage())) {
                this.errorCode = Constants.DC_NOROUTE_TO_HOST;
            } else if ("Network is unreachable".equalsIgnoreCase(e.getMessage())) {
                this.errorCode = Constants.DC_NETWORK_UNREACHABLE;
            } else {
                this.errorCode = Constants.DC_EXCEPTION_ERR;
            }
        } catch (final DecoderException e4) {
            this.availability = 0;
            this.addLog("Returned back in DecoderException Block : " + e4);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e4));
            }
            if (this.invalidInputs == null) {
                this.invalidInputs = new ArrayList<>();
            }
            this.invalidInputs.add(this.command);
            this.errorCode = Constants.DC_INVALID_INPUT_FORMAT;
        } catch (final Exception e5) {
            this.availability = 0L;
            this.errorCode = Constants.DC_EXCEPTION_ERR;
            this.addLog("Returned back in Exception Block : " + e5);
            if (this.printLogs) {
                this.addLog(Util.getStackTrace(e5));
            }
        } finally {
            if (selector != null) {
                try {
                    selector.close();
                } catch (final IOException e7) {
                    this.addLog("Exception on closing selector " + e7.getMessage());
                    this.addLog(Util.getStackTrace(e7));
                }
            }
        }
    }

    /**
     * Looks for each expected value as a byte sequence in the reply and returns the values that
     * break the rule. With containsCheck true, a value fails when it is missing. With
     * containsCheck false, a value fails when it is found.
     */
    List<String> doContentCheck(final byte[] rawOutputBytes, final List<String> assertValues, final boolean containsCheck) {
        // A null or empty reply, or a null list, gives null instead of an empty list. Callers
        // treat null as no failures.
        if (rawOutputBytes == null || assertValues == null || rawOutputBytes.length == 0) {
            return null;
        }
        if (this.availability == 1L) {
            final List<String> failedVal = new LinkedList<>();
            boolean isStrContains = Boolean.FALSE;
            byte[] assertValueBytes = null;
            String hexAssertValue = null;
            for (final String assertValue : assertValues) {
                hexAssertValue = null;
                // A value written as HEX(0a0b) is matched as the two bytes 0x0a and 0x0b. Any
                // other value is matched through its getBytes() encoding.
                if (assertValue.startsWith("HEX(") && assertValue.endsWith(")")) {
                    hexAssertValue = assertValue.substring(4, assertValue.length() - 1);
                    try {
                        assertValueBytes = Hex.decodeHex(hexAssertValue.toCharArray());
                    } catch (final DecoderException e) {
                        this.addLog("Invalid Hex format : " + e.getMessage());
                        if (this.invalidInputs == null) {
                            this.invalidInputs = new LinkedList<>();
                        }
                        this.invalidInputs.add(hexAssertValue);
                        continue;
                    }
                } else {
                    assertValueBytes = assertValue.getBytes();
                }
                isStrContains = (Bytes.indexOf(rawOutputBytes, assertValueBytes) > -1);
                // Example: when an acc value is found, containsCheck is true and the check passes,
                // so the loop skips to the next value. When a ucc value is not found, the check
                // also passes.
                if ((!isStrContains || containsCheck) && (isStrContains || !containsCheck)) {
                    continue;
                }
                failedVal.add(assertValue);
                // hexAssertValue is cleared for each value, so only a failing HEX(...) entry
                // stores the response as hex text.
                if (hexAssertValue != null) {
                    this.output = new String(Hex.encodeHex(rawOutputBytes));
                } else {
                    this.output = new String(rawOutputBytes);
                }
            }
            // output ends up describing the reply as seen by the last failing value. It is hex
            // text if that value was HEX(...) and plain text otherwise.
            return failedVal;
        }
        return null;
    }

    /**
     * All values are turned into strings. availability is "0" or "1", and response_time is "-1"
     * when no reply was timed.
     */
    public HashMap getResponseInMap() {
        final HashMap<String, String> responseMap = new HashMap<>();
        responseMap.put("mid", this.monitorId);
        responseMap.put("availability", String.valueOf(this.availability));
        responseMap.put("response_time", String.valueOf(this.responseTime));
        responseMap.put("error_code", String.valueOf(this.errorCode));
        responseMap.put("location_Id", this.locationId);
        responseMap.put("resolvedip", this.resolvedIp);
        responseMap.put("xmlResponse", this.getResponseInXml());
        // The map is always logged on failure, while on success it is logged only with detailed
        // logging.
        if (this.printLogs || this.availability == 0L) {
            this.addLog("responseMap map : " + responseMap);
        }
        return responseMap;
    }

    public String getResponseInXml() {
        // Most values are appended as they are; failed and invalid check values are escaped.
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC");
        sb.append(" mid=\"").append(this.monitorId).append("\"");
        sb.append(" ct=\"").append(this.collectionTime).append("\"");
        sb.append(" locid=\"").append(this.locationId).append("\"");
        sb.append(" availability=\"").append(this.availability).append("\"");
        sb.append(" resolvedip=\"").append(this.resolvedIp).append("\"");
        sb.append(" dns_time=\"").append(this.dnsTime).append("\"");
        sb.append(" response_time=\"").append(this.responseTime).append("\"");
        sb.append(" error_code=\"").append(this.errorCode).append("\"");
        // The high-availability failure list is written only in that mode, even though a normal
        // run leaves it null anyway.
        if (this.doHighAvailabilityCheck && this.highAvailabilityFailedIps != null && !this.highAvailabilityFailedIps.isEmpty()) {
            sb.append(" highAvailFailedIps=\"").append(String.join(",", this.highAvailabilityFailedIps)).append("\"");
        }
        if (this.triedIps != null && !this.triedIps.isEmpty()) {
            sb.append(" triedIps=\"").append(String.join(",", this.triedIps)).append("\"");
        }
        if (this.accFailedValues != null && !this.accFailedValues.isEmpty()) {
            sb.append(" accCheck=\"").append(Boolean.TRUE).append("\"");
            sb.append(" accFailed=\"").append(Util.escapeXML(String.join(",", this.accFailedValues))).append("\"");
            sb.append(" accAlert=\"").append(this.availAlertType).append("\"");
        }
        if (this.uccFailedValues != null && !this.uccFailedValues.isEmpty()) {
            sb.append(" uccCheck=\"").append(Boolean.TRUE).append("\"");
            sb.append(" uccFailed=\"").append(Util.escapeXML(String.join(",", this.uccFailedValues))).append("\"");
            sb.append(" uccAlert=\"").append(this.unavailAlertType).append("\"");
        }
        if (this.invalidInputs != null) {
            sb.append(" invalidInput=\"").append(Util.escapeXML(String.join(",", this.invalidInputs))).append("\"");
        }
        // script_message is the error key that Util looks up from the error code.
        // script_message_args is written only when the host name was recorded.
        sb.append(" script_message=\"").append(Util.getApmErrKey(this.errorCode)).append("\"");
        if (this.errorMsgArgs != null && this.errorMsgArgs.length() > 0) {
            sb.append(" script_message_args=\"").append(this.errorMsgArgs).append("\"");
        }
        sb.append(" script_responsetime=\"").append(this.responseTime).append("\"");
        // script_availability is the inverse of availability, so a reachable port gives 0 and a
        // failure gives 1.
        sb.append(" script_availability=\"").append((this.availability == 1) ? 0 : 1).append("\"");
        if (this.isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        if (this.dfsFilePath != null && this.dfsBlockId != null) {
            sb.append(" dfsfp=\"").append(String.valueOf(this.dfsFilePath)).append("\"");
            sb.append(" dfsbid=\"").append(String.valueOf(this.dfsBlockId)).append("\"");
        }
        sb.append(">");
        // The monitor-config data uses only the public addresses, and stops at the first null left
        // by the compaction. It is skipped when the error was blamed on the local network.
        if (this.isMOConfigNeeded && this.errorCode != Constants.DC_S247_NETWORK_ERROR) {
            final ArrayList<String> resolvedIps = new ArrayList<String>();
            for (int i = 0; this.resolvedIps != null && i < this.resolvedIps.length; ++i) {
                final InetAddress inetAddress = this.resolvedIps[i];
                if (inetAddress == null) {
                    break;
                }
                resolvedIps.add(inetAddress.getHostAddress());
            }
            // The flag is true only when no address array exists and the error is not an unknown
            // host. Resolution always fills the array before anything else can fail, so this means
            // resolution itself failed in another way.
            Util.writeMoConfigXMLData(sb, this.hostName, resolvedIps, this.resolvedIps == null && this.errorCode != Constants.DC_UNKOWNHOST_ERR, this.logStr);
        }
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Every entry starts with the monitor id. Detailed logging also adds a timestamp to each
     * message.
     */
    private void addLog(final String msg) {
        this.logStr.append(this.monitorId).append(" : ");
        if (this.printLogs) {
            this.logStr.append("\n" + new Date(System.currentTimeMillis()) + " : " + msg);
        } else {
            this.logStr.append("\n" + msg);
        }
    }

    /**
     * Runs one check from the command line. With no argument, it uses a built-in local test
     * config. With one argument, it reads a properties file.
     */
    public static void main(final String[] args) {
        try {
            Hashtable config = new Hashtable();
            final UDPDataCollector dc = new UDPDataCollector();
            // Any other number of arguments leaves the config empty.
            if (args.length == 0) {
                config.put("locid", "1");
                config.put("mid", "100000");
                config.put("a", "localhost");
                config.put("port", "8050");
                config.put("t", "10");
                config.put("cmd", "test:hello world!!!");
                config.put("acc", "hello world!!!");
                config.put("log", "1");
            } else if (args.length == 1) {
                FileInputStream fi = null;
                try {
                    final File file = new File(args[0]);
                    final Properties props = new Properties();
                    // A missing or empty file leaves the empty table created above, so the check
                    // runs with defaults only.
                    if (file.exists() && file.length() > 0L) {
                        config = new Hashtable();
                        fi = new FileInputStream(file);
                        props.load(fi);
                        // The site24x7 and probe properties set the global ObjectHolder flags
                        // before the run, so they affect the branches that test those flags.
                        if (props.containsKey("site24x7")) {
                            ObjectHolder.setSite24x7(Util.getBooleanValue((String)props.get("site24x7"), Boolean.TRUE));
                        }
                        if (props.containsKey("probe")) {
                            ObjectHolder.setProbe(Util.getBooleanValue((String)props.get("probe"), Boolean.TRUE));
                        }
                        dc.addLog("Props recvd=" + props);
                        config.putAll(props);
                    }
                }
                finally {
                    if (fi != null) {
                        fi.close();
                    }
                }
            }
            if (config != null) {
                Logger.getLogger("COMMONDC").log(Level.INFO, "PingDataCollector : main : DC Output : " + dc.startDatacollection(config));
            } else {
                Logger.getLogger("COMMONDC").log(Level.INFO, "PingDataCollector : main : Empty config");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off the network sanity step in startDatacollection. It must be called before that
     * method to have any effect.
     */
    public void disableNetworkSanityCheck() {
        this.isNetworkSanityCheckNeeded = false;
    }
}
