package com.calvodex.eum.wpa.gecko;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class WPARequestHandler {

    /**
     * This is resolved once at class load from eum.home. If that property is unset, the path
     * contains "null".
     */
    private static final String  LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");

    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;

    /**
     * These statics are shared by every handler instance.
     */
    public static int firefoxInstanceErrorCount = 0;

    public static long wpaProfileCreationTime = 0;

    public static long avgWPAProfileCreationTime = 0;

    private static String mod = "HOMEPAGE";

    String monitorid = "";

    String locationId = null;
    
	String url = "";
    
    private String queryString = "";

	private String headerNames = "";

	private String headerValues = "";

	private String userAgent = "";

	private boolean generateHar = false;

	private boolean isProbe = false;

	/**
	 * This guards the single release of the instance across useBrowser and resetInstanceData.
	 */
	private boolean resetDone = false;

    /**
     * The value is taken when the handler is built. It tags every log line and is also sent to the
     * extension as collectiontime.
     */
    String collectionTime = "" + System.currentTimeMillis();
    
    String imgName = "";

    private int availability = 0;

	private int errorcode = 0;
    
    /**
     * The value is in seconds, as passed to pageLoadTimeout.
     */
    private int loadTimeout = 60;
    
    private int addTimeout = 0;
    
    boolean sendHeader = false;
    
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    
    private String monitorType = "SCREENSHOT"; //NO-I18N
    
    String xmlResp = "";

    private int loadTimeCounter = 0;
    
    private long maxLinksAllowed = 500;
    
    private long maxPageSizeAllowed = 5*1024;
    
    private long waitTimeForFlashSitesBeforeClosingWindow = 10000;
    
    private int websiteType = 1;
    
    private String analyticsDomainsToBeBlocked = "";
    
    private String completeUrlsToBeBlocked = "";
    
	public String browserFolderName = "firefoxv63";
	
	public String bv = "63.0.247";
	
	public int browserVersion = 65;
    
    public String addonUrl = "";
    
    public String enableHeader = "";
    
    private void useBrowser(WebDriver webDriver, String handle) {
        loadTimeCounter = 0;
        errorcode = 0;
        boolean signalPlugin = false;
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA useBrowser Method called for DC");
        try {
            if (webDriver != null) {
                Map<String, WebDriverObject> webDrivers = CustomDriver.getWebDrivers();
                WebDriverObject webDriverObject = webDrivers.get(handle);
                addonUrl = webDriverObject.getAddonUrl();
                EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :Passed not empty webDriver check and addon url is "+addonUrl);
                EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :webDriver returned is "+webDriver.hashCode());
                resetObjectsInBackGroundScript(webDriver);
                // This must be reset on each reuse because loadLocalHost leaves the driver with a
                // 2-second page-load limit.
                webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
                // Cookies from the previous monitor on this shared browser would otherwise go
                // along with this request.
                webDriver.manage().deleteAllCookies();
                // The inner catch stops the browser without rethrowing, so the finally block still
                // releases the instance.
                try {
                    loadPage(webDriver, true);
                } catch (Exception e) { //No I18N
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception from inside try catch, REASON: " + Util.getStackTrace(e)); //No I18N
                    stopBrowser(webDriver);
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception from outside try catch, REASON: " + Util.getStackTrace(e)); //No I18N
			// A browser whose process is gone must not go back into the pool. Clearing handle
			// makes the finally block skip loadLocalHost and resetInstanceData, and
			// decrementCreatedInstance keeps the created count in step.
			if(e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("It may have died")){
				handle = "";
				CustomDriver.decrementCreatedInstance();
				errorcode = 5108;
            }
            return;
        } finally {
			// This runs on every exit, including the return in the catch. The browser is put back
			// on a neutral page and its instance released at most once per handler, because
			// resetDone blocks a second release.
			if(!resetDone){
				if(handle != null && !handle.isEmpty()){
					loadLocalHost(webDriver);
					resetInstanceData(handle,false);
				}
            }
        }
    }

	/**
	 * The URL is checked at most twice. Any URL that is not an extension page makes it load
	 * addonUrl with a 2-second limit, and a timeout just leads to the next pass. It returns true
	 * only when the current URL equals LOCALHOST_INDEX_HTML.
	 */
	private boolean loadLocalHost(WebDriver webDriver){
		for(int i=0;i<2;i++){
			String currentUrl = webDriver.getCurrentUrl();
			if(currentUrl != null && !currentUrl.isEmpty() && currentUrl.indexOf("moz-extension") == -1){
				EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :loading localhost url as someother url is loaded in browser"+currentUrl);
				try{
			        // The short limit keeps a slow page from stalling the release of the instance.
			        // useBrowser sets loadTimeout again before its next load.
			        webDriver.manage().timeouts().pageLoadTimeout(2, TimeUnit.SECONDS);
	                if(addonUrl.isEmpty()) {
	                    setAddonUrl(webDriver);
	                }
					webDriver.get(addonUrl);
				}catch(Exception e2){
					EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :loading localhost url timedout, attempt : "+ i);
				}
			}else if(currentUrl != null && !currentUrl.isEmpty() && currentUrl.equals(LOCALHOST_INDEX_HTML)){
				EUMLog.log(mod,"[" + monitorid + "_" + collectionTime + "] :localHost url loaded, breaking out : "+ currentUrl);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A result of true means the run should be retried in another location. Null or empty xmlResp
	 * gives true. Missing attributes count as 0, and a non-numeric one throws
	 * NumberFormatException to the caller. For example, rc absent, linkscount "12", availability
	 * "1" and error_code absent give true.
	 */
	private boolean analyseLinksCount(){
		if(xmlResp != null && !xmlResp.isEmpty() && (!xmlResp.equals(""))){
			int rCode = 0;
			
			String rc = getRootAttribute("rc", xmlResp); //No I18N
			
			if(rc != null && !rc.isEmpty()){
				rCode = Integer.parseInt(rc.toString());
			}
			
			int lCount = 0;

			String lc = getRootAttribute("linkscount", xmlResp); //No I18N
			
			if(lc != null && !lc.isEmpty()){
				lCount = Integer.parseInt(lc.toString());
			}
			
			int availability = 0;
			
			String avail = getRootAttribute("availability", xmlResp);
			
			if(avail != null && !avail.isEmpty()){
				availability = Integer.parseInt(avail.toString());
			}
			
			int errorcode = 0;
			
			String error = getRootAttribute("error_code", xmlResp);
			
			if(error != null && !error.isEmpty()){
				errorcode = Integer.parseInt(error);
			}
			
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : testing as lCount is "+lCount+", rCode is "+rCode + ", availability :" +availability); //No I18N
			if(lCount >= 0 && rCode == 0 && availability == 1 && errorcode == 0){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : as response found to be corrupt , retrying again in another location"); //No I18N
				errorcode = 5108;
				return true;
			}else{
				return false;
			}
		}else{
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : as response is not available , retrying again in another location"); //No I18N
			return true;
		} 
	}

	/**
	 * The handle goes back to CustomDriver together with this monitor and browser identity, and
	 * resetDone is set so useBrowser's finally does not release it again.
	 */
	private void resetInstanceData(String handle, boolean incrementError){
	    
		CustomDriver.instanceManager("SET", handle, String.valueOf(monitorid), browserVersion, browserFolderName, bv);
		resetDone = true;
	}

    private boolean signalPlugin(WebDriver webDriver, LocalStorageJS ls) {
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :setting prefs via localStorage as follows: ");
            try {
                // Storage is cleared first so keys from an earlier monitor do not linger. The
                // optional keys below are written only when set, so an absent key means unset. A
                // failure here is logged and the writes still go ahead.
                ls.stopBrowser();
                ls.clearLocalStorage();
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured while stopping browser or clearing cache" + Util.getStackTrace(e));
            }

            ls.setItemInLocalStorage("generateHar", String.valueOf(generateHar));
            ls.setItemInLocalStorage("monitorId", String.valueOf(monitorid));
            ls.setItemInLocalStorage("wt", String.valueOf(this.websiteType));
            ls.setItemInLocalStorage("sendheader", String.valueOf(this.sendHeader));
            ls.setItemInLocalStorage("maxLinksAllowed", String.valueOf(this.maxLinksAllowed));
            ls.setItemInLocalStorage("maxPageSizeAllowed", String.valueOf(this.maxPageSizeAllowed));
            ls.setItemInLocalStorage("waitForFlash", String.valueOf(this.waitTimeForFlashSitesBeforeClosingWindow));

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :monitorId:" + monitorid + ", websiteType:" + this.websiteType + ", sendHeader:" + this.sendHeader + ", maxLinksAllowed:" + this.maxLinksAllowed + ", maxPageSizeAllowed:" + this.maxPageSizeAllowed);
            if (this.url != null && !this.url.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :url:" + this.url);
                ls.setItemInLocalStorage("monURL", this.url);
            }
            if (this.userAgent != null && !this.userAgent.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :userAgent:" + this.userAgent);
                ls.setItemInLocalStorage("useragent", this.userAgent);
            }
            if (this.queryString != null && !this.queryString.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Masked queryString :" + Util.maskData(this.queryString));
                ls.setItemInLocalStorage("querystr", this.queryString);
            }
            if (this.headerNames != null && !this.headerNames.isEmpty() && this.headerValues != null && !this.headerValues.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : headerNames:" + this.headerNames + ", Masked headerValues:" + Util.maskData(this.headerValues));
                ls.setItemInLocalStorage("headernames", this.headerNames);
                ls.setItemInLocalStorage("headervalues", this.headerValues);

            }
            if (this.analyticsDomainsToBeBlocked != null && !this.analyticsDomainsToBeBlocked.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :blockDomains:" + this.analyticsDomainsToBeBlocked);
                ls.setItemInLocalStorage("blockDomains", this.analyticsDomainsToBeBlocked);
            }
            // isProbe is only ever written as true, never as false.
            if (this.isProbe) {
                ls.setItemInLocalStorage("isProbe", String.valueOf(true));
            }
            if (this.completeUrlsToBeBlocked != null && !this.completeUrlsToBeBlocked.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :blockurs:" + this.completeUrlsToBeBlocked);
                ls.setItemInLocalStorage("blockurls", this.completeUrlsToBeBlocked);
            }
            if (this.monitorType != null && !this.monitorType.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :monitortype:" + this.monitorType);
                ls.setItemInLocalStorage("monitortype", this.monitorType);
            }
            if (this.collectionTime != null && !this.collectionTime.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :collectionTime:" + this.collectionTime);
                ls.setItemInLocalStorage("collectiontime", this.collectionTime);
            }
            if (this.imagesPath != null && !this.imagesPath.isEmpty() && this.imgName != null && !this.imgName.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :folderpath:" + this.imagesPath + ", imgName:" + this.imgName);
                ls.setItemInLocalStorage("folderpath", this.imagesPath);
                ls.setItemInLocalStorage("filename", this.imgName);
            }
            try { //sending SHIFT+ESC to start gathering data
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Signalling plugin to collect data");
                boolean dataSet = false;
                Actions action = new Actions(webDriver);
                // Keys.NULL releases the pressed modifiers, so SHIFT does not stay held into the
                // next send.
                action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                action.sendKeys(Keys.ESCAPE).perform();
                action.sendKeys(Keys.NULL).perform();

                // The extension confirms it has taken the settings by echoing the monitor id under
                // currMon. There are two polls one second apart, and the key signal is resent
                // whenever currMon is empty or names another monitor. Only an exact match with
                // monitorid returns true.
                for (int i = 0; i < 2; i++) {
                    Thread.sleep(1000);
                    String currMon = ls.getItemFromLocalStorage("currMon");
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :currMon : " + currMon);
                    if (currMon == null || currMon.isEmpty() || currMon.equals("")) {
                        action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                        action.sendKeys(Keys.ESCAPE).perform();
                        action.sendKeys(Keys.NULL).perform();
                        continue;
                    }
                    if (String.valueOf(monitorid).equals(currMon)) {
                        dataSet = true;
                        break;
                    }
                    action.keyDown(Keys.SHIFT).keyUp(Keys.SHIFT).perform();
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                }

                if (!dataSet) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :dataSet is false : " + dataSet);
                    return false;
                } else {
                    action.sendKeys(Keys.ESCAPE).perform();
                    action.sendKeys(Keys.NULL).perform();
                    return true;
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception occured while signaling ALT to plugin for collecting data"+Util.getStackTrace(e));
                return false;
            }
        } catch (Exception e1) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception occured before signaling ALT to plugin plugin for collecting data"+Util.getStackTrace(e1));
            return false;
        }
    }

    private void setupBrowser() {
        setupBrowser(true);
    }

    /**
     * A fresh profile is built on every call, and its creation time is recorded into the shared
     * statistics.
     */
    private void setupBrowser(boolean retryBrowser) {
        loadTimeCounter = 0;
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA setupBrowser Method called for DC"); //No I18N
        WebDriver webDriver = null;
        DesiredCapabilities desiredCapabilities = DesiredCapabilities.firefox();
        
        long startTime = System.currentTimeMillis();
        FirefoxProfile profile = new FirefoxProfile();
        // This holds only the latest duration. avgWPAProfileCreationTime is a running sum that is
        // never divided here.
        wpaProfileCreationTime = System.currentTimeMillis() - startTime;

        avgWPAProfileCreationTime = avgWPAProfileCreationTime + (System.currentTimeMillis() - startTime);

        try {
            profile = setPrefs(profile);
            
            EUMLog.log(mod, "[" + this.monitorid
                    + "_" + this.collectionTime
                    + "] : WPA All Prefs added ===> headerNames : " + this.headerNames
                    + " , Masked headerValues : " + Util.maskData(this.headerValues)
                    + ", userAgent : " + this.userAgent
                    + " , maxLinksAllowed : " + this.maxLinksAllowed
                    + " , maxPageSizeAllowed : " + this.maxPageSizeAllowed
                    + " , monitorType : " + this.monitorType
                    + " , sendHeader : " + this.sendHeader
                    + " , websiteType : " + this.websiteType
                    + " , collectionTime :" + this.collectionTime
                    + " , imagesPath : " + this.imagesPath
                    + " , imgName : " + this.imgName 
                    + " , url : " + this.url 
                    + " , Masked queryString : " + Util.maskData(this.queryString));
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : launching firefox from : " + SERVER_DIR + "RealBrowser" + File.separator + this.browserFolderName + File.separator + "firefox" + File.separator + "firefox"); //No I18N
            desiredCapabilities.setCapability("firefox_profile", profile); //No I18N
            desiredCapabilities.setCapability("unexpectedAlertBehaviour", "ignore");
            FirefoxBinary fbp = new FirefoxBinary(new File(SERVER_DIR + "RealBrowser" + File.separator + this.browserFolderName + File.separator + "firefox" + File.separator + "firefox")); //No I18N
            // At most three getFirefoxInstance attempts are made, with recheck at 0, 1 and 2. If
            // all return null, the fourth pass gives up, and firefoxInstanceErrorCount rises by 4
            // in total: one for each of rechecks 1 and 2, plus two at recheck 3. The return still
            // runs the finally block, so quitDriver then gets null.
            int recheck = 0;
            while (webDriver == null) {
                if (recheck > 0) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : webdriver is null, retry attempt :" + (recheck + 1)); //No I18N
                    firefoxInstanceErrorCount++;
                }
                if (recheck > 2) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : webdriver is null even after 3 retries, unable to get browser instance"); //No I18N
                    firefoxInstanceErrorCount++;
                    return;
                }
                webDriver = getFirefoxInstance(webDriver, desiredCapabilities, profile, fbp);
                recheck++;
            }
            loadPage(webDriver, retryBrowser);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in setupBrowser  =" + Util.getStackTrace(e)); //No I18N
            setMaxClientCount(e.getMessage());
            RealBrowserUtil.sendErrorReport("[Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in setupBrowser, Occured for monitor: " + monitorid + " Location id: "+ locationId +"\n\n" + Util.getStackTrace(e),
                            "alerts.one@company.example,alerts.two@company.example,alerts.three@company.example"); //No i18n
        } finally {
            // The driver is quit on every path, whether or not loadPage succeeded.
            quitDriver(webDriver);
        }
    }
    
    public HashMap<String, String> authDetails = new HashMap<String, String>();

    private void setParamsForThePage(WebDriver driver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to set the params if available ");

            // enableHeader is spliced into the script as array entries, so it must be valid script
            // text. An empty value yields an empty headers list.
            if (headerNames != null) {
                String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{" + "  title: 'Selenium', hideComment: true, appendMode: '', " + "  headers: [" + enableHeader + "  ]," + "  respHeaders: []," + "  filters: []"
                                + " }]))";
                ((JavascriptExecutor) driver).executeScript(setHeaders);
            }
            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                // values are passed as script arguments so they cannot break out of the string literal
                String setBlockDomains = "localStorage.setItem('blockDomains', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setBlockDomains, analyticsDomainsToBeBlocked);
            }
            // A missing username or password reaches String() as null and is stored as the text
            // "null".
            if (!authDetails.isEmpty()) {
                String setUserNamePassword = "localStorage.setItem('username', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setUserNamePassword, authDetails.get("username"));

                setUserNamePassword = "localStorage.setItem('password', String(arguments[0]) )";
                ((JavascriptExecutor) driver).executeScript(setUserNamePassword, authDetails.get("password"));

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] password is set");
            }
            // monitorType is placed inside a single-quoted literal, so it must not contain a
            // single quote. Any exception in this method skips the writes after it and is only
            // logged.
            String passMonitorInfo = "localStorage.setItem('monitorInfo', JSON.stringify([{"
                            + " monitorType: '" + monitorType+"', isEnableHeader: '"+sendHeader+"' }]))";
            ((JavascriptExecutor)driver).executeScript(passMonitorInfo);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while setting the params for the page. " + e.getMessage());
        }

    }
    
    
    /**
     * If extension_url is absent, executeScript returns null and toString throws. The catch then
     * returns false, and addonUrl is left as it was.
     */
    public boolean isSettingExtUrlIsDone(WebDriver webDriver) {
        try {
            Actions act = new Actions(webDriver);
            act.sendKeys("\\").perform();

            String extensionUrl = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('extension_url');").toString();

            if(extensionUrl != null) {
                addonUrl = extensionUrl + "blank.html";
                webDriver.get(extensionUrl + "blank.html");
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] addon url is " + addonUrl);
            }
            return true;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  Exception while getting the extension url   ==>  "+e.getMessage());
            return false;
        }
    }
    
    /**
     * The value of timeout and addTimeout is in milliseconds. Take websiteType 2, timeout 5000 and
     * addTimeout 30000: the method sleeps 5000, leaves 25000, caps it to 20000 and sleeps that.
     * The whole wait is 25 s. addTimeout keeps its reduced value afterwards.
     */
    private void setTimeOut(int timeout){
        
        try {
            if(this.websiteType > 1){
                EUMLog.log(mod, "[" + this.monitorid + "_" + this.collectionTime + "] webSite Tyep is dynamic giving aditional time "+timeout);
                // A negative timeout makes Thread.sleep throw IllegalArgumentException, which is
                // only logged below.
                Thread.sleep(timeout);
                addTimeout = addTimeout - timeout;
            }
            
            addTimeout = addTimeout > 20000 ? 20000 : addTimeout;
            
            if(addTimeout >0){
                Thread.sleep(addTimeout);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "_" + this.collectionTime + "] exception while setting the timeout ");
        }
    }

}
