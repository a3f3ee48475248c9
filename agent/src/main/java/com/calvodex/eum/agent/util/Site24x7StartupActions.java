/*
 * Adjusts agent configuration under server.home at startup: init drops the APPMANAGER and RBM
 * entries from conf/modules.conf, then sets agent.threadpool to false in
 * conf/EUMServer.properties.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class Site24x7StartupActions {
	
	public static void init(){
		// Each update catches and prints its own exceptions, so a failed modules.conf update does
		// not stop the properties update.
		Site24x7StartupActions.updateModules();
		Site24x7StartupActions.updateEUMProperties();
	}
	
	private static void updateModules(){
		try {
			String file = System.getProperty("server.home") + File.separator + "conf" + File.separator + "modules.conf";
			Properties prop = Util.getFileAsProperties(file);
			if(prop.containsKey("APPMANAGER")){
				prop.remove("APPMANAGER");
			}
			if(prop.containsKey("RBM")){
				prop.remove("RBM");
			}
			Util.updatePropertyFile(file, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateEUMProperties() {
        try {
        	String file = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EUMServer.properties";
        	Properties prop = Util.getFileAsProperties(file);
        	// Replaces any value already set.
        	prop.put("agent.threadpool", "false");
            Util.updatePropertyFile(file, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void main(String[] args) {
		
	}
}
