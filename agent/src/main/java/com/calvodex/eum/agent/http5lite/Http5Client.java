/*
 * Builds and holds one Apache HttpClient 5 classic client and runs requests through it, logging
 * every failure under a configurable module name. build reads proxy settings from
 * ServerAgentConstants, turns them into a proxy host plus basic and NTLM credentials, and can
 * install a custom SSL socket factory. setSSLVersion can later swap in a client built around a
 * caller-supplied connection manager. Callers must build first, then execute, then close, since
 * all three share the httpClient field.
 */
package com.calvodex.eum.agent.http5lite;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.httpmodule.PollerSSLUtil;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.util.Objects;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;

public class Http5Client {

    /**
     * Label passed to EUMLog; the constructor replaces it only with a non-null, non-empty value.
     */
    private String logModule = "DOWNLOAD";

    public static final String LOG_PREFIX = "[Http5Client] : ";

    /**
     * proxy, authScope and credentialsProvider are filled only when a proxy is needed, and are
     * never reset, so a later build reuses values from an earlier one.
     */
    private HttpHost proxy = null;

    private AuthScope authScope = null;

    private BasicCredentialsProvider credentialsProvider = null;

    /**
     * Stays null until build or setSSLVersion succeeds; executeHttpRequest and close then fail
     * into their catch blocks and log.
     */
    private CloseableHttpClient httpClient = null;



    public Http5Client() {

    }

    public Http5Client(String logModule){
        if (Objects.nonNull(logModule) && !logModule.isEmpty()){
            this.logModule = logModule;
        }
    }
    /**
     * Returns early without touching the fields when no proxy is configured; otherwise any
     * failure, such as a non-numeric port or a null user, becomes an IllegalStateException.
     */
    private void setProxyAuthentication() {
        try {
            if (!ServerAgentConstants.isProxyNeeded()) {
                return;
            }

            String proxyHost = ServerAgentConstants.getProxyHost();
            int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
            String username = ServerAgentConstants.getProxyUser();
            String password = ServerAgentConstants.getProxyPwd();

            // NTLM domain and workstation default to empty strings unless set as system
            // properties.
            String domain = System.getProperty("proxy.ntlm.domain", "");
            String workstation = System.getProperty("proxy.ntlm.workstation", "");

            int backslashIndex = username.indexOf("\\");
            if (backslashIndex != -1) {
                domain = username.substring(0, backslashIndex);
                username = username.substring(backslashIndex + 1);
            }


            proxy = new HttpHost(proxyHost, proxyPort);

            authScope = new AuthScope(proxyHost, proxyPort);

            credentialsProvider = new BasicCredentialsProvider();

            // Credentials registered for the proxy host and port without naming a scheme.
            credentialsProvider.setCredentials(authScope, new UsernamePasswordCredentials(username, password.toCharArray()));

            // A second entry limited to the NTLM scheme carries NTCredentials, so NTLM challenges
            // receive the domain and workstation.
            credentialsProvider.setCredentials(new AuthScope(null, proxyHost, proxyPort, null, "NTLM"), new NTCredentials(username, password.toCharArray(), workstation, domain));

        }catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in setProxyAuthentication : " + e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }


    public void build(){
        build(false);
    }

    /**
     * Any exception, including the one thrown for bad proxy settings, is only logged, leaving
     * httpClient as it was before the call.
     */
    public void build(boolean trustAllCertificates){
        try {
            setProxyAuthentication();

            HttpClientBuilder clientBuilder = HttpClients.custom()
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .setProxy(proxy);

            // Only this branch sets a connection manager, using
            // PollerSSLUtil.createTrustAllSocketFactory; otherwise the builder chooses its own.
            if(trustAllCertificates) {
                EUMLog.log(logModule, LOG_PREFIX + "Building Http5Client with trust-all SSL (ignoreTrust) enabled.");
                HttpClientConnectionManager connManager =
                        PoolingHttpClientConnectionManagerBuilder.create()
                                .setSSLSocketFactory(PollerSSLUtil.createTrustAllSocketFactory())
                                .build();
                clientBuilder.setConnectionManager(connManager);
            }

            httpClient = clientBuilder.build();

        }catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in build : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null on timeouts or any other exception, so callers must check for null and close a
     * non-null response.
     */
    public CloseableHttpResponse executeHttpRequest(HttpUriRequestBase request, HttpClientContext context) {
        try{
            return httpClient.execute(request, context);
        }catch (ConnectTimeoutException e){
            EUMLog.log(logModule,LOG_PREFIX + "ConnectTimeoutException in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (SocketTimeoutException e){
            EUMLog.log(logModule,LOG_PREFIX + "SocketTimeoutException in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Same as the context version but lets the client create its own execution context.
     */
    public CloseableHttpResponse executeHttpRequest(HttpUriRequestBase request) {
        try{
            return httpClient.execute(request);
        }
        catch (ConnectTimeoutException e){
            EUMLog.log(logModule,LOG_PREFIX + "ConnectTimeoutException in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (SocketTimeoutException e){
            EUMLog.log(logModule,LOG_PREFIX + "SocketTimeoutException in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in executeHttpRequest : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces httpClient with a client holding only the given manager; proxy and credentials set
     * by build are not carried over.
     */
    public void setSSLVersion(PoolingHttpClientConnectionManager connManager) {
        try{
            httpClient = HttpClients.custom()
                    .setConnectionManager(connManager)
                    .build();
        }catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in setSSLVersion : " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Errors on closing, including a never-built client, are logged and not rethrown.
     */
    public void close() {
        try {
            httpClient.close();
        }catch (Exception e){
            EUMLog.log(logModule,LOG_PREFIX + "Exception in close : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
