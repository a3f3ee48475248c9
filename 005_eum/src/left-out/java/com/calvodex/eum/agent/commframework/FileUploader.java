/*
 * Uploads agent logs to the server as a multipart VIEW_LOGS post. The constructors set dfskey and
 * nameOfTheFile. transferData resolves nameOfTheFile against the eum.home system property and zips
 * the matching file or directory, or builds a whole log bundle through getFileName. It then posts
 * form fields plus that zip. When the resolved path lies outside eum.home or does not exist, no
 * file is attached and FILE_REQUESTED carries the path instead. transferData opens its own
 * connection with its own timeouts rather than using the one passed in.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class FileUploader extends AbstractDataSender {

    public  String module = "AGENT";
    private String dfskey=null;
    /**
     * Left empty, no specific file was requested, and transferData uploads the default agent log
     * bundle.
     */
    private String nameOfTheFile="";


    /**
     * dfskey stays null and no DFS_KEY goes into params, so the DFS_KEY form field later sends the
     * text "null" from string concatenation.
     */
    FileUploader() {
        url = url+ "/plus/DataAgentHandlerServlet";
        params=new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
    }

    FileUploader(String token) {
        dfskey=token;
        url = url+ "/plus/DataAgentHandlerServlet";
        params=new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
        params.append("DFS_KEY=").append(dfskey).append("&");
    }

    /**
     * Same as the token constructor, plus a file name relative to eum.home, or the keyword
     * opmlogs.
     */
    FileUploader(String token, String file) {
        dfskey=token;
        nameOfTheFile=file;
        url = url+ "/plus/DataAgentHandlerServlet";
        params=new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
        params.append("DFS_KEY=").append(dfskey).append("&");
    }

    @Override
    protected void transferData(HttpConnection conn) throws Exception {
        URL urlobj = new URL(url);
        // params is only logged here; the request body is built from formPair below.
        EUMLog.log(module, "[ Logging ] : \nParams : " + params);
        boolean fileNotFound=Boolean.FALSE;
        File newFile=null;
        String filename="";
        MultipartNVPair internalUseOnly[] = null;
        try {
            if(!nameOfTheFile.equals(""))
            {
                // The keyword opmlogs is turned into the logs folder under the OPM.homeDir plugin
                // property.
                if(nameOfTheFile.equalsIgnoreCase("opmlogs")){
                    nameOfTheFile=ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+File.separator+"logs";
                }
                // Every occurrence of split becomes a path separator, e.g. "logssplitapp.log"
                // becomes "logs/app.log" on Unix.
                if(nameOfTheFile.contains("split")){
                    nameOfTheFile=nameOfTheFile.replace("split",File.separator);
                }
                newFile=new File(System.getProperty("eum.home")+File.separator+nameOfTheFile);
                // A path whose canonical form leaves eum.home is not read; it is reported back as
                // not found.
                if(!isInsideHome(newFile)){
                    fileNotFound = Boolean.TRUE;
                }
                // OPM agent logs
                else if(newFile.getParent().contains(ObjectHolder.getpluginModules().getProperty("OPM.homeDir")))
                {
                    // The exact requested path is not used here; getFileName bundles the whole OPM
                    // log set instead.
                    filename = getFileName(filename, true);
                }
                else if(newFile.isDirectory()){
                    // Directories go through doDirectoryAction, which returns the path of the zip
                    // to send.
                    filename=ProbeUpdator.doDirectoryAction(newFile);
                }else if(newFile.exists()) {
                    filename=ProbeUpdator.zipMyFile(newFile, "logs.zip");
                }else{
                    fileNotFound = Boolean.TRUE;
                }
            }else{
        // With no file name, the default agent log bundle under eum.home is sent.
        filename =  getFileName(filename, false);
            }

            // Slot 5 holds the missing path when nothing is found, otherwise a placeholder value
            // while the zip rides in the multipart part.
            NVPair formPair[] = new NVPair[6];
            formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            formPair[1] = new NVPair("action", "VIEW_LOGS");
            formPair[2] = new NVPair("category", ServerAgentConstants.getCategory() + "");
            formPair[3] = new NVPair("agentUniqueID", ServerAgentConstants.getAgentUniqueID() + "");
            formPair[4] = new NVPair("DFS_KEY", dfskey + "");
            // fileNotFound is only set on the branch that also assigns newFile, so newFile is
            // non-null here.
            if(fileNotFound){
                formPair[5] = new NVPair("FILE_REQUESTED",newFile.toString());
            }else {
                MultipartNVPair multiPartEntity[] = new MultipartNVPair[1];
                // filename is the zip path produced by whichever branch above ran.
                multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(filename));
                formPair[5] = new NVPair("FILE_REQUESTED", "test");
                internalUseOnly=multiPartEntity;
            }
            headersPair = new NVPair[1];
            headersPair[0] = new NVPair("Pragma", "no-cache");
            // The conn argument is replaced, so settings the caller made on it do not apply to
            // this post.
            conn = new HttpConnection(url);
            conn.setSOTimeOut(120);
            conn.setContext("default");
            conn.setTimeout(30 * 1000);
            conn.PostMultipart(urlobj.getFile(), formPair, internalUseOnly, headersPair);
            EUMLog.log(module, "[ Logging Completed ] ");
        } catch (Exception ee) {
            ee.printStackTrace();
            throw ee;
        }

    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the test. Adding
     * a trailing separator keeps a sibling such as /opt/eum2 from passing for base /opt/eum.
     * String.valueOf turns an unset eum.home into the relative path "null".
     */
    private boolean isInsideHome(File file) throws IOException {
        String base = new File(String.valueOf(System.getProperty("eum.home"))).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Calls viewlogs(false) to get a size. If it is above 10, it calls viewlogs(true) and returns
     * custom-logs.zip; otherwise it returns data.zip, both under filePath. For example, size 12
     * gives .../custom-logs.zip and size 10 gives .../data.zip. With isNetworkLogs, the
     * OPM.homeDir property is appended to eum.home first. The incoming filename value is always
     * overwritten.
     */
    private String getFileName(String filename,boolean isNetworkLogs){

        String filePath=System.getProperty("eum.home");
        if(isNetworkLogs){
            filePath+=File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir");
        }
        double sizeOfZipFile = ProbeUpdator.viewlogs(false, filePath);
        if (sizeOfZipFile > 10) {
            ProbeUpdator.viewlogs(true, filePath);
            filename = filePath + File.separator + "custom-logs.zip";
        } else {
            filename = filePath + File.separator + "data.zip";
        }
        return filename;
    }
}
