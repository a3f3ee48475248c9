/*
 * Static helpers for browser-driven checks with Selenium: recognising $(...) pattern notation,
 * comparing landing and actual URLs, building a script that dispatches an APM header event,
 * checking page elements for expected text, turning "type=value" locators into a By, and building
 * an HTTP/SSL proxy. The methods share no state. doElementAvailabilityCheck relies on
 * getIdentifier to map numeric type codes and on isRegex to decide whether an expected value is a
 * pattern. Most methods catch their own exceptions and return false, an empty string, an empty map
 * or null instead of throwing.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.chrome.ChromeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class RBMDockerUtil {

	public static boolean isRegex(String requestValue) {

		try {
			// At least four characters are needed: "$(", one pattern character and ")". For
			// example, "$(\d+)" passes with inner pattern \d+, while "$()" fails, and null fails
			// through the catch.
			if (requestValue.length() > 3) {
				if (!(requestValue.charAt(0) == '$') || !(requestValue.charAt(1) == '(')
						|| !(requestValue.charAt(requestValue.length() - 1) == ')')) {
					return false;
				}
			} else {
				return false;
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}


	public static Boolean doUrlCheck(String landingUrl, String actualUrl) {
		try {

			landingUrl = landingUrl.replaceAll("/+$", ""); // remove slash(/) at the end
			actualUrl = actualUrl.replaceAll("/+$", "");

			return !actualUrl.equals(landingUrl);

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns an empty string when the headers are null or anything throws, so the caller receives
	 * either the complete dispatch statement or nothing.
	 */
	public static String addCustomAPMDomains(String monitorKey, String monitorid, String locationId, String collectionTime,String url, String monitorType, Logger log) {

		String dispatchCustomEvent = "";
		try {
			HashMap<String, String> apmHeaders = ChromeUtil.getApmHeaders("HOMEPAGE", monitorKey,
					monitorid + "", locationId, collectionTime + "");
			if (apmHeaders != null) {
				log.log(Level.SEVERE, "[" + monitorid + "_" + collectionTime + "]" + "[" + monitorType
						+ "] custom Header is  " + apmHeaders.get("headerName") + " header value is "
						+ apmHeaders.get("headerValue") + " and APMhashKey is "
						+ apmHeaders.get("hashApmKey"));
				// JSONObject.quote escapes the URL and header values into quoted string literals,
				// so quotes or backslashes inside them keep the script well formed.
				dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('TriggerEventToHandleProcess', {"
						+ " detail : {\teventToTriger : 'setAPMHeader',\tapmdomains: " + JSONObject.quote(url) + ","
						+ " headerName: " + JSONObject.quote(apmHeaders.get("headerName")) + ","
						+ " headerValue : " + JSONObject.quote(apmHeaders.get("headerValue")) + " }}))";
			} else {
				log.log(Level.SEVERE, "[" + monitorid + "_" + collectionTime + "]" + "[" + monitorType
						+ "] APM headers from util is null ");
			}

		} catch (Exception e) {
			log.log(Level.SEVERE, "[" + monitorid + "_" + collectionTime + "]" + "[" + monitorType
					+ "] Exception while setting the CustomDomain " + e);
		}
		return dispatchCustomEvent;
	}

	/*
	 type==1 // xpath
type==2 // cssSelector
type==3 // id
type==4 // name
type==5 // linkText
	 */
	public static JSONObject doElementAvailabilityCheck(final WebDriver driver,
			final String elementCheckConfig) throws UnsupportedEncodingException {
		// The config arrives URL-encoded; once decoded, it must be a JSON array of [typeCode,
		// selector, expectedText] rows, for example [["3","login","Sign in"]].
		JSONArray locatorList = new JSONArray(URLDecoder.decode(elementCheckConfig, StandardCharsets.UTF_8.name()));
		JSONObject responseobject = new JSONObject();

		JSONArray selectorList = new JSONArray();
		JSONArray valueList = new JSONArray();
		
		for (int i = 0; i < locatorList.length(); i++) {
			JSONArray locatorArray = locatorList.getJSONArray(i);
			// Any type code other than "1" to "4" is treated as link text.
			String identifier = getIdentifier(locatorArray.getString(0));
			String elementSelector = locatorArray.getString(1);
			
			// Rows with a blank selector are skipped and never reported.
			if(elementSelector == null || elementSelector.trim().isEmpty()) {
				continue;
			}
			
			
			// This read sits outside any catch, so a row without a third entry aborts the whole
			// check.
			String elementValue = locatorArray.getString(2);

			WebElement element = null;
			// findElement throws when nothing matches; swallowing that leaves element null, and
			// the row is then reported as missing.
			try {
				if (identifier.equals("xpath")) {
					element = driver.findElement(By.xpath(elementSelector));
				} else if (identifier.equals("css")) {
					element = driver.findElement(By.cssSelector(elementSelector));
				} else if (identifier.equals("id")) {
					element = driver.findElement(By.id(elementSelector));
				} else if (identifier.equals("name")) {
					element = driver.findElement(By.name(elementSelector));
				} else if (identifier.equals("linktext")) {
					element = driver.findElement(By.linkText(elementSelector));
				}
			} catch (Exception e) {
				// element stays null when it cannot be found
			}
			if(element !=null){
				String elementText = element.getText();
				// An element passes if its text contains the expected value ignoring case, or if
				// the value is in $(...) form and the whole text matches the inner pattern. For
				// example, "Order 123" passes with "order" through the contains test, and with
				// "$(Order \d+)" through the pattern.
				if (!elementText.toLowerCase().contains(elementValue.toLowerCase()) &&
						(!isRegex(elementValue) || !elementText.matches(elementValue.substring(2, elementValue.length() - 1)))) {
					selectorList.put(identifier + "=" + elementSelector);
					valueList.put(elementValue);
				}

			}else {
				// A missing element is reported with an empty value, which sets it apart from a
				// found element whose text failed the check.
				selectorList.put(identifier + "=" + elementSelector);
				valueList.put("");
			}
		}
		// The selector and value arrays line up by index, and both are left out when every row
		// passed, giving an empty object.
		if (!selectorList.isEmpty()) {

			responseobject.put("selector", selectorList);
			responseobject.put("value", valueList);
		}

		return responseobject;
	}

	/**
	 * Codes that are not listed, including "5", fall back to link text; a null type throws.
	 */
	public static String getIdentifier(String type) {
		if (type.equals("1")) {
			return "xpath";
		} else if (type.equals("2")) {
			return "css";
		} else if (type.equals("3")) {
			return "id";
		} else if (type.equals("4")) {
			return "name";
		}
		return "linktext";
	}

	public static HashMap<String, Object> getFrameIdentifier(String identifier, String logId, Logger log) {

		HashMap<String, Object> identifierMap = new HashMap<>();
		By by = null;
		try {
			int delimiterIndex = identifier.indexOf("=");
			// With no '=', indexOf returns -1, so value becomes the whole string.
			String value = identifier.substring(delimiterIndex + 1);

			String identifierType = "";

			log.log(Level.SEVERE, logId + "Identifier : " + identifier);
			if (identifier.startsWith("id=")) {

				log.log(Level.SEVERE, logId + " going with id " + value);
				identifierType = "id";
				by = By.id(value);

			} else if (identifier.startsWith("name=")) {
				log.log(Level.SEVERE, logId + " going with name " + value);
				identifierType = "name";
				by = By.name(value);
			} else if (identifier.startsWith("css=")) {

				log.log(Level.SEVERE, logId + " going with css " + value);
				identifierType = "css";
				by = By.cssSelector(value);

			} else if (identifier.startsWith("linktext=")) {

				log.log(Level.SEVERE, logId + " going with linktext " + value);
				identifierType = "linktext";
				by = By.linkText(value);
			} else if (identifier.startsWith("partiallinktext=")) {

				log.log(Level.SEVERE, logId + " going with partial linktext " + value);
				identifierType = "partiallinktext";
				by = By.partialLinkText(value);
			} else if (identifier.startsWith("xpath=")) {

				log.log(Level.SEVERE, logId + " going with xpath  " + value);
				identifierType = "xpath";
				by = By.xpath(value);

			} else {

				log.log(Level.SEVERE, logId + " going with normal xpath  " + identifier);
				by = By.xpath(identifier);
				identifierType = "xpath";
				value = identifier;

			}
			identifierMap.put("by", by);
			identifierMap.put("identifier", identifierType);
			identifierMap.put("value", value);

		} catch (Exception e) {
			log.log(Level.SEVERE, logId + " Exception while find the Frame " + e);
		}

		return identifierMap;

	}

	/**
	 * Returns null both when no proxy URL is given and when building the proxy fails.
	 */
	public static Proxy setProxy(String proxyurl, String userName, String passWord, Logger log, String monitorId) {
		if (proxyurl == null || proxyurl.trim().isEmpty()) {
			log.log(Level.INFO, monitorId + " No proxy configured");
			return null;
		}

		Proxy proxy = new Proxy();
		try {
			String cleanProxyUrl = proxyurl.replaceFirst("^https?://", "").trim();
			proxy.setHttpProxy(cleanProxyUrl)
					.setSslProxy(cleanProxyUrl);


			// The username is logged only after it is masked by Util.maskData.
			if ((userName != null && !userName.isEmpty())) {
				log.log(Level.INFO, monitorId + " Proxy is set with authentication, proxy url=" + cleanProxyUrl + ", user="
						+ Util.maskData(userName));
			}


			return proxy;
		} catch (Exception e) {
			log.log(Level.SEVERE, monitorId + " Problem while setting the proxy " + e);
		}

		return null;

	}
}
