/*
 * Holds the collection settings for one datastore, which parse builds from a Hashtable of
 * string-keyed values. Credentials arrive Base64-encoded and are decoded into a JSON array. Name
 * and uuid are read unconditionally; the other keys are read only when present, so absent ones
 * keep the field defaults.
 */
package com.calvodex.eum.vservers.datastore.datacollection;

import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold the credentials attribute.
 * 
 *
 */

public class DatastoreDCConfig {
    private String datastoreName;
    private String uuid;
    /**
     * These are the values used when parse finds no "mid", "locid" or "ct" key: empty strings and
     * a collection time of 0.
     */
    private String monitorId = "";
    private String locationId = "";
    private long collectionTime = 0L;
    private JSONArray credentials = new JSONArray();
    private JSONObject childIds = new JSONObject();
    /**
     * parse never touches refreshDatastore; it changes only through setRefreshDatastore.
     */
    private boolean refreshDatastore = false;
    private boolean isUptimemonitor;

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(final String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public JSONArray getCredentials() {
        return credentials;
    }

    public void setCredentials(final JSONArray jsonArray) {
        credentials = jsonArray;
    }

    private void setChildIds(final JSONObject jsonObject) {
        childIds = jsonObject;
    }

    public JSONObject getChildIds() {
        return childIds;
    }

    public static DatastoreDCConfig parse(final Hashtable config) throws JSONException {
        DatastoreDCConfig datastoreDCConfig = new DatastoreDCConfig();
        datastoreDCConfig.setCredentials(
                new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials")))));
        // Calling toString on a missing "name" or "uuid" throws NullPointerException, so both keys
        // are required.
        datastoreDCConfig.setDatastoreName(config.get("name").toString());
        datastoreDCConfig.setUuid(config.get("uuid").toString());
        if (config.containsKey("mid")) {
            datastoreDCConfig.setMonitorId(config.get("mid").toString());
        }
        if (config.containsKey("locid")) {
            datastoreDCConfig.setLocationId(config.get("locid").toString());
        }
        if (config.containsKey("ct")) {
            // The value is cast to String before parsing, so "ct" must be stored as text; for
            // example, "12345" becomes 12345L.
            datastoreDCConfig.setCollectionTime(Long.parseLong(((String) config.get("ct"))));
        }
        if (config.containsKey("CHILD_IDS")) {
            // The value must already be a JSONObject; a string here fails the cast with
            // ClassCastException.
            datastoreDCConfig.setChildIds((JSONObject) config.get("CHILD_IDS"));
        }
        if (config.containsKey("uptime_monitor")) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or
            // "1" set the flag to false.
            datastoreDCConfig.setUptimeMonitor(Boolean.parseBoolean(config.get("uptime_monitor").toString()));
        }
        return datastoreDCConfig;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(final String monitorId) {
        this.monitorId = monitorId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(final String locationId) {
        this.locationId = locationId;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    private void setUptimeMonitor(final Boolean uptimeMonitor) {
        isUptimemonitor = uptimeMonitor;
    }

    public boolean isUptimeMonitor() {
        return isUptimemonitor;
    }

    public void setCollectionTime(final long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public boolean isRefreshDatastore() {
        return refreshDatastore;
    }

    public void setRefreshDatastore(boolean refreshDatastore) {
        this.refreshDatastore = refreshDatastore;
    }
}
