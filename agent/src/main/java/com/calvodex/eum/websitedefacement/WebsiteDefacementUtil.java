/*
 * Shared helpers for the website defacement monitor. Loading the class reads defacement.properties
 * once to fix the docker-flow flag. storeResponseInDFS saves a captured HTML or ZIP file, either
 * locally or by a multipart POST to a remote URL whose XML reply setDFSDetails turns into a
 * Hashtable. The other methods read files, pick the node path and write log lines tagged with the
 * thread name. Apart from the final flag and the logger, the class keeps no state between calls.
 */
package com.calvodex.eum.websitedefacement;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class WebsiteDefacementUtil {

    /**
     * The path ends with a separator, so callers can append a file name directly.
     */
    public static final String DEFACEMENT_DIRECTORY
            = System.getProperty("eum.home") + File.separator + "WebsiteDefacement" + File.separator;
    public static final String SYNC_RESP_LOCK = "syncRespLock"; // No I18N

    /**
     * Docker flow is used when defacement.properties enables defacement.use.docker.flow,
     * or when the browser mode is at least DOCKER_FLOW_BROWSER_MODE_MIN.
     */
    public static final boolean IS_DOCKER_FLOW;
    /**
     * A browser mode of 125 or higher selects the docker flow even when the property is off, while
     * 124 does not.
     */
    public static final int DOCKER_FLOW_BROWSER_MODE_MIN = 125;

    static {
        // Starting at false keeps the legacy flow whenever the file is missing, empty, fails the
        // path check or cannot be loaded.
        boolean dockerFlow = false;
        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "defacement.properties");
            if (EUMSecurityUtil.isValidFilePath(f.getAbsolutePath()) && f.exists() && f.length() > 0) {
                Properties p = new Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                    p.load(fis);
                    // A missing or unparsable key falls back to the passed default of false.
                    dockerFlow = Util.getBooleanValue(p.getProperty("defacement.use.docker.flow"), false);
                }
            }
        } catch (Exception ignored) {
            // A fresh logger is fetched here because LOGGER is declared further down the class and
            // is still null while this static block runs.
            java.util.logging.Logger.getLogger("WebsiteDefacementUtil").log(java.util.logging.Level.WARNING, "defacement.properties load failed, using legacy flow", ignored);
        }
        // Assigning only after the try block sets the final field exactly once on every path,
        // including the exception path.
        IS_DOCKER_FLOW = dockerFlow;
    }

    public static boolean useDockerFlow(int browserMode) {
        return IS_DOCKER_FLOW || browserMode >= DOCKER_FLOW_BROWSER_MODE_MIN;
    }

    private static final String MODULE = "WEBSITEDEFACEMENT"; //No I18N
    private static final Logger LOGGER = Logger.getLogger(MODULE);

    /**
     * Stores the downloaded ZIP/HTML file of a defacement monitor into DFS/local
     * storage.
     */
    public static Hashtable storeResponseInDFS(File file, String userid, String monitorid,
            String locationId, Long collectionTime, String idcLocURL, Boolean isRemoteAgent,
            String apiKey, String clusterName, int ttl) {

        HttpClientInterface con = null;
        // Local storage is used only when the caller is neither a remote agent nor a probe.
        // isRemoteAgent is unboxed here, so it must not be null.
        if ((!isRemoteAgent) && (!ObjectHolder.isProbe())) {
            // for local file storage
            try {

                return Util.storeFileInDFS(userid, file);
            } catch (Exception e) {
                // After this failure control falls through to the final return null, so callers
                // see the same result as a failed upload.
                log(monitorid + " Exception while storing files into DFS from ReceiveMultiPartServlet ", e);
            }
        } else {
            // The array size must match the seven indices filled below.
            NVPair[] formelements = new NVPair[7]; // No I18N
            formelements[0] = new NVPair("USERID", "" + userid); //No I18N
            formelements[1] = new NVPair("MONITORID", "" + monitorid); //No I18N
            formelements[2] = new NVPair("LOCATIONID", "" + locationId); //No I18N
            formelements[3] = new NVPair("COLL_TIME", "" + collectionTime);
            formelements[4] = new NVPair("APIKEY", apiKey); //No I18N

            formelements[5] = new NVPair("mType", "WEBSITEDEFACEMENT"); //No I18N
            formelements[6] = new NVPair("DFS_FILE_TTL", String.valueOf(ttl));

            String fileType = "";
            // The part name follows the extension: "page.html" is sent as HTML_RESP_FILE, while
            // "page.zip" or any other name is sent as ZIP_FILE.
            if (file.getName().endsWith(".html")) {
                fileType = "HTML_RESP_FILE"; //No I18N
            } else {
                fileType = "ZIP_FILE";   //No I18N
            }
            MultipartNVPair[] multipart = new MultipartNVPair[1];
            multipart[0] = new MultipartNVPair(fileType, file);

            String xmlResp = null;
            try {
                con = new HttpConnection5(idcLocURL);
                con.setSOTimeOut(120);
                con.setTimeout(30 * 1000L);
                con.setContext("default");

                NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
                NVPair customClusterName = new NVPair("s247cn", clusterName);
                NVPair[] headers = {nocacheNVpair, customClusterName};

                Response rsp = null;

                rsp = con.PostMultipart(idcLocURL, formelements, multipart, headers);
                // A missing response or an empty body is reported as null, the same as any other
                // failure.
                if (rsp == null) {
                    return null;
                } else {
                    byte[] wbresponse = rsp.getData();
                    if (wbresponse == null) {
                        return null;
                    }
                    // The bytes are decoded with the platform default charset before the XML
                    // check.
                    xmlResp = new String(wbresponse);
                    return setDFSDetails(xmlResp);
                }
            } catch (Exception e) {
                log(monitorid + " Exception while storeHtmlResponseInDFS ", e);
            } finally {
                if (con != null) {
                    try {
                        // Running in finally releases the connection on every return path, and
                        // shutdown errors are swallowed so they cannot replace the result.
                        con.shutdown("default");
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the callback path for SiteScan requests, otherwise the given path.
     */
    public static String getProductSpecificPath(String site24x7Path, boolean isReqFromSiteScan) {
        // String.replace swaps every occurrence, so "/app/check" becomes "/ws/callback/check" only
        // for SiteScan requests.
        return ((isReqFromSiteScan) ? site24x7Path.replace("/app/", "/ws/callback/") : site24x7Path);
    }

    /**
     * Parse dfs response and set the response into hashtable.
     */
    private static Hashtable setDFSDetails(String xmlResp) {

        Hashtable dfsResp = new Hashtable();
        try {
            // A null input yields an empty table, while a non-XML or failed reply yields null, so
            // callers can tell the two cases apart.
            if (xmlResp == null) {
                return dfsResp;
            }
            if (!xmlResp.startsWith("<?xml")) {
                log("<?xml tag is not present in reponse=" + xmlResp + "\n. So Returned Back in getDFSDetails");
                return null;
            }
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
            XMLNode rootnode = x.getRootNode();
            String monitorid = "" + rootnode.getAttribute("mid");
            // Success means the failed attribute is absent, and the filePath and blockID keys
            // appear only when their attributes exist, so the table can be empty.
            if (rootnode.getAttribute("failed") == null) {
                if (rootnode.getAttribute("dfsfp") != null) {
                    String dfsFilePath = rootnode.getAttribute("dfsfp").toString();
                    dfsResp.put("filePath", dfsFilePath);
                }
                if (rootnode.getAttribute("dfsbid") != null) {
                    String dfsBlockId = rootnode.getAttribute("dfsbid").toString();
                    dfsResp.put("blockID", dfsBlockId);
                }
                log("DFS Details ---> " + dfsResp);
                return dfsResp;
            } else {
                Object reason = rootnode.getAttribute("failed_reason");
                if (reason != null) {
                    log(monitorid + " :File saving Failed. Reason=" + reason);
                }
            }
        } catch (Exception e) {
            log("Exception while parsing dfs details ", e);
        }
        return null;
    }

    /**
     * Retrieves content of the file passed as parameter.
     *
     * @param file The file from which the content has to be retrieved
     * @return content of the file
     */
    public static String getFileContent(File file) {

        String htmlResp = "";
        StringBuilder response = new StringBuilder();
        // No charset is given, so the reader decodes with the platform default encoding.
        try (FileInputStream fis = new FileInputStream(file); InputStreamReader isr = new InputStreamReader(fis);) {
            char[] c = new char[1024];
            int read;
            while ((read = isr.read(c)) != -1) {
                response.append(c, 0, read);
            }
            // The content is trimmed, and a read failure leaves the result as "", which looks the
            // same as an empty file.
            htmlResp = response.toString().trim();
        } catch (Exception e) {
            log("Exception occured while reading file ", e);
        }
        return htmlResp;
    }

    /**
     * Logs the message string with Log Level Info.
     *
     * @param msg Message String
     */
    public static void log(String msg) {
        log(msg, null);
    }

    /**
     * Logs the message at INFO, or at SEVERE with the stack trace when an exception is given.
     * Prefixes the message with the thread name.
     *
     * @param msg Message String
     * @param e Exception
     */
    public static void log(String msg, Throwable e) {
        Level level = Level.INFO;     // Default log level is info    // No i18n
        // For a thread named "Worker 1" the message "x" becomes "DQMH-Worker_1-x", because
        // whitespace is replaced so that each prefix stays one token.
        msg = "DQMH-" + Thread.currentThread().getName().replaceAll("\\s", "_") + "-" + msg;     //No i18n
        if (e != null) {
            // When an exception is given, its stack trace is appended and the level is raised to
            // SEVERE.
            msg = msg + "-EXCEPTION-" + Util.getStackTrace(e);   //No i18n
            level = Level.SEVERE;
        }
        LOGGER.log(level, msg);
    }

    /**
     * Check if sync servlet call is required.
     */
    public static boolean isSyncReq(String monType) {
        // matches needs the whole string to match, so only exactly "WEBSITEDEFACEMENT" or null
        // returns false, and "WEBSITEDEFACEMENT2" returns true.
        return (monType != null && !monType.matches("WEBSITEDEFACEMENT"));
    }

    public static String getNodePath(Long mid) {
        String nodePath = "";
        String nodeModulePath = StringUtils.trim(System.getenv("NODE_MODULE_PATH"));
        // The environment value is used only when it is non-empty and not under /usr/, for example
        // "/opt/node" is taken while "/usr/lib/node" falls back to the properties file.
        if (StringUtils.isNotEmpty(nodeModulePath) && !nodeModulePath.startsWith("/usr/")) {
            nodePath = nodeModulePath;
        } else {
            String propsFile = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "defacement.properties";
            Properties defacementProps = Util.getFileAsProperties(propsFile);
            // Properties.getProperty returns null when the key is absent, so callers may receive
            // null here rather than "".
            nodePath = defacementProps.getProperty("defacement.node.path");
            // The event records the rejected environment value, which may be empty, together with
            // the monitor id.
            AppLogEvents.addEvent("NODE_MODULE_PATH", "mt=" + MODULE + ", mid=" + mid + " nodepath=" + nodeModulePath);
        }
        return nodePath;
    }

}
