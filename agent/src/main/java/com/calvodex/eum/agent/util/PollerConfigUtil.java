/*
 * Reads and writes the cluster name stored under key S247CN in conf/poller.conf, found under the
 * eum.home system property. The properties and the cached cluster name are shared static state,
 * filled lazily by the first getClusterName or setClusterName call. setClusterName writes the file
 * only when the value actually changes, and it updates the cached name only after that write path
 * runs.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

/**
@description Read Write classs for poller.conf file in conf directory
*/

public class PollerConfigUtil {
	
    private static final String EUM_HOME = System.getProperty("eum.home");

	private static final String CONFIG_FILE = EUM_HOME + File.separator + "conf" + File.separator
			+ "poller.conf";
	
    private static final String CLUSTER_PROPERTY = "S247CN";
    
    /**
     * Cached copy of S247CN; stays null if the file lacks the key or could not be read.
     */
    private static String clusterName = null;
    
    private static Properties pollerProperties = null;
    /**
     * Returns the configured cluster name
     *
     * @return String
     */
    public static String getClusterName() {
    	loadProperties();
        return clusterName;
    }
    
    /**
     * Sets the cluster name in the configuration file
     */
    public static void setClusterName(String currentClusterName) {
        // The cache is left alone when the stored value already equals the new one, since
        // updateProperties then returns false.
        if (updateProperties(CLUSTER_PROPERTY, currentClusterName)) {
        	clusterName = currentClusterName;
        }
    }

    /**
     * Returns false, writing nothing, when the stored value equals the new one. Otherwise it logs
     * whether the key is new or changed, puts the value and rewrites the whole property set to the
     * file. For example, with S247CN=A stored, passing "A" returns false, while passing "B" logs
     * "changed from A to B" and saves.
     */
    private static boolean updateProperties(String key, String value) {
        loadProperties();
        String currentValue = pollerProperties.getProperty(key);
        if (currentValue != null && currentValue.equals(value)) {
            return false;
        }
        if (currentValue == null) {
            EUMLog.log("DEBUG", "PollerConfigUtil: " + key + " set to " + value);
        } else {
            EUMLog.log("DEBUG", "PollerConfigUtil: " + key + " changed from " + currentValue + " to " + value);
        }
        pollerProperties.put(key, value);
        Util.updatePropertyFile(CONFIG_FILE, pollerProperties);
        return true;
    }

    /**
     * Reads the file only while pollerProperties is null, so later calls reuse the cached copy and
     * do not see edits made to the file elsewhere. A failed read is logged and leaves the cache
     * null, so the next call tries again.
     */
    private static void loadProperties() {
        try {
            if (pollerProperties == null) {
            	pollerProperties = ObjectHolder.readProperties(CONFIG_FILE);
            	clusterName = pollerProperties.getProperty(CLUSTER_PROPERTY);
            }
        } catch (Exception e) {
        	EUMLog.log("Exception reading poller config properties from config file: " + CONFIG_FILE);
            e.printStackTrace();
        }
    }
}
