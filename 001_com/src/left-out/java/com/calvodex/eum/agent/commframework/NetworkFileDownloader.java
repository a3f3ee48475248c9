/*
 * Downloads files for network components by an action code, as a FileDownloader subclass. All
 * constructors chain to the three-argument one, which sets the checksum and unzip flags, turns off
 * trust-all certificates and sets a 20-minute limit. The overridden hooks choose request
 * parameters by action code and read the download and checksum URLs from headers of
 * downloadRecorderResponse. For JRE downloads they rewrite ".zip" to "_part03.zip". On status
 * changes for a plain "1500" download (not JRE, not migration), they schedule PluginUpdater tasks
 * on the communication scheduler and record failures in ObjectHolder.pollerStatus.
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

    private static final String LOG_PREFIX = "[NetworkFileDownloader] : ";
    private static final String LOG_MODULE = "DOWNLOAD";
    private static final String NETWORKPLUS_FOLDER = "NetworkPlus";

    /**
     * The action code selects the parameters in getDownloadRecorderParamsFromChild, and
     * updateStatus acts only on "1500".
     */
    private String downloadAction = null;
    private boolean isMigration;
    private boolean isJREDownload;

    public NetworkFileDownloader(String downloadAction,boolean validateCheckSum,boolean unzipAfterDownload) {
        this.downloadAction = downloadAction;
        this.validateCheckSum = validateCheckSum;
        this.unzipAfterDownload = unzipAfterDownload;
        this.trustAllCertificates = false;
        // 20 minutes is 1200 seconds; it goes through the override below, which accepts only
        // positive values.
        setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(20));
    }

    public NetworkFileDownloader(String downloadAction,boolean validateCheckSum,boolean unzipAfterDownload,String unzipFolderInSource,String unzipToNewFolder){
        this(downloadAction,validateCheckSum,unzipAfterDownload);
        this.unzipFolderInSource = unzipFolderInSource;
        this.unzipToNewFolder = unzipToNewFolder;
    }

    /**
     * Uses action "1500" with checksum and unzip on, but sets no unzip folders here. The JRE flag
     * changes the URLs and stops updateStatus from scheduling tasks.
     */
    public NetworkFileDownloader(boolean isJREDownload) {
        this("1500",true,true);
        this.isJREDownload = isJREDownload;
    }

    /**
     * Extracts the NETWORKPLUS_FOLDER folder from the archive into the given folder.
     */
    public NetworkFileDownloader(String unzipToNewFolder) {
        this("1500",true,true,NETWORKPLUS_FOLDER,unzipToNewFolder);
    }

    /**
     * Besides the folder setup, the migration flag is sent as the isMigration request parameter
     * and suppresses status-driven scheduling.
     */
    public NetworkFileDownloader(boolean isMigration,String unzipToNewFolder) {
        this("1500",true,true,NETWORKPLUS_FOLDER,unzipToNewFolder);
        this.isMigration = isMigration;
    }

    /**
     * Unlike the other folder constructors, this one passes null as the source folder, so
     * unzipFolderInSource is null.
     */
    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, String unzipToNewFolder) {
        this(downloadAction,validateCheckSum,true,null,unzipToNewFolder);
    }

    public NetworkFileDownloader(String downloadAction, boolean validateCheckSum, boolean unzipAfterDownload, String unzipToNewFolder) {
        this(downloadAction,validateCheckSum,unzipAfterDownload,NETWORKPLUS_FOLDER,unzipToNewFolder);
    }

    @Override
    public void extractDownloadURL() {
        try {
            // The header name comes from the inherited sourceURLHeader field; exceptions are only
            // logged, leaving sourceURL as it was at that point.
            sourceURL = downloadRecorderResponse.getHeader(sourceURLHeader);
            if(isJREDownload && Objects.nonNull(sourceURL)) {
                EUMLog.log(LOG_MODULE,LOG_PREFIX + "isJREDownload : "+isJREDownload);
                // The null check avoids calling replace on a missing header. replace rewrites
                // every ".zip", so ".../jre.zip" becomes ".../jre_part03.zip".
                sourceURL = sourceURL.replace(".zip", "_part03.zip");
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "Exception in extractDownloadURL : " + e.getMessage() );
            e.printStackTrace();
        }
    }

    @Override
    public void extractCheckSumURL() {
        try {
            // Follows the same steps as extractDownloadURL, for the checksum URL and
            // checksumURLHeader.
            checkSumUrl = downloadRecorderResponse.getHeader(checkSumURLHeader);
            if(isJREDownload && Objects.nonNull(checkSumUrl)) {
                EUMLog.log(LOG_MODULE,LOG_PREFIX + "isJREDownload : "+isJREDownload);
                checkSumUrl = checkSumUrl.replace(".zip", "_part03.zip");
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "Exception in extractCheckSumURL : " + e.getMessage() );
            e.printStackTrace();
        }
    }

    @Override
    public void updateStatus(Status status) {
        try {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "STATUS : " + status);
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "-----------------------------------------------------------------");
            // STARTED schedules PluginUpdater(4) at once. DOWNLOAD_FAILED, CHECKSUM_INVALID and
            // UNZIP_FAILED schedule PluginUpdater(5) and set OPM_DOWNLOADED to "false". COMPLETED
            // schedules a no-argument PluginUpdater after 1000. Other statuses only log.
            if(this.downloadAction.equals("1500") && (!isJREDownload) && (!isMigration)) {
                if (Status.STARTED.equals(status)) {
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(4), 0L, -1L);
                } else if (Status.DOWNLOAD_FAILED.equals(status) || Status.CHECKSUM_INVALID.equals(status) || Status.UNZIP_FAILED.equals(status)) {
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0L, -1L);
                    ObjectHolder.pollerStatus.put("OPM_DOWNLOADED", "false");
                } else if (Status.COMPLETED.equals(status)) {
                    ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(), 1000L, -1L);
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "Exception in updateStatus : " + e.getMessage() );
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxDownloadTimeInSeconds(long t) {
        // A zero or negative value is ignored and the previous limit is kept.
        if (t > 0) {
            this.maxDownloadTimeInSeconds = t;
        }
    }

    @Override
    public List<Header> getDownloadRecorderHeadersFromChild() {
        return new ArrayList<>();
    }

    @Override
    public List<NameValuePair> getDownloadRecorderParamsFromChild() {
        List<NameValuePair> params = new ArrayList<>();
        try {
            // The constant comes first in each equals, so a null action falls through to an empty
            // list. "1500" sends t=updateprobe, networkpollerupgrade=true and isMigration. "1510"
            // sends t=updateprobe and networkopmupgrade=true. "NETWORK_MIB_UPLOAD" sends
            // t=networkmibupload. Any other action sends nothing.
            if("1500".equals(downloadAction)) {
                params.add(new BasicNameValuePair("t", "updateprobe"));
                params.add(new BasicNameValuePair("networkpollerupgrade", "true"));
                params.add(new BasicNameValuePair("isMigration", String.valueOf(isMigration)));
            } else if("1510".equals(downloadAction)) {
                params.add(new BasicNameValuePair("t", "updateprobe"));
                params.add(new BasicNameValuePair("networkopmupgrade", "true"));
            } else if("NETWORK_MIB_UPLOAD".equals(downloadAction)) {
                params.add(new BasicNameValuePair("t", "networkmibupload"));
            }
        } catch (Exception e) {
            EUMLog.log(LOG_MODULE,LOG_PREFIX + "Exception in getDownloadRecorderParamsFromChild : " + e.getMessage() );
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public List<Header> getDownloadFileHeadersFromChild() {
        // This and the remaining hooks add no headers or parameters to the file and checksum
        // requests; each returns a new empty list.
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
