/*
 * Calls the JSON REST API of a web server on the local machine, whose port NetUtils reports, to
 * list, add, delete and manage devices, interfaces, monitors and SNMP credentials. The constructor
 * logs in through /mobileNativeLogin to obtain an API key; each API wrapper then adds that key to
 * its parameters, builds a GET or POST URL with every parameter in the query string, and returns
 * the response text. Without a key the wrappers send nothing and return an empty string, and a
 * failure inside a wrapper also yields an empty string rather than an exception.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIClient {

	private String restApiKey;
	/**
	 * Requests always go to the loopback host; only the port varies.
	 */
	private static final String TARGET_URL = "http://localhost";

	/**
	 * Read once when the instance is made; a null port makes getFullUrl throw, so every wrapper
	 * returns an empty string.
	 */
	private String webServerSort = NetUtils.getWebServerPort();

	public RestAPIClient(){
		// Runs after the field initializers, so webServerSort is already set when the login URL is
		// built; an empty result disables every wrapper below.
		this.restApiKey = getAdminRestApiKey();
	}
	
	public String getApiKey(){
		return restApiKey;
	}
	
	public String deleteDevice(Map<String, String> deviceConfig){
		String jsonString = "";		
		try {
			// An empty key means the login failed, so the call is skipped and an empty string
			// returned. The caller's map is changed in place by adding apiKey.
			if (!this.restApiKey.isEmpty()) {
				deviceConfig.put("apiKey", this.restApiKey);				
				// Parameters travel in the query string even for POST; no request body is written.
				jsonString = invokeRestAPI(getFullUrl("/api/json/discovery/deleteDevice",deviceConfig),"POST");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Delete Device");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String setManaged(Map<String, String> deviceConfig){
		String jsonString = "";		
		try {
			if (!this.restApiKey.isEmpty()) {
				deviceConfig.put("apiKey", this.restApiKey);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/device/setManaged",deviceConfig),"POST");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Managed Device");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String addSNMPV3Credential(Map<String, String> credentialConfig){
		String jsonString = "";		
		try {
			if(!this.restApiKey.isEmpty()){
				credentialConfig.put("apiKey", this.restApiKey);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/admin/addSNMPV3Credential",credentialConfig),"POST");
			}
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Add Credential SNMPPV3");
			e.printStackTrace();
		}
		return jsonString;

	}
	
	public String addSNMPV1Credential(Map<String, String> credentialConfig){
		String jsonString = "";		
		try {
			if(!this.restApiKey.isEmpty()){
				credentialConfig.put("apiKey", this.restApiKey);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/admin/addSNMPV1Credential",credentialConfig),"POST");
			}
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Add Credential SNMPPV1");
			e.printStackTrace();
		}
		return jsonString;

	}
	
	public String getDeviceSummary(String deviceName){
		String jsonString = "";
		// Builds its own map, so unlike the map-taking wrappers it changes nothing the caller
		// holds.
		Map<String, String> deviceConfig = new HashMap<String, String>();
		try {
			if (!this.restApiKey.isEmpty()) {
				deviceConfig.put("apiKey", this.restApiKey);				
				deviceConfig.put("name", deviceName);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/device/getDeviceSummary",deviceConfig),"GET");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get Device Summary");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String getInterfaceSummary(String interfaceName){
		String jsonString = "";
		Map<String, String> interfaceConfig = new HashMap<String, String>();
		try {
			if (!this.restApiKey.isEmpty()) {
				interfaceConfig.put("apiKey", this.restApiKey);				
				interfaceConfig.put("interfaceName", interfaceName);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/device/getInterfaceSummary",interfaceConfig),"GET");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get Interface Summary");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String getAssociatedMonitors(Map<String, String> config){
		String jsonString = "";
		try {
			if (!this.restApiKey.isEmpty()) {
				config.put("apiKey", this.restApiKey);				
				jsonString = invokeRestAPI(getFullUrl("/api/json/device/getAssociatedMonitors",config),"GET");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get Moniter Associated");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String getInterfaceMonitors(Map<String, String> interfaceConfig){
		String jsonString = "";
		try {
			if (!this.restApiKey.isEmpty()) {

				interfaceConfig.put("apiKey", this.restApiKey);				

				jsonString = invokeRestAPI(getFullUrl("/api/json/device/getInterfaceMonitors",interfaceConfig),"GET");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get Moniter of Interface");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String listPerformanceMonitors(){
		Map<String, String> config = new HashMap<String, String>();
		String jsonString = "";
		try {
			if (!this.restApiKey.isEmpty()) {

				config.put("apiKey", this.restApiKey);				

				jsonString = invokeRestAPI(getFullUrl("/api/json/admin/listPerformanceMonitors",config),"GET");
			}

		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get All Performance Moniter ");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String getInterfaces(String deviceName){
		String jsonString = "";
		Map<String, String> deviceConfig = new HashMap<String, String>();
		try {

			if (!this.restApiKey.isEmpty()) {

				deviceConfig.put("apiKey", this.restApiKey);				

				deviceConfig.put("name", deviceName);				

				jsonString = invokeRestAPI(getFullUrl("/api/json/device/getInterfaces",deviceConfig),"GET");
			}

		}  catch (Exception je) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Get Interface of device");
			je.printStackTrace();
		} 

		return jsonString;
	}

	public String listInterfaces(){
		Map<String, String> config = new HashMap<String, String>();
		String jsonString = "";
		try {
			if (!this.restApiKey.isEmpty()) {

				config.put("apiKey", this.restApiKey);				

				jsonString = invokeRestAPI(getFullUrl("/api/json/device/listInterfaces",config),"GET");
			}

		}catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in List All Interface");
			e.printStackTrace();
		}
		return jsonString;

	}

	public String listDevices(){

		Map<String, String> config = new HashMap<String, String>();
		String jsonString = "";
		try {
			if (!this.restApiKey.isEmpty()) {

				config.put("apiKey", this.restApiKey);				


				jsonString = invokeRestAPI(getFullUrl("/api/json/device/listDevices",config),"GET");
			}

		}catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in List All Devices");
			e.printStackTrace();
		}
		return jsonString;

	}

	public String addDevice( Map<String, String> deviceConfig){

		String jsonString = "";
		try {

			if (!this.restApiKey.isEmpty()) {
				deviceConfig.put("apiKey", this.restApiKey);

				jsonString = invokeRestAPI(getFullUrl("/api/json/discovery/addDevice",deviceConfig),"POST");
			}
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception In Add Device");
			e.printStackTrace();
		}
		return jsonString;
	}

	public String discoverNetwork(Map<String, String> networkConfig){
		String jsonString = "";
		try {

			if (!this.restApiKey.isEmpty()) {
				networkConfig.put("apiKey", this.restApiKey);
				jsonString = invokeRestAPI(getFullUrl("/api/json/discovery/discoverNetwork", networkConfig), "POST");
			}
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Add NetWork");
			e.printStackTrace();

		}

		return jsonString;
	}

	/**
	 * Logs in with a fixed built-in user name and password; getRestApiKey does the request and
	 * extracts the key.
	 */
	public String getAdminRestApiKey(){
		Map<String, String> userConfig = new HashMap<String, String>();
		userConfig.put("userName", "admin");
		userConfig.put("password", "admin");
		return (getRestApiKey(userConfig));
	}

	public String getRestApiKey( Map<String, String> userConfig){

		JSONObject jsonObject = null;
		String restApiKey = "";
		try {
			// The login fields go in the query string of a GET, like every other parameter.
			String mobileData = invokeRestAPI(getFullUrl("/mobileNativeLogin", userConfig),"GET");

			// An empty reply, which invokeRestAPI also returns on any failure, leaves the key
			// empty.
			if(!mobileData.isEmpty()){
				jsonObject = new JSONObject(mobileData);

				// Walks IphoneAuth, then Details, then apiKey in the login reply to reach the key.
				restApiKey = NetUtils.getValue(jsonObject, Arrays.asList("IphoneAuth", "Details", "apiKey"));

			}

		} catch (JSONException je) {
			EUMLog.log("AGENT", "[ Rest API Client ] : Exception in Getting Rest Api key");
			je.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return restApiKey;
	}

	public String getFullUrl(String baseUrl,Map<String, String> params) throws Exception{
		if(webServerSort==null){
			throw new Exception("Unable to find running port");
		}
		return (TARGET_URL+":"+webServerSort+baseUrl+"?"+makeParams(params));
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", in the map's iteration order. Only
	 * values are URL-encoded as UTF-8; keys are used as given. A null value makes it throw an
	 * IllegalArgumentException, so no request is built from a partial list.
	 */
	public String makeParams(Map<String, String> params){
		String param = "";
		try {

			for(Map.Entry<String, String> entry:params.entrySet()){
				// param still holds the initial literal until the first pair is appended, so this
				// check puts "&" only between pairs.
				if(param!="")
					param+="&";
				param+= entry.getKey()+"="+URLEncoder.encode(entry.getValue(), "UTF-8");
			}
		}catch(Exception e){
			EUMLog.log("AGENT","Exception in Pamameter fomation");
			throw new IllegalArgumentException(e);
		}
		return param;
	}

	/**
	 * Reads the whole response body as text, joining lines without their line breaks. A status of
	 * 400 or above makes getInputStream throw, which is caught here, so the result is an empty
	 * string; any other failure likewise returns whatever was read so far.
	 */
	private String invokeRestAPI(String fullUrl,String method){

		String jsonString = "";
		HttpURLConnection conn = null;
		BufferedReader br = null;
		try{
			URL url = new URL(fullUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod(method);


			// Opening the input stream is what sends the request and waits for the reply.
			br = new BufferedReader(new InputStreamReader( conn.getInputStream()));

			String line = "";
			while((line = br.readLine() )!= null){
				jsonString +=line;
			}			
		} catch (ProtocolException pe){
			pe.printStackTrace();
		}catch (IOException ioe){
			ioe.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Closing the reader and disconnecting runs on every path, including after an
			// exception.
			if(br!=null){
				try{
					br.close();
				}catch(IOException ce){
					ce.printStackTrace();
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
		}
		return jsonString;
	}
}
