/*
 * Posts a set of properties to the data center's DataAgentHandlerServlet as name-value pairs,
 * prefixed by this agent's customer id, agent key and category. transferData reports the HTTP
 * status code of that post.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;

import java.util.Map;
import java.util.Properties;

class MessageDataSender extends AbstractDataSender {

	private NVPair paramPair[] = null;
	
	public MessageDataSender(Properties postdata) {
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/servlets/DataAgentHandlerServlet");
		// fixed parameters first, followed by the posted properties
		int defaultSize = 3;
		// Three fixed slots plus one per property, so four properties give seven pairs.
		paramPair = new NVPair[defaultSize + postdata.size()];
		
		paramPair[0] = new NVPair("cusId", ServerAgentConstants.getCustomerID());
		paramPair[1] = new NVPair("AGENTKEY",ServerAgentConstants.getMonAgentID());
		paramPair[2] = new NVPair("category", ServerAgentConstants.getCategory() + "");
		
		// defaultSize doubles as the write index from slot 3 on; property order follows the
		// Properties table's iteration order, not insertion order.
		for (Map.Entry<Object, Object> entry : postdata.entrySet()) {
			paramPair[defaultSize++] = new NVPair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}

	}
	
	protected int transferData(HttpClientInterface conn) {
		
		try {
			return conn.Post(url.getFile(), paramPair, headersPair).getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			// 0 is not an HTTP status, so it marks a post that failed with an exception.
			return 0;
		}
	}

}
