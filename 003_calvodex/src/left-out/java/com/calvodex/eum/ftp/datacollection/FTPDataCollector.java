/*
 * Runs one FTP or SFTP check against a remote server and reports connect, login and transfer
 * timings, transfer sizes and an error code, both as a map of strings and as an XML string.
 * startDatacollection fixes the order of work: setProperties copies the configuration into fields,
 * the secure flag picks either the plain FTP path or the SFTP path, and getResponseProps then
 * builds the result from the fields that path wrote. Each path connects, logs in, can upload a
 * file from the upload folder under server home, and can download that same remote file back into
 * the download folder. Timing and size fields start at -1, and the error code starts at 0. A step
 * that does not run leaves its field unchanged, so the result shows how far the check got. The
 * download-folder flag and the two folder paths are static, so every instance shares them.
 */
package com.calvodex.eum.ftp.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Util;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.sftp.FileAttributes;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

/**
 * One instance holds the configuration and the results of a single check in its fields, so those
 * fields are only meaningful for the startDatacollection call that filled them.
 */
public class FTPDataCollector implements DataCollectorInterface {
    private static String module="COMMONDC";
    private static Logger logger = Logger.getLogger(module);
    public static String serverHome;
    public static boolean isTempFolderLoaded;
    public static String ftp_download_folder;
    public static String ftp_upload_folder;

    static{
        // The raw property is stored first. If resolving it below throws (for example when the
        // property is unset and new File(null) fails), serverHome keeps this unresolved value.
        serverHome = System.getProperty("server.home");
        try {
            // The canonical form removes relative parts such as "..". The folder paths built from
            // it are then absolute before isInsideFolder compares against them.
            serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while initialze the ServerHome for FTP");
        }
        // Stays false until the first collection in this JVM has run createTempFolder on the
        // download folder.
        isTempFolderLoaded = false;
        // Both folders are derived once, when the class loads. Uploads may only come from the
        // conf/ftp-uploads folder, which setProperties checks, and downloaded copies land in
        // ftp-downloads.
        ftp_download_folder = serverHome+ File.separator+"ftp-downloads";
        ftp_upload_folder = serverHome+ File.separator+"conf"+File.separator+"ftp-uploads";

    }
    /**
     * Replaced by the "filesize" key in setProperties. fileTransferLimitInBytes, which
     * isWithinTransferLimit reads, is only computed there, so it stays 0 until configuration has
     * run.
     */
    private int fileTransferLimitInKB = 10;
    private long fileTransferLimitInBytes = 0;

    private String monitorid;
    private String collectionTime = "";
    private String locationId;

    private String hostName = "";
    private int portNumber = 22;

    private boolean isSecure = false;
    private boolean uploadEnabled = false;
    private boolean downloadEnabled = false;
    private boolean printlogs = false;
    private int timeOut = 30;
    private String userName = "";
    private String password = "";

    private String remoteSourceFileName="";
    private String localDestinationFileName = "";
    private String localSourceFileName="";
    private String remoteDestinationFileName="";

    /**
     * -1 marks a stage that was not reached or did not succeed. getResponseProps adds up only the
     * non-negative stage times and turns any other negative value into -1.
     */
    private long responseTime = -1;
    private long connectionTime = -1;
    private long loginTime = -1;

    private long downloadSize = -1;



    private boolean isLoggedIn = false;
    private boolean isFTPConnected = false;
    private double downloadSizeInKB = -1;
    private double downloadTimeInKBperSec = -1;

    private double downloadSizeInMB = -1;

    private long downloadTime = -1;

    private long uploadSize = -1;

    private double uploadSizeInKB = -1;
    private double uploadTimeInKBperSec = -1;
    private double uploadSizeInMB = -1;
    private long uploadTime = -1;

    /**
     * 0 means no failure so far. Each failing step writes its own code, and the download step runs
     * only while this is still 0 or below.
     */
    private int errorcode = 0;
    private String exceptionErrorMsg = "";
    private String xmlresponse = "";
    /**
     * Stays 0 unless getResponseProps finds the error code among the accepted values.
     */
    private long availability = 0;

    /**
     * Filled by getResponseProps on every call and returned to the caller.
     */
    private HashMap<String,String> responsemap = new HashMap<String,String>();

    /**
     * Runs one full check. The download folder is created only until it has once succeeded,
     * because the flag is static and shared. The steps must stay in this order: configuration
     * decides which path runs, and getResponseProps reads every field the transfer wrote. A
     * missing or non-numeric "port", "t" or "filesize" value makes setProperties throw, and that
     * exception escapes this method before any result is built.
     */
    public HashMap<String,String> startDatacollection(Hashtable config){
        if(!isTempFolderLoaded){
            isTempFolderLoaded = createTempFolder(ftp_download_folder);
        }
        setProperties(config);
        if(isSecure){
               doSFTPDataCollection();
        }
        else{
            doFTPDataCollection();
        }
        return getResponseProps();

    }

    /**
     * Copies the configuration keys into fields, applying defaults where Util.getProperty supplies
     * them. It then builds the four file names that both transfer paths use, or clears all four
     * when the upload settings are incomplete or point outside the upload folder.
     */
    private void setProperties(Hashtable config){
        collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis()+"");
        monitorid = Util.getProperty(config, "mid", "0");
        locationId = Util.getProperty(config,"locid","0");
        hostName = Util.trim(Util.getProperty(config, "hn", ""));

        // Only the value 1 turns on stack-trace logging. Any other value leaves printlogs false,
        // and Util.parseInt is given 0 as its fallback.
        int logging = Util.parseInt(Util.getProperty(config,"log","0"),0);
        if(logging == 1){
            printlogs = true;
        }

        // Boolean.valueOf gives true only for "true", ignoring case. Any other text gives false,
        // and the field's current value serves as the default when the key is absent.
        uploadEnabled = Boolean.valueOf(Util.getProperty(config,"upload",String.valueOf(uploadEnabled)));
        downloadEnabled = Boolean.valueOf(Util.getProperty(config,"download",String.valueOf(downloadEnabled)));


        isSecure = Boolean.valueOf(Util.getProperty(config,"secure",String.valueOf(isSecure)));

        // The port is read straight from the table and parsed with Integer.parseInt, so the field
        // default of 22 is always overwritten. A missing key gives parseInt a null, which throws
        // NumberFormatException.
        portNumber = Integer.parseInt((String) config.get("port"));

        // The timeout is in seconds. Both transfer paths multiply it by 1000 before handing it to
        // their clients.
        timeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
        fileTransferLimitInKB = Integer.parseInt(Util.getProperty(config,"filesize","1"));

        // The limit is converted from KB to bytes. For example, filesize=10 gives 10240 bytes, and
        // the default of 1 gives 1024.
        fileTransferLimitInBytes = fileTransferLimitInKB * 1024;


        userName = Util.trim(Util.getProperty(config, "un", userName));
        password = Util.trim(Util.getProperty(config, "ps", password));

        localSourceFileName = Util.trim(Util.getProperty(config,"upload_file",localSourceFileName));
        remoteDestinationFileName = Util.trim(Util.getProperty(config,"remote_folder",remoteDestinationFileName));

        // The configured upload name is always taken relative to the upload folder. The check
        // below then confirms that the joined path does not resolve to somewhere outside it.
        String uploadFilePath = ftp_upload_folder+File.separator+localSourceFileName;
        // All conditions must hold: a transfer is enabled, both names are non-empty, and the file
        // resolves inside the upload folder. A name such as "../x.txt" canonicalizes outside the
        // folder and falls to the clearing branch.
        if(((uploadEnabled)||(downloadEnabled)) && (localSourceFileName.length() >0) && (remoteDestinationFileName.length() >0)
                && isInsideFolder(ftp_upload_folder, uploadFilePath)){

            localSourceFileName = uploadFilePath;
            // The remote target is the folder part of remote_folder plus a generated name. With
            // upload_file "report.csv", mid 12 and locid 3, "/pub/in/" gives
            // "/pub/in/report_12_3.csv". Because getFilePath cuts after the last separator,
            // "/pub/in" without a trailing slash gives "/pub/report_12_3.csv".
            remoteDestinationFileName = getFilePath(remoteDestinationFileName)+ getCustomFileName(localSourceFileName,monitorid,locationId,collectionTime);
            // the uploaded file is downloaded back from the same remote location
            remoteSourceFileName = remoteDestinationFileName;

           // The local copy uses the same generated name inside the download folder, for example
           // ftp-downloads/report_12_3.csv under server home.
           localDestinationFileName = ftp_download_folder+File.separator+getCustomFileName(localSourceFileName,monitorid,locationId,collectionTime);
        }
        else{
            // Both transfer branches test these names for length > 0, so clearing them skips
            // upload and download alike. A download-only check still needs upload_file and
            // remote_folder, because the remote source name is derived from them.
            localSourceFileName="";
            remoteDestinationFileName = "";
            remoteSourceFileName="";
            localDestinationFileName = "";
        }

    }

    /**
     * Builds one DC element whose attributes mirror the main result values. It is called from
     * getResponseProps after negative values were turned into -1. The KB and MB size fields appear
     * only in the map, not in the XML.
     */
    private void getResponseInXml(){


        StringBuilder sb=new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
            sb.append("\n<DC");
            sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
            sb.append(" ctime=\"").append(String.valueOf(collectionTime)).append("\"");
            sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
            sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
            sb.append(" connectiontime=\"").append(String.valueOf(connectionTime)).append("\"");
            sb.append(" rtime=\"").append(String.valueOf(responseTime)).append("\"");
            sb.append(" logintime=\"").append(String.valueOf(loginTime)).append("\"");
            sb.append(" downloadsize=\"").append(String.valueOf(downloadSize)).append("\"");
            sb.append(" downloadTimeInKBperSec=\"").append(String.valueOf(downloadTimeInKBperSec)).append("\"");
            sb.append(" downloadtime=\"").append(String.valueOf(downloadTime)).append("\"");
            sb.append(" uploadsize=\"").append(String.valueOf(uploadSize)).append("\"");
            sb.append(" uploadTimeInKBperSec=\"").append(String.valueOf(uploadTimeInKBperSec)).append("\"");
            sb.append(" uploadtime=\"").append(String.valueOf(uploadTime)).append("\"");
            sb.append(" error_code=\"").append(String.valueOf(errorcode)).append("\"");
            // The message attribute is added only when a message was captured, and Util.escapeXML
            // is applied to it. Exception text can contain quotes or angle brackets.
            if(exceptionErrorMsg.length() > 0){
                sb.append(" exErrMsg=\"").append(Util.escapeXML(exceptionErrorMsg)).append("\"");
            }
                sb.append(">");
                sb.append("\n</DC>");

            xmlresponse = sb.toString();
    }

    /**
     * Derives availability and the total response time, turns any negative measurement into -1,
     * puts every value into responsemap as a string, and finally adds the XML built from the same
     * fields.
     */
    private HashMap<String,String> getResponseProps(){

        // size-limit errors still count as available
        if(errorcode<=0||errorcode==7003||errorcode==7006)
        availability = 1;

        // Availability is 1 when there was no error, or when the only error is 7003 or 7006, which
        // the transfer paths log as a remote or local file exceeding the size limit. Response time
        // then adds up the stages that ran. For example, connect 120, login 80, download 300 and
        // upload -1 give 500. When availability is 0, responseTime keeps its initial -1.
        if(availability == 1){
            responseTime = 0;
            if(connectionTime>=0){
                responseTime = connectionTime;
            }
                if(loginTime >= 0){
                    responseTime = responseTime + loginTime;
                }
                if(downloadTime >= 0){
                    responseTime = responseTime + downloadTime;
                }
                if(uploadTime >= 0){
                    responseTime = responseTime + uploadTime;
                }
        }

        responsemap.put("availability",String.valueOf(availability));
        responsemap.put("error_code",String.valueOf(errorcode));
            // The message key is always present and is the empty string when nothing failed,
            // unlike the XML attribute, which is left out in that case.
            responsemap.put("exErrMsg",exceptionErrorMsg);

        responsemap.put("rtime",String.valueOf(responseTime));
        responsemap.put("mid", String.valueOf(monitorid));
        responsemap.put("ctime", String.valueOf(collectionTime));
        // The collection time is put under both "ctime" and "ct".
        responsemap.put("ct", String.valueOf(collectionTime));
        responsemap.put("locid", String.valueOf(locationId));


        // These clamps write back into the fields themselves, so getResponseInXml, which runs
        // afterwards, reports the same -1 values as the map.
        if(connectionTime<0)connectionTime = -1;
        responsemap.put("connectiontime",String.valueOf(connectionTime));

        if(loginTime<0)loginTime = -1;
        responsemap.put("logintime",String.valueOf(loginTime));

        if(downloadSize<0)downloadSize = -1;
        responsemap.put("downloadsize",String.valueOf(downloadSize));

        if(downloadTime<0)downloadTime = -1;
        responsemap.put("downloadtime",String.valueOf(downloadTime));
        // The KB and MB sizes are put without clamping. They keep their initial -1 unless a size
        // was measured.
        responsemap.put("downloadSizeInKB",String.valueOf(downloadSizeInKB));
        responsemap.put("downloadSizeInMB",String.valueOf(downloadSizeInMB));

        if(downloadTimeInKBperSec<0)downloadTimeInKBperSec = -1;
        responsemap.put("downloadTimeInKBperSec",String.valueOf(downloadTimeInKBperSec));

        if(uploadSize<0)uploadSize = -1;
        responsemap.put("uploadsize",String.valueOf(uploadSize));
        responsemap.put("uploadSizeInKB",String.valueOf(uploadSizeInKB));
        responsemap.put("uploadSizeInMB",String.valueOf(uploadSizeInMB));

        if(uploadTimeInKBperSec<0)uploadTimeInKBperSec = -1;
        responsemap.put("uploadTimeInKBperSec",String.valueOf(uploadTimeInKBperSec));

        if(uploadTime<0)uploadTime = -1;
        responsemap.put("uploadtime",String.valueOf(uploadTime));

        // The XML must be built after the clamps above, because it reads the fields rather than
        // the map.
        getResponseInXml();
        responsemap.put("xmlResponse",xmlresponse);

        return responsemap;

    }

    /**
     * Plain FTP check using Apache Commons Net. It connects, logs in, optionally uploads and then
     * downloads the configured file, and records each stage's duration and any error code in the
     * fields. Exceptions are caught here and never reach the caller. The streams and the
     * connection are closed in the finally block.
     */
    public void doFTPDataCollection(){

            logger.log(Level.INFO, monitorid+" : FTP DataCollection : HostName="+hostName+", Port="+portNumber+", TimeOut="+timeOut
                    +", LocalDest="+localDestinationFileName+", RemoteSourceFile="+remoteSourceFileName
                    +", RemoteDest="+remoteDestinationFileName+", LocalSourceFile="+localSourceFileName
                    + ", Upload="+ uploadEnabled + ", Download="+downloadEnabled);

            // The two timestamps are reused for every stage. The streams are declared outside the
            // try so that the finally block can close them.
            long tempStartTime = 0;
            long tempEndTime=0;
            FileOutputStream fos = null;
            FileInputStream fis = null;



        FTPClient ftpclient = new FTPClient();

        try {

            // The configured seconds become milliseconds for the connect timeout, the default
            // socket timeout and the data-connection timeout.
            ftpclient.setConnectTimeout(timeOut* 1000);
            ftpclient.setDefaultTimeout(timeOut* 1000);
            ftpclient.setDataTimeout(timeOut* 1000);

            tempStartTime = System.currentTimeMillis();
            // Connect failures are caught here and recorded as an error code instead of being
            // thrown. isFTPConnected stays false, the flow drops to the "Connection Failed"
            // branch, and connectionTime stays -1.
            try {
                ftpclient.connect(hostName, portNumber);
                isFTPConnected = true;
                tempEndTime = System.currentTimeMillis();
                connectionTime = tempEndTime - tempStartTime;
            }catch(java.net.UnknownHostException uhe){
                // The code depends on the exception type: 5151 for an unknown host, 5109 for a
                // malformed server reply, and 5101 for a refused connection, a closed connection
                // or any other failure. The trimmed message is kept for exErrMsg.
                exceptionErrorMsg = Util.trim(uhe.getMessage());
                errorcode = 5151;
                logger.log(Level.INFO,monitorid+" : FTP Connect : UnknownHostException : "+exceptionErrorMsg);
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(uhe));
                }
            }catch(ConnectException ce){
                exceptionErrorMsg = Util.trim(ce.getMessage());
                errorcode = 5101;
                logger.log(Level.INFO,monitorid+" : FTP Connect : ConnectException : "+exceptionErrorMsg);
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(ce));
                }
            }catch(MalformedServerReplyException e){
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = 5109;
                logger.log(Level.INFO,monitorid+" : FTP Connect : MalformedServerReplyException : "+exceptionErrorMsg);
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(e));
                }
            }catch (FTPConnectionClosedException ftpconnEx){
                exceptionErrorMsg = Util.trim(ftpconnEx.getMessage());
                errorcode = 5101;
                logger.log(Level.INFO,monitorid+" : FTP Connect : FTPConnectionClosedException : "+exceptionErrorMsg);
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(ftpconnEx));
                }
            } catch(Exception ex){
                exceptionErrorMsg =  Util.trim(ex.getMessage());
                errorcode = 5101;
                logger.log(Level.INFO,monitorid+" : FTP Connect : Exception : "+exceptionErrorMsg);
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(ex));
                }
            }

            if(isFTPConnected){
                logger.log(Level.INFO,monitorid+" : FTP Connected Sucessfully : Duration="+connectionTime);
                tempStartTime = 0;
                tempEndTime=0;
                tempStartTime = System.currentTimeMillis();
                // login returns false instead of throwing when the server rejects the credentials.
                // loginTime is stored only after a successful login.
                isLoggedIn = ftpclient.login(userName,password);
                tempEndTime = System.currentTimeMillis();
                if(isLoggedIn){
                    loginTime = tempEndTime - tempStartTime;
                    logger.log(Level.INFO,monitorid+" : FTP Logged in Sucessfully : Duration="+loginTime);
                    // Binary type transfers the bytes unchanged, so the stored file keeps the
                    // local file's byte count that was checked against the limit.
                    ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpclient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

                    tempStartTime = 0;
                    tempEndTime=0;
                    // Upload runs only when it is enabled and setProperties kept both names.
                    // Otherwise only a log line is written and the error code stays as it was.
                    if((uploadEnabled) && (localSourceFileName.length() > 0) && (remoteDestinationFileName.length() > 0)){
                        logger.log(Level.INFO,monitorid+" : FTP Upload : Starting...");

                        File localFile = new File(localSourceFileName);
                        if(localFile.exists()) {
                            // The size is taken from the local file before anything is sent. A
                            // missing local file gives 7005.
                            uploadSize = localFile.length();

                            uploadSizeInKB = Util.getSizeInKB(uploadSize);
                            uploadSizeInMB = Util.getSizeInMB(uploadSize);
                            String tempFileDir = getFilePath(remoteDestinationFileName);

                            logger.log(Level.INFO, monitorid + " : FTP UploadSize=" + uploadSize + "(KB=" + uploadSizeInKB + ",MB=" + uploadSizeInMB + "), UploadDir="+tempFileDir);

                            // The size limit is checked before any remote call. An oversized file
                            // gives 7006, which getResponseProps still counts as available.
                            if(isWithinTransferLimit(uploadSize)) {

                                // Listing the remote folder serves as an existence probe. A null
                                // result gives 7007 without any transfer being tried.
                                String[] sFile = ftpclient.listNames(tempFileDir);
                                if (sFile != null) {
                                    tempStartTime = System.currentTimeMillis();


                                    // The input stream is not closed in this branch. The finally
                                    // block closes it after the connection work is done.
                                    fis = new FileInputStream(new File(localSourceFileName));

                                    // storeFile reports refusal through its return value rather
                                    // than an exception. The measured upload time covers only this
                                    // call.
                                    boolean fileUploadStatus = ftpclient.storeFile(remoteDestinationFileName, fis);
                                    tempEndTime = System.currentTimeMillis();

                                    logger.log(Level.INFO, monitorid + " : FTP FileUploadStatus=" + fileUploadStatus + ", Start=" + tempStartTime + ", End=" + tempEndTime + ", Duration=" + (tempEndTime - tempStartTime));

                                    if (fileUploadStatus) {
                                        uploadTime = tempEndTime - tempStartTime;

                                        if (uploadTime > 0) {
                                            // Throughput is KB divided by seconds. For example, 20
                                            // KB in 500 ms gives 20 / 0.5 = 40 KB per second. A
                                            // zero duration leaves the rate at -1 so there is no
                                            // division by zero.
                                            uploadTimeInKBperSec = uploadSizeInKB / (uploadTime / 1000.0);
                                        }
                                    } else {
                                            // After a failed store, an empty listing of the target
                                            // folder is reported as a missing folder (7007). A
                                            // non-empty listing is reported as an upload failure
                                            // (7004).
                                            if(sFile.length<=0){
                                                logger.log(Level.INFO, monitorid + " : FTP Upload : Remote Folder(" + getFilePath(remoteDestinationFileName) + ") Not Exists");
                                                errorcode = 7007;
                                            }else {
                                                logger.log(Level.INFO, monitorid + " : FTP Upload Failed");
                                                errorcode = 7004;
                                            }
                                    }
                                } else {
                                    logger.log(Level.INFO, monitorid + " : FTP Upload : Remote Folder(" + tempFileDir + ") Not Exists");
                                    errorcode = 7007;
                                }
                            }
                            else{
                                logger.log(Level.INFO, monitorid + " : FTP Upload : Local File Size Exceeds");
                                errorcode = 7006;
                            }
                        }
                        else{
                            logger.log(Level.INFO, monitorid + " : FTP Upload : Local File Not Exists");
                            errorcode = 7005;
                        }

                    } else{
                            logger.log(Level.INFO, monitorid + " : FTP Upload File Not Configured.");
                        }

                tempStartTime = 0;
                tempEndTime=0;
                // The download runs only while errorcode is still 0 or below, so any upload error,
                // the size-limit code included, skips it.
                if((downloadEnabled) && (remoteSourceFileName.length() > 0) && (errorcode<=0)) {

                    logger.log(Level.INFO, monitorid+" : FTP Download Starting...");

                    // The remote file is listed directly, and the first entry supplies the size
                    // that is checked against the limit.
                    FTPFile[] temp_file = ftpclient.listFiles(remoteSourceFileName);
                    if(temp_file.length> 0) {
                        FTPFile downloadFile = temp_file[0];
                        downloadSize = downloadFile.getSize();

                        downloadSizeInKB = Util.getSizeInKB(downloadSize);
                        downloadSizeInMB = Util.getSizeInMB(downloadSize);

                        String tempFileDir = getFilePath(localDestinationFileName);
                        logger.log(Level.INFO, monitorid + " : FTP DownloadSize=" + downloadSize + "(KB=" + downloadSizeInKB + ",MB=" + downloadSizeInMB + "), DownloadDir=" + tempFileDir);

                        if (isWithinTransferLimit(downloadSize)) {
                            File tempfile = new File(tempFileDir);

                            // The local folder is the download folder created at startup. If it is
                            // missing, the result is 7016.
                            if (tempfile.exists()) {
                                tempStartTime = System.currentTimeMillis();
                                boolean islocalDestinationFileExists = false;

                                // Failing to open the local target file is recorded as 7005 below
                                // instead of throwing.
                                try {
                                    fos = new FileOutputStream(new File(localDestinationFileName));
                                    islocalDestinationFileExists = true;
                                } catch (FileNotFoundException fe) {
                                    logger.log(Level.INFO, monitorid + " : FTP Download : Exception while check File(" + localDestinationFileName + ") : " + fe);
                                    if (printlogs) {
                                        logger.log(Level.INFO, Util.getStackTrace(fe));
                                    }
                                }

                                if (islocalDestinationFileExists) {
                                    // retrieveFile writes into the open stream. The stream is
                                    // closed right after, so the file is complete before the
                                    // delete below.
                                    boolean fileDownloadStatus = ftpclient.retrieveFile(remoteSourceFileName, fos);
                                    fos.close();

                                    tempEndTime = System.currentTimeMillis();

                                    logger.log(Level.INFO, monitorid + " : FTP FileDownloadStatus=" + fileDownloadStatus + ", Start=" + tempStartTime + ", End=" + tempEndTime + ", Duration=" + (tempEndTime - tempStartTime));

                                    if (fileDownloadStatus) {
                                        downloadTime = tempEndTime - tempStartTime;

                                        if (downloadTime > 0) {
                                            downloadTimeInKBperSec = downloadSizeInKB / (downloadTime / 1000.0);
                                        }

                                        // After a successful download the local copy is deleted.
                                        // Only its size and timing are kept in the result.
                                        boolean deleteFileStatus = deleteFile(localDestinationFileName);
                                        logger.log(Level.INFO, monitorid + " : FTP File(" + localDestinationFileName + ") DeleteStatus=" + deleteFileStatus);

                                    } else {
                                        logger.log(Level.INFO, monitorid + " : FTP Download Failed");
                                        errorcode = 7001;
                                    }
                                } else {
                                    logger.log(Level.INFO, monitorid + " : FTP Download : Local File Not Exists");
                                    errorcode = 7005;
                                }
                            } else {
                                logger.log(Level.INFO, monitorid + " : FTP Download : Local Folder Not Exists");
                                errorcode = 7016;
                            }

                        } else{
                            logger.log(Level.INFO, monitorid + " : FTP Download : Remote File Size Exceeds");
                            errorcode = 7003;
                        }

                    } else{
                        // When the file listing is empty, the parent folder is listed to tell a
                        // missing folder (7011) from a missing file (7002).
                        String remoteFolder = getFilePath(remoteSourceFileName);
                        FTPFile[] folderCheck = ftpclient.listFiles(remoteFolder);
                        if(folderCheck.length<=0){
                            logger.log(Level.INFO,monitorid + " : FTP Download : Remote Folder(" + remoteFolder + ") Not Exists");
                            errorcode = 7011;
                        }
                        else {
                            logger.log(Level.INFO, monitorid + " : FTP Download : Remote File(" + remoteSourceFileName + ") Not Exists");
                            errorcode = 7002;
                        }
                    }
                }
                else{
                    logger.log(Level.INFO, monitorid + " : FTP Download File Not Configured/ErrorCode has Value. ErrorCode="+errorcode);
                }
                // The connection is closed here after a login. The finally block disconnects again
                // only if isConnected still reports a connection.
                ftpclient.disconnect();
                }else{
                    logger.log(Level.INFO,monitorid+ " : FTP Authentication/Login Failed");
                    // Rejected credentials give 7008 and skip both transfers.
                    errorcode = 7008;
                }

            }else{
                // The connect error code and message were already recorded by the inner catches.
                logger.log(Level.INFO,monitorid+ " : FTP Connection Failed");
            }



        }catch (UnknownHostException uhe) {
            // Exceptions thrown after the connect step, during login, listing or transfer, arrive
            // here. An unknown host gives 5151, anything else gives 7010, and the stack trace is
            // always logged.
            exceptionErrorMsg = Util.trim(uhe.getMessage());
            logger.log(Level.INFO,monitorid+" : FTP Failed : UnknownHostException : "+exceptionErrorMsg);
            errorcode = 5151;

            if(printlogs){
                logger.log(Level.INFO,Util.getStackTrace(uhe));
            }

        }catch (Exception exc) {
            errorcode = 7010;
            exceptionErrorMsg = Util.trim(exc.getMessage());
            logger.log(Level.INFO,monitorid+" : FTP Failed : Exception : "+exceptionErrorMsg);
            logger.log(Level.INFO,Util.getStackTrace(exc));
        }finally {
            // Both streams are closed even if the download branch already closed its own. Any
            // failure here, or while disconnecting, is only logged and does not change the result.
            try {
                if (fos != null) {
                    fos.close();
                }
                if(fis!=null){
                    fis.close();
                }
            } catch (Exception exc) {
                logger.log(Level.INFO, Util.getStackTrace(exc));
            }
            try {
                if (ftpclient.isConnected()) {
                    ftpclient.disconnect();
                }
            } catch (Exception exc) {
                logger.log(Level.INFO, Util.getStackTrace(exc));
            }
        }
    }


    /**
     * SFTP check using the j2ssh library. It follows the same stages and error codes as the FTP
     * path. SFTP calls signal failure by throwing, so each transfer sets its success flag only
     * after the call returns. The SSH connection is closed in the finally block.
     */
    public void doSFTPDataCollection(){

        logger.log(Level.INFO, monitorid+" : SFTP DataCollection : HostName="+hostName+", Port="+portNumber+", TimeOut="+timeOut
                +", LocalDest="+localDestinationFileName+", RemoteFile="+remoteSourceFileName
                +", RemoteDest="+remoteDestinationFileName+", LocalFile="+localSourceFileName
                + ", upLoad="+ uploadEnabled + ", downLoad="+downloadEnabled);

        long tempStartTime = 0;
        long tempEndTime=0;

        SshClient ssh=new SshClient();


        try {
            // The configured seconds are applied as the socket timeout in milliseconds.
            ssh.setSocketTimeout(timeOut * 1000);
            tempStartTime = System.currentTimeMillis();
            // Reset before connecting, so the branch below depends only on this connect attempt.
            isFTPConnected = false;
            try {
                ssh.connect(hostName, portNumber, new IgnoreHostKeyVerification());
                isFTPConnected = true;
                tempEndTime = System.currentTimeMillis();
                connectionTime = tempEndTime - tempStartTime;
            } catch (UnknownHostException uhe) {
                exceptionErrorMsg = Util.trim(uhe.getMessage());
                errorcode = 5151;
                logger.log(Level.INFO, monitorid + " : SFTP Connect : UnknownHostException : " + exceptionErrorMsg);
                if (printlogs) {
                    logger.log(Level.INFO, Util.getStackTrace(uhe));
                }
            } catch (ConnectException ce) {
                exceptionErrorMsg = Util.trim(ce.getMessage());
                errorcode = 5101;
                logger.log(Level.INFO, monitorid + " : SFTP Connect : ConnectException : " + exceptionErrorMsg);
                if (printlogs) {
                    logger.log(Level.INFO, Util.getStackTrace(ce));
                }
            } catch (MalformedServerReplyException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = 5109;
                logger.log(Level.INFO, monitorid + " : SFTP Connect : MalformedServerReplyException : " + exceptionErrorMsg);
                if (printlogs) {
                    logger.log(Level.INFO, Util.getStackTrace(e));
                }
            }catch(TransportProtocolException tpEx){
                exceptionErrorMsg = Util.trim(tpEx.getMessage());
                logger.log(Level.INFO,monitorid+" : SFTP Connect : TransportProtocolException : "+exceptionErrorMsg);
                // The exception message is searched for this timeout phrase. A match gives 5113;
                // any other transport failure during connect gives 5101.
                if(exceptionErrorMsg.contains("The connection did not complete and it is timed out")){
                    errorcode = 5113;
                }
                else{
                    errorcode = 5101;
                }
                if(printlogs){
                    logger.log(Level.INFO,Util.getStackTrace(tpEx));
                }
            } catch (Exception ex) {
                exceptionErrorMsg = Util.trim(ex.getMessage());
                errorcode = 5101;
                logger.log(Level.INFO, monitorid + " : SFTP Connect : Exception : " + exceptionErrorMsg);
                if (printlogs) {
                    logger.log(Level.INFO, Util.getStackTrace(ex));
                }
            }

            if (isFTPConnected) {
                logger.log(Level.INFO, monitorid + " : SFTP Connected Sucessfully : Duration=" + connectionTime);

                tempStartTime = 0;
                tempEndTime = 0;
                PasswordAuthenticationClient auth = new PasswordAuthenticationClient();

                // The timer starts before the credentials are set and stops after openSftpClient.
                // loginTime therefore includes opening the SFTP channel as well as authentication.
                tempStartTime = System.currentTimeMillis();

                auth.setUsername(userName);
                auth.setPassword(password);
                int authStatus = ssh.authenticate(auth);

                // Any authentication state other than COMPLETE is treated as a login failure and
                // gives 7008.
                if (authStatus == AuthenticationProtocolState.COMPLETE) {
                    isLoggedIn = true;
                    SftpClient sftp = ssh.openSftpClient();
                    tempEndTime = System.currentTimeMillis();
                    loginTime = tempEndTime - tempStartTime;
                    logger.log(Level.INFO, monitorid + " : SFTP Logged in Sucessfully : Duration=" + loginTime);
                    tempStartTime = 0;
                    tempEndTime = 0;


                    if ((uploadEnabled) && (localSourceFileName.length() > 0) && (remoteDestinationFileName.length() > 0)) {
                        logger.log(Level.INFO, monitorid + " : SFTP Upload Starting...");


                        File localFile = new File(localSourceFileName);
                        if (localFile.exists()) {
                            uploadSize = localFile.length();

                            uploadSizeInKB = Util.getSizeInKB(uploadSize);
                            uploadSizeInMB = Util.getSizeInMB(uploadSize);
                            String tempFileDir = getFilePath(remoteDestinationFileName);
                            logger.log(Level.INFO, monitorid + " : SFTP UploadSize=" + uploadSize + "(KB=" + uploadSizeInKB + ",MB=" + uploadSizeInMB + "), UploadDir=" + tempFileDir);

                            if (isWithinTransferLimit(uploadSize)) {
                                // If ls throws an IOException, rFile stays null, which is reported
                                // as a missing destination folder (7007).
                                List rFile = null;
                                try{
                                    rFile = sftp.ls(tempFileDir);
                                }catch (IOException ie){
                                    logger.log(Level.INFO,monitorid + " : SFTP Exception while list files in the folder. Exception="+ie);
                                    logger.log(Level.INFO, Util.getStackTrace(ie));
                                }
                                if (rFile != null) {
                                    tempStartTime = System.currentTimeMillis();


                                    boolean fileUploadStatus = false;
                                    try {
                                        // put signals failure with an exception. The flag is set
                                        // only after it returns, and any exception leads to 7004.
                                        sftp.put(localSourceFileName, remoteDestinationFileName);
                                        fileUploadStatus = true;
                                    }catch (Exception e){
                                        logger.log(Level.INFO,monitorid+" : SFTP Exception while UploadFile, e="+e);
                                        logger.log(Level.INFO, Util.getStackTrace(e));
                                    }

                                    tempEndTime = System.currentTimeMillis();

                                    logger.log(Level.INFO, monitorid + " : SFTP FileUploadStatus=" + fileUploadStatus + ", Start=" + tempStartTime + ", End=" + tempEndTime + ", Duration=" + (tempEndTime - tempStartTime));

                                    if (fileUploadStatus) {
                                        uploadTime = tempEndTime - tempStartTime;

                                        if (uploadTime > 0) {
                                            uploadTimeInKBperSec = uploadSizeInKB / (uploadTime / 1000.0);
                                        }
                                    } else {
                                        logger.log(Level.INFO, monitorid + " : SFTP Upload Failed");
                                        errorcode = 7004;
                                    }
                                } else {
                                    logger.log(Level.INFO, monitorid + " : SFTP Upload Destination Folder Not Exists");
                                    errorcode = 7007;
                                }
                            } else {
                                logger.log(Level.INFO, monitorid + " : SFTP Upload File Size Exceeds");
                                errorcode = 7006;
                            }
                        } else {
                            logger.log(Level.INFO, monitorid + " : SFTP Upload : Local File Not Exists");
                            errorcode = 7005;
                        }

                    } else {
                        logger.log(Level.INFO, monitorid + " : SFTP Upload File Not Configured.");
                    }


                    tempStartTime = 0;
                    tempEndTime = 0;

                    // As in the FTP path, the download runs only while no earlier step has set an
                    // error code.
                    if (downloadEnabled && remoteSourceFileName.length() > 0 && errorcode <= 0) {

                        logger.log(Level.INFO, monitorid + " : SFTP Download Starting...");
                        FileAttributes temp_attr = null;
                        try{
                            // If stat throws an IOException, temp_attr stays null and the flow
                            // goes to the folder check below.
                            temp_attr = sftp.stat(remoteSourceFileName);
                        }catch (IOException ie){
                            logger.log(Level.INFO,monitorid+" : SFTP Download : Exception while check file("+remoteSourceFileName+"). Exception="+ie);
                            if(printlogs){
                                logger.log(Level.INFO,Util.getStackTrace(ie));
                            }
                        }
                        // The path must exist and be a regular file. A directory at that path also
                        // goes to the folder check.
                        if (temp_attr != null && temp_attr.isFile()) {
                            // The attribute size is a wrapper object, unwrapped here to a long so
                            // it can be compared against the byte limit.
                            downloadSize = temp_attr.getSize().longValue();

                            downloadSizeInKB = Util.getSizeInKB(downloadSize);
                            downloadSizeInMB = Util.getSizeInMB(downloadSize);

                            String tempFileDir = getFilePath(localDestinationFileName);
                            logger.log(Level.INFO, monitorid + " : SFTP DownloadSize=" + downloadSize + "(KB=" + downloadSizeInKB + ",MB=" + downloadSizeInMB + "), DownloadDir=" + tempFileDir);

                            if (isWithinTransferLimit(downloadSize)) {
                                File tempfile = new File(tempFileDir);
                                if (tempfile.exists()) {
                                    tempStartTime = System.currentTimeMillis();
                                    boolean fileDownloadStatus = false;

                                    try {
                                        // get writes the remote file to the local download path.
                                        // The copy is not deleted afterwards in this path.
                                        sftp.get(remoteSourceFileName, localDestinationFileName);
                                        fileDownloadStatus = true;
                                    }catch (Exception e){
                                        logger.log(Level.INFO,monitorid+" : SFTP Exception while DownloadFile, e="+e);
                                        logger.log(Level.INFO, Util.getStackTrace(e));
                                    }

                                    tempEndTime = System.currentTimeMillis();

                                    logger.log(Level.INFO, monitorid + " : SFTP FileDownloadStatus=" + fileDownloadStatus + ", Start=" + tempStartTime + ", End=" + tempEndTime + ", Duration=" + (tempEndTime - tempStartTime));

                                    if (fileDownloadStatus) {
                                        downloadTime = tempEndTime - tempStartTime;

                                        if (downloadTime > 0) {
                                            downloadTimeInKBperSec = downloadSizeInKB / (downloadTime / 1000.0);
                                        }

                                    } else {
                                        logger.log(Level.INFO, monitorid + " : SFTP Download Failed");
                                        errorcode = 7001;
                                    }
                                } else {
                                    logger.log(Level.INFO, monitorid + " : SFTP Download : Local Folder("+tempFileDir+") Not Exists");
                                    errorcode = 7016;
                                }

                            } else {
                                logger.log(Level.INFO, monitorid + " : SFTP Download : Remote File Size Exceeds");
                                errorcode = 7003;
                            }

                        } else{
                            // The parent folder is probed with ls. Any exception counts as a
                            // missing folder (7011); otherwise the file is reported missing
                            // (7002).
                            String remoteFolder = getFilePath(remoteSourceFileName);

                            boolean isRemoteFolderExists = false;
                            try{
                                sftp.ls(remoteFolder);
                                isRemoteFolderExists = true;
                            }catch(Exception ie){
                                logger.log(Level.INFO,monitorid + " : SFTP Download : Exception while check folder(" + remoteFolder + "). Exception="+ie);
                                if(printlogs){
                                    logger.log(Level.INFO,Util.getStackTrace(ie));
                                }

                            }
                            if(!isRemoteFolderExists){
                                logger.log(Level.INFO,monitorid + " : SFTP Download : RemoteFolder(" + remoteFolder + ") Not Exists");
                                errorcode = 7011;
                            }
                            else {
                                logger.log(Level.INFO, monitorid + " : SFTP Download : Remote File Not Exists");
                                errorcode = 7002;
                            }
                        }
                    } else {
                        logger.log(Level.INFO, monitorid + " : SFTP Download : Remote File Not Configured/ErrorCode has Value. ErrorCode="+errorcode);
                    }
                    // The SFTP channel is closed before the SSH connection. The finally block
                    // disconnects only if the connection is still open.
                    sftp.quit();
                    ssh.disconnect();
                } else {
                    logger.log(Level.INFO, monitorid + " : SFTP Authentication/Login Failed");
                    errorcode = 7008;
                }
            } else {
                logger.log(Level.INFO, monitorid + " : SFTP Connection Failed");
            }
        } catch (UnknownHostException uhe) {
            exceptionErrorMsg = Util.trim(uhe.getMessage());
            logger.log(Level.INFO, monitorid + " : SFTP Failed : UnknownHostException : " + exceptionErrorMsg);
            errorcode = 5151;

            if (printlogs) {
                logger.log(Level.INFO, Util.getStackTrace(uhe));
            }

        }catch(TransportProtocolException tpEx){
            // After connect, the same timeout phrase gives 5113, but any other transport failure
            // gives 7010 here rather than the 5101 used during connect.
            exceptionErrorMsg = Util.trim(tpEx.getMessage());
            logger.log(Level.INFO,monitorid+" : SFTP Failed : TransportProtocolException : "+exceptionErrorMsg);
            if(exceptionErrorMsg.contains("The connection did not complete and it is timed out")){
                errorcode = 5113;
            }
            else{
                errorcode = 7010;
            }
            if(printlogs){
                logger.log(Level.INFO,Util.getStackTrace(tpEx));
            }

        } catch (Exception exc) {
            exceptionErrorMsg = Util.trim(exc.getMessage());
            logger.log(Level.INFO, monitorid + " : SFTP Failed : Exception : " + exceptionErrorMsg);
            errorcode = 7010;
            logger.log(Level.INFO, Util.getStackTrace(exc));
        } finally {
            try {
                if (ssh.isConnected()) {
                    ssh.disconnect();
                }
            } catch (Exception exc) {
                logger.log(Level.INFO, Util.getStackTrace(exc));
            }
        }
    }

    /**
     * Both paths are resolved to canonical form. The target counts as inside only if it equals the
     * folder or starts with the folder plus a separator. The separator stops "/srv/ftp-uploads2/x"
     * from matching the base "/srv/ftp-uploads". If resolution throws an IOException, the answer
     * is false.
     */
    private boolean isInsideFolder(String folder, String filePath){
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }catch(IOException e){
            return false;
        }
    }

    /**
     * The limit is inclusive. With a limit of 1024 bytes, a 1024-byte file passes and a 1025-byte
     * file fails.
     */
    private boolean isWithinTransferLimit(long bytes){
        boolean toRet = false;
        if(bytes <= fileTransferLimitInBytes){
            toRet = true;
        }
        return toRet;
    }

    /**
     * Returns everything up to and including the last separator. A backslash is checked before a
     * forward slash. For example, "/pub/in/a.txt" gives "/pub/in/" and "C:\in\a.txt" gives
     * "C:\in\". A string with no separator comes back whole, only trimmed.
     */
    private String getFilePath(String fileWithPath){
        String tempDir = fileWithPath;
        try {
            if (fileWithPath.lastIndexOf("\\") != -1) {
                tempDir = fileWithPath.substring(0, fileWithPath.lastIndexOf("\\")+1);
            } else if(fileWithPath.lastIndexOf("/") != -1){
                tempDir = fileWithPath.substring(0, fileWithPath.lastIndexOf("/")+1);
            }
        }catch(Exception e){}

        return Util.trim(tempDir);
    }

    /**
     * Returns the base name between the last separator and the last dot. "/srv/up/report.csv"
     * gives "report". Without a separator or a dot the result is the empty string, and any
     * exception from substring also leaves it empty.
     */
    private String getFileName(String fileWithPath){
        fileWithPath = Util.trim(fileWithPath);
        String fileName = "";
        try {
            if (fileWithPath.lastIndexOf("\\") != -1 && (fileWithPath.lastIndexOf(".") != -1)) {
                fileName = fileWithPath.substring(fileWithPath.lastIndexOf("\\")+1, fileWithPath.lastIndexOf("."));
            } else if((fileWithPath.lastIndexOf("/") != -1) && (fileWithPath.lastIndexOf(".") != -1)){
                fileName = fileWithPath.substring(fileWithPath.lastIndexOf("/")+1, fileWithPath.lastIndexOf("."));
            }
        }catch(Exception e){}
        return fileName;
    }
    /**
     * Returns the text after the last dot, so "report.csv" gives "csv". A name with no dot falls
     * back to "txt".
     */
    private String getFileType(String fileWithPath){
        fileWithPath = Util.trim(fileWithPath);
        String fileType = "txt";
        try {
            if (fileWithPath.lastIndexOf(".") != -1) {
                fileType = fileWithPath.substring(fileWithPath.lastIndexOf(".")+1);
            }
        }catch(Exception e){}
        return Util.trim(fileType);
    }
    /**
     * Builds name_mid_locid.type. "/srv/up/report.csv" with mid 12 and locid 3 gives
     * "report_12_3.csv". A file with no dot gives an empty base, so the result is "_12_3.txt".
     */
    private String getCustomFileName(String sourcefilePath,String monitorid,String locationId,String collectionTime){
        String customfileName = "";
        String fileName = getFileName(sourcefilePath);
        String fileType = getFileType(sourcefilePath);
        customfileName = fileName+"_"+monitorid+"_"+locationId+"."+fileType;


        return customfileName;
    }
    /**
     * Returns true only when the file existed and File.delete succeeded. Exceptions are swallowed,
     * and the result is then false.
     */
    private boolean deleteFile(String filePath){
        boolean deleteStatus = false;
        try {
            File file = new File(filePath);
            if(file.exists()){
                deleteStatus = file.delete();
            }

        }catch(Exception e){}

        return deleteStatus;
    }
    /**
     * mkdir creates only the last folder level, so server home must already exist. The status is
     * true whenever no exception is thrown, whatever mkdir returned. The log line is written even
     * when the folder already existed.
     */
    private boolean createTempFolder(String foldername){
        boolean status = false;
        try {
            File f = new File(foldername);
            if(!f.exists()){
                f.mkdir();
            }
            status = true;
        }catch(Exception e){}
        logger.log(Level.INFO,foldername+" is Created for Monitoring.");
        return status;
    }

}
