package com.calvodex.eum.realbrowser.datacollection;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RealBrowserDataCollector implements DiscoveryInterface
{
	private boolean isScreenShotDC = false;
	private String monitorId;
	private boolean isTestPlayBack;
	private String apiKey;
	private Long collectionTime;
	private String locationId;
	private String idcLocURL;
	private int availability = 0;
	
	private String dfsBlockId =  null;
	private String dfsFilePath = null;

	private boolean isDiscovery = false;
	public static boolean isWindows = com.calvodex.eum.util.Util.isWindows();
	private int size = 6;
	private String clusterName = "";
	private boolean isPollNow = Boolean.FALSE;
	private static String skippingRetriesForErrorcode;

	public static boolean isGeckoPropRead = false;

	static String preferedBrowserVersion="101"; //By default preferred browser version is 101
	static boolean isWfcEnabledForOnPremise = false;
	static boolean enableBrowserVersionSwitching = false;
	public static boolean isBrowserPropRead = false;
	public static AtomicInteger numberOfSuccessfulBrowserSwitches = new AtomicInteger();
	public static AtomicInteger numberOfBrowserSwitches = new AtomicInteger();
	static boolean isDownSSRetryForRBMPoller=false;
	public static ConcurrentHashMap<String, String> credentialProfileCache = new ConcurrentHashMap<>();
	private static boolean isCredProfileLoaded = false;

	public static final Set<Integer> SAAS_ERRORS_TO_ALERT = new HashSet<Integer>()
	{
		{
			add(11001);
		}
	};

	public static final Set<Integer> TEMPLATE_CHANGE_SUSPECTED_ERR_CODE=new HashSet<Integer>()
	{
		{
			add(5407);
			add(5408);
			add(5409);
			add(5410);
		}
	};

	/**
	 * Stores one result file and returns its block id and path under the keys "dfsBlockId" and
	 * "dfsFilePath". The map is empty when nothing was stored. Exceptions are logged and never
	 * thrown to the caller.
	 */
	public Hashtable<String, String> storeFileInDFS(File file) {
		EUMLog.log("REALBROWSERDC",
				"[" + monitorId + "_" + collectionTime + "] : RBMDataCollector :Going to storeFileInDFS , monitorid="
						+ monitorId + " , filePath=" + file.getAbsolutePath());

		HttpClientInterface con = null;
		FileInputStream fis = null;
		Hashtable<String, String> dfsDets = new Hashtable<>();
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			// A missing or zero-length file skips the upload and leaves the map empty.
			if (!file.exists() || file.length() <= 0) {
				EUMLog.log("REALBROWSERDC",
						"[" + monitorId + "_" + collectionTime + "] : RBMDataCollector : File does not exist = "
								+ file.getAbsolutePath());
			} else {
				boolean isRemoteAgent = false;
				String javaAgent = System.getProperty("javaagent");
				// The upload is posted over HTTP when the "javaagent" system property is "true" or
				// the host is Windows. Otherwise the file goes directly through
				// Util.storeFileInDFS.
				if ((javaAgent != null && javaAgent.equals("true")) || isWindows) {
					isRemoteAgent = true;
				}
				EUMLog.log("REALBROWSERDC",
						"[" + monitorId + "_" + collectionTime + "] :RBMDataCollector : File Details-->absolutePath="
								+ file.getAbsolutePath() + ", name=" + file.getName() + ",  length=" + file.length());
				if (!isRemoteAgent) {
					Long userId = 0L;
					String fp = "screenshots";

					if (file.getName().endsWith(".html")) {
						fp = "htmlresponse";
					}

					String filePath = monitorId + File.separator + fp + File.separator;
					Hashtable<String, String> dfsResponse = Util.storeFileInDFS(userId.toString(), file);
					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
							+ "] :XULAgentRequestHandler : DFS STORE RESP=" + dfsResponse);
					// Only the keys present in the reply are copied, so either key may be absent
					// from the result.
					if (dfsResponse != null) {
						Object object = null;

						object = dfsResponse.get("blockID");
						if (object != null) {

							dfsDets.put("dfsBlockId", object.toString());
						}

						object = dfsResponse.get("filePath");
						if (object != null) {

							dfsDets.put("dfsFilePath", object.toString());
						}
					}
				} else {
					NVPair[] formelements = new NVPair[size];
					formelements[0] = new NVPair("APIKEY", apiKey);
					formelements[1] = new NVPair("MONITORID", "" + monitorId);
					formelements[2] = new NVPair("mType", "REALBROWSER");
					formelements[3] = new NVPair("LOCATIONID", "" + locationId);
					formelements[4] = new NVPair("COLL_TIME", "" + collectionTime);
					// The retention value defaults to 24. Poll-now or test playback sets it to -1,
					// and that check comes first, so it wins over the screenshot case. A
					// screenshot run with availability 1 sets it to 1.
					int dfsTTL = 24;
					if (isPollNow || isTestPlayBack) {
						dfsTTL = -1;
					} else if (isScreenShotDC && availability == 1) {
						dfsTTL = 1;
					}
					formelements[5] = new NVPair("DFS_FILE_TTL", String.valueOf(dfsTTL));
					int arrPointer = 6;
					if (ObjectHolder.isProbe()) {
						formelements[arrPointer++] = new NVPair("FROM_POLLER", "TRUE");
					}

					String multipartFileName = "HTML_RESP_FILE";
					// The multipart field name follows the file extension: ".zip" uses ZIP_FILE,
					// ".png" or ".webp" uses IMG_FILE, and any other extension uses
					// HTML_RESP_FILE.
					if (file.getName().endsWith(".zip")) {
						multipartFileName = "ZIP_FILE";
					} else if (file.getName().endsWith(".png") || file.getName().endsWith(".webp")) {
						multipartFileName = "IMG_FILE";
					}
					MultipartNVPair[] multipart = new MultipartNVPair[1];
					multipart[0] = new MultipartNVPair(multipartFileName, file);

					con = new HttpConnection5(idcLocURL);
					con.setContext("default");

					if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
						con = setConnectionProxy(con);
					}
					con.setSOTimeOut(120);
					// The cast to long happens before the multiply, giving 30 * 1000 = 30000.
					con.setTimeout((long) 30 * 1000);
					NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
					NVPair customClusterName = new NVPair("s247cn", clusterName);
					// Every post carries a no-cache header and the cluster name, which may be
					// empty.
					NVPair[] headers = {nocacheNVpair, customClusterName};

					EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
							+ "] :RBMExecutor : just before posting -->LocUrl=" + idcLocURL + ", formelements="
							+ formelements + ", headers=" + headers + ", File Size in KB="
							+ file.length() / 1024);
					Response rsp = null;
					rsp = con.PostMultipart(idcLocURL, formelements, multipart, headers);
					if (rsp != null) {
						byte[] wbresponse = rsp.getData();
						if (wbresponse != null) {
							String xmlResp = new String(wbresponse);
							EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
									+ "] :RBMExecutor : xmlResp from ReceiveMultiPartServlet =" + xmlResp
									+ " Receieved Response=" + rsp.toString());
							// A reply without an XML prolog returns the map still empty. The
							// finally block still runs, so the file is deleted and the connection
							// is shut down.
							if (!xmlResp.startsWith("<?xml")) {
								EUMLog.log("REALBROWSERDC",
										"[" + monitorId + "_" + collectionTime
												+ "] :RBMExecutor : <?xml tag is not present in reponse=" + xmlResp
												+ "\n. So Returned Back in getDFSDetails");
								return dfsDets;
							}
							XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
							XMLNode rootnode = x.getRootNode();
							// Concatenating with "" turns a missing attribute into the text
							// "null". That text is then stored in the map as if it were a real
							// value.
							String dfsFilePath = (String) "" + rootnode.getAttribute("dfsfp");
							String dfsBlockId = (String) "" + rootnode.getAttribute("dfsbid");

							EUMLog.log("REALBROWSERDC",
									"[" + monitorId + "_" + collectionTime + "] :RBMExecutor : dfsFilePath="
											+ dfsFilePath + ", dfsBlockId=" + dfsBlockId);
							dfsDets.put("dfsBlockId", dfsBlockId);
							dfsDets.put("dfsFilePath", dfsFilePath);
						}
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
					+ "] :RBMExecutor :Exception while storeHtmlResponseInDFS=" + com.calvodex.eum.util.Util.getStackTrace(e));
		} finally {
			// The input file is deleted on every path once its path passes validation: after a
			// successful store, an empty or missing file, a non-XML reply or an exception. Callers
			// must not expect the file to remain afterwards.
			try {
				if (file != null && com.calvodex.eum.util.EUMSecurityUtil.isValidFilePath(file.getAbsolutePath())) {
					file.delete();
				}
				if (con != null) {
					con.shutdown("default");
				}
				if (fis != null) {
					fis.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				EUMLog.log("REALBROWSERDC", "[" + monitorId + "_" + collectionTime
						+ "] :RBMExecutor :Exception while deleting file=" + com.calvodex.eum.util.Util.getStackTrace(e));
			}
		}

		return dfsDets;
	}

	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	private int callTraceDepthThreshold = 2;
	/**
	 * The flag values are distinct powers of two, so they can be combined and tested as bits.
	 */
	private static final int NO_FLAGS = 0;
	private static final int FLAG_RECHECK_DC = 1;
	private static final int FLAG_CHECK_SITE24X7 = 2;
	private static final int FLAG_SAAS_INSTALLABLE = 4;
	private int saasScriptVersion = -1;
	private String saasApp = null;
	private MonitorConfDetails.LocalPersistence saasLocalPersistence = null;
	private LinkedList<String> failedActionIds = null;


	static {
		// This block runs once, when the class loads. The proxy settings, the credential cache and
		// the retry-skip list are set up only on a probe.
		if (!isGeckoPropRead) {
			isGeckoPropRead = true;
			if (ObjectHolder.isProbe()) {
				loadProxyConf();
				loadCredentialProfileCache();
				// Each code sits between two pipes, including the first and the last.
				skippingRetriesForErrorcode = "|5314|5306|5404|5405|5406|5399|5301|5301|5302|5303|5304|5305|5306|5307|5308|5309|5310|5311|5312|5208|5203|5105|5603|5114|9011|9012|";
			}
			readGeckoProp();
		}
		// This check runs after readGeckoProp, so it sees any value that read sets.
		if(enableBrowserVersionSwitching && (ObjectHolder.isProbe()|| RealBrowserUtil.isFileForBrowserSwitchingLocationAgentPresent)){
			RealBrowserUtil.initializeBrowserSwitching("REALBROWSER");
		}
	}
}
