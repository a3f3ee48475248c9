/*
 * Runs a configured automation call against an external HTTP endpoint and reports the outcome.
 * setProperties loads the URL, auth, method code, body text and options from the JSON object
 * stored under "thirdpartyJsonObj". sendData, or triggerTestAlert, which marks the call as a test,
 * then goes through executeAutomation. executeAutomation opens an HttpConnection5 and calls
 * sendDataToThirdPartyService, which builds the headers and sends with the chosen method. With a
 * host list configured, the body becomes a JSON object of the hosts and the device key; for poller
 * webhooks, a 2xx result from a non-test call is then forwarded to the plus server.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyDevopsAction {

	private static Logger logger = Logger.getLogger("URL");
	protected JSONObject originMap;

	private String queryString = "";
	Locale locale = Locale.US;
	private String url = "";
	private String username = "";
	private String password = "";
	private String accessToken = "";
	protected Boolean isTestAlert = Boolean.FALSE;
	protected InputStream inputStreamObj = null;
	/**
	 * -1 until a response is read; calls that get no response keep the previous value.
	 */
	protected int responseCode = -1;
	protected String streamContent = "";
	protected String responseMessage = "";
	protected String responseTitle = "";
	/**
	 * "B" selects Basic credentials and "A" a Bearer token; any other value sends no Authorization
	 * header.
	 */
	private String authType = "B";
	private Properties requestProps = null;
	private boolean isPoller = false;
	private HashSet<String> vmHostList = new HashSet<String>();
	private String deviceKey = "";
	public boolean sendAsJson = false;
	private String plusServerUrl = null;
	private int retryCount = 0;
	/**
	 * One-letter method code: G, U, A and D pick GET, PUT, PATCH and DELETE, and anything else is
	 * POST.
	 */
	private String executionMethod = "P";
	public JSONObject thirdpartyJsonObj;
	private int timeout = 30;//seconds
	private int dcTimeout = 250;
	private int status = 0;
	public JSONArray hostArray = new JSONArray();

	public void setProperties(Properties configProps) {
		// The properties must hold a JSONObject under this key; otherwise the cast fails or the
		// has calls below hit a null reference.
		thirdpartyJsonObj = (JSONObject) configProps.get("thirdpartyJsonObj");
		if (thirdpartyJsonObj.has("vmHostList")) {
			hostArray = thirdpartyJsonObj.getJSONArray("vmHostList");
		}
		if (thirdpartyJsonObj.has("deviceKey")) {

			deviceKey = thirdpartyJsonObj.optString("deviceKey");
		}
		// timeout must be present as an integer, since the Object is cast to Integer and unboxed
		// into the int field.
		timeout = (Integer) thirdpartyJsonObj.opt("timeout");
		isPoller = thirdpartyJsonObj.optBoolean("is_poller_webhook");
		url = thirdpartyJsonObj.optString("action_url");
		requestProps = new Properties();
		requestProps.put("Content-type", "application/json");
		authType = thirdpartyJsonObj.optString("auth_method");

		if (thirdpartyJsonObj.has("executionMethod"))
			executionMethod = (String) thirdpartyJsonObj.get("executionMethod");
		// The credentials are read with get, which throws when the key for the selected auth type
		// is missing; these checks are case-sensitive.
		if (authType.contentEquals("B")) {
			username = (String) thirdpartyJsonObj.get("username");
			password = (String) thirdpartyJsonObj.get("password");
		} else if (authType.contentEquals("A")) {
			accessToken = (String) thirdpartyJsonObj.get("access_token");
		}

		queryString = thirdpartyJsonObj.optString("queryString");
		// When plus_server is absent, plusServerUrl keeps its current value, null on a new
		// instance.
		plusServerUrl = thirdpartyJsonObj.optString("plus_server",plusServerUrl);
	}


	private NVPair[] frameHeaders() {

		HashMap<String, String> headers = new HashMap<>();
		List<NVPair> headersList = new ArrayList<NVPair>();
		// Each request property becomes a header, so every request carries Content-type
		// application/json, plus the Authorization header added below.
		if (requestProps != null && !requestProps.isEmpty()) {
			requestProps.forEach((key, value) -> {
				headersList.add(new NVPair(key.toString(), value.toString()));
			});
		}
		if (authType.equalsIgnoreCase("B")) {
			if (username != null) {
				// For example, user "u" and password "p" give "u:p", which encodes to the header
				// "Basic dTpw".
				String auth = username + ":" + password;
				try {
					String encoding = Base64.getEncoder().encodeToString(auth.getBytes("utf-8"));
					String authHeader = "Basic " + new String(encoding);
					headersList.add(new NVPair("Authorization", authHeader));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in frameHeaders ", e);
				}
			}
		} else if (authType.equalsIgnoreCase("A")) {
			String authHeader = "Bearer " + accessToken;
			headersList.add(new NVPair("Authorization", authHeader));
		}
		return headersList.toArray(new NVPair[headersList.size()]);
	}

	private Response sendDataToThirdPartyService(HttpConnection5 httpClient) {
		EUMLog.log("DEBUG", "Posting Data To Thirdparty Service");
		Response response = null;
		try {

			JSONObject reqObject = new JSONObject();
			NVPair[] headers = frameHeaders();
			EUMLog.log("DEBUG", "obh in queryString " + Util.maskData(queryString));
			// A non-empty queryString must parse as a JSON object and turns on JSON mode, and a
			// parse failure ends up in the last catch. With an empty queryString, the body stays
			// {} and sendAsJson keeps its earlier value.
			if (!queryString.isEmpty()) {
				EUMLog.log("DEBUG", "query String not empty ");
				reqObject = new JSONObject(queryString);
				sendAsJson = Boolean.TRUE;
				// For URLs containing api/v2, the object is wrapped, e.g. {"a":1} becomes
				// {"extra_vars":{"a":1}}, and the method is forced to POST.
				if (url.contains("api/v2")) {
					// For Ansible AWX
					JSONObject extraVarObj = new JSONObject(queryString);
					reqObject = new JSONObject();
					reqObject.put("extra_vars", extraVarObj);
					executionMethod = "P";
				}
			}

			// The normalized URL replaces the field, so later calls start from it.
			url = Util.getURI(url);
			switch (executionMethod) {
				case "G":
					// GET passes an empty string, so queryString is not sent.
					response = httpClient.Get(url, "", headers);
					break;

				case "U":
					if (sendAsJson) {
						response = httpClient.PutXml(url, reqObject.toString(), headers);
					} else {
						response = httpClient.Put(url, frameMultipartParams(), headers);
					}
					break;
				case "A":
					if (sendAsJson) {
						response = httpClient.PatchXml(url, reqObject.toString(), headers);
					} else {
						response = httpClient.Patch(url, frameMultipartParams(), headers);
					}
					break;
				case "D":
					// DELETE always sends the JSON text, which is {} when queryString is empty.
					response = httpClient.Delete(url, reqObject.toString(), headers);
					break;
				default:
					if (sendAsJson) {
						response = httpClient.PostXml(url, reqObject.toString(), headers);
					} else {
						response = httpClient.Post(url, frameMultipartParams(), headers);
					}
					break;
			}

		} catch (SocketTimeoutException e) {
			response = httpClient.getResponse();
			if (response != null) {
				response.setData("SocketTimeoutException".getBytes());
				responseCode = response.getStatusCode();
			}
			return response;
		} catch (ConnectException e) {
			response = httpClient.getResponse();
			return response;
		} catch (UnknownHostException e) {
			response = httpClient.getResponse();
			return response;
		} catch (Exception e) {
			response = httpClient.getResponse();
			return response;
		}
		EUMLog.log("DEBUG", "Posting response from Ansible" + Util.maskData(response.toString()));

		return response;
	}

	private NVPair[] frameMultipartParams() {
		List<NVPair> paramsList = new ArrayList<NVPair>();
		NVPair[] paramsArr = null;
		try {
			if (!queryString.equals("")) {
				// Splits on & and on the first = of each part, without decoding, e.g.
				// "a=1&b&c=x=y" gives (a,1), (b,"") and (c,"x=y"); an empty queryString gives an
				// empty array.
				String[] params = queryString.split("&");
				for (int i = 0; i < params.length; i++) {
					int ind = params[i].indexOf("=");
					String pname = "";
					String pvalue = "";
					if (ind != -1) {
						pname = params[i].substring(0, ind);
						pvalue = params[i].substring(ind + 1, params[i].length());
					} else {
						pname = params[i];
					}
					NVPair nvpair = new NVPair(pname, pvalue);
					paramsList.add(nvpair);
				}
			}
			paramsArr = paramsList.toArray(new NVPair[paramsList.size()]);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while frameMultipartParams", e);
		}
		return paramsArr;
	}

	public Properties triggerTestAlert(Long serviceId, Properties thirdpartyServicesMap) {
		// Marking the call as a test keeps sendData from forwarding the result to the plus server.
		isTestAlert = true;
		setProperties(thirdpartyServicesMap);
		sendData();
		Properties resultProps = new Properties();
		resultProps.put("title", responseTitle);
		resultProps.put("message", responseMessage);
		resultProps.put("response_code", responseCode);
		return resultProps;
	}

	public Properties sendData() {
		Properties props = new Properties();
		HashMap<String, Properties> resMap = new HashMap<>();
		Response response = null;
		if (!hostArray.isEmpty()) {
			logger.log(Level.INFO, "vmHostList to install Agent " + hostArray.toString());
			sendAsJson = Boolean.TRUE;
			// With a device key, the body becomes a JSON object with the host array under
			// "hostname" plus the device key, replacing any configured queryString.
			if (!hostArray.isEmpty() && !deviceKey.isEmpty()) {
				JSONObject tempObj = new JSONObject();
				tempObj.put("hostname", hostArray);
				tempObj.put("SITE24X7DEVICEKEY", deviceKey);
				queryString = tempObj.toString();
			}
			logger.log(Level.INFO, "Executing to install Agent ");
			response = executeAutomation();
			if (response != null) {
				responseCode = response.getStatusCode();
				byte[] wbresponse = response.getData();
				if (wbresponse != null) {
					String responseStr = new String(wbresponse);
					props.put("response", responseStr);
					logger.log(Level.INFO,
							" : Devops :Response: for agent installation" + responseStr + ", responseCode : " + responseCode);
				}
			}
			// The code is reported even without a response, so a new instance reports -1.
			props.put("responseCode", responseCode);
		} else {
			response = executeAutomation();
		}

		if (!hostArray.isEmpty()) {
			props.put("hostsResponse", resMap);
		} else {
			if (response != null) {
				responseCode = response.getStatusCode();
				byte[] wbresponse = response.getData();
				if (wbresponse != null) {
					String responseStr = new String(wbresponse);
					if (!hostArray.isEmpty()) {
						props.put("hostsResponse", resMap);
					}
					props.put("response", responseStr);
					logger.log(Level.INFO, " Devops  :Response: for automation execution" + responseStr + ", responseCode : " + responseCode);
				}
			}
			props.put("responseCode", responseCode);
		}
		if (isPoller) {
			// Only successful (2xx) non-test calls of a poller webhook are forwarded, with
			// retryCount, which is 0 here.
			if (!isTestAlert && (responseCode >= 200 && responseCode < 300)) {
				EUMLog.log("DEBUG", "Posting Data To Plus Server");
				ThirdPartyUtil.postDataToPlusServer(plusServerUrl, createPlusServerParams(), retryCount);
			}
		}

		return props;
	}

	public Response executeAutomation() {
		HttpConnection5 conn = null;
		Response response = null;
		try {
			conn = new HttpConnection5(url);
			Properties urlProp = new Properties();
			urlProp.put("ignoreTrust", true);
			urlProp.put("restrictPrivateIp", false);
			// timeout is held in seconds, so the default 30 becomes 30000.
			conn.setTimeout(timeout * 1000);
			conn.setSocketTimeout(120);
			conn.setDCTimeout(130000);
			conn.setContext("default");

			response = sendDataToThirdPartyService(conn);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in executeAutomation ", e);
		} finally {
			if (conn != null) {
				// The connection is shut down in finally, whether the send succeeded or not;
				// failures are logged and give a null response.
				conn.shutdown("default");
			}
		}
		return response;
	}

	private NVPair[] createPlusServerParams() {

		NVPair[] paramsArr = null;
		try {
			JSONObject postJson = new JSONObject();
			// plus_server_apikey and is_test_alert are read with strict getters, so a missing key
			// throws, is logged and makes this method return null, which is then passed on as the
			// params.
			postJson.put("plus_server_apikey", thirdpartyJsonObj.getString("plus_server_apikey"));
			postJson.put("is_test_alert", thirdpartyJsonObj.getBoolean("is_test_alert"));
			if(thirdpartyJsonObj.has("is_test_alert") && thirdpartyJsonObj.getBoolean("is_test_alert")) {
				postJson.put("log_message", "Zylker is Down");
			}
			postJson.put("automationPollerResponse", true);
			postJson.put("action_name", thirdpartyJsonObj.opt("action_name"));
			postJson.put("action_url", thirdpartyJsonObj.opt("action_url"));
			postJson.put("queryString", thirdpartyJsonObj.opt("queryString"));
			postJson.put("action_id", thirdpartyJsonObj.opt("action_id"));
			postJson.put("status", thirdpartyJsonObj.opt("status"));
			postJson.put("Reason", thirdpartyJsonObj.opt("Reason"));
			// status becomes 1 for a 2xx code and otherwise keeps its current value, 0 on a new
			// instance; it and Reason replace the values put just above.
			if (responseCode >= 200 && responseCode < 300)
				status = 1;
			postJson.put("status", status);
			postJson.put("Reason", thirdpartyJsonObj.opt("Reason"));
			postJson.put("destination_hostname", thirdpartyJsonObj.opt("destination_hostname"));
			postJson.put("action_type", 63L);
			// A configured log_message overrides the fixed test-alert text set above.
			if(thirdpartyJsonObj.has("log_message")) {
				postJson.put("log_message", thirdpartyJsonObj.getString("log_message"));
			}
			
			postJson.toString();
			// The whole JSON object travels as a single form pair named THIRDPARTY_DETAILS.
			NVPair nvpair = new NVPair("THIRDPARTY_DETAILS", postJson.toString());
			paramsArr = new NVPair[] {nvpair};
		} catch (Exception e) {
			EUMLog.log("DEBUG", "Exception in createPlusServerParams: " + e);
		}
		return paramsArr;
	}

}
