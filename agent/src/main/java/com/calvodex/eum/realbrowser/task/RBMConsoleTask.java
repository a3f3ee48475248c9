/*
 * Periodically gathers agent counters kept as static fields in DataCollectionServlet,
 * RealBrowserDataCollector, AgentExecutor and Util, formats them as pipe-separated key:value
 * lines, and writes them to files two directory levels above eum.home. Each run reads the
 * counters, then swaps out or zeroes them so the next run covers only the following interval;
 * history lines are appended to the .txt stats files, and the two .metrics files are replaced with
 * a single snapshot. After the metrics it runs a docker status script if one is present, asks
 * DockerDriver to reconcile containers, starts a background deletion of old temp files at most
 * once a day, and logs per-interface network traffic from Linux sysfs counters once every 24
 * hours. Order matters: getBrowserMetrics and setTimeMetricsForRBM must read their inputs before
 * resetMetrics zeroes them.
 */
package com.calvodex.eum.realbrowser.task;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.servlets.DataCollectionServlet;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.NetworkStatisticsCollector;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.DockerDriver;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs on a Timer thread. The instance fields hold values parsed from metrics.prop on each run.
 * The static fields persist across instances, and some of them are shared with the cleanup worker
 * thread.
 */
public class RBMConsoleTask extends TimerTask {

    /**
     * Every output path sits two directory levels above the eum.home system property; if that
     * property is unset, the path starts with the text null. The .metrics files are overwritten on
     * each run, and the .txt files are appended to.
     */
    private static final String JSON_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "agent.metrics";
    private static final String BROWSER_JSON_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "browser.metrics";
    private static final String MONITOR_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "monitorStats.txt";
    private static final String EMPTY_RESPONSE_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "emptyResponseStats.txt";
    private static final String QUEUE_MANAGER_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "queueManagerStats.txt";
    private static final String DOCKER_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "dockerStats.txt";
    private static final String ERRORCODE_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "errorCodeStats.txt"; // no of errors happened
    private static final String BROWSER_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "browserStats.txt";
    private static final String TCP_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "tcpMetrics.txt";
    private static final String TIME_METRICS_RBM_STATS_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "rbmMetricRBMStarts.txt"; // rbm metrics

    // bandwidth usage logging file
    private static final String BANDWIDTH_USAGE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "bandwidth_usage.txt";


    // last time the temp dir cleanup finished, to run it once a day
    private static final AtomicLong lastCleanupCheckedTime = new AtomicLong(0L);

    // Task for fulfilling cleanup tasks (temp dir cleanup)
    private static ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    /**
     * Future of the last submitted cleanup task. It is volatile because
     * reinitCleanupExecutorService reassigns it and every timer run reads it. It is null until the
     * first cleanup is submitted, and null again after the executor is rebuilt.
     */
    private volatile static Future<?> cleanupTaskFuture = null;
    /**
     * Written by the cleanup thread when a task actually starts. The timer thread reads it to
     * judge whether a task that is still running has passed the one hour limit. It is -1 before
     * any task has started.
     */
    private static long tempCleanupExecutionStartTime = -1;

    private static int executionCounter = -1;


    /**
     * Called once per timer tick, in this order: reload file counters, format and write metrics,
     * reset counters, run the docker status script, reconcile containers, schedule temp cleanup,
     * log bandwidth. An exception while formatting skips both the writes and resetMetrics for that
     * run, so the counters keep accumulating into the next run.
     */
    @Override
    public void run() {
        try {
            if (executionCounter < 4) {
                executionCounter++;
            }
            // Loads and zeroes the counters in temp/metrics.prop before anything is formatted, so
            // the maxClient, port-bind and chrome counts logged below are the ones gathered since
            // the previous run.
            getMaxClientErrorCount();
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask:: " + e.getMessage());
        }
        try {

            EUMLog.log("REALBROWSERDC", "LinuxAgent metrics construction started " + System.currentTimeMillis() + " maxClientRBM " + maxClientRBMCount + " maxCleintWpa " + maxClientWPACount + " unableToBindToPortCount " + unabletobindportCount + " noOfRBMChromeDCCount " + noOfRBMChromeDCCount);
            // Starts at 1 and becomes 0 only when a fixed public hostname resolves to a non-empty
            // address. An UnknownHostException or any other failure leaves it at 1.
            int isNsLookupFailed = 1;
            try {
                InetAddress inetHost = InetAddress.getByName("site24x7.com");
                String hostAddress = inetHost.getHostAddress();

                if (hostAddress != null && !hostAddress.isEmpty()) {
                    isNsLookupFailed = 0;
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while nsLookup:: " + e.getMessage());
            }
            // A single line of key:value pairs joined by |. isRbmDown and isSubAgentDown carry the
            // 1 or 0 results of getAndCheckPort, which checks ports 9595 and 9999 unless the conf
            // files name other ports.
            String agentMetrics = "allDCCount:" + DataCollectionServlet.allDCCount + "|allAvgDCTime:" + DataCollectionServlet.allAvgDCTime + "|allFailureCount:" + DataCollectionServlet.allFailureCount + "|allDCQException:" + DataCollectionServlet.allDCQException + "|rcaDCCount:" + DataCollectionServlet.rcaDCCount + "|unableToBindPortCount:" + unabletobindportCount + "|isRbmDown:" + getAndCheckPort(9595) + "|isSubAgentDown:" + getAndCheckPort(9999) + "|isNSLookupFailed:" + isNsLookupFailed;

            // Each bucket is read as it stands and is zeroed later by resetMetrics, so the line
            // holds counts for this interval only.
            String tcpMetrics = "time:" + System.currentTimeMillis() +
                    "|tcpLessThan5s:" + DataCollectionServlet.tcpLessThan5s +
                    "|tcpBetween5And10s:" + DataCollectionServlet.tcpLessThan10s +
                    "|tcpBetween10And15s:" + DataCollectionServlet.tcpLessThan15s +
                    "|tcpBetween15And20s:" + DataCollectionServlet.tcpLessThan20s +
                    "|tcpBetween20And30s:" + DataCollectionServlet.tcpLessThan30s +
                    "|tcpBetween30And40s:" + DataCollectionServlet.tcpLessThan40s +
                    "|tcpBetween40And50s:" + DataCollectionServlet.tcpLessThan50s +
                    "|tcpBetween50And60s:" + DataCollectionServlet.tcpLessThan60s +
                    "|tcpGreaterThan60s:" + DataCollectionServlet.tcpGreaterThan60s;

            long homePageFailurePercent = 0;
            // Guarded so that an interval with no homepage DCs reports 0. Integer arithmetic
            // truncates: 3 failures in 40 DCs gives 300 / 40 = 7.
            if (DataCollectionServlet.homepageDCCount > 0) {
                homePageFailurePercent = (DataCollectionServlet.homepageFailureCount * 100) / DataCollectionServlet.homepageDCCount;
            }

            // Counts paired with average times; each timeX value is an integer division of the
            // interval's total time by its count.
            StringBuilder monitorStats = new StringBuilder("dcTime:" + System.currentTimeMillis());
            monitorStats.append("|allDCCount:").append(DataCollectionServlet.allDCCount);
            monitorStats.append("|allDCTime:").append(DataCollectionServlet.allAvgDCTime);

            monitorStats.append("|rcaCount:").append(DataCollectionServlet.rcaDCCount);
            monitorStats.append("|countURL:").append(DataCollectionServlet.dcCountURL);
            // resetMetrics sets each of these counts back to 1 rather than 0, so after a reset the
            // divisor is non-zero even in an interval with no URL checks, and the quotient is then
            // the total, 0.
            monitorStats.append("|timeURL:").append(DataCollectionServlet.dcTotalTimeURL / DataCollectionServlet.dcCountURL);

            monitorStats.append("|countPORT:").append(DataCollectionServlet.dcCountPORT);
            monitorStats.append("|timePORT:").append(DataCollectionServlet.dcTotalTimePORT / DataCollectionServlet.dcCountPORT);

            monitorStats.append("|countPING:").append(DataCollectionServlet.dcCountPING);
            monitorStats.append("|timePING:").append(DataCollectionServlet.dcTotalTimePING / DataCollectionServlet.dcCountPING);

            monitorStats.append("|countDNS:").append(DataCollectionServlet.dcCountDNS);
            monitorStats.append("|timeDNS:").append(DataCollectionServlet.dcTotalTimeDNS / DataCollectionServlet.dcCountDNS);

            monitorStats.append("|countWPA:").append(DataCollectionServlet.homepageDCCount);
            monitorStats.append("|timeWPA:").append(DataCollectionServlet.avgHomepageTime);

            monitorStats.append("|countRBM:").append(DataCollectionServlet.realBrowserDCCount);
            monitorStats.append("|timeRBM:").append(DataCollectionServlet.avgRealBrowserTime);
            monitorStats.append("|countPUPSS:").append(DataCollectionServlet.dcCountPupScreenshot);
            monitorStats.append("|timePUPSS:").append(DataCollectionServlet.dcTotalTimePupScreenshot / DataCollectionServlet.dcCountPupScreenshot);
            // These atomics are read here with get or longValue and cleared in resetMetrics with
            // set(0).
            monitorStats.append("|mtrBufOvrFlowCt:").append(DataCollectionServlet.mtrBufferOverflowCt.longValue());
            monitorStats.append("|AsyncDcCount:").append(DataCollectionServlet.allAsyncDCCount.get());
            monitorStats.append("|AsyncRCACount:").append(DataCollectionServlet.allAsyncRCACount.get());
            // Read here before setTimeMetricsForRBM adds the same values into its hourly totals,
            // and before resetMetrics zeroes them.
            monitorStats.append("|queueWaitTimeRBM:").append(RealBrowserDataCollector.queueWaitTimeRBM.get());
            monitorStats.append("|queueWaitTimeWPA:").append(RealBrowserDataCollector.queueWaitTimeWPA.get());

            // Per-type empty response counts for this interval; resetMetrics zeroes all of them.
            StringBuilder emptyResponseStats = new StringBuilder("EmptyResponseStat:collectionTime:" + System.currentTimeMillis());
            emptyResponseStats.append("|Count:").append(DataCollectionServlet.emptyResponseCountTotal);
            emptyResponseStats.append("|URL:").append(DataCollectionServlet.emptyResponseCountURL);
            emptyResponseStats.append("|PORT:").append(DataCollectionServlet.emptyResponseCountPORT);
            emptyResponseStats.append("|DNS:").append(DataCollectionServlet.emptyResponseCountDNS);
            emptyResponseStats.append("|PING:").append(DataCollectionServlet.emptyResponseCountPING);
            emptyResponseStats.append("|WPA:").append(DataCollectionServlet.emptyResponseCountHOMEPAGE);
            emptyResponseStats.append("|RBM:").append(DataCollectionServlet.emptyResponseCountREALBROWSER);


            // The collector's AtomicInteger fields are printed through toString. resetMetrics
            // replaces each one with a new zeroed AtomicInteger.
            StringBuilder queueStats = new StringBuilder("dcTime:" + System.currentTimeMillis());
            queueStats.append("|cumulativeWaitTimeBelow20Sec:").append(RealBrowserDataCollector.cumulativeWaitTimeBelow20Sec);
            queueStats.append("|cumulativeWaitTimeAbove20Sec:").append(RealBrowserDataCollector.cumulativeWaitTimeAbove20sec);
            queueStats.append("|noOfInstanceA20sec:").append(RealBrowserDataCollector.noOdInstanceA20sec);
            queueStats.append("|noOfnstanceB20sec:").append(RealBrowserDataCollector.noOdInstanceB20sec);
            queueStats.append("|noOfCrashes:").append(RealBrowserDataCollector.noOfCrashes);
            queueStats.append("|firefoxCountInvolvedInCrash:").append(RealBrowserDataCollector.firefoxCountInvolvedInCrash);
            queueStats.append("|ChromeCountInvolvedInCrash:").append(RealBrowserDataCollector.chromeCountInvolvedInCrash);
            queueStats.append("|changeDockerFlowDC:").append(RealBrowserDataCollector.changeDockerDC);
            queueStats.append("|changeDockerFlowContainers:").append(RealBrowserDataCollector.changeDockerCreated);

            // Per-browser request, success and failure counts. totalBrowserDCCount is the sum of
            // the homepage and real browser DC counts.
            String browserMetrics = "homepageAvgDCTime:" + DataCollectionServlet.avgHomepageTime + "|realBrowserAvgDCTime:" + DataCollectionServlet.avgRealBrowserTime + "|totalBrowserDCCount:" + (DataCollectionServlet.homepageDCCount + DataCollectionServlet.realBrowserDCCount) + "|homepageDCCount:" + DataCollectionServlet.homepageDCCount + "|realBrowserDCCount:" + DataCollectionServlet.realBrowserDCCount + "|noOfRBMFirefoxRequest:" + RealBrowserDataCollector.noOfRBMFirefoxRequest + "|noOfRBMChromeRequest:" + RealBrowserDataCollector.noOfRBMChromeRequest + "|noOfRBMFirefoxSuccessfulDC:" + RealBrowserDataCollector.noOfRBMFirefoxSuccessfulDC + "|noOfRBMChromeSuccessfulDC:" + RealBrowserDataCollector.noOfRBMChromeSuccessfulDC + "|realBrowserChromeMonitorCount:" + noOfRBMChromeDCCount + "|homepageFailureCount:" + DataCollectionServlet.homepageFailureCount + "|realBrowserFirefoxFailureCount:" + DataCollectionServlet.realBrowserFailureCount + "|realBrowserChromeFailureCount:" + DataCollectionServlet.realBrowserChromeFailureCount + "|homepageDCQException:" + DataCollectionServlet.homepageDCQException + "|unableToBindPortCount:" + unabletobindportCount + "|realBrowserDCQException:" + DataCollectionServlet.realBrowserDCQException + "|fireFoxInstanceErrors:" + DataCollectionServlet.firefoxInstanceErrorCount + "|rbmMaxClientCountExp:" + maxClientRBMCount + "|homepageFailurePercent:" + homePageFailurePercent + "|wpaMaxClientCountExp:" + maxClientWPACount +
                    "|numberOfSuccessfulBrowserSwitches:" + RealBrowserDataCollector.numberOfSuccessfulBrowserSwitches +
                    "|numberOfBrowserSwitches:" + RealBrowserDataCollector.numberOfBrowserSwitches;
            // isJavaAgent is recomputed on every run, so resetMetrics clears the QueueManager
            // counters only in runs that appended them here.
            String javaAgent = System.getProperty("javaagent");
            isJavaAgent = false;
            if (javaAgent != null && javaAgent.equals("true")) {
                browserMetrics = browserMetrics + "|realBrowserAgentStartCount:" + QueueManager.getInstance().noOfTimesRealBrowserStart + "|noOfUrlSceenShotData:" + QueueManager.getInstance().noOfUrlSceenShotData;
                isJavaAgent = true;
            }
            try {
                String monitorLevelInfo = "";
                // Sums across all monitor types, used to build one overall ROM average.
                Long totalROMCumulativeDCTime = 0l;
                int totalROMCumulativeTaskCount = 0;

                // Each entry pairs a monitor type with its cumulative DC time. The matching task
                // count is looked up by the same key in the parallel monitorTypeTaskCount map.
                for (Map.Entry<String, Long> entry : AgentExecutor.monitorTypeCummulativeDCTime.entrySet()) {
                    String monitorType = entry.getKey();

                    totalROMCumulativeDCTime += entry.getValue();
                    totalROMCumulativeTaskCount += AgentExecutor.monitorTypeTaskCount.get(monitorType);

                    // monitorLevelInfo goes only to the log, not to the metrics files; the one
                    // place it affects the output is deciding whether the ROM totals are appended.
                    monitorLevelInfo = monitorLevelInfo + "|" + monitorType + "cumulativeDCTime:" + entry.getValue() + "|" + monitorType + "DCCount:" + AgentExecutor.monitorTypeTaskCount.get(monitorType);
                }

                if (!monitorLevelInfo.isEmpty()) {
                    // Appended only when at least one monitor type was seen. Example: cumulative
                    // times 8000 and 4000 with counts 5 and 3 give 12000 / 8 = 1500, with
                    // romDCCount 8.
                    agentMetrics = agentMetrics + "|romAvgDCTime:" + (totalROMCumulativeDCTime / totalROMCumulativeTaskCount) + "|romDCCount:" + totalROMCumulativeTaskCount;
                }

                // Both maps are cleared only after they are read, so the next run aggregates only
                // new tasks. If this block throws earlier, the clear is skipped and the totals
                // carry over into the next run.
                AgentExecutor.monitorTypeCummulativeDCTime.clear();
                AgentExecutor.monitorTypeTaskCount.clear();

                EUMLog.log("REALBROWSERDC", " Monitor Level Info including cumulative DC time and task count " + monitorLevelInfo);
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while getting monitorTypeDataCollection Avg time " + e.getMessage());
            }
            //          Error code related stats
            String errorCodeMetrics = "";
            // One timestamp string shared by every error and docker line of this run, so all rows
            // of one interval carry the same dcTime.
            String currentTime = "" + System.currentTimeMillis();
            try {
                // The live map is swapped out first and then copied, so each run reports only the
                // errors recorded since the previous run.
                ConcurrentHashMap<String, AtomicLong> previousErrorCodeStatsMap = DataCollectionServlet.errorCodeStatsMap;
                DataCollectionServlet.errorCodeStatsMap = new ConcurrentHashMap<>();
                // Iterating this copy keeps the loop over a fixed set of keys.
                ConcurrentHashMap<String, AtomicLong> errorCodeStatsMap = new ConcurrentHashMap<>(previousErrorCodeStatsMap);
                Set<String> keySet = errorCodeStatsMap.keySet();

                for (String key : keySet) {
                    // A key is split into monitor type, error code, browser type and browser
                    // version, so it needs at least four underscore-separated parts. A shorter key
                    // throws; the catch below logs it, and only the lines built before that key
                    // are kept.
                    String[] keys = key.split("_");

                    Long count = errorCodeStatsMap.get(key).get();
                    errorCodeMetrics = errorCodeMetrics + "dcTime:" + currentTime + "|monitorType:" + keys[0] + "|errorCode:" + keys[1] + "|browserType:" + keys[2] + "|browserVersion:" + keys[3] + "|count:" + count + "\n";
                }

            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while getting monitorTypeDataCollection Avg time " + e.getMessage());
            }
            //          docker related stats
            String dockerMetrics = "";
            try {
                // Same swap as getBrowserMetrics, so each run reports only the docker timings
                // recorded since the previous run.
                ConcurrentHashMap<String, AtomicLong> dockerStatsMap = Util.dockerStatsMap;
                Util.dockerStatsMap = new ConcurrentHashMap<>();
                Set<String> keySet = dockerStatsMap.keySet();
                Set<String> browserKeySet = new HashSet<>();

                // First pass: keys look like type_browser_version_metric, and dropping the metric
                // part collects each distinct browser combination once. Example: X_B_V_allDCCount
                // and X_B_V_totalDockerStartTime both reduce to X_B_V.
                for (String key : keySet) {
                    String[] keyPairs = key.split("_");

                    // Only the first three parts are joined back, so the set holds one entry per
                    // monitor type, browser type and version.
                    String currentKey = keyPairs[0] + "_" + keyPairs[1] + "_" + keyPairs[2];
                    browserKeySet.add(currentKey);
                }

                for (String key : browserKeySet) {
                    String[] keyPairs = key.split("_");

                    // Each combination is expected to have all three metric keys. If one is
                    // missing, get returns null, the call throws, and only the lines built so far
                    // are kept.
                    Long dcCount = dockerStatsMap.get(key + "_allDCCount").get();
                    Long avgDockerStartTime = dockerStatsMap.get(key + "_totalDockerStartTime").get();
                    Long avgBrowserStartTime = dockerStatsMap.get(key + "_totalBrowserStartTime").get();
                    // The DC time does not come from the docker map. It is the servlet's overall
                    // real browser or homepage average, chosen by whether the monitor type is
                    // exactly REALBROWSER.
                    float avgDCTime = keyPairs[0].equals("REALBROWSER") ? DataCollectionServlet.avgRealBrowserTime : DataCollectionServlet.avgHomepageTime;

                    dockerMetrics = dockerMetrics + "dcTime:" + currentTime + "|monitorType:" + keyPairs[0] + "|browserType:" + keyPairs[1] + "|browserVersion:" + keyPairs[2] + "|allDCCount:" + dcCount + "|avgDockerStartTime:" + avgDockerStartTime + "|avgBrowserStartTime:" + avgBrowserStartTime + "|avgDCTime:" + avgDCTime + "\n";
                }

            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while trying to process docker related metrics" + e);
            }
            // Both calls must come before resetMetrics, which zeroes the RealBrowserDataCollector
            // counters and maps they read.
            String browserStats = getBrowserMetrics();
            String timeMetricsForRBM = setTimeMetricsForRBM();
            resetMetrics();

            // Each stats file gets one line, or a block of lines, per run. Empty strings write
            // nothing, such as a run with no docker or error entries.
            checkAndAppendData(monitorStats.toString(), MONITOR_STATS_FILE);
            checkAndAppendData(queueStats.toString(), QUEUE_MANAGER_STATS_FILE);
            checkAndAppendData(emptyResponseStats.toString(), EMPTY_RESPONSE_STATS_FILE);
            checkAndAppendData(dockerMetrics.toString(), DOCKER_STATS_FILE);
            checkAndAppendData(errorCodeMetrics.toString(), ERRORCODE_STATS_FILE);
            checkAndAppendData(browserStats, BROWSER_STATS_FILE);
            checkAndAppendData(tcpMetrics, TCP_STATS_FILE);
            checkAndAppendData(timeMetricsForRBM, TIME_METRICS_RBM_STATS_FILE);
            // The two .metrics files are replaced rather than appended to, so each holds only this
            // run's snapshot.
            checkAndWriteJson(agentMetrics, JSON_FILE);
            checkAndWriteJson(browserMetrics, BROWSER_JSON_FILE);
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask for LinuxAgentMetrics:: " + e.getMessage());
        }

        try {
            // Optional step: it runs only when this script exists under the scripts directory of
            // eum.home.
            String dockerStatusScript = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "dockerStatusChecker.sh";
            File dockerStatusScriptFile = new File(dockerStatusScript);
            if (dockerStatusScriptFile.exists()) {
                int containerCount = DockerDriver.getMaxContainerCount();

                // Arguments in order: eum.home, WPA pool size, RBM pool size, thread pool size,
                // and the maximum container count from DockerDriver.
                String[] command = new String[]{dockerStatusScript, System.getProperty("eum.home"), "" + QueueManager.getWpaPoolSize(), "" + QueueManager.getRbmPoolSize(), "" + QueueManager.getThreadPoolSize(), "" + containerCount};
                CmdExecutor cmdExe = new CmdExecutor(command, false, System.currentTimeMillis(), true);
                cmdExe.useBashScript();
                cmdExe.executeTask();
            }

        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask for LinuxAgentMetrics:: " + e.getMessage());
        }

        // to reconcile containers
        try {
            // Kept in its own try block so that a reconcile failure still lets the cleanup and
            // bandwidth steps run.
            DockerDriver.reconcileContainers();
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running docker reconciliation:: " + e.getMessage());
        }

        // to trigger cleanup task
        triggerTempFileCleanup();

        // to log usage
        logBandwidthUsage();
    }



    /**
     * Set in run only when the javaagent system property is exactly true; read by resetMetrics.
     */
    private boolean isJavaAgent = false;
    /**
     * These four are loaded from temp/metrics.prop by getMaxClientErrorCount on each run.
     * resetMetrics zeroes all of them except unabletobindportCount.
     */
    public int maxClientWPACount = 0;
    public int maxClientRBMCount = 0;
    public int unabletobindportCount = 0;
    public int noOfRBMChromeDCCount = 0;

    /**
     * Reads four counters from eum.home/temp/metrics.prop into the fields above, then writes the
     * file back with those four keys set to 0, so the next run sees only counts added in between.
     * Other keys are loaded and written back unchanged. maxClWpa and maxClRBM have no fallback: if
     * either is missing, Integer.parseInt(null) throws, the catch logs it, and the zeroing write
     * is skipped. If the file is absent or empty, it is created holding the four zeros.
     */
    private void getMaxClientErrorCount() {

        File file;
        Properties props = new Properties();
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            file = new File(System.getProperty("eum.home") + File.separator + "temp" + File.separator + "metrics.prop");
            if (file.exists() && file.length() > 0) {
                fileInputStream = new FileInputStream(file);
                props.load(fileInputStream);
                maxClientWPACount = Integer.parseInt(props.getProperty("maxClWpa"));
                maxClientRBMCount = Integer.parseInt(props.getProperty("maxClRBM"));
                unabletobindportCount = Integer.parseInt(Util.getProperty(props, "unableTobindPortCount", "0"));
                noOfRBMChromeDCCount = Integer.parseInt(Util.getProperty(props, "noOfRBMChromeDCCount", "0"));
                try {
                    fileInputStream.close();
                } catch (Exception e1) {
                    EUMLog.log("REALBROWSERDC", " Exception while closing the metrics file in console task ");
                }
            }
            // Opening with FileOutputStream truncates the file, so the store below rewrites all of
            // it from props.
            fileOutputStream = new FileOutputStream(file);
            props.put("maxClWpa", "0");
            props.put("maxClRBM", "0");
            props.put("unableTobindPortCount", "0");
            props.put("noOfRBMChromeDCCount", "0");
            props.store(fileOutputStream, null);
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while getttig maxClient CountMetrics:: " + e.getMessage());
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", Util.getStackTrace(e));
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", Util.getStackTrace(e));
            }
        }
    }

    /**
     * Replaces filename with metrics. An existing regular file is deleted first and rewritten only
     * if the delete succeeded; a path with no file is written directly. Null or empty metrics
     * leave the file untouched.
     */
    private void checkAndWriteJson(String metrics, String filename) {

        File jsonFile = null;
        boolean isFileDeleted = false;
        if (metrics != null && !metrics.isEmpty()) {
            try {
                EUMLog.log("REALBROWSERDC", "Json Object for linux agent consturcted ::" + metrics + " will be written in " + JSON_FILE);
                jsonFile = new File(filename);
                if (jsonFile.exists() && !jsonFile.isDirectory()) {
                    isFileDeleted = jsonFile.delete();
                    EUMLog.log("REALBROWSERDC", "isJsonFileDeleted? " + isFileDeleted);
                    writeJsonFile(metrics, isFileDeleted, jsonFile);
                } else {
                    writeJsonFile(metrics, true, jsonFile);
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while jsonFile file check : " + Util.getStackTrace(e));
            }
        }

    }

    /**
     * Writes metrics as the whole file content only when isFileDeleted is true; otherwise the
     * previous file stays and a log line records that. Failures are logged, not thrown. Closing
     * the BufferedWriter in finally flushes it and closes the underlying FileWriter.
     */
    private void writeJsonFile(String metrics, boolean isFileDeleted, File jsonFile) {
        FileWriter fstream;
        BufferedWriter out;
        try {
            if (isFileDeleted) {
                fstream = new FileWriter(jsonFile);
                out = new BufferedWriter(fstream);
                try {
                    out.write(metrics);
                    EUMLog.log("REALBROWSERDC", "JsonFile created?: " + jsonFile.exists());
                } finally {
                    out.close();
                }
            } else {
                EUMLog.log("REALBROWSERDC", "Could not delete the old JSONFILE, so not creating a new one");
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while storing jsonFile : " + Util.getStackTrace(e));
        }
    }

    /**
     * Returns 1 or 0 according to Util.checkPort for the configured port. 9999 selects
     * conf/urlsubagent.conf and its subagent.port; any other value selects conf/geckoprops.conf
     * and its realBrowserPort. If the file is missing or empty, the argument itself is checked.
     * Any exception returns 1, including a missing property that makes Integer.parseInt(null)
     * throw.
     */
    public int getAndCheckPort(int subAgentPort) {
        EUMLog.log("REALBROWSERDC", "Port check is for " + subAgentPort);
        FileInputStream fileInputStream = null;
        String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator;
        if (subAgentPort == 9999) {
            filePath = filePath + "urlsubagent.conf";
        } else {
            filePath = filePath + "geckoprops.conf";
        }
        File file = new File(filePath);
        try {
            if (file.exists() && file.length() > 0) {
                fileInputStream = new FileInputStream(file);
                Properties props = new Properties();
                props.load(fileInputStream);
                String port_str = String.valueOf(subAgentPort);
                if (subAgentPort == 9999) {
                    port_str = props.getProperty("subagent.port");
                    EUMLog.log("REALBROWSERDC", "subagent.port is " + port_str);
                } else {
                    port_str = props.getProperty("realBrowserPort");
                    EUMLog.log("REALBROWSERDC", "realBrowserPort is " + port_str);
                }
                // The argument is overwritten here. So the catch logs the configured port if
                // parsing succeeded before the failure, and the original argument otherwise.
                subAgentPort = Integer.parseInt(port_str);
            }
            boolean checkPort = Util.checkPort(subAgentPort);
            if (checkPort) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "exception while getting the port ...! sending " + subAgentPort + " as default");
            return 1;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                EUMLog.log("REALBROWSERDC", "Error in Handling the closing input Stream ...!");
            }
        }
    }

    /**
     * Appends metrics plus a newline to filename, creating the file if needed. Null or empty
     * metrics are ignored, and close failures are swallowed.
     */
    private void checkAndAppendData(String metrics, String filename) {

        if (metrics != null && !metrics.isEmpty()) {
            FileWriter fr = null;
            Calendar currentTime = Calendar.getInstance();
            try {
                // Daily rotation: any run between 01:00 and 01:09 local time deletes the file
                // before appending, so the file restarts with that run's line. If two runs fall in
                // that window, each one deletes the file again, and only the last run's lines
                // remain.
                if (currentTime.get(Calendar.HOUR_OF_DAY) == 1 && currentTime.get(Calendar.MINUTE) < 10) {
                    File metricsFile = new File(filename);
                    if (metricsFile.exists()) {
                        metricsFile.delete();
                    }
                }
                File metricsFile = new File(filename);
                fr = new FileWriter(metricsFile, true);
                fr.write(metrics + "\n");
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while jsonFile file check : " + Util.getStackTrace(e));
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Builds one line per monitor type, browser type and version key from
     * RealBrowserDataCollector.browserStatsMap. Each value map must hold count, responseTime and
     * waitTime. The averages are integer divisions: responseTime 9000 with count 3 gives 3000. Any
     * exception, such as a missing entry or a key with fewer than three parts, returns an empty
     * string, and the swapped-out data for this interval is not reported.
     */
    private String getBrowserMetrics() {
        String browserStats = "";
        try {

            // The live map is replaced with an empty one and this run reports from the old one. The
            // next interval starts from nothing.
            ConcurrentHashMap<String, HashMap<String, Long>> browserStatsMap = RealBrowserDataCollector.browserStatsMap;
            RealBrowserDataCollector.browserStatsMap = new ConcurrentHashMap<>();
            Set<String> keySet = browserStatsMap.keySet();
            String currentTime = "" + System.currentTimeMillis();

            for (String key : keySet) {
                String[] keys = key.split("_");
                HashMap<String, Long> values = browserStatsMap.get(key);
                browserStats = browserStats + "dcTime:" + currentTime + "|monitorType:" + keys[0] + "|browserType:" + keys[1] + "|browserVersion:" + keys[2] +
                        "|count:" + values.get("count") + "|avgResponseTime:" + (values.get("responseTime") / values.get("count")) + "|avgWaitTime:" + (values.get("waitTime") / values.get("count")) + "\n";
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "Exception while running RBMConsoleTask for BrowsserStats:: " + e.getMessage());
            browserStats = "";
        }
        return browserStats;
    }

    /**
     * Zeroes every per-interval counter that run reads, so the next run reports only new activity.
     * It must be called after all readers, including getBrowserMetrics and setTimeMetricsForRBM,
     * have taken their values.
     */
    private void resetMetrics() {

        // DC related metrics
        DataCollectionServlet.allDCCount = 0;
        DataCollectionServlet.allCummulativeTime = 0;
        DataCollectionServlet.allAvgDCTime = 0;
        DataCollectionServlet.allFailureCount = 0;

        DataCollectionServlet.homepageDCCount = 0;
        DataCollectionServlet.homepageCummulativeTime = 0;
        DataCollectionServlet.avgHomepageTime = 0;
        DataCollectionServlet.homepageFailureCount = 0;

        DataCollectionServlet.realBrowserDCCount = 0;
        DataCollectionServlet.realBrowserCummulativeTime = 0;
        DataCollectionServlet.avgRealBrowserTime = 0;
        DataCollectionServlet.realBrowserFailureCount = 0; // Firefox DC failure count
        DataCollectionServlet.realBrowserChromeFailureCount = 0; // Chrome DC failure count

        DataCollectionServlet.allDCQException = 0;
        DataCollectionServlet.homepageDCQException = 0;
        DataCollectionServlet.realBrowserDCQException = 0;
        DataCollectionServlet.firefoxInstanceErrorCount = 0;

        DataCollectionServlet.rcaDCCount = 0;
        DataCollectionServlet.mtrBufferOverflowCt.set(0);
        DataCollectionServlet.allAsyncDCCount.set(0);
        DataCollectionServlet.allAsyncRCACount.set(0);

        maxClientRBMCount = 0;
        maxClientWPACount = 0;
        noOfRBMChromeDCCount = 0;

        // Counts restart at 1, not 0, because run divides each total by its count. The first
        // report after a reset with no new checks therefore shows count 1 and time 0.
        DataCollectionServlet.dcCountURL = 1;
        DataCollectionServlet.dcTotalTimeURL = 0;
        DataCollectionServlet.dcCountPORT = 1;
        DataCollectionServlet.dcTotalTimePORT = 0;
        DataCollectionServlet.dcCountPING = 1;
        DataCollectionServlet.dcTotalTimePING = 0;
        DataCollectionServlet.dcCountDNS = 1;
        DataCollectionServlet.dcTotalTimeDNS = 0;
        DataCollectionServlet.dcCountPupScreenshot = 1;
        DataCollectionServlet.dcTotalTimePupScreenshot = 0;

        // The GRPC counters are replaced with new AtomicLong objects rather than set, starting
        // from the same values of 1 and 0.
        DataCollectionServlet.dcCountGRPC = new AtomicLong(1);
        DataCollectionServlet.dcTotalTimeGRPC = new AtomicLong(0);
        DataCollectionServlet.mtrBufferOverflowCt.set(0);
        // queue related metrics
        RealBrowserDataCollector.noOfRBMFirefoxRequest = new AtomicInteger();
        // Replaced with new zeroed AtomicInteger objects rather than set in place.
        RealBrowserDataCollector.noOfRBMChromeRequest = new AtomicInteger();
        RealBrowserDataCollector.noOfRBMFirefoxSuccessfulDC = new AtomicInteger();
        RealBrowserDataCollector.noOfRBMChromeSuccessfulDC = new AtomicInteger();

        RealBrowserDataCollector.cumulativeWaitTimeBelow20Sec = new AtomicInteger();
        RealBrowserDataCollector.cumulativeWaitTimeAbove20sec = new AtomicInteger();
        RealBrowserDataCollector.noOdInstanceB20sec = new AtomicInteger();
        RealBrowserDataCollector.noOdInstanceA20sec = new AtomicInteger();
        RealBrowserDataCollector.noOfCrashes = new AtomicInteger();
        RealBrowserDataCollector.firefoxCountInvolvedInCrash = new AtomicInteger();
        RealBrowserDataCollector.chromeCountInvolvedInCrash = new AtomicInteger();
        RealBrowserDataCollector.changeDockerDC = new AtomicInteger();
        RealBrowserDataCollector.changeDockerCreated = new AtomicInteger();

        // queue and docker wait metrics for homepage and RBM
        RealBrowserDataCollector.queueWaitTimeRBM.set(0);
        // These per-interval sums were already added into the hourly accumulators by
        // setTimeMetricsForRBM earlier in this run.
        RealBrowserDataCollector.queueWaitTimeWPA.set(0);
        RealBrowserDataCollector.homepageQueueDCCount.set(0);
        RealBrowserDataCollector.realBrowserQueueDCCount.set(0);

        RealBrowserDataCollector.numberOfSuccessfulBrowserSwitches = new AtomicInteger();
        RealBrowserDataCollector.numberOfBrowserSwitches = new AtomicInteger();

        RealBrowserDataCollector.browserWaitTimeRBM.set(0);
        RealBrowserDataCollector.dockerWaitTimeRBM.set(0);
        RealBrowserDataCollector.browserWaitTimeWPA.set(0);
        RealBrowserDataCollector.dockerWaitTimeWPA.set(0);
        RealBrowserDataCollector.homepageDockerBrowserDCCount.set(0);
        RealBrowserDataCollector.realBrowserDockerBrowserDCCount.set(0);

        DataCollectionServlet.emptyResponseCountTotal = 0;
        DataCollectionServlet.emptyResponseCountURL = 0;
        DataCollectionServlet.emptyResponseCountPORT = 0;
        DataCollectionServlet.emptyResponseCountPING = 0;
        DataCollectionServlet.emptyResponseCountDNS = 0;
        DataCollectionServlet.emptyResponseCountHOMEPAGE = 0;
        DataCollectionServlet.emptyResponseCountREALBROWSER = 0;


        DataCollectionServlet.tcpLessThan5s = 0;
        DataCollectionServlet.tcpLessThan10s = 0;
        DataCollectionServlet.tcpLessThan15s = 0;
        DataCollectionServlet.tcpLessThan20s = 0;
        DataCollectionServlet.tcpLessThan30s = 0;
        DataCollectionServlet.tcpLessThan40s = 0;
        DataCollectionServlet.tcpLessThan50s = 0;
        DataCollectionServlet.tcpLessThan60s = 0;
        DataCollectionServlet.tcpGreaterThan60s = 0;

        // Cleared only when this run added them to browserMetrics.
        if (isJavaAgent) {
            QueueManager.getInstance().noOfTimesRealBrowserStart = 0;
            QueueManager.getInstance().noOfUrlSceenShotData = 0;
        }

    }

    /**
     * Time the hourly averages were last recomputed. The starting value of 0 makes the first run
     * compute them immediately.
     */
    private static AtomicLong lastTimeMetricsChangedTime = new AtomicLong(0L);
    /**
     * Hourly accumulators. Each run adds the matching RealBrowserDataCollector interval value, and
     * they are zeroed after each hourly average. They share names with collector fields but are
     * separate static objects in this class, shared by every instance.
     */
    public static AtomicLong queueWaitTimeRBM = new AtomicLong();
    public static AtomicInteger realBrowserQueueDCCount = new AtomicInteger();
    public static AtomicLong queueWaitTimeWPA = new AtomicLong();
    public static AtomicInteger homepageQueueDCCount = new AtomicInteger();
    public static AtomicLong browserWaitTimeRBM = new AtomicLong();
    public static AtomicLong dockerWaitTimeRBM = new AtomicLong();
    public static AtomicLong browserWaitTimeWPA = new AtomicLong();
    public static AtomicLong dockerWaitTimeWPA = new AtomicLong();
    public static AtomicLong homepageDockerBrowserDCCount = new AtomicLong();
    public static AtomicLong realBrowserDockerBrowserDCCount = new AtomicLong();

    /**
     * Folds this interval's queue, browser and docker wait times and counts into the hourly
     * accumulators. Once more than an hour has passed since the last recompute, it stores averages
     * in RealBrowserDataCollector's avg fields, using -1 where a count is 0, and zeroes the
     * accumulators. It returns a line with the current averages on every run, so the same values
     * repeat until the next hourly update.
     */
    private String setTimeMetricsForRBM() {

        long now = System.currentTimeMillis();

        queueWaitTimeRBM.addAndGet(RealBrowserDataCollector.queueWaitTimeRBM.get());
        realBrowserQueueDCCount.addAndGet(RealBrowserDataCollector.realBrowserQueueDCCount.get());
        queueWaitTimeWPA.addAndGet(RealBrowserDataCollector.queueWaitTimeWPA.get());
        homepageQueueDCCount.addAndGet(RealBrowserDataCollector.homepageQueueDCCount.get());

        browserWaitTimeRBM.addAndGet(RealBrowserDataCollector.browserWaitTimeRBM.get());
        dockerWaitTimeRBM.addAndGet(RealBrowserDataCollector.dockerWaitTimeRBM.get());
        browserWaitTimeWPA.addAndGet(RealBrowserDataCollector.browserWaitTimeWPA.get());
        dockerWaitTimeWPA.addAndGet(RealBrowserDataCollector.dockerWaitTimeWPA.get());

        homepageDockerBrowserDCCount.addAndGet(RealBrowserDataCollector.homepageDockerBrowserDCCount.get());
        realBrowserDockerBrowserDCCount.addAndGet(RealBrowserDataCollector.realBrowserDockerBrowserDCCount.get());

        // 1000 * 60 * 60 = 3,600,000 ms. Example: 40 RBM queue DCs with a summed wait of 120000 ms
        // over the hour give avgQueueWaitTimeRBM 3000.
        if (now > (lastTimeMetricsChangedTime.get() + (1000 * 60 * 60))) {

            try {

                if (realBrowserQueueDCCount.get() > 0) {
                    long avgQueueWaitTimeRBM = queueWaitTimeRBM.get() / realBrowserQueueDCCount.get();
                    RealBrowserDataCollector.avgQueueWaitTimeRBM.set(avgQueueWaitTimeRBM);
                } else {
                    RealBrowserDataCollector.avgQueueWaitTimeRBM.set(-1);
                }

                if (homepageQueueDCCount.get() > 0) {
                    long avgQueueWaitTimeWPA = queueWaitTimeWPA.get() / homepageQueueDCCount.get();
                    RealBrowserDataCollector.avgQueueWaitTimeWPA.set(avgQueueWaitTimeWPA);
                } else {
                    RealBrowserDataCollector.avgQueueWaitTimeWPA.set(-1);
                }

                // One count divides both the browser and the docker wait totals of the homepage
                // path; the RBM block below does the same.
                if (homepageDockerBrowserDCCount.get() > 0) {
                    long avgBrowserWaitTimeWPA = browserWaitTimeWPA.get() / homepageDockerBrowserDCCount.get();
                    RealBrowserDataCollector.avgBrowserWaitTimeWPA.set(avgBrowserWaitTimeWPA);

                    long avgDockerWaitTimeWPA = dockerWaitTimeWPA.get() / homepageDockerBrowserDCCount.get();
                    RealBrowserDataCollector.avgDockerWaitTimeWPA.set(avgDockerWaitTimeWPA);
                } else {
                    RealBrowserDataCollector.avgBrowserWaitTimeWPA.set(-1);
                    RealBrowserDataCollector.avgDockerWaitTimeWPA.set(-1);
                }

                if (realBrowserDockerBrowserDCCount.get() > 0) {
                    long avgBrowserWaitTimeRBM = browserWaitTimeRBM.get() / realBrowserDockerBrowserDCCount.get();
                    RealBrowserDataCollector.avgBrowserWaitTimeRBM.set(avgBrowserWaitTimeRBM);

                    long avgDockerWaitTimeRBM = dockerWaitTimeRBM.get() / realBrowserDockerBrowserDCCount.get();
                    RealBrowserDataCollector.avgDockerWaitTimeRBM.set(avgDockerWaitTimeRBM);
                } else {
                    RealBrowserDataCollector.avgBrowserWaitTimeRBM.set(-1);
                    RealBrowserDataCollector.avgDockerWaitTimeRBM.set(-1);
                }
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "Exception while setting Time metrics for RBM :: " + e.getMessage());
            } finally {
                // Reset in finally, so a failed computation still starts a fresh hour instead of
                // retrying on every run.
                lastTimeMetricsChangedTime.set(System.currentTimeMillis());
                queueWaitTimeRBM.set(0);
                realBrowserQueueDCCount.set(0);
                queueWaitTimeWPA.set(0);
                homepageQueueDCCount.set(0);

                browserWaitTimeRBM.set(0);
                dockerWaitTimeRBM.set(0);
                browserWaitTimeWPA.set(0);
                dockerWaitTimeWPA.set(0);

                homepageDockerBrowserDCCount.set(0);
                realBrowserDockerBrowserDCCount.set(0);
            }
        }

        return "dcTime:" + System.currentTimeMillis() + "|avgQueueWaitTimeRBM:" + RealBrowserDataCollector.avgQueueWaitTimeRBM.get() + "|avgQueueWaitTimeWPA:" + RealBrowserDataCollector.avgQueueWaitTimeWPA.get() + "|avgBrowserWaitTimeRBM:" + RealBrowserDataCollector.avgBrowserWaitTimeRBM.get() + "|avgDockerWaitTimeRBM:" + RealBrowserDataCollector.avgDockerWaitTimeRBM.get() + "|avgBrowserWaitTimeWPA:" + RealBrowserDataCollector.avgBrowserWaitTimeWPA.get() + "|avgDockerWaitTimeWPA:" + RealBrowserDataCollector.avgDockerWaitTimeWPA.get();

    }

    /**
     * Starts, at most once a day, a background deletion of regular files in eum.home/temp last
     * modified more than three days ago. The 24 hour gap counts from when the previous task
     * finished, because lastCleanupCheckedTime is set in the task's finally. While a task is still
     * running, every timer run re-enters here and decides whether to wait for it or cancel it.
     */
    private void triggerTempFileCleanup() {
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
        if (now.get() > (lastCleanupCheckedTime.get() + (1000 * 60 * 60 * 24))) { // perform the cleanup check once in a day
            try {
                // Check if a previous cleanup task exists and is still running
                if (cleanupTaskFuture != null && !cleanupTaskFuture.isDone()) {
                    // A task running for under an hour is left alone. Past that it is cancelled
                    // with interruption, and if needed the executor is replaced so the new task
                    // gets a fresh thread.
                    if (now.get() - tempCleanupExecutionStartTime < 60 * 60 * 1000) { // 1 hour threshold
                        EUMLog.log("DEBUG", "Previous cleanup task is still running. Skipping this cycle.");
                        return;
                    } else {
                        EUMLog.log("DEBUG", "Previous cleanup task is taking too long. Cancelling and starting a new one.");
                        cleanupTaskFuture.cancel(true); // Cancel the task
                        try {
                            cleanupTaskFuture.get(5, TimeUnit.SECONDS); // Wait for termination
                        } catch (TimeoutException timeoutException) {
                            EUMLog.log("DEBUG", "Cleanup task did not terminate in time after cancellation.");
                            // If reinitCleanupExecutorService throws InterruptedException here,
                            // the outer catch logs it and no new task is submitted this cycle.
                            reinitCleanupExecutorService();
                        } catch (CancellationException cancellationException) {
                            // A cancelled future reports done even while its worker may still run.
                            reinitCleanupExecutorService();
                        } finally {
                            if (!cleanupTaskFuture.isDone()) {
                                reinitCleanupExecutorService();
                            }
                        }
                    }
                }

                // Start a new cleanup task
                cleanupTaskFuture = cleanupExecutor.submit(() -> {
                    try {
                        // now is the captured AtomicLong. It is reset to when the task actually
                        // starts, which can be later than the submit if the single thread was
                        // busy.
                        now.set(System.currentTimeMillis());
                        tempCleanupExecutionStartTime = now.get(); // Update the start time
                        // 24 * 60 * 60 * 1000 * 3 = 259,200,000 ms, so files modified more than
                        // three days before the start are candidates.
                        long cleanupTimeStamp = now.get() - (24L * 60 * 60 * 1000L * 3L);
                        String tempDirPath = System.getProperty("eum.home") + File.separator + "temp";
                        File tempDir = new File(tempDirPath);

                        // EUMSecurityUtil.isValidFilePath checks the canonical path before
                        // anything is listed. A failed check, a missing path or a non-directory
                        // ends the task; finally still records the finish time.
                        if (!EUMSecurityUtil.isValidFilePath(tempDir.getCanonicalPath())
                                || !tempDir.exists()
                                || !tempDir.isDirectory()) {
                            EUMLog.log("debug", "Temp directory is invalid. Cleanup task exiting.");
                            return;
                        }
                        try {
                            // Cleanup old files in temp directory
                            try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(tempDirPath), "*")) {
                                int scanned = 0;
                                // Only the top level of temp is listed. Subdirectories are left in
                                // place because only regular files are deleted.
                                for (Path path : stream) {
                                    scanned++;

                                    // Sleep every 1024 files
                                    if ((scanned & 1023) == 0) {
                                        try {
                                            // A 5 ms pause every 1024 entries, when scanned
                                            // reaches 1024, 2048 and so on, spreads out the I/O on
                                            // a large directory.
                                            Thread.sleep(5);
                                        } catch (Exception e) {

                                        }
                                    }

                                    // Checked for each entry, so cancel(true) from the timer
                                    // thread can stop the scan early.
                                    if (Thread.currentThread().isInterrupted()) {
                                        EUMLog.log("debug", "Cleanup interrupted, exiting early.");
                                        break;
                                    }

                                    try {
                                        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                                        // Per-file errors are swallowed so that one unreadable or
                                        // vanished file does not stop the scan.
                                        if (attrs.isRegularFile() && attrs.lastModifiedTime().toMillis() < cleanupTimeStamp) {
                                            boolean deleted = Files.deleteIfExists(path);
                                            if (!deleted) {
                                                EUMLog.log("debug", "Unable to cleanup temp files : " + path.getFileName());
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        } catch (Exception e) {
                            EUMLog.log("debug", "Exception during cleanup task: " + e.getMessage());
                        }

                    } catch (Exception e) {
                        EUMLog.log("debug", "Exception during cleanup task: " + e.getMessage());
                    } finally {
                        // Recorded even on an early exit or an error, so the next attempt waits
                        // another 24 hours.
                        lastCleanupCheckedTime.set(System.currentTimeMillis());
                    }
                });
            } catch (Exception e) {
                EUMLog.log("debug", "Exception while cleaning up temp dir");
                EUMLog.printStackTrace("debug", e);
            }
        }
    }

    /**
     * Interrupts the current cleanup thread with shutdownNow and waits up to 5 seconds. It then
     * installs a new single-thread executor and clears the future, so the next submit goes to the
     * new executor. An InterruptedException from the wait propagates to the caller.
     */
    private void reinitCleanupExecutorService() throws InterruptedException {
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdownNow();
            cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS); // Wait for shutdown
        }
        cleanupExecutor = Executors.newSingleThreadExecutor();
        cleanupTaskFuture = null;
    }


    /**
     * Reads the Linux sysfs counter for iface; the file holds one decimal number, trimmed before
     * parsing. A missing interface entry makes Files.readAllBytes throw, which ends the interface
     * loop in logBandwidthUsage at its catch.
     */
    public long getRxBytes(String iface) throws Exception {
        String path = "/sys/class/net/" + iface + "/statistics/rx_bytes";
        String bytes = new String(Files.readAllBytes(Paths.get(path))).trim();
        return Long.parseLong(bytes);
    }


    /**
     * Same pattern as getRxBytes, for bytes sent.
     */
    public long getTxBytes(String iface) throws Exception {
        String path = "/sys/class/net/" + iface + "/statistics/tx_bytes";
        String bytes = new String(Files.readAllBytes(Paths.get(path))).trim();
        return Long.parseLong(bytes);
    }

    /**
     * Same pattern, reading packet counters instead of byte counters.
     */
    public long getRxPackets(String iface) throws Exception {
        String path = "/sys/class/net/" + iface + "/statistics/rx_packets";
        String packets = new String(Files.readAllBytes(Paths.get(path))).trim();
        return Long.parseLong(packets);
    }

    public long getTxPackets(String iface) throws Exception {
        String path = "/sys/class/net/" + iface + "/statistics/tx_packets";
        String packets = new String(Files.readAllBytes(Paths.get(path))).trim();
        return Long.parseLong(packets);
    }

    /**
     * Logs per-interface traffic at most once per 24 hours. The byte and packet counts persisted
     * in the NetworkStatisticsCollector properties serve as the baseline. There are three cases:
     * no baseline yet, a reboot within the last day, and a regular day, where the difference since
     * the last baseline is logged. The properties are handed back in finally, even after an
     * exception.
     */
    private void logBandwidthUsage() {
        // if bandwidth.properties is not created or if more than 24 hours
        Properties bandwidthProperties = NetworkStatisticsCollector.getInstance().getBandwidthProperties();
        try {
            long currentTime = System.currentTimeMillis();
            // A missing lastChecked counts as 0, which the next check treats as a first run.
            long lastChecked = bandwidthProperties.get("lastChecked") != null ? Long.parseLong(bandwidthProperties.getProperty("lastChecked")) : 0L;

            // First run: stores the current time and, for each interface that is up, non-loopback
            // and non-virtual, saves the cumulative counters as a baseline. It then logs the
            // cumulative totals as case FRESH.
            if (lastChecked <= 1000) { // less than a second after epoch
                bandwidthProperties.put("lastChecked", String.valueOf(currentTime));

                lastChecked = currentTime;
                // log the data as first case
                // get all interfaces and then add to bandwidthProperties
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                for (NetworkInterface iface : Collections.list(interfaces)) {
                    if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                        continue;
                    }

                    String name = iface.getName();
                    long rxBytes = getRxBytes(name);
                    long txBytes = getTxBytes(name);

                    long rxPackets = getRxPackets(name);
                    long txPackets = getTxPackets(name);



                    // Existing keys are kept on this pass, so a baseline saved earlier is not
                    // overwritten even though lastChecked was missing.
                    if (bandwidthProperties.get(name + "_rx") == null) {
                        bandwidthProperties.put(name + "_rx", String.valueOf(rxBytes));
                    }
                    if (bandwidthProperties.get(name + "_tx") == null) {
                        bandwidthProperties.put(name + "_tx", String.valueOf(txBytes));
                    }

                    if (bandwidthProperties.get(name + "_rxPackets") == null) {
                        bandwidthProperties.put(name + "_rxPackets", String.valueOf(rxPackets));
                    }

                    if (bandwidthProperties.get(name + "_txPackets") == null) {
                        bandwidthProperties.put(name + "_txPackets", String.valueOf(txPackets));
                    }

                    // GB values are integer divisions by 1,073,741,824, so anything below 1 GB
                    // prints 0.
                    String interfaceStats = "dcTime:" + System.currentTimeMillis() + "|case:FRESH|Interface:" + name + "|RX_GB:" + rxBytes / (1024L * 1024L * 1024L) + "|TX_GB:" + txBytes / (1024L * 1024L * 1024L) + "|RX_PACKETS:" + rxPackets + "|TX_PACKETS:" + txPackets;
                    logBandwidthUsage(interfaceStats);

                }
            }

            // This also returns right after a FRESH pass, because lastChecked was just set to now.
            // 24 * 60 * 60 * 1000 = 86,400,000 ms.
            if (currentTime - lastChecked < (24 * 60 * 60 * 1000)) { // less than 24 hours
                return;
            }

            String uptimeContent = Files.readString(Paths.get("/proc/uptime"));
            // /proc/uptime starts with seconds since boot as a decimal, so 3600.52 becomes
            // 3,600,520 ms. Under a day since boot means the kernel counters restarted below the
            // stored baseline and a difference would not measure a day's traffic. So the branch
            // below rebases without logging.
            long uptime = (long) (Double.parseDouble(uptimeContent.split("\\s+")[0]) * 1000);
            // reboot case
            if (uptime < (24 * 60 * 60 * 1000)) { // less than 24 hours
                // Same filter as the other branches: only interfaces that are up and neither
                // loopback nor virtual.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                for (NetworkInterface iface : Collections.list(interfaces)) {
                    if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                        continue;
                    }

                    String name = iface.getName();
                    long rxBytes = getRxBytes(name);
                    long txBytes = getTxBytes(name);

                    long rxPackets = getRxPackets(name);
                    long txPackets = getTxPackets(name);

                    bandwidthProperties.put(name + "_rx", String.valueOf(rxBytes));
                    bandwidthProperties.put(name + "_tx", String.valueOf(txBytes));
                    bandwidthProperties.put(name + "_rxPackets", String.valueOf(rxPackets));
                    bandwidthProperties.put(name + "_txPackets", String.valueOf(txPackets));
                    // Called once per counted interface, inside the loop.
                    NetworkStatisticsCollector.getInstance().resetBandwidthUsage(); // reset bandwidth usage
                }
                // lastChecked moves to now, so the next regular report comes a day after this
                // rebase.
                bandwidthProperties.put("lastChecked", String.valueOf(currentTime));
                return;
            }

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface iface : Collections.list(interfaces)) {
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }

                String name = iface.getName();
                long rxBytes = getRxBytes(name);
                long txBytes = getTxBytes(name);
                long rxPackets = getRxPackets(name);
                long txPackets = getTxPackets(name);

                // With no stored baseline for an interface, previous equals current and the logged
                // difference is 0.
                long previousRxBytes = bandwidthProperties.get(name + "_rx") == null ? rxBytes : Long.parseLong(bandwidthProperties.getProperty(name + "_rx"));
                long previousTxBytes = bandwidthProperties.get(name + "_tx") == null ? txBytes : Long.parseLong(bandwidthProperties.getProperty(name + "_tx"));

                long previousRxPackets = bandwidthProperties.get(name + "_rxPackets") == null ? rxPackets : Long.parseLong(bandwidthProperties.getProperty(name + "_rxPackets"));
                long previousTxPackets = bandwidthProperties.get(name + "_txPackets") == null ? txPackets : Long.parseLong(bandwidthProperties.getProperty(name + "_txPackets"));

                String caseType = "REGULAR";
                // UPDATE marks that a stored received or sent byte baseline was 0. The difference
                // is then the whole cumulative counter rather than one day's traffic.
                if (previousRxBytes == 0 || previousTxBytes == 0) {
                    caseType = "UPDATE";
                }

                // add in bandwidthProperties first
                bandwidthProperties.put(name + "_rx", String.valueOf(rxBytes));
                // The new baseline is stored before the subtraction below changes these local
                // variables.
                bandwidthProperties.put(name + "_tx", String.valueOf(txBytes));
                bandwidthProperties.put(name + "_rxPackets", String.valueOf(rxPackets));
                bandwidthProperties.put(name + "_txPackets", String.valueOf(txPackets));

                // Calculate the difference
                rxBytes -= previousRxBytes;
                txBytes -= previousTxBytes;

                rxPackets -= previousRxPackets;
                txPackets -= previousTxPackets;

                // Example: previous rx 10,000,000,000 and current 13,500,000,000 give
                // 3,500,000,000 bytes, logged as RX_GB 3.
                String interfaceStats = "dcTime:" + currentTime + "|case:" + caseType + "|Interface:" + name + "|RX_GB:" + rxBytes / (1024L * 1024L * 1024L) + "|TX_GB:" + txBytes / (1024L * 1024L * 1024L) + "|RX_PACKETS:" + rxPackets + "|TX_PACKETS:" + txPackets;
                logBandwidthUsage(interfaceStats);
            }

            // Reached only when every interface was processed. An exception in the loop keeps the
            // old lastChecked, so the next run tries again, but interfaces handled before the
            // failure already have new baselines.
            bandwidthProperties.put("lastChecked", String.valueOf(currentTime));
        } catch (Exception e) {
            EUMLog.log("debug", "Exception while logging bandwidth usage");
            EUMLog.printStackTrace("debug", e);
        } finally {
            // Runs even when the method threw, so any baseline changes made so far reach the
            // collector.
            NetworkStatisticsCollector.getInstance().updateBandwidthProperties(bandwidthProperties);
        }
    }

    /**
     * Appends one interface line followed directly by the collector's usage text. It then calls
     * resetBandwidthUsage on the collector before the next interface line is built.
     */
    private void logBandwidthUsage(String interfaceStats) {
        checkAndAppendData(interfaceStats + NetworkStatisticsCollector.getInstance().getBandwidthUsageForLogging(), BANDWIDTH_USAGE);
        NetworkStatisticsCollector.getInstance().resetBandwidthUsage(); // reset bandwidth usage
    }
}
