package com.calvodex.eum.chrome;

import com.calvodex.eum.util.Encrypter;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.Select;

public class ChromeRBMDriver {

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");

	private boolean isSetPasswordByTypeKeys = false;

	public WebDriver webDriver;

	public EventFiringWebDriver driver;

	public Actions actions;

	private ChromeStatus scriptStatus = new ChromeStatus(this);

	public String monitorID;

	private boolean isScreenShotDc,isTestPlayBack;

	private boolean updateScriptInScreenShotDc = false;

	private boolean isIntelligentPlay = false;

	public WebDriverBackedSelenium webDriverBackedSelenium;

	protected boolean playOn = true;

	private boolean isSetPassWordByJS = false;

	private Stack<WebElement> shadowStack = new Stack<WebElement>();

	public void setPassword(String locatorType, String locator, String value,
			String displayName, String intelligentPlayCandidates) {

		if (!playOn) {
			return;
		}

		setLastActionTime();

		beginThinkTime();

		StepAction action = null;

		try {

			if (!isIntelligentPlay) {
				
				String actionName	= isTestPlayBack ? "set_password_test_play" : "set_password";
				action = new StepAction(actionName, locatorType, locator,
						value);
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
			
			Encrypter encrypter = new Encrypter("DES", "DES_KEY_PLACEHOLDER");
			WebElement element = null;
			if (waitForElementPresence(by)) {

				if (isSetPasswordByTypeKeys == false
						&& isSetPassWordByJS == false) {
					
					element =  shadowStack.isEmpty() ? driver.findElement(by) : shadowStack.peek().findElement(by);

					waitForElementVisibility(by);
					takeHighlightScreenshot(element);
					
					element.clear();
					element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
					element.sendKeys(encrypter.decrypt(value));
					element.sendKeys(Keys.TAB);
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
					isSetPasswordByTypeKeys = false;
				}

			} else {
				log.log(Level.SEVERE, monitorID
						+ "set password in ChromeDriver - failed ");
			}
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

		beginThinkTime();
		
		StepAction action = null;

		try {
			
			if (!isIntelligentPlay) {
				String actionName	= isTestPlayBack ? "select_item_test_play" : "select_item";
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
			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				clearSelection(locatorType, locator, displayName);
			}
		}

	}

	public void emergencyShutDown() {
		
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
			
			value = getLocator(locatorType, value);
			stepAction.setBy(getIdentifier(locatorType, value));
			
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

	private boolean retryAction = false;

	public void fireEvent(String locatorType, String value, String event,
			String displayName) {

		if (!playOn) {
			return;
		}

		beginThinkTime();

		StepAction stepAction = null;

		try {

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

			if (scriptStatus.getCurrentAction().isRetryRequired()) {
				retryAction = true;
				fireEvent(locatorType, value, event, displayName);
			}

		}

	}

	public void typeKeys(String locatorType, String locator, String values,
			String displayName, String intelligentPlayCandidates) {
		this.typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
	}

	public void typeKeys(String locatorType, String locator, String values,
			String displayName, String intelligentPlayCandidates, String isUseType) {

		if (!playOn) {
			return;
		}

		boolean isUseTypeCheck=false;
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
			WebElement element = shadowStack.isEmpty() ? driver
					.findElement(by) : shadowStack.peek().findElement(by);

			if (!checkFileType(element)) {
				takeHighlightScreenshot(element);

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

	private String windowIdentidentifiers = "";

}
