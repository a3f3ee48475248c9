/*
 * Collects one server's details from the HPE Morpheus REST API and turns them into an XML string
 * in a result map. startDatacollection copies identity fields from the monitor config into an
 * HpeMorpheusServerNode, then fetches /api/servers/<uuid> over a pooled connection. It fills
 * server attributes, Volume and Interface children, and memory, storage and CPU figures from that
 * one response, and marshals the node through getXmlString. Failures after the connection step are
 * encoded inside the XML as availability 0 with an error code. Earlier failures produce a FAILED
 * map instead, and the finally block returns the connection to its holder.
 */
package com.calvodex.eum.hpe.morpheus.server;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.hpe.morpheus.connection.HPEConnection;
import com.calvodex.eum.hpe.morpheus.connection.HPEConnectionHolder;
import com.calvodex.eum.hpe.morpheus.exception.HpeInvalidLoginException;
import com.calvodex.eum.hpe.morpheus.exception.HpeResourceNotFoundException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HpeMorpheusServerDataCollector implements DiscoveryInterface {

	private boolean isDiscovery = Boolean.FALSE;
	private int availability = 1;
	/**
	 * Kept on the instance so the finally block can surrender the connection together with the
	 * credential it was obtained with.
	 */
	private HPEConnection hpeConnectionInfo = null;
    private VMWareCredential credential = null;

	@Override
	public HashMap discover(Hashtable config) {
		// Sets the flag, then runs the same collection path as a regular poll, so discovery
		// returns a map of the same shape.
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {

		HashMap map = new HashMap();

		try {
			HpeServerConfig hpeConfig = new HpeServerConfig(config);
			// CHILD_IDS, when present, maps a child kind ("Volume" or "Interface") to an object
			// whose "Values" member maps an API id to the mid written as that child's cid. Without
			// it, every child gets an empty cid.
			JSONObject childConfigDetails = config.get("CHILD_IDS") != null ? (JSONObject) config.get("CHILD_IDS") : new JSONObject();

			HpeMorpheusServerNode dc = new HpeMorpheusServerNode();
			dc.setMid(hpeConfig.getMid());
			dc.setLocid(hpeConfig.getLocid());
			// A non-numeric ct or port throws here, outside the inner try, so it ends in the
			// FAILED map rather than in an XML response with an error code.
			dc.setCt(Long.parseLong(hpeConfig.getCt()));
			dc.setMt(hpeConfig.getMtype());
			dc.setHostName(hpeConfig.getHostname());
			dc.setPort(Integer.valueOf(hpeConfig.getPort()));

			this.credential = VMWareCredential.getCredential(hpeConfig.getHostname(), Integer.valueOf(hpeConfig.getPort()), hpeConfig.getUsername(), hpeConfig.getPassword(), false);
			try {

				this.hpeConnectionInfo = HPEConnectionHolder.createConnection(this.credential);
				// A single request by uuid supplies both the "server" and "stats" objects read
				// below.
				JSONObject jsonResponse = this.hpeConnectionInfo.getJSONObjectResponse("/api/servers/" + hpeConfig.getUuid(), null);

				if (!jsonResponse.isEmpty()) {

					JSONObject serverObj = jsonResponse.optJSONObject("server");
					JSONObject statsObj = jsonResponse.optJSONObject("stats");
					if (serverObj != null) {
						dc.setOsType(serverObj.optString("osType", ""));
						dc.setManaged(serverObj.optJSONObject("computeServerType") != null && serverObj.optJSONObject("computeServerType").optBoolean("managed", false));
						// The parent depends on the configured type. A guestVm reports its
						// parentServer name, a vmHypervisor reports its serverGroup name, and any
						// other type reports an empty string.
						if (hpeConfig.getType().equals("guestVm")) {
							dc.setParentServer(serverObj.optJSONObject("parentServer") != null ? serverObj.optJSONObject("parentServer").optString("name", "") : "");
						} else if (hpeConfig.getType().equals("vmHypervisor")) {
							dc.setParentServer(serverObj.optJSONObject("serverGroup") != null ? serverObj.optJSONObject("serverGroup").optString("name", "") : "");
						}
						else {
							dc.setParentServer("");
						}
						dc.setSshHost(serverObj.optString("sshHost", ""));
						dc.setOsDevice(serverObj.optString("osDevice", ""));
						dc.setDataDevice(serverObj.optString("dataDevice", ""));
						dc.setAgentVersion(serverObj.optString("agentVersion", ""));
						dc.setLastAgentUpdateTime(serverObj.optString("lastAgentUpdate", ""));
						dc.setHardwareModel(serverObj.optString("hardwareProductName", ""));
						dc.setVendorName(serverObj.optString("hardwareProductVendor", ""));
						dc.setServerStatus(serverObj.optString("status", ""));
						dc.setMaxMemory(serverObj.optDouble("maxMemory", 0));
						dc.setMaxStorage(serverObj.optDouble("maxStorage", 0));
					}

					JSONArray volumesArray = serverObj != null ? serverObj.optJSONArray("volumes") : null;
					if (volumesArray != null) {
						JSONObject volumeIdToMid = childConfigDetails.has("Volume") ? childConfigDetails.getJSONObject("Volume").getJSONObject("Values") : new JSONObject();
						ArrayList<HpeVolumeNode> volumes = new ArrayList<HpeVolumeNode>();
						for (int i = 0; i < volumesArray.length(); i++) {
							JSONObject volumeObj = volumesArray.optJSONObject(i);
							if (volumeObj != null) {
								HpeVolumeNode volumeNode = new HpeVolumeNode();
								volumeNode.setVolumeId(volumeObj.optString("id", ""));
								volumeNode.setVolumeName(volumeObj.optString("name", ""));
								volumeNode.setVolumeType(volumeObj.optJSONObject("type") != null ? volumeObj.optJSONObject("type").optString("name", "") : "");
								volumeNode.setStorageServerId(volumeObj.optString("storageServerId", ""));
								// Falls back to datastoreId when storageServerId is absent or
								// empty. For example, {"datastoreId": 7} yields "7".
								if (volumeNode.getStorageServerId().isEmpty()) {
									volumeNode.setStorageServerId(volumeObj.optString("datastoreId", ""));
								}
								volumeNode.setVolumeStatus(volumeObj.optString("status", ""));
								volumeNode.setIsVolumeActive(volumeObj.optBoolean("active", false)?1:0);
								volumeNode.setUsedStorage(volumeObj.optLong("usedStorage", 0L));
								volumeNode.setMaxStorage(volumeObj.optLong("maxStorage", 0L));
								volumeNode.setMaxIops(volumeObj.optLong("maxIOPS", 0L));
								volumeNode.setCt(Long.parseLong(hpeConfig.getCt()));
								// Looks the volume id up in the Volume map. For example, with
								// Values {"12":"900"} the volume with id 12 gets cid 900, and an
								// unmapped id gets an empty cid.
								String volumeMid = volumeIdToMid.has(volumeNode.getVolumeId()) ? volumeIdToMid.getString(volumeNode.getVolumeId()) : "";
								volumeNode.setCid(volumeMid);
								volumes.add(volumeNode);
							}
							dc.setVolumeNodes(volumes);
						}
					}

					JSONArray interfacesArray = serverObj != null ? serverObj.optJSONArray("interfaces") : null;
					if (interfacesArray != null) {
						JSONObject interfaceIdToMid = childConfigDetails.has("Interface") ? childConfigDetails.getJSONObject("Interface").getJSONObject("Values") : new JSONObject();
						ArrayList<HpeInterfaceNode> interfaces = new ArrayList<HpeInterfaceNode>();
						for (int i = 0; i < interfacesArray.length(); i++) {
							JSONObject interfaceObj = interfacesArray.optJSONObject(i);
							if (interfaceObj != null) {
								HpeInterfaceNode interfaceNode = new HpeInterfaceNode();
								interfaceNode.setInterfaceId(interfaceObj.optString("id", ""));
								interfaceNode.setInterfaceName(interfaceObj.optString("name", ""));
								interfaceNode.setIpAddress(interfaceObj.optString("ipAddress", ""));
								interfaceNode.setMacAddress(interfaceObj.optString("macAddress", ""));
								interfaceNode.setSubnet(interfaceObj.optString("ipSubnet", ""));
								interfaceNode.setPrimaryInterface(interfaceObj.optBoolean("primaryInterface", false));
								interfaceNode.setIsInterfaceActive(interfaceObj.optBoolean("active", false)?1:0);
								interfaceNode.setDhcpState(interfaceObj.optBoolean("dhcp", false));
								interfaceNode.setCt(Long.parseLong(hpeConfig.getCt()));
								interfaces.add(interfaceNode);
								// The node is already in the list, but the list holds the same
								// object, so setting cid after the add still reaches the
								// marshalled output.
								String interfaceMid = interfaceIdToMid.has(interfaceNode.getInterfaceId()) ? interfaceIdToMid.getString(interfaceNode.getInterfaceId()) : "";
								interfaceNode.setCid(interfaceMid);
							}
						}
						dc.setInterfaceNodes(interfaces);
					}

					if (statsObj != null) {
						dc.setUsedMemory(statsObj.optDouble("usedMemory", 0));
						// Free memory is derived from the stats object's own maxMemory. For
						// example, max 8000 and used 2000 give 6000, and both missing give 0. The
						// MaxMemory attribute itself comes from the server object.
						dc.setFreeMemory(statsObj.optDouble("maxMemory", 0) - statsObj.optDouble("usedMemory", 0));
						dc.setUsedStorage(statsObj.optDouble("usedStorage", 0));
						dc.setCpuUsage(statsObj.optDouble("cpuUsage", 0));
					}
					availability = 1;
				}
				else {
					// An empty JSON body is reported with the same code as a login failure (10001)
					// and availability 0, but without the script fields.
					dc.setError_code(10001);
					availability = 0;
				}
			}
			catch (Exception e) {
				// Any failure while connecting, fetching or parsing lands here, including a bad ct
				// at the child nodes. The exception type picks the code: 10001 for an invalid
				// login, 5401 for a missing resource and 10005 for anything else.
				availability = 0;
				if (e instanceof HpeInvalidLoginException) {
					dc.setError_code(10001);
				} else if (e instanceof HpeResourceNotFoundException) {
					dc.setError_code(5401);
				} else {
					dc.setError_code(10005);
				}
				// The script fields are filled only on this path, with a localized host-issue
				// message and zero response times.
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0L);
				dc.setResponseTime(0L);
			}
			// Written after both branches so the attribute reflects whichever path ran.
			dc.setAvailability(availability);
			String xmlResponse = getXmlString(dc);
			EUMLog.log("DEBUG", xmlResponse);

			Properties resultProp = new Properties();
			// SUCCESS means only that this point was reached. The XML may still carry availability
			// 0 and an error code, and it is an empty string if marshalling failed.
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		} catch (Exception e) {

			// Reached for failures outside the inner try, such as building HpeServerConfig,
			// parsing ct or port, or getting the credential. The caller gets STATUS FAILED, the
			// message and the exception object instead of xmlResponse.
			EUMLog.log("DEBUG", "Exception while datacollection for HPE Server uuid:" + (config.containsKey("Uuid") ? (String) config.get("Uuid"): "(Uuid is null)") + "\nException : " + e.getStackTrace());
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
			return map;

		} finally {
			// Runs on every exit path, including the early return above, and surrenders the
			// connection whenever the field holds one.
			if(this.hpeConnectionInfo != null) {
				HPEConnectionHolder.surrenderConnection(this.hpeConnectionInfo, this.credential);
			}
		}
		return map;
	}

	/**
	 * Marshals the node to indented XML with a new JAXBContext on each call. On a JAXBException it
	 * logs the error and returns an empty string.
	 */
	public String getXmlString(HpeMorpheusServerNode dc) {
		String xmlString = "";
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(HpeMorpheusServerNode.class);

			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			EUMLog.log("DEBUG", "exception while converting to XML in HPE Server Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return xmlString;
	}
}
