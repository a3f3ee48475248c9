package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WPARequestHandler {

	private static String mod = "HOMEPAGE";
	String monitorid = "";
	String locationId = null;
	private ArrayList<String> availableMatchStrings = new ArrayList<String>();
	private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
	private ArrayList<String> matchStrings = new ArrayList<String>();
	/**
	 * -1 by default, which makes string checks case-insensitive.
	 */
	private int caseSensitive = -1;
	private String regExString = "";
	private boolean isRegExConfigured = Boolean.FALSE;
	private boolean ismd5ContentConfigured = Boolean.FALSE;
	private boolean isAvailabilityStringConfigured = Boolean.FALSE;
	private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
	/**
	 * Captured when the handler is created. It tags every log line and is sent as colltime and
	 * used in zip names.
	 */
	String collectionTime = "" + System.currentTimeMillis();
	private int availability = 0;
	private int errorcode = 0;
	private int responsecode = 0;
	private String reason = "";
	/**
	 * -1 means the value was not reported.
	 */
	private long contentlength = -1;
	private long response_time = -1;
	private long load_time = -1;
	private long dnstime = -1;
	private long connectiontime = -1;
	private long firstbytetime = -1;
	private long lastbytetime = -1;
	private String availableFailedString = "";
	private String unAvailableFailedString = "";
	private String md5String = "";
	private boolean regExStatus = Boolean.FALSE;
	private String xmlresponse = "";
	private String urlXmlresponse = "";
	private String htmlResponseFilePath = "";
	private String responseHeaders = "";
	private String requestHeaders = "";
	private String htmlresponse = "";
	private String resolvedIp = "";
	/**
	 * Ends with a separator so file names can be appended directly.
	 */
	private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
	String pollStatus = "0";
	private boolean isHomePage  = Boolean.FALSE;
	private boolean isURLSEQ    = Boolean.FALSE;
	private boolean isURL       = Boolean.FALSE;

	/**
	 * Returns "" when the path fails validation or the file cannot be opened. If reading fails
	 * partway, the text read so far is returned.
	 */
	private String readFileContentToString(String htmlResponseFilePath) {
		String htmlresponse = "";
		File file = new File(htmlResponseFilePath);
		BufferedInputStream bin = null;
		FileInputStream fin = null;
		try {
			if(EUMSecurityUtil.isValidFilePath(htmlResponseFilePath)){
				fin = new FileInputStream(file);
				bin = new BufferedInputStream(fin);
				byte[] contents = new byte[1024];
				int bytesRead=0;
				// Each 1024-byte chunk is turned into a String on its own, using the platform
				// default charset.
				while( (bytesRead = bin.read(contents)) != -1){
					htmlresponse += new String(contents, 0, bytesRead);
				}if(htmlresponse != null) {
				EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] :WPA Html Response Length="+htmlresponse.length());
			}
			}
		}
		catch(Exception e) {
			EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : WPA Exception while reading html response to string="+Util.getStackTrace(e));
		}
		finally {
			try {
				if(bin != null) bin.close();
			}
			catch(Exception ioe) {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Error while closing the stream bin:"+ioe);
			}              
			try {
				if(fin != null) fin.close(); 
			}
			catch(Exception ioe) {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Error while closing the stream fin:"+ioe);
			}  	
		}
		return htmlresponse;
	}

	/**
	 * Parses the root attributes of the result XML. Availability, response code, error code,
	 * reason, resolved IP and the timings are written to fields as a side effect. Only the counts,
	 * sizes and render times are returned. Any entry that is missing, unparsable or skipped
	 * because the check was down stays -1.
	 */
	private Properties parseXMLResponse(String xmlResponse) {
		long linksCount = -1, cssCount = -1, imageCount = -1, scriptCount = -1, htmlCount = -1, othersCount = -1;
		long cssSize = -1, imageSize = -1, scriptSize = -1, htmlSize = -1, othersSize = -1, totalSize = -1;
		long startRenderTime = -1, documentCompleteTime = -1;

		// With a null response the fields are left untouched and every returned entry is -1.
		if(xmlResponse != null)	{
			try	{
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Entering ParseXMLResponse method");
				Map<String, String> rootAttributeAsMap = getRootAttributeAsMap(xmlResponse);

				/*
				 * Availability Should Be Parsed First And Later Based On The Avaialbility Status (1 = Up, other = down) Parsing should go on.
				 * 
				 */
				if(getValueFromAttribMap("availability", rootAttributeAsMap) != null) availability = Util.parseInt(getValueFromAttribMap("availability", rootAttributeAsMap), availability);
				if(getValueFromAttribMap("responseCode", rootAttributeAsMap) != null) responsecode = Util.parseInt(getValueFromAttribMap("responseCode", rootAttributeAsMap), responsecode);
				if(getValueFromAttribMap("error_code", rootAttributeAsMap) != null) errorcode = Util.parseInt(getValueFromAttribMap("error_code", rootAttributeAsMap), errorcode);
				if(getValueFromAttribMap("reason", rootAttributeAsMap) != null) reason = Util.trim(getValueFromAttribMap("reason", rootAttributeAsMap));
				// A missing resolvedip attribute gives "" rather than null.
				resolvedIp = Util.trim(rootAttributeAsMap.getOrDefault("resolvedip",""));
				// A down result always carries a non-blank reason, so a blank one becomes "-".
				if(availability != 1 && reason.trim().length() <= 0) {
					reason = "-";
				}
				if(availability == 1) {
					/*
					 * Resetting reason in case of success
					 */
					reason = "";

					if(isHomePage)	{
						if(getValueFromAttribMap("rt", rootAttributeAsMap) != null) dnstime = Util.parseLong(getValueFromAttribMap("rt", rootAttributeAsMap), dnstime);
						if(getValueFromAttribMap("ct", rootAttributeAsMap) != null) connectiontime = Util.parseLong(getValueFromAttribMap("ct", rootAttributeAsMap), connectiontime);
						if(getValueFromAttribMap("fbt", rootAttributeAsMap) != null) firstbytetime = Util.parseLong(getValueFromAttribMap("fbt", rootAttributeAsMap), firstbytetime);
						if(getValueFromAttribMap("dt", rootAttributeAsMap) != null) lastbytetime = Util.parseLong(getValueFromAttribMap("dt", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("lt", rootAttributeAsMap) != null) response_time = Util.parseLong(getValueFromAttribMap("lt", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("srt", rootAttributeAsMap) != null) startRenderTime = Util.parseLong(getValueFromAttribMap("srt", rootAttributeAsMap), startRenderTime);
						if(getValueFromAttribMap("dct", rootAttributeAsMap) != null) documentCompleteTime = Util.parseLong(getValueFromAttribMap("dct", rootAttributeAsMap), documentCompleteTime);
					}
					else if(isURL) {
						if(getValueFromAttribMap("dnstime", rootAttributeAsMap) != null) dnstime = Util.parseLong(getValueFromAttribMap("dnstime", rootAttributeAsMap), dnstime);
						if(getValueFromAttribMap("connectiontime", rootAttributeAsMap) != null) connectiontime = Util.parseLong(getValueFromAttribMap("connectiontime", rootAttributeAsMap), connectiontime);
						if(getValueFromAttribMap("firstbytetime", rootAttributeAsMap) != null) firstbytetime = Util.parseLong(getValueFromAttribMap("firstbytetime", rootAttributeAsMap), firstbytetime);
						if(getValueFromAttribMap("lastbytetime", rootAttributeAsMap) != null) lastbytetime = Util.parseLong(getValueFromAttribMap("lastbytetime", rootAttributeAsMap), lastbytetime);
						if(getValueFromAttribMap("responseTime", rootAttributeAsMap) != null) response_time = Util.parseLong(getValueFromAttribMap("responseTime", rootAttributeAsMap), response_time);
						if(getValueFromAttribMap("loadtime", rootAttributeAsMap) != null) {
							load_time = Util.parseLong(getValueFromAttribMap("loadtime", rootAttributeAsMap), load_time);
							// Fall back to the load time when no response time was reported
							if(response_time<=0 && load_time >= 0) response_time = load_time;
						}
						if(getValueFromAttribMap("contentLength", rootAttributeAsMap) != null) contentlength = Util.parseLong(getValueFromAttribMap("contentLength", rootAttributeAsMap), contentlength);
						if(getValueFromAttribMap("requestHeaders", rootAttributeAsMap) != null) requestHeaders = Util.trim(getValueFromAttribMap("requestHeaders", rootAttributeAsMap), "");
						if(getValueFromAttribMap("responseHeaders", rootAttributeAsMap) != null) responseHeaders = Util.trim(getValueFromAttribMap("responseHeaders", rootAttributeAsMap), "");
					}
					// When no positive content length was reported, the size of the saved HTML
					// file is used instead. The home page branch never parses contentLength, so it
					// relies on this unless a value is already set. File.length() gives 0 for a
					// missing file.
					if(contentlength <= 0) {
						try {
							contentlength = new File(htmlResponseFilePath).length();
						}
						catch(Exception e) {
							EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Exception while Get ContentLength from File(" + htmlResponseFilePath + ") : " + e);
						}
					}
					
					if(getValueFromAttribMap("linkscount", rootAttributeAsMap) != null) linksCount = Util.parseLong(getValueFromAttribMap("linkscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("csscount", rootAttributeAsMap) != null) cssCount = Util.parseLong(getValueFromAttribMap("csscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("imagescount", rootAttributeAsMap) != null) imageCount = Util.parseLong(getValueFromAttribMap("imagescount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("scriptcount", rootAttributeAsMap) != null) scriptCount = Util.parseLong(getValueFromAttribMap("scriptcount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("htmlcount", rootAttributeAsMap) != null) htmlCount = Util.parseLong(getValueFromAttribMap("htmlcount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("otherscount", rootAttributeAsMap) != null) othersCount = Util.parseLong(getValueFromAttribMap("otherscount", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("csssize", rootAttributeAsMap) != null) cssSize = Util.parseLong(getValueFromAttribMap("csssize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("imagessize", rootAttributeAsMap) != null) imageSize = Util.parseLong(getValueFromAttribMap("imagessize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("scriptsize", rootAttributeAsMap) != null) scriptSize = Util.parseLong(getValueFromAttribMap("scriptsize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("htmlsize", rootAttributeAsMap) != null) htmlSize = Util.parseLong(getValueFromAttribMap("htmlsize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("otherssize", rootAttributeAsMap) != null) othersSize = Util.parseLong(getValueFromAttribMap("otherssize", rootAttributeAsMap), -1);
					if(getValueFromAttribMap("totalsize", rootAttributeAsMap) != null) totalSize = Util.parseLong(getValueFromAttribMap("totalsize", rootAttributeAsMap), -1);
				}
			}catch(Exception e)	{
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA XML Response : " + xmlResponse);
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA ParseXMLResponse : Exception : " + Util.getStackTrace(e));
			}
		}
		Properties props = new Properties();
		props.put("linkscount", linksCount);
		props.put("csscount", cssCount);
		props.put("imagescount", imageCount);
		props.put("scriptcount", scriptCount);
		props.put("htmlcount", htmlCount);
		props.put("otherscount", othersCount);
		props.put("csssize", cssSize);
		props.put("imagessize", imageSize);
		props.put("scriptsize", scriptSize);
		props.put("htmlsize", htmlSize);
		props.put("otherssize", othersSize);
		props.put("totalsize", totalSize);

		props.put("startRenderTime", startRenderTime);
		props.put("documentCompleteTime", documentCompleteTime);
		return props;
	}

	/**
	 * Sets availability to 1 only for a numeric rc that is nonzero and below 400. It never sets
	 * availability to a down value, so otherwise the previous value stays. A non-numeric rc throws
	 * inside the try and is only logged.
	 */
	private void setHomePageAvailability(String response) {
		Long responseCode = null;
		if (response == null) {
			return;
		}
		try {
			String attr = getRootAttribute("rc", response);
			if (attr != null && !attr.isEmpty()) {
				responseCode = Long.parseLong(attr.toString());
			}
			attr = getRootAttribute("lt", response);
			if (responseCode != null) {
				if (responseCode < 400 && responseCode != 0) {
					availability = 1;
				}
			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA setHomePageAvailability Excep=" + e);
		}
		EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  =" + responseCode);
	}

	/**
	 * matchStrings is pointed at availableMatchStrings itself, not at a copy.
	 */
	private void doAvailabilityCheck() {
		matchStrings = new ArrayList<String>();
		matchStrings = availableMatchStrings;
		if (isAvailabilityStringConfigured) {
			doResponseCheck(Boolean.TRUE);
		}
	}
	
	/**
	 * With equalitycheck true, the first configured string missing from the response is recorded
	 * in availableFailedString. With false, the first string found is recorded in
	 * unAvailableFailedString. Both stop at the first hit. Nothing runs unless the check is up,
	 * the response is non-null and the list is non-empty.
	 */
	private void doResponseCheck(boolean equalitycheck) {
		int stringcheckCount = matchStrings.size();
		if (htmlresponse == null || availability != 1 || stringcheckCount <= 0) {
			return;
		}
		try {
			for (int i = 0; i < stringcheckCount; i++) {
				String temp = matchStrings.get(i);
				String resp = htmlresponse;
				// Any value other than 1, including the default -1, compares in lower case. The
				// recorded failed string is then the lower-cased form.
				if (caseSensitive != 1) {
					resp = htmlresponse.toLowerCase();
					temp = temp.toLowerCase();
				}
				if (resp.indexOf(temp) == -1) {
					// There is Response Mismatch
					if (equalitycheck) {
						availableFailedString = temp;
						break;
					}
				} else if (!equalitycheck) {
					unAvailableFailedString = temp;
					break;
				}

			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception occured While Do Response Check");
		}
	}

	private void doUnAvailabilityCheck() {
		matchStrings = new ArrayList<String>();
		matchStrings = unAvailableMatchStrings;
		if (isUnAvailabilityStringConfigured) {
			doResponseCheck(Boolean.FALSE);
		}
	}

	/**
	 * regExStatus is true when the pattern does NOT match, so true marks a failure. An invalid
	 * pattern is caught and leaves the status false.
	 */
	private void doRegExCheck() {
		if (htmlresponse != null && isRegExConfigured && availability == 1) {
			try {
				Pattern p = Pattern.compile(regExString);
				Matcher m = p.matcher(htmlresponse);
				if (m.find() == Boolean.TRUE) {
					regExStatus = Boolean.FALSE;
				} else {
					EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA The given regular Expression - \""+ regExString + "\" doesnt Match");
					regExStatus = Boolean.TRUE;
				}
			} catch (Exception e) {
				EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception occured While matching regular Expression - \"" + regExString);
				regExStatus = Boolean.FALSE;
			}
		}
	}

	private void updateMD5String() {
		if (htmlresponse != null && ismd5ContentConfigured && availability == 1) {
			String tempMD5Str = Util.getMD5String(htmlresponse);
			// An empty digest leaves the earlier md5String in place.
			if (!tempMD5Str.isEmpty()) {
				md5String = tempMD5Str;
			}
		}
	}

	/**
	 * One file is returned as is. Several are zipped into imagesPath, e.g.
	 * zip_12_3_1700000000000.zip for monitor 12, location 3. Returns null when the list is empty
	 * or the zip cannot be created.
	 */
	private String getFileToStore(ArrayList<String> fileNames) {
		String fileName = null;
		int filesCount = fileNames.size();
		EUMLog.log(mod,"["+monitorid+"_"+collectionTime+"] : WPA Files for ZIP : count=" + filesCount + ", Names=" + fileNames);
		if(filesCount == 1) {
			fileName = fileNames.get(0);
		}
		else if(filesCount > 1) {
			String zipFileName = imagesPath + "zip_" + monitorid + "_" + locationId + "_" + collectionTime + ".zip";
			boolean zipfileStatus = Util.createZipFile(fileNames,zipFileName);
			if(zipfileStatus) {
				fileName = new String(zipFileName);
			}
			else {
				EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Zip File("+zipFileName+") Creation failed ");
			}
		}
		else {
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA No ScreenShot Images Present");
		}
		EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA File Name To Store  "+fileName);
		return fileName;
	}

	private Map getResponseInMap()
	{
		// isURLSEQ is tested before isHomePage, so it wins when both are set. Anything else gets
		// the screenshot map.
		if(isURLSEQ) {
			return getWebAppResponseInMap();
		}
		else if(isHomePage) {
			return getHomePageResponseMap();
		}
		else {
			return getScreenShotResponseInMap();
		}
	}

	private Map getScreenShotResponseInMap()	{
		Map response = new HashMap();

		try {
			response.put("availability", String.valueOf(availability));
			response.put("reason", Util.trim(reason));
			response.put("responsetime", String.valueOf(response_time));
			response.put("loadtime", String.valueOf(load_time));
			response.put("dnstime", String.valueOf(dnstime));
			response.put("connectiontime", String.valueOf(connectiontime));
			response.put("firstbytetime", String.valueOf(firstbytetime));
			response.put("lastbytetime", String.valueOf(lastbytetime));
			response.put("mid", String.valueOf(monitorid));
			response.put("responsecode", String.valueOf(responsecode));
			response.put("error_code", String.valueOf(errorcode));
			response.put("colltime", String.valueOf(collectionTime));
			// Stored as a Long, unlike the String values around it.
			response.put("headcontentlength", contentlength);
			availableFailedString = Util.trim(availableFailedString);
			unAvailableFailedString = Util.trim(unAvailableFailedString);
			md5String  = Util.trim(md5String);
			if (ismd5ContentConfigured) {
				response.put("md5String", md5String);
			}
			if (isRegExConfigured) {
				response.put("regExStatus", String.valueOf(regExStatus));
				// The pattern is reported only when it failed to match.
				if (regExStatus) {
					response.put("regExString", String.valueOf(regExString));
				}
			}
			if (isAvailabilityStringConfigured) {
				response.put("availableFailedString", availableFailedString);
			}
			if (isUnAvailabilityStringConfigured) {
				response.put("unAvailableFailedString",unAvailableFailedString);
			}
			response.put("locationId", String.valueOf(locationId));
			response.put("dfsbid","#dfsBlockId#");
			response.put("dfsfp","#dfsFilePath#");
			// Runs before the two puts below, so they read xmlresponse and urlXmlresponse after
			// this call.
			getResponseInXml();
			response.put("xmlResponse", xmlresponse);
			response.put("UrlXmlresponse", urlXmlresponse);
			// Codes below 600 are reset to 0 and mark the poll as done. Codes of 600 and above
			// keep their value, and pollStatus keeps its prior value, "0" by default. "error_code"
			// above was already put with the unreset value.
			if(errorcode < 600) {
				errorcode = 0;
				pollStatus = "1";
			}
			// Put as an Integer, not a String.
			response.put("errorcode", errorcode);
			response.put("pollstatus", pollStatus);
		} catch (Exception e) {
			EUMLog.log(mod, "["+monitorid+"_"+collectionTime+"] : WPA Exception ="+e + ",response="+response);
		}
		return response;
	}
}
