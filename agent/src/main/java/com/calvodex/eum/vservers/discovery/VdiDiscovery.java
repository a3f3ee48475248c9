/*
 * Runs a VDI discovery script for one credential and turns its text output into connection
 * servers, each carrying a desktop list, stored in the single DiscoveredResources this instance
 * holds. doDiscovery qualifies the host name, records the config and poller identity, then calls
 * doHorizonViewDiscovery, which builds quoted script arguments by monitor type, runs the script
 * and hands the matched metric block to the parsers. Both parsers first cut out a section with a
 * section pattern, then walk its key/value pairs, where each "index" key starts a new bean.
 */
package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.VdiCredential;
import com.calvodex.eum.vservers.vdi.util.ScriptResponseBean;
import com.calvodex.eum.vservers.vdi.util.VDIUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class VdiDiscovery {

	/**
	 * Created once in the constructor and returned as is by getDiscoveredResources, so every
	 * doDiscovery call on this instance writes into the same object.
	 */
	private DiscoveredResources discoveredResource;
	

public VdiDiscovery() {
	super();
	 this.discoveredResource = new DiscoveredResources();
}

public DiscoveredResources getDiscoveredResources() {
	return this.discoveredResource;
}
	
	
	public void doDiscovery(DiscoveryConfiguration config) {
		VdiCredential credential=config.getVdiCredential();
		// A name with more than one dot counts as fully qualified; otherwise the domain is
		// appended. With domain "corp.local", "cs01" becomes "cs01.corp.local", "cs01.corp.local"
		// is kept, and "cs01.corp" (one dot) becomes "cs01.corp.corp.local".
		boolean isFqdn= credential.getHostName().chars().filter(ch -> ch == '.').count()>1;
		credential.setHostName(isFqdn?credential.getHostName():(credential.getHostName()+"."+credential.getDomain()));
		config.setVdiCredential(credential);
	
		discoveredResource.setDiscoveryConfig(config);
		this.discoveredResource.setPollerId(ServerAgentConstants.getAgentUniqueID());
		this.discoveredResource.setPollerVersion(ServerAgentConstants.getAgentVersion());
		doHorizonViewDiscovery(config);
		
	}

	
	
	
	/**
	 * Monitor types other than the two cases leave args null, and that null is passed to
	 * executeScript.
	 */
	@SuppressWarnings("incomplete-switch")
	public void doHorizonViewDiscovery(DiscoveryConfiguration config) {
		String args = null;
		VdiCredential credential=config.getVdiCredential();
		switch (config.getDiscoveringMonitorType()) {
		
	  case "HORIZONVIEW":
		  // Each value is escaped, wrapped in single quotes and separated by a space, giving four
		  // positional script arguments; CONNECTIONSERVER adds the credential name as a fifth.
		  args = "'"+VDIUtil.escapePowerShellArg(credential.getHostName()) + "' '" +   VDIUtil.escapePowerShellArg(credential.getDomain())+ "' '" +   VDIUtil.escapePowerShellArg(credential.getUserName())+ "' '" +   VDIUtil.escapePowerShellArg(credential.getPassword())+ "'";
				break;
	  
	  case "CONNECTIONSERVER":
		  args = "'"+VDIUtil.escapePowerShellArg(credential.getHostName()) + "' '" +   VDIUtil.escapePowerShellArg(credential.getDomain())+ "' '" +   VDIUtil.escapePowerShellArg(credential.getUserName())+ "' '" +   VDIUtil.escapePowerShellArg(credential.getPassword()) + "' '"+
					VDIUtil.escapePowerShellArg(credential.getName())+ "'";
				break;
	  
		}
		ScriptResponseBean discoveryScriptResponse = VDIUtil.executeScript(VDIUtil.VDI_DISCOVERY_SCRIPT_PATH, args);
		if(discoveryScriptResponse.getExceptionMessage()==null || discoveryScriptResponse.getResponse().isError()) {
              Matcher metricMatcher = VDIUtil.METRIC_RESULT_PATTERN.matcher(discoveryScriptResponse.getResponse().getCommandOutput());
			  // When no metric block matches, an empty string goes on, which parses to no
			  // connection servers.
			  String metricOutput = metricMatcher.find() ? metricMatcher.group() : "";
			EUMLog.log("DEBUG", "VdiDiscovery: Metric Output=" + metricOutput);
			if (!VDIUtil.isConnectionFailure(metricOutput)) {
				List<ConnectionServerBean> connectionServers = fetchVdiDiscoveryConnectionServers(metricOutput);
				// An empty result leaves whatever connection servers the holder already had.
				if(!connectionServers.isEmpty())
				discoveredResource.setConnectionServers(connectionServers);
			}
		}

	}
		
			  /**
			   * Pairs are consumed in order: for "index:0, Id:a, Name:s1, index:1, Id:b" the first
			   * bean is added when the second index appears, and the last one after the loop,
			   * giving two beans. Keys other than Id, Name and Fqhn are ignored.
			   */
			  private List<ConnectionServerBean> fetchVdiDiscoveryConnectionServers(String metricOutput) {
	Matcher summaryMatcher = VDIUtil.HORIZONVIEW_CONNECTIONSERVER_PATTERN.matcher(metricOutput);
	String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
	Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);
	List<ConnectionServerBean> connectionServers = new LinkedList<>();
	ConnectionServerBean connectionServer = null;
    while (matcher.find()) {
		String key = matcher.group(1), value = matcher.group(2);
		if ("index".equals(key)) {
			if (connectionServer != null)
				connectionServers.add(connectionServer);
			connectionServer = new ConnectionServerBean();
			continue;
		}
		switch (key) {
			case "Id":
				connectionServer.setConnectionServerId(value);
				break;
			case "Name":
				connectionServer.setConnectionServerUniqueName(value);
				break;
			case "Fqhn":
				connectionServer.setConnectionHostName(value);
				break;
		}
		// Desktops are parsed from the whole metric output rather than from this server's pairs,
		// so every connection server gets a list built from the same desktop section, rebuilt
		// after each pair.
		connectionServer.setVirtualDesktops(fetchVdiDiscoveryVirtualDesktops(metricOutput));
		}
	if (connectionServer != null)
		connectionServers.add(connectionServer);
	return connectionServers;
}
	
	/**
	 * Same index-driven grouping as the connection-server parser, keeping only the Id and Name
	 * keys of each desktop.
	 */
	private List<VirtualDesktopBean> fetchVdiDiscoveryVirtualDesktops(String metricOutput) {
	Matcher summaryMatcher = VDIUtil.HORIZONVIEW_DESKTOP_PATTERN.matcher(metricOutput);
	String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
	Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);
	List<VirtualDesktopBean> desktops = new LinkedList<>();
    VirtualDesktopBean desktop = null;
    while (matcher.find()) {
		String key = matcher.group(1), value = matcher.group(2);
		if ("index".equals(key)) {
			if (desktop != null)
				desktops.add(desktop);
			desktop = new VirtualDesktopBean();
			continue;
		}
		switch (key) {
			case "Id":
				desktop.setDesktopId(value);
				break;
			case "Name":
				desktop.setDesktopUniqueName(value);
				break;
		}
	}
	if (desktop != null)
		desktops.add(desktop);
	return desktops;
}
	
}
