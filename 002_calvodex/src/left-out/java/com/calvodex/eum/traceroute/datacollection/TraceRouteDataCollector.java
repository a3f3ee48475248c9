package com.calvodex.eum.traceroute.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * <code>TraceRouteDataCollector</code> collects traceroute data for a given URL of a
 * traceroute monitor from the location(agent).
 */
public class TraceRouteDataCollector implements DataCollectorInterface {
	String module = "COMMONDC";
	private String domainName 		= "";
	private Long traceRouteId 		= 0L;
	private Long locationId 		= 0L;
	private String traceRouteOutput = "";
	private int errorcode     		= 0;
	private int availability 	  	= 1;
	private String xmlResponse    	= null;
	private String probes 			= "3";
	private String packetSize 		= "40";
	
	private long collectionTime 	= 0;
	
	@Override
	public HashMap startDatacollection(Hashtable config) {
		// Taken before the config is read, so ct marks the start of the run.
		collectionTime = System.currentTimeMillis();
		setConfDetails(config);	
		HashMap dcResults  = null;
		String scriptPath = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator
				+ "executeTraceroute.sh";
		// Argument order is script, probe count, target, packet size.
		String[] parameters = new String[4];
		parameters[0] = scriptPath;
		parameters[1] = String.valueOf(probes);
		parameters[2] = domainName;
		parameters[3] = String.valueOf(packetSize);
		traceRouteOutput = getCmdExecutorOutput(parameters);
		if(traceRouteOutput != null) {
			// Newlines become <BR> so the multi-line output fits on one line in the
			// tracerouteoutput attribute.
			traceRouteOutput = traceRouteOutput.replaceAll("\n", "<BR>");				
		} else {
			// Empty rather than null, which String.valueOf would otherwise render as the text
			// "null".
			traceRouteOutput = "";
		}
		dcResults = getReponseInMap();
		return dcResults;
	}
    
	/**
	 * Runs the traceroute script and returns its formatted output.
	 * @param params script path followed by its arguments
	 * @return String, or null when there is no output
	 * */
	private String getCmdExecutorOutput(String[] params) {
    	CmdExecutor cmdExe = new CmdExecutor(params, true, traceRouteId);
    	CMDProcess cmdProcess = cmdExe.executeTask();
    	String sb = cmdProcess.getFormattedOutput();
        if (sb != null) {
            return sb.toString();
        }
        return null;
    }
	
	/** 
	 * From the configData, retrieve the monitor id, Domain Name, probes and packet size and store
	 * the values in the fields so that they can be retrieved from any methods.
	 * */
	private void setConfDetails(Hashtable config) {
		// A missing or non-numeric "mid" makes parseLong throw a NumberFormatException.
		traceRouteId  = Long.parseLong((String)config.get("mid"));
		domainName = (String)config.get("a");
		// Absent keys fall back to the "3" and "40" defaults.
		probes = config.get("probes") != null ? (String)config.get("probes") : "3";
		packetSize = config.get("packetSize") != null ? (String)config.get("packetSize") : "40";
	}
	
	/**
	 * Create a Map with the results from the DataCollection and return  the same.
	 * */
	private HashMap getReponseInMap() {
		HashMap dcResults  = null;
		dcResults = new HashMap();
		dcResults.put("xmlResponse", getResponseInXml());
		
		return dcResults;
	}
	
	/**
	 * Creates an xml response from a template with place holders.
	 * Replaces the place holders with actual values and sends the reponse.
	 * @return String
	 * */
	public  String getResponseInXml(){
		xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n";
		// ct is concatenated in directly; the other attributes are placeholders substituted below.
		xmlResponse += "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" tracerouteoutput=\"TRACEROUTE_OUTPUT\" error_code=\"ERROR_CODE\" location_Id=\"LOCATION_ID\" ct=\"" + collectionTime + "\" " +
					    ">";
		
		xmlResponse += "\n" + "</DC>";
		//Replace the place holders
		xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(traceRouteId)));
		// errorcode, availability and locationId keep their initial 0, 1 and 0 in this class.
		xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
		xmlResponse = Util.findReplace(xmlResponse, "TRACEROUTE_OUTPUT", Util.escapeXML(String.valueOf(traceRouteOutput)));
		xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
		xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));

		EUMLog.log(module, "TraceRouteId - " + traceRouteId +". XML Response from Loc(" + locationId + ") : " + xmlResponse);
		return xmlResponse;
	}
}
