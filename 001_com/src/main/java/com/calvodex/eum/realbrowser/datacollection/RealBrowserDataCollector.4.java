package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EncryptionUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

public class RealBrowserDataCollector implements DiscoveryInterface {

    /**
     * Read once when the class loads, so later changes to eum.home are not picked up.
     */
    private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;
    private String monitorId;
    private Long lastUpdatedTime;
    private int browserType;
    private Long collectionTime;
    private int availability = 0;
    private Long responseTime = -1L;
    private static String hostInfo = "";
    boolean isProbe = false;
    public static boolean isBrowserPropRead = false;
    public boolean isBrowserVersionSwitched = Boolean.FALSE;
    private int switchedBrowserType;
    private int switchedBrowserVersion = 10101;
    public static List<SortedSet<Integer>> availableBrowserVersions = null;


    /**
     * Picks the browser type and version to run with: the configured type if it has any version,
     * else the first of types 1 to 3 that does. If none has one, the switched fields keep their
     * current values.
     */
    public void setAvailableBrowserVersion() {
        if(!isBrowserPropRead) {
            // Set before the read, so the read is tried at most once per class load across all
            // instances.
            isBrowserPropRead = true;
            RealBrowserUtil.getAvailableBrowserVersion("REALBROWSER");
        }
        // The list is indexed by browser type, so it needs entries up to index 3.
        if(availableBrowserVersions.get(browserType).isEmpty()) {
            // Fall back to the first browser type that has a version available
            for(int bType = 1; bType <= 3; bType++) {
                if(!(availableBrowserVersions.get(bType).isEmpty())) {
                    switchedBrowserType = bType;
                    // The set is sorted, so first() is the lowest available version.
                    switchedBrowserVersion = availableBrowserVersions.get(bType).first();
                    isBrowserVersionSwitched = Boolean.TRUE;
                    break;
                }
            }
        } else {
            switchedBrowserType = browserType;
            switchedBrowserVersion = availableBrowserVersions.get(browserType).first();
            isBrowserVersionSwitched = Boolean.TRUE;
        }
    }

    public HashMap getResponseHashMap() {
        HashMap responseMap = new HashMap();
        responseMap.put("xmlResponse",getResponseInXml());
        responseMap.put("respTime", responseTime + "");
        responseMap.put("availability", availability);
        EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : ResponseMap - " + responseMap);
        return responseMap;
    }

    /**
     * Returns script_name if the file already holds a plain step line, or the path of a decrypted
     * temp copy. Returns an empty string if nothing decrypted contains begin_step or any step
     * fails.
     */
    public String getDecrptedScript(String script_name) {
        String filename = "";
        FileWriter fileWriter = null;
        FileInputStream fstream = null;
        BufferedReader br = null;
        String responseContent = "";
        try{
            // Named by monitor id and update time, so each script update gets its own temp file.
            String fileToBeCreated = SCRIPT_DIRECTORY + "temp/" + monitorId + "-" + lastUpdatedTime + ".py";
            // Probes use 0 as the id; otherwise monitorId must parse as a long.
            AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter(!(isProbe) ? Long.parseLong(monitorId) : 0, lastUpdatedTime, hostInfo, isProbe);
            File f = new File(SCRIPT_DIRECTORY + "temp");
            if(!f.exists())
                f.mkdir();
            fstream = new FileInputStream(script_name);
            while (fstream.available() != 0) {
                br = new BufferedReader(new InputStreamReader(fstream,Charset.forName("UTF-8")));
                String line = "";
                while ((line = br.readLine()) != null) {
                    if(!line.trim().isEmpty()) {
                        // A step line in plain text: return the original script
                        if((line.startsWith("begin_step") || line.startsWith("update_intelligent"))) {
                            return script_name;
                        }
                        // Each non-blank line is decrypted on its own.
                        responseContent = responseContent + encrypter.decrypt(line) + "\n";
                    }
                }
            }
            if(!responseContent.isEmpty() && responseContent.contains("begin_step")) {
                fileWriter = new FileWriter(fileToBeCreated);
                fileWriter.write(responseContent);
                EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : fileCreated for loading " + fileToBeCreated);
                filename = fileToBeCreated;
            }
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : Exception while getting the script for update in intelligent play back ");
        } finally {
            try {
                if (fstream != null)
                    fstream.close();
                if (fileWriter != null)
                    fileWriter.close();
                if(br != null)
                    br.close();
            } catch (Exception e) {
                EUMLog.log("REALBROWSERDC", "RBMDataCollector("+monitorId+"_"+collectionTime+") : Excption while closing the streams ");
            }
        }
        return filename;
    }

}
