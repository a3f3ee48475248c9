/*
 * Listens to Selenium WebDriver events for one RealBrowserDriver, times each StepAction and turns
 * playback failures into step availability codes. The driver sets the current step and action
 * through the setters before acting, and the find, navigate, click and value-change callbacks then
 * call start and end on that action. onException sorts each exception into ignored, retried or
 * failed cases, writes an error code and JSON error variables onto the current step, and may
 * capture evidence. Unless a branch returned early, it then flags the driver and shuts it down.
 * takeScreenShot and getErrorVariables serve that path, and isElementClickableCount caps
 * JavaScript click retries across calls.
 */
package com.calvodex.eum.firefox.realbrowser.play;

import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.chrome.StepAction;
import com.calvodex.eum.chrome.TransactionStep;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptException;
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
 * Implements every WebDriverEventListener callback, but only the find, navigate, click and
 * value-change hooks and onException do any work.
 */
public class ScriptStatus implements WebDriverEventListener{

	/**
	 * Shared logger under the REALBROWSER category; most messages here are logged at SEVERE with
	 * the monitor ID as prefix, even for exceptions that are ignored.
	 */
	private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");

    // the driver whose events are handled here
    RealBrowserDriver realBrowserDriver=null;

    /**
     * Counts JavaScript click attempts made for click-at-point errors; once it exceeds 25, those
     * errors go to the general error branch instead of another retry. Nothing in this class resets
     * it.
     */
    public int isElementClickableCount=0;

    /**
     * Package-private, so only classes in this package can create the listener; the driver it
     * keeps supplies the playback flags and the waitForPageLoad, startIntelligentPlay and shutDown
     * calls used below.
     */
    ScriptStatus(RealBrowserDriver realBrowserDriver){
        this.realBrowserDriver=realBrowserDriver;

    }

    /**
     * Refresh, screenshot, window-switch and alert callbacks are left empty, so those operations
     * are never timed on the current action.
     */
    public void afterNavigateRefresh(WebDriver driver) {

    }

    public <X> void beforeGetScreenshotAs(OutputType<X> target) {

    }

    public void beforeNavigateRefresh(WebDriver driver) {

    }

    public <X> void afterGetScreenshotAs(OutputType<X> target, X screenshot) {

    }

    public void beforeSwitchToWindow(String windowName, WebDriver driver) {

    }

    public void afterSwitchToWindow(String windowName, WebDriver driver) {

    }

    public void beforeAlertDismiss(WebDriver driver) {

    }

    public void afterAlertDismiss(WebDriver driver) {

    }

    public void beforeAlertAccept(WebDriver driver) {

    }

    public void afterAlertAccept(WebDriver driver) {

    }


    // holds the current step object
    private TransactionStep currentStep = null;

    /**
     * Holds the alert text read when an UnhandledAlertException is seen; the 9005 branch appends
     * it to the element error variable. It keeps its last value between exceptions.
     */
    private String modalError = "";
    // holds the current action object
    private StepAction currentAction = null;

    /**
     * True when the page is a browser-internal or local address (about:, extension, file: or
     * resource:); the missing-element branch then reports the step like a page that did not load.
     */
    private Boolean isBlankUrl = false;


    /**
     *
     * Sets the current step object so that it can be used to store error
     * details when an error happens
     *
     * @param currentStep
     */
    public void setCurrentStep(TransactionStep currentStep) {
        // Must be set before any failure is reported, because most branches of onException use
        // this field without a null check.
        this.currentStep = currentStep;
    }

    /**
     *
     * Sets the current action object so that it can be used to grab the error
     * element details when an error happens
     *
     * @param currentAction
     */
    public void setCurrentAction(StepAction currentAction) {
        // Must be set before the first find or navigate event, since the timing callbacks call
        // start and end on this object without checking for null.
        this.currentAction = currentAction;
    }

    /**
     *
     * Gets the current action object
     *
     * @return currentAction
     */
    public StepAction getCurrentAction() {
        return currentAction;
    }

    public void beforeChangeValueOf(WebElement element, WebDriver driver) {

    }

    public void afterChangeValueOf(WebElement element, WebDriver driver) {
        // beforeChangeValueOf does not start the action, so the measured span runs from the latest
        // start call, such as the one in beforeFindBy, to here.
        currentAction.end();
    }

    public void beforeChangeValueOf(WebElement element, WebDriver driver,
                                    CharSequence[] keysToSend) {

    }

    /**
     * This overload with the sent keys is empty, so only the two-argument callback ends the
     * action.
     */
    public void afterChangeValueOf(WebElement element, WebDriver driver,
                                   CharSequence[] keysToSend) {

    }

    public void beforeClickOn(WebElement element, WebDriver driver) {

    }

    /**
     * The click itself has no start call, because beforeClickOn is empty; the span begins at the
     * last start, for example the element lookup.
     */
    public void afterClickOn(WebElement element, WebDriver driver) {
        currentAction.end();
    }

    public void beforeFindBy(By by, WebElement element, WebDriver driver) {
        // Element actions begin timing at the lookup, because the click and value-change
        // before-hooks are empty.
        currentAction.start();

    }

    public void afterFindBy(By by, WebElement element, WebDriver driver) {

    }

    public void beforeNavigateBack(WebDriver driver) {
        // Navigating back, forward and to a URL are each timed from their before-hook to their
        // matching after-hook.
        currentAction.start();
    }

    public void afterNavigateBack(WebDriver driver) {
        currentAction.end();
    }

    public void beforeNavigateForward(WebDriver driver) {
        currentAction.start();
    }

    public void afterNavigateForward(WebDriver driver) {
        currentAction.end();
    }

    public void beforeNavigateTo(String url, WebDriver driver) {
        // Navigation timing ends in afterNavigateTo, so a failed navigation is ended in
        // onException instead.
        currentAction.start();
    }

    public void afterNavigateTo(String url, WebDriver driver) {
        currentAction.end();
    }

    public void beforeScript(String script, WebDriver driver) {
    }

    public void afterScript(String script, WebDriver driver) {

    }

    /**
     * Central failure handler for exceptions raised during driver calls. It first drops exceptions
     * that must not fail the step, then ends the current action and resolves the page URL. Next it
     * picks one error branch by exception type and message; the first matching branch wins, so
     * reordering changes results. It records the code and variables on the step, applies the
     * skip-step and intelligent-skip overrides, saves evidence and finally shuts the driver down.
     */
    public void onException(Throwable throwable, WebDriver webDriver) {
        try {

			// Set by keyword-check failures so that takeScreenShot saves the page HTML instead of
			// an image.
			boolean isContentCheckDown=false;
			// Set by branches for hard failures such as frame, window, network and protocol
			// errors; the intelligent-skip block then keeps the current error instead of clearing
			// it.
			boolean avoidFurtherCheck=false;
			// Defaults to true and is only fetched from the driver when intelligent skip is on,
			// before any other handling takes place.
			boolean isPreviousActionAvailability=true;

            if(realBrowserDriver.isIntelligentActionSkip)
		{
			isPreviousActionAvailability = realBrowserDriver.getPreviousActionAvailability("scriptStaus");
		}

                // Null throwables and NullPointerExceptions bypass all classification and go to
                // the generic branch at the end, which always reports code 9000 or 9002.
                if (throwable != null &&  !( throwable instanceof NullPointerException ) ){

                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Error Details[not null] :" + "\n" + "Error Class = " + throwable.getClass().getName());

                    // Matched exactly after lowercasing, so a message with extra text falls
                    // through to normal handling. No script step exists yet at this point, so a
                    // synthetic step is built to carry the failure.
                    if(throwable.getMessage().toLowerCase().equals("unable to create browser instance")){
                        // the browser could not be started, so report it as a driver creation failure

                        realBrowserDriver.currentStep = new TransactionStep(0L, "Creating Web driver", "", "");
                        realBrowserDriver.currentStep.setScriptId(realBrowserDriver.monitorID+"");
                        // The step is begun before the action is added and before availability is
                        // set, so the failure is recorded on a started step.
                        realBrowserDriver.currentStep.begin();
                        StepAction action = new StepAction("Creating Web driver", "Creating Web driver");
                        realBrowserDriver.currentStep.addAction(action);
                        // Stored here as well because the availability call just below goes
                        // through this class's own currentStep field, not the driver's.
                        setCurrentStep(realBrowserDriver.currentStep);
                        currentStep.setAvailability(false, 9013);
                        // Flags the shutdown as coming from this listener, then returns so the
                        // shutdown at the end of the method does not run a second time.
                        realBrowserDriver.isShutDownFromScriptStatus=true;
                        realBrowserDriver.shutDown();
                        return;
                    }

                    // When playback is no longer on, the exception is dropped without ending the
                    // action and without a shutdown.
                    if ( !realBrowserDriver.getPlayOn() ){
                        return;
                    }


                    // An exception raised while evaluating an if/else condition is consumed
                    // exactly once; the flag is reset so the next exception is handled normally.
                    if(realBrowserDriver.isErrorOccuredinIfCondition){

                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " returning from the Exception Occured in ifelse condition syntax. ");

                        realBrowserDriver.isErrorOccuredinIfCondition=false;

                        return;
                    }

                    // The action name drives the mouse-over, intelligent-play, stale-element and
                    // logging decisions further down.
                    String action = currentAction.getAction();
                    if ( currentAction != null ) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Handling exception notified from " + currentAction.getBy() + ": " + realBrowserDriver.getExceptionMessage((Exception) throwable) + " *");
                        // For an unexpected alert, the alert text is read first so that the 9005
                        // branch can report it when this check does not return.
                        if (throwable instanceof UnhandledAlertException) {

                            // check whether the model dialogue is ignored before

                            modalError=realBrowserDriver.getAlert();
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " value of modal dialog is  " + realBrowserDriver.isIgnoreModelDialog +" modal Dialogue is"+modalError);

                            // With ignore on, playback moves on with no error recorded. Unlike the
                            // same check in the URL lookup below, this path leaves
                            // isIgnoreModelDialog set.
                            if (realBrowserDriver.isIgnoreModelDialog) {
                                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " returning for next action as modal dialog has been ignored for this step ");
                                return;
                            }


                        }
                        // Mouse-over failures are dropped unless the error is a
                        // NoSuchElementException while intelligent play is on and not yet running.
                        // That single case falls through so the missing-element branch can start
                        // intelligent play. A TimeoutException on mouseOver, for example, returns
                        // here at once.
                        if( ( action.equals("mouseOver") || action.equals("mouse_over_test_play") ) && (  !(throwable instanceof NoSuchElementException) || !(currentAction.intelligentPlayOn) || currentAction.intelligentPlayInProgress ) ){

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Mouse over filures can be ignored");

                            // A failed test-play hover is flagged for removal and given the
                            // driver's stored hover sequence number before returning.
                            if( action.equals("mouse_over_test_play") ){
                                currentAction.setRemoveFlag(Boolean.TRUE);
                                currentAction.setSeqNumber(realBrowserDriver.moverseqno);
                            }


                            return;
                        }
                    }


                    // Captured now because throwable may be replaced by the URL lookup exception
                    // below; the marker checks on errorMsg keep using the original message.
                    String errorMsg = throwable.getMessage();

                    // Exclude Permission denied to access property
                    if (    throwable.getMessage().toString().contains("Permission denied to access property")){
                        // Returning here skips ending the action, recording an error and shutting
                        // down. The checks that follow behave the same way for other harmless
                        // messages and types.
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " avoiding Permission denied to access property issue");
                        return;
                    }

                    // Exception CyclicObject

                    if (  ( throwable.getMessage().toString().contains("Cyclic object value") && throwable instanceof  JavascriptException )|| ( throwable.getMessage().toString().contains("too much recursion") && throwable instanceof  WebDriverException )){
                        // Two variants are dropped: a JavascriptException about a cyclic object
                        // value, or any WebDriverException reporting too much recursion.
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Recursive object exception, can be ignored");
                        return;
                    }

                    // Element is read-only so may not be used for actions
                    if (    throwable.getMessage().toString().contains("Element is read-only and so may not be used for actions")){
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");
                        return;
                    }

                    if (    throwable.getMessage().toString().contains("An invalid or illegal string was specified")){
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception notified is An invalid or illegal string was specified, can be ignored");
                        return;
                    }

                    // Any InvalidSelectorException is dropped, whatever its message says.
                    if (    throwable instanceof  InvalidSelectorException ){
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " InvalidSelectorError can be ignored");
                        return;
                    }

                    if (    throwable.getMessage().toString().contains("waiting for doc.body failed")){

                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception notified is waiting for doc.body failed, can be ignored");
                        return;
                    }

                    // Scroll-into-view failures are dropped only when both the type and the text
                    // match, for example a MoveTargetOutOfBoundsException saying the element
                    // cannot be scrolled into view.
                    if ( ( throwable instanceof MoveTargetOutOfBoundsException && throwable.getMessage().indexOf("Element cannot be scrolled into view") != -1 ) || ( throwable instanceof ElementNotInteractableException && throwable.getMessage().indexOf("could not be scrolled into view") != -1 ) ){
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception notified is Element cannot be scrolled into view can be ignored");
                        return;
                    }

                    if ( throwable instanceof WebDriverException  && throwable.getMessage().indexOf("waiting for evaluate.js load failed") != -1 ) {

                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception notified is Waiting for evaluate.js load failed can be ignored");
                        return;
                    }


                    // From here on the exception counts as a real failure, so the action's timing
                    // is closed before the page-load waits and retries below run.
                    if (currentAction != null)
                        currentAction.end();


                    String currentUrl="";
                    // Reading the URL can itself fail, for instance while an alert is open; that
                    // exception then replaces throwable, and the type checks below classify it
                    // instead.
                    try{

                        // The step URL is recorded first, so the step keeps the page where the
                        // failure happened even if the second read fails.
                        if(currentStep!=null)
                        {
                            currentStep.setStepURL(webDriver.getCurrentUrl());
                        }

                        currentUrl=webDriver.getCurrentUrl();
                    }catch (Exception  e) {

                        throwable = e;

                        if (e instanceof UnhandledAlertException) {

                            // check whether the model dialogue is ignored before

                            modalError=realBrowserDriver.getAlert();
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " in catch block value of modal dialog is  " + realBrowserDriver.isIgnoreModelDialog +" modal Dialogue is"+modalError);

                            // In this path the ignore flag is consumed: it is cleared before
                            // returning, so a later alert in the same step is reported.
                            if (realBrowserDriver.isIgnoreModelDialog) {

                                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " in catch block returning for next action as modal dialog has been ignored for this step ");
                                realBrowserDriver.isIgnoreModelDialog=false;
                                return;
                            }


                        }
                    }

                    // Computed from the raw URL before the substitution below, so it still shows
                    // whether the page was an internal one.
                    isBlankUrl = currentUrl.startsWith("about:") || currentUrl.startsWith("moz-extension") || currentUrl.startsWith("moz:extension") || currentUrl.startsWith("file:") || currentUrl.startsWith("resource:");

                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "  current Url is " + currentUrl);
                    // Internal pages are replaced by the previous step's URL for reporting; for
                    // example about:blank becomes whatever getPrevStepURL returns.
                    currentUrl=currentUrl.startsWith("about:") || currentUrl.startsWith("moz-extension") || currentUrl.startsWith("moz:extension") || currentUrl.startsWith("file:") || currentUrl.startsWith("resource:") ? currentStep.getPrevStepURL() : currentUrl;

                    if (throwable instanceof NoSuchElementException) {

                        // Actions that locate an element. matches requires the whole action name
                        // to equal one alternative, so a name that only contains click_element
                        // does not qualify.
                        String byRelatedActions = "click_element_test_play|click_element|double_click|mouseOver|showContextMenu|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys|set_text_test_play|set_password_test_play|type_keys_test_play|doubleClick_element_test_play";

                        // Intelligent play starts only when it is enabled and not already running,
                        // for a listed action, and only when currentStatus is 1 or a script is
                        // being edited. It then takes over recovery, and this method returns
                        // without a shutdown.
                        if (currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress && action.matches(byRelatedActions) && (realBrowserDriver.currentStatus == 1 || realBrowserDriver.isEditScript)) {
                            realBrowserDriver.startIntelligentPlay(action, currentAction.getElementIdentifierType(), currentAction.getElementIdentifierValue());
                            return;
                        }

                        // Any mouse-over NoSuchElement failure that did not start intelligent play
                        // is dropped here.
                        if( action.equals("mouseOver") || action.equals("mouse_over_test_play") ){

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Mouse over filures can be ignored");
                            return;
                        }

                        //check for the page load
                        realBrowserDriver.waitForPageLoad("1");
                        // The page-load wait above runs first, and pageResponseState is read right
                        // after it, so the decision uses the state left by that check.
                        Boolean isPageResponse = realBrowserDriver.pageResponseState;
                        String previousAction = realBrowserDriver.previousAction;
                        boolean isWaitForElementCheck = realBrowserDriver.isWaitForElementPresenceCheck || realBrowserDriver.isWaitForElementVisibilityCheck;

                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page load has already been checked revious action is  " + previousAction + " and waitForElementPresence Check " + isWaitForElementCheck);
                        // A missing element right after load_page, with no page response or an
                        // internal URL, is reported as 9004 with only the step URL, not as an
                        // element error.
                        if ((!isPageResponse || isBlankUrl) && !previousAction.isEmpty() && previousAction.equals("load_page")) {

                            currentStep.setAvailability(false, 9004);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("stepUrl", currentUrl);
                            currentStep.setErrorVariablesObject(errorVariables);

                        } else {
                            // Message markers from the driver's own element checks decide the
                            // code: an assert check gives 5419, and any other check gives 5417
                            // plus the marked content.
                            if (errorMsg.indexOf("rbm unable to locate element") != -1) {
                                JSONObject errorVariables = new JSONObject();
                                if (errorMsg.indexOf("assert element check") != -1) {
                                    currentStep.setAvailability(false, 5419);
                                } else {
                                    currentStep.setAvailability(false, 5417);
                                    // The content is the text between the first and the last
                                    // marker, and the 8 skips the marker's own length; a message
                                    // built as prefix, marker, Login, marker yields Login.
                                    errorVariables.put("content", errorMsg.substring(errorMsg.indexOf("$$s247$$") + 8, errorMsg.lastIndexOf("$$s247$$")));
                                }

                                errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                errorVariables.put("stepName", currentStep.getStepName());
                                errorVariables.put("stepUrl", currentUrl);
                                errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                currentStep.setErrorVariablesObject(errorVariables);
                            } else if (isWaitForElementCheck) {

                                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " going to ignore Element check as we are explicitely waiting for element to be present/visible  ");
                                return;

                            } else {

                                // The URL the page should be on: the previous step's URL for a
                                // step's first action, otherwise the captured URL. Blank values
                                // become null and skip the URL comparison.
                                String verifyAgainstURL = null;
                                if (currentStep.getActions().size() == 1) {
                                    verifyAgainstURL =
                                            (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                                } else {
                                    verifyAgainstURL =
                                            (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                                }

                                String displayName = (currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0) ? currentAction.getDisplayName() : null;

                                // Two questions pick one of four codes: does the action have a
                                // display name, and has the page moved off the expected URL. Name
                                // and moved gives 5407, name only gives 5408, moved only gives
                                // 5409, and neither gives 5410. Only the moved cases add
                                // capturedURL.
                                if (displayName != null) {
                                    // URLs are compared after trimming, so trailing spaces alone
                                    // do not count as a different page.
                                    if (verifyAgainstURL != null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())) {
                                        currentStep.setAvailability(false, 5407);
                                        JSONObject errorVariables = new JSONObject();
                                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                        errorVariables.put("dispName", displayName);
                                        errorVariables.put("stepName", currentStep.getStepName());
                                        errorVariables.put("stepUrl", currentUrl);
                                        errorVariables.put("capturedURL", verifyAgainstURL);
                                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                        currentStep.setErrorVariablesObject(errorVariables);

                                    } else {
                                        currentStep.setAvailability(false, 5408);

                                        JSONObject errorVariables = new JSONObject();
                                        errorVariables.put("stepName", currentStep.getStepName());
                                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                        errorVariables.put("stepUrl", currentUrl);
                                        errorVariables.put("dispName", displayName);
                                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                        currentStep.setErrorVariablesObject(errorVariables);
                                    }
                                } else {
                                    if (verifyAgainstURL != null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())) {
                                        JSONObject errorVariables = new JSONObject();
                                        errorVariables.put("stepName", currentStep.getStepName());
                                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                        errorVariables.put("stepUrl", currentUrl);
                                        errorVariables.put("capturedURL", verifyAgainstURL);
                                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                        currentStep.setErrorVariablesObject(errorVariables);
                                        currentStep.setAvailability(false, 5409);
                                    } else {
                                        // Other than display name and URL
                                        currentStep.setAvailability(false, 5410);
                                        JSONObject errorVariables = new JSONObject();
                                        errorVariables.put("stepName", currentStep.getStepName());
                                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                        errorVariables.put("stepUrl", currentUrl);
                                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                        currentStep.setErrorVariablesObject(errorVariables);
                                    }
                                }
                            }
                        }
                    } else if (throwable instanceof WebDriverException && throwable.getMessage().toLowerCase().indexOf("can't access dead object") != -1) {

                        // move up one frame when there was a previous action
                        String previousAction = realBrowserDriver.previousAction;
                        // A dead-object error after at least one earlier action is handled by
                        // going up one frame and continuing playback. On a first action it falls
                        // through to a 9000 or 9002 error.
                        if (!previousAction.isEmpty()) {

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "  Ignoring exception can't access dead object and selectFrame(\"relativup\") is added");
                            realBrowserDriver.selectFrame("relative=up");
                            return;

                        }

                        // getErrorVariables returns an empty object only when building failed.
                        // Code 9000 then carries just the step URL, while 9002 carries action,
                        // locator and reason.
                        JSONObject errorVariables = getErrorVariables(throwable, true);
                        if (errorVariables.length() == 0) {
                            currentStep.setAvailability(false, 9000);
                            errorVariables.put("stepUrl", currentUrl);
                        } else {
                            currentStep.setAvailability(false, 9002);
                        }
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (errorMsg.indexOf("rbm element is not visible in") != -1) {
                        // Marked as a hard failure so that the intelligent-skip block does not
                        // clear it.
                        avoidFurtherCheck = true;
                        JSONObject errorVariables = new JSONObject();
                        // Same marker scheme as for missing elements: 5418 for an assert check,
                        // otherwise 5416 with the content between the markers.
                        if (errorMsg.indexOf("assert element check") != -1)
                            currentStep.setAvailability(false, 5418);
                        else {
                            currentStep.setAvailability(false, 5416);
                            errorVariables.put("content", errorMsg.substring(errorMsg.indexOf("$$s247$$") + 8, errorMsg.lastIndexOf("$$s247$$")));
                        }

                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("stepUrl", currentUrl);
                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);
                    } else if (
                            (((throwable instanceof TimeoutException) || (throwable instanceof ElementNotVisibleException) || (throwable instanceof SeleniumException)) && (throwable.getMessage().toLowerCase().indexOf("element is not currently visible") != -1 || throwable.getMessage().indexOf("waiting for visibility") != -1)) ||
                                    throwable.getMessage().toLowerCase().indexOf("arguments[0] is undefined") != -1 ||
                                    throwable.getMessage().toLowerCase().indexOf("is undefined") != -1

                    ) {
                        // check for page load before comparing the current URL
                        realBrowserDriver.waitForPageLoad("1");
                        Boolean isPageResponse = realBrowserDriver.pageResponseState;
                        String previousAction = realBrowserDriver.previousAction;
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " revious action is  " + previousAction);
                        // Unlike the missing-element branch, an internal URL alone does not lead
                        // to 9004 here; only a missing page response after load_page does.
                        if (!isPageResponse && !previousAction.isEmpty() && previousAction.equals("load_page")) {

                            currentStep.setAvailability(false, 9004);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("stepUrl", currentUrl);
                            currentStep.setErrorVariablesObject(errorVariables);

                        } else {

                            // The expected URL follows the same rule as for missing elements: the
                            // previous step's URL for a first action, the captured URL otherwise.
                            String verifyAgainstURL = null;
                            if (currentStep.getActions().size() == 1) {
                                verifyAgainstURL =
                                        (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                            } else {
                                verifyAgainstURL =
                                        (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                            }

                            String displayName = (currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0) ? currentAction.getDisplayName() : null;


                            // The codes follow the missing-element pattern shifted by four: 5411
                            // for name and moved, 5412 for name only, 5413 for moved only, 5414
                            // for neither. Here URLs are compared without trimming.
                            if (displayName != null) {
                                if (verifyAgainstURL != null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())) {
                                    currentStep.setAvailability(false, 5411);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("dispName", displayName);
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("capturedURL", verifyAgainstURL);
                                    currentStep.setErrorVariablesObject(errorVariables);
                                } else {
                                    currentStep.setAvailability(false, 5412);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("dispName", displayName);
                                    errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                }
                            } else {
                                if (verifyAgainstURL != null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())) {
                                    currentStep.setAvailability(false, 5413);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("capturedURL", verifyAgainstURL);
                                    errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                } else {
                                    // Other than display name and URL
                                    currentStep.setAvailability(false, 5414);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                }
                            }
                        }
                    } else if (throwable instanceof NoSuchFrameException && throwable.getMessage().toLowerCase().indexOf("unable to locate frame") != -1 || throwable.getMessage().toLowerCase().equalsIgnoreCase("unable to locate frame")) {
                        // Taken for a NoSuchFrameException mentioning an unlocatable frame, or for
                        // any exception whose whole message is exactly that text, because && binds
                        // before || in the condition.
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 90024);
                        JSONObject errorVariables = new JSONObject();
                        // The frame locator is the action's identifier type and value joined by an
                        // equals sign.
                        errorVariables.put("frameLocator", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("stepUrl", currentUrl);
                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().trim().contains("timeout") && throwable instanceof TimeoutException) {
                        // A TimeoutException whose message mentions timeout is reported like an
                        // unloaded page with 9004. Other TimeoutExceptions reach the 9006 branch
                        // further down.
                        currentStep.setAvailability(false, 9004);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", currentUrl);
                        currentStep.setErrorVariablesObject(errorVariables);
                    } else if (throwable instanceof WebDriverException && throwable.getMessage().toLowerCase().indexOf("element must be user-editable") != -1) {
                        // Typing into an element that is not user-editable gives 90025 with step,
                        // element, URL and step number.
                        currentStep.setAvailability(false, 90025);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepUrl", currentUrl);
                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);
                    } else if (throwable instanceof UnhandledAlertException) {

                        // The element string and the dialog text are joined into one value, so the
                        // report shows both under the element key.
                        currentStep.setAvailability(false, 9005);
                        JSONObject errorVariables = new JSONObject();

                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue()+"\" Content of model Dialog is \" "+modalError);
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable instanceof TimeoutException) {
                        // A TimeoutException not caught by the earlier visibility or timeout-text
                        // checks gets 9006 with only the element locator.
                        currentStep.setAvailability(false, 9006);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable instanceof NoAlertPresentException) {

                        // A missing alert records 9007 with no error variables.
                        currentStep.setAvailability(false, 9007);

                    } else if (throwable instanceof StaleElementReferenceException) {

                        // A stale element is retried while the action's retry count is below 5.
                        // For click_element, the click is redone through JavaScript after a fresh
                        // lookup. Every retry case returns without recording an error, even when
                        // the JavaScript click failed.
                        if( currentAction.getRetryCount() < 5 ){

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " retrying the action " + action + " on StaleElementReferenceException");
                            currentAction.retryAction();

                            try{
                                if(action.equals("click_element")) {

                                    WebElement element = webDriver.findElement(currentAction.getBy());
                                    JavascriptExecutor executor = (JavascriptExecutor) webDriver;
                                    executor.executeScript("arguments[0].click();", element);

                                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " click via js succeeded after element is not clickable (staleElementReferenceException) ");
                                }

                            }catch(Exception e){
                                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle staleElementReferenceException sending error code, proceeding with next action");
                            }

                            return;

                        }

                        // Once the retry count reaches 5, the staleness is recorded as 9008 with
                        // the element locator.
                        currentStep.setAvailability(false, 9008);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariablesObject(errorVariables);

                    }else if( throwable.getMessage().toLowerCase().indexOf("element is read-only") != -1 ){

                        // Messages with the exact read-only wording were already dropped above.
                        // This branch handles other read-only messages by writing the value
                        // attribute through JavaScript, and returns on success.
                        try{

                            WebElement element = webDriver.findElement(currentAction.getBy());
                            JavascriptExecutor executor = (JavascriptExecutor) webDriver;
                            // the value is passed as a script argument so quotes in it cannot break the script
                            executor.executeScript("arguments[0].setAttribute('value', arguments[1])", element, currentAction.getValue());

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " set text via js succeeded after element is read-only");

                            return;

                        }catch(Exception e){

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle element is read-only sending error code");

                            // If the JavaScript write fails, the error is recorded as 5409 with
                            // the expected URL, whether or not the page actually moved.
                            String verifyAgainstURL = null;
                            if (currentStep.getActions().size() == 1) {
                                verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                            } else {
                                verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                            }

                            currentStep.setAvailability(false, 5409);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            errorVariables.put("stepName", currentStep.getStepName());
                            errorVariables.put("capturedURL", verifyAgainstURL);
                            errorVariables.put("stepUrl", currentUrl);
                            errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());

                            currentStep.setErrorVariablesObject(errorVariables);

                        }
                    } else if (throwable instanceof NoSuchWindowException) {

                        try {
                            //The current window is already closed.
                            webDriver.switchTo().defaultContent();
                            // After a successful switch to the default content, playback continues
                            // with no error recorded.
                            return;
                        } catch (Exception e) {

                            // If even the switch fails, 9009 is recorded with the action's locator
                            // reported as the window name.
                            avoidFurtherCheck = true;
                            currentStep.setAvailability(false, 9009);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("windowName", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            currentStep.setErrorVariablesObject(errorVariables);

                        }

                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to select window") != -1) {
                        // Only the identifier value is reported as the window locator, without its
                        // type.
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 90026);

                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", currentUrl);
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("windowLocator", currentAction.getElementIdentifierValue());
                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);
                    }
                    else if (throwable.getMessage().toLowerCase().equals("script play timeout")) {
                        // This exact lowercase match and the four after it need the whole message
                        // to equal the text, so any extra text makes them miss; each one marks a
                        // hard failure with its own code.
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 9012);
                    } else if (throwable.getMessage().toLowerCase().equals("access is denied due to invalid credentials")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5403);

                    } else if (throwable.getMessage().toLowerCase().equals("page not found")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5404);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);
                    } else if (throwable.getMessage().toLowerCase().equals("url is forbidden for this server")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5415);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().equals("internal server error")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5405);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to connect") != -1
                            || (throwable.getMessage().toLowerCase().indexOf("neterror") != -1 && throwable.getMessage().toLowerCase().indexOf("connectionfailure") != -1)) {

                        // Connection failures are recognised by plain text, or by a neterror
                        // message that also names connectionfailure; the next branch uses the same
                        // pattern with dnsnotfound for name resolution.
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5301);

                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().indexOf("unable to resolve") != -1
                            || (throwable.getMessage().toLowerCase().indexOf("neterror") != -1 && throwable.getMessage().toLowerCase().indexOf("dnsnotfound") != -1)) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5306);

                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().indexOf("unreachable host ") != -1) {

                        // The marker ends with a space, so the message must continue after the
                        // words unreachable host for this branch to match.
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5314);

                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().equals("bad request")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5406);

                    } else if (throwable.getMessage().toLowerCase().equals("service unavailable")) {

                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5399);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", currentUrl);
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().indexOf("neterror") != -1) {

                        // This general neterror branch comes after the connection and DNS cases,
                        // so those keep their own codes.
                        avoidFurtherCheck = true;
                        // The reason is the part before the first &, cut after the first =; for
                        // example about:neterror?e=nssFailure2&u=x gives nssFailure2. It is only
                        // logged.
                        String errorReason = throwable.getLocalizedMessage().split("&")[0];
                        errorReason = errorReason.contains("=") == true ? errorReason.substring(errorReason.indexOf("=")+1) : errorReason;
                        LOG.log(Level.INFO, "neterrormessage:" + errorReason + "------->" + errorReason.toLowerCase());

                        // Sub-markers are checked in order, and the first one found sets the code;
                        // a message naming nettimeout gets 12513, for example.
                        if (throwable.getMessage().toLowerCase().indexOf("nssfailure") != -1) {
                            currentStep.setAvailability(false, 12526);
                        } else if (throwable.getMessage().toLowerCase().indexOf("proxyconnectfailure") != -1) {
                            currentStep.setAvailability(false, 12515);
                        } else if (throwable.getMessage().toLowerCase().indexOf("nettimeout") != -1) {
                            currentStep.setAvailability(false, 12513);
                        } else if (throwable.getMessage().toLowerCase().indexOf("redirectloop") != -1) {
                            currentStep.setAvailability(false, 12517);
                        } else if (throwable.getMessage().toLowerCase().indexOf("filenotfound") != -1) {
                            currentStep.setAvailability(false, 12504);
                        }

                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        currentStep.setErrorVariablesObject(errorVariables);

                    } else if (throwable.getMessage().toLowerCase().indexOf("element is disabled and so may not be used for actions") != -1 || throwable.getMessage().toLowerCase().indexOf("element is disabled") != -1) {

                        // Disabled elements are reported with 9017 and no JavaScript workaround is
                        // tried.
                        currentStep.setAvailability(false, 9017);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);

                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " exception notified while entering the value in text field --> element is disabled and so may not be used for actions");

                    } else if ((throwable.getMessage().toLowerCase().indexOf("element is not clickable at point") == -1 && (throwable.getMessage().toLowerCase().indexOf("is not clickable at point") == -1 || !(throwable instanceof ElementClickInterceptedException))) || isElementClickableCount > 25) {

                        // Click-at-point errors skip this branch while isElementClickableCount is
                        // 25 or less. These are messages containing element is not clickable at
                        // point, or an ElementClickInterceptedException saying is not clickable at
                        // point. Every other error, and those errors once past the cap, comes
                        // here, where driver check messages map to fixed codes built from driver
                        // fields.
                        if (throwable.getMessage().indexOf("navigate Url doesn't match with the host") != -1) {
                            avoidFurtherCheck = true;
                            currentStep.setAvailability(false, 5421);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("navigateUrl", realBrowserDriver.navigateUrl);
                            errorVariables.put("hostUrl", realBrowserDriver.hostUrl);
                            currentStep.setErrorVariablesObject(errorVariables);
                        }else if (throwable.getMessage().indexOf("We support only http/https protocol") != -1) {
                            avoidFurtherCheck = true;
                            currentStep.setAvailability(false, 5102);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("restrictedProtocol", realBrowserDriver.restrictedProtocol);
                            currentStep.setErrorVariablesObject(errorVariables);
                        }else if (throwable.getMessage().indexOf("rbm keyword check is failed") != -1) {
                            avoidFurtherCheck = true;
                            // Keyword-check failures set isContentCheckDown, so the page source is
                            // saved as HTML instead of a screenshot.
                            currentStep.setAvailability(false, 5423);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("dkey", realBrowserDriver.downKeyWord);
                            errorVariables.put("difer", realBrowserDriver.downIdenifier);
                            currentStep.setErrorVariablesObject(errorVariables);
                            isContentCheckDown=true;
                        }else if (throwable.getMessage().indexOf("rbm keyword check not presesnt is failed") != -1) {
                            avoidFurtherCheck = true;
                            currentStep.setAvailability(false, 5425);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("adkey", realBrowserDriver.assertdownKeyWord);
                            errorVariables.put("adifer", realBrowserDriver.assertdownIdenifier);
                            currentStep.setErrorVariablesObject(errorVariables);
                            isContentCheckDown=true;
                        }else if (  throwable instanceof  NoSuchSessionException  ) {
                            // A lost session is recorded as 45001 with an empty variables object.
                            avoidFurtherCheck = true;
                            currentStep.setAvailability(false, 45001);
                            JSONObject errorVariables = new JSONObject();
                            currentStep.setErrorVariablesObject(errorVariables);
                        }
                        else if (errorMsg.contains("site24x7 js dynamic exception -") ) {
                            // Messages with the dynamic exception marker get 9024. Only the marker
                            // itself is cut off, so any space after it stays at the start of
                            // dynamicReason.
                            currentStep.setAvailability(false, 9024);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("stepNumber", realBrowserDriver.getStepNumber());
                            // The reason is the rest of the message after the marker.
                            errorVariables.put("dynamicReason",  errorMsg.substring(errorMsg.indexOf("js dynamic exception -") + "js dynamic exception -".length()));
                            currentStep.setErrorVariablesObject(errorVariables);
                        }else{

                            // Anything not matched so far is logged with its stack trace and sent
                            // as an error report to a fixed recipient list. It is then recorded as
                            // 9000 or 9002, depending on whether error variables could be built.
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "Unhandled Exception while executing " + action + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + "\n Error trace : \n" + Util.getStackTrace(throwable));
                            RealBrowserUtil.sendErrorReport("[Unhandled Error - "+realBrowserDriver.locId+" ] RBM Error Notification "+realBrowserDriver.monitorID, "Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: "+realBrowserDriver.locId + "\n\n" + Util.getStackTrace(throwable), "dev1@team.example,dev2@team.example,dev3@team.example,dev4@team.example");
                            JSONObject errorVariables = getErrorVariables(throwable, true);

                            if (errorVariables.length() == 0) {
                                currentStep.setAvailability(false, 9000);
                                errorVariables.put("stepUrl", currentUrl);
                            } else {
                                currentStep.setAvailability(false, 9002);

                            }

                            currentStep.setErrorVariablesObject(errorVariables);
                        }

                    }else{

                        try{
                            // The driver flag is set and the attempt counted before the click, so
                            // failed attempts also count toward the cap of 25.
                            realBrowserDriver.isElementPresentEx = true;
                            isElementClickableCount++;
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " try Via js now if element is not clickabel ");
                            WebElement element = webDriver.findElement(currentAction.getBy());
                            JavascriptExecutor executor = (JavascriptExecutor)webDriver;
                            // The click runs through JavaScript on a fresh lookup, so it is not
                            // blocked by whatever covers the click point; success returns with no
                            // error recorded.
                            executor.executeScript("arguments[0].click();", element);

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " click via js succeeded after element is not clickable (overlay issue fixed) ");
                            return;

                        }catch(Exception e){

                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle  sending error code  "+e.getMessage());
                            // On failure, an error report is sent and the step gets 5409 with the
                            // expected URL. That code lies inside the skip-step range, so skip
                            // step can clear it too.
                            RealBrowserUtil.sendErrorReport("[Unhandled Error - "+realBrowserDriver.locId+" ] RBM Error Notification "+realBrowserDriver.monitorID, "Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: "+realBrowserDriver.locId + "\n\n" + Util.getStackTrace(throwable), "dev1@team.example,dev2@team.example,dev3@team.example,dev4@team.example");
                            String verifyAgainstURL = null;
                            if (currentStep.getActions().size() == 1) {
                                verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                            } else {
                                verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                            }


                            currentStep.setAvailability(false, 5409);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            errorVariables.put("stepName", currentStep.getStepName());
                            errorVariables.put("capturedURL", verifyAgainstURL);
                            errorVariables.put("stepUrl", currentUrl);
                            currentStep.setErrorVariablesObject(errorVariables);
                        }


                    }

                    // Counts only exceptions that reached a recorded outcome; ignored, retried and
                    // dropped cases returned earlier and are not counted.
                    realBrowserDriver.failureCount++;

                    int errorCode = currentStep.getErrorCode();
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " just before skipping the step check ");
                    // To perform skip step
                    if (!currentStep.getAvailability() && realBrowserDriver.isSkipStep && errorCode >= 5407 && errorCode <= 5414) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " proceeding to skip action ");
                        // to move to next step
                        currentStep.setAvailability(true, 0);
                        currentStep.setErrorVariablesObject(null);
                        return;
                    }

		    //check for intelligent avoid
		    if(realBrowserDriver.isIntelligentActionSkip){

			// The previous failure is read first, and then the current code and variables are
			// saved as the new previous ones before any override below.
			int previousECode = realBrowserDriver.previousErrorCode;
			JSONObject prevErrorvar = realBrowserDriver.previousErrorVariables;
			LOG.log(Level.SEVERE,realBrowserDriver.monitorID + " previous action availabilty is   " + isPreviousActionAvailability + " previous error code " + previousECode + " previous var " + prevErrorvar );

			// The implicit element timeout is set to "3" only once, guarded by
			// isElementTimeOutChanged.
			if(!realBrowserDriver.isElementTimeOutChanged) {
			    realBrowserDriver.setImplicitTimeOut("3");
			    realBrowserDriver.isElementTimeOutChanged = true;
			}

			realBrowserDriver.previousErrorCode = currentStep.getErrorCode();
			realBrowserDriver.previousErrorVariables = currentStep.getErrorVariablesObject();
			// Hard failures keep their own error, unless the previous action also failed with
			// non-empty variables; in that case the previous error replaces the current one.
			if(avoidFurtherCheck){

			    if(!isPreviousActionAvailability && prevErrorvar.length() > 0){

				currentStep.setAvailability(false, previousECode);
				currentStep.setErrorVariablesObject(prevErrorvar);

			    }

			}else {
			    // For other failures, a successful previous action lets playback move on: the
			    // error is cleared and the method returns without a shutdown. Otherwise the
			    // previous error is restored.
			    if (isPreviousActionAvailability) {
				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " as previous action was available , we can move  ");
				currentStep.setAvailability(true, 0);
				currentStep.setErrorVariablesObject(null);
				return;
			    } else {

				currentStep.setAvailability(false, previousECode);
				currentStep.setErrorVariablesObject(prevErrorvar);

			    }
			}


		    }
                        // takeScreenShot checks the step's availability itself, so evidence is
                        // saved only if the step is still unavailable after the overrides above.
                        takeScreenShot(isContentCheckDown,webDriver);

            } else {

                String trace = "";
                // With no throwable, the current thread's stack is collected so the report shows
                // where the call came from.
                if ( throwable == null ){
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Error Details :" + "\n" + "Error Class = " + "null" +"\n"+ realBrowserDriver.monitorID + " Error trace : " + "\n" + trace);
                    for(StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace())
                        trace = trace + stackTraceElement.toString();
                    LOG.log(Level.SEVERE, trace);

                }
                else{
                    trace = Util.getStackTrace(throwable);
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Error Details :" + "\n" + "Error Class = " + throwable.getClass().getName() +"\n"+ realBrowserDriver.monitorID + " Error trace : " + "\n" + trace);
                }

                // Null and NullPointerException cases are always reported to the fixed recipient
                // list as unhandled errors.
                RealBrowserUtil.sendErrorReport("[Unhandled Error - "+realBrowserDriver.locId+" ] RBM Error Notification "+realBrowserDriver.monitorID, "Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: "+realBrowserDriver.locId + "\n\n" + trace, "dev1@team.example,dev3@team.example,dev2@team.example,dev4@team.example");
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception while executing " + currentAction.getAction() + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + " HANDLE THIS EXCEPTION PROPERLY " + (throwable != null ? throwable.getMessage() : null));

                // With useMsg false the reason stays ".", so a successful build records 9002 with
                // the action, the locator and that one-character reason.
                JSONObject errorVariables = getErrorVariables(throwable, false);

                if (errorVariables.length() == 0) {
                    currentStep.setAvailability(false, 9000);
                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());

                } else {
                    currentStep.setAvailability(false, 9002);
                }

                currentStep.setErrorVariablesObject(errorVariables);

                    // The content flag is false here, so an image screenshot is attempted rather
                    // than an HTML capture.
                    takeScreenShot(false,webDriver);

            }
        }
        catch (Exception e) {
            // Any failure inside the handling is only logged, and control still reaches the
            // shutdown below.
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Exception in SCriptStatus-onException : " + e);
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " "+ Util.getStackTrace(e));
        }

        // Every path that did not return ends here, including the path where handling failed; the
        // flag marks that this listener requested the shutdown.
        realBrowserDriver.isShutDownFromScriptStatus=true;
        realBrowserDriver.shutDown();

    }

    /**
     * Saves evidence only when the step is unavailable, currentStatus is 1 and
     * storeTroubleScreenShots is on. Keyword-check failures save the page source as hr_ plus
     * stepId, locId and collectionTime with .html under HTMLContent. All others save a PNG with
     * the ss_ prefix under ScreenShots and register it on the step. Both folders sit under
     * RealBrowser in the eum.home system property directory.
     */
    public void takeScreenShot(boolean isContentCheckDown,WebDriver webDriver){

        try {

            if (!currentStep.getAvailability() &&  realBrowserDriver.currentStatus == 1 && realBrowserDriver.storeTroubleScreenShots ){

                File scrFile =null;
                File destFile=null;

                try{
                    if(isContentCheckDown){

                        // The HTML path neither marks screenshot presence nor adds to the
                        // screenshot sequence, so the step lists no image for keyword failures.
                        destFile = new File( System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "HTMLContent" + File.separator + "hr_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".html");
                        FileWriter fileWriter=null;
                        try{
                            fileWriter = new FileWriter(destFile );
                            // A write failure is only printed, and the writer is still closed in
                            // the finally block.
                            fileWriter.write(webDriver.getPageSource());

                        }catch(Exception e){
                            e.printStackTrace();
                        }finally{
                            if(fileWriter!=null){
                                try{
                                    fileWriter.close();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }

                        }

                    }else{

                        // Selenium writes the capture to a temporary file, which is copied to the
                        // named destination and then deleted.
                        scrFile = ((TakesScreenshot)webDriver).getScreenshotAs(OutputType.FILE);
                        destFile = new File( System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator + "ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
                        FileHandler.copy(scrFile, destFile);
                        FileHandler.delete(scrFile);
                        currentStep.setScreenShotPresence(true);
                        // The step URL is refreshed from the driver's own driver field at capture
                        // time.
                        currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
                        // The name added must match the file written above; both are built from
                        // the same step ID, location ID and collection time.
                        currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");

                    }

                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID +  " Screen shot saved in "+ destFile.getAbsolutePath());

                }
                catch (WebDriverException e) {

                    // WebDriver failures during capture are printed here; any other exception
                    // falls to the outer catch, so saving evidence never throws to the caller.
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception is scriptStatus ");
                    e.printStackTrace();

                }
            }
        } catch (Exception e) {

            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception while taking the screenhot ");

        }

    }

    /**
     * Builds the action, locator and reason variables used for code 9002; an empty result tells
     * callers that building failed, and they then use 9000. With useMsg, the reason is the message
     * text before its first colon; for example no such element: Unable to locate gives no such
     * element. A message without a colon is kept whole.
     */
    public JSONObject getErrorVariables(Throwable throwable, boolean useMsg) {

        JSONObject errorVariables = new JSONObject();
        // Stays "." when useMsg is false, so no message is read in that case.
        String emsg = ".";
        try {
            if (useMsg) {
                emsg = throwable.getMessage();
                // Example of the length cut: a 75-character prefix becomes its first 59 characters
                // plus three dots, 62 characters in all.
                if (emsg != null && !emsg.isEmpty() && emsg.indexOf(":") != -1) {
                    emsg = emsg.substring(0, emsg.indexOf(":"));
                    if (emsg.length() > 60) {
                        emsg = emsg.substring(0, 59) + "...";
                    }
                }
            }
            errorVariables.put("action", currentAction.getAction());
            errorVariables.put("locator", currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue());
            errorVariables.put("exreason", emsg);
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Now the msg is  : " + emsg);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception while getting the  Error variable: ");
            // On any failure, such as a missing current action, partial entries are discarded so
            // that the caller sees an empty object.
            errorVariables = new JSONObject();
        }

        return errorVariables;
    }

}
