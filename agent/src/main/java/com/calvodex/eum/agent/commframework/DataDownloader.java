/*
 * Downloads packages for the agent in two steps: it first queries the download recorder, whose
 * response headers name the real download URL and a checksum URL, then fetches that URL through a
 * proxy-aware connection. The result is written under an update folder, checked against the remote
 * checksum and optionally extracted. transferData picks a routine by action string: agent upgrade,
 * silent server agent install, mid server deployment, the RBM module, or a default loop that can
 * fetch a file in several parts. The fields checksumURL, filePath and downloadedFileName are
 * shared state: the download step sets them, then verifyCheckSum and unzipDownloadedFile read
 * them, so that order must hold. The RBM routine does not download in Java; it starts an external
 * script and records status through ServerCommunicationService.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.poller.integration.AbstractServerAgent;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.PollerUpgradeFailureErrorCode;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.poller.midserver.MidServerInterface;
import com.calvodex.eum.poller.midserver.MidServerUpdater;
import com.calvodex.eum.poller.midserver.exception.ExtractionFailedException;
import com.calvodex.eum.poller.midserver.exception.InvalidCheckSumException;
import com.calvodex.eum.poller.midserver.exception.MidServerDownloadFailedException;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** DataDownloader is a sub class of AbstractDataSender which deals with downloading of data 
 * 
 */
public class DataDownloader extends AbstractDataSender {

	/**
	 * Log category used by most log calls in this class.
	 */
	public String module = "AGENT";

	/**
	 * When true, the written file is extracted after the checksum step. transferData also turns it
	 * on for a Networkplus download with more than one part, because each part is extracted before
	 * the next pass overwrites it.
	 */
	public boolean unzipData = false;

	/**
	 * Selects the branch in transferData, is sent in the download recorder parameters and picks
	 * the extraction mode in unzipDownloadedFile. It must not be null, since equals is called on
	 * it.
	 */
	public String action = null;

	/**
	 * Number of passes of the part loop in transferData. For Networkplus URLs it is replaced by
	 * the network_zip_parts header.
	 */
	public int noOfParts = 1;

	/**
	 * Name of the last file written into the update folder. unzipDownloadedFile builds its zip
	 * path from it, so it must be set before extraction.
	 */
	public String downloadedFileName = "";

	/**
	 * Set to true inside the part loop and never reset in this class.
	 */
	public boolean isOpmUpgradeAvailable = false;

	/**
	 * Extraction target. In default mode it is prefixed with "." and the separator; in folder mode
	 * it is used as given. downloadMidServer overwrites it.
	 */
	public String extractPath = "";
	
	/**
	 * JRE-only variant of the network download: the part loop fetches only part 3 and the plugin
	 * status tasks are not scheduled.
	 */
	public boolean nwJREonly = false;
	
	/**
	 * URL holding the expected checksum. It is set from the recorder header, rewritten per part
	 * for Networkplus files and read by verifyCheckSum.
	 */
	public String checksumURL = "";
	/**
	 * Path of the last written file, which verifyCheckSum hashes and deletes on mismatch.
	 */
	public String filePath = "";
	/**
	 * True only after a fetched checksum matched the file. Every failed or skipped check resets it
	 * to false.
	 */
	private boolean isFileDownloadedAndChecksumVerified = false;

	/**
	 * Passed to the recorder parameters. It keeps PluginUpdater status tasks from being scheduled
	 * and switches extraction to folder mode.
	 */
	private boolean isMigration = false;

	/**
	 * Set when a part fails to download or to be written, checked after the part loop and by
	 * IsOPMDownloadSuccessful.
	 */
	boolean downloadFailed = Boolean.FALSE;

	/**
	 * Only the (action, extractPath, defaultLocation) constructor can set this to false, which
	 * forces folder-mode extraction into extractPath.
	 */
	private boolean isDefaultLocation = Boolean.TRUE;

	/**
	 * @return whether the file has been downloaded and checksum verified
	 */
	public boolean isFileDownloadedChecksumVerified() {
		return isFileDownloadedAndChecksumVerified;
	}

	/**
	 * @param action the download action
	 * @param unzipData true if unzip needed
	 */
	public DataDownloader(String action, boolean unzipData) {
		// The base class receives the PLUS_POLLER data center and ServerAgentConstants.dr_url.
		// getDownloadRecorder later sends its request to the path of the inherited url.
		super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.dr_url);
		this.action = action;
		this.unzipData = unzipData;
	}

	/**
	 * @param action the download action
	 * @param unzipData true if unzip needed
	 * @param nwJREonly true if only network JRE needs is download
	 */
	public DataDownloader(String action, boolean unzipData, boolean nwJREonly) {
		this(action, unzipData);
		this.nwJREonly = nwJREonly;
	}
	

	public DataDownloader(String action, boolean unzipData, int noOfParts) {
		this(action, unzipData);
		this.noOfParts = noOfParts;
	}

	public DataDownloader(String action, boolean unzipData, int noOfParts, String extractPath) {
		this(action, unzipData, noOfParts);
		this.extractPath = extractPath;
	}
	
	/**
	 * Migration downloads make unzipDownloadedFile extract only the NetworkPlus/ folder into
	 * extractPath, and they suppress the PluginUpdater status tasks.
	 */
	public DataDownloader(String action, boolean unzipData, String extractPath, boolean isMigration) {
		this(action, unzipData);
		this.extractPath = extractPath;
		this.isMigration = isMigration;
	}

	/**
	 * Downloads with unzip enabled; when defaultLocation is false the data is
	 * extracted to the given extractPath instead of the default location.
	 * @param action Type of action to be done
	 * @param extractPath Storage location
	 * @param defaultLocation
	 */
	public DataDownloader(String action,String extractPath,boolean defaultLocation){
		this(action, true);
		// With defaultLocation true the given extractPath is ignored and stays empty, so
		// extraction goes into "." plus the separator.
		if(!defaultLocation) {
			this.isDefaultLocation = defaultLocation;
			this.extractPath = extractPath;
		}
	}
	/**
	 * This method is used for downloading mid server zip file
	 * @param conn it has got http connection object
	 * @return 0
	 * @throws ExtractionFailedException
	 * @throws MidServerDownloadFailedException
	 * @throws Exception
	 */
	private int downloadMidServer(HttpClientInterface conn) throws ExtractionFailedException, MidServerDownloadFailedException, Exception {
		// The recorder response supplies the file URL in the headerurl header and the checksum URL
		// in the checksumurl header.
		Response rsp = getDownloadRecorder(conn);
		String downloadurl = rsp.getHeader("headerurl");
		checksumURL = rsp.getHeader("checksumurl");
		// Replaces any extractPath given to a constructor with the separator followed by nginx.
		extractPath = File.separator + "nginx";
		
		// Built outside the try, so a missing or malformed headerurl throws straight to the caller
		// without being wrapped.
		URL urlobj = new URL(downloadurl);
		EUMLog.log(module, "[ Data Downloader - Downloading mid server from static url ] [ URL - "+ downloadurl+ " ]");
		
		HttpClientInterface conn1 = null;
		try {
			conn1 = getProxyConnection(downloadurl);

			// Download size is set to 200 MiB, that is 200 * 1024 * 1024 = 209,715,200 bytes.
			conn1.setDownloadSize(200 * 1024 * 1024);
			// Only the path and query of the URL are passed here; the host comes from the
			// connection that getProxyConnection built for the full URL.
			rsp = conn1.Get(urlobj.getFile(), "", headersPair);
			EUMLog.log(module, "[ Data Downloader -  Download mid server completed from static url ] [ File length - " + rsp.getContentLength() +" ]");

			byte[] rspData = rsp.getData();

			String fileName = "midServer.zip";
			// An empty body raises MidServerDownloadFailedException, which the outer catch wraps
			// again with the same message.
			if(rspData.length > 0) {
				FileOutputStream fos = null;
				// Unlike the other downloads, this file is written under the eum.home system
				// property rather than the working directory.
				filePath = System.getProperty("eum.home") + File.separator + "update" + File.separator + fileName;

				File file = new File(filePath);
				// A stale file is deleted first. Otherwise the update folder is created, and
				// mkdirs returning false when it already exists is harmless.
				if(file.exists()) {
					EUMLog.log(module, "[ Data Downloader ]" + fileName + " file already Exist . Removing Old one");
					if(file.delete()) {
						EUMLog.log(module, "[ Data Downloader ] Old "+ fileName + " file deleted successfully");
					}
				} else {
					if(file.getParentFile().mkdirs()) {
						EUMLog.log(module, "[ Data Downloader ] Update folder created successfully");
					}
				}

				try {
					fos = new FileOutputStream(filePath);
					fos.write(rspData);
					fos.flush();
					EUMLog.log(module, "[ Data Downloader - mid server ] " + "[ Success ]");

					downloadedFileName= fileName;

					// The checksum is checked inline rather than through verifyCheckSum. If no
					// checksum can be fetched, the file is kept, the verified flag stays false and
					// the method still returns 0 without throwing.
					String checkSumURLResponse = getChecksumFromURL(checksumURL);
					if(checkSumURLResponse != null) {
						// The fetched text is trimmed, so a trailing newline in the checksum file
						// does not cause a mismatch here.
						checkSumURLResponse = checkSumURLResponse.trim();
						
						EUMLog.log(module, "[ Data Downloader - mid server ] Checksum obtained from URL :" + checkSumURLResponse);

						String checksumOfDownloadedFile = Util.findCheckSum(filePath);
						// On mismatch the file is deleted and InvalidCheckSumException is thrown.
						// The inner catch rethrows it and the outer catch wraps it in
						// MidServerDownloadFailedException.
						if(!checkSumURLResponse.equals(checksumOfDownloadedFile)) {
							isFileDownloadedAndChecksumVerified = false;
							if(file.delete()){
								EUMLog.log(module, "[ Data Downloader - mid server ] Downloaded file deleted successfully due to Checksum mismatch.");
							}
							EUMLog.log(module, "[ Data Downloader - mid server ] Poller upgrade Checksum validation failed. Deleting the downloaded file.");
							throw new InvalidCheckSumException("Checksum validation failed - mismatch - checksumFromURL : "+ checkSumURLResponse + " checksumOfDownloadedFile : "+ checksumOfDownloadedFile); 
						} 
						if(unzipData) {
							unzipDownloadedFile();	
						}
						// Set only after extraction, when requested, has also succeeded.
						isFileDownloadedAndChecksumVerified = true;
						
					} else {
						EUMLog.log("console","No checksum retrieved from the URL  : " + checksumURL);
					}

				} catch (Exception e) {
					EUMLog.log("console", "Exception in mid server fileOutputStream close  : "+ Util.getStackTrace(e));
					throw e;
				} finally {
					if(fos != null) {
						fos.close();	
					}
				}
			} else {
				EUMLog.log(module, "[ Data Downloader - mid server ] Downloaded file is empty");
				throw new MidServerDownloadFailedException("Downloaded file is empty");
			}
		} catch (Exception e) {
			EUMLog.log(module, "Error in Downloading mid server");
			EUMLog.log("console", "Exception in Downloading mid server : "+ Util.getStackTrace(e));
			throw new MidServerDownloadFailedException(e.getMessage(),e);
		} finally {
			if(conn1 != null) {
				conn1.shutdown(context);
			}
		}
		return 0;
	}
	
	/**
	 * Performs the download for the configured action.
	 * @param conn it has got http connection object
	 * @return 0
	 * @throws Exception 
	 */
	/* The action decides whether it is an agent upgrade, a silent install of the server monitor, a mid server deployment
	 * or an RBM module download, and the corresponding methods are called. Otherwise the required files are downloaded based on the url,
	 * the downloaded content is written into a physical file and unzipped if that was requested when the DataDownloader was created.
	 */
	@Override
	protected int transferData(HttpClientInterface conn) throws Exception {

		// These first branches return early, and each of them fetches the recorder response
		// itself.
		if((action.equals("INITIATE_AGENT_UPGRADE"))||(action.equals("INITIATE_STABLE_AGENT_UPGRADE"))) {

			return updateOnPremisePollerAgent(conn);
		}
		if(action.equals("INSTALL_SERVER_MONITOR"))
		{
			return silentInstallServerAgent(conn);
		}
		if(action.equals("DEPLOY_MID_SERVER")) {
			return downloadMidServer(conn);
		}
		// Before the recorder is queried, the 1500 action may schedule a PluginUpdater status task
		// and always stores the current attempt time.
		if(action.equals("1500")) {

			if(!nwJREonly) {
				
				EUMLog.log("module", "[DataDownloader] sending status as Network Module download started.");
				if(!isMigration)
					ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(4), 0, -1);
				
			} else {
				EUMLog.log("module", "[DataDownloader] Network Module JRE Download started.");
			}
			/* Updating current download attempt time */
			Long currentDownloadAttemptTime = System.currentTimeMillis();
			EUMLog.log("AGENT", "[NW_DOWNLOAD] Updating value for 'OPM.lastDownloadTime' to '"+currentDownloadAttemptTime+"' in the 'PluginModules.conf' file.");
			// The time is stored in milliseconds as a string in the plugin modules map, then the
			// whole map is persisted through writePluginModules.
			ObjectHolder.getpluginModules().put("OPM.lastDownloadTime", currentDownloadAttemptTime.toString());
			ObjectHolder.writePluginModules(ObjectHolder.getpluginModules());
		}
		
		// rspData starts as the recorder body. If headerurl is absent, the part loop skips every
		// fetch and this body is what gets written to the update file.
		Response rsp = getDownloadRecorder(conn);
		
		byte[] rspData = rsp.getData();
		String downloadurl = rsp.getHeader("headerurl");		
		
		// Action 1610 hands the header URL to downloadRBMModule and writes no file here.
		if(action.equals("1610"))
		{
			
			return downloadRBMModule(downloadurl);
		}
	else
	{ 
		checksumURL = rsp.getHeader("checksumurl");
		// Keeps the unmodified checksum URL, so each part's checksum name is derived from the
		// original and not from the previous part's rewritten URL.
		String baseChecksumUrl = checksumURL;
		/*if file is nw plugin then check number of parts and get only that much data from server.*/
		int network_zip_parts = rsp.getHeader("network_zip_parts") != null? Integer.parseInt(rsp.getHeader("network_zip_parts")) : 1;
		String originalUrl = downloadurl;

		EUMLog.log(module, "[ Data Downloader -  Header URL -" + rsp.getHeader("headerurl") );
		EUMLog.log(module, "[ Data Downloader -  network_zip_parts -" + network_zip_parts );

		// Only URLs containing Networkplus take their part count from the header. For example,
		// with 4 parts and unzipData false, noOfParts becomes 4 and unzipData is switched on.
		if(null != originalUrl && originalUrl.contains("Networkplus")) {
			this.noOfParts = network_zip_parts;
			if(noOfParts > 1 && !unzipData) {
				unzipData = true;
				EUMLog.log(module, "[DataDownloader] -  Set unzipData as true for Network Module as it has multiple parts" );
			}
		}
		
		// Each pass fetches one part, writes it to the same update file, optionally verifies it
		// and extracts it, all before the next pass overwrites that file.
		for(int i = 1; i <= noOfParts; i++) {
			if(downloadurl != null) {		
				if( action == "1500" && nwJREonly){
					if(i != 3) {	
						continue;					
					}
				}
				if( action == "1510") {
					isOpmUpgradeAvailable = true;								
				}

				// Both branches fetch the same way and differ only on failure. This one sets
				// downloadFailed and breaks out of the loop; the else branch writes an
				// upgrade-failure marker and returns.
				if( action == "1500" || action == "1600" || action == "1510") {

					HttpClientInterface conn1 = null;
					try {
						URL urlobj1 = null;
						if(originalUrl.contains("Networkplus")){
							// dotZip is found in originalUrl and reused as the cut point in
							// baseChecksumUrl, so both URLs must have the same length before .zip.
							// A URL without .zip gives -1, substring throws and the catch below
							// treats it as a failed download.
							int dotZip = originalUrl.indexOf(".zip");
							/*if no of parts is greater than 2 then it follows name like Linux-Networkplus386_part01.zip
						 	to Linux-Networkplus386_part04.zip. Else follows Windows-Networkplus.zip and Windows-Networkplus_part2.zip*/
							if(network_zip_parts > 2) {
								// More than two parts: for i = 2, a URL ending Networkplus386.zip
								// becomes Networkplus386_part02.zip, and its checksum URL is
								// rewritten the same way.
								downloadurl = originalUrl.substring(0, dotZip) + "_part0" + i + originalUrl.substring(dotZip, originalUrl.length());
								checksumURL = baseChecksumUrl.substring(0, dotZip) + "_part0" + i + baseChecksumUrl.substring(dotZip, baseChecksumUrl.length());
							} else if(network_zip_parts == 2) {
								// Exactly two parts: pass 1 yields _part1.zip and pass 2 yields
								// _part2.zip. With one part the URL is used unchanged.
								downloadurl = originalUrl.substring(0, dotZip) + "_part" + i + originalUrl.substring(dotZip, originalUrl.length());
								checksumURL = baseChecksumUrl.substring(0, dotZip) + "_part" + i + baseChecksumUrl.substring(dotZip, baseChecksumUrl.length());
							}
						}
						urlobj1 = new URL(downloadurl);		
						EUMLog.log(module, "[ Data Downloader - Downloading  from static url ] - "+ downloadurl);
						
						conn1 = getProxyConnection(downloadurl);
						
						// Same 200 MiB download size as the mid server download.
						conn1.setDownloadSize(200 * 1024 * 1024);
						rsp = conn1.Get(urlobj1.getFile(), "", headersPair);
						EUMLog.log(module, "[ Data Downloader -  Download Completed from static url ] - "+ rsp.getContentLength());
						rspData = null;
						// rspData is replaced by this part's body before the status check below.
						rspData = rsp.getData();
						//Update Download status 				
						if(rsp.getStatusCode() != 200 && action == "1500"){
							EUMLog.log(module, "Download has failed");
							downloadFailed = Boolean.TRUE;
							if(!nwJREonly) {
								EUMLog.log("module", "[DataDownloader] download failed. hence sending status as Network Module download failed.");
								if(!isMigration)
									ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0, -1);
							} else {
								EUMLog.log("module", "[DataDownloader] Network Module JRE download failed.");
							}
							// Leaves the loop before the write step, so nothing is saved for this
							// part, and the success message after the loop is skipped because
							// downloadFailed is set.
							break;
						}

					} catch (Exception e) {
						EUMLog.log(module, "Error in Downloading");
						e.printStackTrace();
						if("1600" == action){
							ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(5), 0, -1);
						} else if(!nwJREonly) {
							EUMLog.log("module", "[DataDownloader] download failed. hence sending status as Network Module download failed.");
							if(!isMigration)
								ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0, -1);
						} else {
							EUMLog.log("module", "[DataDownloader] Network Module JRE download failed.");
						}
						downloadFailed = Boolean.TRUE;
						break;
					} finally {
						if(conn1 != null) {
							// The connection is shut down whether the fetch succeeded, failed or
							// broke out of the loop.
							conn1.shutdown(context);
						}
					}	
				} else {
					// Built outside the try, so a malformed URL here throws out of transferData
					// instead of writing the failure marker.
					URL urlobj1 = new URL(downloadurl);
					EUMLog.log(module, "[ Data Downloader - Downloading  from static url ] - "+ downloadurl);
					HttpClientInterface conn1 = null;
					try {
						conn1 = getProxyConnection(downloadurl);
						conn1.setDownloadSize(200 * 1024 * 1024);
						rsp = conn1.Get(urlobj1.getFile(), "", headersPair);
						EUMLog.log(module, "[ Data Downloader -  Download Completed from static url ] - "+ rsp.getContentLength());
						rspData = null;
						rspData = rsp.getData();
					} catch (Exception e) {
						// Writes the DOWNLOAD_FAILED marker through OnPremisePollerUtil and
						// returns 0 at once, without setting downloadFailed.
						OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.DOWNLOAD_FAILED);
						EUMLog.log(module, "Error in Downloading");
						e.printStackTrace();
						return 0;
					} finally {
						if(conn1 != null) {
							conn1.shutdown(context);
						}
					}
				}
			}

			String fileName = "";
			// An empty body is silently skipped and the loop moves on to the next part.
			if(rspData.length > 0) {
				FileOutputStream fos = null;
				File file = null;
				if(action == "1600") {
					fileName = "rbm.zip";
					ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(8), 10000, 0 );	
				} else{
					fileName = "update.zip";
				}
				// Every part goes to the same path relative to the working directory, replacing
				// the previous part.
				filePath = "." + File.separator + "update" + File.separator + fileName;
				file = new File(filePath);

				if(file.exists()) {
					EUMLog.log(module, "[ Data Downloader ] Update File already Exist . Removing Old one");
					file.delete();
				} else {
					file.getParentFile().mkdirs();
				}

				try {
					fos = new FileOutputStream(filePath);
					fos.write(rspData);
					fos.flush();
					// Closed before hashing so the file is complete on disk when verifyCheckSum
					// reads it. Closing again in finally has no further effect.
					fos.close();

					EUMLog.log(module, "[ Data Downloader ] " + "[ Success ]");

					// Must be set before unzipDownloadedFile, which builds the zip path from it.
					downloadedFileName= fileName;
					/*when downloading plugin check whether checksum is valid.*/
					if(action.equals("1500") && !verifyCheckSum()) {
						EUMLog.log(module, "[ Data Downloader ] OPM Download Checksum validation failed for part " + i + ". Deleting the downloaded file.");
						EUMLog.log(module, "[ Data Downloader ] OPM Download failed.");
						return 0;
					}
					
					// NETWORK_MIB_UPLOAD is always extracted, whatever unzipData says.
					if(action.equals("NETWORK_MIB_UPLOAD")) {
						unzipDownloadedFile();
						EUMLog.log(module, "[ Data Downloader ] Unzipped to MIBS folder");
					} else if(unzipData) {
						unzipDownloadedFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed = Boolean.TRUE;
					return 0;
				} finally {
					try {
						if(fos != null) {
							fos.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		//Send the message to ServerCommService after completing all the parts.
		EUMLog.log("module", "[DataDownloader] action : " + action + " | is NW JRE Download : " + nwJREonly  + " | 9 : " + downloadFailed);
		if (action == "1500") {
			if(!nwJREonly) {
				if(!downloadFailed) {
					EUMLog.log("module", "[ Data Downloader ] "  + "[ Network Plugin Downloaded Successfully ]");
					if(!isMigration)
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(), 1000, 0);
				}
			}
			if(nwJREonly) {
				if(!downloadFailed) {
					EUMLog.log("module", "[ Data Downloader ] "  + "[ Network Module JRE Downloaded Successfully ]");		
				}
			}
		}	
	
		EUMLog.log(module, "[ Data Downloader ] - " + "Download Completed");
		return 0;
}	
 }
	/**
	 * This method downloads the RBM Plugin Update.
	 * @param downloadurl the url from where update has to be downloaded
	 * @return the status
	 */
	public int downloadRBMModule(String downloadurl) {
		// Reads the retry counter, the last process id and the module flag from
		// conf/rbmstatus.prop. While the counter is below 3 it schedules a watcher and starts a
		// platform script that performs the download. Always returns 0.
		EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Request received to initiate the RBM Module Download");
		FileInputStream  fis = null;
		Properties property = new Properties();
		boolean rbmmodulestatus = false;
		int counter = 0;
		Integer processid = 0;
		// If the file is missing or empty, the defaults stay: module flag false, counter 0 and
		// process id 0.
		File rbmmodulefile = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"rbmstatus.prop");
		EUMLog.log("default", "[ Data Downloader -  RBM_MODULE - going to get the rbmmodule status ");
		try {
			if (rbmmodulefile.exists() && rbmmodulefile.length()>0){
				fis = new FileInputStream(rbmmodulefile);
				property.load(fis);
				if (property.getProperty("rbmmodule")!=null && !property.getProperty("rbmmodule").isEmpty()){
					rbmmodulestatus = Boolean.parseBoolean((property.getProperty("rbmmodule")));
				}
				if (property.getProperty("counter")!=null && !property.getProperty("counter").isEmpty()){
					counter = Integer.parseInt(property.getProperty("counter"));
				}
				if (property.getProperty("processid")!=null && !property.getProperty("processid").isEmpty()){
					processid = Integer.parseInt(property.getProperty("processid"));
				}		
			}
			EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - after loading the rbmconf rbmmodulestatus is "+rbmmodulestatus+" and counter value is "+counter);

		} catch (Exception e) {
			EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - exception occured while fectching rbmmodulestatus and counter"+ Util.getStackTrace(e));
		}
		finally{
			try {
				if(fis!=null)
					fis.close();
			} catch (IOException e) {
				EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - exception occured during io operations" + Util.getStackTrace(e));
			}

		}


		// Counter values 0, 1 and 2 proceed; 3 or more ends the cycle. This method never
		// increments the counter itself.
		if (counter < 3 ) {
			ScheduledFuture<?> rbmWatcher = null;
			try{
				// Schedules RBMPluginUpdator(55) after 3 * 60 * 1000 = 180,000 ms, repeating at
				// the probe poll time. If scheduling throws, rbmWatcher stays null.
				rbmWatcher = ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(55), 3*60*1000, ServerAgentConstants.pROBE_SERVER_POLLTIME);
				EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - RBMWATCHER SCHEDULED");
			}catch(Exception e){
				EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while schedling the RBMPluginUpdator for PROBE_PLUGIN_DOWNLOAD_WATCHER" + Util.getStackTrace(e));
			}
			// This instance receives the watcher future and, on the non-Windows path, the started
			// Process.
			RBMPluginUpdator rpu = new RBMPluginUpdator();
			rpu.setRBMWatcher(rbmWatcher);


			// Persists rbmmodule=true through updateRBMStatus if the file did not already say so.
			if (! rbmmodulestatus) {
				ServerCommunicationService.updateRBMStatus("rbmmodule","true");
			}

			String proxyHost = "",proxyUser = "",proxyPassword = "";
			int proxyPort = 0;
			try {
				if(ServerAgentConstants.isProxyNeeded()) {
					EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Proxy Needed. so setting the proxy data.");
					proxyHost = ServerAgentConstants.getProxyHost();
					// If the port fails to parse, proxyHost is already set but port stays 0 and
					// user and password stay empty, because the exception skips the remaining
					// lines.
					proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
					proxyUser = ServerAgentConstants.getProxyUser();
					proxyPassword = ServerAgentConstants.getProxyPwd();
				}
			} catch (Exception e) {
				EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while setting proxy in connection for url : "+url);			
			}

			if (Util.isWindows()) {

				/*Killing old downloading process by processid*/
				if(processid != 0) {
					EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Killing the existing downloading process : "+ processid);
					try {
						String command = "taskkill /F /PID " + processid; // /F forces termination
						Process process1 = Runtime.getRuntime().exec(command);			
						int exitCode1 = process1.waitFor();
						if (exitCode1 == 0) {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE  - Existing Batch Process with PID " + processid + " killed successfully.");
						} else {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE  - Failed to kill Existing batch process with PID " + processid + ".");
						}				
					} 	 catch (IOException | InterruptedException e) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - InterruptedException - while killing Existing Script" + Util.getStackTrace(e));
					}
				}

				// On Windows nothing is launched and no status is updated unless the URL contains
				// /_SEP_/.
				if(downloadurl.contains("/_SEP_/")){

					EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - the url contains /_SEP_/, so proceeds to splitting down the url.");
					String[] urlArray = downloadurl.split("/_SEP_/");

					String baseUrl = "";
					try {
						URL url = new URL(urlArray[0]);
						baseUrl = url.getProtocol() + "://" + url.getHost() + "/"; //No I18N
					} catch (MalformedURLException e) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - MalformedURLException"+ Util.getStackTrace(e));	
					}

					// All URLs are joined with _SEP_ into one argument for
					// rbm_module_download.bat, started through PowerShell START. Runtime.exec
					// splits this string on whitespace, so the URLs must not contain spaces.
					StringBuilder command = new StringBuilder();
					command.append("powershell.exe START rbm_module_download.bat ");
					command.append(urlArray[0]);
					for(int i=1;i<urlArray.length;i++) {

						try {
							// Null or blank elements, such as the empty piece produced by a
							// doubled separator, are skipped.
							if(null != urlArray[i] && !urlArray[i].trim().isEmpty() ) {

								if(urlArray[i].startsWith("http://") || urlArray[i].startsWith("https://")) {
									command.append("_SEP_"+urlArray[i]);
								} else {
									urlArray[i] = baseUrl + urlArray[i];
									command.append("_SEP_"+urlArray[i]);
								}
								
							}

						}catch (Exception e){
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -   Exception Occured while building URL!!! } "+ e.getLocalizedMessage());
						}	
					}

					// The proxy host and port are appended only when a host is set, and the
					// credentials only when a user is set, each behind the _PXY_ markers.
					if(proxyHost.length() > 0) {
						command.append("_PROXY_2_PXY_"+proxyHost+":"+proxyPort);
					}
					if(proxyUser.length() > 0) {
						command.append("_PXY_"+proxyUser+"_PXY_"+proxyPassword);
					}

					// If exec throws IOException or waitFor is interrupted, the value stays 111
					// and the attempt counts as failed below.
					int processExitCode = 111;
					long startTime = System.currentTimeMillis();
					try {   
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -   Executing Runtime with following parameters - urlArrays (rbm_module_Dependencies)");
						// keep the proxy password out of the log
						String loggedCommand = command.toString();
						if(proxyPassword != null && !proxyPassword.isEmpty()) {
							loggedCommand = loggedCommand.replace(proxyPassword, "****");
						}
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - the command going to be executed : " + loggedCommand);

						// The working directory is the scripts folder under the canonical eum.home
						// path, so the bare batch file name resolves there.
						String scriptFile = new File(System.getProperty("eum.home")).getCanonicalPath();
						scriptFile = scriptFile + File.separator + "site24x7scripts" + File.separator;

						Process p = Runtime.getRuntime().exec(command.toString(), null, new File(scriptFile));

						try {
							processExitCode = p.waitFor();
						} catch (InterruptedException e) {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while waiting for the process"+ Util.getStackTrace(e));
						}

						EUMLog.log(module,"[ Data Downloader -  RBM_MODULE -  rbm_module_setup script Executed with status code : "+processExitCode+ "]");
					}catch (IOException ex){
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -   Exception Occured !!! } "+ ex.getLocalizedMessage());
					}

					// Exit code 0 schedules RBMPluginUpdator(4), sets rbmDownloadstatus to 4 and
					// records the download start time. Any other code stores status=failed and
					// sets rbmDownloadstatus to 5.
					if (processExitCode == 0 ){
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Runtime Executed Successfully and processExitCode is " +processExitCode +" time took to execute " + (System.currentTimeMillis() - startTime));
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - DOWNLOADING.....");
						try{
							ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(4), 0, -1);
							ServerCommunicationService.rbmDownloadstatus = 4;
						}
						catch (Exception e) {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while schedling the RBMPluginUpdator for PROBE_PLUGIN_DOWNLOAD_PROGRESS" + Util.getStackTrace(e));
						}

						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - PROBE_PLUGIN_DOWNLOAD_PROGRESS status updated.");
						ServerCommunicationService.updateRBMStatus("downloadStartTime", String.valueOf(System.currentTimeMillis()));
					} else {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  :JNI Execution Failed. processExitCode - "+processExitCode + " setting download failed status");
						ServerCommunicationService.updateRBMStatus("status", "failed");
						ServerCommunicationService.rbmDownloadstatus = 5;
					}
				}
			} else {
				/*Killing old downloading process by processid*/
				if(processid != 0) {
					EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Killing the existing downloading process : "+ processid);
					try {
						// kill -9 runs only when processid is greater than 0, and its exit value
						// decides the log message.
						String killCommand = "kill -9 "+processid;
						Process process1 = null;
						int exitCode1 = 0;
						if(processid>0) {
							process1= Runtime.getRuntime().exec(killCommand);
							process1.waitFor();
							exitCode1= process1.exitValue();
						}
						if (exitCode1 == 0) {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE  - Existing Script Process with PID " + processid + " forcibly killed successfully.");
						} else {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE  - Failed to kill Existing Script process with PID " + processid + ".");
						}				
					} 	 catch (IOException | InterruptedException e) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - InterruptedException - while killing Existing Script" + Util.getStackTrace(e));
					}
				}
				
				// System.setProperty sets these proxy properties for the whole JVM and nothing
				// here resets them, so later HTTP use in the process sees them too.
				if(proxyHost.length() > 0) {
					System.setProperty("http.proxyHost", proxyHost); // No I18N
					System.setProperty("http.proxyPort", String.valueOf(proxyPort)); // No I18N
					System.setProperty("https.proxyHost", proxyHost); // No I18N
					System.setProperty("https.proxyPort", String.valueOf(proxyPort)); // No I18N
				}

				if(proxyUser.length() > 0) {
					System.setProperty("http.proxyUser", proxyUser); // No I18N
					System.setProperty("http.proxyPassword", proxyPassword); // No I18N
					System.setProperty("https.proxyUser", proxyUser); // No I18N
					System.setProperty("https.proxyPassword", proxyPassword); // No I18N
				}
				
				String templateURL = "";
				String minifiedURL = "";
				// Without /_SEP_/ both URLs stay empty. Runtime.exec then drops the empty tokens,
				// so the script runs with no URL arguments.
				if(downloadurl.contains("/_SEP_/")){

					String[] urlArray = downloadurl.split("/_SEP_/");
					String baseUrl = "";
					try {
						URL url = new URL(urlArray[0]);
						baseUrl = url.getProtocol() + "://" + url.getHost() + "/"; //No I18N
					} catch (MalformedURLException e) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - MalformedURLException"+ Util.getStackTrace(e));	
					}

					templateURL = urlArray[0];
					// Only the second element is used, and it is always joined to baseUrl. The
					// split must produce at least two elements, or the index throws an exception
					// that is not caught here.
					minifiedURL = baseUrl + urlArray[1];
				}
				
				String scriptFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator; //No I18N
				String scriptFileName = "rbm_wpa_packages.sh"; //No I18N
				int processExitCode = 111;

				String command = "bash " + scriptFile + scriptFileName +" " + templateURL + " " + minifiedURL;

				List<String> envVariables = new ArrayList<String>();
				Map<String, String> env = System.getenv();
				for (Map.Entry<String, String> entry : env.entrySet()) {
					envVariables.add(entry.getKey() + "=" + entry.getValue());
				}
				if(proxyHost.length() > 0) {
					String proxy = "http://" + proxyHost + ":" + proxyPort;
					if(proxyUser.length() > 0) {
						proxy = "http://" + proxyUser + ":" + proxyPassword + "@" +proxyHost + ":" + proxyPort;
					}
					envVariables.add("http_proxy=" + proxy);
					envVariables.add("https_proxy=" + proxy);
					envVariables.add("HTTP_PROXY=" + proxy);
					envVariables.add("HTTPS_PROXY=" + proxy);
					EUMLog.log(module, "[ Data Downloader - RBM_MODULE - passing proxy env to shell script: "+proxyHost+":"+proxyPort);
				}
				String[] envArray = envVariables.toArray(new String[]{});

				if (!"".equals(scriptFile) && !"".equals(scriptFileName) ) {
					Process process = null;
					try {						
						// The process is not waited on. Status 4 is scheduled right after start
						// and the Process is handed to rpu through setRBMProcess.
						process = Runtime.getRuntime().exec(command, envArray, new File( scriptFile));
						
						try {
							ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(4), 0, -1);
							ServerCommunicationService.rbmDownloadstatus = 4;
						} catch (Exception e) {
							EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while schedling the RBMPluginUpdator for updating PROBE_PLUGIN_DOWNLOAD_PROGRESS" + Util.getStackTrace(e));
						}

						ServerCommunicationService.updateRBMStatus("downloadStartTime", String.valueOf(System.currentTimeMillis()));
						rpu.setRBMProcess(process);
					} catch (IOException e1) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - IOException" + Util.getStackTrace(e1));
					}
				} else {
					EUMLog.log(module, "[ Data Downloader -  RBM_MODULE -  :Already template and image exist - "+processExitCode);
					try {
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 0, -1);
						ServerCommunicationService.rbmDownloadstatus = 1;
					} catch (Exception e) {
						EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Exception while schedling the RBMPluginUpdator" + Util.getStackTrace(e));
					}
				}
			}
		} else {
			EUMLog.log(module, "[ Data Downloader -  RBM_MODULE - Counter Limit Exceeded. So, Stopping the Download Cycle");			
		}
		return 0;
	}

	public boolean IsOPMDownloadSuccessful() {
		// True only for action 1500 when the last checksum check matched and no part failed. The
		// verified flag reflects only the most recent verifyCheckSum call.
		if(action.equals("1500")) {
			return isFileDownloadedAndChecksumVerified && !downloadFailed;
		} else {
			return false;
		}
	}

	/**
	 * This method downloads probe update and starts the update process.
	 * @param conn it has got http connection object
	 * @return 0
	 * @throws Exception
	 */
	private int updateOnPremisePollerAgent(HttpClientInterface conn) throws Exception {
		// The recorder response supplies the upgrade file URL and the checksum URL.
		Response rsp = getDownloadRecorder(conn);
		String downloadurl = rsp.getHeader("headerurl");
		checksumURL = rsp.getHeader("checksumurl");

		// With a value of 1 the loop runs for i = 0 and 1, giving two download attempts.
		final int MAX_PROBE_UPGRADE_RETRIES = 1;
		try {
				boolean checksumFailed=false;
				for(int i = 0;i <= MAX_PROBE_UPGRADE_RETRIES;i++) {
					EUMLog.log(module, "[ Data Downloader ] Initiating Probe Agent update..Attempt #" + (i+1) + " for " + downloadurl);
					rsp = downloadProbeUpgradeFile(downloadurl);
					byte[] rspData = rsp.getData();
					String fileName = "";
					// An empty body writes nothing and skips the checksum, so the loop tries
					// again. If both attempts are empty, checksumFailed stays false and no failure
					// marker is written.
					if(rspData.length > 0) {
						FileOutputStream fos = null;
						fileName = "update.zip";
						filePath = "." + File.separator + "update" + File.separator + fileName;

						File file = new File(filePath);
						if(file.exists()) {
							EUMLog.log(module, "[ Data Downloader ] Update file already exists. Removing old one");
							file.delete();
						} else {
							file.getParentFile().mkdirs();
						}
					
						try {
							// No explicit flush: the close in finally writes the data out before
							// verifyCheckSum hashes the file.
							fos = new FileOutputStream(filePath);
							fos.write(rspData);
							EUMLog.log(module, "[ Data Downloader ] " + "[ Success ]");
						} finally {
							if(fos != null) {
								fos.close();
							}
						}
						// verifyCheckSum deletes the file on mismatch. On a match the file is
						// extracted if requested and the retry loop ends.
						if(verifyCheckSum()==true) {
							if(unzipData) {
								unzipDownloadedFile();
							}
							checksumFailed=false;
							break;
						} else {
							// The first mismatch retries; the second sets checksumFailed, which
							// writes the CHECKSUM_VALIDATION_FAILED marker after the loop.
							if(i<MAX_PROBE_UPGRADE_RETRIES) {
								EUMLog.log(module, "[ Data Downloader ] Probe Checksum validation failed. Retrying once more...");
							} else {
								checksumFailed=true;
								EUMLog.log(module, "[ Data Downloader ] Probe Checksum validation failed even after retrying " + MAX_PROBE_UPGRADE_RETRIES +" times");
							}
						}
					}
				}
				if(checksumFailed){
					OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.CHECKSUM_VALIDATION_FAILED);
				}
		} catch (Exception e) {
			// Download, URL or extraction errors are turned into the DOWNLOAD_FAILED marker and
			// swallowed, so the caller always receives 0.
			OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.DOWNLOAD_FAILED);
			EUMLog.log(module, "Exception while upgrading probe agent-"+ Util.getStackTrace(e));
		} 
		return 0;

	}
	/**
	 * This method downloads server agent install script for silent install 
	 * @param conn it has got http connection object
	 * @return 0
	 * @throws Exception
	 */
	private int silentInstallServerAgent(HttpClientInterface conn) throws Exception {
		Response rsp = getDownloadRecorder(conn);
		String downloadurl = rsp.getHeader("headerurl");
		checksumURL = rsp.getHeader("checksumurl");
		
		// The file name comes from the filename response header and is checked against the update
		// folder below before anything is written.
		String fileName = rsp.getHeader("filename");
		URL urlobj1 = new URL(downloadurl);
		EUMLog.log(module, "[ Data Downloader - Downloading Server Agent from static url ] - "+ downloadurl);		
		HttpClientInterface httpConn = null;		
		try {
			httpConn = getProxyConnection(downloadurl);			
			// Download size is set to 100 MiB and the timeout to 10 minutes. The cast needs an
			// HttpConnection5, which getProxyConnection always creates.
			httpConn.setDownloadSize(100 * 1024 * 1024);
		((HttpConnection5) httpConn).setDCTimeout((int) TimeUnit.MINUTES.toMillis(10));
			rsp = httpConn.Get(urlobj1.getFile(), "", headersPair);
			EUMLog.log(module, "[ Data Downloader -  ServerAgent InstallScript size in bytes] -"+ rsp.getContentLength());
			byte[] rspData = rsp.getData();
			if(rspData.length > 0) {
				FileOutputStream fos = null;
				filePath = "." + File.separator + "update" + File.separator + fileName;

				File file = new File(filePath);
				// The canonical file path must start with the canonical update folder plus a
				// separator. A name such as ../run.sh or an absolute path resolves outside it and
				// causes IOException before anything is written.
				String updateDirPath = new File("." + File.separator + "update").getCanonicalPath() + File.separator;
				if(!file.getCanonicalPath().startsWith(updateDirPath)) {
					throw new IOException("Invalid server agent install script file name : " + fileName);
				}
				if(file.exists()) {
					EUMLog.log(module, "[ Data Downloader ] Agent InstallScript already exist. Removing old one");
					file.delete();
				} else {
					file.getParentFile().mkdirs();
				}
				
				try {
					fos = new FileOutputStream(filePath);
					fos.write(rspData);
					fos.flush();
					EUMLog.log(module, "[ Data Downloader ] " + "[ ServerAgent InstallScript downloaded succcessfully]");
				} catch(Exception ex) {
					EUMLog.log(module, "Exception while downloading server agent install script-" + Util.getStackTrace(ex));
				} finally {
					if(fos != null) {
						fos.close();
					}
				}
				// On mismatch verifyCheckSum deletes the file and the method returns 0 without
				// throwing. The script is installed only when the checksums match.
				if(!verifyCheckSum()) {
					EUMLog.log(module, "[ Data Downloader ] Server Agent InstallScript Checksum validation failed.");
				} else {		     		 	
					AbstractServerAgent serverAgentUpdator = AbstractServerAgent.getInstance();
					serverAgentUpdator.installServerAgent(file);
				}
			}
		} catch (Exception e) {
			EUMLog.log(module, "Exception while installing server agent-"+ Util.getStackTrace(e));		
			// Rethrown after logging, and the finally block still shuts the connection down.
			throw e;

		} finally {
			if(httpConn != null) {
				httpConn.shutdown(context);
			}
		}
		return 0;
	}
	
	/**
	 * Fetches the download details for the current action from the download recorder.
	 * @param conn
	 * @return the download recorder response
	 * @throws Exception
	 */
	private Response getDownloadRecorder(HttpClientInterface conn) throws Exception {
		// Sets the inherited params and headersPair. Every later fetch of a static URL reuses
		// headersPair, so this request must run first.
		params = ServerCommunicationUtil.getInstance().getDownloadRecorderParams(action, isMigration);
		EUMLog.log(module, "[ Fetching Download Recorder Data ] --------------" + action );
		this.headersPair = ServerCommunicationUtil.getInstance().getDownloadRecorderHeaders();
		// params.toString() is passed as the second argument of Get, alongside the request path
		// taken from the inherited url.
		Response rsp = conn.Get(url.getFile(), params.toString(), headersPair);
		EUMLog.log(module, "[ Download Recorder Data retrieved  - "+rsp.getContentLength() );
		return rsp;
	}
	/**
	 * Downloads the probe upgrade file from the given url.
	 * @param downloadurl
	 * @return the download response
	 * @throws Exception
	 */
	private Response downloadProbeUpgradeFile(String downloadurl) throws Exception {
		Response rsp;
		URL urlobj1 = new URL(downloadurl);
		 EUMLog.log(module, "[ Data Downloader - Downloading  from static url ] - "+ downloadurl);
		HttpClientInterface httpCon = null;
		try {
			httpCon = getProxyConnection(downloadurl);
			
			// Download size is set to 600 MiB, 600 * 1024 * 1024 = 629,145,600 bytes, with a
			// 60-minute timeout, the largest limits in this class.
			httpCon.setDownloadSize(600 * 1024 * 1024);
			((HttpConnection5) httpCon).setDCTimeout((int) TimeUnit.MINUTES.toMillis(60));
			rsp = httpCon.Get(urlobj1.getFile(), "", headersPair);
			EUMLog.log(module, "[ Data Downloader -  Download Completed from static url ] - "+ rsp.getContentLength());
		} catch (Exception e) {
			throw e;
		} finally {
			if(httpCon != null) {
				httpCon.shutdown(context);
			}
		}
		return rsp;
	}
	/**
	 * Gets the checksum from checksumURL and compares it with the checksum of the downloaded file.
	 * The downloaded file is deleted on mismatch.
	 * @return true if checksum verified and matches
	 */
	public Boolean verifyCheckSum() {
		try {
			// Reads the checksumURL and filePath fields, so the caller must have set both for the
			// file just written.
			String checksumFromURL = getChecksumFromURL(checksumURL);

			if(checksumFromURL != null) {
				EUMLog.log(module, "[ Data Downloader ] Checksum obtained from URL :" + checksumFromURL);
				String checksumOfDownloadedFile = Util.findCheckSum(filePath);
				EUMLog.log(module, "[ Data Downloader ] Checksum obtained from file :" + checksumOfDownloadedFile);
				// The fetched text is compared untrimmed, so it must equal the output of
				// Util.findCheckSum exactly.
				if(!checksumFromURL.equals(checksumOfDownloadedFile)) {
					isFileDownloadedAndChecksumVerified = false;
					EUMLog.log(module, "[ Data Downloader ] Poller upgrade Checksum validation failed. Deleting the downloaded file.");
					File file = new File(filePath);
					file.delete();
					return false;
				} else {
					isFileDownloadedAndChecksumVerified = true;
					return true;
				}
			} 
		} catch (Exception e) {
			EUMLog.log(module, "[ Data Downloader ] Exception during Checksum validation.");
			e.printStackTrace();
		}
		// A missing checksum or an exception returns false and clears the flag, but unlike a
		// mismatch it leaves the file in place.
		isFileDownloadedAndChecksumVerified = false;
		return false;
	
	}

	/**
	 * Get the checksum value from URL. Checksum url from the download-recorder after
	 * calling getDownloadRecorder method
	 * @param checksumURL
	 * @return the checksum, or null if it could not be downloaded
	 */
	public String getChecksumFromURL(String checksumURL) {
		// Returns null when the URL is null, the status is not 200, the body is null or any
		// exception occurs. Callers treat null as no checksum.
		if(checksumURL == null) {
			
			EUMLog.log(module, "Checksum url null obtained, returning null");
			return null;
		}
		HttpClientInterface conn = null;
		
		try{
			URL urlobj1 = new URL(checksumURL);
			EUMLog.log(module, "[ Data Downloader - Downloading checksum from static url ] - "+ checksumURL);
			conn = getProxyConnection(checksumURL);
			Response rsp = conn.Get(urlobj1.getFile(), "", headersPair);
			if(rsp.getStatusCode()!=200){
				EUMLog.log(module, "[ Data Downloader - checksum Download status code not 200 : ] - "+ rsp.getStatusCode());
				return null;
			}
			EUMLog.log(module, "[ Data Downloader - checksum Download Completed from static url ] - "+ rsp.getContentLength());
			byte[] rspData = rsp.getData();
			if(rspData == null){
				EUMLog.log(module, "[ Data Downloader - checksum Download response is null. returning null ]");
				return null;	
			}
			// The body is decoded with the platform default charset.
			return new String(rspData);
		} catch (Exception e) {
			EUMLog.log(module, "Error in Downloading checksum");
			e.printStackTrace();
		} finally {
			if(conn != null)
				conn.shutdown(context);
		}
		return null;
	}

	
	/**
	 * Extracts the downloaded file and deletes it afterwards.
	 * @throws ExtractionFailedException
	 * @throws Exception
	 */
	public void unzipDownloadedFile() throws ExtractionFailedException, Exception {
		// Works on update plus the separator plus downloadedFileName, relative to the working
		// directory.
		String fileName = downloadedFileName;
		EUMLog.log(module, "[ Data Downloader ] Going to extract the downloaded data");
		// For mid server deployment MidServerUpdater extracts first, and the generic extraction
		// below still runs afterwards.
		if(action.equals("DEPLOY_MID_SERVER")) {
			MidServerUpdater.extractZip(MidServerInterface.UPGRADE_FILE_PATH,MidServerInterface.NGINX_PATH);
		}
		// Folder mode extracts only entries under NetworkPlus/ into extractPath as given;
		// otherwise the whole archive goes into "." plus the separator plus extractPath.
		if(isMigration || action.equals("1510") || !isDefaultLocation) {
			ProbeUpdator.extractFolderFromZip("update"+ File.separator +fileName,"NetworkPlus/", extractPath);
		} else{
			ProbeUpdator.extractFiles("update"+ File.separator +fileName,"."+ File.separator + extractPath);
		}
		
		try{
			// The zip is deleted after extraction. A delete failure or exception is only logged.
			File updateFile = new File("." + File.separator + "update" + File.separator + fileName);
			if(updateFile.exists())
				EUMLog.log(module, "[ Data Downloader ] update.zip deletion status : "  + updateFile.delete());
		} catch(Exception e) {
			EUMLog.log(module, "[ Data Downloader ] Exception while deleting update.zip");
		}
		if(action == "1600"){
			EUMLog.log("default", "[ Data Downloader ] "  + "[ RBM update Successfully ]");
			ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 10000, 0);
			// Grants permissions on the RBM path, then clears old RBM jars before the real browser
			// agent is checked.
			ServerCommunicationService.setPermission(ServerCommunicationService.getRbmPath());
			EUMLog.log("default", "[ Data Downloader ] "  + "[ Permission changed of ]"+ServerCommunicationService.getRbmPath());
			
			EUMLog.log("default", "  deleting old jars if available from the path and restarting realBrowser Agent after downloadinng the firefox");
			ServerCommunicationService.deleteRbmJars();
			// The real browser agent is started with the killRealBrowserAgent argument only when
			// Util.checkPort returns false for the queue manager port.
			if (! Util.checkPort(QueueManager.getInstance().getPort()))
				QueueManager.getInstance().startRealBrowserAgent("killRealBrowserAgent");

			if (ServerCommunicationService.isLinux()) {
				File rbm = new File("update"+ File.separator + fileName );
				File rbm_old = new File("update"+ File.separator +fileName + "_old" );
				if (rbm.exists() ){
					if (rbm.renameTo(rbm_old)) {
						EUMLog.log("default", "[ Data Downloader ] "  + "[ name changed..]");
					} else {
						EUMLog.log("default", "[ Data Downloader ] "  + "[ unable to change the name]");
					}

				} else {
					EUMLog.log("default", "[ Data Downloader ] "  + "[ RBM ZIP DOEsn't exist ]");
				}
			}
		}
	}

	/**
	 * Each call builds a new HttpConnection5 for the full URL with the probe context and, when
	 * configured, proxy credentials; callers must shut it down themselves.
	 */
	public static HttpClientInterface getProxyConnection(String url) {
		HttpClientInterface conn = new HttpConnection5(url);	
		try {
			EUMLog.log("AGENT", "Getting a HTTP connection with Proxy for url : " + url);
			
			conn.setContext("probe");

			if(ServerAgentConstants.isProxyNeeded()) {
				String proxyHost = ServerAgentConstants.getProxyHost();
				// If the port fails to parse, the exception is logged and the connection is
				// returned without proxy details.
				int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
				String proxyUser =  ServerAgentConstants.getProxyUser();
				String proxyPassword = ServerAgentConstants.getProxyPwd();
				
				conn.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPassword);
			}
		} catch (Exception e) {
			EUMLog.log("AGENT", "Exception whil setting proxy in connection for url : " + url);			
		}
		return conn;
	}
}
