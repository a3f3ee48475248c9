package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMUtility;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.Select;

public class RealBrowserDriver {

	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	
	private boolean isSetPasswordByTypeKeys = false;

	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	protected Actions actions;
	private ScriptStatus scriptStatus = new ScriptStatus(this);

	protected Long collectionTime;
	public String monitorID = "0";
	private boolean isScreenShotDc;
	private String secretKey;
	private boolean isTestPlayBack;
	private boolean updateScriptInScreenShotDc = false;
	protected boolean playOn = true;
	private boolean retryAction = false;
	private boolean isIntelligentPlay = false;

	/**
	 * <p>Sets the text to the given input element..</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param text given text
	 * @param displayName to display in the hints
	 */
	public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		setLastActionTime();
		if (Boolean.getBoolean("isAPM")) {
			LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text);
			text = RealBrowserUtil.checkFunction(text);
			LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text + " : Success");
		}
		StepAction action = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_text_test_play" : "set_text";
				action = new StepAction(actionName, identifier, value, text);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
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
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			if (!checkFileType(element)) {
				
				if (text.contains("setOtpForTransaction")) {
					LOG.log(Level.SEVERE, monitorID + " going to get the OTP for the transaction - text before OTP call " + text);
					text = RBMUtility.getOtp(LOG, monitorID + "_" + collectionTime, secretKey);
					LOG.log(Level.SEVERE, monitorID + " otp for the transaction is received");
				}
				
				element.clear();
				element.sendKeys(Keys.chord(Keys.CONTROL,"a"));
				element.sendKeys(text);
				element.sendKeys(Keys.TAB);
				fireEvent(identifier, value, "change", displayName);
				LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value + " : Success");
			} else {
				LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + value + " : its file type so cant enter the value");
			}
			this.setPreviousAction("otpl");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setText of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}
	
	private boolean isSetPassWordByJS = false;
	
	public void setPassWordByJS(String isSetPassWordByJS){
		try{
			this.isSetPassWordByJS = Boolean.parseBoolean(isSetPassWordByJS);
			LOG.log(Level.SEVERE, monitorID + " setting the value by JS " + isSetPassWordByJS);
		} catch(Exception e){
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setPassword by JS " + e.getMessage());
		}
	}
	
	/**
	 * <p>Sets the password in the given password field.</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param password given password
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction action = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "set_password_test_play" : "set_password";
				action = new StepAction(actionName, identifier, value, password);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);

			String pwd = password; // assigning old value to pwd

			try {
				Encrypter encrypter = new Encrypter("DES", "<DES_KEY>");
				password = encrypter.decrypt(password);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, monitorID + " exception while decrypting the password, going to use the received text - " + e.getMessage());
				password = pwd; // assigning the old value to password
			}

			if (password == null) {
				LOG.log(Level.SEVERE, monitorID + " password is null going to assign older value  ");
				password = pwd;
			}

			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			if (!isSetPasswordByTypeKeys && !isSetPassWordByJS) {
				element = driver.findElement(by);
				waitForElementVisibility(by);
				element.clear();
				element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
				element.sendKeys(password);
				element.sendKeys(Keys.TAB);
				fireEvent(identifier, value, "change", displayName);
				LOG.log(Level.SEVERE, monitorID + " setText by sendKeys - " + identifier + " - " + value + " : Success");
			} else if(isSetPassWordByJS){
				element = driver.findElement(by);
				JavascriptExecutor jse = (JavascriptExecutor) webDriver;
				jse.executeScript("arguments[0].setAttribute('value', arguments[1])", element, password);
				LOG.log(Level.SEVERE, monitorID + " setPassWord By JS - " + identifier + " - " + value + " : Success");
			}else {
				// Falls back to Selenium's typeKeys for the password field.
				webDriverBackedSelenium.typeKeys(getLocator(identifier, value), password);
				LOG.log(Level.SEVERE, monitorID + " using typeKeys for password field ");
				isSetPasswordByTypeKeys = false;
			}
			this.setPreviousAction("otpl");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while setPassword of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Selects an item from a dropdown.</p>
	 * 
	 * @param identifier locator type of the input element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value
	 * @param type locator type of the drop down element. It can be index, value or text.
	 * @param typeVal locator value of the drop down element
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction action = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "select_item_test_play" : "select_item";
				action = new StepAction(actionName, identifier, value);
				action.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(action);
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
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			if (type.equals("index")) {
				int index = Integer.parseInt(typeVal);
				new Select(element).selectByIndex(index);
			} else if (type.equals("value")) {
				new Select(element).selectByValue(typeVal);
			} else if (type.equals("text")) {
				new Select(element).selectByVisibleText(typeVal);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Unselects all the selected options in a multi-select list.</p>
	 * 
	 * @param identifier locator type of the multi-select element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the multi-select element.
	 * @param displayName to display in the hints
	 */
	public void clearSelection(String identifier, String value, String displayName) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction action = null;
		try {
			if (!retryAction) {
				action = new StepAction("clear_selection", identifier, value);
				action.setDisplayName(displayName);
				this.addToStep(action);
			} else {
				retryAction = false;
				action = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			action.setBy(by);
			
			WebElement element = null;
			if (waitForElementPresence(by)) {
				element = driver.findElement(by);
				waitForElementVisibility(by);
				new Select(element).deselectAll();
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				clearSelection(identifier, value, displayName);
			}
		}
	}

	/**
	 * <p>Double-click an element<p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);

			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			}
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			actions.doubleClick(element);
			actions.perform();
			
			LOG.log(Level.SEVERE, monitorID + " doubleClickElement - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while doubleClick of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Simulates a user hovering a mouse over the specified element.</p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "mouse_over_test_play" : "mouseOver";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);

			WebElement element = null;
			if (waitForElementPresence(by)) {
				element = driver.findElement(by);
				waitForElementVisibility(by);

				actions.moveToElement(element).build().perform();
			}
			LOG.log(Level.SEVERE, monitorID + " mouseOver - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			// hover failures are ignored
		}
	}

	/**
	 * <p>Simulates opening the context menu of an element.</p>
	 * 
	 * @param identifier locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param value locator value of the element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void showContextMenu(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
				stepAction = new StepAction(actionName, identifier, value);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			By by = getIdentifier(identifier, value);
			stepAction.setBy(by);
			WebElement element = null;
			if (!waitForElementPresence(by)) {
				throw new NoSuchElementException("Unable to locate element " + identifier + "=" + value);
			} 
			element = driver.findElement(by);
			waitForElementVisibility(by);
			
			actions.contextClick(element);
			actions.perform();
			
			LOG.log(Level.SEVERE, monitorID + " showContextMenu - " + identifier + " - " + value + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while showContextMenu of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Checks the checkbox.</p>
	 * 
	 * @param locatorType locator type of the checkbox element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the checkbox element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void checkElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "check_element_test_play" : "checkElement";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			locator = getLocator(locatorType, locator);
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.check(locator);
			LOG.log(Level.SEVERE, monitorID + " checkElement locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while checkElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Uncheck the checkbox.</p>
	 * 
	 * @param locatorType locator type of the checkbox element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the checkbox element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void uncheckElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "uncheck_element_test_play" : "uncheckElement";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			locator = getLocator(locatorType, locator);
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.uncheck(locator);
			LOG.log(Level.SEVERE, monitorID + " uncheckElement locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while unCheckElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Move the focus to an element and makes it as active element</p>
	 * 
	 * @param locatorType locator type of the focus element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the focus element.
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void focus(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!isIntelligentPlay) {
				String actionName = isTestPlayBack ? "focus_test_play" : "focus";
				stepAction = new StepAction(actionName, locatorType, locator);
				stepAction.setDisplayName(displayName);
				if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				}
				this.addToStep(stepAction);
				if (updateScriptInScreenShotDc && isScreenShotDc) {
					startIntelligentPlay(actionName, locatorType, locator);
					return;
				}
			} else {
				stepAction = scriptStatus.getCurrentAction();
			}
			
			locator = this.getLocator(locatorType, locator);
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.focus(locator);
			LOG.log(Level.SEVERE, monitorID + " focus locatorType  = " + locator + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while focus of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * <p>Simulates the given JS event on an element.</p>
	 * 
	 * @param locatorType locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the element
	 * @param event event type
	 * @param displayName to display in the hints
	 */
	public void fireEvent(String locatorType, String locator, String event, String displayName) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		StepAction stepAction = null;
		try {
			if (!retryAction) {
				stepAction = new StepAction("fireEvent", locatorType, locator, event);
				stepAction.setDisplayName(displayName);
				addToStep(stepAction);
			} else {
				retryAction = false;
				stepAction = scriptStatus.getCurrentAction();
			}
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			
			webDriverBackedSelenium.fireEvent(getLocator(locatorType, locator), event);
			LOG.log(Level.SEVERE, monitorID + " fireEvent locatorType  = " + locator + ", event = " + event + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while fireEvent of " + event + "with " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				fireEvent(locatorType, locator, event, displayName);
			}
		}
	}

	/**
	 * <p>Simulates user typing into the given element.</p>
	 * 
	 * @param locatorType locator type of the element. It can be id, name, className,
	 *                   cssSelector, tagName, xpath, linkText or partialLinkText.
	 * @param locator value of the element
	 * @param values to type in the element
	 * @param displayName to display in the hints
	 * @param intelligentPlayCandidates candidate locators for intelligent play
	 */
	public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates) {
		typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
	}

}
