package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.url.httpclient.SSLCertProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.core5.function.Factory;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.reactor.ssl.SSLBufferMode;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.hc.core5.ssl.SSLContexts;

/**
 * Builds the TLS strategy of the H5 clients. The strategy it builds applies, on each new TLS
 * engine, the per-request settings of the HttpClientContextH5 that the connection operator of
 * PoolingAsyncClientConnectionManagerH5 is connecting for: the engine itself is kept on the
 * context (SSL_ENGINE), "sslProtocols" (comma separated) limits the enabled protocols and an
 * "SNISupported" of FALSE leaves out the server name indication.
 */
public class ClientTlsStrategyBuilderH5 {

	/**
	 * Context of the connection being set up on this thread; the TLS engine is created and
	 * initialised on the thread that starts the handshake.
	 */
	static final ThreadLocal<HttpClientContextH5> CURRENT_CONTEXT = new ThreadLocal<HttpClientContextH5>();

	private SSLContext sslContext;
	private String[] tlsVersions;
	private HostnameVerifier hostnameVerifier;
	private Factory<SSLEngine, TlsDetails> tlsDetailsFactory;
	private boolean systemProperties;

	public static ClientTlsStrategyBuilderH5 create() {
		return new ClientTlsStrategyBuilderH5();
	}

	public ClientTlsStrategyBuilderH5 useSystemProperties() {
		this.systemProperties = true;
		return this;
	}

	public ClientTlsStrategyBuilderH5 setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	public ClientTlsStrategyBuilderH5 setTlsVersions(String... tlsVersions) {
		this.tlsVersions = tlsVersions;
		return this;
	}

	public ClientTlsStrategyBuilderH5 setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
		return this;
	}

	public ClientTlsStrategyBuilderH5 setTlsDetailsFactory(Factory<SSLEngine, TlsDetails> tlsDetailsFactory) {
		this.tlsDetailsFactory = tlsDetailsFactory;
		return this;
	}

	public TlsStrategy build() {
		SSLContext context = sslContext != null ? sslContext : (systemProperties ? SSLContexts.createSystemDefault() : SSLContexts.createDefault());
		String[] versions = tlsVersions != null ? tlsVersions : (systemProperties ? HttpsSupport.getSystemProtocols() : null);
		String[] ciphers = systemProperties ? HttpsSupport.getSystemCipherSuits() : null;
		HostnameVerifier verifier = hostnameVerifier != null ? hostnameVerifier : HttpsSupport.getDefaultHostnameVerifier();
		return new TlsStrategyH5(context, versions, ciphers, verifier, tlsDetailsFactory);
	}

	/**
	 * The host name is checked by the given verifier only (not by the trust manager as well), so a
	 * no-op verifier really skips the check.
	 */
	@SuppressWarnings("deprecation")
	static class TlsStrategyH5 extends DefaultClientTlsStrategy {

		TlsStrategyH5(SSLContext sslContext, String[] supportedProtocols, String[] supportedCipherSuites, HostnameVerifier hostnameVerifier,
				Factory<SSLEngine, TlsDetails> tlsDetailsFactory) {
			super(sslContext, supportedProtocols, supportedCipherSuites, SSLBufferMode.STATIC, hostnameVerifier, tlsDetailsFactory);
		}

		@Override
		protected void initializeEngine(SSLEngine sslEngine) {
			HttpClientContextH5 context = CURRENT_CONTEXT.get();
			if (context == null) {
				return;
			}
			context.setAttribute(SSLCertProperties.SSL_ENGINE, sslEngine);
			Object sslProtocols = context.getAttribute("sslProtocols");
			if (sslProtocols instanceof String && !((String) sslProtocols).trim().isEmpty()) {
				List<String> protocols = new ArrayList<String>();
				for (String protocol : ((String) sslProtocols).split(",")) {
					if (!protocol.trim().isEmpty()) {
						protocols.add(protocol.trim());
					}
				}
				sslEngine.setEnabledProtocols(protocols.toArray(new String[0]));
			}
			if (Boolean.FALSE.equals(context.getAttribute("SNISupported"))) {
				SSLParameters sslParameters = sslEngine.getSSLParameters();
				sslParameters.setServerNames(Collections.emptyList());
				sslEngine.setSSLParameters(sslParameters);
			}
			String[] applicationProtocols = sslEngine.getSSLParameters().getApplicationProtocols();
			context.setAttribute("ALPN_Requested", applicationProtocols != null ? String.join(",", applicationProtocols) : "");
			context.addToEventTimeLine(System.currentTimeMillis(), "ssl.handshake.start", sslEngine.getPeerHost());
		}
	}
}
