/*
 * Replays recorded browser steps through Selenium WebDriver and WebDriverBackedSelenium: context
 * clicks, check and uncheck, focus, fired events, typing, choosing and closing windows by name,
 * title or index, and switching frames. Most public step methods follow one path: return at once
 * when playOn is false, call beginThinkTime, record a new StepAction through addToStep (or reuse
 * scriptStatus's current action during intelligent play or retry), attach the By locator, act on
 * the browser, and hand any exception to scriptStatus.onException instead of throwing. The window
 * methods share mainWindowHandle, which is captured the first time a handle is needed. They wait
 * through waitForWindow, which polls WindowExpectation for up to windowLoadTimeout seconds;
 * WindowExpectation leaves a #SEP#-delimited record of the match in windowIdentidentifiers.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {

    /**
     * Used in the shown code only to build the WebDriverWait in waitForWindow; element lookups,
     * window switches and closes all go through driver instead.
     */
    private WebDriver webDriver;

    /**
     * Event-firing wrapper through which elements are found, windows and frames are switched, and
     * windows are closed.
     */
    protected EventFiringWebDriver driver;
    
    /**
     * Takes Selenium locator strings such as "name=popup" or "title=Home" for check, uncheck,
     * focus, type, fireEvent and selectWindow.
     */
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    
    /**
     * Shared action builder; showContextMenu queues a context click on it and performs it straight
     * away.
     */
    protected Actions actions;

    /**
     * Created with this driver; it supplies the action being replayed and receives every exception
     * caught by the step methods.
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    
    /**
     * Prefixed to each log line so the output of separate monitors can be told apart.
     */
    public String monitorID = "0";
    private boolean isScreenShotDc;
    private boolean isTestPlayBack;

    /**
     * Seconds that waitForWindow keeps polling before it reports the window as absent.
     */
    private int windowLoadTimeout = 10;
    /**
     * When this and isScreenShotDc are both true, the element methods record the step, hand it to
     * startIntelligentPlay and return without touching the page.
     */
    private boolean updateScriptInScreenShotDc = false;
    protected TransactionStep currentStep = null;

    /**
     * When false, the step methods return before beginThinkTime, so nothing is recorded or played.
     */
    protected boolean playOn = true;
    /**
     * Set only by fireEvent's finally block, so that the recursive replay reuses the current
     * action instead of recording a second step.
     */
    private boolean retryAction = false;
    /**
     * When true, the element methods skip recording and reuse scriptStatus.getCurrentAction(), so
     * one recorded step can be played again.
     */
    private boolean isIntelligentPlay = false;
    /**
     * Empty means no main handle has been captured yet; the window and frame methods fill it in
     * lazily.
     */
    private String mainWindowHandle = "";

    public void showContextMenu(
            String identifier,
            String value,
            String displayName,
            String intelligentPlayCandidates) {

        if (!this.playOn) {
            return;
        }

        // Runs before the step is recorded, so the think time comes before both the recording and
        // the browser action.
        beginThinkTime();

        StepAction stepAction = null;

        try {

            if (!this.isIntelligentPlay) {

                String actionName;

                // Test playback records the step under a separate action name; the browser action
                // that follows is the same in both modes.
                if(this.isTestPlayBack){
                    actionName = "context_menu_test_play";
                } else {
                    actionName = "showContextMenu";
                }

                stepAction = new StepAction(actionName, identifier, value);
                stepAction.setDisplayName(displayName);
                if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()){
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                // In this mode the step is only recorded and passed on, and the return skips the
                // context click.
                if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                // The reused action receives the By recomputed below, which replaces whatever By
                // it held before.
                stepAction = scriptStatus.getCurrentAction();
            }

            By by = getIdentifier(identifier, value);

            stepAction.setBy(by);

            WebElement element = null;
            // When the element never appears, no click is made, yet the success line below is
            // still logged.
            if (waitForElementPresence(by)) {
                element = this.driver.findElement(by);
                // Waiting for visibility after the find and before the click keeps the click off
                // an element that is present but hidden.
                waitForElementVisibility(by);
                actions.contextClick(element);
                actions.perform();
            }

            RBMLog.log(this.monitorID + " showContextMenu - " + identifier + " - " + value + " : Success");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while showContextMenu of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            // Exceptions are logged and passed to scriptStatus rather than rethrown, so the
            // caller's script continues with the next call.
            scriptStatus.onException(e, this.driver);
        }
    }

    public void checkElement(
            String locatorType,
            String locator,
            String displayName,
            String intelligentPlayCandidates) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        StepAction stepAction = null;
        try {

            if (!this.isIntelligentPlay) {

                String actionName;

                if(this.isTestPlayBack){
                    actionName = "check_element_test_play";
                } else {
                    actionName = "checkElement";
                }

                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);
                if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()){
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            // The locator is replaced by getLocator's result first, so getIdentifier and the catch
            // log here both see the converted form, unlike fireEvent and typeKeys, which pass the
            // raw locator to getIdentifier.
            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.check(locator);

            RBMLog.log(this.monitorID + " checkElement locatorType  = " + locator + " : Success");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while checkElement of "
                    + locatorType + "=" + locator + " is"
                    + "  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
        }
    }

    public void uncheckElement(
            String locatorType,
            String locator,
            String displayName,
            String intelligentPlayCandidates) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        StepAction stepAction = null;
        try {

            if (!this.isIntelligentPlay) {

                String actionName;

                if(this.isTestPlayBack){
                    actionName = "uncheck_element_test_play";
                } else {
                    actionName = "uncheckElement";
                }

                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);
                if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()){
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            // The same conversion as in checkElement happens before the By is attached and uncheck
            // is called.
            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.uncheck(locator);

            RBMLog.log(this.monitorID + " uncheckElement locatorType  = " + locator + " : Success");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while unCheckElement of "
                    + locatorType + "=" + locator + " is  :::::: "
                    + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
        }
    }

    public void focus(
            String locatorType,
            String locator,
            String displayName,
            String intelligentPlayCandidates) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        StepAction stepAction = null;
        try {

            if (!this.isIntelligentPlay) {

                String actionName;

                if(this.isTestPlayBack){
                    actionName = "focus_test_play";
                } else {
                    actionName = "focus";
                }

                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);
                if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()){
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            // Here too the converted locator feeds both the By and Selenium's focus call.
            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.focus(locator);

            RBMLog.log(this.monitorID + " focus locatorType  = " + locator + " : Success");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while focus of "
                    + locatorType + "=" + locator + " is  :::::: "
                    + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
        }
    }

    public void fireEvent(
            String locatorType,
            String locator,
            String event,
            String displayName) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        StepAction stepAction = null;

        try {

            // fireEvent uses the retryAction flag instead of isIntelligentPlay, and it takes no
            // intelligent-play candidates.
            if (!this.retryAction) {
                stepAction = new StepAction("fireEvent", locatorType, locator, event);
                stepAction.setDisplayName(displayName);
                addToStep(stepAction);
            } else {
                // The flag is cleared at once, so only this single replay reuses the current
                // action; a later fresh call records a new step again.
                this.retryAction = false;
                stepAction = scriptStatus.getCurrentAction();
            }

            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.fireEvent(getLocator(locatorType, locator), event);
            RBMLog.log(this.monitorID + " fireEvent locatorType  = " + locator + ", event = " + event + " : Success");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while fireEvent of "
                    + event + "with " + locatorType + "=" + locator +
                    " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
            // The finally block still runs after this return, so a failed attempt can also be
            // replayed when the current action asks for a retry.
            return;
        } finally {
            // replay the event when the current action asks for a retry
            if (scriptStatus.getCurrentAction().isRetryRequired()) {
                // Setting the flag before the recursive call makes that call take the reuse branch
                // instead of adding another StepAction.
                this.retryAction = true;
                fireEvent(locatorType, locator, event, displayName);
            }
        }
    }

    public void typeKeys(String locatorType, String locator,
                         String values, String displayName, String intelligentPlayCandidates) {

        // Defaults to Selenium's typeKeys path by passing "false" as isUseType.
        typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
    }

    public void typeKeys(
            String locatorType,
            String locator,
            String values,
            String displayName,
            String intelligentPlayCandidates,
            String isUseType) {

        if (!this.playOn) {
            return;
        }

        boolean isUseTypeCheck = false;

        // An empty string counts as false, and Boolean.parseBoolean makes only "true", in any
        // letter case, true. isUseType must not be null, because equals is called on it before the
        // try block, where an exception would not reach scriptStatus.
        if (!isUseType.equals("")) {
            isUseTypeCheck = Boolean.parseBoolean(isUseType);
        }

        beginThinkTime();

        StepAction stepAction = null;

        try {

            if (!this.isIntelligentPlay) {

                String actionName;

                if(this.isTestPlayBack){
                    actionName = "type_keys_test_play";
                } else {
                    actionName = "typeKeys";
                }

                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);
                if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()){
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            stepAction.setBy(getIdentifier(locatorType, locator));

            // The element is looked up directly here rather than through a presence wait. When
            // checkFileType returns true, nothing is typed and only the log line in the else
            // branch is written.
            if(!checkFileType(driver.findElement(getIdentifier(locatorType, locator)))){
                // The literal "VK_ENTER" is sent as the Return key through WebDriver; any other
                // string is passed to Selenium as text.
                if (values.equals("VK_ENTER")) {
                    driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.RETURN);
                } else {
                    // isUseTypeCheck chooses Selenium's type call; otherwise typeKeys is used.
                    if (isUseTypeCheck) {
                        webDriverBackedSelenium.type(getLocator(locatorType, locator), values);
                        RBMLog.log(this.monitorID + " using type of webdriverbackedSelenium ");
                    } else {
                        webDriverBackedSelenium.typeKeys(getLocator(locatorType, locator), values);
                        RBMLog.log(this.monitorID + " using typeKeys of webdriverbackedSelenium ");
                    }
                }
                RBMLog.log(this.monitorID + " typeKeys locatorType  = " + locator + ", Values = " + values + " : Success");
            } else {
                RBMLog.log(this.monitorID + " typeKeys locatorType  = " + locator + ", Values = " + values + " : its file type so cant enter the value");
            }
            // Reached after both the typing path and the file-input path, but not when an
            // exception is thrown.
            setPreviousAction("otpl");
        } catch (Exception e) {

            RBMLog.log(this.monitorID + " Exception notified while typeKeys of "
                    + locatorType + "=" + locator + " is  :::::: "
                    + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Rewritten by every WindowExpectation.apply poll, so it holds only the outcome of the latest
     * poll, for example "#SEP#title=Home#SEP#" or an empty string when nothing matched.
     */
    private String windowIdentidentifiers = "";

    /**
     * Condition polled by WebDriverWait: it reads all window names and titles through Selenium and
     * reports whether the requested window exists yet.
     */
    class WindowExpectation implements ExpectedCondition<Boolean> {

        private String name;
        private String title;
        private int index;
        private boolean hasIndex;
        private WebDriverBackedSelenium webDriverBackedSelenium;

        /**
         * A null or empty index leaves hasIndex false. A non-numeric index throws
         * NumberFormatException from here, and waitForWindow catches it and returns false.
         */
        public WindowExpectation(String name, String title, String index,
                                 WebDriverBackedSelenium webDriverBackedSelenium) {

            this.name = name;
            this.title = title;

            if (index != null && !index.isEmpty()) {
                this.index = Integer.parseInt(index);
                this.hasIndex = true;
            }

            this.webDriverBackedSelenium = webDriverBackedSelenium;
        }

        @Override
        public Boolean apply(WebDriver driver) {

            boolean windowAvailable = false;
            // Cleared on every poll, so a match left by an earlier poll or an earlier wait is not
            // reported again.
            windowIdentidentifiers = "";

            try {

                List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
                List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());

                // Title is tried first, then name, then index. Each later check requires
                // windowAvailable to be false, so at most one identifier is recorded.
                if (title != null && !title.isEmpty() && windowTitles.contains(title)) {

                    RBMLog.log(monitorID + " Wait for window with title = " + title + " - Success");
                    windowIdentidentifiers = "#SEP#title=" + title;
                    windowAvailable = true;
                }

                if (!windowAvailable && name != null && !name.isEmpty() && windowNames.contains(name)) {

                    RBMLog.log(monitorID + " Wait for window with name = " + name + " - Success");
                    windowIdentidentifiers = windowIdentidentifiers + "#SEP#name=" + name;
                    windowAvailable = true;
                }

                // The index only has to fit within the count of open windows. For example, index 2
                // passes with two windows, and index 3 fails until a third window opens. Zero or a
                // negative index always passes.
                if (!windowAvailable && hasIndex && (windowNames.size() >= index || windowTitles.size() >= index)) {

                    RBMLog.log(monitorID + " Wait for window with index = " + index + " - Success");
                    windowIdentidentifiers = windowIdentidentifiers + "#SEP#index=" + index;
                    windowAvailable = true;
                }

                // A trailing separator closes the record, so a name match on "popup" becomes
                // "#SEP#name=popup#SEP#".
                if (!windowIdentidentifiers.isEmpty()) {

                    RBMLog.log(monitorID + " window identifiers are  = " + windowIdentidentifiers);
                    windowIdentidentifiers = windowIdentidentifiers + "#SEP#";
                }
            } catch (Exception e) {

                // Returning false after logging lets WebDriverWait keep polling instead of ending
                // the wait on a passing error.
                RBMLog.log(monitorID + " Exception while waiting for windows - " + e.getMessage());
                RBMLog.logError(monitorID + Util.getStackTrace(e));
            }
            return windowAvailable;
        }
    }

    public boolean waitForWindow(String name, String title, String index) {

        try {

            // until returns true as soon as apply does. Once windowLoadTimeout runs out, it throws
            // a timeout exception, which is caught below and turned into false.
            WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(windowLoadTimeout));
            return wait.until(new WindowExpectation(name, title, index, webDriverBackedSelenium));
        } catch (Throwable error) {
            //do nothing except log error for debugging
            RBMLog.log(this.monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Failed");
        }

        return false;
    }

    public void selectWindowByName(String name) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("select_window", "name", name);
            addToStep(action);

            // The reserved names "mainwindow" and "content" switch straight to mainWindowHandle
            // without waiting; the step has already been recorded.
            if (name.equals("mainwindow") || name.equals("content")) {
                this.driver.switchTo().window(mainWindowHandle);
                RBMLog.log(this.monitorID + " Select Window with name=" + name + " - Success");
                return;
            }

            // Passing only the name makes WindowExpectation check names alone.
            if (!waitForWindow(name, null, null)) {

                RBMLog.log(this.monitorID + " Window name=" + name + " not present.");
                scriptStatus.onException(new NoSuchWindowException(
                                "Unable to locate window name=" + name),
                        this.driver);
                return;
            }

            // Captured before the first switch away, so the stored handle is the window in focus
            // when a named window is first selected.
            if (this.mainWindowHandle.equals("")) {

                this.mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(this.monitorID + " MainWindow Handle " + this.mainWindowHandle);
            }

            webDriverBackedSelenium.selectWindow("name=" + name);
            RBMLog.log(this.monitorID + " Select Window with name=" + name + " - Success");
        } catch (Exception ex) {
            RBMLog.log(this.monitorID + " Exception notified while selectWindow with name=" + name + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void selectWindowByTitle(String title) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("select_window", "title", title);
            addToStep(action);

            // Unlike selection by name, selection by title never captures mainWindowHandle.
            if (!waitForWindow(null, title, null)) {
                RBMLog.log(this.monitorID + " Window title=" + title + " not present.");
                scriptStatus.onException(new NoSuchWindowException(
                                "Unable to locate window title=" + title),
                        this.driver);
                return;
            }

            webDriverBackedSelenium.selectWindow("title=" + title);
            RBMLog.log(this.monitorID + " Select Window with title=" + title + " - Success");

        } catch (Exception ex) {
            RBMLog.log(this.monitorID + " Exception notified while selectWindow with title " + title + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void selectWindowByIndex(String index) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("select_window", "index", index);
            addToStep(action);

            if (!waitForWindow(null, null, index)) {

                RBMLog.log(this.monitorID + " Window index=" + index + " not present.");
                scriptStatus.onException(new NoSuchWindowException(
                                "Unable to locate window index=" + index),
                        this.driver);
                return;
            }

            Set<String> handleSet = driver.getWindowHandles();
            Iterator<String> it = handleSet.iterator();
            // For example, index "3" takes three handles from the iterator and keeps the third,
            // and "1" keeps the first. Because do-while tests after the step, "0" also keeps the
            // first handle.
            int counter = Integer.parseInt(index);
            String handle;

            // walk to the handle at the 1-based index; give up when there are fewer windows
            do {
                if (!it.hasNext()) {
                    // Returning here leaves focus where it was and reports nothing to
                    // scriptStatus.
                    return;
                }
                handle = it.next();
                RBMLog.log(this.monitorID + "Handle : " + handle);
            } while (--counter > 0);

            driver.switchTo().window(handle);
            RBMLog.log(this.monitorID + " Select Window with index=" + index + " - Success");
        } catch (Exception ex) {
            RBMLog.log(this.monitorID + " Exception notified while selectWindow with index=" + index + " is " + ex + " :::::: " + ex.getMessage());
            // Any failure returns focus to the main window, once known, before the error is reported.
            if (!this.mainWindowHandle.isEmpty()) {
                this.driver.switchTo().window(this.mainWindowHandle);
            }
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByName(String name) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("close_window", "name", name);
            addToStep(action);

            // The main handle is captured before any switch, so focus can be returned to it after
            // the target window closes.
            if (this.mainWindowHandle.equals("")) {

                this.mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(this.monitorID + " MainWindow Handle " + this.mainWindowHandle);
            }

            // The reserved main-window names are never closed; the step stays recorded but no
            // browser action follows.
            if (name.equals("mainwindow") || name.equals("content")) {
                return;
            }

            if (waitForWindow(name, null, null)) {
                // The target must be selected first because driver.close() closes whichever window
                // has focus; switching back afterwards keeps later steps from acting on a closed
                // window.
                webDriverBackedSelenium.selectWindow("name=" + name);
                driver.close();
                this.driver.switchTo().window(this.mainWindowHandle);

                RBMLog.log(this.monitorID + " Close Window with name=" + name + " - Success");
                return;
            } else {
                RBMLog.log(this.monitorID + " Window name=" + name + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), this.driver);
            }
        } catch (Exception ex) {
            RBMLog.log(this.monitorID + " Exception notified while closeWindow with name=" + name + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByTitle(String title) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("close_window", "title", title);
            addToStep(action);

            if (this.mainWindowHandle.equals("")) {

                this.mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(this.monitorID + " MainWindow Handle " + this.mainWindowHandle);
            }

            // Only titles are compared, so a window whose name matches but whose title does not is
            // reported as missing.
            if (!waitForWindow(null, title, null)) {

                RBMLog.log(this.monitorID + " Window title=" + title + " not present.");
                scriptStatus.onException(
						new NoSuchWindowException("Unable to locate window title=" + title),
                        this.driver);
                return;
            }

            webDriverBackedSelenium.selectWindow("title=" + title);
            this.driver.close();
            this.driver.switchTo().window(this.mainWindowHandle);

            RBMLog.log(this.monitorID + " Close Window with title=" + title + " - Success");
        } catch (Exception ex) {

            RBMLog.log(this.monitorID + " Exception notified while closeWindow with title " + title + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByIndex(String index) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            StepAction action = new StepAction("close_window", "index", index);
            addToStep(action);

            if (this.mainWindowHandle.equals("")) {

                this.mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(this.monitorID + " MainWindow Handle " + this.mainWindowHandle);
            }

            if (!waitForWindow(null, null, index)) {

                RBMLog.log(this.monitorID + " Window index=" + index + " not present.");
                scriptStatus.onException(new NoSuchWindowException(
                                "Unable to locate window index=" + index),
                        this.driver);
                return;
            }

            // This walk picks the handle at the same 1-based position, with the same rules for
            // zero and for running out of windows.
            Set<String> handleSet = driver.getWindowHandles();
            Iterator<String> it = handleSet.iterator();
            int counter = Integer.parseInt(index);
            String handle;

            // walk to the handle at the 1-based index; give up when there are fewer windows
            do {
                if (!it.hasNext()) {
                    return;
                }
                handle = it.next();
            } while (--counter > 0);

            // Switch, close, then go back to the main window: the close acts on the focused
            // window, and the last switch restores a live context.
            this.driver.switchTo().window(handle);
            this.driver.close();
            this.driver.switchTo().window(this.mainWindowHandle);

            RBMLog.log(this.monitorID + " Close Window with index=" + index + " - Success");
        } catch (Exception ex) {

            RBMLog.log(this.monitorID + " Exception notified while closeWindow with index=" + index + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void selectFrame(String frameName) {
        // A bare frame name is recorded with "name" as its identifier type.
        selectFrame(frameName, "name");
    }

    public void selectFrame(String frameName, String identifier) {

        if (!this.playOn) {
            return;
        }

        beginThinkTime();

        try {

            RBMLog.log(this.monitorID + " Looking for Window with Frame " + frameName);

            StepAction action = new StepAction("select_frame", identifier, frameName);
            addToStep(action);

            // The main handle is captured here without logging, before any frame switch.
            if (this.mainWindowHandle.equals("")) {
                this.mainWindowHandle = driver.getWindowHandle();
            }

            // "relative=up" switches to the top document of the window through defaultContent, not
            // only one frame level up.
            if (frameName.equals("relative=up")) {

                // currentStep is dereferenced here, so a step must already be current; otherwise
                // the exception goes to the catch and then to scriptStatus.
                currentStep.setCandidate("relative=up");
                currentStep.setIntelligentPlayCandidates("");

                this.driver.switchTo().defaultContent();
                RBMLog.log(this.monitorID + " Setting content Frame Success");
            } else {
                currentStep.setCandidate("default=" + frameName);
                currentStep.setIntelligentPlayCandidates("");
                // Selenium's frame(String) finds the frame by its name or id; a miss throws, and
                // the catch below reports it.
                this.driver.switchTo().frame(frameName);
                RBMLog.log(this.monitorID + " Setting " + frameName + " Frame Success");
            }
        } catch (Exception ex) {
            RBMLog.log(this.monitorID + " Exception notified while selectFrame of " + frameName + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public boolean isIframePresent(String frame) {

        RBMLog.log(this.monitorID + " in iframePresentmethode for " + frame);
        // The whole page source is fetched on every call, and there is no playOn check or step
        // recording.
        String htmlContent = this.webDriverBackedSelenium.getHtmlSource();
        // The argument is compiled as a case-insensitive regular expression, so "login" matches
        // "LoginFrame" anywhere in the HTML. Metacharacters act as regex syntax, and an invalid
        // pattern throws out of this method.
        Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlContent);

        if (matcher.find()) {
            RBMLog.log(this.monitorID + " returning true for " + frame);
            return true;
        } else {
            RBMLog.log(this.monitorID + " returning false for " + frame);
            return false;
        }
    }
}
