/*
 * Collects one snapshot from an HPE Morpheus manager and returns it as XML inside a result map.
 * startDatacollection reads the config, fills an HpeMorphusManagerNode, borrows a connection from
 * HPEConnectionHolder, lists zones as HpeCloudNode children when cloud discovery is on, and lists
 * storage servers as HpeStorageServerNode children while availability is 1. Zone and storage ids
 * are matched to known monitor ids through the CHILD_IDS config. getXmlString then marshals the
 * node. The connection and credential sit in fields shared with the finally block, which hands the
 * connection back to the holder whenever the field is non-null.
 */
package com.calvodex.eum.hpe.morpheus.manager;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.hpe.morpheus.connection.HPEConnection;
import com.calvodex.eum.hpe.morpheus.connection.HPEConnectionHolder;
import com.calvodex.eum.hpe.morpheus.exception.HpeInvalidLoginException;
import com.calvodex.eum.hpe.morpheus.exception.HpeResourceNotFoundException;
import com.calvodex.eum.hpe.morpheus.util.HpeConfig;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HpeMorphusManagerDataCollector implements DiscoveryInterface {

    /**
     * Set to true by discover before it runs the same collection path.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Stays 1 unless no connection is obtained, or the zone call fails or returns an empty body. When it is 1, storage
     * collection runs.
     */
    private int availability = 1;
    /**
     * Kept as a field so the finally block in startDatacollection can surrender it after any
     * outcome.
     */
    private HPEConnection hpeConnectionInfo = null;
    private VMWareCredential credential = null;

    /**
     * Marks the run as discovery, then returns exactly what startDatacollection returns.
     */
    @Override
    public HashMap discover(Hashtable config) {
        this.isDiscovery = Boolean.TRUE;
        return startDatacollection(config);
    }

    /**
     * Failures after the node exists are recorded in its error fields and still end in a SUCCESS
     * map. Only failures outside the connection block, such as a bad config cast or a non-numeric
     * ct, produce a FAILED map.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        HpeMorphusManagerNode dc = null;
        HashMap map = new HashMap();
        try {
            HpeConfig hpeConfig = new HpeConfig(config);
            // CHILD_IDS must be a JSONObject if present; any other type throws ClassCastException,
            // which reaches the outer catch.
            JSONObject childConfigDetails = config.get("CHILD_IDS") != null ? (JSONObject) config.get("CHILD_IDS") : new JSONObject();
            // Maps each cloud id to its monitor id. If HPE_MORPHEUS_CLOUD exists without a Values
            // object, getJSONObject throws and the call ends FAILED.
            JSONObject cloudIdToMid = childConfigDetails.has("HPE_MORPHEUS_CLOUD")?childConfigDetails.getJSONObject("HPE_MORPHEUS_CLOUD").getJSONObject("Values") : new JSONObject();

            // CloudDiscovery is read as a String; when absent it is false and the zone list is
            // never requested.
            boolean cloudDiscovery = config.containsKey("CloudDiscovery") ? Boolean.parseBoolean((String)config.get("CloudDiscovery")) : false;
            dc = new HpeMorphusManagerNode();

            dc.setMid(hpeConfig.getMid());
            dc.setLocid(hpeConfig.getLocid());
            // A non-numeric ct throws NumberFormatException here, before any connection is made.
            dc.setCt(Long.parseLong(hpeConfig.getCt()));
            dc.setMt(hpeConfig.getMtype());
            dc.setHostName(hpeConfig.getHostname());
            dc.setPort(hpeConfig.getPort());

            credential = VMWareCredential.getCredential(hpeConfig.getHostname(), Integer.valueOf(hpeConfig.getPort()), hpeConfig.getUsername(), hpeConfig.getPassword(), Boolean.FALSE);
            try{
                hpeConnectionInfo = HPEConnectionHolder.createConnection(credential);
                // Thrown so that a missing connection follows the generic error path (code 10005)
                // in the catch below.
                if(hpeConnectionInfo == null) {
                    throw new IllegalStateException("No connection available for HPE MORPHEUS MANAGER HOSTNAME:"+hpeConfig.getHostname());
                }

                if(cloudDiscovery) {
                    JSONObject jsonResponse = hpeConnectionInfo.getJSONObjectResponse("/api/zones", null);
                    // An empty body is treated like a rejected login: error 10001 and availability
                    // 0, so storage is skipped.
                    if(!jsonResponse.isEmpty()) {
                        JSONArray zones = jsonResponse.optJSONArray("zones");
                        // A body with no zones array adds no cloud nodes but leaves availability
                        // at 1.
                        if(zones != null){
                            List<HpeCloudNode> cloudNodes = new ArrayList<>();
                            for(int i = 0; i < zones.length(); i++) {
                                JSONObject zone = zones.getJSONObject(i);
                                HpeCloudNode cloudNode = new HpeCloudNode();
                                cloudNode.setCt(Long.parseLong(hpeConfig.getCt()));
                                cloudNode.setName(zone.optString("name"));
                                // optString turns a numeric id such as 7 into "7", which is the
                                // key looked up in cloudIdToMid.
                                cloudNode.setUuid(zone.optString("id"));

                                JSONObject zoneType = zone.optJSONObject("zoneType");
                                if(zoneType != null) {
                                    cloudNode.setType(zoneType.optString("name"));
                                }

                                // With cloudIdToMid {"7":"123"}, zone 7 gets mid "123"; an
                                // unmapped zone gets "".
                                String cloudMid = cloudIdToMid.has(cloudNode.getUuid())? cloudIdToMid.getString(cloudNode.getUuid()) : "";
                                cloudNode.setMid(cloudMid);
                                cloudNodes.add(cloudNode);
                            }
                            dc.setCloudNodes(cloudNodes);
                        }
                        availability = 1;
                    }else {
                        dc.setError_code(10001);
                        availability = 0;
                    }
                }
            }catch(Exception e) {
                EUMLog.log("DEBUG", "Exception while datacollection for HPE MORPHEUS MANAGER HOSTNAME:"+hpeConfig.getHostname()+"\nException : " + e.getStackTrace());
                availability = 0;
                // Error codes: 10001 for a login failure, 5401 for a missing resource, 10005 for
                // anything else, including a null connection.
                if(e instanceof HpeInvalidLoginException) {
                    dc.setError_code(10001);
                }else if(e instanceof HpeResourceNotFoundException) {
                    dc.setError_code(5401);
                }else {
                    dc.setError_code(10005);
                }

                // script_availability is set to 1 on this failure path, with a host-issue message
                // and zero response times.
                dc.setScript_availability(1);
                dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                dc.setScript_responsetime(0);
                dc.setResponseTime(0);

                e.printStackTrace();
            }

            // Storage servers are fetched only while the connection block left availability at 1.
            if(availability == 1) {
                try {
                    JSONObject jsonResponse = hpeConnectionInfo.getJSONObjectResponse("/api/storage-servers", null);
                    // A null or empty storage response adds no storage nodes and sets no error.
                    if (jsonResponse != null && !jsonResponse.isEmpty()) {
                        // Maps each storage id to the monitor id that is written as cid.
                        JSONObject storageIdToMid = childConfigDetails.has("Storage")?childConfigDetails.getJSONObject("Storage").getJSONObject("Values") : new JSONObject();

                        JSONArray storageServers = jsonResponse.optJSONArray("storageServers");
                        if(storageServers != null) {
                            List<HpeStorageServerNode> storageServerNodes = new ArrayList<>();
                            for(int i = 0; i < storageServers.length(); i++) {
                                JSONObject server = storageServers.getJSONObject(i);
                                HpeStorageServerNode storageServerNode = new HpeStorageServerNode();
                                storageServerNode.setCt(Long.parseLong(hpeConfig.getCt()));
                                // optInt yields 0 when id is missing or not numeric, so such
                                // servers get the id "0".
                                storageServerNode.setHpeStorageId(String.valueOf(server.optInt("id")));
                                storageServerNode.setStorageName(server.optString("name"));
                                JSONObject typeObj = server.optJSONObject("type");
                                if (typeObj != null) {
                                    storageServerNode.setStorageType(typeObj.optString("name"));
                                }
                                storageServerNode.setStorageStatus(server.optString("status"));
                                // isNull is true for both a missing key and a JSON null, and
                                // either gives 0.
                                storageServerNode.setUsedStorage(server.isNull("usedStorage") ? 0 : server.optDouble("usedStorage"));
                                storageServerNode.setMaxStorage(server.isNull("maxStorage") ? 0 : server.optDouble("maxStorage"));
                                storageServerNode.setDiskCount(server.isNull("diskCount") ? 0 : server.optLong("diskCount"));

                                // With storageIdToMid {"4":"900"}, server id 4 gets cid "900"; an
                                // unmapped server gets "".
                                String storageMid = storageIdToMid.has(storageServerNode.getHpeStorageId()) ? storageIdToMid.getString(storageServerNode.getHpeStorageId()) : "";
                                storageServerNode.setCid(storageMid);
                                storageServerNodes.add(storageServerNode);
                            }
                            dc.setStorageNodes(storageServerNodes);
                        }
                    }
                }catch(Exception e) {
                    EUMLog.log("DEBUG", "Exception while getting storage servers for HPE MORPHEUS MANAGER HOSTNAME:"+hpeConfig.getHostname()+"\nException : " + e.getStackTrace());
                    e.printStackTrace();
                }
            }
            dc.setAvailability(availability);

            // getXmlString returns "" if marshalling fails, and the map is still marked SUCCESS.
            String xmlResponse = getXmlString(dc);
            EUMLog.log("DEBUG", xmlResponse);
            Properties resultProp = new Properties();
            resultProp.setProperty("OperationStatus", "SUCCESS");
            resultProp.put("xmlResponse", xmlResponse);
            map.putAll(resultProp);

        } catch (Exception e) {
            // This map carries STATUS, ErrorMessage and the exception, but no xmlResponse.
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            e.printStackTrace();
            return map;
        } finally {
            // Runs after both the normal return and the early return in the catch.
            if(hpeConnectionInfo != null)
                HPEConnectionHolder.surrenderConnection(hpeConnectionInfo, credential);
        }
        return map;
    }

    /**
     * Builds a new JAXBContext on each call and writes indented XML. On a JAXBException it logs
     * and returns the empty string.
     */
    public String getXmlString(HpeMorphusManagerNode dc)  {
        String xmlString = "";
        try{
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(HpeMorphusManagerNode.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString =sw.toString();
        }catch (JAXBException e) {
            EUMLog.log("DEBUG", "exception while converting to XML in HPE Manager Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return xmlString;
    }

}
