/*
 * Sends help-desk requests to an on-premise SDP server and reports each outcome to the plus
 * server. setProperties must run first: it builds the API base URL from the input JSON, fetches
 * the server build number and may switch older SDP_MSP_ID builds to the older create endpoint.
 * createRequest, addNotes, closeRequest and getRequestDetails each build a JSON body and send it
 * through postDatatoSDP. postDatatoSDP unwraps either the v3 or the older "operation" response
 * format into one JSONObject, which is then forwarded through createPlusServerPostParams and
 * ThirdPartyUtil.postDataToPlusServer. The useV3Api flag chosen at setup decides how parameters
 * are framed, where the technician key travels and which endpoint is used.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPOnPremise implements Ticketing {
	
	/**
	 * Fixed requester name sent on every created request, as a nested name object in v3 and as a
	 * plain string in the older API.
	 */
	private String requester = "Site24x7";
	/**
	 * Base endpoint, either "<url>/api/v3" or "<url>/sdpapi/request" after setProperties; every
	 * call appends its own path to it.
	 */
	private String sdpUrl = "";
	private String technicianKey = "";
	private String plusServerUrl = "";
	/**
	 * The whole input JSON from setProperties, read later for account, template, asset and the
	 * plus-server report fields, so the request methods need setProperties to have run.
	 */
	private JSONObject postJson = null;
	/**
	 * Passed to postDataToPlusServer on every report; nothing in this class changes it from 0.
	 */
	private int retryCount = 0;
	private int serviceType = ThirdPartyUtil.SDP_ONPREMISE_ID;
	/**
	 * Stays -1 until setProperties fetches it, and stays -1 when the lookup fails, which every
	 * version check below treats as an older build.
	 */
	private long buildNumber = -1;
	/**
	 * True selects header authentication and /requests paths; false selects form parameters that
	 * carry TECHNICIAN_KEY and OPERATION_NAME.
	 */
	private boolean  useV3Api	 = true;
	

	@Override
	public void setProperties(JSONObject jsonObj) {
		try {
			String url = jsonObj.optString("url", "");
			// Appends api/v3 without doubling the slash: both "x/" and "x" become "x/api/v3".
			sdpUrl = (url.charAt(url.length()-1) == '/' )? (url + "api/v3") : (url + "/api/v3");
			// auth_token, plus_server, serviceType and request_type are required; a missing one
			// throws JSONException, which keeps the fields assigned so far and skips the build
			// lookup.
			technicianKey = jsonObj.get("auth_token").toString();
			plusServerUrl = jsonObj.get("plus_server").toString();
			serviceType = jsonObj.getInt("serviceType");
			String requestType = jsonObj.get("request_type").toString();
			postJson = jsonObj;
			// Must come after the sdpUrl assignment, because getBuildNumber calls sdpUrl +
			// "/app_resources/build_info", and it runs while useV3Api is still true, so the key
			// goes in the header.
			buildNumber = getBuildNumber();
			// Builds of service type 13 below 10600 create requests through the older sdpapi endpoint
			if(serviceType == ThirdPartyUtil.SDP_MSP_ID && buildNumber < 10600 && requestType.equals("createRequest")) {
				// Replaces the v3 base, so every later call on this instance uses this base.
				sdpUrl = (url.charAt(url.length()-1) == '/' )? (url + "sdpapi/request") : (url + "/sdpapi/request");
				useV3Api = false;
			}
			EUMLog.log("DEBUG", "SDP installed version: " + buildNumber);
		} catch (JSONException e) {
			EUMLog.log("Exception in setProperties in SDP OnPremise: ");
			e.printStackTrace();
		}
	}

	@Override
	public void createRequest(String subject,String description) {
		try {
			if(useV3Api) {
				// v3 body is {"request":{"requester":{"name":...},"subject","description"}} plus
				// optional account and template objects, sent as one input_data form field.
				JSONObject reqestObj = new JSONObject();
				JSONObject reqObj = new JSONObject();
				reqObj.put("name", requester);
				reqestObj.put("requester", (reqObj));
				reqestObj.put("subject", subject);
				reqestObj.put("description", description);

				if(serviceType == ThirdPartyUtil.SDP_MSP_ID && postJson.has("tkt_account")) {
					JSONObject accObj = new JSONObject();
					accObj.put("name", postJson.get("tkt_account").toString());
					reqestObj.put("account", accObj);
				}

				if(postJson.has("template_name")) {
					JSONObject templateObj = new JSONObject();
					// The has check runs first, so the "Default Request" fallback applies only
					// when template_name is present with a JSON null value.
					templateObj.put("name", postJson.optString("template_name", "Default Request"));
					reqestObj.put("template", templateObj);
				}

				JSONObject paramObj = new JSONObject();
				paramObj.put("request", reqestObj);

				NVPair[] param = frameParam(paramObj);
				EUMLog.log("DEBUG","SDP OnPremise parammmmmm:- " + param);
				// POST to <base>/requests; a null result, from an empty body or an exception
				// inside postDatatoSDP, skips the report.
				JSONObject resultObj = postDatatoSDP(sdpUrl + "/requests", param,"POST");
				EUMLog.log("DEBUG","SDP OnPremise resultObj:- " + resultObj);
				if(resultObj != null && resultObj.has("request")) {
					JSONObject detailsObj = resultObj.getJSONObject("request");
					// The id is read under the service-specific key from ThirdPartyUtil.getKey and
					// must be a string holding a number; any other type or text throws and is
					// logged by the catch below.
					Long ticketid = Long.parseLong((String) detailsObj.get(ThirdPartyUtil.getKey("id", serviceType)));
					EUMLog.log("DEBUG","Request created successfully in SDP OnPremise: " + ticketid);

					// Key "request" makes the report carry the request sub-object rather than the
					// whole response.
					NVPair[] paramsArr = createPlusServerPostParams(postJson,ticketid, resultObj,"request");
					ThirdPartyUtil.postDataToPlusServer(plusServerUrl, paramsArr, retryCount);
				}
			} else {
				EUMLog.log("DEBUG","Create Request via V1 API  as build version is less 10600: " );
				// Older format: flat fields with a plain requester string, which frameParam wraps
				// into operation.details with ADD_REQUEST.
				JSONObject reqestObj = new JSONObject();
				reqestObj.put("requester", requester);
				reqestObj.put("subject", subject);
				reqestObj.put("description", description);
				if(postJson.has("tkt_asset")){
					reqestObj.put("asset", postJson.get("tkt_asset").toString());
				}
				if(postJson.has("tkt_account")){
					reqestObj.put("account", postJson.get("tkt_account").toString());
				}

				NVPair[] param = frameParam("ADD_REQUEST", reqestObj);
				EUMLog.log("DEBUG","SDP OnPremise param:- " + param);
				// Posted to the base itself, which already ends in sdpapi/request.
				JSONObject resultObj = postDatatoSDP(sdpUrl, param,"POST");
				EUMLog.log("DEBUG","SDP OnPremise resultObj:- " + resultObj);
				if(resultObj!=null && resultObj.has("Details")) {
					JSONObject detailsObj = resultObj.getJSONObject("Details");
					Long ticketid = Long.parseLong((String) detailsObj.get(ThirdPartyUtil.getKey("WORKORDERID", serviceType)));
					EUMLog.log("DEBUG","Request created successfully in SDP OnPremise: " + ticketid);
					// With an empty key, unless the response has an empty-named member, the whole
					// response is reported as ticket_info.
					NVPair[] paramsArr = createPlusServerPostParams(postJson,ticketid, resultObj,"");
					ThirdPartyUtil.postDataToPlusServer(plusServerUrl, paramsArr, retryCount);
				}
			}
		} catch (Exception e) {
			EUMLog.log("Exception in createRequest in SDP OnPremise: ");
			e.printStackTrace();
		}
	}

	@Override
	public void addNotes(Long requestId, String notes, boolean isUpNotes) {
		try {
			// The condition reads (SDP_ONPREMISE_ID and build < 11138) or (SDP_MSP_ID and build <
			// 10600); for example an on-premise build 11000, or an unknown build of -1, takes the
			// older names.
			String authKey = "TECHNICIAN_KEY";
			String noteKey = "note";
			// Older builds expect the AUTHTOKEN header and the request_note key
			if(serviceType == ThirdPartyUtil.SDP_ONPREMISE_ID && buildNumber < 11138 || serviceType == ThirdPartyUtil.SDP_MSP_ID && buildNumber < 10600){
				authKey = "AUTHTOKEN";
				noteKey = "request_note";
			}

			String url = sdpUrl + "/requests/" + requestId + "/notes";

			JSONObject inputObj = new JSONObject();
			inputObj.put("description", notes);
			inputObj.put("show_to_requester", true);
			inputObj.put("mark_first_response", false);
			inputObj.put("add_to_linked_requests", true);

			JSONObject noteObj = new JSONObject();
			noteObj.put(noteKey, inputObj);

			// The body is {"note":{...}} or {"request_note":{...}}, sent as the single input_data
			// field.
			NVPair[] param = frameParam(noteObj);
			JSONObject respObj = postDatatoSDP(url, param,"POST", authKey);
			EUMLog.log("DEBUG","SDP OnPremise resultObj for addNotes :- " + respObj);
			// An error_code member marks a failed call, which is only logged.
			if(respObj.has("error_code")){
				String message = respObj.get("message").toString();
				EUMLog.log("Error occured in SDPOD while adding notes: "+message);
			}else if(!isUpNotes){
				NVPair[] paramsArr = createPlusServerPostParams(postJson,requestId, respObj, "note");
				ThirdPartyUtil.postDataToPlusServer(plusServerUrl, paramsArr, retryCount);
			}
		} catch (Exception e) {
			EUMLog.log("Exception in addNote in SDP OD: ");
			e.printStackTrace();
		}
	}

	@Override
	public void closeRequest(Long requestId, String comment) {
		try {
			// Turns false only when the response carries error_code, and back to true if the
			// closure-rule retry succeeds.
			boolean closeReqSuccess = Boolean.TRUE;
			JSONObject respObj = new JSONObject();
			String url = sdpUrl + "/requests/" + requestId + "/close";
			String method = "PUT";

			JSONObject inputObj = new JSONObject();
			JSONObject requestObj = new JSONObject();
			JSONObject closeObj = new JSONObject();

			// Body is {"request":{"closure_info":{requester_ack_resolution, closure_comments,
			// closure_code:{name:"success"}}}}, sent by PUT to /requests/<id>/close.
			closeObj.put("requester_ack_resolution", true);
			closeObj.put("closure_comments", comment);
			JSONObject closeCodeObj = new JSONObject();
			closeCodeObj.put("name", "success");
			closeObj.put("closure_code", closeCodeObj);

			requestObj.put("closure_info", closeObj);
			inputObj.put("request", requestObj);

			NVPair[] param = frameParam(inputObj);
			EUMLog.log("DEBUG", "closeRequest in SDP OnPremise: param :"+param);
			respObj = postDatatoSDP(url, param,method);
			EUMLog.log("DEBUG", "closeRequest in SDP OnPremise: respObj :"+respObj);
			if(respObj != null && respObj.has("error_code")){
				String message = respObj.get("message").toString();
				closeReqSuccess = Boolean.FALSE;
				EUMLog.log("Error occured in SDP while closing request: "+ message);
				// A closure-rule failure lists the blocking fields in related_fields; their
				// current values come from getRequestDetails, which also reports the fetched
				// request to the plus server.
				if (message.contains("Closure rule violation")) {
					JSONArray fieldsArr = respObj.getJSONArray("related_fields");
					JSONObject reqObject = getRequestDetails(requestId);
					if (reqObject != null && !reqObject.has("error_code")) {

						int len = fieldsArr.length();
						for(int i = 0; i < len; i++) {
							// Field names are upper-cased and set at the top level of inputObj,
							// next to "request"; for example related field "status" is read as
							// STATUS, and a missing member throws and ends the close in the outer
							// catch.
							String fieldName = fieldsArr.get(i).toString().toUpperCase();
							String fieldValue = reqObject.get(fieldName).toString();
							inputObj.put(fieldName, fieldValue);
						}
						NVPair[] closeParam = frameParam(inputObj);
						// The retry goes out as POST, and a response without error_code marks the
						// close successful.
						respObj = postDatatoSDP(url, closeParam,"POST");
						if (!respObj.has("error_code")) {
							closeReqSuccess = Boolean.TRUE;
						}
					}
				}

			}
			if (closeReqSuccess){
				// Reports with key response_status, using the last response, which is the retry's
				// when one was made.
				NVPair[] paramsArr = createPlusServerPostParams(postJson,requestId, respObj, "response_status");
				ThirdPartyUtil.postDataToPlusServer(plusServerUrl, paramsArr, retryCount);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","Exception in closeRequest in SDP OD: ");
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getRequestDetails(Long requestId) {
		JSONObject detailsObj = null;
		JSONObject resultObj = null;
		try {
			// v3 sends a plain GET to /requests/<id> with the key in the header.
			if (useV3Api) {
				String url = this.sdpUrl +"/requests/" + requestId;
				resultObj =  postDatatoSDP(url, null,"GET");
			} else {
				// Older API uses the GET_REQUEST operation with no INPUT_DATA, sent as form fields
				// to <base>/<id>.
				NVPair[] param = frameParam("GET_REQUEST", null);
				String url = this.sdpUrl +"/"+ requestId;
				String method = "POST";
				// For SDP_MSP_ID the call becomes a GET whose query string repeats the URL-encoded
				// key, operation and format; the form fields are still passed along.
				if(serviceType== ThirdPartyUtil.SDP_MSP_ID){
					method = "GET";
					url += "?TECHNICIAN_KEY=" + URLEncoder.encode(technicianKey, "UTF-8") + "&OPERATION_NAME=GET_REQUEST&format=json";
				}
				resultObj =  postDatatoSDP(url, param,method);
			}

			// The raw response is returned even when it carries error_code, but only an error-free
			// one is reported; null comes back on an exception or an empty body.
			detailsObj = resultObj;
			if(resultObj!= null && !resultObj.has("error_code")){
				NVPair[] paramsArr = createPlusServerPostParams(postJson,requestId, resultObj, "request");
				ThirdPartyUtil.postDataToPlusServer(plusServerUrl, paramsArr, retryCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG","Exception in getRequestDetails in SDP OnPremise: ");
		}
		return detailsObj;
	}

	/**
	 * Reads result.build_number from <base>/app_resources/build_info; an absent field yields the
	 * "-1" default, and any failure or non-numeric value returns -1.
	 */
	public long getBuildNumber() {
		long buildNumber = -1;
		try {
			String url = this.sdpUrl + "/app_resources/build_info";
			EUMLog.log("DEBUG","SDP url : "+url);
			JSONObject respObj = postDatatoSDP(url, null,"GET");
			if (respObj != null && respObj.has("result")) {
				JSONObject resultObj = respObj.getJSONObject("result");
				buildNumber = Long.parseLong(resultObj.optString("build_number", "-1"));
				EUMLog.log("DEBUG", "SDP Installed version : "+buildNumber);
			}
		} catch(Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG","Exception in getRequestDetails in SDP OnPremise: ");
		}

		return buildNumber;
	}

	/**
	 * Builds the single THIRDPARTY_DETAILS form field from the required input fields
	 * plus_server_apikey, request_type, monitor_id, status, downtime, prev_downtime and
	 * serviceType, together with the ticket id; a missing one throws JSONException and the method
	 * returns null.
	 */
	private NVPair[] createPlusServerPostParams(JSONObject jsonObj,Long ticketId,JSONObject resultObj,String key){
		String params = null;
		NVPair[] paramsArr = null;
		try{
			JSONObject postJson = new JSONObject();
			postJson.put("plus_server_apikey", jsonObj.get("plus_server_apikey").toString());
			postJson.put("request_type", jsonObj.get("request_type").toString());
			postJson.put("monitor_id", jsonObj.getLong("monitor_id"));
			postJson.put("status", jsonObj.getInt("status"));
			postJson.put("downtime", jsonObj.getLong("downtime"));
			postJson.put("prev_downtime", jsonObj.getLong("prev_downtime"));
			postJson.put("service_type", jsonObj.getInt("serviceType"));
			postJson.put("ticket_id", ticketId);
			postJson.put("manage_tickets", true);
			postJson.put("alert_type", jsonObj.optInt("alert_type"));
			postJson.put("prefix", jsonObj.optString("prefix"));
			if(jsonObj.has("tkt_logmessage")){
				postJson.put("log_message", jsonObj.get("tkt_logmessage").toString());
			}
			if(jsonObj.has("manual_close")){
				postJson.put("manual_close", jsonObj.getBoolean("manual_close"));
			}

			// key picks what goes into ticket_info: a member object as it is, the first object of
			// a member array, or the whole response when the member is absent; a member of any
			// other type leaves an empty object.
			if(resultObj.has(key)){
				JSONObject finalResultObj = new JSONObject();
				if(resultObj.get(key) instanceof JSONObject ) {
					finalResultObj = resultObj.getJSONObject(key);
				} else if(resultObj.get(key) instanceof JSONArray) {
					finalResultObj = ((JSONArray)resultObj.get(key)).getJSONObject(0);
				}
				String[] removeKeys = {"description", "short_description", "messages"};
				ThirdPartyUtil.removeKeys(removeKeys, finalResultObj, serviceType);

				postJson.put("ticket_info",finalResultObj.toString());
			}else
				postJson.put("ticket_info",resultObj.toString());

			postJson.put("ticket_details", ticketId.toString());
			// The NVPair takes the string now, so removing the key below changes only the log
			// line, not what is sent.
			NVPair nvpair = new NVPair("THIRDPARTY_DETAILS", postJson.toString());
			paramsArr = new NVPair[] {nvpair};
			// The API key is kept out of the log output
			postJson.remove("plus_server_apikey");
			params = "THIRDPARTY_DETAILS" +"="+ postJson.toString();
			EUMLog.log("DEBUG","createPlusServerPostParams: " + params);
		} catch (JSONException e){
			EUMLog.log("DEBUG","Exception in createPlusServerPostParams in SDP OnPremise: ");
			e.printStackTrace();
		}
		return paramsArr;
	}

	/**
	 * Older-API form fields are TECHNICIAN_KEY, OPERATION_NAME, format=json and, for non-null
	 * input, INPUT_DATA as {"operation":{"details":input}}; after an exception the fields added so
	 * far are still returned.
	 */
	private NVPair[] frameParam(String operationName,
			JSONObject inputData) {
		StringBuffer param = new StringBuffer();
		List<NVPair> paramList = new ArrayList<>();
		try {
			paramList.add(new NVPair("TECHNICIAN_KEY", technicianKey));
			paramList.add(new NVPair("OPERATION_NAME", operationName));
			paramList.add(new NVPair("format", "json"));

			if(inputData != null) {
				JSONObject operationObj = new JSONObject();
				JSONObject detailsObj = new JSONObject();
				detailsObj.put("details", inputData);
				operationObj.put("operation", detailsObj);
				paramList.add(new NVPair("INPUT_DATA", operationObj.toString()));
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","Exception in frameParam in SDP OnPremise: ");
			e.printStackTrace();
		}
		NVPair[] paramsArr = paramList.toArray(new NVPair[paramList.size()]);
		return paramsArr;
	}

	/**
	 * v3 form data is one input_data pair holding the JSON text; null input gives a null array,
	 * which is also what the GET calls pass.
	 */
	private NVPair[] frameParam(JSONObject inputData ) {
		StringBuffer param = new StringBuffer();
		NVPair[] paramArr = null;
		try {
			if(inputData != null){
				param.append("input_data"+"=");
				param.append(inputData);
				NVPair nvpair = new NVPair("input_data", inputData.toString());
				paramArr = new NVPair[] {nvpair};
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","Exception in frameParam in SDP OnPremise: ");
			e.printStackTrace();
		}
		return paramArr;
	}

	/**
	 * Defaults the auth header name to TECHNICIAN_KEY; only addNotes chooses another name.
	 */
	public JSONObject postDatatoSDP(String thirdpartyUrl,NVPair[] paramsArr, String method){
		return postDatatoSDP(thirdpartyUrl, paramsArr, method, "TECHNICIAN_KEY");
	}

	public JSONObject postDatatoSDP(String thirdpartyUrl,NVPair[] paramsArr, String method, String authKey){
		HttpURLConnection httpCon=null;
		JSONObject responseObj = null;
		InputStream inputStreamObj=null;
		String responseStr = null;
		try {
			Properties reqProps = new Properties();
			// Header auth is used only in v3 mode; older calls carry the key in their form fields
			// or query string.
			if (useV3Api)
				reqProps.put(authKey, technicianKey);
			EUMLog.log("DEBUG","reqProps SDP OnPremise: "+ reqProps.keySet());
			Response response=ThirdPartyUtil.postDatatoThirdPartyService(thirdpartyUrl, paramsArr,reqProps,method,false);

			int responseCode=-1;
			if(response!=null){
				responseCode=response.getStatusCode();
				EUMLog.log("DEBUG"," : postDatatoSDP  :ResponseCode:"+responseCode);
				byte[] wbresponse = response.getData();
				if(wbresponse!=null){
					// Decodes with the platform default charset.
					responseStr = new String(wbresponse);
					EUMLog.log("DEBUG"," postDatatoSDP  :Response is not null, responseCode : "+responseCode);
				}
			}

			if(responseStr != null) {
				JSONObject respJsonObj = new JSONObject(responseStr);
				// An "operation" wrapper marks the older response format.
				if(respJsonObj.has("operation")) {
					JSONObject operationObj = respJsonObj.getJSONObject("operation");
					// On a non-200 code the inner result is returned as it is; a missing result
					// throws and leaves null.
					if (responseCode != 200) {
						responseObj = operationObj.getJSONObject("result");
					} else {
						JSONObject resultObj = operationObj.getJSONObject("result");
						if(resultObj.has("error_code")){
							return resultObj;
						} else {
							responseObj = new JSONObject();
							// On 200 without error_code, the service-specific details member is
							// copied under the fixed key "Details", which createRequest reads;
							// otherwise the result object is returned.
							if (operationObj.has(ThirdPartyUtil.getKey("Details",serviceType)))
								responseObj.put("Details", operationObj.get(ThirdPartyUtil.getKey("Details",serviceType)));
							else {
								responseObj = resultObj;
							}
						}
					}
				} else {
					// v3 responses come back whole, minus the service-specific description member.
					respJsonObj.remove(ThirdPartyUtil.getKey("description",serviceType));
					responseObj = respJsonObj;
				}
			}
		} catch (Exception e) {
			// Parse errors, such as a non-JSON body, are logged and leave null.
			EUMLog.log("DEBUG","Exception in postDatatoSDP: "+ Util.getStackTrace(e));
		} finally {
			try {
				if(inputStreamObj!=null)
					inputStreamObj.close();
				if(httpCon!=null){
					httpCon.disconnect();
				}
			} catch (IOException e) {
				EUMLog.log("DEBUG","Exception in closing httpconnection postDatatoSDP: "+ Util.getStackTrace(e));
			}
		}
		return responseObj;
	}

	/**
	 * Reads a whole stream as UTF-8, returning null for a null stream or on IOException.
	 */
	public String getResponseAsString(InputStream inputStream){
		try{
			if(inputStream==null)
				return null;
			StringWriter writer = new StringWriter();
			IOUtils.copy(inputStream, writer, "UTF-8");
			return writer.toString();
		} catch (IOException e) {
			EUMLog.log("DEBUG"," :Exception in getResponseAsString :"+ Util.getStackTrace(e));
		}
		return null;
	}


}
