/*
 * Restores saved configuration for the locally managed server and then starts it. run() first
 * downloads a backup archive from the server's config endpoint; if that fails it falls back to the
 * newest file in the local backup folder. A backup that exists is restored, and whatever the
 * restore result, the database init and server start follow. Once both report 0 the controller is
 * marked started, NetworkDataSender is scheduled and the agent config gets its NETWORKID marker.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.agent.startup.MEOpmanagerController;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.net.URL;
import java.util.Properties;

public class RestoreConfigData implements Runnable {

	/**
	 * Query string fixed at construction: custID and agentUniqueID, each followed by "&", so the
	 * string ends in "&".
	 */
	private StringBuffer params;
	private String url;
	private NVPair[] headersPair = null;
	/**
	 * Created in the constructor and replaced by a new connection on every download.
	 */
	private HttpConnection conn = null;

	public RestoreConfigData()  {
		url = ServerAgentConstants.pROTOCOL+"://"+ServerAgentConstants.getServerHost()+":"+ServerAgentConstants.getServerPort()+"/plus/NetworkConfigSender";
		conn = new HttpConnection(url);
		params = new StringBuffer("");
		params.append("custID=").append(ServerAgentConstants.getCustomerID() ).append("&");
		params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");		
	}

	public boolean downloadBackupData(String opmBackupFile) {
		Response rsp = null;
		boolean retFlag=false;
		try {
			URL urlobj = new URL(url);
			EUMLog.log("AGENT", "[Restored Backup Data ] : Starting Download -"+params);

			headersPair = new NVPair[7];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category", ""+ServerAgentConstants.getCategory());

			conn = new HttpConnection(url);
			conn.setContext("probe");
			rsp = conn.Get(urlobj.getFile(), params.toString(), headersPair);
			if (rsp != null) {
				if (rsp.getStatusCode() == 200) {
					byte[] rspData=rsp.getData();
					// An empty 200 reply counts as a failure, so run() falls back to the local
					// backup instead of restoring from an empty file.
					if(rspData.length ==0){
						EUMLog.log("AGENT","[ Restored Backup Data ] : Downloaded Data Length ERROR, Data Length - "+0);
						return retFlag;
					}
					// The result is whether the write succeeded.
					retFlag = NetUtils.writeDataToFile("Restored Backup Data", opmBackupFile, rspData);
				} else {
					EUMLog.log("AGENT","[ Restored Backup Data ] : Error in Response, Response Code  : "+rsp.getStatusCode());
					retFlag = false;
				}
			} else{
				EUMLog.log("AGENT","[ Restored Backup Data ] : Response is NULL");
				retFlag = false;
			}

		} catch (Exception e) {
			EUMLog.log("AGENT","[ Restored Backup Data ] : Exceptoion in downloadBackupData");
			retFlag = false;
			e.printStackTrace();
		}

		return retFlag;
	}

	@Override
	public void run() {
		int errorCode =0;
		try{
			String backupDir =System.getProperty("eum.home")+File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+File.separator+"backup";
			String opmBackupFile=System.getProperty("eum.home")+File.separator+"opmbackup"+File.separator+"backConfig.zip";
			boolean downloadFlag=downloadBackupData(opmBackupFile);
			if(downloadFlag==false){
				EUMLog.log("AGENT", "downloaderflag : "+String.valueOf(downloadFlag));
				// Fallback: the newest file in the plugin's backup folder, whose location comes
				// from the OPM.homeDir module property.
				opmBackupFile= NetUtils.latestFile(backupDir);
				EUMLog.log("AGENT", "downloaderflag : "+opmBackupFile);
			}
			File f= new File(opmBackupFile);
			// If neither source gives a regular file, no restore is attempted but startup still
			// proceeds.
			if(f.isFile()){
				errorCode = NetUtils.restoreConfigBackup(opmBackupFile);
				// The restore result is only logged; it does not stop the steps below.
				if(errorCode == 0){
					EUMLog.log("AGENT", "[Restored Backup Data ] : Successfull");
				}
				else{
					EUMLog.log("AGENT", "[Restored Backup Data ] : Unable To Restore OpManager");
				}
			}
			EUMLog.log("AGENT", "statring opm ..... ");
			// Each start step reports 0 on success; a non-zero code from either one ends here
			// without scheduling data uploads.
			errorCode =NetUtils.startinitDB();
			if(errorCode == 0){
				errorCode = NetUtils.startOpManager();
				if(errorCode == 0){
					EUMLog.log("AGENT", "[ Restored Backup Data ] : WEB_SERVER_PORT "+NetUtils.getWebServerPort());
					MEOpmanagerController.setIsStarted(true);
					// The sender is scheduled with 5000 ms and the probe poll time as its timing,
					// so collection and upload repeat while the agent runs.
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkDataSender(), 5000L, ServerAgentConstants.getProbeServerPollTime());
					Properties prop = ServerAgentConstants.getAgentConfig();
					//Mark the network id as updated in the agent config
					if(!prop.containsKey("NETWORKID")){
						// The marker is written only when absent, so repeated runs leave an
						// existing NETWORKID value alone.
						prop.setProperty("NETWORKID", "UPDATEDSITE24X7");
						ServerAgentConstants.setAgentConfig(prop);
					}
				}
			}
		}
		catch(Exception e){
			// Any exception ends the sequence at the failing step; later steps, including the
			// server start, do not run.
			EUMLog.log("AGENT","[Restored Backup Data ] : Exception occured run");
			e.printStackTrace();
		}

	}

}
