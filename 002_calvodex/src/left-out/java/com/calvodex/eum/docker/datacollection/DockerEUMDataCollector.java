/*
 * Checks a Docker host over HTTP and reports its state and its containers to the agent's
 * data-collection framework. Both entry points first run connectToDocker, which can check for a
 * client certificate file and then pings the daemon, writing the outcome into the caller's props
 * and into dcAttributeMap. Only when props says authentication passed does startDatacollection go
 * on to read info and version, count crashed and running containers and, if asked, list all
 * containers in containerTableModel. Both maps are instance fields, so calls on one instance share
 * them, and the handler is disconnected in a finally block.
 */
package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DockerEUMDataCollector implements DataCollectorInterface{

	/**
	 * Attributes sent back in the XML response; connectToDocker fills the script_* and custom_dc_*
	 * keys, and the collection steps add their own keys.
	 */
	protected Hashtable<String,String> dcAttributeMap = new Hashtable<String,String>();
	DockerConnectionHandler conHandler=null;
	/**
	 * Rows of the child resource table built by getContainersList; its first row repeats the
	 * column names.
	 */
	DefaultTableModel containerTableModel = new DefaultTableModel();
	
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public Hashtable<String,String> CheckAuthentication(Hashtable props) {
		// Returns the same props table it was given, now holding the authentication, availability
		// and error keys written by connectToDocker; exceptions are only printed and logged.
		try{
			connectToDocker(props);
		}catch(Exception e){
			e.printStackTrace();
			EUMLog.log("DEBUG", "DockerEUMDataCollector"
                    + " CheckAuthentication Failed for "+props.get("HostName")+":"+props.get("Port") +" with exception::" + e.getMessage());
		}finally{
			if(conHandler!=null){
				conHandler.disConnect(props);
			}
		}
		
		return props;
	}
	
	protected void connectToDocker(Hashtable<String,String> props){
		conHandler = new DockerConnectionHandler(); 
		Response resp = null;
		String errorMsg = "";
		boolean isAuthPassed = false;
		// parseBoolean gives false for a missing key or any text but "true", so the certificate
		// check is then skipped.
		boolean isCertificateEnabled = Boolean.parseBoolean(props.get("isCertificateEnabled"));
		if(isCertificateEnabled){
			String clientCertName = (String) props.get("clientCertName");
			// A name without a .p12 or .pfx suffix gets .p12 added, e.g. "client" becomes
			// "client.p12".
			if(!clientCertName.endsWith(".p12") && !clientCertName.endsWith(".pfx")){
				clientCertName = clientCertName+".p12";
			}
			String filePath = DockerUtil.CLIENT_CERTIFICATE_DIRECTORY + File.separator + clientCertName;
			File certFile = new File(filePath);
			if(!certFile.exists()){
				errorMsg = "Client Certificate ( " + clientCertName +" ) is not found under the directory '"+DockerUtil.CLIENT_CERTIFICATE_DIRECTORY+"'.";
				// Marking authentication failed here makes the ping below skip, while the
				// connection is still set up.
				props.put("authentication", "failed");
				props.put("availability", "1");
				props.put("error",errorMsg);
			}
		}
		conHandler.setHttpConnection(props);
		try{
			if(!"failed".equalsIgnoreCase((String) props.get("authentication"))){
				String queryString = DockerUtil.getQueryString("PING");
				resp = conHandler.getHttpConnection().Get(queryString, "", HTTPUtil.HEADERS);
				// A null response leaves isAuthPassed false without writing any props keys.
				if(resp != null){
					isAuthPassed = true;
					int status = resp.getStatusCode();
					// Any status of 400 or more fails; 401 still sets availability "0" with the
					// authentication message, while every other error status sets "1".
					if(status >= 400) {
						isAuthPassed = false;
						String availability = "1";
						errorMsg = "am.docker.container.unexpected.error.msg"; 
						if(status == 401) {//Unauthorized
							availability = "0";
							errorMsg = "am.docker.container.authentication.failed.msg";
						}
	                    props.put("authentication", "failed");
	                    props.put("availability", availability);
	                    props.put("error",errorMsg);
	                }else{
	                	props.put("authentication", "passed");
	                	props.put("availability", "0");
	                }
				}
			}
		}catch (Exception exp) {
			// The exception's own message is preferred; the message key is used only when it has
			// none.
			errorMsg = (exp.getMessage() != null) ? exp.getMessage() : "am.docker.container.connection.error.msg";
			if(props.containsKey("Connection-Error")){
				if(props.get("Connection-Error").equals("Socket factory may not be null")){
					String jreVersion = System.getProperty("java.version");
					// Keeps the text before the last dot, e.g. "1.6.0" becomes "1.6", which is
					// below 1.7 and selects the JRE message.
					String jreMajorVersionStr = jreVersion.substring(0, jreVersion.lastIndexOf("."));
					float jreMajorVersion = Float.valueOf(jreMajorVersionStr);
					if(jreMajorVersion < 1.7F){
						errorMsg = "am.docker.container.jre.version.notsupported.msg" ;
					}
				}
			}else{
				exp.printStackTrace();
			}
			
			isAuthPassed = false;
			props.put("availability", "1");
        	props.put("authentication", "failed");
        	props.put("error",errorMsg);
		}
		// Failure writes the same message under both the script_* and custom_dc_* keys.
		if(!isAuthPassed){
			dcAttributeMap.put("script_availability", "1");
			dcAttributeMap.put("script_message", errorMsg);
			dcAttributeMap.put("script_code", "error");
			
			dcAttributeMap.put("custom_dc_error_message", errorMsg);
			dcAttributeMap.put("custom_dc_error_code", "error");
		}else {
			dcAttributeMap.put("script_availability", "0");
			dcAttributeMap.put("script_message", "DataCollection Successfull");
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked"})
	@Override
	public HashMap startDatacollection(Hashtable props) {
 
		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		HashMap toRet = new HashMap();
		String response;
		boolean isAllContainerEnabled = Boolean.parseBoolean((String)props.get("isAllContainerEnabled"));
		try{
			connectToDocker(props);
			// Collection runs only after a passed ping; otherwise the XML carries just the error
			// attributes from connectToDocker.
			if(props.containsKey("authentication") && props.get("authentication").equals("passed")){
				
				// An exception in one step skips the later steps, but the XML is still built from
				// whatever dcAttributeMap holds.
				try{
					getDockerInfo();	//INFO,VERSION
					getContainerCounts();	//Running,Crashed			
					if(isAllContainerEnabled){
						response = conHandler.getResponse(DockerUtil.getQueryString("CONTAINERS_ALL"));
						getContainersList(response);
						xmlCreator.setChildResourceNodes("Docker Container","|", containerTableModel);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conHandler!=null){
				conHandler.disConnect(props);
			}
		}
		
		// Runs after both success and failure, so the caller always gets an xmlResponse entry.
		xmlCreator.setDCAttributes(dcAttributeMap);
		toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
		return toRet;
	}
	
	
	
	/**
	 * Both the Crashed and Running counts come from the single pass in getCrashedContainers.
	 */
	public void getContainerCounts(){
		getCrashedContainers();
	}
	
	private void getContainersList(String response){
		
		 if (response!= null && !response.trim().equals("")) {
			 String[] tableColumnNames = {"Resource Name","Display Name"};
			 for(String columnName : tableColumnNames){
				 containerTableModel.addColumn(columnName);
			 }
			 // The column names are also added as the first data row.
			 containerTableModel.addRow(tableColumnNames);
				try {
					JSONArray array = new JSONArray(response);
					for(int i = 0; i < array.length(); i++){
						try {
							JSONObject objectInArray = array.getJSONObject(i);
							String[] rows = new String[2];
							String name = (objectInArray.has("Names")) ? objectInArray.getString("Names") : objectInArray.getString("Id");
							// Strips a bracketed, quoted name, e.g. ["/web"] gives substring(3, 6)
							// = "web"; unbracketed names are kept as they are.
							name = (name.startsWith("[") && name.endsWith("]")) ? name.substring(3,name.length()-2) : name;
							rows[0] = objectInArray.getString("Id");
							rows[1] = name;
							containerTableModel.addRow(rows);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}
	
	
	private void getCrashedContainers(){
		String response = conHandler.getResponse(DockerUtil.getQueryString("CONTAINERS_ALL"));
		try {
			if(response!= null && !response.trim().equals("")){
				JSONArray array = new JSONArray(response);
				int crashed = 0, running=0;
				for(int i = 0; i < array.length(); i++){
					try {
						JSONObject objectInArray = array.getJSONObject(i);
						String status = (objectInArray.has("Status")) ? objectInArray.getString("Status") : "";
						// "Exited (137) 2 hours ago" counts as crashed, "Exited (0) ..." counts as
						// neither, "Up 3 minutes" counts as running, and any other status is not
						// counted.
						if(status.startsWith("Exited") && status.indexOf("Exited (0)")==-1){
							crashed++;
							String name = (objectInArray.has("Names")) ? objectInArray.getString("Names") : objectInArray.getString("Id");
							// Unlike getContainersList, this keeps the leading slash: ["/web"]
							// gives "/web".
							name = (name.startsWith("[") && name.endsWith("]")) ? name.substring(2,name.length()-2) : name;
							// Crashed containers build up a comma-separated list of "name :
							// status" entries.
							String errorMessage = (dcAttributeMap.containsKey("CrashedContainersErrorMessage")) ? dcAttributeMap.get("CrashedContainersErrorMessage") + "," : "";
							errorMessage += name + " : "+ status;
							dcAttributeMap.put("CrashedContainersErrorMessage", errorMessage);
						}else if(status.startsWith("Up ")){
							running++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The counts are written only when the response is non-empty and parses as a JSON
				// array.
				dcAttributeMap.put("Crashed", String.valueOf(crashed));
				dcAttributeMap.put("Running", String.valueOf(running));	
			}
		} catch (JSONException e) {
		e.printStackTrace();
		}
	}
	
	
	private void getDockerInfo(){
		String response = conHandler.getResponse(DockerUtil.getQueryString("INFO"));
		// The INFO and VERSION responses are both passed to DockerUtil.appendValues with the
		// shared map, INFO first.
		DockerUtil.appendValues("INFO",response,dcAttributeMap);
		response = conHandler.getResponse(DockerUtil.getQueryString("VERSION"));
		DockerUtil.appendValues("VERSION",response,dcAttributeMap);
	}
	


}
