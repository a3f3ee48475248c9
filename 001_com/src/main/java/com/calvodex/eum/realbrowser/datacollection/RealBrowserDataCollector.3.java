package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.Util;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

public class RealBrowserDataCollector implements DiscoveryInterface {

    private boolean isScreenShotDC = false;
    private boolean storeHtmlResp = false;
    private boolean storeTroubleScrnSht = false;
    private boolean isSeleniumScript = false;//Is Selenium script
    private String monitorId;
    private String monitorType;
    private String userAgent = "";
    private String headerNames = "";
    private String headerValues = "";
    private Long lastUpdatedTime;//Monitor configuration last updated time
    private int browserType;
    private int browserVersion = 1401;
    private Long thinkTime;
    private int pageLoadTimeout;
    private boolean captureJSErrors;
    private boolean isWaterFallChartRequired = false;
    private boolean isHeadersEnabled = false;
    private boolean isTestPlayBack;//Indicates if it is datacollection for test run
    private boolean isEditScript = false;
    private boolean isFirstDc = false;
    private boolean isMOConfigNeeded = Boolean.FALSE;
    private int dctimeout = 450;
    private String apiKey;
    private boolean printLogs;
    private Long collectionTime;
    private String locationId;
    private String idcLocURL;
    private String postURL;
    private int availability = 0;
    private int errorCode = 1000;
    private String encryptionKey = null;
    private int currentstatus = 1;
    private String blockDomains = "";
    private String resolution = "1024,768";//Format - "<width,height>". Default is 1024,768.
    private static int ssType = 0;
    private static String hostInfo = "";

    /**
     * These maps are static and shared by all collectors, and they are keyed by monitor id.
     */
    public static Hashtable<String, String> probeProps = new Hashtable<String, String>();//contains monitorid ->field deciding screenshot needs to be taken or not.
    public static Hashtable<String, Long> dailySSProps = new Hashtable<String, Long>();//contains monitorid ->last time when screenshot was taken.
    public static Hashtable<String, String> updateMonitorSSProps = new Hashtable<String, String>();//contains configuration vs update screenshot property map
    /**
     * 24 * 60 * 60 * 1000 = 86400000.
     */
    public static long dayInMilliSec = 86400000L;//one day in milliseconds


    private int size = 6;
    boolean isProbe = false;
    private int ipType = 2;
    boolean ignoreTrust = true;
    private Boolean setHeadless = null;
    private String clusterName = "";
    private String globalParam = "_sep_";
    private boolean isPollNow = Boolean.FALSE;
    private boolean isCe = Boolean.FALSE;
    private boolean disableIntelligentPlayback = Boolean.FALSE;
    private boolean isAPMKey = false;
    private String monitorKey = "";
    static boolean blockFullpageScreenshot = Boolean.FALSE;

    static boolean changeBrowserVersion = false;
    public static ConcurrentHashMap<String, String> credentialProfileCache;
    private int saasScriptVersion = -1;
    private String saasApp = null;
    private MonitorConfDetails.LocalPersistence saasLocalPersistence = null;

    private void setRBMConsoleMetrics(final long starttime) {
        try {
            // Script errors and full-queue rejections are counted apart, so that only completed
            // collections add to the DC time average.
            if (errorCode == 9012) {
                RBMConsoleUtil.rbmScriptErrorTime.addAndGet(System.currentTimeMillis() - starttime);
                RBMConsoleUtil.rbmScriptErrorCount.incrementAndGet();
            } else if (errorCode == 5603){
                RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
            } else {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + ") : RBM DC TIME " + (System.currentTimeMillis() - starttime));
                RBMConsoleUtil.rbmDCTime.addAndGet(System.currentTimeMillis() - starttime);
                RBMConsoleUtil.rbmDCCount.incrementAndGet();
            }

            // A monitor is counted down only once, guarded by the set of down monitor ids, and
            // script errors 9012 and 9011 are not counted; monitorId must parse as a long.
            if (availability == 0 && RBMConsoleUtil.rbmDownMonitors != null
                    && !RBMConsoleUtil.rbmDownMonitors.contains(Long.parseLong(monitorId))
                    && (errorCode != 9012 && errorCode != 9011)) {
                RBMConsoleUtil.rbmDownMonitorCount.incrementAndGet();
                RBMConsoleUtil.monitorErrorCodeMapper.put(Long.parseLong(monitorId), errorCode);
                RBMConsoleUtil.rbmDownMonitors.add(Long.parseLong(monitorId));
            }
            if(locationId != null && locationId != "" && RBMConsoleUtil.locationId == "") {
                RBMConsoleUtil.locationId = locationId;
            }
            if(postURL != null && postURL != "" && RBMConsoleUtil.serverPostURL == "") {
                RBMConsoleUtil.serverPostURL = postURL;
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + ") : Exception while setting RBMMetrics - " + Util.getStackTrace(e));
        }
    }

    private String apmHeaderDomains = "";

    public static List<SortedSet<Integer>> availableBrowserVersions;
    private LinkedList<Integer> triedVersions;

    public static final Set<Integer> SAAS_ERRORS_TO_ALERT;
    public static final String VERSION_RETRY = "RETRY_VER";
    public static final String UI_CHANGE_SUSPECTED = "UI_CHANGE_SUSPECTED";
    public static final String NO_ACTION = "NO_ACTION";
    public static final String ERROR = "ERROR";
    public static final String PROCESSING = "PROCESSING";
    public static final String MARK_DOWN = "MARK_DOWN";

    public static final Set<Integer> TEMPLATE_CHANGE_SUSPECTED_ERR_CODE;



    /**
     * Sets the necessary parameters needed for data collection.
     *
     * @param configuration monitor configuration
     */
    public void setProperties(Hashtable configuration) {

        // A missing "mid" becomes the text "null", which fails wherever the id is parsed as a
        // number.
        monitorId = configuration.get("mid") + "";
        monitorType = Util.getProperty(configuration, "mt", "REALBROWSER");
        // "ut", "bt", "tt" and "ct" are required, and a missing or non-numeric value throws
        // NumberFormatException.
        lastUpdatedTime = Long.parseLong(configuration.get("ut") + "");
        browserType = Integer.parseInt(configuration.get("bt") + "");
        userAgent = (String) configuration.get("ua");
        if (configuration.get("ipType") != null) {
            ipType = Integer.parseInt(configuration.get("ipType") + "");
        }
        if (configuration.get("ignoreTrust") != null) {
            ignoreTrust = Boolean.parseBoolean(configuration.get("ignoreTrust").toString());
        }
        // setHeadless is cleared on every call so that a value from an earlier configuration never
        // carries over; only a probe sets it.
        setHeadless = null;
        if (isProbe && configuration.get("setHeadless") != null) {
            setHeadless = Util.getBooleanValue(configuration.get("setHeadless").toString(), false);
        }
        if (configuration.get("s247CN") != null) {
            clusterName = configuration.get("s247CN").toString();
        }
        if (configuration.get("blockFullpageScreenshot") != null) {
            blockFullpageScreenshot = Boolean.parseBoolean(configuration.get("blockFullpageScreenshot").toString());
        }
        if (userAgent == null) {
            userAgent = "";
        }
        // An empty or missing "bv" selects 3501, and any other value must be numeric.
        if (((String) configuration.get("bv")) != null
                && ((String) configuration.get("bv")) != "") {
             browserVersion = Integer.parseInt((String) configuration.get("bv"));
        } else {
             browserVersion=3501;
        }

        // The version check matches digits anywhere in the number, so any version whose digits
        // contain "120" or "125" becomes 12501; 3501 matches none of the three checks and stays as
        // it is.
        if (changeBrowserVersion || String.valueOf(browserVersion).contains("120")
                || String.valueOf(browserVersion).contains("125")) {
            browserVersion = 12501;
        }

        // These checks run in order and each one can overwrite the one before, so with
        // changeBrowserVersion set the result is always 14701.
        if (changeBrowserVersion || String.valueOf(browserVersion).contains("145")) {
            browserVersion = 14501;
        }
        if (changeBrowserVersion || String.valueOf(browserVersion).contains("147")) {
            browserVersion = 14701;
        }
        thinkTime = Long.parseLong((String) configuration.get("tt"));
        if (configuration.get("pglt") != null) {
            pageLoadTimeout = Integer.parseInt((String) configuration.get("pglt"));
        } else {
            pageLoadTimeout = 30;
        }
        // These flags are reset before reading so that a reused collector does not keep values
        // from its last configuration.
        captureJSErrors = false;
        if (configuration.get("jserr") != null) {
            captureJSErrors = Boolean.parseBoolean(configuration.get("jserr") + "");
        }
        if (configuration.get("isHeadersEnabled") != null) {
            isHeadersEnabled = Boolean.parseBoolean(configuration.get("isHeadersEnabled") + "");
        }
        if (configuration.get("wfc") != null) {
            isWaterFallChartRequired = Boolean.parseBoolean(configuration.get("wfc") + "");
        }
        isSeleniumScript = false;
        if (configuration.get("isSeleniumScript") != null) {
            isSeleniumScript = Boolean.parseBoolean(configuration.get("isSeleniumScript") + "");
        }

        isAPMKey = configuration.get("isApmIntegrated") != null
                ? Boolean.parseBoolean(configuration.get("isApmIntegrated") + "")
                : false;
        if (isAPMKey && configuration.get("monitorKey") != null) {
            monitorKey = configuration.get("monitorKey") + "";
            apmHeaderDomains = (configuration.get("apmHeaderDomains") != null) ? configuration.get("apmHeaderDomains") + "" : "";
        }
        isTestPlayBack = false;
        if (configuration.get("isTestPlayBack") != null) {
            isTestPlayBack = Boolean.parseBoolean(configuration.get("isTestPlayBack") + "");
        }
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(configuration, "moConfig", String.valueOf(isMOConfigNeeded)));
        isEditScript = false;
        if (configuration.get("isEditScript") != null) {
            isEditScript = Boolean.parseBoolean(configuration.get("isEditScript") + "");
        }
        if (configuration.get("hn") != null && configuration.get("hv") != null) {
            headerNames = configuration.get("hn").toString();
            headerValues = configuration.get("hv").toString();
        }
        if (configuration.get("isFirstDc") != null) {
            isFirstDc = Boolean.parseBoolean(configuration.get("isFirstDc") + "");
        }
        currentstatus = Integer.parseInt(
                Util.getProperty(configuration, "currentstatus", currentstatus + ""));
        dctimeout = Integer
                .parseInt(Util.getProperty(configuration, "dctimeout", dctimeout + ""));
        // The configured value is in milliseconds and is turned into seconds here; when
        // "dctimeout" is absent the default string "450" becomes 450 / 1000 = 0, which the range
        // check below then replaces.
        dctimeout /= 1000;

        EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime + ") : configuration is  - " + configuration.keySet() +" and dctimeout is "+ dctimeout + " browserVersion is - "+browserVersion);

        // Only 450 to 1000 seconds is accepted and anything else falls back to 450; for example
        // 600000 ms gives 600, and 2000000 ms gives 2000, which becomes 450.
        if (dctimeout < 450 || dctimeout > 1000) {
            dctimeout = 450;
        }

        // A 10 second margin is always taken off, so the default ends as 440 and 600 ends as 590.
        dctimeout = dctimeout - 10;
         if(!Constants.useQueueManagerForRealBrowser && 
        		 configuration.containsKey("isScriptTimeoutCase") && 
        		 configuration.get("isScriptTimeoutCase") != null && 
        		 configuration.get("isScriptTimeoutCase").toString().equals("true")) {
        	// In the script-timeout case without the queue manager, the timeout is a fixed 45
        	// seconds and ignores the range and margin above.
        	dctimeout = 45;
        }

        apiKey = Util.getProperty(configuration, "api", "");
        if (configuration.get("s247CN") != null) {
            clusterName = configuration.get("s247CN").toString();
        }
        if (Util.parseInt(Util.getProperty(configuration, "log", "0"), 0) == 1) {
            printLogs = true;
        }
        globalParam = Util.getProperty(configuration, "glparams", "_sep_");
        // On a probe, credentialProfileCache must already be set. Each "${key}" in the global
        // parameters is replaced by the cached value, and a failure part way through leaves the
        // replacements done so far in place.
        if (isProbe && !credentialProfileCache.isEmpty()){
            try {
                for (Map.Entry<String, String> entry : credentialProfileCache.entrySet()) {
                    String placeholder = "${" + entry.getKey() + "}";
                    if (globalParam.contains(placeholder)) {
                        globalParam = globalParam.replace(placeholder, entry.getValue());
                    }
                }
            } catch (Exception exc) {
                EUMLog.log("REALBROWSERDC", "Error replacing credential profile values in globalParam: " + exc.getMessage());
            }
        }

        collectionTime = Long.parseLong("" + configuration.get("ct"));
        locationId = "" + configuration.get("locid");

        if (ObjectHolder.isProbe()) {
            // On a probe this overrides every earlier timeout, including the 45 second case, and
            // it skips the 10 second margin.
            dctimeout = 450;
            size = size + 1;
            postURL = S247PollerCommunicationUtil.getPlusServerURL() + "/";
            idcLocURL = postURL + "app/receivemultipartdata";
            EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime
                    + ") : post url changed for poller  " + postURL + " Value of probeProps = "
                    + probeProps);
            if (probeProps.get(monitorId) != null) {
                if (probeProps.get(monitorId).contains("doNotTakeScreenShot")) {
                    storeHtmlResp = false;
                    storeTroubleScrnSht = false;
                } else {
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                }
                // dailySSProps must hold an entry for every monitor that has a probeProps entry,
                // because the Long is unboxed here; the screenshot is taken at most once per
                // 86400000 ms and the time is reset when it is.
                if (System.currentTimeMillis() - dailySSProps.get(monitorId) >= dayInMilliSec) {
                    isScreenShotDC = true;
                    dailySSProps.put(monitorId, System.currentTimeMillis());
                } else if (configuration.get("takeScreenShot") != null
                        && updateMonitorSSProps.get(monitorId + configuration.get("takeScreenShot")) == null) {
                    isScreenShotDC = true;
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                    updateMonitorSSProps.put(monitorId + configuration.get("takeScreenShot"), "1");
                } else if (isFirstDc || isEditScript || isTestPlayBack) {
                    isScreenShotDC = true;
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                } else {
                    isScreenShotDC = false;
                }
            } else {
                EUMLog.log("REALBROWSERDC",
                        "Setting the value for Taking Screenshot as true in the first datacollection after Restart of On-Premise Poller");
                isScreenShotDC = true;
                storeHtmlResp = true;
                storeTroubleScrnSht = true;
                dailySSProps.put(monitorId, System.currentTimeMillis());
            }
            boolean ssDcDefault = Util.getBooleanValue(
                    String.valueOf(configuration.getOrDefault("ssDcDefault", "false")), false);
            boolean ssDc = Util.getBooleanValue(
                    String.valueOf(configuration.getOrDefault("ssDc", "false")), false);
            // ssDcDefault and ssDc only switch the screenshot on when none of the rules above did;
            // they never switch it off.
            if (!isScreenShotDC) {
                isScreenShotDC = ssDcDefault || ssDc;
                if (isScreenShotDC) {
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                }
            }
            // On a probe "currStat" replaces the "currentstatus" value read earlier, and it
            // defaults to 1.
            currentstatus = Util.parseInt(
                    String.valueOf(configuration.getOrDefault("currStat", "1")), 1);

            // doNotTakeScreenShot wins over every earlier choice of the store flags unless
            // ssDcDefault is set, even when isScreenShotDC stays true.
            if (!ssDcDefault && (probeProps.get(monitorId) != null && probeProps.get(monitorId).contains("doNotTakeScreenShot"))) {
                storeHtmlResp = false;
                storeTroubleScrnSht = false;
            }

            EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime
                    + ") : isScreenShotDC=" + isScreenShotDC + " ssDcDefault=" + ssDcDefault
                    + " ssDc=" + ssDc + " storeHtmlResp=" + storeHtmlResp + " storeTroubleScrnSht="
                    + storeTroubleScrnSht);
            isPollNow = Util.getBooleanValue(Util.getProperty(configuration, "pollNow", null), isPollNow);
            EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime
                    + ") : isPollNow=" + isPollNow);
        } else {
            postURL = "https://" + (String) configuration.get("postUrl") + "/";
            // When postUrl points at the plus host and appPostUrl is given, data is posted to
            // appPostUrl instead.
            if (postURL.contains("plus.site24x7") && configuration.containsKey("appPostUrl")) {
                postURL = "https://" + (String) configuration.get("appPostUrl") + "/";
            }
            idcLocURL = postURL + "app/receivemultipartdata";
            if (configuration.get("ssDc") != null) {
                isScreenShotDC = Boolean.parseBoolean(configuration.get("ssDc") + "");
            }
            if (configuration.get("storeHtmlResp") != null) {
                storeHtmlResp = Boolean.parseBoolean(configuration.get("storeHtmlResp") + "");
            }
            if (configuration.get("storeTroubleScrnSht") != null) {
                storeTroubleScrnSht = Boolean.parseBoolean(configuration.get("storeTroubleScrnSht") + "");
            }
        }
        if (configuration.get("blockDomains") != null) {
            blockDomains = (String) configuration.get("blockDomains");
        }
        if (configuration.get("resolution") != null) {
            resolution = (String) configuration.get("resolution");
        }
        isPollNow = Util.getBooleanValue(Util.getProperty(configuration, "pollNow", null), isPollNow);
        isCe = Util.getBooleanValue(Util.getProperty(configuration, "isCe", null), isCe);
        disableIntelligentPlayback = Util.getBooleanValue(Util.getProperty(configuration, "disableIntelligentPlayback", null), disableIntelligentPlayback);

        // Encryption key is taken from the configuration when not a probe, otherwise it is generated.
        if (configuration.get("encryptionKey") != null && !isProbe) {
            encryptionKey = configuration.get("encryptionKey") + "";
        } else {
            // A probe builds the key with 0 in place of the monitor id, so the key depends only on
            // the update time, host info and probe flag.
            encryptionKey = EncryptionUtil.generateRBMKey(isProbe == false ? Long.parseLong(monitorId) : 0, lastUpdatedTime, hostInfo, isProbe);
        }
        // ssType is static, so the last configuration read decides it for every collector; a
        // missing "ss_type" resets it to 0.
        if (configuration.get("ss_type")!= null)
            ssType = Integer.valueOf(configuration.get("ss_type").toString());
        else
            ssType = 0;

        //default is false
        if (configuration.get("blockFullpageScreenshot")!= null) {
            // blockFullpageScreenshot is static and shared by every collector, and it keeps its
            // last value when the key is absent.
            blockFullpageScreenshot = Boolean.valueOf(configuration.get("blockFullpageScreenshot").toString());
        }

        // Values from the configuration take precedence, and the local "saas" store, keyed by
        // monitor id, is used only when they are missing; saasLocalPersistence is loaded only on a
        // probe.
        if (monitorType.equals("SAAS_APPLICATION")) {
            if (ObjectHolder.isProbe() && saasLocalPersistence == null )
                saasLocalPersistence = ObjectHolder.getInstance().getMonitorConfDetails().getLocalPersistence("saas");
            saasApp=Util.getProperty(configuration, "saasApp", null);
            if (saasApp == null)
                saasApp = saasLocalPersistence.getConfig(monitorId + "_saas_app");
            saasScriptVersion=Util.parseInt(Util.getProperty(configuration, "saasVer", null), saasScriptVersion);
            // A version of -1 or lower means "not given", so the stored script version is tried
            // next.
            if (saasScriptVersion<=-1) {
                saasScriptVersion = Util.parseInt(saasLocalPersistence.getConfig(monitorId + "_saas_script_version"), saasScriptVersion);
            }
        }
    }



}
