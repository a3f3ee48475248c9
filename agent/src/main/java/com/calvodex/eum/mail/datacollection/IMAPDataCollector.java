/*
 * Runs one IMAP check for a mail monitor and reports it as a single-element XML document.
 * startDatacollection reads the Hashtable configuration into fields with setProperties, stamps the
 * collection time and calls doDataCollection, which hands the fields to an IMAPWorkerThread in a
 * map, waits for it and copies its results back into the same fields. A network check may then
 * rewrite the error code before getReponseHashMap wraps the XML from getResponseInXml. The
 * instance fields carry state between these calls, so they must run in this order, and a counter
 * in Constants tracks how many collections are running.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class IMAPDataCollector implements DataCollectorInterface {
	private String module = "COMMONDC";
	private String smtpId = null;
	private String imapId = null;
	/**
	 * Set once per startDatacollection call and written as the ct attribute.
	 */
	private Long collectionTime = 0l;
	private Long locationId = 0l;
	private String monitorType = "SMTP";
	private String imapHost = "";
	private int imapPort = 143;
	private int imapSslPort = 993;
	private boolean sslEnabled = false;
	private boolean tlsEnabled = false;
	private String userName = "";
	private String password = "";
	private String fetchFolder = "Inbox";
	private String mailSubject = "Test Mail";
	private int timeOut = 30;
	private String xmlResponse = null;
	/**
	 * Taken from the configuration rather than measured here, and added to imapRespTime for
	 * script_responsetime.
	 */
	private Long smtpRespTime = 0l;
	private Long startTime = 0l;
	private Long imapRespTime = 0l;
	/**
	 * 1 means available; getResponseInXml writes the inverse as script_availability.
	 */
	private int availability = 0;
	private int errorCode = Constants.DC_GENERIC_EXCEPTION;
	private String resolvedip = "";
	private String errmsg = "";


	@Override
	public HashMap startDatacollection(Hashtable config) {
		setProperties(config);
		collectionTime = System.currentTimeMillis();
		doDataCollection();
		if(ObjectHolder.isSite24x7()){
			// With the ObjectHolder flag set, an unavailable result whose code is in this list
			// gets the network-error constant when the checker finds no network; a code outside
			// the list, when checkLocalService on the host returns false, makes the checker call
			// notifyNetworkUp instead.
			if(( availability == 0 ) && ( String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") ) && (!(NetworkSanityChecker.getInstance().isNetworkAvailable()) )){
				errorCode = Constants.DC_S247_NETWORK_ERROR;
			}else if(( !String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") ) && ( !(NetworkSanityChecker.getInstance().checkLocalService(imapHost) )) ){
				NetworkSanityChecker.getInstance().notifyNetworkUp();
			}
		}
		return getReponseHashMap();
	}

	@SuppressWarnings("static-access")
	public void setProperties(Hashtable config) {
		try {
			// Each Util.getProperty call passes the current field as the fallback, so an absent
			// key keeps the field's value; a non-numeric number throws, and the catch skips every
			// read after it, including the logging.
			imapId = Util.getProperty(config, "mid", imapId);
			locationId = Long.parseLong(Util.getProperty(config, "locid", ""
					+ locationId));
			monitorType = Util.getProperty(config, "mt", monitorType);
			imapHost = Util.getProperty(config, "a", "" + imapHost);
			imapPort = Integer.parseInt(Util.getProperty(config, "port",
					"" + imapPort));
			imapSslPort = Integer.parseInt(Util.getProperty(config, "sslPort",
					"" + imapSslPort));

			// The flags are only set to true here, so a "false" value leaves tlsEnabled at its
			// current value even though its fallback is "true".
			String tempVal = Util.getProperty(config, "sslEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				sslEnabled = true;
			}

			tempVal = Util.getProperty(config, "tlsEnabled", "true");
			if (tempVal.equalsIgnoreCase("true")) {
				tlsEnabled = true;
			}

			userName = Util.getProperty(config, "userName", userName);
			password = Util.getProperty(config, "password", password);
			fetchFolder = Util.getProperty(config, "fetchFolder", fetchFolder);
			mailSubject = Util
					.getProperty(config, "mailSubject", mailSubject);
			timeOut = Integer.parseInt(Util.getProperty(config, "t", ""
					+ timeOut));
			// While smtpId is still null the fallback is the four-character string "null", so that
			// text is stored when the key is absent.
			smtpId = Util.getProperty(config, "smtpId", "" + smtpId);
			smtpRespTime = Long.parseLong(Util.getProperty(config,
					"smtpRespTime", "" + smtpRespTime));

			// the password is masked before the configuration is logged
			Hashtable loggedConfig = config;
			// A copy is made only when a password key exists, so the masking never touches the
			// caller's configuration.
			if (config != null && config.containsKey("password")) {
				loggedConfig = new Hashtable(config);
				loggedConfig.put("password", "*****");
			}
			EUMLog.log(module, ""+smtpId+" - "+imapId+" : IMAP XML Received in Location("
					+ locationId + ") : " + loggedConfig); 
		} catch (Exception e) {
			EUMLog.log( module, ""+smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/setProperties(String configxml) :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

	public void doDataCollection() {
		// Incremented and decremented under the Constants.class lock, with the decrement in
		// finally, so the count falls back even when the check throws or times out.
		synchronized (Constants.class) {
			Constants.imapDataCollectorCount++;
		}
		try {
			// The worker receives every field, including the current errorCode and availability,
			// and returns its results in a map read back below.
			HashMap<Object, Object> imapProps = new HashMap<Object, Object>();
			imapProps.put("imapHost", imapHost);
			imapProps.put("sslEnabled", sslEnabled);
			imapProps.put("imapSslPort", imapSslPort);
			imapProps.put("tlsEnabled", tlsEnabled);
			imapProps.put("imapPort", imapPort);
			imapProps.put("timeOut", timeOut);
			imapProps.put("userName", userName);
			imapProps.put("password", password);
			imapProps.put("fetchFolder", fetchFolder);
			imapProps.put("startTime", startTime);
			imapProps.put("mailSubject", mailSubject);
			imapProps.put("smtpId", smtpId);
			imapProps.put("imapId", imapId);
			imapProps.put("imapRespTime", imapRespTime);
			imapProps.put("errorCode", errorCode);
			imapProps.put("availability", availability);
			IMAPWorkerThread thread = new IMAPWorkerThread(imapProps);
			EUMLog.log(module, ""+smtpId+"-@@@@@@@@@@@@@- IMAP Thread Start Time - "+new Date(
					System.currentTimeMillis()));
			thread.start();
			// Waits at most 120 s, then interrupts. If the worker has not finished by then, its
			// values are not read and the check is reported as failed.
			thread.join(120 * 1000);// 120 secs
			thread.interrupt();
			if (thread.isAlive()) {
				throw new Exception("IMAP check did not finish within 120 s");
			}
			EUMLog.log(module, ""+smtpId+"-@@@@@@@@@@@@@- IMAP Thread End Time - "+new Date(
					System.currentTimeMillis()));

			imapProps = thread.getDcValues();
			// The unboxing casts throw on a missing or null value; the catch then sets errorCode
			// to 5101. resolvedip and errMsg are the only values that come from the worker alone.
			imapHost = (String) imapProps.get("imapHost");
			sslEnabled = (Boolean) imapProps.get("sslEnabled");
			imapSslPort = (Integer) imapProps.get("imapSslPort");
			tlsEnabled = (Boolean) imapProps.get("tlsEnabled");
			imapPort = (Integer) imapProps.get("imapPort");
			timeOut = (Integer) imapProps.get("timeOut");
			userName = (String) imapProps.get("userName");
			password = (String) imapProps.get("password");
			fetchFolder = (String) imapProps.get("fetchFolder");
			startTime = (Long) imapProps.get("startTime");
			mailSubject = (String) imapProps.get("mailSubject");
			smtpId = (String) imapProps.get("smtpId");
			imapId = (String) imapProps.get("imapId");
			imapRespTime = (Long) imapProps.get("imapRespTime");
			errorCode = (Integer) imapProps.get("errorCode");
			availability = (Integer) imapProps.get("availability");
			resolvedip = (String) imapProps.get("resolvedip");
			errmsg = (String) imapProps.get("errMsg");
		} catch (Exception e) {
			// Fields copied back before the failing line keep the worker's values; the rest keep
			// their earlier ones.
			errorCode = Constants.DC_EXCEPTION_ERR;
			EUMLog.log(module, ""+smtpId+" : Exception occured in IMAPDataCollector/doDataCollection()/CatchBlock"
					+ e);
			EUMLog.log(module, Util.getStackTrace(e));
		} finally {
			synchronized (Constants.class) {
				Constants.imapDataCollectorCount--;
			}
		}
	}

	public String getResponseInXml() {
		try {
			// script_availability is the inverse of availability, so 1 gives 0;
			// script_responsetime sums both times, so an IMAP time of 400 and an SMTP time of 250
			// give 650.
			xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
					+ "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\"" + (availability==1 ? 0 :1) + "\" "
					+ "smtpRespTime=\"SMTP_RESPTIME\" "
					+ "smtpId=\"SMTP_ID\" "
					+ "imapRespTime=\"" + imapRespTime + "\" "
					+ "script_responsetime=\"" + (imapRespTime + smtpRespTime) + "\" "
					+ "error_code=\"ERROR_CODE\" "
					+ "locid=\"LOCATION_ID\" "
					+ "script_message=\"ERROR_MSG\" "
					+ "resolvedip=\"RESOLVED_IP\" "
					+ "ct=\"" + collectionTime + "\" " + ">" + "\n" + "</DC>";

			// Placeholders are swapped for escaped values after the template is built; ERROR_MSG
			// is replaced last, so no later replacement runs over the message text.
			xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util
					.escapeXML(String.valueOf(imapId)));
			xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util
					.escapeXML(String.valueOf(availability)));
			xmlResponse = Util.findReplace(xmlResponse, "SMTP_RESPTIME", Util
					.escapeXML(String.valueOf(smtpRespTime)));
			xmlResponse = Util.findReplace(xmlResponse, "SMTP_ID", Util
					.escapeXML(String.valueOf(smtpId)));
			xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
			xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
			// A resolvedip the worker did not return becomes the text "null" through
			// String.valueOf.
			xmlResponse = Util.findReplace(xmlResponse, "RESOLVED_IP", Util.escapeXML(String.valueOf(resolvedip)));
			xmlResponse = Util.findReplace(xmlResponse, "ERROR_MSG", Util.escapeXML(errmsg));

			EUMLog.log(module, ""+smtpId+" - "+imapId+" : IMAP Response in XML : "
					+ xmlResponse);
			return xmlResponse;
		} catch (Exception e) {
			EUMLog.log( module, ""+smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/getReponseInXml() :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
		// Reached only when building the XML throws; the caller then stores null under
		// xmlResponse.
		return null;
	}

	public HashMap getReponseHashMap() {
		// The map has the single key xmlResponse, holding the XML text or null.
		HashMap rep = new HashMap();
		rep.put("xmlResponse", getResponseInXml());
		EUMLog.log( module, ""+smtpId+" - "+imapId+" : Mail Server Output : " + rep);
		return rep;
	}
}
