/*
 * Collects host-level Docker data and serves as the base of the container collector.
 * connectToDocker is the shared first step: it checks the certificate file and the discovery
 * regex, builds a DockerConnectionHandler and pings it. The result is recorded both in props
 * (authentication, availability, error) and in dcAttributeMap. When authentication passed,
 * startDatacollection reads info and version and counts crashed and running containers. It can
 * also list containers as child resources in containerTableModel and availableChildDetails. The
 * instance fields are filled as these calls proceed and are not cleared at the start of a call.
 */
package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DockerEUMDataCollector implements DataCollectorInterface {
	
	/**
	 * Holds the attributes that startDatacollection turns into XML; subclasses may replace it
	 * completely.
	 */
	protected Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
	
	/**
	 * Created anew by each connectToDocker and null before that, hence the null checks in the
	 * finally blocks.
	 */
	DockerConnectionHandler conHandler = null;

	/**
	 * Set only when AddContainers is "3" and a usable regex is given.
	 */
	DiscoveryFilters discoveryFilter = null;
	
	/**
	 * Has the columns "Resource Name" and "Display Name", and its first row repeats these names as
	 * a header.
	 */
	DefaultTableModel containerTableModel = new DefaultTableModel();

	/**
	 * These flags belong to each instance, so one monitor's settings do not affect another.
	 */
	private boolean isAllContainerEnabled = false;
	
	private boolean isFilterEnabled = false;

	/**
	 * Comma-joined, quoted ids of every parsed container, matched or not; for example "'a1','b2',"
	 * before the trailing comma is dropped.
	 */
	private StringBuffer availableChildDetails= null;

	/**
	 * Returns the same props object after connectToDocker has written its authentication,
	 * availability and error keys into it.
	 */
	public Hashtable<String, String> CheckAuthentication(Hashtable props) {

		try {
			connectToDocker(props);
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "DockerEUMDataCollector CheckAuthentication Failed for "+props.get("HostName")+":"+props.get("Port")+ " with exception::"+e.getMessage());
		}finally{
			if(conHandler != null) {
				conHandler.disConnect(props);
			}
		}
		
		return props;
	}
	
	
	
	
	protected void connectToDocker(Hashtable<String,String> props) {

		conHandler = new DockerConnectionHandler();
		Response resp = null;
		String errorMsg = "";
		boolean isAuthPassed = false;

		boolean isCertificateEnabled = Boolean.parseBoolean(props.get("isCertificateEnabled"));
		
		
		if (isCertificateEnabled) {
			
			String clientCertName = props.get("clientCertName");
			// Uses the same .p12 default as DockerConnectionHandler, so this existence check and
			// the later load look at the same file.
			if (!(clientCertName.endsWith(".p12") || clientCertName.endsWith(".pfx"))) {
				clientCertName = clientCertName + ".p12";
			}
			
			String filePath = DockerUtil.CLIENT_CERTIFICATE_DIRECTORY  + File.separator + clientCertName;
			File certFile = new File(filePath);
			// A missing file marks failure; the handler is still built below, but the ping is
			// skipped.
			if (!certFile.exists()) {
				
				errorMsg = "Client Certificate ( " + clientCertName + " ) is not found under the directory '" + DockerUtil.CLIENT_CERTIFICATE_DIRECTORY + "'.";
				props.put("authentication", "failed");
				props.put("availability", "1");
				props.put("error", errorMsg);
			}
		}
		
		
		// The value "3" turns on the regex filter; "2" is handled in startDatacollection as
		// add-all.
		if ((props.get("AddContainers") != null) && ("3".equals(props.get("AddContainers")))) {
			
			String discoveryFilterRegex = props.get("DiscoveryFilterRegex");
			// null, the empty string and the literal text "null" all count as no filter.
			isFilterEnabled = (discoveryFilterRegex != null && !"".equals(discoveryFilterRegex) && !"null".equals(discoveryFilterRegex));
			if( isFilterEnabled ){
				
				discoveryFilter = new DiscoveryFilters (discoveryFilterRegex, DockerUtil.discoveryAttributes);
				Properties prop = discoveryFilter.isValidRegexPattern();
				String status = prop.getProperty("Status");
				if ("failed".equalsIgnoreCase(status)) {
					errorMsg = prop.getProperty("ErrorMessage");
					props.put("authentication", "failed");
					// An invalid regex sets availability "0", while a missing certificate sets
					// "1".
					props.put("availability", "0");
					props.put("error", errorMsg);
				}
			}
			
		}

		// Runs even after a recorded failure, so disConnect in finally has a connection to shut
		// down.
		conHandler.setHttpConnection(props);
		
		try {
			
			// Once any earlier step marked failure, no request is sent, and errorMsg holds only
			// messages set in this method.
			if (!"failed".equalsIgnoreCase(props.get("authentication"))) {
				
				resp = conHandler.getHttpConnection().Get(DockerUtil.getQueryString("PING"), "", HTTPUtil.HEADERS);
				// A null response leaves isAuthPassed false and props unchanged.
				if(resp != null) {
					
					isAuthPassed = true;
					int status = resp.getStatusCode();
					if (status >= 400) {
						
						isAuthPassed = false;
						String availability = "1";					
						errorMsg = "am.docker.container.unexpected.error.msg";
						// Example: 401 gives availability "0" with the authentication message; 500
						// gives "1" with the unexpected-error message.
						if (status == 401) {
							
							availability = "0";
							errorMsg = "am.docker.container.authentication.failed.msg";
						}
						props.put("authentication", "failed");
						props.put("availability", availability);
						props.put("error", errorMsg);
						
					} else {
						
						props.put("authentication", "passed");
						props.put("availability", "0");
					}
				}
			}
			
		} catch(Exception exp) {
			
			// The fixed connection-error key is used when the exception has no message.
			errorMsg = (exp.getMessage() != null) ? exp.getMessage() : "am.docker.container.connection.error.msg";
			exp.printStackTrace();

			isAuthPassed = false;

			props.put("availability", "1");
			props.put("authentication", "failed");
			props.put("error", errorMsg);
		}
		
		// The outcome is copied into dcAttributeMap so the XML shows it even when no further data
		// is collected.
		if (!isAuthPassed) {
			
			dcAttributeMap.put("script_availability", "1");
			dcAttributeMap.put("script_message", errorMsg);
			dcAttributeMap.put("script_code", "error");
			dcAttributeMap.put("custom_dc_error_message", errorMsg);
			dcAttributeMap.put("custom_dc_error_code", "error");
			
		} else {
			
			dcAttributeMap.put("script_availability", "0");
			dcAttributeMap.put("script_message" , "DataCollection Successfull");
		}
		
	}

	@Override
	public HashMap startDatacollection(Hashtable props) {

		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		HashMap<String, String> toRet = new HashMap<String, String>();
		// Read from props here, while isFilterEnabled is set later inside connectToDocker.
		isAllContainerEnabled = (props.get("AddContainers") != null) && ("2".equals(props.get("AddContainers")));
		boolean advancedSettings = Boolean.parseBoolean((String)props.get("AdvancedSettings"));
		try {

			connectToDocker(props);
			if (props.containsKey("authentication") && props.get("authentication").equals("passed")) {
				try {
					this.getDockerInfo();
					getContainerCounts();
					
					// Any of the three flags fetches the list; AdvancedSettings alone yields only
					// availableChildResourceName and no child rows in the XML.
					if (isAllContainerEnabled || isFilterEnabled || advancedSettings) {
						// CONTAINERS_ALL is requested a second time here, after
						// getCrashedContainers already fetched it.
						String response = conHandler.getResponse(DockerUtil.getQueryString("CONTAINERS_ALL"));
						getContainersList(response);
						
						if (availableChildDetails != null && availableChildDetails.length() > 0){
							String availableChildResourceName = availableChildDetails.toString();
							int length = availableChildResourceName.length();
							// drop the trailing comma
							availableChildResourceName = availableChildResourceName.substring(0, length-1);
							toRet.put("availableChildResourceName", availableChildResourceName);
						}
						
						if (isAllContainerEnabled || isFilterEnabled) {
							xmlCreator.setChildResourceNodes("Docker Container", "|", containerTableModel);
						}
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conHandler != null) {
				conHandler.disConnect(props);
			}
		}
		
		xmlCreator.setDCAttributes(dcAttributeMap);
		toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
		return toRet;
	}


	public void getContainerCounts() {
		getCrashedContainers();
	}


	private void getContainersList(String response) {
		
		// An empty response leaves availableChildDetails as it was, so no
		// availableChildResourceName is returned.
		if((response != null) && !response.trim().equals("")) {

			if (isAllContainerEnabled || isFilterEnabled) {

				String tableColumnNames[] = new String[] { "Resource Name", "Display Name" };

				for (String columnName : tableColumnNames) {

					containerTableModel.addColumn(columnName);
				}

				containerTableModel.addRow(tableColumnNames);
			}
			
			availableChildDetails = new StringBuffer();
			
			try {
				JSONArray array = new JSONArray(response);
				for(int i=0; i<array.length();i++){
					try{
						
						JSONObject objectInArray = array.getJSONObject(i);
						String rows[] = new String[2];
						// optString on a JSON array gives its JSON text, such as ["/web"].
						String name = objectInArray.has("Names")?objectInArray.optString("Names"):objectInArray.getString("Id");
						// substring(3, length-2) strips the bracket, quote and slash: ["/web"]
						// becomes web.
						name = (name.startsWith("[") && name.endsWith("]"))?name.substring(3, name.length() - 2):name;
						rows[0] = objectInArray.getString("Id");
						rows[1] = name;
						String image = objectInArray.has("Image")? objectInArray.getString("Image"):"";
						
						String state = objectInArray.has("State")? objectInArray.getString("State"):"";
						
						// Add-all bypasses the filter; when the filter is off, the match check
						// also returns true.
						if (isAllContainerEnabled || doesContainerDiscoveryPatternMatches(name, image, state)) {
							
							containerTableModel.addRow(rows);
						}
						
						// Appended for every container whether or not it was added to the table.
						availableChildDetails.append("'").append(rows[0]).append("',");
					}catch(JSONException e){
						e.printStackTrace();			
					}
				}		
		
			} catch (JSONException e1) {
				e1.printStackTrace();
			}		
		}
		
	}

	private void getCrashedContainers() {
		
		String response = conHandler.getResponse(DockerUtil.getQueryString("CONTAINERS_ALL"));
		try {
			
			if((response != null) && !response.trim().equals("")) {
				
				JSONArray array = new JSONArray(response);
				int crashed = 0, running = 0;
				for(int i=0; i<array.length();i++){
					
					try{
						JSONObject objectInArray = array.getJSONObject(i);
						String status = objectInArray.has("Status")? objectInArray.getString("Status"):"";
						
						// Example: "Exited (137) …" counts as crashed, "Exited (0) …" does not,
						// "Up 3 minutes" counts as running, and "Created" counts as neither.
						if (status.startsWith("Exited") && (status.indexOf("Exited (0)") == -1)) {
							
							crashed++;
							
							String name = objectInArray.has("Names")?objectInArray.optString("Names"):objectInArray.getString("Id");
							// Unlike getContainersList, this uses substring(2, ...), so the
							// leading slash stays: ["/web"] gives /web.
							name = (name.startsWith("[") && name.endsWith("]"))?name.substring(2, name.length() - 2):name;
							// Messages build up comma-separated, such as "/a : Exited (1) …,/b :
							// Exited (2) …".
							String errorMessage = dcAttributeMap.containsKey("CrashedContainersErrorMessage")?(dcAttributeMap.get("CrashedContainersErrorMessage")+","):"";
							errorMessage = errorMessage+name+" : "+status;
							dcAttributeMap.put("CrashedContainersErrorMessage", errorMessage);
							
						} else if (status.startsWith("Up ")) {
							
							running++;
						}
						
					}catch(JSONException e){
						e.printStackTrace();			
					}
				}
				// Counts are written only when the response was non-empty and parsed as a JSON
				// array.
				dcAttributeMap.put("Crashed", String.valueOf(crashed));
				dcAttributeMap.put("Running", String.valueOf(running));
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	private void getDockerInfo() {

		// INFO is parsed first and VERSION second, both into the same dcAttributeMap.
		String response = conHandler.getResponse(DockerUtil.getQueryString("INFO"));
		DockerUtil.appendValues("INFO", response, dcAttributeMap);
		
		response = conHandler.getResponse(DockerUtil.getQueryString("VERSION"));
		DockerUtil.appendValues("VERSION", response, dcAttributeMap);
	}
	
	
	
	/**
	 * Returns true when the filter is off; otherwise name, image and state are checked against the
	 * "CONTAINER" pattern.
	 */
	private boolean doesContainerDiscoveryPatternMatches(String containerName, String containerImage, String containerState) {
		
		boolean toReturn = false;
		if (!isFilterEnabled) {
			toReturn = true;
		} else {
			
			HashMap<String, String> attributeValues = new HashMap<String, String>();
			attributeValues.put("CONTAINER_NAME", containerName);
			attributeValues.put("CONTAINER_IMAGE", containerImage);
			attributeValues.put("CONTAINER_STATE", containerState);
			
			toReturn = discoveryFilter.doesDiscoveryPatternMatches("CONTAINER", attributeValues);
		}

		return toReturn;
	}
	

}
