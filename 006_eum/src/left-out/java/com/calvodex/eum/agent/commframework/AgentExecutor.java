/*
 * Runs one scheduled collection for a single monitor id and turns the outcome into an XML report.
 * setID supplies the id; run then merges the cached configuration and properties for it,
 * normalizes the monitor type and timeout, and collects data through the VMware master collector
 * or the per-type discovery/DC instance from ObjectHolder. Afterwards it may schedule root-cause
 * analysis, updates content-check cache flags, and passes the XML either to poller storage (probe
 * mode) or to ReportCollector. The status field goes 0 on setID, 1 while running, 3 once finished
 * and 4 at the end of the finally block; the two static timing maps are shared by all instances
 * and are updated under one lock.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.rca.util.RCAUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.datacollection.VMwareDataCollectionUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AgentExecutor implements Runnable, SchedulerInterface {
	
	/**
	 * Bounds the OAuth wait during a recheck: at most 5 cache reads, 45 seconds apart, so up to
	 * 225 seconds before the recheck collection runs.
	 */
	private static final int MAX_OAUTH_POLLER_RETRIES_COUNT = 5;
	private static final int OAUTH_RETRY_SLEEP_TIME_SECONDS = 45;
	/**
	 * Task state read by the scheduler: 0 after setID, 1 during collectData, 3 when done or
	 * failed, 4 when the finally block ends.
	 */
	int status = 0;
	String mid = "";
	/**
	 * startTime is set only by updateCollectionTime when agent.probe is "true"; endTime is set
	 * once a collected report is accepted.
	 */
	long startTime = 0,endTime=0;
	/**
	 * Default collection timeout of 10 minutes (600000 ms); updateTimeout replaces it from the
	 * dctimeout setting.
	 */
	long timeout = 10 * 60 * 1000;
	/**
	 * Configuration of the current run, loaded in collectData; replaceGlobalParams swaps it for a
	 * clone and the OAuth recheck can swap in a freshly read one.
	 */
	Hashtable<String, Object> config;
	String mtype = "";
	Thread t = null;
	private String module = "AGENT";
	/**
	 * Name the worker thread had before collectData prefixed it with the monitor id, kept so the
	 * finally block can restore it.
	 */
	private String threadName="current";
	int onemin_polling_decider = 0;
	
	/**
	 * True only while updatePollerActions runs the single up-to-down recheck.
	 */
	public boolean recheck = Boolean.FALSE;

	
	@Override
	public long getStartTime() {
		// Collection start in ms, or 0 if updateCollectionTime never ran in probe mode.
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public boolean isCompleted() {
		// Only status 2 counts as completed here; the values collectData sets are 1, 3 and 4.
		if (status == 2)
			return true;
		else
			return false;
	}

	@Override
	public void shutDown() {
		
	}
	
	@Override
	public long getTimeout() {
		return timeout;
	}
	
	 @Override
	public Thread getRunningThread() {
		EUMLog.log(module, "[" + mid + "] - GETTING RUNNING THREAD - " + status);
		// The thread stored at the start of collectData, or null before the task has run.
		return t;
	}

	public void clear() {
		// Clears only the id; status and config stay as they were.
		mid = "";
	}

	@SuppressWarnings("deprecation")
	public Hashtable<String, Object> updateCollectionTime(Hashtable<String, Object> monitorConfig) {
		String probe = System.getProperty("agent.probe");
		if(probe!=null&&probe.equals("true")) {
			//change collection time 
			startTime = System.currentTimeMillis();
			long ct = startTime + ObjectHolder.getInstance().getServerAgentTimeDiff();
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(""+mid, "ct", ""+ct);
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(""+mid, "ct", ""+ct);
		}
		return monitorConfig;
	}
	
	@Override
	public void run() {
		collectData();
	}

	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public void collectData() {
		String nocache = "0";
		try {
			t = Thread.currentThread();
			threadName=Thread.currentThread().getName();
			// Prefixes the thread name with the mid so log lines identify the monitor; the finally
			// block restores it unless ObjectHolder.isSite24x7 is true.
			Thread.currentThread().setName(mid+" - "+threadName);
			
			status = 1;
			try {
				ObjectHolder.getInstance();
				// The attribute update check applies only in probe mode and only to ids without
				// "PROBE"; a failure here is logged and collection goes on.
				if(ObjectHolder.isProbe() && (!mid.contains("PROBE"))) {
					MOConfigUpdateHandler.checkUpdateMOConfigAttribute(mid);
				}
			}
			catch (Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception during MoConfig Update Check."+ mid);
			}
			
			Hashtable<String, String> prop = (Hashtable<String, String>) ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get("" + mid);
			config = (Hashtable<String, Object>) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
			// Properties override configuration keys of the same name, so later lookups such as
			// nocache, mt and discovery see the property value.
			config.putAll(prop);
			
			config = updateCollectionTime(config);
			
			// Read early so the finally block can drop the cache entry when it is "1"; a missing
			// key gives the string "null", which keeps the entry.
			nocache = ""+config.get("nocache");
			String mt = updateMonitorType((String) config.get("mt"));

			timeout = updateTimeout(config);

			// The three flags default to false when the key is absent or not parseable as a
			// boolean.
			boolean discovery = Util.getBooleanValue((String) Util.getProperty(config, "discovery", "false"), false);
			boolean pollnow = Util.getBooleanValue((String) Util.getProperty(config, "pollnow", "false"), false);
			boolean checkAvailPoll = Util.getBooleanValue((String) Util.getProperty(config, "check_avail_poll", "false"), false);
			
			HashMap report = new HashMap();
			updateS247Properties(mt, true, report);
			// VMware-type monitors use the master collector, except a VMWARE_RESOURCEPOOL monitor
			// configured with vSphere credentials, which takes the normal per-type path.
			boolean isVmwareMasterDCMonitorType=(mt.matches("VMWAREESX|VMWAREVM|DATASTORE|VMWARE_RESOURCEPOOL|VMWAREESX_HARDWARE") && (!isClusterResourcePoolMonitor()));
			
			try {
				if(isVmwareMasterDCMonitorType) {
					
					if(VMWareConfigUtil.isVMwareMasterDataCollectionEnabled()) {
						
						// A null result from the master collector, a disabled master collector, or
						// an exception (handled below) all fall back to doDataCollection, so a
						// VMware-type monitor always ends with a report.
						report=VMwareDataCollectionUtil.checkDCAndGetReport(mt, config);
						
						if(report!=null)
							LoggerUtil.VMWARE_DC_LOGGER.info("DC Report obtained from VMware datacollector for monitor:"+mid);
						else {
							LoggerUtil.VMWARE_DC_LOGGER.info("Null value returned for monitor:"+mid+".Doing old datacollection");
							report=doDataCollection(discovery, mt);
						}
					}else {
						LoggerUtil.VMWARE_DC_LOGGER.info("VMware datacollector flag set to false. Doing old data collection for monitor:"+mid);
						report=doDataCollection(discovery, mt);
						
					}
				}
			}catch (Exception e) {
				
				LoggerUtil.VMWARE_DC_LOGGER.error("Exception occured while fetching data from VMware data collector for monitor:"+mid);
				LoggerUtil.VMWARE_DC_LOGGER.error(Util.getStackTrace(e));
				report=doDataCollection(discovery, mt);
			}
			 
			if(!isVmwareMasterDCMonitorType) {
				if (Constants.EUM_MONITORS.contains(mt)) {
					// Only EUM monitor types get $-placeholders replaced, and this happens before
					// collection so the DC instance sees the substituted values.
					replaceGlobalParams();
				}
				
				report = doDataCollection(discovery, mt);
			}
			// A report containing IDC is logged and dropped: no report is stored and no cache
			// flags are updated; only the finally block runs.
			if (report != null && report.containsKey("IDC")) {
				EUMLog.log(module, mid + " [ AE DC IGNORED ]" + report);
			} else {
				updateS247Properties(mt, false, report);
				endTime = System.currentTimeMillis();
				EUMLog.log(module, mid+" AE DC Completed  DC Time : "+((endTime - startTime)) + " ms ]");
				
				int avail = fetchAvailability(report);
				// The cached previous_status defaults to 1 (up) when absent or unparseable.
				int prev_avail = Util.parseInt(ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(""+mid, "previous_status", "1"), 1);
				try {
					boolean isSecondaryDc = Util.getBooleanValue(String.valueOf(config.get("issecondarydc")), false);
					// Secondary and primary data centres keep their trouble collection time under
					// separate cache keys, sFtct and pFtct.
					String ctKey = isSecondaryDc ? "sFtct" : "pFtct";
					String troubleCollectionTime = "";
					boolean isPreRCASupported = "URL".equals(mt) || "RESTAPI".equals(mt);
					// Pre-RCA needs the report flag, a URL or RESTAPI type, and the report's
					// trouble collection time equal to this run's ct. Because of short-circuiting,
					// troubleCollectionTime is filled only when the first two conditions hold;
					// otherwise it stays empty.
					boolean isPreRCA = Util.getBooleanValue(String.valueOf(report.get("isprercareqd")), false) && isPreRCASupported
							&& (troubleCollectionTime = String.valueOf(report.getOrDefault(ctKey, ""))).equals(config.get("ct"));
					if (isPreRCASupported) {
						// For URL and RESTAPI the value is written to the cache on every run,
						// including the empty string when it was never read from the report.
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, ctKey, troubleCollectionTime);
					}
					// Up-to-down means this poll returned 0 and the previous state was 1. The
					// previous state is the cached previous_status when the config holds that key,
					// else currentstatus, defaulting to 0.
					boolean isMonitorUpToDown = (avail == 0) && ((config.containsKey("previous_status") ? prev_avail : Util.parseInt((String) config.get("currentstatus"), 0)) == 1);
					if (config.containsKey("rca") && ObjectHolder.isProbe && (isPreRCA || isMonitorUpToDown)) {
						String rcaFn = (String) config.get("rcaFN");
						if (!ServerCommunicationService.isLinux()) {
							// On non-Linux hosts only the "P" mode is kept. rcaFn is used as a
							// regex against "P", so "P" or "P|T" gives "P" and "T" gives null,
							// which skips RCA.
							rcaFn = "P".matches(rcaFn) ? "P" : null;
						}
						String xmlResponse = (String) report.get("xmlResponse");
						String postUrl = (String) config.get("postUrl");
						if (rcaFn != null && !rcaFn.isEmpty() && xmlResponse != null && postUrl != null) {
							RCAUtil rcaUtil = new RCAUtil(mt, prev_avail, prev_avail,
									RCAUtil.getRCAConfigMap(report, config),
									ServerAgentConstants.getCustomerID(), (String) config.getOrDefault("ct", "1"),
									0, (String) report.get("xmlResponse"), rcaFn, true,
									postUrl, false);
							rcaUtil.setUseIPv6(Util.getBooleanValue((String) config.get("use_ipv6"), false));
							rcaUtil.setPreRCA(isPreRCA);
							if (isPreRCA) {
								rcaUtil.setTroubleCollectionTime(troubleCollectionTime);
							}
							if(config!=null) {
								rcaUtil.setMonitorConfig(config);
							}
							
							// When RCA is scheduled, the report's XML is replaced by the response
							// carrying the scheduled count; an empty or null result keeps the
							// original XML.
							xmlResponse = rcaUtil.getResponsewithRCAScheduledCount();
							if (xmlResponse != null && !xmlResponse.isEmpty()) {
								report.put("xmlResponse", xmlResponse);
							}
						}
					}
				} catch (Exception ex) {
					EUMLog.log(module, mid+"Exception in RCA Task scheduling "+Util.getStackTrace(ex));
				}
				// Probe mode stores reports through updatePollerActions; otherwise discovery flags
				// are cleared here and the XML goes straight to ReportCollector.
				String isProbe = System.getProperty("agent.probe");
				if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
					updatePollerActions(mt,discovery,pollnow,checkAvailPoll,avail,prev_avail,report,isVmwareMasterDCMonitorType);
				} else {
					if (discovery) {
						EUMLog.log(module, mid+" AE-Agentr Actions-Discovery-Avail: " + avail);
						// After a discovery run, previous_status is set to 2, and the discovery
						// flag is removed from both caches so the next run is a normal collection.
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid,"previous_status", "2");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "discovery");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "discovery");
					}
					ReportCollector.updateReport(mid, fetchXMLResponseFromDCResult(report));
				}
				status = 3;
				EUMLog.log("SCHEDULER", "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
			}
		} catch(Exception ex){
			EUMLog.log("[ "+ mid + " ]  AE DC ERROR "+Util.getStackTrace(ex));
			// Any exception during collection still yields a report: a down DC element with error
			// code 3002 and the exception message.
			ReportCollector.updateReport(mid, getErrorResponse(config, ex.getMessage()));
			status = 3;
			ex.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			// Runs even after an Error, so the scheduler always sees 3 and then 4 when the task
			// ends.
			status = 3;
			EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
			if(!ObjectHolder.isSite24x7())
				Thread.currentThread().setName(threadName);
			// nocache "1" marks a one-off monitor whose cached entry is removed after a single
			// run.
			if(nocache != null && nocache.equalsIgnoreCase("1")) {
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry(mid);
			}
			status=4;
		}

	}

	/**
	 * This method is used to check whether the monitor is of type VMWARE_CLUSTER_RESOURCEPOOL
	 *
	 * @return {@link Boolean}
	 */
	private boolean isClusterResourcePoolMonitor() {
		try {
			String monitorType = (String) config.get("mt");
			if (!monitorType.equals("VMWARE_RESOURCEPOOL")) {
				return false;
			}
			Object isVsphereCredentialObject = config.get("IsVsphereCredential");
			if (isVsphereCredentialObject == null) {
				return false;
			}
			// A non-String value here throws ClassCastException, which the catch turns into false.
			boolean isVsphereCredential = Boolean.parseBoolean((String) isVsphereCredentialObject);
			if (!isVsphereCredential) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LoggerUtil.ROOT_LOGGER.error("Exception checking for cluster resource pool :"+Util.getStackTrace(e));
			return false;
		}
	}


	@SuppressWarnings("rawtypes")
	private void updatePollerActions(String mt, boolean discovery,boolean pollnow, boolean checkAvailPoll, int avail, int prev_avail,HashMap report, boolean isVmwareMasterDCMonitorType) {
		try {
			EUMLog.log(module, mid+" AE-Poller Actions Starts");
			boolean sendReportImd = false;
			// Exactly one branch runs: discovery, poll-now, wmsupdate, or a regular poll. Each of
			// the first three removes its flag from both caches so it applies to one run only.
			if (discovery) {
				EUMLog.log(module, mid+" AE-Poller Actions-Discovery-Avail: " + avail);
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid,"previous_status", "2");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "discovery");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "discovery");
				sendReportImd = true;
				if (avail == 0) {
					EUMLog.log(module, mid+" AE-Poller Actions-Discovery : " + discovery + " Avail: " + avail + "Stop Task");
					// A discovery that finds the monitor down schedules a TaskSuspender for this
					// mid with a 3000 delay, stopping its scheduled task.
					ObjectHolder.getInstance().getTaskSuspendScheduleManager().scheduleTask(new TaskSuspender("" + mid),3000, 0);
				}
			} else if (pollnow) {
				EUMLog.log(module,mid+" AE-Poller Actions-PollNow-Avail: " + avail);
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "pollnow");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "pollnow");
				sendReportImd = true;
			} else if(config.containsKey("wmsupdate")) {
				EUMLog.log(module,mid+" AE-Poller Actions-wmsupdate:" + ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration(""+mid, "wmsupdate", "false").equals("true"));
				// wmsupdate sends the report immediately only when its value is "true"; the key is
				// removed whatever its value.
				if(Util.getProperty(config, "wmsupdate", "false").equals("true")){
					sendReportImd = true;
				}
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "wmsupdate");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "wmsupdate");
			} else {
				
				EUMLog.log(module,mid+" AE-Poller Actions-Avail: " + avail + "-PrevAvail:" + prev_avail);
				// A first failure after an up state gets one recheck before the report is stored.
				// Two failures in a row, or any failure when previous was already 0, are reported
				// without a recheck.
				if (avail == 0 && prev_avail == 1) {
					recheck = Boolean.TRUE;
					// Stored in ms so the recheck uses the timeout already computed by
					// updateTimeout and does not rescale it.
					config.put("dctimeout", "" + timeout);
					updateCollectionTime(config);
					if(config.containsKey("retry")) {
						// The retry option is forced off during this recheck.
						config.put("retry", "false");
					}
					EUMLog.log(module,mid+" AE-Poller Actions-First Recheck");
					HashMap report_recheck1 = null;
					try {
						
						if(isVmwareMasterDCMonitorType) {
							
							// Same choice as in collectData, but the resource-pool exclusion uses
							// the IsVsphereCredential flag directly instead of
							// isClusterResourcePoolMonitor.
							if(VMWareConfigUtil.isVMwareMasterDataCollectionEnabled() && (!mt.equals("VMWARE_RESOURCEPOOL") || !Util.getBooleanValue(Util.getProperty(config,"IsVsphereCredential","false"), false))) {
								
								report_recheck1=VMwareDataCollectionUtil.checkDCAndGetReport(mt, config);
								
								if(report_recheck1!=null)
									LoggerUtil.VMWARE_DC_LOGGER.info("DC Report obtained on retry from VMware datacollector for monitor:"+mid);
								else {
									LoggerUtil.VMWARE_DC_LOGGER.info("Null value returned on retry for monitor:"+mid+".Doing old datacollection");
									report_recheck1=doDataCollection(discovery, mt);
								}
							}
							else {
								LoggerUtil.VMWARE_DC_LOGGER.info("VMware datacollector flag set to false. Doing old data collection for retry of monitor:"+mid);
								report_recheck1=doDataCollection(discovery, mt);
							}
						}
					
					}catch (Exception e) {
						
						LoggerUtil.VMWARE_DC_LOGGER.error("Exception occured while fetching data from VMware data collector for monitor:"+mid);
						LoggerUtil.VMWARE_DC_LOGGER.error(Util.getStackTrace(e));
						report_recheck1=doDataCollection(discovery, mt);
					}
					
					if(!isVmwareMasterDCMonitorType) {
						try {
							Object isOAuthConfigured = config.get("tokenConfigured");
							// For OAuth monitors the recheck waits until the cached ut timestamp
							// changes, which signals a new configuration. It then recollects with
							// that configuration, or after five unchanged reads with the old one.
							if (isOAuthConfigured != null && isOAuthConfigured.toString().equals("true")) {
								Object lastUpdatedTimeObject = config.get("ut");
								Long lastUpdatedTime = Long.parseLong(lastUpdatedTimeObject.toString());
								for (int i=0; i< MAX_OAUTH_POLLER_RETRIES_COUNT; i++) {
									Hashtable<String, String> prop = (Hashtable<String, String>) ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get("" + mid);
									Hashtable<String, Object> monitorConfig = (Hashtable<String, Object>) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
									monitorConfig.putAll(prop);
									Object newLastUpdatedTimeObject = monitorConfig.get("ut");
									if(newLastUpdatedTimeObject != null){
										Long lastUpdatedNewTime = Long.parseLong(newLastUpdatedTimeObject.toString());
										if(!lastUpdatedNewTime.equals(lastUpdatedTime)) {
											EUMLog.log(module, "Changing configuration and rechecking for monitor:"+mid);
											config = monitorConfig;
											break;
										}
									}
									Thread.sleep(OAUTH_RETRY_SLEEP_TIME_SECONDS *1000);
								}
							}
						} catch (Exception e) {
							EUMLog.log(module, "Exception occured during oauth retry check for monitor:" + mid);
							e.printStackTrace();
						}
						report_recheck1 = doDataCollection(discovery, mt);
					}
					// A recheck report without availability and without a readable xmlResponse
					// counts as down (0).
					int recheck1 = fetchAvailability(report_recheck1);
					EUMLog.log(module,mid+" AE-Poller Actions-Recheck-First-Avail: " + recheck1);
					if(recheck1 == 0) {
						updateCollectionTime(config);
					}
					EUMLog.log(module,mid+" AE-Poller Actions-Recheck-Avail: " + avail + "-PrevAvail:" + prev_avail + "Recheck 1:" + recheck1);
					// A successful recheck replaces the report and marks the monitor up. Otherwise
					// the first report is kept and avail stays at the value from the first poll.
					if (recheck1 == 0 && avail == 0) {
						avail = 0;
					} else if(recheck1 == 1) {
						report = report_recheck1;
						avail = recheck1;
					}
					recheck = Boolean.FALSE;
				} 
				// Immediate send when the state changed or the monitor is down. Example: avail 1
				// with prev 1 goes to general storage; avail 0 with prev 0, or avail 1 with prev
				// 0, is sent immediately.
				if (avail != prev_avail || avail == 0) {
					sendReportImd = true;
				}
			}
			
			String dcXMLReportString = fetchXMLResponseFromDCResult(report);
			if(checkAvailPoll) {
				// The marker is added only where the XML contains the exact text pollNow="true";
				// either way the check_avail_poll flag is then removed.
				dcXMLReportString = dcXMLReportString.replace("pollNow=\"true\"", "pollNow=\"true\" check_avail_poll=\"true\"");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "check_avail_poll");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "check_avail_poll");
			}
			
			// Ids containing "PROBE" always go to immediate storage.
			if (!sendReportImd && !mid.contains("PROBE")) {
				
				PollerReportStorageUtil.saveGeneralReport(mid, dcXMLReportString);
				
			} else {
				
				PollerReportStorageUtil.saveImmediateReport(mid, dcXMLReportString);
			}
			
			// Records the final availability, after any recheck, as the next run's
			// previous_status. In the discovery branch this overwrites the "2" written above. An
			// exception earlier in the method skips it.
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid,"previous_status", "" + avail);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private long updateTimeout(Hashtable prop) {
		if (prop.containsKey("dctimeout")) {
			// dctimeout is given in seconds: "30" becomes 30000 ms. The ms value is written back
			// to config as a string, and a non-numeric value throws to collectData's error
			// handler.
			timeout = (Long.parseLong("" + prop.get("dctimeout"))) * 1000;
		} else {
			timeout = 10 * 60 * 1000;
		}
		config.put("dctimeout",""+timeout);
		return timeout;
	}
	
	private String updateMonitorType(String mt) {
		// Collapses any type whose name starts with dns, ping, ldap or mail, in any case, to its
		// base type; for example "dnsRecord" becomes "DNS". The config's mt is updated to match.
		if (mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")) {
			mt = "DNS";
			config.put("mt", "DNS");
		} else if (mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")) {
			mt = "PING";
			config.put("mt", "PING");
		} else if (mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")) {
			mt = "LDAP";
			config.put("mt", "LDAP");
		} else if (mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")) {
			mt = "MAIL";
			config.put("mt", "MAIL");
		} 
		return mt;
	}

	/**
	 * Per-type totals of DC time in ms and counts of tasks, shared by every instance and updated
	 * under the lock on the first map.
	 */
	public static HashMap<String, Long> monitorTypeCummulativeDCTime = new HashMap();
	public static HashMap<String, Integer> monitorTypeTaskCount = new HashMap();

	@SuppressWarnings({  "unused", "rawtypes", "unchecked" })
	private HashMap doDataCollection(boolean discovery, String mt) {
		HashMap report = new HashMap();
		try {
			if (discovery) {
				EUMLog.log(module,mid+"AE Discovery " + mt + "-config : " + config.keySet() + "");
				DiscoveryInterface dc = ObjectHolder.getDiscoveryInstance(mt);
				// Discovery runs instead of collection: no DC component handling and no timing are
				// recorded.
				report = dc.discover(config);
				EUMLog.log(module, mid+"AE Discovery COMPLETED ");
			} else {
				// Component flags must be in config before startDatacollection reads them, and
				// upDCComponentStatus must run after it to record what was collected.
				addDCComponentsToConfig();
				EUMLog.log(module, mid+"AE DC " + mt + " -config : " + config.keySet() + "");
				long startTime = System.currentTimeMillis();
				report = ObjectHolder.getDCInstance(mt).startDatacollection(config);
				EUMLog.log(module, mid+"AE DC COMPLETED");
				upDCComponentStatus();
				// Timing is recorded only outside probe mode and not for HOMEPAGE or REALBROWSER.
				// Example: runs of 200 ms and then 300 ms give a total of 500 and a count of 2.
				if(!mt.matches("HOMEPAGE|REALBROWSER") && !ObjectHolder.isProbe()) {
					synchronized (monitorTypeCummulativeDCTime) {
					if(monitorTypeCummulativeDCTime.containsKey(mt)) {
						int taskCount = monitorTypeTaskCount.get(mt) + 1;
						monitorTypeTaskCount.put(mt,taskCount);
						monitorTypeCummulativeDCTime.put(mt,monitorTypeCummulativeDCTime.get(mt)+(System.currentTimeMillis()-startTime));
						EUMLog.log(module,mid+"starttime "+startTime+" task count "+taskCount+" response time "+monitorTypeCummulativeDCTime.get(mt));
					} else {
						monitorTypeCummulativeDCTime.put(mt,System.currentTimeMillis()-startTime);
						monitorTypeTaskCount.put(mt, 1);
					}
					}
				}
			}
		} catch (Exception ex) {
			// On an exception, the empty map (or whatever report was assigned before the failure)
			// is returned and the caller carries on with it.
			ex.printStackTrace();
		}
		return (HashMap) report;
	}

	/**** Replaces global parameters in a copy of the config ****/
	@SuppressWarnings("rawtypes")
	private void replaceGlobalParams() {
		GlobalParameterProcessor gvp = new GlobalParameterProcessor();
		// Works on a clone so the substituted values replace entries only in this run's copy of
		// the configuration; replacing the value of an existing key does not change the key set
		// being iterated.
		config = (Hashtable)config.clone();
		for(String configKey : config.keySet()) {
			Object value = config.get(configKey);
			if(value==null || !(value instanceof String) || !((String) value).contains("$")) {
				continue;
			} 
			config.put(configKey, gvp.getReplacedText((String) value));
		}
		try {
			// RESTAPISEQ configs keep step parameters in a list of tables under sequence, and
			// $-placeholders in those string values are replaced as well.
			if(config.get("mt").equals("RESTAPISEQ") && config.get("sequence") instanceof ArrayList) {
				for(Hashtable<String,String> sequence : (ArrayList<Hashtable<String,String>>)config.get("sequence")) {
					for(String key : sequence.keySet()) {
						Object object = sequence.get(key);
						if(object instanceof String && ((String)object).contains("$")) {
							sequence.put(key, gvp.getReplacedText((String) object));
						}
					}
				}
			}
		} catch (Exception exception) {
			EUMLog.log(module, mid+"AE replaceGlobalParams : Error occurred while replacing global params in config : "+exception.getMessage());
		}
	}
	
	private void addDCComponentsToConfig() {
		try {
			if (config.containsKey("DCCOMPONENTS")) {
				Properties dcComponents = new Properties();
				// Maps each DCCOMPONENTS entry to a Boolean saying whether that component is due
				// in this poll. The result goes under DCComponents, a distinct key from
				// DCCOMPONENTS.
				for(Map.Entry<String, Properties> dcProp:((Map<String, Properties>)config.get("DCCOMPONENTS")).entrySet()) {
					boolean allowDataCollectionForThispoll = CheckIfDataCollectionIsAllowed(dcProp.getValue());
					dcComponents.put(dcProp.getKey(), allowDataCollectionForThispoll);
				}
				config.put("DCComponents", dcComponents);
			}
		} catch (Exception e) {
			EUMLog.log(module, mid+"AE addDCComponentsToConfig : Error occurred while adding dc component to config : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private boolean CheckIfDataCollectionIsAllowed(Properties dcProp) {
		boolean pollStatus = false;
		try {
			long currentTime = System.currentTimeMillis();
			long lastCollectedTime = Long.parseLong(dcProp.getProperty("LastDCTime", "-1"));
			long pollingInteval = Long.parseLong(dcProp.getProperty("DefaultPollInterval", "5"));
			// Minutes since the last collection, floored. Example: last 10 min ago with interval 5
			// gives 10 >= 5, so the component is collected. With no LastDCTime the default of -1
			// makes the gap huge, so it is always due; a parse error leaves it not due.
			long timedifference = (currentTime - lastCollectedTime) / (60 * 1000);
			if (timedifference >= pollingInteval) {
				pollStatus = true;
			}
		} catch (Exception e) {
			EUMLog.log(module, mid+"AE CheckIfDataCollectionIsAllowed : Error occurred while checking dc component status for this poll : "+e.getMessage());
			e.printStackTrace();
		}
		return pollStatus;
	}
	
	private void upDCComponentStatus() {
		try {
			if (config.containsKey("DCComponents")) {
				Properties dcProps = (Properties)config.get("DCComponents");
				Enumeration<?> e= dcProps.propertyNames();
				while (e.hasMoreElements()) {
					String componentName = (String) e.nextElement();
					// Only components that were due get a new LastDCTime. DCComponents is then
					// removed so the next poll recomputes the flags.
					if(dcProps.get(componentName).equals(true)) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheDCComponent(mid, componentName, "LastDCTime", String.valueOf(System.currentTimeMillis()));
					}
				}
				config.remove("DCComponents");
			}
		} catch (Exception e) {
			EUMLog.log(module, mid+"AE upDCComponentStatus : Error occurred while updating dc component status : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * this method is used to find required properties to be updated before dc and after dc respectively and update it
	 */
	@SuppressWarnings("rawtypes")
	private void updateS247Properties(String monitorType,Boolean beforeDataCollection,HashMap report){
		// The content-check bookkeeping applies only to URL monitors when ObjectHolder.isSite24x7
		// is true, and only if acc, ucc or regex is non-blank.
		if(ObjectHolder.isSite24x7() && monitorType != null && monitorType.equals("URL")) {
			if(beforeDataCollection) {
				String availableMatchString = Util.getProperty(config, "acc", "");
				String UnAvailableMatchString = Util.getProperty(config, "ucc", "");
				String regExString = Util.getProperty(config, "regex", "");

				if(availableMatchString.trim().length() > 0 || UnAvailableMatchString.trim().length() > 0 || regExString.trim().length() > 0){
					// Before collection, storeHtmlResp is turned off when an HTML response is
					// already stored, and on otherwise.
					if(Util.getProperty(config, "isHTMLDFSStored", "").equals("true")) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "false");
					} else {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "true");
					}
				}
			} else if(!beforeDataCollection && report != null) {
				String availableMatchString = Util.getProperty(config, "acc", "");
				String UnAvailableMatchString = Util.getProperty(config, "ucc", "");
				String regExString = Util.getProperty(config, "regex", "");

				if(availableMatchString.trim().length() > 0 || UnAvailableMatchString.trim().length() > 0 || regExString.trim().length() > 0){
					int availability = 1;
					if(report.get("availability") != null && ((String)report.get("availability")).equals("0") ) {
						availability = 0;
					} 
					if(availability == 0){
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored","false");
					} else {

						// The check counts as failed when either failed-string field is non-blank
						// or regExStatus is "true".
						Boolean isContentCheckFailed = false;
						
						if(report.get("availableFailedString") != null && ((String)report.get("availableFailedString")).trim().length() > 0) {
							isContentCheckFailed = true;
						}
						if(report.get("unAvailableFailedString") != null && ((String)report.get("unAvailableFailedString")).trim().length() > 0) {
							isContentCheckFailed = true;
						}
						if(report.get("regExStatus") != null && ((String)report.get("regExStatus")).trim().equals("true")) {
							isContentCheckFailed = true;
						}

						if(isContentCheckFailed) {
							// A failed check marks the HTML as stored only when both dfsfp and
							// dfsbid are non-blank; otherwise the cached flag is left as it was.
							if(report.get("dfsfp") != null && report.get("dfsbid") != null && 
									((String)report.get("dfsfp")).trim().length() > 0 && ((String)report.get("dfsbid")).trim().length() > 0) {
								EUMLog.log(module, "[" + mid + "]"+ " [ " + Thread.currentThread().getName() + "] - HTMLDFSStored setted to True");
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored",
										"true");
							}
						} else {
							EUMLog.log(module, "[" + mid + "]" + " [ " + Thread.currentThread().getName()+ "] - HTMLDFSStored setted to False");
							ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored","false");
						}
						
					}
				}
			}
		}
		// After every collection the poll-now and check-availability flags are reset to "false" in
		// the cache, so they last one run.
		if (!beforeDataCollection && Util.getBooleanValue(String.valueOf(config.getOrDefault("pollNow","false")),false)) {
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "pollNow","false");
		}
		if (!beforeDataCollection && Util.getBooleanValue(String.valueOf(config.getOrDefault("check_avail_poll","false")),false)) {
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "check_avail_poll","false");
		}
	}

	
	public void setStatus(int s) {
		this.status = s;
	}
	
	@Override
	public int getStatus() {
		EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] Status - " + status);
		return status;
	}

	public void setID(String id) {
		// Assigning an id also resets status to 0 so the instance can be scheduled again.
		status = 0;
		mid = id;
	}

	public String getID() {
		return mid;
	}

 
	@SuppressWarnings("rawtypes")
	public String getTimeoutResponse(Hashtable config) {
		StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		// mid feeds both mid and resourceid; mid and locid default to "1" when missing.
		xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("availability=\"0\" ");
		xmlresponse.append("response_time=\"0\" ");
		xmlresponse.append("error_code=\"").append((3002)).append("\" ");
		xmlresponse.append("script_availablity=\"1\" ");
		xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
		xmlresponse.append(">");
		xmlresponse.append("\n</DC>");
		return xmlresponse.toString();
	}

	@SuppressWarnings("rawtypes")
	public  String getErrorResponse(Hashtable config, String error) {
		StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
		xmlresponse.append("availability=\"0\" ");
		xmlresponse.append("response_time=\"0\" ");
		xmlresponse.append("error_code=\"").append("3002\" ");
		xmlresponse.append("error_msg=\"").append(Util.trim(error)).append("\" ");
		xmlresponse.append("script_message=\"").append(Util.trim(error)).append("\" ");
		xmlresponse.append("script_availablity=\"1\" ");
		xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
		xmlresponse.append("ct=\"").append(Util.getProperty(config, "ct", "" + System.currentTimeMillis())).append("\" ");
		xmlresponse.append(">");
		xmlresponse.append("\n</DC>");
		return xmlresponse.toString();
	}
	
	@SuppressWarnings(value = {  "rawtypes", "unused" })
	public static int fetchAvailability(HashMap xmlresponse) {
		int availability = 0; 
		// Order of precedence: the report's availability key, then script_availability, then
		// attributes on the root element of xmlResponse.
		if(xmlresponse.containsKey("availability")) {
			availability = Integer.parseInt(""+xmlresponse.get("availability"));
		} else if(xmlresponse.containsKey("script_availability")) {
			// script_availability is inverted: 1 gives 0 (down), any other number gives 1.
			availability = Integer.parseInt(""+xmlresponse.get("script_availability")) == 1 ? 0 : 1;
		} else {
			XMLDataReader x = null;
			try {
				
				// A missing or unparseable xmlResponse is caught and leaves availability at 0, so
				// such a report reads as down.
				String value = (String) xmlresponse.get("xmlResponse");
				x = new XMLDataReader(new ByteArrayInputStream(value.getBytes()));
				XMLNode node = x.getRootNode();
				Hashtable<String, String> rootNodeProp = node.getAttributeList();
				if(rootNodeProp.containsKey("availability")) {
					availability = Integer.valueOf(rootNodeProp.get("availability"));
				} else if(rootNodeProp.containsKey("script_availability")) {
					availability = Integer.parseInt(""+rootNodeProp.get("script_availability")) == 1 ? 0 : 1;
				}		
			}catch(Exception e) {
				e.printStackTrace();
			}			
		}
		return availability;
	}
	
	public static String fetchXMLResponseFromDCResult(HashMap report) {
		String reportxml = "";
		try {
			Set set = report.keySet();
			Iterator itr = set.iterator();
			String key = "";
			// A ready-made xmlResponse is returned as is; only otherwise is an element built from
			// the map.
			if(report.containsKey("xmlResponse")) {
				reportxml = reportxml+""+report.get("xmlResponse");
			} else {
				reportxml = "<DC";
				while (itr.hasNext()) {
					key = ((String) itr.next());
					try {
						if(key.equals("childResources")) {
							continue;
						}
						// Each key becomes an attribute, in HashMap order. pageprop is URL-encoded
						// and the others XML-escaped. A non-String value throws
						// ClassCastException, so that attribute is skipped.
						String value = (String) report.get(key);
						if (key.equalsIgnoreCase("pageprop")) {
							reportxml = reportxml + " " + key + "=\"" + URLEncoder.encode(value, "UTF-8") + "\"";
						} else {
							reportxml = reportxml + " " + key + "=\"" + Util.escapeXML(String.valueOf(value)) + "\"";
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				reportxml = reportxml + " >";
				if(report.containsKey("childResources")) {
					// childResources is inserted unescaped as the element's content. Example:
					// {availability=1} with no children gives <DC availability="1" ></DC>.
					reportxml = reportxml + report.get("childResources");
				}
				reportxml = reportxml + "</DC>";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return reportxml;
	}
}
