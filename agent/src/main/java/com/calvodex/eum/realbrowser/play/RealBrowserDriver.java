/*
 * Replays a recorded browser script step by step through Selenium, then posts the collected step
 * results. setBrowser creates the Firefox or Chrome driver and schedules a timer that reports a
 * script timeout. loadPage or navigateTo then wraps that driver in an EventFiringWebDriver and a
 * WebDriverBackedSelenium, which the later actions use. beginStep closes the previous
 * TransactionStep and opens the next one, and action methods add a StepAction to the open step, so
 * a step must be begun before any action runs. Failures go to this instance's ScriptStatus rather
 * than being thrown. shutDown clears playOn, which turns most public methods into no-ops, then
 * posts every finished step with the content and URL check details and quits the browser.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.chrome.StepAction;
import com.calvodex.eum.chrome.TransactionStep;
import com.calvodex.eum.firefox.wpa.gecko.CustomDriver;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;
import static java.util.logging.Level.SEVERE;

/**
 * This RealBrowserDriver will work individually with one Browser instance.
 * Hence one instance of this RealBrowserDriver will not support parallel
 * playback. There has to be one instance of this RealBrowserDriver for each
 * playback. It allow protected access to other classes in the same package.
 * <p>
 * Drives the browser through Selenium for each script step. Most actions return at once when
 * playOn is false, and report failures through scriptStatus.onException instead of throwing.
 * <p>
 * Replays recorded browser steps through an EventFiringWebDriver. Each *InTestPlay method resolves
 * a locator, records it on currentStep, then acts or reports a failure through scriptStatus.
 */
public class RealBrowserDriver {
	/**
	 * Nearly every message in this class, including routine success messages, is logged at SEVERE,
	 * so the log level does not separate errors from progress.
	 */
	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Read once when the class loads; if the eum.home property is unset, string concatenation
	 * turns the null into the text "null", so every derived directory then starts with "null" and
	 * a separator.
	 */
	private static final String SERVER_DIR = System.getProperty("eum.home")+File.separator;

	/**
	 * Holds per-step screenshots named ss_<stepId>_<locId>_<collectionTime>.png and also the
	 * waterfall JSON files (wr_ prefix); saveScreenShot writes into a "tp" subfolder of it.
	 */
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"ScreenShots"+File.separator;
	/**
	 * executeCert resolves the configured certificate file name against this directory and refuses
	 * any path that normalizes to somewhere outside it.
	 */
	private static final String CERT_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"Certificates"+File.separator;
	/**
	 * beginStep and shutDown write each step's page source here as
	 * hr_<stepId>_<locId>_<collectionTime>.html.
	 */
	private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"HTMLContent"+File.separator;
	/**
	 * uploadFile ignores the value it is given and always sends one of the fixed fileUpload.*
	 * files from this directory.
	 */
	private static final String UPLOAD_FILE_DIRECTORY=SERVER_DIR + "conf"+File.separator+"ftp-uploads"+File.separator;
	/**
	 * setupFirefox opens this local page right after the browser starts, before it asks the
	 * extension for its own URL.
	 */
	private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "rbm_test.html");
	/**
	 * Seconds. enableOverLayClick falls back to 15 when given a blank string.
	 */
	private int overLayClickTimeout = 15;
	
	public boolean isOverLayClickEnable = true;
	/**
	 * isOverLayClickEnable is assigned before the timeout is parsed, so a non-numeric or null
	 * timeout string throws after the flag has already changed; the empty catch then leaves
	 * overLayClickTimeout at its previous value.
	 */
	public void enableOverLayClick(String isOverLayClickEnable, String overLayClickTimeout) {
		try {
			this.isOverLayClickEnable = Boolean.parseBoolean(isOverLayClickEnable);
			this.overLayClickTimeout = !overLayClickTimeout.trim().isEmpty() ? Integer.parseInt(overLayClickTimeout) : 15;
		} catch (Exception e) {
			
		}
	}
        
    /**
     * Epoch milliseconds taken in setBrowser; ScriptTimeoutChecker and isScriptTimedout measure
     * elapsed play time from it.
     */
    long playStartTime = 0;
    /**
     * Milliseconds, worked out in setBrowser from scriptTimeOut or from the defaults there.
     */
    long playTimeOut = 0; // this will hold the value to timeout.
	/**
	 * Total milliseconds that beginStep actually slept for think time across the whole run;
	 * shutDown posts it as "ctt".
	 */
	long cumulativeThinkTime = 0;
	/**
	 * Total milliseconds spent saving screenshots across the run (beginStep and takeScreenShot);
	 * posted as "cst".
	 */
	long cumulativeScreenshtTime = 0;
	/**
	 * Screenshot time for the step being closed; beginStep writes it to the step and then resets
	 * it to zero.
	 */
	long cumulativeStepScreenshtTime = 0;

	
	
	
	/**
	 * Sum of all pause() durations in milliseconds; posted as "cwt".
	 */
	int cumulativeWaiTime =0;
	public long lastActionStartTime = 0;
	/**
	 * Incremented by beginStep each time it opens a step, so it is 1 after the first step starts.
	 */
	private Integer stepNumber = 0;
	public Integer getStepNumber() {
		return stepNumber;
	}



	/**
	 * Stamps the start of the current action in epoch milliseconds; action methods call it before
	 * doing any work.
	 */
	public void setLastActionTime() {
		lastActionStartTime = System.currentTimeMillis();
	}	
	
	private boolean isWFRRequired=false;
	/**
	 * Boolean.parseBoolean is true only for "true" in any case; null or any other text gives
	 * false, which is how all the string-flag setters in this class behave.
	 */
	public void setWaterFallChart(String isWaterFallChart){
		isWFRRequired = Boolean.parseBoolean(isWaterFallChart);
	}
	
	private boolean isHeadersRequired=false;
		/**
		 * setupFirefox passes this flag to the extension inside the monitorInfo localStorage
		 * entry.
		 */
		public void setHeaders(String isHeadersRequired ){
		this.isHeadersRequired = Boolean.parseBoolean(isHeadersRequired);
	}	

    public boolean isProbe = false; // To check whether the monitor is probe or not
	public Long lastUpdatedTime = null;
    public String encryptionKey; // To store the encryption key.
	/**
	 * Long.parseLong throws on a null or non-numeric timestamp; isProbe has been set by then, so a
	 * bad timestamp leaves isProbe changed but lastUpdatedTime and encryptionKey untouched.
	 * encryptionKey is used to encrypt saved screenshots, page sources and waterfall data.
	 */
	public void setScriptInfo(String isProbe, String lastUpdatedtime, String encryptionKey){
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
		this.encryptionKey = encryptionKey;
	}
		
	
	/**
	 * Static, so it is shared by every instance in the JVM: the last setPacProxyUrl call from any
	 * monitor decides the PAC settings for every later setupFirefox.
	 */
	private static String pacUrl = "";
	private static boolean setPacProxy = false;
	/**
	 * A URL of five characters or fewer, or null, is ignored and the previous static value stays;
	 * a null flag likewise keeps the previous setPacProxy.
	 */
	public void setPacProxyUrl(String pacUrl , String setPacProxy )
	{		
		if (pacUrl!=null && pacUrl.length()>5) {
			RealBrowserDriver.pacUrl = pacUrl.trim();
		}
		if (setPacProxy!=null) {
			RealBrowserDriver.setPacProxy = Boolean.parseBoolean(setPacProxy);
		}
	}
	private String apmHeaderDomains="";
	private String monitorKey="";
	public void setMonitorKeyAndApmDomain( String monitorKey, String apmHeaderDomains ){
		this.monitorKey=monitorKey;
		this.apmHeaderDomains=apmHeaderDomains;
	}

	
	/**
	 * Static start-up statistics shared by all instances: total Firefox start time in
	 * milliseconds, the number of starts, their integer average, and the count of failed driver
	 * creations; shutDown copies them into the last step.
	 */
	public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
	public static int avgFireFoxTime = 0;
    public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime = 0l;
	/**
	 * Created by initDriverObjects on every page load; reads and writes localStorage keys of the
	 * current page, which is how getFirefoxElementProperties and takeScreenshotViaJs exchange data
	 * with the browser extension.
	 */
	public LocalStorageJS ls = null;	
	


	/**
	 * When true, frame searches also accept a frame whose attribute scores at least
	 * dynamicFrameCriteria in getMatchedDyanmicFrame (strictly more than it in selectFrameById).
	 */
	public boolean isDynamicFrameIsOn=false;
	public void setDynamicFrame(String isDynamicFrameIsOn){
		this.isDynamicFrameIsOn=Boolean.parseBoolean(isDynamicFrameIsOn);
		LOG.log(Level.SEVERE, monitorID+" Setting the dynamic Frame is  "+ this.isDynamicFrameIsOn);
	}
	/**
	 * Lets shutDown run its extra waitForPageLoad at most once per instance.
	 */
	private boolean isWaitForPageToLoadRetry=true;

  public boolean doFurtherCheck = true;
	/**
	 * One-shot: setPassword resets it to false after it has used typeKeys once.
	 */
	private boolean isSetPasswordByTypeKeys=false;
	public void setSetPasswordByTypeKeys(String iSpbtk) {
		isSetPasswordByTypeKeys=Boolean.parseBoolean(iSpbtk);
	}
	
	/**
	 * Domain mapped to "user:password"; setupFirefox splits each entry at the first colon and
	 * writes the pair into localStorage.
	 */
	HashMap<String, String> authDetails = new HashMap<String, String>();
	private Proxy proxy = null;
	/**
	 * The same address is used for the HTTP, FTP and SSL proxies. SOCKS credentials are set only
	 * when userName is non-empty; a null userName throws, is caught, and leaves proxy null.
	 * setupFirefox uses the proxy only when PAC mode is off; setupChrome always uses it.
	 */
	public void setProxy(String proxyurl,String userName,String passWord){
		try{
			proxy = new Proxy();
			proxy.setHttpProxy(proxyurl);
			proxy.setFtpProxy(proxyurl);
			proxy.setSslProxy(proxyurl);
			if(!userName.isEmpty()){
				proxy.setSocksUsername(userName);
				proxy.setSocksPassword(passWord);
			}
			LOG.log(Level.SEVERE, monitorID+" setting the proxy is done ");
			
		}catch(Exception e){
			LOG.log(Level.SEVERE, monitorID+" Problem while setting the proxy "+e) ;
			proxy = null;
		}
		
	}
	/**
	 * Side channel written by both waitForElementVisibility overloads; clickElement and
	 * assertTextOrElementByAttributes read it straight after calling the By overload, which
	 * returns nothing.
	 */
	private boolean isElementVisible=false;
	/**
	 * Refreshed by beginStep for every step.
	 */
	public boolean isSkipStep=false;
    /**
     * Scheduled once by setBrowser; shutDown and shutDownForceFully cancel it while it is still
     * pending.
     */
    ScriptTimeoutChecker stc = null; // this will timeout the script at its position




    /**
     * One-shot TimerTask that setBrowser schedules playTimeOut milliseconds after playStartTime.
     * It runs on the Timer's own thread, concurrently with playback, re-checks the elapsed time,
     * and reports a "Script Play Timeout" through scriptStatus rather than quitting the browser
     * itself.
     */
    private class ScriptTimeoutChecker extends TimerTask
    {
        RealBrowserDriver driver = null;
        public ScriptTimeoutChecker(RealBrowserDriver d)
        {
            driver = d;
        }
        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();
            if( (currentTime - driver.playStartTime) >= driver.playTimeOut )
            {
                LOG.log(Level.SEVERE, monitorID + "  Playback timed out for the monitor.");
                // Reports against the raw webDriver, which is set as soon as setBrowser succeeds,
                // rather than the wrapper that exists only after the first page load.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }
	/**
	 * The unwrapped driver from setupFirefox or setupChrome; screenshots, waitForWindow and some
	 * JavaScript calls go through it directly.
	 */
	private WebDriver webDriver;
	/**
	 * Rebuilt by initDriverObjects on every loadPage and navigateTo, and null before the first of
	 * them; most actions go through this wrapper so that scriptStatus, registered on it, sees the
	 * events.
	 */
	protected EventFiringWebDriver driver;
	/**
	 * Used wherever a Selenium 1 style locator such as "id=x" from getLocator is needed (check,
	 * focus, typeKeys, fireEvent, window selection, page source).
	 */
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	protected Actions actions;
	/**
	 * Receives every failure through onException, tracks the current step and action, and is
	 * registered as the event listener of each new driver wrapper.
	 */
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	protected String locId;
	
	/**
	 * One-shot: after clickElement has clicked through JavaScript it resets this to false.
	 */
	private boolean clickViaJs = false;
	
	public void setClickViaJs(String clickViaJs) {
		this.clickViaJs = Boolean.parseBoolean(clickViaJs);
	}

	/**
	 * Changes the implicit wait in seconds; frame searches lower it with this and then restore it
	 * with setDriverMaxTimeOut.
	 */
	public void setDriverTimeoutForFrame(Long frameTimeOut) {
		driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);		
	}
	/**
	 * Boolean.valueOf gives true only for "true"; getAlert sets it back to true whenever no alert
	 * could be read.
	 */
	public  boolean isIgnoreModelDialog = Boolean.TRUE;
	public void setIgnoreModalDialog(String isIgnoreModelDialog ){
		this.isIgnoreModelDialog = Boolean.valueOf(isIgnoreModelDialog);
	}	
	
	/**
	 * beginStep resets pageLoadState to false for every step; when it is still false at shutDown,
	 * one extra waitForPageLoad runs. waitForPageLoad sets pageResponseState once readiness is
	 * reached.
	 */
	public boolean pageLoadState = false;
	public boolean pageResponseState=false;
	public boolean pageRenderStatus=false;

	public HashMap ffData = null;
	
	/**
	 * Part of every screenshot, HTML and waterfall file name, and of the key passed to
	 * RBMUtility.getOtp.
	 */
	protected Long collectionTime;
	public void setLocId(String locId) {
		this.locId=locId;		
	}
	public void setDebugPrint(){
	}
	public void setCollectionTime(String collectionTime) {
		this.collectionTime=Long.parseLong(collectionTime);		
	}
	private Boolean isConsoleErrorsEnabled = Boolean.FALSE;
	
	public void setConsoleErrors(){
		this.isConsoleErrorsEnabled = Boolean.TRUE;
	}
	/**
	 * Milliseconds, compared against 165000 in setBrowser; 0 means that setBrowser applies its own
	 * default.
	 */
	public int scriptTimeOut=0;
	private String scriptId;
	private String scriptFileName;
	
	
	/**
	 * A null or empty value leaves scriptTimeOut at 0; a non-numeric one throws
	 * NumberFormatException to the caller.
	 */
	public void setScriptTimeOut(String scriptTimeOut){
		if((scriptTimeOut==null)|| scriptTimeOut.isEmpty()){
		}else{
			this.scriptTimeOut=Integer.parseInt(scriptTimeOut);
			LOG.log(Level.SEVERE, monitorID+" ScriptTimeOutIs " +this.scriptTimeOut);
		}		
	}
	public void setScriptID(String scriptId){
		this.scriptId=scriptId;
	}
	public void setScriptFileName(String scriptFileName){
		this.scriptFileName=scriptFileName;
	}
	public String monitorID="0";
	private boolean isSeleniumScript;
	private boolean isScreenShotDc;
	
	public void setMonitorID(String id){
		monitorID=id;
	 }
	/**
	 * When true, the *InTestPlay methods take locators from getSeleniumIntelligentPlayCandidates
	 * instead of probing the page with findValidCandidate.
	 */
	public void isSeleniumScript(String isSeleniumScript) {
		this.isSeleniumScript=Boolean.parseBoolean(isSeleniumScript);
		
	}
	/**
	 * When true, beginStep and shutDown save a screenshot and page source for each step, and
	 * together with updateScriptInScreenShotDc it sends every action through startIntelligentPlay.
	 */
	public void setScreenShotDc(String isScreenShotDc){
		this.isScreenShotDc=Boolean.parseBoolean(isScreenShotDc);
	}

	/**
	 * startIntelligentPlay replays click_element_test_play actions only when this is true.
	 */
	public boolean isEditScript=false;
	public void setEditScript(String isEditScript) {
		this.isEditScript =Boolean.parseBoolean(isEditScript);
		
	}
	/**
	 * When true, the first failing content check keeps the page source in htmlContent, which
	 * shutDown posts.
	 */
	private boolean storeHTML;
	
	public void setHTMLContentRequiredStatus(String storeHTML){
		this.storeHTML = Boolean.parseBoolean(storeHTML);
	}

    /**
     * Seconds. Most frame searches set the implicit wait to frameTimeOut - 5 (5 with the default
     * of 10); selectFrameInTestPlay uses the full value.
     */
    private long frameTimeOut = 10;
	public void setFrameTimeOut(String frameTimeOut){
		this.frameTimeOut=Long.parseLong(frameTimeOut);
	}

    /**
     * Only 8301 has a special meaning here: it switches the browser folder to firefoxv83 and makes
     * setupFirefox load the add-on from that folder. setUserAgent also puts this number into the
     * default agent string, so setBrowserVersion must run before setUserAgent for that default to
     * see it.
     */
    private int browserVersion = 1401; // this is to specify the browser version from which we need to trigger rbm.
    private String browserFolderName = "firefoxv63"; // Default will be firefoxv63.
	/**
	 * Passed with monitorID and collectionTime to RBMUtility.getOtp when setText meets the OTP
	 * placeholder.
	 */
	private String secretKey;
	protected boolean storeTroubleScreenShots;
	private boolean captureJSErros;
	/**
	 * Switches action names to their *_test_play forms, raises the default play timeout to 285000
	 * ms, and makes beginStep and failed steps take extra screenshots.
	 */
	private boolean isTestPlayBack;
	/**
	 * A keyword check failure keeps the page source only while this equals 1.
	 */
	protected int currentStatus;
	private String browserType;
	
	public void setBrowserVersion(String browserVersion){
		this.browserVersion=Integer.parseInt(browserVersion);
		if(this.browserVersion==8301){
			this.browserFolderName="firefoxv83";			
		}
	}
	
	public int getBrowserVersion() {
		return this.browserVersion;
	}
	
	public void setSecretKey(String secretKey){
		this.secretKey=secretKey;
		
	}
	public void setTroubleScreenshotRequiredStatus(String storeTroubleScreenShots) {
		this.storeTroubleScreenShots=Boolean.parseBoolean(storeTroubleScreenShots);		
	}
	public void captureJSErrors(String captureJSErros) {
		this.captureJSErros=Boolean.parseBoolean(captureJSErros);		
	}
	public void isTestPlayBack(String isTestPlayBack) {
		this.isTestPlayBack=Boolean.parseBoolean(isTestPlayBack);
		
	}
	
	public void setCurrentStatus(String currentStatus) {
		this.currentStatus=Integer.parseInt(currentStatus);
		
	}

    /**
     * Milliseconds; setThinkTime takes seconds, so "2" becomes 2000.
     */
    private int thinkTime = 1 * 1000;

	public void setThinkTime(String thinkTime){
		this.thinkTime = Integer.parseInt(thinkTime)*1000;
		
	}

    /**
     * -1 means no think period has started; beginThinkTime stamps it once and beginStep consumes
     * and resets it.
     */
    private long thinkStartTime = -1;
	/**
	 * Seconds; initDriverObjects applies it as the page load timeout and waitForPageLoad uses it
	 * when no timeout is given.
	 */
	private int pageLoadTimeout=30;
	public void setPageLoadTimeout(String pageLoadTimeout){
		this.pageLoadTimeout=Integer.parseInt(pageLoadTimeout);
	}

  public String getPageLoadTimeout() {
    return String.valueOf(pageLoadTimeout);
  }
	
	private boolean isGeoLocationEnabled=false;
	
	public void setGeoLocation(String isGeoLocationEnabled){
		this.isGeoLocationEnabled=Boolean.parseBoolean(isGeoLocationEnabled);
	}
	/**
	 * Seconds that waitForWindow polls for a matching window.
	 */
	private int windowLoadTimeout=10;
	public void setWindowLoadTimeout(String windowLoadTimeout){
		this.windowLoadTimeout=Integer.parseInt(windowLoadTimeout);
	}
		
	protected boolean ignorePageLoadTimeout=false;
	public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout){
		this.ignorePageLoadTimeout=Boolean.parseBoolean(ignorePageLoadTimeout);
	}
	/**
	 * Both values are seconds: elementVisibilityTimeout bounds each explicit presence and
	 * visibility wait, and implicitWaitTimeOut is the implicit wait that frame searches and
	 * intelligent play restore afterwards.
	 */
	private Long elementVisibilityTimeout=5l;
	private Long implicitWaitTimeOut=15l;
	/**
	 * Keeps the implicit wait five seconds above the explicit one: "10" gives 10 and 15. A
	 * non-numeric value throws before anything changes.
	 */
	public void setElementTimeOut(String  elementVisibilityTimeout ){		
		this.elementVisibilityTimeout=Long.parseLong(elementVisibilityTimeout);
		implicitWaitTimeOut=this.elementVisibilityTimeout+5;
		LOG.log(Level.SEVERE, monitorID+" Over ridden elementVisibilityTimeout is "+this.elementVisibilityTimeout +"  and  implicitWaitTimeOut is "+implicitWaitTimeOut);
	}
	public long getElementTimeOut(){
		return this.elementVisibilityTimeout;
	}

    /**
     * Only the bare file name is kept; executeCert resolves it against CERT_DIRECTORY.
     */
    private String certFile = ""; // this will hold the cert file to be executed
    private String certPassword = ""; // this will hold the password for the certfile
	
	/**
	 * Paths.getFileName drops any directories, so a path ending in certs/a.p12 keeps only "a.p12".
	 * A null name throws a NullPointerException to the caller.
	 */
	public void setCertDetails(String certFileName,String certPassword){
		Path path = Paths.get(certFileName);
		certFile=path.getFileName().toString();
		this.certPassword=certPassword;
	}
	
	boolean isElementTimeOutChanged=false;
	
	/**
	 * Unlike setElementTimeOut, this makes the explicit and implicit waits equal, for example 8
	 * and 8.
	 */
	public void setImplicitTimeOut(String elementVisibilityTimeout ){
		this.elementVisibilityTimeout=implicitWaitTimeOut=Long.parseLong(elementVisibilityTimeout );
		LOG.log(Level.SEVERE, monitorID+ " Implicit time has been changed "+ implicitWaitTimeOut + " and element time out is "+ elementVisibilityTimeout) ;
	}
	
	/**
	 * Seconds; applied during intelligent play so that probing locators that are absent fails
	 * quickly.
	 */
	private Long miniWaitTimeOut=3l;
	public void setDriverMinimumTimeOut(String miniWaitTimeOut ){
		this.miniWaitTimeOut=Long.parseLong(miniWaitTimeOut);
	}
	/**
	 * Restores the normal implicit wait; failures, such as a driver not yet created, are only
	 * logged.
	 */
	public void setDriverMaxTimeOut(){
		try{	
		driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile setting driverMaxTimeout  " + e.getMessage());
		}
	}
	public void setDriverMiniTimeOut(){
		try{
		driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile setting driverMiniTimeout  " + e.getMessage());
		}
	}
	private String block_domains= "";
	/**
	 * When the cached list is empty it first calls CustomDriver.getInstance(), then it always
	 * reloads block_domains from CustomDriver.getBLOCK_DOMAINS().
	 */
	private void fetchBlockDomains() {
		if(block_domains==null || block_domains.isEmpty())
			CustomDriver.getInstance();
		block_domains=CustomDriver.getBLOCK_DOMAINS();
	}
	private String blockDomains="";
	/**
	 * Merges the per-monitor list with the static one using "|": "a.x" and "b.x" give "a.x|b.x".
	 * With no per-monitor list, the static list gets a fixed set of analytics and ad domains
	 * appended; with both empty the result stays empty. setupFirefox hands the result to the
	 * extension through localStorage.
	 */
	public void setBlockDomains(String blockDomains){
		this.blockDomains=blockDomains;
		//adding static block domains
		fetchBlockDomains();
		if(!blockDomains.isEmpty()) {
			if(!block_domains.isEmpty()) {
				this.blockDomains+="|"+block_domains;
			}
		}else {
			if(!block_domains.isEmpty())
				this.blockDomains=block_domains + "|google-analytics.com|analytics.google.com|googletagmanager.com|googleadservices.com|googlesyndication.com";					
		}
	}
	/**
	 * Runs the script through the current wrapper and discards its return value; any failure is
	 * only logged.
	 */
	public void useJavaScriptToExecuteCommand(String javaScriptCommand){
		try{
			LOG.log(Level.SEVERE, monitorID+ " Executing the JavaScript  "+ javaScriptCommand);
			JavascriptExecutor js = (JavascriptExecutor)driver;
			js.executeScript(javaScriptCommand );
		 }catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile Executing javacript  " + e.getMessage());
		}
	}
	/**
	 * Returns the script result parsed as a long: "42" gives 42, while "3.5", a null result, a
	 * closed session or an error all give -1, so -1 cannot be told apart from a script that really
	 * returns -1.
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
    
    /**
     * Reads the session id of the wrapped RemoteWebDriver; a missing wrapper or a driver of
     * another type throws, which is caught and reported as inactive.
     */
    private boolean isSessionActive(){
    	boolean isActive = false;
        try{
            SessionId sessionID = ((RemoteWebDriver)driver.getWrappedDriver()).getSessionId();
            if(sessionID!=null){
            	isActive= true;
            }
            else{
            	isActive = false;
            }
        }
        catch (Exception e){
            RBMLog.log(monitorID+" Exception while checking Session is Active : "+e.getMessage());
            RBMLog.logError(monitorID+" Exception in isSessionActive() : "+Util.getStackTrace(e));
            isActive = false;
        }
        return isActive;
    }
	/**
	 * Set by startIntelligentPlay when a replacement locator should be written back; shutDown then
	 * passes updateScriptPropsList to RealBrowserUtil.updateRealBrowserScript.
	 */
	private boolean updateScriptFromIntelligentPlay=false;
	/**
	 * One Properties per replaced locator: stepId, failedAction, the failed identifier type and
	 * value, the new identifier as key with its value, and optionally the list of intelligent play
	 * candidates.
	 */
	private ArrayList<Properties> updateScriptPropsList= new ArrayList<Properties>();
	private boolean updateScriptInScreenShotDc=false;
	public void updateIntelligentPlayCandidates(String status) {
		updateScriptInScreenShotDc=Boolean.parseBoolean(status);
		
	}
	/**
	 * Finished steps in playback order; beginStep and shutDown append to it and shutDown posts the
	 * whole list.
	 */
	private ArrayList<TransactionStep> transationSteps= new ArrayList<TransactionStep>();
	/**
	 * Null until the first beginStep; addToStep dereferences it, so an action that runs before a
	 * step has begun throws a NullPointerException, which most action methods catch and report.
	 */
	protected TransactionStep currentStep = null;

  protected boolean playOn = true;
	public void setPlayOn(boolean playOn){
		this.playOn=playOn;
	}
	public boolean getPlayOn(){
		return this.playOn;
	}
	/**
	 * Set after the browser quits; shutDown returns at once when it is true, so a second shutDown
	 * does nothing.
	 */
	public boolean stopped=false;
	private boolean retryAction=false;
	/**
	 * True while startIntelligentPlay runs; action methods then reuse the current StepAction
	 * instead of adding another, and findValidCandidate returns at the first visible locator
	 * unless the script is being updated.
	 */
	private boolean isIntelligentPlay=false;

	// Tries id, name, link text, css and xpath in turn; the first visible element becomes the candidate
	// and every visible locator is collected into the intelligent play candidate list.
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link,
			boolean updateScriptInScreenShotDc) {
		try {
			// Holds "identifier", "value", the located WebElement under "webelement" and, at the
			// end, the "intelligentPlayCandidates" list.
			Properties candidateProps = new Properties();
			// The first visible locator in the order id, name, link text, css, xpath becomes the
			// candidate; later visible locators only add to the candidate list.
			boolean smartPlayCandidatePicked = false;
			// The list starts and ends with the separator, for example
			// "#SEP#id=a#SEP#name=b#SEP#". A null locator argument throws on .length() and ends in
			// the outer catch, which returns null.
			StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
			if (id.length() > 0) {
				try {
					By by = getIdentifier("id", id);
					// checkForElementPresence checks findElements first, so a missing element
					// costs only the implicit wait and yields null instead of an exception.
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - id - " + id + " : failed");
					} else if (waitForElementVisibility(webElement)) {
						smartPlayCandidatePicked = true;
						candidateProps.put("identifier", "id");
						candidateProps.put("value", id);
						candidateProps.put("webelement", webElement);
						// During plain intelligent play the first visible id is returned at once;
						// otherwise probing goes on so that every visible locator is collected.
						if (!isIntelligentPlay || updateScriptInScreenShotDc)
							intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
						else
							return candidateProps;
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
				}
			}
			if (name.length() > 0) {
				try {
					By by = getIdentifier("name", name);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - name - " + name + " : failed");
					} else {
						// A hidden name that matches several elements is only logged; unlike
						// xpath, it gets no indexed retry.
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "name");
								candidateProps.put("value", name);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							} else if (driver.findElements(by).size() > 1)
								LOG.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
						}
						// Visible names are listed even when an earlier locator was already
						// chosen, so the candidate list can name several working locators.
						if (VisiblityStatus)
							intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
				}
			}
			if (link.length() > 0) {
				try {
					By by = getIdentifier("linktext", link);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - linktext - " + link + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "linktext");
								candidateProps.put("value", link);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							} else if (driver.findElements(by).size() > 1)
								LOG.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
						}
						if (VisiblityStatus)
							intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE,
							monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
				}
			}
			// css is probed after link text here, whereas getFirstAvailableCandidate tries css
			// before link text.
			if (css.length() > 0) {
				try {
					By by = getIdentifier("css", css);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - css - " + css + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "css");
								candidateProps.put("value", css);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc)
									return candidateProps;
							}
						}
						if (VisiblityStatus)
							intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")"
							+ e);
				}
			}
			if (xpath.length() > 0) {
				// Several alternatives can be packed into one field, each optionally prefixed with
				// "xpath=": "#XPATH#xpath=//a#XPATH#//b" splits into "", "xpath=//a" and "//b";
				// the empty piece is skipped and the prefix is stripped, leaving "//a".
				String[] xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				// Hidden xpaths that matched more than one element, each with its match count,
				// kept for an indexed retry by findPreciseXPath.
				HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						if (xPath.indexOf("xpath=") != -1)
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						try {
							By by = getIdentifier("xpath", xPath);
							WebElement webElement = checkForElementPresence(by);
							if (webElement == null) {
								LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - xpath - " + xPath + " : failed");
							} else {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
								if (!smartPlayCandidatePicked) {
									if (VisiblityStatus) {
										smartPlayCandidatePicked = true;
										candidateProps.put("identifier", "xpath");
										candidateProps.put("value", xPath);
										candidateProps.put("webelement", webElement);
										if (isIntelligentPlay && !updateScriptInScreenShotDc)
											return candidateProps;
									} else if (driver.findElements(by).size() > 1) {
										LOG.log(Level.SEVERE, monitorID
												+ " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
										preciseXpaths.put(xPath, driver.findElements(by).size());
									}
								}
								if (VisiblityStatus)
									intelligentXPath.append(xPath).append("#XPATH#");
							}
						} catch (Exception e) {
							LOG.log(Level.SEVERE,
									monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")"
											+ e);
						}
					}
				}
				// The indexed retry runs only when no locator at all was visible.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						if (candidateProps.containsKey("intelligentXPath")) {
							// Indexed xpaths that findPreciseXPath found displayed are merged into
							// the visible xpath list, and the helper key is removed so it does not
							// leak to callers.
							intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
							candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc)
							return candidateProps;
					}
				}
				// All visible xpaths go into one entry, for example
				// "xpath=//a#XPATH#//b[2]#XPATH##SEP#".
				if (intelligentXPath.toString().length() > 0)
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
			}
			// Null tells the *InTestPlay callers to fall back to getFirstAvailableCandidate and
			// report a NoSuchElementException.
			if (!smartPlayCandidatePicked)
				return null;
			// The regex collapses any run of repeated "#XPATH#" into one, so "#XPATH##XPATH#"
			// becomes "#XPATH#".
			candidateProps.put("intelligentPlayCandidates",
					intelligentPlayCandidates.toString().replaceAll("(#XPATH#)\\1+", "#XPATH#"));
			return candidateProps;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}

	// For xpaths matching several elements, tries the indexed forms [2]..[n] and keeps the first displayed one.
	private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
		Properties candidateProps = new Properties();
		StringBuffer intelligentXPath = new StringBuffer();
		Iterator<String> it;
		Set<String> set = xpaths.keySet();
		for (it = set.iterator(); it.hasNext();) {
			String xpath = it.next().toString();
			LOG.log(Level.SEVERE, monitorID + " Find Precise XPATH for " + xpath);
			// The count recorded by findValidCandidate from findElements.
			int size = xpaths.get(xpath);
			// Starting at 1 tries the forms [2] through [size]; with size 3, "//a" is tried as
			// "//a[2]" and "//a[3]". The predicate binds to the last location step, so
			// "//div/a[2]" means an a that is the second a child of its parent, not the second
			// match in the document.
			for (int i = 1; i < size; i++) {
				String newXPath = xpath + "[" + (i + 1) + "]";
				By by = getIdentifier("xpath", newXPath);
				WebElement webElement = checkForElementPresence(by);
				if (webElement == null)
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
				else if (webElement.isDisplayed()) {
					// HashMap iteration order is unspecified, so when several xpaths qualify,
					// which one supplies the candidate does not follow script order; each xpath
					// contributes at most its first displayed index because of the break.
					if (!candidateProps.containsKey("webelement")) {
						candidateProps.put("identifier", "xpath");
						candidateProps.put("value", newXPath);
						candidateProps.put("webelement", webElement);
					}
					intelligentXPath.append(newXPath).append("#XPATH#");
					break;
				}
			}
		}
		// Returned under a separate key so that findValidCandidate can merge these into its own
		// xpath list.
		if (intelligentXPath.length() > 0)
			candidateProps.put("intelligentXPath", intelligentXPath.toString());
		return candidateProps;
	}

	/**
	 * Picks the first non-blank locator in the order id, name, css, link text, title, index,
	 * xpath, without touching the page; for xpath it takes the first non-blank piece between
	 * "#XPATH#" separators. If every argument is blank or null, the result is empty, so callers
	 * build "null=null" as the candidate. It returns null only when something throws.
	 */
	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link, String title,
			String index) {
		try {
			Properties firstAvailableCandidate = new Properties();
			if (id != null && id.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "id");
				firstAvailableCandidate.put("value", id);
			} else if (name != null && name.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "name");
				firstAvailableCandidate.put("value", name);
			} else if (css != null && css.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "css");
				firstAvailableCandidate.put("value", css);
			} else if (link != null && link.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "linktext");
				firstAvailableCandidate.put("value", link);
			} else if (title != null && title.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "title");
				firstAvailableCandidate.put("value", title);
			} else if (index != null && index.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "index");
				firstAvailableCandidate.put("value", index);
			} else if (xpath != null && xpath.trim().length() > 0) {
				String[] xpaths = xpath.split("#XPATH#");
				for (String availableXpath : xpaths) {
					if (availableXpath.trim().length() > 0) {
						firstAvailableCandidate.put("identifier", "xpath");
						firstAvailableCandidate.put("value", availableXpath);
						break;
					}
				}
			}
			return firstAvailableCandidate;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Records an action on the current step without performing it; the *InTestPlay methods use it
	 * to attach the failed locator to the step before reporting the failure.
	 */
	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
		StepAction action = null;
		action = new StepAction(actionName, identifier, value);
		action.setDisplayName(displayName);
		addToStep(action);
	}

	/**
	 * Unlike findValidCandidate, this lists every non-empty locator without checking the page, in
	 * the order id, name, link text, css, xpath, title, index; the xpath field is kept whole,
	 * separators included, and then repeated separators are collapsed. All arguments empty gives
	 * just "#SEP#".
	 */
	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link, String title,
			String index) {
		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
		try {
			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
			}
			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
			}
			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
			}
			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
			}
			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
			}
			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
			}
			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
		}
		return intelligentPlayCandidates.toString().replaceAll("(#XPATH#)\\1+", "#XPATH#");
	}

	/**
	 * Test-play entry point: it resolves a locator, stores the chosen candidate and the candidate
	 * list on currentStep, then delegates to clickElement with an empty list so that clickElement
	 * adds its own StepAction. When nothing is visible, it records the first available locator
	 * with a failed action and reports a NoSuchElementException instead.
	 */
	public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			// For a Selenium script the first non-empty locator is used without any visibility
			// check, together with the alternatives the extension reports for it.
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				// clickElement adds a StepAction named click_element_test_play when isTestPlayBack
				// is set, so the step shows the chosen locator rather than the recorded one.
				clickElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * Same flow as clickElementInTestPlay, ending in doubleClickElement; a failure is recorded
	 * under "double_click".
	 */
	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				doubleClickElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("double_click", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * Sequence number of the last mouseOverInTestPlay call.
	 */
	public int moverseqno = 0;

	/**
	 * Same flow as the other test-play methods, but it delegates to mouseOver, which swallows its
	 * own failures, so only a locator that cannot be resolved at all is reported.
	 */
	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		moverseqno = seqNo;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				mouseOver(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		} finally {
			removeFromStep(action);
		}
	}

	/**
	 * Same flow as clickElementInTestPlay, ending in showContextMenu.
	 */
	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		@SuppressWarnings("unused")
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript)
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			else
				candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				showContextMenu(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep
						.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("context_menu", displayName, identifier, value);


				LOG.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Sets the text to the given input element..</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param text given text
	 * @param displayName to display in the hints
	 */
	public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		// Starts the think-time clock only if no think period is already running; beginStep
		// consumes it.
		beginThinkTime();
		setLastActionTime();
		// Boolean.getBoolean reads the system property "isAPM"; in that mode the text goes through
		// RealBrowserUtil.checkFunction before it is typed.
		if (Boolean.getBoolean("isAPM")) {
			LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text);
			text = RealBrowserUtil.checkFunction(text);
			LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text + " : Success");
		}
		StepAction action = null;
		try {
			// Outside intelligent play a new StepAction is added; inside it, the action that
			// startIntelligentPlay is retrying is reused, so a retried step still records one
			// action.
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_text_test_play" : "set_text";
				action = new StepAction(actionName, identifier, value, text);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
				// In screenshot DC with script updating, locating is handed to
				// startIntelligentPlay, which calls back into setText with isIntelligentPlay true
				// and the text taken from the recorded action.
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);
			WebElement element = null;
			// Waits up to elementVisibilityTimeout seconds for the element to exist; the
			// visibility wait that follows only logs and sets isElementVisible, so typing is still
			// attempted on a hidden element.
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			// Typing into a file input is skipped and only logged.
			if (!checkFileType(element)) {
				
				// This placeholder text, which setOtpAndSubmit passes in, is replaced by a freshly
				// generated one-time password.
				if (text.contains("setOtpForTransaction")) {
					LOG.log(Level.SEVERE, monitorID + " going to get the OTP for the transaction - text before OTP call " + text);
					text = RBMUtility.getOtp(LOG, monitorID + "_" + collectionTime, secretKey);
					LOG.log(Level.SEVERE, monitorID + " otp for the transaction is received");
				}
				
				// clear() and Ctrl+A both empty the field before typing, TAB moves focus away
				// afterwards, and fireEvent then adds a separate "fireEvent" StepAction, so
				// scriptStatus's current action is the change event from here on.
				element.clear();
				element.sendKeys(Keys.chord(Keys.CONTROL,"a"));
				element.sendKeys(text);
				element.sendKeys(Keys.TAB);
				fireEvent(identifier, value, "change", displayName);
				LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value + " : Success");
			} else {
				LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value + " : its file type so cant enter the value");
			}
			// Records "otpl" as the previous action, as the other typing and clicking actions do;
			// loadPage and navigateTo record their own names.
			this.setPreviousAction("otpl");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setText of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}
	
	private boolean isSetPassWordByJS = false;
	
	public void setPassWordByJS(String isSetPassWordByJS){
		try{
			this.isSetPassWordByJS = Boolean.parseBoolean(isSetPassWordByJS);
			LOG.log(Level.SEVERE, monitorID + " setting the value by JS " + isSetPassWordByJS);
		} catch(Exception e){
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setPassword by JS " + e.getMessage());
		}
	}
	
	/**
	 * <p>Sets the password in the given password field.</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param password given password
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
		// Follows setText's structure, except for how the password is decrypted and typed.
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction action = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_password_test_play" : "set_password";
				action = new StepAction(actionName, identifier, value, password);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);

			// Kept so that a failed decryption can fall back to the text exactly as received.
			String pwd = password; // assigning old value to pwd

			try {
				// Decrypts with a fixed DES key; an exception or a null result falls back to the
				// received text, so both encrypted and plain passwords are accepted.
				Encrypter encrypter = new Encrypter("DES", "<DES_KEY>");
				password = encrypter.decrypt(password);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, monitorID + " exception while decrypting the password, going to use the received text - " + e.getMessage());
				password = pwd; // assigning the old value to password
			}

			if (password == null) {
				LOG.log(Level.SEVERE, monitorID + " password is null going to assign older value  ");
				password = pwd;
			}

			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			// Three typing modes: sendKeys by default, JavaScript setAttribute when
			// isSetPassWordByJS is set, and Selenium typeKeys when isSetPasswordByTypeKeys is set,
			// with the JavaScript mode winning if both flags are set.
			if (!isSetPasswordByTypeKeys && !isSetPassWordByJS) {
				element = driver.findElement(by);
				waitForElementVisibility(by);
				element.clear();
				element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
				element.sendKeys(password);
				element.sendKeys(Keys.TAB);
				fireEvent(identifier, value, "change", displayName);
				LOG.log(Level.SEVERE, monitorID + " setText by sendKeys - " + identifier + " - " + value + " : Success");
			} else if(isSetPassWordByJS){
				element = driver.findElement(by);
				JavascriptExecutor jse = (JavascriptExecutor) webDriver;
				// Sets the value attribute through the raw webDriver; no key, input or change
				// events are fired.
				jse.executeScript("arguments[0].setAttribute('value', arguments[1])", element, password);
				LOG.log(Level.SEVERE, monitorID + " setPassWord By JS - " + identifier + " - " + value + " : Success");
			}else {
				// Falls back to Selenium's typeKeys for the password field.
				webDriverBackedSelenium.typeKeys(getLocator(identifier, value), password);
				LOG.log(Level.SEVERE, monitorID + " using typeKeys for password field ");
				// typeKeys mode is one-shot; later passwords go back to sendKeys unless the flag
				// is set again.
				isSetPasswordByTypeKeys = false;
			}
			this.setPreviousAction("otpl");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setPassword of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Selects an item from a dropdown.</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param type locator type of the drop down element. It can be index, value or text.
	 * @param typeVal locator value of the drop down element
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {
		// Unlike setText, this does not stamp lastActionStartTime, and it records the option to
		// pick only in the fields that intelligent play replays.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction action = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "select_item_test_play" : "select_item";
				// Saved so that startIntelligentPlay can replay the same choice with a replacement
				// locator.
				intelligentPlayItemType = type;
				intelligentPlayItemValue = typeVal;
				action = new StepAction(actionName, identifier, value);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);
			
			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			// "index" is zero-based, as in Select.selectByIndex; a non-numeric index throws and is
			// reported, and any type other than index, value or text selects nothing without
			// error.
			if (type.equals("index")) {
				int index = Integer.parseInt(typeVal);
				new Select(element).selectByIndex(index);
			} else if (type.equals("value")) {
				new Select(element).selectByValue(typeVal);
			} else if (type.equals("text")) {
				new Select(element).selectByVisibleText(typeVal);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Unselects all the selected options in a multi-select list.</p>
	 * 
	 * @param identifier locator type of the multi-select element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the multi-select element.
	 * @param displayName to display in the hints
	 */
	public void clearSelection(String identifier, String value, String displayName) {
		// An absent element is not an error here: the selection is simply left alone.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction action = null;
		try {
			// After a failure whose action asks for a retry, the finally block calls this method
			// again with retryAction set, and that call reuses the existing StepAction instead of
			// adding a second one.
			if (!retryAction) {
				action = new StepAction("clear_selection", identifier, value);
				action.setDisplayName(displayName);
				this.addToStep(action);
			} else {
				retryAction = false;
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				element = driver.findElement(by);
				waitForElementVisibility(by);
				// Select.deselectAll throws UnsupportedOperationException on a single-choice
				// select, which is then reported.
				new Select(element).deselectAll();
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			// Retries go on for as long as the current action still reports isRetryRequired after
			// each attempt.
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				clearSelection(identifier, value, displayName);
			}
		}
	}

	/**
	 * <p>Double-click an element<p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		// Same locate, wait and act structure as setText, performed through Actions.doubleClick.
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);

			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			// Actions queues the double click and perform() sends it; the Actions object is shared
			// and was built by initDriverObjects.
			actions.doubleClick(element);
			actions.perform();
			
			LOG.log(Level.SEVERE, monitorID + " doubleClickElement - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while doubleClick of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Simulates a user hovering a mouse over the specified element.</p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		// Failures here are never reported: an absent element skips the hover but still logs
		// success, and any exception is swallowed.
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "mouse_over_test_play" : "mouseOver";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);

			WebElement element = null;
			if (waitForElementPresence(by)) {
				element = driver.findElement(by);
				waitForElementVisibility(by);

				actions.moveToElement(element).build().perform();
			}
			LOG.log(Level.SEVERE, monitorID + " mouseOver - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			// hover failures are ignored
		}
	}

	/**
	 * <p>Simulates opening the context menu of an element.</p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void showContextMenu(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		// Same structure as doubleClickElement, with a context click.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);
			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			} 
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			actions.contextClick(element);
			actions.perform();
			
			LOG.log(Level.SEVERE, monitorID + " showContextMenu - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while showContextMenu of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Checks the checkbox.</p>
	 * 
	 * @param locatorType locator type of the checkbox element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the checkbox element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void checkElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		// Checks the checkbox through WebDriverBackedSelenium with a Selenium 1 locator; apart
		// from the implicit wait, there is no explicit presence wait here.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "check_element_test_play" : "checkElement";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			// getLocator turns the type and value into a prefixed locator, for example "id" and
			// "agree" become "id=agree".
			locator = getLocator(locatorType, locator);
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.check(locator);
			LOG.log(Level.SEVERE, monitorID + " checkElement locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while checkElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Uncheck the checkbox.</p>
	 * 
	 * @param locatorType locator type of the checkbox element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the checkbox element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void uncheckElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		// Mirror of checkElement that clears the checkbox instead.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "uncheck_element_test_play" : "uncheckElement";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			locator = getLocator(locatorType, locator);
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.uncheck(locator);
			LOG.log(Level.SEVERE, monitorID + " uncheckElement locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while unCheckElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Move the focus to an element and makes it as active element</p>
	 * 
	 * @param locatorType locator type of the focus element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the focus element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void focus(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		// Moves focus through WebDriverBackedSelenium with the same prefixed-locator conversion as
		// checkElement.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "focus_test_play" : "focus";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			locator = this.getLocator(locatorType, locator);
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.focus(locator);
			LOG.log(Level.SEVERE, monitorID + " focus locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while focus of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Simulates the given JS event on an element.</p>
	 * 
	 * @param locatorType locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the element
	 * @param event event type
	 * @param displayName to display in the hints
	 */
	public void fireEvent(String locatorType, String locator, String event, String displayName) {
		// Called by setText and setPassword after typing, so each of those records a "fireEvent"
		// action as well; it uses the same self-retry as clearSelection.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!retryAction) {
				stepAction = new StepAction("fireEvent", locatorType, locator, event);
				stepAction.setDisplayName(displayName);
				addToStep(stepAction);
			} else {
				retryAction = false;
				stepAction = scriptStatus.getCurrentAction();
			}
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			// The event name is passed straight to Selenium's fireEvent, for example "change".
			webDriverBackedSelenium.fireEvent(getLocator(locatorType, locator), event);
			LOG.log(Level.SEVERE, monitorID + " fireEvent locatorType  = " + locator + ", event = " + event + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while fireEvent of " + event + "with " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				fireEvent(locatorType, locator, event, displayName);
			}
		}
	}

	/**
	 * <p>Simulates user typing into the given element.</p>
	 * 
	 * @param locatorType locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the element
	 * @param values to type in the element
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates) {
		// Defaults isUseType to "false", so plain typeKeys calls simulate keystrokes instead of
		// replacing the value.
		typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
	}
	private DesiredCapabilities desiredCapabilities=null;
	
	/**
	 * One-shot: assertConfirmation resets it to true in its finally block.
	 */
	private boolean acceptNextAlert = true;
	/**
	 * Consumed by the next assertPrompt, which clears it afterwards.
	 */
	private String textForNextPrompt = "";
	/**
	 * JSON array of captured JavaScript errors, filled by shutDown and posted with the results.
	 */
	private String jsErrors=null;
	//window actions
	private String mainWindowHandle="";
  /**
   * Percentage threshold compared with getMatchedDyanmicFrame scores.
   */
  public int dynamicFrameCriteria = 90;

    /**
     * True while selectFrameOrWindowInTestPlay runs; selectWindowInTestPlay and
     * selectFrameInTestPlay then skip their own failure reports so that the caller reports one
     * combined failure.
     */
    public Boolean setFrameOrWindow = false;
  /**
   * Set by whichever frame or window attempt succeeds, and read by selectFrameOrWindowInTestPlay
   * to stop retrying.
   */
  Boolean setFrameOrWindowSuccess = false;
    
    /**
     * Tries a window and a frame in turn for a recorded switch, reporting a single failure when
     * neither is found.
     */
    public void selectFrameOrWindowInTestPlay(String id, String name, String title, String index, String src, String frameWindowIdentifier) {
            setFrameOrWindow = true;
            String identifier = "";
            String value = "";

            // id, name, src and title must be non-null because trim() runs outside the try; the
            // identifier chosen here (id, then name, src, title, else index) is used only in the
            // failure report.
            if (!id.trim().isEmpty()) {
                identifier = "id";
                value = id;
            } else if (!name.trim().isEmpty()) {
                identifier = "name";
                value = name;
            } else if (!src.trim().isEmpty()) {
                identifier = "src";
                value = src;
            } else if (!title.trim().isEmpty()) {
                identifier = "title";
                value = title;
            } else {
                identifier = "index";
                value = index;
            }

            String frameWindowIdentifier_local = frameWindowIdentifier;

            // Two attempts, alternating by kind: "window" tries the window first and then the
            // frame, and any other value tries the frame first. matches() compares the whole
            // string, so only exactly "window" starts with the window.
            for (int count = 0; count < 2; count++) {
                    if(setFrameOrWindowSuccess) { // Value will change in another function.
                        break;
                    }
                    
                    LOG.log(Level.SEVERE, monitorID + " goint to select  " + frameWindowIdentifier_local + " count is " + count + " and identifier is " + identifier + "==> " + value);
                    if (frameWindowIdentifier_local.matches("window")) {
                            frameWindowIdentifier_local = "frame";
                            selectWindowInTestPlay(name, title, index);

                    } else {
                            frameWindowIdentifier_local = "window";
                            selectFrameInTestPlay(id, name, src, index);
                    }
            }


            try {
                    if (!setFrameOrWindowSuccess)
                    {
                            LOG.log(Level.SEVERE, monitorID + " none of the frame or window presnet, going to throw exception with identifier " + identifier + "==> " + value);

                            // Names the failed action after the requested kind, for example
                            // "select_frame_test_play".
                            StepAction action = new StepAction("select_" + frameWindowIdentifier + "_test_play", identifier, value);
                            addToStep(action);
                            currentStep.setCandidate(identifier + "=" + value);
                            currentStep.setFWCandidate(frameWindowIdentifier);

                            if (frameWindowIdentifier.equals("window")) {
                                scriptStatus.onException(new NoSuchWindowException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                            } else {
                                scriptStatus.onException(new NoSuchFrameException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                            }

                    }
            } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  exception while reporting the exception to sccript status  " + e.getMessage());
            }
            finally
            {
                    // Both flags are reset, even after an exception, so the next call starts
                    // clean.
                    setFrameOrWindowSuccess = false;
                    setFrameOrWindow = false;
            }
    }

        

    /**
     * Switches to the recorded window, adding a select_window_test_play action for whichever
     * identifier worked.
     */
    public void selectWindowInTestPlay(String name, String title, String index) {

        if (!playOn) {
            return;
        }
        setLastActionTime();
        // Cleared first so that a combined caller sees only this attempt's outcome.
        setFrameOrWindowSuccess = false;
        try
        {
            // "mainwindow" and "content" go straight back to the remembered main handle without
            // waiting for any window.
            if(name!=null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content") )) { 
                setFrameOrWindowSuccess = true;
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("window");
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(mainWindowHandle);
                LOG.log(Level.SEVERE, monitorID + " Setting content Window Success");
                return;
            }
            // waitForWindow polls for up to windowLoadTimeout seconds and leaves
            // windowIdentidentifiers filled, which the branches below store as the candidate list.
            if (waitForWindow(name, title, index)) {
                            LOG.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
                            if (mainWindowHandle.equals("") || mainWindowHandle.equals("23")) 
                            {
                                mainWindowHandle = driver.getWindowHandle();
                                LOG.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle);
                            }
                            
                            // Title is tried before name, and name before index.
                            if (title != null && (!title.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title))
                            {
                                    setFrameOrWindowSuccess = true;
                                    StepAction action = new StepAction("select_window_test_play", "title", title);
                                    addToStep(action);
                                    currentStep.setCandidate("title=" + title);
                                    currentStep.setFWCandidate("window");
                                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                    webDriverBackedSelenium.selectWindow("title=" + title);

                                    LOG.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
                                    return;
                            }
                            if (name!=null && (!name.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                                
                                setFrameOrWindowSuccess = true;
                                StepAction action = new StepAction("select_window_test_play", "name", name);
                                addToStep(action);
                                currentStep.setCandidate("name=" + name);
                                currentStep.setFWCandidate("window");
                                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                webDriverBackedSelenium.selectWindow("name=" + name);
                                LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
                                return;
                            }

                            if (index != null && (!index.isEmpty())) {
                                LOG.log(Level.SEVERE, monitorID + " Checking the Window index " + index);
                                String handle="";
                                boolean found = false;
                                Set<String> handleSet = driver.getWindowHandles();
                                Iterator<String> it = handleSet.iterator();

                                // A handle Set is iterated in the order the driver returns it; "0"
                                // or a negative index also lands on the first handle, because the
                                // decremented counter is already at or below zero there.
                                int counter = Integer.parseInt(index);

                                // The index is 1-based; a missing window skips the selection
                                while (it.hasNext()) {
                                    handle = it.next();
                                    if (--counter <= 0) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    setFrameOrWindowSuccess = true;
                                    StepAction action = new StepAction("select_window_test_play", "index", index);
                                    addToStep(action);
                                    currentStep.setCandidate("index=" + index);
                                    currentStep.setFWCandidate("window");
                                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                    driver.switchTo().window(handle);

                                    LOG.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
                                }
                            } 
                }
                    else
                    {
                            // Reports using the first non-empty of name, title, index.
                            Properties identifierProps = getFirstAvailableCandidate(null,name,null,null,null,title,index);

                            LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");

                            // Inside the combined call, the failure is left to
                            // selectFrameOrWindowInTestPlay.
                            if (!setFrameOrWindow)
                            {
                                    StepAction action = new StepAction("select_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value") );
                                    addToStep(action);
                                    currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                                    currentStep.setIntelligentPlayCandidates("");

                                    scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
                            }

                            LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");

                            return;
                    }
                    // Reached when waitForWindow succeeded but no branch switched. The label
                    // splits at "=", so "name =w" becomes the identifier "name " and the value
                    // "w".
                    if (!setFrameOrWindowSuccess) {
                        String idvalue;
                        if (name != null && !name.isEmpty()) {
                            idvalue = "name =" + name;
                        } else if (title != null && !title.isEmpty()) {
                            idvalue = "title =" + title;
                        } else {
                            idvalue = "index =" + index;
                        }
                        if (!setFrameOrWindow) {
                            StepAction action = new StepAction("select_window_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
                            addToStep(action);
                            currentStep.setCandidate(idvalue);
                            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + idvalue), driver);
                        }
                    }
                } catch (Exception e) {
                    // An exception is reported only while running inside the combined call; a
                    // standalone call just logs it.
                    LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
                    setFrameOrWindowSuccess = false;
                        if (setFrameOrWindow) {
                                    scriptStatus.onException(e, driver);
                        }
                }

    }

    
    

    /**
     * Closes the recorded window, trying title, then index, then name, and always returns to
     * mainWindowHandle afterwards.
     */
    public void closeWindowInTestPlay(String name, String title, String index) {

        if (!playOn) {
            return;
        }

        try {
            if (title != null && (!title.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
                currentStep.setCandidate("title=" + title);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                StepAction action = new StepAction("close_window_test_play", "title", title);
                addToStep(action);
                webDriverBackedSelenium.selectWindow("title=" + title);
                driver.close();
                driver.switchTo().window(mainWindowHandle);

                LOG.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
                return;
            }

            if (index != null && (!index.isEmpty())) {
                String handle="";
                boolean found = false;
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();

                // Same handle walk as selectWindowInTestPlay: "2" closes the second handle in
                // iteration order.
                int counter = Integer.parseInt(index);

                // The index is 1-based; a missing window falls through to the name check
                while (it.hasNext()) {
                    handle = it.next();
                    if (--counter <= 0) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    StepAction action = new StepAction("close_window_test_play", "index", index);
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setFWCandidate("");
                    currentStep.setIntelligentPlayCandidates("");

                    driver.switchTo().window(handle);
                    driver.close();
                    driver.switchTo().window(mainWindowHandle);

                    LOG.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
                    return;
                }
            }

            // The main window names "mainwindow" and "content" are never closed through this name
            // branch.
            if (name != null && (!name.isEmpty()) && !name.equals("mainwindow") && !name.equals("content") && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {

                StepAction action = new StepAction("close_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                webDriverBackedSelenium.selectWindow("name=" + name);
                driver.close();
                driver.switchTo().window(mainWindowHandle);

                LOG.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
                return;
            }

            // Nothing matched: the failure is recorded against the first non-empty of name, title,
            // index and reported.
            Properties identifierProps = getFirstAvailableCandidate(null,name,null,null,null,title,index);

            StepAction action = new StepAction("close_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
            addToStep(action);
            currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
            currentStep.setFWCandidate("");
            currentStep.setIntelligentPlayCandidates("");
            LOG.log(Level.SEVERE, monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");

            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }

    }


    

    /**
     * Compares the browser's current URL with an expected one and either stops playback or marks
     * the step as in trouble.
     */
    public void assertLocation(String url, String continueOnFailure, String partialCheck) {

        if (!playOn) {
            return;
        }

        try {
            // With partialCheck false the URLs must be equal after trimming; with true the current
            // URL only has to contain the expected one.
            boolean isPartialCheck = Boolean.parseBoolean(partialCheck);
            StepAction stepAction = new StepAction("Assert Location", url);
            addToStep(stepAction);

            stepAction.start();

            String currentUrl = StringUtils.stripEnd(driver.getCurrentUrl(), "/");

            url = StringUtils.stripEnd(url, "/");

            LOG.log(Level.SEVERE, monitorID + " Location URL match for: " + url + ":Found :" + currentUrl);

            // Exact mode with "h/p" expected and "h/p/q" found fails; partial mode with the same
            // pair passes because "h/p/q" contains "h/p".
            if ((!isPartialCheck && !currentUrl.equals(url)) || !currentUrl.contains(url)) {
                stepAction.end();
                // Remembers the failing step; the found and expected URLs also accumulate as
                // ";"-separated lists that shutDown posts in urlCheckProps.
                urlCheckFailedStep = currentStep.getStepId();
                locationString = currentUrl;
                assertedString = url;
                foundUrlString = foundUrlString + currentUrl + ";";
                assertUrlString = assertUrlString + url + ";";

                if (storeTroubleScreenShots) {
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                    RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
                    currentStep.setScreenShotPresence(true);
                    LOG.log(Level.SEVERE, monitorID + "Taking locationCheck screenshot");
                }

                // continueOnFailure false sets status 0 and ends playback; true sets status 2 and
                // carries on.
                if (!Boolean.parseBoolean(continueOnFailure)) {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    currentStep.setUrlToBepresentStatus(0);
                    LOG.log(Level.SEVERE, monitorID + " Location Assertion Failed, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                    //shut down the playback if assertion fails; default behaviour
                    isShutDownFromScriptStatus = true; 
                    shutDown();
                } else //URL trouble settings
                {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    currentStep.setUrlToBepresentStatus(2);
                    LOG.log(Level.SEVERE, monitorID + " Location Assertion trouble, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                }

            }
            stepAction.end();
        } catch (Exception e) {
            // Restores the implicit wait; a failure of the check itself is only logged.
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while assert_location " + url + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
        }
    }

    public void unImplemented() {
    }

  /**
   * Same test-play flow as clickElementInTestPlay, ending in checkElement.
   */
  public void checkInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        checkElement(identifier, value, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("check_element", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow as checkInTestPlay, except that a failure adds no action to the step before it is
   * reported.
   */
  public void uncheckInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        uncheckElement(identifier, value, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        LOG.log(Level.SEVERE,
            monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow, ending in focus; like uncheckInTestPlay, a failure adds no action before reporting.
   */
  public void focusInTestPlay(String id, String name, String css, String xpath, String link,
      String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("focus", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep.setIntelligentPlayCandidates(
            candidateProps.getProperty("intelligentPlayCandidates"));

        focus(identifier, value, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        LOG.log(Level.SEVERE,
            monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow, passing the option type and value through to selectItem.
   */
  public void selectItemInTestPlay(String id, String name, String css, String xpath, String link,
      String type, String typeVal, String displayName) {
    if (!playOn) {
      return;
    }

    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        selectItem(identifier, value, type, typeVal, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("select_item", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow, ending in setText with the recorded text.
   */
  public void setTextInTestPlay(String id, String name, String css, String xpath, String link,
      String text, String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for setText test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        setText(identifier, value, text, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("set_text", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Same flow, ending in the five-argument typeKeys, so the keys are sent as keystrokes.
   */
  public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link,
      String keys, String displayName) {
    if (!playOn) {
      return;
    }

    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        typeKeys(identifier, value, keys, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("type_keys", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Probes and records failures under the "set_text" action name; a success still goes through
   * setPassword with its decryption.
   */
  public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link,
      String password, String displayName) {
    if (!playOn) {
      return;
    }

    setLastActionTime();
    StepAction action = null;
    try {
      Properties candidateProps = null;
      if (isSeleniumScript) {
        candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
      } else {
        candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
      }
      if (candidateProps != null) {
        String identifier = (String) candidateProps.get("identifier");
        String value = (String) candidateProps.get("value");
        LOG.log(Level.SEVERE,
            monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");
        currentStep
            .setIntelligentPlayCandidates(
                candidateProps.getProperty("intelligentPlayCandidates"));

        setPassword(identifier, value, password, displayName, "");
      } else {
        Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link,
            null, null);
        String identifier = (String) firstAvailableCandidate.get("identifier");
        String value = (String) firstAvailableCandidate.get("value");

        currentStep.setCandidate(identifier + "=" + value);
        currentStep.setFWCandidate("");

        currentStep
            .setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath,
                link, null, null));
        setActionInTestPlay("set_text", displayName, identifier, value);
        LOG.log(Level.SEVERE,
            monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
        scriptStatus.onException(
            new NoSuchElementException("unable to locate element " + identifier + "=" + value),
            driver);
      }
    } catch (Exception e) {
      scriptStatus.onException(e, driver);
    }
  }

  /**
   * Enters the first frame whose absolute xpath matches an element; when none matches, the driver
   * stays in its current context and nothing is reported.
   */
  public void setFrameAbsoluteLocation(String frameLocation) {
    try {
      List frameAbsoluteLocation = new LinkedList(
          Arrays.asList(frameLocation.trim().split("#XPATH#")));
      WebElement iframeElement = null;

      for (int i = 0; i < frameAbsoluteLocation.size(); i++) {
        if (!frameAbsoluteLocation.get(i).toString().isEmpty()) {
          iframeElement = checkForElementPresence(
              By.xpath(frameAbsoluteLocation.get(i).toString()));

          if (iframeElement != null) {
            selectFrameByAbsoluteLocation(iframeElement);
            return; // stop at the first frame that is available
          }
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID
          + "  exception while setting the frame absolute location " + e.getMessage());
    }
  }

  /**
   * Switching failures are only logged.
   */
  public void selectFrameByAbsoluteLocation(WebElement frame) {
    try {
      LOG.log(Level.SEVERE, monitorID + " going to select the frame with abs location ");

      this.driver.switchTo().frame(frame);

    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + e);
    }

  }

    public void setDynamicFrameCriteria(String dynamicFrameCriteria) {
        try {
            this.dynamicFrameCriteria = Integer.parseInt(dynamicFrameCriteria);
            LOG.log(Level.SEVERE, monitorID + " Now the dynamic Frame Criteria is  " + this.dynamicFrameCriteria);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception While setting Dynamic Frame Criteria " + e.getMessage());
        }
    }

    /**
     * Scores two frame attributes for dynamic matching. If either contains the other, it returns
     * dynamicFrameCriteria + 1, which passes both the >= and the > comparisons. Otherwise it
     * returns the percentage of equal characters at the same positions over the shorter length:
     * "frame_12" against "frame_34" matches 6 of 8, giving 75, which fails the default of 90. A
     * null argument throws and scores 0.
     */
    public int getMatchedDyanmicFrame(String frameIdentifier1, String frameIdentifier2) {
        try {
            boolean isIndex = false;

            // An empty argument skips this branch, makes len below 0, and scores 0 in the catch.
            if (!frameIdentifier1.isEmpty() && !frameIdentifier2.isEmpty() && ((frameIdentifier1.indexOf(frameIdentifier2) != -1) || (frameIdentifier2.indexOf(frameIdentifier1) != -1))) {
                isIndex = true;
                LOG.log(Level.SEVERE, monitorID + " going to select the frame as frame index is present ");
            }

            if (!isIndex) {
                int len = (frameIdentifier1.length() > frameIdentifier2.length()) ? frameIdentifier2.length() : frameIdentifier1.length();
                int matchedChar = 0;
                for (int count = 0; count < len; count++) {

                    if (frameIdentifier1.charAt(count) == frameIdentifier2.charAt(count)) {
                        matchedChar++;
                    }
                }

                // Integer division truncates, so 2 matches out of 3 give 66.
                return (matchedChar * 100) / len;
            }
            return dynamicFrameCriteria + 1;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception While getting the matched % " + e.getMessage());
            return 0;
        }

    }

    /*
     * Wrapper for the selenium command selectFrame
     */
    public void selectFrameByIndex(String index) {
        // Selects a frame by numeric position and reports a failure when the position is out of
        // range.
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with index " + index);


            StepAction action = new StepAction("select_frame", "index", index);
            addToStep(action);

            if ((mainWindowHandle.equals(""))
                    || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }
            List<WebElement> iframes = null;

            // A shorter implicit wait while collecting frames; both the success and the failure
            // paths restore the normal one.
            setDriverTimeoutForFrame(frameTimeOut - 5);

            // iframes come first, then frame elements, then any absolute-path frames.
            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }


            if (!frameAbsLocation.isEmpty()) {

                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by index ");
                // getFrameElementOnAbsPath clears the stored paths, so they take part in one frame
                // search only.
                iframes.addAll(getFrameElementOnAbsPath());
            }

            int indexCount = Integer.parseInt(index);
            // The range check uses the combined element list, but the switch uses the driver's own
            // frame numbering.
            if (iframes != null && (iframes.size() > indexCount)) {
                LOG.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + indexCount);
                driver.switchTo().frame(indexCount);
            } else {
                // A miss is reported, but execution continues so that the implicit wait is
                // restored.
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + index + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, driver);
        }
    }

    /*
     * Wrapper for the selenium command selectFrameBySrc
     */
    public void selectFrameBySrc(String frame_src) {
        // Selects the first frame whose src ends with the given text; no match leaves the driver
        // where it is without reporting.
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();

        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frame_src);

            StepAction action = new StepAction("select_frame", "src", frame_src);
            addToStep(action);

            if ((mainWindowHandle.equals("")) || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }

            List<WebElement> iframes = null;
            setDriverTimeoutForFrame(frameTimeOut - 5);

            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }
            if (!frameAbsLocation.isEmpty()) {
                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by src ");
                iframes.addAll(getFrameElementOnAbsPath());
            }
            for (WebElement iframe : iframes) {
                String frameSource = iframe.getAttribute("src");

                if ((frameSource != null && (frameSource.endsWith(frame_src)))
                        || (isDynamicFrameIsOn && (getMatchedDyanmicFrame(frameSource, frame_src) >= dynamicFrameCriteria))) {
                    driver.switchTo().frame(iframe);
                    LOG.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
                    break;
                }
            }

            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frame_src + " is " + ex + " :::::: " + ex.getMessage());
            // An exception without a message is reported as a generic frame failure.
            if (ex.getMessage() != null) {
                scriptStatus.onException(ex, driver);
            } else {
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
        }
    }

    /**
     * Makes the maximum-client count go up at most once per instance.
     */
    public boolean isMaxClientErrorChecked = false;

    /*
     * A wrapper for the selenium closeWindow command
     */
    public void closeWindow() {
        // From the main window, this closes the handle that comes last in iteration order if it is
        // not the main one; from any other window, it closes the current window. Either way it
        // returns to the main window.
        if (!playOn)
            return;
        beginThinkTime();
        try {
            StepAction action = new StepAction("close_window", "", "");
            addToStep(action);
            String current_handle = driver.getWindowHandle();
            if (current_handle.equals(mainWindowHandle)) {
                Set<String> handleSet = driver.getWindowHandles();
                for (Iterator it = handleSet.iterator(); it.hasNext(); ) {
                    String handle = (String) it.next();
                    // With handles {main, A, B} in that order, only B, as the last one, is closed;
                    // if main comes last, nothing is closed.
                    if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
                        driver.switchTo().window(handle);
                        LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
                        currentStep.setCandidate("title=" + driver.getTitle());

                        currentStep.setFWCandidate("");

                        currentStep.setIntelligentPlayCandidates("");
                        driver.close();
                        break;
                    }
                }
            } else {
                LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
                currentStep.setCandidate("title=" + driver.getTitle());

                currentStep.setFWCandidate("");

                currentStep.setIntelligentPlayCandidates("");
                driver.close();
            }
            driver.switchTo().window(mainWindowHandle);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, driver);
        }
    }

    /**
     * Builds the driver for "firefox" or "chrome", making at most three attempts: retries 0 and 1
     * call back in, and each null result adds one to firefoxInstanceErrorCount, so three failures
     * add three. Any other browser name gives null on every attempt.
     */
    private WebDriver getWebDriver(String browser, int webDriverRetry) {
        WebDriver webDriver = null;
        try {
            // webDriverErrorMsg is filled by a failed setupFirefox, so this check acts on the
            // error from the previous attempt.
            if ((!isMaxClientErrorChecked) && (!webDriverErrorMsg.isEmpty()) && (webDriverErrorMsg.contains("Maximum number of clients reachedError"))) {
                isMaxClientErrorChecked = true;
                RealBrowserExecutorPool.maxClientRBMCount++;
            }
            if (browser.equals("firefox")) {
                webDriver = setupFirefox();
            } else if (browser.equals("chrome")) {
                webDriver = setupChrome();
            }
            // setupFirefox returns whatever driver it had built when a later setup step threw, so
            // a browser that started but was only partly configured counts as success here.
            if (webDriver == null && webDriverRetry < 2) {
                LOG.log(Level.SEVERE, monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
                firefoxInstanceErrorCount++;
                return getWebDriver(browser, webDriverRetry + 1);
            }

            if (webDriver == null) {
                LOG.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
                scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
                firefoxInstanceErrorCount++;
                return null;
            }
            // The first window becomes the main window for later window and frame switching.
            mainWindowHandle = webDriver.getWindowHandle();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
        }
        return webDriver;
    }

    /**
     * Returns the first match or null; the element is looked up twice, and each lookup waits up to
     * the implicit wait only when nothing matches.
     */
    public WebElement checkForElementPresence(By by) {
        if (!playOn)
            return null;
        if (doesElementExist(by)) {
            return driver.findElement(by);
        } else {
            return null;
        }
    }

    /**
     * Returns nothing; callers read the outcome from isElementVisible. Despite the throws clause,
     * every failure, timeouts included, is caught here.
     */
    public void waitForElementVisibility(By locator) throws Exception {
        if (!playOn)
            return;

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
            isElementVisible = true;
        } catch (Exception e) {
            isElementVisible = false;
            LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + locator + " is  :::::: " + getExceptionMessage(e));
        }
    }

    /**
     * A stale or detached element makes the wait throw, which counts as not visible.
     */
    public boolean waitForElementVisibility(WebElement element) throws Exception {
        if (!playOn)
            return false;

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOf(element));
            isElementVisible = true;
            return true;
        } catch (Exception e) {
            isElementVisible = false;
            LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + element + " is  :::::: " + getExceptionMessage(e));
        }
        // Returns false after a timeout; isElementVisible holds the same outcome.
        return false;
    }

    public boolean isWaitForElementVisibilityCheck = false;

    /**
     * Script-level wait command; failures are only logged, never reported. The wait is capped at
     * 40 seconds, so "60" waits 40, and a non-numeric timeout throws to the caller.
     */
    public void waitForElementVisibility(String identifier, String value, String timeout) {

        if (!playOn) {
            LOG.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
            return;
        }
        // Public flag that is true only while this wait runs.
        this.isWaitForElementVisibilityCheck = true;
        LOG.log(Level.SEVERE, monitorID + "going to wait for element to be visible, element identifier " + identifier + " value " + value + " timeout " + timeout);

        By by = null;

        by = getIdentifier(identifier, value);

        // This local value shadows the field, so the configured element timeout is left unchanged.
        int elementVisibilityTimeout = Integer.parseInt(timeout);
        if (elementVisibilityTimeout > 40) {
            elementVisibilityTimeout = 40;
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOfElementLocated(by));
            LOG.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementVisibility of element " + by + " is  :::::: " + e.getMessage());
        }
        this.isWaitForElementVisibilityCheck = false;
    }

    public boolean isWaitForElementPresenceCheck = false;

    /**
     * Presence counterpart of the method above, with the same 40-second cap and the same log-only
     * failure.
     */
    public void waitForElementPresence(String identifier, String value, String timeout) {

        if (!playOn) {
            return;
        }
        this.isWaitForElementPresenceCheck = true;

        LOG.log(Level.SEVERE, monitorID + "going to wait for element to be present, element identifier " + identifier + " value " + value + " timeout " + timeout);

        By by = null;
        by = getIdentifier(identifier, value);
        int elementPresenceTimeout = Integer.parseInt(timeout);

        if (elementPresenceTimeout > 40) {
            elementPresenceTimeout = 40;
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementPresenceTimeout);
            wait.until(ExpectedConditions.presenceOfElementLocated(by));
            LOG.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");

        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementPresence of element " + by + " is  :::::: " + e.getMessage());
        }
        this.isWaitForElementPresenceCheck = false;
    }

    /**
     * Returns false rather than throwing when the element does not appear within
     * elementVisibilityTimeout seconds.
     */
    public boolean waitForElementPresence(By by) throws Exception {
        if (!playOn)
            return false;

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.presenceOfElementLocated(by));
            return true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while waitForElementPresence of element " + by + " is  :::::: " + getExceptionMessage(e));
            return false;
        }
    }

    /**
     * Test-playback screenshot saved under tp/<monitorID>/; the file name is added to the step's
     * sequence even when capturing fails.
     */
    public void saveScreenShot() {
        try {
            LOG.log(Level.SEVERE, monitorID + " Taking screen shot for error scenario ");

            String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png";
            File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
            File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
            // Creates the per-monitor folder on first use.
            destFile.getParentFile().mkdirs();
            RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
            LOG.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
            currentStep.setScreenShotPresence(true);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
        }

        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
    }

    public boolean doesElementExist(By by) {
        if (!playOn)
            return false;
        // findElements does not throw for no match, but when nothing matches it waits the full
        // implicit wait before returning an empty list.
        return driver.findElements(by).size() != 0;
    }

    /**
     * Splits keyword text into tokens on spaces outside double quotes, keeping quoted phrases
     * whole: foo "bar baz" qux gives ["foo", "bar baz", "qux"]. opendoublequotes is TRUE while
     * outside a quoted section. Empty input gives an empty list.
     */
    private static ArrayList<String> getStrings(String str) {

        char[] arr = str.toCharArray();
        boolean opendoublequotes = Boolean.TRUE;
        String temp = "";
        char tempchar;
        ArrayList<String> ss = new ArrayList();

        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];

            // an escaped quote is kept as a literal character
            if (c == '\\' && k + 1 < arr.length) {
                if ((tempchar = arr[k + 1]) == '\"') {
                    temp += String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            if (c != '\"' && c != ' ')
                temp += String.valueOf(c);

            if (c == '\"') {
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE;
                    if (!temp.trim().equals("")) {
                        ss.add(temp.trim());
                        temp = "";
                    }
                } else
                    opendoublequotes = Boolean.TRUE;
            } else if (c == ' ') {
                if (opendoublequotes && !temp.trim().equals("")) {
                    ss.add(temp.trim());
                    temp = "";
                }
                // The space is appended after the token check, so inside quotes it stays part of
                // the phrase, and outside it is dropped by the next trim.
                temp = temp + String.valueOf(c);
            }
        }
        if (!temp.trim().equals("")) {
            ss.add(temp.trim());
            temp = "";
        }
        return ss;
    }

    /**
     * Plain lookup without the script-update mode.
     */
    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
        return findValidCandidate(action, id, name, css, xpath, link, false);
    }

  /**
   * Static, so absolute frame paths set by one instance can be used up by a frame search in
   * another instance.
   */
  static List frameAbsLocation = new LinkedList();

  public void setFrameAbsLocation(String frameLocation) {
    try {
      frameAbsLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + "  exception while setting the frame "
          + "absolute location " + e.getMessage());
    }
  }

  /**
   * Returns every element matched by the stored absolute xpaths and then empties the list, even
   * after an error.
   */
  public List<WebElement> getFrameElementOnAbsPath() {
    List<WebElement> iframes = new ArrayList<>();
    try {

      for (int i = 0; i < frameAbsLocation.size(); i++) {
        if (!frameAbsLocation.get(i).toString().isEmpty()) {
          iframes.addAll(driver.findElements(By.xpath(frameAbsLocation.get(i).toString())));
        }
      }
      frameAbsLocation.clear(); // clear after using to avoid duplicates
    } catch (Exception e) {
      frameAbsLocation.clear();
      LOG.log(Level.SEVERE, monitorID + " exception while getting "
          + "the webelement for abs frame xpath" + e.getMessage());

    }
    return iframes;
  }

  /**
   * Switches into the frame given by id, then name, then src, then index, recording the first
   * success on currentStep.
   */
  public void selectFrameInTestPlay(String id, String name, String src, String index) {
    if (!playOn) {
      return;
    }

    setLastActionTime();
    LOG.log(Level.SEVERE,
        monitorID + " is index available for the frame, check frame index " + index);
    StepAction action = null;
    try {
      if (mainWindowHandle.equals("") || mainWindowHandle.equals("23")) {
        mainWindowHandle = this.driver.getWindowHandle();
      }

      // Uses the full frameTimeOut as the implicit wait, unlike the frameTimeOut - 5 used by the
      // other frame searches.
      setDriverTimeoutForFrame(frameTimeOut);

      List<WebElement> iframes = this.driver.findElements(By.xpath("//iframe"));
      iframes.addAll(this.driver.findElements(By.xpath("//frame")));
      if (!frameAbsLocation.isEmpty()) {
        iframes.addAll(getFrameElementOnAbsPath());
      }

      boolean frameSelected = false;
      if (id != null && !id.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
        for (WebElement iframe : iframes) {
          String iframeId = iframe.getAttribute("id");
          LOG.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId);

          // With dynamic matching on, a frame whose id merely scores at least dynamicFrameCriteria
          // is accepted too; a null id scores 0.
          if ((iframeId != null && iframeId.equals(id))
              || (isDynamicFrameIsOn
              && getMatchedDyanmicFrame(iframeId, id) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "id", id);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("id=" + id);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
            break;
          }
        }
      }
      if (!frameSelected && name != null && !name.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
        for (WebElement iframe : iframes) {
          String frameName = iframe.getAttribute("name");
          LOG.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + frameName);
          if ((frameName != null && frameName.equals(name))
              || (isDynamicFrameIsOn
              && getMatchedDyanmicFrame(frameName, name) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "name", name);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("name=" + name);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
            break;
          }
        }
      }
      if (!frameSelected && src != null && !src.isEmpty()) {
        LOG.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
        for (WebElement iframe : iframes) {
          String frameSource = iframe.getAttribute("src");
          LOG.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + frameSource);
          if ((frameSource != null && frameSource.endsWith(src))
              || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource,
              src) >= dynamicFrameCriteria)) {
            action = new StepAction("set_frame_test_play", "src", src);
            addToStep(action);
            setFrameOrWindowSuccess = true;
            currentStep.setCandidate("src=" + src);
            currentStep.setFWCandidate("frame");
            currentStep.setIntelligentPlayCandidates("");
            frameSelected = true;
            this.driver.switchTo().frame(iframe);

            LOG.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
            break;
          }
        }
      }
      // A non-numeric index makes parseInt throw, which ends in the catch below. The bound check
      // uses the combined list size, but the switch uses the driver's own frame index.
      if (!frameSelected && iframes != null && index != null && !index.isEmpty()) {
        int frameIndex = Integer.parseInt(index);
        action = new StepAction("set_frame_test_play", "index", index);
        if (iframes != null && iframes.size() > frameIndex) {
          LOG.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + frameIndex);
          setFrameOrWindowSuccess = true;
          addToStep(action);
          currentStep.setCandidate("index=" + index);
          currentStep.setFWCandidate("frame");
          currentStep.setIntelligentPlayCandidates("");
          frameSelected = true;
          this.driver.switchTo().frame(frameIndex);

          LOG.log(Level.SEVERE, monitorID + " Setting by index= " + frameIndex + " Frame Success");
        } else {
          // An out-of-range index still adds the action, so the failure report below has an action
          // to attach to.
          addToStep(action);
          LOG.log(Level.SEVERE, monitorID + " index is not available " + frameIndex);
        }
      }
      setDriverMaxTimeOut();
      // The failure label prefers name, then id, src and index, which differs from the search
      // order; "name =f" splits into "name " and "f".
      if (!frameSelected && !setFrameOrWindow) {
        String idvalue = (name != null && !name.isEmpty()) ? "name =" + name
            : (id != null && !id.isEmpty()) ? "id =" + id
                : (src != null && !src.isEmpty()) ? "src =" + src : "index =" + index;
        action = new StepAction("select_frame_test_play", idvalue.split("=")[0],
            idvalue.split("=")[1]);
        addToStep(action);
        currentStep.setCandidate(idvalue);
        scriptStatus
            .onException(
                new NoSuchFrameException("Unable to locate frame " + idvalue),
                this.driver);
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay ("
          + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
      // A standalone call reports the exception; inside the combined call it is left to the
      // caller.
      if (!setFrameOrWindow) {
        scriptStatus.onException(e, this.driver);
      }
    }
  }

    /*
     * Wrapper for the selenium command selectFrame
     */
    public void selectFrameByName(String frame_name) {
        // Same flow as selectFrameBySrc, matching on the exact name attribute instead.
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + frame_name);

            StepAction action = new StepAction("select_frame", "name", frame_name);
            addToStep(action);

            if ((mainWindowHandle.equals("")) || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }
            List<WebElement> iframes = null;
            setDriverTimeoutForFrame(frameTimeOut - 5);

            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }

            if (!frameAbsLocation.isEmpty()) {
                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by name ");
                iframes.addAll(getFrameElementOnAbsPath());
            }

            for (WebElement iframe : iframes) {
                String name = iframe.getAttribute("name");


                if ((name != null && name.equals(frame_name)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(name, frame_name) >= dynamicFrameCriteria)) {
                    driver.switchTo().frame(iframe);
                    LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
                    break;
                }
            }
            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameByName of " + frame_name + " is " + ex + " :::::: " + ex.getMessage());
            if (ex.getMessage() != null) {
                scriptStatus.onException(ex, driver);
            } else {
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
        }
    }

	//action as type keys 
	public void typeKeys(String locatorType, String locator, String values,String displayName,String intelligentPlayCandidates,String isUseType) {
		// An empty isUseType keeps the default of false; otherwise it is parsed as a boolean.
		if(!playOn) return;

		boolean isUseTypeCheck=false;
		if(!isUseType.equals(""))
		{
		 isUseTypeCheck=Boolean.parseBoolean(isUseType);
		}
		beginThinkTime();
		StepAction stepAction=null;
		try
		{
			if(!isIntelligentPlay)
			{
				String actionName= isTestPlayBack ? "type_keys_test_play" :"typeKeys";
				stepAction=new StepAction(actionName,locatorType,locator);
				stepAction.setDisplayName(displayName);
				
				if(intelligentPlayCandidates!=null && !intelligentPlayCandidates.isEmpty())
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				
				addToStep(stepAction);
				//if intelligent play is required from screenshot dc then starts process flow of sc dc		
				if(updateScriptInScreenShotDc && isScreenShotDc)
				{
					// Saved so that startIntelligentPlay can replay the same keys and mode with a
					// replacement locator.
					intelligentPlayKeys = values;
					intelligentPlayUseType = isUseType;
					startIntelligentPlay(actionName,locatorType,locator);
					return;
				}

			}
			else
			{
				stepAction=scriptStatus.getCurrentAction();
			}
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			By by = getIdentifier(locatorType, locator);
			stepAction.setBy(by);
			WebElement element=null;
			if(!waitForElementPresence(by))
			{
				throw new NoSuchElementException("Unable to locate element "+locatorType+"="+locator);
			}

			//a value cannot be typed into an input of type=file
			if(!checkFileType(driver.findElement(getIdentifier(locatorType, locator))))
			{
				// Three literal tokens map to single keys: "VK_ENTER" to RETURN, "${KEY_ENTER}" to
				// ENTER, "${KEY_DOWN}" to DOWN. Any other text is typed with Selenium type, which
				// replaces the value, when isUseType is true, and with typeKeys, which simulates
				// keystrokes, otherwise.
				if(values.equals("VK_ENTER"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.RETURN);
				}
				else if(values.equals("${KEY_ENTER}"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.ENTER);
				}
				else if(values.equals("${KEY_DOWN}"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.DOWN);
				}
				else if(isUseTypeCheck)
				{
					
						webDriverBackedSelenium.type(getLocator(locatorType, locator), values);
						LOG.log(Level.SEVERE, monitorID+" using type of webdriverbackedSelenium "    );
				}
				else
				{
					webDriverBackedSelenium.typeKeys(getLocator(locatorType, locator), values);
					LOG.log(Level.SEVERE, monitorID+" using typeKeys of webdriverbackedSelenium "    );
				}
				LOG.log(Level.SEVERE,monitorID+" typeKeys locatorType  = "+locator+", Values = "+values+" : Success");
			}
			else
			{
				LOG.log(Level.SEVERE,monitorID+" typeKeys locatorType  = "+locator+", Values = "+values+" : its file type so cant enter the value");
			}
			
			setPreviousAction("otpl");
		} 
		catch (Exception e) 
		{
			LOG.log(Level.SEVERE,monitorID+" Exception notified while typeKeys of "+locatorType+"="+locator+" is  :::::: "+getExceptionMessage(e));
			scriptStatus.onException(e,driver);
		}
	}

	//action as select window
	private String windowIdentidentifiers ="";
   
 
    
    /**
     * Switches with a "type=value" Selenium locator without waiting or checking playOn; any
     * failure is reported as a NoSuchWindowException.
     */
    public void selectWindowWithoutWaiting(String identifier, String value) {
        try {
            StepAction action = new StepAction("select_window", identifier, value);
            addToStep(action);
            Set<String> windowHandles=driver.getWindowHandles();
            LOG.log(Level.SEVERE, monitorID + " goint to select window here =" + identifier + " ==- " + value+ " getting Window Handles here "+windowHandles);
            webDriverBackedSelenium.selectWindow(identifier + "=" + value);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while selecting the frame without waiting");
            scriptStatus.onException(new NoSuchWindowException("Unable to locate window  " + identifier + " =" + value), driver);
        }
    }
	/**
	 * Condition polled by WebDriverWait in waitForWindow; an index of -1 means no index was given.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean> {
		private String name;
		private String title;
		private int index = -1;
		private WebDriverBackedSelenium webDriverBackedSelenium;

		public WindowExpectation(String name,String title,String index,WebDriverBackedSelenium webDriverBackedSelenium) 
		{
			this.name = name;
			this.title = title;
			if(index!=null && !index.isEmpty())
				this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}

		@Override
		public Boolean apply(WebDriver driver) 
		{
			boolean windowAvailable = false;
			// Cleared on every poll, so it always reflects the most recent poll.
			windowIdentidentifiers ="";
			try
			{
				List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
				List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());
				// Title wins over name, and name over index; each later check requires that
				// nothing has matched yet, so at most one entry is recorded.
				if(title!=null && !title.isEmpty() && windowTitles.contains(title))
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with title = " + title + " - Success");
					windowIdentidentifiers = "#SEP#title="+title;
					windowAvailable = true;
				}

				if(!windowAvailable && name!=null && !name.isEmpty() && windowNames.contains(name))
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with name = " + name + " - Success");
					windowIdentidentifiers += "#SEP#name="+name;
					windowAvailable = true;
				}
				// Passes when either the name list or the title list has at least index entries:
				// an index of 2 with two open windows passes.
				if(!windowAvailable && (windowNames.size() >= index || windowTitles.size() >= index) && index!=-1)
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with index = " + index + " - Success");
					windowIdentidentifiers += "#SEP#index="+index;
					windowAvailable = true;
				}
				
				if(!windowIdentidentifiers.isEmpty())
				{
					LOG.log(Level.SEVERE, monitorID +" window identifiers are  = " + windowIdentidentifiers);
					windowIdentidentifiers+="#SEP#";
				}

			}
			catch(Exception e)
			{
				LOG.log(Level.SEVERE, monitorID +" Exception while waiting for windows - "+e+"\n"+Util.getStackTrace(e));
			}

			// Returns false after an exception, so the wait simply polls again.
			return windowAvailable;
		}
	}

	/**
	 * Returns false instead of throwing when no window matches within windowLoadTimeout seconds;
	 * uses the raw webDriver.
	 */
	public boolean waitForWindow(String name,String title,String index) 
	{
		try 
		{
			WebDriverWait wait = new WebDriverWait(webDriver, windowLoadTimeout);
			return wait.until(new WindowExpectation(name,title,index,webDriverBackedSelenium));
		}
		catch (Throwable error) 
		{
			LOG.log(Level.SEVERE, monitorID +" Wait for Window with name="+name+" ,title="+title+", index="+index+" - Failed"+Util.getStackTrace(error));
			return false;		
		}
	}


	/**
	 * Switches by window name after waiting for it; an absent window is reported.
	 */
	public void selectWindowByName(String name)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {

			StepAction action=new StepAction("select_window","name",name);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}
			//selectWindow with content goes back to the main window
			if(name.equals("mainwindow")||name.equals("content"))
			{
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID +" Select Window with name="+name+" - Success");
				return;
			}


			if(!waitForWindow(name, null, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window name="+name+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name="+name),driver);
				return;
			}

			webDriverBackedSelenium.selectWindow("name="+name);
			LOG.log(Level.SEVERE, monitorID +" Select Window with name="+name+" - Success");

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with name="+name+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	/**
	 * Title counterpart of selectWindowByName, without the main-window shortcut.
	 */
	public void selectWindowByTitle(String title)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();

		try {
			StepAction action=new StepAction("select_window","title",title);
			addToStep(action);

			if(!waitForWindow(null, title, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window title="+title+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title="+title),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("title="+title);
			LOG.log(Level.SEVERE, monitorID +" Select Window with title="+title+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with title "+title+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	/**
	 * Waits for the index, then switches to the index-th handle in iteration order; "1" selects
	 * the first. With fewer handles, nothing switches and nothing is reported.
	 */
	public void selectWindowByIndex(String index)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {
			StepAction action=new StepAction("select_window","index",index);
			addToStep(action);

			if(!waitForWindow(null, null, index))
			{
				LOG.log(Level.SEVERE, monitorID +" Window index="+index+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index="+index),driver);
				return;
			}

			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			int counter=Integer.parseInt(index); 
			String handle;
			while(it.hasNext()) {
				handle=it.next();
				LOG.log(Level.SEVERE,monitorID+"Handle : "+handle);
				--counter;
				if(counter > 0 )
					continue;
				driver.switchTo().window(handle);
				LOG.log(Level.SEVERE, monitorID +" Select Window with index="+index+" - Success");
				break;
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with index="+index+" is "+ex+" :::::: "+ex.getMessage());
			// Returns to the main window before reporting, so later steps do not run in a
			// half-selected window.
			driver.switchTo().window(mainWindowHandle);
			scriptStatus.onException(ex,driver);
		}
	}

	/**
	 * Closes the named window and returns to the main window; the main window names are skipped
	 * silently.
	 */
	public void closeWindowByName(String name)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","name",name);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}
			//the main window is never closed
			if(name.equals("mainwindow")||name.equals("content"))return;

			if(!waitForWindow(name, null, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window name="+name+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name="+name),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("name="+name);
			driver.close();
			driver.switchTo().window(mainWindowHandle);

			LOG.log(Level.SEVERE, monitorID +" Close Window with name="+name+" - Success");

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with name="+name+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	/**
	 * Title counterpart of closeWindowByName.
	 */
	public void closeWindowByTitle(String title)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","title",title);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}

			if(!waitForWindow(null, title, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window title="+title+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title="+title),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("title="+title);
			driver.close();
			driver.switchTo().window(mainWindowHandle);
			LOG.log(Level.SEVERE, monitorID +" Close Window with title="+title+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with title "+title+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	/**
	 * Closes the index-th handle and returns to the main window.
	 */
	public void closeWindowByIndex(String index)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","index",index);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}

			//index 1 is the main window, which is never closed
			LOG.log(Level.SEVERE, monitorID +" no of windows available "+webDriver.getWindowHandles().size());
			// Index 1 returns before any waiting, so the main window is not closed this way.
			if(index!= null && Integer.parseInt(index)==1) {return;}

			if(!waitForWindow(null, null, index))
			{
				LOG.log(Level.SEVERE, monitorID +" Window index="+index+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index="+index),driver);
				return;
			}

			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			int counter=Integer.parseInt(index); 
			String handle;
			// With index 3 and three handles the loop stops on the third handle and closes it;
			// when the handles run out first, the method returns without closing or reporting
			// anything.
			do {
				if(!it.hasNext())
					return;
				handle=it.next();
			} while(--counter > 0);
			driver.switchTo().window(handle);
			driver.close();
			driver.switchTo().window(mainWindowHandle);

			LOG.log(Level.SEVERE, monitorID +" Close Window with index="+index+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with index="+index+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	//action as switch to frame
	public void selectFrame(String frameName)
	{
		// A bare frame name defaults the recorded identifier to "name".
		selectFrame(frameName, "name");

	}

	public void selectFrame(String frameName,String identifier)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID +" Looking for Window with Frame "+frameName);
			StepAction action=new StepAction("select_frame",identifier,frameName);
			addToStep(action);
			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
			}
			// "relative=up" returns to the top-level document, not only to the parent frame.
			if(frameName.equals("relative=up"))
			{
				currentStep.setCandidate("relative=up");
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().defaultContent();
				LOG.log(Level.SEVERE, monitorID +" Setting content Frame Success");
			}
			else
			{
				currentStep.setCandidate("default="+frameName);
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				// switchTo().frame(String) accepts a frame name or id.
				driver.switchTo().frame(frameName);
				LOG.log(Level.SEVERE, monitorID +" Setting "+frameName+" Frame Success");
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectFrame of "+frameName+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}

	}

	/**
	 * The argument is compiled as a case-insensitive regex and searched in the whole page source,
	 * so regex metacharacters in it are interpreted.
	 */
	public boolean isIframePresent(String frame)
	{
		LOG.log(Level.SEVERE, monitorID +" in iframePresentmethode for "+frame);
		String htmlContent = webDriverBackedSelenium.getHtmlSource();
		Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);
		if(matcher.find())
		{
			LOG.log(Level.SEVERE, monitorID +" returning true for "+frame);
			return true;
		}
		LOG.log(Level.SEVERE, monitorID +" returning false for "+frame);
		return false;
	}

	/**
	 * Same flow as selectFrameByName, matching the id attribute.
	 */
	public void selectFrameById(String frameId) 
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {

			LOG.log(Level.SEVERE, monitorID +" Looking for iframe with id "+frameId);
			StepAction action=new StepAction("select_frame","id",frameId);
			addToStep(action);
			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
			}
			
			List<WebElement> iframes=null;
			setDriverTimeoutForFrame(frameTimeOut-5);
			iframes = driver.findElements(By.xpath("//iframe"));
			if (iframes != null) {
				iframes.addAll(driver.findElements(By.xpath("//frame")));
			} else {
				iframes = driver.findElements(By.xpath("//frame"));
			}
			
			 //Adding Absolute XPath frames
			if(!frameAbsLocation.isEmpty()){
				LOG.log(Level.SEVERE,monitorID+"going to add absolute frame xpath in selectframe by id "+frameId);
				iframes.addAll(getFrameElementOnAbsPath());
			}
			
			for(WebElement iframe : iframes)
			{
				String iframeId=iframe.getAttribute("id");
				// This comparison is strictly greater than the criteria, whereas the other frame
				// searches accept scores equal to it.
				if(iframeId!=null && iframeId.equals(frameId) || ((isDynamicFrameIsOn) && (getMatchedDyanmicFrame(iframeId,frameId)>dynamicFrameCriteria)) ){
					driver.switchTo().frame(iframe);				    
					LOG.log(Level.SEVERE, monitorID +" Setting "+iframeId+" Frame Success");
					break;
				}
			}
			
			setDriverMaxTimeOut();
			return;
		} catch (Exception ex) {
			setDriverMaxTimeOut();
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectFrameById of "+frameId+" is "+ex+" :::::: "+ex.getMessage());
			if(ex.getMessage()!=null)
				scriptStatus.onException(ex,driver);
			else
				scriptStatus.onException(new Exception("unable to locate frame"),driver);
		}
	}
	/**
	 * Empty class used only as the monitor for beginStep's think-time wait; nothing in this class
	 * notifies it, so the wait lasts its full time.
	 */
	class rbmLock{
		
	};
	private rbmLock lockObject = new rbmLock();
	/**
	 * Step id of a failed content check. assertText and regexCheck set it only while it is still
	 * null, but waitForTexToBeResent overwrites it; shutDown posts whether it is set.
	 */
	private Long contentCheckFailedStep=null;
	private String htmlContent="";
	/**
	 * Strings that shutDown posts with the content check results under the keys accStr, uccStr,
	 * regStr, failedPresentStr and failedNotPresentStr.
	 */
	private String availabilityString="";
	private String unAvailabilityString="";
	private String regexString="";
	private String failedPresentString = "";
	private String failedNotPresentString = "";
	/**
	 * URL check state posted by shutDown: the failing step, the last current and asserted URLs,
	 * and the ";"-joined history of both.
	 */
	private Long urlCheckFailedStep=null;
	private String locationString="";
	private String assertedString="";
	private String foundUrlString="";
	private String assertUrlString="";

	private boolean acceptUntrustedCertificates = true;
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
	}
	
	
	
	/**
	 * Returns a new instance on each call; there is no shared instance.
	 */
	public static RealBrowserDriver getInstance() {
		return new RealBrowserDriver();
	}
	public  void startProxy(int port) {
		try {
			LOG.log(Level.SEVERE, monitorID+"  Starting Proxy Server");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Window size in pixels applied by initDriverObjects after every page load.
	 */
	int xResolution = 1024;
	int yResolution = 768;
	public void setResolution(String x ,String y ){
			xResolution=Integer.parseInt(x);
			yResolution=Integer.parseInt(y);
	}
	
	String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:63.0.247) Gecko/20100101 Firefox/63.0.247 Site24x7"; //default user-agent
	/**
	 * The agent string is URL-decoded, so "Mozilla%2F5.0" becomes "Mozilla/5.0", and a decode
	 * failure keeps it raw. An empty string builds a Linux Firefox agent from browserVersion, for
	 * example "rv:1401". A null argument throws.
	 */
	public void setUserAgent(String userAgent){
		if(!userAgent.isEmpty()) {
			try {
				this.userAgent = URLDecoder.decode(userAgent, "UTF-8");
			}catch(Exception e) {
				this.userAgent = userAgent;
			}
		}else {
			this.userAgent =  "Mozilla/5.0 (X11; Linux x86_64; rv:"+this.browserVersion+") Gecko/20100101 Firefox/"+this.browserVersion+" Site24x7";
		}
		LOG.log(Level.SEVERE, monitorID+" setting User Agent " + this.userAgent);
	}
	/**
	 * "_sep_"-separated lists paired by position; setupFirefox hands them to the extension as
	 * request headers.
	 */
	public String headerNames=null,headerValues=null;
	public void setHeaders(String headerNames,String headerValues){
		this.headerNames = headerNames;
		this.headerValues=headerValues;
	}

    Timer t = null; // this will hold the timer of the playback.

    /**
     * Set before an assertion failure calls shutDown, so shutDown skips its own check of the
     * previous action.
     */
    public boolean isShutDownFromScriptStatus = false;
    public int failureCount = 0;
    private long cumulativeTimeForWaterFallChart = 0;

    /**
     * Closes the previous step and opens a new one; each script step calls it before its actions.
     */
    public void beginStep(String stepId, String stepName, String capturedURL, String isSkipStep) {
        if (!playOn) {
            return;
        }
        // Zero enables takeScreenShot, which does nothing while this is -1, and restarts per-step
        // screenshot numbering at 1.
        stepScreenshotCount = 0;
        new ArrayList<>();
        boolean previousActionAvailability = true;
        setLastActionTime();
        this.isSkipStep = Boolean.parseBoolean(isSkipStep);
        long curTime = System.currentTimeMillis();
        // Think time waits out the rest of thinkTime since the first action of the previous step:
        // with 1000 ms configured and 300 ms elapsed, it waits 700. With no think period started,
        // diff is huge and waitTime negative, so nothing waits; a diff of 0 leaves waitTime equal
        // to thinkTime, which the strict check also skips.
        long diff = curTime - thinkStartTime;
        long waitTime = thinkTime - diff;
        LOG.log(Level.SEVERE, monitorID +" isSkipStep for the step is " + this.isSkipStep + " waitTIme for the step " + waitTime + " diffTime" + diff);
        if (waitTime < thinkTime && waitTime > 0) {
            cumulativeThinkTime += waitTime;
            LOG.log(Level.SEVERE, monitorID + " Waiting for thinkTime " + waitTime);
            try {
                synchronized (lockObject) {
                    lockObject.wait(waitTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        thinkStartTime = -1;
        pageLoadState = false;
        // Defaults to this step's own URL; when a previous step exists, its captured URL is used
        // instead.
        String prevStepURL = capturedURL;
        if (currentStep != null) {
            // Before closing the previous step in screenshot DC, its screenshot and page source
            // are saved; the HTML is encrypted unless this is a probe.
            if (isScreenShotDc) {
                long screesnhotStartTime = System.currentTimeMillis();
                String pageSource;
                String destFileName;
                try {
                    pageSource = driver.getPageSource();
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                    RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);

                    currentStep.setScreenShotPresence(true);
                    LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());
                    currentStep.setStepURL(driver.getCurrentUrl());

                    destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
                    FileWriter fileWriter = null;


                    try {
                        fileWriter = new FileWriter(destFileName);
                        if (!isProbe) {
                            fileWriter.write(RBMUtility.encryptString(encryptionKey, pageSource));
                        } else {
                            fileWriter.write(pageSource);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fileWriter != null)
                            try {
                                fileWriter.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                    LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);
                } catch (WebDriverException e) {
                    LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                long timeTakenforScreenshot = System.currentTimeMillis() - screesnhotStartTime;
                cumulativeScreenshtTime += timeTakenforScreenshot;
                cumulativeStepScreenshtTime += timeTakenforScreenshot;
                if (cumulativeStepScreenshtTime > 0) {
                    currentStep.setScreenshotTime(cumulativeStepScreenshtTime);
                }
                LOG.log(Level.SEVERE, monitorID +"  time took to store the screenshot " + timeTakenforScreenshot + "cumulative step screenshot time" + cumulativeStepScreenshtTime + " cumulative time for storing the screenshot " + cumulativeScreenshtTime);
            }
            if (isSeleniumScript) {
                currentStep.setStepURL(driver.getCurrentUrl());
            }

            // Reset after the value has been written to the step being closed.
            cumulativeStepScreenshtTime = 0;
            prevStepURL = currentStep.getCapturedURL();

            try {
                // Timings are read before end() so that they belong to the step being closed.
                getNetworkPerformance();
            } catch (Exception e) {
                LOG.log(Level.SEVERE, this.monitorID + "  handling the exception while getting the Network Status ");
            }
            currentStep.end();
            transationSteps.add(currentStep);
            // With intelligent action skip, a failed last non-mouse action in the closed step
            // marks it down with the saved error, takes a screenshot and ends playback, and no new
            // step is opened.
            if (isIntelligentActionSkip) {
                previousActionAvailability = getPreviousActionAvailability("begin");
                LOG.log(Level.SEVERE, monitorID +"  is Proceed further " + previousActionAvailability);
                if (!previousActionAvailability) {
                    LOG.log(Level.SEVERE, monitorID +"  going to take the screenshot from the begin step before closing the browser ");
                    currentStep.setAvailability(false, previousErrorCode);
                    currentStep.setErrorVariables(previousErrorVariables);
                    scriptStatus.takeScreenShot(false, webDriver);
                    isShutDownFromScriptStatus = true;
                    shutDown();
                    return;
                }
            }
        }
        // Long.parseLong throws for a non-numeric step id, which propagates to the caller.
        currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
        stepNumber++;

        currentStep.setScriptId(scriptId);
        currentStep.begin();

        // From here on, failures reported through scriptStatus belong to the new step.
        scriptStatus.setCurrentStep(currentStep);
        LOG.log(Level.SEVERE, monitorID +"  new step started " + stepId);

        if (isTestPlayBack) {
            saveScreenShot();
        }
    }

    public int previousErrorCode = 0;
    public HashMap<String, String> previousErrorVariables = new HashMap<String, String>();
	/**
	 * Creates the browser and schedules the one-shot timeout check. A script timeout over 165000
	 * ms adds only half the excess: 200000 gives 165000 + 17500 = 182500. A smaller one gives
	 * scriptTimeOut - 10, for example 100000 gives 99990. With no timeout the defaults are 165000,
	 * or 285000 for test playback.
	 */
	public void setBrowser(String browser){
		try{
			browserType=browser;
			webDriver=getWebDriver(browser,0);			
			// When no driver could be created, the failure has already been reported and no timer
			// is scheduled.
			if(webDriver==null){
				return;
			}			
			stc = new ScriptTimeoutChecker(this);
			t = new Timer();
			playStartTime = System.currentTimeMillis() ;
			if(scriptTimeOut>0){
				if(scriptTimeOut >165000){
					playTimeOut = 165000+(scriptTimeOut -165000)/2;
				}else{
					playTimeOut = scriptTimeOut -10;
				}
			}else{
				LOG.log(Level.SEVERE,monitorID+"  timeOut is zero ");
				if(isTestPlayBack){
					playTimeOut=285000;
				}else{
					playTimeOut = 165000;
				}
			}
			LOG.log(Level.SEVERE,monitorID+"  Script Time set Via QueueManager is " + scriptTimeOut + " playtimeOut set for the monitor is  " + playTimeOut);
			t.schedule(stc, playTimeOut);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ "  Exception while setBrowser " +getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
		}
	}
		
	/**
	 * Maps exception types to short labels, checking in this order, so a TimeoutException whose
	 * message mentions a page load becomes "Page Loading timed out" before the generic "Timed out
	 * waiting for element presence" branch can match. Anything unmatched falls back to the raw
	 * message, which may be null.
	 */
	public String getExceptionMessage(Exception e){
		String msg ="";
		if(e instanceof InvalidSelectorException){
			msg ="InvalidSelectorError";
		}else if(e instanceof NoSuchElementException){
			msg ="Unable to locate element";
		}else if (e instanceof TimeoutException && e.getMessage() != null && (e.getMessage().indexOf("Element is not currently visible") !=-1 || e.getMessage().indexOf("waiting for visibility") !=-1)){
			// A TimeoutException whose message has neither visibility phrase falls through to
			// the later branches.
			if(e.getMessage() != null && (e.getMessage().indexOf("Element is not currently visible") !=-1 || e.getMessage().indexOf("waiting for visibility") !=-1))
				msg ="Element not visible";
		}else if(e instanceof NoSuchFrameException){
			msg ="Unable to locate frame";
		}else if(e instanceof NullPointerException){
			msg ="Null";
		}else if (e.getMessage() != null && e.getMessage().indexOf("Timed out waiting for page load") !=-1){
			msg ="Page Loading timed out";
		}else if(e instanceof UnhandledAlertException){
			msg ="Modal dialog present";
		}else if(e instanceof TimeoutException){
			msg ="Timed out waiting for element presence";
		}else if( e instanceof NoAlertPresentException){
			msg ="Alert not present";
		}else if( e instanceof StaleElementReferenceException ){
			msg ="Stale element reference";
		}else if(e instanceof NoSuchWindowException){
			msg="No such window";
		}else if(e.getMessage() != null && e.getMessage().indexOf("Element must be user-editable")!=-1){
			msg="Unable to setText on element";
		}else{
			msg=e.getMessage();
		}
		return msg;
	}

    /**
     * 1 enables IPv6 in the Firefox profile and 0 disables it; any other value, including the
     * default 2, leaves the profile setting untouched.
     */
    private int ipType = 2; // inorder to check which type of ip we have to resolve
	public void setIpType(String ip_type) {
		this.ipType = Integer.parseInt(ip_type);
	}

    /**
     * Filled by setupFirefox when creating the browser fails; getWebDriver checks it for the
     * maximum-clients message on the next attempt.
     */
    public String webDriverErrorMsg = ""; // this will hold the error msg if we fail to load RBM

    /**
     * URL of the last loadPage or navigateTo; navigateToPage checks hosts against it and shutDown
     * posts it.
     */
    private String url = ""; // this will have step url
    public String previousAction = "";

    public void setPreviousAction(String action) {
        this.previousAction = action;
    }

    /**
     * An unparsable URL is returned unchanged, so "not a url" gives "not a url".
     */
    public String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, this.monitorID +" Exception notified while getting host of " + url);
            return url;
        }
    }

    public String navigateUrl = "";
    public String hostUrl = "";
    public String restrictedProtocol = "";
    public void navigateToPage(String url) {
        try {
            navigateUrl = url;
            StepAction action = new StepAction("navigate_url", url);
            addToStep(action);
            hostUrl = getHost(this.url);
            if (getHost(url).indexOf(hostUrl) == -1) {
                scriptStatus.onException(new Exception("navigate Url doesn't match with the host"), webDriver);
            } else if (isRestrictedProtocol(url)) {
                restrictedProtocol = url.substring(0, url.indexOf(":"));
                scriptStatus.onException(new Exception("We support only http/https protocol"), webDriver);
            } else {
                this.driver.navigate().to(url);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception while navigating to " + this.url);
            this.setPreviousAction("load_page");
            scriptStatus.onException(e, webDriver);
        }
    }

    /**
     * Opens the script's start page, rebuilding the driver wrappers first.
     */
    public void loadPage(String url) {
        if (!playOn) {
            return;
        }
        try {
            // A client certificate is imported into the profile only for probes that have one
            // configured.
            if (isProbe && certFile != null && !certFile.isEmpty()) {
                executeCert(webDriver);
            }
            setLastActionTime();
            // Every load replaces the wrapper, the Selenium bridge, the Actions and LocalStorageJS
            // objects, and re-applies window size and timeouts.
            initDriverObjects(url);
            StepAction action = new StepAction("load_page", url);
            this.url = url;
            addToStep(action);
            beginThinkTime();
            if (isRestrictedProtocol(url)) {
                restrictedProtocol = url.substring(0, url.indexOf(":"));
                scriptStatus.onException(new Exception("We support only http/https protocol"), webDriver);
            }
            driver.get(url);
            // The main window is taken afresh after every load.
            mainWindowHandle = driver.getWindowHandle();
            LOG.log(Level.SEVERE, monitorID +" Load Page - " + url + " success");
            this.setPreviousAction("load_page");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception notified while loadPage of " + url + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
            this.setPreviousAction("load_page");
        }
    }

    /**
     * Blocks the listed schemes; http, https and anything not listed pass.
     */
    public boolean isRestrictedProtocol(String url) {
        if (url.startsWith("file:") || url.startsWith("ftp:") ||
                url.startsWith("ftps:") || url.startsWith("sock:") ||
                url.startsWith("smbclient:") || url.startsWith("gopher:") ||
                url.startsWith("resource:") || url.startsWith("about:") ||
                url.startsWith("moz:")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as loadPage apart from the certificate import, the restricted-protocol check and the
     * handle reset; it navigates instead of calling get.
     */
    public void navigateTo(String url) {
        if (!playOn) {
            return;
        }
        try {
            setLastActionTime();
            initDriverObjects(url);
            StepAction action = new StepAction("navigate_to", url);
            this.url = url;
            addToStep(action);
            beginThinkTime();
            this.driver.navigate().to(url);
            LOG.log(Level.SEVERE, monitorID +" Navigate to - " + url + " success");
            this.setPreviousAction("navigate_to");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception notified while navigateTo of " + url + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
            this.setPreviousAction("navigate_to");
        }
    }

    /**
     * The value argument is ignored: a fixed file is chosen by type, with jpg and png both mapped
     * to fileUpload.jpg and unknown or null types to the jpg file. There is no playOn check and no
     * StepAction, and errors are only logged.
     */
    public void uploadFile(String locatorType, String locator, String fileType, String value) {
        value = UPLOAD_FILE_DIRECTORY;
        if (fileType != null) {
            fileType = fileType.trim().toLowerCase();
            if ("txt".equals(fileType)) {
                value = value + "fileUpload.txt";
            } else if ("jpg".equals(fileType) || "png".equals(fileType)) {
                value = value + "fileUpload.jpg";
            } else if ("zip".equals(fileType)) {
                value = value + "fileUpload.zip";
            } else if ("json".equals(fileType)) {
                value = value + "fileUpload.json";
            } else if ("csv".equals(fileType)) {
                value = value + "fileUpload.csv";
            } else if ("xml".equals(fileType)) {
                value = value + "fileUpload.xml";
            } else {
                value = value + "fileUpload.jpg";
            }
        } else {
            value = value + "fileUpload.jpg";
        }

        try {
            WebElement element = this.driver.findElement(getIdentifier(locatorType, locator));

            LOG.log(Level.SEVERE, monitorID + "Going to upload the file");
            // Sending a file path to a file input selects that file for upload.
            element.sendKeys(value);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +"Exception notified while uploading the file of " + getExceptionMessage(e), e);
        }
    }


    /**
     * Reads the page-listener data the extension keeps on window; when it is absent the script
     * returns an empty array, the cast to Map throws, and an empty map comes back.
     */
    public HashMap getFirefoxExtData() {
        HashMap fData = new HashMap<String, Object>();

        try {
            JavascriptExecutor js = (JavascriptExecutor) driver;
            Object data = js.executeScript("return window.PageListener_data ? window.PageListener_data : []");
            Map<String, ? extends Object> networkMap = (Map<String, ? extends Object>) data;

            if (networkMap != null) {
                fData.put("loadstatus", networkMap.get("loadState"));
                fData.put("responsestatus", networkMap.get("pageStatus"));
                fData.put("responseCode", networkMap.get("pageRespCode"));
                fData.put("pageurl", networkMap.get("pageURL"));
                fData.put("pagerender", networkMap.get("pageRender"));
                fData.put("windowlogs", networkMap.get("windowlogs"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fData;

    }

    /**
     * Keys.valueOf needs an enum name such as "F9"; the key is sent twice, then ESCAPE, and
     * Keys.NULL releases any held modifiers.
     */
    public void sendActionKeys(String key) {
        try {
            Actions action = new Actions(driver);
            action.sendKeys(Keys.valueOf(key)).sendKeys(Keys.valueOf(key));
            action.sendKeys(Keys.ESCAPE).perform();
            action.sendKeys(Keys.NULL).perform();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	

	private Long previousLoadTime =-1l;

	/**
	 * This method will collect browser timings
	 */
	public void getNetworkPerformance() {
		// The timing script runs outside the try, so its failure propagates to the caller;
		// beginStep and shutDown both catch it.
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
				Long loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				Long domainLookupStart = Long.parseLong(networkMap
						.get("domainLookupStart").toString());
				// Page load time is loadEventEnd minus domainLookupStart: 1500 and 1000 give 500.
				// A load still in progress has loadEventEnd 0, which gives a negative difference
				// stored as -1; the latency and DNS figures use the same rule.
				pagelt = loadEventEnd-domainLookupStart > -1 ? loadEventEnd-domainLookupStart : -1;
				
				//network latency
				Long ntl = -1l;
				Long responseStart = Long.parseLong(networkMap.get("responseStart").toString());
				Long requestStart = Long.parseLong(networkMap
						.get("requestStart").toString());
				ntl = responseStart-requestStart > -1 ? responseStart-requestStart : -1;
				//domain look up calculation from values
				
				Long dnsLatency = -1l;
				Long domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd").toString());
				dnsLatency = domainLookupEnd-domainLookupStart > -1 ? domainLookupEnd-domainLookupStart : -1;
				
				if(pagelt > 600000){ 
					LOG.log(Level.SEVERE, monitorID + " page load time is greater than 600000 ms  "+ pagelt +" Load Event End "+loadEventEnd+" Domain Lookup Start "+ domainLookupStart);
				}
				// On the first call previousLoadTime is -1, so the four-argument form is always
				// used then.
				if(previousLoadTime > -1 && previousLoadTime.longValue() == pagelt){
					//Page load time is same as previous time.. we dont want to use previosu data
					currentStep.setNetworkPerformance(ntl,dnsLatency,pagelt);
				} else {
					//Page load time different from the previous load time.. we can use the nt data
					currentStep.setNetworkPerformance(ntl,dnsLatency,pagelt,Boolean.TRUE);
				}
				
				
				previousLoadTime = pagelt;
			}
			
			// In APM mode, navigation and resource timing entries plus the listener's request
			// sizes go to the step; otherwise the waterfall may be captured instead.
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
				// The F9 keystroke comes before reading requestsArray from localStorage; the data
				// is then stored as wr_<stepId>_<locId>_<collectionTime>.json.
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
		// Time is added to the cumulative total even when reading the data failed.
		cumulativeTimeForWaterFallChart += (System.currentTimeMillis() - networkStartTime);
		LOG.log(Level.SEVERE, monitorID + " time taken to construct waterFall chart data  => " + (System.currentTimeMillis() - networkStartTime)
				+ " cumulative time to contruct data " + cumulativeTimeForWaterFallChart);
	}
	
	
	/**
	 * Asks the page listener to reset; errors are printed and ignored.
	 */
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
		// Element properties are fetched through localStorage: the locator is written, ARROW_DOWN
		// is sent to the page, then "identifiers" (comma-separated) and "values"
		// (newline-separated) are read and paired by position, so "id,name" with "a\nb" gives
		// {id=a, name=b}. Fewer values than identifiers throws part-way and returns the entries
		// added so far.
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// Double quotes in the value are backslash-escaped before being stored.
			value = value.replace("\"", "\\\"");
			ls.setItemInLocalStorageRBM("identifier", locator);
			ls.setItemInLocalStorageRBM("value", value);
			Actions act = new Actions(driver);
			act.sendKeys(Keys.ARROW_DOWN).perform();
			String identifiers[] = ls.getItemFromLocalStorage("identifiers").split(",");
			String values [] = ls.getItemFromLocalStorage("values").split("\n");
			for(int i =0;i < identifiers.length;i++){
				fxElemProps.put(identifiers[i].trim(), values[i].trim());
			}
			ls.clearLocalStorage();
			LOG.log(Level.SEVERE, monitorID+" Element Props "+fxElemProps);
		} catch(Exception e){
			e.printStackTrace();
		}
		return fxElemProps;
	}
	
	
	/**
	 * Reads the HTTP status the extension recorded for the current URL and reports an error page
	 * or connection failure.
	 */
	public void verifyPageLoadStatus() {
		if (!playOn) {
			return;
		}
		try {
			org.json.JSONObject statusCodeObj = null;
			int respCode = 200;
			String pageStatus = "";
			String currentUrl = webDriver.getCurrentUrl();
			Actions act = new  Actions(webDriver);
			// The SHIFT keystroke comes before statusCodeMap is read from localStorage.
			act.sendKeys(Keys.SHIFT).perform();
			String obj = (String) ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('statusCodeMap');", new Object[0]);
			if ((obj != null) && (!obj.isEmpty())) {
				statusCodeObj = new org.json.JSONObject(obj);
			}
			if ((statusCodeObj != null) && (statusCodeObj.has(currentUrl))) {
				LOG.log(Level.SEVERE, monitorID + "yes response code is there and response code is " + statusCodeObj.get(currentUrl));
				// Entries look like "404,Not Found": the code is used only when the second part is
				// not "undefined", otherwise the default 200 stays. An entry without a comma
				// throws, which is caught and logged.
				String[] pageStatusCode = String.valueOf(statusCodeObj.get(currentUrl)).split(",");
				if (!"undefined".equals(pageStatusCode[1])) {
					respCode = Integer.parseInt(pageStatusCode[0]);
					pageStatus = pageStatusCode[1];
					LOG.log(Level.SEVERE, " final response code is " + respCode + " pageStatus is " + pageStatus);
				} 
			}
			String domain = "";
			if (!currentUrl.equals("")) {
				if (currentUrl.indexOf("http") != -1) {
					URL u = new URL(currentUrl);
					domain = u.getHost();
				}
			}
			Exception pageEx = null;
			// Specific codes are checked first; the connection text checks only apply to other
			// codes, and any remaining code above 400, such as 502, is reported as an unreachable
			// host.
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
			scriptStatus.onException(pageEx, this.driver);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the raw driver for the given base URL and re-applies position, size, the implicit wait
	 * in seconds and the page load timeout; scriptStatus is registered as listener on the new
	 * wrapper.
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
		driver.manage().timeouts()
				.implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		driver.manage().timeouts()
				.pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);
		driver.register(scriptStatus);
		actions = new Actions(driver);
		ls = new LocalStorageJS(driver);
	}

	/**
	 * Closes the current window; if that fails, the whole playback is shut down.
	 */
	public void close() {
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			e.printStackTrace();
			emergencyShutDown();
		}
	}

	/**
	 * Sleeps for the given number of milliseconds on the playback thread and adds it to
	 * cumulativeWaiTime; a non-numeric value throws after the action was added, and is only
	 * printed.
	 */
	public void pause(String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause",timeOut);
			addToStep(stepAction);
			stepAction.start();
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

	/**
	 * Delegates to Selenium's selectPopUp; failures are reported.
	 */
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
		
		// The action's time is added to the step's assertion time.
		try{
			StepAction stepAction = new StepAction("wait for Text present",keywordToPresent);
			addToStep(stepAction);
			stepAction.start();
			// The keyword is a case-insensitive regex searched for up to 20 seconds.
			Boolean isKeyWordPresent = waitForKeyWordToPresent(keywordToPresent);
			stepAction.end();
			currentStep.addAssertionTime(stepAction.getStepTime());

			LOG.log(Level.SEVERE, monitorID + " wait for keyword present : "
					+ keywordToPresent + " status is==> " + isKeyWordPresent
					+ " & storeHtml is  " + storeHTML);

			currentStep.setAvailabileTextStatus(isKeyWordPresent,
					keywordToPresent);

			// A missing keyword marks the step status 2 without stopping playback, and always
			// overwrites contentCheckFailedStep.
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

	
	/**
	 * Polls the page source for up to 20 seconds; an invalid regex makes every poll return false,
	 * so the result is false after the wait.
	 */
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
						Pattern pattern = Pattern.compile(keywordToBePresent,
								Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(content);
						return matcher.find();
					} catch (Exception e) {
						return false;
					}
				}
			};
			// Throwable is caught below, so a timeout also ends as false.
			Wait<WebDriver> wait = new WebDriverWait((WebDriver) driver, 20);
			until = wait.until(expectation);
		} catch (Throwable error) {
			LOG.log(Level.SEVERE, monitorID
					+ " exception while getting the keyword to be present: "
					+ Util.getStackTrace(error));
		}
		return until;
	}

	/**
	 * Waits until the document is complete, and until no jQuery requests are active if the page
	 * had jQuery when the wait began; an empty timeout uses pageLoadTimeout seconds. A failure is
	 * only logged and leaves pageResponseState false.
	 */
	public void waitForPageLoad(String timeout) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID
					+ " Waiting for the page to load completely Timeout : "
					+ pageLoadTimeout);
			pageResponseState = false;
			final JavascriptExecutor js = (JavascriptExecutor) driver;
			// jQuery presence is tested once, at the start, not on each poll.
			final boolean isJquery = (Boolean) js.executeScript(
					"return !!window.jQuery", new Object[0]);
			int waitTime = pageLoadTimeout;
			if (timeout != null && !timeout.isEmpty()) {
				waitTime = Integer.parseInt(timeout);
			}
			Wait<WebDriver> wait = new WebDriverWait((WebDriver) driver,
					waitTime);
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

	/**
	 * Delegates to Selenium's waitForFrameToLoad; failure is reported.
	 */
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

	/**
	 * Exact, case-sensitive title comparison; a mismatch marks the step down with the title error
	 * code and ends playback.
	 */
	public void assertTitle(String title) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = new StepAction("Assert Title",title);
			addToStep(stepAction);
			stepAction.start();
			String currentTitle = webDriverBackedSelenium.getTitle();
			if (!currentTitle.equals(title)) {
				stepAction.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String, String> errorVariables = new HashMap<>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", title);
				errorVariables.put("title_found", currentTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, Constants.REALBROWSER_TITLE_ASSERTION_FAILED);
				LOG.log(Level.SEVERE, monitorID 	+ " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - " + currentTitle);
				isShutDownFromScriptStatus = true;
				shutDown();
			}
			stepAction.end();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID 	+ " Exception notified while assertTitle of " + title + " is :::::: " + getExceptionMessage(e));
		}
	}

	/**
	 * Presence wrapper around assertText.
	 */
	public void assertTextPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(text, true,
				Boolean.parseBoolean(continueOnFailure));
	}

	/**
	 * Absence wrapper around assertText.
	 */
	public void assertTextNotPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(text, false,
				Boolean.parseBoolean(continueOnFailure));
	}

    /**
     * Failed keywords and their locators from assertTextOrElementByAttributes accumulate here
     * comma-separated; shutDown reformats them, so one failure "abc" becomes :-"abc" is and two
     * become s "abc, def" are. downKeyWord and downIdenifier hold the keyword that stopped
     * playback, and cfkc holds the saved page source.
     */
    public String keywords = "";
    public String identifiers = "";
    public Boolean multiKeyWordFailed = false;
    public String cfkc = "";
	public String downKeyWord = "";
	public String downIdenifier = "";

    /**
     * Checks that an element exists and is visible and, unless only the element is checked, that
     * its visible text matches a case-insensitive regex.
     */
    public void assertTextOrElementByAttributes(String identifier, String value, String textToMatch, String elementCheck, String continueOnFailure) {
        // An element-only check needs elementCheck true and an empty text; any text turns it into
        // a text check.
        boolean isElementCheck = Boolean.parseBoolean(elementCheck) && textToMatch.isEmpty();
        LOG.log(Level.SEVERE, monitorID + " element check is  " + isElementCheck);
        StepAction stepAction = !isElementCheck ? new StepAction("Assert Text from Element", identifier, value, textToMatch) : new StepAction("Assert Element", identifier, value);

        if (!playOn) return;
        try {
            addToStep(stepAction);
            stepAction.start();
            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            boolean ifElementPresent = waitForElementPresence(by);  // Verifying whether element is present or not
            boolean isContentCheckSucces = false;
            if (ifElementPresent) {
                waitForElementVisibility(by);
                if (isElementVisible) {
                    if (!isElementCheck) {
                        String textFormTheElement = "";

                        textFormTheElement = driver.findElement(by).getText();

                        Pattern pattern = Pattern.compile(textToMatch, Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(textFormTheElement);

                        if (matcher.find()) {
                            isContentCheckSucces = true;
                        } else {
                            // An empty continueOnFailure counts as continuing: the failure is
                            // collected and playback goes on.
                            if (continueOnFailure.isEmpty() || Boolean.parseBoolean(continueOnFailure)) {
                                if (!keywords.isEmpty()) {
                                    keywords += ", ";
                                    identifiers += ", ";
                                    multiKeyWordFailed = true;
                                }
                                keywords += textToMatch;
                                identifiers += identifier + "=" + value;
                                //Take a screen shot
                                if (currentStatus == 1 && storeTroubleScreenShots && !isTestPlayBack
                                        && !isScreenShotDc) {        //not to capture screenshot in trouble shooter
                                    storeScreenshotAndHtml();      //Take a screen shot
                                }

                            } else {
                                downKeyWord = textToMatch;
                                downIdenifier = identifier + "=" + value;
                                // Playback-stopping failure: the keyword and locator are recorded
                                // before reporting.
                                scriptStatus.onException(new Exception("rbm keyword check is failed"), webDriver);
                            }
                        }
                        LOG.log(Level.SEVERE, monitorID + " status of assert text -> " + textToMatch + " is " + isContentCheckSucces);
                    }
                } else {
                    // The messages embed the keyword and locator between fixed delimiter markers.
                    if (isElementCheck)

                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in assert element check"), webDriver);
                    else
                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value), webDriver);

                }
            } else {
                if (isElementCheck)
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for assert element check" + identifier + "=" + value), driver);
                else
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value), driver);

            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
        // The action is ended whatever the outcome.
        stepAction.end();
    }

    private int staleElementTimeout = 8;

    public void setSetElementTimeout(String staleElementTimeOut) {
        staleElementTimeout = Integer.parseInt(staleElementTimeOut);
    }

    /**
     * Repeatedly tries to enter the given frame, read its source and go back to the top document,
     * for up to staleElementTimeout seconds; true once this works. It always finishes at the top
     * document, not in the frame it started in.
     */
    public boolean checkForStaleElementException(WebElement webElement) {
        if (!playOn) return false;

        boolean until = false;

        final WebElement wbe = webElement;

        try {

            ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver driver) {

                    try {
                        driver.switchTo().frame(wbe);
                        webDriverBackedSelenium.getHtmlSource();
                        driver.switchTo().defaultContent();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            };

            Wait<WebDriver> wait = new WebDriverWait(driver, staleElementTimeout);

            until = wait.until(expectation);


        } catch (Throwable error) {
            LOG.log(SEVERE, monitorID + " exception while testing the stale element error: " + Util.getStackTrace(error));

        }

        return until;
    }

    int assertCheckTimeout = 5;

    /**
     * Capped at 10 seconds; a non-numeric value keeps the previous value.
     */
    public void setAssertCheckTimeOut(String timeout) {

        try {
            assertCheckTimeout = Integer.parseInt(timeout);
            if (assertCheckTimeout > 10) {
                assertCheckTimeout = 10;
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " exception while setting the assertTimeout: " + e.getMessage());

        }
    }

    /**
     * Polls the page source with a case-insensitive regex for up to assertCheckTimeout seconds; a
     * timeout or invalid regex gives false.
     */
    public boolean isContentPresence(final String contentMatch) {

        boolean isContentPresent = false;
        try {

            Wait<WebDriver> wait = new WebDriverWait(driver, assertCheckTimeout);

            isContentPresent = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {
                    Pattern pattern = Pattern.compile(contentMatch, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(driver.getPageSource());
                    return matcher.find();
                }
            });
            return isContentPresent;
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " exception while dynamic wait of assert check: " + e.getMessage());
            return isContentPresent;
        }
    }

    /**
     * Checks a regex in the page source, first with a single case-sensitive search, then by
     * polling case-insensitively: "Total: \d+" against "total: 5" fails the first test but passes
     * the second.
     */
    public void regexCheck(String regex, String continueOnFailure) {
        if (!playOn) return;
        try {

            StepAction stepAction = new StepAction("Regex Check", regex);
            addToStep(stepAction);
            stepAction.start();
            String htmlResponse = webDriverBackedSelenium.getHtmlSource();

            LOG.log(SEVERE, monitorID + " Regex going to check is " + regex);

            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(htmlResponse);

            if (m.find()) {
                currentStep.setRegexStatus(true, regex);
            } else if (isContentPresence(regex)) {
                currentStep.setRegexStatus(true, regex);
            } else {
                currentStep.setRegexStatus(false, regex);
                // Only the first failing content check records its step and page source.
                if (contentCheckFailedStep == null) {
                    contentCheckFailedStep = currentStep.getStepId();

                    if (storeHTML) {
                        htmlContent = driver.getPageSource();
                        LOG.log(SEVERE, monitorID + " html content stored..  : ");
                    }

                    LOG.log(SEVERE, monitorID + " Regex check failed step " + contentCheckFailedStep);
                }

                if (contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {
                    LOG.log(SEVERE, monitorID + "Entering in if block");
                    if (currentStep.getRegex() != null) {
                        regexString = currentStep.getRegex();
                    }
                }


                // Stopping sets status 0 and calls shutDown without setting
                // isShutDownFromScriptStatus, so shutDown still runs its previous-action check.
                if (!Boolean.parseBoolean(continueOnFailure)) {

                    currentStep.setRegexChecktStatus(0);
                    LOG.log(SEVERE, monitorID + "  Regex Check Failed ... stopping the playback");
                    stepAction.end();
                    shutDown();
                    return;
                }
                // Status 2 marks a tolerated failure.
                currentStep.setRegexChecktStatus(2);
            }
            LOG.log(SEVERE, monitorID + " get Regex check status " + currentStep.getRegexStatus());
            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
        } catch (Exception e) {
            setDriverMaxTimeOut();
            LOG.log(SEVERE, monitorID + " Exception notified while Regex Check =" + regex + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
            e.printStackTrace();
        }
    }

    /**
     * Checks one or more keywords in the page and in each frame. Outside APM mode one keyword
     * found anywhere satisfies presence; in APM mode every keyword is checked, presence fails if
     * any is missing, and absence fails if any is found.
     */
    public void assertText(String text, boolean presence, boolean continueOnFailure) {
        if (!playOn) return;
        try {
            StepAction stepAction = presence ? new StepAction("Assert text present", text) : new StepAction("Assert text not present", text);
            addToStep(stepAction);
            stepAction.start();

            ArrayList<String> stringList = getStrings(text);
            // With several tokens the original text is kept for reporting; with one, the unquoted
            // token is used. Empty text leaves no token, get(0) throws, and the exception is only
            // logged.
            text = stringList.size() > 1 ? text : stringList.get(0);
            boolean status = false;
            boolean stepStatus = true;
            String content = webDriverBackedSelenium.getHtmlSource();
            String keyword = "";
            Boolean checkFrameList = false;
            List<WebElement> iframes = null;
            for (String string : stringList) {
                boolean stringStatus = false;

                LOG.log(SEVERE, monitorID + " string going for content match is " + string);
                Pattern pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(content);
                keyword = string;
                if (matcher.find()) {
                    if (Boolean.getBoolean("isAPM")) {
                        stringStatus = true;
                        status = true;
                        if (!presence) {
                            stepStatus = false;
                            failedNotPresentString += string + ";";
                            LOG.log(SEVERE, monitorID + " failed not present string value : " + failedNotPresentString);
                        }
                        continue;
                    }
                    status = true;
                    break;
                } else {
                    // The frame list is built once, at the first miss, with the shorter implicit
                    // wait.
                    if (!checkFrameList) {
                        setDriverTimeoutForFrame(frameTimeOut - 5);
                        iframes = driver.findElements(By.xpath("//iframe"));
                        iframes.addAll(driver.findElements(By.xpath("//frame")));
                        checkFrameList = true;
                    }

                    if (!status || (Boolean.getBoolean("isAPM") && !stringStatus)) {
                        LOG.log(SEVERE, monitorID + " iframes present :  " + iframes);
                        for (WebElement webElement : iframes) {
                            try {
                                // Each frame is entered and then left through defaultContent, so
                                // after a frame search the driver is at the top document.
                                driver.switchTo().frame(webElement);
                                String iframeContent = webDriverBackedSelenium.getHtmlSource();
                                driver.switchTo().defaultContent();
                                pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                                matcher = pattern.matcher(iframeContent);
                                if (matcher.find()) {
                                    if (Boolean.getBoolean("isAPM")) {
                                        stringStatus = true;
                                        status = true;
                                        if (!presence) {
                                            stepStatus = false;

                                            failedNotPresentString += string + ";";
                                        }
                                        continue;
                                    }
                                    status = true;
                                    break;
                                }
                            } catch (Exception e) {
                                LOG.log(SEVERE, monitorID + " Exception while checking the content in the frame " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
                            }
                        }
                    }
                    if (Boolean.getBoolean("isAPM")) {
                        if (presence && !stringStatus) {
                            stringStatus = false;
                            stepStatus = false;
                            failedPresentString += string + ";";
                        }
                        LOG.log(SEVERE, monitorID + " failed present string value : " + failedPresentString);
                    } else if (status) {
                        break;
                    }
                }
            }
            // Absence inverts the result: finding the keyword now means failure.
            status = presence ? status : !status;

            if (!presence) {
                if (Boolean.getBoolean("isAPM"))
                    currentStep.setUnAvailabileTextStatus(stepStatus, text);
                else
                    currentStep.setUnAvailabileTextStatus(status, text);
            }
            LOG.log(SEVERE, monitorID + " get UnAvailable text status " + currentStep.getAvailableTextStatus());

            if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                if (contentCheckFailedStep == null) {
                    if (storeHTML) {
                        htmlContent = driver.getPageSource();
                        if (presence) {
                            // When page source is being stored, a presence failure gets one more
                            // polled attempt with isContentPresence on the last keyword before it
                            // counts.
                            if (isContentPresence(keyword)) {
                                status = true;
                                stepStatus = true;
                            }
                            if (Boolean.getBoolean("isAPM"))
                                currentStep.setAvailabileTextStatus(stepStatus, text);
                            else
                                currentStep.setAvailabileTextStatus(status, text);
                        }
                    }

                    if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                        contentCheckFailedStep = currentStep.getStepId();
                        LOG.log(SEVERE, monitorID + " content check failed step " + contentCheckFailedStep);
                    }
                }

                if (presence) {

                    if (Boolean.getBoolean("isAPM"))
                        currentStep.setAvailabileTextStatus(stepStatus, text);
                    else
                        currentStep.setAvailabileTextStatus(status, text);
                }

                if (contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {

                    LOG.log(SEVERE, monitorID + "Entering in if block");
                    if (currentStep.getAvailableText() != null) {
                        availabilityString = currentStep.getAvailableText();
                    }
                    if (currentStep.getUnavailableText() != null) {
                        unAvailabilityString = currentStep.getUnavailableText();
                    }

                }
            }

            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
            // continueOnFailure gives status 2 and carries on; otherwise status 0 ends playback.
            if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                if (continueOnFailure) {
                    if (presence) {
                        currentStep.setTextToBepresentStatus(2);
                    } else {
                        currentStep.setTextNotToBepresentStatus(2);
                    }
                } else {
                    if (presence)
                        currentStep.setTextToBepresentStatus(0);
                    else
                        currentStep.setTextNotToBepresentStatus(0);

                    LOG.log(SEVERE, monitorID + "  Assert Text Failed ... stopping the playback");
                    isShutDownFromScriptStatus = true;
                    shutDown();
                }
            }
        } catch (Exception e) {
            setDriverMaxTimeOut();
            LOG.log(SEVERE, monitorID + " Exception notified while assertText " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
            e.printStackTrace();
        }
    }

    /**
     * Sets whether the next confirmation is accepted or dismissed.
     */
    public void acceptNextAlert(String status) {
        if (!playOn) return;
        LOG.log(SEVERE, monitorID + " acceptNextAlert : status =====> " + status);
        acceptNextAlert = Boolean.parseBoolean(status);
    }

    /**
     * Accepts or dismisses the open confirmation only when its trimmed text equals the query; a
     * mismatch leaves it open without error, and no alert is reported as a failure.
     */
    public void assertConfirmation(String query) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertConfirmation", query, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            LOG.log(SEVERE, monitorID + " assertConfirmation : query ==> " + query + " ,alert text ==> " + alertText);
            if (query.trim().equals(alertText.trim())) {
                if (acceptNextAlert) {
                    alert.accept();
                    LOG.log(SEVERE, monitorID + " assertConfirmation : alertAccepted");
                } else {
                    alert.dismiss();
                    LOG.log(SEVERE, monitorID + " assertConfirmation : alertDismissed");
                }
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertConfirmation " + query + " is :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        } finally {
            acceptNextAlert = true;
        }
    }

    /**
     * Waits up to 5 seconds for an alert and accepts it only when the text matches.
     */
    public void assertAlert(String query) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertAlert", query, "");
            addToStep(action);
            WebDriverWait wait = new WebDriverWait(driver, 5);
            wait.until(ExpectedConditions.alertIsPresent());
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            LOG.log(SEVERE, monitorID + " assertAlert : query ==> " + query + " ,alert text ==> " + alertText);
            if (query.trim().equals(alertText.trim())) {
                alert.accept();
                LOG.log(SEVERE, monitorID + " assertAlert : alertAccepted");
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertAlert " + query + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    public void setTextForNextPrompt(String text) {
        textForNextPrompt = text;
    }

    /**
     * Returns and accepts the open alert's text; with no alert it returns "" and sets
     * isIgnoreModelDialog.
     */
    public String getAlert() {
        String modalMsg = "";
        try {
            modalMsg = driver.switchTo().alert().getText();
            LOG.log(SEVERE, monitorID + " in get alert methode i got the alert" + modalMsg);
            driver.switchTo().alert().accept();
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " in get alert catch block ");
            isIgnoreModelDialog = true;
        }
        return modalMsg;
    }

    /**
     * Answers a prompt with the prepared text when its message matches; the prepared text is
     * cleared either way.
     */
    public void assertPrompt(String message) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertPrompt", message, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            final String promptMessage = alert.getText();
            LOG.log(SEVERE, monitorID + " assertPrompt : query ==> " + message + " ,alert text ==> " + promptMessage);
            if (message.trim().equals(promptMessage.trim())) {
                alert.sendKeys(textForNextPrompt);
                alert.accept();
                LOG.log(SEVERE, monitorID + " assertPrompt : Message \"" + textForNextPrompt + "\" sent");
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertPrompt " + message + " is :::::: " + getExceptionMessage(e));
            e.printStackTrace();
            scriptStatus.onException(e, driver);
        } finally {
            textForNextPrompt = "";
        }
    }

    /**
     * Only the first action of a step starts the clock; later actions leave it as it is.
     */
    public void beginThinkTime() {
        if (thinkStartTime == -1) {
            thinkStartTime = System.currentTimeMillis();
        }
    }
	public String downIdenifierVal = "";
	

	/**
	 * Despite the name, only the page source is captured, into cfkc.
	 */
	public void storeScreenshotAndHtml(){
		try {
			cfkc = webDriverBackedSelenium.getHtmlSource();
			LOG.log(Level.SEVERE, monitorID 	+ "  html stored for keyword check failed status ");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Error while taking the screenshot" + e.getMessage());
		}
	}

    /**
     * Absence counterparts of keywords and identifiers, posted by shutDown as akeywords and
     * aidentifiers.
     */
    String assertkeywords = "";
    String assertidentifiers = "";
    boolean assertmultiKeyWordFailed = false;
    public String assertdownKeyWord = "";
    public String assertdownIdenifier = "";

    /**
     * Fails when the element's visible text does match the regex; a missing element is reported as
     * a keyword-check failure.
     */
    public void assertTextNotPresentCheck(String identifier, String value, String textToMatch,String continueOnFailure) {
    	
        LOG.log(Level.SEVERE, monitorID + " going to check for assertNotPresent  for identifier "+ identifier +"="+value+" and keyword to match is "+textToMatch) ;
        StepAction stepAction =new StepAction("Assert Text Not Present from Element", identifier, value, textToMatch);
        if(!playOn) return;
        try{
            addToStep(stepAction);
            
            stepAction.start();
            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            boolean ifElementPresent = waitForElementPresence(by);
            boolean isContentCheckSucces = false; 
            if(ifElementPresent){
                String textFormTheElement="";
                textFormTheElement=driver.findElement(by).getText();
                LOG.log(Level.SEVERE,monitorID +" in assertNotPresnt : content from the identifier is "+textFormTheElement);
                Pattern pattern = Pattern.compile(textToMatch,Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(textFormTheElement);
                if(matcher.find()){
                	 isContentCheckSucces = true;
                   if(continueOnFailure.isEmpty()||Boolean.parseBoolean(continueOnFailure)){

                        if(!assertkeywords.isEmpty()) {
                            assertkeywords += ", ";
                            assertidentifiers += ", ";
                            assertmultiKeyWordFailed =true;
                        }
                        assertkeywords += textToMatch;
                        assertidentifiers += identifier+"="+value;
	                    if(currentStatus ==1 && storeTroubleScreenShots && !isTestPlayBack && !isScreenShotDc) {
	                       storeScreenshotAndHtml();
	                    }
                    } else {
                        assertdownKeyWord = textToMatch;
                        assertdownIdenifier = identifier+"="+value;
                        scriptStatus.onException(new Exception("rbm keyword check not presesnt is failed"), webDriver);
                    }
                }

                LOG.log(Level.SEVERE, monitorID+" status of assert text -> "+textToMatch+ " is "+isContentCheckSucces) ;
            }else{
                scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for keyword check $$s247$$"+textToMatch+ "$$s247$$" + identifier + "=" + value),driver);
            }
        }catch (Exception e){
            scriptStatus.onException(e,driver);
        }
        stepAction.end();
    }
    /**
     * Maps a locator type to a By; any other type, such as title or index, gives null, as does a
     * stopped playback.
     */
    public By getIdentifier(String identifier, String value) {
		if (!playOn)
			return null;
        try {
            By by = null;
            if (identifier.equals("id"))
                by = By.id(value);
            else if (identifier.equals("name"))
                by = By.name(value);
            else if (identifier.equals("css"))
                by = By.cssSelector(value);
            else if (identifier.equals("linktext"))
                by = By.linkText(value);
            else if (identifier.equals("partiallinktext"))
                by = By.partialLinkText(value);
            else if (identifier.equals("xpath"))
                by = By.xpath(value);
           
            return by;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getIdentifier " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
        }
        return null;
    }
    /**
     * Builds Selenium 1 locators: "id" and "user" give "id=user", "linktext" becomes "link=", and
     * other types come back unchanged.
     */
    public String getLocator(String locatorType, String locator) {
        try {
            if (locatorType.equals("id"))
                locator = "id=" + locator;
            else if (locatorType.equals("name"))
                locator = "name=" + locator;
            else if (locatorType.equals("linktext"))
                locator = "link=" + locator;
            else if (locatorType.equals("css"))
            locator = "css=" + locator;
            else if (locatorType.equals("xpath"))
                locator = "xpath=" + locator;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getLocator " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
        }
        return locator;
    }
   /**
    * Flashes the element red three times, about 20 ms per colour change, then restores its
    * original colour.
    */
   public static void flash(WebElement element, WebDriver driver) {
        JavascriptExecutor js = ((JavascriptExecutor) driver);
        String bgcolor = element.getCssValue("backgroundColor");
        for (int i = 0; i < 3; i++) {
            changeColor("rgb(200,0,0)", element, js);
            changeColor(bgcolor, element, js);
        }
    }
    /**
     * The colour is placed in the script text and the element is passed as an argument.
     */
    public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
        js.executeScript("arguments[0].style.backgroundColor = '" + color + "'",element);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }
    /**
     * Arguments that the locator-only replay cannot carry, saved by typeKeys and selectItem for
     * startIntelligentPlay.
     */
    private String intelligentPlayKeys = "";
    private String intelligentPlayUseType = "";
    private String intelligentPlayItemType = "";
    private String intelligentPlayItemValue = "";
    /**
     * Looks for a working locator among the candidates recorded for the current action, optionally
     * records it for a script update, then replays the action with it. The replay runs with
     * isIntelligentPlay still true, so the called method reuses the current StepAction; if nothing
     * better is found, the original locator is replayed.
     */
    public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
        LOG.log(Level.SEVERE, monitorID + " Intelligent play took over for action \"" + action + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \"" + failedIdentifierValue + "\"");
		// A short implicit wait so that probing absent locators fails fast; the finally block
		// restores the normal one.
		setDriverMiniTimeOut();
		Long intelligentPlayStartTime = System.currentTimeMillis();
        isIntelligentPlay = true;
        String identifier = failedIdentifierType;
        String value = failedIdentifierValue;

        try {
            StepAction currentAction = scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);
            // org.json getString throws when a key is missing, which is caught and reported.
            org.json.JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();

            if (availableCandidates != null) {
				Properties validCandidates = findValidCandidate(action, availableCandidates.getString("id"), availableCandidates.getString("name"), availableCandidates.getString("css"), availableCandidates.getString("xpath"), availableCandidates.getString("link"));

                if((validCandidates != null) && (validCandidates.get("webelement") != null)) {
                    identifier = validCandidates.getProperty("identifier");
                    value = validCandidates.getProperty("value");

    				LOG.log(Level.SEVERE, monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);

					Properties updateScriptProps = new Properties();
					updateScriptProps.put("stepId", currentStep.getStepId().toString());
					updateScriptProps.put("failedAction", action);
					updateScriptProps.put("failedIdentifierType", failedIdentifierType);
					updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
					updateScriptProps.put(identifier, value);
					
					if(isScreenShotDc && updateScriptInScreenShotDc) {
						// Asks the extension for every locator of the element found, then
						// re-probes them all with the update flag, so every visible one is listed.
						HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

						String newId = (scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "");
						String newName = (scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "");
						String newLinkText = (scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "");
						String newCSS = (scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "");
						String newXpath = (scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "");

						Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);

						if((validCandidateProps != null) && (validCandidateProps.get("intelligentPlayCandidates") != null) && (! validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) ) {
							String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
							updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);							
						} else {
							newId = availableCandidates.getString("id");
							newName = availableCandidates.getString("name");
							newLinkText = availableCandidates.getString("link");
							newCSS = availableCandidates.getString("css");
							newXpath = availableCandidates.getString("xpath");

							String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId, newName, newCSS, newXpath, newLinkText, null, null);							
							updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
						}
					}

					// Records an update in screenshot DC mode, or whenever the working locator
					// differs from the recorded one.
					if((isScreenShotDc && updateScriptInScreenShotDc) || ! identifier.equals(failedIdentifierType) || ! value.equals(failedIdentifierValue)) {
						updateScriptPropsList.add(updateScriptProps);
						updateScriptFromIntelligentPlay = true;
					} else if(identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
						LOG.log(Level.SEVERE, monitorID + " Intelligent play : failed Candidates and new candidates are same. No updation required.");
					}
				}
			}

            String displayName = currentAction.getDisplayName();

            // Time spent searching is added to the step before the replay starts.
            currentStep.addIntelligentPlayTime(System.currentTimeMillis() - intelligentPlayStartTime);

            // Dispatches on the action name; set_text, set_password and select_item are matched as
            // substrings, so their test-play forms match too, and an unknown name replays nothing.
            if(action.equals("click_element") || (action.equals("click_element_test_play") && isEditScript)) {
                clickElement(identifier, value, displayName, "");
            } else if(action.equals("double_click") || action.equals("doubleClick_element_test_play")) {
            	doubleClickElement(identifier, value, displayName, "");        	
            } else if(action.equals("mouseOver") || action.equals("mouse_over_test_play")) {
                mouseOver(identifier, value, displayName, "");
            } else if(action.equals("showContextMenu") || action.equals("context_menu_test_play")) {
                showContextMenu(identifier, value, displayName, "");
            } else if(action.equals("checkElement") || action.equals("check_element_test_play")) {
                checkElement(identifier, value, displayName, "");
            } else if(action.equals("uncheckElement") || action.equals("uncheck_element_test_play")) {
                uncheckElement(identifier, value, displayName, "");
            } else if(action.equals("focus") || action.equals("focus_test_play")) {
                focus(identifier, value, displayName, "");
            } else if(action.indexOf("set_text") != -1) {
                setText(identifier, value, currentAction.getValue(), displayName, "");
            } else if(action.indexOf("set_password") != -1) {
                setPassword(identifier, value, currentAction.getValue(), displayName, "");
            } else if(action.equals("typeKeys") || action.equals("type_keys_test_play")) {
                typeKeys(identifier, value, intelligentPlayKeys, displayName, "", intelligentPlayUseType);
            } else if(action.indexOf("select_item") != -1) {
                selectItem(identifier, value, intelligentPlayItemType, intelligentPlayItemValue, displayName, "");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified in intelligent play - " + e);
			LOG.log(Level.SEVERE, monitorID + Util.getStackTrace(e));
            scriptStatus.onException(e, driver);
        } finally {
            isIntelligentPlay = false;
    		setDriverMaxTimeOut();
        }
    }
    
    /**
     * Picks the first non-empty locator in the order id, name, link text, css, xpath without
     * probing the page, then lists the alternatives the extension reports for that element.
     */
    public Properties getSeleniumIntelligentPlayCandidates(String id, String name, String css, String xpath, String link) {
		Properties candidateProps = new Properties();

		String identifier = null;
		String value = null;
		
		if (id.length() > 0) {
			identifier = "id";
			value = id;
		} else if (name.length() > 0) {
			identifier = "name";
			value = name;
		} else if (link.length() > 0) {
			identifier = "linktext";
			value = link;
		} else if (css.length() > 0) {
			identifier = "css";
			value = css;
		} else if (xpath.length() > 0) {
			identifier = "xpath";
			// The xpath field is expected to start with "#XPATH#": "#XPATH#//a" splits into "" and
			// "//a", so the second piece is used; without the leading separator there is no second
			// piece and this throws.
			value = xpath.split("#XPATH#")[1];
		}

		LOG.log(Level.SEVERE, monitorID + " Selenium Intelligent play Candidate: Identifier - \"" + identifier + "\" and identifier Value - \"" + value + "\"");

		HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

		String newId = (scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "");
		String newName = (scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "");
		String newLinkText = (scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "");
		String newCSS = (scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "");
		String newXpath = (scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "");

		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

		if(newId.length() > 0)
			intelligentPlayCandidates.append("id=").append(newId).append("#SEP#");

		if (newName.length() > 0)
			intelligentPlayCandidates.append("name=").append(newName).append("#SEP#");

		if (newLinkText.length() > 0)
			intelligentPlayCandidates.append("linktext=").append(newLinkText).append("#SEP#");

		if (newCSS.length() > 0)
			intelligentPlayCandidates.append("css=").append(newCSS).append("#SEP#");

		if (newXpath.length() > 0)
			intelligentPlayCandidates.append("xpath=").append(newXpath).append("#SEP#");

		candidateProps.put("identifier", identifier);
		candidateProps.put("value", value);
		// The list starts as "#SEP#", five characters, so a longer list means the extension
		// reported something; otherwise the chosen locator alone is listed, as in
		// "#SEP#id=x#SEP#".
		if (intelligentPlayCandidates.length() > 5) // appended for #SEP#
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		else {
			intelligentPlayCandidates.append(identifier + "=").append(value).append("#SEP#");
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		}

		return candidateProps;
    }

    /**
     * Waits up to 5 seconds for the element to be gone; a timeout is only logged.
     */
    public void waitForElementToDisappear(String identifier, String value) {
        By by = null;
        try {
            LOG.log(Level.SEVERE, monitorID + " WaitForElementToDisappear of " + identifier + "=" + value);
            if(!playOn) return;
            beginThinkTime();

            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            addToStep(action);
            action.setBy(by);
            WebDriverWait wait= new WebDriverWait(driver,5000/1000);
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch(Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while waitForElementToDisappear of " + String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + e.getMessage());
        }
    }

    /**
     * Drags the first element onto the second when both are present and visible; there is no
     * playOn check, and failures are only logged.
     */
    public void dragAndDrop(String identifier1, String identifier2, String value1,String value2){
        StepAction action = null;
        By by1 = null, by2 = null;
        try {
            action = new StepAction("dragAndDrop", identifier1, value1);
                addToStep(action);
                by1 = getIdentifier(identifier1, value1);
                by2 = getIdentifier(identifier2, value2);
                action.setBy(by1);

            WebElement dragFrom = null;
            WebElement dragTo = null;
                if (waitForElementPresence(by1) && waitForElementPresence(by2)) {
					dragFrom = driver.findElement(by1);
					dragTo = driver.findElement(by2);
                    if(waitForElementVisibility(dragFrom) && waitForElementVisibility(dragTo)){
                        Action dragAndDrop = actions.clickAndHold(dragFrom).moveToElement(dragTo).release(dragTo).build();
                        dragAndDrop.perform();
                        LOG.log(Level.SEVERE,monitorID + " draging ad drop is successful successful");

                    }else{LOG.log(Level.SEVERE,monitorID + " element is not available for the drag and drop");}
		        }
                this.setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while draging of " + String.valueOf(by1) + " " + identifier1 + "=" + value1 + " to  :::::: "+String.valueOf(by2)+" "+identifier2+"="+value2 + getExceptionMessage(e));
        }
    }

    public void setOtpAndSubmit(String otpInputIdentifier, String submitButtonIdentifier){
        if(!playOn) return;
        try{
            // Both arguments must be "type=value", split on the first "=", so a value may itself
            // contain "=".
            String[] firstIdentifier = otpInputIdentifier.split("=", 2);
            String[] secondIdenitifier = submitButtonIdentifier.split("=", 2);
            boolean elementPresence =false;
            // The OTP field must appear within elementVisibilityTimeout seconds, or the method
            // returns without typing.
            By by = getIdentifier(firstIdentifier[0], firstIdentifier[1]);
            if (waitForElementPresence(by)) {
                // enter the OTP and submit, retrying once while the submitted element is still on the page
                for (int i = 0; i <2; i++)  {
                    setText(firstIdentifier[0], firstIdentifier[1],"setOtpForTransaction","","");
                    clickElement(secondIdenitifier[0], secondIdenitifier[1],"","");
                    if(!playOn) return;
                    // After clickElement this is the click's action, so its By is the submit
                    // control.
                    StepAction action = scriptStatus.getCurrentAction();
                    By previousElement = action.getBy();
                    try{
                        elementPresence = waitForElementPresence(previousElement);
                    }catch(Exception e){
                        LOG.log(Level.SEVERE,monitorID+" exception while getting the presence of last action in setting the otp "+e.getMessage());
                    }
                    
                    // The submit control still present counts as a rejected code, so the loop
                    // retries once; after the second attempt it stops anyway.
                    if(elementPresence){
                        LOG.log(Level.SEVERE,monitorID+"going to retry otp as last performed element "+previousElement+"is present on the page");
                    }else{
                        LOG.log(Level.SEVERE,monitorID+" last performed element "+previousElement+"is not present on the page, means otp authentication successful, so not going to retry ");
                        return;
                    }
                }

            }else{
                LOG.log(Level.SEVERE,monitorID+" element for the otp is not present, so need to proceed to next action ");
                return;
            }
        }catch(Exception e){
            LOG.log(Level.SEVERE,monitorID+"exception in setOTPAndClick "+e);
        }
    }
	public void performOtpAndSubmitAction (String otpInputIdentifier, String submitButtonIdentifier){
	}
    /**
     * Reset on every click; while it is false, clickElement's catch reports the error.
     */
    boolean isElementPresentEx = false;
    /**
     * Clicks the element natively or through JavaScript, reporting an absent element without
     * throwing.
     */
    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
		setLastActionTime();
		isElementPresentEx = false;
		beginThinkTime();
        StepAction action = null;
        By by = null;
        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "click_element_test_play" : "click_element";
                action = new StepAction(actionName, identifier, value);

                action.setDisplayName(displayName);
				if ((intelligentPlayCandidates != null) && (!intelligentPlayCandidates.isEmpty()))
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);

                addToStep(action);

				if (updateScriptInScreenShotDc && isScreenShotDc) { // intelligent play performs the click
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
            } else {
                action = scriptStatus.getCurrentAction();
            }
            by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                // A native click is used unless JavaScript clicking was requested or the element
                // was not visible and no retry is pending; the JavaScript path then clears
                // clickViaJs and sets isElementVisible to true.
                if(!clickViaJs && (isElementVisible || action.isRetryRequired())){
                    element.click();
                    LOG.log(Level.SEVERE, monitorID + " clickElement - " + identifier + " - " + value + " : Success");
                } else{
                            JavascriptExecutor executor = (JavascriptExecutor) driver;
                            // HTMLElement.click() through JavaScript runs without WebDriver's
                            // visibility and overlap checks.
                            executor.executeScript("arguments[0].click();", element);
                            LOG.log(Level.SEVERE, monitorID + " proceeding click with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs "+ clickViaJs+" isElement Visible "+isElementVisible);
                            clickViaJs = false;
                            isElementVisible = true;
                        } 
            } else {
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }            
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while clickElement of " + String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			if (! isElementPresentEx)
				scriptStatus.onException(e, driver);
        }        
    }
    /**
     * Compiles the type attribute as a case-insensitive regex and searches "file" with it: "file"
     * or "FILE" give true, "text" gives false, and an empty type also matches. A missing attribute
     * gives false.
     */
    public  boolean checkFileType(WebElement element){
        String elementType =element.getAttribute("type");
        if (elementType == null) return false;
            Pattern pattern = Pattern.compile(elementType,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher("file");
            if(matcher.find()){
                return true;
                }
            return false;
    }

    /**
     * Finishes playback: ends and posts the last step with all check results, then quits the
     * browser.
     */
    public void shutDown() {
        if (playOn == false) ;
        if (stopped) return;
        // When the page never reported loaded and the step is not already a page-load timeout, one
        // extra waitForPageLoad runs, guarded so that it happens only once.
        if (pageLoadState == false && currentStep != null && currentStep.getErrorCode() != Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD) {
            if (isWaitForPageToLoadRetry == true) {
                isWaitForPageToLoadRetry = false;
                waitForPageLoad("");
            }
        }
        LOG.log(Level.SEVERE, monitorID + "  Shut Down triggered");
        try {
            // Cancelling the Timer and the pending task stops the timeout report from firing after
            // shutdown.
            if (t != null) {
                t.cancel();
            }
            if (stc != null) {
                if (stc.scheduledExecutionTime() > System.currentTimeMillis()) {
                    boolean status = stc.cancel();
                    LOG.log(Level.SEVERE, monitorID + " ScriptTimeOut check cancel status " + status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.log(Level.SEVERE, monitorID + " IntelligentSkip " + isIntelligentActionSkip + " isShutDownFromScriptStatus " + isShutDownFromScriptStatus);
        // Skipped when the caller already handled the failure and set isShutDownFromScriptStatus.
        if (isIntelligentActionSkip && !isShutDownFromScriptStatus) {
            boolean isPreviousActionAvailable = getPreviousActionAvailability("begin");
            LOG.log(Level.SEVERE, monitorID + " isPreviousActionAvailable " + isPreviousActionAvailable);
            if (!isPreviousActionAvailable) {
                LOG.log(Level.SEVERE, monitorID + " setting the down in shutDown method : and taking the screenshot ");
                currentStep.setAvailability(false, previousErrorCode);
                currentStep.setErrorVariables(previousErrorVariables);
                scriptStatus.takeScreenShot(false, webDriver);
            }
        }
        try {
            // Cleared early so that actions arriving from here on return at once.
            playOn = false;
            if (currentStep != null) {
                if (isScreenShotDc) {
                    try {
                        String pageSource = driver.getPageSource();
                        File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs
                                (OutputType.FILE);
                        File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                        RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
                        currentStep.setScreenShotPresence(true);
                        LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());
                        currentStep.setStepURL(driver.getCurrentUrl());
                        String destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(destFileName);
                            if (!isProbe) {
                                fileWriter.write(RBMUtility.encryptString(encryptionKey, pageSource));
                            } else {
                                fileWriter.write(pageSource);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fileWriter != null) {
                                try {
                                    fileWriter.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);

                    } catch (WebDriverException e) {
                        LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                }

                // A failed test-playback step gets an extra screenshot.
                if (isTestPlayBack && currentStep.getAvailability() == false) {
                    saveScreenShot();
                }
                if (isSeleniumScript) {
                    currentStep.setStepURL(driver.getCurrentUrl());
                }
                // Copies the static browser start-up statistics into the last step.
                currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
                currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
                currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                try {
                    getNetworkPerformance();
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  handling the exception while getting the Network Status ");
                }
                currentStep.end();

                transationSteps.add(currentStep);
                try {
                    LOG.log(Level.SEVERE, monitorID + "  captureJSErros=====>" + captureJSErros);
                    if (captureJSErros) {
                        // Each error becomes an object with msg, line and file, collected into a
                        // JSON array.
                        List<JavaScriptError> jsErrors = JavaScriptError.readErrors(driver);
                        if (jsErrors.size() > 0) {
                            JSONArray jsErrorArray = new JSONArray();
                            for (int i = 0; i < jsErrors.size(); i++) {
                                JSONObject jObj = new JSONObject();
                                JavaScriptError jsError = jsErrors.get(i);
                                jObj.put("msg", jsError.getErrorMessage());
                                jObj.put("line", jsError.getLineNumber());
                                jObj.put("file", jsError.getSourceName());
                                jsErrorArray.add(jObj);
                            }
                            this.jsErrors = jsErrorArray.toString();
                        }
                        LOG.log(Level.SEVERE, monitorID + "  Js Error Captured =====>" + jsErrors);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  Exception occured while capturing JSErrors =====>" + e);
                    e.printStackTrace();
                }
                LOG.log(Level.SEVERE, monitorID + "  Transaction steps for this execution is " + transationSteps);
                try {
                    if (updateScriptFromIntelligentPlay) {
                        if (isScreenShotDc) {
                            // The flag is set here so that postResults below is told the results
                            // include a script update.
                            updateScriptInScreenShotDc = true;
                        }
                        RealBrowserUtil.updateRealBrowserScript(monitorID, scriptFileName, updateScriptPropsList,
                                isScreenShotDc, isProbe, lastUpdatedTime);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  Exception while updating the script Id is  " +
                            scriptId + " ==> " + Util.getStackTrace(e));
                }
                // "status" is true when any content check failed.
                Properties contentCheckProps = new Properties();
                contentCheckProps.put("status", contentCheckFailedStep != null);
                contentCheckProps.put("htmlContent", htmlContent);
                contentCheckProps.put("accStr", availabilityString);
                contentCheckProps.put("uccStr", unAvailabilityString);
                contentCheckProps.put("regStr", regexString);
                contentCheckProps.put("failedPresentStr", failedPresentString);
                contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
                contentCheckProps.put("cwt", "" + cumulativeWaiTime);
                contentCheckProps.put("ctt", "" + cumulativeThinkTime);
                contentCheckProps.put("cst", "" + cumulativeScreenshtTime);
                contentCheckProps.put("wfct", "" + cumulativeTimeForWaterFallChart);
                LOG.log(Level.SEVERE, monitorID + "  cumulative final waterfall chart time is  " + cumulativeTimeForWaterFallChart);

                if (!keywords.isEmpty()) {
                    if (multiKeyWordFailed) {
                        keywords = "s \"" + keywords + "\" are";
                        identifiers = "s \"" + identifiers + "\" respectively";
                    } else {
                        keywords = ":-\"" + keywords + "\" is";
                        identifiers = ":-\"" + identifiers + "\" ";
                    }
                    contentCheckProps.put("keywords", keywords);
                    contentCheckProps.put("identifiers", identifiers);
                    if (!cfkc.isEmpty()) {
                        contentCheckProps.put("contentForKwd", cfkc);
                        contentCheckProps.put("failedSId", currentStep.getStepId());
                    }
                }
                if (!assertkeywords.isEmpty()) {
                    if (assertmultiKeyWordFailed) {
                        assertkeywords = "s \"" + assertkeywords + "\" are";
                        assertidentifiers = "s \"" + assertidentifiers + "\" respectively";
                    } else {
                        assertkeywords = ":-\"" + assertkeywords + "\" is";
                        assertidentifiers = ":-\"" + assertidentifiers + "\" ";
                    }
                    contentCheckProps.put("akeywords", assertkeywords);
                    contentCheckProps.put("aidentifiers", assertidentifiers);
                    if (!cfkc.isEmpty()) {
                        contentCheckProps.put("acontentForKwd", cfkc);
                        contentCheckProps.put("afailedSId", currentStep.getStepId());
                    }
                }

                Properties urlCheckProps = new Properties();
                urlCheckProps.put("status", urlCheckFailedStep != null);
                urlCheckProps.put("availUrl", locationString);
                urlCheckProps.put("assUrl", assertedString);
                urlCheckProps.put("locationFoundString", foundUrlString);
                urlCheckProps.put("locationAssertString", assertUrlString);
                // Posts every finished step with the content and URL check properties to the
                // executor registered for this script.
                RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(transationSteps,
                        contentCheckProps, jsErrors, isScreenShotDc && updateScriptInScreenShotDc, url,
                        urlCheckProps);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  Exception in shut down for  "
                    + scriptId + " ==> " + Util.getStackTrace(e));
        } finally {
            try {
                LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback. ");
                // quit() runs even when posting failed; stopped is set only when quit succeeds.
                driver.quit();
                stopped = true;
            } catch (Exception e) {
                LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser");
            }
        }
    }

    public void scriptSyntaxErrorshutDown() {
        // Used for syntax errors. It cancels the timeout timer, quits the browser and posts no step results. It does
        // nothing once playback is already off.
        if (playOn == false)
            return;
        LOG.log(Level.SEVERE, monitorID +
                "  Shut Down triggered because of Script Syntax Error");

        try {
            if (t != null) {
                t.cancel();
            }
            LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback ");
            driver.quit();
            stopped = true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser"
                    + " after Script Syntax Error ", e);
        }

    }

    /**
     * Deletes leftover browser profile folders in the system temp directory whose names match
     * these wildcards, for example "anonymous123webdriver-profile", skipping any folder that
     * contains a "lock" file.
     */
    public void cleanUpProfileFolder() {
        List<String> profileDirs = new ArrayList<String>();
        profileDirs.add("anonymous*webdriver-profile");
        profileDirs.add("userprofile*copy");
        profileDirs.add("seleniumSslSupport*");
        profileDirs.add("unzip*stream");
        LOG.log(Level.SEVERE, "profile Dirs for deletion is " + profileDirs);
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        LOG.log(Level.SEVERE, " Temp Folder is " + tmpDir);
        FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
        File[] files = tmpDir.listFiles(profileDirsFilter);
        for (File profileDir : files) {
            try {
                if (!new File(profileDir + File.separator + "lock").exists()) {
                    LOG.log(Level.SEVERE, "Cleaning up tmp profile directory: "
                            + profileDir.getAbsolutePath());
                    FileUtils.deleteDirectory(profileDir);
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Failed to delete tmp profile directory: "
                        + profileDir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Runs the normal shutDown and only prints anything it throws.
     */
    public void emergencyShutDown() {
        LOG.log(Level.SEVERE, monitorID + "  emergencyShutDown called.........");
        try {
            shutDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isIntelligentActionSkip = false;
    /**
     * When enabled, beginStep and shutDown mark a step down if its last non-mouse action failed.
     */
    public void enableIntelligentActionSkip(String isEnableActionSkip) {
        try {
            isIntelligentActionSkip = Boolean.parseBoolean(isEnableActionSkip);
            LOG.log(Level.SEVERE, " enable skip Intelligent action " + isEnableActionSkip);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, " exception while enabling the action skip " + e.getMessage());
        }
    }
    /**
     * Requires currentStep; also makes this the action that failures are attributed to.
     */
    public void addToStep(StepAction details) {
        currentStep.addAction(details);
        scriptStatus.setCurrentAction(details);
    }
    public void removeFromStep(StepAction details) {
        currentStep.removeAction(details);
    }
    /**
     * Walks the step's actions backwards, skipping those whose name contains "mouse", and returns
     * the availability of the first other one. From "begin" it starts at the last action; from
     * anywhere else it starts one earlier. With [load ok, click failed, mouseOver ok] from
     * "begin", it skips the hover and returns false; no actions gives true.
     */
    public boolean getPreviousActionAvailability(String originFrom) {
        ArrayList<StepAction> prevActions = new ArrayList<StepAction>();
        boolean previousActionAvailability = true;
        if (currentStep != null) {
            prevActions = currentStep.getActions();
        }
        try {
            if (!prevActions.isEmpty()) {
                int loopCounter = prevActions.size() - ((originFrom.matches("begin")) ? 1 : 2);
                LOG.log(Level.SEVERE, monitorID + "In getPreviousActionAvailability :  Counter is " + loopCounter + " no of actions " + prevActions.size() + " and counter allign " + ((originFrom.matches("begin")) ? 1 : 2));
                for (int i = loopCounter; i >= 0; i--) {
                    StepAction action = prevActions.get(i);
                    if (action.getAction().indexOf("mouse") == -1) {
                        previousActionAvailability = action.getAvailability();
                        LOG.log(Level.SEVERE, monitorID + "In getPreviousActionAvailability : last action " + action.getAction() +
                                " and status " + action.getAvailability() + " Action is " + action);
                        break;
                    }
                }
            } else {
                LOG.log(Level.SEVERE, monitorID + " There are no previous actions registered ");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " exception while checking the previous action " + e.getMessage());
        }
        return previousActionAvailability;
    }

    private int stepScreenshotCount = -1;
    private int overAllScreenShotCount = 0;
    /**
     * Extra screenshot numbered within the step as _1, _2 and so on; it does nothing until
     * beginStep has reset the counter.
     */
    public void takeScreenShot() {

        long screesnhotStartTime = System.currentTimeMillis();
        try {
            if (playOn == false) return;
            if (stepScreenshotCount == -1) return;
            stepScreenshotCount++;
            overAllScreenShotCount++;
            File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs
                    (OutputType.FILE);
            File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
            RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
            currentStep.addStepsScreenshot(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
            LOG.log(Level.SEVERE, monitorID + "  Screen shot saved for the steps in " + destFile.getAbsolutePath());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while taking the screenshot for the steps " + e);
        }
        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
        long screenshotTime = (System.currentTimeMillis() - screesnhotStartTime);
        cumulativeScreenshtTime += screenshotTime;
        cumulativeStepScreenshtTime += screenshotTime;
        LOG.log(Level.SEVERE, monitorID + " In takeScreenshot time took to store the screenshot "
                + screenshotTime + "cumulative step screenshotTime" + cumulativeStepScreenshtTime +
                " cumulative time for storing the screenshot " + cumulativeScreenshtTime);
    }



    /**
     * Asks the extension for data by alternating ARROW_UP and ARROW_DOWN rounds: each round sends
     * the key twice, then ESCAPE and NULL, then checks whether localStorage "isData" + perfR, for
     * example "isDataConstruct", reads "success". It stops at the first success or after
     * checkCount rounds.
     */
    public boolean setActionToGetData(String[] keyToPerForm, String perfR, int checkCount) {
        if (!playOn) return false;
        boolean checkForPrintLog = false;
        boolean ifSettingPerfSucces = false;
        for (int count = 0; count < checkCount; count++) {
            try {
                Actions act = new Actions(webDriver);
                act.sendKeys(Keys.valueOf(keyToPerForm[count % 2])).sendKeys(Keys.valueOf(keyToPerForm[count % 2]));
                act.sendKeys(Keys.ESCAPE).perform();
                act.sendKeys(Keys.NULL).perform();
                JavascriptExecutor js = (JavascriptExecutor) webDriver;
                Object isDataSet = js.executeScript("return " + "localStorage.getItem(\"isData" + perfR + "\");");
                if (isDataSet != null && isDataSet.toString().equals("success")) {
                    LOG.log(Level.SEVERE, monitorID + " setting the action for getting the xmlresp --> success ");
                    ifSettingPerfSucces = true;
                    return ifSettingPerfSucces;
                }
                LOG.log(Level.SEVERE, monitorID + " :>>> setting the action for getting the xmlresp --> failed ");
            } catch (Exception e) {
                if (checkForPrintLog == false) {
                    checkForPrintLog = true;
                    LOG.log(Level.SEVERE, monitorID + "  :>>> excpetion while setting  the action to get the localStorage for waterfall chart " + e);
                } else {
                    LOG.log(Level.SEVERE, monitorID + "  :>>> excpetion while setting the exception " + e.getMessage());
                }
            }
        }
        return ifSettingPerfSucces;
    }
    public boolean isPerfSet = false;
    public boolean isStepWaterFallChartStored = false;
    /**
     * Alternated by setActionToGetData on odd and even rounds.
     */
    String[] actionToperform = {"ARROW_UP", "ARROW_DOWN"};

    /**
     * The data is encrypted with encryptionKey unless this is a probe.
     */
    public boolean storeChartForStep(String data) {
        boolean iswaterfallChartSaved = true;
        try {
            String destFileName;

            // A null currentStep throws here, outside the inner try, so the outer catch returns
            // false. Errors while writing are printed and also give false.
            destFileName = SCRENNSHOT_DIRECTORY + "wr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".json";
            FileWriter fileWriter = null;

            try {

                fileWriter = new FileWriter(destFileName);
                if (!isProbe) {
                    fileWriter.write(RBMUtility.encryptString(encryptionKey, data));
                } else {
                    fileWriter.write(data);
                }

                LOG.log(Level.SEVERE, monitorID + "  water fall information saved in " + destFileName);
            } catch (Exception e) {
                e.printStackTrace();
                iswaterfallChartSaved = false;
            } finally {
                if (fileWriter != null)
                    try {
                        fileWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }


        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  exception heppend while saving the water fall chart data  " + Util.getStackTrace(e));
            iswaterfallChartSaved = false;

        }
        return iswaterfallChartSaved;
    }

    /**
     * Triggers data collection with four key rounds, then polls localStorage "linksRBMdata" for up
     * to timeout seconds, adding two more rounds on each poll while collection is not confirmed;
     * the first data found is stored and the stored flag is returned.
     */
    public boolean waitForWaterChartDataToLoad(int timeout, WebDriver driver) {
        if (!playOn)
            return false;
        this.isStepWaterFallChartStored = false;
        this.isPerfSet = this.setActionToGetData(this.actionToperform, "Construct", 4);

        try {
            final JavascriptExecutor js = (JavascriptExecutor) driver;

            int waitTime = timeout;

            Wait<WebDriver> wait = new WebDriverWait(driver, waitTime /* timeoutInSeconds */);
            boolean isWaterFallChartStored = wait.until(new ExpectedCondition<Boolean>() {
                int countInExp = 0;
                boolean isOdd = false;

                @Override
                public Boolean apply(WebDriver d) {
                    countInExp++;
                    Object waterfallChartResponse;
                    try {
                        LOG.log(Level.SEVERE, monitorID + " water fall  retry count is " + countInExp);
                        waterfallChartResponse = null;
                        if (!isPerfSet) {
                            isPerfSet = setActionToGetData(actionToperform, "Construct", 2);
                        }
                        try {
                            waterfallChartResponse = js.executeScript("return localStorage.getItem(\"linksRBMdata\");");
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, monitorID + " location storage object is not defined ");
                        }

                        if (waterfallChartResponse != null) {
                            isStepWaterFallChartStored = storeChartForStep(waterfallChartResponse.toString());
                            return true;
                        }

                        return false;

                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorID + " : exception in loadPage in apply meth " + e.getMessage());
                        return false;
                    }
                }
            });
            LOG.log(Level.SEVERE, monitorID + " : if waterFall chart has been stored " + isWaterFallChartStored);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " : exception while loading the page " + e.getMessage());
        }

        return isStepWaterFallChartStored;
    }

    /**
     * Sends a backslash key, reads extension_url from localStorage and opens its blank.html; a
     * missing value throws on toString and returns false, which setupFirefox retries.
     */
    public boolean isSettingExtUrlIsDone(WebDriver webDriver) {
        try {
            Actions act = new Actions(webDriver);
            act.sendKeys("\\")
                    .perform();
            String extensionUrl = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('extension_url');").toString();
            if (extensionUrl != null) {
                webDriver.get(extensionUrl + "blank.html");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE,monitorID + " Exception while getting the extension url   ==>  "+ getExceptionMessage(e));
            return false;
        }
        return true;
    }

    /**
     * Get the firefox driver to execute RBM
     *
     * @return the firefox driver, or null if the browser could not be set up
     */
    public WebDriver setupFirefox() {
        // Builds a Firefox profile with the monitoring extension and preferences, starts the
        // driver, then passes settings to the extension through localStorage. A failure after
        // start still returns the started driver; an Error during start returns null.
        WebDriver webDriver = null;
        desiredCapabilities = DesiredCapabilities.firefox();
        try {
            // The explicit proxy is skipped in PAC mode, which is configured through profile
            // preferences instead.
            if (proxy != null && !setPacProxy) {
                desiredCapabilities.setCapability("proxy", proxy);
            }

            // geckodriver and the Firefox binary both come from the selected browser folder.
            System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "geckodriver");
            File pathBinary = new File(SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "firefox");
            FirefoxBinary firefoxBinary = new FirefoxBinary(pathBinary);
            FirefoxOptions options = new FirefoxOptions();
            // browser version 8301 uses the extension from its own browser folder
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "ffv63_rbm.xpi");
            if (browserVersion == 8301) {
                authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "ff_rbm.xpi");
            }
            FirefoxProfile profile = new FirefoxProfile();
            profile.addExtension(authAddon);
            profile.setPreference("security.OCSP.enabled", 0);
            profile.setPreference("security.ssl.enable_ocsp_stapling", false);
            // disabling auto updater, dont want automatic update of firefox and webdriver.
            profile.setPreference("app.update.silent", false);
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            profile.setPreference("browser.defaultbrowser.notificationbar", false);
            profile.setPreference("general.smoothScroll", false);
            if (!Constants.AUTODETECT_PROXY) {
                profile.setPreference("network.proxy.type", 0);
                LOG.log(Level.SEVERE, monitorID + " proxy type set to  0 ");
            }else{
                // ProxyType ordinals line up with Firefox's network.proxy.type numbers: PAC is 2
                // and auto-detect is 4.
                profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
                LOG.log(Level.SEVERE, monitorID + " proxy type set to AutoDetect :  "
                + Proxy.ProxyType.AUTODETECT.ordinal());
            }
            if (isProbe && setPacProxy && !pacUrl.isEmpty()) {
                profile.setPreference("network.proxy.type", Proxy.ProxyType.PAC.ordinal());
                profile.setPreference("network.proxy.autoconfig_url", pacUrl);
            }else{
                LOG.log(Level.SEVERE,monitorID+" >>>> pacProxy not available");
            }


            profile.setPreference("network.http.connection-timeout", 30);
            profile.setPreference("general.useragent.override", userAgent);
            profile.setPreference("devtools.chrome.enabled", true);
            profile.setPreference("dom.webnotifications.enabled", false);
            profile.setPreference("geo.enabled", true);
            profile.setPreference("geo.provider.use_corelocation", true);
            profile.setPreference("geo.prompt.testing", true);
            profile.setPreference("geo.prompt.testing.allow", true);
            if (isProbe) {
                profile.setPreference("security.default_personal_cert","Select Automatically");
            }

            if (acceptUntrustedCertificates) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                profile.setAcceptUntrustedCertificates(true);
            } else {
                profile.setAcceptUntrustedCertificates(false);
            }
            if (ipType == 1) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else if (ipType == 0) {
                profile.setPreference("network.dns.disableIPv6", true);
            }
            desiredCapabilities.setCapability("moz:firefoxOptions", options.setBinary(firefoxBinary));

            desiredCapabilities.setCapability(FirefoxDriver.PROFILE, profile);

            desiredCapabilities.setCapability("locationContextEnabled",true);


            long beforeFireFoxStartTime = System.currentTimeMillis();
            LOG.log(Level.SEVERE, monitorID + " firefox start time  ==>  " + beforeFireFoxStartTime);
            webDriver = new FirefoxDriver(desiredCapabilities);

            webDriver.get(LOCALHOST_INDEX_HTML);

            // isSettingExtUrlIsDone runs before the counter test, so there are at most four
            // attempts.
            for (int extRetry = 0; !isSettingExtUrlIsDone(webDriver) && extRetry < 3; extRetry++) {
                LOG.log(Level.SEVERE,monitorID+" retrying for loading the ext  "+extRetry);
            }


            // These localStorage writes go to the origin of the page that is currently loaded,
            // which is the extension's blank page after a successful attempt above.
            if (blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains = "localStorage.setItem('blockDomains', arguments[0])";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains, blockDomains);
            }
            if (isProbe) {
                String isProbeExtensionSetting = "localStorage.setItem('isProbe', '" + Boolean.TRUE + "' )";
                ((JavascriptExecutor) webDriver).executeScript(isProbeExtensionSetting);
            }

            // Credentials split at the first colon, so "u:pa:ss" gives the user "u" and the
            // password "pa:ss"; every domain writes the same two keys, so the last one iterated is
            // what remains.
            if (!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();
                for (Iterator it = domainSet.iterator(); it.hasNext(); ) {
                    String domain = (String) it.next();
                    String userPass = authDetails.get(domain);
                    String user = userPass.substring(0, userPass.indexOf(":"));
                    String pass = userPass.substring(userPass.indexOf(":") + 1);

                    LOG.log(Level.SEVERE, " Creating new preferences for Site24x7 Auth : "
                            + domain + " == " + user);
                    domain = domain.indexOf(".") == -1 ? domain : domain.substring(0, domain.indexOf("."));

                    String setUserNamePassword = "localStorage.setItem('username', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, user);
                    setUserNamePassword = "localStorage.setItem('password', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, pass);
                }
            }

            if(headerNames != null){
                // Names and values pair by position; fewer values than names throws, which ends in
                // the generic catch.
                String[] headernames = headerNames.split("_sep_");
                String[] headervalues = headerValues.split("_sep_");
                List<Map<String, Object>> enableHeader = new ArrayList<Map<String, Object>>();
                for(int header = 0 ; header < headernames.length ; header ++){
                    Map<String, Object> headerEntry = new HashMap<String, Object>();
                    headerEntry.put("enabled", true);
                    headerEntry.put("name", headernames[header]);
                    headerEntry.put("value", headervalues[header]);
                    headerEntry.put("comment", "");
                    enableHeader.add(headerEntry);
                }
                if(!enableHeader.isEmpty()){
                    String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{  title: 'Selenium', hideComment: true, appendMode: '',   headers: arguments[0],   respHeaders: [],   filters: [] }]))";
                    ((JavascriptExecutor) webDriver).executeScript(setHeaders, enableHeader);
                }
            }

            String passMonitorInfo = "localStorage.setItem('monitorInfo', JSON.stringify([{ "
                    + "monitorType: 'REALBROWSER', isEnableHeader: '" + isHeadersRequired
                    + "' }]))";
            ((JavascriptExecutor) webDriver).executeScript(passMonitorInfo);

            LOG.log(Level.SEVERE, monitorID + " in firefox set up, if waterFallChart required " + isWFRRequired);

            if (isWFRRequired) {
                String isWaterFallChart = "localStorage.setItem('isWaterfallChartRequired', '" + isWFRRequired
                        + "' )";
                ((JavascriptExecutor) webDriver).executeScript(isWaterFallChart);
            }

            // Start-up statistics: times of 4000 and 6000 ms give a total of 10000 and an integer
            // average of 5000.
            long afterFireFoxStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            fireFoxTime += (int)(afterFireFoxStartTime - beforeFireFoxStartTime);
            avgFireFoxTime = fireFoxTime/noOfPlayBack;
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser version " + browserVersion + " - Success");
            LOG.log(Level.SEVERE,monitorID+" average time taken by firefox  ==>  "+avgFireFoxTime+" no of play back so far ===> "+noOfPlayBack+" time taken to open current firefox ===>"+(afterFireFoxStartTime - beforeFireFoxStartTime));
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
            webDriverErrorMsg = exceptionInInitializerError.getMessage();
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + exceptionInInitializerError.getMessage());
            webDriver = null;
        } catch (NoClassDefFoundError noClassDefFoundError) {
            webDriverErrorMsg = noClassDefFoundError.getMessage();
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + noClassDefFoundError.getMessage());
            webDriver = null;
        } catch (Exception ex) {
            webDriverErrorMsg = ex.getMessage();
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + getExceptionMessage(ex));
        }

        return webDriver;
    }

    /**
     * Get the chrome driver to execute RBM
     *
     * @return the chrome driver, or null if it could not be created
     */
    public WebDriver setupChrome() {
        // Starts Chrome with the proxy if one was set; any failure returns null.
        ChromeDriver driver = null;
        try {
            DesiredCapabilities capabilities = DesiredCapabilities.chrome();

            if (proxy != null) {
                capabilities.setCapability("proxy", proxy);
            }

            driver = new ChromeDriver(capabilities);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (WebDriver) driver;
    }

    /**
     * Imports the configured certificate into the running Firefox profile with pk12util. The
     * profile path comes from getProfileDirectory with its class-name prefix removed. The process
     * arguments are passed as a list, without a shell, and the exit code is ignored.
     */
    public void executeCert(WebDriver webDriver) {
        try {
            String profileDirectory = getProfileDirectory(webDriver).replace("FirefoxDriver_", "");
            Path certDirPath = Paths.get(CERT_DIRECTORY).toAbsolutePath().normalize();
            Path resolvedCertPath = Paths.get(CERT_DIRECTORY + certFile).toAbsolutePath().normalize();
            if (!resolvedCertPath.startsWith(certDirPath)) {
                LOG.log(Level.SEVERE, monitorID + " Cert file is outside the certificate directory, not executing : " + certFile);
                return;
            }
            String certFilePath = resolvedCertPath.toString();
            Process process = new ProcessBuilder(
                    "pk12util",
                    "-d", profileDirectory,
                    "-i", certFilePath,
                    "-W", certPassword
            ).start();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getProfileDirectory(WebDriver driver) {
        // Gives "FirefoxDriver_" followed by the profile path; a driver of another type fails the
        // cast.
        return driver.getClass().getSimpleName() + "_" + ((FirefoxDriver) driver).getCapabilities().getCapability("moz:profile");
    }

    /**
     * Must be called before setBrowser, because setupFirefox reads authDetails only while starting
     * the browser. Decryption falls back to the received text, as in setPassword.
     */
    public void setAuthDetails(String domain, String userName, String password) {
        try {
            String pwd = password;
            try {
                Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
                password = encrypter.decrypt(password);
            }catch (Exception e){
                LOG.log(Level.SEVERE,monitorID+"  Exception while decrypting the password going to use received password - "+e.getMessage());
                password = pwd;
            }
            if(password == null){
                LOG.log(Level.SEVERE,monitorID+" password is null going to assign older value  ");
                password = pwd;
            }
            authDetails.put(domain, userName + ":" + password);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + "  Exception in decoding user name - "
                    + getExceptionMessage(ex) + " ex ==> " + Util.getStackTrace(ex));
        }
    }

    /**
     * Select Main Window
     */
    public void selectMainWindows(){
        // Returns to the remembered main window, taking the current handle first if none is
        // remembered.
        try {
            LOG.log(Level.SEVERE,monitorID+" going to select main window==>"+mainWindowHandle);
            if(mainWindowHandle.equals("") || mainWindowHandle.equals("23") ) {
                mainWindowHandle = driver.getWindowHandle();
            }
            driver.switchTo().window(mainWindowHandle);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + "  Exception in selectMainwindow - "
                    +getExceptionMessage(ex) + " ex ==> " + Util.getStackTrace(ex));
        }
    }

    /***
     * This will check whether the script has timeout
     * @return true if the play time exceeded the timeout
     */
    public boolean isScriptTimedout() {
        // Strictly greater than the limit, whereas ScriptTimeoutChecker also fires when the
        // elapsed time equals it.
        long currentTime = System.currentTimeMillis(); // get the current time stamp
        if ((currentTime - playStartTime) > playTimeOut) { // we will check whether hit the time out value
            return true;
        }
        return false;
    }

    /**
     * this will store the screen shot in local storage and take screen shot using js
     *
     * @param filename - this will have the filename
     */
    public void takeScreenshotViaJs(String filename) {
        // Asks the extension to save a screenshot through localStorage flags and an ARROW_DOWN
        // key, then marks the step as having a screenshot without checking that one was written.
        try {
            ls.setItemInLocalStorageRBM("storeScreenshot", "true");
            ls.setItemInLocalStorageRBM("imagePath", filename);
            Actions act = new Actions(driver);
            act.sendKeys(Keys.ARROW_DOWN).perform();
            currentStep.setScreenShotPresence(true);
            currentStep.setStepURL(driver.getCurrentUrl());
            LOG.log(Level.SEVERE,monitorID+" Saving the screenshot taken by js "+filename);
            ls.clearLocalStorage();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,monitorID+" Exception While taking ScreenShot Via Js "+e.getMessage());
        }
    }

    /**
     * this is to shut down the browser forcefully, if hung or if takes long loading time.
     */
    public void shutDownForceFully(){
        // Marks the current step down as a page-load timeout and posts the steps with empty
        // content properties. It neither quits the driver nor clears playOn.
        try {
            LOG.log(Level.SEVERE,monitorID+"  Shut Down triggered forcefully");
            try{
                if (t != null) {
                    t.cancel();
                }
                if (stc != null && stc.scheduledExecutionTime() > System.currentTimeMillis()) {
                    boolean status = stc.cancel();

                    LOG.log(Level.SEVERE,monitorID+" ScriptTimeOut check cancel status "+ status);
                }
            }catch (Exception e){
              e.printStackTrace();
            }
            if(currentStep != null){
                currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
                HashMap<String, String> errorVariables = new HashMap<>();
                errorVariables.put("stepUrl", currentStep.getStepUrl());
                currentStep.setErrorVariables(errorVariables);
                currentStep.setFireFoxVal(avgFireFoxTime,noOfPlayBack);
                currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
                currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                currentStep.end();
                transationSteps.add(currentStep);
                Properties contentCheckProps = new Properties();

                RealBrowserExecutor executorInstance = RealBrowserExecutorPool.getExecutorInstance(scriptId);
                executorInstance.postResults(transationSteps, contentCheckProps, jsErrors,false,url);
            }
        }catch(Exception e){
            LOG.log(Level.SEVERE,monitorID+"  exception while sending the data forcefully ");
        }
    }
	
}
