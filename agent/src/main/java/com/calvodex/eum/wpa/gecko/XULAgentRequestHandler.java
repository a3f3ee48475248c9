package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * All state lives in instance fields. setProperties fills them from the config table,
 * doDataCollection and the parsing helpers update them, and the result builders read them. Only
 * errorcode and ackSent are reset at the start of doDataCollection, and reqXML and xmlResp are
 * built by appending, so a second startDatacollection call on the same instance would add to the
 * previous text.
 */
public class XULAgentRequestHandler {
    /**
     * Used only as the logger argument passed to Util.deleteFile.
     */
    private Logger logger = Logger.getLogger("HOMEPAGE");
    /**
     * Tag passed as the first argument of every EUMLog.log call in this class.
     */
    private static String mod = "HOMEPAGE";
    /**
     * Availability codes. The agent's XML reports availability as these integers, and the fields
     * availability and wpa_CurrentStatus, plus the local seqStatus, hold them.
     */
    public static final int AVAILABLE = 1;
    public static final int UNAVAILABLE = 0;
    public static final int TROUBLE = 2;
    /**
     * Default for caseSensitive. doResponseCheck lowercases both the page and the keyword unless
     * caseSensitive equals 1, so this -1 gives case-insensitive keyword matching.
     */
    public static final int CASESENSITIVE = -1;
    /**
     * Parsed from the config key "mid". It forms the log prefixes and the file names, and it is
     * compared with qm.getCurrentJSMonId() before ackSent is set.
     */
    long monitorid = 0;
    String apiKey = "";
    String locationId = null;
    String url = "";
    /**
     * Set true only when config "log" parses to 1; it gates the verbose logging in setResolvedIPs
     * and setProperties.
     */
    private boolean printlogs = Boolean.FALSE.booleanValue();
    private String proxyUserName = "";
    private String proxyPassword = "";
    /**
     * Proxy user name and password joined with a colon, e.g. "u:p". It stays null unless at least
     * one of the two is non-blank, and it is sent to the agent as the PROXY_AUTH token.
     */
    private String proxyEncodedPassword = null;
    private String userName = null;
    private String password = null;
    /**
     * User name and password joined with a colon. It is set only when both are non-blank and is
     * sent as the WEB_AUTH token.
     */
    private String encodedPassword = null;
    private String queryString = "";
    private String headerNames = "";
    private String headerValues = "";
    private String userAgent = "";
    /**
     * Request timeout read from config "t"; the initializer 30 is also the default when the key is
     * absent. It is written into the JSON stats file.
     */
    private int timeout = 30;
    private String availableMatchString = "";
    /**
     * Keywords that must appear in the page. getStrings splits config "acc" into them, and a
     * non-empty list turns on isAvailabilityStringConfigured.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<>();
    private String unAvailableMatchString = "";
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<>();
    /**
     * Working list read by doResponseCheck. doAvailabilityCheck and doUnAvailabilityCheck point it
     * at one of the two keyword lists just before each check.
     */
    private ArrayList<String> matchStrings = new ArrayList<>();
    private int caseSensitive = -1;
    private String regExString = "";
    private boolean isRegExConfigured = Boolean.FALSE.booleanValue();
    private boolean ismd5ContentConfigured = Boolean.FALSE.booleanValue();
    private boolean isAvailabilityStringConfigured = Boolean.FALSE.booleanValue();
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE.booleanValue();
    /**
     * Collection time as epoch milliseconds in text. setProperties replaces it with config "ct",
     * and it ends every working file name, e.g. "..._1000.png".
     */
    String collectionTime = "" + System.currentTimeMillis();
    String scriptName = "generateScreenShot.sh";
    boolean remoteAgent = false;
    String imgName = "";
    /**
     * Starts as UNAVAILABLE. parseXMLResponse, setHomePageAvailability and curPollPageLoadTime
     * change it from the agent's reply.
     */
    private int availability = UNAVAILABLE;
    private int errorcode = 0;
    private int responsecode = 0;
    private String reason = "";
    /**
     * -1 in this and the timing fields below means the agent reported no value.
     */
    private long contentlength = -1;
    private String contenttype = "";
    private long response_time = -1;
    private long load_time = -1;
    private long dnstime = -1;
    private long connectiontime = -1;
    private long firstbytetime = -1;
    private long lastbytetime = -1;
    /**
     * First required keyword not found in the page; when the check is case-insensitive it is held
     * in lowercase form.
     */
    private String availableFailedString = "";
    /**
     * First forbidden keyword that was found in the page.
     */
    private String unAvailableFailedString = "";
    private String md5String = "";
    /**
     * True when the configured regular expression did not match the page, i.e. the regex check
     * failed.
     */
    private boolean regExStatus = Boolean.FALSE.booleanValue();
    /**
     * Full RESULTS document built by getResponseInXml for the screenshot/URL result. It is
     * separate from xmlResp, which holds the agent's reply.
     */
    private String xmlresponse = "";
    private String urlXmlresponse = "";
    private String imgFilePath = "";
    private String jsonStatFilePath = "";
    private String propsFilePath = "";
    private String htmlResponseFilePath = "";
    private String xmlResponseFilePath = "";

    /**
     * Identifiers returned by storeFileInDFS. The result builders add them as dfsbid/dfsfp only
     * when isFileStoredInDFS is true.
     */
    private String dfsBlockId = null;
    private String dfsFilePath = null;
    private boolean isFileStoredInDFS = Boolean.FALSE.booleanValue();
    private String responseHeaders = "";
    private String requestHeaders = "";

    private String htmlresponse = "";
    Properties xmlProps = null;
    boolean sendHeader = false;
    boolean isEval = false;
    /**
     * Folder shared with the agent, under the eum.home system property. setImageName creates it,
     * makes it absolute and keeps a trailing separator so that file names can be appended
     * directly.
     */
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    boolean proxyRequired = false;
    /**
     * Starts true. doRetry sets it false before returning, and the success paths clear it too.
     * doRetry never re-runs the collection: it only decides the log message and returns the result
     * map.
     */
    boolean retry = Boolean.TRUE.booleanValue();
    boolean screenshotSuccess = Boolean.FALSE.booleanValue();
    private boolean storeScreenshot = Boolean.TRUE.booleanValue();
    private boolean storeHtmlResp = Boolean.FALSE.booleanValue();
    /**
     * From config "screenshotDC". When true, the screenshot, HTML and stats are bundled and
     * uploaded even when the poll succeeded with no content failure.
     */
    private boolean screenshotDC = Boolean.FALSE.booleanValue();
    /**
     * From config "recheckScreenShotDC". It stores files for an unavailable result, or for an
     * available one with a failed content check.
     */
    private boolean recheckScreenShotDC = Boolean.FALSE.booleanValue();
    private long prevResponseCode = 0;
    private String monitorType = "SCREENSHOT";
    private String recvdMonitorType = "SCREENSHOT";
    /**
     * Previous status of a home-page monitor, from config "currentstatus". A different new
     * availability counts as a status change, which triggers storing the screenshot.
     */
    private int wpa_CurrentStatus = AVAILABLE;
    String xmlResp = "";
    /**
     * "0" until a result builder sees errorcode below 600, which sets it to "1" and clears
     * errorcode.
     */
    String pollStatus = "0";
    private boolean isHomePage = Boolean.FALSE.booleanValue();
    private boolean isURLSEQ = Boolean.FALSE.booleanValue();
    private boolean isURL = Boolean.FALSE.booleanValue();
    /**
     * Seconds. It sets the socket read timeout (100 × 1000 = 100000 ms), the WAIT_TIME sent to the
     * agent, and the total budget doDataCollection spends waiting for files.
     */
    private int socketTimeout = 100;
    /**
     * Singleton queue manager. It supplies the agent's port and the monitor id currently holding
     * the agent, which the ackSent guards compare with monitorid.
     */
    private QueueManager qm = QueueManager.getInstance();
    private Hashtable config = new Hashtable();
    /**
     * Set at the first acknowledgement, failure or exit, and only when it is still false and
     * qm.getCurrentJSMonId() equals monitorid; the finally block of doDataCollection repeats the
     * same guarded set.
     */
    private boolean ackSent = Boolean.FALSE.booleanValue();
    private String postUrl = "www.site24x7.com";
    /**
     * True only when config "fromTools" is the text "true". It turns off sendHeader, prevents any
     * file upload, and makes doRetry return at once.
     */
    private boolean fromTools = Boolean.FALSE.booleanValue();
    /**
     * Payload written to the agent socket. Single pages get a flat list of tokens, each prefixed
     * by "_SEPA_", in key-then-value pairs, e.g.
     * "_SEPA_URL_SEPA_<url>_SEPA_FOLDER_PATH_SEPA_<dir>...". Sequences get "XML_FILE_NAME_SEPA_"
     * followed by a <UC> element.
     */
    String reqXML = "";

    /**
     * Step tables from config "sequence", in step order.
     */
    private ArrayList seqRequestDetails = new ArrayList();
    /**
     * Same step tables keyed by each step's "mid". getWebAppResponseInMap uses them to add each
     * step's URL, timeout, severity and regex to the stats.
     */
    private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<>();
    private long userid = 0;
    /**
     * setProperties overwrites both limits with the config values, defaulting to 0 rather than
     * these initializers (500 and 5*1024 = 5120). They are forwarded as MAX_LINKS_ALLOWED and
     * MAX_PAGE_SIZE_ALLOWED.
     */
    private long maxLinksAllowed = 500;
    private long maxPageSizeAllowed = 5*1024;
    ArrayList<String> screenShotImageFiles = new ArrayList<>();
    ArrayList<String> htmlResponseFiles = new ArrayList<>();
    private int websiteType = 1;
    private String analyticsDomainsToBeBlocked = "";
    

    /**
     * Entry point for one poll. The first parses in setProperties (wt, mid, uid, maxLinksAllowed,
     * maxPageSizeAllowed) sit outside its try block, so non-numeric values there throw
     * NumberFormatException out of this method before any socket work.
     */
    public Map startDatacollection(Hashtable<String, String> config) {

        this.config = config;
        setProperties(config);
        EUMLog.log(mod, "[" + this.monitorid + "] :" + this.monitorType + " : DC STARTED : Config Details : " + config.keySet());
        return doDataCollection();
    }

    /**
     * Sends reqXML and reads the reply line by line, then maps socket failures to error codes. It
     * waits for the agent's output files using the remaining budget, parses the XML, runs the
     * keyword, regex and MD5 checks on the saved HTML, and may upload a bundle. Early failures
     * return through doRetry; all other paths return getResponseInMap, and the finally block
     * removes the working files.
     */
    private Map doDataCollection() {

        // May still be null in the finally block if the connection failed; that close call is
        // wrapped in a catch that ignores the resulting exception.
        Socket s = null;
        try {

            this.errorcode = 0;
            this.ackSent = Boolean.FALSE.booleanValue();
            EUMLog.log(mod, "[" + this.monitorid + "] : : serverDir=" + System.getProperty("eum.home") + ", userdir=" + System.getProperty("user.dir") + ", serHome=" + System.getProperty("eum.home"));
            BufferedReader socketReader = null;
            // Set before connecting so the timing is defined if the connection throws. It is reset
            // after the flush so that the wait budget counts only from when the request was sent.
            long startTime = System.currentTimeMillis();
            try {

                EUMLog.log(mod, "[" + this.monitorid + "] :" + new Date(System.currentTimeMillis()).toString() + " : Executing screesnhot script");

                // A loopback connection to the agent's port. A refused connection surfaces as an
                // IOException whose message contains "Connection refused", which becomes
                // DC_CONNECTION_REFUSED below.
                s = new Socket("127.0.0.1", qm.getXulAgentPort());
                // With socketTimeout 100 each read may block up to 100000 ms. Expiry throws an
                // IOException with "Read timed out", mapped to DC_INTERUPTEDIO_ERR.
                s.setSoTimeout(socketTimeout * 1000);
                // The request is encoded as UTF-8, while the reader below decodes the reply with
                // the platform default charset.
                Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
                out.write(reqXML);
                out.flush();
                startTime = System.currentTimeMillis();
                socketReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String temp = null;
                // i counts only lines longer than two characters after trimming. tempNullIndex
                // counts end-of-stream reads.
                int i = 0;
                int tempNullIndex = 0;
                // Leaves by break once a line contains </RESULTS>, by return on a FAILED_ACK_
                // line, or by an exception, including the one thrown after repeated end-of-stream.
                while (true) {
                    System.currentTimeMillis();
                    temp = socketReader.readLine();
                    // readLine returns null at end of stream. The first two nulls are tolerated
                    // (tempNullIndex 1 and 2 pass the ≤ 2 test), and the third sends control to
                    // the else branch, which throws XUL_SERVER_CRASHED.
                    if (temp != null || ++tempNullIndex <= 2) {
                        // Lines of two characters or fewer after trimming, such as blank lines or
                        // a bare CR, are skipped and do not advance i.
                        if (temp != null && temp.trim().length() > 2) {
                            // Only the first counted line is checked for acknowledgement markers.
                            // If it carries neither marker it is still counted but never appended
                            // to xmlResp, because only lines with i > 0 are collected.
                            if (i == 0 && temp.indexOf("SUCCESS_ACK_") != -1) {
                                EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler : SUCCESS ACK MSG.TIME TAKEN=" + (System.currentTimeMillis() - startTime) + " ::::::::::::: " + temp);
                                if (!this.ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                                    this.ackSent = true;
                                }
                                temp = "";

                            } else if (i == 0 && temp.indexOf("FAILED_ACK_") != -1) {
                                // A FAILED_ACK_ reply means the agent could not get a window. The
                                // error is recorded with retry enabled and returned through
                                // doRetry; the outer finally still deletes files and closes the
                                // socket.
                                if (!ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                                    EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler : FAILED .RELEASING LOCK");
                                    ackSent = true;
                                }
                                EUMLog.log(mod, "[" + this.monitorid + "] : : FAILED ACK MSG.TIME TAKEN=" + (System.currentTimeMillis() - startTime) + " ::::::::::::: " + temp);

                                this.errorcode = Constants.HOMEPAGE_XUL_FAILED_TO_GET_WINDOW;
                                this.retry = Boolean.TRUE.booleanValue();
                                checkXULServerStatus("WINDOW_NOT_OBTAINED");
                                return doRetry();
                            } else if (i > 0) {

                                // Every counted line after the first is collected, each followed
                                // by CRLF, until one contains </RESULTS>.
                                if (!this.ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                                    EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler :After receivng homepage xml resp RELEASINGLOCK");
                                    this.ackSent = true;
                                }
                                xmlResp += temp + "\r\n";
                                if (temp != null && temp.contains("</RESULTS>")) {

                                    // Any text before the XML declaration is dropped. A reply with
                                    // no declaration gets one prepended so that XMLDataReader can
                                    // parse it, e.g. "junk\r\n<?xml ..." becomes "<?xml ...".
                                    if (!xmlResp.startsWith("<?xml")) {
                                        int index = xmlResp.indexOf("<?xml");
                                        if (index != -1) {
                                            xmlResp = xmlResp.substring(index);
                                        } else {
                                            xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + xmlResp;
                                        }
                                    }

                                    // Replaces the agent's IPADDRESS_<host> markers with resolved
                                    // addresses before the reply is logged and parsed.
                                    xmlResp = setResolvedIPs(xmlResp);
                                    EUMLog.log(mod, "[" + this.monitorid + "] Recvd XML Resp=" + xmlResp);
                                    // Reads one more line before closing. If the agent neither
                                    // sends it nor closes the stream, this waits up to the read
                                    // timeout, and the timeout is then handled by the IOException
                                    // branch with xmlResp already filled.
                                    socketReader.readLine();
                                    s.close();
                                    break;
                                }
                            }
                            i++;
                        }
                    } else {
                        // Reached on the third end-of-stream read. The thrown message is matched
                        // in the IOException handler and yields DC_EOF_ERR.
                        if (!ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                            EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler :RELEASE LOCK AS XUL_SERVER_CRASHED");
                            ackSent = Boolean.TRUE;
                        }
                        throw new IOException("XUL_SERVER_CRASHED");
                    }
                }
            } catch (IOException io) {

                // Errors are classified by text in the exception message. A message matching none
                // of the four patterns leaves errorcode at 0, so the method goes on to wait for
                // files as if the read had ended normally.
                if (!ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                    EUMLog.log(mod, "[" + this.monitorid + "] :IOException RELEASING LOCK" + qm.getXulAgentPort());
                    ackSent = Boolean.TRUE;
                }
                String errMsg = io.getMessage();
                EUMLog.log(mod, "[" + this.monitorid + "] : XULAgentRequestHandler: IOException in WC =" + Util.getStackTrace(io) + "Error Message " + errMsg);

                if (io.getMessage() != null) {
                    errMsg = io.getMessage();
                    if (errMsg.indexOf("Connection refused") != -1) {
                        EUMLog.log(mod, "[" + this.monitorid + "] :Connection refused: connect");
                        errorcode = Constants.DC_CONNECTION_REFUSED;
                    } else if (errMsg.indexOf("Read timed out") != -1) {
                        //IO time out.
                        errorcode = Constants.DC_INTERUPTEDIO_ERR;
                    } else if (errMsg.indexOf("Connection reset") != -1) {
                        //Socket is closed.
                        EUMLog.log(mod, "[" + this.monitorid + "] :[" + this.monitorid + "] :XUL Browser Crashed1.");
                        errorcode = Constants.DC_EOF_ERR;
                    } else if (errMsg.indexOf("XUL_SERVER_CRASHED") != -1) {
                        EUMLog.log(mod, "[" + this.monitorid + "] :[" + this.monitorid + "] :XUL_SERVER_CRASHED");
                        errorcode = Constants.DC_EOF_ERR;
                    }

                } else if (errMsg != null && (errMsg == null || !errMsg.equals("Connection reset"))) {
                    // This branch needs a null message from the outer test, and with errMsg then
                    // null its condition is false, so a null message always ends in the final
                    // branch with DC_EOF_ERR.
                    errorcode = Constants.DC_EOF_ERR;
                } else {
                    //Socket is closed.
                    EUMLog.log(mod, "[" + this.monitorid + "] :[" + this.monitorid + "] :XUL Browser Crashed2...");
                    errorcode = Constants.DC_EOF_ERR;
                }
                checkXULServerStatus("IO_EXCEPTION");
            } catch (Exception e) {

                if (!ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                    EUMLog.log(mod, "[" + this.monitorid + "] :Exception RELEASING LOCK");
                    ackSent = Boolean.TRUE;
                }
                // Any non-IO exception gives DC_EXCEPTION_ERR. That code is not one of the
                // short-circuit cases below, so the method still waits for the agent's files.
                errorcode = Constants.DC_EXCEPTION_ERR;
                EUMLog.log(mod, "[" + this.monitorid + "] :  Exception in WC =" + Util.getStackTrace(e));
                checkXULServerStatus("EXCEPTION");
            }

            // Only DC_EOF_ERR and DC_CONNECTION_REFUSED return early. DC_INTERUPTEDIO_ERR turns
            // retry off and carries on, so files the agent finishes late can still be picked up.
            if (errorcode != 0) {
                // Unlike the refused case, retry is not set here, so doRetry uses its current
                // value (true unless already cleared).
                if (errorcode == Constants.DC_EOF_ERR) {

                    EUMLog.log(mod, "[" + this.monitorid + "] :Constants.DC_EOF_ERR(5304)-->XUL SERVER CRASHED");
                    return doRetry();
                } else if (errorcode == Constants.DC_CONNECTION_REFUSED) {

                    EUMLog.log(mod, "[" + this.monitorid + "] : error code=Constants.DC_CONNECTION_REFUSED=");
                    this.retry = Boolean.TRUE.booleanValue();
                    return doRetry();
                } else if (errorcode == Constants.DC_INTERUPTEDIO_ERR) {

                    this.retry = Boolean.FALSE.booleanValue();
                    EUMLog.log(mod, "[" + this.monitorid + "] :Constants.DC_INTERUPTEDIO_ERR=5302");
                }
            }

            // Names the agent is expected to produce. With imgName "12_3_1000" they are
            // ss_12_3_1000.png, 12_3_1000.prop, hr_12_3_1000.html and 12_3_1000.xml inside
            // imagesPath.
            imgFilePath = imagesPath + "ss_" + imgName + ".png";
            propsFilePath = imagesPath + imgName + ".prop";
            htmlResponseFilePath = imagesPath + "hr_" + imgName + ".html";
            xmlResponseFilePath = imagesPath + imgName + ".xml";
            boolean xmlFileCreated = false;
            long endTime = System.currentTimeMillis();
            // Remaining budget in whole seconds, converted to milliseconds. For an elapsed 37500
            // ms: 37500/1000 = 37 (integer division), 100 − 37 = 63, and 63 × 1000 = 63000 ms.
            // After 103 s it would be −3000, so the next test floors it at 2000.
            long waitTime = socketTimeout - (endTime - startTime) / 1000;
            waitTime *= 1000;
            EUMLog.log(mod, "[" + this.monitorid + "] : :waitTime=" + waitTime + " , endTime - startTime=" + (endTime - startTime));
            // Exactly 0 is not raised, and waitForFile with 0 then makes one immediate check only.
            if (waitTime < 0) {
                waitTime = 2000;
            }
            // A read timeout gets 5000 ms more, since the agent may still be writing its files.
            if (errorcode == Constants.DC_INTERUPTEDIO_ERR) {
                waitTime += 5000;
            }

            // For home-page, sequence and URL types an XML reply is required. If the socket gave
            // nothing usable, the agent's .xml file is awaited with the whole remaining budget,
            // and later files get only 2000 ms.
            if (isHomePage || isURLSEQ || isURL) {
                if (xmlResp.trim().length() <= 2) {
                    EUMLog.log(mod, "[" + this.monitorid + "] : : XML RESP NOTTT RECVD FROM XULSCRIPT=" + xmlResp
                            + "\n, so waiting for xml file creation." + "WaitTime=" + waitTime);
                    // wait for the remaining time and check for the xml response file
                    xmlFileCreated = waitForFile(xmlResponseFilePath, waitTime);
                    EUMLog.log(mod, "[" + this.monitorid + "] :: xmlResponseFile Created(AFTER WAITING)=" + xmlFileCreated);

                    waitTime = 2000;
                    xmlResp = "";
                    // A late XML file counts as success and clears errorcode and retry. Without
                    // it, only the URL type continues, with an empty xmlResp; the other types
                    // return through doRetry.
                    if (xmlFileCreated) {
                        this.errorcode = 0;
                        this.retry = false;
                        xmlResp = readFileContentToString(xmlResponseFilePath);
                        EUMLog.log(mod, "[" + this.monitorid + "] : : XML RESP RECVD FROM XULSCRIPT(AFETR WAITING)");
                    } else if (!isURL) {
                        return doRetry();
                    }
                } else {
                    // A reply received over the socket clears any error set by a late read problem
                    // and turns retry off.
                    this.errorcode = 0;
                    this.retry = false;
                }
            }

            // Sequences skip all single-page file handling. Their per-step files are handled in
            // getWebAppResponseInMap, reached through getResponseInMap.
            if (!isURLSEQ) {

                // The screenshot gets the full remaining wait, e.g. 63000 ms means up to 63
                // one-second checks. Later files get 2000 ms, i.e. two checks.
                boolean imgFileCreated = waitForFile(imgFilePath, waitTime);
                EUMLog.log(mod, "[" + this.monitorid + "] :: imgFileCreated=" + imgFileCreated);
                // No error so far but no image means the agent stalled, so it is treated like a
                // read timeout.
                if (this.errorcode == 0 && !imgFileCreated) {

                    EUMLog.log(mod, "[" + this.monitorid + "] ::Some problem in accepting requests.So setting qm.xulServerStarted to FALSE and restaring XUL Server.");
                    checkXULServerStatus("IMG_FILE_NOT_CREATED");
                    this.errorcode = Constants.DC_INTERUPTEDIO_ERR; //set to soket timeout error
                }
                waitTime = 2000;

                boolean propsFileCreated = waitForFile(propsFilePath, waitTime);
                EUMLog.log(mod, "[" + this.monitorid + "] :: propsFileCreated=" + propsFileCreated);

                // The screenshot and its properties file together count as success and clear
                // errorcode even after a read timeout. Otherwise a poll with retry still true
                // returns through doRetry without checks or uploads.
                if (imgFileCreated && propsFileCreated) {
                    this.screenshotSuccess = Boolean.TRUE.booleanValue();
                    // reset the error code even if it was 5302
                    this.errorcode = 0;
                    this.retry = false;
                } else {
                    EUMLog.log(mod, "[" + this.monitorid + "] : : retry=" + retry);
                    if (retry) {
                        EUMLog.log(mod, "[" + this.monitorid + "] : :  " + this.monitorType + " :  XULAgentRequestHandler  : FAILED SO DOING RECHECK");
                        return doRetry();
                    }
                }

                boolean htmlRespFileCreated = waitForFile(htmlResponseFilePath, waitTime);
                EUMLog.log(mod, "[" + this.monitorid + "] :: htmlRespFileCreated=" + htmlRespFileCreated);
                boolean isWPAStatusChange = Boolean.FALSE.booleanValue();
                // Must run before the availability-dependent steps below. It sets availability,
                // responsecode, errorcode, reason and the timings, and returns the resource
                // counts, all -1 when parsing fails.
                xmlProps = parseXMLResponse(xmlResp);

                // setHomePageAvailability can only raise availability to AVAILABLE, from a
                // response code between 1 and 399. The change flag compares the result with the
                // status the server last knew.
                if (isHomePage) {
                    setHomePageAvailability(xmlResp);
                    if (availability != wpa_CurrentStatus) {
                        isWPAStatusChange = Boolean.TRUE.booleanValue();
                    }
                    EUMLog.log(mod, "[" + this.monitorid + "][" + this.monitorType + "] : is WPA Status Change : " + isWPAStatusChange);
                }

                boolean isContentCheckFailed = Boolean.FALSE.booleanValue();
                // The HTML is read when the file exists and either screenshotDC is set or the page
                // is available. Each check method also requires AVAILABLE, so an unavailable page
                // read because of screenshotDC changes no check result.
                if (htmlRespFileCreated && (this.screenshotDC || availability == AVAILABLE)) {
                    htmlresponse = readFileContentToString(htmlResponseFilePath);
                    doAvailabilityCheck();
                    doUnAvailabilityCheck();
                    doRegExCheck();
                    updateMD5String();
                    // A failed content check means a missing required keyword, a forbidden keyword
                    // found, a regex that did not match, or a non-empty MD5. With MD5 configured,
                    // any computed digest on an available page sets this flag.
                    if ((isAvailabilityStringConfigured && availableFailedString.length() > 0)
                            || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                            || (ismd5ContentConfigured && md5String.length() > 0)
                            || regExStatus) {
                        isContentCheckFailed = Boolean.TRUE.booleanValue();
                    }
                }

                EUMLog.log(mod, "[" + this.monitorid + "][" + this.monitorType + "] : Content Check Failed : " + isContentCheckFailed);

                // store file when there is first attempt failure condition
                boolean isScreenShotNeedToStoreInRecheckDc = (recheckScreenShotDC && availability == UNAVAILABLE);
                // On a recheck poll, files are kept when the page is down, or when it is up but
                // failed a content check. For a home page they are kept on a status change, or
                // when an available page failed a check and storeHtmlResp is on.
                boolean isHTMLNeedToStoreInRecheckDc = (recheckScreenShotDC && availability == AVAILABLE && isContentCheckFailed);
                // store file when there is a failure in content 
                // or
                // store file when there is an wpa status change and screenshot needs to store
                boolean isScreenShotNeedToStoreInHomePageDc = isHomePage && (isWPAStatusChange || ((availability == AVAILABLE) && isContentCheckFailed && storeHtmlResp));
                // Order in the list is image, then HTML, then the JSON stats. getFileToStore1 zips
                // them when there is more than one.
                ArrayList<String> fileNames = new ArrayList<>();
                // Tool-initiated polls never store files, whatever the flags say.
                if (!fromTools && (this.screenshotDC || isScreenShotNeedToStoreInHomePageDc || isScreenShotNeedToStoreInRecheckDc || isHTMLNeedToStoreInRecheckDc)) {
                    if (imgFileCreated) {
                        fileNames.add(imgFilePath);
                    }
                    if (htmlRespFileCreated) {
                        fileNames.add(htmlResponseFilePath);
                    }
                    JSONObject dcStats = new JSONObject();
                    dcStats.put("avail", availability);
                    dcStats.put("timeout", timeout);
                    dcStats.put("url", url);
                    dcStats.put("responseCode", responsecode);
                    dcStats.put("errorCode", errorcode);
                    dcStats.put("rt", response_time);
                    dcStats.put("ct", collectionTime);
                    dcStats.put("contentLength", contentlength);
                    dcStats.put("dnsTime", dnstime);
                    dcStats.put("connectionTime", connectiontime);
                    dcStats.put("firstByteTime", firstbytetime);
                    dcStats.put("lastByteTime", lastbytetime);
                    dcStats.put("responseTime", response_time);
                    if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
                        dcStats.put("availableFailedString", availableFailedString);
                    }
                    if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
                        dcStats.put("unAvailableFailedString", unAvailableFailedString);
                    }
                    if (regExStatus) {
                        dcStats.put("regExStatus", regExStatus);
                        dcStats.put("regExString", regExString);
                    }

                    // parseXMLResponse stores every count as a Long, which is what makes these
                    // casts valid; xmlProps was assigned above on this path.
                    dcStats.put("linkscount", (Long) xmlProps.get("linkscount"));
                    dcStats.put("csscount", (Long) xmlProps.get("csscount"));
                    dcStats.put("imagescount", (Long) xmlProps.get("imagescount"));
                    dcStats.put("scriptcount", (Long) xmlProps.get("scriptcount"));
                    dcStats.put("htmlcount", (Long) xmlProps.get("htmlcount"));
                    dcStats.put("otherscount", (Long) xmlProps.get("otherscount"));
                    dcStats.put("csssize", (Long) xmlProps.get("csssize"));
                    dcStats.put("imagessize", (Long) xmlProps.get("imagessize"));
                    dcStats.put("scriptsize", (Long) xmlProps.get("scriptsize"));
                    dcStats.put("htmlsize", (Long) xmlProps.get("htmlsize"));
                    dcStats.put("otherssize", (Long) xmlProps.get("otherssize"));
                    dcStats.put("totalsize", (Long) xmlProps.get("totalsize"));
                    dcStats.put("startRenderTime", (Long) xmlProps.get("startRenderTime"));
                    dcStats.put("documentCompleteTime", (Long) xmlProps.get("documentCompleteTime"));

                    // jsonStatFilePath was fixed in setProperties as stat_<mid>_<locid>_<ct>.json
                    // in imagesPath, and it is written with the platform default charset.
                    File outFile = new File(jsonStatFilePath);
                    FileWriter out = new FileWriter(outFile);
                    out.write(dcStats.toString());
                    out.close();

                    fileNames.add(jsonStatFilePath);
                }
                // Returns null for an empty list, the file itself for one entry, or a new zip for
                // several; a failed zip also gives null.
                String fileName = getFileToStore1(fileNames);

                if (fileName != null && Util.trim(fileName).length() > 0) {
                    Hashtable dfsProps = storeFileInDFS(fileName, monitorid, apiKey, locationId, remoteAgent, collectionTime, idcLocUrl);
                    // The DFS identifiers are recorded only when both keys are present; a null
                    // table or an empty one leaves isFileStoredInDFS false.
                    if (dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null) {
                        dfsBlockId = (String) dfsProps.get("dfsBlockId");
                        dfsFilePath = (String) dfsProps.get("dfsFilePath");
                        EUMLog.log(mod, monitorid + " : File(" + fileName + ") Stored in DFS(Block=" + dfsBlockId + ", FileName=" + dfsFilePath + ")");
                        isFileStoredInDFS = Boolean.TRUE.booleanValue();
                    }
                    // Removes the stored file, which is the zip when several files were bundled.
                    // storeFileInDFS also deletes it in its own finally block, and the parts of a
                    // zip are removed by the outer finally.
                    Util.deleteFile(fileName, logger);
                }
            }
            // On the single-page path the map is built from the fields set above; on the sequence
            // path it parses the per-step lines instead.
            return getResponseInMap();

        } catch (Exception e) {

            // Unexpected failures still yield a result map built from whatever fields were set
            // before the exception.
            EUMLog.log(mod, "[" + this.monitorid + "] :: Exception = " + Util.getStackTrace(e));
            return getResponseInMap();
        } finally {
            // The working files are deleted on every exit, including the early returns through
            // doRetry and exceptions; deleteFile receives the name even if the file was never
            // created.
            deleteFile(imgFilePath);
            deleteFile(propsFilePath);
            deleteFile(htmlResponseFilePath);
            // Builds the HTML name from monitorid, locationId and collectionTime, the same parts
            // that make up imgName.
            String fileName = imagesPath + File.separator + "hr_" + monitorid + "_" + this.locationId + "_" + collectionTime + ".html";
            deleteFile(fileName);
            deleteFile(xmlResponseFilePath);
            deleteFile(jsonStatFilePath);

            try {
                // A null socket here throws NullPointerException, which the empty catch absorbs,
                // as it does a second close of an already closed socket.
                s.close();
            } catch (Exception e) {
            }
            if (!ackSent && qm.getCurrentJSMonId().longValue() == this.monitorid) {
                EUMLog.log(mod, "[" + this.monitorid + "] :IN FINALLY: RELEASING LOCK");
                ackSent = Boolean.TRUE.booleanValue();
            }
        }
    }

    /**
     * Parses the reply and walks the LINKS children of URLDETAILS. Each ip attribute is expected
     * to read "IPADDRESS_<host>". Each distinct host is resolved once, and "IPADDRESS_<host>" is
     * replaced in the raw text with the first resolved address, or "-" when resolution fails. Any
     * parse error stops the walk and returns the text as replaced so far.
     */
    private String setResolvedIPs(String response) {
        try {
            // getBytes uses the platform default charset, matching how the reply was decoded from
            // the socket.
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
            XMLNode rootnode = x.getRootNode();
            XMLNode detailsNode = rootnode.getChildNode("URLDETAILS");
            Vector<XMLNode> links = new Vector<XMLNode>();
            if (detailsNode != null) {
                links = detailsNode.getChildNodes();
            }
            ArrayList hostnames = new ArrayList();
            for (int i = 0; i < links.size(); i++) {
                XMLNode node = links.get(i);
                if (node.getNodeName().equals("LINKS")) {
                    String ipStr = Util.trim("" + node.getAttribute("ip"));
                    // Takes the text after the marker, e.g. "IPADDRESS_h1" gives "h1". An
                    // attribute without the marker, including a missing one (which becomes
                    // "null"), has no element [1]; the exception ends the whole loop in the outer
                    // catch.
                    String hostname = ipStr.split("IPADDRESS_")[1];
                    if (hostname != null) {
                        hostname = hostname.trim();
                        // The list makes each host resolve and be replaced once even when many
                        // links share it.
                        if (!hostnames.contains(hostname)) {
                            hostnames.add(hostname);
                            String ipAddr = "-";
                            try {
                                // Uses only the first address returned. An unknown host or any
                                // lookup error falls back to "-".
                                ipAddr = (InetAddress.getAllByName(hostname)[0]).getHostAddress();
                            } catch (Exception e) {
                                ipAddr = "-";
                            }

                            if (printlogs) {
                                EUMLog.log(mod, "[" + this.monitorid + "] : setResolvedIPs : HostName(" + hostname + "), IP=" + ipAddr);
                            }
                            // The address is XML-escaped because it is written into an attribute
                            // value of the reply.
                            response = Util.findReplace(response, "IPADDRESS_" + hostname, Util.escapeXML(ipAddr));
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] : setResolvedIPs Excep=" + e + ",excep stack=" + Util.getStackTrace(e));
        }
        if (printlogs) {
            EUMLog.log(mod, "[" + this.monitorid + "] : setResolvedIPs : Response : " + response);
        }
        return response;
    }

    private void checkXULServerStatus(String from) {
    }

    /**
     * Shorthand with "" as the fallback value.
     */
    private String getNodeValue(String mainStr, String node) {
        return getNodeValue(mainStr, node, "");
    }

    /**
     * Finds the text node="..." as a plain substring and returns what lies between the quotes,
     * e.g. getNodeValue(" mid=\"42\"", "mid") gives "42". The first occurrence wins, so a search
     * for ct=" also matches inside dct=". The default is returned only when an exception occurs,
     * such as a null input string or a missing closing quote.
     */
    private String getNodeValue(String mainStr, String node, String defaultVal) {
        String nodeVal = defaultVal;
        try {
            node += "=\"";
            int si = mainStr.indexOf(node);
            int ei = mainStr.indexOf("\"", si + node.length());
            nodeVal = mainStr.substring(si + node.length(), ei);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :getNodeValue excep=" + e);
        }
        return nodeVal;
    }

    /**
     * Linear search of seqRequestDetails for the step whose "mid" (default "1") equals seqId. It
     * returns null for a null seqId or an empty list; when no step matches it returns the last
     * table examined, and a non-numeric mid throws NumberFormatException.
     */
    private Hashtable getSteprequestprops(Long seqId) {
        Hashtable steprequestprops = null;
        if (seqId == null) {
            return steprequestprops;
        } else {
            for (int i = 0; i < seqRequestDetails.size(); i++) {
                steprequestprops = (Hashtable) seqRequestDetails.get(i);
                Long monitorid = Long.parseLong(Util.getProperty(steprequestprops, "mid", "1"));
                if (monitorid != null && monitorid.longValue() == seqId.longValue()) {
                    return steprequestprops;
                }
            }
        }
        return steprequestprops;
    }

    /**
     * Writes htmlresponse with the platform default charset; failures are logged and not rethrown.
     */
    private void writeHtmlResponseToFile(String filePath) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(filePath));
            out.print(htmlresponse);
            out.close();
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :Exception while writing html response to file=" + Util.getStackTrace(e));
        }
    }

    /**
     * Polls once a second for a file that exists and is non-empty. With 2000 ms it checks at 0 s
     * and 1 s, then sleeps once more and returns false without checking again. Below 1000 ms the
     * loop does not run and the final line makes one immediate check. An interrupted sleep returns
     * false.
     */
    private boolean waitForFile(String fileName, long waitTime) {
        File f = new File(fileName);
        EUMLog.log(mod, "[" + this.monitorid + "] :: Waiting for file=" + f.getName());
        int intervel = 1000;
        // Integer division, e.g. 63000/1000 = 63 checks, and 500/1000 = 0 checks inside the loop.
        int counter = (int) (waitTime / intervel);
        for (int i = 1; i <= counter; i++) {
            if (f.exists() && f.length() > 0) {
                EUMLog.log(mod, "[" + this.monitorid + "] : : " + fileName + " (Waiting for file) created.");
                return true;
            }
            try {
                Thread.sleep(intervel);
                if (i == counter) {
                    EUMLog.log(mod, "[" + this.monitorid + "] : : " + fileName + " (Waiting for file) not created.");
                    return false;
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] : : Exception in waiting for file(screenshot)" + fileName);
                return false;
            }
        }
        return (f.exists() && f.length() > 0);
    }

    private void deleteFile(String fileName) {
        Util.deleteFile(fileName, logger);
    }

    /**
     * Helper method to set Properties from the passed in Config
     */
    private void setProperties(Hashtable config) {
        // These first parses run outside the try below, so a malformed wt, mid, uid or limit
        // propagates to the caller. The limits default to 0 when absent.
        this.analyticsDomainsToBeBlocked = Util.getProperty(config, "blockDomains", "");
        this.websiteType = Integer.parseInt(Util.getProperty(config, "wt", "1"));
        this.monitorid = Long.parseLong(Util.getProperty(config, "mid", "0"));
        this.userid = Long.parseLong(Util.getProperty(config, "uid", "0"));
        this.maxLinksAllowed = Long.parseLong(Util.getProperty(config, "maxLinksAllowed", "0"));
        this.maxPageSizeAllowed = Long.parseLong(Util.getProperty(config, "maxPageSizeAllowed", "0"));
        this.isEval = Boolean.parseBoolean(Util.getProperty(config, "isEval", "false"));
        EUMLog.log(mod, "[" + this.monitorid + "] :In XULAgentRequestHandler : setProperties config=" + config.keySet());
        try {
            this.monitorType = Util.getProperty(config, "mt", "SCREENSHOT");
            this.recvdMonitorType = Util.getProperty(config, "rmt", "SCREENSHOT");
            // Type flags come from either "mt" or "rmt", so both keys can set different flags at
            // once. getResponseInMap then gives the sequence builder priority over the home-page
            // one.
            if (this.monitorType.equals("HOMEPAGE") || this.recvdMonitorType.equals("HOMEPAGE")) {
                isHomePage = Boolean.TRUE.booleanValue();
                // currentstatus is read only for home pages; a missing or non-numeric value gives
                // AVAILABLE.
                this.wpa_CurrentStatus = Util.parseInt(Util.getProperty(config, "currentstatus", String.valueOf(AVAILABLE)), AVAILABLE);
            }
            if (this.monitorType.equals("URL-SEQ") || this.recvdMonitorType.equals("URL-SEQ")) {
                isURLSEQ = Boolean.TRUE.booleanValue();
            }
            if (this.monitorType.equals("URL") || this.recvdMonitorType.equals("URL")) {
                isURL = Boolean.TRUE.booleanValue();
            }

            this.remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE))).booleanValue();
            // The upload URL is always https on the host from "postUrl", defaulting to the postUrl
            // field.
            idcLocUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl) + "/app/receivemultipartdata";
            this.collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());
            this.proxyUserName = Util.getProperty(config, "pun", "");
            // The short keys pun/ppswd are tried first, and the long names only when the short
            // value is blank.
            if (this.proxyUserName.trim().equals("")) {
                this.proxyUserName = Util.getProperty(config, "proxyUsername", "");
            }
            this.proxyPassword = Util.getProperty(config, "ppswd", "");
            if (this.proxyPassword.trim().equals("")) {
                this.proxyPassword = Util.getProperty(config, "proxyPassword", "");
            }
            // Either part alone is enough to build the "user:password" pair, e.g. a blank password
            // gives "u:".
            if (this.proxyUserName != null && this.proxyPassword != null && (this.proxyUserName.trim().length() > 0 || this.proxyPassword.trim().length() > 0)) {
                this.proxyEncodedPassword = this.proxyUserName + ":" + this.proxyPassword;
                EUMLog.log(mod, "[" + this.monitorid + "] :: proxyUserName=" + this.proxyUserName);
                this.proxyRequired = true;
            }
            int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
            if (logging == 1) {
                this.printlogs = true;
            }
            // Defaults to "1". It must be set before setImageName and jsonStatFilePath, which both
            // embed it.
            this.locationId = Util.getProperty(config, "locid", "1");

            this.storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE))).booleanValue();
            this.storeScreenshot = Boolean.valueOf(Util.getProperty(config, "storeScreenshot", String.valueOf(Boolean.TRUE))).booleanValue();
            this.screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE))).booleanValue();
            this.recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE))).booleanValue();
            this.apiKey = Util.getProperty(config, "api", "");
            // Needs monitorid, locationId and collectionTime already set. It also normalizes
            // imagesPath, which the stats file path on the next line relies on.
            setImageName();
            jsonStatFilePath = imagesPath + "stat_" + monitorid + "_" + this.locationId + "_" + this.collectionTime + ".json";
            qm = QueueManager.getInstance();

            // Single-page types send a flat token list; the else branch sends sequence steps as
            // XML.
            if (!isURLSEQ) {
                this.url = Util.getProperty(config, "a", "");
                // username  (in case of basic authentication or proxy authentication)
                this.userName = Util.getProperty(config, "un", null);
                this.password = Util.getProperty(config, "ps", null);
                // Web authentication needs both the user name and the password non-blank, unlike
                // the proxy pair.
                if (this.userName != null && this.password != null && this.userName.trim().length() > 0 && this.password.trim().length() > 0) {
                    this.encodedPassword = this.userName + ":" + this.password;
                    EUMLog.log(mod, "[" + this.monitorid + "] :: userName=" + this.userName);
                }
                //request timeout
                this.timeout = Integer.parseInt(Util.getProperty(config, "t", "" + this.timeout));
                // These may be null when the keys are absent; every later use checks for null
                // before trimming.
                this.queryString = Util.getProperty(config, "qs", null);
                // HeaderName and Header value of HTTP Header
                this.headerNames = Util.getProperty(config, "hn", null);
                this.headerValues = Util.getProperty(config, "hv", null);
                this.userAgent = Util.getProperty(config, "ua", null);

                // A present "acc" key is tokenized by getStrings. The check is enabled only if at
                // least one token results, so "acc" set to blanks leaves it off.
                if (config.get("acc") != null) {
                    this.availableMatchString = Util.getProperty(config, "acc", this.availableMatchString);
                    this.availableMatchStrings = getStrings(this.availableMatchString);
                    if (printlogs) {
                        EUMLog.log(mod, "[" + this.monitorid + "] : : Availability StringList from (" + this.availableMatchString + ") is " + this.availableMatchStrings);
                    }
                    if (this.availableMatchStrings.size() > 0) {
                        this.isAvailabilityStringConfigured = Boolean.TRUE.booleanValue();
                    }
                }
                if (config.get("ucc") != null) {
                    this.unAvailableMatchString = Util.getProperty(config, "ucc", this.unAvailableMatchString);
                    unAvailableMatchStrings = getStrings(this.unAvailableMatchString);
                    if (printlogs) {
                        EUMLog.log(mod, "[" + this.monitorid + "] : : UnAvailability StringList from (" + this.unAvailableMatchString + ") is " + this.unAvailableMatchStrings);
                    }
                    if (this.unAvailableMatchStrings.size() > 0) {
                        this.isUnAvailabilityStringConfigured = Boolean.TRUE.booleanValue();
                    }
                }
                // Only the text "true" (any case, per Boolean.valueOf) enables the MD5 check; any
                // other value disables it.
                if (config.get("md") != null) {
                    this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(config, "md", String.valueOf(Boolean.FALSE))).booleanValue();
                }
                this.regExString = Util.getProperty(config, "regex", this.regExString);
                // Any non-blank "regex" enables the regex check, even if the pattern later fails
                // to compile.
                if ((Util.trim(this.regExString).length()) > 0) {
                    this.isRegExConfigured = Boolean.TRUE.booleanValue();
                }
                //case sensitive or not for keywords
                this.caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", "" + this.caseSensitive));

                // Only the value 613 is forwarded to the agent, as PREV_RESP_CODE.
                this.prevResponseCode = Long.parseLong(Util.getProperty(config, "prevRespCode", "0"));

                Object fromToolsObj = config.get("fromTools");
                // Requires the string form to equal "true" exactly, so "TRUE" or "yes" leave
                // fromTools false.
                this.fromTools = ((fromToolsObj != null) && (fromToolsObj.toString().equals("true")));

                this.sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));

                if (this.fromTools) {
                    this.sendHeader = false;
                }

                // Tokens are appended as separator, key, separator, value. URL, FOLDER_PATH,
                // FILE_NAME, MONITORID, COLL_TIME, WAIT_TIME, MAX_LINKS_ALLOWED,
                // MAX_PAGE_SIZE_ALLOWED, WEBSITE_TYPE and ANALTICS_DOMAINS are always present; the
                // others only when set.
                String separator = "_SEPA_";

                reqXML += separator + "URL";
                reqXML += separator + this.url.trim();

                reqXML += separator + "FOLDER_PATH";
                reqXML += separator + this.imagesPath;

                reqXML += separator + "FILE_NAME";
                reqXML += separator + this.imgName;

                if (proxyEncodedPassword != null && proxyEncodedPassword.trim().length() > 0) {
                    reqXML += separator + "PROXY_AUTH";
                    reqXML += separator + this.proxyEncodedPassword.trim();
                }
                if (encodedPassword != null && this.encodedPassword.trim().length() > 0) {
                    reqXML += separator + "WEB_AUTH";
                    reqXML += separator + this.encodedPassword.trim();
                }
                if (this.queryString != null && this.queryString.trim().length() > 0) {
                    reqXML += separator + "QUERY_STRING";
                    reqXML += separator + this.queryString.trim();
                }
                if (this.headerNames != null && this.headerValues != null && this.headerNames.trim().length() > 0 && this.headerValues.trim().length() > 0) {
                    reqXML += separator + "HEADERS";

                    // Header names are sent untrimmed, while header values are trimmed.
                    reqXML += separator + this.headerNames;
                    reqXML += separator + this.headerValues.trim();
                }
                if (userAgent != null && userAgent.trim().length() > 0) {
                    reqXML += separator + "USER_AGENT";
                    reqXML += separator + userAgent.trim();
                }

                if (this.prevResponseCode == 613) {
                    reqXML += separator + "PREV_RESP_CODE";
                    reqXML += separator + this.prevResponseCode;
                }
                reqXML += separator + "MONITORID";
                reqXML += separator + monitorid;

                reqXML += separator + "COLL_TIME";
                reqXML += separator + collectionTime;
                if (this.sendHeader) {
                    reqXML += separator + "SEND_HEADER";
                    reqXML += separator + this.sendHeader;
                }
                // If both home-page and URL flags are set, two MONT_TYPE pairs are sent.
                if (this.isHomePage) {
                    reqXML += separator + "MONT_TYPE";
                    reqXML += separator + "HOMEPAGE";
                }
                if (this.isURL) {
                    reqXML += separator + "MONT_TYPE";
                    reqXML += separator + "URL";
                }
                reqXML += separator + "WAIT_TIME";
                // With socketTimeout 100 the agent is told (100 − 5) × 1000 = 95000 ms, five
                // seconds under the socket read timeout used here.
                reqXML += separator + (socketTimeout - 5) * 1000;

                reqXML += separator + "MAX_LINKS_ALLOWED";
                reqXML += separator + this.maxLinksAllowed;
                reqXML += separator + "MAX_PAGE_SIZE_ALLOWED";
                reqXML += separator + this.maxPageSizeAllowed;

                if (this.isEval) {
                    reqXML += separator + "IS_EVAL";
                    reqXML += separator + this.isEval;
                }

                reqXML += separator + "WEBSITE_TYPE";
                reqXML += separator + this.websiteType;

                reqXML += separator + "ANALTICS_DOMAINS";
                reqXML += separator + this.analyticsDomainsToBeBlocked;

            } else {

                // Builds one <Url .../> element per step, with every free-text attribute
                // XML-escaped. The surrounding <UC> header is built below and placed in front.
                StringBuffer stepsXMLReq = new StringBuffer("");

                // A missing or non-list "sequence" entry throws; the outer catch leaves reqXML
                // empty.
                this.seqRequestDetails = (ArrayList) config.get("sequence");
                int stepsCount = seqRequestDetails.size();
                for (int j = 0; j < stepsCount; j++) {
                    stepsXMLReq.append("<Url");
                    Hashtable configprops = (Hashtable) seqRequestDetails.get(j);
                    // Each step needs a numeric "mid"; the "" default throws
                    // NumberFormatException, ending the build in the outer catch.
                    Long stepUrlId = Long.parseLong(Util.getProperty(configprops, "mid", ""));
                    this.seqURLRequestDetailsMap.put(stepUrlId, configprops);
                    stepsXMLReq.append(" mid=\"" + stepUrlId + "\"");
                    String postData = Util.getProperty(configprops, "PD", "");
                    stepsXMLReq.append(" pd=\"" + Util.escapeXML(postData) + "\"");
                    String formSubmsnMethod = Util.getProperty(configprops, "m", "G");
                    stepsXMLReq.append(" m=\"" + Util.escapeXML(formSubmsnMethod) + "\"");
                    String url = Util.getProperty(configprops, "a", "");
                    stepsXMLReq.append(" a=\"" + Util.escapeXML(url) + "\"");
                    String basicAuthUsername = Util.getProperty(configprops, "un", "");
                    basicAuthUsername = Util.trim(basicAuthUsername);
                    stepsXMLReq.append(" un=\"" + Util.escapeXML(basicAuthUsername) + "\"");
                    String basicAuthPassword = Util.getProperty(configprops, "ps", "");
                    basicAuthPassword = Util.trim(basicAuthPassword);
                    stepsXMLReq.append(" ps=\"" + Util.escapeXML(basicAuthPassword) + "\"");
                    String headernames = Util.getProperty(configprops, "hn", "");  //Header Names
                    headernames = Util.trim(headernames);
                    stepsXMLReq.append(" hn=\"" + Util.escapeXML(headernames) + "\"");
                    String headervalues = Util.getProperty(configprops, "hv", ""); //Header values
                    headervalues = Util.trim(headervalues);
                    stepsXMLReq.append(" hv=\"" + Util.escapeXML(headervalues) + "\"");
                    // Overwritten for every step with a fixed default, so the ua attribute of <UC>
                    // carries the last step's value.
                    this.userAgent = Util.getProperty(configprops, "ua", "Site24x7"); //User agent string
                    //Case  Sensitive                    
                    this.caseSensitive = Integer.parseInt(Util.getProperty(configprops, "keyword_case", "" + this.caseSensitive));
                    stepsXMLReq.append(" keyword_case=\"" + Util.escapeXML("" + this.caseSensitive) + "\"");

                    this.regExString = Util.getProperty(configprops, "regex", this.regExString);
                    stepsXMLReq.append(" regex=\"" + Util.escapeXML(this.regExString) + "\"");

                    //URL SEVERITY
                    int urlSeverity = 0;
                    // Normalized to 0 or 1, e.g. "1" gives 1, while "2" and "abc" both give 0.
                    if (configprops.get("urlSeverity") != null) {
                        urlSeverity = Util.parseInt((String) configprops.get("urlSeverity"), 0);
                        if (urlSeverity != 1) {
                            urlSeverity = 0;
                        }
                    }
                    stepsXMLReq.append(" urlSeverity=\"" + String.valueOf(urlSeverity) + "\"");

                    // Unlike the single-page path, the raw "acc" and "ucc" strings are sent
                    // unsplit and the agent does the matching.
                    if (configprops.get("acc") != null) {
                        this.availableMatchString = Util.getProperty(configprops, "acc", this.availableMatchString);
                        stepsXMLReq.append(" acc=\"" + Util.escapeXML("" + this.availableMatchString) + "\"");
                    }
                    if (configprops.get("ucc") != null) {
                        this.unAvailableMatchString = Util.getProperty(configprops, "ucc", this.unAvailableMatchString);
                        stepsXMLReq.append(" ucc=\"" + Util.escapeXML("" + this.unAvailableMatchString) + "\"");
                    }
                    if (configprops.get("md") != null) {
                        this.ismd5ContentConfigured = Boolean.valueOf(Util.getProperty(configprops, "md", String.valueOf(Boolean.FALSE))).booleanValue();
                        stepsXMLReq.append(" md=\"" + Util.escapeXML(String.valueOf(this.ismd5ContentConfigured)) + "\"");
                    }

                    stepsXMLReq.append("></Url>");
                    // Reset after each step so that a keyword, regex or MD5 setting does not carry
                    // into the next step when its table lacks that key.
                    this.caseSensitive = CASESENSITIVE;
                    this.regExString = "";
                    this.availableMatchString = "";
                    this.unAvailableMatchString = "";
                    this.ismd5ContentConfigured = Boolean.FALSE.booleanValue();
                }
                stepsXMLReq.append(" ct=\"" + collectionTime + "\"");
                stepsXMLReq.append(" locid=\"" + locationId + "\"");

                StringBuilder seqDetails = new StringBuilder();
                // Carries monitor-wide values: ids, collection time, escaped proxy credentials,
                // the folder path (unescaped) and the user agent.
                seqDetails.append("<UC");
                seqDetails.append(" mid=\"").append(String.valueOf(this.monitorid)).append("\"");
                seqDetails.append(" locid=\"").append(this.locationId).append("\"");
                seqDetails.append(" ct=\"").append(this.collectionTime).append("\"");
                seqDetails.append(" pun=\"").append(Util.escapeXML(this.proxyUserName)).append("\"");
                seqDetails.append(" ppswd=\"").append(Util.escapeXML(this.proxyPassword)).append("\"");
                seqDetails.append(" fp=\"").append(this.imagesPath).append("\"");
                seqDetails.append(" ua=\"").append(Util.escapeXML(this.userAgent)).append("\"");
                seqDetails.append(" >");
                // <UC ...> header followed by one <Url .../> element per step
                reqXML += seqDetails.toString();
                // Result is <UC ...> followed by the step elements and the closing </UC>.
                reqXML += stepsXMLReq.toString();
                reqXML += "</UC>";
                String sep = "_SEPA_";
                // The XML_FILE_NAME marker plus separator goes in front, which distinguishes a
                // sequence request from the flat token format.
                reqXML = "XML_FILE_NAME" + sep + reqXML;
            }
        } catch (Exception e) {
            EUMLog.log(mod, this.monitorid + " :XULAgentRequestHandler : setProps Excep=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder if needed and rewrites imagesPath as an absolute path ending in a
     * separator. It then sets imgName to <mid>_<locid>_<ct>, e.g. 12, "3" and "1000" give
     * "12_3_1000".
     */
    private void setImageName() {
        File l_logFile = new File(imagesPath);
        l_logFile.mkdirs();
        imagesPath = new File(imagesPath + File.separator).getAbsolutePath() + File.separator;
        imgName = monitorid + "_" + this.locationId + "_" + collectionTime;
    }

    /**
     * Reads in chunks of up to 1024 characters, decoded with the platform charset. On failure it
     * returns what was read so far, possibly "".
     */
    private String readFileContentToString(String htmlResponseFilePath) {

        // This local shadows the field of the same name, so reading a file changes no state;
        // callers assign the returned text themselves.
        String htmlresponse = "";
        File file = new File(htmlResponseFilePath);
        BufferedInputStream bin = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            InputStreamReader reader = new InputStreamReader(bin);
            char[] contents = new char[1024];
            int bytesRead = 0;
            while ((bytesRead = reader.read(contents)) != -1) {
                htmlresponse += new String(contents, 0, bytesRead);
            }
            if (htmlresponse != null) {
                EUMLog.log(mod, "[" + this.monitorid + "] :: Html Response Length=" + htmlresponse.length());
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :: Exception while reading html response to string=" + Util.getStackTrace(e));
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (Exception ioe) {
                EUMLog.log(mod, "[" + this.monitorid + "] :: Error while closing the stream bin:" + ioe);
            }
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ioe) {
                EUMLog.log(mod, "[" + this.monitorid + "] :: Error while closing the stream fin:" + ioe);
            }
        }
        return htmlresponse;
    }

    /**
     * Reads the root attributes of the agent's XML into fields: availability, responseCode,
     * error_code and reason always, and the timings and counts only when availability is
     * AVAILABLE. Attribute names differ by type. It returns 14 Long values, each -1 unless
     * reported; a null input or a parse error returns all -1.
     */
    private Properties parseXMLResponse(String xmlResponse) {
        long linksCount = -1;
        long cssCount = -1;
        long imageCount = -1;
        long scriptCount = -1;
        long htmlCount = -1;
        long othersCount = -1;
        long cssSize = -1;
        long imageSize = -1;
        long scriptSize = -1;
        long htmlSize = -1;
        long othersSize = -1;
        long totalSize = -1;
        long startRenderTime = -1;
        long documentCompleteTime = -1;
        // Values that fail to parse keep the current field value, because each one is passed as
        // the fallback to Util.parseInt or Util.parseLong.
        if (xmlResponse != null) {
            try {
                XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResponse.getBytes()));
                XMLNode rootnode = x.getRootNode();
                if (rootnode != null) {
                    if (rootnode.getAttribute("availability") != null) {
                        availability = Util.parseInt((String) rootnode.getAttribute("availability"), availability);
                    }
                    if (rootnode.getAttribute("responseCode") != null) {
                        responsecode = Util.parseInt((String) rootnode.getAttribute("responseCode"), responsecode);
                    }
                    if (rootnode.getAttribute("error_code") != null) {
                        // This can set errorcode again after doDataCollection cleared it, so the
                        // agent's own error code reaches the result.
                        errorcode = Util.parseInt((String) rootnode.getAttribute("error_code"), errorcode);
                    }
                    if (rootnode.getAttribute("reason") != null) {
                        reason = Util.trim((String) rootnode.getAttribute("reason"));
                    }
                    // A down result always carries a reason, "-" when the agent gave none; an up
                    // result always has an empty reason.
                    if (availability != AVAILABLE && reason.trim().length() <= 0) {
                        reason = "-";
                    }
                    if (availability == AVAILABLE) {
                        reason = "";
                        // Home pages use short names: rt goes to dnstime, ct to connectiontime,
                        // fbt to firstbytetime, dt to lastbytetime and lt to response_time. Only
                        // this branch reports start-render and document-complete times.
                        if (isHomePage) {
                            if (rootnode.getAttribute("rt") != null) {
                                dnstime = Util.parseLong((String) rootnode.getAttribute("rt"), dnstime);
                            }
                            if (rootnode.getAttribute("ct") != null) {
                                connectiontime = Util.parseLong((String) rootnode.getAttribute("ct"), connectiontime);
                            }
                            if (rootnode.getAttribute("fbt") != null) {
                                firstbytetime = Util.parseLong((String) rootnode.getAttribute("fbt"), firstbytetime);
                            }
                            if (rootnode.getAttribute("dt") != null) {
                                lastbytetime = Util.parseLong((String) rootnode.getAttribute("dt"), lastbytetime);
                            }
                            if (rootnode.getAttribute("lt") != null) {
                                response_time = Util.parseLong((String) rootnode.getAttribute("lt"), response_time);
                            }
                            if (rootnode.getAttribute("srt") != null) {
                                startRenderTime = Util.parseLong((String) rootnode.getAttribute("srt"), startRenderTime);
                            }
                            if (rootnode.getAttribute("dct") != null) {
                                documentCompleteTime = Util.parseLong((String) rootnode.getAttribute("dct"), documentCompleteTime);
                            }
                        } else if (isURL) {
                            // URL monitors use long attribute names and may also report load time,
                            // content length and the request and response headers.
                            if (rootnode.getAttribute("dnstime") != null) {
                                dnstime = Util.parseLong((String) rootnode.getAttribute("dnstime"), dnstime);
                            }
                            if (rootnode.getAttribute("connectiontime") != null) {
                                connectiontime = Util.parseLong((String) rootnode.getAttribute("connectiontime"), connectiontime);
                            }
                            if (rootnode.getAttribute("firstbytetime") != null) {
                                firstbytetime = Util.parseLong((String) rootnode.getAttribute("firstbytetime"), firstbytetime);
                            }
                            if (rootnode.getAttribute("lastbytetime") != null) {
                                lastbytetime = Util.parseLong((String) rootnode.getAttribute("lastbytetime"), lastbytetime);
                            }
                            if (rootnode.getAttribute("responseTime") != null) {
                                response_time = Util.parseLong((String) rootnode.getAttribute("responseTime"), response_time);
                            }
                            if (rootnode.getAttribute("loadtime") != null) {
                                load_time = Util.parseLong((String) rootnode.getAttribute("loadtime"), load_time);
                                // A missing or zero response time falls back to the load time,
                                // e.g. responseTime 0 with loadtime 850 gives 850.
                                if (response_time <= 0 && load_time >= 0) {
                                    response_time = load_time;
                                }
                            }
                            if (rootnode.getAttribute("contentLength") != null) {
                                contentlength = Util.parseLong((String) rootnode.getAttribute("contentLength"), contentlength);
                            }
                            if (rootnode.getAttribute("requestHeaders") != null) {
                                requestHeaders = Util.trim((String) rootnode.getAttribute("requestHeaders"), "");
                            }
                            if (rootnode.getAttribute("responseHeaders") != null) {
                                responseHeaders = Util.trim((String) rootnode.getAttribute("responseHeaders"), "");
                            }
                        }
                        // Without a reported length, the HTML file's size is used; File.length
                        // gives 0 for a missing file.
                        if (contentlength <= 0) {
                            try {
                                contentlength = new File(htmlResponseFilePath).length();
                            } catch (Exception e) {
                                EUMLog.log(mod, "[" + this.monitorid + "] : Exception while Get ContentLength from File(" + htmlResponseFilePath + ") : " + e);
                            }
                        }
                        // The resource counts and sizes are parsed for both types, with -1 for a
                        // missing or bad value.
                        if (rootnode.getAttribute("linkscount") != null) {
                            linksCount = Util.parseLong((String) rootnode.getAttribute("linkscount"), -1);
                        }
                        if (rootnode.getAttribute("csscount") != null) {
                            cssCount = Util.parseLong((String) rootnode.getAttribute("csscount"), -1);
                        }
                        if (rootnode.getAttribute("imagescount") != null) {
                            imageCount = Util.parseLong((String) rootnode.getAttribute("imagescount"), -1);
                        }
                        if (rootnode.getAttribute("scriptcount") != null) {
                            scriptCount = Util.parseLong((String) rootnode.getAttribute("scriptcount"), -1);
                        }
                        if (rootnode.getAttribute("htmlcount") != null) {
                            htmlCount = Util.parseLong((String) rootnode.getAttribute("htmlcount"), -1);
                        }
                        if (rootnode.getAttribute("otherscount") != null) {
                            othersCount = Util.parseLong((String) rootnode.getAttribute("otherscount"), -1);
                        }
                        if (rootnode.getAttribute("csssize") != null) {
                            cssSize = Util.parseLong((String) rootnode.getAttribute("csssize"), -1);
                        }
                        if (rootnode.getAttribute("imagessize") != null) {
                            imageSize = Util.parseLong((String) rootnode.getAttribute("imagessize"), -1);
                        }
                        if (rootnode.getAttribute("scriptsize") != null) {
                            scriptSize = Util.parseLong((String) rootnode.getAttribute("scriptsize"), -1);
                        }
                        if (rootnode.getAttribute("htmlsize") != null) {
                            htmlSize = Util.parseLong((String) rootnode.getAttribute("htmlsize"), -1);
                        }
                        if (rootnode.getAttribute("otherssize") != null) {
                            othersSize = Util.parseLong((String) rootnode.getAttribute("otherssize"), -1);
                        }
                        if (rootnode.getAttribute("totalsize") != null) {
                            totalSize = Util.parseLong((String) rootnode.getAttribute("totalsize"), -1);
                        }
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] : XML Response : " + xmlResponse);
                EUMLog.log(mod, "[" + this.monitorid + "] : ParseXMLResponse : Exception : " + Util.getStackTrace(e));
            }
        }
        // Values are autoboxed to Long, which the (Long) casts in doDataCollection and
        // getURLResponseInMap rely on.
        Properties props = new Properties();
        props.put("linkscount", linksCount);
        props.put("csscount", cssCount);
        props.put("imagescount", imageCount);
        props.put("scriptcount", scriptCount);
        props.put("htmlcount", htmlCount);
        props.put("otherscount", othersCount);
        props.put("csssize", cssSize);
        props.put("imagessize", imageSize);
        props.put("scriptsize", scriptSize);
        props.put("htmlsize", htmlSize);
        props.put("otherssize", othersSize);
        props.put("totalsize", totalSize);
        props.put("startRenderTime", startRenderTime);
        props.put("documentCompleteTime", documentCompleteTime);
        return props;
    }

    /**
     * Maps agent result keys to fields: status "true" gives AVAILABLE and clears retry;
     * statuscode, statustext, conttype and, for non-home pages, errorcode are copied. Content
     * length and all timings are copied only when the result is available. A missing errorcode key
     * makes toString throw, ending the parse before statustext in the catch.
     */
    private void parsePropsFile1(String filePath) {
        FileInputStream fis = null;
        try {
            Properties fileProps = new Properties();
            // Opens the file named by the propsFilePath field.
            File propFile = new File(propsFilePath);
            fis = new FileInputStream(propFile);
            fileProps.load(fis);
            EUMLog.log(mod, "[" + this.monitorid + "] :: recvd props=" + fileProps);
            Object obj = fileProps.get("status");
            if (obj != null && obj.toString().trim().equals("true")) {
                availability = AVAILABLE;
                retry = false;
            } else {
                availability = UNAVAILABLE;
            }

            obj = fileProps.get("statuscode");
            if (obj != null) {
                responsecode = Util.parseInt(obj.toString(), responsecode);
            }

            if (!isHomePage) {
                obj = fileProps.get("errorcode");
                errorcode = Util.parseInt(obj.toString(), errorcode);
            }

            obj = fileProps.get("statustext");
            if (obj != null) {
                this.reason = obj.toString();
            }
            // Same rule as parseXMLResponse: a down result gets "-" when blank, and an up result
            // gets an empty reason.
            if (availability != AVAILABLE && reason.trim().length() <= 0) {
                reason = "-";
            } else if (availability == AVAILABLE) {
                reason = "";
            }

            obj = fileProps.get("conlength");
            if (obj != null && availability == AVAILABLE) {
                this.contentlength = Util.parseLong(obj.toString(), contentlength);
            }
            // A missing or non-positive length falls back to the HTML file's size.
            if (contentlength <= 0) {
                try {
                    contentlength = new File(this.htmlResponseFilePath).length();
                } catch (Exception e) {
                }
            }

            obj = fileProps.get("conttype");
            if (obj != null) {
                this.contenttype = obj.toString();
            }

            obj = fileProps.get("responsetime");
            if (obj != null && availability == AVAILABLE) {
                this.response_time = Util.parseLong(obj.toString(), response_time);
            }
            obj = fileProps.get("loadtime");
            if (obj != null && availability == AVAILABLE) {
                this.load_time = Util.parseLong(obj.toString(), load_time);
                if (response_time <= 0 && load_time >= 0) {
                    response_time = load_time;
                }
            }
            obj = fileProps.get("firstByteTime");
            if (obj != null && availability == AVAILABLE) {
                this.firstbytetime = Util.parseLong(obj.toString(), firstbytetime);
            }
            obj = fileProps.get("lastByteTime");
            if (obj != null && availability == AVAILABLE) {
                this.lastbytetime = Util.parseLong(obj.toString(), lastbytetime);
            }
            obj = fileProps.get("connectionTime");
            if (obj != null && availability == AVAILABLE) {
                this.connectiontime = Util.parseLong(obj.toString(), connectiontime);
            }
            obj = fileProps.get("dnsResolveTime");
            if (obj != null && availability == AVAILABLE) {
                this.dnstime = Util.parseLong(obj.toString(), dnstime);
            }

        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :: screenshot props file Exception=" + Util.getStackTrace(e));
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] :: Exception while closing input stream" + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Picks what to upload: null for an empty list, the only file for one entry, or
     * zip_<mid>_<locid>_<ct>.zip built from all entries. A failed zip returns null, so nothing is
     * uploaded.
     */
    private String getFileToStore1(ArrayList<String> fileNames) {
        String fileName = null;
        int filesCount = fileNames.size();
        EUMLog.log(mod, "[" + this.monitorid + "] : Files for ZIP : count=" + filesCount + ", Names=" + fileNames);
        if (filesCount == 1) {
            fileName = fileNames.get(0);
        } else if (filesCount > 1) { // More than one file present
            String zipFileName = imagesPath + "zip_" + monitorid + "_" + this.locationId + "_" + this.collectionTime + ".zip";
            boolean zipfileStatus = Util.createZipFile(fileNames, zipFileName);
            if (zipfileStatus) {
                fileName = new String(zipFileName);
            } else {
                EUMLog.log(mod, "[" + this.monitorid + "] : Zip File(" + zipFileName + ") Creation failed ");
            }
        } else {
            EUMLog.log(mod, "[" + this.monitorid + "] : No ScreenShot Images Present");
        }
        EUMLog.log(mod, "[" + this.monitorid + "] : File Name To Store  " + fileName);
        return fileName;
    }

    /**
     * Rebuilds a sequence result. Each line of xmlResp other than the declaration and the RESULTS
     * open and close lines is one step's <Url .../> element. The step attributes are read by
     * substring search, per-step files are collected, and content-check results are taken from the
     * agent. It may upload a bundle, then rewraps the steps in a new RESULTS element. Any
     * exception leaves only errorcode and pollstatus in the map.
     */
    private Map getWebAppResponseInMap() {

        Map responsemap = new HashMap();
        try {

            String tmpXmlResp = "";
            // The lines keep the trailing \r from the CRLF joins; getNodeValue is unaffected
            // because it stops at the closing quote.
            String[] tmpUrlRespArray = xmlResp.split("\n");
            int seqStatus = AVAILABLE;
            // Three or fewer lines means no step lines. The whole block is then skipped, so
            // errorcode is not cleared and pollStatus stays "0".
            if (tmpUrlRespArray.length > 3) {

                // The array is sized for exactly three filtered lines, e.g. 5 lines minus the
                // declaration, <RESULTS and </RESULTS> leaves 2 step lines.
                String[] urlRespArray = new String[tmpUrlRespArray.length - 3];
                int j = 0;
                for (int i = 0; i < tmpUrlRespArray.length; i++) {
                    if (!(tmpUrlRespArray[i].contains("</RESULTS>") || tmpUrlRespArray[i].contains("<RESULTS")
                            || tmpUrlRespArray[i].contains("?xml version="))) {
                        urlRespArray[j] = tmpUrlRespArray[i];
                        j++;
                    }
                }
                ArrayList<String> screenShotImageFiles = new ArrayList<>();
                ArrayList<String> htmlResponseFiles = new ArrayList<>();
                ArrayList<String> htmlFailedResponseFiles = new ArrayList<>();
                JSONArray urlStatsArray = new JSONArray();
                for (int r = 0; r < urlRespArray.length; r++) {

                    String urlResp = urlRespArray[r];
                    // availability and mid must be present and numeric; otherwise parseInt or
                    // parseLong throws and the whole builder falls into its catch.
                    int avail = Integer.parseInt(getNodeValue(urlResp, "availability"));
                    long responseCode = Util.parseLong(getNodeValue(urlResp, "responseCode"), 0);
                    long errorCode = Util.parseLong(getNodeValue(urlResp, "error_code"), 0);
                    long stepId = Long.parseLong(getNodeValue(urlResp, "mid"));
                    long contentLength = Util.parseLong(getNodeValue(urlResp, "contentLength"), -1);
                    long responseTime = Util.parseLong(getNodeValue(urlResp, "responseTime"), -1);
                    long dnsTime = Util.parseLong(getNodeValue(urlResp, "dnstime"), -1);
                    long connectionTime = Util.parseLong(getNodeValue(urlResp, "connectiontime"), -1);
                    long firstByteTime = Util.parseLong(getNodeValue(urlResp, "firstbytetime"), -1);
                    long lastByteTime = Util.parseLong(getNodeValue(urlResp, "lastbytetime"), -1);

                    // Per-step files are named by the step id rather than the monitor id, e.g.
                    // ss_77_3_1000.png for step 77.
                    String imgName = imagesPath + "ss_" + stepId + "_" + this.locationId + "_" + collectionTime + ".png";
                    String htmlFileName = imagesPath + "hr_" + stepId + "_" + this.locationId + "_" + collectionTime + ".html";
                    // A wait of 0 makes a single immediate check, because by now the agent has
                    // finished.
                    boolean isImageFileCreated = waitForFile(imgName, 0);
                    if (isImageFileCreated) {
                        EUMLog.log(mod, "[" + this.monitorid + "] : SEQ : DOWN Urlid=" + stepId + ", Image(" + imgName + ") added to List");
                        screenShotImageFiles.add(imgName);
                    }
                    boolean htmlFileCreated = waitForFile(htmlFileName, 0);
                    if (htmlFileCreated) {
                        EUMLog.log(mod, "[" + this.monitorid + "] : SEQ : UP Urlid=" + stepId + ", Image(" + htmlFileName + ") added to List");
                        htmlResponseFiles.add(htmlFileName);
                    }

                    // For available steps the content-check outcome comes from the agent's
                    // attributes (acontentcheck/accStr, ucontentcheck/uccStr, regex_check) rather
                    // than from local checks.
                    if (avail == AVAILABLE) {
                        this.isAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "acontentcheck", String.valueOf(Boolean.FALSE)));
                        this.availableFailedString = getNodeValue(urlResp, "accStr", "");
                        this.isUnAvailabilityStringConfigured = Boolean.parseBoolean(getNodeValue(urlResp, "ucontentcheck", String.valueOf(Boolean.FALSE)));
                        this.unAvailableFailedString = getNodeValue(urlResp, "uccStr", "");
                        this.regExStatus = Boolean.parseBoolean(getNodeValue(urlResp, "regex_check", String.valueOf(Boolean.FALSE)));
                        if ((this.isAvailabilityStringConfigured && availableFailedString.length() > 0)
                                || (this.isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) || this.regExStatus) {
                            EUMLog.log(mod, this.monitorid + " : SEQ Content Check Failed for Step(" + stepId + "), AvailFailedString=" + this.availableFailedString + ", unAvailFailedString=" + this.unAvailableFailedString);
                            if (htmlFileCreated) {
                                htmlFailedResponseFiles.add(htmlFileName);
                            }
                        }
                        // Overwritten on each step, so after the loop it holds the last step's
                        // availability.
                        seqStatus = AVAILABLE;
                    } else {
                        seqStatus = UNAVAILABLE;
                    }

                    // Fills the agent's placeholders: the location id and MD5, with all other
                    // status, IP and header placeholders blanked.
                    urlResp = Util.findReplace(urlResp, "$LOCATION_ID$", Util.escapeXML(locationId));
                    urlResp = Util.findReplace(urlResp, "$MD5_STATUS$", Util.escapeXML(md5String));
                    urlResp = Util.findReplace(urlResp, "$ACCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$ACCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$UCCSTR_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$REGEX_CHECK_STATUS$", "");
                    urlResp = Util.findReplace(urlResp, "$RESOLVED_IP$", "");
                    urlResp = Util.findReplace(urlResp, "$RESPONSE_HEADERS$", "");
                    tmpXmlResp += urlResp + "\n";

                    // step stats stored along with html and screenshot in json format
                    JSONObject urlStats = new JSONObject();
                    urlStats.put("avail", avail);
                    // Step settings come from the table saved in setProperties under the same step
                    // id.
                    urlStats.put("url", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "a", ""));
                    urlStats.put("timeout", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "t", ""));
                    urlStats.put("urlSeverity", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "urlSeverity", ""));
                    urlStats.put("responseCode", responseCode);
                    urlStats.put("errorCode", errorCode);
                    urlStats.put("urlid", stepId);
                    if (this.isAvailabilityStringConfigured && availableFailedString.length() > 0) {
                        urlStats.put("availableFailedString", availableFailedString);
                    }
                    if (this.isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
                        urlStats.put("unAvailableFailedString", unAvailableFailedString);
                    }
                    if (regExStatus) {
                        urlStats.put("regExStatus", regExStatus);
                        urlStats.put("regExString", Util.getProperty(seqURLRequestDetailsMap.get(stepId), "regex", ""));
                    }
                    urlStats.put("contentLength", contentLength);
                    urlStats.put("dnsTime", dnsTime);
                    urlStats.put("connectionTime", connectionTime);
                    urlStats.put("firstByteTime", firstByteTime);
                    urlStats.put("lastByteTime", lastByteTime);
                    urlStats.put("responseTime", responseTime);

                    urlStatsArray.add(urlStats);

                    // clear all content check flags
                    this.isAvailabilityStringConfigured = Boolean.FALSE.booleanValue();
                    // Cleared so that the next step's stats and failure test see only its own
                    // results.
                    this.availableFailedString = "";
                    this.isUnAvailabilityStringConfigured = Boolean.FALSE.booleanValue();
                    this.unAvailableFailedString = "";
                    this.regExStatus = Boolean.FALSE.booleanValue();

                } // end for loop
                EUMLog.log(mod, "[" + this.monitorid + "] : Status=" + seqStatus + ", ScreenShotDC=" + this.screenshotDC + ", ScreenShotSize=" + screenShotImageFiles.size() + ", HTMLSize=" + htmlFailedResponseFiles.size());

                // The bundle holds every screenshot and HTML file found, not only those of failed
                // steps.
                ArrayList<String> zipFileNames = new ArrayList<>();
                zipFileNames.addAll(screenShotImageFiles);
                zipFileNames.addAll(htmlResponseFiles);
                int htmlFailedFilesCount = htmlFailedResponseFiles.size();
                // Store when screenshotDC is on, when the last step is down, or when any available
                // step failed a content check.
                if (this.screenshotDC || seqStatus == UNAVAILABLE || (seqStatus == AVAILABLE && htmlFailedFilesCount > 0)) {
                    JSONObject dcStats = new JSONObject();
                    dcStats.put("avail", seqStatus);
                    dcStats.put("ct", collectionTime);
                    dcStats.put("urlStats", urlStatsArray);

                    File outFile = new File(jsonStatFilePath);
                    FileWriter out = new FileWriter(outFile);
                    out.write(dcStats.toString());
                    out.close();

                    zipFileNames.add(jsonStatFilePath);
                    String fileName = getFileToStore1(zipFileNames);
                    if (fileName != null && Util.trim(fileName).length() > 0) {
                        Hashtable dfsProps = storeFileInDFS(fileName, monitorid, apiKey, locationId, remoteAgent, collectionTime, idcLocUrl);
                        if (dfsProps != null && dfsProps.get("dfsBlockId") != null && dfsProps.get("dfsFilePath") != null) {
                            dfsBlockId = (String) dfsProps.get("dfsBlockId");
                            dfsFilePath = (String) dfsProps.get("dfsFilePath");
                            EUMLog.log(mod, monitorid + " : File(" + fileName + ") Stored in DFS(Block=" + dfsBlockId + ", FileName=" + dfsFilePath + ")");
                            isFileStoredInDFS = Boolean.TRUE.booleanValue();
                        }
                        Util.deleteFile(fileName, logger);
                    }
                }
                // Every collected file and the stats file are deleted, whether or not anything was
                // stored.
                int filesCount = zipFileNames.size();
                for (int i = 0; i < filesCount; i++) {
                    deleteFile(zipFileNames.get(i));
                }

                StringBuilder dfsdetails = null;
                if (isFileStoredInDFS) {
                    if (dfsdetails == null) {
                        dfsdetails = new StringBuilder();
                    }
                    dfsdetails.append(" dfsbid=\"").append(dfsBlockId).append("\"");
                    dfsdetails.append(" dfsfp=\"").append(dfsFilePath).append("\"");
                }

                // A fresh RESULTS wrapper with only mid and locid, so the first "availability"
                // text below is in the first step line.
                StringBuilder xmlResponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<RESULTS");
                xmlResponse.append(" mid=\"").append(monitorid).append("\"");
                xmlResponse.append(" locid=\"").append(locationId).append("\"");
                xmlResponse.append(">\n");
                xmlResponse.append(tmpXmlResp);
                xmlResponse.append("</RESULTS>");
                xmlResp = xmlResponse.toString();

                // The DFS identifiers are inserted as attributes just before the first
                // availability attribute, i.e. on the first step element only.
                if (xmlResp.contains("availability") && dfsdetails != null) {
                    xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
                }

                EUMLog.log(mod, "[" + this.monitorid + "] : WEBAPP : Final XML Resp to be sent=" + xmlResp);
                responsemap.put("xmlResponse", this.xmlResp);

                // Codes below 600 count as a finished poll: errorcode becomes 0 and pollStatus
                // "1".
                if (this.errorcode < 600) {
                    this.errorcode = 0;
                    this.pollStatus = "1";
                }
            } // if
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] : isURLSEQ excep in getResponseInMap=" + e + ", xmlresp=" + xmlResp);
        }

        responsemap.put("errorcode", this.errorcode);
        responsemap.put("pollstatus", this.pollStatus);

        return responsemap;
    }

    /**
     * Fills placeholders in the agent's home-page XML: location, queue sizes, MD5, keyword and
     * regex results. It then inserts the DFS identifiers, and adds curPollPageLoadTime when a load
     * time is available. An empty xmlResp gives a map with only errorcode and pollstatus.
     */
    private Map getHomePageResponseMap() {
        Map responsemap = new HashMap();
        if (xmlResp != null && !xmlResp.trim().equals("")) {
            int wpa_availability = AVAILABLE;
            try {
                XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
                XMLNode rootnode = x.getRootNode();
                if (rootnode != null && rootnode.getAttribute("availability") != null) {
                    // An unparsable reply or a missing attribute counts as AVAILABLE.
                    wpa_availability = Util.parseInt((String) rootnode.getAttribute("availability"), AVAILABLE);
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] : WPA :  Exception while Parsing the XML to get Availability : " + e);
                EUMLog.log(mod, Util.getStackTrace(e));
            }

            boolean isStatusChange = Boolean.FALSE.booleanValue();
            if (wpa_availability != this.wpa_CurrentStatus) {
                isStatusChange = Boolean.TRUE.booleanValue();
            }

            // Placeholders are replaced as plain text anywhere in the XML, so the agent's template
            // must contain them verbatim.
            xmlResp = Util.findReplace(xmlResp, "LOCATION_ID", Util.escapeXML(String.valueOf(this.locationId)));
            xmlResp = Util.findReplace(xmlResp, "RBM_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getRbmQSize()));
            xmlResp = Util.findReplace(xmlResp, "WPA_QUEUE_SIZE", Integer.toString(QueueManager.getInstance().getWPAQSize()));

            // The MD5 is written only when MD5 checking is on and a digest was computed; otherwise
            // the placeholder becomes empty.
            if (this.ismd5ContentConfigured && md5String.length() > 0) {
                //Store MD5 Content(first time or if it is modified)
                xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf(md5String)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "MD5_CONTENT", Util.escapeXML(String.valueOf("")));
            }

            if (this.isAvailabilityStringConfigured && this.availableFailedString.length() > 0) {
                //Store Availability Content(first time or if it is modified)
                xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf(availableFailedString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "ACC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "ACC_STR", Util.escapeXML(String.valueOf("")));
            }

            if (this.isUnAvailabilityStringConfigured && this.unAvailableFailedString.length() > 0) {
                //Store Unavailability Content(first time or if it is modified)
                xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf(this.unAvailableFailedString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "UCC_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "UCC_STR", Util.escapeXML(String.valueOf("")));
            }

            // REGEX_STATUS must be replaced before REGEX, because REGEX is a prefix of
            // REGEX_STATUS and replacing it first would break that placeholder.
            if (this.regExStatus && this.regExString.length() > 0) {
                //Store the regular expression that failed to match
                xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.TRUE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf(this.regExString)));
            } else {
                xmlResp = Util.findReplace(xmlResp, "REGEX_STATUS", Util.escapeXML(String.valueOf(Boolean.FALSE.booleanValue())));
                xmlResp = Util.findReplace(xmlResp, "REGEX", Util.escapeXML(String.valueOf("")));
            }
            StringBuilder dfsdetails = null;
            if (isFileStoredInDFS) {
                if (dfsdetails == null) {
                    dfsdetails = new StringBuilder();
                }
                dfsdetails.append(" dfsbid=\"").append(dfsBlockId).append("\"");
                dfsdetails.append(" dfsfp=\"").append(dfsFilePath).append("\"");
            }
            // The identifiers go before the first "availability" text, or, if the reply has none,
            // before the first "colltime=".
            if (dfsdetails != null && xmlResp.contains("availability")) {
                xmlResp = xmlResp.replaceFirst("availability", dfsdetails.toString() + " availability");
            } else if (dfsdetails != null && xmlResp.contains("colltime=")) {
                xmlResp = xmlResp.replaceFirst("colltime=", dfsdetails.toString() + " colltime=");
            }

            EUMLog.log(mod, "[" + this.monitorid + "] : WPA : Final XML Resp to be sent=" + xmlResp);
            responsemap.put("xmlResponse", this.xmlResp);

            // This call may also set availability to UNAVAILABLE for response codes of 400 and
            // above, after the XML above was already built.
            Long curPollPageLoadTime = curPollPageLoadTime(this.xmlResp);
            if (curPollPageLoadTime != null) {
                responsemap.put("curPollPageLoadTime", curPollPageLoadTime);
            }
        }
        // Outside the if, so it also applies when no XML was received; codes below 600 become 0
        // with pollStatus "1".
        if (this.errorcode < 600) {
            this.errorcode = 0;
            this.pollStatus = "1";
        }

        responsemap.put("errorcode", this.errorcode);
        responsemap.put("pollstatus", this.pollStatus);

        return responsemap;
    }

    /**
     * Sequence results take priority over home-page results, and everything else, including URL
     * monitors, uses the screenshot builder.
     */
    private Map getResponseInMap() {

        if (isURLSEQ) {
            return getWebAppResponseInMap();
        } else if (isHomePage) {
            return getHomePageResponseMap();
        } else {
            return getScreenShotResponseInMap();
        }
    }

    /**
     * Raises availability to AVAILABLE when the rc attribute is between 1 and 399, e.g. 302 gives
     * AVAILABLE. Other codes, a missing rc or a parse error leave availability unchanged, so this
     * never marks a page down.
     */
    private void setHomePageAvailability(String response) {
        Long responseCode = null;
        if (response == null) {
            return;
        }
        try {
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
            XMLNode rootnode = x.getRootNode();
            if (rootnode != null) {
                Object obj = rootnode.getAttribute("rc");
                if (obj != null && obj.toString().trim().length() > 0) {
                    responseCode = Long.parseLong(obj.toString());
                }
                obj = rootnode.getAttribute("lt");
                if (responseCode != null && responseCode < 400 && responseCode != 0) {
                    this.availability = AVAILABLE;
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :setHomePageAvailability Excep=" + e);
        }
        EUMLog.log(mod, "[" + this.monitorid + "] :responseCode=" + responseCode);
    }

    /**
     * Returns the lt attribute as a Long when rc is between 1 and 599 and lt is non-blank, e.g. rc
     * 200 and lt "1534" give 1534. It returns null otherwise or on a parse error. As a side effect
     * rc ≥ 400 sets availability to UNAVAILABLE.
     */
    private Long curPollPageLoadTime(String response) {
        Long responseCode = null;
        Long responseTime = null;
        if (response == null) {
            return null;
        }
        try {
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
            XMLNode rootnode = x.getRootNode();
            if (rootnode != null) {
                Object obj = rootnode.getAttribute("rc");
                if (obj != null && obj.toString().trim().length() > 0) {
                    responseCode = Long.parseLong(obj.toString());
                }
                obj = rootnode.getAttribute("lt");
                if (responseCode != null && responseCode >= 400) {
                    this.availability = UNAVAILABLE;
                }
                if (responseCode != null && responseCode < 600 && responseCode > 0) {
                    if (obj != null && obj.toString().trim().length() > 0) {
                        responseTime = Long.parseLong(obj.toString());
                        return responseTime;
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :curPollPageLoadTime Excep=" + e);
        }
        EUMLog.log(mod, "[" + this.monitorid + "] :responseCode=" + responseCode + " , responseTime=" + responseTime);
        return responseTime;
    }

    /**
     * Builds a flat map of string values from the fields, plus the RESULTS XML. Optional keys
     * appear only when the matching check is configured or a file was stored. An exception returns
     * the map as filled so far.
     */
    private Map getScreenShotResponseInMap() {
        Map response = new HashMap();
        try {
            response.put("availability", String.valueOf(this.availability));
            response.put("reason", Util.trim(this.reason));
            response.put("responsetime", String.valueOf(this.response_time));
            response.put("loadtime", String.valueOf(this.load_time));
            response.put("dnstime", String.valueOf(this.dnstime));
            response.put("connectiontime", String.valueOf(this.connectiontime));
            response.put("firstbytetime", String.valueOf(this.firstbytetime));
            response.put("lastbytetime", String.valueOf(this.lastbytetime));
            response.put("mid", String.valueOf(monitorid));
            response.put("responsecode", String.valueOf(this.responsecode));
            response.put("error_code", String.valueOf(this.errorcode));
            response.put("colltime", String.valueOf(this.collectionTime));
            response.put("headcontentlength", String.valueOf(this.contentlength));

            this.availableFailedString = Util.trim(this.availableFailedString);
            this.unAvailableFailedString = Util.trim(this.unAvailableFailedString);
            this.md5String = Util.trim(this.md5String);

            // The MD5 key is present whenever MD5 checking is configured, even with an empty
            // digest.
            if (this.ismd5ContentConfigured) {
                response.put("md5String", this.md5String);
            }
            if (this.isRegExConfigured) {
                response.put("regExStatus", String.valueOf(this.regExStatus));
                if (this.regExStatus) {
                    response.put("regExString", String.valueOf(this.regExString));
                }
            }
            if (isAvailabilityStringConfigured) {
                response.put("availableFailedString", this.availableFailedString);
            }
            if (isUnAvailabilityStringConfigured) {
                response.put("unAvailableFailedString", this.unAvailableFailedString);
            }

            response.put("locationId", String.valueOf(locationId));

            if (isFileStoredInDFS) {
                response.put("dfsbid", String.valueOf(this.dfsBlockId));
                response.put("dfsfp", String.valueOf(this.dfsFilePath));
            }

            // Builds the XML before the errorcode adjustment below, so the XML carries the
            // original error code while the map's errorcode may become 0.
            getResponseInXml();
            EUMLog.log(mod, "[" + this.monitorid + "] : URL : Final XML Resp to be sent=" + xmlresponse);

            response.put("xmlResponse", this.xmlresponse);
            response.put("UrlXmlresponse", this.urlXmlresponse);

            // Codes below 600 are reported as a finished poll with errorcode 0 and pollStatus "1".
            if (errorcode < 600) {
                errorcode = 0;
                pollStatus = "1";
            }
            response.put("errorcode", this.errorcode);
            response.put("pollstatus", this.pollStatus);

            return response;

        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :: Exception =" + e + ",response=" + response);
            return response;
        }
    }

    /**
     * Splits keyword text into tokens. Spaces separate tokens outside double quotes, quoted text
     * keeps its spaces, and \" yields a literal quote. For example, foo "bar baz" qux gives [foo,
     * bar baz, qux]. Empty or all-blank input gives an empty list.
     */
    private ArrayList<String> getStrings(String availbilitycontent) {
        char[] arr = availbilitycontent.toCharArray();
        // True means outside quotes. An opening quote flushes any pending text as a token, while a
        // closing quote only switches back, so the quoted token is flushed at the next space or at
        // the end.
        boolean opendoublequotes = Boolean.TRUE.booleanValue();
        String temp = "";
        ArrayList<String> list = new ArrayList<>();
        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];
            // A backslash followed by a quote adds the quote to the token and skips both
            // characters, so it neither opens nor closes a quoted part.
            if (c == '\\' && k + 1 < arr.length) {
                char tempchar = arr[k + 1];
                if (tempchar == '\"') {
                    temp += String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            if (c != '\"' && c != ' ') {
                temp += String.valueOf(c);
            }

            if (c == '\"') {
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE.booleanValue();
                    if (!temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }
                } else {
                    opendoublequotes = Boolean.TRUE.booleanValue();
                }
            } else {
                // Outside quotes a space ends the current token. The space is then appended to the
                // new token, which trim removes later; inside quotes it is kept as part of the
                // token.
                if (c == ' ') {
                    if (opendoublequotes) {
                        if ((!temp.trim().equals(""))) {
                            list.add(temp.trim());
                            temp = "";
                        }
                    }
                    temp += String.valueOf(c);
                }
            }

        }
        // Flushes the last token, e.g. "qux" at the end of the example above.
        if ((!temp.trim().equals(""))) {
            list.add(temp.trim());
            temp = "";
        }

        return list;
    }

    /**
     * Stores the single <Url/> element in urlXmlresponse and its RESULTS wrapper in xmlresponse;
     * the result map carries both.
     */
    private void getResponseInXml() {

        urlXmlresponse = getURLResponseInXml();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(">");
        sb.append(urlXmlresponse);
        sb.append("\n</RESULTS>");

        xmlresponse = sb.toString();
    }

    /**
     * Writes one self-closing <Url .../> element from the fields. Keyword text, regex, reason and
     * headers are XML-escaped. The resource counts are added only when xmlProps is set, which it
     * is not on paths that returned before parseXMLResponse.
     */
    private String getURLResponseInXml() {
        StringBuilder sb = new StringBuilder("\n<Url");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        // The attribute is always present; it is empty unless MD5 checking is on and a digest
        // exists.
        if (ismd5ContentConfigured && md5String.length() > 0) {
            sb.append(" md5=\"").append(md5String).append("\"");
        } else {
            sb.append(" md5=\"").append("").append("\"");
        }
        if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }
        if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        } else {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");
        }
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorcode)).append("\"");
        sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
        sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
        sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
        sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");
        sb.append(" REASON=\"").append(Util.escapeXML(this.reason)).append("\"");
        sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
        if (regExStatus && regExString.length() > 0) {
            sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        } else {
            sb.append(" regex=\"").append("").append("\"");
        }
        if (requestHeaders != null && requestHeaders.trim().length() > 0) {
            sb.append(" ").append("requestHeaders").append("=\"").append(Util.escapeXML(requestHeaders)).append("\"");
        }
        if (responseHeaders != null && responseHeaders.trim().length() > 0) {
            sb.append(" ").append("responseHeaders").append("=\"").append(Util.escapeXML(responseHeaders)).append("\"");
        }
        sb.append(" contentLength=\"").append(String.valueOf(contentlength)).append("\"");
        if (isFileStoredInDFS) {
            sb.append(" dfsbid=\"").append(dfsBlockId).append("\"");
            sb.append(" dfsfp=\"").append(dfsFilePath).append("\"");
        }
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        if (xmlProps != null) {
            sb.append(" linkscount=\"").append(String.valueOf((Long) xmlProps.get("linkscount"))).append("\"");
            sb.append(" csscount=\"").append(String.valueOf((Long) xmlProps.get("csscount"))).append("\"");
            sb.append(" imagescount=\"").append(String.valueOf((Long) xmlProps.get("imagescount"))).append("\"");
            sb.append(" scriptcount=\"").append(String.valueOf((Long) xmlProps.get("scriptcount"))).append("\"");
            sb.append(" htmlcount=\"").append(String.valueOf((Long) xmlProps.get("htmlcount"))).append("\"");
            sb.append(" otherscount=\"").append(String.valueOf((Long) xmlProps.get("otherscount"))).append("\"");
            sb.append(" csssize=\"").append(String.valueOf((Long) xmlProps.get("csssize"))).append("\"");
            sb.append(" imagessize=\"").append(String.valueOf((Long) xmlProps.get("imagessize"))).append("\"");
            sb.append(" scriptsize=\"").append(String.valueOf((Long) xmlProps.get("scriptsize"))).append("\"");
            sb.append(" htmlsize=\"").append(String.valueOf((Long) xmlProps.get("htmlsize"))).append("\"");
            sb.append(" otherssize=\"").append(String.valueOf((Long) xmlProps.get("otherssize"))).append("\"");
            sb.append(" totalsize=\"").append(String.valueOf((Long) xmlProps.get("totalsize"))).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

    /**
     * The availability check runs only when at least one "acc" keyword was parsed.
     */
    private void doAvailabilityCheck() {
        matchStrings = new ArrayList<>();
        matchStrings = availableMatchStrings;
        if (isAvailabilityStringConfigured) {
            doResponseCheck(Boolean.TRUE.booleanValue());
        }
    }

    /**
     * equalitycheck true records the first keyword missing from the page; false records the first
     * keyword present. With caseSensitive not 1 both sides are lowercased. For example, keywords
     * [Login, Welcome] on a page containing only "login" give availableFailedString "welcome". It
     * needs an available page and a non-empty list.
     */
    private void doResponseCheck(boolean equalitycheck) {
        int stringcheckCount = matchStrings.size();
        if (htmlresponse != null && availability == AVAILABLE && stringcheckCount > 0) {
            try {
                for (int i = 0; i < stringcheckCount; i++) {
                    String temp = matchStrings.get(i);
                    String resp = htmlresponse;
                    if (this.caseSensitive != 1) {
                        resp = htmlresponse.toLowerCase();
                        temp = temp.toLowerCase();
                    }
                    if (resp.indexOf(temp) == -1) {
                        if (equalitycheck) {
                            availableFailedString = temp;
                            break;
                        }
                    } else if (!equalitycheck) {
                        this.unAvailableFailedString = temp;
                        break;
                    }
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] : : Exception occured While Do Response Check");
            }
        }
    }

    /**
     * The unavailability check runs only when at least one "ucc" keyword was parsed.
     */
    private void doUnAvailabilityCheck() {
        matchStrings = new ArrayList<>();
        matchStrings = unAvailableMatchStrings;
        if (isUnAvailabilityStringConfigured) {
            doResponseCheck(Boolean.FALSE.booleanValue());
        }
    }

    /**
     * Searches the raw page for any match of the pattern; the keyword case setting does not apply
     * here. No match sets regExStatus true, and an invalid pattern is logged with regExStatus
     * false.
     */
    private void doRegExCheck() {
        if (htmlresponse != null && isRegExConfigured && availability == AVAILABLE) {
            try {
                Pattern p = Pattern.compile(this.regExString);
                Matcher m = p.matcher(htmlresponse);
                if (m.find() == Boolean.TRUE.booleanValue()) {
                    this.regExStatus = Boolean.FALSE.booleanValue();
                } else {
                    EUMLog.log(mod, "[" + this.monitorid + "] : : The given regular Expression - \"" + this.regExString + "\" doesnt Match");
                    this.regExStatus = Boolean.TRUE.booleanValue();
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + this.monitorid + "] : : Exception occured While matching regular Expression - \"" + this.regExString);
                this.regExStatus = Boolean.FALSE.booleanValue();
            }
        }
    }

    /**
     * Recomputed only for an available page with MD5 checking on; an empty digest from
     * Util.getMD5String keeps the previous value.
     */
    private void updateMD5String() {
        if (htmlresponse != null && ismd5ContentConfigured && availability == AVAILABLE) {
            String tempMD5Str = Util.getMD5String(htmlresponse);
            if (!tempMD5Str.isEmpty()) {
                this.md5String = tempMD5Str;
            }
        }
    }

    /**
     * Hands the config back to the queue manager. A home page is requeued with mt SCREENSHOT and
     * rmt HOMEPAGE, which changes the shared config table. Only an exception whose message is
     * exactly DC_QUEUE_FULL sets an error code; other failures are only swallowed.
     */
    private Map addToQueue() {
        if (isHomePage) {
            config.put("mt", "SCREENSHOT");
            config.put("rmt", "HOMEPAGE");
        }
        try {
            qm.processRequest(config, true);
        } catch (Exception e) {
            if (e.getMessage().equals("DC_QUEUE_FULL")) {
                EUMLog.log(mod, "[" + this.monitorid + "] : Exception while processing Request " + Util.getStackTrace(e));
                errorcode = Constants.DC_QUEUE_FULL;
            }
        }
        return getResponseInMap();
    }

    /**
     * Every path ends in getResponseInMap. Tool polls and polls with retry already off return at
     * once; otherwise retry is cleared first, so a later doRetry in the same poll returns without
     * further action.
     */
    private Map doRetry() {
        EUMLog.log(mod, "[" + this.monitorid + "] : XULAgentRequestHandler : reached to RETRY BLOCK doRetry() errocode=" + this.errorcode
                + " , retry=" + retry + " , fromTools=" + fromTools);

        try {
            if (fromTools) {
                return getResponseInMap();
            }
            if (!retry) {
                EUMLog.log(mod, "[" + this.monitorid + "] : :  : RETRY=" + retry + " , NO RETRY.AS IT RETRY HAS BEEN DONE ALREADY.");
                return getResponseInMap();
            }

            retry = Boolean.FALSE.booleanValue();
            if (errorcode == Constants.DC_EOF_ERR) {
                EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler : Server was killed/crashed errorcode=DC_EOF_ERR=" + errorcode);
            } else if (errorcode == Constants.DC_CONNECTION_REFUSED) {
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + this.monitorid + "] :XULAgentRequestHandler : doRetry() Exception = " + e);
        }
        return getResponseInMap();
    }

    /**
     * Uploads one file and returns a table with dfsBlockId and dfsFilePath when the store
     * succeeds. It returns an empty table for a missing or empty file, a userid of 0 or less, or
     * an unusable reply, and null when the server reports failed. Its finally deletes the file and
     * shuts down the connection on every path.
     */
    private Hashtable storeFileInDFS(String filePath, Long monitorid, String apiKey, String locationId, boolean isRemoteAgent, String collectionTime, String idcLocUrl) {
        EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :Going to storeFileInDFS monitorid=" + monitorid + "locationId=" + locationId + " , filePath=" + filePath);
        Hashtable dfsDets = new Hashtable();
        File f = null;
        HttpClientInterface con = null;
        try {
            f = new File(filePath);
            if (!f.exists() || f.length() <= 0) {
                return dfsDets;
            }
            EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :,File Dets-->absPath=" + f.getAbsolutePath() + ", name=" + f.getName()
                    + " , path="
                    + f.getPath() + " , LEN=" + f.length() + " , ToStr=" + f.toString() + ", exists=" + f.exists() + ", parentFile=" + f.getParentFile()
                    + ",absFile=" + f.getAbsoluteFile() + " , URI=" + f.toURI() + " , URL=" + f.toURL());
            if (this.userid <= 0) {
                return dfsDets;
            }

            // A local agent stores the file directly through Util.storeFileInDFS and maps its
            // blockID and filePath keys to the names callers expect.
            if (!isRemoteAgent) { //Call only when its a client agent
                String fp = "screenshots";
                if (f.getName().endsWith(".html")) {
                    fp = "htmlresponse";
                }
                String dfPath = monitorid + File.separator + fp + File.separator;
                Hashtable<String, String> dfsresp = Util.storeFileInDFS(String.valueOf(userid), f);
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : DFS STORE RESP=" + dfsresp);
                if (dfsresp != null) {
                    Object obj = null;
                    obj = dfsresp.get("blockID");
                    if (obj != null) {
                        dfsDets.put("dfsBlockId", obj.toString());
                    }
                    obj = dfsresp.get("filePath");
                    if (obj != null) {
                        dfsDets.put("dfsFilePath", obj.toString());
                    }
                }

            } else {

                // A remote agent posts a multipart form with five fields identifying the key,
                // user, monitor, location and collection time.
                NVPair[] formelements = new NVPair[5];
                formelements[0] = new NVPair("APIKEY", apiKey);
                formelements[1] = new NVPair("USERID", String.valueOf(userid));
                formelements[2] = new NVPair("MONITORID", "" + monitorid);
                formelements[3] = new NVPair("LOCATIONID", "" + locationId);
                formelements[4] = new NVPair("COLL_TIME", "" + collectionTime);

                // The part name follows the extension: .png gives IMG_FILE, .zip gives ZIP_FILE,
                // and anything else, including .html and .json, gives HTML_RESP_FILE.
                String multipartFileName = "HTML_RESP_FILE";
                if (f.getName().endsWith(".png")) {
                    multipartFileName = "IMG_FILE";
                } else if (f.getName().endsWith(".zip")) {
                    multipartFileName = "ZIP_FILE";
                }
                MultipartNVPair[] multipart = new MultipartNVPair[1];
                multipart[0] = new MultipartNVPair(multipartFileName, f);

                //Get MULTIPART POST method for sending file
                con = new HttpConnection5(idcLocUrl);
                con.setSOTimeOut(120);
                con.setTimeout(30000L);
                con.setContext("default");
                NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
                NVPair[] headers = {nocacheNVpair};
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : just before posting -->LocUrl=" + idcLocUrl + ", formelements="
                        + formelements + ",headers=" + headers);
                Response rsp = null;
                rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);
                if (rsp == null) {
                    return dfsDets;
                }
                byte[] wbresponse = rsp.getData();
                if (wbresponse == null) {
                    return dfsDets;
                }
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : RECVD=" + wbresponse + ",STR=" + rsp.toString());
                String xmlResp = new String(wbresponse);
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : STRNG RESP from ReceiveMultiPartServlet =" + xmlResp);
                if (xmlResp == null) {
                    return dfsDets;
                }
                // The reply must start with an XML declaration. It is decoded with the platform
                // default charset, and anything else returns the empty table.
                if (!xmlResp.startsWith("<?xml")) {
                    EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : <?xml tag is not present in reponse=" + xmlResp + "\n. So Returned Back in getDFSDetails");
                    return dfsDets;
                }

                XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
                XMLNode rootnode = x.getRootNode();

                // A failed attribute on the root returns null, which callers treat the same as no
                // result.
                if (rootnode.getAttribute("failed") != null) {
                    Object reason = rootnode.getAttribute("failed_reason");
                    if (reason != null) {
                        EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :File saving Failed. Reason=" + reason);
                    }
                    return null;
                }

                String montId = "" + rootnode.getAttribute("mid");
                String dfsFilePath = "" + rootnode.getAttribute("dfsfp");
                String dfsBlockId = "" + rootnode.getAttribute("dfsbid");
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler : dddddddddfsFilePath=" + dfsFilePath + ", dfsBlockId=" + dfsBlockId);

                //Set Hashtable
                dfsDets.put("dfsBlockId", dfsBlockId);
                dfsDets.put("dfsFilePath", dfsFilePath);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :Exception while storeHtmlResponseInDFS=" + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } finally {
            try {
                // The file is deleted only when EUMSecurityUtil.isValidFilePath accepts its
                // absolute path. This runs on every path, including the early returns above.
                if (f != null && EUMSecurityUtil.isValidFilePath(f.getAbsolutePath())) {
                    f.delete();
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :Exception while deleting file=" + Util.getStackTrace(e));
            }
            try {
                if (con != null) {
                    // Shuts down the "default" context set on the connection before the post; con
                    // stays null on the local-agent path, so this is skipped there.
                    con.shutdown("default");
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "] :XULAgentRequestHandler :Exception while Closing Connection. Exp=" + Util.getStackTrace(e));
            }
        }
        return dfsDets;
    }
}
