package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import org.openqa.selenium.WebDriver;

/**
 * Handles WPA data collection: launching the Docker-based browser run, reading
 * back the result properties and XML, and checking error codes.
 */
public class WPARequestHandler {

    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private String wpa_file = SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "har_wpa.xpi";
    public boolean isMaxClientErrorChecked = false;
    public boolean isUnableTobindPort = false;
    public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    public static int firefoxInstanceErrorCount = 0;
    public static long wpaProfileCreationTime = 0;
    public static long avgWPAProfileCreationTime = 0;

    private Logger logger = Logger.getLogger("HOMEPAGE");
    private static String mod = "HOMEPAGE";
    public static final int AVAILABLE = 1;
    public static final int UNAVAILABLE = 0;
    public static final int TROUBLE = 2;
    public static final int CASESENSITIVE = -1;
    String monitorid = "";
    String apiKey = "";
    String locationId = null;
    String url = "";
    private boolean printlogs = Boolean.FALSE;
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String proxyEncodedPassword = null;
    private String userName = null;
    private String password = null;
    private String encodedPassword = null;
    private String queryString = "";
    private String headerNames = "";
    private String headerValues = "";
    private String userAgent = "";
    private int timeout = 30;
    private boolean ssTaken = false;
    private boolean htmlStored = false;  // Option to Store HTML response.
    private boolean generateHar = false;
    private boolean useNewFFInstance = false;
    private boolean isProbe = false;
    private String availableMatchString = "";
    private ArrayList<String> availableMatchStrings = new ArrayList<>();
    private String unAvailableMatchString = "";
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<>();
    private ArrayList<String> matchStrings = new ArrayList<>();
    private int caseSensitive = WPARequestHandler.CASESENSITIVE;
    private String regExString = "";
    private boolean isRegExConfigured = Boolean.FALSE;
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isContentCheckFailed = Boolean.FALSE;
    private boolean resetDone = false;
    String collectionTime = "" + System.currentTimeMillis();
    String scriptName = "generateScreenShot.sh";
    boolean remoteAgent = false;
    private static String block_domains = "";
    String imgName = "";
    private int availability = 0;
    private int respCodePoller = 201;
    private boolean availabiltyPoller = true;
    private int ecode = 0;
    private int errorcode = 0;
    private int responsecode = 0;
    private String reason = "";
    private long contentlength = -1;
    private long response_time = -1;
    private long load_time = -1;
    private long dnstime = -1;
    private long connectiontime = -1;
    private long firstbytetime = -1;
    private long lastbytetime = -1;
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private String md5String = "";
    private boolean regExStatus = Boolean.FALSE;
    private String xmlresponse = "";
    private String urlXmlresponse = "";
    private String imgFilePath = "";
    private String jsonStatFilePath = "";
    private String propsFilePath = "";
    private String htmlResponseFilePath = "";
    private String xmlResponseFilePath = "";
    private String responseHeaders = "";
    private String requestHeaders = "";
    private boolean dumpLog = false;
    private int loadTimeout = 60; //In seconds.
    private int addTimeout = 0;
    private String htmlresponse = "";
    Properties xmlProps = null;
    boolean sendHeader = false;
    private XMLNode urlDetails = null;
    boolean isEval = false;
    private String resolvedIp = "";
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
    boolean proxyRequired = false;
    boolean retry = Boolean.TRUE;
    boolean screenshotSuccess = Boolean.FALSE;
    private boolean storeHtmlResp = Boolean.FALSE;   // Option to Store HTML response file in images path.
    private boolean screenshotDC = Boolean.FALSE;
    private boolean recheckScreenShotDC = Boolean.FALSE;
    private long prevResponseCode = 0;
    private String monitorType = "SCREENSHOT";
    private String recvdMonitorType = "SCREENSHOT";
    private int wpa_CurrentStatus = 1;
    String xmlResp = "";
    String pollStatus = "0";
    private boolean isHomePage = Boolean.FALSE;
    private boolean isURLSEQ = Boolean.FALSE;
    private boolean isURL = Boolean.FALSE;
    private int socketTimeout = 100;
    private int loadTimeCounter = 0;
    private Hashtable config = new Hashtable();
    private String postUrl = "www.site24x7.com";
    private boolean fromTools = Boolean.FALSE;
    String reqXML = "";
    private ArrayList seqRequestDetails = new ArrayList();
    private HashMap<Long, Hashtable> seqURLRequestDetailsMap = new HashMap<>();
    private long userid = 0;
    private long maxLinksAllowed = 500;  // Maximum no of remote Inbound links Allowed
    private long maxPageSizeAllowed = 5120;  // Maximum Pagesize Allowed
    private long waitTimeForFlashSitesBeforeClosingWindow = 10000;
    ArrayList<String> screenShotImageFiles = new ArrayList();
    ArrayList<String> htmlResponseFiles = new ArrayList();
    private Long dockerStartTime = 0L;
    private int websiteType = 1;
    private long xcontentLength = -1;
    private boolean iscontentChange = Boolean.FALSE;
    private double contentLenghtCheckThreshold = -1.0;
    private String analyticsDomainsToBeBlocked = "";
    private String completeUrlsToBeBlocked = "";
    boolean isIpV6 = Boolean.FALSE;
    public boolean ignoreTrust = Boolean.TRUE;
    private boolean isPollNow = Boolean.FALSE;
    private boolean isMOConfigNeeded = Boolean.FALSE;
    private InetAddress[] allResolvedIps;

    private String cmdFilePath = System.getProperty("eum.home") + File.separator + "temp" + File.separator;

    public void startDockerImageForChromeDataCollection(String xmlRequest, String forcedIps) {
        String fileName = "";
        dockerStartTime = System.currentTimeMillis();
        long dockerEndTime = 0l;
        try {
            String dockerTobeExecuted = "docker-wpa-rbm";
            if (browserVersion == 88) {
                dockerTobeExecuted = dockerTobeExecuted + "-v88";
            } else if (browserVersion == 101) {
                dockerTobeExecuted = dockerTobeExecuted + "-v4";
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to run the docker  " + dockerTobeExecuted);
            String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeDocker.sh";
            String command = "";
            String output = "";
            String screenShotFolder = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
            String logFolder = System.getProperty("eum.home") + File.separator + "logs" + File.separator;
            command = shFile + "  HOMEPAGE  " + screenShotFolder + File.separator + "  " + logFolder + "  " + forcedIps;
            command = command + "  " + monitorid + "_" + collectionTime;
            command = command + "  " + dockerTobeExecuted;
            command = command + "  " + xmlRequest;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]WPA docker iamge to be used ==> " + dockerTobeExecuted + " for browser version " + browserVersion);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] final commands are  " + command);
            long timeoutForScript = 32000;
            if (loadTimeout > 30) {
                timeoutForScript = (loadTimeout + 6) * 1000;
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] timeout for docker script  = " + timeoutForScript);
            CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, monitorid, true);
            cmdExe.executeTask();
            fileName = cmdExe.getFileName();
            dockerEndTime = System.currentTimeMillis();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] datacollection finished from the docker = filename is " + fileName + "  Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            dockerEndTime = System.currentTimeMillis();
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]exception in getPageSpeedOutPut= " + e.getMessage() + "  Total execution time is - " + (dockerEndTime - dockerStartTime) + " ms");
        } finally {
            if (!fileName.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to delete cmd text file ==> " + cmdFilePath + fileName);
                deleteFile(cmdFilePath + fileName);
            }
        }
    }

    public int browserType = 1;
    public String browserFolderName = "firefoxv63";
    public String bv = "63.0.247";
    public int browserVersion = 65;

    public Map startDatacollection(Hashtable<Object, Object> config) {
        mod = "wpa";
        this.config = config;
        String ResolvedIp = "";
        setProperties(config);
        if (url != null && !url.isEmpty() && (url.startsWith("http") || url.startsWith("https"))) {
            if (browserType == 1 && (browserVersion == 83 || browserVersion == 101) && (!ObjectHolder.isProbe())) {
                String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
                config.put("version", "firefox" + config.get("bv"));
                config.put("zipPath", imagesPath);
                config.put("agentRootPath", System.getProperty("eum.home"));
                config.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
                config.put("isProbe", ObjectHolder.isProbe());
                return startWPADataCollection(config, config.get("version").toString());
            } else if (config.get("bt") != null && Integer.parseInt(config.get("bt").toString()) > 1
                    && ((!ObjectHolder.isProbe()) || (ObjectHolder.isProbe() && (browserVersion == 88 || browserVersion == 101)))) {
                // Chrome run inside the Docker image
                browserType = 2;
                String xml = "<?xml version=\"1.0\" standalone=\"no\"?><UC ";
                String finalString = "";
                String forcedIps = "";
                if (config.containsKey("Url")) {
                    config.remove("Url");
                }
                Set<Object> keys = config.keySet();
                for (Object key : keys) {
                    String value = config.get(key).toString();

                    if (key.toString().matches("acc|ucc|regex|ua|elementCheck|hn|hv") && value.length() > 0) {
                        value = value.trim().replace(" ", "_S247_SPACE_");
                    } else if (key.toString().equalsIgnoreCase("forcedIps")) {
                        forcedIps = value.trim();
                        continue;
                    }

                    xml = xml + key.toString() + "=" + value + " ";
                }
                xml = xml + " />";
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " :final xml is  : " + xml + " finalString is " + finalString + " ObjcetHolder from the script is   " + ObjectHolder.isSite24x7());
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " going to start Docker for the datacollection ");
                startDockerImageForChromeDataCollection(xml, forcedIps);

                File file = new File(imagesPath + File.separator + "res_" + imgName + ".prop");
                FileInputStream fileInputStream = null;
                Properties response_prp = new Properties();
                try {
                    if (file.exists() && file.length() > 0) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA  going to read the file ");
                        if (EUMSecurityUtil.isValidFilePath(file.getCanonicalPath()) && file.exists()) {
                            fileInputStream = new FileInputStream(file);
                        }
                        response_prp.load(fileInputStream);
                        xmlResp = response_prp.getProperty("xmlResp");
                        errorcode = Integer.parseInt(response_prp.getProperty("errorcode"));
                        pollStatus = response_prp.getProperty("pollstatus");

                        xmlResp = xmlResp.replaceFirst("availability", " docsttime=\"" + dockerStartTime + "\" availability");

                        Map responseInMap = new HashMap();
                        if (response_prp.getProperty("filename") != null) {
                            responseInMap.put("filename", imagesPath + response_prp.getProperty("filename"));
                        }
                        try {
                            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
                            XMLNode node = x.getRootNode();
                            if (node.getAttribute("rootIp") != null) {
                                ResolvedIp = (String) node.getAttribute("rootIp");
                                responseInMap.put("resolvedip", ResolvedIp);
                            } else if (node.getAttribute("resolvedip") != null && !((String) node.getAttribute("resolvedip")).equals("unable to resolve")) {
                                ResolvedIp = (String) node.getAttribute("resolvedip");
                                responseInMap.put("resolvedip", ResolvedIp);
                            }
                            EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file ", ResolvedIp);
                        } catch (Exception ex) {
                            EUMLog.log("[" + xmlResp + "] : WPA Forced ip check file exception ", ex.toString());
                        }
                        responseInMap.put("idcLocUrl", idcLocUrl);
                        responseInMap.put("collectionTime", collectionTime);

                        try {
                            if (isMOConfigNeeded == true) {
                                xmlResp = getMoDataAppendedXMLResp(xmlResp);
                            }
                        } catch (Exception ex) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while writing MoConfig datas in response XML : " + Util.getStackTrace(ex));
                        }
                        responseInMap.put("xmlResponse", xmlResp);
                        if (xmlResp != null && xmlResp.length() > 0) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA xml response from the docker - size => " + xmlResp.length() + " image path => " + imagesPath + " going to delete the prop file");
                        }
                        deleteFile(imagesPath + File.separator + "res_" + imgName + ".prop");
                        return responseInMap;
                    } else {
                        availability = UNAVAILABLE;
                        errorcode = 45003;
                        xmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\r\n<RESULTS mid=\"" + monitorid + "\" mt=\"" + monitorType + "\" locid=\"" + locationId + "\" pollstatus=\"1\" error_code=\"" + errorcode + "\" resolvedip=\"unable to resolve\" availability=\"" + availability + "\">\r\n</RESULTS>";
                        Map responseInMap = getResponseInMap();
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : WPA " + monitorType + " xmlResponse constructed when there is no response from docketr : " + responseInMap);
                        return responseInMap;
                    }
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while reading the prop file from ");
                } finally {
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while closing the prop file input stream " + e.getMessage());
                    }
                }
            } else if (browserType == 1 && (browserVersion >= 101)) {
                String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
                config.put("version", "firefox" + config.get("bv"));
                config.put("zipPath", imagesPath);
                config.put("agentRootPath", System.getProperty("eum.home"));
                config.put("hostInfo", Util.getHostInfo(ObjectHolder.isProbe()));
                config.put("isProbe", ObjectHolder.isProbe());
                return startWPADataCollection(config, config.get("version").toString());
            } else {
                Map responseMap = doDataCollection();
                try {
                    if (isMOConfigNeeded == true && xmlResp != null) {
                        String xmlResp = (String) responseMap.get("xmlResponse");
                        responseMap.put("xmlResponse", getMoDataAppendedXMLResp(xmlResp));
                    }
                } catch (Exception ex) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while writing MoConfig datas in response XML : " + Util.getStackTrace(ex));
                }
                return responseMap;
            }
        }
        Map emptyResponse = new HashMap();
        emptyResponse.put("errorcode", 9016);
        return emptyResponse;
    }

    public void restartXvfb() {
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to restart Xvfb  ");
            String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "startxvfb.sh";
            String command = "";
            String output = "";
            command = shFile + " restart &";
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] command is " + command);
            CmdExecutor cmdExe = new CmdExecutor(command.split(" "), false);
            cmdExe.executeTask();
            Thread.sleep(500);
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] restarted successfully  ");
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while restarting the xvfb " + e.getMessage());
        }
    }

    private void checkErrorCodeFromXml(WebDriver webDriver) {
        String oldXmlResponse = xmlResp;
        try {
            if (xmlResp != null && !xmlResp.isEmpty()) {
                String error = getRootAttribute("error_code", xmlResp);
                int errorScreenshotCode = 0;
                if (error != null && !error.isEmpty()) {
                    errorScreenshotCode = Integer.parseInt(error);
                    if (errorScreenshotCode == 8001) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> retry loading the page as received error code is " + errorScreenshotCode);
                        retryLoadIfPageNotLoad(webDriver);
                    }
                }
            }
            if (xmlResp == null || xmlResp.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> new Xml is empty, going to assign to old response ");
                xmlResp = oldXmlResponse;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> exception while checking the error code from the xml ");
        }
    }

}
