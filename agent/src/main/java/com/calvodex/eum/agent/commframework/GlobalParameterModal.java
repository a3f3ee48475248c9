/*
 * Holds one global parameter: its id and name, a flag marking the value as a function expression,
 * the value, and a member id for functions. It can be built from XML attributes, where the Util
 * parsers receive -1 or false as fallbacks, or strictly from JSON. getRenderedValue gives the
 * final text: function values go through GlobalVariablesFunctions with the member id, and plain
 * values come back unchanged.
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
    /**
     * Set only for function parameters; otherwise it keeps the field default 0.
     */
    private int memberId;

    public GlobalParameterModal(long id, String name, boolean fnType, String value, int memberId) {
        this.id = id;
        this.name = name;
        this.fnType = fnType;
        this.value = value;
        this.memberId = memberId;
    }

    /**
     * The flag decides which attribute supplies the value: function_value when function_type is
     * true, otherwise parameter_value.
     */
    public GlobalParameterModal(XMLNode xmlNode) {
          this.id = Util.parseLong((String) (xmlNode.getAttribute("parameter_id")),-1L);
          this.name = (String)(xmlNode.getAttribute("parameter_name"));
          this.fnType = Util.getBooleanValue((String)(xmlNode.getAttribute("function_type")),false);
          this.value = (String)(this.fnType ? xmlNode.getAttribute("function_value") : xmlNode.getAttribute("parameter_value"));
          if(this.fnType){
              this.memberId = Util.parseInt((String)(xmlNode.getAttribute("member_id")),-1);
          }
    }

    /**
     * getLong, getString, getBoolean and getInt throw JSONException on a missing or mistyped key.
     * That makes parameter_id, parameter_name and function_type required, plus function_value and
     * member_id for functions or parameter_value otherwise.
     */
    public GlobalParameterModal(JSONObject jsonObject) {
        this.id = jsonObject.getLong("parameter_id");
        this.name = jsonObject.getString("parameter_name");
        this.fnType = jsonObject.getBoolean("function_type");
        this.value = this.fnType ? jsonObject.getString("function_value") : jsonObject.getString("parameter_value");
        if(this.fnType){
            this.memberId = jsonObject.getInt("member_id");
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

    /**
     * If expansion throws, the failure is logged with the parameter id and the raw value is
     * returned, so callers always get text.
     */
    public String getRenderedValue() {
        try {
            return fnType ? GlobalVariablesFunctions.getReplacedText(value,this.memberId) : value;
        } catch (Exception e) {
            EUMLog.log("AGENT","Exception while rendering variable("+this.id+") : "+e.getMessage());
            return value;
        }
    }

    public int getMemberId() {
        return memberId;
    }
}
