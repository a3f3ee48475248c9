/*
 * Runs one browser-driven page collection per call to startDatacollection and returns a map whose
 * "xmlResponse" entry is the result XML. The config Hashtable is copied into instance fields, then
 * exactly one of four runners is chosen: PuppeteerQueueManager with a lock wait, QueueManager with
 * a polling wait plus optional browser migration and switch retries, a DockerDriver container run
 * by RealBrowserExecutorPool, or a local socket that exchanges serialized objects. The returned
 * map is then post-processed: availability is recomputed from custom up-status codes, files are
 * uploaded through storeFileInDFS, attributes are injected into the XML, and link checks run
 * through linkValidationCheck and headersCheck. Static maps and counters are shared by all
 * instances, and the class-load flags come from readProperty.
 */
package com.calvodex.eum.wpa.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.ServerCommunicationService;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.EventStatus;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.StatusManager;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;
import com.calvodex.eum.wpa.PuppeteerQueueManager;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly every instance field is per-collection state written by startDatacollection and later
 * read by getResponseInMap, the XML builders, storeFileInDFS and setRBMConsoleMetrics, so one
 * instance carries the data of a single collection.
 */
public class GeckoDataCollector implements DiscoveryInterface {
    private Logger logger = Logger.getLogger("HOMEPAGE");
    String module = "HOMEPAGE";
    /**
     * Incremented under the class lock at the start of startDatacollection and decremented under
     * the same lock on the normal return and in each catch branch, so it counts collections
     * currently inside the method.
     */
    public static int wpaCount = 0; //Global count of data collections in progress
    private String osname = System.getProperty("os.name");
    /**
     * This field and the scalar fields after it keep their defaults unless the config or the
     * response overwrites them, and getScreenShotResponseInXml substitutes them into the fallback
     * XML.
     */
    private String monitorid = "";
    private String queueId = "";
    private String url;
    private int availability = 0;
    private int errorcode = 0;
    private int pollstatus = 0;
    private long contentlength = 0;
    private String contenttype = "";
    private long response_time = 0;
    private Hashtable dfsProps;
    private boolean isLighthouse = false;
    private static boolean isLighthouseEnabled = false;
    private static boolean changeRBMToLatest = false;
    private static boolean changeBrowserVersion = false;
    private String collectionTime = "0";
    private String locationId = "";
    private String postURL = "";
    private String apiKey = "";
    private String clusterName = "";
    String userid = "";
    boolean isRemote = false;
    boolean isFromAgent = false;
    /**
     * A single map is reused for every fallback result: getResponseInMap overwrites its
     * "xmlResponse" entry each time and returns the same object.
     */
    private HashMap<String, String> outputMap = new HashMap<String, String>();
    /**
     * Defaults to "100:399". The up-status rewrite in startDatacollection runs only when the value
     * differs from both "100:399" and "<400", so either default leaves availability as the runner
     * reported it.
     */
    private String upStatusCodes = "100:399";
    private boolean isFireBug = false;
    /**
     * Starts as an empty map, so the Docker-port failure branch and the socket-error branch can
     * write into it or leave it as is. Each runner replaces it with its own result, and the
     * finally block substitutes the fallback map when it is null.
     */
    Map response = new HashMap();
    /**
     * These static statistics are overwritten or accumulated from keys in each response
     * ("avgFireFoxTime", "noOfPlayBack", "firefoxInstanceErrorCount", "wpaProfileCreationTime")
     * after post-processing.
     */
    public static int fireFoxAvg = 0;
    public static int noOfPlayBack = 0;
    public static int lastPlayBackCount = 0;
    public static AtomicInteger instanceCreationErrorCount = new AtomicInteger();
    public static AtomicLong wpaProfileCreationTime = new AtomicLong();

    private static boolean isNewPhantom = Boolean.FALSE;
    static boolean enableBrowserVersionSwitching = Boolean.FALSE;
    /**
     * Static initializers run in textual order, and readProperty also assigns isLighthouseEnabled,
     * changeRBMToLatest, changeBrowserVersion, isNewPhantom and enableBrowserVersionSwitching.
     * Those fields are declared earlier, so their own initializers have already run and do not
     * overwrite the values read from the file. A static field declared below this line with an
     * initializer would reset whatever readProperty set.
     */
    private static boolean isPhantom = readProperty();

    private boolean usePuppeteer = Boolean.FALSE;

    /**
     * Probe-only maps keyed by monitor id. probeProps holds "takeScreenShot" or
     * "doNotTakeScreenShot" from the last collection's poller availability, dailySSProps holds the
     * time of the last full screenshot, and monitorCurrentStatus holds 1 or 0 to send as
     * "currentstatus" next time.
     */
    public static Hashtable<String, String> probeProps = new Hashtable<>();
    public static Hashtable<String, Long> dailySSProps = new Hashtable<>();
    public static Hashtable<String, Integer> monitorCurrentStatus = new Hashtable<>();
    /**
     * Equals 86,400,000 ms. The product fits in an int, so the int arithmetic does not overflow
     * before it is widened to long.
     */
    public static long dayInMilliSec = 1000 * 60 * 60 * 24;

    /**
     * Number of form fields in a DFS upload: 8 on a probe, to make room for FROM_POLLER.
     */
    private int size = ObjectHolder.isProbe() ? 8 : 7;

    /**
     * These accumulators are filled by linkValidationCheck and headersCheck during one collection,
     * then serialized as JSON into the lnk_val attribute and read by the lnk_data decision that
     * follows.
     */
    private boolean isLinkValidationRequired = Boolean.FALSE;
    private String linkValidationConfig = "";
    private JSONArray urlMismatch = new JSONArray();
    private JSONArray missingHeader = new JSONArray();
    private JSONArray headerValuesMismatch = new JSONArray();
    private JSONArray failedUrl = new JSONArray();
    private boolean isPollNow = Boolean.FALSE;

    /**
     * Selects the runner: DC_PHANTOM lets the Puppeteer branch run when isPhantom is set, and
     * DC_WPA forces the QueueManager, Docker or socket branches.
     */
    private static final int DC_PHANTOM = 1;
    private static final int DC_WPA = 2;
    private boolean isScreenShotDc = false;

    /**
     * Stays -1 unless the response carries "wtinq". It is always written into the RESULTS tag,
     * while the two fields after it are set only when the docker timing attributes yield
     * non-negative differences.
     */
    private int wtinq = -1;
    private int wtindr = -1;
    private int wtinbr = -1;

    /**
     * Taken from the "bv" config key and normalized in startDatacollection. It decides the
     * fallback error code in getFireBugResponseInXml (at least 101 or not) and is written as the
     * bv attribute on the result.
     */
    private int browserVersion = 101;
    private int browserType = 1;
    private boolean storeLinkData = Boolean.TRUE;
    /**
     * Parsed from "currentstatus". A value of 1 is what lets a failed or content-check result keep
     * its URLDETAILS block when lnk_data is "false".
     */
    private int previousStatus = 1;

    public static boolean isBrowserPropRead = false;
    /**
     * Set by setAvailableBrowserVersion when it finds a candidate browser. The second flag becomes
     * true only when the retry with that browser succeeds, and it adds browserSwitched="true" to
     * the XML.
     */
    public boolean isBrowserVersionSwitched = Boolean.FALSE;
    public boolean isResponseCapturedAfterBrowserVersionSwitched = Boolean.FALSE;
    private int switchedBrowserType;
    private int switchedBrowserVersion = 101;
    /**
     * Name/value pairs collected during migration. They are emitted as UPDATE-CONFIG child nodes,
     * either injected before </RESULTS> in a real response or appended by the fallback XML
     * builders.
     */
    private LinkedList<Pair<String, String>> updateConfig = new LinkedList<>();

    /**
     * Pipe-delimited so that a whole-code lookup is a plain contains of "|code|". For example,
     * 5301 matches "|5301|", while 530 finds no "|530|" and is not treated as a skip code even
     * though it is a prefix of several entries. Repeated entries do not change the result.
     */
    private static String skippingRetriesForErrorcode = "|5314|5306|5404|5405|5406|5399|5301|5301|5302|5303|5304|5305|5306|5307|5308|5309|5310|5311|5312|5208|5203|5105|5603|5114|9011|9012|";
    /**
     * Indexed by browser type: setAvailableBrowserVersion reads the entries for types 1 to 3 and
     * takes the first element of each sorted set. It is filled by
     * RealBrowserUtil.getAvailableBrowserVersion the first time a switch is attempted.
     */
    public static List<SortedSet<Integer>> availableBrowserVersions;

	static {
		// Runs after readProperty because this block comes after the isPhantom initializer, so
		// enableBrowserVersionSwitching already holds the value from geckoprops.conf.
		if (enableBrowserVersionSwitching && (ObjectHolder.isProbe() || RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent)) {
			RealBrowserUtil.initializeBrowserSwitching("HOMEPAGE");
		}
	}


    /**
     * Concatenates every line with the line breaks dropped, so a file containing "a", newline, "b"
     * returns "ab". A read error is logged and whatever was read so far is returned. Only the
     * underlying FileInputStream is closed.
     */
    public String readfile(File file) {

        InputStream is = null;
        BufferedReader br = null;
        StringBuilder pageSpeedOutPut = new StringBuilder();
        try {
            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = br.readLine()) != null) {
                pageSpeedOutPut.append(line);
            }
        } catch (Exception e) {
            EUMLog.log(module,"Error while reading CMDexec file  =" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    EUMLog.log(module,"Exception in CmdProcess while closing stream - " + e);
                    EUMLog.log(module,Util.getStackTrace(e));
                }
            }
        }

        return pageSpeedOutPut.toString();
    }

    /**
     * Checks if any InetAddress is an IPv6 address.
     * @param addresses  InetAddress array for IP addresses of particular IP type.
     * @return  true if any IPv6 address present.
     */
    public static boolean isIPv6Addresses(InetAddress[] addresses) {
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet6Address) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any InetAddress is an IPv4 address.
     * @param addresses  InetAddress array for IP addresses of particular IP type.
     * @return  true if any IPv4 address present.
     */
    public static boolean isIPv4Addresses(InetAddress[] addresses) {
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet4Address) {
                return true;
            }
        }
        return false;
    }

    //not implemented.
    @Override
    public HashMap discover(Hashtable config) {
        return null;
    }

    @Override
    public HashMap startDatacollection(Hashtable config) {
        if(ObjectHolder.isProbe()){
            // With log=1 on a probe, the config is logged from a copy with the "api" entry
            // removed, so the API key stays out of the log and the live config is untouched.
            int log = Util.parseInt(Util.getProperty(config, "log", null), 0);
            if(log==1) {
                Hashtable logConfig = new Hashtable(config);
                logConfig.remove("api");
                EUMLog.log(module,"Gecko DC Config : " + logConfig);
            }
        }
        // This local copy shadows the static flag, so clearing it below for an old browser version
        // affects only this call and not later collections.
        Boolean changeRBMToLatest = GeckoDataCollector.changeRBMToLatest;
        long starttime = System.currentTimeMillis();
        // The start time goes into the config before the runner gets it. The local starttime is
        // also used for the remaining-time budgets of the migration and switch retries.
        config.put("startTime", starttime);
        try {
            synchronized (GeckoDataCollector.class) { wpaCount++; }
            if (config == null || config.isEmpty()) {
                return getResponseInMap();
            }

            if (config.containsKey("a")) {
                url = (String) config.get("a");
            }

            try {
                // The lnk_val value is URL-decoded as UTF-8. Any decoding error is swallowed,
                // which leaves isLinkValidationRequired false, so validation is skipped rather
                // than failing the collection.
                if (config.containsKey("lnk_val")) {
                    String linkValidationConfig = URLDecoder.decode(Util.trim((String) config.get("lnk_val")), StandardCharsets.UTF_8.name());
                    if (linkValidationConfig != null && !linkValidationConfig.isEmpty()) {
                        isLinkValidationRequired = Boolean.TRUE;
                        this.linkValidationConfig = new String(linkValidationConfig);
                    }
                }
            } catch (Exception e) {}

            upStatusCodes = Util.getProperty(config, "upStatusCodes", upStatusCodes);
            // A blank up-status setting falls back to the default, which also disables the custom
            // up-status rewrite later.
            if (upStatusCodes == null || upStatusCodes.trim().isEmpty()) {
                upStatusCodes = "100:399";
            }

            // "mt" defaults to SCREENSHOT and "rmt" defaults to URL. If either is HOMEPAGE,
            // isFireBug is set, which makes the fallback XML RESULTS-rooted instead of DC-rooted.
            String monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
            String recvdMonitorType = Util.getProperty(config, "rmt", "URL");

            // A non-numeric currentstatus throws NumberFormatException here, which the outer catch
            // turns into DC_EXCEPTION_ERR.
            previousStatus = Integer.parseInt(Util.getProperty(config, "currentstatus", String.valueOf(1)));

            if (monitorType.equals("HOMEPAGE") || recvdMonitorType.equals("HOMEPAGE")) {
                isFireBug = Boolean.TRUE;
            }


            Object typeobj = config.get("mid");

            if (typeobj != null) {
                monitorid = typeobj.toString();
            }

            typeobj = config.get("ct");
            if (typeobj != null) {
                collectionTime = typeobj.toString();
            }

            Object locationobj = config.get("locid");
            if (locationobj != null) {
                locationId = locationobj.toString();
            }
            Object posturlobj = config.get("postUrl");
            if (posturlobj != null) {
                postURL = posturlobj.toString();
            }

            Object apiobj = config.get("api");
            if (apiobj != null) {
                apiKey = apiobj.toString();
            }


            Object clusterObj = config.get("s247CN");
            if (clusterObj != null) {
                clusterName = clusterObj.toString();
            }

            Object userobj = config.get("uid");
            if (userobj != null) {
                userid = userobj.toString();
            }

            Integer asyncMode = Util.parseInt(Util.getProperty(config, "async_dc_mode", null), 0);
            // Screenshot throttling for HOMEPAGE on a probe. The first time a monitor is seen it
            // gets a full screenshot and lighthouse run, and the time is recorded. After that,
            // storeHtmlResp follows the last poller availability, and screenshot plus lighthouse
            // happen at most once per dayInMilliSec. For example, with the last stamp at T, a
            // collection at T+23h gets screenshotDC false, and one at T+24h gets true and moves
            // the stamp.
            if (ObjectHolder.isProbe() && monitorType.equals("HOMEPAGE")) {
                config.put("isProbe","true");
                size = 8;
                if(probeProps.get(monitorid)!=null) {
                    if (probeProps.get(monitorid).contains("doNotTakeScreenShot")) {
                        config.put("storeHtmlResp", "false");
                        config.put("screenshotDC", "false");
                    } else {
                        config.put("storeHtmlResp", "true");
                    }
                    // Within this class, probeProps gains an entry only on this same probe
                    // HOMEPAGE path, which stamps dailySSProps first, so this lookup finds a
                    // stored time.
                    if(System.currentTimeMillis()-dailySSProps.get(monitorid)>=dayInMilliSec){
                        config.put("screenshotDC", "true");
                        config.put("isLighthouse", "true");
                        dailySSProps.put(monitorid,System.currentTimeMillis());
                    } else {
                        config.put("screenshotDC", "false");
                        config.put("isLighthouse", "false");
                    }
                } else {
                    config.put("storeHtmlResp", "true");
                    config.put("screenshotDC", "true");
                    config.put("isLighthouse", "true");
                    dailySSProps.put(monitorid,System.currentTimeMillis());
                }
                // pollnow=true forces a lighthouse run and the pollNow flag even inside the
                // 24-hour window.
                if (config.get("pollnow")!=null && Boolean.parseBoolean(config.get("pollnow").toString())) {
                    config.put("isLighthouse", "true");
                    config.put("pollNow", "true");
                }
                // The status sent to the runner is the one recorded from the previous probe
                // collection, or 1 when none exists yet.
                if(monitorCurrentStatus.get(monitorid)!=null) {
                    config.put("currentstatus",String.valueOf(monitorCurrentStatus.get(monitorid)));
                } else {
                    config.put("currentstatus", "1");
                }
            }
            Long geckoStartTime = System.currentTimeMillis();
            // pollNow and screenshotDC fall back to the current field values when the keys are
            // absent. The class-wide lighthouse switch from geckoprops.conf overrides any
            // per-request isLighthouse.
            isPollNow = Util.getBooleanValue(Util.getProperty(config, "pollNow", null), isPollNow);
            isScreenShotDc = Util.getBooleanValue(Util.getProperty(config, "screenshotDC", null), isScreenShotDc);
            Object lgObj = config.get("isLighthouse");
            if (lgObj != null) {
                isLighthouse = Boolean.parseBoolean(lgObj.toString());
            }
            if (!isLighthouseEnabled) {
                config.put("isLighthouse", "false");
                isLighthouse = false;
            }

            if (isPollNow) {
                config.put("pollNow", "true");
            }

            isRemote = Boolean.valueOf((String) config.get("isRemoteAgent"));
            Object fromToolsObj = config.get("fromTools");
            Object isRecheckObj = config.get("retry");
            // Only the exact text "true" counts, so "TRUE" or "yes" leaves fromTools and isRecheck
            // false.
            boolean fromTools = (fromToolsObj == null || !fromToolsObj.toString().equals("true")) ? false : true;

            // toolsVersion equal to "2" turns the request into a normal screenshot collection:
            // fromTools is cleared, so its file is uploaded and it is queued as a scheduled
            // request.
            boolean toolsVersion2 = BooleanUtils.toBoolean((String) config.get("toolsVersion"), "2", null);
            boolean isRecheck = (isRecheckObj == null || !isRecheckObj.toString().equals("true")) ? false : true;

            usePuppeteer = Util.getBooleanValue(Util.getProperty(config, "usePuptr", null), usePuppeteer);
            int doSsDc = DC_PHANTOM;
            // DC_WPA is chosen by default only when Puppeteer is off, the monitor type is neither
            // HOMEPAGE nor URL-SEQ, and use_ipv6 is true.
            if (!usePuppeteer && !"HOMEPAGE".equals(monitorType) && !"URL-SEQ".equals(monitorType) &&
                    Util.getBooleanValue(Util.getProperty(config, "use_ipv6", null), false)) {
                doSsDc = DC_WPA;
            }

            if(toolsVersion2) {
                config.put("screenshotDC", "true");
                config.put("fromTools", "false");
                fromTools = false;
            }

            QueueManager queue = null;
            EUMLog.log(module,monitorid+"isPhantom :" + isPhantom + ", isNewPhantom :" + isNewPhantom + ", usePuppeteer : " + usePuppeteer + ", doSsDc:" + doSsDc + ", monitorType :  " + monitorType);
            // A TLSv1.3 request also forces the WPA runner, and an explicit doSsDc key in the
            // config overrides both rules.
            if(config.containsKey("ssl_protocol") && Util.getProperty(config, "ssl_protocol", "").equals("TLSv1.3")) {
                doSsDc = DC_WPA;
            }
            doSsDc = Util.parseInt(String.valueOf(config.get("doSsDc")), doSsDc);
            // Normalization is by substring. A bv of 120 or 125, or any value whose digits contain
            // "125" or "120", becomes 125, and one containing "145" becomes 145. The
            // changeBrowserVersion flag forces 125 regardless of the bv value. The normalized
            // value is written back into the config for the runner.
            browserVersion = Integer.parseInt(Util.getProperty(config, "bv", "101"));
            if(changeBrowserVersion == true || String.valueOf(browserVersion).contains("125") || String.valueOf(browserVersion).contains("120")){
                browserVersion = 125;
                config.put("bv", browserVersion);
            }
            else if (String.valueOf(browserVersion).contains("145")){
            	browserVersion = 145;
            	config.put("bv", browserVersion);
            }

            browserType = Integer.parseInt(Util.getProperty(config, "bt", "1"));
            if (!config.containsKey("bv")) {
                config.put("bv", browserVersion);
            }
            if (!config.containsKey("bt")) {
                config.put("bt", browserType);
            }
            // The order matters: the local flag is cleared for probes below 125 before it is
            // copied into the config, but cleared for old versions without the queue manager only
            // after the copy. For example, a non-probe with the queue manager off and bv 90 sends
            // changeRBMToLatest=true in the config, while the local false routes the call to the
            // socket runner.
            if (ObjectHolder.isProbe() && browserVersion < 125) {
                changeRBMToLatest = Boolean.FALSE;
            }
            if(changeRBMToLatest) {
                config.put("changeRBMToLatest",changeRBMToLatest);
            }
            if(!Constants.useQueueManagerForRealBrowser && browserVersion < 101) {
                changeRBMToLatest = Boolean.FALSE;
            }
            // Puppeteer handles only SCREENSHOT, URL and URL-SEQ, either when usePuptr is set or
            // when isPhantom is on and no rule picked WPA. HOMEPAGE always takes the else branch.
            if ((usePuppeteer || (isPhantom && doSsDc == DC_PHANTOM)) && (monitorType != null && !monitorType.isEmpty()) && (monitorType.equals("SCREENSHOT") || monitorType.equals("URL") || monitorType.equals("URL-SEQ"))) {
                // A particular user-agent value forces tools reporting, which later skips the file
                // upload.
                if (config.get("ua") != null && config.get("ua").equals("Site24x7 Tools")) {
                    fromTools = Boolean.TRUE;//force tools reporting
                }
                // dctimeout values under 500 are taken as seconds, so 180 becomes 180000 ms. A
                // missing value gives 200000 ms.
                int timeout = Util.parseInt(Util.getProperty(config, "dctimeout", null), 200000);
                if(timeout < 500){
                    timeout *= 1000;
                }
                EUMLog.log(module,"[" + monitorid + "] Puppeteer DC is called for monitorType :" + monitorType + ", in PuppeteerRequestHandler via QueueManager");
                // The lock object travels inside the config so PuppeteerQueueManager can notify
                // this thread. wait returns on notify or after the timeout, and the response is
                // then fetched by monitor id in either case.
                Object lock = new Object();
                PuppeteerQueueManager pupQueueManager = PuppeteerQueueManager.getInstance();
                config.put("responseLock", lock);
                pupQueueManager.processRequest(config);
                long start = System.currentTimeMillis();
                try {
                    synchronized (lock) {
                        EUMLog.log(module,"Waiting to receive response : " + timeout);
                        lock.wait(timeout);
                    }
                } catch (InterruptedException e) {
                    EUMLog.log(module,"[" + monitorid + "] InterruptedException occured on response object lock " + e);
                }
                EUMLog.log(module,"Time Taken to receive response : " + (System.currentTimeMillis() - start));
                response = pupQueueManager.getResponse(monitorid);

            } else {
                if (Constants.useQueueManagerForRealBrowser) {
                    // In async mode the queue key also carries the location and collection time,
                    // for example mid 12, locid 3 and ct 99 give "12_3_99", so overlapping
                    // collections of the same monitor get separate queue entries.
                    queueId = (asyncMode > 0) ? monitorid + "_" + locationId + "_" + collectionTime : monitorid;

                    if (!queueId.equals(monitorid)) {
                        config.put("queueId", queueId);
                    }
                    queue = QueueManager.getInstance();
                    if (isRecheck) {
                        EUMLog.log(module,"[" + queueId + "] :GDC:RECHECK:queue.getInProgressIDVec=" + queue.getInProgressIDVec() + " , queue.getCrashedUrls=" + queue.getCrashedUrls());
                    }

                    EUMLog.log(module,"[" + monitorid + "_" + locationId + "] : GD Stats - Time taken from starting of Gecko DC to before adding in Queue" + (System.currentTimeMillis() - starttime) + "ms");

					/*
					 *(queue.isRequestComplete(queueId) -> Check For Already Running.
					 *(queue.getCrashedUrls().contains(queueId) ) -> Check For WebPageService Crashed URLS
					 *(queue.getInProgressIDVec().contains(queueId)) -> Check For AlreadyInProgress
					 */
                    if (fromTools || isRecheck) {
                        if (!queue.isRequestComplete(queueId) && !queue.getCrashedUrls().contains(queueId) && !queue.getInProgressIDVec().contains(queueId)) {
                            EUMLog.log(module,"[" + queueId + "] : Request from Tools=" + fromTools + ":isRecheck=" + isRecheck);

                            queue.processToolsRequest(config);
                        } else {
                            EUMLog.log(module,"[" + queueId + "] : Tools/Recheck request not added to queue. Req Comp state=" + queue.isRequestComplete(queueId) + "is CrashedUrl" + queue.getCrashedUrls().contains(queueId));
                        }

                    } else {
                        if (!queue.isRequestComplete(queueId) && !queue.getCrashedUrls().contains(queueId) && !queue.getInProgressIDVec().contains(queueId)) {
                            // Preemptive blocking is checked only on non-probes and only when
                            // avgDcTime is supplied. An exception with the message
                            // DC_PREEMPTIVE_BLOCK reaching the outer catch becomes that error
                            // code.
                            if (!ObjectHolder.isProbe() && RealBrowserDataCollector.preemptiveBlockingEnabled && config.containsKey("avgDcTime")) {
                                int wpaDcTimeout = Integer.parseInt(Util.getProperty(config, "t", "440"));
                                RealBrowserDataCollector.checkPreemptiveDCBlock(config, monitorid, collectionTime, wpaDcTimeout, RealBrowserDataCollector.avgQueueWaitTimeWPA.get(), RealBrowserDataCollector.avgDockerWaitTimeWPA.get(), module);
                            }
                            EUMLog.log(module,"[" + queueId + "] : Request from schedule=" + fromTools);
                            StatusManager.fireEvent(EventStatus.STARTING_BROWSER_AGENT);
                            queue.processRequest(config);
                        } else {
                            EUMLog.log(module,"[" + queueId + "] Request complete state while processing is " + queue.isRequestComplete(queueId));
                            EUMLog.log(module,"[" + queueId + "] Crashed URL's vec while processing request is " + queue.getCrashedUrls());
                        }
                    }

                    // The wait budget comes from "t" (default 440), or from retryDelay (default
                    // 200) on rechecks. Anything under 200 is raised to 250, and counter is the
                    // budget divided by 5: 440 gives 88, 200 gives 40 and 150 gives 50.
                    int timeout = Integer.parseInt(Util.getProperty(config, "t", "440"));
                    if (isRecheck) {
                        timeout = Integer.parseInt(Util.getProperty(config, "retryDelay", "200"));
                    }
                    EUMLog.log(module,"[" + queueId + "] GDC: timeout =" + timeout + " is Probe " + ObjectHolder.isProbe());
                    //minimum wait time
                    if (timeout < 200) timeout = 250;
                    int counter = timeout / 5;
                    EUMLog.log(module,"[" + queueId + "] DC Check counter is " + counter);
                    response = RealBrowserUtil.waitForDataCollectionToFinish(module, "HOMEPAGE", monitorid + "_" + collectionTime, queueId, counter, queue, false);
                    if(ObjectHolder.isProbe()) {
                        boolean migrationApproved = false;
                        String preferedBrowserVersion = "101";
                        // Remaining budget for a migration run: the cast applies to the elapsed
                        // milliseconds before the division by 1000. For example, timeout 440 with
                        // 100500 ms elapsed gives 440 - 100 = 340.
                        int migrationDcTimeOut = timeout - ((int) (System.currentTimeMillis() - starttime) / 1000);
                        boolean isProbe = ObjectHolder.isProbe();
                        // Any recorded outcome for the monitor ("success", "failed" or
                        // "force-success") counts as done, so each monitor gets at most one
                        // migration attempt while that map keeps its entry.
                        Boolean migrationDCDone = ServerCommunicationService.monitorMigrationStatus.containsKey(monitorid);
                        if (ServerCommunicationService.browserMigrationEnabled && !migrationDCDone) {
                            RealBrowserUtil.fetchAllProbeDetails();
                            migrationApproved = RealBrowserUtil.isMigrationApprovedByAllPollers(monitorid);
                        } else if (ServerCommunicationService.forceBrowserMigrationEnabled && !migrationDCDone) {
                            migrationApproved = true;
                        }

                        if (migrationApproved) {
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] All Pollers approved for migrating " + monitorid);
                            Boolean skipMigration = false;
                            ArrayList<Integer> availableBrowserLists = new ArrayList<Integer>();
                            // The newest installed version is compared with the first three digits
                            // of the current one. For example, bv 1015 is trimmed to 101, and an
                            // installed list of [101, 125] gives 125 > 101, so 125 is preferred.
                            // An empty list leaves skipMigration false and the preferred version
                            // at "101".
                            if (RealBrowserDataCollector.isWindows) {
                                availableBrowserLists.addAll(RealBrowserUtil.installedBrowserListonWindows());
                            } else {
                                availableBrowserLists.addAll(RealBrowserUtil.installedBrowserList(ServerCommunicationService.browserDetails));
                            }
                            Collections.sort(availableBrowserLists);
                            String trimmedBv = ("" + browserVersion).length() > 3 ? ("" + browserVersion).substring(0, 3) : ("" + browserVersion);
                            if (!availableBrowserLists.isEmpty()) {
                                Integer latestBrowserVersionAvailable = availableBrowserLists.get(availableBrowserLists.size() - 1);
                                if (latestBrowserVersionAvailable > Integer.parseInt(trimmedBv)) {
                                    preferedBrowserVersion = String.valueOf(latestBrowserVersionAvailable);
                                } else {
                                    skipMigration = true;
                                }
                            }

                            if (!skipMigration) {
                                // Forced migration runs no extra collection. It records the new
                                // version as an UPDATE-CONFIG pair, marks the monitor
                                // "force-success", and updates the cached monitor config under a
                                // key built from the agent id, monitor type and monitor id.
                                if (isProbe && ServerCommunicationService.forceBrowserMigrationEnabled && !trimmedBv.equals(preferedBrowserVersion)) {
                                    EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Going to Force Migrate for " + monitorid + " : " + browserVersion + " -> " + preferedBrowserVersion);
                                    updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion));
                                    ServerCommunicationService.monitorMigrationStatus.put(monitorid, "force-success");
                                    String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___" + monitorType + "_" + monitorid;
                                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + key, "bv", "" + preferedBrowserVersion);
                                }

                                // Approval-based migration runs a second collection with the
                                // preferred version, within the remaining budget minus 5, through
                                // the same queue, and waits on it with its own counter.
                                if (isProbe && ServerCommunicationService.browserMigrationEnabled && !ServerCommunicationService.forceBrowserMigrationEnabled) {
                                    Map migrateResponse = null;
                                    int tempErrorCode = response.containsKey("errorCode") ? Integer.parseInt(String.valueOf(response.get("errorCode"))) : 0;
                                    if (!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)) {
                                        config.put("dctimeout", (migrationDcTimeOut - 5));
                                        config.put("bv", Integer.parseInt(preferedBrowserVersion));
                                        if (Integer.parseInt(preferedBrowserVersion) >= 101 && !Util.isWindows()) {
                                            config.put("changeRBMToLatest", Boolean.TRUE);
                                        } else {
                                            config.put("changeRBMToLatest", Boolean.FALSE);
                                        }
                                        try {
                                            queue.processRequest(config,true);
                                        } catch (Exception e) {
                                            // Wrapping in a RuntimeException sends a queueing
                                            // failure here to the outer catch instead of
                                            // continuing the migration.
                                            throw new RuntimeException(e);
                                        }
                                        migrateResponse = RealBrowserUtil.waitForDataCollectionToFinish(module, "HOMEPAGE", monitorid + "_" + collectionTime, queueId, (migrationDcTimeOut - 5) / 5, queue, true);
                                        if (migrateResponse != null) {
                                            Integer migrationErrorCode = null;
                                            String xmlResponse = migrateResponse != null && migrateResponse.get("xmlResponse") != null ?
                                                    migrateResponse.get("xmlResponse").toString().trim() : "";
                                            if (!xmlResponse.isEmpty()) {
                                                // The first error_code="digits" attribute in the
                                                // migrated XML decides the outcome. For example,
                                                // error_code = "5105" is in the skip list, so the
                                                // monitor is marked failed and the original response
                                                // is kept. A code of 0 fails the greater-than-zero
                                                // test, so the migrated response replaces the
                                                // original and the new version is cached.
                                                Matcher matcher = Pattern.compile("error_code\\s*=\\s*\"(\\d+)\"").matcher(xmlResponse);
                                                if (matcher.find()) {
                                                    try {
                                                        migrationErrorCode = Integer.parseInt(matcher.group(1));
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                            }

                                            if (migrationErrorCode != null) {
                                                tempErrorCode = Integer.parseInt(String.valueOf(migrationErrorCode));
                                                if (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) {
                                                    EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Skipping migrationDc response for error code " + migrationErrorCode.toString());
                                                    EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Migration failed " + migrationErrorCode.toString());
                                                    ServerCommunicationService.monitorMigrationStatus.put(monitorid, "failed");
                                                } else {
                                                    EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Going to update the new migrated response for the DC: " + migrationErrorCode.toString());
                                                    response = migrateResponse;
                                                    EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion + "After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
                                                    browserVersion = Integer.parseInt(preferedBrowserVersion);
                                                    String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___" + monitorType + "_" + monitorid;
                                                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + key, "bv", "" + browserVersion);
                                                    ServerCommunicationService.monitorMigrationStatus.put(monitorid, "success");
                                                    updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion));
                                                }
                                            } else {
                                                EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Migration failed: errorCode key missing from response");
                                                ServerCommunicationService.monitorMigrationStatus.put(monitorid, "failed");
                                            }
                                        } else {
                                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Migration failed: response was null");
                                            ServerCommunicationService.monitorMigrationStatus.put(monitorid, "failed");
                                        }
                                    }
                                }
                            }
                        } else {
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] All Pollers don't sync with browsers for migrating " + monitorid);
                            ServerCommunicationService.monitorMigrationStatus.put(monitorid, "failed");
                        }
                    }

                    // Browser switching runs at most once per monitor: only when switching is
                    // enabled, the monitor is not in alreadyBrowserSwitchedMonitors, and either
                    // this is a non-Windows probe or a non-probe that has the marker file.
                    if(!RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorid) && enableBrowserVersionSwitching && (ObjectHolder.isProbe() && !RealBrowserDataCollector.isWindows || !ObjectHolder.isProbe() && RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent)) {
                        try {
                            boolean isBrowserSwitchedRetryNeed = (response == null || (response.containsKey("errorcode") && RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorcode").toString()))));
                            // A switch retry starts only when more than half of the timeout
                            // remains. With timeout 440, 150 s elapsed leaves 290 > 220 and the
                            // retry runs, while 250 s elapsed leaves 190 and it does not.
                            int switchedDcTimeOut = timeout - ((int) (System.currentTimeMillis() - starttime) / 1000);
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Inside Browser Version Switching check new Dctime out is  " + switchedDcTimeOut);
                            if(isBrowserSwitchedRetryNeed && switchedDcTimeOut > (timeout/2)) {
                                setAvailableBrowserVersion();
                                EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] going to do Browser Switched Retry Needed -> isBrowserVersionSwitched =>" + isBrowserVersionSwitched);
                                // The attempt counter goes up even when setAvailableBrowserVersion
                                // finds no candidate and nothing is retried.
                                RealBrowserDataCollector.numberOfBrowserSwitches.incrementAndGet();
                                if (isBrowserVersionSwitched) {
                                    try {
                                        Map switchedResponse = null;
                                        if (!queue.isRequestComplete(monitorid) && !queue.getCrashedUrls().contains(monitorid) && !queue.getInProgressIDVec().contains(monitorid)) {
                                            config.put("t", (switchedDcTimeOut - 5));
                                            config.put("bt", switchedBrowserType);
                                            config.put("bv", switchedBrowserVersion);
                                            if(switchedBrowserVersion < 101) {
                                                config.put("changeRBMToLatest", Boolean.FALSE);
                                            } else {
                                                config.put("changeRBMToLatest", Boolean.TRUE);
                                            }
                                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] going to add monitor in the queue again with switched Browser versions -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
                                            queue.processRequest(config, true);
                                            switchedResponse = RealBrowserUtil.waitForDataCollectionToFinish(module, "HOMEPAGE", monitorid + "_" + collectionTime, queueId, (switchedDcTimeOut - 5) / 5, queue, true);
                                        }
                                        // The monitor is marked after one attempt whatever the
                                        // result, so a failed switch is not repeated on later
                                        // collections.
                                        RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorid);
                                        if (switchedResponse != null) {
                                            if (switchedResponse.containsKey("errorcode") && (!switchedResponse.containsKey("errorcode") || RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(switchedResponse.get("errorcode").toString())))) {
                                                EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Monitor is throwing error even after switching the browser version -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion + " Response => " + switchedResponse);
                                            } else {
                                                // On success the switched response replaces the
                                                // original, the type and version fields take the
                                                // switched values (so the bv attribute added later
                                                // reflects them), and on a probe the cache is
                                                // updated.
                                                RealBrowserDataCollector.numberOfSuccessfulBrowserSwitches.incrementAndGet();
                                                response = switchedResponse;
                                                EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion + "After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
                                                browserType = switchedBrowserType;
                                                browserVersion = switchedBrowserVersion;
                                                isResponseCapturedAfterBrowserVersionSwitched = Boolean.TRUE;
                                                if (ObjectHolder.isProbe()) {
                                                    String key = "s24x7+_" + ServerAgentConstants.getAgentUniqueID() + "___" + monitorType + "_" + monitorid;
                                                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(key, "bv", "" + browserVersion);
                                                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(key+monitorid, "bt", "" + browserType);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Exception while retrying with switched browser version " + e);
                                    }
                                }
                            }
                            // A collection that needed no retry also marks the monitor, so the
                            // switching check is skipped from then on.
                            if (!isBrowserSwitchedRetryNeed) {
                                RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorid);
                            }
                        } catch (Exception e) {
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Exception while trying to switch browser version " + e);
                        }
                    } else if (ObjectHolder.isProbe() && !RealBrowserDataCollector.isWindows){
                        try {
                            if (response == null || (response.containsKey("errorcode") && RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorcode").toString())))) {
                                int switchedDcTimeOut = timeout - ((int) (System.currentTimeMillis() - starttime) / 1000);
                                EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] This is valid case of Browser Switching but failed printing all the data for debug " + "- WPS Response " + response + " Present in Browser Switched Monitors " + RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorid) + " enableBrowserVersionSwitching " + enableBrowserVersionSwitching + " switchedDcTimeOut " + switchedDcTimeOut + " Available Browsers " + availableBrowserVersions + " Error code present " + (response != null && response.containsKey("errorcode")) + " Error Code " + (response != null && response.containsKey("errorcode") ? response.get("errorcode").toString() : "NA"));
                            }
                        } catch (Exception e) {
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] Exception while trying to debug browser switch data " + e);
                        }
                    }

                } else if (changeRBMToLatest) {
                    try {
                        String browserKey = Integer.toString(browserVersion);
                        Integer dockerPort = DockerDriver.getInstance().createContainerInstance(monitorid, collectionTime.toString(), browserKey);
                        if (dockerPort != null && !dockerPort.toString().isEmpty() && dockerPort.intValue() > 0) {
                            RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
                            config.put("dockerPort", dockerPort);
                            response = executorPool.execute(config);
                            DockerDriver.killDocker(dockerPort, monitorid, collectionTime.toString(), browserKey);
                        } else {
                            EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] : DC didn't happened due to unavailability of Docker Port " + dockerPort);
                            response.put("errorcode", Constants.RBM_DOCKER_SOCKET_NOT_AVAILABLE);
                            response.put("availability", false);
                            response.put("errorVariables", new HashMap<String, String>());
                            response.put("failedStepId", 0L);
                            response.put("failedActionId", 0);
                            response.put("failedURL", "");
                            response.put("reason", "Docker Socket Not Available");
                            response.put("steps", new ArrayList<String>());
                        }
                    } catch (Exception e) {
                        EUMLog.log(module,"[" + monitorid + "_" + collectionTime + "] : DC didn't happened due to exception while sending to Docker Port " + e);
                    }
                } else {
                    // The socket runner connects to localhost on port 9595 unless rbmprops.conf
                    // exists, is non-empty and gives a "port". A non-numeric port throws before
                    // the inner try and reaches the outer catch.
                    Socket socket = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    ObjectOutputStream objectOutputStream = null;
                    BufferedInputStream bufferedInputStream = null;
                    ObjectInputStream objectInputStream = null;
                    FileInputStream fileInputStream = null;

                    String serverDir = System.getProperty("eum.home");
                    int port = 9595;

                    File file = new File(serverDir + File.separator + "conf" + File.separator + "rbmprops.conf");
                    if (file.exists() && file.length() > 0) {
                        fileInputStream = new FileInputStream(file);
                        Properties rbmProps = new Properties();
                        rbmProps.load(fileInputStream);

                        String rbmPort = rbmProps.getProperty("port");
                        port = Integer.parseInt(rbmPort);
                    }

                    try {
                        socket = new Socket("localhost", port);
                        int timeout = 180000;
                        socket.setSoTimeout(timeout);
                        bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
                        objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                        // The whole config is Java-serialized, so every value in it must be
                        // Serializable or writeObject throws and the inner catch leaves the
                        // response as it was.
                        objectOutputStream.writeObject(config);
                        objectOutputStream.flush();

                        // Objects are read until a non-null map arrives, with a new
                        // ObjectInputStream over the socket stream on each pass. The 180-second
                        // socket timeout ends a stalled read with an exception.
                        do {
                            bufferedInputStream = new BufferedInputStream(socket.getInputStream());
                            objectInputStream = new ObjectInputStream(bufferedInputStream);
                            response = (Map) objectInputStream.readObject();
                        } while (response == null);
                        EUMLog.log(module,"[" + monitorid + "] Response received in RealBrowserWorker is " + response);

                    } catch (Exception e) {
                        String errMsg = "";
                        if (e.getMessage() != null) {
                            if (response == null) response = new HashMap();
                            errMsg = e.getMessage();
                        }
                    } finally {
                        try {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                            if (bufferedOutputStream != null) {
                                bufferedOutputStream.close();
                            }
                            if (objectOutputStream != null) {
                                objectOutputStream.close();
                            }
                            if (bufferedInputStream != null) {
                                bufferedInputStream.close();
                            }
                            if (objectInputStream != null) {
                                objectInputStream.close();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Records this result for the next probe HOMEPAGE collection: poller availability
                // false suppresses screenshots and sets the next currentstatus to 0.
                if (ObjectHolder.isProbe() && monitorType.equals("HOMEPAGE")) {
                    if (response.containsKey("pollerAvailabilty") && !Boolean.parseBoolean(response.get("pollerAvailabilty").toString())) {
                        probeProps.put(monitorid, "doNotTakeScreenShot");
                        monitorCurrentStatus.put(monitorid,0);
                    } else {
                        probeProps.put(monitorid, "takeScreenShot");
                        monitorCurrentStatus.put(monitorid,1);
                    }
                }

                try {
                    if (ObjectHolder.isProbe() && response.get("xmlResponse") != null) {
                        //inject UPDATE-CONFIG nodes inside the RESULTS node
                        String xml = response.get("xmlResponse").toString();
                        // UPDATE-CONFIG nodes are injected only when the XML ends exactly with
                        // "</RESULTS>", so a trailing newline or a DC root skips the injection.
                        // Names and values are XML-escaped here.
                        if (xml != null && xml.endsWith("</RESULTS>") && updateConfig != null && !updateConfig.isEmpty()) {
                            StringBuilder updateNodes = new StringBuilder();
                            for (Pair<String, String> configPair : updateConfig) {
                                updateNodes.append("\n    <UPDATE-CONFIG name=\"")
                                        .append(Util.escapeXML(configPair.getKey()))
                                        .append("\" value=\"")
                                        .append(Util.escapeXML(configPair.getValue()))
                                        .append("\"/>");
                            }
                            xml = xml.replace("</RESULTS>", updateNodes.toString() + "\n</RESULTS>");
                            response.put("xmlResponse", xml);
                        }
                    }
                } catch (Exception e) {
                    EUMLog.log(module,monitorid + " : Exception while injecting UPDATE-CONFIG details: " + e);
                }

                String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
                // The lighthouse JSON is zipped and uploaded through storeFileInDFS, which deletes
                // the zip in its finally block. A LIGHTHOUSE node with the returned ids goes
                // before </RESULTS>, and the JSON is deleted only if its canonical path lies under
                // LIGHTHOUSE_JSON_DIRECTORY.
                if (isLighthouse) {
                    try {
                        String respXml = (String) response.get("xmlResponse");
                        if (response.get("lighthouseFilname") != null) {
                            String lighthouseFilePath = (String) response.get("lighthouseFilname");
                            ArrayList<String> fileNames = new ArrayList<String>();
                            fileNames.add(lighthouseFilePath);
                            String lgZipFileName = imagesPath + "lighthouse_" + monitorid + "_" + locationId + "_" + collectionTime + ".zip";
                            if (Util.createZipFile(fileNames, lgZipFileName)) {
                                // An empty or non-numeric userid makes Long.valueOf throw. The
                                // catch below logs it, and the collection continues without the
                                // lighthouse node.
                                Hashtable lgProps = storeFileInDFS(lgZipFileName, "" + monitorid, apiKey, locationId, isRemote, config.get("ct").toString(), "https://" + Util.getProperty(config, "postUrl", "www.site24x7.com") + "/app/receivemultipartdata", Long.valueOf(userid));
                                if (lgProps != null && lgProps.get("dfsBlockId") != null) {
                                    String lgDfsId = lgProps.get("dfsBlockId").toString();
                                    String lgDfsFp = lgProps.get("dfsFilePath").toString();
                                    respXml = respXml.replace("</RESULTS>", "<LIGHTHOUSE dfsbid=\"" + lgDfsId + "\" dfsfp=\"" + lgDfsFp + "\"> \n</LIGHTHOUSE>\n </RESULTS>");
                                    response.put("xmlResponse", respXml);
                                }
                            }
                            EUMLog.log(module,"Going to delete lighthouse json File " + lighthouseFilePath);
                            File lgFile = new File(lighthouseFilePath);
                            if (lgFile.exists() && (lgFile.getCanonicalPath().startsWith(Constants.LIGHTHOUSE_JSON_DIRECTORY))) {
                                lgFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        EUMLog.log(module,"Exception while storing file in lighthouse " + Util.getStackTrace(e));
                    }
                }
            }
                // Post-processing order matters: screenshot pruning, the up-status rewrite, scalar
                // extraction, DFS upload and placeholder removal all read and rewrite the same
                // "xmlResponse" string.
                if (response != null) {
                    EUMLog.log(module,"[" + monitorid + "] : with lighthouse lgStartTime " + (geckoStartTime - System.currentTimeMillis()) + " lighthouse=" + isLighthouse + " Value of upStatusCodes - " + upStatusCodes);

                    String filename = null;
                    if (response.get("filename") != null) {
                        filename = (String) response.get("filename");
                    }

                    // storeScreenShot=false deletes the local zip or png and clears filename, so
                    // nothing is uploaded and only the placeholder cleanup below applies.
                    if (filename != null && (filename.endsWith(".zip") || filename.endsWith(".png"))) {
                        boolean storeScreenShot = Boolean.valueOf(Util.getProperty(config, "storeScreenShot", "true"));
                        if (storeScreenShot == false) {
                            deleteFile(filename);
                            EUMLog.log(module,"[" + monitorid + "] : " + filename + " removed from Response as storeScreenShot is False");
                            response.remove("filename");
                            filename = null;
                        }
                    }

                    // Custom up-status codes apply only to SCREENSHOT and URL. When
                    // Util.upStatusCodeCheck rejects a response code below 400, availability
                    // becomes "0" and the XML error_code becomes 1002. In every other case where
                    // availability changes, error_code is reset to 0.
                    if (("SCREENSHOT".equals(monitorType) || "URL".equals(monitorType)) && (upStatusCodes != null && !upStatusCodes.isEmpty()
                            && (!upStatusCodes.equals("100:399") && !upStatusCodes.equals("<400")))) {

                        EUMLog.log(module,"[" + monitorid + "] : isFireBug=" + isFireBug + " : UPSTATUS CODE TEST ::::::::: " + response + "\n");

                        String xmlResp = (String) response.get("xmlResponse");
                        String xmlResp_respCode = (String) response.get("responsecode");
                        String xmlResp_errorCode = (String) response.get("error_code");
                        String xmlResp_availability = (String) response.get("availability");

                        if (xmlResp_respCode != null && !xmlResp_respCode.equals("0") && !xmlResp_respCode.trim().equals("null")) {

                            boolean upStatusCodeCheck = Util.upStatusCodeCheck(Integer.parseInt(xmlResp_respCode), upStatusCodes);
                            String finalAvailability = upStatusCodeCheck ? "1" : "0";
                            EUMLog.log(module,"[" + monitorid + "] : upStatusCodeCheck=" + upStatusCodeCheck + "\n");

                            if (xmlResp_availability.equals(finalAvailability) == false) {
                                response.put("availability", finalAvailability);
                                // Replacement is textual and needs the XML to contain exactly
                                // availability="old", for example availability="1" becoming
                                // availability="0". Different quoting or spacing leaves the XML
                                // unchanged while the map entry still changes.
                                xmlResp = xmlResp.replace("availability=\"" + xmlResp_availability + "\"", "availability=\"" + finalAvailability + "\"");

                                if (finalAvailability.equals("0") && Integer.parseInt(xmlResp_respCode) < 400) {
                                    response.put("error_code", Constants.DC_UP_STATUS_CODE_ERROR);
                                    xmlResp = xmlResp.replace("error_code=\"" + xmlResp_errorCode + "\"", "error_code=\"1002\"");
                                } else {
                                    response.put("error_code", "0");
                                    xmlResp = xmlResp.replace("error_code=\"" + xmlResp_errorCode + "\"", "error_code=\"0\"");
                                }

                                if (response.get("headcontentlength") == null) {
                                    response.put("headcontentlength", Long.valueOf(-1));
                                }
                                EUMLog.log(module,"[" + monitorid + "] : Replacing xmlResponse - \n" + xmlResp + "\n");
                                response.put("xmlResponse", xmlResp);
                            }
                        }
                    }

                    // These scalars feed the fallback XML and setRBMConsoleMetrics. A non-numeric
                    // pollstatus throws and sends the call to the outer catch.
                    String pollStatusStr = (String) response.get("pollstatus");
                    if (response.get("errorcode") != null) {
                        errorcode = Util.parseInt(String.valueOf(response.get("errorcode")), errorcode);
                    }
                    if (pollStatusStr != null) {
                        pollstatus = Integer.parseInt(pollStatusStr);
                    }
                    if(response.get("avail") != null) {
                        availability = Util.parseInt(String.valueOf(response.get("availability")), availability);
                        EUMLog.log(module,"[" + monitorid + "] : " + filename + "homepageavailablity=" + availability + " & recheckScreenShotDC=" + response.get("avail").toString());
                    }
                    // For screenshot collections, an availability="1" anywhere in the XML forces
                    // the availability field to 1, which storeFileInDFS then uses to choose a
                    // 1-hour TTL.
                    if(isScreenShotDc && response.containsKey("xmlResponse") && response.get("xmlResponse").toString().contains("availability=\"1\"")) {
                        availability = 1;
                    }
                    try {
                        //drop the stored screenshot when the monitor is up
                        if("URL".equals(recvdMonitorType) && response.get("availability") != null && (!Util.getBooleanValue(String.valueOf(response.get("ishtmlrcareqd")), false) || (!Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), false)))) {
                            int availability = Util.parseInt(""+response.get("availability"), 1);
                            if (availability == 1 && filename != null && (filename.endsWith(".zip") || filename.endsWith(".png"))) {
                                boolean storeScreenShot = Boolean.valueOf(Util.getProperty(config, "storeScreenShot", "true"));
                                boolean recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", "true"));

                                if (storeScreenShot && recheckScreenShotDC) {
                                    deleteFile(filename);
                                    EUMLog.log(module,"[" + monitorid + "] : " + filename + " removed from Response as monitor is UP even StroeScreenShot=" + storeScreenShot + " & recheckScreenShotDC=" + recheckScreenShotDC);
                                    response.remove("filename");
                                    filename = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        EUMLog.log(module,"[" + monitorid + "] : Exception while delete DFS : " + Util.getStackTrace(e));
                    }

                    // A response without XML is replaced by the fallback map, which holds only
                    // "xmlResponse". Other keys such as "collectionTime" are lost, but the local
                    // filename still drives the upload below.
                    if (response.get("xmlResponse") == null) {
                        response = getResponseInMap();
                    }

                    // Tools requests never upload. The upload uses the response's collectionTime
                    // when present, otherwise the one from the config.
                    if (!fromTools && filename != null && !filename.isEmpty()) {
                        // upload file to DFS
                        String idcLocUrl = "https://" + Util.getProperty(config, "postUrl", "www.site24x7.com") + "/app/receivemultipartdata";
                        if (response.get("collectionTime") != null) {
                            String collTime = (String) response.get("collectionTime");
                            dfsProps = storeFileInDFS(filename, "" + monitorid, apiKey, locationId, isRemote, collTime, idcLocUrl, Long.valueOf(userid));
                        } else {
                            dfsProps = storeFileInDFS(filename, "" + monitorid, apiKey, locationId, isRemote, collectionTime, idcLocUrl, Long.valueOf(userid));
                        }
                        // On success the #dfsBlockId# and #dfsFilePath# placeholders are filled
                        // and the ids are also stored as map entries. A batch file also removes
                        // its siblings: for example, /tmp/zip_5.zip also deletes /tmp/hr_5.html,
                        // /tmp/ss_5.png and /tmp/stat_5.json.
                        if (dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null && response.get("xmlResponse") != null) {
                            String dfsResp = (String) response.get("xmlResponse");
                            dfsResp = Util.findReplace(dfsResp, "#dfsBlockId#", (String) dfsProps.get("dfsBlockId"));
                            response.put("dfsbid", (String) dfsProps.get("dfsBlockId"));
                            dfsResp = Util.findReplace(dfsResp, "#dfsFilePath#", (String) dfsProps.get("dfsFilePath"));
                            response.put("dfsfp", (String) dfsProps.get("dfsFilePath"));
                            response.put("xmlResponse", dfsResp);
                            EUMLog.log(module,monitorid + " : File(" + response.get("filename") + ") Stored in DFS(Block=" + (String) dfsProps.get("dfsBlockId") + ", FileName=" + (String) dfsProps.get("dfsFilePath") + ") , deleting Files from local");
                            deleteFile(filename); //removing zip file
                            if (filename.contains("zip_")) { // individual files of a batch
                                deleteFile(filename.replace("zip_", "hr_").replace(".zip", ".html")); //deleting html resp file
                                deleteFile(filename.replace("zip_", "ss_").replace(".zip", ".png")); //deleting screenshot file
                                deleteFile(filename.replace("zip_", "stat_").replace(".zip", ".json")); //deleting stats file
                            }
                        } else {
                            String dfsResp = (String) response.get("xmlResponse");
                            // On failure the placeholder attribute pair is removed only when it
                            // appears exactly as written and is followed by " availability".
                            dfsResp = Util.findReplace(dfsResp, "dfsbid=\"#dfsBlockId#\" dfsfp=\"#dfsFilePath#\" availability", " availability");
                            EUMLog.log(module,monitorid + " Failed so removing from response: File(" + response.get("filename"));
                            response.put("xmlResponse", dfsResp);
                        }

                    } else if (response.get("xmlResponse").toString().contains("dfsbid=\"#dfsBlockId#\" dfsfp=\"#dfsFilePath#\"")) {
                        EUMLog.log(module,monitorid + " : since there is no dfsfile vailable, going to remove from the response ");
                        String dfsResp = (String) response.get("xmlResponse");
                        dfsResp = Util.findReplace(dfsResp, "dfsbid=\"#dfsBlockId#\" dfsfp=\"#dfsFilePath#\"", " ");
                        response.put("xmlResponse", dfsResp);
                    }

                    // The casts expect Integer and Long values. Any other type throws
                    // ClassCastException and sends the call to the outer catch.
                    if (response.get("avgFireFoxTime") != null && response.get("noOfPlayBack") != null) {
                        fireFoxAvg = (Integer) response.get("avgFireFoxTime");
                        noOfPlayBack = (Integer) response.get("noOfPlayBack");
                    }

                    if (response.get("firefoxInstanceErrorCount") != null) {
                        instanceCreationErrorCount.addAndGet((Integer) response.get("firefoxInstanceErrorCount"));
                    }

                    if (response.get("wpaProfileCreationTime") != null) {
                        wpaProfileCreationTime.addAndGet((Long) response.get("wpaProfileCreationTime"));
                    }
                    if (isPollNow) {
                        // Only the first "<RESULTS " is rewritten, so a DC-rooted fallback XML is
                        // left unchanged. The same holds for every later attribute injection.
                        response.put("xmlResponse",((String) response.get("xmlResponse")).replaceFirst("<RESULTS ", "<RESULTS pollNow=\"true\" "));
                    }

                } else {
                    EUMLog.log(module,monitorid + " Response is null");
                    // With no response at all, a completed HOMEPAGE queue entry is used if there
                    // is one. Otherwise the result becomes the queue-full fallback.
                    if (monitorType != null && !monitorType.isEmpty() && monitorType.equals("HOMEPAGE") && queue.isRequestComplete(monitorid)) {
                        response = queue.getResponse(monitorid);
                    } else {
                        pollstatus = 0;
                        errorcode = Constants.DC_QUEUE_FULL;
                        response = getResponseInMap();
                    }
                }

                if (config.containsKey("jwt_token_refresh_time")) {
                    response = addAttributeToXmlResponse(response, "jwt_token_refresh_time", config.get("jwt_token_refresh_time").toString());
                }

                if (config.containsKey("jwt_issued_at_time")) {
                    response = addAttributeToXmlResponse(response, "jwt_issued_at_time", config.get("jwt_issued_at_time").toString());
                }

                // The docker and browser waits are differences between root attributes:
                // docinittime - docsttime and dcsttime - docinittime. For example, 1000, 4000 and
                // 9500 give 3000 ms and 5500 ms, so wtindr is 3 and wtinbr is 5. Either difference
                // below zero skips the stats.
                try {
                    if (response.containsKey("wtinq")) {
                        wtinq = Integer.parseInt(response.get("wtinq").toString());
                    }
                    Long dockerDiff = 0L;
                    Long browserDiff = 0L;
                    String newXMLResponse = response.get("xmlResponse").toString();

                    if(newXMLResponse != null && newXMLResponse.contains("dcsttime") && newXMLResponse.contains("docinittime") && newXMLResponse.contains("docsttime")) {
                        dockerDiff = Long.parseLong(getRootAttribute("docinittime", newXMLResponse.toString())) - Long.parseLong(getRootAttribute("docsttime",newXMLResponse.toString()));
                        browserDiff = Long.parseLong(getRootAttribute("dcsttime", newXMLResponse.toString())) - Long.parseLong(getRootAttribute("docinittime",newXMLResponse.toString()));

                        if(dockerDiff >= 0 && browserDiff >= 0){
                            RealBrowserDataCollector.browserWaitTimeWPA.getAndAdd(browserDiff);
                            RealBrowserDataCollector.dockerWaitTimeWPA.getAndAdd(dockerDiff);
                            RealBrowserDataCollector.homepageDockerBrowserDCCount.getAndIncrement();

                            wtindr = (int)(dockerDiff/1000);
                            wtinbr = (int)(browserDiff/1000);
                            String mapKey = "HOMEPAGE_" + browserType + "_" + browserVersion;
                            Util.updateDockerStatsMap(mapKey, dockerDiff, browserDiff);
                        } else {
                            // Negative differences point to clock skew, skip the metrics for this collection
                            EUMLog.log(module,monitorid + "_" + collectionTime + " : WPA docker metrics skipped - negative diff. dockerDiff=" + dockerDiff + "ms browserDiff=" + browserDiff + "ms (possible host/container clock skew)");
                        }
                    } else {
                        EUMLog.log(module,monitorid + "_" + collectionTime + " : WPA docker metrics skipped - timing attributes missing from XML response");
                    }
                    // The wait attributes and bv are written even when the metrics were skipped,
                    // with 0 for the docker and browser waits. The three raw timing attributes are
                    // then stripped.
                    newXMLResponse = newXMLResponse.replaceFirst("<RESULTS ", "<RESULTS wtinq=\"" + wtinq + "\" wtindr=\"" +  dockerDiff/1000  + "\" wtinbr=\""+ browserDiff/1000 +"\" ");
                    newXMLResponse = newXMLResponse.replaceFirst("<RESULTS ", "<RESULTS bv=\"" + browserVersion + "\" ");
                    newXMLResponse = newXMLResponse.replaceFirst("dcsttime=\"[0-9]+\"", "").replaceFirst("docinittime=\"[0-9]+\"", "").replaceFirst("docsttime=\"[0-9]+\"", "");
                    response.put("xmlResponse",newXMLResponse);
                } catch(Exception e){
                    EUMLog.log(module,monitorid + " : Exception while trying to collect WPS docker metrics " + e);
                }

                if(isResponseCapturedAfterBrowserVersionSwitched) {
                    String newXMLResponse = response.get("xmlResponse").toString();
                    newXMLResponse = newXMLResponse.replaceFirst("<RESULTS ", "<RESULTS browserSwitched=\"true\" ");
                    response.put("xmlResponse",newXMLResponse);
                }

                try {
                    // Only async mode 1 marks the result with disable_alert; other non-zero modes
                    // only change the queue key.
                    if (response != null && response.containsKey("xmlResponse") && asyncMode == 1) {
                        String newXMLResponse = response.get("xmlResponse").toString();
                        newXMLResponse = newXMLResponse.replaceFirst("<RESULTS ", "<RESULTS disable_alert=\"" + Boolean.TRUE + "\" ");
                        response.put("xmlResponse", newXMLResponse);
                    }
                } catch (Exception e) {
                    EUMLog.log(module,monitorid + " : Exception while trying to insert disable_alert " + e);
                }

                try {
                    // Children of URLDETAILS are grouped by their "a" attribute, so repeated URLs
                    // share one list. The four result arrays are then JSON-encoded and URL-encoded
                    // into a lnk_val attribute.
                    if(isLinkValidationRequired && response.get("xmlResponse") != null) {
                        final String responseInString = (String) response.get("xmlResponse");
                        HashMap<String, List<XMLNode>> responseUrlMap = new HashMap<>();
                        XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(responseInString.getBytes()));
                        XMLNode node = x.getRootNode();
                        XMLNode urlNode = node.getChildNode("URLDETAILS");
                        Vector childNodes = urlNode.getChildNodes();
                        for (int i=0; i< childNodes.size(); i++) {
                            XMLNode child = (XMLNode) childNodes.get(i);
                            String urlName = (String) child.getAttribute("a");
                            List<XMLNode> urlNodes = new ArrayList<>();
                            urlNodes.add(child);
                            if (responseUrlMap.containsKey(urlName)) {
                                responseUrlMap.get(urlName).add(child);
                            } else {
                                responseUrlMap.put(urlName, urlNodes);
                            }
                        }
                        JSONArray requestArray = new JSONArray(this.linkValidationConfig);
                        linkValidationCheck(requestArray, responseUrlMap);
                        JSONObject object = new JSONObject();
                        object.put("lnkMsmtch", urlMismatch);
                        object.put("msngHdr", missingHeader);
                        object.put("valMsmtch", headerValuesMismatch);
                        object.put("failedUrl", failedUrl);
                        String lnkValErr = URLEncoder.encode(Util.trim(object.toString()), StandardCharsets.UTF_8.name());
                        response.put("xmlResponse",responseInString.replaceFirst("<RESULTS ", "<RESULTS lnk_val=\"" + lnkValErr + "\" "));
                    }
                } catch (Exception e) {
                    EUMLog.log(module,monitorid + " : EXCEPTION IN CONETENT CHECK" + e);
                }

                try {
                    // With lnk_data "false", URLDETAILS is kept only when the previous status was
                    // 1 and this result is down, failed a content or regex check, or has any
                    // link-validation finding. For example, previousStatus 0 always strips it.
                    if(config.containsKey("lnk_data")) {
                        String linkDataVerify = (String) config.get("lnk_data");
                        if(linkDataVerify.equals("false")) {
                            storeLinkData = Boolean.FALSE;
                            if (response.get("xmlResponse") != null) {
                                String tempXmlResp = response.get("xmlResponse").toString();
                                storeLinkData = (previousStatus == 1 && (tempXmlResp.contains("availability=\"0\"") || tempXmlResp.contains("acontentcheck=\"true\"") || tempXmlResp.contains("ucontentcheck=\"true\"") || tempXmlResp.contains("regex_check=\"true\"") || !urlMismatch.isEmpty() || !missingHeader.isEmpty() || !headerValuesMismatch.isEmpty() || !failedUrl.isEmpty()))?Boolean.TRUE:storeLinkData;
                            }

                        }
                    }
                    if(response.get("xmlResponse")!=null && !storeLinkData) {
                        String newXMLResponse = (String)response.get("xmlResponse");
                        int startIndex = newXMLResponse.indexOf("<URLDETAILS>");
                        int endIndex = newXMLResponse.indexOf("</URLDETAILS>");
                        // If either tag is absent, indexOf gives -1 and substring throws. The
                        // catch logs it and the XML stays as it was.
                        newXMLResponse = newXMLResponse.substring(0,startIndex) + newXMLResponse.substring(endIndex+14);
                        response.put("xmlResponse", newXMLResponse);
                    }
                } catch (Exception e) {
                    EUMLog.log(module,monitorid + " : EXCEPTION WHILE TRYING TO REMOVE LINKS DATA " + e);
                }

                synchronized (GeckoDataCollector.class) { wpaCount--; }
                EUMLog.log(module, "[" + monitorid + "_" + collectionTime + "] : isFireBug=" + isFireBug + " : xmlresponse present = " + response.containsKey("xmlResponse") + " errorcode = " + response.getOrDefault("errorcode", Integer.valueOf(errorcode)) + " idcLocUrl = " + response.getOrDefault("idcLocUrl", "null") + " wtinq = " + response.getOrDefault("wtinq", Integer.valueOf(-1)));
                // The finally block still runs after this return. Reassigning response there does
                // not change the value already returned.
                return (HashMap) response;

        } catch (Exception e) {
            // Errors are mapped by exact message text: only "DC_QUEUE_FULL" and
            // "DC_PREEMPTIVE_BLOCK" get their own codes, and any other exception becomes
            // DC_EXCEPTION_ERR. Each branch builds the fallback XML from the current fields.
            if(e.getMessage()!=null && e.getMessage().equals("DC_QUEUE_FULL")) {
                    EUMLog.log(module,monitorid + " " + e.getMessage());
                    pollstatus = 0;
                    errorcode = Constants.DC_QUEUE_FULL;
                    synchronized (GeckoDataCollector.class) { wpaCount--; }
                    return getResponseInMap();
            } else if (e.getMessage() != null && e.getMessage().equals("DC_PREEMPTIVE_BLOCK")) {
                EUMLog.log(module,monitorid + " " + e.getMessage());
                pollstatus = 0;
                errorcode = Constants.DC_PREEMPTIVE_BLOCK;
                synchronized (GeckoDataCollector.class) { wpaCount--; }
                return getResponseInMap();
            }
            EUMLog.log(module, monitorid + "Exception in Gecko DC at time=" + collectionTime + Util.getStackTrace(e));
            errorcode = Constants.DC_EXCEPTION_ERR;
            synchronized (GeckoDataCollector.class) { wpaCount--; }
            return getResponseInMap();

        } finally {

            // The finally block runs on every exit. setRBMConsoleMetrics therefore sees the final
            // errorcode, including a code substituted while the fallback XML was built.
            EUMLog.log(module, "[" + monitorid + "_" + locationId + "] : GD Stats - Time taken in GeckoDataCollector for Data Collection" + (System.currentTimeMillis() - starttime) + "ms");
            if (response == null) {
                EUMLog.log(module,monitorid + ":GDC: In final");
                pollstatus = 0;
                errorcode = Constants.DC_QUEUE_FULL;
                response = getResponseInMap();
            }
            setRBMConsoleMetrics(starttime);
        }

    }

    /**
     * Inserts key="value" right after the first "<RESULTS " without escaping. For example, key a
     * and value 5 give <RESULTS a="5" .... A map without "xmlResponse" is returned unchanged.
     */
    private Map addAttributeToXmlResponse(Map response, String key, String value){
        Object xmlResponseObj = response.get("xmlResponse");
        if(xmlResponseObj != null){
            String xmlResponse = xmlResponseObj.toString();
            String updatedXmlResponse = xmlResponse.replaceFirst("<RESULTS ", "<RESULTS "+key+"=\""+value+"\" ");
            response.put("xmlResponse",updatedXmlResponse);
        }
        return response;
    }


    /**
     * Each request entry is [url, type, header name, value]. Type "2" checks request headers
     * ("req-hr") and type "3" checks response headers ("res-hr"). An empty name means a status
     * check that records [url, code] for every response code of 400 or more. A URL absent from the
     * map goes to urlMismatch.
     */
    private void linkValidationCheck(JSONArray requestArray, HashMap<String, List<XMLNode>> responseUrlMap) {
        for (int i=0; i<requestArray.length(); i++) {
            JSONArray eachRequest = requestArray.getJSONArray(i);
            String requestUrl = (String) eachRequest.get(0);
            String requestType = (String) eachRequest.get(1);
            String requestName = (String) eachRequest.get(2);
            String requestValue = (String) eachRequest.get(3);
            if (responseUrlMap.containsKey(requestUrl)) {
                try {
                    if (!requestName.isEmpty()) {
                        if (requestType.equals("2")) {
                            headersCheck(requestName, requestValue, "req-hr", responseUrlMap.get(requestUrl), requestUrl);
                        } else if (requestType.equals("3")) {
                            headersCheck(requestName, requestValue, "res-hr", responseUrlMap.get(requestUrl), requestUrl);
                        }
                    } else {
                        for (String url: responseUrlMap.keySet()) {
                            if (url != null && ((isRegex(requestUrl) && url.matches(requestUrl)) || url.equals(requestUrl))) {
                                List<XMLNode> responseObjects = responseUrlMap.get(url);
                                for (XMLNode xmlNode : responseObjects) {
                                    // A node without a numeric "rc" attribute throws here. The
                                    // catch below logs it, and the remaining checks for this entry
                                    // are skipped.
                                    int responseCode = Integer.parseInt((String) xmlNode.getAttribute("rc"));
                                    if (responseCode >= 400) {
                                        JSONArray array = new JSONArray();
                                        array.put(requestUrl).put(responseCode);
                                        failedUrl.put(array);
                                    }
                                }
                            }
                        }


                    }
                } catch (Exception invalidType) {
                    EUMLog.log(module,"Invalid type exception " + invalidType);
                }
            } else {
                EUMLog.log(module,"Url not found in response [configuredUrl: " + requestUrl);
                urlMismatch.put(requestUrl);
            }
        }
    }

    /**
     * A pattern is written as $[...] and must be longer than three characters: "$[a]" is a
     * pattern, while "$[]" and "a[b]" are not.
     */
    private boolean isRegex(String requestValue) {
        try {
            if (requestValue.length()<=3 || requestValue.charAt(0)!='$' || requestValue.charAt(1)!='[' || requestValue.charAt(requestValue.length()-1)!=']') {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first matching header decides the result. A match returns without recording anything. A
     * mismatch sets the flag, stops scanning that node and moves to the next node. After all
     * nodes, a mismatch is recorded in headerValuesMismatch, and a header that was never found is
     * recorded in missingHeader.
     */
    private void headersCheck(String requestParameterName, String requestParameterValue, String type, List<XMLNode> responseObjects, String requestUrl) {
        try {
            int valueMismatch = 0;
            for (XMLNode responseObject : responseObjects) {
                String values = (String) responseObject.getAttribute(type);
                // The prefilter looks for "name:" ignoring case, so a header written as
                // "Content-Type : x", with a space before the colon, is not seen and is reported
                // as missing.
                if (values.toLowerCase().contains((requestParameterName+":").toLowerCase())) {
                    // Headers are separated by "<br>" and split at the first colon only. For
                    // example, "Content-Type: text/html" gives the value "text/html", and a plain
                    // value "html" matches by contains. A pattern "$[text/.*]" must match the
                    // whole value.
                    String[] keyAndValue = values.split("<br>");
                    for (int i = 0; i < keyAndValue.length; i++) {
                        String[] eachKeyAndValue = keyAndValue[i].split(":",2);
                        String key = eachKeyAndValue[0].trim();
                        if (key.equalsIgnoreCase(requestParameterName)) {
                            String responseValue = eachKeyAndValue[1].trim();
                            if (isRegex(requestParameterValue)) {
                                String regexValue = requestParameterValue.substring(requestParameterValue.indexOf('[')+1, requestParameterValue.lastIndexOf(']'));
                                if (Pattern.matches(regexValue, responseValue)) {
                                    return;
                                }
                            } else if(responseValue.contains(requestParameterValue)) {
                                return;
                            }
                            valueMismatch = 1;
                            break;
                        }
                    }
                }
            }
            if (valueMismatch == 1) {
                JSONArray array = new JSONArray();
                array.put(requestUrl).put(type).put(requestParameterName).put(requestParameterValue);
                headerValuesMismatch.put(array);
            } else {
                JSONArray array = new JSONArray();
                array.put(requestUrl).put(type).put(requestParameterName);
                missingHeader.put(array);
            }
        } catch (Exception ex) {
            // Any failure while checking, such as a node without this header attribute, is
            // reported as a missing header.
            JSONArray array = new JSONArray();
            array.put(requestUrl).put(type).put(requestParameterName);
            missingHeader.put(array);
            EUMLog.log(module,"Header not present in Response [url :" + requestUrl + " key: " + requestParameterName + "]");
        }
    }

    /**
     * Accumulates console totals for every collection. A failed monitor is added once to the down
     * set, together with its error code, and is not counted again while it stays in that set. A
     * non-numeric monitor id throws inside the try and is only logged.
     */
    private void setRBMConsoleMetrics(long starttime) {
        try {
            RBMConsoleUtil.wpaDCTime.addAndGet((System.currentTimeMillis() - starttime));
            RBMConsoleUtil.wpaDCCount.incrementAndGet();
            if (errorcode != 0 && RBMConsoleUtil.wpaDownMonitors != null && !RBMConsoleUtil.wpaDownMonitors.contains(Long.valueOf(Long.parseLong(monitorid)))) {
                RBMConsoleUtil.wpaDownMonitorCount.incrementAndGet();
                RBMConsoleUtil.monitorErrorCodeMapper.put(Long.parseLong(monitorid), errorcode);
                RBMConsoleUtil.wpaDownMonitors.add(Long.parseLong(monitorid));
            }
            if (errorcode == Constants.DC_QUEUE_FULL) {
                RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
            }
            if (locationId != null && !locationId.isEmpty() && RBMConsoleUtil.locationId == "") {
                RBMConsoleUtil.locationId = locationId;
            }
            if (postURL != null && !postURL.isEmpty() && RBMConsoleUtil.serverPostURL == "") {
                RBMConsoleUtil.serverPostURL = postURL;
            }
        } catch (Exception e) {
            EUMLog.log(module,"GeckoDataCollector(" + monitorid + ") : Exception while setting RBMMetrics - " + e.getMessage());
            EUMLog.log(module,"GeckoDataCollector(" + monitorid + ") :" + Util.getStackTrace(e));
        }
    }

    /**
     * RESULTS-rooted XML for HOMEPAGE collections and DC-rooted XML for the others, based on
     * isFireBug.
     */
    private String getResponseInXml() {
        if (!isFireBug) {
            return getScreenShotResponseInXml();
        } else { //firebug response for homepage module
            return getFireBugResponseInXml();
        }
    }

    /**
     * An errorcode of 0 is replaced here, so a fallback never reports success. Because the field
     * itself changes, setRBMConsoleMetrics later counts the monitor as down. UPDATE-CONFIG values
     * are appended without escaping.
     */
    private String getFireBugResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        if (errorcode == 0) {
            if (browserVersion >= 101) {
                errorcode = Constants.NO_RESPONSE_FROM_FIREFOX_DOCKER;
            } else {
                errorcode = Constants.NO_RESPONSE_FROM_DC;
            }
        }
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" rbmQSize=\"").append(String.valueOf(QueueManager.getInstance().getRbmQSize())).append("\"");
        sb.append(" wpaQSize=\"").append(String.valueOf(QueueManager.getInstance().getWPAQSize())).append("\"");
        sb.append(" error_code=\"").append(Util.escapeXML(String.valueOf(errorcode))).append("\"");
        sb.append(" pollstatus=\"").append(Util.escapeXML(String.valueOf(pollstatus))).append("\"");
        sb.append(">");
        if (updateConfig != null && !updateConfig.isEmpty()) {
            for (Pair<String, String> configPair : updateConfig) {
                sb.append("\n    <UPDATE-CONFIG name=\"")
                        .append(configPair.getKey())
                        .append("\" value=\"")
                        .append(configPair.getValue())
                        .append("\"")
                        .append("/>");
            }
        }
        sb.append("\n</RESULTS>");
        return sb.toString();
    }

    /**
     * Builds a template with placeholder tokens and fills each one from the fields. The root is
     * DC, so the replaceFirst("<RESULTS ") injections in startDatacollection find no match and add
     * nothing to this XML.
     */
    private String getScreenShotResponseInXml() {
        String xmlresponse = new String();


        StringBuilder xmlresponseBuilder = new StringBuilder();
        //for Screenshot module
        xmlresponseBuilder.append("<?xml version=\"1.0\" standalone=\"no\"?>").append("\n<DC mid=").append("\"URLID_VALUE\" ").append("ct=").append("\"COLL_TIME\" ").append("locid=").append("\"LOCATION_ID\" ").append("rbmQSize=").append("\"RBM_QUEUE_SIZE\" ").append("wpaQSize=").append("\"WPA_QUEUE_SIZE\" ").append("puppeteerQSize=").append("\"PUPPETEER_QUEUE_SIZE\" ").append("availability=").append("\"AVAILABILITY\" ").append("error_code=").append("\"ERROR_CODE\" ").append("contlen=").append("\"CONT_LEN\" ").append("conttype=").append("\"CONT_TYPE\" ").append("response_time=").append("\"RESPONSETIME\" ").append(">");
        if (updateConfig != null && !updateConfig.isEmpty()) {
            for (Pair<String, String> configPair : updateConfig) {
                xmlresponseBuilder.append("\n    <UPDATE-CONFIG name=\"").append(configPair.getKey()).append("\" value=\"").append(configPair.getValue()).append("\"/>");
            }
        }
        xmlresponseBuilder.append("\n</DC>");


        xmlresponse = new String(xmlresponseBuilder);
        xmlresponse = Util.findReplace(xmlresponse, "URLID_VALUE", Util.escapeXML(monitorid));
        xmlresponse = Util.findReplace(xmlresponse, "COLL_TIME", Util.escapeXML(collectionTime));
        xmlresponse = Util.findReplace(xmlresponse, "LOCATION_ID", Util.escapeXML(locationId));
        xmlresponse = Util.findReplace(xmlresponse, "RBM_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getRbmQSize()));
        xmlresponse = Util.findReplace(xmlresponse, "WPA_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getWPAQSize()));
		xmlresponse = Util.findReplace(xmlresponse, "PUPPETEER_QUEUE_SIZE", String.valueOf(PuppeteerQueueManager.getInstance().getPuppeteerQSize()));
        xmlresponse = Util.findReplace(xmlresponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
        xmlresponse = Util.findReplace(xmlresponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_LEN", Util.escapeXML(String.valueOf(contentlength)));
        xmlresponse = Util.findReplace(xmlresponse, "CONT_TYPE", Util.escapeXML(String.valueOf(contenttype)));
        xmlresponse = Util.findReplace(xmlresponse, "RESPONSETIME", Util.escapeXML(String.valueOf(response_time)));

        return xmlresponse;
    }

    /**
     * Error codes are matched as whole strings against the list, so 50470 does not match 5047. A
     * listed code on an unavailable result becomes the network error code when the network check
     * fails. An unlisted code triggers notifyNetworkUp when the local service check for the target
     * URL fails.
     */
    private HashMap<String, String> getResponseInMap() {
        if(availability == 0 && String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
            if(!NetworkSanityChecker.getInstance().isNetworkAvailable()){
                errorcode = Constants.DC_S247_NETWORK_ERROR;
            }
        } else if(!String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().checkLocalService(url)){
            NetworkSanityChecker.getInstance().notifyNetworkUp();
        }

        outputMap.put("xmlResponse", getResponseInXml());
        return outputMap;
    }

    /**
     * Posts the file as multipart form data and returns the block id and file path parsed from the
     * XML reply. It returns null when the server reports failure or omits either id. It returns an
     * empty table when the file is missing or empty, userid is not positive, there is no reply,
     * the reply is not XML, or an exception occurs. The file is deleted in every case that reaches
     * the finally block.
     */
    public Hashtable storeFileInDFS(String filePath, String monitorid, String apiKey, String locationId, boolean isRemoteAgent, String collectionTime, String idcLocUrl, long userid) {

        EUMLog.log(module,"[" + monitorid + "] :Gecko :Going to storeFileInDFS  , userid=" + userid + ", monitorid=" + monitorid + "locationId=" + locationId + " , filePath=" + filePath + " , collectionTime=" + collectionTime);
        Hashtable dfsDets = new Hashtable();
        File f = null;
        HttpClientInterface con = null;
        try {
            f = new File(filePath);
            if (f.exists() && f.length() > 0) {
                EUMLog.log(module,"[" + monitorid + "] :Gecko :,File Dets-->absPath=" + f.getAbsolutePath() + ", name=" + f.getName() + " , path=" + f.getPath() + " , LEN=" + f.length() + " , ToStr=" + f.toString() + ", exists=" + f.exists() + ", parentFile=" + f.getParentFile() + ",absFile=" + f.getAbsoluteFile() + " , URI=" + f.toURI() + " , URL=" + f.toURL());
                if (userid > 0) {
                    EUMLog.log(module,"[" + monitorid + "] :Gecko : entering else part");
                    // The array length is size: 7 normally and 8 on a probe, so
                    // FROM_POLLER fits at index 7.
                    NVPair[] formelements = new NVPair[size];
                    formelements[0] = new NVPair("APIKEY", apiKey);
                    formelements[1] = new NVPair("USERID", String.valueOf(userid));
                    formelements[2] = new NVPair("MONITORID", "" + monitorid);
                    formelements[3] = new NVPair("LOCATIONID", "" + locationId);
                    formelements[4] = new NVPair("COLL_TIME", "" + collectionTime);
                    formelements[5] = new NVPair("mType", "HOMEPAGE");
                    // The TTL form field is -1 for poll-now runs, 1 for screenshot runs whose
                    // availability is 1, and 24 otherwise.
                    int dfsTTL = 24;
                    if(isPollNow) {
                        dfsTTL = -1;
                    } else if(isScreenShotDc && availability == 1) {
                        dfsTTL = 1;
                    }
                    formelements[6] = new NVPair("DFS_FILE_TTL", String.valueOf(dfsTTL));
                    // Index 7 is written only on a probe, where size is 8. Off a probe, the array
                    // ends at index 6.
                    int arrPointer = 7;
                    if(ObjectHolder.isProbe()) {
                        formelements[arrPointer++] = new NVPair("FROM_POLLER", "TRUE");
                    }
                    // The form part name follows the file extension: zip gives ZIP_FILE, png gives
                    // IMG_FILE, and anything else gives HTML_RESP_FILE.
                    String multipartFileName = "HTML_RESP_FILE";
                    if (f.getName().endsWith(".zip")) {
                        multipartFileName = "ZIP_FILE";
                    } else if (f.getName().endsWith(".png")) {
                        multipartFileName = "IMG_FILE";
                    }

                    MultipartNVPair[] multipart = new MultipartNVPair[1];
                    multipart[0] = new MultipartNVPair(multipartFileName, f);

                    con = new HttpConnection5(idcLocUrl);
                    con.setSOTimeOut(120);
                    con.setTimeout(30 * 1000);
                    con.setContext("default");
                    NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");

                    // The cluster name from the s247CN config key goes along as a header, next to
                    // a no-cache header.
                    NVPair customClusterName = new NVPair("s247cn", clusterName);
                    NVPair[] headers = {nocacheNVpair, customClusterName};
                    EUMLog.log(module,"[" + monitorid + "] :Gecko : just before posting -->LocUrl=" + idcLocUrl + ", formelements=" + formelements + ",headers=" + headers + "multipart = " + multipart[0] + " formelements -->" + formelements[1] + ", " + formelements[2] + ", " + formelements[3] + ", " + formelements[4] + ", File Size in KB=" + (f.length() / 1024));
                    Response rsp = null;
                    rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);
                    EUMLog.log(module,"[" + monitorid + "] :Gecko : " + rsp);

                    if (rsp != null) {
                        byte[] wbresponse = rsp.getData();
                        if (wbresponse != null) {
                            EUMLog.log(module,"[" + monitorid + "] :Gecko : RECVD=" + wbresponse + ", STR=" + rsp.toString());
                            String xmlRsp = new String(wbresponse);
                            EUMLog.log(module,"[" + monitorid + "] :Gecko : STRNG RESP from ReceiveMultiPartServlet =" + xmlRsp);
                            if (xmlRsp != null) {
                                EUMLog.log(module,"[" + monitorid + "] :Gecko : xmlRsp not null");
                                // A reply that is not XML returns the empty table, which callers
                                // treat like a failure because they look for dfsBlockId.
                                if (xmlRsp.startsWith("<?xml")) {
                                    if (getRootAttribute("failed", xmlRsp) != null) {
                                        String reason = getRootAttribute("failed_reason", xmlRsp);
                                        if (reason != null) {
                                            EUMLog.log(module,"[" + monitorid + "] :Gecko :File saving Failed. Reason=" + reason);
                                        }
                                        return null;
                                    } else {
                                        getRootAttribute("mid", xmlRsp);
                                        String dfsFilePath = getRootAttribute("dfsfp", xmlRsp);
                                        String dfsBlockId = getRootAttribute("dfsbid", xmlRsp);
                                        EUMLog.log(module,"[" + monitorid + "] :Gecko : DfsFilePath=" + dfsFilePath + ", DfsBlockId=" + dfsBlockId);
                                        if (dfsBlockId != null && !dfsBlockId.isEmpty() && dfsFilePath != null && !dfsFilePath.isEmpty()) {
                                            dfsDets.put("dfsBlockId", dfsBlockId);
                                            dfsDets.put("dfsFilePath", dfsFilePath);
                                            return dfsDets;
                                        }
                                        return null;
                                    }
                                } else {
                                    EUMLog.log(module,"[" + monitorid + "] :Gecko : <?xml tag is not present in reponse=" + xmlRsp + "\n. So Returned Back in getDFSDetails");
                                    return dfsDets;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(module,"[" + monitorid + "] :Gecko :Exception while storeHtmlResponseInDFS=" + e);
            EUMLog.log(module,Util.getStackTrace(e));
        } finally {
            try {
                if (f != null && EUMSecurityUtil.isValidFilePath(f.getAbsolutePath())) {
                    f.delete();
                }
            } catch (Exception e) {
                EUMLog.log(module,"[" + monitorid + "] :Gecko :Exception while deleting file=" + Util.getStackTrace(e));
            }
            try {
                if (con != null) {
                    con.shutdown("default");
                }
            } catch (Exception e) {
                EUMLog.log(module,"[" + monitorid + "] :Gecko :Exception while Closing Connection. Exp=" + Util.getStackTrace(e));
            }
        }
        return dfsDets;
    }


    /**
     * Removes angle brackets and quotes, then splits on single spaces, so a quoted value
     * containing a space breaks apart. For example, <RESULTS mid="5" dfsfp="a b"> gives RESULTS,
     * mid=5, dfsfp=a and b.
     */
    private String[] getAttrsAsArray(String line) {
        line = line.replaceAll("<", "").replaceAll(">", "").replace("\"", "");
        return line.split(" ");
    }

    /**
     * Requires the "=" suffix, so asking for mid does not match midx=7. An attribute with an empty
     * value is passed over, and the search continues through the remaining tokens.
     */
    private String processNode(String attr, String line) throws Exception {
        String[] allAttribs = getAttrsAsArray(line);
        for (String oneattrib : allAttribs) {
            if (oneattrib.startsWith(attr + "=")) {
                String[] kvPair = oneattrib.split("=", 2);
                if (kvPair.length > 1 && kvPair[1] != null && !kvPair[1].isEmpty()) {
                    return kvPair[1];
                }

            }
        }
        return null;//not found
    }

    /**
     * Looks only at the first line that starts, with no indentation, with <RESULTS, <Url or <DFSR,
     * so the root tag must sit on its own line. For example, "<?xml ...?>" followed by a newline
     * and "<RESULTS mid=..." works, while a single-line document starting with "<?xml" returns
     * null.
     */
    private String getRootAttribute(String attr, String xml) {
        BufferedReader in = null;
        try {
            if (xml != null && !xml.isEmpty()) {
                in = new BufferedReader(new StringReader(xml));
            }
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("<RESULTS") || line.startsWith("<Url") || line.startsWith("<DFSR")) {
                    return processNode(attr, line);
                }

            }
            in.close();
        } catch (IOException e) {
            EUMLog.log(module,"[" + monitorid + "] : WPA getRootAttribute IOException " + e);
        } catch (Exception e) {
            EUMLog.log(module,"[" + monitorid + "] : WPA getRootAttribute Exception " + e);

        }
        return null;
    }

    /**
     * Loads geckoprops.conf from the eum.home conf directory once, at class initialization. It
     * sets the lighthouse, newer-phantom, latest-runner, browser-version and switching flags, and
     * returns the isPhantom flag. A missing or empty file, or any read error, leaves the flags at
     * their declared defaults and returns false.
     */
    private static boolean readProperty() {
        Properties props = new Properties();
        FileInputStream fi = null;
        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            EUMLog.log("HOMEPAGE", "Gecko conf File exists? : " + (f.exists() && f.length() > 0));
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String lighthouse = props.getProperty("enableLighthouse");
                if (lighthouse != null && !lighthouse.isEmpty()) {
                    if (lighthouse.toLowerCase().equals("true")) {
                        isLighthouseEnabled = Boolean.TRUE;
                    }
                }

                String propValue = props.getProperty("isNewPhantom");
                EUMLog.log("HOMEPAGE", "Gecko conf File reads, isNewPhantom " + propValue);
                // These keys accept only "true" in any letter case. The keys read with
                // Boolean.parseBoolean below behave the same way but are reset to false first when
                // the file is present.
                if(propValue != null && !propValue.isEmpty() && propValue.toLowerCase().equals("true")) {
                    isNewPhantom = Boolean.TRUE;
                }

                propValue = props.getProperty("changeRBMToLatest");
                changeRBMToLatest = Boolean.FALSE;
                if(propValue != null) {
                    changeRBMToLatest = Boolean.parseBoolean(propValue);
                    EUMLog.log("HOMEPAGE", "setting the changeRBMToLatest "+changeRBMToLatest);
                }

                propValue = props.getProperty("changeBrowserVersion");
                changeBrowserVersion = Boolean.FALSE;
                if(propValue != null) {
                    changeBrowserVersion = Boolean.parseBoolean(propValue);
                    EUMLog.log("HOMEPAGE", "setting the changeBrowserVersion " + changeBrowserVersion);
                }

                propValue = props.getProperty("enableBrowserVersionSwitching");
                enableBrowserVersionSwitching = Boolean.FALSE;
                if(propValue != null) {
                    enableBrowserVersionSwitching = Boolean.parseBoolean(propValue);
                    EUMLog.log("HOMEPAGE", "setting the enableBrowserVersionSwitching " + enableBrowserVersionSwitching);
                }

                propValue = props.getProperty("isPhantom");
                EUMLog.log("HOMEPAGE", "Gecko conf File reads, isPhantom " + propValue);
                if(propValue != null && !propValue.isEmpty() && propValue.toLowerCase().equals("true")) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            EUMLog.log("HOMEPAGE","Exception while reading GeckoFile : " + Util.getStackTrace(e));
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                EUMLog.log("HOMEPAGE",Util.getStackTrace(e));
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Logs with the monitor id, then delegates the deletion to Util.deleteFile.
     */
    private void deleteFile(String fileName) {
        EUMLog.log(module,monitorid + ":GDC: Delete called for file " + fileName);
        Util.deleteFile(fileName, logger);
    }

    /**
     * Loads the available-version lists on the first call, which the static flag guards. It then
     * prefers the first version of the current browser type, or else the first version of the
     * lowest type from 1 to 3 that has any. For example, with type 2 empty and type 1 holding
     * {101, 125}, it picks type 1 and 101. If every list is empty, isBrowserVersionSwitched stays
     * false and no retry runs.
     */
    public void setAvailableBrowserVersion() {
        if (!isBrowserPropRead) {
            isBrowserPropRead = Boolean.TRUE;
            RealBrowserUtil.getAvailableBrowserVersion("HOMEPAGE");
        }
        if (availableBrowserVersions.get(browserType).isEmpty()) {
            for (int bType = 1; bType <= 3; bType++) {
                if (!availableBrowserVersions.get(bType).isEmpty()) {
                    switchedBrowserType = bType;
                    switchedBrowserVersion = availableBrowserVersions.get(bType).first();
                    isBrowserVersionSwitched = Boolean.TRUE;
                    return;
                }
            }
        } else {
            switchedBrowserType = browserType;
            switchedBrowserVersion = availableBrowserVersions.get(browserType).first();
            isBrowserVersionSwitched = Boolean.TRUE;
        }
    }
}
