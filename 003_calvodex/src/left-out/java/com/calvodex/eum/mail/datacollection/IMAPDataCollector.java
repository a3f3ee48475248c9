/*
 * Runs one IMAP check. setProperties reads the config table into fields. doDataCollection hands
 * those fields to an IMAPWorkerThread through a map and copies the worker's results back.
 * getResponseInXml then turns the fields into a single DC element. Each instance holds the state
 * of one check, so the steps must run in the order startDatacollection uses, and the XML reflects
 * whatever doDataCollection left in the fields. A shared counter in Constants tracks how many of
 * these collections are in progress.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class IMAPDataCollector implements DataCollectorInterface{
	
	private String module="COMMONDC";
	
	/**
	 * Read from "smtpId" in the config and used with imapId as the prefix of the log lines here.
	 */
	private Long smtpId=0L;
	private Long imapId=0L;
	private Long collectionTime=0L;
	private Long locationId=0L;
	private String monitorType="SMTP";
	
	private String imapHost="";
	private int imapPort=143;
	private int imapSslPort = 993;
	private boolean sslEnabled=false;
	private boolean tlsEnabled=false;
	private String userName="";
	private String password="";
	private String fetchFolder="Inbox";
	private String mailSubject="Test Mail";
	private int timeOut=30;
	
	private String xmlResponse=null;
	
	/**
	 * smtpRespTime arrives through the config and imapRespTime comes back from the worker in
	 * milliseconds; the two are added for script_responsetime.
	 */
	private Long smtpRespTime=0L;
	private Long startTime=0L;
	private Long imapRespTime=0L;
	
	/**
	 * Starting result is unavailable with code 1000. These values are passed to the worker and
	 * come back unchanged if it never overwrites them.
	 */
	private int availability=0;
	private int errorCode=1000;
	private String errmsg="";
	
	/**
	 * Fields come from the config first, then the ct timestamp, then the check, then the reply
	 * built from the fields the check updated. collectionTime is taken before the check, so ct
	 * marks when the check started.
	 */
	public HashMap startDatacollection(Hashtable config) {
		setProperties(config);
		collectionTime = System.currentTimeMillis();
		doDataCollection();		
		return getReponseHashMap();		
	}

	
	/**
	 * Each value falls back to the current field value when its key is absent. A non-numeric value
	 * for a numeric key throws, and the catch leaves every field after the failing one at its
	 * default.
	 */
	public void setProperties(Hashtable config){
		try{
			
			imapId=Long.parseLong(Util.getProperty(config, "mid", imapId+""));			
			locationId=Long.parseLong(Util.getProperty(config, "locid", locationId+""));
			monitorType=Util.getProperty(config, "mt", monitorType);
			
			imapHost=Util.getProperty(config, "a",imapHost+"");
			imapPort=Integer.parseInt(Util.getProperty(config,"port",imapPort+""));
			imapSslPort=Integer.parseInt(Util.getProperty(config,"sslPort",imapSslPort+""));
			// Only a case-insensitive "true" turns SSL on; any other value leaves the field false.
			String tempVal=Util.getProperty(config,"sslEnabled","false");
			if(tempVal.equalsIgnoreCase("true")){
				sslEnabled=true;				
			}
			// The fallback here is "true", so TLS is on when the config has no tlsEnabled key.
			tempVal=Util.getProperty(config,"tlsEnabled","true");
			if(tempVal.equalsIgnoreCase("true")){
				tlsEnabled=true;				
			}
			
			userName=Util.getProperty(config,"userName",userName);						
			password=Util.getProperty(config,"password",password);			
			fetchFolder=Util.getProperty(config,"fetchFolder",fetchFolder);			
			mailSubject=Util.getProperty(config,"mailSubject",mailSubject);			
			timeOut=Integer.parseInt(Util.getProperty(config,"t",timeOut+""));
			
			smtpId=Long.parseLong(Util.getProperty(config,"smtpId",smtpId+""));
			smtpRespTime=Long.parseLong(Util.getProperty(config,"smtpRespTime",smtpRespTime+""));
			
			// credentials are kept out of the log
			Hashtable loggedConfig = new Hashtable();
			// The removals work on a copy, so the caller's table keeps both entries.
			if(config != null){
				loggedConfig.putAll(config);
				loggedConfig.remove("password");
				loggedConfig.remove("fsPassword");
			}
			EUMLog.log(module, smtpId+" - "+imapId+" : IMAP XML Received in Location("+locationId+") : "+loggedConfig);
			
			 
		}  catch (Exception e) {
			EUMLog.log(module, smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/setProperties(String configxml) :"+ e);
            EUMLog.log(module,Util.getStackTrace(e));                
        } 		
	}
	
	public void doDataCollection(){
		
		// Incremented under the Constants class lock and decremented in finally, so the count
		// drops back even when the check throws.
		synchronized(Constants.class){
			Constants.imapDataCollectorCount++;
		}
		try{			
			// Keys and boxed types must match the casts in IMAPWorkerThread's constructor, e.g.
			// imapPort as Integer and smtpId as Long.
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
			imapProps.put("errorCode", errorCode);
			imapProps.put("availability", availability);
			
			IMAPWorkerThread thread = new IMAPWorkerThread(imapProps);
			EUMLog.log(module, smtpId+"-"+"@@@@@@@@@@@@@- IMAP Thread Start Time - "+new Date(System.currentTimeMillis()));
			thread.start();
			// Waits at most 120 seconds regardless of timeOut. interrupt then signals a worker
			// that is still running, and whatever its fields hold at that moment is read back
			// below.
			thread.join(120*1000);
			thread.interrupt();
			EUMLog.log(module, smtpId+"-"+"@@@@@@@@@@@@@- IMAP Thread End Time - "+new Date(System.currentTimeMillis()));
			imapProps = thread.getDcValues();			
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
			// A cast or unboxing failure on any returned value lands in the catch, which reports
			// code 5000.
			errorCode = (Integer) imapProps.get("errorCode");
			availability=(Integer) imapProps.get("availability");
			errmsg=(String) imapProps.get("errMsg");
			
				
		}catch(Exception e){
			errorCode = 5000;
			EUMLog.log(module, smtpId+" : Exception occured in IMAPDataCollector/doDataCollection()/CatchBlock"+e);
			EUMLog.log(module,Util.getStackTrace(e));
		}finally{
			synchronized(Constants.class){
				Constants.imapDataCollectorCount--;
			}
		}
				
	}
	
	public String getResponseInXml(){
		
		try{
			// script_availability inverts availability: 1 gives 0, anything else gives 1.
			// script_responsetime sums both times, e.g. imapRespTime 1200 plus smtpRespTime 300
			// gives 1500.
			xmlResponse  =
					"<?xml version=\"1.0\" standalone=\"no\"?>" + "\n" +
							"<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" script_availability=\""+(availability==1?0:1)+"\" "+
							"smtpRespTime=\"SMTP_RESPTIME\" "+							
							"imapRespTime=\""+imapRespTime+"\" "+
							"script_responsetime=\""+(imapRespTime+smtpRespTime)+"\" "+
							"error_code=\"ERROR_CODE\" "+
							"location_Id=\"LOCATION_ID\" "+
							"script_message=\"ERROR_MSG\" "+
							"ct=\""+collectionTime+"\" "+
			                ">" + "\n" +
			                "</DC>" ;
				
				// Placeholder tokens are swapped for XML-escaped values, while imapRespTime and ct
				// go in directly as plain numbers.
				xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(imapId)));
				xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
				xmlResponse = Util.findReplace(xmlResponse, "SMTP_RESPTIME", Util.escapeXML(String.valueOf(smtpRespTime)));
				xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
				xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
				// errmsg is this check's own worker's error text.
				xmlResponse = Util.findReplace(xmlResponse, "ERROR_MSG", Util.escapeXML(errmsg));
	
				EUMLog.log(module, smtpId+" - "+imapId+" : IMAP Response in XML : "+xmlResponse);
				return xmlResponse;
			}catch(Exception e){
				EUMLog.log(module, smtpId+" - "+imapId+" : Exception occured in IMAPDataCollector/getReponseInXml() :"+e);
		        EUMLog.log(module,Util.getStackTrace(e));
		    }
			// Reached only after an exception, so the caller gets a map whose xmlResponse entry is
			// null.
			return null;
	}
	
	
	/**
	 * The returned map has the single key xmlResponse.
	 */
	public HashMap getReponseHashMap() {
		HashMap rep=new HashMap();		
		rep.put("xmlResponse", getResponseInXml());	
		EUMLog.log(module,smtpId+" - "+imapId+" : Mail Server Output : "+rep);
		return rep;
	}
	
	
	
}
