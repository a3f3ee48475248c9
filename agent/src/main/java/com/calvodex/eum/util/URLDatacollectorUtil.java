/*
 * Wraps URLDataCollector so callers can test a URL and get back a map with "authentication" set to
 * "passed" or "failed" and, on failure, a localized "error" text. Every getData overload fills
 * defaults and funnels into the twelve-argument form. That form writes the URL, credentials, web
 * content flag and proxy settings into the shared config through setProperties, runs
 * startDatacollection, and maps the response code to the result. The public setters write request
 * options (headers, payload, timeouts, SSL, client certificate) into the same config, so they must
 * be called before getData to affect that request.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.datacollection.URLDataCollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

/**
 * Builds the config Hashtable for URLDataCollector and turns its result into an "authentication"
 * passed/failed map. Setters only add or overwrite keys and never remove them, so settings from
 * earlier calls on the same instance stay in effect for later ones. getData clears the web content
 * flag and the user name and password when a call does not supply them.
 */
public class URLDatacollectorUtil {
    
    /**
     * One Hashtable carries every option to startDatacollection; Hashtable throws
     * NullPointerException on a null value, so each put here needs a non-null argument.
     */
    private Hashtable<String, Object> config = new Hashtable<>();
    /**
     * Chooses the "log" flag sent to the collector and whether getData writes its extra result
     * logs.
     */
    private boolean printAllLogs = Boolean.FALSE;
    
    public URLDatacollectorUtil(boolean printAllLogsEnabled) {
        this.printAllLogs = printAllLogsEnabled;
        
        // The collector receives logging as the strings "1" or "0", not as a boolean.
        if (this.printAllLogs) config.put("log", "1"); else config.put("log", "0");
        // These defaults are strings; setURLResponseLevel and enableQueryParamsEncode later
        // replace them with Boolean objects.
        config.put("returnRespStr", "true");
        config.put("encodeQueryParams", "true");
    }
    
    public HashMap<String, Object> getData(String host){
        // A port of -1 means getCompleteUrl leaves the port out of the URL.
        return getData(host, -1);
    }
    
    public HashMap<String, Object> getData(String host, int port){
        return getData(host, port, false);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled){
        return getData(host, port, isSslEnabled, null, null);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password){
        return getData(host, port, isSslEnabled, userName, password, null);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, 
            String urlPath){
        return getData(host, port, isSslEnabled, userName, password, urlPath, false);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, 
            String urlPath, boolean webContent){
        // Proxy is disabled here, so setProperties records isProxyRequired as "false".
        return getData(host, port, isSslEnabled, userName, password, urlPath, false, null, -1, null, null, webContent);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, 
            String urlPath, boolean isProxyRequired, Properties proxyProps){
        return getData(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyProps, false);
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password,
            String urlPath, boolean isProxyRequired, Properties proxyProps, boolean webContent){
        // When isProxyRequired is true, proxyProps must be non-null, because its "port", "host",
        // "username" and "password" entries are read directly.
        if(isProxyRequired){
            int proxyPort = -1;
            try{
                // For example, "8080" gives 8080; a missing or non-numeric port is logged and
                // stays -1 while the request still goes ahead.
                proxyPort = Integer.parseInt(proxyProps.getProperty("port"));
            }catch(Exception e){
                EUMLog.log("URLDatacollectorUtil.getData() Exception while parsing the proxy port="+proxyProps.getProperty("port")+" | Exception="+e.getMessage());
                e.printStackTrace();
            }
            return getData(host, port, isSslEnabled, userName, password, urlPath, true, proxyProps.getProperty("host"), proxyPort, 
                    proxyProps.getProperty("username"), proxyProps.getProperty("password"), webContent);
        }
        else{
            return getData(host, port, isSslEnabled, userName, password, urlPath, false, null, -1, null, null, webContent);
        }
    }
    
    public HashMap<String, Object> getData(String host, int port, boolean isSslEnabled, String userName, String password, 
            String urlPath, boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
            boolean webContent){
        Map<String, Object> urlMap = new HashMap<>();
        // A null or empty host returns a failed result at once, without building a URL or calling
        // the collector.
        if(host == null || "".equals(host)){
            urlMap.put("authentication", "failed");
            urlMap.put("error", FormatUtil.getString("am.webclient.copypaste.hostjsalert"));
        }
        else{
            try{
                URLDataCollector urlDC = new URLDataCollector();
                int responseCode = -1;
                try{
                    // The config is filled just before collection, so it also carries every key
                    // earlier setters wrote on this instance.
                    setProperties(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyHost, proxyPort, 
                            proxyUsername, proxyPassword, webContent);
                    urlMap = urlDC.startDatacollection(config);
                    // The collector reports the code as a String; if it is missing or not numeric,
                    // the exception is caught and responseCode stays -1, so the error-code branch
                    // below handles it.
                    responseCode = Integer.parseInt((String)urlMap.get("responsecode"));
                }catch(Exception ex){
                    EUMLog.log("URLDatacollectorUtil.getConnection()" + 
                            " host="+host+"\n port="+port+"\n isSslEnabled="+isSslEnabled+"\n userName="+userName+
                            "\n urlPath="+urlPath+"\n isProxyRequired="+isProxyRequired+"\n Exception="+ex.getMessage()+
                            "\n HashMap from URLDataCollector="+urlMap.toString());
                    ex.printStackTrace();
                }
                if(printAllLogs){
                    EUMLog.log("URLDatacollectorUtil.getConnection()" + 
                                            " host="+host+"\n port="+port+"\n isSslEnabled="+isSslEnabled+"\n userName="+userName+
                                            "\n urlPath="+urlPath+"\n isProxyRequired="+isProxyRequired+
                                            "\n HashMap from URLDataCollector="+urlMap.toString());
                }
                // Only 200 counts as passed; every code above 200, including other 2xx codes such
                // as 204, is treated as failed. Its error text is looked up by the code itself, so
                // 401 uses the key "401".
                if(responseCode == 200){
                    urlMap.put("authentication", "passed");
                }
                else if(responseCode > 200 ){
                    urlMap.put("authentication", "failed");
                    urlMap.put("error", FormatUtil.getString(Integer.toString(responseCode)));
                }
                else{
                    urlMap.put("authentication", "failed");
                    // Reached for codes below 200, including -1 after a failed collection. A
                    // missing "errorCode" makes parseInt throw, and the outer catch then sets the
                    // generic error. For example, errorCode "3" uses key "eum.dc.errorcode.3" with
                    // the complete URL as its parameter.
                    int errorCode = Integer.parseInt((String)urlMap.get("errorCode"));
                    if(errorCode > 0){
                        String[] parameters = new String[]{getCompleteUrl(host, port, isSslEnabled, urlPath)};
                        urlMap.put("error", FormatUtil.getString("eum.dc.errorcode."+errorCode, parameters));
                    }else{
                        urlMap.put("error", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
                    }
                }
                
            }catch(Exception e){
                // Any exception from the result mapping ends here and overwrites "authentication"
                // and "error" with the generic failure text.
                EUMLog.log("URLDatacollectorUtil.getData()" + 
                        " host="+host+"\n port="+port+"\n isSslEnabled="+isSslEnabled+"\n userName="+userName+
                        "\n urlPath="+urlPath+"\n isProxyRequired="+isProxyRequired+"\n Exception="+e.getMessage()+
                        "\n Map="+urlMap.toString());
                e.printStackTrace();
                urlMap.put("authentication", "failed");
                urlMap.put("error", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
            }
        }
        if(printAllLogs){
            EUMLog.log("URLDatacollectorUtil.getData()" + 
                    " host="+host+"\n port="+port+"\n isSslEnabled="+isSslEnabled+"\n userName="+userName+
                    "\n urlPath="+urlPath+"\n isProxyRequired="+isProxyRequired+"\n Map="+urlMap.toString());
        }
        // The cast needs the collector's returned map to be a HashMap; any other Map type would
        // raise ClassCastException.
        return (HashMap)urlMap;
    }
    
    private void setProperties(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, 
            boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword){
        // Passing false here removes any "webContent" key set by an earlier call.
        setProperties(host, port, isSslEnabled, userName, password, urlPath, isProxyRequired, proxyHost, proxyPort, proxyUsername, 
                proxyPassword, false);
    }
    
    private void setProperties(String host, int port, boolean isSslEnabled, String userName, String password, String urlPath, 
            boolean isProxyRequired, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean webContent){
        String completeUrl = getCompleteUrl(host, port, isSslEnabled, urlPath);
        // Key "a" holds the target URL and is replaced on every call.
        this.config.put("a", completeUrl);
        // Set to "yes" for web content; a call with webContent false clears it.
        if(webContent){
            this.config.put("webContent","yes");
        }else{
            this.config.remove("webContent");
        }
        // These null checks are required because Hashtable.put throws NullPointerException on a
        // null value. A null here removes any "un"/"ps" left from an earlier call.
        if(userName != null) this.config.put("un", userName); else this.config.remove("un");
        if(password != null) this.config.put("ps", password); else this.config.remove("ps");
        
        if(isProxyRequired){
            setProxyDetailsToConfig(proxyHost, proxyPort, proxyUsername, proxyPassword);
        }else{
            // Only the flag is reset here; proxyHost, proxyPort and proxy credentials from an
            // earlier proxied call stay in the table.
            this.config.put("isProxyRequired", String.valueOf(Boolean.FALSE));
        }
    }
    
    public static String getCompleteUrl(String host){
        return getCompleteUrl(host, -1);
    }
    
    public static String getCompleteUrl(String host, int port){
        return getCompleteUrl(host, port, false);
    }
    
    public static String getCompleteUrl(String host, int port, boolean isSslEnabled){
        return getCompleteUrl(host, port, isSslEnabled, null);
    }
    
    public static String getCompleteUrl(String host, int port, boolean isSslEnabled, String urlPath){
        String protocol = "http";
        if(isSslEnabled) protocol = "https";
        
        StringBuilder completeUrl = new StringBuilder();
        completeUrl = completeUrl.append(protocol).append("://").append(host);
        
        if(port > 0) completeUrl.append(":").append(port);
        if(urlPath != null) completeUrl.append(urlPath);
        
        return completeUrl.toString();
    }
    
    private void setProxyDetailsToConfig(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword){
        // proxyHost must be non-null, since it is put into the Hashtable as given.
        this.config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
        this.config.put("proxyHost", proxyHost);
        // The port is stored as an Integer, unlike the string-valued flags.
        this.config.put("proxyPort", proxyPort);
        // Appending "" turns a null username or password into the text "null", which keeps the
        // Hashtable from throwing.
        this.config.put("proxyUsername", proxyUsername+"");
        this.config.put("proxyPassword", proxyPassword+"");
    }
    
    public void setHeaders(Map<String,String> headers){
        // Builds two parallel strings, names and values, joined in the map's iteration order, so
        // position N in each belongs to the same header.
        StringBuilder headerNames = new StringBuilder(""), headerValues = new StringBuilder("");
        String headersDelimitter = "_sep_";
        try{
            // A null map throws here; the exception is logged and nothing is written to the
            // config.
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                headerNames.append(pair.getKey()).append(headersDelimitter);
                headerValues.append(pair.getValue()).append(headersDelimitter);
            }
        }catch(Exception e){
            EUMLog.log("URLDatacollectorUtil.setHeaders(Map) | Exception while building Headers map. Exception="+e.getMessage());
            e.printStackTrace();
        }
        // An empty map writes nothing, so headers from an earlier call stay in effect.
        if(headerNames.length() > 0){
            // lastIndexOf drops the trailing delimiter; for example, {A=1, B=2} gives hn "A_sep_B"
            // and hv "1_sep_2".
            this.config.put("hn", headerNames.substring(0, headerNames.lastIndexOf(headersDelimitter)));
            this.config.put("hv", headerValues.substring(0, headerValues.lastIndexOf(headersDelimitter)));
            this.config.put("sendHeaders", String.valueOf(Boolean.TRUE));
        }
    }

    public void setFormSubmissionData(String formSubmissionMethod){
        this.config.put("m", formSubmissionMethod);
    }
    
    public void setFormSubmissionData(String formSubmissionMethod, Map<String,String> queryParams){
        this.config.put("m", formSubmissionMethod);
        if(queryParams != null && !queryParams.isEmpty()){
            try{
                StringBuilder postData = new StringBuilder("");
                Iterator it = queryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // Keys and values are appended as given, and the trailing "&" is kept; for
                    // example, {x=1, y=2} gives "x=1&y=2&".
                    postData.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
                }
                this.config.put("PD", postData.toString());
            }catch(Exception e){
                EUMLog.log("URLDatacollectorUtil.setFormSubmissionData(Map) | Exception while building query string. Exception="+e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    public void setFormSubmissionData(String formSubmissionMethod, JSONObject jsonObj){
        this.config.put("m", formSubmissionMethod);
        if(jsonObj != null && !"".equals(jsonObj)){
            this.config.put("PD", jsonObj.toString());
            // With a JSON body, method "P" is sent as "J"; any other method is kept as given.
            if("P".equalsIgnoreCase(formSubmissionMethod))
                this.config.put("m", "J");
        }
    }
    
    public void setFormSubmissionData(String formSubmissionMethod, String xmlDoc){
        this.config.put("m", formSubmissionMethod);
        try{
            // The parsed document is not kept; parsing only decides whether the text is stored,
            // because a thrown exception skips the two puts below.
            Jsoup.parse(xmlDoc, "", Parser.xmlParser());
            this.config.put("PD", xmlDoc);
            // With an XML body, method "P" is sent as "X".
            if("P".equalsIgnoreCase(formSubmissionMethod))
                this.config.put("m", "X");
        }catch(Exception e){
            EUMLog.log("URLDatacollectorUtil.setFormSubmissionData(XML) | Exception while parsing the given query string as XML Document. "
                    + "So not adding it into config. Exception="+e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void setTextPayload(String formSubmissionMethod, String text){
        this.config.put("m", formSubmissionMethod);
        this.config.put("PD", text);
        // Any method other than "G" (compared ignoring case) sets "rbc" to "T", and nothing here
        // removes it for later calls.
        if(!"G".equalsIgnoreCase(formSubmissionMethod))
            this.config.put("rbc","T");
    }
    
    public void setResponseType(String responseType){
        this.config.put("rt", responseType);
    }
    
    public void setRetryDelay(String retryDelay){
        // Retry stays enabled for the rest of this instance's calls, since no method removes it.
        this.config.put("retry", String.valueOf(Boolean.TRUE));
        this.config.put("retryDelay", retryDelay);
    }
    
    public void setSslProtocols(String sslProtocol){
        this.config.put("ssl_protocol", sslProtocol);
    }
    
    public void setClientCertDetails(String clientCertName, String clientCertPassword){
        this.config.put("client_cert", String.valueOf(Boolean.TRUE));
        this.config.put("client_cert_name", clientCertName);
        this.config.put("client_cert_pass", clientCertPassword);
    }
    
    public void setConnectionTimeout(int timeout){
        // Stored as an Integer, while most other options are strings.
        config.put("t", timeout);
    }
    
    public void enablePayloadPrint(boolean printPayload){
        config.put("printPayload", printPayload);
    }

    public void setURLResponseLevel(boolean getFullResponse) {
        // Replaces the string "true" put by the constructor with a Boolean object.
        config.put("returnRespStr", getFullResponse);
    }
    
    public void enableResponseHeader(boolean getResponseHeader) {
        config.put("isresponseHeadersEnabled", getResponseHeader);
    }
    
    public void enableQueryParamsEncode(boolean encodeQueryParams) {
        config.put("encodeQueryParams", encodeQueryParams);
    }
}
