package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {

	protected  static final Logger LOG = Constants.REALBROWSER_LOGS;

	private final static String SCRENNSHOT_DIRECTORY = SERVER_DIR
			+ "RealBrowser" + File.separator + "ScreenShots" + File.separator;

	
	
	
	/**
	 * Sum of all pause durations in milliseconds for this driver.
	 */
	int cumulativeWaiTime =0;
	

	private boolean isWFRRequired = false;

	public LocalStorageJS ls = null;
	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	protected Actions actions;
	private ScriptStatus  scriptStatus = new ScriptStatus(this);
	protected String locId;
	public boolean pageResponseState = false;
	protected Long collectionTime;

	public String monitorID = "0";
	private boolean isScreenShotDc;
	private boolean storeHTML;
	private int pageLoadTimeout = 30;
	private Long implicitWaitTimeOut =15l;
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	private Long contentCheckFailedStep = null;
	private String htmlContent = "";

	int xResolution = 1024;
	int yResolution = 768;

	public boolean isShutDownFromScriptStatus = false;
	private long cumulativeTimeForWaterFallChart = 0;
	private String url ="";
	

	/**
	 * -1 means no page load time has been measured yet.
	 */
	private Long previousLoadTime =-1l;

	/**
	 * This method will collect browser timings
	 */
	public void getNetworkPerformance() {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object data = js.executeScript("return window.performance.timing;",
				new Object[0]);
		Map<String, ? extends Object> networkMap = null;
		Long networkStartTime = System.currentTimeMillis();
		boolean ifWaterfallchartStored = false;
		try {
			if (data != null) {
				networkMap = (Map<String, ? extends Object>) data;
				Long pagelt = -1l;
				// A missing timing key throws here. The outer catch logs it, and the APM or
				// waterfall collection below is skipped for this step.
				Long loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				Long domainLookupStart = Long.parseLong(networkMap
						.get("domainLookupStart").toString());
				// Navigation Timing leaves loadEventEnd at 0 until the load event finishes, so a
				// negative difference is clamped to -1. Example: loadEventEnd 1500 and
				// domainLookupStart 1000 give 500 ms.
				pagelt = loadEventEnd-domainLookupStart > -1 ? loadEventEnd-domainLookupStart : -1;
				
				//network latency
				Long ntl = -1l;
				Long responseStart = Long.parseLong(networkMap.get("responseStart").toString());
				Long requestStart = Long.parseLong(networkMap
						.get("requestStart").toString());
				// Same clamp as page load time. Example: responseStart 820 and requestStart 800
				// give 20 ms.
				ntl = responseStart-requestStart > -1 ? responseStart-requestStart : -1;
				//domain look up calculation from values
				
				Long dnsLatency = -1l;
				Long domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd").toString());
				dnsLatency = domainLookupEnd-domainLookupStart > -1 ? domainLookupEnd-domainLookupStart : -1;
				
				if(pagelt > 600000){ 
					LOG.log(Level.SEVERE, monitorID + " page load time is greater than 600000 ms  "+ pagelt +" Load Event End "+loadEventEnd+" Domain Lookup Start "+ domainLookupStart);
				}
				// previousLoadTime starts at -1, so the first measurement always takes the flagged
				// branch. A pagelt of -1 never matches, because of the > -1 check.
				if(previousLoadTime > -1 && previousLoadTime.longValue() == pagelt){
					//Page load time is same as previous time.. we dont want to use previosu data
					currentStep.setNetworkPerformance(ntl,dnsLatency,pagelt);
				} else {
					//Page load time different from the previous load time.. we can use the nt data
					currentStep.setNetworkPerformance(ntl,dnsLatency,pagelt,Boolean.TRUE);
				}
				
				
				previousLoadTime = pagelt;
			}
			
			// Boolean.getBoolean reads the JVM system property "isAPM". It is true only when that
			// property equals "true", ignoring case.
			if(Boolean.getBoolean("isAPM")){
				Object href = js.executeScript("return window.location.href",
						new Object[0]);
				Object res_data = js.executeScript("return performance.getEntriesByType(\"resource\")", new Object[0]);
				String url = href == null ? "" : href.toString();
				Object size_data = js.executeScript("return window.PageListener_data ? window.PageListener_data.getReqMap() : []", new Object[0]);
				Map<String, ? extends Object> sizeMap = null;
				if(size_data != null){
					sizeMap = (Map<String, ? extends Object>) size_data;
				}
				if(networkMap != null){
					currentStep.setPerformanceMetrics(networkMap, url, sizeMap);
				}
				if(res_data != null){
					ArrayList<Map<Object, Object>> resourceMap = (ArrayList<Map<Object, Object>>) res_data;
					currentStep.setResourceMetrics(resourceMap, sizeMap);
				}
			}else if (isWFRRequired && isScreenShotDc && !Boolean.getBoolean("isAPM")) {
				Long actionStartTime = System.currentTimeMillis();
				// The key press is sent before requestsArray is read from localStorage, and the
				// timing log measures both. Keep this order.
				sendActionKeys("F9");
				Long actionEndTime = System.currentTimeMillis();
				Object waterFallChartData = js
						.executeScript(
								"return localStorage.getItem(\"requestsArray\");",
								new Object[0]);
				if (waterFallChartData != null) {
					ifWaterfallchartStored = RBMUtility.storeWaterFallChartData(
							waterFallChartData.toString(), SCRENNSHOT_DIRECTORY
									+ "wr_" + currentStep.getStepId() + "_" + locId + "_"
									+ collectionTime + ".json", LOG , monitorID);
				}
				if (ifWaterfallchartStored) {
					currentStep.setWaterFallChart(ifWaterfallchartStored);
				}
				LOG.log(Level.SEVERE, monitorID + " time taken to perform action to get the data  " + (actionEndTime - actionStartTime) + " time taken to store the waterfall "
						+ (System.currentTimeMillis() - actionStartTime));
			}				 
			LOG.log(Level.SEVERE, monitorID + " waterfall chart for stepid => " + currentStep.getStepId() + " is stored " + ifWaterfallchartStored);
			
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting the network performance :  " + getExceptionMessage(e));
		}
		// This runs outside the try, so the time is added even when collection failed.
		cumulativeTimeForWaterFallChart += (System.currentTimeMillis() - networkStartTime);
		LOG.log(Level.SEVERE, monitorID + " time taken to construct waterFall chart data  => " + (System.currentTimeMillis() - networkStartTime)
				+ " cumulative time to contruct data " + cumulativeTimeForWaterFallChart);
	}
	
	
	public void resetFirefoxExtData(){
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("return window.PageListener_data ? window.PageListener_data.resetData() : []", new Object[0]);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This method returns the WebElement Attribute Values of the element with given locator and value
	 * @param locator
	 * @param value
	 * @return HashMap
	 */
	
	private HashMap getFirefoxElementProperties(String locator, String value){
		//identifier=class name and value=collapse-container
		HashMap fxElemProps = new HashMap();
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// Double quotes are backslash-escaped before storing. Example: a"b becomes a\"b.
			value = value.replace("\"", "\\\"");
			// identifier and value are written to localStorage before the key press, and
			// identifiers/values are read after it. Keep this order.
			ls.setItemInLocalStorageRBM("identifier", locator);
			ls.setItemInLocalStorageRBM("value", value);
			Actions act = new Actions(driver);
			act.sendKeys(Keys.ARROW_DOWN).perform();
			// identifiers are split on commas and values on newlines, then paired by index.
			// Example: "id, name" with "x\ny" gives {id=x, name=y}.
			String identifiers[] = ls.getItemFromLocalStorage("identifiers").split(",");
			String values [] = ls.getItemFromLocalStorage("values").split("\n");
			for(int i =0;i < identifiers.length;i++){
				fxElemProps.put(identifiers[i].trim(), values[i].trim());
			}
			// localStorage is cleared only on the success path. An exception skips it.
			ls.clearLocalStorage();
			LOG.log(Level.SEVERE, monitorID+" Element Props "+fxElemProps);
		} catch(Exception e){
			e.printStackTrace();
		}
		return fxElemProps;
	}
	
	
	public void verifyPageLoadStatus() {
		// When playOn is false, every action here returns without touching the browser.
		if (!playOn) {
			return;
		}
		try {
			org.json.JSONObject statusCodeObj = null;
			int respCode = 200;
			String pageStatus = "";
			String currentUrl = webDriver.getCurrentUrl();
			Actions act = new  Actions(webDriver);
			act.sendKeys(Keys.SHIFT).perform();
			String obj = (String) ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('statusCodeMap');", new Object[0]);
			if ((obj != null) && (!obj.isEmpty())) {
				statusCodeObj = new org.json.JSONObject(obj);
			}
			if ((statusCodeObj != null) && (statusCodeObj.has(currentUrl))) {
				LOG.log(Level.SEVERE, monitorID + "yes response code is there and response code is " + statusCodeObj.get(currentUrl));
				// The map entry is "code,status". Example: "404,Not Found" gives respCode 404.
				// When the status part is "undefined", respCode stays 200 and pageStatus stays
				// empty.
				String[] pageStatusCode = String.valueOf(statusCodeObj.get(currentUrl)).split(",");
				if (!"undefined".equals(pageStatusCode[1])) {
					respCode = Integer.parseInt(pageStatusCode[0]);
					pageStatus = pageStatusCode[1];
					LOG.log(Level.SEVERE, " final response code is " + respCode + " pageStatus is " + pageStatus);
				} 
			}
			String domain = "";
			// The domain is set only when the URL contains "http". Otherwise the messages below
			// end with an empty domain.
			if (!currentUrl.equals("")) {
				if (currentUrl.indexOf("http") != -1) {
					URL u = new URL(currentUrl);
					domain = u.getHost();
				}
			}
			Exception pageEx = null;
			// Order matters. The listed codes are checked first, then pageStatus, then any other
			// code above 400. Example: 402 becomes "Unreachable host". The connection-refused
			// check ignores case; the name-not-resolved check does not.
			if (respCode == 401)
				pageEx = new Exception("Access is denied due to invalid credentials");
			else if (respCode == 403)
				pageEx = new Exception("url is forbidden for this server");
			else if (respCode == 404)
				pageEx = new Exception("Page not found");
			else if (respCode == 500)
				pageEx = new Exception("Internal Server Error");
			else if (respCode == 400)
				pageEx = new Exception("Bad Request");
			else if (respCode == 503){
				pageEx = new Exception("Service Unavailable");
			}else if (pageStatus.toLowerCase().contains("err_connection_refused"))
				pageEx = new Exception("Unable to connect " + domain);
			else if (pageStatus.contains("ERR_NAME_NOT_RESOLVED"))
				pageEx = new Exception("Unable to resolve " + domain);
			else if (respCode > 400)
				pageEx = new Exception("Unreachable host " + domain);
			if (pageEx == null) {
				return;
			}
			LOG.log(Level.SEVERE, monitorID + " pageEx is not null going to throw exception ");
			// The failure is reported through scriptStatus, not thrown. The catch below only
			// handles errors raised inside this method.
			scriptStatus.onException(pageEx, this.driver);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
			e.printStackTrace();
		}
	}

	/**
	 * webDriver must be set before this call. actions, ls and the scriptStatus listener are all
	 * bound to the new wrapping driver.
	 */
	private void initDriverObjects(String url) {
		LOG.log(Level.SEVERE, monitorID + " implicitWaitTimeOut is "
				+ implicitWaitTimeOut);
		webDriverBackedSelenium = new WebDriverBackedSelenium(webDriver, url);
		driver = new EventFiringWebDriver(
				webDriverBackedSelenium.getWrappedDriver());
		driver.manage().window().setPosition(new Point(0, 0));
		driver.manage().window()
				.setSize(new Dimension(xResolution, yResolution));
		// The implicit wait and the page load timeout are both in seconds: 15 and 30 by default.
		driver.manage().timeouts()
				.implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		driver.manage().timeouts()
				.pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);
		driver.register(scriptStatus);
		actions = new Actions(driver);
		ls = new LocalStorageJS(driver);
	}

	public void close() {
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If closing fails, the run escalates to an emergency shutdown.
			emergencyShutDown();
		}
	}

	public void pause(String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause",timeOut);
			addToStep(stepAction);
			stepAction.start();
			// timeOut is in milliseconds. Example: "2000" sleeps two seconds. A non-numeric value
			// is caught, and cumulativeWaiTime stays unchanged.
			int waitTime = Integer.parseInt(timeOut);
			Thread.sleep(waitTime);
			stepAction.end();
			cumulativeWaiTime += waitTime;
			LOG.log(Level.SEVERE, monitorID + " pause - " + timeOut
					+ " : Success "+"cumulativeTimeSofar "+cumulativeWaiTime );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectPopUp(String popUpId) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.selectPopUp(popUpId);
		} catch (Exception e) {
			LOG.log(Level.SEVERE,
					monitorID + " Exception notified while selectPopup of "
							+ popUpId + " is - " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}
	
	
	/**
	 * Waits for the given keyword to appear in the page source and marks the
	 * content check as failed when it does not.
	 * 
	 * @param keywordToPresent
	 *            keyword whose presence needs to be checked
	 */
	public void waitForTexToBeResent(String keywordToPresent){
		
		try{
			StepAction stepAction = new StepAction("wait for Text present",keywordToPresent);
			addToStep(stepAction);
			stepAction.start();
			// Returns false when playback is off or the 20-second wait times out.
			Boolean isKeyWordPresent = waitForKeyWordToPresent(keywordToPresent);
			stepAction.end();
			currentStep.addAssertionTime(stepAction.getStepTime());

			LOG.log(Level.SEVERE, monitorID + " wait for keyword present : "
					+ keywordToPresent + " status is==> " + isKeyWordPresent
					+ " & storeHtml is  " + storeHTML);

			currentStep.setAvailabileTextStatus(isKeyWordPresent,
					keywordToPresent);

			// A missing keyword records this step id and status 2. The page source is kept only
			// when storeHTML is set.
			if (!isKeyWordPresent) {
				contentCheckFailedStep = currentStep.getStepId();
				currentStep.setTextToBepresentStatus(2);
				LOG.log(Level.SEVERE, monitorID + " content check failed step "
						+ contentCheckFailedStep);
				if (storeHTML) {
					htmlContent = driver.getPageSource();
					LOG.log(Level.SEVERE, monitorID + " html content stored..  : ");
				}
			}
		}catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " exception while waiting for text to appear: "+ e.getMessage());
		} 
	}

	
	public boolean waitForKeyWordToPresent(String keywordToPresent) {
		if (!playOn) {
			return false;
		}
		boolean until = false;
		final String keywordToBePresent = keywordToPresent;
		try {
			ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver driver) {
					try {
						String content = webDriverBackedSelenium.getHtmlSource();
						// The keyword is compiled as a case-insensitive regular expression on
						// every poll. Example: "price." also matches "Price!". An invalid pattern
						// makes apply return false, so the wait runs to its timeout.
						Pattern pattern = Pattern.compile(keywordToBePresent,
								Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(content);
						return matcher.find();
					} catch (Exception e) {
						return false;
					}
				}
			};
			// The wait is 20 seconds. On timeout, until throws; the Throwable catch logs it and
			// false is returned.
			Wait<WebDriver> wait = new WebDriverWait((WebDriver) driver, 20);
			until = wait.until(expectation);
		} catch (Throwable error) {
			LOG.log(Level.SEVERE, monitorID
					+ " exception while getting the keyword to be present: "
					+ Util.getStackTrace(error));
		}
		return until;
	}

	public void waitForPageLoad(String ignoredTimeout) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID
					+ " Waiting for the page to load completely Timeout : "
					+ pageLoadTimeout);
			pageResponseState = false;
			final JavascriptExecutor js = (JavascriptExecutor) driver;
			// jQuery is detected once, before waiting. If the page adds jQuery later, only
			// readyState is checked.
			final boolean isJquery = (Boolean) js.executeScript(
					"return !!window.jQuery", new Object[0]);
			int waitTime = pageLoadTimeout;
			// A non-empty value replaces pageLoadTimeout as the wait, in seconds. A non-numeric
			// value throws and is logged below.
			if (ignoredTimeout != null && !ignoredTimeout.isEmpty()) {
				waitTime = Integer.parseInt(ignoredTimeout);
			}
			Wait<WebDriver> wait = new WebDriverWait((WebDriver) driver,
					waitTime);
			// until throws on timeout, so pageResponseState keeps the false set above.
			boolean pageloaded = wait
					.until(new ExpectedCondition<Boolean>() {
						public Boolean apply(WebDriver d) {
							if (isJquery) {
								return ((Boolean) js
										.executeScript(
												"return !!window.jQuery && window.jQuery.active == 0 && document.readyState == 'complete'",
												new Object[0])).booleanValue();
							}
							return (Boolean) js.executeScript(
									"return  document.readyState == 'complete'",
									new Object[0]);

						}

					});
			if (pageloaded) {
				pageResponseState = true;
			}
			LOG.log(Level.SEVERE, monitorID
					+ " if page has been downloaded " + pageloaded);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " exception while loading the page "
					+ e.getMessage() + " ==> Util ==>"
					+ Util.getStackTrace(e));
		}
	}

	public void waitForFrameLoad(String frameAddress, String timeout) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.waitForFrameToLoad(frameAddress, timeout);
			LOG.log(Level.SEVERE, monitorID
					+ " waitForFrameLoad timeout  = " + timeout + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " waitForFrameLoad timeout " + timeout + " : Failed");
			scriptStatus.onException(e, driver);
		}
	}

	public void assertTitle(String title) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = new StepAction("Assert Title",title);
			addToStep(stepAction);
			stepAction.start();
			String currentTitle = webDriverBackedSelenium.getTitle();
			// On a mismatch, the error details and availability are recorded before the run shuts
			// down. The shutdown flag is set before shutDown() is called.
			if (!currentTitle.equals(title)) {
				stepAction.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String, String> errorVariables = new HashMap<>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", title);
				errorVariables.put("title_found", currentTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, 9001);
				LOG.log(Level.SEVERE, monitorID 	+ " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - " + currentTitle);
				isShutDownFromScriptStatus = true;
				shutDown();
			}
			stepAction.end();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID 	+ " Exception notified while assertTitle of " + title + " is :::::: " + getExceptionMessage(e));
		}
	}

	public void assertTextPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		// Boolean.parseBoolean gives true only for "true" in any case. null or any other text
		// means stop on failure.
		assertText(text, true,
				Boolean.parseBoolean(continueOnFailure));
	}

	public void assertTextNotPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(text, false,
				Boolean.parseBoolean(continueOnFailure));
	}

	public String keywords = "";
	public String identifiers = "";

	public Boolean multiKeyWordFailed = false;
	public String cfkc = "";
	public String downKeyWord = "";
	public String downIdenifier = "";
	public String downIdenifierVal = "";
	

	/**
	 * Only the page HTML is captured, into cfkc. On failure, cfkc keeps its previous value.
	 */
	public void storeScreenshotAndHtml(){
		try {
			cfkc = webDriverBackedSelenium.getHtmlSource();
			LOG.log(Level.SEVERE, monitorID 	+ "  html stored for keyword check failed status ");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Error while taking the screenshot" + e.getMessage());
		}
	}
}
