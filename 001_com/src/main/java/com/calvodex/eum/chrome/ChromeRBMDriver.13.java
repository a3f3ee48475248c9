package com.calvodex.eum.chrome;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.interactions.Actions;

public class ChromeRBMDriver {

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");

	long cumulativeThinkTime=0;
	long cumulativeScreenshtTime=0;
	int cumulativeWaiTime=0;

	private long dcStartTime = 0;
	
	public Actions actions;
	protected String locId="1";
	protected Long collectionTime;
	private Long dockerInitializedTime;

	private String scriptId;

	public String monitorID;
	private boolean isSeleniumScript,isScreenShotDc,storeHTML;
	protected boolean storeTroubleScreenShots;


	private boolean isTestPlayBack;

	protected int currentStatus; 
	private String url = "";

	private boolean updateScriptFromIntelligentPlay = false;
	private long cumulativeTimeForWaterFallChart=0;

	ArrayList<TransactionStep> transactionResult = null;
	private String jsErrors;
	private Properties contentCheckProps;
	private Properties urlCheckProps;

	/**
	 * This passes no URL-check properties, so the URL check block is skipped.
	 */
	public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay,String url) {
		postResults(transactionResult, contentCheckProps, jsErrors, updateScriptFromIntelligentPlay, url, null);
	}
	Map responseMap = null;

	/**
	 * The inputs are stored in fields first because generateReport reads them from there.
	 * responseMap is null when report generation fails.
	 */
	public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay,String url,Properties urlCheckProps){
		this.transactionResult = transactionResult;
		this.jsErrors = jsErrors;
		this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
		this.contentCheckProps = contentCheckProps;
		this.url = url;
		this.urlCheckProps =  urlCheckProps;
		responseMap =  generateReport();
	}

	private boolean availability=true;
	private int errorCode=0;
	private HashMap<String,String> errorVariables;
	private JSONObject errorVariablesObject=new JSONObject();
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	private Long responseTime=0L;
	private Long pageLoadTime=0L;
	private String content;
	private JSONArray stepStatsArray = new JSONArray();

	/**
	 * This replaces the list contents in place, and the original order is not kept.
	 */
	private void removeDuplicateValues(ArrayList<String> screenShotFiles) {
		try {
			Set set = new HashSet();
			set.addAll(screenShotFiles);
			screenShotFiles.clear();
			screenShotFiles.addAll(set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String screenShotfilePath = null;

	public Map generateReport() {
		log.log(Level.SEVERE,monitorID+" going to generate the report ");
		ArrayList<String> screenShotFiles = new ArrayList<String>();
		ArrayList<String> hlScreenShotFiles = new ArrayList<String>();
		Boolean.getBoolean("isAPM");
		String urlCheckScreenShot = null;
		String lastImageFileName="",lastHtmlFileName="";
		try{
			HashMap<String, Object> response = new HashMap<String, Object>();

			response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);
			ArrayList<Properties> steps = new ArrayList<Properties>();
			JSONArray stepObjects = new JSONArray();
			int totalPageLoadCount = 0;
			int stepcount=0;

			if (transactionResult != null) {

				for (TransactionStep step : transactionResult) {
					Properties stepProperties=new Properties();
					int finalAssertStatus = 1, tbps = 1, tnbps = 1, rbps = 1, lbps = 1;
					JSONObject stepStats = new JSONObject();
					Long stepId = step.getStepId();
					stepStats.put("urlid", stepId);

					if(isScreenShotDc && step.isScreenShotPresent()){  
						// The name is built as ss_<stepId>_<locId>_<collectionTime>.png. For
						// example, step 3, location "1" and time 500 give
						// /logfiles/ss_3_1_500.png.
						String fileName = "/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						File file = new File(fileName);
						if(file.exists()) {
							lastImageFileName = fileName;
							screenShotFiles.add(fileName);
						}
						fileName = "/logfiles/hr_" + stepId + "_" + locId + "_" + collectionTime + ".html";
						file = new File(fileName);
						if(file.exists()) {
							lastHtmlFileName = fileName;
							screenShotFiles.add(fileName);
						}
					}
					if(isScreenShotDc && step.isWaterFallChartPresent()) {
						String fileName="/logfiles/wr_"+stepId+"_"+locId+"_"+collectionTime+".json";
						File file=new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}
					if(isTestPlayBack && step.isScreenShotPresent()) {
						String fileName="/logfiles/"+File.separator+monitorID+File.separator+"ss_"+stepId+"_"+locId+"_"+collectionTime+".png";
						File file=new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}

					// The same file can be added twice here. Duplicates are only removed in the
					// zip branch.
					if (!step.getAvailableLocationStatus() && step.isScreenShotPresent() && !isTestPlayBack) {
						String fileName="/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						// This is set even when the file is missing, and it changes which files
						// the finally block deletes.
						urlCheckScreenShot=fileName;
						File file = new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}
					boolean stepAvailability=step.getAvailability();
					stepStats.put("avail", stepAvailability);
					stepStats.put("url", step.getStepUrl());

					ArrayList<String> stepScreenshotList = step.getStepsScreenShotList();

					if(!stepScreenshotList.isEmpty()){
						stepStats.put("screenshots", step.getStepsScreenShotInSequence());
						screenShotFiles.addAll(stepScreenshotList);
					}

					ArrayList<String> stepHLScreenshotList = step.getHLStepsScreenShotList();
					if(!stepHLScreenshotList.isEmpty()){
						hlScreenShotFiles.addAll(stepHLScreenshotList);
					}

					log.log(Level.SEVERE,monitorID+" Step ID = "+step.getStepId()+" AVailability = "+step.getAvailability());
					if(stepAvailability){
						if(isTestPlayBack){
							String removeCmds="";
							ArrayList<com.calvodex.eum.chrome.StepAction> actions = step.getActions();
							for (int i = 0; i < actions.size(); i++) {
								com.calvodex.eum.chrome.StepAction act = actions.get(i);
								if (act.getRemoveFlag()) {
									// The list ends with a trailing comma. For example, sequence
									// numbers 2 and 5 give "2,5,".
									removeCmds += act.getSeqNumber() + ",";
								}
							}
							log.log(Level.SEVERE," Remove Commands in isTestPlayBack is !@#$%^&*() "+removeCmds);
							stepProperties.put("removecmds", removeCmds);
						}
						stepStats.put("errorCode", 0);
						stepProperties.put("stepId", stepId);

						if(isTestPlayBack && step.getCandidate()!=null) {

							stepProperties.put("candidate", step.getCandidate());
							stepProperties.put("intelligentPlayCandidates", step.getIntelligentPlayCandidates());
						}

						if(isTestPlayBack && step.getFWCandidate()!=null){
							stepProperties.put("fwcandidate", step.getFWCandidate());
						}
						if(step.getStepUrl()!=null && isSeleniumScript)
							stepProperties.put("stepURL", step.getStepUrl());
						Long responseTime = step.getStepResponseTime();
						stepStats.put("responseTime", responseTime);
						stepProperties.put("responseTime",responseTime);
						// The totals, availability and stepStatsArray are fields that are never
						// reset here, so each call on the same instance adds to the previous
						// values.
						this.responseTime = this.responseTime+responseTime;

						boolean availableTextStatus = step.getAvailableTextStatus();
						stepProperties.put("availableTextStatus", availableTextStatus);
						if(!availableTextStatus){
							String failedAvailableKeyWord = step.getAvailableText();
							stepProperties.put("failedAvailableKeyWord",failedAvailableKeyWord);
							tbps = step.getTextToBepresentStatus();

						}
						boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
						stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
						if(!unAvailableTextStatus){
							String failedUnavailableKeyWord = step.getUnavailableText();
							stepProperties.put("failedUnavailableKeyWord",failedUnavailableKeyWord);
							tnbps = step.getTextNotToBepresentStatus();
						}

						boolean regexStatus = step.getRegexStatus();
						stepProperties.put("regexStatus", regexStatus);
						if(!regexStatus){
							String failedRegex = step.getRegex();
							stepProperties.put("failedRegex",failedRegex);
							rbps = step.getRegexChecktStatus();
						}
						boolean availableLocationStatus = step.getAvailableLocationStatus();
						stepProperties.put("availableLocationStatus",availableLocationStatus);
						if(!availableLocationStatus){
							String failedAvailableLocation = step.getAvailableLocation(); 
									String assertedLocation = step.getAssertedLocation();
									stepProperties.put("failedAvailableLocation",failedAvailableLocation);
									stepProperties.put("assertedLocation", assertedLocation);
									lbps = step.getUrlToBepresentStatus();
						}
						// Each flag stays 1 unless its check failed. For example, 1*1*1 = 1 adds
						// nothing, 1*2*1 = 2 is reported as 2, and 1*0*1 = 0 is reported as 0. A 0
						// alongside a 2 multiplies to 0.
						finalAssertStatus = tbps * tnbps * rbps;
						if(finalAssertStatus != 1){
							stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2 : 0);
						}
						if(lbps != 1){
							stepProperties.put("urlAssertStatus", lbps);
						}
						stepProperties.put("dnsL", step.getDnsLatancy());
						stepProperties.put("fbt",step.getnetworkLatancy());
						stepProperties.put("pagelt", step.getPageLoadTime());
						if(step.getPageLoadTime()>0){
							// Only positive page-load times are counted. For example, 1200 and 800
							// with one zero step give 2000 over a count of 2, and line 373 turns
							// that into 1000.
							pageLoadTime += step.getPageLoadTime();
							totalPageLoadCount++;
						}
						// Boolean.getBoolean reads the system property "isAPM" and is true only
						// for the text "true", ignoring case. A metrics failure is logged and the
						// step is still added.
						if(Boolean.getBoolean("isAPM")){
							try {
								HashMap stepPerfMap=step.getPerformanceMetrics();
								stepPerfMap.put("resourceMetrics", step.getResourceMetrics());
								JSONObject stepPerf=new JSONObject(step.getPerformanceMetrics());
								stepProperties.put("perfMetrics", stepPerf.toString());
							}
							catch (Exception e) {
								log.log(Level.SEVERE, "Error in adding performance or resource metrics : "+e.getMessage());
							}
						}
						steps.add(stepProperties);
						// The index only advances for available steps, so stepObjects stays dense,
						// starting at 0.
						stepObjects.put(stepcount, stepProperties);
						stepStatsArray.put(stepStats);
						stepcount++;
					}
					else{
						availability=false;
						errorCode=step.getErrorCode();
						if( step.getErrorVariablesObject() != null){
							errorVariables=step.getErrorVariables();
							errorVariablesObject = step.getErrorVariablesObject();
						}
						failedStepId = step.getStepId();
						// This records the count of actions in the failed step, not the index of
						// one action.
						failedActionId = step.getActions().size();
						failedURL = step.getStepUrl();
						reason = step.getFailureReason();
						// For error codes 5408 and 5410 the time summed from earlier available
						// steps is kept. Every other failure reports zero.
						if(errorCode!=5408 && errorCode!=5410)
							responseTime=0L;
						stepStats.put("errorCode", errorCode);
						stepStats.put("responseTime", 0L);

						if(!availability && step.isScreenShotPresent()){

							String fileName = "/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
							File file = new File(fileName);
							if(file.exists()) {
								lastImageFileName = fileName;
								screenShotFiles.add(fileName);
							}
						}
						// Only the first unavailable step is reported, and the failure fields
						// describe that step. Later steps get no stats, properties or screenshots.
						break;
					}
				}
				// An empty result list makes get(-1) throw here, so the outer catch takes over,
				// writes an empty prop file and returns null. These four values come from the last
				// element, even when the loop stopped early at a failed step.
				response.put("firefoxAvg", transactionResult.get(transactionResult.size()-1).getFireFoxAvgVal());
				response.put("noOfPlayBack", transactionResult.get(transactionResult.size()-1).getNoOfPlayBack()); 
				response.put("instanceCreationErrorCount", transactionResult.get(transactionResult.size()-1).getInstanceCreationError());
				response.put("rbmProfileCreationTime", transactionResult.get(transactionResult.size()-1).getRbmProfileCreationTime());
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				response.put("ctt", ""+cumulativeThinkTime);
				response.put("cwt", cumulativeWaiTime);
				response.put("cst", cumulativeScreenshtTime);
				response.put("wfct", cumulativeTimeForWaterFallChart);
				response.put("docinittime", dockerInitializedTime);
				response.put("dcsttime", dcStartTime);

				// The cast needs "status" to be stored as a Boolean. Any other type throws, and
				// the outer catch then returns null.
				if(contentCheckProps != null && contentCheckProps.get("status") != null && (boolean)contentCheckProps.get("status")){
					if(storeHTML){
						content = contentCheckProps.getProperty("htmlContent");
					}
					response.put("contentCheckError", true);
					response.put("accStr", contentCheckProps.getProperty("accStr"));
					response.put("uccStr", contentCheckProps.getProperty("uccStr"));
					response.put("regStr", contentCheckProps.getProperty("regStr"));
					response.put("failedPresentStr", contentCheckProps.getProperty("failedPresentStr"));
					response.put("failedNotPresentStr", contentCheckProps.getProperty("failedNotPresentStr"));
				}
				String assertScreenShot = "";
				String assertContent = "";
				String failedSid = "";
				if(contentCheckProps != null && contentCheckProps.get("keywords") != null){
					response.put("keywords", contentCheckProps.getProperty("keywords"));
					response.put("identifiers", contentCheckProps.getProperty("identifiers"));
					if(contentCheckProps.get("contentForKwd") != null){
						assertContent = contentCheckProps.get("contentForKwd").toString();
						// When "contentForKwd" is present, "failedSId" must also be present, or
						// toString() throws. The same applies to the "a" keys below.
						failedSid = contentCheckProps.get("failedSId").toString();
					}
				}
				String aassertScreenShot = "";
				String aassertContent = "";
				String afailedSid = "";
				if(contentCheckProps != null && contentCheckProps.get("akeywords") != null){
					response.put("akeywords", contentCheckProps.getProperty("akeywords"));
					response.put("aidentifiers", contentCheckProps.getProperty("aidentifiers"));
					if(contentCheckProps.get("acontentForKwd") != null){
						aassertContent = contentCheckProps.get("acontentForKwd").toString();
						afailedSid = contentCheckProps.get("afailedSId").toString();
					}
				}

				if(urlCheckProps != null && urlCheckProps.get("status") != null && (boolean)urlCheckProps.get("status")){
					response.put("urlCheckError", true);
					response.put("availUrl", urlCheckProps.getProperty("availUrl"));
					response.put("assUrl", urlCheckProps.getProperty("assUrl"));
					response.put("urlFoundString", urlCheckProps.getProperty("locationFoundString"));
					response.put("urlAssertString", urlCheckProps.getProperty("locationAssertString"));
				}

				JSONObject dcStats = new JSONObject();
				dcStats.put("avail", availability);
				dcStats.put("ct", collectionTime);
				dcStats.put("urlStats", stepStatsArray);
				if(!availability){

					response.put("errorVariables", errorVariablesObject);
					response.put("failedStepId", failedStepId);
					response.put("failedActionId", failedActionId);
					response.put("failedURL", failedURL);
					response.put("reason", reason);
				}

				if(isTestPlayBack){
					String fileName="/script/script_"+scriptId+".py";
					File file = new File(fileName);
					if(file.exists()) {
						screenShotFiles.add(fileName);
					}
				}
				response.put("responseTime", responseTime);
				if(totalPageLoadCount>0)
					pageLoadTime=pageLoadTime/totalPageLoadCount;
				response.put("pagaloadcount", totalPageLoadCount);
				response.put("pageloadtime", pageLoadTime);
				response.put("steps", stepObjects);

				// The stat file is only written when there is at least one file to zip, and it is
				// added only if it exists after writing.
				if((isScreenShotDc || isTestPlayBack) && screenShotFiles.size()>0){
					String destFileName = "/logfiles/stat_" + monitorID + "_" + locId + "_" + collectionTime + ".json";
					FileWriter fileWriter = null;
					try
					{
						fileWriter=new FileWriter(destFileName);
						fileWriter.write(dcStats.toString());          
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					File jsonResponseObj = new File(destFileName);
					if(jsonResponseObj.exists()){
						screenShotFiles.add(destFileName);
					}

					screenShotFiles.addAll(hlScreenShotFiles);
					String screenShotZipFilePath = "/logfiles/"+scriptId+".zip";

					// Deduplicating through a HashSet does not keep the order, so the "last" file
					// picked further down is not necessarily the last one added.
					removeDuplicateValues(screenShotFiles);
					boolean isZipSuccessful = false;
					try {
						isZipSuccessful = ChromeUtil.createZipFile(screenShotFiles,screenShotZipFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The highlight files are taken out after zipping so they cannot become the
					// fallback screenshot below. The finally block adds them back so they still
					// get deleted.
					screenShotFiles.removeAll(hlScreenShotFiles);
					if(isZipSuccessful){
						screenShotfilePath = screenShotZipFilePath;
					}

					log.log(Level.SEVERE,monitorID+" zip is created "+isZipSuccessful+" screenShotfilePath=> "+screenShotfilePath);
				}
				// A single file is only chosen here when no zip path was set. The last step image
				// is preferred, and otherwise the last list entry is used.
				if (currentStatus == 1 && screenShotFiles.size()>0 && ((!availability && !isTestPlayBack) || (!isScreenShotDc && storeTroubleScreenShots))) {
					// Prefer the last step screenshot, otherwise the last collected file
					if(screenShotfilePath == null && screenShotFiles.indexOf(lastImageFileName) != -1) {
						screenShotfilePath = screenShotFiles.get(screenShotFiles.indexOf(lastImageFileName));
					}
					else if(screenShotfilePath == null) {
						screenShotfilePath = screenShotFiles.get(screenShotFiles.size()-1);
					}
					log.log(Level.SEVERE,monitorID+" getting the first file "+screenShotfilePath);
				}
				// Stored HTML content takes precedence over the assert-content branches. When HTML
				// is written, the chosen screenshot file is deleted and not reported. All three
				// branches write the same hr_<scriptId>.html path.
				if(content != null && !content.isEmpty() && availability && currentStatus == 1 && storeHTML && !isScreenShotDc){
					String destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(content.toString());

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					response.put("contentfilePath", destFile);
					if(screenShotfilePath != null){
						File file = new File(screenShotfilePath);
						if(file.exists()){
							file.delete();
						}
					}
				}
				else if(!assertContent.isEmpty() && screenShotfilePath == null){
					log.log(Level.SEVERE,monitorID+" going to store the assertScheenshot ");
					String  destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(assertContent);

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					response.put("screenShotfilePath", destFile);
					response.put("assertKeyCheckFailed", true);

				}
				else if(!aassertContent.isEmpty() && screenShotfilePath == null){
					log.log(Level.SEVERE,monitorID+" going to store the assertScheenshot ");
					String  destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(aassertContent);

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					response.put("screenShotfilePath", destFile);
					response.put("aassertKeyCheckFailed", true);

				}
				else if(screenShotfilePath != null){

					response.put("screenShotfilePath", screenShotfilePath);
				}
			} 
			else {
				// With no results, the current field values are reported with an empty failure
				// location.
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				response.put("errorVariables", errorVariablesObject);
				response.put("failedStepId", 0L);
				response.put("failedActionId", 0);
				response.put("failedURL", "");
				response.put("reason", reason);
				response.put("docinittime", dockerInitializedTime);
				response.put("dcsttime", dcStartTime);
				response.put("steps", new JSONObject());
			}
			if(jsErrors != null && !jsErrors.isEmpty()){
				response.put("jserr", jsErrors);
			}
			// This needs url to be non-null. A null url throws inside the try and ends in a null
			// return.
			if(!url.isEmpty()){
				response.put("url", url);
			}
			createPropFile(response);
			return response;
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception while posting response "+e);
			e.printStackTrace();

		}
		finally
		{

			// Collected files are deleted only when the run was available or a playback. The list
			// selected below is only deleted when urlCheckScreenShot is unset; otherwise the file
			// chosen as screenShotfilePath is kept. The zip path is never in this list.
			if(availability || isTestPlayBack){
				screenShotFiles.addAll(hlScreenShotFiles);
				for (String fileName : screenShotFiles) {
					File file = new File(fileName);
					if(file.exists() && (urlCheckScreenShot==null || (urlCheckScreenShot!=null && !fileName.equals(screenShotfilePath))))
					{
						log.log(Level.SEVERE,monitorID+" Deleting file \"" + fileName + "\", Status - "+ file.delete());
					}
				}
				screenShotFiles.removeAll(hlScreenShotFiles);
			}
		}
		// This is only reached after an exception. The caller gets an empty prop file and null.
		createPropFile(new HashMap());
		return null;
	}
}
