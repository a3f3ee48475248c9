/*
 * Holds the settings for one scripted browser playback and starts a Firefox session for it.
 * Setters take string values, parse them and store them in fields. setBrowser then obtains a
 * driver and arms a one-shot timer that runs a ScriptTimeoutChecker once the script's time budget
 * is spent. setupFirefox reads the flags, timeouts, proxy, block list and credentials stored
 * beforehand, so those setters must run before a browser is set up. The static counters are shared
 * by every instance in the JVM and track average Firefox start-up time across playbacks.
 */
package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import org.openqa.selenium.Capabilities;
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
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

  /**
   * Evaluated once when the class loads, so changing the eum.home property afterwards does not
   * move any of the directories derived from it.
   */
  private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;

  private static final String SCRENNSHOT_DIRECTORY =
      SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;

  private static final String HTML_DIRECTORY =
      SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;


  /**
   * Both are in milliseconds and are set by setBrowser when the timeout timer is armed.
   */
  long playStartTime = 0;
  long playTimeOut = 0;

  public long lastActionStartTime = 0;

  /**
   * Stamps wall-clock milliseconds so elapsed time per action can be measured from this point.
   */
  public void setLastActionTime() {
    lastActionStartTime = System.currentTimeMillis();
  }

  // Stats
  public static int totalBrowserTime = 0;
  public static int noOfPlayBack = 0;
  public static int avgBrowserTime = 0;
  public static int driverInstanceErrorCount = 0;
  /**
   * Milliseconds spent only in the FirefoxProfile constructor during the most recent setupFirefox
   * call.
   */
  public static long rbmProfileCreationTime = 0;


  //Navigation
  private boolean isWaitForPageToLoadRetry = true;

  public boolean doFurtherCheck = true;

  //Security

  private boolean isSetPasswordByTypeKeys = false;

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, including
   * null, gives false. The same holds for every boolean setter in this class.
   */
  public void setSetPasswordByTypeKeys(String iSpbtk) {
    isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
  }

  /**
   * Maps a domain to a "user:password" string; setupFirefox splits each value at the first colon
   * before writing it into browser local storage.
   */
  HashMap<String, String> authDetails = new HashMap<>();

  private Proxy proxy;

  String userProfileDir = "";

  private boolean isElementVisible = false;

  public boolean isSkipStep = false;

  ScriptTimeoutChecker stc = null;
  private WebDriver webDriver;
  protected EventFiringWebDriver driver;
  protected WebDriverBackedSelenium webDriverBackedSelenium;
  protected Actions actions;
  /**
   * Built with a back-reference to this driver; setBrowser reports launch failures through it.
   */
  private ScriptStatus scriptStatus = new ScriptStatus(this);
  protected String locId;
  private boolean clickViaJs = false;


  public void setClickViaJs(String clickViaJs) {
    this.clickViaJs = Boolean.parseBoolean(clickViaJs);
  }



  /**
   * The value is in seconds and becomes the driver's implicit wait, so every later element lookup
   * waits up to this long, not only lookups inside frames.
   */
  public void setDriverTimeoutForFrame(Long frameTimeOut) {
    driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);
  }

  public boolean pageLoadState = false;
  public boolean pageResponseState = false;
  public boolean pageRenderStatus = false;

  public HashMap ffData = null;


  protected Long collectionTime;

  private String scriptId;
  private String scriptFileName;

  public void setLocId(String locId) {
    this.locId = locId;
  }

  public void setCollectionTime(String collectionTime) {
    // Long.parseLong throws NumberFormatException for non-numeric text, so callers must pass
    // digits.
    this.collectionTime = Long.parseLong(collectionTime);
  }

  public void setScriptID(String scriptId) {
    this.scriptId = scriptId;
  }


  public void setScriptFileName(String scriptFileName) {
    this.scriptFileName = scriptFileName;
  }


  public String monitorID = "0";
  private boolean isScreenShotDc;
  private boolean storeHTML;


  public void setMonitorID(String id) {
    this.monitorID = id;
  }



  public void setScreenShotDc(String isScreenShotDc) {
    this.isScreenShotDc = Boolean.parseBoolean(isScreenShotDc);
  }

  public void setHTMLContentRequiredStatus(String storeHTML) {
    this.storeHTML = Boolean.parseBoolean(storeHTML);
  }

  /**
   * Seconds.
   */
  private long frameTimeOut = 10;

  public void setFrameTimeOut(String frameTimeOut) {
    this.frameTimeOut = Long.parseLong(frameTimeOut);
  }

  private int browserVersion = 1401;

  protected boolean storeTroubleScreenShots;

  private boolean captureJSErros;

  private boolean isTestPlayBack;

  protected int currentStatus;

  private String browserType;

  public void setBrowserVersion(String version) {
    this.browserVersion = Integer.parseInt(version);
  }


  public void setTroubleScreenshotRequiredStatus(String storeTroubleScreenShots) {
    this.storeTroubleScreenShots = Boolean.parseBoolean(storeTroubleScreenShots);
  }


  public void captureJSErrors(String captureJSErros) {
    this.captureJSErros = Boolean.parseBoolean(captureJSErros);
  }

  public void isTestPlayBack(String isTestPlayBack) {
    this.isTestPlayBack = Boolean.parseBoolean(isTestPlayBack);
  }

  public void setCurrentStatus(String currentStatus) {
    this.currentStatus = Integer.parseInt(currentStatus);
  }



  /**
   * Stored in milliseconds; the default equals 10 seconds.
   */
  private int thinkTime = 10000;

  public void setThinkTime(String thinkTime) {
    // The setter takes seconds and multiplies by 1000, e.g. "15" becomes 15000. The product is an
    // int, so very large inputs overflow.
    this.thinkTime = Integer.parseInt(thinkTime) * 1000;

  }


  private long thinkStartTime = -1;

  /**
   * Timeout to load a page.
   * Default value is 60 seconds, capped at 120.
   */
  private int pageLoadTimeout = 60;

  /**
   * Only an upper bound is enforced: "300" is stored as 120 and "45" stays 45. Zero or negative
   * values pass through unchanged.
   */
  public void setPageLoadTimeout(String pageLoadTimeout) {
    this.pageLoadTimeout = Integer.parseInt(pageLoadTimeout);
    if (this.pageLoadTimeout > 120) {
      this.pageLoadTimeout = 120;
    }
  }

  public String getPageLoadTimeout() {
    return String.valueOf(pageLoadTimeout);
  }

  private boolean isGeoLocationEnabled = false;

  public void setGeoLocation(String isGeoLocationEnabled) {
    this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
  }



  /**
   * Timeout to load the Window.
   * Default value is 10 seconds.
   */
  private int windowLoadTimeout = 10;

  /**
   * Seconds, with no cap, unlike the page-load and element timeouts.
   */
  public void setWindowLoadTimeout(String windowLoadTimeout) {
    this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);
  }


  protected boolean ignorePageLoadTimeout = false;

  public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout) {
    this.ignorePageLoadTimeout = Boolean.parseBoolean(ignorePageLoadTimeout);
  }



  /**
   * element visibility timeout
   * default is 10 secs
   */
  private long elementVisibilityTimeout = 10;

  private long implicitWaitTimeOut = 20;

  /**
   * Caps the visibility timeout at 40 seconds and keeps the implicit wait 5 seconds above it. For
   * example, "60" gives 40 and 45, and "10" gives 10 and 15. The implicit wait only reaches the
   * driver when setDriverMaxTimeOut is called.
   */
  public void setElementTimeOut(String elementVisibilityTimeout) {
    long timeout = Long.parseLong(elementVisibilityTimeout);
    if (timeout > 40) {
      timeout = 40;
    }
    this.elementVisibilityTimeout = timeout;
    implicitWaitTimeOut = this.elementVisibilityTimeout + 5;
    RBMLog.log(monitorID + " Over ridden elementVisibilityTimeout is " + this.elementVisibilityTimeout
        + "  and  implicitWaitTimeOut is " + implicitWaitTimeOut);
  }

  public long getElementTimeOut() {
    return elementVisibilityTimeout;
  }




  /**
   * Minimum implicit wait of the driver in seconds;
   * default is 3 seconds.
   */
  private Long miniWaitTimeOut = (long) 3;

  public void setDriverMinimumTimeOut(String miniWaitTimeOut) {
    this.miniWaitTimeOut = Long.parseLong(miniWaitTimeOut);
  }

  /**
   * Switches the driver's implicit wait to the longer value derived in setElementTimeOut.
   */
  public void setDriverMaxTimeOut() {
    driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
  }

  /**
   * Switches the driver's implicit wait to the short minimum, so lookups that are expected to fail
   * return quickly.
   */
  public void setDriverMiniTimeOut() {
    driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
  }



  /*
   * Block list
   */
  private String blockDomains = "";

  /**
   * Set the domains to be blocked.
   */
  public void setBlockDomains(String blockDomains) {
    // Stored as given; setupFirefox copies it into local storage only when it is non-empty.
    this.blockDomains = blockDomains;
  }

  /**
   * Runs the script in the page the driver currently shows. Any failure is logged with its message
   * and swallowed, so callers get no signal that the script did not run.
   */
  public void useJavaScriptToExecuteCommand(String javaScriptCommand) {
    try {
      RBMLog.log(monitorID + " Executing the JavaScript  " + javaScriptCommand);
      JavascriptExecutor js = (driver);
      js.executeScript(javaScriptCommand);
    } catch (Exception e) {
      RBMLog.log(monitorID + " Exceptionwhile Executing javacript  " + e.getMessage());

    }

  }


  /**
   * New Intelligent Play Candidate Selection
   */

  private boolean updateScriptFromIntelligentPlay = false;

  private ArrayList<Properties> updateScriptPropsList = new ArrayList<>();

  private boolean updateScriptInScreenShotDc = false;

  /**
   * Only records the flag; the value is parsed like the other boolean setters.
   */
  public void updateIntelligentPlayCandidates(String status) {
    this.updateScriptInScreenShotDc = Boolean.parseBoolean(status);
  }



  /**
   * Steps of the transaction being played back.
   */
  private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
  protected TransactionStep currentStep = null;
  protected boolean playOn = true;

  public void setPlayOn(boolean playOn) {
    this.playOn = playOn;
  }

  public boolean getPlayOn() {
    return playOn;
  }

  public boolean stopped = false;

  private boolean retryAction = false;

  private boolean isIntelligentPlay = false;

  //Alert
  private boolean acceptNextAlert = true;

  private String textForNextPrompt = "";


  //ICE

  private String jsErrors = null;

  //Window Handling

  private String mainWindowHandle = "";

  class rbmLock {
  }

  private rbmLock lockObject = new rbmLock();

  private Long contentCheckFailedStep = null;

  private String htmlContent = "";

  private String availabilityString = "";

  private String unAvailabilityString = "";

  private String failedPresentString = "";

  private String failedNotPresentString = "";

  private boolean acceptUntrustedCertificates = false;

  public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
    this.acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
  }


  /**
   * Returns a fresh instance on every call, so no state is shared between callers except the
   * static counters.
   */
  public static RealBrowserDriver getInstance() {
    return new RealBrowserDriver();
  }


  public void startProxy(int port) {
    try {
      RBMLog.log(monitorID + "  Starting Proxy Server");
    } catch (Exception e) {
      RBMLog.logError(Util.getStackTrace(e));
    }
  }

  int xResolution = 1024;
  int yResolution = 768;

  /**
   * Both values must be integer strings; the defaults describe a 1024 by 768 window.
   */
  public void setResolution(String x, String y) {
    xResolution = Integer.parseInt(x);
    yResolution = Integer.parseInt(y);
  }


  /**
   * If no driver is obtained, it returns before arming the timer, so no timeout checker runs for
   * that playback.
   */
  public void setBrowser(String browser) {
    try {
      this.browserType = browser;
      webDriver = getWebDriver(browser, 0);
      if (webDriver == null) {
        return;
      }
      stc = new ScriptTimeoutChecker(this);
      // Timer() starts a non-daemon background thread, and the task is scheduled once for
      // playTimeOut milliseconds after now.
      Timer t = new Timer();
      playStartTime = System.currentTimeMillis();
      // Test playbacks get five extra minutes, i.e. 300000 ms. For example, a 600000 ms script
      // timeout becomes 900000 ms.
      if (isTestPlayBack) {
        playTimeOut = Constants.getRbmScriptTimeout() + (5 * 60 * 1000);
      } else {
        playTimeOut = Constants.getRbmScriptTimeout();
      }
      t.schedule(stc, playTimeOut);

    } catch (Exception e) {
      RBMLog.log(monitorID + "  Exception while setBrowser " + getExceptionMessage(e));
      // The original exception is replaced by a generic one before it is reported, so its details
      // appear only in the log line above.
      scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
    }
  }

  public String getBrowserType() {
    return this.browserType;
  }


  /**
   * Turns a driver exception into a short human-readable reason. Branches are tested in order and
   * the first match wins, so a TimeoutException always lands in the first timeout branch. There,
   * only a message mentioning visibility sets "Element not visible". Types not matched fall
   * through to message-text checks and finally to the raw message. The full stack trace is always
   * logged as well.
   */
  public String getExceptionMessage(Exception e) {
    String msg = "";
    if (e instanceof InvalidSelectorException) {
      msg = "InvalidSelectorError";
    } else if (e instanceof NoSuchElementException) {
      msg = "Unable to locate element";
    } else if (e instanceof TimeoutException) {

      if ((e.getMessage().indexOf("Element is not currently visible") != -1)
        || (e.getMessage().indexOf("waiting for visibility") != -1)) {
        msg = "Element not visible";
      }
    } else if (e instanceof NoSuchFrameException) {
      msg = "Unable to locate frame";
    } else if (e instanceof NullPointerException) {
      msg = "Null";
    } else if (e.getMessage().indexOf("Timed out waiting for page load") != -1) {
      msg = "Page Loading timed out";
    } else if (e instanceof UnhandledAlertException) {
      msg = "Modal dialog present";
    } else if (e instanceof TimeoutException) {
      msg = "Timed out waiting for element presence";
    } else if (e instanceof NoAlertPresentException) {
      msg = "Alert not present";
    } else if (e instanceof StaleElementReferenceException) {
      msg = "Stale element reference";
    } else if (e instanceof NoSuchWindowException) {
      msg = "No such window";
    } else if (e.getMessage().indexOf("Element must be user-editable") != -1) {
      msg = "Unable to setText on element";
    } else {
      msg = e.getMessage();
    }


    RBMLog.log(monitorID + " On Exception Stack trace: " + e.getMessage());
    RBMLog.logError(monitorID + Util.getStackTrace(e));
    return msg;
  }

  /**
   * A Boolean object, but assigned only from parseBoolean, so it never holds null here.
   */
  private Boolean isIpV6 = Boolean.FALSE;

  public void setIpV6(String isSetIpV6) {
    this.isIpV6 = Boolean.parseBoolean(isSetIpV6);
  }


  /**
   * Builds a Firefox profile and options, starts the browser, and primes it with a local blank
   * page and local-storage values. It returns null on ExceptionInInitializerError or
   * NoClassDefFoundError. Any other exception is only logged, and whatever the local driver holds
   * is returned: null if the driver never started, or the running driver if a later step failed.
   */
  public WebDriver setupFirefox() {
    FirefoxDriver driver = null;
    FirefoxOptions options = new FirefoxOptions();

    try {
      // The bundled extension file is added to every profile.
      File authAddon =
          new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator
              + "rbm.xpi");
      // The timer covers only the FirefoxProfile constructor, not the preference setup that
      // follows.
      long startTime = System.currentTimeMillis();


      FirefoxProfile profile = new FirefoxProfile();
      rbmProfileCreationTime = System.currentTimeMillis() - startTime;

      profile.addExtension(authAddon);

      // The OS check picks both the geckodriver executable and the Firefox binary under the server
      // directory. webdriver.gecko.driver is set JVM-wide, so it affects every later driver in the
      // process.
      boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

      File binaryPath = null;
      if (isWindows) {
        System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator
            + "drivers" + File.separator + "Firefox" + File.separator + "geckodriver.exe");
        binaryPath = new File(SERVER_DIR + "RealBrowser" + File.separator + "Mozilla_Firefox"
            + File.separator + "firefox.exe");
      } else {
        System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator
            + "drivers" + File.separator + "Firefox" + File.separator + "geckodriver");
        binaryPath = new File(SERVER_DIR + "RealBrowser" + File.separator + "firefox"
            + File.separator + "firefox");
      }


      FirefoxBinary firefoxBinary = new FirefoxBinary(binaryPath);
      options.setBinary(firefoxBinary);

      if (Constants.isFirefoxHeadlessMode()) {
        options.addArguments("--headless");
      }

      // Proxy choice is driven by JVM system properties and applies only when Boolean.getBoolean
      // finds isAPM set to "true" and proxyType is present. Otherwise the profile falls back to
      // auto-detection. Each recognised type writes the matching Proxy.ProxyType ordinal as the
      // Firefox proxy-type preference.
      String proxyType = System.getProperty("proxyType");

      if (Boolean.getBoolean("isAPM") && proxyType != null) {
        if ("noProxy".equalsIgnoreCase(proxyType)) {
          profile.setPreference("network.proxy.type", Proxy.ProxyType.DIRECT.ordinal());
        } else if ("systemProxy".equalsIgnoreCase(proxyType)) {
          profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
        } else if ("pacProxy".equalsIgnoreCase(proxyType)
          && System.getProperty("pacUrl") != null
          && System.getProperty("pacUrl").length() > 0
          && !"".equals(System.getProperty("pacUrl"))) {
          profile.setPreference("network.proxy.type", Proxy.ProxyType.PAC.ordinal());
          profile.setPreference("network.proxy.autoconfig_url", System.getProperty("pacUrl"));
        } else if ("manualProxy".equalsIgnoreCase(proxyType)
          && System.getProperty("proxyHost") != null
          && System.getProperty("proxyPort") != null) {
          // The same host:port is used for both HTTP and HTTPS traffic.
          String PROXY = System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort");
          Proxy proxy = new Proxy();
          proxy.setHttpProxy(PROXY).setSslProxy(PROXY);
          if (System.getProperty("proxyUser") != null) {

          }
          String noProxy = System.getProperty("noProxy");
          if (noProxy != null && !"".equals(noProxy)) {
            // The bypass list arrives semicolon-separated and is rewritten with commas, e.g.
            // "a.com;b.com" becomes "a.com,b.com".
            proxy.setNoProxy(noProxy.replaceAll(";", ","));
          }
          // A manual proxy is passed as a capability rather than a profile preference.
          options.setCapability("proxy", proxy);
        } else {
          profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
        }
      } else {
        profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
      }

      profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
      profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

      // When certificate checking is relaxed, the profile stops assuming an untrusted issuer and
      // the insecure-certificates capability is turned on. Otherwise that capability is explicitly
      // false.
      if (acceptUntrustedCertificates) {
        profile.setAssumeUntrustedCertificateIssuer(false);
        options.setCapability("acceptInsecureCerts", true);
      } else {
        options.setCapability("acceptInsecureCerts", false);
      }

      profile.setPreference("security.OCSP.enabled", 0);
      profile.setPreference("app.update.auto", false);
      profile.setPreference("app.update.enabled", false);
      profile.setPreference("network.http.connection-timeout", 30);
      profile.setPreference("xpinstall.signatures.required", false);
      // Every launched browser reports this fixed user-agent string regardless of the real
      // binary's version.
      profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:111.0) Gecko/20100101 Firefox/111.0");

      // The preference disables IPv6, so it takes the opposite of the flag.
      if (isIpV6) {
        profile.setPreference("network.dns.disableIPv6", false);
      } else {
        profile.setPreference("network.dns.disableIPv6", true);
      }

      RBMLog.log(monitorID + " check for geo location Enabled ==> " + isGeoLocationEnabled);

      // Geolocation is only ever switched off; when enabled, the browser's default is left
      // untouched.
      if (!isGeoLocationEnabled) {
        profile.setPreference("geo.enabled", false);
      }

      options.setProfile(profile);
      // Unexpected alerts are left open instead of being auto-handled, so alert handling stays
      // with the playback steps.
      options.setCapability("unexpectedAlertBehaviour", "ignore");
      /**
       * add proxy
       */
      if (this.proxy != null) {
        options.setCapability("proxy", this.proxy);
      }
      if (this.captureJSErros) {
        JavaScriptError.addExtension(profile);
      }


      // The start-up measurement runs from here to after the local-storage writes, so it includes
      // driver start, the blank-page load and the extension checks.
      long beforeFireFoxStartTime = System.currentTimeMillis();
      GeckoDriverService driverService = GeckoDriverService.createDefaultService();
      driver = new FirefoxDriver(driverService, options);
      try {

        // Firefox reports the profile it actually launched with under moz:profile. That path is
        // handed to the executor registered for this script id. A failure here is only logged and
        // does not stop the launch.
        Capabilities cap = ((FirefoxDriver) driver).getCapabilities();
        String profileDir =
            cap.getCapability("moz:profile") != null ? cap.getCapability("moz:profile") + "" : "";
        RBMLog.log(monitorID + " setupFirefox() :: Firefox profile dir - " + profileDir);
        RealBrowserExecutorPool.getExecutorInstance(this.scriptId).setFirefoxProfileDir(profileDir);
      } catch (Exception ex) {
        RBMLog.log(monitorID + " setupFirefox() :: Exception while getting firefox profile path :: "
            + "Message :: " + ex.getMessage());
        RBMLog.logError(
            monitorID + " Exception while getting firefox profile path - " + Util.getStackTrace(ex));
      }

      String blankPage =
          SERVER_DIR + "RealBrowser" + File.separator + "html" + File.separator + "blank.html";
      File localFile = new File(blankPage);
      // The canonical path gives an absolute file URL for the blank page. The 5-second page-load
      // timeout applies to this load and to later navigations until it is changed.
      blankPage = localFile.getCanonicalPath();
      RBMLog.log(monitorID + "  Setup Firefox Browser version 111 - Success : Going to load "
          + blankPage);

      driver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
      driver.get("file://" + blankPage);

      RBMLog.log(monitorID + " Going to get extension url");
      int extRetry = 0;
      // The condition is evaluated before the counter, so the extension check runs up to four
      // times back to back with no pause. Setup continues whether or not it ever succeeds.
      while (!isSettingExtUrlIsDone(driver) && extRetry < 3) {
        RBMLog.log(monitorID + " Retrying for loading the extension ==>  " + extRetry);
        extRetry++;
      }

      RBMLog.log(monitorID + " Going to set values in local storage ");


      // Values are passed as script arguments so quotes in them cannot break the script
      if (this.blockDomains != null && !blockDomains.isEmpty()) {
        String setBlockDomains = "localStorage.setItem('blockDomains', arguments[0] )";
        ((JavascriptExecutor) driver).executeScript(setBlockDomains, blockDomains);
      }

      // Each stored value is split at its first colon, so "bob:pa:ss" yields username "bob" and
      // password "pa:ss". Both parts go into page local storage through script arguments.
      if (!authDetails.isEmpty()) {
        Set domainSet = authDetails.keySet();
        for (Iterator it = domainSet.iterator(); it.hasNext();) {
          String domain = (String) it.next();

          String userPass = authDetails.get(domain);

          String username = userPass.substring(0, userPass.indexOf(":"));

          String password = userPass.substring(userPass.indexOf(":") + 1);
          RBMLog.log(monitorID + " Setting username and password : " + domain);
          String setUserNamePassword = "localStorage.setItem('username', arguments[0] )";
          ((JavascriptExecutor) driver).executeScript(setUserNamePassword, username);

          setUserNamePassword = "localStorage.setItem('password', arguments[0] )";
          ((JavascriptExecutor) driver).executeScript(setUserNamePassword, password);
        }
      }

      long afterFireFoxStartTime = System.currentTimeMillis();

      // Integer division truncates the average. For example, 9000 ms over 3 playbacks gives 3000,
      // and 10000 over 3 gives 3333.
      noOfPlayBack++;

      totalBrowserTime += (afterFireFoxStartTime - beforeFireFoxStartTime);
      avgBrowserTime = totalBrowserTime / noOfPlayBack;

      RBMLog.log(monitorID + " average time taken by firefox  ==>  " + avgBrowserTime
          + " no of play back so far ===> " + noOfPlayBack
          + " time taken to open current firefox ===>"
          + (afterFireFoxStartTime - beforeFireFoxStartTime));
    } catch (ExceptionInInitializerError exceptionInInitializerError) {
      RBMLog.log(monitorID + "  Setup Firefox Browser - Failed - " + exceptionInInitializerError.getMessage());
      return null;
    } catch (NoClassDefFoundError noClassDefFoundError) {
      RBMLog.log(monitorID + "  Setup Firefox Browser - Failed - " + noClassDefFoundError.getMessage());
      return null;
    } catch (Exception ex) {
      RBMLog.log(monitorID + "  Setup Firefox Browser - Failed - " + getExceptionMessage(ex));
    }

    return driver;
  }


}
