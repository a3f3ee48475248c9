/*
 * Merges several Meraki API responses into one JSON object per monitored device, then renders each
 * merged object as an XML "DC" element string. The caller's devicesList maps a device serial to
 * its mid. The collect methods share dcMap, which is keyed by that mid: each one looks up the
 * serial, takes the device's existing JSONObject or creates one, adds its own fields and stores it
 * back. collectDeviceStatusData replaces the stored object instead of merging into it, so it has
 * to run before the others, and collectOrgNetworkNamesData only reaches entries that already carry
 * a networkId. getResponseInXml then turns one merged object into XML, adding child elements for
 * metric arrays such as the ones built from VPN and power-slot data.
 */
package com.calvodex.eum.meraki.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MerakiDCUtil {
    
    /**
     * Stores each status object from the response, with mid and serial added, as the device's
     * entry. It replaces whatever was already under that mid, so any fields added before this call
     * are lost. Entries whose serial is not in devicesList are skipped, and a missing serial reads
     * as "".
     */
    protected static void collectDeviceStatusData(JSONArray deviceStatuses, HashMap dcMap, HashMap<String,String> devicesList) throws JSONException {
        for(int i= 0; i < deviceStatuses.length(); i++)   {
            JSONObject json = deviceStatuses.getJSONObject(i);
            String deviceSerial = json.optString("serial"); 
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                json.put("mid", mid);
                json.put("serial", deviceSerial);
                dcMap.put(mid,json);           
            }
        }
    }
    
    /**
     * Copies a fixed set of inventory fields into the device's entry, merging with what is already
     * there. A field missing from the response is stored as "", because optString returns an empty
     * string.
     */
    protected static void collectDeviceConfigData(JSONArray orgDevices, HashMap dcMap, HashMap<String,String> devicesList) throws JSONException {
        for(int itr= 0; itr < orgDevices.length(); itr++)   {
            JSONObject json = orgDevices.getJSONObject(itr);
            String deviceSerial = json.optString("serial"); 
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                // getOrDefault creates a fresh object when the mid has no entry yet. The put on
                // the last line of this block is what stores that new object; updates to an
                // existing entry happen in place.
                JSONObject dcJSON = (JSONObject) dcMap.getOrDefault(mid, new JSONObject());
                dcJSON.put("lat", json.optString("lat"));
                dcJSON.put("lng", json.optString("lng"));
                dcJSON.put("firmware", json.optString("firmware"));
                dcJSON.put("url", json.optString("url"));
                dcJSON.put("model", json.optString("model"));
                dcJSON.put("address", json.optString("address"));
                dcJSON.put("imei", json.optString("imei"));
                dcJSON.put("lanIp", json.optString("lanIp"));
                dcJSON.put("networkId", json.optString("networkId"));
                dcJSON.put("mac", json.optString("mac"));
                dcMap.put(mid,dcJSON);
            }
        }
    }
    
    /**
     * Adds per-device license fields. The serial is read from "deviceSerial" here, not "serial".
     * licenseModel is optional and is written only when it is non-null.
     */
    protected static void collectDeviceLicenseData(JSONArray orgDevicesLicense, HashMap dcMap, HashMap<String,String> devicesList, String licenseModel) throws JSONException {
        for(int itr= 0; itr < orgDevicesLicense.length(); itr++)   {
            JSONObject json = orgDevicesLicense.getJSONObject(itr);
            String deviceSerial = json.optString("deviceSerial"); 
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                JSONObject dcJSON = (JSONObject) dcMap.getOrDefault(mid, new JSONObject());
                String state = json.optString("state");
                // license_state is true only for the exact text "active". Any other state, or a
                // missing state (which reads as ""), gives false; state_str keeps the raw text.
                dcJSON.put("license_state", "active".equals(state));
                dcJSON.put("state_str",state);
                dcJSON.put("license_type", json.optString("licenseType"));
                dcJSON.put("duration_days", json.optString("durationInDays"));
                dcJSON.put("total_duration_days", json.optString("totalDurationInDays"));
                dcJSON.put("claim_date", json.optString("claimDate"));
                dcJSON.put("activation_date", json.optString("activationDate"));
                dcJSON.put("expiration_date", json.optString("expirationDate"));               
                JSONArray queuedLicenses = json.optJSONArray("permanentlyQueuedLicenses");
                // license_in_queue is only ever set to true. When the queue is absent or empty,
                // the key is left out, not set to false.
                if(queuedLicenses != null && queuedLicenses.length() > 0) {
                    dcJSON.put("license_in_queue", true);
                }
                if(licenseModel != null) {
                    dcJSON.put("license_model", licenseModel);
                }
                dcMap.put(mid,dcJSON);
            }
        }
    }
    
    /**
     * Adds the destination IP, uplink and the first loss/latency sample for each device.
     */
    protected static void collectReponseTimeData(JSONArray deviceResponseTimes, HashMap dcMap, HashMap<String,String> devicesList) throws JSONException {
        for(int itr = 0; itr < deviceResponseTimes.length(); itr++)   {
            JSONObject json = deviceResponseTimes.getJSONObject(itr);
            
            // Entries with no networkId, or with the literal text "null", are skipped before the
            // serial is even looked up.
            if(json.optString("networkId").isEmpty() || "null".equals(json.optString("networkId"))) {
                continue;
            }
            
            String serial = json.optString("serial");
            if(devicesList.containsKey(serial)) {
                String mid = devicesList.get(serial);
                JSONObject dcJson = dcMap.containsKey(mid) ? (JSONObject) dcMap.get(mid) : new JSONObject();
                dcJson.put("mid", mid);
                dcJson.put("serial", serial);
                dcJson.put("destination_ip", json.optString("ip"));
                dcJson.put("uplink", json.optString("uplink"));
                // Only the first element of timeSeries is read. If the array is missing, or its
                // first item is not an object, packet_loss and resp_time_ms are not written at
                // all.
                JSONObject respTimePacketLossJson = json.optJSONArray("timeSeries") != null ? json.optJSONArray("timeSeries").optJSONObject(0) : null;
                if(respTimePacketLossJson != null) {
                    dcJson.put("packet_loss", respTimePacketLossJson.optString("lossPercent"));
                    dcJson.put("resp_time_ms", respTimePacketLossJson.optString("latencyMs"));
                }
                dcMap.put(mid,dcJson);                
            }
        }
    }
    
    /**
     * Resolves each entry's networkId to a network name using the organisation's network list.
     * Network objects missing either id or name are ignored, and a repeated id keeps the last name
     * seen.
     */
    protected static void collectOrgNetworkNamesData(JSONArray orgNetworksList, HashMap dcMap) throws JSONException {
        Map<String,String> networkIdNameMap = new HashMap<>();
        for(int i = 0; i < orgNetworksList.length(); i++) {
            JSONObject networkObj = orgNetworksList.optJSONObject(i);
            if(networkObj != null && networkObj.has("id") && networkObj.has("name")) {
                networkIdNameMap.put(networkObj.optString("id"), networkObj.optString("name"));
            }
        }
        
        // Walks every entry already in dcMap, not only the devices in this response. Entries with
        // an empty networkId, or one that is not in the list, get no meraki_network_name.
        dcMap.forEach((mid,dcJsonObj) -> {
            if(dcJsonObj instanceof JSONObject) {
                JSONObject dcJson = (JSONObject)dcJsonObj;
                String networkId = dcJson.optString("networkId");
                if(!networkId.isEmpty() && networkIdNameMap.containsKey(networkId)) {
                    dcJson.put("meraki_network_name", networkIdNameMap.get(networkId));
                }
            }
        });
    }
    
    /**
     * Records the VPN mode and splits each VPN sub-array into children that are already monitored,
     * which are written into the entry. Unknown children are not written; they are handed to
     * merakiChildsToBeAdded with childid "-1". childsListPresentAlready holds, per mid, one object
     * per child type that maps an instance name to its child id.
     */
    protected static void collectVpnStatusesData(MerakiChildAddition merakiChildsToBeAdded, JSONArray vpnStatuses, HashMap dcMap, HashMap<String,String> devicesList, Map<String,JSONObject> childsListPresentAlready, Long ct) {
        for(int itr= 0; itr < vpnStatuses.length(); itr++)   {
            JSONObject dcResponseJson = vpnStatuses.getJSONObject(itr);
            String deviceSerial = dcResponseJson.optString("deviceSerial"); 
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                JSONObject dcJson = dcMap.containsKey(mid) ? (JSONObject)dcMap.get(mid) : new JSONObject();
                dcJson.put("mid", mid);
                dcJson.put("serial", deviceSerial);
                dcJson.put("vpn_mode", dcResponseJson.optString("vpnMode"));
                // When the mid is present, the stored object is the one modified by
                // formatMonitoredChildJson, so the caller's map gains empty child-type objects.
                JSONObject monitoredChildJson = childsListPresentAlready.getOrDefault(mid, new JSONObject());
                formatMonitoredChildJson(monitoredChildJson);                
                // A JSONException inside one sub-array is logged. The device entry is still stored
                // with whatever arrays were added before the failure.
                try {
                    if(dcResponseJson.optJSONArray("uplinks") != null) {
                        dcJson.put("uplinks",getChildJsonArray("uplinks",dcResponseJson,monitoredChildJson,merakiChildsToBeAdded,mid,ct));
                    }
                    if(dcResponseJson.optJSONArray("merakiVpnPeers") != null) {
                        dcJson.put("meraki_vpn_peers",getChildJsonArray("merakiVpnPeers",dcResponseJson,monitoredChildJson,merakiChildsToBeAdded,mid,ct));
                    }
                    if(dcResponseJson.optJSONArray("thirdPartyVpnPeers") != null) {
                        dcJson.put("thirdparty_vpn_peers", getChildJsonArray("thirdPartyVpnPeers",dcResponseJson,monitoredChildJson,merakiChildsToBeAdded,mid,ct));
                    }
                    if(dcResponseJson.optJSONArray("exportedSubnets") != null) {
                        dcJson.put("exported_subnets", getChildJsonArray("exportedSubnets",dcResponseJson,monitoredChildJson,merakiChildsToBeAdded,mid,ct));
                    }                
                } catch(JSONException jEx) {
                    log("JSONException in collectVpnStatusesData",jEx);
                }
                
                dcMap.put(mid,dcJson);          
            }            
        }
    }
    
    /**
     * Same flow as the VPN collector, applied to the power supply "slots" array, which is stored
     * as power_slots.
     */
    protected static void collectPowerModuleStatuses(MerakiChildAddition merakiChildsToBeAdded, JSONArray powerModStatuses, HashMap dcMap, HashMap<String,String> devicesList, Map<String,JSONObject> childsListPresentAlready, Long ct) {
        for(int itr= 0; itr < powerModStatuses.length(); itr++)   {
            JSONObject dcResponseJson = powerModStatuses.getJSONObject(itr);
            String deviceSerial = dcResponseJson.optString("serial"); 
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                JSONObject dcJson = dcMap.containsKey(mid) ? (JSONObject)dcMap.get(mid) : new JSONObject();
                dcJson.put("mid", mid);
                dcJson.put("serial", deviceSerial);               
                JSONObject monitoredChildJson = childsListPresentAlready.getOrDefault(mid, new JSONObject());
                formatMonitoredChildJson(monitoredChildJson);                
                try {
                    if(dcResponseJson.optJSONArray("slots") != null) {
                        dcJson.put("power_slots",getChildJsonArray("slots",dcResponseJson,monitoredChildJson,merakiChildsToBeAdded,mid,ct));
                    }
                } catch(JSONException jEx) {
                    log("JSONException in collectVpnStatusesData",jEx);
                }
                
                dcMap.put(mid,dcJson);          
            }
        }
    }
    
    /**
     * Looks up the entry for the serial in dcJson, creating and storing an empty one if needed. It
     * returns null when dcJson is null or the serial is not in devicesList, so callers must check
     * the result.
     */
    private static JSONObject fetchJsonFromDCMap(HashMap dcMap,JSONObject dcJson,Map<String,String> devicesList) {
        if(dcJson != null){
            String deviceSerial = dcJson.optString("serial");
            if(devicesList.containsKey(deviceSerial)) {
                String mid = devicesList.get(deviceSerial);
                JSONObject dcJsonObj = dcMap.containsKey(mid) ? (JSONObject) dcMap.get(mid) : new JSONObject();
                dcMap.put(mid, dcJsonObj);
                return dcJsonObj;
            }
        }
        return null;
    }
    
    /**
     * Flattens counts.byStatus into a wireless_clients object. For example,
     * {"online":5,"offline":2} becomes ap_clients_count_online=5 and ap_clients_count_offline=2.
     */
    protected static void collectApClientsCount(JSONArray collectedApiResponse, HashMap dcMap, Map<String,String> devicesList) {
        for(int i=0; i < collectedApiResponse.length(); i++) {
            JSONObject apiClientsCountObj = collectedApiResponse.optJSONObject(i);
            JSONObject dcJson = fetchJsonFromDCMap(dcMap, apiClientsCountObj, devicesList);
            if(dcJson != null) {
                // A missing counts or byStatus object falls back to an empty one, which stores an
                // empty wireless_clients object. optInt turns a non-numeric count into 0.
                JSONObject statusCountObj = apiClientsCountObj.optJSONObject("counts", new JSONObject()).optJSONObject("byStatus",new JSONObject());
                JSONObject clientsCountObj = new JSONObject();            
                statusCountObj.keys().forEachRemaining(key -> clientsCountObj.put("ap_clients_count_"+ key, statusCountObj.optInt(key)));
                dcJson.put("wireless_clients", clientsCountObj);
            }            
        }
    }
    
    /**
     * Builds wireless_channel_util with three percentages per band. The band name becomes part of
     * each key, so band "5" gives ap_channel_util_wifi_5, ap_channel_util_nonwifi_5 and
     * ap_channel_util_total_5.
     */
    protected static void collectApChannelUtilization(JSONArray apChannelUtilData, HashMap dcMap,  Map<String,String> devicesList) {
        for(int i = 0; i < apChannelUtilData.length(); i++) {
            JSONObject apChannelUtilObj = apChannelUtilData.optJSONObject(i);
            JSONObject dcJson = fetchJsonFromDCMap(dcMap, apChannelUtilObj, devicesList);
            if(apChannelUtilObj != null && dcJson != null) {
                JSONArray bandWiseUtilArray = apChannelUtilObj.optJSONArray("byBand",new JSONArray());
                JSONObject channelUtilObj = new JSONObject();
                for(int itr = 0; itr < bandWiseUtilArray.length(); itr++) {
                    JSONObject bandUtilObj = bandWiseUtilArray.optJSONObject(itr);
                    String band = bandUtilObj.optString("band");
                    // Missing wifi, nonWifi or total objects fall back to empty ones, so the
                    // percentage is stored as "". If two items share a band name, the later one
                    // overwrites the earlier.
                    String wifiPercentage = bandUtilObj.optJSONObject("wifi",new JSONObject()).optString("percentage");
                    String nonWifiPercentage = bandUtilObj.optJSONObject("nonWifi",new JSONObject()).optString("percentage");
                    String totalPercentage = bandUtilObj.optJSONObject("total",new JSONObject()).optString("percentage");
                    channelUtilObj.put("ap_channel_util_wifi_"+band , wifiPercentage);
                    channelUtilObj.put("ap_channel_util_nonwifi_"+band , nonWifiPercentage);
                    channelUtilObj.put("ap_channel_util_total_"+band , totalPercentage);
                }            
                dcJson.put("wireless_channel_util", channelUtilObj);
            }
        }
    }
    
    /**
     * Copies every attribute of the downstream and upstream objects straight onto the device
     * entry, prefixed with the direction; for example, downstream.lossPercentage becomes
     * downstream_lossPercentage.
     */
    protected static void collectPacketLossData(JSONArray packetLossData, HashMap dcMap, Map<String,String> devicesList) {
        for(int i = 0; i < packetLossData.length(); i++) {
            // The try sits inside the loop, so a failure on one item is logged and the loop moves
            // on to the next item.
            try {
                JSONObject packetLossObj = packetLossData.optJSONObject(i);
                JSONObject dcJson = fetchJsonFromDCMap(dcMap, packetLossObj, devicesList);
                if(packetLossObj != null && dcJson != null) {                
                    List<String> streamsList = Arrays.asList(new String[]{"downstream","upstream"});
                    JSONObject packetLossMetrics = new JSONObject();
                    for(String key : streamsList) {
                        JSONObject streamObj = packetLossObj.optJSONObject(key);
                        // optJSONObject returns null for a missing stream, and the resulting
                        // exception abandons this item. Attributes already copied from the earlier
                        // stream stay in the entry.
                        streamObj.keys().forEachRemaining(attribute -> dcJson.put(key+"_"+attribute, streamObj.optString(attribute)));
                    }
                    dcJson.put("wireless_packetloss", packetLossMetrics);
                }
            } catch(Exception ex) {
                log("Exception in collectPacketLossData",ex);
            }
        }
    }
    
    /**
     * Appends the objects in dataArray to resultArray, skipping any object whose uniqueKey value
     * already occurs in resultArray. For example, with key "id", result [{id:1}] and data
     * [{id:1},{id:2}], only {id:2} is appended.
     */
    protected static void putAllJsonDataToResult(JSONArray resultArray, JSONArray dataArray, String uniqueKey) {
        HashSet<String> uniqueElements = new HashSet<>();
        // The set is built only from resultArray and is never updated while appending. Duplicates
        // inside dataArray itself are therefore all kept, and result items with an empty key value
        // do not block anything.
        if(uniqueKey != null && !uniqueKey.isEmpty()){
            for(int itr = 0; itr < resultArray.length(); itr++){
                JSONObject json = resultArray.optJSONObject(itr);
                if(json != null){
                    String uniqueElement = json.optString(uniqueKey);
                    if(!uniqueElement.isEmpty()){
                        uniqueElements.add(uniqueElement);
                    }
                }
            }
        } 
        if((dataArray != null) && resultArray != null){
            for(int i = 0; i < dataArray.length(); i++){
                JSONObject json = dataArray.optJSONObject(i);
                if(json != null){
                    // A null key appends everything. An empty key also ends up appending
                    // everything, because the set stays empty.
                    if(uniqueKey == null){
                        resultArray.put(json);
                    } else {
                        String uniqueElement = json.optString(uniqueKey);
                        if(!uniqueElements.contains(uniqueElement)){
                            resultArray.put(json);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records the organisation-level API call's status code and timing figures as strings in
     * orgDCDataMap, overwriting any values from earlier calls.
     */
    protected static void fetchOrgApiResponseStatistics(Response response, HashMap<String,String> orgDCDataMap){
        orgDCDataMap.put("org_api_resptime", String.valueOf(response.getResponseTime()));
        orgDCDataMap.put("org_api_statuscode", String.valueOf(response.getStatusCode()));
        orgDCDataMap.put("org_api_handshake_time", String.valueOf(response.getSSLHandshakeTime()));
        orgDCDataMap.put("org_api_conn_time", String.valueOf(response.getConnectionTime()));
        orgDCDataMap.put("org_api_dns_time", String.valueOf(response.getDNSTime()));
        orgDCDataMap.put("org_api_download_time", String.valueOf(response.getDownloadTime()));
        orgDCDataMap.put("org_api_first_byte_time", String.valueOf(response.getFirstByteTime()));
        orgDCDataMap.put("org_api_last_byte_time", String.valueOf(response.getLastByteTime()));
    }
    
    /**
     * Adds high-availability details and a flattened uplinks_data object. A null response array is
     * ignored.
     */
    protected static void collectUplinkStatusData(JSONArray applianceUplinkStatus, HashMap dcMap, HashMap<String,String> devicesList) {
        if(applianceUplinkStatus != null) {
            for(int itr= 0; itr < applianceUplinkStatus.length(); itr++) {
                JSONObject json = applianceUplinkStatus.getJSONObject(itr);
                String deviceSerial = json.optString("serial"); 
                if(devicesList.containsKey(deviceSerial)) {
                    String mid = devicesList.get(deviceSerial);
                    JSONObject dcJSON = (JSONObject) dcMap.getOrDefault(mid, new JSONObject());
                    JSONObject haJson = json.optJSONObject("highAvailability");
                    if(haJson != null) {
                        dcJSON.put("ha_role", haJson.optString("role"));
                        dcJSON.put("ha_enabled", haJson.optBoolean("enabled"));
                    }
                    JSONArray uplinksArray = json.optJSONArray("uplinks");
                    if(uplinksArray != null) {
                        JSONObject uplinksObj = new JSONObject();
                        for(int uplinkItr = 0; uplinkItr < uplinksArray.length(); uplinkItr++) {
                            JSONObject uplinkObj = uplinksArray.getJSONObject(uplinkItr);
                            // The interface name becomes part of every key. For example, interface
                            // "wan1" with status "active" gives uplink_wan1_status="active" plus
                            // its code; two uplinks with the same interface overwrite each other.
                            final String uplinkType = uplinkObj.optString("interface");
                            boolean isCellular = "cellular".equals(uplinkType);
                            String status = uplinkObj.optString("status");
                            // Status texts that are not in the code table are stored with code -1.
                            Integer statusCode = MerakiConstants.MERAKI_UPLINK_STATUS_CODES.getOrDefault(status, -1);
                            uplinksObj.put("uplink_"+uplinkType+"_status", status);
                            uplinksObj.put("uplink_"+uplinkType+"_status_code", statusCode);
                            uplinksObj.put("uplink_"+uplinkType+"_ip", uplinkObj.optString("ip"));
                            uplinksObj.put("uplink_"+uplinkType+"_gateway", uplinkObj.optString("gateway"));
                            uplinksObj.put("uplink_"+uplinkType+"_public_ip", uplinkObj.optString("publicIp"));
                            // Prefers primaryDns and secondaryDns, and falls back to dns1 and dns2
                            // only when the newer key is absent.
                            uplinksObj.put("uplink_"+uplinkType+"_primary_dns", uplinkObj.optString("primaryDns", uplinkObj.optString("dns1")));
                            uplinksObj.put("uplink_"+uplinkType+"_secondary_dns", uplinkObj.optString("secondaryDns", uplinkObj.optString("dns2")));
                            
                            if(isCellular) {
                                // The cellular provider and signal keys carry no interface prefix,
                                // so a later cellular uplink replaces them.
                                uplinksObj.put("uplink_cellular_provider", uplinkObj.optString("provider"));
                                uplinksObj.put("uplink_signal_type", uplinkObj.optString("signalType"));
                            }
                        }
                        dcJSON.put("uplinks_data", uplinksObj);
                    }
                    dcMap.put(mid,dcJSON);
                }
            }
        }
    }
    
    /**
     * Applies one organisation-wide set of co-term license values to every entry in dcMap. The
     * whole step is skipped when licenseDetails is empty. It overwrites license_state,
     * license_type and total_duration_days set by collectDeviceLicenseData.
     */
    protected static void collectCoTermLicenseDetails(Map<String, String> licenseDetails, HashMap dcMap) {
        dcMap.forEach((mid, dcObj) -> {
            if(dcObj != null && !licenseDetails.isEmpty()){
                JSONObject dcJson = (JSONObject) dcObj;
                // license_state takes the parsed "expired" value. parseBoolean gives false for
                // null and for any text other than "true", ignoring case.
                dcJson.put("license_state", Boolean.parseBoolean(licenseDetails.get("expired")));
                dcJson.put("total_duration_days", licenseDetails.get("duration_left"));
                dcJson.put("license_type", "co-term");
                dcJson.put("license_key", licenseDetails.get("lic_key"));
            }
        });
    }
    
    /**
     * Builds the device's DC element: status-derived attributes first, then the mapped and grouped
     * metric attributes, the WAN details, and finally the child elements.
     */
    public static String getResponseInXml(JSONObject json, boolean isMoConfigUpdate, boolean isNameUpdateForDevicesRequired, Long collectionTime, String locId) throws JSONException, ParserConfigurationException {
        JSONArray childsToBeAdded = new JSONArray();
        String statusText = getProperValue(json.opt("status"));
        // An unmapped status text makes the lookup return null, which becomes the string "null"
        // and makes parseInt throw NumberFormatException.
        int status = Integer.parseInt(String.valueOf(MerakiConstants.MERAKI_STATUS_CODE_MAP.get(statusText)));
        // Any status code other than 0 counts as available. For example, status 2 gives
        // availability 1 and device_status 100, and it also sets device_trouble to true and adds
        // the error code below.
        int devStatus = status == 0 ? status : 1;
        String deviceSerial = getProperValue(json.opt("serial"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = factory.newDocumentBuilder();
        Document xmlDoc = dBuilder.newDocument();
        Element dcElem = xmlDoc.createElement("DC");
        dcElem.setAttribute("mid", json.optString("mid"));
        dcElem.setAttribute("locid", locId);
        dcElem.setAttribute("availability", String.valueOf(devStatus));
        dcElem.setAttribute("status_text", statusText);
        dcElem.setAttribute("raw_status_num", String.valueOf(status));
        dcElem.setAttribute("device_status", String.valueOf(devStatus*100));
        dcElem.setAttribute("device_serial", deviceSerial);
        
        if(isMoConfigUpdate) {
            dcElem.setAttribute("moConfigUpdate", "true");
            // The stored tags string is re-encoded as a JSON array of tag objects. The network
            // name is only sent on a config update, and only when it is non-empty.
            dcElem.setAttribute("tags", getTagsJsonArray(json.optString("tags")));
            if(!json.optString("meraki_network_name").isEmpty()) {
                dcElem.setAttribute("meraki_network_name", json.optString("meraki_network_name"));
            }
        }
        
        if(isNameUpdateForDevicesRequired && isMoConfigUpdate) {
            // Falls back to the serial when the name is missing, empty or "null".
            dcElem.setAttribute("UpdateDisplayName", getProperValue(json.optString("name", deviceSerial),deviceSerial));
        }
        populateXmlEntriesFromJson(json, dcElem);
        // WAN attributes are written only when the IP resolves to something other than "-".
        // Gateway, type and DNS values then default to "-".
        if(isValidEntry(getProperValue(json.opt("wan1Ip")))) {
            dcElem.setAttribute("wan1_ip", getProperValue(json.opt("wan1Ip")));
            dcElem.setAttribute("wan1_gateway", getProperValue(json.opt("wan1Gateway"),"-"));
            dcElem.setAttribute("wan1_iptype", getProperValue(json.opt("wan1IpType"),"-"));
            dcElem.setAttribute("wan1_primarydns", getProperValue(json.opt("wan1PrimaryDns"),"-"));
            dcElem.setAttribute("wan1_secondarydns", getProperValue(json.opt("wan1SecondaryDns"),"-"));
        }
        if(isValidEntry(getProperValue(json.opt("wan2Ip")))) {
            dcElem.setAttribute("wan2_ip", getProperValue(json.opt("wan2Ip")));
            dcElem.setAttribute("wan2_gateway", getProperValue(json.opt("wan2Gateway"),"-"));
            dcElem.setAttribute("wan2_iptype", getProperValue(json.opt("wan2IpType"),"-"));
            dcElem.setAttribute("wan2_primarydns", getProperValue(json.opt("wan2PrimaryDns"),"-"));
            dcElem.setAttribute("wan2_secondarydns", getProperValue(json.opt("wan2SecondaryDns"),"-"));
        }
        dcElem.setAttribute("ct", String.valueOf(collectionTime)); 
        dcElem.setAttribute("device_trouble", String.valueOf(status == 2));
        if(status == 2) {
            dcElem.setAttribute("error_code", "20061");
        }
        // The element has to become the document element before the children are added, because
        // populateChildXmlEntriesFromJson appends to getDocumentElement().
        xmlDoc.appendChild(dcElem);
        populateChildXmlEntriesFromJson(json, xmlDoc, locId, collectionTime, childsToBeAdded);
        return convertXMLToString(dcElem);
    }
    
    /**
     * Serialises the element with a default Transformer. On any failure it logs the message and
     * returns null; the result, null included, is always logged at INFO.
     */
    public static String convertXMLToString(Element deviceElm) {
        String toReturn = null;
        try {
            Source source = new DOMSource(deviceElm);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            toReturn = stringWriter.getBuffer().toString();
        } catch (Exception e) {
            log("Exception"+e.getMessage());
        }
        log("--- DC XML --- \n"+toReturn);
        return toReturn;
    }
    
    /**
     * The mapping pairs an XML attribute name with a JSON key, and missing values become "-". Each
     * grouping key names a nested object whose keys are copied as attributes of the same name.
     */
    protected static void populateXmlEntriesFromJson(JSONObject json, Element dcElem) {
        MerakiConstants.MERAKI_RESPONSE_KEYS_XML_KEPS_MAPPING.forEach((key,val) -> dcElem.setAttribute(key, getProperValue(json.opt(val),"-")));
        MerakiConstants.MERAKI_METRICS_GROUPING_KEYS.forEach(key -> {
            JSONObject attributes = json.optJSONObject(key);
            if(attributes != null) {
                attributes.keys().forEachRemaining(attributeKey -> dcElem.setAttribute(attributeKey, attributes.optString(attributeKey,"-")));
            }
        });
    }
    
    /**
     * For each JSON key listed as a child metric that holds an array, emits one element per array
     * item. Only the attributes listed for that metric are copied, and missing values become "".
     * childsToBeAdded is not read here.
     */
    protected static void populateChildXmlEntriesFromJson(JSONObject json, Document xmlDoc, String locId, Long collectionTime, JSONArray childsToBeAdded) {
        json.keys().forEachRemaining(k -> {
            String key = k.toString();
            
            if(MerakiConstants.MERAKI_DEVICE_CHILD_METRICS.containsKey(key) && json.optJSONArray(key) != null)    {
                List<String> childMetricsList = MerakiConstants.MERAKI_DEVICE_CHILD_METRICS.get(key);
                JSONArray childElements = json.getJSONArray(key);
                for(int itr = 0; itr < childElements.length(); itr++) {
                    // getJSONObject throws JSONException if an array item is not an object, which
                    // stops the remaining children from being added.
                    JSONObject childJson = childElements.getJSONObject(itr);
                    Element childElement = xmlDoc.createElement(MerakiConstants.MERAKI_CHILD_ATTRIBUTE_MAPPING.get(key));
                    childElement.setAttribute("locid", locId);
                    childElement.setAttribute("ct", String.valueOf(collectionTime));
                    childElement.setAttribute("mid", childJson.optString("mid"));
                    childElement.setAttribute("childid", childJson.optString("childid"));
                    childMetricsList.forEach(attributeKey -> {
                        String value = childJson.optString(attributeKey);
                        childElement.setAttribute(attributeKey, value);
                        if(attributeKey.equals("reachability")) {
                            // availability is "1" only for the exact text "reachable"; every other
                            // value, including "", gives "0".
                            childElement.setAttribute("availability", value.equals("reachable") ? "1" : "0");
                        }
                    });
                    xmlDoc.getDocumentElement().appendChild(childElement);  
                }
            }            
        });
    }
    
    /**
     * Turns a JSON array of tag strings into an array of {"name": tag, "type": 13} objects,
     * returned as text. Input that cannot be parsed, including an empty string, is logged and
     * yields "[]".
     */
    protected static String getTagsJsonArray(String jsonArrayString) {
        JSONArray tagsArray = new JSONArray();
        try {
            JSONArray array = new JSONArray(jsonArrayString);
            for(int itr = 0; itr < array.length(); itr++) {
                String tag = array.optString(itr);
                JSONObject tagsJson = new JSONObject();
                tagsJson.put("name", tag);
                tagsJson.put("type", 13);
                tagsArray.put(tagsJson);
            }
        } catch (Exception ex) {
            log("Exception in getting tags value", ex);
        }
        return tagsArray.toString();
    }
    
    // Children already monitored get their child id and are returned; unknown ones are queued for addition.
    private static JSONArray getChildJsonArray(String metricName, JSONObject dcResponseJson,JSONObject monitoredChildJson,MerakiChildAddition merakiChildsToBeAdded, String mid, Long ct) {
        JSONArray retArray = new JSONArray();
        // Throws JSONException when the array is absent, which is why the callers check
        // optJSONArray first.
        JSONArray metricsFromDC = dcResponseJson.getJSONArray(metricName);
        if(monitoredChildJson.optJSONObject(metricName) != null) {
            JSONObject childTpyeJson = monitoredChildJson.getJSONObject(metricName);
            for(int i = 0; i < metricsFromDC.length(); i++)  {
                JSONObject metricJson = metricsFromDC.getJSONObject(i);
                String childInstanceName = metricJson.optString(MerakiConstants.MERAKI_CHILD_METRICS_UID_MAP.get(metricName));
                metricJson.put("mid", mid);
                metricJson.put("ct", ct);
                metricJson.put("child_mo_type",MerakiConstants.MERAKI_CHILD_MO_TYPE_MAP.get(metricName));
                metricJson.put("child_type",metricName);
                if(childTpyeJson.has(childInstanceName)) {
                    String childId = childTpyeJson.optString(childInstanceName);
                    metricJson.put("childid", childId);
                    retArray.put(metricJson);
                } else {
                    // Queued children are not included in the returned array, so they only appear
                    // in the entry once a later run sees them as monitored.
                    metricJson.put("childid","-1");                    
                    merakiChildsToBeAdded.addChild(mid, metricJson);
                }
            }
        } 
        return retArray;
    }
    
    protected static String getProperValue(Object value) {
        return getProperValue(value,null);
    }
    
    /**
     * Returns defaultVal (or "-" when that is null) for a null value, an empty string or the text
     * "null". org.json's JSONObject.NULL prints as "null", so it also maps to the default.
     */
    protected static String getProperValue(Object value, String defaultVal) {
        if(defaultVal == null) {
            defaultVal = "-";
        }
        if(value != null){
            String val = value.toString();
            return (!val.isEmpty() && !val.equals("null")) ? val : defaultVal;
        } else {
            return defaultVal;
        }
    }
    
    /**
     * "-" is the placeholder that getProperValue returns, so this tells whether a real value was
     * found.
     */
    protected static boolean isValidEntry(String val) {
        return val != null && !"-".equals(val);
    }
    
    public static void log(String text) {
        log(text,null);
    }
    
    /**
     * Inside the probe, messages go to EUMLog and the throwable is not passed on. Otherwise
     * messages go to the "COMMONDC" logger, at SEVERE when a throwable is given and at INFO when
     * it is not.
     */
    public static void log(String text, Throwable thrown) {
        if (ObjectHolder.isProbe()) {
            EUMLog.log("AGENT", text);
        } else {
            if (thrown != null) {
                getLogger().log(Level.SEVERE, text, thrown);
            }
            else {
                getLogger().log(Level.INFO, text);
            } 
        }
    }
    
    private static Logger getLogger() {
        return Logger.getLogger("COMMONDC");
    }
    
    /**
     * Adds an empty object for every child type in the UID map that is missing, mutating the
     * argument. This guarantees that getChildJsonArray finds an object for those types, even if it
     * is an empty one.
     */
    public static void formatMonitoredChildJson(JSONObject monitoredChildJson) {
        MerakiConstants.MERAKI_CHILD_METRICS_UID_MAP.forEach((childName,val) -> {
            if(!monitoredChildJson.has(childName)) {
                monitoredChildJson.put(childName,new JSONObject());
            }
        });
    }

}
