package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private boolean isElementVisible = false;
	private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    protected Actions actions;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    private boolean clickViaJs = false;

    public String monitorID = "0";
    private boolean isScreenShotDc;

    public boolean isEditScript = false;
    protected boolean storeTroubleScreenShots;
	private boolean isTestPlayBack;
    protected int currentStatus;

    private boolean updateScriptFromIntelligentPlay = false;
	private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
	private boolean updateScriptInScreenShotDc = false;
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	private boolean isIntelligentPlay = false;

    String assertkeywords = "";
    String assertidentifiers = "";
    boolean assertmultiKeyWordFailed = false;
    public String assertdownKeyWord = "";
    public String assertdownIdenifier = "";

    public void assertTextNotPresentCheck(String identifier, String value, String textToMatch,String continueOnFailure) {
    	
        LOG.log(Level.SEVERE, monitorID + " going to check for assertNotPresent  for identifier "+ identifier +"="+value+" and keyword to match is "+textToMatch) ;
        StepAction stepAction =new StepAction("Assert Text Not Present from Element", identifier, value, textToMatch);
        // The StepAction is already built, but it is not added to the step when playback has
        // stopped.
        if(!playOn) return;
        try{
            addToStep(stepAction);
            
            stepAction.start();
            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            boolean ifElementPresent = waitForElementPresence(by);
            boolean isContentCheckSucces = false; 
            if(ifElementPresent){
                String textFormTheElement="";
                textFormTheElement=driver.findElement(by).getText();
                LOG.log(Level.SEVERE,monitorID +" in assertNotPresnt : content from the identifier is "+textFormTheElement);
                Pattern pattern = Pattern.compile(textToMatch,Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(textFormTheElement);
                // The text is treated as a case-insensitive regular expression, so a match means
                // the unwanted text is present and the assertion has failed.
                if(matcher.find()){
                	 isContentCheckSucces = true;
                   // An empty or "true" continueOnFailure records the failure and lets playback go
                   // on. Any other value stops the script through onException.
                   if(continueOnFailure.isEmpty()||Boolean.parseBoolean(continueOnFailure)){

                        // Failures are joined with ", ". The multi-keyword flag is set from the
                        // second failure onward.
                        if(!assertkeywords.isEmpty()) {
                            assertkeywords += ", ";
                            assertidentifiers += ", ";
                            assertmultiKeyWordFailed =true;
                        }
                        assertkeywords += textToMatch;
                        assertidentifiers += identifier+"="+value;
	                    // A trouble screenshot is stored only when status is 1, storing is
	                    // enabled, and this is neither a test playback nor a
	                    // screenshot-data-collection run.
	                    if(currentStatus ==1 && storeTroubleScreenShots && !isTestPlayBack && !isScreenShotDc) {
	                       storeScreenshotAndHtml();
	                    }
                    } else {
                        assertdownKeyWord = textToMatch;
                        assertdownIdenifier = identifier+"="+value;
                        scriptStatus.onException(new Exception("rbm keyword check not presesnt is failed"), webDriver);
                    }
                }

                LOG.log(Level.SEVERE, monitorID+" status of assert text -> "+textToMatch+ " is "+isContentCheckSucces) ;
            }else{
                scriptStatus.onException(new NoSuchElementException("rbm unable to locate element for keyword check $$s247$$"+textToMatch+ "$$s247$$" + identifier + "=" + value),driver);
            }
        }catch (Exception e){
            scriptStatus.onException(e,driver);
        }
        stepAction.end();
    }
    public By getIdentifier(String identifier, String value) {
		if (!playOn)
			return null;
        try {
            By by = null;
            // Unrecognised identifier types leave by as null, and null is also returned when
            // playback has stopped or a locator cannot be built.
            if (identifier.equals("id"))
                by = By.id(value);
            else if (identifier.equals("name"))
                by = By.name(value);
            else if (identifier.equals("css"))
                by = By.cssSelector(value);
            else if (identifier.equals("linktext"))
                by = By.linkText(value);
            else if (identifier.equals("partiallinktext"))
                by = By.partialLinkText(value);
            else if (identifier.equals("xpath"))
                by = By.xpath(value);
           
            return by;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getIdentifier " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
        }
        return null;
    }
    public String getLocator(String locatorType, String locator) {
        try {
            // Only id, name, linktext, css and xpath get a prefix; linktext becomes "link=". Any
            // other type returns the locator unchanged.
            if (locatorType.equals("id"))
                locator = "id=" + locator;
            else if (locatorType.equals("name"))
                locator = "name=" + locator;
            else if (locatorType.equals("linktext"))
                locator = "link=" + locator;
            else if (locatorType.equals("css"))
            locator = "css=" + locator;
            else if (locatorType.equals("xpath"))
                locator = "xpath=" + locator;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while getLocator " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(e));
        }
        return locator;
    }
   public static void flash(WebElement element, WebDriver driver) {
        JavascriptExecutor js = ((JavascriptExecutor) driver);
        String bgcolor = element.getCssValue("backgroundColor");
        // Three red/original cycles, each colour change sleeping 20 ms, take about 120 ms in all.
        for (int i = 0; i < 3; i++) {
            changeColor("rgb(200,0,0)", element, js);
            changeColor(bgcolor, element, js);
        }
    }
    public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
        js.executeScript("arguments[0].style.backgroundColor = '" + color + "'",element);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }
    public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
        LOG.log(Level.SEVERE, monitorID + " Intelligent play took over for action \"" + action + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \"" + failedIdentifierValue + "\"");
		setDriverMiniTimeOut();
		Long intelligentPlayStartTime = System.currentTimeMillis();
        // Must be set before any action below is replayed, so the action method picks up the
        // current StepAction instead of creating one. The finally block clears it and restores the
        // normal driver timeout.
        isIntelligentPlay = true;
        // If no valid candidate is found, the action is replayed with the failed identifier
        // unchanged.
        String identifier = failedIdentifierType;
        String value = failedIdentifierValue;

        try {
            StepAction currentAction = scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);
            JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();

            if (availableCandidates != null) {
				Properties validCandidates = findValidCandidate(action, availableCandidates.getString("id"), availableCandidates.getString("name"), availableCandidates.getString("css"), availableCandidates.getString("xpath"), availableCandidates.getString("link"));

                if((validCandidates != null) && (validCandidates.get("webelement") != null)) {
                    identifier = validCandidates.getProperty("identifier");
                    value = validCandidates.getProperty("value");

    				LOG.log(Level.SEVERE, monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);

					Properties updateScriptProps = new Properties();
					updateScriptProps.put("stepId", currentStep.getStepId().toString());
					updateScriptProps.put("failedAction", action);
					updateScriptProps.put("failedIdentifierType", failedIdentifierType);
					updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
					updateScriptProps.put(identifier, value);
					
					if(isScreenShotDc && updateScriptInScreenShotDc) {
						HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

						// Newlines are stripped from each candidate, and a missing key becomes an
						// empty string, so the formatting below never sees null.
						String newId = (scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "");
						String newName = (scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "");
						String newLinkText = (scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "");
						String newCSS = (scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "");
						String newXpath = (scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "");

						Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);

						if((validCandidateProps != null) && (validCandidateProps.get("intelligentPlayCandidates") != null) && (! validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) ) {
							String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
							updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);							
						} else {
							newId = availableCandidates.getString("id");
							newName = availableCandidates.getString("name");
							newLinkText = availableCandidates.getString("link");
							newCSS = availableCandidates.getString("css");
							newXpath = availableCandidates.getString("xpath");

							String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId, newName, newCSS, newXpath, newLinkText, null, null);							
							updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
						}
					}

					// A script update is queued only in screenshot-data-collection update mode, or
					// when the candidate found differs from the one that failed.
					if((isScreenShotDc && updateScriptInScreenShotDc) || ! identifier.equals(failedIdentifierType) || ! value.equals(failedIdentifierValue)) {
						updateScriptPropsList.add(updateScriptProps);
						updateScriptFromIntelligentPlay = true;
					} else if(identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
						LOG.log(Level.SEVERE, monitorID + " Intelligent play : failed Candidates and new candidates are same. No updation required.");
					}
				}
			}

            String displayName = currentAction.getDisplayName();

            // Intelligent play time is recorded before the action is replayed, so the replay
            // itself is not counted in it.
            currentStep.addIntelligentPlayTime(System.currentTimeMillis() - intelligentPlayStartTime);

            if(action.equals("click_element") || (action.equals("click_element_test_play") && isEditScript)) {
                clickElement(identifier, value, displayName, "");
            } else if(action.equals("double_click")) {
            	doubleClickElement(identifier, value, displayName, "");        	
            } else if(action.equals("mouseOver")) {
                mouseOver(identifier, value, displayName, "");
            } else if(action.equals("showContextMenu")) {
                showContextMenu(identifier, value, displayName, "");
            } else if(action.equals("checkElement")) {
                checkElement(identifier, value, displayName, "");
            } else if(action.equals("uncheckElement")) {
                uncheckElement(identifier, value, displayName, "");
            } else if(action.equals("focus")) {
                focus(identifier, value, displayName, "");
            } else if(action.indexOf("set_text") != -1) {
                setText(identifier, value, currentAction.getValue(), displayName, "");
            } else if(action.indexOf("set_password") != -1) {
                setPassword(identifier, value, currentAction.getValue(), displayName, "");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified in intelligent play - " + e);
			LOG.log(Level.SEVERE, monitorID + Util.getStackTrace(e));
            scriptStatus.onException(e, driver);
        } finally {
            isIntelligentPlay = false;
    		setDriverMaxTimeOut();
        }
    }
    
    public Properties getSeleniumIntelligentPlayCandidates(String id, String name, String css, String xpath, String link) {
		Properties candidateProps = new Properties();

		String identifier = null;
		String value = null;
		
		// Preference order is id, name, link, css, then xpath. The first non-empty one is used to
		// look up the element's current properties.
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
			// The xpath input must contain "#XPATH#", and only the text after its first occurrence
			// is used. Without the marker, index 1 is out of bounds.
			value = xpath.split("#XPATH#")[1];
		}

		LOG.log(Level.SEVERE, monitorID + " Selenium Intelligent play Candidate: Identifier - \"" + identifier + "\" and identifier Value - \"" + value + "\"");

		HashMap scriptIdentifiedCandidates = getFirefoxElementProperties(identifier, value);

		String newId = (scriptIdentifiedCandidates.get("id") != null ? ((String) scriptIdentifiedCandidates.get("id")).replaceAll("\n", "") : "");
		String newName = (scriptIdentifiedCandidates.get("name") != null ? ((String) scriptIdentifiedCandidates.get("name")).replaceAll("\n", "") : "");
		String newLinkText = (scriptIdentifiedCandidates.get("linktext") != null ? ((String) scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", "") : "");
		String newCSS = (scriptIdentifiedCandidates.get("css") != null ? ((String) scriptIdentifiedCandidates.get("css")).replaceAll("\n", "") : "");
		String newXpath = (scriptIdentifiedCandidates.get("xpath") != null ? ((String) scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", "") : "");

		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

		if(newId.length() > 0)
			intelligentPlayCandidates.append("id=").append(newId).append("#SEP#");

		if (newName.length() > 0)
			intelligentPlayCandidates.append("name=").append(newName).append("#SEP#");

		if (newLinkText.length() > 0)
			intelligentPlayCandidates.append("linktext=").append(newLinkText).append("#SEP#");

		if (newCSS.length() > 0)
			intelligentPlayCandidates.append("css=").append(newCSS).append("#SEP#");

		if (newXpath.length() > 0)
			intelligentPlayCandidates.append("xpath=").append(newXpath).append("#SEP#");

		candidateProps.put("identifier", identifier);
		candidateProps.put("value", value);
		// The initial "#SEP#" is 5 characters, so a length above 5 means at least one candidate
		// was appended. For example, "#SEP#id=q#SEP#" has length 14. When nothing was found, the
		// chosen identifier and value are written as the only candidate.
		if (intelligentPlayCandidates.length() > 5) // appended for #SEP#
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		else {
			intelligentPlayCandidates.append(identifier + "=").append(value).append("#SEP#");
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
		}

		return candidateProps;
    }

    public void waitForElementToDisappear(String identifier, String value) {
        By by = null;
        try {
            LOG.log(Level.SEVERE, monitorID + " WaitForElementToDisappear of " + identifier + "=" + value);
            if(!playOn) return;
            beginThinkTime();

            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            addToStep(action);
            action.setBy(by);
            // The timeout is in seconds: 5000/1000 = 5. A timeout or lookup failure is only logged
            // and does not fail the script.
            WebDriverWait wait= new WebDriverWait(driver,5000/1000);
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch(Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while waitForElementToDisappear of " + String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + e.getMessage());
        }
    }

    public void dragAndDrop(String identifier1, String identifier2, String value1,String value2){
        StepAction action = null;
        By by1 = null, by2 = null;
        try {
            action = new StepAction("dragAndDrop", identifier1, value1);
                addToStep(action);
                by1 = getIdentifier(identifier1, value1);
                by2 = getIdentifier(identifier2, value2);
                action.setBy(by1);

            WebElement dragFrom = null;
            WebElement dragTo = null;
                // Both elements must be present and then visible. Otherwise the drag is skipped
                // and only logged, without reporting a failure.
                if (waitForElementPresence(by1) && waitForElementPresence(by2)) {
					dragFrom = driver.findElement(by1);
					dragTo = driver.findElement(by2);
                    if(waitForElementVisibility(dragFrom) && waitForElementVisibility(dragTo)){
                        Action dragAndDrop = actions.clickAndHold(dragFrom).moveToElement(dragTo).release(dragTo).build();
                        dragAndDrop.perform();
                        LOG.log(Level.SEVERE,monitorID + " draging ad drop is successful successful");

                    }else{LOG.log(Level.SEVERE,monitorID + " element is not available for the drag and drop");}
		        }
                this.setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while draging of " + String.valueOf(by1) + " " + identifier1 + "=" + value1 + " to  :::::: "+String.valueOf(by2)+" "+identifier2+"="+value2 + getExceptionMessage(e));
        }
    }

    public void setOtpAndSubmit(String otpInputIdentifier, String submitButtonIdentifier){
        if(!playOn) return;
        try{
            // Both arguments must be "type=value". Only the first two parts of the split are used,
            // so any text after a second "=" in the value is dropped.
            String[] firstIdentifier = otpInputIdentifier.split("=");
            String[] secondIdenitifier = submitButtonIdentifier.split("=");
            boolean elementPresence =false;
            By by = getIdentifier(firstIdentifier[0], firstIdentifier[1]);
            if (waitForElementPresence(by)) {
                // enter the OTP and submit, retrying once while the submitted element is still on the page
                for (int i = 0; i <2; i++)  {
                    setText(firstIdentifier[0], firstIdentifier[1],"setOtpForTransaction","","");
                    clickElement(secondIdenitifier[0], secondIdenitifier[1],"","");
                    if(!playOn) return;
                    StepAction action = scriptStatus.getCurrentAction();
                    By previousElement = action.getBy();
                    try{
                        // Success is judged by the last acted-on element having left the page. If
                        // it is still present, the OTP is entered and submitted once more.
                        elementPresence = waitForElementPresence(previousElement);
                    }catch(Exception e){
                        LOG.log(Level.SEVERE,monitorID+" exception while getting the presence of last action in setting the otp "+e.getMessage());
                    }
                    
                    if(elementPresence){
                        LOG.log(Level.SEVERE,monitorID+"going to retry otp as last performed element "+previousElement+"is present on the page");
                    }else{
                        LOG.log(Level.SEVERE,monitorID+" last performed element "+previousElement+"is not present on the page, means otp authentication successful, so not going to retry ");
                        return;
                    }
                }

            }else{
                // A missing OTP field is not reported as an error; playback moves on.
                LOG.log(Level.SEVERE,monitorID+" element for the otp is not present, so need to proceed to next action ");
                return;
            }
        }catch(Exception e){
            LOG.log(Level.SEVERE,monitorID+"exception in setOTPAndClick "+e);
        }
    }
	public void performOtpAndSubmitAction (String otpInputIdentifier, String submitButtonIdentifier){
	}
    boolean isElementPresentEx = false;
    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
		setLastActionTime();
		isElementPresentEx = false;
		beginThinkTime();
        StepAction action = null;
        By by = null;
        try {
            // While intelligent play is replaying, the click reuses the current action instead of
            // adding a new one. This also stops the startIntelligentPlay call below from being
            // reached again, which would otherwise recurse.
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "click_element_test_play" : "click_element";
                action = new StepAction(actionName, identifier, value);

                action.setDisplayName(displayName);
				if ((intelligentPlayCandidates != null) && (!intelligentPlayCandidates.isEmpty()))
					action.setIntelligentPlayCandidates(intelligentPlayCandidates);

                addToStep(action);

				// In screenshot-data-collection mode with script updates enabled, every click goes
				// through intelligent play. That path calls back into this method with
				// isIntelligentPlay set, so returning here avoids a second click.
				if (updateScriptInScreenShotDc && isScreenShotDc) { // intelligent play performs the click
					startIntelligentPlay(actionName, identifier, value);
					return;
				}
            } else {
                action = scriptStatus.getCurrentAction();
            }
            by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                // A native click is used unless a JavaScript click was requested. It also requires
                // the element to be visible or the action to need a retry.
                if(!clickViaJs && (isElementVisible || action.isRetryRequired())){
                    element.click();
                    LOG.log(Level.SEVERE, monitorID + " clickElement - " + identifier + " - " + value + " : Success");
                } else{
                            JavascriptExecutor executor = (JavascriptExecutor) driver;
                            executor.executeScript("arguments[0].click();", element);
                            LOG.log(Level.SEVERE, monitorID + " proceeding click with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs "+ clickViaJs+" isElement Visible "+isElementVisible);
                            // After a JavaScript click both flags are reset, so the next click
                            // defaults to a native click.
                            clickViaJs = false;
                            isElementVisible = true;
                        } 
            } else {
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }            
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while clickElement of " + String.valueOf(by) + " " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
			// Suppresses the failure report when isElementPresentEx has been set during this call;
			// it is reset to false at the start of each click.
			if (! isElementPresentEx)
				scriptStatus.onException(e, driver);
        }        
    }
    public  boolean checkFileType(WebElement element){
        String elementType =element.getAttribute("type");
            // The element's type attribute is used as a case-insensitive pattern and searched for
            // within the fixed text "file".
            Pattern pattern = Pattern.compile(elementType,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher("file");
            if(matcher.find()){
                return true;
                }
            return false;
    }
}
