/*
 * Runs an external scan of a domain whose JSON result reports counts of insecure headers, missed
 * headers and insecure cookies, and returns the outcome as XML under the key xmlResponse.
 * startDatacollection first loads the request settings into fields. Unless called through
 * discover, it then runs the scan as a Docker batch or a local Puppeteer script that writes JSON
 * to a per-run temp file, parses that file and deletes it before updateResponseProps builds the
 * reply. The fields errorCode, availability and headersReponseMap carry results between these
 * steps, and none of them is reset at the start of a call.
 */
package com.calvodex.eum.headerscan.datacollection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.DefacementContainerClient;
import com.calvodex.eum.websitedefacement.PuppeteerExecutor;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class HeaderScanDataCollector implements DiscoveryInterface {
    public static final String DOMAIN = "domain";
    /**
     * Only when hs_retry_count equals this value does a failed scan (error 11002) also set
     * availability to 0.
     */
    public static final int MAX_RETRY_COUNT = 2;
    public static final String HS_RETRY_COUNT = "hs_retry_count";
    /**
     * Reported when any of the three issue counts in the scan JSON is above zero, together with
     * availability 0.
     */
    public static final int HEADER_SCAN_ISSUES_FOUND = 11951;
    private String domain = "";
    private String username = "";
    private String password = "";

    private HashMap responseMap = new HashMap();
    private long locationId = -1;
    private long collectionTime;
    private int availability = 1;
    private int errorCode = 0;
    private long monitorId;
    private static final String HEADER_SCAN_DIRECTORY = System.getProperty("eum.home") + File.separator + "HeaderScan" + File.separator;
    private static final String HEADER_SCAN_RESPONSE_DIRECTORY = HEADER_SCAN_DIRECTORY + "temp_response" + File.separator;
    private static String propsFile = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "defacement.properties";
    private String localFilePath = "";
    private Map<String, Object> headersReponseMap = new HashMap<>();
    private PuppeteerExecutor executor = new PuppeteerExecutor();
    private String nodePath = "";
    private boolean isDiscovery = false;
    private int hsRetryCount = 0;
    private long uId;
    private boolean isTools = false;

    @Override
    public HashMap discover(Hashtable hashtable) {
        // Discovery mode skips the directory, the scan and the file, so on a fresh instance the
        // reply holds only the request values, availability 1 and error code 0.
        this.isDiscovery = true;
        return startDatacollection(hashtable);
    }

    @Override
    public HashMap startDatacollection(Hashtable hashtable) {
        setProperties(hashtable);
        if (!isDiscovery) {
            StringBuilder sb = new StringBuilder();
            // The scan writes its output into this directory, so if it cannot be created no scan
            // runs and error 11002 is recorded.
            boolean created = Util.createDirectory(HEADER_SCAN_RESPONSE_DIRECTORY, sb);
            if (created) {
                WebsiteDefacementUtil.log(sb.toString());
                String flowName;
                String result;
                if (WebsiteDefacementUtil.IS_DOCKER_FLOW) {
                    flowName = "Playwright (docker)";
                    result = executeDockerFlow();
                } else {
                    flowName = "Puppeteer";
                    result = executePuppeteer();
                }
                WebsiteDefacementUtil.log("HeaderScan CMD output [" + flowName + "] " + monitorId + " " + result);
                parseResponse();
                deleteFile();
            } else {
                WebsiteDefacementUtil.log("HEADER_SCAN_RESPONSE_DIRECTORY creation failed");
                errorCode = 11002;
            }
        }
        updateResponseProps();
        return responseMap;
    }

    private void deleteFile() {
        File tempFile = new File(localFilePath);
        // The file is removed only when its path passes EUMSecurityUtil.isValidFilePath and it
        // exists; the result of delete is ignored, so a file that cannot be removed stays in
        // temp_response.
        if (EUMSecurityUtil.isValidFilePath(tempFile.getAbsolutePath())) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    private void parseResponse() {
        String responseStr = Util.readFile(localFilePath);
        if (StringUtils.isNotEmpty(responseStr)) {
            try {
                // The parsed map is stored before the counts are checked, so even when a check
                // throws, its entries still go into the reply through updateResponseProps.
                headersReponseMap = getObjectMapper().readValue(responseStr, HashMap.class);
                // An absent key unboxes null, and a value too large for int comes back as a Long.
                // Both throw and are caught below, which marks the result as failed.
                if ((int) headersReponseMap.get("insecure_headers_ct") > 0 ||
                        (int) headersReponseMap.get("missed_headers_ct") > 0 ||
                        (int) headersReponseMap.get("insecure_cookies_ct") > 0) {
                    // Because || stops at the first true test, a positive insecure_headers_ct
                    // means the later keys are never read and their absence cannot throw.
                    errorCode = HEADER_SCAN_ISSUES_FOUND;
                    availability = 0;
                }
            } catch (Exception e) {
                WebsiteDefacementUtil.log("Exception on parsing headerscan response", e);
                errorCode = 11002;
            }
        } else {
            errorCode = 11002;
        }

    }

    private void setProperties(Hashtable config) {
        isTools = Boolean.valueOf(Util.getProperty(config, "is_tools", String.valueOf(Boolean.FALSE)));
        uId = Util.parseLong(Util.getProperty(config, "uid", "0"), 0);
        locationId = Util.parseLong(Util.getProperty(config, "locid", "-1"), -1);
        monitorId = Util.parseLong(Util.getProperty(config, "mid", "0"), 0);
        // An absent or unparsable ct falls back to the current time; ct also names the output
        // file, so two runs for one monitor with the same ct share a path.
        collectionTime = Util.parseLong(Util.getProperty(config, "ct", String.valueOf(System.currentTimeMillis())), System.currentTimeMillis());
        domain = Util.getProperty(config, DOMAIN, domain);
        username = Util.getProperty(config, "username", username);
        password = Util.getProperty(config, "password", password);
        hsRetryCount = Util.parseInt(Util.getProperty(config, HS_RETRY_COUNT, "0"), 0);
        // Example: mid 42 and ct 1000 give HEADER_SCAN_RESPONSE_DIRECTORY followed by
        // 42_1000.json.
        localFilePath = HEADER_SCAN_RESPONSE_DIRECTORY + monitorId + "_" + collectionTime + ".json";
        nodePath = WebsiteDefacementUtil.getNodePath(monitorId);
        // Tools runs jump straight to MAX_RETRY_COUNT, so in tools mode any 11002 failure sets
        // availability to 0 on the first try.
        if (isTools) {
            hsRetryCount = MAX_RETRY_COUNT;
        }
    }

    private String executePuppeteer() {
        ArrayList<String> params = new ArrayList<>();
        String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executePuppeteer.sh";
        String jsFile = HEADER_SCAN_DIRECTORY + "headerScanExecutor.js";

        // Arguments are passed by position: script, JS file, node path, properties file, then
        // domain, output file, the 30000 timeout, username and password, so their order must be
        // kept.
        params.add(shFile);
        params.add(jsFile);
        params.add(nodePath);
        params.add(propsFile);

        params.add(domain);
        params.add(localFilePath);
        params.add("30000");
        params.add(username);
        params.add(password);

        return executor.executeJSScript(monitorId, params);

    }

    private String executeDockerFlow() {
        try {
            JSONObject spec = new JSONObject();
            spec.put("mt", "HEADERSCAN");
            spec.put("monitorid", String.valueOf(monitorId));
            spec.put("url", domain);
            spec.put("fileName", localFilePath);
            // Same 30000 scan timeout as the Puppeteer flow; the wait given to sendBatch below is
            // 60000 ms, double that.
            spec.put("timeout", 30000);
            // org.json removes a key when its value is put as null, so nulls become empty strings
            // to keep both keys in the spec.
            spec.put("username", username == null ? "" : username);
            spec.put("password", password == null ? "" : password);
            int wsTimeoutMs = 60 * 1000;
            return DefacementContainerClient.sendBatch(spec.toString(), wsTimeoutMs);
        } catch (Exception ex) {
            WebsiteDefacementUtil.log("HeaderScan docker flow failed " + monitorId, ex);
            errorCode = 11002;
            return "";
        }
    }

    private void updateResponseProps() {
        // Example: hsRetryCount 1 with error 11002 leaves availability 1, while hsRetryCount 2
        // with 11002 sets it to 0.
        if (hsRetryCount == MAX_RETRY_COUNT && errorCode == 11002) {
            availability = 0;
            WebsiteDefacementUtil.log("Unable to get headerscan response isTools " + isTools);
        }
        Map<String, String> nodeAttr = new HashMap<>();
        nodeAttr.put("mid", String.valueOf(monitorId));
        String value;
        // Each parsed value is written back as JSON text, so a string keeps its quotes (abc
        // becomes "abc") and nested objects stay JSON. A scan key named mid would overwrite the
        // one put above, while the four entries put after the loop always win.
        for (Map.Entry<String, Object> entry : headersReponseMap.entrySet()) {
            value = "";
            try {
                value = getObjectMapper().writeValueAsString(entry.getValue());
            } catch (Exception e) {
                WebsiteDefacementUtil.log("Exception on parsing headerscan response", e);
            }
            nodeAttr.put(entry.getKey(), value);
        }
        nodeAttr.put(HS_RETRY_COUNT, String.valueOf(hsRetryCount));
        nodeAttr.put("availability", String.valueOf(availability));
        nodeAttr.put("error_code", String.valueOf(errorCode));
        nodeAttr.put("ct", String.valueOf(collectionTime));
        responseMap.put("xmlResponse", Util.getResponseAsXML(nodeAttr));
    }

    private static ObjectMapper getObjectMapper() {
        return new ObjectMapper();
    }

    /**
     * Example: uid 5, mid 42, ct 1000 and message ok give HEADERSCAN-5-42-1000-ok; a null argument
     * prints as null.
     */
    private static String getLogString(Long uid, Long mid, Long ct, String message) {
        return String.format("%s-%s-%s-%s-%s", "HEADERSCAN", uid, mid, ct, message);
    }
}
