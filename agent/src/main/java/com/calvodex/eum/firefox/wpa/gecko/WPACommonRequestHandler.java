package com.calvodex.eum.firefox.wpa.gecko;

import com.calvodex.eum.wpa.gecko.WPARequestHandler;

import java.io.File;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The homepage (WPA) data collection of the Firefox browser image: the same collection as
 * WPARequestHandler, with the Selenium calls that differ between Selenium versions made here.
 */
public class WPACommonRequestHandler extends WPARequestHandler implements WPADriverInterface {

    // page load timeout last set on each driver, Selenium 3 cannot read it back
    private static final Map<WebDriver, Duration> PAGE_LOAD_TIMEOUTS = new WeakHashMap<>();

    public WPADriverInterface DriverInstance() {
        return this;
    }

    // in the image the page is collected here by the local Firefox, not handed to the image again
    // (site24x7scripts/executeFirefoxDocker.sh)
    @Override
    public Map startWPADataCollection(Hashtable<Object, Object> config, String browserVersion) {
        return doDataCollection();
    }

    public WebDriver getFirefoxInstance(WebDriver _driver, FirefoxProfile profile, String indexHtml, String server_dir, String wpa_file, int wpaPoolSize, boolean enableLogs, boolean reconnect_on_thread_change, boolean startSeleniumServers, String seleniumHost, String seleniumPort, String geckoPort, long geckoTimeout, Logger log, boolean capture_screenshot, Proxy p) {
        if (_driver != null) {
            return _driver;
        }
        FirefoxOptions options = new FirefoxOptions();
        options.setHeadless(true);
        if (p != null) {
            options.setProxy(p);
        }
        profile.addExtension(new File(wpa_file));
        options.setProfile(profile);
        WebDriver driver = new FirefoxDriver(options);
        try {
            driver.manage().timeouts().pageLoadTimeout(geckoTimeout, TimeUnit.SECONDS);
            driver.get(indexHtml);
        } catch (Exception e) {
            log.severe("getFirefoxInstance : index page not loaded : " + e.getMessage());
        }
        return driver;
    }

    public WebDriverWait getWait(WebDriver driver, Long timeoutInSeconds) {
        return new WebDriverWait(driver, timeoutInSeconds);
    }

    public WebDriver getCustomFirefoxInstance(FirefoxOptions options, FirefoxProfile profile, String pathBinary) {
        options.setProfile(profile);
        options.setBinary(new FirefoxBinary(new File(pathBinary)));
        return new FirefoxDriver(options);
    }

    public void getFullPageScreenshot(WebDriver driver, Integer scrollRetryTimes, Boolean scrollDownRetryAgain, File file) {
        try {
            FileHandler.copy(getFullPageScreenshot(driver, scrollRetryTimes, scrollDownRetryAgain), file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // scrolls to the end of the page (again while it grows, at most scrollRetryTimes times) so
    // lazy content is loaded, sizes the window to the page and takes the shot
    public File getFullPageScreenshot(WebDriver driver, Integer scrollRetryTimes, Boolean scrollDownRetryAgain) {
        JavascriptExecutor js = (JavascriptExecutor) driver;
        long height = ((Number) js.executeScript("return document.body.scrollHeight;")).longValue();
        for (int i = 0; i < scrollRetryTimes; i++) {
            js.executeScript("window.scrollTo(0, document.body.scrollHeight);");
            long newHeight = ((Number) js.executeScript("return document.body.scrollHeight;")).longValue();
            if (newHeight == height && !scrollDownRetryAgain) {
                break;
            }
            height = newHeight;
        }
        js.executeScript("window.scrollTo(0, 0);");
        driver.manage().window().setSize(new org.openqa.selenium.Dimension(driver.manage().window().getSize().getWidth(), (int) height));
        return ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
    }

    public WebDriver pageLoadTimeout(WebDriver driver, Long timeOut) {
        driver.manage().timeouts().pageLoadTimeout(timeOut, TimeUnit.SECONDS);
        synchronized (PAGE_LOAD_TIMEOUTS) {
            PAGE_LOAD_TIMEOUTS.put(driver, Duration.ofSeconds(timeOut));
        }
        return driver;
    }

    public Duration getpageLoadTimeout(WebDriver driver) {
        synchronized (PAGE_LOAD_TIMEOUTS) {
            return PAGE_LOAD_TIMEOUTS.get(driver);
        }
    }
}
