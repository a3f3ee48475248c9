/*
 * Performs one POP3 check on its own thread. The constructor copies settings and starting result
 * values from a HashMap. run configures a POP3Client, connects, opens the INBOX, looks for the
 * newest message whose subject matches mailSubject and marks it deleted, then sets popRespTime,
 * errorCode, availability and errmsg. The caller reads these results afterwards through
 * getDcValues. Constants.popWorkerThreadCount is raised at the start of run and lowered in its
 * finally block, under the Constants class lock.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * POP3WorkerThread for running the POP3 Thread
 */
class POP3WorkerThread extends Thread {
	// Module
	private String module = "MAIL";
	private String popHost = null;
	private boolean sslEnabled = false;
	private int popSslPort = 995;
	private boolean tlsEnabled = false;
	private int popPort  	    =   110;	
	private int timeOut = 30;
	private String userName = null;
	private String password = null;	
	private Long startTime = null;
	private String mailSubject = null;
	private Long smtpId = null;
	private Long popId = null;
	private Long popRespTime = null;
	/**
	 * The constructor replaces this with the value from the map, so 5000 applies only as the field
	 * default.
	 */
	private int errorCode	 = 5000;
	private int availability = 0;
	/**
	 * Kept per worker. run writes it only on the failure paths, and getDcValues returns it as
	 * errMsg for POP3DataCollector to put in the XML.
	 */
	private String errmsg = "";

	/**
	 * POP3WorkerThread
	 * 
	 * @param pop3Props - the check settings and initial response values
	 */
	public POP3WorkerThread(HashMap<Object,Object> pop3Props) {
		// Every key must be present with the cast type. A missing value for an int or boolean
		// field throws NullPointerException on unboxing, before the thread is started.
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
	}
	
	/**
	 * getDcValues
	 * 
	 * @return the current settings and collected values
	 */
	public HashMap<Object,Object> getDcValues() {
		// Uses the same keys and types the constructor reads, so POP3DataCollector can copy the
		// values back with the same casts; errMsg is added.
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
		pop3Props.put("errMsg", this.errmsg);
		
		return pop3Props;
	}
	
	/**
	 * run
	 */
	@Override
	public void run() {		
		synchronized (Constants.class) {
			Constants.popWorkerThreadCount++;
		}
		Session session = null;
		Store store = null;
		Folder folder = null;
		POP3Client client = null;
		try {

			// Get POP3 client
			client = new POP3Client();
			client.setPopHost(popHost);
			
			// Only the port for the chosen mode is set; the other port keeps the POP3Client
			// default.
			if (sslEnabled) {
				client.setPopS(true);						
				client.setPopSslPort(popSslPort);
			} else {
				client.setPopS(false);						
				client.setPopPort(popPort);
			}
			client.setTLS(tlsEnabled);

			// timeOut is in seconds, so 30 becomes 30000 ms. Only the connection timeout is set
			// here, so reads use the client's own socket timeout.
			client.setConnectionTimeout(timeOut * 1000);

			client.setUserName(userName);

			client.setPassword(password);

			session = client.getSession();
			store = client.getStore(session);				
			// getFolder(store) throws MessagingException unless the mailbox is INBOX. It opens the
			// folder read-write so that a deletion can take effect.
			folder = client.getFolder(store);

			boolean mesgFetch = false;
			// Scans at most 51 messages, newest first. With 120 messages checkUpto is 70, so i
			// runs from 120 down to 70. With 30 or fewer it is 1 and every message is checked;
			// with 0 the loop does not run and the check reports not found.
			int mesgCount = folder.getMessageCount();
			int checkUpto = 50;
			if (mesgCount <= 50) {
				checkUpto = 1;
			} else if (mesgCount > 50) {
				checkUpto = mesgCount - 50;
			}

			// Taken after connecting and opening the folder, so popRespTime covers only the search
			// and the delete marking.
			startTime = System.currentTimeMillis();

			for (int i = mesgCount; i >= checkUpto; i--) {
				Message message = folder.getMessage(i);
				String subject = message.getSubject();
				// The match is case-insensitive; a message with no subject gives null here and
				// does not match.
				if (mailSubject.equalsIgnoreCase(subject)) {
					mesgFetch = true;
					EUMLog.log(module,smtpId + " - " + popId + " : Message fetched(POP) sucessfully with the following subject - " + subject);
					// Only the DELETED flag is set here; the message is removed when the finally
					// block closes the folder with expunge true.
					client.deleteMessage(message);
					break;
				}
			}

			if (mesgFetch) {
				popRespTime = System.currentTimeMillis() - startTime;	
				errorCode	 = 0;
				availability = 1;
				// The return still runs the finally block, which closes the folder and the store.
				return;

			} else {
				EUMLog.log(module,smtpId + " - " + popId + "  : (POP) Message not Found with the following subject - "+ mailSubject + " , do recheck");
				errorCode	 = 5207;	
				// errmsg is filled only on failure paths; after a match it stays empty.
				errmsg = Util.getApmErrKey(errorCode);
				availability = 0;
				return;
			}
		} catch (Exception e) {
			availability 	= 0;
			EUMLog.log(module,smtpId + " - " + popId + " : Exception occured in POP3DataCollector/doDataCollection() :" + e);
			try {
				// The result code is chosen by substring tests on the whole stack trace text,
				// which includes exception class names and messages, and the first matching test
				// wins. AuthenticationFailedException gives 5208 with "Service Unavailable", 5205
				// with "Mailbox locked", and 5202 otherwise.
				String excMesg = Util.getStackTrace(e);
				EUMLog.log(module,"-----------------------------"+smtpId+"---"+popId+"---------------------------------");
				EUMLog.log(module,excMesg);
				EUMLog.log(module,"------------------------------------------------------------------------------------");

				if (excMesg.contains("UnknownHostException")) {
					errorCode 	 = 5151;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else if (excMesg.contains("Connection refused")) {
					errorCode 	 = 5109;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else if (excMesg.contains("Connection timed out") ||
						excMesg.contains("connect timed out")) {
					errorCode 	 = 5108;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else if ((excMesg.contains("AuthenticationFailedException") &&
						!excMesg.contains("Service Unavailable")) &&
						!excMesg.contains("Mailbox locked")) {
					errorCode 	 = 5202;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else if (excMesg.contains("AuthenticationFailedException") &&
						excMesg.contains("Service Unavailable")) {
					errorCode 	 = 5208;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else if (excMesg.contains("AuthenticationFailedException") &&
						excMesg.contains("Mailbox locked")) {
					errorCode 	 = 5205;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				} else {
					errorCode 	 = 5000;
					errmsg = Util.getApmErrKey(errorCode);
					return;
				}
			} catch (Exception ex) {
				// If this inner block fails, errorCode and errmsg keep the values they already
				// had, and availability is already 0.
				EUMLog.log(module,smtpId + " - " + popId + " : Exception occured in POP3DataCollector/POP3WorkerThread/Exception :" + ex);
				EUMLog.log(module, Util.getStackTrace(ex));
			}
		} finally {
			try {
				// Runs on every path; closing with expunge true removes any message marked
				// deleted.
				client.closeFolder(folder, true);
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}
			try {
				client.disconnectStore(store);
			} catch (MessagingException e2) {
				e2.printStackTrace();
			}
			synchronized (Constants.class) {
				Constants.popWorkerThreadCount--;
			}
		}
	}
}
