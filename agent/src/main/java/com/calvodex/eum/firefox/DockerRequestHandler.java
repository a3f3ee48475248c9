package com.calvodex.eum.firefox;

import com.calvodex.eum.firefox.wpa.gecko.WPACommonRequestHandler;

import java.util.Hashtable;
import java.util.Map;

/**
 * Firefox data collection inside the browser image: a real-browser script is played by the local
 * Firefox player and a homepage is collected by the local Firefox page-speed collector (the agent's
 * executor pool would send either back to this image's docker socket).
 */
public class DockerRequestHandler {

    public Map getResponse(Hashtable monitorProperties) {
        if ("REALBROWSER".equals(monitorProperties.get("mt"))) {
            return new BrowserRequestHandler(monitorProperties).load(monitorProperties);
        }
        return new WPACommonRequestHandler().startDatacollection(monitorProperties);
    }
}
