/*
 * Runs one IMAP mail-delivery check on its own thread: it resolves the IMAP host, refuses private
 * addresses when asked to, connects through IMAPClient, and scans the chosen folder newest-first
 * for a message whose subject matches the probe subject. Settings come in through the
 * constructor's map; run() fills the result fields, and getDcValues() returns them as a new map
 * once the thread is done. Each stage records progress in a shared EventTimeline and appends text
 * to logs. Failures are turned into error codes by matching text in the exception's stack trace. A
 * static worker counter in Constants is raised and lowered around each run.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.dns.util.DnsResolver;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EventTimeline;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.Util;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Type;

class IMAPWorkerThread extends Thread {
	
	private String module = "MAIL";

	private String imapHost = null;
	private boolean sslEnabled = false;
	private int imapSslPort = 993;
	private boolean tlsEnabled = false;
	private int imapPort = 143;
	private int timeOut = 30;
	private boolean isOAuthEnabled=false;
	private String userName = null;
	private String password = null;
	private String fetchFolder = null;
	private Long startTime = null;
	private String mailSubject = null;
	private String smtpId = null;
	private String imapId = null;
	private Long imapRespTime = null;
	private Long mailRespTime = 0L;
	private Long dnsRespTime = -1L;
	/**
	 * When TRUE, any resolved address that IPChecker reports as private stops the check with
	 * DC_PRIVATE_IP_MONITORING_RESTRICTED.
	 */
	private Boolean restrictPrivateIP = Boolean.TRUE;
	private Long connectionTime = -1L;
	/**
	 * Holds the outcome: 0 on a successful fetch, otherwise a Constants error code chosen in
	 * run().
	 */
	private int errorCode = Constants.DC_EXCEPTION_ERR;
	/**
	 * Set to 1 only when the probe message is found; every other path leaves or sets it to 0.
	 */
	private int availability = 0;
	private String errmsg = "";
	private String resolvedip = "";
	private boolean sendFileAttachment = Boolean.FALSE;
	private boolean fileAttachmentReceived = false;
	private long receivedFileAttachmentSize = 0;
	private String receivedFileAttachmentName = "";
	private boolean deleteReceivedMail = Boolean.TRUE;
	private boolean useIpv6 = false;
	private boolean printLogs = false;
	private String threadId = null;
	/**
	 * Per-run debug text; getDcValues() puts this same builder into its map, not a string copy.
	 */
	private StringBuilder logs = new StringBuilder();
	/**
	 * When true, messages come from a server-side subject search and are read by 0-based array
	 * index, not by folder sequence number.
	 */
	private boolean useSearch = Boolean.FALSE;
	
	/**
	 * Passed to IMAPClient at the start of run(), so the client's events land in the same
	 * timeline.
	 */
	private EventTimeline eventsTimeLine = new EventTimeline();

	/**
	 * Reads settings from a map whose keys differ from some field names ("use_ipv6", "log",
	 * "threadid", "tokenConfigured"). Keys read with plain get() and cast to a primitive
	 * (sslEnabled, imapSslPort, tlsEnabled, imapPort, timeOut, errorCode, availability) must be
	 * present, because unboxing a null throws NullPointerException.
	 */
	public IMAPWorkerThread(HashMap<Object, Object> imapProps) {
		this.imapHost = (String) imapProps.get("imapHost");
		this.sslEnabled = (Boolean) imapProps.get("sslEnabled");
		this.imapSslPort = (Integer) imapProps.get("imapSslPort");
		this.tlsEnabled = (Boolean) imapProps.get("tlsEnabled");
		this.imapPort = (Integer) imapProps.get("imapPort");
		this.timeOut = (Integer) imapProps.get("timeOut");
		this.isOAuthEnabled= (Boolean) imapProps.getOrDefault("tokenConfigured",isOAuthEnabled);
		this.userName = (String) imapProps.get("userName");
		this.password = (String) imapProps.get("password");
		this.fetchFolder = (String) imapProps.get("fetchFolder");
		this.startTime = (Long) imapProps.get("startTime");
		this.mailSubject = (String) imapProps.get("mailSubject");
		this.smtpId = (String) imapProps.get("smtpId");
		this.imapId = (String) imapProps.get("imapId");
		this.imapRespTime = (Long) imapProps.get("imapRespTime");
		this.mailRespTime = (Long) imapProps.getOrDefault("mailRespTime", mailRespTime);
		this.dnsRespTime = (Long) imapProps.getOrDefault("dnsRespTime", dnsRespTime);
		this.restrictPrivateIP = (Boolean) imapProps.getOrDefault("restrictPrivateIP", restrictPrivateIP);
		this.connectionTime = (Long) imapProps.getOrDefault("connectionTime", connectionTime);
		this.errorCode = (Integer) imapProps.get("errorCode");
		this.availability = (Integer) imapProps.get("availability");
		this.deleteReceivedMail = (Boolean) imapProps.getOrDefault("deleteReceivedMail", deleteReceivedMail);
		this.useIpv6 = (Boolean) imapProps.getOrDefault("use_ipv6", useIpv6);
		this.printLogs = (Boolean) imapProps.getOrDefault("log", printLogs);
		this.threadId = (String) imapProps.get("threadid");
		this.sendFileAttachment = (Boolean) imapProps.getOrDefault("sendFileAttachment", sendFileAttachment);
		this.useSearch = (Boolean) imapProps.getOrDefault("useSearch",Boolean.FALSE);
	}

	/**
	 * Builds a fresh map of the settings and results. The error text goes under "errMsg", and the
	 * OAuth, IPv6, search, attachment-request, log and thread-id inputs are not included.
	 */
	public HashMap<Object, Object> getDcValues() {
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
		imapProps.put("mailRespTime", mailRespTime);
		imapProps.put("dnsRespTime", dnsRespTime);
		imapProps.put("connectionTime", connectionTime);
		imapProps.put("errorCode", errorCode);
		imapProps.put("availability", availability);
		imapProps.put("deleteReceivedMail", deleteReceivedMail);
		imapProps.put("resolvedip", resolvedip);
		imapProps.put("fileAttachmentReceived", fileAttachmentReceived);
		imapProps.put("receivedFileAttachmentSize", receivedFileAttachmentSize);
		imapProps.put("receivedFileAttachmentName", receivedFileAttachmentName);
		imapProps.put("errMsg", errmsg);
		imapProps.put("logs", logs);

		return imapProps;
	}

	/**
	 * Each stage either returns early, throws into the shared catch, or finishes with a found or
	 * not-found result. The finally block runs on every one of these paths, including the early
	 * returns.
	 */
	@Override
	public void run() {
		// Every increment is matched by the decrement in finally, and both use the same
		// Constants.class lock.
		synchronized (Constants.class) {
			Constants.imapWorkerThreadCount++;
		}
		Logger.getLogger("COMMONDC");
		Session session = null;	
		Store store = null;
		Folder folder = null;
		IMAPClient client = null;
		
		try {
			eventsTimeLine.addEvent("dc.imap.msg.read-init", new String[]{imapHost +":"+ String.valueOf(imapPort)});
			
			client = new IMAPClient();
			client.setEventTimeLine(eventsTimeLine);
			InetAddress[] inetAddresses = null;
			client.setImapHost(imapHost);
			// This local shadows the startTime field, so the field keeps the value passed in and
			// only the local measures DNS, folder and scan time.
			Long startTime = System.currentTimeMillis();
			try {
				eventsTimeLine.addEvent("dns.start", new String[]{imapHost});
				// Uses the system resolver first; if it throws, the loop below retries directly
				// against each configured name server.
				inetAddresses = InetAddress.getAllByName(imapHost);
			}catch(Exception e) {
				try {
					eventsTimeLine.addEvent("dns.fail", new String[]{imapHost});
					eventsTimeLine.addEvent("dns.retry", new String[]{imapHost});
					// Queries name servers in order for AAAA records when useIpv6 is set and A
					// records otherwise, stopping at the first server that returns a non-null
					// array. Each miss logs that server's result code.
					for (InetSocketAddress inetNameServer : ResolverConfig.getCurrentConfig().servers()) {
						String nameServer = inetNameServer.getAddress().getHostAddress();
						DnsResolver dnsResolver = new DnsResolver();
						if (useIpv6){
							inetAddresses = dnsResolver.resolve( nameServer,imapHost,Type.AAAA);
						}else {
							inetAddresses = dnsResolver.resolve(nameServer,imapHost,Type.A);
						}

						if(inetAddresses != null) {
							break;
						}
						logs.append("useIPv6( " + useIpv6 + " ) : " + "Resultcode from DNS Resolver : " + dnsResolver.getResultCode() );
					}
				}catch(Exception ex) {
					eventsTimeLine.addEvent("debug.dc.imap.fail", new String[]{Util.trim(ex.getMessage()), ex.toString()});	
					logs.append(" Exception occured in resolving ips - IMAPDataCollector/doDataCollection()"+ " :" +Util.getStackTrace(ex));
					// Rethrows the original resolver exception, not ex, so the catch below still
					// classifies the failure by its stack trace (for example as
					// UnknownHostException).
					throw e;
				}
				if (inetAddresses == null) {
					eventsTimeLine.addEvent("dns.fail", new String[]{imapHost});
					throw e;
				}
			}
			// Covers the system lookup plus any fallback queries, for example 120 ms when the
			// first lookup fails and the retry succeeds.
			dnsRespTime = System.currentTimeMillis() - startTime;
			try {
				ArrayList<InetAddress> inetAllAddress = new ArrayList<InetAddress>();
				for(int i=0; i < inetAddresses.length; i++) {
					// An address is kept when the restriction is off or the address is not
					// private. Example: with the restriction on and addresses [public, 10.x], one
					// address is kept out of two, so the size check below rejects the host.
					if( (restrictPrivateIP && !IPChecker.isPrivateIp(inetAddresses[i])) || (!restrictPrivateIP) ) {
						inetAllAddress.add(inetAddresses[i]);
					}
				}
				// The client connects by host name and may reach any of these addresses, so a
				// single private one is refused.
				if(inetAllAddress.size() < inetAddresses.length) {
					eventsTimeLine.addEvent("dc.imap.fail.dns-ip-restrctn", new String[]{});
					throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+ Arrays.toString(inetAddresses));
				}
			} catch(UnsupportedOperationException e) {
				// Ends the run here without connecting; resolvedip is cleared so no address is
				// reported for a refused host.
				availability = 0;
				if(e.getMessage() != null && e.getMessage().startsWith("Private IP Monitoring restricted")) {
					errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
				} else {
					errorCode = Constants.DC_EXCEPTION_ERR; 
					AppLogEvents.addEvent("UncaughtEx", "Exception Occured other than Private IP case: caused by smtpId "+smtpId+" and popid "+imapId +" monitor type IMAPerror"+e.getMessage());
				}
				resolvedip = "";
				logs.append("\n" + new Date(System.currentTimeMillis())+ " :"+ "Returned back in UnsupportedOperationException Block : " + e.getMessage());					
				return;
			}
			
			// Only the first address after sorting is checked for IPv6. If it is IPv4, the run
			// ends with DC_NOT_AN_IPV6_DOMAIN and reports that address.
			if(useIpv6){
				GenericUtils.sortInetAddressess(inetAddresses, true);
				// If first address is not a IPV6 address in the array
				if (!Util.isIPV6Address(inetAddresses[0].getHostAddress())){
					logs.append(" useIPV6 : no IPv6 found.");
					errorCode = Constants.DC_NOT_AN_IPV6_DOMAIN;
					availability = 0;
					errmsg = Util.getApmErrKey(errorCode);
					resolvedip = inetAddresses[0].getHostAddress();
					return ;
				}
			}else {
				// In IPv4 mode, IPv6 results are dropped; if none remain, UnknownHostException is
				// raised and later mapped to DC_UNKOWNHOST_ERR.
				inetAddresses = GenericUtils.getOnlyIPv4InetAddressess(inetAddresses);
				if (inetAddresses == null || inetAddresses.length == 0) {
					throw new UnknownHostException(imapHost);
				}
			}
			eventsTimeLine.addEvent("dns.end", new String[]{imapHost, Arrays.toString(inetAddresses)});
			logs.append( " useIPv6( " + useIpv6 + " ) : " + "inetAddresses : " + Arrays.toString(inetAddresses) );
			// Reports the first remaining address; the connection itself is opened by host name
			// through IMAPClient.
			resolvedip = inetAddresses[0].getHostAddress();
			// With SSL the client gets only the SSL port, otherwise only the plain port; the TLS
			// flag is applied separately in both cases.
			if (sslEnabled) {
				client.setImapS(true);
				client.setImapSslPort(imapSslPort);
			} else {
				client.setImapS(false);
				client.setImapPort(imapPort);
			}

			client.setTLS(tlsEnabled);
			// timeOut is in seconds, for example 30 becomes 30000 ms.
			client.setConnectionTimeout(timeOut * 1000);
			client.setOAuthEnabled(isOAuthEnabled);
			client.setUserName(userName);
			client.setPassword(password);
			client.setFolderName(fetchFolder);
			session = client.getSession();
			// With logging on, the mail session's debug stream is tagged with the thread id so
			// output from several workers can be told apart.
			if(printLogs) {
				session.setDebug(true);
				session.getDebugOut().println("IMAP DC: "+threadId);
			}
			// connectionTime covers only getStore, which connects and authenticates through the
			// client.
			Long connStartTime = System.currentTimeMillis();
			store = client.getStore(session);
			connectionTime = System.currentTimeMillis() - connStartTime;

			// This reset is overwritten before the scan, so imapRespTime excludes the time spent
			// opening the folder.
			startTime = System.currentTimeMillis();
			folder = client.getFolder(store);
			
			boolean mesgFetch = false;
			Message[]  messages = null;
			int mesgCount = 0;
			// The search returns only messages whose subject contains the probe subject; otherwise
			// the whole folder count is used.
			if(useSearch) {
				eventsTimeLine.addEvent("debug.dc.imap.msg.search.usesearch",new String[]{});
				SearchTerm searchTerm = new SubjectTerm(mailSubject);
				messages = folder.search(searchTerm);
				mesgCount = messages.length;
			}
			mesgCount = useSearch ? mesgCount : folder.getMessageCount();
			eventsTimeLine.addEvent("dc.imap.msg.count", new String[] {String.valueOf(mesgCount)});
			
			// Bounds the scan to the newest 51 entries. Example without search: 120 messages gives
			// i from 120 down to 70; with 30 messages it gives 30 down to 1.
			int checkUpto = 50;
			if (mesgCount <= 50) {
				checkUpto = 1;
			} else if (mesgCount > 50) {
				checkUpto = mesgCount - 50;
			}
			//msg sequence number starts from 1.
			mesgCount = useSearch ? mesgCount - 1 : mesgCount;
			// Shifts both bounds down by one for array indexes. Example: 3 search hits gives i
			// from 2 down to 0; 0 hits gives -1 and 0, so the loop body never runs.
			checkUpto = useSearch ? checkUpto - 1 : checkUpto;
			startTime = System.currentTimeMillis();
			// Walks from newest to oldest, so the most recent matching message is the one used.
			for (int i = mesgCount; i >= checkUpto; i--) {
				//Defensive code.Records the Status and move on.It has to be wrapped around loop.
				try {
					// The per-message catch means a message removed during the scan is logged and
					// skipped, and the loop goes on to older ones.
					Message message = useSearch ? messages[i] : folder.getMessage(i);
					String subject = message.getSubject();
					// Matches an exact subject regardless of case, or any subject that contains
					// the probe text (case-sensitive). For example, probe "Check-7" matches "Fwd:
					// Check-7".
					if (subject != null && (mailSubject.equalsIgnoreCase(subject) || subject.contains(mailSubject))) {
						// Delivery time is received minus sent. If either date is missing, the
						// earlier value (0 or the one passed in) is kept, and a negative result
						// from clock skew is clamped to 0.
						if (message.getReceivedDate() != null && message.getSentDate() != null) {
							mailRespTime = message.getReceivedDate().getTime() - message.getSentDate().getTime();
						}
						if (mailRespTime < 0) {
							mailRespTime = 0L;
						}
						mesgFetch = true;
						eventsTimeLine.addEvent("dc.imap.msg.fetch-success", new String[]{mailSubject});
						logs.append(" Message fetched(IMAP) sucessfully with the following subject - " + subject + " , message.getReceivedDate()=" + message.getReceivedDate() + " , message.getSentDate=" + message.getSentDate());
						// Only multipart messages are inspected, and only the first body part
						// marked as an attachment is recorded; its name and size are the reported
						// values.
						if (sendFileAttachment) {
							String contentType = message.getContentType();
							if (contentType.contains("multipart")) {
								Multipart multiPart = (Multipart) message.getContent();
								int numberOfMimeParts = multiPart.getCount();
								for (int j = 0; j < numberOfMimeParts; j++) {
									MimeBodyPart mimeBodyPart = (MimeBodyPart) multiPart.getBodyPart(j);
									if (Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition())) {
										String fileName = mimeBodyPart.getFileName();
										long fileSize = mimeBodyPart.getSize();
										eventsTimeLine.addEvent("dc.imap.msg.attach-success", new String[]{fileName, String.valueOf(fileSize)});
										logs.append(" IMAP Messageeeeeeeee contains attachment fileName=" + fileName + " , fileSize=" + fileSize);
										fileAttachmentReceived = true;
										receivedFileAttachmentSize = fileSize;
										receivedFileAttachmentName = fileName;
										break;
									}
								}
							}
						}
						// The matched message is removed through the client so the next check does
						// not find the same probe mail again.
						if (deleteReceivedMail) {
							eventsTimeLine.addEvent("dc.imap.msg.del.init", new String[]{});
							client.deleteMessage(message);
						}
						// Stops at the first match, so at most one message is fetched, checked for
						// attachments and deleted per run.
						break;
					}
				}catch(MessageRemovedException e) {
					// The event records the removal, and logs gets the full stack trace.
					eventsTimeLine.addEvent("dc.imap.fail.msg-rem", new String[]{Util.trim(e.getMessage()),e.toString()});						
					logs.append("MessageRemovedException occured. "+Util.getStackTrace(e));
				}
			}

			// Timing ends after the match was processed, so imapRespTime includes attachment
			// inspection and deletion.
			if (mesgFetch) {
				imapRespTime = System.currentTimeMillis() - startTime;
				errorCode = 0;
				availability = 1;
				errmsg = Util.getApmErrKey(errorCode);
			} else {
				eventsTimeLine.addEvent("dc.imap.msg.not-found", new String[]{mailSubject});
				logs.append(" (IMAP) Message not Found with the following subject - " + mailSubject + " , do recheck");
				errorCode = Constants.DC_MAIL_NOTFOUND;
				availability = 0;
				errmsg = Util.getApmErrKey(errorCode);
			}
		} catch (Exception e) {
			eventsTimeLine.addEvent("debug.dc.imap.fail", new String[]{Util.trim(e.getMessage()), e.toString()});	
			availability = 0;
			logs.append(" Exception occured in IMAPDataCollector/doDataCollection()"+ " :" +Util.getStackTrace(e));
			try {
				// Classifies by searching the whole stack trace text, including causes, so the
				// order of the branches matters. For example, a trace containing both
				// "UnknownHostException" and "Connection refused" counts as an unknown host.
				String e1 = Util.getStackTrace(e);
				if (e1.contains("UnknownHostException")) {
					errorCode = Constants.DC_UNKOWNHOST_ERR;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.un-host", new String[]{});
				} else if (e1.contains("Connection refused")) {
					errorCode = Constants.DC_CONNECTION_REFUSED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.con-ref", new String[]{});
				} else if (e1.contains("Connection timed out") || e1.contains("connect timed out")|| e1.contains("Connect timed out")) {
					errorCode = Constants.DC_TIMEOUT;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.con-timeout", new String[]{});					
				} else if (e1.contains("AuthenticationFailedException") && (!e1.contains("Your account is not enabled for IMAP use")) && (!e1.contains("Mailbox locked"))) {
					errorCode = Constants.DC_AUTHENTICATION_FAILED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.auth-req", new String[]{});					
				} else if (e1.contains("AuthenticationFailedException") && e1.contains("Your account is not enabled for IMAP use")) {
					errorCode = Constants.IMAP_NOTENABLED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.imap-not-enabled", new String[]{});					
				} else if (e1.contains("AuthenticationFailedException") && e1.contains("Mailbox locked")) {
					errorCode = Constants.DC_MAILBOX_LOCKED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.mail-lock", new String[]{});					
				} else if (e1.contains("FolderNotFoundException")) {
					errorCode = Constants.DC_FOLDER_NOTFOUND;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.fol-notfound", new String[]{});					
				} else if (e1.contains("Read timed out")) {
					errorCode = Constants.DC_READ_TIMEOUT;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.rtout", new String[]{});					
				} else if (e1.contains("Network is unreachable")) {
					errorCode = Constants.DC_NETWORK_UNREACHABLE;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.net-unreach", new String[]{});					
				} else if (e1.contains("Connection reset")) {
					errorCode = Constants.DC_CONNECTION_RESET;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.imap.fail.con-reset", new String[]{});					
				} else if (e1.contains("jakarta.mail.MessagingException")) {
					if (e1.contains("unable to find valid certification path")) {
						errorCode = Constants.DC_UNABLE_TO_FIND_PATH;
						errmsg = Util.getApmErrKey(errorCode);
						eventsTimeLine.addEvent("dc.imap.fail.cert-path", new String[]{});					
					} else {
						errorCode = Constants.DC_MAIL_NOTFOUND;
						errmsg = Util.getApmErrKey(errorCode);
						eventsTimeLine.addEvent("dc.imap.fail.no-mail", new String[]{});					
					}
				} else {
					errorCode = Constants.DC_EXCEPTION_ERR;
					errmsg = Util.getApmErrKey(errorCode);
					// Unclassified failures get the generic error code, and only in the deployment
					// flagged by ObjectHolder is the stack trace also mailed as an alert.
					if (ObjectHolder.isSite24x7()) {
						Util.sendMail("Mail Server Exception - IMAP", e1, "dc-alerts@mailhost.example", "dc-alerts@mailhost.example");
					}
				}
			} catch ( Exception ex) {
				// If classification itself fails, the event still carries the original exception,
				// while logs gets the trace of the classification failure.
				eventsTimeLine.addEvent("debug.dc.imap.fail", new String[]{Util.trim(e.getMessage()), e.toString()});	
				logs.append(" Exception occured in IMAPDataCollector/IMAPWorkerThread/Exception"+ " :" +Util.getStackTrace(ex));
			}
		} finally {
			try {
				// Runs even after early returns or exceptions, so the folder and store opened by
				// the client are released on every path that reaches them.
				client.closeFolder(folder, true);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			try {
				client.disconnectStore(store);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			// Lowered under the same lock as the increment at the start of run(), so the shared
			// count stays balanced whether the run succeeds, fails or returns early.
			synchronized (Constants.class) {
				Constants.imapWorkerThreadCount--;
			}
		}
	}
	/**
	 * Replaces the timeline for this worker; run() hands it to the client at start, so it should
	 * be set before the thread is started.
	 */
	public void setEventTimeLine(EventTimeline eventsTimeLine) {
		this.eventsTimeLine = eventsTimeLine;
		
	}
}
