package com.calvodex.eum.chrome;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ChromeRBMDriver {

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");

    private boolean isElementVisible = false;
    public WebDriver webDriver;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    public String monitorID;
    private boolean isScreenShotDc;
    private boolean storeHTML;
    protected TransactionStep currentStep = null;
    private long frameTimeOut = 10;
    protected boolean storeTroubleScreenShots;
    private boolean isTestPlayBack;
    protected int currentStatus;
    /**
     * Stays null until the first content check fails. After that it holds the id of the failing
     * step and controls whether HTML and failure strings are captured again.
     */
    private Long contentCheckFailedStep = null;
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private String regexString = "";
    private String failedPresentString = "";
    private String failedNotPresentString = "";
    public WebDriverBackedSelenium webDriverBackedSelenium;

    protected boolean playOn = true;

    /**
     * The top of the stack is the shadow root that element lookups are scoped to. Content checks
     * append the HTML from the whole stack to the page source.
     */
    private Stack<WebElement> shadowStack = new Stack<>();
    private HashMap<String, String> errorVariables;
    private String content;

    public void waitForTexToBeResent(String keywordToPresent) {
        try {
            StepAction stepAction = new StepAction("wait for Text present", keywordToPresent);
            addToStep(stepAction);
            stepAction.start();
            Boolean isKeyWordPresent = waitForKeyWordToPresent(keywordToPresent);
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
            log.log(Level.SEVERE, monitorID + " wait for keyword present : " + keywordToPresent + " status is==> " + isKeyWordPresent + " & storeHtml is  " + this.storeHTML);
            currentStep.setAvailabileTextStatus(isKeyWordPresent, keywordToPresent);
            if (!isKeyWordPresent) {
                // Unlike regexCheck and assertText, this overwrites contentCheckFailedStep even
                // when an earlier step already failed.
                this.contentCheckFailedStep =  currentStep.getStepId();
                currentStep.setTextToBepresentStatus(2);//isContentCheckStatus failed
                log.log(Level.SEVERE, monitorID + " content check failed step " + contentCheckFailedStep);
                if (this.storeHTML) {
                    this.htmlContent = driver.getPageSource();
                    if(!this.shadowStack.isEmpty()){
                        this.htmlContent = this.htmlContent + getHTMLfromShadowStack(shadowStack);
                    }
                    log.log(Level.SEVERE, monitorID + " html content stored..  : ");
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " exception while waiting for text to appear: " + e.getMessage());
        }
    }

    /**
     * The keyword is used as a case-insensitive regular expression, not literal text. An invalid
     * pattern makes every poll return false, so the call waits the full 20 seconds and returns
     * false. It also returns false when playback is stopped.
     */
    public boolean waitForKeyWordToPresent(String keywordToPresent) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return false;
        }
        boolean until = false;
        //making the keyword effectively final to access it inside the anonymous class
        final String keywordToBePresent = keywordToPresent;
        try {
            //Anonymous class implementation for checking the condition
            ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver currentDriver) {
                    try {
                        //getting the driver source
                        String content = webDriverBackedSelenium.getHtmlSource();
                            if(!shadowStack.isEmpty()){
                                content = content + getHTMLfromShadowStack(shadowStack);
                            }
                        Pattern pattern = Pattern.compile(keywordToBePresent, Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(content);
                        return matcher.find();
                    } catch (Exception e) {
                        //marking as false for not returning the exception to the function
                        return false;
                    }
                }
            };
            //Generating the waiting object and setting the wait control over the same for a time period of 20 sec .
            Wait<WebDriver> wait = new WebDriverWait(driver, 20);
            // If the condition never holds, WebDriverWait throws a timeout, which is caught below,
            // and false is returned.
            until = wait.until(expectation);
        } catch (Throwable error) {
            log.log(Level.SEVERE, monitorID + " exception while getting the keyword to be present: " + ChromeUtil.getStackTrace(error));
        }
        return until;
    }

    public void assertTitle(String title) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        try {
            StepAction stepAction = new StepAction("Assert Title", title);
            addToStep(stepAction);
            stepAction.start();
            String currentTitle = webDriverBackedSelenium.getTitle();
            // The title must match exactly, including letter case. A mismatch records availability
            // code 9001 with the expected and found titles, then shuts playback down.
            if (!currentTitle.equals(title)) {
                stepAction.end();
                currentStep.setStepURL(webDriver.getCurrentUrl());
                HashMap<String,String> errorVariables = new HashMap<>();
                errorVariables.put("stepUrl",this.driver.getCurrentUrl());
                errorVariables.put("assert_title",title);
                errorVariables.put("title_found",currentTitle);
                currentStep.setErrorVariables(errorVariables);
                currentStep.setAvailability(false, 9001);
                log.log(Level.SEVERE, monitorID + " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - " + currentTitle);
                shutDown();
            }
            stepAction.end();
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while assertTitle of " + title + " is :::::: " + getExceptionMessage(e));
        }
    }

    public void assertTextPresent(String text, String continueOnFailure) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        // Boolean.parseBoolean treats null and anything other than "true" as false, so playback
        // stops on failure.
        assertText(text, true, Boolean.parseBoolean(continueOnFailure));
    }

    public void assertTextNotPresent(String text, String continueOnFailure) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        assertText(text, false, Boolean.parseBoolean(continueOnFailure));
    }

    /**
     * In seconds. Used by the stale-element wait.
     */
    private int staleElementTimeout = 8;

    /**
     * Unlike setAssertCheckTimeOut, a non-numeric value throws NumberFormatException to the
     * caller.
     */
    public void setSetElementTimeout(String staleElementTimeOut) {
        staleElementTimeout = Integer.parseInt(staleElementTimeOut);
    }
    //testing for stale element
    public boolean checkForStaleElementException(WebElement webElement) {
        if(!playOn){
            return false;
        }
        boolean until = false;
        final WebElement wbe = webElement;
        try {
            ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver currentDriver) {
                    try {
                        currentDriver.switchTo().frame(wbe);
                        webDriverBackedSelenium.getHtmlSource();
                        // Returns to the top document on success, so later lookups are not scoped
                        // to this frame.
                        currentDriver.switchTo().defaultContent();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }

                }
            };
            Wait<WebDriver> wait = new WebDriverWait(driver, staleElementTimeout);
            until = wait.until(expectation);
        } catch (Throwable error) {
            log.log(Level.SEVERE, monitorID + " exception while testing the stale element error: ");
        }
        return until;
    }

    public String keywords = "";
    public String identifiers = "";
    public Boolean multiKeyWordFailed = false;
    public String cfkc = "";
    public String downKeyWord = "";
    public String downIdenifier = "";
    public String downIdenifierVal = "";

    public void storeScreenshotAndHtml() {
        try {
            // Overwritten on every call, so it holds the HTML of the most recent failure that
            // qualified for storage.
            this.cfkc = webDriverBackedSelenium.getHtmlSource();
            log.log(Level.SEVERE, monitorID + " html stored for keyword check failed status ");
            //Getting the Shadow DOM
            if (!shadowStack.isEmpty()){
                log.log(Level.SEVERE, monitorID + " Getting Shadow DOM using set Attribute method");
                this.cfkc = this.cfkc +   getHTMLfromShadowStack(shadowStack);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Error while taking the screenshot" + e.getMessage());
        }
    }

    /**
     * The element check runs only when elementCheck is "true" and textToMatch is empty. Any text
     * to match turns this into a text check. textToMatch must not be null, because it is read
     * before the try block.
     */
    public void assertTextOrElementByAttributes(String identifier, String value, String textToMatch, String elementCheck, String continueOnFailure) {
        boolean isElementCheck = Boolean.parseBoolean(elementCheck) && textToMatch.isEmpty();
        log.log(Level.SEVERE, monitorID + " element check is  " + isElementCheck);
        final StepAction stepAction;
        if (!isElementCheck) {
            stepAction = new StepAction("Assert Text from Element", identifier, value, textToMatch);
        } else {
            stepAction = new StepAction("Assert Element", identifier, value);
        }
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn ){
            return;
        }
        try {
            addToStep(stepAction);
            stepAction.start();
            //getting the by of the element and throwing the exception in case if identifier does not exist
            final By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            boolean ifElementPresent = waitForElementPresence(by);
            boolean isContentCheckSucces = false;
            if (ifElementPresent) {
                waitForElementVisibility(by);
                //evaluating the visibility of the element
                if (isElementVisible) {
                    //checking for the content text check or element check
                        if (!isElementCheck) {
                            String textFormTheElement = "";
                            //fetching the text from the shadow DOM when one is active
                            textFormTheElement = this.shadowStack.isEmpty() ?  driver.findElement(by).getText() : this.shadowStack.peek().findElement(by).getText();
                            Pattern pattern = Pattern.compile(textToMatch, Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(textFormTheElement);
                            if (matcher.find()) {
                                isContentCheckSucces = true;
                            } else if((!continueOnFailure.isEmpty()) && (!Boolean.parseBoolean(continueOnFailure))) {
                                downKeyWord = textToMatch;
                                downIdenifier = identifier + "=" + value;
                                //handle exception for whole step failed
                                scriptStatus.onException(new Exception("rbm keyword check is failed"),this.webDriver);

                            } else {
                                // Failed keywords and identifiers build up as comma-separated
                                // lists across calls. For example, "foo" on id=a then "bar" on
                                // name=b gives "foo, bar" and "id=a, name=b", and
                                // multiKeyWordFailed is set on the second failure.
                                if (!keywords.isEmpty()) {
                                    keywords = keywords + ", ";
                                    identifiers = identifiers + ", ";
                                    multiKeyWordFailed = true;
                                }
                                keywords = keywords + textToMatch;
                                identifiers = identifiers + identifier + "=" + value;
                                //storing the html if troubleshooting is enabled
                                if (currentStatus == 1 && storeTroubleScreenShots && !isTestPlayBack && !isScreenShotDc) {
                                    storeScreenshotAndHtml();
                                }

                            }
                            log.log(Level.SEVERE, monitorID + " status of assert text -> " + textToMatch + " is " + isContentCheckSucces);
                        }
                } else {
                    //element is present but not visible
                    if (isElementCheck) {
                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in assert element check"),this.webDriver);
                    } else {
                        // The message carries the keyword and identifier between $$s247$$ markers.
                        // Changing this layout changes the text onException receives.
                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value),this.webDriver);
                    }
                }
            } else {
                //UNKNOWN - element is not present on the page
                if (isElementCheck) {
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for assert element check" + identifier + "=" + value),this.driver);
                } else {
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value),this.driver);
                }

            }
        } catch (Exception e) {
            scriptStatus.onException(e,this.driver);
        }
        // Reached even after onException or a caught exception. It is not reached when playback
        // was stopped, since the action was never started.
        stepAction.end();


    }


    /**
     * In seconds. Used by the dynamic content re-check.
     */
    int assertCheckTimeout = 5;

    /**
     * Values above 10 are clamped to 10, and no lower bound is applied. A non-numeric value leaves
     * the previous timeout in place.
     */
    public void setAssertCheckTimeOut(String timeout) {
        try {
            this.assertCheckTimeout = Integer.parseInt(timeout);
            if (this.assertCheckTimeout > 10) {
                this.assertCheckTimeout = 10;
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " exception while setting the assertTimeout: " + e.getMessage());
        }
    }

    /**
     * Polls every page source plus the shadow DOM HTML for up to assertCheckTimeout seconds. A
     * timeout or an invalid pattern surfaces as an exception from until, is logged, and yields
     * false.
     */
    public boolean isContentPresence(String contentMatch) {
        boolean isContentPresent = false;

        try {
            Wait<WebDriver> wait = new WebDriverWait(driver, assertCheckTimeout);
            isContentPresent = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {
                    Pattern pattern = Pattern.compile(contentMatch, Pattern.CASE_INSENSITIVE);
                    String content = driver.getPageSource();
                        if(!shadowStack.isEmpty()){
                            content = content + getHTMLfromShadowStack(shadowStack);
                        }
                    Matcher matcher = pattern.matcher(content);
                    return matcher.find();
                }
            });
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " exception while dynamic wait of assert check: " + e.getMessage());
        }
        return isContentPresent;
    }

    //perform Regex check

    public void regexCheck(String regex, String continueOnFailure) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        try {
            StepAction stepAction = new StepAction("Regex Check", regex);
            addToStep(stepAction);
            stepAction.start();
            String htmlResponse = webDriverBackedSelenium.getHtmlSource();
            if (!shadowStack.isEmpty()){
                htmlResponse = htmlResponse +   getHTMLfromShadowStack(shadowStack);
            }
            log.log(Level.SEVERE, monitorID + " Regex going to check is " + regex);
            // This first match is case-sensitive, but the retry through isContentPresence is
            // case-insensitive. A match that differs only in letter case therefore still passes,
            // only later.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(htmlResponse);
            if (m.find()) {
                currentStep.setRegexStatus(true, regex);
            }
            else{
                if(isContentPresence(regex)){
                    currentStep.setRegexStatus(true, regex);
                }
                else{
                    currentStep.setRegexStatus(false, regex);
                    // Only the first failing content check in a run stores the HTML and its step
                    // id. Later failures keep the earlier values, and assertText follows the same
                    // rule.
                    if (this.contentCheckFailedStep == null) {
                        if (this.storeHTML) {
                            this.htmlContent = driver.getPageSource();
                            if(!this.shadowStack.isEmpty()){
                                this.htmlContent = this.htmlContent + getHTMLfromShadowStack(shadowStack);
                            }
                            log.log(Level.SEVERE, monitorID + " html content stored..  : ");
                        }
                        this.contentCheckFailedStep = currentStep.getStepId();
                        log.log(Level.SEVERE, monitorID + " Regex check failed step " + this.contentCheckFailedStep);
                    }
                    // The failure text is copied only when the current step is the one recorded as
                    // the first failure.
                    if (this.contentCheckFailedStep != null && this.contentCheckFailedStep.equals(currentStep.getStepId())) {
                        log.log(Level.SEVERE, monitorID + "Entering in if block");
                        if (currentStep.getRegex() != null) {
                            this.regexString = currentStep.getRegex();
                        }
                    }
                    // Any value other than "true" (ignoring case) stops playback with regex status
                    // 0. The method returns before the assertion time is added. Continuing records
                    // status 2.
                    if (!Boolean.parseBoolean(continueOnFailure)) {
                        currentStep.setRegexChecktStatus(0);
                        log.log(Level.SEVERE, monitorID + "  Regex Check Failed ... stopping the playback");
                        stepAction.end();
                        shutDown();
                        return;
                    }
                    currentStep.setRegexChecktStatus(2);
                }
            }
            log.log(Level.SEVERE, monitorID + " get Regex check status " + currentStep.getRegexStatus());
            // Called on both the normal and the exception path, so the frame timeout lowered
            // during checks does not remain in effect.
            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
        }
        catch (Exception e) {
            setDriverMaxTimeOut();
            log.log(Level.SEVERE, monitorID + " Exception notified while Regex Check =" + regex + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" +e.getClass());
            e.printStackTrace();

        }
    }
    /* RBM AssertText */


    public void assertText(String text, boolean presence, boolean continueOnFailure) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        try {
            StepAction stepAction;
            if (presence)
                stepAction = new StepAction("Assert text present", text);
            else
                stepAction = new StepAction("Assert text not present", text);

            addToStep(stepAction);
            stepAction.start();
            //extracting the strings to match from the text
            ArrayList<String> stringList = getStrings(text);
            boolean status = false;
            boolean stepStatus = true;
            //getting the html content of the page for keyword matching
            String content = webDriverBackedSelenium.getHtmlSource();
            if(!shadowStack.isEmpty()){
                content = content + getHTMLfromShadowStack(shadowStack);
            }
            String keyword = "";
            List<WebElement> iframes = null;
            Boolean checkFrameList = false;
            for (String string : stringList) {
                //boolean-> whether the value present is true or false
                boolean stringStatus = false;
                log.log(Level.SEVERE, monitorID + " string going for content match is " + string);
                Pattern pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(content);
                keyword = string;
                if (matcher.find()) {
                    // Boolean.getBoolean reads the JVM system property isAPM, not a field. In APM
                    // mode every string is checked and stepStatus collects each failure. Otherwise
                    // the first string that matches ends the loop, so a present check passes if
                    // any one string is found.
                    if(Boolean.getBoolean("isAPM")){
                        stringStatus = true;
                        status = true;
                        if(!presence){
                            stepStatus = false;
                            this.failedNotPresentString = this.failedNotPresentString + string + ";";
                            log.log(Level.SEVERE, monitorID + " failed not present string value : " + this.failedNotPresentString);
                        }
                    }
                    else{
                        status = true;
                        break;
                    }
                } else {
                    // The frame list is fetched once per call, on the first miss. Before that the
                    // driver timeout is lowered to frameTimeOut - 5 (5 seconds with the default of
                    // 10), so the lookup does not wait the full timeout. Only top-level iframe and
                    // frame elements are searched.
                    if(!checkFrameList){
                        setDriverTimeoutForFrame(frameTimeOut -5);
                        iframes = this.driver.findElements(By.xpath("//iframe"));
                        iframes.addAll(this.driver.findElements(By.xpath("//frame")));
                        checkFrameList = true;
                    }

                    if (!status || (Boolean.getBoolean("isAPM") && !stringStatus)) {
                        log.log(Level.SEVERE, monitorID + " iframes present :  " + iframes);
                        try {
                            for (WebElement webElement : iframes) {
                                // Each frame is entered and left again before matching, so the
                                // next frame switch starts from the top document.
                                this.driver.switchTo().frame(webElement);
                                String iframeContent = webDriverBackedSelenium.getHtmlSource();
                                //unnesting the frame
                                this.driver.switchTo().defaultContent();
                                //matching the keyword present in the iframe
                                pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                                matcher = pattern.matcher(iframeContent);
                                if (matcher.find()) {
                                    if(Boolean.getBoolean("isAPM")){
                                        stringStatus = true;
                                        status = true;
                                        if(!presence){
                                            stepStatus = false;
                                            this.failedNotPresentString = this.failedNotPresentString + string + ";";
                                        }
                                    }
                                    else{
                                        status = true;
                                        // This break only leaves the frame loop. The break further
                                        // down is what stops the string loop.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.log(Level.SEVERE, monitorID + " Exception while getting the frame for the content check : " + e.getMessage());
                        }
                        //not present in the iframes
                        if(Boolean.getBoolean("isAPM")){
                            if(presence){
                                stringStatus = false;
                                stepStatus = false;
                                this.failedPresentString = this.failedPresentString + string + ";";
                            }
                            log.log(Level.SEVERE, monitorID + " failed present string value : " + this.failedPresentString);
                        }
                        else if (status) {
                            break;
                        }
                    } else{
                        continue;
                    }
                }

            }


            // From here on, status means the assertion passed. For a not-present check that means
            // no string was found.
            status = (presence ? status : !status);
            if (!presence){
                if(Boolean.getBoolean("isAPM")){
                    currentStep.setUnAvailabileTextStatus(stepStatus, text);
                }
                else {
                    currentStep.setUnAvailabileTextStatus(status, text);
                }
            }
            log.log(Level.SEVERE,  monitorID + " get UnAvailable text status " + currentStep.getAvailableTextStatus());

            //checking status and content check failed step flag
            if (!status && (this.contentCheckFailedStep == null) && (presence == true)) {
                log.log(Level.SEVERE,  monitorID + " going to check for the keyword again Current Status of Keyword " + keyword + " is " + status + " In asser_check_presence " + presence);
                if (isContentPresence(keyword)) {
                    status = true;
                    stepStatus = true;
                    log.log(Level.SEVERE, monitorID + " status changed after retrying to " + status);
                } else {
                    log.log(Level.SEVERE, monitorID + " content status after recheck :  failed");
                }
            }
            if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                if (this.contentCheckFailedStep == null) {
                    if (this.storeHTML) {
                        this.htmlContent = driver.getPageSource();
                        if(!shadowStack.isEmpty()){
                            this.htmlContent = this.htmlContent + getHTMLfromShadowStack(shadowStack);
                        }
                        if(presence){
                            if(isContentPresence(keyword)){
                                status = true;
                                stepStatus = true;
                            }
                            if(Boolean.getBoolean("isAPM")){
                                currentStep.setAvailabileTextStatus(stepStatus,text);
                            }
                            else {
                                currentStep.setAvailabileTextStatus(status, text);
                            }

                        }
                    }
                    if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                        this.contentCheckFailedStep = currentStep.getStepId();
                        log.log(Level.SEVERE,  monitorID + " content check failed step " + this.contentCheckFailedStep);
                    }
                }
                if (presence) {
                    if(Boolean.getBoolean("isAPM")){
                        currentStep.setAvailabileTextStatus(stepStatus,text);
                    }
                    else{
                        currentStep.setAvailabileTextStatus(status, text);
                    }
                }
                // Availability strings are taken only from the step recorded as the first
                // content-check failure.
                if (this.contentCheckFailedStep != null && this.contentCheckFailedStep.equals(currentStep.getStepId())) {
                    log.log(Level.SEVERE, monitorID + "Entering in if block");
                    if (currentStep.getAvailableText() != null) {
                        this.availabilityString = currentStep.getAvailableText();
                    }
                    if (currentStep.getUnavailableText() != null) {
                        this.unAvailabilityString = currentStep.getUnavailableText();
                    }
                }
            }
            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());

            if(Boolean.getBoolean("isAPM")){
                if (status && stepStatus)
                    return;
            }
            else if (status)
                return;
            // Status 2 means failed but continuing, and status 0 means failed and playback stops.
            // regexCheck uses the same codes.
            if (continueOnFailure == true) {
                if (presence) {
                    currentStep.setTextToBepresentStatus(2);
                } else {
                    currentStep.setTextNotToBepresentStatus(2);
                }
                return;
            }
            if (presence) {
                currentStep.setTextToBepresentStatus(0);
            } else {
                currentStep.setTextNotToBepresentStatus(0);
            }
            log.log(Level.SEVERE,  monitorID + "  Assert Text Failed ... stopping the playback");
            shutDown();
        } catch (Exception e) {
            setDriverMaxTimeOut();
            log.log(Level.SEVERE, monitorID + " Exception notified while assertText " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" +e.getClass());

        }
    }

    private boolean acceptNextAlert = true;

    public void acceptNextAlert(String status) {
        //if script is not active or user has stopped the execution of the script then do not parse the command
        if(!playOn){
            return;
        }
        log.log(Level.SEVERE,  monitorID + " acceptNextAlert : status =====> " + status);
        // Anything other than "true" (ignoring case) sets this to false.
        acceptNextAlert = Boolean.parseBoolean(status);
    }


}
