/*
 * Sends one test email through a configured mail server on its own thread, then reports whether
 * the send worked, how long it took and which numbered error class any failure falls into. The
 * constructor copies every setting and running value out of a map into fields. run builds a
 * JavaMail session and message, sends it, and on failure turns the exception's stack-trace text
 * into an error code. getDcValues copies the fields back into a new map, so its result values are
 * final only once run has returned.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;

/**
 * This is the Class for Smtp Worker Threads.
 */
class SMTPWorkerThread extends Thread {

	private String module = "MAIL";
	private String hostName = null;
	private boolean sslEnabled = false;
	private int smtpSslPort = 465;
	private int smtpPort = 25;
	private boolean authenticationRequired = false;
	private String userName = null;
	private String password = null;
	private int timeOut = 30;
	private boolean tlsEnabled = false;
	private String fromEmailId = null;
	private String toEmailId = null;
	private String mailSubject = null;
	private String testMesg = null;
	private Long startTime = null;
	private Long smtpRespTime = null;
	private String smtpId = null;
	private int threadErrorCode = 5101;
	private int availability = 0;
	private String sentFrom = null;
	private String reason = "";
	private boolean troubleStatus = false;
	private StringBuffer problemIPs = new StringBuffer();

	private boolean sendFileAttachment = false;
	private String attachmentFileName = "Site24x7_Testing_Mail_Server.txt";
	private String attachmentsFolder = "";
	private long attachmentFileSize = 0;

	/**
	 * Each value is cast and, for the primitive fields, unboxed, so a missing Boolean or Integer
	 * key throws NullPointerException and a value of the wrong type throws ClassCastException.
	 * These fields start out from whatever the caller passed: errorCode, availability, reason,
	 * troubleStatus and smtpRespTime.
	 */
	public SMTPWorkerThread(HashMap<Object, Object> smtpProps) {
		this.hostName = (String) smtpProps.get("hostName");
		this.sslEnabled = (Boolean) smtpProps.get("sslEnabled");
		this.smtpSslPort = (Integer) smtpProps.get("smtpSslPort");
		this.smtpPort = (Integer) smtpProps.get("smtpPort");
		this.authenticationRequired = (Boolean) smtpProps.get("authenticationRequired");
		this.userName = (String) smtpProps.get("userName");
		this.password = (String) smtpProps.get("password");
		this.timeOut = (Integer) smtpProps.get("timeOut");
		this.tlsEnabled = (Boolean) smtpProps.get("tlsEnabled");
		this.fromEmailId = (String) smtpProps.get("fromEmailId");
		this.toEmailId = (String) smtpProps.get("toEmailId");
		this.mailSubject = (String) smtpProps.get("mailSubject");
		this.testMesg = (String) smtpProps.get("testMesg");
		this.startTime = (Long) smtpProps.get("startTime");
		this.smtpRespTime = (Long) smtpProps.get("smtpRespTime");
		this.smtpId = (String) smtpProps.get("smtpId");
		this.threadErrorCode = (Integer) smtpProps.get("errorCode");
		this.availability = (Integer) smtpProps.get("availability");
		this.sentFrom = (String) smtpProps.get("sentFrom");
		this.reason = (String) smtpProps.get("reason");
		this.troubleStatus = (Boolean) smtpProps.get("troubleStatus");
		this.sendFileAttachment = (Boolean) smtpProps.get("sendFileAttachment");
		this.attachmentFileName = (String) smtpProps.get("attachmentFileName");
		this.attachmentsFolder = (String) smtpProps.get("attachmentsFolder");

	}

	/**
	 * Builds a fresh map from the current field values, using the constructor's key names plus the
	 * output-only "attachmentFileSize". problemIPs, attachmentFileName and attachmentsFolder are
	 * not copied into the map.
	 */
	public HashMap<Object, Object> getDcValues() {

		HashMap<Object, Object> smtpProps = new HashMap<Object, Object>();
		smtpProps.put("hostName", hostName);
		smtpProps.put("sslEnabled", sslEnabled);
		smtpProps.put("smtpSslPort", smtpSslPort);
		smtpProps.put("smtpPort", smtpPort);
		smtpProps.put("authenticationRequired", authenticationRequired);
		smtpProps.put("userName", userName);
		smtpProps.put("password", password);
		smtpProps.put("timeOut", timeOut);
		smtpProps.put("tlsEnabled", tlsEnabled);
		smtpProps.put("sendFileAttachment", sendFileAttachment);
		smtpProps.put("fromEmailId", fromEmailId);
		smtpProps.put("toEmailId", toEmailId);
		smtpProps.put("mailSubject", mailSubject);
		smtpProps.put("testMesg", testMesg);
		smtpProps.put("startTime", startTime);
		smtpProps.put("smtpRespTime", smtpRespTime);
		smtpProps.put("smtpId", smtpId);
		smtpProps.put("errorCode", threadErrorCode);
		smtpProps.put("availability", availability);
		smtpProps.put("sentFrom", sentFrom);
		smtpProps.put("reason", reason);
		smtpProps.put("troubleStatus", troubleStatus);
		smtpProps.put("attachmentFileSize", attachmentFileSize);
		return smtpProps;
	}

	public void run() {
		try {
			String mailProtocol = "smtp";
			// SSL switches both the JavaMail protocol name and the port. The protocol name also
			// forms every property key, so with SSL the host goes under "mail.smtps.host", and
			// without it under "mail.smtp.host".
			int mailPort = smtpPort;
			if (sslEnabled) {
				mailProtocol = "smtps";
				mailPort = smtpSslPort;
			}
			EUMLog.log("sslEnabled in run : " + sslEnabled);
			Properties mailProps = new Properties();
			mailProps.put("mail." + mailProtocol + ".host", hostName);
			mailProps.put("mail." + mailProtocol + ".port", mailPort);
			mailProps.put("mail.debug", "true");
			// timeOut is in seconds and JavaMail expects milliseconds, so the default of 30
			// becomes 30000 for both the read timeout and the connect timeout.
			mailProps.put("mail." + mailProtocol + ".timeout", timeOut * 1000);
			mailProps.put("mail." + mailProtocol + ".connectiontimeout", timeOut * 1000);
			if (authenticationRequired) {
				mailProps.put("mail." + mailProtocol + ".auth", "true");
			}
			// With TLS on, the socket factory port is always smtpSslPort, even for plain "smtp".
			// The SSL socket factory class is set only when sslEnabled is also true.
			if (tlsEnabled) {
				mailProps.put("mail." + mailProtocol + ".user", hostName);
				mailProps.put("mail." + mailProtocol + ".starttls.enable", "true");
				mailProps.put("mail." + mailProtocol + ".socketFactory.port", String.valueOf(smtpSslPort));
				if (sslEnabled) {
					mailProps.put("mail." + mailProtocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				}
				mailProps.put("mail." + mailProtocol + ".socketFactory.fallback", "false");
			}
			
			// Get a mail session
			
			Session mailSession = Session.getInstance(mailProps);
			mailSession.setDebug(true);
			Transport transport = mailSession.getTransport(mailProtocol);
			
			// Set the From, To, Subject, and other message headers.
			
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(mailSubject);
			// Plain-text body used when there is no attachment; the attachment branch below
			// replaces it with a multipart body.
			message.setContent(testMesg, "text/plain");
			
			// For sending mail with attachment.
			
			String fileName = attachmentsFolder + File.separator + attachmentFileName;
			if (sendFileAttachment) {

				// copy the test file to the attachment file name
				try {

					EUMLog.log(module, smtpId + " : fileName=" + fileName + " ,orig=" + attachmentsFolder + File.separator + "mailserver-test.txt");
					File file = new File(fileName);
					FileUtils.copyFile(new File(attachmentsFolder + File.separator + "mailserver-test.txt"), file);
					// The size is in bytes and is reported through getDcValues.
					attachmentFileSize = file.length();
				}
				catch (Exception e) {
					EUMLog.log(module, smtpId + " : Excep=" + Util.getStackTrace(e));
				}

				Multipart multipart = new MimeMultipart();

				// Part one is the message text
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText(testMesg);
				multipart.addBodyPart(messageBodyPart);
				
				// Part two is attachment
				BodyPart fileAttachmentPart = new MimeBodyPart();
				// FileDataSource points at the copied file by path, so the file must still exist
				// when the message is sent.
				DataSource source = new FileDataSource(fileName);
				fileAttachmentPart.setDataHandler(new DataHandler(source));
				fileAttachmentPart.setFileName(attachmentFileName);
				multipart.addBodyPart(fileAttachmentPart);
				
				// Put the parts in the message
				message.setContent(multipart);
			}
			message.setFrom(new InternetAddress(fromEmailId));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmailId));
			
			try {
			// Both username and password must differ from "" to use an explicit connect. Otherwise
			// connect() takes the host and port from the session properties set above.
			if (!"".equals(userName) && !"".equals(password)) {
				transport.connect(hostName, mailPort, userName, password);
			} else {
				transport.connect();
			}
			
			// startTime is reset only after connecting, so the measured time covers sending and
			// closing but not connecting.
			startTime = System.currentTimeMillis();
			transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
			} catch (Exception sendEx) {
				// Closes the transport before rethrowing so the connection is not left open. A
				// failure while closing is only logged so it does not replace the original send
				// exception.
				try {
					transport.close();
				}
				catch (Exception closeEx) {
					EUMLog.log(module, smtpId + " : Exception in closing transport=" + closeEx);
				}
				throw sendEx;
			}
			transport.close();
			// The elapsed time is computed only when the caller passed no smtpRespTime; a value
			// that was passed in is kept as is. For example, with startTime 1000 and a clock of
			// 1420 after close, the time is 420.
			if (smtpRespTime == null) {
				smtpRespTime = System.currentTimeMillis() - startTime;
			}
			
			// delete attachment file if any
			if (sendFileAttachment) {
				try {

					File file = new File(fileName);
					file.delete();
				}
				catch (Exception e) {
					EUMLog.log(module, smtpId + " :attachment file delete exception=" + e);
				}
			}
			EUMLog.log(module, smtpId + " : Mail Sent successfully sucessfully from " + fromEmailId + " to " + toEmailId + " with the following subject - " + mailSubject);
			// On success the error code becomes 0, availability becomes 1 and sentFrom names the
			// host.
			threadErrorCode = 0;
			availability = 1;
			sentFrom = "Mail sent from - " + hostName;
		}
		catch (Exception e) {
			// Matches substrings against the full stack-trace text, and the first branch that
			// matches wins, so the order of the branches matters. For example, a trace that holds
			// both "Could not connect to SMTP host" and "Connection timed out" skips 5301 and
			// falls through to 5308.
			availability = 0;
			EUMLog.log(module, smtpId + " : Exception occured in MailserverDataCollector/doDataCollection() :" + e);
			try {
				String errorMsg = Util.getStackTrace(e);
				EUMLog.log(module, "-----------------------------" + smtpId + "---------------------------------");
				EUMLog.log(module, errorMsg);
				EUMLog.log(module, "------------------------------------------------------------------------");
				EUMLog.log("Exception type is : " + e.getCause());
				if (errorMsg.contains("AuthenticationFailedException")) {
					threadErrorCode = 5502;
				}
				else if (errorMsg.contains("UnknownHostException")) {
					threadErrorCode = 5401;
					// reason appends to the value passed in, with "<BR>" separators. problemIPs
					// collects entries shaped as host#code followed by a comma, for example
					// "mx1#5401,".
					reason = reason + "<BR>UnknownHost - " + hostName;
					troubleStatus = true;

					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				}
				else if (errorMsg.contains("Connection refused")) {
					threadErrorCode = 5309;
					reason = reason + "<BR>Connection Refused - " + hostName;
					troubleStatus = true;

					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				}
				else if ((errorMsg.contains("Could not connect to SMTP host") && !(errorMsg.contains("Connection timed out")))) {
					threadErrorCode = 5301;
					reason = reason + "<BR>Unable to connect to - " + hostName;
					troubleStatus = true;

					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				}
				else if ((errorMsg.contains("Connection timed out") || errorMsg.contains("connect timed out") || errorMsg.contains("SocketTimeoutException"))) {
					threadErrorCode = 5308;
					reason = reason + "<BR>Connection TimeOut - " + hostName;
					troubleStatus = true;

					problemIPs.append(hostName);
					problemIPs.append("#" + threadErrorCode);
					problemIPs.append(",");
				}
				else if ((errorMsg.contains("authentication required") || errorMsg.contains("USER NOT AUTHENTICATED") || errorMsg.contains("Client was not authenticated"))) {
					threadErrorCode = 5501;
				}
				else if (errorMsg.contains("Relaying disallowed")) {
					threadErrorCode = 5503;
				}
				else if (errorMsg.contains("Connection closed")) {
					threadErrorCode = 5510;
				}
				else if (errorMsg.contains("Address rejected")) {
					threadErrorCode = 5511;
				}
				else if (errorMsg.contains("plaintext connection?")) {
					threadErrorCode = 6001;
				}
				else if (errorMsg.contains("Must issue a STARTTLS command first")) {
					threadErrorCode = 5513;
				}
				else if (errorMsg.contains("Access denied")) {
					threadErrorCode = 5512;
				}
				else if (errorMsg.contains("Daily sending quota exceeded")) {
					threadErrorCode = 5514;
				}
				else {
					// Any text not matched above falls back to 5101, and a notification mail with
					// the full trace is sent when the ObjectHolder check on the next line passes.
					threadErrorCode = 5101;
					if (ObjectHolder.isSite24x7()) {
						Util.sendMail("Mail Server Exception" + " - " + "SMTP-" + smtpId, errorMsg, "alerts.one@mail.example", "alerts.one@mail.example,alerts.two@mail.example");
					}
				}
			}
			catch (Exception ex) {
				EUMLog.log(module, smtpId + " : Exception occured in EmailException/CatchBlock" + ex);
				EUMLog.log(module, Util.getStackTrace(ex));
			}
		}
	}

}
