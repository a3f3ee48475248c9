/*
 * Exposes agent status over GET. The JSON endpoints report build versions, package versions and
 * whitelist counts, another path echoes the caller's address as plain text, and every other
 * request gets an auto-refreshing HTML table of request, failure and worker counters. Routing is
 * by substring match on the trimmed request URI, tested in a fixed order, so the first matching
 * path wins. The JSON branches read environment variables, one system property and static counters
 * of other collectors. The HTML page reads the twelve hourly slots kept by DataCollectionServlet
 * and averages them. Each JSON branch returns early, and only an exception there sends a 500
 * status.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.agent.filters.DCIpRefreshTask;
import com.calvodex.eum.agent.filters.RequestVerificationFilter;
import com.calvodex.eum.chrome.ChromeUtil;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class MetricsServlet extends HttpServlet {

    private static String iplist = null;

    /**
     * Every value shown comes from environment variables or from static fields of other classes,
     * read at the moment of the request.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        // A null or empty URI and a URI matching no branch fall through to the HTML page. An
        // exception inside a branch sends an error status instead.
        if (req.getRequestURI() != null && !req.getRequestURI().isEmpty()) {
            try {
                String reqUri = Util.trim(req.getRequestURI());
                // The match uses contains, not endsWith, so any URI holding /buildStats anywhere
                // matches, and a URI holding several of these paths takes the first one in this
                // order.
                if (reqUri.contains("/buildStats")) {
                    String colomns = Util.trim(req.getParameter("fieldNames"));
                    // A list shorter than five characters is replaced by all six defaults, so
                    // fieldNames=abcd returns every field. Names are matched exactly and
                    // case-sensitively, with no trimming after the split, so "BuildVersion,
                    // JavaPath" returns only BuildVersion; unknown names are skipped.
                    if (colomns == null || colomns.isEmpty() || colomns.length() < 5) {
                        colomns = "BuildVersion,JavaPath,JavaVersion,Docker101BuildVer,Docker125BuildVer,Docker145BuildVer";
                    }
                    JSONObject jsonObj = new JSONObject();
                    for (String colomnName : colomns.split(",")) {

                        if ("BuildVersion".equals(colomnName)) {
                            jsonObj.put(colomnName, Util.trim(System.getenv("s247_build_version")));
                        } else if ("JavaPath".equals(colomnName)) {
                            jsonObj.put(colomnName, Util.trim(System.getenv("JAVA_HOME")));
                        } else if ("JavaVersion".equals(colomnName)) {
                            // Unlike its neighbours, this value comes from the running JVM's
                            // system property, not from the environment.
                            jsonObj.put(colomnName, Util.trim(System.getProperty("java.version")));
                        } else if ("Docker101BuildVer".equals(colomnName)) {
                            jsonObj.put(colomnName, Util.trim(System.getenv("Docker101_docker_build_version")));
                        } else if ("Docker125BuildVer".equals(colomnName)) {
                            jsonObj.put(colomnName, Util.trim(System.getenv("Docker125_docker_build_version")));
                        } else if ("Docker145BuildVer".equals(colomnName)) {
                            jsonObj.put(colomnName, Util.trim(System.getenv("Docker145_docker_build_version")));
                        }
                    }
                    res.setContentType("application/json");
                    res.getWriter().print(jsonObj.toJSONString());
                    return;
                } else if (reqUri.contains("/packagesVersion")) {
                    String requiredcolomn = Util.trim(req.getParameter("fieldNames"));
                    // Only a null or empty list is replaced by the default. For example,
                    // fieldNames=CPUCORES returns just that field, while CPUCORES,MEMORYMB
                    // returns just those two.
                    if (requiredcolomn == null || requiredcolomn.isEmpty()) {
                        // NODE16V is handled below but is absent from this default, so it appears
                        // only when named explicitly.
                        requiredcolomn = "JDKVERSION,PHANTOMJSV,NODEV,XVFBV,HAPROXYV,PUPPETEERV,PROPREADV,MTRV,CURLV,DIGV,OSV,KERNELV,CPUCORES," +
                                "MEMORYMB,THREADPOOLSIZE,RBMPOOLSIZE,WPAPOOLSIZE,LIGHTHOUSEV,LIGHTHOUSEPUPPETEERV,LIGHTHOUSENPMV,CSVERSION,PASSCHANGETIME";
                    }
                    JSONObject packageJson = new JSONObject();
                    // Each name yields at most one key, and a name repeated in the list just
                    // writes the same key again.
                    for (String colomnName : requiredcolomn.split(",")) {
                        if ("JDKVERSION".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("jdk_version")));
                        } else if ("PHANTOMJSV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("phantomjs_version")));
                        } else if ("NODEV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("node_version")));
                        } else if ("XVFBV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("xvfb_version")));
                        } else if ("HAPROXYV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("haproxy_version")));
                        } else if ("PUPPETEERV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("puppeteer_version")));
                        } else if ("PROPREADV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("propread_version")));
                        } else if ("MTRV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("mtr_version")));
                        } else if ("CURLV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("curl_version")));
                        } else if ("DIGV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("dig_version")));
                        } else if ("OSV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("os_version")));
                        } else if ("KERNELV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("kernel_version")));
                        } else if ("CPUCORES".equals(colomnName)) {
                            // setServerStats runs only in this branch; MEMORYMB does not call it,
                            // and the default list puts CPUCORES ahead of MEMORYMB.
                            ChromeUtil.setServerStats();
                            packageJson.put(colomnName, Util.trim(ChromeUtil.getcpuCores()));
                        } else if ("MEMORYMB".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(ChromeUtil.getphysicalRamSize()));
                        } else if ("THREADPOOLSIZE".equals(colomnName)) {
                            // The three pool sizes are stored as read from QueueManager's static
                            // fields, without the trim applied to the string values.
                            packageJson.put(colomnName, QueueManager.tempThreadPoolSize);
                        } else if ("RBMPOOLSIZE".equals(colomnName)) {
                            packageJson.put(colomnName, QueueManager.tempRbmPoolSize);
                        } else if ("WPAPOOLSIZE".equals(colomnName)) {
                            packageJson.put(colomnName, QueueManager.tempWpaPoolSize);
                        } else if ("LIGHTHOUSEV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("lighthouse_version")));
                        } else if ("NODE16V".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("node16_version")));
                        } else if ("LIGHTHOUSEPUPPETEERV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("lhpuppet_version")));
                        } else if ("LIGHTHOUSENPMV".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("lh_npm_version")));
                        } else if ("CSVERSION".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("cs_version")));
                        } else if ("PASSCHANGETIME".equals(colomnName)) {
                            packageJson.put(colomnName, Util.trim(System.getenv("pass_change_time")));
                        }
                    }
                    res.setContentType("application/json");
                    res.getWriter().print(packageJson.toJSONString());
                    return;
                } else if (reqUri.contains("/myIp")) {
                    // Writes, as plain text, the address the container reports for this
                    // connection; behind a proxy, that is the proxy's address.
                    res.getWriter().print(req.getRemoteAddr());
                    return;
                } else if (reqUri.contains("/getWhitelistedIp")) {
                    // Both sources are pipe-separated strings; only their counts are returned,
                    // never the addresses themselves.
                    String s247DcIps = DCIpRefreshTask.loadDCIps();

                    String baseAllowedIps = RequestVerificationFilter.getBaseAllowedIps();
                    int dcIpCount = countIps(s247DcIps);
                    int baseAllowedIpCount = countIps(baseAllowedIps);

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("dcIpCount", dcIpCount);
                    jsonObj.put("baseAllowedIpCount", baseAllowedIpCount);
                    jsonObj.put("totalIPCount", dcIpCount + baseAllowedIpCount);

                    res.setContentType("application/json");
                    res.getWriter().print(jsonObj.toJSONString());
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        try {
            int getAverageRequest = 0;
            int getAverageDown = 0;
            // Slots 10 and 11 are shown as the previous and current hour, so both arrays must hold
            // at least 12 entries.
            int lastReqCount = DataCollectionServlet.req_Count_Per_Hr[10];
            int currReqCount = DataCollectionServlet.req_Count_Per_Hr[11];
            int lastDownCount = DataCollectionServlet.failed_Count_Per_Hr[10];
            int currDownCount = DataCollectionServlet.failed_Count_Per_Hr[11];
            int currActiveThreads = DataCollectionServlet.activeThreads;
            int urlCount = URLDataCollector.urlReqCount;
            int wpaReqCount = GeckoDataCollector.wpaCount;
            //smtpDataCollectorCount
            int smtpDataCollectorCount = Constants.smtpDataCollectorCount;
            int smtpWorkerThreadCount = Constants.smtpWorkerThreadCount;
            //popDataCollectorCount
            int popDataCollectorCount = Constants.popDataCollectorCount;
            int popWorkerThreadCount = Constants.popWorkerThreadCount;
            //imapDataCollectorCount
            int imapDataCollectorCount = Constants.imapDataCollectorCount;
            int imapWorkerThreadCount = Constants.imapWorkerThreadCount;
            // rbm values
            int rbmQ = RealBrowserDataCollector.rbmQ;
            int rbmWorker = RealBrowserDataCollector.rbmworker;
            int fireFoxAvg = RealBrowserDataCollector.fireFoxAvg;
            int noOfPlayBack = RealBrowserDataCollector.noOfPlayBack;

            int totalrequest = 0;
            int totaldown = 0;
            // Sums all twelve slots, and the integer division below truncates: for example, 30
            // requests over 12 slots average to 2.
            for (int i = 0; i <= 11; i++) {
                totalrequest += DataCollectionServlet.req_Count_Per_Hr[i];
                totaldown += DataCollectionServlet.failed_Count_Per_Hr[i];

            }
            getAverageRequest = totalrequest / 12;
            getAverageDown = totaldown / 12;
            StringBuilder sb = new StringBuilder();
            {
                sb.append("<HTML>\n");
                sb.append("<HEAD>\n");
                sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"/>\n");
                // The page reloads itself every 5 seconds, so each refresh is a new GET through
                // this method.
                sb.append("<meta http-equiv=\"refresh\" content=\"5\"/>\n");
                sb.append("</HEAD>\n");
                sb.append("<BODY  leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" >\n");
            }
            // Presence alone selects the mail view, even with an empty value such as
            // ?mailServerMetrics=. That view has six cells: the SMTP, POP and IMAP collector and
            // worker counts.
            if (req.getParameter("mailServerMetrics") != null) {
                sb.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                sb.append("<tr>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(smtpDataCollectorCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(smtpWorkerThreadCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(popDataCollectorCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(popWorkerThreadCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(imapDataCollectorCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"16.66%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(imapWorkerThreadCount);
                sb.append("</td>\n");
                sb.append("</tr>\n");
                sb.append("</table>\n");
            } else {
                // The default view has twelve cells at 8% each: last, current and average
                // requests, the same three for failures, then active threads, URL count, WPA
                // count, RBM queue, RBM workers and the Firefox figure.
                sb.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                sb.append("<tr>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(lastReqCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(currReqCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(getAverageRequest);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(lastDownCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(currDownCount);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(getAverageDown);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(currActiveThreads);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(urlCount);
                sb.append("</td>\n");

                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(wpaReqCount);
                sb.append("</td>\n");
                //rbm count
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                sb.append(rbmQ);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
                sb.append(rbmWorker);
                sb.append("</td>\n");
                sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
                // Shows the average with the playback count in parentheses, for example 42(3).
                sb.append(fireFoxAvg + "(" + noOfPlayBack + ")");
                sb.append("</td>\n");
                sb.append("</tr>\n");
                sb.append("</table>\n");
            }
            sb.append("</BODY>\n");
            sb.append("</HTML>\n");
            res.getWriter().println(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the non-blank tokens between literal pipes. Null or empty input gives 0, and "a||b| "
     * gives 2 because the empty and space-only tokens are skipped.
     */
    private static int countIps(String pipeSeparatedIps) {
        if (pipeSeparatedIps == null || pipeSeparatedIps.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (String token : pipeSeparatedIps.split("\\|")) {
            if (!token.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
