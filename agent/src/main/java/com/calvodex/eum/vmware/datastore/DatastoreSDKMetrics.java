/*
 * Holds one datastore's collected results: its identity, capacity and space breakdown, capability
 * flags, and lists of per-VM, LUN and snapshot metrics that callers append to one at a time or in
 * bulk. Snapshot parent links from any number of virtual machines merge into one JSON object keyed
 * by child snapshot reference, so a later entry for the same child replaces the earlier one. The
 * boolean capability setters take boxed values and store false for null. The getters return the
 * live lists and JSON object rather than copies, so changes made through them show up here.
 */
package com.calvodex.eum.vmware.datastore;

import com.calvodex.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DatastoreSDKMetrics {

    private String name;
    private String dsUUID;
    private String type;
    /**
     * capacity/freeSpace and datastoreCapacity/datastoreFreespace are separate fields with
     * independent setters. Nothing in this class derives one from the other or computes
     * freespacePercentage, so each must be filled by the caller.
     */
    private double capacity;
    private double freeSpace;
    private double freespacePercentage;
    private double datastoreVMDiskSpace;
    private double datastoreSwapSpace;
    private double datastoreSnapshotSpace;
    private double datastoreVMSpace;
    private double datastoreOtherspace;
    private double datastoreOtherVMSpace;
    private double datastoreCapacity;
    private double datastoreFreespace;
    /**
     * Browse privilege and accessibility both start true. They read as false only after the
     * matching setter clears them.
     */
    private boolean datastoreBrowsePrivilege = true;
    private boolean datastoreAccessiability = true;
    private boolean dhsupport;
    private boolean nsssupport;
    private boolean thinprovisioning;
    private boolean iormsupport;
    private boolean rdmsupport;
    private int dataavailability;
    /**
     * Stays -1 until setErrorCode is called. Callers can therefore tell an object whose error code
     * was never assigned from one that was.
     */
    private int errorCode = -1;
    /**
     * Raw Set that stays null until setTags runs, so readers must check for null before iterating.
     */
    private Set tags = null;
    private boolean maintenanceMode = false;

    public Set getTags()
    {
        return tags;
    }
    public void setTags(Set tags)
    {
        this.tags = tags;
    }

    /**
     * These lists start empty, not null, so the add methods work on a fresh object without any
     * setup.
     */
    private List<DatastoreSDKVirtualMachineMetrics> datastoreVMMetrics = new ArrayList<DatastoreSDKVirtualMachineMetrics>();
    /**
     * Only this list has a setter. setDatastoreLUNMetrics swaps in the caller's list object, and
     * later addDatastoreLUNMetric calls append to that list.
     */
    private List<DatastoreLUNMetrics> datastoreLUNMetrics = new ArrayList<DatastoreLUNMetrics>();

    private List<DatastoreSnapshotMetrics> datastoreSnapshotMetrics = new ArrayList<DatastoreSnapshotMetrics>();
    /**
     * Maps a child snapshot reference string to its parent's reference string. It is filled by the
     * two add methods below and exposed as-is by the getter.
     */
    private JSONObject snapshotsChildParentMapper = new JSONObject();
    /**
     * Defaults to false until setSnapshotsUpdated(true) is called.
     */
    private boolean snapshotsUpdated;
    /**
     * Boxed so that null can mean no refresh time has been recorded yet.
     */
    private Long refreshTime = null;

    public double getFreeSpace() {
        return freeSpace;
    }

    public List<DatastoreLUNMetrics> getDatastoreLUNMetrics() {
        return datastoreLUNMetrics;
    }

    public void setDatastoreLUNMetrics(List<DatastoreLUNMetrics> datastoreLUNMetrics) {
        this.datastoreLUNMetrics = datastoreLUNMetrics;
    }

    public void addDatastoreLUNMetric(DatastoreLUNMetrics datastoreLUNMetric){
        this.datastoreLUNMetrics.add(datastoreLUNMetric);
    }

    public JSONObject getSnapshotsChildParentMapper(){
        return this.snapshotsChildParentMapper;
    }

    /**
     * put overwrites any existing parent for the same child key. If put throws JSONException, the
     * stack trace is printed, the pair is not stored, and the method returns normally.
     */
    public void addSnapshotsChildParentMapper(String childSnapshotMOR, String parentsnapshotMOR){
        try {
            this.snapshotsChildParentMapper.put(childSnapshotMOR, parentsnapshotMOR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each child-to-parent pair from a per-VM mapper into this datastore-wide map. Keys
     * already present are overwritten by the incoming value. Adding mappers from two VMs with
     * distinct keys, {a:b} and {c:d}, yields {a:b, c:d}.
     */
    public void addVMSnapshotsChildParentMapper(JSONObject vmSnapshotChildParentMapper){
        // The try wraps the whole loop. A JSONException on one key therefore ends the copy,
        // leaving the earlier pairs merged and the remaining ones skipped.
        try
        {
            for(Iterator<String> keys = vmSnapshotChildParentMapper.keys(); keys.hasNext();)
            {
                String childSnapshotMOR = keys.next();
                String parentSnapshotMOR = vmSnapshotChildParentMapper.getString(childSnapshotMOR);
                this.snapshotsChildParentMapper.put(childSnapshotMOR, parentSnapshotMOR);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    public List<DatastoreSnapshotMetrics> getDatastoreSnapshotMetrics() {
        return datastoreSnapshotMetrics;
    }

    /**
     * Appends without any duplicate check, so the same metric added twice appears twice.
     */
    public void addDatastoreSnapshotMetric(DatastoreSnapshotMetrics datastoreSnapshotMetric){
        this.datastoreSnapshotMetrics.add(datastoreSnapshotMetric);
    }

    /**
     * Appends every element of the given list in its order, with no duplicate check. It can take a
     * VM's snapshot list in one call.
     */
    public void addDatastoreVMSnapshotMetric(List<DatastoreSnapshotMetrics> datastoreSnapshotMetric){
        this.datastoreSnapshotMetrics.addAll(datastoreSnapshotMetric);
    }


    public void setFreeSpace(double freeSpace) {
        this.freeSpace = freeSpace;
    }

    public double getCapacity() {
        return capacity;
    }
    public boolean isDatastoreBrowsePrivilege() {
        return datastoreBrowsePrivilege;
    }
    public void setDatastoreBrowsePrivilege(boolean datastoreBrowsePrivilege) {
        this.datastoreBrowsePrivilege = datastoreBrowsePrivilege;
    }
    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }
    public double getDatastoreVMDiskSpace() {
        return datastoreVMDiskSpace;
    }
    public void setDatastoreVMDiskSpace(double datastoreVMDiskSpace) {
        this.datastoreVMDiskSpace = datastoreVMDiskSpace;
    }
    public double getDatastoreSwapSpace() {
        return datastoreSwapSpace;
    }
    public void setDatastoreSwapSpace(double datastoreSwapSpace) {
        this.datastoreSwapSpace = datastoreSwapSpace;
    }
    public double getDatastoreSnapshotSpace() {
        return datastoreSnapshotSpace;
    }
    public void setDatastoreSnapshotSpace(double datastoreSnapshotSpace) {
        this.datastoreSnapshotSpace = datastoreSnapshotSpace;
    }
    public double getDatastoreVMSpace() {
        return datastoreVMSpace;
    }
    public void setDatastoreVMSpace(double datastoreVMSpace) {
        this.datastoreVMSpace = datastoreVMSpace;
    }
    public double getDatastoreOtherspace() {
        return datastoreOtherspace;
    }
    public void setDatastoreOtherspace(double datastoreOtherspace) {
        this.datastoreOtherspace = datastoreOtherspace;
    }
    public double getDatastoreOtherVMSpace() {
        return datastoreOtherVMSpace;
    }
    public void setDatastoreOtherVMSpace(double datastoreOtherVMSpace) {
        this.datastoreOtherVMSpace = datastoreOtherVMSpace;
    }
    public double getDatastoreCapacity() {
        return datastoreCapacity;
    }
    public void setDatastoreCapacity(double datastoreCapacity) {
        this.datastoreCapacity = datastoreCapacity;
    }
    public double getDatastoreFreespace() {
        return datastoreFreespace;
    }
    public void setDatastoreFreespace(double datastoreFreespace) {
        this.datastoreFreespace = datastoreFreespace;
    }
    public int getDataavailability() {
        return dataavailability;
    }
    public void setDataavailability(int dataavailability) {
        this.dataavailability = dataavailability;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDsUUID() {
        return dsUUID;
    }
    public void setDsUUID(String dsUUID) {
        this.dsUUID = dsUUID;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public List<DatastoreSDKVirtualMachineMetrics> getDatastoreVMMetrics() {
        return datastoreVMMetrics;
    }

    /**
     * Appends to the per-VM list. Nothing here looks up or replaces an earlier entry for the same
     * VM.
     */
    public void addDatastoreVMMetric(DatastoreSDKVirtualMachineMetrics datastoreVMMetric){
        this.datastoreVMMetrics.add(datastoreVMMetric);
    }

    public boolean isDhsupport() {
        return dhsupport;
    }

    /**
     * A null Boolean becomes false. For example, setDhsupport(null) makes isDhsupport() return
     * false instead of throwing on unboxing. The four setters below follow the same rule.
     */
    public void setDhsupport(Boolean dhsupport) {
        this.dhsupport = null == dhsupport ? false : dhsupport;
    }

    public boolean isNsssupport() {
        return nsssupport;
    }

    public void setNsssupport(Boolean nsssupport) {
        this.nsssupport = null == nsssupport ? false : nsssupport;
    }

    public boolean isThinprovisioning() {
        return thinprovisioning;
    }

    public void setThinprovisioning(Boolean thinprovisioning) {
        this.thinprovisioning = null == thinprovisioning ? false : thinprovisioning;
    }

    public boolean isIormsupport() {
        return iormsupport;
    }

    public void setIormsupport(Boolean iormsupport) {
        this.iormsupport = null == iormsupport ? false : iormsupport;
    }

    public boolean isRdmsupport() {
        return rdmsupport;
    }

    public void setRdmsupport(Boolean rdmsupport) {
        this.rdmsupport = null == rdmsupport ? false : rdmsupport;
    }

    public double getFreespacePercentage() {
        return freespacePercentage;
    }

    public void setFreespacePercentage(double freespacePercentage) {
        this.freespacePercentage = freespacePercentage;
    }

    public boolean isSnapshotsUpdated(){
        return this.snapshotsUpdated;
    }

    public void setSnapshotsUpdated(boolean snapshotsUpdated){
        this.snapshotsUpdated = snapshotsUpdated;
    }

    public Long getRefreshTime(){
        return this.refreshTime;
    }

    public void setRefreshTime(Long refreshTime){
        this.refreshTime = refreshTime;
    }

    public boolean isDatastoreAccessiable(){
        return this.datastoreAccessiability;
    }

    public void setDatastoreAccessiability(boolean accessiability){
        this.datastoreAccessiability = accessiability;
    }

    public boolean isMaintenanceMode(){
        return maintenanceMode;
    }

    public void setMaintenanceMode(boolean maintenanceMode)
    {
        this.maintenanceMode = maintenanceMode;
    }
}
