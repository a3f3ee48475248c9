package com.calvodex.eum.chrome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ChromeRBMDriver {

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    public WebDriver webDriver;
    public EventFiringWebDriver driver;

    private ChromeStatus scriptStatus =new  ChromeStatus(this);


    public boolean isIgnoreModelDialog = Boolean.TRUE;
    public String monitorID;
    private boolean isScreenShotDc;

    protected TransactionStep currentStep = null;

    private boolean updateScriptInScreenShotDc = false;

    private boolean isIntelligentPlay = false;

    protected boolean playOn = true;

    private Stack<WebElement> shadowStack = new Stack<WebElement>();

    /**
     * Tries locators in a fixed order: id, name, link text, css, then each xpath. The first one
     * that is both present and visible becomes the candidate. During intelligent play outside
     * screenshot-update mode, that first hit is returned at once. Otherwise every visible locator
     * is also collected into a "#SEP#"-delimited list, e.g. "#SEP#id=login#SEP#name=user#SEP#".
     * Returns null when nothing visible is found or an unexpected exception escapes.
     */
    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link, boolean updateScriptInScreenShotDc) {
        try {

            Properties candidateProps = new Properties();
            boolean smartPlayCandidatePicked = false;

            // Starts with the separator, so each entry is both preceded and followed by "#SEP#".
            StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

            // An empty string skips that locator type entirely; each type's exception is caught on
            // its own, so one bad locator does not stop the later ones.
            if (id.length() > 0) {
                try {
                    By by = getIdentifier("id", id);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - id - "+ id + " : failed");
                    } else {
                        if (waitForElementVisibility(webElement)) {
                            smartPlayCandidatePicked = true;
                            candidateProps.put("identifier", "id");
                            candidateProps.put("value", id);
                            candidateProps.put("webelement", webElement);
                            if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                return candidateProps;
                            }
                            intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
                }


            }

            if (name.length() > 0) {
                try {
                    By by = getIdentifier("name", name);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - name - "+name + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        // Once an earlier locator has been picked, later locators only add to the
                        // candidate list and never replace the pick.
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "name");
                                candidateProps.put("value", name);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                // Todo check merging multiple elements to have same name
                                log.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
                            }
                        }
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
                }


            }
            if (link.length() > 0) {
                try {
                    By by = getIdentifier("linktext", link);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - linktext - "+link + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "linktext");
                                candidateProps.put("value", link);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                // TODO check merging multiple elements to have same text
                                log.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
                            }
                        }
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
                }
            }
            if (css.length() > 0) {
                try {
                    By by = getIdentifier("css", css);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - css - "+css + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "css");
                                candidateProps.put("value", css);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            }
                        }
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")" + e);
                }
            }

            if (xpath.length() > 0) {
                // Several xpaths arrive in one string joined by "#XPATH#"; empty pieces are
                // skipped.
                String[] xpaths = xpath.split("#XPATH#");
                StringBuffer intelligentXPath = new StringBuffer();
                HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
                for (String xPath : xpaths) {
                    if (xPath.length() > 0) {
                        if (xPath.indexOf("xpath=") != -1) {
                            // Drops everything up to and including the 6-character "xpath="
                            // prefix, e.g. "xpath=//div/a" becomes "//div/a".
                            xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
                        }
                        try {
                            By by = getIdentifier("xpath", xPath);
                            WebElement webElement = checkForElementPresence(by);
                            if (webElement == null) {
                                log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - xpath - "+xPath + " : failed");
                            } else {
                                boolean VisiblityStatus = waitForElementVisibility(webElement);
                                if (!smartPlayCandidatePicked) {
                                    if (VisiblityStatus) {
                                        smartPlayCandidatePicked = true;
                                        candidateProps.put("identifier", "xpath");
                                        candidateProps.put("value", xPath);
                                        candidateProps.put("webelement", webElement);
                                        if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                            return candidateProps;
                                        }
                                    } else {
                                        // Only xpaths whose first match is hidden but which match
                                        // more than one element are kept, along with their match
                                        // count, for an indexed retry.
                                        if (driver.findElements(by).size() > 1) {
                                            log.log(Level.SEVERE, monitorID + " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
                                            // proceed to find precise XPATH
                                            preciseXpaths.put(xPath, driver.findElements(by).size());
                                        }
                                    }
                                }
                                if (VisiblityStatus) {
                                    intelligentXPath.append(xPath).append("#XPATH#");
                                }
                            }
                        } catch (Exception e) {
                            log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")" + e);
                        }

                    }
                }
                // The indexed retry runs only if no locator of any type was picked, so replacing
                // candidateProps here discards nothing.
                if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
                    // proceed to find precise xpath with :nth element
                    candidateProps = findPreciseXPath(preciseXpaths);
                    if (candidateProps.containsKey("webelement")) {
                        smartPlayCandidatePicked = true;
                        // Visible indexed xpaths are added to this step's xpath list, and the
                        // helper key is removed so it does not leak into the returned properties.
                        if (candidateProps.containsKey("intelligentXPath")) {
                            intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
                            candidateProps.remove("intelligentXPath");
                        }
                        if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                            return candidateProps;
                        }
                    }
                }
                // All visible xpaths go out as a single "xpath=" entry whose value keeps the
                // "#XPATH#" joins.
                if (intelligentXPath.toString().length() > 0) {
                    intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
                }
            }
            if (!smartPlayCandidatePicked) {
                return null;
            }

            candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
            return candidateProps;

        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
            log.log(Level.SEVERE, monitorID + " ==> " + ChromeUtil.getStackTrace(e));
        }
        return null;
    }

    /**
     * For each xpath, tries the 2nd through n-th match, where n is the recorded count. For
     * example, a count of 3 tries "[2]" and "[3]". The first match skipped because it was the
     * hidden one. The loop stops at the first displayed index. The first displayed element overall
     * becomes the candidate. With several xpaths, which one wins follows HashMap order and is not
     * defined. The returned properties have no "webelement" key when nothing is displayed.
     */
    private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
        Properties candidateProps = new Properties();
        StringBuffer intelligentXPath = new StringBuffer();

        Set<String> set = xpaths.keySet();
        // get an iterator
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String xpath = it.next().toString();
            log.log(Level.SEVERE, monitorID + " Find Precise XPATH for " + xpath);
            int size = xpaths.get(xpath);
            for (int i = 1; i < size; i++) {
                String newXPath = xpath + "[" + (i + 1) + "]";
                By by = getIdentifier("xpath", newXPath);
                WebElement webElement = checkForElementPresence(by);
                if (webElement == null) {
                    log.log(Level.SEVERE, monitorID + " SmartPlayBack : findPreciseXPath - xpath - "+newXPath + " : failed");
                } else {
                    if (webElement.isDisplayed()) {
                        if (!candidateProps.containsKey("webelement")) {
                            candidateProps.put("identifier", "xpath");
                            candidateProps.put("value", newXPath);
                            candidateProps.put("webelement", webElement);
                        }
                        intelligentXPath.append(newXPath).append("#XPATH#");
                        break;
                    }
                }
            }
        }
        if (intelligentXPath.length() > 0) {
            candidateProps.put("intelligentXPath", intelligentXPath.toString());
        }

        return candidateProps;
    }

    private HashMap getChromeElementProperties(String locator, String value) {
        HashMap chromeElementsProps = new HashMap();
        return chromeElementsProps;
    }

    public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
        log.log(Level.SEVERE, monitorID + " Intelligent play took over for action \"" + action + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \"" + failedIdentifierValue + "\"");

        // The short driver timeout keeps each probe of a missing locator from waiting the full
        // timeout. The finally block always restores the long timeout and clears the
        // intelligent-play flag, even on an exception or early return.
        setDriverMiniTimeOut();

        Long intelligentPlayStartTime = System.currentTimeMillis();

        isIntelligentPlay = true;

        // If no better candidate is found, the action below is retried with the locator that
        // originally failed.
        String identifier = failedIdentifierType;
        String value = failedIdentifierValue;

        try {
            StepAction currentAction = scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);

            // Intelligent Play Back
            JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();
            log.log(Level.SEVERE, " intelligent play candidates are " + availableCandidates);
            if (availableCandidates != null) {
                // JSONObject.get throws when a key is absent. That ends intelligent play through
                // the catch below without running the action.
                Properties validCandidates = findValidCandidate(action, String.valueOf(availableCandidates.get("id")), String.valueOf(availableCandidates.get("name")), String.valueOf(availableCandidates.get("css")), String.valueOf(availableCandidates.get("xpath")), String.valueOf(availableCandidates.get("link")));

                if (validCandidates != null && validCandidates.get("webelement") != null) {
                    identifier = validCandidates.getProperty("identifier");
                    value = validCandidates.getProperty("value");

                    log.log(Level.SEVERE, monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);

                    Properties updateScriptProps = new Properties();
                    updateScriptProps.put("stepId", currentStep.getStepId().toString());
                    updateScriptProps.put("failedAction", action);
                    updateScriptProps.put("failedIdentifierType", failedIdentifierType);
                    updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
                    updateScriptProps.put(identifier, value);

                    // In screenshot-update mode, the candidate list stored with the script is
                    // rebuilt from the new element. If that yields nothing, it falls back to the
                    // candidates recorded earlier.
                    if (isScreenShotDc && updateScriptInScreenShotDc) {

                        // finding candidates for Script String
                        HashMap scriptIdentifiedCandidates = getChromeElementProperties(identifier, value);

                        // Newlines are stripped so each value fits on one line inside the "#SEP#"
                        // list.
                        String newId = scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "";
                        String newName = scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "";
                        String newLinkText = scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "";
                        String newCSS = scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "";
                        String newXpath = scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "";

                        Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);

                        if (validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) {

                            String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
                            updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
                        } else {
                            newId = String.valueOf(availableCandidates.get("id"));
                            newName = String.valueOf(availableCandidates.get("name"));
                            newLinkText = String.valueOf(availableCandidates.get("link"));
                            newCSS = String.valueOf(availableCandidates.get("css"));
                            newXpath = String.valueOf(availableCandidates.get("xpath"));

                            String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId, newName, newCSS, newXpath, newLinkText, null, null);
                            updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
                        }
                    }
                    // A script update is queued when running in screenshot-update mode, or when
                    // the working locator differs from the failed one. An identical locator is
                    // only logged.
                    if ((isScreenShotDc && updateScriptInScreenShotDc) || (!identifier.equals(failedIdentifierType) || !value.equals(failedIdentifierValue))) {
                        updateScriptPropsList.add(updateScriptProps);
                        updateScriptFromIntelligentPlay = true;
                    } else {
                        if (identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
                            log.log(Level.SEVERE, monitorID + " Intelligent play : failed Candidates and new candidates are same. No updation required.");
                        }
                    }
                }
            }

            String displayName = currentAction.getDisplayName();

            // Only the candidate search is timed. The replayed action below runs after this
            // measurement.
            currentStep.addIntelligentPlayTime((System.currentTimeMillis() - intelligentPlayStartTime));

            // Some actions are matched by substring, so names that contain "click_element",
            // "set_text" or "set_password" all dispatch here. An unrecognised action performs
            // nothing.
            if (action.indexOf("click_element") != -1) {
                clickElement(identifier, value, displayName, "");
            } else if (action.equals("double_click") || action.equals("doubleClick_element_test_play")) {
                doubleClickElement(identifier, value, displayName, "");
            } else if (action.equals("mouseOver")) {
                mouseOver(identifier, value, displayName, "");
            } else if (action.equals("showContextMenu")) {
                showContextMenu(identifier, value, displayName, "");
            } else if (action.equals("checkElement")) {
                checkElement(identifier, value, displayName, "");
            } else if (action.equals("uncheckElement")) {
                uncheckElement(identifier, value, displayName, "");
            } else if (action.equals("focus")) {
                focus(identifier, value, displayName, "");
            } else if (action.indexOf("set_text") != -1) {
                setText(identifier, value, currentAction.getValue(), displayName, "");
            } else if (action.indexOf("set_password") != -1) {
                setPassword(identifier, value, currentAction.getValue(), displayName, "");
            } else if (action.equals("typeKeys") || action.equals("type_keys_test_play")) {
                typeKeys(identifier, value, currentAction.getValue(), displayName, "");
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified in intelligent play - " + e);
            log.log(Level.SEVERE, monitorID + ChromeUtil.getStackTrace(e));
            return;
        } finally {
            isIntelligentPlay = false;
            setDriverMaxTimeOut();
        }
    }

    private boolean updateScriptFromIntelligentPlay = false;
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();

    public boolean isWaitForElementPresenceCheck = false;
    /**
     * Returns at once when not in play mode. A timeout that is not numeric throws
     * NumberFormatException before any waiting starts.
     */
    public void waitForElementPresence(String identifier, String value, String timeout) {
        if (!playOn) {
            log.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
            return;
        }
        isWaitForElementPresenceCheck = true;
        log.log(Level.SEVERE, monitorID + "going to wait for element to be present, element identifier " + identifier + " value " + value + " timeout " + timeout);
        By by = null;
        by = getIdentifier(identifier, value);
        int elementPresenceTimeout = Integer.parseInt(timeout);
        // Capped at 40 seconds, so a large script value cannot hold the run longer than that.
        if (elementPresenceTimeout > 40) {
            elementPresenceTimeout = 40;
        }
        try {
            WebDriverWait wait = new WebDriverWait(driver, elementPresenceTimeout);
            // While inside a shadow root, the element is looked up beneath the shadow host on top
            // of the stack instead of the whole document.
            if (shadowStack.isEmpty()) {
                wait.until(ExpectedConditions.presenceOfElementLocated(by));
            } else {
                wait.until(ExpectedConditions.presenceOfNestedElementLocatedBy(shadowStack.peek(), by));
            }
            log.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementPresence of element " + by + " is  :::::: " + e.getMessage());
        }
        isWaitForElementPresenceCheck = false;
    }

    /**
     * Reads the alert text before accepting it, because the text can no longer be read once the
     * alert is gone. With no alert open, returns an empty string and sets isIgnoreModelDialog.
     */
    public String getAlert() {
        String modalMsg="";
        try {
            modalMsg=driver.switchTo().alert().getText();
            driver.switchTo().alert().accept();
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " in get alert catch block ");
            isIgnoreModelDialog = true;
        }
        return modalMsg;
    }

    public void sendActionKeys(String key){
        try{
            Actions action = new Actions(driver);

            // The key must be a Keys constant name such as "TAB". Any other name throws
            // IllegalArgumentException, which is caught below. These two presses are only queued
            // here.
            action.sendKeys(Keys.valueOf(key)).sendKeys(Keys.valueOf(key));
            // Sends the two queued presses followed by Escape.
            action.sendKeys(Keys.ESCAPE).perform();
            // Keys.NULL releases any modifier keys still held down.
            action.sendKeys(Keys.NULL).perform();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    private Long previousLoadTime = -1L;

    public void getWaterFallChartData() {
        try {
            log.log(Level.SEVERE, monitorID + "  going to get the waterfallchart data ");
            // This only fires a page event and returns without waiting for the chart data. The
            // event name and detail fields must match whatever listens for them in the page.
            String dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('TriggerEventToHandleProcess', { detail : {"+"\teventToTriger : 'getWaterFallChart'," +
                    "\tapmdomains: '', headerName: '', headerValue : '' }}))";

            ((JavascriptExecutor) webDriver).executeScript(dispatchCustomEvent);
            log.log(Level.SEVERE, monitorID + "  CustomDomain Event for WaterFallChart data : intetiated ");
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception while calling the getWaterfallChartData " + e);
        }
    }
}
