package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WPARequestHandler {	

	public boolean isMaxClientErrorChecked = false,isUnableTobindPort = false;
	 
	private static String mod = "HOMEPAGE";
	
		
	
	String monitorid = "", url = "",collectionTime = ""+System.currentTimeMillis(), imgName = "";
	boolean  sendHeader =false;
	private XMLNode urlDetails = null;
	private String imagesPath = System.getProperty("eum.home") + File.separator+"screenshot" + File.separator+"screenshotImages"+File.separator;
	private String monitorType = "SCREENSHOT";
	String xmlResp = "";
	

	
	private void retryLoadIfPageNotLoad(WebDriver webDriver) {
		boolean pageLoadNotTimedout = true;
		boolean waitForPageLoad = false;
		
		try{
			signalBrowserToPrepareForLoad(webDriver);
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> going to retry for loading url "+url);
			webDriver.navigate().to(url);
			try{
				stopBrowser(webDriver);
			} catch (Exception e) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  webDriver navigation stop browser failed "+e.getMessage());
			}						
		} catch (Exception wpaEx) {
				pageLoadNotTimedout = false;
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> WPA browser timedout, proceeding with screenshot for url "+url + ", and reason is :"+wpaEx.getLocalizedMessage());
		}	
		
		// The load wait is skipped when navigation threw. A failed stop after navigating is only
		// logged and does not skip it.
		if (pageLoadNotTimedout) {
			try{
				waitForPageLoad = waitForPageLoad(webDriver,8, false);
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] if the page has been loaded "+waitForPageLoad);			
			} catch (Exception e) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] Exception while waitingForPageLoad in second retry load for the monitor "+Util.getStackTrace(e));
			}
		}
	}
	
	private void signalBrowserToPrepareForLoad(WebDriver webDriver){
		
		try {
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :>>>> going to signal  ");
			Actions action = new Actions(webDriver);
			loadLocalHost(webDriver);
			action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();

			String currMon = "";boolean dataSet=false;

			LocalStorageJS ls = new LocalStorageJS(webDriver);
			// Checks at most twice, 1 s apart. It resends the arrow-key pair while recheckMonId is
			// empty or names another monitor, and stops early on a match. dataSet is only logged.
			for (int i = 0; i < 2; i++) {
				Thread.sleep(1000);				
				currMon = ls.getItemFromLocalStorage("recheckMonId");
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :recheckMonId : "+currMon);
				
				if(currMon==null || currMon.isEmpty() || currMon.equals("")){
					action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();					
				}else{
					if(String.valueOf(monitorid).equals(currMon)){
						dataSet=true;
						break;
					}else{
						action.sendKeys(Keys.ARROW_UP).sendKeys(Keys.ARROW_UP).perform();
					}
				}
			}
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] :>>>> if the data has been set "+dataSet);
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] :>>>> exception while sending the signal to the browser ");
		}
	}
	
	
	
	public void setMaxClientCount(String webDriverErrorMsg){
		try{
			// The max-client count is skipped on a probe. Each flag lets its counter grow at most
			// once per handler instance. A null message throws and is only logged.
			if(!ObjectHolder.isProbe() && !isMaxClientErrorChecked && !webDriverErrorMsg.isEmpty() && webDriverErrorMsg.contains("Maximum number of clients reachedError")){
				isMaxClientErrorChecked = true;
				RealBrowserExecutorPool.maxClientWPACount++;
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Incrementing done for maxCleint Error, no count is  "+RealBrowserExecutorPool.maxClientWPACount);				
			}else if(!isUnableTobindPort && !webDriverErrorMsg.isEmpty() && webDriverErrorMsg.contains("Unable to bind to locking port")){
				isUnableTobindPort = true;
				RealBrowserExecutorPool.unabletobindportCount++;
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Incrementing done for unable to bind port, no count is  "+RealBrowserExecutorPool.unabletobindportCount);				
			}
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Exception while setting the MaxCleintReached Count ");
		}
	}
	
	
	public String addonUrl = "";
	
	
	
	public void clearLocalStorage(WebDriver driver){
		try{
			String jsClearScript =" return localStorage.clear();";			
			JavascriptExecutor js = ((JavascriptExecutor)driver);
			js.executeScript(jsClearScript);
		}catch(Exception e){
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] exception while resetting the addon Data "+e.getMessage());
		}
	}
	
	public void resetLocalStorage(WebDriver driver, Boolean clearAddonUrl){
		try{
			 EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] going to clear the localstorage object ");
			 stopCurrentBrowser(driver);
			 setActionToGetData(driver, "F9", "U", 5);
			 setActionToGetData(driver, "ARROW_UP", "U", 3);
			 clearLocalStorage(driver);
			 
			 // A null Boolean throws on unboxing here and is only logged.
			 if(clearAddonUrl){
				 // localStorage is per origin, so this second clear empties the addon page's
				 // storage, separately from the page cleared above.
				 driver.get(addonUrl);
				 clearLocalStorage(driver);
			 }
		}catch(Exception e){
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] execption while clearing the localstoarge "+e);
		}
	}
	
	public boolean triggerXmlFromTheAddon(WebDriver driver, int timeout) {
		boolean harTriggered =false;
		try{
			ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
	            	public Boolean apply(WebDriver driver) {
	            		try { 
	                        JavascriptExecutor js = (JavascriptExecutor)driver;
	                        // The condition re-runs this export script on every poll until a har
	                        // shows up in local storage, so the export can be triggered more than
	                        // once.
	                        String options = "var options = {\n"
	                                + "  };\n"
	                                + "\n"
	                                + "  console.log(\"-> triggering export...\");\n"
	                                + "\n"
	                                + "var harcheck =\"abc\";  var start = new Date();\n"
	                                + "  HAR.triggerExport(options).then(function(xmlRespFromAddon) {\n"
	                                + "    var ellapsed = new Date(); \n"
	                                + "   console.log(\"-> Done123! (\" + ellapsed + \"ms)\", harcheck);\n"
	                                + "  }); " ;
	                        js.executeScript(options);
	                        boolean isHarStored = storeHarWithoutWait(driver);
	                        
	                        EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  triggering the har is true, and storing the har is "+isHarStored);
	                        return isHarStored;
	                        
	            		}catch(Exception e){
	            			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"]  triggering the har is false");
	                        return false;
	            		}
	            	}
	            };
			
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : going to trigger the har  ");
			
			
			Wait<WebDriver> wait = new WebDriverWait(driver, timeout);
			
			// until keeps polling while apply returns false. On timeout it throws, which lands in
			// the catch and yields false.
			harTriggered = wait.until(expectation);
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : returning the har status  "+harTriggered);

		}catch(Exception e){						
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : Exception while storing the har failed   ");
			harTriggered = false;
		}
		return harTriggered;
	}
	public boolean pageResponseState = false;
	public boolean storeHar(final WebDriver webdriver,final int timeout){
		try{
			final JavascriptExecutor js =(JavascriptExecutor)webdriver;
			Wait<WebDriver> wait = new WebDriverWait(webdriver, timeout);
			boolean isHarFromTheAddon = wait.until(new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver webdriver) {
					String getHarFileFromLS = "return localStorage.getItem(\"harFIle\");";
					Object harFile = js.executeScript(getHarFileFromLS);		
					if(harFile!=null){
						EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : har file is not null, now going to store ");
						// Resolves to the String overload on the outer class, which writes the
						// file.
						storeHar(harFile.toString());
						return true;
					}
					return false;
				}
			});
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : har storage is  "+isHarFromTheAddon);  
			
			// until only returns once the condition is true, so reaching here means a har was
			// found and written. A timeout ends in the catch.
			return true;			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while going to store har "+e.getMessage());  							
		}						
		return false;
	}
	
	public boolean storeHarWithoutWait(final WebDriver webdriver){
		try{
			boolean isHarStored =false;
			final JavascriptExecutor js =(JavascriptExecutor)webdriver;
			String getHarFileFromLS = "return localStorage.getItem(\"harFIle\");";
			Object harFile = js.executeScript(getHarFileFromLS);		
			if(harFile!=null){
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :storeHarWithoutWait : har file is not null, now going to store ");
				storeHar(harFile.toString());
				isHarStored = true;
			}
			
			return isHarStored;			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while going to store har "+e.getMessage());  							
		}						
		return false;
	}
	
	public void storeHar(String harLog){
		FileWriter fw=null;
		try{
			// Nothing is written for a null or empty log, or when the target path is rejected.
			if(harLog !=null && !harLog.isEmpty() && EUMSecurityUtil.isValidFilePath(imagesPath + imgName +".har")){
				fw = new FileWriter(new File(imagesPath + imgName +".har"));
				fw.write(harLog.toString());
				fw.close();
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : har file saved  ");
			}
		} catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while storing the har  "+e.getMessage());  							
		} finally{
			try{
				if (fw!=null) {
					// Covers the case where write throws before the close in the try block.
					fw.close();	
				}
			}catch(Exception e){
		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while closing the file in storeHar ");
			}	
		}
	}
	
	public void setClickViaJs(WebDriver webDriver,WebElement wel) {
		try{
			JavascriptExecutor executor = (JavascriptExecutor) webDriver;
			executor.executeScript("arguments[0].click();", wel);
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to click the body via javascript -> success ");
		} catch (Exception ex) {

		}
	}
	
	public void clickOnBodyToActivateThePage(WebDriver webDriver) {
		WebElement wel = null;		
		try {
			wel = webDriver.findElement(By.xpath("//body"));
			wel.click();
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] click success via normal click ");
		} catch (Exception ex) {
			// The script click is only tried when the body element was found. If findElement
			// itself failed, no click happens.
			if(wel !=null){				
				setClickViaJs(webDriver, wel);				
			}
		}
	}
	
	public boolean isPerfSet =false;
	
	public boolean waitForPageLoad(int ignoredTimeout,WebDriver driver){
		final WebDriver theDriver = driver;
		// These are instance fields, so they are reset here before every wait; otherwise a
		// previous load's result would leak into this one.
		pageResponseState = false;isPerfSet=false;
		try{
			final JavascriptExecutor js =(JavascriptExecutor)driver;
			// Used as the wait length in seconds.
			int waitTime = ignoredTimeout;
			Wait<WebDriver> wait = new WebDriverWait(driver, waitTime);
			
			boolean pageloaded = wait.until(new ExpectedCondition<Boolean>() {
				
				// These counters live in the condition object, so they restart at zero for each
				// call of this method.
				int countInExp =0;boolean isOdd=false;
			    public Boolean apply(WebDriver d) {
			    	countInExp++;
			    	try{
			    		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : page loaded count is "+countInExp); 
			    		
			    		Object xmlrespAddon=null,harFile=null,linkRes=null;
			    		
			    		// Alternates the key actions on each poll until the performance data is set
			    		if(!isPerfSet){
			    			if(isOdd){
			    			  isPerfSet =setActionToGetData(theDriver, "ARROW_DOWN", "D", 1);
			    			  isOdd = false;
			    			} else{
			    			  isPerfSet =setActionToGetData(theDriver, "F2", "D", 1);
			    			  // This result overwrites the F2 result on the line above, so only
			    			  // the TAB outcome decides whether polling keeps sending keys.
			    			  isPerfSet =setActionToGetData(theDriver, "TAB", "D", 1);
			    			  isOdd = true;
			    			}
			    		}				
						
					// With the initial "SCREENSHOT" monitorType, the else branch runs.
					if(monitorType.equals("HOMEPAGE")){
							String getResponseFromLS = "return localStorage.getItem(\"xmlrespAddon\");";
							try{
								xmlrespAddon = js.executeScript(getResponseFromLS);
							} catch(Exception e) {EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] location storage object is not defined ");}
						
					} else {
							try{								
							String getLinkResponseFromLS = "return localStorage.getItem(\"xmlrespAddon\");";
							linkRes = js.executeScript(getLinkResponseFromLS);													
							
								if(linkRes != null){
								String linkResp = linkRes.toString().trim().replace("$MID$", monitorid).replace("$COLLTIME$", collectionTime).replaceAll("_s24_quote_sign","\"").replaceAll("_LINE_SEPA_", "\n");
								XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(linkResp.getBytes()));
								// Takes only the first child of URLDETAILS. If that node is
								// missing, the exception skips the urlResp read below, so
								// xmlrespAddon stays null for this poll.
								urlDetails = (XMLNode) x.getRootNode().getChildNode("URLDETAILS").getChildNodes().get(0);
								EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] link REsponse "+linkResp);
							}
							xmlrespAddon = js.executeScript("return localStorage.getItem(\"urlResp\");");
						}catch(Exception e){
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] link REsponse exception "+e);
						}
					}
						
					// Fires on exactly the ninth poll, so the browser is stopped once per wait.
					// With Selenium's default 500 ms polling this is about 4 s in, plus the time
					// each poll takes.
					if(countInExp==9){
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to stop the browser from the pageLoad Event ");  			
						stopCurrentBrowser(theDriver);
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : now the countExp Size is "+countInExp);  			
					}
					
					// The window.wpa_resp fallback is only tried from the tenth poll on, after the
					// stop above, and only when local storage gave nothing.
					if(countInExp>9 && xmlrespAddon==null){
						try{
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] going to check from xray vision ");  			
							xmlrespAddon = js.executeScript("return window.wpa_resp.xmlresponse");
						}catch(Exception e){
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] exception while getting the xRay vision from the addon ");  			
						}
					}
					
					// Polls 18 to 26 click the body. Outside that window no click is sent.
					if(countInExp > 17 && countInExp < 27) {
						clickOnBodyToActivateThePage(theDriver);
					}
					
					if(xmlrespAddon!=null){								
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] page has been loaded "); 
						xmlResp = xmlrespAddon.toString();
						
						if(sendHeader) {
							xmlResp = xmlResp.replaceAll("resp_del","");
							
						} else {
							// The lazy match removes each resp_del pair together with whatever
							// lies between them. For example, "a resp_delXresp_del b" becomes "a
							// b", while the sendHeader branch gives "a X b".
							xmlResp = xmlResp.replaceAll("resp_del.*?resp_del","");
						} 						
						// Placeholder and quote restoration run after the marker strip, so text
						// inside a removed pair is never substituted.
						xmlResp = xmlResp.replace("$MID$", monitorid).replace("$COLLTIME$", collectionTime).replaceAll("_LINE_SEPA_", "\n").replaceAll("_s24_quote_sign","\"");
						// Drops the first and last character, so a 7-character response keeps its
						// middle 5. A response shorter than 2 characters throws here; the catch
						// below returns false and the wait polls again.
						xmlResp = xmlResp.substring(1,xmlResp.length()-1);
						return true;
					}
					return false;
			    	}catch(Exception e){
						EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception in loadPage in apply meth "+e.getMessage());  		
					}					
					
					return false;
				
			    }
			});
			if(pageloaded) {
				pageResponseState = true;
			}
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : if page has been downloaded "+pageloaded);  			
		}catch(Exception e){
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : exception while loading the page "+e.getMessage());  
		}		
		return pageResponseState;
	}

}
