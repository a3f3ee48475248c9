// Stands in for a Siebel business component of the data bean (com.siebel.data), which no registry
// serves: a query over the records of the data file (SiebelDataBean). The search spec keeps the
// records that have a field of that value; only activated fields can be read.
package com.siebel.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiebelBusComp {

    private final JSONArray records;
    private final Set<String> activeFields = new HashSet<String>();
    private final List<JSONObject> result = new ArrayList<JSONObject>();
    private String searchSpec;
    private int current = -1;

    SiebelBusComp(JSONArray records) {
        this.records = records;
    }

    public void clearToQuery() {
        activeFields.clear();
        searchSpec = null;
    }

    public void activateMultipleFields(SiebelPropertySet fields) {
        activeFields.addAll(fields.names);
    }

    public void setSearchSpec(String searchSpec) {
        this.searchSpec = searchSpec;
    }

    public Boolean executeQuery(Boolean forwardOnly) {
        result.clear();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (searchSpec == null || record.toMap().containsValue(searchSpec)) {
                result.add(record);
            }
        }
        current = -1;
        return !result.isEmpty();
    }

    public Boolean firstRecord() {
        current = 0;
        return current < result.size();
    }

    public Boolean nextRecord() {
        current++;
        return current < result.size();
    }

    public String getFieldValue(String field) {
        if (!activeFields.contains(field)) {
            throw new IllegalStateException("Field " + field + " is not active");
        }
        return result.get(current).optString(field);
    }
}
