/*
 * Collects one poll of VDI monitoring data by running a script with the configured host, domain,
 * user and password, then turning its text output into beans on a HorizonViewDCData object.
 * discover and startDatacollection share one path; discover only sets the isDiscovery flag first.
 * VDIUtil patterns cut the output into sections, and each fetch method reads one section's
 * key/value pairs, grouping repeated records at every "index" key. Child resource ids from the
 * CHILD_IDS config entry are matched to records by name. The filled data object is formatted to
 * XML and returned in a map, and a failed run is written into that data as availability 0 with an
 * error code.
 */
package com.calvodex.eum.vservers.vdi.horizonview;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.VdiCredential;
import com.calvodex.eum.vservers.discovery.DiscoveryConfiguration;
import com.calvodex.eum.vservers.discovery.DiscoveryTask;
import com.calvodex.eum.vservers.vdi.util.ScriptExecutionCache;
import com.calvodex.eum.vservers.vdi.util.ScriptResponseBean;
import com.calvodex.eum.vservers.vdi.util.VDIUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizonViewDataCollector implements DiscoveryInterface {

	/**
	 * Set by discover and copied onto the data object. Nothing in this class resets it, so once
	 * discover has run, later startDatacollection calls on the same instance are also marked as
	 * discovery.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Availability written on the successful path. Nothing in this class changes it from 1, so
	 * every successful, reachable collection reports 1, while the failure branches write 0
	 * directly.
	 */
	private int availability = 1;

	public HorizonViewDataCollector() {
	}

	/**
	 * Runs exactly the same collection as startDatacollection but first raises the discovery flag,
	 * so the data object is built with setDiscovery(true) and the caller receives the same map
	 * shape as a normal poll.
	 */
	@Override
	public HashMap discover(Hashtable config) {

		// Set to true for marking discovery
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Returns a map that on success holds OperationStatus=SUCCESS and xmlResponse. If an exception
	 * escapes the body, the map holds STATUS=FAILED, ErrorMessage and the Exception itself. Script
	 * errors and connection failures do not take the FAILED route: they still produce SUCCESS with
	 * an XML body whose availability is 0 and whose error code names the cause.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) {

		// The map stays empty until the very end of either the success path or the catch block, so
		// callers never see a partly filled result.
		HashMap map = new HashMap();
		// Calculating Collection Time
		long collectiontime = System.currentTimeMillis();

		// Any exception that no inner handler catches lands in the outer catch and yields the
		// FAILED map. Examples are a missing mid, locid or ct key, where toString is called on
		// null, a non-numeric ct or SessionCount, or a CHILD_IDS entry that is not a JSONObject.
		try {

			// mid, locid and ct are required. config.get returns null for a missing key, and
			// toString then throws a NullPointerException that ends the whole collection.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			// mt and the four connection values below are cast rather than converted, so each must
			// be a String or absent. A value of another type throws ClassCastException into the
			// outer catch.
			String mtype = (String) config.get("mt");

			String hvHost = (String) config.get("HostName");
			String hvDomain = (String) config.get("Domain");
			String hvUser = (String) config.get("UserName");
			String hvPass = (String) config.get("Password");
			// SessionCount defaults to 25 when the key is absent. A present value is parsed from
			// its toString, so "40" gives 40 and "abc" throws NumberFormatException into the outer
			// catch. The count is used only in the session collection arguments.
			Integer sessionCount = config.containsKey("SessionCount") ? Integer.parseInt(config.get("SessionCount").toString()) : 25;

			// ConnectionServerDiscovery defaults to "false" when absent, with false as the
			// getBooleanValue fallback. It decides whether the discovery task scheduled after a
			// good collection auto-adds connection servers.
			boolean discoverConnectionServers = Util.getBooleanValue(Util.getProperty(config, "ConnectionServerDiscovery", "false"), false);

			// Each of the four values is escaped and wrapped in single quotes, then joined with
			// spaces in the order host, domain, user, password. For values that escaping leaves
			// unchanged, host h1, domain d, user u and password p give 'h1' 'd' 'u' 'p'. The same
			// string is the ScriptExecutionCache key, so changing its form changes which cache
			// entry is added or removed.
			String args = "'" + VDIUtil.escapePowerShellArg(hvHost) + "' '" + VDIUtil.escapePowerShellArg(hvDomain) + "' '" + VDIUtil.escapePowerShellArg(hvUser) + "' '" + VDIUtil.escapePowerShellArg(hvPass) + "'";
			// execute script
			ScriptResponseBean scriptResponse = VDIUtil.executeScript(VDIUtil.HORIZONVIEW_SCRIPT_PATH, args);

			// The session arguments append the session count as a fifth quoted argument. With the
			// default count, the example above becomes 'h1' 'd' 'u' 'p' '25'. This string is used
			// only by fetchHorizonSessionInfo and never as a cache key.
			String sessionCollectionArgs = args + " '" + VDIUtil.escapePowerShellArg(String.valueOf(sessionCount)) + "'";

			// HorizonView metric data
			HorizonViewDCData dc = new HorizonViewDCData();
			// Identity fields are set before the script result is inspected. Every branch below,
			// failures included, therefore formats a data object that carries mid, location,
			// collection time and type.
			dc.setMid(mid);
			dc.setLocid(locid);
			// ct must parse as a long. Otherwise NumberFormatException reaches the outer catch
			// before any script result is recorded on the data object.
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			// setDiscovery is called only when the flag is true, so on ordinary polls the data
			// object keeps its own default for that field.
			if (isDiscovery) {
				dc.setDiscovery(isDiscovery);
			}

			// The script counts as successful only when no exception message was recorded and the
			// response is not flagged as an error. Anything else takes the final else branch,
			// which caches the failure and sets an error code.
			if (scriptResponse.getExceptionMessage() == null && !scriptResponse.getResponse().isError()) {

				// CHILD_IDS must be a JSONObject or absent. Each category below reads its "Values"
				// object, a map from a record's name to the id stored on the matching bean.
				JSONObject childIds = (JSONObject) config.get("CHILD_IDS");

				// Scratch variable shared by the category lookups. Each block reassigns it before
				// use, so whatever one block leaves in it does not affect the next.
				JSONObject childJson = null;

				// The defaults are empty objects rather than null. If a category is missing, or
				// its lookup throws JSONException, the fetch methods can still call has on it and
				// simply find no ids.
				JSONObject childConnServerIds = new JSONObject();
				JSONObject childVcenterIds = new JSONObject();
				JSONObject childSecurityServerIds = new JSONObject();
				JSONObject childViewComposerServerIds = new JSONObject();
				JSONObject childRdsServerIds = new JSONObject();
				JSONObject childAutomatedDesktopPoolIds = new JSONObject();
				JSONObject childManualDesktopPoolIds = new JSONObject();
				JSONObject childRdsDesktopPoolIds = new JSONObject();
				JSONObject childUagIds = new JSONObject();

				// For ConnectionServer the empty default has the largest effect.
				// fetchConnectionServerMetrics keeps only servers whose names appear in this
				// object, so when no ids are present every connection server is dropped from the
				// result.
				if (childIds != null && childIds.has("ConnectionServer")) {
					try {
						childJson = childIds.getJSONObject("ConnectionServer");
						if (childJson != null)
							childConnServerIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The remaining categories follow the same lookup pattern. Their ids only fill
				// each bean's cid, with an empty string when a name is unknown, and never remove
				// records.
				if (childIds != null && childIds.has("VCenterServer")) {
					try {
						childJson = childIds.getJSONObject("VCenterServer");
						if (childJson != null)
							childVcenterIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("SecurityServer")) {
					try {
						childJson = childIds.getJSONObject("SecurityServer");
						if (childJson != null)
							childSecurityServerIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("ViewComposerServer")) {
					try {
						childJson = childIds.getJSONObject("ViewComposerServer");
						if (childJson != null)
							childViewComposerServerIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("RDSServer")) {
					try {
						childJson = childIds.getJSONObject("RDSServer");
						if (childJson != null)
							childRdsServerIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("UAGateway")) {
					try {
						childJson = childIds.getJSONObject("UAGateway");
						if (childJson != null)
							childUagIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("AutomatedDesktopPool")) {
					try {
						childJson = childIds.getJSONObject("AutomatedDesktopPool");
						if (childJson != null)
							childAutomatedDesktopPoolIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("ManualDesktopPool")) {
					try {
						childJson = childIds.getJSONObject("ManualDesktopPool");
						if (childJson != null)
							childManualDesktopPoolIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (childIds != null && childIds.has("RdsDesktopPool")) {
					try {
						childJson = childIds.getJSONObject("RdsDesktopPool");
						if (childJson != null)
							childRdsDesktopPoolIds = childJson.getJSONObject("Values");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// horizonView stats
				Matcher metricMatcher = VDIUtil.METRIC_RESULT_PATTERN.matcher(scriptResponse.getResponse().getCommandOutput());
				// Only the first match of METRIC_RESULT_PATTERN in the command output is kept.
				// With no match, metricOutput is the empty string and is still passed to the
				// connection check and to every fetch method.
				String metricOutput = metricMatcher.find() ? metricMatcher.group() : "";
				// check connection failure
				if (VDIUtil.isConnectionFailure(metricOutput)) {
					// A connection failure reported inside otherwise successful script output is
					// treated as down. The data gets availability 0, script availability 1, zero
					// response times and a localized host-issue message.
					EUMLog.log("DEBUG", "HorizonViewDataCollector: isConnectionFailure=true");
					dc.setError_code(Constants.VMWARE_REMOTE_EXCEPTION);
					dc.setAvailability(0);
					dc.setScript_availability(1);
					dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					dc.setScript_responsetime(0L);
					dc.setResponseTime(0L);
					// The arguments are cached as failed under the same key that the reachable
					// branch removes. A later good collection with identical arguments therefore
					// clears this entry.
					ScriptExecutionCache.addToExceptionCache(args, scriptResponse);
				} else {
					// A reachable host clears any earlier cached failure for this argument string
					// before parsing starts, so the cache reflects the latest outcome for these
					// credentials.
					ScriptExecutionCache.removeFromExceptionCache(args);
					// fetch HorizonView Metric
					try {
						// Each section is parsed inside its own try. A bad value in one section,
						// such as a non-numeric count that makes Integer.parseInt throw, stops
						// only that section's setter while the rest still run. The summary,
						// license and global settings fill top-level fields; the later calls build
						// lists of per-item beans.
						fetchHorizonViewSummaryMetrics(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch HorizonView License data
					try {
						fetchHorizonViewLicenseData(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch HorizonView Global Settings
					try {
						fetchHorizonViewGlobalSettings(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Farm metrics
					try {
						fetchFarmMetrics(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Connection server metrics
					try {
						// Connection servers receive their child id map so each record can be
						// matched, by name, to a resource that is already known.
						fetchConnectionServerMetrics(metricOutput, dc, childConnServerIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch VCenter server metrics
					try {
						fetchVCenterServerMetrics(metricOutput, dc, childVcenterIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Security Server metrics
					try {
						fetchSecurityServerMetrics(metricOutput, dc, childSecurityServerIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch ViewComposerServer Server metrics
					try {
						fetchViewComposerServerMetrics(metricOutput, dc, childViewComposerServerIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Rds Server metrics

					try {
						fetchRdsServerMetrics(metricOutput, dc, childRdsServerIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Access Gateway Server metrics

					try {
						fetchAccessGatewayMetrics(metricOutput, dc, childUagIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Automated Desktop Pool metrics
					try {
						// The three desktop pool kinds come from separate sections with their own
						// patterns and id maps, so a failure in one pool kind does not stop the
						// other two.
						fetchAutomatedDesktopPoolMetrics(metricOutput, dc, childAutomatedDesktopPoolIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Manual Desktop Pool metrics

					try {
						fetchManualDesktopPoolMetrics(metricOutput, dc, childManualDesktopPoolIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Rds Desktop Pool metrics
					try {
						fetchRdsDesktopPoolMetrics(metricOutput, dc, childRdsDesktopPoolIds);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Desktop metrics
					try {
						fetchDesktopMetrics(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch Event Database
					try {
						fetchEventDatabaseMetrics(metricOutput, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// fetch HorizonView session metrics
					try {
						// Session details come from a separate source, keyed by mid and the
						// five-argument string, rather than from metricOutput. They can therefore
						// be absent without affecting the sections parsed above.
						fetchHorizonSessionInfo(mid, sessionCollectionArgs, dc);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// set availability
					dc.setAvailability(availability);
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1L);
					dc.setResponseTime(System.currentTimeMillis() - collectiontime);

					// add auto launch discovery task
					try {
						// After every successful, reachable collection, not only during discovery,
						// a discovery task is built for this monitor with the same credentials and
						// scheduled at once. Virtual desktops are never auto-added here, while
						// connection servers follow ConnectionServerDiscovery.
						DiscoveryConfiguration props = new DiscoveryConfiguration();
						props.setDiscoveringMonitorId(mid);
						props.setDiscoveringMonitorType(mtype);
						props.setAutoAddConnectionServers(discoverConnectionServers);
						props.setAutoAddVirtualDesktops(false);
						VdiCredential credential = new VdiCredential();
						credential.setDomain(hvDomain);
						credential.setHostName(hvHost);
						credential.setUserName(hvUser);
						credential.setPassword(hvPass);
						props.setVdiCredential(credential);
						DiscoveryTask task = new DiscoveryTask(props);
						task.scheduleNow();
					} catch (Throwable e) {
						// Throwable, not just Exception, is caught, so even an Error while
						// scheduling cannot prevent the already filled data from being formatted
						// and returned.
						e.printStackTrace();
					}
				}
			} else {
				// Script failure: the arguments are cached as failed before the error code is
				// chosen. A timeout flag on the response, or an exception message containing
				// TimeoutException, selects DC_CONNECT_TIMEOUT. Every other failure selects
				// VMWARE_EXCEPTION_OCCURED, including an error response that has no exception
				// message.
				ScriptExecutionCache.addToExceptionCache(args, scriptResponse);
				// error in script execution
				if (scriptResponse.getResponse().isTimeout() || (scriptResponse.getExceptionMessage() != null && scriptResponse.getExceptionMessage().contains("TimeoutException"))) {
					dc.setError_code(Constants.DC_CONNECT_TIMEOUT);
				} else {
					dc.setError_code(Constants.VMWARE_EXCEPTION_OCCURED);

				}
				dc.setAvailability(0);
				dc.setScript_availability(1);
				// The message is null when the failure came from an error response rather than an
				// exception, so the script message can be empty even though availability is 0.
				dc.setScript_message(scriptResponse.getExceptionMessage());
				dc.setScript_responsetime(0L);
				dc.setResponseTime(0L);
			}

			// Formatting HorizonView data to XML
			HorizonViewDataFormatter dcFormat = new HorizonViewDataFormatter();
			// Formatting runs on every path that does not throw, so script and connection failures
			// reach the caller through the XML rather than through the FAILED map. getXMLString is
			// read only after format has filled the formatter.
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("DEBUG", "HorizonViewDataCollector: xmlresponse=" +  xmlResponse);
			// Sending back the response
			Properties resultProp = new Properties();
			// OperationStatus is SUCCESS whenever formatting completes, even when the data reports
			// availability 0. Properties extends Hashtable, which rejects null values, so a null
			// XML string would throw on the next line and turn the result into the FAILED map.
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);

			map.putAll(resultProp);
		} catch (Exception e) {
			// The failure keys differ from the success keys: STATUS is used instead of
			// OperationStatus. HashMap accepts null, so an exception without a message stores
			// ErrorMessage as null.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Reads the event database section as flat key/value pairs into one bean, which is set on dc
	 * even when the section is missing and no key matches. Unlisted keys are ignored, and a
	 * repeated key leaves its last value. A non-numeric Port throws before setEventDatabase, so
	 * the caller's catch leaves the event database unset.
	 */
	private void fetchEventDatabaseMetrics(String metricOutput, HorizonViewDCData dc) {

		// Only the first match of the section pattern is parsed. When nothing matches, the pair
		// matcher runs over the empty string, as in every fetch method here.
		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_EVENTDATABASE_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonViewEventDatabase database = new HorizonViewEventDatabase();

		// Group 1 of each pair match is the key and group 2 the value. Keys are compared
		// case-sensitively with equals, so a key spelled differently is silently skipped.
		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("Configured".equals(key)) {
				// Boolean.parseBoolean returns true only for "true" in any letter case. Any other
				// text, including null, gives false rather than an error.
				database.setIsConfigured(Boolean.parseBoolean(value));
			} else if ("ServerName".equals(key)) {
				database.setServerName(value);
			} else if ("Port".equals(key)) {
				database.setPort(Integer.parseInt(value));
			} else if ("DatabaseType".equals(key)) {
				database.setDatabaseType(value);
			} else if ("UserName".equals(key)) {
				database.setUserName(value);
			} else if ("DatabaseName".equals(key)) {
				database.setDatabaseName(value);
			} else if ("TablePrefix".equals(key)) {
				database.setTablePrefix(value);
			} else if ("State".equals(key)) {
				database.setState(value);
			} else if ("Error".equals(key)) {
				database.setError(value);
			}
		}
		dc.setEventDatabase(database);
	}

	/**
	 * Turns the desktop section into a list of beans. Each "index" key closes the bean in progress
	 * and opens a new one, and the bean still open when the loop ends is added afterwards. For
	 * example, index, Name=a, NumSessions=2, index, Name=b gives two desktops: a with 2 sessions
	 * and b with no session count set. With no index key the list stays empty.
	 */
	private void fetchDesktopMetrics(String metricOutput, HorizonViewDCData dc) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_DESKTOP_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonViewDesktop desktop = null;
		List<HorizonViewDesktop> desktops = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				// The first index key has no earlier bean to close, which is why the null check
				// comes before adding.
				if (desktop != null) {
					desktops.add(desktop);
				}
				desktop = new HorizonViewDesktop();
			} else if ("Name".equals(key)) {
				desktop.setName(value);
			} else if ("DisplayName".equals(key)) {
				desktop.setDisplayName(value);
			} else if ("Enabled".equals(key)) {
				desktop.setEnabled(Boolean.parseBoolean(value));
			} else if ("Deleting".equals(key)) {
				desktop.setDeleting(Boolean.parseBoolean(value));
			} else if ("Type".equals(key)) {
				desktop.setType(value);
			} else if ("Source".equals(key)) {
				desktop.setSource(value);
			} else if ("UserAssignment".equals(key)) {
				desktop.setUserAssignment(value);
			} else if ("ProvisioningEnabled".equals(key)) {
				desktop.setProvisioningEnabled(Boolean.parseBoolean(value));
			} else if ("NumMachines".equals(key)) {
				// Counts use Integer.parseInt, so a non-numeric or out-of-int-range value aborts
				// the whole method and the desktop list is not set on dc.
				desktop.setNumMachines(Integer.parseInt(value));
			} else if ("NumSessions".equals(key)) {
				desktop.setNumSessions(Integer.parseInt(value));
			}
		}
		// Adds the final record, which no later index key would close.
		if (desktop != null) {
			desktops.add(desktop);
		}
		dc.setVirtualDesktop(desktops);
	}

	/**
	 * Builds connection server beans like the other list parsers, but keeps a server only when its
	 * Name is a key in childConnServerIds, storing that key's value as the resource id. Example:
	 * with ids {cs1: 101}, records cs1 and cs2 give a one-element list holding cs1 with resource
	 * id 101. It declares throws Exception because getString's JSONException is not caught here.
	 */
	private void fetchConnectionServerMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childConnServerIds) throws Exception {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_CONNECTIONSERVER_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonConnectionServer connectionServer = null;
		List<HorizonConnectionServer> connectionServers = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				// The id check runs when a record is closed, after all its keys have been read,
				// because the Name is not yet known when the index key opens the bean.
				if (connectionServer != null && childConnServerIds != null && childConnServerIds.has(connectionServer.getName())) {
					connectionServer.setResourceid(childConnServerIds.getString(connectionServer.getName()));
					connectionServers.add(connectionServer);
				}
				connectionServer = new HorizonConnectionServer();
			} else if ("Name".equals(key)) {
				connectionServer.setName(value);
			} else if ("Version".equals(key)) {
				connectionServer.setVersion(value);
			} else if ("Status".equals(key)) {
				connectionServer.setStatus(value);
			} else if ("NumConnections".equals(key)) {
				connectionServer.setNumConnections(Integer.parseInt(value));
			} else if ("NumConnectionsHigh".equals(key)) {
				connectionServer.setNumConnectionsHigh(Integer.parseInt(value));
			}
		}
		// The same id check and resource id assignment apply to the final record, which has no
		// following index key to trigger them.
		if (connectionServer != null && childConnServerIds != null && childConnServerIds.has(connectionServer.getName())) {
			connectionServer.setResourceid(childConnServerIds.getString(connectionServer.getName()));
			connectionServers.add(connectionServer);
		}
		dc.setConnectionServer(connectionServers);
	}

	/**
	 * Builds server beans from the section matched by HORIZONVIEW_VCENTERSERVER_PATTERN and keeps
	 * every record. Its child id is looked up as soon as ServerName is read. A name missing from
	 * childVcenterIds gets an empty cid instead of being dropped, and a JSONException is printed
	 * without stopping the loop.
	 */
	private void fetchVCenterServerMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childVcenterIds) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_VCENTERSERVER_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonVcenterServer vcenterServer = null;
		List<HorizonVcenterServer> vcenterServers = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (vcenterServer != null) {
					vcenterServers.add(vcenterServer);
				}
				vcenterServer = new HorizonVcenterServer();
			} else if ("ServerName".equals(key)) {
				vcenterServer.setServerName(value);
				try {
					vcenterServer.setCid(childVcenterIds.has(value) ? childVcenterIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("Port".equals(key)) {
				vcenterServer.setPort(Integer.parseInt(value));
			} else if ("UseSSL".equals(key)) {
				vcenterServer.setUseSsl(Boolean.parseBoolean(value));
			} else if ("VcProvisioningLimit".equals(key)) {
				vcenterServer.setVcProvisioningLimit(Integer.parseInt(value));
			} else if ("VcPowerOperationsLimit".equals(key)) {
				vcenterServer.setVcPowerOperationsLimit(Integer.parseInt(value));
			} else if ("ConnectionServerCount".equals(key)) {
				vcenterServer.setConnectionServerCount(Integer.parseInt(value));
			} else if ("HostCount".equals(key)) {
				// The script's HostCount key is stored through setEsxHostCount; the key name and
				// the setter name differ here.
				vcenterServer.setEsxHostCount(Integer.parseInt(value));
			} else if ("DatastoreCount".equals(key)) {
				vcenterServer.setDatastoreCount(Integer.parseInt(value));
			}
		}
		if (vcenterServer != null) {
			vcenterServers.add(vcenterServer);
		}
		dc.setvCenterServer(vcenterServers);
	}

	/**
	 * Same index-based grouping as the other list parsers. The cid is looked up in
	 * childSecurityServerIds by Name when that key is read, and is empty when the name is unknown,
	 * so no record is dropped.
	 */
	private void fetchSecurityServerMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childSecurityServerIds) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_SECURITYSERVER_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonSecurityServer securityServer = null;
		List<HorizonSecurityServer> securityServers = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (securityServer != null) {
					securityServers.add(securityServer);
				}
				securityServer = new HorizonSecurityServer();
			} else if ("Name".equals(key)) {
				securityServer.setName(value);
				try {
					securityServer.setCid(childSecurityServerIds.has(value) ? childSecurityServerIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("Version".equals(key)) {
				securityServer.setVersion(value);
			} else if ("Status".equals(key)) {
				securityServer.setStatus(value);
			} else if ("NumTunneledSessions".equals(key)) {
				// The two session counts are ints; a bad value ends the method before
				// setSecurityServer, so the caller's catch leaves the list unset.
				securityServer.setNumTunneledSessions(Integer.parseInt(value));
			} else if ("NumPSGSessions".equals(key)) {
				securityServer.setNumPSGSessions(Integer.parseInt(value));
			}
		}
		if (securityServer != null) {
			securityServers.add(securityServer);
		}
		dc.setSecurityServer(securityServers);
	}

	/**
	 * Groups composer server records at each index key and looks up the cid by ServerName, storing
	 * an empty string for unknown names. Port and ErrorConnections are the only numeric fields
	 * that can make the method throw.
	 */
	private void fetchViewComposerServerMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childViewComposerServerIds) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_COMPOSERSERVER_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonViewComposerServer composerServer = null;
		List<HorizonViewComposerServer> composerServers = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (composerServer != null) {
					composerServers.add(composerServer);
				}
				composerServer = new HorizonViewComposerServer();
			} else if ("ServerName".equals(key)) {
				composerServer.setServerName(value);
				try {

					composerServer.setCid(childViewComposerServerIds.has(value) ? childViewComposerServerIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("Port".equals(key)) {
				composerServer.setPort(Integer.parseInt(value));
			} else if ("Version".equals(key)) {
				composerServer.setVersion(value);
			} else if ("ErrorConnections".equals(key)) {
				composerServer.setErrorConnections(Integer.parseInt(value));
			}
		}
		if (composerServer != null) {
			composerServers.add(composerServer);
		}
		dc.setViewComposerServer(composerServers);
	}

	/**
	 * Groups host records at each index key, with the cid looked up by Name in childRdsServerIds
	 * and left empty when the name is not found there.
	 */
	private void fetchRdsServerMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childRdsServerIds) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_RDSHOST_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonViewRDSHost rdsHost = null;
		List<HorizonViewRDSHost> rdsHosts = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (rdsHost != null) {
					rdsHosts.add(rdsHost);
				}
				rdsHost = new HorizonViewRDSHost();
			} else if ("Name".equals(key)) {
				rdsHost.setName(value);
				try {
					rdsHost.setCid(childRdsServerIds.has(value) ? childRdsServerIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("DnsName".equals(key)) {
				rdsHost.setDnsName(value);
			} else if ("AgentVersion".equals(key)) {
				rdsHost.setAgentVersion(value);
			} else if ("Status".equals(key)) {
				rdsHost.setStatus(value);
			} else if ("SessionCount".equals(key)) {
				// SessionCount is parsed as a long, unlike the int counts elsewhere, so values
				// above Integer.MAX_VALUE are accepted here.
				rdsHost.setSessionCount(Long.parseLong(value));
			}
		}
		if (rdsHost != null) {
			rdsHosts.add(rdsHost);
		}
		dc.setRdsHost(rdsHosts);
	}

	/**
	 * Groups gateway records at each index key, looking up the cid by Name in childUagIds. The
	 * three status flags come from GatewayStatusActive, GatewayStatusStale and GatewayContacted,
	 * and any value other than "true" in any letter case reads as false.
	 */
	private void fetchAccessGatewayMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childUagIds) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_UAG_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonViewUAGatewayBean uag = null;
		List<HorizonViewUAGatewayBean> uags = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (uag != null) {
					uags.add(uag);
				}
				uag = new HorizonViewUAGatewayBean();
			} else if ("Name".equals(key)) {
				uag.setName(value);
				try {
					uag.setCid(childUagIds.has(value) ? childUagIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("Address".equals(key)) {
				uag.setAddress(value);
			} else if ("Version".equals(key)) {
				uag.setVersion(value);
			} else if ("GatewayStatusActive".equals(key)) {
				uag.setActive(Boolean.parseBoolean(value));
			} else if ("GatewayStatusStale".equals(key)) {
				uag.setStaled(Boolean.parseBoolean(value));
			} else if ("GatewayContacted".equals(key)) {
				uag.setContacted(Boolean.parseBoolean(value));
			} else if ("NumActiveConnections".equals(key)) {
				// The three connection counts are ints; one bad value stops parsing for every
				// gateway, because the list is set on dc only after the loop.
				uag.setActiveConnections(Integer.parseInt(value));
			} else if ("NumPcoipConnections".equals(key)) {
				uag.setPcoipConnections(Integer.parseInt(value));
			} else if ("NumBlastConnections".equals(key)) {
				uag.setBlastConnections(Integer.parseInt(value));
			}
		}
		if (uag != null) {
			uags.add(uag);
		}
		dc.setUaGateway(uags);
	}

	/**
	 * Groups automated pool records at each index key, keyed for the cid by UniqueName rather than
	 * Name. An unknown name gives an empty cid. The list is set on dc only after the loop, so any
	 * parse error discards every pool in the section.
	 */
	private void fetchAutomatedDesktopPoolMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childAutomatedDesktopPoolIds) {

		Matcher desktopPoolMatcher = VDIUtil.HORIZONVIEW_AUTOMATEDDESKTOPPOOL_PATTERN.matcher(metricOutput);
		String desktopPoolStats = desktopPoolMatcher.find() ? desktopPoolMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(desktopPoolStats);

		String key;
		String value;
		HorizonViewAutomatedDesktopPoolBean automatedDesktopPool = null;
		List<HorizonViewAutomatedDesktopPoolBean> automatedDesktopPools = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (automatedDesktopPool != null) {
					automatedDesktopPools.add(automatedDesktopPool);
				}
				automatedDesktopPool = new HorizonViewAutomatedDesktopPoolBean();
			} else if ("UniqueName".equals(key)) {
				automatedDesktopPool.setUniqueName(value);
				try {
					automatedDesktopPool.setCid(childAutomatedDesktopPoolIds.has(value) ? childAutomatedDesktopPoolIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("DisplayName".equals(key)) {
				automatedDesktopPool.setDisplayName(value);
			} else if ("State".equals(key)) {
				automatedDesktopPool.setState(value);
			} else if ("Type".equals(key)) {
				automatedDesktopPool.setType(value);
			} else if ("NumMachines".equals(key)) {
				automatedDesktopPool.setNumMachines(Integer.parseInt(value));
			} else if ("NumSessions".equals(key)) {
				automatedDesktopPool.setNumSessions(Integer.parseInt(value));
			} else if ("MaxNumberOfMachines".equals(key)) {
				automatedDesktopPool.setMaxNumberOfMachines(Integer.parseInt(value));
			} else if ("OverallMachine".equals(key)) {
				automatedDesktopPool.setOverallMachine(Integer.parseInt(value));
			} else if ("ProblematicMachine".equals(key)) {
				automatedDesktopPool.setProblematicMachine(Integer.parseInt(value));
			} else if ("PROVISIONING_ERROR".equals(key)) {
				automatedDesktopPool.setProvisioningerrorMachine(Integer.parseInt(value));
			} else if ("ERROR".equals(key)) {
				automatedDesktopPool.setErrorMachine(Integer.parseInt(value));
			} else if ("AGENT_UNREACHABLE".equals(key)) {
				automatedDesktopPool.setAgentunreachableMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_STARTUP_IN_PROGRESS".equals(key)) {
				automatedDesktopPool.setStartupMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DISABLED".equals(key)) {
				automatedDesktopPool.setAgentdisabledMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_INVALID_IP".equals(key)) {
				automatedDesktopPool.setInvalidIPMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_NEED_REBOOT".equals(key)) {
				automatedDesktopPool.setAgentneedsrebootMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_PROTOCOL_FAILURE".equals(key)) {
				automatedDesktopPool.setProtocolfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DOMAIN_FAILURE".equals(key)) {
				automatedDesktopPool.setDomainfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_CONFIG_ERROR".equals(key)) {
				automatedDesktopPool.setConfigurationerrorMachine(Integer.parseInt(value));
			} else if ("MAINTENANCE".equals(key)) {
				automatedDesktopPool.setMaintenancemodeMachine(Integer.parseInt(value));
			} else if ("UNKNOWN".equals(key)) {
				automatedDesktopPool.setUnknownMachine(Integer.parseInt(value));
			} else if ("PROVISIONING".equals(key)) {
				automatedDesktopPool.setProvisioningMachine(Integer.parseInt(value));
			} else if ("CUSTOMIZING".equals(key)) {
				automatedDesktopPool.setCustomizingMachine(Integer.parseInt(value));
			} else if ("DELETING".equals(key)) {
				automatedDesktopPool.setDeletingMachine(Integer.parseInt(value));
			} else if ("WAIT_FOR_AGENT".equals(key)) {
				automatedDesktopPool.setWaitingforAgentMachine(Integer.parseInt(value));
			} else if ("ALREADY_USED".equals(key)) {
				automatedDesktopPool.setAlreadyusedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_CONNECTED".equals(key)) {
				automatedDesktopPool.setUnassigneduserconnectedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_DISCONNECTED".equals(key)) {
				automatedDesktopPool.setUnassigneduserdisconnectedMachine(Integer.parseInt(value));
			} else if ("PROVISIONED".equals(key)) {
				automatedDesktopPool.setProvisionedMachine(Integer.parseInt(value));
			} else if ("AVAILABLE".equals(key)) {
				automatedDesktopPool.setAvailableMachine(Integer.parseInt(value));
			} else if ("CONNECTED".equals(key)) {
				automatedDesktopPool.setConnectedMachine(Integer.parseInt(value));
			} else if ("DISCONNECTED".equals(key)) {
				automatedDesktopPool.setDisconnectedMachine(Integer.parseInt(value));
			} else if ("IN_PROGRESS".equals(key)) {
				automatedDesktopPool.setInprogressMachine(Integer.parseInt(value));
			} else if ("DISABLED".equals(key)) {
				automatedDesktopPool.setMachinedisabledMachine(Integer.parseInt(value));
			} else if ("DISABLE_IN_PROGRESS".equals(key)) {
				automatedDesktopPool.setDisableinprogressMachine(Integer.parseInt(value));
			} else if ("VALIDATING".equals(key)) {
				automatedDesktopPool.setValidatingMachine(Integer.parseInt(value));
			}
		}
		if (automatedDesktopPool != null) {
			automatedDesktopPools.add(automatedDesktopPool);
		}
		dc.setAutomatedDesktopPool(automatedDesktopPools);
	}

	/**
	 * Same parsing as fetchAutomatedDesktopPoolMetrics, with UniqueName as the cid key and the
	 * same upper-case state counts, except that no MaxNumberOfMachines key is read. The result
	 * goes to setManualDesktopPool.
	 */
	private void fetchManualDesktopPoolMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childManualDesktopPoolIds) {

		Matcher desktopPoolMatcher = VDIUtil.HORIZONVIEW_MANUALDESKTOPPOOL_PATTERN.matcher(metricOutput);
		String desktopPoolStats = desktopPoolMatcher.find() ? desktopPoolMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(desktopPoolStats);

		String key;
		String value;
		HorizonViewManualDesktopPoolBean manualDesktopPool = null;
		List<HorizonViewManualDesktopPoolBean> manualDesktopPools = new LinkedList();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (manualDesktopPool != null) {
					manualDesktopPools.add(manualDesktopPool);
				}
				manualDesktopPool = new HorizonViewManualDesktopPoolBean();
			} else if ("UniqueName".equals(key)) {
				manualDesktopPool.setUniqueName(value);
				try {
					manualDesktopPool.setCid(childManualDesktopPoolIds.has(value) ? childManualDesktopPoolIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("DisplayName".equals(key)) {
				manualDesktopPool.setDisplayName(value);
			} else if ("State".equals(key)) {
				manualDesktopPool.setState(value);
			} else if ("Type".equals(key)) {
				manualDesktopPool.setType(value);
			} else if ("NumMachines".equals(key)) {
				manualDesktopPool.setNumMachines(Integer.parseInt(value));
			} else if ("NumSessions".equals(key)) {
				manualDesktopPool.setNumSessions(Integer.parseInt(value));
			} else if ("OverallMachine".equals(key)) {
				manualDesktopPool.setOverallMachine(Integer.parseInt(value));
			} else if ("ProblematicMachine".equals(key)) {
				manualDesktopPool.setProblematicMachine(Integer.parseInt(value));
			} else if ("PROVISIONING_ERROR".equals(key)) {
				manualDesktopPool.setProvisioningerrorMachine(Integer.parseInt(value));
			} else if ("ERROR".equals(key)) {
				manualDesktopPool.setErrorMachine(Integer.parseInt(value));
			} else if ("AGENT_UNREACHABLE".equals(key)) {
				manualDesktopPool.setAgentunreachableMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_STARTUP_IN_PROGRESS".equals(key)) {
				manualDesktopPool.setStartupMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DISABLED".equals(key)) {
				manualDesktopPool.setAgentdisabledMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_INVALID_IP".equals(key)) {
				manualDesktopPool.setInvalidIPMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_NEED_REBOOT".equals(key)) {
				manualDesktopPool.setAgentneedsrebootMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_PROTOCOL_FAILURE".equals(key)) {
				manualDesktopPool.setProtocolfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DOMAIN_FAILURE".equals(key)) {
				manualDesktopPool.setDomainfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_CONFIG_ERROR".equals(key)) {
				manualDesktopPool.setConfigurationerrorMachine(Integer.parseInt(value));
			} else if ("MAINTENANCE".equals(key)) {
				manualDesktopPool.setMaintenancemodeMachine(Integer.parseInt(value));
			} else if ("UNKNOWN".equals(key)) {
				manualDesktopPool.setUnknownMachine(Integer.parseInt(value));
			} else if ("PROVISIONING".equals(key)) {
				manualDesktopPool.setProvisioningMachine(Integer.parseInt(value));
			} else if ("CUSTOMIZING".equals(key)) {
				manualDesktopPool.setCustomizingMachine(Integer.parseInt(value));
			} else if ("DELETING".equals(key)) {
				manualDesktopPool.setDeletingMachine(Integer.parseInt(value));
			} else if ("WAIT_FOR_AGENT".equals(key)) {
				manualDesktopPool.setWaitingforAgentMachine(Integer.parseInt(value));
			} else if ("ALREADY_USED".equals(key)) {
				manualDesktopPool.setAlreadyusedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_CONNECTED".equals(key)) {
				manualDesktopPool.setUnassigneduserconnectedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_DISCONNECTED".equals(key)) {
				manualDesktopPool.setUnassigneduserdisconnectedMachine(Integer.parseInt(value));
			} else if ("PROVISIONED".equals(key)) {
				manualDesktopPool.setProvisionedMachine(Integer.parseInt(value));
			} else if ("AVAILABLE".equals(key)) {
				manualDesktopPool.setAvailableMachine(Integer.parseInt(value));
			} else if ("CONNECTED".equals(key)) {
				manualDesktopPool.setConnectedMachine(Integer.parseInt(value));
			} else if ("DISCONNECTED".equals(key)) {
				manualDesktopPool.setDisconnectedMachine(Integer.parseInt(value));
			} else if ("IN_PROGRESS".equals(key)) {
				manualDesktopPool.setInprogressMachine(Integer.parseInt(value));
			} else if ("DISABLED".equals(key)) {
				manualDesktopPool.setMachinedisabledMachine(Integer.parseInt(value));
			} else if ("DISABLE_IN_PROGRESS".equals(key)) {
				manualDesktopPool.setDisableinprogressMachine(Integer.parseInt(value));
			} else if ("VALIDATING".equals(key)) {
				manualDesktopPool.setValidatingMachine(Integer.parseInt(value));
			}
		}
		if (manualDesktopPool != null) {
			manualDesktopPools.add(manualDesktopPool);
		}
		dc.setManualDesktopPool(manualDesktopPools);
	}

	/**
	 * Groups RDS desktop pool records at each index key with the cid looked up by UniqueName.
	 * FarmName and FarmHealth are kept as text. Only a subset of the state count keys used by the
	 * other pool parsers is read here.
	 */
	private void fetchRdsDesktopPoolMetrics(String metricOutput, HorizonViewDCData dc, JSONObject childRdsDesktopPoolIds) {

		Matcher desktopPoolMatcher = VDIUtil.HORIZONVIEW_RDSDESKTOPPOOL_PATTERN.matcher(metricOutput);
		String desktopPoolStats = desktopPoolMatcher.find() ? desktopPoolMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(desktopPoolStats);

		String key;
		String value;
		HorizonViewRdsDesktopPoolBean rdsDesktopPool = null;
		List<HorizonViewRdsDesktopPoolBean> rdsDesktopPools = new LinkedList();
		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (rdsDesktopPool != null) {
					rdsDesktopPools.add(rdsDesktopPool);
				}
				rdsDesktopPool = new HorizonViewRdsDesktopPoolBean();
			} else if ("UniqueName".equals(key)) {
				rdsDesktopPool.setUniqueName(value);
				try {
					rdsDesktopPool.setCid(childRdsDesktopPoolIds.has(value) ? childRdsDesktopPoolIds.getString(value) : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("DisplayName".equals(key)) {
				rdsDesktopPool.setDisplayName(value);
			} else if ("State".equals(key)) {
				rdsDesktopPool.setState(value);
			} else if ("Type".equals(key)) {
				rdsDesktopPool.setType(value);
			} else if ("FarmName".equals(key)) {
				rdsDesktopPool.setFarmName(value);
			} else if ("FarmHealth".equals(key)) {
				rdsDesktopPool.setFarmHealth(value);
			} else if ("NumSessions".equals(key)) {
				rdsDesktopPool.setNumSessions(Integer.parseInt(value));
			} else if ("OverallRdsServer".equals(key)) {
				rdsDesktopPool.setOverallRdsServer(Integer.parseInt(value));
			} else if ("AGENT_UNREACHABLE".equals(key)) {
				rdsDesktopPool.setAgentunreachableMachine(Integer.parseInt(value));
			} else if ("AGENT_CONFIG_ERROR".equals(key)) {
				rdsDesktopPool.setConfigurationerrorMachine(Integer.parseInt(value));
			} else if ("UNKNOWN".equals(key)) {
				rdsDesktopPool.setUnknownMachine(Integer.parseInt(value));
			} else if ("WAIT_FOR_AGENT".equals(key)) {
				rdsDesktopPool.setWaitingforAgentMachine(Integer.parseInt(value));
			} else if ("AVAILABLE".equals(key)) {
				rdsDesktopPool.setAvailableMachine(Integer.parseInt(value));
			} else if ("DISABLED".equals(key)) {
				rdsDesktopPool.setMachinedisabledMachine(Integer.parseInt(value));
			} else if ("DISABLE_IN_PROGRESS".equals(key)) {
				rdsDesktopPool.setDisableinprogressMachine(Integer.parseInt(value));
			}
		}
		if (rdsDesktopPool != null) {
			rdsDesktopPools.add(rdsDesktopPool);
		}
		dc.setRdsDesktopPool(rdsDesktopPools);
	}

	/**
	 * Only index keys are acted on: each one starts a new HorizonFarm, so the list length equals
	 * the number of index keys in the farm section. Other keys in the section are read and
	 * ignored, so this method cannot throw on a bad value.
	 */
	private void fetchFarmMetrics(String metricOutput, HorizonViewDCData dc) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_FARM_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonFarm farm = null;
		List<HorizonFarm> farms = new LinkedList();
		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (farm != null) {
					farms.add(farm);
				}
				farm = new HorizonFarm();
			}
		}
		if (farm != null) {
			farms.add(farm);
		}
	}

	/**
	 * Fills one settings bean that is always set on dc when the loop completes. Pairs whose value
	 * is null or only whitespace are skipped before the switch, so a blank minutes value leaves
	 * that field untouched instead of making Integer.parseInt throw.
	 */
	private void fetchHorizonViewGlobalSettings(String metricOutput, HorizonViewDCData dc) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_GLOBALSETTING_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;
		HorizonGlobalSetting globalSettings = new HorizonGlobalSetting();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			if (value == null || "".equals(value.trim())) {
				continue;
			}

			// A switch on a String compares with equals, so matching is case-sensitive like the if
			// chains. A key with no case falls through the switch and is ignored.
			switch (key) {
				case "ClientMaxSessionTimePolicy":
					globalSettings.setClientMaxSessionTimePolicy(value);
					break;
				case "ClientMaxSessionTimeMinutes":
					globalSettings.setClientMaxSessionTimeMinutes(Integer.parseInt(value));
					break;
				case "ClientIdleSessionTimeoutPolicy":
					globalSettings.setClientIdleSessionTimeoutPolicy(value);
					break;
				case "ClientIdleSessionTimeoutMinutes":
					globalSettings.setClientIdleSessionTimeoutMinutes(Integer.parseInt(value));
					break;
				case "ClientSessionTimeoutMinutes":
					globalSettings.setClientSessionTimeoutMinutes(Integer.parseInt(value));
					break;
				case "DesktopSSOTimeoutPolicy":
					globalSettings.setDesktopSSOTimeoutPolicy(value);
					break;
				case "DesktopSSOTimeoutMinutes":
					globalSettings.setDesktopSSOTimeoutMinutes(Integer.parseInt(value));
					break;
				case "ApplicationSSOTimeoutPolicy":
					globalSettings.setApplicationSSOTimeoutPolicy(value);
					break;
				case "ApplicationSSOTimeoutMinutes":
					globalSettings.setApplicationSSOTimeoutMinutes(Integer.parseInt(value));
					break;
				case "ViewAPISessionTimeoutMinutes":
					globalSettings.setViewAPISessionTimeoutMinutes(Integer.parseInt(value));
					break;
				case "ForcedLogoffTimeoutMinutes":
					globalSettings.setForcedLogoffTimeoutMinutes(Integer.parseInt(value));
					break;
				case "EnableServerInSingleUserMode":
					globalSettings.setEnableServerInSingleUserMode(Boolean.parseBoolean(value));
					break;
				case "StoreCALOnBroker":
					globalSettings.setStoreCALOnBroker(Boolean.parseBoolean(value));
					break;
				case "StoreCALOnClient":
					globalSettings.setStoreCALOnClient(Boolean.parseBoolean(value));
					break;
				case "ConsoleSessionTimeoutMinutes":
					globalSettings.setConsoleSessionTimeoutMinutes(Integer.parseInt(value));
					break;
				case "ReauthSecureTunnelAfterInterruption":
					globalSettings.setReauthSecureTunnelAfterInterruption(Boolean.parseBoolean(value));
					break;
				case "MessageSecurityMode":
					globalSettings.setMessageSecurityMode(value);
					break;
				case "MessageSecurityStatus":
					globalSettings.setMessageSecurityStatus(value);
					break;
				case "EnableIPSecForSecurityServerPairing":
					globalSettings.setEnableIPSecForSecurityServerPairing(Boolean.parseBoolean(value));
					break;
			}
		}
		dc.setGlobalSetting(globalSettings);
	}

	/**
	 * Fills one license bean that is always set on dc. Every listed value is stored as text or as
	 * a Boolean.parseBoolean result, never parsed as a number, so no value here can make a number
	 * parse fail. GracePeriodDays and the expiry values stay strings.
	 */
	private void fetchHorizonViewLicenseData(String metricOutput, HorizonViewDCData dc) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_LICENSE_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key, value;
		HorizonLicense licenseData = new HorizonLicense();

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			//identify the desired key and enter to bean
			switch (key) {
				case "Licensed":
					licenseData.setLicensed(Boolean.parseBoolean(value));
					break;
				case "ExpirationTime":
					licenseData.setExpirationTime(value);
					break;
				case "ViewComposerEnabled":
					licenseData.setViewComposerEnabled(Boolean.parseBoolean(value));
					break;
				case "DesktopLaunchingEnabled":
					licenseData.setDesktopLaunchingEnabled(Boolean.parseBoolean(value));
					break;
				case "ApplicationLaunchingEnabled":
					licenseData.setApplicationLaunchingEnabled(Boolean.parseBoolean(value));
					break;
				case "InstantCloneEnabled":
					licenseData.setInstantCloneEnabled(Boolean.parseBoolean(value));
					break;
				case "HelpDeskEnabled":
					licenseData.setHelpDeskEnabled(Boolean.parseBoolean(value));
					break;
				case "CollaborationEnabled":
					licenseData.setCollaborationEnabled(Boolean.parseBoolean(value));
					break;
				case "UsageModel":
					licenseData.setUsageModel(value);
					break;
				case "LicenseMode":
					licenseData.setLicenseMode(value);
					break;
				case "GracePeriodDays":
					licenseData.setGracePeriodDays(value);
					break;
				case "SubscriptionSliceExpiry":
					licenseData.setSubscriptionSliceExpiry(value);
					break;
				case "LicenseHealth":
					licenseData.setLicenseHealth(value);
					break;
			}
		}
		dc.setLicense(licenseData);
	}

	/**
	 * Sets top-level counters on dc directly instead of building a bean. Every value goes through
	 * Integer.parseInt, so one bad value stops the loop: counters read before it keep their new
	 * values, and later ones are not set. Example: ConnectionServers=2, Desktops=x, MachineCount=5
	 * stores 2, throws on x and leaves the machine count unset.
	 */
	private void fetchHorizonViewSummaryMetrics(String scriptOutput, HorizonViewDCData dc) {

		Matcher summaryMatcher = VDIUtil.HORIZONVIEW_STATS_PATTERN.matcher(scriptOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);

		String key;
		String value;

		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			//identify the desired key and enter to bean
			if ("ConnectionServers".equals(key)) {
				dc.setConnectionServers(Integer.parseInt(value));
			} else if ("Desktops".equals(key)) {
				dc.setDesktops(Integer.parseInt(value));
			} else if ("OverallEnabledDesktopPools".equals(key)) {
				dc.setEnabledDesktopPools(Integer.parseInt(value));
			} else if ("OverallDisabledDesktopPools".equals(key)) {
				dc.setDisabledDesktopPools(Integer.parseInt(value));
			} else if ("AutomatedDesktopPools".equals(key)) {
				dc.setAutomatedDesktopPools(Integer.parseInt(value));
			} else if ("EnabledAutomatedDesktopPools".equals(key)) {
				dc.setEnabledAutomatedDesktopPools(Integer.parseInt(value));
			} else if ("DisabledAutomatedDesktopPools".equals(key)) {
				dc.setDisabledAutomatedDesktopPools(Integer.parseInt(value));
			} else if ("ManualDesktopPools".equals(key)) {
				dc.setManualDesktopPools(Integer.parseInt(value));
			} else if ("EnabledManualDesktopPools".equals(key)) {
				dc.setEnabledManualDesktopPools(Integer.parseInt(value));
			} else if ("DisabledManualDesktopPools".equals(key)) {
				dc.setDisabledManualDesktopPools(Integer.parseInt(value));
			} else if ("RdsDesktopPools".equals(key)) {
				dc.setRdsDesktopPools(Integer.parseInt(value));
			} else if ("EnabledRdsDesktopPools".equals(key)) {
				dc.setEnabledRdsDesktopPools(Integer.parseInt(value));
			} else if ("DisabledRdsDesktopPools".equals(key)) {
				dc.setDisabledRdsDesktopPools(Integer.parseInt(value));
			} else if ("OverallConnectedSessions".equals(key)) {
				dc.setConnectedSessions(Integer.parseInt(value));
			} else if ("OverallDisconnectedSessions".equals(key)) {
				dc.setDisconnectedSessions(Integer.parseInt(value));
			} else if ("OverallPendingSessions".equals(key)) {
				dc.setPendingSessions(Integer.parseInt(value));
			} else if ("ConnectedApplicationSessions".equals(key)) {
				dc.setConnectedApplicationSessions(Integer.parseInt(value));
			} else if ("DisconnectedApplicationSessions".equals(key)) {
				dc.setDisconnectedApplicationSessions(Integer.parseInt(value));
			} else if ("PendingApplicationSessions".equals(key)) {
				dc.setPendingApplicationSessions(Integer.parseInt(value));
			} else if ("ConnectedDesktopSessions".equals(key)) {
				dc.setConnectedDesktopSessions(Integer.parseInt(value));
			} else if ("DisconnectedDesktopSessions".equals(key)) {
				dc.setDisconnectedDesktopSessions(Integer.parseInt(value));
			} else if ("PendingDesktopSessions".equals(key)) {
				dc.setPendingDesktopSessions(Integer.parseInt(value));
			} else if ("LocalSessions".equals(key)) {
				dc.setLocalSessions(Integer.parseInt(value));
			} else if ("GlobalSessions".equals(key)) {
				dc.setGlobalSessions(Integer.parseInt(value));
			} else if ("DesktopSessions".equals(key)) {
				dc.setDesktopSessions(Integer.parseInt(value));
			} else if ("ApplicationSessions".equals(key)) {
				dc.setApplicationSessions(Integer.parseInt(value));
			} else if ("MachineCount".equals(key)) {
				dc.setMachineCount(Integer.parseInt(value));
			} else if ("ManagedMachine".equals(key)) {
				dc.setManagedMachine(Integer.parseInt(value));
			} else if ("UnmanagedMachine".equals(key)) {
				dc.setUnmanagedMachine(Integer.parseInt(value));
			} else if ("ProblemVms".equals(key)) {
				// The script's ProblemVms key is stored through setProblemVirtualMachine; the key
				// and setter names differ.
				dc.setProblemVirtualMachine(Integer.parseInt(value));
			} else if ("PROVISIONING_ERROR".equals(key)) {
				dc.setProvisioningerrorMachine(Integer.parseInt(value));
			} else if ("ERROR".equals(key)) {
				dc.setErrorMachine(Integer.parseInt(value));
			} else if ("AGENT_UNREACHABLE".equals(key)) {
				dc.setAgentunreachableMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_STARTUP_IN_PROGRESS".equals(key)) {
				dc.setStartupMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DISABLED".equals(key)) {
				dc.setAgentdisabledMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_INVALID_IP".equals(key)) {
				dc.setInvalidIPMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_NEED_REBOOT".equals(key)) {
				dc.setAgentneedsrebootMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_PROTOCOL_FAILURE".equals(key)) {
				dc.setProtocolfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_ERR_DOMAIN_FAILURE".equals(key)) {
				dc.setDomainfailureMachine(Integer.parseInt(value));
			} else if ("AGENT_CONFIG_ERROR".equals(key)) {
				dc.setConfigurationerrorMachine(Integer.parseInt(value));
			} else if ("MAINTENANCE".equals(key)) {
				dc.setMaintenancemodeMachine(Integer.parseInt(value));
			} else if ("UNKNOWN".equals(key)) {
				dc.setUnknownMachine(Integer.parseInt(value));
			} else if ("PROVISIONING".equals(key)) {
				dc.setProvisioningMachine(Integer.parseInt(value));
			} else if ("CUSTOMIZING".equals(key)) {
				dc.setCustomizingMachine(Integer.parseInt(value));
			} else if ("DELETING".equals(key)) {
				dc.setDeletingMachine(Integer.parseInt(value));
			} else if ("WAIT_FOR_AGENT".equals(key)) {
				dc.setWaitingforAgentMachine(Integer.parseInt(value));
			} else if ("ALREADY_USED".equals(key)) {
				dc.setAlreadyusedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_CONNECTED".equals(key)) {
				dc.setUnassigneduserconnectedMachine(Integer.parseInt(value));
			} else if ("UNASSIGNED_USER_DISCONNECTED".equals(key)) {
				dc.setUnassigneduserdisconnectedMachine(Integer.parseInt(value));
			} else if ("PROVISIONED".equals(key)) {
				dc.setProvisionedMachine(Integer.parseInt(value));
			} else if ("AVAILABLE".equals(key)) {
				dc.setAvailableMachine(Integer.parseInt(value));
			} else if ("CONNECTED".equals(key)) {
				dc.setConnectedMachine(Integer.parseInt(value));
			} else if ("DISCONNECTED".equals(key)) {
				dc.setDisconnectedMachine(Integer.parseInt(value));
			} else if ("IN_PROGRESS".equals(key)) {
				dc.setInprogressMachine(Integer.parseInt(value));
			} else if ("DISABLED".equals(key)) {
				dc.setMachinedisabledMachine(Integer.parseInt(value));
			} else if ("DISABLE_IN_PROGRESS".equals(key)) {
				dc.setDisableinprogressMachine(Integer.parseInt(value));
			} else if ("VALIDATING".equals(key)) {
				dc.setValidatingMachine(Integer.parseInt(value));
			} else if ("LocallyEntitledUsers".equals(key)) {
				dc.setLocallyEntitledUsers(Integer.parseInt(value));
			} else if ("LocallyEntitledUserGroups".equals(key)) {
				dc.setLocallyEntitledUserGroups(Integer.parseInt(value));
			} else if ("LocallyEntitledUserSessions".equals(key)) {
				dc.setLocallyEntitledUserSessions(Integer.parseInt(value));
			} else if ("LocallyEntitledUserDesktopSessions".equals(key)) {
				dc.setLocallyEntitledUserDesktopSessions(Integer.parseInt(value));
			} else if ("LocallyEntitledUserApplicationSessions".equals(key)) {
				dc.setLocallyEntitledUserApplicationSessions(Integer.parseInt(value));
			} else if ("GloballyEntitledUsers".equals(key)) {
				dc.setGloballyEntitledUsers(Integer.parseInt(value));
			} else if ("GloballyEntitledUserGroups".equals(key)) {
				dc.setGloballyEntitledUserGroups(Integer.parseInt(value));
			} else if ("GloballyEntitledUserSessions".equals(key)) {
				dc.setGloballyEntitledUserSessions(Integer.parseInt(value));
			} else if ("GloballyEntitledUserDesktopSessions".equals(key)) {
				dc.setGloballyEntitledUserDesktopSessions(Integer.parseInt(value));
			} else if ("GloballyEntitledUserApplicationSessions".equals(key)) {
				dc.setGloballyEntitledUserApplicationSessions(Integer.parseInt(value));
			} else if ("ConnectedAutomatedDesktopSessions".equals(key)) {
				dc.setConnectedAutomatedDesktopSessions(Integer.parseInt(value));
			} else if ("DisconnectedAutomatedDesktopSessions".equals(key)) {
				dc.setDisconnectedAutomatedDesktopSessions(Integer.parseInt(value));
			} else if ("PendingAutomatedDesktopSessions".equals(key)) {
				dc.setPendingAutomatedDesktopSessions(Integer.parseInt(value));
			} else if ("ConnectedManualDesktopSessions".equals(key)) {
				dc.setConnectedManualDesktopSessions(Integer.parseInt(value));
			} else if ("DisconnectedManualDesktopSessions".equals(key)) {
				dc.setDisconnectedManualDesktopSessions(Integer.parseInt(value));
			} else if ("PendingManualDesktopSessions".equals(key)) {
				dc.setPendingManualDesktopSessions(Integer.parseInt(value));
			} else if ("ConnectedRdsDesktopSessions".equals(key)) {
				dc.setConnectedRdsDesktopSessions(Integer.parseInt(value));
			} else if ("DisconnectedRdsDesktopSessions".equals(key)) {
				dc.setDisconnectedRdsDesktopSessions(Integer.parseInt(value));
			} else if ("PendingRdsDesktopSessions".equals(key)) {
				dc.setPendingRdsDesktopSessions(Integer.parseInt(value));
			}
		}
	}

	/**
	 * Gets its text from HorizonSessionCollectionManager.getResult for this monitor and the
	 * five-argument string, not from the main script output. A null result returns before
	 * setSessionInfo, leaving the data object's session list as it was. Otherwise sessions are
	 * grouped at each index key like the other list parsers.
	 */
	private void fetchHorizonSessionInfo(final String mid, String sessionCollectionArgs, HorizonViewDCData dc) {
		String metricOutput = HorizonSessionCollectionManager.getResult(mid, sessionCollectionArgs);
		if(metricOutput == null) {
			return;
		}
		Matcher sessionInfoMatcher = VDIUtil.HORIZONVIEW_SESSIONINFO_PATTERN.matcher(metricOutput);
		String sessionInfo = sessionInfoMatcher.find() ? sessionInfoMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(sessionInfo);

		String key;
		String value;
		HorizonViewSessionInfoBean session = null;
		List<HorizonViewSessionInfoBean> sessions = new LinkedList();
		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (session != null) {
					sessions.add(session);
				}
				session = new HorizonViewSessionInfoBean();
				// continue skips the field switch, so an index key never reaches the try block
				// below.
				continue;
			}

			// Each field is parsed inside its own try, so a bad value loses only that field and
			// not the session or the rest of the list. For example, SessionDuration=abc prints a
			// stack trace and leaves the duration unset, while the session is still added.
			try {
				switch (key) {
					case "DesktopName":
						session.setDesktopName(value);
						break;
					case "SessionId":
						session.setSessionId(value);
						break;
					case "SessionType":
						session.setSessionType(value);
						break;
					case "SessionProtocol":
						session.setSessionProtocol(value);
						break;
					case "SessionState":
						session.setSessionState(value);
						break;
					case "SessionStartTime":
						session.setSessionStartTime(value);
						break;
					case "SessionDisconnectTime":
						session.setSessionDisconnectTime(value);
						break;
					case "SessionDuration":
						// Both durations use Long.parseLong directly, so bad text throws and is
						// absorbed by the per-field catch.
						Long lastDuration = Long.parseLong(value);
						session.setSessionDuration(lastDuration);
						break;
					case "IdleDuration":
						Long idleDuration = Long.parseLong(value);
						session.setIdleDuration(idleDuration);
						break;
					case "UserName":
						session.setUserName(value);
						break;
					case "UserType":
						session.setUserType(value);
						break;

					case "HostCPU":
						// Host, session and disk metrics go through VDIUtil.ParseDouble, with null
						// as its second argument, instead of the JDK parsers. VDIUtil decides how
						// malformed text is handled.
						session.setHostCPU(VDIUtil.ParseDouble(value, null));
						break;
					case "HostMemory":
						session.setHostMemory(VDIUtil.ParseDouble(value, null));
						break;

					case "SessionCPU":
						session.setSessionCPU(VDIUtil.ParseDouble(value, null));
						break;
					case "SessionMemory":
						session.setSessionMemory(VDIUtil.ParseDouble(value, null));
						break;

					case "RoundTripLatency":
						session.setRoundTripLatency(VDIUtil.ParseDouble(value, null));
						break;

					case "DiskReadIOPS":
						session.setDiskReadIOPS(VDIUtil.ParseDouble(value, null));
						break;
					case "DiskWriteIOPS":
						session.setDiskWriteIOPS(VDIUtil.ParseDouble(value, null));
						break;
					case "DiskAverageLatency":
						session.setDiskAverageLatency(VDIUtil.ParseDouble(value, null));
						break;

					case "RunningProcess":
						// Process and application counts use Integer.parseInt, so a bad value is
						// dropped through the per-field catch.
						session.setRunningProcess(Integer.parseInt(value));
						break;
					case "RunningApplications":
						session.setRunningApplication(Integer.parseInt(value));
						break;
					case "MachineOrRDSServerName":
						session.setMachineOrRDSServerName(value);
						break;
					case "AgentVersion":
						session.setAgentVersion(value);
						break;
					case "DesktopType":
						session.setDesktopType(value);
						break;
					case "DesktopSource":
						session.setDesktopSource(value);
						break;
					case "FarmName":
						session.setFarmName(value);
						break;
					case "ClientAddress":
						session.setClientAddress(value);
						break;
					case "ClientName":
						session.setClientName(value);
						break;
					case "SecurityGatewayAddress":
						session.setSecurityGatewayAddress(value);
						break;
					case "TotalApplications":
						session.setTotalApplications(Integer.parseInt(value));
						break;
					case "NotRespondingApplications":
						session.setNotRespondingApplications(Integer.parseInt(value));
						break;
					case "UnknownApplications":
						session.setUnknownApplications(Integer.parseInt(value));
						break;

					case "BlastEstimatedBandwidth":
						// The protocol counters from here on go through VDIUtil.ParseLong with
						// null as the second argument.
						session.setBlastEstimatedBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "BlastEstimatedFPS":
						session.setBlastEstimatedFPS(VDIUtil.ParseLong(value, null));
						break;
					case "BlastEstimatedRTT":
						session.setBlastEstimatedRTT(VDIUtil.ParseLong(value, null));
						break;
					case "BlastEstimatedThroughput":
						session.setBlastEstimatedThroughput(VDIUtil.ParseLong(value, null));
						break;
					case "BlastSessionBandwidthUplink":
						session.setBlastSessionBandwidthUplink(VDIUtil.ParseLong(value, null));
						break;
					case "BlastSessionBytesTransmitted":
						session.setBlastSessionBytesTransmitted(VDIUtil.ParseLong(value, null));
						break;
					case "BlastSessionPacketLossUplink":
						session.setBlastSessionPacketLossUplink(VDIUtil.ParseLong(value, null));
						break;
					case "BlastSessionRoundTripTime":
						session.setBlastSessionRoundTripTime(VDIUtil.ParseLong(value, null));
						break;
					case "BlastImagingBytesReceived":
						session.setBlastImagingBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "BlastImagingBytesTransmitted":
						session.setBlastImagingBytesTransmitted(VDIUtil.ParseLong(value, null));
						break;
					case "BlastImagingFramesPerSecond":
						session.setBlastImagingFramesPerSecond(VDIUtil.ParseLong(value, null));
						break;
					case "BlastAudioBytesReceived":
						session.setBlastAudioBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "BlastAudioBytesTransmitted":
						session.setBlastAudioBytesTransmitted(VDIUtil.ParseLong(value, null));
						break;
					case "BlastCDRBytesReceived":
						session.setBlastCDRBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "BlastCDRBytesTransmitted":
						session.setBlastCDRBytesTransmitted(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralBytesReceived":
						session.setPcoipGeneralBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralBytesSent":
						session.setPcoipGeneralBytesSent(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralDurationSeconds":
						session.setPcoipGeneralDurationSeconds(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralPacketsReceived":
						session.setPcoipGeneralPacketsReceived(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralPacketsSent":
						session.setPcoipGeneralPacketsSent(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralRxPacketsLost":
						session.setPcoipGeneralRxPacketsLost(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipGeneralTxPacketsLost":
						session.setPcoipGeneralTxPacketsLost(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkRoundTripLatency":
						session.setPcoipNetworkRoundTripLatency(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkRxBandwidth":
						session.setPcoipNetworkRxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkRxBandwidthPeak":
						session.setPcoipNetworkRxBandwidthPeak(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkRxPacketLoss":
						session.setPcoipNetworkRxPacketLoss(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkTxBandwidth":
						session.setPcoipNetworkTxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkTxBandwidthActiveLimit":
						session.setPcoipNetworkTxBandwidthActiveLimit(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkTxBandwidthLimit":
						session.setPcoipNetworkTxBandwidthLimit(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipNetworkTxPacketLoss":
						session.setPcoipNetworkTxPacketLoss(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingActiveMinimumQuality":
						session.setPcoipImagingActiveMinimumQuality(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingApex2800Offload":
						session.setPcoipImagingApex2800Offload(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingBytesReceived":
						session.setPcoipImagingBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingBytesSent":
						session.setPcoipImagingBytesSent(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingDecoderCapability":
						session.setPcoipImagingDecoderCapability(VDIUtil.ParseLong(value, null));
						break;
					// This key is recognized but nothing is stored for it, so its value never
					// reaches the session bean.
					case "PcoipImagingEncodedFrames":
						break;
					case "PcoipImagingMegapixel":
						session.setPcoipImagingMegapixel(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingNegativeAcknowledgements":
						session.setPcoipImagingNegativeAcknowledgements(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingRxBandwidth":
						session.setPcoipImagingRxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingSvgaDevTapFrames":
						session.setPcoipImagingSvgaDevTapFrames(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipImagingTxBandwidth":
						session.setPcoipImagingTxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipAudioBytesReceived":
						session.setPcoipAudioBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipAudioBytesSent":
						session.setPcoipAudioBytesSent(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipAudioRxBandwidth":
						session.setPcoipAudioRxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipAudioTxBandwidth":
						session.setPcoipAudioTxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipAudioTxBandwidthLimit":
						session.setPcoipAudioTxBandwidthLimit(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipUsbBytesReceived":
						session.setPcoipUsbBytesReceived(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipUsbBytesSent":
						session.setPcoipUsbBytesSent(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipUsbRxBandwidth":
						session.setPcoipUsbRxBandwidth(VDIUtil.ParseLong(value, null));
						break;
					case "PcoipUsbTxBandwidth":
						session.setPcoipUsbTxBandwidth(VDIUtil.ParseLong(value, null));
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Adds the final session, which no following index key would close, before the list is set
		// on dc.
		if (session != null) {
			sessions.add(session);
		}
		dc.setSessionInfo(sessions);
	}

	/**
	 * Groups the events section at each index key like the session parser. It stores only EventId,
	 * parsed as a long. A non-numeric id is caught per key, so the event is still added without an
	 * id.
	 */
	private void fetchHorizonEventsInfo(String metricOutput, HorizonViewDCData dc) {

		Matcher eventsInfoMatcher = VDIUtil.HORIZONVIEW_EVENTSINFO_PATTERN.matcher(metricOutput);
		String eventsInfo = eventsInfoMatcher.find() ? eventsInfoMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(eventsInfo);

		String key;
		String value;
		HorizonViewEventsInfoBean event = null;
		List<HorizonViewEventsInfoBean> events = new LinkedList();
		while (matcher.find()) {
			key = matcher.group(1);
			value = matcher.group(2);

			// enter values to bean
			if ("index".equals(key)) {
				if (event != null) {
					events.add(event);
				}
				event = new HorizonViewEventsInfoBean();
				continue;
			}

			try {
				switch (key) {
					case "EventId":
						event.setEventId(Long.parseLong(value));
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (event != null) {
			events.add(event);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
	}
}
