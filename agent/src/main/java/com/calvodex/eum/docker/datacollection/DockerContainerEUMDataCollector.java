/*
 * Collects data for a single container. It connects through the inherited connectToDocker and
 * inspects the container. If the container is down, it replaces the attributes with an error set;
 * otherwise it fetches the container's stats. The final dcAttributeMap is turned into an XML
 * response. containerId comes from props "resourcename" and fills the query templates in
 * inspectContainer and getContainerStats, so it is set before either runs, and the connection is
 * closed in finally.
 */
package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Hashtable;

public class DockerContainerEUMDataCollector extends DockerEUMDataCollector implements DataCollectorInterface {

	/**
	 * Put into the query templates with replaceAll, so a "$" or "\" in the id would be read as a
	 * replacement group or escape.
	 */
	private String containerId = "";
	@Override
    public HashMap startDatacollection(Hashtable props) {

		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		
		try {
			containerId = (String) props.get("resourcename");
			connectToDocker(props);
			EUMLog.log("DEBUG", "Docker Container datacollection started for container Id " + containerId + " with "
					+ props.get("HostName") + ":" + props.get("Port"));

			// "passed" is written only after a ping below status 400; otherwise dcAttributeMap
			// already holds the error keys from connectToDocker.
			if (props.containsKey("authentication") && props.get("authentication").equals("passed")) {

				inspectContainer();
				// With no State entry after inspecting, the container is reported through the
				// fixed not-running attribute set.
				if (dcAttributeMap.containsKey("State")) {

					String state = dcAttributeMap.get("State");
					String errorCode = dcAttributeMap.get("ExitCode");
					String errorMsg = dcAttributeMap.get("Error");

					// Down when the state is one of four names, or when ExitCode exists and is not
					// "0"; for example State "Running" with ExitCode "137" is treated as down.
					if (state.equals("Unknown") || state.equals("Exited") || state.equals("Dead")|| state.equals("OOMKilled") || (dcAttributeMap.containsKey("ExitCode") && (!errorCode.equals("0")))) {
						String errMgs = "Container Down as the state is " + state + " with ExitCode "+errorCode;
						String hostName = dcAttributeMap.get("Hostname");
						String image = dcAttributeMap.get("Image");
						// "Unknown" is reported as "Exited".
						if (state.equals("Unknown")) {
							state = "Exited";
						}
						
						// Replacing the map drops every other inspected attribute, and Hashtable
						// rejects null values, hence the null checks on the kept ones.
						dcAttributeMap = new Hashtable();
						dcAttributeMap.put("script_availability", "1");
						dcAttributeMap.put("script_message", errMgs);
						dcAttributeMap.put("script_code", "error");
						dcAttributeMap.put("custom_dc_error_message", errMgs);
						dcAttributeMap.put("custom_dc_error_code", "error");
						if (image != null) dcAttributeMap.put("Image", image);
						if (hostName != null) dcAttributeMap.put("Hostname", hostName);
						dcAttributeMap.put("State", state);
						if (errorCode != null) dcAttributeMap.put("ExitCode", errorCode);
						if (errorMsg != null) dcAttributeMap.put("Error", errorMsg);
						
					} else {
						
						/* Retrieving Stats details only if the container specified is Up state */				
						getContainerStats();
						if (!dcAttributeMap.containsKey("ProcessorCount")) {
							
							/* If the processor count is not available then hardcoding the count as 1 */
							dcAttributeMap.put("ProcessorCount", "1");
						}
					}

				} else {

					dcAttributeMap = getMonitorDownStatus();

				}
			} else {

				// The error keys from connectToDocker stay, and State is added beside them.
				dcAttributeMap.put("State", "Stopped");
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (conHandler != null) {
				conHandler.disConnect(props);
			}
		}
		// The XML is built even after an exception, from whatever dcAttributeMap holds at that
		// point.
		xmlCreator.setDCAttributes(dcAttributeMap);

		HashMap<String, String> toRet = new HashMap<String, String>();
		toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
		return toRet;
	}

	/**
	 * Same five keys as a failed connect, but with a fixed message key instead of a runtime
	 * message.
	 */
	private Hashtable getMonitorDownStatus() {

		Hashtable toReturn = new Hashtable();
		toReturn.put("script_availability", "1");
		toReturn.put("script_message", "am.docker.container.notRunning.msg");
		toReturn.put("script_code", "error");
		toReturn.put("custom_dc_error_message", "am.docker.container.notRunning.msg");
		toReturn.put("custom_dc_error_code", "error");

		return toReturn;
	}

	protected void getContainerStats() {
		String url="";
		try {

			url = DockerUtil.getQueryString("CONTAINER_STATISTICS");
			url = url.replaceAll("<ContainerId>", containerId);
			EUMLog.log("DEBUG", "Docker Container datacollection started for stats with URL :" + url);
			String response = conHandler.getResponse(url);
			// The parsed stats are added to dcAttributeMap, which still holds the inspect
			// attributes.
			DockerUtil.appendValues("CONTAINER_STATISTICS", response, dcAttributeMap);
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "Docker Container, could not get contianer stats with URL :" + url);
		}
		
	}
	
	protected void inspectContainer() {
		
		String url="";
		try {
			
			url = DockerUtil.getQueryString("CONTAINER_INSPECT");
			url = url.replaceAll("<ContainerId>", containerId);
			String response = conHandler.getResponse(url);
			// The inspect output is parsed with the CONTAINER_CONF mapping, not under its query
			// name.
			DockerUtil.appendValues("CONTAINER_CONF", response, dcAttributeMap);
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "Docker Container, could not get inspect container output with URL :" + url);
		}
	}
	

}
