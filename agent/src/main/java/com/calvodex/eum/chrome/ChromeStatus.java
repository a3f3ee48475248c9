/*
 * Listens to WebDriver events while a browser script is played and turns each failure into a
 * result on the current step. The navigation, element-lookup, click and value-change hooks call
 * start and end on the current StepAction, so each action gets timed around its WebDriver command.
 * onException decides what a thrown error means. It can drop the error, retry the action, hand
 * over to intelligent play or try a JavaScript click. Otherwise it marks the current
 * TransactionStep unavailable with an error code and a JSON object of error variables, may save a
 * screenshot or page source, and then shuts the driver down. Both setters must be called before
 * any event fires, and the listener reads and writes many fields of its ChromeRBMDriver directly.
 */
package com.calvodex.eum.chrome;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.WebDriverEventListener;

/**
 * Implements Selenium's WebDriverEventListener, so a driver wrapped for events calls these hooks
 * before and after each command. Each instance is bound to one ChromeRBMDriver given at
 * construction and shares that driver's state for the whole run.
 */
public class ChromeStatus implements WebDriverEventListener {
	
	/**
	 * The owning driver. onException reads its monitor id, play state, flags, keyword details and
	 * previous action from it, and calls shutDown on it on every path that does not return early.
	 */
	ChromeRBMDriver chromeRBMDriver = null;

	/**
	 * Set in the constructor. Every message in this class, including ordinary progress notes, is
	 * logged at SEVERE.
	 */
	private Logger log = null;

	/**
	 * Counts JavaScript click attempts made after a "not clickable at point" error. The fallback
	 * runs only while the count is at most 25, so starting from 0 it can run 26 times for this
	 * listener. No shown code resets it.
	 */
	public int isElementClickableCount =0;
	/**
	 * Package-private. Only the driver and the logger are set here; currentStep and currentAction
	 * stay null until the setters run, so no hook may fire before that.
	 */
	ChromeStatus(ChromeRBMDriver chromeRBMDriver) {		
		this.chromeRBMDriver = chromeRBMDriver;
		log =  ChromeLogger.getLogger("REALBROWSER");
	}

	public int exceptioncount =1;
	/**
	 * Page refreshes are not timed. Both refresh hooks are empty, so a refresh neither starts nor
	 * ends the current action.
	 */
	@Override
	public void afterNavigateRefresh(WebDriver driver) {

	}

	@Override
	public void beforeNavigateRefresh(WebDriver driver) {

	}


	/**
	 * The step that onException marks failed and fills with error variables and screenshot names.
	 * It is set through setCurrentStep, or replaced by onException itself when the browser
	 * instance could not be created.
	 */
	private TransactionStep currentStep = null;

    /**
     * Text of the open JavaScript alert, read through getAlert when an UnhandledAlertException
     * arrives. The modal-dialog branch later joins it to the locator. It starts empty, so an alert
     * that was never read shows no content.
     */
    private String modalError = "";

	/**
	 * The action being played. The start and end calls in the hooks time it, and onException reads
	 * its name, locator, display name, retry count and intelligent-play flags. None of the hooks
	 * checks it for null.
	 */
	private StepAction currentAction = null;

        /**
         * Written only by onException. It is true when the browser showed about:blank or a
         * chrome-extension page at the time of failure. In the element-not-found path, together
         * with a previous load_page action, it turns the error into a page-load timeout.
         */
        private Boolean isBlankUrl = false;
	/**
	 * Called by the driver when a new step begins. The value is kept until the next call, or until
	 * onException replaces it during a browser-creation failure.
	 */
	public void setCurrentStep(TransactionStep step) {		
		currentStep = step;
	}

	/**
	 * Must be called before each command is played, because beforeFindBy, the navigation hooks and
	 * the click and change hooks dereference the stored action directly.
	 */
	public void setCurrentAction(StepAction action) {		
		this.currentAction = action;
	}
        public StepAction getCurrentAction(){
            return currentAction;
        }
	/**
	 * Value changes and clicks have no start call of their own. Among these hooks, their only
	 * start comes from beforeFindBy when the element is looked up.
	 */
	public void beforeChangeValueOf(WebElement element, WebDriver driver) {

	}

	/**
	 * Both afterChangeValueOf overloads end the action, with or without the keys argument, so
	 * either listener signature closes the timing.
	 */
	public void afterChangeValueOf(WebElement element, WebDriver driver) {
		currentAction.end();

	}

	/**
	 * Clicks start no timing here. beforeFindBy starts the action, and afterClickOn ends it.
	 */
	public void beforeClickOn(WebElement element, WebDriver driver) {

	}

	/**
	 * Window switches are not timed; both window hooks are empty.
	 */
	public void afterSwitchToWindow(String windowName, WebDriver driver) {

	}

	public void beforeSwitchToWindow(String windowName, WebDriver driver) {

	}

	/**
	 * Ends the action once the click has returned without an exception. A failing click reaches
	 * onException instead, which ends the action only after the error is known to count as a
	 * failure.
	 */
	public void afterClickOn(WebElement element, WebDriver driver) {
		currentAction.end();
	}

	/**
	 * Screenshot and getText events are not timed; their four hooks are empty.
	 */
	public <X> void afterGetScreenshotAs(OutputType<X> stype, X image) {

	}

	public void afterGetText(WebElement element, WebDriver driver, String text) {

	}

	public <X> void beforeGetScreenshotAs(OutputType<X> stype) {

	}

	public void beforeGetText(WebElement element, WebDriver driver) {

	}

	/**
	 * Starts the action on every element lookup. An action whose command looks up several elements
	 * calls start once per lookup.
	 */
	public void beforeFindBy(By by, WebElement element, WebDriver driver) {
		currentAction.start();
	}

	/**
	 * The lookup itself does not end the action; the click, change or navigation hook that follows
	 * does.
	 */
	public void afterFindBy(By by, WebElement element, WebDriver driver) {

	}

	/**
	 * Back, forward and to each start the action before the command and end it afterwards, so the
	 * timing covers the whole navigation.
	 */
	public void beforeNavigateBack(WebDriver driver) {
		currentAction.start();
	}

	/**
	 * Runs only when the navigation returned normally; a failed navigation is ended inside
	 * onException.
	 */
	public void afterNavigateBack(WebDriver driver) {
		currentAction.end();

	}

	public void beforeNavigateForward(WebDriver driver) {
		currentAction.start();
	}

	public void afterNavigateForward(WebDriver driver) {
		currentAction.end();
	}

	/**
	 * The URL argument is not used. The timing covers whatever navigation the driver performs.
	 */
	public void beforeNavigateTo(String url, WebDriver driver) {
		currentAction.start();
	}

	/**
	 * Ends timing once the navigation command returns to the driver.
	 */
	public void afterNavigateTo(String url, WebDriver driver) {
		currentAction.end();
	}

	/**
	 * Scripts run through executeScript, including the JavaScript click fallback in onException,
	 * start and end no timing.
	 */
	public void beforeScript(String script, WebDriver driver) {

	}

	public void afterScript(String script, WebDriver driver) {

	}

	/**
	 * Alert accept and dismiss hooks are all empty. Alert errors are handled through
	 * UnhandledAlertException in onException.
	 */
	public void beforeAlertAccept(WebDriver driver) {

	}

	public void beforeAlertDismiss(WebDriver driver) {

	}

	/**
	 * The keys overload of afterChangeValueOf, which the listener interface declares alongside the
	 * older form; it ends the action the same way.
	 */
	public void afterChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
		currentAction.end();
	}

	public void beforeChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {

	}

        public void afterAlertAccept(WebDriver driver) {

        }

        public void afterAlertDismiss(WebDriver driver) {

        }

	/**
	 * Classifies t in a fixed order. It first handles the browser-creation message, a stopped
	 * play, the if-condition flag and ignorable mouse-over errors, then a list of messages and
	 * types to drop. After that it ends the action, reads the URL, and maps NoSuchElementException
	 * or other types and texts to a code and error variables on currentStep. Last come the
	 * skip-step range, evidence capture and shutDown. Each early return skips shutDown, leaving
	 * the driver running for the next action or retry.
	 */
	public void onException(Throwable t, WebDriver webDriver) {
            // Declared outside the try so the outer catch can still report it. It stays empty if
            // the failure happens before the URL is read, and the catch then falls back to the
            // captured URL.
            String loadUrl = "";
            try{
		// Set only by the two keyword-check branches. When true, the evidence step saves the page
		// HTML instead of a screenshot.
		boolean isContentCheckDown = false;
                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID + " excption in script status "+t.getMessage()+"  throwable ==> "+ t.getClass().getName());
		// Null and NullPointerException skip all message matching and go to the bottom branch.
		// That branch logs a stack trace, sends an error report and records a generic or dynamic
		// generic code.
		if (t != null && !(t instanceof NullPointerException)) {
                    // The lower-cased message must equal this text exactly. A synthetic step with
                    // id 0 and a "Creating Web driver" action is then built, begun and made the
                    // current step of both the driver and this listener, so the instance error has
                    // a step to attach to.
                    if(t.getMessage().toLowerCase().equals("unable to create browser instance")){
                        this.chromeRBMDriver.currentStep = new TransactionStep(0L, "Creating Web driver", "", "");
                        this.chromeRBMDriver.currentStep.setScriptId(this.chromeRBMDriver.monitorID + "");
                        this.chromeRBMDriver.currentStep.begin();
                        StepAction action = new StepAction("Creating Web driver", "Creating Web driver");
                        this.chromeRBMDriver.currentStep.addAction(action);
                        this.setCurrentStep(this.chromeRBMDriver.currentStep);
                        currentStep.setAvailability(false, Constants.REALBROWSER_INSTANCE_ERROR);
                        // The method returns right after this shutDown, so the shutDown at the end
                        // of the method is not also reached.
                        this.chromeRBMDriver.shutDown();
                        return;
                    }
                    // When play is off, the exception is dropped. No status is recorded, the
                    // action is not ended and the driver is not shut down.
                    if (!this.chromeRBMDriver.getPlayOn()) {                    	
                        return;
                    }
                    // The flag is static on the driver class, but it is cleared through the
                    // instance. Exactly one exception is swallowed each time the flag is set.
                    if(ChromeRBMDriver.isErrorOccuredinIfCondition){                    	
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID + " returning from the Exception Occured in ifelse condition syntax. ");
                        chromeRBMDriver.isErrorOccuredinIfCondition = false;
                        return;
                    }
                    // The action name chosen here is used below for the mouse-over checks, the
                    // intelligent-play match and the log text of later branches.
                    String action = currentAction.getAction();										
                    if (currentAction != null) {                    	
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID + " Handling exception notified from " + currentAction.getBy() + ": " + this.chromeRBMDriver.getExceptionMessage((Exception) t) + " *");                    
                        // The alert text is read first, so the modal-dialog branch further down
                        // can report it even when the exception is not ignored here.
                        if (t instanceof UnhandledAlertException) {                        	
                            modalError = this.chromeRBMDriver.getAlert();	

                            // The isIgnoreModelDialog flag is not cleared on this path. It is
                            // cleared only in the URL-reading catch below.
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" value of modal dialog is  " + chromeRBMDriver.isIgnoreModelDialog);
                            if(chromeRBMDriver.isIgnoreModelDialog){
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" returning for next action as modal dialog has been ignored for this step ");   
                                return;
                            }				                        
                        }		
                        // Mouse-over failures are dropped unless intelligent play could still
                        // recover them. Example: a TimeoutException on mouseOver is dropped. A
                        // NoSuchElementException on mouseOver with intelligentPlayOn true and
                        // intelligentPlayInProgress false falls through to the intelligent-play
                        // check below.
                        if(( action.equals("mouseOver") || action.equals("mouse_over_test_play"))  && (!(t instanceof NoSuchElementException) || !currentAction.intelligentPlayOn || currentAction.intelligentPlayInProgress)) {
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Mouse over filures can be ignored");
                            // For the test-play variant, the action is also flagged for removal
                            // and takes the driver's moverseqno as its sequence number before the
                            // return.
                            if(action.equals("mouse_over_test_play")){
                                currentAction.setRemoveFlag(Boolean.TRUE);
                                currentAction.setSeqNumber(chromeRBMDriver.moverseqno);
                            }
                            return;
                        }
                    }				
		    // Kept for substring and marker extraction below. After the URL catch, t may have been
		    // replaced, so errorMsg can belong to the original error while the later type checks
		    // use the newer one.
		    String errorMsg = t.getMessage();				
                    // Each check from here through the evaluate.js case drops an exception treated
                    // as harmless. The step keeps its current state, the action is not ended and
                    // the driver keeps running.
                    if(t.getMessage().toString().contains("Permission denied to access property")){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID +this.chromeRBMDriver.monitorID+ " avoaiding Permission denied to access property issue");						    
                        return;				    	
                    }						
                    // Each side needs both the text and the type. A "too much recursion" message
                    // from an exception outside WebDriverException is not dropped here.
                    if((t.getMessage().toString().contains("Cyclic object value") && t instanceof JavascriptException ) || (t.getMessage().toString().contains("too much recursion") && t instanceof org.openqa.selenium.WebDriverException)){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Recursive object exception, can be ignored");						    
                        return;				    	
                    }				
                    // Matched as a plain substring of the message, with no type test.
                    if(t.getMessage().toString().contains("Element is read-only and so may not be used for actions")){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");						    
                        return;				    	
                    }			
                    if(t.getMessage().toString().contains("An invalid or illegal string was specified")){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is An invalid or illegal string was specified, can be ignored");			    	
                        return;
                    }			
                    // Every invalid selector is dropped, whatever its message says.
                    if( t instanceof org.openqa.selenium.InvalidSelectorException){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" InvalidSelectorError can be ignored");			    	
                        return;			    	
                    }			
                    // Substring match with no type test, so any exception carrying this text is
                    // dropped.
                    if(t.getMessage().toString().contains("waiting for doc.body failed")){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is waiting for doc.body failed, can be ignored");			    	
                        return;			    	
                    }
                    // Move-target errors are dropped only with this exact wording; other messages
                    // of the same type go on to classification.
                    if((t instanceof org.openqa.selenium.interactions.MoveTargetOutOfBoundsException)&& t.getMessage().indexOf("Element cannot be scrolled into view") != -1)
                    {
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is Element cannot be scrolled into view can be ignored");
                        return;
                    } else if(t instanceof org.openqa.selenium.ElementNotInteractableException && (((org.openqa.selenium.ElementNotInteractableException)t).getMessage().indexOf("element not interactable") != -1 || ((org.openqa.selenium.ElementNotInteractableException)t).getMessage().indexOf("could not be scrolled into view") != -1)){
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is Element cannot be scrolled into view can be ignored");
                        return;
                    }                    
                    else if (t instanceof org.openqa.selenium.WebDriverException && (((org.openqa.selenium.WebDriverException) t).getMessage().indexOf("waiting for evaluate.js load failed")!= -1)){
                        // WebDriverException is the base of most Selenium errors, so this text is
                        // dropped from almost any of them.
                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception notified is Waiting for evaluate.js load failed can be ignored");
                        return;
                        
                    }
                    // The action is ended only once the error is known to count as a failure, so
                    // its end time marks the failure point.
                    if (currentAction != null) {
                        currentAction.end();
                    }
                    // Starts empty, so a failed URL read leads the next lines to fall back to the
                    // previous step URL.
                    String currentUrl="";
                    // Reading the URL can itself throw, for example while an alert is still open.
                    try {
                        if(currentStep != null){
                            // The step URL is recorded before currentUrl is set, so a failure here
                            // leaves both unchanged.
                            currentStep.setStepURL(webDriver.getCurrentUrl());
                        }
                        currentUrl=webDriver.getCurrentUrl();
                    } catch (Exception e) {
                        // The newer exception replaces t, so all classification below works on the
                        // error from reading the URL, not on the one passed in.
                        t=e;
                        // An alert found while reading the URL is handled like the one above, but
                        // here the ignore flag is cleared before returning, so the ignore covers
                        // one alert only.
                        if (t instanceof UnhandledAlertException) {
                                modalError = this.chromeRBMDriver.getAlert();
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+"in catch value of modal dialog is  " + chromeRBMDriver.isIgnoreModelDialog);
                                if(chromeRBMDriver.isIgnoreModelDialog){
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+"in catch returning for next action as modal dialog has been ignored for this step ");   
                                    chromeRBMDriver.isIgnoreModelDialog = false;
                                    return;
                                }				
                        }
                    }
                    // loadUrl is the URL reported for page-load timeouts: the previous step URL
                    // when the browser URL is empty or null, otherwise the browser URL.
                    loadUrl = (currentUrl!=null && currentUrl.isEmpty()) ? currentStep.getPrevStepURL() : (currentUrl==null) ? currentStep.getPrevStepURL() : currentUrl;
                    // Computed from the browser URL before it is replaced on the next lines, so it
                    // records what the browser really showed.
                    isBlankUrl = currentUrl.equals("about:blank") || currentUrl.startsWith("chrome-extension");                    
                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+"  current Url is "+currentUrl+" and load Url is "+loadUrl);
                    // Blank and extension pages are swapped for the previous step URL. For
                    // about:blank with previous URL P, currentUrl becomes P.
                    currentUrl = (currentUrl.equals("about:blank") || currentUrl.startsWith("chrome-extension")) ? currentStep.getPrevStepURL() : currentUrl;
                    loadUrl = (currentUrl != null && !currentUrl.isEmpty()) ? currentUrl : loadUrl;                    
                    // Element-not-found errors try intelligent play first, then pick between a
                    // page-load timeout and one of several element-location codes.
                    if (t instanceof NoSuchElementException) {                    	
                    	//Below code is intelligent play related 
                    	String byRelatedActions = "click_element_test_play|click_element|double_click|mouseOver|showContextMenu|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys|set_text_test_play|set_password_test_play|type_keys_test_play|doubleClick_element_test_play";
                    	// The pipe-separated list is used with String.matches, so the whole action
                    	// name must equal one alternative. For example, click_element matches, but
                    	// click_element_extra does not.
                    	log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" currentAction.intelligentPlayOn="+currentAction.intelligentPlayOn + ", currentAction.intelligentPlayInProgress=>"+
                                    currentAction.intelligentPlayInProgress +  ",  chromeRBMDriver.currentStatus"+chromeRBMDriver.currentStatus + ", action.matches(byRelatedActions)=>" + action.matches(byRelatedActions));
                    	// Intelligent play starts only once per action (not while already in
                    	// progress), only for the listed actions, and only when currentStatus is 1
                    	// or the script is being edited. The method returns without recording a
                    	// failure or shutting down.
                    	if(currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress && action.matches(byRelatedActions) && (chromeRBMDriver.currentStatus == 1 || chromeRBMDriver.isEditScript)) {
                    		this.chromeRBMDriver.startIntelligentPlay(action, currentAction.getElementIdentifierType(), currentAction.getElementIdentifierValue());                    		
                    		return;
                    	}
                                // Mouse-over lookups that reach this point, such as ones with
                                // intelligent play already running, are dropped without a result.
                                if(action.equals("mouseOver") || action.equals("mouse_over_test_play")) {
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Mouse over filures can be ignored");			    	
                                    return;        	
                                }
                    	//Intelligent play code ends here 
                    	
                            Boolean isPageResponse = chromeRBMDriver.pageResponseState;
                            // Read from the driver at this moment, not from the action, so they
                            // describe the last action the driver played before this one.
                            String  previousAction = chromeRBMDriver.previousAction;
	    		// True while the driver waits explicitly for presence or visibility. Plain
	    		// not-found errors are then dropped further down.
	    		boolean isWaitForElementCheck = (chromeRBMDriver.isWaitForElementPresenceCheck ||  chromeRBMDriver.isWaitForElementVisibilityCheck);
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" page load has already been checked revious action is  " + previousAction + " response state "+ chromeRBMDriver.pageResponseState +" and waitForElementPresence Check "+isWaitForElementCheck);
                           
                        
			    // By Java precedence this is (page responded and URL not blank) or no previous
			    // action or previous action not load_page. The page-load timeout branch is
			    // therefore taken only when the previous action was load_page and either the page
			    // gave no response or the URL was blank or an extension page.
			    if(isPageResponse && !isBlankUrl || previousAction.isEmpty() || !previousAction.equals("load_page"))
                                {
                                    // Messages with this text come from an element check run by
                                    // the agent itself. An assert check and a keyword check get
                                    // different codes, and only the keyword check carries content.
                                    if(errorMsg.indexOf("rbm unable to locate element") != -1){
                                    JSONObject errorVariables = new JSONObject();
                                    if(errorMsg.indexOf("assert element check") != -1){
                                        currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_IN_ASSERT_ELEMENT);
                                    }
                                    else
                                    {
                                        currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_IN_KEYWORD_CHECK);
                                        // The content is the text between the first and last
                                        // occurrences of the marker; 8 is the marker's length.
                                        // With marker M, the message "xMabcM" gives "abc". A
                                        // message without the marker makes substring throw, and
                                        // the outer catch then records a page-load timeout
                                        // instead.
                                        errorVariables.put("content", errorMsg.substring((errorMsg.indexOf("$$s247$$") + 8), errorMsg.lastIndexOf("$$s247$$")));
                                    }                                    
                                    // The locator is recorded as type=value, the format used by
                                    // every branch in onException except getErrorVariables.
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);                                
                                }
                                else if(errorMsg.indexOf("Shadowroot element is not present") != -1){
                                    // Shadow-root misses record this numeric code directly, along
                                    // with locator, step name, URL and step number.
                                    JSONObject errorVariables = new JSONObject();
                                    currentStep.setAvailability(false, 90027);                                                             
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);                                
                                }else{
                                    // During an explicit wait, nothing is recorded for a plain
                                    // not-found error, and the driver is not shut down.
                                    if(isWaitForElementCheck){
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" going to ignore Element check as we are explicitely waiting for element to be present/visible  ");
                                        return;
                                    }
                        		    // The reference URL is the previous step URL for a step's
                        		    // first action, and the URL captured for the step for later
                        		    // actions. Blank or null values become null, which turns off
                        		    // the mismatch test.
                        		    String verifyAgainstURL = null;
                        		    if(currentStep.getActions().size() == 1){
                        			    verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0 ? currentStep.getPrevStepURL() : null);		    			
                        		    }else{
                        			    verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0 ? currentStep.getCapturedURL() : null);				    			
                        		    }
                        		    // Two questions select one of four codes. Does the action have
                        		    // a non-blank display name, and does the trimmed browser URL
                        		    // differ from the reference? Example: display name present and
                        		    // a different URL gives the with-dispname, with-mismatch code,
                        		    // plus dispName and capturedURL in the variables.
                        		    String displayName = (currentAction.getDisplayName() != null && currentAction.getDisplayName().trim().length() > 0 ? currentAction.getDisplayName() : null);
                        		    if(displayName != null ){
                        			    // Calls getCurrentUrl again instead of using currentUrl,
                        			    // so the comparison sees the real browser URL rather than
                        			    // the previous-step substitute used for blank pages.
                        			    if(verifyAgainstURL != null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())){
                        					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH);
                        					JSONObject errorVariables = new JSONObject();
                        					errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                        					errorVariables.put("dispName", displayName);
                        					errorVariables.put("stepName", currentStep.getStepName());	
                        					errorVariables.put("stepUrl", currentUrl);
                        					errorVariables.put("capturedURL", verifyAgainstURL);
                        					errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                        					currentStep.setErrorVariablesObject(errorVariables); 
                        			    }               			    
                        			    else{
                        					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
                        		    	    				JSONObject errorVariables = new JSONObject();
                        		    	    				errorVariables.put("stepName", currentStep.getStepName());
                        		    	    				errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                        		    	    				errorVariables.put("stepUrl", currentUrl);
                        		    	    				errorVariables.put("dispName", displayName);
                        		    	    				errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                        		    	    				currentStep.setErrorVariablesObject(errorVariables);	    
                        			    }
                        		    }
                        		    else
                        		    {
                        			    // Same mismatch test without a display name. Here the
                        			    // variables are filled before setAvailability, the reverse
                        			    // of the other three cases.
                        			    if(verifyAgainstURL != null  && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())){
                        				    JSONObject errorVariables = new JSONObject();
                        				    errorVariables.put("stepName", currentStep.getStepName());
                        				    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                        				    errorVariables.put("stepUrl", currentUrl);
                        				    errorVariables.put("capturedURL", verifyAgainstURL);
                        				    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                        				    currentStep.setErrorVariablesObject(errorVariables);
                        				    currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
                        			    }
                        			    else
                        			    {
                        				    currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
                        			    	    				JSONObject errorVariables = new JSONObject();
                        			    	    				errorVariables.put("stepName", currentStep.getStepName());
                        			    	    				errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                        			    	    				errorVariables.put("stepUrl", currentUrl);
                        			    	    				errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                        			    	    				currentStep.setErrorVariablesObject(errorVariables);
                        			    }
                    		        }			    
                                } 
			    }
                           else {
                                // A page-load timeout records only loadUrl; the locator and step
                                // details are left out.
                                currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);                           
                                JSONObject errorVariables = new JSONObject();
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" load url before setting the error var in loadPage check : "+ loadUrl);                                                    
                                errorVariables.put("stepUrl", loadUrl);                               
			    	    	    		currentStep.setErrorVariablesObject(errorVariables);
                            }
                    }
                    else {                    
                            // Mirrors the element-location check above for visibility. Assert
                            // checks get one code, and keyword checks get another plus the content
                            // between the markers.
                            if(errorMsg.indexOf("rbm element is not visible in") != -1){
                                JSONObject errorVariables = new JSONObject();
                                if(errorMsg.indexOf("assert element check") != -1){
                                    currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_IN_ASSERT_ELEMENT);
                                }
                                else
                                {
                                    currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_IN_KEYWORD_CHECK);
                                    // Same marker extraction as for a missing element: without the
                                    // marker, substring throws and the outer catch records a
                                    // page-load timeout.
                                    errorVariables.put("content", errorMsg.substring((errorMsg.indexOf("$$s247$$") + 8), errorMsg.lastIndexOf("$$s247$$")));
                                }                                
                                errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                errorVariables.put("stepName", currentStep.getStepName());
                                errorVariables.put("stepUrl", currentUrl);
                                errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if ((t instanceof org.openqa.selenium.TimeoutException && (((org.openqa.selenium.TimeoutException) t).getMessage().toLowerCase().indexOf("element is not currently visible") != -1 || t.getMessage().indexOf("waiting for visibility") != -1))||t.getMessage().toLowerCase().indexOf("arguments[0] is undefined") != -1) {
                                    // Reached for visibility timeouts by message, and by
                                    // precedence for "arguments[0] is undefined" from any
                                    // exception type. The page-load test here drops the blank-URL
                                    // part used in the not-found path.
                                    Boolean isPageResponse = chromeRBMDriver.pageResponseState;
                                    String  previousAction = chromeRBMDriver.previousAction;
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" revious action is  " + previousAction);
                                    if( !isPageResponse &&  (!previousAction.isEmpty() && previousAction.equals("load_page")))
                                    {                                            
                                        currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
                                        JSONObject errorVariables = new JSONObject();
                                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" load url before setting the error var in loadPage check 1 : "+ loadUrl);                                        
                                        errorVariables.put("stepUrl", loadUrl);
                                        currentStep.setErrorVariablesObject(errorVariables);
                                    }else{
                                        // Same reference-URL choice as in the not-found branch:
                                        // previous step URL for the first action, captured step
                                        // URL for later ones.
                                        String verifyAgainstURL =null;
                                        if(currentStep.getActions().size() == 1){
                                            verifyAgainstURL = (currentStep.getPrevStepURL() != null && currentStep.getPrevStepURL().trim().length() > 0 ? currentStep.getPrevStepURL() : null );
                                        }
                                        else{
                                                    verifyAgainstURL = (currentStep.getCapturedURL() != null && currentStep.getCapturedURL().trim().length() > 0 ? currentStep.getCapturedURL() : null);
                                        }	    			
                                        String displayName = (currentAction.getDisplayName()!=null && currentAction.getDisplayName().trim().length() > 0 ? currentAction.getDisplayName() : null);
                                        if(displayName != null ){			    	
                                                // Unlike the not-found branch, neither URL is
                                                // trimmed, so a trailing space alone counts as a
                                                // mismatch.
                                                if(verifyAgainstURL != null  && !verifyAgainstURL.equals(webDriver.getCurrentUrl())){
							    	    currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH);
							    	    JSONObject errorVariables = new JSONObject();
							    	    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
							    	    errorVariables.put("dispName", displayName);
							    	    errorVariables.put("stepName", currentStep.getStepName());	
							    	    errorVariables.put("stepUrl", currentUrl);
							    	    errorVariables.put("capturedURL", verifyAgainstURL);
							    	    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
							    	    currentStep.setErrorVariablesObject(errorVariables);
                                                }            			    
                                                else{    				
							    	currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
							    				JSONObject errorVariables = new JSONObject();
							    				errorVariables.put("stepName", currentStep.getStepName());
							    				errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
							    				errorVariables.put("stepUrl", currentUrl);
							    				errorVariables.put("dispName", displayName);
							    				errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
							    				currentStep.setErrorVariablesObject(errorVariables);
                                                }
                                         }
                                         else {
                                                if(verifyAgainstURL != null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())){
                                                    currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
                                                    JSONObject errorVariables = new JSONObject();
                                                    errorVariables.put("stepName", currentStep.getStepName());
                                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                                    errorVariables.put("stepUrl", currentUrl);
                                                    errorVariables.put("capturedURL", verifyAgainstURL);
                                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                                    currentStep.setErrorVariablesObject(errorVariables);
                                                }
                                                else
                                                {
                                                    currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
                                                    JSONObject errorVariables = new JSONObject();
                                                    errorVariables.put("stepName", currentStep.getStepName());
                                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                                    errorVariables.put("stepUrl", currentUrl);						    	
                                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                                    currentStep.setErrorVariablesObject(errorVariables);														    								    	
                                                }
                                        }
                                }
                            }
                            else if((t instanceof org.openqa.selenium.NoSuchFrameException) && ((t.getMessage().toLowerCase().indexOf("unable to locate frame") != -1)) || (t.getMessage().toLowerCase().equalsIgnoreCase("unable to locate frame"))){
                                    // By precedence, this is reached for a NoSuchFrameException
                                    // with the frame text, or for any exception whose lower-cased
                                    // message is exactly "unable to locate frame".
                                    currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("frameLocator", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("stepUrl", currentUrl);						    	
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }							    	
                            else if(t.getMessage().toLowerCase().trim().contains("timeout") && (t instanceof org.openqa.selenium.TimeoutException)) {
                                    // Only TimeoutExceptions whose message contains "timeout" land
                                    // here and are reported as page-load timeouts with loadUrl.
                                    // The visibility-timeout check above is tested first, and
                                    // other TimeoutExceptions fall to the element-timeout branch
                                    // below.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
                                    JSONObject errorVariables = new JSONObject();
                                     log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" load url before setting the error var in timeout check : "+ loadUrl);                                        
                                    errorVariables.put("stepUrl", loadUrl);
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }							    	
                            else if((t instanceof org.openqa.selenium.WebDriverException) && t.getMessage().toLowerCase().indexOf("element must be user-editable") != -1){
                                    currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_EDIT_ELEMENT);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepUrl", currentUrl);						    	
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);	
                            }							    	
                            else if (t instanceof UnhandledAlertException) {
                                    // The alert text read earlier is joined to the locator inside
                                    // the single element value rather than stored as its own key.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_MODAL_DIALOG_PRESENT);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue()+ 
                                            "\" Content of model Dialog is \" "+modalError);
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }                           
                            else if (t instanceof org.openqa.selenium.TimeoutException) {
                                    // Remaining timeouts, those with no "timeout" in the message,
                                    // record only the locator.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_TIMEOUT);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if (t instanceof org.openqa.selenium.NoAlertPresentException) {
                                    // No error variables are attached for a missing alert.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_ALERT_NOT_PRESENT);
                            }
                            else if (t instanceof org.openqa.selenium.StaleElementReferenceException) {
                                // A stale element is retried while getRetryCount() returns less
                                // than 5, returning each time without a result or shutdown. At 5
                                // or more, the stale-element code is recorded.
                                if(currentAction.getRetryCount() < 5){
                                        log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" retrying the action " + action + " on StaleElementReferenceException");
                                        currentAction.retryAction();
                                        return;
                                }else{
                                        currentStep.setAvailability(false, Constants.REALBROWSER_STALE_ELEMENT_REFERENCE);
                                        JSONObject errorVariables = new JSONObject();
                                        errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                        currentStep.setErrorVariablesObject(errorVariables);
                                }
                            }																										
                           else if(t instanceof org.openqa.selenium.NoSuchWindowException) {
                                    // The window locator is stored under windowName, in type=value
                                    // form.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_NO_SUCH_WINDOW);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("windowName", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }                           							    	 
                            else if(t.getMessage().toLowerCase().indexOf("unable to select window") != -1){
                                    // From here on, most tests match text only, for any exception
                                    // type. Their order decides which code wins when a message
                                    // holds several phrases.
                                    currentStep.setAvailability(false, Constants.REALBORWSER_UNABLE_TO_LOCATE_WINDOW);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepUrl", currentUrl);
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("windowLocator", currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }							    	                            							    	
                            else if (t.getMessage().toLowerCase().equals("script play timeout")) {
                                    // The exact-match tests from here down compare the whole
                                    // lower-cased message; added text such as a status code prefix
                                    // fails them.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_SCRIPT_TIMEOUT);
                            }
                            else if (t.getMessage().toLowerCase().equals("access is denied due to invalid credentials")) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED);
                            }
                            else if (t.getMessage().toLowerCase().equals("page not found")) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_NOTFOUND);
                                    JSONObject errorVariables = new JSONObject();
                                    // The URL is read fresh from the browser for HTTP errors
                                    // instead of using currentUrl.
                                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toLowerCase().equals("internal server error")) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toLowerCase().indexOf("unable to connect")  != -1) {
                                    // Substring match, so longer connection-error messages
                                    // containing the phrase also land here.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_CONNECTION_ERROR);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toLowerCase().indexOf("unable to resolve")  != -1) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_DNS_ERROR);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toLowerCase().indexOf("unreachable host ")  != -1) {
                                // The search text ends with a space, so the phrase must be
                                // followed by a space in the message to match.
                                currentStep.setAvailability(false, Constants.REALBROWSER_NETWORK_ERROR);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if (t.getMessage().toLowerCase().equals("bad request")) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_BADREQUEST);
                            }
                            else if(t.getMessage().toLowerCase().equals("service unavailable")) {
                                    currentStep.setAvailability(false, Constants.REALBROWSER_HTTPS_ERROR_SERVICE_UNAVAILABLE);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toLowerCase().indexOf("element is disabled and so may not be used for actions")  != -1) {
                                    // Matched on the lower-cased message. The locator, step name
                                    // and step number are recorded, and the step URL is not.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_WEB_ELEMENT_DISABLED);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("element", currentAction.getElementIdentifierType()+"="+currentAction.getElementIdentifierValue());
                                    errorVariables.put("stepName", currentStep.getStepName());
                                    errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                                    currentStep.setErrorVariablesObject(errorVariables);	
                                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" exception notified while entering the value in text field --> element is disabled and so may not be used for actions");																															
                            }
                           
                          else if (((t.getMessage().toLowerCase().indexOf("element is not clickable at point") != -1) || ((t.getMessage().toLowerCase().indexOf("is not clickable at point") != -1) &&  ((t instanceof org.openqa.selenium.ElementClickInterceptedException) || t instanceof org.openqa.selenium.WebDriverException ) )) && isElementClickableCount <= 25 ) {
                            // the element is covered by another one, so click it through JavaScript instead
                            try
                            {
                                // The driver's isElementPresentEx flag is set before the retry. A
                                // successful JavaScript click returns without a failure or
                                // shutdown, so play goes on.
                                chromeRBMDriver.isElementPresentEx = true;
                                isElementClickableCount++;
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" try Via js now if element is not clickabel ");
                                // The element is looked up again with the action's By locator, so
                                // the script gets a current reference instead of the one the
                                // failed click used.
                                WebElement ele = webDriver.findElement(currentAction.getBy());
                                JavascriptExecutor executor = (JavascriptExecutor)webDriver;
                                // arguments[0] is the element passed after the script. A click run
                                // in JavaScript fires the element's click handler without the
                                // pointer hit test that raised the error.
                                executor.executeScript("arguments[0].click();", ele);                   
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" click via js succeeded after element is not clickable (overlay issue fixed) ");
                                return;
                            }
                            catch(Exception e){
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Still not able to handle  sending error code  "+e.getMessage());
                                RealBrowserUtil.sendErrorReport( "[Unhandled Error - "+chromeRBMDriver.locId+" ] RBM Error Notification "+ this.chromeRBMDriver.monitorID, "Unhandled Error for monitor: " + this.chromeRBMDriver.monitorID + " Location id: "+this.chromeRBMDriver.locId +"\n\n" + Util.getStackTrace(t), "ops.alpha@mail.example,ops.bravo@mail.example,ops.charlie@mail.example,ops.delta@mail.example");
                                currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("stepUrl", currentUrl);
                                currentStep.setErrorVariablesObject(errorVariables);
                            }

                        }
                            else if(t.getMessage().indexOf("navigate Url doesn't match with the host") != -1) {
                                // Records the navigate URL and host URL held by the driver. Those
                                // fields are set elsewhere in the driver before the error is
                                // raised.
                                currentStep.setAvailability(false, Constants.REALBROWSER_NAVIGATION_MISMATCH_URL);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("navigateUrl", this.chromeRBMDriver.navigateUrl);
                                errorVariables.put("hostUrl", this.chromeRBMDriver.hostUrl);
                                currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().indexOf("We support only http/https protocol") != -1) {
                                // Records the protocol that the driver rejected, taken from its
                                // restrictedProtocol field.
                                currentStep.setAvailability(false, Constants.DC_PROTOCOL_ERR);
                                JSONObject errorVariables = new JSONObject();
                                errorVariables.put("restrictedProtocol", this.chromeRBMDriver.restrictedProtocol);
                                currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().indexOf("rbm keyword check is failed") != -1) {
                                    // A failed keyword check records the driver's keyword and
                                    // identifier. isContentCheckDown is set so the evidence step
                                    // saves the page HTML.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_KEYWORD_MISSING_FROM_IDENTIFIER);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("dkey", this.chromeRBMDriver.downKeyWord);
                                    errorVariables.put("difer", this.chromeRBMDriver.downIdenifier);
                                    currentStep.setErrorVariablesObject(errorVariables);
				                    isContentCheckDown = true;
                            }
                            else if(t.getMessage().indexOf("rbm keyword check not presesnt is failed") != -1) {
                                    // The not-present keyword check uses the driver's assert
                                    // fields under separate keys and also switches evidence to
                                    // page HTML.
                                    currentStep.setAvailability(false, Constants.REALBROWSER_KEYWORD_EXISTS_IN_IDENTIFIER);
                                    JSONObject errorVariables = new JSONObject();
                                    errorVariables.put("adkey", this.chromeRBMDriver.assertdownKeyWord);
                                    errorVariables.put("adifer", this.chromeRBMDriver.assertdownIdenifier);
                                    currentStep.setErrorVariablesObject(errorVariables);
				                    isContentCheckDown = true;
                            }
                            else if (t instanceof org.openqa.selenium.NoSuchSessionException || (t instanceof org.openqa.selenium.WebDriverException && (t.getMessage().indexOf("chrome not reachable") != -1))) {                                                               
                                    // A lost session or an unreachable Chrome is recorded as a
                                    // crash, with an empty variables object.
                                    currentStep.setAvailability(false, Constants.RBM_FIREFOX_CROME_CRASH_ERROR);                                    
                                    JSONObject errorVariables = new JSONObject();                                    
                                    currentStep.setErrorVariablesObject(errorVariables);
                            }
                            else if(t.getMessage().toString().contains("site24x7 js dynamic exception -")){
                            	// The prefix tested here is longer than the marker searched for on
                            	// the extraction line, and it contains that marker. The extraction
                            	// therefore starts at the same point in the message.
                            	currentStep.setAvailability(false, Constants.REALBROWSER_DYNAMIC_JS_EXECUTION_ERROR);
                            	JSONObject errorVariables = new JSONObject();
                            	errorVariables.put("stepNumber", chromeRBMDriver.getStepNumber());
                            	// The reason is the rest of the message after the marker.
                            	errorVariables.put("dynamicReason", errorMsg.substring(errorMsg.indexOf("js dynamic exception -") + "js dynamic exception -".length()));
                            	currentStep.setErrorVariablesObject(errorVariables);						    	
                            }
                            else {															    	    
                                // Any error not matched above is logged with its stack trace and
                                // reported by email. getErrorVariables then decides between the
                                // generic code with the URL and the dynamic generic code.
                                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+"Unhandled Exception while executing " + action + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + "\n Error trace : "+"\n"+Util.getStackTrace(t));
                                RealBrowserUtil.sendErrorReport( "[Unhandled Error - "+chromeRBMDriver.locId+" ] Chrome RBM Error Notification "+ this.chromeRBMDriver.monitorID, "Unhandled Error for monitor: " + this.chromeRBMDriver.monitorID + " Location id: "+this.chromeRBMDriver.locId +"\n\n" + Util.getStackTrace(t), "ops.alpha@mail.example,ops.bravo@mail.example,ops.charlie@mail.example,ops.delta@mail.example");
                                // useMsg is true here, so exreason holds the start of the
                                // exception message rather than the default ".".
                                JSONObject errorVariables = getErrorVariables(t, true);
                                // An empty object means getErrorVariables failed internally, so
                                // the step falls back to the generic code and the current URL.
                                if(errorVariables.length() == 0){
                                    currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
                                    errorVariables.put("stepUrl", currentUrl);
                                }
                                else{
                                    currentStep.setAvailability(false, Constants.REALBROWSER_DYNAMIC_GENERIC_EXCEPTION);
                                }
                                currentStep.setErrorVariablesObject(errorVariables);				
                            }
                    }
			// scode holds whatever code the branches above recorded; a step still available
			// carries the code from earlier in the run.
			int scode = currentStep.getErrorCode(); log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" just before skipping the step check ");
			// With isSkipStep on, codes 5407 to 5414 inclusive are undone: the step becomes
			// available with code 0, its variables are cleared, and the method returns without
			// shutDown. Example: 5410 is skipped, while 5415 is kept.
			if(!currentStep.getAvailability() && chromeRBMDriver.isSkipStep && (scode >= 5407 && scode <=5414)){
				log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" proceeding to skip action ");
				currentStep.setAvailability(true, 0);
				currentStep.setErrorVariablesObject(null);
				return;
			}
			    
                    // Evidence is stored only for a failed step, when currentStatus is 1 and the
                    // driver is set to store trouble screenshots.
                    if(!currentStep.getAvailability() && chromeRBMDriver.currentStatus == 1 && chromeRBMDriver.storeTroubleScreenShots){
                        File scrFile = null;
                        File  destFile = null;
                        try{
			    // keyword check failures keep the page source instead of a screenshot
			    if(isContentCheckDown) {
                            // Names join a prefix (hr_ for HTML, ss_ for PNG) with step id,
                            // location id and collection time by underscores. The extra separator
                            // after /logfiles/ gives a doubled slash, which the file system reads
                            // as one.
                            destFile = new File("/logfiles/"+File.separator+"hr_"+currentStep.getStepId()+"_"+chromeRBMDriver.locId+"_"+chromeRBMDriver.collectionTime+".html");
			        // Write and close errors are printed and not rethrown. The step is not marked
			        // as having a screenshot for the HTML case.
			        FileWriter fstream = null;
				        try {
                                fstream = new FileWriter(destFile);
                                   fstream.write(webDriver.getPageSource());
                                 } catch (Exception e) {
                                   e.printStackTrace();
                                 } finally {
                                   if (fstream != null) {
                                   try {
                                        fstream.close();
                                       } catch (Exception e) {
                                       e.printStackTrace();
                                     }
                              }
                            }						
			    }else {
                            // A WebDriverException or an IOException from copying is caught
                            // below, so the step keeps the failure already recorded.
                            scrFile = ((TakesScreenshot)webDriver).getScreenshotAs(OutputType.FILE); destFile = new File("/logfiles/"+File.separator+"ss_"+currentStep.getStepId()+"_"+chromeRBMDriver.locId+"_"+chromeRBMDriver.collectionTime+".png"); FileHandler.copy(scrFile, destFile);  FileHandler.delete(scrFile); 
					                currentStep.setScreenShotPresence(true);
                               		        // The URL comes from the driver's own driver field,
                               		        // not from the webDriver argument.
                               		        currentStep.setStepURL(chromeRBMDriver.driver.getCurrentUrl());
							// The same name built for destFile is added to the step's screenshot
							// sequence, so the two must stay in step if either changes.
							currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+chromeRBMDriver.locId+"_"+chromeRBMDriver.collectionTime+".png");
			    }
                            // Logged after both branches. For the HTML case the path is logged
                            // even when writing failed, since the File object is created first.
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" in scriptstatis Screen shot saved in "+destFile.getAbsolutePath());
                        }
                        catch(WebDriverException | IOException e)
                        {                            
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception is scriptStatus ");
                            e.printStackTrace();  
                        }
                    }			
                }			
		else {
                    // Reached only for null or NullPointerException. No message matching is done;
                    // the error is always reported by email and recorded as generic.
                    String errDetails="";
                    // With no throwable there is no trace, so the current thread's stack is used.
                    // The frames are concatenated with no separator between them.
                    if(t == null) {
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Error Details :\nError Class = null\n"+chromeRBMDriver.monitorID+" Error trace : \n");
                                 StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                              for (StackTraceElement st : ste) {
                                   errDetails=errDetails + st.toString();
                              }
                            log.log(Level.SEVERE, errDetails);                            
                    }
                    else {                    
                            // For a NullPointerException, its own stack trace is logged and sent
                            // in the report.
                            errDetails = Util.getStackTrace(t);                            
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Error Details :\nError Class = "+t.getClass().getName()+"\n"+this.chromeRBMDriver.monitorID+" Error trace : \n"+errDetails);       		    		
                    }                                  
                    // The report is sent before anything is recorded on the step, so it goes out
                    // even if the recording below throws.
                    RealBrowserUtil.sendErrorReport( "[Unhandled Error - "+chromeRBMDriver.locId+" ] RBM Error Notification "+ this.chromeRBMDriver.monitorID, "Unhandled Error for monitor: " + this.chromeRBMDriver.monitorID + " Location id: "+this.chromeRBMDriver.locId +"\n\n" + errDetails, "ops.alpha@mail.example,ops.charlie@mail.example,ops.bravo@mail.example,ops.delta@mail.example");
                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception while executing " + currentAction.getAction() + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + " HANDLE THIS EXCEPTION PROPERLY "+t.getMessage());
                                            // useMsg is false, so exreason stays "."; a
                                            // NullPointerException message is not shown to the
                                            // user.
                                            JSONObject errorVariables = getErrorVariables(t, false);
                                            if(errorVariables.length() == 0){
                            currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
                            errorVariables.put("stepUrl", webDriver.getCurrentUrl());
                        }
                        else{
                            currentStep.setAvailability(false, Constants.REALBROWSER_DYNAMIC_GENERIC_EXCEPTION);
                        }
                        currentStep.setErrorVariablesObject(errorVariables);

                    // Same capture as in the main path, but always a screenshot. The step URL is
                    // set after the file name, and failures are logged without a trace.
                    if(!currentStep.getAvailability() && chromeRBMDriver.currentStatus == 1 && chromeRBMDriver.storeTroubleScreenShots){
                        try{
                            File scrFile = ((TakesScreenshot)webDriver).getScreenshotAs(OutputType.FILE);
                            File destFile = new File("/logfiles/"+File.separator+"ss_"+currentStep.getStepId()+"_"+chromeRBMDriver.locId+"_"+chromeRBMDriver.collectionTime+".png");                            
                            FileHandler.copy(scrFile, destFile); 
                            FileHandler.delete(scrFile);
                            currentStep.setScreenShotPresence(true);
							currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+chromeRBMDriver.locId+"_"+chromeRBMDriver.collectionTime+".png");																			
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" in scriptStatus Screen shot saved in 2"+destFile.getAbsolutePath());
                            currentStep.setStepURL(chromeRBMDriver.driver.getCurrentUrl());
                        }
                        catch(WebDriverException | IOException e)
                        {                           
                            log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+"exception in else block ");
                        }
                    }
                }
            }catch(Exception e){
                // Any exception thrown during classification ends up here, such as a marker
                // substring failure or a null step or action. The step is then recorded as a
                // page-load timeout.
                log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" Exception in SCriptStatus-onException : " + e.getMessage() , e);     
                try{
                    // If currentStep is null, this line throws again, and the inner catch below
                    // only logs it.
                    currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
                    JSONObject errorVariables = new JSONObject();
                    // An empty loadUrl, meaning the failure came before the URL was read, falls
                    // back to the step's captured URL.
                    loadUrl = (loadUrl.isEmpty()) ? currentStep.getCapturedURL() : loadUrl;
                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" load url before setting the error var in catch Block : "+ loadUrl);
		    	    	// With an action present, the captured URL is always used; loadUrl is used
		    	    	// only when currentAction is null.
		    	    	errorVariables.put("stepUrl", (currentAction != null) ? currentStep.getCapturedURL() : loadUrl);
		    	    	currentStep.setErrorVariablesObject(errorVariables);
                }catch (Exception e1){
                    log.log(Level.SEVERE, this.chromeRBMDriver.monitorID+" exception while catching the main catch exp "+e.getMessage() , e);   
                }
            }        
		// Runs after every path that does not return early, including the outer catch. Dropped,
		// retried, skipped and intelligent-play cases leave the driver running.
		chromeRBMDriver.shutDown();
	}

	/**
	 * Builds three variables for the dynamic error message: action name, locator and exreason. The
	 * locator is joined by a hyphen here, unlike the type=value form used elsewhere.
	 */
	public JSONObject getErrorVariables(Throwable t, boolean useMsg){		
		JSONObject errorVariables = new JSONObject();
		// Default reason used when useMsg is false, and when useMsg is true but the message has no
		// colon it is replaced by the full message.
		String emsg = ".";
		try
		{
			// With useMsg, the message is cut at its first colon, keeping only the text before it.
			if(useMsg){
				emsg = t.getMessage();
				// A message without a colon is kept whole and is not shortened, however long it
				// is.
				if((emsg != null && !emsg.isEmpty()) && (emsg.indexOf(":") != -1)){
					emsg = emsg.substring(0, (emsg.indexOf(":")));					
					// Text over 60 characters becomes its first 59 plus "...". Example: 70
					// characters before the colon gives 59 + 3 = 62 characters.
					if(emsg.length() > 60) { emsg = emsg.substring(0, 59)+"..."; }
				}
			}			
			// A null currentAction throws here; the catch then returns an empty object, which
			// callers treat as the generic-code case.
			errorVariables.put("action", currentAction.getAction());
			errorVariables.put("locator", currentAction.getElementIdentifierType()+"-"+currentAction.getElementIdentifierValue());			
			errorVariables.put("exreason", emsg);									
			log.log(Level.SEVERE, chromeRBMDriver.monitorID+" Now the msg is  : " + emsg);			
		}
		catch(Exception e)
		{
			// Any failure discards partly filled values, so the result is either all three
			// variables or none.
			log.log(Level.SEVERE, chromeRBMDriver.monitorID+" Exception while getting the  Error variable: ");
			errorVariables = new JSONObject();
		}		
		// Callers test length() == 0 to choose between the generic code and the dynamic generic
		// code.
		return errorVariables;
	}
}
