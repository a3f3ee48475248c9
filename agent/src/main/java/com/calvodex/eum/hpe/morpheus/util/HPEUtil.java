package com.calvodex.eum.hpe.morpheus.util;

/**
 * HPEUtil has all api for the HPE
 */
public class HPEUtil {
    /**
     * Rest Api to get all clouds details
     */
    public final static String API_GET_CLOUDS = "/api/zones";

    /**
     * Rest Api to get all clusters details
     */
    public static final String API_GET_CLUSTERS = "/api/clusters";

    /**
     * Rest Api to get storage server details
     */
    public final static String API_GET_STORAGE_SERVERS = "/api/storage-servers";


    /**
     * Rest Api to get servers
     */
    public final static String API_GET_SERVERS = "/api/servers";
}
