/*
 * Runs one data-collection pass for the monitor whose id is in mid. run() renames the thread,
 * registers the task with DCTaskWatcher and calls collectData. collectData merges the cached
 * configuration and properties into config, normalizes the type and timeout, and gets a report map
 * from doDataCollection. It then reads availability from that map, may add RCA scheduling to the
 * XML, and hands the result to updatePollerActions in probe mode or to ReportCollector otherwise.
 * Every cache lookup is keyed by mid, so setID must run before run(); the two static maps collect
 * per-type timing under one lock.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.rca.util.RCAUtil;
import com.calvodex.eum.util.AppmanagerUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class is responsible for data collection core part. It is run by the
 * scheduler for a monitor, collects the data and stores or forwards the report.
 */
public class AgentExecutor implements Runnable, SchedulerInterface {
    /**
     * How many times updatePollerActions rereads the cached configuration for an OAuth-configured
     * monitor, waiting for a changed "ut" value before the second attempt; with the 45-second
     * sleep below, the wait lasts at most 5 × 45 = 225 seconds.
     */
    private static final int MAX_OAUTH_POLLER_RETRIES_COUNT = 5;
    private static final int OAUTH_RETRY_SLEEP_TIME_SECONDS = 45;
    /**
     * Grace period in which a down result for a MID_SERVER monitor is held back from the immediate
     * queue; TimeUnit turns the 5 minutes into 300000 ms.
     */
    private static final int MID_SERVER_FIRST_DOWN_DELAY_MINS = 5;

	/**
	 * The same key is read from config and written as a root attribute of the outgoing report XML,
	 * so both uses must keep this spelling.
	 */
	private static final String REACHABILITY_CHECK = "reachabilityCheck";

	/**
	 * Lifecycle value reported to the scheduler. setID resets it to 0, collectData sets 1 on entry
	 * and 3 when it finishes, and its finally block ends with 4. isCompleted is true only for 2.
	 */
	int status = 0;
    String mid = "";
    long startTime = 0, endTime = 0;
    /**
     * Default collection timeout of 600000 ms (10 minutes); updateTimeout replaces it on every
     * pass.
     */
    long timeout = 10 * 60 * 1000;
    /**
     * The monitor's cached configuration with its cached properties merged in. collectData reloads
     * it at the start of each pass, and replaceGlobalParams and the OAuth wait may replace it with
     * another table.
     */
    Hashtable<String, Object> config;
    String mtype = "";
    /**
     * The thread running collectData, recorded so that getRunningThread can return it to the
     * scheduler.
     */
    Thread t = null;
    private String module = "AGENT";
    /**
     * The pool thread's own name, saved by run() so it can be restored after the mid prefix is
     * added.
     */
    private String threadName = "current";
    int onemin_polling_decider = 0;
    /**
     * True only while updatePollerActions runs the second collection after an up-to-down change;
     * it is reset to false once that attempt finishes.
     */
    public boolean recheck = false;
    /**
     * The scheduled handle passed to DCTaskWatcher when the task starts and when it ends.
     */
    private ScheduledFuture<?> future;
	/**
	 * Loaded from config on every pass. In probe mode it forces an immediate report, and it is
	 * always stamped on the report root.
	 */
	private boolean reachabilityCheck;
    /**
     * Recheck attempt counter for SSL_CERT monitors, loaded from config; its value picks the delay
     * before the next scheduled recheck.
     */
    public int sslRecheck;

    @Override
	public long getStartTime() {
	    return startTime;
	}

    @Override
	public long getEndTime() {
        return endTime;
    }

    /**
     * run() sleeps 100 ms once if this is still unset and then passes whatever it holds to
     * DCTaskWatcher.
     */
    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    @Override
    public boolean isCompleted() {
        if (status == 2) {
            return true;
        }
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
        // Logs on every call, with the mid and the current status.
        EUMLog.log(module,
                "["+mid+"] - GETTING RUNNING THREAD - " + status);
        return t;
    }

	/**
	 * Resets only mid; status, config and the timing fields keep their values.
	 */
	public void clear() {
		mid = "";
	}

	/**
	 * Acts only in probe mode, when the system property agent.probe is "true". It stamps a new
	 * startTime and writes ct = startTime plus the server-agent time difference into both cache
	 * maps for mid; for example, a startTime of 1000000 with a difference of -500 gives ct 999500.
	 * The map passed in comes back unchanged, so the new ct reaches config only through the cache.
	 */
	public Hashtable<String, Object> updateCollectionTime(Hashtable<String, Object> monitorConfig) {

		String probe = System.getProperty("agent.probe");
		if (probe != null && probe.equals("true")) {
			startTime = System.currentTimeMillis();
			long ct = startTime + ObjectHolder.getInstance().getServerAgentTimeDiff();
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + mid, "ct", ct + "");
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "ct", ct + "");

		}

		return monitorConfig;
	}

	@Override
	public void run() {
		try {
			threadName = Thread.currentThread().getName();
			// The mid prefix ties log lines to this monitor; the finally block puts the saved name
			// back.
			Thread.currentThread().setName(mid + " - " + threadName);
			// Gives the scheduler a short window to call setFuture before the handle is registered
			// with the watcher.
			if (future == null) {
				Thread.sleep(100);
			}
			DCTaskWatcher.onTaskStart(future, mid);
			collectData();
		} catch (Throwable throwable) {
			StringBuilder message = new StringBuilder();
			message.append("=========================================").append(System.lineSeparator());
			message.append("Exception in Data collection thread id : ").append(Thread.currentThread().getId())
					.append(" Thread name : ").append(Thread.currentThread().getName()).append(" error message : ")
					.append(throwable.getMessage()).append(System.lineSeparator()).append("stack trace ")
					.append(Util.getStackTrace(throwable));
			message.append("=========================================").append(System.lineSeparator());
			EUMLog.log("debug", message.toString());
		} finally {
			// These run on every exit path, so the watcher sees the task finish even after a
			// failure.
			Thread.currentThread().setName(threadName);
			DCTaskWatcher.onTaskDone(future);
		}
	}

    /**
     * This method does the following, 1. Fetch the Monitor configuration from
     * the Cache and call the appropriate data collection instance 2. Parse the
	 * response from above and does the decision making
	 */
	public void collectData() {
		// Starts as "0" so that a failure while loading config leaves the cache entry in place in
		// the finally block.
		String nocache = "0";
		try {
			t = Thread.currentThread();
			status = 1;

			// Check monitor configuration update attribute
			try {
				// In probe mode the update check is skipped for ids containing "PROBE"; a failure
				// here is only logged and collection goes on.
				if (ObjectHolder.getInstance().isProbe() && !mid.contains("PROBE")) {
					MOConfigUpdateHandler.checkUpdateMOConfigAttribute(mid);
				}
			} catch (Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception during MoConfig Update Check." + mid);
			}

			// Get Monitor config details from the MonitorConfDetails class.
			Hashtable<String, String> prop = ObjectHolder.getInstance()
					.getMonitorConfDetails().getCacheProperties().get("" + mid);
			// Properties are copied over the configuration, so on a shared key the property value
			// wins. If either entry is missing for mid, the putAll below throws a
			// NullPointerException, which goes to the outer catch.
			config = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
			config.putAll(prop);

			// Refreshes ct in probe mode before any collection starts.
			config = updateCollectionTime(config);

			// String concatenation turns a missing key into "null", which the finally block treats
			// as anything other than "1".
			nocache = "" + config.get("nocache");
			String mt = (String) config.get("mt");
			mt = updateMonitorType(mt);
			timeout = updateTimeout(config);

			// Each flag is read as a string with a "false" default. In probe mode,
			// updatePollerActions uses them to decide whether the report is sent at once.
			boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery", "false"), false);

			boolean pollnow = Util.getBooleanValue(Util.getProperty(config, "pollnow", "false"), false);

			boolean checkAvailPoll = Util.getBooleanValue(Util.getProperty(config, "check_avail_poll", "false"), false);

			reachabilityCheck = Util.getBooleanValue(Util.getProperty(config, REACHABILITY_CHECK, "false"), false);

			// The map starts empty, so later steps still have a map when no collection branch
			// runs.
			HashMap report = new HashMap();

			// With true, this call only sets storeHtmlResp for URL monitors; the report is not
			// read.
			updateS247Properties(mt, true, report);

		    // Performing data collection on fetched monitor config details based on the monitor type.

            boolean isVmwareMasterDCMonitorType = mt.matches("VMWAREESX|VMWAREVM|DATASTORE|VMWARE_RESOURCEPOOL|VMWAREESX_HARDWARE|VCENTER|DATASTORE_SNAPSHOTS|VMWARECLUSTER|DATASTORECLUSTER")?!isClusterResourcePoolMonitor():false;
			// For the listed master-collector types, except a resource-pool monitor picked out by
			// isClusterResourcePoolMonitor, the older doDataCollection path runs here only when
			// the master collection flag is off. Any exception in this check also falls back to
			// doDataCollection.
			try {
			    if (isVmwareMasterDCMonitorType) {
	                if (!VMWareConfigUtil.isVMwareMasterDataCollectionEnabled()) {
	                    LoggerUtil.VMWARE_DC_LOGGER
	                            .info("VMware datacollector flag set to false. Doing old data collection for monitor:"
	                                    + mid);
	                    report = doDataCollection(discovery, mt);
	                }
			    }
			} catch (Exception e) {
			    LoggerUtil.VMWARE_DC_LOGGER
				    .error("Exception occured while fetching data from VMware data collector for monitor:" + mid);
			    LoggerUtil.VMWARE_DC_LOGGER.error(Util.getStackTrace(e));
			    report = doDataCollection(discovery, mt);
			}

			// For the VM type, a missing AddVMS becomes "2". For the host type, "true" becomes
			// "2", and "false" or a missing key (through the default) becomes "0"; any other
			// value, such as an empty one, stays as it is.
			if (Constants.XENSERVER_MONITOR_TYPES.contains(mt)) {
			    if ("XENSERVER_VM".equals(mt)
				    && !config.containsKey("AddVMS")) {
				//if AddVMS is not set, then this monitor is existing monitor. Track all vm by default.
				config.put("AddVMS", "2");
			    } else if ("XENSERVER_HOST".equals(mt)) {
				//Xensever master monitor name. can have 3 possible vales (false, true, empty)
				switch (Util.getProperty(config, "AddVMS", "false")) {
				case "true":
				//Track all vm by default.
				    config.put("AddVMS", "2");
				    break;
				case "false":
				    //do not fill the data object
				    config.put("AddVMS", "0");
				    break;
				}
			    }
			}

			// Every type outside the master-collector set is collected here. For EUM types, "$"
			// placeholders are replaced first, and config is swapped for a clone holding the
			// replaced values.
			if (!isVmwareMasterDCMonitorType) {

			if (Constants.EUM_MONITORS.contains(mt)) {
				replaceGlobalParams();
			}

				report = doDataCollection(discovery, mt);
			}

			// For these types the raw XML under xmlResponse is parsed with config, and the report
			// map is rebuilt from the parsed text.
			if (Constants.APPMANAGER_MONITORTYPES.contains(mt)) {
				String xmlResponse = (String) report.get("xmlResponse");
				String parsedData = AppmanagerResponseParser.parserAppmanagerResponse(xmlResponse, config);
				report =  AppmanagerUtil.parserusingTextToXMLParser(parsedData, config);
			}

			// A report with the key IDC skips availability handling, RCA and reporting for this
			// pass; only the finally block runs afterwards.
			if (report != null && report.containsKey("IDC")) {
				EUMLog.log(module, mid + " [ AE DC IGNORED ]");
			} else {

				// ## WEBSERVICE TEST ## Updating the Properties File regarding Availability and Content
				updateS247Properties(mt, false, report);
				// The logged DC time is endTime minus startTime, and startTime is the stamp set by
				// updateCollectionTime in probe mode.
				endTime = System.currentTimeMillis();
				EUMLog.log(module, mid + " AE DC Completed " + " DC Time : " + (endTime - startTime) + " ms ]");

				// Fetch current monitor availability
				int avail = fetchAvailability(report);
				// Fetch previous monitor availability.
				int prev_avail = Util.parseInt(ObjectHolder.getInstance().getMonitorConfDetails()
						.getCacheProperty("" + mid, "previous_status", "1"), 1);

				/**
				 * Pre-RCA handling, common to probe and agent.
				 * Only URL and RESTAPI monitors support preRCA.
				 */
				try {
					// Secondary collectors keep their trouble collection time under sFtct and
					// primary ones under pFtct.
					boolean isSecondaryDc = Util.getBooleanValue(String.valueOf(config.get("issecondarydc")), false);
					String ctKey = isSecondaryDc ? "sFtct" : "pFtct";

					String troubleCollectionTime = "";
					// isPreRCA needs three things: the report asks for it through isprercareqd,
					// the type is URL or RESTAPI, and the report's trouble time equals config's
					// ct. The assignment inside the && runs only when the first two hold, so
					// otherwise troubleCollectionTime stays "". For example, ct "5000" and pFtct
					// "5000" give true.
					boolean isPreRCASupported = ("URL".equals(mt) || "RESTAPI".equals(mt)),
					         isPreRCA = Util.getBooleanValue(String.valueOf(report.get("isprercareqd")), false)
							 && isPreRCASupported
							 &&
							 (troubleCollectionTime = String.valueOf(report.getOrDefault(ctKey, ""))).equals(config.get("ct"));

					// For URL and RESTAPI the cache key is written even when the assignment above
					// did not run, and then it holds an empty string.
					if ( isPreRCASupported) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid,ctKey,troubleCollectionTime);
					}

					// Up-to-down means a current availability of 0 with a previous value of 1. The
					// previous value is prev_avail when config has previous_status, and otherwise
					// currentstatus with a default of 0. For example, avail 0, no previous_status
					// and currentstatus "1" give true.
					boolean isMonitorUpToDown =  avail == 0 && ( (config.containsKey("previous_status")? prev_avail : Util.parseInt((String)config.get("currentstatus"), 0)) == 1 );

						// RCA runs only when config has rca, in probe mode, and when either
						// pre-RCA or an up-to-down change applies.
						if (config.containsKey("rca") && ObjectHolder.isProbe && ( isPreRCA || isMonitorUpToDown)) {
							String rcaFn = (String) config.get("rcaFN");
					       // Outside Linux, rcaFN is used as a regex and only "P" and "D" entries
					       // that fully match it are kept, joined by "|". For example, "P|T" gives
					       // "P", while "T" gives null and skips RCA below.
					       if(!ServerCommunicationService.isLinux()) {
					       // keep only the P / D entries that match rcaFn
					       String newRcaFn = "";
					       for (String fn : new String[] {"P", "D"} ) {
					           if( fn.matches(rcaFn)){
					               if( ! newRcaFn.isEmpty()) {
					                   newRcaFn += "|";
					               }
					               newRcaFn += fn;
					           }
					       }
					       rcaFn = (newRcaFn.isEmpty()?null :newRcaFn); //set rcaFn=null if no data is found
					     }

					     String xmlResponse = (String) report.get("xmlResponse"), postUrl = (String) config.get("postUrl");
							// Scheduling also needs the collector's XML and a postUrl in config;
							// ct falls back to "1" when it is absent.
							if (rcaFn != null && !rcaFn.isEmpty() && xmlResponse != null && postUrl != null) {
								String customerId = ServerAgentConstants.getCustomerID();
								RCAUtil rcaUtil = new RCAUtil(mt, prev_avail, prev_avail, RCAUtil.getRCAConfigMap(report, config), customerId, (String) config.getOrDefault("ct", "1"), 0, (String) report.get("xmlResponse"), rcaFn, true, postUrl, false);
								rcaUtil.setUseIPv6(Util.getBooleanValue((String) config.get("use_ipv6"), false));

								rcaUtil.setPreRCA(isPreRCA);
								if ( isPreRCA){
									rcaUtil.setTroubleCollectionTime( troubleCollectionTime);
								}

								if (config != null) {
									rcaUtil.setMonitorConfig(config);
								}
								// The RCA-augmented XML replaces xmlResponse only when it is
								// non-empty; otherwise the collector's XML stays.
								xmlResponse = rcaUtil.getResponsewithRCAScheduledCount();
								if(xmlResponse!=null && !xmlResponse.isEmpty()) {
								report.put("xmlResponse", xmlResponse);
							}
						}
					   }
				   } catch (Exception e) {
					     // An RCA failure is only logged and does not stop the report from being
					     // stored.
					     EUMLog.log(module, mid+"Exception in RCA Task scheduling " +Util.getStackTrace(e) );
					}

				// Probe mode sends the report through updatePollerActions. Otherwise, a discovery
				// pass sets previous_status to 2 and removes the discovery flag from both maps, so
				// the next pass collects normally; the report then goes to ReportCollector.
				String isProbe = System.getProperty("agent.probe");

				if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
					updatePollerActions(
						mt,
						discovery,
						pollnow,
						checkAvailPoll,
						avail,
						prev_avail,
						report,
						isVmwareMasterDCMonitorType
					);
				} else {

					// If discovery set previous_status to 2.
					if (discovery) {
						EUMLog.log(module, mid + " AE-Agentr Actions-Discovery-Avail: " + avail);
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid,
								"previous_status", "2");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "discovery");
						ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "discovery");
					}

					// updateReport
					ReportCollector.updateReport(mid, fetchXMLResponseFromDCResult(report));
				}

				// Status 3 marks a finished pass; the finally block sets it again.
				status = 3;

				EUMLog.log("SCHEDULER", "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - "
						+ status);
			}
		} catch (Exception e) {
			// On any Exception, an error report with code 3002 and the exception message is still
			// sent for mid, so the pass ends with a down result rather than nothing.
			EUMLog.log("[ " + mid + " ]  AE DC ERROR " + Util.getStackTrace(e));
			// updateReport
			ReportCollector.updateReport(mid, getErrorResponse(config, e.getMessage()));
			status = 3;
			e.printStackTrace();
			return;
		} catch (Throwable throwExp) {
			// Other Throwables are only printed: no report is sent, but the finally block still
			// runs.
			throwExp.printStackTrace();
			return;
		} finally {
			// Sets status 3 and then 4 at the end. The thread name is restored only when
			// ObjectHolder's mode check is false, and nocache "1" removes the monitor's cache
			// entry after this single pass.
			status = 3;
			EUMLog.log(module,
					"[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);

            if (!ObjectHolder.isSite24x7()) {
				Thread.currentThread().setName(threadName);
			}
			// Removing the Cache Entry if the nocache parameter is set to 1.
			if (nocache != null && nocache.equalsIgnoreCase("1")) {
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry(mid);
			}
			status = 4;
		}
	}

    private boolean isClusterResourcePoolMonitor() {
        /**
         * For now this only applies to cluster resource pool monitor DC flows.
         * IsVsphereCredential identifies a cluster resource pool monitor.
         */
        try {
            // Returns true only for the resource-pool type whose IsVsphereCredential value parses
            // to true; Boolean.parseBoolean ignores case. A missing mt or a non-String flag
            // throws, and the exception is logged and gives false.
            String monitorType = (String) config.get("mt");
            if (!monitorType.equals("VMWARE_RESOURCEPOOL")) {
                return false;
            }
            Object isVsphereCredentialObject = config.get("IsVsphereCredential");
            if (isVsphereCredentialObject == null) {
                return false;
            }
            boolean isVsphereCredential = Boolean.parseBoolean((String) isVsphereCredentialObject);
            if (!isVsphereCredential) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER
                    .error("Exception checking for cluster resource pool :" + Util.getStackTrace(e));
        }
        return false;
    }

	private void updatePollerActions(String mt, boolean discovery, boolean pollnow, boolean checkAvailPoll, int avail, int prev_avail, HashMap report, boolean isVmwareMasterDCMonitorType) {
		try {
			EUMLog.log(module, mid + " AE-Poller Actions Starts");
			// Only the first matching case below applies, in this order: discovery, pollnow,
			// reachabilityCheck, wmsupdate, then the plain status comparison. The first three
			// always mark the report for immediate sending.
			boolean sendReportImd = false;
			if (discovery) {
				EUMLog.log(module, mid + " AE-Poller Actions-Discovery-Avail: " + avail);
				// Setting previous_status to 2, which is neither 0 nor 1, makes the next ordinary
				// poll see avail != prev_avail and send at once.
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "previous_status", "2");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "discovery");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "discovery");
				sendReportImd = true;

				// If first is down stop the task.
				if (avail == 0) {
					EUMLog.log(module, mid + " AE-Poller Actions-Discovery : " + discovery + " Avail: " + avail + "Stop Task");
					// A first result that is down schedules a TaskSuspender for mid after 3000 ms.
					ObjectHolder.getInstance().getTaskSuspendScheduleManager().scheduleTask(new TaskSuspender("" + mid), 3000, 0);
				}
			} else if (pollnow) {
				EUMLog.log(module, mid + " AE-Poller Actions-PollNow-Avail: " + avail);
				// pollnow is a one-shot flag, removed from both maps once it has been used.
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "pollnow");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "pollnow");
				sendReportImd = true;
			} else if (reachabilityCheck) {
				EUMLog.log(module, mid + " AE-Poller Actions-ReachabilityCheck-Avail: " + avail);
				sendReportImd = true;
			} else if (config.containsKey("wmsupdate")) {
				// The log shows the cached value, but the decision uses config; the key is removed
				// from both maps whatever its value.
				EUMLog.log(module, mid + " AE-Poller Actions-wmsupdate:" + ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration("" + mid, "wmsupdate", "false").equals("true"));
				if (Util.getProperty(config, "wmsupdate", "false").equals("true")) {
					sendReportImd = true;
				}
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "wmsupdate");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "wmsupdate");
			} else {
				EUMLog.log(module, mid + " AE-Poller Actions-Avail: " + avail + "-PrevAvail:" + prev_avail);
				// If previous status is up and current status is down check it one more time.
				if (avail == 0 && prev_avail == 1) {
					recheck = true;
					updateTimeout(config);
					updateCollectionTime(config);

					// Change the Retry Parameter... Some Monitor Library will check this and do retry.
					if (config.containsKey("retry")) {
						config.put("retry", "false");
					}
					EUMLog.log(module, mid + " AE-Poller Actions-First Recheck");
					HashMap report_recheck1 = null;
					try {
						// For master-collector types the retry takes the older path when the
						// master flag is off or the monitor is a resource pool with a true
						// credential flag. report_recheck1 is still null at the else check, so
						// that branch also ends in doDataCollection, and an exception falls back
						// to it as well.
						if (isVmwareMasterDCMonitorType) {
							if (!VMWareConfigUtil.isVMwareMasterDataCollectionEnabled()
									|| (mt.equals("VMWARE_RESOURCEPOOL")
											&& Util.getBooleanValue(
													Util.getProperty(config, "IsVsphereCredential", "false"), false))) {
								LoggerUtil.VMWARE_DC_LOGGER
										.info("VMware datacollector flag set to false. Doing old data collection for retry of monitor:"
												+ mid);
								report_recheck1 = doDataCollection(discovery, mt);
							} else {
								if (report_recheck1 != null) {
									LoggerUtil.VMWARE_DC_LOGGER
											.info("DC Report obtained on retry from VMware datacollector for monitor:"
													+ mid);
								} else {
									LoggerUtil.VMWARE_DC_LOGGER
											.info("Null value returned on retry for monitor:" + mid
													+ ".Doing old datacollection");
									report_recheck1 = doDataCollection(discovery, mt);
								}
							}
						}
					} catch (Exception e) {
						LoggerUtil.VMWARE_DC_LOGGER
								.error("Exception occured while fetching data from VMware data collector for monitor:"
										+ mid);
						LoggerUtil.VMWARE_DC_LOGGER.error(Util.getStackTrace(e));
						report_recheck1 = doDataCollection(discovery, mt);
					}
					if (!isVmwareMasterDCMonitorType) {
						try {
							// When tokenConfigured is "true", config is reloaded from the cache up
							// to 5 times, 45 s apart, and the fresh table is adopted as soon as
							// its ut differs from this pass's value. The check comes before the
							// sleep, so a change ends the wait at once. A missing ut in config
							// throws, which is logged and skips the wait; the sleep blocks this
							// collection thread.
							Object isOAuthConfigured = config.get("tokenConfigured");
							if (isOAuthConfigured != null && isOAuthConfigured.toString().equals("true")) {
								Object lastUpdatedTimeObject = config.get("ut");
								Long lastUpdatedTime = Long.parseLong(lastUpdatedTimeObject.toString());
								for (int i = 0; i < MAX_OAUTH_POLLER_RETRIES_COUNT; i++) {
									Hashtable<String, String> prop = ObjectHolder
											.getInstance().getMonitorConfDetails().getCacheProperties().get("" + mid);
									Hashtable<String, Object> monitorConfig = ObjectHolder
											.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
									monitorConfig.putAll(prop);
									Object newLastUpdatedTimeObject = monitorConfig.get("ut");
									if(newLastUpdatedTimeObject!=null) {
										Long lastUpdatedNewTime = Long.parseLong(newLastUpdatedTimeObject.toString());
										if (!lastUpdatedNewTime.equals(lastUpdatedTime)) {
											EUMLog.log(module,
													"Changing configuration and rechecking for monitor:" + mid);
											config = monitorConfig;
											break;
										}
									} 
									Thread.sleep(OAUTH_RETRY_SLEEP_TIME_SECONDS * 1000);
								}
							}
						} catch (Exception e1) {
							EUMLog.log(module, "Exception occured during oauth retry check for monitor:" + mid);
							e1.printStackTrace();
						}
						// Second Attempt..
						report_recheck1 = doDataCollection(discovery, mt);
					}					
					// This is the availability of the second attempt, read the same way as the
					// first.
					int recheck1 = fetchAvailability(report_recheck1);
					EUMLog.log(module, mid + " AE-Poller Actions-Recheck-First-Avail: " + recheck1);

					// Refresh the collection time if the recheck is still down.
					if (recheck1 == 0) {
						// If the recheck is still down, ct is stamped again so the report carries
						// the later time.
						updateCollectionTime(config);
					}

					EUMLog.log(module, mid + " AE-Poller Actions-Recheck-Avail: " + avail + "-PrevAvail:" + prev_avail + "Recheck 1:" + recheck1);
					// If both attempts are down, the first report is kept with avail 0. If the
					// recheck is up, its report and availability replace the first ones. Any other
					// recheck value keeps the first report.
					if (recheck1 == 0 && avail == 0) {
						avail = 0;
					} else if (recheck1 == 1) {
						report = report_recheck1;
						avail = recheck1;
					}
					recheck = false;
				}

				// Sends at once on a change or while down. For example, prev 1 and avail 1 go to
				// the general queue, while prev 1 and a confirmed 0 go immediate.
				if (avail != prev_avail || avail == 0) {
					sendReportImd = true;
				}
			}

			// Build the report XML and update its root node attributes
			String dcXMLReportString = fetchXMLResponseFromDCResult(report);
			// Adds reachabilityCheck and any missing mid, mt, ct and locid to the root before
			// storing.
			dcXMLReportString = updateRootNodeAttributes(dcXMLReportString);

			if (checkAvailPoll) {
				// A plain text replace inserts check_avail_poll right after the mid attribute. It
				// only matches when the root's mid text equals config's mid exactly inside double
				// quotes; the flag is then removed from both maps.
				dcXMLReportString = dcXMLReportString.replace("mid=\"" + config.get("mid") + "\"", "mid=\"" + config.get("mid") + "\" check_avail_poll=\"true\"");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "check_avail_poll");
				ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "check_avail_poll");
				sendReportImd = true;
			}

			// Storing the datacollection response into the Queue Object
			if(mt.equals("MID_SERVER")){
				boolean sendMidServerImmediateReport = sendMidServerImmediateReport(avail);
				if(sendMidServerImmediateReport){
					PollerReportStorageUtil.saveImmediateReport(mid, dcXMLReportString);
				}
			}else if(!sendReportImd && !mid.contains("PROBE")){
				PollerReportStorageUtil.saveGeneralReport(mid,dcXMLReportString);
			} else {
				PollerReportStorageUtil.saveImmediateReport(mid, dcXMLReportString);
			}

			// Setting the current monitor availability as previous_status.
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "previous_status", "" + avail);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean sendMidServerImmediateReport(int avail) {
		// With a cached first-start time, a down result within 5 minutes of it returns false and
		// keeps the time. Every other case removes the time and returns true, so the grace period
		// applies only once. For example, a start at 0 with a down result at 240000 ms gives
		// false; at 360000 ms it gives true and clears the time. With no stored time the result is
		// always true.
		MonitorConfDetails monitorConfDetails = ObjectHolder.getInstance().getMonitorConfDetails();
		String nginxStartTime = (String)monitorConfDetails.getCacheConfiguration(mid, "nginxFirstStartTime", null);
		if(nginxStartTime != null){
			if(avail == 0){
				long nginxStartTimeMillis = Long.parseLong(nginxStartTime);
				long currentTimeMillis = System.currentTimeMillis();

				if(currentTimeMillis - nginxStartTimeMillis < TimeUnit.MINUTES.toMillis(MID_SERVER_FIRST_DOWN_DELAY_MINS)){
					return false;
				}
			}
			monitorConfDetails.removeCacheConfiguration(mid,"nginxFirstStartTime");
		}
		return true;
	}

	/**
	 * Updates the root node attributes and returns the updated XML response
	 *
	 * This method takes an XML response string and updates its root node attributes
	 * based on the provided values in the {@code attributeMap}, and gives it the monitor's
	 * mid, mt, ct and locid from config where the collector left them unset. It constructs a
	 * {@link Document} object from the XML string, sets the attributes, and returns
	 * the updated XML string.
	 *
	 * @param xmlResponse The XML response string to update
	 * @return The updated XML response string with modified root attributes, or {@code null} if an exception occurs
	 */
	private String updateRootNodeAttributes(String xmlResponse) {

		try {
			Map<String, String> attributeMap = new HashMap<>();
			// reachabilityCheck is written as "true" or "false" on every report, replacing any
			// value the collector set.
			attributeMap.put(REACHABILITY_CHECK, String.valueOf(reachabilityCheck));
			Document updatedDocument = updateAttributesInDocument(xmlResponse, attributeMap);
			Element rootElement = updatedDocument.getDocumentElement();
			for (String key : new String[] { "mid", "mt", "ct", "locid" }) {
				if (!rootElement.hasAttribute(key) && config.containsKey(key)) {
					rootElement.setAttribute(key, String.valueOf(config.get(key)));
				}
			}
			// On any parse or write failure the method logs it and returns null.
			return Util.getReponseInXml(updatedDocument);
		} catch (Exception e) {
			EUMLog.log("[" + mid + "] Exception while updating dc root node:");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Updates the attributes of the root element in the given XML string.
	 *
	 * This method takes an XML string and a map of attributes, then adds or updates
	 * the attributes on the root element of the XML document. The updated XML
	 * document is returned as a {@link Document} object.
	 *
	 * @param xmlString     The XML string to update.
	 * @param attributesMap A map containing the attributes to add or update, with
	 *                      attribute names as keys and values as values.
	 * @return The updated {@link Document} with the attributes added or updated.
	 * @throws Exception If there is a problem parsing the XML string or updating
	 *                   the document.
	 */
	private Document updateAttributesInDocument(String xmlString, Map<String, String> attributesMap) throws Exception {

		// The parser comes from SecurityUtil; a malformed or null string throws to the caller.
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();

		InputSource inputSource = new InputSource(new StringReader(xmlString));

		Document document = builder.parse(inputSource);

		Element rootElement = document.getDocumentElement();
		for(Map.Entry<String, String> entry : attributesMap.entrySet()) {
			rootElement.setAttribute(entry.getKey(), entry.getValue());
		}

		return document;
	}

	private long updateTimeout(Hashtable prop) {
		// A dctimeout below 1000 is taken as seconds and one of 1000 or more as milliseconds: 30
		// becomes 30000 ms, and 45000 stays 45000 ms. A non-numeric value throws
		// NumberFormatException. The result is written back to config as milliseconds, and the
		// field is updated too.
		if (prop.containsKey("dctimeout")) {
		long tempDcTimeout = Long.parseLong(prop.get("dctimeout") + "");

			if (tempDcTimeout / 1000 > 0) {
				timeout = tempDcTimeout;
			} else {
				timeout = tempDcTimeout * 1000;
			}
		} else {
			timeout = 10 * 60 * 1000;
		}
		config.put("dctimeout", timeout + "");
		return timeout;
	}

	/**
	 * Convert the Default Monitor Commands to appropriate Monitor Types
	 *
	 * @param mt Monitor Type
	 * @return mt
	 */
	private String updateMonitorType(String mt) {

		// DNS Monitor Type can be DNS-{timestamp} or DNS_{timestamp}.
		// To handle this conversion following condition is added.
		if (mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")) {
			// The lowercase test makes each prefix match ignore case, so "dns-123" and "DNS_9"
			// both become DNS; the first matching branch wins. The normalized type is also written
			// to config so collectors see it. A null mt throws.
			mt = "DNS";
			config.put("mt", "DNS");
		}

		/**
		 * Ping Monitor Type can be Ping-{timestamp} or Ping_{timestamp}.
		 * So to handle this conversion following condition is added.
		 */
		else if (mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")) {
			mt = "PING";
			config.put("mt", "PING");
		}

		/**
		 * LDAP Monitor Type can be LDAP-{timestamp} or LDAP_{timestamp}.
		 * So to handle this conversion following condition is added.
		 */
		else if (mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")) {
			mt = "LDAP";
			config.put("mt", "LDAP");
		}

		/**
		 * MAIL Monitor Type can be MAIL-{timestamp} or MAIL_{timestamp}.
		 * For this type create a common condition.
		 */
		else if (mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")) {
			mt = "MAIL";
			config.put("mt", "MAIL");
		}
		// Any type that matches none of these prefixes is returned unchanged.
		return mt;
	}


	/**
	 * Total milliseconds per monitor type spent in non-discovery collections outside probe mode,
	 * excluding HOMEPAGE and REALBROWSER. Writers synchronize on this map.
	 */
	public static HashMap<String, Long> monitorTypeCummulativeDCTime = new HashMap<String, Long>();

	/**
	 * Number of collections behind each total above, updated under the same lock; for example, 3
	 * tasks totalling 900 ms average 300 ms.
	 */
	public static HashMap<String, Integer> monitorTypeTaskCount = new HashMap<String, Integer>();

	/**
     * This method will get the monitor type and hit the corresponding data
     * collection instance and returns the result Map.
     *
	 * @param discovery If it is discovery monitor
     * @param mt Monitor Type
     *
     * @return Response of the Data see {@link HashMap}
     */
    @SuppressWarnings("rawtypes")
	private HashMap doDataCollection(boolean discovery, String mt) {
		// If the instance lookup or the collection throws, the exception is printed and the empty
		// map is returned.
		HashMap report = new HashMap();
		// This local startTime shadows the field and is used only for the per-type timing below.
		long startTime;
		try {
			// Calling the Monitor's Data collection or discovery function
			if (discovery) {

				EUMLog.log(module, mid + "AE Discovery " + mt + "-config : " + config.keySet());
				// Discovery goes through the type's DiscoveryInterface. For the listed master
				// types, a thread-local logger keyed by mid, ct and mt is started, with "EMPTY" or
				// the current time when a value is absent, and it is flushed in finally; an
				// exception there leaves the report empty.
				DiscoveryInterface dc = ObjectHolder.getDiscoveryInstance(mt);

				if (mt.matches("VMWAREESX|VMWAREVM|DATASTORE|VMWARE_RESOURCEPOOL|VMWAREESX_HARDWARE|VCENTER|DATASTORE_SNAPSHOTS|VMWARECLUSTER|DATASTORECLUSTER")) {
					String monitorKey = config.get("mid") == null ? "EMPTY" : ("" + config.get("mid"));
					long collectionTime = config.get("ct") == null ? System.currentTimeMillis() : Long.parseLong("" + config.get("ct"));
					String monitorType = config.get("mt") == null ? "EMPTY" : ("" + config.get("mt"));
					ThreadLocalLogger.initializeLogger("VMWARE", monitorKey, collectionTime, monitorType);
					try {
						report = dc.discover(config);
					} catch (Exception exception) {
						ThreadLocalLogger.log("Agent Executor Exception ", exception);
					} finally {
						ThreadLocalLogger.printAndFlushLogger();
					}
				} else {
					report = dc.discover(config);
				}
				
				EUMLog.log(module, mid + "AE Discovery COMPLETED ");

            } else {
				// DCComponents is built before collection so the collector can see which
				// components are due this poll.
				addDCComponentsToConfig();
    			EUMLog.log(module, mid + "AE DC " + mt + " -config : " + config.keySet());
				startTime = System.currentTimeMillis();
				
				if (mt.matches("VMWAREESX|VMWAREVM|DATASTORE|VMWARE_RESOURCEPOOL|VMWAREESX_HARDWARE|VCENTER|DATASTORE_SNAPSHOTS|VMWARECLUSTER|DATASTORECLUSTER")) {
					String monitorKey = config.get("mid") == null ? "EMPTY" : ("" + config.get("mid"));
					long collectionTime = config.get("ct") == null ? System.currentTimeMillis() : Long.parseLong("" + config.get("ct"));
					String monitorType = config.get("mt") == null ? "EMPTY" : ("" + config.get("mt"));
					ThreadLocalLogger.initializeLogger("VMWARE", monitorKey, collectionTime, monitorType);
					ThreadLocalLogger.initializeLogger("VMWARE", monitorKey, collectionTime, monitorType);
					try {
						report = ObjectHolder.getDCInstance(mt).startDatacollection(config);
					} catch (Exception exception) {
						ThreadLocalLogger.log("Agent Executor Exception ", exception);
					} finally {
						ThreadLocalLogger.printAndFlushLogger();
					}
				} else {
					report = ObjectHolder.getDCInstance(mt).startDatacollection(config);

					// For SSL_CERT, an exception or unknown-host code (errorcode, default 0)
					// schedules another run of the executor ObjectHolder returns, under this mid.
					// Attempt 1 waits 300 s, attempt 2 waits 1800 s, and attempts 3 to 6 wait 3600
					// s each, and the cached counter goes up by one. Any other count resets it to
					// "1" without scheduling; for example, counter 3 waits 3600 s and stores 4.
					if(config.get("mt").equals("SSL_CERT"))
					{
						int errCode = report.containsKey("errorcode")? NumberUtils.toInt("" + report.get("errorcode"),0): 0;
						if(errCode == Constants.DC_EXCEPTION_ERR || errCode == Constants.DC_UNKOWNHOST_ERR /*Handling Ignore Error*/)
						{
							AgentExecutor ae = ObjectHolder.getInstance().getAgentExecutor();
							// setID also resets that executor's status to 0 before it is
							// scheduled.
							ae.setID(mid);
							int delay = -1;
							sslRecheck = config.containsKey("sslRecheck")? Integer.parseInt("" + config.get("sslRecheck")): 1;
							int recheckCount = sslRecheck;

							if(recheckCount == 1){
								delay = 300; // Seconds
							}else if(recheckCount == 2){
								delay = 1800;
							}else if(recheckCount >= 3 && recheckCount <= 6){
								delay = 3600;
							}else{
								delay = -1;
							}

							if(delay != -1)
							{
								// Schedule the next recheck
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + mid, "sslRecheck", "" + (sslRecheck + 1));
								ObjectHolder.getInstance().getDCScheduleManager().scheduleTask(ae, delay * 1000, 0);
							}
							else
							{
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + mid, "sslRecheck", "1" );
							}
						}
					}
				}
				EUMLog.log(module, mid + "AE DC COMPLETED");
				// Stamps LastDCTime for the components that were due and removes DCComponents
				// again.
				upDCComponentStatus();
				// On the first sample of a type both maps start at that one measurement; later
				// samples add to the total and the count.
				if(!mt.matches("HOMEPAGE|REALBROWSER") && !ObjectHolder.isProbe()) {
				synchronized (monitorTypeCummulativeDCTime) {
				if (monitorTypeCummulativeDCTime.containsKey(mt)) {
					int taskCount = monitorTypeTaskCount.get(mt) + 1 ;
					monitorTypeTaskCount.put(mt, taskCount);
					monitorTypeCummulativeDCTime.put(mt, monitorTypeCummulativeDCTime.get(mt) + System.currentTimeMillis() - startTime);
						EUMLog.log(module, mid + "starttime " + startTime + " task count " + taskCount
							+ " response time " + monitorTypeCummulativeDCTime.get(mt));
				} else {
					monitorTypeCummulativeDCTime.put(mt, System.currentTimeMillis() - startTime);
					monitorTypeTaskCount.put(mt, 1);
				}
				}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}

	private void replaceGlobalParams() {
		GlobalParameterProcessor gvp = new GlobalParameterProcessor();
		// Replacement works on a shallow clone of config, so top-level puts do not touch the
		// cached table.
		config = (Hashtable<String, Object>) config.clone();
		try {
			if ((config.get("mt")).equals("RESTAPISEQ")) {
				// sequence can be either a String or an ArrayList in the config object
				if (config.get("sequence") instanceof ArrayList) {
					ArrayList<Hashtable<String, String>> tempSequenceList = new ArrayList<Hashtable<String, String>>();
					for (Hashtable<String, String> sequenceTable : ((ArrayList<Hashtable<String, String>>) config.get("sequence"))) {
						Hashtable<String, String> tempSequenceTable = (Hashtable<String, String>) sequenceTable.clone();
						for (String key : sequenceTable.keySet()) {
							Object object = sequenceTable.get(key);
							if (object instanceof String) {
								if (((String) object).contains("$"))
									tempSequenceTable.put(key, gvp.getReplacedText((String) object));
							}
						}
						tempSequenceList.add(tempSequenceTable);
					}
					config.put("sequence", tempSequenceList);
				} else if (config.get("sequence") instanceof String) {
					// A JSON string is parsed into new objects. Only string values directly inside
					// each element are replaced, and the JSON text in config is rewritten after
					// each element, so it ends up holding every replacement.
					JSONArray sequenceJson = new JSONArray((String) config.get("sequence"));

					for (int i = 0; i < sequenceJson.length(); i++) {
						JSONObject sequenceObject = sequenceJson.getJSONObject(i);
						for (String key : sequenceObject.keySet()) {
							Object object = sequenceObject.get(key);
							if (object instanceof String) {
								if (((String) object).contains("$"))
									sequenceObject.put(key, gvp.getReplacedText((String) object));
							}
						}
						sequenceJson.put(i, sequenceObject);
						config.put("sequence", sequenceJson.toString());
					}
				}
			} else {
				// For other types only top-level String values containing "$" are replaced; null
				// values are skipped. Replacing values under existing keys does not change the key
				// set during iteration.
				for (String configKey : config.keySet()) {
					Object value = config.get(configKey);
					if (value == null) {
						continue;
					}
					if (value instanceof String) {
						if (((String) value).contains("$")) {
							config.put(configKey, gvp.getReplacedText((String) value));
						}
					}
				}
			}

		} catch (Exception exception) {
			// An exception leaves any replacements made so far in place and is only logged.
			EUMLog.log(module, mid + "AE replaceGlobalParams : Error occurred while replacing global params in config : " + exception.getMessage());
		}
	}


	private void addDCComponentsToConfig() {
		try {
			// Reads DCCOMPONENTS, a map from component name to its Properties, and writes
			// DCComponents, with different casing, mapping each name to a Boolean that says
			// whether the component is due. A value of the wrong type throws, which is logged, and
			// then DCComponents is not set.
			if (config.containsKey("DCCOMPONENTS")) {
				Properties dcComponents = new Properties();
				for (Map.Entry<String, Properties> dcProp : ((Map<String, Properties>) config.get("DCCOMPONENTS")).entrySet()) {
					boolean allowDataCollectionForThispoll = CheckIfDataCollectionIsAllowed(dcProp.getValue());
					dcComponents.put(dcProp.getKey(), allowDataCollectionForThispoll);
				}
				config.put("DCComponents", dcComponents);
			}
		} catch (Exception e) {
			EUMLog.log(module, mid + "AE addDCComponentsToConfig : Error occurred while adding dc component to config : " + e.getMessage());
			e.printStackTrace();
		}
	}


	private boolean CheckIfDataCollectionIsAllowed(Properties dcProp) {
		// A component is due when the whole minutes since LastDCTime reach DefaultPollInterval,
		// which defaults to 5. Integer division truncates, so 4 min 59 s gives 4 and not due. A
		// missing LastDCTime (-1) gives a huge gap and counts as due, and a parse error gives
		// false.
		boolean pollStatus = false;

		try {
			long currentTime = System.currentTimeMillis();
			long lastCollectedTime = Long.parseLong(dcProp.getProperty("LastDCTime", "-1"));
			long pollingInteval = Long.parseLong(dcProp.getProperty("DefaultPollInterval", "5"));

			long timedifference = (currentTime - lastCollectedTime) / (60 * 1000);
			if (timedifference >= pollingInteval) {
				pollStatus = true;
			}
		} catch (Exception e) {
			EUMLog.log(module, mid + "AE CheckIfDataCollectionIsAllowed : Error occurred while checking dc component status for this poll : " + e.getMessage());
			e.printStackTrace();
		}

		return pollStatus;
	}


	private void upDCComponentStatus() {
		try {
			if (config.containsKey("DCComponents")) {
				Properties dcProps = (Properties) config.get("DCComponents");
				Enumeration<?> e = dcProps.propertyNames();
				String componentName;

				while (e.hasMoreElements()) {
					componentName = (String) e.nextElement();
					// Only components marked due, whose Boolean value equals true, get LastDCTime
					// set to now.
					if (dcProps.get(componentName).equals(true)) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheDCComponent(mid, componentName, "LastDCTime", String.valueOf(System.currentTimeMillis()));
					}
				}

				// Removing the table after stamping keeps it from being reused in a later
				// collection on the same config.
				config.remove("DCComponents");
			}
		} catch (Exception e) {
			EUMLog.log(module, mid + "AE upDCComponentStatus : Error occurred while updating dc component status : " + e.getMessage());
			e.printStackTrace();
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateS247Properties(String monitorType, Boolean beforeDataCollection, HashMap report) {
		// Webservice Monitor Start
		if (ObjectHolder.isSite24x7() && monitorType != null && monitorType.equals("URL")) {
			if (beforeDataCollection) {
				String availableMatchString = Util.getProperty(config, "acc", "");
				String UnAvailableMatchString = Util.getProperty(config, "ucc", "");
				String regExString = Util.getProperty(config, "regex", "");
				if (availableMatchString.trim().length() > 0 || UnAvailableMatchString.trim().length() > 0 || regExString.trim().length() > 0) {
					if (Util.getProperty(config, "isHTMLDFSStored", "").equals("true")) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "false");
					} else {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "storeHtmlResp", "true");
					}
				}
			} else if (!beforeDataCollection && report != null) {
				String availableMatchString = Util.getProperty(config, "acc", "");
				String UnAvailableMatchString = Util.getProperty(config, "ucc", "");
				String regExString = Util.getProperty(config, "regex", "");
				// After collection: a down result sets isHTMLDFSStored to false. An up result with
				// a failed content check sets it to true only when both dfsfp and dfsbid are
				// non-blank, and leaves it alone otherwise. An up result whose checks pass sets it
				// to false.
				if (availableMatchString.trim().length() > 0 || UnAvailableMatchString.trim().length() > 0 || regExString.trim().length() > 0) {
					// If site is down html not need to be stored hence call updateconfprops with
					// false
					int availability = 1;
					if (report.get("availability") != null && ((String) report.get("availability")).equals("0")) {
						availability = 0;
					}

					if (availability == 0) {
						ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored",
								"false");
					} else {
						Boolean isContentCheckFailed = false;
						if (report.get("availableFailedString") != null && ((String) report.get("availableFailedString")).trim().length() > 0) {
							isContentCheckFailed = true;
						}
						if (report.get("unAvailableFailedString") != null && ((String) report.get("unAvailableFailedString")).trim().length() > 0) {
							isContentCheckFailed = true;
						}
						if (report.get("regExStatus") != null && ((String) report.get("regExStatus")).trim().equals("true")) {
							isContentCheckFailed = true;
						}

						// Site is up
						if (isContentCheckFailed) { // Content check failed
							if (report.get("dfsfp") != null && report.get("dfsbid") != null
									&& ((String) report.get("dfsfp")).trim().length() > 0
									&& ((String) report.get("dfsbid")).trim().length() > 0) {
								EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] - HTMLDFSStored setted to True");
								ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored", "true");
							}
						} else { // Content check passed
							EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] - HTMLDFSStored setted to False");
							ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "isHTMLDFSStored", "false");
						}
					}
				}
			}
		}

		// Update current status in cache for REALBROWSER monitors
		if (!beforeDataCollection && "REALBROWSER".equals(config.get("mt"))){
			// This test matches only an Integer 0 in the report, unlike the String "0" test used
			// for URL above; currStat is then written to both cache maps.
			int availability = 1;
			if (report != null && report.get("availability") != null && report.get("availability").equals(0)) {
				availability = 0;
			}

			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(mid, "currStat",
					String.valueOf(availability));
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "currStat",
					String.valueOf(availability));
			EUMLog.log("AgentExecutor", mid + " : updated currentstatus=" + availability
					+ " in cache after REALBROWSER DC");

			// ssDc is reset in both maps, while pollNow is reset only in the properties map.
			if (Util.getBooleanValue(String.valueOf(config.getOrDefault("ssDc", "false")), false)) {
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration(mid, "ssDc", "false");
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "ssDc", "false");
				EUMLog.log("AgentExecutor", mid
						+ " : reset ssDc=false in both idVsConfig and idVsProperties after DC completion");
			}

			if (Util.getBooleanValue(String.valueOf(config.getOrDefault("pollNow", "false")), false)) {
				ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "pollNow", "false");
			}
		}

		// For any type, a true check_avail_poll is reset to "false" in the properties map after
		// collection.
		if (!beforeDataCollection && Util.getBooleanValue(String.valueOf(config.getOrDefault("check_avail_poll", "false")), false)) {
			ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties(mid, "check_avail_poll", "false");
		}
	}

    /**
     * Setter for Status Of thread
     *
	 * @param s thread status
     *
     */
    public void setStatus(int s) {
		status = s;
	}

	@Override
	public int getStatus() {
		// Logs the mid, thread name and status on every call.
		EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] " + "Status - "
				+ status);
		return this.status;
	}

    /**
     * Setter for Thread ID
     *
	 * @param id thread id
     *
     */
    public void setID(String id) {
        // Starting a new monitor's pass resets status to 0; mid must be set before run().
        status = 0;
        mid = id;
    }

	/**
	 * Getter for Thread ID
	 *
	 * @return mid
	 */
	public String getID() {
        return mid;
    }

	/**
	 * Default Response Prepared on Timeout case.
	 *
	 * @param config Configuration details
	 *
	 * @return response {@link String}
	 */
	public String getTimeoutResponse(Hashtable config) {
		// A fixed down report with availability 0, response time 0 and the agent timeout error
		// code. The mid is reused as resourceid, and both mid and locid default to "1".
		StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlresponse	.append("\n<DC mid=\"")
				.append(Util.getProperty(config, "mid", "1"))
		.append(
				"\" ");
		xmlresponse	.append( "resourceid=\"")
				.append(Util.getProperty(config, "mid", "1"))
		.append(
				  "\" ");
		xmlresponse	.append("availability=\"0\" ");
		xmlresponse	.append( "response_time=\"0\" ");
		xmlresponse	.append( "error_code=\"")
					.append(Constants.AGENT_TIMEOUT)
					.append("\" ");
		xmlresponse	.append( "script_availablity=\"1\" ");
		xmlresponse	.append( "locid=\"")
					.append(Util.getProperty(config, "locid", "1"))
		.append(
					 "\" ");
		xmlresponse	.append(">");
		xmlresponse	.append( "\n</DC>");
		return xmlresponse.toString();
	}

	/**
	 * Default Response Prepared on Error case.
	 *
	 * @param config Configuration details
	 * @param error  Error Details
	 *
	 * @return response {@link String}
	 */
	public String getErrorResponse(Hashtable config, String error) {
		// A fixed down report with error code 3002. The message is trimmed and XML-escaped into
		// both error_msg and script_message, and ct falls back to the current time.
		StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlresponse	.append("\n<DC mid=\"")
					.append(Util.getProperty(config, "mid", "1"))
		.append(
					"\" ");
		xmlresponse	.append("resourceid=\"")
					.append(Util.getProperty(config, "mid", "1"))
		.append(
					  "\" ");
		xmlresponse	.append("availability=\"0\" ");
		xmlresponse	.append("response_time=\"0\" ");
		xmlresponse	.append("error_code=\"")
					.append("3002")
					.append("\" ");
		xmlresponse	.append("error_msg=\"")
					.append(Util.escapeXML(Util.trim(error)))
					.append("\" ");
		xmlresponse	.append("script_message=\"")
					.append(Util.escapeXML(Util.trim(error)))
					.append("\" ");
		xmlresponse	.append("script_availablity=\"1\" ");
		xmlresponse	.append("locid=\"")
					.append(Util.getProperty(config, "locid", "1"))
		.append(
					  "\" ");
		xmlresponse	.append("ct=\"")
					.append(Util.getProperty(config, "ct", (System.currentTimeMillis() + ""))).append("\" ");
		xmlresponse	.append(">");
		xmlresponse	.append("\n</DC>");
		return xmlresponse.toString();
	}

    /**
     * Returns the Availablity of Monitor
     *
     * @param xmlresponse in HashMap format
     *
     * @return availablity 1 - Available 0 - Unavailable
     */
    public static int fetchAvailability(HashMap xmlresponse) {
        // Checks in this order: an availability key; then script_availability, inverted so that 1
        // gives 0 and any other number gives 1; then the same two attributes on the root of
        // xmlResponse. With none of them, or unparsable XML, the result stays 0, meaning down. A
        // non-numeric value in the first two branches throws out of the method.
        int availability = 0;
		if (xmlresponse.containsKey("availability")) {
			availability = Integer.parseInt("" + xmlresponse.get("availability"));
		} else if (xmlresponse.containsKey("script_availability")) {
			availability = Integer.parseInt("" + xmlresponse.get("script_availability")) == 1 ? 0 : 1;
		} else {
			XMLDataReader x = null;
			try {
				String value = (String) xmlresponse.get("xmlResponse");
				// getBytes uses the platform default charset to turn the XML into bytes for the
				// reader.
				x = new XMLDataReader(new ByteArrayInputStream(value.getBytes()));
				XMLNode node = x.getRootNode();
				Hashtable<String, String> rootNodeProp = node.getAttributeList();
				if (rootNodeProp.containsKey("availability")) {
					availability = Integer.valueOf(rootNodeProp.get("availability"));
				} else if (rootNodeProp.containsKey("script_availability")) {
					availability = Integer.parseInt("" + rootNodeProp.get("script_availability")) == 1 ? 0 : 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return availability;
    }

    /**
     * Returns the response XML from datacollection result.
     *
     * @param report Map of response
     *
     * @return xmlresponse in String format
     */
    public static String fetchXMLResponseFromDCResult(HashMap report) {
        // An existing xmlResponse is returned as it is. Otherwise each String entry becomes an
        // attribute of a DC root, and childResources is appended unescaped as the body. For
        // example, availability "1" and response_time "20" give <DC availability="1"
        // response_time="20" ></DC>, with attribute order following the HashMap.
        String reportxml = "";
		try {
			Set set = report.keySet();
			Iterator itr = set.iterator();
			String key = "";
			if (report.containsKey("xmlResponse")) {
				// Concatenating onto "" turns a null xmlResponse value into the text "null".
				reportxml += report.get("xmlResponse");
			} else {
				reportxml = "<DC";
				String value;
				while (itr.hasNext()) {
					key = (String) itr.next();
					try {
						if (key.equals("childResources")) {
							continue;
						} else {
							value = (String) report.get(key);
							// Only pageprop is URL-encoded; other values are escaped for XML.
							// A non-String value fails its cast and that key is skipped.
							if (!key.equalsIgnoreCase("pageprop"))
								reportxml += (" " + key + "=\"" + Util.escapeXML(String.valueOf(value)) + "\"");
							else {
								// A null pageprop makes the encoder throw, which is caught here,
								// so that attribute is left out.
								reportxml += (" " + key + "=\"" + URLEncoder.encode(value, "UTF-8") + "\"");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				reportxml += " >";
				if (report.containsKey("childResources")) {
					reportxml += report.get("childResources");
				}
				reportxml += "</DC>";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportxml;
	}

}
