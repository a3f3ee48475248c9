/*
 * Holds one vCenter task for JSON output through Gson, with taskId, startTime, taskName and status
 * as renamed keys and every transient field left out. Epoch-millisecond times are kept next to the
 * string forms, and setStartTimeInMillis also writes startTime as an ISO-8601 instant. setEntity
 * does more than store the entity: it fills resourceType and resourceValue, works out delay and
 * snapshots the fault message. Callers therefore need to set start time, queue time and error
 * before setEntity, or those derived values keep their earlier state.
 */
package com.calvodex.eum.vmware.metrics.task;

import com.google.gson.annotations.SerializedName;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;

import java.time.Instant;

public class VMwareTaskInfoBean {
    //task-id.
    @SerializedName("taskId")
    private String key = "";
    //started time of task
    @SerializedName("startTime")
    private String startTime = "";
    //delay taken
    private long delay = 0;
    /**
     * The transient string times are set only by their own setters and are never derived from the
     * millisecond fields.
     */
    private transient String completedTime;
    private transient String queuedTime;

    private transient long startTimeInMillis;
    private transient long queueTimeInMillis;
    private transient long completeTimeInMillis;
    //name of the task
    @SerializedName("taskName")
    private String name;
    //task execution status
    @SerializedName("status")
    private TaskInfoState state;

    protected transient LocalizedMethodFault error;

    /**
     * Serialized snapshot of the fault text, taken by setEntity. getError instead reads the live
     * fault on each call.
     */
    private String errorMessage = "";
    private String resourceType = "";
    private String resourceValue = "";
    private String entityName = "";
    private String vCenterName = "";
    private String mid = "";

    protected transient String descriptionId;
    protected transient ManagedObjectReference entity;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException if setState was never called, since state starts null.
     */
    public String getState() {
        return state.value();
    }

    public void setState(TaskInfoState state) {
        this.state = state;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getQueuedTime() {
        return queuedTime;
    }

    public void setQueuedTime(String queuedTime) {
        this.queuedTime = queuedTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
        // A null entity sets both resource fields to null, which Gson by default leaves out of the
        // output instead of writing "".
        this.resourceValue = entity!=null?entity.getValue():null;
        this.resourceType = entity!=null?entity.getType():null;
        //calculate the delay if possible
        if (startTimeInMillis > 0 && queueTimeInMillis > 0 && startTimeInMillis > queueTimeInMillis) {
            delay = startTimeInMillis - queueTimeInMillis;
        }
        // Without a fault, the earlier errorMessage is kept ("" by default).
        if(error != null){
            errorMessage = error.getLocalizedMessage();
        }
    }

    public long getDelay() {
        return delay;
    }

    public String getError() {
        if (error == null) {
            return "";
        }
        return error.getLocalizedMessage();
    }

    public void setError(LocalizedMethodFault error) {
        this.error = error;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getResourceValue() {
        return resourceValue;
    }

    public String getResourceType() {
        return resourceType;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
        // Instant.toString gives ISO-8601 UTC, so 1500 becomes "1970-01-01T00:00:01.500Z". This
        // replaces any startTime set before.
        this.setStartTime(Instant.ofEpochMilli(startTimeInMillis).toString());
    }

    public long getQueueTimeInMillis() {
        return queueTimeInMillis;
    }

    /**
     * Storing the queue time does not update delay; only a later setEntity call does.
     */
    public void setQueueTimeInMillis(long queueTimeInMillis) {
        this.queueTimeInMillis = queueTimeInMillis;
    }

    public long getCompleteTimeInMillis() {
        return completeTimeInMillis;
    }

    public void setCompleteTimeInMillis(long completeTimeInMillis) {
        this.completeTimeInMillis = completeTimeInMillis;
    }

    public String getVCenterName() {
        return vCenterName;
    }

    public void setVCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }
}
