/*
 * Sends one browser step's details (API key, step name, captured URL and collection time) as a
 * JSON POST to a monitor endpoint, on whatever thread runs it. The constructor reads every value
 * from a Properties object up front. run() then builds its own client and connection pool, sends
 * one request, logs the outcome and closes the response and client in finally.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.chrome.ChromeLogger;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;

public class RBMStepDetailsToWebMon  implements Runnable {
    
    String postURL;
    long monitorID;
    String apiKey;
    String clusterName;
    Long lastUpdatedTime;
    String stepName;
    String capturedURL;

    public static Logger log = ChromeLogger.getLogger("REALBROWSER");

    /**
     * Each key must be present, or toString throws NullPointerException; a non-numeric monitor_id
     * or lastUpdatedTime throws NumberFormatException, so construction fails before any send.
     */
    public RBMStepDetailsToWebMon(Properties props) {

        this.postURL = props.get("postUrl").toString();
		this.apiKey = props.get("apiKey").toString();
        this.stepName = props.get("stepName").toString();
		this.capturedURL = props.get("stepUrl").toString();
        this.clusterName = props.get("s247CN").toString();
        this.monitorID = Long.parseLong(props.get("monitor_id").toString());
        this.lastUpdatedTime = Long.parseLong(props.get("lastUpdatedTime").toString());
    }

	@Override
	public void run() {
	    CloseableHttpResponse response = null;
	    CloseableHttpClient httpClient = null;

	    try {
	        log.log(Level.SEVERE, "RBMStepDetailsToWebMon -  Thread Initiated Going to send the details to webmon_monitorId" + monitorID + "_collectionTime_" + lastUpdatedTime);

	        String postUrl = postURL + "app/getBrowserDcDetails/testPlayDetails";

	        // The 20 s limit bounds connecting; the 30 s limit bounds waiting for data and is set
	        // both on the socket and as the response timeout.
	        Timeout timeout = Timeout.ofSeconds(20);
	        Timeout readTimeout = Timeout.ofSeconds(30);

	        // A new pool is built per run, and closing httpClient in finally also shuts this
	        // manager down.
	        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
	        connManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build());

	        httpClient = HttpClients.custom().setConnectionManager(connManager).build();
	        HttpPost postRequest = new HttpPost(postUrl);

	        log.log(Level.SEVERE, "RBMStepDetailsToWebMon -  getting connection from Webmon");

	        JSONObject json = new JSONObject();
	        json.put("apikey", apiKey);
	        json.put("name", stepName);
	        json.put("url", capturedURL);
	        // "ct" carries lastUpdatedTime, the same collection time shown in the start log.
	        json.put("ct", lastUpdatedTime);

	        String jsonPayload = json.toString();

            StringEntity entity = new StringEntity(jsonPayload, ContentType.APPLICATION_JSON);
	        postRequest.setEntity(entity);

	        RequestConfig config = RequestConfig.custom()
	                .setConnectTimeout(timeout)
	                .setResponseTimeout(readTimeout)
	                .build();

	        postRequest.setConfig(config);

	        postRequest.setHeader("Accept", "application/json");
	        postRequest.setHeader("Content-type", "application/json");
	        // The cluster name from the s247CN property travels as a header, not in the JSON body.
	        postRequest.setHeader("s247cn", clusterName);

	        // Any returned response, whatever its status code, goes to the success log; only
	        // thrown exceptions reach the catch.
	        response = httpClient.execute(postRequest);

	        log.log(Level.SEVERE, "RBMStepDetailsToWebMon -  Successfully sent the data " + response);

	    } catch (Exception e) {
	        // Errors are logged, not rethrown, so run() always returns normally.
	        log.log(Level.SEVERE, "RBMStepDetailsToWebMon -  Exception while Sending the details " + Util.getStackTrace(e));
	    } finally {
	        // The response is closed before the client that produced it.
	        if (response != null) {
	            try {
	                response.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        if (httpClient != null) {
	            try {
	                httpClient.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

}
