/*
 * Collects one virtual machine's storage and snapshot figures, its identity (name, UUID, host,
 * port, managed object reference), and lists of per-file and per-snapshot details. Collecting code
 * fills it through setters and add methods, then hands it to
 * SnapshotsMetrics.addVmSnapshotDetails. The formatter reads name, current snapshot, snapshot
 * space, snapshot count, host, port and UUID to build one VirtualMachine row. The child-to-parent
 * snapshot map built here is later merged into the datastore-wide map by
 * SnapshotsMetrics.addSnapshotsChildParentMapper. Every list and the map start empty rather than
 * null, so readers can iterate them without null checks.
 */
package com.calvodex.eum.vmware.snapshots;

import com.calvodex.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotVMMetrics {

    /**
     * All of these are doubles, including snapshotCount, so a count of 3 is written by the
     * formatter as "3.0".
     */
    private double snapshotSpace, snapshotCount, logFileSpace, swapFileSpace, otherVmFileSpace, diskFileSpace,
            spaceOccupied, spaceAlloted, spaceAvailable;
    /**
     * Unlike the other string fields, this starts as an empty string rather than null.
     */
    private String logfileDetails = "";
    private String uuid;
    private String fileStoragePath;
    private String vmName;
    private String esxHostAddress;
    private String port;
    private ManagedObjectReference mor;

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }

    /**
     * Package-private, with the default "-" standing for a state that was never reported.
     */
    String connectionState ="-";

    /**
     * The formatter writes this value into the current_snapshot_id column; when it is unset, that
     * column reads "null".
     */
    public String getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setCurrentSnapshot(String currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    private String currentSnapshot;
    /**
     * These getters return the live lists, so a caller that adds or removes items changes this
     * object's contents directly.
     */
    private List<DatastoreVMFileDetails> diskFileDetails = new ArrayList<>();
    private List<DatastoreVMFileDetails> logFileDetails = new ArrayList<>();
    private List<DatastoreVMFileDetails> snapshotFileDetails = new ArrayList<>();
    private List<DatastoreSnapshotMetrics> virtualMachineSnapshotDetails = new ArrayList<>();
    /**
     * Maps a child snapshot reference to its parent reference, one key per child.
     */
    private org.json.JSONObject snapshotsChildParentMapper = new JSONObject();
    /**
     * Defaults to true, so a VM counts as browsable until a collector explicitly sets it to false.
     */
    private boolean datastoreBrowsePrivilege = true;
    /**
     * Starts as an empty details object, so getSwapFileDetails returns non-null unless the setter
     * is given null.
     */
    private DatastoreVMFileDetails swapFileDetails = new DatastoreVMFileDetails();

    public List<DatastoreSnapshotMetrics> getVirtualMachineSnapshotDetails() {
        return virtualMachineSnapshotDetails;
    }

    public org.json.JSONObject getSnapshotsChildParentMapper() {
        return snapshotsChildParentMapper;
    }

    public void setDatastoreBrowsePrivilege(boolean datastoreBrowsePrivilege) {
        this.datastoreBrowsePrivilege = datastoreBrowsePrivilege;
    }

    public boolean isDatastoreBrowsePrivileged() {
        return datastoreBrowsePrivilege;
    }
    /**
     * A second put with the same child key replaces the earlier parent. With org.json, a null
     * parent removes the key instead of storing it. If put throws a JSONException, the stack trace
     * is printed, this mapping is dropped, and the caller continues.
     */
    public void addSnapshotsChildParentMapper(String childSnapshotMOR , String parentsnapshotMOR) {
        try {
            snapshotsChildParentMapper.put(childSnapshotMOR, parentsnapshotMOR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are kept in insertion order, with no check for duplicates.
     */
    public void addVirtualMachineSnapshotDetails(DatastoreSnapshotMetrics datastoreSnapshotMetric) {
        this.virtualMachineSnapshotDetails.add(datastoreSnapshotMetric);
    }

    public double getSpaceAvailable() {
        return spaceAvailable;
    }

    public void setSpaceAvailable(double spaceAvailable) {
        this.spaceAvailable = spaceAvailable;
    }

    public double getSnapshotSpace() {
        return snapshotSpace;
    }

    public void setSnapshotSpace(double snapshotSpace) {
        this.snapshotSpace = snapshotSpace;
    }
    public double getLogFileSpace() {
        return logFileSpace;
    }
    public void setLogFileSpace(double logFileSpace) {
        this.logFileSpace = logFileSpace;
    }
    public double getSwapFileSpace() {
        return swapFileSpace;
    }
    public void setSwapFileSpace(double swapFileSpace) {
        this.swapFileSpace = swapFileSpace;
    }
    public double getOtherVmFileSpace() {
        return otherVmFileSpace;
    }
    public void setOtherVmFileSpace(double otherVmFileSpace) {
        this.otherVmFileSpace = otherVmFileSpace;
    }
    public double getDiskFileSpace() {
        return diskFileSpace;
    }
    public void setDiskFileSpace(double diskFileSpace) {
        this.diskFileSpace = diskFileSpace;
    }
    public double getSpaceOccupied() {
        return spaceOccupied;
    }
    public void setSpaceOccupied(double spaceOccupied) {
        this.spaceOccupied = spaceOccupied;
    }
    public double getSpaceAlloted() {
        return spaceAlloted;
    }
    public void setSpaceAlloted(double spaceAlloted) {
        this.spaceAlloted = spaceAlloted;
    }

    /**
     * All three file lists follow the same pattern: append-only through their add method, with the
     * getter returning the live list.
     */
    public List<DatastoreVMFileDetails> getDiskFileDetails() {
        return diskFileDetails;
    }
    public void addDiskFileDetails(DatastoreVMFileDetails fileDetails) {
        this.diskFileDetails.add(fileDetails);
    }

    public List<DatastoreVMFileDetails> getLogFileDetails() {
        return logFileDetails;
    }
    public void addLogFileDetails(DatastoreVMFileDetails fileDetails) {
        this.logFileDetails.add(fileDetails);
    }

    public List<DatastoreVMFileDetails> getSnapshotFileDetails() {
        return snapshotFileDetails;
    }
    public void addSnapshotFileDetails(DatastoreVMFileDetails fileDetails) {
        this.snapshotFileDetails.add(fileDetails);
    }

    public String getLogfileDetails() {
        return logfileDetails;
    }

    public void setLogfileDetails(String logfileDetails) {
        this.logfileDetails = logfileDetails;
    }

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getFileStoragePath() {
        return fileStoragePath;
    }
    public void setFileStoragePath(String fileStoragePath) {
        this.fileStoragePath = fileStoragePath;
    }
    public String getVmName() {
        return vmName;
    }
    public void setVmName(String vmName) {
        this.vmName = vmName;
    }
    public String getEsxHostAddress() {
        return esxHostAddress;
    }
    public void setEsxHostAddress(String esxHostAddress) {
        this.esxHostAddress = esxHostAddress;
    }
    public String getPort() {
        return port;
    }
    public void setPort(String port) {
        this.port = port;
    }
    public DatastoreVMFileDetails getSwapFileDetails() {
        return swapFileDetails;
    }
    public void setSwapFileDetails(DatastoreVMFileDetails swapFileDetails) {
        this.swapFileDetails = swapFileDetails;
    }

    /**
     * This count is independent of SnapshotsMetrics.snapshotCount. Nothing here adds it into that
     * datastore total.
     */
    public double getSnapshotCount() {
        return snapshotCount;
    }

    public void setSnapshotCount(double snapshotCount) {
        this.snapshotCount = snapshotCount;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Package-private nested type, so only classes in this package can create or read file
     * entries. It stores a file name, a double size and a long modification time.
     */
    static class DatastoreVMFileDetails{
        private String fileName;
        private double fileSize;
        private long lastModifiedTime;
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public double getFileSize() {
            return fileSize;
        }
        public void setFileSize(double fileSize) {
            this.fileSize = fileSize;
        }
        public long getLastModifiedTime() {
            return lastModifiedTime;
        }
        public void setLastModifiedTime(long lastModifiedTime) {
            this.lastModifiedTime = lastModifiedTime;
        }
    }
}
