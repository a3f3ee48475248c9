/*
 * Turns mtr-style text reports, whose hop lines look like "3.|-- name (ip) loss sent last avg best
 * worst stdev", into a graph of hop nodes and of links between consecutive hops. Each constructor
 * runs the whole pipeline once. init resets the node and link lists and applies config.
 * validateAndParse adds a synthetic source node for the location and then one node per hop line,
 * and process merges nodes by name, assigns ids and chains links. The list constructors then
 * number links and compute per-location delays, while the single-report constructor packs the
 * nodes into a JSON array; clear then drops the id lookup.
 */
package com.calvodex.eum.mtr.util;

import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTRParser {
	private static Logger logger = Logger.getLogger("COMMONDC");
	/**
	 * Shared graph built across all parsed locations: key "nodes" holds node maps in insertion
	 * order and key "links" holds link maps, each with string "source" and "target" node ids.
	 */
	private HashMap<String, ArrayList<HashMap<String, Object>>> netPathJson = new HashMap<String, ArrayList<HashMap<String, Object>>>();
	/**
	 * Maps each node id to the first map created for that name; link delay lookups depend on it,
	 * so it must stay filled until setLinkIdAndcalculateLinkDelay has run.
	 */
	private HashMap<String, Object> nodeIdVsDetailsMap = new HashMap<String, Object>();
	/**
	 * Result of the single-report constructor: location fields plus "parsedMtr", the node list as
	 * a JSONArray.
	 */
	private HashMap<String, Object> parsedMtrMap = new HashMap<String, Object>();
	/**
	 * Used as a regular expression by String.split to break the report into lines.
	 */
	private String outputDelimiter = "<BR>";
	/**
	 * Regex for splitting one hop line into columns; runs of whitespace collapse into one
	 * separator.
	 */
	private String metricsDelimiter = "\\s+";
	private static String noResponseString = "???";
	private String noResponseNodeName = "Unidentifiable Node";
	/**
	 * Lines starting with any of these prefixes are header lines and are not parsed as hops.
	 */
	private String[] parseIgnoreList = {"Start:", "HOST:"};
	/**
	 * Node names that are always added as new nodes and never merged with an earlier node of the
	 * same name.
	 */
	private String[] uniqueNodesIgnoreList = {"???", "Internal"};
	/**
	 * Synthetic hop line that getHopDetails parses like a real hop to create each location's
	 * source node; it yields nine columns, all metrics zero.
	 */
	private String sourceNode = "0.|-- source 0.0% 0 0 0 0 0 0";
	/**
	 * A report counts as parsable only if it contains this text anywhere.
	 */
	private static String successfulResponseString = "Start:";
	private String mtrDetailsKey = "mtrDetails";
	/**
	 * When true, every hop becomes its own node even if its name was already seen.
	 */
	private Boolean ignoreNodeUniqueness = false;
	/**
	 * When true, nodes are still built but no links are created.
	 */
	private Boolean skipNetPathGeneration = false;

	/**
	 * Parses one report whose text and location fields come from parseConfig. Any exception is
	 * logged at INFO and swallowed, so parsedMtrMap may be partly filled or empty.
	 */
	public MTRParser(HashMap parseConfig){
		String mtrOutput = null;
		String locationName = null;
		String locationId = null;
		String locationIP = null;
		String locationASN = null;
		String locationUrl = null;
		String targetIP = null;
		String targetASN = null;
		try {
			mtrOutput = (String) parseConfig.get("mtrOutput");			
			locationName = (String) parseConfig.get("locationName");		
			locationIP = (String) parseConfig.get("locationIP");
			locationASN = (String) parseConfig.get("locationASN");
			targetIP = (String) parseConfig.get("targetIP");
			targetASN = (String) parseConfig.get("targetASN");
			// init must run before parsing so the node and link lists exist and config overrides
			// such as the delimiter are already applied.
			init(parseConfig);
			validateAndParse(mtrOutput, locationName, locationIP, locationASN, targetIP, targetASN);
			parsedMtrMap.put("locationName", locationName);
			parsedMtrMap.put("locationId", parseConfig.get("locationId"));
			parsedMtrMap.put("locationIP", locationIP);
			parsedMtrMap.put("locationASN", locationASN);
			parsedMtrMap.put("locationUrl", parseConfig.get("locationUrl"));
			// Converts the nodes after parsing is complete; link ids and link delays are not
			// computed on this path.
			parsedMtrMap.put("parsedMtr", getParsedMtrInJson());
			clear();
		}  catch (Exception e) {
			logger.log(Level.INFO, Util.getStackTrace(e));
		} 
	}
	
	/**
	 * Builds a net path from a list of per-location Properties using the default configuration.
	 */
	public MTRParser(ArrayList locationRcaArray) {
		try {
			generateNetPath(locationRcaArray, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO, Util.getStackTrace(e));
		}
	}
	/**
	 * Same as the list constructor above, but inputConfig can override the details key,
	 * delimiters, ignore list and flags.
	 */
	public MTRParser(ArrayList locationRcaArray, HashMap<String, Object> inputConfig) { 
		try {
			generateNetPath(locationRcaArray, inputConfig);
		}
		catch (Exception e) {
			logger.log(Level.INFO, Util.getStackTrace(e));
		}
	}
	/**
	 * Replaces both lists with fresh empty ones, then applies the config overrides.
	 */
	private void init(HashMap<String, Object> inputConfig) {
		netPathJson.put("nodes", new ArrayList<HashMap<String, Object>>() );
		netPathJson.put("links", new ArrayList<HashMap<String, Object>>() );
		setParseConfig(inputConfig);
	}
	/**
	 * Order matters: links are numbered and their delays computed while nodeIdVsDetailsMap is
	 * still filled, and only then is it cleared.
	 */
	private void generateNetPath(ArrayList locationRcaArray, HashMap<String, Object> inputConfig) throws Exception {
		init(inputConfig);
		iterateAndParseByLocations(locationRcaArray);
		setLinkIdAndcalculateLinkDelay();
		clear();
	}
	
	/**
	 * Each key left absent or null in inputConfig keeps the field's current value; a null config
	 * keeps every default.
	 */
	private void setParseConfig(HashMap<String, Object> inputConfig) {
		if(inputConfig == null){
			return ;
		}
		mtrDetailsKey = inputConfig.get("mtrDetailsKey") != null ? (String)inputConfig.get("mtrDetailsKey") : mtrDetailsKey;
		outputDelimiter = inputConfig.get("delimiter") != null ? (String)inputConfig.get("delimiter") : outputDelimiter;
		metricsDelimiter = inputConfig.get("metricsDelimiter") != null ? (String)inputConfig.get("metricsDelimiter") : metricsDelimiter;
		// The given array replaces the default prefixes entirely rather than adding to them.
		parseIgnoreList = inputConfig.get("parseIgnoreList") != null ? (String[])inputConfig.get("parseIgnoreList") : parseIgnoreList;
		ignoreNodeUniqueness = inputConfig.get("ignoreNodeUniqueness") != null ? (Boolean)inputConfig.get("ignoreNodeUniqueness") : ignoreNodeUniqueness;
		skipNetPathGeneration = inputConfig.get("skipNetPathGeneration") != null ? (Boolean)inputConfig.get("skipNetPathGeneration") : skipNetPathGeneration;
	}

	/**
	 * Rewrites each node in place, so afterwards its "metrics" map holds one JSONObject per
	 * location and netPathJson's nodes hold JSONObjects.
	 */
	private JSONArray getParsedMtrInJson(){
		JSONArray mtrJsonArray = new JSONArray();
		for(HashMap mtrMap : netPathJson.get("nodes")){
			HashMap<String, Object> metricsMap	= (HashMap)mtrMap.get("metrics");
			for(String key : metricsMap.keySet()){
				HashMap tempMap = (HashMap)metricsMap.get(key);
				metricsMap.put(key,new JSONObject(tempMap));
			}
			mtrMap.put("metrics",new JSONObject(metricsMap));
			mtrJsonArray.put(new JSONObject(mtrMap));
		}
		return mtrJsonArray;
	}
	
	/**
	 * Returns the live map, so callers see and share the same node and link lists.
	 */
	public HashMap<String, ArrayList<HashMap<String, Object>>> getNetPath() {
		return netPathJson;
	}
	
	public JSONObject getNetPathJson() {
		return new JSONObject(netPathJson);
	}

	public HashMap<String, Object> getParsedOutput() {
		return parsedMtrMap;
	}
	
	/**
	 * All locations add to the same node and link lists, so a hop name seen from two locations
	 * becomes one node carrying both locations' metrics. Each element must be a Properties; a
	 * failed cast stops the whole loop, while other errors inside one location only skip that
	 * location.
	 */
	private void iterateAndParseByLocations(ArrayList locationRcaArray) throws Exception {
		for (int j = 0; j < locationRcaArray.size(); j++) {
			Properties locationMap = (Properties)locationRcaArray.get(j);
			try{
				String locationName = (String)(locationMap.get("locationName"));
				// A location without a details entry is skipped and adds no source node.
				if(locationMap.containsKey(mtrDetailsKey)){
					HashMap mtrDetails = (HashMap)(locationMap.get(mtrDetailsKey));
					String mtrOutput = (String)mtrDetails.get("mtrOutput");
					String locationIP = (String) mtrDetails.get("locationIP");
					String locationASN = (String) mtrDetails.get("locationASN");
					String targetIP = (String) mtrDetails.get("targetIP");
					String targetASN = (String) mtrDetails.get("targetASN");
					validateAndParse(mtrOutput, locationName, locationIP, locationASN, targetIP, targetASN);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Non-parsable output is ignored silently; null output throws, which callers catch.
	 */
	private void validateAndParse(String mtrOutput, String locationName, String locationIP, String locationASN, String targetIP, String targetASN) throws Exception {
		if(!isParsableOutput(mtrOutput)){
			return;
		}
		String[] mtrOutputArray = mtrOutput.split(outputDelimiter);
		if(mtrOutputArray.length > 0){
			addSourceNode(locationName, locationIP, locationASN);
			parseLines(mtrOutputArray, locationName, targetIP, targetASN);
		}
	}

	/**
	 * The source node takes the location name as its node name, so two locations sharing a name
	 * share one source node.
	 */
	private void addSourceNode(String locationName, String locationIP, String locationASN) throws Exception {
		HashMap<String, Object>	hopDetails = getHopDetails(sourceNode, locationName);
		if(hopDetails == null){
			return;
		}
		hopDetails.put("nodeName", locationName);
		hopDetails.put("source", true);
		if(locationIP != null) hopDetails.put("nodeIp", locationIP);
		if(locationASN != null) hopDetails.put("nodeASN", locationASN);
		process(hopDetails, locationName);
	}
	
	
	/**
	 * The destination test uses the index in the full split array, header lines included, so only
	 * the report's last line can be marked as destination.
	 */
	private void parseLines(String[] mtrOutputArray, String locationName, String targetIP, String targetASN) throws Exception {
		HashMap<String, Object> hopDetails = null;
		for(int k = 0; k < mtrOutputArray.length; k++){
			String mtrLine = mtrOutputArray[k];
			if(skipParsing(mtrLine)){
				continue;
			}
			hopDetails = getHopDetails(mtrLine, locationName);
			if( hopDetails != null ){
				setDestinationNode(k, mtrOutputArray.length, hopDetails, targetIP, targetASN);
				process(hopDetails, locationName);
			}
		}
	}

	/**
	 * Returns null for any line without a character followed by "|--", so stray text such as blank
	 * or wrapped lines is skipped. Metrics are stored under the location name so merged nodes can
	 * hold one metrics set per location.
	 */
	private HashMap<String, Object> getHopDetails(String lineToParse, String locationName) {
		HashMap<String, Object> hopDetails = new HashMap<String, Object>();
		HashMap<String, HashMap<String, String>> locationVsMetrics = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> metricsObj = new HashMap<String, String>();
		// The split pattern is a regex in which "." matches any character, so "12.|-- gw 0.0% ..."
		// gives hop count "12" and the rest of the line.
		String[] hopCountAndDataArray = lineToParse.split(".\\|--");
		if(hopCountAndDataArray.length < 2){
			return null;
		}
		String metricsString = hopCountAndDataArray[1];
		// The columns start with an empty string because the text after "|--" begins with a space:
		// " gw 0.0% 10 1.2 1.5 1.1 2.0 0.3" splits into "", "gw", "0.0%", "10", ... so index 1 is
		// the name and indexes 2 to 8 are the metrics. A line with fewer columns throws.
		String[] mtrLineArray = setNodeIpAndGetMetricsArray(metricsString, hopDetails);
		metricsObj.put("hopCount", hopCountAndDataArray[0]);
		metricsObj.put("lossPercentage", mtrLineArray[2]);
		metricsObj.put("packetsSent", mtrLineArray[3]);
		metricsObj.put("lastRtt", mtrLineArray[4]);
		metricsObj.put("averageRtt", mtrLineArray[5]);
		metricsObj.put("bestRtt", mtrLineArray[6]);
		metricsObj.put("worstRtt", mtrLineArray[7]);
		metricsObj.put("standardDeviation", mtrLineArray[8]);
		locationVsMetrics.put(locationName, metricsObj);
		hopDetails.put("nodeName", mtrLineArray[1]);
		hopDetails.put("group",locationName);
		hopDetails.put("metrics", locationVsMetrics);
		return hopDetails;
	}

	private String[] setNodeIpAndGetMetricsArray(String metricsString, HashMap<String, Object> hopDetails) {
		int ipStartIndex = metricsString.indexOf("(");
		int ipEndIndex = metricsString.indexOf(")");
		if(ipStartIndex != -1){
			String ipString = metricsString.substring(ipStartIndex, ipEndIndex + 1);
			metricsString = metricsString.replace(ipString, "");
			hopDetails.put("nodeIp", ipString.replace("(", "").replace(")", "").trim());
		}
		String[] metricsArray = metricsString.split(metricsDelimiter);
		// Without brackets the name column doubles as the IP, unless it is "???".
		if(hopDetails.get("nodeIp") == null && metricsArray[1] != null && !metricsArray[1].equals(noResponseString)) {
			hopDetails.put("nodeIp", metricsArray[1]);
		}
		return metricsArray;
	}

	/**
	 * A last line whose name is "???" is not a destination, so its outgoing link never gets a
	 * target and is later dropped.
	 */
	private void setDestinationNode(int currentIndex, int arrayLength, HashMap<String, Object> hopDetails, String targetIP, String targetASN) {
		if(currentIndex == arrayLength-1 && !noResponseString.equals(hopDetails.get("nodeName"))){
			hopDetails.put("destination", true);
			if(targetIP != null){
				hopDetails.put("destinationIp", targetIP);
				hopDetails.put("destinationASN", targetASN);
			}
		}
	}
	
	/**
	 * Only a node that was not merged gets a new id and a lookup entry. A merged hop keeps the
	 * existing id and is used only for linking.
	 */
	private void process(HashMap<String, Object> hopDetails, String locationName) throws Exception {
		if(!addOrUpdateNode(hopDetails, locationName)){
			setNodeId(hopDetails);
			nodeIdVsDetailsMap.put((String)hopDetails.get("nodeId"), hopDetails);
		}
		setNoResponseNode(hopDetails);
		if(!skipNetPathGeneration){
			linkNodes(hopDetails,locationName);
		}	
	}

	/**
	 * Returns true when the hop was merged into an existing node with the same name, copying that
	 * node's id into the hop and adding the hop's metrics under locationName; otherwise the hop is
	 * appended to the list and false is returned.
	 */
	private boolean  addOrUpdateNode(HashMap<String, Object>	hopDetails, String locationName) throws Exception {
		boolean isNodeUpdated = false;
		ArrayList<HashMap<String, Object>> nodeList = netPathJson.get("nodes");
		String nodeName = (String)hopDetails.get("nodeName");
		if(ignoreNodeUniqueness || ignoreNodeUniqueness(nodeName)){
			nodeList.add(hopDetails);
			return isNodeUpdated;
		}
		for(int i = 0; i < nodeList.size(); i++){
			HashMap<String, Object> nodeDetails =  nodeList.get(i);
			if(nodeName.equals((String)nodeDetails.get("nodeName"))){
				hopDetails.put("nodeId", nodeDetails.get("nodeId"));
				String groupName = (String) hopDetails.get("group");
				HashMap<String, Object> metricsObj = (HashMap) nodeDetails.get("metrics");
				// A second report from the same location overwrites that location's earlier
				// metrics on the node.
				metricsObj.put(locationName,((HashMap) hopDetails.get("metrics")).get(groupName));
				isNodeUpdated = true;
				break;
			}
		}
		if(!isNodeUpdated){
			nodeList.add(hopDetails);
		}
		return isNodeUpdated;
	}

	/**
	 * Runs after the node was appended, so ids are 1-based: the first node gets "1".
	 */
	private void setNodeId(HashMap<String, Object> hopDetails) throws Exception {
		hopDetails.put("nodeId", Integer.toString(netPathJson.get("nodes").size()));
	}

	/**
	 * Runs after merging, so a "???" hop is renamed only after it can no longer match a name, and
	 * renamed nodes stay separate.
	 */
	private void setNoResponseNode(HashMap<String, Object> hopDetails) {
		if(noResponseString.equals((String) hopDetails.get("nodeName"))){
			hopDetails.put("nodeName", noResponseNodeName);
			hopDetails.put("response", false);
		}
		else{
			hopDetails.put("response", true);
		}
	}

	/**
	 * Links form a chain in which the last link waits for its target. A non-source hop closes the
	 * pending link and, unless it is the destination, opens a new one. A source always opens a new
	 * link, leaving any unclosed link from the previous location without a target.
	 */
	private void linkNodes(HashMap<String, Object>hopDetails, String locationName) throws Exception {
		ArrayList linksList = netPathJson.get("links");
		HashMap linkObject = null;
		if(hopDetails.get("source") == null && linksList.size() != 0){
			linkObject = (HashMap) linksList.get(linksList.size()-1);
			linkObject.put("target", hopDetails.get("nodeId"));
			if(hopDetails.get("destination") != null){
				return;
			}
			linkObject = new HashMap<String, Object>();
			linkObject.put("source", hopDetails.get("nodeId"));
			linkObject.put("group",locationName);
		}
		else {
			linkObject = new HashMap<String, Object>();
			linkObject.put("source", hopDetails.get("nodeId"));
			linkObject.put("group",locationName);
		}
		linksList.add(linkObject);
	} 

	/**
	 * Link ids count every link visited, including ones then removed, so the remaining ids can
	 * skip numbers.
	 */
	private void setLinkIdAndcalculateLinkDelay() {
		int index = 0;
		ArrayList linksList = netPathJson.get("links");
		for(Iterator linksIterator = linksList.iterator(); linksIterator.hasNext(); ){
			index++;
			HashMap<String, Object> linkDetails = (HashMap) linksIterator.next();
			linkDetails.put("linkId", index);
			String groupName = (String) linkDetails.get("group");
			float  linkDelay = 0;
			String sourceNodeId = null;
			String targetNodeId = null;
			HashMap<String, Object> sourceNodeMap = null;
			HashMap<String, Object> targetNodeMap = null;
			try {
				sourceNodeId = (String) linkDetails.get("source");
				targetNodeId = (String) linkDetails.get("target");
				// Links left without a target and self-links, which arise when consecutive hops
				// merge into one node, are removed.
				if(sourceNodeId == null || targetNodeId == null || sourceNodeId.equals(targetNodeId)) {
					linksIterator.remove();
					continue;
				}
				else {
					sourceNodeMap = (HashMap) nodeIdVsDetailsMap.get(sourceNodeId);
					targetNodeMap = (HashMap) nodeIdVsDetailsMap.get(targetNodeId);
					// Metrics are read for the link's own location, because a merged node carries
					// one metrics set per location.
					HashMap<String, Object> sourceNodeMetrics = (HashMap) ((HashMap) sourceNodeMap.get("metrics")).get(groupName);
					HashMap<String, Object> targetNodeMetrics = (HashMap) ((HashMap) targetNodeMap.get("metrics")).get(groupName);
					// Delay is half the rise in average RTT and stays 0 when either end did not
					// respond or RTT does not rise: for example, averages 12.4 and 20.0 give 3.80.
					if(((Boolean) sourceNodeMap.get("response")) && ((Boolean) targetNodeMap.get("response"))) {
						float sourceAvgRtt = Float.parseFloat ((String)sourceNodeMetrics.get("averageRtt")); 
						float targetAvgRtt = Float.parseFloat ((String)targetNodeMetrics.get("averageRtt")); 				
						if(sourceAvgRtt < targetAvgRtt){
							linkDelay = (targetAvgRtt - sourceAvgRtt) / 2;
						}
					}
				}
			} 
			catch (Exception e) {
				logger.log(Level.INFO, Util.getStackTrace(e));
			}
			finally {
				try{
					HashMap linkDelayHashMap = (HashMap) linkDetails.get("linkDelay");
					if(linkDelayHashMap == null) {
						linkDelayHashMap = new HashMap<String, Object>();
						linkDelayHashMap.put(groupName, String.format("%.02f", linkDelay));
						if(sourceNodeMap == null || targetNodeMap == null){
							continue;
						}
						linkDetails.put("sourceName", (String) sourceNodeMap.get("nodeName"));
						linkDetails.put("targetName", (String) targetNodeMap.get("nodeName"));
						linkDetails.put("linkDelay", linkDelayHashMap);
					}
					else{
						linkDelayHashMap.put(groupName, linkDelay);
					}
				}
				catch(Exception e){
					logger.log(Level.INFO, Util.getStackTrace(e));
				}
			}
		}
	}
	
	/**
	 * A null output throws NullPointerException here rather than returning false.
	 */
	private static boolean isParsableOutput(String output){
		if(output.indexOf(successfulResponseString)!=-1){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches by prefix, so a header line indented with spaces is not skipped here; the split in
	 * getHopDetails rejects it instead.
	 */
	private boolean skipParsing(String lineToParse) {
		for(String ignoreString : parseIgnoreList){
			if (lineToParse.startsWith(ignoreString)){
				return true;
			}
		}
		return false;
	}
	
	private boolean ignoreNodeUniqueness(String nodeName) {
		for(String ignoreString : uniqueNodesIgnoreList){
			if (nodeName != null && nodeName.equals(ignoreString)){
				return true;
			}
		}
		return false;
	}
	/**
	 * After this, a new non-merged node would fail on the null map, so each instance parses only
	 * inside its constructor.
	 */
	private void clear() {
		nodeIdVsDetailsMap = null;
	}
	
	/**
	 * Returns true only when the report is parsable and its last line does not contain "???"; any
	 * exception gives false.
	 */
	public static boolean isDestinationReachable(String mtrOutput, String outputDelimiter){
		try{
			if(!isParsableOutput(mtrOutput)){
				logger.log(Level.INFO,"MTRParser isDestinationReachable - mtroutput is not parsable : "+mtrOutput);
				return false;
			}
			// Trailing empty strings are dropped, so a report ending in the delimiter is judged by
			// its last real line.
			String[] mtrOutputArray = mtrOutput.split(outputDelimiter);
			if(mtrOutputArray.length > 0){
				String lastLine = mtrOutputArray[mtrOutputArray.length - 1];
				if(lastLine.indexOf(noResponseString)!=-1){
					return false;
				}
				return true;
			}	
		}
		catch(Exception e){
			logger.log(Level.INFO,"MTRParser isDestinationReachable - Exception while checking whether the destination was reachable in the mtroutput : "+mtrOutput+Util.getStackTrace(e));
			return false;
		}
		return false;
	}
	
}
