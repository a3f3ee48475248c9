package com.calvodex.eum.chrome;

import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.datacollection.PuppeteerRequestHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Homepage (WPA) data collection in Chrome for the browser image: the page is loaded and measured
 * by the Chromium runner of PuppeteerRequestHandler, and the result is handed back in the form
 * the agent reads from the image: xmlResp (the WPA RESULTS element with the page's timings and its
 * URLDETAILS), errorcode, pollstatus and the name of the zip file, which is put into /logfiles
 * (the agent's RealBrowser/ScreenShots folder).
 */
public class ChromeWPACommonDriver {

    private static final Logger LOG = ChromeLogger.getLogger("HOMEPAGE");
    private static final String SHARED_FOLDER = "/logfiles";

    // attribute of the runner's Url element -> its name in the WPA RESULTS element
    private static final Map<String, String> WPA_NAMES = new HashMap<>();
    static {
        WPA_NAMES.put("ct", "colltime");
        WPA_NAMES.put("responseCode", "rc");
        WPA_NAMES.put("dnstime", "rt");
        WPA_NAMES.put("connectiontime", "ct");
        WPA_NAMES.put("firstbytetime", "fbt");
        WPA_NAMES.put("lastbytetime", "dt");
        WPA_NAMES.put("responseTime", "srt");
        WPA_NAMES.put("loadtime", "lt");
    }

    public Map doDataCollection(Hashtable config) {
        Map<String, Object> response = new HashMap<>();
        PuppeteerRequestHandler handler = new PuppeteerRequestHandler();
        HashMap result = handler.startDatacollection(config);
        if (result != null && result.get("xmlResponse") != null) {
            String xml = result.get("xmlResponse").toString();
            Hashtable<String, String> attributes = handler.getAttribasMap(xml);
            StringBuilder wpaXml = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>\n<RESULTS mt=\"HOMEPAGE\" bt=\"2\"");
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                String name = attribute.getKey();
                if (!name.equals("availability") && !name.equals("dfsbid") && !name.equals("dfsfp")) {
                    wpaXml.append(' ').append(WPA_NAMES.getOrDefault(name, name)).append("=\"").append(Util.escapeXML(attribute.getValue())).append('"');
                }
            }
            // the placeholders of the zip's file-store ids, which the agent fills in after uploading it
            wpaXml.append(" dfsbid=\"#dfsBlockId#\" dfsfp=\"#dfsFilePath#\" availability=\"").append(attributes.getOrDefault("availability", "0")).append("\">\n");
            int details = xml.indexOf("<URLDETAILS>");
            int detailsEnd = xml.indexOf("</URLDETAILS>");
            wpaXml.append(details >= 0 && detailsEnd > details ? xml.substring(details, detailsEnd) : "<URLDETAILS>\n").append("</URLDETAILS>\n</RESULTS>");
            response.put("xmlResp", wpaXml.toString());
            response.put("errorcode", attributes.getOrDefault("error_code", "0"));
            response.put("pollstatus", result.get("pollstatus") != null ? result.get("pollstatus") : "1");
            Object zip = result.get("filename");
            if (zip != null) {
                File zipFile = new File(zip.toString());
                try {
                    Files.move(zipFile.toPath(), new File(SHARED_FOLDER, zipFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    response.put("filename", zipFile.getName());
                } catch (Exception e) {
                    LOG.log(Level.INFO, config.get("mid") + "_" + config.get("ct") + " unable to move " + zipFile + " to " + SHARED_FOLDER + " : " + e);
                }
            }
        }
        LOG.log(Level.INFO, config.get("mid") + "_" + config.get("ct") + " Chrome homepage response " + response);
        return response;
    }
}
