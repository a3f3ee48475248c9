/*
 * Monitors a scripted browser session by listening to WebDriver events: element lookups and
 * navigations start timing on the current StepAction, and clicks, value changes and navigations
 * end it. When the driver reports an exception, onException first drops a set of known harmless
 * failures, then sorts the rest by exception type and message into an availability code and a JSON
 * object of error variables on the current TransactionStep. It may retry, use a JavaScript
 * fallback, or hand off to intelligent play; then skip rules, a page-error check and a screenshot
 * or HTML dump follow. Paths that return early let playback go on, while paths that reach the end
 * of onException shut the owning driver down. setCurrentStep and setCurrentAction must be called
 * before events arrive, since most callbacks use those fields directly.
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
 * Works in tandem with RealBrowserCommonDriver: many of the driver's public fields (flags,
 * counters, previous action and error state) are read and written here directly, so changes made
 * in this listener affect what the driver does after the callback returns.
 */
public class ScriptStatusv4 implements WebDriverEventListener {

    /**
     * Most failure diagnostics below are logged at SEVERE with the monitor id as prefix, including
     * cases that are ignored, so the log records each decision taken.
     */
    private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");
    /**
     * Owning driver, set once by the constructor; every failure path reads its configuration and
     * calls back into it, so it must not be null when events fire.
     */
    RealBrowserCommonDriver realBrowserDriver =   null;
     /**
      * Counts click-not-clickable recoveries across all calls; it is never reset here. Recovery
      * runs while the value is at most 25, so with a start of 0 the values 0 through 25 allow 26
      * recoveries before the error is reported normally.
      */
     public int isElementClickableCount =   0 ;
            
    /**
     * Package-private; the listener is built by the driver code that owns it and then registered
     * for events.
     */
    ScriptStatusv4(RealBrowserCommonDriver rbDriver){
        this.realBrowserDriver = rbDriver;
    }
    
    /**
     * The refresh, screenshot, window-switch and alert callbacks do nothing, so those operations
     * neither start nor end the current action's timing.
     */
    @Override
    public void afterNavigateRefresh(WebDriver wd) {
    }

    @Override
    public void beforeNavigateRefresh(WebDriver wd) {

    }

    @Override
    public <X> void beforeGetScreenshotAs(OutputType<X> ot) {

    }

    @Override
    public <X> void afterGetScreenshotAs(OutputType<X> ot, X t) {

    }

    @Override
    public void beforeSwitchToWindow(String string, WebDriver wd) {

    }

    @Override
    public void afterSwitchToWindow(String string, WebDriver wd) {
    }

    @Override
    public void beforeAlertDismiss(WebDriver wd) {

    }

    @Override
    public void afterAlertDismiss(WebDriver wd) {

    }

    @Override
    public void beforeAlertAccept(WebDriver wd) {

    }

    @Override
    public void afterAlertAccept(WebDriver wd) {

    }

   
    /**
     * Step on which failures are recorded; onException and takeScreenShot dereference it, and the
     * browser-creation failure path replaces it with a synthetic step.
     */
    private TransactionStep currentStep = null;
    
     /**
      * Alert text captured when an UnhandledAlertException is seen; it is kept across calls and
      * used later in the same handling to put the dialog content into the 9005 error variables.
      */
     private String modalError = "";
    /**
     * Action whose timer the event callbacks start and end; replacing it between a before and
     * after callback makes the end land on a different action than the start.
     */
    private StepAction currentAction = null;
      /**
       * Set on each handled exception from the current URL's prefix; the page-load timeout branch
       * only grants extra waiting time when this is true.
       */
      private   Boolean isBlankUrl = false;
  
    /**
     * Must be set before any exception arrives, since classification writes codes and error
     * variables straight onto this step.
     */
    public void setCurrentStep(TransactionStep step) {
        currentStep = step;
    }

    public void setCurrentAction(StepAction action) {
         currentAction = action;
    }

    public StepAction getCurrentAction() {
        return currentAction;
    }

    @Override
    public void beforeChangeValueOf(WebElement we, WebDriver wd) {

    }

    /**
     * Timing for typing ends here; it was started by beforeFindBy when the element was looked up,
     * because beforeChangeValueOf does nothing.
     */
    @Override
    public void afterChangeValueOf(WebElement we, WebDriver wd) {
        currentAction.end();
    }

    @Override
    public void beforeChangeValueOf(WebElement we, WebDriver wd, CharSequence[] sequences) {

    }

    /**
     * This overload with key sequences leaves timing alone, so only the two-argument variant
     * closes the action's timer.
     */
    @Override
    public void afterChangeValueOf(WebElement we, WebDriver wd, CharSequence[] sequences) {
    }

    @Override
    public void beforeClickOn(WebElement we, WebDriver wd) {
    
    }

    
    /**
     * Ends the timer started by the element lookup that preceded the click.
     */
    @Override
    public void afterClickOn(WebElement we, WebDriver wd) {
        currentAction.end();
    }

    /**
     * Each element lookup restarts the timer, so an action's measured time runs from its last
     * lookup to the click or value change that ends it; afterFindBy leaves the timer running.
     */
    @Override
    public void beforeFindBy(By by, WebElement we, WebDriver wd) {
        currentAction.start();
    }
    
   
    @Override
    public void afterFindBy(By by, WebElement we, WebDriver wd) {

    }

    /**
     * Back, forward and navigate-to each bracket their own timing, starting before and ending
     * after the navigation, independently of element lookups.
     */
    @Override
    public void beforeNavigateBack(WebDriver wd) {
        currentAction.start();
    }

    @Override
    public void afterNavigateBack(WebDriver wd) {
      currentAction.end();      
    }

    @Override
    public void beforeNavigateForward(WebDriver wd) {
        currentAction.start();
    }

    @Override
    public void afterNavigateForward(WebDriver wd) {
         currentAction.end();
    }

    @Override
    public void beforeNavigateTo(String string, WebDriver wd) {
        currentAction.start();
    }

    @Override
    public void afterNavigateTo(String string, WebDriver wd) {
        currentAction.end();
    }

    /**
     * Script execution and text reads do not touch the timer or any state here.
     */
    @Override
    public void beforeScript(String string, WebDriver wd) {

    }

    @Override
    public void afterScript(String string, WebDriver wd) {

    }

    @Override
    public void beforeGetText(WebElement we, WebDriver wd) {
    }

    @Override
    public void afterGetText(WebElement we, WebDriver wd, String string) {
    }

    /**
     * Gets its result by filtering, then classifying: ignorable failures return at once, otherwise
     * the action timer ends, the URL is read, exactly one branch of the long if-else chain sets
     * the availability code and error variables, skip rules may clear or replace them, a
     * page-error check and screenshot follow, and the driver is shut down. Any exception thrown
     * while handling is logged and still leads to shutdown; only the explicit returns avoid it.
     */
    @Override
    public void onException(Throwable t, WebDriver wd) {
        try {

            // Set only by the keyword-check branches; it makes takeScreenShot save the page HTML
            // instead of a PNG.
            boolean isContentCheckDown = false;
            // Set by branches whose error must stand; under intelligent action skip it stops an
            // available previous action from clearing this error.
            boolean avoidFurtherCheck = false;
            // Stays true unless intelligent action skip is on; it is only read inside the
            // intelligent-skip block further down.
            boolean isPreviousActionAvailability = true;
            // Marks failures that may really be page errors (element not found, page not loaded,
            // unhandled); it later triggers getPageErrorCode, which can override the code.
            boolean pageCheckError =   false;
            // The driver is asked for the previous action's availability before anything else
            // changes, because the driver's previous error state is overwritten later in this
            // call.
            if (realBrowserDriver.isIntelligentActionSkip) {
                isPreviousActionAvailability = realBrowserDriver.getPreviousActionAvailability("scriptStaus");
            }
            // Null throwables and NullPointerExceptions skip classification and go to the generic
            // branch near the end, which reports them with code 9000 or 9002.
            if (t != null && !(t instanceof NullPointerException)) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Error Details[not null] :\nError Class = " + t.getClass().getName());
                 
                // Browser creation failed, so there is no real step yet: a synthetic step with one
                // action is built to carry code 9013, and the driver is shut down here and the
                // method returns, bypassing the common shutdown at the end.
                if(t.getMessage().toLowerCase().equals("unable to create browser instance")){
                    realBrowserDriver.currentStep       =   new TransactionStep(0L, "Creating Web driver", "", "");
                    realBrowserDriver.currentStep.setScriptId(realBrowserDriver.monitorID+"");
                   realBrowserDriver.currentStep.begin();
                    StepAction action = new StepAction("Creating Web driver", "Creating Web driver");
                    realBrowserDriver.currentStep.addAction(action);
                    setCurrentStep(realBrowserDriver.currentStep);
                    currentStep.setAvailability(false, 9013);
                    realBrowserDriver.isShutDownFromScriptStatus  =   true;
                    realBrowserDriver.shutDown();   
                    return;  
                }
                // When playback is already off the exception is dropped without recording or
                // shutting down.
                if (!realBrowserDriver.getPlayOn()) {
                    return;
                }
           
            // Static flag shared through the driver class; clearing it here means one exception is
            // swallowed per time the flag is raised.
            if(RealBrowserCommonDriver.isErrorOccuredinIfCondition){
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" returning from the Exception Occured in ifelse condition syntax. ");
                RealBrowserCommonDriver.isErrorOccuredinIfCondition =   false;
                return;
            }
            String action = currentAction.getAction();
            if (currentAction != null) {
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Handling exception notified from " + currentAction.getBy() + ": " + realBrowserDriver.getExceptionMessage((Exception) t) + " *");
             // Alert text is captured before the ignore check so that, when dialogs are not
             // ignored, the later 9005 branch can report the dialog content.
             if(t instanceof UnhandledAlertException) {             
                modalError = realBrowserDriver.getAlert();
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" value of modal dialog is  "
                        + realBrowserDriver.isIgnoreModelDialog + " modal Dialogue is" + modalError);
                 if(realBrowserDriver.isIgnoreModelDialog){
                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" returning for next action as modal dialog has been ignored for this step ");
                return;
                 }
            }
            // Mouse-over failures are ignored unless the failure is a NoSuchElementException that
            // intelligent play could still handle (intelligent play on and not already running).
            // In that case all three inner terms are false, the exception falls through, and the
            // element-not-found branch either starts intelligent play or ignores it.
            if((action.equals("mouseOver") || action.equals("mouse_over_test_play")) &&(!(t instanceof NoSuchElementException) || !currentAction.intelligentPlayOn|| currentAction.intelligentPlayInProgress)) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " Mouse over filures can be ignored");
                // The test-play variant is marked for removal and tagged with the driver's current
                // mouse-over sequence number before returning.
                if(action.equals("mouse_over_test_play")){
                    currentAction.setRemoveFlag(Boolean.TRUE);
                    currentAction.setSeqNumber(realBrowserDriver.moverseqno);
                }
                return;
            }
               }
              // Lowercased, trimmed message used for most substring checks below; several other
              // checks use the raw message and are case-sensitive.
              String errorMsg = t.getMessage().toString().toLowerCase().trim();
              
              // Flags the driver for clicks that hit a renderer timeout or detached frame, but
              // does not return, so classification continues below.
              if(currentAction.getAction().contains("click_element") && (errorMsg.contains("timed out receiving message from renderer")|| (errorMsg.contains("target frame detached")) )){
                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" going to set the isElementPresentEx to true ");
                  realBrowserDriver.isElementPresentEx  =   true;
              }
            // The checks from here to the evaluate.js check return without recording an error or
            // shutting down, so playback moves to the next action; each matches the raw,
            // case-sensitive message, an exception type, or both.
            if (t.getMessage().toString().contains("Permission denied to access property")) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" avoiding Permission denied to access property issue");
                return;
            }
            if ((t.getMessage().toString().contains("Cyclic object value") && t instanceof JavascriptException)||(t.getMessage().toString().contains("too much recursion")&& t instanceof WebDriverException)) {
                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Recursive object exception, can be ignored");
                return;
            }
            if (t.getMessage().toString().contains("Element is read-only and so may not be used for actions")) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");
                return;
            }
            if (t.getMessage().toString().contains("An invalid or illegal string was specified")) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception notified is An invalid or illegal string was specified, can be ignored");
                return;
            }

            if (t instanceof InvalidSelectorException) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " InvalidSelectorError can be ignored");
                return;
            }

            if (t.getMessage().toString().contains("waiting for doc.body failed")) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception notified is waiting for doc.body failed, can be ignored");
                return;
            }

            // Scroll-into-view failures are only ignored when both the exception type and its
            // message text match; either alone falls through to classification.
            if (((t instanceof MoveTargetOutOfBoundsException && t.getMessage().indexOf("Element cannot be scrolled into view") != -1) || (t instanceof ElementNotInteractableException && t.getMessage().indexOf("could not be scrolled into view") != -1))) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " Exception notified is Element cannot be scrolled into view can be ignored");
                return;
            }

            if (t instanceof WebDriverException && t.getMessage().indexOf("waiting for evaluate.js load failed") != -1) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " Exception notified is Waiting for evaluate.js load failed can be ignored");
                return;
            }
          
                // The action's timer ends before the URL is read, so the time spent handling the
                // failure is not counted.
                if (currentAction != null) {
                    currentAction.end();
                }
                // Stays empty if reading the URL fails; an empty string matches none of the
                // internal prefixes below, so isBlankUrl becomes false.
                String currentUrl               =       "";
            try {
  
                if (currentStep != null) {

                    currentStep.setStepURL(wd.getCurrentUrl());
                }
                currentUrl  =    wd.getCurrentUrl();
            }catch(Exception e){
                 // If reading the URL throws, the new exception replaces the original for the rest
                 // of classification; for example, an alert that blocks getCurrentUrl turns the
                 // failure into an UnhandledAlertException, which reaches the 9005 branch unless
                 // dialogs are ignored.
                 t = e;
                 if(t instanceof UnhandledAlertException) {
                     modalError     =    realBrowserDriver.getAlert();
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" in catch block value of modal dialog is  "
                            +   realBrowserDriver.isIgnoreModelDialog   + " modal Dialogue is"+modalError);
                    if(realBrowserDriver.isIgnoreModelDialog){
                     LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" in catch block returning for next action as modal dialog has been ignored for this step ");
                     // Unlike the earlier alert check, this path also clears the ignore flag, so
                     // it takes effect once.
                     realBrowserDriver.isIgnoreModelDialog  =   false;
                     return;
                  }
                 }   
           }
             
            // Internal browser pages (about:, extension, file: and resource: URLs) count as blank,
            // meaning no real page has loaded.
            isBlankUrl  =   (currentUrl.startsWith("about:")||currentUrl.startsWith("moz:extension")||currentUrl.startsWith("file:")|| currentUrl.startsWith("resource:")) ;
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+"  current Url is " + currentUrl);
            // For reporting, an internal URL is replaced by the previous step's URL; for example,
            // "about:blank" becomes whatever getPrevStepURL returns.
            currentUrl = (currentUrl.startsWith("about:") || currentUrl.startsWith("moz:extension") || currentUrl.startsWith("file:") || currentUrl.startsWith("resource:")) ? currentStep.getPrevStepURL() : currentUrl;
                
            if (t instanceof NoSuchElementException) {
                pageCheckError  =    true;
                    // Used with String.matches, which must match the whole string, so the action
                    // must equal one name exactly: "click_element" matches, "click_element_x" does
                    // not.
                    String byRelatedActions = "click_element_test_play|click_element|double_click|mouseOver|showContextMenu|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys|set_text_test_play|set_password_test_play|type_keys_test_play|doubleClick_element_test_play";
                    // Intelligent play starts only if it is enabled and not already running, the
                    // action is element-based, and either status is 1, the script is being edited,
                    // or status is 0 with fewer than two earlier attempts. With status 0 the count
                    // goes 0 to 1 to 2, so the third such failure is reported normally.
                    if (currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress && action.matches(byRelatedActions)&& (realBrowserDriver.currentStatus == 1 || realBrowserDriver.isEditScript ||( realBrowserDriver.currentStatus ==0 && realBrowserDriver.unAvailIntellCount <2))){
                        if(realBrowserDriver.currentStatus==0){
                            realBrowserDriver.unAvailIntellCount++;
                        }
                       // Returns without recording an error or shutting down; intelligent play
                       // takes over locating the element.
                       realBrowserDriver.startIntelligentPlay(action, currentAction.getElementIdentifierType(), currentAction.getElementIdentifierValue());
                        return;
                    }
                      if ((action.equals("mouseOver") || action.equals("mouse_over_test_play"))) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Mouse over filures can be ignored");
                          
                        return;
                    }
                    Boolean isPageResponse          =   null;
                    String previousAction           =   null;
                    // Waiting for page load refreshes the driver's pageResponseState and
                    // previousAction, which are read right after, so this call must come first.
                    realBrowserDriver.waitForPageLoad("1");
                    isPageResponse          =   realBrowserDriver.pageResponseState;
                    previousAction      =   realBrowserDriver.previousAction;
                    boolean isWaitForElementCheck   =   realBrowserDriver.isWaitForElementPresenceCheck  ||   realBrowserDriver.isWaitForElementVisibilityCheck;
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page load has already been checked revious action is  "+previousAction
                        + " and waitForElementPresence Check "+  isWaitForElementCheck);
                   // The element error is reported when the page responded and is not internal, or
                   // the previous action was not load_page; only a load_page followed by a page
                   // that failed to respond (or is internal) is reported as 9004.
                   if ((isPageResponse && !isBlankUrl) || previousAction.isEmpty() || !previousAction.equals("load_page")) {
                        // Messages with the element-not-found marker come from the tool's own
                        // checks: assertion checks give 5419, others give 5417 with content cut
                        // from between the first and last delimiter, skipping the delimiter's 8
                        // characters. If the first delimiter starts at 10 and the last at 21,
                        // content is characters 18 to 20.
                        if (errorMsg.indexOf("rbm unable to locate element") != -1) {
                            JSONObject errorVariables   =   new JSONObject();
                            if(errorMsg.indexOf("assert element check") !=   -1){
                                currentStep.setAvailability(false, 5419);
                            }else{
                                currentStep.setAvailability(false, 5417);
                                errorVariables.put("content"        ,  errorMsg.substring(errorMsg.indexOf("$$s247$$")+8, errorMsg.lastIndexOf("$$s247$$")));
                            }    
                             
                                errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                errorVariables.put("stepName"   ,   currentStep.getStepName());
                                errorVariables.put("stepUrl"    ,   currentUrl);
                                errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                errorVariables.put("failCode"   ,   currentAction.getFailCode());
                                currentStep.setErrorVariablesObject(errorVariables);
                        } else if (isWaitForElementCheck) {
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " going to ignore Element check as we are explicitely waiting for element to be present/visible  ");
                            return;
                        } else {
                            // The first action of a step is compared with the previous step's URL,
                            // and later actions with the URL captured for this step; a null or
                            // blank value gives null, which means no URL comparison.
                            String verifyAgainstURL = null;
                            if (currentStep.getActions().size() == 1) {
                                verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                            } else {
                                verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                            }
                            String displayName = (currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0) ? currentAction.getDisplayName() : null;

                            // Four codes come from two questions, whether the action has a display
                            // name and whether the browser left the expected URL: named and moved
                            // 5407, named otherwise 5408, unnamed and moved 5409, unnamed
                            // otherwise 5410. The comparison here trims both URLs.
                            if (displayName != null) {
                                if (verifyAgainstURL != null && !verifyAgainstURL.trim().equals(wd.getCurrentUrl().trim())) {
                                    currentStep.setAvailability(false, 5407);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("dispName"   ,   displayName);
                                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                                    errorVariables.put("stepUrl"    ,   currentUrl);
                                    errorVariables.put("capturedURL",   verifyAgainstURL);
                                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                } else {
                                    currentStep.setAvailability(false, 5408);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                                    errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl"    ,   currentUrl);
                                    errorVariables.put("dispName"   ,   displayName);
                                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                }
                            } else {
                                if (verifyAgainstURL != null && !verifyAgainstURL.trim().equals(wd.getCurrentUrl().trim())) {
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                                    errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl"    ,   currentUrl);
                                    errorVariables.put("capturedURL",   verifyAgainstURL);
                                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                    errorVariables.put("failCode"   ,   currentAction.getFailCode());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                    currentStep.setAvailability(false, 5409);
                                } else {
                                    currentStep.setAvailability(false, 5410);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                                    errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl"    ,   currentUrl);
                                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                    errorVariables.put("failCode"   ,   currentAction.getFailCode());
                                    currentStep.setErrorVariablesObject(errorVariables);
                                }
                            }

                        }
                    } else {
                        // Page did not load after a load_page action, so only the URL is recorded.
                        currentStep.setAvailability(false, 9004);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",currentUrl);
                    currentStep.setErrorVariablesObject(errorVariables);
                    }
                } else if (t instanceof WebDriverException && t.getMessage().toLowerCase().indexOf("can't access dead object") != -1) {
                    // Outside the first action (previous action set), a dead-object error is
                    // handled by moving up one frame and continuing; otherwise it is reported like
                    // an unhandled error.
                    String previousAction      =   realBrowserDriver.previousAction;
                    if (!previousAction.isEmpty()) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "  Ignoring exception can't access dead object and selectFrame(\"relativup\") is added");
                        realBrowserDriver.selectFrame("relative=up");
                        return;
                    }
                    // getErrorVariables returns an empty object only when building it failed; that
                    // case gets code 9000 with the URL, otherwise 9002 with action, locator and
                    // reason.
                    JSONObject errorVariables   =   getErrorVariables(t,true);
                    if(errorVariables.length()  ==  0){
                         currentStep.setAvailability(false, 9000);
                         errorVariables.put("stepUrl",currentUrl);
                    }  else {
                         currentStep.setAvailability(false, 9002);
                    }
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (errorMsg.indexOf("rbm element is not visible in") != -1) {
                    // Same layout as the element-not-found marker branch: assertion checks give
                    // 5418, others 5416 with the content between the first and last delimiter.
                    avoidFurtherCheck = true;
                    JSONObject errorVariables = new JSONObject();
                    if(errorMsg.indexOf("assert element check") !=   -1){
                        currentStep.setAvailability(false, 5418);
                    }else{
                         currentStep.setAvailability(false, 5416);
                         errorVariables.put("content"        ,  errorMsg.substring(errorMsg.indexOf("$$s247$$")+8, errorMsg.lastIndexOf("$$s247$$")));
                        }
                     errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                     errorVariables.put("stepName"   ,   currentStep.getStepName());
                     errorVariables.put("stepUrl"    ,   currentUrl);
                     errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                     errorVariables.put("failCode"   ,   currentAction.getFailCode());
                     currentStep.setErrorVariablesObject(errorVariables);

                } else if (((t instanceof TimeoutException || t instanceof SeleniumException) && ((t.getMessage().toLowerCase().indexOf("element is not currently visible") != -1) || (t.getMessage().indexOf("waiting for visibility") != -1)))
                        || ((t.getMessage().toLowerCase().indexOf("arguments[0] is undefined") != -1) || t.getMessage().toLowerCase().indexOf("is undefined") != -1)) {
                    // Entered for visibility timeouts, and also for any message containing "is
                    // undefined" whatever its type. The page-load check mirrors the
                    // element-not-found branch: 9004 only when load_page was followed by a page
                    // that did not respond.
                    realBrowserDriver.waitForPageLoad("1");
                    Boolean isPageResponse      =   realBrowserDriver.pageResponseState;
                    String previousAction       =   realBrowserDriver.previousAction;
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " revious action is  " + previousAction);
                    if (!isPageResponse && !previousAction.isEmpty() && previousAction.equals("load_page")) {
                        pageCheckError  =   true;
                        currentStep.setAvailability(false, 9004);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepUrl",currentUrl);
                        currentStep.setErrorVariablesObject(errorVariables);
                    } else {
                        // Codes 5411 to 5414 follow the same named/moved split as 5407 to 5410,
                        // but these URL comparisons are not trimmed, so trailing spaces count as a
                        // difference.
                        String verifyAgainstURL = null;
                        if (currentStep.getActions().size() == 1) {
                            verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                        } else {
                            verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                        }
                        String displayName = (currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0) ? currentAction.getDisplayName() : null;

                        if (displayName != null) {
                            if (verifyAgainstURL != null && !verifyAgainstURL.equals(wd.getCurrentUrl())) {
                                currentStep.setAvailability(false, 5411);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                errorVariables.put("dispName"   ,   displayName);
                                errorVariables.put("stepName"   ,   currentStep.getStepName());
                                errorVariables.put("stepUrl"    ,   currentUrl);
                                errorVariables.put("capturedURL",   verifyAgainstURL);
                                errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                currentStep.setErrorVariablesObject(errorVariables);
                            } else {
                                currentStep.setAvailability(false, 5412);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("stepName"   ,   currentStep.getStepName());
                                errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                                errorVariables.put("stepUrl"    ,   currentUrl);
                                errorVariables.put("dispName"   ,   displayName);
                                errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                                currentStep.setErrorVariablesObject(errorVariables);
                            }
                        } else if (verifyAgainstURL != null && !verifyAgainstURL.equals(wd.getCurrentUrl())) {
                            currentStep.setAvailability(false, 5413);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("stepName"   ,   currentStep.getStepName());
                            errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            errorVariables.put("stepUrl"    ,   currentUrl);
                            errorVariables.put("capturedURL",   verifyAgainstURL);
                            errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                            currentStep.setErrorVariablesObject(errorVariables);
                        } else {
                            currentStep.setAvailability(false, 5414);
                            JSONObject errorVariables = new JSONObject();
                            errorVariables.put("stepName"   ,   currentStep.getStepName());
                            errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                            errorVariables.put("stepUrl"    ,   currentUrl);
                            errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                            currentStep.setErrorVariablesObject(errorVariables);
                        }
                    }

                } else if ((t instanceof NoSuchFrameException && t.getMessage().toLowerCase().indexOf("unable to locate frame") != -1) || (t.getMessage().toLowerCase().equalsIgnoreCase("unable to locate frame"))) {
                    // Frame lookups report 90024, with the action's locator recorded under
                    // frameLocator.
                    avoidFurtherCheck   =   true;
                    currentStep.setAvailability(false, 90024);
                    JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("frameLocator"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                    errorVariables.put("stepUrl"    ,   currentUrl);
                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().indexOf("timed out waiting for page load") != -1 || t.getMessage().toLowerCase().indexOf("timed out after") != -1 || t.getMessage().toLowerCase().indexOf("timeout loading page") != -1) {
                    // A page-load timeout is ignored if the document reports readyState complete;
                    // if the script itself fails, the error is swallowed and the checks below
                    // decide.
                    try {
                        JavascriptExecutor js = (JavascriptExecutor) wd;
                        Boolean isLoaded = (Boolean) js.executeScript("return  document.readyState == 'complete'");

                        if (isLoaded) {
                            LOG.log(Level.SEVERE,realBrowserDriver.monitorID+"  Ignoring time out error as page loaded successfully ");
                            return;
                        }
                    } catch (Exception e) {
                    }
                    // Extra time is given only when page-load timeouts are not being ignored and
                    // the browser still shows an internal page; in every other case the timeout is
                    // ignored and playback continues.
                    if (!realBrowserDriver.ignorePageLoadTimeout&&isBlankUrl){
                       LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " going to give extra time for load the page ");
                       realBrowserDriver.waitForPageLoad("10");
                       // After waiting up to "10", any non-internal URL means the page arrived
                       // late and playback continues; still internal means 9004.
                       if(!wd.getCurrentUrl().toLowerCase().startsWith("about:")&&!wd.getCurrentUrl().toLowerCase().startsWith("moz:extension")&&!wd.getCurrentUrl().toLowerCase().startsWith("file:") && !wd.getCurrentUrl().toLowerCase().startsWith("resource:")){
                       LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page has been loaded going back to next function");
                        return;
                       } else {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page did not load even after trying for extra time ");
                         pageCheckError  =  true;
                         currentStep.setAvailability(false, 9004);
                         JSONObject errorVariables = new JSONObject();
                         errorVariables.put("stepUrl",currentUrl);
                         currentStep.setErrorVariablesObject(errorVariables);     
                       }
                    } else {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Page load time out error ignored ---- returning back to next action");
                        return;

                    }

                } else if (t instanceof WebDriverException && t.getMessage().toLowerCase().indexOf("element must be user-editable") != -1) {
                      // Typing into a non-editable element reports 90025 with step, locator and
                      // URL.
                      currentStep.setAvailability(false, 90025);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepName", currentStep.getStepName());
                    errorVariables.put("element" ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                    errorVariables.put("stepUrl",currentUrl);
                    errorVariables.put("stepNumber"         ,   realBrowserDriver.getStepNumber());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t instanceof UnhandledAlertException) {
                    // Alerts that were not ignored report 9005, with the captured dialog text
                    // appended to the element value.
                    currentStep.setAvailability(false, 9005);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("element",currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue() +"\" Content of model Dialog is \" "+ modalError);
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t instanceof TimeoutException) {
                    // Only timeouts not caught by the visibility and page-load branches above
                    // reach this generic 9006, so branch order decides the code.
                    currentStep.setAvailability(false, 9006);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("element",currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                    currentStep.setErrorVariablesObject(errorVariables);  
                } else if (t instanceof NoAlertPresentException) {
                      currentStep.setAvailability(false, 9007);
                } //Stale_element_refrence                
                else if (t instanceof StaleElementReferenceException) {
                    // Stale elements are retried while the retry count is below 5, allowing 5
                    // retries; clicks may also get a JavaScript click when allowed. Either way the
                    // method returns without recording, and only a failure past the limit reports
                    // 9008.
                    if (currentAction.getRetryCount() < 5) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " retrying the action " + action
                                + " on StaleElementReferenceException");
                        currentAction.retryAction();
                        try {   
                          if(realBrowserDriver.allowClickViaJs&&action.equals("click_element")){
                             WebElement element = wd.findElement(currentAction.getBy());
                             JavascriptExecutor executor    =   (JavascriptExecutor)wd; 
                             executor.executeScript("arguments[0].click();", element);
                             LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " click via js succeeded after element is not clickable (staleElementReferenceException) ");
                          }
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle staleElementReferenceException sending error code, proceeding with next action");
                        }
                        return;

                    } else {
                        currentStep.setAvailability(false, 9008);
                         JSONObject errorVariables = new JSONObject();
                    errorVariables.put("element",currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue() );
                    currentStep.setErrorVariablesObject(errorVariables);
                    }

                } //readonly
                else if (t.getMessage().toLowerCase().indexOf("element is read-only") != -1) {
                    // Read-only messages that got past the earlier case-sensitive check land here:
                    // the value is set through JavaScript as the element's value attribute, and if
                    // that fails the step is reported as 5409 with the expected URL.
                    try {
                        WebElement element = wd.findElement(currentAction.getBy());
                        JavascriptExecutor executor = (JavascriptExecutor) wd;
                        executor.executeScript("arguments[0].setAttribute('value', arguments[1])", element, currentAction.getValue());
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " set text via js succeeded after element is read-only");
                        return;
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle element is read-only sending error code");
                        String verifyAgainstURL = null;
                        if (currentStep.getActions().size() == 1) {
                            verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                        } else {
                            verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                        }
                        currentStep.setAvailability(false, 5409);
                        JSONObject errorVariables = new JSONObject();
                        errorVariables.put("element",currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepName"           ,   currentStep.getStepName());
                        errorVariables.put("capturedURL"        ,   verifyAgainstURL);
                        errorVariables.put("stepUrl",currentUrl);
                        errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);  
                    }

                } else if (t instanceof NoSuchWindowException) {
                    // A missing window is handled by going back to the default content and
                    // continuing; only if that switch fails is 9009 recorded.
                    try {
                        wd.switchTo().defaultContent();
                        return;
                    } catch (Exception e) {
                        avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 9009);
                        JSONObject errorVariables       =   new JSONObject();
                        errorVariables.put("windowName"  ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        currentStep.setErrorVariablesObject(errorVariables);
                    }
                } else if (t.getMessage().toLowerCase().indexOf("unable to select window") != -1) {
                    // Window selection failures report 90026, with only the locator value (no
                    // type) under windowLocator.
                    avoidFurtherCheck = true;
                      currentStep.setAvailability(false, 90026);
                       JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("stepUrl",currentUrl);
                    errorVariables.put("stepName", currentStep.getStepName());
                    errorVariables.put("windowLocator"    ,   currentAction.getElementIdentifierValue());
                    errorVariables.put("stepNumber"         ,   realBrowserDriver.getStepNumber());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().equals("script play timeout")) {
                    // The exact-message branches from here compare the whole lowercased message,
                    // so any added text, such as a driver-appended detail, sends the exception to
                    // a later branch instead.
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 9012);
                    
                } else if (t.getMessage().toLowerCase().equals("access is denied due to invalid credentials")) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5403);

                } else if (t.getMessage().toLowerCase().equals("page not found")) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5404);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().equals("url is forbidden for this server")) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5415);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().equals("internal server error")) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5405);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().indexOf("unable to connect") != -1 || (t.getMessage().toLowerCase().indexOf("neterror") != -1 && (t.getMessage().toLowerCase().indexOf("connectionfailure") != -1))) {
                    // Network failures are told apart by message: connection failures 5301,
                    // name-resolution failures 5306, and unreachable hosts 5314 (the match needs
                    // the trailing space).
                    avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5301);
                    
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);

                } else if (t.getMessage().toLowerCase().indexOf("unable to resolve") != -1 || (t.getMessage().toLowerCase().indexOf("neterror") != -1 && (t.getMessage().toLowerCase().indexOf("dnsnotfound") != -1))) {

                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5306);

                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);

                } else if (t.getMessage().toLowerCase().indexOf("unreachable host ") != -1) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5314);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",wd.getCurrentUrl());
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().toLowerCase().equals("bad request")) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5406);
                } else if (t.getMessage().toLowerCase().equals("service unavailable")) {
                    avoidFurtherCheck = true;
                        currentStep.setAvailability(false, 5399);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",currentUrl);
                    currentStep.setErrorVariablesObject(errorVariables);
                }else if(t.getMessage().toLowerCase().indexOf("neterror") != -1){
                    // The reason is the text before the first "&", then after the first "="; for
                    // "e=nssFailure2&u=x" it is "nssFailure2". It is only logged; the code comes
                    // from the sub-checks below, and if none match no code is set here although
                    // the URL is still recorded.
                    avoidFurtherCheck = true;
                    String errorReason =t.getLocalizedMessage().split("&")[0];
                    errorReason=errorReason.contains("=")?errorReason.substring(errorReason.indexOf("=")+1):errorReason;
                    LOG.log(Level.INFO, "neterrormessage:"+errorReason+"------->"+errorReason.toLowerCase());
                   if(t.getMessage().toLowerCase().indexOf("nssfailure") != -1) {
                       currentStep.setAvailability(false, 12526);
                   } else if(t.getMessage().toLowerCase().indexOf("proxyconnectfailure") != -1) {
                       currentStep.setAvailability(false, 12515);
                   } else if(t.getMessage().toLowerCase().indexOf("nettimeout") != -1) {
                       currentStep.setAvailability(false, 12513);
                   } else if(t.getMessage().toLowerCase().indexOf("redirectloop") != -1) {
                       currentStep.setAvailability(false, 12517);
                   } else if(t.getMessage().toLowerCase().indexOf("filenotfound") != -1) {
                       currentStep.setAvailability(false, 12504);
                   }
                   JSONObject errorVariables = new JSONObject();
                   errorVariables.put("stepUrl",wd.getCurrentUrl());
                   currentStep.setErrorVariablesObject(errorVariables);
                } else if(t.getMessage().toLowerCase().indexOf("element is disabled and so may not be used for actions") != -1 || t.getMessage().toLowerCase().indexOf("element is disabled") != -1) {
                    // Disabled elements report 9017 with step and locator but no URL.
                    avoidFurtherCheck =   true;
                    currentStep.setAvailability(false, 9017);
                    JSONObject errorVariables = new JSONObject();
                    errorVariables.put("element"    ,   currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                    errorVariables.put("stepName"   ,   currentStep.getStepName());
                    errorVariables.put("stepNumber" ,   realBrowserDriver.getStepNumber());
                    currentStep.setErrorVariablesObject(errorVariables);
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " exception notified while entering the value in text field --> element is disabled and so may not be used for actions");
                }else if((t.getMessage().toLowerCase().indexOf("element is not clickable at point") != -1||t.getMessage().toLowerCase().indexOf("is not clickable at point") != -1&&   t instanceof ElementClickInterceptedException)
                        && isElementClickableCount <= 25){
                    // after 25 attempts the click retry is skipped and the error is reported normally
                          try {
                            // The flag on the driver is raised before any retry, so it stays set
                            // even when the retry succeeds. By operator precedence, the first
                            // message text qualifies on its own, while the second also needs
                            // ElementClickInterceptedException.
                            realBrowserDriver.isElementPresentEx    =   true;
                            isElementClickableCount ++  ;
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " try Via js now if element is not clickabel ");
                            boolean isElementClicked    =   false;
                            if(realBrowserDriver.isOverLayClickEnable){
                                 // Overlay retry runs first when enabled; the JavaScript click
                                 // runs only if that did not click, and the method returns even
                                 // when neither option is enabled.
                                 isElementClicked   =    realBrowserDriver.retryClickUnderOverLay(currentAction.getBy());  
                                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " is Element clicked "+ isElementClicked);
                            }
                            if(realBrowserDriver.allowClickViaJs&&(!isElementClicked)){
                                    WebElement element = wd.findElement(currentAction.getBy());
                                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ " going to click via JS as OverLayClick didn't work or overLayClick option was off ");
                                    JavascriptExecutor executor = (JavascriptExecutor) wd;
                                    executor.executeScript("arguments[0].click();", element);
                                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " click via js succeeded after element is not clickable (overlay issue fixed) ");        
                            }
                            return;
                        } catch (Exception e) {
                            // When the retry throws, an error report with the original throwable's
                            // stack trace is sent and the step is reported as 5409 with the
                            // expected URL.
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Still not able to handle  sending error code  "+ e.getMessage());
                            RealBrowserUtil.sendErrorReport("[Unhandled Error - " + realBrowserDriver.locId + " ] RBM Error Notification " + realBrowserDriver.monitorID,
					"Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: " + realBrowserDriver.locId + "\n\n" + Util.getStackTrace(t),
                                        "rbm-dev1@mail.example,rbm-dev2@mail.example,rbm-dev3@mail.example,rbm-dev4@mail.example");
                        
                        String verifyAgainstURL = null;
                        if (currentStep.getActions().size() == 1) {
                            verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0) ? currentStep.getPrevStepURL() : null;
                        } else {
                            verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0) ? currentStep.getCapturedURL() : null;
                        }
                        currentStep.setAvailability(false, 5409);
                        JSONObject errorVariables   =   new JSONObject();
                        errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
                        errorVariables.put("stepName", currentStep.getStepName());
                        errorVariables.put("capturedURL", verifyAgainstURL);
                        errorVariables.put("stepUrl", currentUrl);
                        errorVariables.put("stepNumber",   realBrowserDriver.getStepNumber());
                        currentStep.setErrorVariablesObject(errorVariables);
                    }
                } else if (t.getMessage().indexOf("navigate Url doesn't match with the host") != -1) {
                    // Navigation to a host other than the monitored one reports 5421 with both
                    // URLs taken from the driver.
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5421);
                    JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("navigateUrl" , realBrowserDriver.navigateUrl);
                    errorVariables.put("hostUrl"     ,   realBrowserDriver.hostUrl);
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().indexOf("We support only http/https protocol") != -1) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5102);
                     JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("restrictedProtocol"  , realBrowserDriver.restrictedProtocol);
                    currentStep.setErrorVariablesObject(errorVariables);
                } else if (t.getMessage().indexOf("rbm keyword check is failed") != -1) {
                    // Keyword check failures take their details from the driver and set
                    // isContentCheckDown, so the page HTML is saved instead of a screenshot.
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5423);
                    JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("dkey"  , realBrowserDriver.downKeyWord);
                    errorVariables.put("difer"   ,   realBrowserDriver.downIdenifier);
                    currentStep.setErrorVariablesObject(errorVariables);
                    isContentCheckDown=true;
                } else if (t.getMessage().indexOf("rbm keyword check not presesnt is failed") != -1) {
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 5425);
                    JSONObject errorVariables   =   new JSONObject();
                    errorVariables.put("adkey"  , realBrowserDriver.assertdownKeyWord);
                    errorVariables.put("adifer"   ,   realBrowserDriver.assertdownIdenifier);
                   currentStep.setErrorVariablesObject(errorVariables);
                    isContentCheckDown = true;
                } else if( t instanceof NoSuchSessionException ) {
                    // A lost session reports 45001 with an empty error variable object.
                    avoidFurtherCheck = true;
                    currentStep.setAvailability(false, 45001);
                      JSONObject errorVariables = new JSONObject();
                  
                    currentStep.setErrorVariablesObject(errorVariables);  
                } else if(t instanceof WebDriverException && errorMsg.contains("target frame detached") &&   realBrowserDriver.frameDetachErrorCount   <   2){
                    // the first two frame detachments are skipped so the next action can run
                     LOG.log(Level.SEVERE, realBrowserDriver.monitorID+ "  handling frame detachment error "+action+"-"+currentAction.getElementIdentifierType()
                             +"-" + currentAction.getElementIdentifierValue() + " returning for the next action : error count :  "
                             +   realBrowserDriver.frameDetachErrorCount);
                     // Counted on the driver, so the third detachment in a run falls through to
                     // the later branches.
                     realBrowserDriver.frameDetachErrorCount    +=    1;
                     return;
                } else if(errorMsg.contains("site24x7 js dynamic exception -")){
                    // Error from the tool's own script checks; code 9024 carries the step number
                    // and reason.
                    currentStep.setAvailability(false, 9024);
                     JSONObject errorVariables = new JSONObject();
                        errorVariables.put("stepNumber"         ,   realBrowserDriver.getStepNumber());
                        // The reason is the rest of the lowercased message after the marker. For
                        // a message ending in "exception - bad-value" it is " bad-value".
                        errorVariables.put("dynamicReason"      ,   errorMsg.substring(errorMsg.indexOf("js dynamic exception -") + "js dynamic exception -".length()));
                     currentStep.setErrorVariablesObject(errorVariables);
                }
              else if(errorMsg.indexOf("title assertion failed") !=-1){
               
                // Title assertion records the expected title (the action's value) next to the
                // title actually found, then sets 9001.
                avoidFurtherCheck = true;
                 JSONObject errorVariables = new JSONObject();
                    errorVariables.put("stepUrl",currentUrl); 
                    errorVariables.put("assert_title"      ,   getCurrentAction().getValue());
                    errorVariables.put("title_found"  ,   wd.getTitle());
                    currentStep.setErrorVariablesObject(errorVariables);     
                    currentStep.setAvailability(false, 9001);
                
            }else if(t.getMessage().toLowerCase().indexOf("cookie key not available")!=-1){
                   // The marker prefix is removed and a trailing ", " trimmed: "cookie key not
                   // available$$$a, b, " gives "a, b", reported as ckey with 5427.
                   String unavailabeKeys    =   t.getMessage().toLowerCase().replace("cookie key not available$$$", "");
                   if(unavailabeKeys.endsWith(", ")){
                       unavailabeKeys   =   unavailabeKeys.substring(0, unavailabeKeys.length()-2);
                   }
                   currentStep.setAvailability(false, 5427);
                   JSONObject errorVariables = new JSONObject();
                   errorVariables.put("stepNumber"          ,   realBrowserDriver.getStepNumber());
                   errorVariables.put("stepName"            ,   currentStep.getStepName());
                   errorVariables.put("stepUrl"             ,   currentUrl);
                   errorVariables.put("ckey"                ,   unavailabeKeys);
                   currentStep.setErrorVariablesObject(errorVariables);     
                        
                   
                   
            }
            else {
                // Anything not matched above is logged with its stack trace, reported, and given
                // 9000 or 9002 as in the dead-object branch; it is also marked for the page-error
                // check.
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+"Unhandled Exception while executing " + action+ "-"+currentAction.getElementIdentifierType()
                        +"-" + currentAction.getElementIdentifierValue()+ "\n Error trace : \n" + Util.getStackTrace(t));
                RealBrowserUtil.sendErrorReport("[Unhandled Error - " + realBrowserDriver.locId + " ] RBM Error Notification " + realBrowserDriver.monitorID,
                        "Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: " +
                        realBrowserDriver.locId + "\n\n" + Util.getStackTrace(t),
                        "rbm-dev1@mail.example,rbm-dev2@mail.example,rbm-dev3@mail.example,rbm-dev4@mail.example");
                pageCheckError              =   true;
                JSONObject errorVariables   =   getErrorVariables(t,true);
                if(errorVariables.length()  ==  0){
                     currentStep.setAvailability(false, 9000);
                     errorVariables.put("stepUrl",currentUrl);
                }  else {
                     currentStep.setAvailability(false, 9002);
                }
                currentStep.setErrorVariablesObject(errorVariables);
            }

            // Counted for every failure that reaches here, including ones later cleared by skip
            // rules.
            realBrowserDriver.failureCount++;
            int errorCode = currentStep.getErrorCode();
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " just before skipping the step check ");
            // With step skipping on, element and visibility codes 5407 to 5414 and generic 9002
            // are cleared and playback continues without shutdown; for example 5410 is cleared but
            // 5417 is not.
            if (!(currentStep.getAvailability()) && realBrowserDriver.isSkipStep && ((errorCode >= 5407 && errorCode <= 5414) || errorCode == 9002)) {
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " proceeding to skip action ");
                currentStep.setAvailability(true, 0);
                currentStep.setErrorVariablesObject(null);
                return;
            }
                // The page-error check runs at most once per run (guarded by the driver's flag)
                // and only for failures marked above; it may replace the code and variables.
                if(pageCheckError&&realBrowserDriver.isPageCheckEnable&&(!realBrowserDriver.ifPageErrorAlreadyChecked)){
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " In Unhandled Error : going to check for the page error before sending the error.  ");
                    getPageErrorCode(wd ,errorMsg);
                }
               // Intelligent action skip lowers the implicit element timeout to "3" once, then
               // saves this error as the driver's previous error. The old previous values were
               // read first, because the saved values replace them here.
               if(realBrowserDriver.isIntelligentActionSkip){
                        int    previousECode  =   realBrowserDriver.previousErrorCode;
                        JSONObject prevErrorvar  =   realBrowserDriver.previousErrorVariables;
                        LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " previous action availabilty is   "+ isPreviousActionAvailability
                                + " previous error code "+previousECode  +" previous var "+ prevErrorvar );
                     if(!realBrowserDriver.isElementTimeOutChanged){
                            realBrowserDriver.setImplicitTimeOut("3");
                            realBrowserDriver.isElementTimeOutChanged   =   true;
                    }    
                    realBrowserDriver.previousErrorCode         =   currentStep.getErrorCode();
                    realBrowserDriver.previousErrorVariables    =   currentStep.getErrorVariablesObject();
                    // A firm error is replaced by the previous one only when the previous action
                    // failed with recorded variables; a non-firm error is cleared if the previous
                    // action was available, otherwise it takes on the previous code and variables.
                    if(avoidFurtherCheck){
                        if(!(isPreviousActionAvailability) && prevErrorvar.length() >   0){
                           currentStep.setAvailability(false, previousECode);
                           currentStep.setErrorVariablesObject(prevErrorvar);
                        }    
                    }else {  
                        if((isPreviousActionAvailability)){
                            LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " as previous action was available , we can move  ");
                            currentStep.setAvailability(true, 0);
                            currentStep.setErrorVariablesObject(null); 
                            return;
                        }
                    currentStep.setAvailability(false, previousECode);
                    currentStep.setErrorVariablesObject(prevErrorvar);
                    }
                  
                }

            // Runs after classification so takeScreenShot can see whether the step ended up
            // unavailable.
            takeScreenShot(isContentCheckDown, wd);
            }else{
                // Null or NullPointerException path: with no throwable, the trace is built from
                // the current thread's stack so the report still shows where the callback came
                // from.
                String trace    =   "";
                if(t == null){
                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Error Details :\nError Class = null\n"+realBrowserDriver.monitorID+" Error trace : \n");
                for (StackTraceElement stackTraceElement :Thread.currentThread().getStackTrace() ) {
                    trace  =   trace+stackTraceElement.toString();
                }
                LOG.log(Level.SEVERE, trace);
                }else{
                trace   =   Util.getStackTrace(t);
                 LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Error Details :\nError Class = " + t.getClass().getName()+"\n"+realBrowserDriver.monitorID+" Error trace : \n" + trace);
                }
                RealBrowserUtil.sendErrorReport("[Unhandled Error - " + realBrowserDriver.locId + " ] RBM Error Notification " + realBrowserDriver.monitorID,
                "Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: " + realBrowserDriver.locId + "\n\n" + trace,
                        "rbm-dev1@mail.example,rbm-dev3@mail.example,rbm-dev2@mail.example,rbm-dev4@mail.example");
                LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception while executing "+currentAction.getAction()+"-"+currentAction.getElementIdentifierType()
                        +"-"+ currentAction.getElementIdentifierValue()+" HANDLE THIS EXCEPTION PROPERLY "+ (t != null ? t.getMessage() : null));
                // Called with msg false, so the reason stays "." and a null throwable does not
                // matter here.
                JSONObject errorVariables                  =   getErrorVariables(t,false);
                 if(errorVariables.length()   ==   0){
                     currentStep.setAvailability(false, 9000);
                     errorVariables.put("stepUrl",wd.getCurrentUrl());
                }  else {
                     currentStep.setAvailability(false, 9002);
                }
                currentStep.setErrorVariablesObject(errorVariables);
                if(realBrowserDriver.isPageCheckEnable&&(!realBrowserDriver.ifPageErrorAlreadyChecked)){
                   LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " In Unhandled Generic Error : going to check for the page error before sending the error.  ");
                   getPageErrorCode(wd,trace);
                }  
              takeScreenShot(false, wd);
            }    
        } catch (Exception e) {
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception in SCriptStatus-onException : " + e );
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" " + Util.getStackTrace(e));
        }
        // Common tail reached after any recorded failure and after any exception thrown while
        // handling; the flag is set before shutDown so the driver knows who started the shutdown.
        realBrowserDriver.isShutDownFromScriptStatus  =   true;
        realBrowserDriver.shutDown();     
    }

    
   /**
    * Asks the driver for a page-level error code and, if positive, replaces the step's code and
    * variables with it and the current URL. It returns without change when playback is off or the
    * message shows the browser session is already gone; zero or negative codes leave the step as
    * is, and exceptions are only logged.
    */
   public void getPageErrorCode(WebDriver webDriver,String errorMsg){
      try{
       
          if (!realBrowserDriver.getPlayOn()) {
            return;
        }
       errorMsg=   errorMsg.toLowerCase();
        if (errorMsg.toLowerCase().contains("tried to run command without establishing a connection") ||  errorMsg.contains("no such window") 
                || errorMsg.contains("browsing context has been discarded") || errorMsg.contains("chrome not reachable") ) {
                    return;
        }
        LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Going to check Page Error : " );
        int errorCode=  realBrowserDriver.getPageErrorCode();
        if(errorCode >0){
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Going to set the  error Code " +errorCode);
            JSONObject errorVariables = new JSONObject();
            errorVariables.put("stepUrl",webDriver.getCurrentUrl());
            currentStep.setErrorVariablesObject(errorVariables);
            currentStep.setAvailability(false, errorCode);
        }  
      }catch(Exception e){
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception while getting the page Error code : "+e);
      }
    
    }
    
      
    /**
     * Saves evidence only when the step is unavailable, status is 1 and storing is enabled: page
     * HTML for keyword failures, otherwise a PNG that is copied, its temporary file deleted, and
     * its name added to the step. Names combine the step id, location id and collection time; only
     * the PNG path marks screenshot presence and refreshes the step URL.
     */
    public void takeScreenShot(boolean isContentCheckDown, WebDriver wd){
        try{
             if (!currentStep.getAvailability() && realBrowserDriver.currentStatus == 1 && realBrowserDriver.storeTroubleScreenShots) {
                File scrFile = null; File destFile   =   null;
                try {

                    if(isContentCheckDown) {
                      destFile  =   new File(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                              + "HTMLContent" + File.separator + "hr_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".html");
                      FileWriter fr = null;
                         try{
                                fr = new FileWriter(destFile);
                                fr.write(wd.getPageSource());
                            } catch(Exception e) {
                               e.printStackTrace();
                            } finally{
                               if(fr   !=  null){
                                  try{
                                      fr.close();
                                  } catch(Exception e) {
                                      e.printStackTrace();
                                  }
                               }
                            }
                    } else {
                    scrFile = ((TakesScreenshot) wd).getScreenshotAs(OutputType.FILE);
                    destFile = new File(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator
                            + "ScreenShots" + File.separator + "ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
                    FileHandler.copy(scrFile, destFile);
                    FileHandler.delete(scrFile);
                    currentStep.setScreenShotPresence(true);
                    currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
                    currentStep.addScreenShotInSequence("ss_" + currentStep.getStepId() + "_" + realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
                    
                    }
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Screen shot saved in " + destFile.getAbsolutePath());
                } catch (WebDriverException e) {
                    LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception is scriptStatus ");
                    e.printStackTrace();
                }
            } 
                     
        }catch(Exception e){
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception while taking the screenhot ");
    }
    }
    
    /**
     * Builds action, locator and reason. With msg true the reason is the message before its first
     * colon, cut to 59 characters plus "..." when longer than 60; "unknown error: x" gives
     * "unknown error", and a 70-character prefix gives 62 characters. With msg false it stays ".".
     * Any failure yields an empty object, which callers report as 9000.
     */
    public JSONObject getErrorVariables(Throwable t,boolean msg){
        
        JSONObject errorVariables                           =   new JSONObject();
        String emsg                                         =   ".";
        try{
           if(msg){
             emsg   =                 t.getMessage();
             if(emsg!=null&&!emsg.isEmpty()&&emsg.indexOf(":")!=-1){
                emsg    =   emsg.substring(0, emsg.indexOf(":"));
                if(emsg.length()>60){
                    emsg    =   emsg.substring(0,59)+"...";
                }
            }
            
           }
            errorVariables.put("action"   ,   currentAction.getAction());
            errorVariables.put("locator"   ,   currentAction.getElementIdentifierType()+"-"+currentAction.getElementIdentifierValue());
            errorVariables.put("exreason"   ,  emsg);
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Now the msg is  : "+emsg);
          }catch(Exception e){
            LOG.log(Level.SEVERE, realBrowserDriver.monitorID+" Exception while getting the  Error variable: ");
            errorVariables                                  =   new  JSONObject();//discards partially filled variables
          }
        
        return errorVariables;
    }
}
