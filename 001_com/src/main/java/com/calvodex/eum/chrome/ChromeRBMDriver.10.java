package com.calvodex.eum.chrome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

/**
 * Replays recorded browser steps through an EventFiringWebDriver. Each action is recorded on
 * currentStep along with the locator it used. Failures are reported to scriptStatus instead of
 * propagating to the caller.
 */
public class ChromeRBMDriver {

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    public boolean isDynamicFrameIsOn = false;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    public String monitorID;
    private boolean isSeleniumScript;
    protected TransactionStep currentStep = null;
 
    private String mainWindowHandle = "";
    
    protected boolean playOn = true;
    
    /**
     * This is the minimum getMatchedDyanmicFrame score for a src to count as a dynamic match. It
     * applies only when isDynamicFrameIsOn is true.
     */
    public int dynamicFrameCriteria = 90;

    /**
     * Static, so recorded absolute frame paths are shared by every driver instance in the JVM.
     */
    static List frameAbsLocation = new LinkedList<>();

    public void selectFrameBySrc(String frameSrc) {
        // When playOn is false, the call returns without recording an action.
        if (!playOn) {
            return;
        }
        setLastActionTime();
        beginThinkTime();
        try {
            log.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frameSrc);

            // The action is added to the step before the search, so it appears in the step even if
            // no frame is selected.
            StepAction action = new StepAction("select_frame", "src", frameSrc);
            addToStep(action);

            // The first window seen when a frame is selected becomes the main window. closeWindow
            // later compares against it and returns to it. Until then it stays empty.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
            }

            List<WebElement> iframes = null;
            if (isIframePresent("iframe")) {
                iframes = driver.findElements(By.xpath("//iframe"));

            }
            if (isIframePresent("<frame")) {
                if (iframes != null) {
                    iframes.addAll(driver.findElements(By.xpath("//frame")));
                } else {
                    iframes = driver.findElements(By.xpath("//frame"));
                }
            }
            // Once any absolute frame path is recorded, the elements it resolves to are appended
            // as further candidates after the xpath search.
            if (!frameAbsLocation.isEmpty()) {
                log.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by src ");
                iframes.addAll(getFrameElementOnAbsPath());
            }
            for (WebElement iframe : iframes) {
                String frameSource = iframe.getAttribute("src");
                // Frames with no src or a blank src can never match, so they are skipped.
                if (frameSource == null || frameSource.trim().isEmpty()) {
                    continue;
                }
                // && binds tighter than ||, so the dynamic score is computed only when
                // isDynamicFrameIsOn. A plain match is a suffix match, so a recorded src may be
                // only the trailing part of the full URL. The first matching element wins, checked
                // in this order: iframes, then frames, then elements from absolute paths.
                if (frameSource.endsWith(frameSrc)
                        || isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource, frameSrc) >= dynamicFrameCriteria) {
                    driver.switchTo().frame(iframe);
                    log.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
                    // The driver is left inside the matched frame. If nothing matches, the loop
                    // ends without reporting an error and the browsing context is unchanged.
                    return;
                }

            }

        } catch (Exception ex) {
            log.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is " + ex + " :::::: " + ex.getMessage());
            // An exception with a null message is replaced, so the reported failure always carries
            // text.
            if (ex.getMessage() != null) {
                scriptStatus.onException(ex, driver);
            } else {
                scriptStatus.onException(new Exception("unable to locate frame"), driver);
            }
        }

    }

    public void closeWindow() {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            // The step records the close before any window is touched, so an exception while
            // switching still leaves it in the step.
            StepAction action = new StepAction("close_window", "", "");
            addToStep(action);

            String current_handle = driver.getWindowHandle();
            // If the current window is not the main one, the current window itself is closed.
            if (current_handle.equals(mainWindowHandle)) {

                // closes the last opened window that is not the main one
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();
                String handle;
                while (it.hasNext()) {

                    handle = it.next();
                    // Only the final handle in the set's iteration order is considered. If that
                    // handle is the main window, nothing is closed.
                    if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
                        driver.switchTo().window(handle);
                        log.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());

                        // The title is read and recorded before close(), because the window cannot
                        // be queried once it is closed.
                        currentStep.setCandidate("title=" + driver.getTitle());
                        currentStep.setFWCandidate("");
                        currentStep.setIntelligentPlayCandidates("");

                        driver.close();

                        break;
                    }
                }
            } else {
                log.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
                currentStep.setCandidate("title=" + driver.getTitle());
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");

                driver.close();
            }
            // Focus always goes back to the main window, because the handle of the closed window
            // is no longer usable.
            driver.switchTo().window(mainWindowHandle);
        } catch (Exception ex) {
            log.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());

            scriptStatus.onException(ex, driver);
        }
    }

    // Splits the string on spaces outside double quotes; \" keeps a literal quote.
    private static ArrayList<String> getStrings(String string) {
        // Example: a "b c" d gives [a, b c, d]. When the flag is true, a space ends the token;
        // when false, spaces stay inside it. A closing quote does not end the token, so "b c"d
        // gives "b cd". A backslash not followed by a quote is kept as a character. Tokens are
        // trimmed, so spaces at the ends of a quoted phrase are lost. Empty input gives an empty
        // list.
        char[] arr = string.toCharArray();

        boolean opendoublequotes = Boolean.TRUE;
        String temp = "";
        ArrayList<String> list = new ArrayList();
        char tempchar;
        for (int k = 0; k < arr.length; k++) {

            char c = arr[k];
            if (c == '\\' && k + 1 < arr.length) {
                tempchar = arr[(k + 1)];
               
                if (tempchar == '"') {
                    temp = temp + String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            if (c != '"' && c != ' ') {
                temp = temp + String.valueOf(c);
            }
           
            if (c == '"') {
                // An opening quote ends any token built so far, so x"y z" gives [x, y z].
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE;
                    if (!temp.trim().equals("")) {
                      
                        list.add(temp.trim());
                        temp = "";
                    }
                } else {
                    opendoublequotes = Boolean.TRUE;
                }
            } else if (c == ' ') {
                if (opendoublequotes) {
                    if (!temp.trim().equals("")) {
                      
                        list.add(temp.trim());
                        temp = "";
                    }
                }
              
                // The space is appended even outside quotes so that a quoted phrase keeps its
                // inner spaces. Outside quotes it only ever leads the next token and is trimmed
                // away.
                temp = temp + String.valueOf(c);
            }
        }
       
        if (!temp.trim().equals("")) {
            list.add(temp.trim());
            temp = "";
        }
        return list;
    }

    /**
     * Picks a single locator by fixed priority: id, name, css, link, title, index, and xpath last,
     * regardless of parameter order. Blank or whitespace-only values are skipped. If all are
     * blank, the result is an empty Properties, so callers build "null=null". Null is returned
     * only when an exception occurs.
     */
    private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link, String title, String index) {
        try {
            Properties firstAvailableCandidate = new Properties();
            if (id != null && id.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "id");
                firstAvailableCandidate.put("value", id);
                return firstAvailableCandidate;
            } else if (name != null && name.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "name");
                firstAvailableCandidate.put("value", name);
                return firstAvailableCandidate;
            } else if (css != null && css.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "css");
                firstAvailableCandidate.put("value", css);
                return firstAvailableCandidate;
            } else if (link != null && link.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "linktext");
                firstAvailableCandidate.put("value", link);
                return firstAvailableCandidate;
            } else if (title != null && title.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "title");
                firstAvailableCandidate.put("value", title);
                return firstAvailableCandidate;
            } else if (index != null && index.trim().length() > 0) {

                firstAvailableCandidate.put("identifier", "index");
                firstAvailableCandidate.put("value", index);
                return firstAvailableCandidate;
            } else if (xpath != null && xpath.trim().length() > 0) {
                // The xpath argument may hold several xpaths joined by #XPATH#, and the first
                // non-blank one is used. Example: "#XPATH#//a[1]" splits into ["", "//a[1]"] and
                // yields //a[1].
                String[] xpaths = xpath.split("#XPATH#");
                for (String availableXpath : xpaths) {
                    if (availableXpath.trim().length() > 0) {

                        firstAvailableCandidate.put("identifier", "xpath");
                        firstAvailableCandidate.put("value", availableXpath);
                        return firstAvailableCandidate;
                    }
                }

            }
            return firstAvailableCandidate;

        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
            log.log(Level.SEVERE, ChromeUtil.getStackTrace(e));
        }

        return null;
    }

    public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {

        StepAction action = null;
        action = new StepAction(actionName, identifier, value);
        action.setDisplayName(displayName);
        addToStep(action);
    }

    /**
     * Builds "#SEP#key=value#SEP#..." for every non-empty locator. Example: id=q and css=input.x
     * give "#SEP#id=q#SEP#css=input.x#SEP#". With nothing set, the result is just "#SEP#". The key
     * order differs from getFirstAvailableCandidate. isEmpty is used without trim, so
     * whitespace-only values are included here. xpath is appended whole, including any #XPATH#
     * joins.
     */
    private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link, String title, String index) {

        StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
        try {

            if (id != null && !id.isEmpty()) {
                intelligentPlayCandidates.append("id").append("=").append(id).append("#SEP#");

            }
            if (name != null && !name.isEmpty()) {
                intelligentPlayCandidates.append("name").append("=").append(name).append("#SEP#");
            }
            if (link != null && !link.isEmpty()) {
                intelligentPlayCandidates.append("linktext").append("=").append(link).append("#SEP#");
            }
            if (css != null && !css.isEmpty()) {
                intelligentPlayCandidates.append("css").append("=").append(css).append("#SEP#");
            }
            if (xpath != null && !xpath.isEmpty()) {
                intelligentPlayCandidates.append("xpath").append("=").append(xpath).append("#SEP#");
            }
            if (title != null && !title.isEmpty()) {
                intelligentPlayCandidates.append("title").append("=").append(title).append("#SEP#");
            }
            if (index != null && !index.isEmpty()) {
                intelligentPlayCandidates.append("index").append("=").append(index).append("#SEP#");
            }

        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
            log.log(Level.SEVERE, ChromeUtil.getStackTrace(e));
        }

        return intelligentPlayCandidates.toString();
    }

    /**
     * The shared pattern for the TestPlay actions: Selenium scripts use
     * getSeleniumIntelligentPlayCandidates, and others use findValidCandidate keyed by the action
     * name. Either way, the chosen locator is written to currentStep before acting, so a failure
     * inside the action is reported against it. currentStep must be non-null.
     */
    public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {

            Properties candidateProps = null;
            if(isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                clickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                // The action is added here only on failure, so the step shows what was attempted
                // even though no element was found.
                setActionInTestPlay("click_element", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }
    
    public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                doubleClickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("click_element", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }
    public int moverseqno = 0;
    public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        // Set before the lookup, so it holds the seqNo of the latest mouse over even when that
        // lookup fails.
        moverseqno = seqNo;
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                mouseOver(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        } finally {
            removeFromStep(action);
        }

    }

    public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                showContextMenu(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("context_menu", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }

    public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                checkElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("check_element", displayName, identifier, value);
                log.log(Level.SEVERE, monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }

    public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                uncheckElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                log.log(Level.SEVERE, monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }

    public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        try {

            Properties candidateProps = null;
            if (isSeleniumScript) {
                candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
            } else {
                candidateProps = findValidCandidate("focus", id, name, css, xpath, link);
            }
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

                focus(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");

                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                log.log(Level.SEVERE, monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }

    }

    
}
