/*
 * Holds the registry name under which CachedStorage seeds its host-IP cache.
 */
package com.calvodex.eum.vmware.util;

public class CachedStorageConstants {
    public static final String ESX_HOST_IP_CACHE = "ESX_HOST_IP_CACHE";
}
