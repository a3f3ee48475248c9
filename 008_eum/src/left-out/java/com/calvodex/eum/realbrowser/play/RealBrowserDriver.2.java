/*
 * Starts and prepares a real Chrome or Edge browser through Selenium for scripted playback, and
 * holds the state that playback shares. Each setup method builds browser options (driver logging,
 * the bundled rbm.crx extension, an optional per-monitor profile directory, headless mode, a proxy
 * taken from system properties) and starts the driver. It then opens a local blank page, polls
 * isSettingExtUrlIsDone, and writes blocked domains and credentials into that page's localStorage.
 * During playback the step helpers share driver, currentStep and the timing fields.
 * shutDownForceFully ends the current step, posts all steps with the content-check results to the
 * executor found for scriptId, and clears playOn.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

    /**
     * Holds the eum.home system property plus a trailing separator; if that property is unset,
     * string concatenation makes the prefix the literal text "null".
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    /**
     * Millisecond values compared by isScriptTimedout; while both are 0, any positive current time
     * counts as timed out.
     */
    long playStartTime = 0L;
    long playTimeOut = 0L;

    /**
     * Static, so it is shared by every instance; only setupEdge updates this field, noOfPlayBack
     * and avgBrowserTime, and only after a start that throws nothing.
     */
    public static int totalBrowserTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgBrowserTime = 0;
    public static int driverInstanceErrorCount = 0;
    public static long rbmProfileCreationTime = 0L;

    /**
     * Maps a domain to "userName:password" with the password already decrypted; setAuthDetails
     * builds each value, so every value contains at least one colon.
     */
    HashMap<String, String> authDetails = new HashMap<String, String>();
    /**
     * Rebuilt by each setup method; it stays empty when the canonical path of SERVER_DIR cannot be
     * resolved, and then no user-data-dir argument is added.
     */
    String userProfileDir = "";
    /**
     * shutDownForceFully cancels this checker only while its scheduled execution time is still in
     * the future.
     */
    ScriptTimeoutChecker stc = null;
    /**
     * selectMainWindows dereferences this without a null check, so it must be assigned before that
     * helper is used.
     */
    protected EventFiringWebDriver driver;
    /**
     * Appended to profile directory names; when it is null the name ends in "null".
     */
    protected Long collectionTime;
    /**
     * Key used to fetch the executor from RealBrowserExecutorPool when results are posted.
     */
    private String scriptId;

    /**
     * Prefixes every log line and is part of the profile directory name.
     */
    public String monitorID = "0";
    private boolean isScreenShotDc;
    private String browserType;

    /**
     * Written to the localStorage key blockDomains only when it is non-null and non-empty.
     */
    private String blockDomains = "";

    /**
     * Finished steps; shutDownForceFully appends currentStep and then posts the whole list.
     */
    private ArrayList<TransactionStep> transationSteps = new ArrayList<>();
    protected TransactionStep currentStep = null;
    /**
     * playOn and stopped are both changed in the finally block of shutDownForceFully, so they
     * change even when posting fails.
     */
    protected boolean playOn = true;

    public boolean stopped = false;
    private String jsErrors = null;
    /**
     * Empty until selectMainWindows first runs and records the handle that has focus at that
     * moment.
     */
    private String mainWindowHandle = "";
    /**
     * A non-null value marks a failed content check and becomes status true in the posted
     * properties.
     */
    private Long contentCheckFailedStep = null;
    /**
     * These five strings are posted unchanged under the keys htmlContent, accStr, uccStr,
     * failedPresentStr and failedNotPresentStr.
     */
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private String failedPresentString = "";
    private String failedNotPresentString = "";
    /**
     * Feeds both the acceptSslCerts and the acceptInsecureCerts capabilities of either browser.
     */
    private boolean acceptUntrustedCertificates = true;

    /**
     * Maps proxyType case-insensitively: noProxy to DIRECT, systemProxy to SYSTEM, wpadProxy to
     * AUTODETECT, manualProxy when proxyHost and proxyPort are set, pacProxy when pacUrl is set.
     * An unknown type or a missing property returns a Proxy with nothing configured rather than
     * null.
     */
    private Proxy setupProxy(String proxyType) {
        Proxy proxy = null;
        try {
            proxy = new Proxy();
            if ("noProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.DIRECT);
            } else if ("systemProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.SYSTEM);
            } else if ("wpadProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.AUTODETECT);
            } else if ("manualProxy".equalsIgnoreCase(proxyType) && System.getProperty("proxyHost") != null && System.getProperty("proxyPort") != null) {

                // For example, proxyHost h and proxyPort 8080 give "h:8080", used for HTTP, FTP
                // and SSL traffic alike.
                String PROXY = System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort");
                proxy.setHttpProxy(PROXY)
                        .setFtpProxy(PROXY)
                        .setSslProxy(PROXY);

                if (System.getProperty("proxyUser") != null) {
                }

                String noProxy = System.getProperty("noProxy");
                if (noProxy != null && !"".equals(noProxy)) {
                    // Semicolon-separated exclusions become comma-separated, so "a.com;b.com"
                    // becomes "a.com,b.com".
                    proxy.setNoProxy(noProxy.replaceAll(";", ","));
                }
            } else if ("pacProxy".equalsIgnoreCase(proxyType) && System.getProperty("pacUrl") != null) {
                proxy.setProxyType(Proxy.ProxyType.PAC);
                proxy.setProxyAutoconfigUrl(System.getProperty("pacUrl"));
            }
        } catch (Exception e) {
            // A null result makes both setup methods skip the proxy capability.
            proxy = null;
            RBMLog.log(monitorID + "  Failed to setup Proxy : " + getExceptionMessage(e));
        }
        return proxy;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method setupChrome()
     *@description to initialise chrome driver with some local storage values
     */
    public WebDriver setupChrome() {

        WebDriver webDriver = null;
        ChromeOptions options = new ChromeOptions();
        String dir = "";

        try {
            // If this throws, dir keeps its initial value and userProfileDir ends up empty.
            dir = new File(SERVER_DIR).getCanonicalPath();
        } catch (Exception ex) {
            RBMLog.logError(monitorID + " Error while fetching profile dir - " + Util.getStackTrace(ex));
        }
        // For example, monitorID 12 and collectionTime 1700 give
        // <eum.home>/RealBrowser/Profiles/Chrome_12_1700, so each monitor and collection run gets
        // its own profile.
        userProfileDir = (dir != "") ? dir + File.separator + "RealBrowser" + File.separator + "Profiles" + File.separator + "Chrome_" + monitorID + "_" + collectionTime : "";
        try {

            // The driver binary path must be set before ChromeDriver is constructed.
            System.setProperty("webdriver.chrome.driver", Constants.getChromeDriverPath());

            LoggingPreferences logPrefs = new LoggingPreferences();
            // Driver and performance logs are enabled at every level and registered under both the
            // goog:loggingPrefs and loggingPrefs capability keys.
            logPrefs.enable("driver", Level.ALL);
            logPrefs.enable("performance", Level.ALL);
            options.setCapability("goog:loggingPrefs", logPrefs);
            options.addExtensions(new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.crx"));
            options.addArguments("--no-sandbox");
            options.setCapability("acceptSslCerts", acceptUntrustedCertificates);
            options.setCapability("goog:chromeOptions", options);
            options.setCapability("loggingPrefs", logPrefs);
            options.addArguments("--remote-allow-origins=*");

            // Both the configuration flag and a resolved profile path are required; otherwise no
            // user-data-dir argument is passed.
            if (Constants.createBrowserProfileUnderEUMAgentFolder &&
                    !"".equals(userProfileDir)) {
                RBMLog.log(monitorID + " setupChrome() :: Creating Chrome profile under - " + userProfileDir);
                options.addArguments("user-data-dir=" + userProfileDir);
            }

            if (Constants.isChromeEdgeHeadlessMode()) {
                options.addArguments("--headless=chrome");
            }

            String proxyType = System.getProperty("proxyType");

            // The capability is added only when proxyType is set and setupProxy returns non-null;
            // each call builds a separate Proxy.
            if (proxyType != null && setupProxy(proxyType) != null) {
                options.setCapability("proxy", setupProxy(proxyType));
            }

            options.setCapability("acceptInsecureCerts", acceptUntrustedCertificates);

            // If construction throws, control jumps to the catch block and null is returned.
            webDriver = new ChromeDriver(options);

            String blankPage = SERVER_DIR + "RealBrowser" + File.separator + "html" + File.separator + "blank.html";
            File localFile = new File(blankPage);
            blankPage = localFile.getCanonicalPath();

            RBMLog.log(monitorID + " Setup Chrome Browser - Success : Going to load " + blankPage);
            // The 5-second page-load limit stays on the driver after setup; the localStorage
            // writes below run against this local page.
            webDriver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
            webDriver.get("file://" + blankPage);

            RBMLog.log(monitorID + " Going to get extension url");

            // isSettingExtUrlIsDone is called at most four times, for extRetry 0 to 3, with no
            // pause in this loop, and setup continues even if it never succeeds.
            for (int extRetry = 0; !isSettingExtUrlIsDone(webDriver); extRetry++) {
                if (extRetry >= 3) {
                    break;
                }
                RBMLog.log(monitorID + " Retrying for loading the extension ==>  " + extRetry);
            }

            RBMLog.log(monitorID + " Going to set values in local storage ");

            if (blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains = "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains, new Object[0]);
            }
            // Each entry overwrites the same username and password keys, so with several domains
            // only the last entry in HashMap iteration order remains.
            if (!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();
                Iterator it = domainSet.iterator();
                while (it.hasNext()) {
                    String domain = (String) it.next();
                    String userPass = (String) authDetails.get(domain);
                    // The split is at the first colon, so "a:b:c" gives user name "a" and password
                    // "b:c".
                    String userName = userPass.substring(0, userPass.indexOf(":"));
                    String password = (String) userPass.substring(userPass.indexOf(":") + 1);
                    RBMLog.log(monitorID + " Setting username and password : " + domain);
                    // credentials are passed as script arguments so quotes in them cannot break the script
                    String setUserNamePassword = "localStorage.setItem('username', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, userName);
                    setUserNamePassword = "localStorage.setItem('password', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, password);
                }
            }
        } catch (Exception ex) {
            // A version-mismatch message raises the update prompt flag; if the browser had already
            // started before the failure, that running driver is still returned.
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().indexOf("this version of chromedriver only supports chrome version") != -1) {
                Util.setShowChromeUpdateMsg(true);
            }
            RBMLog.log(monitorID + "  Setup Chrome Browser - Failed - " + getExceptionMessage(ex));
        }
        return webDriver;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method setupIE()
     *@description IE is no longer supported, always returns null
     */
    @Deprecated
    public WebDriver setupIE() {
        return null;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method setupEdge()
     *@description to initialise Edge driver with some local storage values
     */
    public WebDriver setupEdge() {
        WebDriver webDriver = null;
        EdgeOptions options = new EdgeOptions();
        String dir = "";
        try {
            dir = new File(SERVER_DIR).getCanonicalPath();
        } catch (Exception ex) {
            RBMLog.logError(monitorID + " Error while fetching profile dir - " + Util.getStackTrace(ex));
        }
        // Same layout as the Chrome profile path, with the prefix Edge_.
        userProfileDir = (dir != "") ? dir + File.separator + "RealBrowser" + File.separator + "Profiles" + File.separator + "Edge_" + monitorID + "_" + collectionTime : "";
        try {
            this.browserType = "MicrosoftEdge";

            System.setProperty("webdriver.edge.driver", Constants.getEdgeDriverPath());
            RBMLog.log(monitorID+" Crossed loading Edge driver part" );
            options.addExtensions(new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.crx"));
            options.setCapability("applicationCacheEnabled", false);
            options.setCapability("nativeEvents", false);
            options.setCapability("ignoreProtectedModeSettings", true);
            options.setCapability("browser", "MicrosoftEdge");
            // With the eager strategy, page loads return once the document is parsed instead of
            // waiting for every subresource.
            options.setCapability("pageLoadStrategy", "eager");
            // Unexpected alerts are left open rather than accepted or dismissed.
            options.setCapability("unexpectedAlertBehaviour", UnexpectedAlertBehaviour.IGNORE);
            options.setCapability("os", "Windows");
            options.setCapability("disable-popup-blocking", true);
            options.addArguments("--remote-allow-origins=*");


            if (Constants.createBrowserProfileUnderEUMAgentFolder &&
                    !"".equals(userProfileDir)) {
                RBMLog.log(monitorID + " setupEdge() :: Creating Edge profile under - " + userProfileDir);
                options.addArguments("user-data-dir=" + userProfileDir);
            }

            if (Constants.isChromeEdgeHeadlessMode()) {
                // Edge uses the --headless=new value, whereas Chrome is given --headless=chrome.
                options.addArguments("--headless=new");
            }

            if (acceptUntrustedCertificates) {
                options.setCapability("acceptSslCerts", true);
            } else {
                options.setCapability("acceptSslCerts", false);
            }

            String proxyType = System.getProperty("proxyType");

            if (proxyType != null && setupProxy(proxyType) != null) {
                options.setCapability("proxy", setupProxy(proxyType));
            }

            options.setCapability("acceptInsecureCerts", acceptUntrustedCertificates);
            // The timed span covers driver start, the blank-page load, the extension polling and
            // the localStorage writes.
            long beforeEdgeStartTime = System.currentTimeMillis();

            webDriver = new EdgeDriver(options);

            String blankPage = SERVER_DIR + "RealBrowser" + File.separator + "html" + File.separator + "blank.html";
            File localFile = new File(blankPage);
            blankPage = localFile.getCanonicalPath();

            RBMLog.log(monitorID + " Setup EDGE Browser - Success : Going to load " + blankPage);
            webDriver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
            webDriver.get("file://" + blankPage);

            RBMLog.log(monitorID + " Going to get extension url");

            for (int extRetry = 0; !isSettingExtUrlIsDone(webDriver); extRetry++) {
                if (extRetry >= 3) {
                    break;
                }
                RBMLog.log(monitorID + " Retrying for loading the extension ==>  " + extRetry);
            }

            RBMLog.log(monitorID + " Going to set values in local storage ");

            if (blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains = "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains, new Object[0]);
            }
            if (!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();
                Iterator it = domainSet.iterator();
                while (it.hasNext()) {
                    String domain = (String) it.next();
                    String userPass = (String) authDetails.get(domain);
                    String userName = userPass.substring(0, userPass.indexOf(":"));
                    String password = (String) userPass.substring(userPass.indexOf(":") + 1);
                    RBMLog.log(monitorID + " Setting username and password : " + domain);
                    // credentials are passed as script arguments so quotes in them cannot break the script
                    String setUserNamePassword = "localStorage.setItem('username', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, userName);
                    setUserNamePassword = "localStorage.setItem('password', arguments[0])";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword, password);
                }
            }
            long afterEdgeStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            totalBrowserTime = (int) (totalBrowserTime + (afterEdgeStartTime - beforeEdgeStartTime));
            // Integer average: starts of 3000 ms and 4001 ms give a total of 7001 and an average
            // of 3500.
            avgBrowserTime = totalBrowserTime / noOfPlayBack;
            RBMLog.log(monitorID + " average time taken by Edge  ==>  " + avgBrowserTime + " no of play back so far ===> " + noOfPlayBack + " time taken to open current Edge ===>" + (afterEdgeStartTime - beforeEdgeStartTime));
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
            RBMLog.log(monitorID + "  Setup Edge Browser - Failed - " + exceptionInInitializerError.getMessage());
            return null;
        } catch (NoClassDefFoundError noClassDefFoundError) {
            RBMLog.log(monitorID + "  Setup Edge Browser - Failed - " + noClassDefFoundError.getMessage());
            return null;
        } catch (Exception ex) {
            // Either wording of the driver and browser version mismatch raises the Edge update
            // prompt flag.
            if (ex.getMessage() != null && (ex.getMessage().toLowerCase().indexOf("this version of msedgedriver only supports msedge version") != -1 || ex.getMessage().toLowerCase().indexOf("this version of microsoft edge webdriver only supports microsoft edge version") != -1)) {
                Util.setShowEdgeUpdateMsg(true);
            }
            RBMLog.log(monitorID + "  Setup Edge Browser - Failed - " + getExceptionMessage(ex));
            // The full stack trace goes to the error log, while the line above logs only the short
            // message.
            RBMLog.logError(monitorID + " Exception in Setup Edge Browser - Error - " + Util.getStackTrace(ex));
        }
        return webDriver;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method setAuthDetails(domain,userName,password)
     *@description to set authentication details
     */
    public void setAuthDetails(String domain, String userName, String password) {
        // The incoming password is encrypted; it is decrypted with AES before storage, and a
        // repeated domain replaces the earlier entry.
        Encrypter encrypter = new Encrypter("AES", "<ENCRYPTION_KEY>");
        password = encrypter.decrypt(password);
        authDetails.put(domain, userName + ":" + password);
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method selectMainWindows()
     *@description to switch the driver back to the main window
     */
    public void selectMainWindows() {
        RBMLog.log(monitorID + " going to select main window");
        // The first call records the window that has focus at that moment as the main window, so
        // it must happen while that window is active.
        if (mainWindowHandle.equals("")) {
            mainWindowHandle = driver.getWindowHandle();
        }
        driver.switchTo().window(mainWindowHandle);
        return;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method isScriptTimedout()
     *@description to check script timed out
     */
    public boolean isScriptTimedout() {
        long currentTime = System.currentTimeMillis();
        // Strictly greater: with playStartTime 1000 and playTimeOut 60000, the result is false at
        // 61000 and true at 61001.
        if (currentTime - playStartTime > playTimeOut) {
            return true;
        }
        return false;
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method takeScreenshotViaJs
     *@description to take screenshot
     */
    public void takeScreenshotViaJs(String filename) {
        try {
            JavascriptExecutor js = (JavascriptExecutor) driver;
            // Both flags are set in the current page's localStorage; filename is placed inside a
            // double-quoted script string.
            js.executeScript("window.localStorage.setItem(\"storeScreenshot\", \"true\")");
            js.executeScript("window.localStorage.setItem(\"imagePath\", \"" + filename + "\")");
            Actions act = new Actions(driver);
            // The step is marked as having a screenshot, and its URL recorded, only if the script
            // calls and this key press succeed.
            act.sendKeys(Keys.ARROW_DOWN).perform();
            currentStep.setScreenShotPresence(true);
            currentStep.setStepURL(driver.getCurrentUrl());
            RBMLog.log(monitorID + " Saving the screenshot taken by js " + filename);
        } catch (Exception e) {
            // Any failure, including a null currentStep, is only logged and leaves the step's
            // screenshot flag unchanged.
            RBMLog.log(monitorID + " Exception While taking ScreenShot Via Js " + e.getMessage());
        }
    }

    /*
     *@FileName RealBrowserDriver.java
     *@method shutDownForceFully
     *@description to stop the playback forcefully, ending the current step and posting its results
     */
    public void shutDownForceFully() {
        try {
            RBMLog.log(monitorID + "  Shut Down triggered forcefully");
            try {
                // A checker whose scheduled time has already passed is left alone; errors here are
                // logged and shutdown continues.
                if (stc != null && stc.scheduledExecutionTime() > System.currentTimeMillis()) {
                    boolean status = stc.cancel();
                    RBMLog.log(monitorID + " ScriptTimeOut check cancel status " + status);
                }
            } catch (Exception e) {
                RBMLog.logError(Util.getStackTrace(e));
            }
            // Without a current step nothing is posted, but the finally block still sets the stop
            // flags.
            if (currentStep != null) {
                // The static counters shared by all instances are copied into the step before it
                // ends.
                currentStep.setBrowserVal(avgBrowserTime, noOfPlayBack);
                currentStep.setInstanceCreationError(driverInstanceErrorCount);
                currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                currentStep.end();
                transationSteps.add(currentStep);
                Properties contentCheckProps = new Properties();
                contentCheckProps.put("status", contentCheckFailedStep != null);
                contentCheckProps.put("htmlContent", htmlContent);
                contentCheckProps.put("accStr", availabilityString);
                contentCheckProps.put("uccStr", unAvailabilityString);
                contentCheckProps.put("failedPresentStr", failedPresentString);
                contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
                // Results go to the executor registered for scriptId, together with the collected
                // JavaScript errors.
                RealBrowserExecutor executorInstance = RealBrowserExecutorPool.getExecutorInstance(scriptId);
                executorInstance.postResults(transationSteps, contentCheckProps, jsErrors, false, true);
            }
        } catch (Exception ex) {

        } finally {
            // Runs even when ending or posting the step throws, because the outer catch discards
            // that exception.
            stopped = true;
            playOn = false;
        }

    }
}
