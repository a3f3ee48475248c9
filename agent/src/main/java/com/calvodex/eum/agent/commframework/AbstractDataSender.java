package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.net.URL;
import java.time.Duration;

/**
 * Base of every request the poller sends to the data center. A subclass names the data center
 * and the URL path, and supplies the request itself in transferData; remoteConnection opens the
 * connection, hands it over and closes it afterwards.
 */
public abstract class AbstractDataSender implements Runnable {

	private static final String MODULE = "AGENT";

	private final DataCenterHttpConnection.DataCenter dataCenter;

	private final String urlSuffix;

	/**
	 * Full URL of the request; subclasses send url.getFile(), the path below the data center.
	 */
	protected URL url;

	protected StringBuilder params = new StringBuilder();

	/**
	 * When a subclass leaves this null, remoteConnection fills it with the common headers.
	 */
	protected NVPair[] headersPair;

	/**
	 * Socket timeout in milliseconds; 0 keeps the connection's default.
	 */
	protected int socketTimeout = 0;

	/**
	 * Client context of the connections a sender opens.
	 */
	protected String context = "probe";

	protected AbstractDataSender(DataCenterHttpConnection.DataCenter dc, String urlSuffix) {
		this.dataCenter = dc;
		this.urlSuffix = urlSuffix;
		try {
			url = new URL(dc.getUrl() + urlSuffix);
		} catch (Exception e) {
			EUMLog.log(MODULE, "[ " + getClass().getSimpleName() + " ] Invalid url : " + dc.getUrl() + urlSuffix + " " + e.getMessage());
		}
	}

	/**
	 * Opens one connection to the data center, lets transferData use it and shuts it down. Returns
	 * the status transferData returns, or 0 when the connection could not be made.
	 */
	protected int remoteConnection() {
		HttpClientInterface connection = null;
		try {
			connection = new DataCenterHttpConnection(dataCenter, urlSuffix);
			if (socketTimeout > 0) {
				connection.setSOTimeOut(Duration.ofMillis(socketTimeout));
			}
			if (ServerAgentConstants.isProxyNeeded()) {
				connection.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()),
						ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}
			if (headersPair == null) {
				headersPair = ServerCommunicationUtil.getInstance().getHeaders();
			}
			return transferData(connection);
		} catch (Exception e) {
			EUMLog.log(MODULE, "[ " + getClass().getSimpleName() + " ] Request to " + url + " failed : " + Util.getStackTrace(e));
			return 0;
		} finally {
			if (connection != null) {
				try {
					connection.shutdown(context);
				} catch (Exception e) {
					EUMLog.log(MODULE, "[ " + getClass().getSimpleName() + " ] Exception while closing connection : " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends the request over the given connection and returns the HTTP status.
	 */
	protected abstract int transferData(HttpClientInterface connection) throws Exception;

	@Override
	public void run() {
		remoteConnection();
	}
}
