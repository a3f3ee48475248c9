/*
 * Sends this agent's identity and host details to the poller-init URL as a GET query string,
 * making at most three attempts. A 200 response can trigger a server agent install.
 * remoteConnection wraps the inherited connection logic with retries and a 5-second pause between
 * attempts. The inherited logic calls transferData, which builds the parameters, sends the request
 * and handles the install.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class PollerInitAction extends AbstractDataSender {

	protected static final String MODULE = "AGENT_DETAILS_UPDATER";

	/**
	 * This is the total number of attempts, including the first one.
	 */
	private static final int AGENT_DETAILS_UPDATE_RETRY = 3;

	private static final String INTEGRATE_SERVER_AGENT_HEADER = "integrateserveragent";

	public PollerInitAction() {
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.pis_url);
	}

	@Override
	protected int remoteConnection() {
		int statusCode = 0;
		int retryCount = 0;
		// retryCount++ < 3 allows attempts with retryCount 1, 2 and 3. The sleep is skipped after
		// the third attempt, so the worst case is two waits, or 10 seconds.
		while (retryCount++ < AGENT_DETAILS_UPDATE_RETRY) {
			statusCode = super.remoteConnection();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				break;
			}
			if (retryCount < AGENT_DETAILS_UPDATE_RETRY) {
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				} catch (InterruptedException e) {
					EUMLog.log(MODULE, Util.getStackTrace(e));
					// Restores the interrupt flag and stops retrying, so the last status code is
					// returned.
					Thread.currentThread().interrupt();
					break;
				}
			}

		}

		// Logging failure case
		if (statusCode != HttpURLConnection.HTTP_OK) {
			// statusCode holds the result of the last attempt made; 0 means transferData caught an
			// exception.
			EUMLog.log(MODULE, "[ Updating POller Details failed ] ");
		}
		return statusCode;
	}

	/**
	 * Every pair ends with "&", including the last one, and values are appended without URL
	 * encoding.
	 */
	private String buildParams() {
		StringBuilder builder = new StringBuilder();
		builder.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&").append("custID=")
				.append(ServerAgentConstants.getCustomerID()).append("&").append("category=")
				.append(ServerAgentConstants.getCategory()).append("&").append("pollerPID=")
				.append(OnPremisePollerUtil.getOnPremisePollerProcessID()).append("&").append("reportThreadCount=")
				.append(ReportConfigurationConstants.getGeneralReportSenderThreadCount()).append("&")
				.append("hostname=").append(ServerAgentConstants.getHostName()).append("&").append("IpAddress=")
				.append(ServerAgentConstants.getLocalIpAddr()).append("&").append("agentOSFlavour=")
				.append(ServerAgentConstants.getAgentOSFlavour()).append("&");
		return builder.toString();
	}

	@Override
	protected int transferData(HttpClientInterface connection) throws Exception {
		int statusCode = 0;
		Response response = null;
		try {
			// The params field is rebuilt on each attempt, so every retry sends the current
			// values.
			params = new StringBuilder(buildParams());
			response = connection.Get(url.getFile(), params.toString(), headersPair);
			statusCode = response.getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				checkAndInstallServerAgent(response);
			}
		} catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
			EUMLog.log(MODULE, "Error while contacting server-" + url + ":" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// response is still null here if Get itself threw.
			EUMLog.log(MODULE, "Exception " + response + " URL " + url + ":" + e.getMessage());
			e.printStackTrace();
		}
		return statusCode;
	}

	private void checkAndInstallServerAgent(Response response) {
		try {
			String integrateServerAgent = response.getHeader(INTEGRATE_SERVER_AGENT_HEADER);
			// A missing header still leads to an install. Only a value that Boolean.parseBoolean
			// reads as false skips it: "no" skips, while "TRUE" installs.
			if (integrateServerAgent != null && !Boolean.parseBoolean(integrateServerAgent)) {
				EUMLog.log(MODULE, "Skipping Server agent install " + INTEGRATE_SERVER_AGENT_HEADER);
				return;
			}
			ProbeUpdator.checkAndInstallServerAgent(true);
		} catch (Exception e) {
			EUMLog.log(MODULE, "Exception while installing Server agent :" + e.getMessage());
			e.printStackTrace();
		}
	}

}
