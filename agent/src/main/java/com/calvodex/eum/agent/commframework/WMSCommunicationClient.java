/*
 * Performs one HTTP GET for the WMS register and poll calls. It opens a fresh HttpConnection each
 * time, with fixed headers, timeouts and, when configured, proxy settings from
 * ServerAgentConstants.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.net.URL;

public class WMSCommunicationClient {
	public WMSCommunicationClient(){}
	
	public byte[] get(String url, String params) throws Exception {
		try{
						
			URL urlobj = new URL(url);
			HttpConnection wmsconn = new HttpConnection(url);
			NVPair[] headersPair = new NVPair[5];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection","Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("User-Agent", "S24LinuxAgent");
			wmsconn.setSOTimeOut(30);
			wmsconn.setContext("probe");
			wmsconn.setTimeout(60000L);
			if(ServerAgentConstants.isProxyNeeded()){
				String host = ServerAgentConstants.getProxyHost();
				int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
				String proxyUser = ServerAgentConstants.getProxyUser();
				String proxyPwd = ServerAgentConstants.getProxyPwd();
				wmsconn.setProxyDetails(host, port, proxyUser, proxyPwd);
			}
			// The path from getFile and the params string go to Get. The reply body is returned as
			// raw bytes for the caller to parse.
			Response servermsg = wmsconn.Get(urlobj.getFile(), params, headersPair);
			return servermsg.getData();
		}
		catch(SocketTimeoutException se){
			EUMLog.log("[WMS Connections socket timeout reconnect ]");
			// A socket timeout returns null rather than throwing, and ZohoEvent skips a null reply
			// and polls again. Every other exception reaches the caller.
			return null;							
		}
		catch (Exception exc) {
			throw exc;
		}

	}
}
