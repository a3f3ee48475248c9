/*
 * Plays back recorded browser steps through Selenium WebDriver, resolving each step's target
 * element, frame or window from several alternative locators (id, name, css, xpath and link for
 * elements; id, name, src and index for frames; name, title and index for windows). Each playback
 * method first checks playOn, then records on currentStep the locator it ended up using plus the
 * alternatives. Failures go to scriptStatus.onException instead of being thrown, so callers see
 * them only through ScriptStatus. Frame and window methods share mainWindowHandle, captured lazily
 * by the selection methods and used to return after a window is closed. An inner TimerTask watches
 * total play time and forces a shutdown when the driver has been idle too long.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {
    /**
     * Epoch milliseconds when playback began; ScriptTimeoutChecker subtracts it from the current
     * time and compares the difference with playTimeOut.
     */
    long playStartTime = 0L;
    /**
     * Allowed playback duration in milliseconds, since it is compared against a difference of
     * System.currentTimeMillis values; with both this and playStartTime left at 0, the first check
     * already counts as timed out.
     */
    long playTimeOut = 0L;
    /**
     * Epoch milliseconds when the latest action started; the timeout checker treats more than 120
     * whole seconds since this value as a hung driver.
     */
    public long lastActionStartTime = 0L;
    /**
     * Plain driver handed to scriptStatus when the play timeout fires, whereas every other failure
     * report in this class passes the event-firing wrapper.
     */
    private WebDriver webDriver;
    /**
     * Event-firing wrapper through which all element, frame and window commands are issued;
     * isSessionActive unwraps it to reach the remote session id.
     */
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;//This will help for finding all windows, by title and name etc
    /**
     * Receives every failure from this class through onException, together with the driver in use;
     * it is built with a reference back to this instance.
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);

    /**
     * Prefix on every log line so log output can be tied to the monitor being played.
     */
    public String monitorID = "0";

    /**
     * Value passed to setDriverTimeoutForFrame before frames are listed in selectFrameInTestPlay.
     */
    private long frameTimeOut = 10l;
    /**
     * Step being played; each playback method writes the chosen locator and the alternative
     * candidates into it, so it must be set before any of them runs.
     */
    protected TransactionStep currentStep = null;

    /**
     * When false, every playback method returns at once without touching the browser or the step.
     */
    protected boolean playOn = true;
    /**
     * Handle of the window playback started in, empty until a frame or window selection captures
     * it; the close paths and the main-window selection switch back to it.
     */
    private String mainWindowHandle = "";

    /**
     * Alternative window locators recorded on the step whenever a window is selected by title,
     * name or index after waitForWindow succeeds.
     */
    private String windowIdentidentifiers = "";

    /**
     * Focuses the element found by the first working locator. findValidCandidate is asked with the
     * action key "focus" and returns identifier, value and intelligentPlayCandidates properties,
     * or null when no locator matches; only the matched pair is passed on to focus.
     */
    public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName){
        if(!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("focus", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String)candidateProps.get("identifier");
                String value = (String)candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for focus test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));//No I18N
                focus(identifier, value, displayName, "");
            }
            else {
                // No locator matched: the first non-empty locator is still recorded on the step so
                // the failure report names what was tried; on this path, unlike the other element
                // methods, no action is added through setActionInTestPlay.
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String)firstAvailableCandidate.get("identifier");
                String value = (String)firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                RBMLog.log(monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
                // The miss is reported as a NoSuchElementException through scriptStatus rather
                // than thrown, so the caller returns normally.
                scriptStatus.onException(new NoSuchElementException("unable to locate element "+identifier+"="+value), this.driver);
            }
        }
        catch(Exception e) {
            // Any exception from lookup or from the action itself, including one caused by a null
            // currentStep, also ends up in scriptStatus.
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Selects an item in a list-type element; type and typeVal are passed unchanged to selectItem
     * and play no part in choosing the locator.
     */
    public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type, String typeVal,String displayName){
        if(!playOn) return;
        StepAction action = null;
        try {
            // Lookup uses the action key "select_item", which also labels the action recorded on
            // the failure path.
            Properties candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String)candidateProps.get("identifier");
                String value = (String)candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));//No I18N
                selectItem(identifier, value, type, typeVal, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String)firstAvailableCandidate.get("identifier");
                String value = (String)firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                // Adds the failed action to the step before the exception is reported, so the step
                // keeps a record of the attempted locator.
                setActionInTestPlay("select_item", displayName, identifier, value);
                RBMLog.log(monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element "+identifier+"="+value), this.driver);
            }
        }
        catch(Exception e) {
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Sets text on the element matched by the first working locator; the lookup, recording and
     * failure flow are the same as in the other element methods, with action key "set_text".
     */
    public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text,String displayName){
        if(!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String)candidateProps.get("identifier");
                String value = (String)candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setText test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));//No I18N
                setText(identifier, value, text, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String)firstAvailableCandidate.get("identifier");
                String value = (String)firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element "+identifier+"="+value), this.driver);
            }
        }
        catch(Exception e) {
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Sends keystrokes to the matched element via typeKeys, using action key "type_keys" for both
     * lookup and the failure record.
     */
    public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys,String displayName){
        if(!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String)candidateProps.get("identifier");
                String value = (String)candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));//No I18N
                typeKeys(identifier, value, keys, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String)firstAvailableCandidate.get("identifier");
                String value = (String)firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("type_keys", displayName, identifier, value);
                RBMLog.log(monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element "+identifier+"="+value), this.driver);
            }
        }
        catch(Exception e) {
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Enters a password; it shares the "set_text" action key with setTextInTestPlay for both
     * lookup and the failure record, and differs only in delegating to setPassword.
     */
    public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password,String displayName){
        if(!playOn) return;
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String)candidateProps.get("identifier");
                String value = (String)candidateProps.get("value");
                // Only the locator is logged; the password itself never reaches this log line.
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));//No I18N
                setPassword(identifier, value, password, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String)firstAvailableCandidate.get("identifier");
                String value = (String)firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element "+identifier+"="+value), this.driver);
            }
        }
        catch(Exception e) {
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Switches into a frame, trying locators in a fixed order: exact id, exact name, src suffix,
     * then position. The first match wins and later locators are not examined; each match records
     * a "set_frame_test_play" action and an empty alternatives list on the step.
     */
    public void selectFrameInTestPlay(String id, String name, String src, String index){
        if(!playOn) return;
        // Frame selection is the only playback method in this class that calls setLastActionTime
        // itself.
        setLastActionTime();
        RBMLog.log(monitorID + " is index available for the frame, check frame index " + index);
        StepAction action = null;
        try {
            // The first frame or window switch remembers the current window as the main one,
            // before any switch moves focus away from it.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
            }
            setDriverTimeoutForFrame(frameTimeOut);
            // iframe elements come first and frame elements are appended after them, so in this
            // combined list an index counts iframes before frames.
            List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
            iframes.addAll(driver.findElements(By.xpath("//frame")));

            boolean frameSelected = false;
            if (id != null && !id.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe id - " + id);
                for(WebElement iframe : iframes){
                    String iframeId = iframe.getAttribute("id");
                    RBMLog.log(monitorID + " IframeId from loop ====> " + iframeId);
                    // Exact, case-sensitive match on the id attribute; elements without the
                    // attribute yield null and are skipped.
                    if(iframeId != null && iframeId.equals(id)){
                        action = new StepAction("set_frame_test_play", "id", id);
                        addToStep(action);
                        currentStep.setCandidate("id=" + id);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        // Switches by element reference, so the frame's position in the page does
                        // not matter on this path.
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + id + " Frame Success");
                        break;
                    }
                }
            }
            // Name is tried only when id gave no match, even if both were supplied.
            if (!frameSelected && name != null && !name.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe name - " + name);
                for(WebElement iframe : iframes){
                    String frameName = iframe.getAttribute("name");
                    RBMLog.log(monitorID + " IframeName from loop ====> " + frameName);
                    if(frameName != null && frameName.equals(name)){
                        action = new StepAction("set_frame_test_play", "name", name);
                        addToStep(action);
                        currentStep.setCandidate("name=" + name);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + name + " Frame Success");
                        break;
                    }
                }
            }
            if (!frameSelected && src != null && !src.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe src - " + src);
                for(WebElement iframe : iframes){
                    String frameSource = iframe.getAttribute("src");
                    RBMLog.log(monitorID + " IframeSrc from loop ====> " + frameSource);
                    // A suffix match lets a recorded relative src such as "login.html" match a
                    // frame whose src is "/app/login.html".
                    if(frameSource != null && frameSource.endsWith(src)){
                        action = new StepAction("set_frame_test_play", "src", src);
                        addToStep(action);
                        currentStep.setCandidate("src=" + src);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + src + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && (iframes != null && index != null && !index.isEmpty())) {
                // A non-numeric index throws NumberFormatException here, which lands in the catch
                // block below and is reported through scriptStatus.
                int frameIndex = Integer.parseInt(index);

                action = new StepAction("set_frame_test_play", "index", index);
                // The bound check uses the combined iframe-plus-frame count; for example, index
                // "2" with two iframes and one frame passes because the list size is 3.
                if (iframes != null && iframes.size() > frameIndex) {
                    RBMLog.log(monitorID + " choosing iframe with the index no " + frameIndex);
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setIntelligentPlayCandidates("");
                    frameSelected = true;
                    // Switches by numeric position, which the driver resolves itself rather than
                    // through the list built above.
                    driver.switchTo().frame(frameIndex);
                    RBMLog.log(monitorID + " Setting by index= " + frameIndex + " Frame Success");
                } else {
                    addToStep(action);
                    RBMLog.log(monitorID + " index is not available " + frameIndex);
                }
            }
            // Reached when no locator matched. The locator named in the report is chosen by the
            // precedence name, id, src, index, which differs from the search order; for example,
            // id "f1" and name "main" with no match give "name =main".
            if(!frameSelected){
                String idvalue = (name != null && !name.isEmpty()) ? "name ="+ name : (id != null && !id.isEmpty()) ? "id ="+ id : (src != null && !src.isEmpty()) ? "src ="+ src : "index ="+ index;
                // The recorded action splits that text on "=" into its locator type and value.
                action = new StepAction("select_frame_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
                addToStep(action);
                currentStep.setCandidate(idvalue);
                scriptStatus.onException(new NoSuchFrameException("Unable to locate frame " + idvalue), driver);
            }
        }
        catch (Exception e) {
            // Logs the id, name and src that were tried before passing the exception on; index is
            // not part of this message.
            RBMLog.log(monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }


    /**
     * Switches to a browser window. The names "mainwindow" and "content" always mean the window
     * saved in mainWindowHandle; any other window must first pass waitForWindow, and is then
     * matched by title, then by name, then by position.
     */
    public void selectWindowInTestPlay(String name, String title, String index){
        if(!playOn) return;
        try {
            if (name != null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content"))) {
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates("");
                // No wait happens on this path; the saved handle is used as it is.
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Setting content Window Success");

            } else if (waitForWindow(name, title, index)) {
                RBMLog.log(monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
                // Capture happens after waitForWindow but before any switch below, so the saved
                // handle is the window playback was in when this call began.
                if (mainWindowHandle.equals("")) {
                    mainWindowHandle = driver.getWindowHandle();
                    RBMLog.log(monitorID + " Setting MainWindow Handle " + mainWindowHandle);
                }
                // Titles and names are checked against the full lists reported by the
                // Selenium-backed adapter, so only exact matches succeed.
                if (title != null && !title.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
                    StepAction action = new StepAction("select_window_test_play", "title", title);
                    addToStep(action);
                    currentStep.setCandidate("title=" + title);
                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                    webDriverBackedSelenium.selectWindow("title=" + title);
                    RBMLog.log(monitorID + " Select Window with title=" + title + " - Success");

                } else if (name != null && !name.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                    StepAction action = new StepAction("select_window_test_play", "name", name);
                    addToStep(action);
                    currentStep.setCandidate("name=" + name);
                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                    webDriverBackedSelenium.selectWindow("name=" + name);
                    RBMLog.log(monitorID + " Select Window with name=" + name + " - Success");

                } else if (index != null && !index.isEmpty()) {
                    RBMLog.log(monitorID + " Checking the Window index " + index);
                    Set<String> handleSet = driver.getWindowHandles();
                    String handle;
                    Iterator<String> it = handleSet.iterator();

                    // Position is 1-based: the counter drops by one per handle, and the handle at
                    // which it reaches zero is chosen. With index "2", the first handle leaves 1
                    // and the second leaves 0 and is selected; "0" or a negative value selects the
                    // first handle. The order is that of the set returned by getWindowHandles.
                    int counter = Integer.parseInt(index);

                    while (it.hasNext()) {
                        handle = it.next();
                        counter--;
                        if (counter <= 0) {
                            StepAction action = new StepAction("select_window_test_play", "index", index);
                            addToStep(action);
                            currentStep.setCandidate("index=" + index);
                            currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                            driver.switchTo().window(handle);
                            RBMLog.log(monitorID + " Select Window with index=" + index + " - Success");

                            return;
                        }
                    }
                }

            } else {
                //fetch alternative to id
                //and throw exception
                Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                // waitForWindow failed: getFirstAvailableCandidate is given only name, title and
                // index, and its pick is what the step and the NoSuchWindowException report.
                StepAction action = new StepAction("select_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
                addToStep(action);
                currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                currentStep.setIntelligentPlayCandidates("");
                RBMLog.log(monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window "+identifierProps.getProperty("identifier")+"="+identifierProps.getProperty("value")), this.driver);

            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Closes a window and returns focus to mainWindowHandle. The lookup order here is title, then
     * position, then name. The name check excludes "mainwindow" and "content", so those names
     * cannot close a window through the name branch.
     */
    public void closeWindowInTestPlay(String name, String title, String index){
        if(!playOn) return;
        try {
            if (title != null && !title.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title) ) {
                currentStep.setCandidate("title=" + title);
                currentStep.setIntelligentPlayCandidates("");
                StepAction action = new StepAction("close_window_test_play", "title", title);
                addToStep(action);
                // The window must be selected before closing because driver.close acts on the
                // current window; switching back afterwards keeps later steps off the closed
                // handle.
                webDriverBackedSelenium.selectWindow("title=" + title);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with title=" + title + " - Success");
                return;
            }
            if (index != null && !index.isEmpty() ) {
                Set<String> handleSet = driver.getWindowHandles();
                String handle;
                Iterator<String> it = handleSet.iterator();

                // Uses the same 1-based counting as selectWindowInTestPlay. If the index exceeds
                // the number of windows, the loop ends without a match and lookup continues with
                // the name check.
                int counter = Integer.parseInt(index);

                while (it.hasNext()) {
                    handle = it.next();
                    counter--;
                    if (counter <= 0) {
                        StepAction action = new StepAction("close_window_test_play", "index", index);
                        addToStep(action);
                        currentStep.setCandidate("index=" + index);
                        currentStep.setIntelligentPlayCandidates("");
                        driver.switchTo().window(handle);
                        driver.close();
                        driver.switchTo().window(mainWindowHandle);
                        RBMLog.log(monitorID + " Close Window with index=" + index + " - Success");

                        return;
                    }
                }
            }
            if (name != null && !name.isEmpty() && !name.equals("mainwindow") && !name.equals("content") && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                StepAction action = new StepAction("close_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name="+name);
                currentStep.setIntelligentPlayCandidates("");
                webDriverBackedSelenium.selectWindow("name="+name);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with name=" + name + " - Success");
            } else{
                // Nothing matched: the first available locator among name, title and index is
                // recorded and reported as a NoSuchWindowException.
                Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                StepAction action = new StepAction("close_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
                addToStep(action);
                currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                currentStep.setIntelligentPlayCandidates("");
                RBMLog.log(monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window "+identifierProps.getProperty("identifier")+"="+identifierProps.getProperty("value")), this.driver);
            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Timer task that ends a playback running past its limit. Values read through the passed-in
     * instance (playStartTime, playTimeOut, scriptStatus, webDriver, shutDownForceFully) and names
     * used bare (lastActionStartTime, monitorID, currentStep) come from the same object only when
     * the task is built with its enclosing driver; the bare names resolve to the enclosing
     * instance.
     */
    private class ScriptTimeoutChecker extends TimerTask {
        /**
         * Shadows the outer driver field inside this class, so driver here means the
         * RealBrowserDriver, not the WebDriver.
         */
        RealBrowserDriver driver = null;

        public ScriptTimeoutChecker(RealBrowserDriver d) {
            driver = d;
        }

        public void run() {
            long currentTime = System.currentTimeMillis();
            // For example, with playTimeOut 300000, the check passes on any run at least five
            // minutes after playStartTime.
            if (currentTime-driver.playStartTime >= driver.playTimeOut) {
                try {
                    // Whole seconds since the last action began; integer division drops the
                    // remainder, so 120.9 seconds counts as 120 and does not trigger the forced
                    // shutdown.
                    long timetakenForLastActionStart =  (currentTime-lastActionStartTime)/1000;
					// no action started for over two minutes: treat the webdriver as hung
					if(timetakenForLastActionStart > 120) {
						RBMLog.log(monitorID + "  most probably webdriver hanged for the long time send the alert.." + currentStep.getStepUrl());
						// Marks the step unavailable with the fixed code 9003 and records the step
						// name for the error message before the browser is torn down.
						currentStep.setAvailability(false, 9003);
						final HashMap<String, String> errorVariables = new HashMap<String, String>();
						errorVariables.put("stepName", currentStep.getStepName());
						currentStep.setErrorVariables(errorVariables);
						driver.shutDownForceFully();
					}
                } catch (Exception e) {
                    // A failure while marking the step or shutting down is only logged; the
                    // timeout is still reported below.
                    RBMLog.log(monitorID + " exception while play back time out." + e.getMessage());
                }
                RBMLog.log(monitorID + "  Playback timed out for the monitor.");
                // Reported on every timed-out run, whether or not the forced shutdown happened,
                // and with the plain webDriver rather than the event-firing wrapper.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }
    
    /**
     * Reports whether the remote session still has an id. The wrapped driver is cast to
     * RemoteWebDriver, so a non-remote driver raises ClassCastException, which, like any other
     * exception here, is logged and yields false.
     */
    private boolean isSessionActive(){
    	boolean isActive = false;
        try{
            SessionId sessionID = ((RemoteWebDriver)driver.getWrappedDriver()).getSessionId();
            if(sessionID!=null){
            	isActive= true;
            }
            else{
            	isActive = false;
            }
        }
        catch (Exception e){
            RBMLog.log(monitorID+" Exception while checking Session is Active : "+e.getMessage());
            RBMLog.logError(monitorID+" Exception in isSessionActive() : "+Util.getStackTrace(e));
            isActive = false;
        }
        return isActive;
    }
}
