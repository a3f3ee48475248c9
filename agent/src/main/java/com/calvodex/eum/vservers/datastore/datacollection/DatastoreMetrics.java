/*
 * Holds the collected values for one datastore: sizes, availability, capability flags, and the LUN
 * and snapshot records gathered for it. Collectors fill it through setters and add methods.
 * Nothing here computes one value from another, so freespacePercentage, for example, is whatever
 * the caller stores. Snapshot records build up in a list, while snapshotsChildParentMapper
 * separately records which snapshot MOR string is the parent of which.
 */
package com.calvodex.eum.vservers.datastore.datacollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used for storing the Datastore metrics info.
 * 
 * 
 */


public class DatastoreMetrics {
    /**
     * freeSpace and capacity are separate fields from datastoreFreespace and datastoreCapacity,
     * and no setter copies one into the other.
     */
    private double freeSpace;
    private double freespacePercentage;
    private double capacity;
    private double datastoreVMDiskSpace;
    private double datastoreSwapSpace;
    private double datastoreSnapshotSpace;
    private double datastoreVMSpace;
    private double datastoreOtherspace;
    private double datastoreOtherVMSpace;
    private double datastoreCapacity;
    private double datastoreFreespace;
    private int dataavailability;
    private String name;
    private String dsUUID;
    private String type;
    private boolean accessible;
    private boolean dhsupport;
    private boolean nsssupport;
    private boolean thinprovisioning;
    private boolean iormsupport;
    private boolean rdmsupport;
    private boolean snapshotsUpdated;
    /**
     * Browse privilege starts as true, so it reads as granted unless a collector sets it to false.
     */
    private boolean datastoreBrowsePrivilege = true;
    /**
     * Raw Set that stays null until setTags is called, unlike the lists below, which start empty.
     */
    private Set tags = null;
    private List<DatastoreLUNMetrics> datastoreLUNMetrics = new ArrayList<>();
    private List<DatastoreSnapshotMetrics> datastoreSnapshotMetrics = new ArrayList<>();
    /**
     * Keys are child snapshot MOR strings and values are their parent MOR strings, so each child
     * has one parent.
     */
    private JSONObject snapshotsChildParentMapper = new JSONObject();
    /**
     * Boxed so that null can mean no refresh time has been set yet.
     */
    private Long refreshTime = null;
    
    public Set getTags() {
        return tags;
    }
    
    public void setTags(Set tags) {
        this.tags = tags;
    }
    
    public double getFreeSpace() {
        return freeSpace;
    }

    public List<DatastoreLUNMetrics> getDatastoreLUNMetrics() {
        return datastoreLUNMetrics;
    }

    public void setDatastoreLUNMetrics(List<DatastoreLUNMetrics> datastoreLUNMetrics) {
        // Replaces the list reference, so later addDatastoreLUNMetric calls add into the list the
        // caller passed in.
        this.datastoreLUNMetrics = datastoreLUNMetrics;
    }

    public void addDatastoreLUNMetric(DatastoreLUNMetrics datastoreLUNMetric) {
        this.datastoreLUNMetrics.add(datastoreLUNMetric);
    }

    public JSONObject getSnapshotsChildParentMapper() {
        // Returns the live object, not a copy, so changes made by the caller show up here.
        return snapshotsChildParentMapper;
    }

    public void addSnapshotsChildParentMapper(String childSnapshotMOR, String parentsnapshotMOR) {
        try {
            // Putting an existing child key again replaces its parent. A JSONException is printed,
            // the entry is skipped, and nothing reaches the caller.
            this.snapshotsChildParentMapper.put(childSnapshotMOR, parentsnapshotMOR);
                } catch (JSONException e) {
                    e.printStackTrace();
            }
    }

   /**
    * Copies every entry of a per-VM mapper into this datastore's mapper, so mappers from several
    * VMs merge into one. A child key seen twice keeps the last parent copied.
    */
   public void addVMSnapshotsChildParentMapper(JSONObject vmSnapshotChildParentMapper) {
       try {
           Iterator<String> keys = vmSnapshotChildParentMapper.keys();
           while (keys.hasNext()) {
               String childSnapshotMOR = keys.next();
               String parentSnapshotMOR = vmSnapshotChildParentMapper.getString(childSnapshotMOR);
               this.snapshotsChildParentMapper.put(childSnapshotMOR, parentSnapshotMOR);
           }
       } catch (JSONException e) {
           // An exception stops the copy part-way; entries already copied stay in the mapper.
           e.printStackTrace();
       }
   }

    public List<DatastoreSnapshotMetrics> getDatastoreSnapshotMetrics() {
        // Live list, so anything a caller adds to it becomes part of this datastore's snapshots.
        return datastoreSnapshotMetrics;
    }

    public void addDatastoreSnapshotMetric(DatastoreSnapshotMetrics DatastoreSnapshotMetric) {
        this.datastoreSnapshotMetrics.add(DatastoreSnapshotMetric);
    }

    public void addDatastoreVMSnapshotMetric(List<DatastoreSnapshotMetrics> DatastoreSnapshotMetric) {
        // Appends all the given records, in order, after those already held; duplicates are kept.
        this.datastoreSnapshotMetrics.addAll(DatastoreSnapshotMetric);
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

    /**
     * A null Boolean is stored as false, so the field is never left unset and unboxing never
     * throws.
     */
    public void setAccessible(Boolean accessible) {
        
        if(accessible!=null) {
            this.accessible = accessible;
        } else {
            this.accessible = false;
        }
    }
    
    public boolean getAccessible() {
        return accessible;
    }

    public boolean isDhsupport() {
        return dhsupport;
    }

    public void setDhsupport(Boolean dhsupport) {
        // Applies the same null-to-false rule as setAccessible; the other capability setters below
        // do the same.
        this.dhsupport = dhsupport==null?false:dhsupport.booleanValue();
    }

    public boolean isNsssupport() {
        return nsssupport;
    }

    public void setNsssupport(Boolean nsssupport) {
        this.nsssupport = nsssupport==null?false:nsssupport.booleanValue();
    }

    public boolean isThinprovisioning() {
        return thinprovisioning;
    }

    public void setThinprovisioning(Boolean thinprovisioning) {
        this.thinprovisioning = thinprovisioning==null?false:thinprovisioning.booleanValue();
    }

    public boolean isIormsupport() {
        return iormsupport;
    }

    public void setIormsupport(Boolean iormsupport) {
        this.iormsupport = iormsupport==null?false:iormsupport.booleanValue();
    }

    public boolean isRdmsupport() {
        return rdmsupport;
    }

    public void setRdmsupport(Boolean rdmsupport) {
        this.rdmsupport = rdmsupport==null?false:rdmsupport.booleanValue();
    }

    public double getFreespacePercentage() {
        return freespacePercentage;
    }

    public void setFreespacePercentage(double freespacePercentage) {
        this.freespacePercentage = freespacePercentage;
    }
    
    public boolean isSnapshotsUpdated() {
        return snapshotsUpdated;
    }

    public void setSnapshotsUpdated(boolean snapshotsUpdated) {
        this.snapshotsUpdated = snapshotsUpdated;
    }

    public Long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.refreshTime = refreshTime;
    }
}
