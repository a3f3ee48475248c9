/*
 * Gathers data-collection timings, queue sizes and down-monitor details from static counters,
 * builds them into one JSON object and posts it as a form field to the server's app/rbmconsole
 * path. The entry point is sendDataToServer. It builds the payload with constructJSONDataObject,
 * which polls getCompletedTaskCount and checks the port. It then loads location details, posts,
 * and finally calls resetValues so the next call covers a fresh interval. All state is static and
 * shared. getCompletedTaskCount keeps a baseline between calls, so each call consumes the delta it
 * returns.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.json.JSONObject;

public class RBMConsoleUtil {

/**
 * Running sum of collection time, paired with rbmDCCount. It is divided by that count to get an
 * average and is replaced with a zero instance after each successful send.
 */
public static AtomicLong rbmDCTime = new AtomicLong();
    public static AtomicInteger rbmDCCount = new AtomicInteger();
    /**
     * Second time/count pair for the same collections. Its average is subtracted from the
     * rbmDCTime average to give the reported waiting time.
     */
    public static AtomicLong rbmOriginalDCTime = new AtomicLong();
    public static AtomicInteger rbmOriginalDCCount = new AtomicInteger();

    public static AtomicLong wpaDCTime = new AtomicLong();

    public static AtomicInteger wpaDCCount = new AtomicInteger();
    /**
     * Counterpart of rbmOriginalDCTime for the WPA side; avgWPAWaitingTime is the WPA average
     * minus this average.
     */
    public static AtomicLong wpaOriginalDCTime = new AtomicLong();
    public static AtomicInteger wpaOriginalDCCount = new AtomicInteger();
    public static AtomicInteger dcQueueFullCount = new AtomicInteger();

    /**
     * Loaded from server.properties by setLocationDetails and sent with every payload.
     */
    public static String locationName = null;
    public static String locationId = null;
    public static String domainName = null;
    /**
     * Stays empty until server.properties supplies a non-empty posturl. While it is empty, the URL
     * check in sendDataToServer throws and no reset happens.
     */
    public static String serverPostURL = "";

    /**
     * Delta returned by the most recent getCompletedTaskCount call; it is returned unchanged if
     * the next poll throws.
     */
    private static int completedTaskCount = 0;
    /**
     * Queue total seen at the previous poll, used as the baseline for the next delta.
     */
    private static int lastTaskCount =0;
    public static long avgServerStartTime = 0l;
    public static long xulServerStartTime = 0l;
    public static long rbmServerStartTime = 0l;

    public static String rbmErrorCause = "";
    public static String wpaErrorCause  = "";

    /**
     * Only ever set to true, by isSecondJVMRunning when the port check fails.
     */
    public static boolean isSecondJVMRunning = false;
    public static int rbmPort = 0;

    public static AtomicInteger wpaDownMonitorCount = new AtomicInteger();
    /**
     * Cleared in place by resetValues rather than replaced, so any reference to this map stays
     * valid.
     */
    public static HashMap<Long, Integer> monitorErrorCodeMapper = new HashMap<Long, Integer>();
    public static List<Long> wpaDownMonitors = new ArrayList<Long>();

    public static AtomicInteger rbmDownMonitorCount = new AtomicInteger();
    public static AtomicInteger rbmScriptErrorCount = new AtomicInteger();
    public static AtomicLong rbmScriptErrorTime = new AtomicLong();

    public static List<Long> rbmDownMonitors = new ArrayList<Long>();

    /**
     * Module tag passed to every EUMLog call in this class.
     */
    private static String mod = "REALBROWSERDC";
    /**
     * This api returns the total completed task count from
     * the last poll
     *
     * @return Completed tasks count.
     */
    public static int getCompletedTaskCount(){
        // Computes tasks completed since the previous call from the queue manager's cumulative
        // count.
        try {
            int totalCompletedTaskCount = QueueManager.getInstance().getCompletedTaskCount();
            // A total below the previous baseline is treated as the counter restarting after the
            // threshold. For example, threshold 1000, last 990, now 15 gives 1000 - 990 + 15 = 25.
            if(lastTaskCount > totalCompletedTaskCount ){
                completedTaskCount = QueueManager.getInstance().getThreshold() - lastTaskCount + totalCompletedTaskCount;
            } else {
                completedTaskCount = totalCompletedTaskCount - lastTaskCount;
            }
            // The baseline moves forward, so a second call in the same interval returns only the
            // tasks finished since the first call.
            lastTaskCount = totalCompletedTaskCount;
        } catch (Exception e) {
            EUMLog.log(mod,"RBMConsoleUtil:Exception while getting completedTaskCount :: "+e.getMessage());
            EUMLog.log(mod,Util.getStackTrace(e));
        }
        return completedTaskCount;
    }

    /**
     * This is the API that sends the DC details to the server.
     */
    public static void sendDataToServer() {
        HttpConnection conn = null;
        try {
            // An empty object means no tasks completed since the last poll; nothing is posted, but
            // the counters are still reset below.
            JSONObject jsonData = constructJSONDataObject();
            if (jsonData != null && !jsonData.isEmpty()) {
                // Runs after the payload is built, so the location fields in this payload are
                // whatever an earlier send loaded.
                RBMConsoleUtil.setLocationDetails();
                String servletUrl = "app/rbmconsole";

                if(!serverPostURL.isEmpty()){
                    serverPostURL = serverPostURL.endsWith("/") ? serverPostURL : serverPostURL + "/";
                }
                if(!serverPostURL.isEmpty() && !serverPostURL.startsWith("https")){   //No I18N
                    serverPostURL = "https://" + (serverPostURL.startsWith("http://") ? serverPostURL.substring(7) : serverPostURL);   //No I18N
                }
                // Fails early on a malformed URL
                new URL(serverPostURL + servletUrl);
                // The full URL goes to the connection, while Post below receives only the relative
                // servlet path.
                conn = new HttpConnection(serverPostURL + servletUrl);
                NVPair[] headersPair = new NVPair[]{new NVPair("Pragma", "no-cache"), new NVPair("Accept", "application/json"), new NVPair("Connection", "Keep-Alive"), new NVPair("Accept-Language", "en-us")};
                NVPair[] formelements = new NVPair[]{new NVPair("jsonData", jsonData.toString())};
                conn.setContext("default");
                // Sixty-second timeout for the post.
                conn.setTimeout(60000L);
                conn.Post(servletUrl, formelements, headersPair);
            }
            // Reached only when no exception was thrown. A failed post or bad URL skips the reset,
            // so the counters keep accumulating into the next attempt.
            resetValues();
        } catch (Exception e) {
            EUMLog.log(mod,"RBMConsoleUtil:Exception while sending data to server :: "+e.getMessage());
            EUMLog.log(mod,Util.getStackTrace(e));
        } finally {
            try {
                if (conn != null) {
                    // Shuts down the same "default" context that setContext selected.
                    conn.shutdown("default");
                }
            } catch (Exception e) {
                EUMLog.log(mod, "RBMConsoleUtil:Exception while closing the connection :: " + e.getMessage());
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }

    }

    /**
     * This method sets the location id, location name, domain name
     * and post URL from the server.properties.
     */
    private static void setLocationDetails(){
        // Reads the file only until both locationId and domainName are known. If either key is
        // missing, the file is read again on every send.
        if(locationId == null || domainName == null) {
            Properties serverProps = new Properties();
            InputStream in = null;
            try {
                // Tries a server.properties two levels above eum.home, then one six levels above.
                String file = System.getProperty("eum.home") + "/../../server.properties";
                File f = new File(file);
                if (f.exists() && !f.isDirectory()) {
                    in = new FileInputStream(file);
                } else {
                    file = System.getProperty("eum.home") + "/../../../../../../server.properties";
                    f = new File(file);
                    if (f.exists() && !f.isDirectory()) {
                        in = new FileInputStream(file);
                    }
                }
                // If neither file exists, in is still null, so load throws and the exception is
                // logged. The location fields then stay null.
                serverProps.load(in);
                // Closed here on success; the finally block closes it when load throws first.
                in.close();
                if (!serverProps.isEmpty()) {
                    locationId = serverProps.getProperty("locationid");   //No I18N
                    locationName = serverProps.getProperty("locationname");   //No I18N
                    domainName = serverProps.getProperty("domainname");   //No I18N
                    // Only a non-empty posturl replaces the current value, so an earlier URL
                    // survives a blank entry.
                    if(serverProps.getProperty("posturl") != null && !serverProps.getProperty("posturl").isEmpty()){
                        serverPostURL = serverProps.getProperty("posturl");  //No I18N
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "RBMConsoleUtil:Exception while fetching  :: " + e.getMessage());
                EUMLog.log(mod, Util.getStackTrace(e));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        EUMLog.log(mod, "RBMConsoleUtil:Exception while closing the properties file :: " + e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * This method constructs and returns the json object
     * required for sending the DC details to server.
     *
     * @return JSONObject
     */
    private static JSONObject constructJSONDataObject(){
        // Returned empty when no tasks completed; sendDataToServer treats that as nothing to send.
        JSONObject finalData = new JSONObject();
        long avgRBMDCTime = 0l;
        long avgWPADCTime = 0l;
        long avgOriginalRBMDCTime = 0l;
        long avgOriginalWPADCTime = 0l;
        long avgRBMWaitingTime = 0l;
        long avgWPAWaitingTime = 0l;
        long avgProfileCreationTime = 0l;
        try {
            int tasksCompleted = getCompletedTaskCount();
            if (tasksCompleted > 0) {
                // The calendar uses the "IST" zone for the clock string; unixDCTime from
                // getTimeInMillis does not depend on the zone.
                TimeZone tz = TimeZone.getTimeZone("IST");
                Calendar c = Calendar.getInstance(tz);
                DecimalFormat dateFormat = new DecimalFormat("00");
                StringBuffer currentTime = new StringBuffer();
                // Playback runs since the last send, measured against the baseline stored at the
                // end of this block.
                int totalFirefoxInstances = RealBrowserDataCollector.noOfPlayBack-RealBrowserDataCollector.lastPlayBackCount;
                // The format/parse round trip returns each Calendar field constant unchanged, so
                // the parts are the plain hour, minute and second joined by colons without
                // padding, such as 9:5:7.
                currentTime.append(c.get(Integer.parseInt(dateFormat.format(Calendar.HOUR_OF_DAY)))).append(":").append(c.get(Integer.parseInt(dateFormat.format(Calendar.MINUTE)))).append(":").append(c.get(Integer.parseInt(dateFormat.format(Calendar.SECOND))));

                // Each average needs a non-zero count and total and uses integer division. For
                // example, 9000 over 4 collections gives 2250, while a zero count leaves the
                // average at 0.
                if (rbmDCCount.intValue() != 0 && rbmDCTime.longValue() != 0) {
                    avgRBMDCTime = rbmDCTime.longValue() / rbmDCCount.intValue();
                }
                if (rbmOriginalDCCount.intValue() != 0 && rbmOriginalDCTime.longValue() != 0) {
                    avgOriginalRBMDCTime = rbmOriginalDCTime.longValue() / rbmOriginalDCCount.intValue();
                }
                if (wpaDCTime.longValue() != 0 && wpaDCCount.intValue() != 0) {
                    avgWPADCTime = wpaDCTime.longValue() / wpaDCCount.intValue();
                }
                if (wpaOriginalDCTime.longValue() != 0 && wpaOriginalDCCount.intValue() != 0) {
                    avgOriginalWPADCTime = wpaOriginalDCTime.longValue() / wpaOriginalDCCount.intValue();
                }

                // A negative delta means noOfPlayBack fell below the stored baseline. For example,
                // last 40 and now 5 gives -35, so the full count of 5 is used and the baseline
                // reset.
                if(totalFirefoxInstances < 0){
                    totalFirefoxInstances = RealBrowserDataCollector.noOfPlayBack;
                    RealBrowserDataCollector.lastPlayBackCount = 0;
                }
                // The accumulated profile-creation time is split across this interval's instances.
                if(totalFirefoxInstances != 0){
                    avgProfileCreationTime = RealBrowserDataCollector.rbmProfileCreationTime.longValue() / totalFirefoxInstances;
                }
                // Difference of the two averages. For example, 2250 - 1800 = 450; it can be
                // negative if the original average is larger.
                avgRBMWaitingTime = avgRBMDCTime - avgOriginalRBMDCTime;
                avgWPAWaitingTime = avgWPADCTime - avgOriginalWPADCTime;

                // Refreshes the static flag before it is written to the payload below.
                isSecondJVMRunning();

                finalData.put("unixDCTime", c.getTimeInMillis());
                finalData.put("dataCollectionTime", currentTime.toString());
                finalData.put("domainName", domainName);   //No I18N
                finalData.put("locationName", locationName);  //No I18N
                finalData.put("locationId", locationId);  //No I18N
                finalData.put("avgRBMDCTime", avgRBMDCTime);   //No I18N
                finalData.put("avgWPADCTime", avgWPADCTime);  //No I18N
                finalData.put("avgOriginalRBMDCTime", avgOriginalRBMDCTime);   //No I18N
                finalData.put("avgOriginalWPADCTime", avgOriginalWPADCTime);   //No I18N
                finalData.put("avgRBMWaitingTime", avgRBMWaitingTime);   //No I18N
                finalData.put("avgWPAWaitingTime", avgWPAWaitingTime);   //No I18N
                finalData.put("tasksCompleted", tasksCompleted);   //No I18N
                finalData.put("wpaQSize", QueueManager.getInstance().getWPAQSize()); //No I18N
                finalData.put("rbmQSize", QueueManager.getInstance().getRbmQSize());   //No I18N
                finalData.put("dcQFullCount", dcQueueFullCount);   //No I18N
                finalData.put("xulServerStarted", QueueManager.getInstance().isXulServerStarted());   //No I18N
                finalData.put("avgXULStartTime", xulServerStartTime);   //No I18N
                finalData.put("avgFirefoxStartTime", RealBrowserDataCollector.fireFoxAvg);   //No I18N
                finalData.put("wpaDownMonitorCount", wpaDownMonitorCount);   //No I18N
                finalData.put("rbmDownMonitorCount", rbmDownMonitorCount);   //No I18N
                finalData.put("rbmCreateWebDriverErrorCount",RealBrowserDataCollector.instanceCreationErrorCount);
                finalData.put("totalFirefoxInstances",totalFirefoxInstances);   //No I18N
                finalData.put("avgProfileCreationTime",avgProfileCreationTime);   //No I18N
                finalData.put("wpaDownMonitors",wpaDownMonitors);   //No I18N
                finalData.put("rbmDownMonitors",rbmDownMonitors);   //No I18N
                finalData.put("downMonitorCount",(wpaDownMonitorCount.intValue()+rbmDownMonitorCount.intValue()));   //No I18N
                finalData.put("downMonitorErrorCodes",monitorErrorCodeMapper);   //No I18N
                finalData.put("avgServerStartTime",avgServerStartTime);   //No I18N
                finalData.put("secondaryJVMRunning",isSecondJVMRunning);   //No I18N
                finalData.put("rbmScriptErrorCount",rbmScriptErrorCount);   //No I18N

                // Stores the new baseline so the next interval's instance count starts from here.
                RealBrowserDataCollector.lastPlayBackCount = RealBrowserDataCollector.noOfPlayBack;
            }
            // Logged even when the object is empty.
            EUMLog.log(mod,"RBMConsoleUtil:final data :: "+finalData.toString());
        } catch (Exception e) {
            EUMLog.log(mod,"RBMConsoleUtil:Exception while sending data to server :: " + e.getMessage());
            EUMLog.log(mod,Util.getStackTrace(e));
        }
        return finalData;
    }

    /**
     * Method to check the second JVM status
     */
    private static void isSecondJVMRunning(){
         // Sets the flag when Util.checkPort returns false for rbmPort; a true result leaves any
         // earlier true value in place.
         try {
             boolean portAvailable = Util.checkPort(rbmPort);
             if(!portAvailable){
                 isSecondJVMRunning = true;
             }
         } catch (Exception e) {
             EUMLog.log(mod,"RBMConsoleUtil:Exception while checking JVM port :: "+e.getMessage());
             EUMLog.log(mod,Util.getStackTrace(e));
         }
    }

    /**
     * Method to reset the values once the data is sent to
     * the server.
     */
    private static void resetValues(){
        // Replaces each counter with a new zero instance, so later reads through these static
        // fields start the next interval from zero.
        rbmDCCount = new AtomicInteger();
        rbmDCTime = new AtomicLong();

        wpaDCTime = new AtomicLong();
        wpaDCCount = new AtomicInteger();

        rbmOriginalDCCount = new AtomicInteger();
        rbmOriginalDCTime =  new AtomicLong();

        wpaOriginalDCTime = new AtomicLong();
        wpaOriginalDCCount = new AtomicInteger();

        rbmScriptErrorTime = new AtomicLong();
        rbmScriptErrorCount  = new AtomicInteger();

        // Also clears the collector's per-interval counters, since they were reported in this
        // payload.
        RealBrowserDataCollector.instanceCreationErrorCount = new AtomicInteger();
        RealBrowserDataCollector.rbmProfileCreationTime = new AtomicLong();

        wpaDownMonitorCount = new AtomicInteger();
        rbmDownMonitorCount = new AtomicInteger();

        // Lists and the map are emptied in place rather than replaced.
        wpaDownMonitors.clear();
        rbmDownMonitors.clear();

        monitorErrorCodeMapper.clear();
        dcQueueFullCount = new AtomicInteger();

        // The error causes are cleared as well, though they are not part of the payload built
        // here.
        wpaErrorCause = "";
        rbmErrorCause = "";

    }
}
