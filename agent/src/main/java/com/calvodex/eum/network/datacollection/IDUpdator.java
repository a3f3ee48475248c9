/*
 * Runnable that fetches id data from the server's /plus/NetworkDataSender endpoint and stores the
 * response body in conf/Site24x7_id.conf under the eum.home system property. The constructor fixes
 * the URL and the custID and agentUniqueID query parameters from ServerAgentConstants. downloadIds
 * then sends a GET with these parameters and matching headers, and writes the body to the given
 * file through NetUtils.writeDataToFile. run ignores the boolean result, so a failed download
 * leaves only log lines.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.net.URL;

public class IDUpdator implements Runnable{
	private StringBuffer params;
	private NVPair[] headersPair = null;
	private String url; 
	private HttpConnection conn = null;
	public IDUpdator(){
	  url = ServerAgentConstants.pROTOCOL+"://"+ServerAgentConstants.getServerHost()+":"+ServerAgentConstants.getServerPort()+"/plus/NetworkDataSender";
	  conn = new HttpConnection(url);
	  params = new StringBuffer("");
	  // Each parameter ends with "&", so the query string carries a trailing separator.
	  params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
	  params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
	}
	
	 /**
	  * Returns true only for a 200 response whose body NetUtils.writeDataToFile reports as
	  * written. A null response, any other status or an exception gives false. The header array
	  * and connection are rebuilt on every call, replacing the ones the constructor set.
	  */
	 public boolean downloadIds(String idFile){
			boolean retFlag = false;
			try{
			  URL urlobj = new URL(url);
			  EUMLog.log("AGENT","[ ID Updator ]  : Downloding Started - "+params);
			  headersPair = new NVPair[7];
			  headersPair[0] = new NVPair("Pragma","no-cache");
			  headersPair[1] = new NVPair("Accept","text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
			  headersPair[2] = new NVPair("Connection","Keep-Alive");
			  headersPair[3] = new NVPair("Accept-Language","en-us");
			  headersPair[4] = new NVPair("custID",ServerAgentConstants.getCustomerID());
			  headersPair[5] = new NVPair("agentUniqueID",ServerAgentConstants.getMonAgentID());
			  // Concatenation with "" turns the category into a String whatever its type.
			  headersPair[6] = new NVPair("category",""+ServerAgentConstants.getCategory());
			  conn = new HttpConnection(url);
			  conn.setContext("probe");
			  // getFile() passes only the path of the URL, since the connection was built from the
			  // full URL with host and port.
			  Response rsp = conn.Get(urlobj.getFile(),params.toString(),headersPair);
			  if(rsp != null){
				 if( rsp.getStatusCode() == 200 ){
					 byte[] rspData = rsp.getData();
					 EUMLog.log("AGENT","[ ID Updator ]  "+": Downloded Successfully");
					 retFlag = NetUtils.writeDataToFile("ID Updator", idFile, rspData);
				 }
				 else
					 EUMLog.log("AGENT","[ ID Updator ]  "+": Error in Response, Status Code  : "+rsp.getStatusCode());
			  }else
				  EUMLog.log("AGENT","[ ID Updator ]  "+": Response is Null");
			}catch (Exception e) {
				EUMLog.log("AGENT","[ ID Updator ]  "+": Exception in ID Updator");
				e.printStackTrace();
				retFlag = false;
			}
		  return retFlag;
		 }

	@Override
	public void run() {
		try {
			String idFile = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"Site24x7_id.conf";
			downloadIds(idFile);
		} catch (Exception e) {
			EUMLog.log("AGENT","[ ID Updator ]  "+": Exception in Run");
			e.printStackTrace();
		}
	}
}
