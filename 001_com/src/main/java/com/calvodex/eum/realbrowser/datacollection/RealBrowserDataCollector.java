package com.calvodex.eum.realbrowser.datacollection;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.tuple.Pair;

public class RealBrowserDataCollector implements DiscoveryInterface {

    private static final String MODULE = "REALBROWSERDC";

    /**
     * Built once when the class loads, so later changes to eum.home are not seen.
     */
    private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;

    private boolean storeHtmlResp = false;
    private boolean storeTroubleScrnSht = false;
    private boolean isSeleniumScript = false;
    private String monitorId;
    private String monitorType;
    private Long startTime;
    private String userAgent = "";
    private String headerNames = "";
    private String headerValues = "";
    private Long lastUpdatedTime;
    private int browserType;
    private int browserVersion = 1401;
    private Long thinkTime;
    private int pageLoadTimeout;
    private boolean captureJSErrors;
    private boolean isWaterFallChartRequired = false;
    private boolean isHeadersEnabled = false;
    private boolean isTestPlayBack;
    private boolean isEditScript = false;
    private boolean isFirstDc = false;
    private boolean isMOConfigNeeded = Boolean.FALSE;
    private int dctimeout = 450;
    private String globalParam = "_sep_";
    private String apiKey;
    private ArrayList<String> encryptedFiles;
    private boolean printLogs;
    private Long collectionTime;
    private String locationId;
    private String idcLocURL;
    private String postURL;
    /**
     * Static and shared by every collector instance, so concurrent collections update one map.
     */
    public static ConcurrentHashMap<String, HashMap<String, Long>> browserStatsMap = new ConcurrentHashMap<String,HashMap<String,Long>>();
    private int availability = 0;
    private boolean updateScriptFromIntelligentPlay = false;
    private String effectiveQueueId = "";
    private int errorCode = 1000;
    private int troubleErrorCode = 0;
    private boolean troubleDueToElementError = false;
    private String encryptionKey = null;
    private boolean contentCheckTroublestatus = false;
    private boolean assertKeywordCheckStatus = false;
    private boolean aassertKeywordCheckStatus = false;
    private String keywords = "";
    private String identifiers = "";
    private String akeywords = "";
    private String aidentifiers = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private String regexString = "";
    private boolean urlCheckTroublestatus = false;
    private String foundUrlString = "";
    private String assertedUrlString = "";
    private HashMap<String, String> errorVariables;
    private Long failedStepId;
    private int failedActionId;
    private String failedURL;
    private String reason;
    private Long responseTime = -1L;
    private int workerCount = -1;
    private int wtiq = -1;
    private int wtindr = -1;
    private int wtinbr = -1;
    boolean isDataCollectinFromRBM = true ;
    private long cumulativeWaitTime = 0;
    private long cumulativeScreenShotTime=0;
    private long cumulativeWaterFallChartTime=0;
    private long cumulativeThinkTime=0;
    private Long transactionTime = -1L;
    private Long pageLoadTime = -1L;
    private String identifierList = "";
    private Long pageLoadCount = -1L;
    private Long cumulativetransactionTIme = 0L;
    private ArrayList<Properties> steps;
    private String dfsBlockId = null;
    private String dfsFilePath = null;
    private String jsErrors = null;
    public static HashMap<String, String> jsError = new HashMap<String, String>();
    private boolean isDiscovery = false;
    private StringBuffer xmlResponse;
    private int currentstatus = 1;
    private String blockDomains = "";
    private String resolution = "1024,768";
    public static int rbmQ = 0;
    public static int rbmworker = 0;
    public static int fireFoxAvg = 0;
    public static int noOfPlayBack = 0;
    public static int lastPlayBackCount = 0;
    public static boolean isWindows = Util.isWindows();
    public static String proxyPacUrl = "";
    private static int ssType = 0;
    private static String hostInfo = "";
    /**
     * Static counters are shared across all instances; AtomicInteger and AtomicLong let concurrent
     * collections update them without extra locking.
     */
    public static AtomicInteger instanceCreationErrorCount = new AtomicInteger();
    public static AtomicInteger intelPlaySuccessCount = new AtomicInteger();
    public static AtomicLong rbmProfileCreationTime = new AtomicLong();
    public static AtomicInteger noOfRBMFirefoxRequest = new AtomicInteger();
    public static AtomicInteger noOfRBMChromeRequest = new AtomicInteger();
    public static AtomicInteger noOfRBMEdgeRequest = new AtomicInteger();
    public static AtomicInteger noOfRBMFirefoxSuccessfulDC = new AtomicInteger();
    public static AtomicInteger noOfRBMChromeSuccessfulDC = new AtomicInteger();
    public static AtomicInteger noOfRBMEdgeSuccessfulDC = new AtomicInteger();
    public static AtomicInteger noOfTestPlaySuccessInRetry = new AtomicInteger();
    public static AtomicInteger noOfTestPlayBack = new AtomicInteger();
    public static AtomicInteger cumulativeWaitTimeBelow20Sec= new AtomicInteger();
    public static AtomicInteger cumulativeWaitTimeAbove20sec= new AtomicInteger();
    public static AtomicInteger noOdInstanceB20sec= new AtomicInteger();
    public static AtomicInteger noOdInstanceA20sec= new AtomicInteger();
    public static AtomicInteger noOfCrashes= new AtomicInteger();

    public static AtomicInteger firefoxCountInvolvedInCrash = new AtomicInteger();
    public static AtomicInteger chromeCountInvolvedInCrash = new AtomicInteger();

    // RBM Counter
    //RBM Queue Wait and Queue Count
    public static AtomicLong queueWaitTimeRBM= new AtomicLong();
    public static AtomicInteger realBrowserQueueDCCount= new AtomicInteger();

    //WPA Counter
    //WPA Queue Wait and Queue Count
    public static AtomicLong queueWaitTimeWPA= new AtomicLong();
    public static AtomicInteger homepageQueueDCCount= new AtomicInteger();

    //Change Docker Created and Change Docker Count
    public static AtomicInteger changeDockerDC= new AtomicInteger();
    public static AtomicInteger changeDockerCreated=new AtomicInteger();

    //Avg Queue Wait
    public static AtomicLong avgQueueWaitTimeRBM= new AtomicLong();
    public static AtomicLong avgQueueWaitTimeWPA= new AtomicLong();

    //Browser/Docker Wait
    public static AtomicLong browserWaitTimeRBM= new AtomicLong();
    public static AtomicLong dockerWaitTimeRBM= new AtomicLong();

    //WPA Browser/Docker Wait
    public static AtomicLong browserWaitTimeWPA= new AtomicLong();
    public static AtomicLong dockerWaitTimeWPA= new AtomicLong();

    //Homepage Docker Browser DC count / Realbrowser Change Docker DC Count
    public static AtomicLong homepageDockerBrowserDCCount= new AtomicLong();
    public static AtomicLong realBrowserDockerBrowserDCCount= new AtomicLong();

    //Avg Browser/Docker Wait
    public static AtomicLong avgBrowserWaitTimeRBM= new AtomicLong();
    public static AtomicLong avgBrowserWaitTimeWPA= new AtomicLong();
    public static AtomicLong avgDockerWaitTimeRBM= new AtomicLong();
    public static AtomicLong avgDockerWaitTimeWPA= new AtomicLong();

    /**
     * Seconds added to the caller's dcTimeout before the predicted total is compared against it.
     */
    private static final int PREEMPTIVE_BLOCK_GRACE_SECONDS = 15;
    /**
     * Message of the Exception thrown by checkPreemptiveDCBlock when a collection is blocked.
     */
    public static final String DC_PREEMPTIVE_BLOCK = "DC_PREEMPTIVE_BLOCK";
    public static boolean preemptiveBlockingEnabled = false;

    /**
     * Fail fast with "DC_PREEMPTIVE_BLOCK" when predicted queue+docker+dc time would
     * overshoot {@code dcTimeout} + grace. Returns without blocking when {@code avgDcTime}
     * is missing, non-positive or unparseable (the last case is logged).
     */
    public static void checkPreemptiveDCBlock(Hashtable configuration, String monitorId, String collectionTime,
                                              int dcTimeoutSeconds, long avgQueueWaitSeconds,
                                              long avgDockerWaitMs, String logModule) throws Exception {
        // A Hashtable never holds null values, so once the key is present the get below returns a
        // non-null value.
        if (!configuration.containsKey("avgDcTime")) {
            return;
        }
        try {
            long avgDcTimeMs = Long.parseLong(configuration.get("avgDcTime").toString());
            // Negative averages count as no data, so the check is skipped rather than risking a
            // block on a bad figure.
            if (avgDcTimeMs <= 0 || avgQueueWaitSeconds < 0 || avgDockerWaitMs < 0) {
                return;
            }
            // Milliseconds are truncated to whole seconds, so sub-second parts never push a
            // prediction over the limit.
            long avgDcTimeSeconds = avgDcTimeMs / 1000L;
            long avgDockerWaitSeconds = avgDockerWaitMs / 1000L;
            long predictedTotalSeconds = avgQueueWaitSeconds + avgDockerWaitSeconds + avgDcTimeSeconds;
            // Worked example: dcTimeout 450 with the 15 s grace gives 465; queue 200 s + docker
            // 61999 ms (61 s) + dcTime 205000 ms (205 s) predicts 466, so the call is blocked.
            long effectiveTimeout = dcTimeoutSeconds + PREEMPTIVE_BLOCK_GRACE_SECONDS;
            if (predictedTotalSeconds > effectiveTimeout) {
                // Logging failures are swallowed here so that the block exception below is still
                // thrown.
                try {
                    EUMLog.log(logModule,
                            "[" + monitorId + "_" + collectionTime + "] Preemptive block - predicted="
                                    + predictedTotalSeconds + "s (queueWait=" + avgQueueWaitSeconds
                                    + "s dockerWait=" + avgDockerWaitSeconds + "s dcTime=" + avgDcTimeSeconds
                                    + "s) > timeout=" + effectiveTimeout + "s (dcTimeout=" + dcTimeoutSeconds
                                    + "s + grace=" + PREEMPTIVE_BLOCK_GRACE_SECONDS + "s)");
                } catch (Exception ignoredLogEx) {
                }
                throw new Exception(DC_PREEMPTIVE_BLOCK);
            }
        } catch (NumberFormatException nfe) {
            try {
                EUMLog.log(logModule,
                        "[" + monitorId + "_" + collectionTime + "] Preemptive block skipped - avgDcTime unparseable: "
                                + configuration.get("avgDcTime"));
            } catch (Exception ignoredLogEx) {
            }
        }
    }

    public static Hashtable<String,String> probeProps = new Hashtable<String,String>();
    public static Hashtable<String,Long> dailySSProps = new Hashtable<String,Long>();
    public static Hashtable<String,String> updateMonitorSSProps = new Hashtable<String,String>();
    private boolean isScreenShotDC = false;
    private boolean isUpdatedScript = false;
    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86400000.
     */
    public static long dayInMilliSec = 86400000L;
    private int size = 6;
    private String loadedUrl = "";
    private String resolvedIpFromDc = "";
    private long dcTime = -1;
    boolean isProbe = false;
    private int ipType = 2;
    boolean ignoreTrust = true;
    private String clusterName = "";
    private LinkedList<Pair<String, String>> updateConfig = new LinkedList<>();
    private static String skippingRetriesForErrorcode;
    /**
     * Each line is encrypted on its own and followed by a newline, so the result always ends in
     * "\n". Trailing empty lines are dropped by split, so "a\nb\n" yields two encrypted lines. An
     * empty response yields one encrypted empty line.
     */
    private String getEncryptedResponse(String response){
        String encrptedResponse = "";
        String responseLines[] = response.split("\n");
        // Probes use id 0. For other callers monitorId must parse as a long, or a
        // NumberFormatException leaves this method.
        AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter((isProbe) ? 0L : Long.parseLong(monitorId), lastUpdatedTime, hostInfo, isProbe);
        for (int i = 0;i < responseLines.length; i++)
        {
            encrptedResponse += EncryptionUtil.getAESEncryptedValue(responseLines[i], encrypter) + "\n";
        }
        return encrptedResponse;
    }
    /**
     * Returns the same connection it was given. Any failure, such as a non-numeric proxy port, is
     * only logged. Because setProxyDetails runs last, a failure while reading the settings leaves
     * the connection without proxy details.
     */
    public HttpClientInterface setConnectionProxy(HttpClientInterface conn){
        try {
            EUMLog.log(MODULE,"RBMDataCollector -  setting the proxy while getting the connection Obj ");
            String host = ServerAgentConstants.getProxyHost();
            int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
            String proxyUser = ServerAgentConstants.getProxyUser();
            String proxyPwd = ServerAgentConstants.getProxyPwd();
            conn.setProxyDetails(host, port, proxyUser, proxyPwd);
        } catch (Exception e) {
            EUMLog.log(MODULE,"RBMDataCollector -  Exception while setting the proxy "+ Util
                    .getStackTrace(e));
        }
        return conn;
    }

    static boolean isWaterFallChartFromGecko = false;

    static boolean isScreenShotFromGecko = false;

    static boolean stopwfcdata = false;

    static boolean changeRBMToLatest = false;

    static boolean blockFullpageScreenshot=Boolean.FALSE;

    static boolean changeBrowserVersion = false;

    public static boolean isGeckoPropRead;

    static String preferedBrowserVersion;

    static boolean isWfcEnabledForOnPremise;

    static boolean enableBrowserVersionSwitching;

    public static boolean isBrowserPropRead;

    public boolean isBrowserVersionSwitched = Boolean.FALSE;

    public boolean isResponseCapturedAfterBrowserVersionSwitched = Boolean.FALSE;

    public static AtomicInteger numberOfSuccessfulBrowserSwitches;

    public static AtomicInteger numberOfBrowserSwitches;

    private int switchedBrowserType;

    private int switchedBrowserVersion = 10101;

    /**
     * Loads the static feature flags from conf/geckoprops.conf. A key that is absent leaves its
     * flag at its current value, so values from an earlier read persist. If the file is missing or
     * unreadable, the error is logged and every flag keeps its current value.
     */
    public static void readGeckoProp()
    {
        EUMLog.log(MODULE,"RBMDataCollector -  going to read the geckoPros ");
        Properties geckoProp = new Properties();
        FileInputStream fi = null;
        try {
            File f = new File(System.getProperty("eum.home")+ File.separator +"conf"+ File.separator +"geckoprops.conf" );
            fi = new FileInputStream(f);
            // Each flag is parsed with Boolean.parseBoolean, so any text other than "true"
            // (ignoring case) sets it to false.
            geckoProp.load(fi);
            String value = geckoProp.getProperty("testingWaterFallChartData");
            if(value!=null){
                isWaterFallChartFromGecko = Boolean.parseBoolean(value);
            }
            value =  geckoProp.getProperty("setScreenshotData");
            if(value!=null){
                isScreenShotFromGecko = Boolean.parseBoolean(value);
            }
            value = geckoProp.getProperty("stopwfcdata");
            if(value!=null){
                stopwfcdata = Boolean.parseBoolean(value);
            }

            value = geckoProp.getProperty("enableWfc");
            if(value!=null){
                isWfcEnabledForOnPremise = Boolean.parseBoolean(value);
            }

            value = geckoProp.getProperty("changeRBMToLatest");
            if(value!=null){
                changeRBMToLatest = Boolean.parseBoolean(value);
            }
            value = geckoProp.getProperty("changeBrowserVersion");
            if(value!=null){
                changeBrowserVersion = Boolean.parseBoolean(value);
            }

            value = geckoProp.getProperty("enableBrowserVersionSwitching");
            if(value!=null){
                enableBrowserVersionSwitching = Boolean.parseBoolean(value);
            }

            value = geckoProp.getProperty("isDownSSRetryForRBMPoller");
            if(value!=null){
                isDownSSRetryForRBMPoller = Boolean.parseBoolean(value);
            }

            value = geckoProp.getProperty("preemptiveBlockingEnabled");
            if(value!=null){
                RealBrowserDataCollector.preemptiveBlockingEnabled = Boolean.parseBoolean(value);
            }

            // Stored as the raw string, with no check that it names a version.
            value = geckoProp.getProperty("preferedBrowserVersion");
            if(value!=null){
                preferedBrowserVersion = value;
            }

            // Only five of the flags are reported here; the rest are set without being logged.
            EUMLog.log(MODULE,"RBMDataCollector - after the values set from file testingWaterFallChartData => "+isWaterFallChartFromGecko+
                    " setScreenshotData => "+isScreenShotFromGecko+" stopwfcdata => "+stopwfcdata+" enableWfc => "+isWfcEnabledForOnPremise+" changeRBMToLatest"+" => "+changeRBMToLatest);

        }catch (Exception e){
            EUMLog.log(MODULE,"RBMDataCollector -  exception in reading geckoProps ======> "+Util.getStackTrace(e));
        } finally {
            // Closes the stream on every path, including after a failed load.
            try {
                if(fi != null){
                    fi.close();
                }
            } catch (IOException e) {
                EUMLog.log(MODULE,"RBMDataCollector -  setting the testingWaterFallChartData "+ Util
                        .getStackTrace(e));
            }
        }

    }
    private Boolean setHeadless=null;
    private InetAddress[] allResolvedIps;
    private boolean isPollNow = Boolean.FALSE;
    private boolean isCe = Boolean.FALSE;
    private boolean disableIntelligentPlayback = Boolean.FALSE;
    private boolean isAPMKey = false;
    private String monitorKey = "";
    static boolean isDownSSRetryForRBMPoller;
    public static ConcurrentHashMap<String,String> credentialProfileCache;
    private static boolean isCredProfileLoaded;

}
