package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver 
{
	protected static final Logger LOG = Constants.REALBROWSER_LOGS;

	public  boolean 							isDynamicFrameIsOn=false;
	private WebDriver 								webDriver;

	protected EventFiringWebDriver 					driver;
	protected WebDriverBackedSelenium 				webDriverBackedSelenium;
	private ScriptStatus 							scriptStatus=new ScriptStatus(this);

	public String 									monitorID="0";
	private boolean 								isScreenShotDc;

	private long 									frameTimeOut=10;
	private boolean 								isTestPlayBack;

	private int 									windowLoadTimeout=10; 
	private boolean 								updateScriptInScreenShotDc=false; 
	protected TransactionStep 						currentStep=null;

	protected boolean 								playOn = true; 
	private boolean 								isIntelligentPlay=false;
	private String 									mainWindowHandle="";

	public int 										dynamicFrameCriteria=90;

	static List frameAbsLocation= new LinkedList();

	//action as type keys 
	public void typeKeys(String locatorType, String locator, String values,String displayName,String intelligentPlayCandidates,String isUseType) {
		// When playback has been stopped every action returns at once, so later steps of a failed
		// script are neither recorded nor run.
		if(!playOn) return;

		boolean isUseTypeCheck=false;
		// isUseType must not be null. An empty string leaves the flag false, so typeKeys is used
		// rather than type.
		if(!isUseType.equals(""))
		{
		 isUseTypeCheck=Boolean.parseBoolean(isUseType);
		}
		beginThinkTime();
		StepAction stepAction=null;
		try
		{
			// In intelligent play the current action is reused instead of recording a new step, so
			// the step list is not extended twice for one action.
			if(!isIntelligentPlay)
			{
				String actionName= isTestPlayBack ? "type_keys_test_play" :"typeKeys";
				stepAction=new StepAction(actionName,locatorType,locator);
				stepAction.setDisplayName(displayName);
				
				if(intelligentPlayCandidates!=null && !intelligentPlayCandidates.isEmpty())
					stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
				
				addToStep(stepAction);
				//if intelligent play is required from screenshot dc then starts process flow of sc dc		
				if(updateScriptInScreenShotDc && isScreenShotDc)
				{
					startIntelligentPlay(actionName,locatorType,locator);
					return;
				}

			}
			else
			{
				stepAction=scriptStatus.getCurrentAction();
			}
			
			stepAction.setBy(getIdentifier(locatorType, locator));
			By by = getIdentifier(locatorType, locator);
			stepAction.setBy(by);
			WebElement element=null;
			if(!waitForElementPresence(by))
			{
				throw new NoSuchElementException("Unable to locate element "+locatorType+"="+locator);
			}

			//a value cannot be typed into an input of type=file
			if(!checkFileType(driver.findElement(getIdentifier(locatorType, locator))))
			{
				// These values are sent as single special keys. Any other value is passed on as
				// literal text.
				if(values.equals("VK_ENTER"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.RETURN);
				}
				else if(values.equals("${KEY_ENTER}"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.ENTER);
				}
				else if(values.equals("${KEY_DOWN}"))
				{
					driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.DOWN);
				}
				else if(isUseTypeCheck)
				{
					
						webDriverBackedSelenium.type(getLocator(locatorType, locator), values);
						LOG.log(Level.SEVERE, monitorID+" using type of webdriverbackedSelenium "    );
				}
				else
				{
					webDriverBackedSelenium.typeKeys(getLocator(locatorType, locator), values);
					LOG.log(Level.SEVERE, monitorID+" using typeKeys of webdriverbackedSelenium "    );
				}
				LOG.log(Level.SEVERE,monitorID+" typeKeys locatorType  = "+locator+", Values = "+values+" : Success");
			}
			else
			{
				LOG.log(Level.SEVERE,monitorID+" typeKeys locatorType  = "+locator+", Values = "+values+" : its file type so cant enter the value");
			}
			
			setPreviousAction("otpl");
		} 
		catch (Exception e) 
		{
			LOG.log(Level.SEVERE,monitorID+" Exception notified while typeKeys of "+locatorType+"="+locator+" is  :::::: "+getExceptionMessage(e));
			scriptStatus.onException(e,driver);
		}
	}

	//action as select window
	private String windowIdentidentifiers ="";
	/**
	 * This is polled by WebDriverWait until it returns true. Title is tried first, then name, then
	 * index, and only the first that matches is reported.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean> {
		private String name;
		private String title;
		private int index = -1;
		private WebDriverBackedSelenium webDriverBackedSelenium;

		public WindowExpectation(String name,String title,String index,WebDriverBackedSelenium webDriverBackedSelenium) 
		{
			this.name = name;
			this.title = title;
			if(index!=null && !index.isEmpty())
				this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}

		@Override
		public Boolean apply(WebDriver driver) 
		{
			boolean windowAvailable = false;
			// The outer field is cleared on every poll, so it only holds the identifiers from the
			// last attempt. For a title match it ends as "#SEP#title=Foo#SEP#".
			windowIdentidentifiers ="";
			try
			{
				List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
				List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());
				if(title!=null && !title.isEmpty() && windowTitles.contains(title))
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with title = " + title + " - Success");
					windowIdentidentifiers = "#SEP#title="+title;
					windowAvailable = true;
				}

				if(!windowAvailable && name!=null && !name.isEmpty() && windowNames.contains(name))
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with name = " + name + " - Success");
					windowIdentidentifiers += "#SEP#name="+name;
					windowAvailable = true;
				}
				// Index -1 means no index was given. The index counts as present once either list
				// has at least that many entries, so with 3 windows, index 3 matches and index 4
				// does not.
				if(!windowAvailable && (windowNames.size() >= index || windowTitles.size() >= index) && index!=-1)
				{
					LOG.log(Level.SEVERE, monitorID +" Wait for window with index = " + index + " - Success");
					windowIdentidentifiers += "#SEP#index="+index;
					windowAvailable = true;
				}
				
				if(!windowIdentidentifiers.isEmpty())
				{
					LOG.log(Level.SEVERE, monitorID +" window identifiers are  = " + windowIdentidentifiers);
					windowIdentidentifiers+="#SEP#";
				}

			}
			catch(Exception e)
			{
				LOG.log(Level.SEVERE, monitorID +" Exception while waiting for windows - "+e+"\n"+Util.getStackTrace(e));
			}

			return windowAvailable;
		}
	}

	public boolean waitForWindow(String name,String title,String index) 
	{
		try 
		{
			// windowLoadTimeout is in seconds. A timeout is caught below and reported as false,
			// not thrown.
			WebDriverWait wait = new WebDriverWait(webDriver, windowLoadTimeout);
			return wait.until(new WindowExpectation(name,title,index,webDriverBackedSelenium));
		}
		catch (Throwable error) 
		{
			LOG.log(Level.SEVERE, monitorID +" Wait for Window with name="+name+" ,title="+title+", index="+index+" - Failed"+Util.getStackTrace(error));
			return false;		
		}
	}


	public void selectWindowByName(String name)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {

			StepAction action=new StepAction("select_window","name",name);
			addToStep(action);

			// Either value is treated as "main handle not yet captured", so the first window
			// action records the handle that is current at that moment.
			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}
			//selectWindow with content goes back to the main window
			if(name.equals("mainwindow")||name.equals("content"))
			{
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID +" Select Window with name="+name+" - Success");
				return;
			}


			if(!waitForWindow(name, null, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window name="+name+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name="+name),driver);
				return;
			}

			webDriverBackedSelenium.selectWindow("name="+name);
			LOG.log(Level.SEVERE, monitorID +" Select Window with name="+name+" - Success");

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with name="+name+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	public void selectWindowByTitle(String title)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();

		try {
			StepAction action=new StepAction("select_window","title",title);
			addToStep(action);

			if(!waitForWindow(null, title, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window title="+title+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title="+title),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("title="+title);
			LOG.log(Level.SEVERE, monitorID +" Select Window with title="+title+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with title "+title+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	public void selectWindowByIndex(String index)
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {
			StepAction action=new StepAction("select_window","index",index);
			addToStep(action);

			if(!waitForWindow(null, null, index))
			{
				LOG.log(Level.SEVERE, monitorID +" Window index="+index+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index="+index),driver);
				return;
			}

			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			int counter=Integer.parseInt(index); 
			String handle;
			// The index is 1-based and the counter is decremented before the test. Index 1
			// switches to the first handle and index 3 skips two. An index beyond the handle count
			// switches nowhere and raises no error.
			while(it.hasNext()) {
				handle=it.next();
				LOG.log(Level.SEVERE,monitorID+"Handle : "+handle);
				--counter;
				if(counter > 0 )
					continue;
				driver.switchTo().window(handle);
				LOG.log(Level.SEVERE, monitorID +" Select Window with index="+index+" - Success");
				break;
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectWindow with index="+index+" is "+ex+" :::::: "+ex.getMessage());
			// This switches back to the main window so that a failed index switch does not leave
			// the driver on an unknown window.
			driver.switchTo().window(mainWindowHandle);
			scriptStatus.onException(ex,driver);
		}
	}

	public void closeWindowByName(String name)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","name",name);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}
			//the main window is never closed
			if(name.equals("mainwindow")||name.equals("content"))return;

			if(!waitForWindow(name, null, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window name="+name+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name="+name),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("name="+name);
			// After close the driver still points at the closed window, so it must switch back to
			// the main window before any further command.
			driver.close();
			driver.switchTo().window(mainWindowHandle);

			LOG.log(Level.SEVERE, monitorID +" Close Window with name="+name+" - Success");

		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with name="+name+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	public void closeWindowByTitle(String title)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","title",title);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}

			if(!waitForWindow(null, title, null))
			{
				LOG.log(Level.SEVERE, monitorID +" Window title="+title+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title="+title),driver);
				return;
			}
			webDriverBackedSelenium.selectWindow("title="+title);
			driver.close();
			driver.switchTo().window(mainWindowHandle);
			LOG.log(Level.SEVERE, monitorID +" Close Window with title="+title+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with title "+title+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	public void closeWindowByIndex(String index)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			StepAction action=new StepAction("close_window","index",index);
			addToStep(action);

			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID +" MainWindow Handle "+mainWindowHandle);
			}

			//index 1 is the main window, which is never closed
			LOG.log(Level.SEVERE, monitorID +" no of windows available "+webDriver.getWindowHandles().size());
			// A non-numeric index throws NumberFormatException here, which is reported through the
			// catch below.
			if(index!= null && Integer.parseInt(index)==1) {return;}

			if(!waitForWindow(null, null, index))
			{
				LOG.log(Level.SEVERE, monitorID +" Window index="+index+" not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index="+index),driver);
				return;
			}

			Set<String> handleSet = driver.getWindowHandles();
			Iterator<String> it = handleSet.iterator();
			int counter=Integer.parseInt(index); 
			String handle;
			// This takes the index-th handle: index 2 reads two handles. If the set runs out
			// first, the method returns without closing anything.
			do {
				if(!it.hasNext())
					return;
				handle=it.next();
			} while(--counter > 0);
			driver.switchTo().window(handle);
			driver.close();
			driver.switchTo().window(mainWindowHandle);

			LOG.log(Level.SEVERE, monitorID +" Close Window with index="+index+" - Success");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while closeWindow with index="+index+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}
	}

	//action as switch to frame
	public void selectFrame(String frameName)
	{
		selectFrame(frameName, "name");

	}

	public void selectFrame(String frameName,String identifier)
	{
		if(!playOn) return;

		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID +" Looking for Window with Frame "+frameName);
			StepAction action=new StepAction("select_frame",identifier,frameName);
			addToStep(action);
			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
			}
			// "relative=up" returns to the top-level document, not just the parent frame.
			if(frameName.equals("relative=up"))
			{
				// currentStep is expected to be set by addToStep. If it is null, the
				// NullPointerException is reported through the catch.
				currentStep.setCandidate("relative=up");
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().defaultContent();
				LOG.log(Level.SEVERE, monitorID +" Setting content Frame Success");
			}
			else
			{
				currentStep.setCandidate("default="+frameName);
				currentStep.setFWCandidate("frame");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().frame(frameName);
				LOG.log(Level.SEVERE, monitorID +" Setting "+frameName+" Frame Success");
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectFrame of "+frameName+" is "+ex+" :::::: "+ex.getMessage());
			scriptStatus.onException(ex,driver);
		}

	}

	public boolean isIframePresent(String frame)
	{
		LOG.log(Level.SEVERE, monitorID +" in iframePresentmethode for "+frame);
		String htmlContent = webDriverBackedSelenium.getHtmlSource();
		// The argument is compiled as a case-insensitive regular expression, so metacharacters in
		// it are not literal. Any match anywhere in the page source counts.
		Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);
		if(matcher.find())
		{
			LOG.log(Level.SEVERE, monitorID +" returning true for "+frame);
			return true;
		}
		LOG.log(Level.SEVERE, monitorID +" returning false for "+frame);
		return false;
	}

	public void selectFrameById(String frameId) 
	{
		if(!playOn) return;

		setLastActionTime();
		beginThinkTime();
		try {

			LOG.log(Level.SEVERE, monitorID +" Looking for iframe with id "+frameId);
			StepAction action=new StepAction("select_frame","id",frameId);
			addToStep(action);
			if(mainWindowHandle.equals("")||mainWindowHandle.equals("23")){
				mainWindowHandle=driver.getWindowHandle();
			}
			
			List<WebElement> iframes=null;
			// The driver timeout is lowered while frames are scanned (10 - 5 = 5 with the
			// defaults). It is restored on both the normal and the exception path.
			setDriverTimeoutForFrame(frameTimeOut-5);
			iframes = driver.findElements(By.xpath("//iframe"));
			if (iframes != null) {
				// Both iframe and frame elements are collected, iframes first, so an iframe wins
				// when both carry the same id.
				iframes.addAll(driver.findElements(By.xpath("//frame")));
			} else {
				iframes = driver.findElements(By.xpath("//frame"));
			}
			
			 //Adding Absolute XPath frames
			if(!frameAbsLocation.isEmpty()){
				LOG.log(Level.SEVERE,monitorID+"going to add absolute frame xpath in selectframe by id "+frameId);
				iframes.addAll(getFrameElementOnAbsPath());
			}
			
			for(WebElement iframe : iframes)
			{
				String iframeId=iframe.getAttribute("id");
				// Because && binds tighter than ||, the dynamic comparison runs even when the id
				// attribute is null. A match needs a score above dynamicFrameCriteria, which is 90
				// by default. Only the first matching frame is selected.
				if(iframeId!=null && iframeId.equals(frameId) || ((isDynamicFrameIsOn) && (getMatchedDyanmicFrame(iframeId,frameId)>dynamicFrameCriteria)) ){
					driver.switchTo().frame(iframe);				    
					LOG.log(Level.SEVERE, monitorID +" Setting "+iframeId+" Frame Success");
					break;
				}
			}
			
			// If no frame matched, no error is raised and the driver stays in its current context.
			setDriverMaxTimeOut();
			return;
		} catch (Exception ex) {
			setDriverMaxTimeOut();
			LOG.log(Level.SEVERE,monitorID+" Exception notified while selectFrameById of "+frameId+" is "+ex+" :::::: "+ex.getMessage());
			// An exception without a message is replaced by one that names the missing frame, so
			// the status always carries a readable cause.
			if(ex.getMessage()!=null)
				scriptStatus.onException(ex,driver);
			else
				scriptStatus.onException(new Exception("unable to locate frame"),driver);
		}
	}
}
