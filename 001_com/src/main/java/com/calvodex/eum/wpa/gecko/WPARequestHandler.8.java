package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Alert;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WPARequestHandler {
    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private String wpa_file = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "har_wpa.xpi";
    public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    private static String mod = "HOMEPAGE";
    String monitorid = "";
    String apiKey = "";
    String locationId = null;
    String url = "";
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String queryString = "";
    private String headerNames = "";
    private String headerValues = "";
    private String userAgent = "";
    private boolean ssTaken = false;
    private boolean generateHar = false;
    String collectionTime = "" + System.currentTimeMillis();
    boolean remoteAgent = false;
    String imgName = "";
    private int errorcode = 0;
    private String jsonStatFilePath = "";
    private boolean dumpLog = false;
    private int loadTimeout = 60;
    boolean sendHeader = false;
    boolean isEval = false;
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    boolean retry = Boolean.TRUE;
    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean screenshotDC = Boolean.FALSE;
    private boolean recheckScreenShotDC = Boolean.FALSE;
    private String monitorType = "SCREENSHOT";
    private String recvdMonitorType = "SCREENSHOT";
    private boolean fromTools = Boolean.FALSE;
    private long userid = 0L;
    private long maxLinksAllowed = 500L;
    private long maxPageSizeAllowed = 5120L;
    private long waitTimeForFlashSitesBeforeClosingWindow = 10000L;
    private int websiteType = 1;
    private String analyticsDomainsToBeBlocked = "";
    private String completeUrlsToBeBlocked = "";
    boolean isIpV6 = Boolean.FALSE;
    public boolean ignoreTrust = Boolean.TRUE;
    public String browserFolderName = "firefoxv63";
    public String bv = "63.0.247";
    public int browserVersion = 65;

    private FirefoxProfile setPrefs(final FirefoxProfile profile) {
        try {

            if (browserVersion == 83) {
                wpa_file = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "har_wpa.xpi";
            }

            profile.addExtension(new File(wpa_file));
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Plugin added to browser from : " + wpa_file);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA DCUtil.printLog(monitorid)" + " : LocUrl " + idcLocUrl + ", dumpLog value is :" + dumpLog);
            if (idcLocUrl != null && !idcLocUrl.isEmpty() && idcLocUrl.contains("www.site24x7.com") && dumpLog) {
                profile.setPreference("browser.dom.window.dump.enabled", true);
                profile.setPreference("browser.dom.window.dump.file", System.getProperty("eum.home") + File.separator + "logs" + File.separator + "jslogs_" + monitorid + "_" + System.currentTimeMillis() + ".txt");
            }
            profile.setPreference("newBrowser", true);
            profile.setPreference("monitorid", String.valueOf(monitorid));
            if (headerNames != null && !headerNames.isEmpty() && headerValues != null && !headerValues.isEmpty()) {
                profile.setPreference("headernames", headerNames);
                profile.setPreference("headervalues", headerValues);

            }
            if (userAgent != null && !userAgent.isEmpty()) {
                profile.setPreference("useragent", userAgent);
            }
            profile.setPreference("maxLinksAllowed", String.valueOf(maxLinksAllowed));
            profile.setPreference("maxPageSizeAllowed", String.valueOf(maxPageSizeAllowed));

            profile.setPreference("waitForFlash", String.valueOf(waitTimeForFlashSitesBeforeClosingWindow));
            if (monitorType != null && !monitorType.isEmpty()) {
                profile.setPreference("monitortype", monitorType);
            }
            profile.setPreference("sendheader", String.valueOf(sendHeader));
            profile.setPreference("wt", String.valueOf(websiteType));

            if (collectionTime != null && !collectionTime.isEmpty()) {
                profile.setPreference("collectiontime", collectionTime);
            }

            if (imagesPath != null && !imagesPath.isEmpty() && imgName != null && !imgName.isEmpty()) {
                profile.setPreference("folderpath", imagesPath);
                profile.setPreference("filename", imgName);
            }

            profile.setPreference("autofill", "true");

            profile.setPreference("isEval", isEval);

            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                profile.setPreference("blockDomains", analyticsDomainsToBeBlocked);
            }
            if (completeUrlsToBeBlocked != null && !completeUrlsToBeBlocked.isEmpty()) {
                profile.setPreference("blockurls", completeUrlsToBeBlocked);
            }
            profile.setPreference("userid", String.valueOf(userid));
            profile.setPreference("isRemoteAgent", remoteAgent);
            if (recvdMonitorType != null && !recvdMonitorType.isEmpty()) {
                profile.setPreference("rmt", recvdMonitorType);
            }
            profile.setPreference("idcLocUrl", idcLocUrl);
            if (locationId != null && !locationId.isEmpty()) {
                profile.setPreference("locationId", locationId);
            }
            profile.setPreference("storeHtmlResp", storeHtmlResp);
            profile.setPreference("screenshotDC", screenshotDC);
            profile.setPreference("recheckScreenShotDC", recheckScreenShotDC);
            if (apiKey != null && !apiKey.isEmpty()) {
                profile.setPreference("apiKey", apiKey);
            }
            if (jsonStatFilePath != null && !jsonStatFilePath.isEmpty()) {
                profile.setPreference("jsonStatFilePath", jsonStatFilePath);
            }
            profile.setPreference("waittime", 90000);

            if (url != null && !url.isEmpty()) {
                profile.setPreference("CURR_URL", url);

                URL aURL = new URL(url);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA adding pref for \"security.tls.insecure_fallback_hosts\", host is " + aURL.getHost() + " and port is " + aURL.getPort());
                profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost());

                if (aURL.getPort() > 0) {
                    profile.setPreference("security.tls.insecure_fallback_hosts", aURL.getHost() + ":" + aURL.getPort());
                }
            }
            if (queryString != null && !queryString.isEmpty()) {
                profile.setPreference("querystr", queryString);
            }
            if (proxyUserName != null && !proxyUserName.isEmpty()) {
                profile.setPreference("user", proxyUserName);
            }
            if (proxyPassword != null && !proxyPassword.isEmpty()) {
                profile.setPreference("pass", proxyPassword);
            }
            if (analyticsDomainsToBeBlocked != null && !analyticsDomainsToBeBlocked.isEmpty()) {
                profile.setPreference("analyticsDomains", analyticsDomainsToBeBlocked);
            }
            if (completeUrlsToBeBlocked != null && !completeUrlsToBeBlocked.isEmpty()) {
                profile.setPreference("blockurls", completeUrlsToBeBlocked);
            }

            profile.setPreference("browser.search.geoip.url", "");
            profile.setPreference("browser.newtabpage.directory.ping", "");
            profile.setPreference("browser.newtabpage.directory.source", "");
            profile.setPreference("security.OCSP.enabled", 0);
            profile.setPreference("security.ssl.enable_ocsp_stapling", false);

            profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
            profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
            profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

            //accept untrusted certificates when ignoreTrust is set
            if (ignoreTrust) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                profile.setAcceptUntrustedCertificates(true);
            }

            // turn off automatic updates
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);

            profile.setPreference("network.http.connection-timeout", 30);
            profile.setPreference("network.http.connection-retry-timeout", 10);

            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:" + bv + ") Gecko/20100101 Firefox/" + bv + " Site24x7");

            // Turning off caching and history.
            profile.setPreference("browser.cache.disk.enable", false);
            profile.setPreference("browser.cache.memory.enable", false);
            profile.setPreference("browser.cache.offline.enable", false);
            profile.setPreference("network.http.use-cache", false);
            profile.setPreference("places.history.enabled", false);
            profile.setPreference("s247.reload.page", LOCALHOST_INDEX_HTML);

            profile.setPreference("media.gmp-provider.enabled", false);
            profile.setPreference("media.gmp-manager.url", "");

            profile.setPreference("privacy.trackingprotection.enabled", false);

            profile.setPreference("browser.safebrowsing.provider.mozilla.updateURL", "");
            profile.setPreference("browser.safebrowsing.provider.mozilla.lists", "");
            profile.setPreference("browser.safebrowsing.provider.mozilla.gethashURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.updateURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.lists", "");
            profile.setPreference("browser.safebrowsing.provider.google.gethashURL", "");
            profile.setPreference("browser.safebrowsing.provider.google.reportURL", "");
            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }
            profile.setPreference("generateHar",String.valueOf(generateHar));

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>Exception while setting preference from setPrefs :  " + Util.getStackTrace(e));
        }
        return profile;
    }

    private void quitDriver(final WebDriver webDriver) {
        webDriver.quit();
    }

    private boolean acceptAlert(final WebDriver webDriver) {
        try {
            WebDriverWait wait = new WebDriverWait(webDriver, 1);
            wait.until(ExpectedConditions.alertIsPresent());
            Alert alert = webDriver.switchTo().alert();
            alert.accept();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> ALERT POPUP closed for this page bruh!!!");
            return true;
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Exception, ALERT POPUP not closed for this page bruh!!! " + e.getLocalizedMessage());
        }
        return false;
    }

    private void captureScreenShot(final WebDriver webDriver) {
        if (!ssTaken) {
            String currentUrl = webDriver.getCurrentUrl();
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                return;
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Selenium Screenshot called ==>");
            try {
                File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                if (scrFile.exists() && EUMSecurityUtil.isValidFilePath(scrFile.getCanonicalPath())) {
                    FileUtils.copyFile(scrFile, new File(imagesPath + "ss_" + imgName + ".png"));
                }
                ssTaken = true;
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Selenium Screenshot saved to  ==> " + (new File(imagesPath + "ss_" + imgName + ".png")).getAbsolutePath());
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured during selenium ss, taking ss from js : Cause : ====> " + Util.getStackTrace(e));
                if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured due to alert @ takingSS, accepting alert and continuing with SS , alert closed:" + acceptAlert(webDriver));
                } else if (e.getLocalizedMessage().contains("c is null") || e.getLocalizedMessage().contains("waiting for doc.body failed") || e.getLocalizedMessage().contains("Page is not loaded yet") || e.getLocalizedMessage().contains("Timed out waiting for page load")) {
                    errorcode = 5302;
                }

                Actions action = new Actions(webDriver);
                action.keyDown(Keys.CONTROL).perform();
                action.sendKeys(Keys.ESCAPE).perform();
                action.sendKeys(Keys.NULL).perform();
                ssTaken = true;
            }
        }
    }

    private WebDriver getFirefoxInstance(WebDriver webDriver, DesiredCapabilities desiredCapabilities, FirefoxProfile profile, FirefoxBinary fbp) {
        try {
            long beforeFireFoxStartTime = System.currentTimeMillis();
            System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "geckodriver");
            File pathBinary = new File(SERVER_DIR + "RealBrowser" + File.separator + browserFolderName + File.separator + "firefox" + File.separator + "firefox");
            FirefoxBinary firefoxBinary = new FirefoxBinary(pathBinary);

            FirefoxOptions options = new FirefoxOptions();

            //WPA extension added to the browser
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "har_wpa.xpi");

            if (browserVersion == 83) {
                authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + browserFolderName + File.separator + "har_wpa.xpi");
            }

            profile = new FirefoxProfile();
            profile.addExtension(authAddon);

            profile.setPreference("dom.webnotifications.enabled", false);
            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:" + bv + ") Gecko/20100101 Firefox/" + bv + " Site24x7");

            //disable push notification
            profile.setPreference("dom.push.enabled", false);

            //disable auto update
            profile.setPreference("app.update.autoUpdateEnabled", false);
            profile.setPreference("app.update.silent", false);
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);

            //Flash enable
            profile.setPreference("dom.ipc.plugins.enabled.libflashplayer.so", "true");
            profile.setPreference("plugin.state.flash", 2);

            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }
            DesiredCapabilities desired = DesiredCapabilities.firefox();

            LoggingPreferences pref = new LoggingPreferences();

            //disabling all logging preferences
            pref.enable(LogType.BROWSER, Level.OFF);
            pref.enable(LogType.CLIENT, Level.OFF);
            pref.enable(LogType.DRIVER, Level.OFF);
            pref.enable(LogType.PERFORMANCE, Level.OFF);
            pref.enable(LogType.PROFILER, Level.OFF);
            pref.enable(LogType.SERVER, Level.OFF);

            if (generateHar) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] setting auto opening devtools for tabs");
                options.addArguments("--disable-notifications");
                options.addArguments("-devtools");
                options.addArguments("--auto-open-devtools-for-tabs");
                options.addArguments("--no-sandbox");
                if (maxPageSizeAllowed > 10000) {
                    profile.setPreference("dom.storage.default_quota", 12000);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to set the storage quota as maxPageSize " + maxPageSizeAllowed + " crossed the limit 10 mb");
                }
            }

            desired.setCapability(FirefoxDriver.PROFILE, profile);
            desired.setCapability(FirefoxOptions.FIREFOX_OPTIONS, options.setBinary(firefoxBinary));
            desired.setCapability(CapabilityType.LOGGING_PREFS, pref);


            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable(LogType.DRIVER, Level.ALL);
            logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
            options.setCapability(CapabilityType.LOGGING_PREFS, logPrefs);
 
            desired.setCapability(FirefoxOptions.FIREFOX_OPTIONS, options);

            webDriver = new FirefoxDriver(desired);
            webDriver.manage().window().setSize(new Dimension(1024, 768));
            long afterFireFoxStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            fireFoxTime = fireFoxTime + (int) (afterFireFoxStartTime - beforeFireFoxStartTime);
            avgFireFoxTime = fireFoxTime / noOfPlayBack;

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA timeout===> " + loadTimeout);
            webDriver.manage().timeouts().pageLoadTimeout(2, TimeUnit.SECONDS);
            webDriver.get(LOCALHOST_INDEX_HTML);
            webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            errorcode = 9013;
            setMaxClientCount(e.getMessage());
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in datacollection setupBrowser WC =" + Util.getStackTrace(e));
        }

        return webDriver;
    }


    private Map doRetry() {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : reached to RETRY BLOCK doRetry() errocode=" + errorcode + " , retry=" + retry + " , fromTools=" + fromTools);
        try {
            if (fromTools) {
                return getResponseInMap();
            }
            if (retry == false) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  : RETRY=" + retry + " , NO RETRY.AS IT RETRY HAS BEEN DONE ALREADY.");
                return getResponseInMap();
            } else {
                retry = false;
            }

            if (errorcode == 5304) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Server was killed/crashed errorcode=DC_EOF_ERR=" + errorcode);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA doRetry() Exception = " + e);
        }
        return getResponseInMap();
    }

    private boolean waitForFile(String fileName, long waitTime) {
        File f = new File(fileName);
        return f.exists() && f.length() > 0;
    }

}
