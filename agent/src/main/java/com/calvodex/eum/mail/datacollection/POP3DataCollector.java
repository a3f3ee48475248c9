/*
 * Runs a POP3 receive check that pairs with an earlier SMTP send, and reports the result as an XML
 * string. startDatacollection reads the config into fields and stamps the collection time. It then
 * passes the fields to a POP3WorkerThread, waits up to two minutes for it, and copies its results
 * back into the same fields. When ObjectHolder.isSite24x7() returns true, the error code is then
 * checked against network health before getResponseInXml renders the fields. The fields are shared
 * state between these steps, so one instance serves one check at a time.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

public class POP3DataCollector implements DiscoveryInterface {

	private String module = "COMMONDC";

	private String smtpId = null;

	private String popId = null;
	private Long collectionTime = 0l;
	private Long locationId = 0l;
	private String monitorType = "SMTP";
	private String popHost = "";
	private int popPort = 110;
	private int popSslPort = 995;
	private boolean sslEnabled = false;
	private boolean tlsEnabled = false;
	private String userName = "";
	private String password = "";
	private String mailSubject = "Test Mail";
	private int timeOut = 30;
	private String resolvedip = "";
	private String errmsg = "";

	private Long smtpRespTime = 0l;
	private Long startTime = 0l;
	private Long popRespTime = 0l;
	private int availability = 0;
	private int errorCode = Constants.DC_GENERIC_EXCEPTION;

	private long collectiontime = 0l;

	/**
	 * Set by discover and never cleared, so every later XML from the same instance also carries
	 * discovery="true".
	 */
	private boolean isDiscovery = false;

	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		setProperties(config);
		// Overwrites any "ut" value read by setProperties, so ct reports when this run started.
		collectionTime = System.currentTimeMillis();
		doDataCollection();
		if (ObjectHolder.isSite24x7()) {
			//For Connection/Network Issues
			if (availability == 0
					&& String.valueOf(errorCode)
							.matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
					&& !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
				errorCode = Constants.DC_S247_NETWORK_ERROR;
			}
			//Only for Non Connection/Network Issues
			else if (!String.valueOf(errorCode)
					.matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")
					&& !NetworkSanityChecker.getInstance().checkLocalService(popHost)) {
				NetworkSanityChecker.getInstance().notifyNetworkUp();
			}
		}

		return getReponseHashMap();
	}

	/**
	 * Each key falls back to the field's current value, and all keys share one try block, so a
	 * parse failure (for example "port" set to "abc") stops the keys after it from being read, and
	 * their fields keep their earlier values.
	 */
	public void setProperties(Hashtable config) {
		String tempVal = "";
		try {
			popId = Util.getProperty(config, "mid", popId);
			collectionTime = Long.parseLong(Util.getProperty(config, "ut", "" + collectionTime));
			locationId = Long.parseLong(Util.getProperty(config, "locid", "" + locationId));
			monitorType = Util.getProperty(config, "mt", "" + monitorType);
			popHost = Util.getProperty(config, "a", "" + popHost);
			popPort = Integer.parseInt(Util.getProperty(config, "port", "" + popPort));
			popSslPort = Integer.parseInt(Util.getProperty(config, "sslPort", "" + popSslPort));
			// Values other than "true" in any case leave the flag as it was; it is never set back
			// to false, so it stays true across later calls on the same instance.
			tempVal = Util.getProperty(config, "sslEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				sslEnabled = true;
			}
			tempVal = Util.getProperty(config, "tlsEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				tlsEnabled = true;
			}
			userName = Util.getProperty(config, "userName", "" + userName);
			password = Util.getProperty(config, "password", "" + password);
			mailSubject = Util.getProperty(config, "mailSubject", "" + mailSubject);
			// When the JVM property is exactly "true", the agent name is appended, for example
			// "Test Mail - agent1", and the worker must then find that longer subject.
			String incAgentInfo = System.getProperty("testmail.agentinfo");
			if (incAgentInfo != null) {
				if (incAgentInfo.equals("true")) {
					mailSubject = mailSubject + " - " + ObjectHolder.getAgentName();
				}
			}
			timeOut = Integer.parseInt(Util.getProperty(config, "t", "" + timeOut));
			// While smtpId is still null, the fallback is the four-letter string "null".
			smtpId = Util.getProperty(config, "smtpId", "" + smtpId);
			smtpRespTime = Long.parseLong(Util.getProperty(config, "smtpRespTime", "" + smtpRespTime));
		} catch (Exception e) {
			EUMLog.log(module, smtpId + " - " + popId +
					" : Exception occured in POP3DataCollector/setProperties(String configxml) :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

	/**
	 * On any exception, including the timeout below, errorCode becomes DC_EXCEPTION_ERR while
	 * availability, resolvedip and errmsg keep their values from before the call.
	 */
	public void doDataCollection() {
		try {
			HashMap<Object, Object> pop3Props = new HashMap<>();

			pop3Props.put("popHost", popHost);
			pop3Props.put("sslEnabled", new Boolean(sslEnabled));
			pop3Props.put("popSslPort", new Integer(popSslPort));
			pop3Props.put("tlsEnabled", new Boolean(tlsEnabled));
			pop3Props.put("popPort", new Integer(popPort));
			pop3Props.put("timeOut", new Integer(timeOut));
			pop3Props.put("userName", userName);
			pop3Props.put("password", password);
			pop3Props.put("startTime", startTime);
			pop3Props.put("mailSubject", mailSubject);
			pop3Props.put("smtpId", smtpId);
			pop3Props.put("popId", popId);
			pop3Props.put("popRespTime", popRespTime);
			pop3Props.put("errorCode", new Integer(errorCode));
			pop3Props.put("availability", new Integer(availability));

			POP3WorkerThread thread = new POP3WorkerThread(pop3Props);
			thread.start();
			// Waits at most 120 s, then interrupts. If the thread has not finished by then, its
			// values are not read and the check is reported as failed.
			thread.join(120 * 1000); // wait for two mins
			thread.interrupt();
			if (thread.isAlive()) {
				throw new Exception("POP3 check did not finish within 120 s");
			}

			// Getting all DC values after Thread execution.
			pop3Props = thread.getDcValues();

			popHost = (String) pop3Props.get("popHost");
			sslEnabled = ((Boolean) pop3Props.get("sslEnabled")).booleanValue();
			popSslPort = ((Integer) pop3Props.get("popSslPort")).intValue();
			tlsEnabled = ((Boolean) pop3Props.get("tlsEnabled")).booleanValue();
			popPort = ((Integer) pop3Props.get("popPort")).intValue();
			timeOut = ((Integer) pop3Props.get("timeOut")).intValue();
			userName = (String) pop3Props.get("userName");
			password = (String) pop3Props.get("password");
			startTime = (Long) pop3Props.get("startTime");
			mailSubject = (String) pop3Props.get("mailSubject");
			// Concatenating with "" turns a null smtpId into the string "null" instead of null.
			smtpId = "" + pop3Props.get("smtpId");
			popId = (String) pop3Props.get("popId");
			popRespTime = (Long) pop3Props.get("popRespTime");
			errorCode = ((Integer) pop3Props.get("errorCode")).intValue();
			availability = ((Integer) pop3Props.get("availability")).intValue();
			resolvedip = (String) pop3Props.get("resolvedip");
			errmsg = (String) pop3Props.get("errMsg");
		} catch (Exception e) {
			errorCode = Constants.DC_EXCEPTION_ERR;
			EUMLog.log(module, smtpId + " : Exception occured in POP3DataCollector/doDataCollection()/CatchBlock" +
					e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

	public String getResponseInXml() {
		try {
			// script_availability is the inverse of availability, 1 becomes 0 and anything else
			// becomes 1; script_responsetime is the sum of both times, for example 300 + 1200 =
			// 1500.
			String xmlString = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\""+(availability==1 ? 0 : 1) +"\" smtpRespTime=\"SMTP_RESPTIME\" popRespTime=\""
						+ popRespTime
						+ "\" smtpId=\"SMTP_ID\" script_responsetime=\""
						+ (popRespTime + smtpRespTime)
						+ "\" error_code=\"ERROR_CODE\" locid=\"LOCATION_ID\" script_message=\"ERROR_MSG\" resolvedip=\"RESOLVED_IP\" ";

			if (isDiscovery) {
				xmlString = xmlString + " discovery=\"true\" ";
			}
			xmlString = xmlString + "ct=\"" + collectionTime + "\" >\n</DC>";
			// Each placeholder is replaced with its value after XML escaping; the times and script
			// values above are numbers built straight into the string.
			xmlString = Util.findReplace(xmlString, "URLID_VALUE", Util.escapeXML(String
					.valueOf(popId)));
			xmlString = Util.findReplace(xmlString, "AVAILABILITY", Util.escapeXML(String
					.valueOf(availability)));
			xmlString = Util.findReplace(xmlString, "SMTP_RESPTIME", Util.escapeXML(String
					.valueOf(smtpRespTime)));
			xmlString = Util.findReplace(xmlString, "SMTP_ID", Util.escapeXML(String
					.valueOf(smtpId)));
			xmlString = Util.findReplace(xmlString, "ERROR_CODE", Util.escapeXML(String
					.valueOf(errorCode)));
			xmlString = Util.findReplace(xmlString, "LOCATION_ID", Util.escapeXML(String
					.valueOf(locationId)));
			xmlString = Util.findReplace(xmlString, "RESOLVED_IP", Util.escapeXML(String
					.valueOf(resolvedip)));
			xmlString = Util.findReplace(xmlString, "ERROR_MSG", Util.escapeXML(errmsg));
			
			return xmlString;
		} catch (Exception e) {
			EUMLog.log(module, smtpId + " - " + popId +
					" : Exception occured in POP3DataCollector/getReponseInXml() :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
		// Null is returned when building the XML throws, and getReponseHashMap then stores null
		// under xmlResponse.
		return null;
	}

	public HashMap getReponseHashMap() {
		HashMap rep = new HashMap();
		rep.put("xmlResponse", getResponseInXml());
		return rep;
	}
}
