/*
 * Collects monitoring data for one virtual desktop pool by running a PowerShell script through
 * VDIUtil and turning its key:value text output into a VirtualDesktopDCData record, which
 * VirtualDesktopDataFormatter renders as XML. startDatacollection drives the whole path: it builds
 * the script arguments, runs the script, picks the outcome (script error, host error reported by
 * the script, or success), and on success hands one shared slice of output to three section
 * parsers that each fill part of the record. discover reuses the same path after setting the
 * instance's isDiscovery flag, and nothing shown resets that flag. Every outcome, including
 * failures, comes back as a HashMap of result keys rather than as a thrown exception.
 */
package com.calvodex.eum.vservers.vdi.virtualdesktop;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.vdi.util.ScriptResponseBean;
import com.calvodex.eum.vservers.vdi.util.VDIUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VDI: VirtualDesktop DataCollection.
 */
public class VirtualDesktopDataCollector implements DiscoveryInterface {

    /**
     * Flag Denoting whether Discovery or Data Collection is in progress.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Flag for availability.
     */
    private int availability = 1;

    /**
     * Sets the discovery flag and runs an ordinary collection, so discovery and collection return
     * the same map shape and differ only in the flag carried on the record.
     */
    @Override
    public HashMap discover(Hashtable config) {
        // The flag stays true on this instance afterwards, so any later startDatacollection call
        // on the same object also marks its record as discovery.
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Runs one collection cycle and returns either a success map holding the formatted XML or a
     * failure map. Every exception from argument reading to formatting lands in the outer catch,
     * so callers read the map keys rather than catching anything.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        // Start time for the success-path response time, so that figure includes script execution
        // and parsing as well as the remote call.
        long collectiontime = System.currentTimeMillis();
        try {
            // These three keys are required: a missing key makes toString throw, and the outer
            // catch turns that into a FAILED map before the script ever runs.
            String mid = config.get("mid").toString();
            String locid = config.get("locid").toString();
            String ct = config.get("ct").toString();

            // The remaining values are cast rather than converted, so each must be stored as a
            // String or absent; null values are passed on to the argument escaper as they are.
            String mtype = (String) config.get("mt");
            String vdName = (String) config.get("Name");
            String vdHost = (String) config.get("HostName");
            String vdDomain = (String) config.get("Domain");
            String vdUser = (String) config.get("UserName");
            String vdPass = (String) config.get("Password");

            // Builds one argument string with five values in a fixed order (name, host, domain,
            // user, password). Each value is escaped by VDIUtil, wrapped in single quotes and
            // separated by a space, so reordering these lines changes which value the script sees
            // in each position.
            String args = "'" + VDIUtil.escapePowerShellArg(vdName) + "' '"
                    + VDIUtil.escapePowerShellArg(vdHost)
                    + "' '" + VDIUtil.escapePowerShellArg(vdDomain)
                    + "' '" + VDIUtil.escapePowerShellArg(vdUser)
                    + "' '" + VDIUtil.escapePowerShellArg(vdPass) + "'";

            // Runs synchronously. The returned bean carries either an exception message or command
            // output, and the branch below checks the exception message first.
            ScriptResponseBean scriptResponse = VDIUtil.executeScript(VDIUtil.VDESKTOP_SCRIPT_PATH,
                                                                      args);

            EUMLog.log("DEBUG", "script Output=" + scriptResponse.getResponse().getCommandOutput());

            VirtualDesktopDCData dc = new VirtualDesktopDCData();
            dc.setMid(mid);
            dc.setLocid(locid);
            // A non-numeric ct throws NumberFormatException at this point. Because the script has
            // already run, the outer catch returns FAILED even when the script succeeded.
            dc.setCt(Long.parseLong(ct));
            dc.setMt(mtype);

            // The record's discovery setter is only called when the flag is true; otherwise the
            // record keeps whatever default it has.
            if (isDiscovery) {
                dc.setDiscovery(isDiscovery);
            }

            // A script-level failure still produces a SUCCESS map whose XML describes an
            // unavailable desktop. Messages containing TimeoutException or
            // PowerShellNotAvailableException get a specific error code, and any other message
            // leaves the error code unset while still marking the desktop down.
            if(scriptResponse.getExceptionMessage() != null){
                if(scriptResponse.getExceptionMessage().contains("TimeoutException")){
                    dc.setError_code(Constants.DC_CONNECT_TIMEOUT);
                }else if (scriptResponse.getExceptionMessage().contains("PowerShellNotAvailableException")) {
                dc.setError_code(Constants.VMWARE_EXCEPTION_OCCURED); 
                }
                // Availability 0 with script availability 1, plus zero response times, is the same
                // down pattern that the host-failure branch below uses.
                dc.setAvailability(0);
                dc.setScript_availability(1);
                dc.setScript_message(scriptResponse.getExceptionMessage());
                dc.setScript_responsetime(0L);
                dc.setResponseTime(0L);
            }else {

                // CHILD_IDS is expected to be a JSONObject shaped like {"ID":{"Values":{sessionId:
                // childId}}}. Any other non-null type throws ClassCastException, which the outer
                // catch turns into FAILED.
                JSONObject childJson = (JSONObject) config.get("CHILD_IDS");

                JSONObject childSessions = null;
                JSONObject childSessionIds = new JSONObject();

                // If the key is absent, or ID or Values is missing or not an object,
                // childSessionIds stays the empty object created above, and every session then
                // gets an empty child id.
                if (childJson != null && childJson.has("ID")) {
                    try {
                        childSessions = childJson.getJSONObject("ID");
                        if (childSessions != null) {
                            childSessionIds = childSessions.getJSONObject("Values");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only the first match of the metric pattern is kept, and every later parser works
                // on that slice alone. With no match the slice is "", so isConnectionFailure
                // returns false and the section parsers find nothing. The desktop is then reported
                // available with empty config and settings and an empty session list.
                Matcher metricMatcher = VDIUtil.METRIC_RESULT_PATTERN
                        .matcher(scriptResponse.getResponse().getCommandOutput());
                String metricOutput = metricMatcher.find() ? metricMatcher.group() : "";

                EUMLog.log("DEBUG", "Debug: MetricOutput=" + metricOutput);

                // The script can run without error yet report that it failed to reach the host.
                // That case is marked down with a localized host-issue message instead of the
                // script's own text.
                if (isConnectionFailure(metricOutput)) {
                    EUMLog.log("DEBUG", "isConnectionFailure=true");
                    dc.setError_code(Constants.VMWARE_REMOTE_EXCEPTION);
                    dc.setAvailability(0);
                    dc.setScript_availability(1);
                    dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                    dc.setScript_responsetime(0L);
                    dc.setResponseTime(0L);
                } else {

                    // Each section parser has its own try block, so a parse error in one section
                    // does not stop the next. Within a section, any values set before the failing
                    // key remain on the record.
                    try {
                        fetchVirtualDesktopConfigMetrics(metricOutput, dc);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                    try {
                        fetchVirtualDesktopSettingsData(metricOutput, dc);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                    try {
                        fetchVirtualDesktopSessionData(metricOutput, dc, childSessionIds);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                    // On success, availability comes from the availability field, which starts at
                    // 1 and is not changed by any code shown.
                    dc.setAvailability(availability);
                    dc.setScript_availability(0);
                    // A script response time of -1 on success versus 0 on failure is the only
                    // value that tells the two outcomes apart in this field.
                    dc.setScript_responsetime(-1L);
                    // Elapsed wall time in milliseconds since the start of the cycle. For example,
                    // a start at 1000 and this line at 3500 gives 2500.
                    dc.setResponseTime(System.currentTimeMillis() - collectiontime);
                }
            }

            // Formatting runs for every record that reaches this point, so failure records become
            // XML the same way success records do.
            VirtualDesktopDataFormatter dcFormat = new VirtualDesktopDataFormatter();
            dcFormat.format(dc);

            String xmlResponse = dcFormat.getXMLString();
            // Properties is used as an intermediate map and then copied in. Success uses the key
            // OperationStatus, while failure uses STATUS, so callers must check both keys.
            Properties resultProp = new Properties();
            resultProp.setProperty("OperationStatus", "SUCCESS");
            resultProp.put("xmlResponse", xmlResponse);
            map.putAll(resultProp);

        } catch (Exception e) {
            // On failure the map holds the exception object itself as well as its message, and the
            // message may be null for exceptions created without one.
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Setting VirtualDesktop Basic metrics like Numof Entitled Users etc.
     */
    private void fetchVirtualDesktopConfigMetrics(String scriptOutput, VirtualDesktopDCData dc) {
        // Fills the pool's counts and configuration from the stats section of the metric slice.
        // Only the first match of the stats pattern is used, and an empty slice leaves every value
        // unset and attaches an empty config object.
        Matcher summaryMatcher = VDIUtil.VIRTUALDESKTOP_STATS_PATTERN.matcher(scriptOutput);
        String vdConfigStats = summaryMatcher.find() ? summaryMatcher.group() : "";

        // The colon-separator pattern yields one key in group 1 and its value in group 2 per
        // match, and the loop below applies them in the order they appear in the output.
        Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(vdConfigStats);

        VirtualDesktopConfigData config = new VirtualDesktopConfigData();
        // Unknown keys fall through the switch without effect. A repeated key overwrites the
        // earlier value, so the last occurrence wins.
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            switch (key) {
                case "NumOfEntitledUsers":
                    // The four counts use Integer.parseInt. A non-integer value throws out of the
                    // method before setConfigData runs, which leaves the record with no config
                    // object while earlier counts remain set.
                    dc.setNumOfEntitledUsers(Integer.parseInt(value));
                    break;
                case "NumMachines":
                    dc.setNumMachines(Integer.parseInt(value));
                    break;
                case "NumSessions":
                    dc.setNumSessions(Integer.parseInt(value));
                    break;
                case "NumUnAuthSessions":
                    dc.setNumUnAuthSessions(Integer.parseInt(value));
                    break;
                case "Enabled":
                    // Boolean.parseBoolean treats only a case-insensitive "true" as true, so
                    // "True" gives true and "1" or "yes" give false.
                    config.setEnabled(Boolean.parseBoolean(value));
                    break;
                case "Type":
                    config.setType(value);
                    break;
                case "MachineSource":
                    config.setMachineSource(value);
                    break;
                case "UserAssignmentScheme":
                    config.setUserAssignmentScheme(value);
                    break;
                case "ProvisioningEnabled":
                    config.setProvisioningEnabled(Boolean.parseBoolean(value));
                    break;
                case "SupportedDomains":
                    config.setSupportedDomains(value);
                    break;
                case "VcenterUrl":
                    config.setVcenterUrl(value);
                    break;
                case "CreationTime":
                    config.setCreationTime(value);
                    break;
                case "LastModifiedTime":
                    config.setLastModifiedTime(value);
                    break;
                case "Description":
                    config.setDescription(value);
                    break;
            }
        }
        // The config object is attached only after the loop ends normally, which makes a failed
        // parse leave the previous value or the default on the record.
        dc.setConfigData(config);
    }

    /**
     * Settings of VirtualDesktop Host like DisplayProtcol, Policy etc.
     */
    private void fetchVirtualDesktopSettingsData(String metricOutput, VirtualDesktopDCData dc) {
        // Parses the host settings section in the same way as the config section. Every value is
        // kept as raw text, so this loop cannot throw on value format, and an empty slice attaches
        // an empty settings object.
        Matcher summaryMatcher = VDIUtil.VIRTUALDESKTOP_SETTINGS_PATTERN.matcher(metricOutput);
        String vdSettingsStats = summaryMatcher.find() ? summaryMatcher.group() : "";

        Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(vdSettingsStats);

        VirtualDesktopSettings setting = new VirtualDesktopSettings();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            switch (key) {
                case "ConnectionServerRestrictions":
                    setting.setConnectionServerRestrictions(value);
                    break;
                case "PowerPolicy":
                    setting.setPowerPolicy(value);
                    break;
                case "AutomaticLogoffPolicy":
                    setting.setAutomaticLogoffPolicy(value);
                    break;
                case "DeleteOrRefreshMachineAfterLogoff":
                    setting.setDeleteOrRefreshMachineAfterLogoff(value);
                    break;
                case "RefreshOsDiskAfterLogoff":
                    setting.setRefreshOsDiskAfterLogoff(value);
                    break;
                case "SupportedDisplayProtocols":
                    setting.setSupportedDisplayProtocols(value);
                    break;
                case "DefaultDisplayProtocol":
                    setting.setDefaultDisplayProtocol(value);
                    break;
                case "FlashQuality":
                    setting.setFlashQuality(value);
                    break;
                case "FlashThrottling":
                    setting.setFlashThrottling(value);
                    break;
            }
        }
        // The settings object is attached once after all keys are applied, so it holds the last
        // value seen for each key.
        dc.setSettings(setting);
    }

    /**
     * Session Data of VirtualDesktop like their Id,DesktopName etc.
     */
    private void fetchVirtualDesktopSessionData(String metricOutput, VirtualDesktopDCData dc,
            JSONObject childSessionIds) {
        // Builds the session list from the sessions section. Sessions are delimited by index keys:
        // the output index:0, Id:a, UserName:x, index:1, Id:b yields two sessions, a and b, in
        // that order.
        Matcher summaryMatcher = VDIUtil.VIRTUALDESKTOP_SESSIONS_PATTERN.matcher(metricOutput);
        String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";

        Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

        // LinkedList keeps sessions in output order. The session variable holds the block
        // currently being filled and stays null until the first index key appears.
        List<VirtualDesktopSession> sessions = new LinkedList<>();
        VirtualDesktopSession session = null;
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // "index" marks the start of a new session block
            if ("index".equals(key)) {
                // Reaching a new index line completes the previous block, which is added to the
                // list before a new session starts.
                if (session != null) {
                    sessions.add(session);
                }
                session = new VirtualDesktopSession();
            } else {
                switch (key) {
                    case "Id":
                        // The output must put an index line before any other key. If it does not,
                        // session is null, the call throws, and the caller's catch leaves the
                        // record without a session list.
                        session.setId(value);
                        // The session's own id is looked up in the child id map from CHILD_IDS,
                        // and a missing entry becomes "".
                        try {
                            session.setCid(
                                    childSessionIds.has(value)
                                    ? childSessionIds.getString(value)
                                    : "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "SessionType":
                        session.setSessionType(value);
                        break;
                    case "SessionProtocol":
                        session.setSessionProtocol(value);
                        break;
                    case "SessionState":
                        session.setSessionState(value);
                        break;
                    case "StartTime":
                        session.setStartTime(value);
                        break;
                    case "DisconnectTime":
                        session.setDisconnectTime(value);
                        break;
                    case "LastSessionDurationMS":
                    	// Negative durations are dropped, so the setter is not called and the
                    	// session keeps its default. Text that is not a number makes parseLong
                    	// throw, which ends parsing for all remaining sessions and leaves the list
                    	// unset.
                    	Long lastDuration = Long.parseLong(value);
                    	if(lastDuration >= 0L) {
                    		session.setLastSessionDurationMS(lastDuration);
                    	}                    	
                        break;
                    case "BrokeredRemotely":
                        session.setBrokeredRemotely(Boolean.parseBoolean(value));
                        break;
                    case "ResourcedRemotely":
                        session.setResourcedRemotely(Boolean.parseBoolean(value));
                        break;
                    case "Unauthenticated":
                        session.setUnauthenticated(Boolean.parseBoolean(value));
                        break;
                    case "IdleDuration":
                    	Long idleDuration = Long.parseLong(value);
                    	if(idleDuration >= 0L) {
                    		 session.setIdleDuration(idleDuration);
                    	}
                        break;
                    case "UserName":
                        session.setUserName(value);
                        break;
                    case "MachineOrRDSServerName":
                        session.setMachineOrRDSServerName(value);
                        break;
                    case "MachineOrRDSServerDNS":
                        session.setMachineOrRDSServerDNS(value);
                        break;
                    case "AgentVersion":
                        session.setAgentVersion(value);
                        break;
                    case "DesktopPoolCN":
                        session.setDesktopPoolCN(value);
                        break;
                    case "DesktopName":
                        session.setDesktopName(value);
                        break;
                    case "DesktopType":
                        session.setDesktopType(value);
                        break;
                    case "DesktopSource":
                        session.setDesktopSource(value);
                        break;
                    case "FarmName":
                        session.setFarmName(value);
                        break;
                    case "ClientLocationID":
                        session.setClientLocationID(value);
                        break;
                    case "ClientAddress":
                        session.setClientAddress(value);
                        break;
                    case "ClientName":
                        session.setClientName(value);
                        break;
                    case "ClientVersion":
                        session.setClientVersion(value);
                        break;
                    case "SecurityGatewayDNS":
                        session.setSecurityGatewayDNS(value);
                        break;
                    case "SecurityGatewayAddress":
                        session.setSecurityGatewayAddress(value);
                        break;
                    case "OverallCpu":
                        // The resource metrics go through VDIUtil's ParseDouble helper with a null
                        // second argument, unlike the direct parseInt and parseLong calls used for
                        // counts and durations.
                        session.setOverallCpu(VDIUtil.ParseDouble(value, null));
                        break;
                    case "OverallMemory":
                        session.setOverallMemory(VDIUtil.ParseDouble(value, null));
                        break;
                    case "Cpu":
                        session.setCpu(VDIUtil.ParseDouble(value, null));
                        break;
                    case "Memory":
                        session.setMemory(VDIUtil.ParseDouble(value, null));
                        break;
                    case "Latency":
                        session.setLatency(VDIUtil.ParseDouble(value, null));
                        break;
                    case "DiskIops":
                        session.setDiskIops(VDIUtil.ParseDouble(value, null));
                        break;
                    case "DiskReadIops":
                        session.setDiskReadIops(VDIUtil.ParseDouble(value, null));
                        break;
                    case "DiskWriteIops":
                        session.setDiskWriteIops(VDIUtil.ParseDouble(value, null));
                        break;
                    case "DiskLatency":
                        session.setDiskLatency(VDIUtil.ParseDouble(value, null));
                        break;
                    case "TotalProcess":
                        // The process and application counts use Integer.parseInt directly. A
                        // non-integer value throws and abandons the whole session section in the
                        // same way as a bad duration.
                        session.setTotalProcess(Integer.parseInt(value));
                        break;
                    case "TotalApplications":
                        session.setTotalApplications(Integer.parseInt(value));
                        break;
                    case "RunningApplications":
                        session.setRunningApplications(Integer.parseInt(value));
                        break;
                    case "NotRespondingApplications":
                        session.setNotRespondingApplications(Integer.parseInt(value));
                        break;
                    case "UnknownApplications":
                        session.setUnknownApplications(Integer.parseInt(value));
                        break;
                    case "BlastEstimatedBandwidth":
                        // The Blast and PCoIP counters go through VDIUtil's ParseLong helper with
                        // a null second argument, so their text handling follows that helper
                        // rather than Long.parseLong.
                        session.setBlastEstimatedBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastEstimatedFPS":
                        session.setBlastEstimatedFPS(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastEstimatedRTT":
                        session.setBlastEstimatedRTT(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastEstimatedThroughput":
                        session.setBlastEstimatedThroughput(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastSessionBandwidthUplink":
                        session.setBlastSessionBandwidthUplink(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastSessionBytesTransmitted":
                        session.setBlastSessionBytesTransmitted(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastSessionPacketLossUplink":
                        session.setBlastSessionPacketLossUplink(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastSessionRoundTripTime":
                        session.setBlastSessionRoundTripTime(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastImagingBytesReceived":
                        session.setBlastImagingBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastImagingBytesTransmitted":
                        session.setBlastImagingBytesTransmitted(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastImagingFramesPerSecond":
                        session.setBlastImagingFramesPerSecond(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastAudioBytesReceived":
                        session.setBlastAudioBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastAudioBytesTransmitted":
                        session.setBlastAudioBytesTransmitted(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastCDRBytesReceived":
                        session.setBlastCDRBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "BlastCDRBytesTransmitted":
                        session.setBlastCDRBytesTransmitted(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralBytesReceived":
                        session.setPcoipGeneralBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralBytesSent":
                        session.setPcoipGeneralBytesSent(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralDurationSeconds":
                        session.setPcoipGeneralDurationSeconds(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralPacketsReceived":
                        session.setPcoipGeneralPacketsReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralPacketsSent":
                        session.setPcoipGeneralPacketsSent(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralRxPacketsLost":
                        session.setPcoipGeneralRxPacketsLost(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipGeneralTxPacketsLost":
                        session.setPcoipGeneralTxPacketsLost(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkRoundTripLatency":
                        session.setPcoipNetworkRoundTripLatency(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkRxBandwidth":
                        session.setPcoipNetworkRxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkRxBandwidthPeak":
                        session.setPcoipNetworkRxBandwidthPeak(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkRxPacketLoss":
                        session.setPcoipNetworkRxPacketLoss(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkTxBandwidth":
                        session.setPcoipNetworkTxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkTxBandwidthActiveLimit":
                        session.setPcoipNetworkTxBandwidthActiveLimit(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkTxBandwidthLimit":
                        session.setPcoipNetworkTxBandwidthLimit(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipNetworkTxPacketLoss":
                        session.setPcoipNetworkTxPacketLoss(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingActiveMinimumQuality":
                        session.setPcoipImagingActiveMinimumQuality(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingApex2800Offload":
                        session.setPcoipImagingApex2800Offload(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingBytesReceived":
                        session.setPcoipImagingBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingBytesSent":
                        session.setPcoipImagingBytesSent(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingDecoderCapability":
                        session.setPcoipImagingDecoderCapability(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingEncodedFrames":
                        break;
                    case "PcoipImagingMegapixel":
                        session.setPcoipImagingMegapixel(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingNegativeAcknowledgements":
                        session.setPcoipImagingNegativeAcknowledgements(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingRxBandwidth":
                        session.setPcoipImagingRxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingSvgaDevTapFrames":
                        session.setPcoipImagingSvgaDevTapFrames(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipImagingTxBandwidth":
                        session.setPcoipImagingTxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipAudioBytesReceived":
                        session.setPcoipAudioBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipAudioBytesSent":
                        session.setPcoipAudioBytesSent(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipAudioRxBandwidth":
                        session.setPcoipAudioRxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipAudioTxBandwidth":
                        session.setPcoipAudioTxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipAudioTxBandwidthLimit":
                        session.setPcoipAudioTxBandwidthLimit(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipUsbBytesReceived":
                        session.setPcoipUsbBytesReceived(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipUsbBytesSent":
                        session.setPcoipUsbBytesSent(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipUsbRxBandwidth":
                        session.setPcoipUsbRxBandwidth(VDIUtil.ParseLong(value, null));
                        break;
                    case "PcoipUsbTxBandwidth":
                        session.setPcoipUsbTxBandwidth(VDIUtil.ParseLong(value, null));
                        break;

                }
            }
        }
        // The last block has no index line after it, so it is added here. Without this step the
        // final session would be lost, and a single-session output would produce an empty list.
        if (session != null) {
            sessions.add(session);
        }

        // An output with no index keys reaches this point with an empty list, which is still
        // attached to the record.
        dc.setSessions(sessions);

    }

    /**
     * Checks whether the script output reports an exception while fetching data from the host.
     */
    private boolean isConnectionFailure(String scriptOutput) {
        try {
            // Scans the metric slice for the first key named Exception and returns its value
            // parsed as a boolean. For example, Exception:True gives true and Exception:False
            // gives false, and any later Exception keys are ignored.
            Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(scriptOutput);
            while (matcher.find()) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                if ("Exception".equals(key)) {
                    return Boolean.parseBoolean(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A slice with no Exception key, including the empty slice, counts as no connection
        // failure.
        return false;
    }

    public static void main(String[] args) {
    }
}
