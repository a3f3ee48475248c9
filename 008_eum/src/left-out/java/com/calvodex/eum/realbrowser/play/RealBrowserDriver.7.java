/*
 * Replays recorded browser steps through Selenium: it switches into frames by id, name, index or
 * src, closes popup windows, waits for elements to be present, visible or clickable, and saves
 * screenshots when a step fails. Most actions first return early when playOn is false, call
 * beginThinkTime, record a StepAction via addToStep, and then act on the EventFiringWebDriver.
 * Failures are logged with monitorID and handed to scriptStatus instead of being thrown.
 * mainWindowHandle is captured when a driver is created or on the first frame switch, and
 * closeWindow relies on it to choose which window to close and where to return.
 */
package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.RBMLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {
	/**
	 * Root folder for screenshots; saveScreenShot writes below its "tp" subfolder, one folder per
	 * monitorID.
	 */
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots"
			+ File.separator;
	/**
	 * Static, so the count is shared by every instance; getWebDriver adds one for each failed
	 * creation attempt, retries included.
	 */
	public static int driverInstanceErrorCount = 0;
	/**
	 * Written by the wait methods: true when the last wait succeeded, false when it timed out or
	 * failed.
	 */
	private boolean isElementVisible = false;
	// Browser for real browser
	private WebDriver webDriver;

	protected EventFiringWebDriver driver;

	/**
	 * Receives every failure through onException together with the current driver.
	 */
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	protected String locId;

	protected Long collectionTime;

	public String monitorID = "0";

	/**
	 * Seconds allowed by the By and WebElement wait methods; the string-based waits use their own
	 * parsed timeout, capped at 40, and leave this field unchanged.
	 */
	private long elementVisibilityTimeout = 10;
	/**
	 * closeWindow stores the closed window's title in it, and saveScreenShot reads its step id and
	 * marks that a screenshot exists.
	 */
	protected TransactionStep currentStep = null;
	/**
	 * When false, most actions return immediately without touching the browser.
	 */
	protected boolean playOn = true;
	/**
	 * An empty string means the main window is not known yet.
	 */
	private String mainWindowHandle = "";

	/**
	 * This method will read the given frame and if the iframe is found it will
	 * focus the inner frame.
	 */
	public void selectFrameById(String frameId) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with id " + frameId);
			StepAction action = new StepAction("select_frame", "id", frameId);
			addToStep(action);

			// Remember the top-level window before the first frame switch so closeWindow can
			// return to it later.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframeNodes = null;
			// Iframes are collected first and frames appended after them, so an iframe wins when
			// both share the id. If the page has neither, the list stays null and the loop below
			// throws.
			if (isIframePresent("iframe")) {
				iframeNodes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframeNodes != null) {
					iframeNodes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframeNodes = driver.findElements(By.xpath("//frame"));
				}
			}
			for (WebElement iframe : iframeNodes) {
				String iframeId = iframe.getAttribute("id");
				// Exact id match only; if nothing matches, the loop ends without switching and no
				// error is reported.
				if (iframeId != null && iframeId.equals(frameId)) {
					driver.switchTo().frame(iframe);
					RBMLog.log(monitorID + " Setting " + iframeId + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameById of " + frameId + " is " + ex
					+ " :::::: " + ex.getMessage());
			// An exception with no message, such as the NullPointerException from iterating a null
			// list when no frames exist, is replaced by an "unable to locate frame" exception.
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	/**
	 * This method will read the given frame and if the iframe is found it will
	 * focus the inner frame.
	 */
	public void selectFrameByName(String frameName) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with name " + frameName);
			StepAction action = new StepAction("select_frame", "name", frameName);

			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframeNodes = null;
			if (isIframePresent("iframe")) {
				iframeNodes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframeNodes != null) {
					iframeNodes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframeNodes = driver.findElements(By.xpath("//frame"));
				}
			}
			for (WebElement iframe : iframeNodes) {
				String iframeName = iframe.getAttribute("name");
				// Exact name match; the first match in list order is used and the search stops
				// there.
				if (iframeName != null && iframeName.equals(frameName)) {
					driver.switchTo().frame(iframe);
					RBMLog.log(monitorID + " Setting " + iframeName + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameByName of " + frameName + " is " + ex
					+ " :::::: " + ex.getMessage());
			// Same handling as in selectFrameById: an exception without a message becomes "unable
			// to locate frame".
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	/**
	 * This method will read the given frame and if the iframe is found it will
	 * focus the inner frame
	 */
	public void selectFrameByIndex(String frameIndex) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with index " + frameIndex);
			StepAction action = new StepAction("select_frame", "index", frameIndex);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframeNodes = null;
			if (isIframePresent("iframe")) {
				iframeNodes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframeNodes != null) {
					iframeNodes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframeNodes = driver.findElements(By.xpath("//frame"));
				}
			}
			// A non-numeric index throws NumberFormatException, which the catch reports. The bound
			// counts iframes and frames together: with 2 frames, index 1 switches and index 2 is
			// reported as not found.
			int indexCount = Integer.parseInt(frameIndex);
			if (iframeNodes != null && iframeNodes.size() > indexCount) {
				RBMLog.log(monitorID + " choosing iframe with the index no " + indexCount);
				// Switches by number through the driver's own frame indexing, not through the
				// element collected at that position in the list.
				driver.switchTo().frame(indexCount);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameBySrc of " + frameIndex + " is " + ex
					+ " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * This method will read the given frame and if the iframe is found it will
	 * focus the inner frame
	 */
	public void selectFrameBySrc(String frameSrc) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with src " + frameSrc);
			StepAction action = new StepAction("select_frame", "src", frameSrc);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframeNodes = null;
			if (isIframePresent("iframe")) {
				iframeNodes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframeNodes != null) {
					iframeNodes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframeNodes = driver.findElements(By.xpath("//frame"));
				}
			}
			for (WebElement iframe : iframeNodes) {
				String iframesrc = iframe.getAttribute("src");
				// Suffix match, so a short value works against the browser's full URL: frameSrc
				// "a.html" matches a src ending in "/pages/a.html".
				if (iframesrc != null && iframesrc.endsWith(frameSrc)) {
					driver.switchTo().frame(iframe);
					RBMLog.log(monitorID + " Setting " + iframesrc + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is " + ex
					+ " :::::: " + ex.getMessage());
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	public void closeWindow() {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "", "");
			addToStep(action);
			String current_handle = driver.getWindowHandle();
			// From the main window, the code looks for a popup to close; from any other window, it
			// closes the current one.
			if (current_handle.equals(mainWindowHandle)) {
				Set<String> handleSet = driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				// Only the last handle is closed, and only when it is not the main window
				while (it.hasNext()) {
					String handle = it.next();
					if (!handle.equals(mainWindowHandle)) {
						// Which handle counts as last depends on the iteration order of the set
						// returned by getWindowHandles.
						if (!it.hasNext()) {
							driver.switchTo().window(handle);
							RBMLog.log(monitorID + " Closing window with title -->  " + driver.getTitle());
							// The closed window is recorded by title, and the intelligent-play
							// candidates are cleared.
							currentStep.setCandidate("title=" + driver.getTitle());
							currentStep.setIntelligentPlayCandidates("");
							driver.close();
							break;
						}
					}
				}
			} else {
				RBMLog.log(monitorID + " Closing window with title -->  " + driver.getTitle());
				currentStep.setCandidate("title=" + driver.getTitle());
				currentStep.setIntelligentPlayCandidates("");
				driver.close();
			}
			// Focus must move back to the main window, because the driver has no usable current
			// window after close.
			driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * Chooses a setup method by exact browserType string; any other value leaves the driver null.
	 * A first call with 0 makes at most three attempts (0, 1, 2), so a total failure adds 3 to
	 * driverInstanceErrorCount and returns null. An exception from a setup method is not retried;
	 * it is reported and null is returned.
	 */
	private WebDriver getWebDriver(String browserType, int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			if ("firefox".equals(browserType)) {
				webDriver = setupFirefox();
			} else if ("chrome".equals(browserType)) {
				webDriver = setupChrome();
			} else if ("internet explorer".equals(browserType)) {
				webDriver = setupIE();
			} else if ("MicrosoftEdge".equals(browserType)) {
				webDriver = setupEdge();
			}
			if (webDriver == null && webDriverRetry < 2) {
				RBMLog.log(monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
				driverInstanceErrorCount++;
				return getWebDriver(browserType, webDriverRetry + 1);
			}

			if (webDriver == null) {
				RBMLog.log(monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
				driverInstanceErrorCount++;
				return null;
			}
			// On success the first window becomes the main window used by closeWindow and the
			// frame methods.
			mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
		}
		return webDriver;
	}

	public WebElement checkForElementPresence(By by) {
		if (!playOn) {
			return null;
		}
		// The element is checked with findElements first, so a missing element yields null instead
		// of NoSuchElementException.
		if (doesElementExist(by)) {
			return driver.findElement(by);
		} else {
			return null;
		}
	}

	/**
	 * This method will check for element's visibility within the specified
	 * timeout
	 */
	public void waitForElementVisibility(By by) throws Exception {
		if (!playOn)
			return;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOfElementLocated(by));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while WaitForElementVisibility of element " + by
					+ " is  :::::: " + getExceptionMessage(e));
		}
	}

	/**
	 * This method will check for element's clickability within the specified
	 * timeout
	 */
	public void waitForElementToBeClickable(By by) throws Exception {
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.elementToBeClickable(by));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while waitForElementToBeClickable of element " + by
					+ " is  :::::: " + getExceptionMessage(e));
		}
	}

	/**
	 * This method will check for element's visibility within the specified
	 * timeout; it returns true even when the wait fails, false when playback is off
	 */
	public boolean waitForElementVisibility(WebElement element) throws Exception {
		if (!playOn)
			return false;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOf(element));
			// Callers that need the real outcome must read isElementVisible, since the return
			// value does not carry it.
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while WaitForElementVisibility of element " + element
					+ " is  :::::: " + getExceptionMessage(e));
		}
		return true;
	}

	/**
	 * True only while the string-based visibility wait below is running.
	 */
	public boolean isWaitForElementVisibilityCheck = false;

	public void waitForElementVisibility(String identifier, String value, String timeout) {
		if (!playOn) {
			return;
		}
		isWaitForElementVisibilityCheck = true;
		RBMLog.log(monitorID + " Going to wait for element to be visible, element identifier " + identifier + " value "
				+ value + " timeout " + timeout);
		By by = null;
		by = getIdentifier(identifier, value);
		// Timeout in seconds, capped at 40: "90" waits 40 seconds and "15" waits 15. A non-numeric
		// value throws NumberFormatException from parseInt before the try.
		int elementVisibilityTimeout = Integer.parseInt(timeout);
		if (elementVisibilityTimeout > 40) {
			elementVisibilityTimeout = 40;
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOfElementLocated(by));
			RBMLog.log(monitorID + " Element to be present, element identifier " + identifier + " value " + value
					+ " success");
		} catch (Exception e) {
			RBMLog.log(monitorID + " Failed timed out Exception notified while waitForElementVisibility of element "
					+ by + " is  :::::: " + e.getMessage());
		}
		// Also reached after a timeout, because the catch only logs.
		isWaitForElementVisibilityCheck = false;
	}

	/**
	 * True only while the string-based presence wait below is running.
	 */
	public boolean isWaitForElementPresenceCheck = false;

	public void waitForElementPresence(String identifier, String value, String timeout) {
		if (!playOn) {
			return;
		}
		isWaitForElementPresenceCheck = true;
		RBMLog.log(monitorID + " Going to wait for element to be present, element identifier " + identifier + " value "
				+ value + " timeout " + timeout);
		By by = null;
		by = getIdentifier(identifier, value);
		int elementPresenceTimeout = Integer.parseInt(timeout);
		if (elementPresenceTimeout > 40) {
			elementPresenceTimeout = 40;
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementPresenceTimeout));
			// Presence only requires the element to be in the DOM; it may still be hidden.
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			RBMLog.log(monitorID + " Element to be present, element identifier " + identifier + " value " + value
					+ " success");
		} catch (Exception e) {
			RBMLog.log(monitorID + " Failed timed out Exception notified while waitForElementPresence of element " + by
					+ " is  :::::: " + e.getMessage());
		}
		isWaitForElementPresenceCheck = false;
	}

	/**
	 * This method will check for the element's presence within the specified
	 * timeout
	 */
	public boolean waitForElementPresence(By by) throws Exception {
		if (!playOn)
			return false;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while waitForElementPresence of element " + by + " is  :::::: "
					+ getExceptionMessage(e));
			return false;
		}
		return true;
	}

	public void saveScreenShot() {
		try {
			RBMLog.log(monitorID + " Taking screen shot for error scenario ");
			// With monitorID "7", step id 3, locId "L1" and collectionTime 1000, the file is
			// tp/7/ss_3_L1_1000.png below the screenshot root.
			String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_" + locId + "_"
					+ collectionTime + ".png";
			// Captured from the webDriver field, not from the event-firing driver used by the
			// other actions.
			File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
			// Creates the per-monitor folder on first use.
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			RBMLog.log(monitorID + " Screenshot stored in file " + destFile.getName());
			// The temporary capture is deleted once it has been copied.
			FileHandler.delete(scrFile);
			currentStep.setScreenShotPresence(true);
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
			// Any failure falls back to a JavaScript capture at the same path; screenShotPresence
			// is set only on the Selenium path above.
			takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorID + File.separator + "ss_"
					+ currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
		}
	}

	public boolean doesElementExist(By by) {
		if (!playOn)
			return false;
		// Zero matches gives false without throwing.
		return driver.findElements(by).size() != 0;
	}

	/**
	 * Splits a string into tokens on spaces, keeping quoted text together, and drops the quote
	 * characters. Tracing a "b c" d yields [a, b c, d]. A backslash before a quote adds a literal
	 * quote that does not toggle quoting; any other backslash is kept.
	 */
	private static ArrayList<String> getStrings(String string) {
		char[] arr;
		arr = string.toCharArray();
		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			if (c == '\\') {
				if (k + 1 < arr.length) {
					char tempchar = arr[k + 1];
					if (tempchar == '"') {
						temp = temp + String.valueOf(tempchar);
						k++;
						continue;
					}
				}
				temp = temp + String.valueOf(c);
			} else if (c == '"' || c == ' ') {
				// Do nothing.
			} else {
				temp = temp + String.valueOf(c);
			}
			if (c == '"') {
				// Here opendoublequotes is true, which means outside quotes: the opening quote
				// flushes the pending text and starts a quoted run. A closing quote flushes
				// nothing; the token ends at the next space or at the end of the string.
				if (!opendoublequotes == Boolean.FALSE) {
					opendoublequotes = Boolean.FALSE;
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				} else {
					opendoublequotes = Boolean.TRUE;
				}
			} else if (c == ' ') {
				if (opendoublequotes) {
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				}
				// The space is appended even after a flush; the trim on the next flush removes it,
				// while inside quotes it stays part of the token.
				temp = temp + String.valueOf(c);
			}
		}
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	/**
	 * Delegates to the seven-argument overload, passing false for its last flag.
	 */
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath,
			String link) {
		return findValidCandidate(action, id, name, css, xpath, link, false);
	}

}
