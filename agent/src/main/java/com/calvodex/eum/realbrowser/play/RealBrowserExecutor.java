/*
 * Runs one scripted browser check and reduces its outcome to a result map. In-process,
 * executeScript has readScriptContent build a Python driver script from the settings fields and
 * the decrypted script file, runs it under Jython, and generateReport folds the step list stored
 * by postResults into availability, error code, timings and artifact paths. Other entry points
 * send the config to a Docker shell script, a local socket or Windows browser handlers, then read
 * a res_*.prop file or convert the socket reply. Setters must run first; per-run totals accumulate
 * in fields, while a static timestamp spaces Docker launches across threads.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.chrome.ChromeBrowserSupport;
import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.chrome.ChromeRBMExecutor;
import com.calvodex.eum.chrome.StepAction;
import com.calvodex.eum.chrome.TransactionStep;
import com.calvodex.eum.firefox.BrowserRequestHandler;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;

import org.json.JSONObject;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;
import org.python.util.PythonInterpreter;

/**
 * This RealBrowserExecutor will execute the RealBrowser script provided
 * 
 * based on the sequence of steps set, it will execute the required Step
 * details as part of execution a data collector will report back the result,
 * which will be processed for availability and content based downloaded or
 * not..
 */

public class RealBrowserExecutor {

        /**
         * Run log for this executor; routine progress messages are written at SEVERE level along
         * with real failures, so the level does not separate errors from tracing.
         */
        private static final Logger LOG = Constants.REALBROWSER_LOGS;
        /**
         * Separate application log used only for reporting Python SyntaxError types from
         * executeScript, and only during the early hours of the day.
         */
        private static final Logger APPLOG = ObjectHolder.getInstance().getLogger("APPLOG");

        /**
         * Base directory taken from the eum.home system property with a trailing separator; if the
         * property is unset the concatenation produces a path starting with the text null.
         */
        private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;

        /**
         * Screenshot folder; it also holds the res_*.prop response files read back by
         * readResponseFromThePropFile, and paths containing /logfiles/ in docker or socket replies
         * are rewritten to point here.
         */
        private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots"
                        + File.separator;
        /**
         * Folder for hr_*.html page content files written or looked up by generateReport.
         */
        private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent"
                        + File.separator;
        /**
         * Folder for stat_*.json summaries and script_*.py copies saved during test playback.
         */
        private static final String JSON_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "Json"
                        + File.separator;

        /**
         * Starts true and is only ever set to false, by the first failed step in generateReport or
         * by a script exception in executeScript; nothing resets it, so a reused instance keeps a
         * failure.
         */
        private boolean availability = true;
        /**
         * Zero means no error. executeScript assigns a code only while it is still zero, and
         * generateReport overwrites it with the failed step's code.
         */
        private int errorCode = 0;
        /**
         * Stays null unless a failed step supplies a non-empty map, so responses can carry a null
         * errorVariables value.
         */
        private HashMap<String, String> errorVariables;
        /**
         * Running sum of the response times of available steps; generateReport adds to it per step
         * and zeroes it on most failures, and it is never reset between runs.
         */
        private Long responseTime = 0l;
        /**
         * Sum of positive step page load times during the step loop, turned into an average in
         * place once the loop ends.
         */
        private Long pageLoadTime = 0l;
        /**
         * Path reported as screenShotfilePath; generateReport may set it to the zip, a single
         * collected file or leave it null, and later branches test it for null.
         */
        private String screenShotfilePath = null;
        /**
         * Page HTML taken from contentCheckProps when storeHTMLResponse is set; written to an hr_
         * file only if the run stayed available.
         */
        private String content;
        /**
         * One JSON entry per processed step, appended in step order and embedded under urlStats in
         * the stat JSON file.
         */
        private JSONArray stepStatsArray = new JSONArray();

        /**
         * Failure details copied from the first unavailable step and reported only when
         * availability is false.
         */
        private Long failedStepId;
        private int failedActionId;
        private String failedURL;
        /**
         * Read once when the instance is created; selects plain versus encrypted artifact files
         * and zipping versus handing the file list over as filesforDFS.
         */
        private boolean isProbe = ObjectHolder.isProbe();
        private String reason;
        private String jsErrors;
        private boolean updateScriptFromIntelligentPlay = false;
        /**
         * Content-check result supplied through postResults; generateReport reads a Boolean under
         * status plus string keys such as accStr, keywords and contentForKwd.
         */
        private Properties contentCheckProps;
        /**
         * URL-check result supplied through postResults; only used when it holds a Boolean status
         * of true.
         */
        private Properties urlCheckProps;
        /**
         * Used as log prefix and in every artifact and response file name; readScriptContent also
         * parses it as a long for the decryption key on non-probe agents, so there it must be
         * numeric.
         */
        private String monitorId;

        public void setMonitorId(String monitorId) {
                this.monitorId = monitorId;
        }

        /**
         * Header name and value passed to the driver through set_mon_headers; that line is emitted
         * only when the name is non-empty, and both parts are escaped with pyEscape.
         */
        private String hn = "";
        private String hv = "";

        public void setHeaders(String hn, String hv) {
                this.hn = hn;
                this.hv = hv;
        }

        /**
         * script timeout
         */
        private int scriptTimeOut = 0;
        /**
         * Budget in milliseconds that readResponseFromThePropFile spends on docker launch plus
         * waiting for the response file; this default applies until setScriptTimeOut runs.
         */
        private long dockerruntimeout = 175000L;

        /**
         * Derives the docker budget from the script timeout. Example: 200000 gives 165000 +
         * 35000/2 = 182500, then +5000 = 187500; 60000 gives 50000 + 5000 = 55000; zero or
         * negative gives 170000, or 290000 in test playback. setTestPlayBack must be called
         * earlier for that last case to apply.
         */
        public void setScriptTimeOut(int scriptTimeout) {
                this.scriptTimeOut = scriptTimeout;
                try {
                        if (scriptTimeOut > 0) {
                                // Above 165 seconds only half of the excess is added, so a longer
                                // script timeout grows the budget more slowly than the timeout
                                // itself.
                                if (scriptTimeOut > 165000) {
                                        dockerruntimeout = (long) 165000 + ((scriptTimeOut - 165000) / 2);
                                } else {
                                        // Below the threshold the budget is ten seconds shorter
                                        // than the script timeout; for timeouts of 5000 ms or less
                                        // the final value is zero or negative, which makes the
                                        // file wait loop do no checks.
                                        dockerruntimeout = (long) (scriptTimeOut - 10000);
                                }

                        } else {
                                if (isTestPlayBack) {
                                        dockerruntimeout = 285000L;
                                } else {
                                        dockerruntimeout = 165000L;
                                }
                        }
                        // Every branch receives the same five second allowance on top.
                        dockerruntimeout = dockerruntimeout + 5000L;
                } catch (Exception e) {
                }
        }

        /**
         * Kept empty unless setPacProxyUrl receives a URL longer than five characters; an empty
         * value means readScriptContent inserts no set_pac_proxy line from it.
         */
        private String proxyPacUrl = "";
        /**
         * Passed to the driver as the second argument of set_pac_proxy, as text rather than a
         * boolean.
         */
        private String setPacProxy = "false";

        public void setPacProxyUrl(String pacurl, String setPacProxy) {
                if (pacurl != null && pacurl.length() > 5) {
                        this.proxyPacUrl = pacurl.trim();
                }
                this.setPacProxy = setPacProxy;
        }

        /**
         * 1 emits set_browser("firefox"), 2 emits set_browser("chrome"); any other value emits
         * only a blank line and leaves the driver's own default.
         */
        private int browserType;

        public void setBrowserType(int browserType) {
                this.browserType = browserType;
        }

        /**
         * Sent to the driver as set_browser_version and, for the Chrome docker path, compared with
         * 8801 and 10101 to choose the image name suffix.
         */
        private int browserVersion = 3501;

        public void setBrowserVersion(int browserVersion) {
                this.browserVersion = browserVersion;
        }

        /**
         * Emitted as text in set_think_time, so an unset value reaches the driver as null.
         */
        private Long thinkTime;

        public void setThinkTime(Long thinkTime) {
                this.thinkTime = thinkTime;
        }

        /**
         * Handed to the driver in set_mon_info and used by RBMUtility.encryptString for artifact
         * files written on non-probe agents.
         */
        private String encryptionKey;

        public void setEncryptionKey(String encryptionKey) {
                this.encryptionKey = encryptionKey;
        }

        /**
         * Seconds sent in the header set_page_load_timeout line; a set_page_load_timeout line in
         * the script replaces that header line in place.
         */
        private int pageLoadTimeout = 30;

        public void setPageLoadTimeout(int pageLoadTimeout) {
                this.pageLoadTimeout = pageLoadTimeout;
        }

        /**
         * Location part of every per-step artifact file name and of the response prop file name.
         */
        private String locId;

        public void setLocId(String locId) {
                this.locId = locId;
        }

        /**
         * Part of the AES key material in readScriptContent; when empty there it is filled from
         * RealBrowserAgent.hostInfo or, failing that, from Util.getHostInfo.
         */
        private String hostInfo = "";
        /**
         * Collection timestamp used to build artifact and response file names, so it must match
         * what the docker side or Windows handler uses.
         */
        private Long collectionTime;
        /**
         * Passed to the driver in set_mon_info and to the AES encrypter as key material.
         */
        private Long lastUpdatedTime;
        /**
         * Zip and hr_ file names in generateReport are built from it.
         */
        private String scriptId;

        public void setHostInformation(String hInfo) {
                this.hostInfo = hInfo;
        }

        public void setCollectionTime(Long collectionTime) {
                this.collectionTime = collectionTime;
        }

        public void setLastUpdatedTime(Long lastupdatedTime) {
                this.lastUpdatedTime = lastupdatedTime;
        }

        public void setScriptId(String scriptId) {
                this.scriptId = scriptId;
        }

        /**
         * Only when true does the driver script get a set_console_errors() call.
         */
        private boolean isConsoleErrorsEnabled = false;
        /**
         * Script file whose content is read and played back.
         */
        private String scriptFileName;

        public void setConsoleErrorsEnabled(boolean isConsoleErrorsEnabled) {
                this.isConsoleErrorsEnabled = isConsoleErrorsEnabled;
        }

        public void setScriptFileName(String scriptFileName) {
                this.scriptFileName = scriptFileName;
        }

        /**
         * When true, available steps carry their step URL in the stepURL property.
         */
        private boolean isSeleniumScript = false;

        public void isSeleniumScript(boolean isSeleniumScript) {
                this.isSeleniumScript = isSeleniumScript;
        }

        /**
         * Entries separated by _sep_, each written name:value; readScriptContent replaces ${name}
         * with the escaped value. The default splits into no entries, because String.split drops
         * trailing empty strings, so nothing is replaced.
         */
        private String globalParam = "_sep_";

        public void setGlobalParams(String globalParam) {
                this.globalParam = globalParam;
        }

        /**
         * Sent to the driver as isEditScript with its boolean text.
         */
        private boolean isEditScript = false;

        public void setEditScript(boolean isEditScript) {
                this.isEditScript = isEditScript;
        }

        /**
         * Only when true are set_store_headers and set_water_fall_chart sent, so isHeadersRequired
         * has no effect on its own.
         */
        private boolean isWaterFallChartRequired = false;

        public void setWaterFallChartRequired(boolean isWaterFallChartRequired) {
                this.isWaterFallChartRequired = isWaterFallChartRequired;
        }

        private boolean isHeadersRequired = false;

        public void setHeadersRequired(boolean isHeadersRequired) {
                this.isHeadersRequired = isHeadersRequired;
        }

        /**
         * Gates collection of each step's ss_, hr_ and wr_ files in generateReport and is sent to
         * the driver as set_screenshot_dc.
         */
        private boolean isScreenShotDC = false;

        public void setScreenShotDc(boolean isScreenShotDC) {
                this.isScreenShotDC = isScreenShotDC;
        }

        /**
         * When true, checkScreenshotCondition always keeps the screenshot zip on APM agents.
         */
        private boolean isScriptUpdated = false;

        public void setScriptUpdated(boolean isScriptUpdated) {
                this.isScriptUpdated = isScriptUpdated;
        }

        /**
         * Sent to the driver and gates whether generateReport copies and stores the page HTML from
         * contentCheckProps.
         */
        private boolean storeHTMLResponse = false;

        public void isHTMLResponseRequired(boolean storeHTMLResponse) {
                this.storeHTMLResponse = storeHTMLResponse;
        }

        /**
         * On probe agents, with screenshot collection off, allows the first collected file to
         * become the reported screenshot.
         */
        private boolean storeTroubleScreenShot = false;

        public void isTroubleScreenShotRequired(boolean storeTroubleScreenShot) {
                this.storeTroubleScreenShot = storeTroubleScreenShot;
        }

        private boolean isUpdatedScript = false;

        public void isUpdatedScript(boolean isUpdatedScript) {
                this.isUpdatedScript = isUpdatedScript;
        }

        /**
         * The header always emits captureJSError with this value; a captureJSError line from the
         * script is substituted only for the literal call with "false", so it takes effect only
         * while this flag is false.
         */
        private boolean captureJSErros = false;

        public void captureJSErros(boolean captureJSErrors) {
                this.captureJSErros = captureJSErrors;
        }

        /**
         * Test playback keeps the built script text, adds per-step screenshots, reports remove
         * commands and candidates, and changes file retention and the docker timeout default.
         */
        private boolean isTestPlayBack = false;

        public void setTestPlayBack(boolean isTestPlayBack) {
                this.isTestPlayBack = isTestPlayBack;
        }

        /**
         * Poll-now runs add an automatic screenshot after each action and allow artifact
         * collection without screenshot DC.
         */
        private boolean isPollNow = false;

        public void setPollNow(boolean isPollNow) {
                this.isPollNow = isPollNow;
        }

        /**
         * Status code sent to the driver; checkScreenshotCondition compares it with 1, 5 and -1,
         * and generateReport only picks a trouble screenshot or stores HTML when it is 1.
         */
        private int currentStatus = 1;

        public void setCurrentStatus(int currentStatus) {
                this.currentStatus = currentStatus;
        }

        /**
         * Escaped with pyEscape and sent as one set_block_domains argument.
         */
        private String blockDomains = "";

        public void setBlockDomains(String blockDomains) {
                this.blockDomains = blockDomains;
        }

        /**
         * Only used in the subject of the out-of-memory error report.
         */
        private String postURL = "";

        public void setPostURL(String postURL) {
                this.postURL = postURL;
        }

        /**
         * Must hold width and height separated by a comma; with the empty default, reading index 1
         * of the split throws, which executeScript records as REALBROWSER_SCRIPT_SYNTAX_ERROR with
         * the stack trace as reason.
         */
        private String resolution = "";

        public void setResolution(String resolution) {
                this.resolution = resolution;
        }

        /**
         * Escaped and sent as set_user_agent; the Docker and socket paths use the ua config key
         * instead.
         */
        private String userAgent = "";

        public void setUserAgent(String userAgent) {
                this.userAgent = userAgent;
        }

        /**
         * Sent as set_accept_untrusted_certificate in every generated script.
         */
        private boolean acceptUntrustedCertificates = true;

        /**
         * The value 2 is treated as the default and not sent; any other value adds a set_iptype
         * line.
         */
        private int ipType = 2;

        /**
         * Integer.parseInt throws NumberFormatException for null or non-numeric input, leaving the
         * previous value in place.
         */
        public void setIpType(String ip_type) {
                this.ipType = Integer.parseInt(ip_type);
        }

        public boolean isAcceptUntrustedCertificates() {
                return acceptUntrustedCertificates;
        }

        public void setAcceptUntrustedCertificates(boolean acceptUntrustedCert) {
                acceptUntrustedCertificates = acceptUntrustedCert;
        }

        /**
         * In-process entry point: runs the generated script, then builds the report from whatever
         * postResults stored. Returns null only when generateReport fails, since executeScript
         * handles its own exceptions.
         */
        public Map<String, String> execute() {
                Map response = null;
                try {
                        executeScript();
                        response = generateReport();
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Final Error Code is  " + errorCode);
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Exception occured in main method : " + e);
                        e.printStackTrace();
                }
                return response;
        }
        /**
         * Set around each docker launch; readResponseFromThePropFile subtracts start from end to
         * find how much of dockerruntimeout is left for waiting. If either is still null, the
         * unboxing throws inside a caught block and the wait is skipped.
         */
        private Long dockerStartTime;
        private Long dockerEndTime;
        /**
         * Temp folder where CmdExecutor's command file is expected; the launch methods delete that
         * file from here in their finally blocks.
         */
        private String cmdFilePath = System.getProperty("eum.home") + File.separator + "temp" + File.separator;

        /**
         * Shared by all instances and threads; holds the wall-clock time of the most recent docker
         * launch permission.
         */
        public static AtomicLong lastDockerExecutionTime = new AtomicLong();

        /**
         * Spaces docker launches: static synchronized, so callers queue on the class lock, and a
         * caller arriving within 2500 ms of the last launch sleeps 2000 ms while holding it.
         * Example: a gap of 100 ms yields a 2000 ms sleep, so the actual spacing becomes about
         * 2100 ms, not 2500.
         */
        static synchronized void setThreadAllocationTime(String monitorInfo) {
                try {
                        Long currentTime;
                        Long timeDiff;
                        Long lastExecutionTime = lastDockerExecutionTime.get();
                        LOG.log(Level.SEVERE,
                                        monitorInfo + "] inside the threadAllocation time  and Last Execution time is " + lastExecutionTime);
                        // The first launch since startup records the time without any delay.
                        if (lastExecutionTime == 0L) {
                                LOG.log(Level.SEVERE,
                                                monitorInfo + "] last docker execution time is zero so going to change to system time   ");
                        } else {
                                currentTime = System.currentTimeMillis();
                                timeDiff = currentTime - lastExecutionTime;
                                if (timeDiff > 2500L) {
                                        LOG.log(Level.SEVERE,
                                                        monitorInfo + "] time difference between the thread is already greater than 2.5 sec ==>  " + timeDiff);
                                } else {
                                        LOG.log(Level.SEVERE,
                                                        monitorInfo + "] time difference between the thread is less than 2.5 sec ==>  " + timeDiff
                                                                        + " so going to make thread sleep for 2 sec");
                                        Thread.sleep(2000L);
                                }
                        }
                        // Recorded after any sleep so the next caller measures from when this
                        // thread was let through.
                        lastDockerExecutionTime.set(System.currentTimeMillis());
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorInfo + "] exception while setting the thread synchro  " + e);
                }
        }

        /**
         * Launches the Chrome docker run through a shell script. Arguments are joined with double
         * spaces and split on them afterwards, so single spaces inside an argument such as the XML
         * request stay in one argument, while any double space would split it.
         */
        public void startDataCollectionFromDocker(String xmlRequest) {
                String cmdfilename = "";
                try {
                        String dockerTobeExecuted = "docker-wpa-rbm";
                        // The image name gets a suffix only for these two version values; every
                        // other version uses the base image name.
                        if (browserVersion == 8801) {
                                dockerTobeExecuted = dockerTobeExecuted + "-v88";
                        } else if (browserVersion == 10101) {
                                dockerTobeExecuted = dockerTobeExecuted + "-v4";
                        }
                        // Taken before the throttle and the command run, so the measured docker
                        // time includes any wait in setThreadAllocationTime.
                        dockerStartTime = System.currentTimeMillis();
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] going to start the docker for RealBrowser ");
                        String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator
                                        + "executeDocker.sh";
                        String command = "";
                        String output = "";
                        String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
                        String screenshotFolder = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                                        + "ScreenShots" + File.separator;
                        String scriptFileFolder = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                                        + "scripts" + File.separator;
                        // The screenshot folder already ends with a separator, so the argument
                        // ends with two.
                        command = shFile + "  " + "REALBROWSER" + "  " + screenshotFolder
                                        + File.separator;
                        command += "  " + scriptFileFolder + "  " + logFolder;
                        command += "  " + monitorId + "_" + collectionTime;
                        command = command + "  " + dockerTobeExecuted;
                        command = command + "  " + xmlRequest;
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] Chrome docker image to be used ==> "
                                        + dockerTobeExecuted + " for browser version " + browserVersion);
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] final commands are  " + command);
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] scripttime out is   " + scriptTimeOut
                                        + " and docker run timeout is " + dockerruntimeout + " time before the docker execution "
                                        + new Date());
                        // The array from split is the argv handed to CmdExecutor: script path,
                        // mode, screenshot, script and log folders, run id, image name, then the
                        // XML.
                        CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorId, true);
                        // Called after the command is prepared and immediately before it runs, so
                        // the spacing applies to the actual launch.
                        setThreadAllocationTime(monitorId + "_" + collectionTime);
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] after thread allocation time " + new Date());
                        CMDProcess cmdProcess = cmdExe.executeTask();
                        cmdfilename = cmdExe.getFileName();
                        dockerEndTime = System.currentTimeMillis();
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime
                                        + " DataCollection finished from the docker, go get the response from the prop file generated by docker.. and cmd execution finised time "
                                        + (dockerEndTime - cmdExe.getCmdExecutionStartTime()) + " cmdprocess " + cmdProcess
                                        + " function execution time is " + (dockerEndTime - dockerStartTime));
                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Exception occured in startDataCollectionFromDocker method : " + e);
                        // Set on failure too, so readResponseFromThePropFile can still compute its
                        // remaining wait.
                        dockerEndTime = System.currentTimeMillis();
                } finally {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " going to delete the file cmd file name for realbrowser : " + cmdfilename);
                        // Deletion runs on success and failure; on an early exception the name is
                        // still empty.
                        Util.deleteFile(cmdFilePath + cmdfilename, LOG);
                }

        }

        /**
         * Chrome docker entry: turns config into an XML declaration followed by a UC element whose
         * attributes are the config entries, unquoted, in Hashtable iteration order, then reads
         * the prop file. Missing responses become a fallback map rather than null.
         */
        public Map<String, String> execute(Hashtable<Object, Object> config) {

                Map response = null;
                try {
                        String xml = "<?xml version=\"1.0\" standalone=\"no\"?><UC ";
                        if (config.containsKey("ua")) {
                                // URL-encodes the user agent and turns + into %20 so it carries no
                                // spaces. Example: Mozilla/5.0 (X11) becomes
                                // Mozilla%2F5.0+%28X11%29 and then Mozilla%2F5.0%20%28X11%29; a
                                // literal + was already encoded as %2B, so only spaces are
                                // affected.
                                config.put("ua", URLEncoder.encode(config.get("ua").toString(), "UTF-8").replace("+", "%20"));
                        }
                        if (config.containsKey("Url")) {
                                // The Url key is removed before the element is built, so it never
                                // reaches the docker command line.
                                config.remove("Url");
                        }
                        Set<Object> keys = config.keySet();

                        for (Object key : keys) {
                                xml = xml + key.toString() + "=" + config.get(key).toString() + " ";
                        }
                        xml += " />";
                        startDataCollectionFromDocker(xml);
                        response = readResponseFromThePropFile();
                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Exception occured in Chrome Exceute method : " + e);
                        e.printStackTrace();
                }
                // Reached when readResponseFromThePropFile or the launch threw; a merely missing
                // prop file returns its own map and does not reach this fallback.
                if (response == null) {
                        response = new HashMap<>();
                        response.put("availability", false);
                        response.put("errorCode", Constants.NO_RESPONSE_FROM_DOCKER);
                        response.put("errorVariables", new HashMap<>());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "response is null from the chrome");
                        response.put("isDcDone", true);
                        response.put("steps", new ArrayList<>());
                }
                return response;
        }

        /**
         * Windows Chrome path: runs ChromeRBMExecutor in-process instead of docker, then reads the
         * response prop file it is expected to leave. Falls back to a no-response map like the
         * Docker variant.
         */
        public Map<String, String> executeChromeforWindows(Hashtable<Object, Object> config) {
                Map response = null;
                try {
                        if (config.containsKey("ua")) {
                                config.put("ua", URLEncoder.encode(config.get("ua").toString(), "UTF-8").replace("+", "%20"));
                        }
                        if (config.containsKey("Url")) {
                                config.remove("Url");
                        }
                        try {
                                // System properties for the Chrome support classes are set before
                                // the logger and executor are created.
                                ChromeBrowserSupport.setRequiredSystemProperties("windows");
                                Properties logsProp = new Properties();
                                logsProp.setProperty("HOMEPAGE", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentWpa");
                                logsProp.setProperty("REALBROWSER", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentRBM");
                                logsProp.setProperty("default", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentDefault");
                                // The static flag keeps the Chrome logger from being initialised
                                // more than once per process.
                                if (!ChromeLogger.isLoggerInitialized) {
                                        ChromeLogger.initializeLog(logsProp);
                                }

                                ChromeRBMExecutor rbmEx = new ChromeRBMExecutor();
                                rbmEx.setWindows(true);
                                // Pool key is monitorId_locId_collectionTime, the same triple that
                                // names the response prop file read afterwards.
                                String scriptId = monitorId + "_" + locId + "_" + collectionTime;
                                ChromeBrowserSupport.addToChromeRBMExecutorPool(scriptId, rbmEx);
                                rbmEx.executeRealBrowserScript(config);
                                LOG.log(Level.INFO, monitorId + "_" + collectionTime + " going to return from realBrowser datacollection ");
                                // On Windows readResponseFromThePropFile does not wait, so the
                                // prop file has to exist once executeRealBrowserScript returns.
                                response = readResponseFromThePropFile();

                        } catch (Exception exe) {
                                exe.printStackTrace();
                        }

                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Exception occured in Chrome Exceute method on windows: " + e);
                        e.printStackTrace();
                }
                if (response == null) {
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Response is null so giving out empty response");
                        response = new HashMap<>();
                        response.put("availability", false);
                        response.put("errorCode", Constants.NO_RESPONSE_FROM_DOCKER);
                        response.put("errorVariables", new HashMap<>());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "response is null from the chrome");
                        response.put("isDcDone", true);
                        response.put("steps", new ArrayList<>());
                }
                return response;
        }

        /**
         * Firefox docker entry: same attribute building as the Chrome variant but without the XML
         * declaration. Unlike the Chrome variant it has no fallback map, so an exception leaves
         * the result null.
         */
        public Map<String, String> execute(Hashtable<Object, Object> config, String browserVersion) {

                Map response = null;
                try {
                        String xml = "<UC ";
                        if (config.containsKey("ua")) {
                                config.put("ua", URLEncoder.encode(config.get("ua").toString(), "UTF-8").replace("+", "%20"));
                        }
                        if (config.containsKey("Url")) {
                                config.remove("Url");
                        }
                        Set<Object> keys = config.keySet();

                        for (Object key : keys) {
                                xml = xml + key.toString() + "=" + config.get(key).toString() + " ";
                        }

                        xml = xml + " />";
                        startFirefoxRBMDataCollectionFromDocker(xml, browserVersion);
                        response = readResponseFromThePropFile();
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Final Error Code is  " + errorCode);
                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Exception occured in Firefox Exceute method : " + e);
                        e.printStackTrace();
                }
                return response;

        }

        /**
         * Launches the Firefox docker run; the run id includes locId, unlike the Chrome launcher,
         * and the browser version is passed as its own argument.
         */
        public void startFirefoxRBMDataCollectionFromDocker(String xmlRequest, String browserVersion) {
                String cmdfilename = "";
                try {

                        dockerStartTime = System.currentTimeMillis();

                        LOG.log(Level.SEVERE, "FirefoxAgent:start-" + monitorId + "_" + collectionTime
                                        + "] going to start the docker(firefox) for RealBrowser. StartedTime: " + dockerStartTime);
                        String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator
                                        + "executeFirefoxDocker.sh";

                        String command = "";
                        String output = "";
                        String screenShotFolder = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator
                                        + "screenshotImages" + File.separator;
                        String htmlFolder = System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html"
                                        + File.separator;
                        String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
                        String browserFolder = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator;
                        command = shFile + "  " + "REALBROWSER" + ""
                                        + "  " + browserVersion + "  " + screenShotFolder + "  " + htmlFolder + "  " + logFolder + "  "
                                        + browserFolder + "   ";
                        command = command + "  " + monitorId + "_" + locId + "_" + collectionTime;
                        command = command + "  " + xmlRequest;
                        // contains matches a substring, so any version text containing 10101 takes
                        // the first log line; the image name is only logged here, not added to the
                        // command.
                        if (browserVersion.contains(String.valueOf(10101))) {
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + "] Firefox docker image to be used ==> "
                                                                + "docker-wpa-rbm-v4" + " for browser version " + browserVersion);
                        } else {
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + "] Firefox docker image to be used ==> "
                                                                + "docker-wpa-rbm-firefox" + " for browser version " + browserVersion);

                        }
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] Browser Name ==>  Firefox");
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] final commands are  " + command);
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] scripttime out is   " + scriptTimeOut
                                        + " and docker run timeout is " + dockerruntimeout);
                        // Arguments are split on double spaces exactly as in the Chrome launcher.
                        CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorId, true);
                        // Launches are spaced through the same shared timestamp as Chrome
                        // launches.
                        setThreadAllocationTime(monitorId + "_" + collectionTime);
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + "] after thread allocation time " + new Date());
                        cmdExe.executeTask();
                        cmdfilename = cmdExe.getFileName();
                        dockerEndTime = System.currentTimeMillis();
                        LOG.log(Level.SEVERE, "FirefoxAgent:end-" + monitorId + "_" + collectionTime
                                        + " DataCollection finished from the docker(firefox), go get the response from the prop file generated by docker.. :: EndTime:"
                                        + dockerEndTime + ", Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
                } catch (Exception e) {
                        // End time is recorded on failure so the later file wait can still be
                        // computed.
                        dockerEndTime = System.currentTimeMillis();
                        LOG.log(Level.SEVERE, "FirefoxAgent:exception-" + monitorId + "_" + collectionTime
                                        + " Exception occured in startFirefoxRBMDataCollectionFromDocker method : " + e + " :: EndTime:"
                                        + dockerEndTime + ", Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
                } finally {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " going to delete the file cmd file name for realbrowser : " + cmdfilename);
                        Util.deleteFile(cmdFilePath + cmdfilename, LOG);
                }

        }

        /**
         * Socket-based docker entry; the user agent is encoded only when present and non-empty.
         * Any exception, including a missing startTime in config, returns null rather than a
         * fallback map.
         */
        public Map<String, String> executeViaDockerSocket(Hashtable<Object, Object> config) {
                try {
                        if (config.containsKey("ua") && config.get("ua") != null && !config.get("ua").toString().isEmpty()) {
                                config.put("ua", URLEncoder.encode(config.get("ua").toString(), "UTF-8").replace("+", "%20"));
                        }
                        if (config.containsKey("Url")) {
                                config.remove("Url");
                        }
                        return sendAndReceiveDataFromDocker(config);
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + " Exception in executeViaDockerSocket function : " + e);
                        return null;
                }
        }

        /**
         * Sends config to a docker listener on localhost and waits for a serialized Map. Timing
         * example: dctimeout 440 and 25 s already elapsed since startTime give socketTime 415 s, a
         * read timeout of 415000 ms and scriptTimeout (415 - 20) * 1000 = 395000 ms placed in
         * config for the remote side.
         */
        private Map<String, String> sendAndReceiveDataFromDocker(Hashtable<Object, Object> config) {
                int defWaitTime = 440;
                defWaitTime = Integer.parseInt(Util.getProperty(config, "dctimeout", "" + defWaitTime));

                // startTime is required; a missing key throws here, outside the try, and
                // executeViaDockerSocket turns that into null.
                long dcStartTime = Long.parseLong(config.get("startTime").toString());
                // The cast applies to the millisecond difference before the division by 1000.
                int waitTime = (int) (System.currentTimeMillis() - dcStartTime) / 1000;
                int socketTime = defWaitTime - waitTime;
                // Twenty seconds are reserved so the script inside docker is told to stop before
                // this socket gives up.
                config.put("scriptTimeout", (socketTime - 20) * 1000);
                String browserKey = Util.getProperty(config, "bv", "");
                Map response = null;

                BufferedOutputStream bufferedOutputStream = null;
                ObjectOutputStream objectOutputStream = null;
                BufferedInputStream bufferedInputStream = null;
                ObjectInputStream objectInputStream = null;

                Socket socket = null;
                Long dcTime = System.currentTimeMillis();
                dockerStartTime = dcTime;
                Integer dockerPort = null;
                Integer respErrorCode = 0;
                try {
                        // With no dockerPort the default -1 makes the Socket constructor throw
                        // IllegalArgumentException, which lands in the generic catch and ends as a
                        // no-response map.
                        dockerPort = Integer.parseInt(Util.getProperty(config, "dockerPort", "-1"));
                        socket = new Socket("localhost", dockerPort);
                        socket.setTcpNoDelay(true);
                        // A socketTime of exactly zero means no read timeout at all under
                        // Socket.setSoTimeout, and a negative one throws IllegalArgumentException
                        // into the generic catch.
                        socket.setSoTimeout(socketTime * 1000);// Setting read time out of socketTimeout
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Sending DC request to Docker connection on Port "
                                        + dockerPort + "_" + browserKey + " with socket timeout of " + socketTime + " seconds");
                        LOG.log(Level.SEVERE,
                                        "[" + monitorId + "_" + collectionTime
                                                        + "] : GD Stats  - Time taken for receiving response in QueueManager after sending it to - "
                                                        + (dcTime - dcStartTime) + " ms");

                        // The output stream is built and flushed before the input stream, because
                        // ObjectOutputStream writes a header that the peer's ObjectInputStream
                        // blocks on; reversing the order on both ends would deadlock.
                        bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
                        objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                        // The whole config Hashtable goes over as one Java-serialized object, so
                        // every value must be Serializable.
                        objectOutputStream.writeObject(config);
                        objectOutputStream.flush();
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Request send to docker at " + System.currentTimeMillis());

                        bufferedInputStream = new BufferedInputStream(socket.getInputStream());
                        objectInputStream = new ObjectInputStream(bufferedInputStream);
                        try {
                                // Null objects from the peer are skipped; the loop ends at the
                                // first non-null object, an EOF or the read timeout.
                                do {
                                        response = (Map) objectInputStream.readObject();
                                } while (response == null);
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + " Response received in agent at " + System.currentTimeMillis());
                        } catch (EOFException eof) {
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + " Connection closed from the docker " + eof + " Docker Port " + dockerPort);
                                // The port probe result is only logged; the response is the EOF
                                // error map either way.
                                if (DockerDriver.checkDockerResponse(dockerPort, monitorId, collectionTime.toString(), browserKey)) {
                                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime
                                                        + " Connection closed from the docker but docker port is still available " + dockerPort);
                                }
                                // A non-zero respErrorCode tells the finally block the map is
                                // already final and must not pass through alterResponseFromSocket.
                                respErrorCode = Constants.RBM_DOCKER_SOCKET_EOF_ERROR;
                                response = new HashMap<>();
                                response.put("availability", false);
                                response.put("errorCode", Constants.RBM_DOCKER_SOCKET_EOF_ERROR);
                                response.put("errorVariables", new HashMap<>());
                                response.put("failedStepId", 0l);
                                response.put("failedActionId", 0);
                                response.put("failedURL", "");
                                response.put("reason", "EOF error from the docker");
                                response.put("docsttime", dockerStartTime);
                                response.put("isDcDone", false);
                                response.put("steps", new ArrayList<>());
                        }
                } catch (SocketTimeoutException ste) {
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Socket read timed out " + ste + " Docker Port "
                                        + dockerPort + " Socket Time " + socketTime + " seconds ");
                        respErrorCode = Constants.RBM_DOCKER_SOCKET_TIMEOUT_ERROR;
                        response = new HashMap<>();
                        response.put("availability", false);
                        response.put("errorCode", Constants.RBM_DOCKER_SOCKET_TIMEOUT_ERROR);
                        response.put("errorVariables", new HashMap<>());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "Socket Timeout from the docker");
                        response.put("docsttime", dockerStartTime);
                        response.put("isDcDone", false);
                        response.put("steps", new ArrayList<>());
                } catch (ConnectException ce) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Socket read timed out " + ce + " Docker Port " + dockerPort);
                        respErrorCode = Constants.RBM_DOCKER_SOCKET_CONNECTION_REFUSED_ERROR;
                        response = new HashMap<>();
                        response.put("availability", false);
                        response.put("errorCode", Constants.RBM_DOCKER_SOCKET_CONNECTION_REFUSED_ERROR);
                        response.put("errorVariables", new HashMap<>());
                        response.put("failedStepId", 0l);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "Connection Exception from the docker");
                        response.put("docsttime", dockerStartTime);
                        response.put("isDcDone", false);
                        response.put("steps", new ArrayList<>());
                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " Exception while using socket programming of Docker " + e);
                } finally {
                        // dcTime is reused: from here it holds the whole socket round trip, then
                        // the alteration time.
                        dcTime = System.currentTimeMillis() - dcTime;
                        LOG.log(Level.SEVERE,
                                        "[" + monitorId + "_" + collectionTime + "] : GD Stats -  Time taken for DC inside the docker -> " + dcTime);
                        // Only a reply from the peer, or a null after an unexpected error, is
                        // converted; the error maps built above are already in final form.
                        if (respErrorCode == 0) {
                                dcTime = System.currentTimeMillis();
                                response = alterResponseFromSocket(response);
                                dcTime = System.currentTimeMillis() - dcTime;
                                LOG.log(Level.SEVERE, "[" + monitorId + "_" + collectionTime
                                                + "] : GD Stats -  Time taken for altering the response in alterResponseFromSocket function -> "
                                                + dcTime);
                        } else {
                                // error status set while talking to the docker
                                LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Docker Data Collection issue  -> " + respErrorCode
                                                + " Resposne " + response);
                        }
                        // Each close is attempted in order inside one try, so an IOException on
                        // one stops the later closes.
                        try {
                                if (socket != null) {
                                        socket.close();
                                }
                                if (bufferedInputStream != null) {
                                        bufferedInputStream.close();
                                }
                                if (bufferedOutputStream != null) {
                                        bufferedOutputStream.close();
                                }
                                if (objectOutputStream != null) {
                                        objectOutputStream.close();
                                }
                                if (objectInputStream != null) {
                                        objectInputStream.close();
                                }
                        } catch (IOException e) {
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + " Exception while closing sockets and streams " + e);
                        }
                        // alterResponseFromSocket always returns a map, so this guard only matters
                        // for paths where that call was skipped.
                        if (monitorId != null && response == null) {
                                response = new HashMap<>();
                        }
                }
                // Every branch yields a HashMap: alterResponseFromSocket builds one, and each
                // error map is created as one.
                return (HashMap) response;
        }

        /**
         * Converts a raw reply into the shape readResponseFromThePropFile produces: string keys,
         * steps as a list of Properties, errorVariables as a string map, artifact paths moved
         * under the screenshot folder, plus docsttime. A null or empty reply yields a no-response
         * map; a parse failure yields an empty map.
         */
        public Map alterResponseFromSocket(Map response) {

                HashMap<String, Object> responseMap = new HashMap<>();
                ArrayList<Properties> stepsArrayList = new ArrayList<>();
                try {
                        if (response != null && !response.isEmpty()) {
                                Set<String> keys = response.keySet();
                                for (Object key : keys) {
                                        responseMap.put(key.toString(), response.get(key));
                                }
                                String stepsJsonObj = "";
                                // An absent or blank steps value becomes an empty list, so
                                // consumers can always iterate it.
                                if (responseMap.get("steps") == null) {
                                        responseMap.put("steps", new ArrayList<>());
                                } else {
                                        stepsJsonObj = responseMap.get("steps").toString();
                                        if (stepsJsonObj.trim().isEmpty()) {
                                                responseMap.put("steps", new ArrayList<>());
                                        } else {
                                                // The value's text must be a JSON array of objects;
                                                // each object becomes one Properties holding the
                                                // JSON values as parsed, not converted to strings.
                                                org.json.JSONArray js = new org.json.JSONArray(stepsJsonObj);
                                                for (int i = 0; i < js.length(); i++) {
                                                        JSONObject jsoStep = (JSONObject) js.get(i);
                                                        Iterator prpkeys = jsoStep.keys();
                                                        Properties prop = new Properties();
                                                        while (prpkeys.hasNext()) {
                                                                String key = (String) prpkeys.next();
                                                                prop.put(key, jsoStep.get(key));
                                                        }
                                                        stepsArrayList.add(prop);
                                                }
                                                responseMap.put("steps", stepsArrayList);
                                        }
                                }
                                if (responseMap.get("errorVariables") != null) {
                                        HashMap<String, String> errorVariables = new HashMap<>();
                                        String erroVaribaleJsonStr = responseMap.get("errorVariables").toString();
                                        // The text must parse as a JSON object; nested values are
                                        // flattened to their toString form.
                                        JSONObject errorVarObj = new JSONObject(erroVaribaleJsonStr);
                                        Iterator errorkeys = errorVarObj.keys();
                                        while (errorkeys.hasNext()) {
                                                String key = (String) errorkeys.next();
                                                errorVariables.put(key, errorVarObj.get(key).toString());
                                        }
                                        responseMap.put("errorVariables", errorVariables);
                                }

                                // The reluctant pattern removes everything up to and including the
                                // first /logfiles/ of each match. Example:
                                // /data/run/logfiles/ss_5.png becomes SCRENNSHOT_DIRECTORY
                                // followed by ss_5.png.
                                if (responseMap.get("screenShotfilePath") != null) {
                                        responseMap.put("screenShotfilePath",
                                                        responseMap.get("screenShotfilePath").toString().replaceAll(".*?/logfiles/", SCRENNSHOT_DIRECTORY));
                                }
                                if (responseMap.get("contentfilePath") != null) {
                                        responseMap.put("contentfilePath",
                                                        responseMap.get("contentfilePath").toString().replaceAll(".*?/logfiles/", SCRENNSHOT_DIRECTORY));
                                }
                                LOG.log(Level.SEVERE, monitorId + " final Error code is  " + responseMap.get("errorCode"));

                                // docsttime is the time the socket exchange started, set in
                                // sendAndReceiveDataFromDocker.
                                responseMap.put("docsttime", dockerStartTime);
                                return responseMap;
                        } else {
                                LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " Proper response doesn't exists");
                                responseMap.put("availability", false);
                                responseMap.put("errorCode", Constants.RBM_DOCKER_SOCKET_DC_NO_RESPONSE);
                                responseMap.put("errorVariables", new HashMap<>());
                                responseMap.put("failedStepId", 0l);
                                responseMap.put("failedActionId", 0);
                                responseMap.put("failedURL", "");
                                responseMap.put("reason", "response is null from the docker");
                                responseMap.put("docsttime", dockerStartTime);
                                responseMap.put("isDcDone", true);
                                responseMap.put("steps", new ArrayList<>());
                                return responseMap;
                        }
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " exception altering the response from the socket ", e);
                        return new HashMap<>();
                }
        }

        /**
         * Windows Firefox path: BrowserRequestHandler.load performs the run, its result map has
         * paths rebased onto agentRootPath and is stored as a res_*.prop file, and
         * readResponseFromThePropFile reads it back. That read uses this instance's monitorId,
         * locId and collectionTime fields, so they must equal config's mid, locId and ct for the
         * file to be found.
         */
        public Map<String, String> executeFirefoxforWindows(Hashtable<Object, Object> config) {
                Map response = null;
                try {
                        try {

                                Properties logsProp = new Properties();
                                logsProp.setProperty("HOMEPAGE", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentWpa");
                                logsProp.setProperty("REALBROWSER", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentRBM");
                                logsProp.setProperty("default", RealBrowserAgent.preferedBrowserVersion + "" + "windowsAgentDefault");
                                if (!ChromeLogger.isLoggerInitialized) {
                                        ChromeLogger.initializeLog(logsProp);
                                }
                                BrowserRequestHandler browserRequestHandler = new BrowserRequestHandler(config);
                                Map<String, Object> dcresponse = browserRequestHandler.load(config);
                                String imagesPath = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                                                + "ScreenShots" + File.separator;
                                String imgName = "";
                                // These locals hide the monitorId and collectionTime fields for
                                // the rest of this block; the values come from config instead.
                                String monitorId = "";
                                String collectionTime = "";
                                monitorId = config.get("mid").toString();
                                collectionTime = config.get("ct").toString();
                                // Accepts locId or locid; with neither key present the call throws
                                // and the method returns null.
                                imgName = monitorId + "_" + (config.containsKey("locId") ? config.get("locId").toString() : config.get("locid").toString()) + "_" + collectionTime;
                                String jsonPath = imagesPath + "stat_" + imgName + ".json";
                                String harPath = imagesPath + imgName + ".har";
                                String imgPath = imagesPath + "ss_" + imgName + ".png";
                                String zipPath = imagesPath + "zip_" + imgName + ".zip";

                                Properties responseProps = new Properties();
                                if (dcresponse != null) {
                                        if (dcresponse.containsKey("filename")) {
                                                if (dcresponse.get("filename") != null) {
                                                        // Any non-null filename is replaced by config's
                                                        // zipPath followed by zip_<name>.zip; a missing
                                                        // zipPath key gives a path starting with null.
                                                        dcresponse.put("filename", config.get("zipPath") + "zip_" + imgName + ".zip");
                                                }
                                        }
                                        if (dcresponse.containsKey("screenShotfilePath") && config.containsKey("agentRootPath")) {
                                                // contains checks substrings, so a bv of 10101 also
                                                // contains 101 and takes this branch, while any bv
                                                // containing 125 takes the other. Here a double
                                                // slash is replaced with agentRootPath and a slash;
                                                // example: //RealBrowser/ScreenShots/a.png with root
                                                // C:/agent becomes
                                                // C:/agent/RealBrowser/ScreenShots/a.png.
                                                if (config.get("bv").toString().contains(String.valueOf(101))
                                                                && !config.get("bv").toString().contains(String.valueOf(125))) {
                                                        String screenShotfilePath = dcresponse.get("screenShotfilePath").toString();
                                                        screenShotfilePath = screenShotfilePath.replace("//", config.get("agentRootPath").toString() + "/");
                                                        dcresponse.put("screenShotfilePath", screenShotfilePath);

                                                } else {
                                                        // Otherwise the eum.home prefix inside the path is
                                                        // swapped for agentRootPath.
                                                        String screenShotfilePath = dcresponse.get("screenShotfilePath").toString();
                                                        screenShotfilePath = screenShotfilePath.replace(System.getProperty("eum.home"),
                                                                        config.get("agentRootPath").toString());

                                                        dcresponse.put("screenShotfilePath", screenShotfilePath);

                                                }
                                        }
                                        if (dcresponse.containsKey("contentfilePath") && config.containsKey("agentRootPath")) {

                                                if (config.get("bv").toString().contains(String.valueOf(101))
                                                                && !config.get("bv").toString().contains(String.valueOf(125))) {
                                                        String screenShotfilePath = dcresponse.get("contentfilePath").toString();
                                                        screenShotfilePath = screenShotfilePath.replace("//", config.get("agentRootPath").toString() + "/");
                                                        dcresponse.put("contentfilePath", screenShotfilePath);

                                                } else {
                                                        String screenShotfilePath = dcresponse.get("contentfilePath").toString();
                                                        screenShotfilePath = screenShotfilePath.replace(System.getProperty("eum.home"),
                                                                        config.get("agentRootPath").toString());

                                                        dcresponse.put("contentfilePath", screenShotfilePath);

                                                }
                                        }
                                        // Null values are dropped because Properties cannot hold
                                        // null; other values are stored as text, so nested maps
                                        // and lists become their toString form.
                                        for (Map.Entry<String, ?> entry : dcresponse.entrySet()) {
                                                Object v = entry.getValue();
                                                if (v != null) {
                                                        responseProps.put(entry.getKey(), v.toString());
                                                }
                                        }
                                        String propPath = imagesPath + "res_" + imgName + ".prop";
                                        // mt must be present, or equals on null throws. For
                                        // REALBROWSER the override builds the same folder as
                                        // imagesPath, so both choices give one path.
                                        if (config.get("mt").equals("REALBROWSER")) {
                                                propPath = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                                                                + "ScreenShots" + File.separator + "res_" + imgName + ".prop";
                                        }
                                        File file = new File(propPath);
                                        FileOutputStream fileOutputStream = null;
                                        try {
                                                // When the path fails validation nothing is written,
                                                // and the later read returns the
                                                // property-file-missing map.
                                                if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                        fileOutputStream = new FileOutputStream(file);
                                                        responseProps.store(fileOutputStream, null);
                                                        if (file.exists()) {
                                                                LOG.log(Level.SEVERE, imgName + " File is exists : Response -> " + responseProps);
                                                        } else {
                                                                LOG.log(Level.SEVERE, imgName + " File is not exists : Response -> " + responseProps);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                LOG.log(Level.SEVERE, imgName + " Exception Occured in fileOutputStream." + responseProps);
                                        } finally {
                                                try {
                                                        // If the stream was never opened this close throws
                                                        // and the empty catch absorbs it.
                                                        fileOutputStream.close();
                                                } catch (Exception e) {
                                                }
                                        }
                                }
                                // Called even when dcresponse is null; then no file was written by
                                // this call and the read returns the property-file-missing map.
                                response = readResponseFromThePropFile();
                        } catch (Exception exe) {
                                exe.printStackTrace();
                                response = null;
                        }

                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + " Exception occured in Firefox Exceute method for Windows: " + e);
                        e.printStackTrace();
                }
                return response;
        }

        /**
         * Reads res_<monitorId>_<locId>_<collectionTime>.prop from the screenshot folder and
         * converts it like alterResponseFromSocket. A missing, empty or invalid file gives a map
         * with NO_RESPONSE_FROM_DOCKER and isDcDone false; an exception gives null. The file is
         * deleted after a successful read.
         */
        public Map readResponseFromThePropFile() {
                Properties rbmProps = new Properties();
                FileInputStream fileInputStream = null;
                HashMap<String, Object> responseMap = new HashMap<>();
                ArrayList<Properties> stepsArrayList = new ArrayList<>();
                String responsePropFile = SCRENNSHOT_DIRECTORY + "res_" + monitorId + "_" + locId + "_" + collectionTime + ".prop";
                Boolean isPropFilePresent = false;
                File file = new File(responsePropFile);

                try {
                        /* the wait for the docker response file is done only on non-Windows agents */
                        if (!RealBrowserAgent.isWindows) {
                                try {
                                        // Checks left in the budget, five seconds each. Example:
                                        // budget 187500 ms and a docker run of 120000 ms leave
                                        // 67500 ms, so 13 checks, up to 65 s; a run longer than
                                        // the budget gives zero or fewer and no wait.
                                        int fileFC = (int) ((this.dockerruntimeout - (dockerEndTime - dockerStartTime)) / 5000L);
                                        LOG.log(Level.SEVERE,
                                                        monitorId + "_" + collectionTime + " going to read the file from the dockerand response prop file name is "
                                                                        + responsePropFile + " file counter is " + fileFC + " docker execution time "
                                                                        + this.dockerruntimeout + " time allotted for file check "
                                                                        + (this.dockerruntimeout - (dockerEndTime - dockerStartTime)));
                                        while (fileFC > 0) {
                                                // Sleeps before the first check, so even a file
                                                // already present costs five seconds.
                                                Thread.sleep(5000); // Check for file creation every 5 seconds
                                                if (file.exists()) {
                                                        LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " file exist going to break the loop ");
                                                        isPropFilePresent = true;
                                                        break;
                                                }
                                                fileFC--;
                                                LOG.log(Level.SEVERE, monitorId + "_" + collectionTime + " check counter is => " + fileFC);
                                        }
                                } catch (Exception e) {
                                        LOG.log(Level.SEVERE,
                                                        monitorId + "_" + collectionTime + " exception while setting docket time out => " + e);
                                }
                        }
                        // A zero-length file counts as absent, and the canonical path must pass
                        // EUMSecurityUtil validation.
                        if (file.exists() && file.length() > 0 && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + " file is present going to parse it " + responsePropFile);
                                fileInputStream = new FileInputStream(file);
                                rbmProps.load(fileInputStream);
                                // Every value read from the file is a string; steps and
                                // errorVariables hold JSON text converted below.
                                Set<String> keys = rbmProps.stringPropertyNames();
                                for (String key : keys) {
                                        responseMap.put(key, rbmProps.getProperty(key));
                                }
                                String stepsJsonObj = "";
                                if (responseMap.get("steps") == null) {
                                        responseMap.put("steps", new ArrayList<>());
                                } else {
                                        stepsJsonObj = responseMap.get("steps").toString();
                                        if (stepsJsonObj.trim().isEmpty()) {
                                                responseMap.put("steps", new ArrayList<>());
                                        } else {
                                                org.json.JSONArray js = new org.json.JSONArray(stepsJsonObj);
                                                for (int i = 0; i < js.length(); i++) {
                                                        JSONObject jsoStep = (JSONObject) js.get(i);
                                                        Iterator prpkeys = jsoStep.keys();
                                                        Properties prop = new Properties();
                                                        while (prpkeys.hasNext()) {
                                                                String key = (String) prpkeys.next();
                                                                prop.put(key, jsoStep.get(key));
                                                        }
                                                        stepsArrayList.add(prop);
                                                }
                                                responseMap.put("steps", stepsArrayList);
                                        }
                                }

                                // Replaces the JSON text with a map of string values, so callers
                                // always receive a map here.
                                if (responseMap.get("errorVariables") != null) {
                                        HashMap<String, String> errorVariables = new HashMap<>();
                                        String erroVaribaleJsonStr = responseMap.get("errorVariables").toString();
                                        JSONObject errorVarObj = new JSONObject(erroVaribaleJsonStr);
                                        Iterator errorkeys = errorVarObj.keys();
                                        while (errorkeys.hasNext()) {
                                                String key = (String) errorkeys.next();
                                                errorVariables.put(key, errorVarObj.get(key).toString());
                                        }
                                        responseMap.put("errorVariables", errorVariables);
                                }

                                // Same /logfiles/ rewrite as in alterResponseFromSocket, so both
                                // paths report local screenshot folder locations.
                                if (responseMap.get("screenShotfilePath") != null) {
                                        responseMap.put("screenShotfilePath",
                                                        responseMap.get("screenShotfilePath").toString().replaceAll(".*?/logfiles/", SCRENNSHOT_DIRECTORY));
                                }
                                if (responseMap.get("contentfilePath") != null) {
                                        responseMap.put("contentfilePath",
                                                        responseMap.get("contentfilePath").toString().replaceAll(".*?/logfiles/", SCRENNSHOT_DIRECTORY));
                                }

                                LOG.log(Level.SEVERE,
                                                monitorId + "_" + collectionTime + " final Error code is  " + responseMap.get("errorCode"));

                                try {
                                        // The file is deleted while its input stream is still
                                        // open; the finally block attempts the delete again after
                                        // closing.
                                        if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                LOG.log(Level.SEVERE,
                                                        monitorId + "_" + collectionTime + " going to delete the prop file file "
                                                                                + file.delete());
                                        }
                                } catch (Exception e) {
                                        LOG.log(Level.SEVERE,
                                                        monitorId + "_" + collectionTime + " exception while deleting the prperty file file ");
                                }
                                // On paths that never launched docker this value can be null.
                                responseMap.put("docsttime", dockerStartTime);
                                return responseMap;
                        } else {

                                LOG.log(Level.SEVERE, monitorId + "_" + locId + "_" + collectionTime + " property file doesn't exists");
                                // Uses the field value, which is still true unless an earlier step
                                // of this instance set it false; errorVariables and reason are
                                // likewise whatever the fields hold.
                                responseMap.put("availability", availability);
                                responseMap.put("errorCode", Constants.NO_RESPONSE_FROM_DOCKER);
                                responseMap.put("errorVariables", errorVariables);
                                responseMap.put("failedStepId", 0l);
                                responseMap.put("failedActionId", 0);
                                responseMap.put("failedURL", "");
                                responseMap.put("reason", reason);
                                responseMap.put("isDcDone", false);
                                responseMap.put("steps", new ArrayList<>());
                                return responseMap;
                        }
                } catch (Exception e) {
                        LOG.log(Level.SEVERE,
                                        monitorId + "_" + collectionTime + " exception while reading the monitor response prop file " + Util.getStackTrace(e));
                        return null;
                } finally {
                        try {
                                if (fileInputStream != null) {
                                        fileInputStream.close();
                                        // Second delete attempt after the stream is closed; it
                                        // only runs when the stream was opened, that is when
                                        // parsing began.
                                        if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                LOG.log(Level.SEVERE,
                                                                monitorId + "_" + collectionTime + " fileInputStream closed and trying to delete the propfile "
                                                                                + file.delete());
                                        }
                                }
                        } catch (IOException e) {
                        }
                }

        }

        /**
         * Reported as url in generateReport only when non-empty; a null passed to postResults
         * makes isEmpty throw and the report null.
         */
        private String url = "";
        /**
         * Step results handed over by postResults; null means none arrived, which sends
         * generateReport down its no-result branch.
         */
        ArrayList<TransactionStep> transactionResult = null;

        /**
         * Convenience form with no URL-check results.
         */
        public void postResults(ArrayList<TransactionStep> transactionResult, Properties contentCheckProps, String jsErrors,
                        boolean updateScriptFromIntelligentPlay, String url) {
                postResults(transactionResult, contentCheckProps, jsErrors, updateScriptFromIntelligentPlay, url, null);

        }

        /**
         * Set by postResults and reported as isDcDone when no step list exists and the error is
         * not a syntax error; calling postResults with a null list still makes it true.
         */
        private boolean isDataCollectionRecieved = false;

        /**
         * Stores the outcome of a run for generateReport, so it must be called before
         * generateReport; it only assigns fields and marks data collection as received.
         */
        public void postResults(ArrayList<TransactionStep> transactionResult, Properties contentCheckProps, String jsErrors,
                        boolean updateScriptFromIntelligentPlay, String url, Properties urlCheckProps) {
                this.transactionResult = transactionResult;
                this.jsErrors = jsErrors;
                this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
                this.contentCheckProps = contentCheckProps;
                this.url = url;
                this.urlCheckProps = urlCheckProps;
                isDataCollectionRecieved = true;
                LOG.log(Level.SEVERE, " Response revieved in for the script id " + scriptId);
        }

        /**
         * Function to store the script which is used to test playing the script in the
         * given directory
         *
         */
        public boolean storeScriptForTestPlay(String fileName) {
                FileWriter fileWriter = null;
                try {
                        if (EUMSecurityUtil.isValidFilePath(fileName)) {
                                fileWriter = new FileWriter(fileName);
                                fileWriter.write(scriptContent);
                                fileWriter.close();
                                return true;
                        } else {
                                LOG.log(Level.SEVERE,
                                                " Could not store the test play script, Failure in filename location validation " + fileName);
                                return false;
                        }
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, " Could not store the test play script  " + fileName + " " + e.getMessage());
                        return false;
                } finally {
                        try {
                                if (fileWriter != null) {
                                        fileWriter.close();
                                }
                        } catch (Exception e) {
                                LOG.log(Level.SEVERE,
                                                " Could not store the test play script, Exception while closing the file  " + e.getMessage());
                        }
                }
        }

        /**
         * This API will generate the report based on the processed transaction steps
         * where it will populate availability, total response time and error code,
         * error code will be reported from the first step that failed to execute
         */
        public Map generateReport() {
                ArrayList<String> screenShotFiles = new ArrayList<>();
                // Boolean.getBoolean reads the isAPM system property, true only when it equals
                // true ignoring case.
                boolean isAPM = Boolean.getBoolean("isAPM");
                // Screenshot of a step whose location assertion failed; kept out of the final
                // deletion when it is the reported file.
                String urlCheckScreenShot = null;
                String lastImageFileName = "";
                String lastHtmlFileName = "";
                String htmlFile = "";
                try {
                        HashMap<String, Object> response = new HashMap<>();
                        response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);
                        ArrayList<Properties> steps = new ArrayList<>();
                        int totalPageLoadCount = 0;
                        // A zip named after scriptId; it is only created on probe agents, but its
                        // path may still be reported.
                        String screenShotZipFilePath = SCRENNSHOT_DIRECTORY + scriptId + ".zip";
                        if (transactionResult != null) {
                                for (TransactionStep step : transactionResult) {
                                        Properties stepProperties = new Properties();
                                        // Assertion statuses default to 1 for passed; the step's
                                        // own status values replace them only when the matching
                                        // check failed.
                                        int finalAssertStatus = 1;
                                        int tbps = 1;
                                        int tnbps = 1;
                                        int rbps = 1;
                                        int lbps = 1;
                                        net.sf.json.JSONObject stepStats = new net.sf.json.JSONObject();
                                        Long stepId = step.getStepId();
                                        stepStats.put("urlid", stepId);

                                        // check for screenshot entry
                                        if (isScreenShotDC && step.isScreenShotPresent()) {
                                                String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                        lastImageFileName = fileName;
                                                        screenShotFiles.add(fileName);
                                                }
                                                fileName = HTML_DIRECTORY + "hr_" + stepId + "_" + locId + "_" + collectionTime + ".html";
                                                file = new File(fileName);
                                                if (file.exists()) {
                                                        lastHtmlFileName = fileName;
                                                        screenShotFiles.add(fileName);
                                                }
                                        }
                                        // Waterfall JSON for the step is added under the same
                                        // condition, using the wr_ prefix.
                                        if (isScreenShotDC && step.isWaterFallChartPresent()) {
                                                String fileName = SCRENNSHOT_DIRECTORY + "wr_" + stepId + "_" + locId + "_" + collectionTime + ".json";
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                        screenShotFiles.add(fileName);
                                                }
                                        }
                                        if (isTestPlayBack) {
                                                if (step.isScreenShotPresent()) {
                                                        // Test playback screenshots live in a
                                                        // tp/<monitorId>/ subfolder of the screenshot
                                                        // folder.
                                                        String fileName = SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorId + File.separator
                                                                        + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
                                                        File file = new File(fileName);
                                                        if (file.exists()) {
                                                                screenShotFiles.add(fileName);
                                                        }
                                                }
                                        }
                                        // A failed location assertion makes the step's screenshot
                                        // the candidate that probe agents may report and keep.
                                        if (!step.getAvailableLocationStatus()) {
                                                if (step.isScreenShotPresent() && !isTestPlayBack) {
                                                        String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
                                                        urlCheckScreenShot = fileName;
                                                        File file = new File(fileName);
                                                        if (file.exists()) {
                                                                screenShotFiles.add(fileName);
                                                        }
                                                }
                                        }
                                        boolean stepAvailability = step.getAvailability();
                                        stepStats.put("avail", stepAvailability);
                                        stepStats.put("url", step.getStepUrl());
                                        LOG.log(Level.SEVERE, monitorId + " Step ID = " + step.getStepId() + " AVailability = " + step.getAvailability());
                                        ArrayList<String> stepScreenshotList = step.getStepsScreenShotList();
                                        // Screenshots recorded by the step itself are added as
                                        // given, so the list can contain duplicates that are
                                        // removed only before zipping.
                                        if (!stepScreenshotList.isEmpty()) {
                                                stepStats.put("screenshots", step.getStepsScreenShotInSequence());
                                                screenShotFiles.addAll(stepScreenshotList);
                                        }
                                        if (stepAvailability) {
                                                if (isTestPlayBack) {
                                                        String removeCmds = "";
                                                        ArrayList<StepAction> actions = step.getActions();
                                                        for (int i = 0; i < actions.size(); i++) {
                                                                StepAction act = actions.get(i);
                                                                if (act.getRemoveFlag()) {
                                                                        // Comma-separated sequence numbers of flagged
                                                                        // actions, with a trailing comma; example: actions 3
                                                                        // and 5 flagged give 3,5, and none give an empty
                                                                        // string.
                                                                        removeCmds = removeCmds + "" + (act.getSeqNumber()) + ",";
                                                                }
                                                        }
                                                        LOG.log(Level.SEVERE, " Remove Commands in isTestPlayBack is !@#$%^&*() " + removeCmds);

                                                        stepProperties.put("removecmds", removeCmds);
                                                }
                                                stepStats.put("errorCode", 0);
                                                stepProperties.put("stepId", stepId);
                                                if (isTestPlayBack) {
                                                        if (step.getCandidate() != null) {
                                                                stepProperties.put("candidate", step.getCandidate());
                                                                stepProperties.put("intelligentPlayCandidates", step.getIntelligentPlayCandidates());
                                                        }
                                                        if (step.getFWCandidate() != null) {
                                                                stepProperties.put("fwcandidate", step.getFWCandidate());
                                                        }
                                                }
                                                if (step.getStepUrl() != null && isSeleniumScript) {
                                                        stepProperties.put("stepURL", step.getStepUrl());
                                                }
                                                Long responseTime = step.getStepResponseTime();
                                                stepStats.put("responseTime", responseTime);
                                                stepProperties.put("responseTime", responseTime);
                                                // Only available steps add to the total; the failed
                                                // step later adds nothing.
                                                this.responseTime += responseTime;
                                                boolean availableTextStatus = step.getAvailableTextStatus();
                                                stepProperties.put("availableTextStatus", availableTextStatus);
                                                if (!availableTextStatus) {
                                                        String failedAvailableKeyWord = step.getAvailableText();
                                                        stepProperties.put("failedAvailableKeyWord", failedAvailableKeyWord);
                                                        tbps = step.getTextToBepresentStatus();

                                                }
                                                boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
                                                stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
                                                if (!unAvailableTextStatus) {
                                                        String failedUnavailableKeyWord = step.getUnavailableText();
                                                        stepProperties.put("failedUnavailableKeyWord", failedUnavailableKeyWord);
                                                        tnbps = step.getTextNotToBepresentStatus();
                                                }
                                                boolean regexStatus = step.getRegexStatus();
                                                stepProperties.put("regexStatus", regexStatus);
                                                if (!regexStatus) {
                                                        String failedRegex = step.getRegex();
                                                        stepProperties.put("failedRegex", failedRegex);
                                                        rbps = step.getRegexChecktStatus();

                                                }
                                                boolean availableLocationStatus = step.getAvailableLocationStatus();
                                                stepProperties.put("availableLocationStatus", availableLocationStatus);
                                                if (!availableLocationStatus) {
                                                        String failedAvailableLocation = step.getAvailableLocation();
                                                        String assertedLocation = step.getAssertedLocation();
                                                        stepProperties.put("failedAvailableLocation", failedAvailableLocation);
                                                        stepProperties.put("assertedLocation", assertedLocation);
                                                        lbps = step.getUrlToBepresentStatus();
                                                }

                                                // Product of the three text and regex statuses.
                                                // Example: one check at 2 and the rest 1 give 2,
                                                // reported as 2; any check at 0 gives 0, reported as
                                                // 0; all 1 reports nothing.
                                                finalAssertStatus = tbps * tnbps * rbps;
                                                if (finalAssertStatus != 1) {
                                                        stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2 : 0);
                                                }
                                                // The location status is reported separately and
                                                // does not enter the product.
                                                if (lbps != 1) {
                                                        stepProperties.put("urlAssertStatus", lbps);
                                                }
                                                stepProperties.put("dnsL", step.getDnsLatancy());
                                                stepProperties.put("fbt", step.getnetworkLatancy());
                                                stepProperties.put("pagelt", step.getPageLoadTime());
                                                // Only positive load times are averaged. Example:
                                                // 1200, 0 and 800 give a sum of 2000 over a count of
                                                // 2, later reported as 1000.
                                                if (step.getPageLoadTime() > 0) {
                                                        pageLoadTime = pageLoadTime + step.getPageLoadTime();
                                                        totalPageLoadCount++;
                                                }
                                                try {
                                                        step.getPerformanceMetrics();
                                                        // Metrics are parsed only to log them; they do not
                                                        // enter the response.
                                                        org.json.JSONObject stepPerf = new org.json.JSONObject(step.getPerformanceMetrics());
                                                        LOG.log(Level.SEVERE, "PerfMetrics are : " + stepPerf.toString());
                                                } catch (Exception e) {
                                                        LOG.log(Level.SEVERE,
                                                                        "Error in adding performance or resource metrics : " + e.getMessage());
                                                }

                                                steps.add(stepProperties);
                                                stepStatsArray.add(stepStats);
                                                continue;
                                        } else {
                                                availability = false;
                                                errorCode = step.getErrorCode();
                                                if (step.getErrorVariables() != null && !step.getErrorVariables().isEmpty()) {
                                                        errorVariables = step.getErrorVariables();
                                                }
                                                failedStepId = step.getStepId();
                                                // The number of actions in the failed step, not the
                                                // position of the failing action.
                                                failedActionId = step.getActions().size();
                                                failedURL = step.getStepUrl();
                                                reason = step.getFailureReason();
                                                // For these four element and keyword codes the times
                                                // of earlier steps are kept; every other failure
                                                // zeroes the total.
                                                if (errorCode != Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH
                                                                && errorCode != Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH
                                                                && errorCode != Constants.ELEMENT_NOT_VISIBLE_IN_KEYWORD_CHECK
                                                                && errorCode != Constants.ELEMENT_NOT_VISIBLE_IN_ASSERT_ELEMENT) {
                                                        this.responseTime = 0l;
                                                }
                                                stepStats.put("errorCode", errorCode);
                                                stepStats.put("responseTime", 0l);
                                                if (!availability) {
                                                        if (step.isScreenShotPresent()) {
                                                                String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
                                                                File file = new File(fileName);
                                                                if (file.exists()) {
                                                                        lastImageFileName = fileName;
                                                                        screenShotFiles.add(fileName);
                                                                }
                                                        }
                                                }
                                                // The loop stops at the first failure, so its stats
                                                // entry is not appended to stepStatsArray and later
                                                // steps are skipped.
                                                break;
                                        }
                                }
                                // Figures are taken from the last element of the list; an empty
                                // list throws here and the method returns null.
                                response.put("firefoxAvg", transactionResult.get(transactionResult.size() - 1).getFireFoxAvgVal());
                                response.put("noOfPlayBack", transactionResult.get(transactionResult.size() - 1).getNoOfPlayBack());
                                response.put("instanceCreationErrorCount", transactionResult.get(transactionResult.size() - 1).getInstanceCreationError());
                                response.put("rbmProfileCreationTime", transactionResult.get(transactionResult.size() - 1).getRbmProfileCreationTime());

                                response.put("availability", availability);
                                response.put("errorCode", errorCode);
                                // status must be stored as a Boolean, or the cast throws and the
                                // report becomes null.
                                if (contentCheckProps != null && contentCheckProps.get("status") != null) {
                                        if ((Boolean) contentCheckProps.get("status")) {
                                                if (storeHTMLResponse) {
                                                        content = contentCheckProps.getProperty("htmlContent");
                                                }

                                                response.put("contentCheckError", true);
                                                response.put("accStr", contentCheckProps.getProperty("accStr"));
                                                response.put("uccStr", contentCheckProps.getProperty("uccStr"));
                                                response.put("regStr", contentCheckProps.getProperty("regStr"));
                                                response.put("failedPresentStr", contentCheckProps.getProperty("failedPresentStr"));
                                                response.put("failedNotPresentStr", contentCheckProps.getProperty("failedNotPresentStr"));
                                        }
                                }
                                String cumulativeWaitTime = "", cumulativeThinkTime = "";
                                // All three of ctt, cwt and cst must be present for any of them,
                                // and wfct, to be copied.
                                if (contentCheckProps != null && contentCheckProps.get("ctt") != null && contentCheckProps.get("cwt") != null
                                                && contentCheckProps.get("cst") != null) {
                                        response.put("ctt", contentCheckProps.getProperty("ctt"));
                                        response.put("cwt", contentCheckProps.getProperty("cwt"));
                                        response.put("cst", contentCheckProps.getProperty("cst"));
                                        LOG.log(Level.SEVERE, " in executor  wfct =>" + contentCheckProps.getProperty("wfct"));
                                        if (contentCheckProps.get("ctt") != null) {
                                                response.put("wfct", contentCheckProps.getProperty("wfct"));
                                        }
                                }
                                String assertScreenShot = "", assertContent = "", failedSid = "";
                                if (contentCheckProps != null && contentCheckProps.get("keywords") != null) {
                                        response.put("keywords", contentCheckProps.getProperty("keywords"));
                                        response.put("identifiers", contentCheckProps.getProperty("identifiers"));
                                        // When contentForKwd is present, failedSId must be present
                                        // too, or toString on null throws and the report becomes
                                        // null.
                                        if (contentCheckProps.get("contentForKwd") != null) {
                                                assertContent = contentCheckProps.get("contentForKwd").toString();
                                                failedSid = contentCheckProps.get("failedSId").toString();
                                        }

                                }

                                String aassertScreenShot = "", aassertContent = "", afailedSid = "";
                                if (contentCheckProps != null && contentCheckProps.get("akeywords") != null) {

                                        response.put("akeywords", contentCheckProps.getProperty("akeywords"));
                                        response.put("aidentifiers", contentCheckProps.getProperty("aidentifiers"));
                                        if (contentCheckProps.get("acontentForKwd") != null) {
                                                aassertContent = contentCheckProps.get("acontentForKwd").toString();
                                                afailedSid = contentCheckProps.get("afailedSId").toString();
                                        }

                                }

                                if (urlCheckProps != null) {
                                        if (urlCheckProps.get("status") != null) {
                                                if ((Boolean) urlCheckProps.get("status")) {
                                                        response.put("urlCheckError", true);
                                                        response.put("availUrl", urlCheckProps.getProperty("availUrl"));
                                                        response.put("assUrl", urlCheckProps.getProperty("assUrl"));
                                                        response.put("urlFoundString", urlCheckProps.getProperty("locationFoundString"));
                                                        response.put("urlAssertString", urlCheckProps.getProperty("locationAssertString"));

                                                }
                                        }
                                }
                                net.sf.json.JSONObject dcStats = new net.sf.json.JSONObject();
                                dcStats.put("avail", availability);
                                dcStats.put("ct", collectionTime);
                                dcStats.put("urlStats", stepStatsArray);
                                // Failure details go out only for unavailable runs; in test
                                // playback the built script is also saved and added to the
                                // collected files.
                                if (!availability) {
                                        response.put("errorVariables", errorVariables);
                                        response.put("failedStepId", failedStepId);
                                        response.put("failedActionId", failedActionId);
                                        response.put("failedURL", failedURL);
                                        response.put("reason", reason);
                                        if (isTestPlayBack) {
                                                String scriptFileName = JSON_DIRECTORY + "script_" + monitorId + "_" + locId + "_" + collectionTime
                                                                + ".py";
                                                storeScriptForTestPlay(scriptFileName);
                                                screenShotFiles.add(scriptFileName);
                                        }

                                }
                                response.put("responseTime", this.responseTime);
                                if (totalPageLoadCount > 0) {
                                        // Turns the sum into an average; with no positive load
                                        // times it stays zero.
                                        pageLoadTime = pageLoadTime / totalPageLoadCount;

                                }
                                response.put("pagaloadcount", totalPageLoadCount);
                                response.put("pageloadtime", pageLoadTime);
                                response.put("steps", steps);
                                // Artifacts are packaged only for screenshot collection, test
                                // playback or poll-now runs that produced at least one file.
                                if ((isScreenShotDC || isTestPlayBack || isPollNow) && screenShotFiles.size() > 0) {
                                        String destFileName = JSON_DIRECTORY + "stat_" + monitorId + "_" + locId + "_" + collectionTime + ".json";
                                        FileWriter fileWriter = null;
                                        try {
                                                if (EUMSecurityUtil.isValidFilePath(destFileName)) {
                                                        fileWriter = new FileWriter(destFileName);
                                                        // Non-probe agents write the stat JSON encrypted
                                                        // with encryptionKey; probe agents write it as plain
                                                        // text.
                                                        if (!isProbe) {
                                                                fileWriter.write(RBMUtility.encryptString(encryptionKey, dcStats.toString()));
                                                        } else {
                                                                fileWriter.write(dcStats.toString());
                                                        }
                                                } else {
                                                        LOG.log(Level.SEVERE, monitorId + "" + "RealBrowserExecutor: Exception while validation file path");
                                                }
                                        } catch (Exception e) {

                                                e.printStackTrace();
                                        } finally {
                                                if (fileWriter != null) {
                                                        try {
                                                                fileWriter.close();
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }

                                        File jsonResponseObj = new File(destFileName);
                                        if (jsonResponseObj.exists()) {
                                                screenShotFiles.add(destFileName);
                                        }
                                        boolean isZipSuccessful = false;
                                        // Non-probe agents hand the raw list over as filesforDFS
                                        // and create no zip; probe agents deduplicate and zip.
                                        if (!isProbe) {
                                                response.put("filesforDFS", screenShotFiles);
                                        } else {
                                                removeDuplicateValues(screenShotFiles);
                                                try {
                                                        isZipSuccessful = Util.createZipFile(screenShotFiles, screenShotZipFilePath);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                        // APM agents keep the zip path only when
                                        // checkScreenshotCondition allows it, otherwise the zip
                                        // and every collected file are deleted.
                                        if (isAPM) {
                                                if (checkScreenshotCondition()) {
                                                        screenShotfilePath = screenShotZipFilePath;
                                                } else {
                                                        deleteScreenshots(screenShotZipFilePath, screenShotFiles);
                                                }
                                        } else if ((!isTestPlayBack || (isTestPlayBack && !availability))
                                                        && ((isProbe && isZipSuccessful) || (!isProbe && (screenShotFiles != null && !screenShotFiles.isEmpty())))) {
                                                screenShotfilePath = screenShotZipFilePath;
                                        }
                                }

                                // Probe agents may replace the zip path with a single file: the
                                // first collected file for failed regular runs or trouble
                                // screenshots, else the URL-check screenshot. After deduplication
                                // the list follows HashSet order, so the first file is not
                                // necessarily the first step's.
                                if (isProbe) {
                                        if (currentStatus == 1 && screenShotFiles.size() > 0
                                                        && ((!availability && !isTestPlayBack) || (!isScreenShotDC && storeTroubleScreenShot)) && !isAPM) {
                                                screenShotfilePath = screenShotFiles.get(0);
                                        } else if (screenShotFiles.size() > 0 && urlCheckScreenShot != null && !isTestPlayBack
                                                        && screenShotFiles.contains(urlCheckScreenShot)) {
                                                screenShotfilePath = screenShotFiles.get(screenShotFiles.indexOf(urlCheckScreenShot));
                                        }
                                }

                                // Stored HTML replaces the screenshot: the file at
                                // screenShotfilePath, possibly the zip, is deleted, and the
                                // response carries contentfilePath but no screenShotfilePath from
                                // this branch.
                                if (content != null && !content.isEmpty() && availability && currentStatus == 1 && storeHTMLResponse) {
                                        String destFile = HTML_DIRECTORY + "hr_" + scriptId + ".html";
                                        FileWriter fileWriter = null;
                                        try {
                                                fileWriter = new FileWriter(destFile);
                                                if (!isProbe) {
                                                        // Non-probe agents encrypt the page content with
                                                        // encryptionKey before writing it.
                                                        fileWriter.write(RBMUtility.encryptString(encryptionKey, content.toString()));
                                                } else {
                                                        fileWriter.write(content.toString());
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        } finally {
                                                if (fileWriter != null) {
                                                        try {
                                                                fileWriter.close();
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }
                                        response.put("contentfilePath", destFile);
                                        if (screenShotfilePath != null) {
                                                File file = new File(screenShotfilePath);
                                                if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                        file.delete();
                                                }
                                        }
                                } else if (!assertContent.isEmpty() && screenShotfilePath == null) {
                                        LOG.log(Level.SEVERE, monitorId + " going to store the assertScheenshot ");
                                        String destFile = HTML_DIRECTORY + "hr_" + failedSid + "_" + locId + "_" + collectionTime + ".html";
                                        FileWriter fileWriter = null;
                                        try {
                                                if (EUMSecurityUtil.isValidFilePath(destFile)) {
                                                        fileWriter = new FileWriter(destFile);
                                                        if (!isProbe) {
                                                                fileWriter.write(RBMUtility.encryptString(encryptionKey, assertContent));
                                                        } else {
                                                                fileWriter.write(assertContent);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        } finally {
                                                if (fileWriter != null) {
                                                        try {
                                                                fileWriter.close();
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }
                                        // The path is reported even when validation blocked
                                        // writing the file.
                                        response.put("screenShotfilePath", destFile);
                                        response.put("assertKeyCheckFailed", true);
                                } else if (!aassertContent.isEmpty() && screenShotfilePath == null) {
                                        LOG.log(Level.SEVERE, monitorId + " going to store the assertScheenshot ");
                                        String destFile = HTML_DIRECTORY + "hr_" + afailedSid + "_" + locId + "_" + collectionTime + ".html";
                                        FileWriter fileWriter = null;
                                        try {
                                                if (EUMSecurityUtil.isValidFilePath(destFile)) {
                                                        fileWriter = new FileWriter(destFile);
                                                        if (!isProbe) {
                                                                fileWriter.write(RBMUtility.encryptString(encryptionKey, aassertContent));
                                                        } else {
                                                                fileWriter.write(aassertContent);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        } finally {
                                                if (fileWriter != null) {
                                                        try {
                                                                fileWriter.close();
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }
                                        response.put("screenShotfilePath", destFile);
                                        response.put("aassertKeyCheckFailed", true);
                                } else if (screenShotfilePath != null) {
                                        response.put("screenShotfilePath", screenShotfilePath);
                                }

                                // For a missing keyword with no screenshot chosen, an existing
                                // HTML file of the failed step is reported; this may override a
                                // path set by an assertion branch above, since the field is still
                                // null there.
                                if (errorCode == Constants.REALBROWSER_KEYWORD_MISSING_FROM_IDENTIFIER && screenShotfilePath == null) {
                                        try {
                                                String destFile = HTML_DIRECTORY + "hr_" + failedStepId + "_" + locId + "_" + collectionTime + ".html";
                                                File htmlF = new File(destFile);
                                                if (htmlF.exists()) {
                                                        LOG.log(Level.SEVERE, monitorId + "  file exists  " + destFile);
                                                        response.put("screenShotfilePath", destFile);
                                                }
                                        } catch (Exception e) {
                                                LOG.log(Level.SEVERE, monitorId + " Exception while getting the html content " + e);
                                        }

                                }

                        } else {
                                // No step list arrived, so only the fields set by executeScript,
                                // or their defaults, are reported.
                                response.put("availability", availability);
                                response.put("errorCode", errorCode);
                                response.put("errorVariables", errorVariables);
                                response.put("failedStepId", 0l);
                                response.put("failedActionId", 0);
                                response.put("failedURL", "");
                                response.put("reason", reason);
                                // A syntax error is final, so isDcDone is true; in test playback
                                // the script itself is zipped and reported so the faulty script
                                // can be inspected.
                                if (errorCode == Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR) {
                                        response.put("isDcDone", true);

                                        if (isTestPlayBack) {
                                                try {
                                                        String scriptFileName = JSON_DIRECTORY + "script_" + monitorId + "_" + locId + "_"
                                                                        + collectionTime + ".py";
                                                        if (createScriptZipForTestPlay(scriptFileName, screenShotZipFilePath)) {
                                                                response.put("screenShotfilePath", screenShotZipFilePath);
                                                                File file = new File(scriptFileName);
                                                                if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                                        LOG.log(Level.SEVERE, monitorId + " Deleting file \"" + scriptFileName
                                                                                        + "\", Status - " + file.delete());
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                        LOG.log(Level.SEVERE,
                                                                        monitorId + " Exception while zipping the script in the script syntax error " + e);
                                                }

                                        }
                                } else {
                                        // Otherwise isDcDone tells whether postResults was called
                                        // at all.
                                        response.put("isDcDone", isDataCollectionRecieved);
                                }

                                response.put("steps", new ArrayList<>());
                        }
                        if (jsErrors != null && !jsErrors.isEmpty()) {
                                response.put("jserr", jsErrors);
                        }
                        if (!url.isEmpty()) {
                                response.put("url", url);
                        }

                        return response;
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + " Exception while posting response " + e);
                        e.printStackTrace();
                        return null;
                } finally {
                        // Runs on every exit path. Probe agents that stayed available or ran test
                        // playback delete the collected files; when a URL-check screenshot exists,
                        // the file reported as screenShotfilePath is kept. The zip itself is not
                        // in the list and survives.
                        if (isProbe && (availability || isTestPlayBack)) {
                                for (String fileName : screenShotFiles) {
                                        File file = new File(fileName);
                                        try {
                                                if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                                        if (urlCheckScreenShot == null || (urlCheckScreenShot != null && !fileName.equals(screenShotfilePath))) {
                                                                LOG.log(Level.SEVERE,
                                                                                monitorId + " Deleting file \"" + fileName + "\", Status - " + file.delete());
                                                        }
                                                }
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }
                }

        }

        /**
         * Deduplicates the list in place, then zips it; an empty list or a zip failure returns
         * false.
         */
        private boolean createScreenshotZipFile(ArrayList<String> screenShotFiles, String screenShotZipFilePath) {
                removeDuplicateValues(screenShotFiles);
                boolean isZipSuccessful = false;
                try {
                        if (screenShotFiles.size() > 0) {
                                isZipSuccessful = Util.createZipFile(screenShotFiles, screenShotZipFilePath);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return isZipSuccessful;
        }

        /**
         * Writes the built script and zips it alone; true only when both steps succeed.
         */
        private boolean createScriptZipForTestPlay(String fileName, String screenShotZipFilePath) {
                boolean creatZipSuccess = false;
                try {
                        if (storeScriptForTestPlay(fileName)) {
                                ArrayList<String> screenShotFiles = new ArrayList<>();
                                screenShotFiles.add(fileName);
                                if (createScreenshotZipFile(screenShotFiles, screenShotZipFilePath)) {
                                        creatZipSuccess = true;
                                }

                        }

                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + " Couldn't create the zip for synatx error failure " + e.getMessage());
                }
                return creatZipSuccess;
        }

        /**
         * Removes the zip and each collected file that still exists and passes path validation;
         * failures are printed and the loop continues.
         */
        private void deleteScreenshots(String screenShotZipFilePath, ArrayList<String> screenShotFiles) {
                // delete the zip file and all the screenshot files
                File zipFile = new File(screenShotZipFilePath);
                try {
                        if (zipFile.exists() && EUMSecurityUtil.isValidFilePath(zipFile.getCanonicalPath())) {
                                zipFile.delete();
                        }
                } catch (Exception e1) {
                        e1.printStackTrace();
                }
                for (String ssFile : screenShotFiles) {
                        try {
                                File file = new File(ssFile);
                                if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                        file.delete();
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }

        /**
         * Decides whether APM agents keep screenshots: always for an updated script or status -1,
         * for status 1 only on success, for status 5 only on error; everything else discards them.
         */
        private boolean checkScreenshotCondition() {

                if (isScriptUpdated)
                        return true;
                if (currentStatus == 1 && errorCode == 0)
                        return true;
                if (currentStatus == 5 && errorCode != 0)
                        return true;
                if (currentStatus == -1)
                        return true;

                return false;
        }

        /**
         * Deduplicates in place through a HashSet, so the resulting order is the set's iteration
         * order, not insertion order.
         */
        private void removeDuplicateValues(ArrayList<String> screenShotFiles) {
                try {
                        Set set = new HashSet();
                        set.addAll(screenShotFiles);
                        screenShotFiles.clear();
                        screenShotFiles.addAll(set);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Deletes the given file when it exists and passes path validation; errors are only
         * logged.
         */
        public void deleteScript(String filename) {
                try {
                        LOG.log(Level.SEVERE, monitorId + " going to delete the file in  RealBrowserEcript due to sysntax error ");
                        File file = new File(filename);
                        if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
                                file.delete();
                        }
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + " Exception while deleting the file in syntax error " + e.getMessage());
                }
        }

        /**
         * Copy of the built script, set by executeScript only in test playback and written out by
         * storeScriptForTestPlay.
         */
        private String scriptContent = "";

        /**
         * Builds the driver script and runs it in a fresh Jython interpreter. A Python error
         * triggers a best-effort browser shutdown and is recorded as
         * REALBROWSER_SCRIPT_SYNTAX_ERROR, unless it wraps an OutOfMemoryError, which sends an
         * error report and exits the JVM. Any other exception, including one from building the
         * script, is recorded the same way with the stack trace as reason.
         */
        public void executeScript() {
                try {
                        PythonInterpreter pythonInterpreter = null;
                        PySystemState pySystemState = null;
                        Properties p1 = System.getProperties();
                        Properties prop = new Properties();
                        // The Python runtime is initialised before the interpreter is constructed
                        // with its own globals dictionary.
                        PySystemState.initialize();
                        PyDictionary pyDict = new PyDictionary();
                        pythonInterpreter = new PythonInterpreter(pyDict, pySystemState);
                        PythonInterpreter interpreter;
                        interpreter = pythonInterpreter;
                        PythonInterpreter.initialize(p1, prop, null);
                        LOG.log(Level.SEVERE, monitorId + " script file name is " + scriptFileName);
                        // Reading the script may set isDebugPrint through a set_debug_print line,
                        // so the check right after already reflects the script's request.
                        String content = readScriptContent(scriptFileName);
                        if (isDebugPrint) {
                                LOG.log(Level.SEVERE, monitorId + " script content is " + content);
                        } else {
                                LOG.log(Level.SEVERE, monitorId + " debug print is off ");
                        }
                        // Only test playback keeps the text, for storeScriptForTestPlay.
                        if (isTestPlayBack) {
                                scriptContent = content;
                        }

                        // A null content from a failed build throws here, which the outer catch
                        // turns into the syntax error code.
                        byte[] bytes = content.getBytes("UTF-8");
                        InputStream is = null;
                        try {
                                is = new ByteArrayInputStream(bytes);
                                // The script is executed from memory; the empty name is what
                                // Python reports as the file in tracebacks.
                                pythonInterpreter.execfile(is, "");
                        } catch (PyException pye) {
                                try {
                                        // Trying to close the instance of the browser if any in case of script
                                        // syntax error
                                        LOG.log(Level.SEVERE, monitorId + " Script Syntax Error - Going to close the browser instance");
                                        is = new ByteArrayInputStream(("driver.script_syntax_error_shutdown()").getBytes("UTF-8"));
                                        pythonInterpreter.execfile(is, "");
                                } catch (Exception e) {
                                        LOG.log(Level.SEVERE,
                                                        monitorId
                                                                        + " Exception while trying to close the browser instance after occurence of script syntax error",
                                                        e);
                                }
                                PyObject type = pye.type;
                                PyObject value = pye.value;
                                PyTraceback traceback = pye.traceback;
                                LOG.log(Level.SEVERE, monitorId + " Exception type and value are " + type.toString() + " - " + value.toString());
                                LOG.log(Level.SEVERE, monitorId + " Exception in interpreting " + pye);
                                availability = false;
                                // A code already set is kept; only the first failure decides the
                                // reason.
                                if (errorCode == 0) {
                                        if (type.toString().contains("class java.lang.OutOfMemoryError")) {
                                                RealBrowserUtil.sendErrorReport(
                                                                "[ " + postURL + " OUT_OF_MEMORY - " + locId + " ] RBM Error Notification " + monitorId,
                                                                "OUT_OF_MEMORY for monitor: " + monitorId + " Location id: " + locId + "\n\n"
                                                                                + Util.getStackTrace(pye) + "\n\n>Restart in progress",
                                                                "ops1@mail.example,ops2@mail.example,ops3@mail.example,ops4@mail.example");
                                                // The JVM exits with status 0 after the report is
                                                // sent.
                                                System.exit(0);
                                        } else {
                                                errorCode = Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR;
                                                LOG.log(Level.SEVERE, monitorId + " script syntax error, script content is not logged");
                                                // The reason text is built by RBMUtility from the
                                                // Python exception type, value and traceback.
                                                reason = RBMUtility.getScriptSyntaxErrorReason(pye, type, value, traceback);
                                                if (type.toString().contains("class exceptions.SyntaxError")) {
                                                        Calendar c = Calendar.getInstance();
                                                        int logsTime = c.get(Calendar.HOUR_OF_DAY);
                                                        // Hours 0 through 4 of the local day; outside that
                                                        // window the error is only written to the run log.
                                                        if (logsTime <= 4) {
                                                                LOG.log(Level.SEVERE,
                                                                                monitorId + " sending the script syntax logs to app server as hours of the day is "
                                                                                                + logsTime);
                                                                APPLOG.log(Level.INFO, "RBM-SYNTAX-ERROR " + monitorId + " : LocId=" + locId + " : Ex Type : "
                                                                                + type.toString());
                                                        } else {
                                                                LOG.log(Level.SEVERE,
                                                                                monitorId + " script syntax logs didn't send to app log server as hours of the day is "
                                                                                                + logsTime);
                                                        }
                                                }
                                        }
                                }
                        } finally {
                                try {
                                        // The stream is always assigned before execution starts,
                                        // so this close normally runs.
                                        is.close();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                        // Interpreter cleanup happens only when no exception escapes to the outer
                        // catch.
                        pythonInterpreter.cleanup();
                } catch (Exception e) {
                        e.printStackTrace();
                        availability = false;
                        if (errorCode == 0) {
                                errorCode = Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR;
                                reason = Util.getStackTrace(e);
                        }
                }
        }

        /**
         * Drops the first seven characters, the length of ##Step:. Example: ##Step:Login returns
         * Login; a line shorter than seven characters throws.
         */
        public String getStepName(String line) {
                return line.substring(7, line.length());
        }

        /**
         * Public and set during script reading; when true executeScript logs the whole generated
         * script.
         */
        public boolean isDebugPrint = false;

        /**
         * Escapes text for a double-quoted Python literal; backslashes go first so the escapes
         * added afterwards are not doubled. Example: a"b\c becomes a\"b\\c; null becomes the text
         * null.
         */
        private static String pyEscape(String value) {
                return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        }

        /**
         * Builds the driver script: the monitor settings first, followed by the
         * (decrypted) lines of the given script file.
         */
        public String readScriptContent(String fileName) {
                StringBuffer scriptBuf = new StringBuffer();
                try {
                        LOG.log(Level.SEVERE, monitorId + " getting the hostInfo in realBrowserAgent " + RealBrowserAgent.hostInfo
                                        + " getting the hostInfo from monPrps " + hostInfo + " probe " + ObjectHolder.isSite24x7() + " isProbe "
                                        + ObjectHolder.isProbe());
                        // Order of preference: the value set on this instance, then
                        // RealBrowserAgent.hostInfo, then a fresh lookup.
                        if (hostInfo.isEmpty()) {
                                if (RealBrowserAgent.hostInfo.isEmpty()) {
                                        hostInfo = Util.getHostInfo(ObjectHolder.isProbe());
                                } else {
                                        hostInfo = RealBrowserAgent.hostInfo;
                                }
                        }
                } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorId + "Exception while getting the hostInfo ");
                }
                // The header order matters only for the later in-place edits, which locate calls
                // by their exact text.
                scriptBuf.append("from functions import RBMDriver");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver = RBMDriver()");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_locId(\"" + locId + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_collectionTime(\"" + collectionTime + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                // The probe flag, last update time and key are sent as strings.
                scriptBuf.append("driver.set_mon_info(\"" + ObjectHolder.isProbe() + "\", \"" + lastUpdatedTime + "\", \"" + encryptionKey + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                if (!hn.isEmpty()) {
                        scriptBuf.append("driver.set_mon_headers(\"" + pyEscape(hn) + "\", \"" + pyEscape(hv) + "\")");
                        scriptBuf.append(System.getProperty("line.separator"));
                }
                // Always emitted as false so a script's enable_geo_location line can replace this
                // exact text later.
                scriptBuf.append("driver.enable_geo_location(\"false\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_script_file_name(\"" + scriptFileName + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_scriptid(\"" + scriptId + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_monitorid(\"" + monitorId + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.isEditScript(\"" + isEditScript + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.isSelenium(\"" + isSeleniumScript + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_screenshot_dc(\"" + isScreenShotDC + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_store_html(\"" + storeHTMLResponse + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_store_screenshot(\"" + storeTroubleScreenShot + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                LOG.log(Level.SEVERE, monitorId + " check the attributes :ssDc=>" + isScreenShotDC + " isWtareFallChart "
                                + isWaterFallChartRequired + " isHeaderrs " + isHeadersRequired);
                if (isWaterFallChartRequired) {
                        scriptBuf.append("driver.set_store_headers(\"" + isHeadersRequired + "\")");
                        scriptBuf.append(System.getProperty("line.separator"));
                        scriptBuf.append("driver.set_water_fall_chart(\"" + isWaterFallChartRequired + "\")");
                        scriptBuf.append(System.getProperty("line.separator"));
                }
                if (isConsoleErrorsEnabled) {
                        scriptBuf.append("driver.set_console_errors()");
                        scriptBuf.append(System.getProperty("line.separator"));
                }

                // Emitted with the flag's value; only the text with false can be replaced later by
                // the script's captureJSError line.
                scriptBuf.append("driver.captureJSError(\"" + captureJSErros + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.isTestPlay(\"" + isTestPlayBack + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_Current_Status(\"" + currentStatus + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                scriptBuf.append("driver.set_block_domains(\"" + pyEscape(blockDomains) + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                scriptBuf.append("driver.set_browser_version(\"" + browserVersion + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                scriptBuf.append("driver.set_user_agent(\"" + pyEscape(userAgent) + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                scriptBuf.append("driver.set_script_timeout(\"" + scriptTimeOut + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                // Marker lines, replaced after the script is read by collected set_pac_proxy,
                // set_proxy_details and set_auth_credentials calls or by nothing.
                String pacProxyHolder = "###Set_Pac_Proxy###";
                scriptBuf.append(pacProxyHolder);
                scriptBuf.append(System.getProperty("line.separator"));
                String proxyDetailsHolder = "###Proxy_Details###";
                scriptBuf.append(proxyDetailsHolder);
                scriptBuf.append(System.getProperty("line.separator"));
                String authStrPlaceHolder = "###AUTH_DETAILS###";
                scriptBuf.append(authStrPlaceHolder);
                scriptBuf.append(System.getProperty("line.separator"));
                // Both halves of resolution are escaped separately; a value without a comma throws
                // here, outside the try below.
                scriptBuf.append("driver.set_resolution(\"" + pyEscape(resolution.split(",")[0]) + "\", \"" + pyEscape(resolution.split(",")[1]) + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                if (ipType != 2) {
                        scriptBuf.append("driver.set_iptype(\"" + ipType + "\")");
                        scriptBuf.append(System.getProperty("line.separator"));
                }

                scriptBuf.append("driver.set_accept_untrusted_certificate(\"" + acceptUntrustedCertificates + "\")");
                scriptBuf.append(System.getProperty("line.separator"));
                if (browserType == 1) {
                        scriptBuf.append("driver.set_browser(\"firefox\")");
                } else if (browserType == 2) {
                        scriptBuf.append("driver.set_browser(\"chrome\")");
                }
                scriptBuf.append(System.getProperty("line.separator"));

                scriptBuf.append("driver.set_think_time(\"" + thinkTime + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                scriptBuf.append("driver.set_page_load_timeout(\"" + pageLoadTimeout + "\")");
                scriptBuf.append(System.getProperty("line.separator"));

                FileInputStream fstream = null;
                BufferedReader br = null;
                String scriptContent = null;
                String authContent = "";
                String proxyContent = "";
                String pacProxyContent = "";
                try {
                        boolean checkJsError = false;
                        boolean isEnableGeoLocation = false;
                        String jsLine = "";
                        String enableGeo = "";
                        boolean pageLoadVerificationAdded = false;
                        boolean isEncrypted = true;
                        boolean avoidAddingVerifyPage = false;
                        File file = new File(fileName);
                        // The file is opened only if it exists and its canonical path lies under
                        // the RealBrowser folder; otherwise fstream stays null, the read below
                        // throws, the catch runs and null is returned.
                        if (file.exists() && file.getCanonicalPath().startsWith(SERVER_DIR + "RealBrowser")) {
                                fstream = new FileInputStream(fileName);
                        }
                        boolean isProbe = ObjectHolder.isProbe();
                        // Key material: the numeric monitor id on non-probe agents, or 0 on probe
                        // agents, plus lastUpdatedTime and hostInfo; a non-numeric monitorId on a
                        // non-probe agent throws here.
                        AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter(!isProbe ? Long.parseLong(monitorId) : 0L, lastUpdatedTime,
                                        hostInfo, isProbe);

                        // The inner reader consumes the whole stream, so this loop normally runs
                        // once.
                        while (fstream.available() != 0) {
                                br = new BufferedReader(new InputStreamReader(fstream, Charset.forName("UTF-8")));

                                String line = "";
                                // Automatic screenshots apply to poll-now and test playback runs
                                // only.
                                boolean takeStepScreenhot = isPollNow || isTestPlayBack;
                                boolean includeScreenShotFunction = true;
                                boolean startPointInitiated = false;
                                String lastPerformedAction = "";
                                while ((line = br.readLine()) != null) {
                                        // A line starting with begin_step or update_intelligent
                                        // marks the file as plain text from that line on; earlier
                                        // lines go through decryption, and once switched off
                                        // decryption never resumes.
                                        if (!line.trim().isEmpty() && (line.startsWith("begin_step") || line.startsWith("update_intelligent"))) {
                                                isEncrypted = false;
                                        }
                                        if (!line.trim().isEmpty()) {
                                                if (isEncrypted) {
                                                        line = EncryptionUtil.getAESDecryptedValue(line, encrypter);
                                                }

                                                // a screenshot right after another screenshot is skipped
                                                if (line.indexOf("take_screenshot") != -1 && takeStepScreenhot && !lastPerformedAction.isEmpty()
                                                                && lastPerformedAction.indexOf("take_screenshot") != -1) {

                                                } else {
                                                        includeScreenShotFunction = true;
                                                        lastPerformedAction = line;
                                                        // A debug directive only switches logging on and is
                                                        // not passed to the driver.
                                                        if (line.startsWith("set_debug_print")) {
                                                                isDebugPrint = true;
                                                                continue;
                                                        } else {
                                                                // Each new step resets the page load check flag, so
                                                                // only the last step's check decides whether the
                                                                // closing checks are appended.
                                                                if (line.startsWith("begin_step")) {
                                                                        pageLoadVerificationAdded = false;
                                                                        startPointInitiated = true;
                                                                }
                                                                if (line.startsWith("avoid_verify_page")) {
                                                                        avoidAddingVerifyPage = true;
                                                                        continue;
                                                                }
                                                                if (line.startsWith("verify_page_load_status")) {
                                                                        pageLoadVerificationAdded = true;
                                                                }
                                                                // When the function name before the parenthesis
                                                                // appears in RBMUtility.functionsTobeIgnored, no
                                                                // automatic screenshot is added after the line.
                                                                if (line.indexOf("(") != -1
                                                                                && RBMUtility.functionsTobeIgnored.indexOf(line.substring(0, line.indexOf("("))) != -1) {
                                                                        includeScreenShotFunction = false;
                                                                }
                                                                // The script's own resolution line is dropped; the
                                                                // header's value from the field wins.
                                                                if (line.startsWith("set_resolution")) {
                                                                        continue;
                                                                } else if (line.startsWith("captureJSError")) {
                                                                        jsLine = line;
                                                                        checkJsError = true;
                                                                        continue;
                                                                } else if (line.startsWith("enable_geo_location")) {
                                                                        enableGeo = line;
                                                                        isEnableGeoLocation = true;
                                                                        continue;
                                                                } else if (line.startsWith("##Step:")) {
                                                                        String step_name = getStepName(line);
                                                                        line = "#begin(\"" + step_name + "\")";
                                                                } else if (line.startsWith("set_auth_credentials")) {
                                                                        // Collected with newline separators and written into
                                                                        // the auth placeholder instead of being emitted in
                                                                        // order.
                                                                        authContent += "driver." + line + "\n";
                                                                        continue;
                                                                } else if (line.startsWith("set_pac_proxy")) {
                                                                        pacProxyContent += "driver." + line + "\n";
                                                                        continue;
                                                                } else if (line.startsWith("set_proxy_details")) {
                                                                        proxyContent += "driver." + line + "\n";
                                                                        continue;
                                                                } else if (line.startsWith("set_page_load_timeout")) {
                                                                        int index = scriptBuf.indexOf("set_page_load_timeout");
                                                                        scriptBuf.replace(index, ("set_page_load_timeout(\"" + pageLoadTimeout + "\")").length() + index, line);
                                                                        continue;
                                                                }
                                                        }
                                                        scriptBuf.append("driver." + line);
                                                        scriptBuf.append(System.getProperty("line.separator"));
                                                        // Automatic screenshots start only after the first
                                                        // begin_step, so setup lines never get one.
                                                        if (takeStepScreenhot && startPointInitiated && includeScreenShotFunction) {
                                                                scriptBuf.append("driver.take_screenshot()");
                                                                scriptBuf.append(System.getProperty("line.separator"));
                                                                lastPerformedAction = "take_screenshot()";
                                                        }
                                                }
                                        }
                                }
                        }
                        // When the last step lacks verify_page_load_status, a wait and, unless
                        // avoid_verify_page was seen anywhere, a verification are appended.
                        if (!pageLoadVerificationAdded) {
                                scriptBuf.append("driver.wait_for_page_to_load()");
                                scriptBuf.append(System.getProperty("line.separator"));
                                if (!avoidAddingVerifyPage) {
                                        scriptBuf.append("driver.verify_page_load_status()");
                                        scriptBuf.append(System.getProperty("line.separator"));
                                }
                        }

                        // Every generated script ends by shutting the driver down.
                        scriptBuf.append("driver.shutdown()");
                        scriptContent = scriptBuf.toString();
                        /**** Global params replacing code ***/
                        try {
                                HashMap<String, String> globalParams = new HashMap<>();
                                // Each entry splits at its first colon. Example:
                                // user:alice_sep_pass:x:y maps ${user} to alice and ${pass} to
                                // x:y. An entry without a colon throws, and then no parameter is
                                // replaced at all.
                                String[] getGlobalParams = globalParam.split("_sep_");
                                for (int i = 0; i < getGlobalParams.length; i++) {
                                        globalParams.put("${" + getGlobalParams[i].substring(0, getGlobalParams[i].indexOf(":")) + "}",
                                                        pyEscape(getGlobalParams[i].substring(getGlobalParams[i].indexOf(":") + 1)));
                                }
                                if (!globalParams.isEmpty()) {
                                        LOG.log(Level.SEVERE, monitorId + " global params are not empty, going to replace in the script :");
                                        for (String globalKey : globalParams.keySet()) {
                                                // Replacement covers the whole script, header lines
                                                // included.
                                                scriptContent = scriptContent.replace(globalKey, globalParams.get(globalKey));
                                        }
                                }
                        } catch (Exception e) {
                                LOG.log(Level.SEVERE, monitorId + "RBMDataCollector(" + monitorId + ") Exception in handling the global params :" + Util.getStackTrace(e));
                        }
                        if (checkJsError) {
                                jsLine = "driver." + jsLine;
                                LOG.log(Level.SEVERE, monitorId + " jsError function " + jsLine);
                                // Replaces only the literal call with false, so a script line
                                // overrides the header only while captureJSErros is false.
                                scriptContent = scriptContent.replace("driver.captureJSError(\"false\")", jsLine);
                        }
                        if (isEnableGeoLocation) {
                                enableGeo = "driver." + enableGeo;
                                LOG.log(Level.SEVERE, monitorId + " Geo Location Function " + enableGeo);
                                scriptContent = scriptContent.replace("driver.enable_geo_location(\"false\")", enableGeo);
                        }
                        // Placeholders contain no regex metacharacters, and quoteReplacement keeps
                        // $ and backslashes in the inserted calls literal.
                        if (!authContent.isEmpty()) {
                                scriptContent = scriptContent.replaceAll(authStrPlaceHolder, Matcher.quoteReplacement(authContent));
                        } else {
                                scriptContent = scriptContent.replaceAll(authStrPlaceHolder, "");
                        }
                        // Precedence: set_pac_proxy lines from the script, then the proxyPacUrl
                        // field, then nothing.
                        if (!pacProxyContent.isEmpty()) {
                                scriptContent = scriptContent.replaceAll(pacProxyHolder, Matcher.quoteReplacement(pacProxyContent));
                        } else {
                                if (!proxyPacUrl.isEmpty()) {
                                        String proxyPacStr = "driver.set_pac_proxy(\"" + pyEscape(proxyPacUrl) + "\", \"" + pyEscape(setPacProxy) + "\")"
                                                        + System.getProperty("line.separator");
                                        scriptContent = scriptContent.replaceAll(pacProxyHolder, Matcher.quoteReplacement(proxyPacStr));
                                }
                        }
                        // Clears the marker when neither source supplied a PAC proxy.
                        scriptContent = scriptContent.replaceAll(pacProxyHolder, "");
                        if (!proxyContent.isEmpty()) {
                                scriptContent = scriptContent.replaceAll(proxyDetailsHolder, Matcher.quoteReplacement(proxyContent));
                        } else {
                                scriptContent = scriptContent.replaceAll(proxyDetailsHolder, "");
                        }
                        // The #begin markers become begin_step calls only when the script contains
                        // no begin_step at all.
                        if (scriptContent.indexOf("begin_step") == -1 && scriptContent.indexOf("#begin") != -1) {
                                scriptContent = scriptContent.replaceAll("#begin", "begin_step");
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        try {
                                // fstream is null when the file was never opened; that exception
                                // is printed and the null result stands.
                                fstream.close();
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
                return scriptContent;
        }

}
