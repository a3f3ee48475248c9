/*
 * Sends HTTP requests to one endpoint, built from a DataCenter constant's base URL plus a suffix,
 * by handing them to a single inner HttpConnection5. When the shared MidServerClient reports mid
 * servers enabled, most request methods go through the primary mid server as a proxy. If that
 * attempt throws, they retry through the other available mid servers one by one, switching the
 * proxy on the inner connection before each try. All settings, including the proxy left in place
 * by the last failover, live on that one inner connection and are shared by every later call on
 * the instance. A caller constructs the instance, may adjust settings, then issues requests and
 * reads results such as the response, cookies and IP lists back through forwarding getters.
 */
package com.calvodex.eum.poller.datacenter;

import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.midserver.client.MidServerClient;
import com.calvodex.eum.poller.midserver.client.MidServerInfo;
import com.calvodex.eum.url.datacollection.AWSIAMCredentials;
import com.calvodex.eum.url.httpclient.Cookie;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;

/**
 * Wraps one HttpConnection5 aimed at a DataCenter endpoint. Every request verb except PutXml adds
 * mid server failover: it tries the primary mid server first, then every other available mid
 * server in turn. Connect and socket timeouts are also kept here so that timeout() and soTimeOut()
 * can report them.
 */
public class DataCenterHttpConnection implements HttpClientInterface {
    /**
     * This is the shared singleton. Whether mid servers are enabled, which one is primary and
     * which are available are all read from it at the time of each call.
     */
    private final MidServerClient midServerClient = MidServerClient.getInstance();
    /**
     * Parsed from the same full URL string the inner connection is built with. It appears only in
     * log lines, so those lines always name the endpoint fixed at construction, even when a
     * request method is given a different url or file argument.
     */
    private final URI originalURI;
    /**
     * The constructor passes this value to setContext, which uses up the single call allowed per
     * instance. Callers therefore cannot choose a different context afterwards.
     */
    protected final String context = "probe";
    /**
     * Created once and never replaced. Proxy, timeouts, context and every other setting live on
     * this one object. A proxy switched during failover in one request method therefore stays in
     * place for any later call that does not reset it.
     */
    private final HttpConnection5 httpConnection;
    /**
     * Starts false and becomes true on the first setContext call, which the constructor makes.
     * Nothing ever sets it back to false.
     */
    private boolean isContextSet = false;
    /**
     * Kept in seconds and changed only through setSOTimeOut(int) with a value of 0 or more, which
     * the Duration overload and the constructor also go through. soTimeOut() reads it, and
     * clientLifeTime() falls back to it.
     */
    private int socketTimeout = 30;
    /**
     * Null until clientLifeTime(Duration) is called, and null again if that method is given null.
     */
    private Duration clientLifeTime;
    /**
     * Kept in milliseconds and changed only through setTimeout(long) with a value of 1 or more.
     * The Duration overload and the constructor's pcr_url branch both go through that method.
     */
    private long connectTimeout = 10000;

    /**
     * Order matters here. The context is set first, and the proxy and the longer timeouts are
     * applied only after the inner connection exists. A malformed URL fails in URI.create before
     * the inner connection is built.
     */
    public DataCenterHttpConnection(DataCenter dc, String urlSuffix) throws Exception {
        // The suffix is joined by plain string concatenation with no separator, so any slash
        // between the base URL and the path has to come from one of the two parts.
        String url = dc.getUrl() + urlSuffix;
        originalURI = URI.create(url);
        // The inner connection must exist before any setting is applied, because setContext,
        // setProxyDetails, setTimeout and setSOTimeOut all forward to it.
        httpConnection = new HttpConnection5(url);
        // After this call, any outside call to setContext on the instance throws, because
        // isContextSet is already true.
        setContext(context);

        // The primary mid server is installed as the proxy here, and each request method installs
        // it again before its first attempt. The request methods check isMidServerEnabled() again
        // on each call.
        if (midServerClient.isMidServerEnabled()) {
            // Empty strings go in as the proxy username and password, here and at every mid server
            // switch in the request methods. The primary is fetched from the singleton twice, once
            // for its host and once for its port.
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
        }
        // This is a substring match, so any endpoint URL that contains pcr_url gets the 60000 ms
        // connect timeout and 120 seconds for the socket timeout.
        if (url.contains(ServerAgentConstants.pcr_url)) {
            // This goes through setTimeout(long), so connectTimeout also becomes 60000 and
            // timeout() then reports PT1M instead of the default PT10S.
            setTimeout(60000);
            // This goes through setSOTimeOut(int), so socketTimeout becomes 120 and soTimeOut()
            // reports PT2M. clientLifeTime() reports the same until a lifetime is set.
            setSOTimeOut(120);
        }

    }

    /**
     * Passed straight through. This class keeps no DNS state of its own.
     */
    public String getNameServerUsed() {
        return httpConnection.getNameServerUsed();
    }

    /**
     * The array comes back from the inner connection as is, and no copy is made here.
     */
    public InetAddress[] getDomainIps() {
        return httpConnection.getDomainIps();
    }

    /**
     * Attribute reads and writes go to the inner connection, which holds the context set by the
     * constructor. One set of attributes is therefore shared across all request attempts, primary
     * and retries.
     */
    public Object getContextAttribute(String type) {
        return httpConnection.getContextAttribute(type);
    }

    /**
     * A value written here stays on the inner connection, so every later attempt sees it,
     * including failover retries through other mid servers.
     */
    public void setContextAttribute(String type, Object value) {
        httpConnection.setContextAttribute(type, value);
    }

    /**
     * The credentials are handed to the inner connection and apply to each request it sends,
     * whichever mid server is the proxy at the time.
     */
    public void setAWSIAMCredentials(AWSIAMCredentials awsiamCredentials) {
        httpConnection.setAWSIAMCredentials(awsiamCredentials);
    }

    /**
     * This is a pure delegate. The answer depends only on the inner connection's own name server
     * handling.
     */
    public boolean isNameServerProvideCNAMEOnly() {
        return httpConnection.isNameServerProvideCNAMEOnly();
    }

    /**
     * The Kerberos setup is forwarded unchanged and stays on the inner connection for all later
     * requests on this instance.
     */
    public void enableKerberosAuthentication(String domainOrUrl, String principalOrRealm, String kdc) {
        httpConnection.enableKerberosAuthentication(domainOrUrl, principalOrRealm, kdc);
    }

    /**
     * Every attempt, primary or retry, runs on the same inner connection. This returns whatever
     * that connection holds after the latest attempt, including one that came after a failover.
     */
    public Response getResponse() {
        return httpConnection.getResponse();
    }

    /**
     * Reports the inner connection's client state. Nothing in this class tracks it separately.
     */
    public boolean isClientAlive() {
        return httpConnection.isClientAlive();
    }

    /**
     * The context can be set only once per instance, and the constructor already sets it. Any
     * later call logs the context it was given and throws a RuntimeException with no message.
     */
    public void setContext(String context) {
        // The flag is set before forwarding. If the inner setContext throws, the instance still
        // counts as having a context, and any later call is rejected.
        if (!isContextSet) {
            isContextSet = true;
            httpConnection.setContext(context);
        } else {
            // This log line goes to the lowercase "default" name and includes the rejected context
            // value, not the one already in effect.
            EUMLog.log("default", "DataCenterHttpConnection : context already set - " + context);
            throw new RuntimeException();
        }
    }

    public void setTimeout(Duration timeout) {
        // A null Duration is ignored entirely, and neither the local field nor the inner
        // connection changes.
        if (timeout == null) {
            return;
        }
        // setTimeout(long) already forwards the millisecond value to the inner connection, and the
        // next line forwards the Duration as well. A Duration under 1 ms leaves connectTimeout
        // unchanged here but is still passed on by the next line.
        setTimeout(timeout.toMillis());
        // For PT5S, setTimeout(5000) stores 5000 and sends 5000 ms to the inner connection, then
        // this line sends PT5S. timeout() afterwards reports PT5S.
        httpConnection.setTimeout(timeout);
    }

    public void setSOTimeOut(Duration timeout) {
        // Null is ignored, which leaves socketTimeout and the inner connection as they were.
        if (timeout == null) {
            return;
        }
        // Math.toIntExact throws ArithmeticException when the seconds exceed int range. Sub-second
        // parts are dropped, so 1500 ms is stored as 1 second and 900 ms as 0.
        setSOTimeOut(Math.toIntExact(timeout.toSeconds()));
        // The seconds value has already been forwarded through setSOTimeOut(int). A negative
        // Duration leaves socketTimeout unchanged but is still passed on here.
        httpConnection.setSOTimeOut(timeout);
    }

    public void clientLifeTime(Duration timeout) {
        // Stored without checks, so a zero or negative Duration is kept as given, and
        // clientLifeTime() returns it unless it is null.
        clientLifeTime = timeout;
        // Forwarded even when null, so the inner connection receives exactly what was stored
        // locally.
        httpConnection.clientLifeTime(timeout);
    }

    /**
     * Built from the locally tracked value, so it shows only what went through this class's
     * setters. The default 10000 becomes a Duration of 10 seconds.
     */
    public Duration timeout() {
        // Only values of 1 ms or more ever reach connectTimeout, so this never reports a zero or
        // negative Duration.
        return Duration.ofMillis(connectTimeout);
    }

    /**
     * Built from the locally tracked value in seconds. The default 30 becomes PT30S.
     */
    public Duration soTimeOut() {
        // setSOTimeOut(int) accepts 0, so this can report PT0S. It never reports a negative
        // Duration.
        return Duration.ofSeconds(socketTimeout);
    }

    /**
     * This reports the value last passed to clientLifeTime(Duration). Until one is passed, it
     * reports socketTimeout.
     */
    public Duration clientLifeTime() {
        // With no lifetime set and the default socketTimeout of 30, this returns PT30S. After
        // setSOTimeOut(90) it returns PT1M30S, because it reads the field at call time rather than
        // a saved copy.
        return clientLifeTime != null ? clientLifeTime : Duration.ofSeconds(socketTimeout);
    }

    public void setURL(String url) {

    }

    /**
     * When mid servers are enabled, each request method except PutXml calls this. A proxy that a
     * caller sets here is then replaced by the primary mid server at the next such call. With mid
     * servers disabled, it stays.
     */
    public void setProxyDetails(String host, int port, String username, String password) {
        httpConnection.setProxyDetails(host, port, username, password);
    }

    /**
     * Target authentication is stored on the inner connection and so applies no matter which mid
     * server is the proxy.
     */
    public void setTargetAuthDetails(String host, int port, String userName, String password) {
        httpConnection.setTargetAuthDetails(host, port, userName, password);
    }

    /**
     * The properties are passed straight through, with no copy or validation in this class.
     */
    public void setConnectionProperties(Properties connectionProperty) {
        httpConnection.setConnectionProperties(connectionProperty);
    }

    /**
     * Zero is accepted here, unlike setTimeout(long). Only negative values are ignored, and they
     * also leave the inner connection untouched.
     */
    public void setSOTimeOut(int timeout) {
        // For example, setSOTimeOut(-5) changes nothing, while setSOTimeOut(0) stores 0 and
        // forwards 0.
        if (timeout < 0) {
            return;
        }
        // soTimeOut() reads this field as seconds. Its default of 30 gives 30 seconds.
        socketTimeout = timeout;
        // The inner connection receives the same seconds value that socketTimeout now holds, which
        // keeps soTimeOut() in step with what is applied.
        httpConnection.setSOTimeOut(timeout);
    }

    /**
     * Values below 1, including 0, are dropped, and both the field and the inner connection keep
     * their previous timeout.
     */
    public void setTimeout(long timeoutInMilliSeconds) {
        // For example, setTimeout(0) leaves connectTimeout at its earlier value, while
        // setTimeout(1) stores and forwards 1.
        if (timeoutInMilliSeconds < 1) {
            return;
        }
        // timeout() reads this field as milliseconds. Its default of 10000 gives 10 seconds.
        connectTimeout = timeoutInMilliSeconds;
        // Forwarded only after the local field is updated, so timeout() and the inner connection
        // agree on the accepted value.
        httpConnection.setTimeout(timeoutInMilliSeconds);
    }

    /**
     * Redirect handling is set on the inner connection only. The failover loops in this class do
     * not look at redirects.
     */
    public void setHandleRedirection(boolean value) {
        httpConnection.setHandleRedirection(value);
    }

    /**
     * The limit is forwarded unchanged, and this class keeps no copy to report back.
     */
    public void setRedirectionLimit(int limit) {
        httpConnection.setRedirectionLimit(limit);
    }

    /**
     * Forwarded to the inner connection, so the choice holds for every later request, retries
     * included.
     */
    public void setReadContent(boolean readContent) {
        httpConnection.setReadContent(readContent);
    }

    /**
     * Default headers are set once on the inner connection, so they travel with every attempt,
     * primary and retries alike.
     */
    public void setDefaultHeaders(NVPair[] headers) {
        httpConnection.setDefaultHeaders(headers);
    }

    public Response PostMultipart(String request, NVPair[] data, MultipartNVPair[] fileData, NVPair[] headers) throws Exception {
        // Failover pattern, also used by every request method below except PutXml. Try the
        // primary, log the failure, retry through each other available mid server, and rethrow if
        // all of them fail.
        if (midServerClient.isMidServerEnabled()) {
            // Resetting to the primary first undoes any secondary mid server left in place by an
            // earlier failover on this instance.
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            // The log names originalURI, not the request argument, so it shows the constructor's
            // endpoint whatever request is passed in.
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            // Holds the most recent failure so that it can be rethrown once every server has been
            // tried.
            Exception exception = null;
            try {
                // Only a thrown exception triggers failover. A response with an error status is
                // returned as is and is not retried.
                return httpConnection.PostMultipart(request, data, fileData, headers);
            }catch (Exception ex){
                exception = ex;
                // The primary's host and port are read from the singleton again for this log line,
                // after the failed attempt.
                log("[Request via Mid Server] [FAILED] : "+midServerClient.getPrimaryMidServer().getHost()+":"+midServerClient.getPrimaryMidServer().getPort()+" - Request original URL : "+originalURI+"\n Exception : "+Util.getStackTrace(ex));
            }
            // Each retry reuses the same arguments. A request body that can be read only once is
            // sent again as the same objects.
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                // Servers are matched on host only, so a mid server on the primary's host but a
                // different port is never tried. The primary's host is re-read on every pass of
                // the loop.
                if(!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try{
                        // The proxy switch is made on the shared inner connection. Each later
                        // call installs the primary again before its first attempt.
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        // Worked case: available servers A, B and C, where A has the primary's
                        // host. The primary attempt throws, A is skipped, B is tried and throws,
                        // and C is tried and returns. The caller gets C's response, and C stays
                        // installed as the proxy.
                        log("[Request via Mid Server] [High Availability] [RETRY] : "+currentMidServer.getHost()+":"+currentMidServer.getPort()+" - Request original URL : "+originalURI);
                        // The first retry that returns, whatever its status, ends the loop and
                        // leaves that server installed as the proxy.
                        return httpConnection.PostMultipart(request, data, fileData, headers);
                    }catch (Exception ex){
                        // Each failed retry replaces the stored exception, so earlier failures
                        // survive only in the log.
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : "+currentMidServer.getHost()+":"+currentMidServer.getPort()+" - Request original URL : "+originalURI+"\n Exception : "+Util.getStackTrace(exception));
                    }
                }
            }
            // This is never null here. The primary attempt either returned or set it, so the
            // caller gets the failure from the last server tried. If no other server is available,
            // that is the primary's own failure.
            throw exception;
        }else{
            // This branch does not clear a proxy installed earlier on the inner connection,
            // whether by the constructor, a caller or a past failover.
            log("[Direct Request] - Request original URL : "+originalURI);
        }
        // Reached only when mid servers are disabled, since the enabled branch always returns or
        // throws.
        return httpConnection.PostMultipart(request, data, fileData, headers);

    }

    public Response Post(String url, String formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for a string form body.
        if (midServerClient.isMidServerEnabled()) {
            // Enablement is read once at the top of the call. Once this branch is entered, the
            // call stays on the failover path even if the setting changes during the attempts.
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // ConnectException and SocketTimeoutException are both subclasses of Exception. A
                // refused connection or a read timeout on the primary therefore leads into the
                // retry loop.
                return httpConnection.Post(url, formData, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            // Servers are tried in the order getAvailableMidServers() returns them, and the
            // primary's host is skipped.
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // The url argument is the same on every attempt, and only the proxy
                        // differs from one attempt to the next.
                        return httpConnection.Post(url, formData, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            // The stored exception object itself is rethrown, so its original type, such as
            // SocketTimeoutException, reaches the caller unchanged.
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // On the direct path there is one attempt only, with no retry, so any exception goes
        // straight to the caller.
        return httpConnection.Post(url, formData, headers);
    }

    public Response Post(String url, String formData, NVPair[] formDatum, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, with both a string body and name-value form data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // Both formData and formDatum are passed together on each attempt. This class does
                // not combine or check them.
                return httpConnection.Post(url, formData, formDatum, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                // String equals compares host names exactly. The same machine listed once by name
                // and once by address is not treated as the primary's host, so it is tried.
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.Post(url, formData, formDatum, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            // At this point the last stored failure is rethrown, and the successful-response path
            // has already returned from inside the loop.
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // Reached only with mid servers disabled, and makes a single attempt through the inner
        // connection.
        return httpConnection.Post(url, formData, formDatum, headers);
    }

    public Response Post(String file, NVPair[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for name-value form data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The file and data arguments go to the inner connection unchanged, and the same
                // arrays are reused on each retry.
                return httpConnection.Post(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            // getAvailableMidServers() is called once per failover, after the primary attempt, so
            // the list reflects the singleton's state at that moment.
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.Post(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // The direct call passes the same three arguments the failover path would have used.
        return httpConnection.Post(file, data, headers);
    }

    public Response Post(String file, NVPair[] formdata, NVPair[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, with two sets of name-value data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // Both name-value arrays are handed over on each attempt exactly as the caller
                // gave them.
                return httpConnection.Post(file, formdata, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // A retry through a secondary mid server uses the same file, formdata,
                        // data and headers as the failed primary attempt.
                        return httpConnection.Post(file, formdata, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.Post(file, formdata, data, headers);
    }

    public Response PostXml(String file, String data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for an XML string body.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The XML body is a String, so a retry resends the same content.
                return httpConnection.PostXml(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // Only the proxy changes between this retry and the primary attempt.
                        // Headers and body are the same.
                        return httpConnection.PostXml(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // With mid servers disabled, the XML is posted once and any failure surfaces directly.
        return httpConnection.PostXml(file, data, headers);
    }

    public Response PostBytes(String file, byte[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for a raw byte body. The same array is sent again on
        // each retry.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The byte array is not copied here, so every attempt sends whatever the array
                // holds at the moment of that attempt.
                return httpConnection.PostBytes(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.PostBytes(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // The direct path sends the array once, with no failover.
        return httpConnection.PostBytes(file, data, headers);
    }

    public Response Head(String url, String formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for HEAD requests.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // A HEAD that gets any response, even an error status, returns here without trying
                // other mid servers.
                return httpConnection.Head(url, formData, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // A retried HEAD is sent through the secondary mid server with the same
                        // url, formData and headers.
                        return httpConnection.Head(url, formData, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.Head(url, formData, headers);
    }

    public Response Get(String url, String formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for GET requests.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // A GET that returns normally through the primary never touches the list of
                // available mid servers.
                return httpConnection.Get(url, formData, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // The response from the first secondary mid server that answers is
                        // returned, and the remaining servers in the list are not tried.
                        return httpConnection.Get(url, formData, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // The direct GET makes one attempt through the inner connection with whatever proxy it
        // already holds.
        return httpConnection.Get(url, formData, headers);
    }

    /**
     * Unlike the other verbs, this goes straight to the inner connection. It writes no request log
     * and has no mid server failover, though it still uses whatever proxy is currently set.
     */
    public Response PutXml(String file, String data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Worked case: a Get on this instance fails over to a secondary mid server B, then PutXml
        // is called. The PUT goes through B, since nothing here resets the proxy to the primary.
        return httpConnection.PutXml(file, data, headers);
    }

    public Response PatchXml(String file, String data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for an XML PATCH body.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // A PATCH that returns normally from the primary ends the call without logging a
                // failure.
                return httpConnection.PatchXml(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.PatchXml(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            // When every server has failed, the caller receives the last failure, whether that
            // came from the primary or from a secondary.
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.PatchXml(file, data, headers);
    }

    public Response Put(String file, NVPair[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for PUT with name-value data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The PUT's name-value data is reused as is for each attempt.
                return httpConnection.Put(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        // Each retry logs its target host and port before the call, so the log
                        // shows which server a later failure belongs to.
                        return httpConnection.Put(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.Put(file, data, headers);
    }

    public Response Patch(String file, NVPair[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for PATCH with name-value data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The PATCH uses the same shape: first the primary, then each other host in list
                // order.
                return httpConnection.Patch(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.Patch(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            // This throw is reached only after the primary and every differing host have each
            // thrown.
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.Patch(file, data, headers);
    }

    public Response Delete(String file, String data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for DELETE with a string argument.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The string data is passed unchanged on every attempt, whether to the primary or
                // to a secondary.
                return httpConnection.Delete(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.Delete(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // Direct DELETE with string data is a single attempt, with no mid server involvement.
        return httpConnection.Delete(file, data, headers);
    }

    public Response Delete(String file, NVPair[] data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for DELETE with name-value data.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // This overload differs from the string one only in taking name-value data. The
                // failover order and logging are the same.
                return httpConnection.Delete(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.Delete(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // Direct DELETE with name-value data is a single attempt, and failures reach the caller
        // unchanged.
        return httpConnection.Delete(file, data, headers);
    }

    public Response DeleteBody(String file, String data, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for DELETE with a string body.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // The body string goes to the inner connection as is on each attempt.
                return httpConnection.DeleteBody(file, data, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.DeleteBody(file, data, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        // This logs ex, which is the same object just stored in exception.
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.DeleteBody(file, data, headers);
    }

    public Response customHTTPMethod(String customHTTPMethod, String url, NVPair[] queryData, String formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart. The method name is passed through unchanged on every
        // attempt.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // queryData and formData are handed to the inner connection exactly as given, on
                // the primary attempt and on every retry.
                return httpConnection.customHTTPMethod(customHTTPMethod, url, queryData, formData, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.customHTTPMethod(customHTTPMethod, url, queryData, formData, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
                    }
                }
            }
            // The caller gets the last failure from the custom method, with its original exception
            // type.
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        return httpConnection.customHTTPMethod(customHTTPMethod, url, queryData, formData, headers);
    }

    public Response PutMultipart(String file, NVPair[] data, MultipartNVPair[] fileData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
        // Same failover as PostMultipart, for a multipart PUT.
        if (midServerClient.isMidServerEnabled()) {
            setProxyDetails(midServerClient.getPrimaryMidServer().getHost(), midServerClient.getPrimaryMidServer().getPort(), "", "");
            log("[Request via Mid Server]: [Primary]" + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI);
            Exception exception = null;
            try {
                // Both the name-value data and the multipart file data are passed again,
                // unchanged, on each retry.
                return httpConnection.PutMultipart(file, data, fileData, headers);
            } catch (Exception ex) {
                exception = ex;
                log("[Request via Mid Server] [FAILED] : " + midServerClient.getPrimaryMidServer().getHost() + ":" + midServerClient.getPrimaryMidServer().getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(ex));
            }
            for (MidServerInfo currentMidServer : midServerClient.getAvailableMidServers()) {
                if (!currentMidServer.getHost().equals(midServerClient.getPrimaryMidServer().getHost())) {
                    try {
                        setProxyDetails(currentMidServer.getHost(), currentMidServer.getPort(), "", "");
                        log("[Request via Mid Server] [High Availability] [RETRY] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI);
                        return httpConnection.PutMultipart(file, data, fileData, headers);
                    } catch (Exception ex) {
                        exception = ex;
                        log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + currentMidServer.getHost() + ":" + currentMidServer.getPort() + " - Request original URL : " + originalURI + "\n Exception : " + Util.getStackTrace(exception));
                    }
                }
            }
            throw exception;
        } else {
            log("[Direct Request] - Request original URL : " + originalURI);
        }
        // The direct multipart PUT is one attempt, with no failover.
        return httpConnection.PutMultipart(file, data, fileData, headers);
    }

    /**
     * Cookies come from the inner connection, which all attempts share, so cookies picked up
     * through any mid server appear here.
     */
    public List<Cookie> getCookies() {
        return httpConnection.getCookies();
    }

    /**
     * The timeline is read from the inner connection. Events from failed and successful attempts
     * on it are not separated here.
     */
    public List<String> getEventTimeLine() {
        return httpConnection.getEventTimeLine();
    }

    /**
     * Shuts down the inner connection. This wrapper releases nothing of its own.
     */
    public void shutdown(String testName) {
        httpConnection.shutdown(testName);
    }

    /**
     * The logger is set on the inner connection only. This class's own log lines go through EUMLog
     * instead.
     */
    public void setLogger(Logger soapClient) {
        httpConnection.setLogger(soapClient);
    }

    /**
     * The key manager factory is forwarded, so client certificate authentication applies to every
     * request on the inner connection.
     */
    public void setClientCertAuthentication(KeyManagerFactory passedKmf) {
        httpConnection.setClientCertAuthentication(passedKmf);
    }

    /**
     * The download size limit belongs to the inner connection, and this class does not check it.
     */
    public void setDownloadSize(long downloadSize) {
        httpConnection.setDownloadSize(downloadSize);
    }

    /**
     * SNI use is configured on the inner connection and holds for all later requests.
     */
    public void setUseSNI(boolean value) {
        httpConnection.setUseSNI(value);
    }

    /**
     * Forwarded unchanged. It affects how the inner connection measures its requests, not the
     * failover here.
     */
    public void includeStreamReadInLastByte(boolean value) {
        httpConnection.includeStreamReadInLastByte(value);
    }

    /**
     * The protocol string is passed as given, without parsing in this class.
     */
    public void setSSLProtocols(String sslProtocols) {
        httpConnection.setSSLProtocols(sslProtocols);
    }

    /**
     * Name server settings are forwarded. getNameServerUsed() reads the result back from the inner
     * connection.
     */
    public void setNameServer(String nameServer) {
        httpConnection.setNameServer(nameServer);
    }

    /**
     * Enables or disables the name server on the inner connection. This class keeps no copy of the
     * flag.
     */
    public void setNameServerEnabled(boolean nameServerEnabled) {
        httpConnection.setNameServerEnabled(nameServerEnabled);
    }

    /**
     * The int is forwarded as is, and this class attaches no meaning to its values.
     */
    public void setUseIPV6(int useIPV6) {
        httpConnection.setUseIPV6(useIPV6);
    }

    /**
     * DNS caching is a setting of the inner connection and is shared by every attempt.
     */
    public void setUseDNSCache(boolean useDNSCache) {
        httpConnection.setUseDNSCache(useDNSCache);
    }

    /**
     * The forced IP string is forwarded without parsing, so it applies to every attempt whichever
     * mid server is used.
     */
    public void setForcedIPs(String forcedIPs) {
        httpConnection.setForcedIPs(forcedIPs);
    }

    /**
     * This count belongs to the inner connection and is separate from the mid server failover.
     * With two other hosts available, one request here can make up to three calls into the inner
     * connection, each with its own retries.
     */
    public void setHttpRequestRetryCount(int count) {
        httpConnection.setHttpRequestRetryCount(count);
    }

    /**
     * Read from the inner connection after a request, so it reflects the latest attempt on it.
     */
    public String getResolvedIp() {
        return httpConnection.getResolvedIp();
    }

    /**
     * The tried IPs come from the inner connection, which every attempt shares.
     */
    public List<String> getTriedIPs() {
        return httpConnection.getTriedIPs();
    }

    /**
     * The failed IPs are tracked by the inner connection, not by the failover loops in this class.
     */
    public List<String> getFailedIPs() {
        return httpConnection.getFailedIPs();
    }

    /**
     * Server details are read from the inner connection as is.
     */
    public List<String> getServerDetails() {
        return httpConnection.getServerDetails();
    }

    /**
     * The Host header override is set on the inner connection and is sent with every attempt,
     * retries included.
     */
    public void setHostHeader(String hostHeader) {
        httpConnection.setHostHeader(hostHeader);
    }

    /**
     * Logs under "DEFAULT", while setContext logs under "default". A log setup that treats those
     * names as different will route them to different places.
     */
    private void log(String log) {
        // Every request log line in this class, including failure stack traces, goes through this
        // single call.
        EUMLog.log("DEFAULT", log);
    }

    /**
     * Each constant's URL is read once, when the enum class is initialised. Later changes to the
     * values in S247PollerCommunicationUtil are not seen by these constants.
     */
    public enum DataCenter {
        /**
         * The getter runs while the enum class initialises. If it throws, the enum class fails to
         * initialise and no constant can be used.
         */
        PLUS_POLLER(S247PollerCommunicationUtil.getPlusServerURL()),
        PLUS_POLLER_SECONDARY(S247PollerCommunicationUtil.getPlus2ServerURL()),
        PLUS_NETWORK(S247PollerCommunicationUtil.getPlusNetworkUrl()),
        WMS(S247PollerCommunicationUtil.getWMSServerURL()),
        ;

        /**
         * Holds the base URL read at initialisation. The constructor appends its suffix to this
         * value.
         */
        private final String url;

        /**
         * Stores the URL as given, with no check for null or format.
         */
        DataCenter(String url) {
            this.url = url;
        }

        /**
         * Returns the stored base URL. The constructor reads it once per instance.
         */
        public String getUrl() {
            return url;
        }
    }
}
