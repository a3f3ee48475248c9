/*
 * Downloads a recorder payload from the server and writes it to ./update/update.zip, optionally
 * extracting it afterwards. transferData builds params and headers from ServerCommunicationUtil
 * and issues a GET against the base url. If the response carries a headerurl header, it fetches
 * again from that url with the same params and headers and keeps that body instead. A non-empty
 * body overwrites any existing update.zip, and when unzipData is set it is extracted into the
 * working directory, where a PluginUpdater task may also be scheduled depending on action.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

class DataDownloader extends AbstractDataSender {

	public  String module = "AGENT";
	public  boolean unzipData = false;
	public  String action = null;

	DataDownloader(String downloadAction,boolean unzip) {
		action = downloadAction;
		// The recorder download path is appended to the inherited base url, so every GET in
		// transferData targets it.
		url = url+ "/login/downloadRecorder.do";
		unzipData = unzip;
	}

	@Override
	protected void transferData(HttpConnection conn) throws Exception {
		URL urlobj = new URL(url);
		params = ServerCommunicationUtil.getInstance().getDownloadRecorderParams(action);
		EUMLog.log(module, "[ Data Downloader - Starting Download ] - " + params+"-------------"+action);
		headersPair = ServerCommunicationUtil.getInstance().getDownloadRecorderHeaders();
		Response rsp =conn.Get(urlobj.getFile(), params.toString(), headersPair);
		EUMLog.log(module,"[ Data Downloader -  Download Completed  - " +  rsp.getContentLength());
		byte[] rspData = rsp.getData();
		//Check for static url from where probe should download files
		String downloadurl = rsp.getHeader("headerurl");
		EUMLog.log(module,"[ Data Downloader -  Header URL -" + rsp.getHeader("headerurl"));
		// When the header is present, the first response body is dropped and only the second
		// download is saved.
		if(downloadurl != null)	{
			URL urlobj1 = new URL(downloadurl);
			EUMLog.log(module, "[ Data Downloader - Downloading  from static url ] - " + downloadurl );
			HttpConnection conn1 = new HttpConnection(downloadurl);
			conn1.setContext(context);
			Response rsp1 = conn1.Get(urlobj1.getFile(), params.toString(), headersPair);
			EUMLog.log(module,"[ Data Downloader -  Download Completed from static url ] - " +  rsp1.getContentLength());
			rspData = null;
			rspData = rsp1.getData();		
		}
		// An empty body leaves any earlier update.zip untouched and skips extraction.
		if (rspData.length > 0) {	
			File f= new File("." + File.separator + "update"+ File.separator+"update.zip");
			// An existing file already has its parent folder, so mkdirs is only needed when it is
			// absent; without it the FileOutputStream below could not open the path.
			if(f.exists()){
				EUMLog.log(module,"[ Data Downloader ] Update File already Exist . Removing Old one");
				f.delete();
			}else{
				f.getParentFile().mkdirs();	
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream("." + File.separator + "update"+ File.separator+"update.zip");
				fos.write(rspData);
				fos.flush();
				EUMLog.log(module,"[ Data Downloader ] [Success ]");
				if(unzipData ) {
					EUMLog.log(module,"[ Data Downloader ] Going to extract the downloaded data ");
					// Extraction reads the relative path just written and unpacks into the current
					// working directory.
					ProbeUpdator.extractFiles("update"+ File.separator+"update.zip",".");

					if(action == "1500")
					{
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(), 1000L, 0L);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				// The exception is rethrown so the caller of transferData sees the failure, while
				// finally still closes the stream.
				throw e;
			}finally {
				try {
					if(fos != null)
					fos.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			EUMLog.log(module,"[ Data Downloader ] - Download Completed");
		}
	}
}
