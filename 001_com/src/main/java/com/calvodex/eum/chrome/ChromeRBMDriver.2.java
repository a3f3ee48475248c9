package com.calvodex.eum.chrome;

import com.calvodex.eum.util.Encrypter;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ChromeRBMDriver {
	long playStartTime = 0;
	long playTimeOut = 0;

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");

	private boolean isWFRRequired = false;

	private boolean isHeadersRequired = false;

	public boolean isProbe = false;

	public ChromeLocalStorageJs ls = null;
	private long dcStartTime = 0;

	HashMap<String, String> authDetails = new HashMap<String, String>();
	private Proxy proxy = null;
	ScriptTimeoutChecker stc = null;;
	public WebDriver webDriver = null;
	public EventFiringWebDriver driver = null;
	public Actions actions = null;
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	protected String locId = "1";
	protected Long collectionTime = null;

	public int scriptTimeOut = 0;
	public String monitorID = null;
	private boolean isScreenShotDc = false;
	protected TransactionStep currentStep = null;
	protected boolean storeTroubleScreenShots = false;
	private boolean isTestPlayBack = false;
	protected int currentStatus = 0;

	private int ipType = 2;

	private int pageLoadTimeout = 30;
	private Long implicitWaitTimeOut = (long) 15;
	private boolean acceptUntrustedCertificates = true;

	String assertkeywords = "";
	String assertidentifiers = "";
	boolean assertmultiKeyWordFailed = false;
	public String assertdownKeyWord = "";
	public String assertdownIdenifier = "";

	protected boolean playOn = true;

	private Stack<WebElement> shadowStack = new Stack<WebElement>();

	private class ScriptTimeoutChecker extends TimerTask {
		ChromeRBMDriver driver = null;

		public ScriptTimeoutChecker(ChromeRBMDriver d) {
			this.driver = d;
		}

		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - driver.playStartTime) >= driver.playTimeOut) {
				log.log(Level.SEVERE, (monitorID + "  Playback timed out for the monitor."));
				driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
			}
		}
	};

	public void assertTextNotPresentCheck(String identifier, String value, String textToMatch,
			String continueOnFailure) {
		log.log(Level.SEVERE, monitorID + " going to check for assertNotPresent  for identifier " + identifier + "="
				+ value + " and keyword to match is " + textToMatch);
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

	private boolean updateScriptInScreenShotDc = false;

	public void updateIntelligentPlayCandidates(String status) {
		this.updateScriptInScreenShotDc = Boolean.parseBoolean(status);
	}

	private boolean isIntelligentPlay = false;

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

	String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36.247 Site24x7";

	public void setUserAgent(String userAgent) {
		try {
			if (!userAgent.isEmpty()) {
				this.userAgent = URLDecoder.decode(userAgent, "UTF-8");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, (" exception in setting User Agent "));
		}
	}

	public static String chromeDriverLocation = "/chromeDriverLoc/";
	public static String chromeExtLocation = "/chromeExt/";
	public HashMap<String, Object> chromeOptions = null;

	public void setAuthDetails(String domain, String userName, String password) {
		Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
		password = encrypter.decrypt(password);
		authDetails.put(domain, userName + ":" + password);
		authDetails.put("username", userName);
		authDetails.put("password", password);
	}

	private String block_domains = "adshost2.com|onclickads.net|Wingfy.com|Optmizely.com|CrazzyEgg.com|pushcrew.com|cpmaffiliation.com|epom.com|d.turn.com|r.turn.com|ad.turn.com|google-analytics.com|googletagmanager.com|googleadservices.com|googlesyndication.com";
	private String blockDomains = "";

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

	private String mainWindowHandle = "";

	private WebDriver getWebDriver(int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			webDriver = this.setupChrome(webDriverRetry);
			if ((webDriver == null) && (webDriverRetry < 2)) {
				webDriver = getWebDriver(webDriverRetry + 1);
			}
			if (webDriver == null) {
				log.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
				return null;
			}
			this.mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
			log.log(Level.SEVERE, (monitorID + " error while setting the webDriver"));
		}
		return webDriver;
	}

	public String headerNames = null;
	public String headerValues = null;

	public void setHeaders(String headerNames, String headerValues) {
		this.headerNames = headerNames;
		this.headerValues = headerValues;
	}

	// Sends key presses to the page, then checks localStorage for the "success" flag set in response.
	public boolean setActionToGetData(String[] keyToPerForm, String perfR, int checkCount) {
		if (!playOn) {
			return false;
		}
		boolean checkForPrintLog = false;
		boolean ifSettingPerfSucces = false;
		for (int count = 0; count < checkCount; count++) {
			try {
				Actions act = new Actions(this.webDriver);
				act.sendKeys(new CharSequence[] { Keys.valueOf(keyToPerForm[count % 2]) }).sendKeys(
						new CharSequence[] { Keys.valueOf(keyToPerForm[count % 2]) });
				act.sendKeys(new CharSequence[] { Keys.ESCAPE }).perform();
				act.sendKeys(new CharSequence[] { Keys.NULL }).perform();
				JavascriptExecutor js = (JavascriptExecutor) this.webDriver;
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
		return ifSettingPerfSucces;
	}

	public boolean isPerfSet = false;
	public boolean isStepWaterFallChartStored = false;
	String[] actionToperform = { "ARROW_UP", "ARROW_DOWN" };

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
			} finally {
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
					+ ChromeUtil.getStackTrace(e));
			iswaterfallChartSaved = false;
		}
		return iswaterfallChartSaved;
	}

	public boolean waitForWaterChartDataToLoad(int ignoredTimeout, final WebDriver driver) {
		if (!playOn) {
			return false;
		}
		this.isStepWaterFallChartStored = false;
		this.isPerfSet = setActionToGetData(actionToperform, "Construct", 4);
		try {
			final JavascriptExecutor js = (JavascriptExecutor) driver;
			int waitTime = ignoredTimeout;
			Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
			boolean isWaterFallChartStored = wait.until(new ExpectedCondition<Boolean>() {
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

	private WebDriver setupChrome(int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			System.setProperty("webdriver.chrome.logfile", "/selLogs/" + monitorID + ".log");
			System.setProperty("webdriver.chrome.verboseLogging", "true");
			this.chromeOptions = new HashMap<String, Object>();
			System.setProperty("webdriver.chrome.driver", chromeDriverLocation + "/chromedriver");
			DesiredCapabilities cap = DesiredCapabilities.chrome();
			LoggingPreferences logPrefs = new LoggingPreferences();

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
			if (this.acceptUntrustedCertificates) {
				options.addArguments(new String[] { "--ignore-certificate-errors" });
				cap.setCapability("acceptSslCerts", true);
			}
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
			webDriver = new ChromeDriver(cap);
			this.dcStartTime = System.currentTimeMillis();
			// The extension's blank page gives access to the extension's localStorage for its settings.
			webDriver.get("chrome-extension://imipblklfkimipclcbpfopbamfdhnnbi/blank.html");
			if ((this.blockDomains != null) && (!this.blockDomains.isEmpty())) {
				String setBlockDomains = ("localStorage.setItem('blockDomains', '" + this.blockDomains + "' )");
				((JavascriptExecutor) webDriver).executeScript(setBlockDomains, new Object[0]);
			}
			if (isProbe) {
				String isProbeExtensionSetting = "localStorage.setItem('isProbe', '" + Boolean.TRUE + "' )";
				((JavascriptExecutor) webDriver).executeScript(isProbeExtensionSetting, new Object[0]);
			}
			if (!this.authDetails.isEmpty()) {
				String setUserNamePassword = "localStorage.setItem('username', arguments[0])";
				((JavascriptExecutor) webDriver).executeScript(setUserNamePassword,
						new Object[] { this.authDetails.get("username") });
				setUserNamePassword = "localStorage.setItem('password', arguments[0])";
				((JavascriptExecutor) webDriver).executeScript(setUserNamePassword,
						new Object[] { this.authDetails.get("password") });
			}
			if (this.headerNames != null) {
				String[] headernames = this.headerNames.split("_sep_");
				String[] headervalues = this.headerValues.split("_sep_");
				String enableHeader = "";
				for (int header = 0; header < headernames.length; header++) {
					enableHeader = enableHeader + "{enabled: true, name: '" + headernames[header] + "', value: '"
							+ headervalues[header] + "', comment: ''},  ";
				}
				if (!enableHeader.isEmpty()) {
					String setHeaders = "localStorage.setItem('profiles', JSON.stringify([{  title: 'Selenium', hideComment: true, appendMode: '',   headers: ["
							+ enableHeader + "  ],   respHeaders: [],   filters: [] }]))";
					((JavascriptExecutor) webDriver).executeScript(setHeaders, new Object[0]);
				}
			}
			String passMonitorInfo = "localStorage.setItem('monitorInfo', JSON.stringify([{ monitorType: 'REALBROWSER', isEnableHeader: '"
					+ this.isHeadersRequired + "' }]))";
			((JavascriptExecutor) webDriver).executeScript(passMonitorInfo, new Object[0]);
			log.log(Level.SEVERE,(monitorID + " in chrome set up, if waterFallChart required " + this.isWFRRequired));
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

	Timer t = null;

	public void setBrowser(String browser) {
		try {
			log = ChromeLogger.getLogger("REALBROWSER");
			this.webDriver = getWebDriver(0);
			if (this.webDriver == null) {
				return;
			}
			this.stc = new ScriptTimeoutChecker(this);
			this.t = new Timer();
			this.playStartTime = System.currentTimeMillis();
			if (this.scriptTimeOut > 0) {
				// Beyond 165000, only half of the extra script time is granted to playback.
				if (this.scriptTimeOut > 165000) {
					this.playTimeOut = (165000 + (this.scriptTimeOut - 165000) / 2);
				} else {
					this.playTimeOut = (this.scriptTimeOut - 10);
				}
			} else {
				log.log(Level.SEVERE, monitorID + "  timeOut is zero ");
				if (this.isTestPlayBack) {
					this.playTimeOut = 285000;
				} else {
					this.playTimeOut = 165000;
				}
			}
			log.log(Level.SEVERE, (monitorID + "  Script Time set Via QueueManager is " + this.scriptTimeOut
					+ " playtimeOut set for the monitor is  " + this.playTimeOut));
			this.t.schedule(this.stc, this.playTimeOut);
		} catch (Exception e) {
			log.log(Level.SEVERE, (monitorID + " exception while setting the chrome browser"));
		}
	}

	private String url = "";
	int xResolution = 1024;
	int yResolution = 768;
	public WebDriverBackedSelenium webDriverBackedSelenium = null;

	public void setResolution(String x, String y) {
		this.xResolution = Integer.parseInt(x);
		this.yResolution = Integer.parseInt(y);
	}

	private void initDriverObjects(String url) {
		this.webDriverBackedSelenium = new WebDriverBackedSelenium(this.webDriver, url);
		this.driver = new EventFiringWebDriver(this.webDriverBackedSelenium.getWrappedDriver());
		this.driver.manage().window().setPosition(new Point(0, 0));
		this.driver.manage().window().setSize(new Dimension(this.xResolution, this.yResolution));
		this.driver.manage().timeouts().implicitlyWait(this.implicitWaitTimeOut, TimeUnit.SECONDS);
		this.driver.manage().timeouts().pageLoadTimeout(this.pageLoadTimeout, TimeUnit.SECONDS);
		this.driver.register(this.scriptStatus);
		this.actions = new Actions(this.driver);
		this.ls = new ChromeLocalStorageJs(this.driver);
	}

}
