/*
 * Monitors an OpenStack deployment by logging in to its identity service, then listing its
 * services, compute instances and images into an XML "DC" document. startDatacollection returns
 * that document under "xmlResponse". Every HTTP call follows the same path: a step writes the
 * target into the shared Properties (URL, method, headers), setProperties maps them to the keys
 * URLDataCollector reads, and checkResponse reads the status from the XML it returns. Login runs
 * version discovery, then a token request, then parses the token and service catalog into
 * opnStkCacheProps. A static map keeps those values per resource id, so a later run can reuse the
 * token after one validity GET. setResult flips isAuthenticationPassed and writes the availability
 * or error attributes on the root, and each stage branches on that flag.
 */
package com.calvodex.eum.openstack.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The document, the flag and opnStkCacheProps belong to the instance and are never reset, so a
 * second startDatacollection on the same object appends to the same document and starts from the
 * previous flag value; only the static cache is shared across instances.
 */
public class OpenStackEUMDataCollector implements DataCollectorInterface {
	
	private Element rootNode;
	private Document doc;
	/**
	 * Keyed by resource id. Each value is the opnStkCacheProps of the last instance that logged in
	 * to that resource, and can hold tokenID, tenantID, authURL, authVersion,
	 * tokenValidityCheckURL and one endpoint URL per service type.
	 */
	private static HashMap<String, Properties> openStackEUMDataCollectorCache = new HashMap<String, Properties>();
	/**
	 * Values worth reusing, gathered during login; they are merged into props after each login
	 * step and stored in the cache once login succeeds.
	 */
	Properties opnStkCacheProps	= new Properties();
	/**
	 * Set by setResult, and cleared directly when a cached token is rejected; every stage of
	 * startDatacollection reads it to decide whether to continue.
	 */
	private boolean isAuthenticationPassed = false;

	/**
	 * The document is built first because setResult and every collect method write to rootNode.
	 */
	public OpenStackEUMDataCollector(){
		createDocument();
	}
	
	@Override
	public HashMap startDatacollection(Hashtable config) {
		
		try{
			// The config must really be a Properties object; otherwise the cast throws and the
			// catch returns a document with only the empty root.
			Properties props = (Properties) config;
			// With a cached entry, the stored token and endpoints are merged over the incoming
			// config and tested with one GET; a rejected token drops the entry, so the full login
			// below runs instead.
			if(openStackEUMDataCollectorCache.containsKey(props.getProperty("resourceid"))){
				props.putAll(openStackEUMDataCollectorCache.get(props.getProperty("resourceid")));
				checkAuthTokenValidity(props);
				if(!isAuthenticationPassed){
					openStackEUMDataCollectorCache.remove(props.getProperty("resourceid"));
				}
			}
			// Reached when there is no cache entry or after a rejected token; only a successful
			// full login is stored, so a failed one leaves nothing cached.
			if(!isAuthenticationPassed){
				checkAuthentication(props);
				if(isAuthenticationPassed){
					openStackEUMDataCollectorCache.put(props.getProperty("resourceid"), opnStkCacheProps);
				}
			}
			if(isAuthenticationPassed){
				EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Authentication Passed");
				// Service listing needs identity v3, whose validity URL is /services; authVersion
				// "2.0" skips this table and "3.0" collects it. The compute and image tables are
				// built only if the catalog supplied an endpoint of that type.
				if(Float.valueOf((String)props.getProperty("authVersion"))>=3.0f){
					collectServiceData(props);
				}
				if(props.getProperty("compute")!=null){
					collectInstanceData(props);
				}
				else
					EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Seems, COMPUTE service is not running.");
				if(props.getProperty("image")!=null){
					collectImageData(props);
				}
				else
					EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Seems, IMAGE service is not running.");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached after success and after any caught exception, so the caller always gets the
		// document; failures show only through the attributes setResult wrote on the root.
		return getResponseInMap();
	}
	
	/**
	 * Full login: checks baseAuthURL syntax, lets setIdentityDetails discover the version and
	 * prepare the token request, sends it, then pulls the token, tenant and service endpoints into
	 * opnStkCacheProps. Each exit reports its outcome through setResult, either here or in a
	 * helper, so the caller only reads isAuthenticationPassed.
	 */
	public void checkAuthentication(Properties props) {
		
		try {
			// The URL object is built only to test the syntax, so a malformed base URL fails
			// before any network call.
			new URL(props.getProperty("baseAuthURL"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			props.setProperty("error", "am.webclient.openstack.error.MalformedURLException");
			setResult(props, false);
			return;
		}
		try{
			setIdentityDetails(props);
			if(!isAuthenticationPassed){
				return;
			}
			// The URL, method and body were left in props by setIdentityDetails.
			HashMap hm = getURLResponse(props);
			String xmlResponse = (String) hm.get("xmlResponse");
			String webContent = (String) hm.get("htmlresponse");
			if(!checkResponse(xmlResponse, props)){
				setResult(props, false);
				return;
			}
			// A credential check needs only a successful token request, so it returns before
			// parsing and leaves tokenID and the endpoints unset.
			if("true".equalsIgnoreCase((String)props.getProperty("credentialCheck"))){
				setResult(props, true);
				return;
			}
			String authVersion	= props.getProperty("authVersion");
			String tokenID		= "";
			String tenantID		= "";
			String serviceURL = "";
			JSONObject jsonObject = new JSONObject(webContent);
			// v2 layout: the token and tenant ids come from access.token, and each catalog entry
			// stores the publicURL of its first endpoint under its type. For example, an entry of
			// type "compute" becomes a compute property holding that URL.
			if(authVersion != null && Float.valueOf(authVersion)<3.0f){
				tokenID		= jsonObject.getJSONObject("access").getJSONObject("token").getString("id");
				tenantID	= jsonObject.getJSONObject("access").getJSONObject("token").getJSONObject("tenant").getString("id");
				JSONArray serviceCatalog = jsonObject.getJSONObject("access").getJSONArray("serviceCatalog");
				for(int i=0; i< serviceCatalog.length(); i++){
					JSONObject service = serviceCatalog.getJSONObject(i);
					String serviceType = service.getString("type");
					serviceURL = service.getJSONArray("endpoints").getJSONObject(0).getString("publicURL");
					opnStkCacheProps.setProperty(serviceType, serviceURL);
				}
			}
			else if(authVersion != null)
			{
				// An unscoped token has no project, so the opt calls give an empty tenant id
				// instead of throwing.
				tenantID	= jsonObject.getJSONObject("token").optJSONObject("project", new JSONObject()).optString("id");
				// v3 returns the token in the X-Subject-Token response header
				String[] strings = getStringTokens(props.getProperty("responseHeaders"),"<br/>");
				// Header lines are joined by "<br/>"; a line such as "X-Subject-Token : abc"
				// splits on " : " into two parts, and the second part, abc, is the token.
				for(String str : strings){
					if(str.startsWith("X-Subject-Token")){
						String strArr[] = getStringTokens(str," : ");
						tokenID = strArr[1];
						break;
					}
				}
				// An unscoped v3 token may carry no catalog; the loop then runs zero times and no
				// endpoints are stored.
				JSONArray serviceCatalog = jsonObject.getJSONObject("token").optJSONArray("catalog", new JSONArray());
				for(int i=0; i< serviceCatalog.length(); i++){
					JSONObject service = serviceCatalog.getJSONObject(i);
					String serviceType = service.getString("type");
					JSONArray endPoints = service.getJSONArray("endpoints");
					// serviceURL is reset per service. A service with no admin endpoint is
					// not stored.
					serviceURL = "";
					for(int j=0; j<endPoints.length(); j++){
						JSONObject endPoint = endPoints.getJSONObject(j);
						// Only the admin interface is kept, and the first matching endpoint wins.
						if("admin".equalsIgnoreCase(endPoint.getString("interface"))){
							serviceURL = endPoint.getString("url");
							break;
						}
					}
					if(!"".equals(serviceURL)){
						opnStkCacheProps.setProperty(serviceType, serviceURL);
					}
				}
			}
			// Written after both branches, so when authVersion is unset both values stay empty
			// strings.
			opnStkCacheProps.setProperty("tokenID", tokenID);
			opnStkCacheProps.setProperty("tenantID", tenantID);
		}catch(Exception e){
			e.printStackTrace();
			// Any parse failure, such as a missing catalog key, becomes the error text and a
			// failed result.
			props.setProperty("error", e.getMessage());
			setResult(props, false);
			return;
		}
		// Merged so that the collect steps find the token and endpoints in props under the same
		// keys the cache uses.
		props.putAll(opnStkCacheProps);
		setResult(props, true);
	}
	
	/**
	 * Runs version discovery, then prepares props for the token request. It sets the URL, a
	 * non-GET method so the body is sent, the JSON body, and empty header values. It also records
	 * in opnStkCacheProps the URL later used to test a cached token.
	 */
	private void setIdentityDetails(Properties props){
		try{
			String projectName = (String)props.getProperty("tenantName");
			checkAuthVersion(props);
			if(!isAuthenticationPassed){
				return;
			}
			String authVersion = (String)props.getProperty("authVersion");
			String authURL = "";
			opnStkCacheProps.setProperty("authVersion", authVersion);
			// Any method other than "G" makes setProperties attach requestBodyContent.
			props.setProperty("httpMethod", "J");
			if(authVersion != null && Float.valueOf(authVersion)<3.0f){
				// v2 example: an authURL ending in "/v2.0" gets "/tokens" appended, and the body
				// is
				// {"auth":{"tenantName":...,"passwordCredentials":{"username":...,"password":...}}}.
				authURL = props.getProperty("authURL") + "/tokens";
				JSONObject jsonBodyContent	= new JSONObject();
				JSONObject auth				= new JSONObject();
				JSONObject userPass			= new JSONObject();
				userPass.put("username", props.getProperty("username"));
				userPass.put("password", props.getProperty("password"));
				auth.put("tenantName", projectName);
				auth.put("passwordCredentials", userPass);
				jsonBodyContent.put("auth", auth);
				props.setProperty("requestBodyContent", jsonBodyContent.toString());
				opnStkCacheProps.setProperty("tokenValidityCheckURL", (String)props.getProperty("authURL")+"/tenants");
			}
			else if(authVersion != null)
			{
				// v3 password login in the domain with id "default"; unless isProjectScopedToken
				// is "true", the token carries no project scope.
				authURL = props.getProperty("authURL") + "/auth/tokens";
				JSONObject jsonBodyContent	= new JSONObject();
				JSONObject auth				= new JSONObject();
				JSONObject identity			= new JSONObject();
				JSONArray methods			= new JSONArray();
				JSONObject password			= new JSONObject();
				JSONObject user				= new JSONObject();
				JSONObject domain			= new JSONObject();
				domain.put("id", "default");
				user.put("name", props.getProperty("username"));
				user.put("domain", domain);
				user.put("password", props.getProperty("password"));
				password.put("user", user);
				methods.put("password");
				identity.put("methods", methods);
				identity.put("password", password);
				auth.put("identity", identity);
				if("true".equalsIgnoreCase((String)props.getProperty("isProjectScopedToken"))){
					JSONObject scope = new JSONObject();
					JSONObject project = new JSONObject();
					project.put("name", projectName);
					project.put("domain", domain);
					scope.put("project", project);
					auth.put("scope", scope);
					EUMLog.log("OpenStackEUMDataCollector:::setIdentityDetails()::Authorization Scope is set to Project/Tenant name. ProjectName="+projectName+"::Scope Json="+scope);
				}
				jsonBodyContent.put("auth", auth);
				props.setProperty("requestBodyContent", jsonBodyContent.toString());
				// Makes the collector return response headers, which carry X-Subject-Token for
				// checkAuthentication to parse.
				props.setProperty("sendHeaders", "true");
				// One authenticated GET on /services both tests a cached token and, in
				// collectServiceData, lists the services.
				opnStkCacheProps.setProperty("tokenValidityCheckURL", (String)props.getProperty("authURL")+"/services");
			}
			// Emptied so the login request sends no old token, even when props came from the
			// cache.
			props.setProperty("headerValues", "");
			props.setProperty("URL", authURL);
			opnStkCacheProps.setProperty("authURL", authURL);
		}catch(JSONException e){
			e.printStackTrace();
			props.setProperty("error", (e.getMessage()));
			setResult(props, false);
			return;
		}
		props.putAll(opnStkCacheProps);
	}
	
	/**
	 * GETs the version document at baseAuthURL and takes the first entry whose status is stable.
	 * Its id minus the first character becomes authVersion, so "v3.8" gives "3.8", and its self
	 * link becomes authURL.
	 */
	private void checkAuthVersion(Properties props){
		
		try {
			setCommonPropertiesSetForGetMethod(props, props.getProperty("baseAuthURL"));
			HashMap hm = getURLResponse(props);
			String xmlResponse = (String) hm.get("xmlResponse");
			String webContent = (String) hm.get("htmlresponse");
			if(!checkResponse(xmlResponse, props)){
				setResult(props, false);
				// Written after setResult, so an unreachable version endpoint is marked with
				// availability 1 on the root.
				rootNode.setAttribute("script_availability", "1");
				return;
			}
			JSONObject jsonObject = new JSONObject(webContent);
			try{
				JSONArray versionsList = jsonObject.getJSONObject("versions").getJSONArray("values");
				for(int i=0; i<versionsList.length(); i++){
					JSONObject versionDetails = versionsList.getJSONObject(i);
					String versionStatus = versionDetails.getString("status");
					if("stable".equalsIgnoreCase(versionStatus)){
						String versionNumber = versionDetails.getString("id");
						props.setProperty("authVersion", versionNumber.substring(1));
						JSONArray links = versionDetails.getJSONArray("links");
						for(int y=0; y<links.length(); y++){
							JSONObject link = links.getJSONObject(y);
							if("self".equalsIgnoreCase(link.getString("rel"))){
								props.setProperty("authURL", link.getString("href"));
							}
						}
						break;
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
				props.setProperty("error", String.valueOf(e.getMessage()));
				setResult(props, false);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			props.setProperty("error", String.valueOf(e.getMessage()));
			setResult(props, false);
			return;
		}
		// Reached even if no stable version was found. authVersion may then be unset.
		setResult(props, true);
	}
	
	/**
	 * Reuse check: GETs the stored validity URL with the cached token. On rejection only the flag
	 * is cleared, so the full login that follows can report its own result.
	 */
	private void checkAuthTokenValidity(Properties props){
		
		setCommonPropertiesSetForGetMethod(props, (String)props.getProperty("tokenValidityCheckURL"));
		HashMap hm = getURLResponse(props);
		String xmlResponse = (String) hm.get("xmlResponse");
		String webContent = (String) hm.get("htmlresponse");
		if(!checkResponse(xmlResponse, props)){
			isAuthenticationPassed = false;
			return;
		}
		setResult(props, true);
	} 
	
	/**
	 * Adds the Instance table to the root before the request, so a failed request still leaves the
	 * header row. Servers from all tenants are listed, and each row repeats the name in both name
	 * columns. Each instance's image name costs one extra GET on the compute images path.
	 */
	private void collectInstanceData(Properties props)
	{			
				Element tabularNodeWeb = doc.createElement("TABULAR");
				tabularNodeWeb.setAttribute("tableName", "Instance");			
						
				Element row = doc.createElement("Row");
				String[] instanceTableHeaders = {"ID", "Display Name", "Name", "Status", "Image"};			
				Util.addRowElement(doc,row,instanceTableHeaders);
				tabularNodeWeb.appendChild(row);						
				
				rootNode.appendChild(tabularNodeWeb);							
	
						String instanceURL = (String)props.getProperty("compute");
						setCommonPropertiesSetForGetMethod(props, instanceURL+"/servers/detail?all_tenants=1");
						HashMap instanceResponse = getURLResponse(props);
						String xmlResponse = (String) instanceResponse.get("xmlResponse");
						String webContent = (String) instanceResponse.get("htmlresponse");
						if(!checkResponse(xmlResponse, props)){
							return;
						}
						try{
							JSONObject responseJSON = new JSONObject(webContent);
							JSONArray instances = responseJSON.getJSONArray("servers");
							for(int i=0; i< instances.length(); i++){
								try{
									JSONObject instance = instances.getJSONObject(i);
									String instanceID = instance.getString("id");
									String instanceName = instance.getString("name");
									String instanceStatus = instance.getString("status");
									String instanceImageName = "-";
									try{
										// Only an object value triggers the lookup; null or any
										// other value keeps "-".
										if(!instance.isNull("image")){
											Object jsonCheck = instance.get("image");
											if((jsonCheck instanceof JSONObject)){
												JSONObject instanceImage = instance.getJSONObject("image");
												String imageID = instanceImage.getString("id");
												// Only the URL changes, so the GET method and token
												// header set above are reused.
												props.setProperty("URL", instanceURL+"/images/"+imageID);
												HashMap imageResponse = getURLResponse(props);
												String imageWebContent = (String) imageResponse.get("htmlresponse");
												JSONObject image = new JSONObject(imageWebContent);
												instanceImageName = image.getJSONObject("image").getString("name");
											}
										}
									}catch(Exception e){
										// A failed image lookup keeps "-" and the row is still
										// emitted.
										EUMLog.log("OpenStackEUMDataCollector::collectInstanceData()::Exception while fetching the image info of the instances. InstanceName="+instanceName+"::instanceImageName="+instanceImageName);
										e.printStackTrace();
									}
								
									EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Instance ID : "+instanceID+"||Name : "+instanceName+"||Status : "+instanceStatus+"||Image : "+instanceImageName);
									Element instanceRow = doc.createElement("Row");							
									String[] instanceParams = {instanceID, instanceName, instanceName, instanceStatus, instanceImageName};			
									Util.addRowElement(doc,instanceRow,instanceParams);
									tabularNodeWeb.appendChild(instanceRow);
								}
								catch(Exception e){
									// A malformed server entry skips only its own row.
									e.printStackTrace();
								}
							}
						}
						catch(JSONException e){
							e.printStackTrace();
						}
	}	
	/**
	 * Same pattern for the image service's v2 listing: header row first, then one row per image
	 * with the name repeated and the size as a plain number. An entry missing any field that is
	 * read is skipped.
	 */
	private void collectImageData(Properties props)
	{	
			Element tabularNodeWeb = doc.createElement("TABULAR");
			tabularNodeWeb.setAttribute("tableName", "Image");			
					
			Element row = doc.createElement("Row");
			String[] imageTableHeaders = {"ID", "Display Name", "Name", "Status", "Visibility", "DiskFormat", "Size"};			
			Util.addRowElement(doc,row,imageTableHeaders);
			tabularNodeWeb.appendChild(row);						
						
			rootNode.appendChild(tabularNodeWeb);		
				String imageURL = (String)props.getProperty("image");
						setCommonPropertiesSetForGetMethod(props, imageURL+"/v2/images");
						HashMap instanceResponse = getURLResponse(props);
						String xmlResponse = (String) instanceResponse.get("xmlResponse");
						String webContent = (String) instanceResponse.get("htmlresponse");
						if(!checkResponse(xmlResponse, props)){
							return;
						}
						try{
							JSONObject responseJSON = new JSONObject(webContent);
							JSONArray images = responseJSON.getJSONArray("images");
							for(int i=0; i< images.length(); i++){
								try{
									JSONObject image = images.getJSONObject(i);
									String imageID = image.getString("id");
									String imageName = image.getString("name");
									String imageStatus = image.getString("status");
									String imageVisibility = image.getString("visibility");
									String imageDiskFormat = image.getString("disk_format");
									long imageSize = image.getLong("size");
									
									EUMLog.log("OpenStack | Image ID : "+imageID+"||Name : "+imageName+"||Status : "+imageStatus+"||Visibility : "+imageVisibility+"||DiskFormat : "+imageDiskFormat+"||Size : "+imageSize+"MB");
									Element imageRow = doc.createElement("Row");							
									String[] imageParams = {imageID, imageName, imageName, imageStatus, imageVisibility, imageDiskFormat, imageSize+""};			
									Util.addRowElement(doc,imageRow,imageParams);
									tabularNodeWeb.appendChild(imageRow);									
									}
									catch(Exception e){
										e.printStackTrace();
									}
								}
						}
						catch(JSONException e){
							e.printStackTrace();
						}
	}
	/**
	 * Called only for v3, where tokenValidityCheckURL is the /services list. Each row's endpoint
	 * is looked up in props by service type, giving the admin URL found in the catalog, or null
	 * when the catalog had none.
	 */
	private void collectServiceData(Properties props){
		
		EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Service");
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "Service");			
				
		Element row = doc.createElement("Row");
		String[] serviceTableHeaders = {"ID", "Display Name", "Name", "Type", "EndPoint", "Status", "custom_row_availability"};			
		Util.addRowElement(doc,row,serviceTableHeaders);
		tabularNodeWeb.appendChild(row);						
				
		rootNode.appendChild(tabularNodeWeb);		
		
		setCommonPropertiesSetForGetMethod(props, (String)props.getProperty("tokenValidityCheckURL"));
		HashMap hm = getURLResponse(props);
		String xmlResponse = (String) hm.get("xmlResponse");
		String webContent = (String) hm.get("htmlresponse");
		if(!checkResponse(xmlResponse, props)){
			return;
		}
		try{
			JSONObject responseJSON = new JSONObject(webContent);
			JSONArray services = responseJSON.getJSONArray("services");
			for(int i=0; i< services.length(); i++){
				try{
					JSONObject service = services.getJSONObject(i);
					String serviceID = service.getString("id");
					String serviceType = service.getString("type");
					String serviceName = service.getString("name");
					String serviceStatus = service.getString("enabled");
					String serviceEndPoint = props.getProperty(serviceType);
					// An enabled value of "true" gives availability 1; any other value, such as
					// "false", gives 0.
					String availability = "true".equalsIgnoreCase(serviceStatus)?"1":"0";
					
					EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Service ID : "+serviceID+"||Name : "+serviceName+"||Type : "+serviceType+"||Status : "+serviceStatus+"||EndPoint : "+serviceEndPoint+"||Availability : "+availability);
					Element instanceRow = doc.createElement("Row");							
					String[] instanceParams = {serviceID, serviceName, serviceName, serviceType, serviceEndPoint, serviceStatus, availability};			
					Util.addRowElement(doc,instanceRow,instanceParams);
					tabularNodeWeb.appendChild(instanceRow);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the result XML from URLDataCollector, whose root attributes carry responseCode,
	 * responseTime and responseHeaders. Codes 1 to 399 pass. The codes 0, 400 or 500, 401, 403,
	 * 404 and all others each set an error key in props and fail. A parse error, or a missing or
	 * non-numeric code, also fails, with the exception message as error.
	 */
	private boolean checkResponse(String xmlResponse, Properties props){
		
		boolean result = false;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and XInclude are switched off for parsing this response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlResponse));
			Document doc = builder.parse(is);
			props.setProperty("responseTime", doc.getDocumentElement().getAttribute("responseTime")!=null ? doc.getDocumentElement().getAttribute("responseTime"):"-1");
			// Headers are overwritten only when the new response has some; otherwise earlier
			// headers stay in props.
			if(!"".equalsIgnoreCase(doc.getDocumentElement().getAttribute("responseHeaders")))		
				props.setProperty("responseHeaders", doc.getDocumentElement().getAttribute("responseHeaders"));
			int responseCode = Integer.parseInt(doc.getDocumentElement().getAttribute("responseCode"));
			if(responseCode==0){
				props.setProperty("error", "eum.dc.openstack.errorcode.0");
			}
			else if(responseCode>0 && responseCode<400){
				result = true;
			}
			else if(responseCode==400 ||responseCode==500){
		 		props.setProperty("error", "eum.dc.openstack.errorcode.400");
			}
			else if(responseCode==401){	// Unauthorized Error
				props.setProperty("error", "eum.dc.openstack.errorcode.401");
			}
			else if(responseCode==403){
				props.setProperty("error", "eum.dc.openstack.errorcode.403");
			}
			else if(responseCode==404){
				props.setProperty("error", "eum.dc.openstack.errorcode.404");
			}
			else{
				props.setProperty("error", "am.webclient.discovery.host.authentication.text2");
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
			props.setProperty("error", e.getMessage());
		}
		return result;
	}
	
/**
 * A new collector for each request; callers read "xmlResponse" for the status and "htmlresponse"
 * for the body from its result map.
 */
private HashMap getURLResponse(Properties props)
{
		URLDataCollector urlDC = new URLDataCollector();
		return urlDC.startDatacollection(setProperties(props));
}
	
	/**
	 * Prepares an authenticated GET: tokenID, cached or freshly parsed, goes in X-Auth-Token, or
	 * an empty value before any token exists.
	 */
	private void setCommonPropertiesSetForGetMethod(Properties props, String url){
		
		props.setProperty("URL", url);
		props.setProperty("httpMethod", "G");
		props.setProperty("headerNames", "X-Auth-Token");
		props.setProperty("headerValues", props.getProperty("tokenID")!=null ? props.getProperty("tokenID"):"");
	}
	
	/**
	 * Maps props to the short keys the collector reads: mt, a for the URL, m for the method, hn
	 * and hv for headers, plus proxy settings, PD for the body, and webContent. Hashtable rejects
	 * null values, so URL and httpMethod must be set first, and the proxy fields must be present
	 * when isProxyRequired is "true".
	 */
	public Hashtable<String, String> setProperties(Properties props) {
		
		Hashtable<String, String> config = new Hashtable<String,String>();
		
		config.put("mt", "URL");
		config.put("a", props.getProperty("URL"));
		config.put("m", props.getProperty("httpMethod"));
		config.put("hn", props.getProperty("headerNames")!=null ? props.getProperty("headerNames"):"");
		config.put("hv", props.getProperty("headerValues")!=null ? props.getProperty("headerValues"):"");
		
		boolean isProxyRequired =  "true".equalsIgnoreCase(props.getProperty("isProxyRequired"));
		if(isProxyRequired)
		{
			config.put("isProxyRequired", "true");
			config.put("proxyHost", props.getProperty("proxyHost"));
			config.put("proxyPort", props.getProperty("proxyPort"));
			config.put("proxyUsername", props.getProperty("proxyUsername"));
			config.put("proxyPassword", props.getProperty("proxyPassword"));
		}
		else
		{
			config.put("isProxyRequired", "false");
		}
		
		// Only non-GET requests carry a body.
		if(!("G".equalsIgnoreCase(props.getProperty("httpMethod"))))
		{
			config.put("PD", props.getProperty("requestBodyContent"));
		}
		
		if("true".equalsIgnoreCase(props.getProperty("sendHeaders"))){
			config.put("sendHeaders", "true");
		}
		config.put("webContent", "yes");
		
		// the header value carries the auth token, so it is masked in the log
		String loggedHeaderValue = props.getProperty("headerValues")!=null && !props.getProperty("headerValues").isEmpty() ? "******" : props.getProperty("headerValues");
		EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | URL : "+props.getProperty("URL")+"||HeaderName : "+props.getProperty("headerNames")+"||HeaderValue : "+loggedHeaderValue+"||HTTPMethod : "+props.getProperty("httpMethod"));
		
		return config;
	
		}

	/**
	 * Records the outcome of a step. Passed sets availability 0 and the response time; failed
	 * copies the error into script_message and the custom error attributes. Both branches update
	 * isAuthenticationPassed, which callers check right after.
	 */
	private void setResult(Properties props, boolean isPassed) {

		if(isPassed){
			EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Availability Passed!");
			props.setProperty("authentication", "passed");
			isAuthenticationPassed = true;
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", props.getProperty("responseTime"));
			
		}
		else{
			EUMLog.log("OpenStack | "+props.getProperty("resourceid")+" | Availability failed! | Error : "+props.getProperty("error"));
			props.setProperty("authentication", "failed");
			isAuthenticationPassed = false;
			rootNode.setAttribute("script_message", props.getProperty("error"));
			
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("custom_dc_error_message", props.getProperty("error"));
		}
	}
	
	/**
	 * Takes the first key of an error body and returns its message, so
	 * {"error":{"message":"Invalid"}} gives "Invalid". Returns null for an empty object or when
	 * parsing fails.
	 */
	public String getErrMsg(String webContent){
		
		try {
			JSONObject responseJSON = new JSONObject(webContent);
			String key = null;
			Iterator it = responseJSON.keys();
			if(it.hasNext()){
				key = (String)it.next();
				JSONObject resJSON = responseJSON.getJSONObject(key);
			    EUMLog.log("OpenStack | Error Message : "+resJSON.getString("message"));
			    return resJSON.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	/**
	 * split takes a regular expression; the delimiters used here, "<br/>" and " : ", have no
	 * special characters, so they match literally.
	 */
	private static String[] getStringTokens(String s, String token){
		
		return s.split(token);
	}
	
	
	/**
	 * Removing the entry makes the next collection for that resource run the full login instead of
	 * reusing the token.
	 */
	public static void clearTokenFromCache(String resourceID){
		if(openStackEUMDataCollectorCache.containsKey(resourceID)){
			openStackEUMDataCollectorCache.remove(resourceID);
		}
	}
	
	/**
	 * Serializes the whole document with indentation; if the transform fails, whatever was written
	 * so far is returned.
	 */
	private String getResponseInXml(){
		StringWriter sw = new StringWriter();
		try {
	    	TransformerFactory factory = TransformerFactory.newInstance();
	    	Transformer transformer = factory.newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    	
	    	StreamResult result = new StreamResult(sw);	    	
	    	DOMSource source = new DOMSource(doc);
	    	transformer.transform(source, result);
	    	
	    	return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();	
			return sw.toString();
		}
		
	    
	}
	
	private HashMap<String,String> getResponseInMap(){
		HashMap<String,String> collectedData = new HashMap<String,String>();
		collectedData.put("xmlResponse", getResponseInXml());
		return collectedData;
	}
	
	/**
	 * The DC root holds every table and the availability and error attributes written during a
	 * run.
	 */
	private void createDocument() {
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();			
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
