package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.wpa.gecko.CustomDriver;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {
	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Every directory below is fixed from eum.home when the class loads. If that property is
	 * unset, the path begins with the text "null".
	 */
	private static final String SERVER_DIR = System.getProperty("eum.home")+File.separator;

	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"ScreenShots"+File.separator;
	private static final String CERT_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"Certificates"+File.separator;
	private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser"+File.separator+"HTMLContent"+File.separator;
	private static final String UPLOAD_FILE_DIRECTORY=SERVER_DIR + "conf"+File.separator+"ftp-uploads"+File.separator;
	private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "rbm_test.html");
	private int overLayClickTimeout = 15;
	
	public boolean isOverLayClickEnable = true;
	public void enableOverLayClick(String isOverLayClickEnable, String overLayClickTimeout) {
		try {
			// The flag is assigned before the timeout is parsed, so a bad timeout leaves the new
			// flag in place and the old timeout unchanged. A null or non-numeric timeout is
			// silently ignored.
			this.isOverLayClickEnable = Boolean.parseBoolean(isOverLayClickEnable);
			// A blank timeout resets it to the default of 15.
			this.overLayClickTimeout = !overLayClickTimeout.trim().isEmpty() ? Integer.parseInt(overLayClickTimeout) : 15;
		} catch (Exception e) {
			
		}
	}
	
	long playStartTime = 0l;
	long playTimeOut = 0l;
	long cumulativeThinkTime = 0;
	long cumulativeScreenshtTime = 0;
	long cumulativeStepScreenshtTime = 0;
	int cumulativeWaiTime = 0;
	public long lastActionStartTime = 0;
	private Integer stepNumber = 0;
	public Integer getStepNumber() {
		return stepNumber;
	}



	public void setLastActionTime() {
		lastActionStartTime = System.currentTimeMillis();
	}	
	
	private boolean isWFRRequired=false;
	public void setWaterFallChart(String isWaterFallChart){
		isWFRRequired = Boolean.parseBoolean(isWaterFallChart);
	}
	
	private boolean isHeadersRequired=false;
		public void setHeaders(String isHeadersRequired ){
		this.isHeadersRequired = Boolean.parseBoolean(isHeadersRequired);
	}	

	
	public boolean isProbe = false;	
	public Long lastUpdatedTime = null;
	public String encryptionKey = null;
	public void setScriptInfo(String isProbe, String lastUpdatedtime, String encryptionKey){
		// isProbe is set before the time is parsed, so a null or non-numeric time throws with
		// isProbe already changed.
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
		this.encryptionKey = encryptionKey;
	}
		
	
	private static String pacUrl = "";
	private static boolean setPacProxy = false;
	public void setPacProxyUrl(String pacUrl , String setPacProxy )
	{		
		// A value of 5 characters or fewer, or null, keeps the previous URL. Both fields are
		// static, so this setting is shared by every instance.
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
	 * These counters are static and shared by every playback in the process.
	 */
	public static int fireFoxTime = 0;
	public static int noOfPlayBack = 0;
	public static int avgFireFoxTime = 0;
	public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime = 0l;
	public LocalStorageJS ls = null;	
	


	public boolean isDynamicFrameIsOn=false;
	public void setDynamicFrame(String isDynamicFrameIsOn){
		this.isDynamicFrameIsOn=Boolean.parseBoolean(isDynamicFrameIsOn);
		LOG.log(Level.SEVERE, monitorID+" Setting the dynamic Frame is  "+ this.isDynamicFrameIsOn);
	}
	private boolean isWaitForPageToLoadRetry=true;
	private boolean isSetPasswordByTypeKeys=false;
	public void setSetPasswordByTypeKeys(String iSpbtk) {
		isSetPasswordByTypeKeys=Boolean.parseBoolean(iSpbtk);
	}
	
	HashMap<String, String> authDetails = new HashMap<String, String>();
	private Proxy proxy = null;
	public void setProxy(String proxyurl,String userName,String passWord){
		try{
			proxy = new Proxy();
			proxy.setHttpProxy(proxyurl);
			proxy.setFtpProxy(proxyurl);
			proxy.setSslProxy(proxyurl);
			// The same address is used for HTTP, FTP and SSL. Credentials are set only for a
			// non-empty user name, and only as SOCKS credentials. A null user name fails, and the
			// catch leaves proxy null.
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
	private boolean isElementVisible=false;
	public boolean isSkipStep=false;
	ScriptTimeoutChecker stc = null;
	
	// Fails the playback once the allowed play time has elapsed
	private class ScriptTimeoutChecker extends TimerTask{
		RealBrowserDriver driver = null;
		public ScriptTimeoutChecker(RealBrowserDriver realBrowserDriver) {
			driver  = realBrowserDriver;
		}
		public void run(){
			long currentTime = System.currentTimeMillis();
			// This fails the playback only when at least playTimeOut ms have passed since
			// playStartTime. It runs on the Timer thread, not the playback thread.
			if((currentTime-driver.playStartTime) >=driver.playTimeOut){
				LOG.log(Level.SEVERE, monitorID+"  Playback timed out for the monitor.");
				driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
			}			
		}
	}
	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	protected Actions actions;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	protected String locId;
	
	private boolean clickViaJs = false;
	
	public void setClickViaJs(String clickViaJs) {
		this.clickViaJs = Boolean.parseBoolean(clickViaJs);
	}

	public void setDriverTimeoutForFrame(Long frameTimeOut) {
		// The value is in seconds and replaces the current implicit wait. The driver must already
		// exist.
		driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);		
	}
	public  boolean isIgnoreModelDialog = Boolean.TRUE;
	public void setIgnoreModalDialog(String isIgnoreModelDialog ){
		this.isIgnoreModelDialog = Boolean.valueOf(isIgnoreModelDialog);
	}	
	
	public boolean pageLoadState = false;
	public boolean pageResponseState=false;
	public boolean pageRenderStatus=false;

	public HashMap ffData = null;
	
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
	public int scriptTimeOut=0;
	private String scriptId;
	private String scriptFileName;
	
	
	public void setScriptTimeOut(String scriptTimeOut){
		// Null or empty leaves the current value, which starts at 0, so setBrowser falls back to
		// its default budget.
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
	public void isSeleniumScript(String isSeleniumScript) {
		this.isSeleniumScript=Boolean.parseBoolean(isSeleniumScript);
		
	}
	public void setScreenShotDc(String isScreenShotDc){
		this.isScreenShotDc=Boolean.parseBoolean(isScreenShotDc);
	}

	public boolean isEditScript=false;
	public void setEditScript(String isEditScript) {
		this.isEditScript =Boolean.parseBoolean(isEditScript);
		
	}
	private boolean storeHTML;
	
	public void setHTMLContentRequiredStatus(String storeHTML){
		this.storeHTML = Boolean.parseBoolean(storeHTML);
	}
	
	private long frameTimeOut = 10l;
	public void setFrameTimeOut(String frameTimeOut){
		this.frameTimeOut=Long.parseLong(frameTimeOut);
	}
	private int browserVersion=1401;
	private String browserFolderName="firefoxv63";
	private String secretKey;
	protected boolean storeTroubleScreenShots;
	private boolean captureJSErros;
	private boolean isTestPlayBack;
	protected int currentStatus;
	private String browserType;
	
	public void setBrowserVersion(String browserVersion){
		this.browserVersion=Integer.parseInt(browserVersion);
		// Only 8301 switches the folder. Any other version keeps the current folder, and a later
		// call never switches it back.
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
	
	
	private int thinkTime = 1*1000;

	public void setThinkTime(String thinkTime){
		// The value is in seconds and is stored in milliseconds, e.g. "2" gives 2000.
		this.thinkTime = Integer.parseInt(thinkTime)*1000;
		
	}

	private long thinkStartTime =-1;
	private int pageLoadTimeout=30;
	public void setPageLoadTimeout(String pageLoadTimeout){
		this.pageLoadTimeout=Integer.parseInt(pageLoadTimeout);
	}
	
	private boolean isGeoLocationEnabled=false;
	
	public void setGeoLocation(String isGeoLocationEnabled){
		this.isGeoLocationEnabled=Boolean.parseBoolean(isGeoLocationEnabled);
	}
	private int windowLoadTimeout=10;
	public void setWindowLoadTimeout(String windowLoadTimeout){
		this.windowLoadTimeout=Integer.parseInt(windowLoadTimeout);
	}
		
	protected boolean ignorePageLoadTimeout=false;
	public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout){
		this.ignorePageLoadTimeout=Boolean.parseBoolean(ignorePageLoadTimeout);
	}
	private Long elementVisibilityTimeout=5l;
	private Long implicitWaitTimeOut=15l;
	public void setElementTimeOut(String  elementVisibilityTimeout ){		
		this.elementVisibilityTimeout=Long.parseLong(elementVisibilityTimeout);
		// The implicit wait is kept 5 s above the element timeout, e.g. 10 gives 15.
		implicitWaitTimeOut=this.elementVisibilityTimeout+5;
		LOG.log(Level.SEVERE, monitorID+" Over ridden elementVisibilityTimeout is "+this.elementVisibilityTimeout +"  and  implicitWaitTimeOut is "+implicitWaitTimeOut);
	}
	public long getElementTimeOut(){
		return this.elementVisibilityTimeout;
	}
	
	private String certFile ="";
	private String certPassword="";
	
	public void setCertDetails(String certFileName,String certPassword){
		Path path = Paths.get(certFileName);
		// Only the file name is kept; any directory part of the given path is dropped.
		certFile=path.getFileName().toString();
		this.certPassword=certPassword;
	}
	
	boolean isElementTimeOutChanged=false;
	
	public void setImplicitTimeOut(String elementVisibilityTimeout ){
		// Unlike setElementTimeOut, this sets both values equal, removing the 5 s margin.
		// Whichever of the two setters runs last decides the values.
		this.elementVisibilityTimeout=implicitWaitTimeOut=Long.parseLong(elementVisibilityTimeout );
		LOG.log(Level.SEVERE, monitorID+ " Implicit time has been changed "+ implicitWaitTimeOut + " and element time out is "+ elementVisibilityTimeout) ;
	}
	
	private Long miniWaitTimeOut=3l;
	public void setDriverMinimumTimeOut(String miniWaitTimeOut ){
		this.miniWaitTimeOut=Long.parseLong(miniWaitTimeOut);
	}
	public void setDriverMaxTimeOut(){
		try{	
		// Switches the implicit wait to the long value in seconds. A failure is only logged, and
		// the previous wait stays in force.
		driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile setting driverMaxTimeout  " + e.getMessage());
		}
	}
	public void setDriverMiniTimeOut(){
		try{
		// Switches the implicit wait to the short value in seconds; a failure is only logged.
		driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile setting driverMiniTimeout  " + e.getMessage());
		}
	}
	private String block_domains= "";
	private void fetchBlockDomains() {
		// getInstance is called only while nothing has been fetched yet. The shared list is read
		// again on every call.
		if(block_domains==null || block_domains.isEmpty())
			CustomDriver.getInstance();
		block_domains=CustomDriver.getBLOCK_DOMAINS();
	}
	private String blockDomains="";
	public void setBlockDomains(String blockDomains){
		this.blockDomains=blockDomains;
		//adding static block domains
		fetchBlockDomains();
		// The monitor's own list and the shared list are joined with "|", e.g. "a.com" and "b.com"
		// give "a.com|b.com". The analytics domains are added only when the monitor gives none and
		// the shared list is not empty. When both are empty the result stays empty.
		if(!blockDomains.isEmpty()) {
			if(!block_domains.isEmpty()) {
				this.blockDomains+="|"+block_domains;
			}
		}else {
			if(!block_domains.isEmpty())
				this.blockDomains=block_domains + "|google-analytics.com|analytics.google.com|googletagmanager.com|googleadservices.com|googlesyndication.com";					
		}
	}
	public void useJavaScriptToExecuteCommand(String javaScriptCommand){
		try{
			LOG.log(Level.SEVERE, monitorID+ " Executing the JavaScript  "+ javaScriptCommand);
			JavascriptExecutor js = (JavascriptExecutor)driver;
			js.executeScript(javaScriptCommand );
		 }catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ " Exceptionwhile Executing javacript  " + e.getMessage());
		}
	}
	private boolean updateScriptFromIntelligentPlay=false;
	private ArrayList<Properties> updateScriptPropsList= new ArrayList<Properties>();
	private boolean updateScriptInScreenShotDc=false;
	public void updateIntelligentPlayCandidates(String status) {
		updateScriptInScreenShotDc=Boolean.parseBoolean(status);
		
	}
	private ArrayList<TransactionStep> transationSteps= new ArrayList<TransactionStep>();
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	public void setPlayOn(boolean playOn){
		this.playOn=playOn;
	}
	public boolean getPlayOn(){
		return this.playOn;
	}
	public boolean stopped=false;
	private boolean retryAction=false;
	private boolean isIntelligentPlay=false;
	private DesiredCapabilities desiredCapabilities=null;
	
	private boolean acceptNextAlert = true;
	private String textForNextPrompt = "";
	private String jsErrors=null;
	//window actions
	private String mainWindowHandle="";
	class rbmLock{
		
	};
	private rbmLock lockObject = new rbmLock();
	private Long contentCheckFailedStep=null;
	private String htmlContent="";
	private String availabilityString="";
	private String unAvailabilityString="";
	private String regexString="";
	private String failedPresentString = "";
	private String failedNotPresentString = "";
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
	 * Each call returns a new driver. No state is shared except the static fields.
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
	
	int xResolution = 1024;
	int yResolution = 768;
	public void setResolution(String x ,String y ){
			xResolution=Integer.parseInt(x);
			yResolution=Integer.parseInt(y);
	}
	
	String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:63.0.247) Gecko/20100101 Firefox/63.0.247 Site24x7"; //default user-agent
	public void setUserAgent(String userAgent){
		if(!userAgent.isEmpty()) {
			try {
				// The value is treated as URL-encoded UTF-8; if decoding fails, the raw text is
				// kept. A null value fails at isEmpty above.
				this.userAgent = URLDecoder.decode(userAgent, "UTF-8");
			}catch(Exception e) {
				this.userAgent = userAgent;
			}
		}else {
			// An empty value builds the agent from browserVersion, e.g. 1401 gives "rv:1401" and
			// "Firefox/1401", so setBrowserVersion must run first for the chosen version to show.
			this.userAgent =  "Mozilla/5.0 (X11; Linux x86_64; rv:"+this.browserVersion+") Gecko/20100101 Firefox/"+this.browserVersion+" Site24x7";
		}
		LOG.log(Level.SEVERE, monitorID+" setting User Agent " + this.userAgent);
	}
	public String headerNames=null,headerValues=null;
	public void setHeaders(String headerNames,String headerValues){
		this.headerNames = headerNames;
		this.headerValues=headerValues;
	}
	Timer t=null;
	public void setBrowser(String browser){
		try{
			browserType=browser;
			webDriver=getWebDriver(browser,0);			
			// With no browser, no timeout checker is scheduled, so nothing will time this playback
			// out.
			if(webDriver==null){
				return;
			}			
			stc = new ScriptTimeoutChecker(this);
			t = new Timer();
			// The clock starts after the browser is created, so launch time is not charged against
			// playTimeOut.
			playStartTime = System.currentTimeMillis() ;
			if(scriptTimeOut>0){
				// Above 165000 ms only half of the excess is granted, e.g. 200000 gives 165000 +
				// 35000/2 = 182500. At or below it, 10 ms is kept back, e.g. 100000 gives 99990. A
				// value of 1 to 10 gives a delay of zero or less; Timer.schedule rejects a
				// negative delay, so the catch below reports it.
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
			// The task runs once, playTimeOut ms from now. The same interval is then re-checked
			// against playStartTime before the playback is failed.
			t.schedule(stc, playTimeOut);
		}catch(Exception e){
			LOG.log(Level.SEVERE,monitorID+ "  Exception while setBrowser " +getExceptionMessage(e));
			// Every failure here is reported with the same fixed message; the real cause is only
			// logged.
			scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
		}
	}
		
	public String getExceptionMessage(Exception e){
		String msg ="";
		// Branches are tested in order and the first match wins. The page-load message test
		// therefore applies to any exception not matched by a type test above it. Unmatched
		// exceptions return their raw message, which may be null.
		if(e instanceof InvalidSelectorException){
			msg ="InvalidSelectorError";
		}else if(e instanceof NoSuchElementException){
			msg ="Unable to locate element";
		}else if (e instanceof TimeoutException){
			// A TimeoutException whose message has neither visibility phrase yields an empty
			// string here.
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
	private int ipType = 2;
	public void setIpType(String ip_type) {
		this.ipType = Integer.parseInt(ip_type);
	}
	public String webDriverErrorMsg="";
	
}
