package com.calvodex.eum.chrome;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Driver factory. getChromeDriver, getEdgeDriver and getFullPageScreenshot each have two
 * overloads, so the argument types decide which variant runs.
 */
public interface ChromeWPADriverInterface {

    WebDriver getChromeDriver(ChromeOptions options, LoggingPreferences logPrefs, WebDriver driver, Proxy proxy1);

    WebDriverWait getWait(WebDriver driver, Long pageLoadTimeOutInDocker);

    /**
     * ltnChromeDevToolUrl and ltnChromeDevToolUrl1 have the same type, so swapping them still
     * compiles. Argument order must be kept by hand.
     */
    ChromeDevToolsInterface getDevToolInstance(String ltnChromeDevToolHost, String ltnChromeDevToolUrl,
                                               String ltnChromeDevToolUrl1, String logId, WebDriver driver, Integer reqData, Boolean docFlag, Boolean isNetworkConnectionTimingRequired);

    ChromeOptions getOptionsSSL(ChromeOptions options);

    WebDriver getEdgeDriver(File edgeDriverPath, String sProductType, boolean isSlaveRequest, int initialWindowWidth, boolean inPrivate, WebDriver driver, LoggingPreferences logPrefs, Map<String, Object> prefs, HashMap<String, Object> mobileEmulation1, Proxy proxy);

    /**
     * This overload writes into the given scrFile. The overload below returns the File instead.
     */
    void getFullPageScreenshot(WebDriver driver, Integer reqData, Boolean docFlag, File scrFile);

    File getFullPageScreenshot(WebDriver driver, Integer reqData, Boolean docFlag);

    WebDriver getChromeDriver(String chromeDriverPath, boolean isSlaveRequest, boolean ignoreWebSecurity, boolean inPrivate, boolean allowOrigin, boolean incognito, int initialWindowWidth, int initialWindowHeight, Proxy proxy);

    WebDriver pageLoadTimeout(WebDriver driver, Long requesttimeout);

    WebDriver getEdgeDriver(String edgeDriverPath, boolean headless, boolean disableExtensions, boolean noSandbox, boolean incognito, int initialWindowWidth, int initialWindowHeight, Proxy proxy);
}
