package com.calvodex.eum.wpa.gecko;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import org.apache.hc.core5.net.InetAddressUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WPARequestHandler {

    /**
     * To construct the local address properly during runtime in different OS.
     * LOCALHOST_INDEX_HTML
     */
    private static final String LOCALHOST_INDEX_HTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    private static String mod = "HOMEPAGE";
    String monitorid = "";
    String url = "";
    private boolean printlogs = Boolean.FALSE;
    private boolean ssTaken = false;
    private boolean htmlStored = false;
    private boolean generateHar = false;
    private boolean isProbe = false;
    /**
     * variable used to check the md5 content of the webpage
     */
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    /**
     * variable used to mark if the AvailabilityString is configured in the profile.
     */
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    /**
     * variable used to mark if the UnAvailabilityString is configured in the profile.
     */
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;
    /*
     * This variable will be true if the content check fails.
     * This variable will help to do HTML Response collection, if the page is not configured to collect HTML Response
     */
    private boolean isContentCheckFailed = Boolean.FALSE;
    String collectionTime = "" + System.currentTimeMillis();
    String imgName = "";
    /**
     * Availability of the website
     */
    private int availability = 0;
    /**
     * Response code of the page
     */
    private int respCodePoller = 201;
    /**
     * avail status receieved by poller
     */
    private boolean availabiltyPoller = true;
    /**
     * error code set during page load
     */
    private int errorcode = 0;
    /**
     * Response code of the page
     */
    private int responsecode = 0;
    /**
     * contentlength of the page
     */
    private long contentlength = -1;
    /**
     * String used to mark if the AvailabilityString check is failed on screenshot.
     */
    private String availableFailedString = "";
    private String unAvailableFailedString = "";
    private String md5String = "";
    private boolean regExStatus = Boolean.FALSE;
    private int loadTimeout = 60;
    /**
     * Represents the HTML response retrieved from a webpage
     */
    private String htmlresponse = "";
    /**
     * path that is used to store the Screenshot images and. html file if validation fails
     */
    private String imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;
    private boolean storeHtmlResp = Boolean.FALSE;
    private boolean screenshotDC = Boolean.FALSE;
    /**
     * variable that is used to mark if the monitor is configured to recheck in DC's
     */
    private boolean recheckScreenShotDC = Boolean.FALSE;
    private String monitorType = "SCREENSHOT";
    /**
     * Represents the Availability status of WPA monitors in previous pollcycle
     */
    private int wpa_CurrentStatus = 1;
    String xmlResp = "";
    private boolean isHomePage = Boolean.FALSE;
    private boolean fromTools = Boolean.FALSE;
    /**
     * 5120 by default, below the 10000 that shortens the har wait in loadPage.
     */
    private long maxPageSizeAllowed = 5 * 1024;
    //expected content length to compare against
    private long xcontentLength = -1;
    private boolean iscontentChange = Boolean.FALSE;
    /**
     * -1 by default, passed unchanged to the threshold comparison in contentCheck.
     */
    private double contentLenghtCheckThreshold = -1;
    boolean isIpV6 = Boolean.FALSE;
    private boolean isPollNow = Boolean.FALSE;
    /**
     * Represents the file used for a post request, deleted after the page load
     */
    public String postFileUrl = "";
    /**
     * flag describes whether the url given is for post or get request
     */
    private boolean ifThepostPage = false;
    /**
     * This var will have all the header details which has to be included in the request during collection
     */
    public String enableHeader = "";


    /**
     * Loads the monitored URL and derives availability, error code and content length from
     * xmlResp, then runs the content check, screenshot and har steps. Exceptions are logged, not
     * thrown, so callers read the results from the fields. The finally block runs on every exit,
     * including the early returns.
     */
    private void loadPage(final WebDriver webDriver, boolean retryBrowser) {
        try {
            if (url != null && !url.isEmpty()) {
                try {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA launching browser with timeout " + loadTimeout);
                    // Caps the wait at 45 seconds whatever is configured, so the default 60
                    // becomes 45. The field itself is overwritten, so later use sees 45.
                    if (loadTimeout > 45) {
                        loadTimeout = 45;
                    }
                    //initilaizing local storage values
                    setLocalStorageValues(webDriver);

                    webDriver.manage().timeouts().pageLoadTimeout(loadTimeout, TimeUnit.SECONDS);
                    String pageToLoad = getPostUrl(url);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  getting the post url  : " + pageToLoad);
                    // A restricted URL is never loaded. Throwing here sends it through the same
                    // catch as a failed load, so its errorcode comes from getECode.
                    if (isRestrictedProtocol(pageToLoad)) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> url is restricted to load ");
                        throw new TimeoutException();
                    }
                    webDriver.get(pageToLoad);
                    if (ifThepostPage) {
                        ifThePageWithPostHasBeenLoaded(webDriver, 20);
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA browser launched successfully, proceeding with screenshot, url : " + pageToLoad);
                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> WPA browser timedout, proceeding with screenshot for url " + url + ", and reason is :" + e.getLocalizedMessage());
                    // errorcode is only changed on failure; a successful load keeps its previous
                    // value, 0 by default.
                    errorcode = getECode(e.getMessage());
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Error code is " + errorcode);

                boolean waitForPageLoad = false;
                // When the load already ended with 5302, the har trigger and the 30 wait are
                // skipped and control goes straight to the forced recovery below.
                if (errorcode != 5302) {
                    try {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] going to trigger the har from the add on ");
                        setTimeOut(2500);
                        //in this method only we are invoking the trigger har from addon.
                        setActionToGetData(webDriver, "ARROW_DOWN", "D", 3);
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while waitingForPageLoad " + Util.getStackTrace(e));
                    }
                    // 5108 returns right after the har trigger, so availability, content check and
                    // screenshot are never evaluated; the finally block still resets and stops the
                    // browser.
                    if (errorcode == 5108) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] as there is no repsonse or corrupted response, sending retry to another location via down_location errorcode");
                        return;
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] now going to check the page status : ");
                    waitForPageLoad = waitForPageLoad(30, webDriver);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] waitForPage status : " + waitForPageLoad);
                    // A load that raised no error but never finished is turned into 5302, so the
                    // forced recovery block below runs for it too.
                    if (errorcode == 0 && !waitForPageLoad) {
                        errorcode = 5302;
                        // forced stopping the brwoser
                        stopCurrentBrowser(webDriver);
                    }
                }
                if (errorcode == 5302) {
                    try {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX reconstructing xml data forcefully after receiving the page load time out ");
                        try {
                            stopCurrentBrowser(webDriver);
                        } catch (Exception ignored) {
                            //ignoring the error
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX ignoring the doc body exception here ");
                        }
                        waitForPageLoad = waitForPageLoad(8, webDriver);
                        int linkThresHold = RealBrowserAgent.wpaLinksThresh;
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX waiting time ended and wait for page to load is" + waitForPageLoad + " linkThreshHold Count is " + linkThresHold);
                        if (waitForPageLoad) {
                            Object linkObject = ((JavascriptExecutor) webDriver).executeScript("return localStorage.getItem(\"linksCount\");");
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  XXXXX linkObject is  " + linkObject);
                            // A missing linksCount defaults to 1, which counts as links present
                            // and clears the error. A non-numeric value throws and is logged by
                            // the catch below, leaving errorcode at 5302. With zero links and no
                            // xml yet, the error is kept.
                            Long linksize = (linkObject != null) ? Long.parseLong(linkObject.toString()) : 1L;
                            if (linksize <= 0 && xmlResp.isEmpty()) {
                                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX links data is less than 1, so removing the response .......... ");
                                xmlResp = "";
                            } else {
                                errorcode = 0;
                            }
                        } else {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX Page didn't load even after forced xm construction");
                        }
                    } catch (Exception e) {
                        //un handled error
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX exception while getting the forced data " + Util.getStackTrace(e));
                    }
                    // Last fallback when recovery produced no xml: a non-empty perf result clears
                    // the error. Otherwise, outside probe mode, the alternate-location check
                    // decides on a retry.
                    if (xmlResp == null || xmlResp.isEmpty()) {
                        xmlResp = getPerfMetrics(webDriver);
                        if (!xmlResp.isEmpty()) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX xmlResponse from the perf success ");
                            errorcode = 0;
                        } else {
                            if (!ObjectHolder.isProbe()) {
                                ifRetryNeededFromAlternateLocation(webDriver);
                            }
                        }
                    }
                }

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX   xml response is  " + getRootAttribute("availability", xmlResp));
                boolean isWPAStatusChange = Boolean.FALSE;
                if (xmlResp != null && !xmlResp.isEmpty()) {
                    boolean isAbuseUrl = Boolean.FALSE;
                    try {
                        // A missing or non-numeric error_code is caught and leaves isAbuseUrl
                        // false. Only a HOMEPAGE monitor with 8002 is forced to availability 1
                        // instead of reading it from the xml.
                        if (Integer.parseInt(getRootAttribute("error_code", xmlResp)) == 8002) {
                            isAbuseUrl = Boolean.TRUE;
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] XXXXX exception while getting the error code ");
                    }
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] is a abuse url " + isAbuseUrl);
                    if (monitorType.equals("HOMEPAGE") && isAbuseUrl) {
                        availability = 1;
                    } else {
                        //This attribute will get us the availabilty
                        availability = Integer.parseInt(getRootAttribute("availability", xmlResp));
                    }
                    //Get the webpage contentlength from the response
                    //This can help us in Availabilty check and Content Check.
                    contentlength = Long.parseLong(getRootAttribute("contentLength", xmlResp));

                    // poller response code and ignore contnet length
                    if (isProbe) {
                        respCodePoller = Integer.parseInt(getRootAttribute("rc", xmlResp));
                        if (availability == 1) {
                            // The probe is available only when rc is not 0, not 302 and below 400.
                            // For example, 200 and 301 keep it true, while 302 and 404 make it
                            // false. availabiltyPoller starts true and is only ever set false.
                            if (respCodePoller == 302 || respCodePoller >= 400 || respCodePoller == 0) {
                                availabiltyPoller = false;
                            }
                        } else {
                            availabiltyPoller = false;
                        }
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : contains ===> " + (xmlResp.contains("<RESULTS")));
                    }
                } else if (isProbe && availability == 0) {
                    availabiltyPoller = false;
                }
                stopCurrentBrowser(webDriver);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : IPV6 STATUS ===> isIpV6 :" + isIpV6 + ", availability:" + availability + ", responsecode:" + responsecode + ", errorcode:" + errorcode + ", waitForPageLoad:" + waitForPageLoad);
                // The IPv6 check only applies to a fully successful load. A root IP that is
                // present but not an IPv6 literal makes the monitor down with 5343, clears xmlResp
                // and returns, which skips the content check, screenshot and har; the finally
                // block still cleans up. An empty root IP is let through.
                if (isIpV6 && xmlResp != null && !xmlResp.isEmpty() && availability == 1 && responsecode < 400
                        && errorcode == 0 && waitForPageLoad) {
                    String rootIp = getRootAttribute("rootIp", xmlResp);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Final ErrorCode(bfre ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : ipV6 Failure may happen: XmlResp in case of failure :(xml p removed)");
                    //the monitor fails when the resolved root ip is not an IPv6 address
                    if (rootIp != null && !rootIp.isEmpty()) {
                        if (rootIp != null && !rootIp.isEmpty() && !InetAddressUtils.isIPv6Address(rootIp)) {
                            availability = 0;
                            errorcode = 5343;
                            xmlResp = "";
                            return;
                        }
                    } else {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : ipV6 Failure : could not resolve Ips, ignore silently");
                    }
                }
                //This will check if the availbalitiy is different from previous pollcycle
                if (wpa_CurrentStatus != availability) {
                    isWPAStatusChange = Boolean.TRUE;
                }

                //Validate the page with respect to the content check criteria
                contentCheck(webDriver);

                // A screenshot is wanted for recheck monitors that are down, for homepage monitors
                // that are up or just changed status, or whenever screenshot collection is on. An
                // earlier screenshot, or a run from tools, suppresses it.
                boolean isScreenShotNeedToStoreInRecheckDc = recheckScreenShotDC && availability == 0;
                boolean isScreenShotNeedToStoreInHomePageDc = isHomePage && (isWPAStatusChange || availability == 1);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :SS status : ssTaken:" + ssTaken + ", fromTools:" + fromTools + ", screenshotDC:" + screenshotDC
                        + ", isScreenShotNeedToStoreInHomePageDc:" + isScreenShotNeedToStoreInHomePageDc + ", isScreenShotNeedToStoreInRecheckDc:" + isScreenShotNeedToStoreInRecheckDc);
                if (!ssTaken && !fromTools && ((screenshotDC
                        || isScreenShotNeedToStoreInHomePageDc
                        || isScreenShotNeedToStoreInRecheckDc))) {
                    stopCurrentBrowser(webDriver);
                    captureScreenShot(webDriver);
                }

                if (monitorType.equals("HOMEPAGE") && !enableHeader.isEmpty()) {
                    try {
                        JavascriptExecutor js = (JavascriptExecutor) webDriver;
                        Object headers = js.executeScript("return localStorage.getItem(\"isHeaderRequestCompleted\");");
                        String header = headers.toString();
                        if (header != null && !header.isEmpty()) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : header requested successfully " + Util.maskData(header));
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :Exception in the header request " + e);
                    }
                }


                if (generateHar && (monitorType.equals("HOMEPAGE")) && availability == 1) {
                    stopCurrentBrowser(webDriver);
                    int hartimeout = 5;
                    // Large allowed page sizes shorten the first har wait from 5 to 1 and then
                    // retry with 7. The default 5 * 1024 = 5120 stays under 10000, so it uses 5.
                    if (maxPageSizeAllowed > 10000) {
                        hartimeout = 1;
                    }
                    boolean isHarStored = triggerXmlFromTheAddon(webDriver, hartimeout);
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : har is stored : " + isHarStored);
                    if (!isHarStored && hartimeout == 1) {
                        isHarStored = storeHar(webDriver, 7); //checking for long duration if the first trigger doesn't go through.
                    }
                    // Final fallback: read the URL-encoded har text from the page element and
                    // store it decoded.
                    if (!isHarStored) {
                        storeHar(webDriver, 1); //if we don't get the har data then we are gng to trigger a new har.
                        WebElement ele = null;
                        try {
                            ele = webDriver.findElement(By.className("site24x7wpahar"));
                            String harDataE = URLDecoder.decode(ele.getText().trim());

                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] har data from the element is Empty ? -> " + harDataE.isEmpty());
                            storeHar(harDataE);
                        } catch (Exception e) {
                            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] didn't find the element for the har " + e.getMessage());
                        }

                    }
                }
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Final ErrorCode(after ipv6 validation) : " + errorcode + ", availability:" + availability + ", xmlResp is null? :" + (xmlResp == null || xmlResp.isEmpty()));
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> Exception while loadingPage " + Util.getStackTrace(e));
        } finally {
            resetLocalStorage(webDriver, true);
            stopCurrentBrowser(webDriver);
            if (ifThepostPage) {
                deleteFile(postFileUrl);
            }

        }
    }

    /**
     * this methods is used to validate the page with respect to the content check criteria configured in the profile.
     */
    private void contentCheck(WebDriver webDriver) {
        boolean contentCheckFailed = Boolean.FALSE;
        ///Content check on the html response is done only for available HOMEPAGE monitors or when the html response has to be stored.
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : contentCheck status for monitorType:" + monitorType + ", availability:" + availability + ", storeHtmlResp:" + storeHtmlResp + ", iscontentChange:" + iscontentChange + ", xcontentLength:" + xcontentLength + ", contentLength:" + contentlength);
        // String, regex and md5 checks need the page source, so they run only for a HOMEPAGE
        // monitor that is up, or when the html response is to be stored.
        if ((("HOMEPAGE".equals(monitorType)) && availability == 1) || storeHtmlResp) {
            String currentUrl = webDriver.getCurrentUrl();//this will help to identify the page which is currently loaded.
            //This safeguard will help to ensure that we are not checking the content of the local test page.
            if (!htmlStored && (htmlresponse == null || htmlresponse.isEmpty()) && currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(LOCALHOST_INDEX_HTML)) {
                htmlresponse = webDriver.getPageSource();
            }
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] :htmlresponse length:" + htmlresponse.length());

            if (htmlresponse != null && !htmlresponse.isEmpty()) {
                //called to perform availability string validation
                doAvailabilityCheck();
                //called to perform unavailability string validation
                doUnAvailabilityCheck();
                //called to perform webpage content regex validation
                doRegExCheck();
                //called to perform webpage content md5 string validation
                updateMD5String();

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (isAvailabilityStringConfigured && availableFailedString.length()>0):" + (isAvailabilityStringConfigured && availableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : availableFailedString:" + availableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (isUnAvailabilityStringConfigured && unAvailableFailedString.length()>0):" + (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : unAvailableFailedString:" + unAvailableFailedString);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : (ismd5ContentConfigured && md5String.length()>0):" + (ismd5ContentConfigured && md5String.length() > 0));
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : regExStatus:" + regExStatus);
                // A check counts as failed only when it is configured and its method left a
                // non-empty failure string. regExStatus counts on its own.
                if ((isAvailabilityStringConfigured && availableFailedString.length() > 0)
                        || (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0)
                        || ismd5ContentConfigured && md5String.length() > 0
                        || regExStatus) {
                    contentCheckFailed = Boolean.TRUE;
                }
            }
        }

        ///Content length check for monitors other than HOMEPAGE.
        if ((!"HOMEPAGE".equals(monitorType)) && iscontentChange
                && xcontentLength >= 0 && (xcontentLength != contentlength)) {
            contentCheckFailed = Boolean.TRUE;
        }

        // HOMEPAGE monitors use the threshold comparison in Util instead of exact equality, and
        // only when the page is up.
        if (availability == 1 && "HOMEPAGE".equals(monitorType) && iscontentChange) {
            if (Util.isContentLengthChanged(xcontentLength, contentlength, contentLenghtCheckThreshold,
                    monitorid + "_" + collectionTime, printlogs, mod)) {
                contentCheckFailed = Boolean.TRUE;
            }
        }
        if (contentCheckFailed) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA Content Check failed, called to save html file");
            // isContentCheckFailed is only ever set true here, never reset.
            isContentCheckFailed = contentCheckFailed;
            storeHtmlResp(webDriver);
        } else {
            if (!htmlStored && (screenshotDC || isPollNow)) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : as it is screenshot datacollection.. storing html response in a file");
                storeHtmlResp(webDriver);
            }
        }
        EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "][" + monitorType + "] : WPA Content Check Failed? : " + isContentCheckFailed);
    }

    /**
     * Writes the html response once per run to hr_<imgName>.html under imagesPath. It is skipped
     * when the response is empty or EUMSecurityUtil rejects the path. htmlStored is set before
     * writing, so a failed write is not retried in this run.
     */
    private void storeHtmlResp(WebDriver webDriver) {
        if (!htmlStored && (htmlresponse != null && !htmlresponse.isEmpty())) {
            try {
                if (EUMSecurityUtil.isValidFilePath(imagesPath + "hr_" + imgName + ".html")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> gng to write html file in " + imagesPath + "hr_" + imgName + ".html");
                    htmlStored = true;
                    // Create file
                    FileWriter fstream = new FileWriter(new File(imagesPath + "hr_" + imgName + ".html"));
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write(htmlresponse);
                    //Close the output stream
                    out.close();
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> HTMLFILE created?: " + (new File(imagesPath + "hr_" + imgName + ".html").exists()));
                }
            } catch (Exception e) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : Exception while storing html resp " + Util.getStackTrace(e));
            }
        }
    }

    private void stopBrowser(WebDriver webDriver) {
        LocalStorageJS locaJs = new LocalStorageJS(webDriver);
        locaJs.stopBrowser();
    }


}
