/*
 * Command-line driver that runs one WebPageDataCollector pass for the URL given as the first
 * argument and logs the map that comes back.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;

import java.util.Hashtable;
import java.util.Map;

public class Test {
private static String module = "GECKO";

public static void main(String args[])
{
	try{
		// Parameters for doDataCollection, with the URL under a and the current time in
		// milliseconds as mid.
		Hashtable hash = new Hashtable();
		long monitorid = System.currentTimeMillis();
		// With no argument this throws, and the catch below prints the stack trace.
		String url = args[0];

		hash.put("locid", 1);
		hash.put("mid",monitorid);
		hash.put("a", url);
		hash.put("isProxyRequired", true);
		int timeout = 60;
		int counter = (timeout*1000)/5000;

		WebPageDataCollector dc = new WebPageDataCollector();
		Map response = dc
				.doDataCollection(hash);
		EUMLog.log(module, "Response for " + url + " is \n\n"+response);
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
}
}
