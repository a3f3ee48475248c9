package com.calvodex.eum.windowsazure.datacollection.util;

import com.calvodex.eum.windowsazure.client.storage.TableStorageClient;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityRow;
import com.calvodex.eum.windowsazure.utils.Utilities;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;

/**
 * Class to access different type of Logs from Azure
 *
 */
public final class WindowsAzureLogAccess {
	
	/**
	 * the Object of the class
	 */
	private static WindowsAzureLogAccess logAccess = new WindowsAzureLogAccess();
	
	/**
	 * Private so the only instance is the eagerly created one that getInstance returns.
	 */
	private WindowsAzureLogAccess(){
		
	}
	
	public static WindowsAzureLogAccess getInstance(){
		return logAccess;
	}
	
	/**
	 * Refusing to clone keeps the single instance from being duplicated.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Method receives the Connection details and Creates the TableStorageClient Object and get all the Trace Logs available in "WADLogsTable"
	 * @param props Connection Details
	 * @return the trace logs, or null if the client could not be created or the query failed
	 */
	public Vector<Properties> getTraceLogs(Properties props){
		
		//the Variable to store the Logs
		Vector<Properties> toRet = null;
		//arguments parsing
		if(props.containsKey("AccountName") 
				&& props.containsKey("AccountKey") 
				&& props.containsKey("https")){
			
			//Setting the values to the Variables
			String accountName = props.getProperty("AccountName");
			String accountKey = props.getProperty("AccountKey");
			// HTTPS is on only when the value is exactly "Yes", case-sensitive; "yes" or "true"
			// turn it off.
			boolean enableHttps = props.getProperty("https").equals("Yes") ? true : false;
			String deploymentId = props.getProperty("DeploymentId");
			String roleName = props.getProperty("RoleName");
			String roleInstanceName = props.getProperty("RoleInstanceName");
			// pollInterval is in seconds and integer division by 60 makes whole minutes: the
			// default 300 gives 5, 90 gives 1, anything under 60 gives 0. A non-numeric value
			// throws NumberFormatException to the caller.
			int pollIntervalInMinute = Integer.parseInt(props.getProperty("pollInterval","300")) / 60;
			// Timeout is in seconds, default 20; a non-numeric value also throws
			// NumberFormatException.
			int timeOutInSeconds = Integer.parseInt(props.getProperty("Timeout","20"));
			
			//creating TableStorageClient Object, which executes the Queries
			TableStorageClient client = null;
			// Any failure creating the client makes the method return null, the same result as a
			// failed query.
			try {
				client = new TableStorageClient(accountName, accountKey, enableHttps, timeOutInSeconds, props);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			//Query Specifications
			Properties queryProps = new Properties();
			// Properties rejects null values, so DeploymentId, RoleName and RoleInstanceName must
			// all be present here or a NullPointerException is thrown.
			queryProps.setProperty("DeploymentId", deploymentId);
			queryProps.setProperty("Role", roleName);
			queryProps.setProperty("RoleInstance", roleInstanceName);
			String tableName = "WADLogsTable";// Name of the Table from which we need Events
			boolean isValueBetweenTimeRange = true;
			boolean isTopValue = false; //if True then only TopValues will be Outputted
			int topValue = 1;//number of top values to be returned when isTopValue is true
			int timeRangeDifferenceInMinutes = pollIntervalInMinute;
			String[] selectedEntity = {"EventId", "Level", "Pid", "Tid", "Message"};
			// The time range width is the poll interval in whole minutes, so with the default it
			// covers 5 minutes.
			String filterQuery = Utilities.getFilterQueryString(queryProps, isValueBetweenTimeRange, timeRangeDifferenceInMinutes, isTopValue, topValue);
			
			//querying Table to get the values
			List<TableServiceEntityRow> rowList = null;
			// Query errors are only printed; rowList then stays null and the method returns null,
			// while a query with no rows returns an empty Vector.
			try {
				rowList = client.queryEntity(tableName, filterQuery, null, selectedEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AMAzureStorageXMLParserException e) {
				e.printStackTrace();
			}
			
			//Converting the row list to Properties List
			if(rowList != null){
				
				//toRet contains the required Values, following the fixed format
				toRet = new Vector<Properties>();
				for(TableServiceEntityRow row:rowList){
					//prop contains the normalized value
					Properties prop = new Properties();
					String eventId = row.getValueMatchingColumnName("EventId");
					String eventType = row.getValueMatchingColumnName("Level");
					String pid = row.getValueMatchingColumnName("Pid");
					String tid = row.getValueMatchingColumnName("Tid");
					String message = row.getValueMatchingColumnName("Message");
					// Properties rejects null values, so each selected column must yield a
					// non-null value for every row.
					prop.setProperty("EventId", eventId);
					// The Level column is exposed under the key EventType.
					prop.setProperty("EventType", eventType);
					prop.setProperty("Message", message);
					prop.setProperty("EventGeneratedTime", row.getTimeStamp());
					prop.setProperty("Pid", pid);
					prop.setProperty("Tid", tid);
					toRet.add(prop);
				}
			}
			
		} else {
			// Missing AccountName, AccountKey or https is a caller error and throws rather than
			// returning null.
			throw new IllegalArgumentException();
		}
		
		//return the collected logs
		return toRet;
	}
	
	/**
	 * Method receives the Connection details and Creates the TableStorageClient Object and get all the Diagnostic Infrastructure Logs available in Azure in the "WADDiagnosticInfrastructureLogsTable" 
	 * @param props Connection details for AMAzureStorageAccount
	 * @return the diagnostic infrastructure logs, or null if the client could not be created or the query failed
	 */
	public Vector<Properties> getDiagnosticInfraStructureLogs(Properties props){
		
		//the Variable to store the Logs
		Vector<Properties> toRet = null;
		//arguments parsing
		if(props.containsKey("AccountName") 
				&& props.containsKey("AccountKey") 
				&& props.containsKey("https")){
			
			//Setting the values to the Variables
			String accountName = props.getProperty("AccountName");
			String accountKey = props.getProperty("AccountKey");
			boolean enableHttps = props.getProperty("https").equals("Yes") ? true : false;
			String deploymentId = props.getProperty("DeploymentId");
			String roleName = props.getProperty("RoleName");
			String roleInstanceName = props.getProperty("RoleInstanceName");
			int pollIntervalInMinute = Integer.parseInt(props.getProperty("pollInterval","300")) / 60;
			int timeOutInSeconds = Integer.parseInt(props.getProperty("Timeout","20"));
			
			//creating TableStorageClient Object, which executes the Queries
			TableStorageClient client = null;
			try {
				client = new TableStorageClient(accountName, accountKey, enableHttps, timeOutInSeconds, props);
			} catch (Exception e) {
				e.printStackTrace();
				// Client creation failure returns null, the same as a failed query.
				return null;
			}
			
			//Query Specifications
			Properties queryProps = new Properties();
			// As in getTraceLogs, these three ids must be non-null or setProperty throws.
			queryProps.setProperty("DeploymentId", deploymentId);
			queryProps.setProperty("Role", roleName);
			queryProps.setProperty("RoleInstance", roleInstanceName);
			String tableName = "WADDiagnosticInfrastructureLogsTable";// Name of the Table from which we need Events
			boolean isValueBetweenTimeRange = true;
			boolean isTopValue = false; //if True then only TopValues will be Outputted
			int topValue = 1;//number of top values to be returned when isTopValue is true
			int timeRangeDifferenceInMinutes = pollIntervalInMinute;
			// These names must match the columns read back in the loop below.
			String[] selectedEntity = {"Level", "Pid"
					, "Tid", "Function"
					, "Line", "MDRESULT"
					, "ErrorCode", "ErrorCodeMsg"
					, "Message"};
			String filterQuery = Utilities.getFilterQueryString(queryProps, isValueBetweenTimeRange, timeRangeDifferenceInMinutes, isTopValue, topValue);
			
			//querying Table to get the values
			List<TableServiceEntityRow> rowList = null;
			try {
				rowList = client.queryEntity(tableName, filterQuery, null, selectedEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AMAzureStorageXMLParserException e) {
				e.printStackTrace();
			}
			
			//Converting the row list to Properties List
			if(rowList != null){
				
				//toRet contains the required Values, following the fixed format
				toRet = new Vector<Properties>();
				for(TableServiceEntityRow row:rowList){
					//prop contains the normalized value
					Properties prop = new Properties();
					String eventType = row.getValueMatchingColumnName("Level");
					String pid = row.getValueMatchingColumnName("Pid");
					String tid = row.getValueMatchingColumnName("Tid");
					String function = row.getValueMatchingColumnName("Function");
					String line = row.getValueMatchingColumnName("Line");
					String mdResult = row.getValueMatchingColumnName("MDRESULT");
					String errorCode = row.getValueMatchingColumnName("ErrorCode");
					String errorMsg = row.getValueMatchingColumnName("ErrorCodeMsg");
					String message = row.getValueMatchingColumnName("Message");
					// Output keys differ from some column names: Level becomes EventType, MDRESULT
					// becomes MDResult, ErrorCodeMsg becomes ErrorMessage.
					prop.setProperty("EventType", eventType);
					prop.setProperty("Message", message);
					prop.setProperty("EventGeneratedTime", row.getTimeStamp());
					prop.setProperty("Pid", pid);
					prop.setProperty("Tid", tid);
					prop.setProperty("Function", function);
					prop.setProperty("Line", line);
					prop.setProperty("MDResult", mdResult);
					prop.setProperty("ErrorCode", errorCode);
					prop.setProperty("ErrorMessage", errorMsg);
					toRet.add(prop);
				}
			}
			
		} else {
			// Missing connection keys throw rather than returning null.
			throw new IllegalArgumentException();
		}
		
		//return the collected logs
		return toRet;
	}
	
	/**
	 * Method receives the Connection details and Creates the TableStorageClient Object and get all the Event Logs available in Azure in "WADWindowsEventLogsTable" and 
	 * in format LogFileType, EventId, Source, Category, User, EventType, EventGeneratedTime, Message, ProviderGuid, ProviderName, Pid, Tid, RawXml (total 13 fields per row)
	 * @param props Connection Details for AMAzureStorageAccount
	 * @return the event logs, or null if the client could not be created or the query failed
	 */
	public Vector<Vector<String>> getEventLogs(Properties props){
		
		//the Variable to store the Logs
		Vector<Vector<String>> toRet = null;
		//arguments parsing
		if(props.containsKey("AccountName") 
				&& props.containsKey("AccountKey") 
				&& props.containsKey("https")){
			
			//Setting the values to the Variables
			String accountName = props.getProperty("AccountName");
			String accountKey = props.getProperty("AccountKey");
			boolean enableHttps = props.getProperty("https").equals("Yes") ? true : false;
			String deploymentId = props.getProperty("DeploymentId");
			String roleName = props.getProperty("RoleName");
			String roleInstanceName = props.getProperty("RoleInstanceName");
			int pollIntervalInMinute = Integer.parseInt(props.getProperty("pollInterval","300")) / 60;
			int timeOutInSeconds = Integer.parseInt(props.getProperty("Timeout","20"));
			
			//creating TableStorageClient Object, which executes the Queries
			TableStorageClient client = null;
			try {
				client = new TableStorageClient(accountName, accountKey, enableHttps, timeOutInSeconds, props);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			//Query Specifications, only the non-empty filters are applied
			Properties queryProps = new Properties();
			// Unlike the other two methods, a null or empty id is left out of the filter instead
			// of being passed to setProperty.
			if(deploymentId != null && !deploymentId.equals("")){
				queryProps.setProperty("DeploymentId", deploymentId);
			}
			if(roleName != null && !roleName.equals("")){
				queryProps.setProperty("Role", roleName);
			}
			if(roleInstanceName != null && !roleInstanceName.equals("")){
				queryProps.setProperty("RoleInstance", roleInstanceName);
			}
			String tableName = "WADWindowsEventLogsTable"; // Name of the Table from which we need Events
			boolean isValueBetweenTimeRange = true;
			boolean isTopValue = false; //if True then only TopValues will be Outputted
			int topValue = 1;//number of top values to be returned when isTopValue is true
			int timeRangeDifferenceInMinutes = pollIntervalInMinute;
			String[] selectedEntity = {"EventTickCount", "ProviderGuid", "ProviderName"
					, "EventId", "Level", "Pid"
					, "Tid", "Channel", "Description"
					, "RawXml"};
			String filterQuery = Utilities.getFilterQueryString(queryProps, isValueBetweenTimeRange, timeRangeDifferenceInMinutes, isTopValue, topValue);
			
			//querying Table to get the values
			List<TableServiceEntityRow> rowList = null;
			try {
				rowList = client.queryEntity(tableName, filterQuery, null, selectedEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AMAzureStorageXMLParserException e) {
				e.printStackTrace();
			}
			
			//Converting the row list to a list of value vectors
			if(rowList != null){
				
				//toRet contains the required Values, following the fixed format
				toRet = new Vector<Vector<String>>();
				for(TableServiceEntityRow row:rowList){
					//vec contains the normalized value
					Vector<String> vec = new Vector<String>();
					// This table has no columns for source, category and user, so empty strings
					// hold their positions in the 13-field row.
					String source = "";
					String category = "";
					String user = "";
					String providerGuid = row.getValueMatchingColumnName("ProviderGuid");
					String providerName = row.getValueMatchingColumnName("ProviderName");
					String eventId = row.getValueMatchingColumnName("EventId");
					String eventType = row.getValueMatchingColumnName("Level");
					String pid = row.getValueMatchingColumnName("Pid");
					String tid = row.getValueMatchingColumnName("Tid");
					String logFileType = row.getValueMatchingColumnName("Channel");
					String message = row.getValueMatchingColumnName("Description");
					String rawXML = row.getValueMatchingColumnName("RawXml");
					String eventGeneratedTime = row.getTimeStamp();
					// The add order is the positional layout documented on this method; reordering
					// shifts every field for consumers. Vector accepts nulls, so a missing column
					// becomes a null entry.
					vec.add(logFileType);
					vec.add(eventId);
					vec.add(source);
					vec.add(category);
					vec.add(user);
					vec.add(eventType);
					vec.add(eventGeneratedTime);
					vec.add(message);
					vec.add(providerGuid);
					vec.add(providerName);
					vec.add(pid);
					vec.add(tid);
					vec.add(rawXML);
					toRet.add(vec);
				}
			}
			
		} else {
			throw new IllegalArgumentException();
		}
		
		//return the collected logs
		return toRet;
	}
	
	
}
