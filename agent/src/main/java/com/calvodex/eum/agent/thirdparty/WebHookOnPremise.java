/*
 * Sends one custom webhook call described by a JSON configuration, then reports a successful call
 * to the plus server. setProperties must run first, because every later step reads the stored JSON
 * and the option fields it fills. sendNotification calls sendData, which builds headers, sends
 * through CustomHttpClient and records the status and body. It can also replace the ticket ID with
 * a value extracted from that body by JSONPath or XPath. Only a 2xx status on a non-test alert
 * triggers postDataToPlusServer, with a single THIRDPARTY_DETAILS parameter built from the stored
 * JSON. State moves between these steps only through instance fields, so each instance carries one
 * notification.
 */
package com.calvodex.eum.agent.thirdparty;

import com.adventnet.iam.security.SecurityUtil;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class WebHookOnPremise {

    private String plusServerUrl = null;
    /**
     * Stays 0 in this class, so every plus server report starts with the full retry budget.
     */
    private int retryCount = 0;
    private JSONObject tptJson = null;

    private boolean sendAsJson = false;
    private String queryString = "";
    private String username = "";
    private String password = "";
    private String headerNames = "";
    private String headerValues = "";
    /**
     * "B" makes frameHeaders add a Basic Authorization header when a username is set.
     */
    private String authType = "B";
    private String userAgent = "Site24x7";
    /**
     * Remains -1 when sendData returns early or fails, and -1 is outside 2xx, so no plus server
     * report follows.
     */
    private int responseCode = -1;
    private boolean isTestAlert = false;
    /**
     * Taken from ticket_id, then overwritten when response parsing finds a value.
     */
    private String ticketId = null;
    private String url = "";
    private String method = "P";
    private boolean parseResponse = false;
    private String response = "";
    private String operationType = "createRequest";
    /**
     * Passed to CustomHttpClient as the connection timeout; the socket timeout is fixed separately
     * in sendData.
     */
    private int timeout = 30;

    /*
     * to set up properties related to the onpremise
     */
    public void setProperties(JSONObject jsonObj) {
        try {
            tptJson = jsonObj;

            // The two-argument optString keeps the field's current value as the default when a key
            // is missing. header_names, header_values and ticket_id use the one-argument form,
            // which yields an empty string instead.
            plusServerUrl = jsonObj.optString("plus_server", plusServerUrl);
            sendAsJson = tptJson.optBoolean("send_as_json", sendAsJson);
            queryString = tptJson.optString("query_string", queryString);
            headerNames = tptJson.optString("header_names");
            headerValues = tptJson.optString("header_values");
            authType = tptJson.optString("auth_method", authType);
            userAgent = tptJson.optString("user_agent", userAgent);
            url = tptJson.optString("url", url);
            method = tptJson.optString("method", method);
            username = tptJson.optString("username", username);
            password = tptJson.optString("password", password);
            ticketId = tptJson.optString("ticket_id");
            isTestAlert = tptJson.optBoolean("is_test_alert", isTestAlert);
            parseResponse = tptJson.optBoolean("parse_response", parseResponse);
            operationType = tptJson.optString("operation_type", operationType);
            timeout = tptJson.optInt("timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendNotification() {
        try {
            sendData();

            // A test alert is never reported to the plus server, even when the webhook itself
            // succeeds.
            if (!isTestAlert && responseCode >= 200 && responseCode < 300) {
                ThirdPartyUtil.postDataToPlusServer(plusServerUrl, createPlusServerParams(), retryCount);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in WebHookOnpremise:sendNotification: ");
        }
    }

    /*
     * calls the custom apihttpclient to send data
     */
    private void sendData() {
        try {
            // An empty URL ends the call before any request, leaving responseCode at -1.
            if (this.url.isEmpty()) {
                EUMLog.log("DEBUG", "Request URL is empty so returning : ");
                return;
            }
            EUMLog.log("DEBUG", "sendData URL :" + this.url + " method: " + this.method + " parseResponseeee: " + parseResponse);

            Map<String, String> headers = frameHeaders();
            CustomHttpClient httpClient = new CustomHttpClient(this.url, sendAsJson, queryString, headers);
            httpClient.setConnectionTimeOut(this.timeout);
            httpClient.setSOTimeOut(60);
            httpClient.sendData(this.method);
            this.responseCode = httpClient.getResponseCode();
            EUMLog.log("DEBUG", "sendData responseCode :" + this.responseCode);
            this.response = httpClient.getResponse();
            httpClient.shutdown();

            // The response body is only logged for statuses strictly above 300.
            if (this.responseCode > 300) {
                EUMLog.log("DEBUG", "sendData response :" + this.response);
            }

            if (parseResponse) {
                processResponse();
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in WebHookOnpremise:sendData: ");
            e.printStackTrace();
        }
    }

    private void processResponse() {
        try {
            // Parsing only happens for 2xx responses; the path expression defaults to empty and
            // the format to "J". Any format other than "J" is treated as XML.
            if (this.responseCode >= 200 && this.responseCode < 300) {
                String pathExprn = "";
                String responseFormat = "J";

                if (tptJson.has("path_expression")) {
                    pathExprn = (String) tptJson.get("path_expression");
                }

                if (tptJson.has("response_format")) {
                    responseFormat = (String) tptJson.get("response_format");
                }

                Object parsedObj = null;
                if ("J".equalsIgnoreCase(responseFormat)) {

                    // For example, a body {"id":42} with path $.id yields 42, and ticketId becomes
                    // "42".
                    parsedObj = (JsonPath.read(this.response, pathExprn, new Predicate[0]));

                } else {
                    DocumentBuilder builder = SecurityUtil.getDocumentBuilder();

                    // The response text is turned into bytes with the platform default charset
                    // before XML parsing.
                    ByteArrayInputStream stream = new ByteArrayInputStream(this.response.getBytes());
                    Document xmlDocument = builder.parse(stream);

                    XPath xPath = XPathFactory.newInstance().newXPath();

                    // Evaluating to STRING returns an empty string rather than null when nothing
                    // matches, so a miss still replaces ticketId with "".
                    parsedObj = xPath.compile(pathExprn).evaluate(xmlDocument, XPathConstants.STRING);

                }
                if (parsedObj != null) {
                    ticketId = parsedObj.toString();
                    EUMLog.log("DEBUG", "Value after parsing the path : " + ticketId);
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in processResponse : ");
            e.printStackTrace();
        }
    }

    /*
     * frames the request headers
     */
    private Map frameHeaders() {
        // Names and values are split on the literal "_sep_" and paired by position. For example,
        // "A_sep_B" with "1" gives only A: 1, because a name without a matching value is dropped.
        Map<String, String> headers = new HashMap<String, String>();

        if (headerNames != null && !headerNames.isEmpty() && headerValues != null) {
            String headertokens[] = headerNames.split("_sep_");
            String valuetokens[] = headerValues.split("_sep_");

            for (int i = 0; i < headertokens.length; i++) {
                String headername = headertokens[i];

                if (i < valuetokens.length) {
                    String headervalue = valuetokens[i];
                    headers.put(headername, headervalue);
                }
            }
        }
        // Set after the custom headers, so it replaces any User-Agent supplied through
        // header_names.
        headers.put("User-Agent", userAgent);

        // adding authorization header if authtype is basic and username is not null
        if (authType.equalsIgnoreCase("B") && username != null && username.length() > 0) {
            String auth = username + ":" + password;
            try {
                // For example, user "u" and password "p" encode "u:p" as "dTpw", giving the header
                // "Basic dTpw"; it replaces any custom Authorization header.
                String encoding = Base64.getEncoder().encodeToString(auth.getBytes("utf-8"));
                String authHeader = "Basic " + new String(encoding);

                headers.put("Authorization", authHeader);
            } catch (UnsupportedEncodingException e) {    //utf-8
                EUMLog.log("DEBUG", "Exception in set authorization : ");
                e.printStackTrace();
            }
        }
        return headers;
    }

    /*
     * used to frame the post params to send to plusserve
     */
    private NVPair[] createPlusServerParams() {
        // Every get or getX call below throws when its key is missing, and the catch then returns
        // null instead of a parameter array. Only alert_type, which defaults to 0, and prefix,
        // which defaults to empty, are optional.
        String params = "";
        NVPair[] paramsArr = null;
        try {
            // creating param for post plusserver
            JSONObject postJson = new JSONObject();
            postJson.put("plus_server_apikey", tptJson.getString("plus_server_apikey"));
            postJson.put("monitor_id", tptJson.getLong("monitor_id"));
            postJson.put("status", tptJson.getInt("status"));
            postJson.put("downtime", tptJson.getLong("downtime"));
            postJson.put("prev_downtime", tptJson.getLong("prev_downtime"));
            // The payload's serviceType is forwarded under the key service_type.
            postJson.put("service_type", tptJson.getInt("serviceType"));
            postJson.put("request_type", tptJson.get("request_type").toString());
            postJson.put("ticket_id", ticketId);
            postJson.put("service_id", tptJson.getLong("service_id"));
            postJson.put("is_test_alert", tptJson.getBoolean("is_test_alert"));
            postJson.put("manage_tickets", tptJson.getBoolean("manage_tickets"));
            postJson.put("alert_type", tptJson.optInt("alert_type"));
            postJson.put("prefix", tptJson.optString("prefix"));
            if (tptJson.has("service_id")) {
                postJson.put("service_id", tptJson.getLong("service_id"));
            }
            if (tptJson.has("log_message")) {
                postJson.put("log_message", tptJson.getString("log_message"));
            }
            ThirdPartyUtil.setEventProps(tptJson, postJson);
            params = "THIRDPARTY_DETAILS" + "=" + postJson.toString();
            // The whole report travels as one form parameter whose value is the JSON text.
            NVPair nvpair = new NVPair("THIRDPARTY_DETAILS", postJson.toString());
            paramsArr = new NVPair[]{nvpair};
        } catch (JSONException e) {
            EUMLog.log("DEBUG", "Exception in WebHookOnpremise:createPlusServerParams: ");
            e.printStackTrace();
        }
        return paramsArr;
    }

    private static Hashtable getUtilMap(JSONObject jsconf) {
        // Each value is URL-decoded using the platform default encoding. A CHILD_IDS value is then
        // re-parsed into a JSONObject, which replaces the decoded string. A non-string value
        // throws in getString and that key is skipped. A CHILD_IDS value that is not valid JSON
        // leaves the decoded string in the map, because it was stored before parsing.
        Iterator piter = jsconf.keys();
        Hashtable map = new Hashtable();
        while (piter.hasNext()) {
            try {
                String key = (String) piter.next();
                String value = URLDecoder.decode(jsconf.getString(key));
                map.put(key, value);
                if (key.equalsIgnoreCase("CHILD_IDS")) {
                    JSONObject json = new JSONObject(value);
                    map.put(key, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
