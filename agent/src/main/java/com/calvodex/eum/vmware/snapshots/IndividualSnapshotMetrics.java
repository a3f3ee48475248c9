/*
 * Holds the values for one snapshot as a plain mutable bean. SnapshotsMetrics keeps a list of
 * these, and SnapshotsMetricsFormatter writes each one as a row of the SnapshotDetails table in
 * this order: name, morId, size, description, VM name, VM UUID, created time, age, parent morId. A
 * field that is never set keeps its Java default (null or 0), and the formatter appends it
 * unchanged, so a missing string appears as the text "null".
 */
package com.calvodex.eum.vmware.snapshots;

public class IndividualSnapshotMetrics {
    private String snapshotName;
    private String snapshotDescription;
    private String morId;
    /**
     * Written as the last column of the snapshot row and used as the row's parent reference; null
     * prints as "null".
     */
    private String parentMorId;
    private String connectedVM;
    private String connectedVMUUID;
    /**
     * Both longs are printed as plain integers with no unit conversion or date formatting applied.
     */
    private long createdTime;
    private long age;
    /**
     * Appended through StringBuilder.append(double), so a size of 2 prints as "2.0".
     */
    private double snapshotSize;

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getSnapshotDescription() {
        return snapshotDescription;
    }

    public void setSnapshotDescription(String snapshotDescription) {
        this.snapshotDescription = snapshotDescription;
    }

    public String getMorId() {
        return morId;
    }

    public void setMorId(String morId) {
        this.morId = morId;
    }

    public String getParentMorId() {
        return parentMorId;
    }

    public void setParentMorId(String parentMorId) {
        this.parentMorId = parentMorId;
    }

    public String getConnectedVM() {
        return connectedVM;
    }

    public void setConnectedVM(String connectedVM) {
        this.connectedVM = connectedVM;
    }

    public String getConnectedVMUUID() {
        return connectedVMUUID;
    }

    public void setConnectedVMUUID(String connectedVMUUID) {
        this.connectedVMUUID = connectedVMUUID;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public double getSnapshotSize() {
        return snapshotSize;
    }

    public void setSnapshotSize(double snapshotSize) {
        this.snapshotSize = snapshotSize;
    }
}
