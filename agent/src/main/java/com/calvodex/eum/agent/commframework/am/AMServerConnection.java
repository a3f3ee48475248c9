/*
 * Connects the agent to a monitoring server over HTTPS, registers it, and then keeps it in touch
 * through two periodic tasks. startAgent is the entry point. It first posts a version check. It
 * then calls updateAgentInServer repeatedly, waiting two minutes between tries, until the server
 * returns an agent id or a response sets exitProcess. On success it schedules AMDataThread, which
 * polls for configuration through getDetails, and AMReportThread, which pushes reports through
 * startReport. Registration also runs external scripts to test whether Edge and Chrome can be
 * launched through their drivers, and reports the results. The fields agentID, exitProcess,
 * updateSendMail and collectMetrackData carry state between these calls. Host, port and polling
 * time come from the properties table, so setProperties is expected to run before startAgent.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.commframework.AgentUpdator;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.metrack.util.METrackerUtil;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class is used to connect to APMServer.
 */
public class AMServerConnection {
	
	/**
	 * Shared singleton used here for the mail settings, agent properties and monitor
	 * configuration.
	 */
	public ObjectHolder objectHolder = ObjectHolder.getInstance();
    
    /**
     * Connection settings looked up through getProperty: host, port, pollingtime, username and
     * password. setProperties replaces the whole table rather than merging into it.
     */
    public Hashtable properties = new Hashtable();    
    public String status = ""; //No I18N
    boolean isHttps = true;
    /**
     * Period of both scheduled tasks, in milliseconds; 60000 is one minute. It is also sent to the
     * server as pollinterval during registration.
     */
    long pollInterval = 60000;
    int maxRetries = 1;
    String httpMethod = "GET"; //No I18N
    String session = ""; //No I18N
    String referer = ""; //No I18N
    String error = ""; //No I18N
    /**
     * Stays empty until a registration response carries AGENTID. Every getDefaultParams string
     * includes it, and getDetails clears it when the server reports that the agent no longer
     * exists.
     */
    String agentID = ""; //No I18N
    String agentName = "localhost"; //No I18N
    String agentIP = ""; //No I18N
    Logger log = null;//No I18N
    Logger reportlog = null;//No I18N
    String method = ""; //No I18N
    /**
     * Created in startAgent for the version check and registration loop. sendShutdownNotification
     * reuses it, or builds its own when it is still null.
     */
    URLConnector conn = null;
    /**
     * Assigned only after a successful registration in startAgent; stop dereferences it.
     */
    AMDataThread dataThread = null;
    /**
     * Assigned together with dataThread after a successful registration.
     */
    AMReportThread reportThread = null;
    String module = "AGENT"; //No I18N
    /**
     * Kept as a string. The constructor falls back to 9999 when the eum.http.port system property
     * is missing, empty or not an integer.
     */
    String agentPort = "9999"; //No I18N
    /**
     * Limits failure notification mail to one per run of failures. updateAgentInServer sets it
     * after mailing, and startAgent clears it on a successful registration so that a later failure
     * mails again.
     */
    public boolean updateSendMail = false;
    private boolean isOpmPlugin = false;
	/**
	 * Set when the server rejects the key, reports the agent version as higher than supported, or
	 * says agents are not supported on an admin server. It ends the registration loop and prevents
	 * any scheduling.
	 */
	private boolean exitProcess = false;
	/**
	 * Filled from COLLECTMETRACKDATA in the registration response. It is handed to METrackerUtil
	 * only once registration has succeeded.
	 */
	private boolean collectMetrackData = false;
    
    /**
     * Reads the agent name and IP from ObjectHolder and validates the HTTP port property. For
     * example, "8443" is kept as it is, while "abc" throws NumberFormatException and becomes
     * "9999". The outer catch only prints failures from the ObjectHolder lookups.
     */
    public AMServerConnection() {
        try {
            agentName = ObjectHolder.getAgentName();
            agentIP = ObjectHolder.getAgentIP();
            agentPort = System.getProperty("eum.http.port");
            if (agentPort != null && !agentPort.equalsIgnoreCase("")) //No I18N
            {
                try {
                    // The parse only validates the value; the result is discarded and agentPort
                    // keeps its string form.
                    Integer.parseInt(agentPort);
                } catch (Exception exe) {
                    agentPort = "9999"; //No I18N
                }
            } else {
                agentPort = "9999"; //No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the identity fragment that most requests append: name, IP, version, build number, the
     * ppm check flag, agent id and port, each URL-encoded. mailid is added only when the mail
     * properties contain toAddress. Without it, the string ends in a bare "&".
     */
    public String getDefaultParams() {
        String mail = "";
        if ((objectHolder.getMailServerProps() != null) && objectHolder.getMailServerProps().containsKey("toAddress")) //No I18N
        {
            mail = getEncodedKeyValues("mailid", objectHolder.getMailServerProps().getProperty("toAddress")); //No I18N
        }
        return getEncodedKeyValues("agentname", agentName) + "&" + getEncodedKeyValues("agentip", agentIP) + "&" //No I18N
                + getEncodedKeyValues("agentversion", FormatUtil.getProductVersion()) +"&" + getEncodedKeyValues("agentbuildnumber", FormatUtil.getBuildNumber()) + "&" //No I18N
                + getEncodedKeyValues("ppmcheck", ObjectHolder.getPpmUpdationCheck() + "")+"&"
                + getEncodedKeyValues("agentid", agentID) + "&" + getEncodedKeyValues("agentport", agentPort) + "&" + mail; //No I18N
    }

    /**
     * Applies form encoding with UTF-8, so ("agentname", "my host") becomes "agentname=my+host"
     * and "&" inside a value becomes "%26". String.valueOf turns a null value into the text "null"
     * instead of throwing.
     */
    public String getEncodedKeyValues(String key, String value) {
        return key + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8); //No I18N
    }


    /**
     * Reassigns the table as given. The poll interval changes only when pollingtime is present and
     * non-empty. An unparsable value such as "1m" is logged and resets the interval to 60000,
     * while an absent key leaves the previous interval untouched.
     */
    public void setProperties(Hashtable prop) {
        properties = prop;
        if (getProperty("pollingtime") != null && !getProperty("pollingtime").equalsIgnoreCase("")) //No I18N
        {
            try {
                pollInterval = Long.parseLong(getProperty("pollingtime")); //No I18N
            } catch (Exception e) {
                EUMLog.log(module, "[ AMServerConnection ] " + "[ setProperties ] " + "[ Exception : Pollinterval not a long value ]" + "[ Value : " + getProperty("pollingtime") + "]"); //No I18N
                pollInterval = 60000;
            }
        }
    }

    /**
     * Returns the stored value through string concatenation, so non-string values come back in
     * their toString form. null means the key is absent, because a Hashtable cannot hold null
     * values.
     */
    public String getProperty(String key) {
        if (properties.containsKey(key)) {
            return ""+properties.get(key);
        }
        return null;
    }

    /**
     * Runs on the calling thread and can block for a long time, since failed registrations are
     * retried every two minutes until one succeeds or exitProcess is set.
     */
    public void startAgent() {
        // Each call adds another hook, and its run method does nothing.
        registerForShutDown();
        // Takes a snapshot of the properties for the connector and both tasks, so later
        // setProperties calls do not reach them.
        HashMap prop = new HashMap();
        prop.putAll(properties);
        conn = new URLConnector(prop, module, "STARTAGENT"); //No I18N
        boolean updateDone = false;
        EUMLog.log("CONFIG", " POLLING INTERVAL  =  " + pollInterval); //No I18N
        EUMLog.log("CONFIG", " APM URL = https://" + Util.hostname + ":" + Util.portNo); //No I18N
        
        try {
        	// The version check sends agentid -1 and ppmcheck true directly rather than through
        	// getDefaultParams, because no agent id has been assigned at this point.
        	String reqParams = getEncodedKeyValues("method", "checkforupdate") + "&"//No I18N
                    + getEncodedKeyValues("ppmcheck", "true") + "&"//No I18N
                    + getEncodedKeyValues("agentid", "-1") + "&"//No I18N
                    + getEncodedKeyValues("agentbuildnumber", FormatUtil.getBuildNumber()); //No I18N
            
            EUMLog.log(module, "Version compatibility check | reqParams: "+reqParams);
            conn.setMethod("POST");
            String response = conn.send(getUrl("Agent"), reqParams);//No I18N
            EUMLog.log(module, "Version compatibility check | response: "+response);
            // The exact text "INVALID KEY" or the admin-not-supported message stops the agent.
            // Anything else is parsed as XML. When parsing yields no nodes and the text has no
            // "ERROR", the server is marked reachable.
            if(response != null && response.length() > 0) {
            	if(response.equals("INVALID KEY")) {
                    EUMLog.log(module, "[AMServerConnection ] [ Invalid API Key ]");     //No I18N
                    Util.errorMessage = "eum.login.error.invalid.key"; //No I18N
                    exitProcess = true;
                }
                else if(response.contains("EUM Agents in Admin is not supported")) {
                	EUMLog.log(module, "[AMServerConnection] [Admin Server not supported]");
                	Util.errorMessage = "eum.notsupported.admin.error.message";//No I18N
                	exitProcess = true;
                }
                else {
                    ArrayList nodes = XMLParser.parse(response);
                    if (nodes.size() > 0) {
                        // Only the first parsed node is examined. UPDATEAGENT equal to
                        // AGENTVERSION_HIGHER, in any case, stops the agent.
                        Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties"); //No I18N
                        if(props != null && props.containsKey("UPDATEAGENT")	){
               				 if("AGENTVERSION_HIGHER".equalsIgnoreCase(props.get("UPDATEAGENT")+"")){//No I18N
               					EUMLog.log(module, "[AMServerConnection ] [ Agent version is higher than APM's compatible version ] Agent version: " + FormatUtil.getProductVersion()); //No I18N
               					Util.errorMessage = "eum.notsupported.higher.version.message";//No I18N
               					exitProcess = true;
               				}
               			}
                    }
                    else if (response.indexOf("ERROR") == -1) {//No I18N
                        Util.isAPMReachable = true;
                    }
                }
            }
        }
        catch(Exception e) {
        	// A failed version check is only logged; registration is still attempted below.
        	EUMLog.log(module, "Exception while performing version compatibility check : "+e.getMessage());
			EUMLog.log(module, ""+Util.getStackTrace(e));
        }
        
        if(!exitProcess) {
        	do {
        		// The request begins with method=updateagent, and updateAgentInServer appends the
        		// OS, browser-support and default parameters to it.
        		if (updateAgentInServer(conn, getEncodedKeyValues("method", "updateagent"))) //No I18N 
                {
                	
                	//Set start time when MEtrack data push will start because First data push details come only after APM successful connectivity
            		METrackerUtil.setApmConnectivityTime(System.currentTimeMillis());
            		// Records the first successful connectivity time and then applies the
            		// collection flag. The flag is applied only now because it is known only from
            		// the registration response that just arrived.
            		METrackerUtil.updateFirstStartupDetails("apmFirstConnectivityTime", String.valueOf(METrackerUtil.getApmConnectivityTime()), true);
            		METrackerUtil.setCollectMETrackData(collectMetrackData);
            		
                    updateDone = true;
                    // Re-arms failure mail, so a later registration problem notifies again.
                    updateSendMail = false;
                    dataThread = new AMDataThread(prop);
                    reportThread = new AMReportThread(prop);
                    try {
                        // Both tasks go to the schedule manager keyed by host and port, with zero
                        // initial delay and pollInterval as the period. A scheduling exception is
                        // logged, but updateDone is already true, so the loop still ends.
                        ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).scheduleTask(dataThread, 0, pollInterval); //No I18N
                        ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).scheduleTask(reportThread, 0, pollInterval); //No I18N
                    } catch (Exception e) {
                        EUMLog.log(module, "" + Util.getStackTrace(e)); //No I18N
                        e.printStackTrace();
                    }
                } else {
                	//Retry the update after a wait unless the process has to exit
            		if(!exitProcess) {
            			updateDone = false;
                        EUMLog.log(module, "[ Update Agent Connection Failed ][ Waiting for 2 min to retry ] ");     //No I18N
                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e) {
                        }
            		}            
                }
        	}while(!updateDone && !exitProcess);
        }
		// Reached without success only when exitProcess ended the loop or skipped it. MEtrack
		// collection is then switched off.
		if(!updateDone) {
			//Stop pushing meTracker data because Agent is not mapped with appmanager.
			EUMLog.log("METRACK", "AMServerConnection :: Agent not mapped to AppManager hence stopping METRACKER data push!");// No I18N
			METrackerUtil.setCollectMETrackData(false);
		}
        
    }

    /**
     * Sends one poll request and acts on the reply. The first matching case wins, in this order:
     * error, invalid key, UPDATEAGENT, re-register, agent missing, and finally configuration.
     * Reachability is set to true up front and cleared only by the error and invalid-key cases.
     */
    public void getDetails(URLConnector conn, String rep, boolean fetchMetrackKey) {
        try {
            Util.isAPMReachable = true;
            conn.setMethod("POST");
            String response = conn.send(getUrl("Agent"), rep);//No I18N
            // An error needs both the "ERROR" prefix and "ERROR=" after position zero. "ERROR:
            // ERROR=timeout" qualifies because "ERROR=" is at index 7, but "ERROR=timeout" does
            // not because it is at index 0. A qualifying response is resent once.
            if (response != null && response.startsWith("ERROR") && response.indexOf("ERROR=") > 0) { //No I18N
                EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : " + getUrl("Agent") + " ]"); //No I18N
                response = conn.send(getUrl("Agent"), rep);//No I18N 
            }
            if (response != null && response.startsWith("ERROR") && response.indexOf("ERROR=") > 0) { //No I18N
                EUMLog.log(module, "[ Error ] [ " + response + " ] [ URL  : " + getUrl("Agent") + " ]"); //No I18N
                Util.isAPMReachable = false;
            } else if (response != null && response.equals("INVALID KEY")) {  //No I18N
                EUMLog.log(module, "[ Error ] [ Invalid API Key ]");     //No I18N
                Util.isAPMReachable = false;
            } else if (response != null && response.indexOf("UPDATEAGENT=") > 0) { //No I18N
            	if (response.indexOf("UPDATEAGENT=\"DOWNLOAD\"") > 0) { //No I18N
            		downloadAndUpdateAgent(conn, "agentid=" + agentID); //No I18N
            	}
            	else if (response.indexOf("AGENTVERSION_HIGHER") > 0) { //No I18N
            		ObjectHolder.setPpmUpdationCheck(false);
            	}
            } else if (response != null && response.indexOf("METHOD=\"UPDATEAGENT\"") > 0) { //No I18N
                EUMLog.log(module, "[DataThread - CheckForUpdate - Update the Agent ] --> " + response); //No I18N
                // The server asks the agent to register again. The response already received is
                // passed in with sendReq false, so it is parsed as a registration result without a
                // new request.
                updateAgentInServer(conn, "", false, response);
                rep = "method=checkforupdate&" + getDefaultParams(); //No I18N
            } else if (response != null && response.indexOf("AGENT_NOT_EXISTS_IN_APPMANAGER") > 0) { //No I18N
                    EUMLog.log(module, "[ Error ] [ " + response + " ] ");     //No I18N
                    //Reset the variables
                    ObjectHolder.setErrorMessage("PROBLEM IN CONNECTING APPMANAGER- Error : Agent not Exist in AppManager - May be Deleted/Edited the ip"); //No I18N
                    // Clearing the id makes later requests send an empty agentid, and MEtrack is
                    // given -1, until registration runs again.
                    agentID = "";//No I18N
                    METrackerUtil.setAgentId("-1"); //No I18N
                    Util.sendShutDownNotificationMail(null,FormatUtil.getString("eum.error.inagentexistence"),"",FormatUtil.getString("eum.error.inconnecting.apm"));
            } else  if (!response.equals(" ") && response.length() > 0) { //No I18N
            	//parse and write meTrackerKey in MEtracker.properties
	            if(fetchMetrackKey) {
	            	// fetchMetrackKey is true on the data task's poll and false on the follow-up
	            	// getconfig call, so the key is read at most once per poll.
	            	METrackerUtil.parseResponseForMetrackerKey(response);
	            }
	                // If checkAndUpdateMonitor does not report SUCCESS, the ids still lacking
	                // configuration are joined with leading commas, for example 5 and 9 become
	                // ",5,9". The list is cleared, and a single getconfig request for those ids is
	                // sent recursively.
	                String status = objectHolder.getMonitorConfDetails().checkAndUpdateMonitor(response, getProperty("host"), getProperty("port"), "APPSERVER", new ArrayList()); //No I18N
	                EUMLog.log(module, "STATUS OF PARSING: " + status); //No I18N
	                if (!status.startsWith("SUCCESS")) { //No I18N
	                    ArrayList mids = objectHolder.getMonitorConfDetails().getNoConfigList(getProperty("host") + "_" + getProperty("port")); //No I18N
	                    String resids = ""; //No I18N
	                    if (mids.size() > 0) {
	                        for (int i = 0; i < mids.size(); i++) {
	                            resids = resids + "," + mids.get(i); //No I18N
	                        }
	                    }
	                    objectHolder.getMonitorConfDetails().removeNoConfigList(getProperty("host") + "_" + getProperty("port")); //No I18N
	                    rep = "method=getconfig&resids=" + resids + "&" + getDefaultParams(); //No I18N
	                        getDetails(conn, rep, false);
	                } else {
	                    rep = "method=checkforupdate&" + getDefaultParams(); //No I18N
	                }
            }
        } catch (Exception e) {
            EUMLog.log(module, "" + Util.getStackTrace(e)); //No I18N
            e.printStackTrace();
        }
    }

    /**
     * Pushes the pending report for the APPSERVER_0 type and the host_port key. An empty string
     * means nothing is pending. A reply starting with ERROR is resent once; unlike getDetails, no
     * "ERROR=" is required.
     */
    public void startReport(URLConnector conn, HashMap props) {
        try {
            // Called for the collector instance before the static lookup; the returned object is
            // not used.
            ReportCollector.getInstance();
            String report = ReportCollector.getReportForHost("APPSERVER_0", getProperty("host") + "_" + getProperty("port"));
            if (!report.equalsIgnoreCase("")) {
                // The report XML is encoded as one value, and the default parameters are placed
                // before method=updatereport.
                report = "method=updatereport&reportxml=" + URLEncoder.encode(report, "UTF-8"); //No I18N
                report = getDefaultParams() + "&" + report;//No I18N
                EUMLog.log(module, "[REPORTTHREAD ] [ Available Report ] \n " + report); //No I18N
                if (conn == null) {
                    // Builds a connector only when the caller passed none.
                    conn = new URLConnector(props, module, "REPORTTHREAD"); //No I18N
                }
                conn.setMethod("POST");
                String response = conn.send(getUrl("Agent"), report);//No I18N
                if (response != null && response.startsWith("ERROR")) { //No I18N
                    EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : " + getUrl("Agent") + " ]"); //No I18N
                    response = conn.send(getUrl("Agent"), report);//No I18N
                } else if (response != null && response.equals("INVALID KEY")) { //No I18N
                    EUMLog.log(module, "[ Error ] [ Invalid API Key ]");     //No I18N
                } else {
                    if (!response.equals(" ") && response.length() > 0) { //No I18N
                        EUMLog.log(module, "[Update Report Response ] : " + response + "]"); //No I18N
                    }
                }
            } else {
                EUMLog.log(module, "[ No Reports Available  for " + getProperty("host")+"_"+getProperty("port") + " ]");     //No I18N
            }
        } catch (Exception e) {
            EUMLog.log(module, "" + Util.getStackTrace(e)); //No I18N
            e.printStackTrace();
        }
    }

    /**
     * Performs a form login sequence: GET Agent, POST credentials to j_security_check with Agent
     * as referer, then GET and POST a test request. It returns true whenever no exception is
     * thrown, because no response is checked.
     */
    public boolean login(URLConnector conn) {
        try {
            ObjectHolder.getInstance().setPpmUpdationCheck(true);
            conn.setMethod("GET"); //No I18N
            conn.send(getUrl("Agent"), " ");//No I18N
            conn.setMethod("POST"); //No I18N
            conn.setReferer(getUrl("Agent"));
            conn.send(getUrl("j_security_check"), "j_username=" + URLEncoder.encode(String.valueOf(getProperty("username")), "UTF-8") + "&j_password=" + getProperty("password")); //No I18N
            conn.setMethod("GET"); //No I18N
            conn.send(getUrl("Agent"), "test=test");//No I18N
            conn.setMethod("POST"); //No I18N
            conn.send(getUrl("Agent"), "test=test");//No I18N
            return true;
        } catch (Exception e) {
            error = "LOGIN_FAILED"; // No I18N
            EUMLog.log(module, "LOGIN_FAILED\"" + Util.getStackTrace(e)); //No I18N
            return false;
        }
    }

    /**
     * Sends a fresh registration request built from rep.
     */
    public boolean updateAgentInServer(URLConnector conn, String rep) {
        return updateAgentInServer(conn, rep, true, "");
    }    

    /**
     * With sendReq true, it probes the browsers, adds the OS and support parameters and posts the
     * request. With sendReq false, it only parses resp. It returns true for an UPDATEAGENT reply
     * other than AGENTVERSION_HIGHER, or for an AGENTID reply. In every other case it returns
     * false, sets Util.errorMessage and may set exitProcess.
     */
    public boolean updateAgentInServer(URLConnector conn, String rep, boolean sendReq, String resp) {
        String response = resp;
        try {
            if (sendReq) {
                // Missing OS system properties become empty strings, so the Windows test below
                // reads false.
                String osName = System.getProperty("os.name");
        		if (osName == null) {
        			osName = "";
        		}
        		String osArch = System.getProperty("os.arch");
        		if (osArch == null) {
        			osArch = "";
        		}
        		String osVer = System.getProperty("os.version");
        		if (osVer == null) {
        			osVer = "";
        		}
        		
        		boolean isWindows = (osName != null ? osName.toLowerCase().contains("windows") : false);
        		
        		// Outside Windows the display is resolved once. Constants.displayVariable is
        		// static, so later registrations skip the script, and only non-empty script output
        		// replaces it.
        		if(!isWindows && Constants.displayVariable.isEmpty()) {
			        	String displayVariable = getDisplayVariable();
			        	
			        	if(displayVariable != null && !displayVariable.isEmpty())
			        		Constants.displayVariable = displayVariable;			        	
			        }
        		
        		// WE are checking only if edge can be launched using the driver or not. We are sending that to APM.
        		boolean isEdgeSupported = false;    		
        		// Edge is probed only on Windows and only when a driver path is configured. A
        		// missing file is logged, and an existing file whose launch test fails also leaves
        		// the flag false.
        		if(isWindows) {    			
        			EUMLog.log(module, "Checking for EdgeDriver presence at the path: " + Constants.edgeDriverPath);
        			if(Constants.edgeDriverPath != null && !"".equals(Constants.edgeDriverPath)) {
        				File f = new File(Constants.edgeDriverPath);
        				if(f.exists() && checkEdgeLaunchUsingDriver()) {
        					isEdgeSupported = true;
        				}
        				else if (!f.exists()) {
        					EUMLog.log(module, "EdgeDriver not present at the specified path - "+Constants.edgeDriverPath);
        				}
        			}
        		}
        		
        		// WE are checking only if Chrome can be launched using the driver or not. We are sending that to APM.
        		boolean isChromeSupported = false, isChromeInstalled = true;
        		EUMLog.log(module, "Checking for ChromeDriver presence at the path: " + Constants.chromeDriverPath);
        		// Chrome is probed on every OS, but only when the driver file exists.
        		// isChromeInstalled stays true unless the probe's output says the binary could not
        		// be found.
        		if(Constants.chromeDriverPath != null && !"".equals(Constants.chromeDriverPath)) {
        			Properties chromeDetails = null;
        			File f = new File(Constants.chromeDriverPath);
        			if(f.exists()) {
        				chromeDetails = checkChromeLaunch(osName);
        				// checkChromeLaunch stores Boolean objects, so they are compared through
        				// toString.
        				if("true".equalsIgnoreCase(chromeDetails.get("status").toString())) {
        					isChromeSupported = true;
        				}
        			}
        			else {
        				EUMLog.log(module, "ChromeDriver not present at the specified path - "+Constants.chromeDriverPath);
        			}
        			if(chromeDetails != null && "false".equalsIgnoreCase(chromeDetails.get("isChromeInstalled").toString())) {
        				isChromeInstalled = false;
        				Util.chromeSuggestion = "eum.helpcard.chrome.error.text";
    				}
        		}
        		
        		// The first matching case wins. On Windows with Edge and Chrome both failing and
        		// Chrome installed, the result is the enable suggestion. On Windows with Edge
        		// failing but Chrome working, it is the Edge suggestion. On Linux with Chrome
        		// installed but failing, it is the Chrome suggestion. With Chrome not installed
        		// outside Windows, no suggestion is set.
        		if(isWindows && !isEdgeSupported && !isChromeSupported && isChromeInstalled) {
    				Util.driverSuggestion = "eum.helpcard.driver.enable.suggestion";
    			}
        		else if(isWindows && !isEdgeSupported) {
        			Util.driverSuggestion = "eum.helpcard.driver.edge.suggestion";
        		}
        		else if(!isChromeSupported && isChromeInstalled) {
        			Util.driverSuggestion = "eum.helpcard.driver.chrome.suggestion";
        		}
        		
                // Return values are discarded.
                objectHolder.getAgentProps();
                FormatUtil.getProductVersion();
                FormatUtil.getBuildNumber();
                // Appends pollinterval, a description of the form "osname -<name>", the default
                // parameters and three support flags. isFirefoxSupported is always sent as true.
                rep = rep + "&" + getEncodedKeyValues("pollinterval", pollInterval + "") + "&" + getEncodedKeyValues("agentdescription", "osname -" + osName) + "&" //No I18N
                        + getDefaultParams() + "&" + getEncodedKeyValues("isEdgeSupported", Boolean.toString(isEdgeSupported)) + "&" //No I18N
                        + getEncodedKeyValues("isFirefoxSupported", "true") + "&" //No I18N
                        + getEncodedKeyValues("isChromeSupported", Boolean.toString(isChromeSupported));
                conn.setMethod("POST");
                response = conn.send(getUrl("Agent"), rep);//No I18N
            }
            if (response != null && response.length() > 0) {
                // Only the exact text "INVALID KEY" is caught here; it stops the agent.
                if(response.equals("INVALID KEY")) {
                    EUMLog.log(module, "[AMServerConnection ] [ Invalid API Key ] Agent details not updated in AppManager");     //No I18N
                    Util.errorMessage = "eum.login.error.invalid.key"; //No I18N
        			exitProcess = true;
                    return false;
                }
                ArrayList nodes = XMLParser.parse(response);
                // An empty parse result throws, and the outer catch handles that as a connectivity
                // error.
                Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties"); //No I18N
                // UPDATEAGENT is checked before AGENTID, so a reply carrying it returns here. Any
                // value other than AGENTVERSION_HIGHER counts as success.
                if (props != null && props.containsKey("UPDATEAGENT")) { //No I18N
                    if("AGENTVERSION_HIGHER".equalsIgnoreCase(props.get("UPDATEAGENT")+"")){
                    	EUMLog.log(module, "[AMServerConnection ] [ Agent version is higher than APM's compatible version ] Agent version: " + FormatUtil.getProductVersion()); //No I18N
    					Util.errorMessage = "eum.notsupported.higher.version.message";//No I18N
    					exitProcess = true;
    					return false;
                    }
                    return true;
                } else if (props != null && props.containsKey("AGENTID")) { //No I18N
                    // Success clears the shown error, and the id is stored both here and for
                    // MEtrack.
                    Util.errorMessage = "";
                    agentID = "" + props.get("AGENTID"); //No I18N
                    METrackerUtil.setAgentId(agentID);
                    if(props.containsKey("COLLECTMETRACKDATA")) { //No I18N
                    	EUMLog.log("METRACK", "AMServerConnection :: Collect metrack data key found :: Key value :: " + props.get("COLLECTMETRACKDATA")); //No I18N
                    	//We need to collect data from METrack only based on key sent by APM. So parsing the key to read value and set metrack collect data as true/false accordingly.
                    	collectMetrackData = Boolean.parseBoolean(props.get("COLLECTMETRACKDATA").toString()); //No I18N
                    }                 
                    
                    // An absent key concatenates to "null", so the comparison is false instead of
                    // throwing.
                    if("AGENTVERSION_LOWER".equalsIgnoreCase(props.get("SHOWUPDATEAGENTMESSAGE")+"")){
                    	EUMLog.log(module, "[AMServerConnection ] [ Agent version is Lower than APM's compatible version ] Agent version: " + FormatUtil.getProductVersion()); //No I18N
                    	Util.agentLowerVersionMsg = "eum.lower.version.message";
                    }
                    
                    if (props.containsKey("UPDATEAGENT")) { //No I18N
                        String update = "" + props.get("UPDATEAGENT"); //No I18N
                        // "true" or "DOWNLOAD" starts a patch download that uses the agent id just
                        // received.
                        if (update != null && (update.equals("true") || update.equals("DOWNLOAD"))) { //No I18N
                        	downloadAndUpdateAgent(conn, "agentid=" + agentID); //No I18N
                        }
                    }
                    
                    if(props.containsKey("KEY")) { //No I18N
                    	EUMLog.log(module, "[ AMServerConnection ] :: File encrypt Key found :: Going to write it in the Appserver.xml "); //No I18N
                    	// KEY and IV are written into conf/AppServer.xml under eum.home.
                    	// useRunTime is written by a separate call with null key fields.
                    	XMLParser.parseAPPServer(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"AppServer.xml","" + props.get("KEY"),""+props.get("IV"), null); //No I18N
                    }
					
					if(props.containsKey("useRunTime")) { //No I18N
                    	EUMLog.log(module, "[ AMServerConnection ] :: Global Conf key to run script in invocation mode Found :: Going to write it in Appserver.xml "); //No I18N
                    	XMLParser.parseAPPServer(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"AppServer.xml",null,null, ""+props.get("useRunTime")); //No I18N
                    }

                    return true;
                } else {
                    // The general connectivity message is the default. License-related ERROR text
                    // replaces it and also marks the server unreachable, and the
                    // admin-not-supported text replaces it as well. A null props reaches
                    // containsKey and throws into the catch below.
                    Util.errorMessage = "eum.connectivity.error.message";
                    if (props.containsKey("ERROR")) { //No I18N
                    	if(props.get("ERROR")!=null && (((String)props.get("ERROR")).contains("License Error") || 
			    				((String)props.get("ERROR")).contains("Add-On needs to be purchased") || ((String)props.get("ERROR")).contains("To add extra agent")))
                    	{
                    		Util.errorMessage = "eum.license.error.message";
                    		Util.isAPMReachable = false;	
                    	}
                    	else if(props.get("ERROR")!=null && ((String)props.get("ERROR")).contains("EUM Agents in Admin is not supported")) {
                    		Util.errorMessage = "eum.notsupported.admin.error.message";
                    	}
                    	// REASON is optional; null is passed to the mail when it is absent.
                    	String reason = null;
                    	if(props.containsKey("REASON")) {
                    		reason = ""+props.get("REASON");
                    	}
                        if (!(updateSendMail)) {
                            Util.sendShutDownNotificationMail(null,reason,""+props.get("ERROR"),FormatUtil.getString("eum.error.inconnecting.apm"));
                            updateSendMail = true;
                        }
                        EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] ERROR : " + props.get("ERROR")); //No I18N                        
                    } else {
                        if (!updateSendMail) {
                            Util.sendShutDownNotificationMail(null,null,FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response}),FormatUtil.getString("eum.error.inconnecting.apm"));
                            updateSendMail = true;
                        }
                        EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response); //No I18N                        
                    }
                    return false;
                }
            } else {
                // A null or empty reply counts as a connectivity failure, and mail is sent once
                // per run of failures.
                Util.errorMessage = "eum.connectivity.error.message";
                if (!updateSendMail) {
                    Util.sendShutDownNotificationMail(null,null,FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response}),FormatUtil.getString("eum.error.inconnecting.apm"));
                    updateSendMail = true;
                }
                EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response); //No I18N
                return false;
            }
        } catch (Exception e) {
        	// An exception anywhere above, including a parse failure, also ends as a connectivity
        	// error with one mail.
        	Util.errorMessage = "eum.connectivity.error.message";
            EUMLog.log(module, "ERROR in updating the Agent Details "); // No I18N
            if (!updateSendMail) {
                Util.sendShutDownNotificationMail(null,null,FormatUtil.getString("eum.error.inconnecting.apmresponse", new String[]{response}),FormatUtil.getString("eum.error.inconnecting.apm"));
                updateSendMail = true;
            }
            EUMLog.log(module, "" + Util.getStackTrace(e));
        }
        return false;
    }
    
    /**
     * Method to get the current display environment variable
     */
    private String getDisplayVariable() {
		// ":0" is returned only when an exception occurs before the output is read. If runProcess
		// fails, the buffer is empty and "" is returned, which leaves Constants.displayVariable
		// unchanged in the caller.
		String displayVariable = ":0"; // default display variable.
		
		try {
			//break the commands into pieces
			String path = "/bin/sh"; // No I18N
			List<String> scriptArgs = new ArrayList<String>();
			String eumHome = System.getProperty("eum.home");
			String scriptPath = eumHome+File.separator+"bin"+File.separator+"getDisplayVariable.sh"; // No I18N
			scriptArgs.add("-c"); // No I18N
			scriptArgs.add(scriptPath);
			// Runs bin/getDisplayVariable.sh under eum.home through /bin/sh -c, with 20 as the
			// limit passed to ProcessBuilderUtil, stderr merged into stdout and the output
			// captured.
			ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, 20);
			pb.setRedirectErrorStream(true);
			pb.setDoNotUseRuntime(true);
			pb.setReadIOStream(true);
			StringBuffer sb = new StringBuffer();
			if(pb.runProcess()){
			    sb = pb.getOutputBuff();
			}
			displayVariable = sb.toString().trim();
			EUMLog.log(module, "Response from Script to get display variable :: "+displayVariable); // No I18N
		}
		catch (Exception e) {
			EUMLog.log(module, "AMServerConnection :: getDisplayVariable() :: Failed to get display variable :: Exception Notified:: " + e.getMessage()); // No I18N
		}
		
		return displayVariable;
    	
    }
    
    /*This method runs the Edge test batch to check if edge browser can be launched with the driver in the path specified. 
     * The result is sent to APM.
     */
    private boolean checkEdgeLaunchUsingDriver() {
		String path = "cmd.exe";
		boolean status = false;
		try {
			List<String> scriptArgs = new ArrayList<String>();
			String javaCmd = Constants.EDGE_TEST_BATCH_PATH;
			scriptArgs.add("/c");
			scriptArgs.add(javaCmd);
			scriptArgs.add(Constants.edgeDriverPath);
			EUMLog.log(module, "Executing the following command to check if Edge browser is invoked using the Driver: "+javaCmd);
			
			ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, 50);
			pb.setAddWindowsPath(true);
			pb.setRedirectErrorStream(true);
			pb.setDoNotUseRuntime(true);
			pb.setReadIOStream(true);
			// The result of runProcess is not checked; whatever output was captured is scanned
			// regardless.
			pb.runProcess();
			
			String[] s = pb.getOutputBuff().toString().split("\n");
			EUMLog.log(module, "Response after executing the command: ");
			for(String line : s) {
				EUMLog.log(module, line);
				if(line.toLowerCase().indexOf("this version of msedgedriver only supports msedge version") != -1) {
					Util.showEdgeUpdateMsg = true;
				}
				if(line.startsWith("FINAL_RESPONSE_CODE=")) { // The status code is written in the output like FINAL_RESPONSE_CODE=7001
					try {
						int statusCode = 7000;
						// The text after the prefix is parsed, so "FINAL_RESPONSE_CODE=7001"
						// yields 7001. A non-numeric remainder is logged and leaves status
						// unchanged.
						statusCode = Integer.parseInt(line.substring("FINAL_RESPONSE_CODE=".length()));
						if (statusCode == 7001) {
							status = true;
						}
					}
					catch (Exception e) {
						EUMLog.log(module, "Exception while parsing the statuscode returned from WebDriverTestRun: "+e.getMessage());
						EUMLog.log(module, "Exception while parsing the statuscode returned from WebDriverTestRun: "+Util.getStackTrace(e));
					}
				}
			}

		} catch (Exception e) {
			EUMLog.log(module, "Exception while executing command to check if Edge browser is invoked: "+e.getMessage());
			EUMLog.log(module, "Exception while executing command to check if Edge browser is invoked: "+Util.getStackTrace(e));
		}
		
		if(status) {
			EUMLog.log(module, "MicrosoftEdge is successfully invoked using the command using WebDriverTestRun.");
		}
		
		return status;
	}
    /*This method runs the Chrome test script to check if Chrome browser can be launched with the driver in the path specified. 
     * The result is sent to APM.
     */
    private Properties checkChromeLaunch(String osName) {
		boolean status = false;
		boolean isChromeInstalled = true;
		Properties chromeDetails = new Properties();
		String path = "";
		
		List<String> scriptArgs = new ArrayList<String>();
		try {
			// On Windows the batch runs through cmd.exe /c with the driver path quoted. Elsewhere
			// the Unix shell runs the test script with the driver path and the display variable as
			// arguments.
			if(osName.toLowerCase().contains("windows")) { // No I18N
				String winCmd = Constants.CHROME_TEST_BATCH_PATH;
				path = ProcessBuilderUtil.DEFAULT_WINDOWS_PATH + "cmd.exe"; // No I18N
				scriptArgs.add("/c"); // No I18N
				scriptArgs.add(winCmd);
				scriptArgs.add("\""+Constants.chromeDriverPath+"\""); // No I18N
			}
			else {
				path = Constants.UNIX_SHELL_PATH;
				scriptArgs.add(Constants.CHROME_TEST_SCRIPT_PATH);
				scriptArgs.add(Constants.chromeDriverPath);
				scriptArgs.add(Constants.displayVariable);
			}
			
			ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, 50);
			pb.setStreamType("inputstream");
			pb.setRedirectErrorStream(true);
			pb.setDoNotUseRuntime(true);
			pb.setReadIOStream(true);
			EUMLog.log(module, "Executing the following command in "+osName+" to check if Chrome browser is invoked using the Driver: ");
			
			// Output is scanned only when runProcess reports success; otherwise its error message
			// is logged.
			if(pb.runProcess()) {
				
				StringBuffer sb = pb.getOutputBuff();
				EUMLog.log(module, "Response after executing the command: ");
				String s[] = new String(sb).split("\n"); // No I18N
				
				for(int i=0; i < s.length; i++) {
					String line = s[i];
					EUMLog.log(module, line);
					if(line.toLowerCase().indexOf("this version of chromedriver only supports chrome version") != -1) { // No I18N
						Util.showChromeUpdateMsg = true;
					}
					// This message in the output marks Chrome as not installed, which
					// updateAgentInServer turns into a Chrome suggestion.
					if(line.contains("cannot find Chrome binary")){ // If chrome is not installed, this error message is shown.
						isChromeInstalled = false;
					}
					if(line.startsWith("FINAL_RESPONSE_CODE=")) { // The status code is written in the output like FINAL_RESPONSE_CODE=7001
						try {
							int statusCode = 7000;
							// Same parsing as the Edge probe: only 7001 sets status, and
							// unparsable text is logged.
							statusCode = Integer.parseInt(line.substring("FINAL_RESPONSE_CODE=".length()));
							if (statusCode == 7001) {
								status = true;
							}
						}
						catch (Exception e) {
							EUMLog.log(module, "Exception while parsing the statuscode returned from WebDriverTestRun: "+e.getMessage());
							EUMLog.log(module, "Exception while parsing the statuscode returned from WebDriverTestRun: "+Util.getStackTrace(e));
						}
					}
				}
			}
			else {
				EUMLog.log(module, "Error while executing command to check if Chrome browser is invoked: "+pb.getErrorMsg());
			}

		} catch (Exception e) {
			EUMLog.log(module, "Exception while executing command to check if Chrome browser is invoked: "+e.getMessage());
			EUMLog.log(module, "Exception while executing command to check if Chrome browser is invoked: "+Util.getStackTrace(e));
		}
		
		if(status) {
			EUMLog.log(module, "Google Chrome is successfully invoked using the command using WebDriverTestRun.");
		}
		
		chromeDetails.put("status", status);
		chromeDetails.put("isChromeInstalled", isChromeInstalled);
		
		return chromeDetails;
	}
    
    public String getUrl(String uri) {
        String url = "https://" + getProperty("host") + ":" + getProperty("port") + "/" + uri;//No I18N
        return url;
    }

    /**
     * Relies on both tasks having been created by a successful registration in startAgent. The
     * schedule manager's threads are shut down after the tasks themselves.
     */
    public void stop() {
        dataThread.shutDown();
        reportThread.shutDown();
        try {
            ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).shutDownAllThreads();//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerForShutDown() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // nothing to do on shutdown
            }
        });
    }

    public void sendShutdownNotification() {
        try {
            EUMLog.log(module, "Sending Request regarding the Shutdown of Agent for " + agentID + " Name : " + agentName); //No I18N
            if (conn == null) {
                HashMap prop = new HashMap();
                prop.putAll(properties);
                conn = new URLConnector(prop, module, "SHUTDOWN");  //No I18N
            }
            // The shutdown flag is set on the connector before the shutdownagent request, and the
            // connector is closed afterward.
            conn.shutdown = true;
            conn.send(getUrl("Agent"), "method=shutdownagent&" + getDefaultParams());       //No I18N
            conn.shutDown();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
    

    /**
     * A scheduled task that polls the server through getDetails using its own DATATHREAD
     * connector. The values it reports to the scheduler are fixed constants. getStartTime returns
     * the current time on each call rather than the recorded start time.
     */
    public class AMDataThread implements SchedulerInterface, Runnable {

        HashMap config = null;
        URLConnector connector = null;
        Thread t = null;
        long starttime = 0l;
        long endTime = 0l;

        public AMDataThread(HashMap cnf) {
            config = cnf;
            connector = new URLConnector(config, module, "DATATHREAD");   //No I18N
            EUMLog.log(module, "[ AMDataThread ] " + "[Thread for Connecting AMP ] " + "[ STARTING ] "); // No I18N         
        }

        public long getStartTime() {
            return System.currentTimeMillis();
        }

        public long getEndTime() {
            return 1000001;
        }

        public long getTimeout() {
            return 100000;
        }

        public boolean isCompleted() {
            return false;
        }

        public int getStatus() {
            return 1;
        }

        /**
         * Closes the connector and interrupts the thread recorded by run. Any exception, such as
         * when run never executed and t is null, is swallowed.
         */
        public void shutDown() {
            try {
                EUMLog.log(module, "[ AMDataThread ] " + "[ SHUTDOWN CALLED ]"); // No I18N
                connector.shutDown();
                connector = null;
                t.interrupt();
                t = null;
            } catch (Exception e) {
            }
        }

        public Thread getRunningThread() {
            return t;
        }

        public void run() {
            // Remembers the executing thread so that shutDown can interrupt it.
            t = Thread.currentThread();
            Thread.currentThread().setName("AMDataThread");        	
            starttime = System.currentTimeMillis();
        	// The request is rebuilt on each run so that a changed agentID or ppm flag is picked
        	// up.
        	String rep = "method=checkforupdate&" + getDefaultParams();		//No I18N
        	getDetails(connector, rep, true);
            endTime = System.currentTimeMillis();
        }
    }

    /**
     * A scheduled task that pushes pending reports through startReport using its own REPORTTHREAD
     * connector. Its scheduler values are fixed constants, as in AMDataThread.
     */
    public class AMReportThread implements SchedulerInterface, Runnable {

        HashMap config = null;
        URLConnector connector = null;
        Thread t = null;
        long starttime = 0l;
        long endTime = 0l;

        public AMReportThread(HashMap cnf) {
            config = cnf;
            connector = new URLConnector(config, module, "REPORTTHREAD"); //No I18N
            EUMLog.log(module, "[ AMReportThread ] " + "[Thread for Connecting AMP to Update Report ] " + "[ STARTING ] "); // No I18N
        }

        public long getStartTime() {
            return System.currentTimeMillis();
        }

        public long getEndTime() {
            return 100000;
        }

        public long getTimeout() {
            return 1000000000; 
        }

        public boolean isCompleted() {
            return false;
        }

        public int getStatus() {
            return 1;
        }

        /**
         * Closes the connector and interrupts the recorded thread, swallowing any exception.
         */
        public void shutDown() {
            try {
                EUMLog.log(module, "[ AMReportThread ] " + "[ SHUTDOWN CALLED ] ");
                connector.shutDown();
                connector = null;
                t.interrupt();
                t = null;
            } catch (Exception e) {
            }
        }

        public Thread getRunningThread() {
            return t;
        }

        public void run() {
            t = Thread.currentThread();
            Thread.currentThread().setName("AMReportThread");	
            starttime = System.currentTimeMillis();
            if (connector == null) {
                new URLConnector(config, module, "REPORTTHREAD");     //No I18N
            }
            // startReport builds a fresh connector from config whenever it is handed null.
            startReport(connector, config);
            endTime = System.currentTimeMillis();

        }
    }
    
    /**
     * Posts method=downloadAgent with the given agentid fragment and reads PPMFILENAME from the
     * reply. Nothing happens without that name. A file already present under ./eumpatch is
     * installed directly. Otherwise the file is fetched from eumpatch/<name> on the server and
     * then handed to AgentUpdator.
     */
    public void downloadAndUpdateAgent(URLConnector conn, String rep ) {
        String response = "";
        try{
            rep = rep +"&method=downloadAgent&"+getDefaultParams();
            conn.setMethod("POST");//No I18N
            EUMLog.log(module, "Download Agent Params  : " + rep);     //No I18N
            response = conn.send(getUrl("Agent"), rep);//No I18N
            EUMLog.log(module, "Download Agent Response  : " + response);     //No I18N
            if (response != null && response.length() > 0) {
                ArrayList nodes = XMLParser.parse(response);
                Hashtable props = (Hashtable) ((HashMap) nodes.get(0)).get("properties"); //No I18N
                String ppmName = "eumpatch.ppm";
                if (props != null && props.containsKey("PPMFILENAME")) {//No I18N 
                	ppmName = (String) props.get("PPMFILENAME");//No I18N
                	String path = "."+File.separator+"eumpatch"+File.separator+ppmName;//No I18N 
                    File f = new File(path);
                    String patchDir = new File("."+File.separator+"eumpatch").getCanonicalPath();//No I18N
                    // The canonical path must stay inside the eumpatch folder. For example,
                    // "../x.ppm" resolves outside it, so the download is skipped.
                    if (!f.getCanonicalPath().startsWith(patchDir + File.separator)) {
                    	EUMLog.log(module, "PPM file name " + ppmName + " does not resolve inside the eumpatch folder. Download skipped");     //No I18N
                        return;
                    }
                    if (f.exists()) {
                    	EUMLog.log(module, "PPM " + path + " Already exist. No need to Download. Going to install");     //No I18N
                        new AgentUpdator(ppmName);
                        return;
                    }
                    // Creates the eumpatch folder on first use so the response can be saved into
                    // it.
                    if(!f.getParentFile().exists()){
                        f.getParentFile().mkdirs();
                    }
                    // Response saving to the target path is switched on before the GET of the
                    // patch file.
                    conn.saveResponse(true,  path);
                    conn.setMethod("GET"); //No I18N
                    response = conn.send(getUrl("eumpatch/"+ppmName), "");      //No i18N
                    new AgentUpdator(ppmName);
                    return;
                }
                
            }
        }catch(Exception es){
            EUMLog.log(module, "" + Util.getStackTrace(es)); //No I18N
        }
    }

}
