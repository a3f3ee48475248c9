package com.calvodex.eum.firefox;

import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.chrome.ChromeRBMExecutor;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutor;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutorPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays a real-browser script in Firefox on a Windows browser agent or in the browser image. The
 * result carries the steps and error variables as JSON text, the form in which the caller stores
 * and reads it back.
 */
public class BrowserRequestHandler {

    private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");

    private final Hashtable config;

    public BrowserRequestHandler(Hashtable config) {
        this.config = config;
    }

    public Map<String, Object> load(Hashtable config) {
        RealBrowserExecutor rbm = new RealBrowserExecutor();
        ChromeRBMExecutor.configure(rbm, config);
        // the driver hands its steps to the executor registered under the script id
        RealBrowserExecutorPool.addToRBMExecutorPool(config.get("mid") + "_" + config.get("locId") + "_" + config.get("ct"), rbm);
        Map<String, Object> response = new HashMap<>();
        Map result = rbm.execute();
        if (result != null) {
            response.putAll(result);
            if (result.get("steps") instanceof Collection) {
                response.put("steps", new JSONArray((Collection) result.get("steps")).toString());
            }
            if (result.get("errorVariables") instanceof Map) {
                response.put("errorVariables", new JSONObject((Map) result.get("errorVariables")).toString());
            }
        }
        LOG.log(Level.INFO, this.config.get("mid") + "_" + this.config.get("ct") + " Firefox playback response " + response);
        return response;
    }

    /**
     * The Firefox browser image's program for one real-browser run: the request's key=value pairs
     * are the arguments; RealBrowserExecutor plays it and leaves the result in
     * RealBrowser/ScreenShots/res_<mid>_<locId>_<ct>.prop under eum.home, where the agent reads it.
     */
    public static void main(String[] args) {
        Hashtable<Object, Object> config = new Hashtable<>();
        for (String arg : args) {
            String[] keyValuePair = arg.split("=", 2);
            if (keyValuePair.length > 1) {
                config.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        new RealBrowserExecutor().executeFirefoxforWindows(config);
        System.exit(0);
    }
}
