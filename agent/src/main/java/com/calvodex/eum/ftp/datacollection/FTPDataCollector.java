/*
 * Measures the reachability and performance of an FTP, FTPS or SFTP server for one monitor run.
 * startDatacollection first reads the configuration table into fields, then picks one of three
 * protocol routines by the ftppc value, and finally turns the recorded timings and error code into
 * a response map plus an XML document. Each routine resolves the host, connects and logs in; it
 * can then upload a file from the agent's upload folder, download it back and delete the copies.
 * All results pass through instance fields that the methods share, so one collector object holds
 * the state of a single run, and setProperties must run before any routine. Log lines build up in
 * a buffer that is written out once, when collection ends.
 */
package com.calvodex.eum.ftp.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.maverick.events.EventServiceImplementation;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshKeyUtils;
import com.maverick.ssh.components.ComponentManager;
import com.maverick.ssh.components.SshCertificate;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.OpenSshCertificate;
import com.maverick.ssh2.AuthenticationProtocol;
import com.maverick.ssh2.AuthenticationResult;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.maverick.ssh2.Ssh2PasswordAuthentication;
import com.maverick.ssh2.Ssh2PublicKeyAuthentication;
import com.sshtools.net.SocketWrapper;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * discover marks the run as a discovery and then takes the same path as a normal collection. Every
 * timing and size field starts at -1, so a phase that never ran reaches the response as -1.
 * errorcode starts at 0, which getResponseProps treats as success.
 */
public class FTPDataCollector implements DiscoveryInterface {
    private static String module = "COMMONDC";
    private static Logger logger = ObjectHolder.getInstance().getLogger(module);
    /**
     * Holds all log text for the run. log appends here, and startDatacollection writes the whole
     * buffer in one call from its finally block, so nothing logged reaches the log file until the
     * run ends.
     */
    private StringBuilder logs = new StringBuilder();
    /**
     * Internal markers kept in exceptionCode, separate from errorcode, for FTPS connect failures
     * that leave errorcode untouched. startDatacollection turns either marker into DC_CONNECT_ERR
     * after the FTPS attempts.
     */
    private static final int SSL_EXCEPTION = 10001;
    private static final int SOCKET_TIMEOUT_EXCEPTION = 10002;
    private String serverHome = "";
    /**
     * The agent IP with every dot and colon replaced by an underscore, so that both IPv4 and IPv6
     * forms fit inside a file name. It is computed once when the class loads, becomes part of the
     * uploaded file name, and is empty when the agent IP is unknown.
     */
    private static final String SOURCE_IP_FILE_FORMATTED = ((ObjectHolder.getAgentIP() != null) ? ObjectHolder.getAgentIP().replaceAll("\\.","_").replaceAll(":","_") : "");
    /**
     * An upload source must lie under this folder once its canonical path is resolved. Any other
     * existing file is replaced by DEFAULT_UPLOAD_FILE before the upload.
     */
    private static final File FTP_UPLOAD_FILE_SOURCE_DIR = new File(Constants.EUM_DIR + File.separator + "conf" + File.separator + "ftp-uploads" + File.separator);
    private static final File DEFAULT_UPLOAD_FILE = new File(Constants.EUM_DIR + File.separator+"conf" + File.separator + "ftp-uploads"+File.separator+"ftp-10KB.txt");
    private String ftp_download_folder = "";
    private String ftp_upload_folder = "";
    /**
     * Size limit for a single transfer. setProperties reads it in KB and stores the byte value in
     * fileTransferLimitInBytes, which isWithinTransferLimit compares against. Until setProperties
     * runs, the byte limit is 0.
     */
    private int fileTransferLimitInKB = 10;
    private long fileTransferLimitInBytes = 0;
    /**
     * Identifiers from the configuration: monitorid from mid, collectionTime from ct (defaulting
     * to the current time) and locationId from locid. All three go into the generated file names
     * and into the response.
     */
    private String monitorid;
    private String collectionTime = "";
    private String locationId;
    private String hostName = "";
    private int portNumber = 22;
    private String ftpProtocol = "";
    private boolean uploadEnabled = false;
    private boolean downloadEnabled = false;
    private boolean printlogs = false;
    /**
     * Timeouts are kept in seconds. setProperties caps timeOut at 120 and derives soTimeOut in
     * milliseconds from it. authTimeOut limits how long SFTP waits on each authentication attempt.
     */
    private int timeOut = 30;
    private int soTimeOut = 30;
    private int authTimeOut = 10;
    private String userName = "";
    private String password = "";
    /**
     * File names filled in by setProperties. uploadFileName is the bare remote name, and
     * remoteDestinationFileName is the folder plus that name. remoteSourceFileName is a copy of
     * it, used for the download. localSourceFileName is the full local upload path and
     * localDestinationFileName the full local download path. All of them are emptied when no
     * transfer is enabled.
     */
    private String uploadFileName = "";
    private String remoteSourceFileName = "";
    private String localDestinationFileName = "";
    private String localSourceFileName = DEFAULT_UPLOAD_FILE.getName();
    private String remoteDestinationFileName = "";
    private String remoteDestinationFolder = "";
    private boolean remoteVerification = false;
    /**
     * Phase durations in milliseconds. A value of -1 marks a phase that did not complete, and
     * getResponseProps adds only the non-negative ones into responseTime.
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
     * errorcode is the result reported to the caller; 0 or below means success. exceptionCode
     * carries only the SSL_EXCEPTION and SOCKET_TIMEOUT_EXCEPTION markers. retry is raised by a
     * read timeout or a plaintext reply during an FTPS connect, and it makes startDatacollection
     * run FTPS once more in the other mode.
     */
    private int errorcode = 0;
    private int exceptionCode = 0;
    private boolean retry = false;
    /**
     * State for the discovery-time algorithm search. The three arrays hold the key exchange,
     * server-to-client MAC and host key lists taken from the server. After each failed SFTP
     * connect, the three indices step through these lists like an odometer. The single-value
     * fields hold the preferences from the configuration and are set to null when the SSH context
     * rejects them.
     */
    private String[] sftpKeyExchangeMethods = null;
    private int keyExchangeMethodIndex = 0;
    private String keyExchangeMethod = null;
    private int hmacIndex = 0;
    private String[] sftpHMACAlgorithms = null;
    private String hmacAlgorithm = null;
    private int publicKeyAlgIndex = 0;
    private String[] sftpPublicKeyAlgs = null;
    private String publicKeyAlg = null;
    private boolean isEventListenerSet = Boolean.FALSE;
    /**
     * Created on the first SFTP call and then kept. This lets the recursive retries in
     * doSFTPDataCollection reuse the same context, along with the algorithm preferences set on it
     * between attempts.
     */
    private Ssh2Context ssh2Context = null;
    private SshConnector sshConnector = null;
    /**
     * ftpMode 1 builds an implicit FTPS client and 0 an explicit one. The FTPS retry swaps the
     * mode and reports the new value back through updateConfigDetails. ftpConnectionMode is 1 from
     * its initialiser and nothing in this class changes it, so plain FTP enters passive mode.
     */
    private int ftpMode = 0;
    private int ftpConnectionMode = 1;
    private String exceptionErrorMsg = "";
    private String xmlresponse = "";
    /**
     * Key/value pairs written out as UPDATE-CONFIG elements in the XML response. The keys put here
     * (ftpmode, algorithm, kex, publickey) are the same configuration keys setProperties reads, so
     * a later run can pick up the values that worked.
     */
    private HashMap<String, String> updateConfigDetails = new HashMap<>();    
    /**
     * Stays 0 until getResponseProps sets it to AGENT_AVAILABLE; the protocol routines only ever
     * set it back to 0.
     */
    private long availability = 0;
    private HashMap<String, String> responsemap = new HashMap<String, String>();
    /**
     * The address actually used for the connection. It stays empty when resolution fails and is
     * cleared when the private-address restriction applies.
     */
    private String resolvedIp = "";
    private boolean isDiscovery = false;
    /**
     * Set from moConfig. When true, getResponseInXml appends MO config data for the host.
     */
    private boolean isMOConfigNeeded = false;
    /**
     * Set when a configured algorithm is rejected or a discovery connect fails. It causes the
     * algorithms actually negotiated on a later successful SFTP connect to be recorded for the
     * configuration.
     */
    private boolean isNeedToUpdateAlgoritms = Boolean.FALSE;
    public static final String PASSWORD_AUTH = "password";
    public static final String PUBKEY_AUTH = "publickey";
    /**
     * Password for the client keystore (FTPS) or the private key (SFTP), read from
     * client_cert_pass.
     */
    private String keystorePassword = "";
    /**
     * Local paths to client key or certificate files, returned by Util.getCertFile; null when no
     * client certificate is configured. FTPS uses the first entry as a keystore, while SFTP treats
     * a list of two as a key plus a certificate. serverAvailAuths and successAuths become the
     * availAuths and succAuths XML attributes.
     */
    private ArrayList<String> authFiles;
    private String serverAvailAuths;
    private StringBuilder successAuths;
    /**
     * When true, resolved addresses that IPChecker classes as private are passed over, and a host
     * with only such addresses is refused.
     */
    private Boolean restrictPrivateIP = Boolean.TRUE;
    
    
    @Override
    public HashMap discover(Hashtable config) {
        // Must be set before startDatacollection, so that both the SFTP event listener and the
        // discovery attribute in the XML response see it.
        isDiscovery = true;
        return startDatacollection(config);
    }
    
    /**
     * Runs one complete check and does not let an exception escape. Anything thrown is logged and,
     * if no error code was set yet, reported as FTP_FAILED. The method always returns the map
     * built by getResponseProps, even after a failure inside setProperties such as a missing port.
     */
    @Override
    public HashMap<String, String> startDatacollection(Hashtable config) {      
        try {      
            // setProperties must come first, since every routine reads the fields it fills. A port
            // value that is missing or not numeric throws here, and the catch below turns it into
            // FTP_FAILED.
            setProperties(config);
            if (ftpProtocol.equals("SFTP") || ftpProtocol.equals("FTP-SSH")) {
                doSFTPDataCollection();
            } else if (ftpProtocol.equals("FTPS-SSL") || ftpProtocol.equals("FTPS-TLS")) {           
                doFTPSDataCollection();
                if (retry && availability == 0) { // Retry Only if error-code = SSL or Socket Exception
                    // Swaps implicit and explicit FTPS for the second attempt; for example, a
                    // plaintext reply on an implicit connect (mode 1) retries with mode 0.
                    // availability is only raised later, in getResponseProps, so on a new
                    // collector this test depends on the retry flag alone. There is no loop, so at
                    // most one retry happens.
                    if (ftpMode == 0) {
                        ftpMode = 1;
                    } else if (ftpMode == 1) {
                        ftpMode = 0;
                    }
                    updateConfigDetails.put("ftpmode", String.valueOf(ftpMode));
                    // Clears the timings and codes of the first attempt so they do not mix with
                    // the values from the retry.
                    resetOldValuesBeforeRetry();
                    log("FTPS DataCollection : Retry Started by changing the Mode to "+ftpMode,true);
                    doFTPSDataCollection();
                }
                // An attempt that failed with only an SSL or socket-timeout marker still has
                // errorcode 0 here. Both markers are turned into DC_CONNECT_ERR before the check
                // below that drops pending config updates.
                if (exceptionCode == SOCKET_TIMEOUT_EXCEPTION) { 
                    errorcode = Constants.DC_CONNECT_ERR;
                } else if (exceptionCode == SSL_EXCEPTION) {
                    errorcode = Constants.DC_CONNECT_ERR;
                }
                if (errorcode != 0) {
                    updateConfigDetails = new HashMap<>(); // Drop pending config updates when the collection failed
                }
            } else {
                doFTPDataCollection();
            }
            // The regex must match the whole code, so 5047 matches but 50470 does not. When a
            // listed code is reported, the local network is tested. If the network is down, the
            // code becomes DC_S247_NETWORK_ERROR, which also keeps the MO config block out of the
            // XML. Any code outside the list, including 0 for success, leads to a local-service
            // check of the host, with a network-up notification when that check fails.
            if(availability == 0 && (String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))){
                if(!NetworkSanityChecker.getInstance().isNetworkAvailable()){
                    errorcode = Constants.DC_S247_NETWORK_ERROR;
                }
            }else if (!(String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))){
                if( ! NetworkSanityChecker.getInstance().checkLocalService(hostName) ) {
                    NetworkSanityChecker.getInstance().notifyNetworkUp();
                }
            }
        } catch (Exception e) {
            log("Exception in startDatacollection : " + e);
            if (errorcode <= 0) {
                errorcode = Constants.FTP_FAILED;
            }
        } finally {
            // Writes the buffered log once per run, prefixed with the monitor id and collection
            // time, whether or not collection failed.
            EUMLog.log(module, monitorid + "_" + collectionTime+" : "+logs.toString());
        }
        return getResponseProps();
    }

    /**
     * Copies the configuration table into fields and derives the file names used later. The table
     * must not be null, because restrictPrivateIP and port are read from it directly, and port
     * must hold a number. Most other keys fall back to defaults through Util.getProperty.
     */
    private void setProperties(Hashtable config) {
        printlogs = (Util.parseInt(Util.getProperty(config, "log", null), 0) == 1);
        // Print the monitor config only on probes with logging enabled, without secrets
        if (ObjectHolder.isProbe() && printlogs){
            // The logged copy has the password, client certificate password and api entries
            // removed; the caller's table is left unchanged.
            Hashtable maskedConfig = (config != null) ? new Hashtable(config) : null;
            if (maskedConfig != null) {
                maskedConfig.remove("ps");
                maskedConfig.remove("client_cert_pass");
                maskedConfig.remove("api");
            }
            log("FTP Monitor Config : " + maskedConfig);
        }
        collectionTime = Util.getProperty(config, "ct", (System.currentTimeMillis())+"");
        monitorid = Util.getProperty(config, "mid", "0");
        locationId = Util.getProperty(config, "locid", "0");
        // hn takes precedence; a is read only when hn is empty after trimming.
        hostName = Util.trim(Util.getProperty(config, "hn", ""));
        if (hostName.length() <= 0) {
            hostName = Util.trim(Util.getProperty(config, "a", ""));
        }
        // Boolean.valueOf yields true only for the text true, in any letter case. Any other value,
        // including a misspelling, reads as false.
        remoteVerification = Boolean.valueOf(Util.getProperty(config,"remoteVerification", String.valueOf(remoteVerification)));
        uploadEnabled = Boolean.valueOf(Util.getProperty(config, "upload", String.valueOf(uploadEnabled)));
        downloadEnabled = Boolean.valueOf(Util.getProperty(config, "download", String.valueOf(downloadEnabled)));
        // Any value other than SFTP, FTP-SSH, FTPS-SSL or FTPS-TLS, including the default FTP,
        // runs plain FTP.
        ftpProtocol = Util.getProperty(config, "ftppc", "FTP");
        keyExchangeMethod = Util.getProperty(config, "kex", null);
        hmacAlgorithm = Util.getProperty(config, "algorithm", null);
        publicKeyAlg = Util.getProperty(config, "publickey", null);
        ftpMode = Util.parseInt(Util.getProperty(config, "ftpmode", String.valueOf(0)), 0);
        // String.valueOf turns a missing key into the text null. Util.getBooleanValue then
        // receives that text together with TRUE as its fallback.
        restrictPrivateIP = Util.getBooleanValue(String.valueOf(config.get("restrictPrivateIP")), Boolean.TRUE);
        portNumber = Integer.parseInt((String)config.get("port"));
        // t is in seconds and is capped at 120 below. For example, t=300 gives timeOut 120 and
        // soTimeOut 120000 ms, while t=10 gives 10000 ms.
        timeOut = Integer.parseInt(Util.getProperty(config, "t", "10")); // MaxValue=120 Seconds
        authTimeOut = Integer.parseInt(Util.getProperty(config, "at", "10"));
        if(timeOut > 120) {
            timeOut = 120;
        }
        soTimeOut = (timeOut*1000);
        // filesize is in KB. The default of 1 allows 1024 bytes, and filesize=10 allows 10240
        // bytes.
        fileTransferLimitInKB = Integer.parseInt(Util.getProperty(config, "filesize", "1"));
        fileTransferLimitInBytes = (fileTransferLimitInKB*1024);
        userName = Util.trim(Util.getProperty(config, "un", userName));
        password = Util.trim(Util.getProperty(config, "ps", password));
        // Only the last path element of upload_file is kept. A configured value that includes
        // folders is reduced to its file name before the upload folder is prefixed further down.
        localSourceFileName = Util.trim(Util.getProperty(config, "upload_file", localSourceFileName));
        if(localSourceFileName != null && !localSourceFileName.isEmpty()) {
            File f = new File(localSourceFileName);
            localSourceFileName = f.getName();
        }
        // An uploaded file gets a name unique to monitor, location and agent, so agents writing to
        // the same remote folder do not collide. For example, monitor 51, location 1 and file
        // ftp-10KB.txt give 51_1_, then the agent IP with underscores, then _ftp-10KB.txt. Without
        // upload, the plain file name is kept.
        uploadFileName = (uploadEnabled ? monitorid+"_"+locationId+"_"+SOURCE_IP_FILE_FORMATTED+"_"+localSourceFileName : localSourceFileName);        
        remoteDestinationFolder = Util.trim(Util.getProperty(config, "remote_folder", remoteDestinationFolder));
        // getFolderPath adds a trailing slash when needed, so the folder can be joined directly
        // with a file name. An empty folder stays empty, which leaves the remote names relative.
        if(!remoteDestinationFolder.isEmpty()) {
            remoteDestinationFolder = getFolderPath(remoteDestinationFolder);
        }
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config,"moConfig",String.valueOf(Boolean.FALSE)));

        // A client certificate is fetched only when client_cert holds a real value. The local file
        // name is rebuilt from the monitor id and the ut update time. A zip name gets no
        // extension, SFTP gets .pem and the FTPS variants get .p12; for example, monitor 7 with ut
        // 100 under SFTP becomes 7_100.pem. Util.getCertFile receives these request details plus
        // the log buffer and returns the paths kept in authFiles.
        String certKeyFile = Util.getProperty(config, "client_cert", "");
        if (!certKeyFile.equals("$NO_VAL$") && !certKeyFile.isEmpty())
        {
            keystorePassword = Util.getProperty(config, "client_cert_pass", keystorePassword);
            HashMap certReqConf = new HashMap();
            certReqConf.put("mid", monitorid);
            certReqConf.put("ct", collectionTime);
            certReqConf.put("clusterName", Util.getProperty(config, "s247CN", ""));
            certReqConf.put("postUrl", "https://" + Util.getProperty(config, "postUrl", "site24x7.com"));
            certReqConf.put("apiKey", Util.getProperty(config, "api", ""));
            String lastUpdateTime = Util.getProperty(config, "ut", "");
            certReqConf.put("rt", "FTP");
            if(certKeyFile.endsWith(".zip"))
            {
                certKeyFile = monitorid + "_" + lastUpdateTime;
            }
            else if( ftpProtocol.equals("SFTP"))
            {
                certKeyFile = monitorid + "_" + lastUpdateTime + ".pem";
            }
            else
            {
                certKeyFile = monitorid + "_" + lastUpdateTime + ".p12";
            }
            certReqConf.put("localFileName", certKeyFile);
            authFiles = Util.getCertFile(certReqConf, logs);
        }
        // With neither transfer enabled, every file name is emptied, so each routine stops after
        // login.
        if (!uploadEnabled && !downloadEnabled) {
            localSourceFileName = "";
            remoteDestinationFileName = "";
            remoteSourceFileName = "";
            localDestinationFileName = "";
        } else {
            // The local home comes from the eum.home system property, unless the table carries
            // both testing=true and a non-empty serverHome.
            if ((config.get("testing") == null) || (config.get("serverHome") == null)) {
                try {
                    // When eum.home is unset, building the File throws. The exception is logged
                    // and serverHome stays empty.
                    serverHome = new File(System.getProperty("eum.home")).getCanonicalPath();
                } catch (Exception e) {
                    log("Exception while get the ServerHome for FTP");
                }
            } else if (Util.trim(Util.getProperty(config, "testing", "")).equals("true")
                    && (Util.trim(Util.getProperty(config, "serverHome", "")).length() > 0)) {
                serverHome = Util.trim(Util.getProperty(config, "serverHome", serverHome));
            }
            // Downloads go to ftp-downloads, and uploads are read from conf/ftp-uploads under
            // serverHome.
            ftp_download_folder = serverHome + File.separator + "ftp-downloads" + File.separator;
            ftp_upload_folder = serverHome + File.separator + "conf" + File.separator + "ftp-uploads" + File.separator;           
            // The order matters here. The local download name is derived from the bare source file
            // name before localSourceFileName is turned into a full upload path. The remote source
            // equals the remote destination, so the download reads back the file that was just
            // uploaded.
            remoteDestinationFileName = this.remoteDestinationFolder + uploadFileName;
            localDestinationFileName = (ftp_download_folder + getLocalDownloadFileName(localSourceFileName, monitorid, locationId, collectionTime));
            localSourceFileName = (ftp_upload_folder + localSourceFileName);
            remoteSourceFileName = this.remoteDestinationFileName;
        }
    }
    
    /**
     * Resets the measured values of a failed FTPS attempt, so the retry reports only its own
     * results.
     */
    private void resetOldValuesBeforeRetry() {
        exceptionCode = 0; // Clear the results of the previous attempt
        availability = 0;
        connectionTime = -1;
        responseTime = -1;
        loginTime = -1;
        downloadSize = -1;
        downloadTimeInKBperSec = -1;
        downloadTime = -1;
        uploadSize = -1;
        uploadTimeInKBperSec = -1;
        uploadTime = -1;
        errorcode = 0;
        exceptionErrorMsg = "";
    }
    
    /**
     * Builds the XML form of the result into xmlresponse. Numeric attributes are written as
     * recorded, including -1 for phases that did not run. The server's authentication list and the
     * exception text go through Util.escapeXML. It is called only from getResponseProps, after
     * availability and responseTime have been settled.
     */
    private void getResponseInXml() {
        // Prepare XML
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC");
        sb.append(" mid=\""+String.valueOf(monitorid)+"\"");
        sb.append(" ctime=\""+String.valueOf(collectionTime)+"\"");
        sb.append(" locid=\""+String.valueOf(locationId)+"\"");
        sb.append(" availability=\""+String.valueOf(availability)+"\"");
        sb.append(" connectiontime=\""+String.valueOf(connectionTime)+"\"");
        sb.append(" rtime=\""+String.valueOf(responseTime)+"\"");
        sb.append(" logintime=\""+String.valueOf(loginTime)+"\"");
        sb.append(" downloadsize=\""+String.valueOf(downloadSize)+"\"");
        sb.append(" downloadTimeInKBperSec=\""+String.valueOf(downloadTimeInKBperSec)+"\"");
        sb.append(" downloadtime=\""+String.valueOf(downloadTime)+"\"");
       
        sb.append(" uploadsize=\""+String.valueOf(uploadSize)+"\"");
        sb.append(" uploadTimeInKBperSec=\""+String.valueOf(uploadTimeInKBperSec)+"\"");
        sb.append(" uploadtime=\""+String.valueOf(uploadTime)+"\"");
        sb.append(" error_code=\""+String.valueOf(errorcode)+"\"");
        sb.append(" resolvedip=\""+String.valueOf(resolvedIp)+"\"");     
        if(serverAvailAuths != null) {
            sb.append(" availAuths=\""+Util.escapeXML(serverAvailAuths)+"\"");
        }
        if(successAuths != null) {
            sb.append(" succAuths=\""+ successAuths +"\"");
        }
        if (isDiscovery) {
            sb.append(" discovery=\"" + "true" + "\"");
        }
        sb.append(" dcstatus=\"" + "1" + "\"");
        if(this.exceptionErrorMsg.length() > 0) {
            sb.append(" exErrMsg=\"" + Util.escapeXML(exceptionErrorMsg) + "\"");
        }
        sb.append(">");
        
        // Entries with an empty value are skipped. After a failed FTPS run the map has been
        // replaced by an empty one, so no UPDATE-CONFIG elements appear.
        if (updateConfigDetails.size() > 0) {
            for (Iterator<String> nodeKeyIter = updateConfigDetails.keySet().iterator(); nodeKeyIter.hasNext( );) {
                String key= nodeKeyIter.next();
                String value = updateConfigDetails.get(key);
                if (value.length() > 0) {
                    sb.append("\n<UPDATE-CONFIG");
                    sb.append(" name=\""+key+"\"");
                    sb.append(" value=\""+value+"\"");
                    sb.append("/>");
                }
            }
        }
        
        // The MO config block is left out when the network itself was down. For that block, the
        // host counts as available unless the error was an unknown host.
        if(isMOConfigNeeded && errorcode != Constants.DC_S247_NETWORK_ERROR) {
            boolean isAvail = (errorcode != Constants.DC_UNKOWNHOST_ERR);
            Util.writeMoConfigXMLData(sb, hostName, null, isAvail, logs);
        }
        sb.append("\n</DC>");
        this.xmlresponse = sb.toString();
    }
    
    /**
     * Decides availability and packs every result into responsemap. An error code of 0 or below,
     * or either of the two size-exceeds codes, counts as available, so an oversized file does not
     * mark the server down.
     */
    private HashMap<String, String> getResponseProps() {   
        if (errorcode <= 0 || errorcode == Constants.FTP_REMOTE_FILE_SIZE_EXCEEDS || errorcode == Constants.FTP_LOCAL_FILE_SIZE_EXCEEDS) {
            availability = AGENT_AVAILABLE;
        }
        // responseTime is the sum of the phases that ran. For example, connect 40 ms, login 100
        // ms, no download (-1) and upload 60 ms give 200 ms. When the server is unavailable,
        // responseTime keeps its earlier value.
        if (availability == AGENT_AVAILABLE) {
            responseTime = 0;
            if (connectionTime >= 0) {
                responseTime = connectionTime;
            }
            if (loginTime >= 0) {
                responseTime += loginTime;
            }
            if (downloadTime >= 0) {
                responseTime += downloadTime;
            }
            if (uploadTime >= 0) {
                responseTime += uploadTime;
            }
        }
        // The keys ctime and ct both carry the collection time.
        responsemap.put("availability", String.valueOf(availability));
        responsemap.put("error_code", String.valueOf(errorcode));
        responsemap.put("exErrMsg", exceptionErrorMsg);
        responsemap.put("rtime", String.valueOf(responseTime));
        responsemap.put("mid", String.valueOf(monitorid));
        responsemap.put("ctime", String.valueOf(collectionTime));
        responsemap.put("ct", String.valueOf(collectionTime));
        responsemap.put("locid", String.valueOf(locationId));
        // Any negative measurement is reported as -1, so consumers see a single marker for missing
        // values. The KB and MB size fields are passed through as computed.
        if (connectionTime < 0) {
            connectionTime = -1;
        }
        responsemap.put("connectiontime", String.valueOf(connectionTime));
        if (loginTime < 0) {
            loginTime = -1;
        }
        responsemap.put("logintime", String.valueOf(loginTime));
        if (downloadSize < 0) {
            downloadSize = -1;
        }
        responsemap.put("downloadsize", String.valueOf(downloadSize));
        if (downloadTime < 0) {
            downloadTime = -1;
        }
        responsemap.put("downloadtime", String.valueOf(downloadTime));
        responsemap.put("downloadSizeInKB", String.valueOf(downloadSizeInKB));
        responsemap.put("downloadSizeInMB", String.valueOf(downloadSizeInMB));
        if (downloadTimeInKBperSec < 0) {
            downloadTimeInKBperSec = -1;
        }
        responsemap.put("downloadTimeInKBperSec", String.valueOf(downloadTimeInKBperSec));
        if (uploadSize < 0) {
            uploadSize = -1;
        }
        responsemap.put("uploadsize", String.valueOf(uploadSize));
        responsemap.put("uploadSizeInKB", String.valueOf(uploadSizeInKB));
        responsemap.put("uploadSizeInMB", String.valueOf(uploadSizeInMB));
        if (uploadTimeInKBperSec < 0) {
            uploadTimeInKBperSec = -1;
        }
        responsemap.put("uploadTimeInKBperSec", String.valueOf(uploadTimeInKBperSec));
        if (uploadTime < 0) {
            uploadTime = -1;
        }
        responsemap.put("uploadtime", String.valueOf(uploadTime));
        responsemap.put("resolvedip", String.valueOf(resolvedIp));
        // The XML is built last so it sees the final availability, responseTime and normalised
        // values.
        getResponseInXml();
        responsemap.put("xmlResponse", xmlresponse);
        return responsemap;
    }

    /**
     * Checks an FTPS server using Apache Commons Net. The steps are client setup, optional client
     * certificate, address choice, connect, login, upload, download and cleanup. A failure records
     * an error code, and later phases check it before running. Connect failures that warrant a
     * retry set retry or exceptionCode, for startDatacollection to act on.
     */
    public void doFTPSDataCollection() {
        long tempStartTime = 0;
        long tempEndTime = 0;
        FTPSClient ftpsclient = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // FTPSClient(protocol, true) is implicit FTPS and false is explicit. ftppc chooses TLS
            // or SSL, and ftpMode chooses the mode.
            if (ftpProtocol.equals("FTPS-TLS")) {
                if (ftpMode == 1) {
                    ftpsclient = new FTPSClient("TLS", true);
                } else {
                    ftpsclient = new FTPSClient("TLS", false);
                }
            } else {
                if (ftpMode == 1) {
                    ftpsclient = new FTPSClient("SSL", true);
                } else {
                    ftpsclient = new FTPSClient("SSL", false);
                }
            }
            // A client certificate is used only when the first authFiles entry passes
            // EUMSecurityUtil.isValidFilePath; the first key manager from that keystore is
            // installed. A wrong keystore password is recognised by its exception message and
            // reported separately from other certificate failures. Both cases end the routine at
            // once.
            if(authFiles != null && authFiles.size() != 0 && EUMSecurityUtil.isValidFilePath(authFiles.get(0))) {
                try {
                    KeyManager[] keyManagers = Util.getKeyManagers(new File(authFiles.get(0)), keystorePassword, logs);
                    ftpsclient.setKeyManager(keyManagers[0]);
                } catch (Exception e) {
                    log("Exception while setting KeyManager : " + e);
                    if(Util.trim(e.getMessage(), "").equals("keystore password was incorrect")) {
                        errorcode = Constants.DC_CLIENT_CERTIFICATE_PASSWORD_ERR;
                        availability=0;
                        return;
                    }
                    errorcode = Constants.INVALID_FTPS_CLIENT_CERT;
                    availability=0;
                    return;
                }
            }
            // All three timeouts take the configured seconds in milliseconds; for example, 30 s
            // becomes 30000 ms.
            ftpsclient.setDefaultTimeout((timeOut * 1000));
            ftpsclient.setConnectTimeout((timeOut * 1000));
            ftpsclient.setDataTimeout((timeOut * 1000));
            // Timing starts before name resolution, so connectionTime includes the DNS lookup.
            tempStartTime = System.currentTimeMillis();

            // resolve the given address to IP
            InetAddress[] inetAllAddressess = null;
            // With restrictPrivateIP on, the first non-private address is used and the private
            // ones are collected. With it off, the first address is taken. A host whose every
            // address is private throws the restriction exception, which the outer catch reports
            // as DC_PRIVATE_IP_MONITORING_RESTRICTED. For example, [private, public] connects to
            // the public address, while [private] alone fails.
            inetAllAddressess = InetAddress.getAllByName(hostName);
            InetAddress inetAddressToConnect=null;

            ArrayList<InetAddress> inetAllAddress= new ArrayList<InetAddress>();
                        for(int i=0;i<inetAllAddressess.length;i++){
                                if ((restrictPrivateIP && !IPChecker.isPrivateIp(inetAllAddressess[i])) || !restrictPrivateIP) {
                                                inetAddressToConnect=inetAllAddressess[i];	
                                                break;
                                }
                                else {
                                    inetAllAddress.add(inetAllAddressess[i]);                                
                                }
                        }
			
            if(inetAllAddress.size()!=0 && inetAddressToConnect==null)
                    throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+Arrays.toString(inetAllAddressess));

            // Catch order matters here. UnknownHost, Connect, MalformedServerReply,
            // FTPConnectionClosed, SocketTimeout and SSL exceptions are all IOExceptions, so they
            // must come before the IOException handler to get their own codes.
            try {
                log("The inetAddressess list is" +inetAddressToConnect.getHostName()+"HA:" +inetAddressToConnect.getHostAddress());
                resolvedIp = inetAddressToConnect.getHostAddress();                    
                ftpsclient.connect(inetAddressToConnect, portNumber);
                // The socket read timeout can only be set on an open connection, so it follows
                // connect.
                ftpsclient.setSoTimeout(soTimeOut);
                isFTPConnected = true;
                tempEndTime = System.currentTimeMillis();
                // connectionTime covers name resolution plus connect. In Commons Net, connect
                // includes reading the server's greeting reply.
                connectionTime = tempEndTime - tempStartTime;
            } catch (UnknownHostException uhe) {
                exceptionErrorMsg = Util.trim(uhe.getMessage());
                errorcode = Constants.DC_UNKOWNHOST_ERR;
                log("FTPS Connect : UnknownHostException : " + exceptionErrorMsg,true);
            } catch (ConnectException ce) {
                exceptionErrorMsg = Util.trim(ce.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                log("FTPS Connect : ConnectException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ce));
                }
            } catch (MalformedServerReplyException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = Constants.DC_CONNECTION_REFUSED;
                log("FTPS Connect : MalformedServerReplyException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            } catch (FTPConnectionClosedException ftpconnEx) {
                exceptionErrorMsg = Util.trim(ftpconnEx.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                log("FTPS Connect : FTPConnectionClosedException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ftpconnEx));
                }
            } catch (SocketTimeoutException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                // Only a read timeout gets its own code and asks for a retry. Other timeouts leave
                // errorcode as it was, and startDatacollection converts the marker to
                // DC_CONNECT_ERR.
                if (exceptionErrorMsg.equals("Read timed out")) {
                    errorcode = Constants.FTP_PORT_READ_TIMEOUT;
                    if (!retry) {
                        retry = true;
                    }
                } else {
                    exceptionCode = SOCKET_TIMEOUT_EXCEPTION;
                }
                log("FTPS Connect(Retry="+retry+") : SocketTimeoutException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            } catch (SSLException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                // A plaintext or unrecognised SSL reply triggers a retry in the other mode. An
                // expired-certificate alert gets its own code. Any other SSL failure only sets the
                // marker.
                if (exceptionErrorMsg.contains("Unrecognized SSL message, plaintext connection")
                    || exceptionErrorMsg.contains("Unsupported or unrecognized SSL message")) {
                    errorcode = Constants.FTP_SSL_ERROR;
                    if (!retry) {
                        retry = true;
                    }
                } else if(exceptionErrorMsg.contains("certificate_expired")){
                    errorcode = Constants.DC_CLIENT_CERT_EXPIRED;
                }
                else {
                    exceptionCode = SSL_EXCEPTION;
                }
                log("FTPS Connect(Retry="+retry+") : SSLException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            } catch (IOException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                // An IOException caused by a read timeout is handled like the direct
                // SocketTimeoutException case, including the retry.
                if (e.getCause() != null && Util.trim(e.getCause().getMessage()).contains("Read timed out")) {
                    errorcode = Constants.FTP_PORT_READ_TIMEOUT;
                    if (!retry) {
                        retry = true;
                    }
                }
                log("SFTP Connect(Retry="+retry+") : IOException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            } catch (Exception ex) {
                exceptionErrorMsg = Util.trim(ex.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                log("FTPS Connect : Exception : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ex));
                }
            }
            // Login and the transfers run only when connect succeeded; otherwise the error code
            // set above stands.
            if (isFTPConnected) {
                log("FTPS Connected Sucessfully : Duration=" + connectionTime);
                tempStartTime = 0;
                tempEndTime = 0;
                tempStartTime = System.currentTimeMillis();
                try {
                    // login returns false for rejected credentials, and the catch covers protocol
                    // failures. Both end as FTP_AUTHENTICATION_FAILED.
                    isLoggedIn = ftpsclient.login(userName, password);
                } catch (Exception ex) {
                    exceptionErrorMsg = Util.trim(ex.getMessage());
                    errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                    log("FTPS Login : Exception : " + exceptionErrorMsg,true);
                    if (printlogs) {
                        log(Util.getStackTrace(ex));
                    }
                }
                tempEndTime = System.currentTimeMillis();
                if ( isLoggedIn ) {
                    loginTime = tempEndTime - tempStartTime;
                    log("FTPS Logged in Sucessfully : Duration=" + loginTime);
                    // PBSZ 0 must come before PROT P, which asks for a protected data channel as
                    // FTPS requires. Passive mode, binary type and stream mode are then fixed for
                    // the transfers.
                    ftpsclient.execPBSZ(0);
                    ftpsclient.execPROT("P");
                    ftpsclient.enterLocalPassiveMode();
                    ftpsclient.setRemoteVerificationEnabled(remoteVerification);
                    ftpsclient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                    ftpsclient.setFileTransferMode(ftpsclient.STREAM_TRANSFER_MODE);
                    tempStartTime = 0;
                    tempEndTime = 0;
                    // The upload needs both a local source and a remote target name. The source
                    // must exist, and a file outside the upload folder is swapped for the default
                    // file, so uploadSize is the size of the file actually sent.
                    if (uploadEnabled && ( localSourceFileName.length()>0 && remoteDestinationFileName.length()>0) ) {
                        log("FTPS Upload : Starting...",true);
                        File localFile = new File(localSourceFileName);
                        if(localFile.exists()){
                            // To avoid the Malicious file upload from the configuration, overwrite with default file
                            if(!localFile.getCanonicalPath().startsWith(FTP_UPLOAD_FILE_SOURCE_DIR.getCanonicalPath())) {
                                localFile = DEFAULT_UPLOAD_FILE;
                            }
                            uploadSize = localFile.length();
                            uploadSizeInKB = Util.getSizeInKB(uploadSize);
                            uploadSizeInMB = Util.getSizeInMB(uploadSize);
                            log("FTPS UploadSize="+uploadSize+"(KB="+uploadSizeInKB+",MB="+uploadSizeInMB+"), UploadDir="+remoteDestinationFolder);
                            // The limit is checked before sending. A file over it is reported as
                            // FTP_LOCAL_FILE_SIZE_EXCEEDS, which getResponseProps still counts as
                            // available.
                            if(isWithinTransferLimit(uploadSize)) {
                                tempStartTime = System.currentTimeMillis();
                                fis = new FileInputStream(localFile);
                                // storeFile returns false when the server rejects the transfer.
                                // The input stream is closed in finally.
                                boolean fileUploadStatus = ftpsclient.storeFile(remoteDestinationFileName, fis);
                                tempEndTime = System.currentTimeMillis();
                                log("FTPS FileUploadStatus="+fileUploadStatus+", Start="+tempStartTime+", End="+tempEndTime+", Duration="+(tempEndTime-tempStartTime));
                                if (fileUploadStatus) {
                                    // The rate is in KB per second; for example, 10 KB sent in 250
                                    // ms gives 10 / 0.25 = 40. A duration of 0 leaves the rate at
                                    // -1.
                                    uploadTime = (tempEndTime - tempStartTime);
                                    if(uploadTime > 0){
                                        uploadTimeInKBperSec = uploadSizeInKB/(uploadTime/1000.0);
                                    }
                                } else {
                                    log("FTPS Upload Failed",true);
                                    errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                    // With logging on, an empty listing of the remote folder
                                    // narrows the failure to FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD. A
                                    // null listing keeps the general upload failure.
                                    if(printlogs) {
                                        String sFile[] = ftpsclient.listNames(remoteDestinationFolder);
                                        if(sFile != null && sFile.length <= 0) {
                                            log("FTPS Upload : Remote Folder("+remoteDestinationFolder+") Not Exists");
                                            errorcode = Constants.FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD;
                                        }
                                    }                                       
                                }
                            } else {
                                log("FTPS Upload : Local File Size Exceeds");
                                errorcode = Constants.FTP_LOCAL_FILE_SIZE_EXCEEDS;
                            }
                        } else {
                            log("FTPS Upload : Local File Not Exists");
                            errorcode = Constants.FTP_LOCAL_FILE_NOTEXISTS;
                        }
                    } else {
                        log("FTPS Upload File Not Configured.");
                    }
                    tempStartTime = 0;
                    tempEndTime = 0;
                    // The download runs only when no earlier step recorded an error, so a failed
                    // upload skips it.
                    if (downloadEnabled && (remoteSourceFileName.length() > 0) && errorcode<=0) {
                        log("FTPS Download Starting...",true);
                        // Listing the file path directly may return nothing while the folder
                        // listing still has names. In that case a bare FTPFile carrying only the
                        // name is created so the download still runs. The size measured on disk
                        // afterwards is then checked against the limit again.
                        FTPFile[] temp_file = ftpsclient.listFiles(remoteSourceFileName);
                        String remoteFile[] = null;
                        FTPFile downloadFile = null;
                        if(temp_file.length <= 0) {
                            remoteFile = ftpsclient.listNames(remoteDestinationFolder);
                            if(remoteFile != null && remoteFile.length>0) {
                                downloadFile = new FTPFile();
                                downloadFile.setName(remoteSourceFileName);
                            }
                        } else if(temp_file.length >0 ){
                            downloadFile = temp_file[0];
                        }
                        if (downloadFile != null) {
                            downloadSize = downloadFile.getSize();
                            downloadSizeInKB = Util.getSizeInKB(downloadSize);
                            downloadSizeInMB = Util.getSizeInMB(downloadSize);
                            log("FTPS DownloadSize="+downloadSize+"(KB="+downloadSizeInKB+",MB="+downloadSizeInMB+"), DownloadDir="+ftp_download_folder,true);
                            if(isWithinTransferLimit(downloadSize)) {
                                // A destination path rejected by isValidFilePath skips the
                                // download without setting an error code.
                                if (EUMSecurityUtil.isValidFilePath(localDestinationFileName)) {
                                    File localFile = new File(localDestinationFileName);
                                    boolean islocalDestinationFileExists = false;
                                    try {
                                        // createNewFile followed by exists confirms that the
                                        // download target can be created before the transfer
                                        // starts.
                                        localFile.createNewFile();
                                        islocalDestinationFileExists = localFile.exists();
                                    } catch (Exception e) {
                                        log("FTPS Download : Exception while create Local Download File");
                                        log(Util.getStackTrace(e)); // Overriding printlogs
                                        if (e.getMessage().contains("Disk quota exceeded") || e.getMessage().contains("No space left on device")) {
                                            errorcode = Constants.DC_LOCATION_DOWN;
                                        }
                                    }
                                    if (islocalDestinationFileExists) {
                                        fos = new FileOutputStream(localFile);
                                        tempStartTime = System.currentTimeMillis();
                                        boolean fileDownloadStatus = ftpsclient.retrieveFile(remoteSourceFileName, fos);
                                        // The stream is closed before the file length is read, so
                                        // the measured size includes every written byte. Closing
                                        // it again in finally has no further effect.
                                        fos.close();
                                        tempEndTime = System.currentTimeMillis();
                                        log("FTPS FileDownloadStatus="+fileDownloadStatus+", Start="+tempStartTime+", End="+tempEndTime+", Duration="+(tempEndTime-tempStartTime));
                                        if (fileDownloadStatus) {
                                            downloadTime = (tempEndTime - tempStartTime);
                                            File tmp_download_file = new File(localDestinationFileName);
                                            if(tmp_download_file.exists()){ // Actual Downloaded file size comparition
                                                downloadSize = tmp_download_file.length();
                                                downloadSizeInKB = Util.getSizeInKB(downloadSize);
                                                downloadSizeInMB = Util.getSizeInMB(downloadSize);
                                                log("FTPS DownloadSize="+downloadSize+"(KB="+downloadSizeInKB+",MB="+downloadSizeInMB+"), DownloadDir="+ftp_download_folder);
                                                // The size on disk replaces the listed size, and an
                                                // oversized result is reported even though the
                                                // transfer finished.
                                                if (!isWithinTransferLimit(downloadSize)) {
                                                    log("FTPS Download : Remote File Size(" + downloadSize + ") Exceeds");
                                                    errorcode = Constants.FTP_REMOTE_FILE_SIZE_EXCEEDS;
                                                }
                                            }
                                            // A download time above 0 gives a rate based on the
                                            // size on disk; for example, 20 KB in 500 ms is 40 KB
                                            // per second.
                                            if (downloadTime > 0) {
                                                downloadTimeInKBperSec = (downloadSizeInKB)/(downloadTime/1000.0);
                                            }
                                            // To delete downloaded file and uploaded file in remote server.
                                            boolean deleteFileStatus = false;
                                            boolean deleteRemoteFileStatus = false;
                                            // After a successful download the local copy is
                                            // deleted. The remote file is removed only when this
                                            // run uploaded it, so a download-only check leaves the
                                            // server's file in place.
                                            deleteFileStatus = Util.deleteFile(localDestinationFileName, logger);
                                            if(uploadEnabled) {	 
                                                deleteRemoteFileStatus = ftpsclient.deleteFile(remoteSourceFileName);
                                            }
                                            log("FTPS File("+localDestinationFileName+") DeleteStatus="+deleteFileStatus+" deleteRemoteFileStatus = "+deleteRemoteFileStatus,true);
                                        } else {
                                            log("FTPS Download Failed",true);
                                            errorcode = Constants.FTP_DOWNLOAD_FILE_FAILED;
                                        }
                                    } else {
                                        log("FTPS Download : Local File Not Exists to Download the Remote File");
                                        errorcode = Constants.FTP_LOCAL_FILE_NOTEXISTS;
                                    }
                                } else {
                                    log("FTPS Download : Malformed Local File Path, Hence Skipping Download " + localDestinationFileName);
                                }
                            } else {
                                log("FTPS Download : Remote File Size("+downloadSize+") Exceeds");
                                errorcode = Constants.FTP_REMOTE_FILE_SIZE_EXCEEDS;
                            }
                        } else { // Tell a missing remote folder apart from a missing remote file
                            // An empty listFiles result falls back to listNames. The folder is
                            // reported missing only when both show nothing or listNames returns
                            // null; otherwise the file is reported missing.
                            FTPFile[] folderCheck = ftpsclient.listFiles(remoteDestinationFolder);
                            if(folderCheck.length<=0) {
                                String folderCheck2[] = ftpsclient.listNames(remoteDestinationFolder);
                                if(folderCheck2 == null || folderCheck2.length<=0){
                                    downloadFile = new FTPFile();
                                    downloadFile.setName(remoteSourceFileName);
                                    log("FTPS Download : Remote Folder("+remoteDestinationFolder+") Not Exists");
                                    errorcode = Constants.FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD;
                                } else {
                                    log("FTPS Download : Remote File("+remoteSourceFileName+") Not Exists");
                                    errorcode = Constants.FTP_REMOTE_FILE_NOTEXISTS;
                                }
                            } else {
                                log("FTPS Download : Remote File("+remoteSourceFileName+") Not Exists");
                                errorcode = Constants.FTP_REMOTE_FILE_NOTEXISTS;
                            }
                        }
                    } else {
                        log("FTPS Download File Not Configured/ErrorCode has Value. ErrorCode="+errorcode);
                    }
                    // logout runs only after a successful login; the finally block disconnects in
                    // any case.
                    ftpsclient.logout();
                } else {
                    log("FTPS Authentication/Login Failed",true);
                    errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                }
            } else {
                log("FTPS Connection Failed",true);
            }
        } catch(UnknownHostException uhe){
            exceptionErrorMsg = Util.trim(uhe.getMessage());
            log("FTPS Failed : UnknownHostException : "+exceptionErrorMsg,true);
            errorcode = Constants.DC_UNKOWNHOST_ERR;
        } catch(UnsupportedOperationException e){
            availability=0;
            if (e.getMessage()!=null && e.getMessage().startsWith("Private IP Monitoring restricted")) {
                errorcode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
            }
            else{
                    errorcode = Constants.DC_EXCEPTION_ERR;
                    AppLogEvents.addEvent("UncaughtEx","Exception Occured other than Private IP case: caused by FTPid "+monitorid+"for "+ftpProtocol+ " monitor type FTPerror"+e.getMessage());
            }
            resolvedIp="";
            this.logs.append("\n"+new Date(System.currentTimeMillis())+" :Returned back in UnsupportedOperationException Block : "+e.getMessage());
        } catch (Exception exc) {
            // Any other failure, such as an I/O error during a transfer, becomes FTP_FAILED, with
            // the stack trace logged whatever printlogs says.
            errorcode = Constants.FTP_FAILED;
            exceptionErrorMsg = Util.trim(exc.getMessage());
            log("FTPS Failed : Exception : " + exceptionErrorMsg, true);
            log(Util.getStackTrace(exc)); // Overriding printlogs
        } finally {
             // Streams are closed and the connection dropped even after an early return, such as a
             // certificate error. Disconnect is skipped when no connection was made.
             try {
                if(fos!=null) {
                    fos.close();
                }
                if(fis!=null) {
                    fis.close();
                }               
                if(ftpsclient != null && ftpsclient.isConnected()) {
                    try {
                        ftpsclient.disconnect();
                    } catch (Exception e) {
                        log("Exception while disconnecting FTPS Client" + e);
                    }
                }
             } catch (Exception exc) {
                 log(Util.getStackTrace(exc));
             }
        }
    } 
       
    /**
     * Follows the same flow as doFTPSDataCollection for plain FTP, without a client certificate,
     * TLS commands or the mode retry. The download step differs. It changes into the remote
     * folder, finds the uploaded file by name in a listing, and takes its size from that listing
     * only.
     */
    public void doFTPDataCollection() {
        long tempStartTime = 0;
        long tempEndTime = 0;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        FTPClient ftpclient = null;
        try {
            ftpclient = new FTPClient();
            ftpclient.setDefaultTimeout((timeOut * 1000));
            ftpclient.setConnectTimeout((timeOut * 1000));
            ftpclient.setDataTimeout((timeOut * 1000));
            tempStartTime = System.currentTimeMillis();
            InetAddress[] inetAllAddressess = null;
            InetAddress inetAddressToConnect=null;
            inetAllAddressess = InetAddress.getAllByName(hostName);
                        ArrayList<InetAddress> inetAllAddress= new ArrayList<InetAddress>();
                        for(int i=0;i<inetAllAddressess.length;i++){
                                if ((restrictPrivateIP && !IPChecker.isPrivateIp(inetAllAddressess[i])) || !restrictPrivateIP) {
                                                inetAddressToConnect=inetAllAddressess[i];	
                                                break;
                                }
                                else {
                                    inetAllAddress.add(inetAllAddressess[i]);                                
                                }
                        }
                        if(inetAllAddress.size()!=0 && inetAddressToConnect==null)
            throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+Arrays.toString(inetAllAddressess));
            try {
                resolvedIp = inetAddressToConnect.getHostAddress();
                ftpclient.connect(inetAddressToConnect, portNumber);
                ftpclient.setSoTimeout(soTimeOut);
                isFTPConnected = true;
                tempEndTime = System.currentTimeMillis();
                connectionTime = tempEndTime - tempStartTime;
            } catch (UnknownHostException uhe) {
                exceptionErrorMsg = Util.trim(uhe.getMessage());
                errorcode = Constants.DC_UNKOWNHOST_ERR;
                log("FTP Connect : UnknownHostException : " + exceptionErrorMsg,true);
            } catch (ConnectException ce) {
                exceptionErrorMsg = Util.trim(ce.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                
                log("FTP Connect : ConnectException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ce));
                }
            } catch (MalformedServerReplyException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = Constants.DC_CONNECTION_REFUSED;
                
                log("FTP Connect : MalformedServerReplyException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e),true);
                }
            } catch (SocketTimeoutException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                // For plain FTP, a timeout other than a read timeout sets DC_CONNECT_ERR directly,
                // because startDatacollection converts exceptionCode only after FTPS.
                if (exceptionErrorMsg.equals("Read timed out")) {
                    errorcode = Constants.FTP_PORT_READ_TIMEOUT;
                    if (!retry) {
                        retry = true;
                    }
                } else {
                    errorcode = Constants.DC_CONNECT_ERR;
                }
                
                log("FTP Connect : SocketTimeoutException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            }  catch (FTPConnectionClosedException ftpconnEx) {
                exceptionErrorMsg = Util.trim(ftpconnEx.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                
                log("FTP Connect : FTPConnectionClosedException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ftpconnEx));
                }
            } catch (Exception ex) {
                exceptionErrorMsg = Util.trim(ex.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                
                log("FTP Connect : Exception : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ex));
                }
            }
            if (isFTPConnected) {
                log("FTP Connected Sucessfully : Duration=" + connectionTime);
                tempStartTime = 0;
                tempEndTime = 0;
                tempStartTime = System.currentTimeMillis();
                try {
                    isLoggedIn = ftpclient.login(userName, password);
                } catch (Exception ex) {
                    exceptionErrorMsg = Util.trim(ex.getMessage());
                    errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                    log("FTP Login : Exception : " + exceptionErrorMsg,true);
                    if (printlogs) {
                        log(Util.getStackTrace(ex));
                    }
                }
                tempEndTime = System.currentTimeMillis();
                if ( isLoggedIn ) {
                    loginTime = tempEndTime - tempStartTime;
                    log("FTP Logged in Sucessfully : Duration=" + loginTime);
                    if(ftpConnectionMode == 1) {
                        ftpclient.enterLocalPassiveMode();
                    }
                    ftpclient.setRemoteVerificationEnabled(remoteVerification);
                    ftpclient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                    ftpclient.setFileTransferMode(ftpclient.STREAM_TRANSFER_MODE);
                    tempStartTime = 0;
                    tempEndTime = 0;
                    // The upload follows the FTPS rules: the source must be inside the upload
                    // folder or is replaced, the size limit is checked, and the storeFile result
                    // decides success.
                    if (uploadEnabled && ( localSourceFileName.length()>0 && remoteDestinationFileName.length()>0) ) {
                        log("FTP Upload : Starting...",true);
                        File localFile = new File(localSourceFileName);
                        if(localFile.exists()){
                            if(!localFile.getCanonicalPath().startsWith(FTP_UPLOAD_FILE_SOURCE_DIR.getCanonicalPath())) {
                                localFile = DEFAULT_UPLOAD_FILE;
                            }
                            uploadSize = localFile.length();
                            uploadSizeInKB = Util.getSizeInKB(uploadSize);
                            uploadSizeInMB = Util.getSizeInMB(uploadSize);
                            log("FTP UploadSize="+uploadSize+"(KB="+uploadSizeInKB+",MB="+uploadSizeInMB+"), UploadDir="+remoteDestinationFolder);
                            if(isWithinTransferLimit(uploadSize)) {
                                tempStartTime = System.currentTimeMillis();
                                fis = new FileInputStream(localFile);
                                boolean fileUploadStatus = ftpclient.storeFile(remoteDestinationFileName, fis);
                                tempEndTime = System.currentTimeMillis();
                                log("FTP FileUploadStatus="+fileUploadStatus+", Start="+tempStartTime+", End="+tempEndTime+", Duration="+(tempEndTime-tempStartTime));
                                if (fileUploadStatus) {
                                    uploadTime = (tempEndTime - tempStartTime);
                                    if(uploadTime > 0){
                                        uploadTimeInKBperSec = uploadSizeInKB/(uploadTime/1000.0);
                                    }
                                } else {
                                    log("FTP Upload Failed",true);
                                    errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                    if(printlogs) {
                                        String sFile[] = ftpclient.listNames(remoteDestinationFolder);
                                        if(sFile != null && sFile.length <= 0) {
                                            log("FTP Upload : Remote Folder("+remoteDestinationFolder+") Not Exists");
                                            errorcode = Constants.FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD;
                                        }
                                    }                                       
                                }
                            } else {
                                log("FTP Upload : Local File Size Exceeds");
                                errorcode = Constants.FTP_LOCAL_FILE_SIZE_EXCEEDS;
                            }
                        } else {
                            log("FTP Upload : Local File Not Exists");
                            errorcode = Constants.FTP_LOCAL_FILE_NOTEXISTS;
                        }
                    } else {
                        log("FTP Upload File Not Configured.");
                    }
                    tempStartTime = 0;
                    tempEndTime = 0;
                    if (downloadEnabled && (remoteSourceFileName.length() > 0) && errorcode<=0) {
                        log("FTP Download Starting...",true);
                        // A failed change of directory is reported as a missing remote folder.
                        // After it succeeds, names are relative to that folder.
                        boolean isDirectoryExists = ftpclient.changeWorkingDirectory(remoteDestinationFolder);
                        log("FTP Download : is Directory("+remoteDestinationFolder+") Exists : " + isDirectoryExists);
                        FTPFile temp_file[] = null;
                        if(isDirectoryExists) {
                            try {
                                // NON_NULL drops entries the parser could not read. A listing
                                // error is only logged and leads to the file-not-found branch.
                                temp_file = ftpclient.listFiles(uploadFileName,FTPFileFilters.NON_NULL);
                            } catch(Exception e) {
                                log("FTP Download : Exception while Listing files : "+e, true);
                            }
                            FTPFile downloadFile = null;
                            if(temp_file != null && temp_file.length>0) {
                                int filesCount = temp_file.length;
                                if(printlogs)
                                    log("FTP : File Count in (" + remoteDestinationFolder + ") is " + temp_file.length);
                                // With several entries, the one named exactly like the uploaded
                                // file is chosen; with one entry, that entry is taken as it is.
                                // For example, a listing of [a.txt, 51_1_x_ftp-10KB.txt] picks the
                                // second.
                                if(filesCount > 1){
                                    for(int k=0;k<filesCount;k++) {
                                        FTPFile tempFTPFile = temp_file[k];
                                        if(tempFTPFile.getName().equals(uploadFileName)) {
                                            downloadFile = temp_file[k];
                                            break;
                                        }
                                    }
                                } else {
                                    downloadFile = temp_file[0];
                                }
                            }
                            if (downloadFile != null) {
                                // The listed size is the size checked against the limit and used
                                // for the rate; the file on disk is not measured afterwards.
                                downloadSize = downloadFile.getSize();
                                downloadSizeInKB = Util.getSizeInKB(downloadSize);
                                downloadSizeInMB = Util.getSizeInMB(downloadSize);
                                log("FTP DownloadSize="+downloadSize+"(KB="+downloadSizeInKB+",MB="+downloadSizeInMB+"), DownloadDir="+ftp_download_folder);
                                if(isWithinTransferLimit(downloadSize)) {
                                    if (EUMSecurityUtil.isValidFilePath(localDestinationFileName)) {
                                        File localFile = new File(localDestinationFileName);
                                        boolean islocalDestinationFileExists = false;
                                        try {
                                            localFile.createNewFile();
                                            islocalDestinationFileExists = localFile.exists();
                                        } catch (Exception e) {
                                            log("FTPS Download : Exception while create Local Download File");
                                            log(Util.getStackTrace(e)); // Overriding printlogs
                                            if (e.getMessage().contains("Disk quota exceeded") || e.getMessage().contains("No space left on device")) {
                                                errorcode = Constants.DC_LOCATION_DOWN;
                                            }
                                        }
                                        if (islocalDestinationFileExists) {
                                            fos = new FileOutputStream(localFile);
                                            tempStartTime = System.currentTimeMillis();
                                            // The file is fetched by its name relative to the
                                            // current folder, while the remote delete below uses
                                            // the full remoteSourceFileName path.
                                            boolean fileDownloadStatus = ftpclient.retrieveFile(uploadFileName, fos);
                                            fos.close();
                                            tempEndTime = System.currentTimeMillis();
                                            log("FTP FileDownloadStatus="+fileDownloadStatus+", Start="+tempStartTime+", End="+tempEndTime+", Duration="+(tempEndTime-tempStartTime));
                                            if (fileDownloadStatus) {
                                                downloadTime = (tempEndTime - tempStartTime);
                                                if(downloadTime > 0){
                                                    downloadTimeInKBperSec = (downloadSizeInKB)/(downloadTime/1000.0);
                                                }
                                                
                                                // To delete downloaded file and uploaded file in remote server.
                                                boolean deleteFileStatus = false;
                                                boolean deleteRemoteFileStatus = false;
                                                // As with FTPS, the local copy is removed and the
                                                // remote file is deleted only when this run uploaded
                                                // it.
                                                deleteFileStatus = Util.deleteFile(localDestinationFileName, logger);
                                                if(uploadEnabled) {	 
                                                    deleteRemoteFileStatus = ftpclient.deleteFile(remoteSourceFileName);
                                                }
                                                log("FTP File("+localDestinationFileName+") DeleteStatus="+deleteFileStatus+" deleteRemoteFileStatus = "+deleteRemoteFileStatus,true);
                                            } else {
                                                log("FTP Download Failed",true);
                                                errorcode = Constants.FTP_DOWNLOAD_FILE_FAILED;
                                            }
                                        } else {
                                            log("FTP Download : Local File Not Exists");
                                            errorcode = Constants.FTP_LOCAL_FILE_NOTEXISTS;
                                        }
                                    } else {
                                        log("FTPS Download : Malformed Local File Path, Hence Skipping Download " + localDestinationFileName);
                                    }
                                } else {
                                    log("FTP Download : Remote File Size Exceeds");
                                    errorcode = Constants.FTP_REMOTE_FILE_SIZE_EXCEEDS;
                                }
                            } else if(downloadFile == null) {
                                log("FTP Download : Remote File("+uploadFileName+") Not Exists",true);
                                errorcode = Constants.FTP_REMOTE_FILE_NOTEXISTS;
                            }
                        } else  {
                            log("FTP Download : Remote Folder("+remoteDestinationFolder+") Not Exists",true);
                            errorcode = Constants.FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD;
                        }
                    } else {
                        log("FTP Download File Not Configured/ErrorCode has Value. ErrorCode="+errorcode);
                    }
                       
                    ftpclient.logout();
                } else {
                    log("FTP Authentication/Login Failed",true);
                    errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                }
            } else {
                log(" : FTP Connection Failed",true);
            }
        } catch(UnknownHostException uhe){
            exceptionErrorMsg = Util.trim(uhe.getMessage());
            log("FTP Failed : UnknownHostException : "+exceptionErrorMsg,true);
            errorcode = Constants.DC_UNKOWNHOST_ERR;
        } catch(UnsupportedOperationException e){
            availability=0;
            if (e.getMessage()!=null && e.getMessage().startsWith("Private IP Monitoring restricted")) {
                errorcode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
            }
            else{
            errorcode = Constants.DC_EXCEPTION_ERR;
            AppLogEvents.addEvent("UncaughtEx","Exception Occured other than Private IP case: caused by ftpid "+monitorid+"for "+ftpProtocol+ " monitor type FTPerror"+e.getMessage());
            }
            resolvedIp="";
            this.logs.append("\n"+new Date(System.currentTimeMillis())+" :Returned back in UnsupportedOperationException Block : "+e.getMessage());
        } catch (Exception exc) {
               errorcode = Constants.FTP_FAILED;
               exceptionErrorMsg = Util.trim(exc.getMessage());
               log("FTP Failed : Exception : " + exceptionErrorMsg, true);
               log(Util.getStackTrace(exc)); // Overriding printlogs
        } finally {
             try {
                if(fos!=null) {
                    fos.close();
                }
                if(fis!=null) {
                    fis.close();
                }               
                if(ftpclient != null && ftpclient.isConnected()) {
                    try {
                        ftpclient.disconnect();
                    } catch (Exception e) {
                        log("Exception while disconnecting FTP Client "+e);
                    }
                }
             } catch (Exception exc) {
                 log(Util.getStackTrace(exc));
             }
        }
    } 
    
    /**
     * Availability value for a reachable server, written into responsemap by getResponseProps.
     */
    private static final int AGENT_AVAILABLE = 1;
    
    /**
     * Checks an SFTP server. Algorithm preferences are applied to a shared SSH context, and a
     * plain socket is connected and handed to the SSH connector. Authentication then runs on a
     * helper thread for each method, and upload and download go over an SFTP channel. In
     * discovery, a failed handshake makes the method call itself again with the next combination
     * of server algorithms.
     */
    public void doSFTPDataCollection() {
        SshClient sshClient = null;
        SftpClient sftpClient = null;
        EventListener eventListener = null;
        long tempStartTime = 0;
        long tempEndTime = 0;
        Socket transportSocket = null;
        try {
            // The connector is created on the first call only; the recursive discovery retries
            // arrive here with it already set.
            if (sshConnector == null) {
                sshConnector = SshConnector.createInstance();
            }        
            try {
                if (ssh2Context == null) {
                    ssh2Context = sshConnector.getContext(2);
                }
                // A configured algorithm that the context refuses is dropped for this run and
                // marks the negotiated algorithms for reporting. The same pattern applies to host
                // key and MAC; the MAC value is applied to both directions.
                if (keyExchangeMethod != null) {
                	try {
                		ssh2Context.setPreferredKeyExchange(keyExchangeMethod);
                	} catch (Exception e) {
                		log("Unable to prefer KEX : " +keyExchangeMethod);
                		keyExchangeMethod = null; // retry with factory settings
                		isNeedToUpdateAlgoritms = Boolean.TRUE;
    				}
                }
                if (publicKeyAlg != null) {
                	try {
                		ssh2Context.setPreferredPublicKey(publicKeyAlg);
                	} catch (Exception e) {
                		log("Unable to prefer PubKey : " +publicKeyAlg);
                		publicKeyAlg = null; // retry with factory settings
                		isNeedToUpdateAlgoritms = Boolean.TRUE;
    				}
                }
                if (hmacAlgorithm != null) {
                	try {
                		ssh2Context.setPreferredMacCS(hmacAlgorithm);
						ssh2Context.setPreferredMacSC(hmacAlgorithm);
                    } catch (Exception e) {
                		log("Unable to prefer MAC : " +hmacAlgorithm);
                		hmacAlgorithm = null; // retry with factory settings
                		isNeedToUpdateAlgoritms = Boolean.TRUE;
    				}
                }
                // The listener is registered at most once per collector: isEventListenerSet
                // becomes true with the first event received, and later recursive calls then skip
                // registration. Only events from a client that uses this collector's context are
                // considered. The three server lists are taken from the event with id 3, and only
                // while none have been captured yet.
                if (isDiscovery) {
                	if(!isEventListenerSet) {
                        // Captures the algorithms offered by the server during discovery
                        eventListener = new EventListener() {
                            public void processEvent(Event event) {
                                log("SFTP Event was triggered for event id : " + event.getId(), true);
                                isEventListenerSet = Boolean.TRUE;
                                if (event.getSource() instanceof Ssh2Client && (ssh2Context == ((Ssh2Client) event.getSource()).getContext())) {
                                    if (isDiscovery && (sftpKeyExchangeMethods == null) && event.getId() == 3) {
                                        sftpKeyExchangeMethods = ((String) event.getAttribute("REMOTE_KEY_EXCHANGES")).split(",");
                                        sftpHMACAlgorithms = ((String) event.getAttribute("REMOTE_SC_MACS")).split(",");
                                        sftpPublicKeyAlgs = ((String) event.getAttribute("REMOTE_PUBLICKEYS")).split(",");
                                        log("Remote supported ciphers : KEX=" + Arrays.toString(sftpKeyExchangeMethods)
                                                + ", HMAC=" + Arrays.toString(sftpHMACAlgorithms) + ", ALG " + Arrays.toString(sftpPublicKeyAlgs));
                                    }
                                }
                            }
                        };
                        EventServiceImplementation.getInstance().addListener(eventListener);
                    }
                }                        
                //resolve the given address to IP                        
                int privateIPCount=0;
                InetAddress[] inetAddressess = null;
                InetAddress inetAddressToConnect = null;
                inetAddressess = InetAddress.getAllByName(hostName);
                ArrayList<InetAddress> inetAllAddress = new ArrayList<InetAddress>();
                
                // Uses the same address choice as FTPS: the first non-private address when
                // restricted, otherwise the first address.
                for(int i=0;i<inetAddressess.length;i++){
                        if ((restrictPrivateIP && !IPChecker.isPrivateIp(inetAddressess[i])) || !restrictPrivateIP) {
                                        inetAddressToConnect=inetAddressess[i];	
                                        break;
                        }
                        else {
                            inetAllAddress.add(inetAddressess[i]);                            
                        }
                }
                if(inetAllAddress.size()!=0 && inetAddressToConnect==null)
                    throw new UnsupportedOperationException("Private IP Monitoring restricted : IP="+Arrays.toString(inetAddressess));
                
                // A null resolved address makes the run fail as an unknown host.
                SocketAddress targetSockAddr = new InetSocketAddress(inetAddressToConnect, portNumber);
                InetAddress resolvedInet = ((InetSocketAddress)targetSockAddr).getAddress();
                if (resolvedInet == null) {
                    throw new UnknownHostException(hostName+": Name or service not known");
                }
                resolvedIp = resolvedInet.getHostAddress();
                // A separate socket is connected first so that both the connect timeout and the
                // read timeout apply, with Nagle's algorithm turned off. connectionTime covers
                // only this TCP connect, because tempEndTime is taken before sshConnector.connect.
                transportSocket = new Socket();                                                
                transportSocket.setSoTimeout(timeOut * 1000);
                transportSocket.setTcpNoDelay(Boolean.TRUE);                                                
                tempStartTime = System.currentTimeMillis();
                transportSocket.connect(targetSockAddr,timeOut*1000);
                tempEndTime = System.currentTimeMillis();
                // The wrapped socket is passed together with the user name. An SshException from
                // this call is handled in the catch below, including the discovery search.
                sshClient = sshConnector.connect(new SocketWrapper(transportSocket), userName);                                        
                // isFTPConnected is set only when the SSH client reports itself connected.
                if( sshClient.isConnected() ) {
                    isFTPConnected = true;
                    connectionTime = tempEndTime - tempStartTime;
                }
            } catch (UnknownHostException uhe) {
                exceptionErrorMsg = Util.trim(uhe.getMessage());
                errorcode = Constants.DC_UNKOWNHOST_ERR;
                log("SFTP Connect : UnknownHostException : " + exceptionErrorMsg,true);
            } catch (ConnectException ce) {
                exceptionErrorMsg = Util.trim(ce.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                log("SFTP Connect : ConnectException : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(ce));
                }
            } catch (SshException e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                // An SshException caused by a socket timeout is split as in the other protocols. A
                // read timeout gets its own code and sets retry; anything else gets
                // FTP_CONNECT_TIMEOUT plus the marker. startDatacollection does not retry SFTP.
                if (e.getCause() instanceof SocketTimeoutException) {
                    errorcode = Constants.FTP_CONNECT_TIMEOUT;
                    if (exceptionErrorMsg.equals("Read timed out")) {
                        errorcode = Constants.FTP_PORT_READ_TIMEOUT;
                        if (!retry) {
                            retry = true;
                        }
                    } else {
                        exceptionCode = SOCKET_TIMEOUT_EXCEPTION;
                    }
                    log("SFTP Connect(Retry="+retry+") : SshException : SocketTimeoutException : " + exceptionErrorMsg,true);
                } else if (isDiscovery) {
                	isNeedToUpdateAlgoritms = Boolean.TRUE;
                	if(sftpKeyExchangeMethods != null) { // to try again with next algorithm with latest message
                        while(keyExchangeMethodIndex < sftpKeyExchangeMethods.length) {
	                        try {
	                        	ssh2Context.setPreferredKeyExchange(sftpKeyExchangeMethods[keyExchangeMethodIndex]);
	                        	log("SFTP retry with Key Exchange Method : "+sftpKeyExchangeMethods[keyExchangeMethodIndex]);
                        	} catch (SshException e1) {
                        		exceptionErrorMsg = Util.trim(e1.getMessage());
                				log("SFTP set preferred Key Exchange Method : SshException : " + exceptionErrorMsg);
                				keyExchangeMethodIndex++;
        	                    continue; 
                        	}
                        	break;
                        }
                        while(hmacIndex < sftpHMACAlgorithms.length) {
	                        try {
	                        	ssh2Context.setPreferredMacCS(sftpHMACAlgorithms[hmacIndex]);
								ssh2Context.setPreferredMacSC(sftpHMACAlgorithms[hmacIndex]);
	                        	log("SFTP retry with MAC Algorithm : "+sftpHMACAlgorithms[hmacIndex]);
                        	} catch (SshException e1) {
                        		exceptionErrorMsg = Util.trim(e1.getMessage());
                				log("SFTP set preferred Key Exchange Method : SshException : " + exceptionErrorMsg);
                				hmacIndex++;
        	                    continue;
                        	} 
                        	break;
                        }
                        while(publicKeyAlgIndex < sftpPublicKeyAlgs.length) {
	                        try {
	                        	ssh2Context.setPreferredPublicKey(sftpPublicKeyAlgs[publicKeyAlgIndex]);
	                        	log("SFTP retry with Public Key  Algorithm : "+sftpPublicKeyAlgs[publicKeyAlgIndex]);
                        	} catch (SshException e1) {
                        		exceptionErrorMsg = Util.trim(e1.getMessage());
                				log("SFTP set preferred Key Exchange Method : SshException : " + exceptionErrorMsg);
                				publicKeyAlgIndex++;
        	                    continue;
                        	} 
                        	break;
                        }
                        // The indices advance like an odometer. The host key index moves first;
                        // once it has reached the last entry it wraps to 0 and moves the MAC index
                        // on, and a wrapped MAC index moves the key exchange index on. With two
                        // entries in each list, the combinations run (0,0,0), (0,0,1), (0,1,0),
                        // (0,1,1), (1,0,0) as KEX, MAC, host key. When the key exchange index
                        // passes the last entry, the search ends with DC_CONNECT_ERR.
                        log("SFTP Connect : Possible combination : PubKEY|HMAC|KEX"+publicKeyAlgIndex+"|"+hmacIndex+"|"+keyExchangeMethodIndex);
                        if( publicKeyAlgIndex >= (sftpPublicKeyAlgs.length-1)) {
                        	publicKeyAlgIndex = 0;
                        	hmacIndex++;
                        } else {
                        	publicKeyAlgIndex++;
                        }
                        if(hmacIndex >= sftpHMACAlgorithms.length) {
	                        hmacIndex = 0;
	                        keyExchangeMethodIndex++;
                        }
                        if( keyExchangeMethodIndex >= sftpKeyExchangeMethods.length ) {
                            errorcode = Constants.DC_CONNECT_ERR;
    	                    log("SFTP Connect : SshException : " + exceptionErrorMsg,true);
    	                    return;
                        } // else loop back to try on other algorithm
                	} else {
                        errorcode = Constants.DC_CONNECT_ERR;
                        log("SFTP Connect : SshException : " + exceptionErrorMsg,true);
                        return;
                    }
                    // The recursive call reuses the modified ssh2Context and the shared fields,
                    // and its results become the results of this call. This frame's finally block
                    // still runs afterwards. It closes this attempt's socket and removes the
                    // listener if this frame registered it.
                    Thread.sleep(10);
                    doSFTPDataCollection();
                    return;
                } else {
                    // Outside discovery, any other SSH failure is reported as DC_CONNECT_ERR
                    // without a retry.
                    errorcode = Constants.DC_CONNECT_ERR;
                    log("SFTP Connect : SshException : " + exceptionErrorMsg,true);
                }
            } catch (SocketTimeoutException e) {
                // A SocketTimeoutException thrown directly, such as the connect timeout from
                // transportSocket.connect with a message other than Read timed out, becomes
                // FTP_CONNECT_TIMEOUT plus the marker.
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = Constants.FTP_CONNECT_TIMEOUT;
                if (exceptionErrorMsg.equals("Read timed out")) {
                    errorcode = Constants.FTP_PORT_READ_TIMEOUT;
                    if (!retry) {
                        retry = true;
                    }
                } else {
                    exceptionCode = SOCKET_TIMEOUT_EXCEPTION;
                }
                log("SFTP Connect(Retry="+retry+") : SocketTimeoutException : " + exceptionErrorMsg,true);
            } catch (UnsupportedOperationException e){
                availability=0;
                if (e.getMessage()!=null && e.getMessage().startsWith("Private IP Monitoring restricted")) {
                    errorcode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
                }
                else{
                    errorcode = Constants.DC_EXCEPTION_ERR;
                    AppLogEvents.addEvent("UncaughtEx","Exception Occured other than Private IP case: caused by FTP "+monitorid+" and for protocol"+ftpProtocol+ " monitor type FTPerror"+e.getMessage());
                }
                resolvedIp="";
                this.logs.append("\n"+new Date(System.currentTimeMillis())+" :Returned back in UnsupportedOperationException Block : "+e.getMessage());
            }catch (Exception e) {
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorcode = Constants.DC_CONNECT_ERR;
                log("SFTP Connect : Exception : " + exceptionErrorMsg,true);
                if (printlogs) {
                    log(Util.getStackTrace(e));
                }
            }
            if (isFTPConnected) {
                log("SFTP Connected Sucessfully : Duration=" + connectionTime);
                // After an algorithm was rejected or a discovery search ran, the negotiated MAC,
                // key exchange and host key are stored under the configuration keys that
                // setProperties reads. Values of none are skipped.
                if (isNeedToUpdateAlgoritms && (sshClient instanceof Ssh2Client)) {
                	String alg = ((Ssh2Client) sshClient).getMacInUseSC();
            		if(!alg.equals("none")) {
                        updateConfigDetails.put("algorithm", alg);
                    }
                	alg = ((Ssh2Client) sshClient).getKeyExchangeInUse();
            		if(!alg.equals("none")) {
                        updateConfigDetails.put("kex", alg);
                    }
                	alg = ((Ssh2Client) sshClient).getHostKeyInUse();
            		if(!alg.equals("none")) {
                        updateConfigDetails.put("publickey", alg);
                    }
                }
                tempStartTime = 0;
                tempEndTime = 0;
                String authMethod = null;
                // configAuths is the ordered list of methods to try. The local serverAvailAuths
                // list shadows the String field of the same name.
                LinkedList<String> configAuths = new LinkedList<>();
                List<String> serverAvailAuths = null;
                boolean isSSH2 = sshClient instanceof Ssh2Client;
                try {
                    if(isSSH2) {
                        // Asking the server for its methods lets the loop skip any method the
                        // server does not offer. For a non-SSH2 client the list stays null and
                        // every configured method is tried.
                        serverAvailAuths = Arrays.asList(((Ssh2Client) sshClient).getAuthenticationMethods(userName));
                    }
                    if(authFiles != null && authFiles.size() != 0) {
                        configAuths.add(PUBKEY_AUTH);
                    }
                    // addLast puts password after publickey, so key authentication is tried first
                    // when both are configured.
                    configAuths.addLast(PASSWORD_AUTH);
                    if(printlogs){
                        log("Configured Authentications : "+configAuths+"\nAvailable Authentications in Server : "+serverAvailAuths);
                    }
                    SFTPAuth sftpAuth = null;
                    tempStartTime = System.currentTimeMillis();
                    SshAuthentication sshAuth = null;
                    // The loop ends as soon as the client is authenticated. A successful method is
                    // removed from configAuths, which shifts the indices. After a partial success
                    // the index is set to -1, so the next pass starts at 0 with the server's
                    // further methods as the filter.
                    for(int i=0;i<configAuths.size() && !sshClient.isAuthenticated(); i++){
                        authMethod = configAuths.get(i);
                        if(serverAvailAuths != null && !serverAvailAuths.contains(authMethod))
                        {
                            continue;
                        }
                        // SSH2 clients get the extended classes, so a partial success can report
                        // the further methods; other clients use the plain library classes.
                        if(authMethod.equals(PASSWORD_AUTH)) {
                            if (isSSH2) {
                                sshAuth = new ExtendedSsh2PasswordAuthentication();
                                ((ExtendedSsh2PasswordAuthentication)sshAuth).setPassword(password);
                            } else {
                                sshAuth = new PasswordAuthentication();
                                ((PasswordAuthentication)sshAuth).setPassword(password);
                            }
                        } else if(authMethod.equals(PUBKEY_AUTH)) {
                            SshKeyPair keyPair = null;
                            File[] files = new File[2];
                            Object privateKey;
                            // With two auth files, the path containing KEY- is the private key and
                            // the one containing CERT- is the certificate. With one file, that
                            // file is the private key. Paths that fail isValidFilePath leave their
                            // slot null.
                            if(authFiles.size() == 2) {
                                for(String filePath : authFiles) {
                                    if(EUMSecurityUtil.isValidFilePath(filePath)) {
                                        if(filePath.contains("KEY-")) {
                                            files[0] = new File(filePath);
                                        } else if(filePath.contains("CERT-")) {
                                            files[1] = new File(filePath);
                                        }
                                    }
                                }
                            } else {
                                if(EUMSecurityUtil.isValidFilePath(authFiles.get(0))) {
                                    files[0] = new File(authFiles.get(0));
                                }
                            }
                            try {
                                // The private key is decrypted with keystorePassword. A wrong
                                // passphrase and any other load failure get separate codes, and
                                // both end the routine.
                                privateKey = SshKeyUtils.getPrivateKey(files[0], keystorePassword);
                            } catch(InvalidPassphraseException e) {
                                exceptionErrorMsg = Util.trim(e.getMessage());
                                log("SFTP Login : InvalidPassphraseException : " + exceptionErrorMsg+" authMethod : "+authMethod);
                                errorcode = Constants.SFTP_INVALID_KEY_PASS;
                                return;
                            } catch(Exception e) {
                                exceptionErrorMsg = Util.trim(e.getMessage());
                                log("Exception on loading Privatekey : "+(files[0] != null ? files[0].getAbsolutePath() : null)+" for authMethod : "+authMethod+"\n Exception "+exceptionErrorMsg);
                                errorcode = Constants.INVALID_SSH_PRIVATE_KEY;
                                return;
                            }
                            // A certificate wraps the key pair, so SSH2 offers the certificate as
                            // the public key while signing with the same private key.
                            if(files[1] != null) {
                                try {
                                    OpenSshCertificate cert = (OpenSshCertificate)SshKeyUtils.getPublicKey(files[1]);
                                    privateKey = new SshCertificate((SshKeyPair)privateKey, cert);
                                } catch(Exception e) {
                                    exceptionErrorMsg = Util.trim(e.getMessage());
                                    log("Exception on loading OpenSshCertificate : "+files[1].getAbsolutePath()+" for authMethod : "+authMethod+"\n Exception "+exceptionErrorMsg);
                                    errorcode = Constants.INVALID_SSH_CERT;
                                    return;
                                }
                            }
                            if(isSSH2) {
                                sshAuth = new ExtendedSsh2PublicKeyAuthentication();
                                if(privateKey instanceof SshCertificate) {
                                    ((ExtendedSsh2PublicKeyAuthentication)sshAuth).setPublicKey(((SshCertificate)privateKey).getCertificate());
                                } else {
                                    ((ExtendedSsh2PublicKeyAuthentication)sshAuth).setPublicKey(((SshKeyPair)privateKey).getPublicKey());
                                }
                                ((ExtendedSsh2PublicKeyAuthentication)sshAuth).setPrivateKey(((SshKeyPair)privateKey).getPrivateKey());
                            } else {
                                sshAuth = new PublicKeyAuthentication((SshKeyPair)privateKey);
                            }
                        }
                        if(sshAuth == null) {
                            log("sshAuth object not Initialized for Authentication method : "+authMethod);
                            continue;
                        }
                        log("Authenticating with " + authMethod, true);
                        sshAuth.setUsername(userName);
                        // Authentication runs on its own thread, so the wait for it is bounded by
                        // authTimeOut seconds; for example, at=10 waits 10000 ms. If SFTPAuth has
                        // not finished by then, the run ends with FTP_AUTHENTICATION_TIMEOUT.
                        sftpAuth = new SFTPAuth(sshClient, sshAuth);
                        Thread th = new Thread(sftpAuth);
                        th.start();
                        th.join(authTimeOut*1000);
                        th.stop(); // Stopping the thread execution.
                        if(!sftpAuth.isAuthCheckComplete()) {
                            errorcode = Constants.FTP_AUTHENTICATION_TIMEOUT;
                            log("SFTP Login Timed out: duration= "+authTimeOut);
                            return;
                        }
                        // tempEndTime is the helper's finish time, so loginTime below runs from
                        // before the first method to the end of the last one tried.
                        isLoggedIn = sftpAuth.isLoggedIn();
                        tempEndTime = sftpAuth.getEndTime();
                        // Removing the tried method stops it from being offered twice, and lets
                        // the check after the loop find configured methods that were never tried.
                        configAuths.remove(i);
                        log("Result code for " + authMethod + " authentication is " + sftpAuth.getResult() + ", isLoggedIn = " + isLoggedIn + ", End Time = " + tempEndTime);
                        // An exception or a result of 2 is a failure, with a code that depends on
                        // the method. For publickey it is a certificate failure when there are two
                        // auth files and a key failure otherwise; for password it is a password
                        // failure. Each case ends the routine.
                        if(sftpAuth.getException() != null || sftpAuth.getResult() == 2) {
                            log(authMethod + " Authentication failed");
                            if(sftpAuth.getException() != null) {
                                exceptionErrorMsg = sftpAuth.getException().getMessage();
                                log(exceptionErrorMsg);
                            }
                            if(authMethod.equals(PUBKEY_AUTH)) {
                                if(authFiles.size() == 2) {
                                    errorcode = Constants.SFTP_CERT_AUTH_FAILED;
                                    return;
                                }
                                errorcode = Constants.SFTP_KEY_AUTH_FAILED;
                                return;
                            } else if(authMethod.equals(PASSWORD_AUTH)) {
                                errorcode = Constants.FTP_PASS_AUTH_FAILED;
                                return;
                            }
                            errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                            return;
                        }
                        // successAuths lists every method that succeeded or partly succeeded,
                        // comma separated, for example publickey,password.
                        if(successAuths == null) {
                            successAuths = new StringBuilder();
                        }
                        if(successAuths.length() != 0) {
                            successAuths.append(",");
                        }
                        successAuths.append(authMethod);
                        // Partial success: the server asks for a further authentication method
                        if(sftpAuth.getResult() == 3 && isSSH2) {
                            // If no configured method is left, the server's further methods are
                            // kept in the field for the availAuths attribute, and the run reports
                            // FURTHER_AUTH_REQUIRED. For example, with configAuths [publickey,
                            // password], publickey partly succeeds and is removed, leaving
                            // [password] for the restarted loop to try.
                            if(configAuths.size() == 0) {
                                log("No more configured auths", false);
                                this.serverAvailAuths = ((ExtendedSSH2Authentication)sshAuth).getFurtherAuthMethods();
                                errorcode = Constants.FURTHER_AUTH_REQUIRED;
                                return;
                            }
                            // The further methods replace the server list for the rest of the
                            // loop, so only the configured methods the server still wants are
                            // tried.
                            serverAvailAuths = Arrays.asList(((ExtendedSSH2Authentication)sshAuth).getFurtherAuthMethods().split(","));
                            log("Further authentication methods available in server : "+serverAvailAuths);
                            log("Going to try with next auth method : "+configAuths.get(0));
                            i = -1; // resetting index to start from the first
                        }
                    }
                } catch (Exception e) {
                    exceptionErrorMsg = Util.trim(e.getMessage());
                    log("SFTP Login : Exception : " + exceptionErrorMsg+" authMethod : "+authMethod);
                    if(printlogs) {
                        log(Util.getStackTrace(e));
                    }
                    errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                    return;
                }
                // A method still in configAuths was never tried. For example, a server offering
                // only password lets password succeed while publickey stays in the list. That run
                // is reported as SFTP_PUBKEY_AUTH_CONFIGURED_BUT_NOT_USED instead of a normal
                // login.
                if (isLoggedIn) {
                    loginTime = tempEndTime - tempStartTime;
                    if(configAuths.contains(PUBKEY_AUTH)) {
                        errorcode = Constants.SFTP_PUBKEY_AUTH_CONFIGURED_BUT_NOT_USED;
                        return;
                    }
                    log("SFTP Logged in Sucessfully : Duration=" + loginTime);
                    // An SFTP channel is opened only when a transfer is enabled. A failure sets an
                    // error code, which keeps both transfers below from using the null client.
                    if (uploadEnabled || downloadEnabled) {
                        try {
                            sftpClient = new SftpClient(sshClient);
                            sftpClient.setTransferMode(1);
                        } catch (Exception e) {
                            exceptionErrorMsg = Util.trim(e.getMessage());
                            log("SFTP Open Channel : Exception : " + exceptionErrorMsg,true);
                            errorcode = Constants.FTP_ERROR_WHILE_OPEN_CHANNEL;
                            if(printlogs) {
                                log(Util.getStackTrace(e));
                            }
                        }
                    }
                    if (uploadEnabled && (localSourceFileName.length() > 0) && errorcode<=0) {
                        log("SFTP Upload : Starting...",true);
                        File localFile = new File(localSourceFileName);
                        // The source must exist and, as with the other protocols, a path outside
                        // the upload folder is replaced by the default file.
                        if (localFile.exists()) {
                            if(!localFile.getCanonicalPath().startsWith(FTP_UPLOAD_FILE_SOURCE_DIR.getCanonicalPath())) {
                                localFile = DEFAULT_UPLOAD_FILE;
                            }
                            // uploadedFileSize stays -1 unless a size is read back from the
                            // server.
                            long uploadedFileSize = -1;
                            uploadSize = localFile.length();
                            uploadSizeInKB = Util.getSizeInKB(uploadSize);
                            uploadSizeInMB = Util.getSizeInMB(uploadSize);
                            log("SFTP UploadSize="+uploadSize+"(KB="+uploadSizeInKB+",MB="+uploadSizeInMB+"), SourceFile="+localSourceFileName+", UploadDir="+remoteDestinationFolder);
                            // checking for the file size within the configured size limit 	
                            if(isWithinTransferLimit(uploadSize)) {
                                try {
                                    tempStartTime = 0;
                                    tempEndTime = 0;
									tempStartTime = System.currentTimeMillis();
                                    // put writes to remoteSourceFileName, which setProperties made
                                    // equal to remoteDestinationFileName. The upload counts only
                                    // once the server shows a size above 0, read by stat or, if
                                    // stat throws, by the folder listing below.
                                    sftpClient.put(localFile.getPath(), remoteSourceFileName);
                                    tempEndTime = System.currentTimeMillis();
                                    try {
                                    	SftpFileAttributes uploadedfile = sftpClient.stat(remoteSourceFileName); 
                                        if(uploadedfile != null){                                        
                                            uploadedFileSize = uploadedfile.getSize().longValue();
                                            if (uploadedFileSize > 0) {
                                                uploadTime = (tempEndTime - tempStartTime);
                                                log("SFTP Upload Completed. Size=" + uploadedFileSize + ", Duration=" + uploadTime);
                                                if(uploadTime > 0){
                                                    uploadTimeInKBperSec = uploadSizeInKB/(uploadTime/1000.0);
                                                }
                                            } else {
                                                errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                                log("SFTP Upload Failed after Size Check",true);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // The folder listing is searched for an entry whose
                                        // absolute path equals remoteDestinationFileName, the same
                                        // path that put wrote to.
                                        log("SFTP Upload File Check : As \"STAT Command\" failed Going to do \"LS Command\"",true);
                                        try {
                                        	SftpFileAttributes uploadedfile = null;
                                            for (SftpFile sftpFile : sftpClient.ls(remoteDestinationFolder)) {
                                                if (sftpFile.getAbsolutePath().equals(remoteDestinationFileName)) {
                                                    uploadedfile = sftpFile.getAttributes();
                                                    break;
                                                }
                                            }
                                            if(uploadedfile != null) {
                                                uploadedFileSize = uploadedfile.getSize().longValue();
                                                if (uploadedFileSize > 0) {
                                                    uploadTime = (tempEndTime - tempStartTime);
                                                    log("SFTP Upload Completed. Size=" + uploadedFileSize + ", Duration=" + uploadTime);
                                                    if(uploadTime > 0){
                                                        uploadTimeInKBperSec = uploadSizeInKB/(uploadTime/1000.0);
                                                    }
                                                } else {
                                                    errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                                    log("SFTP Upload Failed after Size Check");
                                                }
                                            } else {
                                                errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                                log("SFTP Upload Failed as the file object is null");
                                            }
                                        } catch(Exception e1) {
                                            exceptionErrorMsg = Util.trim(e1.getMessage());
                                            errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                            log("SFTP Upload File Check(Retry) : Exception : " + exceptionErrorMsg,true);
                                            if(printlogs) {
                                                log(Util.getStackTrace(e1));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    exceptionErrorMsg = Util.trim(e.getMessage());
                                    errorcode = Constants.FTP_UPLOAD_FILE_FAILED;
                                    log("SFTP Upload : Exception : " + exceptionErrorMsg);
                                    if(printlogs) {
                                        log(Util.getStackTrace(e));
                                    }
                                }
                            } else {
                                log("SFTP Upload : Local File Size Exceeds");
                                errorcode = Constants.FTP_LOCAL_FILE_SIZE_EXCEEDS;
                            }
                        } else {
                            log("SFTP Upload : Local File Not Exists");
                            errorcode = Constants.FTP_LOCAL_FILE_NOTEXISTS;
                        }
                    } else {
                        log("SFTP Upload File Not Configured/ErrorCode(" + errorcode +") is Present.");
                    }
                    tempStartTime = 0;
                    tempEndTime = 0;
                    // The download runs only when the upload and channel steps left no error.
                    if (downloadEnabled && (remoteSourceFileName.length() > 0) && errorcode<=0) {
                        log("SFTP Download Starting...",true);
                        // The local download folder must already exist, since it is not created
                        // here; if it is missing, the result is
                        // FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD.
                        File localFolder = new File(ftp_download_folder);
                        if (localFolder.exists()) {
                            try {
                            	// downloadSize stays -1 unless stat returns attributes, so both a
                            	// missing file and a zero-byte file end in
                            	// FTP_REMOTE_FILE_NOTEXISTS below.
                            	SftpFileAttributes remotefile = sftpClient.stat(remoteSourceFileName);
                                if (remotefile != null) {
                                    downloadSize = remotefile.getSize().longValue();
                                }
                            } catch (Exception e) {
                                exceptionErrorMsg = Util.trim(e.getMessage());
                                errorcode = Constants.FTP_REMOTE_FILE_NOTEXISTS;
                                log("SFTP Download File Check : Exception : " + exceptionErrorMsg,true);
                                if (printlogs) {
                                    log(Util.getStackTrace(e));
                                }
                            }
                            if (downloadSize > 0) {
                                long downloadedFileSize = -1;
                                downloadSizeInKB = Util.getSizeInKB(downloadSize);
                                downloadSizeInMB = Util.getSizeInMB(downloadSize);
                                log("SFTP DownloadSize="+downloadSize+"(KB="+downloadSizeInKB+",MB="+downloadSizeInMB+"), RemoteFile="+remoteSourceFileName+", DownloadDir="+ftp_download_folder);
                                if(isWithinTransferLimit(downloadSize)) {
									// A destination path rejected by isValidFilePath skips the
									// download with no error code.
									if(EUMSecurityUtil.isValidFilePath(localDestinationFileName)) {
										try {
											tempStartTime = System.currentTimeMillis();
											// get returns the attributes of the fetched file; only
											// a size above 0 counts as a completed download.
											SftpFileAttributes downloadedFile = sftpClient.get(remoteSourceFileName,localDestinationFileName);
											tempEndTime = System.currentTimeMillis();
											if(downloadedFile != null){
												downloadedFileSize = downloadedFile.getSize().longValue();
											}
											if (downloadedFileSize > 0) {
												downloadTime = (tempEndTime - tempStartTime);
												log("SFTP Download Completed. Size=" + downloadedFileSize + ", Duration=" + downloadTime);
												if(downloadTime > 0){
													downloadTimeInKBperSec = (downloadSizeInKB)/(downloadTime/1000.0);
												}
                                                boolean deleteFileStatus = Util.deleteFile(localDestinationFileName, logger);
                                                try {
                                                    // The remote file is removed only when this run
                                                    // uploaded it, and a failed removal is only logged.
                                                    if(uploadEnabled) {	 
                                                        sftpClient.rm(remoteSourceFileName);
                                                    }
                                                } catch(Exception e) {
                                                    log("SFTP Remote File("+remoteSourceFileName+") not deleted");
                                                }
                                                log("SFTP File("+localDestinationFileName+") DeleteStatus="+deleteFileStatus, true);
                                            } else {
                                                errorcode = Constants.FTP_DOWNLOAD_FILE_FAILED;
                                                log("SFTP Download Failed after Size Check");
                                            }
                                        } catch (Exception e) {
                                            exceptionErrorMsg = Util.trim(e.getMessage());
                                            errorcode = Constants.FTP_DOWNLOAD_FILE_FAILED;
                                            log("SFTP Download : Exception : " + exceptionErrorMsg,true);
                                            // A full disk or an exceeded quota, recognised by the
                                            // exception message, is reported as DC_LOCATION_DOWN
                                            // in place of the download failure.
                                            if (e.getMessage().contains("Disk quota exceeded") || e.getMessage().contains("No space left on device")) {
                                                errorcode = Constants.DC_LOCATION_DOWN;
                                            }
                                            if(printlogs) {
                                                log(Util.getStackTrace(e));
                                            }
                                        }
                                    } else {
                                        log("Malicious Local Download File Path, Hence skipping download. "+localDestinationFileName);
                                    }
                                } else {
                                    log("SFTP Download File Size Exceeds Limit");
                                    errorcode = Constants.FTP_REMOTE_FILE_SIZE_EXCEEDS;
                                }
                            } else {
                                log("SFTP Download : Remote File("+remoteSourceFileName+") Not Exists");
                                errorcode = Constants.FTP_REMOTE_FILE_NOTEXISTS;
                            }
                        } else {
                            log("SFTP Download : Local Folder("+ftp_download_folder+") Not Exists");	
                            errorcode = Constants.FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD;
                        }
                    }
                } else {
                    log("SFTP Authentication/Login Failed",true);
                    // When the server's method list was obtained, it is kept for the availAuths
                    // attribute and the failure is reported as SFTP_AUTHENTICATION_FAILED.
                    if (serverAvailAuths != null) {
                        this.serverAvailAuths = StringUtils.join(serverAvailAuths, ",");
                        errorcode = Constants.SFTP_AUTHENTICATION_FAILED;
                    } else {
                        errorcode = Constants.FTP_AUTHENTICATION_FAILED;
                    }                    
                }
            } else {
                log("SFTP Connection Failed",true);
            }
        } catch (Exception e) {
            log(Util.getStackTrace(e),true);
            errorcode = Constants.FTP_FAILED;
        } finally {
            // Cleanup runs in order: SFTP channel, SSH client, socket. Each of these has its own
            // try, so one failure does not skip the rest.
            if(sftpClient != null){
                try{
                    sftpClient.exit();
                }catch(Exception e){
                    log("Exception while Exiting SftpClient Object : " + e);
                }
            }
            if(sshClient != null){
                try{
                    sshClient.exit();
                }catch(Exception e){
                    log("Exception while Exiting SshClient Object : " + e);
                }
            }
            if(transportSocket != null){
            	try{
                    transportSocket.close();
                }catch(IOException e){
                    log("Exception while closing transportSocket : " + e);
                }
            }
            // The listener is removed only by the call that registered it.
            if(eventListener != null) {
                EventServiceImplementation.getInstance().removeListener(eventListener);
            }
        }
    }
	
	/**
	 * The limit is inclusive: with 10240 bytes allowed, 10240 passes and 10241 fails. A negative
	 * size, such as -1 from a missing measurement, always passes.
	 */
	private boolean isWithinTransferLimit(long bytes) {
        boolean toRet = false;
        if (bytes <= fileTransferLimitInBytes) {
            toRet = true;
        }
        return toRet;
    }

    private String getFolderPath(String folderPath) { // Ensure the folder path ends with a separator
        // For example, /home/ftpuser becomes /home/ftpuser/, while /data/ and C:\dir\ stay as they
        // are; the result is trimmed.
        if(!folderPath.endsWith("/") && !folderPath.endsWith("\\")) {
            folderPath = folderPath + "/";
        }
        return Util.trim(folderPath);
    }

    /**
     * Builds a unique local name for the download from the base name, monitor, location,
     * collection time and current milliseconds, followed by the extension. For example,
     * ftp-10KB.txt with monitor 5, location 1 and collection time 1000 gives ftp-10KB_5_1_1000_
     * plus the current time and .txt. A name without a dot gets the base temp and the extension
     * txt.
     */
    private String getLocalDownloadFileName(String sourcefileName, String monitorid, String locationId, String collectionTime) {
        String fileName = "temp";
        if(sourcefileName.lastIndexOf(".")!= -1) {
            fileName = sourcefileName.substring(0, sourcefileName.lastIndexOf("."));
        }
        String fileType = getFileType(sourcefileName);
        fileName = fileName + "_" + monitorid +"_"+locationId+"_"+collectionTime+"_"+System.currentTimeMillis()+"."+fileType;
        return fileName;
    }

    /**
     * Returns the text after the last dot, for example gz for a.tar.gz, or txt when there is no
     * dot.
     */
    private String getFileType(String sourcefileName) {
        sourcefileName = Util.trim(sourcefileName);
        String fileType = "txt";
        if(sourcefileName.lastIndexOf(".")!= -1) {
            fileType = sourcefileName.substring(sourcefileName.lastIndexOf(".") + 1);
        }
        return Util.trim(fileType);
    }

    private void log(String msg) {
        log(msg,false);
    }

    /**
     * Appends to the run's log buffer; with includeDate, the current time is put before the
     * message.
     */
    private void log(String msg, boolean includeDate) {
        if(includeDate)
            this.logs.append("\n"+new Date(System.currentTimeMillis())+" : "+msg);
        else
            this.logs.append("\n"+msg);
    }

    /**
     * Runnable that makes one authentication call, so the caller can bound it with join. The
     * caller reads the results through the getters after join. isAuthCheckComplete is set only
     * after the attempt ends, so a call still running, or one that threw something other than
     * SshException, reads as not complete and is reported as a timeout.
     */
    class SFTPAuth implements Runnable {
        SshClient sshClient = null;
        SshAuthentication auth = null;
        boolean isLoggedIn = false;
        long endTime = 0;
        Throwable exception = null;
        boolean isAuthCheckComplete = false;
        int result = -1;
        SFTPAuth (SshClient sshClient, SshAuthentication auth) {
            this.sshClient = sshClient;
            this.auth = auth;
        }
        public boolean isLoggedIn() {
            return isLoggedIn;
        }
        public long getEndTime() {
            return endTime;
        }
        public Throwable getException() {
            return exception;
        }
        public boolean isAuthCheckComplete() {
            return isAuthCheckComplete;
        }
        public int getResult() {
            return result;
        }
        @Override
        public void run() {
            try {
                // result is the value returned by authenticate, which the caller compares with 2
                // and 3. endTime is set only when authenticate returns.
                result = sshClient.authenticate(auth);
                endTime = System.currentTimeMillis();
                if( sshClient.isAuthenticated() ) {
                    isLoggedIn = true;
                }
            } catch (SshException e) {
                exception = e;
            }
            isAuthCheckComplete = true;
        }
    }
    
    /**
     * Lets the caller read the methods a server still requires after a partial success, whichever
     * authentication class produced it.
     */
    interface ExtendedSSH2Authentication {
        public String getFurtherAuthMethods();
    }
    
    /**
     * Public key authentication that records the further methods from a result of 3 and rethrows
     * the result unchanged, so the library's own handling still sees it. Without such a result the
     * value stays null.
     */
    class ExtendedSsh2PublicKeyAuthentication extends Ssh2PublicKeyAuthentication implements ExtendedSSH2Authentication {
        private String furtherAuthMethods;
        @Override
        public void authenticate( AuthenticationProtocol authProto, String service ) throws SshException, AuthenticationResult
        {
            try {
                super.authenticate(authProto, service);
            } catch (AuthenticationResult result) {
                // Only a result of 3 is recorded; the exception is rethrown in every case.
                if(result.getResult() == 3) {
                    furtherAuthMethods = result.getAuthenticationMethods();
                }
                throw result;
            }
        }
        @Override
        public String getFurtherAuthMethods() {
            return furtherAuthMethods;
        }
    }
    
    /**
     * Password version of the class above; its further methods start as an empty string rather
     * than null.
     */
    class ExtendedSsh2PasswordAuthentication extends Ssh2PasswordAuthentication implements ExtendedSSH2Authentication {
        private String furtherAuthMethods = "";
        @Override
        public void authenticate( AuthenticationProtocol authProto, String service ) throws SshException, AuthenticationResult
        {
            try {
                super.authenticate(authProto, service);
            } catch (AuthenticationResult result) {
                if(result.getResult() == 3) {
                    furtherAuthMethods = result.getAuthenticationMethods();
                }
                throw result;
            }
        }
        @Override
        public String getFurtherAuthMethods() {
            return furtherAuthMethods;
        }
    }

    /**
     * Command-line entry point. With no arguments, a built-in local SFTP config is used. With one
     * argument, the configuration is loaded from that properties file, and its eum.home entry also
     * becomes the system property. An isDiscovery entry that parses as true selects discover, and
     * the result map is written to the module log.
     */
    public static void main(String[] args) {
        Hashtable config = new Hashtable();
        FTPDataCollector dc = new FTPDataCollector();
        try{
            if (args.length == 0) {
                config.put("ct",String.valueOf(System.currentTimeMillis()));
                config.put("mid","1000000051031");
                config.put("ut",String.valueOf("1626362039209"));
                config.put("locid","1");
                config.put("log", "1");
                config.put("upload","true");
                config.put("download","true");
                config.put("ftppc", "SFTP");
                config.put("ftpmode", "0");
                config.put("con_mode","0");
                config.put("port","4040");
                config.put("t","10");
                config.put("filesize","10");
                config.put("hn","localhost");
                config.put("un","ftpuser");
                config.put("ps","");
                config.put("upload_file","ftp-10KB.txt");
                config.put("testing", "true");
                config.put("remote_folder","/home/ftpuser/");
            } else if (args.length == 1) {
                    File file = null;
                    FileInputStream fi = null;
                    try {
                        file = new File(args[0]);
                        Properties props = new Properties();
                        // Only a file that exists and is not empty replaces the table. Otherwise
                        // the empty table reaches the collector, and the missing port then ends as
                        // FTP_FAILED.
                        if (file.exists() && file.length() > 0) {
                            config = new Hashtable();
                            fi = new FileInputStream(file);
                            props.load(fi);
                            if (props.containsKey("eum.home")) {
                                System.setProperty("eum.home", props.getProperty("eum.home"));
                            }
                            EUMLog.log(module, "*** Props recvd=" + props);
                            config.putAll(props);
                        }
                    } finally {
                        if (fi != null) {
                            fi.close();
                        }
                    }
            }
            if (config != null) {
                HashMap responseMap = null;
                if (config.containsKey("isDiscovery") && Util.getBooleanValue((String)config.getOrDefault("isDiscovery", "false"), Boolean.FALSE)) {
                    responseMap = dc.discover(config);
                } else {
                    responseMap = dc.startDatacollection(config);
                }
                EUMLog.log(module, "FTPDataCollector : main : DC Output : " + responseMap.toString());
            } else {
                EUMLog.log(module, "FTPDataCollector : main : Empty config");
            }
        } catch(Exception e){
            EUMLog.log(module, "FTPDataCollector : main : Exception : "+e);
            e.printStackTrace();
        }
    }
    
    static {
        // Runs once when the class loads, before any connection. It registers the SSH library
        // license, enables per-context algorithm preferences and installs the extended component
        // manager as the library's component manager. If init throws, the error is logged and the
        // manager is not installed.
        LicenseManager.addLicense("MAVERICK_LICENSE_PLACEHOLDER");
        ExtendedJCEComponentManager.setPerContextAlgorithmPreferences(true);
        ExtendedJCEComponentManager s247CompManager = new ExtendedJCEComponentManager();
        try {
            s247CompManager.init();
            ComponentManager.setInstance( s247CompManager );
        } catch (Exception e) {
            EUMLog.log(module, "Exception while initializing ExtendedJCEComponentManager "+e);
        } 
    }
}
