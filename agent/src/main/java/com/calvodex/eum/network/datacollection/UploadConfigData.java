/*
 * Builds a configuration backup on the agent and posts the newest backup zip to the server. run()
 * asks NetUtils for a backup and, if that reports 0, picks the latest file in the backup folder.
 * It replaces that file with the next latest if it is not a valid zip, and deletes every other
 * file it listed. It then hands the kept path to transferData(), which sends the zip as a
 * multipart POST with agent-identity headers and form fields.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URL;

public class UploadConfigData implements Runnable {

    /**
     * Full endpoint address, fixed when the object is built. A later change to the server host or
     * port needs a new instance.
     */
    private String url = "";

    /**
     * Rebuilt on every transferData() call. Holds seven HTTP headers, including the customer and
     * agent IDs.
     */
    private  NVPair[] headersPair = null;

    public UploadConfigData() {
        url = ServerAgentConstants.pROTOCOL + "://" + ServerAgentConstants.getServerHost() + ":" + ServerAgentConstants.getServerPort() + "/plus/NetworkConfigReceiver";
    }

    /**
     * Catches every exception, so a failed upload is only logged and the caller gets no signal. A
     * reply body is logged only for status 200, and any other status is ignored.
     */
    public void transferData(String backupFile) {
        HttpConnection conn = null;
        MultipartNVPair[] multiPartEntity = null;
        try {
            if (backupFile == null) {
                EUMLog.log("AGENT","trasfer data must have file loaction path");
                return;
            }
            // Parsing the URL first makes a malformed address fail before the request is built.
            // urlObj.getFile() then gives the path part to post to.
            URL urlObj = new URL(url);
            headersPair = new NVPair[7];
            headersPair[0] = new NVPair("Pragma", "no-cache");
            headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
            headersPair[2] = new NVPair("Connection", "Keep-Alive");
            headersPair[3] = new NVPair("Accept-Language", "en-us");
            headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPair[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            multiPartEntity = new MultipartNVPair[1];
            // The zip goes under part name ZIP_FILE. Customer ID and category are sent both as
            // headers and as form fields.
            multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(backupFile));
            EUMLog.log("AGENT","---- File to be posted ----" + backupFile);
            NVPair formPair[] = new NVPair[3];
            formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            formPair[1] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            // This form field uses getAgentUniqueID(), while the agentUniqueID header above uses
            // getMonAgentID().
            formPair[2] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());
            conn = new HttpConnection(url);
            conn.setContext("probe");
            Response rsp = conn.PostMultipart(urlObj.getFile(), formPair, multiPartEntity, headersPair);
            if (rsp != null && rsp.getStatusCode() == 200) {
                String data = new String(rsp.getData());
                EUMLog.log("AGENT","[ Network Sender] Response : " + data);
            }
        } catch (Exception e) {
            EUMLog.log("AGENT","Exception In File Upload");
            e.printStackTrace();
        }
    }

    /**
     * Runs as a scheduled task. The path is eum.home, then the OPM.homeDir plugin property, then
     * "backup", for example <eum.home>/<OPM.homeDir>/backup.
     */
    @Override
    public void run() {
        String backupDir=System.getProperty("eum.home")+ File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+ File.separator+"backup";
        // Any error code other than 0 skips cleanup and upload for this run.
        int errorCode=NetUtils.invokeConfigBackup();
        if(errorCode==0){
            /* Finding Corresponding Zip file in default location and upload it at server */
            File [] files = new File(backupDir).listFiles();
            /* Finding Latest Zip file from Default Location */
            String lastModifiedFile=NetUtils.latestFile(backupDir);
            /* Dropping the latest backup if it is corrupted */
            boolean isZipFileValid=Util.isValidZipFile(new File(lastModifiedFile));
            // If the newest file is not a valid zip, it is deleted and the next newest file in the
            // folder is taken instead. This happens only once, so the replacement is not checked.
            if(!isZipFileValid){
                EUMLog.log("AGENT","[ BackUp Sender] :  Zip File Corrupted So Removing  :"+lastModifiedFile);
                ProbeUpdator.deleteIfFileExists(lastModifiedFile);
                lastModifiedFile=NetUtils.latestFile(backupDir);
            }
            /* Removing all older files from the backup dir */
            for(File f:files){
                String fileName=f.getAbsolutePath();
                if(!lastModifiedFile.equals(fileName)){
                    ProbeUpdator.deleteIfFileExists(fileName);
                }
            }
            /* Sending Newer Backup Configurations */
            transferData(lastModifiedFile);
        }
    }
}
