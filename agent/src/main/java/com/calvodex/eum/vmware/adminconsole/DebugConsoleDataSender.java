/*
 * Posts a debug console result JSON to the poller endpoint through AbstractDataSender's HTTP
 * connection, retrying until it gets a 200 or runs out of attempts.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.ServerCommunicationUtil;

import org.json.JSONObject;

public class DebugConsoleDataSender  extends AbstractDataSender {

	private JSONObject payload;
	/**
	 * Number of POST attempts. Zero or less skips the loop, and 0 is returned.
	 */
	private int retryLimit;
	private String module = "URL";
	
	public DebugConsoleDataSender(JSONObject payload, int limit) {
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/poller/DebugConsoleResultReciever");
		this.payload = payload;
		this.retryLimit = limit;
	}

	/**
	 * Returns the first 200 received. Otherwise it returns the last status after retryLimit
	 * attempts, logging each non-200. An exception stops retrying and returns 0.
	 */
	protected int transferData(HttpClientInterface conn) throws Exception {
	    headersPair = ServerCommunicationUtil.getInstance().getHeaders();
	    Response response;
	    int status = 0;

	    try {
	        for (int i = 1; i <= retryLimit; i++) {
	            response = conn.PostXml(url.getFile(), payload.toString(), headersPair);
	            status = response.getStatusCode();

	            if (status == 200) {
	                return status;
	            }

	            ThreadLocalLogger.log(new StringBuilder("Debug Admin Console data not sent to Server - ")
	                    .append(response.getStatusCode()).append(" ").append(response.getHttpMessage()));
	        }

	        return status;

	    } catch (Exception ex) {
	        ThreadLocalLogger.log(new StringBuilder("Exception occured in DebugConsoleDataSender: ").append(ex.getMessage()));
	        return 0;
	    }
	}
}
