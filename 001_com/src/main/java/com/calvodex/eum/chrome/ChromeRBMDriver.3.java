package com.calvodex.eum.chrome;

import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

 /**
  * Replays recorded browser steps through Selenium's WebDriver. Each action records a StepAction
  * and reports failures to scriptStatus instead of throwing to the caller.
  */
 public class ChromeRBMDriver {
    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    private static final String UPLOAD_FILE_DIRECTORY = "/conf" + File.separator + "ftp-uploads"
            + File.separator;
    private boolean isElementVisible = false;
    public WebDriver webDriver;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    private boolean clickViaJs = false;
    public boolean pageResponseState = false;
    private String url = "";
    public String monitorID;
    private boolean isScreenShotDc, isTestPlayBack;
    /**
     * Default page-load wait in seconds, used by waitForPageLoad when it is given no timeout.
     */
    private int pageLoadTimeout = 30;

    /**
     * Seconds that the presence and visibility waits allow an element.
     */
    private Long elementVisibilityTimeout = 5L;

    boolean isElementPresentEx = false;

    private boolean updateScriptInScreenShotDc = false;

    private boolean isIntelligentPlay = false;

    /**
     * When false, most actions return at once without touching the browser.
     */
    protected boolean playOn = true;

    // Shadow roots currently entered; when not empty, element lookups go through the top one
    private Stack<WebElement> shadowStack = new Stack<>();

    public String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while getting host of " + url);
            // Returns the input unchanged on a parse failure, so callers still have a string to
            // compare.
            return url;
        }
    }

    public void navigateToPage(String navigateUrl) {
        try {
            // Recorded before any check, so it is set even when the navigation is rejected.
            this.navigateUrl = navigateUrl;
            StepAction action = new StepAction("navigate_url", navigateUrl);
            addToStep(action);
            hostUrl = getHost(url);
            // This is a substring test, not an equality test. A navigate host of "sub.host.com"
            // passes when the loaded page's host is "host.com".
            if (getHost(navigateUrl).indexOf(hostUrl) == -1) {
                scriptStatus.onException(
                        new Exception("navigate Url doesn't match with the host"),
                        this.webDriver);
            } else if (isRestrictedProtocol(navigateUrl)) {
                restrictedProtocol = navigateUrl.substring(0, navigateUrl.indexOf(":"));
                scriptStatus.onException(
                        new Exception("We support only http/https protocol"),
                        this.webDriver);
            } else {
                driver.navigate().to(navigateUrl);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception while navigating to " + url);
            setPreviousAction("load_page");
            scriptStatus.onException(e, this.webDriver);
        }
    }

    public String navigateUrl = "";
    public String hostUrl = "";
    public String restrictedProtocol = "";

    public void loadPage(String url) {
        if (!playOn) {
            return;
        }
        try {
            setLastActionTime();
            initDriverObjects(url);
            StepAction action = new StepAction("load_page",
                    url);
            this.url = url;
            addToStep(action);
            log.log(Level.SEVERE, monitorID + " Going to load page " + url);
            beginThinkTime();
            // The step and url are already recorded, so a rejected protocol still shows up as a
            // load_page step.
            if (isRestrictedProtocol(url)) {
                restrictedProtocol = url.substring(0, url.indexOf(":"));
                scriptStatus.onException(
                        new Exception("We support only http/https protocol"),
                        this.webDriver);
                setPreviousAction("load_page");
                return;
            }
            // pageResponseState becomes true only after get returns. An exception skips that line
            // and only records the previous action.
            driver.get(url);
            log.log(Level.SEVERE, monitorID + " Load Page - " + url + " success");
            pageResponseState = true;
            setPreviousAction("load_page");
        } catch (Exception e) {
            setPreviousAction("load_page");
        }
    }

    public boolean isRestrictedProtocol(String url) {
        // Prefix match with the colon included. It is case-sensitive, so "FILE:" is not matched.
        if (url.startsWith("file:") || url.startsWith("ftp:") || url.startsWith("ftps:") || url.startsWith("sock:")
                || url.startsWith("smbclient:") || url.startsWith("gopher:") || url.startsWith("resource:")
                || url.startsWith("about:") || url.startsWith("moz:")) {
            return true;
        }
        return false;
    }

    public void navigateTo(String url) {
        if (!playOn) {
            return;
        }
        try {
            setLastActionTime();
            initDriverObjects(url);
            StepAction action = new StepAction("navigate_to",
                    url);
            this.url = url;
            addToStep(action);
            beginThinkTime();
            // Unlike navigateToPage, this applies no host or protocol check.
            driver.navigate().to(url);
            log.log(Level.SEVERE, monitorID + " Navigate to - " + url + " success");
            setPreviousAction("navigate_to");
        } catch (Exception e) {
            log.log(Level.SEVERE,
                    monitorID + " Exception notified while navigateTo of " + url + " is - " + getExceptionMessage(e));
            scriptStatus.onException(e, this.driver);
            setPreviousAction("navigate_to");
        }
    }

    public void uploadFile(String locatorType, String locator, String fileType, String value) {
        // The passed value is ignored. A fixed sample file under UPLOAD_FILE_DIRECTORY is chosen
        // by fileType instead, e.g. " CSV " gives "/conf/ftp-uploads/fileUpload.csv" with '/'
        // separators.
        value = UPLOAD_FILE_DIRECTORY;
        if (fileType != null) {
            fileType = fileType.trim().toLowerCase();
            if (fileType.equals("txt")) {
                value = value.concat("fileUpload.txt");
            } else if (fileType.equals("jpg") || fileType.equals("png")) {
                value = value.concat("fileUpload.jpg");
            } else if (fileType.equals("zip")) {
                value = value.concat("fileUpload.zip");
            } else if (fileType.equals("json")) {
                value = value.concat("fileUpload.json");
            } else if (fileType.equals("csv")) {
                value = value.concat("fileUpload.csv");
            } else if (fileType.equals("xml")) {
                value = value.concat("fileUpload.xml");
            } else {
                value = value.concat("fileUpload.jpg");
            }
        } else {
            value = value.concat("fileUpload.jpg");
        }
        try {
            // Looks up through the driver directly, even while a shadow root is entered. Failures
            // are only logged.
            WebElement element = this.driver.findElement(getIdentifier(locatorType, locator));
            log.log(Level.SEVERE, monitorID + "Going to upload the file");
            element.sendKeys(value);
        } catch (Exception e) {
            log.log(Level.SEVERE,
                    monitorID + "Exception notified while uploading the file of " + getExceptionMessage(e), e);
        }
    }

    public String getExceptionMessage(Exception e) {
        String msg = "";
        if (e instanceof InvalidSelectorException) {
            msg = "InvalidSelectorError";
        } else if (e instanceof NoSuchElementException) {
            msg = "Unable to locate element";
        } else if (e instanceof TimeoutException) {
            // Every TimeoutException ends in this branch. Without either phrase, the result is an
            // empty string.
            if (e.getMessage().indexOf("Element is not currently visible") != -1
                    || e.getMessage().indexOf("waiting for visibility") != -1) {
                msg = "Element not visible";
            }
        } else if (e instanceof NoSuchFrameException) {
            msg = "Unable to locate frame";
        } else if (e instanceof NullPointerException) {
            msg = "Null";
        } else if (e.getMessage().indexOf("Timed out waiting for page load") != -1) {
            msg = "Page Loading timed out";
        } else if (e instanceof UnhandledAlertException) {
            msg = "Modal dialog present";
        } else if (e instanceof TimeoutException) {
            msg = "Timed out waiting for element presence";
        } else if (e instanceof NoAlertPresentException) {
            msg = "Alert not present";
        } else if (e instanceof StaleElementReferenceException) {
            msg = "Stale element reference";
        } else if (e instanceof NoSuchWindowException) {
            msg = "No such window";
        } else if (e.getMessage().indexOf("Element must be user-editable") != -1) {
            msg = "Unable to setText on element";
        } else {
            msg = e.getMessage();
        }
        return msg;
    }

    public boolean doesElementExist(By by) {
        if (!playOn) {

        }
        if (shadowStack.isEmpty()) {
            // findElements returns an empty list rather than throwing when nothing matches.
            return driver.findElements(by).size() != 0;
        }
        return shadowStack.peek().findElements(by).size() != 0;
    }

    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        setLastActionTime();
        // Cleared per click. While it stays false, the catch below reports the failure to
        // scriptStatus.
        isElementPresentEx = false;
        beginThinkTime();
        StepAction action = null;
        By by = null;
        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "click_element_test_play" : "click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
                // In screenshot collection with script updating on, the click is handed to
                // startIntelligentPlay before any element lookup.
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                // Intelligent play reuses the current action instead of adding a new step.
                action = scriptStatus.getCurrentAction();
            }
            by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            // If the element never appears, no click is made and no exception is raised. The
            // previous action is still set below.
            if (waitForElementPresence(by)) {
                element = shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
                // Swallows its own timeout and only sets isElementVisible, which the next
                // condition reads.
                waitForElementVisibility(by);
                this.takeHighlightScreenshot(element);
                // A native click is used when JS is not forced and the element is visible or a
                // retry is required. Otherwise a JS click runs, which does not need the element to
                // be visible.
                if (!clickViaJs && (isElementVisible || action.isRetryRequired())) {
                    element.click();
                    log.log(Level.SEVERE, monitorID + " clickElement - " + identifier + " - " + value + " : Success");
                } else {
                    JavascriptExecutor executor = driver;
                    executor.executeScript("arguments[0].click();", element);
                    log.log(Level.SEVERE, monitorID + " proceeding click with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs " + clickViaJs + " isElement Visible " + isElementVisible);
                    // Both flags are reset, so a forced JS click applies to one click only.
                    clickViaJs = false;
                    isElementVisible = true;
                }
            }
            setPreviousAction("otpl");
        } catch (Exception e) {
            if (!isElementPresentEx) {
                scriptStatus.onException(e, this.driver);
            }
        }
    }

    public WebElement checkForElementPresence(By by) {
        if (!playOn) {
            return null;
        }
        if (doesElementExist(by)) {
            // Looks the element up a second time, in the same root as the existence check.
            return shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
        } else {
            return null;
        }
    }

    public void waitForElementVisibility(By locator) throws Exception {
        if (!playOn) {

        }
        try {
            // Does not throw on timeout; the outcome is left in isElementVisible.
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            if (shadowStack.isEmpty()) {
                wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
            } else {
                // With a shadow root entered, the search is scoped to the top root.
                wait.until(ExpectedConditions.visibilityOfNestedElementsLocatedBy(shadowStack.peek(), locator));
            }
            isElementVisible = true;

        } catch (Exception e) {
            isElementVisible = false;
            log.log(Level.SEVERE, monitorID
                    + " Exception notified while WaitForElementVisibility of element " + locator + " is  :::::: " + getExceptionMessage(e));
        }
    }

    public boolean waitForElementVisibility(final WebElement element) throws Exception {
        if (!playOn) {

        }
        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            wait.until(ExpectedConditions.visibilityOf(element));
            isElementVisible = true;

        } catch (Exception e) {
            isElementVisible = false;
            log.log(Level.SEVERE,
                    " Exception notified while WaitForElementVisibility of element " + element + " is  :::::: " + getExceptionMessage(e));
        }
        // Always returns true. The real outcome is in isElementVisible.
        return true;
    }
    public boolean isWaitForElementVisibilityCheck = false;
    public void waitForElementVisibility(String identifier, String value, String timeout) {
        if (!playOn) {
            log.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
            return;
        }
        isWaitForElementVisibilityCheck = true;
        log.log(Level.SEVERE, monitorID + "going to wait for element to be visible, element identifier "+identifier+" value "+value+" timeout "+timeout);
        By by = null;
        by = getIdentifier(identifier, value);
        // The timeout must parse as an integer. This local shadows the field, and values above 40
        // are cut to 40 seconds.
        int elementVisibilityTimeout = Integer.parseInt(timeout);
        if (elementVisibilityTimeout > 40)
            elementVisibilityTimeout = 40;
        try {
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            if (shadowStack.isEmpty()) {
                wait.until(ExpectedConditions.visibilityOfElementLocated(by));
            } else {
                wait.until(ExpectedConditions.visibilityOfNestedElementsLocatedBy(shadowStack.peek(), by));
            }
            log.log(Level.SEVERE, monitorID + "element to be present, element identifier "+identifier+" value "+value+" success");

        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID
                    + "failed timed out Exception notified while waitForElementVisibility of element " + by + " is  :::::: " + e.getMessage());
        }
        isWaitForElementVisibilityCheck = false;
    }

    public boolean waitForElementPresence(By by) throws Exception {
        if (!playOn) {
            return false;
        }
        try {
            // Returns false instead of throwing when the element does not appear within the wait.
            WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
            if (shadowStack.isEmpty()) {
                wait.until(ExpectedConditions.presenceOfElementLocated(by));
            } else {
                wait.until(ExpectedConditions.presenceOfNestedElementLocatedBy(shadowStack.peek(), by));
            }
            return true;

        } catch (Exception e) {
            log.log(Level.SEVERE,
                    " Exception notified while waitForElementPresence of element " + by + " is  :::::: " + getExceptionMessage(e) + " ee--> " + e);
            return false;
        }

    }

    public void waitForPageLoad(String ignoredTimeout) {
        try {
            // Cleared first, so it stays false if the wait times out or the script fails.
            pageResponseState = false;
            JavascriptExecutor js = driver;
            // jQuery is detected once, before waiting. A page that adds jQuery later is judged on
            // readyState alone.
            final boolean isJquery = (Boolean) (js.executeScript("return !!window.jQuery", new Object[0]));
            int waitTime = pageLoadTimeout;
            // A non-empty value overrides pageLoadTimeout, e.g. "60" waits up to 60 seconds. A
            // non-numeric value throws and is only logged.
            if (ignoredTimeout != null && !ignoredTimeout.isEmpty()) {
                waitTime = Integer.parseInt(ignoredTimeout);
            }
            Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
            boolean pageloaded = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {
                    if (isJquery) {
                        // With jQuery present, the wait also requires no active jQuery requests.
                        return (Boolean) (js.executeScript(
                                "return !!window.jQuery && window.jQuery.active == 0 && document.readyState == 'complete'",
                                new Object[0]));
                    } else {
                        return (Boolean) (js.executeScript("return  document.readyState == 'complete'", new Object[0]));
                    }
                }
            });
            if (pageloaded) {
                pageResponseState = true;
            }
            log.log(Level.SEVERE, monitorID + " if page has been downloaded " + pageloaded);
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " exception while loading the page ");
        }
    }

    private Properties findValidCandidate(String action, String id, String name, String css, String xpath,
                                          String link) {
        // Overload that passes false for the last flag.
        return findValidCandidate(action, id, name, css, xpath, link, false);
    }

}
