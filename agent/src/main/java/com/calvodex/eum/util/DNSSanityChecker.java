/*
 * Decides whether a measured DNS time should be trusted or replaced by an average because DNS
 * looks down across the process. checkDNS counts callers currently inside checkStatus;
 * incrementUpCount counts successes reported elsewhere. At most once per 30 s, a caller pauses 5 s
 * and declares DNS down if more than 4 callers are waiting and no success arrived meanwhile. While
 * down, averages are returned, and a mail flag is set at most once per 24 h.
 */
package com.calvodex.eum.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DNSSanityChecker {
	static DNSSanityChecker dsc 	=	null;
	static AtomicLong currentDown	= 	new AtomicLong();
	static AtomicLong upCount 		= 	new AtomicLong();
	static long lastDownTime 		= 	0L;
	static Object lockObject 		= new Object();
	static Object lockObject2 		= new Object();
	static long checkInterval 		= 30*1000;
	static long lastCheckedTime 	= 0L;
	static long mailSentTime 		= 0L;
	private static Logger networklogs
    							= Logger.getLogger("DEBUG");
	
	public static DNSSanityChecker getInstance(){
		if (dsc == null){
			// Created on first call.
			dsc =	new DNSSanityChecker();
		}
		return dsc;
	}
	
	public Properties checkDNS(long dnsTime, long avgDnsTime){
		Properties returnProps 	= new Properties();
		long time 				= System.currentTimeMillis();
		// Counts callers concurrently inside checkStatus; read as the down signal.
		currentDown.incrementAndGet();
		boolean status 			= checkStatus(time, returnProps);
		currentDown.decrementAndGet();
		if (!status){
			returnProps.setProperty("dsnTime", Long.toString(avgDnsTime));
			return returnProps;
		}
		returnProps.setProperty("dsnTime", Long.toString(dnsTime));
		return returnProps;
	}
	
	public void incrementUpCount(){
		// Resets the count to zero before it reaches Long.MAX_VALUE
		if (upCount.get() > Long.MAX_VALUE - 1000){ 
			upCount.set(0);
		}
		
		upCount.incrementAndGet();
	}
	
	private boolean checkStatus(long time, Properties returnProps){
		if (time < (lastDownTime)+checkInterval){
			networklogs.log(Level.INFO, "DNSSANITYCHECKER: Time is within 30s from last down time.");
			return false;
		}
		else if (time < (lastCheckedTime)+checkInterval){
			networklogs.log(Level.INFO, "DNSSANITYCHECKER: Time is within 30s from last check time.");
			return true;
		}
		
		// Snapshot compared after the pause; any success in between means not down.
		long currentUpCount		= upCount.get();
		synchronized (lockObject){
			try {
				networklogs.log(Level.INFO, "DNSSANITYCHECKER: Going to wait for 5000 ms..");
				// Releases the lock while waiting, so other callers can also reach this point and
				// add to currentDown.
				lockObject.wait(5000);
			} catch (InterruptedException e) {
				networklogs.log(Level.INFO, "DNSSANITYCHECKER: Exception in DNSSanity Checker "+e.getMessage());
			}
		}
		long sleepEndTime = System.currentTimeMillis();
		synchronized (lockObject){
			// Only the first caller to wake after the interval re-evaluates; others find
			// lastCheckedTime fresh and skip.
			if ((lastCheckedTime + checkInterval) < sleepEndTime){
				lastCheckedTime = System.currentTimeMillis();
				networklogs.log(Level.INFO, "DNSSANITYCHECKER: Current Down - " + currentDown);
				// For example 5 waiting callers and no success since the snapshot sets
				// lastDownTime.
				if (currentDown.get() > 4 && (upCount.get() - currentUpCount) == 0){
					lastDownTime 					= System.currentTimeMillis();
					// 86,400,000 ms, one day between mail flags.
					if (lastDownTime > mailSentTime + 24*60*60*1000){
						returnProps.setProperty("sendDNSSanityMail", "true");
						mailSentTime				= System.currentTimeMillis();
					}
				}
			}
		}
		if (sleepEndTime < (lastCheckedTime+checkInterval) && sleepEndTime < (lastDownTime)+checkInterval){
			networklogs.log(Level.INFO, "DNSSANITYCHECKER: DOWNTIME REPORTED");
		}
		else
		{
			networklogs.log(Level.INFO, "DNSSANITYCHECKER: NO DOWNTIME DETECTED");
		}
		// False means down was recorded within the last 30 s, so checkDNS substitutes the average.
		if (sleepEndTime < (lastDownTime)+checkInterval){
			return false;
		}
		else{
			return true;
		}
	}

}
