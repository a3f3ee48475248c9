/*
 * Collects Ceph cluster status by running a JSON status command over a CLI connection and turning
 * the output into attributes and a table on an XML document. startDatacollection builds a new
 * document whose root element DC is shared by every helper. getPerformanceData then fetches the
 * output through getProcessDetails, parses it and hands nested objects to the section parsers.
 * Monitor data from three sections is merged into one map keyed by monitor name, and
 * getOverAllMonitorDetails must run after all three to write it as rows. Connection and parse
 * failures become script_* and custom_dc_* attributes on the root. CheckAuthentication reuses the
 * command path only to test the connection, reporting through the given properties.
 */
package com.calvodex.eum.ceph.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.servermonitor.datacollection.CLIPerformDataCollectionIfcImpl;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * doc and rootNode are replaced on each startDatacollection call and every helper writes through
 * them, so a run's results live only until the next run starts.
 */
public class CEPHEUMDataCollector implements DataCollectorInterface{
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;
	/**
	 * Placement-group states kept by getPGStatus, written as that method normalises them: upper
	 * case with '+' replaced by '_'. A state missing from this list is dropped, so a new state
	 * needs an entry here before it can become an attribute.
	 */
	private static ArrayList<String> pgStatesList = new ArrayList<String>();
	static {
		pgStatesList.add("ACTIVE");
		pgStatesList.add("ACTIVE_CLEAN");
		pgStatesList.add("ACTIVE_REMAPPED");
		pgStatesList.add("ACTIVE_DEGRADED");
		pgStatesList.add("ACTIVE_CLEAN_SCRUBBING_DEEP");
		pgStatesList.add("DOWN");
		pgStatesList.add("DOWN_REMAPPED_PEERING");
		pgStatesList.add("DEGRADED");
		pgStatesList.add("PEERING");
		pgStatesList.add("INCOMPLETE");
		pgStatesList.add("STALE");
	}
	/* This method returns the data collection results to the driver class  
	 @param props will be having parameters which are passed during configuration */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		HashMap hm = new HashMap();
		try{
			createDocument();
			getPerformanceData(props);
		}catch(Exception e){
			e.printStackTrace();
		}
			// This runs whether or not collection succeeded, so error attributes already written
			// on rootNode still reach the returned map.
			Util.getReponseInMap(doc, hm);
		return hm;
	}
		/**
		 * Output lines are trimmed and joined with no separator before parsing, which works
		 * because whitespace between JSON tokens is optional; for example, the lines '{' and
		 * '"health": {}' become '{"health": {}'.
		 */
		private void getPerformanceData(Hashtable props){
			ArrayList poutput=null;
			BufferedReader br=null;
			StringBuffer strBuff=new StringBuffer();
			String line=null;
			try{
				String cmd=getCommand();
				// With isCheckAuthentication false, getProcessDetails also writes the availability
				// and response-time attributes. On failure it returns an empty list, which leaves
				// strBuff empty.
				poutput = getProcessDetails(props,cmd,false);
				for(int i=0;i<poutput.size();i++){
					strBuff.append(poutput.get(i).toString().trim());	
				}	
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		
			try{
				String jsonTemp1 = null;
				JSONObject json2 = null;
				// An empty buffer makes this constructor throw, which sends control to the catch
				// below.
				JSONObject json = new JSONObject(strBuff.toString());
				// Only the health sub-object goes into json2. The summary, overall-status,
				// timecheck and health-detail parsers read json2, while the OSD, PG and monmap
				// parsers read the top-level json.
				if(json.has("health")){
					jsonTemp1 = json.get("health").toString();
					json2 = new JSONObject(jsonTemp1.toString());
				}
				getSummaryData(json2);
				getOverAllStatus(json2);
				getOSDStatus(json);
				getPGStatus(json);
				// Maps each monitor name to a map from column name to string value.
				// getMonitorDetails, getTimeCheckDetails and getHealthDetails each add their own
				// keys to the same per-monitor map, and getOverAllMonitorDetails only reads it.
				HashMap monitorDetails = new HashMap();
				getMonitorDetails(json,monitorDetails);
				getTimeCheckDetails(json2,monitorDetails);
				getHealthDetails(json2,monitorDetails);
				getOverAllMonitorDetails(monitorDetails);
			}
			catch(Exception e){
				// Sorts the failure into one of three outcomes, then writes the error attributes
				// that all three share.
				String errMsg = e.getMessage();
				if(strBuff.length() == 0 && rootNode.hasAttribute("custom_dc_error_code")) {
					// The command already reported its own error, so that message is kept.
					return;
				}
				// A message containing both '6789' and 'fault' is reported as a communication
				// error, with health 1 and availability 0. script_health_message keeps the bare
				// key, but script_message gets the text before the last '.fault' appended; for
				// 'abc.fault x' that is the key followed by 'abc'.
				if(errMsg != null && errMsg.indexOf("6789") != -1 && errMsg.indexOf("fault") != -1) {
							String origMsg = errMsg;
							errMsg = "am.webclient.monitor.ceph.error.communication";
							rootNode.setAttribute("script_health","1");
							rootNode.setAttribute("script_health_message",errMsg);
							rootNode.setAttribute("script_availability","0");
							int faultIdx = origMsg.lastIndexOf(".fault");
							if(faultIdx != -1){
								errMsg = errMsg + origMsg.substring(0, faultIdx);
							}
				}
				else if(e instanceof JSONException && 
					(errMsg != null 
						&& (errMsg.trim().equals("") || errMsg.indexOf("A JSONObject text must begin with '{' at ") != -1))) {
						errMsg = "am.webclient.monitor.ceph.error.nooutput";//NO I18N
						rootNode.setAttribute("script_health","1");
						rootNode.setAttribute("script_health_message",errMsg);
						rootNode.setAttribute("script_availability","0");
				}
				else{
						e.printStackTrace();
						rootNode.setAttribute("script_availability","1");
				}
				// All three branches end here, so response time -1 and the error code are always
				// set on this path.
				rootNode.setAttribute("script_responsetime","-1");
				rootNode.setAttribute("script_message",errMsg);
				rootNode.setAttribute("custom_dc_error_message", errMsg);
				rootNode.setAttribute("custom_dc_error_code", "error");
			}
		}
		/**
		 * Used by both collection and CheckAuthentication. The pretty-printed JSON spans many
		 * lines, which getPerformanceData joins back together.
		 */
		private String getCommand(){
			return "ceph -s -f json-pretty";
		}
		/**
		 * Writes a TABULAR element whose first Row holds the column names. Each later Row has its
		 * cells in the same order, so a new column must be added to both the header and the value
		 * rows. A value that is missing becomes '-'.
		 */
		private void getOverAllMonitorDetails(HashMap monitorDetails) {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Monitor Details");
			rootNode.appendChild(tabularNode);
			Element row = doc.createElement("Row");
			Util.addRowElement(doc, row, "Monitor Name");
			Util.addRowElement(doc, row, "Monitor Address");
			Util.addRowElement(doc, row, "Rank");
			Util.addRowElement(doc, row, "Skew");
			Util.addRowElement(doc, row, "Latency");
			Util.addRowElement(doc, row, "TimeCheckSeverity");
			Util.addRowElement(doc, row, "Total");
			Util.addRowElement(doc, row, "Used");
			Util.addRowElement(doc, row, "Available");
			Util.addRowElement(doc, row, "Available in");
			Util.addRowElement(doc, row, "Last Updated");
			Util.addRowElement(doc, row, "Severity");
			Util.addRowElement(doc, row, "custom_row_availability");
			Util.addRowElement(doc, row, "custom_row_message");
			tabularNode.appendChild(row);
			if(monitorDetails != null && !monitorDetails.isEmpty()) {
				// HashMap iteration order is unspecified, so row order does not follow the monmap
				// order.
				Iterator it = monitorDetails.keySet().iterator();
				while(it.hasNext()) {
					try {
						String monName = (String)it.next();
						HashMap values = (HashMap)monitorDetails.get(monName);
						Element rowValue = doc.createElement("Row");
						Util.addRowElement(doc, rowValue, monName);
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Monitor Address")) ? (String)values.get("Monitor Address") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Rank")) ? (String)values.get("Rank") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Skew")) ? (String)values.get("Skew") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Latency")) ? (String)values.get("Latency") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("TimeCheckSeverity")) ? (String)values.get("TimeCheckSeverity") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Total")) ? (String)values.get("Total") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Used")) ? (String)values.get("Used") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Available")) ? (String)values.get("Available") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Available in")) ? (String)values.get("Available in") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Last Updated")) ? (String)values.get("Last Updated") : "-");
						Util.addRowElement(doc, rowValue, (values != null && values.containsKey("Severity")) ? (String)values.get("Severity") : "-");
						// A monitor that has a Rank from monmap but no timecheck or health
						// severity is reported down with availability 0. Every other monitor,
						// including one seen only in health data, is reported up.
						if(values.containsKey("Rank") && !values.containsKey("TimeCheckSeverity") && !values.containsKey("Severity")){
							Util.addRowElement(doc, rowValue, "0");
							Util.addRowElement(doc, rowValue, "Monitor Down");
						}
						else{
							Util.addRowElement(doc, rowValue, "1");
							Util.addRowElement(doc, rowValue, "Monitor Up");
						}
						tabularNode.appendChild(rowValue);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}
		/**
		 * Reads monmap.mons and skips any entry that lacks name, rank or addr. If a name repeats,
		 * the entries merge into one map entry, and the last rank and address win.
		 */
		private void getMonitorDetails(JSONObject json,HashMap monitorDetails){
			if(json.has("monmap")){
				try{
					String jsonTemp1 = json.get("monmap").toString();
					JSONObject json2 = new JSONObject(jsonTemp1.toString());
					if(json2.has("mons")){
						String jsonTemp2 = json2.get("mons").toString();
						JSONArray jsonArrTemp = new JSONArray(jsonTemp2);
						String monName = null,monRank = null,monAddress = null;
						for(int i=0;i<jsonArrTemp.length();i++){
							try{
							JSONObject monTemp = new JSONObject(jsonArrTemp.get(i).toString());
							if(monTemp.has("name") 
							&& monTemp.has("rank") 
							&& monTemp.has("addr")) {
								monName = monTemp.get("name").toString();
								monRank = monTemp.get("rank").toString();
								monAddress = monTemp.get("addr").toString();	
							}
							else{
								continue;
							}
							// Get-or-create on the shared map. The same pattern in
							// getTimeCheckDetails and getHealthDetails lets the three sources fill
							// one monitor's values in any order.
							HashMap values = null;
							if(monitorDetails.containsKey(monName)){
								values = (HashMap)monitorDetails.get(monName);
							}
							else{
								values = new HashMap();
								monitorDetails.put(monName,values);
							}
							values.put("Rank",monRank);
							values.put("Monitor Address",monAddress);
						}
						catch(Exception e){
							e.printStackTrace();
						}
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Reads the nested osdmap.osdmap object and copies the raw counts and flags as attributes.
		 * A count that is missing or not numeric stays 0 in the calculations below.
		 */
		private void getOSDStatus(JSONObject json){
			if(json.has("osdmap")){
				try{
					String jsonTemp1 = json.get("osdmap").toString();
					JSONObject json2 = new JSONObject(jsonTemp1.toString());
					if(json2.has("osdmap")){
						String jsonTemp2 = json2.get("osdmap").toString();
						JSONObject osdJson = new JSONObject(jsonTemp2.toString());
						String jsonTemp4 = null;
						long osdup=0,osdIn=0,osdDiff=0,osdOut=0,totOSD=0;
						if(osdJson.has("num_osds")){
							jsonTemp4 = osdJson.get("num_osds").toString();
							rootNode.setAttribute("OSDS",jsonTemp4);
							try{
									totOSD = Long.parseLong(jsonTemp4);
							}
							catch(Exception e){
									e.printStackTrace();
							}
						}
						if(osdJson.has("num_up_osds")){
							jsonTemp4 = osdJson.get("num_up_osds").toString();
							rootNode.setAttribute("OSDUP",jsonTemp4);
							try{
								osdup = Long.parseLong(jsonTemp4);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						if(osdJson.has("num_in_osds")){
							jsonTemp4 = osdJson.get("num_in_osds").toString();
							rootNode.setAttribute("OSDIN",jsonTemp4);
							try{
								osdIn = Long.parseLong(jsonTemp4);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						if(osdJson.has("full")){
							jsonTemp4 = osdJson.get("full").toString();
							rootNode.setAttribute("ISFULL",jsonTemp4);
						}
						if(osdJson.has("nearfull")){
							jsonTemp4 = osdJson.get("nearfull").toString();
							rootNode.setAttribute("NEARFULL",jsonTemp4);
						}
						try{
							// OUT is total minus in, floored at 0; for example, num_osds 10 and
							// num_in_osds 8 give 2.
							osdOut = (osdIn < totOSD) ? totOSD-osdIn : 0;
							rootNode.setAttribute("OSDOUT",osdOut+"");
						}
						catch(Exception e){
							e.printStackTrace();
						}
						try{
							// Counts OSDs that are in but not up, floored at 0; for example, in 8
							// and up 6 give 2.
							osdDiff = (osdIn > osdup) ? osdIn - osdup : 0;
							rootNode.setAttribute("OSDDiff",osdDiff+"");
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Reads pgmap. Byte totals become whole GiB and rates become whole MiB per second, both by
		 * integer division, so values under one unit show as 0. Any parseLong failure jumps to the
		 * single outer catch and skips every attribute after it.
		 */
		private void getPGStatus(JSONObject json){
			if(json.has("pgmap")){
				try{
					String jsonTemp1 = json.get("pgmap").toString();
					JSONObject json2 = new JSONObject(jsonTemp1.toString());
					String jsonTemp2 = null;
					if(json2.has("pgs_by_state")){
						jsonTemp2 = json2.get("pgs_by_state").toString();
						JSONArray jsonArrTemp = new JSONArray(jsonTemp2);
						String pgStr=null,pgVal=null;
						for(int i=0;i<jsonArrTemp.length();i++){
							JSONObject pgTemp = new JSONObject(jsonArrTemp.get(i).toString());
							if(pgTemp.has("state_name") 
								&& pgTemp.has("count")){
								pgStr = pgTemp.get("state_name").toString();
								pgVal = pgTemp.get("count").toString();
								// States are '+'-joined, so 'active+clean+scrubbing+deep' matches
								// ACTIVE_CLEAN_SCRUBBING_DEEP once it is upper-cased. The '+' is
								// escaped because replaceAll takes a regex.
								String pgStr_New = pgStr.replaceAll("\\+","_");
								try{
									if(pgStatesList.contains(pgStr_New.toUpperCase())){
										rootNode.setAttribute(pgStr_New.toUpperCase(),pgVal);
									}
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
						}
					}
					if(json2.has("num_pgs")){
						jsonTemp2 = json2.get("num_pgs").toString();
						rootNode.setAttribute("PGs",jsonTemp2);
					}
					if(json2.has("data_bytes")){
						jsonTemp2 = json2.get("data_bytes").toString();
						// For example, data_bytes 5368709120 divided by 1024 three times gives 5.
						rootNode.setAttribute("DATABYTES",(Long.parseLong(jsonTemp2)/1024/1024/1024)+"");
					}
					String bytesUsed = null;
					if(json2.has("bytes_used")){
						jsonTemp2 = json2.get("bytes_used").toString();
						bytesUsed = jsonTemp2;
						rootNode.setAttribute("BYTESUSED",(Long.parseLong(jsonTemp2)/1024/1024/1024)+"");
					}
					String bytesAvail = null;
					if(json2.has("bytes_avail")){
						jsonTemp2 = json2.get("bytes_avail").toString();
						bytesAvail = jsonTemp2;
						rootNode.setAttribute("BYTESAVAIL",(Long.parseLong(jsonTemp2)/1024/1024/1024)+"");
					}
					String bytesTotal = null;
					if(json2.has("bytes_total")){
						jsonTemp2 = json2.get("bytes_total").toString();
						bytesTotal = jsonTemp2;
						rootNode.setAttribute("BYTESTOTAL",(Long.parseLong(jsonTemp2)/1024/1024/1024)+"");
					}
					if(json2.has("read_bytes_sec")){
						jsonTemp2 = json2.get("read_bytes_sec").toString();
						rootNode.setAttribute("READBYTESSEC",(Long.parseLong(jsonTemp2)/1024/1024)+"");
					}
					if(json2.has("write_bytes_sec")){
						jsonTemp2 = json2.get("write_bytes_sec").toString();
						rootNode.setAttribute("WRITEBYTESSEC",(Long.parseLong(jsonTemp2)/1024/1024)+"");
					}
					if(json2.has("op_per_sec")){
						jsonTemp2 = json2.get("op_per_sec").toString();
						// The value is parsed as a whole number, so a decimal rate throws here and
						// the percentages below are skipped.
						rootNode.setAttribute("OPSEC",Long.parseLong(jsonTemp2)+"");
					}
					// Percentages use the raw byte strings, not the GiB values, so small clusters
					// still get a ratio. For example, avail 30 and total 120 give 25 available and
					// 75 used. The result is truncated, and used is taken as 100 minus available,
					// not from bytes_used. If either field is missing, parseLong(null) throws and
					// neither percentage is set.
					long availPerc = Long.parseLong(bytesAvail)*100/Long.parseLong(bytesTotal);
					rootNode.setAttribute("BYTESAVAILPERCENTAGE",availPerc+"");
					long usedPerc = 100-availPerc;
					rootNode.setAttribute("BYTESUSEDPERCENTAGE",usedPerc+"");
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Reads health.health_services inside the object passed in. If several services carry
		 * 'mons', each one overwrites jsonTemp5, so only the last is used.
		 */
		private void getHealthDetails(JSONObject json2,HashMap monitorDetails){
			if(json2.has("health")){
				try{
					String jsonTemp2 = json2.get("health").toString();
					JSONObject json3 = new JSONObject(jsonTemp2);
					if(json3.has("health_services")){
						String jsonTemp4 = json3.get("health_services").toString();
						JSONArray jsonArrTemp = new JSONArray(jsonTemp4);
						String jsonTemp5 = null;
						for(int i=0;i<jsonArrTemp.length();i++){
							JSONObject healthTemp = new JSONObject(jsonArrTemp.get(i).toString());
							if(healthTemp.has("mons")){
								jsonTemp5 = healthTemp.get("mons").toString();
							}
						}
						if(jsonTemp5 != null){
							jsonArrTemp = new JSONArray(jsonTemp5);
							String totStr = null,usedStr = null,availStr = null,lastUpdatedStr = null;
							for(int i=0;i<jsonArrTemp.length();i++){
								JSONObject monsTemp = new JSONObject(jsonArrTemp.get(i).toString());
							try{
									// All seven fields must be present, or the entry is skipped
									// with no message.
									if(monsTemp.has("name") 
								   && monsTemp.has("kb_total") 
								   && monsTemp.has("kb_used") 
								   && monsTemp.has("kb_avail") 
								   && monsTemp.has("avail_percent") 
								   && monsTemp.has("last_updated") 
								   && monsTemp.has("health")){
									    String monName = monsTemp.get("name").toString();
										HashMap values = null;
										if(monitorDetails.containsKey(monName)){
											values = (HashMap)monitorDetails.get(monName);
										}
										else{
											values = new HashMap();
											monitorDetails.put(monName,values);
										}
									    totStr = monsTemp.get("kb_total").toString();
										usedStr = monsTemp.get("kb_used").toString();
										availStr = monsTemp.get("kb_avail").toString();
										// kb values divided by 1024 twice give whole GiB; for
										// example, kb_total 20971520 gives 20.
										values.put("Total",(Long.parseLong(totStr)/1024/1024)+"");
										values.put("Used",(Long.parseLong(usedStr)/1024/1024)+"");
										values.put("Available",(Long.parseLong(availStr)/1024/1024)+"");
										values.put("Available in",monsTemp.get("avail_percent").toString());
										lastUpdatedStr = monsTemp.get("last_updated").toString();
										StringTokenizer lastUpdatedIgnoreMS = null;
										// Keeps the text before the first '.', dropping fractional
										// seconds. A value with no '.' is kept whole, and an empty
										// value makes nextToken throw, which the per-entry catch
										// absorbs.
										lastUpdatedIgnoreMS = new StringTokenizer(lastUpdatedStr,".");
										lastUpdatedStr = lastUpdatedIgnoreMS.nextToken();
										values.put("Last Updated",lastUpdatedStr);
										values.put("Severity",monsTemp.get("health").toString());
								}
								}
								catch(Exception e){
									e.printStackTrace();
								}
						}
					}
				}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Reads timechecks.mons. An entry with name, skew, latency and health adds three keys;
		 * TimeCheckSeverity is one of the two keys getOverAllMonitorDetails checks to decide
		 * whether a monitor is up.
		 */
		private void getTimeCheckDetails(JSONObject json2,HashMap monitorDetails){
			if(json2.has("timechecks")){
				try{
					String jsonTemp2 = json2.get("timechecks").toString();
					JSONObject json3 = new JSONObject(jsonTemp2);
					if(json3.has("mons")){
						String jsonTemp4 = json3.get("mons").toString();
						JSONArray jsonArrTemp = new JSONArray(jsonTemp4);
						if(jsonArrTemp != null){
							for(int i=0;i<jsonArrTemp.length();i++){
								JSONObject monsTemp = new JSONObject(jsonArrTemp.get(i).toString());
							try{
								if(monsTemp.has("name") 
								   && monsTemp.has("skew") 
								   && monsTemp.has("latency") 
								   && monsTemp.has("health")){
										String monName = monsTemp.get("name").toString();
										HashMap values = null;
										if(monitorDetails.containsKey(monName)){
											values = (HashMap)monitorDetails.get(monName);
										}
										else{
											values = new HashMap();
											monitorDetails.put(monName,values);
									}
										values.put("Skew",monsTemp.get("skew").toString());
										values.put("Latency",monsTemp.get("latency").toString());
										values.put("TimeCheckSeverity",monsTemp.get("health").toString());
								}
							}
							catch(Exception e){
									e.printStackTrace();
							}
						}
					}
				}
					
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Copies overall_status as HEALTHSTATUS, unchanged.
		 */
		private void getOverAllStatus(JSONObject json2){
			if(json2.has("overall_status")){
				try{
					String jsonTemp2 = json2.get("overall_status").toString();
					rootNode.setAttribute("HEALTHSTATUS",jsonTemp2);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Keeps only summary items whose severity contains HEALTH_ERR or HEALTH_WARN, joined as
		 * 'text (severity)' with commas. For example, two warnings give 'a (HEALTH_WARN),b
		 * (HEALTH_WARN)'. SUMMARY is an empty string when none qualify.
		 */
		private void getSummaryData(JSONObject json2){
			if(json2.has("summary")){
				try{
					String jsonTemp2 = json2.get("summary").toString();
					JSONArray jsonArrTemp = new JSONArray(jsonTemp2);
					StringBuffer healthSummary = new StringBuffer();
					String healthSum = null;
					if(jsonArrTemp != null){
						String sevStr = null,sumStr = null;
						for(int i=0;i<jsonArrTemp.length();i++){
							JSONObject sumTemp = new JSONObject(jsonArrTemp.get(i).toString());
							if(sumTemp.has("severity") 
							&& sumTemp.has("summary")){
								sevStr = sumTemp.get("severity").toString();
								sumStr = sumTemp.get("summary").toString();
								if(sevStr.contains("HEALTH_ERR") 
								|| sevStr.contains("HEALTH_WARN")){
									healthSummary.append(sumStr+" ("+sevStr+"),");
								}
							}
						}
						healthSum = healthSummary.toString();
						// Drops the trailing comma left by the last append.
						if(healthSum.length() > 0 && healthSum.charAt(healthSum.length() - 1)==','){
							healthSum = healthSum.substring(0, healthSum.length()-1);
						}
					}
					rootNode.setAttribute("SUMMARY",healthSum);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Must run before any helper, since they all write through doc and rootNode. A new
		 * document each run keeps attributes from an earlier run out.
		 */
		private void createDocument(){
			try{
				docFactory = DocumentBuilderFactory.newInstance();
				docBuilder = docFactory.newDocumentBuilder();
				doc = docBuilder.newDocument();
				rootNode = doc.createElement("DC");
				doc.appendChild(rootNode);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Runs one command through the CLI layer and returns its output lines. Connection settings
		 * come from props, with mode 1, timeout 30 and port 22 fixed here. On any failure it
		 * returns an empty list and, for a real collection, writes the error attributes itself.
		 */
		private ArrayList getProcessDetails(Hashtable props,String tempCommand,boolean isCheckAuthentication)
		{
			String host = (String)props.get("HostName");
			String username = (String)props.get("userName");
			String password = (String)props.get("password");
		 
			Properties cliProps = new Properties();
			// props is copied first so that the fixed settings below override any entries with the
			// same names.
			cliProps.putAll(props);
			cliProps.setProperty("targetAddress", host);
			cliProps.setProperty("MODE","1");
			cliProps.setProperty("TIMEOUT","30");
			cliProps.setProperty("port","22");
			Hashtable result = new Hashtable();
			ArrayList output = new ArrayList();
			String errorMsg = "";
			long startTime = System.currentTimeMillis(); 
		 
			try
			{
			    String commandsArr[];
			    Hashtable commandsList = new Hashtable();
		 
			    String command = tempCommand;
			    commandsArr = new String[] { command };
		 
			    // Each command maps to an empty Vector, and its output is later looked up by the
			    // same command string.
			    for (int j = 0; j < commandsArr.length; j++) {
					commandsList.put(commandsArr[j], new Vector());
			    }
		 
			    CLIPerformDataCollectionIfcImpl cliDC = new CLIPerformDataCollectionIfcImpl();
			    cliDC.initialize(cliProps);
			    result = cliDC.doAndGetResult(cliProps, commandsList);
			   
			    if (result != null) {
			      if (result.get(command) != null)
			      {
			        ArrayList cmdOutPut = (ArrayList)result.get(command);
			        String oput = cmdOutPut.toString();
			        // A keyring error in the output is turned into an exception, so it is handled
			        // like a failed run with the output text as its message.
			        if(oput.indexOf("ERROR: missing keyring, cannot use cephx for authentication") != -1){
			        	errorMsg = oput;
			        	throw new IOException(errorMsg);
			        }
			      }
			      else if (result.get("ErrorMsg") != null) {
			      errorMsg = (String)result.get("ErrorMsg");
			      throw new IOException(errorMsg);
			      }
			    }
			   
		 
			    // Only a real collection records availability 0 and the elapsed milliseconds. An
			    // authentication check never touches rootNode, which matters because
			    // CheckAuthentication does not call createDocument.
			    if(!isCheckAuthentication){
				    output = (ArrayList)result.get(command);
	
					rootNode.setAttribute("script_availability","0");
		 
					long responseTime = System.currentTimeMillis() - startTime;
		 
					// A negative elapsed time, which can happen if the system clock moves back, is
					// reported as 0.
					if (responseTime < 0)
					{
					  rootNode.setAttribute("script_responsetime","0");
					}
					else
					{
					  rootNode.setAttribute("script_responsetime",responseTime+"");
					}
		     	}
			    // Reached only when nothing above threw, so 'passed' means the command ran with no
			    // detected error.
			    props.put("authentication", "passed");
			  }
			catch (Exception exc)
			{
			    exc.printStackTrace();
			    // With no specific error text, the generic unable-to-connect message gets the
			    // exception message appended. Otherwise errorMsg is passed to FormatUtil.getString
			    // unchanged.
			    String errMsgToReturn = errorMsg.trim().equals("") ?  FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message") + exc.getMessage() :  FormatUtil.getString(errorMsg);
			    if(errMsgToReturn.indexOf("exception during logging") != -1)
				  {
					  errMsgToReturn = FormatUtil.getString("am.webclient.monitor.ceph.error.logging");
				  }
			    if(!isCheckAuthentication){
			        // A login failure reported as ErrorClass is checked before the keyring text
			        // and gives the authentication message. Both of these mark availability 0,
			        // while any other error marks 1.
			        if(result.get("ErrorClass") != null && ((String)result.get("ErrorClass")).indexOf("com.adventnet.cli.transport.LoginException") != -1)
			        {
			       	    rootNode.setAttribute("script_availability","0");
			       	    errMsgToReturn = FormatUtil.getString("am.webclient.monitor.ceph.error.authentication");
			        }
			        
			        else if(errMsgToReturn.indexOf("ERROR: missing keyring, cannot use cephx for authentication") != -1){
				        rootNode.setAttribute("script_availability","0");
				        errMsgToReturn = FormatUtil.getString("am.webclient.monitor.ceph.error.permission");
			        }
		        
			       	else
			       	{
			       		rootNode.setAttribute("script_availability","1");
			       	}
			       	
			       	rootNode.setAttribute("script_responsetime","-1");
			      	rootNode.setAttribute("script_message",errMsgToReturn);
			       	rootNode.setAttribute("custom_dc_error_message", errMsgToReturn);
			       	rootNode.setAttribute("custom_dc_error_code", "error");
		       } else {
		    	   // For an authentication check, the outcome goes back only through props.
		    	   props.put("authentication", "failed");
				    props.put("error", errMsgToReturn);
		       }
			    exc.printStackTrace();
			}
		    // On failure this is the empty list. getPerformanceData then parses an empty string,
		    // and its catch keeps the error attributes already written here.
		    return output;
		}

	/**
	 * Tests the connection and credentials with the status command and returns props with
	 * 'authentication' set and, on failure, 'error'. Exceptions that escape getProcessDetails,
	 * such as one raised before its own try block, are reported here with the generic message.
	 */
	public Properties CheckAuthentication(Properties props) {
		try {
			String cmd = getCommand();
			getProcessDetails(props,cmd, true);
		} catch (Exception exc) {
		    exc.printStackTrace();
		    props.put("authentication", "failed");
		    props.put("error",FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message") + exc.getMessage());
		}
		return props;
	}
}
