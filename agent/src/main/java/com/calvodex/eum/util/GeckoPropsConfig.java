/*
 * Loads conf/geckoprops.conf once into a lazily created singleton and serves its entries as
 * strings or booleans. The base directory is eum.home when either ObjectHolder flag checked here
 * is set, and webnms.rootdir otherwise.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeckoPropsConfig {

	private static final String FILE_PATH = (ObjectHolder.isSite24x7() ||ObjectHolder.isProbe()) ? System.getProperty("eum.home")+ File.separator+"conf"+File.separator+"geckoprops.conf" : System.getProperty("webnms.rootdir")+ File.separator+"conf"+File.separator+"geckoprops.conf";

	Properties geckoProps = null;
	
	private static volatile GeckoPropsConfig instance = null;

	/**
	 * Leaves geckoProps null when the path fails validation or the file is absent, so every lookup
	 * then returns null; a read error is logged, not thrown.
	 */
	private GeckoPropsConfig() {
		File geckoPropsFile = new File(FILE_PATH);
		try {
			if (!EUMSecurityUtil.isValidFilePath(geckoPropsFile.getCanonicalPath()) || !geckoPropsFile.exists()) {
				return;
			}
			geckoProps = new Properties();
			try (FileInputStream fis = new FileInputStream(geckoPropsFile)) {
				geckoProps.load(fis);
			}
		} catch (IOException e) {
			Logger.getLogger("DEBUG").log(Level.SEVERE, "Error loading geckoprops.conf: " + e.getMessage());
		}
	}

	public static GeckoPropsConfig getInstance() {
		// Double-checked locking: the volatile field publishes a fully built instance to other
		// threads, and the second check inside the lock keeps two threads from both constructing
		// one.
		GeckoPropsConfig tempInstance = instance;
		if (tempInstance == null) {
			synchronized (GeckoPropsConfig.class) {
				tempInstance = instance;
				if (tempInstance == null) {
					instance = new GeckoPropsConfig();
				}
			}
		}
		return instance;
	}

	public String getProperty(String key) {
		// No properties are loaded when the conf file is missing or invalid
		return geckoProps != null ? geckoProps.getProperty(key) : null;
	}

	public boolean isPropertySet(String key, boolean defaultValue) {
		// Passes the looked-up value, null when the key is absent or nothing was loaded, to
		// Util.getBooleanValue along with the default.
		return Util.getBooleanValue(getProperty(key), defaultValue);
	}
}
