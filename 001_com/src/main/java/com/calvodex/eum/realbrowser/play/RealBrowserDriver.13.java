package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMUtility;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {


    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
        
    /**
     * Both values are in milliseconds and are compared against System.currentTimeMillis() by
     * ScriptTimeoutChecker.
     */
    long playStartTime = 0;
    long playTimeOut = 0;

    public boolean isProbe = false; // To check whether the monitor is probe or not
    public String encryptionKey; // To store the encryption key.
        
        

    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;

    private ScriptStatus scriptStatus = new ScriptStatus(this);
    

    protected String locId;
    protected Long collectionTime;
        
    public String monitorID = "0";

    protected boolean storeTroubleScreenShots;
    protected TransactionStep currentStep = null;

    protected boolean playOn = true;
    private String mainWindowHandle = "";

    private Long urlCheckFailedStep = null;
    private String locationString = "";
    private String assertedString = "";
    private String foundUrlString = "";
    private String assertUrlString = "";

    
    public boolean isShutDownFromScriptStatus = false;

    private String windowIdentidentifiers="";
   
 
    
    public void selectWindowWithoutWaiting(String identifier, String value) {
        try {
            // The action is recorded before the attempt so a failure has a step to attach to. Any
            // exception, whatever its kind, is reported as a NoSuchWindowException.
            StepAction action = new StepAction("select_window", identifier, value);
            addToStep(action);
            Set<String> windowHandles=driver.getWindowHandles();
            LOG.log(Level.SEVERE, monitorID + " goint to select window here =" + identifier + " ==- " + value+ " getting Window Handles here "+windowHandles);
            webDriverBackedSelenium.selectWindow(identifier + "=" + value);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception while selecting the frame without waiting");
            scriptStatus.onException(new NoSuchWindowException("Unable to locate window  " + identifier + " =" + value), driver);
        }
    }

    /**
     * True while selectFrameOrWindowInTestPlay drives the selection. setFrameOrWindowSuccess is
     * set on success and read by that method's retry loop.
     */
    public Boolean setFrameOrWindow = false;
    Boolean setFrameOrWindowSuccess = false;
    
    public void selectFrameOrWindowInTestPlay(String id, String name, String title, String index, String src, String frameWindowIdentifier) {
            // While this is true, selectWindowInTestPlay skips its own report on the unmatched
            // paths, so the block below reports the failure.
            setFrameOrWindow = true;
            String identifier = "";
            String value = "";

            // id, name, src, title and index must all be non-null, because trim() runs outside any
            // try. This priority only chooses what the failure report names; each select method
            // receives its own arguments.
            if (!id.trim().isEmpty()) {
                identifier = "id";
                value = id;
            } else if (!name.trim().isEmpty()) {
                identifier = "name";
                value = name;
            } else if (!src.trim().isEmpty()) {
                identifier = "src";
                value = src;
            } else if (!title.trim().isEmpty()) {
                identifier = "title";
                value = title;
            } else {
                identifier = "index";
                value = index;
            }

            String frameWindowIdentifier_local = frameWindowIdentifier;

            // Tries the requested kind first, then the other one, and stops as soon as
            // setFrameOrWindowSuccess turns true. A "window" request runs window then frame;
            // anything else runs frame then window.
            for (int count = 0; count < 2; count++) {
                    if(setFrameOrWindowSuccess) { // Value will change in another function.
                        break;
                    }
                    
                    LOG.log(Level.SEVERE, monitorID + " goint to select  " + frameWindowIdentifier_local + " count is " + count + " and identifier is " + identifier + "==> " + value);
                    // matches() tests the whole string, so with this literal it behaves like
                    // equals("window").
                    if (frameWindowIdentifier_local.matches("window")) {
                            frameWindowIdentifier_local = "frame";
                            selectWindowInTestPlay(name, title, index);

                    } else {
                            frameWindowIdentifier_local = "window";
                            selectFrameInTestPlay(id, name, src, index);
                    }
            }


            try {
                    if (!setFrameOrWindowSuccess)
                    {
                            LOG.log(Level.SEVERE, monitorID + " none of the frame or window presnet, going to throw exception with identifier " + identifier + "==> " + value);

                            StepAction action = new StepAction("select_" + frameWindowIdentifier + "_test_play", identifier, value);
                            addToStep(action);
                            currentStep.setCandidate(identifier + "=" + value);
                            // Records the kind the caller asked for, not the last kind the loop
                            // tried.
                            currentStep.setFWCandidate(frameWindowIdentifier);

                            if (frameWindowIdentifier.equals("window")) {
                                scriptStatus.onException(new NoSuchWindowException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                            } else {
                                scriptStatus.onException(new NoSuchFrameException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                            }

                    }
            } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + "  exception while reporting the exception to sccript status  " + e.getMessage());
            }
            finally
            {
                    // Reset in every case, so the next call's loop starts from false.
                    setFrameOrWindowSuccess = false;
            }
    }

        

    /**
     * Waits for the window, then selects it by title, name or index, and sets
     * setFrameOrWindowSuccess on a match.
     */
    public void selectWindowInTestPlay(String name, String title, String index) {

        if (!playOn) {
            return;
        }
        setLastActionTime();
        try
        {
            // These two names always mean the window stored in mainWindowHandle, and the switch
            // happens without waiting.
            if(name!=null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content") )) { 
                setFrameOrWindowSuccess = true;
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("window");
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(mainWindowHandle);
                LOG.log(Level.SEVERE, monitorID + " Setting content Window Success");
                return;
            }
            if (waitForWindow(name, title, index)) {
                            LOG.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
                            // Remembers the current window as the main window while the field is
                            // "" or "23". The close paths and the "mainwindow"/"content" names
                            // switch back to it.
                            if (mainWindowHandle.equals("") || mainWindowHandle.equals("23")) 
                            {
                                mainWindowHandle = driver.getWindowHandle();
                                LOG.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle);
                            }
                            
                            // Title is tried before name, and name before index; the first match
                            // wins and returns.
                            if (title != null && (!title.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title))
                            {
                                    setFrameOrWindowSuccess = true;
                                    StepAction action = new StepAction("select_window_test_play", "title", title);
                                    addToStep(action);
                                    currentStep.setCandidate("title=" + title);
                                    currentStep.setFWCandidate("window");
                                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                    webDriverBackedSelenium.selectWindow("title=" + title);

                                    LOG.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
                                    return;
                            }
                            if (name!=null && (!name.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                                
                                setFrameOrWindowSuccess = true;
                                StepAction action = new StepAction("select_window_test_play", "name", name);
                                addToStep(action);
                                currentStep.setCandidate("name=" + name);
                                currentStep.setFWCandidate("window");
                                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                webDriverBackedSelenium.selectWindow("name=" + name);
                                LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
                                return;
                            }

                            if (index != null && (!index.isEmpty())) {
                                LOG.log(Level.SEVERE, monitorID + " Checking the Window index " + index);
                                String handle="";
                                boolean found = false;
                                Set<String> handleSet = driver.getWindowHandles();
                                Iterator<String> it = handleSet.iterator();

                                // Non-numeric text throws NumberFormatException into the catch
                                // below. The counter is decremented before the test, so "1"
                                // selects the first handle and "0" or a negative value also
                                // selects the first. "3" with two open windows selects nothing.
                                // Positions follow the iteration order of getWindowHandles().
                                int counter = Integer.parseInt(index);

                                // The index is 1-based; a missing window skips the selection
                                while (it.hasNext()) {
                                    handle = it.next();
                                    if (--counter <= 0) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    setFrameOrWindowSuccess = true;
                                    StepAction action = new StepAction("select_window_test_play", "index", index);
                                    addToStep(action);
                                    currentStep.setCandidate("index=" + index);
                                    currentStep.setFWCandidate("window");
                                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);

                                    driver.switchTo().window(handle);

                                    LOG.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
                                }
                            } 
                }
                    else
                    {
                            // These properties only name the candidate in the log and the failure
                            // report.
                            Properties identifierProps = getFirstAvailableCandidate(null,name,null,null,null,title,index);

                            LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");

                            if (!setFrameOrWindow)
                            {
                                    StepAction action = new StepAction("select_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value") );
                                    addToStep(action);
                                    currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                                    currentStep.setIntelligentPlayCandidates("");

                                    scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
                            }

                            LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");

                            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
                            return;
                    }
                    // Reached when the wait succeeded but no title, name or index matched. The
                    // name-then-title-then-index choice only decides what the report shows.
                    if (!setFrameOrWindowSuccess) {
                        String idvalue;
                        if (name != null && !name.isEmpty()) {
                            idvalue = "name =" + name;
                        } else if (title != null && !title.isEmpty()) {
                            idvalue = "title =" + title;
                        } else {
                            idvalue = "index =" + index;
                        }
                        if (!setFrameOrWindow) {
                            StepAction action = new StepAction("select_window_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
                            addToStep(action);
                            currentStep.setCandidate(idvalue);
                            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + idvalue), driver);
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
                    // Clearing the flag lets the retry loop in selectFrameOrWindowInTestPlay go on
                    // to the other kind. The exception itself is reported only while a combined
                    // frame-or-window selection is running.
                    setFrameOrWindowSuccess = false;
                        if (setFrameOrWindow) {
                                    scriptStatus.onException(e, driver);
                        }
                }

    }

    
    

    /**
     * Closes the matching window and returns to the main window. A missing window or any exception
     * is reported to scriptStatus.
     */
    public void closeWindowInTestPlay(String name, String title, String index) {

        if (!playOn) {
            return;
        }

        try {
            // Title is checked first, then index, then name; the first match closes that window
            // and returns.
            if (title != null && (!title.isEmpty()) && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
                currentStep.setCandidate("title=" + title);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                StepAction action = new StepAction("close_window_test_play", "title", title);
                addToStep(action);
                webDriverBackedSelenium.selectWindow("title=" + title);
                driver.close();
                // Closing leaves the driver without a current window, so it switches back to the
                // main window before any further command.
                driver.switchTo().window(mainWindowHandle);

                LOG.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
                return;
            }

            if (index != null && (!index.isEmpty())) {
                String handle="";
                boolean found = false;
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();

                // Counts the same way as in selectWindowInTestPlay. "0" and negative values pick
                // the first handle, values above the window count pick none, and non-numeric text
                // lands in the catch.
                int counter = Integer.parseInt(index);

                // The index is 1-based; a missing window falls through to the name check
                while (it.hasNext()) {
                    handle = it.next();
                    if (--counter <= 0) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    StepAction action = new StepAction("close_window_test_play", "index", index);
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setFWCandidate("");
                    currentStep.setIntelligentPlayCandidates("");

                    driver.switchTo().window(handle);
                    driver.close();
                    driver.switchTo().window(mainWindowHandle);

                    LOG.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
                    return;
                }
            }

            // "mainwindow" and "content" are excluded, so the main window is never closed by name.
            if (name != null && (!name.isEmpty()) && !name.equals("mainwindow") && !name.equals("content") && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {

                StepAction action = new StepAction("close_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                webDriverBackedSelenium.selectWindow("name=" + name);
                driver.close();
                driver.switchTo().window(mainWindowHandle);

                LOG.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
                return;
            }

            Properties identifierProps = getFirstAvailableCandidate(null,name,null,null,null,title,index);

            StepAction action = new StepAction("close_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
            addToStep(action);
            currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
            currentStep.setFWCandidate("");
            currentStep.setIntelligentPlayCandidates("");
            LOG.log(Level.SEVERE, monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");

            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }

    }


    

    /**
     * On a mismatch, records the failure, optionally stores an encrypted screenshot, and then
     * either stops playback or marks the URL as troubled, depending on continueOnFailure.
     */
    public void assertLocation(String url, String continueOnFailure, String partialCheck) {

        if (!playOn) {
            return;
        }

        try {
            boolean isPartialCheck = Boolean.parseBoolean(partialCheck);
            StepAction stepAction = new StepAction("Assert Location", url);
            addToStep(stepAction);

            stepAction.start();

            String currentUrl = StringUtils.stripEnd(driver.getCurrentUrl(), "/");

            url = StringUtils.stripEnd(url, "/");

            LOG.log(Level.SEVERE, monitorID + " Location URL match for: " + url + ":Found :" + currentUrl);

            if ((!isPartialCheck && !currentUrl.equals(url)) || !currentUrl.contains(url)) {
                stepAction.end();
                urlCheckFailedStep = currentStep.getStepId();
                locationString = currentUrl;
                assertedString = url;
                // locationString and assertedString hold only the latest failure, but these two
                // accumulate every failed URL, each followed by ";".
                foundUrlString = foundUrlString + currentUrl + ";";
                assertUrlString = assertUrlString + url + ";";

                if (storeTroubleScreenShots) {
                    // The screenshot comes from webDriver, which must implement TakesScreenshot. A
                    // ClassCastException or a storage failure lands in the catch and skips the
                    // status updates and any shutdown below.
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    // For example, step 4 at location "L1" with collectionTime 1700 gives
                    // "ss_4_L1_1700.png" in the screenshot directory.
                    File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                    RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
                    currentStep.setScreenShotPresence(true);
                    LOG.log(Level.SEVERE, monitorID + "Taking locationCheck screenshot");
                }

                // parseBoolean returns false for null or any text other than "true" in any case,
                // so a missing flag stops playback.
                if (!Boolean.parseBoolean(continueOnFailure)) {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    // 0 is set on the path that stops playback; the path that continues sets 2.
                    currentStep.setUrlToBepresentStatus(0);
                    LOG.log(Level.SEVERE, monitorID + " Location Assertion Failed, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                    //shut down the playback if assertion fails; default behaviour
                    isShutDownFromScriptStatus = true; 
                    shutDown();
                } else //URL trouble settings
                {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    currentStep.setUrlToBepresentStatus(2);
                    LOG.log(Level.SEVERE, monitorID + " Location Assertion trouble, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                }

            }
            stepAction.end();
        } catch (Exception e) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while assert_location " + url + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
        }
    }

    public void unImplemented() {
    }




    /**
     * Reports a timeout once playTimeOut milliseconds have passed since playStartTime. For
     * example, a start of 10000 with a timeout of 60000 triggers on any run at or after 70000.
     * Both fields default to 0, so they must be set before scheduling, or the first run reports at
     * once. The task never cancels itself, so every later run reports again.
     */
    private class ScriptTimeoutChecker extends TimerTask
    {
        RealBrowserDriver driver = null;
        public ScriptTimeoutChecker(RealBrowserDriver d)
        {
            driver = d;
        }
        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();
            if( (currentTime - driver.playStartTime) >= driver.playTimeOut )
            {
                LOG.log(Level.SEVERE, monitorID + "  Playback timed out for the monitor.");
                // Reported against the unwrapped webDriver, not the event-firing driver.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }

}
