/*
 * Posts discovery JSON to the poller data centre at "/poller/VMWareDiscoveryResultReceiver"
 * through AbstractDataSender. transferData starts from the standard communication headers, appends
 * one flag header naming the discovery kind, sends the JSON, and returns the HTTP status code, or
 * 0 if the post throws.
 */
package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class VMWareDiscoveryDataSender extends AbstractDataSender {

	private String jsonData;
	private boolean isVdiDiscovery;
	private boolean isNutanixDiscovery;

	VMWareDiscoveryDataSender(String json, boolean vdiDiscovery, boolean nutanixDiscovery) {
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/poller/VMWareDiscoveryResultReceiver");
		this.jsonData = json;
		this.isVdiDiscovery = vdiDiscovery;
		this.isNutanixDiscovery = nutanixDiscovery;
	}

	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {

		// headersPair and url are inherited fields; headersPair is reset on every call so flag
		// headers do not pile up across calls.
		headersPair = ServerCommunicationUtil.getInstance().getHeaders();
		// VDI takes precedence when both flags are set; when neither is set, only the standard
		// headers are sent.
		if(isVdiDiscovery)
		{
			// Arrays.asList returns a fixed-size list, so it is copied before appending; the new
			// array is sized to hold the added header.
			List<NVPair> nvPairs = new LinkedList<NVPair>(Arrays.asList(headersPair));
			nvPairs.add(new NVPair("isVdiDiscovery", String.valueOf(isVdiDiscovery)));
			headersPair = nvPairs.toArray(new NVPair[headersPair.length+1]);
		}
		else if (isNutanixDiscovery) {
			List<NVPair> nvPairs = new LinkedList<NVPair>(Arrays.asList(headersPair));
			nvPairs.add(new NVPair("isNutanixDiscovery", String.valueOf(isNutanixDiscovery)));
			headersPair = nvPairs.toArray(new NVPair[headersPair.length+1]);
		}
		EUMLog.log("debug", this.getClass().getName()+" => url : "+url);
		try {
			Response rsp = conn.PostXml(url.getFile(), jsonData, headersPair);
			EUMLog.log("debug", this.getClass().getName()+" => Response : "+rsp.getStatusCode()+" : "+rsp.getData());
			return rsp.getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			// 0 signals a failed post and cannot be mistaken for an HTTP status code.
			return 0;
		}
	}

}
