/*
 * Adapts a Hashtable configuration into Properties for JBoss7EUMDataCollector, requesting EJB and
 * servlet collection, and returns its XML response with a status in a map. discover only sets the
 * discovery flag and then delegates to startDatacollection.
 */
package com.calvodex.eum.jboss.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Class that implements DiscoveryInterface
 */

public class JBossDatacollector implements DiscoveryInterface {

	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * A single instance-level map is returned by every call, so entries from earlier calls remain
	 * alongside newer ones.
	 */
	private HashMap resultMap=new HashMap();
	private String operationStatus="SUCCESS";

	@Override
	public HashMap discover(Hashtable config) {

		this.isDiscovery = true;
		return startDatacollection(config);

	}

	@Override
	public HashMap startDatacollection(Hashtable config) {

		try{
			JBoss7EUMDataCollector jboss7EUMDataCollector = new JBoss7EUMDataCollector();
			java.util.Properties prop = new java.util.Properties();
			prop.putAll(config);
			prop.remove("isProxyRequired");

			// Capitalised credential keys are moved to lower-case keys, and the original key is
			// removed.
			if(prop.containsKey("UserName")){
				prop.put("username", prop.remove("UserName"));
			}
			if(prop.containsKey("Password")){
				prop.put("password", prop.remove("Password"));
			}

			java.util.Properties dcProps=new java.util.Properties();
			dcProps.put("EJB",true);
			dcProps.put("SERVLET", true);
			prop.put("DCComponents", dcProps);

			HashMap result=jboss7EUMDataCollector.startDatacollection(prop);

			// If the collector returns no xmlResponse, toString throws and the failure path below
			// runs.
			resultMap.put("xmlResponse", result.get("xmlResponse").toString());
			resultMap.put("OperationStatus",operationStatus);

		}catch(Exception e){
			// A failure is reported as FAILED, together with the message and the exception object.
			e.printStackTrace();
			resultMap.put("OperationStatus","FAILED");
			resultMap.put("ErrorMessage",e.getMessage());
			resultMap.put("Exception",e);
		}
		return resultMap;
	}
}
