/*
 * Collects requested agent logs into a zip and posts them as a multipart request to the poller
 * data center, along with customer, category, agent and key fields. A constructor fills the
 * inherited params query string and stores the key and the file request. transferData, given an
 * open connection, turns the request into a zip path, builds the form and posts it. Afterwards it
 * deletes that zip and shuts the connection. getFileName picks a logs folder under eum.home and,
 * from the value ProbeUpdator.viewlogs returns, chooses which zip name to use.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.nio.file.Paths;

class FileUploader extends AbstractDataSender {
    public String module = "AGENT";
    private String dfskey = null;
    /**
     * An empty value means the default logs folder. It may also hold getAll(...) or
     * getFromNetwork(...) with a filter in the parentheses, "opmlogs", or a path relative to
     * eum.home in which "split" stands for the file separator.
     */
    private String nameOfTheFile = "";

    FileUploader() {
        super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.dah_url);
        params = new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
    }

    FileUploader(String token) {
        super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.dah_url);
        dfskey = token;
        params = new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
        // With the no-argument constructor dfskey stays null, so transferData sends the text
        // "null" as DFS_KEY, because it concatenates "" + dfskey.
        params.append("DFS_KEY=").append(dfskey).append("&");
    }

    FileUploader(String token, String file) {
        super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.dah_url);
        dfskey = token;
        nameOfTheFile = file;
        params = new StringBuilder("");
        params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        params.append("action=").append("VIEW_LOGS").append("&");
        params.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
        params.append("DFS_KEY=").append(dfskey).append("&");
    }

    @Override
    protected int transferData(HttpClientInterface conn) throws Exception {
        EUMLog.log(module, "[ Logging ] : \nParams : " + params);
        boolean fileNotFound = Boolean.FALSE;
        File newFile = null;
        MultipartNVPair[] multiPartEntity = null;
        String filename = "";
        try {

            if (nameOfTheFile.contains("getAll")) {
                // The filter is the text between the first "(" and the first ")", so
                // "getAll(agent)" gives "agent". Without both brackets, substring throws; the
                // catch below handles it and nothing is posted.
                filename = getFileName(filename, false, nameOfTheFile.substring(nameOfTheFile.indexOf("(") + 1, nameOfTheFile.indexOf(")")));
            } else if (nameOfTheFile.contains("getFromNetwork")) {
                // An "_" is appended, so "getFromNetwork(abcsplitx)" gives "abcsplitx_".
                // getFileName then takes folder "abc" and filter "x_".
                filename = getFileName(filename, true, nameOfTheFile.substring(nameOfTheFile.indexOf("(") + 1, nameOfTheFile.indexOf(")")) + "_");
            } else if (!nameOfTheFile.equals("")) {
                if (nameOfTheFile.equalsIgnoreCase("opmlogs"))
                    nameOfTheFile = ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "logs";

                // Every "split" becomes a separator, so "confsplitx.txt" becomes "conf" +
                // separator + "x.txt".
                if (nameOfTheFile.contains("split"))
                    nameOfTheFile = nameOfTheFile.replace("split", File.separator);
                newFile = new File(System.getProperty("eum.home") + File.separator + nameOfTheFile);
                String fileCanonicalPath = newFile.getCanonicalPath();
                String homeDirCanoncalPath = new File(System.getProperty("eum.home")).getCanonicalPath();
                // Canonical paths resolve ".." and links before comparing. Requiring the home path
                // plus a separator stops a sibling folder such as "home2" from matching "home". On
                // rejection the finally block still runs, with filename still "", and shuts the
                // connection.
                if (!fileCanonicalPath.equals(homeDirCanoncalPath) && !fileCanonicalPath.startsWith(homeDirCanoncalPath + File.separator)) {
                    EUMLog.log(module, "Mismatch in path Log Report Discarded");
                    return 0;
                }
                if (newFile.isDirectory()) {
                    filename = ProbeUpdator.doDirectoryAction(newFile);
                } else if (newFile.exists()) {
                    filename = ProbeUpdator.zipMyFile(newFile,"logs.zip");
                } else {
                    // No zip is attached here, so multiPartEntity stays null and the form reports
                    // the requested path instead.
                    fileNotFound = Boolean.TRUE;
                }
            } else {
                filename = getFileName(filename, false);
            }
            // Slot 5 is filled in both branches below, so every slot is set before posting.
            NVPair[] formPair = new NVPair[6];
            formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            formPair[1] = new NVPair("action", "VIEW_LOGS");
            formPair[2] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            formPair[3] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());
            formPair[4] = new NVPair("DFS_KEY", "" + dfskey);
            if (fileNotFound) {
                formPair[5] = new NVPair("FILE_REQUESTED", newFile.toString());
            } else {
                multiPartEntity = new MultipartNVPair[1];
                multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(filename));
                formPair[5] = new NVPair("FILE_REQUESTED", "test");
            }

            headersPair = new NVPair[1];
            headersPair[0] = new NVPair("Pragma", "no-cache");
            conn.setSOTimeOut(120);
            conn.setTimeout(30000L);
            conn.PostMultipart(url.getFile(), formPair, multiPartEntity, headersPair);
            EUMLog.log(module,"[ Logging Completed ] ");
        } catch (Exception ee) {
            // Failures are only printed, and the method still returns 0.
            ee.printStackTrace();
        } finally {
            // Delete the Zip file after transferred the contents to DFS server.
            ProbeUpdator.deleteIfFileExists(filename);
            EUMLog.log(module,"Logging file:" + filename + " Deleted ");
            try {
                if (conn != null) {
                    conn.shutdown("default");
                }
            } catch (Exception e) {
            }
        }
        // The result is 0 on every path, so callers cannot tell success from failure by it.
        return 0;
    }

    private String getFileName(String filename, boolean isNetworkLogs) {
        return getFileName(filename, isNetworkLogs, null);
    }

    /**
     * The incoming filename value is replaced on every path. A null filter is passed straight to
     * ProbeUpdator.viewlogs.
     */
    private String getFileName(String filename, boolean isNetworkLogs, String filter) {
        String filePath = System.getProperty("eum.home");
        double sizeOfZipFile;

        if (isNetworkLogs) {
            if (filter != null && filter.contains("split")) {
                // Text before the first "split" names a subfolder of the network logs directory.
                // Text after it becomes the filter, so "abcsplitx_" gives folder "abc" and filter
                // "x_".
                String folderFilter = filter.substring(0, filter.indexOf("split"));
                String logsDir = filePath + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "logs";
                // After normalizing, a folder such as "../x" points outside logsDir. It is then
                // reset to "", so the logs directory itself is used.
                if (!Paths.get(logsDir, folderFilter).normalize().startsWith(Paths.get(logsDir).normalize())) {
                    folderFilter = "";
                }
                filePath = logsDir + File.separator + folderFilter;
                filter = filter.substring(filter.indexOf("split") + "split".length(), filter.length());
            } else {
                filePath = filePath + File.separator + ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "logs";
            }
        } else {
            filePath = filePath + File.separator + "logs";
        }
        sizeOfZipFile = ProbeUpdator.viewlogs(false, filePath, filter);
        // The value from the first viewlogs call decides the branch. Above 10, viewlogs runs again
        // with true and custom-logs.zip is used; otherwise data.zip in the same folder is used.
        if (sizeOfZipFile > 10) {
            ProbeUpdator.viewlogs(true, filePath, filter);
            filename = filePath + File.separator + "custom-logs.zip";
        } else {
            filename = filePath + File.separator + "data.zip";
        }
        return filename;
    }
}
