package com.calvodex.eum.url.httpclient5;

import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;

/**
 * Builds a PoolingAsyncClientConnectionManagerH5.
 */
public class PoolingAsyncClientConnectionManagerBuilderH5 {

	private TlsStrategy tlsStrategy;
	private PoolReusePolicy connPoolPolicy;
	private int maxConnTotal;
	private int maxConnPerRoute;

	public static PoolingAsyncClientConnectionManagerBuilderH5 create() {
		return new PoolingAsyncClientConnectionManagerBuilderH5();
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setTlsStrategy(TlsStrategy tlsStrategy) {
		this.tlsStrategy = tlsStrategy;
		return this;
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setConnPoolPolicy(PoolReusePolicy connPoolPolicy) {
		this.connPoolPolicy = connPoolPolicy;
		return this;
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setMaxConnTotal(int maxConnTotal) {
		this.maxConnTotal = maxConnTotal;
		return this;
	}

	public PoolingAsyncClientConnectionManagerBuilderH5 setMaxConnPerRoute(int maxConnPerRoute) {
		this.maxConnPerRoute = maxConnPerRoute;
		return this;
	}

	// pool sizes of 0 keep the defaults of the pool
	public PoolingAsyncClientConnectionManagerH5 build() {
		PoolingAsyncClientConnectionManagerH5 manager = new PoolingAsyncClientConnectionManagerH5(tlsStrategy, PoolConcurrencyPolicy.STRICT, connPoolPolicy, null);
		if (maxConnTotal > 0) {
			manager.setMaxTotal(maxConnTotal);
		}
		if (maxConnPerRoute > 0) {
			manager.setDefaultMaxPerRoute(maxConnPerRoute);
		}
		return manager;
	}
}
