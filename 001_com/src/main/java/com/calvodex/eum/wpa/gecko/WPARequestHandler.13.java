package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/*
 * Handles the WPA data collection flow: it prepares the request, runs the Firefox docker
 * script, reads back the response properties and cleans up temporary files.
 */
public class WPARequestHandler {

	private Logger logger = Logger.getLogger("HOMEPAGE");
	private static String mod = "HOMEPAGE";
	String monitorid = "";
	String locationId = null;
	String url = "";
	String collectionTime = "" + System.currentTimeMillis();
	private static String block_domains = "";
	String imgName = "";
	
	private int errorcode = 0;	
	private int loadTimeout = 60;
	private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
	String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
	private String monitorType = "SCREENSHOT";
	String xmlResp = "";
	String pollStatus = "0";
	private Hashtable config = new Hashtable<>();
	
	private String postUrl = "www.site24x7.com";
	
	private InetAddress[] allResolvedIps;
	private String cmdFilePath = System.getProperty("eum.home") + File.separator + "temp" + File.separator;
	

	private void fetchBlockDomains() {
		if (block_domains == null || block_domains.isEmpty()) {
			CustomDriver.getInstance();
		}
		block_domains = CustomDriver.getBLOCK_DOMAINS();
	}

	private void setImageName() {
		File mkdirs = new File(imagesPath);
		mkdirs.mkdirs();
		imagesPath = new File(imagesPath + File.separator).getAbsolutePath() + File.separator;
		imgName = monitorid + "_" + locationId + "_" + collectionTime;
	}

	// Splits the content on spaces, keeping double-quoted segments together and honouring escaped quotes.
	private ArrayList<String> getStrings(String availbilitycontent) {
		char[] arr = availbilitycontent.toCharArray();
		boolean opendoublequotes = true;
		String temp = "";
		ArrayList<String> list = new ArrayList<>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			char tempchar;
			if (c == '\\' && k + 1 < arr.length && (tempchar = arr[k + 1]) == '"') {
				temp = temp + String.valueOf(tempchar);
				k++;
			} else {
				if (c != '"' && c != ' ') {
					temp = temp + String.valueOf(c);
				}
				if (c == '"') {
					if (opendoublequotes) {
						opendoublequotes = false;
						if (!temp.trim().equals("")) {
							list.add(temp.trim());
							temp = "";
						}
					} else {
						opendoublequotes = true;
					}
				} else if (c == ' ') {
					if (opendoublequotes && !temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
					temp = temp + String.valueOf(c);
				}
			}
		}
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	private void deleteFile(String fileName) {
		Util.deleteFile(fileName, logger);
		}

	private String getMoDataAppendedXMLResp(String xmlResponse) {
		try {
			StringBuilder moXml = new StringBuilder();
			StringBuilder moLogs = new StringBuilder();
			ArrayList<String> allIps = null;
			if (allResolvedIps != null) {
				allIps = new ArrayList<>();
				for (InetAddress inetAddress : allResolvedIps) {
					allIps.add(inetAddress.getHostAddress());
				}
			}
			URL loadedUrl = new URL(url);
			String fqdn = loadedUrl.getHost();
			Util.writeMoConfigXMLData(moXml, fqdn, allIps, allResolvedIps == null && errorcode != 12530, moLogs);
			moXml.append("</RESULTS>"); //No I18N
			xmlResponse = xmlResponse.replace("</RESULTS>", moXml); //No I18N
			if (moLogs.length() != 0) {
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA Logs of Util.writeMoConfigXMLData : " + moLogs.toString()); //No I18N
			}
		} catch (Exception e) {
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : Exception on getting MoConfig Data : " + e); //No I18N
		}
		return xmlResponse;
	}
	
	public Map startWPADataCollection(Hashtable<Object, Object> config, String browserVersion) {
		
		imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
		imgName = config.get("mid").toString() + '_' + config.get("locid").toString() + '_' + config.get("ct").toString();
		mod = "wpa";
		monitorid = Util.getProperty(config, "mid", "0");
		collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());
		idcLocUrl = "https://" + Util.getProperty(config, "postUrl", postUrl) + "/app/receivemultipartdata";
		loadTimeout = Integer.parseInt(Util.getProperty(config, "timeout", "30"));
		
		
		String xml = "<?xml version=\"1.0\" standalone=\"no\"?><UC " ;
		String finalString = "";
		String forcedIps = "";
		String ResolvedIp = "";
		if(config.contains("Url")) {
			config.remove("Url");
		}
		Set keys = config.keySet();

		for (Object key : keys) {
			String value = config.get(key).toString();
			if (key.toString().matches("acc|ucc|regex|ua") && value.length() > 0) { //No I18N
				value = value.trim().replace(" ", "_S247_SPACE_"); //No I18N
			}else if (key.toString().equalsIgnoreCase("forcedIps")){
				forcedIps = value.trim();
				continue;
			}
			xml = xml + key.toString() + "=" + value + " ";
		}
		xml = xml + " />"; //No I18N
		EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA " + monitorType +  " :final xml is  : " + xml +
				" finalString is "+finalString +" ObjcetHolder from the script is   "+ObjectHolder.isSite24x7());

		
		EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA " + monitorType + " going to start Docker for the datacollection ");
		// Run the docker container now
		startFirefoxWPADataCollectionFromDocker(xml, browserVersion, forcedIps); 
		
		
		File file = new File (imagesPath + File.separator + "res_" + imgName + ".prop");    //No I18N
		FileInputStream fileInputStream = null;
		Properties response_prp = new Properties();
		Map responseInMap = new HashMap(); 
		// Read the prop file now and get the required params.
		try {
			if (file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.length() > 0) {
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA  going to read the file "); //No I18N
				fileInputStream = new FileInputStream(file);
				response_prp.load(fileInputStream);

				xmlResp = response_prp.getProperty("xmlResponse"); //No I18N
				errorcode = Integer.parseInt(response_prp.getProperty("errorcode"));
				pollStatus = response_prp.getProperty("pollstatus");
				if(response_prp.containsKey("filename") && response_prp.getProperty("filename") != null){ //No I18N
					responseInMap.put("filename", response_prp.getProperty("filename")); //No I18N
				}
				try {
					XMLDataReader xmlReader = new XMLDataReader
				                (new ByteArrayInputStream(xmlResp.getBytes()));
					XMLNode madenode = xmlReader.getRootNode();
					if (madenode.getAttribute("rootIp")!=null) { //No I18N
						ResolvedIp = (String) madenode.getAttribute("rootIp"); //No I18N
						responseInMap.put("resolvedip", ResolvedIp); //No I18N
			       } else if (madenode.getAttribute("resolvedip")!=null && !((String) madenode.getAttribute("resolvedip")).equals("unable to resolve")) { //No I18N
		               ResolvedIp = (String) madenode.getAttribute("resolvedip"); //No I18N
		               responseInMap.put("resolvedip", ResolvedIp); //No I18N
		           }
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file ", ResolvedIp);//No I18N
				} catch (Exception e) {
					EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file exception ", e.toString());//No I18N
				}
				responseInMap.put("idcLocUrl", idcLocUrl); //No I18N
				responseInMap.put("collectionTime", collectionTime); //No I18N
				responseInMap.put("xmlResponse", xmlResp); //No I18N
				if(xmlResp != null && xmlResp.length() >0){
					EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA xml response from the docker - size => " + xmlResp.length() + " image path => " + imagesPath); //No I18N
				}
				
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : WPA xml going to delete the prop file  ");	 //No I18N			
				deleteFile(imagesPath + File.separator + "res_" + imgName + ".prop");
				return responseInMap;
			}
		} catch (Exception e) {					
			
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : exception while reading the prop file from "); //No I18N
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (Exception e) {					
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime + "] : exception while closing the prop file input stream " + e.getMessage()); //No I18N
			}
		}

		Map empty = new HashMap();
		empty.put("errorcode", 45003);
		return empty; 
	}

	public void startFirefoxWPADataCollectionFromDocker(String xmlRequest, String browserVersion, String forcedIps) {

		String fileName = "";
		Long dockerStartTime = System.currentTimeMillis();
		Long dockerEndTime = 0l;
		
		try {
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] going to run the docker(firefox).  StartedTime: " + dockerStartTime);
			String command = "";
			String output = "";
			String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeFirefoxDocker.sh";

			String screenShotFolder = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
			String htmlFolder = System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator;
			String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
			String browserFolder = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator;

			command = shFile + "  HOMEPAGE  " + browserVersion + "  " + screenShotFolder + "  " + htmlFolder + "  " + logFolder + "  " + browserFolder + "  " + forcedIps;
			command = command + "  " + monitorid + "_" + collectionTime;
			command = command + "  " + xmlRequest;

			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] final commands are  " + command);
			long timeoutForScript = 32000; //No I18N
			if (loadTimeout > 30) {
				timeoutForScript = (loadTimeout+6) * 1000;
			}

			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] timeout for docker script  = " + timeoutForScript);
			
			CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorid, true);
			cmdExe.executeTask();
			
			fileName = cmdExe.getFileName();
			
			dockerEndTime = System.currentTimeMillis();
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] datacollection finished from the docker ="
					+ " filename is " + fileName + "  Total execution time is - " +(dockerEndTime - dockerStartTime) + " ms");
			
		} catch (Exception e) {
			dockerEndTime = System.currentTimeMillis();
			e.printStackTrace();
			EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "]exception in getPageSpeedOutPut= " + e.getMessage()+ "  Total execution time is - " +(dockerEndTime - dockerStartTime) + " ms");
		} finally {
			if (!fileName.isEmpty())
			{
				EUMLog.log(mod, "[" + monitorid + "_"+ collectionTime  + "] going to delete cmd text file ==> " + (cmdFilePath + fileName));
				deleteFile(cmdFilePath + fileName);
			}
		}
	}
}
