/*
 * Records request and response timing per URL for a single browser window by observing Gecko HTTP
 * notifications. A caller sets the window name, and optionally a user agent and proxy
 * authorization, before notifications arrive. Each observe call resolves the channel's top-level
 * window and ignores traffic from any other window. On the request topic it injects headers and
 * creates or reuses a WPAResponse keyed by the URL. On the response topic it completes that entry.
 * The filled map is read back through getResponseMap.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.interfaces.nsIChannel;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIWebProgress;
import org.mozilla.xpcom.Mozilla;

public class HttpObserver implements nsIObserver {
	String module = "GECKO";
	/**
	 * Keyed by the channel's current URI spec, not its original one, and iterated in first-request
	 * order. A repeated request for the same URL reuses and overwrites its entry instead of adding
	 * one.
	 */
	Map urlVsResponse = Collections.synchronizedMap(new LinkedHashMap());
	String windowName = "", userAgent = "", idStamp = "[]", currentRedirectedUrl = null, xWindowName;
	private String proxyAuthorization = null;
	String basicAuthentication = null;
	/**
	 * Used as a set of every host seen; its values are always null.
	 */
	HashMap hosts = new HashMap();
	nsIDOMWindow domWindow = null;
	/**
	 * Built from the first recorded request and never reset, so all later hosts are matched
	 * against that first host's pattern.
	 */
	String domain = null;

	@Override
	public void observe(final nsISupports sub, final String aTopic, final String aData) {
		final nsIChannel channel = (nsIChannel) sub.queryInterface("{c63a055a-a676-4e71-bf3c-6cfa11082018}");
		// If the channel lookup throws, the URLs stay empty and httpChannel stays null; the
		// exception is logged and observation continues.
		String oUrl = "", cUrl = "";
		long responseStatus = 0;
		nsIHttpChannel httpChannel = null;
		if (channel != null) {
			try {
				final nsIURI originalURI = channel.getOriginalURI();
				oUrl = originalURI.getSpec();
				final nsIURI URI = channel.getURI();
				cUrl = URI.getSpec();
				httpChannel = (nsIHttpChannel) channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");
			} catch (final Exception e) {
				EUMLog.log(this.module, "Exception is " + e);
			}
		}
		try {
			nsIDOMWindow srcwindow = this.getSourceWindow(channel);
			String tempWin = null;
			if (srcwindow != null) {
				srcwindow = srcwindow.getTop();
				tempWin = srcwindow.getName();
			}
			// Only traffic of the monitored top-level window is recorded
			if (tempWin == null) {
				return;
			} else if (!tempWin.equals(this.windowName)) {
				return;
			}
			// The proxy auto-config request is neither given headers nor recorded.
			if (aTopic.equals("http-on-modify-request") && !oUrl.equals("http://web-proxy/proxy.pac")) {
				if (this.domain == null) {
					this.domain = channel.getURI().getHost();
					this.domain = this.domain.replace("www.", "");
					this.domain = this.domain.replace(".com", "");
					this.domain = this.domain.replaceAll("\\.", "|");
					this.domain = ".*(" + this.domain + ").*";
					EUMLog.log(this.module, "Domain pattern is##########" + this.domain);
				}
				try {
					// The User-Agent is overridden only for hosts matching the domain pattern, so
					// third-party hosts keep the browser's default agent.
					if ((this.userAgent != null) && !this.userAgent.equals("") && (this.domain != null)
							&& channel.getURI().getHost().matches(this.domain)) {
						httpChannel.setRequestHeader("User-Agent", this.userAgent, true);
					}
					if (this.proxyAuthorization != null && !this.proxyAuthorization.equals("")) {
						httpChannel.setRequestHeader("Proxy-Authorization", this.proxyAuthorization, true);
						httpChannel.setRequestHeader("Pragma", "no-cache", true);
					}
				} catch (final Exception e) {
					EUMLog.log(this.module, "Exception while setting request headers is " + e);
				}
				WPAResponse resp = null;
				final long curTime = System.currentTimeMillis();
				if (this.urlVsResponse.containsKey(cUrl)) {
					resp = (WPAResponse) this.urlVsResponse.get(cUrl);
				} else {
					resp = new WPAResponse();
					resp.setStartTime(curTime);
					resp.setEndTime(curTime);
					resp.connectingTime = curTime;
					resp.resolvingTime = curTime;
					resp.firstbyteTime = curTime;
					resp.waitingForTime = curTime;
				}
				resp.setURL(cUrl);
				resp.host = channel.getURI().getHost();
				if (!this.hosts.containsKey(resp.host)) {
					this.hosts.put(resp.host, null);
				}
				resp.readRequestHdr(channel);
				this.urlVsResponse.put(cUrl, resp);
			} else if (aTopic.equals("http-on-examine-response")) {
				WPAResponse resp = null;
				final long curTime = System.currentTimeMillis();
				responseStatus = httpChannel.getResponseStatus();
				// Responses for URLs that were never recorded on the request topic are ignored.
				if (this.urlVsResponse.containsKey(cUrl)) {
					// A proxy authentication challenge is not kept as a response
					if (responseStatus == 407) {
						this.urlVsResponse.remove(cUrl);
					} else {
						resp = (WPAResponse) this.urlVsResponse.get(cUrl);
						// The end time and the first-byte time are both taken when response
						// headers arrive, before updateResponseTime runs.
						resp.setEndTime(curTime);
						resp.firstbyteTime = curTime;
						resp.updateResponseTime();
						resp.readResponseHdr(channel);
					}
				}
			}
		} catch (final Exception e) {
			EUMLog.log(this.module, "Exception in Observer " + e.getMessage());
			e.printStackTrace();
		}
	}

	private boolean isRedirectedUrl(final WPAResponse resp) {
		if (resp.getResponseStatus() == 301 || resp.getResponseStatus() == 302) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * First asks the channel's own notification callbacks for a DOM window, and a failure there is
	 * silently ignored. If no window is found, it falls back to the load group's callbacks,
	 * obtains a web progress and takes its DOM window. Any other exception is logged with the
	 * original URL, and null is returned.
	 */
	private nsIDOMWindow getSourceWindow(final nsIChannel channel) {
		nsIDOMWindow win = null;
		nsIWebProgress progress = null;
		try {
			if (channel != null && channel.getNotificationCallbacks() != null) {
				final nsIInterfaceRequestor ir = (nsIInterfaceRequestor) channel.getNotificationCallbacks()
						.queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");
				try {
					win = (nsIDOMWindow) ir.getInterface("{a6cf906b-15b3-11d2-932e-00805f8add32}");
				} catch (final Exception e) {
				}
			}
			if (win == null && channel != null && channel.getLoadGroup().getNotificationCallbacks() != null) {
				progress = (nsIWebProgress) channel.getLoadGroup().getNotificationCallbacks()
						.getInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
				win = progress.getDOMWindow();
			}
			return win;
		} catch (final Exception e) {
			EUMLog.log(this.module, "Problem in getSourceWindow for url" + channel.getOriginalURI().getSpec() + "Exec"
					+ e.getMessage());
			return null;
		}
	}

	private String getSourceWindowName(final nsIChannel channel) {
		nsIDOMWindow win = this.getSourceWindow(channel);
		if (win != null) {
			win = win.getTop();
			return win.getName();
		}
		return null;
	}

	/**
	 * Returns the live synchronized map itself, so the caller sees entries that are still being
	 * added.
	 */
	public Map getResponseMap() {
		return this.urlVsResponse;
	}

	/**
	 * Also rebuilds the bracketed id stamp, for example "[main] " for name main.
	 */
	public void setWindowName(final String name) {
		this.windowName = name;
		this.idStamp = "[" + this.windowName + "] ";
	}

	public void setUserAgent(final String agent) {
		this.userAgent = agent;
	}

	public void setProxyAuthorization(final String pxyAuth) {
		this.proxyAuthorization = pxyAuth;
	}

	public void setBasicAuth(final String basicAuth) {
		this.basicAuthentication = basicAuth;
	}

	/**
	 * Tries the load group's group observer first and then the channel's notification callbacks,
	 * swallowing exceptions from either. Returns null when neither yields a web progress.
	 */
	public nsIWebProgress getWebProgress(final nsIHttpChannel channel) {
		nsIWebProgress progress = null;
		try {
			if (channel != null && channel.getLoadGroup() != null
					&& channel.getLoadGroup().getGroupObserver() != null) {
				progress = (nsIWebProgress) channel.getLoadGroup().getGroupObserver()
						.queryInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
				return progress;
			}
		} catch (final Exception x) {
		}
		try {
			if (channel != null && channel.getNotificationCallbacks() != null) {
				progress = (nsIWebProgress) channel.getNotificationCallbacks()
						.queryInterface("{570f39d0-efd0-11d3-b093-00a024ffc08c}");
				return progress;
			}
		} catch (final Exception x) {
		}
		return null;
	}

	@Override
	public nsISupports queryInterface(final String aIID) {
		// Returns itself for this one interface id and leaves every other id to Mozilla's generic
		// lookup.
		if (aIID.equals("{db242e01-e4d9-11d2-9dde-000064657374}")) {
			return this;
		}
		return Mozilla.queryInterface(this, aIID);
	}

	public void setXWinName(final String name) {
		this.xWindowName = name;
	}

	public void setDomWindow(final nsIDOMWindow win) {
		this.domWindow = win;
	}
}
