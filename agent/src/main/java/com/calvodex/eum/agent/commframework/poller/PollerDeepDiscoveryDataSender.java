/*
 * Posts one deep discovery result to the poller data center. The constructor fixes the receiver
 * path and keeps the JSON. Given a connection, transferData fetches fresh headers, posts the
 * serialized JSON, logs the reply and returns its status code.
 */
package com.calvodex.eum.agent.commframework.poller;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import org.json.JSONObject;

/**
 * Posts a deep discovery result to the poller receiver path; the JSON body is sent as a string
 * through PostXml.
 */
class PollerDeepDiscoveryDataSender extends AbstractDataSender {
	private JSONObject jsonData;

	PollerDeepDiscoveryDataSender(JSONObject json) {
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/poller/DeepDiscoveryResultReceiver");
		this.jsonData = json;
	}
	
	@Override
	protected int transferData(HttpClientInterface httpClientConnection) throws Exception {
		
		// Headers are fetched again on each transfer and stored in the inherited headersPair field
		// that the post uses.
		headersPair = ServerCommunicationUtil.getInstance().getHeaders() ;
		EUMLog.logDeepDiscovery(getClass().getName()+" => url : "+url);
		try {
			Response rsp = httpClientConnection.PostXml(url.getFile(),jsonData.toString(), headersPair);
			EUMLog.logDeepDiscovery(getClass().getName()+" => Response : "+rsp.getStatusCode() +" : "+rsp.getData());
			// The status is returned unchecked, so any code, including an error, goes back to the
			// caller.
			return rsp.getStatusCode();
		}catch(Exception e){
		    e.printStackTrace();
		    // Rethrown after printing, so the caller still sees the failure.
		    throw e;
		}
	}

}
