/*
 * Runs one POP3 mailbox check on its own thread. It resolves the mail host, with a fallback to
 * direct name-server queries, and stops early when private or non-matching address families are
 * found. It then opens the mailbox through POP3Client and scans the newest messages for the
 * expected subject, optionally recording an attachment and deleting the match. Every outcome lands
 * in fields (availability, error code, error key, timings, resolved address, attachment details,
 * log text), which getDcValues copies into a new map. A shared counter in Constants is raised when
 * run starts and lowered in its finally block, both under a lock on Constants.class.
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
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Type;

class POP3WorkerThread extends Thread {
	private String module 			= 	"MAIL";	
    private String popHost			= 	null;
    private boolean sslEnabled		=	false;
    private int popSslPort			=	995;
    private boolean tlsEnabled		=	false;
    private int popPort            	= 	110;
    private int timeOut            	= 	30;
	private boolean isOAuthEnabled 		= 	false;
    private String userName        	= 	null;
    private String password        	= 	null;
    /**
     * run declares a local of the same name, so this value is only carried through to getDcValues.
     */
    private Long startTime			=	null;
    private String mailSubject     	= 	null;
    private String smtpId			=	null;
    private String popId			=	null;
    private Long popRespTime		=	null;
    /**
     * Latency in milliseconds from the matched message's sent date to its received date; keeps its
     * passed-in or zero value when either date is missing.
     */
    private Long mailRespTime		=	(long)0;
    /**
     * Minus one means not measured; run overwrites it once a DNS lookup, direct or fallback, has
     * succeeded.
     */
    private long dnsRespTime		=	-1l;
    /**
     * Minus one means not measured yet; run measures the store connection only in that case, so a
     * value supplied by the caller is kept.
     */
    private long connectionTime		=	-1l;
    /**
     * Stays at the generic exception code until run reaches an outcome that sets a specific one.
     */
    private int errorCode			=	Constants.DC_EXCEPTION_ERR;
    private int availability		=	0;
    /**
     * Filled with Util.getApmErrKey(errorCode) on the failure paths; the success path leaves it
     * empty.
     */
    private String errmsg			=	"";
    private String resolvedip		=	"";
    private Boolean restrictPrivateIP =Boolean.TRUE;
    
    private boolean sendFileAttachment		= 	Boolean.FALSE;
    private boolean fileAttachmentReceived	= 	false;
    private long receivedFileAttachmentSize	= 	0;
    private String receivedFileAttachmentName	=	"";
    private boolean deleteReceivedMail		= Boolean.TRUE;
    private boolean useIpv6		= false;
    private boolean printLogs=false;
	private String threadId=null;
	
	/**
	 * getDcValues hands out this builder itself, so later appends would show through the returned
	 * map.
	 */
	private StringBuilder logs = new StringBuilder();
	private EventTimeline eventsTimeLine =new EventTimeline(); // event Timeline for debugging
	/**
	 * When true, the server-side subject search result is scanned instead of the folder's numbered
	 * messages.
	 */
	private boolean useSearch = Boolean.FALSE;
    /**
     * Keys a collector may leave out (tokenConfigured, the times, deleteReceivedMail,
     * restrictPrivateIP, use_ipv6, log, sendFileAttachment, useSearch) keep the field defaults.
     * The other values are cast and unboxed, so a missing one throws NullPointerException.
     */
    public POP3WorkerThread(HashMap<Object,Object> pop3Props) {
        this.popHost 			= 	(String)pop3Props.get("popHost");
        this.sslEnabled 		= 	(Boolean)pop3Props.get("sslEnabled");
        this.popSslPort 		= 	(Integer) pop3Props.get("popSslPort");
        this.tlsEnabled 		=	(Boolean)pop3Props.get("tlsEnabled");
        this.popPort 			= 	(Integer) pop3Props.get("popPort");
        this.timeOut 			= 	(Integer) pop3Props.get("timeOut");
        this.isOAuthEnabled		=   (Boolean) pop3Props.getOrDefault("tokenConfigured",isOAuthEnabled);
        this.userName			=	(String)pop3Props.get("userName");
        this.password			=	(String)pop3Props.get("password");
        this.startTime			=	(Long)pop3Props.get("startTime");
        this.mailSubject		=	(String)pop3Props.get("mailSubject");
        this.smtpId				=	(String)pop3Props.get("smtpId");
        this.popId				=	(String)pop3Props.get("popId");
        this.popRespTime		=	(Long)pop3Props.get("popRespTime");
        this.mailRespTime		=	(Long)pop3Props.getOrDefault("mailRespTime", mailRespTime);
        this.dnsRespTime        =   (Long) pop3Props.getOrDefault("dnsRespTime", dnsRespTime);
        this.connectionTime     =   (Long) pop3Props.getOrDefault("connectionTime", connectionTime);
        this.errorCode			=	(Integer)pop3Props.get("errorCode");
        this.availability		=	(Integer)pop3Props.get("availability");
        this.deleteReceivedMail	=	(Boolean)pop3Props.getOrDefault("deleteReceivedMail", deleteReceivedMail);
        this.restrictPrivateIP	= (Boolean) pop3Props.getOrDefault("restrictPrivateIP", Boolean.TRUE);
        this.useIpv6	= (Boolean) pop3Props.getOrDefault("use_ipv6", useIpv6);
        this.printLogs = (Boolean) pop3Props.getOrDefault("log", printLogs);
        this.threadId = (String) pop3Props.get("threadid");
        
        
        this.sendFileAttachment = (Boolean) pop3Props.getOrDefault("sendFileAttachment", sendFileAttachment);
        this.useSearch = (Boolean) pop3Props.getOrDefault("useSearch", Boolean.FALSE);
        
    }
    
    /**
     * Builds a fresh map on every call; run writes the fields without synchronization, so read it
     * only after the thread has finished, for example after join. The error text goes under
     * "errMsg", and the map also carries the password.
     */
    public HashMap<Object,Object> getDcValues() {
    	HashMap<Object,Object>  pop3Props 		=	new HashMap<Object, Object>();
	    pop3Props.put("popHost"			, this.popHost);
	    pop3Props.put("sslEnabled"		, this.sslEnabled);
	    pop3Props.put("popSslPort"		, this.popSslPort);
	    pop3Props.put("tlsEnabled"		, this.tlsEnabled);
	    pop3Props.put("popPort"			, this.popPort);
	    pop3Props.put("timeOut"			, this.timeOut);
	    pop3Props.put("userName"		, this.userName);
	    pop3Props.put("password"		, this.password);
	    pop3Props.put("startTime"		, this.startTime);
	    pop3Props.put("mailSubject"		, this.mailSubject);
	    pop3Props.put("smtpId"			, this.smtpId);
	    pop3Props.put("popId"			, this.popId);
	    pop3Props.put("popRespTime"		, this.popRespTime);
	    pop3Props.put("mailRespTime"        , this.mailRespTime);
	    pop3Props.put("dnsRespTime"         , this.dnsRespTime);
	    pop3Props.put("connectionTime"      , this.connectionTime);
	    
	    pop3Props.put("errorCode"		, this.errorCode);
	    pop3Props.put("availability"	, this.availability);
	    pop3Props.put("deleteReceivedMail", this.deleteReceivedMail);
	    pop3Props.put("resolvedip", this.resolvedip);
	    pop3Props.put("fileAttachmentReceived", this.fileAttachmentReceived);
	    pop3Props.put("receivedFileAttachmentSize", this.receivedFileAttachmentSize);
	    pop3Props.put("receivedFileAttachmentName", this.receivedFileAttachmentName);
	    pop3Props.put("errMsg", this.errmsg);
	    pop3Props.put("logs", this.logs);
	    return pop3Props;
    }
    
    /**
     * Returns the latest date found across the Received headers, starting from epoch zero, so the
     * first parsable date always replaces it; if none parse, epoch zero is returned. Each header
     * must have text before its first semicolon, and the text after it, trimmed, is parsed with
     * the RFC-style pattern in English. A failure such as a non-MIME message or no Received header
     * ends the scan and returns the best date so far.
     */
    public Date getDateFromHeaders(Message message){
		String RECEIVED_HEADER_DATE_FORMAT="EEE, d MMM yyyy HH:mm:ss Z"; 
		String RECEIVED_HEADER_REGEXP = "^[^;]+;(.+)$";
		Date finalDate = Calendar.getInstance().getTime();
    	Logger.getLogger("COMMONDC");
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat(RECEIVED_HEADER_DATE_FORMAT, Locale.ENGLISH);
    		finalDate.setTime(0);
    		String[] receivedHeaders = ((MimeMessage)message).getHeader("Received");
    		for(String receivedHeader: receivedHeaders){
	    		Pattern pattern = Pattern.compile(RECEIVED_HEADER_REGEXP);
	            Matcher matcher = pattern.matcher(receivedHeader);
	            if(matcher.matches()){
	                String regexpMatch = matcher.group(1);
	                if(regexpMatch!=null){
	                	regexpMatch = regexpMatch.trim();
	                    try{
	                    	Date parsedDate = sdf.parse(regexpMatch); 
	                        logs.append("Parsed received date "+parsedDate);
	                        if(parsedDate.after(finalDate)){
	                        	finalDate = parsedDate;
	                        }
	                    }catch (ParseException pe){
	                        logs.append("Unable to parse date string "+regexpMatch);
	                    }
	                }else{
	                	logs.append("Unable to match received date in header string "+receivedHeader);
	                }   
	            }       	
    		}
    	} catch (Exception e) {
			logs.append("Exception while getting Date from Headers"+Util.getStackTrace(e));
		}
		return finalDate;
    }
    
 
    /**
     * Call before start; run and the POP3Client it creates both write into whichever timeline is
     * set here.
     */
    public void setEventTimeLine(EventTimeline eventsTimeLine) {
		this.eventsTimeLine = eventsTimeLine;
    }
    

    @Override
    public void run() {
    	// Counts running workers; the matching decrement is in the finally block, so early returns
    	// still balance it.
    	synchronized (Constants.class) {
    		Constants.popWorkerThreadCount++;
    	}
    	Logger.getLogger("COMMONDC");
    	Session session = null;
    	Store store = null;
    	Folder folder = null;
    	POP3Client client = null;
		try {
			// The timeline is used on every path, including the error handler; setEventTimeLine may
			// replace the default one before the thread starts.
			eventsTimeLine.addEvent("dc.pop3.msg.read-init", new String[]{this.popHost,String.valueOf(popPort)});
			client = new POP3Client();
			client.setEventTimeLine(eventsTimeLine);
			client.setPopHost(popHost);
        	// Times the DNS step here and is reset later to time the mailbox read.
        	Long startTime = System.currentTimeMillis();
        	InetAddress[] inetAddresses = null;
        	

			// The platform resolver is tried first; its exception is kept so the fallback can
			// rethrow it.
			try {
				eventsTimeLine.addEvent("dns.start", new String[]{popHost});
				inetAddresses = InetAddress.getAllByName(popHost);
			} catch (Exception e) {
	        	// Fallback asks each configured name server in turn, for AAAA or A records
	        	// depending on useIpv6, and stops at the first non-null answer.
	        	try {
					// Dns fault tolerance
					eventsTimeLine.addEvent("dns.fail", new String[]{popHost});
					eventsTimeLine.addEvent("dns.retry", new String[]{popHost});
					for (InetSocketAddress inetNameServer : ResolverConfig.getCurrentConfig().servers()) {
						String nameServer = inetNameServer.getAddress().getHostAddress();
						DnsResolver dnsResolver = new DnsResolver();
						if(useIpv6) {
							inetAddresses =  dnsResolver.resolve(nameServer, popHost, Type.AAAA);
						}else {
							inetAddresses =  dnsResolver.resolve(nameServer, popHost, Type.A);
						}
						if(inetAddresses!=null) {
							break;
						}
						logs.append(" useIPv6( "+useIpv6+" ) : Resultcode from DNS Resolver : "+dnsResolver.getResultCode());
					}
				} catch (Exception ex) {
					eventsTimeLine.addEvent("debug.dc.pop3.fail", new String[]{Util.trim(ex.getMessage()),ex.toString()});
					logs.append("Exception occured in resolving ips - POP3DataCollector/doDataCollection() :"+Util.getStackTrace(ex));
					// Rethrows the original lookup exception rather than ex, so the outer handler
					// classifies it by the first failure.
					throw e;
				}
	        	
	        	// Every name server answered null, so the original lookup failure stands.
	        	if(inetAddresses == null){
	        		eventsTimeLine.addEvent("dns.fail", new String[]{popHost});
	        		throw e; // Propagate  dns Exception
	        	}
				
			}
	        // Includes any fallback retries, not just the first lookup.
	        dnsRespTime        =   System.currentTimeMillis() - startTime;
	        
	        
	        try{           
                 ArrayList<InetAddress> inetAllAddress = new ArrayList<InetAddress>();
                 for(int i=0; i<inetAddresses.length; i++){
                     // With the restriction on, private addresses are dropped; with it off, every
                     // address passes. The client connects by host name and may reach any of these
                     // addresses, so collection continues only when none was dropped.
                     if((restrictPrivateIP && !IPChecker.isPrivateIp(inetAddresses[i])) || (!restrictPrivateIP)){
                            inetAllAddress.add(inetAddresses[i]);
                        }
                 }           
                 // Example: three addresses with one private and the restriction on leaves a list
                 // of two, which is fewer than three, so the check stops here.
                 if(inetAllAddress.size() < inetAddresses.length){
					eventsTimeLine.addEvent("dc.pop.fail.dns-ip-restrctn", new String[]{});
                    throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+Arrays.toString(inetAddresses));
            }
            }catch(UnsupportedOperationException e){
               availability = 0;
               if(e.getMessage() != null && (e.getMessage()).startsWith("Private IP Monitoring restricted")){
                    errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
               }else{
                    errorCode = Constants.DC_EXCEPTION_ERR;
                    AppLogEvents.addEvent("UncaughtEx", "Exception Occured other than Private IP case: caused by smtpId "+smtpId+" and popid "+popId+" monitor type POPerror"+e.getMessage());
               }
               resolvedip="";
               logs.append("\n"+new Date(System.currentTimeMillis())+" :Returned back in UnsupportedOperationException Block : "+e.getMessage());
               return;
            }
	       
	       // Only the first entry after sorting is checked; if it is not IPv6 the check ends with
	       // the not-an-IPv6-domain code and that address as resolvedip.
	       if(useIpv6) {
	    	   GenericUtils.sortInetAddressess(inetAddresses,true);
	    	   if(!Util.isIPV6Address(inetAddresses[0].getHostAddress())) {
	    		   logs.append(" useIPV6 : no IPv6 found.");
	    		   errorCode = Constants.DC_NOT_AN_IPV6_DOMAIN;
	    		   availability = 0;
	    		   errmsg = Util.getApmErrKey(errorCode);
	    		   resolvedip=inetAddresses[0].getHostAddress();
	    		   return;
	    	   }
	       }else {
	    	   // Keeps only IPv4 addresses; an empty result raises UnknownHostException, which the
	    	   // outer handler maps to the unknown-host code by its stack-trace text.
	    	   inetAddresses =GenericUtils.getOnlyIPv4InetAddressess(inetAddresses);
	    	   if (inetAddresses == null || inetAddresses.length == 0) {
	    		   throw new java.net.UnknownHostException(this.popHost);
	    	   }
	       }
	       eventsTimeLine.addEvent("dns.end", new String[]{this.popHost,Arrays.toString(inetAddresses)});
	       // Reports the first address, but the client was given only the host name and resolves
	       // it again itself.
	       resolvedip=inetAddresses[0].getHostAddress();
		   if(sslEnabled){
			   client.setPopS(true);
			   client.setPopSslPort(popSslPort);
		   }else{
			   client.setPopS(false);
			   client.setPopPort(popPort);
		   }
		   client.setTLS(tlsEnabled);
		   // Converts seconds to milliseconds, for example 30 to 30000.
		   client.setConnectionTimeout(timeOut*1000);
		   client.setOAuthEnabled(isOAuthEnabled);
		   client.setUserName(userName);
		   client.setPassword(password);
		   session = client.getSession();
		   // The thread id marks this worker's section in the shared session debug output.
		   if(printLogs) {
			   session.setDebug(true);
			   session.getDebugOut().println("POP DC: "+threadId);
		   }
			// Times only the store connection, since DNS was measured separately.
			Long connStartTime = System.currentTimeMillis();	
			store = client.getStore(session);
			if(connectionTime == -1){
				connectionTime           =   System.currentTimeMillis() - connStartTime;//Connection time - Ip resolution time
			}
		    // Restarts the clock so popRespTime covers opening the folder, searching and matching.
		    startTime    			= System.currentTimeMillis();
			folder = client.getFolder(store);
			
			Message[] messages = null;
			boolean mesgFetch = false;
			int mesgCount = 0;
			
			// Search results form a zero-based array, while folder.getMessage takes one-based
			// message numbers; the index shifts below account for this.
			if(useSearch) {

				eventsTimeLine.addEvent("debug.dc.pop3.msg.search.usesearch",new String[]{});
				SearchTerm searchTerm = new SubjectTerm(mailSubject);
				messages = folder.search(searchTerm);
				mesgCount =messages.length;
			}
			mesgCount =  useSearch? mesgCount: folder.getMessageCount();
			eventsTimeLine.addEvent("dc.pop3.msg.count", new String[]{String.valueOf(mesgCount)});
			// Without search, 120 messages give checkUpto 70, so the loop visits 120 down to 70
			// (51 messages); 10 messages give checkUpto 1 and visit 10 down to 1.
			int checkUpto = 50;
			if(mesgCount<=50){
				checkUpto = 1;
			}else if(mesgCount>50){
				checkUpto = mesgCount- 50;//Last 50 messages will be checked
			}
			// With search, 3 results become indexes 2 down to 0; zero results give -1 and 0, so
			// the loop body never runs, as with an empty folder.
			mesgCount = useSearch? mesgCount -1 : mesgCount;
			checkUpto = useSearch? checkUpto -1 : checkUpto;

			// Walks newest first and stops at the first match, so older copies of the test mail
			// are left in place.
			for(int i=mesgCount;i>=checkUpto;i--){
				try {
					Message message  = useSearch ? messages[i] : folder.getMessage(i);
					String subject = message.getSubject();
					// Accepts an exact match ignoring case, or a case-sensitive substring match.
					if(subject != null && (mailSubject.equalsIgnoreCase(subject) || subject.contains(mailSubject))){
						//CHECKING LATENCY BETWEEN THE DATE IN WHICH THE MESSAGE IS RECEIVED AND SENT
						if(message.getReceivedDate() != null && message.getSentDate() != null){
							// Uses the message's own header dates, so the difference depends on
							// the clocks of the sending and receiving servers.
							mailRespTime = message.getReceivedDate().getTime()-message.getSentDate().getTime();
						}
						mesgFetch = true;
						eventsTimeLine.addEvent("dc.pop3.msg.fetch-success", new String[]{mailSubject});
				    	logs.append(" Message fetched(POP) sucessfully with the following subject - "+subject+" , message.getReceivedDate()="+message.getReceivedDate()+" , message.getSentDate="+message.getSentDate());
				    	
				    	// Check if the message has attachment
						if(sendFileAttachment) {
							String contentType = message.getContentType();
						     	if(contentType.contains("multipart")){
						     		Multipart multiPart = (Multipart)message.getContent();
						     		int numberOfMimeParts = multiPart.getCount();
						     		MimeBodyPart mimeBodyPart;
						     		for (int j = 0; j < numberOfMimeParts; j++) {
						     			mimeBodyPart = (MimeBodyPart)multiPart.getBodyPart(j);
									    if(Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition())){
									    	 String fileName = mimeBodyPart.getFileName();
									    	 long fileSize = mimeBodyPart.getSize();
									    	eventsTimeLine.addEvent("dc.pop3.msg.attach-success", new String[] {fileName,String.valueOf(fileSize)});
									    	logs.append(" Message contains attachment fileName="+fileName+" , fileSize="+fileSize);
									    	this.fileAttachmentReceived = true;
									    	this.receivedFileAttachmentSize = fileSize;
									    	this.receivedFileAttachmentName = fileName;
									    	break; // stop at the first attachment found
									    }
						     		}
								}
						}
				    		//DELETE THE RECEIVED MESSAGE FROM POP SERVER
					   if(deleteReceivedMail){   	
						   eventsTimeLine.addEvent("dc.pop3.msg.del.init", new String[]{});
						   client.deleteMessage(message);
					   }
					   // Ends the scan after the first matching message, whether or not it was
					   // deleted.
					   break;
					}
					
				} catch (MessageRemovedException e) {
					// some error while accessing the message we can ignore and move to next
					eventsTimeLine.addEvent("dc.pop3.fail.msg-rem", new String[]{Util.trim(e.getMessage()),e.toString()});
					logs.append("MessageRemovedException occured. "+Util.getStackTrace(e));
					
				}
			}
			if(mesgFetch){
				// Milliseconds since the clock was restarted after connecting.
				popRespTime = System.currentTimeMillis()-startTime;
				errorCode = 0;
				availability = 1;
			}else{
				// No match within the scanned window counts as mail not found, even when the
				// mailbox itself was reachable.
				eventsTimeLine.addEvent("dc.pop3.msg.not-found", new String[]{mailSubject});
				logs.append(" (POP) Message not Found with the following subject - "+mailSubject+" , do recheck");
				errorCode = Constants.DC_MAIL_NOTFOUND;
				errmsg = Util.getApmErrKey(errorCode);
				availability = 0;
			}
		} catch (Exception e){
			eventsTimeLine.addEvent("debug.dc.pop3.fail", new String[]{Util.trim(e.getMessage()),e.toString()});
			availability = 0;
			logs.append(" Exception occured in POP3DataCollector/doDataCollection() :"+Util.getStackTrace(e));
			try {
				String exception = Util.getStackTrace(e);
				if(exception.contains("UnknownHostException")){
					errorCode = Constants.DC_UNKOWNHOST_ERR;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.un-host", new String[]{});
					return;
				}
				if(exception.contains("Connection refused")){
					errorCode = Constants.DC_CONNECTION_REFUSED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.con-ref", new String[]{});
					return;
				}
				if(exception.contains("Connection timed out") || exception.contains("connect timed out") || exception.contains("Connect timed out")){
					errorCode = Constants.DC_TIMEOUT;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.con-timeout", new String[]{});
					return;
				}
				// An authentication failure is refined by its server text; for example, "Mailbox
				// locked" gives the mailbox-locked code instead of the plain authentication code.
				if(exception.contains("AuthenticationFailedException")){
					if(exception.contains("Service Unavailable")){
							errorCode = Constants.POP_NOTENABLED;
							eventsTimeLine.addEvent("dc.pop3.fail.ser-un", new String[]{});
					}else if(exception.contains("Mailbox locked")){
							errorCode = Constants.DC_MAILBOX_LOCKED;
							eventsTimeLine.addEvent("dc.pop3.fail.mail-lock", new String[]{});
					}else if(exception.contains("Account is temporarily unavailable")){
							errorCode = Constants.DC_ACCOUNT_TEMPORARILY_UNAVAILABLE;
							eventsTimeLine.addEvent("dc.pop3.fail.unava", new String[]{});
					}else{
							errorCode = Constants.DC_AUTHENTICATION_FAILED;
							eventsTimeLine.addEvent("dc.pop3.fail.auth", new String[]{});
					}
					errmsg = Util.getApmErrKey(errorCode);
					return;
				}
				if(exception.contains("Read timed out")){
					errorCode = Constants.DC_READ_TIMEOUT;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.rtout", new String[]{});
					return;
				}
				if(exception.contains("Network is unreachable")){
					errorCode = Constants.DC_NETWORK_UNREACHABLE;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.net-unreach", new String[]{});
					return;
				}
				// Matches the SSL error text raised when the server answers in plaintext, which is
				// reported as SSL not supported.
				if(exception.contains("plaintext connection?")){
					errorCode = Constants.SSL_NOT_SPPORTED;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.ssl-ns", new String[]{});
					return;
				}
				if(exception.contains("Connection reset")){
					errorCode = Constants.DC_CONNECTION_RESET;
					errmsg = Util.getApmErrKey(errorCode);
					eventsTimeLine.addEvent("dc.pop3.fail.con-reset", new String[]{});
					return;
				}
					// Unrecognised failures get the generic code, and in one deployment mode the
					// stack trace is also mailed out.
					eventsTimeLine.addEvent("debug.dc.pop3.fail", new String[]{Util.trim(e.getMessage()),e.toString()});
					errorCode = Constants.DC_EXCEPTION_ERR;
					errmsg = Util.getApmErrKey(errorCode);
					if(ObjectHolder.isSite24x7()){
						Util.sendMail("Mail Server Exception - POP", exception, "alerts@mail.example", "alerts@mail.example");
					}
				return;
			}catch (Exception ex1){
				logs.append(smtpId+" - "+popId+" : Exception occured in POP3DataCollector/POP3WorkerThread/Exception :"+Util.getStackTrace(ex1));
		     }	
			return;
		} finally{
			try {
				client.closeFolder(folder, true);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			try {
				client.disconnectStore(store );;
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			synchronized (Constants.class) {
				Constants.popWorkerThreadCount--;
			}
		}
    }
}
