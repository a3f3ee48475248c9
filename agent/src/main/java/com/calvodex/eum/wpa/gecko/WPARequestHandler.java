/*
 * Runs one web page analysis poll for a monitor and returns a result map holding an XML report, an
 * error code, a poll status and, when files were kept, the name of a file to upload.
 * startDatacollection first calls setProperties, which copies the config table into many instance
 * fields. It then picks one of two routes. One runs a Docker script and reads back a
 * res_<name>.prop file. The other drives a local Firefox through Selenium, where a browser
 * extension reports results through localStorage and files on disk. On the local route,
 * doDataCollection chooses a pooled or a fresh browser, loadPage navigates and polls for the XML,
 * contentCheck and captureScreenShot add checks and images, and getResponseInMap shapes the map by
 * monitor type. Fields such as xmlResp, errorcode and availability are shared state that nearly
 * every step reads and rewrites, so the calls must keep this order; the static counters and mod
 * are shared by all instances.
 */
package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.firefox.wpa.gecko.CustomDriver;
import com.calvodex.eum.firefox.wpa.gecko.WebDriverObject;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.Util;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.io.FileUtils;
import org.apache.hc.core5.net.InetAddressUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Handles WPA data collection: launching the Docker-based browser run, reading
 * back the result properties and XML, and checking error codes.
 * Wpa request Handler - will handle a web page request
 * 
 * Handles the WPA data collection flow: it prepares the request, runs the Firefox docker
 * script, reads back the response properties and cleans up temporary files.
 */
public class WPARequestHandler {

    /**
     * To construct the local address properly during runtime in different OS.
     * LOCALHOST_INDEX_HTML
     * Built once, when the class loads, from the eum.home system property, so every handler loads
     * the same local page at agent/html/test.html under that directory.
     * This is resolved once at class load from eum.home. If that property is unset, the path
     * contains "null".
     * The page lives under the eum.home system property, so that property must be set before this
     * class loads.
     */
    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    /**
     * Install root plus a trailing separator. The extension path and the Firefox and geckodriver
     * paths are built by appending to it, so eum.home must be set before the class loads.
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    /**
     * Default path of the extension added to a fresh profile. setPrefs switches it to a
     * per-browser-folder copy when browserVersion is 83.
     */
    private String wpa_file = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "har_wpa.xpi";
    /**
     * Set by setMaxClientCount, so each handler adds at most one to the pool's max-client counter.
     */
    public boolean isMaxClientErrorChecked = false;
    /**
     * Set by setMaxClientCount, so each handler adds at most one to the pool's unable-to-bind
     * counter.
     */
    public boolean isUnableTobindPort = false;
    /**
     * Static running total, in milliseconds, of Firefox start times across all handlers;
     * getFirefoxInstance adds to it and getHomePageResponseMap reports it.
     */
    public static int fireFoxTime = 0;
    /**
     * Static count of successful Firefox launches. It is the divisor for avgFireFoxTime: after
     * launches of 3000, 3000 and 1000 ms the average is 7000 / 3 = 2333 by integer division.
     */
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    /**
     * Static count bumped by setupBrowser for each failed launch attempt. Three failed attempts
     * add 4, because the third retry pass and the give-up check each add one.
     */
    public static int firefoxInstanceErrorCount = 0;
    /**
     * Time, in milliseconds, taken by the last FirefoxProfile constructor in setupBrowser.
     */
    public static long wpaProfileCreationTime = 0;
    /**
     * Despite its name this is a running sum of profile creation times, since setupBrowser only
     * ever adds to it. getHomePageResponseMap reports it under the key wpaProfileCreationTime.
     */
    public static long avgWPAProfileCreationTime = 0;

    /**
     * Logger handed to Util.deleteFile for the file clean-ups.
     */
    private Logger logger = Logger.getLogger("HOMEPAGE");
    /**
     * Static log tag shared by every instance. startDatacollection and startWPADataCollection set
     * it to "wpa", which changes the tag for all handlers at once.
     */
    private static String mod = "HOMEPAGE";
    /**
     * Availability values used in the XML and the maps. A page counts as up only when availability
     * equals AVAILABLE.
     */
    public static final int AVAILABLE = 1;
    public static final int UNAVAILABLE = 0;
    public static final int TROUBLE = 2;
    /**
     * Default for caseSensitive. doResponseCheck compares without regard to case whenever
     * caseSensitive is anything other than 1, and this default is such a value.
     */
    public static final int CASESENSITIVE = -1;
    /**
     * Monitor id as a string, read from "mid" with default "0". It prefixes log lines and the file
     * names, and goes to the extension.
     */
    String monitorid = "";
    String apiKey = "";
    /**
     * Set from "locid" (default "1") in setProperties. It stays null in the Docker fallback XML
     * only if setProperties threw before reaching it.
     */
    String locationId = null;
    /**
     * Target page from config key "a". startDatacollection rejects it unless it begins with
     * "http".
     */
    String url = "";
    /**
     * Turned on only when config "log" parses to the integer 1. It enables the extra keyword and
     * request logging.
     */
    private boolean printlogs = Boolean.FALSE;
    /**
     * Proxy user and password, read from "un"/"ps" with "proxyUsername"/"proxyPassword" as
     * fallbacks. setPrefs passes them to the extension as prefs.
     */
    private String proxyUserName = "";
    private String proxyPassword = "";
    /**
     * user:password form of the proxy credentials. It is added to reqXML as PROXY_AUTH.
     */
    private String proxyEncodedPassword = null;
    /**
     * Basic-auth credentials for the page. They are kept only when both are non-blank and then
     * copied into authDetails.
     */
    private String userName = null;
    private String password = null;
    private String encodedPassword = null;
    /**
     * When non-empty, getPostUrl turns the load into a POST through a generated HTML form.
     */
    private String queryString = "";
    /**
     * Header names and values, each joined with "_sep_". Position i of one list pairs with
     * position i of the other.
     */
    private String headerNames = "";
    private String headerValues = "";
    private String userAgent = "";
    /**
     * Per-request timeout from config "t". Here it is only reported in the JSON stats.
     */
    private int timeout = 30;
    /**
     * Guards captureScreenShot so at most one screenshot attempt is made per handler.
     */
    private boolean ssTaken = false;
    private boolean htmlStored = false;  // Option to Store HTML response.
    /**
     * Asks the extension to build a HAR. When set, browserDecider always uses a fresh browser.
     */
    private boolean generateHar = false;
    /**
     * From "isFFNewInstance". It forces browserDecider to start a fresh Firefox instead of using a
     * pooled one.
     */
    private boolean useNewFFInstance = false;
    /**
     * Probe flag taken from config. Elsewhere ObjectHolder.isProbe() describes the agent itself,
     * and the two are read separately.
     */
    private boolean isProbe = false;
    private String availableMatchString = "";
    /**
     * Keywords split by getStrings from the acc text. Each one must appear in the page.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<>();
    private String unAvailableMatchString = "";
    /**
     * Keywords split from the ucc text. None of them may appear in the page.
     */
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<>();
    /**
     * Working list used by doResponseCheck. It is pointed at whichever keyword list is being
     * checked.
     */
    private ArrayList<String> matchStrings = new ArrayList<>();
    private int caseSensitive = WPARequestHandler.CASESENSITIVE;
    private String regExString = "";
    /**
     * Set only when the trimmed regex text is non-empty.
     */
    private boolean isRegExConfigured = Boolean.FALSE;
    /**
     * variable used to check the md5 content of the webpage
     */
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    /**
     * variable used to mark if the AvailabilityString is configured in the profile.
     */
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    /**
     * variable used to mark if the UnAvailabilityString is configured in the profile.
     */
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    /*
     * This variable will be true if the content check fails.
     * This variable will help to do HTML Response collection, if the page is not configured to collect HTML Response
     */
    private boolean isContentCheckFailed = Boolean.FALSE;
    /**
     * Set by resetInstanceData. It stops useBrowser's finally block from returning a pooled
     * instance to the pool a second time.
     */
    private boolean resetDone = false;
    /**
     * The value is taken when the handler is built. It tags every log line and is also sent to the
     * extension as collectiontime.
     * Taken once per instance; monitorid plus this value names the generated post form file and
     * tags every log line of the run.
     * Fixed when the handler is created; with monitorid it prefixes every log line so lines from
     * one collection can be grouped.
     * Captured when the handler is created. It tags every log line and is sent as colltime and
     * used in zip names.
     * Fixed when the handler is created, so every file name and log tag from one instance shares
     * it.
     */
    String collectionTime = "" + System.currentTimeMillis();
    /**
     * Only appears in the getConfigString log dump.
     */
    String scriptName = "generateScreenShot.sh";
    /**
     * Passed to the extension as the isRemoteAgent pref.
     */
    boolean remoteAgent = false;
    /**
     * Static cache of the domains to block, filled from CustomDriver by fetchBlockDomains and
     * merged into each monitor's block list.
     */
    private static String block_domains = "";
    /**
     * Base file name mid_locid_ct, for example 123_5_1000. The extension and this class use it to
     * name the png, html, xml, prop and har files.
     */
    String imgName = "";
    /**
     * Availability of the website
     */
    private int availability = UNAVAILABLE;
    /**
     * Response code of the page
     */
    private int respCodePoller = 201;
    /**
     * avail status receieved by poller
     */
    private boolean availabiltyPoller = true;
    private int ecode = 0;
    /**
     * error code set during page load
     * Zero means no error has been recorded; any non-zero value stops further retries in
     * waitForPageLoad.
     */
    private int errorcode = 0;
    /**
     * Response code of the page
     */
    private int responsecode = 0;
    /**
     * Failure text from the XML. parseXMLResponse sets it to "-" for a down page that gave no
     * reason and to "" for an up page.
     */
    private String reason = "";
    /**
     * contentlength of the page
     * -1 means the value was not reported.
     */
    private long contentlength = -1;
    /**
     * Timings default to -1, meaning not reported. parseXMLResponse fills them from the root
     * attributes.
     */
    private long response_time = -1;
    private long load_time = -1;
    private long dnstime = -1;
    private long connectiontime = -1;
    private long firstbytetime = -1;
    private long lastbytetime = -1;
    /**
     * String used to mark if the AvailabilityString check is failed on screenshot.
     */
    private String availableFailedString = "";
    /**
     * First unavailability keyword found in the page. A non-empty value marks the check as failed.
     */
    private String unAvailableFailedString = "";
    /**
     * Hash of the page HTML, set by updateMD5String when an md5 check is configured.
     */
    private String md5String = "";
    /**
     * True when the configured regex was not found in the page, so true means the regex check
     * failed.
     */
    private boolean regExStatus = Boolean.FALSE;
    /**
     * Wrapped XML built by getResponseInXml for screenshot monitors. It is separate from xmlResp.
     */
    private String xmlresponse = "";
    /**
     * Single Url element built by getURLResponseInXml, returned as UrlXmlresponse.
     */
    private String urlXmlresponse = "";
    /**
     * Output paths set in doDataCollection from imagesPath and imgName. Its finally block deletes
     * the png, prop, html and xml files.
     */
    private String imgFilePath = "";
    /**
     * Stats JSON path built in setProperties. It is written only when files are gathered for
     * upload and is not removed by doDataCollection's clean-up.
     */
    private String jsonStatFilePath = "";
    private String propsFilePath = "";
    private String htmlResponseFilePath = "";
    private String xmlResponseFilePath = "";
    /**
     * Header strings read from URL-type XML and added back as escaped attributes in
     * getURLResponseInXml.
     */
    private String responseHeaders = "";
    private String requestHeaders = "";
    /**
     * From config "log" read as a boolean. With it, setPrefs enables the browser's JS dump file
     * under the logs folder.
     */
    private boolean dumpLog = false;
    /**
     * Timeout for page load
     * The value is in seconds, as passed to pageLoadTimeout.
     */
    private int loadTimeout = 60; //In seconds.
    /**
     * Additional wait time
     */
    private int addTimeout = 0;
    /**
     * Represents the HTML response retrieved from a webpage
     */
    private String htmlresponse = "";
    /**
     * Counts and sizes returned by parseXMLResponse. getURLResponseInXml adds them as attributes
     * only once this has been set.
     */
    Properties xmlProps = null;
    /**
     * When true, the header section between resp_del markers is kept in the XML. setProperties
     * forces it false for tool requests.
     */
    boolean sendHeader = false;
    /**
     * First child of the URLDETAILS element in the link response read by waitForPageLoad for types
     * other than HOMEPAGE. It supplies the ip and response headers.
     */
    private XMLNode urlDetails = null;
    /**
     * Evaluation flag passed to the extension and, when true, added to reqXML as IS_EVAL.
     */
    boolean isEval = false;
    /**
     * resolvedip attribute from the XML. getURLResponseInXml adds it back only when errorcode is
     * non-zero.
     */
    private String resolvedIp = "";
    /**
     * path that is used to store the Screenshot images and. html file if validation fails
     * Ends with a separator so file names can be appended directly.
     * If eum.home is unset, the path begins with the text "null". For example eum.home=/opt/eum
     * gives /opt/eum/screenshot/screenshotImages/ with the Unix separator.
     */
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    /**
     * Default upload endpoint. setProperties and startWPADataCollection rebuild it from the
     * postUrl config value.
     */
    String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    /**
     * Set in setProperties once both proxy strings are non-null. Here it is only logged.
     */
    boolean proxyRequired = false;
    /**
     * Allows doRetry's single retry. It is cleared once a response is accepted or doRetry has run
     * once.
     */
    boolean retry = Boolean.TRUE;
    /**
     * Set when the screenshot png was found on disk.
     */
    boolean screenshotSuccess = Boolean.FALSE;
    /**
     * Config flag. It widens contentCheck to run even for non-HOMEPAGE monitors and feeds the
     * homepage file rule.
     */
    private boolean storeHtmlResp = Boolean.FALSE;   // Option to Store HTML response file in images path.
    /**
     * When set, screenshots and HTML are gathered for upload on every poll, not only on failures.
     */
    private boolean screenshotDC = Boolean.FALSE;
    /**
     * variable that is used to mark if the monitor is configured to recheck in DC's
     */
    private boolean recheckScreenShotDC = Boolean.FALSE;
    /**
     * From "prevRespCode". The value 613 adds a PREV_RESP_CODE token to reqXML.
     */
    private long prevResponseCode = 0;
    /**
     * Monitor type from "mt"; recvdMonitorType comes from "rmt". setProperties sets the
     * isHomePage, isURLSEQ and isURL flags if either field names that type.
     */
    private String monitorType = "SCREENSHOT"; //NO-I18N
    private String recvdMonitorType = "SCREENSHOT";
    /**
     * Represents the Availability status of WPA monitors in previous pollcycle
     */
    private int wpa_CurrentStatus = AVAILABLE;
    /**
     * Main result XML. The wait loops, the perf fallback and the Docker prop file all write it,
     * and the map builders rewrite placeholders in it.
     */
    String xmlResp = "";
    /**
     * Starts as "0". The map builders set it to "1" whenever the final errorcode is below 600.
     */
    String pollStatus = "0";
    /**
     * Type flags set in setProperties. getResponseInMap checks URL-SEQ first, then homepage, then
     * falls back to the screenshot map.
     */
    private boolean isHomePage = Boolean.FALSE;
    private boolean isURLSEQ = Boolean.FALSE;
    private boolean isURL = Boolean.FALSE;
    /**
     * Seconds. WAIT_TIME in reqXML is (100 - 5) * 1000 = 95000, and doDataCollection logs a wait
     * derived from it.
     */
    private int socketTimeout = 100;
    private int loadTimeCounter = 0;
    /**
     * Config table passed to startDatacollection. The same Hashtable is changed in place by adding
     * and removing keys.
     */
    private Hashtable config = new Hashtable();
    /**
     * Host used to build idcLocUrl when config has no postUrl.
     */
    private String postUrl = "www.site24x7.com";
    /**
     * Set only when config fromTools is the string "true". It makes doRetry return at once, skips
     * file gathering and screenshots, and forces sendHeader off.
     */
    private boolean fromTools = Boolean.FALSE;
    /**
     * Request string built in setProperties as alternating key/value tokens joined by _SEPA_. For
     * URL-SEQ monitors it holds XML prefixed with XML_FILE_NAME.
     */
    String reqXML = "";
    private ArrayList seqRequestDetails = new ArrayList();
    /**
     * Step config keyed by the step mid. getWebAppResponseInMap uses it to add url, timeout,
     * severity and regex to each step's stats.
     */
    private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<>();
    /**
     * Account id from "uid", passed to the extension as a pref.
     */
    private long userid = 0;
    /**
     * Passed to the extension as a pref and as a reqXML token.
     */
    private long maxLinksAllowed = 500;  // Maximum no of remote Inbound links Allowed
    /**
     * 5120 by default, below the 10000 that shortens the har wait in loadPage.
     * 5 * 1024 = 5120.
     */
    private long maxPageSizeAllowed = 5120;  // Maximum Pagesize Allowed
    /**
     * Field default is 10000, but setProperties overwrites it with config waitForFlash, which
     * defaults to 0.
     */
    private long waitTimeForFlashSitesBeforeClosingWindow = 10000;
    ArrayList<String> screenShotImageFiles = new ArrayList();
    ArrayList<String> htmlResponseFiles = new ArrayList();
    /**
     * Start time of the Docker Chrome run. It is written into the returned XML as the docsttime
     * attribute.
     */
    private Long dockerStartTime = 0L;
    /**
     * Website type from "wt". A value above 1 makes setTimeOut sleep an extra time before the
     * first data request.
     */
    private int websiteType = 1;
    /* HTML content change related Start */
    //expected content length to compare against
    private long xcontentLength = -1;
    private boolean iscontentChange = Boolean.FALSE;//This indicates whether content change check is required or not
    private double contentLenghtCheckThreshold = -1.0;//This indicates content length deviation threshold
    /* HTML content change related End */
    private String analyticsDomainsToBeBlocked = "";
    /**
     * Full URLs to block, from "blockurls", passed to the extension.
     */
    private String completeUrlsToBeBlocked = "";
    /**
     * From "use_ipv6". It forces a fresh browser, enables IPv6 DNS in the profile and triggers the
     * IPv6 root-IP test in loadPage.
     */
    boolean isIpV6 = Boolean.FALSE;
    /**
     * When true, which is the default, the profile accepts untrusted certificates.
     */
    public boolean ignoreTrust = Boolean.TRUE;
    /**
     * From "pollNow". It keeps HTML for upload and adds resolvedip and response headers to the URL
     * XML.
     */
    private boolean isPollNow = Boolean.FALSE;
    /**
     * Represents the file used for a post request, deleted after the page load
     */
    public String postFileUrl = "";
    /**
     * flag describes whether the url given is for post or get request
     */
    private boolean ifThepostPage = false;
    /**
     * From "moConfig". When set, getMoDataAppendedXMLResp appends extra config data before
     * </RESULTS>.
     */
    private boolean isMOConfigNeeded = Boolean.FALSE;
    /**
     * Set only in doDataCollection when no XML came back and the host is resolved locally.
     * getMoDataAppendedXMLResp reads it.
     */
    private InetAddress[] allResolvedIps;

    /**
     * Folder where CmdExecutor leaves its output file. The Docker runners delete that file by name
     * when they finish.
     */
    private String cmdFilePath = System.getProperty("eum.home") + File.separator + "temp" + File.separator;

    public void startDockerImageForChromeDataCollection(String xmlRequest, String forcedIps) {
        // Empty until CmdExecutor returns a name. The finally block deletes the file only when a
        // name was obtained, so a failed run deletes nothing.
        String fileName = "";
        dockerStartTime = System.currentTimeMillis();
        long dockerEndTime = 0l;
        try {
            // Image name by browser version: 88 gives docker-wpa-rbm-v88, 101 gives
            // docker-wpa-rbm-v4, and any other version uses the base name.
            String dockerTobeExecuted = "docker-wpa-rbm";
            if (browserVersion == 88) {
                dockerTobeExecuted = dockerTobeExecuted + "-v88";
            } else if (browserVersion == 101) {
                dockerTobeExecuted = dockerTobeExecuted + "-v4";
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to run the docker  " + dockerTobeExecuted);
            String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeDocker.sh";
            String command = "";
            String output = "";
            String screenShotFolder = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
            String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
            command = shFile + "  HOMEPAGE  " + screenShotFolder + File.separator + "  " + logFolder + "  " + forcedIps;
            command = command + "  " + monitorid + "_" + collectionTime;
            command = command + "  " + dockerTobeExecuted;
            command = command + "  " + xmlRequest;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]WPA docker iamge to be used ==> " + dockerTobeExecuted + " for browser version " + browserVersion);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] final commands are  " + command);
            // Script timeout in milliseconds: 32000, or (loadTimeout + 6) * 1000 above 30 seconds,
            // so a 45 second load gives 51000.
            long timeoutForScript = 32000;
            if (loadTimeout > 30) {
                timeoutForScript = (loadTimeout + 6) * 1000;
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] timeout for docker script  = " + timeoutForScript);
            // The constructor arguments beyond the command array are passed through to CmdExecutor
            // as they stand; executeTask runs the script and getFileName names its output file in
            // cmdFilePath.
            CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorid, true);
            cmdExe.executeTask();
            fileName = cmdExe.getFileName();
            dockerEndTime = System.currentTimeMillis();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] datacollection finished from the docker = filename is " + fileName + "  Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            // Elapsed time is still logged on failure, measured from dockerStartTime, which was
            // set before the try.
            dockerEndTime = System.currentTimeMillis();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]exception in getPageSpeedOutPut= " + e.getMessage() + "  Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
        } finally {
            if (!fileName.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to delete cmd text file ==> " + cmdFilePath + fileName);
                deleteFile(cmdFilePath + fileName);
            }
        }
    }

    public int browserType = 1;
    public String browserFolderName = "firefoxv63";
    public String bv = "63.0.247";
    public int browserVersion = 65;
    public String addonUrl = "";
    /**
     * This var will have all the header details which has to be included in the request during collection
     *  Holds header names and its value
     */
    public String enableHeader = "";
    /**
     * Holds username ,password
     */
    public HashMap<String, String> authDetails = new HashMap<String, String>();

    public Map startDatacollection(Hashtable<Object, Object> config) {
        // Changes the static log tag for every handler, not only this one.
        mod = "wpa";
        this.config = config;
        String ResolvedIp = "";
        // Must run first, because url, browserType, browserVersion, imgName and the flags tested
        // below are all set by setProperties.
        setProperties(config);
        if (url != null && !url.isEmpty() && (url.startsWith("http") || url.startsWith("https"))) {
            // Firefox (browser type 1) at version 83 or 101 on a non-probe agent runs in the
            // Firefox Docker image. For example bv=101 makes version "firefox101", and the extra
            // keys added here are serialized into the request XML.
            if (browserType == 1 && (browserVersion == 83 || browserVersion == 101) && (!ObjectHolder.isProbe())) {
                String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
                config.put("version", "firefox" + config.get("bv"));
                config.put("zipPath", imagesPath);
                config.put("agentRootPath", System.getProperty("eum.home"));
                config.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
                config.put("isProbe", ObjectHolder.isProbe());
                return startWPADataCollection(config, config.get("version").toString());
            } else if (config.get("bt") != null && Integer.parseInt(config.get("bt").toString()) > 1
                    && ((!ObjectHolder.isProbe()) || (ObjectHolder.isProbe() && (browserVersion == 88 || browserVersion == 101)))) {
                // Chrome run inside the Docker image
                browserType = 2;
                String xml = "<?xml version=\"1.0\" standalone=\"no\"?><UC ";
                String finalString = "";
                String forcedIps = "";
                // Changes the caller's table: the Url key is dropped so it is not serialized into
                // the XML.
                if (config.containsKey("Url")) {
                    config.remove("Url");
                }
                Set<Object> keys = config.keySet();
                // Each entry becomes an unquoted key=value attribute followed by a space. Keys are
                // matched whole by matches(), so for example acc "Welcome home" becomes
                // acc=Welcome_S247_SPACE_home and stays one token. forcedIps is passed as its own
                // script argument instead of being written into the XML.
                for (Object key : keys) {
                    // A Hashtable cannot hold null values, so toString can be called on every
                    // value.
                    String value = config.get(key).toString();

                    if (key.toString().matches("acc|ucc|regex|ua|elementCheck|hn|hv") && value.length() > 0) {
                        value = value.trim().replace(" ", "_S247_SPACE_");
                    } else if (key.toString().equalsIgnoreCase("forcedIps")) {
                        forcedIps = value.trim();
                        continue;
                    }

                    xml = xml + key.toString() + "=" + value + " ";
                }
                xml = xml + " />";
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " :final xml is  : " + xml + " finalString is " + finalString + " ObjcetHolder from the script is   " + ObjectHolder.isSite24x7());
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " going to start Docker for the datacollection ");
                startDockerImageForChromeDataCollection(xml, forcedIps);

                // The Docker script leaves its result as res_<imgName>.prop under imagesPath.
                // setImageName has already made imagesPath absolute with a trailing separator.
                File file = new File(imagesPath + File.separator + "res_" + imgName + ".prop");
                FileInputStream fileInputStream = null;
                Properties response_prp = new Properties();
                try {
                    // An empty or missing file means the container gave no answer, and the else
                    // branch builds a down XML with NO_RESPONSE_FROM_FIREFOX_DOCKER.
                    if (file.exists() && file.length() > 0) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  going to read the file ");
                        // If the path check fails the stream stays null, load then throws, and the
                        // catch below deletes the file. Control then falls through to the
                        // invalid-protocol map at the end of the method.
                        if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists()) {
                            fileInputStream = new FileInputStream(file);
                        }
                        response_prp.load(fileInputStream);
                        xmlResp = response_prp.getProperty("xmlResp");
                        // A missing or non-numeric errorcode property throws here and takes the
                        // same catch path.
                        errorcode = Integer.parseInt(response_prp.getProperty("errorcode"));
                        pollStatus = response_prp.getProperty("pollstatus");

                        // Puts the Docker start time before the first occurrence of
                        // "availability". For example availability="1" becomes docsttime="1000"
                        // availability="1" when the run started at 1000.
                        xmlResp = xmlResp.replaceFirst("availability", " docsttime=\"" + dockerStartTime + "\" availability");

                        Map responseInMap = new HashMap();
                        // The prop file gives the upload file name relative to the images folder,
                        // so the folder is added in front of it.
                        if (response_prp.getProperty("filename") != null) {
                            responseInMap.put("filename", imagesPath + response_prp.getProperty("filename"));
                        }
                        try {
                            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
                            XMLNode node = x.getRootNode();
                            // rootIp wins over resolvedip. A resolvedip of "unable to resolve" is
                            // never reported.
                            if (node.getAttribute("rootIp") != null) {
                                ResolvedIp = (String) node.getAttribute("rootIp");
                                responseInMap.put("resolvedip", ResolvedIp);
                            } else if (node.getAttribute("resolvedip") != null && !((String) node.getAttribute("resolvedip")).equals("unable to resolve")) {
                                ResolvedIp = (String) node.getAttribute("resolvedip");
                                responseInMap.put("resolvedip", ResolvedIp);
                            }
                            EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file ", ResolvedIp);
                        } catch (Exception ex) {
                            EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file exception ", ex.toString());
                        }
                        responseInMap.put("idcLocUrl", idcLocUrl);
                        responseInMap.put("collectionTime", collectionTime);

                        try {
                            // MO data is appended after the resolved IP was taken from the plain
                            // XML, so the parse above never sees the appended part.
                            if (isMOConfigNeeded == true) {
                                xmlResp = getMoDataAppendedXMLResp(xmlResp);
                            }
                        } catch (Exception ex) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while writing MoConfig datas in response XML : " + Util.getStackTrace(ex));
                        }
                        responseInMap.put("xmlResponse", xmlResp);
                        if (xmlResp != null && xmlResp.length() > 0) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xml response from the docker - size => " + xmlResp.length() + " image path => " + imagesPath + " going to delete the prop file");
                        }
                        // Removed after a successful read so a later poll cannot pick up this
                        // result.
                        deleteFile(imagesPath + File.separator + "res_" + imgName + ".prop");
                        return responseInMap;
                    } else {
                        availability = UNAVAILABLE;
                        errorcode = Constants.NO_RESPONSE_FROM_FIREFOX_DOCKER;
                        // Down report built locally with pollstatus 1 and resolvedip "unable to
                        // resolve". getResponseInMap then shapes it by monitor type.
                        xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n<RESULTS mid=\"" + monitorid + "\" mt=\"" + monitorType + "\" locid=\"" + locationId + "\" pollstatus=\"1\" error_code=\"" + errorcode + "\" resolvedip=\"unable to resolve\" availability=\"" + availability + "\">\r\n</RESULTS>";
                        Map responseInMap = getResponseInMap();
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " xmlResponse constructed when there is no response from docketr : " + responseInMap);
                        return responseInMap;
                    }
                } catch (Exception e) {
                    // Any read or parse failure ends up here. After the finally, the method drops
                    // through to the invalid-protocol map at its end.
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while reading the prop file from " + file.getPath() + " : " + Util.getStackTrace(e));
                    deleteFile(imagesPath + File.separator + "res_" + imgName + ".prop");
                } finally {
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while closing the prop file input stream " + e.getMessage());
                    }
                }
            } else if (browserType == 1 && (browserVersion >= 101)) {
                String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
                config.put("version", "firefox" + config.get("bv"));
                config.put("zipPath", imagesPath);
                config.put("agentRootPath", System.getProperty("eum.home"));
                config.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
                config.put("isProbe", ObjectHolder.isProbe());
                return startWPADataCollection(config, config.get("version").toString());
            } else {
                // All remaining cases run the local Selenium flow.
                Map responseMap = doDataCollection();
                try {
                    if (isMOConfigNeeded == true && xmlResp != null) {
                        // This local String hides the xmlResp field. The outer null test reads the
                        // field, while the MO data is added to the XML taken from the map.
                        String xmlResp = (String) responseMap.get("xmlResponse");
                        responseMap.put("xmlResponse", getMoDataAppendedXMLResp(xmlResp));
                    }
                } catch (Exception ex) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while writing MoConfig datas in response XML : " + Util.getStackTrace(ex));
                }
                return responseMap;
            }
        }
        // Reached for URLs that are empty or do not start with http, and when reading the Docker
        // prop file threw.
        Map emptyResponse = new HashMap();
        emptyResponse.put("errorcode", Constants.HOMEPAGE_INVALID_PROTOCOL_ERROR);
        return emptyResponse;
    }

    public void restartXvfb() {
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to restart Xvfb  ");
            String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "startxvfb.sh";
            String command = "";
            String output = "";
            // The script path and "restart &" are split on single spaces into separate arguments
            // for CmdExecutor.
            command = shFile + " restart &";
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] command is " + command);
            CmdExecutor cmdExe = new CmdExecutor(command.split(" "), false);
            cmdExe.executeTask();
            // Short pause after asking for the restart, before the next browser action.
            Thread.sleep(500);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] restarted successfully  ");
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while restarting the xvfb " + e.getMessage());
        }
    }

    private void checkErrorCodeFromXml(WebDriver webDriver) {
        // Kept so that a retry which leaves xmlResp empty cannot erase the response read before
        // it.
        String oldXmlResponse = xmlResp;
        try {
            if (xmlResp != null && !xmlResp.isEmpty()) {
                String error = getRootAttribute("error_code", xmlResp);
                int errorScreenshotCode = 0;
                if (error != null && !error.isEmpty()) {
                    errorScreenshotCode = Integer.parseInt(error);
                    // Error code 8001 in the root element triggers one more navigation through
                    // retryLoadIfPageNotLoad.
                    if (errorScreenshotCode == 8001) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> retry loading the page as received error code is " + errorScreenshotCode);
                        retryLoadIfPageNotLoad(webDriver);
                    }
                }
            }
            if (xmlResp == null || xmlResp.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> new Xml is empty, going to assign to old response ");
                xmlResp = oldXmlResponse;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> exception while checking the error code from the xml ");
        }
    }

	private void retryLoadIfPageNotLoad(WebDriver webDriver) {
		// Stays true unless navigation throws; only then is the follow-up wait skipped.
		boolean pageLoadNotTimedout = true;
		boolean waitForPageLoad = false;
		
		try{
			// The extension is told which monitor is rechecked before the page is loaded again.
			signalBrowserToPrepareForLoad(webDriver);
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> going to retry for loading url "+url);
			// Blocks until the page loads or the driver's page load timeout fires. The timeout
			// lands in the outer catch.
			webDriver.navigate().to(url);
			try{
				stopBrowser(webDriver);
			} catch (Exception e) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  webDriver navigation stop browser failed "+e.getMessage());
			}						
		} catch (Exception wpaEx) {
				pageLoadNotTimedout = false;
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> WPA browser timedout, proceeding with screenshot for url "+url + ", and reason is :"+wpaEx.getLocalizedMessage());
		}	
		
		if (pageLoadNotTimedout) {
			try{
				// Waits up to 8 seconds for window.wpa_data with retry off, so a timeout cannot
				// start retryGetResponse from here.
				waitForPageLoad = waitForPageLoad(webDriver,8, false);
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] if the page has been loaded "+waitForPageLoad);			
			} catch (Exception e) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] Exception while waitingForPageLoad in second retry load for the monitor "+Util.getStackTrace(e));
			}
		}
	}

	private void signalBrowserToPrepareForLoad(WebDriver webDriver){
		
		try {
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> going to signal  ");
			Actions action = new Actions(webDriver);
			// The signal keys must reach the extension page, so loadLocalHost first moves off the
			// target site.
			loadLocalHost(webDriver);
			action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();

			String currMon = "";boolean dataSet=false;

			LocalStorageJS ls = new LocalStorageJS(webDriver);
			// Polls twice, one second apart. The ARROW_UP pair is resent until localStorage
			// recheckMonId equals this monitor id; the result is only logged.
			for (int i = 0; i < 2; i++) {
				Thread.sleep(1000);				
				currMon = ls.getItemFromLocalStorage("recheckMonId");
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :recheckMonId : "+currMon);
				
				if(currMon==null || currMon.isEmpty() || currMon.equals("")){
					action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();					
				}else{
					if(String.valueOf(monitorid).equals(currMon)){
						dataSet=true;
						break;
					}else{
						action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();
					}
				}
			}
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] :>>>> if the data has been set "+dataSet);
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] :>>>> exception while sending the signal to the browser ");
		}
	}

	public void setMaxClientCount(String webDriverErrorMsg){
		try{
			// Counts a pool-wide max-clients error once per handler, and only on non-probe agents.
			// Because of the else-if, a message containing both texts counts only as max-clients.
			// A null message throws and lands in the catch.
			if(!ObjectHolder.isProbe() && !isMaxClientErrorChecked && !webDriverErrorMsg.isEmpty() && webDriverErrorMsg.contains("Maximum number of clients reachedError")){
				isMaxClientErrorChecked = true;
				RealBrowserExecutorPool.maxClientWPACount++;
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Incrementing done for maxCleint Error, no count is  "+RealBrowserExecutorPool.maxClientWPACount);				
			}else if(!isUnableTobindPort && !webDriverErrorMsg.isEmpty() && webDriverErrorMsg.contains("Unable to bind to locking port")){
				isUnableTobindPort = true;
				RealBrowserExecutorPool.unabletobindportCount++;
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Incrementing done for unable to bind port, no count is  "+RealBrowserExecutorPool.unabletobindportCount);				
			}
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Exception while setting the MaxCleintReached Count ");
		}
	}

	public void clearLocalStorage(WebDriver driver){
		try{
			// localStorage is per origin, so this clears only the storage of whatever page is
			// loaded at the moment.
			String jsClearScript =" return localStorage.clear();";			
			JavascriptExecutor js = ((JavascriptExecutor)driver);
			js.executeScript(jsClearScript);
		}catch(Exception e){
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] exception while resetting the addon Data "+e.getMessage());
		}
	}

	public void resetLocalStorage(WebDriver driver, Boolean clearAddonUrl){
		try{
			 EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] going to clear the localstorage object ");
			 // Stops the current load first so the key signals are not lost while a page is still
			 // loading.
			 stopCurrentBrowser(driver);
			 // F9 is tried up to 5 times and ARROW_UP up to 3, each time checking localStorage
			 // isSettingThePerfU for "success".
			 setActionToGetData(driver, "F9", "U", 5);
			 setActionToGetData(driver, "ARROW_UP", "U", 3);
			 clearLocalStorage(driver);
			 
			 // The extension page has its own origin, so clearing its storage means loading
			 // addonUrl and clearing again.
			 if(clearAddonUrl){
				 driver.get(addonUrl);
				 clearLocalStorage(driver);
			 }
		}catch(Exception e){
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] execption while clearing the localstoarge "+e);
		}
	}

	public boolean triggerXmlFromTheAddon(WebDriver driver, int timeout) {
		boolean harTriggered =false;
		try{
			// WebDriverWait calls apply again and again, every 500 ms by Selenium's default, until
			// it returns true or the timeout in seconds runs out. Each call re-runs
			// HAR.triggerExport and then checks for a stored HAR.
			ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
	            	public Boolean apply(WebDriver driver) {
	            		try { 
	                        JavascriptExecutor js = (JavascriptExecutor)driver;
	                        String options = "var options = {\n"
	                                + "  };\n"
	                                + "\n"
	                                + "  console.log(\"-> triggering export...\");\n"
	                                + "\n"
	                                + "var harcheck =\"abc\";  var start = new Date();\n"
	                                + "  HAR.triggerExport(options).then(function(xmlRespFromAddon) {\n"
	                                + "    var ellapsed = new Date(); \n"
	                                + "   console.log(\"-> Done123! (\" + ellapsed + \"ms)\", harcheck);\n"
	                                + "  }); " ;
	                        js.executeScript(options);
	                        // Counts as success only once the extension has put a harFIle value
	                        // into localStorage.
	                        boolean isHarStored = storeHarWithoutWait(driver);
	                        
	                        EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  triggering the har is true, and storing the har is "+isHarStored);
	                        return isHarStored;
	                        
	            		}catch(Exception e){
	            			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  triggering the har is false");
	                        return false;
	            		}
	            	}
	            };
			
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : going to trigger the har  ");
			
			
			Wait<WebDriver> wait = new WebDriverWait(driver, timeout);
			
			// A timeout throws from until and is turned into false by the catch.
			harTriggered = wait.until(expectation);
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : returning the har status  "+harTriggered);

		}catch(Exception e){						
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Exception while storing the har failed   ");
			harTriggered = false;
		}
		return harTriggered;
	}

	/**
	 * Result of the last waitForPageLoad(int, WebDriver). It is reset at the start of each call.
	 */
	public boolean pageResponseState = false;

	public boolean storeHar(final WebDriver webdriver,final int timeout){
		try{
			final JavascriptExecutor js =(JavascriptExecutor)webdriver;
			Wait<WebDriver> wait = new WebDriverWait(webdriver, timeout);
			// Polls the harFIle localStorage key until it is non-null, then writes it to disk.
			boolean isHarFromTheAddon = wait.until(new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver webdriver) {
					String getHarFileFromLS = "return localStorage.getItem(\"harFIle\");";
					Object harFile = js.executeScript(getHarFileFromLS);		
					if(harFile!=null){
						EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : har file is not null, now going to store ");
						storeHar(harFile.toString());
						return true;
					}
					return false;
				}
			});
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : har storage is  "+isHarFromTheAddon);  
			
			// until returns only when the condition was true, so reaching this line means a HAR
			// was written. A timeout ends in the catch with false.
			return true;			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while going to store har "+e.getMessage());  							
		}						
		return false;
	}

	public boolean storeHarWithoutWait(final WebDriver webdriver){
		try{
			boolean isHarStored =false;
			final JavascriptExecutor js =(JavascriptExecutor)webdriver;
			String getHarFileFromLS = "return localStorage.getItem(\"harFIle\");";
			// Single read with no waiting. It returns true only when a HAR value was present and
			// handed to storeHar.
			Object harFile = js.executeScript(getHarFileFromLS);		
			if(harFile!=null){
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :storeHarWithoutWait : har file is not null, now going to store ");
				storeHar(harFile.toString());
				isHarStored = true;
			}
			
			return isHarStored;			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while going to store har "+e.getMessage());  							
		}						
		return false;
	}

	public void storeHar(String harLog){
		FileWriter fw=null;
		try{
			// Null or empty text is skipped, and so is a path the security check rejects. The file
			// is imagesPath + imgName + ".har".
			if(harLog !=null && !harLog.isEmpty() && EUMSecurityUtil.isValidFilePath(imagesPath + imgName +".har")){
				fw = new FileWriter(new File(imagesPath + imgName +".har"));
				fw.write(harLog.toString());
				fw.close();
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : har file saved  ");
			}
		} catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while storing the har  "+e.getMessage());  							
		} finally{
			try{
				if (fw!=null) {
					// Closing again in finally has no effect after the close above, but it still
					// releases the writer when write threw.
					fw.close();	
				}
			}catch(Exception e){
		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while closing the file in storeHar ");
			}	
		}
	}

	public void setClickViaJs(WebDriver webDriver,WebElement wel) {
		try{
			JavascriptExecutor executor = (JavascriptExecutor) webDriver;
			// Fallback click through JavaScript, used when a native click fails. Its errors are
			// ignored.
			executor.executeScript("arguments[0].click();", wel);
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to click the body via javascript -> success ");
		} catch (Exception ex) {

		}
	}

	public void clickOnBodyToActivateThePage(WebDriver webDriver) {
		WebElement wel = null;		
		try {
			// A normal click on body comes first. The JS click runs only if the element was found
			// but clicking it threw.
			wel = webDriver.findElement(By.xpath("//body"));
			wel.click();
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] click success via normal click ");
		} catch (Exception ex) {
			if(wel !=null){				
				setClickViaJs(webDriver, wel);				
			}
		}
	}

	public boolean isPerfSet =false;

	/**
	 * Main wait after navigation. Each poll prods the extension with keys, reads the result it
	 * left in localStorage, and on success cleans it into xmlResp. It returns true only when a
	 * result was found within timeout seconds.
	 */
	public boolean waitForPageLoad(int timeout,WebDriver driver){
		final WebDriver theDriver = driver;
		// Both flags are shared with the poll below and start false for each call.
		pageResponseState = false;isPerfSet=false;
		try{
			final JavascriptExecutor js =(JavascriptExecutor)driver;
			int waitTime = timeout;
			Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
			
			boolean pageloaded = wait.until(new ExpectedCondition<Boolean>() {
				
				// Poll counter and key toggle live in the condition object, so they start over on
				// every waitForPageLoad call.
				int countInExp =0;boolean isOdd=false;
			    public Boolean apply(WebDriver d) {
			    	countInExp++;
			    	try{
			    		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : page loaded count is "+countInExp); 
			    		
			    		Object xmlrespAddon=null,harFile=null,linkRes=null;
			    		
			    		// Alternates the key actions on each poll until the performance data is set
			    		if(!isPerfSet){
			    			// Until the extension confirms, polls alternate between F2 then TAB
			    			// and ARROW_DOWN. In the F2/TAB case only the TAB result is kept,
			    			// because the second assignment overwrites the first.
			    			if(isOdd){
			    			  isPerfSet =setActionToGetData(theDriver, "ARROW_DOWN", "D", 1);
			    			  isOdd = false;
			    			} else{
			    			  isPerfSet =setActionToGetData(theDriver, "F2", "D", 1);
			    			  isPerfSet =setActionToGetData(theDriver, "TAB", "D", 1);
			    			  isOdd = true;
			    			}
			    		}				
						
					if(monitorType.equals("HOMEPAGE")){
							// HOMEPAGE monitors read the finished XML from the xmlrespAddon key.
							String getResponseFromLS = "return localStorage.getItem(\"xmlrespAddon\");";
							try{
								xmlrespAddon = js.executeScript(getResponseFromLS);
							} catch(Exception e) {EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] location storage object is not defined ");}
						
					} else {
							try{								
							String getLinkResponseFromLS = "return localStorage.getItem(\"xmlrespAddon\");";
							linkRes = js.executeScript(getLinkResponseFromLS);													
							
								if(linkRes != null){
								// Other types first parse the link response, after placeholder and
								// quote-marker substitution, to keep the first URLDETAILS child;
								// the XML itself then comes from the urlResp key.
								String linkResp = linkRes.toString().trim().replace("$MID$", monitorid).replace("$COLLTIME$", collectionTime).replaceAll("_s24_quote_sign","\"").replaceAll("_LINE_SEPA_", "\n");
								XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(linkResp.getBytes()));
								urlDetails = (XMLNode) x.getRootNode().getChildNode("URLDETAILS").getChildNodes().get(0);
								EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] link REsponse "+linkResp);
							}
							xmlrespAddon = js.executeScript("return localStorage.getItem(\"urlResp\");");
						}catch(Exception e){
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] link REsponse exception "+e);
						}
					}
						
					// On the ninth poll the page load is stopped with window.stop so the extension
					// can finish with what has loaded.
					if(countInExp==9){
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to stop the browser from the pageLoad Event ");  			
						stopCurrentBrowser(theDriver);
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : now the countExp Size is "+countInExp);  			
					}
					
					// From the tenth poll on, if localStorage has nothing, the result is read from
					// window.wpa_resp.xmlresponse.
					if(countInExp>9 && xmlrespAddon==null){
						try{
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to check from xray vision ");  			
							xmlrespAddon = js.executeScript("return window.wpa_resp.xmlresponse");
						}catch(Exception e){
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] exception while getting the xRay vision from the addon ");  			
						}
					}
					
					// Polls 18 to 26 also click the page body, which can wake pages waiting for
					// user input.
					if(countInExp > 17 && countInExp < 27) {
						clickOnBodyToActivateThePage(theDriver);
					}
					
					if(xmlrespAddon!=null){								
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] page has been loaded "); 
						xmlResp = xmlrespAddon.toString();
						
						// With headers wanted only the resp_del markers are removed. Otherwise
						// each shortest resp_del...resp_del section is dropped together with its
						// contents.
						if(sendHeader) {
							xmlResp = xmlResp.replaceAll("resp_del","");
							
						} else {
							xmlResp = xmlResp.replaceAll("resp_del.*?resp_del","");
						} 						
						// Placeholder and marker substitution must come after the resp_del
						// handling, so the marker pattern runs on the raw text.
						xmlResp = xmlResp.replace("$MID$", monitorid).replace("$COLLTIME$", collectionTime).replaceAll("_LINE_SEPA_", "\n").replaceAll("_s24_quote_sign","\"");
						// Removes one character from each end of the stored value; for example
						// 'abc' becomes abc.
						xmlResp = xmlResp.substring(1,xmlResp.length()-1);
						return true;
					}
					return false;
			    	}catch(Exception e){
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception in loadPage in apply meth "+e.getMessage());  		
					}					
					
					return false;
				
			    }
			});
			if(pageloaded) {
				pageResponseState = true;
			}
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : if page has been downloaded "+pageloaded);  			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while loading the page "+e.getMessage());  
		}		
		return pageResponseState;
	}

    protected Map doDataCollection() {

        try {
            // Cleared so an error left from an earlier use of this handler cannot decide the retry
            // logic below.
            errorcode = 0;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA serverDir=" +
                    System.getProperty("eum.home") + ", \n" + "[" + monitorid + "] : WPA userdir=" + System.getProperty("user.dir") + ", \n" + "[" + monitorid + "] : WPAserHome=" + System.getProperty("eum.home"));

            long startTime = System.currentTimeMillis();
            long endTime, waitTime;
            try {
                if (printlogs) {
                    try {
                        // Proxy and web user names are masked with *** in the logged request. The
                        // empty catch keeps a logging failure from stopping collection.
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + new Date(System.currentTimeMillis()).toString() + " : Executing screesnhot script-->" + reqXML.replaceAll(Pattern.quote(proxyUserName) + "|" + Pattern.quote(userName), "***"));
                    } catch (Exception ex) {
                    }
                }
                // A non-empty handle means a free pooled browser was found. Null means a fresh one
                // must be launched.
                String handle = browserDecider();
                if (handle != null && !handle.isEmpty()) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : browserDecider returned use:" + handle);
                    // If the pool handle has no driver, nothing is collected here and xmlResp
                    // stays as it was.
                    WebDriver webDriver = CustomDriver.getWebDriver(handle);
                    if (webDriver != null) {
                        useBrowser(webDriver, handle);
                    } else {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : webDriver is null for handle:" + handle);
                    }
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : browserDecider returned setup(must be null)");
                    setupBrowser();
                }

                if (xmlResp != null & !xmlResp.isEmpty()) {

                    // Text before the XML declaration is cut off; if there is no declaration, one
                    // is added. For example junk<?xml ...?> becomes <?xml ...?>.
                    if (!xmlResp.startsWith("<?xml")) {// drop any text before the XML declaration, or add one if missing
                        int index = xmlResp.indexOf("<?xml");
                        if (index != -1) {
                            xmlResp = xmlResp.substring(index);
                        } else {
                            xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + xmlResp;
                        }
                    }

                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Returned XML Resp with resolved IPS");
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Emtered else part " + xmlResp);
                    String ipToReturnInXML;
                    try {
                        // With no XML from the browser, the host is resolved locally so the built
                        // report can still carry an IP. allResolvedIps is kept for the MO data.
                        URL loadedUrl = new URL(url);

                        allResolvedIps = GenericUtils.resolveHost(loadedUrl.getHost());
                        ipToReturnInXML = allResolvedIps[0].getHostAddress();
                    } catch (Exception e) {
                        ipToReturnInXML = "unable to resolve";

                    }
                    // Minimal report with the current errorcode and availability and pollstatus 1,
                    // built in Java because the browser gave nothing.
                    xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n<RESULTS mid=\"" + monitorid + "\" mt=\"" + monitorType + "\" locid=\"" + locationId + "\" pollstatus=\"1\" error_code=\"" + errorcode + "\" resolvedip=\"" + ipToReturnInXML + "\" availability=\"" + availability + "\"" + ">\r\n" + "</RESULTS>";
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Constructing data from java " + xmlResp);
                }

            } catch (Exception e) {
                // Any failure in the browser steps becomes DC_EXCEPTION_ERR. The message also
                // feeds the pool error counters and an error report.
                errorcode = Constants.DC_EXCEPTION_ERR;
                setMaxClientCount(e.getMessage());
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in responseValidation in doDataCollection =" + Util.getStackTrace(e));
                RealBrowserUtil.sendErrorReport("[DC_Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in responseValidation-doDataCollection, "
                        + "Occured for monitor: " + monitorid + " Location id: " + locationId + "\n\n" + Util.getStackTrace(e), "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example");

            }

            // doRetry never collects again. It only clears the retry flag and returns the response
            // map, so these branches differ only in logging and in how retry is set.
            if (errorcode != 0) {
                if (errorcode == Constants.DC_EOF_ERR) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_EOF_ERR(5304)-->XUL SERVER CRASHED");
                    return doRetry();
                } else if (errorcode == Constants.DC_CONNECTION_REFUSED) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA error code=Constants.DC_CONNECTION_REFUSED=");
                    retry = Boolean.TRUE;
                    return doRetry();
                } else if (errorcode == Constants.DC_INTERUPTEDIO_ERR) {
                    retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_INTERUPTEDIO_ERR=5302");
                } else if (errorcode == Constants.DC_LOCATION_DOWN) {
                    retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_LOCATION_DOWN=5108");
                }

            }
            // Paths are assigned only here, so the early returns above reach the finally block
            // with the empty defaults.
            imgFilePath = imagesPath + "ss_" + imgName + ".png";

            propsFilePath = imagesPath + imgName + ".prop";
            htmlResponseFilePath = imagesPath + "hr_" + imgName + ".html";
            xmlResponseFilePath = imagesPath + imgName + ".xml";

            boolean xmlFileCreated = false;

            endTime = System.currentTimeMillis();
            // The computed wait is only logged, and the 2000 below replaces it. For example 12
            // seconds elapsed gives (100 - 12) * 1000 = 88000.
            waitTime = (socketTimeout - (endTime - startTime) / 1000) * 1000;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : waitTime=" + waitTime + " , endTime - startTime=" + (endTime - startTime));

            waitTime = 2000;
            if (isHomePage || isURLSEQ || isURL) {

                // Two characters or fewer count as no XML. The extension may instead have written
                // imgName.xml to disk, and waitForFile checks once whether it exists and is
                // non-empty.
                if (xmlResp.trim().length() <= 2) {

                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : XML RESP NOTTT RECVD =" + xmlResp + "\n, so waiting for xml file creation." + "WaitTime=" + waitTime);
                    xmlFileCreated = waitForFile(xmlResponseFilePath, waitTime);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xmlResponseFile Created(AFTER WAITING)=" + xmlFileCreated);
                    waitTime = 2000;
                    xmlResp = "";
                    if (xmlFileCreated) {
                        errorcode = 0;
                        retry = false;
                        xmlResp = readFileContentToString(xmlResponseFilePath);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA XML RESP RECVD(AFETR WAITING)");
                    } else if (!isURL) {
                        // HOMEPAGE and URL-SEQ monitors stop here with the response map; URL
                        // monitors continue without XML.
                        return doRetry();
                    }
                } else {
                    // XML was received, so any earlier error is cleared and no retry is allowed.
                    errorcode = 0;
                    retry = false;
                }

            }

            if (!isURLSEQ) {
                boolean imgFileCreated = Boolean.FALSE;
                imgFileCreated = waitForFile(imgFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  imgFileCreated=" + imgFileCreated);
                // A missing screenshot with no other error becomes DC_INTERUPTEDIO_ERR. If the
                // image exists, the lines below reset errorcode to 0 even when an error was
                // recorded earlier.
                if (errorcode == 0 && !imgFileCreated) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Some problem in accepting requests.");
                    errorcode = Constants.DC_INTERUPTEDIO_ERR;
                }
                waitTime = 2000;
                if (imgFileCreated) {
                    screenshotSuccess = Boolean.TRUE;
                    errorcode = 0;
                    retry = false;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : retry=" + retry);
                    // retry is still true only when no XML path cleared it, for example for a
                    // SCREENSHOT monitor without an image.
                    if (retry) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  " + monitorType + " :  WPARequestHandler  : FAILED SO DOING RECHECK");
                        return doRetry();
                    }
                }

                boolean htmlRespFileCreated = waitForFile(htmlResponseFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA htmlRespFileCreated=" + htmlRespFileCreated);

                boolean isWPAStatusChange = Boolean.FALSE;

                // Besides returning counts and sizes, this sets availability, responsecode,
                // errorcode, reason and the timings on the fields.
                xmlProps = parseXMLResponse(xmlResp);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :WPA xmlProps=" + xmlProps);
                if (isHomePage) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA isHomePage=" + isHomePage);
                    // Can only raise availability to AVAILABLE (response code from 1 to 399). It
                    // never lowers it.
                    setHomePageAvailability(xmlResp);
                    if (availability != wpa_CurrentStatus) {
                        isWPAStatusChange = Boolean.TRUE;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : is WPA Status Change : " + isWPAStatusChange);
                }
                boolean isScreenShotNeedToStoreInRecheckDc = (recheckScreenShotDC && availability == UNAVAILABLE);
                boolean isHTMLNeedToStoreInRecheckDc = (recheckScreenShotDC && (availability == AVAILABLE) && isContentCheckFailed);
                // && binds tighter than ||, so a status change alone is enough. Otherwise the page
                // must be up with a failed content check and storeHtmlResp set.
                boolean isScreenShotNeedToStoreInHomePageDc = (isHomePage && (isWPAStatusChange || (availability == AVAILABLE) && isContentCheckFailed && storeHtmlResp));

                ArrayList<String> fileNames = new ArrayList<String>();
                String fileName = "";
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA before saving ss screenshotDC : " + screenshotDC + " fromtools : " + fromTools);
                // Files are gathered only outside tool requests, and only when one of the four
                // rules asks for them.
                if (!fromTools && (screenshotDC || isScreenShotNeedToStoreInHomePageDc || isScreenShotNeedToStoreInRecheckDc || isHTMLNeedToStoreInRecheckDc)) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA if entering imgFileCreated : " + imgFileCreated);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA if entering htmlRespFileCreated : " + htmlRespFileCreated);
                    if (imgFileCreated) {
                        fileNames.add(imgFilePath);
                    }
                    if (htmlRespFileCreated) {
                        fileNames.add(htmlResponseFilePath);
                    }

                    JSONObject dcStats = new JSONObject();
                    dcStats.put("avail", availability);
                    dcStats.put("timeout", timeout);
                    dcStats.put("url", url);
                    dcStats.put("responseCode", responsecode);
                    dcStats.put("errorCode", errorcode);
                    dcStats.put("rt", response_time);
                    dcStats.put("ct", collectionTime);
                    dcStats.put("contentLength", contentlength);
                    dcStats.put("dnsTime", dnstime);
                    dcStats.put("connectionTime", connectiontime);
                    dcStats.put("firstByteTime", firstbytetime);
                    dcStats.put("lastByteTime", lastbytetime);
                    dcStats.put("responseTime", response_time);

                    if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
                        dcStats.put("availableFailedString", availableFailedString);
                    }
                    if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
                        dcStats.put("unAvailableFailedString", unAvailableFailedString);
                    }
                    if (regExStatus) {
                        dcStats.put("regExStatus", regExStatus);
                        dcStats.put("regExString", regExString);
                    }

                    // parseXMLResponse stores every one of these keys as a Long, with -1 for a
                    // missing value, so the casts hold.
                    dcStats.put("linkscount", ((Long) xmlProps.get("linkscount")));
                    dcStats.put("csscount", ((Long) xmlProps.get("csscount")));
                    dcStats.put("imagescount", ((Long) xmlProps.get("imagescount")));
                    dcStats.put("scriptcount", ((Long) xmlProps.get("scriptcount")));
                    dcStats.put("htmlcount", ((Long) xmlProps.get("htmlcount")));
                    dcStats.put("otherscount", ((Long) xmlProps.get("otherscount")));

                    dcStats.put("csssize", ((Long) xmlProps.get("csssize")));
                    dcStats.put("imagessize", ((Long) xmlProps.get("imagessize")));
                    dcStats.put("scriptsize", ((Long) xmlProps.get("scriptsize")));
                    dcStats.put("htmlsize", ((Long) xmlProps.get("htmlsize")));
                    dcStats.put("otherssize", ((Long) xmlProps.get("otherssize")));
                    dcStats.put("totalsize", ((Long) xmlProps.get("totalsize")));
                    dcStats.put("startRenderTime", ((Long) xmlProps.get("startRenderTime")));
                    dcStats.put("documentCompleteTime", ((Long) xmlProps.get("documentCompleteTime")));

                    // The JSON is written, and a file chosen, only when its path passes the check.
                    // Otherwise no filename is returned even if images exist.
                    if (EUMSecurityUtil.isValidFilePath(jsonStatFilePath)) {
                        File outFile = new File(jsonStatFilePath);
                        FileWriter out = new FileWriter(outFile);
                        out.write(dcStats.toString());
                        out.close();
                        fileNames.add(jsonStatFilePath);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA fileNames.size " + fileNames.size());
                        // One file is returned as it is; several are zipped into
                        // zip_mid_loc_ct.zip.
                        fileName = getFileToStore(fileNames);
                    }

                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA fileName " + fileName);

                if (fileName != null && !fileName.isEmpty() && Util.trim(fileName).length() > 0) {
                    Map responseInMap = getResponseInMap();
                    responseInMap.put("filename", fileName);
                    responseInMap.put("idcLocUrl", idcLocUrl);
                    responseInMap.put("collectionTime", collectionTime);
                    return responseInMap;
                }
            }

            // Used when no file is to be uploaded, and for URL-SEQ monitors, which skip the file
            // step above.
            return getResponseInMap();

        } catch (Exception e1) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in doDataCollection = " + Util.getStackTrace(e1));
            RealBrowserUtil.sendErrorReport("[Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in doDataCollection, Occured for monitor: " + monitorid + " Location id: " + locationId + "\n\n" + Util.getStackTrace(e1), "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example");
            return getResponseInMap();
        } finally {
            // Clean-up runs on every exit, including the early doRetry returns. The zip and the
            // stats JSON are not in this list, so a returned filename still exists afterwards.
            deleteFile(imgFilePath);
            deleteFile(propsFilePath);
            deleteFile(htmlResponseFilePath);
            // Second html name built from monitorid and locationId, removed along with the
            // imgName-based one.
            String fileName = imagesPath + File.separator + "hr_" + monitorid + "_" + locationId + "_" + collectionTime + ".html";
            deleteFile(fileName);

            deleteFile(xmlResponseFilePath);
        }

    }

    private String browserDecider() {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Condition check here, isIpV6 : " + isIpV6 + " , monitorType : " + monitorType);
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to retrun null : ");
        // these cases always need a freshly set up browser
        if (isIpV6 || useNewFFInstance || generateHar || monitorType.equals("SCREENSHOT")
                || monitorType.equals("URL")
                || (monitorType.equals("HOMEPAGE")
                && proxyUserName != null && !proxyUserName.isEmpty()
                && proxyPassword != null && !proxyPassword.isEmpty())) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA condition called for setupBrowser, returning null");

            return null;
        }

        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA condition called for useBrowser, will check for any free instances");
        // Asks the shared CustomDriver pool for a free instance of this Firefox version and
        // folder, using the "GET" action.
        String freeBrowser = CustomDriver.instanceManager("GET", null, String.valueOf(monitorid), browserVersion, browserFolderName,bv);

        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :free browser returned is " + freeBrowser);
        if (freeBrowser != null && !freeBrowser.isEmpty()) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Passed not empty hash check, so returning " + freeBrowser);
            WebDriver webDriver = CustomDriver.getWebDriver(freeBrowser);
            // A handle is handed back only if its driver still exists. Otherwise null sends
            // doDataCollection to setupBrowser.
            if (webDriver != null) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :setting driver " + freeBrowser + " as busy!");
                return freeBrowser;

            } else {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :freeBrowser is available " + freeBrowser + " but driver is null");
                return null;
            }
        }

        return null;

    }

    private void useBrowser(WebDriver webDriver, String handle) {
        // Per-use state is cleared because the pooled driver and this handler object both outlive
        // a single poll.
        loadTimeCounter = 0;
        errorcode = 0;
        boolean signalPlugin = false;
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA useBrowser Method called for DC");
        try {
            if (webDriver != null) {
                Map<String, WebDriverObject> webDrivers = CustomDriver.getWebDrivers();
                WebDriverObject webDriverObject = webDrivers.get(handle);
                // The pooled entry knows its extension page URL. loadLocalHost and
                // setLocalStorageValues use it instead of finding it again.
                addonUrl = webDriverObject.getAddonUrl();
                EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :Passed not empty webDriver check and addon url is "+addonUrl);
                EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :webDriver returned is "+webDriver.hashCode());
                // Clears the extension's background data left by the previous monitor before this
                // page is loaded.
                resetObjectsInBackGroundScript(webDriver);
                webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
                // Cookies from earlier monitors on this shared browser are removed before the
                // load.
                webDriver.manage().deleteAllCookies();
                try {
                    loadPage(webDriver, true);
                } catch (Exception e) { //No I18N
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception from inside try catch, REASON: " + Util.getStackTrace(e)); //No I18N
                    stopBrowser(webDriver);
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception from outside try catch, REASON: " + Util.getStackTrace(e)); //No I18N
			// A driver reported as dead is dropped from the pool count. handle is emptied before
			// return, and since finally runs after that return, the dead instance is not given
			// back to the pool.
			if(e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("It may have died")){
				handle = "";
				CustomDriver.decrementCreatedInstance();
				errorcode = Constants.DC_LOCATION_DOWN;
            }
            return;
        } finally {
			// If nothing returned the instance yet, the browser is moved off the target page and
			// handed back with the "SET" action.
			if(!resetDone){
				if(handle != null && !handle.isEmpty()){
					loadLocalHost(webDriver);
					resetInstanceData(handle,false);
				}
            }
        }
    }

	private boolean loadLocalHost(WebDriver webDriver){
		for(int i=0;i<2;i++){
			String currentUrl = webDriver.getCurrentUrl();
			// The URL test is against moz-extension pages, but the page loaded is addonUrl. The 2
			// second load timeout stays on the driver until loadPage sets its own.
			if(currentUrl != null && !currentUrl.isEmpty() && currentUrl.indexOf("moz-extension") == -1){
				EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :loading localhost url as someother url is loaded in browser"+currentUrl);
				try{
			        webDriver.manage().timeouts().pageLoadTimeout(2, TimeUnit.SECONDS);
	                // If the extension page URL is unknown, setAddonUrl asks the extension for it
	                // first.
	                if(addonUrl.isEmpty()) {
	                    setAddonUrl(webDriver);
	                }
					webDriver.get(addonUrl);
				}catch(Exception e2){
					EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :loading localhost url timedout, attempt : "+ i);
				}
			}else if(currentUrl != null && !currentUrl.isEmpty() && currentUrl.equals(LOCALHOST_INDEX_HTML)){
				EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :localHost url loaded, breaking out : "+ currentUrl);
				return true;
			}
		}
		return false;
	}

	private boolean analyseLinksCount(){
		if(xmlResp != null && !xmlResp.isEmpty() && (!xmlResp.equals(""))){
			// Missing attributes keep their zero defaults. For example a response without rc, with
			// linkscount 0, availability 1 and error 0, is treated as corrupt and returns true.
			int rCode = 0;
			
			String rc = getRootAttribute("rc", xmlResp); //No I18N
			
			if(rc != null && !rc.isEmpty()){
				rCode = Integer.parseInt(rc.toString());
			}
			
			int lCount = 0;

			String lc = getRootAttribute("linkscount", xmlResp); //No I18N
			
			if(lc != null && !lc.isEmpty()){
				lCount = Integer.parseInt(lc.toString());
			}
			
			// The local availability and errorcode hide the fields. The assignment further down
			// changes only the local copy; waitForPageLoad sets the field itself when this returns
			// true.
			int availability = UNAVAILABLE;
			
			String avail = getRootAttribute("availability", xmlResp);
			
			if(avail != null && !avail.isEmpty()){
				availability = Integer.parseInt(avail.toString());
			}
			
			int errorcode = 0;
			
			String error = getRootAttribute("error_code", xmlResp);
			
			if(error != null && !error.isEmpty()){
				errorcode = Integer.parseInt(error);
			}
			
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : testing as lCount is "+lCount+", rCode is "+rCode + ", availability :" +availability); //No I18N
			if(lCount >= 0 && rCode == 0 && availability == AVAILABLE && errorcode == 0){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : as response found to be corrupt , retrying again in another location"); //No I18N
				errorcode = Constants.DC_LOCATION_DOWN;
				return true;
			}else{
				return false;
			}
		}else{
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : as response is not available , retrying again in another location"); //No I18N
			// No XML at all also counts as a reason to retry from another location.
			return true;
		} 
	}

	private void resetInstanceData(String handle, boolean incrementError){
	    
		// Gives the handle back to the CustomDriver pool with the "SET" action. resetDone then
		// stops a second hand-back.
		CustomDriver.instanceManager("SET", handle, String.valueOf(monitorid), browserVersion, browserFolderName, bv);
		resetDone = true;
	}

    private boolean signalPlugin(WebDriver webDriver, LocalStorageJS ls) {
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :setting prefs via localStorage as follows: ");
            try {
                // Stop and clear failures are logged but do not prevent the settings from being
                // written.
                ls.stopBrowser();
                ls.clearLocalStorage();
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured while stopping browser or clearing cache" + Util.getStackTrace(e));
            }

            // Settings go into the extension page's localStorage one key at a time; the optional
            // ones are written only when non-empty.
            ls.setItemInLocalStorage("generateHar", String.valueOf(generateHar));
            ls.setItemInLocalStorage("monitorId", String.valueOf(monitorid));
            ls.setItemInLocalStorage("wt", String.valueOf(this.websiteType));
            ls.setItemInLocalStorage("sendheader", String.valueOf(this.sendHeader));
            ls.setItemInLocalStorage("maxLinksAllowed", String.valueOf(this.maxLinksAllowed));
            ls.setItemInLocalStorage("maxPageSizeAllowed", String.valueOf(this.maxPageSizeAllowed));
            ls.setItemInLocalStorage("waitForFlash", String.valueOf(this.waitTimeForFlashSitesBeforeClosingWindow));

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :monitorId:" + monitorid + ", websiteType:" + this.websiteType + ", sendHeader:" + this.sendHeader + ", maxLinksAllowed:" + this.maxLinksAllowed + ", maxPageSizeAllowed:" + this.maxPageSizeAllowed);
            if (this.url != null && !this.url.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :url:" + this.url);
                ls.setItemInLocalStorage("monURL", this.url);
            }
            if (this.userAgent != null && !this.userAgent.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :userAgent:" + this.userAgent);
                ls.setItemInLocalStorage("useragent", this.userAgent);
            }
            if (this.queryString != null && !this.queryString.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Masked queryString :" + Util.maskData(this.queryString));
                ls.setItemInLocalStorage("querystr", this.queryString);
            }
            if (this.headerNames != null && !this.headerNames.isEmpty() && this.headerValues != null && !this.headerValues.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : headerNames:" + this.headerNames + ", Masked headerValues:" + Util.maskData(this.headerValues));
                ls.setItemInLocalStorage("headernames", this.headerNames);
                ls.setItemInLocalStorage("headervalues", this.headerValues);

            }
            if (this.analyticsDomainsToBeBlocked != null && !this.analyticsDomainsToBeBlocked.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :blockDomains:" + this.analyticsDomainsToBeBlocked);
                ls.setItemInLocalStorage("blockDomains", this.analyticsDomainsToBeBlocked);
            }
            if (this.isProbe) {
                ls.setItemInLocalStorage("isProbe", String.valueOf(true));
            }
            if (this.completeUrlsToBeBlocked != null && !this.completeUrlsToBeBlocked.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :blockurs:" + this.completeUrlsToBeBlocked);
                ls.setItemInLocalStorage("blockurls", this.completeUrlsToBeBlocked);
            }
            if (this.monitorType != null && !this.monitorType.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :monitortype:" + this.monitorType);
                ls.setItemInLocalStorage("monitortype", this.monitorType);
            }
            if (this.collectionTime != null && !this.collectionTime.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :collectionTime:" + this.collectionTime);
                ls.setItemInLocalStorage("collectiontime", this.collectionTime);
            }
            if (this.imagesPath != null && !this.imagesPath.isEmpty() && this.imgName != null && !this.imgName.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :folderpath:" + this.imagesPath + ", imgName:" + this.imgName);
                ls.setItemInLocalStorage("folderpath", this.imagesPath);
                ls.setItemInLocalStorage("filename", this.imgName);
            }
            // SHIFT press and release, then ESCAPE, then NULL to release modifier keys, is the
            // signal to start collecting.
            try { //sending SHIFT+ESC to start gathering data
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Signalling plugin to collect data");
                boolean dataSet = false;
                Actions action = new Actions(webDriver);
                action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                action.sendKeys(Keys.ESCAPE).perform();
                action.sendKeys(Keys.NULL).perform();

                // Two checks, one second apart, that localStorage currMon equals this monitor id.
                // The signal is resent when it is empty or names another monitor.
                for (int i = 0; i < 2; i++) {
                    Thread.sleep(1000);
                    String currMon = ls.getItemFromLocalStorage("currMon");
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :currMon : " + currMon);
                    if (currMon == null || currMon.isEmpty() || currMon.equals("")) {
                        action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                        action.sendKeys(Keys.ESCAPE).perform();
                        action.sendKeys(Keys.NULL).perform();
                        continue;
                    }
                    if (String.valueOf(monitorid).equals(currMon)) {
                        dataSet = true;
                        break;
                    }
                    action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                }

                if (!dataSet) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :dataSet is false : " + dataSet);
                    return false;
                } else {
                    // Once confirmed, one more ESCAPE and NULL is sent before returning true.
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                    return true;
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception occured while signaling ALT to plugin for collecting data"+Util.getStackTrace(e));
                return false;
            }
        } catch (Exception e1) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception occured before signaling ALT to plugin plugin for collecting data"+Util.getStackTrace(e1));
            return false;
        }
    }

    private void setupBrowser() {
        setupBrowser(true);
    }

    private void setupBrowser(boolean retryBrowser) {
        loadTimeCounter = 0;
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA setupBrowser Method called for DC"); //No I18N
        WebDriver webDriver = null;
        DesiredCapabilities desiredCapabilities = DesiredCapabilities.firefox();
        
        // Times only the FirefoxProfile constructor. The last value and the running sum are kept
        // in the static fields.
        long startTime = System.currentTimeMillis();
        FirefoxProfile profile = new FirefoxProfile();
        wpaProfileCreationTime = System.currentTimeMillis() - startTime;

        avgWPAProfileCreationTime = avgWPAProfileCreationTime + (System.currentTimeMillis() - startTime);

        try {
            // setPrefs logs and swallows its own errors, so a profile missing some prefs can still
            // be used.
            profile = setPrefs(profile);
            
            EUMLog.log(mod, "[" + this.monitorid
                    + "_" + this.collectionTime
                    + "] : WPA All Prefs added ===> headerNames : " + this.headerNames
                    + " , Masked headerValues : " + Util.maskData(this.headerValues)
                    + ", userAgent : " + this.userAgent
                    + " , maxLinksAllowed : " + this.maxLinksAllowed
                    + " , maxPageSizeAllowed : " + this.maxPageSizeAllowed
                    + " , monitorType : " + this.monitorType
                    + " , sendHeader : " + this.sendHeader
                    + " , websiteType : " + this.websiteType
                    + " , collectionTime :" + this.collectionTime
                    + " , imagesPath : " + this.imagesPath
                    + " , imgName : " + this.imgName 
                    + " , url : " + this.url 
                    + " , Masked queryString : " + Util.maskData(this.queryString));
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : launching firefox from : " + SERVER_DIR + "RealBrowser" + File.separator + this.browserFolderName + File.separator + "firefox" + File.separator + "firefox"); //No I18N
            desiredCapabilities.setCapability("firefox_profile", profile); //No I18N
            desiredCapabilities.setCapability("unexpectedAlertBehaviour", "ignore");
            FirefoxBinary fbp = new FirefoxBinary(new File(SERVER_DIR + "RealBrowser" + File.separator + this.browserFolderName + File.separator + "firefox" + File.separator + "firefox")); //No I18N
            int recheck = 0;
            // Up to three launches. recheck 0, 1 and 2 each try once, and recheck 3 gives up. Each
            // failed attempt adds to firefoxInstanceErrorCount, four in total when all three fail.
            while (webDriver == null) {
                if (recheck > 0) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : webdriver is null, retry attempt :" + (recheck + 1)); //No I18N
                    firefoxInstanceErrorCount++;
                }
                if (recheck > 2) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : webdriver is null even after 3 retries, unable to get browser instance"); //No I18N
                    firefoxInstanceErrorCount++;
                    return;
                }
                // getFirefoxInstance builds its own capabilities and binary. On failure it leaves
                // the driver null and sets errorcode.
                webDriver = getFirefoxInstance(webDriver, desiredCapabilities, profile, fbp);
                recheck++;
            }
            loadPage(webDriver, retryBrowser);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in setupBrowser  =" + Util.getStackTrace(e)); //No I18N
            setMaxClientCount(e.getMessage());
            RealBrowserUtil.sendErrorReport("[Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in setupBrowser, Occured for monitor: " + monitorid + " Location id: "+ locationId +"\n\n" + Util.getStackTrace(e),
                            "alerts.one@company.example,alerts.two@company.example,alerts.three@company.example"); //No i18n
        } finally {
            // A fresh browser serves only this poll and is quit on every exit path.
            quitDriver(webDriver);
        }
    }

    private void setParamsForThePage(WebDriver driver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to set the params if available ");

            // enableHeader already holds the header objects with JS-escaped names and values,
            // built in setProperties.
            if (headerNames != null) {
                String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{" + "  title: 'Selenium', hideComment: true, appendMode: '', " + "  headers: [" + enableHeader + "  ]," + "  respHeaders: []," + "  filters: []"
                                + " }]))";
                ((JavascriptExecutor) driver).executeScript(setHeaders);
            }
            // Domains and credentials are passed as script arguments, not pasted into the script
            // text.
            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                // values are passed as script arguments so they cannot break out of the string literal
                String setBlockDomains = "localStorage.setItem('blockDomains', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setBlockDomains, analyticsDomainsToBeBlocked);
            }
            if (!authDetails.isEmpty()) {
                String setUserNamePassword = "localStorage.setItem('username', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setUserNamePassword, authDetails.get("username"));

                setUserNamePassword = "localStorage.setItem('password', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setUserNamePassword, authDetails.get("password"));

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] password is set");
            }
            // Type and header flag are pasted directly into the script text.
            String passMonitorInfo = "localStorage.setItem('monitorInfo', JSON.stringify([{"
                            + " monitorType: '" + monitorType+"', isEnableHeader: '"+sendHeader+"' }]))";
            ((JavascriptExecutor)driver).executeScript(passMonitorInfo);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while setting the params for the page. " + e.getMessage());
        }

    }

    public boolean isSettingExtUrlIsDone(WebDriver webDriver) {
        try {
            Actions act = new Actions(webDriver);
            // Backslash key signal; the extension is expected to answer by storing its own URL
            // under extension_url.
            act.sendKeys("\\").perform();

            // A missing key makes executeScript return null, and toString then throws. The catch
            // turns that into false, which makes setAddonUrl try again.
            String extensionUrl = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('extension_url');").toString();

            if(extensionUrl != null) {
                // For example an extension_url of X gives addonUrl X + "blank.html", which is then
                // loaded.
                addonUrl = extensionUrl + "blank.html";
                webDriver.get(extensionUrl + "blank.html");
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] addon url is " + addonUrl);
            }
            return true;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  Exception while getting the extension url   ==>  "+e.getMessage());
            return false;
        }
    }

    private void setTimeOut(int timeout){
        
        try {
            // For website types above 1, the given milliseconds are slept first and taken off
            // addTimeout. With lpt 5000 and 2500 here, the first sleep is 2500 and the second
            // 2500.
            if(this.websiteType > 1){
                EUMLog.log(mod, "[" + this.monitorid + "_" + this.collectionTime + "] webSite Tyep is dynamic giving aditional time "+timeout);
                Thread.sleep(timeout);
                addTimeout = addTimeout - timeout;
            }
            
            // Extra wait is capped at 20000 ms. A type 1 site with lpt 30000 sleeps 20000.
            // addTimeout keeps the reduced value afterwards.
            addTimeout = addTimeout > 20000 ? 20000 : addTimeout;
            
            if(addTimeout >0){
                Thread.sleep(addTimeout);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "_" + this.collectionTime + "] exception while setting the timeout ");
        }
    }

    private void setAddonUrl(WebDriver driver) {
        // The condition calls isSettingExtUrlIsDone before checking the counter, so there are at
        // most four calls; the loop body only logs.
        for (int extRetry = 0; !isSettingExtUrlIsDone(driver) && extRetry < 3; extRetry++) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  retrying for loading the ext  " + extRetry);
        }

    }

    private void setLocalStorageValues(WebDriver driver) {

        try {
            // Storage writes must land in the extension's origin, so its page is loaded before
            // setParamsForThePage runs.
            if (this.addonUrl.isEmpty())
                setAddonUrl(driver);
            else {
                driver.get(addonUrl);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] addon url is while setting setLocalStorage values " + addonUrl);
            }

            setParamsForThePage(driver);
            // Gives the extension time to pick up the new storage values.
            Thread.sleep(1500);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  Exception while setting the local storage in the addon " + e.getMessage());

        }

    }

    private int getECode(String errorMsg) {
        // Without a match, or with a null message (the catch), the result is DC_INTERUPTEDIO_ERR.
        // Fragments are tried in order and the first hit wins.
        int errorCode = Constants.DC_INTERUPTEDIO_ERR;
        try {
            if (errorMsg.indexOf("connectionFailure") != -1) {
                errorCode = Constants.WPA_ERR_UNABLETOLOAD;
            } else if (errorMsg.indexOf("dnsNotFound") != -1) {
                errorCode = Constants.ERR_NAME_NOT_RESOLVED;
            } else if (errorMsg.indexOf("netTimeou") != -1) {
                errorCode = Constants.WPA_ERR_CONXTIMEOUT;
            } else if (errorMsg.indexOf("nssFailure") != -1) {
                errorCode = Constants.WPA_ERR_SECURECONXFAILED;
            } else if (errorMsg.indexOf("proxyConnectFailure") != -1) {
                errorCode = Constants.WPA_ERR_PROXYREFUSECONX;
            }
        } catch (Exception e1) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while setting the error code " + e1.getMessage());

        }
        return errorCode;
    }

    public boolean isRestrictedProtocol(String url) {
        if ((url.startsWith("file:") && !url.contains(monitorid + "_" + collectionTime)) || url.startsWith("ftp:") || url.startsWith("ftps:") ||
                url.startsWith("sock:") || url.startsWith("smbclient:") ||
                url.startsWith("gopher:") || url.startsWith("resource:") ||
                url.startsWith("about:") || url.startsWith("moz:")) {
            return true;
        }
        return false;
    }

    private String constructPostScript(String url) {

        String localUrl = url;
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Masked query string is  " + Util.maskData(queryString));
            // Each &-separated pair becomes an XML-escaped hidden input. For example q=x&lang=en
            // gives inputs q=x and lang=en; a pair without = gets an empty value.
            String query[] = queryString.split("&");
            String formContent = "<form action=\"$ACTION_CONTENT\" method=\"$METHOD\" " + "accept-charset=\"utf-8\">";
            String hiddenInputs = "";
            String actionContent = "<input type=\"hidden\" name=\"$ACTION_NAME\" " +
                    "value=\"$ACTION_VALUE\">";
            String bodyEnd = "</form>\n </body>\n" + "</html>\n";
            String finalForm = "";

            for (int i = 0; i < query.length; i++) {
                String key = "";
                String value = "";
                String keyPair[] = query[i].split("=");
                key = keyPair[0];
                if (keyPair.length > 1) {
                    value = keyPair[1];
                }
                hiddenInputs += actionContent.replace("$ACTION_NAME", Util.escapeXML(key)).replace("$ACTION_VALUE", Util.escapeXML(value)) + "\n";
            }

            // Page whose onload submits the first form, so loading it sends the POST in the
            // browser.
            String headTemplate = "<!DOCTYPE html>\n" + "<html>\n" + " <head>\n" + "  <title>&hellip;</title>\n" + "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" + "  <script type=\"text/javascript\">\n" + "   function dosubmit() { document.forms[0].submit(); }\n" + "  </script>\n" + " </head>\n" + " <body onload=\"dosubmit();\">\n";
            finalForm += headTemplate + formContent.replace("$ACTION_CONTENT", url).replace("$METHOD", "POST") + "\n" + hiddenInputs + "\n" + bodyEnd;

            // Named with mid_ct so isRestrictedProtocol allows it and loadPage can delete it
            // afterwards.
            String postFilePath = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator + monitorid + "_" + collectionTime + ".html";

            if (EUMSecurityUtil.isValidFilePath(postFilePath)) {
                FileWriter fw = new FileWriter(new File(postFilePath));
                fw.write(finalForm);
                fw.close();
                // If the path check fails, the original URL is returned unchanged.
                localUrl = postFilePath;
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] location url name is " + localUrl);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while getting the post script  " + e.getMessage());

        }
        return localUrl;
    }

    private String getPostUrl(String url) {
        try {
            if (queryString != null && !queryString.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] query string is not null ");
                // postFileUrl and ifThepostPage tell loadPage to wait for the form to leave and to
                // delete the file in its finally block.
                postFileUrl = constructPostScript(url);
                ifThepostPage = true;
                url = "file://" + postFileUrl;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while getting the post url xx  " + e.getMessage());

        }
        return url;
    }

    public boolean ifThePageWithPostHasBeenLoaded(final WebDriver driver, int loadTimeout) {

        boolean pageloaded = false;

        try {

            Wait<WebDriver> wait = new WebDriverWait(driver, loadTimeout);
            pageloaded = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {

                    // The POST counts as sent once the browser has left the scripts folder page.
                    // The wait ends on the first poll that sees another URL.
                    if (driver.getCurrentUrl().contains(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts"))
                        return false;

                    return true;

                }
            });
        } catch (Exception e) {
            // A timeout lands here, so the method returns false; loadPage ignores the result.
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while checking the post page  " + e.getMessage());


        }

        return pageloaded;

    }

    public boolean setActionToGetData(WebDriver webDriver, String keyToPerForm, String perfR, int checkCount) {
        boolean checkForPrintLog = false;
        boolean ifSettingPerfSucces = false;

        for (int count = 0; count < checkCount; count++) {
            try {

                // The two key presses are queued and sent by the same perform call as ESCAPE. The
                // NULL key then releases any held modifier.
                Actions act = new Actions(webDriver);
                // Keys.valueOf needs an exact Keys constant name such as F9 or ARROW_DOWN. A wrong
                // name throws into the catch on each pass.
                act.sendKeys(Keys.valueOf(keyToPerForm)).sendKeys(Keys.valueOf(keyToPerForm));
                act.sendKeys(Keys.ESCAPE).perform();
                act.sendKeys(Keys.NULL).perform();
                JavascriptExecutor js = (JavascriptExecutor) webDriver;
                // The extension reports with "success" under isSettingThePerf plus the suffix, so
                // "D" reads isSettingThePerfD and "U" reads isSettingThePerfU.
                Object monCheck = js.executeScript("return localStorage.getItem(\"isSettingThePerf" + perfR + "\");");

                if (monCheck != null && monCheck.toString().equals("success")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> setting the action for getting the xmlresp --> success ");
                    ifSettingPerfSucces = true;
                    break;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> setting the action for getting the xmlresp --> failed ");
                }

            } catch (Exception e) {

                // The full stack trace is logged only for the first failure, then just the
                // message.
                if (!checkForPrintLog) {
                    checkForPrintLog = true;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> excpetion while setting  the exception " + Util.getStackTrace(e));
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> excpetion while setting the exception " + e.getMessage());
                }

            }
        }

        return ifSettingPerfSucces;

    }

    public void loadLocalUrl(WebDriver webDriver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : loading the local Url in the used browser ");
            // A one second timeout means this load often throws. That is expected and only logged.
            webDriver.manage().timeouts().pageLoadTimeout(1, TimeUnit.SECONDS);
            webDriver.get(LOCALHOST_INDEX_HTML);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while loading the localUrl in the used browser " + e.getMessage());

        }

    }

    public void resetObjectsInBackGroundScript(WebDriver webDriver) {
        try {

            loadLocalUrl(webDriver);
            // Both reset signals check isSettingThePerfU, up to three tries each.
            setActionToGetData(webDriver, "F9",
                    "U", 3);
            setActionToGetData(webDriver, "ARROW_UP",
                    "U", 3);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]Exception while resetting the the obj " + e.getMessage());


        }


    }

    public String getContentType(String contentType) {
        try {
            // Order matters: html, document and navigation come first, then link and css, script,
            // img. For example navigation gives HTML, xmlhttprequest gives OTHERS, and a null type
            // gives OTHERS through the catch.
            if (contentType.indexOf("html") != -1 || contentType.indexOf("document") != -1 || contentType.indexOf("navigation") != -1) {
                contentType = "HTML";
            } else if (contentType.indexOf("link") != -1 || contentType.indexOf("css") != -1) {
                contentType = "CSS";
            } else if (contentType.indexOf("script") != -1) {
                contentType = "SCRIPT";
            } else if (contentType.indexOf("img") != -1) {
                contentType = "IMG";
            } else {
                contentType = "OTHERS";
            }

        } catch (Exception e) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while getting  contentType " + e);
            contentType = "OTHERS";
        }

        return contentType;
    }

    public String getPerfMetrics(WebDriver driver) {

        String xmlRespAfterPageLoadIssue = "";

        try {

            JavascriptExecutor js = (JavascriptExecutor) driver;
            // Resource timing entries and navigation timing; the first are times relative to page
            // start, the second epoch milliseconds.
            Object res_data = js.executeScript("return performance.getEntries()");
            Object data = js.executeScript("return window.performance.timing;");
            ArrayList resourceMap = (ArrayList) res_data;
            Map<String, ? extends Object> networkMap = null;
            Map res;
            int htmlCount = 0;
            int scriptCount = 0;
            int cssCount = 0;
            int othersCount = 0;
            int imagesCount = 0;
            int linkscount = 0;
            Long htmlSize = 0l;
            Long scriptSize = 0l;
            Long cssSize = 0l;
            Long othersSize = 0l;
            Long imagesSize = 0l;
            Long totalsize = 0l;
            Long totalEncSize = 0l;
            Long totalDecode = 0l;
            Long startTime = 0l;
            Long endTime = 0l;
            boolean isFirsyt = true;
            boolean ishtt2 = true;
            String httpType = "";

            for (int i = 0; i < resourceMap.size(); i++) {
                Long ensize = 0l;
                Long desize = 0l;
                httpType = "";
                String resourceType = "";
                String contentType = "";
                try {

                    // Entries whose fields cannot be read as Long are skipped with a log line
                    // instead of stopping the loop.
                    res = (Map) resourceMap.get(i);
                    ensize = (Long) res.get("encodedBodySize");
                    desize = (Long) res.get("decodedBodySize");
                    httpType = (String) res.get("nextHopProtocol");
                    resourceType = (String) res.get("initiatorType");
                    contentType = getContentType(resourceType);

                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  issue while getting the data from the perf metrics ");
                    continue;
                }

                // Sizes use the decoded body size; the encoded size goes only into totalEnSize.
                Long linkSize = desize;

                if (contentType == "HTML") {
                    htmlCount++;
                    htmlSize += linkSize;
                } else if (contentType == "SCRIPT") {
                    scriptCount++;
                    scriptSize += linkSize;
                } else if (contentType == "CSS") {
                    cssCount++;
                    cssSize += linkSize;
                } else if (contentType == "IMG") {
                    imagesCount++;
                    imagesSize += linkSize;
                } else if (contentType == "OTHERS") {
                    othersCount++;
                    othersSize += linkSize;
                }
                // The first entry decides the protocol flag and the start time. nextHopProtocol h1
                // or http/1.1 means not HTTP/2.
                if (isFirsyt) {
                    ishtt2 = (httpType.matches("h1") || httpType.matches("http/1.1")) ? false : true;
                    isFirsyt = false;
                    startTime = (Long) res.get("domainLookupStart");
                }

                Long linkEndTime = (Long) res.get("responseEnd");
                // endTime becomes the latest responseEnd among all entries.
                if (endTime < linkEndTime) {
                    endTime = linkEndTime;
                }
                totalsize += desize;
                linkscount++;
                totalDecode += desize;
                totalEncSize += ensize;
            }

            Long dnstime = 0l;
            Long ct = 0l;
            Long fbt = 0l;
            Long srt = 0l;
            Long dt = 0l;
            Long dct = 0l;
            Long lt = 0l;
            Long reqStartTime = 0l;
            if (data != null) {
                networkMap = (Map<String, Long>) data;
                reqStartTime = (Long) networkMap.get("domainLookupStart");
                // Each phase is measured from domainLookupStart. For example domainLookupStart
                // 1000 and domainLookupEnd 1040 give 40 ms of DNS time.
                dnstime = (Long) networkMap.get("domainLookupEnd") - reqStartTime; // dns
                ct = (Long) networkMap.get("connectEnd") - reqStartTime;           // Establish connection
                fbt = (Long) networkMap.get("requestStart") - reqStartTime;     // Firstbyte time
                srt = (Long) networkMap.get("domLoading") - reqStartTime;//        Server ReponseTime
                dt = (Long) networkMap.get("responseEnd") - reqStartTime;      //     Download  time

            }

            Long loadEventEnd = (Long) networkMap.get("loadEventEnd");//     complete loaded time
            Long loadEventStart = (Long) networkMap.get("loadEventStart");

            Long domComplete = (Long) networkMap.get("domComplete");
            Long domContentLoaded = (Long) networkMap.get("domContentLoadedEventEnd");
            Long domContentLoadedStart = (Long) networkMap.get("domContentLoadedEventStart");

            // Document complete falls back from domComplete to domContentLoadedEventEnd to its
            // start, and load time from loadEventEnd to that value.
            dct = (domComplete != 0) ? domComplete : (domContentLoaded != 0) ? domContentLoaded : domContentLoadedStart;

            lt = (loadEventEnd != 0) ? loadEventEnd : dct;
            // Example: domContentLoadedEventEnd 1500, everything else 0, start 1000 gives dct = lt
            // = 500. When all are 0, both become the resource span endTime - startTime.
            if (lt != 0 && dct != 0) {
                dct = dct - reqStartTime;
                lt = lt - reqStartTime;
            } else {
                lt = dct = endTime - startTime;
            }

            int linkThreshold = RealBrowserAgent.wpaLinksThresh;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> links conut is " + linkscount + " and the threadhold is " + linkThreshold);
            // The fallback XML is produced only when more resources loaded than wpaLinksThresh;
            // otherwise "" comes back.
            if (linkscount > linkThreshold) {
                xmlRespAfterPageLoadIssue = "<?xml version=\"1.0\" standalone=\"no\"?>";
                // Availability 1, rc 200 and error 0 are fixed here. LOCATION_ID, MD5_CONTENT,
                // ACC_STATUS and the other capital placeholders are replaced later in
                // getHomePageResponseMap.
                String response = "<RESULTS mid=\"" + monitorid + "\" isHttp2=\"" + ishtt2 + "\" colltime=\"" + collectionTime + "\" loaded=\"true\" startTime=\"" + collectionTime + "\" linkscount=\"" + linkscount + "\" csscount=\"" + cssCount + "\" imagescount=\"" + imagesCount + "\" scriptcount=\"" + scriptCount + "\" htmlcount=\"" + htmlCount + "\" otherscount=\"" + othersCount + "\" totalsize=\"" + totalsize + "\" cssSize=\"" + cssSize + "\" otherssize=\"" + othersSize + "\" scriptsize=\"" + scriptSize + "\" htmlsize=\"" + htmlSize + "\" imagessize=\"" + imagesSize + "\" contentLength=\"" + totalDecode + "\" locid=\"LOCATION_ID\" md5=\"MD5_CONTENT\" acontentcheck=\"ACC_STATUS\" accStr=\"ACC_STR\" ucontentcheck=\"UCC_STATUS\" uccStr=\"UCC_STR\" regex=\"REGEX\" regex_check=\"REGEX_STATUS\" pollstatus=\"1\" totalDeSize=\"" + totalDecode + "\" totalEnSize=\"" + totalEncSize + "\" availability=\"1\" rc=\"200\" rt=\"" + dnstime + "\" ct=\"" + ct + "\" fbt=\"" + fbt + "\" dt=\"" + dt + "\" srt=\"" + srt + "\" xmlTime=\"fromPerf\"     dct=\"" + dct + "\" lt=\"" + lt + "\" bt=\"1\" error_code=\"0\" >  ";
                xmlRespAfterPageLoadIssue += "\n" + response + "\n<URLDETAILS>\n</URLDETAILS>\n</RESULTS>";
            }

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> final Xml from the perf is " + "\n" + xmlRespAfterPageLoadIssue);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  exxcpetion while getting the metrics " + e);
        }

        return xmlRespAfterPageLoadIssue;

    }

    private void ifRetryNeededFromAlternateLocation(WebDriver webdriver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation  going to get the content after the page load failed ");
            // Whatever the browser holds is taken as the HTML, and htmlStored is cleared so
            // storeHtmlResp may write it.
            htmlresponse = webdriver.getPageSource();
            htmlStored = false;
            boolean isContentDownloaded = (htmlresponse != null && !htmlresponse.isEmpty());
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation  " +
                    " content check done if the content is null " + isContentDownloaded + " and htmlContent Length is " + htmlresponse.length() + " nd WPA size threshold is " + RealBrowserAgent.wpaThresholdSize);

            // Content larger than wpaThresholdSize marks the poll down with WPA_RETRY_ERROR_CODE;
            // smaller or empty content leaves the codes as they were.
            if (isContentDownloaded && htmlresponse.length() > RealBrowserAgent.wpaThresholdSize) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>in ifRetryNeededFromAlternateLocation  going to store the content and size of the content is " + htmlresponse.length());

                this.errorcode = Constants.WPA_RETRY_ERROR_CODE;
                this.availability = UNAVAILABLE;

            } else {

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> couldn't download the content as content is either null or empty ");

            }

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation :  Exception ->  " + Util.getStackTrace(e));

        }
    }

    private void loadPage(final WebDriver webDriver, boolean retryBrowser) {
        try {
            if (url != null && !url.isEmpty()) {
                try {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA launching browser with timeout " + loadTimeout);
                    // Loads are capped at 45 seconds, and the field keeps the capped value, so 60
                    // becomes 45.
                    if (loadTimeout > 45) {
                        loadTimeout = 45;
                    }
                    //initilaizing local storage values
                    setLocalStorageValues(webDriver);

                    webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
                    String pageToLoad = getPostUrl(url);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  getting the post url  : " + pageToLoad);
                    if (isRestrictedProtocol(pageToLoad)) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> url is restricted to load ");
                        // Thrown on purpose so a refused URL goes through the same catch as a
                        // failed load and gets its code from getECode.
                        throw new TimeoutException();
                    }
                    webDriver.get(pageToLoad);
                    if (ifThepostPage) {
                        ifThePageWithPostHasBeenLoaded(webDriver, 20);
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA browser launched successfully, proceeding with screenshot, url : " + pageToLoad);
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA browser timedout, proceeding with screenshot for url " + url + ", and reason is :" + e.getLocalizedMessage());
                    // The message is mapped to a code; anything not recognised becomes
                    // DC_INTERUPTEDIO_ERR and skips the normal wait below.
                    errorcode = getECode(e.getMessage());
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Error code is " + errorcode);

                boolean waitForPageLoad = false;
                if (errorcode != Constants.DC_INTERUPTEDIO_ERR) {
                    try {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to trigger the har from the add on ");
                        // Extra wait for dynamic sites and the lpt setting, then ARROW_DOWN asks
                        // the extension to produce its data.
                        setTimeOut(2500);
                        //in this method only we are invoking the trigger har from addon.
                        setActionToGetData(webDriver, "ARROW_DOWN", "D", 3);
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while waitingForPageLoad " + Util.getStackTrace(e));
                    }
                    if (errorcode == Constants.DC_LOCATION_DOWN) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] as there is no repsonse or corrupted response, sending retry to another location via down_location errorcode");
                        return;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] now going to check the page status : ");
                    // Normal wait of up to 30 seconds for the extension's XML. A miss with no
                    // other error is treated as an interrupted load.
                    waitForPageLoad = waitForPageLoad(30, webDriver);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] waitForPage status : " + waitForPageLoad);
                    if (errorcode == 0 && !waitForPageLoad) {
                        errorcode = Constants.DC_INTERUPTEDIO_ERR;
                        // forced stopping the brwoser
                        stopCurrentBrowser(webDriver);
                    }
                }
                // Recovery path. The load is stopped and there is one more 8 second wait; if it
                // succeeds, a localStorage linksCount above zero, or a missing count (read as 1),
                // clears the error.
                if (errorcode == Constants.DC_INTERUPTEDIO_ERR) {
                    try {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX reconstructing xml data forcefully after receiving the page load time out ");
                        try {
                            stopCurrentBrowser(webDriver);
                        } catch (Exception ignored) {
                            //ignoring the error
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX ignoring the doc body exception here ");
                        }
                        waitForPageLoad = waitForPageLoad(8, webDriver);
                        int linkThresHold = RealBrowserAgent.wpaLinksThresh;
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX waiting time ended and wait for page to load is" + waitForPageLoad + " linkThreshHold Count is " + linkThresHold);
                        if (waitForPageLoad) {
                            Object linkObject = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem(\"linksCount\");");
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX linkObject is  " + linkObject);
                            Long linksize = (linkObject != null) ? Long.parseLong(linkObject.toString()) : 1L;
                            // For example linksCount "0" and empty XML keep the error; linksCount
                            // "5" resets errorcode to 0.
                            if (linksize <= 0 && xmlResp.isEmpty()) {
                                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX links data is less than 1, so removing the response .......... ");
                                xmlResp = "";
                            } else {
                                errorcode = 0;
                            }
                        } else {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX Page didn't load even after forced xm construction");
                        }
                    } catch (Exception e) {
                        //un handled error
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX exception while getting the forced data " + Util.getStackTrace(e));
                    }
                    if (xmlResp == null || xmlResp.isEmpty()) {
                        // Last resort: XML built from the browser's performance timing. If that is
                        // empty too, non-probe agents check whether the page source warrants a
                        // retry elsewhere.
                        xmlResp = getPerfMetrics(webDriver);
                        if (!xmlResp.isEmpty()) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX xmlResponse from the perf success ");
                            errorcode = 0;
                        } else {
                            if (!ObjectHolder.isProbe()) {
                                ifRetryNeededFromAlternateLocation(webDriver);
                            }
                        }
                    }
                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX   xml response is  " + getRootAttribute("availability", xmlResp));
                boolean isWPAStatusChange = Boolean.FALSE;
                if (xmlResp != null && !xmlResp.isEmpty()) {
                    boolean isAbuseUrl = Boolean.FALSE;
                    try {
                        // Error code 8002 on a HOMEPAGE monitor keeps it available. A missing code
                        // throws and is treated as not 8002.
                        if (Integer.parseInt(getRootAttribute("error_code", xmlResp)) == 8002) {
                            isAbuseUrl = Boolean.TRUE;
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX exception while getting the error code ");
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] is a abuse url " + isAbuseUrl);
                    if (monitorType.equals("HOMEPAGE") && isAbuseUrl) {
                        availability = AVAILABLE;
                    } else {
                        //This attribute will get us the availabilty
                        availability = Integer.parseInt(getRootAttribute("availability", xmlResp));
                    }
                    //Get the webpage contentlength from the response
                    //This can help us in Availabilty check and Content Check.
                    contentlength = Long.parseLong(getRootAttribute("contentLength", xmlResp));

                    // poller response code and ignore contnet length
                    if (isProbe) {
                        // Probe agents keep their own status: response code 302, any code from 400
                        // up, or 0 marks it down. For example 301 stays up and 302 does not.
                        respCodePoller = Integer.parseInt(getRootAttribute("rc", xmlResp));
                        if (availability == AVAILABLE) {
                            if (respCodePoller == 302 || respCodePoller >= 400 || respCodePoller == 0) {
                                availabiltyPoller = false;
                            }
                        } else {
                            availabiltyPoller = false;
                        }
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : contains ===> " + (xmlResp.contains("<RESULTS")));
                    }
                } else if (isProbe && availability == UNAVAILABLE) {
                    availabiltyPoller = false;
                }
                // Stops any activity that is still running before the page is inspected and
                // captured.
                stopCurrentBrowser(webDriver);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : IPV6 STATUS ===> isIpV6 :" + isIpV6 + ", availability:" + availability + ", responsecode:" + responsecode + ", errorcode:" + errorcode + ", waitForPageLoad:" + waitForPageLoad);
                // The IPv6 test runs only when IPv6 was requested and the load otherwise looks
                // fine.
                if (isIpV6 && xmlResp != null && !xmlResp.isEmpty() && availability == AVAILABLE && responsecode < 400
                        && errorcode == 0 && waitForPageLoad) {
                    String rootIp = getRootAttribute("rootIp", xmlResp);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Final ErrorCode(bfre ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : ipV6 Failure may happen: XmlResp in case of failure :(xml p removed)");
                    //the monitor fails when the resolved root ip is not an IPv6 address
                    if (rootIp != null && !rootIp.isEmpty()) {
                        if (rootIp != null && !rootIp.isEmpty() && !InetAddressUtils.isIPv6Address(rootIp)) {
                            availability = UNAVAILABLE;
                            errorcode = Constants.DC_IPV6_CONNECT_WPA_ERR;
                            xmlResp = "";
                            return;
                        }
                    } else {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : ipV6 Failure : could not resolve Ips, ignore silently");
                    }
                }
                //This will check if the availbalitiy is different from previous pollcycle
                if (wpa_CurrentStatus != availability) {
                    isWPAStatusChange = Boolean.TRUE;
                }

                //Validate the page with respect to the content check criteria
                contentCheck(webDriver);

                // The homepage rule here needs only a status change or an up page, unlike the
                // stricter rule in doDataCollection.
                boolean isScreenShotNeedToStoreInRecheckDc = recheckScreenShotDC && availability == UNAVAILABLE;
                boolean isScreenShotNeedToStoreInHomePageDc = isHomePage && (isWPAStatusChange || availability == AVAILABLE);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :SS status : ssTaken:" + ssTaken + ", fromTools:" + fromTools + ", screenshotDC:" + screenshotDC
                        + ", isScreenShotNeedToStoreInHomePageDc:" + isScreenShotNeedToStoreInHomePageDc + ", isScreenShotNeedToStoreInRecheckDc:" + isScreenShotNeedToStoreInRecheckDc);
                if (!ssTaken && !fromTools && ((screenshotDC
                        || isScreenShotNeedToStoreInHomePageDc
                        || isScreenShotNeedToStoreInRecheckDc))) {
                    // Stopped again so the screenshot shows a still page.
                    stopCurrentBrowser(webDriver);
                    captureScreenShot(webDriver);
                }

                if (monitorType.equals("HOMEPAGE") && !enableHeader.isEmpty()) {
                    try {
                        JavascriptExecutor js = (JavascriptExecutor) webDriver;
                        // Only logs whether the extension finished the header request; a null
                        // value throws into the catch.
                        Object headers = js.executeScript("return localStorage.getItem(\"isHeaderRequestCompleted\");");
                        String header = headers.toString();
                        if (header != null && !header.isEmpty()) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : header requested successfully " + Util.maskData(header));
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception in the header request " + e);
                    }
                }


                if (generateHar && (monitorType.equals("HOMEPAGE")) && availability == AVAILABLE) {
                    stopCurrentBrowser(webDriver);
                    // Pages allowed over 10000 get a 1 second first try and then a 7 second
                    // storeHar wait; others get one 5 second try.
                    int hartimeout = 5;
                    if (maxPageSizeAllowed > 10000) {
                        hartimeout = 1;
                    }
                    boolean isHarStored = triggerXmlFromTheAddon(webDriver, hartimeout);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : har is stored : " + isHarStored);
                    if (!isHarStored && hartimeout == 1) {
                        isHarStored = storeHar(webDriver, 7); //checking for long duration if the first trigger doesn't go through.
                    }
                    if (!isHarStored) {
                        // Last attempts: one more second of polling, then the URL-decoded text of
                        // the element carrying the HAR class name.
                        storeHar(webDriver, 1); //if we don't get the har data then we are gng to trigger a new har.
                        WebElement ele = null;
                        try {
                            ele = webDriver.findElement(By.className("site24x7wpahar"));
                            String harDataE = URLDecoder.decode(ele.getText().trim());

                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] har data from the element is Empty ? -> " + harDataE.isEmpty());
                            storeHar(harDataE);
                        } catch (Exception e) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] didn't find the element for the har " + e.getMessage());
                        }

                    }
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Final ErrorCode(after ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Exception while loadingPage " + Util.getStackTrace(e));
        } finally {
            // Runs on every exit: storage of the page and the extension is cleared and the
            // generated POST file removed.
            resetLocalStorage(webDriver, true);
            stopCurrentBrowser(webDriver);
            if (ifThepostPage) {
                deleteFile(postFileUrl);
            }

        }
    }

    /**
     * this methods is used to validate the page with respect to the content check criteria configured in the profile.
     */
    private void contentCheck(WebDriver webDriver) {
        boolean contentCheckFailed = Boolean.FALSE;
        ///Content check on the html response is done only for available HOMEPAGE monitors or when the html response has to be stored.
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : contentCheck status for monitorType:" + monitorType + ", availability:" + availability + ", storeHtmlResp:" + storeHtmlResp + ", iscontentChange:" + iscontentChange + ", xcontentLength:" + xcontentLength + ", contentLength:" + contentlength);
        // HTML checks run for up HOMEPAGE monitors, or whenever storeHtmlResp is set.
        if ((("HOMEPAGE".equals(monitorType)) && availability == AVAILABLE) || storeHtmlResp) {
            String currentUrl = webDriver.getCurrentUrl();//this will help to identify the page which is currently loaded.
            //This safeguard will help to ensure that we are not checking the content of the local test page.
            if (!htmlStored && (htmlresponse == null || htmlresponse.isEmpty()) && currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                htmlresponse = webDriver.getPageSource();
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] :htmlresponse length:" + htmlresponse.length());

            if (htmlresponse != null && !htmlresponse.isEmpty()) {
                //called to perform availability string validation
                doAvailabilityCheck();
                //called to perform unavailability string validation
                doUnAvailabilityCheck();
                //called to perform webpage content regex validation
                doRegExCheck();
                //called to perform webpage content md5 string validation
                updateMD5String();

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (isAvailabilityStringConfigured && availableFailedString.length()>0):" + (isAvailabilityStringConfigured && availableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : availableFailedString:" + availableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (isUnAvailabilityStringConfigured && unAvailableFailedString.length()>0):" + (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : unAvailableFailedString:" + unAvailableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (ismd5ContentConfigured && md5String.length()>0):" + (ismd5ContentConfigured && md5String.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : regExStatus:" + regExStatus);
                // Any configured check that recorded a failure fails the whole content check. For
                // regex, a true regExStatus is the failure.
                if ((isAvailabilityStringConfigured && availableFailedString.length() > 0)
                        || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                        || ismd5ContentConfigured && md5String.length() > 0
                        || regExStatus) {
                    contentCheckFailed = Boolean.TRUE;
                }
            }
        }

        ///Content length check for monitors other than HOMEPAGE.
        if ((!"HOMEPAGE".equals(monitorType)) && iscontentChange
                && xcontentLength >= 0 && (xcontentLength != contentlength)) {
            contentCheckFailed = Boolean.TRUE;
        }

        // HOMEPAGE monitors compare with the deviation threshold through
        // Util.isContentLengthChanged.
        if (availability == AVAILABLE && "HOMEPAGE".equals(monitorType) && iscontentChange) {
            if (Util.isContentLengthChanged(xcontentLength, contentlength, contentLenghtCheckThreshold,
                    monitorid + "_" + collectionTime, printlogs, mod)) {
                contentCheckFailed = Boolean.TRUE;
            }
        }
        if (contentCheckFailed) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA Content Check failed, called to save html file");
            isContentCheckFailed = contentCheckFailed;
            storeHtmlResp(webDriver);
        } else {
            // Without a failure, HTML is still kept for screenshot collection and poll-now
            // requests.
            if (!htmlStored && (screenshotDC || isPollNow)) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : as it is screenshot datacollection.. storing html response in a file");
                storeHtmlResp(webDriver);
            }
        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA Content Check Failed? : " + isContentCheckFailed);
    }

    private void storeHtmlResp(WebDriver webDriver) {
        // Writes hr_<imgName>.html, the name doDataCollection looks for. htmlStored is set before
        // writing, so a failed write is not tried again.
        if (!htmlStored && (htmlresponse != null && !htmlresponse.isEmpty())) {
            try {
                if (EUMSecurityUtil.isValidFilePath(imagesPath + "hr_" + imgName + ".html")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> gng to write html file in " + imagesPath + "hr_" + imgName + ".html");
                    htmlStored = true;
                    // Create file
                    FileWriter fstream = new FileWriter(new File(imagesPath + "hr_" + imgName + ".html"));
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write(htmlresponse);
                    //Close the output stream
                    out.close();
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> HTMLFILE created?: " + (new File(imagesPath + "hr_" + imgName + ".html").exists()));
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while storing html resp " + Util.getStackTrace(e));
            }
        }
    }

    private void stopBrowser(WebDriver webDriver) {
        // Stops the page through the extension helper, unlike stopCurrentBrowser, which calls
        // window.stop.
        LocalStorageJS locaJs = new LocalStorageJS(webDriver);
        locaJs.stopBrowser();
    }

	private void stopCurrentBrowser(WebDriver driver) {
		try {
			((JavascriptExecutor) driver).executeScript(" return window.stop()", new Object[0]);
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while stopping the browser " + e);
		}
	}

	/**
	 * Wait for the page load to complete.
	 */
	public boolean waitForPageLoad(WebDriver driver, long pageLoadTime, boolean retry) {
		// Waits for the result the page exposes as window.wpa_data. A Firefox error page ends the
		// wait early with a mapped error code.
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> 1111111");
		boolean until = false;
		try {
			// Wait for Js load
			ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver driver) {
					try {
						String data = (String) ((JavascriptExecutor) driver)
								.executeScript("return window.wpa_data");
						// Any non-empty wpa_data string becomes xmlResp as it is and ends the
						// wait.
						if (data != null && !data.isEmpty()) {
							xmlResp = data;
							return true;
						} else {
							String title = driver.getTitle();
							// On the error page the errorTitleText element is read. If it is
							// missing, the text stays empty, no code is set, and the wait still
							// ends with true.
							if (title != null && title.equals("Problem loading page")) {
								String errorTxt = "";
								try{
									errorTxt = driver.findElement(By.id("errorTitleText")).getText();
								}catch(Exception e){
									EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> no errorText found, we need to redirect for response");
								}
								getErrorCode(errorTxt);
								return true;
							}else{
								return false;
							}
						}
					} catch (Exception e) {
						// An open alert blocks script calls; it is accepted and polling goes on.
						if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
							EUMLog.log(mod, "[" + monitorid + "_" + collectionTime
									+ "] : Exception occured due to alert while check doc state, accepting alert and continuing , alert closed:"
									+ acceptAlert(driver));
						}
						return false;
					}
				}
			};
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> creating webDriverwait with :" + pageLoadTime);
			Wait<WebDriver> wait = new WebDriverWait(driver, pageLoadTime);
			until = wait.until(expectation);
		} catch (Throwable e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> errrrrror1 " + Util.getStackTrace(e));
			// A timeout after an error code was already set returns false with no retry.
			if (errorcode != 0) {
				return false;
			}

			// With retry on, retryGetResponse saves what it can and waits 5 seconds more. If that
			// fails with no code, and analyseLinksCount judges the response missing or corrupt,
			// DC_LOCATION_DOWN is set.
			if (!until && retry) {
				boolean stat = retryGetResponse(driver);
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> retried waitForPageLoad again, status : " + stat);
				if (errorcode == 0 && !stat) {
					if (analyseLinksCount()) {
						errorcode = Constants.DC_LOCATION_DOWN;
					}
				}
				return stat;
			}
		}
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> returning " + until);
		return until;
	}

	private void getErrorCode(String errorTxt) {
		// Exact title texts map to specific codes; any other non-empty text becomes
		// WPA_ERR_UNABLETOLOAD, and empty text leaves errorcode alone.
		if (!errorTxt.isEmpty() && errorTxt != null) {
			if(errorTxt.equals("Unable to connect")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to connect"); //No I18N
				errorcode = Constants.WPA_ERR_UNABLETOLOAD;
			}else if(errorTxt.equals("This address is restricted")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : This address is restricted"); //No I18N
				errorcode = Constants.WPA_ERR_ADDRESSRESTRICTED;
			}else if(errorTxt.equals("Server not found")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Server not found"); //No I18N
				errorcode = Constants.WPA_ERR_SERVRNOTFOUND;
			}else if(errorTxt.equals("File not found")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : File not found"); //No I18N
				errorcode = Constants.WPA_ERR_FILENOTFOUND;
			}else if(errorTxt.equals("Oops.")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Oops."); //No I18N
				errorcode = Constants.WPA_ERR_OOPS;
			}else if(errorTxt.equals("The address isn't valid")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The address isn't valid"); //No I18N
				errorcode = Constants.WPA_ERR_INVALIDADDRESS;
			}else if(errorTxt.equals("The connection was interrupted")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection was interrupted"); //No I18N
				errorcode = Constants.WPA_ERR_CONXINTERUPTED;
			}else if(errorTxt.equals("Document Expired")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Document Expired"); //No I18N
				errorcode = Constants.WPA_ERR_DOCEXPIRED;
			}else if(errorTxt.equals("Offline mode")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Offline mode");  //No I18N
				errorcode =Constants.WPA_ERR_OFFLINEMODE;
			}else if(errorTxt.equals("Content Encoding Error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Content Encoding Error"); //No I18N
				errorcode =Constants.WPA_ERR_CONTENTERROR;
			}else if(errorTxt.equals("Unsafe File Type")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unsafe File Type");  //No I18N
				errorcode =Constants.WPA_ERR_UNSAFEFILETYPE;
			}else if(errorTxt.equals("The connection was reset")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection was reset"); //No I18N
				errorcode =Constants.WPA_ERR_CONXRESET;
			}else if(errorTxt.equals("The connection has timed out")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection has timed out");//No I18N
				errorcode =Constants.WPA_ERR_CONXTIMEOUT;
			}else if(errorTxt.equals("The address wasn't understood")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The address wasn't understood"); //No I18N
				errorcode =Constants.WPA_ERR_ADDRESSMISUNDERSTOOD;
			}else if(errorTxt.equals("The proxy server is refusing connections")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The proxy server is refusing connections");  //No I18N
				errorcode =Constants.WPA_ERR_PROXYREFUSECONX;
			}else if(errorTxt.equals("Unable to find the proxy server")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to find the proxy server"); //No I18N
				errorcode =Constants.WPA_ERR_UNABLETOFINDPROXY;
			}else if(errorTxt.equals("The page isn't redirecting properly")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The page isn't redirecting properly"); //No I18N
				errorcode =Constants.WPA_ERR_PAGENOTREDIRECTING;
			}else if(errorTxt.equals("Unexpected response from server")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unexpected response from server"); //No I18N
				errorcode =Constants.WPA_ERR_UNEXPECTEDRESP;
			}else if(errorTxt.equals("Secure Connection Failed")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Secure Connection Failed"); //No I18N
				errorcode =Constants.WPA_ERR_SECURECONXFAILED;
			}else if(errorTxt.equals("Suspected Attack Site!")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Suspected Attack Site!");  //No I18N
				errorcode =Constants.WPA_ERR_SUSPECTATTACK;
			}else if(errorTxt.equals("Suspected Web Forgery!")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Suspected Web Forgery!"); //No I18N
				errorcode =Constants.WPA_ERR_SUSPECTFORGERY;
			}else if(errorTxt.equals("Blocked by Content Security Policy")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Blocked by Content Security Policy"); //No I18N
				errorcode =Constants.WPA_ERR_BLOCKEDBYCONTENTPOLICY;
			}else if(errorTxt.equals("Corrupted Content Error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Corrupted Content Error"); //No I18N
				errorcode =Constants.WPA_ERR_CORRUPTEDCONTENT;
			}else if(errorTxt.equals("Report this error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Report this error"); //No I18N
				errorcode =Constants.WPA_ERR_REPORTTHISERROR;
			}else if(errorTxt.equals("Remote XUL")){//No I18N
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Remote XUL");  //No I18N
				errorcode =Constants.WPA_ERR_REMOTEXUL;
			}else if(errorTxt.equals("Unable to Connect Securely")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to Connect Securely"); //No I18N
				errorcode =Constants.WPA_ERR_UNABLESECURECONX;
			}else{
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : generic error - Unable to connect"); //No I18N
				errorcode =Constants.WPA_ERR_UNABLETOLOAD;
			}
		} 
	}

	private boolean retryGetResponse(WebDriver webDriver)  {
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Redirection started for trying in localhost url"); //No I18N
		try {
			// Whatever loaded is kept as the HTML file and a screenshot before the extension is
			// signalled with ALT then ESCAPE.
			htmlresponse = webDriver.getPageSource();

			if (htmlresponse != null && !htmlresponse.isEmpty()) {
				storeHtmlResp(webDriver);
			}
			stopBrowser(webDriver);
			captureScreenShot(webDriver);
			Actions action = new Actions(webDriver);
			action.keyDown(Keys.ALT).perform();
			action.sendKeys(Keys.ESCAPE).perform();
			action.sendKeys(Keys.NULL).perform();
		} catch (Exception e1) {
			// An open alert blocked the steps above; accept it
			if (e1.getLocalizedMessage().toLowerCase().contains("modal")) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime
						+ "] : Exception occured due to alert @ trying keydown action, accepting alert and continuing with keydown , alert closed:"
						+ acceptAlert(webDriver));
			} else if (e1.getLocalizedMessage().toLowerCase().contains("doc.body failed")
					|| e1.getLocalizedMessage().toLowerCase().contains("c is null")) {
				// The page could not be used; load the local page and retry
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured while redirecting " + Util.getStackTrace(e1));
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :RETRYING DOUBLE REDIRECTION =====>");
				webDriver.get(LOCALHOST_INDEX_HTML);
				// Repeating the key actions.
				try {
					Actions action = new Actions(webDriver);
					action.keyDown(Keys.ALT).perform();
					action.sendKeys(Keys.ESCAPE).perform();
					action.sendKeys(Keys.NULL).perform();
				} catch (Exception ed) {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Even double redirection failed :( :( " + Util.getStackTrace(ed));
					// As everything failed, the error code is set to 5108
					errorcode = Constants.DC_LOCATION_DOWN;
					return false;
				}
			}
		}
		// waiting still for page load..
		return waitForPageLoad(webDriver, 5, false);
	}

    private FirefoxProfile setPrefs(final FirefoxProfile profile) {
        try {

            // Version 83 uses an extension copy kept under its own browser folder.
            if (browserVersion == 83) {
                wpa_file = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "har_wpa.xpi";
            }

            profile.addExtension(new File(wpa_file));
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Plugin added to browser from : " + wpa_file);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA DCUtil.printLog(monitorid)" + " : LocUrl " + idcLocUrl + ", dumpLog value is :" + dumpLog);
            // The JS dump log file is enabled only when the upload endpoint contains the default
            // host and the log flag is set.
            if (idcLocUrl != null && !idcLocUrl.isEmpty() && idcLocUrl.contains("www.site24x7.com") && dumpLog) {
                profile.setPreference("browser.dom.window.dump.enabled", true);
                profile.setPreference("browser.dom.window.dump.file", System.getProperty("eum.home") + File.separator + "logs" + File.separator + "jslogs_" + monitorid + "_" + System.currentTimeMillis() + ".txt");
            }
            // Monitor settings go in as profile prefs, so a fresh browser's extension can read
            // them at start.
            profile.setPreference("newBrowser", true);
            profile.setPreference("monitorid", String.valueOf(monitorid));
            if (headerNames != null && !headerNames.isEmpty() && headerValues != null && !headerValues.isEmpty()) {
                profile.setPreference("headernames", headerNames);
                profile.setPreference("headervalues", headerValues);

            }
            if (userAgent != null && !userAgent.isEmpty()) {
                profile.setPreference("useragent", userAgent);
            }
            profile.setPreference("maxLinksAllowed", String.valueOf(maxLinksAllowed));
            profile.setPreference("maxPageSizeAllowed", String.valueOf(maxPageSizeAllowed));

            profile.setPreference("waitForFlash", String.valueOf(waitTimeForFlashSitesBeforeClosingWindow));
            if (monitorType != null && !monitorType.isEmpty()) {
                profile.setPreference("monitortype", monitorType);
            }
            profile.setPreference("sendheader", String.valueOf(sendHeader));
            profile.setPreference("wt", String.valueOf(websiteType));

            if (collectionTime != null && !collectionTime.isEmpty()) {
                profile.setPreference("collectiontime", collectionTime);
            }

            if (imagesPath != null && !imagesPath.isEmpty() && imgName != null && !imgName.isEmpty()) {
                profile.setPreference("folderpath", imagesPath);
                profile.setPreference("filename", imgName);
            }

            profile.setPreference("autofill", "true");

            profile.setPreference("isEval", isEval);

            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                profile.setPreference("blockDomains", analyticsDomainsToBeBlocked);
            }
            if (completeUrlsToBeBlocked != null && !completeUrlsToBeBlocked.isEmpty()) {
                profile.setPreference("blockurls", completeUrlsToBeBlocked);
            }
            profile.setPreference("userid", String.valueOf(userid));
            profile.setPreference("isRemoteAgent", remoteAgent);
            if (recvdMonitorType != null && !recvdMonitorType.isEmpty()) {
                profile.setPreference("rmt", recvdMonitorType);
            }
            profile.setPreference("idcLocUrl", idcLocUrl);
            if (locationId != null && !locationId.isEmpty()) {
                profile.setPreference("locationId", locationId);
            }
            profile.setPreference("storeHtmlResp", storeHtmlResp);
            profile.setPreference("screenshotDC", screenshotDC);
            profile.setPreference("recheckScreenShotDC", recheckScreenShotDC);
            if (apiKey != null && !apiKey.isEmpty()) {
                profile.setPreference("apiKey", apiKey);
            }
            if (jsonStatFilePath != null && !jsonStatFilePath.isEmpty()) {
                profile.setPreference("jsonStatFilePath", jsonStatFilePath);
            }
            profile.setPreference("waittime", 90000);

            if (url != null && !url.isEmpty()) {
                profile.setPreference("CURR_URL", url);

                URL aURL = new URL(url);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA adding pref for \"security.tls.insecure_fallback_hosts\", host is " + aURL.getHost() + " and port is " + aURL.getPort());
                // Lets TLS fall back for this host. With an explicit port the host:port form
                // replaces it, so example.com:8443 is used for such a URL; without a port getPort
                // is -1 and the host alone stays.
                profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost());

                if (aURL.getPort() > 0) {
                    profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost() + ":" + aURL.getPort());
                }
            }
            if (queryString != null && !queryString.isEmpty()) {
                profile.setPreference("querystr", queryString);
            }
            if (proxyUserName != null && !proxyUserName.isEmpty()) {
                profile.setPreference("user", proxyUserName);
            }
            if (proxyPassword != null && !proxyPassword.isEmpty()) {
                profile.setPreference("pass", proxyPassword);
            }
            // Blocked domains are written under both blockDomains and analyticsDomains, and
            // blockurls is written twice with the same value.
            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                profile.setPreference("analyticsDomains", analyticsDomainsToBeBlocked);
            }
            if (completeUrlsToBeBlocked != null && !completeUrlsToBeBlocked.isEmpty()) {
                profile.setPreference("blockurls", completeUrlsToBeBlocked);
            }

            // Empty URLs and these switches stop background lookups, safe-browsing updates and
            // media plugin downloads from adding traffic to the measurement.
            profile.setPreference("browser.search.geoip.url", "");
            profile.setPreference("browser.newtabpage.directory.ping", "");
            profile.setPreference("browser.newtabpage.directory.source", "");
            profile.setPreference("security.OCSP.enabled", 0);
            profile.setPreference("security.ssl.enable_ocsp_stapling", false);

            // The enum's ordinal is used as Firefox's numeric proxy type for system proxy
            // settings.
            profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
            profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
            profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

            //accept untrusted certificates when ignoreTrust is set
            if (ignoreTrust) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                profile.setAcceptUntrustedCertificates(true);
            }

            // turn off automatic updates
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);

            profile.setPreference("network.http.connection-timeout", 30);
            profile.setPreference("network.http.connection-retry-timeout", 10);

            // User agent names the configured version string bv.
            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:" + bv + ") Gecko/20100101 Firefox/" + bv + " Site24x7");

            // Turning off caching and history.
            profile.setPreference("browser.cache.disk.enable", false);
            profile.setPreference("browser.cache.memory.enable", false);
            profile.setPreference("browser.cache.offline.enable", false);
            profile.setPreference("network.http.use-cache", false);
            profile.setPreference("places.history.enabled", false);
            profile.setPreference("s247.reload.page", LOCALHOST_INDEX_HTML);

            profile.setPreference("media.gmp-provider.enabled", false);
            profile.setPreference("media.gmp-manager.url", "");

            profile.setPreference("privacy.trackingprotection.enabled", false);

            profile.setPreference("browser.safebrowsing.provider.mozilla.updateURL", "");
            profile.setPreference("browser.safebrowsing.provider.mozilla.lists", "");
            profile.setPreference("browser.safebrowsing.provider.mozilla.gethashURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.updateURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.lists", "");
            profile.setPreference("browser.safebrowsing.provider.google.gethashURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.reportURL", "");
            // IPv6 lookups are on only for monitors that ask for IPv6.
            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }
            profile.setPreference("generateHar",String.valueOf(generateHar));

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>Exception while setting preference from setPrefs :  " + Util.getStackTrace(e));
        }
        return profile;
    }

    private void quitDriver(final WebDriver webDriver) {
        if (webDriver != null) {
            // Quits the browser process when there is one; a null driver is skipped.
            webDriver.quit();
        }
    }

    private boolean acceptAlert(final WebDriver webDriver) {
        try {
            // Waits at most 1 second for an alert before accepting it; no alert means false.
            WebDriverWait wait = new WebDriverWait(webDriver, 1);
            wait.until(ExpectedConditions.alertIsPresent());
            Alert alert = webDriver.switchTo().alert();
            alert.accept();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> ALERT POPUP closed for this page bruh!!!");
            return true;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Exception, ALERT POPUP not closed for this page bruh!!! " + e.getLocalizedMessage());
        }
        return false;
    }

    private void captureScreenShot(final WebDriver webDriver) {
        if (!ssTaken) {
            String currentUrl = webDriver.getCurrentUrl();
            // Nothing is captured on an empty URL or on the local test page.
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                return;
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Selenium Screenshot called ==>");
            try {
                File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                // Copies Selenium's temporary image to ss_<imgName>.png, the name doDataCollection
                // checks for.
                if (scrFile.exists() && EUMSecurityUtil.isValidFilePath(scrFile.getCanonicalPath())) {
                    FileUtils.copyFile(scrFile, new File(imagesPath + "ss_" + imgName + ".png"));
                }
                // Set even if the copy was skipped, so there is only one attempt.
                ssTaken = true;
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Selenium Screenshot saved to  ==> " + (new File(imagesPath + "ss_" + imgName + ".png")).getAbsolutePath());
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured during selenium ss, taking ss from js : Cause : ====> " + Util.getStackTrace(e));
                if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured due to alert @ takingSS, accepting alert and continuing with SS , alert closed:" + acceptAlert(webDriver));
                } else if (e.getLocalizedMessage().contains("c is null") || e.getLocalizedMessage().contains("waiting for doc.body failed") || e.getLocalizedMessage().contains("Page is not loaded yet") || e.getLocalizedMessage().contains("Timed out waiting for page load")) {
                    errorcode = Constants.DC_INTERUPTEDIO_ERR;
                }

                Actions action = new Actions(webDriver);
                // CONTROL then ESCAPE is another key signal to the extension after a failed
                // Selenium capture.
                action.keyDown(Keys.CONTROL).perform();
                action.sendKeys(Keys.ESCAPE).perform();
                action.sendKeys(Keys.NULL).perform();
                ssTaken = true;
            }
        }
    }

    private WebDriver getFirefoxInstance(WebDriver webDriver, DesiredCapabilities desiredCapabilities, FirefoxProfile profile, FirefoxBinary fbp) {
        try {
            long beforeFireFoxStartTime = System.currentTimeMillis();
            // Sets the geckodriver path for the whole JVM to this version's folder.
            System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "geckodriver");
            File pathBinary = new File(SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "firefox");
            FirefoxBinary firefoxBinary = new FirefoxBinary(pathBinary);

            FirefoxOptions options = new FirefoxOptions();

            //WPA extension added to the browser
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "har_wpa.xpi");

            if (browserVersion == 83) {
                authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "har_wpa.xpi");
            }

            if (profile == null) {
                profile = new FirefoxProfile();
            }
            // The extension is added here too, so the profile from setPrefs carries it whichever
            // path built it.
            profile.addExtension(authAddon);

            profile.setPreference("dom.webnotifications.enabled", false);
            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:" + bv + ") Gecko/20100101 Firefox/" + bv + " Site24x7");

            //disable push notification
            profile.setPreference("dom.push.enabled", false);

            //disable auto update
            profile.setPreference("app.update.autoUpdateEnabled", false);
            profile.setPreference("app.update.silent", false);
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);

            //Flash enable
            profile.setPreference("dom.ipc.plugins.enabled.libflashplayer.so", "true");
            profile.setPreference("plugin.state.flash", 2);

            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }
            DesiredCapabilities desired = DesiredCapabilities.firefox();

            LoggingPreferences pref = new LoggingPreferences();

            //disabling all logging preferences
            pref.enable(LogType.BROWSER, Level.OFF);
            pref.enable(LogType.CLIENT, Level.OFF);
            pref.enable(LogType.DRIVER, Level.OFF);
            pref.enable(LogType.PERFORMANCE, Level.OFF);
            pref.enable(LogType.PROFILER, Level.OFF);
            pref.enable(LogType.SERVER, Level.OFF);

            if (generateHar) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] setting auto opening devtools for tabs");
                options.addArguments("--disable-notifications");
                options.addArguments("-devtools");
                options.addArguments("--auto-open-devtools-for-tabs");
                options.addArguments("--no-sandbox");
                // For pages allowed over 10000, the storage quota is raised so a large HAR can be
                // kept in localStorage.
                if (maxPageSizeAllowed > 10000) {
                    profile.setPreference("dom.storage.default_quota", 12000);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to set the storage quota as maxPageSize " + maxPageSizeAllowed + " crossed the limit 10 mb");
                }
            }

            desired.setCapability(FirefoxDriver.PROFILE, profile);
            desired.setCapability(FirefoxOptions.FIREFOX_OPTIONS, options.setBinary(firefoxBinary));
            desired.setCapability(CapabilityType.LOGGING_PREFS, pref);


            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable(LogType.DRIVER, Level.ALL);
            logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
            options.setCapability(CapabilityType.LOGGING_PREFS, logPrefs);
 
            desired.setCapability(FirefoxOptions.FIREFOX_OPTIONS, options);

            webDriver = new FirefoxDriver(desired);
            // A fixed 1024x768 window gives screenshots of the same size on every poll.
            webDriver.manage().window().setSize(new Dimension(1024, 768));
            long afterFireFoxStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            fireFoxTime = fireFoxTime + (int) (afterFireFoxStartTime - beforeFireFoxStartTime);
            // Integer average across all launches; for example 3000 and 5000 ms give 4000.
            avgFireFoxTime = fireFoxTime / noOfPlayBack;

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA timeout===> " + loadTimeout);
            // The local test page gets a short 2 second load, then the monitor's timeout is
            // restored.
            webDriver.manage().timeouts().pageLoadTimeout(2, TimeUnit.SECONDS);
            webDriver.get(LOCALHOST_INDEX_HTML);
            webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If the driver started but a later step threw, the live driver is still returned with
            // this error code set.
            errorcode = Constants.REALBROWSER_INSTANCE_ERROR;
            setMaxClientCount(e.getMessage());
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in datacollection setupBrowser WC =" + Util.getStackTrace(e));
        }

        return webDriver;
    }

    private Map doRetry() {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : reached to RETRY BLOCK doRetry() errocode=" + errorcode + " , retry=" + retry + " , fromTools=" + fromTools);
        try {
            // Every path returns getResponseInMap. Tool requests return at once, and otherwise the
            // first call clears retry so a later call logs that the retry was already done.
            if (fromTools) {
                return getResponseInMap();
            }
            if (retry == false) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  : RETRY=" + retry + " , NO RETRY.AS IT RETRY HAS BEEN DONE ALREADY.");
                return getResponseInMap();
            } else {
                retry = false;
            }

            if (errorcode == Constants.DC_EOF_ERR) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Server was killed/crashed errorcode=DC_EOF_ERR=" + errorcode);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA doRetry() Exception = " + e);
        }
        return getResponseInMap();
    }

    private boolean waitForFile(String fileName, long waitTime) {
        File f = new File(fileName);
        // Checks once, with no waiting: true only when the file exists and is not empty.
        return f.exists() && f.length() > 0;
    }

	private String readFileContentToString(String htmlResponseFilePath) {
		// This local variable hides the htmlresponse field. The method only returns text and
		// changes no field.
		String htmlresponse = "";
		File file = new File(htmlResponseFilePath);
		BufferedInputStream bin = null;
		FileInputStream fin = null;
		try {
			if(EUMSecurityUtil.isValidFilePath(htmlResponseFilePath)){
				fin = new FileInputStream(file);
				bin = new BufferedInputStream(fin);
				InputStreamReader reader = new InputStreamReader(bin);
				char[] contents = new char[1024];
				int bytesRead=0;
				// Each chunk of up to 1024 characters is appended, decoded with the platform
				// default charset.
				while( (bytesRead = reader.read(contents)) != -1){
					htmlresponse += new String(contents, 0, bytesRead);
				}if(htmlresponse != null) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :WPA Html Response Length="+htmlresponse.length());
			}
			}
		}
		catch(Exception e) {
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : WPA Exception while reading html response to string="+Util.getStackTrace(e));
		}
		finally {
			try {
				// Closing the buffered stream also closes the file stream; the second close has no
				// further effect.
				if(bin != null) bin.close();
			}
			catch(Exception ioe) {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Error while closing the stream bin:"+ioe);
			}              
			try {
				if(fin != null) fin.close(); 
			}
			catch(Exception ioe) {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Error while closing the stream fin:"+ioe);
			}  	
		}
		return htmlresponse;
	}

	private Properties parseXMLResponse(String xmlResponse) {
		// Every count and size defaults to -1, which is what callers see when the page is down or
		// the attribute is missing.
		long linksCount = -1, cssCount = -1, imageCount = -1, scriptCount = -1, htmlCount = -1, othersCount = -1;
		long cssSize = -1, imageSize = -1, scriptSize = -1, htmlSize = -1, othersSize = -1, totalSize = -1;
		long startRenderTime = -1, documentCompleteTime = -1;

		if(xmlResponse != null)	{
			try	{
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Entering ParseXMLResponse method");
				// Attribute values come from the lines starting with <RESULTS. Later fields keep
				// their old values when an attribute is missing or fails to parse.
				Map<String, String> rootAttributeAsMap = getRootAttributeAsMap(xmlResponse);

				/*
				 * Availability Should Be Parsed First And Later Based On The Avaialbility Status (1 = Up, other = down) Parsing should go on.
				 * 
				 */
				if(getValueFromAttribMap("availability", rootAttributeAsMap) != null) availability = Util.parseInt(getValueFromAttribMap("availability", rootAttributeAsMap), availability);
				if(getValueFromAttribMap("responseCode", rootAttributeAsMap) != null) responsecode = Util.parseInt(getValueFromAttribMap("responseCode", rootAttributeAsMap), responsecode);
				if(getValueFromAttribMap("error_code", rootAttributeAsMap) != null) errorcode = Util.parseInt(getValueFromAttribMap("error_code", rootAttributeAsMap), errorcode);
				if(getValueFromAttribMap("reason", rootAttributeAsMap) != null) reason = Util.trim(getValueFromAttribMap("reason", rootAttributeAsMap));
				resolvedIp = Util.trim(rootAttributeAsMap.getOrDefault("resolvedip",""));
				// A down page with no reason gets "-" so the report never has an empty reason for
				// a failure.
				if(availability != AVAILABLE && reason.trim().length() <= 0) {
					reason = "-";
				}
				if(availability == AVAILABLE) {
					/*
					 * Resetting reason in case of success
					 */
					reason = "";

					// Homepage XML uses short names: rt is DNS time, dt last byte, lt response
					// time, srt start render, dct document complete.
					if(isHomePage)	{
						if(getValueFromAttribMap("rt", rootAttributeAsMap) != null) dnstime = Util.parseLong(getValueFromAttribMap("rt", rootAttributeAsMap), dnstime);
						if(getValueFromAttribMap("ct", rootAttributeAsMap) != null) connectiontime = Util.parseLong(getValueFromAttribMap("ct", rootAttributeAsMap), connectiontime);
						if(getValueFromAttribMap("fbt", rootAttributeAsMap) != null) firstbytetime = Util.parseLong(getValueFromAttribMap("fbt", rootAttributeAsMap), firstbytetime);
						if(getValueFromAttribMap("dt", rootAttributeAsMap) != null) lastbytetime = Util.parseLong(getValueFromAttribMap("dt", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("lt", rootAttributeAsMap) != null) response_time = Util.parseLong(getValueFromAttribMap("lt", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("srt", rootAttributeAsMap) != null) startRenderTime = Util.parseLong(getValueFromAttribMap("srt", rootAttributeAsMap), startRenderTime);
						if(getValueFromAttribMap("dct", rootAttributeAsMap) != null) documentCompleteTime = Util.parseLong(getValueFromAttribMap("dct", rootAttributeAsMap), documentCompleteTime);
					}
					else if(isURL) {
						if(getValueFromAttribMap("dnstime", rootAttributeAsMap) != null) dnstime = Util.parseLong(getValueFromAttribMap("dnstime", rootAttributeAsMap), dnstime);
						if(getValueFromAttribMap("connectiontime", rootAttributeAsMap) != null) connectiontime = Util.parseLong(getValueFromAttribMap("connectiontime", rootAttributeAsMap), connectiontime);
						if(getValueFromAttribMap("firstbytetime", rootAttributeAsMap) != null) firstbytetime = Util.parseLong(getValueFromAttribMap("firstbytetime", rootAttributeAsMap), firstbytetime);
						if(getValueFromAttribMap("lastbytetime", rootAttributeAsMap) != null) lastbytetime = Util.parseLong(getValueFromAttribMap("lastbytetime", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("responseTime", rootAttributeAsMap) != null) response_time = Util.parseLong(getValueFromAttribMap("responseTime", rootAttributeAsMap), response_time);
						if(getValueFromAttribMap("loadtime", rootAttributeAsMap) != null) {
							load_time = Util.parseLong(getValueFromAttribMap("loadtime", rootAttributeAsMap), load_time);
							// Fall back to the load time when no response time was reported
							if(response_time<=0 && load_time >= 0) response_time = load_time;
						}
						if(getValueFromAttribMap("contentLength", rootAttributeAsMap) != null) contentlength = Util.parseLong(getValueFromAttribMap("contentLength", rootAttributeAsMap), contentlength);
						if(getValueFromAttribMap("requestHeaders", rootAttributeAsMap) != null) requestHeaders = Util.trim(getValueFromAttribMap("requestHeaders", rootAttributeAsMap), "");
						if(getValueFromAttribMap("responseHeaders", rootAttributeAsMap) != null) responseHeaders = Util.trim(getValueFromAttribMap("responseHeaders", rootAttributeAsMap), "");
					}
					// With no reported length, the size of the saved HTML file is used; a missing
					// file gives 0.
					if(contentlength <= 0) {
						try {
							contentlength = new File(htmlResponseFilePath).length();
						}
						catch(Exception e) {
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Exception while Get ContentLength from File(" + htmlResponseFilePath + ") : " + e);
						}
					}
					
					// Counts and sizes are read only for up pages.
					if(getValueFromAttribMap("linkscount", rootAttributeAsMap) != null) linksCount = Util.parseLong(getValueFromAttribMap("linkscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("csscount", rootAttributeAsMap) != null) cssCount = Util.parseLong(getValueFromAttribMap("csscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("imagescount", rootAttributeAsMap) != null) imageCount = Util.parseLong(getValueFromAttribMap("imagescount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("scriptcount", rootAttributeAsMap) != null) scriptCount = Util.parseLong(getValueFromAttribMap("scriptcount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("htmlcount", rootAttributeAsMap) != null) htmlCount = Util.parseLong(getValueFromAttribMap("htmlcount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("otherscount", rootAttributeAsMap) != null) othersCount = Util.parseLong(getValueFromAttribMap("otherscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("csssize", rootAttributeAsMap) != null) cssSize = Util.parseLong(getValueFromAttribMap("csssize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("imagessize", rootAttributeAsMap) != null) imageSize = Util.parseLong(getValueFromAttribMap("imagessize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("scriptsize", rootAttributeAsMap) != null) scriptSize = Util.parseLong(getValueFromAttribMap("scriptsize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("htmlsize", rootAttributeAsMap) != null) htmlSize = Util.parseLong(getValueFromAttribMap("htmlsize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("otherssize", rootAttributeAsMap) != null) othersSize = Util.parseLong(getValueFromAttribMap("otherssize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("totalsize", rootAttributeAsMap) != null) totalSize = Util.parseLong(getValueFromAttribMap("totalsize", rootAttributeAsMap), -1);
				}
			}catch(Exception e)	{
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA XML Response : " + xmlResponse);
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA ParseXMLResponse : Exception : " + Util.getStackTrace(e));
			}
		}
		Properties props = new Properties();
		props.put("linkscount", linksCount);
		props.put("csscount", cssCount);
		props.put("imagescount", imageCount);
		props.put("scriptcount", scriptCount);
		props.put("htmlcount", htmlCount);
		props.put("otherscount", othersCount);
		props.put("csssize", cssSize);
		props.put("imagessize", imageSize);
		props.put("scriptsize", scriptSize);
		props.put("htmlsize", htmlSize);
		props.put("otherssize", othersSize);
		props.put("totalsize", totalSize);

		props.put("startRenderTime", startRenderTime);
		props.put("documentCompleteTime", documentCompleteTime);
		return props;
	}

	private void setHomePageAvailability(String response) {
		Long responseCode = null;
		// A null response leaves availability unchanged.
		if (response == null) {
			return;
		}
		try {
			String attr = getRootAttribute("rc", response);
			if (attr != null && !attr.isEmpty()) {
				responseCode = Long.parseLong(attr.toString());
			}
			attr = getRootAttribute("lt", response);
			// A code from 1 to 399 makes the page available. For example 404 or a missing rc
			// leaves availability as it was, and non-numeric text is logged.
			if (responseCode != null) {
				if (responseCode < 400 && responseCode != 0) {
					availability = AVAILABLE;
				}
			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA setHomePageAvailability Excep=" + e);
		}
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  =" + responseCode);
	}

	private void doAvailabilityCheck() {
		matchStrings = new ArrayList<String>();
		// The working list points to the availability keywords; the new list created just before
		// is not used.
		matchStrings = availableMatchStrings;
		if (isAvailabilityStringConfigured) {
			doResponseCheck(Boolean.TRUE);
		}
	}

	private void doResponseCheck(boolean equalitycheck) {
		// Returns early for a down page, an empty list or no HTML.
		int stringcheckCount = matchStrings.size();
		if (htmlresponse == null || availability != AVAILABLE || stringcheckCount <= 0) {
			return;
		}
		try {
			for (int i = 0; i < stringcheckCount; i++) {
				String temp = matchStrings.get(i);
				String resp = htmlresponse;
				// Unless caseSensitive is 1, both sides are lowercased. The recorded failed
				// keyword is the lowercased one.
				if (caseSensitive != 1) {
					resp = htmlresponse.toLowerCase();
					temp = temp.toLowerCase();
				}
				// Availability checks record the first missing keyword; unavailability checks
				// record the first keyword found. For example keywords Welcome and Login on a page
				// with only "welcome" record "login".
				if (resp.indexOf(temp) == -1) {
					// There is Response Mismatch
					if (equalitycheck) {
						availableFailedString = temp;
						break;
					}
				} else if (!equalitycheck) {
					unAvailableFailedString = temp;
					break;
				}

			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception occured While Do Response Check");
		}
	}

	private void doUnAvailabilityCheck() {
		matchStrings = new ArrayList<String>();
		// Points the working list at the unavailability keywords before the check.
		matchStrings = unAvailableMatchStrings;
		if (isUnAvailabilityStringConfigured) {
			doResponseCheck(Boolean.FALSE);
		}
	}

	private void doRegExCheck() {
		if (htmlresponse != null && isRegExConfigured && availability == AVAILABLE) {
			try {
				// find searches anywhere in the HTML. A match clears the failure flag, and an
				// invalid pattern also leaves it false.
				Pattern p = Pattern.compile(regExString);
				Matcher m = p.matcher(htmlresponse);
				if (m.find() == Boolean.TRUE) {
					regExStatus = Boolean.FALSE;
				} else {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA The given regular Expression - \""+ regExString + "\" doesnt Match");
					regExStatus = Boolean.TRUE;
				}
			} catch (Exception e) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception occured While matching regular Expression - \"" + regExString);
				regExStatus = Boolean.FALSE;
			}
		}
	}

	private void updateMD5String() {
		if (htmlresponse != null && ismd5ContentConfigured && availability == AVAILABLE) {
			String tempMD5Str = Util.getMD5String(htmlresponse);
			// An empty hash leaves the previous md5String in place.
			if (!tempMD5Str.isEmpty()) {
				md5String = tempMD5Str;
			}
		}
	}

	private String getFileToStore(ArrayList<String> fileNames) {
		String fileName = null;
		int filesCount = fileNames.size();
		EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : WPA Files for ZIP : count=" + filesCount + ", Names=" + fileNames);
		// No files gives null; one file is returned as it is; several are zipped, and a failed zip
		// gives null.
		if(filesCount == 1) {
			fileName = fileNames.get(0);
		}
		else if(filesCount > 1) {
			String zipFileName = imagesPath + "zip_" + monitorid + "_" + locationId + "_" + collectionTime + ".zip";
			boolean zipfileStatus = Util.createZipFile(fileNames,zipFileName);
			if(zipfileStatus) {
				fileName = new String(zipFileName);
			}
			else {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Zip File("+zipFileName+") Creation failed ");
			}
		}
		else {
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA No ScreenShot Images Present");
		}
		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA File Name To Store  "+fileName);
		return fileName;
	}

	private Map getResponseInMap()
	{
		// A monitor can have more than one type flag, since mt and rmt are checked separately.
		// URL-SEQ wins, then homepage, then the screenshot map.
		if(isURLSEQ) {
			return getWebAppResponseInMap();
		}
		else if(isHomePage) {
			return getHomePageResponseMap();
		}
		else {
			return getScreenShotResponseInMap();
		}
	}

	private Map getScreenShotResponseInMap()	{
		Map response = new HashMap();

		try {
			response.put("availability", String.valueOf(availability));
			response.put("reason", Util.trim(reason));
			response.put("responsetime", String.valueOf(response_time));
			response.put("loadtime", String.valueOf(load_time));
			response.put("dnstime", String.valueOf(dnstime));
			response.put("connectiontime", String.valueOf(connectiontime));
			response.put("firstbytetime", String.valueOf(firstbytetime));
			response.put("lastbytetime", String.valueOf(lastbytetime));
			response.put("mid", String.valueOf(monitorid));
			response.put("responsecode", String.valueOf(responsecode));
			response.put("error_code", String.valueOf(errorcode));
			response.put("colltime", String.valueOf(collectionTime));
			response.put("headcontentlength", contentlength);
			availableFailedString = Util.trim(availableFailedString);
			unAvailableFailedString = Util.trim(unAvailableFailedString);
			md5String  = Util.trim(md5String);
			if (ismd5ContentConfigured) {
				response.put("md5String", md5String);
			}
			if (isRegExConfigured) {
				response.put("regExStatus", String.valueOf(regExStatus));
				if (regExStatus) {
					response.put("regExString", String.valueOf(regExString));
				}
			}
			if (isAvailabilityStringConfigured) {
				response.put("availableFailedString", availableFailedString);
			}
			if (isUnAvailabilityStringConfigured) {
				response.put("unAvailableFailedString",unAvailableFailedString);
			}
			response.put("locationId", String.valueOf(locationId));
			response.put("dfsbid","#dfsBlockId#");
			response.put("dfsfp","#dfsFilePath#");
			// Must run before xmlresponse is read, because it rebuilds both XML fields from the
			// current fields.
			getResponseInXml();
			response.put("xmlResponse", xmlresponse);
			response.put("UrlXmlresponse", urlXmlresponse);
			// Codes below 600 count as success: errorcode becomes 0 and pollstatus 1. For example
			// 404 is cleared, while 600 or more is kept.
			if(errorcode < 600) {
				errorcode = 0;
				pollStatus = "1";
			}
			response.put("errorcode", errorcode);
			response.put("pollstatus", pollStatus);
		} catch (Exception e) {
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Exception ="+e + ",response="+response);
		}
		return response;
	}

    // XPATH common Functions start

    private List<String> getChildAttributes(String attr, String xml) {
        List<String> attribs = new ArrayList<String>();
        BufferedReader in = null;
        try {
            String line = null;
            // Nothing is read unless xmlResp is non-empty. Then the xml argument is used if given,
            // otherwise xmlResp.
            if (xmlResp != null && !xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }

                while ((line = in.readLine()) != null) {
                    // Only lines starting with <LINKS or <DFSR are used, and each gives one
                    // attribute value, or null if it is absent.
                    if (line.startsWith("<LINKS") || line.startsWith("<DFSR")) {
                        attribs.add(processNode(attr, line));
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getChildAttributes IOException " + e);
            e.printStackTrace();
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getChildAttributes Exception " + e);
        }
        return attribs;
    }

    private String processNode(String attr, String line) throws Exception {
        String attrvalue = null;

        String[] allAttribs = getAttrsAsArray(line);
        for (String oneattrib : allAttribs) {
            // The name is matched together with "=", so rc finds rc="200" but not rcx="1". For
            // example rc in <RESULTS mid="5" rc="200"> gives 200.
            if (oneattrib.startsWith(attr + "=")) {
                String[] kvPair = oneattrib.split("=");
                if (kvPair.length > 1 && kvPair[1] != null && !kvPair[1].isEmpty()) {
                    attrvalue = kvPair[1];
                    return attrvalue;
                }

            }

        }
        return attrvalue;

    }

    private String[] getAttrsAsArray(String line) {
        // Angle brackets and quotes are removed, then the text is split on spaces. A value holding
        // a space keeps only the part before it, so reason="Not found" gives Not.
        line = line.replaceAll("<", "");
        line = line.replaceAll("/>", "");
        line = line.replace("\"", "");
        line = line.replaceAll(">", "");
        return line.split(" ");
    }

    private Map<String, String> getRootAttributeAsMap(String xml) {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA isnide getRootAttributeAsMap method");
        Map<String, String> attribMap = new HashMap<String, String>();
        BufferedReader in = null;
        try {
            String line = null;
            // Reads the xml argument, or xmlResp when the argument is empty, but only while
            // xmlResp is non-empty.
            if (xmlResp != null && !xmlResp.isEmpty()) {
                in = new BufferedReader(new StringReader(xmlResp));
                if (xml != null && !xml.isEmpty()) {
                    in = new BufferedReader(new StringReader(xml));
                }

                while ((line = in.readLine()) != null) {

                    // The RESULTS element must begin its own line. An XML with the declaration and
                    // <RESULTS on one line gives an empty map.
                    if (line.startsWith("<RESULTS")) {
                        String[] allAttribs = getAttrsAsArray(line);
                        for (String oneattrib : allAttribs) {

                            String[] kvPair = oneattrib.split("=");
                            if (kvPair.length > 1 && kvPair[0] != null && !kvPair[0].isEmpty() && kvPair[1] != null
                                    && !kvPair[1].isEmpty()) {

                                // A name found on more than one RESULTS line keeps its last value.
                                attribMap.put(kvPair[0], kvPair[1]);

                            }

                        }

                    }
                }
                in.close();
            }
        } catch (Exception e) {
            EUMLog.log(mod,
                    "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttributeAsMap Exception " + Util.getStackTrace(e));
        }
        return attribMap;
    }

    private String getValueFromAttribMap(String attr, Map<String, String> rootAttributeasMap) {

        // Linear search with the same result as get; a missing name is logged and gives null.
        for (String name : rootAttributeasMap.keySet()) {

            String key = name.toString();
            if (attr.equals(key)) {
                return rootAttributeasMap.get(name).toString();

            }

        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : getValueFromAttribMap : could not get the value of " + attr + ", returning null");
        return null;
    }

    // XPATh common functions end

    public String getConfigString() {

        // One-line dump of most settings for the log. Credentials and the query string are left
        // out, but xmlResp appears in full.
        String finalConfigString = ", logger=" + logger + ", CASESENSITIVE=-1, lid=" + locationId + ", url=" + url + ", printlogs=" + printlogs
                + ", userAgent=" + userAgent + ", timeout=" + timeout + ", generateHar=" + generateHar + ", isProbe=" + isProbe
                + ", availableMatchString=" + availableMatchString + ", unAvailableMatchString=" + unAvailableMatchString
                + ", caseSensitive=" + caseSensitive + ", regExString=" + regExString + ", isRegExConfigured=" + isRegExConfigured
                + ", ismd5ContentConfigured=" + ismd5ContentConfigured + ", isAvailabilityStringConfigured=" + isAvailabilityStringConfigured
                + ", isUnAvailabilityStringConfigured=" + isUnAvailabilityStringConfigured + ", collectionTime=" + collectionTime
                + ", scriptName=" + scriptName + ", remoteAgent=" + remoteAgent + ", loadTimeout=" + loadTimeout + ", isEval=" + isEval
                + ", idcLocUrl=" + idcLocUrl + ", proxyRequired=" + proxyRequired + ", retry=" + retry + ", storeHtmlResp=" + storeHtmlResp
                + ", screenshotDC=" + screenshotDC + ", recheckScreenShotDC=" + recheckScreenShotDC + ", prevResponseCode=" + prevResponseCode
                + ", monitorType=" + monitorType + ", recvdMonitorType=" + recvdMonitorType + ", wpa_CurrentStatus=" + wpa_CurrentStatus
                + ", xmlResp=" + xmlResp + ", pollStatus=" + pollStatus + "fromTools=" + fromTools + ", maxLinksAllowed=" + maxLinksAllowed
                + ", maxPageSizeAllowed=" + maxPageSizeAllowed + ", waitTimeForFlashSitesBeforeClosingWindow="
                + waitTimeForFlashSitesBeforeClosingWindow + ", websiteType=" + websiteType + ", isIpV6=" + isIpV6 + " newFirefoxEnabled=" + useNewFFInstance;
        return finalConfigString;

    }

    /**
     * Returns the named attribute from the first line starting with <RESULTS or <DFSR, or null.
     * For example rc in <?xml ...?> followed by a new line <RESULTS rc="200"/> gives "200".
     */
    public String getRootAttribute(String attr, String xml) {
        BufferedReader in = null;
        try {
            String line = null;
            if (xml != null && !xml.isEmpty()) {
                in = new BufferedReader(new StringReader(xml));

                while ((line = in.readLine()) != null) {

                    if (line.startsWith("<RESULTS") || line.startsWith("<DFSR")) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : getRootAttribute : line :" + line);
                        return processNode(attr, line);
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute IOException " + e);
            return null;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getRootAttribute Exception " + e);
            return null;
        }
        return null;
    }

    private Map getWebAppResponseInMap() {
        Map responsemap = new HashMap();
        try {
            String tmpXmlResp = "";
            // The XML is split into lines; the declaration, the RESULTS open and close lines are
            // dropped, and each step keeps its own line.
            String[] tmpUrlRespArray = xmlResp.split("\n");
            int seqStatus = AVAILABLE;
            if (tmpUrlRespArray.length > 3) {
                // The array holds three fewer lines than the text. For example five lines
                // (declaration, open, two steps, close) leave two step lines.
                String[] urlRespArray = new String[tmpUrlRespArray.length - 3];
                int j = 0;
                for (int i = 0; i < tmpUrlRespArray.length; i++) {
                    if (!tmpUrlRespArray[i].contains("</RESULTS>") && !tmpUrlRespArray[i].contains("<RESULTS")
                            && !tmpUrlRespArray[i].contains("?xml version=")) {
                        urlRespArray[j] = tmpUrlRespArray[i];
                        j++;
                    }
                }
                ArrayList<String> screenShotImageFiles = new ArrayList<String>();
                ArrayList<String> htmlResponseFiles = new ArrayList<String>();
                ArrayList<String> htmlFailedResponseFiles = new ArrayList<String>();
                JSONArray urlStatsArray = new JSONArray();
                for (int r = 0; r < urlRespArray.length; r++) {
                    String urlResp = urlRespArray[r];
                    // A step without availability throws, and the map then carries only errorcode
                    // and pollstatus.
                    int avail = Integer.parseInt(getNodeValue(urlResp, "availability"));
                    long responseCode = Util.parseLong(getNodeValue(urlResp, "responseCode"), 0L);
                    long errorCode = Util.parseLong(getNodeValue(urlResp, "error_code"), 0L);
                    long stepId = Long.parseLong(getNodeValue(urlResp, "mid"));
                    long contentLength = Util.parseLong(getNodeValue(urlResp, "contentLength"), -1L);
                    long responseTime = Util.parseLong(getNodeValue(urlResp, "responseTime"), -1L);
                    long dnsTime = Util.parseLong(getNodeValue(urlResp, "dnstime"), -1L);
                    long connectionTime = Util.parseLong(getNodeValue(urlResp, "connectiontime"), -1L);
                    long firstByteTime = Util.parseLong(getNodeValue(urlResp, "firstbytetime"), -1L);
                    long lastByteTime = Util.parseLong(getNodeValue(urlResp, "lastbytetime"), -1L);
                    // Per-step files are named after the step id, ss_<step>_<loc>_<ct>.png and
                    // hr_<step>_<loc>_<ct>.html.
                    String imgName = imagesPath + "ss_" + stepId + "_" + locationId + "_" + collectionTime + ".png";
                    String htmlFileName = imagesPath + "hr_" + stepId + "_" + locationId + "_" + collectionTime + ".html";
                    // add the screenshot and html files of this step to the lists if they exist
                    boolean isImageFileCreated = waitForFile(imgName, 0L);
                    if (isImageFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : SEQ : DOWN Urlid=" + stepId + ", Image(" + imgName + ") added to List");
                        screenShotImageFiles.add(imgName);
                    }

                    boolean htmlFileCreated = waitForFile(htmlFileName, 0L);
                    if (htmlFileCreated) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : SEQ : UP Urlid=" + stepId + ", Image(" + htmlFileName + ") added to List");
                        htmlResponseFiles.add(htmlFileName);
                    }
                    // The content check flags are read from each step's own XML and reset after
                    // the step, so no result leaks into the next step.
                    if (avail == AVAILABLE) {
                        isAvailabilityStringConfigured = Boolean
                                .parseBoolean(getNodeValue(urlResp, "acontentcheck", "false"));
                        availableFailedString = getNodeValue(urlResp, "accStr", "");
                        isUnAvailabilityStringConfigured = Boolean
                                .parseBoolean(getNodeValue(urlResp, "ucontentcheck", "false"));
                        unAvailableFailedString = getNodeValue(urlResp, "uccStr", "");
                        regExStatus = Boolean.parseBoolean(getNodeValue(urlResp, "regex_check", "false"));
                        if ((isAvailabilityStringConfigured && availableFailedString.length() > 0)
                                || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                                || regExStatus) {
                            EUMLog.log(mod, monitorid + "_" + collectionTime + " : SEQ Content Check Failed for Step(" + stepId
                                    + "), AvailFailedString=" + availableFailedString + ", unAvailFailedString="
                                    + unAvailableFailedString);
                            if (htmlFileCreated) {
                                htmlFailedResponseFiles.add(htmlFileName);
                            }
                        }
                        seqStatus = AVAILABLE;
                    } else {

                        // seqStatus is overwritten by every step, so its final value is the last
                        // step's availability.
                        seqStatus = UNAVAILABLE;
                    }
                    // Step placeholders are filled; location and md5 get escaped values, and the
                    // rest are blanked.
                    urlResp = Util.findReplace(urlResp, "$LOCATION_ID$", Util.escapeXML(locationId));
                    urlResp = Util.findReplace(urlResp, "$MD5_STATUS$", Util.escapeXML(md5String));
                    urlResp = Util.findReplace(urlResp, "$ACCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$ACCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$REGEX_CHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$RESOLVED_IP$", "");
                    urlResp = Util.findReplace(urlResp, "$RESPONSE_HEADERS$", "");
                    tmpXmlResp = tmpXmlResp + urlResp + "\n";

                    JSONObject urlStats = new JSONObject();
                    urlStats.put("avail", avail);
                    // Url, timeout and severity come from the step config saved in setProperties
                    // under the same step id.
                    urlStats.put("url", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "a", ""));
                    urlStats.put("timeout", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "t", ""));
                    urlStats.put("urlSeverity", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "urlSeverity", ""));
                    urlStats.put("responseCode", responseCode);
                    urlStats.put("errorCode", errorCode);
                    urlStats.put("urlid", stepId);
                    if (isAvailabilityStringConfigured && availableFailedString.length() > 0)
                        urlStats.put("availableFailedString", availableFailedString);
                    if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                        urlStats.put("unAvailableFailedString", unAvailableFailedString);
                    if (regExStatus) {
                        urlStats.put("regExStatus", regExStatus);
                        urlStats.put("regExString", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "regex", ""));
                    }

                    urlStats.put("contentLength", contentLength);
                    urlStats.put("dnsTime", dnsTime);
                    urlStats.put("connectionTime", connectionTime);
                    urlStats.put("firstByteTime", firstByteTime);
                    urlStats.put("lastByteTime", lastByteTime);
                    urlStats.put("responseTime", responseTime);
                    urlStatsArray.add(urlStats);

                    isAvailabilityStringConfigured = Boolean.FALSE;
                    availableFailedString = "";
                    isUnAvailabilityStringConfigured = Boolean.FALSE;
                    unAvailableFailedString = "";
                    regExStatus = Boolean.FALSE;
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Status=" + seqStatus + ", ScreenShotDC=" + screenshotDC
                        + ", ScreenShotSize=" + screenShotImageFiles.size() + ", HTMLSize=" + htmlFailedResponseFiles.size());
                // Creating zip file along with json stat file has images if any
                ArrayList<String> zipFileNames = new ArrayList<String>();
                zipFileNames.addAll(screenShotImageFiles);
                zipFileNames.addAll(htmlResponseFiles);
                int htmlFailedFilesCount = htmlFailedResponseFiles.size();
                // if screenshotDC is true or status is 0 or (status is 1 and html list is
                // greater than zero)
                if (screenshotDC || seqStatus == UNAVAILABLE || (seqStatus == AVAILABLE && htmlFailedFilesCount > 0)) {
                    // create json file and add it to list and create zip file
                    if (EUMSecurityUtil.isValidFilePath(jsonStatFilePath)) {
                        JSONObject dcStats = new JSONObject();
                        dcStats.put("avail", seqStatus);
                        dcStats.put("ct", collectionTime);
                        dcStats.put("urlStats", urlStatsArray);
                        File outFile = new File(jsonStatFilePath);
                        FileWriter out = new FileWriter(outFile);
                        out.write(dcStats.toString());
                        out.close();
                        zipFileNames.add(jsonStatFilePath);
                        String fileName = getFileToStore(zipFileNames);
                        if (fileName != null && Util.trim(fileName).length() > 0) {
                            responsemap.put("filename", fileName);
                            responsemap.put("idcLocUrl", idcLocUrl);
                            responsemap.put("collectionTime", collectionTime);
                        }
                    }
                }
                StringBuilder dfsdetails = null;

                if (dfsdetails == null) {
                    dfsdetails = new StringBuilder();

                }

                // Literal placeholders put before the first availability attribute in the rebuilt
                // XML.
                dfsdetails.append(" dfsbid=").append("\"").append("#dfsBlockId#").append("\"");
                dfsdetails.append(" dfsfp=").append("\"").append("#dfsFilePath#").append("\"");

                StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<RESULTS");
                xmlResponse.append(" mid=\"").append(monitorid).append("\"");
                xmlResponse.append(" locid=\"").append(locationId).append("\"");
                xmlResponse.append(">\n");
                xmlResponse.append(tmpXmlResp);
                xmlResponse.append("</RESULTS>");
                xmlResp = xmlResponse.toString();
                if (xmlResp.contains("availability") && (dfsdetails != null))
                    xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " " + "availability");
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WEBAPP : Final XML Resp to be sent= (removed)");
                responsemap.put("xmlResponse", xmlResp);
                // Codes below 600 are treated as success, as in the other map builders.
                if (errorcode < 600) {
                    errorcode = 0;
                    pollStatus = "1";
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : isURLSEQ excep in getResponseInMap=" + e + ", xmlresp=" + xmlResp);
        }
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollstatus", pollStatus);

        return responsemap;

    }

    private Map getHomePageResponseMap() {
        //Map to return the final response Map
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA inside getHomePageResponseMap method ");
        Map responsemap = new HashMap();
        if (xmlResp != null && !xmlResp.trim().equals("")) {

            // Missing or empty availability is taken as AVAILABLE.
            int wpa_availability = AVAILABLE;
                try {
                    String  availability_attr = getRootAttribute("availability", xmlResp);
                    if (availability_attr == null || availability_attr.isEmpty()) {
                        
                    } else {
                        wpa_availability = Util.parseInt(availability_attr, AVAILABLE);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA availability is " + wpa_availability);
                    }
                } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : catch");
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  Exception while Parsing the XML to get Availability : " + Util.getStackTrace(e));
                }

            boolean isStatusChange = Boolean.FALSE;
            if(wpa_availability != wpa_CurrentStatus) {
               isStatusChange = Boolean.TRUE;
            } 
            // Fills the capital placeholders left by the extension or by getPerfMetrics. Checks
            // that did not fail get false and empty strings.
            xmlResp=Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
            if (ismd5ContentConfigured && md5String.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(md5String)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
            }
            if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(availableFailedString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
            }
            if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(unAvailableFailedString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
            }
            // REGEX_STATUS must be replaced before REGEX, because REGEX is part of REGEX_STATUS
            // and would otherwise damage it.
            if (regExStatus && regExString.length() > 0) {
                xmlResp=Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE)));
                xmlResp=Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(regExString)));
            } else {
                xmlResp=Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE)));
                xmlResp=Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
            }
            
            StringBuilder dfsdetails = null;
            
            if (dfsdetails == null) {
                dfsdetails = new StringBuilder();
            }
            dfsdetails.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
            dfsdetails.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA dfsdetails is --- " + dfsdetails);
            // The placeholders go before the first availability attribute, or before colltime=
            // when there is no availability.
            if (dfsdetails != null && xmlResp.contains("availability")) {
                xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
            } else if(dfsdetails != null && xmlResp.contains("colltime=")){
                xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString() + " colltime=");
            }
            responsemap.put("xmlResponse", xmlResp);
            // Besides returning the load time, this can mark the field unavailable for codes of
            // 400 and up; xmlResponse is already in the map by then.
            Long curPollPageLoadTime=curPollPageLoadTime(xmlResp);
            if(curPollPageLoadTime!=null){
                responsemap.put("curPollPageLoadTime",curPollPageLoadTime);
            }
        }
        // Codes below 600 become success with pollstatus 1 before the static launch counters are
        // added.
        if(errorcode < 600){
            errorcode = 0;
            pollStatus = "1";
        }
        responsemap.put("errorcode", errorcode);
        responsemap.put("pollerAvailabilty", availabiltyPoller);
        responsemap.put("pollstatus",pollStatus);
        responsemap.put("fireFoxTime", fireFoxTime);
        responsemap.put("noOfPlayBack", noOfPlayBack);
        responsemap.put("avgFireFoxTime", avgFireFoxTime);
        responsemap.put("firefoxInstanceErrorCount", firefoxInstanceErrorCount);
        responsemap.put("wpaProfileCreationTime", avgWPAProfileCreationTime);
        return responsemap;
    }

    private void getResponseInXml() {
        // One Url element inside a RESULTS wrapper with the monitor and location ids.
        urlXmlresponse = getURLResponseInXml();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(">");
        sb.append(urlXmlresponse);
        sb.append("\n</RESULTS>");
        xmlresponse = sb.toString();

    }

    private String getNodeValue(String mainStr, String node) {
        return getNodeValue(mainStr, node, "");
    }

    private String getNodeValue(String mainStr, String node, String defaultVal) {
        String nodeVal = defaultVal;
        int si, ei;
        try {
            // Plain text search for name=" without word boundaries, so time would also match
            // dnstime=". A missing closing quote throws and the default is kept.
            node = node + "=\"";
            si = mainStr.indexOf(node);
            // keep the default when the attribute is absent
            if (si >= 0) {
                ei = mainStr.indexOf("\"", si + node.length());
                nodeVal = mainStr.substring(si + node.length(), ei);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA getNodeValue excep=" + e);
        }
        return nodeVal;
    }

    private Long curPollPageLoadTime(String response) {
        String rc_attr;
        Long responseCode = null;
        Long responseTime = null;
        if (response == null) {
            return null;
        }
        try {
            // Reads the field xmlResp, not the argument; at its only call site both hold the same
            // text.
            if (xmlResp != null) {
                rc_attr = getRootAttribute("rc", xmlResp);
                if (rc_attr != null && !rc_attr.isEmpty()) {
                    responseCode = Long.parseLong(rc_attr);
                }
                rc_attr = getRootAttribute("lt", xmlResp);
                if (responseCode!= null && responseCode >= 400) {
                    availability = UNAVAILABLE;
                }
                // The load time lt is returned only for codes 1 to 599. For example rc 200 and lt
                // 3400 give 3400, and rc 0 gives null.
                if (responseCode!= null && responseCode < 600 && responseCode > 0 && rc_attr != null && !rc_attr.isEmpty()) {
                    responseTime = Long.parseLong(rc_attr);
                    return responseTime;
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA curPollPageLoadTime Excep=" + e);
        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA responseCode=" + responseCode + " , responseTime=" + responseTime);

        return responseTime;

    }

    private String getURLResponseInXml() {
        StringBuilder sb = new StringBuilder("\n<Url");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        // The md5 attribute stays empty unless an md5 content check is configured
        if (ismd5ContentConfigured && md5String.length() > 0) {
            sb.append(" md5=\"").append(md5String).append("\"");
        } else {
            sb.append(" md5=\"").append("").append("\"");
        }
        // Resolved IP and response headers from the link details are added only when headers were
        // wanted or for a poll-now request.
        if (urlDetails != null && (sendHeader || isPollNow)) {
            try {
                String resolvedip = (String) urlDetails.getAttribute("ip");
                String responseHeader = (String) urlDetails.getAttribute("res-hr");
                if (resolvedip != null) {
                    sb.append(" resolvedip=\"").append(resolvedip).append("\"");
                } else {
                    sb.append(" resolvedip=\"").append("").append("\"");
                }
                if (responseHeader != null) {
                    responseHeader = Util.escapeXML(responseHeader);
                    // After XML escaping, literal <br> text is escaped once more.
                    sb.append(" responseHeaders=\"").append(responseHeader.replace("<br>", "&lt;br&gt;")).append("\"");
                } else {
                    sb.append(" responseHeaders=\"").append("").append("\"");
                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA responseHeader is present =" + sb.toString());
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while construction url response =" + e);
            }
        }
        if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }
        if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        } else {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");
        }
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorcode)).append("\"");
        sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
        sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
        sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
        sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");
        sb.append(" REASON=\"").append(Util.escapeXML(reason)).append("\"");
        sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
        // The field's resolved IP is added only for failed polls with a known IP.
        if (errorcode > 0 && !resolvedIp.isEmpty()) {
            sb.append(" resolvedip=\"").append(resolvedIp).append("\"");
        }
        if (regExStatus && regExString.length() > 0) {
            sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        } else {
            sb.append(" regex=\"").append("").append("\"");
        }
        if (requestHeaders != null && requestHeaders.trim().length() > 0) {
            sb.append(" requestHeaders=\"").append(Util.escapeXML(requestHeaders)).append("\"");
        }
        if (responseHeaders != null && responseHeaders.trim().length() > 0) {
            sb.append(" responseHeaders=\"").append(Util.escapeXML(responseHeaders)).append("\"");
        }
        sb.append(" contentLength=\"").append(String.valueOf(contentlength)).append("\"");
                        sb.append(" dfsbid=\"").append("#dfsBlockId#").append("\"");
                         sb.append(" dfsfp=\"").append("#dfsFilePath#").append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");

        if (xmlProps != null) {
            sb.append(" linkscount=\"").append(String.valueOf((Long) xmlProps.get("linkscount"))).append("\"");
            sb.append(" csscount=\"").append(String.valueOf((Long) xmlProps.get("csscount"))).append("\"");
            sb.append(" imagescount=\"").append(String.valueOf((Long) xmlProps.get("imagescount"))).append("\"");
            sb.append(" scriptcount=\"").append(String.valueOf((Long) xmlProps.get("scriptcount"))).append("\"");
            sb.append(" htmlcount=\"").append(String.valueOf((Long) xmlProps.get("htmlcount"))).append("\"");
            sb.append(" otherscount=\"").append(String.valueOf((Long) xmlProps.get("otherscount"))).append("\"");
            sb.append(" csssize=\"").append(String.valueOf((Long) xmlProps.get("csssize"))).append("\"");
            sb.append(" imagessize=\"").append(String.valueOf((Long) xmlProps.get("imagessize"))).append("\"");
            sb.append(" scriptsize=\"").append(String.valueOf((Long) xmlProps.get("scriptsize"))).append("\"");
            sb.append(" htmlsize=\"").append(String.valueOf((Long) xmlProps.get("htmlsize"))).append("\"");
            sb.append(" otherssize=\"").append(String.valueOf((Long) xmlProps.get("otherssize"))).append("\"");
            sb.append(" totalsize=\"").append(String.valueOf((Long) xmlProps.get("totalsize"))).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

	/**
	 * Escapes a value for use inside a quoted JavaScript string literal
	 */
	private static String escapeJsString(String value) {
		// Null gives null. Callers concatenating the result then get the text "null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash and both quote kinds get a backslash, so O'Neil becomes O\'Neil.
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Method to set the properties
	 * @param config
	 */
	private void setProperties(Hashtable config){
		
		
		// Must run before the merge below so the shared list is current.
		fetchBlockDomains();//Fetching the Domains to be Blocked
		
		generateHar = Boolean.valueOf(Util.getProperty(config, "generateHar", String.valueOf(Boolean.FALSE)));
		
		isProbe = Boolean.valueOf(Util.getProperty(config, "isProbe", String.valueOf(Boolean.FALSE)));
		
		isIpV6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
		
		ignoreTrust = Boolean.valueOf(Util.getProperty(config, "ignoreTrust", String.valueOf(Boolean.TRUE)));

		// This parse and the ones up to the try sit outside any catch, so a non-numeric value
		// throws out of setProperties to the caller.
		xcontentLength =  Long.parseLong(Util.getProperty(config, "xconlen", ""+this.xcontentLength));
		
		if(config.get("cc") != null)
		{
			iscontentChange =  Boolean.valueOf(Util.getProperty(config, "cc", String.valueOf(Boolean.FALSE)));
				
			contentLenghtCheckThreshold = Util.parseDouble(Util.getProperty(config, "cc_thld", "-1.0"), -1.0);
		}
		
		try
		{
			if(config.get("pollNow") != null) {
				isPollNow = Boolean.valueOf(Util.getProperty(config, "pollNow", String.valueOf(Boolean.FALSE)));
			}
		}
		catch(Exception exp)
		{
			
		}
		isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
		
	
		
		analyticsDomainsToBeBlocked = Util.getProperty(config, "blockDomains", "");
		
		// Version from bv with default 65. For browser type 1 it is parsed again near the end with
		// default 63.
		browserVersion = Integer.parseInt(Util.getProperty(config, "bv", "65"));
		
		completeUrlsToBeBlocked =  Util.getProperty(config, "blockurls", "");
		
		// Monitor and shared block lists are joined with "|"; for example x.com and y.com give
		// x.com|y.com. With no monitor list the shared list is used alone.
		if((analyticsDomainsToBeBlocked !=null && !analyticsDomainsToBeBlocked.isEmpty()) 
				&& (block_domains !=null && !block_domains.isEmpty())) {
			analyticsDomainsToBeBlocked = analyticsDomainsToBeBlocked +"|" + block_domains;
		}
		else if((analyticsDomainsToBeBlocked ==null || analyticsDomainsToBeBlocked.isEmpty()) 
				&& (block_domains !=null && !block_domains.isEmpty())) {
			analyticsDomainsToBeBlocked = block_domains;
		}
		
		websiteType =Integer.parseInt(Util.getProperty(config, "wt", "1"));
		
		monitorid = Util.getProperty(config,"mid","0");
		
		userid =Long.parseLong(Util.getProperty(config, "uid", "0"));
		
		maxLinksAllowed =Long.parseLong(Util.getProperty(config, "maxLinksAllowed", "500"));
		
		maxPageSizeAllowed =Long.parseLong(Util.getProperty(config, "maxPageSizeAllowed", "5120"));

		isEval = Boolean.parseBoolean(Util.getProperty(config, "isEval", "false"));
		
		// Overrides the field default of 10000; with no config value the flash wait is 0.
		waitTimeForFlashSitesBeforeClosingWindow = Long.parseLong(Util.getProperty(config, "waitForFlash", "0"));
		
		// The log key is read two ways. "true" turns on dumpLog here but not printlogs, while "1"
		// turns on printlogs below but not dumpLog.
		dumpLog = Boolean.parseBoolean(Util.getProperty(config, "log", "false"));
		
		loadTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
		
		addTimeout = Integer.parseInt(Util.getProperty(config, "lpt", "0"));
	
		try{
			
		monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
		
		recvdMonitorType = Util.getProperty(config, "rmt", "SCREENSHOT");
		
		// A type found in either mt or rmt sets its flag, so one monitor can carry several.
		if(monitorType.equals("HOMEPAGE") || recvdMonitorType.equals("HOMEPAGE"))
		{
			isHomePage = Boolean.TRUE;
			wpa_CurrentStatus = Util.parseInt(Util.getProperty(config, "currentstatus",String.valueOf(AVAILABLE)), AVAILABLE);
		}
		
		if(monitorType.equals("URL-SEQ") || recvdMonitorType.equals("URL-SEQ"))
		{
			isURLSEQ = Boolean.TRUE;
		}
		
		if(monitorType.equals("URL") || recvdMonitorType.equals("URL"))
		{
			isURL = Boolean.TRUE;
		}
		
		remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
		
		idcLocUrl = "https://"+Util.getProperty(config, "postUrl", postUrl)+"/app/receivemultipartdata";
			
		// Replaces the construction-time value, so log lines written before this point carry the
		// old time.
		collectionTime = Util.getProperty(config, "ct", ""+System.currentTimeMillis());
		
		// The key un serves as the proxy user here and as the web auth user further down.
		this.proxyUserName = Util.getProperty(config, "un", "");
		
		if(proxyUserName.trim().equals("")) {
			proxyUserName = Util.getProperty(config, "proxyUsername", "");
		}
		
		this.proxyPassword = Util.getProperty(config, "ps", "");
		
		if(proxyPassword.trim().equals("")) {
			proxyPassword = Util.getProperty(config, "proxyPassword", "");
		}
		
		// Joined as user:password for the PROXY_AUTH token.
		if (proxyUserName != null && proxyPassword != null ) {
			proxyEncodedPassword = proxyUserName + ":" + proxyPassword;
			EUMLog.log(mod, "["+monitorid +"_"+ collectionTime+"] : WPA: proxyUserName, proxyPassword, proxyEncodedPassword has been set.");
			proxyRequired = true;
		}
		
		int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
		if(logging == 1)
		{	
			printlogs = true;
		}
		
		locationId = Util.getProperty(config, "locid", "1");
		
		storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE)));
		
		screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE)));
		
		recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE)));
		
		apiKey = Util.getProperty(config, "api", "");
				
		// Needs monitorid, locationId and collectionTime set first, because imgName is built from
		// them.
		setImageName();
		
		jsonStatFilePath = imagesPath+"stat_"+monitorid+"_"+locationId+"_"+collectionTime+".json";
		
		EUMLog.log(mod, "["+monitorid +"_"+ collectionTime+ "] : WPA : jsonStatFilePath="+jsonStatFilePath);
		
		
		// URL-SEQ monitors build an XML request from their steps; all other types build the _SEPA_
		// token string.
		if(!isURLSEQ) {
		this.url =  Util.getProperty(config, "a", "");
		

		this.userName = Util.getProperty(config, "un", null);
		
		this.password = Util.getProperty(config, "ps", null);
		
		if((userName != null) && (password != null) && (userName.trim().length() >0) && (password.trim().length() >0)){
			
			authDetails.put("username", userName);
			
			authDetails.put("password", password);
			
			encodedPassword = userName + ":" + password;
			
			EUMLog.log(mod, "["+monitorid +"_"+collectionTime+"] username and password has been set ");
		}
		
		this.timeout =Integer.parseInt(Util.getProperty(config, "t", "" +this.timeout));	
		
		// Homepage monitors read the POST data from queryString, other types from qs.
		if(this.isHomePage) {
			queryString = Util.getProperty(config, "queryString", null);
		}
		else {
		queryString = Util.getProperty(config, "qs", null);
		}
	
		
		EUMLog.log(mod,"["+monitorid +"_"+collectionTime+"] : WPA : Masked queryString@setProperties " +Util.maskData(queryString));
		
		headerNames = Util.getProperty(config, "hn", null);
		
		headerValues = Util.getProperty(config, "hv", null);
		
		userAgent = Util.getProperty(config, "ua", null);
		
		// The user agent is added as one more header. For example hn X-A, hv 1 and ua Bot give
		// X-A_sep_User-Agent and 1_sep_Bot.
		if (userAgent != null) {
			if(headerNames != null) {
				headerNames = headerNames + "_sep_User-Agent";	
				headerValues = headerValues+ "_sep_" + userAgent;
			}
			else {
				headerNames = "User-Agent";	
				headerValues =  userAgent;
			}
		}
		
		
		if(headerNames != null) {
			 
			// Names and values are paired by position. Each pair becomes a JS object with escaped
			// strings, followed by a comma and spaces.
			String[] headernames = headerNames.split("_sep_") ;
			
			String[] headervalues = headerValues.split("_sep_") ;
						
			for (int header = 0; header < headernames.length; header++) {
				
				enableHeader = enableHeader + "{enabled: true, name: '"+escapeJsString(headernames[header])+"', value: '"+escapeJsString(headervalues[header])+"', comment: ''},  ";
			}
		}
		
		if(config.get("acc") !=null)
		{
			 availableMatchString = Util.getProperty(config, "acc", availableMatchString);
			 				
			availableMatchStrings = getStrings(availableMatchString);
			if (printlogs) {
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : Availability StringList from ("+  availableMatchString + ") is " + availableMatchStrings);
			}
			// The check is switched on only when splitting gave at least one keyword.
			if (availableMatchStrings.size() > 0) {	
				this.isAvailabilityStringConfigured = Boolean.TRUE;
			}

		}
			
		if(config.get("ucc") !=null)
		{
			unAvailableMatchString = Util.getProperty(config, "ucc", unAvailableMatchString);
														
			unAvailableMatchStrings = getStrings(unAvailableMatchString);
				if (printlogs) {
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : UnAvailability StringList from ("+  unAvailableMatchString + ") is " + unAvailableMatchStrings);
			}
			if(unAvailableMatchStrings.size() >0){
				this.isUnAvailabilityStringConfigured=Boolean.TRUE;
			}

		}
		
		if(config.get("md") !=null)
		{
			ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE)));
		}
		
		this.regExString = Util.getProperty(config, "regex", this.regExString);
		if(Util.trim(this.regExString).length() > 0)
		{
			this.isRegExConfigured = Boolean.TRUE;	
		}
			
		this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", ""+this.caseSensitive));

		this.prevResponseCode =	Long.parseLong(Util.getProperty(config, "prevRespCode", "0"));		
		
		Object fromToolsObj = config.get("fromTools");
		// Only the exact string "true" counts.
		this.fromTools = ((fromToolsObj != null) && fromToolsObj.toString().equals("true")) ? true : false;
		this.sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));
		if(this.fromTools){
			this.sendHeader = false;
		}
		
		// Request is built as alternating key/value tokens joined by the separator
		String SEPA = "_SEPA_";
		this.reqXML = this.reqXML + SEPA + "URL";
		// The token string starts with the separator, for example
		// _SEPA_URL_SEPA_<url>_SEPA_FOLDER_PATH_SEPA_<path>.
		this.reqXML = this.reqXML + SEPA + this.url.trim();
		this.reqXML = this.reqXML + SEPA + "FOLDER_PATH";
		this.reqXML = this.reqXML + SEPA + imagesPath;
		this.reqXML = this.reqXML + SEPA + "FILE_NAME";
		this.reqXML = this.reqXML + SEPA + imgName;

		if((proxyEncodedPassword != null) && (proxyEncodedPassword.trim() != ""))
		{
			this.reqXML = this.reqXML + SEPA + "PROXY_AUTH";
			this.reqXML = this.reqXML + SEPA + proxyEncodedPassword.trim();
		}
		
		if((encodedPassword != null) && (encodedPassword.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "WEB_AUTH";
			this.reqXML = this.reqXML + SEPA + encodedPassword.trim();
		}
		
		if((queryString != null) && (queryString.trim().length() >0))
		{			
			this.reqXML = this.reqXML + SEPA + "QUERY_STRING";
			this.reqXML = this.reqXML + SEPA + queryString.trim();
		}
	
		if( (headerNames != null) && (headerValues != null) && (headerNames.trim().length() >0) && (headerValues.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "HEADERS";
			this.reqXML = this.reqXML + SEPA + headerNames;
			this.reqXML = this.reqXML + SEPA + headerValues.trim();
		}
		
		if((userAgent != null) && (userAgent.trim().length() >0))
		{
			this.reqXML = this.reqXML + SEPA + "USER_AGENT";
			this.reqXML = this.reqXML + SEPA + userAgent.trim();
		}
				
		// The previous response code is sent only when it was 613.
		if(prevResponseCode == 613)
		{			
			this.reqXML = this.reqXML + SEPA + "PREV_RESP_CODE";
			this.reqXML = this.reqXML + SEPA + prevResponseCode;
		}
		
		this.reqXML = this.reqXML + SEPA + "MONITORID";
		this.reqXML = this.reqXML + SEPA + this.monitorid;
		
		this.reqXML = this.reqXML + SEPA + "COLL_TIME";
		this.reqXML = this.reqXML + SEPA + this.collectionTime;
		
		if(this.sendHeader)
		{
			this.reqXML = this.reqXML + SEPA + "SEND_HEADER";
			this.reqXML = this.reqXML + SEPA + sendHeader;
						
		}
		
		if(this.isHomePage)
		{
			this.reqXML = this.reqXML + SEPA + "MONT_TYPE";
			this.reqXML = this.reqXML + SEPA + "HOMEPAGE";
		}
		
		if(this.isURL)
		{
			this.reqXML = this.reqXML + SEPA + "MONT_TYPE";
			this.reqXML = this.reqXML + SEPA + "URL";
		}
		
		this.reqXML = this.reqXML + SEPA + "WAIT_TIME";
		// With socketTimeout 100 this is 95000.
		this.reqXML = this.reqXML + SEPA + ((this.socketTimeout -5)*1000);
		
		this.reqXML = this.reqXML + SEPA + "MAX_LINKS_ALLOWED";
		this.reqXML = this.reqXML + SEPA + this.maxLinksAllowed;
		
		this.reqXML = this.reqXML + SEPA + "MAX_PAGE_SIZE_ALLOWED";
		this.reqXML = this.reqXML + SEPA + this.maxPageSizeAllowed;
		
		if(isEval)
		{
			this.reqXML = this.reqXML + SEPA + "IS_EVAL";
			this.reqXML = this.reqXML + SEPA + isEval;
		}
		
		this.reqXML = this.reqXML + SEPA + "WEBSITE_TYPE";		
		this.reqXML = this.reqXML + SEPA + websiteType;
		
		this.reqXML = this.reqXML + SEPA + "ANALTICS_DOMAINS";		
		this.reqXML = this.reqXML + SEPA + analyticsDomainsToBeBlocked;
				
		}
		else
		{
			StringBuffer stepsXMLReq = new StringBuffer("");			
			seqRequestDetails = (ArrayList) config.get("sequence");
			int stepsCount = seqRequestDetails.size();
			
			for(int j=0; j<stepsCount; j++)
			{				
				stepsXMLReq.append("<Url");
				Hashtable configprops = (Hashtable)seqRequestDetails.get(j);
				
				// A missing step mid throws, which ends in the catch at the bottom.
				Long stepUrlId = Long.parseLong(Util.getProperty(configprops, "mid", ""));
				seqURLRequestDetailsMap.put(stepUrlId, configprops);
				stepsXMLReq.append(" mid=\"" + stepUrlId + "\"");
				
				String postData =Util.getProperty(configprops, "PD", "");
				stepsXMLReq.append(" pd=\"" + Util.escapeXML(postData) + "\"");
				
				String formSubmsnMethod = Util.getProperty(configprops, "m", "G");
				stepsXMLReq.append(" m=\"" + Util.escapeXML(formSubmsnMethod) + "\""); 
				
				String url =  Util.getProperty(configprops, "a", "");
				stepsXMLReq.append(" a=\"" + Util.escapeXML(url) + "\"");
				
				String basicAuthUsername = Util.getProperty(configprops, "un", "");
				basicAuthUsername = Util.trim(basicAuthUsername);
				stepsXMLReq.append(" un=\"" + Util.escapeXML(basicAuthUsername) + "\"");
									
				String basicAuthPassword = Util.getProperty(configprops, "ps", "");
				basicAuthPassword = Util.trim(basicAuthPassword);
				stepsXMLReq.append(" ps=\"" + Util.escapeXML(basicAuthPassword) + "\"");
									
				String headernames = Util.getProperty(configprops, "hn", "");
				headernames = Util.trim(headernames);
				stepsXMLReq.append(" hn=\"" + Util.escapeXML(headernames) + "\"");

				String headervalues = Util.getProperty(configprops, "hv", "");
				headervalues = Util.trim(headervalues);
				stepsXMLReq.append(" hv=\"" + Util.escapeXML(headervalues) + "\"");

				// The last step's user agent is the one kept for the UC element, with a built-in
				// default string.
				this.userAgent = Util.getProperty(configprops, "ua", "Site24x7");
					
					// Case sensitivity comes from the main config, not the step, and is reset to
					// -1 after each step.
					this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", ""+this.caseSensitive));
					stepsXMLReq.append(" keyword_case=\"" + Util.escapeXML("" +this.caseSensitive) + "\"");
					
					this.regExString = Util.getProperty(configprops, "regex", this.regExString);
					
					stepsXMLReq.append(" regex=\"" + Util.escapeXML(regExString) + "\"");
										
					int urlSeverity = 0;
					if(configprops.get("urlSeverity") != null) {
						// Only 1 is kept; any other value, such as 2, becomes 0.
						urlSeverity = Util.parseInt((String)configprops.get("urlSeverity"), 0);
						if(urlSeverity != 1) {
							urlSeverity = 0;
						}
					}
					stepsXMLReq.append(" urlSeverity=\"" + String.valueOf(urlSeverity) + "\"");
		
				if(configprops.get("acc") !=null)
				{
					 availableMatchString = Util.getProperty(configprops, "acc", availableMatchString);
					 stepsXMLReq.append(" acc=\"" + Util.escapeXML(availableMatchString+"") + "\"");
					 					 					
				}
					
				if(configprops.get("ucc") !=null)
				{
					unAvailableMatchString = Util.getProperty(configprops, "ucc", unAvailableMatchString);
					stepsXMLReq.append(" ucc=\"" + Util.escapeXML(unAvailableMatchString+"") + "\"");					
					
				}
				
				if(configprops.get("md") !=null)
				{
					ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(configprops, "md", String.valueOf(Boolean.FALSE)));
					stepsXMLReq.append(" md=\"" + Util.escapeXML(String.valueOf(this.ismd5ContentConfigured)) + "\"");
										
				}				
				
				stepsXMLReq.append("></Url>");				
										
				// Reset the per-step match settings before the next step
				this.caseSensitive = -1;
				this.regExString = "";
				
				this.availableMatchString = "";
				this.unAvailableMatchString = "";
				this.ismd5ContentConfigured = Boolean.FALSE;
			}
			
			stepsXMLReq.append(" ct=\"" + collectionTime + "\"");
			stepsXMLReq.append(" locid=\"" + locationId + "\"");
			
			StringBuilder uc = new StringBuilder();
			uc.append("<UC");
			uc.append(" mid=\"").append(String.valueOf(this.monitorid)).append("\"");
			uc.append(" locid=\"").append(this.locationId).append("\"");
			uc.append(" ct=\"").append(this.collectionTime).append("\"");
			// Proxy credentials and the user agent are XML-escaped into the wrapper element; the
			// folder path is not.
			uc.append(" pun=\"").append(Util.escapeXML(this.proxyUserName)).append("\"");
			uc.append(" ppswd=\"").append(Util.escapeXML(this.proxyPassword)).append("\"");
			uc.append(" fp=\"").append(this.imagesPath).append("\"");
			uc.append(" ua=\"").append(Util.escapeXML(this.userAgent)).append("\"");
			uc.append(" >");
			
			this.reqXML =this.reqXML + uc.toString();
			this.reqXML =this.reqXML + stepsXMLReq.toString();
			
			this.reqXML =this.reqXML + "</UC>";
			String sep = "_SEPA_";
			
			// The request is marked as XML by the leading XML_FILE_NAME token.
			this.reqXML = "XML_FILE_NAME"+sep + this.reqXML;
			
		}
		useNewFFInstance= Boolean.parseBoolean(Util.getProperty(config, "isFFNewInstance", String.valueOf(Boolean.FALSE)));	
					
				EUMLog.log(mod,"["+monitorid +"_"+ collectionTime +"] : WPA : final configString is "+getConfigString());					
					// Browser type comes from bt with default 1. For Firefox the version is parsed
					// again, and 83 switches to the firefoxv83 folder and the 83.0 version string.
					browserType = (config.get("bt") != null) ? Util.parseInt(config.get("bt").toString(), 1) : 1;
					
					if(browserType == 1) {
					// A missing bv makes toString throw here, which the catch logs while
					// browserVersion keeps its earlier value.
					browserVersion = Util.parseInt(config.get("bv").toString(), 63);
					
						if(browserVersion == 83) {
							bv = "83.0";
							browserFolderName = "firefoxv83";	
						}
					}
						
		}
		catch(Exception e){
			EUMLog.log(mod,monitorid +"_"+collectionTime+" : WPA : setProps Excep="+e);
			e.printStackTrace();
		}
	}

	private void fetchBlockDomains() {
		// CustomDriver is initialised only while the cache is empty, but the static list is
		// refreshed from it on every call.
		if (block_domains == null || block_domains.isEmpty()) {
			CustomDriver.getInstance();
		}
		block_domains = CustomDriver.getBLOCK_DOMAINS();
	}

	private void setImageName() {
		File mkdirs = new File(imagesPath);
		// Creates the folder if needed and makes the path absolute with one trailing separator.
		mkdirs.mkdirs();
		imagesPath = new File(imagesPath + File.separator).getAbsolutePath() + File.separator;
		// For example mid 123, location 5 and time 1000 give 123_5_1000.
		imgName = monitorid + "_" + locationId + "_" + collectionTime;
	}

	// Splits the content on spaces, keeping double-quoted segments together and honouring escaped quotes.
	private ArrayList<String> getStrings(String availbilitycontent) {
		char[] arr = availbilitycontent.toCharArray();
		// True means outside quotes, despite the name.
		boolean opendoublequotes = true;
		String temp = "";
		ArrayList<String> list = new ArrayList<>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			char tempchar;
			// A backslash before a quote adds a literal quote and skips both characters.
			if (c == '\\' && k + 1 < arr.length && (tempchar = arr[k + 1]) == '"') {
				temp = temp + String.valueOf(tempchar);
				k++;
			} else {
				if (c != '"' && c != ' ') {
					temp = temp + String.valueOf(c);
				}
				if (c == '"') {
					if (opendoublequotes) {
						opendoublequotes = false;
						if (!temp.trim().equals("")) {
							list.add(temp.trim());
							temp = "";
						}
					} else {
						opendoublequotes = true;
					}
				} else if (c == ' ') {
					// Outside quotes a space ends the current token. Inside quotes spaces are
					// kept, so abc "def ghi" jkl gives abc, def ghi and jkl.
					if (opendoublequotes && !temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
					temp = temp + String.valueOf(c);
				}
			}
		}
		// Whatever is left at the end becomes the last token.
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	private void deleteFile(String fileName) {
		// Delegates to Util.deleteFile with this handler's logger.
		Util.deleteFile(fileName, logger);
		}

	private String getMoDataAppendedXMLResp(String xmlResponse) {
		try {
			StringBuilder moXml = new StringBuilder();
			StringBuilder moLogs = new StringBuilder();
			ArrayList<String> allIps = null;
			// allIps stays null when no local lookup was done.
			if (allResolvedIps != null) {
				allIps = new ArrayList<>();
				for (InetAddress inetAddress : allResolvedIps) {
					allIps.add(inetAddress.getHostAddress());
				}
			}
			URL loadedUrl = new URL(url);
			String fqdn = loadedUrl.getHost();
			// The third argument is true when no lookup was done and the error is not a name
			// resolution failure.
			Util.writeMoConfigXMLData(moXml, fqdn, allIps, allResolvedIps == null && errorcode != Constants.ERR_NAME_NOT_RESOLVED, moLogs);
			moXml.append("</RESULTS>"); //No I18N
			// String.replace changes every occurrence of </RESULTS>, so the closing tag is swapped
			// for the MO data followed by a new closing tag.
			xmlResponse = xmlResponse.replace("</RESULTS>", moXml); //No I18N
			if (moLogs.length() != 0) {
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA Logs of Util.writeMoConfigXMLData : " + moLogs.toString()); //No I18N
			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : Exception on getting MoConfig Data : " + e); //No I18N
		}
		return xmlResponse;
	}

	public Map startWPADataCollection(Hashtable<Object, Object> config, String browserVersion) {
		
		// Resets imagesPath to the plain path from eum.home, without the absolute-path step in
		// setImageName.
		imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
		// A missing mid, locid or ct throws here, since these calls are outside any try.
		imgName = config.get("mid").toString() + '_' + config.get("locid").toString() + '_' + config.get("ct").toString();
		mod = "wpa";
		monitorid = Util.getProperty(config, "mid", "0");
		collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());
		idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata";
		loadTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
		
		
		String xml = "<?xml version=\"1.0\" standalone=\"no\"?><UC " ;
		String finalString = "";
		String forcedIps = "";
		String ResolvedIp = "";
		if(config.containsKey("Url")) {
			config.remove("Url");
		}
		Set keys = config.keySet();

		for (Object key : keys) {
			String value = config.get(key).toString();
			// Only acc, ucc, regex and ua get the space replacement on this path; the key is
			// matched whole.
			if (key.toString().matches("acc|ucc|regex|ua") && value.length() > 0) { //No I18N
				value = value.trim().replace(" ", "_S247_SPACE_"); //No I18N
			}else if (key.toString().equalsIgnoreCase("forcedIps")){
				forcedIps = value.trim();
				continue;
			}
			xml = xml + key.toString() + "=" + value + " ";
		}
		xml = xml + " />"; //No I18N
		EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA " + monitorType +  " :final xml is  : " + xml +
				" finalString is "+finalString +" ObjcetHolder from the script is   "+ObjectHolder.isSite24x7());

		
		EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA " + monitorType + " going to start Docker for the datacollection ");
		// Run the docker container now
		startFirefoxWPADataCollectionFromDocker(xml, browserVersion, forcedIps); 
		
		
		File file = new File (imagesPath + File.separator + "res_" + imgName + ".prop");    //No I18N
		FileInputStream fileInputStream = null;
		Properties response_prp = new Properties();
		Map responseInMap = new HashMap(); 
		// Read the prop file now and get the required params.
		try {
			// Unlike the other Docker path, the path check is part of the existence test, and the
			// XML is read from the xmlResponse property.
			if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.length() > 0) {
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA  going to read the file "); //No I18N
				fileInputStream = new FileInputStream(file);
				response_prp.load(fileInputStream);

				xmlResp = response_prp.getProperty("xmlResponse"); //No I18N
				errorcode = Integer.parseInt(response_prp.getProperty("errorcode"));
				pollStatus = response_prp.getProperty("pollstatus");
				if(response_prp.containsKey("filename") && response_prp.getProperty("filename") != null){ //No I18N
					// The file name is passed on as the prop file gives it, without the images
					// folder added.
					responseInMap.put("filename", response_prp.getProperty("filename")); //No I18N
				}
				try {
					XMLDataReader xmlReader = new XMLDataReader
				                (new ByteArrayInputStream(xmlResp.getBytes()));
					XMLNode madenode = xmlReader.getRootNode();
					if (madenode.getAttribute("rootIp")!=null) { //No I18N
						ResolvedIp = (String) madenode.getAttribute("rootIp"); //No I18N
						responseInMap.put("resolvedip", ResolvedIp); //No I18N
			       } else if (madenode.getAttribute("resolvedip")!=null && !((String) madenode.getAttribute("resolvedip")).equals("unable to resolve")) { //No I18N
		               ResolvedIp = (String) madenode.getAttribute("resolvedip"); //No I18N
		               responseInMap.put("resolvedip", ResolvedIp); //No I18N
		           }
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file ", ResolvedIp);//No I18N
				} catch (Exception e) {
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file exception ", e.toString());//No I18N
				}
				responseInMap.put("idcLocUrl", idcLocUrl); //No I18N
				responseInMap.put("collectionTime", collectionTime); //No I18N
				responseInMap.put("xmlResponse", xmlResp); //No I18N
				if(xmlResp != null && xmlResp.length() >0){
					EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA xml response from the docker - size => " + xmlResp.length() + " image path => " + imagesPath); //No I18N
				}
				
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA xml going to delete the prop file  ");	 //No I18N			
				// The prop file is deleted only after a successful read; the failure paths leave
				// it in place.
				deleteFile(imagesPath + File.separator + "res_" + imgName + ".prop");
				return responseInMap;
			}
		} catch (Exception e) {					
			
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : exception while reading the prop file from "); //No I18N
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (Exception e) {					
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : exception while closing the prop file input stream " + e.getMessage()); //No I18N
			}
		}

		Map empty = new HashMap();
		// A missing, empty or rejected prop file, or a read error, gives this map with
		// NO_RESPONSE_FROM_FIREFOX_DOCKER.
		empty.put("errorcode", Constants.NO_RESPONSE_FROM_FIREFOX_DOCKER);
		return empty; 
	}

	public void startFirefoxWPADataCollectionFromDocker(String xmlRequest, String browserVersion, String forcedIps) {

		String fileName = "";
		// This local start time hides the field, so it does not change the docsttime of the other
		// Docker path.
		Long dockerStartTime = System.currentTimeMillis();
		Long dockerEndTime = 0l;
		
		try {
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] going to run the docker(firefox).  StartedTime: " + dockerStartTime);
			String command = "";
			String output = "";
			String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeFirefoxDocker.sh";

			String screenShotFolder = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
			String htmlFolder = System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator;
			String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
			String browserFolder = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator;

			// Arguments joined with double spaces: type, version, the screenshot, html, logs and
			// browser folders, forcedIps, the mid_ct tag, then the request XML.
			command = shFile + "  HOMEPAGE  " + browserVersion + "  " + screenShotFolder + "  " + htmlFolder + "  " + logFolder + "  " + browserFolder + "  " + forcedIps;
			command = command + "  " + monitorid + "_" + collectionTime;
			command = command + "  " + xmlRequest;

			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] final commands are  " + command);
			long timeoutForScript = 32000; //No I18N
			// Same script timeout rule as the other Docker path: 32000 ms, or (loadTimeout + 6) *
			// 1000 above 30 seconds.
			if (loadTimeout > 30) {
				timeoutForScript = (loadTimeout+6) * 1000;
			}

			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] timeout for docker script  = " + timeoutForScript);
			
			CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorid, true);
			cmdExe.executeTask();
			
			fileName = cmdExe.getFileName();
			
			dockerEndTime = System.currentTimeMillis();
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] datacollection finished from the docker ="
					+ " filename is " + fileName + "  Total execution time is - " +(dockerEndTime - dockerStartTime) + " ms");
			
		} catch (Exception e) {
			dockerEndTime = System.currentTimeMillis();
			e.printStackTrace();
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "]exception in getPageSpeedOutPut= " + e.getMessage()+ "  Total execution time is - " +(dockerEndTime - dockerStartTime) + " ms");
		} finally {
			// The executor's output file is removed from cmdFilePath only when a name was
			// obtained.
			if (!fileName.isEmpty())
			{
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] going to delete cmd text file ==> " + (cmdFilePath + fileName));
				deleteFile(cmdFilePath + fileName);
			}
		}
	}

}
