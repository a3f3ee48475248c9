/*
 * Declares what a Firefox driver provider offers: starting a Firefox WebDriver from options,
 * profile and binary path, or from a full set of pool and server settings. It also covers building
 * waits, setting and reading page-load timeouts, and full-page screenshots.
 */
package com.calvodex.eum.firefox.wpa.gecko;

import java.io.File;
import java.time.Duration;
import java.util.logging.Logger;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.WebDriverWait;

public interface WPADriverInterface {
    public WebDriver getFirefoxInstance(WebDriver _driver, FirefoxProfile profile, String indexHtml, String server_dir, String wpa_file, int wpaPoolSize, boolean enableLogs, boolean reconnect_on_thread_change, boolean startSeleniumServers, String seleniumHost, String seleniumPort, String geckoPort, long geckoTimeout, Logger log, boolean capture_screenshot, Proxy p);
    public WebDriverWait getWait(WebDriver driver, Long timeoutInSeconds);
    public WebDriver getCustomFirefoxInstance(FirefoxOptions options, FirefoxProfile profile, String pathBinary);
    /**
     * Writes the screenshot into the caller's file, while the overload below returns a file it
     * produces itself.
     */
    public void getFullPageScreenshot(WebDriver driver, Integer scrollRetryTimes, Boolean scrollDownRetryAgain, File file);
    public File getFullPageScreenshot( WebDriver driver, Integer scrollRetryTimes, Boolean scrollDownRetryAgain);
    public WebDriver pageLoadTimeout(WebDriver driver, Long timeOut);
    public Duration getpageLoadTimeout(WebDriver driver);
}
