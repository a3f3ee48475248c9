/*
 * Builds the request parameters and HTTP headers the agent sends to its server, filling each from
 * ServerAgentConstants and JVM system properties. One shared instance from getInstance holds query
 * strings and header arrays that are built on the first call and then returned unchanged, so later
 * changes in ServerAgentConstants are not picked up; only getDownloadRecorderParams builds a fresh
 * string on each call. Query strings take the form name=value& with a trailing ampersand, and
 * values are appended as they are, while the static form pairs are fixed once when the class
 * loads.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.NVPair;

public class ServerCommunicationUtil {

	/**
	 * Each cached field stays null until its getter first runs, and the same object is then handed
	 * to every caller, so an array slot or text a caller changes is seen by all later callers.
	 */
	private NVPair[] headersPair = null;
	private NVPair[] headersPairForRA = null;
	private NVPair[] headersPairForDR = null;
	private StringBuilder params = null;
	private StringBuilder registerAgentparams = null;
	private StringBuilder configDataparams =null;
	/**
	 * Replaced with a new builder on every call to getDownloadRecorderParams, unlike the other
	 * cached builders.
	 */
	private StringBuilder downloadRecorderParams = null;
	private StringBuilder statusUpdaterParams = null;
	/**
	 * Five fixed form fields, filled by the static block below and shared by every caller through
	 * getFormPair.
	 */
	private static NVPair formPair[] = new NVPair[5];
	
	private static final ServerCommunicationUtil THIZ = new ServerCommunicationUtil();

	static {
		formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
		formPair[1] = new NVPair("action", "DATA_COLLECTION_ZIP");
		// Concatenating with an empty string turns the category into text whatever its type, and a
		// null becomes the text null.
		formPair[2] = new NVPair("category", ""
				+ ServerAgentConstants.getCategory());
		formPair[3] = new NVPair("agentUniqueID", ""
				+ ServerAgentConstants.getAgentUniqueID());
		formPair[4] = new NVPair("bno", Util.getBuildNo(ServerAgentConstants.getAgentVersion()));
	}
	
	public static ServerCommunicationUtil getInstance(){
		return THIZ;
	}
	
	/**
	 * Uses getMonAgentID for agentUniqueID, whereas the registration and config strings use
	 * getAgentUniqueID; for example customer C, agent A and category 2 give
	 * custID=C&agentUniqueID=A&category=2&.
	 */
	public StringBuilder getRequestParams() {
		if (params == null) {
			params = new StringBuilder();
			params.append("custID=").append(
					ServerAgentConstants.getCustomerID()).append("&");// custID
			params.append("agentUniqueID=").append(
					ServerAgentConstants.getMonAgentID()).append("&");// agentUniqueID
			params.append("category=").append(
					ServerAgentConstants.getCategory()).append("&");// category

		}
		return params;
	}

	public NVPair[] getHeaders() {
		if (headersPair == null) {
			headersPair = new NVPair[7];
			headersPair[0] = (new NVPair("Pragma", "no-cache"));
			headersPair[1] = (new NVPair(
					"Accept",
					"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8"));
			headersPair[2] = (new NVPair("Connection", "Keep-Alive"));
			headersPair[3] = (new NVPair("Accept-Language", "en-us"));
			headersPair[4] = (new NVPair("custID", ServerAgentConstants
					.getCustomerID()));
			headersPair[5] = (new NVPair("agentUniqueID",
					ServerAgentConstants.getMonAgentID()));
			headersPair[6] = (new NVPair("category", ""
					+ ServerAgentConstants.getCategory()));

		}
		return headersPair;
	}
	
	/**
	 * Returns the static array itself, built at class load, so its values reflect
	 * ServerAgentConstants as they were at that time.
	 */
	public static NVPair[] getFormPair() {
		return formPair;
	}

	public StringBuilder getDownloadRecorderParams(final String action){
	
		return getDownloadRecorderParams(action, false);
	}
	
	/**
	 * The action picks the t value. PATCH_UPDATE_PROBE, NETWORK_MIB_UPLOAD and
	 * INSTALL_SERVER_MONITOR each get their own value, the numeric codes and the two upgrade
	 * actions send t=updateprobe plus at most two extra flags, and any other action falls back to
	 * t=jreupdate; action must not be null because equals is called on it.
	 */
	public StringBuilder getDownloadRecorderParams(final String action, final boolean isMigration) {
		downloadRecorderParams = new StringBuilder();
		downloadRecorderParams.append("custID=")
				.append(ServerAgentConstants.getCustomerID()).append("&");// custID
		downloadRecorderParams.append("agentUniqueID=")
				.append(ServerAgentConstants.getMonAgentID()).append("&");// agentUniqueID
		downloadRecorderParams.append("platform=")
				.append(ServerAgentConstants.getAgentPlatform()).append("&");// platform
		// Reports the JVM data model from sun.arch.data.model; if the property is absent, the text
		// null is appended.
		downloadRecorderParams.append("bitsize=")
				.append(System.getProperty("sun.arch.data.model")).append("&");
		downloadRecorderParams.append("jreversion=")
				.append(System.getProperty("java.version")).append("&");// jreversion
		if (action.equals("PATCH_UPDATE_PROBE")) {
			downloadRecorderParams.append("t=patchupdateprobe").append("&");// t
		} else if (action.equals("NETWORK_MIB_UPLOAD")){
			downloadRecorderParams.append("t=networkmibupload").append("&");
		} else if (action.equals("1500")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
			downloadRecorderParams.append("networkpollerupgrade=true")
					.append("&");
			downloadRecorderParams.append("isMigration=")
					.append(isMigration)
					.append("&");
		} else if (action.equals("1510")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
			downloadRecorderParams.append("networkopmupgrade=true")
					.append("&");
		} else if (action.equals("1600")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
			downloadRecorderParams.append("rbmpollerupgrade=true")
					.append("&");
		} else if (action.equals("1610")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
			downloadRecorderParams.append("rbmmoduleupgrade=true")
					.append("&");
		} else if(action.equals("INITIATE_AGENT_UPGRADE")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
		} else if(action.equals("INITIATE_STABLE_AGENT_UPGRADE")) {
			downloadRecorderParams.append("t=updateprobe").append("&");
			downloadRecorderParams.append("upgradeType=stable").append("&");
		} else if (action.equals("INSTALL_SERVER_MONITOR")) {
			downloadRecorderParams.append("t=installservermon").append("&");
		} else {
			downloadRecorderParams.append("t=jreupdate").append("&");// t
		}

		return downloadRecorderParams;

	}

	/**
	 * The registration string carries host, address, OS and version details; the deep discovery
	 * and poller group fields are appended only when their values are non-null, so whether they
	 * appear is fixed by what ServerAgentConstants returns on the first call.
	 */
	public StringBuilder getRegisterAgentParams() {

		if (registerAgentparams == null) {
			registerAgentparams = new StringBuilder("");
			registerAgentparams.append("custID=").append(
					ServerAgentConstants.getCustomerID()).append("&");// custID
			registerAgentparams.append("agentUniqueID=").append(
					ServerAgentConstants.getAgentUniqueID()).append("&");// agentUniqueID
			registerAgentparams.append("category=").append(
					ServerAgentConstants.getCategory()).append("&");// category
			registerAgentparams.append("monagentDNS=").append(
					ServerAgentConstants.getHostName()).append("&");// monagentDNS
			registerAgentparams.append("IpAddress=").append(
					ServerAgentConstants.getLocalIpAddr()).append("&");// IpAddress
			registerAgentparams.append("agentdetails=").append(
					ServerAgentConstants.getAgentOSDetails()).append("&");// agentdetails
			registerAgentparams.append("agentVersion=").append(
					ServerAgentConstants.getAgentVersion()).append("&");// agentVersion
			registerAgentparams.append("agentOSFlavour=").append(
					ServerAgentConstants.getAgentOSFlavour()).append("&");// agentOSFlavour
			registerAgentparams.append("jreversion=")
					.append(System.getProperty("java.version")).append("&");// jreversion

			if (ServerAgentConstants.isPollerDeepDiscoveryEnabled() != null) {
				registerAgentparams.append("deepDiscovery=")
						.append(ServerAgentConstants
								.isPollerDeepDiscoveryEnabled()).append("&");// deepDiscovery
			}
			if (ServerAgentConstants.getPollerGroupKey() != null) {
				registerAgentparams.append("pollerGroupKey=")
						.append(ServerAgentConstants.getPollerGroupKey())
						.append("&");// pollerGroupKey
			}
		}
		return registerAgentparams;

	}

	/**
	 * Like the registration string, but adds the on-premise poller process ID and the build number
	 * derived from the agent version, and sends the host name as hostname rather than monagentDNS.
	 */
	public StringBuilder getConfigDataParams(){
		
		if(configDataparams == null){
			configDataparams = new StringBuilder("");
			configDataparams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");//custID
			configDataparams.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");//agentUniqueID
			configDataparams.append("category=").append(ServerAgentConstants.getCategory()).append("&");//category
			configDataparams.append("pollerPID=").append(OnPremisePollerUtil.getOnPremisePollerProcessID()).append("&");
			configDataparams.append("hostname=").append(ServerAgentConstants.getHostName()).append("&");//hostname
			configDataparams.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr()).append("&");//IpAddress
			configDataparams.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails()).append("&");//agentdetails
			configDataparams.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");//agentVersion
			configDataparams.append("agentOSFlavour=").append(ServerAgentConstants.getAgentOSFlavour()).append("&");//agentOSFlavour
			configDataparams.append("jreversion=").append(System.getProperty("java.version")).append("&");//jreversion
			configDataparams.append("bno=").append(Util.getBuildNo(ServerAgentConstants.getAgentVersion())).append("&");
		}
		return configDataparams;
	}
	
	/**
	 * The registration headers repeat the identity and host details of the registration string
	 * and, unlike the other header sets, leave application/zip out of Accept.
	 */
	public NVPair[] getHeadersForRegisterAgent() {
		if (headersPairForRA == null) {
			headersPairForRA = new NVPair[11];
			headersPairForRA[0] = (new NVPair("Pragma", "no-cache"));
			headersPairForRA[1] = (new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
			headersPairForRA[2] = (new NVPair("Connection", "Keep-Alive"));
			headersPairForRA[3] = (new NVPair("Accept-Language", "en-us"));
			headersPairForRA[4] = (new NVPair("custID", ServerAgentConstants
					.getCustomerID()));
			headersPairForRA[5] = (new NVPair("agentUniqueID",
					ServerAgentConstants.getMonAgentID()));
			headersPairForRA[6] = (new NVPair("category", ""
					+ ServerAgentConstants.getCategory()));
			headersPairForRA[7] = (new NVPair("monagentDNS",
					ServerAgentConstants.getHostName()));
			headersPairForRA[8] = (new NVPair("IpAddress",
					ServerAgentConstants.getLocalIpAddr()));
			headersPairForRA[9] = (new NVPair("agentdetails", ""
					+ ServerAgentConstants.getAgentOSDetails()));
			headersPairForRA[10] = (new NVPair("agentOSFlavour", ""
					+ ServerAgentConstants.getAgentOSFlavour()));

		}
		return headersPairForRA;
	}

	/**
	 * Holds the same seven headers as getHeaders but in its own array, so changing one cached set
	 * does not affect the other.
	 */
	public NVPair[] getDownloadRecorderHeaders() {
		if (headersPairForDR == null) {
			headersPairForDR = new NVPair[7];
			headersPairForDR[0] = (new NVPair("Pragma", "no-cache"));
			headersPairForDR[1] = (new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8"));
			headersPairForDR[2] = (new NVPair("Connection", "Keep-Alive"));
			headersPairForDR[3] = (new NVPair("Accept-Language", "en-us"));
			headersPairForDR[4] = (new NVPair("custID", ServerAgentConstants
					.getCustomerID()));
			headersPairForDR[5] = (new NVPair("agentUniqueID",
					ServerAgentConstants.getMonAgentID()));
			headersPairForDR[6] = (new NVPair("category", ""
					+ ServerAgentConstants.getCategory()));

		}
		return headersPairForDR;
	}

}
