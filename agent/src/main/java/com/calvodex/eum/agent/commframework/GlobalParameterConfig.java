/*
 * Keeps an in-memory cache of global parameters keyed by parameter name. The cache is filled in
 * bulk from an XML document, or one entry at a time from a JSON object. The XML path adds every
 * child of each GLOBAL_PARAMS element under the root without touching names already cached, while
 * the JSON path replaces the entry for its name. Both paths report their outcome as a status
 * string instead of throwing. getNameVsConfigMap hands out the live map, so readers see every
 * later update.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.util.EUMLog;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

public class GlobalParameterConfig {

    /**
     * Assigned only in the constructor and never replaced, so a reference obtained once through
     * getNameVsConfigMap keeps reflecting later loads.
     */
    private HashMap<String, GlobalParameterModal> nameVsConfigMap;
    private String module = "AGENT";

    public GlobalParameterConfig() {
        nameVsConfigMap = new HashMap<>();
    }

    /**
     * Returns "INVALID XML" for null or empty input and "ERROR" if parsing or building an entry
     * throws; entries added before the failure stay cached. "NO CONFIG FOUND" tests the whole
     * cache rather than this document, so a document without GLOBAL_PARAMS still reports "CONFIG
     * LOADED" once an earlier load has filled the map.
     */
    public String updateGlobalParams(String xml) {
        if(xml != null && !xml.isEmpty()) {
            try {
                // getBytes() with no argument encodes with the platform default charset.
                XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xml.getBytes()));
                Vector<XMLNode> children = x.getRootChildNodes();
                Iterator<XMLNode> iter = children.iterator();
                while (iter.hasNext()) {
                    XMLNode childNode = iter.next();
                    // Other root children are ignored, and several GLOBAL_PARAMS blocks are all
                    // read.
                    if (!childNode.getNodeName().equals("GLOBAL_PARAMS")) {
                        continue;
                    }
                    Vector<XMLNode> globalParams = childNode.getChildNodes();
                    Iterator<XMLNode> globalParamsIter = globalParams.iterator();
                    while (globalParamsIter.hasNext()) {
                        childNode = globalParamsIter.next();
                        GlobalParameterModal globalParameterModal = new GlobalParameterModal(childNode);
                        // putIfAbsent keeps the first entry for a name, so reloading XML never
                        // refreshes a cached value; only the JSON overload replaces entries.
                        nameVsConfigMap.putIfAbsent((String) childNode.getAttribute("parameter_name"), globalParameterModal);
                    }
                }
                if(nameVsConfigMap.isEmpty()) return "NO CONFIG FOUND";
                EUMLog.log(module, "GLOBAL_PARAMS("+nameVsConfigMap.size()+") is loaded in cache");
                return "CONFIG LOADED";
            }catch (Exception e) {
                EUMLog.log(module,"Exception while processing GLOBAL_PARAMS : "+e.getMessage());
                return "ERROR";
            }
        }
        return "INVALID XML";
    }

    /**
     * An empty object counts as invalid. The name is read and the entry built before put runs, so
     * a missing field throws first and leaves the cache unchanged.
     */
    public String updateGlobalParams(JSONObject jsonObject) {
        if(jsonObject != null && !( jsonObject.length() == 0)) {
            try {
                nameVsConfigMap.put(jsonObject.getString("parameter_name"), new GlobalParameterModal(jsonObject));
                EUMLog.log(module, "GLOBAL_PARAM(" + jsonObject.getString("parameter_name") + ") is updated in cache");
                return "UPDATED";
            }catch (Exception e) {
                // optString is used so that a missing name does not raise a second exception
                // inside the handler.
                EUMLog.log(module,"Exception while updating GLOBAL_PARAM("+jsonObject.optString("parameter_name")+") : "+e.getMessage());
                return "NOT UPDATED";
            }
        }
        return "INVALID JSON";
    }

    public HashMap<String, GlobalParameterModal> getNameVsConfigMap() {
        return nameVsConfigMap;
    }
}
