/*
 * Gathers network data into a report folder, packs the raw files into one timestamped zip and
 * uploads every pending zip to the server's receiver endpoint. run() drives the sequence: collect,
 * zip, delete the raw files, check the archive, then transferData(), stopping at the first step
 * that fails. Each zip is deleted only after a 200 reply, so an archive whose upload failed stays
 * in the folder and is posted again by the next run that reaches transferData(). A non-empty reply
 * body is stored as the id file under conf.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkDataSender implements Runnable {
	/**
	 * Built once in the constructor from the server protocol, host and port, so later changes to
	 * those settings are not seen by this instance.
	 */
	private String url;
	private String reportFolder;
	private NVPair[] headersPair = null;

	public NetworkDataSender() {
		// Depends on the eum.home system property; if it is unset, string concatenation makes the
		// path begin with "null".
		this.reportFolder = System.getProperty("eum.home")+File.separator+"network_report";
		this.url = ServerAgentConstants.pROTOCOL+"://"+ServerAgentConstants.getServerHost()+":"+ServerAgentConstants.getServerPort()+"/plus/NetworkDataReceiver";
	}

	public void transferData(){

		HttpConnection conn = null;
		Response rsp = null;
		MultipartNVPair[] multiPartEntity  = null;
		try {

			URL urlObj = new URL(url);

			headersPair = new NVPair[7];
			headersPair[0] = new NVPair("Pragma", "no-cache");
			headersPair[1] = new NVPair("Accept","text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			headersPair[2] = new NVPair("Connection", "Keep-Alive");
			headersPair[3] = new NVPair("Accept-Language", "en-us");
			headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
			headersPair[5] = new NVPair("agentUniqueID",ServerAgentConstants.getMonAgentID());
			headersPair[6] = new NVPair("category",""+ServerAgentConstants.getCategory());

			NVPair[] formPair = new NVPair[3];
			formPair[0] = new NVPair("custID",ServerAgentConstants.getCustomerID());
			formPair[1] = new NVPair("category",""+ServerAgentConstants.getCategory());
			formPair[2] = new NVPair("agentUniqueID",""+ServerAgentConstants.getAgentUniqueID());

			conn = new HttpConnection(url);
			conn.setContext("probe");
			// The true flag is the call used here to pick the archives to post, while run() passes
			// false to pick the raw files to zip; both match on the same prefix.
			List<String> zipList = NetUtils.filterFile( reportFolder, "network-data_", true);
			for(final String zipFile : zipList){
				// A fresh one-part array for each file, so each archive goes in its own multipart
				// request over the shared connection.
				multiPartEntity = new MultipartNVPair[1];
				multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(zipFile));

				// post the file
				EUMLog.log("AGENT", "[ Network Data Sender ] : File To Be Post : "+zipFile);
				// Only the path part of the URL is passed; the host and port come from the
				// connection built above.
				rsp = conn.PostMultipart(urlObj.getFile(), formPair, multiPartEntity, headersPair);
				EUMLog.log("AGENT", "[ Network Data Sender ] : File Posted");

				if (rsp != null) {

					if (rsp.getStatusCode() == 200) {
						//Delete file and update Site24x7 Id
						ProbeUpdator.deleteIfFileExists(zipFile);

						byte[] rspData = rsp.getData();
						// The body is optional; an empty reply leaves the id file as it was.
						if(rspData.length > 0){
							EUMLog.log("AGENT", "[ Network Data Sender ] : Site24x7 Id Received size : "+rspData.length );
							String idFile = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"Site24x7_id.conf";
							boolean status = NetUtils.writeDataToFile("ID Updator", idFile, rspData);
							EUMLog.log("AGENT", "[ Network Data Sender ] : Site24x7 Id Stored in file : "+status );
						}

					} else {
						EUMLog.log("AGENT", "[ Network Data Sender ] : Error Response Code : "+rsp.getStatusCode());
					}
				} else {
					EUMLog.log("AGENT", "[ Network Data Sender ] : Response is NULL");
				}

			}


		} catch (Exception e) {
			// Any exception ends the loop, so the archives not yet posted wait for the next run.
			EUMLog.log("AGENT", "[ Network Data Sender ] : Exception in Transfer Data");			
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		boolean collected = false;
		try {
			EUMLog.log("AGENT", "[ Network Data Sender ] : Network Data Collection Started");
			collected = NetworkDataCollector.collectData(reportFolder);
			// With no new data nothing is zipped or sent, and archives left from earlier failed
			// uploads also wait for a run that collects.
			if(collected == false){
				return;
			}			
			ArrayList<String> fileNames = NetUtils.filterFile( reportFolder, "network-data_", false);
			// The name keeps the network-data_ prefix so transferData() finds it; for a clock
			// reading of 12345 it ends in network-data_12345_.zip.
			String zipFileName = reportFolder + "/network-data_"+System.currentTimeMillis()+"_.zip";
			boolean zipFlag = Util.createZipFile(fileNames, zipFileName);
			
			if(!zipFlag){				
				EUMLog.log("AGENT", "[ Network Data Sender ] : Error in Zip File Creation");
				return;
			}
			
			// The raw files are removed once the archive exists, so the next collection does not
			// zip them again.
			for(String file : fileNames ){
				ProbeUpdator.deleteIfFileExists(file);
			}
			
			//check Zip validation
			boolean isZipFileValid = Util.isValidZipFile(new File(zipFileName));
			// An archive that fails the check is removed rather than uploaded.
			if(!isZipFileValid){
				EUMLog.log("AGENT", "[ Network Data Sender ] : Zip File Corrupted So Removing  : "+zipFileName);
				ProbeUpdator.deleteIfFileExists(zipFileName);
				return;
			}
			
			transferData();
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Network Data Sender ] : Exception in Run");			
			e.printStackTrace();
		}
	}
}
