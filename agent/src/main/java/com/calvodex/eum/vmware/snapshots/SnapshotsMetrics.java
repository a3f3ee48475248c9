/*
 * Aggregates snapshot data for one datastore. It holds the datastore's name, free space and
 * capacity, running totals for snapshot count and size, the VM entries, the individual snapshot
 * entries, and a merged child-to-parent snapshot map. Collectors call the add methods repeatedly
 * to build up the totals and lists, then SnapshotsMetricsFormatter reads everything to produce
 * output. The dataAvailabilty flag decides whether the formatter writes the full report or only an
 * error block.
 */
package com.calvodex.eum.vmware.snapshots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotsMetrics {

    private String datastoreName;
    private double datastoreFreespace;
    private double datastoreCapacity;
    private int snapshotCount;
    private double snapshotsSize;
    private org.json.JSONObject snapshotsChildParentMapper = new JSONObject();
    private List<SnapshotVMMetrics> vmSnapshotDetails = new ArrayList<>();
    private List<IndividualSnapshotMetrics> individualSnapshotDetails = new ArrayList<>();
    /**
     * Stays false until set, so an object that is never marked available is formatted as an error
     * with no datastore data.
     */
    private boolean dataAvailabilty = false;
    /**
     * Null means no refresh time is known, and the formatter then leaves out the refreshtime line
     * entirely.
     */
    private Long refreshTime = null;

    public boolean isDataAvailabilty() {
        return dataAvailabilty;
    }

    public void setDataAvailabilty(boolean dataAvailabilty) {
        this.dataAvailabilty = dataAvailabilty;
    }

    public String getDatastoreName() {
        return datastoreName;
    }
    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }
    public double getDatastoreFreespace() {
        return datastoreFreespace;
    }
    public void setDatastoreFreespace(double datastoreFreespace) {
        this.datastoreFreespace = datastoreFreespace;
    }
    public double getDatastoreCapacity() {
        return datastoreCapacity;
    }
    public void setDatastoreCapacity(double datastoreCapacity) {
        this.datastoreCapacity = datastoreCapacity;
    }

    public int getSnapshotCount() {
        return snapshotCount;
    }
    /**
     * Adds to the running total, so calls of 2 and then 3 leave 5. A later setSnapshotCount
     * overwrites whatever has accumulated.
     */
    public void addSnapshotCount(int snaphsots) {
        snapshotCount += snaphsots;
    }
    public void setSnapshotCount(int snapshotCount) {
        this.snapshotCount = snapshotCount;
    }
    public double getSnapshotsSize() {
        return snapshotsSize;
    }
    public void setSnapshotsSize(double snapshotsSize) {
        this.snapshotsSize = snapshotsSize;
    }
    /**
     * Accumulates in the same way as addSnapshotCount. For example, 1.5 followed by 2.0 gives 3.5,
     * and setSnapshotsSize replaces the sum.
     */
    public void addSnapshotsSize(double snapshotsSize) {
        this.snapshotsSize += snapshotsSize;
    }
    public List<SnapshotVMMetrics> getVmSnapshotDetails() {
        return vmSnapshotDetails;
    }
    public void addVmSnapshotDetails(SnapshotVMMetrics snapshotVMMetrics) {
        this.vmSnapshotDetails.add(snapshotVMMetrics);
    }

    public List<IndividualSnapshotMetrics> getIndividualSnapshotDetails() {
        return individualSnapshotDetails;
    }
    public void addIndividualSnapshotDetails(IndividualSnapshotMetrics individualSnapshotDetails) {
        this.individualSnapshotDetails.add(individualSnapshotDetails);
    }
    public JSONObject getSnapshotsChildParentMapper() {
        return snapshotsChildParentMapper;
    }
    /**
     * Copies every key from one VM's map into the datastore map. If two VMs report the same child
     * key, the later call wins. When a JSONException occurs on one key, that key is skipped with a
     * printed trace and the loop carries on with the rest.
     */
    public void addSnapshotsChildParentMapper(JSONObject vmSnapshotMapper) {
        Iterator jsonKeys = vmSnapshotMapper.keys();
        while (jsonKeys.hasNext()) {
            // The raw iterator yields Objects, and the cast assumes org.json keys are strings.
            String childSnapshotMOR = (String) jsonKeys.next();
            try {
                snapshotsChildParentMapper.put(childSnapshotMOR, vmSnapshotMapper.get(childSnapshotMOR));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.refreshTime = refreshTime;
    }

}
