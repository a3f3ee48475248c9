/*
 * Builds a variable extractor from a JSON config holding a response type and a list of name/path
 * pairs. extractAllVariables applies each path to a response body and stores the result under the
 * variable's name. replacedValue then fills ${name} placeholders in later strings from those
 * stored values. Create instances through getInstance, which loads the configuration before
 * returning the object.
 */
package com.calvodex.eum.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParameterForwarding {

	private String responseType;
	private List<VariableConfig> variables = new ArrayList<>();
	/**
	 * Values build up across extractAllVariables and loadExtractedData calls, and a later value
	 * with the same name overwrites an earlier one. getExtractedData returns this map itself, so
	 * changes a caller makes to it show up here.
	 */
	private Map<String, String> extractedData = new HashMap<>();


	public static class VariableConfig {
		private String name;
		private String value;

		public VariableConfig(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "VariableConfig{name='" + name + "', value='" + value + "'}";
		}
	}

	private ParameterForwarding() {
	}

	public static ParameterForwarding getInstance(String jsonConfig) {
		ParameterForwarding instance = new ParameterForwarding();
		instance.loadConfiguration(jsonConfig);
		return instance;
	}

	private void loadConfiguration(String jsonConfig) {
		variables.clear();
		extractedData.clear();

		try {
			JSONObject jsonObject = new JSONObject(jsonConfig);

			// A config without response_type falls back to "J", so every path is read as a JSON
			// path.
			this.responseType = jsonObject.optString("response_type", "J");

			JSONArray varsArray = jsonObject.optJSONArray("variables");

			if (varsArray != null) {
				for (int i = 0; i < varsArray.length(); i++) {
					JSONObject varObj = varsArray.getJSONObject(i);
					String name = varObj.optString("name");
					// optString gives an empty string for a missing key, and variables with an
					// empty name are skipped during extraction.
					String value = varObj.optString("value");


					variables.add(new VariableConfig(name, value));
				}
			}

		} catch (Exception e) {
			// Any parse failure becomes an unchecked exception, so getInstance never hands back a
			// partly loaded instance.
			throw new RuntimeException("Failed to parse JSON configuration: " + e.getMessage(), e);
		}
	}

	public void loadExtractedData(Map<String, String> extractedData) {

		if(extractedData == null) {
			return;
		}

		this.extractedData.putAll(extractedData);
	}

	public Map<String, String> getExtractedData() {
		return extractedData;
	}

	public Map<String, String> extractAllVariables(String response) {
		if (response == null) {
			// A null response leaves every stored value unchanged.
			return extractedData;
		}

		for (VariableConfig variable : variables) {
			if (Util.isEmpty(variable.getName())) {
				continue;
			}

			String path = variable.getValue();
			// If the response type is not J, X or R, the variable is still stored, but with this
			// empty string.
			String extractedValue = "";

			if ("J".equals(this.responseType)) { // For JSON
				extractedValue = ResponseValidationUtil.getJSONPathValidationResponse(response, path);
			} else if ("X".equals(this.responseType)) { // For XPATH
				extractedValue = ResponseValidationUtil.getXPathValidationResponse(response, path);
			} else if ("R".equals(this.responseType)) { // For REGEX
				extractedValue = ResponseValidationUtil.getRegexValidationResponse(response, path);
			}

			extractedData.put(variable.getName(), extractedValue);
		}

		return extractedData;
	}

	/**
	 * Method used to Replace the data
	 */
	public String replacedValue(String value) {

		if (value == null) {
			return value;
		}

		if (extractedData != null && !extractedData.isEmpty()) {
			// With {user=42}, "id=${user}" becomes "id=42"; placeholders whose names are not in
			// the map are left as written.
			return new StrSubstitutor(extractedData).replace(value);
		}
		return value;
	}

	public void clearExtractedData() {
		extractedData.clear();
	}

	@Override
	public String toString() {
		return "ParameterForwardingUtil{" +
				"responseType='" + responseType + '\'' +
				", variables=" + variables +
				", extractedData=" + extractedData +
				'}';
	}
}
