/*
 * Plays a recorded script in Chrome through Selenium and writes the outcome as report files.
 * setBrowser starts ChromeDriver, writes the extension's settings into its localStorage and
 * schedules a playback timer. loadPage or navigateTo wraps the driver in an EventFiringWebDriver
 * that has ChromeStatus registered. beginStep closes the previous TransactionStep, saving its
 * screenshot, page source and navigation timing, and opens the next. Each command then adds a
 * StepAction to that step and passes failures to ChromeStatus rather than throwing. shutDown
 * finishes the last step, builds content-check properties and calls postResults, whose
 * generateReport writes a .prop file and zips the capture files.
 */
package com.calvodex.eum.chrome;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Replays recorded browser steps through Selenium's WebDriver. Each action records a StepAction
 * and reports failures to scriptStatus instead of throwing to the caller.
 *
 * This class drives one playback. It splits actions into transaction steps and records timing,
 * screenshots, page source and page status for each step.
 *
 * Plays back window and frame actions on the wrapped WebDriver, records each one as a StepAction,
 * and reports failures through ChromeStatus instead of throwing them.
 *
 * Replays recorded browser steps through an EventFiringWebDriver. Each action is recorded on
 * currentStep along with the locator it used. Failures are reported to scriptStatus instead of
 * propagating to the caller.
 */
@SuppressWarnings("unused")
public class ChromeRBMDriver {

	/**
	 * When true and isScreenShotDc is also true, each element action records its StepAction and
	 * then hands the work to startIntelligentPlay instead of acting directly. shutDown also sets
	 * it when intelligent play queued script changes during a screenshot data collection.
	 */
	private boolean updateScriptInScreenShotDc = false;

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case. Any other string,
	 * including null, turns the script-update mode off.
	 */
	public void updateIntelligentPlayCandidates(String status) {
		this.updateScriptInScreenShotDc = Boolean.parseBoolean(status);
	}

	/**
	 * True only while startIntelligentPlay runs. Action methods then reuse
	 * scriptStatus.getCurrentAction() instead of adding a second StepAction, and
	 * findValidCandidate returns on the first visible candidate unless script updating is
	 * requested.
	 */
	private boolean isIntelligentPlay = false;
	/**
	 * selectItem saves its selectBy and selectValue here before it can hand over to intelligent
	 * play. startIntelligentPlay can then replay the same selection with a new locator, because
	 * its own arguments carry only the locator.
	 */
	private String intelligentPlayItemType = "";
	private String intelligentPlayItemValue = "";

	/**
	 * Matching is exact and case-sensitive on the lower-case type names: id, name, css, linktext,
	 * partiallinktext and xpath. Any other type, such as "title" or "index", gives null, and so
	 * does a stopped playback. Callers hand that null By on to waits, which then fail and return
	 * false.
	 */
	public By getIdentifier(String identifier, String value) {
		if (!playOn) {
			return null;
		}
		try {
			By by = null;
			if (identifier.equals("id")) {
				by = By.id(value);
			} else if (identifier.equals("name")) {
				by = By.name(value);
			} else if (identifier.equals("css")) {
				by = By.cssSelector(value);
			} else if (identifier.equals("linktext")) {
				by = By.linkText(value);
			} else if (identifier.equals("partiallinktext")) {
				by = By.partialLinkText(value);
			} else if (identifier.equals("xpath")) {
				by = By.xpath(value);
			}
			return by;
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while getIdentifier " + identifier + "=" + value
					+ " is  :::::: " + getExceptionMessage(e));
		}
		return null;
	}

	/**
	 * Passed to Chrome as the --user-agent argument in setupChrome. setUserAgent replaces it only
	 * with a non-empty value, and only before setBrowser creates the browser.
	 */
	String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36.247 Site24x7";

	/**
	 * The value arrives URL-encoded and is decoded as UTF-8, so "a%20b" becomes "a b". An empty
	 * string keeps the default. A null value or a malformed escape such as "%zz" throws, is
	 * caught, and leaves the previous agent in place.
	 */
	public void setUserAgent(String userAgent) {
		try {
			if (!userAgent.isEmpty()) {
				this.userAgent = URLDecoder.decode(userAgent, "UTF-8");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, (" exception in setting User Agent "));
		}
	}

	/**
	 * Static, so every instance reads the chromedriver binary from this folder. setupChrome
	 * appends "/chromedriver" to it.
	 */
	public static String chromeDriverLocation = "/chromeDriverLoc/";
	/**
	 * Folder of the extension file that setupChrome loads, rbmchromeextn.crx. It is shared by all
	 * instances like the driver folder.
	 */
	public static String chromeExtLocation = "/chromeExt/";
	/**
	 * Replaced with a fresh empty map on every setupChrome call. Nothing else in this class fills
	 * or reads it.
	 */
	public HashMap<String, Object> chromeOptions = null;

	/**
	 * Decrypts the password with an Encrypter for DES and stores three entries: the domain mapped
	 * to "user:password", plus plain "username" and "password" keys. setupChrome copies the last
	 * two into the extension's localStorage, so this must run before setBrowser. A second call
	 * overwrites username and password, while domain entries accumulate.
	 */
	public void setAuthDetails(String domain, String userName, String password) {
		Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
		password = encrypter.decrypt(password);
		authDetails.put(domain, userName + ":" + password);
		authDetails.put("username", userName);
		authDetails.put("password", password);
	}

	/**
	 * Built-in list of pipe-separated domains. setBlockDomains always appends it after the
	 * caller's list, and setupChrome hands the result to the extension.
	 */
	private String block_domains = "adshost2.com|onclickads.net|Wingfy.com|Optmizely.com|CrazzyEgg.com|pushcrew.com|cpmaffiliation.com|epom.com|d.turn.com|r.turn.com|ad.turn.com|google-analytics.com|googletagmanager.com|googleadservices.com|googlesyndication.com";
	/**
	 * Final combined list, written to localStorage key 'blockDomains' in setupChrome. It stays
	 * empty until setBlockDomains is called.
	 */
	private String blockDomains = "";

	/**
	 * Example: the input "a.test|b.test" becomes "a.test|b.test|" followed by the built-in list,
	 * and an empty input gives the built-in list alone. A null input is assigned first and then
	 * throws NullPointerException at isEmpty, which reaches the caller.
	 */
	public void setBlockDomains(String blockDomains) {
		this.blockDomains = blockDomains;
		if (!blockDomains.isEmpty()) {
			if (!this.block_domains.isEmpty()) {
				this.blockDomains = this.blockDomains + "|" + this.block_domains;
			}
		} else if (!this.block_domains.isEmpty()) {
			this.blockDomains = this.block_domains;
		}
	}

	/**
	 * Handle of the first browser window, read as soon as the driver exists. Close and select
	 * methods switch back to it after acting on a popup. Several methods read the current handle
	 * into it while it is still empty.
	 */
	private String mainWindowHandle = "";

	/**
	 * Calls setupChrome with retry 0, then recurses with 1 and 2, so at most three browsers are
	 * attempted. After the third null it reports "Unable to create browser instance" through
	 * scriptStatus and returns null. setBrowser then returns without scheduling the timeout
	 * checker.
	 */
	private WebDriver getWebDriver(int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			webDriver = this.setupChrome(webDriverRetry);
			if ((webDriver == null) && (webDriverRetry < 2)) {
				return getWebDriver(webDriverRetry + 1);
			}
			if (webDriver == null) {
				log.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
				return null;
			}
			// Read right after creation, before any script action can open a popup, so this handle
			// is always the original window.
			this.mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
			log.log(Level.SEVERE, (monitorID + " error while setting the webDriver"));
		}
		return webDriver;
	}

	/**
	 * Names and values joined with "_sep_" and paired by position. setupChrome turns each pair
	 * into an enabled header entry of an extension profile.
	 */
	public String headerNames = null;
	public String headerValues = null;

	/**
	 * This two-argument overload stores the header lists. The one-argument setHeaders(String)
	 * instead sets isHeadersRequired, which setupChrome passes as isEnableHeader.
	 */
	public void setHeaders(String headerNames, String headerValues) {
		this.headerNames = headerNames;
		this.headerValues = headerValues;
	}

	// Sends key presses to the page, then checks localStorage for the "success" flag set in response.
	public boolean setActionToGetData(String[] keyToPerForm, String perfR, int checkCount) {
		// Returns false at once when playback is stopped, so no keys reach the page.
		if (!playOn) {
			return false;
		}
		// The first failure logs the full exception and later failures log only its message, which
		// keeps retries from flooding the log.
		boolean checkForPrintLog = false;
		boolean ifSettingPerfSucces = false;
		// Makes checkCount attempts, and the key alternates by count % 2. With
		// {"ARROW_UP","ARROW_DOWN"} and 4 attempts the keys are UP, DOWN, UP, DOWN. A name that is
		// not a Keys constant makes Keys.valueOf throw IllegalArgumentException, which is caught
		// and counted as a failed attempt.
		for (int count = 0; count < checkCount; count++) {
			try {
				Actions act = new Actions(this.webDriver);
				act.sendKeys(new CharSequence[] { Keys.valueOf(keyToPerForm[count % 2]) }).sendKeys(
						new CharSequence[] { Keys.valueOf(keyToPerForm[count % 2]) });
				// The first perform sends the queued keys followed by ESCAPE. The second perform
				// sends Keys.NULL, which releases any modifier keys WebDriver still holds.
				act.sendKeys(new CharSequence[] { Keys.ESCAPE }).perform();
				act.sendKeys(new CharSequence[] { Keys.NULL }).perform();
				JavascriptExecutor js = (JavascriptExecutor) this.webDriver;
				// Reads localStorage key "isData" plus perfR, so perfR "Construct" reads
				// "isDataConstruct". Only the exact string "success" ends the loop early with
				// true. Any other value, or null, moves on to the next attempt.
				Object isDataSet = js.executeScript("return localStorage.getItem(\"isData" + perfR + "\");",
						new Object[0]);
				if ((isDataSet != null) && (isDataSet.toString().equals("success"))) {
					log.log(Level.SEVERE, monitorID + " setting the action for getting the xmlresp --> success ");
					ifSettingPerfSucces = true;
					return ifSettingPerfSucces;
				}
				log.log(Level.SEVERE, monitorID + " :>>> setting the action for getting the xmlresp --> failed ");
			} catch (Exception e) {
				if (!checkForPrintLog) {
					checkForPrintLog = true;
					log.log(Level.SEVERE,
							monitorID
									+ "  :>>> excpetion while setting  the action to get the localStorage for waterfall chart "
									+ e);
				} else {
					log.log(Level.SEVERE, (monitorID + "  :>>> excpetion while setting the exception " + e.getMessage()));
				}
			}
		}
		// Reached only when no attempt saw "success", so the result here is always false.
		return ifSettingPerfSucces;
	}

	/**
	 * Result of the key-press handshake. waitForWaterChartDataToLoad sets it before waiting and
	 * retries the handshake from inside the wait until it turns true.
	 */
	public boolean isPerfSet = false;
	/**
	 * Outcome of the last storeChartForStep call made inside waitForWaterChartDataToLoad. It is
	 * reset to false at the start of every wait.
	 */
	public boolean isStepWaterFallChartStored = false;
	/**
	 * Key names that alternate between attempts in setActionToGetData. Each must be the name of a
	 * Keys constant.
	 */
	String[] actionToperform = { "ARROW_UP", "ARROW_DOWN" };

	/**
	 * Writes the data to /logfiles/wr_<stepId>_<locId>_<collectionTime>.json, the same name
	 * generateReport collects when a step reports a waterfall chart. It returns false when writing
	 * fails. A null currentStep throws while the name is built, which the outer catch turns into
	 * false as well.
	 */
	public boolean storeChartForStep(String data) {
		boolean iswaterfallChartSaved = true;
		try {
			String destFileName = "/logfiles/wr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime
					+ ".json";
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(destFileName);
				fileWriter.write(data);
				log.log(Level.SEVERE, monitorID + "  water fall information saved in " + destFileName);
			} catch (Exception e) {
				e.printStackTrace();
				iswaterfallChartSaved = false;
			} finally {
				// The writer is closed in finally, so the file handle is released even when write
				// throws. A failed close is only printed.
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "  exception heppend while saving the water fall chart data  "
					+ Util.getStackTrace(e));
			iswaterfallChartSaved = false;
		}
		return iswaterfallChartSaved;
	}

	/**
	 * Runs the handshake with 4 attempts, then polls for up to timeout seconds. Each poll repeats
	 * a 2-attempt handshake while it has not succeeded, then reads localStorage "linksRBMdata".
	 * The first non-null value is saved and ends the wait. A timeout is caught, so the return
	 * value says whether a file was written, not whether the wait ran out.
	 */
	public boolean waitForWaterChartDataToLoad(int timeout, final WebDriver driver) {
		if (!playOn) {
			return false;
		}
		this.isStepWaterFallChartStored = false;
		this.isPerfSet = setActionToGetData(actionToperform, "Construct", 4);
		try {
			final JavascriptExecutor js = (JavascriptExecutor) driver;
			int waitTime = timeout;
			Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
			boolean isWaterFallChartStored = wait.until(new ExpectedCondition<Boolean>() {
				// Counts polls for the retry log line only.
				int countInExp = 0;
				boolean isOdd = false;

				@Override
				public Boolean apply(WebDriver d) {
					countInExp++;
					try {
						log.log(Level.SEVERE, monitorID + " water fall  retry count is " + countInExp);
						Object waterfallChartResponse = null;
						if (!isPerfSet) {
							isPerfSet = setActionToGetData(actionToperform, "Construct", 2);
						}
						try {
							waterfallChartResponse = js.executeScript(
									"return localStorage.getItem(\"linksRBMdata\");", new Object[0]);
						} catch (Exception e) {
							log.log(Level.SEVERE, monitorID + " location storage object is not defined ");
						}
						// Any non-null value counts as arrived, even an empty string, and it is
						// passed to storeChartForStep as text.
						if (waterfallChartResponse != null) {
							isStepWaterFallChartStored = storeChartForStep(waterfallChartResponse.toString());
							return true;
						}
						return false;
					} catch (Exception e) {
						log.log(Level.SEVERE, (monitorID + " : exception in loadPage in apply meth " + e.getMessage()));
					}
					return false;
				}
			});
			log.log(Level.SEVERE, monitorID + " : if waterFall chart has been stored " + isWaterFallChartStored);
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " : exception while loading the page " + e.getMessage());
		}
		return this.isStepWaterFallChartStored;
	}

	/**
	 * Builds ChromeOptions and capabilities, starts ChromeDriver, then opens the extension's own
	 * page so that its localStorage can take the settings below. On any exception it logs and
	 * returns whatever webDriver holds. That is null when the constructor failed, or a started
	 * browser with partial settings when a later script failed.
	 */
	private WebDriver setupChrome(int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			// The log file is named per monitor. These are JVM-wide system properties, so two
			// instances set up at the same time overwrite each other's values.
			System.setProperty("webdriver.chrome.logfile", "/selLogs/" + monitorID + ".log");
			System.setProperty("webdriver.chrome.verboseLogging", "true");
			this.chromeOptions = new HashMap<String, Object>();
			System.setProperty("webdriver.chrome.driver", chromeDriverLocation + "/chromedriver");
			DesiredCapabilities cap = DesiredCapabilities.chrome();
			LoggingPreferences logPrefs = new LoggingPreferences();

			// Turns on driver and performance logging. verifyPageLoadStatus reads the "driver" log
			// entries to find response codes.
			logPrefs.enable("driver", Level.ALL);
			logPrefs.enable("performance", Level.ALL);

			Map<String, Object> perfLogPrefs = new HashMap<String, Object>();
			perfLogPrefs.put("enableNetwork", Boolean.valueOf(true));
			perfLogPrefs.put("enablePage", Boolean.valueOf(true));
			ChromeOptions options = new ChromeOptions();
			options.addExtensions(new File[] { new File(chromeExtLocation + "/rbmchromeextn.crx") });
			options.addArguments(new String[] { "--user-agent=" + this.userAgent });
			options.addArguments(new String[] { "--no-sandbox" });

			options.addArguments(new String[] { "--enable-geolocation" });
			// acceptUntrustedCertificates defaults to true, so certificate errors are ignored
			// unless setAcceptUntrustedCertificates("false") runs first.
			if (this.acceptUntrustedCertificates) {
				options.addArguments(new String[] { "--ignore-certificate-errors" });
				cap.setCapability("acceptSslCerts", true);
			}
			// ipType 1 enables IPv6 and 0 disables it. Any other value, including the default 2,
			// adds neither flag and leaves Chrome's own behaviour.
			if (this.ipType == 1) {
				options.addArguments(new String[] { "--enable-ipv6" });
			} else if (this.ipType == 0) {
				options.addArguments(new String[] { "--disable-ipv6" });
			}
			cap.setCapability("goog:chromeOptions", options);

			cap.setCapability("loggingPrefs", logPrefs);
			if (this.proxy != null) {
				cap.setCapability("proxy", this.proxy);
			}
			// dcStartTime is taken right after the browser starts and reported as "dcsttime".
			webDriver = new ChromeDriver(cap);
			this.dcStartTime = System.currentTimeMillis();
			// The extension's blank page gives access to the extension's localStorage for its settings.
			webDriver.get("chrome-extension://imipblklfkimipclcbpfopbamfdhnnbi/blank.html");
			// The list is spliced between single quotes inside the script text, so it must not
			// contain a quote. An exception here lands in the outer catch and skips every later
			// setting.
			if ((this.blockDomains != null) && (!this.blockDomains.isEmpty())) {
				String setBlockDomains = ("localStorage.setItem('blockDomains', '" + this.blockDomains + "' )");
				((JavascriptExecutor) webDriver).executeScript(setBlockDomains, new Object[0]);
			}
			if (isProbe) {
				// Written as the string "true". Nothing is written when isProbe is false, so the
				// key stays absent.
				String isProbeExtensionSetting = "localStorage.setItem('isProbe', '" + Boolean.TRUE + "' )";
				((JavascriptExecutor) webDriver).executeScript(isProbeExtensionSetting, new Object[0]);
			}
			// Username and password go in as script arguments rather than spliced text, so quotes
			// or backslashes in them survive intact.
			if (!this.authDetails.isEmpty()) {
				String setUserNamePassword = "localStorage.setItem('username', arguments[0])";
				((JavascriptExecutor) webDriver).executeScript(setUserNamePassword,
						new Object[] { this.authDetails.get("username") });
				setUserNamePassword = "localStorage.setItem('password', arguments[0])";
				((JavascriptExecutor) webDriver).executeScript(setUserNamePassword,
						new Object[] { this.authDetails.get("password") });
			}
			if (this.headerNames != null) {
				// Example: names "A_sep_B" with values "1_sep_2" become two entries, name 'A' with
				// value '1' and name 'B' with value '2'. headerValues must split into at least as
				// many parts as headerNames. Otherwise ArrayIndexOutOfBoundsException jumps to the
				// outer catch, and the remaining settings are skipped.
				String[] headernames = this.headerNames.split("_sep_");
				String[] headervalues = this.headerValues.split("_sep_");
				String enableHeader = "";
				for (int header = 0; header < headernames.length; header++) {
					enableHeader = enableHeader + "{enabled: true, name: '" + headernames[header] + "', value: '"
							+ headervalues[header] + "', comment: ''},  ";
				}
				// The trailing comma after the last entry is allowed inside a JavaScript array
				// literal, so the profile script parses.
				if (!enableHeader.isEmpty()) {
					String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{  title: 'Selenium', hideComment: true, appendMode: '',   headers: ["
							+ enableHeader + "  ],   respHeaders: [],   filters: [] }]))";
					((JavascriptExecutor) webDriver).executeScript(setHeaders, new Object[0]);
				}
			}
			// Always written. isEnableHeader carries "true" or "false" from isHeadersRequired, so
			// setHeaders(String) must be called before setBrowser.
			String passMonitorInfo = "localStorage.setItem('monitorInfo', JSON.stringify([{ monitorType: 'REALBROWSER', isEnableHeader: '"
					+ this.isHeadersRequired + "' }]))";
			((JavascriptExecutor) webDriver).executeScript(passMonitorInfo, new Object[0]);
			log.log(Level.SEVERE,(monitorID + " in chrome set up, if waterFallChart required " + this.isWFRRequired));
			// The waterfall flag is written only when enabled, so the extension sees no key at all
			// otherwise.
			if (this.isWFRRequired) {
				String isWaterFallChart = "localStorage.setItem('isWaterfallChartRequired', '" + this.isWFRRequired
						+ "' )";
				((JavascriptExecutor) webDriver).executeScript(isWaterFallChart, new Object[0]);
			}
			try {
				log.log(Level.SEVERE, monitorID + " driver hash code is " + webDriver.hashCode());
			} catch (Exception e) {
				log.log(Level.SEVERE, monitorID + " exception while getting the hashcode " + e);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, (monitorID + " exception while setting the chrome " + e));
		}
		return webDriver;
	}

	/**
	 * Timer that runs ScriptTimeoutChecker once, after playTimeOut milliseconds. shutDown and
	 * shutDownForceFully cancel it.
	 */
	Timer t = null;

	/**
	 * Entry point for a playback. It creates the browser, then schedules the timeout checker. It
	 * returns early, leaving stc and t null, when no browser could be created. scriptTimeOut,
	 * isTestPlayBack and every setupChrome input must be set before this call.
	 */
	public void setBrowser(String browser) {
		try {
			log = ChromeLogger.getLogger("REALBROWSER");
			this.webDriver = getWebDriver(0);
			if (this.webDriver == null) {
				return;
			}
			// The checker holds this driver so that it can read playStartTime and playTimeOut when
			// it fires.
			this.stc = new ScriptTimeoutChecker(this);
			this.t = new Timer();
			// playStartTime is the common reference for the scheduled checker and for
			// isScriptTimedout.
			this.playStartTime = System.currentTimeMillis();
			if (this.scriptTimeOut > 0) {
				// Beyond 165000, only half of the extra script time is granted to playback.
				if (this.scriptTimeOut > 165000) {
					// Example: a scriptTimeOut of 200000 gives 165000 + 35000 / 2 = 182500 ms of
					// playback.
					this.playTimeOut = (165000 + (this.scriptTimeOut - 165000) / 2);
				} else {
					// Example: a scriptTimeOut of 60000 gives 59990 ms, leaving 10 ms of margin.
					this.playTimeOut = (this.scriptTimeOut - 10);
				}
			} else {
				// A zero or negative scriptTimeOut means none was given, so fixed limits apply:
				// 285000 ms for test playback and 165000 ms otherwise.
				log.log(Level.SEVERE, monitorID + "  timeOut is zero ");
				if (this.isTestPlayBack) {
					this.playTimeOut = 285000;
				} else {
					this.playTimeOut = 165000;
				}
			}
			log.log(Level.SEVERE, (monitorID + "  Script Time set Via QueueManager is " + this.scriptTimeOut
					+ " playtimeOut set for the monitor is  " + this.playTimeOut));
			// The checker fires once after playTimeOut milliseconds. It only reports a timeout if
			// the elapsed time has actually reached the limit.
			this.t.schedule(this.stc, this.playTimeOut);
		} catch (Exception e) {
			log.log(Level.SEVERE, (monitorID + " exception while setting the chrome browser"));
		}
	}

	/**
	 * Last URL given to loadPage, navigateTo or postResults. navigateToPage compares hosts against
	 * it, and generateReport reports it when it is not empty.
	 */
	private String url = "";
	/**
	 * Default window size, applied in initDriverObjects on every load call.
	 */
	int xResolution = 1024;
	int yResolution = 768;
	public WebDriverBackedSelenium webDriverBackedSelenium; 

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric input, and that reaches the
	 * caller. This must run before loadPage to take effect.
	 */
	public void setResolution(String x, String y) {
		this.xResolution = Integer.parseInt(x);
		this.yResolution = Integer.parseInt(y);
	}

	/**
	 * Rebuilt on every loadPage and navigateTo. A new WebDriverBackedSelenium with url as its base
	 * wraps the same browser, and a new EventFiringWebDriver registers scriptStatus. The window
	 * moves to 0,0 and is resized. The implicit wait takes implicitWaitTimeOut seconds (default
	 * 15) and the page load timeout takes pageLoadTimeout seconds (default 30). Actions and
	 * LocalStorageJS are rebuilt on the new wrapper.
	 */
	private void initDriverObjects(String url) {
		this.webDriverBackedSelenium = new WebDriverBackedSelenium(this.webDriver, url);
		this.driver = new EventFiringWebDriver(this.webDriverBackedSelenium.getWrappedDriver());
		this.driver.manage().window().setPosition(new Point(0, 0));
		this.driver.manage().window().setSize(new Dimension(this.xResolution, this.yResolution));
		this.driver.manage().timeouts().implicitlyWait(this.implicitWaitTimeOut, TimeUnit.SECONDS);
		this.driver.manage().timeouts().pageLoadTimeout(this.pageLoadTimeout, TimeUnit.SECONDS);
		// Registering scriptStatus makes it a listener of this EventFiringWebDriver, so it
		// receives the WebDriver events that driver fires.
		this.driver.register(this.scriptStatus);
		this.actions = new Actions(this.driver);
		this.ls = new LocalStorageJS(this.driver);
	}

	/**
	 * Set by startIntelligentPlay when it queues a locator change. shutDown then calls
	 * RealBrowserUtil.updateRealBrowserScript with the queued list.
	 */
	private boolean updateScriptFromIntelligentPlay=false;
	/**
	 * One Properties per queued change. Each holds stepId, the failed action and locator, the new
	 * identifier=value pair and, in screenshot data collection, the candidate list.
	 */
	private ArrayList<Properties> updateScriptPropsList=new ArrayList<Properties>();

	/**
	 * True only while the script-level waitForElementPresence runs.
	 */
	public boolean isWaitForElementPresenceCheck = false;
	/**
	 * Script command. The timeout is in seconds, capped at 40, and the wait is scoped to the top
	 * shadow root when one is entered. A timeout is only logged and never reported, so playback
	 * continues. A non-numeric timeout throws NumberFormatException to the caller.
	 */
	public void waitForElementPresence(String identifier, String value, String timeout) {
		if (!playOn) {
			log.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
			return;
		}
		isWaitForElementPresenceCheck = true;
		log.log(Level.SEVERE, monitorID + "going to wait for element to be present, element identifier " + identifier + " value " + value + " timeout " + timeout);
		By by = null;
		by = getIdentifier(identifier, value);
		int elementPresenceTimeout = Integer.parseInt(timeout);
		// Example: a timeout of "90" waits 40 seconds, while "12" waits 12.
		if (elementPresenceTimeout > 40) {
			elementPresenceTimeout = 40;
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, elementPresenceTimeout);
			if (shadowStack.isEmpty()) {
				wait.until(ExpectedConditions.presenceOfElementLocated(by));
			} else {
				wait.until(ExpectedConditions.presenceOfNestedElementLocatedBy(shadowStack.peek(), by));
			}
			log.log(Level.SEVERE, monitorID + "element to be present, element identifier " + identifier + " value " + value + " success");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "failed timed out Exception notified while waitForElementPresence of element " + by + " is  :::::: " + e.getMessage());
		}
		isWaitForElementPresenceCheck = false;
	}

	/**
	 * Reads the alert text and accepts the alert, returning "" when no alert is open. The catch
	 * also sets isIgnoreModelDialog to true. Each switchTo().alert() call fetches the alert that
	 * is open at that moment.
	 */
	public String getAlert() {
		String modalMsg="";
		try {
			modalMsg=driver.switchTo().alert().getText();
			driver.switchTo().alert().accept();
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " in get alert catch block ");
			isIgnoreModelDialog = true;
		}
		return modalMsg;
	}

	/**
	 * Same key pattern as setActionToGetData, but on the wrapped driver and without checking
	 * playOn. The key name must be a Keys constant, otherwise the exception is only printed.
	 */
	public void sendActionKeys(String key){
		try{
			Actions action = new Actions(driver);

			action.sendKeys(Keys.valueOf(key)).sendKeys(Keys.valueOf(key));
			action.sendKeys(Keys.ESCAPE).perform();
			action.sendKeys(Keys.NULL).perform();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * pagelt from the previous getNetworkPerformance call, and -1 before the first. An equal value
	 * on the next call means the timing object did not change.
	 */
	private Long previousLoadTime = -1L;
	/**
	 * This field and the ones below hold details of the first unavailable step, which
	 * generateReport copies into the response when availability is false.
	 */
	private HashMap<String, String> errorVariables;
	private JSONObject errorVariablesObject=new JSONObject();
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	/**
	 * Running sum of response times of the available steps. The else branch of generateReport
	 * resets it to 0 for most failure codes.
	 */
	private Long responseTime=0L;
	/**
	 * Holds the sum of positive page load times until generateReport divides it by their count.
	 */
	private Long pageLoadTime=0L;
	private String content;
	/**
	 * Instance field, so a second generateReport call in the same run appends to the stats already
	 * collected.
	 */
	private JSONArray stepStatsArray = new JSONArray();

	/**
	 * Removes duplicate paths through a HashSet, so the list order changes. The caller's list is
	 * modified in place.
	 */
	private void removeDuplicateValues(ArrayList<String> screenShotFiles) {
		try {
			Set set = new HashSet();
			set.addAll(screenShotFiles);
			screenShotFiles.clear();
			screenShotFiles.addAll(set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single file chosen for upload: the zip path when zipping succeeded, otherwise one
	 * screenshot. The cleanup in generateReport keeps this file only when a URL-check screenshot
	 * was recorded.
	 */
	private String screenShotfilePath = null;

	/**
	 * Walks transactionResult in order. Each available step becomes one Properties entry, and the
	 * first unavailable step records the failure and ends the walk. The method then fills the
	 * response map, zips capture files when screenshots or test playback are on, and chooses one
	 * upload file. It writes everything through createPropFile and returns the map. Any exception
	 * leads to a prop file with respAvailable=false and a null return.
	 */
	public Map generateReport() {
		log.log(Level.SEVERE,monitorID+" going to generate the report ");
		ArrayList<String> screenShotFiles = new ArrayList<String>();
		ArrayList<String> hlScreenShotFiles = new ArrayList<String>();
		// Reads the JVM system property "isAPM" and discards the result. Later checks read the
		// property again each time.
		Boolean.getBoolean("isAPM");
		String urlCheckScreenShot = null;
		// Paths of the most recent step screenshot and page source that exist on disk. The
		// screenshot path is preferred when a single upload file is chosen.
		String lastImageFileName="",lastHtmlFileName="";
		try{
			HashMap<String, Object> response = new HashMap<String, Object>();

			response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);
			ArrayList<Properties> steps = new ArrayList<Properties>();
			JSONArray stepObjects = new JSONArray();
			int totalPageLoadCount = 0;
			int stepcount=0;

			if (transactionResult != null) {

				for (TransactionStep step : transactionResult) {
					Properties stepProperties=new Properties();
					// Each status starts at 1, meaning passed, and a failing check replaces it
					// with the step's 0 (stop) or 2 (continue). Example: a text-present failure
					// with continue (2), regex 1 and not-present 1 multiply to 2, so
					// finalAssertStatus is 2. Two continues give 4, reported as 2, and any 0 gives
					// 0.
					int finalAssertStatus = 1, tbps = 1, tnbps = 1, rbps = 1, lbps = 1;
					JSONObject stepStats = new JSONObject();
					Long stepId = step.getStepId();
					stepStats.put("urlid", stepId);

					// These files were written by beginStep or shutDown under the step id. Only
					// files that exist are collected.
					if(isScreenShotDc && step.isScreenShotPresent()){  
						String fileName = "/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						File file = new File(fileName);
						if(file.exists()) {
							lastImageFileName = fileName;
							screenShotFiles.add(fileName);
						}
						fileName = "/logfiles/hr_" + stepId + "_" + locId + "_" + collectionTime + ".html";
						file = new File(fileName);
						if(file.exists()) {
							lastHtmlFileName = fileName;
							screenShotFiles.add(fileName);
						}
					}
					// The waterfall file from storeChartForStep or getNetworkPerformance is
					// collected only in screenshot data collection.
					if(isScreenShotDc && step.isWaterFallChartPresent()) {
						String fileName="/logfiles/wr_"+stepId+"_"+locId+"_"+collectionTime+".json";
						File file=new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}
					// Test playback screenshots come from saveScreenShot and live in a folder per
					// monitor.
					if(isTestPlayBack && step.isScreenShotPresent()) {
						String fileName="/logfiles/"+File.separator+monitorID+File.separator+"ss_"+stepId+"_"+locId+"_"+collectionTime+".png";
						File file=new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}

					// When a URL assertion failed, its screenshot path is remembered. The cleanup
					// below then keeps the chosen upload file.
					if (!step.getAvailableLocationStatus() && step.isScreenShotPresent() && !isTestPlayBack) {
						String fileName="/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						urlCheckScreenShot=fileName;
						File file = new File(fileName);
						if(file.exists()) {
							screenShotFiles.add(fileName);
						}
					}
					boolean stepAvailability=step.getAvailability();
					stepStats.put("avail", stepAvailability);
					stepStats.put("url", step.getStepUrl());

					// Numbered screenshots taken by takeScreenShot during the step. Their order is
					// also reported under "screenshots".
					ArrayList<String> stepScreenshotList = step.getStepsScreenShotList();

					if(!stepScreenshotList.isEmpty()){
						stepStats.put("screenshots", step.getStepsScreenShotInSequence());
						screenShotFiles.addAll(stepScreenshotList);
					}

					// Highlight screenshots are held apart. They are added before zipping, removed
					// afterwards, and so never become the single upload file.
					ArrayList<String> stepHLScreenshotList = step.getHLStepsScreenShotList();
					if(!stepHLScreenshotList.isEmpty()){
						hlScreenShotFiles.addAll(stepHLScreenshotList);
					}

					log.log(Level.SEVERE,monitorID+" Step ID = "+step.getStepId()+" AVailability = "+step.getAvailability());
					// Only available steps reach the steps list. Steps after the first unavailable
					// one are never looked at.
					if(stepAvailability){
						if(isTestPlayBack){
							// Example: actions 3 and 7 flagged for removal give "3,7,", with a
							// trailing comma.
							String removeCmds="";
							ArrayList<com.calvodex.eum.chrome.StepAction> actions = step.getActions();
							for (int i = 0; i < actions.size(); i++) {
								com.calvodex.eum.chrome.StepAction act = actions.get(i);
								if (act.getRemoveFlag()) {
									removeCmds += act.getSeqNumber() + ",";
								}
							}
							log.log(Level.SEVERE," Remove Commands in isTestPlayBack is !@#$%^&*() "+removeCmds);
							stepProperties.put("removecmds", removeCmds);
						}
						stepStats.put("errorCode", 0);
						stepProperties.put("stepId", stepId);

						if(isTestPlayBack && step.getCandidate()!=null) {

							stepProperties.put("candidate", step.getCandidate());
							stepProperties.put("intelligentPlayCandidates", step.getIntelligentPlayCandidates());
						}

						if(isTestPlayBack && step.getFWCandidate()!=null){
							stepProperties.put("fwcandidate", step.getFWCandidate());
						}
						if(step.getStepUrl()!=null && isSeleniumScript)
							stepProperties.put("stepURL", step.getStepUrl());
						// This local responseTime shadows the field, so the assignment below adds
						// to the field through this.
						Long responseTime = step.getStepResponseTime();
						stepStats.put("responseTime", responseTime);
						stepProperties.put("responseTime",responseTime);
						this.responseTime = this.responseTime+responseTime;

						boolean availableTextStatus = step.getAvailableTextStatus();
						stepProperties.put("availableTextStatus", availableTextStatus);
						if(!availableTextStatus){
							String failedAvailableKeyWord = step.getAvailableText();
							stepProperties.put("failedAvailableKeyWord",failedAvailableKeyWord);
							tbps = step.getTextToBepresentStatus();

						}
						boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
						stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
						if(!unAvailableTextStatus){
							String failedUnavailableKeyWord = step.getUnavailableText();
							stepProperties.put("failedUnavailableKeyWord",failedUnavailableKeyWord);
							tnbps = step.getTextNotToBepresentStatus();
						}

						boolean regexStatus = step.getRegexStatus();
						stepProperties.put("regexStatus", regexStatus);
						if(!regexStatus){
							String failedRegex = step.getRegex();
							stepProperties.put("failedRegex",failedRegex);
							rbps = step.getRegexChecktStatus();
						}
						boolean availableLocationStatus = step.getAvailableLocationStatus();
						stepProperties.put("availableLocationStatus",availableLocationStatus);
						if(!availableLocationStatus){
							String failedAvailableLocation = step.getAvailableLocation(); 
									String assertedLocation = step.getAssertedLocation();
									stepProperties.put("failedAvailableLocation",failedAvailableLocation);
									stepProperties.put("assertedLocation", assertedLocation);
									lbps = step.getUrlToBepresentStatus();
						}
						// The URL assertion result stays out of this product and is reported
						// separately as urlAssertStatus.
						finalAssertStatus = tbps * tnbps * rbps;
						if(finalAssertStatus != 1){
							stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2 : 0);
						}
						if(lbps != 1){
							stepProperties.put("urlAssertStatus", lbps);
						}
						stepProperties.put("dnsL", step.getDnsLatancy());
						stepProperties.put("fbt",step.getnetworkLatancy());
						stepProperties.put("pagelt", step.getPageLoadTime());
						// Only positive page load times count toward the average, so -1 values
						// from incomplete loads are left out.
						if(step.getPageLoadTime()>0){
							pageLoadTime += step.getPageLoadTime();
							totalPageLoadCount++;
						}
						// Runs only when the system property isAPM is true. A failure to build the
						// metrics JSON is logged, and the step is still added.
						if(Boolean.getBoolean("isAPM")){
							try {
								HashMap stepPerfMap=step.getPerformanceMetrics();
								stepPerfMap.put("resourceMetrics", step.getResourceMetrics());
								JSONObject stepPerf=new JSONObject(step.getPerformanceMetrics());
								stepProperties.put("perfMetrics", stepPerf.toString());
							}
							catch (Exception e) {
								log.log(Level.SEVERE, "Error in adding performance or resource metrics : "+e.getMessage());
							}
						}
						steps.add(stepProperties);
						// stepcount keeps JSON positions contiguous, since it advances only for
						// available steps.
						stepObjects.put(stepcount, stepProperties);
						stepStatsArray.put(stepStats);
						stepcount++;
					}
					else{
						// The first unavailable step makes the whole run unavailable, records its
						// error code, variables, id, URL and reason, and the loop breaks below.
						availability=false;
						errorCode=step.getErrorCode();
						if( step.getErrorVariablesObject() != null){
							errorVariables=step.getErrorVariables();
							errorVariablesObject = step.getErrorVariablesObject();
						}
						failedStepId = step.getStepId();
						failedActionId = step.getActions().size();
						failedURL = step.getStepUrl();
						reason = step.getFailureReason();
						// Outside the two element-not-located codes, the field responseTime is
						// reset to 0. For those two codes the time of the earlier steps is kept.
						if(errorCode!=Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH && errorCode!=Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH)
							responseTime=0L;
						stepStats.put("errorCode", errorCode);
						stepStats.put("responseTime", 0L);

						if(!availability && step.isScreenShotPresent()){

							String fileName = "/logfiles/ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
							File file = new File(fileName);
							if(file.exists()) {
								lastImageFileName = fileName;
								screenShotFiles.add(fileName);
							}
						}
						break;
					}
				}
				// These values come from the last step in the list. An empty list throws
				// IndexOutOfBoundsException here, which yields the null return and an empty prop
				// file.
				response.put("firefoxAvg", transactionResult.get(transactionResult.size()-1).getFireFoxAvgVal());
				response.put("noOfPlayBack", transactionResult.get(transactionResult.size()-1).getNoOfPlayBack()); 
				response.put("instanceCreationErrorCount", transactionResult.get(transactionResult.size()-1).getInstanceCreationError());
				response.put("rbmProfileCreationTime", transactionResult.get(transactionResult.size()-1).getRbmProfileCreationTime());
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				// ctt goes in as a string and the others as numbers. createPropFile turns every
				// value into text anyway.
				response.put("ctt", ""+cumulativeThinkTime);
				response.put("cwt", cumulativeWaiTime);
				response.put("cst", cumulativeScreenshtTime);
				response.put("wfct", cumulativeTimeForWaterFallChart);
				response.put("docinittime", dockerInitializedTime);
				response.put("dcsttime", dcStartTime);

				// shutDown stores "status" as a Boolean, true when a content check recorded a
				// failed step, so the cast to boolean holds.
				if(contentCheckProps != null && contentCheckProps.get("status") != null && (boolean)contentCheckProps.get("status")){
					if(storeHTML){
						content = contentCheckProps.getProperty("htmlContent");
					}
					response.put("contentCheckError", true);
					response.put("accStr", contentCheckProps.getProperty("accStr"));
					response.put("uccStr", contentCheckProps.getProperty("uccStr"));
					response.put("regStr", contentCheckProps.getProperty("regStr"));
					response.put("failedPresentStr", contentCheckProps.getProperty("failedPresentStr"));
					response.put("failedNotPresentStr", contentCheckProps.getProperty("failedNotPresentStr"));
				}
				String assertScreenShot = "";
				String assertContent = "";
				String failedSid = "";
				// Keys written by shutDown when assertTextOrElementByAttributes collected keyword
				// failures that did not stop playback.
				if(contentCheckProps != null && contentCheckProps.get("keywords") != null){
					response.put("keywords", contentCheckProps.getProperty("keywords"));
					response.put("identifiers", contentCheckProps.getProperty("identifiers"));
					if(contentCheckProps.get("contentForKwd") != null){
						assertContent = contentCheckProps.get("contentForKwd").toString();
						failedSid = contentCheckProps.get("failedSId").toString();
					}
				}
				String aassertScreenShot = "";
				String aassertContent = "";
				String afailedSid = "";
				// Keys prefixed with "a" come from the failures of assertTextNotPresentCheck.
				if(contentCheckProps != null && contentCheckProps.get("akeywords") != null){
					response.put("akeywords", contentCheckProps.getProperty("akeywords"));
					response.put("aidentifiers", contentCheckProps.getProperty("aidentifiers"));
					if(contentCheckProps.get("acontentForKwd") != null){
						aassertContent = contentCheckProps.get("acontentForKwd").toString();
						afailedSid = contentCheckProps.get("afailedSId").toString();
					}
				}

				// urlCheckProps is filled only through the six-argument postResults. shutDown uses
				// the five-argument overload, so it is null on that path.
				if(urlCheckProps != null && urlCheckProps.get("status") != null && (boolean)urlCheckProps.get("status")){
					response.put("urlCheckError", true);
					response.put("availUrl", urlCheckProps.getProperty("availUrl"));
					response.put("assUrl", urlCheckProps.getProperty("assUrl"));
					response.put("urlFoundString", urlCheckProps.getProperty("locationFoundString"));
					response.put("urlAssertString", urlCheckProps.getProperty("locationAssertString"));
				}

				// dcStats is written to disk only in the zip branch below.
				JSONObject dcStats = new JSONObject();
				dcStats.put("avail", availability);
				dcStats.put("ct", collectionTime);
				dcStats.put("urlStats", stepStatsArray);
				if(!availability){

					response.put("errorVariables", errorVariablesObject);
					response.put("failedStepId", failedStepId);
					response.put("failedActionId", failedActionId);
					response.put("failedURL", failedURL);
					response.put("reason", reason);
				}

				if(isTestPlayBack){
					// Test playback also ships the script file named after the script id, when it
					// exists.
					String fileName="/script/script_"+scriptId+".py";
					File file = new File(fileName);
					if(file.exists()) {
						screenShotFiles.add(fileName);
					}
				}
				response.put("responseTime", responseTime);
				// Example: steps with page load times 1200 and 800 give a sum of 2000 and a count
				// of 2, so 1000 is reported.
				if(totalPageLoadCount>0)
					pageLoadTime=pageLoadTime/totalPageLoadCount;
				response.put("pagaloadcount", totalPageLoadCount);
				response.put("pageloadtime", pageLoadTime);
				response.put("steps", stepObjects);

				// Writes dcStats to the stat_ JSON file, adds it and the highlight shots, removes
				// duplicates and zips everything to /logfiles/<scriptId>.zip. screenShotfilePath
				// points at the zip only when zipping succeeded.
				if((isScreenShotDc || isTestPlayBack) && screenShotFiles.size()>0){
					String destFileName = "/logfiles/stat_" + monitorID + "_" + locId + "_" + collectionTime + ".json";
					FileWriter fileWriter = null;
					try
					{
						fileWriter=new FileWriter(destFileName);
						fileWriter.write(dcStats.toString());          
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					File jsonResponseObj = new File(destFileName);
					if(jsonResponseObj.exists()){
						screenShotFiles.add(destFileName);
					}

					screenShotFiles.addAll(hlScreenShotFiles);
					String screenShotZipFilePath = "/logfiles/"+scriptId+".zip";

					removeDuplicateValues(screenShotFiles);
					boolean isZipSuccessful = false;
					try {
						isZipSuccessful = Util.createZipFile(screenShotFiles,screenShotZipFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The highlight shots are taken back out after zipping, so the single-file
					// choice below cannot pick one.
					screenShotFiles.removeAll(hlScreenShotFiles);
					if(isZipSuccessful){
						screenShotfilePath = screenShotZipFilePath;
					}

					log.log(Level.SEVERE,monitorID+" zip is created "+isZipSuccessful+" screenShotfilePath=> "+screenShotfilePath);
				}
				// Picks one file when the status is 1 and either a normal run failed or trouble
				// screenshots are wanted without screenshot data collection. It takes the last
				// step screenshot when that is in the list, otherwise the last collected file.
				if (currentStatus == 1 && screenShotFiles.size()>0 && ((!availability && !isTestPlayBack) || (!isScreenShotDc && storeTroubleScreenShots))) {
					// Prefer the last step screenshot, otherwise the last collected file
					if(screenShotfilePath == null && screenShotFiles.indexOf(lastImageFileName) != -1) {
						screenShotfilePath = screenShotFiles.get(screenShotFiles.indexOf(lastImageFileName));
					}
					else if(screenShotfilePath == null) {
						screenShotfilePath = screenShotFiles.get(screenShotFiles.size()-1);
					}
					log.log(Level.SEVERE,monitorID+" getting the first file "+screenShotfilePath);
				}
				// For an available run that stored HTML after a content check failure, the HTML
				// goes to hr_<scriptId>.html and is reported as contentfilePath. Any chosen
				// screenshot file is then deleted.
				if(content != null && !content.isEmpty() && availability && currentStatus == 1 && storeHTML && !isScreenShotDc){
					String destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(content.toString());

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					response.put("contentfilePath", destFile);
					if(screenShotfilePath != null){
						File file = new File(screenShotfilePath);
						if(file.exists()){
							file.delete();
						}
					}
				}
				else if(!assertContent.isEmpty() && screenShotfilePath == null){
					log.log(Level.SEVERE,monitorID+" going to store the assertScheenshot ");
					String  destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(assertContent);

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					response.put("screenShotfilePath", destFile);
					response.put("assertKeyCheckFailed", true);

				}
				else if(!aassertContent.isEmpty() && screenShotfilePath == null){
					log.log(Level.SEVERE,monitorID+" going to store the assertScheenshot ");
					String  destFile = "/logfiles/hr_" + scriptId + ".html";
					FileWriter fileWriter = null;

					try
					{
						fileWriter=new FileWriter(destFile);
						fileWriter.write(aassertContent);

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					finally
					{
						if(fileWriter!=null)
						{
							try{
								fileWriter.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					response.put("screenShotfilePath", destFile);
					response.put("aassertKeyCheckFailed", true);

				}
				else if(screenShotfilePath != null){

					response.put("screenShotfilePath", screenShotfilePath);
				}
			} 
			else {
				// Without transactionResult, only the failure fields are reported, with step id 0
				// and an empty steps object.
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				response.put("errorVariables", errorVariablesObject);
				response.put("failedStepId", 0L);
				response.put("failedActionId", 0);
				response.put("failedURL", "");
				response.put("reason", reason);
				response.put("docinittime", dockerInitializedTime);
				response.put("dcsttime", dcStartTime);
				response.put("steps", new JSONObject());
			}
			if(jsErrors != null && !jsErrors.isEmpty()){
				response.put("jserr", jsErrors);
			}
			if(!url.isEmpty()){
				response.put("url", url);
			}
			createPropFile(response);
			return response;
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception while posting response "+e);
			e.printStackTrace();

		}
		finally
		{

			// Runs after the return value is built. For available runs and test playback it
			// deletes every collected file, highlight shots included. When a URL-check screenshot
			// exists, it spares the chosen upload file. Failed normal runs keep their files. The
			// zip itself is never in the list.
			if(availability || isTestPlayBack){
				screenShotFiles.addAll(hlScreenShotFiles);
				for (String fileName : screenShotFiles) {
					File file = new File(fileName);
					if(file.exists() && (urlCheckScreenShot==null || (urlCheckScreenShot!=null && !fileName.equals(screenShotfilePath))))
					{
						log.log(Level.SEVERE,monitorID+" Deleting file \"" + fileName + "\", Status - "+ file.delete());
					}
				}
				screenShotFiles.removeAll(hlScreenShotFiles);
			}
		}
		// Reached only when the try block threw, so the prop file records respAvailable=false.
		createPropFile(new HashMap());
		return null;
	}

	/**
	 * The names "mainwindow" and "content" switch straight to the main handle. Otherwise it waits
	 * for the window, then tries title, name and index in that order. Each success records a
	 * StepAction and the candidate on currentStep. While setFrameOrWindow is true, failures are
	 * not reported here, so selectFrameOrWindowInTestPlay can go on and try frames.
	 */
	public void selectWindowInTestPlay(String name, String title, String index) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		// Cleared on entry, so a success left over from an earlier call cannot hide this call's
		// outcome.
		setFrameOrWindowSuccess = false;
		try {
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
			// waitForWindow also fills windowIdentidentifiers, which the success branches below
			// store as the step's intelligent play candidates.
			if (!waitForWindow(name, title, index)) {
				// With id, css, xpath and link null, getFirstAvailableCandidate picks name, then
				// title, then index, for the failure record.
				Properties prop = getFirstAvailableCandidate(null, name, null, null, null, title, index);
				log.log(Level.SEVERE, monitorID + " Window " + prop.getProperty("identifier") + "=" + prop.getProperty("value") + " not present.");
				if (!setFrameOrWindow) {
					StepAction details = new StepAction("select_window_test_play", prop.getProperty("identifier"), prop.getProperty("value"));
					addToStep(details);
					currentStep.setCandidate(prop.getProperty("identifier") + "=" + prop.getProperty("value"));
					currentStep.setIntelligentPlayCandidates("");
					scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + prop.getProperty("identifier") + "=" + prop.getProperty("value")), this.driver);
				}
				log.log(Level.SEVERE, monitorID + " Window " + prop.getProperty("identifier") + "=" + prop.getProperty("value") + " not present.");
				return;
			}
			log.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
			// Filled here only when it is still empty. It normally holds the first window's handle
			// from browser creation.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle);
			}
			// Title matching is exact against all window titles that WebDriverBackedSelenium
			// reports.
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
				int counter = Integer.parseInt(index);
				// Walk to the handle at the 1-based index
				while (winHandlerIterator.hasNext()) {
					lastWin = winHandlerIterator.next();
					counter--;
					if (counter <= 0) {
						break;
					}
				}
				// Example: handles [h1,h2,h3] with index "2" stop at h2 with counter 0, so h2 is
				// selected. Index "5" ends the loop with counter 2, so nothing is selected and the
				// code falls through to the failure report. Index "0" stops at h1.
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
			// setFrameOrWindowSuccess is cleared when this method starts and in the catch below,
			// so a success from an earlier call does not suppress this failure report.
			if (!setFrameOrWindowSuccess && !setFrameOrWindow) {
				String idvalue = "";
				if (name != null && !name.isEmpty()) {
					idvalue = "name =" + name;
				} else if (title != null && !title.isEmpty()) {
					idvalue = "title =" + title;
				} else {
					idvalue = "index =" + index;
				}
				// Example: "name =foo" splits into "name " and "foo", so the identifier keeps its
				// trailing space. A value containing "=" keeps only the text before its own "=".
				// With name and title empty and index null, the text is "index =null".
				StepAction details = new StepAction("select_window_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
				addToStep(details);
				currentStep.setCandidate(idvalue);
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + idvalue), this.driver);
			}

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
			// The flag is cleared again, so the combined selection sees this attempt as failed and
			// moves on to frames.
			setFrameOrWindowSuccess = false;
			if (setFrameOrWindow) {
				scriptStatus.onException(e, this.driver);
			}

		}

	}

	/**
	 * Tries title, then index, then name, but never a window named "mainwindow" or "content".
	 * After closing it switches back to the main handle. There is no waitForWindow here, so the
	 * window must already exist. Unlike the select method, exceptions are always reported.
	 */
	public void closeWindowInTestPlay(String name, String title, String index) {
		if (!playOn) {
			return;
		}
		try {
			if (title != null && !title.isEmpty() && Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)) {
				currentStep.setCandidate("title=" + title);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates("");
				StepAction details = new StepAction("close_window_test_play", "title", title);
				addToStep(details);
				webDriverBackedSelenium.selectWindow("title=" + title);
				this.driver.close();
				this.driver.switchTo().window(mainWindowHandle);
				log.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
				return;
			}
			if (index != null && !index.isEmpty()) {
				Set<String> winHandlerSet = this.driver.getWindowHandles();
				Iterator<String> winHandlerIterator = winHandlerSet.iterator();
				String lastWin = null;
				int counter = Integer.parseInt(index);
				// Walk to the handle at the 1-based index
				while (winHandlerIterator.hasNext()) {
					lastWin = winHandlerIterator.next();
					counter--;
					if (counter <= 0) {
						break;
					}
				}
				// The same 1-based walk as selectWindowInTestPlay. An index beyond the handle
				// count closes nothing and moves on to the name check.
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
			// The names "mainwindow" and "content" also fall into the else branch and are reported
			// as windows that could not be located.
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
	 * Times the keyword wait as assertion time. A miss sets the text-present status to 2
	 * (continue) and records the step as the content-check failure. With storeHTML it also saves
	 * the page source plus any shadow content for the report.
	 */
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
	 * The keyword is a case-insensitive regular expression, matched against the page HTML plus the
	 * entered shadow roots and polled for up to 20 seconds. An invalid pattern throws inside
	 * apply, counts as no match, and the wait ends with false.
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
			until = wait.until(expectation);
		} catch (Throwable error) {
			log.log(Level.SEVERE, monitorID + " exception while getting the keyword to be present: " + Util.getStackTrace(error));
		}
		return until;
	}

	/**
	 * The title must equal the expected text exactly, case-sensitive. A mismatch marks the step
	 * unavailable with the title-assertion code and the URL, expected and found titles as error
	 * variables. It then calls shutDown, which ends playback and posts results.
	 */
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
			if (!currentTitle.equals(title)) {
				stepAction.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String,String> errorVariables = new HashMap<>();
				errorVariables.put("stepUrl",this.driver.getCurrentUrl());
				errorVariables.put("assert_title",title);
				errorVariables.put("title_found",currentTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, Constants.REALBROWSER_TITLE_ASSERTION_FAILED);
				log.log(Level.SEVERE, monitorID + " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - " + currentTitle);
				shutDown();
			}
			stepAction.end();
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while assertTitle of " + title + " is :::::: " + getExceptionMessage(e));
		}
	}

	/**
	 * continueOnFailure goes through Boolean.parseBoolean, so any value other than "true" stops
	 * playback when the check fails.
	 */
	public void assertTextPresent(String text, String continueOnFailure) {
		//if script is not active or user has stopped the execution of the script then do not parse the command
		if(!playOn){
			return;
		}
		assertText(text, true, Boolean.parseBoolean(continueOnFailure));
	}

	/**
	 * Same parsing as assertTextPresent: only "true" lets playback continue after a failed check.
	 */
	public void assertTextNotPresent(String text, String continueOnFailure) {
		//if script is not active or user has stopped the execution of the script then do not parse the command
		if(!playOn){
			return;
		}
		assertText(text, false, Boolean.parseBoolean(continueOnFailure));
	}

	/**
	 * Seconds that checkForStaleElementException keeps polling the frame element.
	 */
	private int staleElementTimeout = 8;

	/**
	 * Integer.parseInt throws NumberFormatException on a non-numeric value, and that reaches the
	 * caller.
	 */
	public void setSetElementTimeout(String staleElementTimeOut) {
		staleElementTimeout = Integer.parseInt(staleElementTimeOut);
	}
	//testing for stale element
	public boolean checkForStaleElementException(WebElement webElement) {
		// Polls for up to staleElementTimeout seconds until the element can be entered as a frame
		// and its source read. Success resets the context to the top-level document, so any
		// earlier frame selection is gone afterwards. A timeout returns false.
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
	
	/**
	 * -1 until the first beginStep. It is reset to 0 for each step and increases with each
	 * highlight screenshot, so file names stay unique within a step.
	 */
	private int stepHighLightScreenshotCount = -1;

	public void unImplemented() {

	}
		
	/**
	 * Reads the browser's Navigation Timing values. The first script call is outside the try, so
	 * its failure reaches the caller, and both callers catch it. All time spent, including the
	 * waterfall work, is added to cumulativeTimeForWaterFallChart.
	 */
	public void getNetworkPerformance()
	{
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object data = js.executeScript("return window.performance.timing;");
		Map<String, ? extends Object> networkMap = null;
		
		Long networkStartTime = System.currentTimeMillis();
		
		boolean ifWaterfallchartStored = false;
		try
		{
			if(data != null){			
				networkMap = (Map<String, ? extends Object>)data;
				long pagelt = -1l;
				Long loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				Long domainLookupStart = Long.parseLong(networkMap.get("domainLookupStart").toString());
				// Example: domainLookupStart 1000, domainLookupEnd 1020, requestStart 1030,
				// responseStart 1130 and loadEventEnd 2500 give dns 20, ntl 100 and pagelt 1500.
				// Negative differences become -1, for example while loadEventEnd is still 0 during
				// a load.
				pagelt = (loadEventEnd - domainLookupStart) > -1 ? (loadEventEnd - domainLookupStart)
						: -1l;
				long ntl = -1l;
				Long responseStart = Long
						.parseLong(networkMap.get("responseStart").toString());
				Long requestStart = Long.parseLong(networkMap.get("requestStart").toString());
				ntl = (responseStart - requestStart) > -1 ? (responseStart - requestStart) : -1l;

				long dnsLatency = -1l;
				Long domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd")
						.toString());
				dnsLatency = (domainLookupEnd - domainLookupStart) > -1 ? (domainLookupEnd - domainLookupStart)
						: -1l;
				if(pagelt > 600000) log.log(Level.SEVERE,monitorID+" page load time is greater than 600000 ms  "+pagelt+" Load Event End "+loadEventEnd+" Domain Lookup Start "+domainLookupStart);
				
				// An unchanged pagelt means no new page load happened since the previous call, so
				// the three-argument form is used. Otherwise the four-argument form passes true.
				if(previousLoadTime > -1 && previousLoadTime == pagelt){
					currentStep.setNetworkPerformance(ntl, dnsLatency, pagelt);
				}else{
					currentStep.setNetworkPerformance(ntl, dnsLatency, pagelt,Boolean.TRUE.booleanValue());	
				}
				previousLoadTime = pagelt;
			}	
			//storing the waterfall chart
			if(isScreenShotDc && isWFRRequired )
			{
				// The event is dispatched and localStorage "requestsArray" is read straight
				// afterwards, so only data written by then is stored for the step.
				Long actionStartTime = System.currentTimeMillis();
				getWaterFallChartData();
				Long actionEndTime = System.currentTimeMillis();
				Object waterFallChartData = js.executeScript("return localStorage.getItem(\"requestsArray\");");
				if(waterFallChartData !=null){
					ifWaterfallchartStored = RBMUtility.storeWaterFallChartData(waterFallChartData.toString(), "/logfiles/"+"wr_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".json", log,monitorID);	
				}
				if(ifWaterfallchartStored){
					currentStep.setWaterFallChart(ifWaterfallchartStored);
				}
				
				log.log(Level.SEVERE,monitorID+" time taken to perform action to get the data  "+(actionEndTime - actionStartTime)+" time taken to store the waterfall "+(System.currentTimeMillis()-actionStartTime));
				log.log(Level.SEVERE,monitorID+" waterfall chart for stepid => "+currentStep.getStepId()+" is stored "+ifWaterfallchartStored);
			}
			
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception notified while getting the network performance :  "+getExceptionMessage(e));			
		}
		cumulativeTimeForWaterFallChart = cumulativeTimeForWaterFallChart + (System.currentTimeMillis()-networkStartTime);
		log.log(Level.SEVERE,monitorID+" time taken to construct waterFall chart data  => "+ (System.currentTimeMillis() - networkStartTime) + " cumulative time to contruct data "+cumulativeTimeForWaterFallChart);
	}

	/**
	 * Dispatches a CustomEvent named TriggerEventToHandleProcess with eventToTriger
	 * 'getWaterFallChart' and empty domain and header fields. The caller reads the result from
	 * localStorage. It uses the raw webDriver, which is the same browser as driver.
	 */
	public void getWaterFallChartData() {
		try {
			log.log(Level.SEVERE, monitorID + "  going to get the waterfallchart data ");
			String dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('TriggerEventToHandleProcess', { detail : {"+"\teventToTriger : 'getWaterFallChart'," +
					"\tapmdomains: '', headerName: '', headerValue : '' }}))";

			((JavascriptExecutor) webDriver).executeScript(dispatchCustomEvent);
			log.log(Level.SEVERE, monitorID + "  CustomDomain Event for WaterFallChart data : intetiated ");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception while calling the getWaterfallChartData " + e);
		}
	}

	/**
	 * When false, most actions return at once without touching the browser.
	 *
	 * When false, every step returns at once without acting.
	 *
	 * While false, every action returns at once without recording a step.
	 */
	protected boolean playOn = true;

	
	/**
	 * Once set to false, every action that checks the flag returns at once.
	 */
	public void setPlayOn(boolean playOn) {
		this.playOn = playOn;
	}
	
	public boolean getPlayOn() {

		return this.playOn;
	}
	
	/**
	 * Appends the action to currentStep and makes it scriptStatus's current action. Retries and
	 * intelligent play later fetch it back through getCurrentAction. currentStep must exist, so
	 * beginStep has to come first, or this throws NullPointerException.
	 */
	public void addToStep(StepAction details) 
	{
		currentStep.addAction(details);
		scriptStatus.setCurrentAction(details);
	}

	/**
	 * Sleeps for the given milliseconds on the calling thread and adds them to cumulativeWaiTime,
	 * reported as "cwt". A non-numeric value throws at parseInt, is caught, and adds nothing to
	 * the total.
	 */
	public void pause(String timeOut) {
		if (!(this.playOn))
			return;
		try
		{
			log.log(Level.SEVERE,monitorID+" temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			int waitTime = Integer.parseInt(timeOut);
			Thread.sleep(waitTime);
			stepAction.end();
			cumulativeWaiTime = cumulativeWaiTime + waitTime;
			log.log(Level.SEVERE,monitorID+" pause - " + timeOut + " : Success " + " cumulativeTimeSofar "+cumulativeWaiTime);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	    
	/**
	 * Private monitor object, used only for the timed think-time wait in beginStep.
	 */
	class rbmLock{};
	
	private rbmLock lockObject = new rbmLock();
	
	/**
	 * -1 before the first step, so takeScreenShot does nothing until beginStep resets it to 0.
	 */
	private int stepScreenshotCount = -1;
	/**
	 * Total of numbered screenshots across all steps. It is only logged.
	 */
	private int overAllScreenShotCount = 0;
	
	/**
	 * Takes an extra numbered screenshot for the current step. The counter is raised before
	 * naming, so the first file of a step ends in _1.png. The name is added to the step's sequence
	 * even when capture failed. The return inside the try leaves before any time is counted.
	 */
	public void takeScreenShot() {
		long screesnhotStartTime = System.currentTimeMillis();
		File scrFile = null;
		try
		{
			if(!playOn) return ;
			
			if(stepScreenshotCount == -1) return ;
			stepScreenshotCount++;
			overAllScreenShotCount++;
			
			scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(
				"/logfiles/"
				+ "ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
			FileHandler.copy(scrFile, destFile);
			FileHandler.delete(scrFile);
			
			currentStep.addStepsScreenshot("/logfiles/"+"ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
			log.log(Level.SEVERE,monitorID+"  Screen shot saved for the steps in " + destFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception while taking the screenshot for the steps " + e);
		}
		currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+"_"+stepScreenshotCount+".png");
		long screenshotTIme = System.currentTimeMillis()-screesnhotStartTime;
		cumulativeScreenshtTime = cumulativeScreenshtTime + screenshotTIme;
		cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + screenshotTIme;
		 log.log(Level.SEVERE,monitorID+" In takeScreenshot time took to store the screenshot "+screenshotTIme+ "cumulative step screnshot time"+cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
	}
	
	/**
	 * Total milliseconds spent in getNetworkPerformance, reported as "wfct".
	 */
	private long cumulativeTimeForWaterFallChart = 0L;

	/**
	 * Set by postResults and walked by generateReport.
	 */
	ArrayList<TransactionStep> transactionResult = null;
	
	/**
	 * Waits out the remaining think time, then closes the previous step. In screenshot data
	 * collection that means a screenshot and page source, then the step URL and network timing,
	 * then end() and appending the step. Finally it opens the new TransactionStep, and in test
	 * playback takes its start screenshot. The think-time wait blocks the calling thread.
	 */
	public void beginStep(String stepId, String stepName, String capturedURL,String isSkipStep) {
		if (!(this.playOn))
			return;
		setLastActionTime();	
		stepScreenshotCount = 0;
		stepHighLightScreenshotCount = 0;
		this.isSkipStep = Boolean.parseBoolean(isSkipStep);
		long curTime = System.currentTimeMillis();
		long diff = curTime-thinkStartTime;
		// Example: thinkTime 5000 with the clock started 2000 ms ago gives waitTime 3000, so it
		// waits 3000 ms. After 6000 ms waitTime is -1000, so there is no wait. With thinkStartTime
		// -1 the difference is about the whole epoch time, so there is no wait either.
		long waitTime = thinkTime-diff;
		log.log(Level.SEVERE,monitorID+" isSkipStep for the step is "+this.isSkipStep+" overall step screenshot count is "+overAllScreenShotCount+" waitTIme for the step "+waitTime+" diffTime"+diff);	
		
		if ((waitTime < thinkTime) && (waitTime > 0)) {
			cumulativeThinkTime = cumulativeThinkTime + waitTime;
			try
			{
				log.log(Level.SEVERE,monitorID+" Waiting for thinkTime " + waitTime);
				// A timed wait on a private lock that nothing in this class notifies, so it acts
				// as a sleep of waitTime milliseconds.
				synchronized (lockObject) {
					lockObject.wait(waitTime);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		    
		}
		// Reset so that the first action of the new step starts a fresh think clock through
		// beginThinkTime.
		thinkStartTime = -1;
		pageLoadState = false;

		// For the first step the previous URL is the captured URL itself. Afterwards it is the
		// captured URL of the step being closed.
		String prevStepURL = capturedURL;
		if (currentStep != null)
		{
		    
			if (isScreenShotDc)
			{
				long screesnhotStartTime = System.currentTimeMillis();
				try
				{
					// The page source is read before the screenshot, so both show the page as it
					// was when the step closed.
					String pageSource = driver.getPageSource();
					File scrFile = ((TakesScreenshot) webDriver)
						.getScreenshotAs(OutputType.FILE);
					File destFile = new File("/logfiles/"+ 
						"ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
					FileHandler.copy(scrFile, destFile);
					FileHandler.delete(scrFile);
				    
					currentStep.setScreenShotPresence(true);
					log.log(Level.SEVERE,monitorID+"  Screen shot saved in " + destFile.getAbsolutePath());

					currentStep.setStepURL(driver.getCurrentUrl());
	
					String destFileName = "/logfiles/" + 
						"hr_"+currentStep.getStepId()+"_" +locId+"_"+collectionTime+ ".html";
					
					FileWriter fileWriter =  null;
					try
					{
						fileWriter = new FileWriter(destFileName);
						fileWriter.write(pageSource);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(fileWriter != null)
						{
							try
							{
								fileWriter.close();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					log.log(Level.SEVERE,monitorID+"  HTML file saved in 2 " + destFileName);
				}catch(WebDriverException e)
				{
					log.log(Level.SEVERE,monitorID+" Specialized exception " + e);
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
				long timeTakenforScreenshot = System.currentTimeMillis()-screesnhotStartTime;
				cumulativeScreenshtTime = cumulativeScreenshtTime+timeTakenforScreenshot;
				cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + timeTakenforScreenshot;
				// The per-step total also includes highlight and numbered screenshots. It is
				// stored on the step, then reset below for the next step.
				if(cumulativeStepScreenshtTime > 0){
					currentStep.setScreenshotTime(cumulativeStepScreenshtTime);
				}
				log.log(Level.SEVERE,monitorID+"  time took to store the screenshot "+timeTakenforScreenshot+ "cumulative step screenshot time"+cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
			}
			if (this.isSeleniumScript)
				currentStep.setStepURL(driver.getCurrentUrl());
			cumulativeStepScreenshtTime = 0;
			prevStepURL  = currentStep.getCapturedURL();
			try
			{
				getNetworkPerformance();
			}
			catch(Exception e)
			{
				log.log(Level.SEVERE,monitorID+"  handling the exception while getting the Network Status ");
			}

			currentStep.end();
			transationSteps.add(currentStep);
		}
		// stepId must be numeric, otherwise Long.parseLong throws NumberFormatException to the
		// caller after the previous step was already closed.
		currentStep = new TransactionStep(Long.parseLong(stepId), stepName,capturedURL,prevStepURL);
		stepNumber++;
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		scriptStatus.setCurrentStep(currentStep);
		log.log(Level.SEVERE,monitorID+"  new step started "+stepId);
		if(isTestPlayBack)
		{
			// In test playback, every step start is also captured into the monitor's folder.
			saveScreenShot();
		} 
		
	}
	
	/**
	 * this method is used to save a screenshot of the current step under the monitor's folder
	 */
	public void saveScreenShot()
	{
		try
		{
			log.log(Level.SEVERE,monitorID+" Taking screen shot for error scenario ");
			// The file goes into a subfolder named after the monitor, and mkdirs creates it on
			// first use. The name is added to the step's sequence even when capture failed.
			String fileName = monitorID+File.separator +"ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png";
			File scrFile = ((TakesScreenshot) webDriver)
				.getScreenshotAs(OutputType.FILE);
			File destFile = new File("/logfiles/"+File.separator
				+fileName);
			
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			log.log(Level.SEVERE,monitorID+" Screenshot stored in file "+destFile.getName());
			FileHandler.delete(scrFile); 
			currentStep.setScreenShotPresence(true);
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception occurred while taking screenshot"+getExceptionMessage(e));
		}
		currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
	}

	/**
	 * this method is used to log a greeting for the given name
	 * @param name String parameter which holds the name
	 */
	public void printMyName(String name)
	{
		log.log(Level.SEVERE," welcome to abc.com mr "+name);
	}
	
	/**
	 * this method is used to change the driver back to the main window
	 */
	public void selectMainWindows()
	{
		
		// Has no playOn check. It takes the current handle as the main one when none is known yet.
		log.log(Level.SEVERE,monitorID+" going to select main window");
		if(mainWindowHandle.equals(""))mainWindowHandle = this.driver.getWindowHandle();
		this.driver.switchTo().window(mainWindowHandle);
	}
	
	public boolean isScriptTimedout()
	{
		// Example: with playTimeOut 165000, this turns true once more than 165000 ms have passed
		// since setBrowser. Before setBrowser both values are 0, so any positive clock reading
		// returns true.
		long currentTime = System.currentTimeMillis();
		if(currentTime-playStartTime >playTimeOut)
		{
			return true;
			
		}
		return false;
	}
	
	
	/**
	 * this method is used to take screen shot via script and store it in a particular place
	 * @param filename String attribute which contains the path of the screenshot
	 */
	public void takeScreenshotViaJs(String filename)
	{
		
		try
		{
			// Sets two localStorage items through LocalStorageJS, presses ARROW_DOWN on the page
			// and then clears localStorage. The step is marked as having a screenshot without
			// checking for the file.
			ls.setItemInLocalStorageRBM("storeScreenshot", "true");
			ls.setItemInLocalStorageRBM("imagePath",filename);
			Actions act = new Actions(driver);
			act.sendKeys(Keys.ARROW_DOWN).perform();
			currentStep.setScreenShotPresence(true);
			currentStep.setStepURL(driver.getCurrentUrl());
			log.log(Level.SEVERE,monitorID+" Saving the screenshot taken by js "+filename);
			ls.clearLocalStorage();
			
		} catch (Exception e)
		{
			log.log(Level.SEVERE,monitorID+" Exception While taking ScreenShot Via Js "+e.getMessage());
		}
		
	}
	
	public void shutDownForceFully()
	{
		// Cancels the timer, then marks the current step unavailable with the page-load timeout
		// code, ends it and appends it. It neither posts results nor quits the browser, and playOn
		// keeps its value.
		try
		{
			log.log(Level.SEVERE,monitorID+"  Shut Down triggered forcefully");
			try
			{
				if(t!=null)t.cancel();
				// Cancels the checker only while its scheduled time still lies ahead. The timer
				// was already cancelled just above.
				if(stc!=null && stc.scheduledExecutionTime() > System.currentTimeMillis())
				{
					boolean status = stc.cancel();
					log.log(Level.SEVERE,monitorID+" ScriptTimeOut check cancel status "+status);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(currentStep != null)
			{
				currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
				HashMap<String,String> errorVariables = new HashMap<String,String>();
				errorVariables.put("stepUrl", currentStep.getStepUrl());
				currentStep.setErrorVariables(errorVariables);
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
				currentStep.end();
				transationSteps.add(currentStep);
				new Properties();  
			}		
		}catch(Exception e)
		{
			log.log(Level.SEVERE,monitorID+"  exception while sending the data forcefully ");
		}
		
	}


	
	
	public void removeFromStep(StepAction details) {
		currentStep.removeAction(details);
		
	}
	

	
	/**
	 * Returns a new empty map on every call.
	 */
	public HashMap getChromeExtData()
	{
		return new HashMap();
		
	}
	
	
	   /**
		* reads the driver's network log to find the response status or load failure of the current url
		* and reports an error page through the script status
		*/
	   public void verifyPageLoadStatus()
		{
		   // Builds three maps from the "driver" log: the first requestId of each URL (skipping
		   // data: URLs and the extension's own), status codes by requestId, and failure texts by
		   // requestId. The current URL is traced through them, and a known failure is turned into
		   // an exception for scriptStatus.
		   if (!playOn)
				return;
			
			HashMap<String, Object> requestMap = new HashMap<String, Object>();
			HashMap<String, Object> responsetMap = new HashMap<String, Object>();
			HashMap<String, Object> failedMap = new HashMap<String, Object>();		    
			try {
				for (LogEntry entry : this.driver.manage().logs().get("driver")) {
		    		
					if(entry.getMessage().contains("Network.requestWillBeSent")){
						// Each log message has text before its JSON payload, so parsing starts at
						// the first "{".
						JSONObject requestNode = new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));
						JSONObject requestHeaderNode = new JSONObject(requestNode.get("request").toString());
						String url = requestHeaderNode.optString("url");
						if(!url.isEmpty()){
							if(!url.startsWith("data") && !(url.contains("imipblklfkimipclcbpfopbamfdhnnbi"))){
								String requestId = requestNode.optString("requestId");
								// The first request for a URL wins. A later request to the same
								// URL keeps the original requestId.
								if(!requestMap.containsKey(url))
								requestMap.put(url, requestId);	        				
								}        			
							}	        		
						}
		        	
					else if (entry.getMessage().contains("Network.responseReceived")) {		        		
						JSONObject networkResponse = new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));		        		
						if(!networkResponse.optString("response").isEmpty()){			        		
							JSONObject responseNode =  new JSONObject(networkResponse.optString("response"));
							String url = responseNode.optString("url");
							if(!url.isEmpty()){
								if(!url.startsWith("data") && !(this.url.contains("imipblklfkimipclcbpfopbamfdhnnbi"))){	
									String requestID = networkResponse.optString("requestId");
									Integer statusCode = responseNode.optInt("status");	
									if(!requestID.isEmpty())
										responsetMap.put(requestID, statusCode);           			        				
									}        			
								}
							}
		        		
						}
					else if (entry.getMessage().contains("Network.loadingFailed")) {
						JSONObject networkLoadResponse =
								new JSONObject(entry.getMessage().toString().substring(entry.getMessage().toString().indexOf("{")));		      
						String requestId = networkLoadResponse.optString("requestId");
						String errorText = networkLoadResponse.optString("errorText");	        		
						// The failure text is stored even when requestId is empty, under the empty
						// key.
						failedMap.put(requestId, errorText);	        		
						}	        		
				}
			}catch(Exception e){
				log.log(Level.SEVERE, " exception while parsing the response ");
			}			    
			try
			{   		    	
				// Defaults to 200, so a current URL that is missing from the log produces no
				// error.
				int respCode = 200;
				String currentUrl =  webDriver.getCurrentUrl();
				String pageStatus = "";
				if(requestMap.containsKey(currentUrl)){
					String requestID =requestMap.get(currentUrl).toString();
					if(responsetMap.containsKey(requestID)){
						log.log(Level.SEVERE, monitorID+ "yes response code is there and response code is "+responsetMap.get(requestID));
						respCode = Integer.parseInt(responsetMap.get(requestID).toString());
					}else if(failedMap.containsKey(requestID)){
						log.log(Level.SEVERE, " yes failed map contains  and errorText is "+failedMap.get(requestID));
						 pageStatus = failedMap.get(requestID).toString();	    			 
					}	    		
				}    	    
				String domain = "";
				// A host is taken only for URLs containing "http". Otherwise the messages below
				// end with an empty domain.
				if(!currentUrl.equals("") && currentUrl.indexOf("http") !=-1){							
					URL u = new URL(currentUrl);			
					domain = u.getHost();
				}
				log.log(Level.SEVERE, " final response code is "+respCode+" failedMap is "+failedMap);
				Exception pageEx = null;
				// Codes 401, 404, 500, 400 and 503 get their own messages. Then come the
				// connection-refused text (case-insensitive) and the name-not-resolved text
				// (case-sensitive). Any other code above 400, such as 403 or 502, becomes
				// "Unreachable host". Codes up to 399 pass.
				if(respCode == 401)
				{
					pageEx = new Exception("Access is denied due to invalid credentials");
				}
				else if(respCode == 404)
				{
					pageEx = new Exception("Page not found");
				}
				else if(respCode == 500)
				{
					pageEx = new Exception("Internal Server Error");
				}
				else if(respCode == 400)
				{
					pageEx = new Exception("Bad Request");
				}
				else if(respCode == 503)
				{
					pageEx = new Exception("Service Unavailable");
				}
				else if(pageStatus.toLowerCase().contains("err_connection_refused"))
				{
					pageEx = new Exception("Unable to connect "+domain);
				}else if(pageStatus.contains("ERR_NAME_NOT_RESOLVED")){
					pageEx = new Exception("Unable to resolve "+domain);
				}
				else if(respCode >400)
				{
					pageEx = new Exception("Unreachable host "+domain);
				}
				if(pageEx == null) 
				{
					return;
				}
				log.log(Level.SEVERE,monitorID+" pageEx is not null going to throw exception ");
				this.scriptStatus.onException(pageEx,driver);
			}
			catch(Exception e)
			{
				log.log(Level.SEVERE,monitorID+" Exception notified while verifying page status - "+getExceptionMessage(e));
				e.printStackTrace();
			}
		}
	   
	   public void selectPopUp(String popUpId)
		{
			// Delegates to WebDriverBackedSelenium and reports any failure. No StepAction is
			// recorded.
			if(!playOn) return;
			
			try
			{
				webDriverBackedSelenium.selectPopUp(popUpId);
			}catch(Exception e)
			{
				log.log(Level.SEVERE,monitorID+" Exception notified while selectPopup of "+popUpId+" is - "+getExceptionMessage(e));
				scriptStatus.onException(e,driver);
			}
	  }

	/**
	 * The top of the stack is the shadow root that element lookups are scoped to. Content checks
	 * append the HTML from the whole stack to the page source.
	 *
	 * The top of the stack is the innermost shadow root. Element lookups search inside it, or in
	 * the whole document when the stack is empty.
	 */
	// Shadow roots currently entered; when not empty, element lookups go through the top one
	// shadow roots currently entered; elements are looked up inside the top one
	private Stack<WebElement> shadowStack = new Stack<WebElement>();

	/**
	 * To fetch a web element(shadowRoot) from the given webElement in the form
	 * of parameter
	 */
	public void setShadowroot(String[] identifiers, String[] values, String skipVisibility, String skipPresence) {
		// Clears the stack, then descends through each identifier and value pair. Each element is
		// looked up inside the root found by the previous pair, its shadowRoot is read through
		// JavaScript, and the root is pushed. The arrays must be the same length, or the exception
		// is caught and reported.
		if (!playOn) {
			return;
		}
		WebElement element, currShadowroot = null;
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
				// When presence fails and is not skipped, this level is skipped silently, and the
				// next pair is searched in the current top root.
				if (skipPresenceCheck || waitForElementPresence(by)) {
					if (!skipVisibilityCheck) {
						waitForElementVisibility(by);
					}
					element = shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
					// A shadow root that the page cannot reach through script, such as a closed
					// one, comes back null and is reported below. The loop then continues without
					// pushing.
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
		// Adds one level on top of the current stack without clearing it. Lookups start from the
		// current top root, or from the document when the stack is empty.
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
		// Popping an empty stack is only logged, so an unbalanced pop does not stop playback.
		try {
			log.log(Level.SEVERE, monitorID + "Entered into popShadowroot() method Current stack " + shadowStack + " Going to remove last element");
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
		// Called at the start of setShadowroot, so every full path starts again from the document.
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

	/**
	 * Appends a marker, then the innerHTML of each root from bottom to top, since Stack iterates
	 * in insertion order. A root that fails to read is skipped. An empty stack yields the marker
	 * alone.
	 */
	private static String getHTMLfromShadowStack(Stack<WebElement> shadowStack) {
		StringBuffer htmlContent = new StringBuffer();
		htmlContent.append("<!-- Shadow Content -->");
		for (WebElement stackItr : shadowStack) {
			try {
				htmlContent.append(stackItr.getAttribute("innerHTML"));
			} catch (Exception e) {
				log.log(Level.SEVERE, stackItr + " Exception while trying to innerHTML attribute from is ", e);
			}
		}
		return htmlContent.toString();
	}

	/**
	 * Set by assertLocation on a URL mismatch. foundUrlString and assertUrlString collect
	 * ";"-terminated lists across all mismatches of the run.
	 */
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
			// Only "true" in any case turns on partial matching.
			boolean isPartialCheck = Boolean.parseBoolean(partialCheck);
			StepAction stepAction = new StepAction("Assert Location", url);
			addToStep(stepAction);
			stepAction.start();
			// Trailing slashes are removed from both sides, so "x/" and "x" compare equal.
			String currentUrl = trailLastRepeatedCharacters(new StringBuffer(driver.getCurrentUrl()));
			url = trailLastRepeatedCharacters(new StringBuffer(url));
			log.log(Level.SEVERE, monitorID + " Location URL match for: " + url + ":Found :" + currentUrl);
			if ((isPartialCheck == false && !currentUrl.equals(url)) || currentUrl.contains(url) == false) {
				stepAction.end();
				urlCheckFailedStep = currentStep.getStepId();
				locationString = currentUrl;
				assertedString = url;
				foundUrlString = foundUrlString + currentUrl + ";";
				assertUrlString = assertUrlString + url + ";";
				// The screenshot is taken only when trouble screenshots are enabled. It reuses the
				// step screenshot name, so generateReport can find it.
				if (storeTroubleScreenShots) {
					File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
					File destFile = new File("/logfiles/ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
					FileHandler.copy(scrFile, destFile);
					FileHandler.delete(scrFile);
					currentStep.setScreenShotPresence(true);
					log.log(Level.SEVERE, monitorID + "Taking locationCheck screenshot");
				}
				// "false" or any value other than "true" records status 0 and ends playback.
				// "true" records status 2 and continues.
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
			// On any exception the implicit wait goes back to the full value, in case an earlier
			// call shortened it.
			setDriverMaxTimeOut();
			log.log(Level.SEVERE, monitorID + " Exception notified while assert_location " + url + " is :::::: " + getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
		}
	}

	public Boolean isElementWithContentAvailable(String identifier, String value, String content) {
		try {
			// True while the condition is being evaluated and false once it returns, on every
			// path.
			isErrorOccuredinIfCondition = true;
			final By by = getIdentifier(identifier, value);
			// The presence wait is scoped to the shadow root, but the element text below is read
			// from the top document through driver.
			boolean ifElementPresent = waitForElementPresence(by);
			if (ifElementPresent) {
				log.log(Level.SEVERE, monitorID + " isElementWithContentAvailable: The Element " + identifier + ":" + value + " is present ");
				String textFormTheElement = "";
				textFormTheElement = driver.findElement(by).getText();
				// content is a case-insensitive regular expression searched within the element's
				// visible text, so "total" matches "Grand Total: 5".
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
			// Searches the top document first. Only on a miss does it enter each iframe and frame
			// in turn.
			String content = this.webDriverBackedSelenium.getHtmlSource();
			List<WebElement> iframes = null;
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(string, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {

				status = true;
			}
			if (!status) {
				// Frame lookups use an implicit wait of frameTimeOut minus 5 seconds, so the
				// default 10 gives 5 seconds.
				setDriverTimeoutForFrame((frameTimeOut - 5));
				iframes = this.driver.findElements(By.xpath("//iframe"));
				iframes.addAll(this.driver.findElements(By.xpath("//frame")));
				log.log(Level.SEVERE, monitorID + " isContentAvailable: Content check in iframes:  " + iframes);
				for (WebElement webElement : iframes) {
					try {
						this.driver.switchTo().frame(webElement);
						String iframeContent = this.webDriverBackedSelenium.getHtmlSource();
						this.driver.switchTo().defaultContent();
						pattern = java.util.regex.Pattern.compile(string, Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(iframeContent);
						// Every frame is still visited after a match, since the loop does not
						// break. The result is true if any frame matched.
						if (matcher.find()) {
							status = true;
							isErrorOccuredinIfCondition = false;
						}
					} catch (Exception e) {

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
			// findElements can wait up to the implicit wait when nothing matches, so a missing
			// element costs that wait before false comes back.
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

	public void setPassword(String locatorType, String locator, String value,
			String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		setLastActionTime();

		beginThinkTime();

		StepAction action = null;

		try {

			// Outside intelligent play it records a new action. Inside, it reuses the current
			// action that startIntelligentPlay is replaying.
			if (!isIntelligentPlay) {
				
				String actionName	= isTestPlayBack ? "set_password_test_play" : "set_password";
				action = new StepAction(actionName, locatorType, locator,
						value);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
				
				// In screenshot data collection with script updating, the action is only recorded
				// here, and startIntelligentPlay performs it with a verified locator.
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, locator);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(locatorType, locator);
			action.setBy(by);
			
			// The value arrives encrypted and is decrypted with DES for each mode below.
			Encrypter encrypter = new Encrypter("DES", "DES_KEY_PLACEHOLDER");
			WebElement element = null;
			if (waitForElementPresence(by)) {

				// Default mode: clear the field, select all, type the decrypted value, then TAB to
				// leave the field.
				if (isSetPasswordByTypeKeys == false
						&& isSetPassWordByJS == false) {
					
					element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);

					waitForElementVisibility(by);
					takeHighlightScreenshot(element);
					
					element.clear();
					element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
					element.sendKeys(encrypter.decrypt(value));
					element.sendKeys(Keys.TAB);
					// The change event goes through WebDriverBackedSelenium, which searches the
					// top document, so it is fired only outside shadow roots. fireEvent adds its
					// own action, which then becomes scriptStatus's current action.
					if(shadowStack.isEmpty()) 
						fireEvent(locatorType,locator,"change",displayName);
					log.log(Level.SEVERE, monitorID + " setText by sendKeys - "
							+ locatorType + " - " + locator + " : Success");
				
				} else if (isSetPassWordByJS) {

					element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
					JavascriptExecutor jse = (JavascriptExecutor) webDriver;
					// the password is passed as a script argument, not spliced into the script text
					jse.executeScript("arguments[0]."
							+ "setAttribute('value', arguments[1])",
							element, encrypter.decrypt(value));

					log.log(Level.SEVERE,
							monitorID + " setPassWord By JS - " + locatorType
									+ " - " + locator + " : Success");

				} else {
					webDriverBackedSelenium
							.typeKeys(getLocator(locatorType, locator),
									encrypter.decrypt(value));
					log.log(Level.SEVERE, monitorID
							+ " using typeKeys for password field ");
					// Typing key by key applies to one password only. The flag is cleared here, so
					// later passwords use the default mode unless it is set again.
					isSetPasswordByTypeKeys = false;
				}

			} else {
				log.log(Level.SEVERE, monitorID
						+ "set password in ChromeDriver - failed ");
			}
			// "otpl" is the marker that element actions leave in previousAction.
			setPreviousAction("otpl");
		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while setPassword of " + locatorType
					+ "=" + locator + " is  :::::: " + getExceptionMessage(e));

			scriptStatus.onException(e, driver);

		}

	}

	public void selectItem(String locatorType, String locator, String selectBy,
			String selectValue, String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		// Unlike most element actions, this does not call setLastActionTime.
		beginThinkTime();
		
		StepAction action = null;

		try {
			
			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "select_item_test_play" : "select_item";
				// Saved before a possible hand-over, so intelligent play can repeat the same
				// choice.
				intelligentPlayItemType = selectBy;
				intelligentPlayItemValue = selectValue;
				action = new StepAction(actionName, locatorType, locator);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(action);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, locator);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
					
			By by = getIdentifier(locatorType, locator);
			action.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				
				element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				
				waitForElementVisibility(by);
				takeHighlightScreenshot(element);

				// "index" is 0-based as in Select.selectByIndex, "value" matches the option's
				// value attribute, and "text" matches its visible text. Any other selectBy does
				// nothing and reports nothing.
				if (selectBy.equals("index")) {

					int index = Integer.parseInt(selectValue);
					
					new Select(element).selectByIndex(index);

				}

				else if (selectBy.equals("value")) {

					new Select(element).selectByValue(selectValue);

				}

				else if (selectBy.equals("text")) {

					new Select(element).selectByVisibleText(selectValue);

				}
				
			} else {
				log.log(Level.SEVERE, monitorID
						+ "select Item in ChromeDriver - failed ");
			}
		}

		catch (Exception e) {
			log.log(Level.SEVERE, monitorID
					+ " Exception notified while selectItem of " + locatorType
					+ "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void clearSelection(String locatorType, String locator,
			String displayName) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction action = null;

		try {
			
			// A retry reuses the action recorded by the first attempt instead of adding another.
			if (!retryAction) {
				action = new StepAction("clear_selection", locatorType, locator);
				action.setDisplayName(displayName);
				this.addToStep(action);
			} else {
				retryAction = false;
				action = scriptStatus.getCurrentAction();
			}

			
			By by = getIdentifier(locatorType, locator);
			action.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {

				element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				
				waitForElementVisibility(by);

				// deselectAll works only on multi-select lists. A single-select makes Select
				// throw, and that is reported below.
				new Select(element).deselectAll();

			} else {
				log.log(Level.SEVERE, monitorID
						+ "clear selection in ChromeDriver - failed ");
			}

		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while clearSelection of "
					+ locatorType + "=" + locator + " is  :::::: "+ getExceptionMessage(e));

			scriptStatus.onException(e, driver);
			return;
		} finally {
			// finally runs even after the return in catch. If the current action asks for a retry,
			// the method calls itself with retryAction set, and recursion ends once no retry is
			// required.
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				clearSelection(locatorType, locator, displayName);
			}
		}

	}

	public void emergencyShutDown() {
		
		// Wraps shutDown so that any failure there is only printed.
		log.log(Level.SEVERE, monitorID+"  emergencyShutDown called.........");
		try {
			shutDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		
		if (!playOn) {
			return;
		}

		try {

			// Closes the current window only. If that fails, the whole playback is shut down.
			this.driver.close();

		} catch (Exception e) {
			e.printStackTrace();
			this.emergencyShutDown();
		}
	}

	public void doubleClickElement(String ltype, String value,
			String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}

		setLastActionTime();
		beginThinkTime();
		

		StepAction stepAction = null;

		try {

			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
				stepAction = new StepAction(actionName, ltype, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,ltype, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}

			
			By by = getIdentifier(ltype, value);
			stepAction.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				
				element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				
				waitForElementVisibility(by);
				takeHighlightScreenshot(element);

				// Uses the shared Actions built in initDriverObjects against the current driver.
				actions.doubleClick(element);
				actions.perform();
				
			} else {
				log.log(Level.SEVERE, monitorID
						+ "double click in ChromeDriver - failed ");
			}

			log.log(Level.SEVERE, monitorID + " doubleClickElement - " + ltype
					+ " - " + value + " : Success");
		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while doubleClick of " + ltype + "="
					+ value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void mouseOver(String ltype, String value, String displayName,
			String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}

		setLastActionTime();
		beginThinkTime();
		

		StepAction stepAction = null;

		try {
			
			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "mouse_over_test_play" : "mouseOver";
				stepAction = new StepAction(actionName, ltype, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,ltype, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}

			
			By by = getIdentifier(ltype, value);
			stepAction.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				
				element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				
				waitForElementVisibility(by);
				// build().perform() sends only the move to the element, since no other step is
				// queued at this point.
				actions.moveToElement(element).build().perform(); 

			} else {
				log.log(Level.SEVERE, monitorID
						+ "mouse over in ChromeDriver - failed ");
			}

			log.log(Level.SEVERE, monitorID + " mouseOver - " + ltype + " - "
					+ value + " : Success");

		}

		catch (Exception e) {
			// a failed mouse over does not fail the step
		}

	}

	public void showContextMenu(String ltype, String value,
			String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		beginThinkTime();
		

		StepAction stepAction = null;

		try {

			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
				stepAction = new StepAction(actionName, ltype, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,ltype, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			

			By by = getIdentifier(ltype, value);
			stepAction.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				
				element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				
				waitForElementVisibility(by);
				// Right-clicks through the shared Actions, and perform sends the queued click.
				actions.contextClick(element); 
				actions.perform();				

			} else {
				log
						.log(Level.SEVERE, monitorID
								+ "show context menu - failed ");
			}

			log.log(Level.SEVERE, monitorID + " showContextMenu - " + ltype
					+ " - " + value + " : Success");

		} catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while showContextMenu of " + ltype+ "=" + value + " is  :::::: " + getExceptionMessage(e));
			
			scriptStatus.onException(e, driver);
		}

	}

	public void checkElement(String locatorType, String value,
			String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {


			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "check_element_test_play" : "checkElement";
				stepAction = new StepAction(actionName, locatorType, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			// Turns the locator into the "type=value" form that WebDriverBackedSelenium expects,
			// so id "agree" becomes "id=agree". This path ignores the shadow stack.
			value = getLocator(locatorType, value);
			stepAction.setBy(getIdentifier(locatorType, value));
			
			// Checks through WebDriverBackedSelenium with no presence or visibility wait, so the
			// element must already be on the page.
			webDriverBackedSelenium.check(value);

			log.log(Level.SEVERE, monitorID + " "
					+ "checkElement locatorType  = " + value + " : Success");

		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while checkElement of " + locatorType+ "=" + value + " is  :::::: " + getExceptionMessage(e));
			
			scriptStatus.onException(e, driver);
		}

	}

	public void uncheckElement(String locatorType, String value,
			String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {
			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "uncheck_element_test_play" : "uncheckElement";
				stepAction = new StepAction(actionName, locatorType, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			value = getLocator(locatorType, value);
			stepAction.setBy(getIdentifier(locatorType, value));
			// Same locator conversion and the same lack of waiting as checkElement.
			webDriverBackedSelenium.uncheck(value);

			log.log(Level.SEVERE, monitorID + " " + "uncheckElement locatorType"
					+ "  = " + value + " : Success");
		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while unCheckElement of "
					+ locatorType + "=" + value + " is  "
					+ ":::::: " + getExceptionMessage(e));
			
			scriptStatus.onException(e, driver);
		}

	}

	public void focus(String locatorType, String value, String displayName,
			String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {
			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "focus_test_play" : "focus";
				stepAction = new StepAction(actionName, locatorType, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
					
			value = getLocator(locatorType, value);
			stepAction.setBy(getIdentifier(locatorType, value));
			// Focuses through WebDriverBackedSelenium, and only in the top document.
			webDriverBackedSelenium.focus(value);

			log.log(Level.SEVERE, monitorID + " focus locatorType  = " + value
					+ " : Success");
		}

		catch (Exception e) {
			
			log.log(Level.SEVERE, monitorID
					+ " Exception notified while focus of " + locatorType+ "=" + value +" is  :::::: " 
					+ getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	/**
	 * Set by the finally blocks of fireEvent and clearSelection just before they call themselves
	 * again. The retried call clears it and reuses the current action.
	 */
	private boolean retryAction = false;

	public void fireEvent(String locatorType, String value, String event,
			String displayName) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {

			// setText and setPassword call this with "change", so each of their changes adds a
			// separate "fireEvent" action to the step.
			if (!retryAction) {
				
				stepAction = new StepAction("fireEvent", locatorType, value,
						event);
				stepAction.setDisplayName(displayName);

				this.addToStep(stepAction);
			} else {
				retryAction = false;
				stepAction = scriptStatus.getCurrentAction();
			}
			
			stepAction.setBy(getIdentifier(locatorType, value));
			
			// WebDriverBackedSelenium fires the event on the element found by the "type=value"
			// locator in the top document.
			webDriverBackedSelenium.fireEvent(getLocator(locatorType, value),
					event);

			log.log(Level.SEVERE, monitorID + " " + "fireEvent locatorType"
					+ "  = " + value + ", event" + " = " + event + " : Success");

		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while fireEvent of " + event
					+ "with " + locatorType + "=" + value + " is  :::::: "
					+ getExceptionMessage(e));
			
			scriptStatus.onException(e, driver);
			return;

		}

		finally {

			// The retry runs even after a reported failure, because finally follows the return in
			// catch.
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				fireEvent(locatorType, value, event, displayName);
			}

		}

	}

	public void typeKeys(String locatorType, String locator, String values,
			String displayName, String intelligentPlayCandidates) {
		// Delegates with isUseType "false", so values go through WebDriverBackedSelenium.typeKeys
		// unless the element sits in a shadow root.
		this.typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
	}

	public void typeKeys(String locatorType, String locator, String values,
			String displayName, String intelligentPlayCandidates, String isUseType) {

		if (!playOn) {
			return;
		}

		boolean isUseTypeCheck=false;
		// An empty isUseType keeps false, and a null one throws NullPointerException to the
		// caller.
		if(!isUseType.equals("")) {
			isUseTypeCheck = Boolean.parseBoolean(isUseType);
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {

			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "type_keys_test_play" : "typeKeys";
				stepAction = new StepAction(actionName, locatorType, locator, values);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				this.addToStep(stepAction);
				
				if (this.updateScriptInScreenShotDc && this.isScreenShotDc) {
					this.startIntelligentPlay(actionName,locatorType, locator);
					return;
				}
			} else {
					stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(locatorType, locator);
			stepAction.setBy(by);
			// There is no explicit presence wait. findElement relies on the implicit wait, and a
			// missing element throws into the catch below.
			WebElement element = shadowStack.isEmpty() ? driver
					.findElement(by) : shadowStack.peek().findElement(by);

			if (!checkFileType(element)) {
				takeHighlightScreenshot(element);

				// Special tokens stand for single keys: "VK_ENTER" is RETURN, "${KEY_ENTER}" is
				// ENTER, "${KEY_DOWN}" is DOWN and "${TAB}" is TAB. Any other text is typed.
				if (values.equals("VK_ENTER")) {
					element.sendKeys(Keys.RETURN);
				} else if (values.equals("${KEY_ENTER}")) {
					element.sendKeys(Keys.ENTER);
				} else if (values.equals("${KEY_DOWN}")) {
					element.sendKeys(Keys.DOWN);
				} else if (values.equals("${TAB}")) {
					element.sendKeys(Keys.TAB);
				} else if (!shadowStack.isEmpty()) {
					element.clear();
					element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
					element.sendKeys(values);
					log
					.log(
							Level.SEVERE,
							monitorID
									+ " similar actions to sendkeys without TAB key since webDriverBackedSelenium is not available for shadow root ");
				}				
				else if (isUseTypeCheck) {
					// type replaces the field's value, while typeKeys below sends key events one
					// character at a time.
					webDriverBackedSelenium
							.type(getLocator(locatorType, locator), values);
					log.log(Level.SEVERE, monitorID
							+ " using type of webdriverbackedSelenium ");
				} else {
					webDriverBackedSelenium.typeKeys(getLocator(locatorType, locator), values);
					log.log(Level.SEVERE, monitorID + " using typeKeys of webdriverbackedSelenium ");
				}

				log.log(Level.SEVERE, monitorID + " " + "typeKeys locatorType"
						+ "  = " + locator + ", Values" + " = " + values
						+ " : Success");

				// Once marked successful, a later exception is logged but not reported to
				// scriptStatus.
				stepAction.setCurrentActionStatus(true);

			} else {
				log.log(Level.SEVERE, monitorID + " typeKeys locatorType  = "
						+ locator + ", Values = " + values
						+ " : its file type so cant enter the value");
			}
			setPreviousAction("otpl");

		}

		catch (Exception e) {

			log.log(Level.SEVERE, monitorID
					+ " Exception notified while typeKeys of " + locatorType+ "=" + locator + " is  :::::: " + getExceptionMessage(e));
			
			if (!stepAction.isCurrentActionSuccess) {
				scriptStatus.onException(e, driver);
			}
		}

	}

	/**
	 * Filled by WindowExpectation on each poll, for example "#SEP#title=Home#SEP#index=2#SEP#".
	 * Successful window selections copy it to the step as candidates.
	 */
	private String windowIdentidentifiers = "";
	
	/**
	 * Static, so every driver instance in the JVM shares the same absolute frame locations.
	 *
	 * Static, so recorded absolute frame paths are shared by every driver instance in the JVM.
	 *
	 * This list is static, so every instance of this class shares one pending list.
	 * setFrameAbsLocation fills it and getFrameElementOnAbsPath empties it.
	 */
	static List frameAbsLocation = new LinkedList();

	public void setFrameAbsLocation(String frameLocation) {
		try {
			// Example: "//iframe[1]#XPATH#//div/iframe" becomes two xpaths. The shared static list
			// is replaced. A null input is logged and leaves the previous list in place.
			frameAbsLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "  exception while setting the frame absolute location " + e.getMessage());
		}
	}

	public List<WebElement> getFrameElementOnAbsPath() {
		List<WebElement> iframes = new ArrayList<WebElement>();
		try {
			// Collects every match of each non-empty xpath. The list is cleared afterwards, even
			// on failure, so the xpaths serve one frame selection only.
			for (int i = 0; i < frameAbsLocation.size(); i++) {
				if (!frameAbsLocation.get(i).toString().isEmpty())
					iframes.addAll(driver.findElements(By.xpath(frameAbsLocation.get(i).toString())));
			}
			frameAbsLocation.clear();
		} catch (Exception e) {
			frameAbsLocation.clear();
			log.log(Level.SEVERE, monitorID + " exception while getting the webelement for abs frame xpath" + e.getMessage());
		}
		return iframes;
	}

	public void selectFrameInTestPlay(String id, String name, String src, String index) {
		if (!playOn) return;
		setLastActionTime();
		log.log(Level.SEVERE, monitorID + " is index available for the frame, check frame index " + index);
		StepAction action = null;
		try {
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			// Frame lookups use the frame wait while candidates are gathered. The full implicit
			// wait is restored before reporting below.
			setDriverTimeoutForFrame(frameTimeOut);
			// Candidates are all iframe and frame elements of the current context, plus matches of
			// any pending absolute xpaths.
			List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
			iframes.addAll(driver.findElements(By.xpath("//frame")));
			if (!frameAbsLocation.isEmpty()) {
				iframes.addAll(getFrameElementOnAbsPath());
			}
			boolean frameSelected = false;
			// A frame matches exactly, or by similarity score when dynamic frame matching is on
			if (id != null && !id.isEmpty() && !frameSelected) {
				log.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
				for (WebElement iframe : iframes) {
					String iframeId = iframe.getAttribute("id");
					log.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId);
					// With dynamic matching on, a frame without an id passes null to
					// getMatchedDyanmicFrame. That throws inside it, is caught, and gives 0, so
					// the frame never matches.
					if ((iframeId != null && iframeId.equals(id)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(iframeId,id) >= dynamicFrameCriteria)) {
						action = new StepAction("set_frame_test_play", "id", id);
						addToStep(action);
						setFrameOrWindowSuccess = true;
						currentStep.setCandidate("id=" + id);
						currentStep.setFWCandidate("frame");
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(iframe);
						log.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
						break;
					}
				}
			}
			if (!frameSelected && name != null && !name.isEmpty()) {
				log.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
				for (WebElement iframe : iframes) {
					String frameName = iframe.getAttribute("name");
					log.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + frameName);
					if ((frameName != null && frameName.equals(name)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameName,name) >= dynamicFrameCriteria)) {
						action = new StepAction("set_frame_test_play", "name", name);
						addToStep(action);
						setFrameOrWindowSuccess = true;
						currentStep.setCandidate("name=" + name);
						currentStep.setFWCandidate("frame");
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(iframe);
						log.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
						break;
					}
				}
			}
			if (!frameSelected && src != null && !src.isEmpty()) {
				log.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
				for (WebElement iframe : iframes) {
					String frameSource = iframe.getAttribute("src");
					log.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + frameSource);
					// src matches by suffix, so "b.html" matches a frame whose src is "/a/b.html".
					if ((frameSource != null && frameSource.endsWith(src)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource,src) >= dynamicFrameCriteria)) {
						action = new StepAction("set_frame_test_play", "src", src);
						addToStep(action);
						setFrameOrWindowSuccess = true;
						currentStep.setCandidate("src=" + src);
						currentStep.setFWCandidate("frame");
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(iframe);
						log.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
						break;
					}
				}
			}
			if (!frameSelected && iframes != null && index != null && !index.isEmpty()) {
				// A non-numeric index throws NumberFormatException here and lands in the catch
				// block below.
				int frameIndex = Integer.parseInt(index);
				action = new StepAction("set_frame_test_play", "index", index);
				// The index is checked against the collected list, but switchTo().frame(int) uses
				// the browser's own 0-based frame index. Example: with 3 collected frames, "2"
				// selects frame 2 and "3" fails.
				if (iframes != null && iframes.size() > frameIndex) {
					log.log(Level.SEVERE, monitorID + " choosing iframe with the index no " + frameIndex);
					setFrameOrWindowSuccess = true;
					addToStep(action);
					currentStep.setCandidate("index=" + index);
					currentStep.setFWCandidate("frame");
					currentStep.setIntelligentPlayCandidates("");
					frameSelected = true;
					driver.switchTo().frame(frameIndex);
					log.log(Level.SEVERE, monitorID + " Setting by index= " + frameIndex + " Frame Success");
				} else {
					addToStep(action);
					log.log(Level.SEVERE, monitorID + " index is not available " + frameIndex);
				}
			}
			setDriverMaxTimeOut();
			if (!frameSelected && !setFrameOrWindow) {
				// The failure text prefers name, then id, then src, then index, which differs from
				// the search order that starts with id.
				String idvalue = (name != null && !name.isEmpty()) ? "name =" + name : (id != null && !id.isEmpty()) ? "id =" + id : (src != null && !src.isEmpty()) ? "src =" + src : "index =" + index;
				action = new StepAction("select_frame_test_play", idvalue.split("=")[0], idvalue.split("=")[1]);
				addToStep(action);
				currentStep.setCandidate(idvalue);
				scriptStatus.onException(new NoSuchFrameException("Unable to locate frame " + idvalue), driver);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
			if (!setFrameOrWindow) {
				scriptStatus.onException(e, driver);
			}
		}
	}

	public void selectWindowWithoutWaiting(String identifier, String value) {
		try {
			// There is no wait. The "identifier=value" pair is passed to WebDriverBackedSelenium
			// as a window locator, and any failure is reported as a missing window.
			StepAction action = new StepAction("select_window", identifier, value);
			addToStep(action);
			Set<String> windowHandles = driver.getWindowHandles();
			log.log(Level.SEVERE, monitorID + " goint to select window here =" + identifier + " ==- " + value + " getting Window Handles here " + windowHandles);
			webDriverBackedSelenium.selectWindow(identifier + "=" + value);
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception while selecting the frame without waiting");
			scriptStatus.onException(new NoSuchWindowException("Unable to locate window  " + identifier + " =" + value), driver);
		}
	}

	/**
	 * This flag is true while a combined frame-or-window selection runs. While it is true,
	 * selectFrameInTestPlay does not report its own failures.
	 */
	public Boolean setFrameOrWindow = false;
	/**
	 * Set by whichever window or frame selection succeeds. selectFrameOrWindowInTestPlay reads it
	 * between attempts and clears it in finally.
	 */
	Boolean setFrameOrWindowSuccess = false;

	public void selectFrameOrWindowInTestPlay(String id, String name, String title, String index, String src, String frameWindowIdentifier) {
		setFrameOrWindow = true;
		String identifier = "", value = "";
		// The identifier used in the failure report is chosen from id, then name, src, title and
		// index. Each argument except index must be non-null, or trim throws before any attempt is
		// made.
		if (!id.trim().isEmpty()) {
			identifier = "id";
			value = id;
		} else if (!name.trim().isEmpty()) {
			identifier = "name";
			value = name;
		} else if (!src.trim().isEmpty()) {
			identifier = "src";
			value = src;
		} else if (!title.trim().isEmpty()) {
			identifier = "title";
			value = title;
		} else {
			identifier = "index";
			value = index;
		}
		String frameWindowIdentifier_local = frameWindowIdentifier;
		// Try the requested kind first, then the other kind
		for (int count = 0; count < 2; count++) {
			if (setFrameOrWindowSuccess) {
				break;
			}
			log.log(Level.SEVERE, monitorID + " goint to select  " + frameWindowIdentifier_local + " count is " + count + " and identifier is " + identifier + "==> " + value);
			// matches("window") needs the whole string to equal "window". Example: "window" tries
			// a window first and then a frame, while "frame" tries a frame first and then a
			// window.
			if (frameWindowIdentifier_local.matches("window")) {
				frameWindowIdentifier_local = "frame";
				selectWindowInTestPlay(name, title, index);
			} else {
				frameWindowIdentifier_local = "window";
				selectFrameInTestPlay(id, name, src, index);
			}
		}
		try {
			if (!setFrameOrWindowSuccess) {
				log.log(Level.SEVERE, monitorID + " none of the frame or window presnet, going to throw exception with identifier " + identifier + "==> " + value);
				// The recorded action is "select_window_test_play" or "select_frame_test_play",
				// named after the requested kind.
				StepAction action = new StepAction("select_" + frameWindowIdentifier + "_test_play", identifier, value);
				addToStep(action);
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate(frameWindowIdentifier);
				if (frameWindowIdentifier.equals("window")) {
					scriptStatus.onException(new NoSuchWindowException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
				} else {
					scriptStatus.onException(new NoSuchFrameException("Unable to locate " + frameWindowIdentifier + " " + identifier + " =" + value), driver);
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "  exception while reporting the exception to sccript status  " + e.getMessage());
		}finally{
			// Both flags are reset even on failure, so the next combined selection starts at
			// false and later standalone selections report their own failures.
			setFrameOrWindowSuccess = false;
			setFrameOrWindow = false;
		}
	}

	public void selectFrameBySrc(String frameSrc) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		try {
			log.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frameSrc);

			StepAction action = new StepAction("select_frame", "src", frameSrc);
			addToStep(action);

			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}

			List<WebElement> iframes = null;
			// Frame tags are gathered only when the HTML contains "iframe" or "<frame",
			// case-insensitive. Without them and without absolute xpaths the list stays null, and
			// the loop throws into the catch below.
			if (isIframePresent("iframe")) {
				iframes = driver.findElements(By.xpath("//iframe"));

			}
			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}
			if (!frameAbsLocation.isEmpty()) {
				log.log(Level.SEVERE, monitorID + "going to add absolute frame xpath in selectframe by src ");
				iframes.addAll(getFrameElementOnAbsPath());
			}
			for (WebElement iframe : iframes) {
				String frameSource = iframe.getAttribute("src");
				// Frames without a src are skipped before any comparison.
				if (frameSource == null || frameSource.trim().isEmpty()) {
					continue;
				}
				if (frameSource.endsWith(frameSrc)
						|| isDynamicFrameIsOn && getMatchedDyanmicFrame(frameSource, frameSrc) >= dynamicFrameCriteria) {
					driver.switchTo().frame(iframe);
					log.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
					return;
				}

			}

		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is " + ex + " :::::: " + ex.getMessage());
			// An exception without a message is reported with a fixed "unable to locate frame"
			// text instead.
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
			// From the main window it closes the last handle in iteration order, provided that
			// handle is not the main one. Example: handles [main,a,b] close b. With only main
			// open, nothing is closed.
			if (current_handle.equals(mainWindowHandle)) {

				// closes the last opened window that is not the main one
				Set<String> handleSet = driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				String handle;
				while (it.hasNext()) {

					handle = it.next();
					if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
						driver.switchTo().window(handle);
						log.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());

						currentStep.setCandidate("title=" + driver.getTitle());
						currentStep.setFWCandidate("");
						currentStep.setIntelligentPlayCandidates("");

						driver.close();

						break;
					}
				}
			} else {
				// Away from the main window, the current window itself is closed.
				log.log(Level.SEVERE, monitorID + " Closing window with title -->  " + driver.getTitle());
				currentStep.setCandidate("title=" + driver.getTitle());
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates("");

				driver.close();
			}
			// Always returns to the main window afterwards, whichever branch ran.
			driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());

			scriptStatus.onException(ex, driver);
		}
	}

	// Splits the string on spaces outside double quotes; \" keeps a literal quote.
	private static ArrayList<String> getStrings(String string) {
		// Example: foo "bar baz" qux gives ["foo", "bar baz", "qux"]. An opening quote flushes the
		// pending word, a space outside quotes flushes it, and the closing quote only flips the
		// state. A backslash followed by any other character is kept as is.
		char[] arr = string.toCharArray();

		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList();
		char tempchar;
		for (int k = 0; k < arr.length; k++) {

			char c = arr[k];
			if (c == '\\' && k + 1 < arr.length) {
				tempchar = arr[(k + 1)];
               
				if (tempchar == '"') {
					temp = temp + String.valueOf(tempchar);
					k++;
					continue;
				}
			}
			if (c != '"' && c != ' ') {
				temp = temp + String.valueOf(c);
			}
           
			if (c == '"') {
				if (opendoublequotes) {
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
              
				// Spaces are appended even after a flush, and the following trim removes them
				// again.
				temp = temp + String.valueOf(c);
			}
		}
       
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link, String title, String index) {
		try {
			Properties firstAvailableCandidate = new Properties();
			// Priority is id, name, css, link, title, index, then the first non-blank "#XPATH#"
			// part. With everything blank the Properties stays empty, so callers build
			// "null=null".
			if (id != null && id.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "id");
				firstAvailableCandidate.put("value", id);
				return firstAvailableCandidate;
			} else if (name != null && name.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "name");
				firstAvailableCandidate.put("value", name);
				return firstAvailableCandidate;
			} else if (css != null && css.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "css");
				firstAvailableCandidate.put("value", css);
				return firstAvailableCandidate;
			} else if (link != null && link.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "linktext");
				firstAvailableCandidate.put("value", link);
				return firstAvailableCandidate;
			} else if (title != null && title.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "title");
				firstAvailableCandidate.put("value", title);
				return firstAvailableCandidate;
			} else if (index != null && index.trim().length() > 0) {

				firstAvailableCandidate.put("identifier", "index");
				firstAvailableCandidate.put("value", index);
				return firstAvailableCandidate;
			} else if (xpath != null && xpath.trim().length() > 0) {
				String[] xpaths = xpath.split("#XPATH#");
				for (String availableXpath : xpaths) {
					if (availableXpath.trim().length() > 0) {

						firstAvailableCandidate.put("identifier", "xpath");
						firstAvailableCandidate.put("value", availableXpath);
						return firstAvailableCandidate;
					}
				}

			}
			return firstAvailableCandidate;

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
			log.log(Level.SEVERE, Util.getStackTrace(e));
		}

		return null;
	}

	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {

		StepAction action = null;
		// Records an action without performing it. The *InTestPlay methods use it to log a failed
		// lookup.
		action = new StepAction(actionName, identifier, value);
		action.setDisplayName(displayName);
		addToStep(action);
	}

	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link, String title, String index) {

		// Example: id "a" and css "b" give "#SEP#id=a#SEP#css=b#SEP#". The order is id, name,
		// link, css, xpath, title, index. All-empty input returns "#SEP#", and xpath is appended
		// with its "#XPATH#" separators intact.
		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
		try {

			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id").append("=").append(id).append("#SEP#");

			}
			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name").append("=").append(name).append("#SEP#");
			}
			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext").append("=").append(link).append("#SEP#");
			}
			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css").append("=").append(css).append("#SEP#");
			}
			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath").append("=").append(xpath).append("#SEP#");
			}
			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title").append("=").append(title).append("#SEP#");
			}
			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index").append("=").append(index).append("#SEP#");
			}

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
			log.log(Level.SEVERE, Util.getStackTrace(e));
		}

		return intelligentPlayCandidates.toString();
	}

	public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		try {

			Properties candidateProps = null;
			// Selenium scripts take the first non-empty locator without checking the page. Other
			// scripts use findValidCandidate, which needs an element that is present and visible.
			if(isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				// The candidate and its alternatives are recorded on the step before the action
				// runs, so a failure there still shows which locator was used.
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// clickElement records its own action, named click_element_test_play because
				// isTestPlayBack is set.
				clickElement(identifier, value, displayName, "");
			} else {
				// No locator resolved, so the first non-blank one is recorded as failed and
				// reported as a missing element.
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}
    
	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				doubleClickElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("double_click", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}
	/**
	 * Last sequence number given to mouseOverInTestPlay. It is stored only.
	 */
	public int moverseqno = 0;
	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		moverseqno = seqNo;
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// A mouse over that fails is swallowed inside mouseOver, so this path reports only
				// failures to find a locator.
				mouseOver(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		} finally {
			removeFromStep(action);
		}

	}

	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				showContextMenu(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("context_menu", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}

	public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// Acts through WebDriverBackedSelenium.check once a locator is chosen.
				checkElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("check_element", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}

	public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		StepAction action = null;
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// The not-found branch below reports the failure without recording an action
				// first.
				uncheckElement(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				log.log(Level.SEVERE, monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}

	public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		if (!playOn) {
			return;
		}
		try {

			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("focus", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				focus(identifier, value, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				log.log(Level.SEVERE, monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);

			}

		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}

	}

	/**
	 * Polled by waitForWindow. Succeeds when the title is among the window titles, otherwise the
	 * name among the names, otherwise the index condition. It also rebuilds windowIdentidentifiers
	 * on every poll.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean> {
		private String name;
		private String title;
		private int index = -1;
		private WebDriverBackedSelenium webDriverBackedSelenium;
		
		public WindowExpectation(String name, String title, String index, WebDriverBackedSelenium webDriverBackedSelenium) {
			this.name = name;
			this.title = title;
			// A non-numeric index throws NumberFormatException here. That happens inside
			// waitForWindow's try, so the wait returns false.
			if(index != null && !index.isEmpty())
			this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}
		
		@Override
		public Boolean apply(WebDriver driver) {
			boolean windowAvailable = false;
			windowIdentidentifiers="";
			try{
				List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
				List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());
				
				if(title!=null && !title.isEmpty() && (windowTitles.contains(title))) {
					log.log(Level.SEVERE, monitorID+" Wait for window with title = " + title + " - Success");
					windowIdentidentifiers="#SEP#title="+title;
					windowAvailable = true;
				}
				if(!windowAvailable && name!=null && !name.isEmpty() && (windowNames.contains(name))) {
					log.log(Level.SEVERE, monitorID+" Wait for window with name = " + name + " - Success");
					windowIdentidentifiers=windowIdentidentifiers+"#SEP#name="+name;
					windowAvailable = true;
				}
				// Evaluated as index >= 0 && ((!windowAvailable && names.size() >= index) ||
				// titles.size() >= index). Example: index 2 with two open windows passes on the
				// title count, even after a title already matched, so "index=2" is appended too.
				if(index >= 0 && ((!windowAvailable) && windowNames.size() >= index || windowTitles.size() >= index)) {
					log.log(Level.SEVERE, monitorID+" Wait for window with index = " + index + " - Success");
					windowIdentidentifiers=windowIdentidentifiers+"#SEP#index="+index;
					windowAvailable = true;
				}
				// The closing "#SEP#" is added only when something matched.
				if(!windowIdentidentifiers.isEmpty()){
					log.log(Level.SEVERE, monitorID+" window identifiers are  = " + windowIdentidentifiers);
					windowIdentidentifiers=windowIdentidentifiers+"#SEP#";
				}
			}catch(Exception e){
				log.log(Level.SEVERE, monitorID+" Exception while waiting for windows - " + e + "\n" + Util.getStackTrace(e));
			}
			return windowAvailable;
		}
	}
	
	public boolean waitForWindow(String name, String title, String index) {
		try {
			// Polls for up to windowLoadTimeout seconds (default 10). Timeouts and every other
			// error return false.
			WebDriverWait wait = new WebDriverWait(webDriver, windowLoadTimeout);
			return wait.until(new WindowExpectation(name, title, index, webDriverBackedSelenium));
		} catch (Throwable error) {
			log.log(Level.SEVERE, monitorID+" Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Failed");
			return false;
		}
	}
	
	public void selectWindowByName(String name) {
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try {	
			StepAction action = new StepAction("select_window", "name", name);
			
			addToStep(action);
			// These two names mean the main window and switch to it without waiting.
			if(name.equals("mainwindow") || name.equals("content") ) {
				driver.switchTo().window(mainWindowHandle);
				log.log(Level.SEVERE, monitorID+" Select Window with name=" + name + " - Success");
				return;
			} 
			
			if (!waitForWindow(name, null, null)) {
				log.log(Level.SEVERE, monitorID+" Window name=" + name + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), driver);
				return;
			}
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
			// The wait has already confirmed the name, so WebDriverBackedSelenium selects it by
			// "name=" locator.
			webDriverBackedSelenium.selectWindow("name=" + name);
			log.log(Level.SEVERE, monitorID+" Select Window with name=" + name + " - Success");
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectWindow with name="+name+" is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}
	
	public void selectWindowByTitle(String title) {
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try {
			StepAction action = new StepAction("select_window", "title", title);
			addToStep(action);
			
			if (!waitForWindow(null, title, null)) {
				log.log(Level.SEVERE, monitorID+" Window title=" + title + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title=" + title), driver);
				return;
			}
			
			webDriverBackedSelenium.selectWindow("title=" + title);
			log.log(Level.SEVERE, monitorID+" Select Window with title=" + title + " - Success");
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectWindow with title "+title+" is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}
	
	public void selectWindowByIndex(String index) {
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try {
			StepAction action = new StepAction("select_window", "index", index);
			addToStep(action);
			
			if (!waitForWindow(null, null, index)) {
				log.log(Level.SEVERE, monitorID+" Window index=" + index + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index=" + index), driver);
				return;
			}
			
			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			int counter = Integer.parseInt(index);
			// Index is 1-based; an index below 1 selects the first window
			while(it.hasNext()) {
				String handle = it.next();
				log.log(Level.SEVERE, monitorID+"Handle : " + handle);
				if(--counter <= 0) {
					driver.switchTo().window(handle);
					log.log(Level.SEVERE, monitorID+" Select Window with index=" + index + " - Success");
					return;
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectWindow with index="+index+" is " + ex + " :::::: " + ex.getMessage());
			// The context returns to the main window before the failure is reported.
			driver.switchTo().window(mainWindowHandle);
			scriptStatus.onException(ex, driver);
		}
	}
	
	public void closeWindowByName(String name) {
		if(!playOn)
			return;
		
		beginThinkTime();
		
		try {	
			StepAction action = new StepAction("close_window", "name", name);
			
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
			// The main window is never closed by name, and the call returns without reporting.
			if(name.equals("mainwindow") || name.equals("content")) {
				return;
			}
			
			if (waitForWindow(name, null, null)) {
				webDriverBackedSelenium.selectWindow("name=" + name);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				log.log(Level.SEVERE, monitorID+" Close Window with name=" + name + " - Success");
				return;
			} 
			log.log(Level.SEVERE, monitorID+" Window name=" + name + " not present.");
			scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), driver);
			return;			
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while closeWindow with name="+name+" is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}
	
	public void closeWindowByTitle(String title) {
		if(!playOn)
			return;
		
		beginThinkTime();
		
		try {
			StepAction action = new StepAction("close_window", "title", title);
			addToStep(action);
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
			// The title must appear within the wait. After closing, the main window is selected
			// again.
			if (!waitForWindow(null, title, null)) {
				log.log(Level.SEVERE, monitorID+" Window title=" + title + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title=" + title), driver);
				return;
			}
			
			webDriverBackedSelenium.selectWindow("title=" + title);
			driver.close();
			driver.switchTo().window(mainWindowHandle);
			log.log(Level.SEVERE, monitorID+" Close Window with title=" + title + " - Success");
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while closeWindow with title "+title+" is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}
	
	public void closeWindowByIndex(String index) {
		if(!playOn)
			return;
		
		beginThinkTime();
		
		try {
			StepAction action = new StepAction("close_window", "index", index);
			addToStep(action);
			
			if (mainWindowHandle.equals("") || mainWindowHandle.equals("23")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
			log.log(Level.SEVERE, monitorID+" no of windows available "+webDriver.getWindowHandles().size());
			// Index 1 is the main window, so it is left open. A non-numeric index throws into the
			// catch and is reported.
			if(index != null && Integer.parseInt(index) == 1) { //If index is 1, don't do anything.
				return;
			}
					
			if (!waitForWindow(null, null, index)) {
				log.log(Level.SEVERE, monitorID+" Window index=" + index + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index=" + index), driver);
				return;
			}
			
			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			// Example: index "3" with handles [m,a,b] closes b, then returns to m.
			int counter = Integer.parseInt(index);
			while(it.hasNext()) {
				String handle = it.next();
				if(--counter <= 0) {
					driver.switchTo().window(handle);
					driver.close();
					driver.switchTo().window(mainWindowHandle);
					log.log(Level.SEVERE, monitorID+" Close Window with index=" + index + " - Success");
					return;
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while closeWindow with index="+index+" is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	public void selectFrame(String frameName){
		// The single-argument form records "name" as the identifier type.
		selectFrame(frameName, "name");
	}

	public void selectFrame(String frameName, String identifier) {
		if(!playOn)
			return;
		
		beginThinkTime();
		
		try {
			log.log(Level.SEVERE, monitorID+" Looking for Window with Frame " + frameName);
			StepAction action =new StepAction("select_frame", identifier, frameName);
			addToStep(action);
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			
			// "relative=up" goes to the top-level document, not just one level up. Any other value
			// goes to switchTo().frame(String), which matches a frame by name or id.
			if (frameName.equals("relative=up")) {
				currentStep.setCandidate("relative=up");
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().defaultContent();
				log.log(Level.SEVERE, monitorID+" Setting content Frame Success");
			} else {
				currentStep.setCandidate("default=" + frameName);
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().frame(frameName);
				log.log(Level.SEVERE, monitorID+" Setting " + frameName + " Frame Success");
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectFrame of " + frameName + " is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}
	
	public boolean isIframePresent(String frame){
		log.log(Level.SEVERE, monitorID+" in iframePresentmethode for " + frame);
		String htmlContent = webDriverBackedSelenium.getHtmlSource();
		// The argument is used as a case-insensitive regular expression over the whole HTML, so
		// the word "iframe" inside text or a script also counts.
		Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);
		if(matcher.find()){
			log.log(Level.SEVERE, monitorID+" returning true for " + frame);
			return true;
		}else{
			log.log(Level.SEVERE, monitorID+" returning false for " + frame);
			return false;
		}
	}
	
	public void selectFrameById(String frameId)	{
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try {
			log.log(Level.SEVERE, monitorID+" Looking for iframe with id " + frameId);
			StepAction action =new StepAction("select_frame", "id", frameId);
			addToStep(action);
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			
			List<WebElement> iframes = null;
			// Collects tags only when the HTML mentions them. A page with neither and no absolute
			// xpaths leaves iframes null, and the loop throws into the catch.
			if(isIframePresent("iframe")){
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			if(isIframePresent("<frame")){
				if(iframes!=null){
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				}else{
					iframes =  driver.findElements(By.xpath("//frame"));
				}				
			}
			
			if(!frameAbsLocation.isEmpty()){
				log.log(Level.SEVERE, monitorID+"going to add absolute frame xpath in selectframe by id "+frameId);
				iframes.addAll(getFrameElementOnAbsPath());
			}
			for (WebElement iframe : iframes) {
				String iframeId = iframe.getAttribute("id"); 
				// Here the dynamic score must be strictly above the criteria, so with 90 a score
				// of exactly 90 does not match.
				if ((iframeId != null && iframeId.equals(frameId)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(iframeId,frameId) > dynamicFrameCriteria)) {
					driver.switchTo().frame(iframe);
					log.log(Level.SEVERE, monitorID+" Setting " + iframeId + " Frame Success");
					return;
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectFrameById of " + frameId + " is " + ex + " :::::: " + ex.getMessage());
			if(ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	public void selectFrameByName(String frameName) {
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try	{
			boolean frameselected = false;
			log.log(Level.SEVERE, monitorID+" Looking for iframe with name " + frameName);
			StepAction action =new StepAction("select_frame", "name", frameName);
			addToStep(action);
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			
			List<WebElement> iframes = null;
			if(isIframePresent("iframe")){
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			if(isIframePresent("<frame")){
				if(iframes!=null){
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				}else{
					iframes =  driver.findElements(By.xpath("//frame"));
				}				
			}
			
			if(!frameAbsLocation.isEmpty()){
				log.log(Level.SEVERE, monitorID+"going to add absolute frame xpath in selectframe by name ");
				iframes.addAll(getFrameElementOnAbsPath());
			}

			for (WebElement iframe : iframes) {
					String name = iframe.getAttribute("name");
					// Dynamic matching here accepts a score equal to the criteria.
					if ((name != null && name.equals(frameName)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(name,frameName) >= dynamicFrameCriteria)) {
						frameselected = true;
						driver.switchTo().frame(iframe);
						log.log(Level.SEVERE, monitorID+" Setting " + name + " Frame Success");
						break;
					}
			}

			// When nothing matched, the failure is reported with a fixed frame message.
			if(!frameselected){
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}			
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectFrameByName of " + frameName + " is " + ex + " :::::: " + ex.getMessage());
			if(ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	/**
	 * Percentage from getMatchedDyanmicFrame a frame must reach to count as a match; only
	 * consulted while isDynamicFrameIsOn is true.
	 *
	 * This is the minimum getMatchedDyanmicFrame score for a src to count as a dynamic match. It
	 * applies only when isDynamicFrameIsOn is true.
	 *
	 * This is the minimum score a dynamic frame match must reach; it is compared with >= at lines
	 * 246, 265 and 284.
	 */
	public int dynamicFrameCriteria = 90;

	public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type, String typeVal, String displayName) {
		if (!playOn) return;
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				// type and typeVal become selectItem's selectBy and selectValue.
				selectItem(identifier, value, type, typeVal, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("select_item", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {
		if (!playOn) return;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setText test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				setText(identifier, value, text, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys, String displayName) {
		if (!playOn) return;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				typeKeys(identifier, value, keys, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("type_keys", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
		if (!playOn) return;
		setLastActionTime();
		StepAction action = null;
		try {
			Properties candidateProps = null;
			if (isSeleniumScript) {
				candidateProps = getSeleniumIntelligentPlayCandidates(id, name, css, xpath, link);
			} else {
				// The candidate search runs under the "set_text" action name, and that name is
				// also used when the failure is recorded.
				candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
			}
			if (candidateProps != null) {
				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");
				log.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				setPassword(identifier, value, password, displayName, "");
			} else {
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setFWCandidate("");
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);
				log.log(Level.SEVERE, monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
	}

	public void setFrameAbsoluteLocation(String frameLocation) {
		try {

			// Switches at once into the first xpath whose element is present, waiting no longer
			// than the implicit wait. It does not touch the shared frameAbsLocation list and
			// records no StepAction.
			List frameAbsoluteLocation = new LinkedList(Arrays.asList(frameLocation.trim().split("#XPATH#")));
			WebElement iframeElement = null;
			for (int i = 0; i < frameAbsoluteLocation.size (); i++) {
				if (frameAbsoluteLocation.get(i).toString().isEmpty()) continue;
				iframeElement = checkForElementPresence(By.xpath(frameAbsoluteLocation.get(i).toString()));
				if (iframeElement != null) {
					selectFrameByAbsoluteLocation(iframeElement);
					return;
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "  exception while setting the frame absolute location " + e.getMessage());
		}
	}

	public void selectFrameByAbsoluteLocation(WebElement frame) {
		try {
			log.log(Level.SEVERE, monitorID + " going to select the frame with abs location ");
			// A failed switch is only logged, so playback continues in the current context.
			driver.switchTo().frame(frame);
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Looking for iframe with name " + e);
		}
	}
	public void setDynamicFrameCriteria(String dynamicFrameCriteria){
		try{
			// A non-numeric value is logged and leaves the previous criteria in place.
			this.dynamicFrameCriteria = Integer.parseInt(dynamicFrameCriteria);
			log.log(Level.SEVERE, monitorID + " Now the dynamic Frame Criteria is  " + this.dynamicFrameCriteria);
		}
		catch(Exception e){
			log.log(Level.SEVERE, monitorID + " Exception While setting Dynamic Frame Criteria "+ e.getMessage());
		}
	}

	// Percentage of equal characters at the same positions; above the criteria when one identifier contains the other
	public int getMatchedDyanmicFrame(String frameIdentifier1,String frameIdentifier2){
		try{
			boolean isIndex = false;
			// If either string contains the other, the score is criteria + 1, enough to match.
			// Example: "frame" against "frame_12" gives 91 with the default 90.
			if(!frameIdentifier1.isEmpty() && !frameIdentifier2.isEmpty() && (frameIdentifier1.indexOf(frameIdentifier2) != -1 || frameIdentifier2.indexOf(frameIdentifier1) != -1)){
				isIndex = true;
				log.log(Level.SEVERE, monitorID + " going to select the frame as frame index is present ");
			}
			
			if(!isIndex){
				// Example: "frame_123" against "frame_456" compares 9 positions, and the first 6
				// are equal, so the score is 6 * 100 / 9 = 66. A null identifier throws at
				// isEmpty, and the catch returns 0.
				int len = frameIdentifier1.length() > frameIdentifier2.length() ? frameIdentifier2.length() : frameIdentifier1.length(); 
				int matchedChar = 0;
				for(int count=0;count<len;count++){
					if(frameIdentifier1.charAt(count) == frameIdentifier2.charAt(count)){
						matchedChar++;
					}
				}
				// Integer division truncates the percentage. An empty identifier makes len 0, so
				// the division throws and the catch below returns 0.
				return (matchedChar*100/len);
			}else{
				return dynamicFrameCriteria + 1;
			}
		}
		catch(Exception e){
			log.log(Level.SEVERE, monitorID + " Exception While getting the matched % "+ e.getMessage());
		}
		return 0;
	}

	public void selectFrameByIndex(String frameIndex) {
		if(!playOn)
			return;
		
		setLastActionTime();
		beginThinkTime();
		
		try {
			log.log(Level.SEVERE, monitorID+" Looking for iframe with index " + frameIndex);
			StepAction action =new StepAction("select_frame", "index", frameIndex);
			addToStep(action);
			
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			
			List<WebElement> iframes = null;
			if(isIframePresent("iframe")){
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			if(isIframePresent("<frame")){
				if(iframes!=null){
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				}else{
					iframes =  driver.findElements(By.xpath("//frame"));
				}				
			}

			if(!frameAbsLocation.isEmpty()){
				log.log(Level.SEVERE, monitorID+"going to add absolute frame xpath in selectframe by index ");
				iframes.addAll(getFrameElementOnAbsPath());
			}
			// Example: with two collected frames, "1" selects frame 1 by the browser's index and
			// "2" is reported as unable to locate.
			int indexCount = Integer.parseInt(frameIndex);
			
			if (iframes != null && iframes.size() > indexCount) {
				log.log(Level.SEVERE, monitorID+" choosing iframe with the index no " + indexCount);
				driver.switchTo().frame(indexCount);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}			
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectFrameBySrc of " + frameIndex + " is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	public void assertConfirmation(String query) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertConfirmation", query, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			log.log(Level.SEVERE, monitorID + " assertConfirmation : query ==> " + query 
					+ " ,alert text ==> " + alertText);
			// Texts are compared after trimming and must match exactly. On a mismatch the dialog
			// stays open and nothing is reported.
			if (query.trim().equals(alertText.trim())) {
				if (acceptNextAlert) {
					alert.accept();
					log.log(Level.SEVERE, monitorID +" assertConfirmation : alertAccepted");
				} else {
					alert.dismiss();
					log.log(Level.SEVERE, monitorID +" assertConfirmation : alertDismissed");
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID +" Exception notified while assertConfirmation " + query
					+ " is :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			// Always reset to true, so a dismiss request applies to one confirmation only.
			acceptNextAlert = true;
		}
	}

	public void assertAlert(String query) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertAlert", query, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			log.log(Level.SEVERE, monitorID +" assertAlert : query ==> " + query 
					+ " ,alert text ==> " + alertText);
			// The alert is accepted only when its text matches. A missing alert throws
			// NoAlertPresentException, which is reported.
			if (query.trim().equals(alertText.trim())) {
				alert.accept();
				log.log(Level.SEVERE, monitorID +" assertAlert : alertAccepted");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID +" Exception notified while assertAlert " + query
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * One-shot prompt answer, cleared in assertPrompt's finally block whether or not it was used.
	 */
	private String textForNextPrompt = "";

	public void setTextForNextPrompt(String text) {
		textForNextPrompt = text;
	}

	public void assertPrompt(String message) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertPrompt", message, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String promptMessage = alert.getText();
			log.log(Level.SEVERE, monitorID +" assertPrompt : query ==> " + message 
					+ " ,alert text ==> " + promptMessage);
			if (message.trim().equals(promptMessage.trim())) {
				// The stored text is typed into the prompt before it is accepted.
				alert.sendKeys(textForNextPrompt);
				alert.accept();
				log.log(Level.SEVERE, monitorID +" assertPrompt : Message \"" + textForNextPrompt + "\" sent");
			}
		}  catch (Exception e) {
			log.log(Level.SEVERE, monitorID +" Exception notified while assertPrompt " + message
					+ " is :::::: " + getExceptionMessage(e));
			e.printStackTrace();
			scriptStatus.onException(e, driver);
		} finally {
			textForNextPrompt = "";
		}
	}

	public String getLocator(String locatorType, String locator) {
		try {
			// Example: ("xpath", "//a") gives "xpath=//a" and "linktext" takes the "link=" prefix.
			// Unknown types return the locator unchanged.
			if (locatorType.equals("id")) {
				locator = "id=" + locator;
			} else if (locatorType.equals("name")) {
				locator = "name=" + locator;
			} else if (locatorType.equals("linktext")) {
				locator = "link=" + locator;
			} else if (locatorType.equals("css")) {
				locator = "css=" + locator;
			} else if (locatorType.equals("xpath")) {
				locator = "xpath=" + locator;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID +" Exception notified while getLocator " + locatorType + "=" + locator
					+ " is  :::::: " + getExceptionMessage(e));
		}
		return locator;
	}

	public static void flash(WebElement element, WebDriver driver) {
		JavascriptExecutor js = ((JavascriptExecutor) driver);
		String bgcolor = element.getCssValue("backgroundColor");
		// Sets red and then the original colour three times, with 20 ms after each change, so the
		// flash lasts about 120 ms.
		for (int i = 0; i < 3; i++) {
			changeColor("rgb(200,0,0)", element, js);
			changeColor(bgcolor, element, js);
		}
	}

	public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
		// The colour is spliced into the script between single quotes, so it must not contain a
		// quote.
		js.executeScript("arguments[0].style.backgroundColor = '" + color + "'", element);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	private HashMap getFirefoxElementProperties(String locator, String value) {
		// Returns an empty map on every call, so the candidate lookups built on it find no extra
		// locators.
		return new HashMap();
	}

	public Properties getSeleniumIntelligentPlayCandidates(String id, String name, String css, String xpath, String link) {
		Properties candidateProps = new Properties();
		String identifier = null;
		String value = null;
		// Priority is id, name, link, css, xpath. An xpath takes the entry after the first
		// "#XPATH#", so "#XPATH#//a#XPATH#//b" gives "//a". An xpath without the separator throws
		// ArrayIndexOutOfBoundsException to the caller. Arguments must be non-null.
		if (id.length() > 0) {
			identifier = "id";
			value = id;
		} else if (name.length() > 0) {
			identifier = "name";
			value = name;
		} else if (link.length() > 0) {
			identifier = "linktext";
			value = link;
		} else if (css.length() > 0) {
			identifier = "css";
			value = css;
		} else if (xpath.length() > 0) {
			identifier = "xpath";
			value = xpath.split("#XPATH#")[1];
		}

		log.log(Level.SEVERE, monitorID +" Selenium Intelligent play Candidate: Identifier - \"" + identifier + "\" and identifier Value - \""+ value + "\"");

		HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

		// The property map is always empty, so every new value here is "".
		String newId = (scriptIdentifiedCandidates.get("id") != null) ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "";
		String newName = (scriptIdentifiedCandidates.get("name") != null) ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "";
		String newLinkText = (scriptIdentifiedCandidates.get("linktext") != null)? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "";
		String newCSS = (scriptIdentifiedCandidates.get("css") != null) ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "";
		String newXpath = (scriptIdentifiedCandidates.get("xpath") != null) ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "";

		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
		if (newId.length() > 0) {
			intelligentPlayCandidates.append("id=").append(newId).append("#SEP#");
		}
		if (newName.length() > 0) {
			intelligentPlayCandidates.append("name=").append(newName).append("#SEP#");
		}
		if (newLinkText.length() > 0) {
			intelligentPlayCandidates.append("linktext=").append(newLinkText).append("#SEP#");
		}
		if (newCSS.length() > 0) {
			intelligentPlayCandidates.append("css=").append(newCSS).append("#SEP#");
		}
		if (newXpath.length() > 0) {
			intelligentPlayCandidates.append("xpath=").append(newXpath).append("#SEP#");
		}
		candidateProps.put("identifier", identifier);
		candidateProps.put("value", value);
		// "#SEP#" alone is 5 characters, so a length above 5 would mean candidates were appended.
		// With the empty map the else branch runs and gives "#SEP#id=foo#SEP#", or
		// "#SEP#null=null#SEP#" when every locator was empty.
		if (intelligentPlayCandidates.length() > 5) {
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		} else {
			intelligentPlayCandidates.append(identifier + "=").append(value).append("#SEP#");
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		}
		return candidateProps;
	}

	public void waitForFrameLoad(String frameAddress, String timeout) {
		if (!playOn) {
			return;
		}
		try {
			// Delegates to WebDriverBackedSelenium with the timeout string as given. A failure is
			// only logged.
			webDriverBackedSelenium.waitForFrameToLoad(frameAddress, timeout);
			log.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout  = " + timeout + " : Success");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout " + timeout + " : Failed");
		}
	}

	public void waitForElementToDisappear(String identifier, String value) {
		By by = null;

		try {
			log.log(Level.SEVERE, monitorID + " WaitForElementToDisappear of " + identifier + "=" + value);
			if (!playOn) {
				return;
			}
			beginThinkTime();
			by = getIdentifier(identifier, value);
			StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
			addToStep(action);
			action.setBy(by);
			// Waits up to 5 seconds for the element to vanish, searching the top document only. A
			// timeout is logged and not reported.
			WebDriverWait wait = new WebDriverWait(driver, 5);
			wait.until(ExpectedConditions.invisibilityOfElementLocated(by));

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while waitForElementToDisappear of " + String.valueOf(by) + " " + identifier + "=" + value
					+ " is  :::::: " + e.getMessage());
		}
	}

	public void dragAndDrop(String identifier1, String identifier2, String value1, String value2) {
		StepAction action = null;
		By by1 = null;
		By by2 = null;
		try {
			action = new StepAction("dragAndDrop", identifier1, value1);
			addToStep(action);
			by1 = getIdentifier(identifier1, value1);
			by2 = getIdentifier(identifier2, value2);
			action.setBy(by1);
			WebElement dragFrom = null;
			WebElement dragTo = null;
			// Has no playOn check. Each presence wait can take elementVisibilityTimeout seconds,
			// and failures are only logged.
			if (waitForElementPresence(by1) && waitForElementPresence(by2)) {
				if (shadowStack.isEmpty()) {
					dragFrom = driver.findElement(by1);
					dragTo = driver.findElement(by2);
				} else {
					dragFrom = shadowStack.peek().findElement(by1);
					dragTo = shadowStack.peek().findElement(by2);
				}

				// Inside a shadow root the visibility waits return nothing, so the drag is always
				// performed. Outside, both elements must become visible first.
				if (!shadowStack.isEmpty()) {
					waitForElementVisibility(by1);
					waitForElementVisibility(by2);
					Action dragAndDrop = actions.clickAndHold(dragFrom).moveToElement(dragTo).release(dragTo)
							.build();
					dragAndDrop.perform();
					log.log(Level.SEVERE, monitorID + " draging ad drop inside shadow root is successful successful");
				} else if (waitForElementVisibility(dragFrom) && waitForElementVisibility(dragTo)) {
					Action dragAndDrop = actions.clickAndHold(dragFrom).moveToElement(dragTo).release(dragTo)
							.build();
					dragAndDrop.perform();
					log.log(Level.SEVERE, monitorID + " draging ad drop is successful successful");
				} else {
					log.log(Level.SEVERE, monitorID + " element is not available for the drag and drop");
				}
			}
			setPreviousAction("otpl");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while draging of " + String.valueOf(by1) + " " + identifier1 + "=" + value1 + " to  :::::: "
					+ String.valueOf(by2) + " " + identifier2+ "=" + value2 + getExceptionMessage(e));
		}
	}
	
	public boolean checkFileType(WebElement element) {
		// The element's type attribute is used as a case-insensitive pattern searched in the word
		// "file". "file" and "FILE" match, and so would an empty type. A missing attribute returns
		// false.
		String elementType = element.getAttribute("type");
		if (elementType == null) {
			return false;
		}
		Pattern pattern = Pattern.compile(elementType, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher("file");
		if (matcher.find()) {
			return true;
		}else {
			return false;
		}
	}

	public void setText(String identifier, String value, String text, String displayName,
			String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		setLastActionTime();
		StepAction action = null;
		try {
			// Same recording and hand-over pattern as setPassword. Inside intelligent play the
			// current action is reused.
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_text_test_play" : "set_text";
				action = new StepAction(actionName, identifier, value, text);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				addToStep(action);

				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			By by = getIdentifier(identifier, value);
			action.setBy(by);
			WebElement element = null;
			if (waitForElementPresence(by)) {
				element = (shadowStack.isEmpty()) ? driver.findElement(by) : shadowStack.peek().findElement(by);
				waitForElementVisibility(by);
				takeHighlightScreenshot(element);
				if (!checkFileType(element)) {
					// Any text containing "setOtpForTransaction" is replaced by an OTP from
					// RBMUtility.getOtp, keyed by monitorID_collectionTime and the secret key set
					// through setSecretKey.
					if (text.contains("setOtpForTransaction")){
						log.log(Level.SEVERE, monitorID+" going to get the OTP for the transaction - text before OTP call "+ text);
						text=RBMUtility.getOtp(log,monitorID+"_" + collectionTime,secretKey);
						log.log(Level.SEVERE, monitorID+" otp for the transaction is received");
					}
					// Clear, select all, type, then TAB, so that fields which act on blur see the
					// new value.
					element.clear();
					element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
					element.sendKeys(text);	
					element.sendKeys(Keys.TAB);
					if (shadowStack.isEmpty()) { // change event is fired only outside shadow roots
							fireEvent(identifier, value, "change", displayName);
					}
					log.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value + " : Success");
				}else {
					log.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value+ " : its file type so cant enter the value");
				}
			}else {
			log.log(Level.SEVERE, monitorID + "set text in ChromeDriver - failed ");
			}
			setPreviousAction("otpl");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while setText of " + identifier + "=" + value
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}
	private boolean isSetPassWordByJS = false;
	
	public void setPassWordByJS(String isSetPassWordByJS) {
		try {
			// Only "true" in any case enables the JavaScript mode of setPassword.
			this.isSetPassWordByJS = Boolean.parseBoolean(isSetPassWordByJS);
			log.log(Level.SEVERE, monitorID + " setting the value by JS "+isSetPassWordByJS);
		}catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while setPassword by JS "+e.getMessage());
		}
	}

	public void useJavaScriptToExecuteCommand(String javaScriptCommand) {
			try {
				// Has no playOn check and records no StepAction. It runs the script, then reads
				// window.reason.
				log.log(Level.SEVERE, monitorID+" Executing the JavaScript  "+javaScriptCommand );
				JavascriptExecutor js = (JavascriptExecutor) driver;
				js.executeScript(javaScriptCommand);
				Object dataFromJSExecution = js.executeScript("return window.reason");
				log.log(Level.SEVERE, monitorID+" data from jS execution is   "+dataFromJSExecution );
				if(dataFromJSExecution != null) {
					// window.reason must be JSON text. Other text throws JSONException, which is
					// caught and logged, and the monitor is not marked down.
					JSONObject dataFromJSExecutionObj = new JSONObject(dataFromJSExecution.toString());
					if(dataFromJSExecutionObj.has("reasonToPublish") && dataFromJSExecutionObj.has("monitorStatus")) {
						String monitorStatus =dataFromJSExecutionObj.get("monitorStatus").toString();
						// Example: " DOWN " trims to "down" and reports an exception carrying
						// reasonToPublish.
						if(monitorStatus.trim().toLowerCase().equalsIgnoreCase("down")) {
							String reasonToPublish = dataFromJSExecutionObj.get("reasonToPublish").toString();
							scriptStatus.onException(new Exception("site24x7 js dynamic exception -"+reasonToPublish), webDriver);
						}
					}
				}else {
					log.log(Level.SEVERE, monitorID+" window response from execution is null  ");
				}
				
			} catch (Exception e) {
				log.log(Level.SEVERE, monitorID+" Exceptionwhile Executing javacript  "+e.getMessage());
			} 
	}
	public void setOtpAndSubmit(String otpInputIdentifier,String submitButtonIdentifier) { 
		if (!playOn) {
			return;
		}
		try {
			// Each argument is "type=value" split on its first "=", so a value may itself
			// contain "=".
			String[] firstIdentifier = otpInputIdentifier.split("=", 2);
			String[] secondIdenitifier = submitButtonIdentifier.split("=", 2);
			boolean elementPresence = false;
			// Presence is waited for once up front. A missing OTP field lets playback go on to the
			// next action.
			By by = getIdentifier(firstIdentifier[0], firstIdentifier[1]);
			if (waitForElementPresence(by)) {
				// At most two rounds. After the click the last recorded action is the click
				// itself, so its By locates the submit control. If that control is gone, the OTP
				// is taken as accepted. If it is still there, the OTP is set and submitted again.
				for(int i=0; i<2; i++) {
					setText(firstIdentifier[0], firstIdentifier[1], "setOtpForTransaction", "", "");
					clickElement(secondIdenitifier[0], secondIdenitifier[1], "", "");
					// If playback was stopped during setText or clickElement, the method returns
					// without a second round.
					if (!playOn) {
						return;
					} else {
						StepAction action = scriptStatus.getCurrentAction();
						By previousElement = action.getBy();
						try {
							elementPresence = waitForElementPresence(previousElement);
						}catch (Exception e) {
							log.log(Level.SEVERE, monitorID+" exception while getting the presence of last action in setting the otp "+e.getMessage());
						}
						if(elementPresence == false) {
							log.log(Level.SEVERE, monitorID+" last performed element "+previousElement+"is not present on the page, means otp authentication successful, so not going to retry ");
							break;
						}else {
							log.log(Level.SEVERE, monitorID+"going to retry otp as last performed element "+previousElement+"is present on the page");
						}
					}
				}
			}else {
				log.log(Level.SEVERE, monitorID+" element for the otp is not present, so need to proceed to next action ");
			}
		}catch (Exception e) {
			log.log(Level.SEVERE, monitorID+"exception in setOTPAndClick "+e);
		}
	}
	public void setOtpInMultipleIdentifier(String identifier,String identifierCounter,String submitButtonIdentifier) { 
		if (!playOn) {
			return;
		}
		try {
			int counter = 1;
			// The counter starts at 1 unless identifierCounter gives another start. A non-numeric
			// value throws into the catch, which reports it.
			if (!identifierCounter.isEmpty()) { counter = Integer.parseInt(identifierCounter) ; }
			
			String defIdentifier = "xpath"; String defValue = identifier;
			// Example: "id=otp" splits into id and "otp". An identifier without "=" is used as an
			// xpath.
			if (identifier.contains("=")) {
				String[] identifierValPair = identifier.split("=", 2);
				defIdentifier = identifierValPair[0];
				defValue = identifierValPair[1];
			}	
			StepAction action = new StepAction("set_otp_on_multiple_element", defIdentifier, defValue);
			addToStep(action);
			
			if(!defValue.isEmpty()) {
				String text = RBMUtility.getOtp(log,monitorID+"_" + collectionTime,secretKey);
				WebElement element = null;
				// One box per OTP character. Example: a six-character OTP with counter 1 fills
				// boxes 1 to 6, looked up in the top document. The first missing box stops the
				// loop.
				for (int i = 0; i < text.length(); i++) {
					String textToEnter = "" + text.charAt(i);
					// site24x7counter in the locator is replaced by the current box counter
					String identifierVal = defValue.replaceAll("site24x7counter", String.valueOf(counter));
					By by = getIdentifier(defIdentifier, identifierVal);
					action.setBy(by);
					if (waitForElementPresence(by)) {
						element = driver.findElement(by);
						if (!checkFileType(element)) {
							element.clear();
							element.sendKeys(textToEnter);
							log.log(Level.SEVERE,monitorID + " setText - " + defIdentifier + " - " + defValue + " : Success");
						}
						counter++;	 
					}else { 
						log.log(Level.SEVERE,monitorID + " going to break from the loop as element is not available " +defIdentifier + " value " + defValue );
						break;
					}
				}
				// The submit locator must contain "=", otherwise nothing is clicked.
				if(!submitButtonIdentifier.isEmpty() && submitButtonIdentifier.contains("=")) {
					String[] secondIdenitifier = submitButtonIdentifier.split("=", 2);
					clickElement(secondIdenitifier[0], secondIdenitifier[1], "", "");
				}
			}
					
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while setPassword on Multiple boxes of " + identifier
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * Checks id, name, linktext, css and each xpath part in that order. Each element must exist at
	 * once and then become visible within elementVisibilityTimeout. The first visible one becomes
	 * the candidate with its webelement. All visible locators are collected into a "#SEP#" list.
	 * Returns null when none qualified, and arguments must be non-null.
	 */
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link, boolean updateScriptInScreenShotDc) {
		try {

			Properties candidateProps = new Properties();
			boolean smartPlayCandidatePicked = false;

			StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

			if (id.length() > 0) {
				try {
					By by = getIdentifier("id", id);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - id - "+ id + " : failed");
					} else {
						// An id counts only when visible. An invisible id is skipped without
						// checking for several matches.
						if (waitForElementVisibility(webElement)) {
							smartPlayCandidatePicked = true;
							candidateProps.put("identifier", "id");
							candidateProps.put("value", id);
							candidateProps.put("webelement", webElement);
							// During intelligent play without script updating, the first valid
							// candidate is returned before any others are examined.
							if (isIntelligentPlay && !updateScriptInScreenShotDc) {
								return candidateProps;
							}
							intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
						}
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
				}


			}

			if (name.length() > 0) {
				try {
					By by = getIdentifier("name", name);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - name - "+name + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "name");
								candidateProps.put("value", name);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								// Todo check merging multiple elements to have same name
								log.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
						}
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
				}


			}
			if (link.length() > 0) {
				try {
					By by = getIdentifier("linktext", link);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - linktext - "+link + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "linktext");
								candidateProps.put("value", link);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								// TODO check merging multiple elements to have same text
								log.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
						}
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
				}
			}
			if (css.length() > 0) {
				try {
					By by = getIdentifier("css", css);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - css - "+css + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "css");
								candidateProps.put("value", css);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
						}
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")" + e);
				}
			}

			if (xpath.length() > 0) {
				String[] xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						// A "xpath=" prefix is removed, so "xpath=//a" is checked as "//a".
						if (xPath.indexOf("xpath=") != -1) {
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						}
						try {
							By by = getIdentifier("xpath", xPath);
							WebElement webElement = checkForElementPresence(by);
							if (webElement == null) {
								log.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - xpath - "+xPath + " : failed");
							} else {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
								if (!smartPlayCandidatePicked) {
									if (VisiblityStatus) {
										smartPlayCandidatePicked = true;
										candidateProps.put("identifier", "xpath");
										candidateProps.put("value", xPath);
										candidateProps.put("webelement", webElement);
										if (isIntelligentPlay && !updateScriptInScreenShotDc) {
											return candidateProps;
										}
									} else {
										// The xpath matched several elements but the first one is
										// hidden, so the count is kept for findPreciseXPath to try
										// indexed variants.
										if (driver.findElements(by).size() > 1) {
											log.log(Level.SEVERE, monitorID + " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
											// proceed to find precise XPATH
											preciseXpaths.put(xPath, driver.findElements(by).size());
										}
									}
								}
								if (VisiblityStatus) {
									intelligentXPath.append(xPath).append("#XPATH#");
								}
							}
						} catch (Exception e) {
							log.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")" + e);
						}

					}
				}
				// The precise search runs only when nothing else was picked, so replacing
				// candidateProps loses no earlier candidate.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					// proceed to find precise xpath with :nth element
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						if (candidateProps.containsKey("intelligentXPath")) {
							intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
							candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc) {
							return candidateProps;
						}
					}
				}
				if (intelligentXPath.toString().length() > 0) {
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
				}
			}
			// With no visible candidate the result is null. Callers then record the first
			// non-blank locator as failed.
			if (!smartPlayCandidatePicked) {
				return null;
			}

			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
			return candidateProps;

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
			log.log(Level.SEVERE, monitorID + " ==> " + Util.getStackTrace(e));
		}
		return null;
	}

	private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
		Properties candidateProps = new Properties();
		StringBuffer intelligentXPath = new StringBuffer();

		Set<String> set = xpaths.keySet();
		// get an iterator
		Iterator<String> it = set.iterator();
		// Example: "//button" with 3 matches tries "//button[2]" and "//button[3]" and stops at
		// the first one displayed. Under XPath rules, [n] applied this way picks nodes that are
		// the n-th among their siblings. The first xpath in HashMap order with a displayed variant
		// supplies the candidate.
		while (it.hasNext()) {
			String xpath = it.next().toString();
			log.log(Level.SEVERE, monitorID + " Find Precise XPATH for " + xpath);
			int size = xpaths.get(xpath);
			for (int i = 1; i < size; i++) {
				String newXPath = xpath + "[" + (i + 1) + "]";
				By by = getIdentifier("xpath", newXPath);
				WebElement webElement = checkForElementPresence(by);
				if (webElement == null) {
					log.log(Level.SEVERE, monitorID + " SmartPlayBack : findPreciseXPath - xpath - "+newXPath + " : failed");
				} else {
					if (webElement.isDisplayed()) {
						if (!candidateProps.containsKey("webelement")) {
							candidateProps.put("identifier", "xpath");
							candidateProps.put("value", newXPath);
							candidateProps.put("webelement", webElement);
						}
						intelligentXPath.append(newXPath).append("#XPATH#");
						break;
					}
				}
			}
		}
		if (intelligentXPath.length() > 0) {
			candidateProps.put("intelligentXPath", intelligentXPath.toString());
		}

		return candidateProps;
	}

	private HashMap getChromeElementProperties(String locator, String value) {
		// Returns an empty map on every call. In startIntelligentPlay the script-update lookup
		// therefore gets only empty locators, finds nothing, and falls back to the recorded
		// candidates.
		return new HashMap();
	}

	public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
		log.log(Level.SEVERE, monitorID + " Intelligent play took over for action \"" + action + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \"" + failedIdentifierValue + "\"");

		// The implicit wait drops to the minimum during the search and is restored to the full
		// value in finally.
		setDriverMiniTimeOut();

		Long intelligentPlayStartTime = System.currentTimeMillis();

		isIntelligentPlay = true;

		String identifier = failedIdentifierType;
		String value = failedIdentifierValue;

		try {
			StepAction currentAction = scriptStatus.getCurrentAction();
			currentAction.setIntelligentPlayProgress(true);

			// Intelligent Play Back
			JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();
			log.log(Level.SEVERE, " intelligent play candidates are " + availableCandidates);
			if (availableCandidates != null) {
				// Uses the alternative locators recorded on the current action. A missing key
				// makes JSONObject.get throw, and the catch below then returns without performing
				// the action.
				Properties validCandidates = findValidCandidate(action, String.valueOf(availableCandidates.get("id")), String.valueOf(availableCandidates.get("name")), String.valueOf(availableCandidates.get("css")), String.valueOf(availableCandidates.get("xpath")), String.valueOf(availableCandidates.get("link")));

				if (validCandidates != null && validCandidates.get("webelement") != null) {
					identifier = validCandidates.getProperty("identifier");
					value = validCandidates.getProperty("value");

					log.log(Level.SEVERE, monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);

					Properties updateScriptProps = new Properties();
					updateScriptProps.put("stepId", currentStep.getStepId().toString());
					updateScriptProps.put("failedAction", action);
					updateScriptProps.put("failedIdentifierType", failedIdentifierType);
					updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
					updateScriptProps.put(identifier, value);

					if (isScreenShotDc && updateScriptInScreenShotDc) {

						// finding candidates for Script String
						HashMap scriptIdentifiedCandidates = getChromeElementProperties(identifier, value);

						String newId = scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "";
						String newName = scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "";
						String newLinkText = scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "";
						String newCSS = scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "";
						String newXpath = scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "";

						Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);

						if (validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) {

							String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
							updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
						} else {
							newId = String.valueOf(availableCandidates.get("id"));
							newName = String.valueOf(availableCandidates.get("name"));
							newLinkText = String.valueOf(availableCandidates.get("link"));
							newCSS = String.valueOf(availableCandidates.get("css"));
							newXpath = String.valueOf(availableCandidates.get("xpath"));

							String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId, newName, newCSS, newXpath, newLinkText, null, null);
							updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
						}
					}
					// Example: a failed id=login replaced by name=user is queued. The same locator
					// is queued only in screenshot data collection with script updating.
					if ((isScreenShotDc && updateScriptInScreenShotDc) || (!identifier.equals(failedIdentifierType) || !value.equals(failedIdentifierValue))) {
						updateScriptPropsList.add(updateScriptProps);
						updateScriptFromIntelligentPlay = true;
					} else {
						if (identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
							log.log(Level.SEVERE, monitorID + " Intelligent play : failed Candidates and new candidates are same. No updation required.");
						}
					}
				}
			}

			String displayName = currentAction.getDisplayName();

			// Counts only the search time. The action run below is not included.
			currentStep.addIntelligentPlayTime((System.currentTimeMillis() - intelligentPlayStartTime));

			// Some actions are matched by substring, so names that contain "click_element",
			// "set_text", "set_password" or "select_item" all dispatch here. An unrecognised
			// action performs nothing.
			if (action.indexOf("click_element") != -1) {
				// The action methods see isIntelligentPlay as true, reuse the current action, and
				// skip the hand-over, so they do not call back here.
				clickElement(identifier, value, displayName, "");
			} else if (action.equals("double_click") || action.equals("doubleClick_element_test_play")) {
				doubleClickElement(identifier, value, displayName, "");
			} else if (action.equals("mouseOver")) {
				mouseOver(identifier, value, displayName, "");
			} else if (action.equals("showContextMenu")) {
				showContextMenu(identifier, value, displayName, "");
			} else if (action.equals("checkElement")) {
				checkElement(identifier, value, displayName, "");
			} else if (action.equals("uncheckElement")) {
				uncheckElement(identifier, value, displayName, "");
			} else if (action.equals("focus")) {
				focus(identifier, value, displayName, "");
			} else if (action.indexOf("set_text") != -1) {
				setText(identifier, value, currentAction.getValue(), displayName, "");
			} else if (action.indexOf("set_password") != -1) {
				setPassword(identifier, value, currentAction.getValue(), displayName, "");
			} else if (action.equals("typeKeys") || action.equals("type_keys_test_play")) {
				typeKeys(identifier, value, currentAction.getValue(), displayName, "");
			} else if (action.indexOf("select_item") != -1) {
				// Repeats the selection with the choice saved by selectItem before the hand-over.
				selectItem(identifier, value, intelligentPlayItemType, intelligentPlayItemValue, displayName, "");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified in intelligent play - " + e);
			log.log(Level.SEVERE, monitorID + Util.getStackTrace(e));
			return;
		} finally {
			isIntelligentPlay = false;
			setDriverMaxTimeOut();
		}
	}

	public String getHost(String url) {
		try {
			// A malformed URL returns the input unchanged, so "foo" gives "foo".
			return new URL(url).getHost();
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while getting host of " + url);
			return url;
		}
	}

	public void navigateToPage(String navigateUrl) {
		try {
			this.navigateUrl = navigateUrl;
			StepAction action = new StepAction("navigate_url", navigateUrl);
			addToStep(action);
			// The host of the URL last loaded through loadPage or navigateTo is the reference.
			// Example: host "shop.site" contains "site", so it passes. Any target whose host lacks
			// that text is rejected. There is no playOn check.
			hostUrl = getHost(url);
			if (getHost(navigateUrl).indexOf(hostUrl) == -1) {
				scriptStatus.onException(
						new Exception("navigate Url doesn't match with the host"),
						this.webDriver);
			} else if (isRestrictedProtocol(navigateUrl)) {
				// Example: "ftp:..." records "ftp".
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
			// The driver objects are rebuilt before anything else, so the window is resized and
			// the listener registered again on each load.
			initDriverObjects(url);
			StepAction action = new StepAction("load_page",
					url);
			this.url = url;
			addToStep(action);
			log.log(Level.SEVERE, monitorID + " Going to load page " + url);
			beginThinkTime();
			// A restricted scheme is reported without loading. http, https and any scheme not in
			// the list go to driver.get.
			if (isRestrictedProtocol(url)) {
				restrictedProtocol = url.substring(0, url.indexOf(":"));
				scriptStatus.onException(
						new Exception("We support only http/https protocol"),
						this.webDriver);
				setPreviousAction("load_page");
				return;
			}
			driver.get(url);
			log.log(Level.SEVERE, monitorID + " Load Page - " + url + " success");
			pageResponseState = true;
			setPreviousAction("load_page");
		} catch (Exception e) {
			setPreviousAction("load_page");
		}
	}

	public boolean isRestrictedProtocol(String url) {
		// The check is by prefix and case-sensitive, so "FTP:" is not restricted.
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
			// Unlike loadPage it does not check the protocol, and failures are reported to
			// scriptStatus.
			initDriverObjects(url);
			StepAction action = new StepAction("navigate_to",
					url);
			this.url = url;
			addToStep(action);
			beginThinkTime();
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
		// The value argument is replaced by a fixed file under the upload folder, chosen by type.
		// Example: "PNG " trims and lowercases to "png" and sends fileUpload.jpg. Unknown or null
		// types send fileUpload.jpg as well.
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
			// Has no wait or playOn check and records no StepAction. Failures are only logged.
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
		// Checks run top to bottom, so the first matching type wins. A TimeoutException whose
		// message lacks both visibility phrases yields "". Other exception types with a null
		// message throw NullPointerException from indexOf to the caller.
		if (e instanceof InvalidSelectorException) {
			msg = "InvalidSelectorError";
		} else if (e instanceof NoSuchElementException) {
			msg = "Unable to locate element";
		} else if (e instanceof TimeoutException) {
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
			return false;
		}
		if (shadowStack.isEmpty()) {
			// When nothing matches, findElements can wait up to the implicit wait before returning
			// an empty list.
			return driver.findElements(by).size() != 0;
		}
		return shadowStack.peek().findElements(by).size() != 0;
	}

	public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		// Cleared on every call, so a failure inside this call is reported unless the flag is set
		// again before the catch.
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
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					// startIntelligentPlay calls this method again with isIntelligentPlay true,
					// which takes the other branch, so there is no loop.
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			by = getIdentifier(identifier, value);
			action.setBy(by);
			WebElement element = null;
			// If presence fails, nothing is clicked and nothing is reported here. The method goes
			// on to set previousAction.
			if (waitForElementPresence(by)) {
				element = shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
				waitForElementVisibility(by);
				this.takeHighlightScreenshot(element);
				// Native click when JavaScript clicking is off and the element is visible, or when
				// the action is being retried. Otherwise a JavaScript click runs and resets both
				// flags, so JavaScript clicking applies to one click.
				if (!clickViaJs && (isElementVisible || action.isRetryRequired())) {
					element.click();
					log.log(Level.SEVERE, monitorID + " clickElement - " + identifier + " - " + value + " : Success");
				} else {
					JavascriptExecutor executor = driver;
					executor.executeScript("arguments[0].click();", element);
					log.log(Level.SEVERE, monitorID + " proceeding click with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs " + clickViaJs + " isElement Visible " + isElementVisible);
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
		// There is no explicit wait. The implicit wait can apply both in doesElementExist and in
		// the findElement that follows.
		if (doesElementExist(by)) {
			return shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);
		} else {
			return null;
		}
	}

	public void waitForElementVisibility(By locator) throws Exception {
		if (!playOn) {
			return;
		}
		// Despite the throws clause, every failure is caught. The outcome is left in
		// isElementVisible for the caller to read.
		try {
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			if (shadowStack.isEmpty()) {
				wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
			} else {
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
			return false;
		}
		try {
			// Waits up to elementVisibilityTimeout seconds on the element already found, so no new
			// lookup takes place.
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.visibilityOf(element));
			isElementVisible = true;

		} catch (Exception e) {
			isElementVisible = false;
			log.log(Level.SEVERE,
					" Exception notified while WaitForElementVisibility of element " + element + " is  :::::: " + getExceptionMessage(e));
		}
		// Returns the outcome, which is also left in isElementVisible.
		return isElementVisible;
	}
	public boolean isWaitForElementVisibilityCheck = false;
	public void waitForElementVisibility(String identifier, String value, String timeout) {
		if (!playOn) {
			log.log(Level.SEVERE, monitorID + "waitForElementPresence : not in play mode");
			return;
		}
		// Script command. The local timeout shadows the field, is capped at 40 seconds, and a
		// failure is only logged.
		isWaitForElementVisibilityCheck = true;
		log.log(Level.SEVERE, monitorID + "going to wait for element to be visible, element identifier "+identifier+" value "+value+" timeout "+timeout);
		By by = null;
		by = getIdentifier(identifier, value);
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
			// Waits up to elementVisibilityTimeout seconds (default 5), inside the top shadow root
			// when one is entered. A null By fails the wait, giving false.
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

	public void waitForPageLoad(String timeout) {
		try {
			// Cleared first, so it turns true only when this wait succeeds.
			pageResponseState = false;
			JavascriptExecutor js = driver;
			// jQuery is detected once before the wait. When present, each poll also needs
			// jQuery.active to be 0, meaning no pending jQuery requests.
			final boolean isJquery = (Boolean) (js.executeScript("return !!window.jQuery", new Object[0]));
			// An empty timeout uses pageLoadTimeout, default 30 seconds. A timeout or script error
			// is only logged.
			int waitTime = pageLoadTimeout;
			if (timeout != null && !timeout.isEmpty()) {
				waitTime = Integer.parseInt(timeout);
			}
			Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
			boolean pageloaded = wait.until(new ExpectedCondition<Boolean>() {
				@Override
				public Boolean apply(WebDriver d) {
					if (isJquery) {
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
		// The six-argument form never asks for script updating, so the early return during
		// intelligent play applies.
		return findValidCandidate(action, id, name, css, xpath, link, false);
	}

	/**
	 * Keyword failures that did not stop playback, joined with ", ". shutDown reformats them into
	 * the report wording.
	 */
	public String keywords = "";
	public String identifiers = "";
	public Boolean multiKeyWordFailed = false;
	public String cfkc = "";	//This variable will contain the keyword content
	public String downKeyWord = "";
	public String downIdenifier = "";
	public String downIdenifierVal = "";

	public void storeScreenshotAndHtml() {
		try {
			// Stores only the page source plus any shadow content in cfkc. No image is taken here.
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

	public void assertTextOrElementByAttributes(String identifier, String value, String textToMatch, String elementCheck, String continueOnFailure) {
		// It is an element check only when elementCheck is "true" and no text is given. Any text
		// makes it a keyword check.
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
								// Example: a first failure on "Welcome" at id=msg gives keywords
								// "Welcome". A second on "Total" gives "Welcome, Total" and sets
								// multiKeyWordFailed.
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
		stepAction.end();


	}


	int assertCheckTimeout = 5;

	/**
	 * Seconds, capped at 10. Example: "25" gives 10. A non-numeric value is logged and keeps the
	 * previous value.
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

	public boolean isContentPresence(String contentMatch) {
		boolean isContentPresent = false;

		try {
			// Polls up to assertCheckTimeout seconds with a case-insensitive regular expression.
			// An invalid pattern ends the wait with false through the catch.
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
		// The first match is case-sensitive on the page plus shadow HTML, and a miss is retried
		// case-insensitively through isContentPresence. On failure the first failing step is
		// recorded along with its HTML. A continueOnFailure other than "true" sets status 0 and
		// shuts down, while "true" sets status 2 and continues.
		try {
			StepAction stepAction = new StepAction("Regex Check", regex);
			addToStep(stepAction);
			stepAction.start();
			String htmlResponse = webDriverBackedSelenium.getHtmlSource();
			if (!shadowStack.isEmpty()){
				htmlResponse = htmlResponse +   getHTMLfromShadowStack(shadowStack);
			}
			log.log(Level.SEVERE, monitorID + " Regex going to check is " + regex);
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
					// Only the first failed content check of the run records its step and HTML.
					// Later failures keep that step.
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
					if (this.contentCheckFailedStep != null && this.contentCheckFailedStep.equals(currentStep.getStepId())) {
						log.log(Level.SEVERE, monitorID + "Entering in if block");
						if (currentStep.getRegex() != null) {
							this.regexString = currentStep.getRegex();
						}
					}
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
		// The text is split by getStrings into tokens, each a case-insensitive regular expression.
		// Normally any single token found in the page or a frame counts as found. With the system
		// property isAPM every token is judged, and failures are listed in failedPresentString or
		// failedNotPresentString.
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
					// The frame list is collected once per call, using a frame wait of
					// frameTimeOut minus 5 seconds.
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
										break;
									}
								}
							}
						} catch (Exception e) {
							log.log(Level.SEVERE, monitorID + " Exception while getting the frame for the content check : " + e.getMessage());
						}
						//not present in the iframes
						if(Boolean.getBoolean("isAPM")){
							if(presence && !stringStatus){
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


			// Not-present mode inverts the outcome. Example: a token that is found gives status
			// true, which becomes false, a failure.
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
				// HTML is stored only for the first failed content check of the run. A successful
				// recheck during that capture can still clear the failure.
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
			// true records status 2 and returns. Otherwise status 0 is recorded and playback ends.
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

	/**
	 * "true" in any case accepts the next confirmation, and other values dismiss it.
	 * assertConfirmation resets it to true after one use.
	 */
	public void acceptNextAlert(String status) {
		//if script is not active or user has stopped the execution of the script then do not parse the command
		if(!playOn){
			return;
		}
		log.log(Level.SEVERE,  monitorID + " acceptNextAlert : status =====> " + status);
		acceptNextAlert = Boolean.parseBoolean(status);
	}
	/**
	 * These three are set by postResults and read by generateReport.
	 */
	private String jsErrors;
	private Properties contentCheckProps;
	private Properties urlCheckProps;

	public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay,String url) {
		// This overload passes null for urlCheckProps, so no URL check details are reported.
		postResults(transactionResult, contentCheckProps, jsErrors, updateScriptFromIntelligentPlay, url, null);
	}

	/**
	 * Result of the last generateReport, null when it failed.
	 */
	Map responseMap = null;

	/**
	 * Stores its inputs for generateReport and runs it at once. url replaces the last loaded URL.
	 */
	public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay,String url,Properties urlCheckProps){
		this.transactionResult = transactionResult;
		this.jsErrors = jsErrors;
		this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
		this.contentCheckProps = contentCheckProps;
		this.url = url;
		this.urlCheckProps =  urlCheckProps;
		responseMap =  generateReport();
	}

	/**
	 * Starts true, and only generateReport sets it false when it meets the first unavailable step.
	 */
	private boolean availability=true;
	private int errorCode=0;

	/**
	 * Runs once on the Timer's own thread, apart from playback. It reports "Script Play Timeout"
	 * only when the elapsed time has reached playTimeOut.
	 */
	private class ScriptTimeoutChecker extends TimerTask{

		ChromeRBMDriver driver = null;
		public ScriptTimeoutChecker(ChromeRBMDriver d) {
			driver = d;
		}

		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			if((currentTime-driver.playStartTime)>=driver.playTimeOut){
				ChromeRBMDriver.log.log(Level.SEVERE, ChromeRBMDriver.this.monitorID+"  Playback timed out for the monitor.");
				driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
			}
		}
	}

	public void assertTextNotPresentCheck(String identifier, String value, String textToMatch,
			String continueOnFailure) {
		log.log(Level.SEVERE, monitorID + " going to check for assertNotPresent  for identifier " + identifier + "="
				+ value + " and keyword to match is " + textToMatch);
		// The action is built before the playOn check but recorded only when playback is active.
		StepAction stepAction = new StepAction("Assert Text Not Present from Element", identifier, value, textToMatch);
		if (!playOn) {
			return;
		}
		try {
			addToStep(stepAction);
			stepAction.start();
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);
			boolean ifElementPresent = waitForElementPresence(by);
			boolean isContentCheckSucces = false;
			if (ifElementPresent) {
				String textFormTheElement = "";
				textFormTheElement = shadowStack.isEmpty() ? driver.findElement(by).getText()
						: shadowStack.peek().findElement(by).getText();
				Pattern pattern = Pattern.compile(textToMatch, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(textFormTheElement);

				// A match here is the failure case, since the text must be absent. An empty
				// continueOnFailure or "true" collects the keyword, and any other value is fatal.
				if (matcher.find()) {
					isContentCheckSucces = true;
					if (continueOnFailure.isEmpty() || Boolean.parseBoolean(continueOnFailure)) {
						if (!assertkeywords.isEmpty()) {
							assertkeywords = assertkeywords + ", ";
							assertidentifiers = assertidentifiers + ", ";
							assertmultiKeyWordFailed = true;
						}
						assertkeywords = assertkeywords + textToMatch;
						assertidentifiers = (assertidentifiers + identifier) + "=" + value;
						if ((currentStatus == 1) && (this.storeTroubleScreenShots) && (!isTestPlayBack)
								&& (!isScreenShotDc)) {
							storeScreenshotAndHtml();
						}
					} else {
						assertdownKeyWord = textToMatch;
						assertdownIdenifier = (identifier + "=") + value;
						scriptStatus.onException(new Exception("rbm keyword check not presesnt is failed"),
								this.webDriver);
					}
				}
				log.log(Level.SEVERE, monitorID + " status of assert text -> " + textToMatch + " is "
						+ isContentCheckSucces);
			} else {
				scriptStatus.onException(new NoSuchElementException(
						"rbm unable to locate element for keyword check $$s247$$" + textToMatch + "$$s247$$"
								+ identifier + "=" + value),
						driver);
			}
		} catch (Exception e) {
			scriptStatus.onException(e, driver);
		}
		stepAction.end();

	}

	long playStartTime = 0;		// this is the time when playback started
	long playTimeOut = 0;		// this is the timeout for the playback
	public boolean stopped = false;		// this is to track whether the play was stopped or it came to a natural death
	public long lastActionStartTime = 0;
	/**
	 * Raised by each beginStep, so it counts the steps opened so far.
	 */
	private Integer stepNumber = 0;

	public Integer getStepNumber(){
		return stepNumber;
	}

	/**
	 * Set by enableOverLayClick. A non-numeric timeout is swallowed after the enable flag was
	 * already stored, so the timeout keeps its earlier value.
	 */
	private int overLayClickTimeout = 15;
	public boolean isOverLayClickEnable = true;

	public void enableOverLayClick(String isOverLayClickEnable,String overLayClickTimeout) {
		try{
			this.isOverLayClickEnable = Boolean.parseBoolean(isOverLayClickEnable);
			this.overLayClickTimeout = !overLayClickTimeout.trim().isEmpty() ? Integer.parseInt(overLayClickTimeout) : 15;
		}catch (Exception e){
		}
	}

	/**
	 * Static and shared by all instances. setBrowser fetches the same named logger again.
	 */
	public static Logger log = ChromeLogger.getLogger("REALBROWSER");


	public    static final String SCRENNSHOT_DIRECTORY = "/logfiles/";

	private  static final String JSON_DIRECTORY = "/logfiles/";
	private static final String HTML_DIRECTORY="/logfiles/";
	/**
	 * Upload files come from /conf/ftp-uploads, built with the platform separator.
	 */
	private static final String UPLOAD_FILE_DIRECTORY="/conf"+File.separator+"ftp-uploads"+File.separator;
	/**
	 * Static, so all instances share it. The condition methods set it true during evaluation and
	 * false when they finish.
	 */
	public static boolean isErrorOccuredinIfCondition = false;

	public void setDebugPrint() {
	}
	/**
	 * Must be set before setBrowser to reach the extension. disableHighlightWFC can still turn it
	 * off later, for the capture in getNetworkPerformance.
	 */
	private boolean isWFRRequired = false;

	public void setWaterFallChart(String isWaterFallChart){
		this.isWFRRequired = Boolean.parseBoolean(isWaterFallChart);
	}

	/**
	 * Passed to the extension as isEnableHeader in setupChrome.
	 */
	private boolean isHeadersRequired = false;

	public void setHeaders(String isHeadersRequired){
		this.isHeadersRequired = Boolean.parseBoolean(isHeadersRequired);
	}

	/**
	 * Written to the extension in setupChrome and passed to the script update in shutDown.
	 */
	public boolean isProbe = false;
	public Long lastUpdatedTime;
	public String encryptionKey;
	public void setScriptInfo(String isProbe,String lastUpdatedtime)
	{
		// lastUpdatedtime must be numeric, or Long.parseLong throws to the caller.
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
	}

	public void setScriptInfo(String isProbe,String lastUpdatedtime,String encryptionKey)
	{
		this.isProbe = Boolean.parseBoolean(isProbe);
		this.lastUpdatedTime = Long.parseLong(lastUpdatedtime);
		this.encryptionKey = encryptionKey;
	}
	public void setLastActionTime() {
		lastActionStartTime = System.currentTimeMillis();
	}


	/**
	 * Static counters shared by all instances. shutDown and shutDownForceFully copy them into the
	 * last step.
	 */
	public static int fireFoxTime=0;
	public static int noOfPlayBack=0;
	public static int avgFireFoxTime=0;
	public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime=0;

	/**
	 * Rebuilt in initDriverObjects for each new wrapper.
	 */
	public LocalStorageJS ls = null;

	private String apmHeaderDomains = "";
	private String monitorKey = "";
	/**
	 * Both values are only stored. getWaterFallChartData sends empty apmdomains.
	 */
	public void setMonitorKeyAndApmDomain(String monitorKey,String apmHeaderDomains) {
		this.monitorKey = monitorKey;
		this.apmHeaderDomains = apmHeaderDomains;
	}

	/**
	 * Totals reported as ctt, cst and cwt. The per-step screenshot total is reset when each step
	 * closes.
	 */
	long cumulativeThinkTime = 0;
	long cumulativeScreenshtTime = 0;
	long cumulativeStepScreenshtTime = 0;
	int cumulativeWaiTime = 0;
	/**
	 * When true, frame selection also accepts a getMatchedDyanmicFrame score that reaches
	 * dynamicFrameCriteria.
	 */
	public boolean isDynamicFrameIsOn = false;

	public void setDynamicFrame(String isDynamicFrameIsOn){
		this.isDynamicFrameIsOn = Boolean.parseBoolean(isDynamicFrameIsOn);
	}
	private long dcStartTime = 0;
	/**
	 * Lets shutDown run one extra waitForPageLoad per run.
	 */
	private boolean isWaitForPageToLoadRetry = true;
	private boolean isSetPasswordByTypeKeys = false;
	/**
	 * Only "true" enables typing the next password key by key. setPassword clears it after one
	 * use.
	 */
	public void setSetPasswordByTypeKeys(String iSpbtk){
		isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
	}
	HashMap<String,String> authDetails=new HashMap<String,String>();

	private Proxy proxy = null;

	/**
	 * The same proxy URL serves HTTP, FTP and SSL. Credentials are set as SOCKS username and
	 * password. A null userName throws, and the catch leaves no proxy. It must run before
	 * setBrowser.
	 */
	public void setProxy(String proxyurl,String userName,String passWord)
	{
		try {
			proxy = new Proxy();
			proxy.setHttpProxy(proxyurl);
			proxy.setFtpProxy(proxyurl);
			proxy.setSslProxy(proxyurl);
			if(!userName.isEmpty()){
				proxy.setSocksUsername(userName);
				proxy.setSocksPassword(passWord);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE,monitorID+" Problem while setting the proxy "+e);
			proxy = null;
		}
	}

	/**
	 * Outcome of the latest visibility wait, read by clickElement and
	 * assertTextOrElementByAttributes.
	 */
	private boolean isElementVisible = false;

	public boolean isSkipStep = false;
	ScriptTimeoutChecker stc = null;


	/**
	 * webDriver is the raw ChromeDriver. driver is the event-firing wrapper rebuilt on each load
	 * and is null until the first loadPage or navigateTo.
	 */
	public WebDriver webDriver;
	public EventFiringWebDriver driver;
	public  Actions actions;
	/**
	 * Created with this instance and registered on each new wrapper. Every failure report in this
	 * class goes through it.
	 */
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	protected String locId = "1";

	private boolean clickViaJs = false;
	/**
	 * One-shot. clickElement clears it after the next JavaScript click.
	 */
	public void setClickViaJs(String clickViaJs){
		this.clickViaJs = Boolean.parseBoolean(clickViaJs);
	}


	//to set the timeout value in driver level for frame based apps inside implicitlyWait
	public void setDriverTimeoutForFrame(Long frameTimeOut) {
		// driver must already exist, so this works only after the first loadPage or navigateTo.
		driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);
	}

	public boolean isIgnoreModelDialog = Boolean.TRUE;
	public void setIgnoreModalDialog(String isIgnoreModelDialog)
	{
		// Boolean.valueOf gives true only for "true" in any case.
		this.isIgnoreModelDialog = Boolean.valueOf(isIgnoreModelDialog);
	}

	/**
	 * pageLoadState is cleared at each beginStep and checked by shutDown. pageResponseState is set
	 * by loadPage and waitForPageLoad.
	 */
	public boolean pageLoadState = false;
	public boolean pageResponseState = false;
	public boolean pageRenderStatus = false;
	public HashMap ffData = null;
	/**
	 * Part of every capture file name, which keeps runs with different collection times apart.
	 */
	protected Long collectionTime;

	public void setLocId(String locId){
		this.locId = locId;
	}

	public void setCollectionTime(String collectionTime)
	{
		this.collectionTime = Long.parseLong(collectionTime);
	}


	private Boolean isConsoleErrorsEnabled = Boolean.FALSE;

	private Long dockerInitializedTime;
	public void setConsoleErrors()
	{
		isConsoleErrorsEnabled = Boolean.TRUE;
	}

	public void setDockerInitializedTime(String dockerInitializedTime)
	{
		this.dockerInitializedTime = Long.parseLong(dockerInitializedTime);
	}
	public int scriptTimeOut = 0;
	private String scriptId;
	private String scriptFileName;
	public String monitorID;
	private boolean isSeleniumScript;
	private boolean isScreenShotDc ;
	public void setScriptTimeOut(String scriptTimeOut)
	{
		// A null or empty value keeps 0, and setBrowser then uses its fixed limits.
		if(scriptTimeOut != null && !scriptTimeOut.isEmpty()){
			this.scriptTimeOut = Integer.parseInt(scriptTimeOut);
		}
	}
	public void setScriptID(String scriptId)
	{
		this.scriptId = scriptId;
	}
	public void setScriptFileName(String scriptFileName)
	{
		this.scriptFileName = scriptFileName;
	}

	public void setMonitorID(String id)
	{
		monitorID = id;
	}
	public void isSeleniumScript(String isSeleniumScript)
	{
		this.isSeleniumScript = Boolean.parseBoolean(isSeleniumScript) ;
	}

	public void setCertDetails(String certFileName, String certPassword) {
	}
	public void setScreenShotDc(String isScreenShotDc)
	{
		this.isScreenShotDc = Boolean.parseBoolean(isScreenShotDc) ;
	}

	private boolean isPollNow=false;
	private boolean storeHTML;
	public void setPollNow(String isPollNow)
	{
		this.isPollNow=Boolean.parseBoolean(isPollNow);
	}

	public void setHTMLContentRequiredStatus(String storeHTML)
	{
		this.storeHTML = Boolean.parseBoolean(storeHTML);
	}

	/**
	 * Closed steps in order. shutDown adds the last step and passes the list to postResults.
	 */
	private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
	protected TransactionStep currentStep = null;
	/**
	 * Seconds of implicit wait used while frames are collected, default 10.
	 */
	private long frameTimeOut=10;
	public void setFrameTimeOut(String frameTimeOut)
	{
		this.frameTimeOut=Long.parseLong(frameTimeOut);
	}


	/**
	 * Stored only.
	 */
	private int browserVersion = 1401;
	private String secretKey;
	protected boolean storeTroubleScreenShots;
	private boolean captureJSErros;
	private boolean isTestPlayBack;
	protected int currentStatus;

	private String browserType;
	private int thinkTime;
	public void setBrowserVersion(String browserVersion){
		this.browserVersion = Integer.parseInt(browserVersion);
	}
	public void setSecretKey(String secretKey){
		this.secretKey = secretKey;
	}

	public void setTroubleScreenshotRequiredStatus(String  storeTroubleScreenShots)
	{

		this.storeTroubleScreenShots = Boolean.parseBoolean(storeTroubleScreenShots);
	}
	public void captureJSErrors(String  captureJSErros)
	{

		this.captureJSErros = Boolean.parseBoolean(captureJSErros);
	}
	public void isTestPlayBack(String  isTestPlayBack)
	{
		this.isTestPlayBack = Boolean.parseBoolean(isTestPlayBack);
	}

	public void setCurrentStatus(String currentStatus)
	{
		this.currentStatus = Integer.parseInt(currentStatus);
	}
	public void setThinkTime(String thinkTime)
	{
		// Converts seconds to milliseconds, so "3" becomes 3000.
		this.thinkTime = Integer.parseInt(thinkTime)*1000;
	}
	/**
	 * -1 means no action has started the think clock since the last step began.
	 */
	private long thinkStartTime = -1;
	public boolean isEditScript = false;
	public void setEditScript(String isEditScript)
	{
		this.isEditScript = Boolean.parseBoolean(isEditScript);
	}

	private boolean isHighlightScreenshotEnabled = true;

	private void createPropFile(HashMap responseMap) {
		FileOutputStream fileOutputStream = null;
		try {
			// Every value is stored as its text form. The JSON step list, for example, is written
			// as its JSON string. An empty map writes respAvailable=false.
			File file = new File("/logfiles/res_" + monitorID + "_" + locId + "_" + collectionTime + ".prop");
			Properties responseProps = new Properties();
			if (responseMap.isEmpty()) {
				responseProps.put("respAvailable", "false");
			} else {
				Iterator it = responseMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					responseProps.put(pair.getKey(), "" + pair.getValue());
				}
			}
			fileOutputStream = new FileOutputStream(file);
			responseProps.store(fileOutputStream, null);
			log.log(Level.SEVERE, " response file stored in /logfiles/res_" + monitorID + "_" + locId + "_" + collectionTime + ".prop");
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + "exception while saving the response in prop file " + e.getMessage());
		} finally {
			try {
				if(fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void takeHighlightScreenshot(WebElement element) {
		long screesnhotStartTime = System.currentTimeMillis();
		// Scripts that draw and then clear a border around the element
		String[] script = new String[] {
			"var element = arguments[0];" + "element.style.border = '5px dotted red';",
			"var element = arguments[0];" + "element.style.border = '0px dotted red';"
		};
		// Runs only for poll-now or screenshot data collection, with a non-null element and
		// highlighting enabled. It draws a 5px dotted red border, captures, then sets the border
		// width to 0px.
		if((isPollNow || isScreenShotDc) && element != null && isHighlightScreenshotEnabled)
		{
			try {
			JavascriptExecutor js = driver;
			js.executeScript(script[0], element);
			// Post-increment, so the files of a step end in _0, _1 and so on.
			String fileName = "ss_" + currentStep.getStepId()+"_" + locId + "_" +  collectionTime + "_" + stepHighLightScreenshotCount++ + ".png";
			String path = "/logfiles/" + fileName;
			log.log(Level.SEVERE, monitorID+ " Taking Highligh screenshot: " + fileName);
			File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			js.executeScript(script[1], element);
			File destFile = new File(path);
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			log.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
			currentStep.addHLStepsScreenshot(path);            
			FileHandler.delete(scrFile);
			currentStep.addHLScreenShotInSequence(fileName);
			}
			catch(Exception e) {
				log.log(Level.SEVERE, monitorID + " takeHighlightScreenshot: Exception occurred - "
						+ getExceptionMessage(e));
			}
			long screenshotTime = System.currentTimeMillis() - screesnhotStartTime;
			cumulativeScreenshtTime = cumulativeScreenshtTime + screenshotTime;
			cumulativeStepScreenshtTime = cumulativeStepScreenshtTime + screenshotTime;
			log.log( Level.SEVERE, monitorID + " In takeHighLightScreenshot time took to store the screenshot " + screenshotTime + "cumulative step screenshotTime" +cumulativeStepScreenshtTime+" cumulative time for storing the screenshot "+cumulativeScreenshtTime);
		}
	}

	public void disableHighlightWFC(String disableHighLight,String disableWaterFallChart)
	{
		log.log(Level.SEVERE,monitorID+"  before updating isHighlightScreenshotEnabled = " + isHighlightScreenshotEnabled
				+" | isWFRRequired = "+isWFRRequired
		);
		// This method only disables features. "false" leaves both settings as they were.
		if(Boolean.parseBoolean(disableHighLight))
		{
			isHighlightScreenshotEnabled = false;
			log.log(Level.SEVERE,monitorID+"  HighLightScreenshot is disabled.");
		}
		if(Boolean.parseBoolean(disableWaterFallChart))
		{
			isWFRRequired = false;
			log.log(Level.SEVERE,monitorID+"  Waterfall Chart is disabled.");
		}
	}
	/**
	 * Defaults to true, so Chrome ignores certificate errors unless this is set to "false" before
	 * setBrowser.
	 */
	private boolean acceptUntrustedCertificates = true;
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
	}

	private int ipType = 2;

	public void setIpType(String ip_type) {
		ipType = Integer.parseInt(ip_type);
	}
	/**
	 * Seconds, applied as the page load timeout in initDriverObjects and used as the default in
	 * waitForPageLoad.
	 */
	private int pageLoadTimeout = 30;

	public void setPageLoadTimeout(String pageLoadTimeout) {
		this.pageLoadTimeout = Integer.parseInt(pageLoadTimeout);
	}
	private boolean isGeoLocationEnabled=false;
	public void setGeoLocation(String isGeoLocationEnabled)
	{
		this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
	}
	/**
	 * Seconds that waitForWindow polls, default 10.
	 */
	private int windowLoadTimeout = 10;

	public void setWindowLoadTimeout(String windowLoadTimeout) {
		this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);
	}
	protected boolean ignorePageLoadTimeout = false;
	public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout) {
		this.ignorePageLoadTimeout = Boolean.parseBoolean(ignorePageLoadTimeout);
	}
	private Long elementVisibilityTimeout = 5L;
	private Long implicitWaitTimeOut = 15L;
	public void setElementTimeOut(String elementVisibilityTimeout)
	{
		// Example: "10" sets the visibility wait to 10 seconds and the implicit wait to 15.
		this.elementVisibilityTimeout = Long.parseLong(elementVisibilityTimeout);
		this.implicitWaitTimeOut = this.elementVisibilityTimeout + 5L;
		log.log(Level.SEVERE, monitorID+" Over ridden elementVisibilityTimeout is "+this.elementVisibilityTimeout +"  and  implicitWaitTimeOut is "+this.implicitWaitTimeOut);
	}

	public long getElementTimeOut(){
		return this.elementVisibilityTimeout;
	}

	/**
	 * Seconds of implicit wait during intelligent play, default 3.
	 */
	private Long miniWaitTimeOut = 3L;
	public void setDriverMinimumTimeOut(String miniWaitTimeOut){
		this.miniWaitTimeOut = Long.parseLong(miniWaitTimeOut);
	}

	public void setDriverMaxTimeOut(){
		// Restores the full implicit wait after a shortened frame or intelligent-play wait.
		driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
	}
	public void setDriverMiniTimeOut(){
		driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
	}
	/**
	 * Markers of the last action kind: "otpl" for element actions, plus "load_page" and
	 * "navigate_to".
	 */
	public String previousAction = "";
	public void setPreviousAction(String action){
		previousAction = action;
	}
	boolean isElementPresentEx = false;

	/**
	 * Step id of the first failed content check, and null while all checks pass.
	 */
	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";
	private String regexString = "";
	private String failedPresentString = "";
	private String failedNotPresentString = "";
	public void shutDown(){
		if(!playOn){
		}
		// stopped makes repeated calls return at once, so results are posted and the browser quit
		// only once.
		if(stopped) return;

		// One extra wait for page load when the page never reported loaded and the step did not
		// fail on a page-load timeout.
		if (!this.pageLoadState && currentStep != null && currentStep.getErrorCode()!=Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD && isWaitForPageToLoadRetry){
			isWaitForPageToLoadRetry = false;
			waitForPageLoad("");
		}
		log.log(Level.SEVERE,monitorID+"  Shut Down triggered");
		try{
			if (t != null) t.cancel();
			if (stc != null){		//cancel the timer which will cancel the page timeout exception thrown
				if (stc.scheduledExecutionTime() > System.currentTimeMillis()){
					boolean status = stc.cancel();
					log.log(Level.SEVERE,monitorID+" ScriptTimeOut check cancel status "+ status);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			// Cleared before the last step is finalized, so any action called after this point
			// returns at once.
			playOn = false;
			if(currentStep != null ) {
				if(isScreenShotDc){
					try {
						String pageSource = driver.getPageSource();
						//Take screen shot
						File scrFile=((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
						File destFile =new File("/logfiles/ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
						FileHandler.copy(scrFile, destFile);
						FileHandler.delete(scrFile);  // delete the duplicate screen shot if present
						currentStep.setScreenShotPresence(true);
						log.log(Level.SEVERE,monitorID+"  Screen shot saved in "+destFile.getAbsolutePath());
						currentStep.setStepURL(driver.getCurrentUrl());
						//Save corresponding html page
						String destFileName="/logfiles/hr_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".html";
						FileWriter fileWriter = null;
						try{
							fileWriter=new FileWriter(destFileName);
							fileWriter.write(pageSource);
						}
						catch(Exception e){
							e.printStackTrace();
						}finally {
							if(fileWriter != null) {
								try{
									fileWriter.close();
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}
						log.log(Level.SEVERE,monitorID+"  HTML file saved in 1 "+destFileName);

					} catch (WebDriverException e) {
						log.log(Level.SEVERE, monitorID+" Specialized exception "+e);
						e.printStackTrace();

					}catch (Exception e) {
						e.printStackTrace();
					}
					currentStep.addScreenShotInSequence("ss_"+currentStep.getStepId()+"_"+locId+"_"+collectionTime+".png");
				}
				if(isTestPlayBack && !currentStep.getAvailability())
				{	
					saveScreenShot();
				}

				if(isSeleniumScript)
				{
					currentStep.setStepURL(driver.getCurrentUrl());
				}
				
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);

				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);

				try {
					getNetworkPerformance();
				}catch (Exception e) {
					log.log(Level.SEVERE, monitorID+"  handling the exception while getting the Network Status ");
				}
				currentStep.end();
				transationSteps.add(currentStep);
				log.log(Level.SEVERE, monitorID+"  Transaction steps for this execution is "+transationSteps);
				if(updateScriptFromIntelligentPlay){
					if (isScreenShotDc)
						updateScriptInScreenShotDc = true;
					// Hands the queued locator changes to RealBrowserUtil to rewrite the script
					// file.
					RealBrowserUtil.updateRealBrowserScript(monitorID,scriptFileName,updateScriptPropsList,isScreenShotDc,isProbe,lastUpdatedTime);
				}
				
				//Content check details for the results
				Properties contentCheckProps = new Properties();
				contentCheckProps.put("status", (contentCheckFailedStep != null));
				contentCheckProps.put("htmlContent",htmlContent);
				contentCheckProps.put("accStr", availabilityString);
				contentCheckProps.put("uccStr", unAvailabilityString);
				contentCheckProps.put("regStr", regexString);
				contentCheckProps.put("failedPresentStr", failedPresentString);
				contentCheckProps.put("failedNotPresentStr", failedNotPresentString);
				if(!keywords.isEmpty()){
					if(multiKeyWordFailed){
						// Example: two keywords become s "Welcome, Total" are, and one becomes
						// :-"Welcome" is. The identifiers are formatted the same way.
						this.keywords = "s \""+this.keywords+"\" are";
						this.identifiers = "s \""+this.identifiers+"\" respectively";
					}
					else{
						this.keywords =":-"+ "\""+this.keywords+"\"" + " is";
						this.identifiers =":-"+ "\""+this.identifiers+"\"" + " ";
					}
					contentCheckProps.put("keywords",keywords);
					contentCheckProps.put("identifiers",identifiers);
					if(!cfkc.isEmpty()){
						contentCheckProps.put("contentForKwd",cfkc);
						contentCheckProps.put("failedSId",currentStep.getStepId());
					}
				}
				if(!assertkeywords.isEmpty()){
					if(assertmultiKeyWordFailed){
						this.assertkeywords = "s \""+this.assertkeywords+"\" are";
						this.assertidentifiers = "s \""+this.assertidentifiers+"\" respectively";
					}
					else{
						this.assertkeywords =":-"+ "\""+this.assertkeywords+"\"" + " is";
						this.assertidentifiers =":-"+ "\""+this.assertidentifiers+"\"" + " ";
					}
					contentCheckProps.put("akeywords",assertkeywords);
					contentCheckProps.put("aidentifiers",assertidentifiers);
					if(!cfkc.isEmpty()){
						contentCheckProps.put("acontentForKwd",cfkc);
						contentCheckProps.put("afailedSId",currentStep.getStepId());
					}
				}

				//Post the results
				postResults(transationSteps,contentCheckProps,jsErrors,isScreenShotDc && updateScriptInScreenShotDc,url);
				log.log(Level.SEVERE, monitorID+" response map is "+responseMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				log.log(Level.SEVERE,monitorID+"  Closing the browser after playback. ");
				// Quit runs in finally, so the browser closes even when reporting failed. stopped
				// turns true only if quit succeeds.
				driver.quit();
				stopped = true;
			} catch (Exception e) {
				log.log(Level.SEVERE,monitorID+" Exception while closing the browser");
			}
		}
	}
	public void scriptSyntaxErrorshutDown(){
		// Quits the browser without recording a step or posting results. It does nothing once
		// playOn is false and does not clear playOn.
		if(!playOn){
			return;
		}
		log.log(Level.SEVERE,monitorID+"  Shut Down triggered because of Script Syntax Error");
		//Code to close the Browser
		try {
			log.log(Level.SEVERE,monitorID+"  Closing the browser after playback ");
			driver.quit();
			stopped = true;
		} catch (Exception e) {
			log.log(Level.SEVERE,monitorID+" Exception while closing the browser after Script Syntax Error ",e);
		}
	}

	public void beginThinkTime() {
		// Only the first action after beginStep starts the think clock. Later actions leave it
		// untouched.
		if (thinkStartTime == -1) {
			thinkStartTime = System.currentTimeMillis();
		}

	}

	/**
	 * Filled by assertTextNotPresentCheck and reformatted by shutDown, just like keywords and
	 * identifiers.
	 */
	String assertkeywords = "";
	String assertidentifiers = "";
	boolean assertmultiKeyWordFailed = false;
	public  String assertdownKeyWord = "";
	public  String assertdownIdenifier = "";

}
