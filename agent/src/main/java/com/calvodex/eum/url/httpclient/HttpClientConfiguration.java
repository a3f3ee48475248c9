/*
 * Mutable settings holder for building an HTTP client: socket timeout, IO thread count, whether to
 * skip certificate trust and hostname checks, a per-route connection cap and an optional proxy.
 * The defaults skip both checks and leave the proxy unset. hasProxy is the single check that
 * combines fields.
 */
package com.calvodex.eum.url.httpclient;

public class HttpClientConfiguration {

	private int soTimeout = 30;
	private int ioThread = 1;
	private boolean ignoreTrust = true;
	private boolean ignoreHost = true;
	private int maxConnPerRoute = 0;
	private String proxyHost = null;
	private int proxyPort = -1;

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public int getIoThread() {
		return ioThread;
	}

	public void setIoThread(int ioThread) {
		this.ioThread = ioThread;
	}

	public boolean isIgnoreTrust() {
		return ignoreTrust;
	}

	public void setIgnoreTrust(boolean ignoreTrust) {
		this.ignoreTrust = ignoreTrust;
	}

	public boolean isIgnoreHost() {
		return ignoreHost;
	}

	public void setIgnoreHost(boolean ignoreHost) {
		this.ignoreHost = ignoreHost;
	}

	public int getMaxConnPerRoute() {
		return maxConnPerRoute;
	}

	public void setMaxConnPerRoute(int maxConnPerRoute) {
		this.maxConnPerRoute = maxConnPerRoute;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public boolean hasProxy() {
		// Needs a non-empty host and a positive port; e.g. host "proxy" with the default port -1
		// gives false.
		return this.proxyHost != null && !"".equals(this.proxyHost) && this.proxyPort > 0;
	}

}
