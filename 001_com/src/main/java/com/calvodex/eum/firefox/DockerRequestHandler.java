package com.calvodex.eum.firefox;

import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;

import java.util.Hashtable;
import java.util.Map;

/**
 * Firefox data collection inside the browser image: the request goes through the same executor
 * pool as on the browser agent (real-browser playback or homepage collection).
 */
public class DockerRequestHandler {

    public Map getResponse(Hashtable monitorProperties) {
        return new RealBrowserExecutorPool().execute(monitorProperties);
    }
}
