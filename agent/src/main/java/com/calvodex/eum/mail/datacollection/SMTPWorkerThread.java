/*
 * Runs one SMTP send check on its own thread and records the outcome. The constructor copies
 * settings out of a map, run() builds JavaMail properties and a fresh session, composes a
 * plain-text test message (optionally with an attachment copied from a template file), connects,
 * sends and times both phases. On failure it sorts the exception into an error code by searching
 * its stack trace text for known phrases. getDcValues reads the resulting state back as a map, so
 * it should be called after run() ends. Every worker shares Constants.smtpWorkerThreadCount, which
 * run() changes only while holding the lock on Constants.class.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.Util;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;
import jakarta.mail.event.TransportEvent;
import jakarta.mail.event.TransportListener;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance performs one check; results live in instance fields that run() overwrites and
 * getDcValues reads.
 */
class SMTPWorkerThread extends Thread {

    private String hostName = null;
    private boolean sslEnabled = false;
    private int smtpSslPort = 465;
    private int smtpPort = 25;
    private boolean authenticationRequired = false;
    private boolean isOAuthEnabled = false;
    private String userName = null;
    private String password = null;
    /**
     * Seconds; run() multiplies by 1000 for the JavaMail millisecond timeouts.
     */
    private int timeOut = 30;
    private boolean tlsEnabled = false;
    private String fromEmailId = null;
    private String toEmailId = null;
    private String mailSubject = null;
    private String testMesg = null;
    /**
     * Reused for two phases: first the start of connect, then the start of send.
     */
    private Long startTime = null;
    /**
     * Set by run() only when it is still null, so a value passed in through the constructor map is
     * kept.
     */
    private Long smtpRespTime = null;
    /**
     * Stays -1 unless connect completes, so -1 in the result means the connection never opened.
     */
    private Long connectionTime = -1l;
    private String smtpId = null;
    /**
     * Starts from the caller's "errorCode" value; run() sets 0 on success or a Constants code on
     * failure.
     */
    private int threadErrorCode = Constants.DC_EXCEPTION_ERR;
    /**
     * 1 only after a successful send, 0 after any failure.
     */
    private int availability = 0;
    private String sentFrom = null;
    /**
     * Failure branches append "<BR>"-separated fragments, so earlier text from the caller is kept
     * in front.
     */
    private String reason = "";
    private boolean troubleStatus = false;
    /**
     * Filled as "host#code," entries, for example "mx1#<code>," for a refused connection.
     */
    private StringBuffer problemIPs = new StringBuffer();
    private String mailHost = "";
    private boolean sendFileAttachment = false;
    private String attachmentFileName = "Site24x7_Testing_Mail_Server.txt";
    private String attachmentsFolder = "";
    /**
     * Length of the copied attachment file; stays 0 when no copy happened.
     */
    private long attachmentFileSize = 0L;
    private boolean printLogs = false;
    private String threadId = null;
    /**
     * Collects free-text trace lines during run(); getDcValues hands out this same builder, not a
     * copy.
     */
    private StringBuilder logs = new StringBuilder();
    /**
     * Receives the step events; the connection and transport listeners write to whatever this
     * field holds when they fire.
     */
    private EventTimeline eventsTimeLine = new EventTimeline();

    /**
     * Casts to Boolean or Integer unbox into primitive fields, so a missing key among those read
     * with plain get throws NullPointerException; keys read with getOrDefault keep the field
     * defaults instead.
     */
    public SMTPWorkerThread(HashMap<Object, Object> smtpProps) {

        hostName = (String) smtpProps.get("hostName");
        sslEnabled = (Boolean) smtpProps.get("sslEnabled");
        smtpSslPort = (Integer) smtpProps.get("smtpSslPort");
        smtpPort = (Integer) smtpProps.get("smtpPort");
        authenticationRequired = (Boolean) smtpProps.get("authenticationRequired");
        // The map key "tokenConfigured" drives the XOAUTH2 choice in run().
        isOAuthEnabled = (Boolean) smtpProps.getOrDefault("tokenConfigured", isOAuthEnabled);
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
        connectionTime = (Long) smtpProps.getOrDefault("connectionTime", connectionTime);
        smtpId = (String) smtpProps.get("smtpId");
        threadErrorCode = (Integer) smtpProps.get("errorCode");
        availability = (Integer) smtpProps.get("availability");
        sentFrom = (String) smtpProps.get("sentFrom");
        reason = (String) smtpProps.get("reason");
        troubleStatus = (Boolean) smtpProps.get("troubleStatus");
        mailHost = (String) smtpProps.getOrDefault("mailHost", mailHost);
        sendFileAttachment = (Boolean) smtpProps.getOrDefault("sendFileAttachment", sendFileAttachment);
        attachmentFileName = (String) smtpProps.getOrDefault("attachmentFileName", attachmentFileName);
        attachmentsFolder = (String) smtpProps.getOrDefault("attachmentsFolder", attachmentsFolder);
        // The map key is "log", and it turns on JavaMail debug output for this worker.
        printLogs = (Boolean) smtpProps.getOrDefault("log", printLogs);
        threadId = (String) smtpProps.get("threadid");
    }

    /**
     * Builds a new map whose keys mostly match those the constructor reads; timeline is converted
     * to a string, while "logs" is the live StringBuilder.
     */
    public HashMap<Object, Object> getDcValues() {
        HashMap<Object, Object> smtpProps = new HashMap<>();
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
        smtpProps.put("connectionTime", connectionTime);
        smtpProps.put("smtpId", smtpId);
        smtpProps.put("errorCode", threadErrorCode);
        smtpProps.put("availability", availability);
        smtpProps.put("sentFrom", sentFrom);
        smtpProps.put("reason", reason);
        smtpProps.put("troubleStatus", troubleStatus);
        smtpProps.put("mailHost", mailHost);
        smtpProps.put("logs", logs);
        smtpProps.put("attachmentFileSize", attachmentFileSize);
        smtpProps.put("eventstimeline", eventsTimeLine.toString());
        return smtpProps;
    }

    /**
     * Call before start(); replacing it afterwards would split events between the old and new
     * timeline.
     */
    public void setEventTimeLine(EventTimeline eventsTimeLine) {
        this.eventsTimeLine = eventsTimeLine;
    }

    /**
     * Never throws to its caller; every outcome is written into fields for getDcValues.
     */
    public void run() {

        // Incremented before any work and decremented in finally, so the counter counts running
        // workers even when run() fails.
        synchronized (Constants.class) {
            Constants.smtpWorkerThreadCount++;
        }
        Logger logger = Logger.getLogger("COMMONDC");
        try {

            // Example: sslEnabled true gives protocol "smtps" on smtpSslPort (465 by default);
            // false gives "smtp" on smtpPort (25 by default).
            String mailProtocol = (sslEnabled) ? "smtps" : "smtp";
            int mailPort = (sslEnabled) ? smtpSslPort : smtpPort;
            logs.append("sslEnabled in run : " + sslEnabled);
            // Setting the properties
            Properties mailProps = new Properties();
            /**
             1. when ssl is enabled "mailProtocol" is "smtps" ,
             then props key will become "mail.smtps.host" & "mail.smtps.port"
             2. without ssl mailProtocol is "smtp" ,
             then props key will become "mail.smtp.host" & "mail.smtp.port"
             */
            mailProps.put("mail." + mailProtocol + ".host", hostName);
            mailProps.put("mail." + mailProtocol + ".port", mailPort);
            // JavaMail reads "mail.debug" as the string "true" or "false".
            mailProps.put("mail.debug", String.valueOf(printLogs));

            // Timeouts are configured in seconds
            mailProps.setProperty("mail." + mailProtocol + ".timeout", String.valueOf(timeOut * 1000));
            // Example: timeOut 30 becomes "30000", used for both the read timeout and the connect
            // timeout.
            mailProps.setProperty("mail." + mailProtocol + ".connectiontimeout", String.valueOf(timeOut * 1000));

            // The local host name decides whether the EHLO/HELO name is overridden with mailHost;
            // on hosts whose name contains the fixed marker, JavaMail keeps its own default.
            String eumServerHost = InetAddress.getLocalHost().getHostName();
            if (!eumServerHost.contains("monitoring.example")) {
                mailProps.put("mail." + mailProtocol + ".localhost", mailHost);
            }

            // With auth on, JavaMail logs in with the user name and password later passed to
            // connect().
            if (authenticationRequired) {
                mailProps.put("mail." + mailProtocol + ".auth", "true");
            }
            // With TLS on, the connection is upgraded by STARTTLS, and fallback "false" stops a
            // failed socket factory from silently reverting to a plain socket.
            if (tlsEnabled) {
                mailProps.put("mail." + mailProtocol + ".user", hostName);
                mailProps.put("mail." + mailProtocol + ".starttls.enable", "true");
                mailProps.put("mail." + mailProtocol + ".socketFactory.port", String.valueOf(smtpSslPort));
                if (sslEnabled) {
                    mailProps.put("mail." + mailProtocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                }
                mailProps.put("mail." + mailProtocol + ".socketFactory.fallback", "false");
            }

            // In SSL mode mailProtocol is already "smtps", so these keys match the session's
            // protocol and force an SSL socket and the listed protocol versions.
            if (sslEnabled) {
                mailProps.setProperty("mail.smtps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                mailProps.setProperty("mail.smtps.ssl.protocols", "TLSv1.3 TLSv1.2 TLSv1.1 TLSv1 SSLv3");
            }
            // Limits the login mechanism to XOAUTH2 for token-configured monitors.
            if (isOAuthEnabled) {
                mailProps.put("mail."+mailProtocol+".auth.mechanisms", "XOAUTH2");
            }
            // getInstance returns a new session, so each worker's properties and debug setting
            // stay separate from other workers.
            Session mailSession = Session.getInstance(mailProps);
            // The thread id printed first lets debug output from concurrent workers be told apart.
            if (printLogs) {
                mailSession.setDebug(true);
                mailSession.getDebugOut().println("SMTP DC: " + threadId);
            }
            Transport transport = mailSession.getTransport(mailProtocol);
            // NumberUtils.toLong returns 0 for a null or non-numeric smtpId rather than throwing.
            MimeMessage message = new CustomMimeMessage(mailSession);
            ((CustomMimeMessage) message).setUserID(NumberUtils.toLong(smtpId));
            // InternetAddress throws AddressException on a malformed address, which ends up in the
            // generic catch branch.
            message.addHeader("Sender", new InternetAddress(fromEmailId).toString());
            message.setSubject(mailSubject);
            logs.append("mailSubject is set as:" + mailSubject);
            eventsTimeLine.addEvent("dc.smtp.message.subject", new String[] {mailSubject});
            // Plain-text body by default; the attachment branch below replaces it with a multipart
            // body.
            message.setContent(testMesg, "text/plain");
            message.setSentDate(new Date());

            // The path is built even when attachments are off; the success path deletes it only if
            // sendFileAttachment is set.
            String fileName = attachmentsFolder + File.separator + attachmentFileName;
            if(sendFileAttachment && EUMSecurityUtil.isValidFilePath(fileName)) {

                // Copies the template "mailserver-test.txt" into the attachment name; a copy
                // failure is only logged, so the message is still built and the failure shows up
                // at send time when FileDataSource opens the file.
                try{
                    logs.append(" : fileName=" + fileName + " ,orig=" + attachmentsFolder + File.separator + "mailserver-test.txt");
                    File file = new File(fileName);
                    FileUtils.copyFile(new File(attachmentsFolder + File.separator + "mailserver-test.txt"), file);
                    attachmentFileSize = file.length();
                }catch(Exception e){
                    logs.append(" : Exception in adding FileAttachment=" + Util.getStackTrace(e));
                }

                // The text part goes first and the file part second, named attachmentFileName in
                // the message.
                Multipart multipart = new MimeMultipart();

                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(testMesg);
                multipart.addBodyPart(messageBodyPart);

                BodyPart fileAttachmentPart = new MimeBodyPart();
                DataSource source = new FileDataSource(fileName);
                fileAttachmentPart.setDataHandler(new DataHandler(source));
                fileAttachmentPart.setFileName(attachmentFileName);
                multipart.addBodyPart(fileAttachmentPart);

                message.setContent(multipart);
            }

            message.setFrom(new InternetAddress(fromEmailId));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmailId));
            // Start of the connect phase, measured until connect() returns.
            startTime = System.currentTimeMillis();

            // JavaMail delivers these events on its own event thread, so they can reach the
            // timeline after the call that caused them has returned.
            transport.addConnectionListener(new ConnectionListener() {
                @Override
                public void opened(ConnectionEvent ce) {
                    eventsTimeLine.addEvent("dc.smtp.con.opened", new String[]{hostName + ":" + String.valueOf(smtpPort)});
                }

                @Override
                public void disconnected(ConnectionEvent ce) {
                    eventsTimeLine.addEvent("dc.smtp.con.disconnected", new String[]{hostName + ":" + String.valueOf(smtpPort)});
                }

                @Override
                public void closed(ConnectionEvent ce) {
                    eventsTimeLine.addEvent("dc.smtp.con.closed", new String[]{hostName + ":" + String.valueOf(smtpPort)});
                }
            });

            // Records the delivery result the transport reports after sendMessage.
            transport.addTransportListener(new TransportListener() {
                @Override
                public void messageDelivered(TransportEvent te) {
                    eventsTimeLine.addEvent("dc.smtp.message.delivered", new String[]{hostName});
                }

                @Override
                public void messageNotDelivered(TransportEvent te) {
                    eventsTimeLine.addEvent("dc.smtp.message.not.delivered", new String[]{hostName});
                }

                @Override
                public void messagePartiallyDelivered(TransportEvent te) {
                    eventsTimeLine.addEvent("dc.smtp.message.partially.delivered", new String[]{hostName});
                }
            });

            // Connect errors such as unknown host, refused, timeout or failed login are thrown
            // here and sorted in the catch block.
            if (authenticationRequired) {
                transport.connect(hostName, mailPort, userName, password);
            } else {
                transport.connect(hostName, mailPort, null, null);
            }

            // Example: start 1000 ms, connect done at 1250 ms gives connectionTime 250; startTime
            // is then reset so the send is timed on its own.
            connectionTime = System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();

            // Send with the collector's class loader as context loader, then restore the original one
            ClassLoader smtpTccl = Thread.currentThread().getContextClassLoader();
            // Activation and mail handlers may be looked up through the context class loader, so
            // the collector's loader is set for the send and the thread's own loader is put back
            // in finally.
            try{
                Thread.currentThread().setContextClassLoader(SMTPDataCollector.class.getClassLoader());
                transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
            }catch(Exception sendEx){
                try{
                    transport.close();
                }catch(Exception closeEx){
                    logs.append(" : Exception in closing transport=" + Util.getStackTrace(closeEx));
                }
                throw sendEx;
            }finally{
                Thread.currentThread().setContextClassLoader(smtpTccl);
            }
            // smtpRespTime covers both the send and this close.
            transport.close();
            if (smtpRespTime == null) {
                smtpRespTime = System.currentTimeMillis() - startTime;
            }

            // The copied file is removed only on this success path.
            if(sendFileAttachment){
                Util.deleteFile(fileName, logger);
            }

            logs.append(" : Mail Sent successfully sucessfully from " + fromEmailId + " to " + toEmailId + " with the following subject - " + mailSubject);
            // Code 0 with availability 1 marks success for the caller.
            threadErrorCode = 0;
            availability = 1;
            sentFrom = ("Mail sent from - " + hostName);

        } catch (Exception e) {
            // Set when the recipient-rejected case is handled, so the generic classification below
            // is skipped.
            boolean flag = false;
            availability = 0;
            logs.append(" : Exception occured in MailserverDataCollector/doDataCollection() :" + Util.getStackTrace(e));
            // Logs both the trimmed message and the exception's toString as step details.
            eventsTimeLine.addEvent("debug.dc.smtp.fail", new String[] {Util.trim(e.getMessage()), e.toString()});
            try {
                String exMsg = e.getMessage();
                // When the message contains "Invalid Addresses", only the cause's lower-cased
                // message is checked for a rejected recipient.
                if (exMsg != null && exMsg.contains("Invalid Addresses")) {  //No I18N
                    eventsTimeLine.addEvent("dc.smtp.fail.inval-add", new String[] {});
                    Throwable causedBy = e.getCause();
                    if (causedBy != null) {
                        exMsg = causedBy.getMessage().toLowerCase();
                        if (exMsg.contains("recipient address rejected")) { //No I18N
                            eventsTimeLine.addEvent("dc.smtp.fail.rec-rej", new String[] {});
                            threadErrorCode = Constants.DC_MAIL_REJECTED;
                            reason += ("<BR>Recipient address rejected - " + hostName);
                            troubleStatus = true;
                            problemIPs.append(hostName);
                            problemIPs.append("#" + threadErrorCode);
                            problemIPs.append(",");
                            flag = true;
                        }
                    }
                }
                // Returning here still runs the outer finally, so the counter is decremented.
                if (flag) {
                    return;
                }
                // Searches the full stack trace text, causes included, and the first matching
                // branch wins, so the order of the checks sets the code.
                String stackTrace = Util.getStackTrace(e);
                logs.append("Exception type is : " + e.getCause());
                // Checked first, so a failed login is reported as such even when the trace also
                // contains connection phrases.
                if (stackTrace.contains("AuthenticationFailedException")) { //No I18N
                    threadErrorCode = Constants.DC_AUTHENTICATION_FAILED;
                    eventsTimeLine.addEvent("dc.smtp.fail.auth", new String[] {});
                } else if (stackTrace.contains("UnknownHostException")) { //No I18N
                    threadErrorCode = Constants.DC_UNKOWNHOST_ERR;
                    reason += ("<BR>UnknownHost - " + hostName);
                    troubleStatus = true;
                    problemIPs.append(hostName);
                    problemIPs.append("#" + threadErrorCode);
                    problemIPs.append(",");
                    eventsTimeLine.addEvent("dc.smtp.fail.un-host", new String[] {});
                } else if (stackTrace.contains("Connection refused")) { //No I18N
                    threadErrorCode = Constants.DC_CONNECTION_REFUSED;
                    reason += ("<BR>Connection Refused - " + hostName);
                    troubleStatus = true;
                    problemIPs.append(hostName);
                    problemIPs.append("#" + threadErrorCode);
                    problemIPs.append(",");
                    eventsTimeLine.addEvent("dc.smtp.fail.con-ref", new String[] {});
                } else if (stackTrace.contains("Could not connect to SMTP host") && !(stackTrace.contains("Connection timed out")) && !(stackTrace.contains("SocketTimeoutException"))) { //No I18N
                    threadErrorCode = Constants.DC_CONNECT_ERR;
                    reason += ("<BR>Unable to connect to - " + hostName);
                    troubleStatus = true;
                    problemIPs.append(hostName);
                    problemIPs.append("#" + threadErrorCode);
                    problemIPs.append(",");
                    eventsTimeLine.addEvent("dc.smtp.fail.con-ref", new String[] {});
                } else if ((stackTrace.contains("Connection timed out") || stackTrace.contains("connect timed out") || stackTrace.contains("Connect timed out") || stackTrace.contains("SocketTimeoutException"))) { //No I18N
                    threadErrorCode = Constants.DC_TIMEOUT;
                    reason += ("<BR>Connection TimeOut - " + hostName);
                    troubleStatus = true;
                    problemIPs.append(hostName);
                    problemIPs.append("#" + threadErrorCode);
                    problemIPs.append(",");
                    eventsTimeLine.addEvent("dc.smtp.fail.con-timeout", new String[] {});
                } else if ((stackTrace.contains("authentication required")) || (stackTrace.contains("USER NOT AUTHENTICATED")) || (stackTrace.contains("Client was not authenticated"))) { //No I18N
                    threadErrorCode = Constants.DC_AUTHENTICATION_REQUIRED;
                    eventsTimeLine.addEvent("dc.smtp.fail.auth-req", new String[] {});
                } else if ((stackTrace.contains("Authentication Required."))) { //No I18N
                    threadErrorCode = Constants.DC_AUTHENTICATION_REQUIRED;
                    eventsTimeLine.addEvent("dc.smtp.fail.auth-req", new String[] {});
                } else if (stackTrace.contains("Relaying disallowed")) { //No I18N	
                    threadErrorCode = Constants.DC_RELAYING_DISALLOWED;
                    eventsTimeLine.addEvent("dc.smtp.fail.rel", new String[] {});
                } else if (stackTrace.contains("Connection closed")) { //No I18N	
                    threadErrorCode = Constants.SMTP_CONNECTION_CLOSED;
                    eventsTimeLine.addEvent("dc.smtp.fail.con-close", new String[] {});
                } else if (stackTrace.contains("Address rejected")) { //No I18N	
                    threadErrorCode = Constants.DC_ADDRESS_REJECTED;
                    eventsTimeLine.addEvent("dc.smtp.fail.add-rej", new String[] {});
                } else if (stackTrace.contains("plaintext connection?")) { //No I18N
                    threadErrorCode = Constants.SSL_NOT_SPPORTED;
                    eventsTimeLine.addEvent("dc.smtp.fail.add-notsupport", new String[] {});

                } else if (stackTrace.contains("Must issue a STARTTLS command first")) { //No I18N
                    threadErrorCode = Constants.DC_TLS_NOT_ENABLED;
                    eventsTimeLine.addEvent("dc.smtp.fail.tls-notenable", new String[] {});
                } else if (stackTrace.contains("Access denied")) { //No I18N
                    threadErrorCode = Constants.SMTP_ACCESS_DENIED;
                    eventsTimeLine.addEvent("dc.smtp.fail.acc-deny", new String[] {});

                } // sending quota / throttling
                else if (stackTrace.contains("Daily sending quota exceeded") || stackTrace.contains("Actual verdict is RefuseQuota")
                    || (stackTrace.contains("exceeded") && stackTrace.contains("sending limit"))) { //No I18N
                    threadErrorCode = Constants.SMTP_DAILY_QUOTA_EXCEEDED;
                    eventsTimeLine.addEvent("dc.smtp.fail.quota-exceed", new String[] {});
                } else {
                    threadErrorCode = Constants.DC_EXCEPTION_ERR;
                	if(ObjectHolder.isSite24x7()){
                		Util.sendMail("Mail Server Exception - SMTP-" + smtpId, stackTrace, "ops.alerts@mailtest.example", "ops.alerts@mailtest.example,dc.support@mailtest.example");
                	}
                	eventsTimeLine.addEvent("dc.smtp.fail.exception", new String[] {});
                }
            } catch (Exception ex) {
                logs.append(" Exception occured in EmailException/CatchBlock" + Util.getStackTrace(ex));
            }
        } finally {
            // Pairs with the increment at the top of run() and runs on every exit path.
            synchronized (Constants.class) {
                Constants.smtpWorkerThreadCount--;
            }
        }
    }
}
