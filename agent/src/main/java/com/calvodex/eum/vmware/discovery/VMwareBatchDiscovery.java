/*
 * Hands out discovered child-monitor identifiers in bounded batches, one pending set per parent
 * monitor. Each set is held in a concurrent in-memory map and mirrored to a JSON file under
 * eum.home/temp/vmware/batchDiscovery, so it survives a restart. The singleton's constructor
 * reloads those files into the map. setDiscoveryMonitors records a set only when none is pending.
 * getDiscoveryMonitors takes a slice on each call and then either rewrites the file with the
 * remainder or deletes it. isScheduleDiscovery separately limits how often discovery may begin for
 * a key.
 */
package com.calvodex.eum.vmware.discovery;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VMwareBatchDiscovery {

    /**
     * Pending child values per parent; each value is a JSON key with an empty-string value, so the
     * object works as a set and duplicates collapse.
     */
    private static final ConcurrentHashMap<DiscoveryMonitorKey,  JSONObject> CACHED_DISCOVERY_MONITORS = new ConcurrentHashMap<>();
    /**
     * Milliseconds of the last start that isScheduleDiscovery allowed, per monitor key.
     */
    private static final ConcurrentHashMap<String, Long> LAST_DISCOVERY_TIME = new ConcurrentHashMap<>();
    private static final String BATCH_DISCOVERY_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "temp" + File.separator + "vmware" + File.separator + "batchDiscovery";
    private static final String BATCH_DISCOVERY_FILE_SUFFIX = ".json";

    public enum MONITOR_TYPES{
        VCENTER, VMWAREESX
    };
    /**
     * Static, but assigned only in the private constructor, so callers see it set once they go
     * through getInstance.
     */
    private static int batchLimitPerMinute;
    /**
     * Read once when the class is initialized; later config changes do not affect it.
     */
    private static final int BATCH_DISCOVERY_INTERVAL_IN_MINS = VMWareConfigUtil.getBatchDiscoveryIntervalInMinutes();

    private VMwareBatchDiscovery(){
        batchLimitPerMinute = VMWareConfigUtil.getDiscoveryBatchLimit();
        Path directory = Paths.get(BATCH_DISCOVERY_FOLDER_PATH);
        if (Files.notExists(directory)){
            try {
                Files.createDirectories(directory);
                log("Creating batch discovery directory");
            } catch (Exception exception) {
                log("Exception while creating batch discovery directory", exception);
            }
        } else {
            // The folder already exists, so this branch reloads every pending set written before
            // the last shutdown; a missing folder is simply created and nothing is loaded.
            File discoveryFileDirectory = new File(BATCH_DISCOVERY_FOLDER_PATH);
            File[] files = discoveryFileDirectory.listFiles();
            log("Initiated reading of discovery files");
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(BATCH_DISCOVERY_FILE_SUFFIX)) {
                        StringBuilder content = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Line breaks are dropped; this does no harm here because the JSON
                                // written by this class is a single line.
                                content.append(line);
                            }
                            JSONObject childMonitorsPrimaryValues = new JSONObject(content.toString());
                            // The key is rebuilt from the file name; a name that fails parsing
                            // throws, and the catch below logs it and skips only that file.
                            CACHED_DISCOVERY_MONITORS.put(getDiscoveryMonitorKey(file), childMonitorsPrimaryValues);
                        } catch (Exception exception) {
                            log("Error while reading discovery file - " + file.getName(), exception);
                        }
                    }
                }
            } else {
                log("No discovery files to read");
            }
            log("Completed the reading of discovery files");
        }
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, which makes creation
     * lazy and run exactly once, including across threads.
     */
    private static final class InstanceHolder{
        private static final VMwareBatchDiscovery INSTANCE = new VMwareBatchDiscovery();
    }

    public static VMwareBatchDiscovery getInstance(){
        return InstanceHolder.INSTANCE;
    }

     public JSONObject getDiscoveryMonitors(MONITOR_TYPES monitorType, String monitorKey, int pollFrequency) {
        log("Preparing to dispatch batch discovery monitors for " + monitorType + "  monitor key : " +  monitorKey );
        // With a limit of 50 and a pollFrequency of 5, up to 250 keys are taken per call; a batch
        // of zero or less takes none.
        int batch = batchLimitPerMinute * pollFrequency;
        DiscoveryMonitorKey discoveryMonitorKey = new DiscoveryMonitorKey(monitorType, monitorKey);
        // Removing rather than reading means two callers for the same key cannot both take the
        // same slice; the remainder is put back further down.
        JSONObject childMonitorsPrimaryValues = CACHED_DISCOVERY_MONITORS.remove(discoveryMonitorKey);
        JSONObject result = new JSONObject();
        if (childMonitorsPrimaryValues != null) {
            // Iterates over a copy of the key set, because keys are removed from the object inside
            // the loop.
            Iterator<String> keys = new ArrayList<>(childMonitorsPrimaryValues.keySet()).iterator();
            for (int iterator = 1; iterator <= batch && keys.hasNext(); iterator++) {
                String key = keys.next();
                result.put(key, "");
                childMonitorsPrimaryValues.remove(key);
            }
            // Everything has been dispatched, so the entry stays out of the map and its file is
            // deleted; a failed delete only skips the log line.
            if (childMonitorsPrimaryValues.isEmpty()) {
                String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
                File discoveryFile = new File(BATCH_DISCOVERY_FOLDER_PATH + File.separator+ discoveryFileName);
                log("Dispatched all discovery monitors for " + monitorType + "  monitor key : " +  monitorKey + " deleting discovery file : " + discoveryFileName);
                if(discoveryFile.delete()){
                    log("Deleted discovery file : " + discoveryFileName);
                }
            } else {
                // The undispatched rest goes back into the map and overwrites the file, so a
                // restart resumes from this point instead of from the full list.
                CACHED_DISCOVERY_MONITORS.put(discoveryMonitorKey, childMonitorsPrimaryValues);
                String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
                log("Storing batch discovery file after batch retrieval for monitor key : " + monitorKey + " type : " + monitorType);
                try (FileWriter fileWriter = new FileWriter( BATCH_DISCOVERY_FOLDER_PATH + File.separator + discoveryFileName)) {
                    fileWriter.write(childMonitorsPrimaryValues.toString());
                    log("Stored batch discovery file after batch retrieval for monitor key : " + monitorKey + " type : " + monitorType);
                } catch (Exception exception) {
                    log("Error encountered while writing the discovery file after retrieving the batch - " + monitorType + "  monitor key : " +  monitorKey + " file : " + discoveryFileName, exception);
                }
            }
        }
         log("Dispatched batch discovery monitors for " + monitorType + "  monitor key : " +  monitorKey );
        // Returns an empty object when nothing is pending for this key.
        return result;
    }

    public void setDiscoveryMonitors(MONITOR_TYPES monitorType, String monitorKey, LinkedList<String> childMonitorsPrimaryValueList) {
        JSONObject childMonitorsPrimaryValues = new JSONObject();
        for (String childValue : childMonitorsPrimaryValueList) {
            childMonitorsPrimaryValues.put(childValue, "");
        }
        DiscoveryMonitorKey discoveryMonitorKey = new DiscoveryMonitorKey(monitorType,monitorKey);
        // putIfAbsent keeps any set already pending: a new list for the same key is then ignored
        // entirely and no file is written.
        JSONObject previousValue = CACHED_DISCOVERY_MONITORS.putIfAbsent(discoveryMonitorKey, childMonitorsPrimaryValues);
        if (previousValue == null) {
            log("Storing batch discovery for monitor key : " + monitorKey + " type : " + monitorType + " JSON : " + childMonitorsPrimaryValues);
            String discoveryFileName = getDiscoveryFileName(discoveryMonitorKey);
            try (FileWriter fileWriter = new FileWriter(BATCH_DISCOVERY_FOLDER_PATH + File.separator + discoveryFileName)) {
                fileWriter.write(childMonitorsPrimaryValues.toString());
                log("Stored batch discovery file for monitor key : " + monitorKey + " type : " + monitorType + " file : " + discoveryFileName);
            } catch (Exception exception) {
                log("An error occurred while writing the discovered monitors to a file - " + monitorType + " monitor key : " +  monitorKey + " file : " + discoveryFileName, exception );
            }
        }
    }



    private DiscoveryMonitorKey getDiscoveryMonitorKey(File discoveryFile) {
        String fileName = discoveryFile.getName();
        String discoveryFileName = fileName.substring(0, fileName.lastIndexOf('.'));
        String[] discoveryFileNameArray = discoveryFileName.split(String.valueOf('-'), 2);
        VMwareBatchDiscovery.MONITOR_TYPES monitorType = VMwareBatchDiscovery.MONITOR_TYPES.valueOf(discoveryFileNameArray[0]);
        String monitorKey = discoveryFileNameArray[1];
        return new DiscoveryMonitorKey(monitorType, monitorKey);
    }

    private String getDiscoveryFileName(DiscoveryMonitorKey discoveryMonitorKey) {
        // Reuses DiscoveryMonitorKey.toString, so the save path and the load path share a single
        // naming scheme.
        return discoveryMonitorKey + BATCH_DISCOVERY_FILE_SUFFIX;
    }

    public void log(String message){
        EUMLog.log("debug","VMware Batch Discovery : " + message);
    }

    private void log(String message, Exception exception){
        // Logs at debug level with the full stack trace appended, so failures stay visible.
        EUMLog.log("debug","VMware Batch Discovery : ["+ message + "] Exception :"  +  Util.getStackTrace(exception));
    }

    public boolean isScheduleDiscovery(String monitorKey) {
        long currentTime = System.currentTimeMillis();
        Long lastDiscoveryStartTime = LAST_DISCOVERY_TIME.get(monitorKey);
        // Returns false, without updating the stored time, while the interval has not passed; for
        // a 60-minute interval, a call 30 minutes after the last allowed start is refused.
        if (lastDiscoveryStartTime != null && currentTime - lastDiscoveryStartTime < TimeUnit.MINUTES.toMillis(VMwareBatchDiscovery.BATCH_DISCOVERY_INTERVAL_IN_MINS)) {
            return false;
        }
        // The first call for a key, or any call after the interval has passed, records the current
        // time and allows the start.
        LAST_DISCOVERY_TIME.put(monitorKey, currentTime);
        return true;
    }
}
