/*
 * Entry point for an admin console debug request. It loads cached properties and configuration by
 * confKey, parses datastore settings for DATASTORE, merges the properties into the configuration
 * and picks a handler by mtype. It then runs the handler, tags the response with mid, action and
 * mtype, and sends it with up to 10 attempts. A response is sent even when processing fails.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DebugConsoleInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;

import java.util.Hashtable;

import org.json.JSONObject;

public class DebugConsoleRequestProcessor implements DebugConsoleInterface {

	@Override
	public void processRequest(Long mid, String mtype, String action, String confKey) {
		JSONObject response = null;
		try {

			DatastoreDCConfig configInstance = null;
			Hashtable<String, String> prop = ObjectHolder.getInstance().
					getMonitorConfDetails().getCacheProperties().get("" + confKey);

			Hashtable <String,Object> config = ObjectHolder.getInstance().
					getMonitorConfDetails().getCacheConfiguration().get("" + confKey);

			if(mtype.equals("DATASTORE")) {
				configInstance = DatastoreDCConfig.parse(config);
			}

			// Merging after parse means DatastoreDCConfig sees only the configuration. Properties
			// overwrite configuration entries with the same key.
			config.putAll(prop);
			AbstractDebugConsoleRequestHandler handler = getHandlerClass( action,  mtype, config, configInstance);

			if(handler != null) {
				response = handler.handleRequest();
			}
		}catch(Exception e) {
			// On failure an empty result is still sent, so the caller receives the identifiers.
			response = new JSONObject();
			ThreadLocalLogger.log(new StringBuilder("Exception is processing DebugConsoleRequest ").append(e.getMessage()));
		}
		try {
			if(response == null) {
				response = new JSONObject();
			}
			response.put("mid", mid);
			response.put("action", action);
			response.put("mtype", mtype);
			// Sending is called directly, so this method returns only after all send attempts end.
			new DebugConsoleDataSender(response, 10).run();
			ThreadLocalLogger.log(new StringBuilder("Debug Admin Console Request completed - ").append(response.toString()));
		}catch (Exception e) {
			ThreadLocalLogger.log(new StringBuilder().append(e.getMessage()).append(e.getMessage()));
		}
	}


	/**
	 * An unknown mtype yields null, which leads to an empty response being sent.
	 */
	private AbstractDebugConsoleRequestHandler getHandlerClass(String action, String mtype, Hashtable<String, Object> config , DatastoreDCConfig configInstance) {

		switch(mtype ) {

			case "VCENTER":
				return new VcenterRequestHandler( action,  mtype, config, configInstance) ;

			case "VMWAREESX":
				return new EsxRequestHandler( action,  mtype, config, configInstance);								
			case "VMWAREVM":
				return new VirtualMachineRequestHandler( action,  mtype , config, configInstance);
			case "DATASTORE":
				return new DatastoreRequestHandler(action, mtype, config, configInstance);
		}
		return null;
	}

}
