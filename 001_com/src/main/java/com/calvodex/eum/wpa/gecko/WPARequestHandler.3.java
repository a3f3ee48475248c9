package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import net.sf.json.JSONObject;
import org.openqa.selenium.WebDriver;

public class WPARequestHandler {

    private static String mod = "HOMEPAGE";
    String monitorid = "";
    String locationId = null;
    String url = "";
    private boolean printlogs = Boolean.FALSE;
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String userName = null;
    private int timeout = 30;
    private boolean generateHar = false;
    private boolean useNewFFInstance = false;
    private String regExString = "";
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isContentCheckFailed = Boolean.FALSE;
    String collectionTime = "" + System.currentTimeMillis();
    String imgName = "";
    private int availability = 0;
    private int errorcode = 0;
    private int responsecode = 0;
    private long contentlength = -1L;
    private long response_time = -1L;
    private long dnstime = -1L;
    private long connectiontime = -1L;
    private long firstbytetime = -1L;
    private long lastbytetime = -1L;
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private boolean regExStatus = Boolean.FALSE;
    private String imgFilePath = "";
    private String jsonStatFilePath = "";
    private String propsFilePath = "";
    private String htmlResponseFilePath = "";
    private String xmlResponseFilePath = "";
    Properties xmlProps = null;
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator
            + "screenshotImages" + File.separator;
    String idcLocUrl = "https://upload.example/app/receivemultipartdata";
    boolean retry = Boolean.TRUE;
    boolean screenshotSuccess = Boolean.FALSE;
    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean screenshotDC = Boolean.FALSE;
    private boolean recheckScreenShotDC = Boolean.FALSE;
    private String monitorType = "SCREENSHOT";
    private int wpa_CurrentStatus = 1;
    String xmlResp = "";
    private boolean isHomePage = Boolean.FALSE;
    private boolean isURLSEQ = Boolean.FALSE;
    private boolean isURL = Boolean.FALSE;
    private int socketTimeout = 100;
    private boolean fromTools = Boolean.FALSE;
    String reqXML = "";
    boolean isIpV6 = Boolean.FALSE;
    private InetAddress[] allResolvedIps;
    public String browserFolderName = "firefoxv63";
    public String bv = "63.0.247";
    public int browserVersion = 65;

    /**
     * Runs one collection: takes a pooled browser or sets up a new one, normalises or builds the
     * XML result, waits for the result files, and writes a JSON stats file for upload when needed.
     * Returns the response map, with upload details added when a file was stored.
     */
    private Map doDataCollection() {

        try {
            errorcode = 0;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA serverDir=" +
                    System.getProperty("eum.home") + ", \n" + "[" + monitorid + "] : WPA userdir=" + System.getProperty("user.dir") + ", \n" + "[" + monitorid + "] : WPAserHome=" + System.getProperty("eum.home"));

            long startTime = System.currentTimeMillis();
            long endTime, waitTime;
            try {
                if (printlogs) {
                    try {
                        // Masks the proxy user name and the user name as *** in the logged script;
                        // Pattern.quote keeps regex characters in those names literal. userName
                        // starts as null, so this step sits in its own empty catch: a logging
                        // failure must never stop the collection.
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + new Date(System.currentTimeMillis()).toString() + " : Executing screesnhot script-->" + reqXML.replaceAll(Pattern.quote(proxyUserName) + "|" + Pattern.quote(userName), "***"));
                    } catch (Exception ex) {
                    }
                }
                // A non-empty handle means a pooled browser was reserved; null or empty means a
                // new browser is set up.
                String handle = browserDecider();
                if (handle != null && !handle.isEmpty()) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : browserDecider returned use:" + handle);
                    WebDriver webDriver = CustomDriver.getWebDriver(handle);
                    if (webDriver != null) {
                        useBrowser(webDriver, handle);
                    } else {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : webDriver is null for handle:" + handle);
                    }
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : browserDecider returned setup(must be null)");
                    setupBrowser();
                }

                if (xmlResp != null & !xmlResp.isEmpty()) {

                    // Drops any text before the XML declaration, e.g. "junk<?xml ...>" becomes
                    // "<?xml ...>"; a reply with no declaration, such as "<RESULTS/>", gets one
                    // prepended.
                    if (!xmlResp.startsWith("<?xml")) {// drop any text before the XML declaration, or add one if missing
                        int index = xmlResp.indexOf("<?xml");
                        if (index != -1) {
                            xmlResp = xmlResp.substring(index);
                        } else {
                            xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" + xmlResp;
                        }
                    }

                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Returned XML Resp with resolved IPS");
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Emtered else part " + xmlResp);
                    String ipToReturnInXML;
                    try {
                        URL loadedUrl = new URL(url);

                        // Only the first resolved address is reported. Any failure here (bad URL,
                        // no resolution) gives "unable to resolve" and does not abort the
                        // collection.
                        allResolvedIps = GenericUtils.resolveHost(loadedUrl.getHost());
                        ipToReturnInXML = allResolvedIps[0].getHostAddress();
                    } catch (Exception e) {
                        ipToReturnInXML = "unable to resolve";

                    }
                    // Result built here when the browser returned nothing; it carries pollstatus 1
                    // and the current errorcode and availability.
                    xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n<RESULTS mid=\"" + monitorid + "\" mt=\"" + monitorType + "\" locid=\"" + locationId + "\" pollstatus=\"1\" error_code=\"" + errorcode + "\" resolvedip=\"" + ipToReturnInXML + "\" availability=\"" + availability + "\"" + ">\r\n" + "</RESULTS>";
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Constructing data from java " + xmlResp);
                }

            } catch (Exception e) {
                // 5101 is none of the retry codes below, so after a browser-step exception the
                // flow still goes on to wait for the result files.
                errorcode = 5101;
                setMaxClientCount(e.getMessage());
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in responseValidation in doDataCollection =" + Util.getStackTrace(e));
                RealBrowserUtil.sendErrorReport("[DC_Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in responseValidation-doDataCollection, "
                        + "Occured for monitor: " + monitorid + " Location id: " + locationId + "\n\n" + Util.getStackTrace(e), "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example");

            }

            // 5304 and 5309 retry at once. 5302 and 5108 clear retry, so a missing screenshot
            // further down does not trigger doRetry.
            if (errorcode != 0) {
                if (errorcode == 5304) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_EOF_ERR(5304)-->XUL SERVER CRASHED");
                    return doRetry();
                } else if (errorcode == 5309) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA error code=Constants.DC_CONNECTION_REFUSED=");
                    retry = Boolean.TRUE;
                    return doRetry();
                } else if (errorcode == 5302) {
                    retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_INTERUPTEDIO_ERR=5302");
                } else if (errorcode == 5108) {
                    retry = Boolean.FALSE;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Constants.DC_LOCATION_DOWN=5108");
                }

            }
            // Names derive from imgName, e.g. "a" gives ss_a.png, a.prop, hr_a.html and a.xml
            // under imagesPath.
            imgFilePath = imagesPath + "ss_" + imgName + ".png";

            propsFilePath = imagesPath + imgName + ".prop";
            htmlResponseFilePath = imagesPath + "hr_" + imgName + ".html";
            xmlResponseFilePath = imagesPath + imgName + ".xml";

            boolean xmlFileCreated = false;

            endTime = System.currentTimeMillis();
            // Remaining socketTimeout seconds in ms, e.g. 100 s with 12,500 ms elapsed gives (100
            // - 12) * 1000 = 88000, since integer division drops the 500 ms. This value is only
            // logged; the wait is reset to 2000 ms next.
            waitTime = (socketTimeout - (endTime - startTime) / 1000) * 1000;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : waitTime=" + waitTime + " , endTime - startTime=" + (endTime - startTime));

            waitTime = 2000;
            if (isHomePage || isURLSEQ || isURL) {

                // A reply of two characters or fewer after trimming counts as no reply, and the
                // XML file written by the browser is awaited instead. If it never appears, non-URL
                // monitors retry, while URL monitors go on with an empty xmlResp.
                if (xmlResp.trim().length() <= 2) {

                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : XML RESP NOTTT RECVD =" + xmlResp + "\n, so waiting for xml file creation." + "WaitTime=" + waitTime);
                    xmlFileCreated = waitForFile(xmlResponseFilePath, waitTime);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xmlResponseFile Created(AFTER WAITING)=" + xmlFileCreated);
                    waitTime = 2000;
                    xmlResp = "";
                    if (xmlFileCreated) {
                        errorcode = 0;
                        retry = false;
                        xmlResp = readFileContentToString(xmlResponseFilePath);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA XML RESP RECVD(AFETR WAITING)");
                    } else if (!isURL) {
                        return doRetry();
                    }
                } else {
                    errorcode = 0;
                    retry = false;
                }

            }

            // URL sequence monitors skip the screenshot, HTML and upload handling and return the
            // plain response map.
            if (!isURLSEQ) {
                boolean imgFileCreated = Boolean.FALSE;
                imgFileCreated = waitForFile(imgFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  imgFileCreated=" + imgFileCreated);
                // A missing screenshot is reported as 5302 only when no earlier error is set; an
                // earlier error code is kept.
                if (errorcode == 0 && !imgFileCreated) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Some problem in accepting requests.");
                    errorcode = 5302;
                }
                waitTime = 2000;
                if (imgFileCreated) {
                    screenshotSuccess = Boolean.TRUE;
                    errorcode = 0;
                    retry = false;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA : retry=" + retry);
                    // retry starts true, so this retries unless an earlier step cleared it (5302,
                    // 5108 or a received XML reply).
                    if (retry) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA :  " + monitorType + " :  WPARequestHandler  : FAILED SO DOING RECHECK");
                        return doRetry();
                    }
                }

                boolean htmlRespFileCreated = waitForFile(htmlResponseFilePath, waitTime);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA htmlRespFileCreated=" + htmlRespFileCreated);

                boolean isWPAStatusChange = Boolean.FALSE;

                xmlProps = parseXMLResponse(xmlResp);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :WPA xmlProps=" + xmlProps);
                if (isHomePage) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA isHomePage=" + isHomePage);
                    setHomePageAvailability(xmlResp);
                    if (availability != wpa_CurrentStatus) {
                        isWPAStatusChange = Boolean.TRUE;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : is WPA Status Change : " + isWPAStatusChange);
                }
                // Files are stored on a recheck only when the page is down, or when it is up but
                // the content check failed.
                boolean isScreenShotNeedToStoreInRecheckDc = (recheckScreenShotDC && availability == 0);
                boolean isHTMLNeedToStoreInRecheckDc = (recheckScreenShotDC && (availability == 1) && isContentCheckFailed);
                // && binds tighter than ||, so this reads isHomePage && (status change ||
                // (available && content check failed && storeHtmlResp)).
                boolean isScreenShotNeedToStoreInHomePageDc = (isHomePage && (isWPAStatusChange || (availability == 1) && isContentCheckFailed && storeHtmlResp));

                ArrayList<String> fileNames = new ArrayList<String>();
                String fileName = "";
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA before saving ss screenshotDC : " + screenshotDC + " fromtools : " + fromTools);
                // Requests from tools never store files, whatever the other flags say.
                if (!fromTools && (screenshotDC || isScreenShotNeedToStoreInHomePageDc || isScreenShotNeedToStoreInRecheckDc || isHTMLNeedToStoreInRecheckDc)) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA if entering imgFileCreated : " + imgFileCreated);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA if entering htmlRespFileCreated : " + htmlRespFileCreated);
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

                    // Resource counts, sizes and render timings are read from the parsed XML as
                    // Long values.
                    dcStats.put("linkscount", ((Long) xmlProps.get("linkscount")));
                    dcStats.put("csscount", ((Long) xmlProps.get("csscount")));
                    dcStats.put("imagescount", ((Long) xmlProps.get("imagescount")));
                    dcStats.put("scriptcount", ((Long) xmlProps.get("scriptcount")));
                    dcStats.put("htmlcount", ((Long) xmlProps.get("htmlcount")));
                    dcStats.put("otherscount", ((Long) xmlProps.get("otherscount")));

                    dcStats.put("csssize", ((Long) xmlProps.get("csssize")));
                    dcStats.put("imagessize", ((Long) xmlProps.get("imagessize")));
                    dcStats.put("scriptsize", ((Long) xmlProps.get("scriptsize")));
                    dcStats.put("htmlsize", ((Long) xmlProps.get("htmlsize")));
                    dcStats.put("otherssize", ((Long) xmlProps.get("otherssize")));
                    dcStats.put("totalsize", ((Long) xmlProps.get("totalsize")));
                    dcStats.put("startRenderTime", ((Long) xmlProps.get("startRenderTime")));
                    dcStats.put("documentCompleteTime", ((Long) xmlProps.get("documentCompleteTime")));

                    // The stats file is written only when its path passes validation; otherwise
                    // fileName stays empty and the plain map is returned.
                    if (EUMSecurityUtil.isValidFilePath(jsonStatFilePath)) {
                        File outFile = new File(jsonStatFilePath);
                        FileWriter out = new FileWriter(outFile);
                        out.write(dcStats.toString());
                        out.close();
                        fileNames.add(jsonStatFilePath);
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA fileNames.size " + fileNames.size());
                        fileName = getFileToStore(fileNames);
                    }

                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA fileName " + fileName);

                // Upload details are added only when a file to store was produced.
                if (fileName != null && !fileName.isEmpty() && Util.trim(fileName).length() > 0) {
                    Map responseInMap = getResponseInMap();
                    responseInMap.put("filename", fileName);
                    responseInMap.put("idcLocUrl", idcLocUrl);
                    responseInMap.put("collectionTime", collectionTime);
                    return responseInMap;
                }
            }

            return getResponseInMap();

        } catch (Exception e1) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Exception in doDataCollection = " + Util.getStackTrace(e1));
            RealBrowserUtil.sendErrorReport("[Exception Occured - " + locationId + " ] WPA Error Notification " + monitorid, "Exception in doDataCollection, Occured for monitor: " + monitorid + " Location id: " + locationId + "\n\n" + Util.getStackTrace(e1), "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example");
            return getResponseInMap();
        } finally {
            // Runs on every exit, including the doRetry returns and the exception path, so this
            // attempt's screenshot, props, HTML and XML files are removed.
            deleteFile(imgFilePath);
            deleteFile(propsFilePath);
            deleteFile(htmlResponseFilePath);
            String fileName = imagesPath + File.separator + "hr_" + monitorid + "_" + locationId + "_" + collectionTime + ".html";
            deleteFile(fileName);

            deleteFile(xmlResponseFilePath);
        }

    }

    /**
     * Returns the handle of a reserved pooled browser, or null when the caller must set up a new
     * one.
     */
    private String browserDecider() {
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA Condition check here, isIpV6 : " + isIpV6 + " , monitorType : " + monitorType);
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : going to retrun null : ");
        // these cases always need a freshly set up browser
        if (isIpV6 || useNewFFInstance || generateHar || monitorType.equals("SCREENSHOT")
                || monitorType.equals("URL")
                || (monitorType.equals("HOMEPAGE")
                && proxyUserName != null && !proxyUserName.isEmpty()
                && proxyPassword != null && !proxyPassword.isEmpty())) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA condition called for setupBrowser, returning null");

            return null;
        }

        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA condition called for useBrowser, will check for any free instances");
        // Free-instance lookup keyed by monitor id and by browser version and folder.
        String freeBrowser = CustomDriver.instanceManager("GET", null, String.valueOf(monitorid), browserVersion, browserFolderName,bv);

        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :free browser returned is " + freeBrowser);
        if (freeBrowser != null && !freeBrowser.isEmpty()) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Passed not empty hash check, so returning " + freeBrowser);
            // A pooled handle whose driver is gone yields null, so the caller sets up a new
            // browser.
            WebDriver webDriver = CustomDriver.getWebDriver(freeBrowser);
            if (webDriver != null) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :setting driver " + freeBrowser + " as busy!");
                return freeBrowser;

            } else {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :freeBrowser is available " + freeBrowser + " but driver is null");
                return null;
            }
        }

        return null;

    }
}
