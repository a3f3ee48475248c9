/*
 * Root of the XML document the manager collector returns. JAXB writes it as a DC element whose
 * attributes carry the manager's identity (mid, locid, ct, mt, hostname, port) and the run status
 * (availability, script fields, error_code, responseTime). Zones nest inside it as HpeCloud
 * elements and storage servers as Storage elements. The collector sets the fields through the
 * setters and marshals the object once at the end of a run.
 */
package com.calvodex.eum.hpe.morpheus.manager;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "DC")
public class HpeMorphusManagerNode {

    private String mid;
    private String locid;
    /**
     * Boxed, so an unset ct is null and JAXB leaves the ct attribute out.
     */
    private Long ct;
    private String mt;
    private String hostName;
    private String port;
    /**
     * 1 when the manager answered, 0 after a failed connection or an empty zone response.
     */
    private int availability;
    private int script_availability;
    private long script_responsetime;
    /**
     * Stays 0 unless the collector records 10001, 5401 or 10005.
     */
    private int error_code;
    private String script_message;
    private long responseTime;

    /**
     * Both lists start empty, so with no cloud or storage data the XML has no child elements and
     * the getters return a list, not null.
     */
    private List<HpeCloudNode> cloudNodes  = new ArrayList<>();
    private List<HpeStorageServerNode> storageNodes = new ArrayList<>();

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public void setCt(Long ct) {
        this.ct = ct;
    }


    public void setMt(String mt) {
        this.mt = mt;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setScript_availability(int script_availability) {
        this.script_availability = script_availability;
    }

    public void setScript_responsetime(long script_responsetime) {
        this.script_responsetime = script_responsetime;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setCloudNodes(List<HpeCloudNode> cloudNodes) {
        this.cloudNodes = cloudNodes;
    }


    @XmlAttribute(name = "mid")
    public String getMid() {
        return mid;
    }

    @XmlAttribute(name = "locid")
    public String getLocid() {
        return locid;
    }

    @XmlAttribute(name = "ct")
    public Long getCt() {
        return ct;
    }


    @XmlAttribute(name = "mt")
    public String getMt() {
        return mt;
    }

    @XmlAttribute(name = "hostname")
    public String getHostName() {
        return hostName;
    }

    @XmlAttribute(name = "port")
    public String getPort() {
        return port;
    }

    @XmlAttribute(name = "availability")
    public int getAvailability() {
        return availability;
    }

    @XmlAttribute(name = "script_availability")
    public int getScript_availability() {
        return script_availability;
    }

    @XmlAttribute(name = "script_responsetime")
    public long getScript_responsetime() {
        return script_responsetime;
    }

    @XmlAttribute(name = "error_code")
    public int getError_code() {
        return error_code;
    }

    @XmlAttribute(name = "script_message")
    public String getScript_message() {
        return script_message;
    }

    public void setScript_message(String script_message) {
        this.script_message = script_message;
    }

    /**
     * Without a name, the attribute takes the property name "responseTime".
     */
    @XmlAttribute
    public long getResponseTime() {
        return responseTime;
    }

    /**
     * Each list entry becomes one HpeCloud element whose attributes come from HpeCloudNode.
     */
    @XmlElement(name="HpeCloud")
    public List<HpeCloudNode> getCloudNodes() {
        return cloudNodes;
    }

    /**
     * Each storage server becomes one Storage element whose attributes come from
     * HpeStorageServerNode.
     */
    @XmlElement(name="Storage")
    public List<HpeStorageServerNode> getStorageNodes() {
        return storageNodes;
    }

    public void setStorageNodes(List<HpeStorageServerNode> storageNodes) {
        this.storageNodes = storageNodes;
    }
}
