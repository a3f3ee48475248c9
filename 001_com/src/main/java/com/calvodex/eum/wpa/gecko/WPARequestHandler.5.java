package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WPARequestHandler {
    /**
     * The page lives under the eum.home system property, so that property must be set before this
     * class loads.
     */
    private static final String LOCALHOST_INDEX_HTML =
            CustomDriver.resolvePath("file:///"
                    + System.getProperty("eum.home") + File.separator + "agent" +
                    File.separator + "html" + File.separator + "test.html");
    private static String mod = "HOMEPAGE";
    String monitorid = "";
    private String queryString = "";
    private boolean htmlStored = false;
    /**
     * Taken once per instance; monitorid plus this value names the generated post form file and
     * tags every log line of the run.
     */
    String collectionTime = "" + System.currentTimeMillis();
    private int availability = 0;
    private int errorcode = 0;
    private long dnstime = -1;
    private String htmlresponse = "";

    public String addonUrl = "";


    private void setAddonUrl(WebDriver driver) {
        // The check runs at most three times and stops as soon as it reports done.
        for (int extRetry = 0; !isSettingExtUrlIsDone(driver) && extRetry < 3; extRetry++) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  retrying for loading the ext  " + extRetry);
        }

    }

    /**
     * If no addon URL is known, it is set up first; otherwise the addon page is opened. The 1.5 s
     * pause comes after the page parameters are set. All failures are only logged.
     */
    private void setLocalStorageValues(WebDriver driver) {

        try {
            if (this.addonUrl.isEmpty())
                setAddonUrl(driver);
            else {
                driver.get(addonUrl);
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] addon url is while setting setLocalStorage values " + addonUrl);
            }

            setParamsForThePage(driver);
            Thread.sleep(1500);
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]  Exception while setting the local storage in the addon " + e.getMessage());

        }

    }

    /**
     * The first matching substring wins and unmatched messages keep 5302. A null message throws
     * inside the try and also yields 5302.
     */
    private int getECode(String errorMsg) {
        int errorCode = 5302;
        try {
            if (errorMsg.indexOf("connectionFailure") != -1) {
                errorCode = 12501;
            } else if (errorMsg.indexOf("dnsNotFound") != -1) {
                errorCode = 12530;
            } else if (errorMsg.indexOf("netTimeou") != -1) {
                errorCode = 12513;
            } else if (errorMsg.indexOf("nssFailure") != -1) {
                errorCode = 12526;
            } else if (errorMsg.indexOf("proxyConnectFailure") != -1) {
                errorCode = 12515;
            }
        } catch (Exception e1) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while setting the error code " + e1.getMessage());

        }
        return errorCode;
    }

    public boolean isRestrictedProtocol(String url) {
        // A file: URL is allowed only when it holds monitorid_collectionTime, which matches the
        // post form file this run writes.
        if ((url.startsWith("file:") && !url.contains(monitorid + "_" + collectionTime)) || url.startsWith("ftp:") || url.startsWith("ftps:") ||
                url.startsWith("sock:") || url.startsWith("smbclient:") ||
                url.startsWith("gopher:") || url.startsWith("resource:") ||
                url.startsWith("about:") || url.startsWith("moz:")) {
            return true;
        }
        return false;
    }

    /**
     * Builds an HTML page that posts every queryString pair as a hidden input to url when it
     * loads. It returns the file path, or url unchanged if the path is rejected or writing fails.
     */
    private String constructPostScript(String url) {

        String localUrl = url;
        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Masked query string is  " + Util.maskData(queryString));
            String query[] = queryString.split("&");
            String formContent = "<form action=\"$ACTION_CONTENT\" method=\"$METHOD\" " + "accept-charset=\"utf-8\">";
            String actionF = "";
            String actionContent = "<input type=\"hidden\" name=\"$ACTION_NAME\" " +
                    "value=\"$ACTION_VALUE\">";
            String bodyEnd = "</form>\n </body>\n" + "</html>\n";
            String finalForm = "";

            for (int i = 0; i < query.length; i++) {
                String key = "";
                String value = "";
                // Only the text before the second '=' becomes the value. For example, "a=1=2"
                // gives value "1", and "b" alone gives an empty value.
                String keyPair[] = query[i].split("=");
                key = keyPair[0];
                if (keyPair.length > 1) {
                    value = keyPair[1];
                }
                actionF += actionContent.replace("$ACTION_NAME", key).replace("$ACTION_VALUE", value) + "\n";
            }

            String headTemplate = "<!DOCTYPE html>\n" + "<html>\n" + " <head>\n" + "  <title>&hellip;</title>\n" + "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" + "  <script type=\"text/javascript\">\n" + "   function dosubmit() { document.forms[0].submit(); }\n" + "  </script>\n" + " </head>\n" + " <body onload=\"dosubmit();\">\n";
            finalForm += headTemplate + formContent.replace("$ACTION_CONTENT", url).replace("$METHOD", "POST") + "\n" + actionF + "\n" + bodyEnd;

            String fileNamel = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator + monitorid + "_" + collectionTime + ".html";

            if (EUMSecurityUtil.isValidFilePath(fileNamel)) {
                FileWriter fw = new FileWriter(new File(fileNamel));
                fw.write(finalForm);
                fw.close();
                localUrl = fileNamel;
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] location url name is " + localUrl);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] Exception while getting the post script  " + e.getMessage());

        }
        return localUrl;
    }

    public String postFileUrl = "";
    private boolean ifThepostPage = false;

    /**
     * A null or empty queryString leaves url as it is and the post flag unset.
     */
    private String getPostUrl(String url) {
        try {
            if (queryString != null && !queryString.isEmpty()) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] query string is not null ");
                postFileUrl = constructPostScript(url);
                ifThepostPage = true;
                url = "file://" + postFileUrl;
            }
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while getting the post url xx  " + e.getMessage());

        }
        return url;
    }


    /**
     * Waits until the browser has left the scripts directory, which means the auto-submitted form
     * has navigated away. A timeout is caught and gives false.
     */
    public boolean ifThePageWithPostHasBeenLoaded(final WebDriver driver, int loadTimeout) {

        boolean pageloaded = false;

        try {

            Wait<WebDriver> wait = new WebDriverWait(driver, loadTimeout);
            pageloaded = wait.until(new ExpectedCondition<Boolean>() {
                @Override
                public Boolean apply(WebDriver d) {

                    if (driver.getCurrentUrl().contains(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts"))
                        return false;

                    return true;

                }
            });
        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while checking the post page  " + e.getMessage());


        }

        return pageloaded;

    }


    /**
     * Presses the key twice, then Escape, and polls the localStorage flag isSettingThePerf plus
     * perfR for "success". It tries up to checkCount times and stops at the first success.
     */
    public boolean setActionToGetData(WebDriver webDriver, String keyToPerForm, String perfR, int checkCount) {
        boolean checkForPrintLog = false;
        boolean ifSettingPerfSucces = false;

        for (int count = 0; count < checkCount; count++) {
            try {

                Actions act = new Actions(webDriver);
                // Keys.valueOf throws for a name that is not a Keys constant, and that attempt
                // then counts as failed.
                act.sendKeys(Keys.valueOf(keyToPerForm)).sendKeys(Keys.valueOf(keyToPerForm));
                act.sendKeys(Keys.ESCAPE).perform();
                act.sendKeys(Keys.NULL).perform();
                JavascriptExecutor js = (JavascriptExecutor) webDriver;
                Object monCheck = js.executeScript("return localStorage.getItem(\"isSettingThePerf" + perfR + "\");");

                if (monCheck != null && monCheck.toString().equals("success")) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> setting the action for getting the xmlresp --> success ");
                    ifSettingPerfSucces = true;
                    break;
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> setting the action for getting the xmlresp --> failed ");
                }

            } catch (Exception e) {

                // Only the first failure logs a full stack trace, so later retries log just the
                // message.
                if (!checkForPrintLog) {
                    checkForPrintLog = true;
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> excpetion while setting  the exception " + Util.getStackTrace(e));
                } else {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>> excpetion while setting the exception " + e.getMessage());
                }

            }
        }

        return ifSettingPerfSucces;

    }

    /**
     * The 1-second page load timeout stays set on this driver for later loads. A timeout while
     * loading is caught and logged.
     */
    public void loadLocalUrl(WebDriver webDriver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : loading the local Url in the used browser ");
            webDriver.manage().timeouts().pageLoadTimeout(1, TimeUnit.SECONDS);
            webDriver.get(LOCALHOST_INDEX_HTML);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] exception while loading the localUrl in the used browser " + e.getMessage());

        }

    }

    public void resetObjectsInBackGroundScript(WebDriver webDriver) {
        try {

            // The local page is loaded first so the key presses that follow go to it.
            loadLocalUrl(webDriver);
            setActionToGetData(webDriver, "F9",
                    "U", 3);
            setActionToGetData(webDriver, "ARROW_UP",
                    "U", 3);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "]Exception while resetting the the obj " + e.getMessage());


        }


    }

    /**
     * Checks run in order, so a type containing both "html" and "script" becomes HTML. "link" maps
     * to CSS, and null or unmatched input gives "OTHERS".
     */
    public String getContentType(String contentType) {
        try {
            if (contentType.indexOf("html") != -1 || contentType.indexOf("document") != -1 || contentType.indexOf("navigation") != -1) {
                contentType = "HTML";
            } else if (contentType.indexOf("link") != -1 || contentType.indexOf("css") != -1) {
                contentType = "CSS";
            } else if (contentType.indexOf("script") != -1) {
                contentType = "SCRIPT";
            } else if (contentType.indexOf("img") != -1) {
                contentType = "IMG";
            } else {
                contentType = "OTHERS";
            }

        } catch (Exception e) {

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] : exception while getting  contentType " + e);
            contentType = "OTHERS";
        }

        return contentType;
    }

    public String getPerfMetrics(WebDriver driver) {

        String xmlRespAfterPageLoadIssue = "";

        try {

            JavascriptExecutor js = (JavascriptExecutor) driver;
            Object res_data = js.executeScript("return performance.getEntries()");
            Object data = js.executeScript("return window.performance.timing;");
            ArrayList resourceMap = (ArrayList) res_data;
            Map<String, ? extends Object> networkMap = null;
            Map res;
            int htmlCount = 0;
            int scriptCount = 0;
            int cssCount = 0;
            int othersCount = 0;
            int imagesCount = 0;
            int linkscount = 0;
            Long htmlSize = 0l;
            Long scriptSize = 0l;
            Long cssSize = 0l;
            Long othersSize = 0l;
            Long imagesSize = 0l;
            Long totalsize = 0l;
            Long totalEncSize = 0l;
            Long totalDecode = 0l;
            Long startTime = 0l;
            Long endTime = 0l;
            boolean isFirsyt = true;
            boolean ishtt2 = true;
            String httpType = "";

            for (int i = 0; i < resourceMap.size(); i++) {
                Long ensize = 0l;
                Long desize = 0l;
                httpType = "";
                String resourceType = "";
                String contentType = "";
                try {

                    res = (Map) resourceMap.get(i);
                    ensize = (Long) res.get("encodedBodySize");
                    desize = (Long) res.get("decodedBodySize");
                    httpType = (String) res.get("nextHopProtocol");
                    resourceType = (String) res.get("initiatorType");
                    contentType = getContentType(resourceType);

                } catch (Exception e) {
                    EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  issue while getting the data from the perf metrics ");
                    continue;
                }

                // Per-type sizes use the decoded body size, not the encoded one.
                Long linkSize = desize;

                if (contentType == "HTML") {
                    htmlCount++;
                    htmlSize += linkSize;
                } else if (contentType == "SCRIPT") {
                    scriptCount++;
                    scriptSize += linkSize;
                } else if (contentType == "CSS") {
                    cssCount++;
                    cssSize += linkSize;
                } else if (contentType == "IMG") {
                    imagesCount++;
                    imagesSize += linkSize;
                } else if (contentType == "OTHERS") {
                    othersCount++;
                    othersSize += linkSize;
                }
                if (isFirsyt) {
                    // Only the first entry sets the protocol flag. matches() needs the whole
                    // string to match, so only "h1" or "http/1.1" give false and any other value,
                    // "h2" included, gives true.
                    ishtt2 = (httpType.matches("h1") || httpType.matches("http/1.1")) ? false : true;
                    isFirsyt = false;
                    // The first entry's domainLookupStart is the start of the fallback span used
                    // for dct and lt.
                    startTime = (Long) res.get("domainLookupStart");
                }

                Long linkEndTime = (Long) res.get("responseEnd");
                // endTime keeps the largest responseEnd seen across all counted entries.
                if (endTime < linkEndTime) {
                    endTime = linkEndTime;
                }
                totalsize += desize;
                linkscount++;
                totalDecode += desize;
                totalEncSize += ensize;
            }

            // This local shadows the dnstime field, so the field stays unchanged by this method.
            Long dnstime = 0l;
            Long ct = 0l;
            Long fbt = 0l;
            Long srt = 0l;
            Long dt = 0l;
            Long dct = 0l;
            Long lt = 0l;
            Long reqStartTime = 0l;
            if (data != null) {
                networkMap = (Map<String, Long>) data;
                reqStartTime = (Long) networkMap.get("domainLookupStart");
                // Each timing is an offset from domainLookupStart. For example, with
                // domainLookupStart 1000 and domainLookupEnd 1040, rt is 40.
                dnstime = (Long) networkMap.get("domainLookupEnd") - reqStartTime; // dns
                ct = (Long) networkMap.get("connectEnd") - reqStartTime;           // Establish connection
                fbt = (Long) networkMap.get("requestStart") - reqStartTime;     // Firstbyte time
                srt = (Long) networkMap.get("domLoading") - reqStartTime;//        Server ReponseTime
                dt = (Long) networkMap.get("responseEnd") - reqStartTime;      //     Download  time

            }

            Long loadEventEnd = (Long) networkMap.get("loadEventEnd");//     complete loaded time
            Long loadEventStart = (Long) networkMap.get("loadEventStart");

            Long domComplete = (Long) networkMap.get("domComplete");
            Long domContentLoaded = (Long) networkMap.get("domContentLoadedEventEnd");
            Long domContentLoadedStart = (Long) networkMap.get("domContentLoadedEventStart");

            // Falls back from domComplete to domContentLoadedEventEnd to
            // domContentLoadedEventStart, taking the first nonzero value.
            dct = (domComplete != 0) ? domComplete : (domContentLoaded != 0) ? domContentLoaded : domContentLoadedStart;

            // If loadEventEnd is 0, lt takes the chosen dct value.
            lt = (loadEventEnd != 0) ? loadEventEnd : dct;
            // Both become relative to domainLookupStart. For example, with domainLookupStart 1000
            // and domComplete 1800, dct is 800.
            if (lt != 0 && dct != 0) {
                dct = dct - reqStartTime;
                lt = lt - reqStartTime;
            } else {
                lt = dct = endTime - startTime;
            }

            int linkThreshold = RealBrowserAgent.wpaLinksThresh;
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> links conut is " + linkscount + " and the threadhold is " + linkThreshold);
            // The XML is built only when the entry count is above the threshold. Otherwise the
            // empty string is returned.
            if (linkscount > linkThreshold) {
                xmlRespAfterPageLoadIssue = "<?xml version=\"1.0\" standalone=\"no\"?>";
                // LOCATION_ID, MD5_CONTENT, ACC_STATUS and the other capitalised tokens stay as
                // literal text in this string.
                String response = "<RESULTS mid=\"" + monitorid + "\" isHttp2=\"" + ishtt2 + "\" colltime=\"" + collectionTime + "\" loaded=\"true\" startTime=\"" + collectionTime + "\" linkscount=\"" + linkscount + "\" csscount=\"" + cssCount + "\" imagescount=\"" + imagesCount + "\" scriptcount=\"" + scriptCount + "\" htmlcount=\"" + htmlCount + "\" otherscount=\"" + othersCount + "\" totalsize=\"" + totalsize + "\" cssSize=\"" + cssSize + "\" otherssize=\"" + othersSize + "\" scriptsize=\"" + scriptSize + "\" htmlsize=\"" + htmlSize + "\" imagessize=\"" + imagesSize + "\" contentLength=\"" + totalDecode + "\" locid=\"LOCATION_ID\" md5=\"MD5_CONTENT\" acontentcheck=\"ACC_STATUS\" accStr=\"ACC_STR\" ucontentcheck=\"UCC_STATUS\" uccStr=\"UCC_STR\" regex=\"REGEX\" regex_check=\"REGEX_STATUS\" pollstatus=\"1\" totalDeSize=\"" + totalDecode + "\" totalEnSize=\"" + totalEncSize + "\" availability=\"1\" rc=\"200\" rt=\"" + dnstime + "\" ct=\"" + ct + "\" fbt=\"" + fbt + "\" dt=\"" + dt + "\" srt=\"" + srt + "\" xmlTime=\"fromPerf\"     dct=\"" + dct + "\" lt=\"" + lt + "\" bt=\"1\" error_code=\"0\" >  ";
                xmlRespAfterPageLoadIssue += "\n" + response + "\n<URLDETAILS>\n</URLDETAILS>\n</RESULTS>";
            }

            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> final Xml from the perf is " + "\n" + xmlRespAfterPageLoadIssue);

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>  exxcpetion while getting the metrics " + e);
        }

        return xmlRespAfterPageLoadIssue;

    }

    /**
     * The page source is kept even after a failed load. If it is longer than wpaThresholdSize, the
     * run is marked unavailable with error code 45002.
     */
    private void ifRetryNeededFromAlternateLocation(WebDriver webdriver) {

        try {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation  going to get the content after the page load failed ");
            htmlresponse = webdriver.getPageSource();
            // htmlStored is cleared each time this method refreshes htmlresponse.
            htmlStored = false;
            boolean isContentDownloaded = (htmlresponse != null && !htmlresponse.isEmpty());
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation  " +
                    " content check done if the content is null " + isContentDownloaded + " and htmlContent Length is " + htmlresponse.length() + " nd WPA size threshold is " + RealBrowserAgent.wpaThresholdSize);

            if (isContentDownloaded && htmlresponse.length() > RealBrowserAgent.wpaThresholdSize) {
                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>>in ifRetryNeededFromAlternateLocation  going to store the content and size of the content is " + htmlresponse.length());

                this.errorcode = 45002;
                this.availability = 0;

            } else {

                EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> couldn't download the content as content is either null or empty ");

            }

        } catch (Exception e) {
            EUMLog.log(mod, "[" + monitorid + "_" + collectionTime + "] :>>>> in ifRetryNeededFromAlternateLocation :  Exception ->  " + Util.getStackTrace(e));

        }
    }
}
