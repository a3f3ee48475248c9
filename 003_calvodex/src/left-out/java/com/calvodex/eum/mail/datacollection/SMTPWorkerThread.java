/*
 * Sends one test message through an SMTP server on its own thread and records the outcome as
 * response time, availability, error code and reason text. The constructor copies every setting
 * and any earlier result out of a property map, and run() sends the mail with Commons Email.
 * getDcValues() then packs the fields, possibly updated, back into a map under the same keys, so a
 * caller starts the thread, waits for it and reads the map. A counter on Constants is raised when
 * run() starts and lowered in its finally block, each time under a lock on Constants.class.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;

import javax.mail.AuthenticationFailedException;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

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
	private Long smtpId = 0l;
	private int errorCode = 5000;
	private int availability = 0;
	private String sentFrom = null;
	private String reason = "";
	private boolean troubleStatus = false;
	
	/**
	 * Each key is expected to hold the boxed type it is cast to here; a missing Boolean or Integer
	 * entry fails when it is unboxed into its primitive field.
	 */
	public SMTPWorkerThread(HashMap<Object, Object> smtpProps){
		hostName = (String)smtpProps.get("hostName");
		sslEnabled  = (Boolean)smtpProps.get("sslEnabled");
		smtpSslPort = (Integer)smtpProps.get("smtpSslPort");
		smtpPort = (Integer)smtpProps.get("smtpPort");
		authenticationRequired = (Boolean)smtpProps.get("authenticationRequired");
		userName = (String)smtpProps.get("userName");
		password = (String)smtpProps.get("password");
		timeOut = (Integer)smtpProps.get("timeOut");
		tlsEnabled = (Boolean)smtpProps.get("tlsEnabled");
		fromEmailId = (String)smtpProps.get("fromEmailId");
		toEmailId = (String)smtpProps.get("toEmailId");
		mailSubject = (String)smtpProps.get("mailSubject");
		testMesg = (String)smtpProps.get("testMesg");
		// startTime, smtpRespTime, errorCode, availability, reason and troubleStatus arrive from
		// the caller, so results from earlier attempts carry into this run and can be added to.
		startTime = (Long)smtpProps.get("startTime");
		smtpRespTime = (Long)smtpProps.get("smtpRespTime");
		smtpId = (Long)smtpProps.get("smtpId");
		errorCode = (Integer)smtpProps.get("errorCode");
		availability = (Integer)smtpProps.get("availability");
		sentFrom = (String)smtpProps.get("sentFrom");
		reason = (String)smtpProps.get("reason");
		troubleStatus = (Boolean)smtpProps.get("troubleStatus");
	}
	
	/**
	 * Builds a new map under exactly the keys the constructor reads, with primitives autoboxed, so
	 * a caller can feed one worker's output into the next worker's input.
	 */
	public HashMap<Object, Object> getDcValues(){
		HashMap<Object, Object> smtpProps = new HashMap<Object, Object>();
		smtpProps.put("hostName", this.hostName);
		smtpProps.put("sslEnabled", this.sslEnabled);
		smtpProps.put("smtpSslPort", this.smtpSslPort);
		smtpProps.put("smtpPort", this.smtpPort);
		smtpProps.put("authenticationRequired", this.authenticationRequired);
		smtpProps.put("userName", this.userName);
		smtpProps.put("password", this.password);
		smtpProps.put("timeOut", this.timeOut);
		smtpProps.put("tlsEnabled", this.tlsEnabled);
		smtpProps.put("fromEmailId", this.fromEmailId);
		smtpProps.put("toEmailId", this.toEmailId);
		smtpProps.put("mailSubject", this.mailSubject);
		smtpProps.put("testMesg", this.testMesg);
		smtpProps.put("startTime", this.startTime);
		smtpProps.put("smtpRespTime", this.smtpRespTime);
		smtpProps.put("smtpId", this.smtpId);
		smtpProps.put("errorCode", this.errorCode);
		smtpProps.put("availability", this.availability);
		smtpProps.put("sentFrom", this.sentFrom);
		smtpProps.put("reason", this.reason);
		smtpProps.put("troubleStatus", this.troubleStatus);
		return smtpProps;
	}
	
	@Override
	public void run() {
		// The counter is static state shared by all workers, and the class lock keeps concurrent
		// increments from being lost. The finally block decrements it on every exit path.
		synchronized (Constants.class) {
			Constants.smtpWorkerThreadCount++;
		}
		try {
			Email email = new SimpleEmail();
			email.setHostName(hostName);
			
			// Only one port is applied: the SSL port when SSL is on, the plain port otherwise.
			if (this.sslEnabled) {
				EUMLog.log(module,"SMTP HOST SSL ENABLED: PORT => " + this.hostName + " : " + this.smtpSslPort);
				email.setSSL(true);
				email.setSslSmtpPort(String.valueOf(smtpSslPort));
			} else {
				EUMLog.log(module,"SMTP HOST: PORT => " + this.hostName + " : " + this.smtpPort);
				email.setSSL(false);
				email.setSmtpPort(smtpPort);
			}
			
			if (this.authenticationRequired) {
				EUMLog.log(module,"SMTP AUTHERIZATION REQUIRED => ");
				email.setAuthenticator(new DefaultAuthenticator(userName,
						password));
			}
			// timeOut is held in seconds but the library takes milliseconds, so the default of 30
			// becomes 30000.
			email.setSocketConnectionTimeout(this.timeOut*1000);
			
			if(tlsEnabled)
				email.setTLS(true);
			else
				email.setTLS(false);
			email.setFrom(fromEmailId);
			email.addTo(toEmailId);
			email.setSubject(mailSubject);

			email.setMsg(testMesg);
			
			// The clock restarts right before send(), so the measured time covers only connecting
			// and delivering.
			startTime = System.currentTimeMillis();
			email.send();
			// A response time passed in from an earlier attempt is kept; only a run that starts
			// with null records its own.
			if(smtpRespTime == null)
				smtpRespTime = System.currentTimeMillis() - startTime;
			EUMLog.log(module, "" + smtpId + " : Mail Sent successfully sucessfully from " + fromEmailId + " to " + toEmailId + " with the following subject - " + mailSubject );
			// Success overwrites any error code from earlier attempts, but reason and
			// troubleStatus keep what was accumulated.
			errorCode = 0;
            availability = 1;
            sentFrom = "Mail sent from - " + hostName;
		}catch (EmailException e){
			availability = 0;
			EUMLog.log(module, "" + smtpId + " : Exception occured in MailserverDataCollector/doDataCollection() :" + e);
			try{
				String e1 = Util.getStackTrace(e);
				EUMLog.log(module,  "-----------------------------" + smtpId +"---------------------------------");
				EUMLog.log(module, e1);
				EUMLog.log(module, "------------------------------------------------------------------------");
				if(e.getCause() instanceof AuthenticationFailedException){
					errorCode = 5202;
				}else if(e1.contains("UnknownHostException")){
					errorCode = 5151;
					reason += "<BR>UnknownHost - " + hostName;
					troubleStatus = true;
				}else if(e1.contains("Connection refused")){
					errorCode = 5109;
					reason += "<BR>Connection Refused - " + hostName;
					troubleStatus = true;                   
				}else if(e1.contains("Could not connect to SMTP host") && !e1.contains("Connection timed out") && !e1.contains("connect timed out") && !e1.contains("SocketTimeoutException")){
					errorCode = 5101;
					reason += "<BR>Unable to connect to - " + hostName;
					troubleStatus = true;
				}else if(e1.contains("Connection timed out") || e1.contains("connect timed out") || e1.contains("SocketTimeoutException")){
					errorCode = 5108;
                    reason += "<BR>Connection TimeOut - " + hostName;
                    troubleStatus = true;
				}else if(e1.contains("authentication required") || e1.contains("USER NOT AUTHENTICATED")){
					errorCode = 5201;
                }else if(e1.contains("Relaying disallowed")){                                              
                	errorCode = 5203;   
                }else
					errorCode = 5000;
			}catch(Exception ex){
				EUMLog.log(module, "" + smtpId + " : Exception occured in EmailException/CatchBlock" + ex );
				EUMLog.log(module, Util.getStackTrace(ex));
			}
		}catch(Exception e){
			EUMLog.log(module, ""+smtpId +" : Exception occured in MailserverDataCollector/SMTPWorkerThread/doDataCollection()" + e);
			EUMLog.log(module, Util.getStackTrace(e));
			errorCode = 5000;
		}finally{
			synchronized (Constants.class) {
				Constants.smtpWorkerThreadCount--;
			}
		}
	}
}
