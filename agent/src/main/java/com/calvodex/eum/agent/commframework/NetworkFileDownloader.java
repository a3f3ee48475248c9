/*
 * A FileDownloader for network-module packages. downloadAction picks the request parameters:
 * "1500" and "1510" request a probe update, and "NETWORK_MIB_UPLOAD" a MIB upload. It fills
 * FileDownloader's hooks by reading the download and checksum URLs from response headers,
 * rewritten for JRE downloads, and by adding those parameters. Status changes of a plain "1500"
 * download that is neither JRE nor migration schedule PluginUpdater tasks on the communication
 * scheduler.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class NetworkFileDownloader extends FileDownloader {

    private static final String
            LOG_MODULE = "DOWNLOAD",
            LOG_PREFIX = "[NetworkFileDownloader] : ",
            NETWORKPLUS_FOLDER = "NetworkPlus";

    private String downloadAction = null;
    /**
     * Both flags default to false; only the boolean constructors set them.
     */
    private boolean isMigration,isJREDownload;

    /**
     * Sets the inherited options and a 20-minute limit, which is 1200 seconds.
     */
    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, boolean unzipAfterDownload) {
        this.downloadAction = downloadAction;
        this.validateCheckSum = validateCheckSum;
        this.unzipAfterDownload = unzipAfterDownload;
        setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(20));
    }

    /**
     * Also names the folder inside the archive to extract and the folder to extract into.
     */
    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, boolean unzipAfterDownload, String unzipFolderInSource, String unzipToNewFolder) {
        this(downloadAction, validateCheckSum, unzipAfterDownload);
        this.unzipFolderInSource = unzipFolderInSource;
        this.unzipToNewFolder = unzipToNewFolder;
    }

    /**
     * JRE download: action "1500" with checksum and unzip. The flag rewrites both URLs to the
     * _part03 archive and stops updateStatus from scheduling PluginUpdater.
     */
    public NetworkFileDownloader(boolean isJREDownload) {
        this("1500", true, true);
        this.isJREDownload =isJREDownload;
    }

    /**
     * Action "1500", extracting the NetworkPlus folder.
     */
    public NetworkFileDownloader(String unzipToNewFolder) {
        this("1500", true, true, NETWORKPLUS_FOLDER, unzipToNewFolder);
    }

    /**
     * Like the single-folder constructor, but isMigration is sent as a request parameter and stops
     * updateStatus from scheduling PluginUpdater.
     */
    public NetworkFileDownloader(boolean isMigration,String unzipToNewFolder) {
        this("1500", true, true, NETWORKPLUS_FOLDER, unzipToNewFolder);
        this.isMigration = isMigration;
    }

    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, String unzipToNewFolder) {
        // validateCheckSum is passed twice, so unzipping happens exactly when checksum validation
        // is on; no source folder is set.
        this(downloadAction, validateCheckSum, validateCheckSum, null, unzipToNewFolder);
    }

    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, boolean unzipAfterDownload, String unzipToNewFolder) {
        this(downloadAction, validateCheckSum, unzipAfterDownload, NETWORKPLUS_FOLDER, unzipToNewFolder);
    }

    @Override
    public void extractDownloadURL() {
        try {
            // String.replace changes every ".zip", so ".../pkg.zip" becomes ".../pkg_part03.zip".
            // On an exception sourceURL keeps its earlier value.
            sourceURL = downloadRecorderResponse.getHeader(sourceURLHeader);
            if(isJREDownload && Objects.nonNull(sourceURL)) {
                EUMLog.log(LOG_MODULE, LOG_PREFIX + "isJREDownload : " + isJREDownload);
                sourceURL = sourceURL.replace(".zip", "_part03.zip");
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in extractDownloadURL : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void extractCheckSumURL() {
        try {
            // Same header lookup and _part03 rewrite as for the download URL.
            checkSumUrl = downloadRecorderResponse.getHeader(checkSumURLHeader);
            if(isJREDownload  && Objects.nonNull(checkSumUrl)) {
                EUMLog.log(LOG_MODULE, LOG_PREFIX + "isJREDownload : " + isJREDownload);
                checkSumUrl = checkSumUrl.replace(".zip","_part03.zip");
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in extractCheckSumURL : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void updateStatus(FileDownloader.Status status) {
        try {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "STATUS : "+status);
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "-----------------------------------------------------------------");
            // Only a plain "1500" download acts here; other actions and JRE or migration downloads
            // just log. STARTED schedules PluginUpdater(4). DOWNLOAD_FAILED, CHECKSUM_INVALID or
            // UNZIP_FAILED schedules PluginUpdater(5) and sets OPM_DOWNLOADED to "false" in
            // pollerStatus. COMPLETED schedules PluginUpdater() with 1000 instead of 0 as the
            // second argument, and any other status is ignored.
            if(downloadAction.equals("1500") && !isJREDownload && !isMigration){
                if(FileDownloader.Status.STARTED.equals(status)){
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(4), 0, -1);
                } else if (FileDownloader.Status.DOWNLOAD_FAILED.equals(status) || FileDownloader.Status.CHECKSUM_INVALID.equals(status) || FileDownloader.Status.UNZIP_FAILED.equals(status)) {
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0, -1);
                    ObjectHolder.pollerStatus.put("OPM_DOWNLOADED","false");
                }
                else if (FileDownloader.Status.COMPLETED.equals(status)) {
                    ServerCommunicationService.getCommunicationScheduler()
                            .scheduleTask(new PluginUpdater(), 1000, -1);
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in updateStatus : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxDownloadTimeInSeconds(long t) {
        // Zero or negative values are ignored, so the earlier limit stays in force.
        if(t > 0) this.maxDownloadTimeInSeconds = t;
    }

    @Override
    public List<Header> getDownloadRecorderHeadersFromChild() {
        return new ArrayList<>();
    }

    @Override
    public List<NameValuePair> getDownloadRecorderParamsFromChild() {
        // Example: "1500" adds t=updateprobe, networkpollerupgrade=true and isMigration as "true"
        // or "false". "1510" adds t=updateprobe and networkopmupgrade=true, while any unlisted
        // action gets an empty list.
        List<NameValuePair> l = new ArrayList<>();
        try {
            if ("1500".equals(downloadAction)) {
                l.add(new BasicNameValuePair("t", "updateprobe"));
                l.add(new BasicNameValuePair("networkpollerupgrade", "true"));
                l.add(new BasicNameValuePair("isMigration",String.valueOf(isMigration)));
            } else if ("1510".equals(downloadAction)) {
                l.add(new BasicNameValuePair("t", "updateprobe"));
                l.add(new BasicNameValuePair("networkopmupgrade", "true"));
            } else if ("NETWORK_MIB_UPLOAD".equals(downloadAction)) {
                l.add(new BasicNameValuePair("t", "networkmibupload"));
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in getDownloadRecorderParamsFromChild : " + e.getMessage());
            e.printStackTrace();
        }
        return l;
    }

    /**
     * This hook and the three after it add no extra headers or parameters to the file and checksum
     * requests.
     */
    @Override
    public List<Header> getDownloadFileHeadersFromChild() {
        return new ArrayList<>();
    }

    @Override
    public List<NameValuePair> getDownloadFileParamsFromChild() {
        return new ArrayList<>();
    }

    @Override
    public List<Header> getCheckSumHeadersFromChild() {
        return new ArrayList<>();
    }

    @Override
    public List<NameValuePair> getCheckSumParamsFromChild() {
        return new ArrayList<>();
    }

}
