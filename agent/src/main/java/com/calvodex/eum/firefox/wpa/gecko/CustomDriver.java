/*
 * Keeps a bounded, process-wide pool of headless Firefox WebDriver sessions, each loaded with a
 * WPA extension, and hands them out by string handles made from the driver's hash code. Callers
 * GET a handle through instanceManager, which reuses a free session built from the current browser
 * folder or creates a new one while the created count is under the pool size. Callers SET the
 * handle back when done so it rejoins the free queue. All state is static: the free queue, the
 * handle-to-object map and the created count are shared by every caller and guarded by separate
 * locks. getInstance reads pool size, logging and blocked domains from files under eum.home, and
 * lookups by handle return the driver, its extension URL or its start time, with null or 0 for
 * unknown handles.
 */
package com.calvodex.eum.firefox.wpa.gecko;

import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;

public class CustomDriver {
    /**
     * Must stay declared before LOCALHOST_INDEXHTML: static fields initialize in textual order and
     * resolvePath logs through this logger, so moving it below would make class initialization
     * fail.
     */
    private static Logger log = ChromeLogger.getLogger("HOMEPAGE");

    private static String server_dir = "";
    private static String wpa_file = "";
    private static String imagesPath = "";
    private static String mod = "wpa"; 
	/**
	 * Built once at class load from the eum.home system property, so an unset property puts the
	 * text null into the path. Passing it through resolvePath collapses any '/..' segments.
	 */
	private static final String LOCALHOST_INDEXHTML =resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    private static  String BLOCK_DOMAINS="";

    /**
     * Upper bound on sessions that may exist at once; getGeckoProps may replace this default from
     * geckoprops.conf.
     */
    private static int wpaPoolSize = 5;
    private static boolean enableLogs = false;
    /**
     * Keyed by the handle string createInstance returns; this class only ever adds entries.
     */
    private static Map<String,WebDriverObject> webDrivers; //To add the webdrivers or Object models containing the drivers created for reuse

    /**
     * Holds handles only while idle: GET removes one and SET appends it back. New sessions go
     * straight to the caller without passing through this list, which is also the lock for its own
     * access.
     */
    private static LinkedList<String> browserQ; //Queue of free WebDriver handles available for reuse
    /**
     * Counts sessions created or reserved. It is raised under the class lock before creation so
     * concurrent GETs stay within wpaPoolSize, and lowered by decrementCreatedInstance.
     */
    private static int createdInstances = 0; //To keep count of the WebDrivers created
    private static volatile boolean driverState = false; //To indicate whether the singleton has been initialized
    private static CustomDriver customDriver = null; //variable for singleton pattern

    /**
     * Current Firefox build folder and version, set by the six-argument instanceManager and read
     * by the GET match and by createInstance for paths and the user agent.
     */
    public static String browserFolderName = "";
    public static String browserVersion = "";
    /**
     * Method to return an instance of CustomDriver, if one isn't returned yet
     *
     * @return customDriver instance
     */
    public static synchronized CustomDriver getInstance() {
        // Runs only on the first call. The method lock makes check and setup atomic, and
        // driverState is written last so the unsynchronized read in instanceManager sees true only
        // after the queue and map exist.
        if (!driverState && customDriver == null) {
            log.log(Level.SEVERE,"[CustomDriver] :::::::: getInstance called");

            // Config is loaded first so the pool size logged next already reflects the file.
            getGeckoProps();
            log.log(Level.SEVERE,"[CustomDriver] :::::::: There are no instances, so creating one, with wpaPoolsize "+wpaPoolSize);
            server_dir = System.getProperty("eum.home")+File.separator;
            imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
            customDriver = new CustomDriver();
            browserQ = new LinkedList<>();
            webDrivers = new HashMap<>();
            driverState = true;
        }
        return customDriver;
    }

    /**
     * Method to resolve the links and parse it to a proper URL
     *  use "/../"
     * @param url String to be resolved
     * @return fullyParsed URL
     */
    public static String resolvePath(String url) {
        // Null or empty input yields an empty string rather than an exception.
        if (url == null || url.isEmpty()) {
            return "";
        }
        String finalPath = "";
        String[] split = url.split("/\\.\\.", 2);
        if (split.length > 1) {
            for (int i = 0; i < split.length; i++) {
                // An empty part, such as the text before a path that starts with '/..', is
                // skipped.
                if(split[i] == null || split[i].isEmpty()) {
                    continue;
                }
                String substring = split[i];
                if (i < split.length - 1) {
                    int lastIndexOf = split[i].lastIndexOf("/");
                    substring = split[i].substring(0, lastIndexOf);
                }
                finalPath += substring;
            }
            String resolvePath = resolvePath(finalPath);
            log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"returning from if resolvePath "+resolvePath);
            return resolvePath;
        }

        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"returning from else resolvePath "+url);
        return url;
    }

    /**
     * Method to obtain an existing or new WebDriver instance handle
     *
     * @param reqMethod action to perform with the WebDriver instance
     * @param handle hashcode of WebDriver instance
     * @return hashcode of WebDriver instance
     */
    public static String instanceManager( String reqMethod, String handle, String monId) {
        int sizeWhileCheck = 0;
        // Lazily sets up the singleton so the queue and map are non-null before use.
        if (!driverState) {
            getInstance();
        }

        if ("GET".equals(reqMethod)) {

            String freeBrowser = null;
            // Scans idle handles in queue order and takes the first one built from the current
            // browser folder; sessions from other builds stay queued. Removing null when nothing
            // matched leaves the list unchanged.
            synchronized (browserQ) {
                sizeWhileCheck = browserQ.size();
                for (String free : browserQ) {
                    if (browserFolderName.equals(webDrivers.get(free).getBrowserFolderName())) {
                        freeBrowser = free;
                        break;
                    }
                }
                browserQ.remove(freeBrowser);
            }
            if (freeBrowser != null && !freeBrowser.isEmpty()) {
            	log.log(Level.SEVERE, "[CustomDriver:"+monId+"] "+"::::::::returning new existing Instance " + freeBrowser+", and the browserQ size is "+browserQ.size()+", and createdInstances is "+createdInstances+" sizeWhileCheck is "+sizeWhileCheck);
                return freeBrowser;
            } else {
                boolean reserved;
                // Checks and reserves a slot atomically under the same lock as getInstance and
                // decrementCreatedInstance. With wpaPoolSize 5 and 5 created, reserved is false
                // and the call falls through to return null.
                synchronized (CustomDriver.class) {
                    reserved = createdInstances < wpaPoolSize;
                    if (reserved) {
                        createdInstances++;
                    }
                }
            	if (reserved) {
            		log.log(Level.SEVERE, "[CustomDriver:"+monId+"] "+":::::::: Creating new Instance as freeBrowser may be zero or less than heapSize? "+createdInstances+", and the browserQ size is "+browserQ.size()+" sizeWhileCheck is "+sizeWhileCheck);
                    try {
                        return getInstance().createInstance(monId);
                    } catch (RuntimeException e) {
                        decrementCreatedInstance();
                        throw e;
                    }
                }
            }
        } else if ("SET".equals(reqMethod)) {
            // A null or empty handle is ignored. The handle must be a key in webDrivers, because
            // the looked-up object is used directly to count the finished request.
            if (handle != null && !handle.isEmpty()) {
                synchronized (browserQ) {
                    browserQ.addLast(handle);
                }
                webDrivers.get(handle).incrementReqExecuted();
            }
        }
        // Reached when the pool is full on GET, after any SET, or for an unknown request method;
        // null means no handle was given out.
        log.log(Level.SEVERE, "[CustomDriver:"+monId+"] "+"::::::::returning null for " + reqMethod+" REASON TO ANALYS: browserQ:"+browserQ.size()+", createdInstances:"+createdInstances+", sizeWhileCheck:"+sizeWhileCheck);
        return null;
    }

    /**
     * Same as above for a given Firefox build: only a free instance created from browserFolderName
     * is reused, and new instances are created from browserFolderName with bv as the browser
     * version. Calls run one at a time, so the shared build settings hold for the whole call.
     */
    public static synchronized String instanceManager(String reqMethod, String handle, String monId, int browserVersion, String browserFolderName, String bv) {
        // Because the delegate runs while holding the class lock, a slow createInstance also
        // delays getInstance and decrementCreatedInstance callers.
        CustomDriver.browserFolderName = browserFolderName;
        CustomDriver.browserVersion = bv;
        return instanceManager(reqMethod, handle, monId);
    }

    /**
     * Method to decrement the createdInstances value whenever the driver instance is deleted
     */
    public static synchronized void decrementCreatedInstance() {
        // Never drops below zero, so an extra call on a zero count is ignored.
        if(createdInstances > 0) {
            createdInstances = createdInstances - 1;
            log.log(Level.SEVERE, "[CustomDriver] ::::::: createdInstances decremented to " + createdInstances);
        }
    }


    /**
     * Method to create a WebDriver Instance as per the request
     *
     * @return hashcode of WebDriver instance
     */
    public String createInstance(String monId) {


        // Every file comes from eum.home/RealBrowser: the Firefox binary and geckodriver under
        // <folder>/firefox, and the extension under extensions/<folder>/har_wpa.xpi.
        String path = System.getProperty("eum.home") + File.separator + "RealBrowser";
        String browserPath = browserFolderName + File.separator + "firefox";
        String WPA_FILE = path + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "har_wpa.xpi";
        String SERVER_DIR = System.getProperty("eum.home") + File.separator;
        // This is a JVM-wide system property, so the most recent caller's folder applies to any
        // driver started afterwards in this process.
        System.setProperty("webdriver.gecko.driver", path + File.separator + browserPath + File.separator + "geckodriver");
        File pathBinary = new File(path + File.separator + browserPath + File.separator + "firefox");
        FirefoxProfile profile = new FirefoxProfile();
        // dcTime marks phase starts. profTime measures profile setup and startTime measures launch
        // plus window sizing, and both are stored on the session object.
        long dcTime = System.currentTimeMillis();
        FirefoxBinary binary = new FirefoxBinary(pathBinary);
        FirefoxOptions options = new FirefoxOptions();
        options.setHeadless(true);

        File authAddon = new File(WPA_FILE);
        profile = new FirefoxProfile();
        profile.addExtension(authAddon);

        profile.setPreference("dom.webnotifications.enabled",false);
        profile.setPreference("dom.push.enabled",false);

        profile.setPreference("app.update.autoUpdateEnabled", false);
        profile.setPreference("app.update.auto", false);
        profile.setPreference("app.update.enabled", false);
        profile.setPreference("app.update.silent", false);
        profile.setPreference("dom.ipc.plugins.enabled.libflashplayer.so", "true");
        profile.setPreference("plugin.state.flash", 2);
        profile.setPreference("network.dns.disableIPv6", true);

        // The user agent embeds browserVersion, so that field must be set before creation, as the
        // six-argument instanceManager does.
        profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:"+browserVersion+") Gecko/20100101 Firefox/"+browserVersion+" Site24x7");

        long profTime = System.currentTimeMillis() - dcTime;
        dcTime = System.currentTimeMillis();
        WPACommonRequestHandler wpa = new WPACommonRequestHandler();
        WebDriver webDriver = wpa.DriverInstance().getCustomFirefoxInstance(options, profile, pathBinary.getAbsolutePath());
        webDriver.manage().window().setSize(new Dimension(1024, 768));
        long startTime = System.currentTimeMillis() - dcTime;


        try {
            // The one-second page-load limit makes loading the local test page time out quickly.
            // That exception is caught below and logged as expected, and when get throws,
            // setAddonUrl is skipped. The limit stays in force on the session afterwards.
            webDriver.manage().timeouts().pageLoadTimeout(1, TimeUnit.SECONDS);
            webDriver.get(LOCALHOST_INDEXHTML);
            setAddonUrl(webDriver);
        } catch (Exception e) {
        	log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"expected timeout in customDriver");
        }
        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"Instance created succesfully with handle " + webDriver.hashCode());


        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"added to browser obj");
        WebDriverObject wbo = new WebDriverObject();
        // Records whatever page the browser shows now: the extension's blank.html when setAddonUrl
        // succeeded, otherwise wherever loading stopped.
        wbo.setAddonUrl(webDriver.getCurrentUrl());
        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"wbo object created");
        wbo.setWebdriver(webDriver);
        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"druiver set in wbo");
        wbo.setHashCode(String.valueOf(((Object) webDriver).hashCode()));
        wbo.setBrowserFolderName(browserFolderName);
        wbo.setBrowserProfTime(profTime);
        wbo.setBrowserStartTime(startTime);
        
        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"hashcode set in wbo");
        // Keyed by the identity hash as a string. The handle goes to the caller but not into
        // browserQ, so it counts as busy until SET.
        webDrivers.put(String.valueOf(((Object) webDriver).hashCode()), wbo);
        log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"addded to wbo object and rfeturning " + webDriver.hashCode());
        return String.valueOf(((Object) webDriver).hashCode());
    }



    public static boolean isSettingExtUrlIsDone(WebDriver webDriver){
        try {
                // Sends a backslash keystroke, then reads extension_url from the page's
                // localStorage. When the item is absent, executeScript returns null and toString
                // throws; that is caught and reported as false, so setAddonUrl retries.
                Actions act = new Actions(webDriver);
                act.sendKeys("\\").perform();
                String extensionUrl = (((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem('extension_url');")).toString();
                if (extensionUrl != null) {
                	String addonUrl = extensionUrl + "blank.html"; 
                    // On success the session is left on the extension's blank.html, whose URL
                    // createInstance stores as the add-on URL.
                    webDriver.get(extensionUrl+ "blank.html");
                    log.log(Level.SEVERE, "[CustomDriver] addon url in customer driver is"+addonUrl);
                }
            return true;
        }catch(Exception e){
        	log.log(Level.SEVERE, "[CustomDriver]  Exception while getting the extension url   ==>  "+ e.getMessage());
            return false;
        }

    }

    public static void  setAddonUrl(WebDriver driver){
        // The check runs before the counter test, so up to four attempts are made (one initial
        // call and three retries), stopping at the first success. The outcome is not reported to
        // the caller.
        for(int extRetry=0;!isSettingExtUrlIsDone(driver)&&extRetry<3;extRetry++) {
        	log.log(Level.SEVERE, "[CustomDriver]  retrying for loading the ext in customDriver  "+ extRetry);
        }
    }
    /**
     * Method to obtain the extension URL of webDriver
     *
     * @param handle hashcode of the WebDriver instance
     */
    public static String getWebDriverAddOnUrl(String handle) {
        try {
            // Exceptions, including a null map before getInstance has run, are logged and turned
            // into null.
            WebDriverObject webDriver = webDrivers.get(handle);
            if (webDriver == null || webDriver.getWebdriver() == null)
                return null;
            return webDriver.getAddonUrl();
        } catch (Exception e) {
        	log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"Exception while getting webDriver addonUrl " + Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * Method to obtain the corresponding WebDriver of the handle
     *
     * @param handle hashcode of the WebDriver instance
     */
    public static WebDriver getWebDriver(String handle) {
        try {
            WebDriverObject webDriver = webDrivers.get(handle);
            if (webDriver == null || webDriver.getWebdriver() == null)
                return null;
            return webDriver.getWebdriver();
        } catch (Exception e) {
        	log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"Exception while getting webDriver " + Util.getStackTrace(e));
            return null;
        }
    }

    public static   long  getBrowserStartTime(String handle) {
        try {
            // Returns 0 both for an unknown handle and on error, which cannot be told apart from a
            // launch measured at 0 ms.
            WebDriverObject webDriver = webDrivers.get(handle);
            if (webDriver == null || webDriver.getWebdriver() == null)
                return 0;
            return webDriver.getBrowserStartTime();
        } catch (Exception e) {
        	log.log(Level.SEVERE, "[CustomDriver] :::::::: "+"Exception while getting webDriver " + Util.getStackTrace(e));
            return 0;
        }
    }

    public FirefoxProfile setprofile(FirefoxProfile profile) throws IOException, MalformedURLException {
        // Changes the passed profile in place, adding the extension file and both
        // extension-specific and browser preferences, and returns the same object.
        profile.addExtension(new File(wpa_file));
        profile.setPreference("newBrowser", false);
        // With enableLogs on, page dump output goes to a per-call file under eum.home/logs named
        // with the current millisecond.
        if (enableLogs) {
            profile.setPreference("browser.dom.window.dump.enabled", true);
            profile.setPreference("browser.dom.window.dump.file", System.getProperty("eum.home") + File.separator + "logs" + File.separator + "jslogs_" + System.currentTimeMillis() + ".txt");
        }
        profile.setPreference("useragent", "Site24x7");
        profile.setPreference("maxLinksAllowed", String.valueOf(500));
        // 5 * 1024 is stored as the string 5120.
        profile.setPreference("maxPageSizeAllowed", String.valueOf(5 * 1024));
        profile.setPreference("monitortype", "HOMEPAGE");
        profile.setPreference("sendheader", "true");
        profile.setPreference("folderpath", imagesPath);
        profile.setPreference("waittime", 90000);
        profile.setPreference("browser.search.geoip.url", "");
        profile.setPreference("browser.newtabpage.directory.ping", "");
        profile.setPreference("browser.newtabpage.directory.source", "");
        profile.setPreference("security.OCSP.enabled", 0);
        profile.setPreference("security.ssl.enable_ocsp_stapling", false);
        // Stores the enum ordinal, so the number depends on SYSTEM's position in Selenium's
        // ProxyType declaration.
        profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
        profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
        profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

        profile.setAssumeUntrustedCertificateIssuer(false);
        // Certificates with untrusted issuers are accepted rather than rejected.
        profile.setAcceptUntrustedCertificates(true);
        profile.setPreference("app.update.auto", false);
        profile.setPreference("app.update.enabled", false);
        profile.setPreference("network.http.connection-timeout",30);
        profile.setPreference("network.http.connection-retry-timeout",10);

        profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:"+browserVersion+") Gecko/20100101 Firefox/"+browserVersion+" Site24x7");
        profile.setPreference("curr_url", LOCALHOST_INDEXHTML);
	    // Disk, memory and offline caches and history are turned off, so pages are not served from
	    // cache.
	    profile.setPreference("browser.cache.disk.enable", false);
        profile.setPreference("browser.cache.memory.enable", false);
        profile.setPreference("browser.cache.offline.enable", false);
        profile.setPreference("network.http.use-cache", false);
        profile.setPreference("places.history.enabled", false);
        profile.setPreference("s247.reload.page", LOCALHOST_INDEXHTML);

        profile.setPreference("media.gmp-provider.enabled", false);
        profile.setPreference("media.gmp-manager.url", "");
        profile.setPreference("network.dns.disableIPv6", true);
        profile.setPreference("privacy.trackingprotection.enabled", false);
        profile.setPreference("browser.safebrowsing.provider.mozilla.updateURL","");
        profile.setPreference("browser.safebrowsing.provider.mozilla.lists","");
        profile.setPreference("browser.safebrowsing.provider.mozilla.gethashURL","");
        profile.setPreference("browser.safebrowsing.provider.google.updateURL","");
        profile.setPreference("browser.safebrowsing.provider.google.lists","");
        profile.setPreference("browser.safebrowsing.provider.google.gethashURL","");
        profile.setPreference("browser.safebrowsing.provider.google.reportURL","");
        
        return profile;
    }
    
    
    private static void getGeckoProps() {

    	Properties props = new Properties();
        FileInputStream fi = null;
        try {
        	File f = new File(System.getProperty("eum.home") +File.separator + "conf"+File.separator + "geckoprops.conf");            
        	// A missing or empty file leaves the defaults in place; block domains are still read
        	// afterwards.
        	if(f.exists() && f.length()>0) {
            fi = new FileInputStream(f);
            props.load(fi);
            String str = props.getProperty("wpaMaxInstance");
            if(str!=null && !str.isEmpty()) {
            	log.log(Level.SEVERE,"property read from wpaMaxInstance:"+str);
            	// wpaMaxInstance sets the exact pool size and takes priority. Otherwise
            	// wpaPoolSize is halved with integer division and 3 is added, so 10 gives 8 and 7
            	// gives 6. A non-numeric value throws, is caught below, and leaves the default.
            	wpaPoolSize = Integer.parseInt(str);
            } else {
            	str = props.getProperty("wpaPoolSize");
                if (str != null) {
                	log.log(Level.SEVERE,"property read from wpaPoolSize:"+str);
                	wpaPoolSize = Integer.parseInt(str)/2;
                	wpaPoolSize = wpaPoolSize + 3;
                }
            }
            
            str = props.getProperty("enableLogs");
            if(str!=null && !str.isEmpty()) {
            	enableLogs = Boolean.parseBoolean(str);
            }
        }
        	/*Block domains specific to Homepage*/
        	getBlockDomains(props,fi);

        	log.log(Level.SEVERE,"getGeckoProps values >>> wpaPoolSize : "+wpaPoolSize+", enableLogs:"+enableLogs+", BLOCK_DOMAINS:"+BLOCK_DOMAINS);

        } catch (Exception e) {
        	log.log(Level.SEVERE,"CustomManager Exception occured while getting the port from the conf file : " + Util.getStackTrace(e));
        } finally {
            try {
                if(fi !=null) {
                fi.close();
                }
            } catch (IOException e) {
            	log.log(Level.SEVERE, Util.getStackTrace(e));
            }
        }
    }
    
    
    private static String getBlockDomains(Properties props, FileInputStream fi) throws FileNotFoundException, IOException {
    	try {
    		File f = new File(System.getProperty("eum.home") + File.separator + "conf"+File.separator + "block.domains");
        	if(f.exists() && f.length()>0) {
        		// Only the local copy of fi is reassigned and closed here; the caller's variable
        		// still refers to the geckoprops stream, which its finally block closes.
        		fi = new FileInputStream(f);
        		try {
        			props.load(fi);
        		} finally {
        			fi.close();
        		}
        		// Only a non-empty value replaces BLOCK_DOMAINS; otherwise the earlier value
        		// stays.
        		String str = props.getProperty("blockdomains");
        		if(str!=null && !str.isEmpty()) {
        			BLOCK_DOMAINS = str;
                }
        	}
    	}catch(Exception e) {
    		log.log(Level.SEVERE,"CustomManager Exception occured while getting the block.domains : " + Util.getStackTrace(e));
    	}
    	return BLOCK_DOMAINS;
        
    }

    /**
     * @return the webDrivers
     */
    public static Map<String,WebDriverObject> getWebDrivers() {
        // Returns the live shared map, not a copy, so callers' changes affect every lookup here.
        // It is null until getInstance has run.
        return webDrivers;
    }

    /**
     * @return the block_domains
     */
	public static String getBLOCK_DOMAINS() {
		// Stays empty until getBlockDomains has read a non-empty blockdomains value.
		return BLOCK_DOMAINS;
	}

}
