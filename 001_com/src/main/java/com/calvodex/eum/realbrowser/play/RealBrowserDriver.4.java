package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;

    private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    private static final String HTML_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
    private static final String UPLOAD_FILE_DIRECTORY = RealBrowserDriver.SERVER_DIR + "conf" + File.separator + "ftp-uploads" + File.separator;

    long cumulativeThinkTime = 0;
    long cumulativeScreenshtTime = 0;
    long cumulativeStepScreenshtTime = 0;
    private Integer stepNumber = 0;

    public boolean isProbe = false;
    public String encryptionKey;
    public boolean isSkipStep = false;
    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    protected String locId;

    public boolean pageLoadState = false;
    protected Long collectionTime;

    private String scriptId;
    public String monitorID = "0";
    private boolean isSeleniumScript;

    private boolean isScreenShotDc;

    private boolean isTestPlayBack;

    /**
     * Think time between steps, in milliseconds.
     */
    private int thinkTime = 1 * 1000;

    /**
     * -1 marks that no think period has begun.
     */
    private long thinkStartTime = -1;

    private String certFile = "";

    private ArrayList<TransactionStep> transationSteps = new ArrayList<>();
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    private String mainWindowHandle = "";

    private rbmLock lockObject = new rbmLock();

    public boolean isIntelligentActionSkip = false;

    /**
     * -1 until the first step starts. beginStep resets it to 0.
     */
    private int stepScreenshotCount = -1;

    public boolean isPerfSet = false;
    public boolean isStepWaterFallChartStored = false;
    /**
     * Key names passed to setActionToGetData when collecting waterfall data.
     */
    String[] actionToperform = {"ARROW_UP", "ARROW_DOWN"};

    public boolean storeChartForStep(String data) {
        boolean iswaterfallChartSaved = true;
        try {
            String destFileName;

            // A null currentStep throws here, outside the inner try, so the outer catch returns
            // false. Errors while writing are only printed, and the result stays true.
            destFileName = SCRENNSHOT_DIRECTORY + "wr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".json";
            FileWriter fileWriter = null;

            try {

                fileWriter = new FileWriter(destFileName);
                // Non-probe runs store the data encrypted with encryptionKey; probes store it as
                // plain text.
                if (!isProbe) {
                    fileWriter.write(RBMUtility.encryptString(encryptionKey, data));
                } else {
                    fileWriter.write(data);
                }

                LOG.log(Level.SEVERE, monitorID + "  water fall information saved in " + destFileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null)
                    try {
                        fileWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }


        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  exception heppend while saving the water fall chart data  " + Util.getStackTrace(e));
            iswaterfallChartSaved = false;

        }
        return iswaterfallChartSaved;
    }

    /**
     * The timeout value is used as the wait in seconds. A timeout throws, is caught below, and the
     * field reset here is returned as false.
     */
    public boolean waitForWaterChartDataToLoad(int ignoredTimeout, WebDriver driver) {
        if (!playOn)
            return false;
        this.isStepWaterFallChartStored = false;
        // If this first setup fails, each poll retries it with 2 instead of 4.
        this.isPerfSet = this.setActionToGetData(this.actionToperform, "Construct", 4);

        try {
            final JavascriptExecutor js = (JavascriptExecutor) driver;

            int waitTime = ignoredTimeout;

            Wait<WebDriver> wait = new WebDriverWait(driver, waitTime /* timeoutInSeconds */);
            boolean isWaterFallChartStored = wait.until(new ExpectedCondition<Boolean>() {
                // The counter is used only for the retry log.
                int countInExp = 0;
                boolean isOdd = false;

                @Override
                public Boolean apply(WebDriver d) {
                    countInExp++;
                    Object waterfallChartResponse;
                    try {
                        LOG.log(Level.SEVERE, monitorID + " water fall  retry count is " + countInExp);
                        waterfallChartResponse = null;
                        if (!isPerfSet) {
                            isPerfSet = setActionToGetData(actionToperform, "Construct", 2);
                        }
                        try {
                            // A script error, for example when localStorage is not available,
                            // counts as "not ready yet" and polling continues.
                            waterfallChartResponse = js.executeScript("return localStorage.getItem(\"linksRBMdata\");");
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, monitorID + " location storage object is not defined ");
                        }

                        // The first non-null value ends the wait, even if storing it fails. The
                        // store result is kept in isStepWaterFallChartStored.
                        if (waterfallChartResponse != null) {
                            isStepWaterFallChartStored = storeChartForStep(waterfallChartResponse.toString());
                            return true;
                        }

                        return false;

                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, monitorID + " : exception in loadPage in apply meth " + e.getMessage());
                        return false;
                    }
                }
            });
            LOG.log(Level.SEVERE, monitorID + " : if waterFall chart has been stored " + isWaterFallChartStored);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " : exception while loading the page " + e.getMessage());
        }

        return isStepWaterFallChartStored;
    }

    public boolean isShutDownFromScriptStatus = false;
    public int failureCount = 0;
    private long cumulativeTimeForWaterFallChart = 0;

    public void beginStep(String stepId, String stepName, String capturedURL, String isSkipStep) {
        if (!playOn) {
            return;
        }
        stepScreenshotCount = 0;
        new ArrayList<>();
        boolean previousActionAvailability = true;
        setLastActionTime();
        this.isSkipStep = Boolean.parseBoolean(isSkipStep);
        long curTime = System.currentTimeMillis();
        // A thinkStartTime of -1 means no think period is running, so diff is huge, waitTime is
        // negative and there is no wait. Example: thinkTime 1000 and a think period begun 300 ms
        // ago give diff 300 and a wait of 700 ms.
        long diff = curTime - thinkStartTime;
        long waitTime = thinkTime - diff;
        LOG.log(Level.SEVERE, monitorID +" isSkipStep for the step is " + this.isSkipStep + " waitTIme for the step " + waitTime + " diffTime" + diff);
        // The upper bound leaves out diff <= 0, which would otherwise wait the full thinkTime or
        // longer.
        if (waitTime < thinkTime && waitTime > 0) {
            cumulativeThinkTime += waitTime;
            LOG.log(Level.SEVERE, monitorID + " Waiting for thinkTime " + waitTime);
            try {
                // wait() needs the lock's monitor held, or it throws IllegalMonitorStateException.
                // Here it serves as a timed pause.
                synchronized (lockObject) {
                    lockObject.wait(waitTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset so the next step waits only if beginThinkTime runs again before it.
        thinkStartTime = -1;
        pageLoadState = false;
        String prevStepURL = capturedURL;
        if (currentStep != null) {
            if (isScreenShotDc) {
                long screesnhotStartTime = System.currentTimeMillis();
                String pageSource;
                String destFileName;
                try {
                    pageSource = driver.getPageSource();
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                    RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);

                    currentStep.setScreenShotPresence(true);
                    LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());
                    currentStep.setStepURL(driver.getCurrentUrl());

                    destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
                    FileWriter fileWriter = null;


                    try {
                        fileWriter = new FileWriter(destFileName);
                        if (!isProbe) {
                            fileWriter.write(RBMUtility.encryptString(encryptionKey, pageSource));
                        } else {
                            fileWriter.write(pageSource);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fileWriter != null)
                            try {
                                fileWriter.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                    LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);
                } catch (WebDriverException e) {
                    LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The name is added even when capture failed, and it matches the file name built
                // above.
                currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                long timeTakenforScreenshot = System.currentTimeMillis() - screesnhotStartTime;
                cumulativeScreenshtTime += timeTakenforScreenshot;
                cumulativeStepScreenshtTime += timeTakenforScreenshot;
                if (cumulativeStepScreenshtTime > 0) {
                    currentStep.setScreenshotTime(cumulativeStepScreenshtTime);
                }
                LOG.log(Level.SEVERE, monitorID +"  time took to store the screenshot " + timeTakenforScreenshot + "cumulative step screenshot time" + cumulativeStepScreenshtTime + " cumulative time for storing the screenshot " + cumulativeScreenshtTime);
            }
            if (isSeleniumScript) {
                currentStep.setStepURL(driver.getCurrentUrl());
            }

            // Per-step screenshot time is cleared only after it has been stored on the finished
            // step.
            cumulativeStepScreenshtTime = 0;
            // The new step's previous URL is the finished step's captured URL. On the first step
            // it falls back to the step's own capturedURL.
            prevStepURL = currentStep.getCapturedURL();

            try {
                getNetworkPerformance();
            } catch (Exception e) {
                LOG.log(Level.SEVERE, this.monitorID + "  handling the exception while getting the Network Status ");
            }
            currentStep.end();
            transationSteps.add(currentStep);
            // If the previous action failed, the finished step is marked unavailable with the
            // stored error code and variables, a screenshot is taken and the browser is shut down.
            // The method returns before a new step is created.
            if (isIntelligentActionSkip) {
                previousActionAvailability = getPreviousActionAvailability("begin");
                LOG.log(Level.SEVERE, monitorID +"  is Proceed further " + previousActionAvailability);
                if (!previousActionAvailability) {
                    LOG.log(Level.SEVERE, monitorID +"  going to take the screenshot from the begin step before closing the browser ");
                    currentStep.setAvailability(false, previousErrorCode);
                    currentStep.setErrorVariables(previousErrorVariables);
                    scriptStatus.takeScreenShot(false, webDriver);
                    isShutDownFromScriptStatus = true;
                    shutDown();
                    return;
                }
            }
        }
        // stepId must parse as a long. This is outside any try, so a NumberFormatException reaches
        // the caller.
        currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
        stepNumber++;

        currentStep.setScriptId(scriptId);
        currentStep.begin();

        scriptStatus.setCurrentStep(currentStep);
        LOG.log(Level.SEVERE, monitorID +"  new step started " + stepId);

        if (isTestPlayBack) {
            saveScreenShot();
        }
    }

    public int previousErrorCode = 0;
    public HashMap<String, String> previousErrorVariables = new HashMap<>();
    private String url = "";
    public String previousAction = "";

    public void setPreviousAction(String action) {
        this.previousAction = action;
    }

    /**
     * On a malformed URL the input itself is returned, so callers compare against the raw string.
     */
    public String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, this.monitorID +" Exception notified while getting host of " + url);
            return url;
        }
    }

    public String navigateUrl = "";
    public String hostUrl = "";
    public String restrictedProtocol = "";
    public void navigateToPage(String url) {
        try {
            navigateUrl = url;
            StepAction action = new StepAction("navigate_url", url);
            // The action is recorded before any check, so rejected navigations still appear in the
            // step.
            addToStep(action);
            hostUrl = getHost(this.url);
            // indexOf is a substring test, so host "example.com" also accepts "shop.example.com".
            // When this.url has no parsable host, hostUrl is the raw string. An empty string
            // matches any host.
            if (getHost(url).indexOf(hostUrl) == -1) {
                scriptStatus.onException(new Exception("navigate Url doesn't match with the host"), webDriver);
            } else if (isRestrictedProtocol(url)) {
                restrictedProtocol = url.substring(0, url.indexOf(":"));
                scriptStatus.onException(new Exception("We support only http/https protocol"), webDriver);
            } else {
                this.driver.navigate().to(url);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception while navigating to " + this.url);
            this.setPreviousAction("load_page");
            scriptStatus.onException(e, webDriver);
        }
    }

    public void loadPage(String url) {
        if (!playOn) {
            return;
        }
        try {
            // The certificate step runs only for probes with a non-empty certFile.
            if (isProbe && certFile != null && !certFile.isEmpty()) {
                executeCert(webDriver);
            }
            setLastActionTime();
            initDriverObjects(url);
            StepAction action = new StepAction("load_page", url);
            // this.url is the reference host for later navigateToPage checks.
            this.url = url;
            addToStep(action);
            beginThinkTime();
            if (isRestrictedProtocol(url)) {
                restrictedProtocol = url.substring(0, url.indexOf(":"));
                scriptStatus.onException(new Exception("We support only http/https protocol"), webDriver);
            }
            driver.get(url);
            mainWindowHandle = driver.getWindowHandle();
            LOG.log(Level.SEVERE, monitorID +" Load Page - " + url + " success");
            this.setPreviousAction("load_page");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception notified while loadPage of " + url + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
            this.setPreviousAction("load_page");
        }
    }

    /**
     * url must be non-null. Matching is on exact prefixes, and any other scheme, including http
     * and https, is allowed.
     */
    public boolean isRestrictedProtocol(String url) {
        if (url.startsWith("file:") || url.startsWith("ftp:") ||
                url.startsWith("ftps:") || url.startsWith("sock:") ||
                url.startsWith("smbclient:") || url.startsWith("gopher:") ||
                url.startsWith("resource:") || url.startsWith("about:") ||
                url.startsWith("moz:")) {
            return true;
        } else {
            return false;
        }
    }

    public void navigateTo(String url) {
        if (!playOn) {
            return;
        }
        try {
            setLastActionTime();
            initDriverObjects(url);
            StepAction action = new StepAction("navigate_to", url);
            this.url = url;
            addToStep(action);
            beginThinkTime();
            this.driver.navigate().to(url);
            LOG.log(Level.SEVERE, monitorID +" Navigate to - " + url + " success");
            this.setPreviousAction("navigate_to");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +" Exception notified while navigateTo of " + url + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
            this.setPreviousAction("navigate_to");
        }
    }

    public void uploadFile(String locatorType, String locator, String fileType, String value) {
        // The value argument is replaced. The uploaded file always comes from
        // UPLOAD_FILE_DIRECTORY and is chosen only by fileType.
        value = UPLOAD_FILE_DIRECTORY;
        if (fileType != null) {
            fileType = fileType.trim().toLowerCase();
            if ("txt".equals(fileType)) {
                value = value + "fileUpload.txt";
            } else if ("jpg".equals(fileType) || "png".equals(fileType)) {
                value = value + "fileUpload.jpg";
            } else if ("zip".equals(fileType)) {
                value = value + "fileUpload.zip";
            } else if ("json".equals(fileType)) {
                value = value + "fileUpload.json";
            } else if ("csv".equals(fileType)) {
                value = value + "fileUpload.csv";
            } else if ("xml".equals(fileType)) {
                value = value + "fileUpload.xml";
            } else {
                value = value + "fileUpload.jpg";
            }
        } else {
            value = value + "fileUpload.jpg";
        }

        try {
            WebElement element = this.driver.findElement(getIdentifier(locatorType, locator));

            LOG.log(Level.SEVERE, monitorID + "Going to upload the file");
            // Sending a path to a file input selects that file for upload. Failures are only
            // logged.
            element.sendKeys(value);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID +"Exception notified while uploading the file of " + getExceptionMessage(e), e);
        }
    }


    public HashMap getFirefoxExtData() {
        HashMap fData = new HashMap<String, Object>();

        try {
            JavascriptExecutor js = (JavascriptExecutor) driver;
            // Without the listener global, the script returns a list. The Map cast then throws,
            // and an empty map is returned.
            Object data = js.executeScript("return window.PageListener_data ? window.PageListener_data : []");
            Map<String, ? extends Object> networkMap = (Map<String, ? extends Object>) data;

            if (networkMap != null) {
                fData.put("loadstatus", networkMap.get("loadState"));
                fData.put("responsestatus", networkMap.get("pageStatus"));
                fData.put("responseCode", networkMap.get("pageRespCode"));
                fData.put("pageurl", networkMap.get("pageURL"));
                fData.put("pagerender", networkMap.get("pageRender"));
                fData.put("windowlogs", networkMap.get("windowlogs"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fData;

    }

    public void sendActionKeys(String key) {
        try {
            Actions action = new Actions(driver);
            // key must be a Keys constant name such as "ARROW_DOWN", else valueOf throws and the
            // exception is printed.
            action.sendKeys(Keys.valueOf(key)).sendKeys(Keys.valueOf(key));
            // This single perform sends the key twice and then Escape.
            action.sendKeys(Keys.ESCAPE).perform();
            action.sendKeys(Keys.NULL).perform();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Long previousLoadTime = -1L;
}
