/*
 * Registers the agent with the poller, trying up to 15 times, 5 seconds apart, and exiting the JVM
 * when no attempt returns 200. A response carrying an agentKey header leads to post-registration
 * work: the key is stored as the agent's UID, the proxy password is re-encrypted with the customer
 * ID, and the config is saved. Then the status updater, config receiver and poller init task
 * start, and on Windows the install directory is registered.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

class RegisterAgent extends AbstractDataSender {
	
	public String module="AGENT";
	
	private static final int REGISTER_AGENT_RETRY=15;

	RegisterAgent() {
		
		super(
				DataCenterHttpConnection.DataCenter.PLUS_POLLER,
				ServerAgentConstants.ra_url
			 );
	}
	
	
	/**
	 * retryCount is post-incremented, so success on attempt k breaks with retryCount k, at most
	 * 15, while 15 failures leave it at 16. The 5 second pause also follows the last failure.
	 */
	protected int remoteConnection () {
		
		int retryCount=0;
		while(retryCount++ < REGISTER_AGENT_RETRY){
			if(super.remoteConnection() != 200){
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				}catch (Exception pause){
					LoggerUtil.ROOT_LOGGER.error("Exception while pausing RegisterAgent retry thread " + pause.getMessage());
					LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(pause));
				}
			}
			else {
				break;
			}
		}
		// The counter only passes the limit when every attempt has failed
		if(retryCount > REGISTER_AGENT_RETRY) {
			EUMLog.log(module, "[ Registering Probe - Retry failed ] ");
			// System.exit ends the whole JVM, so nothing after a failed registration runs.
			System.exit(0);
		}
		return 0;
	}
	
	/**
	 * Returns the response's status code; a 200 without an agentKey header returns 0, and any
	 * exception also returns 0.
	 */
	@Override protected int transferData(HttpClientInterface conn) throws Exception{
		
		try{
			params = ServerCommunicationUtil.getInstance().getRegisterAgentParams();
			Response rsp = conn.Get(url.getFile(),params.toString(),headersPair);
			OnPremisePollerUtil.setClusterHeaderResponse(rsp);
			String agentuid = rsp.getHeader("agentKey");

			if(agentuid != null){
				EUMLog.log(module,"[ Registering Probe - Success ] ");

				postRegistrationActions(rsp,agentuid);

			}
			else {
				EUMLog.log(module,"[ Registering Probe - Failed ] ");
				int responsecode = rsp.getStatusCode();
				ProbeUpdator.printLog(responsecode);
				if(rsp.getData() != null)
					EUMLog.log("AGENT"," Response Obtained -- "+ new String(rsp.getData()));
				if(responsecode == 200)
					return 0;
			}

			return rsp.getStatusCode();
		}catch(Exception e){
			EUMLog.log(module,"[ Registering Probe - Failed In Exception Block ]");
			e.printStackTrace();
			return 0;

		}
		finally{
			/* Close connection */
			try {
				if(conn != null){
					conn.shutdown("default");
				}
			}catch (Exception e){}
		}
		
	}


	private void postRegistrationActions(Response rsp,String agentuid)throws Exception{

		EUMLog.log(module, "[ ==== Post Registration Actions ==== ]");

		// The server's current time and time zone headers set the agent's time difference before
		// the config is touched.
		Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"),rsp.getHeader("tz"));

		/* Put agent uid in config */
		Properties configuration = ServerAgentConstants.getAgentConfig();
		
		configuration.setProperty("AGENTUID",agentuid);
		configuration.setProperty("MONAGENTID",agentuid);
		//encrypting customer wise when registering agent
		configuration.setProperty("PROXY_PASSWORD_ENCRYPTED",
				Util.getAesEncryptedHexString(""+configuration.getProperty("PROXY_PASSWORD_ENCRYPTED"),
						""+configuration.getProperty("CUSTOMERID")));

		// The config is saved before the status updater, config receiver and poller init tasks are
		// started.
		ServerAgentConstants.setAgentConfig(configuration);

		/* Start Polling */

		OnPremisePollerUtil.initiateStatusUpdater();
		ConfigDataReceiverExecutor.scheduleConfigReceiver(
				new ConfigDataReceiver(), 1000);
		ServerCommunicationService
				.getCommunicationScheduler().scheduleTask(
						new PollerInitAction(), 1000, 0);

		if (Util.isWindows())
		{
			ProbeUpdator.registerInstalledDirectoryPath(new File(System.getProperty("eum.home")).getCanonicalPath());
		}

		EUMLog.log(module, "[ ==== Post Registration Actions Completed ==== ]");
	}
	
	
}
