package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.CustomDriver;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private static final String CERT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "Certificates" + File.separator;
    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator
            + "html" + File.separator + "rbm_test.html");


    long playStartTime = 0; // this will hold the time to play start.
    long playTimeOut = 0; // this will hold the value to timeout.

    private boolean isWFRRequired = false;

    private boolean isHeadersRequired = false;

    public boolean isProbe = false;

    private static String pacUrl = "";
    private static boolean setPacProxy = false;

    public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    public static int firefoxInstanceErrorCount = 0;
    public static long rbmProfileCreationTime = 0;
    public LocalStorageJS ls = null;

    HashMap<String, String> authDetails = new HashMap<>();
    private Proxy proxy = null;
    ScriptTimeoutChecker stc = null; // this will timeout the script at its position

    protected EventFiringWebDriver driver;
    private String scriptId;

    public String monitorID = "0";

    private boolean isScreenShotDc;

    private int browserVersion = 1401; // this is to specify the browser version from which we need to trigger rbm.
    private String browserFolderName = "firefoxv63"; // Default will be firefoxv63.

    private String certFile = ""; // this will hold the cert file to be executed
    private String certPassword = ""; // this will hold the password for the certfile

    private String blockDomains = "";

    private ArrayList<TransactionStep> transationSteps = new ArrayList<>();
    protected TransactionStep currentStep = null;
    private DesiredCapabilities desiredCapabilities = null;
    private String jsErrors = null;
    private String mainWindowHandle = ""; // this will hold main window handle.
    private boolean acceptUntrustedCertificates = true;

    String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:63.0.247) Gecko/20100101 Firefox/63.0.247 Site24x7";

    public String headerNames = null;
    public String headerValues = null;

    Timer t = null; // this will hold the timer of the playback.

    private int ipType = 2; // inorder to check which type of ip we have to resolve

    public String webDriverErrorMsg = ""; // this will hold the error msg if we fail to load RBM

    private String url = ""; // this will have step url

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
        WebDriver webDriver = null;
        desiredCapabilities = DesiredCapabilities.firefox();
        try {
            if (proxy != null && !setPacProxy) {
                desiredCapabilities.setCapability("proxy", proxy);
            }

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

            for (int extRetry = 0; !isSettingExtUrlIsDone(webDriver) && extRetry < 3; extRetry++) {
                LOG.log(Level.SEVERE,monitorID+" retrying for loading the ext  "+extRetry);
            }


            if (blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains = "localStorage.setItem('blockDomains', arguments[0])";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains, blockDomains);
            }
            if (isProbe) {
                String isProbeExtensionSetting = "localStorage.setItem('isProbe', '" + Boolean.TRUE + "' )";
                ((JavascriptExecutor) webDriver).executeScript(isProbeExtensionSetting);
            }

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
                String[] headernames = headerNames.split("_sep_");
                String[] headervalues = headerValues.split("_sep_");
                String enableHeader = "";
                for(int header = 0 ; header < headernames.length ; header ++){
                    enableHeader = enableHeader + "{enabled: true, name: '"+headernames[header]+"', value: '"+headervalues[header]+"', comment: ''},  " ;
                }
                if(!enableHeader.isEmpty()){
                    String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{  title: 'Selenium', hideComment: true, appendMode: '',   headers: [" +
                            ""+enableHeader+"  ],   respHeaders: [],   filters: [] }]))";
                    ((JavascriptExecutor) webDriver).executeScript(setHeaders);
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
        String profileDirectory = driver.getClass().getSimpleName() + "_" + ((FirefoxDriver) driver).getCapabilities().getCapability("moz:profile");
        return profileDirectory;
    }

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
                currentStep.setAvailability(false, 9004);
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
