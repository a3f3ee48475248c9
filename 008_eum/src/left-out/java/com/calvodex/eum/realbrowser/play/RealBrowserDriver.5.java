/*
 * Replays recorded browser-monitoring script actions (click, type, select, hover and so on)
 * through a Selenium WebDriver. Each action method returns at once when playOn is false. Otherwise
 * it starts think time, records a StepAction in the current step, or reuses scriptStatus's current
 * action during intelligent play, resolves the locator to a By, waits for the element and then
 * acts on it. Failures are logged and mostly handed to scriptStatus.onException.
 * startIntelligentPlay retries a failed action with a substitute locator taken from stored
 * candidates, queues script-update properties, and calls back into the action methods with
 * isIntelligentPlay set so they do not record a second StepAction. Several flags (clickViaJs,
 * isElementVisible, isSetPasswordByTypeKeys, retryAction) are one-shot switches that the action
 * methods reset after use.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {
    /**
     * When true, setPassword types through WebDriverBackedSelenium.typeKeys instead of sendKeys,
     * and it is set back to false after that single use.
     */
    private boolean isSetPasswordByTypeKeys = false;
    /**
     * Read by clickElement together with clickViaJs: a native click happens only when this is true
     * or the action asks for a retry. It starts false, so the first plain click goes through
     * JavaScript, which then sets it to true.
     */
    private boolean isElementVisible = false;
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;

    protected Actions actions;
    /**
     * Holds the current StepAction and receives every exception passed to onException; constructed
     * with this driver so it can call back into it.
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    /**
     * Forces the next clickElement to click through JavaScript; clickElement resets it to false
     * after a JavaScript click.
     */
    private boolean clickViaJs = false;
    /**
     * Prefixed to every log line so output from different monitors can be told apart.
     */
    public String monitorID = "0";

    /**
     * isTestPlayBack switches recorded action names to their "_test_play" forms. isScreenShotDc,
     * when updateScriptInScreenShotDc is also true, sends every action straight into
     * startIntelligentPlay.
     */
    private boolean isScreenShotDc, isTestPlayBack;

    /**
     * Set true once startIntelligentPlay adds at least one entry to updateScriptPropsList.
     */
    private boolean updateScriptFromIntelligentPlay = false;
    /**
     * Each entry holds stepId, failedAction, failedIdentifierType, failedIdentifierValue, the new
     * locator keyed by its type, and optionally intelligentPlayCandidates.
     */
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
    private boolean updateScriptInScreenShotDc = false;

    /**
     * Step that addToStep fills. startIntelligentPlay reads its step id and adds time to it, so it
     * must be set before intelligent play runs.
     */
    protected TransactionStep currentStep = null;


    protected boolean playOn = true;

    /**
     * Used only by clearSelection so that its self-retry reuses the current StepAction instead of
     * adding a new one.
     */
    private boolean retryAction = false;
    /**
     * True only while startIntelligentPlay re-runs an action. In that state the action methods
     * take scriptStatus.getCurrentAction() and skip both recording and redirecting.
     */
    private boolean isIntelligentPlay = false;
    /**
     * The select type and value from the latest selectItem call, kept so intelligent play can
     * repeat the same selection with a new locator.
     */
    private String intelligentPlayItemType = "";
    private String intelligentPlayItemValue = "";



    /**
     * Maps a recorded identifier type to a Selenium By. It returns null when play is off, when the
     * type is not one of the six handled names, or when building the By throws; a null identifier
     * makes equals throw, which is caught and also yields null.
     */
    public By getIdentifier(String identifier, String value) {
        if (!playOn) {
            return null;
        }
        try {
            By by = null;
            if (identifier.equals("id")) {
                by = By.id(value);
            } else if (identifier.equals("name")) {
                by = By.name(value);
            } else if (identifier.equals("css")) {
                by = By.cssSelector(value);
            } else if (identifier.equals("linktext")) {
                by = By.linkText(value);
            } else if (identifier.equals("partiallinktext")) {
                by = By.partialLinkText(value);
            } else if (identifier.equals("xpath")) {
                by = By.xpath(value);
            }
            return by;
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getIdentifier "+ identifier + "="+ value + " is  :::::: " + getExceptionMessage(e));
            return null;
        }
    }

    /**
     * Builds the "type=value" locator string that WebDriverBackedSelenium expects. For example,
     * ("linktext", "Home") becomes "link=Home". Any other type, such as "partiallinktext", returns
     * the locator unchanged, and unlike getIdentifier this does not check playOn.
     */
    public String getLocator(final String locatorType, String locator) {

        try {
            if(locatorType.equals("id")){
                locator = "id=" + locator;
            }else if(locatorType.equals("name")){
                locator = "name=" + locator;
            }else if(locatorType.equals("linktext")){
                locator = "link=" + locator;
            }else if(locatorType.equals("css")){
                locator = "css=" + locator;
            }else if(locatorType.equals("xpath")){
                locator = "xpath=" + locator;
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getLocator "+ locatorType+ "="+ locator + " is  :::::: " + getExceptionMessage(e));
        }
        return locator;

    }


    /**
     * Highlights an element by switching its background to red and back three times. The original
     * colour is read first with getCssValue so it can be restored; six changes at 20 ms each add
     * up to about 120 ms of sleeping.
     */
    public static void flash(WebElement element, WebDriver driver) {
        JavascriptExecutor js = ((JavascriptExecutor) driver);
        String bgcolor = element.getCssValue("backgroundColor");

        for (int i = 0; i < 3; i++) {
            changeColor("rgb(200,0,0)", element, js);
            changeColor(bgcolor, element, js);
        }
    }

    /**
     * Sets the inline background colour through JavaScript, with the colour placed inside single
     * quotes in the script text. The 20 ms pause makes each change visible, and an interrupt only
     * shortens that pause.
     */
    public static void changeColor(String color, WebElement element,
                                   JavascriptExecutor js) {
        js.executeScript("arguments[0].style.backgroundColor = '" + color + "'",
                element);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {

        }
    }



    /**
     * Retries a failed action with a locator chosen from the candidates stored on the current
     * action. If none is valid, it retries with the failed locator itself. It then dispatches on
     * the plain action names listed below; any other name, including the "_test_play" forms, runs
     * no action.
     */
    public void startIntelligentPlay(String action,
                                     String failedIdentifierType, String failedIdentifierValue) {

        RBMLog.log(monitorID + " Intelligent play took over for action \"" + action + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \"" + failedIdentifierValue + "\"");

        // Short driver timeout so probing many candidates fails fast; the finally block restores
        // the long timeout.
        setDriverMiniTimeOut();
        Long intelligentPlayStartTime = System.currentTimeMillis();
        isIntelligentPlay = true;
        // Defaults to the failed locator, so when no candidate resolves to an element the action
        // is simply retried as before.
        String identifier = failedIdentifierType, value = failedIdentifierValue;

        try {
            StepAction currentAction = scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);

            // Expected to carry id, name, css, xpath and link keys. getString throws for a missing
            // key, which the catch below passes to onException.
            JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();
            if (availableCandidates != null) {
                Properties validCandidates = findValidCandidate(action,
                        availableCandidates.getString("id"), availableCandidates.getString("name"), availableCandidates.getString("css"), availableCandidates.getString("xpath"), availableCandidates.getString("link"));
                // A "webelement" entry means findValidCandidate actually located an element with
                // that identifier and value.
                if (validCandidates != null && validCandidates.get("webelement") != null) {

                    identifier = validCandidates.getProperty("identifier");
                    value = validCandidates.getProperty("value");
                    RBMLog.log(monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);
                    Properties updateScriptProps = new Properties();
                    updateScriptProps.put("stepId", currentStep.getStepId().toString());
                    updateScriptProps.put("failedAction", action);
                    updateScriptProps.put("failedIdentifierType", failedIdentifierType);
                    updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
                    // Stores the new locator under its own type, for example "css" -> "#login",
                    // next to the failed one.
                    updateScriptProps.put(identifier, value);

                    // In screenshot update mode, reads the live element's properties from the
                    // browser and validates them to build a fresh candidate list for the script.
                    if (isScreenShotDc && updateScriptInScreenShotDc) {

                        HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

                        // Newlines are removed from every property before validation; a missing
                        // property becomes an empty string.
                        String newId = scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "";
                        String newName = scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "";
                        String newLinkText = scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "";
                        String newCSS = scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "";
                        String newXpath = scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "";


                        Properties validCandidateProps = findValidCandidate(action,
                                newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);

                        // Uses the validated list when it is non-empty. Otherwise it falls back to
                        // the stored candidates, reformatted the same way.
                        if (validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) {
                            String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
                            updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
                        } else {
                            newId = availableCandidates.getString("id");
                            newName = availableCandidates.getString("name");
                            newLinkText = availableCandidates.getString("link");
                            newCSS = availableCandidates.getString("css");
                            newXpath = availableCandidates.getString("xpath");
                            String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId, newName, newCSS, newXpath, newLinkText, null, null);
                            updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
                        }
                    }

                    // Queues the update in update mode or whenever the locator changed. For
                    // example, failed id=login and found css=#login is queued, while finding
                    // id=login again outside update mode is only logged.
                    if ((isScreenShotDc && updateScriptInScreenShotDc) || !identifier.equals(failedIdentifierType) || !value.equals(failedIdentifierValue)) {
                        updateScriptPropsList.add(updateScriptProps);
                        updateScriptFromIntelligentPlay = true;
                    } else if (identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
                        RBMLog.log(monitorID + " Intelligent play : failed Candidates and new candidates are same. No updation required.");
                    }

                }
            }

            String displayName = currentAction.getDisplayName();
            // Adds the candidate search time to the step before the action is replayed, so the
            // replay itself is not counted as intelligent-play time.
            currentStep.addIntelligentPlayTime(System.currentTimeMillis() - intelligentPlayStartTime);
            if (action.equals("click_element")) {
                clickElement(identifier, value, displayName, "");
            } else if (action.equals("double_click")) {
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
            } else if (action.equals("set_text")) {
                setText(identifier, value, currentAction.getValue(), displayName, "");
            } else if (action.equals("set_password")) {
                setPassword(identifier, value, currentAction.getValue(), displayName, "");
            } else if (action.equals("select_item")) {
                // Select candidates carry no option data, so the type and value saved by the
                // earlier selectItem call are reused.
                selectItem(identifier, value, intelligentPlayItemType, intelligentPlayItemValue, displayName, "");
            }

        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified in intelligent play - " + e.getMessage());
            RBMLog.logError(monitorID + Util.getStackTrace(e));
            // Exceptions raised by the candidate search reach onException here; the action methods
            // report their own failures themselves.
            scriptStatus.onException(e, driver);
        } finally {
            // Runs even after an exception, so later actions never see the intelligent-play flag
            // or the short timeout.
            isIntelligentPlay = false;
            setDriverMaxTimeOut();
        }
    }


    /**
     * Waits up to 5 seconds for the element to become invisible or absent. A timeout is only
     * logged and not passed to scriptStatus, so an element that stays visible does not fail the
     * step.
     */
    public void waitForElementToDisappear(String identifier, String value) {
        By by = null;
        try {
            RBMLog.log(monitorID + " WaitForElementToDisappear of " + identifier + "="+ value);
            if (!playOn) {
                RBMLog.log(monitorID + " not in play mode");
                return;
            }
            // Think time starts only once play mode is confirmed; the early return above skips it.
            beginThinkTime();
            by = getIdentifier(identifier, value);

            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            addToStep(action);
            action.setBy(by);

            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(5));
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while waitForElementToDisappear of "+ String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + e.getMessage());
        }
    }

    /**
     * Clicks the located element, natively or through JavaScript, after waiting for presence,
     * visibility and clickability.
     */
    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {

        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();


        StepAction action = null;
        By by = null;
        try {

            // A normal call records a new action; a call made from intelligent play reuses the
            // action already recorded for this click.
            if(!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "click_element_test_play" : "click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }

                addToStep(action);

                // In screenshot update mode the action is recorded and then handed to
                // startIntelligentPlay, which calls back here with isIntelligentPlay set. The
                // return prevents a second click.
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                action = scriptStatus.getCurrentAction();
            }

            by = getIdentifier(identifier, value);
            action.setBy(by);

            WebElement element = null;
            // If the element never appears, nothing is clicked and no exception is raised, so
            // setPreviousAction still runs.
            if(waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                waitForElementToBeClickable(by);

                // Trace: with clickViaJs false, isElementVisible false and no retry, the click
                // goes through JavaScript, which then sets isElementVisible to true so the next
                // click is native. With clickViaJs true, the click always goes through JavaScript.
                if (!clickViaJs && (isElementVisible || action.isRetryRequired())) {
                    element.click();
                    RBMLog.log(monitorID + " clickElement - " + identifier + " - " + value + " : Success");
                } else {
                    JavascriptExecutor executor = (JavascriptExecutor) driver;
                    executor.executeScript("arguments[0].click();", element);
                    RBMLog.log(monitorID + " proceeding click with JavaScript - " + identifier +" - "+ value + " : Success  clickViaJs "+ clickViaJs+ " isElement Visible " + isElementVisible);
                    clickViaJs = false;
                    isElementVisible = true;
                }
            }
            // Reached only when no exception occurred; the catch path skips it.
            setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while clickElement of " + String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Compiles the element's type attribute as a case-insensitive pattern and searches for it
     * inside "file". So "FILE" or "file" gives true, and "text" gives false.
     */
    public boolean checkFileType(WebElement element) {
        String elementType = element.getAttribute("type");
        Pattern pattern = Pattern.compile(elementType, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher("file");
        if (matcher.find()) {
            return true;
        }
        return false;

    }
    /**
     * Types text into the element, replacing its content, unless it is a file input.
     */
    public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates){

        if (!playOn) {
            return;
        }

        beginThinkTime();
        // Boolean.getBoolean reads the system property isAPM. When it is "true", the text is
        // passed through RealBrowserUtil.checkFunction before typing.
        if (Boolean.getBoolean("isAPM")) {
            RBMLog.log(monitorID + " setText - " + identifier + " - " + text);
            text = RealBrowserUtil.checkFunction(text);
            RBMLog.log(monitorID + " setText - " + identifier + " - " + text + " : Success");

        }


        StepAction action = null;
        try {

            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "set_text_test_play" : "set_text";
                action = new StepAction(actionName, identifier, value, text);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                action = scriptStatus.getCurrentAction();
            }
            By by = getIdentifier(identifier, value);
            action.setBy(by);

            WebElement element = null;
            if(waitForElementPresence(by)){
                element = driver.findElement(by);
                waitForElementVisibility(by);
                // File inputs are left untouched and only logged.
                if (!checkFileType(element)){
                    // clear() is followed by Ctrl+A so any content left behind is selected and
                    // replaced by the typed text. TAB moves focus away, and fireEvent dispatches
                    // "change" so page handlers run.
                    element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                    element.sendKeys(text);
                    element.sendKeys(Keys.TAB);
                    fireEvent(identifier,value,"change" , displayName);
                    RBMLog.log(monitorID + " setText - " + identifier + " - " + value + " : Success");
                } else {
                    RBMLog.log(monitorID + " setText - " + identifier + " - " + value + " : its file type so cant enter the value");

                }
            }
            setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while setText of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Types a stored password into the element. The password arrives encrypted and is decrypted
     * only at the moment it is typed.
     */
    public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {

        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction action = null;
        try {

            if(!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "set_password_test_play" : "set_password";
                action = new StepAction(actionName, identifier, value, password);
                action.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }

                addToStep(action);

                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                action = scriptStatus.getCurrentAction();
            }
            By by = getIdentifier(identifier, value);
            action.setBy(by);

            // AES Encrypter used to turn the stored password argument back into plain text for
            // typing.
            Encrypter encrypter = new Encrypter("AES", "<ENCRYPTION_KEY>");

            WebElement element = null;
            if(waitForElementPresence(by)){
                // The sendKeys path mirrors setText. The typeKeys path addresses the field with a
                // Selenium locator string from getLocator, sends no TAB or change event, and
                // clears its one-shot flag.
                if (!isSetPasswordByTypeKeys) {
                    element = driver.findElement(by);
                    waitForElementVisibility(by);
                    element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL,"a"));
                    element.sendKeys(encrypter.decrypt(password));
                    element.sendKeys(Keys.TAB);
                    fireEvent(identifier,value,"change",displayName);
                    RBMLog.log(monitorID + " setText - " + identifier + " - " + value + " : Success");

                } else {
                    webDriverBackedSelenium.typeKeys(getLocator(identifier, value), encrypter.decrypt(password));
                    RBMLog.log(monitorID + " using typeKeys for password field ");
                    isSetPasswordByTypeKeys = false;
                }
            }
            setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while setPassword of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Chooses an option in a select element. Type "index" parses typeVal as an int, so "2" selects
     * the third option; "value" matches the option's value attribute; "text" matches its visible
     * text; any other type selects nothing.
     */
    public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {

        if(!playOn){
            return;
        }

        beginThinkTime();
        StepAction action = null;
        try {

            if(!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "select_item_test_play" : "select_item";
                // Saved before anything else so startIntelligentPlay can repeat the same selection
                // with a substitute locator.
                intelligentPlayItemType = type;
                intelligentPlayItemValue = typeVal;
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);

                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }

            } else {
                action = scriptStatus.getCurrentAction();
            }

            By by = getIdentifier(identifier, value);
            action.setBy(by);

            WebElement element = null;

            if(waitForElementPresence(by)){
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if (type.equals("index")) {
                    // A non-numeric typeVal throws NumberFormatException, which the catch passes
                    // to onException.
                    int index = Integer.parseInt(typeVal);
                    new Select(element).selectByIndex(index);
                } else if (type.equals("value")) {
                    new Select(element).selectByValue(typeVal);
                } else if (type.equals("text")) {
                    new Select(element).selectByVisibleText(typeVal);
                }
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Deselects every option of a multi-select element. Selenium's Select.deselectAll throws for
     * single selects, and that exception goes to onException.
     */
    public void clearSelection(String identifier, String value, String displayName) {

        if (!playOn) {
            return;
        }


        beginThinkTime();
        StepAction action = null;
        try {

            // On a self-retry this path clears the flag and reuses the current action, so one
            // StepAction covers every attempt.
            if(!retryAction) {
                action = new StepAction("clear_selection", identifier, value);
                action.setDisplayName(displayName);
                addToStep(action);
            } else {
                retryAction = false;
                action = scriptStatus.getCurrentAction();
            }

            By by = getIdentifier(identifier, value);
            action.setBy(by);

            WebElement element = null;

            if(waitForElementPresence(by)){

                element = driver.findElement(by);

                waitForElementVisibility(by);
                new Select(element).deselectAll();
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        } finally {
            // After each attempt, success or failure, the method calls itself again for as long as
            // the current action reports that a retry is required.
            if(scriptStatus.getCurrentAction().isRetryRequired()) {
                retryAction = true;
                clearSelection(identifier, value, displayName);
            }
        }
    }

    /**
     * Double-clicks the located element through the shared Actions builder.
     */
    public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        StepAction stepAction = null;
        try {
            if(!isIntelligentPlay){
                String actionName = isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
                stepAction = new StepAction(actionName, identifier, value);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }
            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);

            WebElement element = null;
            if(waitForElementPresence(by)){
                element = driver.findElement(by);
                waitForElementVisibility(by);
                // doubleClick only queues the gesture on the Actions builder; perform() sends it
                // to the browser.
                actions.doubleClick(element);
                actions.perform();
            }
            RBMLog.log(monitorID + " doubleClickElement - " + identifier + " - " + value + " : Success");
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while doubleClick of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }

    }


    /**
     * Moves the pointer over the located element. Unlike the other actions, its exceptions are
     * only logged and not passed to scriptStatus.onException.
     */
    public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates) {

        if (!playOn) {
            return;
        }

        setLastActionTime();
        beginThinkTime();
        StepAction stepAction = null;
        try {

            if(!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "mouse_over_test_play" : "mouseOver";
                stepAction = new StepAction(actionName, identifier, value);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }

                addToStep(stepAction);

                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);

            WebElement element = null;
            if(waitForElementPresence(by)){
                element = driver.findElement(by);
                waitForElementVisibility(by);

                // build().perform() sends the move at once, so hover menus open before the next
                // action looks for their items.
                actions.moveToElement(element).build().perform();
            }
            RBMLog.log(monitorID + " mouseOver - " + identifier + " - " + value + " : Success");
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while mouseOver of " + identifier + "=" + value + " is " + e + " :::::: " + getExceptionMessage(e));
        }

    }

}
