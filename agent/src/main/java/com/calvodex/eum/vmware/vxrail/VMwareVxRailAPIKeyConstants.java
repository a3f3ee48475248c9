/*
 * Holds string constants for field keys, grouped under cluster, host, disk, VM and system
 * comments, plus four capitalised status words. Several keys share the same string across groups,
 * so which constant applies depends on which object is being read, not on the key text.
 */
package com.calvodex.eum.vmware.vxrail;

public class VMwareVxRailAPIKeyConstants {
    public static final String CLUSTER_ID = "cluster_id";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String DEVICE_TYPE = "device_type";
    public static final String VC_CONNECTED = "vc_connected";
    public static final String HEALTH = "health";
    public static final String OPERATIONAL_STATUS = "operational_status";

    // Host Details
    public static final String HOST_ID = "id";
    public static final String HOST_NAME = "name";
    public static final String MANUFACTURER = "manufacturer";
    public static final String SLOT = "slot";
    public static final String SN = "sn";
    public static final String MISSING = "missing";
    public static final String POWER_STATUS = "power_status";

    //Disk Details

    public static final String DISK_ID = "id";
    public static final String DISK_STATE = "disk_state";
    public static final String DISK_TYPE = "disk_type";
    public static final String CAPACITY = "capacity";
    public static final String PROTOCOL = "protocol";
    public static final String MAX_CAPABLE_SPEED = "max_capable_speed";
    /**
     * This is the same string as MANUFACTURER in the host group.
     */
    public static final String DISK_MANUFACTURER = "manufacturer";
    public static final String DISK_CLAIM_TYPE= "disk_claim_type";

    //VM Details
    public static final String VM_NAME= "name";
    public static final String VM_STATUS="status";
    public static final String VM_HOST= "host";


    //System Details

    public static final String DESCRIPTION= "description";
    public static final String VERSION= "version";
    public static final String INSTALLED_TIME="installed_time";
    public static final String UPGRADE_STATUS= "upgrade_status";
    public static final String NETWORK_CONNECTED= "network_connected";
    /**
     * This is the same string as VC_CONNECTED at the top of the class.
     */
    public static final String VC_CONNECTED_SYSTEM= "vc_connected";



    // AVAILABILITY
    public static final String HEALTHY = "Healthy";
    public static final String WARNING = "Warning";
    public static final String CRITICAL = "Critical";
    public static final String ERROR = "Error";


}
