package com.calvodex.eum.realbrowser.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RealBrowserDataCollector implements DiscoveryInterface { 

	private boolean isScreenShotDC = false;
	private String monitorId;
	private String apiKey;
	private ArrayList<String> encryptedFiles;
	private Long collectionTime;
	private String locationId;
	private String idcLocURL;
	private int availability = 0;

	private String loadedUrl = "";
	private String clusterName ="";
	
	private InetAddress allResolvedIps[];
	private boolean isPollNow=Boolean.FALSE;

	private String encryptionKey = null;
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	/**
	 * This is evaluated once, when the class is loaded.
	 */
	public static boolean isWindows = Util.isWindows();


	private int size = 6;
	
/**
 * Returns the first address found, and keeps every address in allResolvedIps. On failure it
 * returns the text "unable to resolve" instead of null.
 */
public String resolveIp(String url)
	{
		try 
		{
			URL loadedUrl = new URL(url);	
			allResolvedIps = InetAddress.getAllByName(loadedUrl.getHost());
			return allResolvedIps[0].getHostAddress();
		}
		catch(Exception e)
		{
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception occured in resolveIp for url="+url+" - "+e);
		}
		return "unable to resolve";
	}

	private boolean isfileExist(String scriptFileName) 
	{
		try 
		{
			File script = new File(scriptFileName);
			// Files of 10 bytes or less are treated as if they did not exist.
			if (script.exists() && script.length() > 10l) 
			{
				EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : file exist and ready for update ");
				return true;
			}
			else
			{
				EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : can't update the script either script is empty or doesn't exist, ");
			}
		}
		catch (Exception e) 
		{
			EUMLog.log("REALBROWSERDC","RBMDataCollector("+monitorId+"_"+collectionTime+") : can't update the script, "+e.getMessage());
		}
		return false;
	}
	private String getURI(String url)
	{
		StringTokenizer tokens = new StringTokenizer(url, "/");
		StringBuffer uri = new StringBuffer();
		int i=0;
		for(i=0;tokens.hasMoreTokens();i++)
		{
			if(i < 2)
			{
				tokens.nextToken();
			} else 
				{
					uri.append("/");
					uri.append(tokens.nextToken());
				}
		}
		// This is reached only when the URL has fewer than two tokens, such as "host".
		if(i < 2)
		{
			uri = new StringBuffer("/");
		}
		if(url.endsWith("/"))
		{
			uri.append("/");
		}
		return uri.toString();
	}
	/**
	 * Returns a map with dfsBlockId and dfsFilePath on success, and an empty or partial map on any
	 * failure. A .zip name makes the upload a zip of every decrypted file in encryptedFiles.
	 */
	public Hashtable<String,String> storeFileInDFS(File file,ArrayList<String> encryptedFiles)
	{
		EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] : RBMDataCollector :Going to storeFileInDFS , monitorid="+monitorId+" , filePath="+file.getAbsolutePath());
		Hashtable<String,String> dfsDets = new Hashtable<String, String>();
		HttpClientInterface con = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		try
		{			
			if(file.getName().endsWith(".zip"))
			{
				for(int i =0; i < encryptedFiles.size();i++)
				{
					// A file that fails to decrypt is logged and skipped, so the remaining files
					// are still zipped.
					try{
						File in = new File(encryptedFiles.get(i));
						ZipEntry entry = new ZipEntry(in.getName());
				        zos.putNextEntry(entry);
						zos.write(RealBrowserUtil.decryptGetFilesasBytes(in.getAbsolutePath(),encryptionKey));
					}catch(Exception e)
					{
						EUMLog.log("REALBROWSERDC","storeFileInDFS - encryptedFiles("+i+") : file failed, "+e.getMessage());
						
					}
				}
			}
	        zos.closeEntry();
		}
		catch (Exception exe)
		{
			exe.printStackTrace();
		}
		try
		{
				boolean isRemoteAgent=false;
				String javaAgent = System.getProperty("javaagent");
				// Uploads go over HTTP when the javaagent property is "true" or the host is
				// Windows; otherwise the file is written through Util.storeFileInDFS.
				if((javaAgent != null && javaAgent.equals("true")) || RealBrowserDataCollector.isWindows)
				{
					isRemoteAgent = true;
				}
				if(!isRemoteAgent )
				{
					Long userId = 0L;
					// Local DFS store: the file is always stored under user id 0, and only the
					// blockID and filePath entries of the reply are copied into the result.
					String fp= "scr\u0325eenshots";
					if(file.getName().endsWith(".html"))
					{
						fp= "htmlresponse";
					}
					String filePath = monitorId +File.separator +fp+ File.separator;
			        Hashtable<String,String> dfsResponse = Util.storeFileInDFS(userId.toString(), file);
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :XULAgentRequestHandler : DFS STORE RESP="+dfsResponse);
					if(dfsResponse != null){
						Object object = null;
						object = dfsResponse.get("blockID");
						if(object != null)
						{
							dfsDets.put("dfsBlockId", object.toString());
						}
						object = dfsResponse.get("filePath");							
						if(object != null)
						{
							dfsDets.put("dfsFilePath", object.toString());
						}
					}
					return dfsDets;
				}
				else {	
					NVPair[] formelements = new NVPair[size];
					formelements[0] = new NVPair("APIKEY", apiKey); 
					formelements[1] = new NVPair("MONITORID", monitorId+""); 
					formelements[2] = new NVPair("mType", "REALBROWSER"); 
					formelements[3] = new NVPair("LOCATIONID", locationId+"");
					formelements[4] = new NVPair("COLL_TIME", collectionTime+"");		
					int arrPointer = 5;
					if(ObjectHolder.isProbe())
					{
						formelements[arrPointer++] = new NVPair("FROM_POLLER", "TRUE");
					}
					// The TTL sent is -1 for poll-now runs, 3 for screenshot collections whose
					// availability is 1, and 24 otherwise.
					if(isPollNow)
				  	{
				  		formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(-1));
				  	}
					else if(isScreenShotDC && availability == 1)
					{ 
					  formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(3));
					}
					else
						{
							formelements[arrPointer++] =   new NVPair("DFS_FILE_TTL", String.valueOf(24));
						}
					// The form field name follows the file extension: ZIP_FILE for .zip, IMG_FILE
					// for .png, and HTML_RESP_FILE for anything else.
					String multipartFileName = "HTML_RESP_FILE";
					if(file.getName().endsWith(".zip"))
					{
						multipartFileName = "ZIP_FILE";
					}
					else if(file.getName().endsWith(".png"))
					{
						multipartFileName = "IMG_FILE";
					}
					MultipartNVPair[] multipart = new MultipartNVPair[1];
					if(file.getName().endsWith(".zip"))
					{
						multipart[0] = new MultipartNVPair(multipartFileName,baos.toByteArray());
					}
					else
					{
						// Non-zip uploads send only the first encrypted file, decrypted, so
						// encryptedFiles must hold at least one entry here.
						multipart[0] = new MultipartNVPair(multipartFileName,RealBrowserUtil.decryptGetFilesasBytes(encryptedFiles.get(0),encryptionKey));
					}
					con = new HttpConnection5(idcLocURL);
					con.setContext("default");
					if(ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded())
				  	{
						 con=setConnectionProxy(con);
				  	}
					con.setSOTimeOut(120);
					con.setTimeout(30000);
			        NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
			        NVPair fileName = new NVPair("s247EUMFileName", file.getName());
			        NVPair customClusterName = new NVPair("s247cn", clusterName);
			        NVPair [] headers = {nocacheNVpair,fileName,customClusterName};
					
					
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : just before posting -->LocUrl="+idcLocURL+", formelements="+formelements+
							", headers="+headers+", File Size in KB="+((file.length())/1024));
					
					Response rsp = null;
					rsp = con.PostMultipart(idcLocURL, formelements,multipart,headers);
					
					if (rsp == null) {
						return dfsDets;
					}
					byte[] wbresponse = rsp.getData();
					if (wbresponse == null) {
						return dfsDets;
					}							
	
					String xmlResp = new String(wbresponse);
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : xmlResp from ReceiveMultiPartServlet ="+xmlResp+" Receieved Response="+rsp.toString());
					
					// Anything that is not an XML document is treated as a failed upload, and the
					// caller gets an empty map.
					if (!xmlResp.startsWith("<?xml")) {
						EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : <?xml tag is not present in reponse="+xmlResp+"\n. So Returned Back in getDFSDetails");
						return dfsDets;
					}
					XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
					XMLNode rootnode = x.getRootNode();
				
					// Concatenating with "" means that if getAttribute yields null, the stored
					// value is the text "null" rather than a null entry.
					String dfsFilePath = "" + rootnode.getAttribute("dfsfp");
					String dfsBlockId = "" + rootnode.getAttribute("dfsbid");
					
					EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor : dfsFilePath="+dfsFilePath+", dfsBlockId="+dfsBlockId);
					
					dfsDets.put("dfsBlockId", dfsBlockId);
					dfsDets.put("dfsFilePath", dfsFilePath);
					
					return dfsDets;
				}
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] :RBMExecutor :Exception while storeHtmlResponseInDFS="+Util.getStackTrace(e));
		} finally {
			// In every outcome, the encrypted sources and the given file are deleted, but only
			// where the canonical path passes isValidFilePath, so callers cannot reuse them after
			// this returns.
			try {
				for(String fileName:encryptedFiles)
				{
					File f = new File(fileName);
					if (f.exists() && EUMSecurityUtil.isValidFilePath(f.getCanonicalPath())) {
						EUMLog.log("REALBROWSERDC","[" + monitorId+"_"+collectionTime + "] : RBMDataCollector Deleting file \"" + fileName + "\", " + "Status - " + f.delete());
					}
				}
				if (file != null && file.exists() && EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())) {
					file.delete();
				}

				// The connection is shut down only if the upload branch created it.
				if (con != null) {
					con.shutdown("default");
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC","["+monitorId+"_"+collectionTime+"] : RBMDataCollector :Exception while deleting file="+Util.getStackTrace(e));
			}
		}
		return dfsDets;
	}
}
