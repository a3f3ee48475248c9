package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;

/**
 * This RealBrowserDriver will work individually with one Browser instance.
 * Hence one instance of this RealBrowserDriver will not support parallel
 * playback. There has to be one instance of this RealBrowserDriver for each
 * playback. It allow protected access to other classes in the same package.
 */

public class RealBrowserDriver {
    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" +
            File.separator + "ScreenShots" + File.separator;
    private static final String HTML_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" +
            File.separator + "HTMLContent" + File.separator;
    long cumulativeThinkTime = 0;
    long cumulativeScreenshtTime = 0;
    long cumulativeStepScreenshtTime = 0;
    int cumulativeWaiTime = 0;

    public boolean isProbe = false;
    public Long lastUpdatedTime;
    public String encryptionKey;
    /**
     * Static counters are shared by every driver in the JVM and copied into each step at shutdown.
     */
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    public static int firefoxInstanceErrorCount = 0;
    public static long rbmProfileCreationTime = 0;

    private boolean isWaitForPageToLoadRetry = true;
    ScriptTimeoutChecker stc = null;
    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    protected String locId;

    public boolean pageLoadState = false;
    protected Long collectionTime;
    private String scriptId;
    private String scriptFileName;

    public String monitorID = "0";
    private boolean isSeleniumScript;
    private boolean isScreenShotDc;
    private boolean captureJSErros;
    private boolean isTestPlayBack;

    private boolean updateScriptFromIntelligentPlay = false;
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
    private boolean updateScriptInScreenShotDc = false;

    private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;

    public boolean stopped = false;
    private String jsErrors = null;
    private Long contentCheckFailedStep = null;
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private String regexString = "";
    private String failedPresentString = "";
    private String failedNotPresentString = "";
    private Long urlCheckFailedStep = null;
    private String locationString = "";
    private String assertedString = "";
    private String foundUrlString = "";
    private String assertUrlString = "";


    Timer t = null;

    public boolean isShutDownFromScriptStatus = false;
    private long cumulativeTimeForWaterFallChart = 0;

    public int previousErrorCode = 0;
    public HashMap<String, String> previousErrorVariables = new HashMap<String, String>();
    private String url = "";

    public String keywords = "";
    public String identifiers = "";
    public Boolean multiKeyWordFailed = false;
    public String cfkc = "";

    String assertkeywords = "";
    String assertidentifiers = "";
    boolean assertmultiKeyWordFailed = false;

    public void shutDown() {
        if (playOn == false) ;
        // Once the browser has quit, further calls do nothing.
        if (stopped) return;
        if (pageLoadState == false && currentStep.getErrorCode() != 9004) {
            // The page-load wait runs at most once per driver. The flag is cleared before the
            // call, so a later shutDown on the same driver does not wait again.
            if (isWaitForPageToLoadRetry == true) {
                isWaitForPageToLoadRetry = false;
                waitForPageLoad("");
            }
        }
        LOG.log(Level.SEVERE, monitorID + "  Shut Down triggered");
        try {
            if (t != null) {
                t.cancel();
            }
            if (stc != null) {
                // The timeout checker is cancelled only while its scheduled time still lies in the
                // future.
                if (stc.scheduledExecutionTime() > System.currentTimeMillis()) {
                    boolean status = stc.cancel();
                    LOG.log(Level.SEVERE, monitorID + " ScriptTimeOut check cancel status " + status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.log(Level.SEVERE, monitorID + " IntelligentSkip " + isIntelligentActionSkip + " isShutDownFromScriptStatus " + isShutDownFromScriptStatus);
        // With intelligent action skip on, the step's verdict comes from the last non-mouse action
        // rather than from how playback ended. This is skipped when ScriptStatus itself triggered
        // the shutdown. A failed action marks the step down with the stored previous error code
        // and variables, then takes a screenshot.
        if (isIntelligentActionSkip && !isShutDownFromScriptStatus) {
            boolean isPreviousActionAvailable = getPreviousActionAvailability("begin");
            LOG.log(Level.SEVERE, monitorID + " isPreviousActionAvailable " + isPreviousActionAvailable);
            if (!isPreviousActionAvailable) {
                LOG.log(Level.SEVERE, monitorID + " setting the down in shutDown method : and taking the screenshot ");
                currentStep.setAvailability(false, previousErrorCode);
                currentStep.setErrorVariables(previousErrorVariables);
                scriptStatus.takeScreenShot(false, webDriver);
            }
        }
        try {
            // Cleared before any capture, so takeScreenShot and setActionToGetData return at once
            // while shutdown is running.
            playOn = false;
            if (currentStep != null) {
                if (isScreenShotDc) {
                    try {
                        String pageSource = driver.getPageSource();
                        File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs
                                (OutputType.FILE);
                        // Named ss_<stepId>_<locId>_<collectionTime>.png. The same name is added
                        // to the sequence after the try, even if saving failed.
                        File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                        RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
                        currentStep.setScreenShotPresence(true);
                        LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());
                        currentStep.setStepURL(driver.getCurrentUrl());
                        String destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(destFileName);
                            // Page source is encrypted with encryptionKey except on probes,
                            // matching how the screenshot is stored.
                            if (!isProbe) {
                                fileWriter.write(RBMUtility.encryptString(encryptionKey, pageSource));
                            } else {
                                fileWriter.write(pageSource);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fileWriter != null) {
                                try {
                                    fileWriter.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);

                    } catch (WebDriverException e) {
                        LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                }

                // In test playback a failed step always gets a screenshot saved.
                if (isTestPlayBack && currentStep.getAvailability() == false) {
                    saveScreenShot();
                }
                if (isSeleniumScript) {
                    currentStep.setStepURL(driver.getCurrentUrl());
                }
                currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
                currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
                currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                try {
                    getNetworkPerformance();
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  handling the exception while getting the Network Status ");
                }
                currentStep.end();

                // The step joins the posted list only after end() has closed it.
                transationSteps.add(currentStep);
                try {
                    LOG.log(Level.SEVERE, monitorID + "  captureJSErros=====>" + captureJSErros);
                    if (captureJSErros) {
                        // this.jsErrors is set only when errors exist. The local list shadows the
                        // field, so the field stays null when there are none and postResults
                        // receives null.
                        List<JavaScriptError> jsErrors = JavaScriptError.readErrors(driver);
                        if (jsErrors.size() > 0) {
                            JSONArray jsErrorArray = new JSONArray();
                            for (int i = 0; i < jsErrors.size(); i++) {
                                JSONObject jObj = new JSONObject();
                                JavaScriptError jsError = jsErrors.get(i);
                                jObj.put("msg", jsError.getErrorMessage());
                                jObj.put("line", jsError.getLineNumber());
                                jObj.put("file", jsError.getSourceName());
                                jsErrorArray.add(jObj);
                            }
                            this.jsErrors = jsErrorArray.toString();
                        }
                        LOG.log(Level.SEVERE, monitorID + "  Js Error Captured =====>" + jsErrors);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  Exception occured while capturing JSErrors =====>" + e);
                    e.printStackTrace();
                }
                LOG.log(Level.SEVERE, monitorID + "  Transaction steps for this execution is " + transationSteps);
                try {
                    if (updateScriptFromIntelligentPlay) {
                        if (isScreenShotDc) {
                            // postResults is told about a script update during screenshot
                            // collection only when both flags hold.
                            updateScriptInScreenShotDc = true;
                        }
                        RealBrowserUtil.updateRealBrowserScript(monitorID, scriptFileName, updateScriptPropsList,
                                isScreenShotDc, isProbe, lastUpdatedTime);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  Exception while updating the script Id is  " +
                            scriptId + " ==> " + Util.getStackTrace(e));
                }
                Properties contentCheckProps = new Properties();
                // status is true exactly when a content check failed step was recorded.
                contentCheckProps.put("status", contentCheckFailedStep != null);
                contentCheckProps.put("htmlContent", htmlContent);
                contentCheckProps.put("accStr", availabilityString);
                contentCheckProps.put("uccStr", unAvailabilityString);
                contentCheckProps.put("regStr", regexString);
                contentCheckProps.put("failedPresentStr", failedPresentString);
                contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
                // Timings are stored as strings because Properties.getProperty returns null for
                // non-String values.
                contentCheckProps.put("cwt", "" + cumulativeWaiTime);
                contentCheckProps.put("ctt", "" + cumulativeThinkTime);
                contentCheckProps.put("cst", "" + cumulativeScreenshtTime);
                contentCheckProps.put("wfct", "" + cumulativeTimeForWaterFallChart);
                LOG.log(Level.SEVERE, monitorID + "  cumulative final waterfall chart time is  " + cumulativeTimeForWaterFallChart);

                // Keywords are wrapped for the message. A multiple failure turns "a,b" into s
                // "a,b" are. A single one turns "a" into :-"a" is.
                if (!keywords.isEmpty()) {
                    if (multiKeyWordFailed) {
                        keywords = "s \"" + keywords + "\" are";
                        identifiers = "s \"" + identifiers + "\" respectively";
                    } else {
                        keywords = ":-\"" + keywords + "\" is";
                        identifiers = ":-\"" + identifiers + "\" ";
                    }
                    contentCheckProps.put("keywords", keywords);
                    contentCheckProps.put("identifiers", identifiers);
                    // cfkc and the failed step id go out only with a non-empty keyword list. The
                    // assertion block below reuses the same cfkc.
                    if (!cfkc.isEmpty()) {
                        contentCheckProps.put("contentForKwd", cfkc);
                        contentCheckProps.put("failedSId", currentStep.getStepId());
                    }
                }
                if (!assertkeywords.isEmpty()) {
                    if (assertmultiKeyWordFailed) {
                        assertkeywords = "s \"" + assertkeywords + "\" are";
                        assertidentifiers = "s \"" + assertidentifiers + "\" respectively";
                    } else {
                        assertkeywords = ":-\"" + assertkeywords + "\" is";
                        assertidentifiers = ":-\"" + assertidentifiers + "\" ";
                    }
                    contentCheckProps.put("akeywords", assertkeywords);
                    contentCheckProps.put("aidentifiers", assertidentifiers);
                    if (!cfkc.isEmpty()) {
                        contentCheckProps.put("acontentForKwd", cfkc);
                        contentCheckProps.put("afailedSId", currentStep.getStepId());
                    }
                }

                Properties urlCheckProps = new Properties();
                urlCheckProps.put("status", urlCheckFailedStep != null);
                urlCheckProps.put("availUrl", locationString);
                urlCheckProps.put("assUrl", assertedString);
                urlCheckProps.put("locationFoundString", foundUrlString);
                urlCheckProps.put("locationAssertString", assertUrlString);
                // Results go to the executor registered under this scriptId.
                RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(transationSteps,
                        contentCheckProps, jsErrors, isScreenShotDc && updateScriptInScreenShotDc, url,
                        urlCheckProps);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  Exception in shut down for  "
                    + scriptId + " ==> " + Util.getStackTrace(e));
        } finally {
            // The browser is quit whether or not result posting succeeded. stopped is set only
            // after quit returns, so a failed quit leaves shutDown able to run again.
            try {
                LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback. ");
                driver.quit();
                stopped = true;
            } catch (Exception e) {
                LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser");
            }
        }
    }

    public void scriptSyntaxErrorshutDown() {
        // Used for syntax errors. It only quits the browser and posts no step results. It does
        // nothing once playback is already off.
        if (playOn == false)
            return;
        LOG.log(Level.SEVERE, monitorID +
                "  Shut Down triggered because of Script Syntax Error");

        try {
            LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback ");
            driver.quit();
            stopped = true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser"
                    + " after Script Syntax Error ", e);
        }

    }

    public void cleanUpProfileFolder() {
        List<String> profileDirs = new ArrayList<String>();
        // Wildcard patterns on temp directory names, e.g. anonymous123webdriver-profile matches
        // the first.
        profileDirs.add("anonymous*webdriver-profile");
        profileDirs.add("userprofile*copy");
        profileDirs.add("seleniumSslSupport*");
        profileDirs.add("unzip*stream");
        LOG.log(Level.SEVERE, "profile Dirs for deletion is " + profileDirs);
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        LOG.log(Level.SEVERE, " Temp Folder is " + tmpDir);
        FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
        File[] files = tmpDir.listFiles(profileDirsFilter);
        for (File profileDir : files) {
            try {
                // A directory still holding a lock file is treated as in use and left in place.
                if (!new File(profileDir + File.separator + "lock").exists()) {
                    LOG.log(Level.SEVERE, "Cleaning up tmp profile directory: "
                            + profileDir.getAbsolutePath());
                    FileUtils.deleteDirectory(profileDir);
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Failed to delete tmp profile directory: "
                        + profileDir.getAbsolutePath(), e);
            }
        }
    }

    public void emergencyShutDown() {
        LOG.log(Level.SEVERE, monitorID + "  emergencyShutDown called.........");
        try {
            // Any exception from shutDown is swallowed here, so callers of this method never see
            // it.
            shutDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isIntelligentActionSkip = false;
    public void enableIntelligentActionSkip(String isEnableActionSkip) {
        try {
            // Any value other than "true", ignoring case, including null, gives false.
            isIntelligentActionSkip = Boolean.parseBoolean(isEnableActionSkip);
            LOG.log(Level.SEVERE, " enable skip Intelligent action " + isEnableActionSkip);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, " exception while enabling the action skip " + e.getMessage());
        }
    }
    /**
     * Needs a current step. The action also becomes ScriptStatus's current action.
     */
    public void addToStep(StepAction details) {
        currentStep.addAction(details);
        scriptStatus.setCurrentAction(details);
    }
    public void removeFromStep(StepAction details) {
        currentStep.removeAction(details);
    }
    public boolean getPreviousActionAvailability(String originFrom) {
        ArrayList<StepAction> prevActions = new ArrayList<StepAction>();
        boolean previousActionAvailability = true;
        if (currentStep != null) {
            prevActions = currentStep.getActions();
        }
        try {
            if (!prevActions.isEmpty()) {
                // "begin" starts the scan at the last action, and any other origin skips the last
                // one. With 5 actions, "begin" starts at index 4 and others at index 3. With one
                // action and another origin the counter is -1, the loop never runs, and the result
                // stays true.
                int loopCounter = prevActions.size() - ((originFrom.matches("begin")) ? 1 : 2);
                LOG.log(Level.SEVERE, monitorID + "In getPreviousActionAvailability :  Counter is " + loopCounter + " no of actions " + prevActions.size() + " and counter allign " + ((originFrom.matches("begin")) ? 1 : 2));
                for (int i = loopCounter; i >= 0; i--) {
                    StepAction action = prevActions.get(i);
                    // Mouse actions never decide availability. If every scanned action is a mouse
                    // action, or the list is empty, the result is true.
                    if (action.getAction().indexOf("mouse") == -1) {
                        previousActionAvailability = action.getAvailability();
                        LOG.log(Level.SEVERE, monitorID + "In getPreviousActionAvailability : last action " + action.getAction() +
                                " and status " + action.getAvailability() + " Action is " + action);
                        break;
                    }
                }
            } else {
                LOG.log(Level.SEVERE, monitorID + " There are no previous actions registered ");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " exception while checking the previous action " + e.getMessage());
        }
        return previousActionAvailability;
    }

    /**
     * Starts at -1, so step screenshots are off until this is changed.
     */
    private int stepScreenshotCount = -1;
    private int overAllScreenShotCount = 0;
    public void takeScreenShot() {

        long screesnhotStartTime = System.currentTimeMillis();
        try {
            if (playOn == false) return;
            // -1 means per-step screenshots are off. The counter is raised before the file name is
            // built, so the name carries the new value.
            if (stepScreenshotCount == -1) return;
            stepScreenshotCount++;
            overAllScreenShotCount++;
            File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs
                    (OutputType.FILE);
            File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
            RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
            currentStep.addStepsScreenshot(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
            LOG.log(Level.SEVERE, monitorID + "  Screen shot saved for the steps in " + destFile.getAbsolutePath());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while taking the screenshot for the steps " + e);
        }
        // The name is recorded even when capture or encryption threw, and the elapsed time is
        // still added to both totals.
        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + "_" + stepScreenshotCount + ".png");
        long screenshotTime = (System.currentTimeMillis() - screesnhotStartTime);
        // Both totals grow by the same milliseconds here.
        cumulativeScreenshtTime += screenshotTime;
        cumulativeStepScreenshtTime += screenshotTime;
        LOG.log(Level.SEVERE, monitorID + " In takeScreenshot time took to store the screenshot "
                + screenshotTime + "cumulative step screenshotTime" + cumulativeStepScreenshtTime +
                " cumulative time for storing the screenshot " + cumulativeScreenshtTime);
    }



    public boolean setActionToGetData(String[] keyToPerForm, String perfR, int checkCount) {
        if (!playOn) return false;
        boolean checkForPrintLog = false;
        boolean ifSettingPerfSucces = false;
        // With checkCount of zero or less, nothing is tried and false is returned.
        for (int count = 0; count < checkCount; count++) {
            try {
                Actions act = new Actions(webDriver);
                // count % 2 alternates between the first two key names. With actionToperform that
                // gives ARROW_UP, ARROW_DOWN, ARROW_UP and so on. Each key is sent twice and then
                // ESCAPE. An unknown key name throws inside Keys.valueOf and counts as a failed
                // attempt.
                act.sendKeys(Keys.valueOf(keyToPerForm[count % 2])).sendKeys(Keys.valueOf(keyToPerForm[count % 2]));
                act.sendKeys(Keys.ESCAPE).perform();
                act.sendKeys(Keys.NULL).perform();
                JavascriptExecutor js = (JavascriptExecutor) webDriver;
                // Only the exact value "success" under "isData" + perfR ends the polling. Any
                // other value, or none, means another attempt.
                Object isDataSet = js.executeScript("return " + "localStorage.getItem(\"isData" + perfR + "\");");
                if (isDataSet != null && isDataSet.toString().equals("success")) {
                    LOG.log(Level.SEVERE, monitorID + " setting the action for getting the xmlresp --> success ");
                    ifSettingPerfSucces = true;
                    return ifSettingPerfSucces;
                }
                LOG.log(Level.SEVERE, monitorID + " :>>> setting the action for getting the xmlresp --> failed ");
            } catch (Exception e) {
                // Only the first exception is logged in full, and later ones log just their
                // message to keep the log short.
                if (checkForPrintLog == false) {
                    checkForPrintLog = true;
                    LOG.log(Level.SEVERE, monitorID + "  :>>> excpetion while setting  the action to get the localStorage for waterfall chart " + e);
                } else {
                    LOG.log(Level.SEVERE, monitorID + "  :>>> excpetion while setting the exception " + e.getMessage());
                }
            }
        }
        return ifSettingPerfSucces;
    }
    public boolean isPerfSet = false;
    public boolean isStepWaterFallChartStored = false;
    /**
     * Key names for setActionToGetData. It needs at least two entries whenever checkCount exceeds
     * one.
     */
    String[] actionToperform = {"ARROW_UP", "ARROW_DOWN"};
}
