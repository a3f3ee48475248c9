/*
 * Runs one IMAP mailbox check on its own thread. It reads its settings from a property map,
 * connects through IMAPClient, and searches the newest messages for one whose subject matches the
 * expected test subject. A match is deleted and the time taken is recorded, along with
 * availability, an error code and its message. Results live in instance fields that run writes, so
 * callers start the thread, wait for it to end, and only then read getDcValues. Failures are
 * classified by searching the text of the exception's stack trace.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

	class IMAPWorkerThread extends Thread {
	
		private String module = "MAIL";
	
		private String imapHost = null;
		private boolean sslEnabled = false;
		private int imapSslPort = 993;
		private boolean tlsEnabled = false;
		private int imapPort = 143;
		private int timeOut = 30;
		private String userName = null;
		private String password = null;
		private String fetchFolder = null;
		private Long startTime = null;
		private String mailSubject = null;
		private String smtpId = null;
		private String imapId = null;
		private Long imapRespTime = null;
		private int errorCode = 5101;
		private int availability = 0;
		
		/**
		 * These two fields are kept per instance, so each check reports its own host's IP and
		 * error text; getDcValues returns them as resolvedip and errMsg.
		 */
		private String errmsg = "";
		private String resolvedip = "";
	
		/**
		 * Every Boolean and Integer key read here must be present with that exact type, because it
		 * is unboxed and a missing one throws NullPointerException before the thread exists;
		 * String and Long values may be null.
		 */
		public IMAPWorkerThread(HashMap<Object, Object> imapProps) {
			imapHost = (String) imapProps.get("imapHost");
			sslEnabled = ((Boolean) imapProps.get("sslEnabled")).booleanValue();
			imapSslPort = ((Integer) imapProps.get("imapSslPort")).intValue();
			tlsEnabled = ((Boolean) imapProps.get("tlsEnabled")).booleanValue();
			imapPort = ((Integer) imapProps.get("imapPort")).intValue();
			timeOut = ((Integer) imapProps.get("timeOut")).intValue();
			userName = (String) imapProps.get("userName");
			password = (String) imapProps.get("password");
			fetchFolder = (String) imapProps.get("fetchFolder");
			startTime = (Long) imapProps.get("startTime");
			mailSubject = (String) imapProps.get("mailSubject");
			smtpId = (String) imapProps.get("smtpId");
			imapId = (String) imapProps.get("imapId");
			imapRespTime = (Long) imapProps.get("imapRespTime");
			errorCode = ((Integer) imapProps.get("errorCode")).intValue();
			availability = ((Integer) imapProps.get("availability")).intValue();
		}
	
		/**
		 * Builds a new map from the current fields on each call, so it reflects the check only
		 * once run has returned; it adds resolvedip and errMsg, which the constructor never reads.
		 */
		public HashMap<Object, Object> getDcValues() {
			HashMap<Object, Object> imapProps = new HashMap<>();
	
			imapProps.put("imapHost", imapHost);
			imapProps.put("sslEnabled", new Boolean(sslEnabled));
			imapProps.put("imapSslPort", new Integer(imapSslPort));
			imapProps.put("tlsEnabled", new Boolean(tlsEnabled));
			imapProps.put("imapPort", new Integer(imapPort));
			imapProps.put("timeOut", new Integer(timeOut));
			imapProps.put("userName", userName);
			imapProps.put("password", password);
			imapProps.put("fetchFolder", fetchFolder);
			imapProps.put("startTime", startTime);
			imapProps.put("mailSubject", mailSubject);
			imapProps.put("smtpId", smtpId);
			imapProps.put("imapId", imapId);
			imapProps.put("imapRespTime", imapRespTime);
			imapProps.put("errorCode", new Integer(errorCode));
			imapProps.put("availability", new Integer(availability));
			imapProps.put("resolvedip", resolvedip);
			imapProps.put("errMsg", errmsg);
	
			return imapProps;
		}
	
		@Override
		public void run() {
			Session session = null;
			Store store = null;
			Folder folder = null;
			IMAPClient client = null;
	
			try {
				client = new IMAPClient();
	
				// Setting IMAP Host
				client.setImapHost(imapHost);
				// This method is used to Resolve Hostname to IP Address
				InetAddress inetAddresses = InetAddress.getByName(imapHost);
				// Resolved before connecting, so the address is reported even if the connection or
				// login later fails; if resolution throws, resolvedip stays "" and the trace
				// contains UnknownHostException, which maps to 5401 below.
				resolvedip = inetAddresses.getHostAddress();
				// Setting whether SSL is enabled or not
				if (sslEnabled) {
					client.setImapS(true);
					client.setImapSslPort(imapSslPort);
					client.setTLS(tlsEnabled);
				} else {
					client.setImapS(false);
					client.setImapPort(imapPort);
				}
				// Setting Connection Time-out
				client.setConnectionTimeout(timeOut * 1000);
	
				// Setting Authentication Properties
				client.setUserName(userName);
				client.setPassword(password);
	
				client.setFolderName(fetchFolder);
	
				// Order matters: the store is built from the session and the folder from the
				// store; both are released in the finally block.
				session = client.getSession();
	
				store = client.getStore(session);
	
				folder = client.getFolder(store);
	
				boolean mesgFetch = false;
	
				int mesgCount = folder.getMessageCount();
				// Message numbers start at 1 with the newest last; with 120 messages checkUpto is
				// 70, so numbers 120 down to 70 are searched (51 messages); with 50 or fewer it is
				// 1 and the whole folder is searched; with 0 the loop never runs.
				int checkUpto = 50;
	
				if (mesgCount <= 50) {
					checkUpto = 1;
				} else if (mesgCount > 50) {
					checkUpto = (mesgCount - 50);
				}
	
				// Query Execution Start Time for IMAP
				startTime = System.currentTimeMillis();
	
				// Fetching the messages
				for (int i = mesgCount; i >= checkUpto; i--) {
					Message message = folder.getMessage(i);
					String subject = message.getSubject();
					// Trimmed, case-insensitive match. A message without a subject gives null
					// here and is skipped.
					if (subject != null && mailSubject.trim().equalsIgnoreCase(subject.trim())) {
						mesgFetch = true;
						EUMLog.log(module, smtpId + " - " +
										imapId + " : Message fetched(IMAP) sucessfully with the following subject - " + subject);
						client.deleteMessage(message);
						break;
					}
				}
	
				// Query Execution Ends and Updating Time Stamp for IMAP
				if (mesgFetch == true) {
					imapRespTime = System.currentTimeMillis() - startTime;
					errorCode = 0;
					availability = 1;
					errmsg = Util.getApmErrKey(errorCode);
	
				} else {
					EUMLog.log(module, smtpId + " - " + imapId +
									" : (IMAP) Message not Found with the following subject - " + mailSubject +
									" , do recheck");
					errorCode = 5507;
					availability = 0;
					errmsg = Util.getApmErrKey(errorCode);
	
				}
			} catch (Exception e) {
				availability = 0;
				EUMLog.log(module, smtpId + " - " + imapId +
								" : Exception occured in IMAPDataCollector/doDataCollection() :" +
								e);
				try {
					String e1 = Util.getStackTrace(e);
					EUMLog.log(module, "-----------------------------" + smtpId +
									"---" + imapId + "---------------------------------");
					EUMLog.log(module, e1);
					EUMLog.log(module, "------------------------------------------------------------------------------------");
	
					// Branches are tested in order and the first match wins; a trace holding both
					// "Connection refused" and "Read timed out" gives 5309.
					if (e1.contains("UnknownHostException")) {
						errorCode = 5401;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("Connection refused")) {
						errorCode = 5309;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("Connection timed out") || e1.contains("connect timed out")) {
						errorCode = 5308;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("AuthenticationFailedException") &&
							!e1.contains("Your account is not enabled for IMAP use") &&
							!e1.contains("Mailbox locked")) {
						errorCode = 5502;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("AuthenticationFailedException") &&
							e1.contains("Your account is not enabled for IMAP use")) {
						errorCode = 5509;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("AuthenticationFailedException") &&
							e1.contains("Mailbox locked")) {
						errorCode = 5505;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("FolderNotFoundException")) {
						errorCode = 5506;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("Read timed out")) {
						errorCode = 5319;
						errmsg = Util.getApmErrKey(errorCode);
					} else if (e1.contains("Network is unreachable")) {
						errorCode = 5311;
						errmsg = Util.getApmErrKey(errorCode);
					} else {
						// Traces matching none of the texts fall back to 5101, and when
						// ObjectHolder.isSite24x7() returns true the trace is also mailed out.
						errorCode = 5101;
						errmsg = Util.getApmErrKey(errorCode);
						if(ObjectHolder.isSite24x7()) {
							Util.sendMail("Mail Server Exception - IMAP", e1, "monitor-alerts@mailhost.example", "monitor-alerts@mailhost.example");
						}
					}
				} catch (Exception ex) {
					EUMLog.log(module, smtpId + " - " + imapId +
									" : Exception occured in IMAPDataCollector/IMAPWorkerThread/Exception :" + ex);
					EUMLog.log(module, Util.getStackTrace(ex));
				}
	
			} finally {
				// Separate try blocks let the store still disconnect when closing the folder
				// throws.
				try {
					client.closeFolder(folder, true);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				try {
					client.disconnectStore(store);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
	}
