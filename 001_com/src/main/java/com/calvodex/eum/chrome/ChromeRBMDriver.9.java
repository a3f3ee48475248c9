package com.calvodex.eum.chrome;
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
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Plays back window and frame actions on the wrapped WebDriver, records each one as a StepAction,
 * and reports failures through ChromeStatus instead of throwing them.
 */
public class ChromeRBMDriver {

	public static Logger log = ChromeLogger.getLogger("REALBROWSER");
	public boolean isDynamicFrameIsOn = false;
	public WebDriver webDriver;
	public EventFiringWebDriver driver;	
	private ChromeStatus scriptStatus = new ChromeStatus(this);
	public String monitorID;
	protected TransactionStep currentStep = null;
	
	private int windowLoadTimeout = 10;
	
	private String mainWindowHandle="";
	
	public WebDriverBackedSelenium webDriverBackedSelenium;	
	
	/**
	 * While false, every action returns at once without recording a step.
	 */
	protected boolean playOn = true;	
	
	private String windowIdentidentifiers="";
	
	/**
	 * Static, so every driver instance in the JVM shares the same absolute frame locations.
	 */
	static List frameAbsLocation = new LinkedList();

	/**
	 * Wait condition that succeeds once a window matches by title, then by name, then by index,
	 * and records in windowIdentidentifiers which of them matched.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean> {
		private String name;
		private String title;
		private int index;
		private WebDriverBackedSelenium webDriverBackedSelenium;
		
		public WindowExpectation(String name, String title, String index, WebDriverBackedSelenium webDriverBackedSelenium) {
			this.name = name;
			this.title = title;
			if(index != null && !index.isEmpty())
			this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}
		
		@Override
		public Boolean apply(WebDriver driver) {
			boolean windowAvailable = false;
			// Cleared on every poll, so only the matches of the latest attempt remain.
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
				// Operand order is kept as it stands because a change here alters which windows
				// count as available.
				if((!windowAvailable) && windowNames.size() >= index || windowTitles.size() >= index) {
					log.log(Level.SEVERE, monitorID+" Wait for window with index = " + index + " - Success");
					windowIdentidentifiers=windowIdentidentifiers+"#SEP#index="+index;
					windowAvailable = true;
				}
				// The list also ends with a separator; a title match on "Home" alone leaves
				// "#SEP#title=Home#SEP#".
				if(!windowIdentidentifiers.isEmpty()){
					log.log(Level.SEVERE, monitorID+" window identifiers are  = " + windowIdentidentifiers);
					windowIdentidentifiers=windowIdentidentifiers+"#SEP#";
				}
			}catch(Exception e){
				// Errors count as no match, so WebDriverWait keeps polling until its timeout.
				log.log(Level.SEVERE, monitorID+" Exception while waiting for windows - " + e + "\n" + ChromeUtil.getStackTrace(e));
			}
			return windowAvailable;
		}
	}
	
	public boolean waitForWindow(String name, String title, String index) {
		try {
			// windowLoadTimeout is in seconds for this WebDriverWait constructor.
			WebDriverWait wait = new WebDriverWait(webDriver, windowLoadTimeout);
			return wait.until(new WindowExpectation(name, title, index, webDriverBackedSelenium));
		} catch (Throwable error) {
			// Any Throwable, including the wait timing out, becomes false rather than propagating.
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
			// These reserved names return to the main window instead of waiting for a window by
			// name.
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
			
			// Captured only after the named window is known to exist and before switching, so it
			// holds the window that was current at the first switch.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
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
			
			// Window order follows the iteration order of getWindowHandles.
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
			// On failure, focus goes back to the main window before the error is reported.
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
			// The main handle is taken before any switch so there is a live window to return to
			// after closing.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				log.log(Level.SEVERE, monitorID+" MainWindow Handle "+mainWindowHandle);
			}
			
			// The main window is never closed by name.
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
			// Index 1 is left open. A non-numeric index throws NumberFormatException, which the
			// catch below reports.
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
			// Same 1-based walk as in selectWindowByIndex, so index 3 closes the third handle
			// returned.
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
			
			// relative=up goes to the top-level document, not just the parent frame.
			if (frameName.equals("relative=up")) {
				// currentStep is read right after addToStep; if it is null, the
				// NullPointerException is reported through onException.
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
	
	/**
	 * The argument is compiled as a case-insensitive regular expression and searched in the raw
	 * page source. A match can come from text or script as well as markup, and "<frame" also
	 * matches "<frameset".
	 */
	public boolean isIframePresent(String frame){
		log.log(Level.SEVERE, monitorID+" in iframePresentmethode for " + frame);
		String htmlContent = webDriverBackedSelenium.getHtmlSource();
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
			// The collected list holds iframes first, then frames.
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
				// For ids the score must be strictly above the criteria; an equal score is not
				// enough.
				if ((iframeId != null && iframeId.equals(frameId)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(iframeId,frameId) > dynamicFrameCriteria)) {
					driver.switchTo().frame(iframe);
					log.log(Level.SEVERE, monitorID+" Setting " + iframeId + " Frame Success");
					return;
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, monitorID+" Exception notified while selectFrameById of " + frameId + " is " + ex + " :::::: " + ex.getMessage());
			// Exceptions without a message are replaced so the report carries a readable reason.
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
					// For names an equal score is enough. The first frame that matches wins and
					// later frames are not looked at.
					if ((name != null && name.equals(frameName)) || (isDynamicFrameIsOn && getMatchedDyanmicFrame(name,frameName) >= dynamicFrameCriteria)) {
						frameselected = true;
						driver.switchTo().frame(iframe);
						log.log(Level.SEVERE, monitorID+" Setting " + name + " Frame Success");
						break;
					}
			}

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
	 */
	public int dynamicFrameCriteria = 90;
	/**
	 * A value that does not parse as an int is logged and the previous criteria is kept.
	 */
	public void setDynamicFrameCriteria(String dynamicFrameCriteria){
		try{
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
			if(frameIdentifier1.indexOf(frameIdentifier2) != -1 || frameIdentifier2.indexOf(frameIdentifier1) != -1){
				isIndex = true;
				log.log(Level.SEVERE, monitorID + " going to select the frame as frame index is present ");
			}
			
			if(!isIndex){
				// Compares character by character up to the shorter length, so "frame_12" against
				// "frame_34" gives 6 of 8 equal, 6*100/8 = 75.
				int len = frameIdentifier1.length() > frameIdentifier2.length() ? frameIdentifier2.length() : frameIdentifier1.length(); 
				int matchedChar = 0;
				for(int count=0;count<len;count++){
					if(frameIdentifier1.charAt(count) == frameIdentifier2.charAt(count)){
						matchedChar++;
					}
				}
				// Integer division truncates the percentage. len cannot be 0 here, because an
				// empty identifier is contained in any string and takes the other branch.
				return (matchedChar*100/len);
			}else{
				// One above the criteria, so a containment match passes both the strict check used
				// for ids and the inclusive check used for names.
				return dynamicFrameCriteria + 1;
			}
		}
		catch(Exception e){
			// A null identifier ends up here and scores 0, so it never counts as a dynamic match.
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
			int indexCount = Integer.parseInt(frameIndex);
			
			// frameIndex is 0-based and must be below the number of collected frame elements. With
			// no frames in the source, iframes stays null and the frame is reported missing.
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
}
