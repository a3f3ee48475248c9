/*
 * Builds, caches, starts and closes Apache HttpClient 5 async clients. getHttpClient5 first asks
 * isSeparateH5ClientNeeded whether the caller gets a fresh client from
 * createMultiThreadHttpClient5. Otherwise it looks the client up in a static map keyed by
 * interface name plus version policy, creating it on first use. Every access to that map
 * synchronizes on the map itself. removeHttpClient5 takes entries out under the same lock and
 * closes them. Clients built for the separate case are never put in the map, so removeHttpClient5
 * never reaches them.
 */
package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.url.httpclient.HttpClientConfiguration;
import com.calvodex.eum.url.httpclient.Site24x7TrustManager;
import com.calvodex.eum.util.EUMLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.KerberosConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.ChainElement;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.DefaultUserTokenHandler;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.auth.SPNegoSchemeFactory;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.function.Factory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Lookup;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.http2.HttpVersionPolicy;
import org.apache.hc.core5.http2.config.H2Config;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.reactor.IOReactorStatus;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.hc.core5.util.Timeout;

/**
 * this class is used to manage HC5's HttpAsyncClients. that is, creation, maintenence and removal of the same.
 *
 */
public class HttpClientHolder5 {
    private static HashMap<String, CloseableHttpAsyncClient> clientMapH5 = new HashMap<String, CloseableHttpAsyncClient>();
    /**
     * Names of all three version policies, used to rebuild every possible key when
     * removeHttpClient5 is given no policy.
     */
    private static final String[] H_5_HTTP_VERSION_POLICIES = {HttpVersionPolicy.FORCE_HTTP_1.name(), HttpVersionPolicy.FORCE_HTTP_2.name(), HttpVersionPolicy.NEGOTIATE.name()};

    /**
     * returns appropriate HC5 client based on the context and httpClientConfiguration
     *
     * @param interfaceName      can be one of inbuilt jobs(static) or probe or user specified value where user specified value can be any IP or one of the inbuilt job.
     */
    public static CloseableHttpAsyncClient getHttpClient5(String interfaceName, KeyManagerFactory keyManagerFactory, HttpVersionPolicy httpVersionPolicy, HttpClientConfiguration httpClientConfiguration) {
        // A null policy falls back to HTTP/1.1 only, so the key suffix built below and the
        // client's own policy always match.
        if (httpVersionPolicy == null) {
            httpVersionPolicy = HttpVersionPolicy.FORCE_HTTP_1;
        }

        // The names "default" and "probe", or any non-null key manager factory, get a new client
        // on every call. That client is not cached and is already started by
        // createMultiThreadHttpClient5.
        if (HttpClientHolder5.isSeparateH5ClientNeeded(interfaceName, keyManagerFactory)) {

            return createMultiThreadHttpClient5(interfaceName, keyManagerFactory, httpVersionPolicy, httpClientConfiguration);
        }

        // Because the policy is part of the key, one interface can hold up to three cached
        // clients, one per policy.
        interfaceName = interfaceName + "-" + httpVersionPolicy.name();

        CloseableHttpAsyncClient closeableHttpAsyncClient;
        // Check and put happen under one lock, so two threads asking for the same new key build
        // only one client. Building inside the lock makes other lookups wait until it finishes.
        synchronized (clientMapH5) {
            if (!clientMapH5.containsKey(interfaceName)) {
                clientMapH5.put(interfaceName, createMultiThreadHttpClient5(interfaceName, keyManagerFactory, httpVersionPolicy, httpClientConfiguration));
            }
            closeableHttpAsyncClient = clientMapH5.get(interfaceName);
        }


        // A cached client whose reactor is no longer ACTIVE is started again before it is handed
        // out. A newly built client is already ACTIVE and skips this.
        if (!closeableHttpAsyncClient.getStatus().equals(IOReactorStatus.ACTIVE)) {
            closeableHttpAsyncClient.start();
        }
        return closeableHttpAsyncClient;
    }

    /**
     * used to create H5 http client object
     *
     * @param interfaceName  can be one of inbuilt jobs(static) or probe or user specified value where user specified value can be any IP or one of the inbuilt job.
     */
    public static CloseableHttpAsyncClient createMultiThreadHttpClient5(String interfaceName, KeyManagerFactory keyManagerFactory, HttpVersionPolicy httpVersionPolicy, HttpClientConfiguration httpClientConfiguration) {
        // Create a custom trust manager
        X509ExtendedTrustManager tm = null;
        // These two configuration flags choose the trust manager below and the hostname verifier
        // further down.
        boolean ignoreTrust = httpClientConfiguration.isIgnoreTrust();
        boolean ignoreHostNameVerification = httpClientConfiguration.isIgnoreHost();
        // If creating the trust manager throws, tm stays null. SSLContext.init then receives null
        // trust managers and falls back to the platform's default ones.
        try {
            tm = ignoreTrust ? Site24x7TrustManager.createTrustAll() : Site24x7TrustManager.createCapturing();
        } catch (Exception e) {
            tm = null;
        }

        // Create a custom SSL context
        final ClientTlsStrategyBuilderH5 tlsStrategyBuilder = ClientTlsStrategyBuilderH5.create().useSystemProperties();
        try {
                // If getInstance or init throws, the exception is only printed. The custom
                // context, protocol list, hostname verifier and details factory are then never
                // set, and the strategy is built from the builder's other settings.
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.3");
                sslcontext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(), tm == null ? null : new TrustManager[]{tm}, null);
                tlsStrategyBuilder.setSslContext(sslcontext);
                tlsStrategyBuilder.setTlsVersions(TLS.V_1_3.id, TLS.V_1_2.id, TLS.V_1_1.id, TLS.V_1_0.id, "SSLv3");
                tlsStrategyBuilder.setHostnameVerifier(ignoreHostNameVerification ? (HostnameVerifier) NoopHostnameVerifier.INSTANCE : (HostnameVerifier) new DefaultHostnameVerifier());
                // The version defaults to "1.8" when the property is missing. On a Java 8 runtime,
                // TLS details are read straight from the SSLEngine's session and negotiated
                // application protocol. On other runtimes the builder keeps its own handling.
                String javaVersion = System.getProperty("java.version","1.8");
                if (javaVersion.contains("1.8")) {
                    tlsStrategyBuilder.setTlsDetailsFactory(new Factory<SSLEngine, TlsDetails>() {
                        @Override
                        public TlsDetails create(final SSLEngine sslEngine) {
                            return new TlsDetails(sslEngine.getSession(), sslEngine.getApplicationProtocol());
                        }
                    });
                }
        } catch (final KeyManagementException | NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        // Create a registry of the supported authentication schemes.
        KerberosConfig krbConfig = KerberosConfig.custom().setUseCanonicalHostname(KerberosConfig.Option.DISABLE).build();
        // SPNEGO and Kerberos share krbConfig, which has canonical hostname lookup disabled, so
        // the host name from the request is used as given.
        Lookup<AuthSchemeFactory> authSchemeRegister = RegistryBuilder.<AuthSchemeFactory>create()
                .register("Basic", BasicSchemeFactory.INSTANCE)
                .register("Digest", DigestSchemeFactory.INSTANCE)
                .register("NTLM", NTLMSchemeFactory.INSTANCE)
                .register("Negotiate", new SPNegoSchemeFactory(krbConfig, SystemDefaultDnsResolver.INSTANCE))
                .register("Kerberos", new KerberosSchemeFactory(krbConfig, SystemDefaultDnsResolver.INSTANCE))
                .build();

        // Create connection manager with custom configuration.
        final PoolingAsyncClientConnectionManagerBuilderH5 connectionManagerBuilder = PoolingAsyncClientConnectionManagerBuilderH5.create()
                .setTlsStrategy(tlsStrategyBuilder.build()).setConnPoolPolicy(PoolReusePolicy.FIFO);
        // Pool limits change only for a positive per-route value; zero or negative keeps the
        // builder's defaults. The total is at least 25: a per-route value of 10 gives 25 total,
        // and 40 gives 40.
        int maxConnPerRoute = httpClientConfiguration.getMaxConnPerRoute();
        if (maxConnPerRoute > 0) {
            int maxConnTotal = Math.max(maxConnPerRoute, 25);
            connectionManagerBuilder.setMaxConnPerRoute(maxConnPerRoute);
            connectionManagerBuilder.setMaxConnTotal(maxConnTotal);
        }
        final PoolingAsyncClientConnectionManagerH5 pm = connectionManagerBuilder.build();


        // Create async client with custom configuration
        final HttpAsyncClientBuilder httpAsyncClientBuilder = HttpAsyncClientBuilder.create().setConnectionManager(pm)
                .setVersionPolicy(httpVersionPolicy)
                .setH2Config(H2Config.custom()

                        .setMaxConcurrentStreams(1)
                        .setMaxHeaderListSize(256 * 1024)
                        .setPushEnabled(false)
                        .build())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setExpectContinueEnabled(Boolean.FALSE)
                        .setRedirectsEnabled(Boolean.TRUE)
                        .setCircularRedirectsAllowed(Boolean.TRUE)
                        .setMaxRedirects(10)
                        .setConnectTimeout(Timeout.ofSeconds(10))
                        .build())
                .setIOReactorConfig(IOReactorConfig.custom()
                        .setSoTimeout(Timeout.ofSeconds(httpClientConfiguration.getSoTimeout()))
                        .setSoReuseAddress(Boolean.FALSE)
                        .setIoThreadCount(httpClientConfiguration.getIoThread())
                        .build()
                )
                .setRedirectStrategy(new DefaultRedirectStrategyH5())
                .setRetryStrategy(new DefaultHttpRequestRetryStrategyH5(1, Timeout.ofMilliseconds(5)))
                .setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
                .addExecInterceptorBefore(ChainElement.MAIN_TRANSPORT.name(), ChainElement.MAIN_TRANSPORT.name(), new HttpAsyncMainClientExecH5(DefaultConnectionKeepAliveStrategy.INSTANCE, DefaultUserTokenHandler.INSTANCE))
                .addRequestInterceptorFirst(new H5RequestInterceptor())
                .setDefaultAuthSchemeRegistry(authSchemeRegister)
                ;
        // With a proxy configured, every route goes through that host and port.
        // DefaultSchemePortResolver supplies the default port for the scheme. Without a proxy, the
        // builder's default routing applies.
        if (httpClientConfiguration.hasProxy()) {
            httpAsyncClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(httpClientConfiguration.getProxyHost(), httpClientConfiguration.getProxyPort()), DefaultSchemePortResolver.INSTANCE));

        }
        // The built client allows one concurrent HTTP/2 stream per connection with push off, a 10
        // second connect timeout, and up to 10 redirects, circular ones included. Its socket
        // timeout in seconds and its I/O thread count come from the configuration.
        // HttpAsyncMainClientExecH5 is inserted before the main transport step.
        final CloseableHttpAsyncClient httpAsyncClient = httpAsyncClientBuilder
                .build();


        // Start the client
        httpAsyncClient.start();
        // The client leaves here already started, so getHttpClient5 finds it ACTIVE.
        return httpAsyncClient;
    }

    /**
     * returns true, if we want to create a separate http client instance instead of using a cached one,
     * that is for the static interfaces (default, probe) or when a key manager factory is given
     */
    public static boolean isSeparateH5ClientNeeded(String interfaceName, final KeyManagerFactory kmf) {
        return interfaceName.equals("default") || interfaceName.equals("probe") || kmf != null;
    }

    /**
     * used to close active client corresponding to interface
     *
     * @param interfaceName  can be one of inbuilt jobs(static) or probe or user specified value where user specified value can be any IP or one of the inbuilt job.
     */
    public static void removeHttpClient5(String interfaceName, HttpVersionPolicy httpVersionPolicy) throws Exception {
        try {
            // A null name has no cache entry to remove, so the method returns at once.
            if(interfaceName == null) {
                return;
            }
            // Passing a null factory makes the check depend on the name alone; "default" and
            // "probe" are never cached, so there is nothing to close.
            if (isSeparateH5ClientNeeded(interfaceName, null)) {
                return;
            }
            // With a policy given, only that single key is removed; the other policies' clients
            // for the interface stay cached.
            if(httpVersionPolicy != null){
                interfaceName = interfaceName + "-" + httpVersionPolicy.name();
                CloseableHttpAsyncClient tempClient;
                synchronized (clientMapH5) {
                    // Removal happens under the lock and closing happens after it, so other
                    // lookups are not blocked while the client shuts down. CloseMode.IMMEDIATE
                    // does not wait for requests still in flight.
                    tempClient = clientMapH5.remove(interfaceName);
                }
                if (tempClient != null) {
                    tempClient.close(CloseMode.IMMEDIATE);
                }
                return;
            }

            // With no policy, all three possible keys are tried. Keys that were never cached
            // return null and are skipped.
            for (String versionPolicy : H_5_HTTP_VERSION_POLICIES) {

                CloseableHttpAsyncClient tempClient;
                synchronized (clientMapH5) {
                    tempClient = clientMapH5.remove(interfaceName + "-" + versionPolicy);
                }
                if (tempClient != null) {
                    tempClient.close(CloseMode.IMMEDIATE);
                }
            }
        } catch (Exception e) {
            // Only an exception carrying exactly this message reaches the caller; every other
            // exception is logged at debug level and swallowed.
            if ("Operation not permitted to shutdown default HTTPClient for HTTP/1.1 protocol".equals(e.getMessage())) {
                throw e;
            }
            EUMLog.log("DEBUG","Exception while killing H5 client" + e.getMessage());
        }
    }
}
