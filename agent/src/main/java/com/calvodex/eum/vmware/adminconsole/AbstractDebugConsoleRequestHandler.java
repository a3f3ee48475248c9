/*
 * Base class for the admin console's VMware debug handlers. The constructor stores the request
 * action, monitor type, configuration and datastore settings. For every type except DATASTORE it
 * builds a credential from the configuration and opens a connection, keeping the outcome in
 * connectionStatus. Subclasses implement handleRequest and can use connectionInfo,
 * connectionStatus and executePing. Ping needs the hostname that credential building sets, so a
 * DATASTORE handler, which skips that step, always gets a failed ping.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public abstract class AbstractDebugConsoleRequestHandler {

	/**
	 * Set only by createConnection; stays null for DATASTORE handlers and when building the
	 * credential throws.
	 */
	protected VMwareConnectionInfo connectionInfo = null;
	protected String action = null;
	protected String hostname = null;
	protected String mtype = null;
	/**
	 * Becomes true for VCENTER configurations and for ESX or VM configurations that contain
	 * vcenterHostName.
	 */
	protected boolean isVcenterCreds = false;
	protected Hashtable<String , Object> config = null;
	protected DatastoreDCConfig configInstance = null;
	protected VMWareCredential credentials = null;
	/**
	 * Result of the connection attempt made in the constructor; null for DATASTORE handlers.
	 */
	protected JSONObject connectionStatus = null;
	protected static final String ESX_LIST = "ESXList";
	protected static final String CLUSTER_LIST = "ClusterList";
	protected static final String VM_LIST = "VMList";
	protected static final String DS_LIST = "DSList";
	protected static final String VALIDATE = "ValidateCredentials";
	protected static final String EXISTS = "Exists";

	/**
	 * mtype must be non-null, or the equals call throws. The credential check runs here, before
	 * any handleRequest call.
	 */
	public AbstractDebugConsoleRequestHandler(String action, String mtype, Hashtable<String, Object>config , DatastoreDCConfig configInstance) {
		this.action = action;
		this.mtype = mtype;
		this.config = config;
		this.configInstance = configInstance;
		if(!mtype.equals("DATASTORE")) {
			this.connectionStatus = createConnection();
		} 
	}

/**
 * Reads host, user, password and port from configuration keys whose spelling depends on the type:
 * upper-case keys for VCENTER, mixed-case for ESX and VM. Any other type leaves the port as "", so
 * parseInt throws. Returns the hostnames that the status JSON reports.
 */
private JSONObject createCredential() throws Exception {
		
		JSONObject obj = new JSONObject();
		String hostname = "";
		String username = "";
		String password = "";
		String port = "";
		String vcenterHostname = "";
		
		if(mtype.equals("VCENTER")) {
			
			hostname = (String) config.get("HOSTNAME");
			username = (String) config.get("USERNAME");
			password = (String) config.get("PASSWORD");
			port = (String) config.get("PORT");
			// For a VCENTER monitor, the host it connects to and the host it reports are the same.
			vcenterHostname = hostname;
			isVcenterCreds = true;
			
			obj.put("Hostname", hostname);

			
		}else if(mtype.equals("VMWAREESX") || mtype.equals("VMWAREVM")) {
			
			hostname = (String) config.get("HostName");
			
			if(config.containsKey("vcenterHostName")) {
				vcenterHostname = (String) config.get("vcenterHostName");
				isVcenterCreds = true;
			}
			port = (String) config.get("Port");
			username = (String) config.get("UserName");
			password = (String) config.get("Password");
			
			obj.put("Hostname", hostname);
			obj.put("vCenterHostname", vcenterHostname);
		}
		// When the plain password is absent or empty, a Base64 value under passwordBase64Encoded
		// is decoded with the platform default charset.
		if(password == null || password.equals("") ){

			Object base64encodedPasswordObject = config.get("passwordBase64Encoded");
			if(base64encodedPasswordObject != null) {
				password= new String((Base64.decodeBase64(base64encodedPasswordObject.toString())));
			}
		}
		// Kept in the field for executePing. It is assigned before parseInt, so it is set even
		// when the port is invalid.
		this.hostname = hostname;
		// Connects through vCenter whenever a vCenter host is known. Example: an ESX config with
		// HostName esx1 and vcenterHostName vc1 produces a credential for vc1.
		credentials = VMWareCredential.getCredential(vcenterHostname.equals("") ? hostname : vcenterHostname, Integer.parseInt(port), username, password, true);
		
		return obj;
	}
	
	/**
	 * Starts with an Invalid status and the invalid error code, and upgrades it only after a
	 * usable connection. Any exception keeps the Invalid result and is logged.
	 */
	private JSONObject createConnection() {
		JSONObject obj = new JSONObject();
		JSONObject hostnameObj = null;
		obj.put("Credential", "Invalid");
		obj.put("error_code", Constants.DEBUG_CREDENTIALS_INVALID);
		try {
			hostnameObj = createCredential();
			connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credentials);
			if (connectionInfo == null || connectionInfo.isConnectionFailed()) {
				//Invalid credentials
				return obj;
			}
			obj.put("Credential", "Valid");
			obj.put("error_code", Constants.DEBUG_CREDENTIALS_VALID);
			// Host fields are copied only on success, so an invalid result carries no hostnames.
			if(hostnameObj != null) {
				if(hostnameObj.has("Hostname"))
					obj.put("Hostname", hostnameObj.get("Hostname"));
				if(hostnameObj.has("vCenterHostname"))
					obj.put("vCenterHostname", hostnameObj.get("vCenterHostname"));
			}
		}catch(Exception e) {
			obj.put("Credential", "Invalid");
			ThreadLocalLogger.log(new StringBuilder().append(e.getMessage()));
		}
		return obj;
	}
	
	public abstract JSONObject handleRequest() throws Exception;
	
	/**
	 * The result always contains action and hostname ("" when null). A null or empty hostname
	 * fails with 10021 without starting a process.
	 */
	protected JSONObject executePing() {
		
		JSONObject result = new JSONObject();
		
		try {
			result.put("action", action);
			result.put("hostname", hostname != null ? hostname : "");

			if (hostname == null || hostname.isEmpty()) {
				result.put("success", false);
				result.put("error_code", 10021);
				return result;
			}
			
			boolean pingSuccess = executePingCommand(hostname);

			result.put("success", pingSuccess);
			result.put("error_code",
					pingSuccess 
						? 10020
						: 10021);

		} catch (Exception e) {
			// The exception message goes into error_detail. A failure inside these puts is
			// swallowed, so the partial result is still returned.
			try {
				result.put("success", false);
				result.put("error_code", 10021);
				result.put("error_detail", e.getMessage());
			} catch (Exception ignored) {}
		}

		return result;
	}

	/**
	 * Sends two echo requests, using -n on Windows and -c elsewhere. An exit code of 0 counts as
	 * reachable.
	 */
	private boolean executePingCommand(String hostname) {

		BufferedReader reader = null;
		Process process = null;

		try {
			String osName = System.getProperty("os.name").toLowerCase();
			String[] command;

			if (osName.contains("win")) {
				command = new String[] { "ping", "-n", "2", hostname };
			} else {
				command = new String[] { "ping", "-c", "2", hostname };
			}

			ProcessBuilder pb = new ProcessBuilder(command);
			// Merges stderr into stdout so that one reader drains all output. Draining before
			// waitFor stops the child from blocking on a full pipe.
			pb.redirectErrorStream(true);
			process = pb.start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			while (reader.readLine() != null) {
				// consume output
			}

			// There is no timeout, so this returns only when ping exits.
			int exitCode = process.waitFor();
			return exitCode == 0;

		} catch (Exception e) {
			return false;

		} finally {
			// Runs on every path. It closes the stream and destroys the process, which does
			// nothing if ping has already exited.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {}
			}

			if (process != null) {
				try {
					process.destroy();
				} catch (Exception ignored) {}
			}
		}
	}
	
}
