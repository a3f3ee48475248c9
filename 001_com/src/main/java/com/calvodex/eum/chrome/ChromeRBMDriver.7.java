package com.calvodex.eum.chrome;
import com.calvodex.eum.util.RBMUtility;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

@SuppressWarnings("unused")
public class ChromeRBMDriver
{
	
	public static Logger log = ChromeLogger.getLogger("REALBROWSER");
	public WebDriver webDriver;
	public EventFiringWebDriver driver;
	public Actions actions;
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	protected Long collectionTime;
	public String monitorID;
	private boolean isScreenShotDc;
	private String secretKey;
	private boolean isTestPlayBack;

	private boolean updateScriptInScreenShotDc = false;

	private boolean isIntelligentPlay = false;
	public WebDriverBackedSelenium webDriverBackedSelenium;

	/**
	 * When false, every step returns at once without acting.
	 */
	protected boolean playOn = true;

	/**
	 * True means the next matching confirmation is accepted; false means it is dismissed.
	 */
	private boolean acceptNextAlert = true;
	// shadow roots currently entered; elements are looked up inside the top one
	private Stack<WebElement> shadowStack = new Stack<WebElement>();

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
			// On a text mismatch the alert is left open, and the step does not fail here.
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
			// The reset makes a dismissal apply to one confirmation only; later confirmations are
			// accepted again.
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
			// The prompt text is used once; it is cleared whether or not the prompt matched or
			// failed.
			textForNextPrompt = "";
		}
	}

	/**
	 * Turns a locator type into the matching Selenium prefix, e.g. ("linktext", "Home") gives
	 * "link=Home". Unknown types return the locator unchanged.
	 */
	public String getLocator(String locatorType, String locator) {
		try {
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

	/**
	 * Three red-then-original cycles with a 20 ms pause per change, so about 120 ms in all.
	 */
	public static void flash(WebElement element, WebDriver driver) {
		JavascriptExecutor js = ((JavascriptExecutor) driver);
		String bgcolor = element.getCssValue("backgroundColor");
		for (int i = 0; i < 3; i++) {
			changeColor("rgb(200,0,0)", element, js);
			changeColor(bgcolor, element, js);
		}
	}

	public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
		// The color is placed inside a single-quoted JavaScript string, so it must not contain a
		// quote.
		js.executeScript("arguments[0].style.backgroundColor = '" + color + "'", element);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	private HashMap getFirefoxElementProperties(String locator, String value) {
		HashMap fxElemProps = new HashMap();
		return fxElemProps;
	}

	public Properties getSeleniumIntelligentPlayCandidates(String id, String name, String css, String xpath, String link) {
		Properties candidateProps = new Properties();
		String identifier = null;
		String value = null;
		// Only one locator is chosen, in the order id, name, link, css, xpath. All five arguments
		// must be non-null. If all are empty, identifier stays null and Properties.put throws
		// NullPointerException.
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
			// The xpath argument must contain "#XPATH#"; only the text between the first and
			// second marker is kept.
			value = xpath.split("#XPATH#")[1];
		}

		log.log(Level.SEVERE, monitorID +" Selenium Intelligent play Candidate: Identifier - \"" + identifier + "\" and identifier Value - \""+ value + "\"");

		HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

		// Newlines are stripped so each candidate stays inside one #SEP# segment.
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
		// The buffer starts as "#SEP#", which is five characters, so a length above 5 means at
		// least one candidate was added. Otherwise it falls back to the chosen pair, e.g.
		// "#SEP#id=login#SEP#".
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
			// A timeout is only logged; the step is not marked failed.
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
			// Waits up to 5 seconds. A timeout is only logged and does not fail the step.
			WebDriverWait wait = new WebDriverWait(driver, 5);
			wait.until(ExpectedConditions.invisibilityOfElementLocated(by));

		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while waitForElementToDisappear of " + by.toString() + " " + identifier + "=" + value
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
			if (waitForElementPresence(by1) && waitForElementPresence(by2)) {
				if (shadowStack.isEmpty()) {
					dragFrom = driver.findElement(by1);
					dragTo = driver.findElement(by2);
				} else {
					dragFrom = shadowStack.peek().findElement(by1);
					dragTo = shadowStack.peek().findElement(by2);
				}

				// Inside a shadow root, visibility is awaited by locator and its result is not
				// checked. Outside one, both found elements must be visible before dragging.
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
			log.log(Level.SEVERE, monitorID + " Exception notified while draging of " + by1.toString() + " " + identifier1 + "=" + value1 + " to  :::::: "
					+ by2.toString() + " " + identifier2+ "=" + value2 + getExceptionMessage(e));
		}
	}
	
	/**
	 * The type attribute is compiled as a case-insensitive regex and searched for in "file", so
	 * "file" and "FILE" match. So does an empty type, because an empty pattern matches any input.
	 */
	public boolean checkFileType(WebElement element) {
		String elementType = element.getAttribute("type");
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
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_text_test_play" : "set_text";
				action = new StepAction(actionName, identifier, value, text);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}

				addToStep(action);

				// In this mode the step is handed to startIntelligentPlay and nothing is typed
				// here.
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				// During intelligent play the current step is reused instead of a new one being
				// recorded.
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
					// The literal "setOtpForTransaction" in the text is replaced by an OTP
					// generated from secretKey for this monitor and collection time.
					if (text.contains("setOtpForTransaction")){
						log.log(Level.SEVERE, monitorID+" going to get the OTP for the transaction - text before OTP call "+ text);
						text=RBMUtility.getOtp(log,monitorID+"_" + collectionTime,secretKey);
						log.log(Level.SEVERE, monitorID+" otp for the transaction is received");
					}
					// Ctrl+A after clear selects anything left in the field, so the typed text
					// replaces it. The TAB then moves focus off the field.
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
			// parseBoolean gives false for anything but "true" in any case, including null, so
			// this never throws.
			this.isSetPassWordByJS = Boolean.parseBoolean(isSetPassWordByJS);
			log.log(Level.SEVERE, monitorID + " setting the value by JS "+isSetPassWordByJS);
		}catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while setPassword by JS "+e.getMessage());
		}
	}

	public void useJavaScriptToExecuteCommand(String javaScriptCommand) {
			try {
				log.log(Level.SEVERE, monitorID+" Executing the JavaScript  "+javaScriptCommand );
				JavascriptExecutor js = (JavascriptExecutor) driver;
				js.executeScript(javaScriptCommand);
				// The script reports back through window.reason as JSON. Only a monitorStatus of
				// "down", in any case, together with reasonToPublish fails the step. A value that
				// is not JSON throws and is only logged.
				Object dataFromJSExecution = js.executeScript("return window.reason");
				log.log(Level.SEVERE, monitorID+" data from jS execution is   "+dataFromJSExecution );
				if(dataFromJSExecution != null) {
					JSONObject dataFromJSExecutionObj = new JSONObject(dataFromJSExecution.toString());
					if(dataFromJSExecutionObj.has("reasonToPublish") && dataFromJSExecutionObj.has("monitorStatus")) {
						String monitorStatus =dataFromJSExecutionObj.get("monitorStatus").toString();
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
			// Each argument is "type=value" split on "=", so a value that itself contains "="
			// keeps only the part before its first "=".
			String[] firstIdentifier = otpInputIdentifier.split("=");
			String[] secondIdenitifier = submitButtonIdentifier.split("=");
			boolean elementPresence = false;
			By by = getIdentifier(firstIdentifier[0], firstIdentifier[1]);
			if (waitForElementPresence(by)) {
				// At most two attempts. If the locator recorded on the current step is gone from
				// the page after the click, the OTP is taken as accepted and no retry is made. A
				// failed presence check also counts as gone.
				for(int i=0; i<2; i++) {
					setText(firstIdentifier[0], firstIdentifier[1], "setOtpForTransaction", "", "");
					clickElement(secondIdenitifier[0], secondIdenitifier[1], "", "");
					// Rechecked because the setText and clickElement calls above may end playback.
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
			// The box counter starts at identifierCounter, or 1 if empty; a non-numeric value
			// throws and fails the step. Example: counter "3", OTP "4821" and value
			// "//input[site24x7counter]" fill boxes 3, 4, 5 and 6 with one digit each.
			int counter = 1;
			if (!identifierCounter.isEmpty()) { counter = Integer.parseInt(identifierCounter) ; }
			
			String defIdentifier = "xpath"; String defValue = identifier;
			// An identifier without "=" is treated as an xpath.
			if (identifier.contains("=")) {
				String[] identifierValPair = identifier.split("=");
				defIdentifier = identifierValPair[0];
				defValue = identifierValPair[1];
			}	
			StepAction action = new StepAction("set_otp_on_multiple_element", defIdentifier, defValue);
			addToStep(action);
			
			if(!defValue.isEmpty()) {
				String text = RBMUtility.getOtp(log,monitorID+"_" + collectionTime,secretKey);
				WebElement element = null;
				for (int i = 0; i < text.length(); i++) {
					String textToEnter = "" + text.charAt(i);
					// site24x7counter in the locator is replaced by the current box counter
					String identifierVal = defValue.replaceAll("site24x7counter", String.valueOf(counter));
					By by = getIdentifier(defIdentifier, identifierVal);
					action.setBy(by);
					if (waitForElementPresence(by)) {
						// Boxes are looked up on the page, never inside the shadow root stack.
						element = driver.findElement(by);
						if (!checkFileType(element)) {
							element.clear();
							element.sendKeys(textToEnter);
							log.log(Level.SEVERE,monitorID + " setText - " + defIdentifier + " - " + defValue + " : Success");
						}
						// The counter advances only when a box was found; the first missing box
						// stops entry, and the submit click still follows.
						counter++;	 
					}else { 
						log.log(Level.SEVERE,monitorID + " going to break from the loop as element is not available " +defIdentifier + " value " + defValue );
						break;
					}
				}
				// The submit click is skipped unless the identifier has the "type=value" form.
				if(!submitButtonIdentifier.isEmpty() && submitButtonIdentifier.contains("=")) {
					String[] secondIdenitifier = submitButtonIdentifier.split("=");
					clickElement(secondIdenitifier[0], secondIdenitifier[1], "", "");
				}
			}
					
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorID + " Exception notified while setPassword on Multiple boxes of " + identifier
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}
}
