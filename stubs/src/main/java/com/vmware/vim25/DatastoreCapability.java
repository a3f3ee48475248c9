// Stands in for the vSphere web-services bindings (vim25): the DatastoreCapability data object.
package com.vmware.vim25;

public class DatastoreCapability {
    boolean directoryHierarchySupported;
    boolean rawDiskMappingsSupported;
    boolean perFileThinProvisioningSupported;
    Boolean storageIORMSupported;
    Boolean nativeSnapshotSupported;

    public boolean isDirectoryHierarchySupported() { return directoryHierarchySupported; }
    public boolean isRawDiskMappingsSupported() { return rawDiskMappingsSupported; }
    public boolean isPerFileThinProvisioningSupported() { return perFileThinProvisioningSupported; }
    public Boolean isStorageIORMSupported() { return storageIORMSupported; }
    public Boolean isNativeSnapshotSupported() { return nativeSnapshotSupported; }
}
