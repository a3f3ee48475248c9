/*
 * Checks a configured mail server and returns the result as an XML snippet plus a few values in a
 * map. startDatacollection() reads settings from the config table, stamps the collection time,
 * runs doDataCollection() and builds the reply with getReponseHashMap(), which calls
 * getResponseInXml(). doDataCollection() resolves the host to its IP addresses. With fetchEnabled
 * off, it opens an SMTP connection to each address through doSMTPCheck(). With it on, an address
 * is tried by sending a full test mail on an SMTPWorkerThread while availability is 0, and by
 * doSMTPCheck() once availability is 1. All steps share the instance fields, so errorCode,
 * availability, reason and response time build up across the addresses within one instance.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

public class SMTPDataCollector implements DataCollectorInterface {

	private String module = "COMMONDC";
	private Long smtpId = 0l;
	private Long collectionTime = 0l;
	private Long locationId = 0l;
	private String monitorType = "SMTP";
	private String smtpHost = "";
	private int smtpPort = 25;
	private int smtpSslPort = 465;
	private boolean sslEnabled = false;
	/**
	 * Filled in doSMTPCheck()'s caller only when SSL is on, with the trust managers of the
	 * platform's default trust store; doSMTPCheck() installs an SSL socket factory only when this
	 * is non-null.
	 */
	TrustManager[] trustAllCerts = null;
	private boolean authenticationRequired = false;
	private boolean tlsEnabled = false;
	// MailTest
	private boolean fetchEnabled = false;
	private String userName = "";
	private String password = "";
	private String fromEmailId = "noreply@mail.example";
	private String toEmailId = "user@mail.example";
	private String mailSubject = "Site24x7 - Testing Mail Server";
	private String testMesg = "Test Message";
	private int timeOut = 30;
	private int fetchType = 1;
	private String xmlResponse = null;
	private Long startTime = null;
	/**
	 * Stays null until the first successful attempt sets it; later attempts leave it alone, so it
	 * reflects the first address that answered.
	 */
	private Long smtpRespTime = null;
	private int availability = 0;
	private int errorCode = Constants.DC_GENERIC_EXCEPTION;
	/**
	 * Built up as "<BR>"-prefixed entries, one per failed address; getResponseInXml() strips the
	 * leading separator.
	 */
	private String reason = "";
	private String sentFrom = "";
	/**
	 * Used as the JVM-wide mail.smtp.localhost system property, the name the mail library
	 * announces when it greets the server.
	 */
	private String mailHost = "mailmonitor.example";
	private Boolean troubleStatus = false;

	public SMTPDataCollector() {
		EUMLog.log(module, "" + smtpId + " MailServer Instance Called");
	}

	@SuppressWarnings("unchecked")
	public HashMap startDatacollection(Hashtable config) {
		try {
			EUMLog.log(module, "[ Mail Server ] [ DC Called ] ");
			setProperties(config);
			this.collectionTime = System.currentTimeMillis();
			doDataCollection();
			return getReponseHashMap();
		} catch (Exception e) {
			EUMLog.log(module, this.smtpId
					+ " : Exception occured in MailserverDataCollector/startDatacollection" + e);
			EUMLog.log(module, Util.getStackTrace(e));
			return null;
		}
	}

	/* setProperties */
	public void setProperties(Hashtable config) {
		try {
			// Each key falls back to the field's current value turned into a string. One catch
			// covers the whole method, so a non-numeric port or timeout stops the remaining
			// assignments and leaves those fields at their earlier values.
			this.smtpId = Long.parseLong(Util.getProperty(config, "mid", "" + this.smtpId));
			this.locationId = Long.parseLong(Util.getProperty(config, "locid", "" + this.locationId));

			EUMLog.log(module,
					"" + smtpId + " : ifig Received in Location(" + locationId + ") : " + config.keySet());

			// DC Configuration elements
			this.monitorType = Util.getProperty(config, "mt", "" + this.monitorType);
			this.smtpHost = Util.getProperty(config, "a", "" + this.smtpHost);
			this.smtpPort = Integer.parseInt(Util.getProperty(config, "port", "" + this.smtpPort));
			this.smtpSslPort = Integer.parseInt(Util.getProperty(config, "sslPort", "" + this.smtpSslPort));

			// Flags are only ever switched on here: a value other than "true", in any letter case,
			// leaves the field unchanged, so a flag set by an earlier call on this instance stays
			// set.
			String tempVal = Util.getProperty(config, "sslEnabled", "false");
			if (tempVal.equalsIgnoreCase("true")) {
				this.sslEnabled = true;
			}

			tempVal = Util.getProperty(config, "authRequired", "" + this.authenticationRequired);
			if (tempVal.equalsIgnoreCase("true")) {
				this.authenticationRequired = true;
			}

			tempVal = Util.getProperty(config, "tlsEnabled", "" + this.tlsEnabled);
			if (tempVal.equalsIgnoreCase("true")) {
				this.tlsEnabled = true;
			}

			// MailTest
			tempVal = Util.getProperty(config, "fetchEnabled", "" + this.fetchEnabled);
			if (tempVal.equalsIgnoreCase("true")) {
				this.fetchEnabled = true;
			}

			this.fetchType = Integer.parseInt(Util.getProperty(config, "fetchType", "" + this.fetchType));
			this.userName = Util.getProperty(config, "userName", "" + this.userName);
			this.password = Util.getProperty(config, "password", "" + this.password);
			this.toEmailId = Util.getProperty(config, "toEmailId", "" + this.toEmailId);
			this.fromEmailId = Util.getProperty(config, "fromEmailId", "" + this.fromEmailId);
			this.mailSubject = Util.getProperty(config, "mailSubject", "" + this.mailSubject);
			this.testMesg = Util.getProperty(config, "testMesg", "" + this.testMesg);
			// When the JVM property is "true", the subject and body gain the agent's name, and the
			// body also its IP, so a received test mail shows which agent sent it.
			String includeAgentInfo = System.getProperty("testmail.agentinfo");
			if ((includeAgentInfo != null) && (includeAgentInfo.equals("true"))) {
				mailSubject = mailSubject + " - " + ObjectHolder.getAgentName();
				testMesg = testMesg + " - Sent from " + ObjectHolder.getAgentName() + " / "
						+ ObjectHolder.getAgentIP();
			}
			// "t" is the timeout in seconds; later steps multiply it by 1000.
			this.timeOut = Integer.parseInt(Util.getProperty(config, "t", "" + this.timeOut));
			this.mailHost = Util.getProperty(config, "mailHost", "" + this.mailHost);
		} catch (Exception e) {
			EUMLog.log(module,
					"" + smtpId + " : Exception occured in MailserverDataCollector/setProperties(String configxml) :" + e);
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}

	/* Collecting Data */
	public void doDataCollection() {
		// The matching decrement in the finally block runs even if the collection throws.
		Constants.smtpDataCollectorCount++;
		try {
			ArrayList<String> inetAddresses = getMailHostsArray();
			// An empty or null mailHost falls back to the default name before the system property
			// is set.
			if (mailHost == null || (mailHost != null && mailHost.equals(""))) {
				mailHost = "mailmonitor.example";
			}
			System.setProperty("mail.smtp.localhost", mailHost);
			if(!fetchEnabled) {
				if (sslEnabled) {
					try {
						// init with a null KeyStore makes the factory load the platform's default
						// trust store. On failure the field stays null and later checks use plain
						// sockets.
						TrustManagerFactory tmf = TrustManagerFactory
								.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init((KeyStore) null);
						trustAllCerts = tmf.getTrustManagers();
					} catch (Exception e) {
						EUMLog.log(module, "" + smtpId + " - " + e.getMessage());
						EUMLog.log(module, "" + smtpId + " : " + Util.getStackTrace(e));
					}
				}
				// Every address is checked, and each later result overwrites errorCode and
				// availability. For example, a first address that answers 220 gives availability
				// 1, and a second that answers 554 turns it back to 0 with errorCode 554.
				for (int i = 0; i < inetAddresses.size(); i++) {
					doSMTPCheck(inetAddresses.get(i));
				}
			} else {
				for (int i = 0; i < inetAddresses.size(); i++) {
					if (availability == 0) {
						// The clock restarts only when a response time already exists; otherwise
						// startTime keeps its current value for the worker.
						if (smtpRespTime != null) {
							startTime = System.currentTimeMillis();
						}
						try {
							// Keys and boxed types here must match the casts in SMTPWorkerThread's
							// constructor.
							HashMap<Object, Object> smtpProps = new HashMap<Object, Object>();
							smtpProps.put("hostName", inetAddresses.get(i));
							smtpProps.put("sslEnabled", Boolean.valueOf(sslEnabled));
							smtpProps.put("smtpSslPort", Integer.valueOf(smtpSslPort));
							smtpProps.put("smtpPort", Integer.valueOf(smtpPort));
							smtpProps.put("authenticationRequired", Boolean.valueOf(authenticationRequired));
							smtpProps.put("userName", userName);
							smtpProps.put("password", password);
							smtpProps.put("timeOut", Integer.valueOf(timeOut));
							smtpProps.put("tlsEnabled", Boolean.valueOf(tlsEnabled));
							smtpProps.put("fromEmailId", fromEmailId);
							smtpProps.put("toEmailId", toEmailId);
							smtpProps.put("mailSubject", mailSubject);
							smtpProps.put("testMesg", testMesg);
							smtpProps.put("startTime", startTime);
							smtpProps.put("smtpRespTime", smtpRespTime);
							smtpProps.put("smtpId", String.valueOf(smtpId));
							smtpProps.put("errorCode", Integer.valueOf(errorCode));
							smtpProps.put("availability", Integer.valueOf(availability));
							smtpProps.put("sentFrom", sentFrom);
							smtpProps.put("reason", reason);
							smtpProps.put("troubleStatus", troubleStatus);
							SMTPWorkerThread thread = new SMTPWorkerThread(smtpProps);
							EUMLog.log(module, "" + smtpId + "-@@@@@@@@@@@@@- SMTP Thread Start Time - "
									+ new Date(System.currentTimeMillis()));
							thread.start();
							// Waits at most 120000 ms, two minutes, then interrupts. The values
							// are read back whether or not the worker has finished.
							thread.join(120000);
							thread.interrupt();
							EUMLog.log(module, "" + smtpId + "-@@@@@@@@@@@@@- SMTP Thread End Time - "
									+ new Date(System.currentTimeMillis()));
							// Copies the worker's results back into the fields so the next address
							// and the XML builder see them.
							smtpProps = thread.getDcValues();

							sslEnabled = (Boolean) smtpProps.get("sslEnabled");

							smtpSslPort = (Integer) smtpProps.get("smtpSslPort");

							smtpPort = (Integer) smtpProps.get("smtpPort");

							authenticationRequired = (Boolean) smtpProps.get("authenticationRequired");

							userName = (String) smtpProps.get("userName");

							password = (String) smtpProps.get("password");

							timeOut = (Integer) smtpProps.get("timeOut");

							tlsEnabled = (Boolean) smtpProps.get("tlsEnabled");

							fromEmailId = (String) smtpProps.get("fromEmailId");

							toEmailId = (String) smtpProps.get("toEmailId");

							mailSubject = (String) smtpProps.get("mailSubject");

							testMesg = (String) smtpProps.get("testMesg");

							startTime = (Long) smtpProps.get("startTime");

							smtpRespTime = (Long) smtpProps.get("smtpRespTime");

							smtpId = Long.valueOf((String) smtpProps.get("smtpId"));

							errorCode = (Integer) smtpProps.get("errorCode");

							availability = (Integer) smtpProps.get("availability");

							sentFrom = (String) smtpProps.get("sentFrom");

							reason = (String) smtpProps.get("reason");

							troubleStatus = (Boolean) smtpProps.get("troubleStatus");
						} catch (Exception e) {
							// A failure anywhere in launching or reading back the worker records
							// the generic code for this address.
							this.errorCode = 5000;
							EUMLog.log(module,
									"" + this.smtpId
											+ " : Exception occured in MailserverDataCollector/doDataCollection()/CatchBlock"
											+ e);
							EUMLog.log(module, Util.getStackTrace(e));
						}
					} else {
						doSMTPCheck(inetAddresses.get(i));
					}
				}
			}
		} finally {
			Constants.smtpDataCollectorCount--;
		}
	}// DataCollection

	/* Process and Return the data collected in XML Format */
	public String getResponseInXml() {
		try {
			// Writes a template with placeholders that are then replaced by XML-escaped values.
			// script_availability is the inverse of availability, so 1 gives "0". A null response
			// time is written as "null" in smtpRespTime and goes through Util.parseLong with -1L
			// as the fallback for script_responsetime.
			xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
					+ "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\""
					+ ((this.availability == 1) ? "0" : "1") + "\" " + "smtpRespTime=\"" + smtpRespTime + "\" "
					+ "script_responsetime=\"" + Util.parseLong("" + this.smtpRespTime, -1L) + "\" "
					+ "error_code=\"ERROR_CODE\" " + "reason=\"REASON\" " + "location_Id=\"LOCATION_ID\" "
					+ "trouble_status=\"TROUBLE_STATUS\" " + "ct=\"" + collectionTime + "\" " + ">\n" + "</DC>";
			xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(smtpId)));
			xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY",
					Util.escapeXML(String.valueOf(this.availability)));
			xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(this.errorCode)));
			// Removes only the first separator. For example, "<BR>Unknown Host - a<BR>Connection
			// Refused - b" becomes "Unknown Host - a<BR>Connection Refused - b".
			if (reason.startsWith("<BR>")) {
				reason = reason.replaceFirst("<BR>", "");
			}
			// When the server was reached in the end but some address had trouble, the reason also
			// names the host that worked.
			if ((1 == availability) && troubleStatus)
				reason = reason + "<BR>" + sentFrom;
			xmlResponse = Util.findReplace(xmlResponse, "REASON", Util.escapeXML(String.valueOf(this.reason)));
			xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID",
					Util.escapeXML(String.valueOf(locationId)));
			xmlResponse = Util.findReplace(xmlResponse, "TROUBLE_STATUS",
					Util.escapeXML(String.valueOf(this.troubleStatus.toString())));

			EUMLog.log(module, "" + smtpId + " : SMTP Response in XML : " + xmlResponse);
			return xmlResponse;
		} catch (Exception e) {
			EUMLog.log(module,
					"" + smtpId + " : Exception occured in MailserverDataCollector/getReponseInXml() - " + e);
			EUMLog.log(module, Util.getStackTrace(e));
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public HashMap getReponseHashMap() {
		// Returns the XML, which may be null on failure, the response time as a string ("null" if
		// none was measured) and the availability flag.
		HashMap rep = new HashMap();
		rep.put("xmlResponse", getResponseInXml());
		rep.put("smtpRespTime", "" + smtpRespTime);
		rep.put("availability", Integer.valueOf(availability));
		EUMLog.log(module, "" + smtpId + " Mail Server Output : " + rep);
		return rep;
	}

	public ArrayList<String> getMailHostsArray() {
		ArrayList<String> addressList = new ArrayList<String>();
		try {
			// Collects every address the name resolves to, and an IP literal resolves to itself.
			// If resolution fails, the raw host name is the single entry, so the check loop still
			// runs once and the error surfaces there.
			InetAddress[] inetAddresses = InetAddress.getAllByName(smtpHost);
			for (int i = 0; i < inetAddresses.length; i++) {
				addressList.add(inetAddresses[i].getHostAddress());
			}
		} catch (Exception e) {
			EUMLog.log(module, "" + smtpId + " : Exception occured while getting InetAddressList");
			EUMLog.log(module, Util.getStackTrace(e));
			addressList = new ArrayList<String>();
			addressList.add(smtpHost);
		}
		return addressList;
	}

	/**
	 * Only connects and reads the server's greeting; no mail is sent. A 2xx greeting counts as
	 * available.
	 */
	public void doSMTPCheck(String host){
		SMTPClient client = new SMTPClient();
		try{
			// The clock is started only until a response time exists, so only the first successful
			// address is timed.
			if (smtpRespTime == null) 
				startTime = System.currentTimeMillis();
			client.setDefaultTimeout(this.timeOut *1000);
			// Without loaded trust managers, an SSL-enabled check still connects, but over a plain
			// socket to the SSL port.
			if (this.sslEnabled && trustAllCerts != null) {
				try {
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, new java.security.SecureRandom());
					client.setSocketFactory(sc.getSocketFactory());
				} catch (Exception e) {
					EUMLog.log(module, "" + smtpId + " - " + e.getMessage());
					EUMLog.log(module, "" + smtpId + " : " + Util.getStackTrace(e));
				}   
			}
			client.connect(host, new Long(this.sslEnabled ? this.smtpSslPort : this.smtpPort).intValue());	
			EUMLog.log(module, "" + smtpId + " getting reply " + client.getReplyString());
			int reply = client.getReplyCode();                   
			// A non-2xx greeting stores the raw reply code as errorCode, e.g. 554, and adds the
			// configured host and the resolved address to reason.
			if (!SMTPReply.isPositiveCompletion(reply)) 
			{                       
				client.disconnect();
				availability=0;
				errorCode = reply;
				reason += "<BR>" + this.smtpHost + "(" + host + ")" + " : SMTP server refused connection.";
				EUMLog.log(module, "" + smtpId + " : SMTP server refused connection.");
			} 
			else 
			{
				if(smtpRespTime == null)
					smtpRespTime = System.currentTimeMillis() - startTime;
				EUMLog.log(module, "" + smtpId + " : Mail Sever successfully Tested with " + this.fromEmailId);
				errorCode = 0;
				availability = 1;
				sentFrom = "Mail Tested from - " + host;
			}
		}catch(Exception e){
			// Classified by text in the stack trace, first match wins. An exception matching none
			// of the cases leaves errorCode, availability and reason unchanged.
			String e1 = Util.getStackTrace(e);
			EUMLog.log(module,  "-----------------------------" + smtpId +"---------------------------------");
			EUMLog.log(module, e1);
			EUMLog.log(module, "------------------------------------------------------------------------");
			if(e1.contains("UnknownHostException")){
				errorCode = 5151;
				reason += "<BR>Unknown Host - " + host;
				troubleStatus = true;
			}else if(e1.contains("Connection refused")){
				errorCode = 5109;
				reason += "<BR>Connection Refused - " + host;
				troubleStatus = true;
			}else if(e1.contains("Could not connect to SMTP host") && !e1.contains("Connection timed out")){
				errorCode = Constants.DC_EXCEPTION_ERR;
				reason += "<BR>Unable to connect - " + host;
				troubleStatus = true;
			}else if(e1.contains("Connection timed out") || e1.contains("SocketTimeoutException")){
				errorCode = 5108;
				reason += "<BR>Connection TimeOut - " + host;
				troubleStatus = true;
			}
		}finally{
			// Disconnects in every case where the socket is still open, including after an
			// exception, and only logs a failure to close.
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (Exception e) {
					EUMLog.log(module, "" + smtpId + " - " + e.getMessage());
				}
			}
		}
	}
}
