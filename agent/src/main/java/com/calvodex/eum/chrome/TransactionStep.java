/*
 * Holds the recorded outcome of one step of a browser transaction playback: network and page
 * timings, web-vital strings, navigation and resource metrics, assertion results, the step's
 * actions and its screenshots. Actions arrive through addAction, and the newest one becomes the
 * current action; each failure setter marks that action unavailable and records it as the failed
 * action. setPerformanceMetrics must run before setResourceMetrics and before an APM response-time
 * read, because both read and update the navigation map it builds. begin and end must both be
 * called before getStepResponseTime or toString, which subtract the two boxed timestamps.
 */
package com.calvodex.eum.chrome;

import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionStep {

	private Long stepId;
	private String stepName;
	private String capturedURL;
	private String prevStepURL;
	private String hashApmKey = "";

	public String getHashApmKey() {
		return hashApmKey;
	}

	public void setHashApmKey(String hashApmKey) {
		this.hashApmKey = hashApmKey;
	}

	public TransactionStep(Long stepId, String stepName, String capturedURL, String prevStepURL) {
		this.stepId = stepId;
		this.stepName = stepName;
		this.capturedURL = capturedURL;
		this.prevStepURL = prevStepURL;
	}

	public Long getStepId() {
		return this.stepId;
	}

	public String getStepName() {
		return this.stepName;
	}

	public String getCapturedURL() {
		return this.capturedURL;
	}

	public String getPrevStepURL() {
		return this.prevStepURL;
	}

	private JSONArray resourceMetrics = null;
	private HashMap performanceMetrics = null;
	/**
	 * Network latency, DNS latency and page load time stay at -1 until setNetworkPerformance is
	 * called.
	 */
	Long ntl = (long) -1;
	Long dnsl = (long) -1;
	Long pagelt = (long) -1;

	public void setNetworkPerformance(Long ntl, Long dnsl, Long pagelt) {
		setNetworkPerformance(ntl, dnsl, pagelt, false);
	}

	/**
	 * Stores the timings only when skipUrlCheck is set or the step's captured URL differs from the
	 * previous step's URL. If the URLs are equal, for example both "a" or both null under
	 * Objects.equals, all three timings become 0 and the passed values are discarded.
	 */
	public void setNetworkPerformance(Long ntl, Long dnsl, Long pagelt, boolean skipUrlCheck) {
		this.ntl = ntl;
		this.dnsl = dnsl;
		if (skipUrlCheck || !Objects.equals(capturedURL, prevStepURL)) {
			this.pagelt = pagelt;
		} else {
			this.pagelt = (long) 0;
			this.ntl = (long) 0;
			this.dnsl = (long) 0;
		}
	}

	/**
	 * Web-vital values are kept as strings, and each setter below turns a null argument into "-1".
	 */
	String lcp = "-1";
	String cls = "-1";
	String fcp = "-1";
	String fid = "-1";

	public void setLCP(String lcp) {
		this.lcp = (lcp != null) ? lcp : "-1";
	}

	public void setCLS(String cls) {
		this.cls = (cls != null) ? cls : "-1";
	}

	public void setFCP(String fcp) {
		this.fcp = (fcp != null) ? fcp : "-1";
	}

	public void setFID(String fid) {
		this.fid = (fid != null) ? fid : "-1";
	}

	/**
	 * Starts as "" but becomes "-1" when set to null, so "" means the setter was never called.
	 */
	String consoleErrors = "";

	public void setConsoleErrors(String csErrors) {
		this.consoleErrors = (csErrors != null) ? csErrors : "-1";
	}

	@SuppressWarnings("unchecked")
	public void setPerformanceMetrics(Map data, String url, Map sizeMap) {
		performanceMetrics = new HashMap(data);
		performanceMetrics.put("name", url);
		Map sizeDet = null;
		if (sizeMap != null) {
			sizeDet = (Map) sizeMap.get(url);
		}
		if (sizeDet != null) {
			performanceMetrics.put("contentType", sizeDet.get("contentType").toString());
			int contentLength = Integer.parseInt(sizeDet.get("contentLength").toString()) == -1
					? Integer.parseInt(sizeDet.get("size").toString())
					: Integer.parseInt(sizeDet.get("contentLength").toString());
			performanceMetrics.put("contentLength", contentLength);
			performanceMetrics.put("responseStatus", Integer.parseInt(sizeDet.get("responseStatus").toString()));
			performanceMetrics.put("responseText", sizeDet.get("responseText").toString());
		} else {
			// With no exact entry, the fields are copied from the first entry in the map's
			// iteration order whose contentType contains "html". Any exception, such as a null
			// sizeMap or a missing field, is caught and printed, and the map is left without the
			// size fields.
			try {
				for (Object key : sizeMap.keySet()) {
					// only an empty key matching none of the URL prefixes is skipped
					if (key.toString().startsWith(url.substring(0, Math.min(20, url.length())))
							|| key.toString().contains(url.substring(0, Math.min(20, url.length())))
							|| key.toString().contains(url.substring(url.indexOf("//"), Math.min(20, url.length())))
							|| !key.equals("")) {
						Map tempDet = (Map) sizeMap.get(key);
						if (tempDet != null && tempDet.get("contentType").toString().contains("html")) {
							performanceMetrics.put("contentType", tempDet.get("contentType").toString());
							int contentLength = Integer.parseInt(tempDet.get("contentLength").toString()) == -1
									? Integer.parseInt(tempDet.get("size").toString())
									: Integer.parseInt(tempDet.get("contentLength").toString());
							performanceMetrics.put("contentLength", contentLength);
							performanceMetrics.put("responseStatus",
									Integer.parseInt(tempDet.get("responseStatus").toString()));
							performanceMetrics.put("responseText", tempDet.get("responseText").toString());
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Collects one status per action, skipping actions whose name contains "mouse" or starts with
	 * "Assert ". For each kept action it adds a log line, the action's availability and this
	 * step's id, so the "stepId" and "actionStatus" lists run in parallel. For actions click,
	 * mouseover and Assert text, each list gets one entry. Any exception yields an empty map.
	 */
	public Map getActionStatusMap(){ 
		HashMap<String,Object> actionsMap= new HashMap<>();
		ArrayList<Boolean> actionStatus= new ArrayList<>();
		ArrayList<Long> stepIds = new ArrayList<>();
		String logs = "";
		try { 
			for (StepAction action : this.actions) {
				if((action.getAction().indexOf("mouse") ==-1) && (!action.getAction().startsWith("Assert "))) {
					logs+=" status  -  for Action " + action.getAction()+ " on "+action.getElementIdentifierType()+ "-->"+ action.getElementIdentifierValue()+"  ****************** "+ action.getAvailability()+"\n" ;
					actionStatus.add(action.getAvailability());
					stepIds.add(this.stepId);
				}
			}
			actionsMap.put("logs",logs);
			actionsMap.put("stepId",stepIds);
			actionsMap.put("actionStatus",actionStatus);
			return actionsMap;
		}catch(Exception e) {
			return new HashMap<String,Object>();
		}
	}

	/**
	 * Returns the live map, which is null until setPerformanceMetrics runs.
	 */
	public HashMap getPerformanceMetrics() {
		return this.performanceMetrics;
	}

	/**
	 * The screenshot time is subtracted only from the non-APM response time.
	 */
	private long screenShotTime = 0;
	private Long stepStartTime, stepEndTime;

	public void setScreenshotTime(long screenShotTime) {
		this.screenShotTime = screenShotTime;
	}

	@SuppressWarnings("unchecked")
	public void setResourceMetrics(ArrayList resDets, Map sizeMap) {
		resourceMetrics = new JSONArray();
		HashMap unsortedResMap = new HashMap();
		HashMap unsortedTimeMap = new HashMap();

		long maxResTime = -1;
		long resTime = -1;

		for (int i = 0; i < resDets.size(); i++) {

			Map res = (Map) resDets.get(i);

			Properties prop = new Properties();
			prop.putAll(res);
			String name = Util.escapeXML(res.get("name").toString());
			Map sizeDet = null;
			if (sizeMap != null) {
				sizeDet = (Map) sizeMap.get(name);
			}
			if (sizeDet != null) {
				prop.put("contentType", sizeDet.get("contentType").toString());
				int contentLength = Integer.parseInt(sizeDet.get("contentLength").toString()) == -1
						? Integer.parseInt(sizeDet.get("size").toString())
						: Integer.parseInt(sizeDet.get("contentLength").toString());
				prop.put("contentLength", contentLength);
				prop.put("responseStatus", Integer.parseInt(sizeDet.get("responseStatus").toString()));
				prop.put("responseText", sizeDet.get("responseText").toString());

				unsortedResMap.put(name, prop);
				((List) unsortedTimeMap.computeIfAbsent(prop.get("startTime"), k -> new ArrayList())).add(name);
				// Example: startTime 100.4 and duration 250.3 give an end of 351.
				resTime = Math.round(Double.parseDouble(prop.get("startTime").toString())
						+ Double.parseDouble(prop.get("duration").toString()));
				maxResTime = maxResTime > resTime ? maxResTime : resTime;
			}

		}

		// Shifts the relative resource end onto the navigation clock, so with navigationStart 1000
		// the end becomes 1351. If no resource matched, the result is navigationStart - 1. This
		// line needs setPerformanceMetrics to have run first.
		maxResTime += Long.parseLong(performanceMetrics.get("navigationStart").toString());

		long loadTime = Long.parseLong(performanceMetrics.get("loadEventEnd").toString());
		// loadEventEnd is raised to the last resource end when that is later, so a loadEventEnd of
		// 1300 becomes 1351.
		loadTime = loadTime > maxResTime ? loadTime : maxResTime;

		performanceMetrics.put("loadEventEnd", loadTime);

		// Resources are emitted in the natural order of their startTime keys; resources with the
		// same startTime keep their order of arrival.
		Map sortedTimeMap = new TreeMap(unsortedTimeMap);
		for (Iterator it = sortedTimeMap.keySet().iterator(); it.hasNext();) {
			for (Object resName : (List) sortedTimeMap.get(it.next())) {
				resourceMetrics.put(unsortedResMap.get(resName));
			}
		}
	}

	public JSONArray getResourceMetrics() {
		return resourceMetrics;
	}

	public Long getnetworkLatancy() {
		return ntl;
	}

	public Long getDnsLatancy() {
		return dnsl;
	}

	public Long getPageLoadTime() {
		return pagelt;
	}

	public String getLCP() {
		return lcp;
	}

	public String getCLS() {
		return cls;
	}

	public String getFCP() {
		return fcp;
	}

	/**
	 * Trims the stored value and strips one leading and one trailing double quote, writing the
	 * result back to the field. It then splits on "_S247_" and truncates the first part to an
	 * integer, so "\"12.7_S247_x\"" yields ["12", "x"]. The array length follows the number of
	 * split parts. If parsing fails, the first element becomes "-1".
	 */
	public String[] getFID() {
		fid = Util.trim(fid);
		if (fid.startsWith("\"")) {
			fid = fid.substring(1, fid.length());
		}
		if (fid.endsWith("\"")) {
			fid = fid.substring(0, fid.length() - 1);
		}
		String[] fidArray = new String[3];
		fidArray[0] = "-1";
		if (fid != null) {
			try {
				fidArray = fid.split("_S247_");
				if (fidArray[0] != null && fidArray[0] != "") {
					fidArray[0] = Integer.toString((int) Double.parseDouble(fidArray[0]));
				}
			} catch (Exception e) {
				fidArray[0] = "-1";
			}

		}

		return fidArray;
	}

	public String getCsErrors() {
		return consoleErrors;
	}

	/**
	 * Records the wall-clock start. getStepResponseTime needs both this and end.
	 */
	public void begin() {
		stepStartTime = System.currentTimeMillis();
	}

	public void end() {
		stepEndTime = System.currentTimeMillis();
	}

	private Long assertionTime = 0l;

	/**
	 * Accumulates over calls, as addIntelligentPlayTime does.
	 */
	public void addAssertionTime(long assertionTime) {
		this.assertionTime += assertionTime;
	}

	private Long intelligentPlayTime = 0l;

	public void addIntelligentPlayTime(long intelligentPlayTime) {
		this.intelligentPlayTime += intelligentPlayTime;
	}

	private Long webVitalsTime = 0l;
	private String scriptId;

	/**
	 * Unlike the other add methods, this one replaces the stored value, so only the last call
	 * counts.
	 */
	public void addWebVitalsTime(long webVitalsTime) {
		this.webVitalsTime = webVitalsTime;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public String getScriptId() {
		return scriptId;
	}

	/**
	 * Each assertion status int starts at 1 and is stored as given; nothing in this class reads
	 * its meaning.
	 */
	private int ttps = 1;

	public void setTextToBepresentStatus(int ttps) {
		this.ttps = ttps;
	}

	public int getTextToBepresentStatus() {
		return this.ttps;
	}

	private int tntps = 1;

	public void setTextNotToBepresentStatus(int tntps) {
		this.tntps = tntps;
	}

	public int getTextNotToBepresentStatus() {
		return this.tntps;
	}

	private int rtps = 1;

	public void setRegexChecktStatus(int tntps) {
		this.rtps = tntps;
	}

	public int getRegexChecktStatus() {
		return this.rtps;
	}

	private int ltps = 1;
	private StepAction failedAction;

	public void setUrlToBepresentStatus(int ltps) {
		this.ltps = ltps;
	}

	public int getUrlToBepresentStatus() {
		return this.ltps;
	}

	public StepAction getFailedAction() {
		return this.failedAction;
	}

	private ArrayList<StepAction> actions = new ArrayList<StepAction>();
	private StepAction currentAction;

	/**
	 * The added action becomes the current action, which the failure setters below mark as failed.
	 */
	public void addAction(StepAction action) {
		currentAction = action;
		actions.add(action);
	}

	/**
	 * Does not reset the current action, so a removed action can still be marked failed later.
	 */
	public void removeAction(StepAction action) {
		actions.remove(action);
	}

	public ArrayList<StepAction> getActions() {
		return actions;
	}

	private boolean availability = true;
	private int errorCode = 0;
	private int avgFireFox = 0;
	private int noOfPlayBack = 0;
	private int instanceCreationError = 0;
	private long rbmProfileCreationTime = 0;

	public long getRbmProfileCreationTime() {
		return rbmProfileCreationTime;
	}

	public void setRbmProfileCreationTime(long rbmProfileCreationTime) {
		this.rbmProfileCreationTime = rbmProfileCreationTime;
	}

	public int getInstanceCreationError() {
		return instanceCreationError;
	}

	public void setInstanceCreationError(int instanceCreationError) {
		this.instanceCreationError = instanceCreationError;
	}

	public void setFireFoxVal(int avgFireFox, int noOfPlayBack) {
		this.avgFireFox = avgFireFox;
		this.noOfPlayBack = noOfPlayBack;
	}

	public int getFireFoxAvgVal() {
		return this.avgFireFox;
	}

	public int getNoOfPlayBack() {
		return this.noOfPlayBack;
	}

	/**
	 * A failure marks the current action unavailable and records it as the failed action, if one
	 * exists. Passing true does not clear an earlier failed action.
	 */
	public void setAvailability(boolean availability, int errorCode) {
		this.availability = availability;
		this.errorCode = errorCode;
		if (currentAction != null && !availability) {
			currentAction.setAvailability(false);
			failedAction = currentAction;
		}
	}

	public boolean getAvailability() {
		return this.availability;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	private String failedReason = "";

	public void setReason(String failedReason) {
		this.failedReason = failedReason;
	}

	public String getFailureReason() {
		return this.failedReason;
	}

	private JSONObject errorVariableObjcet=null;

	public void setErrorVariablesObject(JSONObject errorVariables) {
		this.errorVariableObjcet =errorVariables;
	}
	public JSONObject getErrorVariablesObject() {
		return this.errorVariableObjcet;
	}
	
	private HashMap<String, String> errorVariables = null;

	public void setErrorVariables(HashMap<String, String> errorVariables) {
		this.errorVariables = errorVariables;
	}

	public HashMap<String, String> getErrorVariables() {
		return this.errorVariables;
	}

	private boolean availableTextStatus = true;
	private String availableText;

	/**
	 * On failure, sets the reason text, for example Keyword "Welcome" Not found., and marks the
	 * current action. The current action is dereferenced without a check, so an action must have
	 * been added first. The same holds for the three setters below.
	 */
	public void setAvailabileTextStatus(boolean availableTextStatus, String availableText) {
		this.availableTextStatus = availableTextStatus;
		if (!availableTextStatus) {
			this.availableText = availableText;
			this.failedReason = "Keyword \"" + availableText + "\" Not found.";
			currentAction.setAvailability(false);
			this.failedAction = currentAction;
		}
	}

	public boolean getAvailableTextStatus() {
		return this.availableTextStatus;
	}

	public String getAvailableText() {
		return this.availableText;
	}

	private boolean unAvailableTextStatus = true;
	private String unAvailableText;

	/**
	 * Records a keyword that must be absent but was present, and marks the current action failed.
	 */
	public void setUnAvailabileTextStatus(boolean unAvailableTextStatus, String unAvailableText) {
		this.unAvailableTextStatus = unAvailableTextStatus;
		if (!unAvailableTextStatus) {
			this.unAvailableText = unAvailableText;
			this.failedReason = "Keyword \"" + unAvailableText + "\" found.";
			currentAction.setAvailability(false);
			this.failedAction = currentAction;
		}
	}

	public boolean getUnAvailableTextStatus() {
		return this.unAvailableTextStatus;
	}

	public String getUnavailableText() {
		return this.unAvailableText;
	}

	private boolean regexStatus = true;
	private String regex;

	/**
	 * Records a regex that did not match, and marks the current action failed.
	 */
	public void setRegexStatus(boolean regexStatus, String regex) {
		this.regexStatus = regexStatus;
		if (!regexStatus) {
			this.regex = regex;
			this.failedReason = "regex \"" + regex + "\" not found.";
			currentAction.setAvailability(false);
			this.failedAction = currentAction;
		}
	}

	public boolean getRegexStatus() {
		return this.regexStatus;
	}

	public String getRegex() {
		return this.regex;
	}

	private boolean availableLocationStatus = true;
	private String availableLocation;
	private String assertedLocation;

	/**
	 * Records both the expected and the actual location in the reason text before marking the
	 * current action failed.
	 */
	public void setAvailableUrlStatus(boolean availableLocationStatus, String assertedLocation,
			String availableLocation) {
		this.availableLocationStatus = availableLocationStatus;
		if (!availableLocationStatus) {
			this.availableLocation = availableLocation;
			this.assertedLocation = assertedLocation;
			this.failedReason = "Asserted location : \"" + assertedLocation + "\" " + "but location found : \""
					+ availableLocation + "\".";
			currentAction.setAvailability(false);
			this.failedAction = currentAction;
		}
	}

	public boolean getAvailableLocationStatus() {
		return this.availableLocationStatus;
	}

	public String getAvailableLocation() {
		return this.availableLocation;
	}

	public String getAssertedLocation() {
		return this.assertedLocation;
	}

	ArrayList<String> stepSequentialScreenShot = new ArrayList();

	/**
	 * Skips a screenshot already in the list (compared by equals), so the sequence has no
	 * duplicates. addStepsScreenshot below keeps duplicates.
	 */
	public void addScreenShotInSequence(String screenshot) {
		if (stepSequentialScreenShot.indexOf(screenshot) == -1) {
			stepSequentialScreenShot.add(screenshot);
		}
	}

	public ArrayList<String> getStepsScreenShotInSequence() {
		return stepSequentialScreenShot;
	}

	ArrayList<String> stepScreenshotList = new ArrayList();

	public void addStepsScreenshot(String screenshot) {
		stepScreenshotList.add(screenshot);
	}

	public ArrayList<String> getStepsScreenShotList() {
		return stepScreenshotList;
	}

	private boolean screenShotPresence = false;

	public void setScreenShotPresence(boolean screenShotPresence) {
		this.screenShotPresence = screenShotPresence;
	}

	private int ssType = 0;

	public void setScreenShotType(int screenShotType) {
		this.ssType = screenShotType;
	}

	public int getScreenShotType() {
		return this.ssType;
	}

	private boolean isWaterfallChartPresent = false;
	private String stepURL;

	public void setWaterFallChart(boolean isWaterfallChartPresent) {
		this.isWaterfallChartPresent = isWaterfallChartPresent;
	}

	public boolean isWaterFallChartPresent() {
		return this.isWaterfallChartPresent;
	}

	public boolean isScreenShotPresent() {
		return screenShotPresence;
	}

	public void setStepURL(String stepURL) {
		this.stepURL = stepURL;
	}

	public String getStepUrl() {
		return this.stepURL;
	}

	/**
	 * When the system property isAPM is true, the result is loadEventEnd minus navigationStart,
	 * for example 1351 - 1000 = 351. If that is not positive, it falls back to elapsed time minus
	 * assertion and intelligent-play time only.
	 */
	public long getStepResponseTime() {
		if (Boolean.getBoolean("isAPM")) {
			long responseTime = Long.parseLong(performanceMetrics.get("loadEventEnd").toString())
					- Long.parseLong(performanceMetrics.get("navigationStart").toString());

			return responseTime > 0 ? responseTime : (stepEndTime - stepStartTime)
					- (this.assertionTime + this.intelligentPlayTime.longValue());
		}
		// Without APM, the result is elapsed time minus all four overheads: start 0, end 5000,
		// assertion 300, intelligent play 200, screenshot 400 and web vitals 100 give 4000.
		return (stepEndTime - stepStartTime)
				- (this.assertionTime + this.intelligentPlayTime + this.screenShotTime + webVitalsTime);
	}

	private JSONArray candidate = new JSONArray();

	/**
	 * Each call appends to the array, and the getter returns the array as JSON text. The two
	 * candidate lists below work the same way.
	 */
	public void setCandidate(String candidate) {
		this.candidate.put(candidate);
	}

	public String getCandidate() {
		return this.candidate.toString();
	}

	private JSONArray fwcandidate = new JSONArray();

	public void setFWCandidate(String fwcandidate) {
		this.fwcandidate.put(fwcandidate);
	}

	public String getFWCandidate() {
		return this.fwcandidate.toString();
	}

	private JSONArray intelligentPlayCandidates = new JSONArray();

	public void setIntelligentPlayCandidates(String intelligentPlayCandidates) {
		this.intelligentPlayCandidates.put(intelligentPlayCandidates);
	}

	public String getIntelligentPlayCandidates() {
		return this.intelligentPlayCandidates.toString();
	}

	/**
	 * Lists each action on its own line, followed by the total response time. It calls
	 * getStepResponseTime, so begin and end must have been called.
	 */
	@Override
	public String toString() {
		String actionStr = "\n";
		for (int i = 0; i < actions.size(); i++) {
			actionStr += actions.get(i).toString() + "\n";
		}
		actionStr += "Total Response Time is " + getStepResponseTime() + "\n";
		return actionStr;
	}

	// HighLighted Screenshots
	ArrayList<String> stepSequentialHLScreenShot = new ArrayList<String>();

	/**
	 * Removes duplicates in the same way as addScreenShotInSequence, but for highlighted
	 * screenshots.
	 */
	public void addHLScreenShotInSequence(String screenshot) {
		if (stepSequentialHLScreenShot.indexOf(screenshot) == -1) {
			stepSequentialHLScreenShot.add(screenshot);
		}
	}

	public ArrayList<String> getStepsHLScreenShotInSequence() {
		return stepSequentialHLScreenShot;
	}

	ArrayList<String> stepHLScreenshotList = new ArrayList<String>();

	public void addHLStepsScreenshot(String screenshot) {
		stepHLScreenshotList.add(screenshot);
	}

	public ArrayList<String> getHLStepsScreenShotList() {
		return stepHLScreenshotList;
	}
}
