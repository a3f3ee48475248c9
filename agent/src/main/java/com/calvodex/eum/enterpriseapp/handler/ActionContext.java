/*
 * Immutable bundle of a request's JSON, a configuration map and a property map, handed to
 * handlers. The forMonitor factory looks both maps up in the process-wide monitor configuration,
 * using a monitor id derived from mid and monitor type. When anything is missing it substitutes
 * empty maps and logs a warning, so construction does not fail on absent configuration.
 */
package com.calvodex.eum.enterpriseapp.handler;

import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActionContext {

    private static final EnterpriseAppLogger LOGGER = new EnterpriseAppLogger(ActionContext.class.getSimpleName());

    private final Map<String, Object> config;
    private final Map<String, String> properties;
    private final JSONObject request;

    private ActionContext(Map<String, Object> config, Map<String, String> properties, JSONObject request) {
        // Copies into unmodifiable insertion-ordered maps so later changes to the caller's maps do
        // not leak in; a null map becomes an empty one.
        this.config = Collections.unmodifiableMap(new LinkedHashMap<>(config != null ? config : Collections.emptyMap()));
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties != null ? properties : Collections.emptyMap()));
        this.request = request;
    }

    @SuppressWarnings("unchecked")
    public static ActionContext forMonitor(JSONObject keyvaluemsg, String mid, String monitorType) {
        MonitorConfDetails confDetails = ObjectHolder.getInstance().getMonitorConfDetails();

        // Without the configuration holder neither map can be looked up, so the context carries
        // only the request.
        if (confDetails == null) {
            LOGGER.warn("MonitorConfDetails not initialized; using empty context for mid=" + mid);
            return new ActionContext(new HashMap<>(), new HashMap<>(), keyvaluemsg);
        }
        String monitorId = Util.getMonitorId(mid, monitorType);
        Map<String, Object> config = (Map) confDetails.getCacheConfiguration().get(monitorId);
        if (config == null) {
            LOGGER.warn("No cached config for monitorId=" + monitorId + " (mid=" + mid + ", monitorType=" + monitorType + ")");
            config = new HashMap<>();
        }
        Map<String, String> properties = (Map) confDetails.getCacheProperties().get(monitorId);
        if (properties == null) {
            LOGGER.warn("No cached properties for monitorId=" + monitorId + " (mid=" + mid + ", monitorType=" + monitorType + ")");
            properties = new HashMap<>();
        }

        return new ActionContext(config, properties, keyvaluemsg);
    }

    public static ActionContext of(JSONObject request, Map<String, Object> config, Map<String, String> properties) {
        return new ActionContext(config, properties, request);
    }

    /**
     * Properties are applied after config, so a key present in both takes the property's value.
     * For example, config timeout=30 and property timeout="60" merge to "60". The result is a
     * fresh mutable map.
     */
    public Map<String, Object> buildMonitorDetails() {
        HashMap<String, Object> merged = new HashMap<>(config);
        merged.putAll(properties);
        return merged;
    }

    public Map<String, Object> getConfig() {return config;}

    public Map<String, String> getProperties() {return properties;}

    public JSONObject getRequest() {return request;}
}
