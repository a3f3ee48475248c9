/*
 * Serves agent status over HTTP GET. A request URI containing "/buildStats", "/packagesVersion" or
 * "/myIp" gets a short plain answer, and any other request gets a small HTML table of counters.
 * The first two endpoints take a comma-separated fieldNames parameter and look up each known name
 * in environment variables, system properties or static fields of other agent classes. They return
 * the pairs as one JSON object. The HTML page reads static counters that other classes update, so
 * each call is a snapshot of shared state read directly, with no locking.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.chrome.ChromeUtil;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

@SuppressWarnings("deprecation")
public class MetricsServlet extends HttpServlet{
	private static String iplist = null;

	/**
	 * The endpoint branch and the HTML branch have separate try blocks. A failure while building
	 * the HTML page is only printed and sends no error status.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response) {

		/***Multiple endpoint**/
		if(request.getRequestURI()!=null && !request.getRequestURI().isEmpty()) {
			try {

				String requestUri = Util.trim(request.getRequestURI()); 
				// Matching is by substring, checked in this order, so a URI holding both
				// "/buildStats" and "/myIp" is answered as build stats.
				if(requestUri.contains("/buildStats")) {

					String requiredFields = Util.trim(request.getParameter("fieldNames"));
					// A value shorter than 5 characters, such as "a,b", is replaced by the full
					// default list. Names that match none of the branches below are skipped, so
					// "Foo,JavaVersion" yields only a JavaVersion entry.
					if(requiredFields==null || requiredFields.isEmpty() || requiredFields.length()<5) {
						requiredFields = "BuildVersion,JavaPath,JavaVersion,ChromeDocBuildVer,FFDocBuildVer,Chromev88DocBuildVer,Docker101BuildVer";
					}
					JSONObject statsJson = new JSONObject();
					// A duplicate name puts the same key again, so the later put overwrites it
					// with the same value.
					for(String fieldName: requiredFields.split(",")) {
						if("BuildVersion".equals(fieldName)) {
							// These values come straight from environment variables, and
							// System.getenv returns null for an unset variable before Util.trim
							// sees it.
							statsJson.put(fieldName, Util.trim(System.getenv("s247_build_version")));
						}else if("JavaPath".equals(fieldName)) {
							statsJson.put(fieldName, Util.trim(System.getenv("JAVA_HOME")));
						}else if("JavaVersion".equals(fieldName)) {
							// This is the only build field read from a JVM system property rather
							// than from the environment.
							statsJson.put(fieldName, Util.trim(System.getProperty("java.version")));
						}else if("ChromeDocBuildVer".equals(fieldName)) {
							statsJson.put(fieldName, Util.trim(System.getenv("docker_rbm_build_version")));
						}else if("FFDocBuildVer".equals(fieldName)) {
							statsJson.put(fieldName, Util.trim(System.getenv("FF_docker_build_version")));
						}else if("Chromev88DocBuildVer".equals(fieldName)) {
							statsJson.put(fieldName, Util.trim(System.getenv("chromev88_docker_build_version")));
						}
						else if("Docker101BuildVer".equals(fieldName)) {
							statsJson.put(fieldName, Util.trim(System.getenv("Docker101_docker_build_version")));
						}
					}
					// The return ends the request here, so the HTML page below is not appended
					// after the JSON.
					response.getWriter().print(statsJson.toJSONString());
					return;
				}
				else if(requestUri.contains("/packagesVersion")) {

					String requiredcolomn = Util.trim(request.getParameter("fieldNames"));
					// This follows the same pattern as build stats but with a threshold of 14
					// characters. A short request like "NODEV,MTRV" (10 characters) falls back to
					// the full default list of 17 names.
					if(requiredcolomn==null || requiredcolomn.isEmpty() || requiredcolomn.length()<14) {
						requiredcolomn = "JDKVERSION,PHANTOMJSV,NODEV,XVFBV,HAPROXYV,PUPPETEERV,PROPREADV,MTRV,CURLV,DIGV,OSV,KERNELV,CPUCORES,MEMORYMB,THREADPOOLSIZE,RBMPOOLSIZE,WPAPOOLSIZE";
					}
					JSONObject packstatsJson = new JSONObject();
					for(String colomnName: requiredcolomn.split(",")) {
						if("JDKVERSION".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("jdk_version")));
						}else if("PHANTOMJSV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("phantomjs_version")));
						}else if("NODEV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("node_version")));
						}else if("XVFBV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("xvfb_version")));
						}else if("HAPROXYV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("haproxy_version")));
						}else if("PUPPETEERV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("puppeteer_version")));
						}else if("PROPREADV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("propread_version")));
						}else if("MTRV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("mtr_version")));
						}else if("CURLV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("curl_version")));
						}else if("DIGV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("dig_version")));
						}else if("OSV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("os_version")));
						}else if("KERNELV".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(System.getenv("kernel_version")));
						}
						else if("CPUCORES".equals(colomnName)) {
							// setServerStats runs only for CPUCORES. In the default list CPUCORES
							// comes before MEMORYMB, so there it runs before the memory size is
							// read.
							ChromeUtil.setServerStats();
							packstatsJson.put(colomnName, Util.trim(ChromeUtil.getcpuCores()));
						}
						else if("MEMORYMB".equals(colomnName)) {
							packstatsJson.put(colomnName, Util.trim(ChromeUtil.getphysicalRamSize()));
						}
						else if("THREADPOOLSIZE".equals(colomnName)) {
							// The three pool sizes are QueueManager static fields put into the
							// JSON as they are, without Util.trim.
							packstatsJson.put(colomnName, QueueManager.tempThreadPoolSize);
						}
						else if("RBMPOOLSIZE".equals(colomnName)) {
							packstatsJson.put(colomnName, QueueManager.tempRbmPoolSize);
						}
						else if("WPAPOOLSIZE".equals(colomnName)) {
							packstatsJson.put(colomnName, QueueManager.tempWpaPoolSize);
						}

					}
					response.getWriter().print(packstatsJson.toJSONString());
					return;
				}else if(requestUri.contains("/myIp")) {
					// getRemoteAddr gives the address of the connecting peer, which is a proxy's
					// address when the request passes through one.
					response.getWriter().print(request.getRemoteAddr());
					return;
				}
			}catch(Exception e) {

				// If the URI matches none of these endpoints, the request falls through and gets
				// the HTML metrics page instead. If one of them fails, an error status is sent.
				e.printStackTrace();
				try {
					// sendError can itself throw, for example when the response is already
					// committed, so it is wrapped and that failure is only printed.
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
		}/*** Multiple endpoint end**/

		try
		{

			int averageRequest = 0;
			int lastDownCount = 0;
			int currDownCount = 0;
			int currActiveThreads = 0;
			int urlCount =0;
			int wpaReqCount =0;
			int averageDown = 0;
			int smtpDataCollectorCount =0;
			int smtpWorkerThreadCount =0;
			int popDataCollectorCount = 0;
			int popWorkerThreadCount = 0;
			int imapDataCollectorCount = 0;
			int imapWorkerThreadCount = 0;

			// Slot 10 is shown as the previous value and slot 11 as the current one, for both
			// requests and failures, so both arrays must hold at least 12 entries.
			int lastReqCount = DataCollectionServlet.req_Count_Per_Hr[10];
			int currReqCount = DataCollectionServlet.req_Count_Per_Hr[11];
			lastDownCount = DataCollectionServlet.failed_Count_Per_Hr[10];
			currDownCount = DataCollectionServlet.failed_Count_Per_Hr[11];
			currActiveThreads = DataCollectionServlet.activeThreads;
			urlCount = URLDataCollector.urlReqCount;
			wpaReqCount = GeckoDataCollector.wpaCount;
			smtpDataCollectorCount = Constants.smtpDataCollectorCount;
			smtpWorkerThreadCount = Constants.smtpWorkerThreadCount;
			popDataCollectorCount = Constants.popDataCollectorCount;
			popWorkerThreadCount = Constants.popWorkerThreadCount;
			imapDataCollectorCount = Constants.imapDataCollectorCount;
			imapWorkerThreadCount = Constants.imapWorkerThreadCount;

			int rbmQ = RealBrowserDataCollector.rbmQ;
			int rbmWorker = RealBrowserDataCollector.rbmworker;
			int fireFoxAvg = RealBrowserDataCollector.fireFoxAvg;
			int noOfPlayBack = RealBrowserDataCollector.noOfPlayBack;

			int totalrequest = 0;
			int totaldown = 0;

			// The averages add all twelve slots, 0 to 11, and divide by 12 with integer division.
			// Totals of 30 requests and 5 failures therefore show as 2 and 0.
			for ( int i =0;i<=11;i++)
			{
				totalrequest  += DataCollectionServlet.req_Count_Per_Hr[i]; 
				totaldown += DataCollectionServlet.failed_Count_Per_Hr[i]; 
			}
			averageRequest = totalrequest/12;
			averageDown = totaldown/12;

			StringBuilder sb = new StringBuilder();
			sb.append("<HTML>\n");
			sb.append("<HEAD>\n");
			sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"/>\n");
			// The refresh meta tag makes the browser reload the page every 5 seconds, so the table
			// follows the live counters.
			sb.append("<meta http-equiv=\"refresh\" content=\"5\"/>\n");
			sb.append("</HEAD>\n");
			sb.append("<BODY  leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" >\n");
			// Only the presence of mailServerMetrics matters, so even an empty value selects the
			// mail table. That table has six cells at 16.66% each: a collector count and a worker
			// count for each of SMTP, POP and IMAP.
			if(request.getParameter("mailServerMetrics")!=null)
			{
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

			}
			else
			{
				// Twelve cells at 8% each fill 96% of the row. The order is previous, current and
				// average requests, then the same three for failures, then active threads,
				// urlCount, wpaReqCount, rbmQ, rbmWorker and the fireFoxAvg cell.
				sb.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
				sb.append("<tr>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
				sb.append(lastReqCount);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
				sb.append(currReqCount);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
				sb.append(averageRequest);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
				sb.append(lastDownCount);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
				sb.append(currDownCount);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
				sb.append(averageDown);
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
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
				sb.append(rbmQ);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#FFFF99\">");
				sb.append(rbmWorker);
				sb.append("</td>\n");
				sb.append("<td style=\"border: 1px solid black\" width=\"8%\" align=\"center\" bgcolor=\"#CCFF99\">");
				// This cell joins two counters, so fireFoxAvg 40 and noOfPlayBack 3 appear as
				// "40(3)".
				sb.append(fireFoxAvg+"("+noOfPlayBack+")");
				sb.append("</td>\n");
				sb.append("</tr>\n");
				sb.append("</table>\n");
			}

			sb.append("</BODY>\n");
			sb.append("</HTML>\n");				
			response.getWriter().println(sb.toString());
		}catch(Exception e) {

			e.printStackTrace();
		}

	}

}
