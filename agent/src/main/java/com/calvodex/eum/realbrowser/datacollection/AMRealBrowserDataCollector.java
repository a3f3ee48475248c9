/*
 * Plays back one monitor's recorded browser script and reports the outcome as XML, for scheduled
 * runs and for test plays. startDatacollection reads the config, checks that the script path stays
 * inside its script directory, and fetches and renumbers the script from the server when the file
 * is absent. It then maps each step id to its step name and calls doPlayBack, which asks a local
 * agent controller to run the script and copies the reply into instance fields. getResponseInXml
 * builds one of two XML shapes from those fields, and getResponseHashMap wraps it, posting
 * test-play reports back through a connector from getURLConnector, which also sets the apmProps
 * read by getUrl and getProperty.
 */
package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FileEncryptUtil;
import com.calvodex.eum.rbm.datacollection.RBMDataCollector;
import com.calvodex.eum.realbrowser.play.RBMAgentController;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both discover and startDatacollection run a full playback, so each call leaves its results in
 * the instance fields below.
 */
public class AMRealBrowserDataCollector implements DiscoveryInterface {

    private static final String MODULE = "REALBROWSERDC";

    /**
     * As a regex this is "begin_ste" followed by zero or more "p"; used with find(), it matches
     * any line containing "begin_ste" anywhere, such as an indented begin_step("Login") call.
     */
    private static final String PATTERN = "begin_step*";

    /**
     * Connection settings of the server entry last visited by getURLConnector; it starts null, so
     * getUrl and getProperty can only be used after getURLConnector has run.
     */
    private Hashtable apmProps = null;

    private String resourceid;

    /**
     * Milliseconds from the "updatedTime" config value. It is set only for scheduled runs, where
     * it also forms part of the script file name, and it is sent to playback as "ut".
     */
    private long lastUpdatedTime;

    /**
     * Taken from the "ct" config value when present, otherwise the time startDatacollection ran.
     */
    private long collectionTime;

    private int locationId = -1;

    /**
     * Passed to the agent controller and reported as bt; configs asking for browser type 3 are
     * handed to RBMDataCollector before playback is reached.
     */
    private int browserType = 1;

    /**
     * Parsed with Integer.parseInt from the "thinkTime" config value, so a missing or non-numeric
     * value throws NumberFormatException out of startDatacollection.
     */
    private long thinkTime = 10L;

    private boolean captureJSErrors = false;

    private boolean isTestPlayBack = false;

    private boolean isScreenShotDC = false;

    /**
     * Set when the script file was missing and had to be fetched, and sent to playback as
     * "scriptUpdated".
     */
    private boolean isScriptUpdated = false;

    private String agentId;

    /**
     * Full path of the script on disk. saveScript, modifyScript and cacheStepProps all write or
     * read this file, so it must be assigned before any of them runs.
     */
    private String scriptFileName;

    /**
     * Absolute path with every backslash doubled, for example C:\a\b.py becomes C:\\a\\b.py;
     * playback receives this form as "sfn".
     */
    private String scriptAbsolutePath;

    /**
     * Screen size as a "width,height" string, sent to playback unchanged.
     */
    private String resolution = "1024,768";

    private StringBuffer xmlResponse;

    private boolean isDiscovery;

    /**
     * 1 means the run succeeded and 0 means it failed. It starts at 0, so a run that got no usable
     * reply is reported as down. The XML's script_availability carries the inverse.
     */
    private int availability = 0;

    private boolean updateScriptFromIntelligentPlay = false;

    /**
     * Starts as the generic data-collection error and is replaced by the playback reply's
     * "errorCode" when one arrives.
     */
    private int errorCode = Constants.DC_GENERIC_EXCEPTION;

    /**
     * Set when a scheduled run failed only on an element-level error; availability is then raised
     * to 1 and troubleErrorCode keeps the original code.
     */
    private boolean troubleDueToElementError = false;

    private int troubleErrorCode = 0;

    /**
     * Extra values describing a failure, such as stepUrl or element. getMessageForErrorCode uses
     * them to fill message arguments, and getResponseInXml writes them as attributes.
     */
    private HashMap<String, String> errorVariables;

    /**
     * This field and the three after it are copied from the reply only when the run is down or in
     * element trouble.
     */
    private Long failedStepId;

    private Integer failedActionId;

    private String failedURL;

    private String reason;

    private boolean storeHtmlResp = false;

    private boolean storeTroubleScrnSht = false;

    /**
     * dfsBlockId is always "-1" when set, and dfsFilePath holds the content or screenshot file
     * chosen in doPlayBack. Both must be non-empty for the dfs attributes to be written.
     */
    private String dfsBlockId;

    private String dfsFilePath;

    /**
     * Total run time from the reply's "responseTime". It stays -1 without a reply, and becomes
     * null if the reply lacks that key, because casting a missing map value to Long yields null.
     */
    private Long transactionTime = -1L;

    private String jsErrors;

    /**
     * One Properties object per played step, carrying stepId, responseTime, perfMetrics and
     * content-check results as read by getResponseInXml.
     */
    private ArrayList<Properties> steps;

    /**
     * Set when the reply flags a content-check error. In the scheduled XML this forces
     * availability to 0 and selects the content script_message.
     */
    private boolean contentCheckTroublestatus = false;

    private String availabilityString = "";

    private String unAvailabilityString = "";

    private String failedPresentStr = "";

    private String failedNotPresentStr = "";

    /**
     * Average time per step, that is transactionTime divided by the number of steps. It stays -1
     * when there are no steps or no positive total.
     */
    private long responseTime = -1L;

    /**
     * Kept as a string. doPlayBack parses it with Integer.parseInt, so a missing value fails
     * playback setup there.
     */
    private String pageLoadTimeout;

    private boolean isHttps = false;

    /**
     * Server entries keyed by name, each a Hashtable of connection settings such as protocol,
     * host, port, username and password. It is loaded once when the class is initialised.
     */
    private static HashMap eumConfig;

    /**
     * Stays -1 when "currentStatus" is absent, because Integer.parseInt(null) throws the
     * NumberFormatException caught in startDatacollection.
     */
    private int currentStatus = -1;

    /**
     * Kept as a string and forwarded unchanged; it is "true" unless the config supplies
     * "acceptUntrustedCert".
     */
    private String acceptUntrustedCertificates = "true";

    /**
     * Ends with a separator and is built from the eum.home system property when the class loads. A
     * scheduled script's path therefore contains a doubled separator, which canonicalisation in
     * requireInsideDirectory resolves.
     */
    private static final String SCRIPT_DIRECTORY = (System.getProperty("eum.home") + File.separator + "RealBrowser"
            + File.separator + "scripts" + File.separator);
    
    /**
     * Unlike SCRIPT_DIRECTORY this has no trailing separator, so a test script path gets exactly
     * one separator before the script name.
     */
    private static final String TEST_SCRIPT_DIRECTORY = (System.getProperty("eum.home") + File.separator + "RealBrowser"
            + File.separator + "scripts" + File.separator+"Test");

    /**
     * Directory in which uploadImageToAPM looks up screenshots by file name only.
     */
    private static final String SCEENSHOT_DIRECTORY = (System.getProperty("eum.home") + File.separator + "RealBrowser"
            + File.separator + "ScreenShots" + File.separator);

    private static final String EXTENSION = "py";

    /**
     * Maps a step id from a begin_step line to its step name. getResponseInXml uses it to label
     * the RBMURL rows and the performance entries.
     */
    private HashMap<String, String> stepMap = new HashMap();

    static {
        // Runs once when the class is initialised, so changes to AppServer.xml take effect only
        // after a restart.
        eumConfig = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator
                + "AppServer.xml");
    }

    public AMRealBrowserDataCollector() {
    }

    /**
     * Loads the script of the monitor from disk, fetching it from the APM
     * server first if it is not there yet, and plays it back.
     * Browser type 3 is handed over to <code>RBMDataCollector</code>.
     */
    @Override
    public HashMap startDatacollection(Hashtable configProps) {
        EUMLog.log(MODULE, "AMRealBrowserDataCollector : config : " + configProps);
        try {
        	// Only a browserType of exactly "3" is delegated, and its result is returned as is. An
        	// exception raised while delegating is printed, and the normal playback path below
        	// runs instead.
        	if(configProps.get("browserType") != null && configProps.get("browserType").toString().equals("3")) {
        		RBMDataCollector rbmdc = new RBMDataCollector();
             	return rbmdc.startDatacollection(configProps);
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        EUMLog.log(MODULE, "AMRealBrowserDataCollector : " + "startDatacollection called");
        String testPlayBackString = (String) configProps.get("testPlay");
        String resourceName = (String) configProps.get("resourcename");
        this.resourceid = (String) configProps.get("mid");
        this.thinkTime = Integer.parseInt((String) configProps.get("thinkTime"));
        this.pageLoadTimeout = (String) configProps.get("pageLoadTime");
        String isScreenshotRequired = (String) configProps.get("isScreenShot");
        // Any value other than a case-insensitive "true", including a missing one, leaves
        // screenshots off.
        if ("true".equalsIgnoreCase(isScreenshotRequired)) {
            this.isScreenShotDC = true;
        }
        if(configProps.get("acceptUntrustedCert") != null) {
        	this.acceptUntrustedCertificates  = (String) configProps.get("acceptUntrustedCert");
        }
        try {
            this.currentStatus = Integer.parseInt((String) configProps.get("currentStatus"));
        } catch (NumberFormatException e) {
            EUMLog.log(MODULE, "AMRealBrowserDataCollector : Harmless during testplayback ");
        }
        // To check whether its a testplay or normal data collection

        if ("true".equalsIgnoreCase(testPlayBackString)) {
            // A test play uses the script name from the request, so the name is checked against
            // the Test directory. For example, "../x.py" resolves outside it and throws
            // IllegalArgumentException before anything is written.
            this.scriptFileName = TEST_SCRIPT_DIRECTORY + File.separator
            		+ (String) configProps.get("ScriptName");
            requireInsideDirectory(TEST_SCRIPT_DIRECTORY, this.scriptFileName);
            this.isTestPlayBack = true;
            // A test play always writes the supplied script over the file, so the existence check
            // below finds it and nothing is fetched from the server.
            try {
				saveScript((String) configProps.get("script"));
			} catch (IOException e) {
				e.printStackTrace();
			}
        } else {
            // The file name embeds the update time as dd_MM_yyyy_HH_mm_ss. A new updatedTime
            // therefore names a file that does not exist yet, and the edited script is downloaded
            // again instead of reusing the old copy.
            this.lastUpdatedTime = Long.parseLong((String) configProps.get("updatedTime"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
            this.scriptFileName = (SCRIPT_DIRECTORY + File.separator + resourceName
                    + "_" + sdf.format(new Date(this.lastUpdatedTime)) + "." + EXTENSION);
            requireInsideDirectory(SCRIPT_DIRECTORY, this.scriptFileName);
        }
        this.agentId = (String) configProps.get("agentid");
        // Parsed with Long.parseLong when present, so a non-numeric "ct" throws out of this
        // method.
        this.collectionTime = (configProps.get("ct") != null ? Long.parseLong((String) configProps.get("ct"))
                : System.currentTimeMillis());
        File file = new File(scriptFileName);
        // The order matters here. getScriptFromAPM writes the downloaded text, and modifyScript
        // reads it back and gives each step a numeric id. Both must finish before cacheStepProps,
        // so that stepMap keys match the stepId values playback reports.
        if(!file.exists()) {
        	isScriptUpdated = true;
        	getScriptFromAPM();
        	modifyScript(scriptFileName);
        }
        try {
			// A failure while reading or parsing the script is printed and playback still runs,
			// leaving stepMap partly or wholly empty.
			cacheStepProps(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		scriptAbsolutePath = file.getAbsolutePath();
		scriptAbsolutePath = scriptAbsolutePath.replace("\\", "\\\\");
		
        return doPlayBack();
    }
    
    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Path.startsWith
     * compares whole name elements, so a sibling such as scriptsX is rejected even though its
     * string starts with scripts. A path that cannot be resolved also throws
     * IllegalArgumentException.
     */
    private static void requireInsideDirectory(String directory, String path) {
        try {
            File base = new File(directory).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (!target.toPath().startsWith(base.toPath())) {
                throw new IllegalArgumentException("Script path is outside the script directory: " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve script path: " + path, e);
        }
    }

    /**
     * The script is decrypted and split on "\n". For each line matching PATTERN, the first quoted
     * argument becomes the key and the second the value. For example,
     * begin_step("10000000000000001","Login") maps 10000000000000001 to Login.
     */
    private void cacheStepProps(File file) {
		Pattern pattern = Pattern.compile(PATTERN);
    	String script = readFileContentToString(file);
    	String[] lines = script.split("\n");
    	for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				String[] args = getArguments(line);
				stepMap.put(args[0], args[1]);
			}
		}
	}

	/**
	 * The non-greedy pattern pairs double quotes from left to right, and the text between each
	 * pair fills the next slot. Missing arguments stay null, and a line with more than three
	 * quoted strings throws ArrayIndexOutOfBoundsException on the fourth.
	 */
	public String[] getArguments(String beginStep) {
		String[] arguments = new String[3];
		String regex = "\".*?\"";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(beginStep);
		int i = 0;
		while (m.find()) {
			arguments[i++] = beginStep.substring(m.start() + 1, m.end() - 1);
		}
		return arguments;
	}
    
    /**
	 * To get the script from apm server and save it to disk
	 */
	private void getScriptFromAPM() {

		URLConnector connector = getURLConnector();
		connector.setMethod("POST");
		String seleniumScript = connector.send(getUrl("Agent"),
				"method=" + "getSeleniumScript" + "&mid=" + resourceid + "&agentid=" + agentId);
		EUMLog.log(MODULE, "Test Playback Text xmlResponse : " + seleniumScript);
		try {
			saveScript(seleniumScript);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Every configured server entry gets a new connector and a login, but only the one for the
	 * last entry visited is returned, and apmProps is left on that same entry. With an empty
	 * config the result is null and apmProps keeps its previous value. The login result is not
	 * checked.
	 */
	private URLConnector getURLConnector() {
		URLConnector connector = null;
		for (Iterator iterator = eumConfig.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			apmProps = (Hashtable) eumConfig.get(key);
			connector = new URLConnector(new HashMap(apmProps), "AGENT",
					"DATATHREAD");
			this.login(connector);

		}
		return connector;
	}

	public String getUrl(String uri) {

		String url = "http";
		if ("https".equals(apmProps.get("protocol"))) {
			url = "https";
		}

		url += "://" + getProperty("host") + ":" + getProperty("port") + "/" + uri;
		return url;
	}

	/**
	 * Returns the value as a string, or null when the key is absent, so a URL built from a missing
	 * host or port contains the text "null".
	 */
	public String getProperty(String key) {
		if (apmProps.containsKey(key)) {
			return "" + apmProps.get(key);
		}
		return null;
	}
    
    /**
     * Runs a fixed sequence on one connector. A GET to Agent opens a session, a POST to
     * j_security_check sends the credentials with Agent as referer, and then a GET and a POST to
     * Agent with test=test follow. Any exception is logged and returns false; otherwise it returns
     * true without checking the responses.
     */
    public boolean login(URLConnector connector) {
		try {
			connector.setMethod("GET");
			String resp = connector.send(getUrl("Agent"), " ");

			connector.setMethod("POST");
			connector.setReferer(getUrl("Agent"));
			// XMLParser.parseAPPServer already gives the configured password URL-encoded.
			String password = getProperty("password");
			// When opm_plugin is "true", the password sent is the URL-encoded username followed by
			// "@opm" instead of the configured password.
			if (Boolean.parseBoolean(getProperty("opm_plugin"))) {
				password = URLEncoder.encode(getProperty("username") + "@opm", "UTF-8");
			}

			// The username is URL-encoded here, while the password is used exactly as prepared
			// above. A missing username is sent as the text "null".
			resp = connector.send(getUrl("j_security_check"),
					"j_username=" + URLEncoder.encode(String.valueOf(getProperty("username")), "UTF-8")
							+ "&j_password=" + password);

			connector.setMethod("GET");
			resp = connector.send(getUrl("Agent"), "test=test");

			connector.setMethod("POST");
			String resp1 = connector.send(
					getUrl("Agent"), "test=test");
			EUMLog.log(MODULE, "RRR: " + resp);
			EUMLog.log(MODULE, "RRR: " + resp1);

		} catch (Exception e) {
			EUMLog.log(MODULE, "LOGIN_FAILED\"" + Util.getStackTrace(e));
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
    /**
     * URL-decoding turns "+" into spaces and %XX sequences into characters. If decoding fails, the
     * text is written undecoded. The result is encrypted into scriptFileName.
     */
    private void saveScript(String seleniumScript) throws IOException {

		try {
			seleniumScript = URLDecoder.decode(seleniumScript, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileEncryptUtil.encryptFile(seleniumScript, scriptFileName);
	}

    public HashMap discover(Hashtable configProps) {                
       return startDatacollection(configProps);
    }

    /**
     * Called by <code>startDatacollection()</code> for doing playback
     *
     */
    public HashMap doPlayBack() {
    	// Builds the request for the agent controller, finds its port, polls for a reply, and
    	// copies that reply into the instance fields that getResponseInXml later reads.
    	EUMLog.log(MODULE, "Preparing for playback");
    	Hashtable monitorProperties = new Hashtable();
        Map response = null;
            monitorProperties.put("mt", "REALBROWSER");
            // Long.parseLong throws NumberFormatException here if "mid" was missing or not
            // numeric.
            monitorProperties.put("mid", Long.parseLong(resourceid));
            monitorProperties.put("ut", lastUpdatedTime);
            monitorProperties.put("ct", collectionTime);
            monitorProperties.put("locId", locationId);
            monitorProperties.put("bt", browserType);
            monitorProperties.put("bv", 1401);
            monitorProperties.put("tt", thinkTime);
            monitorProperties.put("jserr", captureJSErrors);
            monitorProperties.put("isTestPlayBack", isTestPlayBack);
            monitorProperties.put("sfn", scriptAbsolutePath);
            monitorProperties.put("ssDc", isScreenShotDC);
            monitorProperties.put("pglt", Integer.parseInt(pageLoadTimeout));
            monitorProperties.put("storeHtmlResp", false);
            monitorProperties.put("storeTroubleScrnSht", true);
            monitorProperties.put("resolution", this.resolution);
            monitorProperties.put("currStat", currentStatus);
            monitorProperties.put("scriptUpdated", isScriptUpdated);
            monitorProperties.put("acceptUntrustedCertificates", acceptUntrustedCertificates);
            String serverDir = System.getProperty("eum.home");
            // Default port, used unless geckoprops.conf exists, is non-empty and supplies
            // realBrowserPort.
            int port = 9595;
            File file = new File(serverDir + File.separator + "conf" + File.separator
                    + "geckoprops.conf");

            EUMLog.log(MODULE, "Selenium server port : " + port);
            EUMLog.log(MODULE, "Selenium server dir : " + serverDir);
            if (file.exists() && file.length() > 0) {
                FileInputStream fileInputStream = null;
                Properties rbmProps = new Properties();
                try {
                    fileInputStream = new FileInputStream(file);
                    rbmProps.load(fileInputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException io) {
                    io.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If the file loads but has no realBrowserPort entry, Integer.parseInt(null)
                // throws NumberFormatException out of doPlayBack.
                String rbmPort = rbmProps.getProperty("realBrowserPort");
                port = Integer.parseInt(rbmPort);
            }
            // The loop makes at most four attempts. It waits 3 seconds only when the agent is not
            // running, so an absent agent costs about 12 seconds, while a running agent that
            // returns null is asked again straight away. response stays null if all four attempts
            // fail.
            for (int i = 0; i < 4; i++) {
                RBMAgentController rbm_dc_util = new RBMAgentController();
                if(rbm_dc_util.isAgentRunning(port, browserType)) {
                    response = rbm_dc_util.getResponse(monitorProperties, port, resourceid, browserType);
                    if (response != null) {
                        break;
                    } 
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        if (response != null && response.get("availability") != null) {
            try {
                // The casts assume a Boolean availability, an Integer errorCode and so on. A reply
                // of another shape throws inside this try, and fields already copied keep their
                // values while the rest keep their defaults.
                this.availability = (Boolean) response.get("availability") ? 1 : 0;
                if(response.get("updateScriptFromIntelligentPlay") != null) {
                    this.updateScriptFromIntelligentPlay = Boolean.parseBoolean(response.get("updateScriptFromIntelligentPlay").toString());
                }
                this.errorCode = (Integer) response.get("errorCode");
                // Element-level errors on a scheduled run are reported as trouble, not as down
                if (!this.isTestPlayBack && this.availability == 0 && (this.errorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH
                        || this.errorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH || this.errorCode == Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH || this.errorCode == Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH)) {
                    this.troubleDueToElementError = true;
                    this.availability = 1;
                    this.troubleErrorCode = this.errorCode;
                }               
                // Failure details are kept both for real failures and for element errors that were
                // downgraded to trouble above.
                if (this.availability == 0 || this.troubleDueToElementError) {
                    this.errorVariables = (HashMap) response.get("errorVariables");
                    this.failedStepId = ((Long) response.get("failedStepId"));
                    this.failedActionId = ((Integer) response.get("failedActionId"));
                    this.failedURL = ((String) response.get("failedURL"));
                    this.reason = ((String) response.get("reason"));
                }
                String screenShotfile = (String) response.get("screenShotfilePath");
                String contentfile = (String) response.get("contentfilePath");
                // The content file is chosen only when storeHtmlResp is set, the run is up, and it
                // is not an element-trouble run with a trouble screenshot to keep. In every other
                // case a screenshot path, if present, is used.
                if (contentfile != null && this.storeHtmlResp && ((this.availability == 1) && !(this.troubleDueToElementError
                        && this.storeTroubleScrnSht && screenShotfile != null))) {
                    this.dfsBlockId = "-1";
                    this.dfsFilePath = contentfile;
                } else if (screenShotfile != null) {
                    this.dfsBlockId = "-1";
                    this.dfsFilePath = screenShotfile;
                }
                this.transactionTime = ((Long) response.get("responseTime"));
                if (response.get("jserr") != null) {
                    this.jsErrors = ((String) response.get("jserr"));
                }
                this.steps = (ArrayList) response.get("steps");
                if (response.containsKey("contentCheckError") && (Boolean) response.get("contentCheckError")) {
                    this.contentCheckTroublestatus = true;
                    availabilityString = (String) response.get("accStr");
                    unAvailabilityString = (String) response.get("uccStr");
                    failedPresentStr = (String) response.get("failedPresentStr");
                    failedNotPresentStr = (String) response.get("failedNotPresentStr");
                }               
                // Integer division gives the average per step; for example, 4500 ms over 4 steps
                // gives 1125, and 1001 over 3 gives 333. A missing steps list throws
                // NullPointerException at size(), which is caught below and leaves responseTime at
                // -1.
                if (this.steps.size() > 0 && this.transactionTime != null && this.transactionTime > 0) {
                    this.responseTime = (this.transactionTime / this.steps.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            EUMLog.log(MODULE, "RBMDataCollector(" + this.resourceid
                    + ") : Received response is either null or does not have availability attribute");
        }
        	return getResponseHashMap();
    }

    /**
     * The XML is built before availability is read, and getResponseInXml can lower availability on
     * a content-check failure. The map therefore reports the value that the XML itself shows.
     */
    public HashMap getResponseHashMap() {
        HashMap responseMap = new HashMap();
        responseMap.put("xmlResponse", getResponseInXml());
        responseMap.put("respTime", "" + this.responseTime);
        responseMap.put("availability", this.availability);
        if (this.isTestPlayBack) {
            String xmlString = new AgentExecutor().fetchXMLResponseFromDCResult(responseMap);
            // This drops everything up to and including the first ">", which removes a leading XML
            // declaration so the report below carries only one. If there is no ">", indexOf gives
            // -1 and the whole string is kept.
            xmlString = xmlString.substring(xmlString.indexOf(">") + 1);
            StringBuffer report = new StringBuffer();
            report.append("<?xml version=\"1.0\" standalone=\"no\"?><APP>");
            report.append(xmlString);
            report.append("</APP>");

            // Test-play results go straight back to the server as an updatereport request on a
            // freshly logged-in connector. The server's answer is only logged.
            URLConnector urlConnector = getURLConnector();
            urlConnector.setMethod("POST");
            try {
                String apmResponse = urlConnector.send(getUrl("Agent"), 
                		"method=updatereport&reportxml=" + URLEncoder.encode(report.toString(), "UTF-8")+
                        "&agentid=" + agentId);
                EUMLog.log(MODULE, "RBMDataCollector(" + this.resourceid + ") : APM Response - " + apmResponse);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return responseMap;
    }
   
    /**
     * Returns val1 minus val2, for example responseStart 120.5 and requestStart 100.0 give 20.5.
     * When either key is missing or not numeric, it returns -1.0 instead.
     */
    private Double calculateValue(JSONObject met, String val1, String val2) {
    	try {
    		return (met.getDouble(val1) - met.getDouble(val2));
    	} catch(Exception e) {
    		// Missing or non-numeric timing value
    	}
		return -1.0;
    }
    
    /**
     * Adds derived timings to the given object in place and returns that same object.
     */
    private JSONObject calculateMetrics(JSONObject metrics) {
    	try {
	    	metrics.put("redirectionTime", calculateValue(metrics, "redirectEnd", "redirectStart"));
	    	metrics.put("dnsTime", calculateValue(metrics, "domainLookupEnd", "domainLookupStart"));
	    	// Network Latency
	    	metrics.put("networkLatency", calculateValue(metrics, "responseStart", "requestStart"));
	    	// Download Time
	    	metrics.put("downloadTime", calculateValue(metrics, "responseEnd", "responseStart"));
	    	// A non-zero secureConnectionStart splits the connect phase into TCP and TLS parts.
	    	// When the key is missing, get throws JSONException and the timing is handled as a
	    	// plain connection with sslTime 0.
	    	try {
	    		if(Double.parseDouble(metrics.get("secureConnectionStart").toString()) != 0) {
	    			metrics.put("sslTime", calculateValue(metrics, "connectEnd", "secureConnectionStart"));
	    			metrics.put("connectionTime", calculateValue(metrics, "secureConnectionStart", "connectStart"));
	    		} else {
	    			metrics.put("connectionTime", calculateValue(metrics, "connectEnd", "connectStart"));
	    			metrics.put("sslTime", 0);
	    		}
	    	} catch(JSONException jsonEx) {
	            metrics.put("connectionTime", calculateValue(metrics, "connectEnd", "connectStart"));
	            metrics.put("sslTime", 0);    		
	    	}
	    	// Only positive gaps count toward stallTime, so -1.0 results for missing values add
	    	// nothing. For example, fetchStart 0, domainLookupStart 5, domainLookupEnd 25,
	    	// connectStart 30, connectEnd 80 and requestStart 90 give 10 + 5 + 10 = 25.
	    	double blockingTime = 0, totalBlockingTime = 0;
	    	//Blocking time
	    	blockingTime = calculateValue(metrics, "requestStart", "connectEnd"); 
	    			totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime;
	    	blockingTime = calculateValue(metrics, "connectStart", "domainLookupEnd");
					totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime;
			blockingTime = calculateValue(metrics, "domainLookupStart", "fetchStart");
					totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime;
			metrics.put("stallTime", totalBlockingTime);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return metrics;
    }
    
    /**
     * Derives timings for the step itself and then for each entry of its resourceMetrics array.
     * Any exception, including a missing resourceMetrics key, returns null, and the caller then
     * falls back to the raw JSON.
     */
    private JSONObject calculatePerfMetrics(String perfStr) {
    	try {
	    	JSONObject stepPerf = new JSONObject(perfStr);    	
	    	stepPerf = calculateMetrics(stepPerf);
	    	JSONArray resMetrics = (JSONArray) stepPerf.get("resourceMetrics");
	    	for(int i = 0; i< resMetrics.length(); i++) {
	    		JSONObject resPerf = (JSONObject) resMetrics.get(i);
	    		// A resource whose requestStart is 0 gets -1 for every derived timing instead of
	    		// differences computed from zeros.
	    		if(Double.parseDouble(resPerf.get("requestStart").toString()) != 0) {
		    		resPerf = calculateMetrics(resPerf);
	    		} else {
		    		resPerf.put("redirectionTime", -1);
		    		resPerf.put("dnsTime", -1);
		    		resPerf.put("connectionTime", -1);
		    		resPerf.put("sslTime", -1);
		    		resPerf.put("stallTime", -1);
		    		resPerf.put("networkLatency", -1);
		    		resPerf.put("downloadTime", -1);
	    		}
	    		resMetrics.put(i, resPerf);
	    	}
	    	stepPerf.put("resourceMetrics", resMetrics);
	    	return stepPerf;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * This method will get the response from disk/memory and will
     * convert it to XML format
     *
     */
    public String getResponseInXml() {
        // Builds one of two layouts. A test play gives a DC element with an XML declaration and
        // STEPS children. A scheduled run gives a DC element without a declaration, holding an
        // RBMURL table and a PERFORMANCE block. Any exception is logged and returns null.
        try {
            xmlResponse = new StringBuffer("");
            if(isTestPlayBack) {
            	xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<DC mid=\"" + resourceid + "\" ");
                xmlResponse.append("locid=\"" + locationId + "\" ");
                xmlResponse.append("ct=\"" + collectionTime + "\" ");
                xmlResponse.append("availability=\"" + availability + "\" ");
                xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
                xmlResponse.append("responseTime=\"" + responseTime + "\" ");
                xmlResponse.append("testPlay=\"true\" ");
                xmlResponse.append("bt=\"" + browserType + "\" ");
                try {
					xmlResponse.append("scriptName=\"" + new File(this.scriptFileName).getName() + "\" ");
				} catch (Exception e) {
					e.printStackTrace();
				}
                // The inverse of availability, so a run marked up (1) is written as 0 and a run
                // marked down as 1.
                xmlResponse.append("script_availability=\"" + ((availability==1)?0:1) + "\" ");
				if (this.isDiscovery) {
					xmlResponse.append(" discovery=\"true\"");
				}
                xmlResponse.append("script_responsetime=\"" + Util.parseLong(""+responseTime, -1L) + "\" ");
                xmlResponse.append("error_code=\"" + errorCode + "\" ");
                if (this.availability == 0 || this.troubleDueToElementError ) {
                    if (this.errorVariables != null && !this.errorVariables.isEmpty()) {
                        // Test plays write the think time as thinkTime, while scheduled runs below
                        // write it as timeout.
                        xmlResponse.append("thinkTime=\"" + thinkTime + "\" ");
                        xmlResponse.append("pageLoadTime=\"" + this.pageLoadTimeout + "\" ");
                        for (Map.Entry<String, String> entry : this.errorVariables.entrySet()) {
                            // pageLoadTime was already written from pageLoadTimeout above, so a
                            // second copy from errorVariables would put a duplicate attribute on
                            // the element and make the XML invalid.
                            if("pageLoadTime".equalsIgnoreCase(entry.getKey())){
                               continue;
                            }
                            xmlResponse.append(
                                    Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
                        }
                    }
                    xmlResponse.append("fSId=\"" + (this.failedStepId) + "\" ");
                    xmlResponse.append("fAId=\"" + (this.failedActionId) + "\" ");
                    xmlResponse.append("fURL=\"" + Util.escapeXML(this.failedURL) + "\" ");
                    xmlResponse.append("reason=\"" + Util.escapeXML(this.reason) + "\" ");
                }

                if (this.dfsBlockId != null && this.dfsFilePath != null && !this.dfsBlockId.equals("")
                        && !this.dfsFilePath.equals("")) {
                    xmlResponse.append("dfsbid=\"" + this.dfsBlockId + "\" ");
                    xmlResponse.append("dfsfp=\"" + this.dfsFilePath + "\" ");
                }

                xmlResponse.append(">");
                if (this.steps != null) {
                    for (Iterator iterator = this.steps.iterator(); iterator.hasNext();) {
                        Properties stepProperties = ((Properties) iterator.next());
                        xmlResponse.append("\n\t<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
                        if (stepProperties.get("candidate") != null) {
                            xmlResponse
                                    .append("candidate=\"" + Util.escapeXML(stepProperties.get("candidate").toString()) + "\" ");
                        }
                        if (stepProperties.get("intelligentPlayCandidates") != null) {
                            xmlResponse.append("intelligentPlayCandidates=\""
                                    + Util.escapeXML(stepProperties.get("intelligentPlayCandidates").toString()) + "\" ");
                        }
                        xmlResponse.append("respTime=\"" + stepProperties.get("responseTime") + "\" ");
                        // A step without content-check results counts as passing both checks, and
                        // a keyword attribute is added only for a check that failed.
                        boolean accStatus = true, uccStatus = true;
                        if (stepProperties.get("availableTextStatus") != null) {
                            accStatus = (Boolean) stepProperties.get("availableTextStatus");
                        }
                        if (stepProperties.get("unAvailableTextStatus") != null) {
                            uccStatus = (Boolean) stepProperties.get("unAvailableTextStatus");
                        }
                        xmlResponse.append("acc=\"" + accStatus + "\" ");
                        if (!accStatus) {
                            xmlResponse.append("accStr=\""
                                    + Util.escapeXML("" + stepProperties.get("failedAvailableKeyWord")) + "\" ");
                        }
                        xmlResponse.append("ucc=\"" + uccStatus + "\" ");
                        if (!uccStatus) {
                            xmlResponse.append("uccStr=\""
                                    + Util.escapeXML("" + stepProperties.get("failedUnavailableKeyWord")) + "\" ");
                        }
                        if(stepProperties.get("removecmds") != null) {
                            xmlResponse.append("removecmds=\"" + Util.escapeXML("" + stepProperties.get("removecmds")) + "\" ");
                        }
                        xmlResponse.append("/>");
                    }
                }

                // END DC
                xmlResponse.append("\n</DC>");
            } else {
                xmlResponse.append("\n<DC mid=\"" + resourceid + "\" ");
                xmlResponse.append("locid=\"" + locationId + "\" ");
                xmlResponse.append("ct=\"" + collectionTime + "\" ");
                xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
                xmlResponse.append("script_responsetime=\"" + responseTime + "\" ");
                xmlResponse.append("bt=\"" + browserType + "\" ");
                xmlResponse.append("error_code=\"" + errorCode + "\" ");
                if (this.availability == 0 || this.troubleDueToElementError) {
                    if (this.errorVariables != null && !this.errorVariables.isEmpty()) {
                        xmlResponse.append("timeout=\"" + thinkTime + "\" ");
                        xmlResponse.append("pageLoadTime=\"" + this.pageLoadTimeout + "\" ");
                        for (Map.Entry<String, String> entry : this.errorVariables.entrySet()) {
                             if("pageLoadTime".equalsIgnoreCase(entry.getKey())){
                               continue;
                             }
                            xmlResponse.append(
                                    Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
                        }
                        // The values returned here were already escaped by getMessageForErrorCode,
                        // so they are appended without escaping again. null means no message is
                        // known for the code.
                        Properties errorProps = getMessageForErrorCode(errorCode, this.errorVariables);
                        if (errorProps != null) {
                            Iterator<Object> errIterator = errorProps.keySet().iterator();
                            while (errIterator.hasNext()) {
                                String key = (String) errIterator.next();
                                xmlResponse.append(key + "=\"" + (errorProps.getProperty(key)) + "\" ");
                            }
                        }
                    } else {
                        // Without error variables, the message comes from the first available
                        // source. The syntax-error code wins, then a non-empty reason, then a
                        // generic key built from any positive code; otherwise script_message is
                        // empty.
                        String toAppend = "";
                        if (errorCode == Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR) {
                            toAppend = "eum.dc.errorcode.9011";
                        } else if (reason != null && !"".equals(reason)) {
                            toAppend = Util.escapeXML(reason);
                        } else if (errorCode > 0) {
                            toAppend = "eum.dc.errorcode." + errorCode;
                        }
                        xmlResponse.append("script_message=\"" + toAppend + "\" ");
                    }

                    xmlResponse.append("fSId=\"" + (this.failedStepId) + "\" ");
                    xmlResponse.append("fAId=\"" + (this.failedActionId) + "\" ");
                    xmlResponse.append("fURL=\"" + Util.escapeXML(this.failedURL) + "\" ");
                    xmlResponse.append("reason=\"" + Util.escapeXML(this.reason) + "\" ");
                }

                if (this.dfsBlockId != null && this.dfsFilePath != null && !this.dfsBlockId.equals("")
                        && !this.dfsFilePath.equals("")) {
                    xmlResponse.append("dfsbid=\"" + this.dfsBlockId + "\" ");
                    xmlResponse.append("dfsfp=\"" + this.dfsFilePath + "\" ");
                    // Building the XML also sends the chosen file to the server. uploadImageToAPM
                    // uses only its file name, looking it up in the screenshot directory.
                    uploadImageToAPM(this.dfsFilePath);
                }

                if (this.jsErrors != null) {
                    xmlResponse.append("jserr=\"" + Util.escapeXML(this.jsErrors) + "\" ");
                }
                // When both kinds of keyword failed, a combined message lists the failed present
                // strings and then the failed absent strings.
                if (this.contentCheckTroublestatus) {
                    if ((this.failedPresentStr != null && !"".equals(this.failedPresentStr))
                            && (this.failedNotPresentStr != null && !"".equals(this.failedNotPresentStr))) {
                        xmlResponse.append("script_message=\"am.selenium.content.Available.NotAvailable\" ");
                        xmlResponse.append("script_message_args=\"" + Util.escapeXML(this.failedPresentStr) + ","
                                + Util.escapeXML(this.failedNotPresentStr) + "\" ");
                    } else if (this.failedPresentStr != null && !"".equals(this.failedPresentStr)) {
                        xmlResponse.append("script_message=\"am.selenium.contentNotAvailable\" ");
                        xmlResponse.append("script_message_args=\"" + Util.escapeXML(this.failedPresentStr) + "\" ");
                    } else if (this.failedNotPresentStr != null && !"".equals(this.failedNotPresentStr)) {
                        xmlResponse.append("script_message=\"am.selenium.contentAvailable\" ");
                        xmlResponse.append("script_message_args=\"" + Util.escapeXML(this.failedNotPresentStr) + "\" ");
                    }
                    // This must come before script_availability is written below, so a
                    // content-check failure makes both the XML and the map from getResponseHashMap
                    // report the run as down.
                    this.availability = 0;
                }

                xmlResponse.append("script_availability=\"" + ((availability==1)?0:1) + "\" ");
                xmlResponse.append(">");

                if (this.steps != null) {
                	JSONArray perfMetrics = new JSONArray(); 
                    xmlResponse.append(
                            "<TABULAR tableName=\"" + "RBMURL" + "\">");
                    xmlResponse.append("<Row>");
                    xmlResponse.append("<Value>stepName</Value>");
                    xmlResponse.append("<Value>" + "stepTransactionTime" + "</Value>");
                    xmlResponse.append("</Row>");
                    // Each row pairs a step name, looked up in stepMap by the reported stepId,
                    // with that step's response time. The step's JSON is tagged with the same
                    // name, so rows and PERFORMANCE entries line up by step name.
                    for (Iterator iterator = this.steps.iterator(); iterator.hasNext();) {
                        Properties stepProperties = ((Properties) iterator.next());
                        // Throws NullPointerException if a step has no perfMetrics, and the whole
                        // XML then comes back as null.
                        JSONObject stepJSON = calculatePerfMetrics(stepProperties.get("perfMetrics").toString());
                        stepJSON = (stepJSON != null) ? stepJSON : 
                        	new JSONObject(stepProperties.get("perfMetrics").toString());
                        xmlResponse.append("<Row>");
                        String stepId = String.valueOf(stepProperties.get("stepId"));
                        xmlResponse.append("<Value>").append(Util.escapeXML(stepMap.get(stepId))).append("</Value>");
                        xmlResponse.append("<Value>").append(stepProperties.get("responseTime")).append("</Value>");
                        stepJSON.put("stepId", stepMap.get(stepId));
                        perfMetrics.put(stepJSON);
                        xmlResponse.append("</Row>");
                    }
                    xmlResponse.append("</TABULAR>");
                    xmlResponse.append("<PERFORMANCE>").append(Util.escapeXML(perfMetrics.toString())).append("</PERFORMANCE>");
                }
                // END DC
                xmlResponse.append("\n</DC>");
            }
            EUMLog.log(MODULE, "RBMDataCollector(" + this.resourceid + ") : Response in XML : " + xmlResponse);
            return xmlResponse.toString();
        } catch (Exception e) {
            EUMLog.log(MODULE,
                    "RBMDataCollector(" + this.resourceid + ") : Exception occured in getReponseInXml - " + e);
            EUMLog.log(MODULE, Util.getStackTrace(e));
            return null;
        }
    }
    
	/**
	 * Replaces each begin_step line of the decrypted script with a numbered version and encrypts
	 * the result back to the same path. A failed write is only printed.
	 */
	private void modifyScript(String scriptAbsolutePath) {
		File scriptFile = new File(scriptAbsolutePath);
		String script = readFileContentToString(scriptFile);
		
		String modifiedScript = marshallScript(scriptFile.getName(), 
			script);
		try {
			saveAsFileInToDisk(scriptAbsolutePath, modifiedScript);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveAsFileInToDisk(String file, String content) throws IOException {
		FileEncryptUtil.encryptFile(content, file);
	}

	/**
	 * Returns the decrypted text of the file; every read of a script in this class goes through
	 * here.
	 */
	public String readFileContentToString(File file) {
		return FileEncryptUtil.decryptFile(file.getAbsolutePath());
	}
    
	/**
	 * Step ids are assigned in order of appearance, starting at 10000000000000001, so the third
	 * begin_step line gets 10000000000000003. Every output line, the last included, ends with
	 * "\n".
	 */
	public String marshallScript(String scriptName, String script) {

		StringBuffer toReturn = new StringBuffer();
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher;
		Properties props = new Properties();
		long stepId = 10000000000000001L;
		String[] splitScript = script.split("\n");
		for (String str : splitScript) {
			matcher = pattern.matcher(str);
			if (matcher.find()) {
				toReturn.append(replaceStepWithId(str, stepId)).append("\n");
				stepId++;
			} else {
				toReturn.append(str).append("\n");
			}
		}
		EUMLog.log(MODULE, "Modified Script : " + toReturn);
		return toReturn.toString();
	}

	/**
	 * The step name is taken between the first and the last double quote, and the line is rebuilt,
	 * dropping anything outside that call. For example, '  begin_step("Login")' becomes
	 * 'begin_step("10000000000000001","Login")'. A matching line with no double quote throws
	 * StringIndexOutOfBoundsException.
	 */
	public String replaceStepWithId(String str, long stepId) {
		StringBuffer toReturn = new StringBuffer();
		String stepName = str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""));
		EUMLog.log(MODULE, "Step Name : " + stepName);
		toReturn.append("begin_step").append("(").append("\"").append(stepId).append("\"").append(",").append("\"")
				.append(stepName).append("\"").append(")");
		EUMLog.log(MODULE, "Modified Begin step : " + toReturn);
		return toReturn.toString();
	}
	
	/**
	 * Only the file name of filePath is kept, and the file is resolved in SCEENSHOT_DIRECTORY. It
	 * is sent with an imgFileUpload request for this monitor and agent, and the response is only
	 * logged.
	 */
	private void uploadImageToAPM(String filePath) {
		File file = new File(filePath);
		String fileName = file.getName();
		String newFileLocation = (SCEENSHOT_DIRECTORY + File.separator+fileName);
		URLConnector connector = getURLConnector();
		connector.setMethod("POST");

		String response = connector.send(getUrl("Agent"),
				"method=imgFileUpload&mid=" + resourceid + "&agentid=" + agentId, newFileLocation);
		EUMLog.log(MODULE, "Img upload Result : " + response);
	}
    
	/**
	 * Maps an error code to a message key and comma-joined arguments taken from the escaped error
	 * variables. It returns null for code 0, for codes with no case, or on an exception.
	 */
	public Properties getMessageForErrorCode(int errorCode, HashMap props) {
		Properties toReturn = new Properties();
		ArrayList<String> list = new ArrayList();
		String stepURL = Util.escapeXML((String) props.get("stepUrl"));
		String assertTitle = Util.escapeXML((String) props.get("assert_title"));
		String titleFound = Util.escapeXML((String) props.get("title_found"));
		String elementDName = Util.escapeXML((String) props.get("dispName"));
		String element = Util.escapeXML((String) props.get("element"));
		String stepName = Util.escapeXML((String) props.get("stepName"));
		String capturedURL = Util.escapeXML((String) props.get("capturedURL"));
		String frameLocator = Util.escapeXML((String)props.get("frameLocator"));
		String pageLoadTime = Util.escapeXML((String)props.get("pageLoadTime"));
		String windowName = Util.escapeXML((String)props.get("windowName"));
		try {
			if (errorCode != 0) {
				switch (errorCode) {
				case Constants.REALBROWSER_CONNECTION_ERROR:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5301");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_DNS_ERROR:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5306");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_NETWORK_ERROR:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5314");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5403");
					break;
				case Constants.REALBROWSER_HTTP_ERROR_NOTFOUND:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5404");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5405");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_HTTP_ERROR_BADREQUEST:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5406");
					break;
				case Constants.REALBROWSER_GENERIC_EXCEPTION:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9000");
					toReturn.setProperty("script_message_args", stepURL);
					break;
				case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5407");
					toReturn.setProperty("script_message_args", elementDName + "," + element + "," + stepName + "," + capturedURL + "," + stepURL);
					break;
				// The four element codes that doPlayBack downgrades to trouble on scheduled runs
				// set script_health keys instead of script_message, so the run is reported with a
				// script-health message rather than as a failure.
				case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH:
					toReturn.setProperty("script_health", "1");
					toReturn.setProperty("script_health_message", "eum.dc.errorcode.5408");
					toReturn.setProperty("script_health_message_args", elementDName + "," + element + "," + stepName +","+ stepURL);
					break;
				case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5409");
					toReturn.setProperty("script_message_args", element + "," + stepName + "," + capturedURL + "," + stepURL);
					break;
				case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH:
					toReturn.setProperty("script_health", "1");
					toReturn.setProperty("script_health_message", "eum.dc.errorcode.5410");
					toReturn.setProperty("script_health_message_args", element + "," + stepName + "," + stepURL);
					break;
				case Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5411");
					toReturn.setProperty("script_message_args", elementDName + "," + element + "," + stepName + "," + capturedURL + "," + stepURL);
					break;
				case Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH:
					toReturn.setProperty("script_health", "1");
					toReturn.setProperty("script_health_message", "eum.dc.errorcode.5412");
					toReturn.setProperty("script_health_message_args", elementDName + "," + element + "," + stepName +","+ stepURL);
					break;
				case Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH:
					toReturn.setProperty("script_message", "eum.dc.errorcode.5413");
					toReturn.setProperty("script_message_args", element + "," + stepName + "," + capturedURL + "," + stepURL);
					break;
				case Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH:
					toReturn.setProperty("script_health", "1");
					toReturn.setProperty("script_health_message", "eum.dc.errorcode.5414");
					toReturn.setProperty("script_health_message_args", element + "," + stepName +","+ stepURL);
					break;
				case Constants.REALBROWSER_TITLE_ASSERTION_FAILED:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9001");
					toReturn.setProperty("script_message_args", stepURL + "," + assertTitle + "," + titleFound);
					break;
				case Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9004");
					toReturn.setProperty("script_message_args", pageLoadTime+","+stepURL);
					break;
				case Constants.REALBROWSER_MODAL_DIALOG_PRESENT:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9005");
					toReturn.setProperty("script_message_args", element);
					break;
				case Constants.REALBROWSER_ELEMENT_TIMEOUT:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9006");
					toReturn.setProperty("script_message_args", element);
					break;
				case Constants.REALBROWSER_ALERT_NOT_PRESENT:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9007");
					break;
				case Constants.REALBROWSER_STALE_ELEMENT_REFERENCE:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9008");
					toReturn.setProperty("script_message_args", element);
					break;
				case Constants.REALBROWSER_ELEMENT_NOT_SCROLLABLE:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9010");
					toReturn.setProperty("script_message_args", element);
					break;
				case Constants.REALBROWSER_NO_SUCH_WINDOW:
					toReturn.setProperty("script_message", "eum.dc.errorcode.9009");
					toReturn.setProperty("script_message_args", windowName);
					break;
				case Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR:
					toReturn.setProperty("script_message","eum.dc.errorcode.9011");
					break;
				case Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME:
					toReturn.setProperty("script_message", "eum.dc.errorcode.90024");
					toReturn.setProperty("script_message_args", frameLocator + "," + stepName + "," + stepURL);
					break;
				}

			}
			if (toReturn ==null || toReturn.isEmpty()) {
				return null;
			}
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
