/*
 * Sends HTTP or HTTPS requests to a server URL and returns the response body as a string, with
 * marker strings such as "ERROR", "ERROR_CONNECTION_REFUSED" or "ERROR_READ_RESPONSE" in place of
 * exceptions. The constructor loads a property map into public fields and registers a JVM shutdown
 * hook. Callers then set the method, session cookie and referer before calling send, which picks
 * sendHttps or sendHttp by the isHttps flag. Both senders write the body, optionally followed by a
 * file's bytes, walk the response headers to capture Set-Cookie, Location and Content-Length, and
 * hand the stream to readResponse. A 301 or 302 is followed by a recursive GET through send, a
 * refused connection is retried after a wait, and a 505 is resent once through sendHttp.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class URLConnector {

    /**
     * Set by init when the "useproxy" property is "true". While set, every request carries a
     * Proxy-Authorization header built from encProxyAuth.
     */
    public boolean useProxy = false;
    /**
     * Base64 of "user:pass" from getAuthString. It stays empty unless the proxy scheme is Basic,
     * in which case the header value is just "Basic ".
     */
    public String encProxyAuth = "";
    /**
     * Sent as a Referer header only when it is non-empty and the request has non-empty data.
     */
    public String referer = "";

    /**
     * Redirect handling overwrites this with GET through setMethod, and it stays GET for every
     * later request on this connector until setMethod is called again.
     */
    public String httpMethod = "GET";
    /**
     * Sent as the Cookie header. Each non-empty Set-Cookie response header replaces the whole
     * value, so when a response has several, only the last one is kept.
     */
    public String session = "";
    /**
     * Milliseconds. init may replace it with the raw "connection_timeout" value. The five-argument
     * constructor then overwrites that, because init runs inside this(...) first.
     */
    public int connTimeout = 60 * 1000;

    /**
     * Chosen from the "protocol" property, not from the URL scheme. It must be set before
     * getAuthString runs, because that method reads it.
     */
    public boolean isHttps = false;
    private String module = "AGENT";
    /**
     * Once true, a failed request is only logged as a shutdown. There is no retry or redirect, and
     * response keeps whatever it held.
     */
    public boolean shutdown = false;
    /**
     * One-shot flag: readResponse clears it after writing the first large body to responseFile.
     * Small bodies leave it set.
     */
    private boolean saveResponse;
    private String responseFile;
    private String threadName = "URLCONNECTOR";
    /**
     * Minutes to sleep before resending a refused request. The default 2 means a sleep of 120000
     * ms.
     */
    private long errorResendWait = 2;
    // Set while a request answered with 505 is being sent again.
    private boolean resending505 = false;

    /**
     * *
     * Set Properties
     *
     * @param props
     */
    public URLConnector(HashMap props, String logName, String t) {
        // Each connector adds its own hook, so creating ten connectors registers ten hooks.
        registerForShutDown();
        module = logName;
        init(props);
        threadName = t;
        // Logged after module and threadName are both assigned, so the entry carries the caller's
        // names.
        LOG("[ New URLCONNECTOR CREATED ] ");
    }

    /**
     * Same, with the connect timeout and the wait before resending a refused request, both in
     * minutes.
     */
    public URLConnector(HashMap props, String logName, String t, int connTimeoutMins, long errorResendWaitMins) {
        // Runs the three-argument constructor, including init, before the overrides below.
        this(props, logName, t);
        // Minutes to milliseconds: connTimeoutMins 2 gives 2 * 60 * 1000 = 120000.
        connTimeout = connTimeoutMins * 60 * 1000;
        errorResendWait = errorResendWaitMins;
    }

    public void LOG(String msg) {
        // Every entry is prefixed with threadName, so output from several connectors sharing a
        // module can be told apart.
        com.calvodex.eum.util.EUMLog.log(module, threadName + " - " + msg);
    }

    /**
     * * Initialize
     */
    public void init(HashMap props) {
        // The protocol check comes before the proxy block, so getAuthString sees the final isHttps
        // value.
        if (getProperty(props, "protocol") != null) {
            if (getProperty(props, "protocol").equalsIgnoreCase("https")) {
                isHttps = true;
            }
        }
        if (props.get("useproxy") != null) {
            // The value is turned into a string first, so both Boolean.TRUE and the text "TRUE"
            // enable the proxy.
            if (("" + props.get("useproxy")).equalsIgnoreCase("true")) {
                useProxy = true;
                String proxyHost = getProperty(props, "proxy_host");
                String proxyPort = getProperty(props, "proxy_port");
                String authScheme = getProperty(props, "proxy_authscheme");
                String proxyUser = getProperty(props, "proxy_user");
                String proxyPass = getProperty(props, "proxy_pass");
                // Besides building the header value, this sets the JVM-wide proxy host and port
                // system properties.
                encProxyAuth = getAuthString(proxyHost, proxyPort, authScheme, proxyUser, proxyPass);
                // Authenticator.setDefault is JVM-wide, so the last connector created with a proxy
                // supplies credentials for all connections. A missing password is supplied as an
                // empty one.
                Authenticator.setDefault(new MyAuthenticator(proxyUser, proxyPass));
            }
        }
        if (getProperty(props, "connection_timeout") != null) {
            // A non-numeric value throws NumberFormatException, which escapes init and the
            // constructor. The value is used as milliseconds.
            connTimeout = Integer.parseInt(getProperty(props, "connection_timeout"));
        }
    }

    /**
     * Returns null only when the key is absent. A key mapped to null yields the string "null", and
     * any other object yields its toString form.
     */
    public String getProperty(HashMap properties, String key) {
        String val = null;
        if (properties.containsKey(key)) {
            val = "" + properties.get(key);
        }
        return val;
    }

    /**
     * *
     * Set The Session
     *
     * @param ses
     */
    public void setSession(String ses) {
        session = ses;
    }

    /**
     * *
     * Set The Method for Request URl
     *
     * @param met
     */
    public void setMethod(String met) {
        httpMethod = met;
    }

    /**
     * *
     * Set The referer
     *
     * @param met
     */
    public void setReferer(String met) {
        referer = met;
    }

    /**
     * *
     * Provides the URL connectivity and returns response from the server URL
     * should be in the following format <protocol>://<site>:<portno>/path
     *
     */
    public String send(String u, String data) {
        // Sends without a file attachment.
        return send(u, data, null);
    }

    public String send(String u, String data, String fileToUpload) {
        try {
            // A malformed URL throws here and is returned by the catch below as "ERROR_" followed
            // by the exception message.
            URL url = new URL(u);

            // The branch follows the connector's flag, not the URL. An http URL sent with isHttps
            // true fails the cast inside sendHttps, which returns "ERROR".
            if (isHttps) {
                return sendHttps(url, data, fileToUpload);
            } else {
                return sendHttp(url, data, fileToUpload);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR_" + e.getMessage();
        }
    }

    public String sendHttps(URL url, String data) {
        return sendHttps(url, data, null);
    }

    public String sendHttps(URL url, String data, String fileToUpload) {
        HttpsURLConnection conn = null;
        DataOutputStream wr = null;
        OutputStream ots = null;
        InputStream ins = null;
        int responseCode = 0;
        String response = "";
        String redirectLocation = "";
        try {

            // This is a JVM-wide system property, set again on every HTTPS request.
            System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            // The static call changes the default for connections created later anywhere in the
            // JVM. Redirects are handled by hand so the Set-Cookie and Location headers of the 3xx
            // response are read first.
            HttpsURLConnection.setFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            if (useProxy) {
                conn.setRequestProperty("Proxy-Authorization", "Basic " + encProxyAuth);
            }
            try {
                // With empty data no method, Referer or Cookie is set and nothing is written; only
                // the response is read. Redirects pass " ", which is non-empty, so the follow-up
                // request carries the cookie.
                if (!data.equalsIgnoreCase("")) {
                    conn.setRequestMethod(httpMethod);
                    if (referer != null && !referer.equalsIgnoreCase("")) {
                        conn.addRequestProperty("Referer", "" + referer);
                    }
                    if (httpMethod.equalsIgnoreCase("POST")) {

                        // For an upload, each name=value pair in data becomes a request header,
                        // plus a fileName header holding the file's base name. The data string is
                        // still written to the body ahead of the file bytes.
                        if (fileToUpload != null) {
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=********");
                            Properties props = getRequestParams(data);
                            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                                String key = (String) e.nextElement();
                                conn.setRequestProperty(key, props.getProperty(key));
                            }
                            conn.setRequestProperty("fileName", (new File(fileToUpload)).getName());
                        } else {
                            // writeBytes emits one byte per char, the low eight bits, so
                            // data.length() equals the number of body bytes written.
                            conn.setRequestProperty("Content-Length", "" + data.length());
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        }
                    }

                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    if (session != null && !session.equalsIgnoreCase("")) {
                        conn.addRequestProperty("Cookie", "" + session);
                    }
                    // Opening the output stream commits the request headers, so all headers must
                    // be set above this line.
                    ots = conn.getOutputStream();
                    wr = new DataOutputStream(ots);
                    wr.writeBytes(data);

                    if (fileToUpload != null) {
                        File attachmentFile = new File(fileToUpload);

                        // A missing file is skipped without error, and only the data string is
                        // sent.
                        if (attachmentFile.exists()) {
                            FileInputStream is = null;
                            OutputStream os = null;
                            try {
                                is = new FileInputStream(attachmentFile);
                                // The file bytes go to the connection's output stream after the
                                // data string already written through wr.
                                os = conn.getOutputStream();
                                // Copies in 4096-byte chunks. A 10000-byte file takes three reads
                                // of 4096, 4096 and 1808 bytes.
                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, bytesRead);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    os.flush();
                                    is.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Closing wr ends the request body. Nulling it stops the finally block from
                    // closing it a second time.
                    wr.flush();
                    wr.close();
                    wr = null;
                }


                // HttpURLConnection throws an IOException here for an error status such as 505.
                // That sends control to the catch, which reads the status code.
                ins = conn.getInputStream();

                String contentLength = "0";
                String contentType = "";
                LOG("************************* Response ************************************");
                // Index 0 holds the status line, with a null key but a non-null value. The loop
                // therefore stops only when both key and value are null.
                for (int i = 0;; i++) {
                    String headerName = conn.getHeaderFieldKey(i);
                    String headerValue = conn.getHeaderField(i);


                    // session cookies are not written to the log
                    LOG(headerName + " == " + ("Set-Cookie".equalsIgnoreCase(headerName) ? "****" : headerValue));
                    if (headerName == null && headerValue == null) {
                        // No more headers
                        LOG("*************************************************************************");
                        // Called only after every header has been seen, so contentLength is the
                        // final Content-Length value, or "0" when the header is absent.
                        response = readResponse(ins, contentLength);
                        break;
                    }
                    if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            // Stores the full header value, including any attributes after the
                            // cookie pair, and sends it back verbatim as the Cookie header.
                            this.session = headerValue;
                        }
                    }
                    if ("Location".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            redirectLocation = headerValue;
                        }
                    }
                    if ("Content-Length".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            contentLength = headerValue;
                        }
                    }
                    if ("Content-Type".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            contentType = headerValue;
                        }
                    }
                }
                // Read after the body has been consumed. For a 301 or 302, the result of following
                // Location replaces the body just read.
                responseCode = conn.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    LOG("Redirection....................... ");
                    setMethod("GET");
                    // If no Location header came back, redirectLocation is "" and send returns
                    // "ERROR_" plus the URL exception message. Each further redirect adds another
                    // nested call.
                    response = send(redirectLocation, " ");
                }
            } catch (Exception exp) {
                if (this.shutdown) {
                    LOG("URLCOnnector : Shut down ");
                } else {
                    response = "ERROR";
                    if (exp.getMessage().indexOf("Connection refused") > -1) {
                        // 3333 is a local marker only and is never returned.
                        responseCode = 3333;
                        response = "ERROR_CONNECTION_REFUSED";
                        LOG("[ CONNECTION REFUSED to url : " + url + " ][ Wait for " + this.errorResendWait + " mins and resending the request ]");
                        // The wait is in minutes: errorResendWait 2 sleeps 120000 ms. An interrupt
                        // during the sleep throws InterruptedException to the outer catch, which
                        // returns "ERROR".
                        Thread.sleep(this.errorResendWait * 60 * 1000);
                        // The resend passes only the data, without the file. A second refusal
                        // starts another wait, through a new nested call.
                        response = this.sendHttps(url, data);
                    } else {
                        try {
                            // For an HTTP error status, the code is still available even though
                            // getInputStream threw.
                            responseCode = conn.getResponseCode();

                            if (responseCode == 302 || responseCode == 301) {
                                LOG("Redirection....................... ");
                                response = "REDIRECTION";
                                setMethod("GET");
                                response = send(redirectLocation, " ");
                            } else if (responseCode == 505 && !resending505) {
                                LOG("Http Version Not Support Resending the request ....................... ");
                                response = "REDIRECTION";
                                resending505 = true;
                                try {
                                    // The resend calls sendHttp with the same URL and without the
                                    // file.
                                    response = sendHttp(url, data);
                                } finally {
                                    resending505 = false;
                                }
                            }
                        } catch (Exception re) {
                            re.printStackTrace();
                        }


                    }
                    exp.printStackTrace();
                }

            }

        } catch (Exception e) {
            // Catches failures outside the inner handler: the cast, openConnection, and an
            // interrupted sleep.
            response = "ERROR";
            e.printStackTrace();
        } finally {

            try {
                // wr is still non-null only when writing stopped partway, because the normal path
                // closes and nulls it.
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    public String sendHttp(URL url, String data) {
        return sendHttp(url, data, null);
    }

    public String sendHttp(URL url, String data, String fileToUpload) {
        HttpURLConnection conn;
        int responseCode = 0;
        InputStream ins = null;
        OutputStream ots = null;
        DataOutputStream wr = null;
        String response = "";
        String redirectLocation = "";
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            HttpURLConnection.setFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            // Unlike sendHttps, the method is set before the data check, so even an empty-data
            // request uses httpMethod.
            conn.setRequestMethod(httpMethod);
            if (useProxy) {
                conn.setRequestProperty("Proxy-Authorization", "Basic " + encProxyAuth);
            }
            try {
                if (!data.equalsIgnoreCase("")) {
                    conn.setRequestMethod(httpMethod);
                    if (referer != null && !referer.equalsIgnoreCase("")) {
                        conn.addRequestProperty("Referer", "" + referer);

                    }
                    // Here the Cookie header is added before the method-specific headers, but
                    // still only when data is non-empty.
                    if (this.session != null && !this.session.equalsIgnoreCase("")) {
                        conn.addRequestProperty("Cookie", "" + this.session);
                    }
                    if (httpMethod.equalsIgnoreCase("POST")) {

                        conn.setRequestMethod("POST");

                        // The upload headers work the same way as in sendHttps: form pairs become
                        // request headers, plus a fileName header.
                        if (fileToUpload != null) {
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=********");
                            Properties props = getRequestParams(data);
                            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                                String key = (String) e.nextElement();
                                conn.setRequestProperty(key, props.getProperty(key));
                            }

                            conn.setRequestProperty("fileName", (new File(fileToUpload)).getName());
                        } else {
                            conn.setRequestProperty("Content-Length", "" + data.length());
                            // Unlike sendHttps, this Content-Type carries no charset parameter.
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");
                        }
                        // Added for every POST, with or without a file.
                        conn.setRequestProperty("Content-Language", "en-US");

                    }
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    // The output stream is opened for any non-empty data, but the data is written
                    // only for POST. A GET with data sends an empty body.
                    ots = conn.getOutputStream();
                    if (httpMethod.equalsIgnoreCase("POST")) {
                        wr = new DataOutputStream(ots);
                        wr.writeBytes(data);

                        if (fileToUpload != null) {
                            File attachmentFile = new File(fileToUpload);

                            if (attachmentFile.exists()) {
                                FileInputStream is = null;
                                OutputStream os = null;
                                try {
                                    is = new FileInputStream(attachmentFile);
                                    os = conn.getOutputStream();
                                    byte[] buffer = new byte[4096];
                                    int bytesRead = -1;
                                    while ((bytesRead = is.read(buffer)) != -1) {
                                        os.write(buffer, 0, bytesRead);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        os.flush();
                                        is.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        wr.flush();
                        wr.close();
                        wr = null;
                    }
                }

                // As in sendHttps, an error status throws here and hands control to the catch
                // below.
                ins = conn.getInputStream();
                String contentLength = "0";
                String contentType = "";
                // All header lines are gathered into one string and logged once, together with the
                // URL, when the end of the headers is reached.
                String headerStr = "";
                for (int i = 0;; i++) {
                    String headerName = conn.getHeaderFieldKey(i);
                    String headerValue = conn.getHeaderField(i);
                    // session cookies are not written to the log
                    headerStr = headerStr + "\n" + headerName + " : " + ("Set-Cookie".equalsIgnoreCase(headerName) ? "****" : headerValue);
                    if (headerName == null && headerValue == null) {
                        // No more headers

                        LOG("\n----------------------START--------------------------------------\n" + "URL  : " + url + "\n--------------------------------END---------------------------\n" + "Response Header : " + headerStr);
                        // Reached only after every header is read, so contentLength holds the last
                        // Content-Length seen.
                        response = readResponse(ins, contentLength);


                        break;
                    }
                    if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            this.session = headerValue;
                        }
                    }
                    if ("Location".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            redirectLocation = headerValue;
                        }
                    }
                    if ("Content-Length".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            contentLength = headerValue;
                        }
                    }
                    if ("Content-Type".equalsIgnoreCase(headerName)) {
                        if (!headerValue.equalsIgnoreCase("")) {
                            contentType = headerValue;
                        }
                    }
                }
                // Same redirect rule as in sendHttps: a followed redirect's result replaces the
                // body already read.
                responseCode = conn.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    LOG("Redirection....................... ");
                    setMethod("GET");
                    response = send(redirectLocation, " ");
                }
            } catch (Exception exp) {
                if (this.shutdown) {
                    LOG("URLCOnnector : Shut down ");
                } else {
                    LOG("[ CONNECTION REFUSED to url : " + url);
                    exp.printStackTrace();
                    // This default holds unless one of the branches below assigns a result.
                    response = "ERROR";
                    if (exp.getMessage().indexOf("Connection refused") > -1) {
                        responseCode = 3333;
                        response = "ERROR_CONNECTION_REFUSED";
                        LOG("[ CONNECTION REFUSED to url : " + url + " ][ Wait for " + this.errorResendWait + " mins and resending the request ]");
                        Thread.sleep(this.errorResendWait * 60 * 1000);
                        // Retries without the file. Each further refusal nests another wait and
                        // call.
                        response = this.sendHttp(url, data);
                    } else {
                        try {
                            // Error statuses still report their code after getInputStream has
                            // thrown.
                            responseCode = conn.getResponseCode();

                            if (responseCode == 302 || responseCode == 301) {
                                LOG("Redirection....................... ");
                                response = "REDIRECTION";
                                setMethod("GET");
                                response = send(redirectLocation, " ");
                            } else if (responseCode == 505 && !resending505) {
                                LOG("Http Version Not Support Resending the request ....................... ");
                                response = "REDIRECTION";
                                resending505 = true;
                                try {
                                    response = sendHttp(url, data);
                                } finally {
                                    resending505 = false;
                                }
                            }
                        } catch (Exception re) {
                            re.printStackTrace();
                        }


                    }

                    exp.printStackTrace();

                }

                // Only when the branch above got no response code, so a redirect is not fetched twice.
                if (responseCode == 0) {
                    // Reached in the shutdown case, or when the inner lookup threw before it could
                    // set responseCode.
                    try {
                        responseCode = conn.getResponseCode();

                        if (responseCode == 302 || responseCode == 301) {
                            LOG("Redirection....................... ");
                            response = "REDIRECTION";
                            setMethod("GET");
                            response = send(redirectLocation, " ");
                        }
                    } catch (Exception re) {
                        // Overrides the earlier result when the status code cannot be read at all.
                        response = "ERROR";
                        re.printStackTrace();
                    }
                }


            }
        } catch (Exception e) {

            // Also covers openConnection and setRequestMethod failures, and an interrupted sleep.
            response = "ERROR";
            LOG(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logged on every normal return, whether the request succeeded or failed.
        LOG("[CONNECTOR ] [ END HTTP REQUEST ] " + url + "**************");
        return response;
    }

    /**
     * Parses "a=1&b=2" into {a=1, b=2}. A piece without "=", or "a=" whose empty value split
     * drops, throws on index 1 and is skipped. "a=b=c" keeps only "b", and a repeated key keeps
     * the last value.
     */
    private Properties getRequestParams(String params) {
        Properties toReturn = new Properties();
        String paramArray[] = params.split("&");
        for (String paramElement : paramArray) {
            String keyValue[] = paramElement.split("=");
            try {
                toReturn.setProperty(keyValue[0], keyValue[1]);
            } catch (ArrayIndexOutOfBoundsException ae) {
                ae.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * *
     * Reads the response stream from the server end
     *
     * @param ins
     * @param contentLen
     */
    public String readResponse(InputStream ins, String contentLen) {
        // The ins stream is closed here on every path, so callers must not read it afterwards.
        BufferedReader rd = null;
        String line;
        String response = "";
        boolean largeFile = false;
        int conLen = 0;
        try {
            // A missing or non-numeric length leaves conLen at 0 and takes the line-reading path.
            conLen = Integer.parseInt(contentLen);
            // 2000 is the cutoff: Content-Length 2000 is read as lines, 2001 is read as raw bytes.
            if (conLen > 2000) {
                largeFile = true;
            }
        } catch (Exception e) {
        }
        FileOutputStream fo = null;
        try {
            if (largeFile) {
                byte[] buffer = new byte[1024];
                int numBytesRead = -1;
                int prevByteLen = 0;
                int totalLen = 0;
                byte[] temp = null;
                byte[] responseBytes = null;
                int bytesRead = 0;
                // Large bodies are read only up to the announced Content-Length. A stream that
                // ends early or throws makes the outer catch return ERROR_READ_RESPONSE. With Content-Length
                // 5000 and full 1024-byte reads, this takes five reads, and the last one returns
                // 904 bytes.
                while (conLen > bytesRead) {
                    try {
                        numBytesRead = ins.read(buffer, 0, buffer.length);
                        if (numBytesRead != -1) {
                            bytesRead = bytesRead + numBytesRead;
                            if (responseBytes == null) {
                                responseBytes = new byte[numBytesRead];
                            }
                            // Each read allocates an array of prevByteLen + numBytesRead bytes and
                            // copies the earlier bytes into it. responseBytes then holds exactly
                            // the bytes read so far.
                            totalLen = prevByteLen + numBytesRead;
                            temp = new byte[totalLen];
                            System.arraycopy(responseBytes, 0, temp, 0, prevByteLen);
                            System.arraycopy(buffer, 0, temp, prevByteLen, numBytesRead);
                            prevByteLen = totalLen;
                            responseBytes = temp;
                            LOG("Bytes Read : " + numBytesRead);
                            LOG("Total Bytes Read : " + totalLen);
                        } else {
                            // stream ended before the announced content length
                            throw new EOFException("Stream ended before Content-Length bytes were read");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                // Consuming the flag here means one saveResponse call covers only one large body.
                if (saveResponse) {
                    saveResponse = false;
                    File f = new File(this.responseFile);
                    if (f.exists()) {
                        // The old file is deleted first, so append mode starts from an empty file.
                        f.delete();
                    }
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    // The file gets the raw bytes, with no charset conversion.
                    fo = new FileOutputStream(f, true);
                    fo.write(responseBytes);
                    fo.close();
                    // The caller receives this fixed marker string instead of the body.
                    response = "<APP><AGENT DOWNLOAD=\"SUCECSS\"></AGENT></APP>";
                } else {
                    // Decoded with the platform default charset.
                    response = new String(responseBytes);
                }
            } else {
                try {
                    // readLine strips line endings, and the lines are joined with no separator, so
                    // "a\nb" becomes "ab".
                    rd = new BufferedReader(new InputStreamReader(ins));
                    while ((line = rd.readLine()) != null) {
                        response = response + line;
                    }
                } catch (Exception e) {
                    // The partial text read before the failure is dropped in favor of this marker.
                    response = "ERROR_READ_RESPONSE";
                    e.printStackTrace();
                } finally {
                    if (rd != null) {
                        try {
                            rd.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Also catches the EOFException from a short large body and any failure while saving
            // the file.
            response = "ERROR_READ_RESPONSE";
            e.printStackTrace();
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (Exception e) {
            }
            try {
                // Closing the input here lets the senders skip closing it themselves.
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Arms a save for the next response that takes the large-body path. filePath's parent folders
     * are created on demand.
     */
    public void saveResponse(boolean save, String filePath) {
        saveResponse = save;
        responseFile = filePath;
    }

    /**
     * Besides returning the header value, this sets the http proxy system properties for the whole
     * JVM, and the https ones too when isHttps is set.
     */
    public String getAuthString(String proxyHost, String proxyPort, String authScheme, String proxyUser, String proxyPass) {
        String authStr = "";
        String password = "";
        if (proxyHost == null) {
            proxyHost = "";
        }
        if (proxyPort == null) {
            proxyPort = "";
        }
        // A missing scheme counts as Basic, so the credentials are encoded.
        if (authScheme == null) {
            authScheme = "BASIC";
        }
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort + "");
        if (isHttps) {
            System.setProperty("https.proxyHost", proxyHost);
            System.setProperty("https.proxyPort", proxyPort + "");

        }
        if (authScheme.equalsIgnoreCase("Basic")) {
            // A null user or password becomes the text "null" in this string.
            password = proxyUser + ":" + proxyPass;
            // Encoded with the platform default charset through getBytes.
            authStr = Base64.getEncoder().encodeToString(password.getBytes());
        }
        return authStr;
    }

    class MyTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            return true;
        }
    }

    /**
     * Supplies the stored proxy user and password whenever the JVM requests credentials. init
     * installs it as the JVM-wide default.
     */
    class MyAuthenticator extends Authenticator {

        String proxyUser;
        String proxyPass;

        public MyAuthenticator(String pU, String pP) {
            proxyUser = pU;
            proxyPass = pP;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.proxyUser, this.proxyPass == null ? new char[0] : this.proxyPass.toCharArray());
        }
    }

    /**
     * *
     * SHUTING DOWN URL CONNECTOR
     *
     */
    public void shutDown() {
        // Interrupts the calling thread, not one running a request. When called from the hook,
        // that is the hook's own thread.
        try {
            Thread.currentThread().interrupt();
            // After this, a failing request logs a shutdown instead of retrying or following
            // redirects.
            this.shutdown = true;

        } catch (Exception e) {
        }
    }

    /**
     * *
     * Auto Register For Shutdown from JVM
     */
    public void registerForShutDown() {
        // The hook holds a reference to this connector until the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    shutdown = true;
                    shutDown();
                    // Logged after the flag is set, so any request that fails from then on shows
                    // up as a shutdown.
                    LOG("URLConnector Shutdown hook");
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
    }

    public static void main(String[] args) {
    }
}
