/*
 * Runs one scheduled MTR collection as a TimerTask: the constructor captures the config table and
 * its key, and run() passes the config to MTRDataCollector, then either posts the resulting data
 * as a multipart form or saves it locally through Util. Exceptions from collection or posting are
 * logged rather than thrown out of run(). getAsyncResponse builds an immediate XML acknowledgement
 * from the same config, and getFilteredConfig gives a copy of the config without API keys for
 * logging.
 */
package com.calvodex.eum.mtr.datacollection;

import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MTRTask extends TimerTask{

	private Hashtable config = null;
	private String mtrKey = "";
	private Logger logger = null;
	
	public MTRTask(Hashtable config)
	{
		this.config = config;
		// The value under "mtrkey" must be a String or the cast throws; postData later expects at
		// least three underscore-separated parts in it.
		mtrKey = (String)config.get("mtrkey");
		logger = Logger.getLogger("COMMONDC");
	}
	
	public void run()
	{
		try
		{
			logger.log(Level.INFO , "Running MTRTask for mtrKey : "+mtrKey+", for config : "+getFilteredConfig(config));
			MTRDataCollector rcadc = new MTRDataCollector();
			HashMap mtrData = rcadc.startDatacollection(config);
			// A missing "remoteagent" entry means post to the server; any present value other than
			// "true" (case-insensitive), such as "yes", parses to false and the data is saved
			// locally instead.
			boolean remoteAgent = config.get("remoteagent") != null ? Boolean.parseBoolean((String)config.get("remoteagent")) : true;
			if(remoteAgent)
			{
				postData(mtrData);
			}
			else
			{
				Util.saveMTRData(mtrData);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while running MTRTask for mtrKey : "+mtrKey+", config : "+getFilteredConfig(config)+" "+Util.getStackTrace(e));
		}
	}
	
	private void postData(HashMap mtrDataToPost)
	{
		HttpClientInterface httpConn = null;
		String postUrl = null, monitorId = null, apiKey = null, ct = null, locationId = null, xmlResponse = null, serverUrl = null;
		String clusterName = "";
		Response rsp = null;
		try
		{
			logger.log(Level.INFO, "MTRTask postData for mtrKey : "+mtrKey+", data to post : "+mtrDataToPost);
			postUrl = (String) config.get("posturl");
        	monitorId = (String) config.get("mid");
        	apiKey = (String ) config.get("apikey");
        	ct = (String )mtrDataToPost.get("ct");
        	locationId = (String) config.get("locid");
        	if(config.containsKey("s247CN")) {
        		clusterName = (String)config.get("s247CN");
        	}
        	xmlResponse = (String)mtrDataToPost.get("xmlResponse");
        	
        	
        	serverUrl = "https://" + postUrl + "/app/receivemultipartdata";
        	NVPair[] formelements=new NVPair[6];
        	formelements[0] = new NVPair("MONITORID", monitorId);
        	formelements[1] = new NVPair("ASYNC_MTR", String.valueOf(true));
        	formelements[2] = new NVPair("LOCATIONID",locationId);
        	formelements[3] = new NVPair("CONTENT",xmlResponse);
        	formelements[4] = new NVPair("APIKEY", apiKey);
        	// COLL_TIME is the third "_"-separated field of mtrKey, so "a_b_c" sends "c"; a key
        	// with fewer than three parts throws here, and the catch below logs it without posting
        	// anything.
        	formelements[5] = new NVPair("COLL_TIME", mtrKey.split("_")[2]);
    		
        	httpConn = new HttpConnection5(serverUrl);               
            httpConn.setSOTimeOut(120);
            httpConn.setTimeout(30000L);//30 seconds timeout
            httpConn.setContext("default");
    
            NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
            // When the config has no "s247CN" entry, this header is still sent, with the empty
            // string as its value.
            NVPair customClusterName = new NVPair("s247cn", clusterName);
            NVPair[] headers = new NVPair[] {nocacheNVpair, customClusterName}; 
            rsp = httpConn.PostMultipart(serverUrl, formelements, null, headers);
        	// A non-null response whose data is null is not logged at all.
        	if(rsp!=null) {
        		byte[] wbresponse = rsp.getData();
        		if(wbresponse!=null)
        		{
        			logger.log(Level.INFO, "MTRTask postData response from server for mtrKey : "+mtrKey+" : "+new String(wbresponse));
        		}
        	}
        	else
        	{
        		logger.log(Level.INFO, "MTRTask postData response from server is null for mtrKey : "+mtrKey);
        	}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while posting data in MTRTask for mtrKey : "+mtrKey+", config : "+getFilteredConfig(config)+" , mtrDataToPost : "+mtrDataToPost+" "+Util.getStackTrace(e));
		}
		finally
		{
			// Shuts down the "default" context whenever a connection was created. Shutdown errors are
			// swallowed so they can't override the logged outcome.
			if(httpConn!=null) {
				try {
					httpConn.shutdown("default");
				} catch(Exception ex) {
				}
			}
		}
	}
	
	public String getAsyncResponse()
	{
		// Config values are concatenated as-is, so a missing key appears as the text "null" in its
		// attribute.
		String xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n" +
						"<DC mid=\""+config.get("mid") + "\" mtrkey=\""+config.get("mtrkey") +"\"" +
					     " locid=\""+ config.get("locid")+"\""+
					     " error_code=\"0\""+
					     " message=\"MTR task initiated\" >\n" +
					     "</DC>";
		logger.log(Level.INFO , "MTRTask getAsyncResponse for mtrKey : "+mtrKey+" : "+xmlResponse);
		return xmlResponse;
	}
	
	public static HashMap getFilteredConfig(Map configData)
	{
		// Copying keeps the caller's table unchanged; both spellings of the API key are removed,
		// and all other entries pass through.
		HashMap toReturn = new HashMap();
		toReturn.putAll(configData);
		toReturn.remove("apikey");
		toReturn.remove("apiKey");
		return toReturn;
	}
}
