package com.calvodex.eum.hpe.morpheus.util;

import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HpeConfig holds HPE API config details
 */
public class HpeConfig {
    /**
     * Fields
     */
    private String mid;
    private String locid;
    private String ct;
    private String mtype;
    private String hostname;
    private String port;
    private String username;
    private String password;

    /**
     * Constructor with HashTable
     *
     * @param config HashTable
     */
    public HpeConfig(Hashtable config) {
        // mid, locid and ct are required, because toString on a missing key throws
        // NullPointerException and the object is never built.
        this.mid = config.get("mid").toString();
        this.locid = config.get("locid").toString();
        this.ct = config.get("ct").toString();
        this.mtype = (String)config.get("mt");
        // mt must be present and be a String, or the cast above or this comparison fails.
        if(mtype.equals("HPE_MORPHEUS_MANAGER")){
            // For this type the connection details arrive as separate String entries. A missing
            // key leaves its field null, and a non-String value throws ClassCastException.
            this.hostname = (String)config.get("HostName");
            this.port = (String)config.get("Port");
            this.username = (String)config.get("UserName");
            this.password = (String)config.get("Password");
        }else{
            // Otherwise credentials must be Base64 text of a JSON array. Only its first object is
            // read, and an empty array throws JSONException.
            JSONArray credentials = new JSONArray(new String(Base64.decodeBase64(((String)config.get("credentials")).getBytes())));
            JSONObject credentialObj = credentials.getJSONObject(0);
            this.hostname = credentialObj.getString("hostname");
            // The port is read as a number and stored as a String, so both branches keep the same
            // form.
            this.port = Integer.toString(credentialObj.getInt("port"));
            this.username = credentialObj.getString("username");
            this.password = credentialObj.getString("password");
        }
    }

    /**
     * Gets locid
     * @return locid
     */
    public String getLocid() {
        return locid;
    }

    /**
     * Sets locid
     * @param locid locid
     */
    public void setLocid(String locid) {
        this.locid = locid;
    }

    /**
     * Gets mid
     * @return mid
     */
    public String getMid() {
        return mid;
    }

    /**
     * Sets mid
     * @param mid mid
     */
    public void setMid(String mid) {
        this.mid = mid;
    }

    /**
     * Gets ct
     * @return ct
     */
    public String getCt() {
        return ct;
    }

    /**
     * Sets ct
     * @param ct ct
     */
    public void setCt(String ct) {
        this.ct = ct;
    }

    /**
     * Gets mtype
     * @return mtype
     */
    public String getMtype() {
        return mtype;
    }

    /**
     * Sets mtype
     * @param mtype mtype
     */
    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    /**
     * Gets hostname
     * @return hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets hostname
     * @param hostname hostname
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Gets port
     * @return port
     */
    public String getPort() {
        return port;
    }

    /**
     * Sets port
     * @param port port
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Gets user name
     * @return user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets user name
     * @param username user name
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets password
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets password
     * @param password password
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
