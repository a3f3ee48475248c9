/*
 * Answers admin console requests for datastores. The base constructor makes no connection for this
 * type. Instead, each action walks the credential list from DatastoreDCConfig. For each entry it
 * builds a VMWareCredential (through vCenter when vcenterHostName is present), borrows a
 * connection from VMwareConnectionHolder and surrenders it in a finally block. Validation tries
 * every entry to count the valid ones. The existence check stops at the first credential that
 * finds the datastore. The status check returns the state seen through the first credential that
 * locates it.
 */
package com.calvodex.eum.vmware.adminconsole;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vservers.datastore.datacollection.DatastoreDCConfig;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.vmware.vim25.DatastoreSummaryMaintenanceModeState;
import com.vmware.vim25.ObjectContent;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles Datastore-related Admin Console requests.
 * 
 * Actions:
 * - ValidateCredentials: Validates the configured credentials and returns the valid hosts
 * - Exists / SearchForDatastore: Checks if the datastore exists using the configured credentials
 * - CheckDatastoreStatus: Checks accessibility and maintenance mode status of datastore
 */
public class DatastoreRequestHandler extends AbstractDebugConsoleRequestHandler {
	
	/**
	 * Alias that shares checkDsExists with EXISTS.
	 */
	private static final String SEARCH_DS = "SearchForDatastore";
	private static final String CHECK_DS_STATUS = "CheckDatastoreStatus";

	public DatastoreRequestHandler(String action, String mtype, Hashtable <String, Object> config , DatastoreDCConfig configInstance) {
		super(action, mtype, config, configInstance);
	}

	@Override
	public JSONObject handleRequest() throws Exception {
		// A null action makes the string switch throw NullPointerException. An unknown action
		// returns null, which DebugConsoleRequestProcessor turns into an empty response.
		switch(action) {
			case VALIDATE:
				return validateDSCredentials();
			case EXISTS:
			case SEARCH_DS:
				return checkDsExists();
			case CHECK_DS_STATUS:
				return checkDatastoreStatus();
		}
		return null;
	}

	/**
	 * Validates the configured Datastore credentials and returns the hosts whose connection succeeded.
	 * 
	 * Response:
	 * {
	 *   "Credential": "N out of M Credentials are Valid",
	 *   "ValidHostNames": [
	 *     {
	 *       "Hostname": "host1.example.com",
	 *       "vCenterHostname": "vcenter.example.com"
	 *     },
	 *     { "Hostname": "host2.example.com" }
	 *   ],
	 *   "error_code": 10022/10023
	 * }
	 * 
	 * Success: At least one credential could connect
	 * Failure: No credential could connect
	 */
	private JSONObject validateDSCredentials() throws Exception {
		
		// Keeps looping after a success so that every entry is counted.
		JSONArray credentials = configInstance.getCredentials();
		
		int validCredentials = 0;
		JSONArray validHostnames = new JSONArray();

		for (int i = 0; i < credentials.length(); i++) {

			JSONObject credential = credentials.getJSONObject(i);
			// These reads sit outside the try, so a missing key throws JSONException and ends the
			// whole method. The same holds for a non-numeric port in parseInt below.
			String esxHostAddress = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			String vcenterHostName = null;
			String serviceInstanceIPAddress = esxHostAddress;

			VMWareCredential vmwareCredential = null;

			// A vCenter entry connects to vCenter but is reported under its ESX hostname, with
			// vCenterHostname added.
			if (credential.has("vcenterHostName")) {
				serviceInstanceIPAddress = credential.getString("vcenterHostName");
				vcenterHostName = serviceInstanceIPAddress;
				vmwareCredential = VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName,
						password, true);
			} else {
				int portnum = Integer.parseInt(port);
				// false marks a direct host credential, where true is used for vCenter.
				vmwareCredential = VMWareCredential.getCredential(esxHostAddress, portnum, userName,
						password, false);
			}

			VMwareConnectionInfo connectionInfo = null;
			try {

				// Connection errors are logged and the entry is skipped; they do not abort the
				// loop.
				connectionInfo = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);

				if (connectionInfo != null && !connectionInfo.isConnectionFailed()) {
					validCredentials++;
					JSONObject validHostname = new JSONObject();
					validHostname.put("Hostname", esxHostAddress);
					if (vcenterHostName != null) {
						validHostname.put("vCenterHostname", vcenterHostName);
					}
					validHostnames.put(validHostname);
				}
			} catch (Exception e) {

				ThreadLocalLogger.log(new StringBuilder().append(e.getMessage()));

			} finally {
						// Surrenders the connection for every entry, including when it is null or
						// failed.
						VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
			}
		}
		// Example: 3 entries with 2 connecting gives "2 out of 3 Credentials are Valid" and the
		// valid code. An empty list gives "0 out of 0" and the invalid code.
		String resString = validCredentials + " out of " + credentials.length() + " Credentials are Valid";

		JSONObject result = new JSONObject();
		result.put("Credential", resString);
		result.put("ValidHostNames", validHostnames);
		result.put("error_code", validCredentials > 0 ? Constants.DEBUG_CREDENTIALS_VALID : Constants.DEBUG_CREDENTIALS_INVALID);
		return result;
	}

	/**
	 * Checks if the datastore exists using the configured credentials.
	 * 
	 * Response: {"DSExists": true/false, "found": true/false, "error_code": 10035/10036}
	 * 
	 * Success: Datastore found through at least one credential
	 * Failure: Datastore not found through any credential
	 */
	private JSONObject checkDsExists() throws Exception {
		// Each entry is parsed the same way as in validateDSCredentials.
		JSONArray credentials = configInstance.getCredentials();
		boolean flag = false;

		for (int i = 0; i < credentials.length(); i++) {

			JSONObject credential = credentials.getJSONObject(i);
			String esxHostAddress = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			String vcenterHostName = null;
			String serviceInstanceIPAddress = esxHostAddress;

			VMWareCredential vmwareCredential = null;

			if (credential.has("vcenterHostName")) {
				serviceInstanceIPAddress = credential.getString("vcenterHostName");
				vcenterHostName = serviceInstanceIPAddress;
				vmwareCredential = VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName,
						password, true);
			} else {
				int portnum = Integer.parseInt(port);
				vmwareCredential = VMWareCredential.getCredential(esxHostAddress, portnum, userName,
						password, false);
			}

			VMwareConnectionInfo connectionInfo = null;
			try {

				connectionInfo = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);

				if (connectionInfo != null && !connectionInfo.isConnectionFailed()) {
					
					// The search flag is true for direct host credentials and false for vCenter
					// ones. Only summary.name is requested.
					ObjectContent dsMetricsFetched = connectionInfo.getConnection().findObject(
							"Datastore", configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(),
							new String[] { "summary.name" });
					
					String nameString = ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.name").toString();
					
					// Both continue and break pass through the finally block, so the connection is
					// returned before the next entry or the result.
					if(nameString == null) {
						continue;
					}
					flag = true;
					break;
				}
			} catch (Exception e) {

				ThreadLocalLogger.log(new StringBuilder().append(e.getMessage()));

			} finally {
						//Return the connection
						VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
			}

		}
		
		JSONObject result = new JSONObject();
		// Both keys carry the same flag.
		result.put("DSExists", flag);
		result.put("found", flag);
		result.put("error_code", flag 
			? Constants.DEBUG_DATASTORE_FOUND 
			: Constants.DEBUG_DATASTORE_NOT_FOUND);
		
		return result;
	}

	/**
	 * Checks the datastore status using the configured credentials.
	 * 
	 * Response:
	 * {
	 *   "accessible": true/false,
	 *   "maintenanceMode": true/false,
	 *   "healthy": true/false,
	 *   "error_code": 10037/10038/10036
	 * }
	 * 
	 * Success: Datastore is accessible and not in maintenance mode
	 * Failure: Datastore is not accessible or in maintenance mode
	 */
	private JSONObject checkDatastoreStatus() throws Exception {
		// result is shared across iterations but filled only once, on the first credential that
		// finds the datastore.
		JSONArray credentials = configInstance.getCredentials();

		JSONObject result = new JSONObject();

		for (int i = 0; i < credentials.length(); i++) {

			JSONObject credential = credentials.getJSONObject(i);
			String esxHostAddress = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			String vcenterHostName = null;

			VMWareCredential vmwareCredential = null;

			if (credential.has("vcenterHostName")) {
				vcenterHostName = credential.getString("vcenterHostName");
				vmwareCredential = VMWareCredential.getCredential(vcenterHostName, Integer.parseInt(port), userName,
						password, true);
			} else {
				int portnum = Integer.parseInt(port);
				vmwareCredential = VMWareCredential.getCredential(esxHostAddress, portnum, userName,
						password, false);
			}

			VMwareConnectionInfo connectionInfo = null;
			try {

				connectionInfo = VMwareConnectionHolder.getInstance().getConnection(vmwareCredential);

				if (connectionInfo != null && !connectionInfo.isConnectionFailed()) {
					
					// Requests accessibility and maintenance state in one lookup.
					String [] metricsToFetch = new String[] { "summary.accessible", "summary.maintenanceMode", "summary.name" };
					
					ObjectContent dsMetricsFetched = connectionInfo.getConnection().findObject(
							"Datastore", configInstance.getDatastoreName(), !vmwareCredential.isVCenterCredential(),
							metricsToFetch);
					
					// The datastore is not visible through this credential; the next entry is
					// tried after the finally block surrenders the connection.
					if(dsMetricsFetched == null) {
						continue;
					}
					
					Boolean accessible = (Boolean) ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.accessible");
					// A missing accessible property counts as not accessible.
					boolean isAccessible = accessible != null && accessible;
					
					Object maintenanceModeObj = ObjectUtils.getPropertyObject(dsMetricsFetched, "summary.maintenanceMode");
					// Matches either the enum constant or its string value. Anything else,
					// including null, counts as not in maintenance.
					boolean isInMaintenance = DatastoreSummaryMaintenanceModeState.IN_MAINTENANCE.equals(maintenanceModeObj)
							|| DatastoreSummaryMaintenanceModeState.IN_MAINTENANCE.value().equals(maintenanceModeObj);
					
					result.put("accessible", isAccessible);
					result.put("maintenanceMode", isInMaintenance);
					
					// Example: accessible and not in maintenance gives healthy with the healthy
					// code. Accessible but in maintenance gives unhealthy with the inaccessible
					// code.
					boolean isHealthy = isAccessible && !isInMaintenance;
					result.put("healthy", isHealthy);
					
					if(isHealthy) {
						result.put("error_code", Constants.DEBUG_DATASTORE_HEALTHY);
					} else {
						result.put("error_code", Constants.DEBUG_DATASTORE_INACCESSIBLE);
					}
					
					// Returning from inside the try still runs finally, so the connection is
					// surrendered.
					return result;
				}
			} catch (Exception e) {
				ThreadLocalLogger.log(new StringBuilder().append(e.getMessage()));

			} finally {
						VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
			}
		}
		
		// Datastore not found
		result.put("healthy", false);
		// Reached when no credential located the datastore or every connection failed. All flags
		// are false, and the not-found code matches checkDsExists.
		result.put("accessible", false);
		result.put("maintenanceMode", false);
		result.put("error_code", Constants.DEBUG_DATASTORE_NOT_FOUND);
		return result;
	}

}
