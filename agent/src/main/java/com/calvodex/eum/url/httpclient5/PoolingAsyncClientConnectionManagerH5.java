package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.url.httpclient.SSLCertProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.ConnectExceptionSupport;
import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.nio.AsyncClientConnectionOperator;
import org.apache.hc.client5.http.nio.ManagedAsyncClientConnection;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.URIScheme;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.NamedEndpoint;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.reactor.ConnectionInitiator;
import org.apache.hc.core5.reactor.IOSession;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Connection pool of the H5 clients. New connections of a request made with an
 * HttpClientContextH5 are opened through MultihomeIOSessionRequesterH5 (which resolves the host
 * itself, honours the IP preferences and the private IP restriction of the context) and record on
 * the context the connect start and end, the IPs tried and failed, the IP connected to and the
 * TLS handshake start and end with the negotiated protocol, cipher suite, ALPN and certificate.
 */
public class PoolingAsyncClientConnectionManagerH5 extends PoolingAsyncClientConnectionManager {

	public PoolingAsyncClientConnectionManagerH5(TlsStrategy tlsStrategy, PoolConcurrencyPolicy poolConcurrencyPolicy, PoolReusePolicy poolReusePolicy,
			TimeValue timeToLive) {
		super(new ConnectionOperatorH5(tlsStrategy), poolConcurrencyPolicy, poolReusePolicy, timeToLive);
	}

	/**
	 * Hands the socket and TLS work to the library's own operator; only the way the socket is
	 * opened and the timings around it are its own.
	 */
	static class ConnectionOperatorH5 implements AsyncClientConnectionOperator {

		/**
		 * The library operator resolves the host before it connects; here the resolving is done
		 * by MultihomeIOSessionRequesterH5, so it is given a single unresolved stand-in address.
		 */
		private static final DnsResolver DEFERRED_RESOLVER = new DnsResolver() {

			@Override
			public InetAddress[] resolve(String host) throws UnknownHostException {
				return new InetAddress[] { InetAddress.getByAddress(host, new byte[4]) };
			}

			@Override
			public String resolveCanonicalHostname(String host) throws UnknownHostException {
				return host;
			}
		};

		private final AsyncClientConnectionOperator delegate;
		private final MultihomeIOSessionRequesterH5 sessionRequester = new MultihomeIOSessionRequesterH5();

		ConnectionOperatorH5(TlsStrategy tlsStrategy) {
			this.delegate = new PoolingAsyncClientConnectionManagerBuilder() {
				AsyncClientConnectionOperator operator() {
					return createConnectionOperator(tlsStrategy, null, DEFERRED_RESOLVER);
				}
			}.operator();
		}

		@Override
		public Future<ManagedAsyncClientConnection> connect(ConnectionInitiator connectionInitiator, HttpHost host, SocketAddress localAddress,
				Timeout connectTimeout, Object attachment, FutureCallback<ManagedAsyncClientConnection> callback) {
			return connect(connectionInitiator, host, null, localAddress, connectTimeout, attachment, null, callback);
		}

		@Override
		public Future<ManagedAsyncClientConnection> connect(final ConnectionInitiator connectionInitiator, final HttpHost endpointHost,
				NamedEndpoint endpointName, SocketAddress localAddress, Timeout connectTimeout, Object attachment, HttpContext context,
				final FutureCallback<ManagedAsyncClientConnection> callback) {
			final HttpClientContextH5 contextH5 = context instanceof HttpClientContextH5 ? (HttpClientContextH5) context : new HttpClientContextH5();
			final boolean secure = URIScheme.HTTPS.same(endpointHost.getSchemeName());

			ConnectionInitiator sessionInitiator = new ConnectionInitiator() {

				@Override
				public Future<IOSession> connect(NamedEndpoint remoteEndpoint, SocketAddress remoteAddress, SocketAddress local, Timeout timeout,
						Object sessionAttachment, final FutureCallback<IOSession> sessionCallback) {
					return sessionRequester.connect(new AttemptInitiator(connectionInitiator, contextH5), remoteEndpoint, null, local, timeout,
							sessionAttachment, new FutureCallback<IOSession>() {

								@Override
								public void completed(IOSession session) {
									// The library operator starts the TLS handshake from this callback.
									if (secure) {
										contextH5.setSslStartTime(System.currentTimeMillis());
									}
									ClientTlsStrategyBuilderH5.CURRENT_CONTEXT.set(contextH5);
									try {
										sessionCallback.completed(session);
									} finally {
										ClientTlsStrategyBuilderH5.CURRENT_CONTEXT.remove();
									}
								}

								@Override
								public void failed(Exception ex) {
									// Carried past the library operator unchanged, see below.
									sessionCallback.failed(new PassThroughException(ex));
								}

								@Override
								public void cancelled() {
									sessionCallback.cancelled();
								}
							}, contextH5);
				}
			};

			return delegate.connect(sessionInitiator, endpointHost, endpointName, localAddress, connectTimeout, attachment, context,
					new FutureCallback<ManagedAsyncClientConnection>() {

						@Override
						public void completed(ManagedAsyncClientConnection connection) {
							if (secure) {
								recordTls(contextH5, connection);
							}
							if (callback != null) {
								callback.completed(connection);
							}
						}

						@Override
						public void failed(Exception ex) {
							if (callback != null) {
								callback.failed(ex instanceof PassThroughException ? (Exception) ex.getCause() : ex);
							}
						}

						@Override
						public void cancelled() {
							if (callback != null) {
								callback.cancelled();
							}
						}
					});
		}

		@Override
		public void upgrade(ManagedAsyncClientConnection connection, HttpHost host, Object attachment) {
			delegate.upgrade(connection, host, attachment);
		}

		@Override
		public void upgrade(ManagedAsyncClientConnection connection, HttpHost endpointHost, NamedEndpoint endpointName, Object attachment,
				HttpContext context, final FutureCallback<ManagedAsyncClientConnection> callback) {
			if (!(context instanceof HttpClientContextH5)) {
				delegate.upgrade(connection, endpointHost, endpointName, attachment, context, callback);
				return;
			}
			final HttpClientContextH5 contextH5 = (HttpClientContextH5) context;
			contextH5.setSslStartTime(System.currentTimeMillis());
			ClientTlsStrategyBuilderH5.CURRENT_CONTEXT.set(contextH5);
			try {
				delegate.upgrade(connection, endpointHost, endpointName, attachment, context, new FutureCallback<ManagedAsyncClientConnection>() {

					@Override
					public void completed(ManagedAsyncClientConnection upgraded) {
						recordTls(contextH5, upgraded);
						if (callback != null) {
							callback.completed(upgraded);
						}
					}

					@Override
					public void failed(Exception ex) {
						if (callback != null) {
							callback.failed(ex);
						}
					}

					@Override
					public void cancelled() {
						if (callback != null) {
							callback.cancelled();
						}
					}
				});
			} finally {
				ClientTlsStrategyBuilderH5.CURRENT_CONTEXT.remove();
			}
		}

		private static void recordTls(HttpClientContextH5 context, ManagedAsyncClientConnection connection) {
			long now = System.currentTimeMillis();
			context.setSslEndTime(now);
			SSLSession sslSession = connection.getSSLSession();
			if (sslSession == null) {
				return;
			}
			context.setAttribute("cipherSuiteUsed", sslSession.getCipherSuite());
			context.setAttribute("protocolUsed", sslSession.getProtocol());
			TlsDetails tlsDetails = connection.getTlsDetails();
			context.setAttribute("ALPN_Negotiated", tlsDetails != null && tlsDetails.getApplicationProtocol() != null ? tlsDetails.getApplicationProtocol() : "");
			try {
				Certificate[] certificates = sslSession.getPeerCertificates();
				if (certificates != null && certificates.length > 0 && certificates[0] instanceof X509Certificate) {
					context.setAttribute(SSLCertProperties.SSL_CERT_DETAILS, SSLCertProperties.from((X509Certificate) certificates[0]));
				}
			} catch (IOException e) {
				// no peer certificate to keep
			}
			context.addToEventTimeLine(now, "ssl.handshake.end", sslSession.getProtocol(), sslSession.getCipherSuite());
		}
	}

	/**
	 * Opens the socket to one address; records the attempt on the context.
	 */
	static class AttemptInitiator implements ConnectionInitiator {

		private final ConnectionInitiator initiator;
		private final HttpClientContextH5 context;

		AttemptInitiator(ConnectionInitiator initiator, HttpClientContextH5 context) {
			this.initiator = initiator;
			this.context = context;
		}

		@Override
		public Future<IOSession> connect(final NamedEndpoint remoteEndpoint, final SocketAddress remoteAddress, SocketAddress localAddress,
				Timeout timeout, Object attachment, final FutureCallback<IOSession> callback) {
			final InetAddress address = remoteAddress instanceof InetSocketAddress ? ((InetSocketAddress) remoteAddress).getAddress() : null;
			final String ip = address != null ? address.getHostAddress() : String.valueOf(remoteAddress);
			context.setConStartTime(System.currentTimeMillis());
			context.addTriedIp(ip);
			return initiator.connect(remoteEndpoint, remoteAddress, localAddress, timeout, attachment, new FutureCallback<IOSession>() {

				@Override
				public void completed(IOSession session) {
					context.setConEndTime(System.currentTimeMillis());
					context.setAttribute("connectedip", ip);
					callback.completed(session);
				}

				@Override
				public void failed(Exception ex) {
					context.addFailedIp(ip, String.valueOf(ex.getMessage()));
					if (ex instanceof IOException && address != null) {
						callback.failed(ConnectExceptionSupport.enhance((IOException) ex, remoteEndpoint, address));
					} else {
						callback.failed(ex);
					}
				}

				@Override
				public void cancelled() {
					callback.cancelled();
				}
			});
		}
	}

	/**
	 * Wraps a failure of the socket so that the library operator, which would describe it with its
	 * stand-in address, passes it on as it is.
	 */
	static class PassThroughException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		PassThroughException(Exception cause) {
			super(cause);
		}
	}
}
