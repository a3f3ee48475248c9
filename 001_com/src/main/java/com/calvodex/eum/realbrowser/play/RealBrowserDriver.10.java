package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Drives the browser through Selenium for each script step. Most actions return at once when
 * playOn is false, and report failures through scriptStatus.onException instead of throwing.
 */
public class RealBrowserDriver {

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;

    public boolean isProbe = false;
    public String encryptionKey;
    /**
     * Static, so failures from every instance add to one count.
     */
    public static int firefoxInstanceErrorCount = 0;
    public boolean isDynamicFrameIsOn = false;


    private boolean isElementVisible = false;
    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    protected String locId;
    protected Long collectionTime;


    public String monitorID = "0";

    /**
     * Only used as frameTimeOut - 5 while frames are looked up.
     */
    private long frameTimeOut = 10;

    private Long elementVisibilityTimeout = 5L;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;

    private String mainWindowHandle = "";

    public String webDriverErrorMsg = "";

    /**
     * Static, so shared by every driver instance. When non-empty, all three frame selectors also
     * search the elements from getFrameElementOnAbsPath.
     */
    static List frameAbsLocation = new LinkedList();

    /*
     * Wrapper for the selenium command selectFrame
     */
    public void selectFrameByName(String frame_name) {
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + frame_name);

            StepAction action = new StepAction("select_frame", "name", frame_name);
            addToStep(action);

            // An empty handle or "23" counts as not yet recorded, so the window active at the
            // first frame selection becomes the one closeWindow returns to.
            if ((mainWindowHandle.equals("")) || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }
            List<WebElement> iframes = null;
            // With the default frameTimeOut of 10 this applies 5 while frames are looked up. Both
            // the normal path and the catch call setDriverMaxTimeOut, so any new exit path must
            // restore it too.
            setDriverTimeoutForFrame(frameTimeOut - 5);

            // Iframes are collected before frames and the loop stops at the first match, so an
            // iframe wins over a frame with the same name.
            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }

            if (!frameAbsLocation.isEmpty()) {
                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by name ");
                iframes.addAll(getFrameElementOnAbsPath());
            }

            for (WebElement iframe : iframes) {
                String name = iframe.getAttribute("name");


                // If nothing matches, the driver stays in its current context and no error is
                // reported.
                if ((name != null && name.equals(frame_name)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(name, frame_name) >= dynamicFrameCriteria)) {
                    driver.switchTo().frame(iframe);
                    LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
                    break;
                }
            }
            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameByName of " + frame_name + " is " + ex + " :::::: " + ex.getMessage());
            // A null message is replaced so the reported exception always carries text.
            if (ex.getMessage() != null) {
                scriptStatus.onException(ex, driver);
            } else {
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
        }
    }

    public int dynamicFrameCriteria = 90;

    public void setDynamicFrameCriteria(String dynamicFrameCriteria) {
        try {
            // An unparseable value is only logged; the previous criteria stays in force.
            this.dynamicFrameCriteria = Integer.parseInt(dynamicFrameCriteria);
            LOG.log(Level.SEVERE, monitorID + " Now the dynamic Frame Criteria is  " + this.dynamicFrameCriteria);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception While setting Dynamic Frame Criteria " + e.getMessage());
        }
    }

    /**
     * Returns a score to compare against dynamicFrameCriteria. If either string contains the
     * other, it returns criteria + 1. Otherwise it returns the percentage of same-position
     * characters over the shorter length, rounded down: "frame_123" against "frame_456" gives 6 *
     * 100 / 9 = 66. A null argument throws inside the try and scores 0, so a frame without the
     * attribute never matches dynamically.
     */
    public int getMatchedDyanmicFrame(String frameIdentifier1, String frameIdentifier2) {
        try {
            boolean isIndex = false;

            // Every string contains the empty string, so an empty argument always takes this
            // branch and len below is never 0.
            if ((frameIdentifier1.indexOf(frameIdentifier2) != -1) || (frameIdentifier2.indexOf(frameIdentifier1) != -1)) {
                isIndex = true;
                LOG.log(Level.SEVERE, monitorID + " going to select the frame as frame index is present ");
            }

            if (!isIndex) {
                int len = (frameIdentifier1.length() > frameIdentifier2.length()) ? frameIdentifier2.length() : frameIdentifier1.length();
                int matchedChar = 0;
                for (int count = 0; count < len; count++) {

                    if (frameIdentifier1.charAt(count) == frameIdentifier2.charAt(count)) {
                        matchedChar++;
                    }
                }

                return (matchedChar * 100) / len;
            }
            // One above the threshold, so containment always passes the >= test in the callers.
            return dynamicFrameCriteria + 1;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception While getting the matched % " + e.getMessage());
            return 0;
        }

    }

    /*
     * Wrapper for the selenium command selectFrame
     */
    public void selectFrameByIndex(String index) {
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with index " + index);


            StepAction action = new StepAction("select_frame", "index", index);
            addToStep(action);

            if ((mainWindowHandle.equals(""))
                    || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }
            List<WebElement> iframes = null;

            setDriverTimeoutForFrame(frameTimeOut - 5);

            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }


            if (!frameAbsLocation.isEmpty()) {

                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by index ");
                iframes.addAll(getFrameElementOnAbsPath());
            }

            // A non-numeric index throws here and is reported through the catch.
            int indexCount = Integer.parseInt(index);
            // The bound check counts iframes, frames and absolute-path elements together, but the
            // switch goes by Selenium's own frame index, not by an element of this list.
            if (iframes != null && (iframes.size() > indexCount)) {
                LOG.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + indexCount);
                driver.switchTo().frame(indexCount);
            } else {
                // Reporting does not stop the method; the timeout is still restored below.
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + index + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, driver);
        }
    }

    /*
     * Wrapper for the selenium command selectFrameBySrc
     */
    public void selectFrameBySrc(String frame_src) {
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();

        try {

            LOG.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frame_src);

            StepAction action = new StepAction("select_frame", "src", frame_src);
            addToStep(action);

            if ((mainWindowHandle.equals("")) || (mainWindowHandle.equals("23"))) {
                mainWindowHandle = driver.getWindowHandle();
            }

            List<WebElement> iframes = null;
            setDriverTimeoutForFrame(frameTimeOut - 5);

            iframes = driver.findElements(By.xpath("//iframe"));

            if (iframes != null) {
                iframes.addAll(driver.findElements(By.xpath("//frame")));
            } else {
                iframes = driver.findElements(By.xpath("//frame"));
            }
            if (!frameAbsLocation.isEmpty()) {
                LOG.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by src ");
                iframes.addAll(getFrameElementOnAbsPath());
            }
            for (WebElement iframe : iframes) {
                String frameSource = iframe.getAttribute("src");

                // endsWith lets the script hold only the tail of the frame's src. A null src fails
                // the first test and scores 0 in the dynamic test.
                if ((frameSource != null && (frameSource.endsWith(frame_src)))
                        || (isDynamicFrameIsOn && (getMatchedDyanmicFrame(frameSource, frame_src) >= dynamicFrameCriteria))) {
                    driver.switchTo().frame(iframe);
                    LOG.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
                    break;
                }
            }

            setDriverMaxTimeOut();
        } catch (Exception ex) {
            setDriverMaxTimeOut();
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frame_src + " is " + ex + " :::::: " + ex.getMessage());
            if (ex.getMessage() != null) {
                scriptStatus.onException(ex, driver);
            } else {
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
        }
    }

    public boolean isMaxClientErrorChecked = false;

    /*
     * A wrapper for the selenium closeWindow command
     */
    public void closeWindow() {
        if (!playOn)
            return;
        beginThinkTime();
        try {
            StepAction action = new StepAction("close_window", "", "");
            addToStep(action);
            String current_handle = driver.getWindowHandle();
            // From the main window, only the handle the iterator yields last is considered; if
            // that last one is the main window, nothing is closed.
            if (current_handle.equals(mainWindowHandle)) {
                Set<String> handleSet = driver.getWindowHandles();
                for (Iterator it = handleSet.iterator(); it.hasNext(); ) {
                    String handle = (String) it.next();
                    if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
                        driver.switchTo().window(handle);
                        LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
                        driver.close();
                        currentStep.setCandidate("title=" + driver.getTitle());

                        currentStep.setFWCandidate("");

                        currentStep.setIntelligentPlayCandidates("");
                        break;
                    }
                }
            } else {
                LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
                // Here the title is taken before close, while the window still exists.
                currentStep.setCandidate("title=" + driver.getTitle());

                currentStep.setFWCandidate("");

                currentStep.setIntelligentPlayCandidates("");
                driver.close();
            }
            // Returns to the main window whichever branch did the closing.
            driver.switchTo().window(mainWindowHandle);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, driver);
        }
    }

    private WebDriver getWebDriver(String browser, int webDriverRetry) {
        WebDriver webDriver = null;
        try {
            // Counted at most once per instance, and only when an earlier error message carried
            // the max-clients text.
            if ((!isMaxClientErrorChecked) && (!webDriverErrorMsg.isEmpty()) && (webDriverErrorMsg.contains("Maximum number of clients reachedError"))) {
                isMaxClientErrorChecked = true;
                RealBrowserExecutorPool.maxClientRBMCount++;
            }
            // Any other browser name leaves webDriver null and goes through the retries before
            // being reported.
            if (browser.equals("firefox")) {
                webDriver = setupFirefox();
            } else if (browser.equals("chrome")) {
                webDriver = setupChrome();
            }
            // Starting from 0, this allows at most three setup attempts in all.
            if (webDriver == null && webDriverRetry < 2) {
                LOG.log(Level.SEVERE, monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
                firefoxInstanceErrorCount++;
                webDriver = getWebDriver(browser, webDriverRetry + 1);
            }

            if (webDriver == null) {
                LOG.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
                scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
                firefoxInstanceErrorCount++;
                return null;
            }
            // Recorded so frame selection and closeWindow have a window to return to.
            mainWindowHandle = webDriver.getWindowHandle();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
        }
        return webDriver;
    }

    public WebElement checkForElementPresence(By by) {
        if (!playOn)
            return null;
        // Returns null both when not playing and when nothing matches, instead of throwing.
        if (doesElementExist(by)) {
            return driver.findElement(by);
        } else {
            return null;
        }
    }

    public void waitForElementVisibility(By locator) throws Exception {
        if (!playOn)
            ;

        try {
            // WebDriverWait takes seconds here, so this waits up to 5 seconds. A timeout is not
            // thrown; it only clears isElementVisible.
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
            isElementVisible = true;
        } catch (Exception e) {
            isElementVisible = false;
            LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + locator + " is  :::::: " + getExceptionMessage(e));
        }
    }

    public boolean waitForElementVisibility(WebElement element) throws Exception {
        if (!playOn)
            ;

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOf(element));
            isElementVisible = true;
            return true;
        } catch (Exception e) {
            isElementVisible = false;
            LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + element + " is  :::::: " + getExceptionMessage(e));
        }
        // Returns true even after a timeout; callers must read isElementVisible for the outcome.
        return true;
    }

    public boolean isWaitForElementVisibilityCheck = false;

    public void waitForElementVisibility(String identifier, String value, String timeout) {

        if (!playOn) {
            LOG.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
            return;
        }
        // True only for the duration of the wait. A timeout is logged, not reported as a step
        // failure.
        this.isWaitForElementVisibilityCheck = true;
        LOG.log(Level.SEVERE, monitorID + "going to wait for element to be visible, element identifier " + identifier + " value " + value + " timeout " + timeout);

        By by = null;

        by = getIdentifier(identifier, value);

        // Shadows the field of the same name and is capped at 40 seconds. parseInt is outside the
        // try, so a non-numeric timeout propagates to the caller.
        int elementVisibilityTimeout = Integer.parseInt(timeout);
        if (elementVisibilityTimeout > 40) {
            elementVisibilityTimeout = 40;
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOfElementLocated(by));
            LOG.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementVisibility of element " + by + " is  :::::: " + e.getMessage());
        }
        this.isWaitForElementVisibilityCheck = false;
    }

    public boolean isWaitForElementPresenceCheck = false;

    public void waitForElementPresence(String identifier, String value, String timeout) {

        if (!playOn) {
            return;
        }
        this.isWaitForElementPresenceCheck = true;

        LOG.log(Level.SEVERE, monitorID + "going to wait for element to be present, element identifier " + identifier + " value " + value + " timeout " + timeout);

        By by = null;
        by = getIdentifier(identifier, value);
        // Same 40 second cap as the visibility wait; a non-numeric timeout throws to the caller.
        int elementPresenceTimeout = Integer.parseInt(timeout);

        if (elementPresenceTimeout > 40) {
            elementPresenceTimeout = 40;
        }

        try {
            WebDriverWait wait = new WebDriverWait(driver, elementPresenceTimeout);
            wait.until(ExpectedConditions.presenceOfElementLocated(by));
            LOG.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");

        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementPresence of element " + by + " is  :::::: " + e.getMessage());
        }
        this.isWaitForElementPresenceCheck = false;
    }

    public boolean waitForElementPresence(By by) throws Exception {
        if (!playOn)
            return false;

        try {
            // Uses the 5 second visibility timeout, and returns false rather than throwing when it
            // runs out.
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.presenceOfElementLocated(by));
            return true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while waitForElementPresence of element " + by + " is  :::::: " + getExceptionMessage(e));
            return false;
        }
    }

    public void saveScreenShot() {
        try {
            LOG.log(Level.SEVERE, monitorID + " Taking screen shot for error scenario ");

            // Monitor "7", step 3, location "L1" and time 1000 give 7/ss_3_L1_1000.png under the
            // tp folder. Keep this in step with the name added to the sequence below.
            String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png";
            File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
            File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
            destFile.getParentFile().mkdirs();
            RBMUtility.encryptAndStoreScreenshot(scrFile, destFile, encryptionKey, isProbe);
            LOG.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
            currentStep.setScreenShotPresence(true);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
        }

        // Added even when capture or storage failed; only a successful store sets the screenshot
        // presence flag.
        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
    }

    public boolean doesElementExist(By by) {
        if (!playOn)
            ;
        return driver.findElements(by).size() != 0;
    }

    /**
     * Splits on spaces outside double quotes and keeps quoted text as one token: a "b c" d gives
     * [a, b c, d]. A backslash before a quote adds a literal quote. opendoublequotes is true while
     * outside quotes. A closing quote does not end a token, so "a b"c gives [a bc]. Blank input
     * gives an empty list.
     */
    private static ArrayList<String> getStrings(String str) {

        char[] arr = str.toCharArray();
        boolean opendoublequotes = Boolean.TRUE;
        String temp = "";
        char tempchar;
        ArrayList<String> ss = new ArrayList();

        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];

            // an escaped quote is kept as a literal character
            if (c == '\\' && k + 1 < arr.length) {
                if ((tempchar = arr[k + 1]) == '\"') {
                    temp += String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            // Quotes and spaces are never copied here; spaces are appended below, so they survive
            // inside quotes.
            if (c != '\"' && c != ' ')
                temp += String.valueOf(c);

            if (c == '\"') {
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE;
                    if (!temp.trim().equals("")) {
                        ss.add(temp.trim());
                        temp = "";
                    }
                } else
                    opendoublequotes = Boolean.TRUE;
            } else if (c == ' ') {
                if (opendoublequotes && !temp.trim().equals("")) {
                    ss.add(temp.trim());
                    temp = "";
                }
                // Outside quotes, this space is dropped by the trim when the token is flushed.
                temp = temp + String.valueOf(c);
            }
        }
        if (!temp.trim().equals("")) {
            ss.add(temp.trim());
            temp = "";
        }
        return ss;
    }

    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
        return findValidCandidate(action, id, name, css, xpath, link, false);
    }

}
