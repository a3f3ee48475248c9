/*
 * Performs the network part of one IMAP check on its own thread. It connects through IMAPClient,
 * scans the newest messages in the configured folder for one whose subject matches mailSubject,
 * deletes the first match, and records availability, an error code and an error text. Input and
 * output travel as a map whose keys the constructor and getDcValues share, so the caller can read
 * results after joining. Exceptions are classified by searching the stack trace text. The finally
 * block closes the folder and store and keeps a running-thread count in Constants.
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

class IMAPWorkerThread extends Thread{
	
	private String module = "MAIL";
	
	
	private String imapHost=null;
	private boolean sslEnabled=false;
	private int imapSslPort=993;
	private boolean tlsEnabled=false;
	private int imapPort=143;
	private int timeOut=30;
	private String userName=null;
	private String password=null;
	private String fetchFolder=null;
	private Long startTime=null;
	private String mailSubject=null;
	private Long smtpId=null;
	private Long imapId=null;
	private Long imapRespTime=null;
	private int errorCode=5000;
	private int availability=0;
	/**
	 * Kept per worker, so each check reports its own error text; getDcValues returns it as errMsg.
	 */
	private String errmsg = "";
	
	/**
	 * Every key must be present with the expected boxed type. A missing Boolean or Integer entry
	 * fails with NullPointerException on unboxing, and a wrong type fails with ClassCastException.
	 */
	public IMAPWorkerThread(HashMap<Object, Object> imapProps) {
		imapHost=(String) imapProps.get("imapHost");
		sslEnabled=(Boolean) imapProps.get("sslEnabled");
		imapSslPort=(Integer) imapProps.get("imapSslPort");
		tlsEnabled=(Boolean) imapProps.get("tlsEnabled");
		imapPort=(Integer) imapProps.get("imapPort");
		timeOut=(Integer) imapProps.get("timeOut");
		userName=(String) imapProps.get("userName");
		password=(String) imapProps.get("password");
		fetchFolder = (String) imapProps.get("fetchFolder");
		startTime = (Long) imapProps.get("startTime");
		mailSubject=(String) imapProps.get("mailSubject");
		smtpId=(Long) imapProps.get("smtpId");
		imapId=(Long) imapProps.get("imapId");
		imapRespTime=(Long) imapProps.get("imapRespTime");
		errorCode = (Integer) imapProps.get("errorCode");
		availability=(Integer) imapProps.get("availability");

	}
	
	
	/**
	 * Uses the same keys the constructor reads, so the map round-trips, plus errMsg.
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
		imapProps.put("fetchFolder",fetchFolder);
		imapProps.put("startTime", startTime);
		imapProps.put("mailSubject", mailSubject);
		imapProps.put("smtpId", smtpId);
		imapProps.put("imapId", imapId);
		imapProps.put("imapRespTime", imapRespTime);
		imapProps.put("errorCode", errorCode);
		imapProps.put("availability", availability);
		imapProps.put("errMsg", errmsg);
		return imapProps;
	}
	
	
	@Override
	public void run() {		
		// Counted under the Constants class lock. The matching decrement sits in finally, so it
		// runs on every exit, including the early returns in the catch.
		synchronized (Constants.class) {
			Constants.imapWorkerThreadCount ++;
		}
		Session session = null;
		Store store = null;
		Folder folder = null;
		IMAPClient client = null;
		try {
			
			client= new IMAPClient();
            client.setImapHost(imapHost);
            
            // With SSL on, the SSL port and TLS flag are used. Otherwise only the plain port is
            // set and tlsEnabled is not passed on.
            if(sslEnabled){
            	client.setImapS(true);
            	client.setImapSslPort(imapSslPort);
            	client.setTLS(tlsEnabled);
            }else{
            	client.setImapS(false);
            	client.setImapPort(imapPort);
            }
            
            // timeOut is in seconds and the client takes milliseconds, e.g. 30 becomes 30000.
            client.setConnectionTimeout(timeOut*1000); //sets the  connection timeout
            
            client.setUserName(userName);          
            client.setPassword(password);            
            client.setFolderName(fetchFolder);
                       
            // Each object is built from the previous one, so the folder is reached only after the
            // session and store succeed.
            session=client.getSession();
            store= client.getStore(session);                       
            folder = client.getFolder(store);
					
			boolean mesgFetch = false;
			int mesgCount = folder.getMessageCount();
			// only the newest messages are searched for the test mail
			int checkUpto = 50;
			// Bounds the scan. With 30 messages checkUpto is 1 and all 30 are read; with 120 it is
			// 70, so messages 120 down to 70 (51 of them) are read. An empty folder gives a count
			// of 0, and the loop body never runs.
			if(mesgCount <= 50){
				checkUpto = 1;
			} else if (mesgCount > 50) {
				checkUpto = mesgCount - 50;
			}
			
			// Set after the folder is open, so imapRespTime covers the scan and delete but not the
			// connect and login.
			startTime = System.currentTimeMillis();
			for (int i = mesgCount; i >= checkUpto; i--) {
				Message message = folder.getMessage(i);
				String subject = message.getSubject();
				// Compared from mailSubject's side, so a message with a null subject simply does
				// not match.
				if (mailSubject.equalsIgnoreCase(subject)) {
					mesgFetch = true;
					EUMLog.log(module, smtpId + " - " + imapId
							+ " : Message fetched(IMAP) sucessfully with the following subject - "
							+ subject);
					// Only the first match, the highest-numbered one, is deleted before the loop
					// stops.
					client.deleteMessage(message);
					break;
				}
			}
			
			if (mesgFetch) {
				imapRespTime = System.currentTimeMillis() - startTime;
				errorCode = 0;
				availability = 1;
				errmsg = Util.getApmErrKey(errorCode);
			}else{
				EUMLog.log(module, smtpId+" - "+imapId+" : (IMAP) Message not Found with the following subject - "+mailSubject+" , do recheck");
				errorCode = 5207;
				availability=0;
				errmsg = Util.getApmErrKey(errorCode);
			}
						
			
		}catch(Exception e){
				// Availability is cleared first. The code and text below are picked by searching
				// the stack trace text, and the first matching test wins.
				availability=0;
				EUMLog.log(module, smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/doDataCollection() :"+e);
				try{
					String e1 = Util.getStackTrace(e);
					EUMLog.log(module,"-----------------------------" + smtpId + "---" + imapId + "---------------------------------");
					EUMLog.log(module, e1);
					EUMLog.log(module,"------------------------------------------------------------------------------------");
					if(e1.contains("UnknownHostException")){
						errorCode = 5151;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
					if(e1.contains("Connection refused")){
						errorCode = 5109;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
					if( e1.contains("Connection timed out")|| e1.contains("connect timed out")){
						errorCode = 5108;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
					// AuthenticationFailedException splits three ways on the server's text:
					// neither phrase gives 5202, "Your account is not enabled for IMAP use" gives
					// 5209, and "Mailbox locked" gives 5205.
					if(e1.contains("AuthenticationFailedException") && !e1.contains("Your account is not enabled for IMAP use") && !e1.contains("Mailbox locked")){
						errorCode = 5202;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
					if(e1.contains("AuthenticationFailedException") && e1.contains("Your account is not enabled for IMAP use")){
						errorCode = 5209;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
						
					if(e1.contains("AuthenticationFailedException")  && e1.contains("Mailbox locked")){
						errorCode = 5205;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
					if(e1.contains("FolderNotFoundException")){
						errorCode = 5206;
						errmsg = Util.getApmErrKey(errorCode);
						return;
					}
						
					// Any exception that matches none of the tests above reports 5000.
					errorCode = 5000;
					errmsg = Util.getApmErrKey(errorCode);
				}catch(Exception ex){
					EUMLog.log(module, smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/IMAPWorkerThread/Exception :"+ex);
					EUMLog.log(module, Util.getStackTrace(ex));
				}
				// Returning here still runs the finally block below.
				return;			
			
		}finally{
			try{
				// Each close has its own try, so a failure closing the folder does not stop the
				// store from being disconnected.
				client.closeFolder(folder,true);
			}catch(MessagingException e){
				e.printStackTrace();
			}
			try{
				client.disconnectStore(store);
			}catch(MessagingException e){
				e.printStackTrace();
			}
			
			
			synchronized (Constants.class) {
				Constants.imapWorkerThreadCount --;
			}
		}
	}

}
