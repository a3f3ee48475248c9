package com.calvodex.eum.websitedefacement;

import com.calvodex.eum.agent.util.ApmInsightMetricsUtil;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the Node/Puppeteer scripts through CmdExecutor and reads their output files. pageSize is
 * kept per instance and is overwritten by every getHTMLContent call, so getHTMLSize reports the
 * most recent file read.
 */
public class PuppeteerExecutor {
    private double pageSize;

    public void startPuppeteer(Long monitorid) {
            
         String shFile = System.getProperty("eum.home") + File.separator +"site24x7scripts"+File.separator+"launchPuppeteer.sh";
            String propsFile = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "defacement.properties";
       try {
            // Whitespace in the thread name becomes underscores so the name reaches the script as
            // a single argument token.
            CmdExecutor cmdExe = new CmdExecutor(new String[]{shFile, WebsiteDefacementUtil.getNodePath(monitorid), propsFile, String.valueOf(monitorid), Thread.currentThread().getName().replaceAll("\\s", "_")}, true, monitorid, 10 * 1000L, Boolean.TRUE);  //No I18N
            CMDProcess cmdProcess  = cmdExe.executeTask();
            if(cmdProcess != null) {
             String output = cmdProcess.getFormattedOutput();
                logPuppeteerErr(output,String.valueOf(monitorid));
            }
        } catch (Exception ex) {
            // Failures are only logged; the caller is not told whether the launch worked.
            WebsiteDefacementUtil.log(" Exception while start  Puppeteer ", ex);
        }  

    }
    
    /**
     * The caller's list is changed: the link id and the sanitized thread name are appended to it.
     * Returns "" when the process is null or an exception occurs. A null element throws from
     * isEmpty() before the try block, so no metrics are recorded in that case.
     */
    public String executeJSScript(Long linkid, ArrayList<String> params) {
        
        params.add(String.valueOf(linkid));
        params.add(Thread.currentThread().getName().replaceAll("\\s", "_"));//No I18N
        
        String retVal="";
        long startTime = System.currentTimeMillis();
         CMDProcess cmdProcess;
        String[] cmd = new String[params.size()];
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (param.isEmpty()) {
                cmd[i] = "\"\""; // empty arguments are passed as a quoted empty string  //No I18N
            } else {
                cmd[i] = param;
            }
        }
        try {   

            CmdExecutor cmdExe = new CmdExecutor(cmd, true, linkid, 10 * 1000L, Boolean.TRUE);
            cmdExe.useBashScript();
            cmdProcess  = cmdExe.executeTask();
            if(cmdProcess != null) {
                retVal = cmdProcess.getFormattedOutput(); 
                // Output is scanned for an error block even when the script succeeded.
                logPuppeteerErr(retVal,String.valueOf(linkid));
                
            }
        } catch (Exception ex) {
            WebsiteDefacementUtil.log(" Exception while executeJSScript", ex);   //No I18N
            return retVal;
        } finally {
            // Runs on every path through the try block, so timing is recorded for failed runs too.
            ApmInsightMetricsUtil.addPuppeteerMetrics(startTime);
        }
        return retVal;
    }
   
   /**
    * Parses only the first block of the form DEFACEMENT_LOG{...}DEFACEMENT_LOG. For example, "x
    * DEFACEMENT_LOG{"errors":[]}DEFACEMENT_LOG" gives jsonStart at the marker; the substring
    * starts 14 characters later and ends at jsonEnd + 1, so the closing brace is kept. Null or
    * empty output is ignored.
    */
   public void logPuppeteerErr(String output, String monitorId) {
       String errorLog = "";
       if(StringUtils.isNotEmpty(output)) {
            try {
                String prefix = "DEFACEMENT_LOG";
                int jsonStart = output.indexOf(prefix + "{");
                // If jsonStart is -1, indexOf still searches from index 0, so the check below must
                // require both indexes to be found.
                int jsonEnd = output.indexOf("}" + prefix, jsonStart);
                if(jsonStart != -1 && jsonEnd != -1) {
                    String jsonString = output.substring(jsonStart + prefix.length(), jsonEnd + 1);
                    JSONObject outputJson = new JSONObject(jsonString);
                    JSONArray errors = outputJson.optJSONArray("errors", new JSONArray());  //No I18N
                    // A block with a missing or empty errors array is parsed but raises no event.
                    if (!errors.isEmpty()) {
                        String errorMessages = "";
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.getJSONObject(i);
                            errorMessages += "Code: " + error.optString("code", "") + ", Subcode: " + error.optString("subcode", "") + ", Message: " + error.optString("message", "") + "; ";  //No I18N
                        }
                        String threadName = outputJson.optString("threadName", String.valueOf(monitorId));  //No I18N
                        // For example, with monitorId 123 and threadName "WEBSITEDEFACEMENT_3",
                        // arr is ["", "_3"], giving "123-_3". Names without the marker are kept as
                        // they are.
                        String[] arr = threadName.split("WEBSITEDEFACEMENT");
                        if (arr.length > 1) {
                            threadName = monitorId + "-" + arr[1]; //No I18N
                        }
                        int pagesCount = outputJson.optInt("pagesCount", 0); //No I18N
                        errorLog = "Thread: " + threadName + ", activePages: " + pagesCount + ", Errors: " + errorMessages; //No I18N
                        AppLogEvents.addEvent("DEFACEMENT_PUPPETEER_ERROR",errorLog);  //No I18N
                    }
                    return;
                } else {
                    // Output that has no markers is still reported, cut to its first 500
                    // characters.
                    AppLogEvents.addEvent("DEFACEMENT_PUPPETEER_ERROR", "NO_JSON " + monitorId + " " + output.substring(0, Math.min(500, output.length())));  //No I18N
                    return;
                }
            }
            catch (Exception e) {
                WebsiteDefacementUtil.log(" Exception while parsing Puppeteer error log ", e);  //No I18N
                // Malformed JSON, or an errors entry that is not an object, ends here and is
                // reported with the monitor id.
                AppLogEvents.addEvent("DEFACEMENT_PUPPETEER_ERROR", "EXCEPTION " + monitorId + " " + e.getMessage());  //No I18N
                return;
            }
        }
 }

    
  /**
   * Reads the output file and returns the HTML and size of the HTML Content.
   *
   * @param filePath - The path of the file from which the HTML Content and the size has to be captured
   * @return HTML Content
   */
public String getHTMLContent(String filePath) {
    String html = "";
    File file = new File(filePath);
    if (file.exists()) {
        html = Util.readFile(filePath);
        // The size is updated only when the file exists. Otherwise the previous value stays in
        // place. For example, 2048 bytes gives 2.0 KB.
        pageSize = file.length();
        pageSize = (pageSize / 1024.0);
    }

    return html;
}

/**
 * Gets the size of the HTML content.
 *
 * @return The size of the HTML content in kilobytes
 */
public double getHTMLSize() {

    return pageSize;
}

/**
 * Collects the external domains linked from the puppeteer output file.
 *
 * @param filePath The path to the file containing the output from puppeteer which contains the links
 * @param domainName The domain name of the website being checked for defacement
 * @return comma-separated domains not containing the given domain name, with the first label of
 * longer host names replaced by (.*)
 */
public String getDomainsList(String filePath, String domainName) {

    // A HashSet removes duplicates, so the joined result has no fixed order.
    Set<String> domainList = new HashSet<>(0);
    
    try {
            File file = new File(filePath);    
            if (EUMSecurityUtil.isValidFilePath(file.getAbsolutePath()) && file.exists()) {
                String jsResponse = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                // These exact trimmed outputs are sentinel messages, not link lists.
                if (jsResponse != null && !StringUtils.isBlank(jsResponse) && !jsResponse.trim().equals("Error loading page.") && !jsResponse.trim().equals("No match found!")) {//No I18N
                    String[] pages = jsResponse.split("\n");
                    for (String page : pages) {
                        page = StringUtils.trim(page);
                        if (page.startsWith("LINKS_")) {   //No I18N
                            // Drops the 6-character "LINKS_" prefix.
                            page = page.substring(6);
                            if (Util.isValidURL(page)) {
                                page = page.split("/")[2];  //No I18N
                                // This is a substring test, so any host that contains domainName
                                // anywhere is excluded, not only its subdomains.
                                if (!page.contains(domainName)) {
                                    if (page.split("\\.").length > 2) {
                                        // Hosts with three or more labels have their first label
                                        // replaced. For example, "cdn.other.com" becomes
                                        // "(.*).other.com". Two-label hosts are kept whole.
                                        page = "(.*)" + page.substring(page.indexOf('.'));
                                    }
                                    if (!page.isEmpty()) {
                                        if (!domainList.contains(page)) {
                                            domainList.add(page);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    } catch (Exception ex) {
        WebsiteDefacementUtil.log(" Exception while getting the Domain List ", ex);  //No I18N
    }
    String fetchedSubDomains = new String();
    // Returns "" when no domains were collected or reading failed.
    fetchedSubDomains = String.join(",", domainList);  //No I18N

    return fetchedSubDomains;
}

}
