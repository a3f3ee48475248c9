package com.calvodex.eum.chrome;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class ChromeRBMDriver {

	private boolean updateScriptInScreenShotDc = false;

	Timer t = null;

	private String url = "";

	private boolean updateScriptFromIntelligentPlay=false;
	private ArrayList<Properties> updateScriptPropsList=new ArrayList<Properties>();

	protected boolean playOn = true;

	public String keywords = "";
	public String identifiers = "";
	public Boolean multiKeyWordFailed = false;
	public String cfkc = "";	//This variable will contain the keyword content
	private String jsErrors;
	private Properties contentCheckProps;

	Map responseMap = null;
	private class ScriptTimeoutChecker extends TimerTask {
		ChromeRBMDriver driver = null;
		public ScriptTimeoutChecker(ChromeRBMDriver d) {
			driver = d;
		}
		public void run() {
			long currentTime = System.currentTimeMillis();
			// Reports a timeout once elapsed time reaches playTimeOut; with playStartTime and
			// playTimeOut both 0, any run reports it.
			if(currentTime - driver.playStartTime >= driver.playTimeOut) {
				log.log(Level.SEVERE, monitorID+"  Playback timed out for the monitor.");
				driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
			}
		}
	}

	long playStartTime = 0;		// this is the time when playback started
	long playTimeOut = 0;		// this is the timeout for the playback
	public boolean stopped = false;		// this is to track whether the play was stopped or it came to a natural death
	public long lastActionStartTime = 0;
	private Integer stepNumber = 0;

	public Integer getStepNumber(){
		return stepNumber;
	}

	private int overLayClickTimeout = 15;
	public boolean isOverLayClickEnable = true;

	public void enableOverLayClick(String isOverLayClickEnable,String overLayClickTimeout) {
		// Any parse failure is swallowed, which keeps the earlier timeout; the enable flag is
		// assigned first, so it is updated even when the timeout fails to parse. A blank timeout
		// falls back to 15.
		try{
			this.isOverLayClickEnable = Boolean.parseBoolean(isOverLayClickEnable);
			this.overLayClickTimeout = !overLayClickTimeout.trim().isEmpty() ? Integer.parseInt(overLayClickTimeout) : 15;
		}catch (Exception e){
		}
	}

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");


	public    static final String SCRENNSHOT_DIRECTORY = "/logfiles/";

	private  static final String JSON_DIRECTORY = "/logfiles/";
	private static final String HTML_DIRECTORY="/logfiles/";
	private static final String UPLOAD_FILE_DIRECTORY="/conf"+File.separator+"ftp-uploads"+File.separator;
	public static boolean isErrorOccuredinIfCondition = false;

	public void setDebugPrint() {
	}
	private boolean isWFRRequired = false;

	public void setWaterFallChart(String isWaterFallChart){
		this.isWFRRequired = Boolean.parseBoolean(isWaterFallChart);
	}

	private boolean isHeadersRequired = false;

	public void setHeaders(String isHeadersRequired){
		this.isHeadersRequired = Boolean.parseBoolean(isHeadersRequired);
	}

	public boolean isProbe = false;
	public Long lastUpdatedTime;
	public String encryptionKey;
	/**
	 * Long.parseLong throws on a null or non-numeric time, and the exception is not caught here.
	 */
	public void setScriptInfo(String isProbe,String lastUpdatedtime)
	{
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
	}

	public void setScriptInfo(String isProbe,String lastUpdatedtime,String encryptionKey)
	{
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
		this.encryptionKey = encryptionKey;
	}
	public void setLastActionTime() {
		lastActionStartTime = System.currentTimeMillis();
	}


	/**
	 * Static counters are shared by every driver instance in the JVM and copied into each step at
	 * shutdown.
	 */
	public static int fireFoxTime=0;
	public static int noOfPlayBack=0;
	public static int avgFireFoxTime=0;
	public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime=0;

	public ChromeLocalStorageJs ls = null;

	private String apmHeaderDomains = "";
	private String monitorKey = "";
	public void setMonitorKeyAndApmDomain(String monitorKey,String apmHeaderDomains) {
		this.monitorKey = monitorKey;
		this.apmHeaderDomains = apmHeaderDomains;
	}

	long cumulativeThinkTime = 0;
	long cumulativeScreenshtTime = 0;
	long cumulativeStepScreenshtTime = 0;
	int cumulativeWaiTime = 0;
	public boolean isDynamicFrameIsOn = false;

	public void setDynamicFrame(String isDynamicFrameIsOn){
		this.isDynamicFrameIsOn = Boolean.parseBoolean(isDynamicFrameIsOn);
	}
	private long dcStartTime = 0;
	private boolean isWaitForPageToLoadRetry = true;
	private boolean isSetPasswordByTypeKeys = false;
	public void setSetPasswordByTypeKeys(String iSpbtk){
		isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
	}
	HashMap<String,String> authDetails=new HashMap<String,String>();

	private Proxy proxy = null;

	public void setProxy(String proxyurl,String userName,String passWord)
	{
		try {
			// The same address is used for HTTP, FTP and SSL traffic, and credentials are set as
			// SOCKS credentials only when a user name is non-empty. Any failure, including a null
			// user name, leaves proxy null.
			proxy = new Proxy();
			proxy.setHttpProxy(proxyurl);
			proxy.setFtpProxy(proxyurl);
			proxy.setSslProxy(proxyurl);
			if(!userName.isEmpty()){
				proxy.setSocksUsername(userName);
				proxy.setSocksPassword(passWord);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE,monitorID+" Problem while setting the proxy "+e);
			proxy = null;
		}
	}

	private boolean isElementVisible = false;

	public boolean isSkipStep = false;
	ScriptTimeoutChecker stc = null;


	public WebDriver webDriver;
	public EventFiringWebDriver driver;
	public  Actions actions;
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	protected String locId = "1";

	private boolean clickViaJs = false;
	public void setClickViaJs(String clickViaJs){
		this.clickViaJs = Boolean.parseBoolean(clickViaJs);
	}


	//to set the timeout value in driver level for frame based apps inside implicitlyWait
	public void setDriverTimeoutForFrame(Long frameTimeOut) {
		driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);
	}

	public boolean isIgnoreModelDialog = Boolean.TRUE;
	public void setIgnoreModalDialog(String isIgnoreModelDialog)
	{
		// As with parseBoolean, null or anything but "true" in any case gives false.
		this.isIgnoreModelDialog = Boolean.valueOf(isIgnoreModelDialog);
	}

	public boolean pageLoadState = false;
	public boolean pageResponseState = false;
	public boolean pageRenderStatus = false;
	public HashMap ffData = null;
	protected Long collectionTime;

	public void setLocId(String locId){
		this.locId = locId;
	}

	public void setCollectionTime(String collectionTime)
	{
		this.collectionTime = Long.parseLong(collectionTime);
	}


	private Boolean isConsoleErrorsEnabled = Boolean.FALSE;

	private Long dockerInitializedTime;
	public void setConsoleErrors()
	{
		isConsoleErrorsEnabled = Boolean.TRUE;
	}

	public void setDockerInitializedTime(String dockerInitializedTime)
	{
		this.dockerInitializedTime = Long.parseLong(dockerInitializedTime);
	}
	public int scriptTimeOut = 0;
	private String scriptId;
	private String scriptFileName;
	public String monitorID;
	private boolean isSeleniumScript;
	private boolean isScreenShotDc ;
	public void setScriptTimeOut(String scriptTimeOut)
	{
		// A null or empty value keeps the previous timeout; any other value that is not an integer
		// throws.
		if(scriptTimeOut != null && !scriptTimeOut.isEmpty()){
			this.scriptTimeOut = Integer.parseInt(scriptTimeOut);
		}
	}
	public void setScriptID(String scriptId)
	{
		this.scriptId = scriptId;
	}
	public void setScriptFileName(String scriptFileName)
	{
		this.scriptFileName = scriptFileName;
	}

	public void setMonitorID(String id)
	{
		monitorID = id;
	}
	public void isSeleniumScript(String isSeleniumScript)
	{
		this.isSeleniumScript = Boolean.parseBoolean(isSeleniumScript) ;
	}

	public void setCertDetails(String certFileName, String certPassword) {
	}
	public void setScreenShotDc(String isScreenShotDc)
	{
		this.isScreenShotDc = Boolean.parseBoolean(isScreenShotDc) ;
	}

	private boolean isPollNow=false;
	private boolean storeHTML;
	public void setPollNow(String isPollNow)
	{
		this.isPollNow=Boolean.parseBoolean(isPollNow);
	}

	public void setHTMLContentRequiredStatus(String storeHTML)
	{
		this.storeHTML = Boolean.parseBoolean(storeHTML);
	}

	private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
	protected TransactionStep currentStep = null;
	private long frameTimeOut=10;
	public void setFrameTimeOut(String frameTimeOut)
	{
		this.frameTimeOut=Long.parseLong(frameTimeOut);
	}


	private int browserVersion = 1401;
	private String secretKey;
	protected boolean storeTroubleScreenShots;
	private boolean captureJSErros;
	private boolean isTestPlayBack;
	protected int currentStatus;

	private String browserType;
	private int thinkTime;
	public void setBrowserVersion(String browserVersion){
		this.browserVersion = Integer.parseInt(browserVersion);
	}
	public void setSecretKey(String secretKey){
		this.secretKey = secretKey;
	}

	public void setTroubleScreenshotRequiredStatus(String  storeTroubleScreenShots)
	{

		this.storeTroubleScreenShots = Boolean.parseBoolean(storeTroubleScreenShots);
	}
	public void captureJSErrors(String  captureJSErros)
	{

		this.captureJSErros = Boolean.parseBoolean(captureJSErros);
	}
	public void isTestPlayBack(String  isTestPlayBack)
	{
		this.isTestPlayBack = Boolean.parseBoolean(isTestPlayBack);
	}

	public void setCurrentStatus(String currentStatus)
	{
		this.currentStatus = Integer.parseInt(currentStatus);
	}
	public void setThinkTime(String thinkTime)
	{
		// Stored in milliseconds, e.g. "3" becomes 3000; a value above 2147483 seconds overflows
		// int.
		this.thinkTime = Integer.parseInt(thinkTime)*1000;
	}
	private long thinkStartTime = -1;
	public boolean isEditScript = false;
	public void setEditScript(String isEditScript)
	{
		this.isEditScript = Boolean.parseBoolean(isEditScript);
	}

	private boolean isHighlightScreenshotEnabled = true;

	public void disableHighlightWFC(String disableHighLight,String disableWaterFallChart)
	{
		log.log(Level.SEVERE,monitorID+"  before updating isHighlightScreenshotEnabled = " + isHighlightScreenshotEnabled
				+" | isWFRRequired = "+isWFRRequired
		);
		if(Boolean.parseBoolean(disableHighLight))
		{
			isHighlightScreenshotEnabled = false;
			log.log(Level.SEVERE,monitorID+"  HighLightScreenshot is disabled.");
		}
		if(Boolean.parseBoolean(disableWaterFallChart))
		{
			isWFRRequired = false;
			log.log(Level.SEVERE,monitorID+"  Waterfall Chart is disabled.");
		}
	}
	private boolean acceptUntrustedCertificates = true;
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
	}

	private int ipType = 2;

	public void setIpType(String ip_type) {
		ipType = Integer.parseInt(ip_type);
	}
	private int pageLoadTimeout = 30;

	public void setPageLoadTimeout(String pageLoadTimeout) {
		this.pageLoadTimeout = Integer.parseInt(pageLoadTimeout);
	}
	private boolean isGeoLocationEnabled=false;
	public void setGeoLocation(String isGeoLocationEnabled)
	{
		this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
	}
	private int windowLoadTimeout = 10;

	public void setWindowLoadTimeout(String windowLoadTimeout) {
		this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);
	}
	protected boolean ignorePageLoadTimeout = false;
	public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout) {
		this.ignorePageLoadTimeout = Boolean.parseBoolean(ignorePageLoadTimeout);
	}
	private Long elementVisibilityTimeout = 5L;
	private Long implicitWaitTimeOut = 15L;
	/**
	 * After this call the implicit wait is always 5 seconds more than the element timeout, e.g. 10
	 * gives 15; the defaults of 5 and 15 do not follow this rule until it is called.
	 */
	public void setElementTimeOut(String elementVisibilityTimeout)
	{
		this.elementVisibilityTimeout = Long.parseLong(elementVisibilityTimeout);
		this.implicitWaitTimeOut = this.elementVisibilityTimeout + 5L;
		log.log(Level.SEVERE, monitorID+" Over ridden elementVisibilityTimeout is "+this.elementVisibilityTimeout +"  and  implicitWaitTimeOut is "+this.implicitWaitTimeOut);
	}

	public long getElementTimeOut(){
		return this.elementVisibilityTimeout;
	}

	private Long miniWaitTimeOut = 3L;
	public void setDriverMinimumTimeOut(String miniWaitTimeOut){
		this.miniWaitTimeOut = Long.parseLong(miniWaitTimeOut);
	}

	/**
	 * Switches the implicit wait between the long element wait and the short minimum wait.
	 */
	public void setDriverMaxTimeOut(){
		driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
	}
	public void setDriverMiniTimeOut(){
		driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
	}
	public String previousAction = "";
	public void setPreviousAction(String action){
		previousAction = action;
	}
	boolean isElementPresentEx = false;

	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";
	private String regexString = "";
	private String failedPresentString = "";
	private String failedNotPresentString = "";
	public void shutDown(){
		if(!playOn){
		}
		// Returns early only after an earlier call has reached a successful driver.quit(); if quit
		// threw, stopped stays false and a later call runs the whole shutdown again.
		if(stopped) return;

		// The page-load wait is retried at most once per driver, because the flag is cleared
		// before the call; it is skipped when the step's error code is 9004 or the page already
		// loaded.
		if (!this.pageLoadState && currentStep.getErrorCode()!=9004 && isWaitForPageToLoadRetry){
			isWaitForPageToLoadRetry = false;
			waitForPageLoad("");
		}
		log.log(Level.SEVERE,monitorID+"  Shut Down triggered");
		try{
			if (t != null) t.cancel();
			if (stc != null){		//cancel the timer which will cancel the page timeout exception thrown
				// The checker is cancelled only while its scheduled execution time still lies
				// ahead of now.
				if (stc.scheduledExecutionTime() > System.currentTimeMillis()){
					boolean status = stc.cancel();
					log.log(Level.SEVERE,monitorID+" ScriptTimeOut check cancel status "+ status);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			// Cleared before results are gathered, so scriptSyntaxErrorshutDown returns early from
			// here on.
			playOn = false;
			if(currentStep != null ) {
				if(isScreenShotDc){
					try {
						// The page source is read before the screenshot is taken, and both files
						// share the stepId_locId_collectionTime suffix so the .png and .html pair
						// up.
						String pageSource = driver.getPageSource();
						//Take screen shot
						File scrFile=((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
						File destFile =new File("/logfiles/ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
						FileHandler.copy(scrFile, destFile);
						FileHandler.delete(scrFile);  // delete the duplicate screen shot if present
						currentStep.setScreenShotPresence(true);
						log.log(Level.SEVERE,monitorID+"  Screen shot saved in "+destFile.getAbsolutePath());
						currentStep.setStepURL(driver.getCurrentUrl());
						//Save corresponding html page
						String destFileName="/logfiles/hr_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".html";
						FileWriter fileWriter = null;
						try{
							fileWriter=new FileWriter(destFileName);
							fileWriter.write(pageSource);
						}
						catch(Exception e){
							e.printStackTrace();
						}finally {
							if(fileWriter != null) {
								try{
									fileWriter.close();
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}
						log.log(Level.SEVERE,monitorID+"  HTML file saved in 1 "+destFileName);

					} catch (WebDriverException e) {
						log.log(Level.SEVERE, monitorID+" Specialized exception "+e);
						e.printStackTrace();

					}catch (Exception e) {
						e.printStackTrace();
					}
					// This is outside the capture try, so the name is added to the sequence even
					// when capture failed; only setScreenShotPresence reflects a saved file.
					currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
				}
				if(isTestPlayBack && !currentStep.getAvailability())
				{	
					saveScreenShot();
				}

				if(isSeleniumScript)
				{
					currentStep.setStepURL(driver.getCurrentUrl());
				}
				
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);

				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);

				try {
					getNetworkPerformance();
				}catch (Exception e) {
					log.log(Level.SEVERE, monitorID+"  handling the exception while getting the Network Status ");
				}
				currentStep.end();
				transationSteps.add(currentStep);
				log.log(Level.SEVERE, monitorID+"  Transaction steps for this execution is "+transationSteps);
				if(updateScriptFromIntelligentPlay){
					if (isScreenShotDc)
						updateScriptInScreenShotDc = true;
					ChromeUtil.updateRealBrowserScript(monitorID,scriptFileName,updateScriptPropsList,isScreenShotDc,isProbe,lastUpdatedTime);
				}
				
				//Content check details for the results
				Properties contentCheckProps = new Properties();
				// This local shadows the field of the same name. Status is true when some step
				// recorded a failed content check.
				contentCheckProps.put("status", (contentCheckFailedStep != null));
				contentCheckProps.put("htmlContent",htmlContent);
				contentCheckProps.put("accStr", availabilityString);
				contentCheckProps.put("uccStr", unAvailabilityString);
				contentCheckProps.put("regStr", regexString);
				contentCheckProps.put("failedPresentStr", failedPresentString);
				contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
				// The fields are rewritten in place into a phrase fragment, e.g. keywords "foo"
				// becomes :-"foo" is, or with multiKeyWordFailed "a,b" becomes s "a,b" are;
				// formatting twice would wrap them again.
				if(!keywords.isEmpty()){
					if(multiKeyWordFailed){
						this.keywords = "s \""+this.keywords+"\" are";
						this.identifiers = "s \""+this.identifiers+"\" respectively";
					}
					else{
						this.keywords =":-"+ "\""+this.keywords+"\"" + " is";
						this.identifiers =":-"+ "\""+this.identifiers+"\"" + " ";
					}
					contentCheckProps.put("keywords",keywords);
					contentCheckProps.put("identifiers",identifiers);
					if(!cfkc.isEmpty()){
						contentCheckProps.put("contentForKwd",cfkc);
						contentCheckProps.put("failedSId",currentStep.getStepId());
					}
				}
				if(!assertkeywords.isEmpty()){
					if(assertmultiKeyWordFailed){
						this.assertkeywords = "s \""+this.assertkeywords+"\" are";
						this.assertidentifiers = "s \""+this.assertidentifiers+"\" respectively";
					}
					else{
						this.assertkeywords =":-"+ "\""+this.assertkeywords+"\"" + " is";
						this.assertidentifiers =":-"+ "\""+this.assertidentifiers+"\"" + " ";
					}
					contentCheckProps.put("akeywords",assertkeywords);
					contentCheckProps.put("aidentifiers",assertidentifiers);
					if(!cfkc.isEmpty()){
						contentCheckProps.put("acontentForKwd",cfkc);
						contentCheckProps.put("afailedSId",currentStep.getStepId());
					}
				}

				//Post the results
				postResults(transationSteps,contentCheckProps,jsErrors,isScreenShotDc && updateScriptInScreenShotDc,url);
				log.log(Level.SEVERE, monitorID+" response map is "+responseMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				log.log(Level.SEVERE,monitorID+"  Closing the browser after playback. ");
				// Runs in finally, so the browser is closed even when saving or posting results
				// throws.
				driver.quit();
				stopped = true;
			} catch (Exception e) {
				log.log(Level.SEVERE,monitorID+" Exception while closing the browser");
			}
		}
	}
	/**
	 * Unlike shutDown, this neither cancels the timers nor posts results, and does nothing once
	 * playOn is false.
	 */
	public void scriptSyntaxErrorshutDown(){
		if(!playOn){
			return;
		}
		log.log(Level.SEVERE,monitorID+"  Shut Down triggered because of Script Syntax Error");
		//Code to close the Browser
		try {
			log.log(Level.SEVERE,monitorID+"  Closing the browser after playback ");
			driver.quit();
			stopped = true;
		} catch (Exception e) {
			log.log(Level.SEVERE,monitorID+" Exception while closing the browser after Script Syntax Error ",e);
		}
	}

	public void beginThinkTime() {
		// -1 marks no think time in progress, so repeated calls keep the first start time.
		if (thinkStartTime == -1) {
			thinkStartTime = System.currentTimeMillis();
		}

	}

	String assertkeywords = "";
	String assertidentifiers = "";
	boolean assertmultiKeyWordFailed = false;
	public  String assertdownKeyWord = "";
	public  String assertdownIdenifier = "";

}
