/*
 * Runs one POP3 mail check and reports the result as an XML string. startDatacollection fixes the
 * call order: setProperties copies settings from the request Hashtable into fields,
 * doDataCollection passes them in a HashMap to a POP3WorkerThread, waits for it and copies its
 * values back, and getReponseHashMap wraps the XML built from those fields. The collector and the
 * worker exchange state only through that map, so both sides must use the same keys and boxed
 * types. Constants.popDataCollectorCount is shared with other collectors and is changed only under
 * the Constants class lock.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * POP3DataCollector.java
 * <p>
 * The datacollector does the POP3 operation to the configured POP3
 * server and collects the results and returns it
 */
public class POP3DataCollector implements DataCollectorInterface {
	//  MODULE NAME
	private String module = "COMMONDC";

	// URL Parameters
	private Long smtpId = 0L;
	/**
	 * popId is written to the XML as the mid attribute and appears, with smtpId, in the log lines.
	 */
	private Long popId = 0L;
	private Long collectionTime = 0L;
	private Long locationId = 0L;
	private String monitorType = "SMTP";
	private String popHost = "";
	private int popPort = 110;
	private int popSslPort = 995;
	private boolean sslEnabled = false;
	private boolean tlsEnabled = false;
	private String userName = "";
	private String password = "";
	private String mailSubject = "Test Mail";
	/**
	 * In seconds; the worker multiplies it by 1000 to get the connection timeout in milliseconds.
	 */
	private int timeOut = 30;

	private String xmlResponse = null;

	// Response Variables

	private Long smtpRespTime = 0l;
	private Long startTime = 0l;
	private Long popRespTime = 0l;
	private int availability = 0;
	/**
	 * Passed to the worker as its starting value; the worker replaces it when it sets a result
	 * code.
	 */
	private int errorCode = 1000;
	private String errmsg = "";
	private long collectiontime = 0l;

	/**
	 * startDatacollection
	 * 
	 * @param conn
	 *            - Properties
	 * @return HashMap
	 * 
	 */
	public HashMap startDatacollection(Hashtable conn) {
		// Must run before doDataCollection, because the worker copies every setting when it is
		// constructed.
		setProperties(conn);
		collectiontime = System.currentTimeMillis();
		doDataCollection();
		return getReponseHashMap();
	}

	/**
	 * setProperties
	 * 
	 * @param conn
	 *            - Properties
	 */
	public void setProperties(Hashtable conn) {
		// One try covers every field, so a value that fails to parse stops the rest. Fields read
		// before it keep their new values, later ones keep their defaults, and the failure is only
		// logged.
		try {
			this.popId = Long.parseLong(Util.getProperty(conn, "mid", "" + this.popId));
			this.collectionTime = Long.parseLong(Util.getProperty(conn, "ut", "" + this.collectionTime));
			this.locationId = Long.parseLong(Util.getProperty(conn, "locid", "" + this.locationId));
			this.monitorType = Util.getProperty(conn, "mt", "" + this.monitorType);
			this.popHost = Util.getProperty(conn, "a", "" + this.popHost);
			this.popPort = Integer.parseInt(Util.getProperty(conn, "port", "" + this.popPort));
			this.popSslPort = Integer.parseInt(Util.getProperty(conn, "sslPort", "" + this.popSslPort));
			// Only a case-insensitive "true" changes the flag; any other value leaves the current
			// value, which is false by default.
			String tempVal = Util.getProperty(conn, "sslEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				this.sslEnabled = true;
			} // end of if
			tempVal = Util.getProperty(conn, "tlsEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				this.tlsEnabled = true;
			} // end of if
			this.userName = Util.getProperty(conn, "userName", "" + this.userName);
			this.password = Util.getProperty(conn, "password", "" + this.password);
			this.mailSubject = Util.getProperty(conn, "mailSubject", "" + this.mailSubject);
			this.timeOut = Integer.parseInt(Util.getProperty(conn, "t", "" + this.timeOut));
			// smtpId is read near the end, so a parse failure earlier in the block is logged with
			// the default smtpId of 0.
			this.smtpId = Long.parseLong(Util.getProperty(conn, "smtpId", "" + this.smtpId));
			this.smtpRespTime = Long.parseLong(Util.getProperty(conn, "smtpRespTime", "" + this.smtpRespTime));
		} catch (Exception e) {
			EUMLog.log(module,smtpId + " - " + this.popId + " : Exception occured in POP3DataCollector/setProperties(String configxml) :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

	/**
	 * doDataCollection - runs the POP3 check in a worker thread,
	 * waiting at most two minutes for it
	 */
	public void doDataCollection() {
		// Raised before any work and lowered in finally, so the count includes collectors whose
		// check fails.
		synchronized (Constants.class) {
			Constants.popDataCollectorCount++;
		}
		POP3WorkerThread smtpDataCollector = null;
		try {
			// Values are boxed into the map, and the worker's constructor casts them back to
			// String, Boolean, Integer and Long. Changing a field's type means changing both
			// sides.
			HashMap<Object,Object> pop3Props = new HashMap<Object,Object>();
			pop3Props.put("popHost", this.popHost);
			pop3Props.put("sslEnabled", this.sslEnabled);
			pop3Props.put("popSslPort", this.popSslPort);
			pop3Props.put("tlsEnabled", this.tlsEnabled);
			pop3Props.put("popPort", this.popPort);
			pop3Props.put("timeOut", this.timeOut);
			pop3Props.put("userName", this.userName);
			pop3Props.put("password", this.password);
			pop3Props.put("startTime", this.startTime);
			pop3Props.put("mailSubject", this.mailSubject);
			pop3Props.put("smtpId", this.smtpId);
			pop3Props.put("popId", this.popId);
			pop3Props.put("popRespTime", this.popRespTime);
			pop3Props.put("errorCode", this.errorCode);
			pop3Props.put("availability", this.availability);
			
			smtpDataCollector = new POP3WorkerThread(pop3Props);
			smtpDataCollector.start();
			// Waits at most 120 s. If the worker has not finished by then, its values are not read
			// and the check is reported as failed.
			smtpDataCollector.join(120 * 1000);
			// interrupt is sent whether or not the worker has finished; for a thread that has
			// already ended it has no effect.
			smtpDataCollector.interrupt();
			if (smtpDataCollector.isAlive()) {
				throw new Exception("POP3 check did not finish within 120 s");
			}
			// Read only after the worker has ended, so the map holds its final values.
			pop3Props = smtpDataCollector.getDcValues();
			
			this.popHost = (String) pop3Props.get("popHost");
			this.sslEnabled = (Boolean) pop3Props.get("sslEnabled");
			this.popSslPort = (Integer) pop3Props.get("popSslPort");
			this.tlsEnabled = (Boolean) pop3Props.get("tlsEnabled");
			this.popPort = (Integer) pop3Props.get("popPort");
			this.timeOut = (Integer) pop3Props.get("timeOut");
			this.userName = (String) pop3Props.get("userName");
			this.password = (String) pop3Props.get("password");
			this.startTime = (Long) pop3Props.get("startTime");
			this.mailSubject = (String) pop3Props.get("mailSubject");
			this.smtpId = (Long) pop3Props.get("smtpId");
			this.popId = (Long) pop3Props.get("popId");
			this.popRespTime = (Long) pop3Props.get("popRespTime");
			this.errorCode = (Integer) pop3Props.get("errorCode");
			this.availability = (Integer) pop3Props.get("availability");
			// Stays empty on success, because the worker writes errMsg only on its failure paths.
			this.errmsg = (String) pop3Props.get("errMsg");
	
		} catch (Exception e) {
			// Reached on a timeout or a failed cast. Fields copied before the failure hold the
			// worker's values and the rest keep the collector's, so errmsg may still be empty.
			errorCode = 5000;
			EUMLog.log(module,smtpId + " : Exception occured in POP3DataCollector/doDataCollection()/CatchBlock" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		} finally {
			synchronized (Constants.class) {
				Constants.popDataCollectorCount--;
			}
		}
	}

	/**
	 * getResponseInXml This method returns the data collected as an XML string,
	 * or null if building it fails
	 * 
	 * @return String
	 */
	public String getResponseInXml() {
		try {
			// URLID_VALUE, AVAILABILITY, SMTP_RESPTIME, ERROR_CODE, LOCATION_ID and ERROR_MSG are
			// placeholders that are replaced with escaped values below, while popRespTime, the two
			// script_ values and ct are inserted directly. script_availability inverts
			// availability (1 gives 0, 0 gives 1), and script_responsetime adds the two times,
			// e.g. 200 + 350 gives 550. ct is the value read from the ut property.
			xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>" + "\n"
					+ "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\"" + (availability == 1 ? 0 : 1) + "\" "
					+ "smtpRespTime=\"SMTP_RESPTIME\" "
					+ "popRespTime=\"" + popRespTime + "\" "
					+ "script_responsetime=\"" + (popRespTime + smtpRespTime) + "\" "
					+ "error_code=\"ERROR_CODE\" "
					+ "location_Id=\"LOCATION_ID\" "
					+ "script_message=\"ERROR_MSG\" "
					+ "ct=\"" + collectionTime + "\" " + ">" + "\n" + "</DC>";

			xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(popId)));
			xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
			xmlResponse = Util.findReplace(xmlResponse, "SMTP_RESPTIME", Util.escapeXML(String.valueOf(smtpRespTime)));
			xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
			xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
			// errmsg is this check's own worker's error text.
			xmlResponse = Util.findReplace(xmlResponse, "ERROR_MSG", Util.escapeXML(errmsg));

			return xmlResponse;
		} catch (Exception e) {
			EUMLog.log(module,smtpId + " - " + popId + " : Exception occured in POP3DataCollector/getReponseInXml() :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
		// Reached only after a failure; the caller then gets a map whose xmlResponse value is
		// null.
		return null;
	}

	/**
	 * getReponseHashMap
	 * 
	 * @return HashMap
	 */
	public HashMap getReponseHashMap() {
		// The map holds a single key, xmlResponse.
		HashMap rep = new HashMap();
		rep.put("xmlResponse", getResponseInXml());
		EUMLog.log(module,smtpId + " - " + popId + " : Mail Server Output : " + rep);
		return rep;
	}
}
