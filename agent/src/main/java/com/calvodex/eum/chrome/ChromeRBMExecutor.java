package com.calvodex.eum.chrome;

import com.calvodex.eum.realbrowser.play.RealBrowserExecutor;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plays a real-browser script in Chrome: the script is built and run through Jython the same way
 * as for Firefox, with the driver set to chrome. ChromeRBMDriver writes the result of the run to
 * /logfiles/res_<mid>_<locId>_<ct>.prop, which execute reads back.
 */
public class ChromeRBMExecutor extends RealBrowserExecutor {

    private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");

    private boolean isWindows = false;

    public void setWindows(boolean isWindows) {
        this.isWindows = isWindows;
    }

    public void executeRealBrowserScript(Hashtable config) {
        configure(this, config);
        LOG.log(Level.INFO, config.get("mid") + "_" + config.get("ct") + " playing the script in Chrome, windows " + isWindows);
        executeScript();
    }

    // the values of the response file as text, empty when the run wrote none
    public Map execute(Hashtable config) {
        executeRealBrowserScript(config);
        Map<String, Object> response = new HashMap<>();
        File file = new File("/logfiles/res_" + config.get("mid") + "_" + config.get("locId") + "_" + config.get("ct") + ".prop");
        if (file.exists()) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, config.get("mid") + "_" + config.get("ct") + " unable to read " + file + " : " + e);
            }
            for (String key : props.stringPropertyNames()) {
                response.put(key, props.getProperty(key));
            }
        }
        return response;
    }

    /**
     * Sets up rbm from a data collection request. The values may be typed (from the agent) or
     * text (from the command line of the browser image).
     */
    public static void configure(RealBrowserExecutor rbm, Hashtable config) {
        String monitorId = Util.getProperty(config, "mid", "");
        String locId = Util.getProperty(config, "locId", "");
        String collectionTime = Util.getProperty(config, "ct", "0");
        rbm.setMonitorId(monitorId);
        rbm.setLocId(locId);
        rbm.setCollectionTime(Long.parseLong(collectionTime));
        rbm.setScriptId(monitorId + "_" + locId + "_" + collectionTime);
        rbm.setBrowserType(Util.parseInt(Util.getProperty(config, "bt", null), 2));
        rbm.setBrowserVersion(Util.parseInt(Util.getProperty(config, "bv", null), 3501));
        rbm.setThinkTime(Util.parseLong(Util.getProperty(config, "tt", null), 0L));
        rbm.setEncryptionKey(Util.getProperty(config, "encryptionKey", null));
        rbm.setPageLoadTimeout(Util.parseInt(Util.getProperty(config, "pglt", null), 30));
        rbm.captureJSErros(Util.getBooleanValue(Util.getProperty(config, "jserr", null), false));
        rbm.setTestPlayBack(Util.getBooleanValue(Util.getProperty(config, "isTestPlayBack", null), false));
        rbm.setScriptFileName(Util.getProperty(config, "sfn", null));
        rbm.setGlobalParams(Util.getProperty(config, "globalparams", "_sep_"));
        rbm.isSeleniumScript(Util.getBooleanValue(Util.getProperty(config, "isSeleniumScript", null), false));
        rbm.isUpdatedScript(Util.getBooleanValue(Util.getProperty(config, "isUpdatedScript", null), false));
        rbm.setEditScript(Util.getBooleanValue(Util.getProperty(config, "isEditScript", null), false));
        rbm.setPollNow(Util.getBooleanValue(Util.getProperty(config, "isPollNow", null), false));
        rbm.setConsoleErrorsEnabled(Util.getBooleanValue(Util.getProperty(config, "isCe", null), false));
        rbm.setWaterFallChartRequired(Util.getBooleanValue(Util.getProperty(config, "wfc", null), false));
        rbm.setHeadersRequired(Util.getBooleanValue(Util.getProperty(config, "headerEnabled", null), false));
        rbm.setScreenShotDc(Util.getBooleanValue(Util.getProperty(config, "ssDc", null), false));
        rbm.setScriptUpdated(Util.getBooleanValue(Util.getProperty(config, "scriptUpdated", null), false));
        if (config.get("scriptTimeout") != null) {
            rbm.setScriptTimeOut(Util.parseInt(config.get("scriptTimeout").toString(), 0));
        }
        if (config.get("proxyPacUrl") != null) {
            rbm.setPacProxyUrl(config.get("proxyPacUrl").toString(), "true");
        }
        if (config.get("hn") != null && config.get("hv") != null) {
            rbm.setHeaders(config.get("hn").toString(), config.get("hv").toString());
        }
        rbm.isHTMLResponseRequired(Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), false));
        rbm.isTroubleScreenShotRequired(Util.getBooleanValue(Util.getProperty(config, "storeTroubleScrnSht", null), false));
        rbm.setCurrentStatus(Util.parseInt(Util.getProperty(config, "currStat", null), 0));
        rbm.setBlockDomains(Util.getProperty(config, "blockDomains", ""));
        rbm.setPostURL(Util.getProperty(config, "postUrl", ""));
        if (config.get("ut") != null) {
            rbm.setLastUpdatedTime(Util.parseLong(config.get("ut").toString(), 0L));
        }
        if (config.get("hostInfo") != null) {
            rbm.setHostInformation(config.get("hostInfo").toString());
        }
        rbm.setResolution(Util.getProperty(config, "resolution", ""));
        rbm.setUserAgent(Util.getProperty(config, "ua", ""));
        if (config.get("ipType") != null) {
            rbm.setIpType(config.get("ipType").toString());
        }
        if (config.get("acceptUntrustedCertificates") != null) {
            rbm.setAcceptUntrustedCertificates(Util.getBooleanValue(config.get("acceptUntrustedCertificates").toString(), true));
        }
    }
}
