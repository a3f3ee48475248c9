/*
 * Holds one cloud zone read from the manager's zone list. It is marshalled by JAXB as an
 * attributes-only HpeCloud element under the DC root, carrying its name, id, type, monitor id and
 * ct.
 */
package com.calvodex.eum.hpe.morpheus.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class HpeCloudNode {

    private String name;
    private String uuid;
    private String type;
    /**
     * Starts empty so the mid attribute is present even when no monitor id is known for this zone.
     */
    private String mid = "";
    private long ct;

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }


    /**
     * Constant true, so every HpeCloud element is marked as a child resource.
     */
    @XmlAttribute(name = "childResource")
    public boolean getChildResource() {
        return true;
    }

    @XmlAttribute(name = "ct")
    public long getCt() {
        return ct;
    }

    @XmlAttribute(name = "mid")
    public String getMid() {
        return mid;
    }

    @XmlAttribute
    public String getType() {
        return type;
    }

    /**
     * JAXB accepts the annotation on the setter of a getter/setter pair, so uuid is still written
     * as a "uuid" attribute.
     */
    @XmlAttribute
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

}
