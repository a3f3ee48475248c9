/*
 * Caches per-monitor properties and configuration received as parsed XML, keyed by a monitor key,
 * and starts data collection for each monitor that has both. Monitor lists flow into
 * checkAndUpdateMonitor, which fills idVsProperties and idVsConfig, moves any PROCESS section into
 * idVsprocConfig, and passes the AgentExecutor held by ObjectHolder to scheduleTask. Periodic
 * futures are kept in idVsTask, so suspendTask, activateTask and suspendProbeDC can cancel or
 * restart them. Monitors that arrive without usable configuration are recorded per "host_port" in
 * noConfigList. checkAndUpdatePollerMonitors routes failover monitors to a high-availability path,
 * and LocalPersistence keeps one key/value file per module name.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.poller.highavailability.PollerHighAvailabilityUtil;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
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
 * Properties table per monitor key. Entries also carry configFetchTime, stamped when a monitor
 * list is processed, and "count", which scheduleTask resets to "0".
 */
private Map<String,Hashtable<String,String>> idVsProperties= new ConcurrentHashMapExtension<String, Hashtable<String,String>>();  //Hashtable per mid
/**
 * Configuration table per monitor key. For keys starting with "s24x7+", scheduleTask also merges
 * that monitor's properties into this table.
 */
private Map<String,Hashtable<String,Object>> idVsConfig= new ConcurrentHashMapExtension<String,Hashtable<String,Object>>();  //This should contain configuration only
/**
 * PROCESS sections taken out of a new monitor's configuration, keyed like idVsConfig.
 */
private LinkedHashMap<String,Map<String,String[]>> idVsprocConfig= new LinkedHashMap<String, Map<String,String[]>>();
/**
 * Futures for periodic tasks, filled only on the "s24x7+" branch of scheduleTask, so that they can
 * be cancelled later.
 */
private Map<String,ScheduledFuture> idVsTask=  new ConcurrentHashMapExtension<String, ScheduledFuture>();
/**
 * Maps "host_port" to the mids that lacked configuration, joined with ":;:".
 */
private Hashtable<String,String> noConfigList = new Hashtable<String,String>();
private String module = "AGENT";
/**
 * One LocalPersistence per module name, created on first request by getLocalPersistence.
 */
private Map<String, LocalPersistence> localPersistences = new HashMap<String, LocalPersistence>();
		
	/**
	 * Returns the live map itself, so changes made by callers affect this cache.
	 */
	public Map<String,Hashtable<String,String>> getCacheProperties(){
		return this.idVsProperties;
   }
	
	public Map<String,Hashtable<String,Object>> getCacheConfiguration(){
		return this.idVsConfig;
   }
	
	/**
	 * True only when an entry exists for mid and that entry contains key.
	 */
	public boolean hasCacheProperty(String mid, String key){
		if(idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key))
			return true;
		return false;
	}
	
	public boolean hasCacheConfig(String mid, String key){
		if(idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key))
			return true;
		return false;
	}
	
	/**
	 * A stored value is turned into a String by concatenation. If mid or key is absent, the given
	 * default comes back unchanged.
	 */
	public String getCacheProperty(String mid, String key, String defvalue){
		if(idVsProperties.containsKey(mid) && idVsProperties.get(mid).containsKey(key))
			defvalue = ""+idVsProperties.get(mid).get(key);
		return defvalue;
	}
	
	/**
	 * Returns the stored object without a cast, or the default String when mid or key is absent.
	 */
	public Object getCacheConfiguration(String mid, String key, String defvalue){
		if(idVsConfig.containsKey(mid) && idVsConfig.get(mid).containsKey(key))
			return idVsConfig.get(mid).get(key);
		return defvalue;
	}
	
	/**
	 * Requires an existing entry for mid; otherwise get(mid) returns null and put throws a
	 * NullPointerException. removeCacheProperties and removeCacheConfiguration behave the same
	 * way.
	 */
	public void updateCacheProperties(String mid, String key, String value){
		idVsProperties.get(mid).put(key,value);
	}
	
	public void updateCacheConfiguration(String mid, String key, String value){
		idVsConfig.get(mid).put(key,value);
	}
	
	/**
	 * Expects DCCOMPONENTS to be a HashMap from component name to Properties. When DCCOMPONENTS is
	 * absent, the default "" fails the cast to HashMap.
	 */
	public void updateCacheDCComponent(String mid,String componentName,String key,String value){
		((Properties)((HashMap)getCacheConfiguration(mid, "DCCOMPONENTS", "")).get(componentName)).put(key, value);
	}
	
	public void removeCacheProperties(String mid, String key){
		idVsProperties.get(mid).remove(key);
	}
	
	public void removeCacheConfiguration(String mid, String key){
		idVsConfig.get(mid).remove(key);
	}
	
	/**
	 * Replaces the whole properties table for mid with a new table holding only this pair, so any
	 * earlier keys are dropped.
	 */
	public void setCacheProperties(String mid, String key, String value){
		Hashtable props = new Hashtable();
		props.put(key, value);
		idVsProperties.put(mid, props);
	}
	
    /**
     * Clears only the properties and configuration maps. Any future in idVsTask and any process
     * config are left in place.
     */
    public  void removeCacheEntry(String mid) {
        EUMLog.log(module, mid +"No Cache - Going to remove from Cache ");
        try {
            idVsProperties.remove(mid);
            idVsConfig.remove(mid);
        } catch (Exception e) {
            EUMLog.log(module, mid +" Exception in Removing NOCache Entry : " + Util.getStackTrace(e));
        }
        EUMLog.log(module, mid +" - Cache Entry Removed");
    }
    
	public String checkAndUpdateMonitor(ArrayList<HashMap> mons, String host, String port, String app, ArrayList<String> mids){
		// Converts the local clock to server time using the difference held by ObjectHolder; the
		// result becomes the fetch time stamped on each monitor.
		long currentServerTime = System.currentTimeMillis() + ObjectHolder.getInstance().getServerAgentTimeDiff();
		return checkAndUpdateMonitor(new MonitorsConfig(host, port, app, currentServerTime, mons, mids));
	}

	public String checkAndUpdateMonitor(MonitorsConfig monitorsConfig){
		// Each failing monitor overwrites this status, so the returned value reflects the last
		// failure, and a later success does not reset it. Any uncaught exception ends the loop
		// through the outer catch, and the remaining monitors are skipped.
		String status="SUCCESS";
        try{
        	
        	ArrayList<HashMap> mons = monitorsConfig.getMonitorsConfig();
        	String host = monitorsConfig.getHost();
        	String port = monitorsConfig.getPort();
        	String app = monitorsConfig.getApp();
        	ArrayList<String> mids = monitorsConfig.getMids();
        	
        	EUMLog.log(module, "[ MonitorConfDetails ] CACHED DETAILS : " +
        			"idVsProperties="+idVsProperties.size()+", "+
        			"idVsConfig="+idVsConfig.size()+", "+
        			"noConfigList="+noConfigList.size());
        	EUMLog.log(module, "[ MonitorConfDetails ][ Parse Result ] Size of Monitors Count :"+mons.size());
        	for(int i=0; i< mons.size();i++){
        		HashMap propsAndConfig = (HashMap) mons.get(i);
        		if(propsAndConfig.containsKey("properties")){
	        		Hashtable props = (Hashtable) propsAndConfig.get("properties");
	        		// The stamped fetch time is what a later call compares against to decide
	        		// whether a cached monitor must be rescheduled.
	        		props.put("configFetchTime", monitorsConfig.getConfigFetchTime());
	        		String mid = (String) props.get("mid");
	        		String updatedTime = (String) props.get("ut");
	        		String locationid =(String) props.get("locid");
					String mt = (String) props.get("mt");
					// Test-platform monitors are keyed by testId instead of mid.
					if(mt != null && !mt.isEmpty() && mt.equals("TESTPLATFORM")){
					    mid = (String) props.get("testId");
					}
					// A missing or empty type becomes "unknown", and a missing or empty location
					// becomes "0", so the key never contains "null".
					if(mt == null || (mt != null && mt.equals("")))
						mt="unknown";
					if(locationid == null || (locationid != null && locationid.equals("")))
						locationid = "0";
					try{
						// For VMware-family types, a Base64 password is decoded into "PASSWORD"
						// for VCENTER and into "Password" otherwise. A decoding failure is logged
						// and processing continues.
						if(mt.matches("VMWAREESX|VMWAREVM|VMWARE_RESOURCEPOOL|VCENTER|HORIZONVIEW") && propsAndConfig.containsKey("configuration")){
							 Hashtable monitorConfig = (Hashtable) propsAndConfig.get("configuration");
							 Object base64encodedPasswordObject = monitorConfig.get("passwordBase64Encoded");
							 if(base64encodedPasswordObject != null){
								 EUMLog.log("AGENT","MonitorConfDetails : Decoding password for monitor:"+mid);
								 String passwordDecoded = new String(Base64.decodeBase64(base64encodedPasswordObject.toString()));
								 if(mt.equals("VCENTER"))
									 monitorConfig.put("PASSWORD", passwordDecoded);
								 else
								 monitorConfig.put("Password", passwordDecoded);							 }
						 }}catch(Exception e){
					    EUMLog.log(module, "Exception parsing configuration during decoding encoded password for vmware monitor:"+mid);
					    e.printStackTrace();
					}
					try{
						// For ESX hosts, the VirtualMachine Values are copied into VM_Values under
						// the key uuid + "_sep_" + name, for example uuid "u1" with name "vm-a"
						// becomes "u1_sep_vm-a". A missing JSON key throws, and the catch below
						// logs it.
						if(mt.equals("VMWAREESX") && propsAndConfig.containsKey("configuration")){
							Hashtable monitorConfig = (Hashtable) propsAndConfig.get("configuration");
							JSONObject childIDJSON = (JSONObject) monitorConfig.get("CHILD_IDS");
							JSONObject virtualMachineChildConfigJSON = (JSONObject) childIDJSON.getJSONObject("VirtualMachine");
							JSONObject vmValues = (JSONObject) virtualMachineChildConfigJSON.getJSONObject("Values");
							JSONObject vmNames  = (JSONObject) virtualMachineChildConfigJSON.getJSONObject("Names");
							JSONObject keyUpdatedVMValues =  new JSONObject();
							for (Iterator<String> vmValueIterator = vmValues.keys(); vmValueIterator.hasNext();) {
							    String uuid = vmValueIterator.next();
							    String vmName = vmNames.getString(uuid);
							    String vmChildKey = uuid+"_sep_"+vmName;
								keyUpdatedVMValues.put(vmChildKey, vmValues.get(uuid));
							}
							virtualMachineChildConfigJSON.put("VM_Values", keyUpdatedVMValues);
						}
					}catch(Exception e){
						EUMLog.log(module,  "Exception parsing child vm config for ESX monitor:"+mid);
						e.printStackTrace();
					}
					
			       String id =  MonitorsUtil.constructMonitorKey(app, locationid, host, port, mt,mid);
			       // When nocache is "1", the key is built inline, for example app "a", location
			       // "0", host "h", port "80", type "URL", mid "5" gives "a_0_h_80_URL_nocache_5".
			       // Such a monitor is stored and scheduled again on every call with no time
			       // comparison, and continue skips the sleep.
			       if(props.containsKey("nocache")){
			    	   String noCache = ""+props.get("nocache");
			    	   if(noCache != null && noCache.equals("1")){
			    		   id = app+"_"+locationid+"_"+host+"_"+port+"_"+mt+"_nocache_"+mid;
			    		   mids.add(id);
			    		   this.idVsProperties.put(id, props);
			    		   if(propsAndConfig.containsKey("configuration"))
			    			   this.idVsConfig.put(id, (Hashtable)propsAndConfig.get("configuration"));
			    		   else
			    			   this.idVsConfig.put(id, new Hashtable());
			    		   if(checkConfProp(id)){
								AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
								ae.setID(id);
								scheduleTask(ae,""+props.get("mt"));
			    		   }else{
			    			   status = "CONFIGURATION_NOT_AVAILABLE";
			    			   addNoConfigList(host+"_"+port, mid);
			    		   }
			    		   continue;
			    	   }
			       }
					// The key is added to mids whether or not it ends up scheduled, so the caller
					// sees every key handled.
					mids.add(id);
					// A cached monitor is replaced only when the incoming fetch time or ut is
					// newer. For example, cached ut 100 with incoming ut 105 replaces the entries
					// and reschedules; equal values leave the running task untouched.
					if(this.idVsProperties.containsKey(""+id)){
						Hashtable cachedProps = this.idVsProperties.get(""+id);
						Long cachedFetchTime = (Long)cachedProps.get("configFetchTime");
						Long cachedUpdateTime = Long.parseLong(""+cachedProps.get("ut"));
						Long currentUpdateTime = Long.parseLong(""+props.get("ut"));
						if(monitorsConfig.getConfigFetchTime() > cachedFetchTime || currentUpdateTime > cachedUpdateTime){
							EUMLog.log(module, "mid:"+id+" Fetch time (current:"+monitorsConfig.getConfigFetchTime()+" <==> cached:"+cachedFetchTime+") | Update Time (current:"+currentUpdateTime+" <==> cached:"+cachedUpdateTime+")");
							// Unlike the new-monitor branch, this path stores the configuration
							// with any PROCESS section still inside it.
							if(propsAndConfig.containsKey("configuration")){
								this.idVsProperties.put(id, props);
								this.idVsConfig.put(id, (Hashtable)propsAndConfig.get("configuration"));
								AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
								ae.setID(id);
								scheduleTask(ae,""+props.get("mt"));
							}else{
								status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";
								addNoConfigList(host+"_"+port, mid);
							}
						}
					}else{
						// For a monitor not seen before, PROCESS is removed from the configuration
						// before it is stored, so idVsConfig holds configuration only.
						if(propsAndConfig.containsKey("configuration")){
							this.idVsProperties.put(id, props);
							Hashtable monconfig = (Hashtable)propsAndConfig.get("configuration");
							HashMap processconfig = (HashMap)monconfig.remove("PROCESS");
							if(processconfig != null){
								this.idVsprocConfig.put(id, processconfig);
							}
							this.idVsConfig.put(id, monconfig);
							if(checkConfProp(id)){
								AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
								ae.setID(id);
								scheduleTask(ae, ""+props.get("mt"));
							}else{
								status = "CONFIGURATION_NOT_AVAILABLE";
								addNoConfigList(host+"_"+port, mid);
							}
						}else{
							status = "CONFIGURATION_NOT_AVAILABLE";
							addNoConfigList(host+"_"+port, mid);
						}
					}
					// Pauses 100 ms after each non-nocache monitor, which spaces out the
					// scheduling of successive monitors.
					Thread.sleep(100);
					EUMLog.log(module,   "Added sleep after current monitor mid"+mid+",type="+mt);
        		}else{
        			status = "NO_PARAMETERS_NOT_AVAILABLE";
        		}
        	}

        }catch(Exception e){
        	e.printStackTrace();
        }
        return status;
	}

	/**
	 * Uses the same keying as checkAndUpdateMonitor but never calls scheduleTask; it only
	 * refreshes the caches and noConfigList. It also does not stamp configFetchTime and does not
	 * decode passwords.
	 */
	public String updateHAMonitorConfig(ArrayList<HashMap> mons,String host,String port ,String app,ArrayList<String> mids){
		String status="SUCCESS";
        try{
        	EUMLog.log(module, "[ MonitorConfDetails ][ updateHAMonitorConfig ] Size of Monitors :"+mons.size());
        	for(int i=0; i< mons.size();i++){
        		HashMap propsAndConfig = (HashMap) mons.get(i);// This is HashMap having properties and configuration map
        		if(propsAndConfig.containsKey("properties")){
	        		Hashtable props = (Hashtable) propsAndConfig.get("properties");
	        		String mid = (String) props.get("mid");
	        		String updatedTime = (String) props.get("ut");
	        		String locationid =(String) props.get("locid");
					String mt = (String) props.get("mt");
					if(mt != null && !mt.isEmpty() && mt.equals("TESTPLATFORM")){
					    mid = (String) props.get("testId");
					}
					if(mt == null || (mt != null && mt.equals("")))
						mt="unknown";
					if(locationid == null || (locationid != null && locationid.equals("")))
						locationid = "0";
			       String id =  MonitorsUtil.constructMonitorKey(app, locationid, host, port, mt,mid);
			       if(props.containsKey("nocache")){
			    	   String noCache = ""+props.get("nocache");
			    	   if(noCache != null && noCache.equals("1")){
			    		   id = app+"_"+locationid+"_"+host+"_"+port+"_"+mt+"_nocache_"+mid;
			    		   mids.add(id);
			    		   this.idVsProperties.put(id, props);
			    		   if(propsAndConfig.containsKey("configuration"))
			    			   this.idVsConfig.put(id, (Hashtable)propsAndConfig.get("configuration"));
			    		   else
			    			   this.idVsConfig.put(id, new Hashtable());
			    		   if(!checkConfProp(id)){
			    			   status = "CONFIGURATION_NOT_AVAILABLE";
			    			   addNoConfigList(host+"_"+port, mid);
								continue;
			    		   }
			    		   continue;
			    	   }
			       }
					mids.add(id);
					if(this.idVsProperties.containsKey(""+id)){
						Hashtable prop_old = this.idVsProperties.get(""+id);
						String ut_old = (String)prop_old.get("ut");
						// A ut that cannot be parsed counts as 0, so a missing ut on both the old
						// and new entry compares as equal.
						long cur_ut = 0;
						long old_ut = 0;
						try{
							cur_ut = Long.parseLong(updatedTime);
						}catch(Exception e){}
						try{
							old_ut = Long.parseLong(ut_old);
						}catch(Exception e){}
						EUMLog.log(module, id+" - ut = "+old_ut+" <==> "+cur_ut);
						// DATASTORE, NUTANIX_HOST and NUTANIX_VM entries take the incoming
						// configuration on every call, whatever their ut.
						if(old_ut != cur_ut || mt.matches("DATASTORE|NUTANIX_HOST|NUTANIX_VM")){
							if(propsAndConfig.containsKey("configuration")){
								this.idVsProperties.put(id, props);
								this.idVsConfig.put(id, (Hashtable)propsAndConfig.get("configuration"));
							}else{
								status = "UPDATED_CONFIGURATION_NOT_AVAILABLE";
								addNoConfigList(host+"_"+port, mid);
								continue;
							}
						}
						// The old table is merged with the new values and stored back under the
						// key, so keys absent from the update survive. For example, old {ut:1,
						// a:x} plus new {ut:2} gives {ut:2, a:x}.
						prop_old.putAll(props);
						this.idVsProperties.put(""+id, prop_old);
						if(!checkConfProp(id)){
							status = "CONFIGURATION_NOT_AVAILABLE";
							addNoConfigList(host+"_"+port, mid);
						}
					}else{
						if(propsAndConfig.containsKey("configuration")){
							this.idVsProperties.put(id, props);
							Hashtable monconfig = (Hashtable)propsAndConfig.get("configuration");
							HashMap processconfig = (HashMap)monconfig.remove("PROCESS");
							if(processconfig != null){
								this.idVsprocConfig.put(id, processconfig);
							}
							this.idVsConfig.put(id, monconfig);
							if(!checkConfProp(id)){
								status = "CONFIGURATION_NOT_AVAILABLE";
								addNoConfigList(host+"_"+port, mid);
							}
						}else{
							status = "CONFIGURATION_NOT_AVAILABLE";
							addNoConfigList(host+"_"+port, mid);
						}
					}
        		}else{
        			status = "NO_PARAMETERS_NOT_AVAILABLE";
        		}
        	}

        }catch(Exception e){
        	e.printStackTrace();
        }
        return status;
	}	
	
	/**
	 * Only checks that both tables exist for the key; their contents are not examined.
	 */
	public boolean checkConfProp(String mid){
		try{
			if (idVsProperties.get(mid) == null || idVsConfig.get(mid) == null) {
				EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Not Exists ] [ DC STOPPED ] Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
				return false;
			}
			EUMLog.log(module, "[" + mid + "]\n Prop : removed config print for " + idVsProperties.get(mid).get("mt"));
			EUMLog.log(module, "[" + mid + "] [ Configuration and Properties for " + mid + " Exists ] [ Start DC ] Config Size : " + idVsConfig.size() + " Props Size : " + idVsProperties.size());
			return true;
		}catch(Exception e){
			EUMLog.log(module, "Error in Check Conf and Props : "+Util.getStackTrace(e));
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Keys starting with "s24x7+" get a periodic schedule tracked in idVsTask. Other keys get a
	 * one-shot run with period -1 on a schedule manager, or run inline through collectData when no
	 * thread pool is needed.
	 */
	public void scheduleTask(Object ae,String mtype){
		try{
			String mkey = ((AgentExecutor)ae).getID();
			// props is the configuration table, and on the periodic branch properties are merged
			// into it. This lets pollinterval and one_minute_monitoring be read from either
			// source.
			Hashtable props = idVsConfig.get(""+mkey);
			if(((AgentExecutor)ae).getID().startsWith("s24x7+")){
				EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"]");
				Hashtable prop = idVsProperties.get(""+mkey);
				props.putAll(prop);
				// Defaults to 300000 ms, which is five minutes. A negative pollinterval is taken
				// as seconds, so -30 gives 30000 ms. A positive value is taken as minutes, so 10
				// gives 600000 ms, unless one_minute_monitoring is "1", which forces 60000 ms.
				long pollInter =  300000L;
				if(props.containsKey("pollinterval")){
					long pollInterval = Util.parseLong(""+props.get("pollinterval"), 0);
					if(pollInterval<0){
						pollInter = Math.abs(pollInterval) * 1000L;						
					}else{
						pollInter =  Long.parseLong(""+props.get("pollinterval")) * 60L * 1000L;
						if(props.containsKey("one_minute_monitoring") && ((String)props.get("one_minute_monitoring")).equals("1"))
							pollInter = 60000L;
					}
				}
				EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"] to Schedule - "+ ((AgentExecutor)ae).getID()+"  ::PollInterval :  "+pollInter);

            // An existing task is cancelled before the new future replaces it in idVsTask, so one
            // key does not keep two periodic runs.
            if(idVsTask.containsKey(mkey)){
                EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"] Schelue- Already scheular exu=ist so restart it.");
                suspendTask(mkey);
            }
            // Resets the count through the instance held by ObjectHolder rather than through this
            // object directly.
            ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mkey, "count", "0");
            ScheduledFuture sctask = ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, pollInter);
            idVsTask.put(mkey, sctask);
			}else{
				if(ObjectHolder.getInstance().isThreadPollNeeded()){
					// RBM monitors with browserType "3" go to the serial schedule manager; all
					// other one-shot runs use the regular one.
					if((mtype != null && mtype.equalsIgnoreCase("RBM")) && "3".equals((String)props.get("browserType"))){
						EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Serial Scheduler for : "+mtype+"]");
						ObjectHolder.getInstance().getSerialDCScheduleManager().scheduleTask(ae, 0, -1);
					}else{
						EUMLog.log(module,"[ MonitorConfDetails ] [ Getting Scheduler for : "+mtype+"]");
						ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, 0, -1);
					}
				}else{
					((AgentExecutor)ae).collectData();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the new id in front of any existing list. For example, "a" followed by adding "b" gives
	 * "b:;:a". Duplicates are not filtered out.
	 */
	public void addNoConfigList(String key,String id){
		try{
			if(this.noConfigList.containsKey(key)){
				id=id+":;:"+this.noConfigList.get(key);
			}
			this.noConfigList.put(key, id);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void removeNoConfigList(String key){
		try{
			if(this.noConfigList.containsKey(key)){
				this.noConfigList.remove(key);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty list when the key is absent. For example, "b:;:a" splits into [b, a].
	 */
	public ArrayList getNoConfigList(String key){
		ArrayList mids = new ArrayList();
		String keys="";
		try{
			if(this.noConfigList.containsKey(key)){
				keys = this.noConfigList.get(key);
			}
			if(keys.length()>0){
				if(keys.indexOf(":;:")>0){
					String[] mid = keys.split(":;:");
					for (int i=0;i<mid.length;i++){
						mids.add(mid[i]);
					}
				}else{
					mids.add(keys);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mids;
	}
	
	public static void main(String[] args) {
	}

	/**
	 * Parses the XML once and separates monitors whose properties carry
	 * failover_poller_location_id. Those monitors are handed to PollerHighAvailabilityUtil and
	 * either started at once when HA is enabled, or cached through updateHAMonitorConfig under app
	 * "s24x7+" with a throwaway mids list. All remaining monitors go through checkAndUpdateMonitor
	 * with the given fetch time.
	 */
	public String checkAndUpdatePollerMonitors(String responseXML, boolean isHAEnabled, long monitorsConfigFetchTime) {

		try {
			ArrayList<HashMap> monitorsList = XMLParser.parse(responseXML);
			ArrayList<HashMap> probeMonitors = new ArrayList<>();
			ArrayList<HashMap> failOverProbeMonitors = new ArrayList<>();

			for(HashMap monitor : monitorsList) {
				Hashtable properties = (Hashtable) monitor.get("properties");
				// Separating HA and Probe monitors
				if(properties != null && properties.containsKey("failover_poller_location_id")) {
					failOverProbeMonitors.add(monitor);
				}
				else {
					probeMonitors.add(monitor);
				}
			}

			if(failOverProbeMonitors.size() > 0) {
				PollerHighAvailabilityUtil.setFailOverMonitorConfig(failOverProbeMonitors);
				// If HA_START is present in header then start HA MonitorTest DC else update HA config to normal MonitorConfDetail map
				if(isHAEnabled) {
					EUMLog.log("HA_START present in header of Config Receiver. Starting Polling for HA Monitors");
					PollerHighAvailabilityUtil.startFailOverMonitorDC(monitorsConfigFetchTime);
				}
				else {
					updateHAMonitorConfig(failOverProbeMonitors,"","","s24x7+", new ArrayList<>());
				}
			}

			MonitorsConfig monitorsConfig = new MonitorsConfig(monitorsConfigFetchTime, probeMonitors);
			return checkAndUpdateMonitor(monitorsConfig);
		}
		catch (Exception e) {
			EUMLog.log("Exception in parsing monitor configuration");
			e.printStackTrace();
			return "ERROR";
		}
	}

	/**
	 * Returns "ERROR" when parsing or processing throws here. Only the length of the response is
	 * logged, never its content.
	 */
	public String checkAndUpdateMonitor(String responseXML, String host, String port, String app, ArrayList mids){
        try{
        	ArrayList<HashMap> mons = XMLParser.parse(responseXML);
        	return checkAndUpdateMonitor(mons, host, port, app, mids);
        }catch(Exception e){
        	e.printStackTrace();
        	EUMLog.log("MonitorConfDetails.checkAndUpdateMonitor failed to parse response of length : "+(responseXML == null ? 0 : responseXML.length()));
        }
        return "ERROR";
	}
	
	/**
	 * Logs every configuration key and the full properties map on each call before returning the
	 * configuration.
	 */
	public Hashtable<String, Object> getConfig(String id) {
		EUMLog.log(" ALL CONFIG " + this.idVsConfig.keySet());
		EUMLog.log(" ALL PROPS " + this.idVsProperties);
		return (Hashtable<String, Object>) this.idVsConfig.get(id);
	}
	
	public Map<String,String[]> getProcessConfig(String id){
		return this.idVsprocConfig.get(id);
	}
	
	/**
	 * Merges into an existing process map, where same-named entries are overwritten, or else
	 * stores the given map itself.
	 */
	public void updateProcessConfig(String key,Map<String,String[]> configuredProc){
		Map<String,String[]> currentProc = this.idVsprocConfig.get(key);
		if(currentProc != null){
			currentProc.putAll(configuredProc);
		}else{
			idVsprocConfig.put(key,configuredProc);
		}
	}

	/**
	 * Shuts down the schedule manager's threads, cancels with interruption every future still
	 * reported as waiting, then resets the manager in ObjectHolder. Each waiting Runnable is cast
	 * to ScheduledFuture. idVsTask is not cleared.
	 */
	public void shutDownAllDC() {
		try {
			EUMLog.log("Suspend ALL Task.......");
			ObjectHolder.getInstance().getDcScheduleManager().shutDownAllThreads();
			List<Runnable> waitingTask = ObjectHolder.getInstance().getDcScheduleManager().waitingTaskAfterShutdDown();
			for (Iterator iterator = waitingTask.iterator(); iterator.hasNext();) {
				ScheduledFuture taskToSuspend = (ScheduledFuture) iterator.next();
				taskToSuspend.cancel(true);
				EUMLog.log("Still Task Not susspend...................................");
			}
			EUMLog.log("ALL Task Susspended....");
			ObjectHolder.getInstance().resetDcScheduleManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cancel(false) lets a collection already running finish, and purgeScheduler then drops
	 * cancelled tasks from the queue. The future stays in idVsTask, and false is returned for
	 * unknown keys.
	 */
	public boolean suspendTask(String key){
		boolean status=false;
		try{
			ScheduledFuture taskToSuspend = idVsTask.get(key);
			if(taskToSuspend!=null){
				status = taskToSuspend.cancel(false);
				ObjectHolder.getInstance().getDcScheduleManager().purgeScheduler();
				EUMLog.log("Suspending task for "+key+ ". Suspend status is "+status);
			}else{
				EUMLog.log("SuspendTask. Unable to find task for "+key);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

    /**
     * If no properties are cached for the key, WMSMessageProcessor.resetAll is called instead;
     * otherwise the monitor is rescheduled with the shared executor.
     */
    public void activateTask(String key){
			Hashtable props = idVsProperties.get(key);
            if(props == null){
                EUMLog.log("[ key not present in idVsProp So resetting the scheduler ]"+key);
                WMSMessageProcessor.resetAll();
            }else{
                AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
                ae.setID(key);
                scheduleTask(ae,""+props.get("mt"));
            }
    }
    
    /**
     * Stops the OPMSERVER module if it is loaded, then cancels every tracked future with
     * interruption. The entries stay in idVsTask.
     */
    public void suspendProbeDC() {
    	if(ObjectHolder.getInstance().getModules() != null && ObjectHolder.getInstance().getModules().containsKey("OPMSERVER")) {
    		Starter.shutdownModule("OPMSERVER");
    	}    	
    	for(Map.Entry<String, ScheduledFuture> mapentry : idVsTask.entrySet()) {
    		mapentry.getValue().cancel(true);
    	}
    }
    
    /**
     * Rather than restarting tracked futures, activation resets through WMSMessageProcessor so
     * that the latest configuration is fetched again.
     */
    public void activateProbeDC() {
    	if(ObjectHolder.getInstance().getModules() != null && ObjectHolder.getInstance().getModules().containsKey("OPMSERVER")) {
    		Starter.startModules("OPMSERVER");
    	}    	
    	EUMLog.log("Poller activate request received. Reconciling poller to get latest monitor configuration");
    	WMSMessageProcessor.resetAll();
    }

	/**
	 * Ensures the persistence directory exists on every call, then returns the cached instance for
	 * the module or creates one backed by "<module>.txt".
	 */
	public LocalPersistence getLocalPersistence(String module){
		Util.createDirectory(Constants.EUM_DIR + File.separator + "persistence", new StringBuilder());
		LocalPersistence localPersistence = localPersistences.get(module); 
		if(localPersistence == null){
			localPersistence = new LocalPersistence(new File(Constants.EUM_DIR + File.separator + "persistence" + File.separator + module+".txt"));
			localPersistences.put(module, localPersistence);
		}
		return localPersistence;
	}
	
	/**
	 * Holds values in memory; writeConfig and removeConfig change only memory until flush rewrites
	 * the file.
	 */
	public class LocalPersistence {
		
		private Properties props = new Properties();
		private File file;
		
		public LocalPersistence(File file){
			this.file = file;
			// A missing file starts empty. A read failure is logged and leaves whatever was loaded
			// so far.
			if(file.exists()){
				try (FileInputStream fis = new FileInputStream(file)) {
					props.load(fis);
				} catch (Exception e) {
					EUMLog.log("unable to read local persistence configuration : "+e);
				}
			}
		}
		
		public void writeConfig(String name, String value){
			props.setProperty(name, value);
		}
		
		/**
		 * Rewrites the whole file from the in-memory properties and closes the writer even when
		 * store throws.
		 */
		public void flush() throws IOException{
			FileWriter fw = null;
			try{
			 fw = new FileWriter(file);
			props.store(fw, "writing");
			}finally {
				if(fw != null){
					fw.close();
				}
			}
		}
		
		public String getConfig(String name) {
			return props.getProperty(name);
		}
		
		public boolean hasConfig(String name){
			return props.getProperty(name) != null;
		}
		
		public void removeConfig(String name) {
			props.remove(name);
		}
		
		/**
		 * Removes every key that starts with monitorId, so "m1" also removes "m10_x", and then
		 * writes the result to disk.
		 */
		public void clear(String monitorId) throws IOException{
			Iterator iterator = props.keySet().iterator();

			for ( ; iterator.hasNext(); ) {
				String key = (String) iterator.next();
				if (key.startsWith(monitorId)) {
					iterator.remove();
				}
			}

			flush();
		}	
		
	}
}
