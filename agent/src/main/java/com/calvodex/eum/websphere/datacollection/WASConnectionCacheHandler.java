package com.calvodex.eum.websphere.datacollection;

import com.ibm.websphere.management.AdminClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one open AdminClient per monitored WebSphere resource, so each poll reuses the
 * connection of the previous one. WASJMXDataCollector drops an entry whenever it fails.
 */
public class WASConnectionCacheHandler {

    private static final WASConnectionCacheHandler INSTANCE = new WASConnectionCacheHandler();

    private final Map<Integer, AdminClient> connections = new ConcurrentHashMap<Integer, AdminClient>();

    private WASConnectionCacheHandler() {
    }

    public static WASConnectionCacheHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when no connection is cached for the resource.
     */
    public AdminClient getConnectionFromCache(int resourceId) {
        return connections.get(resourceId);
    }

    public void addConnectionToCache(int resourceId, AdminClient connection) {
        connections.put(resourceId, connection);
    }

    public void removeConnectionFromCache(int resourceId) {
        connections.remove(resourceId);
    }
}
