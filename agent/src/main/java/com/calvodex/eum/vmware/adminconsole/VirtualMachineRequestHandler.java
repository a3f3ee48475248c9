/*
 * Answers admin-console requests about one virtual machine named by the "vmName" entry of the
 * inherited config. handleRequest first short-circuits on invalid credentials, then dispatches
 * either to an existence check or to a health check. Both look up the VM through connectionInfo
 * and report the outcome with a Constants error code. The connection is surrendered to
 * VMwareConnectionHolder in a finally block on every path.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.util.Hashtable;

import org.json.JSONObject;

public class VirtualMachineRequestHandler extends AbstractDebugConsoleRequestHandler {
	private static final String SEARCH_VM = "SearchForVM";
	private static final String CHECK_VM_STATUS = "CheckVMStatus";

	public VirtualMachineRequestHandler(String action, String mtype, Hashtable<String, Object> config, DatastoreDCConfig configInstance) {
		super(action, mtype, config, configInstance);
	}

	public JSONObject handleRequest() throws Exception {
		try {
			// This check runs before the switch, so with "Invalid" credentials every action,
			// including unknown ones, returns connectionStatus. Unknown actions with valid
			// credentials return null.
			if(connectionStatus != null && connectionStatus.getString("Credential").equals("Invalid")) {
				return connectionStatus;
			}
			switch (action) {
			case "ValidateCredentials":
				return connectionStatus;

			// "Exists" and SearchForVM share one handler. Its result carries both the VMExists and
			// found keys with the same value.
			case "Exists":
			case SEARCH_VM:
				return checkVmExists();

			case CHECK_VM_STATUS:
				return checkVMStatus();

			}
		} catch (Exception e) {
			throw e;
		} finally {
			VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
		}
		return null;
	}
	
	private JSONObject checkVmExists() throws Exception {
		// The cast assumes config holds a String under "vmName". Only the "name" property is
		// fetched, since just the presence of the VM matters.
		String vmName = (String) config.get("vmName");
		ObjectContent vmMetricsFetched = connectionInfo.getConnection().findObject("VirtualMachine", vmName, !isVcenterCreds, new String[] { "name" });
		JSONObject result = new JSONObject();
		if (vmMetricsFetched != null) {
			result.put("VMExists", true);
			result.put("found", true);
			result.put("error_code", Constants.DEBUG_VM_FOUND);
		} else {
			result.put("VMExists", false);
			result.put("found", false);
			result.put("error_code", Constants.DEBUG_VM_NOT_FOUND);
		}
		return result;
	}
	
	/**
	 * Check health status of Virtual Machine
	 * Returns result in JSON format with healthy, connectionState, powerState and error_code
	 */
	private JSONObject checkVMStatus() throws Exception {
		String vmName = (String) config.get("vmName");
		String[] metricsToFetch = new String[] { "summary.runtime" };
		ObjectContent vmMetricsFetched = connectionInfo.getConnection().findObject("VirtualMachine", vmName, !isVcenterCreds, metricsToFetch);
		
		JSONObject result = new JSONObject();
		
		// A VM that is not found still gets connectionState and powerState keys, filled with the
		// fixed strings VM_NOT_FOUND and UNKNOWN.
		if (vmMetricsFetched == null) {
			result.put("healthy", false);
			result.put("connectionState", "VM_NOT_FOUND");
			result.put("powerState", "UNKNOWN");
			result.put("error_code", Constants.DEBUG_VM_NOT_FOUND);
			return result;
		}
		
		VirtualMachineRuntimeInfo vmRunTimeInfo = (VirtualMachineRuntimeInfo) ObjectUtils.getPropertyObject(vmMetricsFetched, "summary.runtime");
		
		if (vmRunTimeInfo == null) {
			result.put("healthy", false);
			result.put("connectionState", "");
			result.put("powerState", "");
			result.put("error_code", Constants.DEBUG_CONNECTION_ERROR);
			return result;
		}
		
		String connectionState = vmRunTimeInfo.getConnectionState() != null 
				? vmRunTimeInfo.getConnectionState().toString() : "";
		String powerState = vmRunTimeInfo.getPowerState() != null 
				? vmRunTimeInfo.getPowerState().toString() : "";
		
		result.put("connectionState", connectionState);
		result.put("powerState", powerState);
		
		// VM is healthy if CONNECTED and POWERED_ON
		boolean isHealthy = "CONNECTED".equalsIgnoreCase(connectionState) 
				&& "POWERED_ON".equalsIgnoreCase(powerState);
		result.put("healthy", isHealthy);
		
		// Set appropriate error code
		if (isHealthy) {
			result.put("error_code", Constants.DEBUG_VM_HEALTHY);
		} else if ("SUSPENDED".equalsIgnoreCase(powerState)) {
			result.put("error_code", Constants.DEBUG_VM_SUSPENDED);
		} else if (!"POWERED_ON".equalsIgnoreCase(powerState)) {
			result.put("error_code", Constants.DEBUG_VM_POWERED_OFF);
		} else {
			// Not connected but powered on
			result.put("error_code", Constants.DEBUG_HOST_DISCONNECTED);
		}
		
		return result;
	}
}
