/*
 * Reports poller status to the server with a GET to /plus/PollerStatusUpdater that carries the
 * agent ID and customer ID. transferData treats only a 200 reply as finished. Any other status, or
 * an exception, leads to one more attempt through a second instance aimed at the secondary host.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.net.URL;

public class StatusUpdater extends AbstractDataSender {

	String module = "STATUS";

	boolean retry = Boolean.FALSE;

	/**
	 * Appends the path to the url inherited from AbstractDataSender. retry stays false, so a
	 * failure here falls back to the secondary host.
	 */
	StatusUpdater() {
		
		// Forming URL
		url = url+"/plus/PollerStatusUpdater";

		// Forming parameters
		params = new StringBuilder();
		params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
		params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
		
	}
	
	/**
	 * Builds the URL from the secondary host and port instead of the inherited base. Passing true
	 * sets retry, so this instance makes no further fallback and the chain stops after one extra
	 * request.
	 */
	StatusUpdater(boolean secondary) {
		retry = secondary;
		url = ServerAgentConstants.pROTOCOL + "://"+ServerAgentConstants.sECONDARY_HOST+":"+ServerAgentConstants.sECONDARY_PORT;
		// Forming URL
		url = url+"/plus/PollerStatusUpdater";
		// Forming parameters
		params = new StringBuilder();
		params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
		params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
	}
	
	/**
	 * Tranfer data to server. 
	 * @param connection
	 */
	@Override
	protected void transferData(HttpConnection connection) throws Exception{
		// Sending data to Service Side.
		Response	statusUpdateResponse = null;
		int sc = 0;
		long timeout = 45000;

		try {
			URL statusUpdater = new URL(url);
			connection.setTimeout(timeout);
			// now trasfer data to the server .

			statusUpdateResponse = connection.Get(statusUpdater.getFile(),
					params.toString(), headersPair);
			sc = statusUpdateResponse.getStatusCode();
			
			EUMLog.log(module,"Update Status -RespCode -- " + sc + " -- Host -- "+statusUpdater.getHost());

			if (sc == 200) {	 
				return;
			}

		} catch (Exception e) {
			EUMLog.log(module,"Exception occured while contacting Server  --  " + statusUpdateResponse+" -- URL --"+url+" -- params -- "+params.toString());
			e.printStackTrace();
		}
		try {
			// This point is reached for a non-200 code as well as after an exception.
			if (!retry) {
				StatusUpdater updater = new StatusUpdater(true);
				updater.remoteConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log(module,"Exception occured while contacting secondary host --  " + statusUpdateResponse+"-- URL --"+url+" -- params -- "+params.toString());
		} 
	}
}
