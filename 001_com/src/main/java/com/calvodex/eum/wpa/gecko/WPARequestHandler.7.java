package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.io.File;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Wpa request Handler - will handle a web page request
 * 
 */
public class WPARequestHandler {

	/**
	 * Built once, when the class loads, from the eum.home system property, so every handler loads
	 * the same local page at agent/html/test.html under that directory.
	 */
	private static final String LOCALHOST_INDEX_HTML = CustomDriver
			.resolvePath("file:///" + System.getProperty("eum.home") + File.separator
					+ "agent" + File.separator + "html" + File.separator
					+ "test.html");

	private static String mod = "HOMEPAGE";
	String monitorid = "";
	/**
	 * Fixed when the handler is created; with monitorid it prefixes every log line so lines from
	 * one collection can be grouped.
	 */
	String collectionTime = "" + System.currentTimeMillis();
	/**
	 * Zero means no error has been recorded; any non-zero value stops further retries in
	 * waitForPageLoad.
	 */
	private int errorcode = 0;
	private String htmlresponse = "";
	private boolean storeHtmlResp = Boolean.FALSE;
	String xmlResp = "";
	
	private void stopCurrentBrowser(WebDriver driver) {
		try {
			((JavascriptExecutor) driver).executeScript(" return window.stop()", new Object[0]);
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while stopping the browser " + e);
		}
	}
	
	/**
	 * Wait for the page load to complete.
	 */
	public boolean waitForPageLoad(WebDriver driver, long pageLoadTime, boolean retry) {
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> 1111111");
		boolean until = false;
		try {
			// Wait for Js load
			ExpectedCondition<Boolean> expectation = new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver driver) {
					try {
						String data = (String) ((JavascriptExecutor) driver)
								.executeScript("return window.wpa_data");
						// Only a non-empty wpa_data ends the wait with a result; null or empty
						// keeps polling unless the error page is showing.
						if (data != null && !data.isEmpty()) {
							xmlResp = data;
							return true;
						} else {
							String title = driver.getTitle();
							// The error page also ends the wait with true, but xmlResp stays
							// empty. If the reason element is missing, errorTxt stays empty and
							// errorcode is left unchanged.
							if (title != null && title.equals("Problem loading page")) {
								String errorTxt = "";
								try{
									errorTxt = driver.findElement(By.id("errorTitleText")).getText();
								}catch(Exception e){
									EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> no errorText found, we need to redirect for response");
								}
								getErrorCode(errorTxt);
								return true;
							}else{
								return false;
							}
						}
					} catch (Exception e) {
						// An open alert makes page calls fail; accepting it and returning false
						// lets the next poll try again.
						if (e.getLocalizedMessage().toLowerCase().contains("modal")) {
							EUMLog.log(mod, "[" + monitorid + "_" + collectionTime
									+ "] : Exception occured due to alert while check doc state, accepting alert and continuing , alert closed:"
									+ acceptAlert(driver));
						}
						return false;
					}
				}
			};
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> creating webDriverwait with :" + pageLoadTime);
			// WebDriverWait reads pageLoadTime as seconds, and until throws on timeout instead of
			// returning false, so the retry path lives in the catch block.
			Wait<WebDriver> wait = new WebDriverWait(driver, pageLoadTime);
			until = wait.until(expectation);
		} catch (Throwable e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> errrrrror1 " + Util.getStackTrace(e));
			// An error code already set, for example from the error page, means a retry would not
			// help.
			if (errorcode != 0) {
				return false;
			}

			if (!until && retry) {
				boolean stat = retryGetResponse(driver);
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> retried waitForPageLoad again, status : " + stat);
				// Code 5108 is set here only when the retry failed, no other code was set, and
				// analyseLinksCount agrees.
				if (errorcode == 0 && !stat) {
					if (analyseLinksCount()) {
						errorcode = 5108;
					}
				}
				// The retry result replaces until, which is always false on this path.
				return stat;
			}
		}
		// Also reached after a timeout when retry is false; until is then false.
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> returning " + until);
		return until;
	}

	/**
	 * Maps the error page's title text to an error code by exact, case-sensitive match. Codes are
	 * not sequential in branch order. Unknown text falls back to 12501, the same code as "Unable
	 * to connect". Empty text sets nothing.
	 */
	private void getErrorCode(String errorTxt) {
		if (!errorTxt.isEmpty() && errorTxt != null) {
			if(errorTxt.equals("Unable to connect")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to connect"); //No I18N
				errorcode = 12501;
			}else if(errorTxt.equals("This address is restricted")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : This address is restricted"); //No I18N
				errorcode = 12502;
			}else if(errorTxt.equals("Server not found")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Server not found"); //No I18N
				errorcode = 12503;
			}else if(errorTxt.equals("File not found")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : File not found"); //No I18N
				errorcode = 12504;
			}else if(errorTxt.equals("Oops.")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Oops."); //No I18N
				errorcode = 12505;
			}else if(errorTxt.equals("The address isn't valid")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The address isn't valid"); //No I18N
				errorcode = 12506;
			}else if(errorTxt.equals("The connection was interrupted")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection was interrupted"); //No I18N
				errorcode = 12507;
			}else if(errorTxt.equals("Document Expired")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Document Expired"); //No I18N
				errorcode = 12508;
			}else if(errorTxt.equals("Offline mode")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Offline mode");  //No I18N
				errorcode =12509;
			}else if(errorTxt.equals("Content Encoding Error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Content Encoding Error"); //No I18N
				errorcode =12510;
			}else if(errorTxt.equals("Unsafe File Type")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unsafe File Type");  //No I18N
				errorcode =12511;
			}else if(errorTxt.equals("The connection was reset")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection was reset"); //No I18N
				errorcode =12512;
			}else if(errorTxt.equals("The connection has timed out")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The connection has timed out");//No I18N
				errorcode =12513;
			}else if(errorTxt.equals("The address wasn't understood")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The address wasn't understood"); //No I18N
				errorcode =12514;
			}else if(errorTxt.equals("The proxy server is refusing connections")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The proxy server is refusing connections");  //No I18N
				errorcode =12515;
			}else if(errorTxt.equals("Unable to find the proxy server")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to find the proxy server"); //No I18N
				errorcode =12516;
			}else if(errorTxt.equals("The page isn't redirecting properly")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : The page isn't redirecting properly"); //No I18N
				errorcode =12517;
			}else if(errorTxt.equals("Unexpected response from server")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unexpected response from server"); //No I18N
				errorcode =12518;
			}else if(errorTxt.equals("Secure Connection Failed")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Secure Connection Failed"); //No I18N
				errorcode =12526;
			}else if(errorTxt.equals("Suspected Attack Site!")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Suspected Attack Site!");  //No I18N
				errorcode =12519;
			}else if(errorTxt.equals("Suspected Web Forgery!")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Suspected Web Forgery!"); //No I18N
				errorcode =12520;
			}else if(errorTxt.equals("Blocked by Content Security Policy")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Blocked by Content Security Policy"); //No I18N
				errorcode =12521;
			}else if(errorTxt.equals("Corrupted Content Error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Corrupted Content Error"); //No I18N
				errorcode =12522;
			}else if(errorTxt.equals("Report this error")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Report this error"); //No I18N
				errorcode =12523;
			}else if(errorTxt.equals("Remote XUL")){//No I18N
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Remote XUL");  //No I18N
				errorcode =12524;
			}else if(errorTxt.equals("Unable to Connect Securely")){
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : Unable to Connect Securely"); //No I18N
				errorcode =12525;
			}else{
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Problem loading page, reason : generic error - Unable to connect"); //No I18N
				errorcode =12501;
			}
		} 
	}

	/**
	 * The page source is read before the browser is stopped. ALT, ESCAPE and then Keys.NULL are
	 * sent; NULL releases the held ALT. The method ends with one more wait of 5 seconds, without
	 * further retry.
	 */
	private boolean retryGetResponse(WebDriver webDriver)  {
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Redirection started for trying in localhost url"); //No I18N
		try {
			htmlresponse = webDriver.getPageSource();

			if (htmlresponse != null && !htmlresponse.isEmpty()) {
				storeHtmlResp(webDriver);
			}
			stopBrowser(webDriver);
			captureScreenShot(webDriver);
			Actions action = new Actions(webDriver);
			action.keyDown(Keys.ALT).perform();
			action.sendKeys(Keys.ESCAPE).perform();
			action.sendKeys(Keys.NULL).perform();
		} catch (Exception e1) {
			// An open alert blocked the steps above; accept it
			if (e1.getLocalizedMessage().toLowerCase().contains("modal")) {
				// After the alert is accepted, the key actions are not repeated; control goes
				// straight to the final wait.
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime
						+ "] : Exception occured due to alert @ trying keydown action, accepting alert and continuing with keydown , alert closed:"
						+ acceptAlert(webDriver));
			} else if (e1.getLocalizedMessage().toLowerCase().contains("doc.body failed")
					|| e1.getLocalizedMessage().toLowerCase().contains("c is null")) {
				// The page could not be used; load the local page and retry
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception occured while redirecting " + Util.getStackTrace(e1));
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :RETRYING DOUBLE REDIRECTION =====>");
				// Only these two error messages lead to loading the local page; any other failure
				// skips straight to the final wait.
				webDriver.get(LOCALHOST_INDEX_HTML);
				// Repeating the key actions.
				try {
					Actions action = new Actions(webDriver);
					action.keyDown(Keys.ALT).perform();
					action.sendKeys(Keys.ESCAPE).perform();
					action.sendKeys(Keys.NULL).perform();
				} catch (Exception ed) {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Even double redirection failed :( :( " + Util.getStackTrace(ed));
					// As everything failed, the error code is set to 5108
					errorcode = 5108;
					return false;
				}
			}
		}
		// waiting still for page load..
		return waitForPageLoad(webDriver, 5, false);
	}

}
