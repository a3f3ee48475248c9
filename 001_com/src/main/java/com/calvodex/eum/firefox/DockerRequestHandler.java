package com.calvodex.eum.firefox;

import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;

import java.util.Hashtable;
import java.util.Map;

/**
 * Firefox data collection inside the browser image: a real-browser script is played by the local
 * Firefox player (the pool would send it back to this image's docker socket); homepage collection
 * goes through the same executor pool as on the browser agent.
 */
public class DockerRequestHandler {

    public Map getResponse(Hashtable monitorProperties) {
        if ("REALBROWSER".equals(monitorProperties.get("mt"))) {
            return new BrowserRequestHandler(monitorProperties).load(monitorProperties);
        }
        return new RealBrowserExecutorPool().execute(monitorProperties);
    }
}
