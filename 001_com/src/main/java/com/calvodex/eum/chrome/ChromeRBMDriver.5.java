package com.calvodex.eum.chrome;
import com.calvodex.eum.util.RBMUtility;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringWebDriver;

/**
 * This class drives one playback. It splits actions into transaction steps and records timing,
 * screenshots, page source and page status for each step.
 */
public class ChromeRBMDriver {
	
	long playStartTime = 0;
	long playTimeOut = 0;
	private Integer stepNumber = 0;

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");
	
	private boolean isWFRRequired = false;
	public static int noOfPlayBack = 0;
	public static int avgFireFoxTime = 0;
	public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime = 0;
	public ChromeLocalStorageJs ls = null;
	
	long cumulativeThinkTime = 0;
	long cumulativeScreenshtTime = 0;
	long cumulativeStepScreenshtTime = 0;
	
	int cumulativeWaiTime = 0;
	public boolean isSkipStep = false;
	
	ScriptTimeoutChecker stc = null;
	public WebDriver webDriver;
	public EventFiringWebDriver driver;
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	protected String locId="1";
	public boolean pageLoadState = false;
	protected Long collectionTime;
	private String scriptId;
	public String monitorID;
	private boolean isSeleniumScript;
	private boolean isScreenShotDc;
	private ArrayList<TransactionStep> transationSteps = new ArrayList<>();
	protected TransactionStep currentStep = null;
	private boolean isTestPlayBack;
	private int thinkTime;
	private long thinkStartTime = -1;
	private String mainWindowHandle = "";
	Timer t = null;
	private String url = "";
	public WebDriverBackedSelenium webDriverBackedSelenium; 
	
	private Long previousLoadTime = -1l;
	private HashMap<String, String> errorVariables;
	
	private int stepHighLightScreenshotCount = -1;
		
	public void getNetworkPerformance()
	{
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object data = js.executeScript("return window.performance.timing;");
		Map<String, ? extends Object> networkMap = null;
		
		Long networkStartTime = System.currentTimeMillis();
		
		boolean ifWaterfallchartStored = false;
		try
		{
			if(data != null){			
				networkMap = (Map<String, ? extends Object>)data;
				long pagelt = -1l;
				// A missing timing key makes toString throw; the catch below logs it and nothing
				// is recorded for the step.
				Long loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				Long domainLookupStart = Long.parseLong(networkMap.get("domainLookupStart").toString());
				// Negative spans become -1. Example: loadEventEnd 0 (load not finished) minus
				// domainLookupStart 1700000000000 gives a negative span, stored as -1. A normal
				// 1500 - 1000 gives 500 ms.
				pagelt = (loadEventEnd - domainLookupStart) > -1 ? (loadEventEnd - domainLookupStart)
						: -1l;
				long ntl = -1l;
				Long responseStart = Long
						.parseLong(networkMap.get("responseStart").toString());
				Long requestStart = Long.parseLong(networkMap.get("requestStart").toString());
				ntl = (responseStart - requestStart) > -1 ? (responseStart - requestStart) : -1l;

				long dnsLatency = -1l;
				Long domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd")
						.toString());
				dnsLatency = (domainLookupEnd - domainLookupStart) > -1 ? (domainLookupEnd - domainLookupStart)
						: -1l;
				if(pagelt > 600000) log.log(Level.SEVERE,monitorID+" page load time is greater than 600000 ms  "+pagelt+" Load Event End "+loadEventEnd+" Domain Lookup Start "+domainLookupStart);
				
				// A load time equal to the previous step's is recorded without the TRUE flag. The
				// first measurement, with previousLoadTime still -1, always takes the flagged
				// path.
				if(previousLoadTime > -1 && previousLoadTime == pagelt){
					currentStep.setNetworkPerformance(ntl, dnsLatency, pagelt);
				}else{
					currentStep.setNetworkPerformance(ntl, dnsLatency, pagelt,Boolean.TRUE.booleanValue());	
				}
				previousLoadTime = pagelt;
			}	
			//storing the waterfall chart
			if(isScreenShotDc && isWFRRequired )
			{
				Long actionStartTime = System.currentTimeMillis();
				getWaterFallChartData();
				Long actionEndTime = System.currentTimeMillis();
				// This is read only after getWaterFallChartData has returned.
				Object waterFallChartData = js.executeScript("return localStorage.getItem(\"requestsArray\");");
				if(waterFallChartData !=null){
					ifWaterfallchartStored = RBMUtility.storeWaterFallChartData(waterFallChartData.toString(), "/logfiles/"+"wr_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".json", log,monitorID);	
				}
				// The flag is only ever set to true here; a failed store leaves the step's value
				// as it was.
				if(ifWaterfallchartStored){
					currentStep.setWaterFallChart(ifWaterfallchartStored);
				}
				
				log.log(Level.SEVERE,monitorID+" time taken to perform action to get the data  "+(actionEndTime - actionStartTime)+" time taken to store the waterfall "+(System.currentTimeMillis()-actionStartTime));
				log.log(Level.SEVERE,monitorID+" waterfall chart for stepid => "+currentStep.getStepId()+" is stored "+ifWaterfallchartStored);
			}
			
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception notified while getting the network performance :  "+getExceptionMessage(e));			
		}
		// This runs even after an exception, so the total includes failed attempts.
		cumulativeTimeForWaterFallChart = cumulativeTimeForWaterFallChart + (System.currentTimeMillis()-networkStartTime);
		log.log(Level.SEVERE,monitorID+" time taken to construct waterFall chart data  => "+ (System.currentTimeMillis() - networkStartTime) + " cumulative time to contruct data "+cumulativeTimeForWaterFallChart);
	}

	protected boolean playOn = true;

	
	public void setPlayOn(boolean playOn) {
		this.playOn = playOn;
	}
	
	public boolean getPlayOn() {

		return this.playOn;
	}
	
	/**
	 * currentStep must exist, so beginStep must have run at least once.
	 */
	public void addToStep(StepAction details) 
	{
		currentStep.addAction(details);
		scriptStatus.setCurrentAction(details);
	}

	public void pause(String timeOut) {
		if (!(this.playOn))
		    return;
		try
		{
			log.log(Level.SEVERE,monitorID+" temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			// timeOut is in milliseconds. A non-numeric value is caught below after the action was
			// added and started, so end() and the wait total are skipped.
			int waitTime = Integer.parseInt(timeOut);
			Thread.sleep(waitTime);
			stepAction.end();
			cumulativeWaiTime = cumulativeWaiTime + waitTime;
			log.log(Level.SEVERE,monitorID+" pause - " + timeOut + " : Success " + " cumulativeTimeSofar "+cumulativeWaiTime);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
    }
	    
	/**
	 * This serves only as the monitor for the think-time wait in beginStep.
	 */
	class rbmLock{};
	
	private rbmLock lockObject = new rbmLock();
	
	private int stepScreenshotCount = -1;
	private int overAllScreenShotCount = 0;
	
	public void takeScreenShot() {
		long screesnhotStartTime = System.currentTimeMillis();
		File scrFile = null;
		try
		{
			if(!playOn) return ;
			
			// The count is -1 until the first beginStep sets it to 0, so screenshots before any
			// step are skipped. The increment comes first, so the first file of a step ends in _1.
			if(stepScreenshotCount == -1) return ;
			stepScreenshotCount++;
			overAllScreenShotCount++;
			
			scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(
			    "/logfiles/"
				+ "ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
			FileHandler.copy(scrFile, destFile);
			FileHandler.delete(scrFile);
			
			currentStep.addStepsScreenshot("/logfiles/"+"ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
			log.log(Level.SEVERE,monitorID+"  Screen shot saved for the steps in " + destFile.getAbsolutePath());
		}
		catch (Exception e)
		{
		    log.log(Level.SEVERE,monitorID+" Exception while taking the screenshot for the steps " + e);
		}
		// This is outside the try, so the name is recorded even when the capture failed. The early
		// returns above skip it.
		currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
		long screenshotTIme = System.currentTimeMillis()-screesnhotStartTime;
		cumulativeScreenshtTime = cumulativeScreenshtTime + screenshotTIme;
		cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + screenshotTIme;
		 log.log(Level.SEVERE,monitorID+" In takeScreenshot time took to store the screenshot "+screenshotTIme+ "cumulative step screnshot time"+cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
	}
	
	private long cumulativeTimeForWaterFallChart = 0L;
	
	public void beginStep(String stepId, String stepName, String capturedURL,String isSkipStep) {
		if (!(this.playOn))
		    return;
		setLastActionTime();	
		stepScreenshotCount = 0;
		stepHighLightScreenshotCount = 0;
		this.isSkipStep = Boolean.parseBoolean(isSkipStep);
		long curTime = System.currentTimeMillis();
		long diff = curTime-thinkStartTime;
		long waitTime = thinkTime-diff;
		log.log(Level.SEVERE,monitorID+" isSkipStep for the step is "+this.isSkipStep+" overall step screenshot count is "+overAllScreenShotCount+" waitTIme for the step "+waitTime+" diffTime"+diff);	
		
		// Example: thinkTime 5000 and 2000 ms since thinkStartTime gives a 3000 ms wait. While
		// thinkStartTime is -1, diff is huge and waitTime negative, so no wait. The waitTime > 0
		// check also keeps wait(0) from blocking with no time limit.
		if ((waitTime < thinkTime) && (waitTime > 0)) {
			cumulativeThinkTime = cumulativeThinkTime + waitTime;
			try
			{
			    log.log(Level.SEVERE,monitorID+" Waiting for thinkTime " + waitTime);
			    // Object.wait must hold the monitor of the object it waits on; lockObject serves
			    // only as that monitor here.
			    synchronized (lockObject) {
			    	lockObject.wait(waitTime);
			    }
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
		    
	    }
		// Resetting to -1 means the next step waits only if thinkStartTime is set again before it.
		thinkStartTime = -1;
		pageLoadState = false;

		String prevStepURL = capturedURL;
		// The previous step is finished here (screenshot, page source, URL, network timing, end,
		// stored in the list) before currentStep is replaced below, because all of these read
		// currentStep.
		if (currentStep != null)
		{
		    
		    if (isScreenShotDc)
		    {
		    	long screesnhotStartTime = System.currentTimeMillis();
				try
				{
					String pageSource = driver.getPageSource();
					File scrFile = ((TakesScreenshot) webDriver)
						.getScreenshotAs(OutputType.FILE);
					// A step-end shot has no index suffix, unlike the numbered shots from
					// takeScreenShot.
					File destFile = new File("/logfiles/"+ 
					    "ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
				    FileHandler.copy(scrFile, destFile);
				    FileHandler.delete(scrFile);
				    
				    currentStep.setScreenShotPresence(true);
					log.log(Level.SEVERE,monitorID+"  Screen shot saved in " + destFile.getAbsolutePath());

				    currentStep.setStepURL(driver.getCurrentUrl());
	
					String destFileName = "/logfiles/" + 
						"hr_"+currentStep.getStepId()+"_" +locId+"_"+collectionTime+ ".html";
					
					FileWriter fileWriter =  null;
					try
					{
						fileWriter = new FileWriter(destFileName);
						fileWriter.write(pageSource);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(fileWriter != null)
						{
							try
							{
								fileWriter.close();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					log.log(Level.SEVERE,monitorID+"  HTML file saved in 2 " + destFileName);
				}catch(WebDriverException e)
				{
					log.log(Level.SEVERE,monitorID+" Specialized exception " + e);
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// This is recorded even when the capture above threw.
				currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
				long timeTakenforScreenshot = System.currentTimeMillis()-screesnhotStartTime;
				cumulativeScreenshtTime = cumulativeScreenshtTime+timeTakenforScreenshot;
				cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + timeTakenforScreenshot;
				if(cumulativeStepScreenshtTime > 0){
					currentStep.setScreenshotTime(cumulativeStepScreenshtTime);
				}
				log.log(Level.SEVERE,monitorID+"  time took to store the screenshot "+timeTakenforScreenshot+ "cumulative step screenshot time"+cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
		    }
		    if (this.isSeleniumScript)
				currentStep.setStepURL(driver.getCurrentUrl());
		    // Per-step screenshot time starts again from zero. takeScreenShot calls made before
		    // the next beginStep add to it.
		    cumulativeStepScreenshtTime = 0;
		    // The new step's previous URL is the finished step's captured URL. For the first step
		    // it is its own capturedURL.
		    prevStepURL  = currentStep.getCapturedURL();
		    try
		    {
		    	getNetworkPerformance();
		    }
		    catch(Exception e)
		    {
		    	log.log(Level.SEVERE,monitorID+"  handling the exception while getting the Network Status ");
		    }

		    currentStep.end();
		    transationSteps.add(currentStep);
		}
		// A non-numeric stepId throws here, after the previous step has already been stored.
		currentStep = new TransactionStep(Long.parseLong(stepId), stepName,capturedURL,prevStepURL);
		stepNumber++;
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		scriptStatus.setCurrentStep(currentStep);
		log.log(Level.SEVERE,monitorID+"  new step started "+stepId);
		// During test playback every new step gets a screenshot as it starts.
		if(isTestPlayBack)
		{
			saveScreenShot();
		} 
		
	}
	
	/**
	 * this method is used to save a screenshot of the current step under the monitor's folder
	 */
	public void saveScreenShot()
	{
		try
		{
			log.log(Level.SEVERE,monitorID+" Taking screen shot for error scenario ");
			// The monitorID subfolder may not exist yet; hence mkdirs below. The name matches the
			// one beginStep uses for step-end shots.
			String fileName = monitorID+File.separator +"ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png";
			File scrFile = ((TakesScreenshot) webDriver)
				.getScreenshotAs(OutputType.FILE);
			File destFile = new File("/logfiles/"+File.separator
			    +fileName);
			
			destFile.getParentFile().mkdirs();
		    FileHandler.copy(scrFile, destFile);
		    log.log(Level.SEVERE,monitorID+" Screenshot stored in file "+destFile.getName());
		    FileHandler.delete(scrFile); 
		    currentStep.setScreenShotPresence(true);
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception occurred while taking screenshot"+getExceptionMessage(e));
		}
		currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
	}

	/**
	 * this method is used to log a greeting for the given name
	 * @param name String parameter which holds the name
	 */
	public void printMyName(String name)
	{
		log.log(Level.SEVERE," welcome to abc.com mr "+name);
	}
	
	/**
	 * this method is used to change the driver back to the main window
	 */
	public void selectMainWindows()
	{
		
		log.log(Level.SEVERE,monitorID+" going to select main window");
		// The main window is fixed on the first call to whichever window is current at that
		// moment.
		if(mainWindowHandle.equals(""))mainWindowHandle = this.driver.getWindowHandle();
		this.driver.switchTo().window(mainWindowHandle);
	}
	
	public boolean isScriptTimedout()
	{
		long currentTime = System.currentTimeMillis();
		// The limit is strictly greater than playTimeOut milliseconds since playStartTime.
		if(currentTime-playStartTime >playTimeOut)
		{
			return true;
			
		}
		return false;
	}
	
	
	/**
	 * this method is used to take screen shot via script and store it in a particular place
	 * @param filename String attribute which contains the path of the screenshot
	 */
	public void takeScreenshotViaJs(String filename)
	{
		
		try
		{
			// Both items are written before the key press, and local storage is cleared right
			// after it.
			ls.setItemInLocalStorageRBM("storeScreenshot", "true");
			ls.setItemInLocalStorageRBM("imagePath",filename);
			Actions act = new Actions(driver);
			act.sendKeys(Keys.ARROW_DOWN).perform();
			currentStep.setScreenShotPresence(true);
			currentStep.setStepURL(driver.getCurrentUrl());
			log.log(Level.SEVERE,monitorID+" Saving the screenshot taken by js "+filename);
			ls.clearLocalStorage();
			
		} catch (Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception While taking ScreenShot Via Js "+e.getMessage());
		}
		
	}
	
	public void shutDownForceFully()
	{
		try
		{
			log.log(Level.SEVERE,monitorID+"  Shut Down triggered forcefully");
			try
			{
				if(t!=null)t.cancel();
				// The checker is cancelled only while its scheduled time is still ahead.
				if(stc!=null && stc.scheduledExecutionTime() > System.currentTimeMillis())
				{
					boolean status = stc.cancel();
					log.log(Level.SEVERE,monitorID+" ScriptTimeOut check cancel status "+status);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(currentStep != null)
			{
				// The step in progress is closed as unavailable and stored, so the list reflects a
				// forced stop.
				currentStep.setAvailability(false, 9004);
				HashMap<String,String> errorVariables = new HashMap<String,String>();
				errorVariables.put("stepUrl", currentStep.getStepUrl());
				currentStep.setErrorVariables(errorVariables);
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
				currentStep.end();
				transationSteps.add(currentStep);
				new Properties();  
			}		
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+"  exception while sending the data forcefully ");
		}
		
	}


	
	
	public void removeFromStep(StepAction details) {
		currentStep.removeAction(details);
		
    }
	

	
	public HashMap getChromeExtData()
	{
		HashMap data = new HashMap();
		return data;
		
	}
	
	
	   /**
	    * reads the driver's network log to find the response status or load failure of the current url
	    * and reports an error page through the script status
	    */
	   public void verifyPageLoadStatus()
	    {
		   if (!playOn)
				return;
			
			HashMap<String, Object> requestMap = new HashMap<String, Object>();
			HashMap<String, Object> responsetMap = new HashMap<String, Object>();
			HashMap<String, Object> failedMap = new HashMap<String, Object>();		    
		    try {
		    	// Messages are matched by substring, and their JSON is parsed from the first '{'.
		    	for (LogEntry entry : this.driver.manage().logs().get("driver")) {
		    		
		        	if(entry.getMessage().contains("Network.requestWillBeSent")){
		        		JSONObject requestNode = new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));
		        		JSONObject requestHeaderNode = new JSONObject(requestNode.get("request").toString());
		        		String url = requestHeaderNode.optString("url");
		        		if(!url.isEmpty()){
		        			if(!url.startsWith("data") && !(url.contains("imipblklfkimipclcbpfopbamfdhnnbi"))){
		        				String requestId = requestNode.optString("requestId");
		        				// Only the first requestId for a URL is kept; later requests to
		        				// the same URL are ignored.
		        				if(!requestMap.containsKey(url))
		        				requestMap.put(url, requestId);	        				
		            			}        			
		        			}	        		
		        		}
		        	
		        	else if (entry.getMessage().contains("Network.responseReceived")) {		        		
		        		JSONObject networkResponse = new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));		        		
		        		if(!networkResponse.optString("response").isEmpty()){			        		
			        		JSONObject responseNode =  new JSONObject(networkResponse.optString("response"));
			        		String url = responseNode.optString("url");
			        		if(!url.isEmpty()){
			        			if(!url.startsWith("data") && !(this.url.contains("imipblklfkimipclcbpfopbamfdhnnbi"))){	
			        				String requestID = networkResponse.optString("requestId");
			        				Integer statusCode = responseNode.optInt("status");	
			        				// A later response for the same requestId overwrites the
			        				// earlier status.
			        				if(!requestID.isEmpty())
			        					responsetMap.put(requestID, statusCode);           			        				
			            			}        			
			        			}
			        		}
		        		
		        		}
		        	else if (entry.getMessage().contains("Network.loadingFailed")) {
		        		JSONObject networkLoadResponse =
		        				new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));		      
		        		String requestId = networkLoadResponse.optString("requestId");
		        		String errorText = networkLoadResponse.optString("errorText");	        		
		        		failedMap.put(requestId, errorText);	        		
		        	    }	        		
		    	}
		    }catch(Exception e){
		    	log.log(Level.SEVERE, " exception while parsing the response ");
		    }			    
		    try
		    {   		    	
		    	// It stays 200 when the current URL has no matching request or response, and then
		    	// no error is raised.
		    	int respCode = 200;
		    	String currentUrl =  webDriver.getCurrentUrl();
		    	String pageStatus = "";
		    	// The lookup needs an exact string match between the current URL and a requested
		    	// URL.
		    	if(requestMap.containsKey(currentUrl)){
		    		String requestID =requestMap.get(currentUrl).toString();
		    		if(responsetMap.containsKey(requestID)){
		    			log.log(Level.SEVERE, monitorID+ "yes response code is there and response code is "+responsetMap.get(requestID));
		    			respCode = Integer.parseInt(responsetMap.get(requestID).toString());
		    		}else if(failedMap.containsKey(requestID)){
		    			log.log(Level.SEVERE, " yes failed map contains  and errorText is "+failedMap.get(requestID));
		    			 pageStatus = failedMap.get(requestID).toString();	    			 
		    		}	    		
		    	}    	    
		    	String domain = "";
				// A URL without "http" leaves the domain empty. A malformed one throws, and the
				// catch below logs it.
				if(!currentUrl.equals("") && currentUrl.indexOf("http") !=-1){							
					URL u = new URL(currentUrl);			
					domain = u.getHost();
				}
				log.log(Level.SEVERE, " final response code is "+respCode+" failedMap is "+failedMap);
				Exception pageEx = null;
				// Specific codes are checked first, then load-failure texts, then any other code
				// above 400 (for example 403 or 502). A 400 has its own branch because the last
				// test excludes it.
				if(respCode == 401)
				{
				    pageEx = new Exception("Access is denied due to invalid credentials");
				}
				else if(respCode == 404)
				{
					pageEx = new Exception("Page not found");
				}
				else if(respCode == 500)
				{
					pageEx = new Exception("Internal Server Error");
				}
				else if(respCode == 400)
				{
					pageEx = new Exception("Bad Request");
				}
				else if(respCode == 503)
				{
					pageEx = new Exception("Service Unavailable");
				}
				else if(pageStatus.toLowerCase().contains("err_connection_refused"))
				{
					pageEx = new Exception("Unable to connect "+domain);
				}else if(pageStatus.contains("ERR_NAME_NOT_RESOLVED")){
					pageEx = new Exception("Unable to resolve "+domain);
				}
				else if(respCode >400)
				{
					pageEx = new Exception("Unreachable host "+domain);
				}
				if(pageEx == null) 
				{
				    return;
				}
		    	log.log(Level.SEVERE,monitorID+" pageEx is not null going to throw exception ");
		    	// The error goes to the script status rather than being thrown to the caller.
		    	this.scriptStatus.onException(pageEx,driver);
		    }
		    catch(Exception e)
		    {
		    	log.log(Level.SEVERE,monitorID+" Exception notified while verifying page status - "+getExceptionMessage(e));
		    	e.printStackTrace();
		    }
	    }
	   
	   public void selectPopUp(String popUpId)
	    {
			if(!playOn) return;
			
	    	try
	    	{
	    		webDriverBackedSelenium.selectPopUp(popUpId);
	    	}catch(Exception e)
	    	{
	    		log.log(Level.SEVERE,monitorID+" Exception notified while selectPopup of "+popUpId+" is - "+getExceptionMessage(e));
	    		// A failure is reported through the script status, not thrown.
	    		scriptStatus.onException(e,driver);
	    	}
	  }

	
}
