/*
 * Holds one vCenter event in a shape ready for JSON output through Gson. SerializedName renames
 * key, eventClass, fullFormattedMessage, createdTime and userName to eventKey, eventType,
 * description, time and username, and the other non-transient fields keep their Java names as
 * keys. Gson skips the transient offset and the five vim25 argument objects, so only the plain
 * name strings reach the output, and callers must copy names into those strings themselves.
 * Strings start as "" so an unset field is written as an empty value; Gson drops nulls by default,
 * so a null field would be left out.
 */
package com.calvodex.eum.vmware.metrics.events;

import com.google.gson.annotations.SerializedName;
import com.vmware.vim25.ComputeResourceEventArgument;
import com.vmware.vim25.DatacenterEventArgument;
import com.vmware.vim25.DatastoreEventArgument;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.VmEventArgument;

public class VMwareEventBean {
    @SerializedName("eventKey")
    private int key;
    /**
     * Transient, so the offset lives only in memory and never appears in the serialized event.
     * Nothing in this class applies it to createdTime.
     */
    private transient int createTimeZoneOffset;
    @SerializedName("eventType")
    private String eventClass = "";
    private String type = "";
    //event argument name
    private String dataCenterName = "";
    private String computeResourceName = "";
    private String hostName = "";
    private String vmName = "";
    private String dsName = "";
    /**
     * The vim25 argument objects are transient. They hold the source data for the name fields but
     * are not serialized.
     */
    private transient DatacenterEventArgument datacenter;
    private transient ComputeResourceEventArgument computeResource;
    private transient HostEventArgument host;
    private transient VmEventArgument vm;
    private transient DatastoreEventArgument ds;
    // Description of the event
    @SerializedName("description")
    private String fullFormattedMessage = "";
    @SerializedName("time")
    private String createdTime = "";
    @SerializedName("username")
    private Object userName = "";
    private String heirarchy = "";
    private String mid = "";
    private String vCenterName = "";

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public int getCreateTimeZoneOffset() {
        return createTimeZoneOffset;
    }

    public void setCreateTimeZoneOffset(int createTimeZoneOffset) {
        this.createTimeZoneOffset = createTimeZoneOffset;
    }

    /**
     * Uses toString, so a stored null makes this throw NullPointerException, while the default ""
     * returns "".
     */
    public String getUserName() {
        return userName.toString();
    }

    public void setUserName(Object userName) {
        this.userName = userName;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFullFormattedMessage() {
        return fullFormattedMessage;
    }

    public void setFullFormattedMessage(String fullFormattedMessage) {
        this.fullFormattedMessage = fullFormattedMessage;
    }

    public DatacenterEventArgument getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(DatacenterEventArgument datacenter) {
        this.datacenter = datacenter;
    }

    public ComputeResourceEventArgument getComputeResource() {
        return computeResource;
    }

    public void setComputeResource(ComputeResourceEventArgument computeResource) {
        this.computeResource = computeResource;
    }

    public HostEventArgument getHost() {
        return host;
    }

    public void setHost(HostEventArgument host) {
        this.host = host;
    }

    public VmEventArgument getVm() {
        return vm;
    }

    public void setVm(VmEventArgument vm) {
        this.vm = vm;
    }

    public DatastoreEventArgument getDs() {
        return ds;
    }

    public void setDs(DatastoreEventArgument ds) {
        this.ds = ds;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getHeirarchy() {
        return heirarchy;
    }

    public void setHeirarchy(String heirarchy) {
        this.heirarchy = heirarchy;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }

    public String getComputeResourceName() {
        return computeResourceName;
    }

    public void setComputeResourceName(String computeResourceName) {
        this.computeResourceName = computeResourceName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    /**
     * Gson reads fields rather than getters, so the lower-case v in this accessor's name does not
     * change the vCenterName key.
     */
    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }
}
