package com.calvodex.eum.chrome;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class ChromeRBMDriver {

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    public boolean isDynamicFrameIsOn = false;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    public String monitorID;
    private boolean isSeleniumScript;
    protected TransactionStep currentStep = null;
    /**
     * This value is passed to setDriverTimeoutForFrame for the duration of frame lookups only.
     */
    private long frameTimeOut = 10L;

    private String mainWindowHandle = "";
    public WebDriverBackedSelenium webDriverBackedSelenium;

    protected boolean playOn = true;

    /**
     * This is the minimum score a dynamic frame match must reach; it is compared with >= at lines
     * 246, 265 and 284.
     */
    public int dynamicFrameCriteria = 90;

    /**
     * Selenium scripts get their candidates from getSeleniumIntelligentPlayCandidates. Other
     * scripts look one up by action type through findValidCandidate. A null result means no
     * candidate located an element.
     */
    public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type, String typeVal, String displayName) {
        // When play is off, the step is skipped without being recorded.
        if (!playOn) return;
        StepAction action = null;
        try {
            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);
            }
            // The frame/window candidate is cleared because this step acts on an element, not on a
            // frame or window.
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                selectItem(identifier, value, type, typeVal, displayName, "");
            } else {
                // With no working candidate, the first available locator is still recorded on the
                // step, so the report shows what was attempted. Failure then goes to scriptStatus
                // instead of being thrown.
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("select_item", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setText test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setText(identifier, value, text, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                typeKeys(identifier, value, keys, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("type_keys", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * A password field is located and recorded under the "set_text" action, the same as plain
     * text. Unlike setTextInTestPlay, this method also updates the last action time.
     */
    public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
        if (!playOn) return;
        setLastActionTime();
        StepAction action = null;
        try {
            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setPassword(identifier, value, password, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void setFrameAbsoluteLocation(String frameLocation) {
        try {

            // The separator "#XPATH#" is matched literally. A string that starts with it, such as
            // "#XPATH#//div/iframe#XPATH#//iframe[2]", splits into "", "//div/iframe" and
            // "//iframe[2]". That leading empty entry is why line 178 skips blanks.
            List frameAbsoluteLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
            WebElement iframeElement = null;
            for (int i = 0; i < frameAbsoluteLocation.size (); i++) {
                if (frameAbsoluteLocation.get(i).toString().isEmpty()) continue;
                // A null result means no element matched this XPath, so the next XPath is tried.
                iframeElement = checkForElementPresence(By.xpath(frameAbsoluteLocation.get(i).toString()));
                // Only the first XPath that finds an element is used. The method returns right
                // after that one switch, so later XPaths are never tried.
                if (iframeElement != null) {
                    selectFrameByAbsoluteLocation(iframeElement);
                    return;
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + "  exception while setting the frame absolute location " + e.getMessage());
        }
    }

    public void selectFrameByAbsoluteLocation(WebElement frame) {
        try {
            log.log(Level.SEVERE, monitorID + " going to select the frame with abs location ");
            // Selenium switches into a frame relative to the current frame context, not the
            // top-level page.
            driver.switchTo().frame(frame);
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Looking for iframe with name " + e);
        }
    }

    /**
     * This list is static, so every instance of this class shares one pending list.
     * setFrameAbsLocation fills it and getFrameElementOnAbsPath empties it.
     */
    static List frameAbsLocation = new LinkedList();

    public void setFrameAbsLocation(String frameLocation) {
        try {
            // This replaces any pending location list that has not been consumed yet.
            frameAbsLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + "  exception while setting the frame absolute location " + e.getMessage());
        }
    }

    public List<WebElement> getFrameElementOnAbsPath() {
        List<WebElement> iframes = new ArrayList<WebElement>();
        try {
            for (int i = 0; i < frameAbsLocation.size(); i++) {
                if (!frameAbsLocation.get(i).toString().isEmpty())
                    iframes.addAll(driver.findElements(By.xpath(frameAbsLocation.get(i).toString())));
            }
            // The list is cleared on success and again at line 218 on failure. Each stored
            // location therefore feeds exactly one frame lookup.
            frameAbsLocation.clear();
        } catch (Exception e) {
            frameAbsLocation.clear();
            log.log(Level.SEVERE, monitorID + " exception while getting the webelement for abs frame xpath" + e.getMessage());
        }
        return iframes;
    }

    public void selectFrameInTestPlay(String id, String name, String src, String index) {
        if (!playOn) return;
        setLastActionTime();
        log.log(Level.SEVERE, monitorID + " is index available for the frame, check frame index " + index);
        StepAction action = null;
        try {
            // Only the first frame selection records this window handle. Later calls keep it.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
            }
            // The frame timeout applies to the lookups between here and line 316, where
            // setDriverMaxTimeOut is called.
            setDriverTimeoutForFrame(frameTimeOut);
            // Candidates are gathered in this order: iframe elements, then frame elements, then
            // any stored absolute-path matches. The index check at line 301 compares against the
            // size of this combined list.
            List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
            iframes.addAll(driver.findElements(By.xpath("//frame")));
            if (!frameAbsLocation.isEmpty()) {
                iframes.addAll(getFrameElementOnAbsPath());
            }
            boolean frameSelected = false;
            // A frame matches exactly, or by similarity score when dynamic frame matching is on
            if (id != null && !id.isEmpty() && !frameSelected) {
                log.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
                for (WebElement iframe : iframes) {
                    String iframeId = iframe.getAttribute("id");
                    log.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId);
                    if ((iframeId != null && iframeId.equals(id)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(iframeId,id) >= dynamicFrameCriteria)) {
                        action = new StepAction("set_frame_test_play", "id", id);
                        addToStep(action);
                        // Setting this flag is what lets selectFrameOrWindowInTestPlay stop before
                        // its second attempt.
                        setFrameOrWindowSuccess = true;
                        currentStep.setCandidate("id=" + id);
                        currentStep.setFWCandidate("frame");
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        log.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
                        break;
                    }
                }
            }
            if (!frameSelected && name != null && !name.isEmpty()) {
                log.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
                for (WebElement iframe : iframes) {
                    String frameName = iframe.getAttribute("name");
                    log.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + frameName);
                    if ((frameName != null && frameName.equals(name)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameName,name) >= dynamicFrameCriteria)) {
                        action = new StepAction("set_frame_test_play", "name", name);
                        addToStep(action);
                        setFrameOrWindowSuccess = true;
                        currentStep.setCandidate("name=" + name);
                        currentStep.setFWCandidate("frame");
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        log.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
                        break;
                    }
                }
            }
            if (!frameSelected && src != null && !src.isEmpty()) {
                log.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
                for (WebElement iframe : iframes) {
                    String frameSource = iframe.getAttribute("src");
                    log.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + frameSource);
                    // A src matches by suffix, not equality. A frame whose src ends in
                    // "/app/login.html" matches a recorded src of "login.html".
                    if ((frameSource != null && frameSource.endsWith(src)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource,src) >= dynamicFrameCriteria)) {
                        action = new StepAction("set_frame_test_play", "src", src);
                        addToStep(action);
                        setFrameOrWindowSuccess = true;
                        currentStep.setCandidate("src=" + src);
                        currentStep.setFWCandidate("frame");
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        log.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
                        break;
                    }
                }
            }
            if (!frameSelected && iframes != null && !index.isEmpty()) {
                // A non-numeric index throws NumberFormatException here. A null index fails
                // earlier, at the isEmpty call on line 298. Both land in the catch block below.
                int frameIndex = Integer.parseInt(index);
                action = new StepAction("set_frame_test_play", "index", index);
                // If the index is out of range, the step is still recorded, but no switch happens
                // and frameSelected stays false.
                if (iframes != null && iframes.size() > frameIndex) {
                    log.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + frameIndex);
                    setFrameOrWindowSuccess = true;
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setFWCandidate("frame");
                    currentStep.setIntelligentPlayCandidates("");
                    frameSelected = true;
                    driver.switchTo().frame(frameIndex);
                    log.log(Level.SEVERE, monitorID + " Setting by index= " + frameIndex + " Frame Success");
                } else {
                    addToStep(action);
                    log.log(Level.SEVERE, monitorID + " index is not available " + frameIndex);
                }
            }
            setDriverMaxTimeOut();
            // Failure is reported here only when this method is called on its own. Under
            // selectFrameOrWindowInTestPlay, the caller reports once, after both frame and window
            // have been tried.
            if (!frameSelected && !setFrameOrWindow) {
                // The label prefers name, then id, then src, then index, which differs from the
                // matching order above. For "name =login", the split on "=" gives the key "name "
                // (with a trailing space) and the value "login".
                String idvalue = (name != null && !name.isEmpty()) ? "name =" + name : (id != null && !id.isEmpty()) ? "id =" + id : (src != null && !src.isEmpty()) ? "src =" + src : "index =" + index;
                action = new StepAction("select_frame_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
                addToStep(action);
                currentStep.setCandidate(idvalue);
                scriptStatus.onException(new NoSuchFrameException("Unable to locate frame " + idvalue), driver);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
            // Exceptions are kept quiet during a combined frame-or-window selection. The caller
            // reports the failure after both attempts.
            if (!setFrameOrWindow) {
                scriptStatus.onException(e, driver);
            }
        }
    }

    public void selectWindowWithoutWaiting(String identifier, String value) {
        try {
            // The step is recorded before the window switch is attempted, so it appears in the
            // step even if the switch fails.
            StepAction action = new StepAction("select_window", identifier, value);
            addToStep(action);
            Set<String> windowHandles = driver.getWindowHandles();
            log.log(Level.SEVERE, monitorID + " goint to select window here =" + identifier + " ==- " + value + " getting Window Handles here " + windowHandles);
            // The locator passed to selectWindow has the form "identifier=value", for example
            // "name=main".
            webDriverBackedSelenium.selectWindow(identifier + "=" + value);
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception while selecting the frame without waiting");
            // Any failure, whatever its cause, is reported as a missing window. The original
            // exception's message is not included.
            scriptStatus.onException(new NoSuchWindowException("Unable to locate window  " + identifier + " =" + value), driver);
        }
    }

    /**
     * This flag is true once a combined frame-or-window selection has started. While it is true,
     * selectFrameInTestPlay does not report its own failures.
     */
    public Boolean setFrameOrWindow = false;
    Boolean setFrameOrWindowSuccess = false;

    /**
     * The reported identifier is the first non-blank of id, name, src and title, falling back to
     * index. Because trim is called on id, name, src and title, each must be non-null, or this
     * method throws before any attempt.
     */
    public void selectFrameOrWindowInTestPlay(String id, String name, String title, String index, String src, String frameWindowIdentifier) {
        setFrameOrWindow = true;
        String identifier = "", value = "";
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
        // Try the requested kind first, then the other kind
        for (int count = 0; count < 2; count++) {
            if (setFrameOrWindowSuccess) {
                break;
            }
            log.log(Level.SEVERE, monitorID + " goint to select  " + frameWindowIdentifier_local + " count is " + count + " and identifier is " + identifier + "==> " + value);
            if (frameWindowIdentifier_local.matches("window")) {
                frameWindowIdentifier_local = "frame";
                selectWindowInTestPlay(name, title, index);
            } else {
                frameWindowIdentifier_local = "window";
                selectFrameInTestPlay(id, name, src, index);
            }
        }
        try {
            if (!setFrameOrWindowSuccess) {
                log.log(Level.SEVERE, monitorID + " none of the frame or window presnet, going to throw exception with identifier " + identifier + "==> " + value);
                // The report uses the kind the caller asked for, not the kind that was tried last.
                StepAction action = new StepAction("select_" + frameWindowIdentifier + "_test_play", identifier, value);
                addToStep(action);
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate(frameWindowIdentifier);
                if (frameWindowIdentifier.equals("window")) {
                    scriptStatus.onException(new NoSuchWindowException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                } else {
                    scriptStatus.onException(new NoSuchFrameException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + "  exception while reporting the exception to sccript status  " + e.getMessage());
        }finally{
            // The success flag is reset even on failure, so the next combined selection starts at
            // false.
            setFrameOrWindowSuccess = false;
        }
    }

}
