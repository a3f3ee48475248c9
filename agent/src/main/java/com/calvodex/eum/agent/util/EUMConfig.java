/*
 * Holds one lazily created, process-wide set of poller properties read from conf/EUM.conf under
 * the eum.home directory, and lets callers read the ICMP payload size or add, change and remove
 * keys. File reads and writes happen only when ObjectHolder.isProbe() is true; otherwise the
 * properties stay null, the getter returns -1 and both mutators return false. Each mutator is
 * synchronized on the instance, changes the in-memory Properties first and then writes the whole
 * set back to the file.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class EUMConfig {

    /**
     * Read once at class load; if eum.home is unset, string concatenation makes CONFIG_FILE begin
     * with "null".
     */
    private static final String EUM_HOME = System.getProperty("eum.home");

    private static final String CONFIG_FILE = EUM_HOME + File.separator + "conf" + File.separator + "EUM.conf";

    private Properties pollerProperties = null;
    public static final String ICMP_PACKET_SIZE_PROPERTY = "PingICMPPayloadSize"; // Number

    /**
     * volatile makes the fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile EUMConfig eumConfig = null;
    
    private EUMConfig() {
        loadProperties();
    }
    
    public static EUMConfig getInstance() {
    	// The local copy means one volatile read on the common path; the second check inside the
    	// lock stops two threads that both saw null from each building an instance.
    	EUMConfig tempConfig = eumConfig;
    	if(tempConfig == null) {
    		synchronized(EUMConfig.class) {
    			tempConfig = eumConfig;
    			if(tempConfig == null) {
    				eumConfig = new EUMConfig();
    				tempConfig = eumConfig;
    			}
    		}
    	}
    	return tempConfig;
    }

    public int getICMPPayloadSize() {
        if (pollerProperties == null) {
            return -1;
        }
        // The value is stored as text in the file; -1 is passed as the fallback to Util.parseInt.
        return Util.parseInt(pollerProperties.getProperty(ICMP_PACKET_SIZE_PROPERTY), -1);
    }

    public synchronized boolean updateProperty(String key, String value) {
        if (!ObjectHolder.isProbe()) {
            return false;
        }
        if (pollerProperties == null) {
            loadProperties();
        }
        if (pollerProperties == null) {
            EUMLog.log("DEBUG", "Unable to load poller properties from config file: " + CONFIG_FILE);
            return false;
        }
        String currentValue = pollerProperties.getProperty(key);
        // An unchanged value returns false without rewriting the file, e.g. setting
        // PingICMPPayloadSize to "64" when it is already "64".
        if (currentValue != null && currentValue.equals(value)) {
            return false;
        }

        if (currentValue == null) {
            EUMLog.log("DEBUG", key + " set to " + value);
        } else {
            EUMLog.log("DEBUG", key + " changed from " + currentValue + " to " + value);
        }
        pollerProperties.put(key, value);
        Util.updatePropertyFile(CONFIG_FILE, pollerProperties);

        loadProperties();

        return true;
    }

    public synchronized boolean removeProperty(String key) {
        if (!ObjectHolder.isProbe()) {
            return false;
        }
        if (pollerProperties == null) {
            loadProperties();
        }
        if (pollerProperties == null) {
            EUMLog.log("DEBUG", "Unable to load poller properties from config file: " + CONFIG_FILE);
            return false;
        }
        // Returns true and rewrites the file even when the key was not present.
        pollerProperties.remove(key);

        Util.updatePropertyFile(CONFIG_FILE, pollerProperties);

        loadProperties();

        return true;
    }

    private void loadProperties() {
        try {
            if (!ObjectHolder.isProbe()) {
                return;
            }
            // Loads only when nothing is cached yet, so calls made after the first successful load
            // leave the in-memory set as it is.
            if (pollerProperties == null) {
                pollerProperties = ObjectHolder.readProperties(CONFIG_FILE);
            }
        } catch (Exception ex) {
            EUMLog.log("Exception reading poller config properties from config file: " + CONFIG_FILE);
        }
    }
}
