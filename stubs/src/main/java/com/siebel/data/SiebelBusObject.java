// Stands in for a Siebel business object of the data bean (com.siebel.data), which no registry
// serves: the business components of one business object of the data file (SiebelDataBean).
package com.siebel.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiebelBusObject {

    private final JSONObject components;

    SiebelBusObject(JSONObject components) {
        this.components = components;
    }

    public SiebelBusComp getBusComp(String name) {
        return new SiebelBusComp(components.optJSONArray(name) == null ? new JSONArray() : components.getJSONArray(name));
    }
}
