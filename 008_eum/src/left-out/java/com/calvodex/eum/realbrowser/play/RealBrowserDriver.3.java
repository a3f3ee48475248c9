/*
 * Plays back a recorded browser transaction through Selenium and splits it into timed
 * TransactionStep objects. Callers open each step with beginStep and drive the page with loadPage
 * and the other actions. beginStep closes the previous step: it waits out any remaining think
 * time, captures a screenshot and the HTML when isScreenShotDc is set, and reads navigation timing
 * through getNetworkPerformance. shutDown closes the last step the same way, gathers JavaScript
 * errors and content-check strings, posts all steps to the executor found by scriptId, and quits
 * the browser. The static counters are shared by all instances and are copied onto the final step.
 */
package com.calvodex.eum.realbrowser.play;

import com.google.gson.Gson;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {
	/**
	 * Files in these folders are named with the step id, location id and collection time, so each
	 * step of a run writes its own file.
	 */
	private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
	private static final String HTML_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
	/**
	 * Static counters are shared by every driver instance; shutDown copies them onto the last step
	 * before posting.
	 */
	public static int noOfPlayBack = 0;
	public static int avgBrowserTime = 0; 
	public static int driverInstanceErrorCount = 0;
	public static long rbmProfileCreationTime = 0l;
	/**
	 * Cleared on first use, so shutDown retries waitForPageLoad at most once per instance.
	 */
	private boolean isWaitForPageToLoadRetry = true;
	/**
	 * Timeout task; shutDown cancels it only while its scheduled run time is still in the future.
	 */
	ScriptTimeoutChecker stc =null;
	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	private ScriptStatus scriptStatus=new ScriptStatus(this);
	protected String locId;

	public boolean pageLoadState = false;
	protected Long collectionTime;
	private String scriptId;
	private String scriptFileName;

	public String monitorID ="0";
	private boolean isScreenShotDc;
	private boolean captureJSErros;
	private boolean isTestPlayBack;

	/**
	 * Think period in milliseconds (10,000); beginStep waits for whatever part of it has not yet
	 * passed.
	 */
	private int thinkTime=10*1000;

	//if thinkStartTime is greater than 0, it means think is started, else thinkTime is condumed.
	private long thinkStartTime = -1;

	private boolean updateScriptFromIntelligentPlay = false;
	private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
	private boolean updateScriptInScreenShotDc = false;

	/**
	 * Completed steps in play order, appended by beginStep and shutDown and posted together at
	 * shutdown.
	 */
	private ArrayList<TransactionStep> transationSteps=new ArrayList<TransactionStep>();
	protected TransactionStep currentStep=null;
	/**
	 * Set to false in shutDown; after that beginStep and loadPage return at once.
	 */
	protected boolean playOn=true;

	/**
	 * Set only after driver.quit succeeds, which makes later shutDown calls return immediately.
	 */
	public boolean stopped = false;
	private String jsErrors = null;

	/**
	 * Monitor for the timed wait in beginStep; a notify on this object would end the think wait
	 * early.
	 */
	private rbmLock lockObject = new rbmLock();
	/**
	 * A non-null value is posted as a content-check "status" of true.
	 */
	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";
	private String failedPresentString = "";
	private String failedNotPresentString = "";

	//===========================================Web Driver Actions


	public void shutDown(){
		if( ! playOn){

		}
		// Makes repeated shutdown, for example through emergencyShutDown, harmless once the
		// browser has been quit.
		if(stopped)
			return;

		// If the page has not been reported loaded and the step's error code is not 9004, the page
		// gets one more chance to load before capture. The flag is cleared first so this retry
		// cannot repeat.
		if (pageLoadState == false && currentStep != null && currentStep.getErrorCode() != 9004 && isWaitForPageToLoadRetry) {
			isWaitForPageToLoadRetry = false;
			waitForPageLoad("");
		}
		RBMLog.log(monitorID+"  Shut Down triggered");
		try {
			if(stc != null &&  stc.scheduledExecutionTime() > System.currentTimeMillis() ){
				boolean status = stc.cancel();
				RBMLog.log(monitorID + " ScriptTimeOut check cancel status " + status);
			}
		}catch(Exception e){
			RBMLog.logError(Util.getStackTrace(e));
		}

		try{
			// Cleared before capture, so any beginStep or loadPage call that arrives during
			// shutdown is ignored.
			playOn=false;
			// With no step started, nothing is posted, but the finally block still quits the
			// browser.
			if( currentStep != null ){
				if (isScreenShotDc) {
					try {
						String pageSource = driver.getPageSource();
						// The screenshot comes from the underlying webDriver, while the page
						// source and URL come from the event-firing wrapper.
						File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
						File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".png");
						FileHandler.copy(scrFile, destFile);
						FileHandler.delete(scrFile);
						currentStep.setScreenShotPresence(true);
						RBMLog.log(monitorID+"  Screen shot saved in "+destFile.getAbsolutePath());

						currentStep.setStepURL(driver.getCurrentUrl());

						String destFileName=HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".html";
						FileWriter fileWriter = null;
						try {
							fileWriter = new FileWriter(destFileName);
							fileWriter.write(pageSource);
						} catch(Exception e) {
							RBMLog.logError(Util.getStackTrace(e));
						} finally {
							if(fileWriter != null){
								try {
									fileWriter.close();
								} catch(Exception e) {
									RBMLog.logError(Util.getStackTrace(e));
								}
							}
						}
						RBMLog.log(monitorID+"  HTML file saved in "+destFileName);
					} catch (WebDriverException e) {
						RBMLog.log(monitorID +" Specialized exception "+e);
						RBMLog.logError(Util.getStackTrace(e));
						// Falls back to a JavaScript screenshot at the same path. The HTML file is
						// not written on this path, because the WebDriverException skips that
						// code.
						takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".png");
					} catch (Exception e) {
						RBMLog.logError(Util.getStackTrace(e));
					}
				}

				// In test playback, a step that is marked unavailable also gets its screenshot
				// saved.
				if(isTestPlayBack && ! currentStep.getAvailability()){
					saveScreenShot();
				}

				currentStep.setBrowserVal(avgBrowserTime, noOfPlayBack);
				currentStep.setInstanceCreationError(driverInstanceErrorCount);
				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
				// Timing is read before end() so the metrics are attached while the step is still
				// open; a failure here does not stop the step from closing.
				try {
					getNetworkPerformance();
				} catch(Exception e) {
					RBMLog.log(monitorID + "  handling the exception while getting the Network Status ");
				}
				currentStep.end();	
				transationSteps.add(currentStep);
				try{
					RBMLog.log(monitorID + "  captureJSErros=====>"+captureJSErros  );
					if(captureJSErros){
						// Each collected error becomes a JSON object with msg, line and file. The
						// field stays null when the list is empty.
						List<JavaScriptError> jsErrors = JavaScriptError.readErrors(driver);
						if(jsErrors.size() > 0){
							JSONArray jsErrorArray = new JSONArray();
							for(int i=0; i<jsErrors.size(); i++){
								JSONObject jObj = new JSONObject();
								JavaScriptError jsError = jsErrors.get(i);
								jObj.put("msg", jsError.getErrorMessage());
								jObj.put("line", jsError.getLineNumber());
								jObj.put("file", jsError.getSourceName());
								jsErrorArray.put(jObj);
							}
							this.jsErrors = jsErrorArray.toString();
						}
						RBMLog.log(monitorID + "  Js Error Captured =====>"+ jsErrors  );
					}
				}catch(Exception e){
					RBMLog.log(monitorID + "  Exception occured while capturing JSErrors =====>"+e);
					RBMLog.logError(Util.getStackTrace(e));
				}
				RBMLog.log(monitorID+"  Transaction steps for this execution is "+transationSteps);
				// updateScriptInScreenShotDc becomes true only when intelligent-play updates
				// happen during a screenshot run; it drives the last argument of postResults.
				if(updateScriptFromIntelligentPlay) {
					if(isScreenShotDc) {
						updateScriptInScreenShotDc = true;
					}
					RealBrowserUtil.updateRealBrowserScript(monitorID, scriptFileName, updateScriptPropsList, isScreenShotDc);
				}
				Properties contentCheckProps = new Properties();
				// The status is true exactly when a content-check failure was recorded.
				contentCheckProps.put("status", contentCheckFailedStep != null);
				contentCheckProps.put("htmlContent", htmlContent);
				contentCheckProps.put("accStr", availabilityString);
				contentCheckProps.put("uccStr", unAvailabilityString);
				contentCheckProps.put("failedPresentStr", failedPresentString);
				contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
				RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(transationSteps, contentCheckProps,this.jsErrors, isScreenShotDc && updateScriptInScreenShotDc);
			}  
		}catch (Exception e){
			RBMLog.logError(Util.getStackTrace(e));
		} finally {
			try {
				RBMLog.log(monitorID+"  Closing the browser after playback. ");
				// Quitting sits in finally so the browser closes even if posting fails. If quit
				// throws, stopped stays false and a later shutDown runs again.
				driver.quit();
				stopped = true;
			} catch (Exception e) {
				RBMLog.log(monitorID +" Exception while closing the browser");
			}
		}
	}
	/**
	 * Deletes folders in the JVM temp directory whose names match the profile wildcard patterns.
	 * It skips any folder that still holds a "lock" file.
	 */
	public void cleanUpProfileFolder(){
		List<String> profileDirs=new ArrayList<String>();
		profileDirs.add("anonymous*webdriver-profile");
		profileDirs.add("userprofile*copy");
		profileDirs.add("seleniumSslSupport*");
		profileDirs.add("unzip*stream");
		RBMLog.log("profile Dirs for deletion is "+profileDirs);

		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		RBMLog.log(" Temp Folder is "+tmpDir);

		FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
		File[] files = tmpDir.listFiles(profileDirsFilter);
		for (File profileDir : files) {
			try {
				// delete the profile directory only if it is not locked by any running Real-Browser instances
				if (!new File(profileDir + File.separator + "lock").exists()) {
					RBMLog.log("Cleaning up tmp profile directory: " + profileDir.getAbsolutePath());
					FileUtils.deleteDirectory(profileDir);
				}
			} catch (IOException e) {
				RBMLog.log("Failed to delete tmp profile directory: " + profileDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Runs shutDown but swallows any exception, so the caller never sees a failure.
	 */
	public void emergencyShutDown(){
		RBMLog.log(monitorID+"  emergencyShutDown called.........");
		try{
			shutDown();
		}catch(Exception e){
			RBMLog.logError(Util.getStackTrace(e));
		}
	}
	/**
	 * Needs a current step, meaning beginStep must already have run. It also records the action in
	 * scriptStatus as the one in progress.
	 */
	public void addToStep(StepAction details){
		currentStep.addAction(details);
		scriptStatus.setCurrentAction(details);
	}
	public void removeFromStep(StepAction details) {
		currentStep.removeAction(details);
	}
	//Marks the end of current step and begins the next step identified by stepId.
	public void beginStep(String stepId, String stepName, String capturedURL){
		if( ! playOn ){
			return;
		}
		setLastActionTime();
		// thinkStartTime is set elsewhere when think time begins. Example: think began 4,000 ms
		// ago, so diff is 4000 < 10000 and the thread waits 6,000 ms. With thinkStartTime at -1,
		// diff exceeds the current time, so there is no wait.
		long curTime = System.currentTimeMillis();
		long diff = curTime - thinkStartTime;
		if( diff < thinkTime ){
			RBMLog.log(monitorID+" Waiting for thinkTime "+diff);
			try{
				synchronized(lockObject){
					lockObject.wait(thinkTime-diff);
				}
			}catch(Exception e){
				RBMLog.logError(Util.getStackTrace(e));
			}
		}
		// Reset so the next step waits only if think time is started again.
		thinkStartTime = -1;

		// Each new step starts as not loaded; shutDown checks this flag.
		pageLoadState = false;
		// For the first step the previous URL is this step's own captured URL; otherwise it is the
		// closing step's captured URL.
		String prevStepURL = capturedURL;
		if(currentStep != null){
			if (isScreenShotDc) {
				try {
					String pageSource = driver.getPageSource();
					File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
					File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".png");
					FileHandler.copy(scrFile, destFile);
					FileHandler.delete(scrFile);
					currentStep.setScreenShotPresence(true);
					RBMLog.log(monitorID+"  Screen shot saved in "+destFile.getAbsolutePath());
					currentStep.setStepURL(driver.getCurrentUrl());

					String destFileName=HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".html";
					FileWriter fileWriter = null;
					try {
						fileWriter = new FileWriter(destFileName);
						fileWriter.write(pageSource);
					} catch(Exception e) {
						RBMLog.logError(Util.getStackTrace(e));
					} finally {
						if(fileWriter != null){
							try {
								fileWriter.close();
							} catch(Exception e) {
								RBMLog.logError(Util.getStackTrace(e));
							}
						}
					}
					RBMLog.log(monitorID+"  HTML file saved in "+destFileName);
				} catch (WebDriverException e) {
					RBMLog.log(monitorID +" Specialized exception "+e);
					RBMLog.logError(Util.getStackTrace(e));
					takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_"+ collectionTime + ".png");
				} catch (Exception e) {
					RBMLog.logError(Util.getStackTrace(e));
				}
			}
			prevStepURL = currentStep.getCapturedURL();
			try {
				getNetworkPerformance();
			} catch(Exception e) {
				RBMLog.log(monitorID + "  handling the exception while getting the Network Status ");
			}
			currentStep.end();
			transationSteps.add(currentStep);
		}
		// stepId must parse as a long; a NumberFormatException propagates to the caller after the
		// previous step has already been closed.
		currentStep=new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		scriptStatus.setCurrentStep(currentStep);
		RBMLog.log(monitorID+"  new step started "+stepId);
		// In test playback, a screenshot is also saved at the start of every step.
		if (isTestPlayBack) {
			saveScreenShot();
		}
	}
	public String previousAction = "";
	public void setPreviousAction(String action) {
		previousAction = action;
	}
	/**
	 * Creates the driver objects, records a load_page action in the current step, starts think
	 * time and navigates. Any exception goes to scriptStatus instead of the caller.
	 */
	public void loadPage(String url){

		if( ! playOn ) return;

		setLastActionTime();
		try {
			// initialize webDriver and driver objects
			initDriverObjects(url);
			StepAction action = new StepAction("load_page", url);
			addToStep(action);
			RBMLog.log(monitorID +" Going to load page "+ url);
			// Think time starts before navigation, so the page load counts toward the think period
			// that the next beginStep waits for.
			beginThinkTime();
			driver.get(url);
			RBMLog.log(monitorID +" Load Page - "+ url+" success");
			setPreviousAction("load_page");
		}catch (Exception e){
			RBMLog.log(monitorID+" Exception notified while loadPage of "+url+" is - "+getExceptionMessage(e) );
			RBMLog.logError(monitorID+" Stacktrace in loadpage(): "+Util.getStackTrace(e) );
			scriptStatus.onException(e, driver);
			// previousAction is set to load_page whether or not the load succeeded.
			setPreviousAction("load_page");
		}

	}
	/**
	 * Returns the script result parsed as a long, or -1 when the session is inactive, the result
	 * is null, parsing fails or the script throws. Example: a result of "42" gives 42, while a
	 * result of 4.0 has the text "4.0", which fails parseLong and gives -1.
	 */
	public long executeJavaScript(String command){
		long returnValue = -1;
		try{
			if(isSessionActive()){
				RBMLog.log(monitorID +" | executeJavaScript | Executing the JavaScript  "+command);
				JavascriptExecutor js = (JavascriptExecutor) driver;
				Object data = js.executeScript(command);
				if(data != null) {
					try{
						returnValue = Long.parseLong(data.toString());
					}catch(Exception e){
						RBMLog.log(monitorID +" | executeJavaScript | Exception while parsing to long  "+e.getMessage());
					}  
				}
			}else{
				RBMLog.log(monitorID +" | executeJavaScript | WebDriver Session Closed.");
			}
		}catch (Exception e){
			RBMLog.log(monitorID +" | executeJavaScript | Exception while Executing javacript  "+e.getMessage());
		}
		return returnValue;
	}
	public void getNetworkPerformance(){
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Map<String, ? extends Object> networkMap = null;
		try {
			int pglt = -1;
			int ntl = -1;
			int dnsLatency = -1;
			long loadEventEnd = -1;
			long navigationStart = -1;
			long responseStart = -1;
			long requestStart = -1;
			long domainLookupEnd = -1;
			long domainLookupStart = -1;
			Object data = js.executeScript("return window.performance.timing;");
			if(data != null) {
				networkMap = (Map<String,Object>) data;
				loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				navigationStart = Long.parseLong(networkMap.get("navigationStart").toString());
				responseStart = Long.parseLong(networkMap.get("responseStart").toString());
				requestStart = Long.parseLong(networkMap.get("requestStart").toString());
				domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd").toString());
				domainLookupStart = Long.parseLong(networkMap.get("domainLookupStart").toString());
			}
			// Example: navigationStart 1000 and loadEventEnd 3500 give pglt 2500. When the timing
			// object is null every value stays -1, so each difference comes out 0.
			pglt = (int)(loadEventEnd - navigationStart);
			ntl = (int)(responseStart - requestStart);
			dnsLatency =(int)(domainLookupEnd - domainLookupStart);
			RBMLog.log(monitorID +" page load time "+pglt+"network latency "+ntl+" dns latency "+dnsLatency);
			// Negative latencies, which appear when a timing mark is still 0, are not stored on
			// the step.
			if (ntl >= 0 && dnsLatency >= 0) {
				currentStep.setNetworkPerFormance(ntl,dnsLatency);
			}

			// Boolean.getBoolean is true only when the system property isAPM equals "true",
			// ignoring case.
			if(Boolean.getBoolean("isAPM")){

				Object href = js.executeScript("return window.location.href");
				ArrayList<Object> resourceList = new ArrayList<Object>();
				try{
					// First tries to fetch the whole resource list at once. If that cast or call
					// fails, it fetches the count and then each entry by index.
					Object res_data = js.executeScript("return window.performance.getEntriesByType(\"resource\")");
					resourceList = (ArrayList<Object>)res_data;
				}catch(Exception ex){
					try{
						String length =  js.executeScript("return window.performance.getEntriesByType(\"resource\").length").toString();
						int noOfResources = Integer.parseInt(length);
						HashMap<String, Object> res_map = null;
						for (int index=0;index<noOfResources;index++){
							Object resource =  js.executeScript("return window.performance.getEntriesByType(\"resource\")["+index+"]");
							res_map = (HashMap)resource;
							resourceList.add(res_map);
						}
					} catch(Exception exc){
						exc.printStackTrace();
					}
				}

				// Fires the metrics event, then reads the "pageInfo" JSON from localStorage; its
				// "reqMap" entry supplies per-resource sizes.
				getDataFromExtension();
				Object size_data =  js.executeScript("return localStorage.getItem(\"pageInfo\");");

				// A missing item becomes "{}", so Gson returns an empty map and sizeMap stays
				// null.
				if (size_data == null) {
					size_data = "{}";
				}

				HashMap<String, Object> reqMap = (HashMap<String, Object>) new Gson().fromJson(size_data.toString(), HashMap.class);
				Map<String, Object> sizeMap = null;
				if(size_data !=null && reqMap.get("reqMap")!=null){
					sizeMap =  (Map)reqMap.get("reqMap");
				}


				String url = href == null ? "" : href.toString();

				// Page-level metrics are set only if the timing object was read earlier.
				if (networkMap != null) {
					currentStep.setPerformanceMetrics(networkMap, url, sizeMap);
				}
				boolean isExtFetchedData = resourceList!=null & resourceList.size() > 0;
				if(isExtFetchedData){
					currentStep.setResourceMetrics(resourceList, sizeMap);	
				}
			}
		} catch (Exception e) {
			RBMLog.log(monitorID +" Exception notified while getting the network performance :  "+getExceptionMessage(e) );
		}
	}
	public void getDataFromExtension(){
		try{
			String dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('EventToGetNetworkMetrics', {}))";

			((JavascriptExecutor) webDriver).executeScript(dispatchCustomEvent);
			RBMLog.log(monitorID+"  Custom Event called for getting network metrics");
		}catch(Exception e){
			RBMLog.logError(monitorID +" Exception while calling CustomEvent "+Util.getStackTrace(e));
		}
	}
	/**
	 * Reads the companion extension url from localStorage and loads its
	 * "blank.html" page into the given webDriver instance.
	 * @return true if this succeeded, false on any exception
	 */
	public boolean isSettingExtUrlIsDone(WebDriver webDriver){
		try{
			Actions act = new Actions(webDriver);
			// Sends a backslash key press to the page before reading localStorage.
			act.sendKeys("\\").perform();
			String extensionUrl = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('extension_url');").toString();
			if(extensionUrl != null){
				// The stored value is used as a prefix, so it must already end with a path
				// separator for "blank.html" to form a valid page URL.
				webDriver.get(extensionUrl + "blank.html");
			}
			return true;
		}catch(Exception e){
			RBMLog.log(monitorID + " Exception while getting the extension url   ==>  "+getExceptionMessage(e));
			return false;
		}
	}
	/**
	 * key must be the name of a Keys constant, such as "ENTER"; any other name makes valueOf
	 * throw, and the exception is logged.
	 */
	public void sendActionKeys(String key){
		try {
			Actions action =  new Actions(driver);
			// These two presses are only queued on the builder; they are sent together with ESCAPE
			// when perform runs on the next line.
			action.sendKeys(Keys.valueOf(key)).sendKeys(Keys.valueOf(key));
			action.sendKeys(Keys.ESCAPE).perform();
			action.sendKeys(Keys.NULL).perform();
		}catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}
	public void resetFirefoxExtData(){
		try{
			JavascriptExecutor js = driver;
			// Calls resetData only if the page defines PageListener_data; otherwise the script
			// just returns an empty array.
			js.executeScript("return window.PageListener_data ? window.PageListener_data.resetData() : []");
		}catch(Exception e){
			RBMLog.logError(Util.getStackTrace(e));
		}
	}
	/**
	 * Merges every property map returned by the page script into one map, with later entries
	 * overwriting earlier keys. Returns an empty map when the page object is absent or when any
	 * step throws, including a null value.
	 */
	private HashMap getFirefoxElementProperties(String locator, String value){
		HashMap fxElemProps = new HashMap();
		try{
			JavascriptExecutor js = driver;
			// Double quotes in value are escaped so it stays inside the double-quoted argument of
			// the script.
			value = value.replace("\"", "\\\"");
			Object data = js.executeScript("return window.ElementProps_props ? window.ElementProps_props.getProps(\""+locator+"\",\""+value+"\") : []");
			RBMLog.log("JS Data "+data);
			List<Object> elProps = (List) data;
			for(Object p : elProps){
				Map<String, ? extends Object> rawData = (Map) p;
				fxElemProps.putAll(rawData);
			}
			RBMLog.log(monitorID+" Element Props "+fxElemProps);
		}catch(Exception e){
			RBMLog.logError(Util.getStackTrace(e));
		}
		return fxElemProps;
	}
}
