/*
 * Caches the properties and configuration of each monitor under a composite monitor key, and
 * schedules a periodic data-collection task for each one through the schedule managers held by
 * ObjectHolder. Server responses are parsed by XMLParser into maps holding "properties" and
 * "configuration" entries, which checkAndUpdateMonitor walks. For each monitor it normalizes the
 * type and location, decodes Base64 passwords, re-keys ESX VM child values, then either inserts
 * the monitor or replaces a changed one, and schedules or reschedules its task. Failover monitors
 * are split off by checkAndUpdatePollerMonitors and are either started through
 * PollerHighAvailabilityUtil or only cached by updateHAMonitorConfig, which schedules nothing.
 * Futures in idVsTask are counted, cancelled on suspend, or replaced on reschedule;
 * LocalPersistence keeps key-value settings in one properties file per module.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.poller.highavailability.PollerHighAvailabilityUtil;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.MonitorsUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MonitorConfDetails {


    /**
     * Properties table per monitor key, taken from the parsed "properties" element. scheduleTask
     * merges this table into the matching idVsConfig table before it reads the poll interval.
     */
    private Map<String, Hashtable<String, String>> idVsProperties = new ConcurrentHashMapExtension<>();
    /**
     * Configuration table per monitor key. On the nocache and changed-monitor paths of
     * checkAndUpdateMonitor, the properties are merged into it with putAll, so property values win
     * on shared keys.
     */
    private Map<String, Hashtable<String, Object>> idVsConfig = new ConcurrentHashMapExtension<>();
    /**
     * Process settings per monitor key, moved out of the "PROCESS" configuration entry when a
     * monitor is first cached. Unlike the other maps, this is a plain LinkedHashMap, which keeps
     * insertion order.
     */
    private LinkedHashMap<String, Map<String, String[]>> idVsprocConfig = new LinkedHashMap<>();
    /**
     * The scheduled future per monitor key. scheduleTask replaces it through compute, so at most
     * one future is kept per key. It is emptied by shutDownAllDC and suspendProbeDC.
     */
    private Map<String, ScheduledFuture> idVsTask = new ConcurrentHashMapExtension<>();
    /**
     * Maps "host_port" to the mids that came without usable configuration, joined by ":;:" with
     * the newest first.
     */
    private Hashtable<String, String> noConfigList = new Hashtable<String, String>();
    private String module = "AGENT";
    /**
     * LocalPersistence instances per module name, created on first request by getLocalPersistence.
     */
    private Map<String, LocalPersistence> localPersistences = new HashMap<>();

    /**
     * Buckets used by getTaskStatusVsCount to classify the futures in idVsTask.
     */
    public enum ScheduledFutureTaskStatus {
        ACTIVE, DONE, CANCELLED
    }

    public Map<String, Hashtable<String, String>> getCacheProperties() {
        return this.idVsProperties;
    }

    /**
     * Counts every cached configuration key, including the "_nocache_" keys.
     */
    public long getTotalMonitorConfigCount() {
        if(this.idVsConfig == null){
            return 0L;
        }
        return this.idVsConfig.size();
    }

    /**
     * Returns counts per status. A status with no tasks is absent from the map rather than mapped
     * to 0.
     */
    public Map<ScheduledFutureTaskStatus, Integer> getTaskStatusVsCount() {
        if(this.idVsTask == null){
            return null;
        }
        Map<ScheduledFutureTaskStatus, Integer> taskStatusVsCount = new HashMap<>();
        for (ScheduledFuture task : this.idVsTask.values()) {
            // Cancellation is tested first because a cancelled Future also reports isDone() as
            // true; without this order, cancelled tasks would be counted as DONE. Example: one
            // cancelled, one finished and one pending future give CANCELLED=1, DONE=1, ACTIVE=1.
            if (task.isCancelled()) {
                taskStatusVsCount.put(ScheduledFutureTaskStatus.CANCELLED, taskStatusVsCount.getOrDefault(ScheduledFutureTaskStatus.CANCELLED, 0) + 1);
            } else if (task.isDone()) {
                taskStatusVsCount.put(ScheduledFutureTaskStatus.DONE, taskStatusVsCount.getOrDefault(ScheduledFutureTaskStatus.DONE, 0) + 1);
            } else {
                taskStatusVsCount.put(ScheduledFutureTaskStatus.ACTIVE, taskStatusVsCount.getOrDefault(ScheduledFutureTaskStatus.ACTIVE, 0) + 1);
            }
        }
        return taskStatusVsCount;
    }

    public Map<String, Hashtable<String, Object>> getCacheConfiguration() {
        return idVsConfig;
    }

    /**
     * Returns false, rather than failing, when the monitor itself is not cached.
     */
    public boolean hasCacheProperty(String mid, String key) {
        if (idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key)) {
            return true;
        }
        return false;
    }

    public boolean hasCacheConfig(String mid, String key) {
        if (idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * The stored value is turned into a string by concatenation, so a non-string value such as the
     * Long configFetchTime comes back as its decimal text. defvalue is returned only when the key
     * is absent.
     */
    public String getCacheProperty(String mid, String key, String defvalue) {
        if (idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key)) {
            defvalue = "" + idVsProperties.get(mid).get(key);
        }
        return defvalue;
    }

    /**
     * Returns the stored object as it is. The String default is what callers get back when the key
     * is absent, which is why updateCacheDCComponent's cast fails without a DCCOMPONENTS entry.
     */
    public Object getCacheConfiguration(String mid, String key, String defvalue) {
        if (idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key)) {
            return idVsConfig.get(mid).get(key);
        }
        return defvalue;
    }

    /**
     * Requires that mid is already cached; otherwise get returns null and the put throws
     * NullPointerException.
     */
    public void updateCacheProperties(String mid, String key, String value) {
        idVsProperties.get(mid).put(key, value);
    }

    /**
     * Has the same precondition as updateCacheProperties: the monitor's configuration table must
     * already exist.
     */
    public void updateCacheConfiguration(String mid, String key, String value) {
        idVsConfig.get(mid).put(key, value);
    }

    /**
     * Expects the DCCOMPONENTS configuration entry to be a HashMap from component name to a
     * Properties object, and changes that Properties in place.
     */
    public void updateCacheDCComponent(String mid, String ComponentName, String key, String value) {
        ((Properties) ((HashMap) getCacheConfiguration(mid, "DCCOMPONENTS", "")).get(ComponentName)).put(key, value);
    }


    /**
     * Throws NullPointerException when mid has no cached properties.
     */
    public void removeCacheProperties(String mid, String key) {
        idVsProperties.get(mid).remove(key);
    }

    public void removeCacheConfiguration(String mid, String key) {
        idVsConfig.get(mid).remove(key);
    }

    /**
     * Unlike updateCacheProperties, this replaces the whole properties table for mid with one
     * holding only this pair, so any other cached properties of that monitor are dropped.
     */
    public void setCacheProperties(String mid, String key, String value) {
        Hashtable props = new Hashtable();
        props.put(key, value);
        idVsProperties.put(mid, props);
    }

    /**
     * Replaces the entire properties entry for mid with the given table.
     */
    public void setCachedProperties(String mid, Hashtable properties) {
        idVsProperties.put(mid, properties);
    }

    public void setCachedConfiguration(String mid, Hashtable configuration) {
        idVsConfig.put(mid, configuration);
    }


    /**
     * Drops only the properties and configuration entries. Entries for the same key in idVsTask
     * and idVsprocConfig are left as they are.
     */
    public void removeCacheEntry(String mid) {
        EUMLog.log(module, mid + "No Cache - Going to remove from Cache ");
        try {
            idVsProperties.remove(mid);
            idVsConfig.remove(mid);
        } catch (Exception e) {
            EUMLog.log(module, mid + " Exception in Removing NOCache Entry : " + Util.getStackTrace(e));
        }
        EUMLog.log(module, mid + " - Cache Entry Removed");
    }


    /**
     * Estimates the server's current time to use as the fetch time of this batch. Example: a local
     * clock of 1,000,000 ms and an offset of 5,000 ms give 1,005,000.
     */
    public String checkAndUpdateMonitor(ArrayList<HashMap> mons, String host,String port,String app,ArrayList<String> mids) {
        long currentServerTime = System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
        return checkAndUpdateMonitor(new MonitorsConfig(host, port, app, currentServerTime, mons,mids));
        
    }

    /**
     * Status stays SUCCESS only if no monitor hits a failure branch; otherwise the last failure
     * status set is returned. An exception ends the loop, so the monitors after it in the list are
     * not processed.
     */
    public String checkAndUpdateMonitor(MonitorsConfig monitorsConfig) {
        String status = "SUCCESS";
        try {
            ArrayList<HashMap> mons = monitorsConfig.getMonitorsConfig();
            String host = monitorsConfig.getHost();
            String port = monitorsConfig.getPort();
            String app = monitorsConfig.getApp();
            ArrayList<String> mids = monitorsConfig.getMids();
            EUMLog.log(module, "[ MonitorConfDetails ] CACHED DETAILS : idVsProperties=" + idVsProperties.size() + ", idVsConfig=" + idVsConfig.size() + ", noConfigList=" + noConfigList.size());
            EUMLog.log(module, "[ MonitorConfDetails ][ Parse Result ] Size of Monitors Count :" + mons.size());
            // Staggers the task starts within one batch. Each scheduled monitor adds 100 ms, so
            // three scheduled monitors start after 0, 100 and 200 ms.
            int initialDelay = 0;
            for (int i = 0; i < mons.size(); i++) {
                HashMap propsAndConfig = mons.get(i);
                if (propsAndConfig.containsKey("properties")) {
                    Hashtable props = (Hashtable) propsAndConfig.get("properties");
                    // Every cached properties table carries the fetch time of its batch; the
                    // change check further down compares the next batch against it.
                    props.put("configFetchTime",monitorsConfig.getConfigFetchTime());
                    String mid = (String) props.get("mid");
                    String updatedTime = (String) props.get("ut");
                    String locationid = (String) props.get("locid");
                    String mt = (String) props.get("mt");
                    // For TESTPLATFORM entries, the monitor key and the log messages use testId in
                    // place of mid.
                    if (mt != null && !mt.isEmpty() && mt.equals("TESTPLATFORM")) {
                        mid = (String) props.get("testId");
                    }
                    // Defaults the type to "unknown" and the location to "0", so neither part of
                    // the key is null or empty.
                    if (mt == null || (mt != null && mt.equals(""))) {
                        mt = "unknown";
                    }
                    if (locationid == null || (locationid != null && locationid.equals(""))) {
                        locationid = "0";
                    }

                    try {
                        // For listed monitor types, the decoded password is written into the
                        // configuration itself. VCENTER uses the "PASSWORD" key and every other
                        // listed type uses "Password". Any failure is logged and the monitor is
                        // still processed.
                        if (Constants.PASSWORD_ENCRYPTED_MONITOR_TYPES.contains(mt) && propsAndConfig.containsKey("configuration")) {
                            Hashtable monitorConfig = (Hashtable) propsAndConfig.get("configuration");
                            if (monitorConfig.containsKey("passwordBase64Encoded")) {
                                String base64encodedPasswordObject = String.valueOf(monitorConfig.get("passwordBase64Encoded"));
                                if (base64encodedPasswordObject != null && !base64encodedPasswordObject.isEmpty()) {
                                    EUMLog.log("AGENT", "MonitorConfDetails : Decoding password for monitor:" + mid);
                                    String passwordDecoded = new String(Base64.decodeBase64(base64encodedPasswordObject));
                                    if (mt.equals("VCENTER")) {
                                        monitorConfig.put("PASSWORD", passwordDecoded);
                                    } else {
                                        monitorConfig.put("Password", passwordDecoded);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        EUMLog.log(module, "Exception parsing configuration during decoding encoded password for vmware monitor:" + mid);
                        e.printStackTrace();
                    }
                    try {
                        // For VMWAREESX, builds "VM_Values" next to "Values", with each value
                        // keyed as uuid + "_sep_" + name; for example, uuid "u1" named "vm-a"
                        // becomes "u1_sep_vm-a". The put happens after the loop, so if any VM
                        // lacks a name, getString throws and no VM_Values is added.
                        if (mt.equals("VMWAREESX") && propsAndConfig.containsKey("configuration")) {
                            Hashtable monitorConfig = (Hashtable) propsAndConfig.get("configuration");
                            JSONObject childIDJSON = (JSONObject) monitorConfig.get("CHILD_IDS"); // This will have the values of CHILD_ID and Names for every child type;
                            JSONObject virtualMachineChildConfigJSON = childIDJSON.getJSONObject("VirtualMachine");
                            JSONObject vmValues = virtualMachineChildConfigJSON.getJSONObject("Values"); // VM values keyed by UUID
                            JSONObject vmNames = virtualMachineChildConfigJSON.getJSONObject("Names"); // VM names keyed by UUID
                            JSONObject keyUpdatedVMValues = new JSONObject(); // VM values re-keyed as UUID_sep_name, so that the UUID can be extracted for any VM.
                            Iterator<String> vmValueIterator = vmValues.keys();
                            while (vmValueIterator.hasNext()) {
                                String uuid = vmValueIterator.next();
                                String vmName = vmNames.getString(uuid);
                                String vmChildKey = uuid + "_sep_" + vmName;
                                keyUpdatedVMValues.put(vmChildKey, vmValues.get(uuid));
                            }
                            virtualMachineChildConfigJSON.put("VM_Values", keyUpdatedVMValues);
                        }
                    } catch (Exception e) {
                        EUMLog.log(module, "Exception parsing child vm config for ESX monitor:" + mid);
                        e.printStackTrace();
                    }
                    try {
                        // The if guards only the probe refresh, which runs for already cached
                        // monitors of these types. The migration status entry is removed for every
                        // monitor of these types.
                        if (mt.matches("REALBROWSER|HOMEPAGE|SAAS_APPLICATION")) {
                            if (idVsProperties.containsKey(mid))
                                RealBrowserUtil.fetchAllProbeDetails();
                            // clear the migration status of this monitor
                            ServerCommunicationService.monitorMigrationStatus.remove(mid);
                        }
                    } catch (Exception e) {
                        EUMLog.log(module, "Exception while refreshing probeDetails for :" + mid);
                    }
                    String id = MonitorsUtil.constructMonitorKey(app, locationid, host, port, mt, mid);
                    // Checked before the new properties are cached, so the decision compares the
                    // old cached properties and task against the incoming ones.
                    boolean isResheduleTask = isSheduleTaskRequired(id, props);
                    
                    // Monitors with nocache "1" get a separate "_nocache_" key and are re-cached
                    // and re-scheduled on every batch, with no update-time check. scheduleTask
                    // cancels any earlier future for the key. The continue skips the 10 ms sleep.
                    if (props.containsKey("nocache")) {
                        String noCache = "" + props.get("nocache");
                        if (noCache != null && noCache.equals("1")) {
                            
                            id = app + "_" + locationid + "_" + host + "_" + port + "_" + mt + "_nocache_" + mid;
                            mids.add(id);
                            idVsProperties.put(id, props);
                            if (propsAndConfig.containsKey("configuration")) {
                                Hashtable config = (Hashtable) propsAndConfig.get("configuration");
                                config.putAll(props);
                                idVsConfig.put(id, config);
                            } else {
                                idVsConfig.put(id, new Hashtable<>());
                            }
                            if (checkConfProp(id)) {
                                EUMLog.log(module, "MonitorConfDetails - Rescheduling task for monitor id:" + id+ ", delay in ms-"+initialDelay);
                                AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                                ae.setID(id);
                                scheduleTask(ae, "" + props.get("mt"), initialDelay);
                                initialDelay += 100;
                            } else {
                                status = "CONFIGURATION_NOT_AVAILABLE";
                                // The no-config list is keyed by host_port and records the raw
                                // mid, not the composite key.
                                addNoConfigList(host + "_" + port, mid);
                            }
                            continue;
                        }
                    }
                    // mids collects the key of every monitor that carries properties, including
                    // those that later fail for missing configuration.
                    mids.add(id);

                    /*Handle Change */
                    if (idVsProperties.containsKey("" + id)) {

                        // Reads the cached fetch time and update time. A missing or non-numeric
                        // "ut" makes parseLong throw, which ends the whole batch through the outer
                        // catch.
                        Hashtable cachedProps = idVsProperties.get("" + id);
                        Long cachedFetchTime = (Long)cachedProps.get("configFetchTime");
                        Long cachedUpdateTime = Long.parseLong("" + cachedProps.get("ut"));
                        Long currentUpdateTime = Long.parseLong("" + props.get("ut"));
                        // Refreshes when this batch was fetched later or "ut" grew; for example,
                        // cached ut 100 and new ut 120 refresh the entry. Since each
                        // checkAndUpdateMonitor batch stamps a new fetch time, a later batch
                        // normally refreshes every monitor it lists. The task is restarted only
                        // when isResheduleTask says so.
                        if(monitorsConfig.getConfigFetchTime() > cachedFetchTime || currentUpdateTime > cachedUpdateTime ) {
                            EUMLog.log(module,"mid:"+id +" Fetch time (current:"+monitorsConfig.getConfigFetchTime()+" <==> cached:"+cachedFetchTime+") | Update Time (current:"+currentUpdateTime+" <==> cached:"+cachedUpdateTime+")");
                            // A changed monitor without configuration keeps its old cache and
                            // task, and is only recorded as missing configuration.
                            if (!propsAndConfig.containsKey("configuration")) {
                                status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";
                                addNoConfigList(host + "_" + port, mid);
                                continue;
                            }
                            idVsProperties.put(id, props);
                            Hashtable config = (Hashtable) propsAndConfig.get("configuration");
                            config.putAll(props);
                            idVsConfig.put(id, config);
                            if (isResheduleTask) {
                                EUMLog.log(module, "MonitorConfDetails - Rescheduling task for monitor id:" + id+ ", delay in ms-"+initialDelay);
                                AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                                ae.setID(id);
                                scheduleTask(ae, "" + props.get("mt"), initialDelay);
                                initialDelay += 100;
                            }
                        }
                        
                    } else {
                        // A monitor not cached yet needs configuration before anything is stored.
                        // Here the properties are not merged into the configuration; for "s24x7+"
                        // keys, scheduleTask does that merge.
                        if (!propsAndConfig.containsKey("configuration")) {
                            status = "CONFIGURATION_NOT_AVAILABLE";
                            addNoConfigList(host + "_" + port, mid);
                            continue;
                        }
                        idVsProperties.put(id, props);
                        Hashtable monconfig = (Hashtable) propsAndConfig.get("configuration");
                        // The PROCESS entry is removed, so it is kept only in idVsprocConfig and
                        // never in idVsConfig.
                        HashMap processconfig = (HashMap) monconfig.remove("PROCESS");
                        if (processconfig != null) {
                            idVsprocConfig.put(id, processconfig);
                        }
                        idVsConfig.put(id, monconfig);
                        if (!checkConfProp(id)) {
                            status = "CONFIGURATION_NOT_AVAILABLE";
                            addNoConfigList(host + "_" + port, mid);
                            continue;
                        }
                        EUMLog.log(module, "MonitorConfDetails - Scheduling task for monitor id:" + id+ ", delay in ms-"+initialDelay);
                        AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                        ae.setID(id);
                        scheduleTask(ae, "" + props.get("mt"), initialDelay);
                        initialDelay += 100;
                    }

                    // Pauses 10 ms after each cached monitor that reaches this point; paths that
                    // end in continue skip the pause.
                    Thread.sleep(10);
                    EUMLog.log(module,"Added sleep after current monitor mid" + mid + ",type=" + mt);

                } else {
                    // An entry without "properties" is skipped and only changes the status.
                    status = "NO_PARAMETERS_NOT_AVAILABLE";
                }
            }

        } catch (Exception e) {
            status = "CONFIGURATION_NOT_AVAILABLE";
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns true when there are no cached properties or no task yet, or when the existing task
     * is cancelled or finished. For an active task, it returns true only when both poll intervals
     * are positive and differ: old 5 and new 10 give true, while old 5 and new 5 give false.
     */
    private boolean isSheduleTaskRequired(String id, Hashtable newProps) {
        Hashtable oldProps = idVsProperties.get(id);
        if (oldProps != null & idVsTask!=null && idVsTask.containsKey(id)) {
            ScheduledFuture existingTask = idVsTask.get(id);
            if (existingTask != null && !existingTask.isCancelled() && !existingTask.isDone()) {
                long oldPollInterval = Util.parseLong("" + oldProps.get("pollinterval"), 0L);
                long newPollInterval = Util.parseLong("" + newProps.get("pollinterval"), 0L);
                if (oldPollInterval > 0 && newPollInterval > 0 && oldPollInterval != newPollInterval) {
                    EUMLog.log(module, id + "Resheduling task-Poll interval changed from-" + oldPollInterval + " to-" + newPollInterval);
                    return true;
                }
                return false;
            } else {
            	EUMLog.log(module, id + " Rescheduling task - existing task is no longer active (cancelled="+(existingTask != null ? existingTask.isCancelled() : "null")+", done="+(existingTask != null ? existingTask.isDone() : "null")+")");
            	return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Caches failover monitors without scheduling anything. Unlike checkAndUpdateMonitor, it does
     * not stamp configFetchTime or decode passwords. A change is any difference in "ut", and
     * DATASTORE, NUTANIX_HOST and NUTANIX_VM are always refreshed. An exception is only printed,
     * and the status set so far is returned.
     */
    public String updateHAMonitorConfig(ArrayList<HashMap> mons, String host,String port,String app,ArrayList<String> mids) {
        String status = "SUCCESS";
        try {
            EUMLog.log(module, "[ MonitorConfDetails ][ updateHAMonitorConfig ] Size of Monitors :" + mons.size());
            for (int i = 0; i < mons.size(); i++) {
                HashMap propsAndConfig = mons.get(i);
                if (propsAndConfig.containsKey("properties")) {
                    Hashtable props = (Hashtable) propsAndConfig.get("properties");
                    String mid = (String) props.get("mid");
                    String updatedTime = (String) props.get("ut");
                    String locationid = (String) props.get("locid");
                    String mt = (String) props.get("mt");
                    if (mt != null && !mt.isEmpty() && mt.equals("TESTPLATFORM")) {
                        mid = (String) props.get("testId");
                    }
                    if (mt == null || (mt != null && mt.equals(""))) {
                        mt = "unknown";
                    }
                    if (locationid == null || (locationid != null && locationid.equals(""))) {
                        locationid = "0";
                    }
                    String id = MonitorsUtil.constructMonitorKey(app, locationid, host, port, mt, mid);
                    if (props.containsKey("nocache")) {
                        String noCache = "" + props.get("nocache");
                        if (noCache != null && noCache.equals("1")) {
                            // On the nocache path here, the configuration is stored without
                            // merging the properties into it.
                            id = app + "_" + locationid + "_" + host + "_" + port + "_" + mt + "_nocache_" + mid;
                            mids.add(id);
                            idVsProperties.put(id, props);
                            if (propsAndConfig.containsKey("configuration")) {
                                idVsConfig.put(id, (Hashtable) propsAndConfig.get("configuration"));
                            } else {
                                idVsConfig.put(id, new Hashtable());
                            }
                            if (!checkConfProp(id)) {
                                status = "CONFIGURATION_NOT_AVAILABLE";
                                addNoConfigList(host + "_" + port, mid);
                                continue;
                            }
                            continue;
                        }
                    }
                    mids.add(id);

                    if (idVsProperties.containsKey("" + id)) {
                        Hashtable prop_old = (Hashtable) idVsProperties.get("" + id);
                        String ut_old = (String) prop_old.get("ut");
                        long cur_ut = 0;
                        long old_ut = 0;
                        // A "ut" that is missing or not numeric counts as 0, so an entry with two
                        // unparseable values is treated as unchanged.
                        try {
                            cur_ut = Long.parseLong(updatedTime);
                        } catch (Exception e) {
                        }
                        try {
                            old_ut = Long.parseLong(ut_old);
                        } catch (Exception e) {
                        }
                        EUMLog.log(module, id + " - ut = " + old_ut + " <==> " + cur_ut);
                        if ((old_ut != cur_ut || mt.matches("DATASTORE|NUTANIX_HOST|NUTANIX_VM"))) {
                            if (!propsAndConfig.containsKey("configuration")) {
                                status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";
                                addNoConfigList(host + "_" + port, mid);
                                continue;
                            }
                            idVsProperties.put(id, props);
                            idVsConfig.put(id, (Hashtable) propsAndConfig.get("configuration"));
                        }
                        // Runs on both paths. When the properties were just replaced above, this
                        // puts the old table back with the new values laid over it, so keys that
                        // the new properties lack are kept.
                        prop_old.putAll(props);
                        idVsProperties.put("" + id, prop_old);
                        if (checkConfProp(id)) {
                        } else {
                            status = "CONFIGURATION_NOT_AVAILABLE";
                            addNoConfigList(host + "_" + port, mid);
                        }

                    } else {
                        if (propsAndConfig.containsKey("configuration")) {
                            idVsProperties.put(id, props);
                            Hashtable monconfig = (Hashtable) propsAndConfig.get("configuration");
                            HashMap processconfig = (HashMap) monconfig.remove("PROCESS");
                            if (processconfig != null) {
                                idVsprocConfig.put(id, processconfig);
                            }
                            idVsConfig.put(id, monconfig);
                            if (checkConfProp(id)) {
                            } else {
                                status = "CONFIGURATION_NOT_AVAILABLE";
                                addNoConfigList(host + "_" + port, mid);
                            }
                        } else {
                            status = "CONFIGURATION_NOT_AVAILABLE";
                            addNoConfigList(host + "_" + port, mid);
                        }
                    }
                } else {
                    status = "NO_PARAMETERS_NOT_AVAILABLE";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Treats a monitor as ready when both its properties and its configuration tables exist. Only
     * the type and the map sizes are logged, not the contents.
     */
    public boolean checkConfProp(String mid) {
        try {
            if (idVsProperties.get(mid) != null && idVsConfig.get(mid) != null) {
                EUMLog.log(module, "[" + mid + "]\n Prop : removed config print for " + idVsProperties.get(mid).get("mt"));
                EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Exists ] [ Start DC ] Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
                return true;
            } else {
                EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Not Exists ] [ DC STOPPED ] Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
                return false;
            }
        } catch (Exception e) {
            EUMLog.log(module, "Error in Check Conf and Props : " + Util.getStackTrace(e));
            e.printStackTrace();

        }
        return false;

    }


    /**
     * Starts the task without an initial delay.
     */
    public void scheduleTask(Object ae, String monType) {
        scheduleTask(ae, monType, 0);
    }

    /**
     * Only keys that begin with "s24x7+" get a stored periodic task. The default period is 300000
     * ms. A pollinterval of -1 with continuousDC gives 60000 ms. Any other negative value is read
     * as seconds, so -30 gives 30000 ms. A positive value is minutes, so 5 gives 300000 ms, unless
     * one_minute_monitoring is "1", which forces 60000 ms.
     */
    public void scheduleTask(Object ae, String mtype, long initialDelay) {
        try {
            long pollInter = 300000L;
            String mkey = ((AgentExecutor) ae).getID();
            Hashtable props = idVsConfig.get("" + mkey);
            if (((AgentExecutor) ae).getID().startsWith("s24x7+")) {
                EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "]");
                Hashtable prop = idVsProperties.get("" + mkey);
                // props is the configuration table here, so the properties are copied into the
                // cached configuration itself, and property values overwrite configuration values
                // that share a key.
                props.putAll(prop);
                if (props.containsKey("pollinterval")) {
                    long pollInterval = Util.parseLong("" + props.get("pollinterval"), 0);
                    boolean isContinuousDC = Util.getBooleanValue("" + props.get("continuousDC"), false);
                    if (pollInterval < 0 && pollInterval == -1 && isContinuousDC) {
                        pollInter = 1000 * 60L;
                    } else if (pollInterval < 0) {
                        // negative poll interval is in seconds
                        pollInter = 1000 * Math.abs(pollInterval);
                    } else {
                        pollInter = Long.parseLong("" + props.get("pollinterval")) * 60 * 1000;
                        if (props.containsKey("one_minute_monitoring") && ((String) props.get("one_minute_monitoring")).equals("1")) {
                            pollInter = 1000 * 60;
                        }
                    }
                }
                EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "] to Schedule - " + ((AgentExecutor) ae).getID() + "  ::PollInterval :  " + pollInter);
                final long finalPollInter = pollInter;
                // compute makes cancel-then-schedule a single update per key. The old future is
                // cancelled without interrupting a running collection, the scheduler is purged,
                // the "count" property is reset to "0", and the new future becomes the stored
                // value. A scheduling failure is rethrown as a RuntimeException and reaches the
                // outer catch.
                idVsTask.compute(mkey, (key, value) -> {
                    if (value != null) {//to avoid duplicate scheduling
                        EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "] Schelue- Already scheular exu=ist so restart it.");
                        value.cancel(false);
                        ObjectHolder.getInstance().getDcScheduleManager().purgeScheduler();
                    }
                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mkey, "count","0");
                    try {
                        return ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, initialDelay, finalPollInter);
                    }catch (Exception exception){
                        EUMLog.log(module, "[ MonitorConfDetails ] Exception while scheduling the task for monitor : " + mkey);
                        throw new RuntimeException(exception);
                    }
                });
            } else {
                // For other keys, the data is collected in the calling thread when no thread pool
                // is needed. Otherwise it is handed to a schedule manager with delay 0 and period
                // -1, and the returned future is not kept in idVsTask.
                if (!ObjectHolder.getInstance().isThreadPollNeeded()) {
                    ((AgentExecutor)ae).collectData();
                } else {
                    // RBM monitors with browserType "3" go to the serial schedule manager; all
                    // others go to the general one.
                    if(mtype != null && (mtype.equalsIgnoreCase("RBM")) && "3".equals((String)props.get("browserType"))) {
                        EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Serial Scheduler for : " + mtype + "]");
                        ObjectHolder.getInstance().getSerialDCScheduleManager().scheduleTask(ae, 0L, 0 - 1);
                    } else {
                        EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "]");
                        ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0L, 0 - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepends the id, so adding "m1" and then "m2" under one key stores "m2:;:m1". Duplicates are
     * not checked.
     */
    public void addNoConfigList(String key, String id) {
        try {
            if (noConfigList.containsKey(key)) {
                id = id + ":;:" + noConfigList.get(key);
            }
            noConfigList.put(key, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeNoConfigList(String key) {
        try {
            if (noConfigList.containsKey(key)) {
                noConfigList.remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the stored string back into ids, newest first: "m2:;:m1" gives [m2, m1]. An unknown
     * key gives an empty list.
     */
    public ArrayList getNoConfigList(String key) {
        ArrayList mids = new ArrayList();
        try {
            String keys = "";
            if (noConfigList.containsKey(key)) {
                keys = noConfigList.get(key);
            }
            if (keys.length() > 0) {
                if (keys.indexOf(":;:") > 0) {
                    String[] mid = keys.split(":;:");
                    for (int i = 0; i < mid.length; i++) {
                        mids.add(mid[i]);
                    }
                } else {
                    mids.add(keys);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mids;
    }


    public static void main(String[] args) {
    }


    /**
     * Splits the parsed monitors by whether their properties contain failover_poller_location_id.
     * Failover monitors are always handed to PollerHighAvailabilityUtil. When HA is enabled their
     * collection is started there; otherwise they are only cached under app "s24x7+" with a mids
     * list that is then discarded. The remaining monitors go through the normal check with the
     * given fetch time. A parse failure returns "ERROR".
     */
    public String checkAndUpdatePollerMonitors(String responseXML, boolean isHAEnabled,long monitorsConfigFetchTime){
        try {
            ArrayList<HashMap> monitorsList = XMLParser.parse(responseXML);
            ArrayList<HashMap> probeMonitors = new ArrayList<>();
            ArrayList<HashMap> failOverProbeMonitors = new ArrayList<>();

            for (HashMap monitor : monitorsList) {
                Hashtable properties = (Hashtable) monitor.get("properties");
                if (properties != null && properties.containsKey("failover_poller_location_id")) {
                    failOverProbeMonitors.add(monitor);
                } else {
                    probeMonitors.add(monitor);
                }
            }
            if (failOverProbeMonitors.size() > 0) {
                PollerHighAvailabilityUtil.setFailOverMonitorConfig(failOverProbeMonitors);
                if (isHAEnabled) {
                    EUMLog.log("HA_START present in header of Config Receiver. Starting Polling for HA Monitors");
                    PollerHighAvailabilityUtil.startFailOverMonitorDC(monitorsConfigFetchTime);
                } else {
                    updateHAMonitorConfig(failOverProbeMonitors, "", "", "s24x7+", new ArrayList<String>());
                }
            }
            MonitorsConfig monitorsConfig = new MonitorsConfig(monitorsConfigFetchTime,probeMonitors);
            return checkAndUpdateMonitor(monitorsConfig);
        } catch (Exception e) {
            EUMLog.log("Exception in parsing monitor configuration");
            e.printStackTrace();
        }
        return "ERROR";
    }

    /**
     * Parses the XML and delegates to the overload that stamps the estimated server time. On a
     * parse failure, only the response length is logged, and "ERROR" is returned.
     */
    public String checkAndUpdateMonitor(String responseXML, String host, String port, String app, ArrayList mids) {

        try {
            ArrayList<HashMap> mons = XMLParser.parse(responseXML);
            return checkAndUpdateMonitor(mons, host, port, app, mids);
        }catch (Exception e){
            e.printStackTrace();
            EUMLog.log("MonitorConfDetails.checkAndUpdateMonitor failed to parse response of length : "+(responseXML == null ? 0 : responseXML.length()));
        }
        return "ERROR";
    }


    /**
     * Logs every cached configuration key and the full properties map on each call, then returns
     * the configuration or null.
     */
    public Hashtable<String, Object> getConfig(String id){
        EUMLog.log(" ALL CONFIG " + idVsConfig.keySet());
        EUMLog.log(" ALL PROPS " + idVsProperties);
            return idVsConfig.get(id);
    }


    public Map<String, String[]> getProcessConfig(String id) {
        return idVsprocConfig.get(id);
    }

    /**
     * Merges into an existing process map, so entries with the same name are overwritten;
     * otherwise the given map itself is stored.
     */
    public void updateProcessConfig(String key, Map<String, String[]> configuredProc) {
        Map<String, String[]> currentProc = idVsprocConfig.get(key);
        if (currentProc != null) {
            currentProc.putAll(configuredProc);
        } else {
            idVsprocConfig.put(key, configuredProc);
        }
    }

    /**
     * Shuts down the schedule manager's threads, cancels with interruption each task that was
     * still waiting, and clears idVsTask. Only then is the manager reset, so later scheduleTask
     * calls use a fresh manager. The cached properties and configuration are kept.
     */
    public void shutDownAllDC() {
        try {
            EUMLog.log("Suspend ALL Task.......");
            ObjectHolder.getInstance().getDcScheduleManager().shutDownAllThreads();
            List<Runnable> waitingTask = ObjectHolder.getInstance().getDcScheduleManager().waitingTaskAfterShutdDown();
            Iterator<Runnable> iterator = waitingTask.iterator();
            while (iterator.hasNext()) {
                ScheduledFuture taskToSuspend = (ScheduledFuture) iterator.next();
                taskToSuspend.cancel(true);
                EUMLog.log("Still Task Not susspend...................................");
            }
            idVsTask.clear();
            EUMLog.log("ALL Task Susspended....");
            ObjectHolder.getInstance().resetDcScheduleManager();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the future before cancelling it without interruption, so the key is gone even if
     * cancel fails. Returns false when there is no task or when cancel reports failure, for
     * example because the task already finished.
     */
    public boolean suspendTask(String key) {
        boolean status = false;
        try {
            ScheduledFuture taskToSuspend = idVsTask.remove(key);
            if (taskToSuspend != null) {
                status = taskToSuspend.cancel(false);
                ObjectHolder.getInstance().getDcScheduleManager().purgeScheduler();
                EUMLog.log("Suspending task for " + key + ". Suspend status is " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }


    /**
     * A key with no cached properties triggers a full reset through WMSMessageProcessor. Otherwise
     * the task is scheduled again at once, and any stored future for the key is replaced.
     */
    public void activateTask(String key) {
        Hashtable props = idVsProperties.get(key);
        if (props == null) {
            EUMLog.log("[ key not present in idVsProp So resetting the scheduler ]" + key);
            WMSMessageProcessor.resetAll();
        } else {
            AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
            ae.setID(key);
            scheduleTask(ae, "" + props.get("mt"));
        }
    }


    /**
     * Stops the OPMSERVER module if it is loaded, cancels every stored future with interruption,
     * and empties idVsTask. The caches stay intact, but activateProbeDC rebuilds from a reset
     * rather than from them.
     */
    public void suspendProbeDC() {
        if(ObjectHolder.getInstance().getModules()!=null)
            if(ObjectHolder.getInstance().getModules().containsKey("OPMSERVER"))
                Starter.shutdownModule("OPMSERVER");
        Iterator<Map.Entry<String, ScheduledFuture>> iterator  = idVsTask.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ScheduledFuture> mapentry = iterator.next();
            mapentry.getValue().cancel(true);
        }

        idVsTask.clear();
    }


    /**
     * Restarts the OPMSERVER module if it is loaded, then resets through WMSMessageProcessor so
     * that the configuration is fetched again.
     */
    public void activateProbeDC() {
        if(ObjectHolder.getInstance().getModules()!=null)
            if(ObjectHolder.getInstance().getModules().containsKey("OPMSERVER"))
                Starter.startModules("OPMSERVER");
        EUMLog.log("Poller activate request received. Reconciling poller to get latest monitor configuration");
        WMSMessageProcessor.resetAll();
    }


    /**
     * Ensures the persistence directory on every call, then creates one instance per module name
     * on first use, backed by <EUM_DIR>/persistence/<module>.txt. The parameter hides the field of
     * the same name.
     */
    public LocalPersistence getLocalPersistence(String module) {
        Util.createDirectory(Constants.EUM_DIR + File.separator + "persistence",new StringBuilder());
        LocalPersistence localPersistence = localPersistences.get(module);
        if (localPersistence == null) {
            localPersistence = new LocalPersistence(new File(Constants.EUM_DIR + File.separator + "persistence" + File.separator + module + ".txt"));
            localPersistences.put(module, localPersistence);
        }
        return localPersistence;
    }

    /**
     * Keeps a module's settings in an in-memory Properties loaded once from its file. writeConfig
     * and removeConfig change memory only, until flush or clear writes the whole set back. A read
     * failure is logged and the instance starts empty.
     */
    public class LocalPersistence {
        private Properties props = new Properties();
        private File file;

        public LocalPersistence(File file) {
            this.file = file;
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                } catch (Exception e) {
                    EUMLog.log("unable to read local persistence configuration : " + e);
                }
            }
        }

        public void writeConfig(String name, String value) {
            props.setProperty(name, value);
        }

        /**
         * Overwrites the file with every current property under a "writing" comment header, and
         * the finally block closes the writer even when store throws.
         */
        public void flush() throws IOException {
            FileWriter fw = null;
            try {
                fw = new FileWriter(file);
                props.store(fw, "writing");
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        }


        public String getConfig(String name) {
            return props.getProperty(name);
        }

        public boolean hasConfig(String name) {
            return props.getProperty(name) != null;
        }

        public void removeConfig(String name) {
            props.remove(name);
        }

        /**
         * Removes every key that starts with monitorId, so "m1" also matches "m10", and then
         * writes the result to the file.
         */
        public void clear(String monitorId) throws IOException {
            for (Object key : props.keySet()) {
                if (((String) key).startsWith(monitorId)) {
                    props.remove(key);
                }
            }
            flush();
        }

    }


}
