/*
 * Holds one virtual machine's figures on a datastore: I/O rates and latencies, space split by file
 * kind, identity and connection fields, and per-file details. File details use the nested
 * DatastoreVMSDKFileDetails type: one list each for disk, log and snapshot files, plus a single
 * swap-file entry created up front. Snapshot metrics and a child-to-parent snapshot JSON map are
 * gathered per VM. DatastoreSDKMetrics.addDatastoreVMSnapshotMetric and
 * addVMSnapshotsChildParentMapper can take these to merge them into the datastore object. No
 * figure is computed here; every value comes from a setter or add call.
 */
package com.calvodex.eum.vmware.datastore;

import com.calvodex.eum.vservers.datastore.datacollection.DatastoreSnapshotMetrics;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatastoreSDKVirtualMachineMetrics {

    private double readRate;
    private double writeRate;
    private double readLatency;
    private double writeLatency;
    private double readRequestsPerSecond;
    private double writeRequestsPerSecond;
    private double snapshotSpace;
    /**
     * Kept as a double, unlike a plain counter, so getSnapshotCount returns a floating value.
     */
    private double snapshotCount;
    private double logFileSpace;
    private double swapFileSpace;
    private double otherVmFileSpace;
    private double diskFileSpace;
    private double spaceOccupied;
    private double spaceAlloted;
    private double spaceAvailable;
    /**
     * This String starts as the empty string, not null. It is separate from the logFileDetails
     * list below and is set only through setLogfileDetails.
     */
    private String logfileDetails = "";
    private String uuid;
    private String fileStoragePath;
    private String vmName;
    private String esxHostAddress;
    private String port;
    private String userName;
    private String password;
    /**
     * Null until setMor is called. It is kept alongside the uuid and name strings.
     */
    private ManagedObjectReference mor;
    /**
     * The three detail lists start empty and have no setters, so they only grow through their add
     * methods or through the lists returned by the getters.
     */
    private List<DatastoreVMSDKFileDetails> diskFileDetails = new ArrayList<DatastoreVMSDKFileDetails>();
    private List<DatastoreVMSDKFileDetails> logFileDetails = new ArrayList<DatastoreVMSDKFileDetails>();
    private List<DatastoreVMSDKFileDetails> snapshotFileDetails = new ArrayList<DatastoreVMSDKFileDetails>();
    private List<DatastoreSnapshotMetrics> virtualMachineSnapshotDetails = new ArrayList<DatastoreSnapshotMetrics>();
    /**
     * Maps a child snapshot reference to its parent reference for this VM only. The same key
     * overwrites the earlier parent.
     */
    private JSONObject snapshotsChildParentMapper = new JSONObject();
    private String currentSnapshot;
    /**
     * Starts true; only setDatastoreBrowsePrivilege(false) changes that.
     */
    private boolean datastoreBrowsePrivilege = true;

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }



    /**
     * Package-private rather than private, so other classes in this package can read or set it
     * directly. Reads "-" until a state is assigned.
     */
    String connectionState = "-" ;



    public String getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setCurrentSnapshot(String currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    /**
     * Created as an empty details object, so getSwapFileDetails never returns null unless
     * setSwapFileDetails is given null.
     */
    private DatastoreVMSDKFileDetails swapFileDetails = new DatastoreVMSDKFileDetails();

    public double getReadRate() {
        return readRate;
    }

    public List<DatastoreSnapshotMetrics> getVirtualMachineSnapshotDetails() {
        return virtualMachineSnapshotDetails;
    }

    public JSONObject getSnapshotsChildParentMapper() {
        return snapshotsChildParentMapper;
    }

    public void setDatastoreBrowsePrivilege(boolean datastoreBrowsePrivilege) {
        this.datastoreBrowsePrivilege = datastoreBrowsePrivilege;
    }

    public boolean isDatastoreBrowsePrivileged() {
        return datastoreBrowsePrivilege;
    }

    /**
     * If put throws JSONException, the stack trace is printed and the pair is dropped without
     * telling the caller.
     */
    public void addSnapshotsChildParentMapper(String childSnapshotMOR, String parentsnapshotMOR){
        try {
            this.snapshotsChildParentMapper.put(childSnapshotMOR, parentsnapshotMOR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking for an existing entry. The list is later readable through
     * getVirtualMachineSnapshotDetails as the same live object.
     */
    public void addVirtualMachineSnapshotDetails(DatastoreSnapshotMetrics datastoreSnapshotMetric){
        this.virtualMachineSnapshotDetails.add(datastoreSnapshotMetric);
    }

    public void setReadRate(double readRate) {
        this.readRate = readRate;
    }

    public double getSpaceAvailable() {
        return spaceAvailable;
    }

    public void setSpaceAvailable(double spaceAvailable) {
        this.spaceAvailable = spaceAvailable;
    }

    public double getWriteRate() {
        return writeRate;
    }

    public void setWriteRate(double writeRate) {
        this.writeRate = writeRate;
    }

    public double getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(double readLatency) {
        this.readLatency = readLatency;
    }

    public double getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double writeLatency) {
        this.writeLatency = writeLatency;
    }

    public double getReadRequestsPerSecond() {
        return readRequestsPerSecond;
    }

    public void setReadRequestsPerSecond(double readRequestsPerSecond) {
        this.readRequestsPerSecond = readRequestsPerSecond;
    }

    public double getWriteRequestsPerSecond() {
        return writeRequestsPerSecond;
    }

    public void setWriteRequestsPerSecond(double writeRequestsPerSecond) {
        this.writeRequestsPerSecond = writeRequestsPerSecond;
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

    public List<DatastoreVMSDKFileDetails> getDiskFileDetails() {
        return diskFileDetails;
    }

    /**
     * Appends to the live list returned by getDiskFileDetails. The log and snapshot add methods
     * below behave the same way for their own lists.
     */
    public void addDiskFileDetails(DatastoreVMSDKFileDetails fileDetails){
        this.diskFileDetails.add(fileDetails);
    }

    public List<DatastoreVMSDKFileDetails> getLogFileDetails() {
        return logFileDetails;
    }

    public void addLogFileDetails(DatastoreVMSDKFileDetails fileDetails){
        this.logFileDetails.add(fileDetails);
    }

    public List<DatastoreVMSDKFileDetails> getSnapshotFileDetails() {
        return snapshotFileDetails;
    }

    public void addSnapshotFileDetails(DatastoreVMSDKFileDetails fileDetails){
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DatastoreVMSDKFileDetails getSwapFileDetails() {
        return swapFileDetails;
    }

    /**
     * Replaces the whole details object. Any earlier reference obtained from getSwapFileDetails no
     * longer reflects this VM's swap entry.
     */
    public void setSwapFileDetails(DatastoreVMSDKFileDetails swapFileDetails) {
        this.swapFileDetails = swapFileDetails;
    }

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
     * Package-private static nested type, so only classes in this package can create or name it.
     * It carries a file's name, size and modification time for the detail lists above.
     */
    static class DatastoreVMSDKFileDetails{
        private String fileName;
        /**
         * Defaults to 0 until setFileSize is called. Callers cannot tell an unset size from a zero
         * size.
         */
        private double fileSize;
        /**
         * Stays 0 until setLastModifiedTime runs. No unit conversion happens here, so the stored
         * value is whatever the caller passes.
         */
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
