/*
 * Builds the query-string fragments and HTTP header arrays the agent sends with its server
 * requests, filling them from ServerAgentConstants, OnPremisePollerUtil and MidServerConstants.
 * Callers reach the shared instance through getInstance. Most builders are created on the first
 * call and cached in instance fields, so later calls return the same object holding the values
 * read at that first call. Each parameter fragment ends with &, which lets callers append further
 * pairs. The form pairs for data posts are static and built once when the class loads, before the
 * instance exists.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.commframework.ServerCommunicationService;
import com.calvodex.eum.agent.poller.integration.AbstractServerAgent;
import com.calvodex.eum.agent.util.MidServerConstants;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.NVPair;

// Handles all the properties while communicating with server
public class ServerCommunicationUtil {

    /**
     * Header arrays cached by getHeaders, getHeadersForRegisterAgent and
     * getDownloadRecorderHeaders; each stays null until its first call.
     */
    private NVPair[] headersPair = null;
    private NVPair[] headersPairForRA = null;
    private NVPair[] headersPairForDR = null;

    /**
     * Cached parameter builders. Each getter returns the builder itself, so anything a caller
     * appends stays in it for every later caller.
     */
    private StringBuilder params = null;
    private StringBuilder registerAgentparams = null;
    private StringBuilder configDataparams = null;
    private StringBuilder statusUpdaterParams = null;

    private static NVPair[] formPair = null;

    static {
        // Five fixed pairs for zip data posts. They use getAgentUniqueID, while the header arrays
        // use getMonAgentID for the same name.
        formPair = new NVPair[5];
        formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        formPair[1] = new NVPair("action", "DATA_COLLECTION_ZIP");
        formPair[2] = new NVPair("category", "" + ServerAgentConstants.getCategory());
        formPair[3] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());
        // bno is the build number that Util.getBuildNo derives from the agent version.
        formPair[4] = new NVPair("bno", Util.getBuildNo(ServerAgentConstants.getAgentVersion()));
    }

    /**
     * Created after the static block above, since static initializers run in source order.
     */
    private static final ServerCommunicationUtil INSTANCE = new ServerCommunicationUtil();

    public static ServerCommunicationUtil getInstance() {
        return INSTANCE;
    }

    // Returns the request params
    public StringBuilder getRequestParams() {
        // Built once: the first call yields custID=<id>&agentUniqueID=<id>&category=<n>&, and
        // every later call returns that same builder.
        if (params == null) {
            params = new StringBuilder();
            params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
            params.append("category=").append(ServerAgentConstants.getCategory()).append("&");
        }
        return params;
    }

    // Returns the headers to connect the server
    public NVPair[] getHeaders() {
        if (headersPair == null) {
            // Seven pairs: four fixed HTTP headers followed by the customer ID, the monitoring
            // agent ID and the category.
            headersPair = new NVPair[7];
            headersPair[0] = new NVPair("Pragma", "no-cache");
            headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
            headersPair[2] = new NVPair("Connection", "Keep-Alive");
            headersPair[3] = new NVPair("Accept-Language", "en-us");
            // Identity values are read only on the first call, so a later change to the customer
            // ID is not reflected here.
            headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPair[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
        }
        return headersPair;
    }

    // Returns the formPair which is used for data post to server
    public static NVPair[] getFormPair() {
        // Returns the shared array itself, so changes to its elements are seen by every later
        // caller.
        return formPair;
    }

    // Returns the download recorder request Params
    public StringBuilder getDownloadRecorderParams(String action) {
        // Same as the two-argument form with isMigration false.
        return getDownloadRecorderParams(action, false);
    }

    // Returns the download recorder request Params
    public StringBuilder getDownloadRecorderParams(String action, boolean isMigration) {
        // Unlike the other builders, this one is rebuilt on each call because the action decides
        // the tail of the string.
        StringBuilder downloadRecorderParams = new StringBuilder();
        downloadRecorderParams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        downloadRecorderParams.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
        downloadRecorderParams.append("platform=").append(ServerAgentConstants.getAgentPlatform()).append("&");
        // bit size and jre version parameters

        downloadRecorderParams.append("bitsize=").append(System.getProperty("sun.arch.data.model")).append("&");
        downloadRecorderParams.append("jreversion=").append(System.getProperty("java.version")).append("&");

        // action must be non-null, since equals is called on it. Each recognised action adds its
        // own t value and flags, and any unrecognised action falls through to t=jreupdate.
        if (action.equals("PATCH_UPDATE_PROBE")) {
            downloadRecorderParams.append("t=patchupdateprobe").append("&");
        } else if (action.equals("NETWORK_MIB_UPLOAD")) {
            downloadRecorderParams.append("t=networkmibupload").append("&");
        } else if (action.equals("1500")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("networkpollerupgrade=true").append("&");
            downloadRecorderParams.append("isMigration=").append(isMigration).append("&");
        } else if (action.equals("1510")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("networkopmupgrade=true").append("&");
        } else if (action.equals("1600")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("rbmpollerupgrade=true").append("&");
        } else if (action.equals("1610")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("rbmmoduleupgrade=true").append("&");
            // Both 1610 and 1620 send the browser and template versions held in static fields of
            // ServerCommunicationService, read at call time, so their current values are sent.
            downloadRecorderParams.append("rbmbrowserversion=" + ServerCommunicationService.latestBrowserVersion).append("&");
            downloadRecorderParams.append("dockerversion=" + ServerCommunicationService.latestRBMTemplateVersion).append("&");
            downloadRecorderParams.append("pollerversion=" + ServerAgentConstants.getAgentVersion()).append("&");
        } else if (action.equals("1620")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("rbmmodulestatus=true").append("&");
            downloadRecorderParams.append("rbmbrowserversion=" + ServerCommunicationService.latestBrowserVersion).append("&");
            downloadRecorderParams.append("dockerversion=" + ServerCommunicationService.latestRBMTemplateVersion).append("&");
            downloadRecorderParams.append("pollerversion=" + ServerAgentConstants.getAgentVersion()).append("&");
        } else if (action.equals("1621")) {
            // This action adds only getProbeDetails and no t parameter.
            downloadRecorderParams.append("getProbeDetails=true").append("&");
        } else if (action.equals("INITIATE_AGENT_UPGRADE")) {
            downloadRecorderParams.append("t=" + "updateprobe").append("&");
        } else if (action.equals("INITIATE_STABLE_AGENT_UPGRADE")) {
            downloadRecorderParams.append("t=" + "updateprobe").append("&");
            downloadRecorderParams.append("upgradeType=stable").append("&");
        } else if (action.equals("INSTALL_SERVER_MONITOR")) {
            downloadRecorderParams.append("t=installserveragent").append("&");
        } else if (action.equals("DEPLOY_MID_SERVER")) {
            downloadRecorderParams.append("t=deployMidServer").append("&");
        } else {
            downloadRecorderParams.append("t=jreupdate").append("&");
        }
        return downloadRecorderParams;
    }

    // Returns the register agent params, similar to getRequestParams()
    public StringBuilder getRegisterAgentParams() {
        // Built once with identity, host, OS, version and install-directory details. The optional
        // pairs below appear only when their source value is non-null or the resource type
        // matches.
        if (registerAgentparams == null) {
            registerAgentparams = new StringBuilder("");
            registerAgentparams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            registerAgentparams.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
            registerAgentparams.append("category=").append(ServerAgentConstants.getCategory()).append("&");
            registerAgentparams.append("monagentDNS=").append(ServerAgentConstants.getHostName()).append("&");
            registerAgentparams.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr()).append("&");
            registerAgentparams.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails()).append("&");
            registerAgentparams.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");
            registerAgentparams.append("agentOSFlavour=").append(ServerAgentConstants.getAgentOSFlavour()).append("&");
            registerAgentparams.append("jreversion=").append(System.getProperty("java.version")).append("&");
            registerAgentparams.append("installedDirectory=").append(System.getProperty("eum.home")).append("&");
            // Mid-server pollers also send their port and group key, plus the app-log port when it
            // is non-null.
            if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
                registerAgentparams.append("resourceType=").append(OnPremisePollerUtil.getResourceType()).append("&");
                registerAgentparams.append("midServerPort=").append(MidServerConstants.getMidServerPort()).append("&");
                registerAgentparams.append("midServerGroupKey=").append(MidServerConstants.getMidServerGroupKey()).append("&");
                if(MidServerConstants.getAppLogPort() != null){
                    registerAgentparams.append("midServerAppLogPort=").append(MidServerConstants.getAppLogPort()).append("&");
                }
            }
            // deepDiscovery and pollerGroupKey are skipped when null, so the server sees the
            // parameter absent rather than the text null.
            if(ServerAgentConstants.isPollerDeepDiscoveryEnabled() != null){
                registerAgentparams.append("deepDiscovery=").append(ServerAgentConstants.isPollerDeepDiscoveryEnabled()).append("&");
            }
            if(ServerAgentConstants.getPollerGroupKey() != null){
                registerAgentparams.append("pollerGroupKey=").append(ServerAgentConstants.getPollerGroupKey()).append("&");
            }
            try {
                /*
                 * Add the integrated server agent's unique ID when the server agent
                 * is installed and the server monitor installation is enabled.
                 */
		if (AbstractServerAgent.getInstance().isAgentInstalled() && ServerAgentConstants.getInstallServerMonitor().equals( Boolean.TRUE.toString())) {
                    // Server Agent is installed.
                    String serverUniqueID = AbstractServerAgent.getInstance().getAgentUniqueID();
                    if(serverUniqueID != null)
                        registerAgentparams.append("integratedAgentId=").append(serverUniqueID).append("&");
                }
            } catch (Exception e) {
                // A failure while querying the integrated agent is printed, and the builder is
                // still cached and returned without integratedAgentId.
                e.printStackTrace();
            }
        }
        return registerAgentparams;
    }

    // Returns the config data request params which is similar to getRequestParams()
    public StringBuilder getConfigDataParams() {
        // Cached like the others, so the t timestamp and poller process ID are those read on the
        // first call and are not refreshed on later calls.
        if (configDataparams == null) {
            configDataparams = new StringBuilder("");
            configDataparams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            configDataparams.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
            configDataparams.append("category=").append(ServerAgentConstants.getCategory()).append("&");
            configDataparams.append("pollerPID=").append(OnPremisePollerUtil.getOnPremisePollerProcessID()).append("&");
            configDataparams.append("hostname=").append(ServerAgentConstants.getHostName()).append("&");
            configDataparams.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr()).append("&");
            configDataparams.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails()).append("&");
            configDataparams.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");
            configDataparams.append("agentOSFlavour=").append(ServerAgentConstants.getAgentOSFlavour()).append("&");
            configDataparams.append("jreversion=").append(System.getProperty("java.version")).append("&");
            configDataparams.append("bno=").append(Util.getBuildNo(ServerAgentConstants.getAgentVersion())).append("&");
            configDataparams.append("t=").append(System.currentTimeMillis()).append("&");
            // Unlike the register params, mid-server config data leaves out the group key.
            if (OnPremisePollerUtil.getResourceType().equals("MID_SERVER")) {
                configDataparams.append("resourceType=").append(OnPremisePollerUtil.getResourceType()).append("&");
                configDataparams.append("midServerPort=").append(MidServerConstants.getMidServerPort()).append("&");
                if(MidServerConstants.getAppLogPort() != null)
                        configDataparams.append("midServerAppLogPort=").append(MidServerConstants.getAppLogPort()).append("&");
            }
        }
        return configDataparams;
    }

    // Returns the headers to register the poller
    public NVPair[] getHeadersForRegisterAgent() {
        if (headersPairForRA == null) {
            // Eleven pairs: the same first seven as getHeaders, except that Accept leaves out
            // application/zip, followed by host name, local IP, OS details and OS flavour.
            headersPairForRA = new NVPair[11];
            headersPairForRA[0] = new NVPair("Pragma", "no-cache");
            headersPairForRA[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            headersPairForRA[2] = new NVPair("Connection", "Keep-Alive");
            headersPairForRA[3] = new NVPair("Accept-Language", "en-us");
            headersPairForRA[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPairForRA[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPairForRA[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            headersPairForRA[7] = new NVPair("monagentDNS", ServerAgentConstants.getHostName());
            headersPairForRA[8] = new NVPair("IpAddress", ServerAgentConstants.getLocalIpAddr());
            // Prefixing with an empty string turns a null from these getters into the text null in
            // the header value.
            headersPairForRA[9] = new NVPair("agentdetails", "" + ServerAgentConstants.getAgentOSDetails());
            headersPairForRA[10] = new NVPair("agentOSFlavour", "" + ServerAgentConstants.getAgentOSFlavour());
        }
        return headersPairForRA;
    }

    // Returns the headers to connect the server for downlaod recorder
    public NVPair[] getDownloadRecorderHeaders() {
        if (headersPairForDR == null) {
            // Same seven pairs as getHeaders, held in their own array, so changing one array does
            // not affect the other.
            headersPairForDR = new NVPair[7];
            headersPairForDR[0] = new NVPair("Pragma", "no-cache");
            headersPairForDR[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
            headersPairForDR[2] = new NVPair("Connection", "Keep-Alive");
            headersPairForDR[3] = new NVPair("Accept-Language", "en-us");
            headersPairForDR[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPairForDR[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPairForDR[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
        }
        return headersPairForDR;
    }
}
