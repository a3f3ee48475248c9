package com.calvodex.eum.chrome;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class ChromeRBMDriver {
    public static Logger log = ChromeLogger.getLogger("REALBROWSER");
    public static boolean isErrorOccuredinIfCondition = false;

    public WebDriver webDriver;
    public EventFiringWebDriver driver;
    private ChromeStatus scriptStatus = new ChromeStatus(this);
    protected String locId = "1";
    protected Long collectionTime;
    public String monitorID;
    protected TransactionStep currentStep = null;
    private long frameTimeOut = 10L;
    
    protected boolean storeTroubleScreenShots;

    private String mainWindowHandle = "";
    public WebDriverBackedSelenium webDriverBackedSelenium;

    protected boolean playOn = true;
    public String identifiers = "";

    private String windowIdentidentifiers = "";

    public Boolean setFrameOrWindow = false;
    Boolean setFrameOrWindowSuccess = false;
    private String content;

    /**
     * Selects a window by title, name or 1-based index and records it as a step. It does nothing
     * once playOn is false.
     */
    public void selectWindowInTestPlay(String name, String title, String index) {
        if (!playOn) {
            return;
        }
        setLastActionTime();
        try {
            // "mainwindow" and "content" are aliases for the stored main window handle and skip
            // waitForWindow entirely.
            if (name != null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content"))) {
                setFrameOrWindowSuccess = true;
                StepAction details = new StepAction("select_window_test_play", "name", name);
                addToStep(details);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("window");
                currentStep.setIntelligentPlayCandidates("");
                this.driver.switchTo().window(mainWindowHandle);
                log.log(Level.SEVERE, monitorID + " Setting content Window Success");
                return;
            }
            if (!waitForWindow(name, title, index)) {
                Properties prop = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                log.log(Level.SEVERE, monitorID + " Window " + prop.getProperty("identifier") + "=" + prop.getProperty("value") + " not present.");
                // The step details are recorded only when setFrameOrWindow is false.
                if (!setFrameOrWindow) {
                    StepAction details = new StepAction("select_window_test_play", prop.getProperty("identifier"), prop.getProperty("value"));
                    addToStep(details);
                    currentStep.setCandidate(prop.getProperty("identifier") + "=" + prop.getProperty("value"));
                    currentStep.setIntelligentPlayCandidates("");
                    scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + prop.getProperty("identifier") + "=" + prop.getProperty("value")), this.driver);
                }
                log.log(Level.SEVERE, monitorID + " Window " + prop.getProperty("identifier") + "=" + prop.getProperty("value") + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + prop.getProperty("identifier") + "=" + prop.getProperty("value")), this.driver);
                return;
            }
            log.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
            // The main handle is captured once, from the window active at the first successful
            // wait. The aliases and the close methods return to it.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = this.driver.getWindowHandle();
                log.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle);
            }
            // Candidates are tried in the order title, name, index, and the first match wins.
            if (title != null && !title.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
                setFrameOrWindowSuccess = true;
                StepAction details = new StepAction("select_window_test_play", "title", title);
                addToStep(details);
                currentStep.setCandidate("title=" + title);
                currentStep.setFWCandidate("window");
                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                webDriverBackedSelenium.selectWindow("title=" + title);
                log.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
                return;
            } else if (name != null && !name.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                setFrameOrWindowSuccess = true;
                StepAction details = new StepAction("select_window_test_play", "name", name);
                addToStep(details);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("window");
                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                webDriverBackedSelenium.selectWindow("name=" + name);
                log.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
                return;
            } else if (index != null && !index.isEmpty()) {
                log.log(Level.SEVERE, monitorID + " Checking the Window index " + index);
                Set<String> winHandlerSet = this.driver.getWindowHandles();
                Iterator<String> winHandlerIterator = winHandlerSet.iterator();
                String lastWin = null;
                // A non-numeric index throws NumberFormatException, which the catch below handles.
                // The index is 1-based: "2" stops on the second handle, while "0" or a negative
                // value stops on the first. A value above the handle count leaves counter
                // positive, so no window is selected.
                int counter = Integer.parseInt(index);
                // Walk to the handle at the 1-based index
                while (winHandlerIterator.hasNext()) {
                    lastWin = winHandlerIterator.next();
                    counter--;
                    if (counter <= 0) {
                        break;
                    }
                }
                if (lastWin != null && counter <= 0) {
                    setFrameOrWindowSuccess = true;
                    StepAction details = new StepAction("select_window_test_play", "index", index);
                    addToStep(details);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setFWCandidate("window");
                    currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                    this.driver.switchTo().window(lastWin);
                    log.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
                    return;
                }
            }
            // setFrameOrWindowSuccess is not cleared when this method starts, only in the catch
            // below. A success from an earlier call therefore suppresses this failure report.
            if (!setFrameOrWindowSuccess && !setFrameOrWindow) {
                String idvalue = "";
                if (name != null && !name.isEmpty()) {
                    idvalue = "name =" + name;
                } else if (title != null && !title.isEmpty()) {
                    idvalue = "title =" + title;
                } else {
                    idvalue = "index =" + index;
                }
                // The identifier is the text before the first "=" and keeps its trailing space. So
                // "name =login" yields identifier "name " and value "login", and only the text up
                // to any second "=" becomes the value.
                StepAction details = new StepAction("select_window_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
                addToStep(details);
                currentStep.setCandidate(idvalue);
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + idvalue), this.driver);
            }

        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            setFrameOrWindowSuccess = false;
            // Errors here are reported only when setFrameOrWindow is set. Otherwise they are only
            // logged.
            if (setFrameOrWindow) {
                scriptStatus.onException(e, this.driver);
            }

        }

    }

    /**
     * Closes the matching window and then returns focus to the main window handle. When nothing
     * matches, it reports a NoSuchWindowException.
     */
    public void closeWindowInTestPlay(String name, String title, String index) {
        if (!playOn) {
            return;
        }
        try {
            // Closing tries title first, then index, then name, which is a different order from
            // selection.
            if (title != null && !title.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
                currentStep.setCandidate("title=" + title);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                StepAction details = new StepAction("close_window_test_play", "title", title);
                addToStep(details);
                webDriverBackedSelenium.selectWindow("title=" + title);
                this.driver.close();
                // After close() the driver still points at the closed handle, so focus is moved
                // back to the main window.
                this.driver.switchTo().window(mainWindowHandle);
                log.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
                return;
            }
            if (index != null && !index.isEmpty()) {
                Set<String> winHandlerSet = this.driver.getWindowHandles();
                Iterator<String> winHandlerIterator = winHandlerSet.iterator();
                String lastWin = null;
                // This is the same 1-based walk as in selectWindowInTestPlay. An index above the
                // handle count falls through to the name check below.
                int counter = Integer.parseInt(index);
                // Walk to the handle at the 1-based index
                while (winHandlerIterator.hasNext()) {
                    lastWin = winHandlerIterator.next();
                    counter--;
                    if (counter <= 0) {
                        break;
                    }
                }
                if (lastWin != null && counter <= 0) {
                    StepAction details = new StepAction("close_window_test_play", "index", index);
                    addToStep(details);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setFWCandidate("");
                    currentStep.setIntelligentPlayCandidates("");
                    this.driver.switchTo().window(lastWin);
                    this.driver.close();
                    this.driver.switchTo().window(mainWindowHandle);
                    log.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
                    return;
                }
            }
            // The aliases "mainwindow" and "content" never close the main window. They fall
            // through to the failure branch.
            if (name != null && !name.isEmpty() && (!name.equals("mainwindow") && !name.equals("content")) && Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)) {
                StepAction details = new StepAction("close_window_test_play", "name", name);
                addToStep(details);
                currentStep.setCandidate("name=" + name);
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                webDriverBackedSelenium.selectWindow("name=" + name);
                this.driver.close();
                this.driver.switchTo().window(mainWindowHandle);
                log.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
                return;
            } else {
                Properties prop = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                StepAction details = new StepAction("close_window_test_play", prop.getProperty("identifier"), prop.getProperty("value"));
                addToStep(details);
                currentStep.setCandidate(prop.getProperty("identifier") + "=" + prop.getProperty("value"));
                currentStep.setFWCandidate("");
                currentStep.setIntelligentPlayCandidates("");
                log.log(Level.SEVERE, monitorID + " Close Window with " + prop.getProperty("identifier") + "=" + prop.getProperty("value") + " - Failed");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + prop.getProperty("identifier") + "=" + prop.getProperty("value")), this.driver);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * The top of the stack is the innermost shadow root. Element lookups search inside it, or in
     * the whole document when the stack is empty.
     */
    private Stack<WebElement> shadowStack = new Stack<WebElement>();

    /**
     * To fetch a web element(shadowRoot) from the given webElement in the form
     * of parameter
     */
    public void setShadowroot(String[] identifiers, String[] values, String skipVisibility, String skipPresence) {
        if (!playOn) {
            return;
        }
        WebElement element, currShadowroot = null;
        // Each call rebuilds the chain from scratch, so identifiers[i] is searched inside the root
        // found for identifiers[i-1]. values must be at least as long as identifiers.
        clearShadowroot();
        boolean skipVisibilityCheck = Boolean.parseBoolean(skipVisibility);
        boolean skipPresenceCheck = Boolean.parseBoolean(skipPresence);
        beginThinkTime();
        setLastActionTime();
        StepAction action = null;
        try {
            log.log(Level.SEVERE, monitorID + "Entered into setShadowroot() method");
            int totalShadowroots = identifiers.length;
            By by = null;
            JavascriptExecutor js = (JavascriptExecutor) driver;
            for (int i = 0; i < totalShadowroots; i++) {
                by = getIdentifier(identifiers[i], values[i]);
                String actionName = "set_shadowroot";
                action = new StepAction(actionName, identifiers[i], values[i]);
                addToStep(action);
                // When the presence wait fails and is not skipped, this level is skipped without a
                // push. Later levels then search in the previous root.
                if (skipPresenceCheck || waitForElementPresence(by)) {
                    if (!skipVisibilityCheck) {
                        waitForElementVisibility(by);
                    }
                    element = shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
                    // shadowRoot is null for an element without an open shadow root. In that case
                    // the failure is reported, but the loop carries on.
                    currShadowroot = (WebElement) (js.executeScript("return arguments[0].shadowRoot", element));
                    if (currShadowroot != null) {
                        shadowStack.push(currShadowroot);
                    } else {
                        log.log(Level.SEVERE, monitorID + " Shadowroot value is null - identifier - "
                                + identifiers[i] + " Value - " + values[i]);
                        scriptStatus.onException(new org.openqa.selenium.NoSuchElementException("Shadowroot element is not present in " + identifiers[i] + "=" + values[i]), driver);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while trying to set shadow root  :::::: ", getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * To push a web element(shadowRoot) from the given webElement in the form of
     * parameter
     */
    public void pushShadowroot(String identifier, String value, String skipVisibility, String skipPresence) {
        if (!playOn) {
            return;
        }
        WebElement currShadowroot = null, element;
        StepAction action = null;
        boolean skipVisibilityCheck = Boolean.parseBoolean(skipVisibility);
        boolean skipPresenceCheck = Boolean.parseBoolean(skipPresence);
        beginThinkTime();
        setLastActionTime();
        try {
            log.log(Level.SEVERE, monitorID + "Entered into pushShadowroot() method. Given values are : Identifier - " + identifier + " Value " + value);
            By by = null;
            JavascriptExecutor js = (JavascriptExecutor) driver;
            by = getIdentifier(identifier, value);
            String actionName = "set_child_shadowroot";
            action = new StepAction(actionName, identifier, value);
            addToStep(action);
            if (skipPresenceCheck || waitForElementPresence(by)) {
                if (!skipVisibilityCheck) {
                    waitForElementVisibility(by);
                }
                // Nothing is cleared here, so the new root nests inside whatever setShadowroot or
                // earlier pushes left on the stack.
                element = shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
                currShadowroot = (WebElement) (js.executeScript("return arguments[0].shadowRoot", element));
                if (currShadowroot != null) {
                    shadowStack.push(currShadowroot);
                } else {
                    log.log(Level.SEVERE, monitorID + " Shadowroot value is null - identifier - " + identifier + " Value - " + value);
                    scriptStatus.onException(new org.openqa.selenium.NoSuchElementException("Shadowroot element is not present in " + identifier + "=" + value), driver);
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while trying to push element into Shadow Stack - ", getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Removes the latest shadow root element which was accumulated by pushing
     */
    public void popShadowroot() {
        try {
            log.log(Level.SEVERE, monitorID + "Entered into popShadowroot() method Current stack " + shadowStack + " Going to remove last element");
            // Popping an empty stack is only logged and is not reported as a failure.
            if (shadowStack.isEmpty()) {
                log.log(Level.SEVERE, monitorID + "Trying to pop from an empty stack");
            } else {
                shadowStack.pop();
                log.log(Level.SEVERE, monitorID + "Last element popped from shadowStack");
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while trying to pop element from Shadow Stack - ", getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * clear shadow stack
     */
    public void clearShadowroot() {
        try {
            if (!shadowStack.isEmpty()) {
                log.log(Level.SEVERE, monitorID + "All elements will be cleared from the stack ", shadowStack);
                shadowStack.clear();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " Exception notified while trying to clear all the elements from the Shadow Stack - ", getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    private static String getHTMLfromShadowStack(Stack<WebElement> shadowStack) {
        StringBuffer htmlContent = new StringBuffer();
        htmlContent.append("<!-- Shadow Content -->");
        // Stack iterates from bottom to top, so the HTML runs from the outermost root to the
        // innermost. A root whose innerHTML cannot be read is skipped.
        for (WebElement stackItr : shadowStack) {
            try {
                htmlContent.append(stackItr.getAttribute("innerHTML"));
            } catch (Exception e) {
                log.log(Level.SEVERE, stackItr + " Exception while trying to innerHTML attribute from is ", e);
            }
        }
        return htmlContent.toString();
    }

    private Long urlCheckFailedStep = null;
    private String locationString = "";
    private String assertedString = "";
    private String foundUrlString = "";
    private String assertUrlString = "";

    public String trailLastRepeatedCharacters(StringBuffer ab) {
        //Trimming the trailing slashes
        try {
            while (ab.length() > 0 && ab.lastIndexOf("/") == ab.length() - 1) {
                ab.deleteCharAt(ab.length() - 1);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " issue while trimming the string buffer for asertLocation Check " + e.getMessage());
        }
        return ab.toString();
    }

    /**
     * Checks the current URL against the given one, exactly or partially
     *
     * @param url
     * @param continueOnFailure
     * @param partialCheck
     */
    public void assertLocation(String url, String continueOnFailure, String partialCheck) {
        if (!playOn) {
            return;
        }
        try {
            boolean isPartialCheck = Boolean.parseBoolean(partialCheck);
            StepAction stepAction = new StepAction("Assert Location", url);
            addToStep(stepAction);
            stepAction.start();
            String currentUrl = trailLastRepeatedCharacters(new StringBuffer(driver.getCurrentUrl()));
            url = trailLastRepeatedCharacters(new StringBuffer(url));
            log.log(Level.SEVERE, monitorID + " Location URL match for: " + url + ":Found :" + currentUrl);
            if ((isPartialCheck == false && !currentUrl.equals(url)) || currentUrl.contains(url) == false) {
                stepAction.end();
                urlCheckFailedStep = currentStep.getStepId();
                locationString = currentUrl;
                assertedString = url;
                // locationString and assertedString keep only the latest pair. These two
                // accumulate every failure with ";" after each entry, for example "u1;u2;".
                foundUrlString = foundUrlString + currentUrl + ";";
                assertUrlString = assertUrlString + url + ";";
                if (storeTroubleScreenShots) {
                    File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
                    // The file name ties the screenshot to the step id, the location id and the
                    // collection time.
                    File destFile = new File("/logfiles/ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
                    FileHandler.copy(scrFile, destFile);
                    FileHandler.delete(scrFile);
                    currentStep.setScreenShotPresence(true);
                    log.log(Level.SEVERE, monitorID + "Taking locationCheck screenshot");
                }
                // When continueOnFailure is false, the code records status 0 and shuts the run
                // down. Otherwise it records status 2 and play continues.
                if (!Boolean.parseBoolean(continueOnFailure)) {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    currentStep.setUrlToBepresentStatus(0);
                    log.log(Level.SEVERE, monitorID + " Location Assertion Failed, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                    shutDown();
                } else {
                    currentStep.setAvailableUrlStatus(false, url, currentUrl);
                    currentStep.setUrlToBepresentStatus(2);
                    log.log(Level.SEVERE, monitorID + " Location Assertion trouble, Asserted URL = " + url + " : CurrentUrl - " + currentUrl);
                }
            }
            stepAction.end();
        } catch (Exception e) {
            // Any failure during the check restores the driver's maximum timeout.
            setDriverMaxTimeOut();
            log.log(Level.SEVERE, monitorID + " Exception notified while assert_location " + url + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
        }
    }

    public Boolean isElementWithContentAvailable(String identifier, String value, String content) {
        try {
            // This static flag is shared by all instances. It is true only while a condition check
            // runs and is set to false on every exit, including after a caught exception.
            isErrorOccuredinIfCondition = true;
            final By by = getIdentifier(identifier, value);
            boolean ifElementPresent = waitForElementPresence(by);
            if (ifElementPresent) {
                log.log(Level.SEVERE, monitorID + " isElementWithContentAvailable: The Element " + identifier + ":" + value + " is present ");
                String textFormTheElement = "";
                textFormTheElement = driver.findElement(by).getText();
                // content is a case-insensitive regular expression searched for anywhere in the
                // element text, so characters such as "." or "(" keep their regex meaning. An
                // invalid pattern is caught and yields false.
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(content, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(textFormTheElement);
                if (matcher.find()) {
                    log.log(Level.SEVERE, monitorID + " isElementWithContentAvailable: The " + content + " is available");
                    isErrorOccuredinIfCondition = false;
                    return true;
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " isElementWithContentAvailable: " + content + " : " + e.getMessage());
        }
        isErrorOccuredinIfCondition = false;
        return false;
    }

    public Boolean isContentAvailable(String string) {
        boolean status = false;
        try {
            isErrorOccuredinIfCondition = true;
            String content = this.webDriverBackedSelenium.getHtmlSource();
            List<WebElement> iframes = null;
            // The page source is matched as a case-insensitive regular expression first, and
            // frames are searched only when that finds nothing.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(string, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {

                status = true;
            }
            if (!status) {
                // Frame searches use a shorter driver timeout of frameTimeOut - 5, which is 5 with
                // the default of 10.
                setDriverTimeoutForFrame((frameTimeOut - 5));
                iframes = this.driver.findElements(By.xpath("//iframe"));
                // Both iframe and frame elements of the top document are checked.
                iframes.addAll(this.driver.findElements(By.xpath("//frame")));
                log.log(Level.SEVERE, monitorID + " isContentAvailable: Content check in iframes:  " + iframes);
                for (WebElement webElement : iframes) {
                    try {
                        this.driver.switchTo().frame(webElement);
                        String iframeContent = this.webDriverBackedSelenium.getHtmlSource();
                        // Returning to the top document after each read keeps the next frame
                        // element resolvable. Only frames directly in the top document are
                        // searched, and every frame is read even after a match.
                        this.driver.switchTo().defaultContent();
                        pattern = java.util.regex.Pattern.compile(string, Pattern.CASE_INSENSITIVE);
                        matcher = pattern.matcher(iframeContent);
                        if (matcher.find()) {
                            status = true;
                            isErrorOccuredinIfCondition = false;
                        }
                    } catch (Exception e) {

                        // A frame that cannot be switched to or read is logged and skipped, and
                        // the remaining frames are still checked.
                        log.log(Level.SEVERE, monitorID + " isContentAvailable: Exception while checking the content in the frame: " + string + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
                    }
                }
            }
        } catch (Exception e) {
            setDriverMaxTimeOut();
            log.log(Level.SEVERE, monitorID + " isContentAvailable: Exception notified while content check: " + string + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
        }
        isErrorOccuredinIfCondition = false;
        return status;
    }

    public Boolean isElementAvailable(String identifier, String value) {
        try {
            isErrorOccuredinIfCondition = true;
            final By by = getIdentifier(identifier, value);
            if (doesElementExist(by)) {
                log.log(Level.SEVERE, monitorID + " isElementAvailable: Element is available: " + identifier + " : " + value);
                isErrorOccuredinIfCondition = false;
                return true;
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorID + " isElementAvailable: Exception notified while element check:" + e.getMessage());
        }
        isErrorOccuredinIfCondition = false;
        return false;
    }
}
