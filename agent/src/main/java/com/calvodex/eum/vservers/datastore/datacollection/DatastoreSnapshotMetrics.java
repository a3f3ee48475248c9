/*
 * Plain holder for one snapshot's details, set and read field by field with no checks and no
 * derived values. Besides the descriptive text, it keeps the owning VM's name and UUID, a size, a
 * creation time, an age, and two MOR strings: one for the snapshot and one for its parent.
 */
package com.calvodex.eum.vservers.datastore.datacollection;

/** The class used for storing the Datastore Snapshot attribute info.
 *
 *
 */
public class DatastoreSnapshotMetrics {

    /**
     * Each field stays null, 0 or 0.0 until its setter is called.
     */
    private String snapshotName;
    private String snapshotDescription;
    private String connectedVMName;
    private String connectedVMUUID;
    private String snapshotId;
    /**
     * createdTime and age are independent fields; neither setter computes one from the other.
     */
    private long createdTime;
    private double snapshotSize;
    private int age;
    private String parentSnapshotMOR;
    private String snapshotMORValue;

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public double getSnapshotSize() {
        return snapshotSize;
    }

    public void setSnapshotSize(double snapshotSize) {
        this.snapshotSize = snapshotSize;
    }

    public String getSnapshotDescription() {
        return snapshotDescription;
    }

    public void setSnapshotDescription(String snapshotDescription) {
        this.snapshotDescription = snapshotDescription;
    }

    public String getConnectedVMName() {
        return connectedVMName;
    }

    public void setConnectedVMName(String connectedVMName) {
        this.connectedVMName = connectedVMName;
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

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    /**
     * age is stored as an int and widened to long here, so the value read back always fits in the
     * int range.
     */
    public long getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getParentSnapshotMOR() {
        return parentSnapshotMOR;
    }

    public void setParentSnapshotMOR(String parentSnapshotMOR) {
        this.parentSnapshotMOR = parentSnapshotMOR;
    }

    public void setSnapshotMORValue(String snapshotMORValue) {
        this.snapshotMORValue = snapshotMORValue;
    }

    public String getSnapshotMORValue() {
        return this.snapshotMORValue;
    }

}
