/*
 * Collects one HPE Morpheus cloud zone's status, server counts, clusters and servers over an
 * HPEConnection and returns them as an XML string in a result map. startDatacollection fills an
 * HpeMorpheusCloudNode from the configuration and the zone call, and only after that call succeeds
 * does it query clusters and servers, each in its own try block so one failing list does not drop
 * the other. The node is then marshalled by getXmlString, and the connection is surrendered in a
 * finally block.
 */
package com.calvodex.eum.hpe.morpheus.cloud;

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
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HpeMorpheusCloudDataCollector implements DiscoveryInterface {

	private boolean isDiscovery = Boolean.FALSE;

	/**
	 * 1 when the zone call succeeded; it gates the cluster and server queries and is copied onto
	 * the node's availability attribute.
	 */
	private int availability = 1;
	private HPEConnection hpeConnectionInfo = null;
	private VMWareCredential credential = null;
	
	@Override
	public HashMap discover(Hashtable config) {
		// Discovery runs the same collection as a poll; the isDiscovery flag set here is the only
		// difference.
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap();
		try {
			HpeCloudConfig hpeConfig = new HpeCloudConfig(config);
			HpeMorpheusCloudNode dc = new HpeMorpheusCloudNode();
			dc.setMid(hpeConfig.getMid());
			dc.setLocid(hpeConfig.getLocid());
			// Long.parseLong and Integer.valueOf throw on a missing or non-numeric ct or port;
			// that reaches the outer catch, so no XML is produced and the map reports FAILED.
			dc.setCt(Long.parseLong(hpeConfig.getCt()));
			dc.setMt(hpeConfig.getMtype());
			dc.setHostName(hpeConfig.getHostname());
			dc.setPort(Integer.valueOf(hpeConfig.getPort()));
			credential = VMWareCredential.getCredential(hpeConfig.getHostname(), Integer.valueOf(hpeConfig.getPort()),
					hpeConfig.getUsername(), hpeConfig.getPassword(), false);
			// Holds per-type maps shaped as {Values: {uuid: mid}} under keys such as Cluster and
			// HPE_MORPHEUS_SERVER; an absent CHILD_IDS becomes an empty object so the has() checks
			// below just fail.
			JSONObject childConfigDetails = config.get("CHILD_IDS") != null ? (JSONObject) config.get("CHILD_IDS") : new JSONObject();
			try {
				this.hpeConnectionInfo = HPEConnectionHolder.createConnection(credential);
				JSONObject jsonResponse = this.hpeConnectionInfo.getJSONObjectResponse(
						"/api/zones/" + hpeConfig.getUuid(), null);
				// An empty body is treated like a failed login: error 10001 and availability 0. A
				// non-empty body without a zone object still counts as available, leaving status,
				// names and counts at their defaults.
				if(!jsonResponse.isEmpty()) {
					JSONObject zone = jsonResponse.optJSONObject("zone");
					if(zone != null) {
						dc.setCloudStatus(zone.optString("status", ""));
						dc.setDomainName(zone.optString("domainName", ""));
						JSONObject zoneConfig = zone.optJSONObject("config");
						if(zoneConfig != null)	
							dc.setDatacenterName(zoneConfig.optString("datacenterName",""));
						JSONObject stats = zone.optJSONObject("stats");
						if(stats!=null) {
							JSONObject serverCounts = stats.optJSONObject("serverCounts");
							if(serverCounts != null) {
								int totalServers = serverCounts.optInt("all", 0);
								int unManaged = serverCounts.optInt("unmanaged", 0);
								dc.setTotalServers(totalServers);
								dc.setHypervisors(serverCounts.optInt("hypervisor",0));
								dc.setVms(serverCounts.optInt("vm",0));
								dc.setContainerHosts(serverCounts.optInt("containerHost",0));
								dc.setBareMetalServers(serverCounts.optInt("baremetal",0));
								dc.setUnManagedServers(unManaged);
								// Managed is derived, not read: with all=12 and unmanaged=3 the
								// node reports 9 managed servers.
								dc.setManagedServers(totalServers - unManaged);
							}
						}
						
					}
					this.availability = 1;
				} else {
					dc.setError_code(10001);
					this.availability = 0;
				}
			} catch (Exception e) {
				// Any zone failure, including creating the connection, sets availability 0 and
				// picks the code by exception type: 10001 for invalid login, 5401 for resource not
				// found, 10005 otherwise. The script fields then carry the host-issue message with
				// zero response times, and the outer result still reports SUCCESS with this XML.
				this.availability = 0;
				if(e instanceof HpeInvalidLoginException) {
					dc.setError_code(10001);
				} else if(e instanceof HpeResourceNotFoundException) {
					dc.setError_code(5401);
				} else {
					dc.setError_code(10005);
				}
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0L);
				dc.setResponseTime(0L);
			}
			if (this.availability == 1) {
				try {
					// Reached only after the zone call succeeded, so the connection is open. Any
					// failure here is logged and leaves the node's cluster list empty.
					JSONObject clustersResponse = this.hpeConnectionInfo.getJSONObjectResponse("/api/clusters", "zoneId=" + hpeConfig.getUuid());
					if(clustersResponse != null  && !clustersResponse.isEmpty()) {
						// If CHILD_IDS is absent, every cluster gets an empty cid.
						JSONObject clusterIdToMid = childConfigDetails.has("Cluster")?childConfigDetails.getJSONObject("Cluster").getJSONObject("Values"):new JSONObject();
						JSONArray clusters = clustersResponse.optJSONArray("clusters");
						if(clusters != null) {
							List<HpeClusterNode> clusterNodes = new ArrayList<HpeClusterNode>();
							for(int i=0; i<clusters.length(); i++) {
								JSONObject cluster = clusters.getJSONObject(i);
								HpeClusterNode clusterNode = new HpeClusterNode();
								clusterNode.setUUID(cluster.optString("uuid",""));
								clusterNode.setClusterName(cluster.optString("name",""));
								clusterNode.setClusterStatus(cluster.optString("status",""));
								// The lookup uses the uuid just stored, so setUUID must run before
								// it; an unmapped uuid yields an empty cid.
								String clusterMid = clusterIdToMid.has(clusterNode.getUUID())?clusterIdToMid.getString(clusterNode.getUUID()):"";
								clusterNode.setCid(clusterMid);
								clusterNode.setCt(Long.parseLong(hpeConfig.getCt()));
								JSONObject clusterConfig = cluster.optJSONObject("config");
								if(clusterConfig != null) {
									clusterNode.setCpuModel(clusterConfig.optString("cpuModel", ""));
									clusterNode.setCpuArch(clusterConfig.optString("cpuArch",""));
									clusterNode.setInterfaceName(clusterConfig.optString("computeInterfaceName",""));
								}
								JSONObject workerStats = cluster.optJSONObject("workerStats");
								if(workerStats !=null) {
									clusterNode.setUsedStorage(workerStats.optLong("usedStorage",0));
									clusterNode.setMaxStorage(workerStats.optLong("maxStorage",0));
									clusterNode.setUsedMemory(workerStats.optLong("usedMemory",0));
									clusterNode.setMaxMemory(workerStats.optLong("maxMemory",0));
									clusterNode.setReservedMemory(workerStats.optLong("reservedMemory",0));
									clusterNode.setHostReservedMemory(workerStats.optLong("hostReservedMemory",0));
									clusterNode.setCpuUsage(workerStats.optDouble("cpuUsage",0));
									clusterNode.setUsedCpu(workerStats.optLong("usedCpu",0));
								}
								clusterNodes.add(clusterNode);
							}
							
							dc.setClusterNodes(clusterNodes);
						}
					}
				} catch (Exception e) {
					EUMLog.log("DEBUG", "Exception while fetching performance metrics for HPE Cloud uuid:" + hpeConfig.getUuid() + "\nException : "+e.getStackTrace());
					e.printStackTrace();
				}
				try {
					JSONObject serverResponse = this.hpeConnectionInfo.getJSONObjectResponse("/api/servers", "zoneId=" + hpeConfig.getUuid());
					if(serverResponse != null && !serverResponse.isEmpty()) {
						// Same uuid-to-mid lookup as for clusters but under HPE_MORPHEUS_SERVER;
						// unmapped servers keep an empty mid, and any failure leaves the server
						// list empty.
						JSONObject serverIdToMid = childConfigDetails.has("HPE_MORPHEUS_SERVER")?childConfigDetails.getJSONObject("HPE_MORPHEUS_SERVER").getJSONObject("Values"):new JSONObject();
						JSONArray servers = serverResponse.optJSONArray("servers");
						if(servers != null) {
							List<HpeServerNode> serverNodes = new ArrayList<HpeServerNode>();
							for(int i=0; i<servers.length(); i++) {
								JSONObject server = servers.getJSONObject(i);
								HpeServerNode serverNode = new HpeServerNode();
								serverNode.setName(server.optString("name",""));
								serverNode.setUuid(server.optString("uuid",""));
								String serverMid = serverIdToMid.has(serverNode.getUuid())?serverIdToMid.getString(serverNode.getUuid()):"";
								serverNode.setMid(serverMid);
								serverNode.setCt(Long.parseLong(hpeConfig.getCt()));
								JSONObject computeServerType = server.optJSONObject("computeServerType");
								if(computeServerType !=null) {
									// format wins over name whenever the key exists, even with an
									// empty value; a server without computeServerType keeps a null
									// type.
									if(computeServerType.has("format"))
										serverNode.setType(computeServerType.optString("format", ""));
									else
										serverNode.setType(computeServerType.optString("name", ""));
								}
								serverNodes.add(serverNode);
							}
							dc.setServerNodes(serverNodes);
						}
						
					}
				} catch (Exception e) {
					EUMLog.log("DEBUG", "Exception while fetching associated servers for HPE Cloud uuid:" + hpeConfig.getUuid() + "\nException : "+e.getStackTrace());
					e.printStackTrace();
				}
			} 
			// Set after both lists, so only the zone call decides availability; cluster or server
			// failures never change it.
			dc.setAvailability(this.availability);
			// getXmlString returns an empty string if marshalling fails, and that string is still
			// stored with SUCCESS.
			String xmlResponse = getXmlString(dc);
			EUMLog.log("DEBUG", xmlResponse);
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		} catch (Exception e) {
			// Reached for failures outside the inner catches, such as an unparsable ct or port;
			// the map then carries STATUS FAILED, the message and the exception instead of
			// xmlResponse.
			EUMLog.log("DEBUG", "Exception while datacollection for HPE Cloud uuid:" + ((config.containsKey("Uuid")) ? (String) config.get("Uuid") : "(Uuid is null)") + "\nException : "+e.getStackTrace());
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		} finally {
			// Runs on every outcome and returns the connection with the same credential it was
			// created from.
			if(this.hpeConnectionInfo != null) {
				HPEConnectionHolder.surrenderConnection(this.hpeConnectionInfo, credential);	
			}
		}
		return map;
	}

	/**
	 * Marshals the node with its nested Cluster and HpeServer lists as indented XML; on
	 * JAXBException it logs and returns an empty string.
	 */
	public String getXmlString(HpeMorpheusCloudNode dc) {
		String xmlString = "";
		try {
			StringWriter sw = new StringWriter();
			// A new JAXBContext is built per call; the root name DC comes from
			// HpeMorpheusCloudNode's @XmlRootElement.
			JAXBContext jaxbContext = JAXBContext.newInstance(HpeMorpheusCloudNode.class);

			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(dc, sw);

			xmlString = sw.toString();
		}catch (JAXBException e) {
			EUMLog.log("DEBUG", "exception while converting to XML in HPE Cloud Exception: "+e.getMessage());
			e.printStackTrace();
		} 
		return xmlString;
	}
}
