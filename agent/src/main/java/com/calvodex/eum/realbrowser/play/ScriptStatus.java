/*
 * Times each scripted browser action and turns any exception the driver reports into a failure
 * record on the current transaction step. The owning RealBrowserDriver sets currentStep and
 * currentAction before an action runs, and the before/after hooks then call start and end on that
 * action. onException filters out errors that playback can survive, tries recovery such as a
 * JavaScript click, a retry or intelligent play, and otherwise sets an availability code and error
 * variables on the step. It then saves a screenshot and shuts the driver down. takeScreenShot and
 * performClickVisJS are public helpers built on the same step and driver state.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.chrome.StepAction;
import com.calvodex.eum.chrome.TransactionStep;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.MoveTargetOutOfBoundsException;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.WebDriverEventListener;

/**
 * Implements every WebDriverEventListener hook, but only the timing hooks and onException do any
 * work. The empty ones exist only to satisfy the interface.
 */
public class ScriptStatus implements WebDriverEventListener {
    /**
     * Owning driver, shared in both directions. It is read for monitorID, locId, collectionTime,
     * currentStatus and the screenshot flag, and written through doFurtherCheck, currentStep and
     * shutDown.
     */
    RealBrowserDriver realBrowserDriver = null;

    /**
     * Package-private, so only classes in the play package can build a listener bound to a driver.
     */
    ScriptStatus(RealBrowserDriver rbd) {
        this.realBrowserDriver = rbd;
    }

    /**
     * Refresh is not timed: neither refresh hook touches currentAction.
     */
    public void afterNavigateRefresh(WebDriver driver) {
    }

    public void beforeNavigateRefresh(WebDriver driver) {
    }

    /**
     * Step that onException marks unavailable and fills with error variables. It is replaced with
     * a placeholder step when the browser instance cannot be created.
     */
    private TransactionStep currentStep = null;
    /**
     * Text of the last unexpected alert, kept across calls. It is used in the element variable of
     * the modal-dialog error.
     */
    private String modalError = "";

    /**
     * Must be called before any exception is handled, because onException and takeScreenShot
     * dereference currentStep without a null check on most paths.
     */
    public void setCurrentStep(TransactionStep step) {
        currentStep = step;
    }

    /**
     * Action now being played. Every start/end hook below calls it without a null check, so it
     * must be set before the driver fires any timed event.
     */
    private StepAction currentAction = null;

    public void setCurrentAction(StepAction action) {
        currentAction = action;
    }

    /**
     * Lets the driver read back the action this listener is timing and classifying.
     */
    public StepAction getCurrentAction() {
        return currentAction;
    }

    /**
     * Alert accept and dismiss are not timed; alert failures reach onException as
     * UnhandledAlertException or NoAlertPresentException instead.
     */
    public void beforeAlertAccept(WebDriver webdriver) {

    }

    public void afterAlertAccept(WebDriver webdriver) {

    }

    public void afterAlertDismiss(WebDriver webdriver) {

    }

    public void beforeAlertDismiss(WebDriver webdriver) {

    }

    public void beforeChangeValueOf(WebElement webelement, WebDriver webdriver) {

    }

    /**
     * Typing into an element ends the action's timing; the matching start comes from the element
     * lookup in beforeFindBy.
     */
    public void afterChangeValueOf(WebElement webelement, WebDriver webdriver) {
        currentAction.end();
    }

    /**
     * No start here: a click is timed from its element lookup in beforeFindBy to afterClickOn.
     */
    public void beforeClickOn(WebElement webelement, WebDriver webdriver) {

    }

    /**
     * Ends the action timing once the driver reports the click completed.
     */
    public void afterClickOn(WebElement webelement, WebDriver webdriver) {
        currentAction.end();
    }

    /**
     * Element lookup opens the timing window for element actions, so lookup time is counted as
     * part of the click or type that follows.
     */
    public void beforeFindBy(By by, WebElement webelement, WebDriver webdriver) {
        currentAction.start();
    }

    /**
     * Nothing to do after a lookup; the window stays open until the interaction itself ends.
     */
    public void afterFindBy(By by, WebElement webelement, WebDriver webdriver) {

    }

    /**
     * Back, forward and navigate-to each form a start/end pair, so the whole navigation including
     * page load falls inside the action time.
     */
    public void beforeNavigateBack(WebDriver webdriver) {
        currentAction.start();
    }

    public void afterNavigateBack(WebDriver webdriver) {
        currentAction.end();
    }

    public void beforeNavigateForward(WebDriver webdriver) {
        currentAction.start();
    }

    public void afterNavigateForward(WebDriver webdriver) {
        currentAction.end();
    }

    public void beforeNavigateTo(String s, WebDriver webdriver) {
        currentAction.start();
    }

    public void afterNavigateTo(String s, WebDriver webdriver) {
        currentAction.end();
    }

    /**
     * Script execution is not timed; JavaScript run through the driver does not affect the current
     * action.
     */
    public void beforeScript(String s, WebDriver webdriver) {

    }

    public void afterScript(String s, WebDriver webdriver) {

    }

    /**
     * Entry point for every exception the driver reports. A NullPointerException goes to a
     * generic-failure path. Anything else is first checked against ignorable cases, which return
     * early and leave the browser running. The rest is classified into an availability code with
     * error variables, and a screenshot follows. Every path that does not return early ends in
     * shutDown, even when the handler itself throws.
     */
    public void onException(Throwable throwable, WebDriver webDriver) {

        String displayName = null;
        String verifyAgainstURL = null;
        String currentUrl = null;
        // Empty by default. It later becomes the live URL or, failing that, the previous step's
        // URL, for use in the page-load timeout report.
        String loadUrl = "";
        // Stays true on every path except a lost browser session, where no screenshot can be
        // taken.
        boolean takeErrorScreenshot = true;
        try {
            RBMLog.log(realBrowserDriver.monitorID + " In ScriptStatus :: onException() :: Error Details :: " + throwable.getMessage() + "\nError Class = " + throwable.getClass().getName());
            // A NullPointerException here is a failure of playback code rather than of the page,
            // so it is recorded as a generic exception with the full trace.
            if (throwable == null || throwable instanceof NullPointerException) {
                String trace = "";
                if (throwable == null) {
                    RBMLog.log(realBrowserDriver.monitorID + "Error Details : " + throwable.getMessage());
                    RBMLog.logError(realBrowserDriver.monitorID + " Error Details :\nError Class = null\n" + realBrowserDriver.monitorID + " Error trace : \n");
                    for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                        trace = trace + ste.toString();
                    }
                    RBMLog.logError(trace);
                } else {
                    // Util.getStackTrace turns the exception's trace into a string for the error
                    // log.
                    trace = Util.getStackTrace(throwable);
                    RBMLog.logError(realBrowserDriver.monitorID + " Error Details :\nError Class = " + throwable.getClass().getName() + "\n" + realBrowserDriver.monitorID + " Error trace : \n" + trace);
                }
                RBMLog.log(realBrowserDriver.monitorID + " Exception while executing " + currentAction.getAction() + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + " HANDLE THIS EXCEPTION PROPERLY " + throwable.getMessage());
                // Marking the step unavailable first is what lets the screenshot check a few lines
                // below pass.
                currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
                HashMap<String, String> properties = new HashMap<String, String>();
                // The live URL is the only error variable recorded for this generic failure.
                properties.put("stepUrl", webDriver.getCurrentUrl());

                currentStep.setErrorVariables(properties);
                // Screenshots are stored only for a failed step when storeTroubleScreenShots is
                // on. The file name is ss_<stepId>_<locId>_<collectionTime>.png under
                // eum.home/RealBrowser/ScreenShots; stepId 12, locId 3 and collectionTime 1000
                // give ss_12_3_1000.png.
                if (takeErrorScreenshot) {
                    if (!currentStep.getAvailability()) {
                        if (realBrowserDriver.storeTroubleScreenShots) {
                            File scrFile = null;
                            try {
                                // The driver writes the capture to a temporary file, which is
                                // copied to the named path and then deleted.
                                scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                                File destFile = new File(
                                        System.getProperty("eum.home") + File.separator + "RealBrowser"
                                                + File.separator + "ScreenShots" + File.separator + ("ss_"
                                                + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_"
                                                + realBrowserDriver.collectionTime + ".png"));
                                FileHandler.copy(scrFile, destFile);
                                FileHandler.delete(scrFile);
                                currentStep.setScreenShotPresence(true);
                                RBMLog.log(realBrowserDriver.monitorID + " Screen shot saved in " + destFile.getAbsolutePath());
                                currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());

                            } catch (org.openqa.selenium.WebDriverException e) {
                                RBMLog.log(realBrowserDriver.monitorID + "exceptionin else block ");
                                realBrowserDriver.takeScreenshotViaJs(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator
                                        + ("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png"));
                            }

                        }
                    }
                }
            } else {
                // Exact match after lowercasing. No real step exists yet, so a placeholder step
                // with id 0 and a single action is built to carry the instance error. The handler
                // shuts down and returns here, so the shutDown at the end is not run a second
                // time.
                if (throwable.getMessage().toLowerCase().equals("unable to create browser instance")) {
                    realBrowserDriver.currentStep = new TransactionStep(0L, "Creating Web driver", "", "");
                    realBrowserDriver.currentStep.setScriptId(realBrowserDriver.monitorID + "");
                    realBrowserDriver.currentStep.begin();
                    StepAction action = new StepAction("Creating Web driver", "Creating Web driver");
                    realBrowserDriver.currentStep.addAction(action);
                    setCurrentStep(realBrowserDriver.currentStep);
                    currentStep.setAvailability(false, Constants.REALBROWSER_INSTANCE_ERROR);
                    realBrowserDriver.shutDown();
                    return;
                }
                // Once playback is off, later exceptions are dropped without recording anything or
                // shutting down again.
                if (!realBrowserDriver.getPlayOn()) {
                    return;
                }
                String actionName = currentAction.getAction();
                if (currentAction != null) {
                    RBMLog.log(realBrowserDriver.monitorID + " Handling exception notified from " + currentAction.getBy() + ": " + realBrowserDriver.getExceptionMessage((Exception) throwable) + " *");
                    // An unexpected alert is read and kept in modalError. If the system property
                    // ignoreMD is "true" (Boolean.getBoolean reads system properties), the alert
                    // is tolerated and playback moves on.
                    if (throwable instanceof UnhandledAlertException) {
                        modalError = realBrowserDriver.getAlert();
                        if (Boolean.getBoolean("ignoreMD")) {
                            return;
                        }
                    }
                    // Mouse-over failures are ignored, except a NoSuchElementException while
                    // intelligent play is enabled and not already running. That one case falls
                    // through so intelligent play can be started further down.
                    if ((actionName.equals("mouseOver") || actionName.equals("mouse_over_test_play")) && (!(throwable instanceof NoSuchElementException) || !currentAction.intelligentPlayOn || currentAction.intelligentPlayInProgress)) {
                        // An exception occurred during mouse over action which can be ignored
                        RBMLog.log(realBrowserDriver.monitorID + " Mouse over filures can be ignored");
                        // The test-play variant is flagged for removal and tagged with the
                        // driver's current mouse-over sequence number.
                        if (actionName.equals("mouse_over_test_play")) {
                            currentAction.setRemoveFlag(Boolean.TRUE);
                            currentAction.setSeqNumber(realBrowserDriver.moverseqno);
                        }
                        return;
                    }
                }
                // The message checks below return before currentAction.end() and before shutDown,
                // so the action stays open and the script continues.
                if (throwable.getMessage().toString().contains("Element is read-only and so may not be used for actions")) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");
                    return;
                }
                if (throwable.getMessage().toString().contains("An invalid or illegal string was specified")) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception notified is An invalid or illegal string was specified, can be ignored");
                    return;
                }
                if (throwable instanceof InvalidSelectorException) {
                    RBMLog.log(realBrowserDriver.monitorID + " InvalidSelectorError can be ignored");
                    return;
                }
                if (throwable.getMessage().toString().contains("waiting for doc.body failed")) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception notified is waiting for doc.body failed, can be ignored");
                    return;
                }
                // Only this scroll message is ignored; other MoveTargetOutOfBoundsException
                // messages go on to classification.
                if (throwable instanceof MoveTargetOutOfBoundsException && throwable.getMessage().indexOf("Element cannot be scrolled into view") != -1) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception notified is Element cannot be scrolled into view can be ignored");
                    return;
                }
                if (throwable instanceof WebDriverException && throwable.getMessage().indexOf("waiting for evaluate.js load failed") != -1) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception notified is Waiting for evaluate.js load failed can be ignored");
                    return;
                }
                // Closes the action timing before the failure is classified, so the recorded
                // duration stops at the failure.
                if (currentAction != null) {
                    currentAction.end();
                }
                currentUrl = "";
                // Reading the URL can throw on its own, usually because an alert is open. That new
                // exception then replaces the original for classification, and currentUrl stays
                // empty.
                try {
                    currentUrl = webDriver.getCurrentUrl();
                    if (currentStep != null) {
                        currentStep.setStepURL(currentUrl);
                    }
                } catch (Exception e) {
                    throwable = e;
                    // Same alert handling as above, this time for an alert that blocks reading the
                    // URL.
                    if (throwable instanceof UnhandledAlertException) {
                        modalError = realBrowserDriver.getAlert();
                        RBMLog.log(realBrowserDriver.monitorID + " UnhandledAlert exception notified : " + realBrowserDriver.getAlert());
                        if (Boolean.getBoolean("ignoreMD")) {
                            RBMLog.log(realBrowserDriver.monitorID + " Returning for next action as modal dialog has been ignored for this step");
                            return;
                        }
                    }
                }
                // loadUrl uses the live URL when there is one, otherwise the previous step's URL.
                loadUrl = currentUrl != null && !currentUrl.isEmpty() ? currentUrl : currentStep.getPrevStepURL();
                RBMLog.log(realBrowserDriver.monitorID + " Current Url is " + currentUrl + " and load Url is " + loadUrl);
                // A blank or extension page says nothing about the site, so the previous step's
                // URL stands in. For example, with currentUrl "about:blank" and previous URL P,
                // both currentUrl and loadUrl become P. With currentUrl "", loadUrl stays as set
                // just above.
                currentUrl = currentUrl.equals("about:blank") || currentUrl.startsWith("chrome-extension") ? currentStep.getPrevStepURL() : currentUrl;
                loadUrl = currentUrl == null || currentUrl.isEmpty() ? loadUrl : currentUrl;
                // Element not found: recovery is tried first, and only then one of four codes is
                // chosen.
                if (throwable instanceof NoSuchElementException) {
                    // String.matches needs the whole name to match, so actionName must equal one
                    // of these alternatives exactly.
                    String actionMatcher = "click_element|double_click|mouseOver|showContextMenu|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys";
                    // A successful JavaScript click counts as the action succeeding. The handler
                    // returns without marking the step or shutting down.
                    if ("click_element".equals(actionName)) {
                        if (performClickVisJS(webDriver, currentAction.getBy())) return;
                    }
                    if (currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress) {
                        // Intelligent play starts only when currentStatus is 1 and the action is a
                        // listed element action. It takes over playback, so the handler returns
                        // without shutting down.
                        if (realBrowserDriver.currentStatus == 1 && actionName.matches(actionMatcher)) {
                            realBrowserDriver.startIntelligentPlay(actionName, currentAction.getElementIdentifierType(), currentAction.getElementIdentifierValue());
                            return;
                        }
                    }

                    // A mouse-over whose element cannot be found is not treated as a failure.
                    if (actionName.equals("mouseOver") || actionName.equals("mouse_over_test_play")) {
                        RBMLog.log(realBrowserDriver.monitorID + " Mouse over filures can be ignored");
                        return;
                    }
                    // a step with a single action is verified against the previous step's url
                    if (currentStep.getActions().size() == 1) {
                        verifyAgainstURL = currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0 ? currentStep.getPrevStepURL() : null;
                    } else {
                        // With more than one action, the step's own captured URL is the reference;
                        // a blank value becomes null, meaning no URL check.
                        verifyAgainstURL = (currentStep.getCapturedURL() != null) && (currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                    }
                    // A blank display name is treated as missing, which selects the
                    // without-display-name codes.
                    displayName = currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0 ? currentAction.getDisplayName() : null;

                    // The code depends on two things: whether a display name exists, and whether
                    // the trimmed live URL differs from verifyAgainstURL. A null verifyAgainstURL
                    // always counts as no mismatch.
                    if (displayName != null) {
                        if (verifyAgainstURL == null || verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())) {
                            currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("dispName", displayName);

                            currentStep.setErrorVariables(properties);
                        } else {
                            // replaying the recorded url didnot result in proper loading of the webpage, hence step url is not matching
                            currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("dispName", displayName);
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("capturedURL", verifyAgainstURL);

                            currentStep.setErrorVariables(properties);
                        }
                    } else {
                        // the element has no display name
                        if (verifyAgainstURL != null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())) {
                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("capturedURL", verifyAgainstURL);

                            currentStep.setErrorVariables(properties);
                            currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
                        } else {
                            currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());

                            currentStep.setErrorVariables(properties);
                        }
                    }
                } else if (!(throwable instanceof TimeoutException || throwable instanceof SeleniumException) || (throwable.getMessage().toLowerCase().indexOf("element is not currently visible") == -1 && throwable.getMessage().indexOf("waiting for visibility") == -1)) {
                    // The frame check uses the lowercased message, so "Unable to locate frame" in
                    // any case matches.
                    if ((throwable instanceof NoSuchFrameException && throwable.getMessage().toLowerCase().indexOf("unable to locate frame") != -1) || throwable.getMessage().toLowerCase().equalsIgnoreCase("unable to locate frame")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("frameLocator", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        properties.put("stepName", currentStep.getStepName());
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                    } else if (throwable.getMessage().toLowerCase().indexOf("timed out waiting for page load") != -1 || throwable.getMessage().toLowerCase().indexOf("timed out after") != -1) {
                        try {
                            long loadEventEnd = realBrowserDriver.executeJavaScript("return window.performance.timing.loadEventEnd;");
                            if (loadEventEnd > 0) {
                                RBMLog.log(realBrowserDriver.monitorID + "  Ignoring time out error as page loaded successfully ");
                                return;
                            }
                        } catch (Exception e) {
                            RBMLog.log(realBrowserDriver.monitorID + " Exception while determinining the pageload status ");
                        }
                        // The driver can be configured to tolerate page-load timeouts altogether.
                        if (realBrowserDriver.ignorePageLoadTimeout) {
                            RBMLog.log(realBrowserDriver.monitorID + " Page load time out error ignored");
                            return;
                        }
                        currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        RBMLog.log(realBrowserDriver.monitorID + " Timeout error occured :: Setting load url in the error var :: " + loadUrl);
                        // loadUrl is used instead of the live URL, so a blank or extension page
                        // reports the previous step's URL.
                        properties.put("stepUrl", loadUrl);
                        // set pageloadtime as error variable for page load timeout error
                        properties.put("pageLoadTime", realBrowserDriver.getPageLoadTimeout());

                        currentStep.setErrorVariables(properties);

                    } else if (throwable instanceof WebDriverException && throwable.getMessage().toLowerCase().indexOf("element must be user-editable") != -1) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_EDIT_ELEMENT);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepName", currentStep.getStepName());
                        properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        properties.put("stepUrl", webDriver.getCurrentUrl());

                        currentStep.setErrorVariables(properties);
                    } else if (throwable instanceof UnhandledAlertException) {
                        // unexpected modal dialog occurred
                        currentStep.setAvailability(false, Constants.REALBROWSER_MODAL_DIALOG_PRESENT);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue() + "\" Content of model Dialog is \" " + modalError);

                        currentStep.setErrorVariables(properties);

                    } else if (throwable instanceof org.openqa.selenium.TimeoutException) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_TIMEOUT);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());

                        currentStep.setErrorVariables(properties);
                    } else if (throwable instanceof org.openqa.selenium.NoAlertPresentException) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_ALERT_NOT_PRESENT);
                    } else if (throwable instanceof org.openqa.selenium.StaleElementReferenceException) {
                        if ("click_element".equals(actionName)) {
                            if (performClickVisJS(webDriver, currentAction.getBy())) return;
                        }
                        if (currentAction.getRetryCount() < 5) {
                            RBMLog.log(realBrowserDriver.monitorID + " retrying the action " + actionName + " on " + "StaleElementReferenceException");
                            currentAction.retryAction();
                            return;
                        } else {
                            currentStep.setAvailability(false, Constants.REALBROWSER_STALE_ELEMENT_REFERENCE);
                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            currentStep.setErrorVariables(properties);
                        }

                    } else if (throwable instanceof org.openqa.selenium.NoSuchWindowException) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_NO_SUCH_WINDOW);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        // use the locator if present, else the action and its value as window name
                        if (!currentAction.getElementIdentifierType().isEmpty() && !currentAction.getElementIdentifierValue().isEmpty()) {
                            properties.put("windowName", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());

                        } else {
                            properties.put("windowName", currentAction.getAction() + "=" + currentAction.getValue());
                        }
                        currentStep.setErrorVariables(properties);

                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to select window") != -1) {
                        currentStep.setAvailability(false, Constants.REALBORWSER_UNABLE_TO_LOCATE_WINDOW);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        properties.put("stepName", currentStep.getStepName());
                        properties.put("windowLocator", currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariables(properties);
                    } else if (throwable.getMessage().toLowerCase().equals("script play timeout")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_SCRIPT_TIMEOUT);
                    } else if (throwable.getMessage().toLowerCase().equals("access is denied due to invalid credentials")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED);
                    } else if (throwable.getMessage().toLowerCase().equals("page not found")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_NOTFOUND);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().equals("internal server error")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to connect") != -1) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_CONNECTION_ERROR);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to resolve") != -1) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_DNS_ERROR);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().indexOf("unreachable host ") != -1) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_NETWORK_ERROR);

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().equals("bad request")) {
                        currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_BADREQUEST);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable.getMessage().toLowerCase().equals("service unavailable")) {
                        // The code is given as a bare number instead of a named constant; the step
                        // is failed and doFurtherCheck cleared.
                        currentStep.setAvailability(false, 5415);
                        realBrowserDriver.doFurtherCheck = false;
                    } else if (throwable instanceof NoSuchSessionException || (throwable instanceof WebDriverException && throwable.getMessage().indexOf("chrome not reachable") != -1)) {
                        currentStep.setAvailability(false, 9015);
                        realBrowserDriver.doFurtherCheck = false;
                        takeErrorScreenshot = false;
                    } else if (throwable instanceof ElementClickInterceptedException || throwable.getMessage().toLowerCase().indexOf("not clickable at point") != -1) {
                        if (performClickVisJS(webDriver, currentAction.getBy())) return;
                        RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
                        currentStep.setAvailability(false, 9016);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", currentUrl);
                        properties.put("element", currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariables(properties);
                    } else if (throwable instanceof ElementNotInteractableException || throwable.getMessage().toLowerCase().indexOf("could not be scrolled into view") != -1) {
                        if (performClickVisJS(webDriver, currentAction.getBy())) return;
                        RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
                        currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_NOT_SCROLLABLE);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("element", currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;

                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to locate element") != -1 || throwable.getMessage().toLowerCase().indexOf("no such element") != -1) {
                        if (performClickVisJS(webDriver, currentAction.getBy())) return;
                        RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
                        currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepName", currentStep.getStepName());
                        properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        properties.put("stepUrl", currentUrl);
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    } else {
                        RBMLog.log(realBrowserDriver.monitorID + "Unhandled Exception while executing " + actionName + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + " Error Message - " + throwable.getMessage());
                        RBMLog.logError(realBrowserDriver.monitorID + Util.getStackTrace(throwable));
                        currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("stepUrl", currentUrl);
                        currentStep.setErrorVariables(properties);
                        realBrowserDriver.doFurtherCheck = false;
                    }
                } else {
                    // element not visible: a step with a single action is verified against the previous step's url
                    if (currentStep.getActions().size() == 1) {
                        verifyAgainstURL = currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0 ? currentStep.getPrevStepURL() : null;
                    } else {
                        verifyAgainstURL = (currentStep.getCapturedURL() != null) && (currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                    }
                    displayName = currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0 ? currentAction.getDisplayName() : null;

                    if (displayName != null) {
                        // Unlike the not-found branch, this comparison does not trim, so
                        // surrounding whitespace in either URL counts as a mismatch.
                        if (verifyAgainstURL == null || verifyAgainstURL.equals(webDriver.getCurrentUrl())) {
                            currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("dispName", displayName);

                            currentStep.setErrorVariables(properties);
                        } else {
                            // replaying the recorded url didnot result in proper loading of the webpage, hence step url is not matching
                            currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("dispName", displayName);
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("capturedURL", verifyAgainstURL);

                            currentStep.setErrorVariables(properties);
                        }
                    }
                    // the element has no display name
                    else {
                        if (verifyAgainstURL != null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())) {

                            currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());
                            properties.put("capturedURL", verifyAgainstURL);

                            currentStep.setErrorVariables(properties);
                        } else {
                            currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("stepName", currentStep.getStepName());
                            properties.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            properties.put("stepUrl", webDriver.getCurrentUrl());

                            currentStep.setErrorVariables(properties);
                        }
                    }
                }
                // Runs after any classification that did not return. It saves a screenshot under
                // the same ss_ naming as the generic path, only when the step ended up unavailable
                // and screenshots are enabled.
                if (takeErrorScreenshot) {
                    if (!currentStep.getAvailability()) {
                        if (realBrowserDriver.storeTroubleScreenShots) {
                            File scrFile = null;
                            File destFile = null;
                            try {
                                scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                                destFile = new File(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator + ("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png"));
                                FileHandler.copy(scrFile, destFile);
                                FileHandler.delete(scrFile);
                                currentStep.setScreenShotPresence(true);
                                RBMLog.log(realBrowserDriver.monitorID + " Screen shot saved in " + destFile.getAbsolutePath());
                                currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
                            } catch (WebDriverException e) {
                                RBMLog.log(realBrowserDriver.monitorID + " Exception is scriptStatus : " + e.getMessage());
                                RBMLog.logError(realBrowserDriver.monitorID + Util.getStackTrace(e));
                                realBrowserDriver.takeScreenshotViaJs(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator
                                        + ("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png"));
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            RBMLog.log(realBrowserDriver.monitorID + " Exception in ScriptStatus-onException : " + e.getMessage());
            RBMLog.logError(realBrowserDriver.monitorID + " " + Util.getStackTrace(e));
        }
        // Reached by every path that did not return early. Ignored or recovered errors return
        // before this and leave the browser running for the next action.
        realBrowserDriver.shutDown();
        return;
    }

    /**
     * Typing with key sequences also ends the action timing, matching the two-argument overload
     * above.
     */
    public void afterChangeValueOf(WebElement webelement, WebDriver webdriver, CharSequence[] acharsequence) {
        currentAction.end();
    }

    public void beforeChangeValueOf(WebElement webelement, WebDriver webdriver, CharSequence[] acharsequence) {

    }

    /**
     * The remaining screenshot, text and window-switch hooks are left empty and affect neither
     * timing nor error state.
     */
    public <X> void afterGetScreenshotAs(OutputType<X> target, X screenshot) {

    }

    public void afterGetText(WebElement element, WebDriver driver, String button) {

    }

    public void afterSwitchToWindow(String window, WebDriver driver) {

    }

    public <X> void beforeGetScreenshotAs(OutputType<X> archive) {

    }

    public void beforeGetText(WebElement element, WebDriver driver) {

    }

    public void beforeSwitchToWindow(String archive, WebDriver driver) {

    }

    /**
     * Saves evidence only for a failed step while currentStatus is 1 and storeTroubleScreenShots
     * is on: the page HTML for a failed content check, a screenshot otherwise. Every failure is
     * logged and swallowed, so a capture problem never changes the step result.
     */
    public void takeScreenShot(boolean isContentCheckDown, WebDriver webDriver) {
        try {
            if (!currentStep.getAvailability() && realBrowserDriver.currentStatus == 1 && realBrowserDriver.storeTroubleScreenShots) {
                File destFile = null;
                try {
                    // A failed content check saves the page source as
                    // hr_<stepId>_<locId>_<collectionTime>.html in the HTMLContent folder. The
                    // screenshot-presence flag is not set for it.
                    if (isContentCheckDown) {
                        destFile = new File(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "HTMLContent" + File.separator + "hr_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".html");
                        try (FileWriter fileWriter = new FileWriter(destFile)) {
                            fileWriter.write(webDriver.getPageSource());
                        }
                    } else {
                        // The screenshot path also sets the presence flag and step URL, and
                        // appends the file name to the step's screenshot sequence.
                        File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                        destFile = new File(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator + "ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
                        FileHandler.copy(scrFile, destFile);
                        FileHandler.delete(scrFile);
                        currentStep.setScreenShotPresence(true);
                        currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
                        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
                    }
                    RBMLog.log(realBrowserDriver.monitorID + " Screen shot saved in " + destFile.getAbsolutePath());
                } catch (WebDriverException e) {
                    RBMLog.log(realBrowserDriver.monitorID + " Exception is scriptStatus : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            RBMLog.logError(realBrowserDriver.monitorID + " Exception while taking the screenhot " + Util.getStackTrace(e));
        }
    }

    /**
     * Finds the element again by its locator and clicks it with a JavaScript click(), which does
     * not depend on the element being visible or unobstructed as a native click does. It returns
     * true on success so callers can treat the action as done. Any failure, including the element
     * still being absent, is logged and gives false.
     */
    public boolean performClickVisJS(WebDriver driver, By by) {
        try {
            WebElement element = driver.findElement(by);
            JavascriptExecutor js = ((JavascriptExecutor) driver);
            js.executeScript("arguments[0].click();", element);
            RBMLog.log(realBrowserDriver.monitorID + " performClickViaJS() :: Element - " + element.toString() + " Success via JavaScript");
            return true;
        } catch (Exception e) {
            RBMLog.log(realBrowserDriver.monitorID + " performClickViaJS() :: Exception while performing click via JavaScript : Element - " + String.valueOf(by) + " : Error - " + e.getMessage());
            RBMLog.logError(realBrowserDriver.monitorID + " Exception while performing click via JavaScript : Exception - " + Util.getStackTrace(e));
            return false;
        }
    }
}
