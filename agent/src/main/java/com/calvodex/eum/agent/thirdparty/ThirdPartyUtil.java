/*
 * Shared HTTP helpers and constants for the third-party integrations. postDatatoThirdPartyService
 * builds an HttpConnection5 with fixed timeouts, optional proxy settings from ServerAgentConstants
 * and header pairs, then hands the verb choice to sendData and always shuts the connection
 * afterwards. postDataToPlusServer sits on top of it and re-posts a failing result a bounded
 * number of times. A separate HttpURLConnection sender, a query-string splitter, key-name helpers
 * that lower-case keys for the MSP type, and a copier of event identifiers between JSON objects
 * complete the class. Failures are logged and surface to callers only as null results.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ThirdPartyUtil {

    /**
     * The retry budget is measured against the retryCount argument, so a first call passing 0
     * allows at most two retries, three attempts in all.
     */
    private static final int RETRY_LIMIT = 2;

    /**
     * Service type IDs that callers compare with the serviceType field of the payload JSON.
     */
    public static final int SDP_ONPREMISE_ID = 7;
    public static final int SDP_MSP_ID = 13;
    public static final int CUSTOM_WEBHOOK_ID = 8;
    public static final int ANSIBLE_ID=32;

    /**
     * Retries by recursing with retryCount plus one. For example, starting at 0 with statuses 500,
     * 500, 500, calls run at counts 0, 1 and 2, and at 2 the check 2 < 2 fails, so it stops. A
     * null response, or a status of 400 or below, is never retried.
     */
    public static void postDataToPlusServer(String plusServerUrl, NVPair[] params, int retryCount) {
        try {

            // Plus server posts send no extra headers, use POST, and go through the proxy whenever
            // one is configured.
            Response response = ThirdPartyUtil.postDatatoThirdPartyService(plusServerUrl, params, null, "POST", true);
            int responseCode = -1;

            if (response != null) {
                responseCode = response.getStatusCode();
                EUMLog.log("DEBUG", " : postDataToPlusServer  :ResponseCode:" + responseCode);
                byte[] wbresponse = response.getData();
                if (wbresponse != null) {
                    // The body is decoded with the platform default charset purely for logging.
                    String responseStr = new String(wbresponse);
                    EUMLog.log("DEBUG", " postDataToPlusServer  :Response:" + responseStr);
                }
                // retry only for failure and limit the retries
                if (responseCode > 400 && retryCount < RETRY_LIMIT) {
                    EUMLog.log("DEBUG", "Retrying plus server connection : responseCode: " + responseCode);
                    retryCount++;
                    postDataToPlusServer(plusServerUrl, params, retryCount);
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in postDataToPlusServer SDP OnPremise: ");
            e.printStackTrace();
        }
    }

    // sends data to a third party service url over HttpURLConnection
    public static HttpURLConnection postDatatoThirdPartyServiceOld(String thirdpartyUrl, String postparams, Properties requestProps, String method) {

        // Returns the connection after writing the request but before reading anything, so the
        // caller must read the response and disconnect it. If the URL cannot be opened, null comes
        // back; a failure in a later step returns a partly configured connection.
        HttpURLConnection httpConn = null;
        OutputStream dos = null;
        try {
            URL url = new URL(thirdpartyUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            if (httpConn instanceof HttpsURLConnection) {
                disableSSL((HttpsURLConnection) httpConn);
            }

            // Every property becomes a request header; getProperty returns null for any entry
            // whose value is not a String.
            if (requestProps != null && !requestProps.isEmpty()) {
                Set set = requestProps.keySet();
                for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    String value = requestProps.getProperty(key);
                    httpConn.setRequestProperty(key, value);
                }

            }
            httpConn.setRequestMethod(method);
            // A body is written only for non-GET methods with parameters, encoded as UTF-8.
            // setDoOutput must come before getOutputStream, or the connection refuses to open an
            // output stream.
            if (!method.equals("GET") && postparams != null) {
                httpConn.setDoOutput(true);
                dos = httpConn.getOutputStream();
                dos.write(postparams.getBytes("UTF-8"));
                dos.flush();
                dos.close();
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in postDatatoThirdPartyService: " + Util.getStackTrace(e));
        }
        return httpConn;
    }

    /**
     * Returns null if any step throws, including a proxy setup failure rethrown from the inner
     * catch.
     */
    public static Response postDatatoThirdPartyService(String thirdpartyUrl, NVPair[] params, Properties requestProps, String method, boolean connectViaProxy) {
        HttpClientInterface conn = null;
        int responseCode = -1;

        Response response = null;
        try {
            conn =  new HttpConnection5(thirdpartyUrl);
            conn.setTimeout(30000L);
            conn.setSOTimeOut(30);
            // The context name set here is the one shut down in the finally block, so the client
            // is released whether sending succeeds or throws.
            conn.setContext("default");
            EUMLog.log("DEBUG", "connectViaProxy : " + connectViaProxy);
            if (connectViaProxy) {
                if( ServerAgentConstants.isProxyNeeded()) {
                    EUMLog.log("DEBUG", "Inside Proxy check : ");
                    try {
                        String host = ServerAgentConstants.getProxyHost();
                        // A non-numeric proxy port throws NumberFormatException, which is logged
                        // and rethrown. The outer catch then skips sending entirely, and the
                        // method returns null.
                        int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
                        String proxyUser = ServerAgentConstants.getProxyUser();
                        String proxyPwd = ServerAgentConstants.getProxyPwd();
                        conn.setProxyDetails(host, port, proxyUser, proxyPwd);
                    } catch (Exception e) {
                        EUMLog.log("DEBUG", " :Exception in setting proxy details  :" + Util.getStackTrace(e));
                        throw e;
                    }
                }
            }
            List<NVPair> headersList = new ArrayList<NVPair>();
            if (requestProps != null) {
                // Each property entry is cast to a String pair and copied into an NVPair. When
                // requestProps is null, the header array is simply empty.
                for (Iterator iter = requestProps.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, String> e = (Map.Entry<String, String>) iter.next();
                    headersList.add(new NVPair(e.getKey(), e.getValue()));
                }
            }
            NVPair[] headersArr = headersList.toArray(new NVPair[headersList.size()]);
            response = sendData(conn, thirdpartyUrl, method, params, headersArr);
        } catch (Exception e) {
            EUMLog.log("DEBUG", " :Exception in postDatatoThirdPartyService  :" + Util.getStackTrace(e));
        } finally {
            if (conn != null) {
                conn.shutdown("default");
            }
        }
        return response;
    }

    // method to send data
    private static Response sendData(HttpClientInterface httpClient, String url, String method, NVPair[] params, NVPair[] headers) {
        // Any method other than GET, PUT or PATCH, including DELETE, falls through to POST. GET
        // sends an empty string in place of the parameters. A null method makes the switch throw,
        // which is caught here and yields null.
        Response response = null;
        try {
            switch (method) {
                case "GET":
                    response = httpClient.Get(url, "", headers);
                    break;
                case "PUT":
                    response = httpClient.Put(url, params, headers);
                    break;
                case "PATCH":
                    response = httpClient.Patch(url, params, headers);
                    break;
                default:
                    response = httpClient.Post(url, params, headers);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in sendData : " + Util.getStackTrace(e));
        }
        return response;
    }

    private static NVPair[] frameMultipartParams(String queryString) {
        // Splits on & and then on the first =, so "a=1&b&c=x=y" yields a/1, b/"" and c/"x=y". An
        // empty string gives an empty array, while a null string throws inside the try and returns
        // null.
        List<NVPair> paramsList = new ArrayList<NVPair>();
        NVPair[] paramsArr = null;
        try {
            if (!queryString.equals("")) {
                String[] params = queryString.split("&");
                for (int i = 0; i < params.length; i++) {
                    {
                        int ind = params[i].indexOf("=");
                        String pname = "";
                        String pvalue = "";

                        if (ind != -1) {
                            pname = params[i].substring(0, ind);
                            pvalue = params[i].substring(ind + 1, params[i].length());
                        } else {
                            pname = params[i];
                        }
                        EUMLog.log("DEBUG", " pname : " + pname + ": pvalue : " + pvalue);
                        NVPair nvpair = new NVPair(pname, pvalue);
                        paramsList.add(nvpair);
                    }
                }
            }
            EUMLog.log("DEBUG", " paramsList : " + paramsList);
            paramsArr = paramsList.toArray(new NVPair[paramsList.size()]);

        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception while frameMultipartParams" + Util.getStackTrace(e));
        }
        return paramsArr;
    }

    private static class DefaultTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    // makes the given connection accept any certificate and host name
    private static void disableSSL(HttpsURLConnection httpsConn) {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new DefaultTrustManager()};
            SSLContext sc;
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            httpsConn.setHostnameVerifier(allHostsValid);
            httpsConn.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception in disableSSL: " + e);
        }

    }

    // removes the given keys, named as the service type expects them
    public static void removeKeys(String[] keys, JSONObject obj, int serviceType) {
        // Each key is translated through getKey before removal, so for the MSP type the
        // lower-cased form is what gets removed.
        for (String key : keys) {
            obj.remove(getKey(key, serviceType));
        }
    }

    /**
     * Only SDP_MSP_ID changes the key: "Subject" becomes "subject" for type 13 and stays "Subject"
     * for every other type.
     */
    public static String getKey(String key, int serviceType) {
        if (serviceType == SDP_MSP_ID) {
            return key.toLowerCase();
        }
        return key;
    }


    public static void setEventProps(JSONObject inputJson, JSONObject postJson) {
        // Nothing is copied unless event_id exists; the three optional identifiers are only
        // examined in that case.
        try {
            if (inputJson != null && inputJson.has("event_id")) {
                // Event identifiers are copied as strings, while child_id and attribute_id are
                // copied as longs. optLong yields 0 for a value that cannot be read as a number.
                postJson.put("event_id", inputJson.optString("event_id"));
                if (inputJson.has("prev_event_id")) {
                    postJson.put("prev_event_id", inputJson.optString("prev_event_id"));
                }
                if (inputJson.has("child_id")) {
                    postJson.put("child_id", inputJson.optLong("child_id"));
                }
                if (inputJson.has("attribute_id")) {
                    postJson.put("attribute_id", inputJson.optLong("attribute_id"));
                }
            }
        } catch(Exception e) {
            EUMLog.log("DEBUG","Exception occurred in setEventProps " + e);
        }

    }
}
