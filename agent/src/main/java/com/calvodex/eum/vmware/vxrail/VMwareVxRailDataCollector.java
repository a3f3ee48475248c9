/*
 * Collects the state of a VxRail system through VMwareVxRailAPIUtil and returns it as a formatted
 * XML response in a HashMap. Either entry point reads identifiers, connection settings and the
 * per-type uid-to-cid maps from the config into fields, and then fetchMetrics queries the cluster,
 * hosts, disks, VMs and system details. fetchMetrics fills one child bean list per type and
 * attaches the lists to the shared vxRailDCBean. Any failure while connecting or fetching marks
 * the data unavailable, but the bean is still formatted and returned. fetchMetrics relies on
 * vxRailAPIUtil and all four uid-to-cid fields being set first, so it only works after
 * startDatacollection has prepared them.
 */
package com.calvodex.eum.vmware.vxrail;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vmware.exceptions.BadRequestException;
import com.calvodex.eum.vmware.exceptions.ForbiddenRequestException;
import com.calvodex.eum.vmware.exceptions.InternalErrorException;
import com.calvodex.eum.vmware.exceptions.UnauthorizedRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMwareVxRailDataCollector implements DiscoveryInterface
{

    /**
     * Copied into the bean's discovery flag; only discover sets it to true before delegating.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Reported as the bean's availability: 1 unless one of the inner catch blocks in
     * startDatacollection sets it to 0.
     */
    private int availability = 1;

    /**
     * Top-level result bean shared by both methods: startDatacollection sets its identifiers and
     * status, and fetchMetrics attaches the child lists and system details.
     */
    VMwareVxRailDCBean vxRailDCBean = new VMwareVxRailDCBean();
    /**
     * Each of these four maps is keyed by a child's uid and gives its cid. They are read from
     * CHILD_IDS, and an empty JSONObject is used when a type has no entry.
     */
    JSONObject clusterConfigDetailsUidVsCid = null;
    JSONObject hostConfigDetailsUidVsCid = null;
    JSONObject diskConfigDetailsUidVsCid = null;
    JSONObject vmConfigDetailsUidVsCid = null;

    /**
     * Created for each collection from the config's host, port and credentials. fetchMetrics makes
     * all its REST calls through it.
     */
    VMwareVxRailAPIUtil vxRailAPIUtil = null;


    /**
     * Discovery is the same collection run, with the discovery flag set on the bean first.
     */
    @Override
    public HashMap discover(Hashtable config)
    {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Returns either the formatted XML with OperationStatus SUCCESS, or STATUS FAILED with the
     * exception when the outer block fails.
     */
    @Override
    public HashMap startDatacollection(Hashtable config)
    {

        HashMap map = new HashMap();

        try
        {

            // These reads sit outside the inner try. If ct is missing or not numeric, parseLong
            // throws straight to the outer catch, and no XML is produced.
            vxRailDCBean.setMid((String) config.get("mid"));
            vxRailDCBean.setLocid((String) config.get("locid"));
            vxRailDCBean.setCt(Long.parseLong((String) config.get("ct")));
            vxRailDCBean.setMt((String) config.get("mt"));
            vxRailDCBean.setDiscovery(isDiscovery);

            try
            {

                // Creating the API helper is inside the inner try, so a failure here is recorded
                // as unavailability instead of a FAILED result.
                vxRailAPIUtil = new VMwareVxRailAPIUtil((String) config.get("host"), (String) config.get("port"),
                        (String) config.get("username"), (String) config.get("password"));

                // CHILD_IDS is assumed present; if it is absent, the has calls below throw and the
                // inner catch for Exception marks the run unavailable.
                JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");

                // Each present type entry must contain a Values object, which becomes that type's
                // uid-to-cid map.
                clusterConfigDetailsUidVsCid = childConfigDetails.has("cluster") ? ((JSONObject) childConfigDetails.get("cluster")).getJSONObject("Values") : new JSONObject();
                hostConfigDetailsUidVsCid = childConfigDetails.has("Host") ? ((JSONObject) childConfigDetails.get("Host")).getJSONObject("Values") : new JSONObject();
                diskConfigDetailsUidVsCid = childConfigDetails.has("Disk") ? ((JSONObject) childConfigDetails.get("Disk")).getJSONObject("Values") : new JSONObject();
                vmConfigDetailsUidVsCid = childConfigDetails.has("VirtualMachine") ? ((JSONObject) childConfigDetails.get("VirtualMachine")).getJSONObject("Values") : new JSONObject();

                // Missing JSON keys make org.json throw a JSONException, which is handled by the
                // generic Exception branch below.
                fetchMetrics();

            } catch (BadRequestException e)
            {
                // Every catch branch does the same thing: it records the VMware error code, sets
                // availability to 0 and prints the trace.
                vxRailDCBean.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
                availability = 0;
                e.printStackTrace();
            } catch (UnauthorizedRequestException e)
            {
                vxRailDCBean.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
                availability = 0;
                e.printStackTrace();
            } catch (ForbiddenRequestException e)
            {
                vxRailDCBean.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
                availability = 0;
                e.printStackTrace();
            } catch (InternalErrorException e)
            {
                vxRailDCBean.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
                availability = 0;
                e.printStackTrace();
            } catch (Exception e)
            {
                vxRailDCBean.setErrorCode(Constants.VMWARE_EXCEPTION_OCCURED);
                availability = 0;
                e.printStackTrace();
            } finally
            {
                // The formatted response is reported even when collection failed
                vxRailDCBean.setAvailability(availability);

                // Runs after success or failure alike, so a failed run still yields XML with
                // availability 0 and any fields set before the failure.
                VMwareVxRailDataFormatter dcFormat = new VMwareVxRailDataFormatter();
                dcFormat.format(vxRailDCBean);

                String xmlResponse = dcFormat.getXMLString();

                EUMLog.log("URL", "mid:"+vxRailDCBean.getMid() +" - xmlresponse=\n" + xmlResponse);

                Properties resultProp = new Properties();
                // Marked SUCCESS even when availability is 0, because the failure is carried
                // inside the XML and not in this status.
                resultProp.setProperty("OperationStatus", "SUCCESS");
                resultProp.put("xmlResponse", xmlResponse);
                map.putAll(resultProp);
            }
        } catch (Exception e)
        {
            // Reached when reading the identifiers fails or when the finally block itself throws.
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Fills the shared bean in this order: cluster, hosts, disks, VMs, then system details. The
     * child lists are attached only after all four queries succeed, so an exception partway leaves
     * the bean without any of them.
     */
    public void fetchMetrics() throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception
    {
        JSONObject clusterDetails = null;
        JSONArray hostDetails = null;
        JSONArray diskDetails = null;
        JSONArray vmDetails = null;

        List<VMwareVxRailClusterDCBean> clusters = new ArrayList<VMwareVxRailClusterDCBean>();
        List<VMwareVxRailHostDCBean> hosts = new ArrayList<VMwareVxRailHostDCBean>();
        List<VMwareVxRailDiskDCBean> disks = new ArrayList<VMwareVxRailDiskDCBean>();
        List<VMwareVxRailVmDCBean> vms = new ArrayList<VMwareVxRailVmDCBean>();

        // One cluster object is returned, so the clusters list always holds exactly one entry.
        clusterDetails = vxRailAPIUtil.getVxRailClusterDetails();

        VMwareVxRailClusterDCBean vxRailClusterDCBean = new VMwareVxRailClusterDCBean();

        vxRailClusterDCBean.setClusterId(clusterDetails.getString("cluster_id"));
        vxRailClusterDCBean.setProductType(clusterDetails.getString("product_type"));
        vxRailClusterDCBean.setDeviceType(clusterDetails.getString("device_type"));
        vxRailClusterDCBean.setVcConnected(clusterDetails.getBoolean("vc_connected") ? "YES" : "NO");
        vxRailClusterDCBean.setHealth(clusterDetails.getString("health"));
        vxRailClusterDCBean.setOperationalStatus(clusterDetails.getString("operational_status"));
        vxRailClusterDCBean.setMid(vxRailDCBean.getMid());
        vxRailClusterDCBean.setUuid(clusterDetails.getString("cluster_id"));
        vxRailClusterDCBean.setCt(vxRailDCBean.getCt());
        vxRailClusterDCBean.setLocid(vxRailDCBean.getLocid());
        // The cluster id serves as the uuid, and optString returns an empty string when the uid
        // has no cid mapping.
        vxRailClusterDCBean.setCid(clusterConfigDetailsUidVsCid.optString(vxRailClusterDCBean.getUuid()));


        // Map the health text to a numeric status; unknown values become 0
        switch (vxRailClusterDCBean.getHealth())
        {
            // The match is case-sensitive: "Warning" gives 2, while "warning" falls to the default
            // of 0.
            case "Healthy":
                vxRailClusterDCBean.setClusterHealthStatus(1);
                break;
            case "Warning":
                vxRailClusterDCBean.setClusterHealthStatus(2);
                break;
            case "Critical":
                vxRailClusterDCBean.setClusterHealthStatus(3);
                break;
            case "Error":
                vxRailClusterDCBean.setClusterHealthStatus(4);
                break;
            default:
                vxRailClusterDCBean.setClusterHealthStatus(0);
                break;
        }

        clusters.add(vxRailClusterDCBean);

        // An empty host array simply leaves the hosts list empty, and the same holds for disks and
        // VMs.
        hostDetails = vxRailAPIUtil.getVxRailHostDetails();

        for(int i=0;i<hostDetails.length();i++)
        {
            VMwareVxRailHostDCBean vxRailHostDCBean = new VMwareVxRailHostDCBean();

            JSONObject hostDetail = hostDetails.getJSONObject(i);

            vxRailHostDCBean.setHostId(hostDetail.getString("id"));
            vxRailHostDCBean.setName(hostDetail.getString("name"));
            vxRailHostDCBean.setManufacturer(hostDetail.getString("manufacturer"));
            vxRailHostDCBean.setHealth(hostDetail.getString("health"));
            vxRailHostDCBean.setSlot(hostDetail.getLong("slot"));
            vxRailHostDCBean.setLocid(vxRailDCBean.getLocid());
            vxRailHostDCBean.setMid(vxRailDCBean.getMid());
            // The host serial number is used as the uuid and is also the key for the cid lookup
            // below.
            vxRailHostDCBean.setUuid(hostDetail.getString("sn"));
            vxRailHostDCBean.setCollectionTime(vxRailDCBean.getCt());
            vxRailHostDCBean.setNodeType("-");
            // A host flagged missing is reported as CRITICAL chassis health; otherwise it is
            // NORMAL.
            vxRailHostDCBean.setChassisHealth(hostDetail.getBoolean("missing") ? "CRITICAL" : "NORMAL");
            vxRailHostDCBean.setPowerSupply(hostDetail.getString("power_status"));
            // This uses the same health-to-number mapping as the cluster: Healthy 1, Warning 2,
            // Critical 3, Error 4, anything else 0.
            vxRailHostDCBean.setCid(hostConfigDetailsUidVsCid.optString(vxRailHostDCBean.getUuid()));

            switch (vxRailHostDCBean.getHealth())
            {
                case "Healthy":
                    vxRailHostDCBean.setHostHealthStatus(1);
                    break;
                case "Warning":
                    vxRailHostDCBean.setHostHealthStatus(2);
                    break;
                case "Critical":
                    vxRailHostDCBean.setHostHealthStatus(3);
                    break;
                case "Error":
                    vxRailHostDCBean.setHostHealthStatus(4);
                    break;
                default:
                    vxRailHostDCBean.setHostHealthStatus(0);
                    break;
            }

            hosts.add(vxRailHostDCBean);
        }

        diskDetails = vxRailAPIUtil.getVxRailDiskDetails();

        for(int i=0;i<diskDetails.length();i++)
        {
            VMwareVxRailDiskDCBean vxRailDiskDCBean = new VMwareVxRailDiskDCBean();

            JSONObject diskDetail = diskDetails.getJSONObject(i);

            vxRailDiskDCBean.setDiskId(diskDetail.getString("id"));
            vxRailDiskDCBean.setName("name");
            // The comparison ignores case, so "ACTIVE" or "active" gives 1 and any other state
            // gives 0.
            vxRailDiskDCBean.setDiskState(diskDetail.getString("disk_state").equalsIgnoreCase("Active") ? 1L : 0L);
            vxRailDiskDCBean.setLocid(vxRailDCBean.getLocid());
            vxRailDiskDCBean.setMid(vxRailDCBean.getMid());
            // Disks are also keyed by serial number, both for the uuid and for the cid lookup.
            vxRailDiskDCBean.setUuid(diskDetail.getString("sn"));
            vxRailDiskDCBean.setCollectionTime(vxRailDCBean.getCt());
            vxRailDiskDCBean.setDiskType(diskDetail.getString("disk_type"));
            vxRailDiskDCBean.setMaxCapacity(diskDetail.getString("capacity"));
            vxRailDiskDCBean.setProtocol(diskDetail.getString("protocol"));
            vxRailDiskDCBean.setMaxSpeed(diskDetail.getString("max_capable_speed"));
            vxRailDiskDCBean.setManufacturer(diskDetail.getString("manufacturer"));
            vxRailDiskDCBean.setDiskClaimType(diskDetail.getString("disk_claim_type"));
            vxRailDiskDCBean.setCid(diskConfigDetailsUidVsCid.optString(vxRailDiskDCBean.getUuid()));
            disks.add(vxRailDiskDCBean);
        }

        vmDetails = vxRailAPIUtil.getVxRailVMDetails();

        for(int i=0;i<vmDetails.length();i++)
        {
            VMwareVxRailVmDCBean vxRailVmDCBean = new VMwareVxRailVmDCBean();

            JSONObject vmDetail = vmDetails.getJSONObject(i);

            vxRailVmDCBean.setName(vmDetail.getString("name"));
            vxRailVmDCBean.setPowerState(vmDetail.getString("status"));
            vxRailVmDCBean.setHostName(vmDetail.getString("host"));
            vxRailVmDCBean.setLocid(vxRailDCBean.getLocid());
            vxRailVmDCBean.setMid(vxRailDCBean.getMid());
            vxRailVmDCBean.setCollectionTime(vxRailDCBean.getCt());
            // VMs have no uuid set, so their cid is looked up by VM name.
            vxRailVmDCBean.setCid(vmConfigDetailsUidVsCid.optString(vxRailVmDCBean.getName()));

            vms.add(vxRailVmDCBean);
        }

        // These are the only points where the child lists reach the shared bean.
        vxRailDCBean.setClusters(clusters);
        vxRailDCBean.setHosts(hosts);
        vxRailDCBean.setDisks(disks);
        vxRailDCBean.setVms(vms);

        // The system call comes last, so its failure still discards the collected child lists, as
        // noted above.
        JSONObject vxRailSystemDetails = vxRailAPIUtil.getVmwareVxRailSystemDetails();

        vxRailDCBean.setDescription(vxRailSystemDetails.getString("description"));
        vxRailDCBean.setVersion(vxRailSystemDetails.getString("version"));
        vxRailDCBean.setInstalledTime(vxRailSystemDetails.getLong("installed_time"));
        vxRailDCBean.setUpgradeStatus(vxRailSystemDetails.getString("upgrade_status"));
        vxRailDCBean.setNetworkConnected(vxRailSystemDetails.getBoolean("network_connected") ? "YES" : "NO");
        vxRailDCBean.setVcConnected(vxRailSystemDetails.getBoolean("vc_connected") ? "YES" : "NO");
        // The top-level bean gets a fixed uuid of "-" instead of an id from the API.
        vxRailDCBean.setUuid("-");
    }
}
