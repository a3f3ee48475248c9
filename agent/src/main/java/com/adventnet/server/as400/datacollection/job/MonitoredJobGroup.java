/*
 * Turns monitoring configuration, given either as nested Maps or as org.json objects, into job
 * groups. Each group pairs a child key with four criteria: job name, username, subsystem and job
 * type. fromMap and fromJson read the same "CHILD_KEY" and "criteria" layout, where each field
 * holds a "match" type and a "values" list, and they hand these to the MonitoredJobCriteria
 * constructor. Any field that is absent or unreadable becomes a match-all criteria. Groups are
 * equal whenever their child keys are equal.
 */
package com.adventnet.server.as400.datacollection.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.json.JSONArray;
import org.json.JSONObject;

@Getter
@ToString
@EqualsAndHashCode(of = "childKey")
public class MonitoredJobGroup {

    private final String             childKey;
    private final MonitoredJobCriteria jobNameCriteria;
    private final MonitoredJobCriteria usernameCriteria;
    private final MonitoredJobCriteria subsystemCriteria;
    private final MonitoredJobCriteria jobTypeCriteria;

    /**
     * Null criteria are replaced by match-all ones, so callers can call matches on every getter
     * without null checks.
     */
    public MonitoredJobGroup(String childKey,
            MonitoredJobCriteria jobNameCriteria,
            MonitoredJobCriteria usernameCriteria,
            MonitoredJobCriteria subsystemCriteria,
            MonitoredJobCriteria jobTypeCriteria) {
        this.childKey           = childKey;
        this.jobNameCriteria    = jobNameCriteria    != null ? jobNameCriteria    : MonitoredJobCriteria.all();
        this.usernameCriteria  = usernameCriteria  != null ? usernameCriteria  : MonitoredJobCriteria.all();
        this.subsystemCriteria = subsystemCriteria != null ? subsystemCriteria : MonitoredJobCriteria.all();
        this.jobTypeCriteria   = jobTypeCriteria   != null ? jobTypeCriteria   : MonitoredJobCriteria.all();
    }

    // ─── Static factory — from Map ──────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static MonitoredJobGroup fromMap(Map<String, Object> map) {
        // A null map still yields a group, keyed "unknown" and matching every job.
        if (map == null) return new MonitoredJobGroup("unknown", null, null, null, null);

        String childKey  = getStringOrDefault(map, "CHILD_KEY", "unknown");
        Object rawCriteria = map.getOrDefault("criteria", Collections.emptyMap());
        // Nested criteria may arrive as a JSONObject instead of a Map.
        if (rawCriteria instanceof JSONObject) {
            // JSON criteria go through the JSON parser. There, a field given as a bare string is
            // match-all, not exact as it is in parseCriteria.
            JSONObject criteriaJson = (JSONObject) rawCriteria;
            return new MonitoredJobGroup(
                    childKey,
                    parseCriteriaJson(criteriaJson, "job_name"),
                    parseCriteriaJson(criteriaJson, "username"),
                    parseCriteriaJson(criteriaJson, "subsystem"),
                    parseCriteriaJson(criteriaJson, "job_type")
            );
        }
        // A criteria value of any other type, such as a string or a list, is treated as empty,
        // which leaves all four fields match-all.
        Map<String, Object> criteria = rawCriteria instanceof Map ? (Map<String, Object>) rawCriteria : Collections.emptyMap();

        return new MonitoredJobGroup(
                childKey,
                parseCriteria(criteria, "job_name"),
                parseCriteria(criteria, "username"),
                parseCriteria(criteria, "subsystem"),
                parseCriteria(criteria, "job_type")
        );
    }

    public static List<MonitoredJobGroup> fromList(List<Map<String, Object>> list) {
        // The empty result is immutable. Null entries in a non-empty list become "unknown"
        // match-all groups instead of being skipped.
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<MonitoredJobGroup> groups = new ArrayList<>(list.size());
        for (Map<String, Object> map : list) {
            groups.add(fromMap(map));
        }
        return groups;
    }

    // ─── Static factory — from JSONObject ───────────────────────────────────

    public static MonitoredJobGroup fromJson(JSONObject json) {
        if (json == null) return new MonitoredJobGroup("unknown", null, null, null, null);

        // optString also returns the default when CHILD_KEY holds JSON null, and it turns a
        // numeric key such as 42 into "42".
        String childKey = json.optString("CHILD_KEY", "unknown");
        JSONObject criteria = json.optJSONObject("criteria");
        // A missing or non-object criteria value leaves all four fields match-all.
        if (criteria == null) criteria = new JSONObject();

        return new MonitoredJobGroup(
                childKey,
                parseCriteriaJson(criteria, "job_name"),
                parseCriteriaJson(criteria, "username"),
                parseCriteriaJson(criteria, "subsystem"),
                parseCriteriaJson(criteria, "job_type")
        );
    }

    public static List<MonitoredJobGroup> fromJsonList(List<JSONObject> list) {
        // This follows the same contract as fromList, for JSON input.
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<MonitoredJobGroup> groups = new ArrayList<>(list.size());
        for (JSONObject json : list) {
            groups.add(fromJson(json));
        }
        return groups;
    }

    // ─── Parsing helpers ─────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static MonitoredJobCriteria parseCriteria(Map<String, Object> criteriaMap, String fieldName) {
        Object raw = criteriaMap.get(fieldName);
        // An absent or null field means no filtering on that attribute.
        if (raw == null) return MonitoredJobCriteria.all();

        if (raw instanceof Map) {
            Map<String, Object> fieldMap = (Map<String, Object>) raw;
            // A missing match type defaults to "all". A values entry that is not a List gives an
            // empty list, which MonitoredJobCriteria treats as match-all whatever the match type.
            String match = getStringOrDefault(fieldMap, "match", MonitoredJobCriteria.MATCH_ALL);
            List<String> values = toStringList(fieldMap.getOrDefault("values", Collections.emptyList()));
            return new MonitoredJobCriteria(match, values);
        }
        // Plain string / number — treat as exact single value (lenient)
        return new MonitoredJobCriteria(MonitoredJobCriteria.MATCH_EXACT, Collections.singletonList(raw.toString()));
    }

    private static MonitoredJobCriteria parseCriteriaJson(JSONObject criteriaMap, String fieldName) {
        JSONObject fieldMap = criteriaMap.optJSONObject(fieldName);
        // Only an object is accepted here, so a field given as a string or an array yields
        // match-all.
        if (fieldMap == null) return MonitoredJobCriteria.all();

        String match = fieldMap.optString("match", MonitoredJobCriteria.MATCH_ALL);
        JSONArray valuesJson = fieldMap.optJSONArray("values");
        // Without a values array the criteria has no values, so isAll is true even for exact or
        // not_exact.
        if (valuesJson == null) return new MonitoredJobCriteria(match, Collections.emptyList());

        List<String> values = new ArrayList<>(valuesJson.length());
        for (int i = 0; i < valuesJson.length(); i++) {
            // Null and JSON-null entries are dropped, and numbers become their text, so 7 becomes
            // "7". The criteria constructor then keeps at most ten non-blank values, upper-cased
            // and cut to 50 characters.
            String value = valuesJson.optString(i, null);
            if (value != null) values.add(value);
        }
        return new MonitoredJobCriteria(match, values);
    }

    private static List<String> toStringList(Object raw) {
        // A single string given instead of a list is ignored, not wrapped.
        if (!(raw instanceof List)) return Collections.emptyList();
        List<?> rawList = (List<?>) raw;
        List<String> result = new ArrayList<>(rawList.size());
        for (Object item : rawList) {
            if (item != null) result.add(item.toString());
        }
        return result;
    }

    private static String getStringOrDefault(Map<String, ?> map, String key, String defaultValue) {
        Object v = map.get(key);
        // A key that is present with a null value is treated as missing.
        return v != null ? v.toString() : defaultValue;
    }
}
