package com.calvodex.eum.chrome;

import com.calvodex.eum.wpa.datacollection.PuppeteerRequestHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Homepage (WPA) data collection in Chrome for the browser image: the page is loaded and measured
 * by the Chromium runner of PuppeteerRequestHandler, and the result is handed back in the form
 * the agent reads from the image: xmlResp, errorcode, pollstatus and the name of the zip file.
 */
public class ChromeWPACommonDriver {

    private static final Logger LOG = ChromeLogger.getLogger("HOMEPAGE");

    public Map doDataCollection(Hashtable config) {
        Map<String, Object> response = new HashMap<>();
        HashMap result = new PuppeteerRequestHandler().startDatacollection(config);
        if (result != null && result.get("xmlResponse") != null) {
            String xml = result.get("xmlResponse").toString();
            response.putAll(result);
            response.put("xmlResp", xml);
            // a run refused before loading the page carries its code only in the XML
            Object errorCode = result.get("error_code");
            if (errorCode == null) {
                Matcher matcher = Pattern.compile("error_code=\"(\\d+)\"").matcher(xml);
                errorCode = matcher.find() ? matcher.group(1) : "0";
            }
            response.put("errorcode", errorCode);
            response.put("pollstatus", result.get("pollstatus") != null ? result.get("pollstatus") : "1");
            Object zip = result.get("filename");
            if (zip != null) {
                response.put("filename", new File(zip.toString()).getName());
            }
        }
        LOG.log(Level.INFO, config.get("mid") + "_" + config.get("ct") + " Chrome homepage response " + response);
        return response;
    }
}
