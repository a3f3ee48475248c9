/*
 * Provides static helpers around vim25 objects. Most of them read a raw Hashtable of shared state
 * by a fixed string key and cast the value, so a wrong type throws ClassCastException and an
 * absent key gives null. fetchMorFromConfig with a type writes "mor" from "morId", and
 * isMORChanged compares those same two keys, so isMORChanged must run before that write to see a
 * change. The rest match host names, list snapshot keys from JSON and trim datastore URLs.
 */
package com.calvodex.eum.vmware.util;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfEntityMetricBase;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VMwareUtil {

    /**
     * @param esxHostName           string relates to ESX host name
     * @param registeredESXAddress  string to check with esxHostName
     * @return {@link Boolean} value
     */
    public static boolean compareESXDetailsWithRegisterHostAddress(String esxHostName, String registeredESXAddress) {
        // Matches when the names are equal ignoring case, or differ only by one trailing dot on
        // either side. For example, "esx1.lab." against "ESX1.lab" is true, but "esx1" against
        // "esx1.lab" is false; a null esxHostName throws NullPointerException.
        return (registeredESXAddress + ".").toLowerCase().equalsIgnoreCase(esxHostName.toLowerCase()) || registeredESXAddress.toLowerCase().equalsIgnoreCase((esxHostName.toLowerCase() + ".")) || esxHostName.equalsIgnoreCase(registeredESXAddress) || esxHostName.equalsIgnoreCase(registeredESXAddress + ".") || (esxHostName + ".").equalsIgnoreCase(registeredESXAddress);
    }

    public static ManagedObjectReference fetchMorFromConfig(Hashtable config) {
        return (ManagedObjectReference) config.get("mor");
    }

    public static ManagedObjectReference fetchMorFromConfig(Hashtable config, String morType) {
        // A non-empty morId builds a new reference of morType and stores it under "mor", replacing
        // any earlier one; an absent or empty morId falls back to the stored "mor", which may be
        // null.
        String morId = (String) config.getOrDefault("morId", "");
        if (!morId.isEmpty()) {
            ManagedObjectReference morRef = new ManagedObjectReference();
            morRef.setType(morType);
            morRef.setValue(morId);
            config.put("mor", morRef);
            return morRef;
        } else {
            return fetchMorFromConfig(config);
        }
    }

    public static boolean isMORChanged(Hashtable config) {
        // For example, morId "vm-42" against a stored value "vm-17" gives true, and an empty morId
        // against any stored reference also gives true; with nothing stored under "mor" the answer
        // is false.
        String morId = (String) config.getOrDefault("morId", "");
        ManagedObjectReference cachedMOR = (ManagedObjectReference) config.get("mor");
        if (cachedMOR != null) {
            return !morId.equals(cachedMOR.getValue());
        }
        return false;
    }

    public static ObjectContent fetchObjContentFromConfig(Hashtable config) {
        return (ObjectContent) config.get("esxMetricsFetched");
    }

    public static ObjectContent fetchDatastoreObjContentFromConfig(Hashtable config) {
        return (ObjectContent) config.get("dsMetricsFetched");
    }

    public static Map<String, ObjectContent> fetchDatastoreVMObjectContentsFromConfig(Hashtable config) {
        return (Map<String, ObjectContent>) config.get("dsVmObjectContents");
    }

    public static Map fetchDatastoreVMLatenciesFromConfig(Hashtable config) {
        return (Map) config.get("dsVmLatenciesMap");
    }

    public static Long fetchLastFullDsPropsUpdatedTime(Hashtable config) {
        // The instanceof test returns null for a missing or non-Long value instead of throwing,
        // unlike the casting getters above.
        Object o = config.get("lastFullDsPropsUpdatedTime");
        return o instanceof Long ? (Long) o : null;
    }

    public static Long fetchLastVmInfoUpdatedTime(Hashtable config) {
        Object o = config.get("lastVmInfoUpdatedTime");
        return o instanceof Long ? (Long) o : null;
    }

    public static Long fetchLastLatencyUpdatedTime(Hashtable config) {
        Object o = config.get("lastLatencyUpdatedTime");
        return o instanceof Long ? (Long) o : null;
    }

    public static List<PerfEntityMetricBase> fetchPerfObjectfromConfig(Hashtable config) {
        return (List<PerfEntityMetricBase>) config.get("retrievedStats");
    }

    public static Set<String> getSnapshotRecordFromChildIds(JSONObject childIds) {
        JSONObject childSnapshots = new JSONObject();
        Set<String> snapshotRecords = new HashSet<>();
        // Returns the keys of SnapshotDetails.Values. A null argument or a missing
        // "SnapshotDetails" gives an empty set, and a JSON failure such as a missing "Values"
        // object is printed and also gives an empty set.
        if (childIds != null && childIds.has("SnapshotDetails")) {
            try {
                childSnapshots = childIds.getJSONObject("SnapshotDetails");
                if (childSnapshots != null) {
                    childSnapshots = childSnapshots.getJSONObject("Values");
                    Iterator<String> snapshotKeys = childSnapshots.keys();

                    while (snapshotKeys.hasNext()) {
                        String snapshotKey = snapshotKeys.next();
                        snapshotRecords.add(snapshotKey.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return snapshotRecords;
    }

    public static String getUuid(String dsUrl, String parentType) {
        if (parentType.equals("VCENTER")) {
            // For VCENTER, the text after the last colon is kept minus its final character, so
            // "p:/x/y/id1/" becomes "/x/y/id1". The next step keeps only what follows the last
            // slash, giving "id1".
            dsUrl = dsUrl.substring(dsUrl.lastIndexOf(":") + 1, dsUrl.length() - 1);
        }
        dsUrl = dsUrl.substring(dsUrl.lastIndexOf("/") + 1);
        return dsUrl;
    }
}
