package com.calvodex.eum.DiscoveryFilters.framework;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Regex filter for the child resources that a monitor discovers. The filter is a JSON object of
 * entity type to an object of attribute to regex, e.g.
 * {"CONTAINER":{"CONTAINER_NAME":"web.*","CONTAINER_STATE":"running"}}. A resource of an entity
 * type matches when each of its attribute values named there matches that regex in full; an entity
 * type without a filter matches every resource. The attributes given to the constructor name the
 * entity types and attributes that the monitor knows.
 */
public class DiscoveryFilters {

	private String discoveryFilterRegex;

	private Map<String, List<String>> discoveryAttributes;

	private Map<String, Map<String, Pattern>> patterns = new HashMap<String, Map<String, Pattern>>();

	public DiscoveryFilters(String discoveryFilterRegex, Map<String, List<String>> discoveryAttributes) {
		this.discoveryFilterRegex = discoveryFilterRegex;
		this.discoveryAttributes = discoveryAttributes;
	}

	/**
	 * Status "success", or "failed" with ErrorMessage when the filter is not a JSON object, names
	 * an entity type or attribute that the monitor does not know, or holds a regex that does not
	 * compile. The patterns are kept for doesDiscoveryPatternMatches.
	 */
	public Properties isValidRegexPattern() {
		Properties toRet = new Properties();
		patterns.clear();
		try {
			JSONObject filter = new JSONObject(discoveryFilterRegex);
			for (String entityType : filter.keySet()) {
				List<String> attributes = discoveryAttributes.get(entityType);
				if (attributes == null) {
					return failed(toRet, "Unknown entity type in the discovery filter : " + entityType);
				}
				JSONObject entityFilter = filter.getJSONObject(entityType);
				Map<String, Pattern> entityPatterns = new HashMap<String, Pattern>();
				for (String attribute : entityFilter.keySet()) {
					if (!attributes.contains(attribute)) {
						return failed(toRet, "Unknown attribute " + attribute + " for " + entityType + " in the discovery filter");
					}
					entityPatterns.put(attribute, Pattern.compile(entityFilter.getString(attribute)));
				}
				patterns.put(entityType, entityPatterns);
			}
		} catch (JSONException e) {
			return failed(toRet, "Invalid discovery filter : " + e.getMessage());
		} catch (PatternSyntaxException e) {
			return failed(toRet, "Invalid regex pattern in the discovery filter : " + e.getDescription() + " in " + e.getPattern());
		}
		toRet.setProperty("Status", "success");
		return toRet;
	}

	private Properties failed(Properties toRet, String errorMessage) {
		EUMLog.log("DEBUG", "DiscoveryFilters : " + errorMessage);
		patterns.clear();
		toRet.setProperty("Status", "failed");
		toRet.setProperty("ErrorMessage", errorMessage);
		return toRet;
	}

	/**
	 * A missing attribute value is matched as "".
	 */
	public boolean doesDiscoveryPatternMatches(String entityType, HashMap<String, String> attributeValues) {
		Map<String, Pattern> entityPatterns = patterns.get(entityType);
		if (entityPatterns == null) {
			return true;
		}
		for (Map.Entry<String, Pattern> entry : entityPatterns.entrySet()) {
			String value = attributeValues.get(entry.getKey());
			if (!entry.getValue().matcher(value != null ? value : "").matches()) {
				return false;
			}
		}
		return true;
	}
}
