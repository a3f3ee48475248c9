/*
 * Caches monitor properties and configuration parsed from a server XML response and schedules an
 * AgentExecutor for each monitor that has both. checkAndUpdateMonitor walks the parsed monitors
 * and builds a composite id for each. It stores or refreshes the two maps under that id, then
 * hands the executor to a scheduler or runs it inline. AgentExecutor later reads both maps through
 * the getters, which return the live maps, and calls removeCacheEntry for one-shot monitors.
 * noConfigList records, per host_port, the monitor ids whose configuration was missing, joined by
 * ":;:".
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * MonitorConfDetails
 */
public class MonitorConfDetails {
    //class level members
    private LinkedHashMap<String, Hashtable<String, String>> idVsProperties = new LinkedHashMap<String, Hashtable<String, String>>();
    /**
     * Uses the same keys as idVsProperties. LinkedHashMap keeps the order in which monitors were
     * first added.
     */
    private LinkedHashMap<String, Hashtable<String, String>> idVsConfig = new LinkedHashMap<String, Hashtable<String, String>>();
    /**
     * Keyed by host + "_" + port. The values are plain mids, not the composite ids used by the two
     * maps.
     */
    private Hashtable<String, String> noConfigList = new Hashtable<String, String>();
    private String module = "AGENT";

    /**
     * @return Map which contains monitor properties
     */
    public LinkedHashMap<String, Hashtable<String, String>> getCacheProperties() {
        // Returns the live map, so callers such as AgentExecutor read and change the cache
        // directly.
        return idVsProperties;
    }

    /**
     * @return Map which contains monitor configuration
     */
    public LinkedHashMap<String, Hashtable<String, String>> getCacheConfiguration() {
        return idVsConfig;
    }

    /**
     * Removes monitor details from cache
     * @param mid Monitor Id
     */
    public void removeCacheEntry(String mid){
        // Removes the id from both maps. Removing an absent key just does nothing.
        EUMLog.log(module, mid+  "No Cache - Going to remove from Cache ");
        try {
            idVsProperties.remove(mid);
            idVsConfig.remove(mid);
        } catch (Exception e){
            EUMLog.log(module, mid + " Exception in Removing NOCache Entry : " + Util.getStackTrace(e));
        }
        EUMLog.log(module, mid + " - Cache Entry Removed");
    }

    /**
     * @param responseXML Monitor configuration details in XML format
     * @param host Host Name
     * @param port Port Number
     * @param app Application Name
     * @param mids MonitorId list
     * @return Status - SUCCESS/CONFIGURATION_NOT_AVAILABLE/UPDATED_CONFIGURATION_NOT_AVAILABLE/NO_PARAMETERS_NOT_AVAILABLE
     */
    public String checkAndUpdateMonitor(String responseXML, String host, String port, String app,ArrayList<String> mids) {
        // Each failure overwrites this value and nothing resets it. The result is the status of
        // the last failing monitor, or SUCCESS only if none failed.
        String status = "SUCCESS";
        try {
            // A parse failure, or any unexpected exception in the loop, ends in the outer catch
            // with CONFIGURATION_NOT_AVAILABLE. Monitors handled before the failure stay cached
            // and scheduled.
            ArrayList<HashMap> mons = XMLParser.parse(responseXML);
            EUMLog.log(module, "[ MonitorConfDetails ] CACHED DETAILS : idVsProperties=" + idVsProperties.size() + ", idVsConfig=" + idVsConfig.size()+", noConfigList="+noConfigList.size());
            EUMLog.log(module, "[ MonitorConfDetails ][ Parse Result ] Size of Monitors Count :" + mons.size());
            for (int i = 0; i < mons.size(); i++) {
                HashMap propsAndConfig = mons.get(i);
                if (propsAndConfig.containsKey("properties")) {
                	
                    Hashtable props = (Hashtable) propsAndConfig.get("properties");
                    
                    String mid = (String) props.get("mid");
                    String updatedTime = (String) props.get("ut");
                    
                    String locationid = (String) props.get("locid");

                    String mt = (String) props.get("mt");
                    // A missing or empty mt becomes "unknown" and a missing or empty locid becomes
                    // "0". For example, app "a", no locid, host "h", port "80", mt "PING" and mid
                    // "7" give "a_0_h_80_PING_7".
                    if(mt == null || (mt != null && mt.equals("")) ){
                        mt = "unknown";
                    }                    
                    if(locationid == null || (locationid != null && locationid.equals("")) ){
                        locationid = "0";                   
                    }
                    String id = app +"_"+ locationid +"_"+host+"_"+ port + "_" +  mt + "_" + mid;

                    // For a nocache value of "1" the id gains "_nocache_" (for example
                    // "a_0_h_80_PING_nocache_7"). The entry is overwritten without comparing ut,
                    // an empty table stands in for missing configuration, and the regular path is
                    // skipped.
                    if(props.containsKey("nocache")){
                        String noCache = "" + props.get("nocache");
                        if(noCache != null && noCache.equals("1")) {
                            id = app +"_"+ locationid +"_"+host+"_"+ port + "_" +  mt + "_nocache_" + mid;
                            // mids receives the id of every monitor that has properties, even when
                            // its configuration check later fails.
                            mids.add(id);
                            idVsProperties.put(id, props);
                            if (propsAndConfig.containsKey("configuration")) {
                                idVsConfig.put(id, (Hashtable) propsAndConfig.get("configuration"));
                            } else {
                                idVsConfig.put(id, new Hashtable<String, String>());
                            }
                            if (checkConfProp(id)) {
                                AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                                ae.setID(id);
                                scheduleTask(ae, "" + props.get("mt"));
                            } else {
                                status = "CONFIGURATION_NOT_AVAILABLE";
                                // Records the plain mid under host_port so getNoConfigList can
                                // return it later.
                                addNoConfigList(host + "_" + port, mid);
                            }
                            continue;
                        }
                    }

                    mids.add(id);

                    // The id is already cached, so ut values are compared as longs. Unparsable or
                    // missing values count as 0. For example, old "100" and new "120" differ,
                    // while two unparsable values are treated as equal.
                    if (idVsProperties.containsKey("" + id)) {
                        Hashtable prop_old = idVsProperties.get("" + id);
                        String ut_old = (String) prop_old.get("ut");
                        long cur_ut = 0;
                        long old_ut = 0;
                        try {
                            cur_ut = Long.parseLong(updatedTime);
                        } catch (Exception e) {
                        }
                        try {
                            old_ut = Long.parseLong(ut_old);
                        } catch (Exception e) {
                        }
                        EUMLog.log(module, id + " - ut = " + old_ut + " <==> " + cur_ut);
                        // On a change, both tables are replaced if the response carries
                        // configuration. Otherwise the monitor is neither refreshed nor scheduled.
                        // When ut matches, the cached configuration is kept whatever the response
                        // holds.
                        if (old_ut != cur_ut) {
                            if (propsAndConfig.containsKey("configuration")) {
                                idVsProperties.put(id, props);
                                idVsConfig.put(id, (Hashtable) propsAndConfig.get("configuration"));
                            } else {
                                status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";
                                addNoConfigList(host + "_" + port, mid);
                                continue;
                            }
                        }

                        // Merges the new properties into the old table and stores that table
                        // again, which also replaces the props put at 352. Keys missing from the
                        // new response keep their old values.
                        prop_old.putAll(props);
                        idVsProperties.put("" + id, prop_old);
                        if (checkConfProp(id)) {
                            AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                            ae.setID(id);
                            scheduleTask(ae, "" + props.get("mt"));
                        } else {
                            status = "CONFIGURATION_NOT_AVAILABLE";
                            addNoConfigList(host + "_" + port, mid);
                        }
                    } else {
                        //new
                        if (propsAndConfig.containsKey("configuration")) {
                            idVsProperties.put(id, props);
                            idVsConfig.put(id, (Hashtable) propsAndConfig.get("configuration"));
                            if (checkConfProp(id)) {
                                AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                                ae.setID(id);
                                scheduleTask(ae, "" + props.get("mt"));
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
                    // An entry with no properties is skipped and nothing is added to mids.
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
     * Checks the configuration and property availability for the specified monitor id
     * @param mid Monitor Id
     * @return true / false
     */
    public boolean checkConfProp(String mid) {
        try {
            // In the mode ObjectHolder reports here, the full property and configuration contents
            // are logged as well.
            if(ObjectHolder.isSite24x7()) {
                EUMLog.log(module, "[" + mid + "]\n Prop : " + idVsProperties.get(mid) + "\n Config : " + idVsConfig.get(mid));
            }
            // Needs a non-null entry in both maps. An empty configuration table still passes.
            if (idVsProperties.get(mid) != null && idVsConfig.get(mid) != null) {
                EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Exists ]" + " [ Start DC ] " + " Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
                return true;
            } else {
                EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Not Exists ]" + " [ DC STOPPED ] " + " Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
                return false;
            }
        } catch (Exception e) {
            EUMLog.log(module, "Error in Check Conf and Props : " + Util.getStackTrace(e));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Schedule the Task to Scheduler Manager
     *
     * @param ae Task to run
     * @param mtype Monitor Type
     */
    public void scheduleTask(Object ae, String mtype) {
        try {
            // With a thread pool, type "RBM" (any case) goes to the serial scheduler and every
            // other type goes to the DC scheduler, with the arguments 0 and -1. Without a pool,
            // collectData runs on the calling thread, so checkAndUpdateMonitor waits for each
            // collection and ae must be an AgentExecutor.
            if (ObjectHolder.getInstance().isThreadPollNeeded()) {
                if(mtype!=null && mtype.equalsIgnoreCase("RBM")) {
                    EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Serial Scheduler for : " + mtype + "]");
                    ObjectHolder.getInstance().getSerialDCScheduleManager().scheduleTask(ae,0,-1);
                } else {
                    EUMLog.log(module, "[ MonitorConfDetails ] [ Getting Scheduler for : " + mtype + "]");
                    ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae,0,-1);
                }
            } else {                
              ((AgentExecutor) ae).collectData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param key Host Name and Port Number
     * @param id Monitor Id
     */
    public void addNoConfigList(String key, String id){
        try {
            // Prepends the new id to any existing text. For example, "5" followed by adding "7"
            // gives "7:;:5". Repeated ids are kept.
            if(noConfigList.containsKey(key)){
                id = id+":;:"+noConfigList.get(key);
            }
            noConfigList.put(key, id);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * @param key Host Name and Port Number
     * 
     * Removes Host and MIDs from NoConfigList
     */
    public void removeNoConfigList(String key){
        try {
            // Drops every recorded id for that host_port.
            if(noConfigList.containsKey(key)){
                noConfigList.remove(key);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * @param key Host Name and Port Number
     * @return MIDs list if noConfigList exists for the specified Host and Port
     */
    public ArrayList getNoConfigList(String key){
        ArrayList mids = new ArrayList();
        try {
            String keys = "";
            if(noConfigList.containsKey(key)){
                keys = noConfigList.get(key);
            }
            // Splits the stored text on ":;:". For example, "7:;:5" gives [7, 5], a single id
            // gives a one-element list, and an unknown key gives an empty list.
            if(keys.length()>0){
                if(keys.indexOf(":;:")>0){
                    String mid[] = keys.split(":;:");
                    for(int i=0;i<mid.length;i++){
                        mids.add(mid[i]);
                    }
                } else {
                    mids.add(keys);
                }
               
            }            
        } catch (Exception e){
            e.printStackTrace();
        }
        return mids;
    }

    public static void main(String args[]) {
    }

}
