package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

import static java.util.logging.Level.SEVERE;

public class RealBrowserDriver {
    protected static final Logger LOG = Constants.REALBROWSER_LOGS;

    private boolean isElementVisible = false;
    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    private ScriptStatus scriptStatus = new ScriptStatus(this);

    public boolean isIgnoreModelDialog = true;

    public String monitorID = "0";
    private boolean isScreenShotDc;
    private boolean storeHTML;

    private long frameTimeOut = 10;
    protected boolean storeTroubleScreenShots;
    private boolean isTestPlayBack;
    protected int currentStatus;

    private long thinkStartTime = -1;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    private boolean acceptNextAlert = true;
    private String textForNextPrompt = "";
    private Long contentCheckFailedStep = null;
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private String regexString = "";
    private String failedPresentString = "";
    private String failedNotPresentString = "";

    public boolean isShutDownFromScriptStatus = false;

    public String keywords = "";
    public String identifiers = "";
    public Boolean multiKeyWordFailed = false;
    public String downKeyWord = "";
    public String downIdenifier = "";

    public void assertTextOrElementByAttributes(String identifier, String value, String textToMatch, String elementCheck, String continueOnFailure) {
        // This is an element-only check only when elementCheck is "true" and no text is given. Any
        // non-empty textToMatch makes it a text assertion.
        boolean isElementCheck = Boolean.parseBoolean(elementCheck) && textToMatch.isEmpty();
        LOG.log(Level.SEVERE, monitorID + " element check is  " + isElementCheck);
        StepAction stepAction = !isElementCheck ? new StepAction("Assert Text from Element", identifier, value, textToMatch) : new StepAction("Assert Element", identifier, value);

        if (!playOn) return;
        try {
            addToStep(stepAction);
            stepAction.start();
            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            boolean ifElementPresent = waitForElementPresence(by);  // Verifying whether element is present or not
            boolean isContentCheckSucces = false;
            if (ifElementPresent) {
                waitForElementVisibility(by);
                // This decision reads the isElementVisible field as it stands after
                // waitForElementVisibility, not a return value.
                if (isElementVisible) {
                    if (!isElementCheck) {
                        String textFormTheElement = "";

                        textFormTheElement = driver.findElement(by).getText();

                        // textToMatch is compiled as a case-insensitive regular expression and
                        // only needs to match part of the element text, so characters such as "."
                        // or "(" act as regex syntax. An invalid pattern throws, which lands in
                        // the catch below and is passed to onException.
                        Pattern pattern = Pattern.compile(textToMatch, Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(textFormTheElement);

                        if (matcher.find()) {
                            isContentCheckSucces = true;
                        } else {
                            // An empty continueOnFailure counts as continue here. regexCheck
                            // treats an empty value as stop, because it only continues on "true".
                            if (continueOnFailure.isEmpty() || Boolean.parseBoolean(continueOnFailure)) {
                                // Failed keywords and their locators pile up comma-separated
                                // across calls, for example "a" then "b" gives "a, b".
                                // multiKeyWordFailed turns true from the second failure on.
                                if (!keywords.isEmpty()) {
                                    keywords += ", ";
                                    identifiers += ", ";
                                    multiKeyWordFailed = true;
                                }
                                keywords += textToMatch;
                                identifiers += identifier + "=" + value;
                                //Take a screen shot
                                if (currentStatus == 1 && storeTroubleScreenShots && !isTestPlayBack
                                        && !isScreenShotDc) {        //not to capture screenshot in trouble shooter
                                    storeScreenshotAndHtml();      //Take a screen shot
                                }

                            } else {
                                downKeyWord = textToMatch;
                                downIdenifier = identifier + "=" + value;
                                scriptStatus.onException(new Exception("rbm keyword check is failed"), webDriver);
                            }
                        }
                        LOG.log(Level.SEVERE, monitorID + " status of assert text -> " + textToMatch + " is " + isContentCheckSucces);
                    }
                } else {
                    if (isElementCheck)

                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in assert element check"), webDriver);
                    else
                        scriptStatus.onException(new ElementNotVisibleException("rbm element is not visible in keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value), webDriver);

                }
            } else {
                if (isElementCheck)
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for assert element check" + identifier + "=" + value), driver);
                else
                    scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for keyword check $$s247$$" + textToMatch + "$$s247$$" + identifier + "=" + value), driver);

            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
        // end() runs after both the success path and the catch. It is skipped only when playback
        // was already off and nothing was recorded.
        stepAction.end();
    }

    private int staleElementTimeout = 8;

    /**
     * Non-numeric input throws NumberFormatException to the caller. setAssertCheckTimeOut catches
     * this case instead.
     */
    public void setSetElementTimeout(String staleElementTimeOut) {
        staleElementTimeout = Integer.parseInt(staleElementTimeOut);
    }

    /**
     * Polls for up to staleElementTimeout seconds. Each poll enters the frame, reads its source
     * and returns to the top document. Returns false on timeout, on any error, or when playback is
     * off.
     */
    public boolean checkForStaleElementException(WebElement webElement) {
        if (!playOn) return false;

        boolean until = false;

        final WebElement wbe = webElement;

        try {

            ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver driver) {

                    try {
                        driver.switchTo().frame(wbe);
                        webDriverBackedSelenium.getHtmlSource();
                        driver.switchTo().defaultContent();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            };

            Wait<WebDriver> wait = new WebDriverWait(driver, staleElementTimeout);

            until = wait.until(expectation);


        } catch (Throwable error) {
            LOG.log(SEVERE, monitorID + " exception while testing the stale element error: " + Util.getStackTrace(error));

        }

        return until;
    }

    int assertCheckTimeout = 5;

    /**
     * The timeout is capped at 10 seconds, with no lower bound. Input that does not parse keeps
     * the previous value.
     */
    public void setAssertCheckTimeOut(String timeout) {

        try {
            assertCheckTimeout = Integer.parseInt(timeout);
            if (assertCheckTimeout > 10) {
                assertCheckTimeout = 10;
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " exception while setting the assertTimeout: " + e.getMessage());

        }
    }

    /**
     * The page source is read again on every poll, so content that appears late can still match. A
     * timeout is caught and gives false.
     */
    public boolean isContentPresence(final String contentMatch) {

        boolean isContentPresent = false;
        try {

            Wait<WebDriver> wait = new WebDriverWait(driver, assertCheckTimeout);

            isContentPresent = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {
                    Pattern pattern = Pattern.compile(contentMatch, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(driver.getPageSource());
                    return matcher.find();
                }
            });
            return isContentPresent;
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " exception while dynamic wait of assert check: " + e.getMessage());
            return isContentPresent;
        }
    }

    public void regexCheck(String regex, String continueOnFailure) {
        if (!playOn) return;
        try {

            StepAction stepAction = new StepAction("Regex Check", regex);
            addToStep(stepAction);
            stepAction.start();
            String htmlResponse = webDriverBackedSelenium.getHtmlSource();

            LOG.log(SEVERE, monitorID + " Regex going to check is " + regex);

            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(htmlResponse);

            // The first try is a case-sensitive match on the current source. The fallback re-reads
            // the page case-insensitively for up to assertCheckTimeout seconds, so a regex that
            // matches only when case is ignored still passes, just later.
            if (m.find()) {
                currentStep.setRegexStatus(true, regex);
            } else if (isContentPresence(regex)) {
                currentStep.setRegexStatus(true, regex);
            } else {
                currentStep.setRegexStatus(false, regex);
                // Only the first failing content-check step is recorded. Later failures neither
                // overwrite the step id nor store the HTML again.
                if (contentCheckFailedStep == null) {
                    contentCheckFailedStep = currentStep.getStepId();

                    if (storeHTML) {
                        htmlContent = driver.getPageSource();
                        LOG.log(SEVERE, monitorID + " html content stored..  : ");
                    }

                    LOG.log(SEVERE, monitorID + " Regex check failed step " + contentCheckFailedStep);
                }

                // regexString is updated only while the current step is that first failing step.
                if (contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {
                    LOG.log(SEVERE, monitorID + "Entering in if block");
                    if (currentStep.getRegex() != null) {
                        regexString = currentStep.getRegex();
                    }
                }


                // Any value other than "true", including empty, stops playback. Status 0 is set on
                // stop and 2 on continue.
                if (!Boolean.parseBoolean(continueOnFailure)) {

                    currentStep.setRegexChecktStatus(0);
                    LOG.log(SEVERE, monitorID + "  Regex Check Failed ... stopping the playback");
                    // This early return skips setDriverMaxTimeOut and addAssertionTime for this
                    // step.
                    stepAction.end();
                    shutDown();
                    return;
                }
                currentStep.setRegexChecktStatus(2);
            }
            LOG.log(SEVERE, monitorID + " get Regex check status " + currentStep.getRegexStatus());
            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
        } catch (Exception e) {
            setDriverMaxTimeOut();
            LOG.log(SEVERE, monitorID + " Exception notified while Regex Check =" + regex + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
            e.printStackTrace();
        }
    }

    public void assertText(String text, boolean presence, boolean continueOnFailure) {
        if (!playOn) return;
        try {
            StepAction stepAction = presence ? new StepAction("Assert text present", text) : new StepAction("Assert text not present", text);
            addToStep(stepAction);
            stepAction.start();

            // An empty list makes get(0) throw. That is caught at the end of the method and only
            // logged.
            ArrayList<String> stringList = getStrings(text);
            // With a single string, the reported text is that string. With several, the original
            // text is kept.
            text = stringList.size() > 1 ? text : stringList.get(0);
            boolean status = false;
            boolean stepStatus = true;
            // The top-level source is read once. All strings are matched against this one
            // snapshot.
            String content = webDriverBackedSelenium.getHtmlSource();
            String keyword = "";
            Boolean checkFrameList = false;
            List<WebElement> iframes = null;
            for (String string : stringList) {
                boolean stringStatus = false;

                LOG.log(SEVERE, monitorID + " string going for content match is " + string);
                Pattern pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(content);
                keyword = string;
                if (matcher.find()) {
                    // Boolean.getBoolean is true only when the system property isAPM is "true",
                    // ignoring case. In that mode every string is checked and failures are
                    // collected. Otherwise the first match ends the loop.
                    if (Boolean.getBoolean("isAPM")) {
                        stringStatus = true;
                        status = true;
                        if (!presence) {
                            stepStatus = false;
                            failedNotPresentString += string + ";";
                            LOG.log(SEVERE, monitorID + " failed not present string value : " + failedNotPresentString);
                        }
                        continue;
                    }
                    status = true;
                    break;
                } else {
                    // Frames are collected once per call, on the first miss only. With the default
                    // frameTimeOut of 10, the driver timeout passed here is 5 during the lookup.
                    if (!checkFrameList) {
                        setDriverTimeoutForFrame(frameTimeOut - 5);
                        iframes = driver.findElements(By.xpath("//iframe"));
                        iframes.addAll(driver.findElements(By.xpath("//frame")));
                        checkFrameList = true;
                    }

                    if (!status || (Boolean.getBoolean("isAPM") && !stringStatus)) {
                        LOG.log(SEVERE, monitorID + " iframes present :  " + iframes);
                        for (WebElement webElement : iframes) {
                            try {
                                driver.switchTo().frame(webElement);
                                String iframeContent = webDriverBackedSelenium.getHtmlSource();
                                // The driver switches back to the top document before matching, so
                                // the next frame switch starts from the top level.
                                driver.switchTo().defaultContent();
                                pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                                matcher = pattern.matcher(iframeContent);
                                if (matcher.find()) {
                                    if (Boolean.getBoolean("isAPM")) {
                                        stringStatus = true;
                                        status = true;
                                        if (!presence) {
                                            stepStatus = false;

                                            failedNotPresentString += string + ";";
                                        }
                                        continue;
                                    }
                                    status = true;
                                    break;
                                }
                            } catch (Exception e) {
                                LOG.log(SEVERE, monitorID + " Exception while checking the content in the frame " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
                            }
                        }
                    }
                    if (Boolean.getBoolean("isAPM")) {
                        if (presence) {
                            stringStatus = false;
                            stepStatus = false;
                            failedPresentString += string + ";";
                        }
                        LOG.log(SEVERE, monitorID + " failed present string value : " + failedPresentString);
                    } else if (status) {
                        break;
                    }
                }
            }
            // For a not-present check a match is a failure, so the result is inverted here.
            status = presence ? status : !status;

            if (!presence) {
                if (Boolean.getBoolean("isAPM"))
                    currentStep.setUnAvailabileTextStatus(stepStatus, text);
                else
                    currentStep.setUnAvailabileTextStatus(status, text);
            }
            LOG.log(SEVERE, monitorID + " get UnAvailable text status " + currentStep.getAvailableTextStatus());

            if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                // Only the first failing step gets the HTML capture. The waited re-check via
                // isContentPresence runs only when storeHTML is set and the check is a presence
                // check.
                if (contentCheckFailedStep == null) {
                    if (storeHTML) {
                        htmlContent = driver.getPageSource();
                        if (presence) {
                            if (isContentPresence(keyword)) {
                                status = true;
                                stepStatus = true;
                            }
                            if (Boolean.getBoolean("isAPM"))
                                currentStep.setAvailabileTextStatus(stepStatus, text);
                            else
                                currentStep.setAvailabileTextStatus(status, text);
                        }
                    }

                    // This is tested again because the waited re-check above may have turned the
                    // result into a pass.
                    if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                        contentCheckFailedStep = currentStep.getStepId();
                        LOG.log(SEVERE, monitorID + " content check failed step " + contentCheckFailedStep);
                    }
                }

                if (presence) {

                    if (Boolean.getBoolean("isAPM"))
                        currentStep.setAvailabileTextStatus(stepStatus, text);
                    else
                        currentStep.setAvailabileTextStatus(status, text);
                }

                if (contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {

                    LOG.log(SEVERE, monitorID + "Entering in if block");
                    if (currentStep.getAvailableText() != null) {
                        availabilityString = currentStep.getAvailableText();
                    }
                    if (currentStep.getUnavailableText() != null) {
                        unAvailabilityString = currentStep.getUnavailableText();
                    }

                }
            }

            // The driver timeout is restored and the step timed before any status is marked or
            // playback is stopped.
            setDriverMaxTimeOut();
            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());
            if (status == false || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                // A failure marks status 2 and carries on. Without continueOnFailure it marks 0
                // and stops playback.
                if (continueOnFailure) {
                    if (presence) {
                        currentStep.setTextToBepresentStatus(2);
                    } else {
                        currentStep.setTextNotToBepresentStatus(2);
                    }
                } else {
                    if (presence)
                        currentStep.setTextToBepresentStatus(0);
                    else
                        currentStep.setTextNotToBepresentStatus(0);

                    LOG.log(SEVERE, monitorID + "  Assert Text Failed ... stopping the playback");
                    // The flag is set before shutDown so it is already true while shutDown runs.
                    isShutDownFromScriptStatus = true;
                    shutDown();
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged. No text status is marked and playback is not stopped.
            setDriverMaxTimeOut();
            LOG.log(SEVERE, monitorID + " Exception notified while assertText " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
            e.printStackTrace();
        }
    }

    /**
     * Any value other than "true" means the next confirmation is dismissed. This is a one-shot
     * setting, because assertConfirmation resets it in its finally block.
     */
    public void acceptNextAlert(String status) {
        if (!playOn) return;
        LOG.log(SEVERE, monitorID + " acceptNextAlert : status =====> " + status);
        acceptNextAlert = Boolean.parseBoolean(status);
    }

    public void assertConfirmation(String query) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertConfirmation", query, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            LOG.log(SEVERE, monitorID + " assertConfirmation : query ==> " + query + " ,alert text ==> " + alertText);
            // The alert is handled only when the trimmed texts are exactly equal. Otherwise it is
            // left open, and the accept flag is still reset.
            if (query.trim().equals(alertText.trim())) {
                if (acceptNextAlert) {
                    alert.accept();
                    LOG.log(SEVERE, monitorID + " assertConfirmation : alertAccepted");
                } else {
                    alert.dismiss();
                    LOG.log(SEVERE, monitorID + " assertConfirmation : alertDismissed");
                }
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertConfirmation " + query + " is :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        } finally {
            acceptNextAlert = true;
        }
    }

    public void assertAlert(String query) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertAlert", query, "");
            addToStep(action);
            // Waits up to 5 seconds for an alert. A timeout goes to onException like any other
            // failure.
            WebDriverWait wait = new WebDriverWait(driver, 5);
            wait.until(ExpectedConditions.alertIsPresent());
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            LOG.log(SEVERE, monitorID + " assertAlert : query ==> " + query + " ,alert text ==> " + alertText);
            if (query.trim().equals(alertText.trim())) {
                alert.accept();
                LOG.log(SEVERE, monitorID + " assertAlert : alertAccepted");
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertAlert " + query + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    public void setTextForNextPrompt(String text) {
        textForNextPrompt = text;
    }

    /**
     * Returns "" when no alert is open, and then also sets isIgnoreModelDialog. When an alert is
     * present, its text is returned and it is accepted.
     */
    public String getAlert() {
        String modalMsg = "";
        try {
            modalMsg = driver.switchTo().alert().getText();
            LOG.log(SEVERE, monitorID + " in get alert methode i got the alert" + modalMsg);
            driver.switchTo().alert().accept();
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " in get alert catch block ");
            isIgnoreModelDialog = true;
        }
        return modalMsg;
    }

    public void assertPrompt(String message) {
        if (!playOn) return;
        try {
            StepAction action = new StepAction("assertPrompt", message, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            final String promptMessage = alert.getText();
            LOG.log(SEVERE, monitorID + " assertPrompt : query ==> " + message + " ,alert text ==> " + promptMessage);
            // The prompt is answered only when the texts match. The reply text is cleared in
            // finally either way, so it never carries over to a later prompt.
            if (message.trim().equals(promptMessage.trim())) {
                alert.sendKeys(textForNextPrompt);
                alert.accept();
                LOG.log(SEVERE, monitorID + " assertPrompt : Message \"" + textForNextPrompt + "\" sent");
            }
        } catch (Exception e) {
            LOG.log(SEVERE, monitorID + " Exception notified while assertPrompt " + message + " is :::::: " + getExceptionMessage(e));
            e.printStackTrace();
            scriptStatus.onException(e, driver);
        } finally {
            textForNextPrompt = "";
        }
    }

    /**
     * -1 marks "not started". Repeated calls keep the first start time until the field is set back
     * to -1.
     */
    public void beginThinkTime() {
        if (thinkStartTime == -1) {
            thinkStartTime = System.currentTimeMillis();
        }
    }

    String assertkeywords = "";
    String assertidentifiers = "";
    boolean assertmultiKeyWordFailed = false;
    public String assertdownKeyWord = "";
    public String assertdownIdenifier = "";
}
