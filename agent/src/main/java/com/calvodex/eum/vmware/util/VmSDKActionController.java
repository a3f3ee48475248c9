/*
 * Powers a vSphere virtual machine on, powers it off or resets it through the vim25 SDK, given a
 * server URL, credentials, a VM name and an optional UUID. Each public action builds a credential
 * from the URL's host and port and takes a connection from the shared VMwareConnectionHolder. It
 * then resolves the VM's managed object reference, starts the matching task, and polls that task's
 * info property until the task succeeds, fails or the polling budget runs out. Results reach only
 * the log; the public methods return nothing. Anything thrown inside their try blocks becomes a
 * status string through handleException, and any connection obtained is closed in finally.
 */
package com.calvodex.eum.vmware.util;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimPortType;

import java.net.URL;

public class VmSDKActionController {

	/**
	 * Every method logs through this one static logger, which ObjectHolder supplies under the name
	 * "URL".
	 */
	private static java.util.logging.Logger logger = ObjectHolder.getInstance().getLogger("URL");

	/**
	 * Resolves the target VM in two steps: a UUID lookup through the config.uuid property path,
	 * then a lookup by name. A null or empty uuid skips the first step, so ("web01", "") goes
	 * straight to the name search. Callers take a null return to mean the VM was not found, not
	 * that an error occurred.
	 */
	private static ManagedObjectReference getVirtualMachineMOR (VMwareConnection connection, String vmname, String uuid) throws Exception {
		logger.info("[VMAction] [SDK] Searching for VM - name: " + vmname + ", uuid: " + uuid);
		
		// Try to find by UUID first if provided
		if (uuid != null && !uuid.isEmpty()) {
			logger.info("[VMAction] [SDK] Attempting to find VM by UUID: " + uuid);
			// A null result here is not an error; control falls through to the name search below,
			// so a stale UUID still works if the name matches.
			ObjectContent vmObj = connection.findObject("VirtualMachine", uuid, new String[]{"config.uuid"});
			if (vmObj != null) {
				logger.info("[VMAction] [SDK] VM found by UUID. MOR: " + vmObj.getObj().getValue());
				return vmObj.getObj();
			}
			logger.info("[VMAction] [SDK] VM not found by UUID, falling back to name search");
		}

		// Fall back to name search
		logger.info("[VMAction] [SDK] Attempting to find VM by name: " + vmname);
		ObjectContent vmObj = connection.findObject("VirtualMachine", vmname, new String[]{"name"});
		if (vmObj != null) {
			logger.info("[VMAction] [SDK] VM found by name. MOR: " + vmObj.getObj().getValue());
			return vmObj.getObj();
		}

		logger.warning("[VMAction] [SDK] VM not found by name or UUID. vmname: " + vmname + ", uuid: " + uuid);
		// Reached only when both lookups return null.
		return null;
	}

	/**
	 * Powers on the named VM and logs the outcome. Exceptions from credential creation,
	 * connection, lookup or the task are caught below, so the caller never sees a failure
	 * directly.
	 */
	public static void switchOnVirtualMachine(URL url, String username, String password, String vmname, String uuid) {
		String status = "";
		VMwareConnection connection = null;

		try {
			logger.info("[VMAction] [SwitchON] Connecting to vCenter/ESXi with URL: " + url + ", username: " + username + ", vmname: " + vmname + ", uuid: " + uuid);
			
			VMWareCredential credential = VMWareCredential.getCredential(url.getHost(), url.getPort(), username,
					password, true);

			// The connection comes from the shared holder keyed by the credential. Until this
			// assignment succeeds, connection stays null and the finally block skips close().
			VMwareConnectionInfo connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
			connection = connectionInfo.getConnection();
			
			logger.info("[VMAction] [SwitchON] Connection established successfully");

			// Get VirtualMachine MOR
			ManagedObjectReference vmMor = getVirtualMachineMOR(connection, vmname, uuid);
			logger.info("[VMAction] [SwitchON] VirtualMachine MOR: " + (vmMor != null ? vmMor.getValue() : "null"));

			// A missing VM is logged as a warning and no task is started. The connection is still
			// closed in finally.
			if (vmMor == null) {
				status = "Unable to find Virtual Machine '" + vmname + "' for SwitchON Operation";
				logger.warning("[VMAction] [SwitchON] " + status);
			} else {
				// This status is overwritten once the task finishes. It survives only if
				// waitForTaskCompletion throws, and even then handleException replaces it.
				status = "SwitchON Initiated";
				logger.info("[VMAction] [SwitchON] " + status);
				
				// Call powerOn on VM
				VimPortType vimPort = connection.getVimPort();
				// The second argument is the optional host. Passing null gives the server no host
				// to place the VM on.
				ManagedObjectReference taskMor = vimPort.powerOnVMTask(vmMor, null);
				logger.info("[VMAction] [SwitchON] Task created with MOR: " + taskMor.getValue());
				
				// Wait for task completion
				String taskResult = waitForTaskCompletion(connection, taskMor);
				// waitForTaskCompletion returns exactly "success" on success. Any other value (the
				// task's error message, "timeout" or "Unknown - TaskInfo not available") is
				// appended to the failure status.
				if ("success".equalsIgnoreCase(taskResult)) {
					status = "Successfully Switched ON " + vmname;
					logger.info("[VMAction] [SwitchON] " + status);
				} else {
					status = "Unable to switch on " + vmname + ": " + taskResult;
					logger.warning("[VMAction] [SwitchON] " + status);
				}
			}
			
		} catch (Throwable t) {
			// Catching Throwable means Errors and an interrupted Thread.sleep in the polling loop
			// are also turned into a status here rather than propagated.
			status = handleException(t, "SwitchON", vmname);
		} finally {
			logger.info("[VMAction] [SwitchON] Final Status: " + status);
			
			// Cleanup if needed
			if (connection != null) {
				// Runs on success, on a missing VM and after a caught exception, whenever the
				// connection was obtained.
				connection.close();
				logger.info("[VMAction] [SwitchON] Successfully logged out ServiceInstance");
			}
		}
	}

	/**
	 * Same flow as switchOnVirtualMachine, but it starts a power-off task. That task cuts power to
	 * the VM rather than asking the guest to shut down.
	 */
	public static void switchOffVirtualMachine(URL url, String username, String password, String vmname, String uuid) {
		String status = "";
		VMwareConnection connection = null;
		try {
			logger.info("[VMAction] [SwitchOFF] Connecting to vCenter/ESXi with URL: " + url + ", username: " + username + ", vmname: " + vmname + ", uuid: " + uuid);
			
			VMWareCredential credential = VMWareCredential.getCredential(url.getHost(), url.getPort(), username,
					password, true);

			VMwareConnectionInfo connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
			
			// Until this assignment succeeds, connection stays null and no close() is attempted.
			connection = connectionInfo.getConnection();
			
			logger.info("[VMAction] [SwitchOFF] Connection established successfully");

			// Get VirtualMachine MOR
			ManagedObjectReference vmMor = getVirtualMachineMOR(connection, vmname, uuid);
			logger.info("[VMAction] [SwitchOFF] VirtualMachine MOR: " + (vmMor != null ? vmMor.getValue() : "null"));

			if (vmMor == null) {
				status = "Unable to find Virtual Machine '" + vmname + "' for SwitchOFF Operation";
				logger.warning("[VMAction] [SwitchOFF] " + status);
			} else {
				status = "SwitchOFF Initiated";
				logger.info("[VMAction] [SwitchOFF] " + status);
				
				// Call powerOff on VM
				VimPortType vimPort = connection.getVimPort();
				// powerOffVMTask takes only the VM reference and has no host argument.
				ManagedObjectReference taskMor = vimPort.powerOffVMTask(vmMor);
				logger.info("[VMAction] [SwitchOFF] Task created with MOR: " + taskMor.getValue());
				
				// Wait for task completion
				String taskResult = waitForTaskCompletion(connection, taskMor);
				// Any result other than "success" is reported as a failure, including a poll
				// timeout where the task may still finish later on the server.
				if ("success".equalsIgnoreCase(taskResult)) {
					status = "Successfully Switched OFF " + vmname;
					logger.info("[VMAction] [SwitchOFF] " + status);
				} else {
					status = "Unable to switch off " + vmname + ": " + taskResult;
					logger.warning("[VMAction] [SwitchOFF] " + status);
				}
			}
			
		} catch (Throwable t) {
			status = handleException(t, "SwitchOFF", vmname);
		} finally {
			logger.info("[VMAction] [SwitchOFF] Final Status: " + status);
			
			// Cleanup if needed
			if (connection != null) {
				connection.close();
				logger.info("[VMAction] [SwitchOFF] Successfully logged out ServiceInstance");
			}
		}
	}

	/**
	 * Same flow as the other actions, but it starts a reset task. A reset restarts the VM at the
	 * hardware level and does not reboot the guest cleanly.
	 */
	public static void restartVirtualMachine(URL url, String username, String password, String vmname, String uuid) {
		String status = "";
		VMwareConnection connection = null;
		try {
			logger.info("[VMAction] [Restart] Connecting to vCenter/ESXi with URL: " + url + ", username: " + username + ", vmname: " + vmname + ", uuid: " + uuid);
			
			VMWareCredential credential = VMWareCredential.getCredential(url.getHost(), url.getPort(), username,
					password, true);


			VMwareConnectionInfo connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credential);
			connection = connectionInfo.getConnection();
			
			logger.info("[VMAction] [Restart] Connection established successfully");

			// Get VirtualMachine MOR
			ManagedObjectReference vmMor = getVirtualMachineMOR(connection, vmname, uuid);
			logger.info("[VMAction] [Restart] VirtualMachine MOR: " + (vmMor != null ? vmMor.getValue() : "null"));

			if (vmMor == null) {
				status = "Unable to find Virtual Machine '" + vmname + "' for Restart Operation";
				logger.warning("[VMAction] [Restart] " + status);
			} else {
				status = "Restart Initiated";
				logger.info("[VMAction] [Restart] " + status);
				
				// Call resetVM on VM (restart)
				VimPortType vimPort = connection.getVimPort();
				// Only this call differs from the power-on and power-off paths.
				ManagedObjectReference taskMor = vimPort.resetVMTask(vmMor);
				logger.info("[VMAction] [Restart] Task created with MOR: " + taskMor.getValue());
				
				// Wait for task completion
				String taskResult = waitForTaskCompletion(connection, taskMor);
				if ("success".equalsIgnoreCase(taskResult)) {
					status = "Successfully Restarted " + vmname;
					logger.info("[VMAction] [Restart] " + status);
				} else {
					status = "Unable to Restart " + vmname + ": " + taskResult;
					logger.warning("[VMAction] [Restart] " + status);
				}
			}
			
		} catch (Throwable t) {
			// handleException is given the label "Restart", which appears in both the status and
			// the log prefix.
			status = handleException(t, "Restart", vmname);
		} finally {
			logger.info("[VMAction] [Restart] Final Status: " + status);
			
			// Cleanup if needed
			if (connection != null) {
				connection.close();
				logger.info("[VMAction] [Restart] Successfully logged out ServiceInstance");
			}
		}
	}
	
    /**
     * Maps a Throwable to a readable status by testing the message text, and usually the
     * exception's simple class name, against fixed substrings. The first matching branch wins, so
     * order matters. For example, "Connection timed out" reaches the connection branch only
     * because no earlier branch matches. A message containing "license" is classed as a license
     * error wherever that word appears.
     */
    private static String handleException(Throwable t, String operation, String vmname) {
    	String status;
    	// Replacing a null message with "Unknown error" keeps the contains() checks below from
    	// throwing a NullPointerException.
    	String errorMessage = t.getMessage() != null ? t.getMessage() : "Unknown error";
    	String exceptionClassName = t.getClass().getSimpleName();
    	
    	logger.info("[VMAction] [" + operation + "] Exception class: " + t.getClass().getName());
    	
    	// Check exception type and message to provide better error information
    	if (t instanceof com.sun.xml.ws.fault.ServerSOAPFaultException && 
    	    errorMessage.contains("Permission to perform this operation was denied")) {
    		// This branch needs both the SOAP fault type and the exact English phrase. The same
    		// denial text inside another exception type falls through to the later checks.
    		status = "Permission denied: The user does not have sufficient privileges " +
    			"(VirtualMachine.Interact.PowerOn required) to perform " + operation + 
    			" operation on '" + vmname + "'. Please check vCenter/ESXi permissions.";
    		logger.severe("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("InvalidPowerState") || exceptionClassName.contains("InvalidPowerState") ||
    	          errorMessage.contains("current state") || errorMessage.contains("already powered")) {
    		// Any message containing "current state" lands here, even if it is about something
    		// other than power.
    		status = "Invalid power state: VM '" + vmname + "' is already in the requested power state " +
    			"or cannot transition. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("InvalidState") || exceptionClassName.contains("InvalidState") ||
    	          errorMessage.contains("maintenance mode") || errorMessage.contains("configuration is not available")) {
    		// Checked after the power-state branch, so a message containing both
    		// "InvalidPowerState" and "maintenance mode" is reported as a power-state problem.
    		status = "Invalid state: Cannot perform " + operation + " on '" + vmname + 
    			"'. Host may be in maintenance mode or VM configuration unavailable. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("NotSupported") || exceptionClassName.contains("NotSupported") ||
    	          errorMessage.contains("template")) {
    		status = "Not supported: Cannot perform " + operation + " on '" + vmname + 
    			"'. The VM may be marked as a template. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("InsufficientResourcesFault") || exceptionClassName.contains("InsufficientResourcesFault") ||
    	          errorMessage.contains("insufficient resources") || errorMessage.contains("resource") && errorMessage.contains("violation")) {
    		// Because && binds tighter than ||, the last test means "resource" and "violation"
    		// together. For example, "resource pool violation" matches, while "resource busy"
    		// alone does not.
    		status = "Insufficient resources: Cannot perform " + operation + " on '" + vmname + 
    			"'. Operation would violate resource usage policies (CPU/Memory reservations). " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("TaskInProgress") || exceptionClassName.contains("TaskInProgress") ||
    	          errorMessage.contains("another task")) {
    		status = "Task in progress: VM '" + vmname + "' is currently busy with another task. " +
    			"Please try again later. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("NotEnoughLicenses") || exceptionClassName.contains("NotEnoughLicenses") ||
    	          errorMessage.contains("license")) {
    		status = "License error: Insufficient licenses to perform " + operation + 
    			" on '" + vmname + "'. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("ToolsUnavailable") || exceptionClassName.contains("ToolsUnavailable")) {
    		status = "VMware Tools not available on '" + vmname + "' for " + operation + 
    			" operation. " + errorMessage;
    		logger.warning("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("InvalidLogin") || exceptionClassName.contains("InvalidLogin") ||
    	          errorMessage.contains("Cannot complete login") || errorMessage.contains("authentication")) {
    		// Credential failures are logged at severe level, like permission and connection
    		// errors. The VM-state branches log only warnings.
    		status = "Authentication failed: Invalid credentials for vCenter/ESXi connection. " + errorMessage;
    		logger.severe("[VMAction] [" + operation + "] " + status);
    	} else if (errorMessage.contains("timeout") || errorMessage.contains("timed out") ||
    	          errorMessage.contains("Connection refused") || errorMessage.contains("UnknownHostException") ||
    	          errorMessage.contains("ConnectException")) {
    		// These are plain substring checks on the message. An exception whose class is, for
    		// example, ConnectException but whose message lacks these words goes to the generic
    		// fallback.
    		status = "Connection error: Unable to connect to vCenter/ESXi for " + operation + 
    			" on '" + vmname + "'. " + errorMessage;
    		logger.severe("[VMAction] [" + operation + "] " + status);
    	} else {
    		// Generic fallback with full exception details
    		status = exceptionClassName + ": " + errorMessage;
    		// Only this fallback logs the full stack trace. Every classified branch logs just the
    		// status line.
    		logger.severe("[VMAction] [" + operation + "] Exception: " + status);
    		// printStackTrace writes into a StringWriter so the trace goes through the logger
    		// instead of standard error.
    		java.io.StringWriter sw = new java.io.StringWriter();
    		java.io.PrintWriter pw = new java.io.PrintWriter(sw);
    		t.printStackTrace(pw);
    		logger.severe("[VMAction] [" + operation + "] Stack trace: " + sw.toString());
    	}
    	
    	return status;
    }

	/**
	 * Polls the task up to 60 times, 5000 ms apart, which gives a budget of 60 × 5000 / 1000 = 300
	 * seconds. The first poll happens at once and the sleep follows each unfinished check, so the
	 * last poll is at about 295 s. One more sleep then runs before "timeout" is returned. An
	 * InterruptedException from the sleep propagates to the caller.
	 */
	private static String waitForTaskCompletion(VMwareConnection connection, ManagedObjectReference taskMor) throws Exception {
		// Wait for task to complete (max 5 minutes)
		int maxTries = 60;
		int sleepMs = 5000; // 5 seconds
		
		logger.info("[VMAction] [Task] Waiting for task completion. Task MOR: " + taskMor.getValue() + ", maxTries: " + maxTries + ", sleepMs: " + sleepMs);
		
		for (int i = 0; i < maxTries; i++) {
			TaskInfo taskInfo = getTaskInfo(connection, taskMor);
			
			// A missing TaskInfo ends the wait at once, with no retry, and yields a non-success
			// string.
			if (taskInfo == null) {
				logger.warning("[VMAction] [Task] TaskInfo is null at attempt " + (i + 1));
				return "Unknown - TaskInfo not available";
			}
			
			TaskInfoState state = taskInfo.getState();
			
			logger.info("[VMAction] [Task] Attempt " + (i + 1) + "/" + maxTries + " - Task state: " + state);
			
			// Any state other than SUCCESS or ERROR, such as queued or running, falls through to
			// the sleep and another poll.
			if (TaskInfoState.SUCCESS.equals(state)) {
				logger.info("[VMAction] [Task] Task completed successfully");
				return "success";
			} else if (TaskInfoState.ERROR.equals(state)) {
				// The returned text becomes part of the caller's failure status, so for this path
				// the caller shows the server's error message verbatim.
				String errorMsg = taskInfo.getError() != null ? 
					taskInfo.getError().getLocalizedMessage() : "Unknown error";
				logger.warning("[VMAction] [Task] Task failed with error: " + errorMsg);
				return errorMsg;
			}
			
			// Task still running, wait before checking again
			Thread.sleep(sleepMs);
		}
		
		// With the constants above this logs 300 seconds.
		logger.warning("[VMAction] [Task] Task timed out after " + (maxTries * sleepMs / 1000) + " seconds");
		return "timeout";
	}
	
	/**
	 * Fetches the current info property of a single Task through the property collector. The
	 * filter names exactly one object (the task) and one path ("info"), so at most one
	 * ObjectContent is expected. It returns null when nothing comes back or the property is
	 * absent; waitForTaskCompletion treats that as a final outcome.
	 */
	private static TaskInfo getTaskInfo(VMwareConnection connection, ManagedObjectReference taskMor) throws Exception {
		com.vmware.vim25.VimPortType vimPort = connection.getVimPort();
		
		// Get the property collector
		com.vmware.vim25.ManagedObjectReference propertyCollector = connection.getPropertyCollector();
		
		// Create PropertySpec
		com.vmware.vim25.PropertySpec pSpec = new com.vmware.vim25.PropertySpec();
		// The type must be "Task" to match the task reference, and "info" is the only path
		// requested, which keeps the response small.
		pSpec.setType("Task");
		pSpec.getPathSet().add("info");
		
		// Create ObjectSpec
		com.vmware.vim25.ObjectSpec oSpec = new com.vmware.vim25.ObjectSpec();
		oSpec.setObj(taskMor);
		
		// Create PropertyFilterSpec
		com.vmware.vim25.PropertyFilterSpec fSpec = new com.vmware.vim25.PropertyFilterSpec();
		fSpec.getObjectSet().add(oSpec);
		fSpec.getPropSet().add(pSpec);
		
		// Retrieve properties
		java.util.List<com.vmware.vim25.PropertyFilterSpec> fSpecList = new java.util.ArrayList<com.vmware.vim25.PropertyFilterSpec>();
		fSpecList.add(fSpec);
		
		// A default RetrieveOptions sets no maximum object count. A null result is handled below
		// rather than passed on.
		com.vmware.vim25.RetrieveResult retrieveResult = vimPort.retrievePropertiesEx(propertyCollector, fSpecList, new com.vmware.vim25.RetrieveOptions());
		
		if (retrieveResult == null) {
			logger.warning("[VMAction] [Task] retrievePropertiesEx returned null for task: " + taskMor.getValue());
			return null;
		}
		
		java.util.List<com.vmware.vim25.ObjectContent> oCont = retrieveResult.getObjects();
		
		// Only the first ObjectContent is examined, which is enough because the filter targets a
		// single task.
		if (oCont != null && !oCont.isEmpty()) {
			java.util.List<com.vmware.vim25.DynamicProperty> dps = oCont.get(0).getPropSet();
			
			if (dps != null) {
				for (com.vmware.vim25.DynamicProperty dp : dps) {
					if ("info".equals(dp.getName())) {
						// Returns as soon as the "info" property is seen. Other properties are not
						// requested, so the loop normally checks only one entry.
						return (TaskInfo) dp.getVal();
					}
				}
			}
		}
		
		// Reached when the result has no objects, no property set, or no "info" entry.
		logger.warning("[VMAction] [Task] Could not retrieve TaskInfo for task: " + taskMor.getValue());
		return null;
	}
}
