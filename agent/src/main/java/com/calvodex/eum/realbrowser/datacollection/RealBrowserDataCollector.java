/*
 * Runs one real-browser monitor check and turns its outcome into an XML report.
 * startDatacollection first loads the configuration into instance fields through setProperties and
 * downloads and encrypts the monitor script when it is not on disk. It then builds a property
 * table, hands it to the queue manager, to a container or to a local socket, and waits for a
 * result map. On the queue path that map can be replaced by reruns for test playback, browser
 * migration on probes, browser version switching and screenshot retries; SaaS application monitors
 * also pass through analyseFailure, which consults the server and may try alternate script
 * templates. The chosen map is copied into fields, one screenshot or HTML file is uploaded by
 * storeFileInDFS, and getResponseHashMap wraps getResponseInXml, which reads those fields; static
 * fields hold counters and flags shared by every instance, filled by the static initializer from
 * files under eum.home.
 */
package com.calvodex.eum.realbrowser.datacollection;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.commframework.ServerCommunicationService;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;
import com.calvodex.eum.wpa.QueueManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Real browser data collector. startDatacollection fetches the monitor script
 * when it is missing, runs the data collection through the queue manager, a
 * Docker container or the local RBM socket, handles retries, browser migration
 * and browser switching, and records the response metrics.
 */
public class RealBrowserDataCollector implements DiscoveryInterface {

    /**
     * Log tag used by setConnectionProxy and readGeckoProp; the other log calls in this class pass
     * the same text as a literal.
     */
    private static final String MODULE = "REALBROWSERDC";

    /**
     * Built once when the class loads, so later changes to eum.home are not seen.
     * If eum.home is unset, the path starts with the text "null".
     */
    private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;

    /**
     * Set by setProperties, from the configuration on agents and from probeProps and the
     * screenshot schedule on probes. When it is true and the run is available, startDatacollection
     * uploads the HTML content file rather than a screenshot.
     */
    private boolean storeHtmlResp = false;
    /**
     * When true, a trouble run caused by an element error uploads its screenshot instead of the
     * HTML content file, and failed runs keep their screenshots.
     */
    private boolean storeTroubleScrnSht = false;
    private boolean isSeleniumScript = false;//Is Selenium script
    private String monitorId;
    private String monitorType;
    private Long startTime; // in Millis
    private String userAgent = "";
    private String headerNames = "";
    private String headerValues = "";
    private Long lastUpdatedTime;//Monitor configuration last updated time
    /**
     * Browser type code; startDatacollection compares it with 1, 2 and 3 to pick the
     * successful-collection counter, and setAvailableBrowserVersion uses it as the index into
     * availableBrowserVersions.
     */
    private int browserType;
    /**
     * Integer version code that setProperties always replaces, with 3501 when the configuration
     * has no "bv"; the thresholds 8801, 10101 and 12501 used later are compared against it.
     */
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
    /**
     * Collection timeout in seconds once setProperties has run: the configured value arrives in
     * milliseconds, is clamped to 450 to 1000 seconds and reduced by 10, and probes always get
     * 450.
     */
    private int dctimeout = 450;
    /**
     * Global parameter string sent to the worker as "globalparams"; on probes, setProperties
     * replaces each "${key}" found in it with the cached credential profile value.
     */
    private String globalParam = "_sep_";
    private String apiKey;
    private ArrayList<String> encryptedFiles;
    private boolean printLogs;
    private Long collectionTime;
    private String locationId;
    private String idcLocURL;
    private String postURL;
    public static ConcurrentHashMap<String, HashMap<String, Long>> browserStatsMap = new ConcurrentHashMap<String,HashMap<String,Long>>();
    /**
     * 1 when the chosen result map says available, else 0. Element-not-visible errors also set it
     * to 1 and report trouble instead, and getResponseInXml can still force it back to 0.
     */
    private int availability = 0;
    private boolean updateScriptFromIntelligentPlay = false;
    private String effectiveQueueId = "";
    /**
     * Starts at the generic exception code, so a run whose result never carries "errorCode"
     * reports that code; DC_QUEUE_FULL and DC_PREEMPTIVE_BLOCK are set from exception messages.
     */
    private int errorCode = Constants.DC_GENERIC_EXCEPTION;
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
    /**
     * Average time per step, transactionTime divided by the number of steps; it stays -1 when
     * there are no steps or the transaction time is not positive.
     */
    private Long responseTime = -1L;
    /**
     * workerCount and wtiq stay -1 unless the result reports them; wtindr and wtinbr are the
     * container and browser waits in whole seconds, derived from timestamps in the result.
     */
    private int workerCount = -1;
    private int wtiq = -1;
    private int wtindr = -1;
    private int wtinbr = -1;
    /**
     * Taken from the result's "isDcDone"; when it is false and the step list is present but empty,
     * getResponseInXml marks the run down with error code 5114. Its absence keeps the default
     * true.
     */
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
    /**
     * Shared across instances and keyed by monitor id; writes in startDatacollection synchronize
     * on the map itself.
     */
    public static HashMap<String, String> jsError = new HashMap<String, String>();
    private boolean isDiscovery = false;
    private StringBuffer xmlResponse;
    /**
     * Status of the monitor before this run, 1 by default. Probes read it from "currStat", agents
     * from "currentstatus", and it gates the up and down screenshot retries.
     */
    private int currentstatus = 1;
    private String blockDomains = "";
    private String resolution = "1024,768";//Format - "<width,height>". Default is 1024,768.
    /**
     * Queue sizes taken right after this instance queued its request; being static, each
     * collection's write replaces the last one, and getResponseInXml reports rbmQ as rbmQStart.
     */
    public static int rbmQ = 0;
    public static int rbmworker = 0;
    public static int fireFoxAvg = 0;
    public static int noOfPlayBack = 0;
    public static int lastPlayBackCount = 0;
    /**
     * Evaluated once at class load; it selects how installed browsers are listed during migration
     * and makes storeFileInDFS upload over HTTP instead of using the local store call.
     */
    public static boolean isWindows = Util.isWindows();
    /**
     * PAC URL loaded by loadProxyConf; it is sent to the worker only on probes and only when not
     * empty.
     */
    public static String proxyPacUrl = "";
    /**
     * Static although every setProperties call sets it from "ss_type", so concurrent instances see
     * whichever value was written last.
     */
    private static int ssType = 0;
    /**
     * Computed on the first startDatacollection in the process and shared; it feeds the key
     * derivation for the script encrypter and the generated encryption key, so script files
     * written earlier depend on the same value to decrypt.
     */
    private static String hostInfo = "";
    /**
     * This class only increments or adds to the atomic counters that follow; no method here resets
     * them.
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
    /**
     * Passed to checkPreemptiveDCBlock as the average container wait in milliseconds, which that
     * method divides by 1000.
     */
    public static AtomicLong avgDockerWaitTimeRBM= new AtomicLong();
    public static AtomicLong avgDockerWaitTimeWPA= new AtomicLong();

    /**
     * Extra seconds allowed on top of the collection timeout before a predicted run is blocked.
     */
    private static final int PREEMPTIVE_BLOCK_GRACE_SECONDS = 15;
    public static final String DC_PREEMPTIVE_BLOCK = "DC_PREEMPTIVE_BLOCK";
    /**
     * Set from geckoprops.conf; checked only on the non-probe queue path and only when the
     * configuration carries "avgDcTime".
     */
    public static boolean preemptiveBlockingEnabled = false;

    /**
     * Fail fast with "DC_PREEMPTIVE_BLOCK" when predicted queue+docker+dc time would
     * overshoot {@code dcTimeout} + grace. Returns without blocking when {@code avgDcTime}
     * is missing, non-positive or unparseable (the last case is logged).
     */
    public static void checkPreemptiveDCBlock(Hashtable configuration, String monitorId, String collectionTime,
                                              int dcTimeoutSeconds, long avgQueueWaitSeconds,
                                              long avgDockerWaitMs, String logModule) throws Exception {
        // Without a recorded average collection time there is nothing to predict, so the run is
        // never blocked.
        if (!configuration.containsKey("avgDcTime")) {
            return;
        }
        try {
            // A non-numeric value throws NumberFormatException, which the catch below logs without
            // blocking.
            long avgDcTimeMs = Long.parseLong(configuration.get("avgDcTime").toString());
            // A zero or negative average, or a negative queue or container wait, also skips the
            // check.
            if (avgDcTimeMs <= 0 || avgQueueWaitSeconds < 0 || avgDockerWaitMs < 0) {
                return;
            }
            // Integer division drops the remainder, so 1999 ms counts as 1 second.
            long avgDcTimeSeconds = avgDcTimeMs / 1000L;
            long avgDockerWaitSeconds = avgDockerWaitMs / 1000L;
            // Example: queue wait 200 s, container wait 30000 ms (30 s) and average collection
            // 250000 ms (250 s) give 480 s; with dcTimeoutSeconds 440 the limit is 455 s, so the
            // run is blocked.
            long predictedTotalSeconds = avgQueueWaitSeconds + avgDockerWaitSeconds + avgDcTimeSeconds;
            long effectiveTimeout = dcTimeoutSeconds + PREEMPTIVE_BLOCK_GRACE_SECONDS;
            if (predictedTotalSeconds > effectiveTimeout) {
                // The log call is guarded so a logging failure still lets the block exception be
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
                // startDatacollection matches this exact message in its catch and reports
                // Constants.DC_PREEMPTIVE_BLOCK instead of returning null.
                throw new Exception(DC_PREEMPTIVE_BLOCK);
            }
        } catch (NumberFormatException nfe) {
            // Unparseable input is logged and the method returns normally, letting the collection
            // go ahead.
            try {
                EUMLog.log(logModule,
                        "[" + monitorId + "_" + collectionTime + "] Preemptive block skipped - avgDcTime unparseable: "
                                + configuration.get("avgDcTime"));
            } catch (Exception ignoredLogEx) {
            }
        }
    }

    public static Hashtable<String, String> probeProps = new Hashtable<String, String>();//contains monitorid ->field deciding screenshot needs to be taken or not.
    public static Hashtable<String, Long> dailySSProps = new Hashtable<String, Long>();//contains monitorid ->last time when screenshot was taken.
    public static Hashtable<String, String> updateMonitorSSProps = new Hashtable<String, String>();//contains configuration vs update screenshot property map
    /**
     * When true the run is a screenshot collection: the worker gets "ssDc", and a screenshot can
     * be uploaded for an available run. Probes set it from a daily schedule in setProperties, and
     * the retries in startDatacollection switch it on.
     */
    private boolean isScreenShotDC = false;
    /**
     * True only when this run downloaded the script; sent to the worker as "isUpdatedScript".
     */
    private boolean isUpdatedScript = false;
    public static long dayInMilliSec = 86400000L;//one day in milliseconds
    /**
     * Length of the form-field array built in storeFileInDFS: five fixed fields plus the TTL slot,
     * and on probes setProperties adds one more for FROM_POLLER.
     */
    private int size = 6;
    private String loadedUrl = "";
    private String resolvedIpFromDc = "";
    /**
     * Collection time from the result's "dcTime", -1 when absent or not numeric; written to the
     * XML as dcTime.
     */
    private long dcTime = -1;
    boolean isProbe = false;
    /**
     * Passed unchanged to the worker as "ipType"; 2 when the configuration does not set it.
     */
    private int ipType = 2;
    /**
     * Sent to the worker as "acceptUntrustedCertificates"; true unless the configuration sets
     * "ignoreTrust".
     */
    boolean ignoreTrust = true;
    private String clusterName = "";
    /**
     * Name and value pairs written as UPDATE-CONFIG nodes in the non-test XML; browser migration
     * and the SaaS analysis add to it when they adopt a new version or template.
     */
    private LinkedList<Pair<String, String>> updateConfig = new LinkedList<>();
    /**
     * Pipe-delimited error codes that suppress the screenshot retries and mark a migration failed;
     * it is set only on probes in the static initializer, and every read of it sits on a
     * probe-only path. Lookups wrap the code in pipes, so 530 is searched as "|530|" and does not
     * match inside "|5301|".
     */
    private static String skippingRetriesForErrorcode;
    /**
     * Encrypts text line by line: each input line becomes one encrypted line followed by "\n", so
     * "a\nb" yields two lines plus a trailing newline. The encrypter is derived from the monitor
     * id (0 on probes), lastUpdatedTime and hostInfo, and getDecrptedScript derives the same one
     * to read the script back.
     */
    private String getEncryptedResponse(String response){
        String encrptedResponse = "";
        String responseLines[] = response.split("\n");
        // monitorId is parsed as a number only on agents, so a probe never fails here on a
        // non-numeric id.
        AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter((isProbe) ? 0L : Long.parseLong(monitorId), lastUpdatedTime, hostInfo, isProbe);
        for (int i = 0;i < responseLines.length; i++)
        {
            encrptedResponse += EncryptionUtil.getAESEncryptedValue(responseLines[i], encrypter) + "\n";
        }
        return encrptedResponse;
    }
    public HttpClientInterface setConnectionProxy(HttpClientInterface conn){
        try {
            EUMLog.log(MODULE,"RBMDataCollector -  setting the proxy while getting the connection Obj ");
            String host = ServerAgentConstants.getProxyHost();
            // A missing or non-numeric proxy port throws before setProxyDetails, so the catch logs
            // it and the connection is returned without a proxy.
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

    // When set, waterfall chart and header collection are turned off
    static boolean stopwfcdata = false;

    /**
     * When true, startDatacollection sends "changeRBMToLatest" to the worker and, with the queue
     * manager off, takes the container path; each run copies it into a local and may turn the copy
     * off, leaving this value unchanged.
     */
    static boolean changeRBMToLatest = false;

    /**
     * Static, but setProperties overwrites it from every configuration that carries the key, so
     * the last configuration seen applies to all instances.
     */
    static boolean blockFullpageScreenshot=Boolean.FALSE;

    /**
     * When true, setProperties replaces every browser version; its three checks run in order, so
     * the final value is 14701.
     */
    static boolean changeBrowserVersion = false;

    public static boolean isGeckoPropRead = false;

    /**
     * Read from geckoprops.conf; the migration block in startDatacollection declares a local of
     * the same name starting at "101" and does not read this value.
     */
    static String preferedBrowserVersion="101"; //By default preferred browser version is 101

    static boolean isWfcEnabledForOnPremise = false;

    static boolean enableBrowserVersionSwitching = false;

    /**
     * Guards the one-time call to RealBrowserUtil.getAvailableBrowserVersion in
     * setAvailableBrowserVersion.
     */
    public static boolean isBrowserPropRead = false;

    /**
     * Set by setAvailableBrowserVersion when a replacement browser was found; startDatacollection
     * reruns with the switched browser only when it is true.
     */
    public boolean isBrowserVersionSwitched = Boolean.FALSE;

    /**
     * Set only when a rerun with the switched browser returned an acceptable result; the XML then
     * carries browserSwitched="true".
     */
    public boolean isResponseCapturedAfterBrowserVersionSwitched = Boolean.FALSE;

    public static AtomicInteger numberOfSuccessfulBrowserSwitches = new AtomicInteger();

    public static AtomicInteger numberOfBrowserSwitches = new AtomicInteger();

    /**
     * Replacement type and version chosen by setAvailableBrowserVersion; they keep their defaults
     * when no replacement exists.
     */
    private int switchedBrowserType;

    private int switchedBrowserVersion = 10101;

    /**
     * Reads conf/geckoprops.conf under eum.home and sets the static flags from it. Each key
     * changes its flag only when present, and parseBoolean treats anything other than "true" in
     * any case as false. A missing or unreadable file is logged and every flag keeps its current
     * value.
     */
    public static void readGeckoProp()
    {
        EUMLog.log(MODULE,"RBMDataCollector -  going to read the geckoPros ");
        Properties geckoProp = new Properties();
        FileInputStream fi = null;
        try {
            File f = new File(System.getProperty("eum.home")+ File.separator +"conf"+ File.separator +"geckoprops.conf" );
            fi = new FileInputStream(f);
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

            value = geckoProp.getProperty("preferedBrowserVersion");
            if(value!=null){
                preferedBrowserVersion = value;
            }

            EUMLog.log(MODULE,"RBMDataCollector - after the values set from file testingWaterFallChartData => "+isWaterFallChartFromGecko+
                    " setScreenshotData => "+isScreenShotFromGecko+" stopwfcdata => "+stopwfcdata+" enableWfc => "+isWfcEnabledForOnPremise+" changeRBMToLatest"+" => "+changeRBMToLatest);

        }catch (Exception e){
            EUMLog.log(MODULE,"RBMDataCollector -  exception in reading geckoProps ======> "+Util.getStackTrace(e));
        } finally {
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
    /**
     * null means the configuration did not set it, so no "setHeadless" key is sent; it is read
     * only on probes.
     */
    private Boolean setHeadless = null;
    /**
     * Filled by resolveIp and used for the MO configuration XML; it stays unset when the IP came
     * from the collection result.
     */
    private InetAddress[] allResolvedIps;
    private boolean isPollNow = Boolean.FALSE;
    private boolean isCe = Boolean.FALSE;
    private boolean disableIntelligentPlayback = Boolean.FALSE;
    private boolean isAPMKey = false;
    private String monitorKey = "";
    /**
     * Set from geckoprops.conf; enables both screenshot retries on probes.
     */
    static boolean isDownSSRetryForRBMPoller=false;
    /**
     * Keys and values from the credential profile configuration, used to fill "${key}"
     * placeholders; keys containing "password" hold encrypted values.
     */
    public static ConcurrentHashMap<String, String> credentialProfileCache = new ConcurrentHashMap<>();
    /**
     * Makes loadCredentialProfileCache run at most once per process.
     */
    private static boolean isCredProfileLoaded = false;

	/**
	 * Runs one collection and returns the map from getResponseHashMap; it returns an empty map
	 * when the script download gets a bad status and null on any other failure except queue-full
	 * and preemptive blocks, which still produce a report. Callers must expect all three shapes.
	 */
	@Override
	public HashMap startDatacollection(Hashtable configuration) {
	    // Must be set before setProperties, which reads isProbe for setHeadless, the credential
	    // placeholders and the encryption key.
	    isProbe = ObjectHolder.isProbe();
	    // A local copy, so the per-run overrides below never change the static flag shared by
	    // other instances.
	    Boolean changeRBMToLatest = RealBrowserDataCollector.changeRBMToLatest;
		EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
				+ ") -  HostInfo "+hostInfo.isEmpty()+" hostinfo "+hostInfo+" isProbe "+isProbe+
				" changeRBMToLatest "+changeRBMToLatest);
		// hostInfo is static, so only the first run in the process computes it.
		if(hostInfo.isEmpty()) {
			hostInfo = Util.getHostInfo(ObjectHolder.isProbe());
		}
		// The static initializer sets isGeckoPropRead before the first instance exists, so this
		// block runs only if that public flag has been set back to false.
		if(!isGeckoPropRead) {
			isGeckoPropRead=true;
			// Probes load their proxy configuration on the first run
			if(isProbe) {
				loadProxyConf();
			}
			readGeckoProp();
		}
		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		Map response = null;
		// Start of the run, used to work out how much of dctimeout is left for retries and to time
		// the console metrics.
		startTime = System.currentTimeMillis();
		// setProperties runs outside every try block here, so a missing or non-numeric "ut", "bt",
		// "tt" or "ct" escapes to the caller as an exception. It also fills monitorId and
		// lastUpdatedTime, which the script path needs.
		setProperties(configuration);

		// Probes use the latest RBM only for 125+ browsers on non-Windows hosts
		if(isProbe && (browserVersion < 12501 || Util.isWindows())) {
			changeRBMToLatest = Boolean.FALSE;
		}

		// The script file is named by monitor id and configuration update time, so a configuration
		// change looks for, and downloads, a new file.
		String filePath = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
		File scriptFile = new File(filePath);

		// The script is fetched only when absent; an existing file, even an empty one, is used as
		// it is.
		if (!scriptFile.exists()) {
			EUMLog.log("REALBROWSERDC", "RBMDataCollector - Script file not present in Agent");

			HttpClientInterface con=null;
			FileWriter fileWriter = null;
			try {
				String postUrl = "app/getRealBrowserScript";
				EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
						+ ") - Post Url for the data collection is " + postURL + postUrl);
				con = new HttpConnection5(postURL + postUrl);
				con.setContext("default");
				if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
					con = setConnectionProxy(con);
				}
				con.setSOTimeOut(120);
				con.setTimeout(30000l);
				NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
				NVPair customNVPair = new NVPair("Site24x7-Custom", monitorId + "-" + collectionTime);
				NVPair customClusterName = new NVPair("s247cn", clusterName);
				NVPair[] headers = null;
				headers = new NVPair[] { noCacheNVPair, customNVPair, customClusterName };
				List<NVPair> formElements = new LinkedList<>();
				// Test playback fetches by "ct" with the extra flag and then clears
				// isTestPlayBack, so after a download the rest of this run, including the XML
				// layout and the script deletion in the final block, follows the normal path.
				if (isTestPlayBack) {
					formElements.add(new NVPair("apiKey", apiKey));
					formElements.add(new NVPair("ct", lastUpdatedTime.toString()));
					formElements.add(new NVPair("getScriptFromRedis", String.valueOf(Boolean.TRUE)));
					isTestPlayBack = false;
				} else {
					formElements.add(new NVPair("apiKey", apiKey));
					formElements.add(new NVPair("key", monitorId));
					EUMLog.log("REALBROWSERDC",
							"RBMDataCollectort(" + monitorId + ") : location id is == " + locationId);
					formElements.add(new NVPair("lID", locationId));
				}
				// SaaS application monitors ask for the script with an extra "saas_action".
				if (monitorType.equals("SAAS_APPLICATION")) {
					formElements.add(new NVPair("saas_action", "get_script"));
				}
				Response rsp = con.Post(postUrl, formElements.toArray(new NVPair[formElements.size()]), headers);
				String response1 = "";
				if (rsp != null) {
					byte[] wbresponse = rsp.getData();
					if (wbresponse != null)
						response1 = new String(wbresponse);
				}
				// Only a 200 status with a non-empty body writes the file; anything else returns
				// an empty map without a report.
				if (rsp != null && rsp.getStatusCode() == 200 && response1.length() > 0) {
					// Probes remember the SaaS app name and script version from the response
					// headers in the configuration, the monitor cache and the local "saas" store,
					// so setProperties can fall back to them later.
					if (ObjectHolder.isProbe() && monitorType.equals("SAAS_APPLICATION")) {
						saasApp = rsp.getHeader("S247-saas-app-name");
						saasScriptVersion = rsp.getHeaderAsInt("S247-saas-script-version");
						configuration.put("saasApp", saasApp);
						configuration.put("saasVer", saasScriptVersion);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(
								"s24x7+_" + locationId + "___" + monitorType + "_"
										+ monitorId,
								"saasApp", saasApp);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(
								"s24x7+_" + locationId + "___" + monitorType + "_"
										+ monitorId,
								"saasVer", String.valueOf(saasScriptVersion));
						if (Util.isNotEmpty(saasApp))
							saasLocalPersistence.writeConfig(monitorId + "_saas_app", saasApp);
						if (saasScriptVersion >= -1)
							saasLocalPersistence.writeConfig(monitorId + "_saas_script_version",
									String.valueOf(saasScriptVersion));
					}
					// The file is created only after the status check, so a failed download leaves
					// no file behind.
					fileWriter = new FileWriter(filePath);
					isUpdatedScript = true;
					// The body is stored encrypted; getDecrptedScript decrypts it when the script
					// is uploaded back after intelligent playback.
					response1 = getEncryptedResponse(response1);
					fileWriter.write(response1);
				}

				else {
					EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
							+ ") : Unexpected Status Code while getting script====> " + (rsp != null ? rsp.getStatusCode() : "null"));
					// An empty map, not null, so the caller gets no xmlResponse, respTime or
					// availability keys.
					return new HashMap();
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
						+ ") : Exception while getting script file from site24x7 server - returning null "
						+ Util.getStackTrace(e));
				// Any exception while fetching or writing the script returns null.
				return null;
			} finally {
				try {
					if (con != null) {
						con.shutdown("default");
					}
					if (fileWriter != null)
						fileWriter.close();
					// A zero-length script is only logged here; the file stays on disk.
					File file = new File(filePath);
					if (file.exists() && file.length() == 0l) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
								+ ")" + "[Script Size Zero Error - " + locationId + " ] script file size is zero");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		FileInputStream fileInputStream = null;
		try {
		    // Waterfall and header settings are adjusted only for normal runs; test playback keeps
		    // the values from the configuration.
		    if(!isTestPlayBack) {
                // Not done for test playback runs
                if(ObjectHolder.isProbe() && isScreenShotDC && isWfcEnabledForOnPremise){
                    isHeadersEnabled = true;
                    isWaterFallChartRequired = true;
                }
                // Gecko properties decide whether waterfall chart and headers are collected
                if(isGeckoPropRead) {
                    EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
                            + ") gecko prop is read and check the values : isScreenShotFromGecko==> " + isScreenShotFromGecko
                            + " isScreenShotFromGecko=" + isScreenShotFromGecko);
                    // No waterfall chart for old Chrome versions
                    if (browserType == 2 && browserVersion< 8801) {
                        isHeadersEnabled = false;
                        isWaterFallChartRequired = false;
                    }
                    // stopwfcdata turns both off whenever the chart was requested.
                    if(isWaterFallChartRequired && stopwfcdata) {
                        isHeadersEnabled = false;
                        isWaterFallChartRequired = false;
                    }
                }
            }

			EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
					+ ") waterfall chart properties for monitor id " + monitorId + " bt=>" + browserType + " browserVersion "+browserVersion + " ssdc=>" + isScreenShotDC
					+ " : isScreenShotFromGecko==> " + isScreenShotFromGecko + " isScreenShotFromGecko=" + isScreenShotFromGecko
					+ " waterfallchartRequired " + isWaterFallChartRequired + " isHeadersRequired "
					+ isHeadersEnabled + " isWaterFallChartFromGecko " + isWaterFallChartFromGecko);

			// Without the queue manager, versions below 10101 always take the socket path, never
			// the container.
			if(!Constants.useQueueManagerForRealBrowser && browserVersion<10101){
				changeRBMToLatest=Boolean.FALSE;
			}

			// The request handed to whichever executor runs the script. Retries on the queue path
			// change "bt", "bv", "dctimeout", "ssDc" and "changeRBMToLatest" in this same table
			// before queueing it again.
			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("mt", "REALBROWSER");
			monitorProperties.put("mid", monitorId);
			monitorProperties.put("ut", lastUpdatedTime);
			monitorProperties.put("ct", collectionTime);
			monitorProperties.put("locId", locationId);
			monitorProperties.put("bt", browserType);
			monitorProperties.put("bv", browserVersion);
			monitorProperties.put("tt", thinkTime);
			monitorProperties.put("pglt", pageLoadTimeout);
			monitorProperties.put("jserr", captureJSErrors);
			monitorProperties.put("wfc", isWaterFallChartRequired);
			monitorProperties.put("wfc", isWaterFallChartRequired);
			monitorProperties.put("headerEnabled", isHeadersEnabled);
			monitorProperties.put("apiKey", apiKey);
			monitorProperties.put("s247CN", clusterName);
			monitorProperties.put("isTestPlayBack", isTestPlayBack);
			monitorProperties.put("isFirstDc", isFirstDc);
			monitorProperties.put("sfn", SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
			monitorProperties.put("ssDc", isScreenShotDC);
			monitorProperties.put("isSeleniumScript", isSeleniumScript);
			monitorProperties.put("storeHtmlResp", storeHtmlResp);
			monitorProperties.put("storeTroubleScrnSht", storeTroubleScrnSht);
			monitorProperties.put("currStat",currentstatus);
			monitorProperties.put("blockDomains", blockDomains);
			monitorProperties.put("resolution", resolution);
			monitorProperties.put("postUrl",postURL);
			// The request's own start time, set when the table is built; the field startTime was
			// taken before any script download.
			monitorProperties.put("startTime",System.currentTimeMillis());
			monitorProperties.put("ua",this.userAgent);
			monitorProperties.put("isEditScript", isEditScript);
			monitorProperties.put("isUpdatedScript",isUpdatedScript);
			monitorProperties.put("hostInfo",hostInfo);
			monitorProperties.put("globalparams",globalParam);
			monitorProperties.put("dctimeout",dctimeout);
			monitorProperties.put("isPollNow",isPollNow);
			// A poll-now request on a probe gets a queue id unique to this location and collection
			// time, the same value computed as effectiveQueueId later, so it is tracked apart from
			// the monitor's own id.
			if(isProbe && isPollNow){
				monitorProperties.put("queueId",monitorId+"_"+locationId+"_"+collectionTime);
			}
			monitorProperties.put("isDocMetrics",true);
			monitorProperties.put("isProbe",isProbe);
			monitorProperties.put("encryptionKey",encryptionKey);
			monitorProperties.put("ss_type",ssType);
			monitorProperties.put("isCe",isCe);
			// These keys are added only when true and are otherwise absent.
			if(disableIntelligentPlayback) {
				monitorProperties.put("disableIntelligentPlayback", disableIntelligentPlayback);
			}
			if(changeRBMToLatest) {
				monitorProperties.put("changeRBMToLatest", changeRBMToLatest);
			}
			monitorProperties.put("blockFullpageScreenshot",blockFullpageScreenshot);
			monitorProperties.put("ipType",ipType);
			if(setHeadless != null) {
			    monitorProperties.put("setHeadless",setHeadless);
            }
			// The PAC URL is passed only on probes and only when one was loaded.
			if(!proxyPacUrl.isEmpty() && isProbe) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ("+ monitorId + "_" + collectionTime + ") >>>> Identified as probe, trying to set pac");
				monitorProperties.put("proxyPacUrl",proxyPacUrl);
			}

			monitorProperties.put("acceptUntrustedCertificates",ignoreTrust);

			// Custom headers are sent only when both the names and the values strings are
			// non-empty.
			if(!headerNames.isEmpty() && !headerValues.isEmpty()) {
				monitorProperties.put("hn",headerNames);
				monitorProperties.put("hv",headerValues);
			}

			if(isAPMKey) {
				monitorProperties.put("isAPMKey", isAPMKey);
				monitorProperties.put("monitorKey", monitorKey);
				monitorProperties.put("apmHeaderDomains", apmHeaderDomains);
			}

			EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
					+ ") : Setting the start time for the monitor = "+monitorProperties.get("startTime"));

			// Queue path: all reruns, migration and switching happen only here; the container and
			// socket paths run the script once.
			if (Constants.useQueueManagerForRealBrowser) {
				QueueManager queue = QueueManager.getInstance();
				Boolean isMonitorAddedInTheQueue = true;
				// Scheduled runs go through processRequest; test playback, first collection and
				// poll-now runs use processToolsRequest.
				if(!isTestPlayBack && !isFirstDc && !isPollNow) {

					// A monitor that is already complete, crashed or in progress is not queued a
					// second time here.
					if (!queue.isRequestComplete(monitorId) && !queue.getCrashedUrls().contains(monitorId) && !queue.getInProgressIDVec().contains(monitorId)) {

						// May throw the DC_PREEMPTIVE_BLOCK exception before anything is queued.
						if(!isProbe && preemptiveBlockingEnabled && configuration.containsKey("avgDcTime")){
							checkPreemptiveDCBlock(configuration, monitorId,""+collectionTime, dctimeout,avgQueueWaitTimeRBM.get(),avgDockerWaitTimeRBM.get(),"REALBROWSERDC");
						}

						EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
								+ ")Adding the monitor into queue "+"startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
						queue.processRequest(monitorProperties);
					} else {
						// A crashed monitor is taken off the crash queue and resubmitted with the
						// second argument true; if removal fails, the wait runs with
						// isMonitorAddedInTheQueue false.
						if (queue.getCrashedUrls().contains(monitorId)) {
							isMonitorAddedInTheQueue = queue.removeMonitorFromCrashQueue(monitorId);
							if (isMonitorAddedInTheQueue) {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
										+ ") going to add the monitor after removing it from the crash Queue "+"startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
								queue.processRequest(monitorProperties,true);
							} else {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector (" + monitorId + "_" + collectionTime
										+ ")"+" monitor couldn't be added to the queue again ");
							}
						}
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime +
								"] Request complete state while processing is "+queue.isRequestComplete(monitorId)+" Crashed URL's vec while processing request is "+queue.getCrashedUrls());
					}
				}else{
					EUMLog.log("REALBROWSERDC", "RBMDataCollector ("+monitorId+"_"+collectionTime+") : Request from Test PlayBack= "+isTestPlayBack+" startTime is "+monitorProperties.getOrDefault("startTime",System.currentTimeMillis()));
					queue.processToolsRequest(monitorProperties);
				}
				// Snapshot of the queue sizes right after submitting; getResponseInXml reports
				// rbmQ as rbmQStart.
				rbmQ=queue.getRbmQSize();
				rbmworker=queue.getRbmWorkerSize();

				// Number of polls given to waitForDataCollectionToFinish, scaled with the timeout;
				// e.g. dctimeout 440 gives 88.
				int counter = 1;
				counter = (dctimeout / 5);
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ["+monitorId+"_"+collectionTime+"] "+" is monitor added to the queue "+isMonitorAddedInTheQueue+ " dctimeout is=> "+dctimeout+ " DC Check counter is "+counter);

				// A local: for probe poll-now runs it matches the queueId sent earlier, otherwise
				// it is the monitor id. The field of the same name, read by analyseFailure, is not
				// changed here.
				String effectiveQueueId = monitorId;
				if(isProbe && isPollNow){
					effectiveQueueId = monitorId+"_"+locationId+"_"+collectionTime;
				}

				// Waits until the worker finishes or the poll count runs out; the result map may
				// be null.
				response = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId+"_"+collectionTime, effectiveQueueId, isMonitorAddedInTheQueue, counter, queue,false);

				// Agents retry a failed test playback or first collection once, possibly on the
				// other browser type.
				if ((isTestPlayBack || isFirstDc) && !isProbe) {
					noOfTestPlayBack.incrementAndGet();
					// Remaining seconds; the cast binds to the elapsed milliseconds before the
					// division. Example: dctimeout 440 with 100 s elapsed gives 340, above 220, so
					// a retry runs with dctimeout 325 and 65 polls.
					int newDcTimeOut = dctimeout - (int) (System.currentTimeMillis() - startTime) / 1000;
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Inside the test play back result new Dctime out is  " + newDcTimeOut);
					if (newDcTimeOut > (dctimeout / 2)) {
						boolean browserVersionChanged = false;
						int newBrowserVersion = browserVersion;
						int newBrowserType = browserType;
						// When the first result has an availability value, the retry swaps types 1
						// and 2 and, for versions below 10101, uses 8301 for type 1 or 8801 for
						// type 2; without one, the same browser is retried.
						if (response != null && response.get("availability") != null) {
							availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
							newBrowserType = browserType == 1 ? 2 : 1;
							if (browserVersion < 10101) {
								newBrowserVersion = newBrowserType == 1 ? 8301 : 8801;
							}
							browserVersionChanged = true;
						}

						// availability is still 0 unless the first result said available, so only
						// failed or missing results are retried.
						if (availability == 0) {
							try {
								Map newResponse = null;
								if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
									monitorProperties.put("dctimeout", newDcTimeOut - 15);
									monitorProperties.put("bt", newBrowserType);
									monitorProperties.put("bv", newBrowserVersion);
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to add the test play back mon in the queue again. ");
									queue.processRequest(monitorProperties, true);
									newResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (newDcTimeOut - 15) / 5, queue,true);
								} else{
									EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"seems monitor is alrady in the processing queue ");
									// If the monitor is still running, five more polls are spent
									// on the original request and browserVersionChanged is
									// cleared, so browserType stays as it was.
									if(queue.getInProgressIDVec().contains(monitorId)) {
										browserVersionChanged = false;
										EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"seems monitor is alrady in the process wait for some time to get the response : waiting time 25 sec");
										newResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, 5, queue,true);
									}
								}
								if (newResponse != null && newResponse.get("availability") != null) {
									int newAvailability = Boolean.parseBoolean(newResponse.get("availability").toString()) ? 1 : 0;
									// The retry replaces the first result when it succeeded or
									// when there was no first result; only browserType is updated,
									// and browserVersion keeps the configured value.
									if (newAvailability == 1 || response == null) {
										if (newAvailability == 1) {
											noOfTestPlaySuccessInRetry.incrementAndGet();
										}
										response = newResponse;
										if (browserVersionChanged) {
											browserType = newBrowserType;
										}
									}
								}
							} catch (Exception e) {
								EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Exception while retrying in test play " + Util.getStackTrace(e));
							}
						}
					}
				}

				//Browser Migration for Probes.
				if(isProbe){
					// Probes only: moves a monitor to the newest installed browser version, after
					// every poller approves or unconditionally when forced, once per monitor while
					// monitorMigrationStatus holds an entry for it.
					boolean migrationApproved = false;
					// Local default; the static preferedBrowserVersion is not used in this block.
					String preferedBrowserVersion = "101";

					// Any recorded status, including "failed", counts as done, so the monitor is
					// not migrated again while the map holds it.
					Boolean migrationDCDone = ServerCommunicationService.monitorMigrationStatus.containsKey(monitorId);

					if(ServerCommunicationService.browserMigrationEnabled && !migrationDCDone){
						RealBrowserUtil.fetchAllProbeDetails();
						migrationApproved = RealBrowserUtil.isMigrationApprovedByAllPollers(monitorId);
					}else if(ServerCommunicationService.forceBrowserMigrationEnabled && !migrationDCDone){
						migrationApproved = true;
					}

					if(migrationApproved){
						EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"All Pollers approved for migrating " + monitorId);
						Boolean skipMigration=false;
						ArrayList<Integer> availableBrowserLists = new ArrayList<>();
						// Windows hosts list installed browsers directly; others use the browser
						// details held by ServerCommunicationService.
						if(isWindows){
							availableBrowserLists.addAll(RealBrowserUtil.installedBrowserListonWindows());
						}else{
							availableBrowserLists.addAll(RealBrowserUtil.installedBrowserList(ServerCommunicationService.browserDetails));
						}
						// Sorted ascending, so the last element is the newest installed version.
						Collections.sort(availableBrowserLists);
						// First three digits of the current version: 10101 gives "101", 12501
						// gives "125" and 3501 gives "350".
						String trimmedBv = (""+browserVersion).length() > 3 ? (""+browserVersion).substring(0,3) : ""+browserVersion;
						// An empty list leaves skipMigration false and the preferred version at
						// "101".
						if(!availableBrowserLists.isEmpty()){
							Integer latestBrowserVersionAvailable = availableBrowserLists.get(availableBrowserLists.size() -1);
							// Migration goes only towards a strictly newer installed version; the
							// same or an older one skips it.
							if(latestBrowserVersionAvailable > Integer.parseInt(trimmedBv)) {
								preferedBrowserVersion = String.valueOf(latestBrowserVersionAvailable);
							}else{
								skipMigration = true;
							}
						}
						if(!skipMigration) {
							// Forced migration does not rerun the collection; it records the new
							// version for the server, marks the monitor force-success and updates
							// the cached configuration.
							if(isProbe && !isTestPlayBack && ServerCommunicationService.forceBrowserMigrationEnabled && !trimmedBv.equals(preferedBrowserVersion)){
								EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] " + "Going to Force Migrate for " + monitorId +" : " + browserVersion +" -> "+ preferedBrowserVersion + "01");
								// "01" is appended only when the preferred value is 101 or less,
								// so "101" becomes "10101" while "125" stays "125".
								updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
								ServerCommunicationService.monitorMigrationStatus.put(monitorId, "force-success");
								String key = "s24x7+_"+ServerAgentConstants.getAgentUniqueID()+"___"+monitorType+"_"+monitorId;
								// The cache gets the preferred value without the suffix.
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+preferedBrowserVersion);
							}
							// Approved migration without force reruns the collection on the new
							// version and keeps it unless the rerun's error code is in the skip
							// list.
							if(isProbe && !isTestPlayBack && ServerCommunicationService.browserMigrationEnabled && !ServerCommunicationService.forceBrowserMigrationEnabled) {
								Map migrateResponse = null;
								// Error code of the current result, 0 when absent; replaced by the
								// rerun's code once it arrives.
								int tempErrorCode = response != null && response.containsKey("errorCode") ? Integer.parseInt(String.valueOf(response.get("errorCode"))) : 0;

								if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
									monitorProperties.put("dctimeout", dctimeout - 5);
									monitorProperties.put("bv", Integer.parseInt(preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
									// The newer worker is asked for only when the preferred value
									// with "01" appended is at least 12501 and the host is not
									// Windows; "125" gives 12501 and qualifies, "101" gives 10101
									// and does not.
									if(Long.parseLong(preferedBrowserVersion+"01")>=12501 && !isWindows){
										changeRBMToLatest=Boolean.TRUE;
										monitorProperties.put("changeRBMToLatest",changeRBMToLatest);
									}else{
										changeRBMToLatest=Boolean.FALSE;
										monitorProperties.put("changeRBMToLatest",changeRBMToLatest);
									}
									try {
										queue.processRequest(monitorProperties, true);
									} catch (Exception ex) {
										// The wrapper's message is the cause's toString, so the
										// message checks in the outer catch do not match it and
										// startDatacollection returns null.
										throw new RuntimeException(ex);
									}
									migrateResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout - 5) / 5, queue, true);
									if (migrateResponse != null) {
										if (migrateResponse.containsKey("errorCode")) {
											tempErrorCode = Integer.parseInt(String.valueOf(migrateResponse.get("errorCode")));
											// A skip-listed code marks the migration failed and
											// keeps the current result.
											if (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) {
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Skipping retry screenshotDc response for error code " + migrateResponse.get("errorCode").toString());
												EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed " + migrateResponse.get("errorCode").toString());
												ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
											} else {
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Going to update the new Retried response for the DC: " + migrateResponse.get("errorCode").toString());
												// Any other error code, nonzero ones included,
												// counts as success: the rerun's result replaces the
												// current one and the new version is recorded.
												response = migrateResponse;
												EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion +
														"After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
												// Here "01" is always appended, so "125" gives
												// 12501.
												browserVersion = Integer.parseInt(preferedBrowserVersion+"01");

												if(ObjectHolder.isProbe()){
													String key = "s24x7+_"+ ServerAgentConstants.getAgentUniqueID()
															+"___"+monitorType+"_"+monitorId;
													ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+browserVersion);
												}

												ServerCommunicationService.monitorMigrationStatus.put(monitorId,"success");
												updateConfig.add(new ImmutablePair<>("bv", preferedBrowserVersion + (Integer.parseInt(preferedBrowserVersion)>101?"":"01")));
											}
										}else{
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Monitor is throwing error after trying migrationDC");
											EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed: errorCode key missing from response");
											ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
										}
									}else{
										EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Monitor migration response is null");
										EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"Migration failed: response was null");
										ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
									}
								}
							}
						}
					}else{
						EUMLog.log("REALBROWSERDC","["+ monitorId + "_" + collectionTime +"] "+"All Pollers don't sync with browsers for migrating " + monitorId);
						ServerCommunicationService.monitorMigrationStatus.put(monitorId,"failed");
					}
				}
				// Browser version switching
				if (!isEditScript && !RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorId) && enableBrowserVersionSwitching
						&& ((isProbe && (!isWindows)) || (!isProbe && RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent))) {
					// Switching is tried once per monitor while alreadyBrowserSwitchedMonitors
					// holds it: the monitor joins that set after the attempt, or at once when no
					// retry is needed. Edit-script runs are excluded, probes must be non-Windows,
					// and agents need the location-agent marker file.
					try {
						// A retry is needed for a missing result, a result without "errorCode", or
						// a code that RealBrowserUtil.isBrowserFailureErrorCode accepts.
						boolean isBrowserSwitchedRetryNeed = response == null || !response.containsKey("errorCode") || (response.containsKey("errorCode") && RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorCode").toString())));
						// Probes get the full timeout, agents only what is left. Example:
						// dctimeout 440 after 250 s leaves 190, below 220, so no switch happens.
						int switchedDcTimeOut = isProbe ? dctimeout : (dctimeout - (int) (System.currentTimeMillis() - startTime) / 1000);
						EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Inside Browser Version Switching check new Dctime out is  "+switchedDcTimeOut);
						if (isBrowserSwitchedRetryNeed && (switchedDcTimeOut > (dctimeout / 2))) {
							// Picks the replacement type and version and sets
							// isBrowserVersionSwitched when one exists.
							setAvailableBrowserVersion();
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to do Browser Switched Retry Needed -> isBrowserVersionSwitched =>" + isBrowserVersionSwitched);
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Invalid response is printed to verify =>" + response);
							numberOfBrowserSwitches.incrementAndGet();

							if (isBrowserVersionSwitched) {
								try {
									Map switchedResponse = null;
									// The rerun is skipped if the monitor is already queued,
									// crashed or running, but the monitor still joins the switched
									// set.
									if (!queue.isRequestComplete(effectiveQueueId) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)) {
										monitorProperties.put("dctimeout", switchedDcTimeOut - 5);
										monitorProperties.put("bt", switchedBrowserType);
										monitorProperties.put("bv", switchedBrowserVersion);
										// Versions below 10101 run without the newer worker, all
										// others with it.
										if (switchedBrowserVersion < 10101) {
											monitorProperties.put("changeRBMToLatest", Boolean.FALSE);
										} else {
											monitorProperties.put("changeRBMToLatest", Boolean.TRUE);
										}
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "going to add monitor in the queue again with switched Browser versions -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
										queue.processRequest(monitorProperties, true);
										switchedResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (switchedDcTimeOut - 5) / 5, queue,true);
									}
									// Added whatever the outcome, so a failed switch is not
									// repeated.
									RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorId);
									if (switchedResponse != null) {
										// Accepted only when the rerun has an error code that is
										// not a browser failure; a null result, a missing code or
										// another browser failure keeps the original.
										if (switchedResponse.containsKey("errorCode") && !(RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(switchedResponse.get("errorCode").toString())))) {
											numberOfSuccessfulBrowserSwitches.incrementAndGet();
											response = switchedResponse;
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Successful Browser switch -> Before switching -> Browser Type =>" + browserType + " Browser Version => " + browserVersion +
													"After switching -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion);
											// The fields now describe the switched browser, so the
											// XML reports it and probes update their cached
											// configuration.
											browserType = switchedBrowserType;
											browserVersion = switchedBrowserVersion;

											isResponseCapturedAfterBrowserVersionSwitched = Boolean.TRUE;

											if(ObjectHolder.isProbe()){
												String key = "s24x7+_"+ ServerAgentConstants.getAgentUniqueID()
														+"___"+monitorType+"_"+monitorId;
												ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bv", ""+browserVersion);
												ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+key, "bt", ""+browserType);
											}
										} else {
											EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Monitor is throwing error even after switching the browser version -> Browser Type =>" + switchedBrowserType + " Browser Version => " + switchedBrowserVersion + " Response => " + switchedResponse);
										}
									}
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Exception while retrying with switched browser version " + e);
								}
							}
						}
						if (!isBrowserSwitchedRetryNeed) {
							RealBrowserUtil.alreadyBrowserSwitchedMonitors.add(monitorId);
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "Exception while trying to switch browser version " + e);
					}
				} else if (isProbe && !isWindows){ // Debug logging for browser switch failures
					// Only logs, on non-Windows probes where switching was skipped although the
					// result still looks like a browser failure.
					try {
						if (response == null || !response.containsKey("errorCode") || (RealBrowserUtil.isBrowserFailureErrorCode(Integer.parseInt(response.get("errorCode").toString())))) {
							EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "This is valid case of Browser Switching but failed printing all the data for debug - RBM Response "+response+" Present in Browser Switched Monitors "+RealBrowserUtil.alreadyBrowserSwitchedMonitors.contains(monitorId)+" enableBrowserVersionSwitching "+enableBrowserVersionSwitching+" Available Browsers "+availableBrowserVersions+" Error code present "+(response!=null && response.containsKey("errorCode"))+" Error Code "+((response!=null && response.containsKey("errorCode")) ? response.get("errorCode").toString() : "NA"));
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC","[" + monitorId + "_" + collectionTime + "] " + "Exception while trying to debug browser switch data " + e);
					}
				}

				// Read again because any of the reruns may have replaced the result.
				if(response != null && response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				}

				// Up-screenshot retry on probes: the monitor was down (status 0) and is now
				// available, but the result has no .zip screenshot, so the run is repeated as a
				// screenshot collection.
				if(isProbe && isDownSSRetryForRBMPoller && currentstatus == 0 && availability == 1 && (response.get("screenShotfilePath") == null || ((String) response.get("screenShotfilePath")).isEmpty() || !((String) response.get("screenShotfilePath")).endsWith(".zip")) && (!queue.isRequestComplete(effectiveQueueId)) && !queue.getCrashedUrls().contains(effectiveQueueId) && !queue.getInProgressIDVec().contains(effectiveQueueId)){
					EUMLog.log("REALBROWSERDC","["+monitorId +"_"+ collectionTime+"]" + " Going to Perform Up Screenshot Retry");
					// Five seconds come off the timeout for the rerun and the poll count follows:
					// 440 gives 435 and 87 polls.
					monitorProperties.put("dctimeout", dctimeout-5);
					isScreenShotDC = true;
					monitorProperties.put("ssDc",isScreenShotDC);
					EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"] " + "New Up transition detected, triggering ssDc for uptime screenshot RCA");
					try {
						queue.processRequest(monitorProperties, true);
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
					Map upSsDcResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout-5) / 5, queue,true);
					if (upSsDcResponse != null) {
						EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Uptime ssDc response received successfully");
                        EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Going to decide to update either upSsDcResponse or lastPerformedDc before upSsDc");
                        Object errorVal = upSsDcResponse.get("errorCode");
                        int tempErrorCode = (errorVal != null) ? Util.parseInt(errorVal.toString(), 0) : 0;

                        // Skip-listed codes and codes 45001 to 45100 keep the earlier result.
                        boolean skipDc = (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) ||
                                (tempErrorCode >= 45001 && tempErrorCode <= 45100);

                        // Otherwise the screenshot rerun replaces the result, even when it carries
                        // a nonzero error code.
                        if (!skipDc) {
                            response = upSsDcResponse;
                            EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "]" + " Uptime ssDc response got updated and replaced the old non-ssDC");
                        } else {
                            EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "]" + " Uptime ssDc response got error, so going to update the monitor with no upscreenshot");
                        }
                    } else {
						EUMLog.log("REALBROWSERDC", "["+monitorId +"_"+ collectionTime+"]" + " Uptime ssDc response is null");
					}
				}

				// Down-screenshot retry on probes for results that have an error code but no .zip
				// screenshot.
				if (isProbe && isDownSSRetryForRBMPoller && response != null && response.containsKey("errorCode") &&
						(response.get("screenShotfilePath") == null || ((String) response.get("screenShotfilePath")).isEmpty() || !((String) response.get("screenShotfilePath")).endsWith(".zip"))) {

					// The error code must be numeric here; a non-numeric value throws and the
					// outer catch returns null.
					int tempErrorCode = Integer.parseInt(String.valueOf(response.get("errorCode")));
					boolean isSkipError = (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|")))
							|| (tempErrorCode >= 45001 && tempErrorCode <= 45100);

					boolean hasContentCheckError = response.containsKey("contentCheckError");
					// alreadyRetriedForAvailableCurrentStatus holds queue ids already retried, so
					// a run of consecutive failures gets one retry; the id is removed after a
					// later available run without a content-check error.
					boolean alreadyRetried = RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.contains(effectiveQueueId);

					boolean doRetry = false;

					// A content-check error is marked for one retry; the check that follows still
					// needs the previous status to be up.
					if (hasContentCheckError && !alreadyRetried) {
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.add(effectiveQueueId);
						doRetry = true;
					} else if (currentstatus == 1 && availability == 0 && !alreadyRetried) {
						// A fresh change from up to down is marked for one retry.
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.add(effectiveQueueId);
						doRetry = true;
					} else if (!hasContentCheckError && alreadyRetried && availability == 1) {
						// Removing the id lets the next failure be retried again.
						RealBrowserUtil.alreadyRetriedForAvailableCurrentStatus.remove(effectiveQueueId);
					}

					// Runs only for scheduled checks that were up before, have now failed or hit a
					// content check, were marked for retry and whose code is not skip-listed.
					if (!isTestPlayBack && !isFirstDc && (currentstatus == 1) && (availability == 0 || hasContentCheckError)
							&& doRetry && !isSkipError) {

						Map retryResponse = null;
						// Same guard as the other reruns against queuing a monitor that is already
						// pending.
						if (!queue.isRequestComplete(effectiveQueueId) &&
								!queue.getCrashedUrls().contains(effectiveQueueId) &&
								!queue.getInProgressIDVec().contains(effectiveQueueId)) {

							monitorProperties.put("dctimeout", dctimeout - 5);
							isScreenShotDC = true;
							monitorProperties.put("ssDc", isScreenShotDC);
							EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"WPA dfsdetails"+(" is")+", hasContentCheckError:"+hasContentCheckError + " CurrentStatus:" + currentstatus);
							try {
								queue.processRequest(monitorProperties, true);
							} catch (Exception ex) {
								throw new RuntimeException(ex);
							}
							retryResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime, effectiveQueueId, true, (dctimeout - 5) / 5, queue,true);

							if (retryResponse != null) {
								if (retryResponse.containsKey("errorCode")) {
									tempErrorCode = Integer.parseInt(String.valueOf(retryResponse.get("errorCode")));

									if (tempErrorCode > 0 && skippingRetriesForErrorcode.contains(String.valueOf("|" + tempErrorCode + "|"))) {
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
												"Skipping retry screenshotDc response for error code " +
												retryResponse.get("errorCode").toString());
									} else {
										EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
												"Going to update the new Retried response for the DC: " +
												retryResponse.get("errorCode").toString());
										// Any code outside the skip list replaces the result.
										response = retryResponse;
									}
								} else {
									EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " +
											"Monitor is throwing error after retrying for screenshotDc");
								}
							} else {
								EUMLog.log("REALBROWSERDC", "["+ monitorId + "_" + collectionTime +"] "+"retrying response is null.");
							}
						}
					}
				}
			}
			else if(changeRBMToLatest){
			    // Container path: a container is created for the browser version and must report a
			    // positive port; it is killed once the executor pool returns.
			    try {
                    String key = Integer.toString(browserVersion);
                    Integer dockerPort = DockerDriver.getInstance().createContainerInstance(monitorId, collectionTime.toString(), key);
                    if (dockerPort != null && !dockerPort.toString().isEmpty() && dockerPort > 0) {
                        RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
                        monitorProperties.put("dockerPort", dockerPort);
                        response = executorPool.execute(monitorProperties);
                        DockerDriver.killDocker(dockerPort, monitorId, collectionTime.toString(), key);
                    } else {
                        EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + " : DC didn't happened due to unavailability of Docker Port " + dockerPort);
                        // Synthetic failure result carrying the keys read later, so the field
                        // extraction treats it like any failed run.
                        response = new HashMap();
                        response.put("errorCode", Constants.RBM_DOCKER_SOCKET_NOT_AVAILABLE);
                        response.put("availability", false);
                        response.put("errorVariables", new HashMap());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "Docker Socket Not Available");
                        response.put("steps", new ArrayList());
                    }
                }catch (Exception e){
                    // An exception leaves response null, and getResponseInXml then reports
                    // NO_RESPONSE_FROM_DC because no steps were set.
                    EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + " : DC didn't happened due to exception while sending to Docker Port " + e);
                }
			}
			else{
				String serverDir = System.getProperty("eum.home");
				// Default worker port; conf/rbmprops.conf overrides it, and a file without a
				// numeric "port" throws, which ends the run with null.
				int port = 9595;
				File file = new File(serverDir + File.separator + "conf" + File.separator + "rbmprops.conf");
				if (file.exists() && file.length() > 0l) {
					fileInputStream = new FileInputStream(file);
					Properties rbmProps = new Properties();
					rbmProps.load(fileInputStream);
					String rbmPort = rbmProps.getProperty("port");
					port = Integer.parseInt(rbmPort);
				}

				try {
					socket = new Socket("localhost", port);
					// 180000 ms read timeout by default; test playback raises it to 300000 ms.
					int timeout = 180000;
					if (monitorProperties.containsKey("isTestPlayBack")) {
						if ("true".equals(String.valueOf(monitorProperties.get("isTestPlayBack")))) {
							// 5 minutes socket timeout during test playback
							timeout = 30 * 10 * 1000;
						}
					}
					socket.setSoTimeout(timeout);

					bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
					// The whole request table is sent as one serialized object and one map is read
					// back; the loop repeats only if a null object arrives.
					objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
					objectOutputStream.writeObject(monitorProperties);
					objectOutputStream.flush();
					do {
						bufferedInputStream = new BufferedInputStream(socket.getInputStream());
						objectInputStream = new ObjectInputStream(bufferedInputStream);
						response = (Map) objectInputStream.readObject();
					} while (response == null);
					//recejved the output
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime + "] " + "Response received in RealBrowserWorker is " + response);
				} catch (Exception e) {
					// Only a "Read timed out" message becomes a script-timeout result. Other
					// exceptions with a message leave an empty map, and those without one leave
					// response null.
					String errMsg = "";
					if (e.getMessage() != null) {
						if(response == null) {
							response = new HashMap();
						}
						errMsg = e.getMessage();
					}

					if (errMsg.indexOf("Read timed out") != -1) {
						int errorcode = Constants.REALBROWSER_SCRIPT_TIMEOUT;
						response.put("errorCode", errorcode);
						response.put("availability", false);
						response.put("errorVariables", new HashMap());
						response.put("failedStepId", 0l);
						response.put("failedActionId", 0);
						response.put("failedURL", "");
						response.put("reason", "Script Playback Timedout");
						response.put("steps", new ArrayList());
					}
				}
			}

			if(response != null && response.containsKey("isDcDone")) {
				isDataCollectinFromRBM = Boolean.parseBoolean(response.get("isDcDone").toString());
			}

			EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] " + "- Start DataCollection(output) : " + response);
			//need to check the error code and availability and write the response.
			if (response != null && monitorType.equals("SAAS_APPLICATION")) {
				// SaaS state in the local "saas" store: check entries older than 70 minutes
				// (4,200,000 ms) are cleared; a missing check time defaults to now, giving a
				// difference of 0, so nothing is cleared.
				if (saasLocalPersistence == null)
					saasLocalPersistence = ObjectHolder.getInstance().getMonitorConfDetails()
							.getLocalPersistence("saas");
				if ((System.currentTimeMillis() - Util.parseLong(
						saasLocalPersistence.getConfig(monitorId + "_check_time"), System.currentTimeMillis())) > 70
								* 60000) {
					saasLocalPersistence.removeConfig(monitorId + "_check");
					saasLocalPersistence.removeConfig(monitorId + "_check_time");
					saasLocalPersistence.removeConfig(monitorId + "_failedActions");
					saasLocalPersistence.flush();
				}
				if (response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				}
				// A monitor that was down and is now up has its stored SaaS state cleared.
				if (currentstatus == 0 && availability == 1) {
					saasLocalPersistence.clear(monitorId);
				}
				if (availability == 0) {
					// Failed SaaS runs go to analyseFailure with a copy of the request, so its
					// changes to "sfn", "startTime" and "isTestPlayBack" leave monitorProperties
					// untouched; flags 3 allow both the plain retry and the server check. It may
					// return null.
					response = analyseFailure((Hashtable)monitorProperties.clone(), response, 0, 3);
				}
				if (response == null) {
					EUMLog.log("REALBROWSERDC", "Unhandled case : response received null : " + response);
				}
			}
			// Fields are filled only from a result with an availability value; otherwise they keep
			// their defaults and the XML falls back to NO_RESPONSE_FROM_DC.
			if (response != null && response.get("availability") != null) {
				// Static values, replaced by whichever run reports them last.
				if(response.get("firefoxAvg")!=null && response.get("noOfPlayBack")!=null){
					fireFoxAvg=Integer.parseInt(response.get("firefoxAvg").toString());
					noOfPlayBack=Integer.parseInt(response.get("noOfPlayBack").toString());
				}
				if(response.get("instanceCreationErrorCount")!=null){
					instanceCreationErrorCount.addAndGet(Integer.parseInt(response.get("instanceCreationErrorCount").toString()));
				}
				if(response.get("rbmProfileCreationTime")!=null) {
					rbmProfileCreationTime.addAndGet(Long.parseLong(response.get("rbmProfileCreationTime").toString()));
				}
				if (response.get("availability") != null) {
					availability = Boolean.parseBoolean(response.get("availability").toString()) ? 1 : 0;
				} else {
					availability = 0; // Considering it as 0 if we are not able to decide
				}

				if(response.get("updateScriptFromIntelligentPlay")!=null){
					updateScriptFromIntelligentPlay = Boolean.parseBoolean(response.get("updateScriptFromIntelligentPlay").toString());
                }
				// The successful-collection counters count every result with an error code except
				// the instance error, whatever the code's value.
				if(response.get("errorCode")!=null){
					errorCode=Integer.parseInt(response.get("errorCode").toString());
					if(errorCode!=Constants.REALBROWSER_INSTANCE_ERROR) {
						if (browserType == 1)
							noOfRBMFirefoxSuccessfulDC.getAndAdd(1);
						else if (browserType == 2)
							noOfRBMChromeSuccessfulDC.getAndAdd(1);
						else if(browserType == 3)
							noOfRBMEdgeSuccessfulDC.getAndAdd(1);
					}
				}
				//Probe Props for Screenshot
				if ((ObjectHolder.isProbe()) && !isTestPlayBack) {
					// Probes decide next run's storage from this: any error other than the syntax
					// error and the timeout makes setProperties turn off HTML and
					// trouble-screenshot storage next time.
					if(errorCode>0 && (errorCode!=Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR && errorCode!=Constants.REALBROWSER_SCRIPT_TIMEOUT)){
						probeProps.put(monitorId,"doNotTakeScreenShot");
					}else{
						probeProps.put(monitorId,"takeScreenShot");
					}
				}
				// Keyword-check and assert-element visibility errors are reported as trouble:
				// availability becomes 1, the code moves to troubleErrorCode and errorCode becomes
				// 0. Test playback keeps them as failures.
				if (!isTestPlayBack && availability == 0 && (errorCode == Constants.ELEMENT_NOT_VISIBLE_IN_KEYWORD_CHECK || errorCode == Constants.ELEMENT_NOT_VISIBLE_IN_ASSERT_ELEMENT)) { // Element errors are reported as trouble instead of down
					troubleDueToElementError = true;
					availability = 1;
					troubleErrorCode = errorCode;
					errorCode = 0;
				}
				// Failure details are copied for down and trouble runs; a missing step or action
				// id is logged and leaves the earlier value.
				if (availability == 0 || troubleDueToElementError) {
					errorVariables = (HashMap<String, String>) (response.get("errorVariables"));
					try {
						failedStepId = Long.parseLong(response.get("failedStepId").toString());
						failedActionId = Integer.parseInt(response.get("failedActionId").toString());
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC",monitorId+"Avoiding exception while getting failed step id or action id ");
					}
					failedURL = (String) response.get("failedURL");
					reason = (String) response.get("reason");
				}

				// A URL check or assert keyword failure on an available run still causes a
				// screenshot upload.
				Boolean urlCheckFailed = false;
				if (availability == 1 && response.containsKey("urlCheckError") && Boolean.parseBoolean(response.get("urlCheckError").toString())) {
					urlCheckFailed = true;
				} else if (availability == 1 && ((response.containsKey("assertKeyCheckFailed") && Boolean.parseBoolean(response.get("assertKeyCheckFailed").toString())) || (response.containsKey("aassertKeyCheckFailed") && Boolean.parseBoolean(response.get("aassertKeyCheckFailed").toString())))) {
					urlCheckFailed = true;
				}


				String screenShotfile = (String) response.get("screenShotfilePath");
				String contentfile = (String) response.get("contentfilePath");
				// Paths of encrypted attachments; when present, the storeFileInDFS overload that
				// decrypts them is used.
				encryptedFiles = (ArrayList<String>) response.get("filesforDFS");
				// The HTML content is uploaded for available runs when storeHtmlResp is set,
				// unless a trouble element error with screenshot storage has a screenshot;
				// otherwise a screenshot is uploaded for screenshot, test, failed, trouble or
				// URL-check runs. At most one of the two is uploaded.
				if (contentfile != null && storeHtmlResp && availability == 1 && !(troubleDueToElementError && storeTroubleScrnSht && screenShotfile != null)) {
					Hashtable dfsDetails = new Hashtable();
					if(encryptedFiles != null && !encryptedFiles.isEmpty()){
						dfsDetails = storeFileInDFS(new File(contentfile), encryptedFiles);
					} else {
						dfsDetails = storeFileInDFS(new File(contentfile));
					}
					dfsBlockId = (String) dfsDetails.get("dfsBlockId");
					dfsFilePath = (String) dfsDetails.get("dfsFilePath");
				} else if ((isScreenShotDC || isTestPlayBack || availability == 0
						|| (troubleDueToElementError && storeTroubleScrnSht) || urlCheckFailed)
						&& screenShotfile != null) {
					Hashtable dfsDetails = new Hashtable();
					if(encryptedFiles != null && !encryptedFiles.isEmpty()){
						dfsDetails = storeFileInDFS(new File(screenShotfile), encryptedFiles);
					} else {
						dfsDetails = storeFileInDFS(new File(screenShotfile));
					}
					dfsBlockId = (String) dfsDetails.get("dfsBlockId");
					dfsFilePath = (String) dfsDetails.get("dfsFilePath");
				}
				// The result's "responseTime" is the whole transaction; the per-step average is
				// computed from it once the steps are known.
				if (response.get("responseTime") != null) {
					transactionTime = Long.parseLong(response.get("responseTime").toString());
				}
				if (response.get("pageloadtime") != null) {
					pageLoadTime = Long.parseLong(response.get("pageloadtime").toString());
				}
				if (response.get("identifierList") != null) {
					identifierList = response.get("identifierList").toString();
				}
				if (response.get("pageloadcount") != null) {
					pageLoadCount = Long.parseLong(response.get("pageloadcount").toString());
				}
				if (response.get("jserr") != null) {
					// The "jserr" text is kept only for error codes 5407 to 5414 inclusive, in the
					// shared map keyed by monitor id.
					if(errorCode>=5407 && errorCode<=5414) {
						synchronized (jsError) {
							jsError.put(monitorId,(String)response.get("jserr"));
						}
					}
				}
				if (response.containsKey("dcTime")) {
					dcTime = Util.parseLong(response.get("dcTime").toString(), -1);
				}
				if (response.get("url") != null) {
					loadedUrl = (String) response.get("url");
				}
				// "resolvedip" wins over "rootIp"; either one is used by getResponseInXml before
				// any DNS lookup.
				if (response.get("resolvedip") != null) {
					resolvedIpFromDc = response.get("resolvedip").toString().trim();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_"
							+ collectionTime + ") : resolvedip received from DC response = " + resolvedIpFromDc);
				} else if (response.get("rootIp") != null) {
					resolvedIpFromDc = response.get("rootIp").toString().trim();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_"
							+ collectionTime + ") : resolvedip fallback from rootIp in DC response = " + resolvedIpFromDc);
				}
				// Dereferenced further down, so a result with availability must also carry a
				// "steps" list.
				steps = (ArrayList<Properties>) response.get("steps");

				if (response.containsKey("contentCheckError") && Boolean.parseBoolean(response.get("contentCheckError").toString())) {
					contentCheckTroublestatus = true;
					availabilityString = (String) response.get("accStr");
					unAvailabilityString = (String) response.get("uccStr");
					regexString = (String) response.get("regStr");
				}
				// "identifiers" must come with "keywords", and "aidentifiers" with "akeywords",
				// since both are converted with toString.
				if (response.containsKey("keywords")) {
					assertKeywordCheckStatus = true;
					keywords = response.get("keywords").toString();
					identifiers = response.get("identifiers").toString();
				}
				if (response.containsKey("akeywords")) {
					aassertKeywordCheckStatus = true;
					akeywords = response.get("akeywords").toString();
					aidentifiers = response.get("aidentifiers").toString();
				}

				if (response.containsKey("urlCheckError") && Boolean.parseBoolean(response.get("urlCheckError").toString())) {
					urlCheckTroublestatus = true;
					foundUrlString = (String) response.get("availUrl");
					assertedUrlString = (String) response.get("assUrl");
				}
				if (response.containsKey("wtinq")) {
					wtiq = Integer.parseInt(response.get("wtinq").toString());
				}

				if (response.containsKey("workerCount")) {
					workerCount = Integer.parseInt(response.get("workerCount").toString());
				}
				if (response.containsKey("ctt")) {
					cumulativeThinkTime = Long.parseLong(response.get("ctt").toString());
				}
				if (response.containsKey("cwt")) {
					cumulativeWaitTime = Long.parseLong(response.get("cwt").toString());
				}
				if (response.containsKey("cst")) {
					cumulativeScreenShotTime = Long.parseLong(response.get("cst").toString());
				}
				if(response.containsKey("wfct")) {
					cumulativeWaterFallChartTime = Long.parseLong(response.get("wfct").toString());
				}
				// Example: a 9000 ms transaction over 3 steps gives responseTime 3000;
				// cumulativetransactionTIme adds the screenshot time to the transaction time.
				if (steps.size() > 0 && transactionTime > 0) {
					responseTime = transactionTime / steps.size();
					cumulativetransactionTIme = (cumulativeScreenShotTime+transactionTime);
				}

				// Adding the data for to calculate the real browser + docker wait time
				Long dockerMetricsCollectionTime = System.currentTimeMillis();
				// Container and browser waits come from three timestamps in the result, and all
				// three must be present.
				try {
					if (response.containsKey("docsttime") && response.containsKey("dcsttime") && response.containsKey("docinittime")) {
					    // Container wait is init minus container start, browser wait is collection
					    // start minus init. Example: 1000, 4000 and 6500 give 3000 ms and 2500 ms,
					    // reported as wtindr 3 and wtinbr 2 after integer division.
					    long dockerDiff = Long.parseLong(response.get("docinittime").toString()) - Long.parseLong(response.get("docsttime").toString());
						long browserDiff = Long.parseLong(response.get("dcsttime").toString()) - Long.parseLong(response.get("docinittime").toString());
						// Skip negative differences, e.g. from host/container clock skew
						if (dockerDiff < 0 || browserDiff < 0) {
							EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : RBM docker metrics skipped - negative diff. dockerDiff=" + dockerDiff + "ms browserDiff=" + browserDiff + "ms (possible host/container clock skew)");
						} else {
							browserWaitTimeRBM.getAndAdd(browserDiff);
							dockerWaitTimeRBM.getAndAdd(dockerDiff);
							realBrowserDockerBrowserDCCount.getAndIncrement();
							wtindr = (int) (dockerDiff / 1000);
							wtinbr = (int) (browserDiff / 1000);
							// Per-browser statistics are keyed by type and version, e.g.
							// REALBROWSER_2_12501.
							String mapKey = "REALBROWSER_" + browserType + "_" + browserVersion;
							Util.updateDockerStatsMap(mapKey, dockerDiff, browserDiff);
						}
					} else {
						EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : RBM docker metrics skipped - missing keys. docsttime=" + response.containsKey("docsttime") + " dcsttime=" + response.containsKey("dcsttime") + " docinittime=" + response.containsKey("docinittime"));
					}
				}catch(Exception e){
					EUMLog.log("REALBROWSERDC", monitorId + "_" + collectionTime + " : Exception while trying to collect RBM docker metrics " + e );
				}
				EUMLog.log("REALBROWSERDC", "RBMDataCollector ["+ monitorId +"_"+collectionTime + "] :isScreenshotFromGecko=> " + isScreenShotFromGecko+ " Cumutaltive Transaction time =>" + cumulativetransactionTIme +" CumulativeScreenshotTime " + cumulativeScreenShotTime +" cumulativeWaterFallChartTime "+cumulativeWaterFallChartTime+ " and no of Steps " + steps.size()
						+" totaltimeforScreenshotAndWaterfallchart "+(cumulativeWaterFallChartTime+cumulativeScreenShotTime)+ " Total Time taken to collect RBM Docker Metrics " + (System.currentTimeMillis()-dockerMetricsCollectionTime));
			} else {
				EUMLog.log("REALBROWSERDC","RBMDataCollector ["+monitorId+"_"+collectionTime+"] : Received response is either null or does not have availability attribute");
			}
			// The report is built only now, after every field has been set.
			return getResponseHashMap();
		} catch(Exception e) {
			// Queue-full and preemptive-block exceptions still produce a report with their own
			// error code; any other exception returns null.
			if(e.getMessage() != null && e.getMessage().equals("DC_QUEUE_FULL")){
				EUMLog.log("REALBROWSERDC",monitorId+"_"+collectionTime +" "+e.getMessage());
				errorCode=Constants.DC_QUEUE_FULL;
				return getResponseHashMap();
			}else if(e.getMessage() != null && e.getMessage().equals("DC_PREEMPTIVE_BLOCK")){
				EUMLog.log("REALBROWSERDC",monitorId+"_"+collectionTime +" "+e.getMessage());
				errorCode=Constants.DC_PREEMPTIVE_BLOCK;
				return getResponseHashMap();
			}
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception occured in dodatacollection - "+Util.getStackTrace(e));
			return null;
		} finally {
			// Runs on every exit from this try, including the reports returned from the catch.
			try {
				if(fileInputStream!=null){
					fileInputStream.close();
				}
				if(socket!=null) {
					socket.close();
				}
				if(bufferedOutputStream != null){
					bufferedOutputStream.close();
				}
				if(objectOutputStream!=null){
					objectOutputStream.close();
				}
				if(bufferedInputStream!=null){
					bufferedInputStream.close();
				}
				if(objectInputStream!=null){
					objectInputStream.close();
				}
				// Test playback scripts are temporary and deleted here; this depends on
				// isTestPlayBack, which a fresh download has already cleared.
				if (isTestPlayBack) {
					File testPlayScript = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
					if (testPlayScript.exists()) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime + ") :Deleting temp testPlayScript file \"" + testPlayScript.getAbsolutePath() + "\". Status : " + testPlayScript.delete());
					}
				}
				// Console metrics are recorded on every exit from this try; the early returns
				// during the script download come before it and record nothing.
				setRBMConsoleMetrics(startTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * -1 means the SaaS script version is unknown; setProperties then looks it up in the local
     * store.
     */
    private int saasScriptVersion = -1;
    private String saasApp = null;
    /**
     * Local "saas" store, loaded on first use by setProperties or by the SaaS block in
     * startDatacollection.
     */
    private MonitorConfDetails.LocalPersistence saasLocalPersistence = null;

    /**
     * Adds this run to one console bucket: script timeouts (timed and counted), queue-full runs
     * (counted only) or all others. A down monitor is counted once while its id is in
     * rbmDownMonitors, and in this method timeouts and syntax errors never count as down.
     */
    private void setRBMConsoleMetrics(final long starttime) {
        try {
            if (errorCode == Constants.REALBROWSER_SCRIPT_TIMEOUT) {
                RBMConsoleUtil.rbmScriptErrorTime.addAndGet(System.currentTimeMillis() - starttime);
                RBMConsoleUtil.rbmScriptErrorCount.incrementAndGet();
            } else if (errorCode == Constants.DC_QUEUE_FULL){
                RBMConsoleUtil.dcQueueFullCount.incrementAndGet();
            } else {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + ") : RBM DC TIME " + (System.currentTimeMillis() - starttime));
                RBMConsoleUtil.rbmDCTime.addAndGet(System.currentTimeMillis() - starttime);
                RBMConsoleUtil.rbmDCCount.incrementAndGet();
            }

            if (availability == 0 && RBMConsoleUtil.rbmDownMonitors != null
                    && !RBMConsoleUtil.rbmDownMonitors.contains(Long.parseLong(monitorId))
                    && (errorCode != Constants.REALBROWSER_SCRIPT_TIMEOUT && errorCode != Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR)) {
                RBMConsoleUtil.rbmDownMonitorCount.incrementAndGet();
                RBMConsoleUtil.monitorErrorCodeMapper.put(Long.parseLong(monitorId), errorCode);
                RBMConsoleUtil.rbmDownMonitors.add(Long.parseLong(monitorId));
            }
            // The first non-empty location id and post URL seen are kept for the console.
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

    /**
     * Sent as "apmHeaderDomains" only when APM integration is on.
     */
    private String apmHeaderDomains = "";

    /**
     * Sorted version sets indexed by browser type 1 to 3, read after
     * RealBrowserUtil.getAvailableBrowserVersion has been called; first() gives the smallest
     * version.
     */
    public static List<SortedSet<Integer>> availableBrowserVersions = null;
    /**
     * Script versions tried by analyseFailure, starting with the configured one, smaller ones
     * placed first; sent to the server as "tried_version".
     */
    private LinkedList<Integer> triedVersions;

	/**
	 * Fail codes that analyseFailure returns at once without retrying.
	 */
	public static final Set<Integer> SAAS_ERRORS_TO_ALERT = new HashSet<Integer>()
	{
		{
			add(Constants.SAAS_ERROR_AUTH_FAILURE);
		}
	};
    /**
     * Values of "saas_action" that analyseFailure handles; its switch uses the same literal
     * strings.
     */
    public static final String VERSION_RETRY = "RETRY_VER";
    public static final String UI_CHANGE_SUSPECTED = "UI_CHANGE_SUSPECTED";
    public static final String NO_ACTION = "NO_ACTION";
    public static final String ERROR = "ERROR";
    public static final String PROCESSING = "PROCESSING";
    public static final String MARK_DOWN = "MARK_DOWN";

	/**
	 * Error codes that make analyseFailure look further; any other code returns the result
	 * unchanged.
	 */
	public static final Set<Integer> TEMPLATE_CHANGE_SUSPECTED_ERR_CODE=new HashSet<Integer>()
	{
		{
			add(Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH);
			add(Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
			add(Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
			add(Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
		}
	};

    /**
     * Sets the necessary parameters needed for data collection.
     *
     * @param configuration monitor configuration
     */
    public void setProperties(Hashtable configuration) {

        // A missing id becomes the text "null".
        monitorId = configuration.get("mid") + "";
        monitorType = Util.getProperty(configuration, "mt", "REALBROWSER");
        // Required: a missing or non-numeric value throws NumberFormatException to the caller of
        // startDatacollection.
        lastUpdatedTime = Long.parseLong(configuration.get("ut") + "");
        browserType = Integer.parseInt(configuration.get("bt") + "");
        userAgent = (String) configuration.get("ua");
        if (configuration.get("ipType") != null) {
            ipType = Integer.parseInt(configuration.get("ipType") + "");
        }
        if (configuration.get("ignoreTrust") != null) {
            ignoreTrust = Boolean.parseBoolean(configuration.get("ignoreTrust").toString());
        }
        // Reset on every call so a previous probe configuration does not carry over.
        setHeadless = null;
        if (isProbe && configuration.get("setHeadless") != null) {
            setHeadless = Util.getBooleanValue(configuration.get("setHeadless").toString(), false);
        }
        if (configuration.get("s247CN") != null) {
            clusterName = configuration.get("s247CN").toString();
        }
        // A static field, so this setting applies to every instance until the next configuration
        // changes it.
        if (configuration.get("blockFullpageScreenshot") != null) {
            blockFullpageScreenshot = Boolean.parseBoolean(configuration.get("blockFullpageScreenshot").toString());
        }
        if (userAgent == null) {
            userAgent = "";
        }
        // Must be a String when present; empty or missing gives 3501.
        if (((String) configuration.get("bv")) != null
                && !((String) configuration.get("bv")).isEmpty()) {
             browserVersion = Integer.parseInt((String) configuration.get("bv"));
        } else {
             browserVersion=3501;
        }

        // The version check matches the leading digits, so any version starting with "120" or
        // "125" becomes 12501; 3501 matches none of the three checks and stays as
        // it is.
        if (changeBrowserVersion || String.valueOf(browserVersion).startsWith("120")
                || String.valueOf(browserVersion).startsWith("125")) {
            // Example: 12001 and 12599 both become 12501.
            browserVersion = 12501;
        }

        // contains matches anywhere, so 14512 and also 11450 become 14501; with
        // changeBrowserVersion set all three checks fire and the result is 14701.
        if (changeBrowserVersion || String.valueOf(browserVersion).contains("145")) {
            browserVersion = 14501;
        }
        if (changeBrowserVersion || String.valueOf(browserVersion).contains("147")) {
            browserVersion = 14701;
        }
        // Required numeric String; a missing value throws.
        thinkTime = Long.parseLong((String) configuration.get("tt"));
        // Page load timeout defaults to 30 when absent.
        if (configuration.get("pglt") != null) {
            pageLoadTimeout = Integer.parseInt((String) configuration.get("pglt"));
        } else {
            pageLoadTimeout = 30;
        }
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
        // A missing key keeps the earlier value.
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
        // Configured in milliseconds. Example: 300000 gives 300, raised to 450, then 440; 600000
        // gives 590. When the key is missing the current field value is divided too, so 450
        // becomes 0, which the clamp turns back into 450.
        dctimeout = Integer
                .parseInt(Util.getProperty(configuration, "dctimeout", dctimeout + ""));
        dctimeout /= 1000;

        EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime + ") : configuration is  - " + configuration.keySet() +" and dctimeout is "+ dctimeout + " browserVersion is - "+browserVersion);

        // Values outside 450 to 1000 seconds fall back to 450.
        if (dctimeout < 450 || dctimeout > 1000) {
            dctimeout = 450;
        }

        // Ten seconds are kept back below the limit.
        dctimeout = dctimeout - 10;
         // Without the queue manager, a configuration flagged as a script-timeout case gets only
         // 45 seconds; probes reset it to 450 afterwards.
         if(!Constants.useQueueManagerForRealBrowser && 
        		 configuration.containsKey("isScriptTimeoutCase") && 
        		 configuration.get("isScriptTimeoutCase") != null && 
        		 configuration.get("isScriptTimeoutCase").toString().equals("true")) {
        	dctimeout = 45;
        }

        apiKey = Util.getProperty(configuration, "api", "");
        if (configuration.get("s247CN") != null) {
            clusterName = configuration.get("s247CN").toString();
        }
        // "log" equal to 1 turns on extra logging in analyseFailure; nothing in this class turns
        // it off again.
        if (Util.parseInt(Util.getProperty(configuration, "log", "0"), 0) == 1) {
            printLogs = true;
        }
        globalParam = Util.getProperty(configuration, "glparams", "_sep_");
        // Probes fill "${key}" placeholders from the credential cache; keys containing "password"
        // are replaced with their encrypted form.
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

        // Required numeric; a missing value throws.
        collectionTime = Long.parseLong("" + configuration.get("ct"));
        locationId = "" + configuration.get("locid");

        if (ObjectHolder.isProbe()) {
            // Probes always run with 450 seconds, overriding the configured value.
            dctimeout = 450;
            // Adds the FROM_POLLER slot that storeFileInDFS fills on probes.
            size = size + 1;
            postURL = S247PollerCommunicationUtil.getPlusServerURL() + "/";
            idcLocURL = postURL + "app/receivemultipartdata";
            EUMLog.log("REALBROWSERDC", "RBMDataCollector(" + monitorId + "_" + collectionTime
                    + ") : post url changed for poller  " + postURL + " Value of probeProps = "
                    + probeProps);
            // probeProps holds the decision made from the previous run's error code.
            if (probeProps.get(monitorId) != null) {
                if (probeProps.get(monitorId).contains("doNotTakeScreenShot")) {
                    storeHtmlResp = false;
                    storeTroubleScrnSht = false;
                } else {
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                }
                // At most one scheduled screenshot run per day (86,400,000 ms) per monitor.
                if (System.currentTimeMillis() - dailySSProps.get(monitorId) >= dayInMilliSec) {
                    isScreenShotDC = true;
                    dailySSProps.put(monitorId, System.currentTimeMillis());
                } else if (configuration.get("takeScreenShot") != null
                        && updateMonitorSSProps.get(monitorId + configuration.get("takeScreenShot")) == null) {
                    // A new "takeScreenShot" value is honoured once per monitor and value.
                    isScreenShotDC = true;
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                    updateMonitorSSProps.put(monitorId + configuration.get("takeScreenShot"), "1");
                } else if (isFirstDc || isEditScript || isTestPlayBack) {
                    // First collections, script edits and test playback always take screenshots.
                    isScreenShotDC = true;
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                } else {
                    isScreenShotDC = false;
                }
            } else {
                // No entry means no run since the poller started, so this run takes a screenshot
                // and starts the daily timer.
                EUMLog.log("REALBROWSERDC",
                        "Setting the value for Taking Screenshot as true in the first datacollection after Restart of On-Premise Poller");
                isScreenShotDC = true;
                storeHtmlResp = true;
                storeTroubleScrnSht = true;
                dailySSProps.put(monitorId, System.currentTimeMillis());
            }
            // The ssDcDefault and ssDc keys apply only when the schedule did not already choose a
            // screenshot run.
            boolean ssDcDefault = Util.getBooleanValue(
                    String.valueOf(configuration.getOrDefault("ssDcDefault", "false")), false);
            boolean ssDc = Util.getBooleanValue(
                    String.valueOf(configuration.getOrDefault("ssDc", "false")), false);
            if (!isScreenShotDC) {
                isScreenShotDC = ssDcDefault || ssDc;
                if (isScreenShotDC) {
                    storeHtmlResp = true;
                    storeTroubleScrnSht = true;
                }
            }
            // Probes take the previous status from "currStat", default 1.
            currentstatus = Util.parseInt(
                    String.valueOf(configuration.getOrDefault("currStat", "1")), 1);

            // The doNotTakeScreenShot decision still turns storage off unless ssDcDefault is set.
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
            // Agents build the post URL from the configuration, switching to "appPostUrl" when the
            // configured host matches the check and that key exists.
            postURL = "https://" + (String) configuration.get("postUrl") + "/";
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
            // Agents use the configured key; probes, and agents without one, derive a key from the
            // monitor id (0 on probes), lastUpdatedTime and hostInfo.
            encryptionKey = configuration.get("encryptionKey") + "";
        } else {
            encryptionKey = EncryptionUtil.generateRBMKey(isProbe == false ? Long.parseLong(monitorId) : 0, lastUpdatedTime, hostInfo, isProbe);
        }
        if (configuration.get("ss_type")!= null)
            ssType = Integer.valueOf(configuration.get("ss_type").toString());
        else
            ssType = 0;

        //default is false
        if (configuration.get("blockFullpageScreenshot")!= null) {
            blockFullpageScreenshot = Boolean.valueOf(configuration.get("blockFullpageScreenshot").toString());
        }

        // Values from the configuration take precedence, and the local "saas" store, keyed by
        // monitor id, is used only when they are missing; saasLocalPersistence is loaded here when
        // it is not already set.
        if (monitorType.equals("SAAS_APPLICATION")) {
            // Loaded once per instance and reused by startDatacollection and analyseFailure.
            if (saasLocalPersistence == null )
                saasLocalPersistence = ObjectHolder.getInstance().getMonitorConfDetails().getLocalPersistence("saas");
            saasApp=Util.getProperty(configuration, "saasApp", null);
            if (saasApp == null)
                saasApp = saasLocalPersistence.getConfig(monitorId + "_saas_app");
            // The configured version wins; the store is consulted only when it is missing or -1
            // and below.
            saasScriptVersion=Util.parseInt(Util.getProperty(configuration, "saasVer", null), saasScriptVersion);
            if (saasScriptVersion<=-1) {
                saasScriptVersion = Util.parseInt(saasLocalPersistence.getConfig(monitorId + "_saas_script_version"), saasScriptVersion);
            }
        }
    }

    /**
     * Chooses the browser to switch to: the smallest available version of the current type or,
     * when that type has none, the smallest of the first type from 1 to 3 that has any. The
     * version list is loaded once per process. When no type has a version nothing is switched and
     * isBrowserVersionSwitched keeps its value.
     */
    public void setAvailableBrowserVersion() {
        if(!isBrowserPropRead) {
            isBrowserPropRead = true;
            RealBrowserUtil.getAvailableBrowserVersion("REALBROWSER");
        }
        // Example: type 3 with no versions and type 1 with {9001, 10101} gives type 1 and 9001.
        if(availableBrowserVersions.get(browserType).isEmpty()) {
            // Fall back to the first browser type that has a version available
            for(int bType = 1; bType <= 3; bType++) {
                if(!(availableBrowserVersions.get(bType).isEmpty())) {
                    switchedBrowserType = bType;
                    switchedBrowserVersion = availableBrowserVersions.get(bType).first();
                    isBrowserVersionSwitched = Boolean.TRUE;
                    break;
                }
            }
        } else {
            switchedBrowserType = browserType;
            switchedBrowserVersion = availableBrowserVersions.get(browserType).first();
            isBrowserVersionSwitched = Boolean.TRUE;
        }
    }

    /**
     * Wraps the XML with the average step time and availability; xmlResponse is null when building
     * the XML fails. getResponseInXml can force availability to 0, and it runs first, so the map
     * carries the forced value.
     */
    public HashMap getResponseHashMap() {
        HashMap responseMap = new HashMap();
        responseMap.put("xmlResponse",getResponseInXml());
        responseMap.put("respTime", responseTime + "");
        responseMap.put("availability", availability);
        EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : ResponseMap - " + responseMap);
        return responseMap;
    }

    /**
     * Returns the path to read the script from: the given path when the file is plain text, a
     * decrypted copy under scripts/temp when decryption yields a step, or "" when neither works or
     * reading fails.
     */
    public String getDecrptedScript(String script_name) {
        String filename = "";
        FileWriter fileWriter = null;
        FileInputStream fstream = null;
        BufferedReader br = null;
        String responseContent = "";
        try{
            // The temp copy has the same name as the encrypted script, so getResponseInXml can
            // delete it by that name after the upload.
            String fileToBeCreated = SCRIPT_DIRECTORY + "temp/" + monitorId + "-" + lastUpdatedTime + ".py";
            AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter(!(isProbe) ? Long.parseLong(monitorId) : 0, lastUpdatedTime, hostInfo, isProbe);
            File f = new File(SCRIPT_DIRECTORY + "temp");
            if(!f.exists())
                f.mkdir();
            fstream = new FileInputStream(script_name);
            // The inner loop consumes the whole stream, so the outer loop normally runs once.
            while (fstream.available() != 0) {
                br = new BufferedReader(new InputStreamReader(fstream,Charset.forName("UTF-8")));
                String line = "";
                while ((line = br.readLine()) != null) {
                    if(!line.trim().isEmpty()) {
                        // A step line in plain text: return the original script
                        if((line.startsWith("begin_step") || line.startsWith("update_intelligent"))) {
                            // A non-blank line that starts a step means the file is not encrypted.
                            return script_name;
                        }
                        // Each non-blank line is decrypted on its own, matching
                        // getEncryptedResponse.
                        responseContent = responseContent + encrypter.decrypt(line) + "\n";
                    }
                }
            }
            // Content without "begin_step" counts as a failed decryption and no copy is written.
            if(!responseContent.isEmpty() && responseContent.contains("begin_step")) {
                fileWriter = new FileWriter(fileToBeCreated);
                fileWriter.write(responseContent);
                EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : fileCreated for loading " + fileToBeCreated);
                filename = fileToBeCreated;
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception while getting the script for update in intelligent play back ");
        } finally {
            try {
                if (fstream != null)
                    fstream.close();
                if (fileWriter != null)
                    fileWriter.close();
                if(br != null)
                    br.close();
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : Excption while closing the streams ");
            }
        }
        return filename;
    }

	/*
	 * Builds the XML response of a data collection, for test playback and for
	 * normal collection. Returns null if building fails.
	 */
	public String getResponseInXml() {
		try {
			// Rebuilt from the fields on every call.
			xmlResponse = new StringBuffer("");
			// Test playback uses its own layout with step-level check results; the other branch
			// may first upload a script updated by intelligent playback.
			if (isTestPlayBack) {
				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");
				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("rbmQStart=\"" + rbmQ + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("wtinq=\"" + wtiq + "\" ");
				xmlResponse.append("wtindr=\"" + wtindr + "\" ");
				xmlResponse.append("wtinbr=\"" + wtinbr + "\" ");
				xmlResponse.append("workerCount=\"" + workerCount + "\" ");
				xmlResponse.append("ctt=\"" + cumulativeThinkTime + "\" ");
				xmlResponse.append("cwt=\"" + cumulativeWaitTime + "\" ");
				xmlResponse.append("cst=\"" + cumulativeScreenShotTime + "\" ");
				if(isPollNow) {
					xmlResponse.append("pollNow=\"true\" ");
				}
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("availability=\"" + availability + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("loadTime=\"" + pageLoadTime + "\" ");
				xmlResponse.append("pageloadcount=\"" + pageLoadCount + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				xmlResponse.append("bv=\"" + browserVersion + "\" ");
				if (isResponseCapturedAfterBrowserVersionSwitched) {
					xmlResponse.append("browserSwitched=\"true\" ");
				}
				// The inverse of availability: 1 becomes 0 and 0 becomes 1.
				xmlResponse.append("script_availability=\"" + ((availability == 1) ? 0 : 1) + "\" ");
				xmlResponse.append("testPlayBack=\"true\" ");
				xmlResponse.append("mt=\"REALBROWSER\" ");
				xmlResponse.append("startTime=\"" + startTime + "\" ");
				if (isDiscovery) {
					xmlResponse.append(" discovery=\"true\" ");
				}
				xmlResponse.append("script_responsetime=\"" + Util.parseLong("" + responseTime, -1L) + "\" ");
				xmlResponse.append("error_code=\"" + errorCode + "\" ");
				// Failure details are written for down runs and element-error trouble runs.
				if (availability == 0 || troubleDueToElementError) {
					if (errorVariables != null && !errorVariables.isEmpty()) {
						xmlResponse.append("thinkTime=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");
				}
				// Attachment ids appear only when both are non-empty.
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}

				if (assertKeywordCheckStatus) {
					xmlResponse.append("kmf=\"true\" ");
					xmlResponse.append("keywords=\"" + Util.escapeXML(keywords) + "\" ");
					xmlResponse.append("identifiers=\"" + Util.escapeXML(identifiers) + "\" ");
				}
				if (aassertKeywordCheckStatus) {
					xmlResponse.append("akmf=\"true\" ");
					xmlResponse.append("akeywords=\"" + Util.escapeXML(akeywords) + "\" ");
					xmlResponse.append("aidentifiers=\"" + Util.escapeXML(aidentifiers) + "\" ");
				}

				xmlResponse.append(">");
				/*
				 * For Steps start node
				 */
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n\t<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						if (stepProperties.get("candidate") != null) {
							xmlResponse.append(
									"candidate=\"" + Util.escapeXML(stepProperties.get("candidate").toString()) + "\" ");
						}
						if (stepProperties.get("fwcandidate") != null) {
							xmlResponse.append("fwcandidate=\""
									+ Util.escapeXML(stepProperties.get("fwcandidate").toString()) + "\" ");
						}
						if (stepProperties.get("intelligentPlayCandidates") != null) {
							xmlResponse.append("intelligentPlayCandidates=\""
									+ Util.escapeXML(stepProperties.get("intelligentPlayCandidates").toString())
									+ "\" ");
						}
						if (stepProperties.get("stepURL") != null) {
							xmlResponse
									.append("surl=\"" + Util.escapeXML(stepProperties.get("stepURL").toString()) + "\" ");
						}
						xmlResponse.append("respTime=\"" + stepProperties.get("responseTime") + "\" ");
						// Absent status keys count as passed; present values must be Booleans.
						boolean accStatus = true;
						if (stepProperties.get("availableTextStatus") != null) {
							accStatus = ((Boolean) (stepProperties.get("availableTextStatus"))).booleanValue();
						}
						xmlResponse.append("acc=\"" + accStatus + "\" ");
						if (!accStatus) {
							xmlResponse.append("accStr=\"" + Util.escapeXML("" + stepProperties.get("failedAvailableKeyWord")) + "\" ");
						}
						boolean uccStatus = true;
						if (stepProperties.get("unAvailableTextStatus") != null) {
							uccStatus = ((Boolean) (stepProperties.get("unAvailableTextStatus"))).booleanValue();
						}
						xmlResponse.append("ucc=\"" + uccStatus + "\" ");
						if (!uccStatus) {
							xmlResponse.append("uccStr=\"" + Util.escapeXML("" + stepProperties.get("failedUnavailableKeyWord")) + "\" ");
						}
						boolean regStatus = true;
						if (stepProperties.get("regexStatus") != null) {
							regStatus = ((Boolean) (stepProperties.get("regexStatus"))).booleanValue();
						}
						xmlResponse.append("reg=\"" + regStatus + "\" ");
						if (!regStatus) {
							xmlResponse.append("regStr=\"" + Util.escapeXML("" + stepProperties.get("failedRegex")) + "\" ");
						}
						boolean assUrlStatus = true;
						if (stepProperties.get("availableLocationStatus") != null) {
							assUrlStatus = ((Boolean) (stepProperties.get("availableLocationStatus"))).booleanValue();
						}
						xmlResponse.append("aurlStatus=\"" + assUrlStatus + "\" ");
						if (!assUrlStatus) {
							xmlResponse.append("furlStr=\"" + Util.escapeXML("" + stepProperties.get("failedAvailableLocation")) + "\" ");
							xmlResponse.append("aurlStr=\"" + Util.escapeXML("" + stepProperties.get("assertedLocation")) + "\" ");
						}
						if (stepProperties.get("removecmds") != null) {
							xmlResponse.append("removecmds=\"" 
								+ Util.escapeXML("" + stepProperties.get("removecmds")) + "\" ");
						}
						xmlResponse.append("/>");
					}
				}
				/*
				 * For Steps end node
				 */
				xmlResponse.append("\n</DC>");
			} else {

				xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");

				HttpClientInterface con = null;
				String scriptFileName = SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py";
				File file = null;
				// Uploads the script only for available, non-SaaS runs whose worker reported an
				// intelligent-play update and whose script file has more than 10 bytes.
				try {
					// Upload the script updated by intelligent play; not done for SAAS application monitors
					if (availability != 0 && updateScriptFromIntelligentPlay && isfileExist(scriptFileName) && !monitorType.equals("SAAS_APPLICATION"))
					{
						// Replacing the encrypted script name with the decrypted script name
						ArrayList<String> fileNames = new ArrayList<>();
						// An empty result from getDecrptedScript skips the upload.
						scriptFileName = getDecrptedScript(scriptFileName);
						if(!scriptFileName.trim().isEmpty())
						{
							fileNames.add(scriptFileName);
							// The decrypted script is zipped next to the encrypted one and sent as
							// the "script" part.
							Util.createZipFile(fileNames,
									SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");
							file = new File(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".zip");

							NVPair[] formelements = new NVPair[3];
							formelements[0] = new NVPair("updateScript", "true");
							formelements[1] = new NVPair("mID", monitorId);
							formelements[2] = new NVPair("apiKey", apiKey);
							MultipartNVPair[] multipart = new MultipartNVPair[1];
							multipart[0] = new MultipartNVPair("script", file);

							con = new HttpConnection5(postURL + "app/getRealBrowserScript");
							con.setSOTimeOut(120);
							con.setContext("default");
							con.setTimeout(30000L);

							// The no-cache request header field disables caching along the request path
							NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
							// Cluster name header
							NVPair customClusterName = new NVPair("s247cn", clusterName);
							NVPair[] headers = { nocacheNVpair, customClusterName };

							EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
									+ ") : just before posting -->LocUrl=" + idcLocURL + ", formelements="
									+ formelements + ", headers=" + headers + ", File Size " + file.length());
							Response rsp = null;
							rsp = con.PostMultipart("app/getRealBrowserScript", formelements, multipart, headers);
							
							if (rsp != null) {
								EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
									+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Receieved Response="
									+ rsp.toString());
								byte[] wbresponse = rsp.getData();
								if (wbresponse != null) {
									EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
										+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName
										+ ") : Response Body=" + new String(wbresponse));
								}
							}
							// The temp decrypted copy is deleted and the success counter increased
							// once the post returns, whatever the response says.
							Util.deleteFile(SCRIPT_DIRECTORY + "temp/" + monitorId + "-" + lastUpdatedTime + ".py", null);
							intelPlaySuccessCount.getAndAdd(1);
						}
					}
				} catch (Exception e) {
					EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
							+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Exception while updating script - "
							+ Util.getStackTrace(e));
				} finally {
					try {
						if (con != null) {
							con.shutdown("default");
						}
					} catch (Exception e) {
						EUMLog.log("REALBROWSERDC",Util.getStackTrace(e));
					}

					// The zip is removed after the attempt whether or not it succeeded.
					if (file != null && file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
						EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
							+ ") : updateRealBrowserScript(" + monitorId + "-" + scriptFileName + ") : Deleting temp Zip file \""
							+ file.getAbsolutePath() + "\". Status : " + file.delete());
					}
				}
				xmlResponse.append("\n<DC mid=\"" + monitorId + "\" ");
				// IP precedence: the collection result, then a DNS lookup of a loaded http or
				// https URL, else "unable to resolve".
				String resolvedIpForXml = "unable to resolve";
				String resolvedIpSource = "java_fallback";
				if (resolvedIpFromDc != null && !resolvedIpFromDc.isEmpty()) {
					// Prefer dynamically resolved IP from data collection response.
					resolvedIpForXml = resolvedIpFromDc;
					resolvedIpSource = "dc_response";
				} else if (loadedUrl != null && !loadedUrl.trim().isEmpty() && (loadedUrl.startsWith("http://")
						|| loadedUrl.startsWith("https://"))) {
					// resolveIp also keeps every address for the MO configuration.
					resolvedIpForXml = resolveIp(loadedUrl);
				} else {
					EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
							+ ") : skipped resolveIp fallback due to invalid/empty loadedUrl: " + loadedUrl);
				}
				EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
						+ ") : resolvedip for XML = " + resolvedIpForXml
						+ " (source=" + resolvedIpSource + "), loadedUrl=" + loadedUrl);
				xmlResponse.append("resolvedip=\"" + resolvedIpForXml + "\" ");
				xmlResponse.append("locid=\"" + locationId + "\" ");
				xmlResponse.append("dcTime=\"" + dcTime + "\" ");
				xmlResponse.append("rbmQStart=\"" + rbmQ + "\" ");
				xmlResponse.append("rbmQSize=\"" + QueueManager.getInstance().getRbmQSize() + "\" ");
				xmlResponse.append("wpaQSize=\"" + QueueManager.getInstance().getWPAQSize() + "\" ");
				xmlResponse.append("wtinq=\"" + wtiq + "\" ");
				xmlResponse.append("wtindr=\"" + wtindr + "\" ");
				xmlResponse.append("wtinbr=\"" + wtinbr + "\" ");
				xmlResponse.append("workerCount=\"" + workerCount + "\" ");
				xmlResponse.append("ctt=\"" + cumulativeThinkTime + "\" ");
				xmlResponse.append("cwt=\"" + cumulativeWaitTime + "\" ");
				xmlResponse.append("cst=\"" + cumulativeScreenShotTime + "\" ");
				xmlResponse.append("cts=\"" + cumulativetransactionTIme + "\" ");
				// Edit-script runs and probe first collections are flagged as test playback in
				// this layout.
				if (isEditScript || (isProbe && isFirstDc)) {
					xmlResponse.append("testPlayBack=\"true\" ");
				}
				if (isPollNow) {
					xmlResponse.append("pollNow=\"true\" ");
				}
				xmlResponse.append("ct=\"" + collectionTime + "\" ");
				xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
				xmlResponse.append("loadTime=\"" + pageLoadTime + "\" ");
				if (identifierList.length() > 0) {
					xmlResponse.append("identifierList=\"" + identifierList + "\" ");
				}
				xmlResponse.append("pageloadcount=\"" + pageLoadCount + "\" ");
				xmlResponse.append("responseTime=\"" + responseTime + "\" ");
				xmlResponse.append("bt=\"" + browserType + "\" ");
				xmlResponse.append("bv=\"" + browserVersion + "\" ");
				if (isResponseCapturedAfterBrowserVersionSwitched) {
					xmlResponse.append("browserSwitched=\"true\" ");
				}
				xmlResponse.append("startTime=\"" + startTime + "\" ");
				// No steps collected while not collecting data from RBM marks the monitor down
				if (steps != null && steps.isEmpty() && !isDataCollectinFromRBM) {
					// An empty step list from a run that was not done forces a down status with
					// error code 5114.
					availability = 0;
					xmlResponse.append("error_code=\"5114\" ");
				} else {
					// With no steps, a down status and no queue-full error, the code becomes
					// NO_RESPONSE_FROM_DC; otherwise errorCode is written as it is.
					xmlResponse.append("error_code=\"" + 
						(steps == null && availability == 0 && errorCode != Constants.DC_QUEUE_FULL ? Constants.NO_RESPONSE_FROM_DC : errorCode) + "\" ");
				}
				xmlResponse.append("availability=\"" + availability + "\" ");

				if (availability == 0 || troubleDueToElementError) {
					if (errorVariables != null && !errorVariables.isEmpty()) {
						xmlResponse.append("timeout=\"" + thinkTime + "\" ");
						xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
						for (Map.Entry<String, String> entry : errorVariables.entrySet()) {
							xmlResponse.append(
									Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
						}
					}
					xmlResponse.append("fSId=\"" + failedStepId + "\" ");
					xmlResponse.append("fAId=\"" + failedActionId + "\" ");
					xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
					xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");

					// The trouble attribute written follows troubleErrorCode.
					if (troubleDueToElementError) {
						if (troubleErrorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH) {
							xmlResponse.append("utlewdn=\"" + true + "\" ");
							
						} else if (troubleErrorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH) {
							xmlResponse.append("utlewndn=\"" + true + "\" ");
						} else if (troubleErrorCode == Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH) {
							xmlResponse.append("envwdn=\"" + true + "\" ");
						} else if (troubleErrorCode == Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH) {
							xmlResponse.append("envndn=\"" + true + "\" ");
						} else if (troubleErrorCode == Constants.ELEMENT_NOT_VISIBLE_IN_KEYWORD_CHECK) {
							xmlResponse.append("envkec=\"" + true + "\" ");
						} else if (troubleErrorCode == Constants.ELEMENT_NOT_VISIBLE_IN_ASSERT_ELEMENT) {
							xmlResponse.append("envaec=\"" + true + "\" ");
						}
					}
				}
				if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
					xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
					xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
				}
				if (jsErrors != null) {
					xmlResponse.append("jserr=\"" + Util.escapeXML(jsErrors) + "\" ");
				}
				if (assertKeywordCheckStatus) {
					xmlResponse.append("kmf=\"true\" ");
					xmlResponse.append("keywords=\"" + Util.escapeXML(keywords) + "\" ");
					xmlResponse.append("identifiers=\"" + Util.escapeXML(identifiers) + "\" ");
				}
				if (aassertKeywordCheckStatus) {
					xmlResponse.append("akmf=\"true\" ");
					xmlResponse.append("akeywords=\"" + Util.escapeXML(akeywords) + "\" ");
					xmlResponse.append("aidentifiers=\"" + Util.escapeXML(aidentifiers) + "\" ");
				}
				if (contentCheckTroublestatus) {
					if (availabilityString != null && !availabilityString.isEmpty()) {
						xmlResponse.append("acc=\"true\" accStr=\"" + Util.escapeXML(availabilityString) + "\" ");
					}
					if (unAvailabilityString != null && !unAvailabilityString.isEmpty()) {
						xmlResponse
								.append("ucc=\"true\" uccStr=\"" + Util.escapeXML(unAvailabilityString) + "\" ");
					}
					if (regexString != null && !regexString.isEmpty()) {
						xmlResponse.append("reg=\"true\" regStr=\"" + Util.escapeXML(regexString) + "\" ");
					}
				}
				if (urlCheckTroublestatus) {
					if (foundUrlString != null && !foundUrlString.isEmpty()) {
						xmlResponse.append("assloc=\"true\" availUrl=\"" + Util.escapeXML(foundUrlString) + "\" ");
					}
					if (assertedUrlString != null && !assertedUrlString.isEmpty()) {
						xmlResponse.append("assUrl=\"" + Util.escapeXML(assertedUrlString) + "\" ");
					}
				}

				xmlResponse.append(">");

				/*
				 * For Steps start node
				 */
				if (steps != null) {
					for (Properties stepProperties : steps) {
						xmlResponse.append("\n<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
						xmlResponse.append("locid=\"" + locationId + "\" ");
						xmlResponse.append("ct=\"" + collectionTime + "\" ");
						// Each step is written as available regardless of the run's availability.
						xmlResponse.append("availability=\"" + 1 + "\" ");
						xmlResponse.append("transactionTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("responseTime=\"" + stepProperties.get("responseTime") + "\" ");
						xmlResponse.append("bt=\"" + browserType + "\" ");
						if (stepProperties.get("apmKey") != null) {
							xmlResponse.append("apmKey=\"" + stepProperties.get("apmKey").toString() + "\" ");
						}
						if (stepProperties.get("failedAvailableKeyWord") != null) {
							xmlResponse.append("tbp=\""
									+ Util.escapeXML(stepProperties.get("failedAvailableKeyWord").toString())
									+ "\" ");
							xmlResponse.append("acc=\"true\" ");
						}
						if (stepProperties.get("failedUnavailableKeyWord") != null) {
							xmlResponse.append("tnbp=\""
									+ Util.escapeXML(stepProperties.get("failedUnavailableKeyWord").toString())
									+ "\" ");
							xmlResponse.append("ucc=\"true\" ");
						}
						if (stepProperties.get("failedRegex") != null) {
							xmlResponse.append("rbp=\"" + Util.escapeXML(stepProperties.get("failedRegex").toString())
									+ "\" ");
							xmlResponse.append("reg=\"true\" ");
						}
						if (stepProperties.get("finalAssertStatus") != null) {
							xmlResponse.append(
									"keyword_status=\"" + stepProperties.get("finalAssertStatus") + "\" ");
						}
						if (stepProperties.get("failedAvailableLocation") != null) {
							xmlResponse.append("assloc=\"true\" ");
							xmlResponse.append(
									"aurl=\"" + Util.escapeXML(stepProperties.get("assertedLocation").toString())
											+ "\" ");
							xmlResponse.append("furl=\""
									+ Util.escapeXML(stepProperties.get("failedAvailableLocation").toString()) + "\" ");
						}
						if (stepProperties.get("urlAssertStatus") != null) {
							xmlResponse.append("assertUrl_status=\"" + stepProperties.get("urlAssertStatus") + "\" ");
						}
						// Missing timing keys are written as the text "null", except those read
						// with a "-1" default.
						xmlResponse.append("dnstime=\"" + stepProperties.get("dnsL") + "\" ");
						xmlResponse.append("firstbytetime=\"" + stepProperties.get("fbt") + "\" ");
						xmlResponse.append("loadTime=\"" + stepProperties.getOrDefault("pagelt", "-1") + "\" ");
						xmlResponse.append("inpTime=\"" + stepProperties.getOrDefault("inp", "-1") + "\" ");

						// The extra paint and layout metrics are included only for versions from
						// 10101.
						if (browserVersion >= 10101) {
							xmlResponse.append("lcpTime=\"" + stepProperties.getOrDefault("lcp", "-1") + "\" ");
							xmlResponse.append("clsScore=\"" + stepProperties.getOrDefault("cls", "-1") + "\" ");
							xmlResponse.append("fcpTime=\"" + stepProperties.getOrDefault("fcp", "-1") + "\" ");

							if (stepProperties.containsKey("fid")) {
								xmlResponse.append("fid=\"" + stepProperties.getOrDefault("fid", "-1") + "\" ");
								xmlResponse.append("fideve=\"" + stepProperties.getOrDefault("fideve", "") + "\" ");
								xmlResponse.append("fidele=\"" + stepProperties.getOrDefault("fidele", "") + "\" ");
							}
						}
						xmlResponse.append("/>");
					}
				}
				/*
				 * For Steps end node
				 */

				/*
				 * StartNode for Update Config
				 */
				if (updateConfig != null && !updateConfig.isEmpty()) {
					for (Pair<String, String> configPair : updateConfig) {
						xmlResponse.append("\n<UPDATE-CONFIG name=\"" + configPair.getKey() + "\" value=\""
								+ configPair.getValue() + "\"/>");
					}
				}
				/*
				 * EndNode for Update Config
				 */
				
				/*
				* Start node for MO conf
				*/
				if (isMOConfigNeeded && !loadedUrl.isEmpty()) {
					// Needs a loaded URL; the host comes from it and the addresses from resolveIp,
					// so when the IP came from the collection result allIps is null.
					try {
						String fqdn = new URL(loadedUrl).getHost();
						ArrayList<String> allIps = null;
						if (allResolvedIps != null) {
							allIps = new ArrayList<String>();
							for (InetAddress inetAddress : allResolvedIps) {
								allIps.add(inetAddress.getHostAddress());
							}
						}	
						StringBuilder logs = new StringBuilder();
						StringBuilder moXml = new StringBuilder();
						// The last argument is true when no addresses were resolved and the error
						// is not an unknown-host error.
						Util.writeMoConfigXMLData(moXml,fqdn,allIps,
								allResolvedIps == null && errorCode != Constants.DC_UNKOWNHOST_ERR, logs);
						xmlResponse.append(moXml.toString());
						if(logs.length() != 0) {
							EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime + 
								") : Logs of  Util.writeMoConfigXMLData : " + logs.toString());
						}
							
					} catch (Exception e) {
					   	EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime + 
					   		") : Exception on getting MoConfg data : " + e);
					}
				}
				/*
				* End node for MO conf
				*/
				xmlResponse.append("\n</DC>");
			}
			EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime 
				+ ") : Response in XML  : " + xmlResponse);
			return xmlResponse.toString();
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC","RBMDataCollector(" + monitorId + "_" + collectionTime
					+ ") : Exception occured in getReponseInXml - " + Util.getStackTrace(e));
			return null;
		}
	}

/**
 * Resolves the URL's host, keeps every address in allResolvedIps and returns the first; any
 * failure, a malformed URL included, returns "unable to resolve".
 */
public String resolveIp(String url)
	{
		try 
		{
			URL loadedUrl = new URL(url);	
			allResolvedIps = InetAddress.getAllByName(loadedUrl.getHost());
			return allResolvedIps[0].getHostAddress();
		}
		catch(Exception e)
		{
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception occured in resolveIp for url="+url+" - "+e);
		}
		return "unable to resolve";
	}

	/**
	 * True only for a file longer than 10 bytes; shorter or missing files, and errors, give false.
	 */
	private boolean isfileExist(String scriptFileName) 
	{
		try 
		{
			File script = new File(scriptFileName);
			if (script.exists() && script.length() > 10l) 
			{
				EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : file exist and ready for update ");
				return true;
			}
			else
			{
				EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : can't update the script either script is empty or doesn't exist, ");
			}
		}
		catch (Exception e) 
		{
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : can't update the script, "+e.getMessage());
		}
		return false;
	}
	private String getURI(String url)
	{
		StringTokenizer tokens = new StringTokenizer(url, "/");
		StringBuffer uri = new StringBuffer();
		int i=0;
		for(i=0;tokens.hasMoreTokens();i++)
		{
			if(i < 2)
			{
				tokens.nextToken();
			} else 
				{
					uri.append("/");
					uri.append(tokens.nextToken());
				}
		}
		if(i < 2)
		{
			uri = new StringBuffer("/");
		}
		if(url.endsWith("/"))
		{
			uri.append("/");
		}
		return uri.toString();
	}
	/**
	 * Uploads a collection attachment whose real content lives in encrypted files. For a .zip name
	 * every encrypted file is decrypted into an in-memory zip. Hosts that are neither Windows nor
	 * started with javaagent=true store the named file locally; others post the bytes to idcLocURL
	 * and read the ids from the XML reply. Every encrypted file and the named file are deleted
	 * afterwards, and on failure the returned table is empty.
	 */
	public Hashtable<String,String> storeFileInDFS(File file,ArrayList<String> encryptedFiles)
	{
		EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] : RBMDataCollector :Going to storeFileInDFS , monitorid="+monitorId+" , filePath="+file.getAbsolutePath());
		Hashtable<String,String> dfsDets = new Hashtable<String, String>();
		HttpClientInterface con = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		try
		{			
			// A file whose decryption fails is logged and left out of the zip.
			if(file.getName().endsWith(".zip"))
			{
				for(int i =0; i < encryptedFiles.size();i++)
				{
					try{
						File in = new File(encryptedFiles.get(i));
						ZipEntry entry = new ZipEntry(in.getName());
				        zos.putNextEntry(entry);
						zos.write(RealBrowserUtil.decryptGetFilesasBytes(in.getAbsolutePath(),encryptionKey));
					}catch(Exception e)
					{
						EUMLog.log("REALBROWSERDC","storeFileInDFS - encryptedFiles("+i+") : file failed, "+e.getMessage());
						
					}
				}
			}
	        // Finishes the in-memory zip; a non-zip upload does not use the stream.
	        zos.closeEntry();
	        zos.finish();
		}
		catch (Exception exe)
		{
			exe.printStackTrace();
		}
		try
		{
				boolean isRemoteAgent=false;
				String javaAgent = System.getProperty("javaagent");
				// Windows hosts and those started with javaagent=true upload over HTTP; others use
				// the local store call.
				if((javaAgent != null && javaAgent.equals("true")) || RealBrowserDataCollector.isWindows)
				{
					isRemoteAgent = true;
				}
				if(!isRemoteAgent )
				{
					Long userId = 0L;
					String fp= "scr\u0325eenshots";
					if(file.getName().endsWith(".html"))
					{
						fp= "htmlresponse";
					}
					String filePath = monitorId +File.separator +fp+ File.separator;
			        Hashtable<String,String> dfsResponse = Util.storeFileInDFS(userId.toString(), file);
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :XULAgentRequestHandler : DFS STORE RESP="+dfsResponse);
					if(dfsResponse != null){
						Object object = null;
						object = dfsResponse.get("blockID");
						if(object != null)
						{
							dfsDets.put("dfsBlockId", object.toString());
						}
						object = dfsResponse.get("filePath");							
						if(object != null)
						{
							dfsDets.put("dfsFilePath", object.toString());
						}
					}
					return dfsDets;
				}
				else {	
					// Five fixed fields, then FROM_POLLER on probes, then the TTL in the next free
					// slot.
					NVPair[] formelements = new NVPair[size];
					formelements[0] = new NVPair("APIKEY", apiKey); 
					formelements[1] = new NVPair("MONITORID", monitorId+""); 
					formelements[2] = new NVPair("mType", "REALBROWSER"); 
					formelements[3] = new NVPair("LOCATIONID", locationId+"");
					formelements[4] = new NVPair("COLL_TIME", collectionTime+"");		
					int arrPointer = 5;
					if(ObjectHolder.isProbe())
					{
						formelements[arrPointer++] = new NVPair("FROM_POLLER", "TRUE");
					}
					// TTL rules here: poll-now -1, available screenshot runs 3, otherwise 24.
					if(isPollNow)
				  	{
				  		formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(-1));
				  	}
					else if(isScreenShotDC && availability == 1)
					{ 
					  formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(3));
					}
					else
						{
							formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(24));
						}
					String multipartFileName = "HTML_RESP_FILE";
					if(file.getName().endsWith(".zip"))
					{
						multipartFileName = "ZIP_FILE";
					}
					else if(file.getName().endsWith(".png"))
					{
						multipartFileName = "IMG_FILE";
					}
					MultipartNVPair[] multipart = new MultipartNVPair[1];
					if(file.getName().endsWith(".zip"))
					{
						// The zip part carries the decrypted entries built at the start, not the
						// file on disk.
						multipart[0] = new MultipartNVPair(multipartFileName,baos.toByteArray());
					}
					else
					{
						// Non-zip uploads send the decrypted first encrypted file.
						multipart[0] = new MultipartNVPair(multipartFileName,RealBrowserUtil.decryptGetFilesasBytes(encryptedFiles.get(0),encryptionKey));
					}
					con = new HttpConnection5(idcLocURL);
					con.setContext("default");
					if(ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded())
				  	{
						 con=setConnectionProxy(con);
				  	}
					con.setSOTimeOut(120);
					con.setTimeout(30000);
			        NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
			        NVPair fileName = new NVPair("s247EUMFileName", file.getName());
			        NVPair customClusterName = new NVPair("s247cn", clusterName);
			        NVPair [] headers = {nocacheNVpair,fileName,customClusterName};
					
					
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : just before posting -->LocUrl="+idcLocURL+", formelements="+formelements+
							", headers="+headers+", File Size in KB="+((file.length())/1024));
					
					Response rsp = null;
					rsp = con.PostMultipart(idcLocURL, formelements,multipart,headers);
					
					// No reply, or no body, leaves the table empty.
					if (rsp == null) {
						return dfsDets;
					}
					byte[] wbresponse = rsp.getData();
					if (wbresponse == null) {
						return dfsDets;
					}							
	
					String xmlResp = new String(wbresponse);
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : xmlResp from ReceiveMultiPartServlet ="+xmlResp+" Receieved Response="+rsp.toString());
					
					// A reply that is not XML leaves the table empty.
					if (!xmlResp.startsWith("<?xml")) {
						EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : <?xml tag is not present in reponse="+xmlResp+"\n. So Returned Back in getDFSDetails");
						return dfsDets;
					}
					XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
					XMLNode rootnode = x.getRootNode();
				
					// A missing attribute becomes the text "null" here.
					String dfsFilePath = "" + rootnode.getAttribute("dfsfp");
					String dfsBlockId = "" + rootnode.getAttribute("dfsbid");
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : dfsFilePath="+dfsFilePath+", dfsBlockId="+dfsBlockId);
					
					dfsDets.put("dfsBlockId", dfsBlockId);
					dfsDets.put("dfsFilePath", dfsFilePath);
					
					return dfsDets;
				}
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor :Exception while storeHtmlResponseInDFS="+Util.getStackTrace(e));
		} finally {
			try {
				// Deletion runs even after a failed upload, and each path is checked with
				// EUMSecurityUtil.isValidFilePath first.
				for(String fileName:encryptedFiles)
				{
					File f = new File(fileName);
					if (f.exists() && EUMSecurityUtil.isValidFilePath(f.getCanonicalPath())) {
						EUMLog.log("REALBROWSERDC","[" + monitorId+"_"+collectionTime + "] : RBMDataCollector Deleting file \"" + fileName + "\", " + "Status - " + f.delete());
					}
				}
				if (file != null && file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
					file.delete();
				}

				if (con != null) {
					con.shutdown("default");
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] : RBMDataCollector :Exception while deleting file="+Util.getStackTrace(e));
			}
		}
		return dfsDets;
	}

	/**
	 * Uploads a plain file; missing or empty files are only logged. Local and HTTP paths are
	 * chosen as in the other overload, but the file itself is sent and the TTL differs: -1 for
	 * poll-now and test playback, 1 for available screenshot runs, otherwise 24. The file is
	 * deleted afterwards.
	 */
	public Hashtable<String, String> storeFileInDFS(File file) {
		EUMLog.log("REALBROWSERDC",
				"[" + monitorId + "_" + collectionTime + "] : RBMDataCollector :Going to storeFileInDFS , monitorid="
						+ monitorId + " , filePath=" + file.getAbsolutePath());

		HttpClientInterface con = null;
		FileInputStream fis = null;
		Hashtable<String, String> dfsDets = new Hashtable<>();
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			if (!file.exists() || file.length() <= 0) {
				EUMLog.log("REALBROWSERDC",
						"[" + monitorId + "_" + collectionTime + "] : RBMDataCollector : File does not exist = "
								+ file.getAbsolutePath());
			} else {
				boolean isRemoteAgent = false;
				String javaAgent = System.getProperty("javaagent");
				if ((javaAgent != null && javaAgent.equals("true")) || isWindows) {
					isRemoteAgent = true;
				}
				EUMLog.log("REALBROWSERDC",
						"[" + monitorId + "_" + collectionTime + "] :RBMDataCollector : File Details-->absolutePath="
								+ file.getAbsolutePath() + ", name=" + file.getName() + ",  length=" + file.length());
				if (!isRemoteAgent) {
					Long userId = 0L;
					String fp = "screenshots";

					if (file.getName().endsWith(".html")) {
						fp = "htmlresponse";
					}

					String filePath = monitorId + File.separator + fp + File.separator;
					Hashtable<String, String> dfsResponse = Util.storeFileInDFS(userId.toString(), file);
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
							+ "] :XULAgentRequestHandler : DFS STORE RESP=" + dfsResponse);
					if (dfsResponse != null) {
						Object object = null;

						object = dfsResponse.get("blockID");
						if (object != null) {

							dfsDets.put("dfsBlockId", object.toString());
						}

						object = dfsResponse.get("filePath");
						if (object != null) {

							dfsDets.put("dfsFilePath", object.toString());
						}
					}
				} else {
					NVPair[] formelements = new NVPair[size];
					formelements[0] = new NVPair("APIKEY", apiKey);
					formelements[1] = new NVPair("MONITORID", "" + monitorId);
					formelements[2] = new NVPair("mType", "REALBROWSER");
					formelements[3] = new NVPair("LOCATIONID", "" + locationId);
					formelements[4] = new NVPair("COLL_TIME", "" + collectionTime);
					int dfsTTL = 24;
					if (isPollNow || isTestPlayBack) {
						dfsTTL = -1;
					} else if (isScreenShotDC && availability == 1) {
						dfsTTL = 1;
					}
					// The TTL always sits in slot 5 here and FROM_POLLER in slot 6, which is why
					// probes need an array of 7.
					formelements[5] = new NVPair("DFS_FILE_TTL", String.valueOf(dfsTTL));
					int arrPointer = 6;
					if (ObjectHolder.isProbe()) {
						formelements[arrPointer++] = new NVPair("FROM_POLLER", "TRUE");
					}

					// Part name by extension: .zip as a zip, .png or .webp as an image, anything
					// else as HTML.
					String multipartFileName = "HTML_RESP_FILE";
					if (file.getName().endsWith(".zip")) {
						multipartFileName = "ZIP_FILE";
					} else if (file.getName().endsWith(".png") || file.getName().endsWith(".webp")) {
						multipartFileName = "IMG_FILE";
					}
					MultipartNVPair[] multipart = new MultipartNVPair[1];
					multipart[0] = new MultipartNVPair(multipartFileName, file);

					con = new HttpConnection5(idcLocURL);
					con.setContext("default");

					if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
						con = setConnectionProxy(con);
					}
					con.setSOTimeOut(120);
					con.setTimeout((long) 30 * 1000);
					NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
					NVPair customClusterName = new NVPair("s247cn", clusterName);
					NVPair[] headers = {nocacheNVpair, customClusterName};

					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
							+ "] :RBMExecutor : just before posting -->LocUrl=" + idcLocURL + ", formelements="
							+ formelements + ", headers=" + headers + ", File Size in KB="
							+ file.length() / 1024);
					Response rsp = null;
					rsp = con.PostMultipart(idcLocURL, formelements, multipart, headers);
					if (rsp != null) {
						byte[] wbresponse = rsp.getData();
						if (wbresponse != null) {
							String xmlResp = new String(wbresponse);
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
									+ "] :RBMExecutor : xmlResp from ReceiveMultiPartServlet =" + xmlResp
									+ " Receieved Response=" + rsp.toString());
							if (!xmlResp.startsWith("<?xml")) {
								EUMLog.log("REALBROWSERDC",
										"[" + monitorId + "_" + collectionTime
												+ "] :RBMExecutor : <?xml tag is not present in reponse=" + xmlResp
												+ "\n. So Returned Back in getDFSDetails");
								return dfsDets;
							}
							XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
							XMLNode rootnode = x.getRootNode();
							String dfsFilePath = "" + rootnode.getAttribute("dfsfp");
							String dfsBlockId = "" + rootnode.getAttribute("dfsbid");

							EUMLog.log("REALBROWSERDC",
									"[" + monitorId + "_" + collectionTime + "] :RBMExecutor : dfsFilePath="
											+ dfsFilePath + ", dfsBlockId=" + dfsBlockId);
							dfsDets.put("dfsBlockId", dfsBlockId);
							dfsDets.put("dfsFilePath", dfsFilePath);
						}
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
					+ "] :RBMExecutor :Exception while storeHtmlResponseInDFS=" + com.calvodex.eum.util.Util.getStackTrace(e));
		} finally {
			try {
				// Deleted after the attempt, including when the upload failed.
				if (file != null && com.calvodex.eum.util.EUMSecurityUtil.isValidFilePath(file.getAbsolutePath())) {
					file.delete();
				}
				if (con != null) {
					con.shutdown("default");
				}
				if (fis != null) {
					fis.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
						+ "] :RBMExecutor :Exception while deleting file=" + com.calvodex.eum.util.Util.getStackTrace(e));
			}
		}

		return dfsDets;
	}

	/**
	 * Discovery runs a normal collection with isDiscovery set, which adds discovery="true" only in
	 * the test playback XML.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * analyseFailure stops trying alternate templates once its depth reaches this value.
	 */
	private int callTraceDepthThreshold = 2;
	/**
	 * Bit flags for analyseFailure: 1 allows a plain retry, 2 allows asking the server, 4 skips
	 * the stop on multiple failed actions.
	 */
	private static final int NO_FLAGS = 0;
	private static final int FLAG_RECHECK_DC = 1;
	private static final int FLAG_CHECK_SITE24X7 = 2;
	private static final int FLAG_SAAS_INSTALLABLE = 4;
	/**
	 * Failed action ids from the store plus those added this run; loaded lazily by
	 * addToFailedActions.
	 */
	private LinkedList<String> failedActionIds = null;

    // Analyses a failed data collection and decides whether to retry it,
    // check the SaaS script with Site24x7, or report the failure as is.
    private Map analyseFailure(Hashtable configuration, Map response, int callTraceDepth, int flags) {
		// An empty or null result returns null, as does any exception in the analysis.
		if(response != null && !response.isEmpty()) {
			try {
				if(response.get("errorVariables") != null) {
					// failCode must be a String in errorVariables; missing or unparseable gives
					// -1.
					int failCode = Util.parseInt((String)((HashMap)response.get("errorVariables")).getOrDefault("failCode", null), -1);
					// errorCode here is the field, since the local of that name is declared later.
					// Alert codes clear a stored template-change status and return the result as
					// it is.
					if (errorCode > 0 && SAAS_ERRORS_TO_ALERT.contains(failCode)) {
						if(saasLocalPersistence.getConfig(monitorId + "_status") != null && saasLocalPersistence.getConfig(monitorId + "_status").equals(String.valueOf(Constants.SAAS_TEMPLATE_CHANGE))) {
							saasLocalPersistence.removeConfig(monitorId + "_status");
							saasLocalPersistence.flush();
						}
						return response;
					}
				}
				// The result's own error code; a missing or non-numeric value throws and the
				// method returns null.
				int errorCode = Integer.parseInt(String.valueOf(response.get("errorCode")));
				// Codes outside the suspected set return unchanged; a stored status of "0" is
				// removed only when the code is 0.
				if(errorCode == 0 || ! TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(errorCode)) {
					if(saasLocalPersistence.getConfig(monitorId + "_status") != null) {
						switch (saasLocalPersistence.getConfig(monitorId + "_status")) {
							case "0":
								if(errorCode == 0) {
									saasLocalPersistence.removeConfig(monitorId + "_status");
								}
								break;
							default:
								break;
						}
						saasLocalPersistence.flush();
					}
					return response;
				}

				// 1. Check if the saas status is UI_change_suspected and in 1 hour interval
				if(String.valueOf(Constants.SAAS_TEMPLATE_CHANGE).equals(saasLocalPersistence.getConfig(monitorId + "_status"))) {
					// Within an hour (3,600,000 ms) of the last refresh, the earlier
					// template-change verdict is reused when the stored app and version still
					// match; a mismatch falls through to the retry steps.
					if (System.currentTimeMillis() - Util.parseLong(saasLocalPersistence.getConfig(monitorId + "_status_refresh_time"), System.currentTimeMillis()) < 3600000) {
						// Stored as app, version, error code and failed action id joined by
						// "_sep_".
						String[] tempStringArr = saasLocalPersistence.hasConfig(monitorId + "_fail_config") ? saasLocalPersistence.getConfig(monitorId + "_fail_config").split("_sep_") : new String[0];
						// The default of saasScriptVersion + 1 makes an unparseable stored version
						// never match.
						if(tempStringArr.length == 4 && saasApp.equals(tempStringArr[0]) && saasScriptVersion == Util.parseInt(tempStringArr[1], saasScriptVersion + 1)) {
							response.put("availability", 1);
							response.put("errorCode", Constants.SAAS_TEMPLATE_CHANGE);
							return response;
						}
					} else {
						// After an hour the refresh time is reset first, so the server is asked
						// for a new template at most once an hour per monitor.
						saasLocalPersistence.writeConfig(monitorId + "_status_refresh_time", String.valueOf(System.currentTimeMillis()));
						saasLocalPersistence.flush();
						JSONObject tempJson = new JSONObject();
						tempJson.put("app_name", saasApp);
						tempJson.put("app_version", saasScriptVersion);
						tempJson.put("saas_action", "check_new_template");
						JSONObject site24x7JsonResponse = checkWithSite24x7(tempJson.toString());
						if(site24x7JsonResponse != null && site24x7JsonResponse.has("template")) {
							// A new template is tried from a temp script before it replaces the
							// real one.
							try (FileWriter fileWriter = new FileWriter(SCRIPT_DIRECTORY + monitorId + "-temp.py")) {
								fileWriter.write(getEncryptedResponse(site24x7JsonResponse.getString("template")));
							} catch (Exception e) {
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Unable to write the script in disk. So returning now...");
								response.put("errorCode", Constants.SAAS_UNABLE_WRITE_SCRIPT_IN_DISK);
								response.put("availability", 0);
								return response;
							}
							// The copied request now points at the temp script.
							configuration.put("sfn", SCRIPT_DIRECTORY + monitorId + "-temp.py");
							configuration.put("startTime", System.currentTimeMillis());
							QueueManager qm = QueueManager.getInstance();
							EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] -  doing retry DC");
							qm.processToolsRequest(configuration);
							rbmQ = qm.getRbmQSize();
							rbmworker = qm.getRbmWorkerSize();
							int counter = dctimeout / 5;
							Map tempResponse =
									RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
											effectiveQueueId, Boolean.valueOf(true), counter, qm, false);

							// If the monitor is still in progress, five more polls are allowed.
							if (tempResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
								tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
										effectiveQueueId, Boolean.valueOf(true), 5, qm, true);
							}

							if(tempResponse != null && tempResponse.get("availability").equals("true") && tempResponse.get("errorCode").equals("0")) {
								// On success the new app name and version are stored everywhere
								// the first download stored them, the real script is overwritten
								// and UPDATE-CONFIG entries are added.
								saasApp = site24x7JsonResponse.getString("appName");
								saasScriptVersion = site24x7JsonResponse.getInt("version");
								configuration.put("saasApp", saasApp);
								configuration.put("saasVer", saasScriptVersion);
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("s24x7+_" + locationId + "___" + monitorType + "_" + monitorId, "saasApp", saasApp);
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("s24x7+_" + locationId + "___" + monitorType + "_" + monitorId, "saasVer", String.valueOf(saasScriptVersion));
								if(Util.isNotEmpty(saasApp)) {
									saasLocalPersistence.writeConfig(monitorId + "_saas_app", saasApp);
								}
								if(saasScriptVersion >= -1) {
									saasLocalPersistence.writeConfig(monitorId+ "_saas_script_version", String.valueOf(saasScriptVersion));
								}
								try (FileWriter fileWriter = new FileWriter(SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py")) {
									fileWriter.write(getEncryptedResponse(site24x7JsonResponse.getString("template")));
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Unable to write the script in disk. So returning now...");
								}
								updateConfig.add(new ImmutablePair("saasApp", saasApp));
								updateConfig.add(new ImmutablePair("saasVer", String.valueOf(saasScriptVersion)));
								return response;
							}
							// Without a working new template the run is reported available with
							// the template-change code.
							response.put("availability", 1);
							response.put("errorCode", Constants.SAAS_TEMPLATE_CHANGE);
							return response;
						}
					}
				}

				// Must be a String; another type throws ClassCastException and the method returns
				// null.
				String failedActionId = (String)response.get("failedActionId");
				addToFailedActions(failedActionId);

				Map retryResponse = null;
				boolean checkWithSite24x7 = false;

				//2. Retry if the retry flag is set, on the first call or while the current status is 1
				if ((flags & FLAG_RECHECK_DC) == FLAG_RECHECK_DC && (callTraceDepth == 0 || (callTraceDepth > 0 && currentstatus == 1))) {

					// Step 2 runs with flag bit 1, on the first call or on deeper calls while the
					// previous status was up.
					QueueManager qm = QueueManager.getInstance();
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] : doing retry DC");
					// Fresh start time for the rerun.
					configuration.put("startTime", System.currentTimeMillis());
					qm.processToolsRequest(configuration);
					rbmQ = qm.getRbmQSize();
					rbmworker = qm.getRbmWorkerSize();
					int counter = dctimeout / 5;
					retryResponse =
							RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
									effectiveQueueId, Boolean.valueOf(true), counter, qm, false);

					if (retryResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
						retryResponse =
								RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType, monitorId + "_" + collectionTime,
										effectiveQueueId, Boolean.valueOf(true), 5, qm, true);
					}

					if(retryResponse != null) {
						errorCode = Integer.parseInt(String.valueOf(retryResponse.get("errorCode")));
						if(retryResponse.get("errorVariables") != null) {
							if(SAAS_ERRORS_TO_ALERT.contains(Util.parseInt((String)((HashMap)retryResponse.get("errorVariables")).getOrDefault("failCode", null), -1))) {
								return retryResponse;
							}
						}
						// A rerun that passes, or fails with an unrelated code, is returned
						// instead of the original.
						if(errorCode == 0 || ! TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(errorCode)) {
							return retryResponse;
						}
						failedActionId = (String)response.get("failedActionId");
						addToFailedActions(failedActionId);

						// Different defaults (-1 and -2) keep two results without failed action
						// ids from matching.
						if(Objects.equals(response.getOrDefault("failedActionId", -1), retryResponse.getOrDefault("failedActionId", -2))) {
							checkWithSite24x7 = true;
						}

						int retryErrorCode = Util.parseInt(String.valueOf(response.get("errorCode")), -1);
						if(TEMPLATE_CHANGE_SUSPECTED_ERR_CODE.contains(retryErrorCode)) {
							checkWithSite24x7 = true;
						}
					}
				}

				// 3. If multiple action fails return from here
				if((flags & FLAG_SAAS_INSTALLABLE) == 0 && failedActionIds.stream().distinct().count() > 1) {
					// Without bit 4, more than one distinct failed action id in the history ends
					// here and returns retryResponse, which is null when no rerun happened.
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - As multiple actions are failed, we are returning here");
					return retryResponse;
				}

				// 4. Check with site24x7 if failed action same as last slot dc or callTraceDepth > 0
				if ((flags & 2) == 2 && (checkWithSite24x7 || callTraceDepth > 0)) {

					// Step 4 needs flag bit 2 and either a repeated failed action or a recursive
					// call.
					JSONObject tempJson = new JSONObject();
					tempJson.put("app_name", saasApp);
					tempJson.put("app_version", saasScriptVersion);
					tempJson.put("response", new JSONObject(response).toString());

					//add the retry response when a retry was made
					if(retryResponse != null) {
						// Serialized maps carry the original result and, when present, the rerun
						// result.
						tempJson.put("retry_response", new JSONObject(retryResponse).toString());
					}
					if(triedVersions != null) {
						tempJson.put("tried_version", triedVersions.toString());
					}
					// A pending check counter is sent incremented; an absent counter sends no
					// checkId.
					int checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
					if(checkId > -1) {
						checkId++;
						tempJson.put("checkId", checkId);
					}
					Iterator<String> iterator = tempJson.keys();
					while(iterator.hasNext()) {
						String key = iterator.next();
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Site24x7 request : " + key + " : " + tempJson.get(key));
					}
					// An exception from the request ends analyseFailure with null through the
					// catch at its end.
					JSONObject site24x7JsonResponse = checkWithSite24x7(tempJson.toString());
					if (printLogs) {
						EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - Site24x7 check response : " + site24x7JsonResponse);
					}
					EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - SAAS Action received : " + site24x7JsonResponse.optString("saas_action"));

					switch (site24x7JsonResponse.optString("saas_action")) {
						case "RETRY_VER":

							// 4.1 if callTraceDepth reaches threshold stop here
							if (callTraceDepth >= callTraceDepthThreshold) {
								// Two rounds of alternate templates are the limit; the result is
								// then marked down with SAAS_MATCHING_SCRIPT_NOT_FOUND.
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - As we breached recursive call threshold, we are stopping here");
								response.put("errorCode", Constants.SAAS_MATCHING_SCRIPT_NOT_FOUND);
								response.put("availability", 0);
								return response;
							}

							// templates and versions are parallel arrays; each template is tried
							// in order until one passes.
							JSONArray templates = site24x7JsonResponse.getJSONArray("templates");
							JSONArray versions = site24x7JsonResponse.getJSONArray("versions");
							Map tempResponse = null;
							boolean isAltVerWorked = false;

							for (int i = 0; i < templates.length(); i++) {

								try (FileWriter fileWriter = new FileWriter(
										SCRIPT_DIRECTORY + monitorId + "-temp.py")) {
									fileWriter.write(getEncryptedResponse(templates.getString(i)));
								} catch (Exception e) {
									EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime
											+ "] - Unable to write the script in disk. So returning now...");
									response.put("errorCode", Constants.SAAS_UNABLE_WRITE_SCRIPT_IN_DISK);
									response.put("availability", 0);
									return response;
								}

								if(triedVersions == null) {
									triedVersions = new LinkedList<>();
									// The configuration must carry a numeric "script_version";
									// otherwise the method ends with null.
									triedVersions.add(Integer.parseInt(Util.getProperty(configuration, "script_version", null)));
								}

                                // Versions not above the first entry go to the front, others to
                                // the back. Example: first 5, then trying 3 and 7 gives [3, 5, 7].
                                if(versions.getInt(i) <= triedVersions.get(0)) {
									triedVersions.addFirst(versions.getInt(i));
								} else {
									triedVersions.addLast(versions.getInt(i));
								}

								// 4.2 if callTraceDepth below threshold, do retry on template which is received
								configuration.put("sfn", SCRIPT_DIRECTORY + monitorId + "-temp.py");
								// The copied request is run as test playback against the temp
								// script.
								configuration.put("isTestPlayBack", "true");
								QueueManager qm = QueueManager.getInstance();
								EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] -  doing retry DC");
								qm.processToolsRequest(configuration);
								rbmQ = qm.getRbmQSize();
								rbmworker = qm.getRbmWorkerSize();
								int counter = dctimeout / 5;
								tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType,
										monitorId + "_" + collectionTime, effectiveQueueId, Boolean.valueOf(true), counter, qm,
										false);

								if (tempResponse == null && qm.getInProgressIDVec().contains(monitorId)) {
									tempResponse = RealBrowserUtil.waitForDataCollectionToFinish("REALBROWSERDC", monitorType,
											monitorId + "_" + collectionTime, effectiveQueueId, Boolean.valueOf(true), 5, qm,
											true);
								}

								if (tempResponse != null && tempResponse.get("availability").equals("true") && tempResponse.get("errorCode").equals("0")) {
									// A passing template becomes the real script file and its
									// version is reported as an UPDATE-CONFIG entry.
									ReportUtil.moveFile(SCRIPT_DIRECTORY + monitorId + "-temp.py", SCRIPT_DIRECTORY + monitorId + "-" + lastUpdatedTime + ".py");
									if(updateConfig == null) {
										updateConfig = new LinkedList<>();
									}
									updateConfig.add(new ImmutablePair("script_version", String.valueOf(versions.getInt(i))));
									isAltVerWorked = true;
									break;
								}
							}

							if(isAltVerWorked) {
								return response;
							} else {
								callTraceDepth++;
								// Recurses with only flag 2, so no plain retry runs; tried_version
								// tells the server what was used.
								return analyseFailure(configuration, response, callTraceDepth, 2);
							}

						case "MARK_DOWN":
							// MARK_DOWN drops the check counter, stores status 0 and leaves the
							// result as a failure.
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
							if(checkId > -1) {
								saasLocalPersistence.removeConfig(monitorId + "_check");
							}
							saasLocalPersistence.writeConfig(monitorId + "_status", String.valueOf(0));
							saasLocalPersistence.flush();
							return response;

						case "UI_CHANGE_SUSPECTED":
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), -1);
							if(checkId > -1) {
								saasLocalPersistence.removeConfig(monitorId + "_check");
								saasLocalPersistence.flush();
							}
							// Records the template-change verdict and the failing app, version,
							// code and action for reuse within the next hour.
							saasLocalPersistence.writeConfig(monitorId + "_status", String.valueOf(Constants.SAAS_TEMPLATE_CHANGE));
							saasLocalPersistence.writeConfig(monitorId + "_fail_config", saasApp + "_sep_"  + saasScriptVersion + "_sep_"  + response.get("errorCode") + "_sep_" + response.get("failedActionId"));
							saasLocalPersistence.writeConfig(monitorId + "_status_refresh_time", String.valueOf(System.currentTimeMillis()));
							saasLocalPersistence.flush();
							response.put("availability", 1);
							response.put("errorCode", Constants.SAAS_TEMPLATE_CHANGE);
                            return response;

						case "PROCESSING":
							// PROCESSING counts how many times the server asked to wait; the first
							// one stamps _check_time, which startDatacollection clears after 70
							// minutes.
							checkId = Util.parseInt(saasLocalPersistence.getConfig(monitorId+"_check"), 0);
							if(checkId == 0) {
								saasLocalPersistence.writeConfig(monitorId+"_check_time", String.valueOf(System.currentTimeMillis()));
							}
							saasLocalPersistence.writeConfig(monitorId+"_check", String.valueOf(++checkId));
							saasLocalPersistence.flush();

                            // While the server is still working the run is reported available with
                            // code 0.
                            response.put("availability", 1);
							response.put("errorCode", 0);
							return response;

						// An unknown action returns null.
						default:
							return null;
					}
				}
				// Reached when the server was not consulted; the original result is returned.
				return response;
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - analyseFailure : Exception : " + e);
			}
		}
		return null;
	}

    /**
     * Posts the payload with saas_action "evaluate_response" to the script URL and parses the
     * reply body as JSON; failures of the post itself are only logged.
     */
    private JSONObject checkWithSite24x7(String payload) throws Exception {
        EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - checking with Site24x7");
        String postUrl = "app/getRealBrowserScript";
		HttpClientInterface con = null;
		Response rsp = null;
		try {
			con = new HttpConnection5(postURL + postUrl);

			con.setContext("default");

			// Same proxy settings as setConnectionProxy, applied directly.
			if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
				con.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()),
						ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}

			con.setSOTimeOut(120);
			con.setTimeout(30000L);
			NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
			NVPair customClusterName = new NVPair("s247cn", clusterName);
			NVPair customNVPair = new NVPair("Site24x7-Custom", monitorId + "-" + collectionTime);
			NVPair[] headers = { noCacheNVPair, customNVPair, customClusterName };
			// form elements are filled from the last slot backwards
			int formEleCount = 5;
			// Filled from the last slot backwards, so the array order is payload, saas_action,
			// lID, key, apiKey.
			NVPair[] formelements = new NVPair[formEleCount];
			formelements[--formEleCount] = new NVPair("apiKey", apiKey);
			formelements[--formEleCount] = new NVPair("key", monitorId.toString());
			formelements[--formEleCount] = new NVPair("lID", locationId);
			formelements[--formEleCount] = new NVPair("saas_action", "evaluate_response");
			formelements[--formEleCount] = new NVPair("payload", payload);

			rsp = con.Post(postUrl, formelements, headers);
		} catch (Exception e) {
			EUMLog.log("HttpConnection exception is : ", Util.getStackTrace(e));
		} finally {
			if (con != null) {
				con.shutdown("default");
			}
		}

		return new JSONObject(new String(rsp.getData()));
	}

	/**
	 * Appends one id, first loading the comma-separated history from "<monitorId>_failedActions";
	 * the list is not written back here. Example: stored "4,7" plus "9" gives [4, 7, 9].
	 */
	private void addToFailedActions(String actionId) {
		if (failedActionIds == null) {
			String tempStr = saasLocalPersistence.getConfig(monitorId + "_failedActions");
			failedActionIds = new LinkedList<>();
			if (tempStr != null) {
				for (String temp : tempStr.split(",")) {
					failedActionIds.add(temp);
				}
			}
		}

		failedActionIds.add(actionId);
	}

	/**
	 * Reads pacUrl from conf/proxyPac.conf; a missing or empty file, or an empty pacUrl, leaves
	 * proxyPacUrl as it was.
	 */
	private static void loadProxyConf() {
        FileInputStream fileInputStream = null;
        Properties proxyProps = new Properties();
        EUMLog.log("default","going to get the proxyPacUrl ");
        try {
            File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "proxyPac.conf");
            if (file.exists() && file.length()>0) {
                fileInputStream = new FileInputStream(file);
                proxyProps.load(fileInputStream);
                if (proxyProps.getProperty("pacUrl")!=null && !proxyProps.getProperty("pacUrl").isEmpty()) {
                    proxyPacUrl = proxyProps.getProperty("pacUrl").trim();
                }
            }
            EUMLog.log("default","after loading the proxyPac.conf pacUrl is " + proxyPacUrl);
        } catch (Exception e){
            EUMLog.log("default", Util.getStackTrace(e));
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                EUMLog.log("default", Util.getStackTrace(e));
            }
        }
    }

    /**
     * Fills credentialProfileCache once per process; the flag is set before loading, so a failed
     * load is not retried. Keys containing "password" in any case are stored encrypted.
     */
    public static void loadCredentialProfileCache() {
        try {
            if (isCredProfileLoaded) {
                return;
            }
            isCredProfileLoaded = true;
            Properties rbmCredConfig = ServerAgentConstants.rbmCredentialProfileConfig;
            if (rbmCredConfig == null || rbmCredConfig.isEmpty()) {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector - No credential profile config found or empty");
                return;
            }
            Encrypter encrypter = new Encrypter("DES", "1123995252729158143");
            for (String key : rbmCredConfig.stringPropertyNames()) {
                String value = ServerAgentConstants.getCredentialProfile(key);
                if (value != null) {
                    // password entries are cached encrypted
                    if (key.toLowerCase().contains("password")) {
                        credentialProfileCache.put(key, encrypter.encrypt(value));
                    } else {
                        credentialProfileCache.put(key, value);
                    }
                }
            }
            EUMLog.log("REALBROWSERDC", "RBMDataCollector - Credential profile cache loaded with " + credentialProfileCache.size() + " entries");
        } catch (Exception exc) {
            EUMLog.log("REALBROWSERDC", "RBMDataCollector - Error loading credential profile cache: " + exc.getMessage());
        }
    }

	static {
		// Runs at class load: probes load the PAC URL, the credential cache and the skip list
		// before the gecko properties are read, and isGeckoPropRead is set so startDatacollection
		// does not read the file again.
		if (!isGeckoPropRead) {
			isGeckoPropRead = true;
			if (ObjectHolder.isProbe()) {
				loadProxyConf();
				loadCredentialProfileCache();
				skippingRetriesForErrorcode = "|5314|5306|5404|5405|5406|5399|5301|5301|5302|5303|5304|5305|5306|5307|5308|5309|5310|5311|5312|5208|5203|5105|5603|5114|9011|9012|";
			}
			readGeckoProp();
		}
		// Browser switching is set up only when the property file enabled it, and only on probes
		// or when the location-agent marker is present.
		if(enableBrowserVersionSwitching && (ObjectHolder.isProbe()|| RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent)){
			RealBrowserUtil.initializeBrowserSwitching("REALBROWSER");
		}
	}

}
