/*
 * Plays back recorded browser steps through Selenium: one WebDriver is wrapped both by a
 * WebDriverBackedSelenium and by an EventFiringWebDriver, so the legacy Selenium calls and the
 * WebDriver calls act on the same browser session. driver, webDriverBackedSelenium and actions are
 * only assigned in initDriverObjects, so it must run before the action methods that use them. Each
 * public action returns at once while playOn is false. Steps are recorded as StepAction objects
 * added to the current TransactionStep and timed with start and end. Failures either go to the
 * ScriptStatus listener through onException, or are written into currentStep as availability codes
 * followed by shutDown.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver
{

    /**
     * The underlying driver handed to WebDriverBackedSelenium; read directly for the current URL
     * and passed to onException when waitForPageLoad fails.
     */
    private WebDriver webDriver;
    /**
     * Event-firing view of the same session; scriptStatus is registered on it, so actions made
     * through it raise listener events.
     */
    protected EventFiringWebDriver driver;

    protected WebDriverBackedSelenium webDriverBackedSelenium;
    protected Actions actions;

    /**
     * Built with a reference back to this driver; initDriverObjects also registers it as the event
     * listener, and failures are reported to it through onException.
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);

    /**
     * Cleared at the start of each waitForPageLoad and set to true only once that wait succeeds.
     */
    public boolean pageLoadState = false;

    /**
     * Prefixed to the log lines so entries from concurrent monitors can be told apart.
     */
    public String monitorID = "0";
    private boolean storeHTML;

    /**
     * Passed to setDriverTimeoutForFrame just before assertText collects frame elements.
     */
    private long frameTimeOut = 10;
    private String browserType;

    /**
     * -1 means no think time has started; beginThinkTime records a timestamp only while it is -1.
     */
    private long thinkStartTime = -1;
    /**
     * In seconds: used for the driver page-load timeout, the WebDriverWait in waitForPageLoad, and
     * (plus 10) the script timeout.
     */
    private int pageLoadTimeout = 60;
    /**
     * Implicit element-lookup wait in seconds, applied in initDriverObjects.
     */
    private long implicitWaitTimeOut = 20;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    /**
     * Decides whether the next assertConfirmation accepts (true) or dismisses the dialog; reset to
     * true after every assertConfirmation.
     */
    private boolean acceptNextAlert = true;
    private String textForNextPrompt = "";
    /**
     * Step id of the first step whose content check failed; null until then, and once set it is
     * not overwritten by later failures.
     */
    private Long contentCheckFailedStep = null;
    /**
     * Page source captured on a failed content check when storeHTML is on.
     */
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    /**
     * Semicolon-separated lists, built only in isAPM mode, of strings that were missing or that
     * should have been absent.
     */
    private String failedPresentString = "";
    private String failedNotPresentString = "";

    /**
     * Reports a failed page load to scriptStatus.onException instead of throwing. Non-Chrome
     * browsers are checked by polling document.readyState. Chrome is checked by matching the
     * current URL against network events in the driver log. Any error in the check itself is
     * logged and swallowed.
     */
    public void verifyPageLoadStatus() {

        if (!playOn) {
            return;
        }

        try {
            String pageStatus = "ok";
            Exception pageEx = null;
            if (!"chrome".equalsIgnoreCase(browserType)) {

                Object data = null;
                int count = 0;
                // Up to 61 readyState reads with 60 sleeps between them, about 30 seconds of
                // waiting in total, ending early on "complete".
                do {


                    JavascriptExecutor js = (JavascriptExecutor) driver;

                    data = js.executeScript("return document.readyState;");

                    if ("complete".equalsIgnoreCase((String) data)) {
                        break;
                    }

                    // poll every 500 ms, at most 60 times
                    if (count < 60) {
                        ++count;
                        Thread.sleep(500);
                    } else
                        break;
                } while (!"complete".equalsIgnoreCase((String) data));

                // After the polling gives up, "interactive" still counts as loaded; only other
                // states such as "loading" give the timeout error.
                if (!"complete".equalsIgnoreCase((String) data) && !"interactive".equalsIgnoreCase((String) data)) {
                    pageStatus = "error";
                    pageEx = new Exception("timed out waiting for page load");
                } else {
                    pageStatus = "ok";
                }
            } else {
                // requestMap maps URL to request id, responsetMap maps request id to HTTP status,
                // and failedMap maps request id to error text; together they link the current URL
                // to its outcome.
                HashMap<String, Object> requestMap = new HashMap<>(); //Request Map
                HashMap<String, Object> responsetMap = new HashMap<>(); //Response Map
                HashMap<String, Object> failedMap = new HashMap<>(); //Failed Map
                try {
                    // Reads the "driver" log type; each message carries a JSON event after its
                    // first '{'.
                    for (LogEntry entry : driver.manage().logs().get("driver")) {
                        // The ExtraInfo variants are excluded because their names contain the base
                        // event names and would otherwise match contains().
                        if (entry.getMessage().contains("Network.requestWillBeSent") && (!entry.getMessage().contains("Network.requestWillBeSentExtraInfo"))) {

                            // A message with no '{' makes substring fail; the catch below then
                            // stops parsing, and the maps keep only the entries read so far.
                            JSONObject requestNode = new JSONObject(
                                    entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));//No I18N

                            JSONObject requestHeaderNode = new JSONObject(requestNode.get("request").toString()); //No I18N
                            String url = requestHeaderNode.optString("url"); //No I18N
                            if (url.isEmpty() || url.startsWith("data") || url.startsWith("chrome:")){
                                //Skip....
                            } else {
                                String requestId = requestNode.optString("requestId"); //No I18N
                                // Only the first request id seen for a URL is kept, so a later
                                // request for the same URL does not replace it.
                                if (!requestMap.containsKey(url)) {
                                    requestMap.put(url, requestId);
                                }
                            }

                        } else if (entry.getMessage().contains("Network.responseReceived") && (!entry.getMessage().contains("Network.responseReceivedExtraInfo"))) {

                            JSONObject networkResponse = new JSONObject(
                                    entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));
                            if(!networkResponse.optString("response").isEmpty()) {
                                JSONObject responseNode = new JSONObject(networkResponse.optString("response"));
                                String responseUrl = responseNode.optString("url");
                                if (responseUrl.isEmpty() || responseUrl.startsWith("data") || responseUrl.startsWith("chrome:")) {
                                    //Skip....
                                } else {
                                    String requestID = networkResponse.optString("requestId"); //No I18N
                                    // optInt yields 0 when status is missing, and 0 falls through
                                    // every code check below.
                                    Integer statusCode = responseNode.optInt("status"); //No I18N

                                    if (!requestID.isEmpty()) {
                                        responsetMap.put(requestID, statusCode);
                                    }
                                }
                            }

                        } else if (entry.getMessage().contains("Network.loadingFailed")) {
                            // Records the network error text of a request that never got a
                            // response, for example a refused connection.
                            JSONObject networkLoadResponse = new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));
                              String  requestId = networkLoadResponse.optString("requestId"); //No I18N
                              String  errorText = networkLoadResponse.optString("errorText"); //No I18N
                            failedMap.put(requestId,errorText);

                        }


                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " exception while parsing the response ");
                }
                // Defaults to success; if the current URL has no logged request, or its request
                // has neither a response nor a failure entry, no exception is raised.
                int respCode = 200;
                String currentUrl = webDriver.getCurrentUrl();
                RBMLog.log(monitorID + " Current url is " + currentUrl + " request Map is " + requestMap);
                // Example: if the current URL was requested with id R and R's response had status
                // 404, respCode becomes 404 and the page fails with "Page not found".
                if (requestMap.containsKey(currentUrl)) {
                    String requestID = requestMap.get(currentUrl).toString();
                    if (responsetMap.containsKey(requestID)) {
                        RBMLog.log(monitorID + " yes response code is there and response code is " + responsetMap.get(requestID));
                        respCode = Integer.parseInt(responsetMap.get(requestID).toString());

                    } else if (failedMap.containsKey(requestID)) {
                        RBMLog.log(" yes failed map contains  and errorText is " + failedMap.get(requestID));
                        // pageStatus now holds the error text, which the connection-refused and
                        // name-not-resolved checks below inspect.
                        pageStatus = failedMap.get(requestID).toString();
                    }
                }
                String domain = "";
                // The host is taken only from URLs containing "http"; otherwise domain stays empty
                // and the messages below end without a host.
                if (!currentUrl.equals("") && (currentUrl.indexOf("http") != -1)) {
                    URL u = new URL(currentUrl);
                    domain = u.getHost();
                }

                RBMLog.log(" final response code is " + respCode + " failedMap is " + failedMap);
                // Specific codes are checked first, then network errors, and finally any other
                // code above 400; for example 403 gives "Unreachable host" plus the domain, while
                // 200 or 302 give no exception.
                if (respCode == 401) {
                    pageEx = new Exception("Access is denied due to invalid credentials");
                } else if (respCode == 404) {
                    pageEx = new Exception("Page not found");
                } else if (respCode == 500) {
                    pageEx = new Exception("Internal Server Error");
                } else if (respCode == 400) {
                    pageEx = new Exception("Bad Request");
                } else if (respCode == 503) {
                    pageEx = new Exception("Service Unavailable");

                } else if (pageStatus.toLowerCase().contains("err_connection_refused")) {
                    pageEx = new Exception("Unable to connect " + domain);
                } else if (pageStatus.contains("ERR_NAME_NOT_RESOLVED")) {
                    pageEx = new Exception("Unable to resolve " + domain);
                } else if (respCode > 400) {
                    pageEx = new Exception("Unreachable host " + domain);
                }
            }

            // Failure is reported through the listener, not thrown, so the outer catch handles
            // only errors raised by the check itself.
            if (pageEx != null) {
                RBMLog.log(monitorID + " pageEx is not null going to throw exception ");
                scriptStatus.onException(pageEx, driver);
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
            RBMLog.logError(Util.getStackTrace(e));
        }
    }

    /**
     * Creates the legacy Selenium wrapper for url and the event-firing driver, positions the
     * window at the top-left, and applies the implicit and page-load timeouts. It then registers
     * scriptStatus and builds actions. An error is only logged, which can leave later fields
     * unassigned.
     */
    private void initDriverObjects(String url) {
        try {

            RBMLog.log(monitorID + " implicitWaitTimeOut is " + implicitWaitTimeOut + " | url=" + url);
            webDriverBackedSelenium = new WebDriverBackedSelenium(webDriver, url);
            RBMLog.log(monitorID + " getting EventFiringWebDriver() : " + webDriverBackedSelenium.toString());

            // Wraps the driver held by the Selenium wrapper, so both objects share one browser
            // session.
            driver = new EventFiringWebDriver(webDriverBackedSelenium.getWrappedDriver());
            driver.manage().window().setPosition(new Point(0, 0));
            driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
            // The page-load timeout is not set when browserType is MicrosoftEdge
            // (case-insensitive).
            if (!"MicrosoftEdge".equalsIgnoreCase(browserType))
                driver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);

            driver.register(scriptStatus);
            actions = new org.openqa.selenium.interactions.Actions(driver);
            RBMLog.log(monitorID + " driver props set initialized in initDriverObjects() : " + driver.toString());
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while initDriverObjects of " + url + " is - " + getExceptionMessage(e));
            RBMLog.logError(monitorID + " Stacktrace in initDriverObjects(): " + Util.getStackTrace(e));
        }
    }

    /**
     * Closes the current window; if that throws, the stack trace is logged and emergencyShutDown
     * takes over.
     */
    public void close() {
        if (!playOn) {
            return;
        }

        try {
            driver.close();
        } catch (Exception e) {
            RBMLog.logError(Util.getStackTrace(e));
            emergencyShutDown();
        }
    }

    /**
     * timeOut is parsed as milliseconds for Thread.sleep; a non-numeric value throws after the
     * step has started, so end() is skipped and only the stack trace is logged.
     */
    public void pause(String timeOut) {
        if (!playOn) {
            return;
        }

        try {

            RBMLog.log(monitorID + " temp blocking of wait ");
            StepAction stepAction = new StepAction("pause", timeOut);
            addToStep(stepAction);
            stepAction.start();

            Thread.sleep(Integer.parseInt(timeOut));
            stepAction.end();

            RBMLog.log(monitorID + " pause - " + timeOut + " : Success");
        } catch (Exception e) {
            RBMLog.logError(Util.getStackTrace(e));
        }
    }

    /**
     * Delegates to the legacy selectPopUp; a failure is reported to scriptStatus.
     */
    public void selectPopUp(String popUpId) {
        if (!playOn) {
            return;
        }

        try {
            webDriverBackedSelenium.selectPopUp(popUpId);
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectPopup of " + popUpId + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * The argument is not used; the wait always lasts up to pageLoadTimeout seconds. If the
     * session is inactive, the wait is skipped and pageLoadState stays false.
     */
    public void waitForPageLoad(final String ignoredTimeout) {

        if (!playOn) {
            return;
        }

        try {
             RBMLog.log(monitorID + " Started Waiting for the page to load completely Timeout : " + pageLoadTimeout);
            pageLoadState = false;
            if (isSessionActive()) {

                JavascriptExecutor js = (JavascriptExecutor) driver;

                // jQuery presence is checked once before waiting, so a page that adds jQuery later
                // is judged only by readyState.
                boolean isJquery = (Boolean) js.executeScript("return !!window.jQuery");

                // The script timeout is set 10 seconds beyond the wait itself.
                driver.manage().timeouts().setScriptTimeout(pageLoadTimeout+10, TimeUnit.SECONDS);
                WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout));
                // until returns only after the condition yields true; on timeout it throws, and
                // the Throwable catch below reports the failure with webDriver.
                boolean pageLoadStatus = wait.until(new ExpectedCondition<Boolean>() {
                    public Boolean apply(WebDriver wdriver) {
                        if (isJquery) {
                            return (Boolean) js.executeScript("return !!window.jQuery && window.jQuery.active == 0 && document.readyState == 'complete';");
                        } else {
                            return (Boolean) js.executeScript("return  document.readyState == 'complete';");
                        }
                    }
                });

                if (pageLoadStatus) {
                    pageLoadState = true;
                }
                RBMLog.log(monitorID + " waitForPageLoad timeout  = " + pageLoadTimeout + " : Success");
            } else {
                RBMLog.log(monitorID + " waitForPageLoad() :: Browser session Already closed skipping wait..");
            }
        } catch (final Throwable error) {
            RBMLog.log(monitorID + " waitForPageLoad timeout " + pageLoadTimeout + " : Failed");
            RBMLog.logError(monitorID + " Exception in waitForPageLoad : " + Util.getStackTrace(error));

            scriptStatus.onException(error, webDriver);
        }
    }

    /**
     * A failure here is only logged and not reported to scriptStatus, so playback goes on.
     */
    public void waitForFrameLoad(String frameAddress, String timeout) {
        if (!playOn) {
            return;
        }
        try {
            webDriverBackedSelenium.waitForFrameToLoad(frameAddress, timeout);
            RBMLog.log(monitorID + " waitForFrameLoad timeout  = " + timeout + " : Success");
        } catch (Exception e) {
            RBMLog.log(monitorID + " waitForFrameLoad timeout " + timeout + " : Failed");
        }
    }

    /**
     * Compares the page title by exact, case-sensitive equality. On a mismatch it records the step
     * URL and the expected and found titles as error variables, marks the step unavailable with
     * code 9001, and calls shutDown. Exceptions are only logged.
     */
    public void assertTitle(String title) {
        if (!playOn) {
            return;
        }
        try {
            StepAction stepAction = new StepAction("Assert Title", title);
            addToStep(stepAction);
            stepAction.start();

            String currentTitle = webDriverBackedSelenium.getTitle();

            if (!(currentTitle.equals(title))) {
                stepAction.end();
                currentStep.setStepURL(webDriver.getCurrentUrl());
                HashMap<String, String> errorVariables = new HashMap<String, String>();
                errorVariables.put("stepUrl", driver.getCurrentUrl());
                errorVariables.put("assert_title", title);
                errorVariables.put("title_found", currentTitle);
                currentStep.setErrorVariables(errorVariables);
                currentStep.setAvailability(false, 9001);
                RBMLog.log(monitorID + " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - " + currentTitle);

                shutDown();
            }

            stepAction.end();
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while assertTitle of " + title + " is :::::: " + getExceptionMessage(e));
        }
    }

    /**
     * Boolean.parseBoolean treats anything other than "true" (any case) as false, so such values
     * stop playback on failure.
     */
    public void assertTextPresent(String text, String continueOnFailure) {
        if (!playOn) {
            return;
        }
        assertText(text, true, Boolean.parseBoolean(continueOnFailure));
    }

    public void assertTextNotPresent(String text, String continueOnFailure) {
        if (!playOn) {
            return;
        }
        assertText(text, false, Boolean.parseBoolean(continueOnFailure));
    }

    /**
     * Treats each string from getStrings as a case-insensitive regex and searches the page source,
     * then the sources of the top-level iframes and frames. Without the isAPM system property, the
     * first match anywhere ends the search. With it, every string is checked, and the missing or
     * forbidden ones are collected.
     */
    public void assertText(String text, boolean presence, boolean continueOnFailure) {
        if (!playOn) {
            return;
        }
        try {
            StepAction stepAction = (presence) ? new StepAction("Assert text present", text) : new StepAction("Assert text not present", text);
            addToStep(stepAction);
            stepAction.start();

            ArrayList<String> stringList = getStrings(text);
            boolean status = false;
            boolean stepStatus = true;
            String content = webDriverBackedSelenium.getHtmlSource();
            String keyword = "";
            Boolean checkFrameList = false;
            List<WebElement> iframes = null;
            for (String string : stringList) {
                boolean stringStatus = false;
                RBMLog.log(monitorID + " string going for content match is " + string);
                // The text is compiled as a regex, so metacharacters keep their regex meaning; an
                // invalid pattern throws and ends up in the catch at the end, which only logs it.
                Pattern pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(content);
                keyword = string;
                if (matcher.find()) {
                    if (!Boolean.getBoolean("isAPM")) {
                        status = true;
                        break;
                    } else {
                        stringStatus = true;
                        status = true;
                        if (!presence) {
                            stepStatus = false;
                            failedNotPresentString = failedNotPresentString + string + ";";
                            RBMLog.log(monitorID + " failed not present string value : " + failedNotPresentString);
                        }
                    }
                } else if (!checkFrameList) {
                    setDriverTimeoutForFrame(frameTimeOut);
                    iframes = driver.findElements(By.xpath("//iframe"));
                    iframes.addAll(driver.findElements(By.xpath("//frame")));
                    checkFrameList = true;
                }
                // Frames are searched when nothing has matched yet or, in isAPM mode, when this
                // particular string missed the main document.
                if (!status || (Boolean.getBoolean("isAPM") && !stringStatus)) {
                    RBMLog.log(monitorID + " iframes present :  " + iframes);
                    for (WebElement webElement : iframes) {
                        // Each frame is entered, read, and left back to the top document before
                        // the next one, so only frames of the top document are searched.
                        driver.switchTo().frame(webElement);
                        String iframeContent = webDriverBackedSelenium.getHtmlSource();
                        driver.switchTo().defaultContent();
                        pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(iframeContent);
                        if (matcher.find()) {
                            if (!Boolean.getBoolean("isAPM")) {
                                status = true;
                                break;
                            } else {
                                stringStatus = true;
                                status = true;
                                if (!presence) {
                                    stepStatus = false;
                                    failedNotPresentString = failedNotPresentString + string + ";";
                                }
                            }
                        }
                    }
                    if (Boolean.getBoolean("isAPM")) {
                        if (presence && !stringStatus) {
                            stringStatus = false;
                            stepStatus = false;
                            failedPresentString = failedPresentString + string + ";";
                        }
                        RBMLog.log(monitorID + " failed present string value : " + failedPresentString);
                    } else if (status) {
                        break;
                    }
                }

            }

            // For a not-present check a match means failure; for example, text "error" found in a
            // frame gives status true, which is inverted to false.
            status = (presence) ? status : !status;


            if (!presence) {
                if (Boolean.getBoolean("isAPM")) {
                    currentStep.setUnAvailabileTextStatus(stepStatus, text);
                } else {
                    currentStep.setUnAvailabileTextStatus(status, text);
                }
            }
            RBMLog.log(monitorID + " get UnAvailable text status " + currentStep.getAvailableTextStatus());

            // On failure, the first failing step is remembered. If storeHTML is on, the page
            // source is re-read and the last keyword is retried for presence checks, which can
            // turn the failure into a pass.
            if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                if (contentCheckFailedStep == null) {
                    if (storeHTML) {
                        htmlContent = driver.getPageSource();
                        if (presence) {
                            Pattern pattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(htmlContent);
                            if (matcher.find()) {
                                status = true;
                                stepStatus = true;
                            }
                            if (Boolean.getBoolean("isAPM")) {
                                currentStep.setAvailabileTextStatus(stepStatus, text);
                            } else {
                                currentStep.setAvailabileTextStatus(status, text);
                            }

                        }
                    }

                    if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
                        contentCheckFailedStep = currentStep.getStepId();
                        RBMLog.log(monitorID + " content check failed step " + contentCheckFailedStep);
                    }
                }
                if (presence) {
                    if (Boolean.getBoolean("isAPM")) {
                        currentStep.setAvailabileTextStatus(stepStatus, text);
                    } else {
                        currentStep.setAvailabileTextStatus(status, text);
                    }
                }
                // Only for the first failing step are its available and unavailable texts copied
                // into the shared strings.
                if (contentCheckFailedStep != null && (contentCheckFailedStep.equals(currentStep.getStepId()))) {
                    RBMLog.log(monitorID + "Entering in if block");
                    if (currentStep.getAvailableText() != null)
                        availabilityString = currentStep.getAvailableText();
                    if (currentStep.getUnavailableText() != null) {
                        unAvailabilityString = currentStep.getUnavailableText();

                    }
                }

            }

            stepAction.end();
            currentStep.addAssertionTime(stepAction.getStepTime());


            // With continueOnFailure the step gets text status 2 and playback goes on; otherwise
            // it gets status 0, is marked unavailable with code 9002, and shutDown is called.
            if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {

                if (continueOnFailure) {
                    if (presence) {
                        currentStep.setTextToBepresentStatus(2);
                    } else {
                        currentStep.setTextNotToBepresentStatus(2);
                    }
                } else {
                    if (presence) {
                        currentStep.setTextToBepresentStatus(0);
                    } else {
                        currentStep.setTextNotToBepresentStatus(0);
                    }
                    RBMLog.log(monitorID + "  Assert Text Failed ... stopping the playback");
                    currentStep.setAvailability(false, 9002);
                    shutDown();
                }
            }

        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while assertText " + presence + "=" + text + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
        }

    }

    /**
     * Parsed with Boolean.parseBoolean and used only by the next assertConfirmation, which resets
     * it to true.
     */
    public void acceptNextAlert(String status) {
        if (!playOn) {
            return;
        }
        RBMLog.log(monitorID + " acceptNextAlert : status =====> " + status);
        acceptNextAlert = Boolean.parseBoolean(status);
    }

    /**
     * Accepts or dismisses the dialog only when its trimmed text equals the query; otherwise the
     * dialog is left alone and nothing is reported. A missing dialog throws and goes to
     * scriptStatus.
     */
    public void assertConfirmation(String query) {
        if (!playOn) {
            return;
        }


        try {
            StepAction action = new StepAction("assertConfirmation", query, "");//No I18N
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            RBMLog.log(monitorID + " assertConfirmation : query ==> " + query + " ,alert text ==> " + alertText);
            if (query.trim().equals(alertText.trim())) {
                if (acceptNextAlert) {
                    alert.accept();
                    RBMLog.log(monitorID + " assertConfirmation : alertAccepted");
                } else {
                    alert.dismiss();
                    RBMLog.log(monitorID + " assertConfirmation : alertDismissed");
                }
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while assertConfirmation " + query + " is :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        } finally {
            acceptNextAlert = true;
        }
    }

    /**
     * Accepts the alert when its trimmed text equals query; a missing alert is reported to
     * scriptStatus.
     */
    public void assertAlert(String query) {
        if (!playOn) {
            return;
        }
        try {
            StepAction action = new StepAction("assertAlert", query, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            String alertText = alert.getText();
            RBMLog.log(monitorID + " assertAlert : query ==> " + query + " ,alert text ==> " + alertText);
            if (query.trim().equals(alertText.trim())) {
                alert.accept();
                RBMLog.log(monitorID + " assertAlert : alertAccepted");
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while assertAlert " + query + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Held only until the next assertPrompt, which clears it whether it succeeds or fails.
     */
    public void setTextForNextPrompt(String text) {
        textForNextPrompt = text;
    }

    /**
     * Returns the alert text after accepting the alert; gives an empty string when there is no
     * alert or reading it fails.
     */
    public String getAlert() {
        String modalMsg = "";
        try {
            modalMsg = driver.switchTo().alert().getText();
            RBMLog.log(monitorID + " in get alert methode i got the alert" + modalMsg);
            driver.switchTo().alert().accept();
        } catch (Exception e) {
            RBMLog.log(monitorID + " in get alert catch block");
        }
        return modalMsg;
    }

    /**
     * On a matching prompt, types the stored textForNextPrompt and accepts; an empty string is
     * typed if nothing was set beforehand.
     */
    public void assertPrompt(String message) {
        if (!playOn) {
            return;
        }
        try {
            StepAction action = new StepAction("assertPrompt", message, "");
            addToStep(action);
            Alert alert = driver.switchTo().alert();
            String promptMessage = alert.getText();
            RBMLog.log(monitorID + " assertPrompt : query ==> " + message + " ,alert text ==> " + promptMessage);
            if (message.trim().equals(promptMessage.trim())) {
                alert.sendKeys(textForNextPrompt);
                alert.accept();
                RBMLog.log(monitorID + " assertPrompt : Message \"" + textForNextPrompt + "\" sent");
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while assertPrompt " + message + " is :::::: " + getExceptionMessage(e));
            RBMLog.logError(Util.getStackTrace(e));
            scriptStatus.onException(e, driver);
        } finally {
            textForNextPrompt = "";
        }
    }

    /**
     * Repeated calls keep the first timestamp until thinkStartTime is set back to -1.
     */
    public void beginThinkTime() {

        if (thinkStartTime == -1) {
            thinkStartTime = System.currentTimeMillis();
        }

    }

}
