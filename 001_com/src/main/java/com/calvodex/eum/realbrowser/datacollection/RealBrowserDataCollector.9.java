package com.calvodex.eum.realbrowser.datacollection;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class RealBrowserDataCollector implements DiscoveryInterface {

    private String monitorId;
    private String apiKey;
    private Long collectionTime;
    private String locationId;
    private String postURL;
    public static String proxyPacUrl="";
    private String clusterName = "";
    public static ConcurrentHashMap<String, String> credentialProfileCache;
    private static boolean isCredProfileLoaded = false;
    private MonitorConfDetails.LocalPersistence saasLocalPersistence = null;
    private LinkedList<String> failedActionIds = null;

    private JSONObject checkWithSite24x7(String payload) throws Exception {
        EUMLog.log("REALBROWSERDC", "RBMDataCollector [" + monitorId + "_" + collectionTime + "] - checking with Site24x7");
        String postUrl = "app/getRealBrowserScript";
		HttpClientInterface con = null;
		Response rsp = null;
		try {
			con = new HttpConnection5(postURL + postUrl);

			con.setContext("default");

			if (ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded()) {
				con.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()),
						ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}

			con.setSOTimeOut(120);
			con.setTimeout(30000L);
			NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
			NVPair customClusterName = new NVPair("s247cn", clusterName);
			NVPair customNVPair = new NVPair("Site24x7-Custom", monitorId + "-" + collectionTime);
			NVPair[] headers = { noCacheNVPair, customNVPair, customClusterName };
			// form elements are filled from the last slot backwards
			int formEleCount = 5;
			NVPair[] formelements = new NVPair[formEleCount];
			formelements[--formEleCount] = new NVPair("apiKey", apiKey);
			formelements[--formEleCount] = new NVPair("key", monitorId.toString());
			formelements[--formEleCount] = new NVPair("lID", locationId);
			formelements[--formEleCount] = new NVPair("saas_action", "evaluate_response");
			formelements[--formEleCount] = new NVPair("payload", payload);

			rsp = con.Post(postUrl, formelements, headers);
		} catch (Exception e) {
			EUMLog.log("HttpConnection exception is : ", Util.getStackTrace(e));
		} finally {
			if (con != null) {
				con.shutdown("default");
			}
		}

		return new JSONObject(new String(rsp.getData()));
	}

	private void addToFailedActions(String actionId) {
		if (failedActionIds == null) {
			String tempStr = saasLocalPersistence.getConfig(monitorId + "_failedActions");
			failedActionIds = new LinkedList<>();
			if (tempStr != null) {
				for (String temp : tempStr.split(",")) {
					failedActionIds.add(temp);
				}
			}
		}

		failedActionIds.add(actionId);
	}

	private static void loadProxyConf() {
        FileInputStream fileInputStream = null;
        Properties proxyProps = new Properties();
        EUMLog.log("default","going to get the proxyPacUrl ");
        try {
            File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "proxyPac.conf");
            if (file.exists() && file.length()>0) {
                fileInputStream = new FileInputStream(file);
                proxyProps.load(fileInputStream);
                if (proxyProps.getProperty("pacUrl")!=null && !proxyProps.getProperty("pacUrl").isEmpty()) {
                    proxyPacUrl = proxyProps.getProperty("pacUrl").trim();
                }
            }
            EUMLog.log("default","after loading the proxyPac.conf pacUrl is " + proxyPacUrl);
        } catch (Exception e){
            EUMLog.log("default", Util.getStackTrace(e));
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                EUMLog.log("default", Util.getStackTrace(e));
            }
        }
    }

    public static void loadCredentialProfileCache() {
        try {
            if (isCredProfileLoaded) {
                return;
            }
            isCredProfileLoaded = true;
            Properties rbmCredConfig = ServerAgentConstants.rbmCredentialProfileConfig;
            if (rbmCredConfig == null || rbmCredConfig.isEmpty()) {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector - No credential profile config found or empty");
                return;
            }
            Encrypter encrypter = new Encrypter("DES", "1123995252729158143");
            for (String key : rbmCredConfig.stringPropertyNames()) {
                String value = ServerAgentConstants.getCredentialProfile(key);
                if (value != null) {
                    // password entries are cached encrypted
                    if (key.toLowerCase().contains("password")) {
                        credentialProfileCache.put(key, encrypter.encrypt(value));
                    } else {
                        credentialProfileCache.put(key, value);
                    }
                }
            }
            EUMLog.log("REALBROWSERDC", "RBMDataCollector - Credential profile cache loaded with " + credentialProfileCache.size() + " entries");
        } catch (Exception exc) {
            EUMLog.log("REALBROWSERDC", "RBMDataCollector - Error loading credential profile cache: " + exc.getMessage());
        }
    }

}
