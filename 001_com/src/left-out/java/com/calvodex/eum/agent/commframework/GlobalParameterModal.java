/*
 * Holds one global parameter, either a plain value or a function whose text is rendered for a
 * member, built from direct arguments, from an XML node's attributes or from a JSON object. When
 * the function flag is set, the value is read from the function field instead of the parameter
 * field, and a member id is also read. Rendering returns plain values as they are; function values
 * are passed with the member id to a text-replacement call, and the raw value is returned if that
 * call throws.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.site24x7.globalvariables.GlobalVariablesFunctions;

import org.json.JSONObject;

public class GlobalParameterModal {

    private long id;
    private String name;
    private boolean fnType;
    private String value;
    private int memberId;


    public GlobalParameterModal(long id, String name, boolean fnType, String value, int memberId) {
        this.id = id;
        this.name = name;
        this.fnType = fnType;
        this.value = value;
        this.memberId = memberId;
    }

    public GlobalParameterModal(XMLNode xmlNode) {
        super();
        id = Util.parseLong((String) xmlNode.getAttribute("parameter_id"), -1);
        name = (String) xmlNode.getAttribute("parameter_name");
        fnType = Util.getBooleanValue((String) xmlNode.getAttribute("function_type"), false);
        // memberId is assigned only for functions, so a plain parameter built here keeps memberId
        // at 0.
        value = (String) ((fnType) ? xmlNode.getAttribute("function_value") : xmlNode.getAttribute("parameter_value"));
        if (fnType) {
            memberId = Util.parseInt((String) xmlNode.getAttribute("member_id"), -1);
        }
    }

    public GlobalParameterModal(JSONObject jsonObject) {
        // The org.json getters throw JSONException when a key is absent or has the wrong type, so
        // every key read here must be present.
        id = jsonObject.getLong("parameter_id");
        name = jsonObject.getString("parameter_name");
        fnType = jsonObject.getBoolean("function_type");
        value = (fnType ? jsonObject.getString("function_value") : jsonObject.getString("parameter_value"));
        // member_id is required only when function_type is true.
        if (fnType) {
            memberId = jsonObject.getInt("member_id");
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFunction() {
        return fnType;
    }

    public String getValue() {
        return value;
    }

    public String getRenderedValue() {
        try {
            // The memberId is boxed because the replacement call takes an Integer; any exception
            // is logged with the parameter id and the unrendered value is returned.
            return (fnType ? GlobalVariablesFunctions.getReplacedText(value, Integer.valueOf(memberId), null) : value);
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception while rendering variable(" + id + ") : " + e.getMessage());
        }
        return value;
    }

    /**
     * Returns the same flag as isFunction; GlobalParameterProcessor uses it to re-render function
     * values on every call instead of reusing a cached one.
     */
    public boolean isDynamic() {
        return fnType;
    }

    public int getMemberId() {
        return memberId;
    }
}
