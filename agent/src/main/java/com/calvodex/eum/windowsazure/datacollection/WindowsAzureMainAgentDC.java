/*
 * Discovers the Azure hosted services in a subscription, along with their production and
 * (optionally) staging deployments and role instances, and reports them as an XML response string.
 * startDatacollection copies the incoming table into Properties and hands it to getResponseInXML,
 * which first builds a JSON discovery tree through getWindowsAzureDiscoveryInfo. It then flattens
 * every role instance into a table model for child resource nodes and turns the same tree into a
 * dom4j group hierarchy through getMonitorGroupAndSubgroupInfo. Separately, a blob storage probe
 * in checkAvailability sets the availability attribute. Only deployments holding a role whose
 * diagnostic configuration contains both the configured account name and key are reported.
 */
package com.calvodex.eum.windowsazure.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.windowsazure.client.management.ServiceManagementClient;
import com.calvodex.eum.windowsazure.client.management.internal.Deployment;
import com.calvodex.eum.windowsazure.client.management.internal.HostedService;
import com.calvodex.eum.windowsazure.client.management.internal.Subscription;
import com.calvodex.eum.windowsazure.client.storage.BlobStorageClient;
import com.calvodex.eum.windowsazure.exception.ServiceManagementException;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Discovers Azure hosted services, their deployments and role instances
 *
 */
public class WindowsAzureMainAgentDC implements DataCollectorInterface {

    /**
     * The returned map always holds exactly one entry, "xmlResponse", with the full XML string;
     * the props are copied into a Properties object so the downstream code can read them with
     * getProperty, which returns null for any value that is not a String.
     */
    @Override
    public HashMap<String, String> startDatacollection(Hashtable props) {
    	HashMap<String, String> toRet=new HashMap<String, String>();
    	Properties connectionProps = new Properties();
    	connectionProps.putAll(props);
    	toRet.put("xmlResponse", getResponseInXML(connectionProps));
        return toRet;
    }
    
    /**
     * Builds an object with SubscriptionName, SubscriptionID and HostedServices, all put only
     * after every service has been processed; any exception escaping the loop is caught and
     * printed, so the caller then receives an empty object and skips both the table and the group
     * document.
     */
    private JSONObject getWindowsAzureDiscoveryInfo(Properties props, String resourceTypeNameForRoleInstance){
    	EUMLog.log("DEBUG", "Azure DiscoveryInfo :"+props.keySet());
    	JSONObject toRet=new JSONObject();
    	try {
			String subscriptionId=props.getProperty("SubscriptionID");
			String accountName=props.getProperty("AccountName");
			String accountKey=props.getProperty("AccountKey");
			// The comparison is exact and case-sensitive: a missing property counts as "Yes" and
			// skips staging, while any other value, including "yes", also fetches staging
			// deployments.
			boolean getOnlyProductionDeployments=props.getProperty("OnlyProductionDeployments", "Yes").equals("Yes");
			JSONArray arrObj=new JSONArray();
			ServiceManagementClient client=new ServiceManagementClient(props);
			Subscription subscription=client.getSubscriptionDetails();
			List<HostedService> serviceList=client.getHostedServicsList();
			for (HostedService service : serviceList) {
				JSONObject serviceObj=new JSONObject();
				JSONObject productionObj=new JSONObject();
				JSONObject stagingObj=new JSONObject();
				JSONArray productionRolesArr=new JSONArray();
				JSONArray stagingRoleArr=new JSONArray();
				String serviceName = service.getServiceName();
				EUMLog.log("DEBUG", "Service Name :"+serviceName);
				Deployment productionDeployment=null;
				try{
					// On success the list entry is replaced by the detailed properties; if the
					// call throws, the entry from the list is kept, and if it returns null the
					// service is dropped by the null check further down.
					service = client.getHostedServiceProperties(serviceName, false); //No I18N
				} catch(ServiceManagementException sme){
					sme.printStackTrace();
				}
				try {
					productionDeployment = client.getProductionDeploymentDetails(serviceName);
				} catch (ServiceManagementException sme) {
					// A 404 means the production slot holds no deployment, so it is left null
					// without logging; any other error code is logged and the service still
					// continues with the staging step.
					if(sme.getErrorCode() != 404){
						EUMLog.log("DEBUG", "Error while getting the production deployment details.\n Error Message:" + sme.getMessage());
						sme.printStackTrace();
					}
				}
				if(productionDeployment != null){
					HashMap<String, HashMap<String, String>> diagnosticEnabledRoleConfiguration = productionDeployment.getRolesDiagnosticConfiguration();
					EUMLog.log("DEBUG", "diagnosticEnabledRoleConfiguration==="+diagnosticEnabledRoleConfiguration);
					Iterator itr=diagnosticEnabledRoleConfiguration.keySet().iterator();
					while(itr.hasNext()){
						String roleName=(String)itr.next();
						HashMap<String, String> map=diagnosticEnabledRoleConfiguration.get(roleName);
						EUMLog.log("DEBUG", "Role Name from Configuration :"+roleName+"\tConfiguration :"+map);
						EUMLog.log("DEBUG", "AccountName:"+accountName);
						// A role matches only when both the account name and the account key
						// appear among its configuration values (any keys); roles that do not
						// match add nothing, so a deployment with no matching role leaves
						// productionObj empty.
						if(map.containsValue(accountName) && map.containsValue(accountKey)){
							EUMLog.log("DEBUG", "Matches the existing account......");
							// When several roles match, these puts repeat with the same deployment
							// id and label, so the values are stable.
							productionObj.put("DeploymentId", productionDeployment.getPrivateId());
							productionObj.put("DeploymentName",productionDeployment.getLabel());
							List<Properties> productionRoleInstanceList = productionDeployment.getRoleInstanceList();
							for (Properties depProp : productionRoleInstanceList) {
								EUMLog.log("DEBUG", "Role Name:"+roleName+"\tRole Instance Props :"+depProp);
								// An instance is assigned to the current role when any of its
								// property values equals the role name, not specifically its
								// RoleName property.
								if(depProp.containsValue(roleName)){
									JSONObject obj=new JSONObject();
									// The resource name joins the deployment private id and the
									// instance name, e.g. private id "d1" and instance "Web_IN_0"
									// give "d1_Web_IN_0"; getMonitorGroupAndSubgroupInfo uses this
									// same string as the Monitor name.
									String resourceName = productionDeployment.getPrivateId()+"_"+depProp.getProperty("InstanceName");
									obj.put("RoleName", depProp.getProperty("RoleName"));
									obj.put("RoleInstanceName", depProp.getProperty("InstanceName"));
									obj.put("ResourceName", resourceName);
									obj.put("Type", resourceTypeNameForRoleInstance);
									obj.put("ServiceName", serviceName);
									obj.put("DeploymentName", productionDeployment.getLabel());
									obj.put("IsProduction", "true");
									productionRolesArr.put(obj);
								}
							}
							// The same array is shared across all matching roles and re-put after
							// each one, so it ends up holding the instances of every matching role
							// in this deployment.
							productionObj.put("RoleInstanceList", productionRolesArr);
						}
					}
				}
				Deployment stagingDeployment=null;
				try{
					// When only production deployments are wanted, no request is made and
					// stagingDeployment stays null, which skips the block below.
					if(!getOnlyProductionDeployments)
						stagingDeployment = client.getStagingDeploymentDetails(serviceName);
				} catch(ServiceManagementException sme){
					if(sme.getErrorCode() != 404){
						EUMLog.log("DEBUG", "Error while getting the production deployment details.\n Error Message:" + sme.getMessage());
						sme.printStackTrace();
					}
				}
				if(stagingDeployment != null){
					HashMap<String, HashMap<String, String>> diagnosticEnabledRoleConfiguration = stagingDeployment.getRolesDiagnosticConfiguration();
					Iterator itr=diagnosticEnabledRoleConfiguration.keySet().iterator();
					while(itr.hasNext()){
						String roleName=(String)itr.next();
						HashMap<String, String> map=diagnosticEnabledRoleConfiguration.get(roleName);
						if(map.containsValue(accountName) && map.containsValue(accountKey)){
							stagingObj.put("DeploymentId", stagingDeployment.getPrivateId());
							stagingObj.put("DeploymentName",stagingDeployment.getLabel());
							List<Properties> stagingRoleInstanceList = stagingDeployment.getRoleInstanceList();
							for (Properties depProp : stagingRoleInstanceList) {
								if(depProp.containsValue(roleName)){
									JSONObject obj=new JSONObject();
									String resourceName = stagingDeployment.getPrivateId()+"_"+depProp.getProperty("InstanceName");
									obj.put("RoleName", depProp.getProperty("RoleName"));
									obj.put("RoleInstanceName", depProp.getProperty("InstanceName"));
									obj.put("ResourceName", resourceName);
									obj.put("Type", resourceTypeNameForRoleInstance);
									obj.put("ServiceName", serviceName);
									obj.put("DeploymentName", stagingDeployment.getLabel());
									obj.put("IsProduction", "false");
									stagingRoleArr.put(obj);
								}
							}
							stagingObj.put("RoleInstanceList", stagingRoleArr);
						}
					}
				}
				// A service is emitted only if at least one deployment gained content, so services
				// without a matching role never reach the table or group document; both deployment
				// keys are always present, possibly as empty objects.
				if(service != null){
					serviceObj.put("ServiceName", serviceName);
					serviceObj.put("DisplayName", service.getLabel());
					serviceObj.put("ProductionDeployment", productionObj);
					serviceObj.put("StagingDeployment", stagingObj);
					if(productionObj.length()!=0 || stagingObj.length()!=0)
						arrObj.put(serviceObj);
				}
			}
			// Falls back to the raw subscription id as the name when no subscription details were
			// returned.
			if(subscription !=null)
				toRet.put("SubscriptionName", subscription.getSubscriptionName());
			else
				toRet.put("SubscriptionName", subscriptionId);
			EUMLog.log("DEBUG", "Service Lists ::::"+arrObj);
			toRet.put("SubscriptionID", subscriptionId);
			toRet.put("HostedServices", arrObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	EUMLog.log("DEBUG", "WINDOWS AZURE DISCOVERY INFO :"+toRet.toString());
    	return toRet;
    }
    
    /**
     * Combines three results into one XML response: child resource rows from the discovery tree,
     * availability from the storage probe, and the monitor group document; the probe runs even
     * when discovery produced nothing.
     */
    public String getResponseInXML(Properties connectionProps) {
        DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator(); 
        String childResourceTypeName = "AzureRoleInstance";
        DefaultTableModel tableModel=new DefaultTableModel();
        JSONObject discoveryInfo=getWindowsAzureDiscoveryInfo(connectionProps, childResourceTypeName);
        Document doc = null;
        // An empty discovery object means getWindowsAzureDiscoveryInfo hit an exception, so both
        // the table and the group document are skipped and doc stays null.
        if (discoveryInfo.length() > 0) {
        	try {
				JSONArray serviceList=discoveryInfo.getJSONArray("HostedServices");
				if (serviceList.length() != 0) {
					String columnNames[] = { "Resource Name",
								"Display Name",
								"@Argument-DeploymentId", //No I18N
								"@Argument-RoleName",
								"@Argument-RoleInstanceName",
								"@Argument-ServiceName",
								"@Argument-DeploymentName",
								"@Argument-IsProduction" };
						tableModel.addColumn(columnNames[0]);
						tableModel.addColumn(columnNames[1]);
						tableModel.addColumn(columnNames[2]);
						tableModel.addColumn(columnNames[3]);
						tableModel.addColumn(columnNames[4]);
						tableModel.addColumn(columnNames[5]);
						tableModel.addColumn(columnNames[6]);
						tableModel.addColumn(columnNames[7]);
						// The column names are also added as the first data row, which is why at
						// least two rows are required before child resource nodes are written.
						tableModel.addRow(columnNames);
						for(int i=0;i<serviceList.length();i++){
							JSONObject serviceObj=serviceList.getJSONObject(i);
							if (serviceObj.length() == 0)
								continue;
							JSONObject productionObj=serviceObj.getJSONObject("ProductionDeployment");
							// An empty deployment object means no role matched, and it carries no
							// RoleInstanceList or DeploymentId, so it must be skipped before
							// reading them.
							if(productionObj.length() > 0){
								JSONArray productionRolesArr=productionObj.getJSONArray("RoleInstanceList");
								String deploymentId = productionObj.getString("DeploymentId");
								for(int j=0;j<productionRolesArr.length();j++){
									JSONObject obj=productionRolesArr.getJSONObject(j);
									// Every row uses the deployment object's id for the
									// DeploymentId column; null is returned only for a null or
									// empty instance object, and such rows are not added.
									String rowValues[] = getRowValuesFromDeploymentObject(obj, deploymentId);
									if(rowValues != null)
										tableModel.addRow(rowValues);
								}
							}
							JSONObject stagingObj=serviceObj.getJSONObject("StagingDeployment");
							if (stagingObj.length() > 0) {
								JSONArray stagingRolesArr = stagingObj.getJSONArray("RoleInstanceList");
								String deploymentId = stagingObj.getString("DeploymentId");
								for (int j = 0; j < stagingRolesArr.length(); j++) {
									JSONObject obj = stagingRolesArr.getJSONObject(j);
									String rowValues[] = getRowValuesFromDeploymentObject(obj, deploymentId);
									if(rowValues != null)
										tableModel.addRow(rowValues);
								}
							}
						}
				}
			} catch (JSONException jse) {
				jse.printStackTrace();
			}
            doc = getMonitorGroupAndSubgroupInfo(discoveryInfo);
		}
        Hashtable dcAttributeMap = new Hashtable();
        // Availability is 0 on a successful storage probe and 1 otherwise; a failed response also
        // supplies script_message, while an exception, such as a missing "https" or non-numeric
        // "Timeout" property, gives 1 without a message.
        int availability = 0;
		try{
			HttpWebResponse response = checkAvailability(connectionProps);
			if(response.isSuccess())
				availability = 0;
			else{
				availability = 1;
				dcAttributeMap.put("script_message", response.getErrorStatusMessage());
			}
		} catch(Exception e){
			e.printStackTrace();
			availability = 1;
		}
		String delimeter = "|";
		dcAttributeMap.put("script_availability", availability+"");
		// The response time is always reported as "-1"; no timing is measured here.
		dcAttributeMap.put("script_responsetime", "-1");
		xmlCreator.setDCAttributes(dcAttributeMap);
        // More than one row means at least one role instance follows the header row.
        if (tableModel.getRowCount() > 1)
        {
            xmlCreator.setChildResourceNodes(childResourceTypeName, delimeter, tableModel);
        }
        // The root element is always "Groups", so this check requires at least one MonitorGroup,
        // i.e. at least one reported hosted service.
        if(doc != null && doc.getRootElement().element("MonitorGroup") != null)
        	xmlCreator.createMonitorGroupsAndSubGroups(doc);
        return xmlCreator.getXMLResponseString();
    }
    
    /**
     * Produces Groups > MonitorGroup per hosted service (group type 2); each has an
     * AssociateMonitor whose Monitor is named after a deployment id with type "HAI", plus a
     * SubGroup (type 1006) per non-empty deployment listing a Monitor for each role instance by
     * ResourceName and Type; a JSON error returns the partly built document.
     */
    public Document getMonitorGroupAndSubgroupInfo(JSONObject discoveryInfo) {
		Document doc = DocumentFactory.getInstance().createDocument();
		try {
			JSONArray serviceList = discoveryInfo.getJSONArray("HostedServices");
			Element monitorGrpRootNode = doc.addElement("Groups");
			for(int i=0;i<serviceList.length();i++){
				JSONObject serviceObj=serviceList.getJSONObject(i);
				String hostedService_resourceName = serviceObj.getString("ServiceName"); 
				String hostedService_displayName = serviceObj.getString("DisplayName"); 
				Element subGrpNode = monitorGrpRootNode.addElement("MonitorGroup");
				createGroupAttributes(subGrpNode, hostedService_resourceName, hostedService_displayName, 2, null, null, false);//No I18N
				Element associateMonitorSubGrpNode = subGrpNode.addElement("AssociateMonitor");
				Element monitorSubGrpNode = associateMonitorSubGrpNode.addElement("Monitor");
				JSONObject productionDeploymentInfo = serviceObj.getJSONObject("ProductionDeployment");
				if (productionDeploymentInfo.length() != 0) {
					Element subGrpNode1 = subGrpNode.addElement("SubGroup");
					String deployment_resourceName = productionDeploymentInfo.getString("DeploymentId");
					String deployment_displayName = productionDeploymentInfo.getString("DeploymentName");
					createGroupAttributes(subGrpNode1, deployment_resourceName, deployment_displayName, 1006, null, null, true);
					// This service-level Monitor element is created once per service and receives
					// its attributes from whichever deployment blocks run, production first and
					// then staging.
					monitorSubGrpNode.addAttribute("Name", deployment_resourceName);
					monitorSubGrpNode.addAttribute("Type", "HAI");
					Element associateMonitorSubGrpNode1 = subGrpNode1.addElement("AssociateMonitor");
					JSONArray productionRolesArr = productionDeploymentInfo.getJSONArray("RoleInstanceList");
					for (int j = 0; j < productionRolesArr.length(); j++) {
						JSONObject obj = productionRolesArr.getJSONObject(j);
						Element monitorSubGrpNode1 = associateMonitorSubGrpNode1.addElement("Monitor");
						monitorSubGrpNode1.addAttribute("Name", obj.getString("ResourceName"));
						monitorSubGrpNode1.addAttribute("Type", obj.getString("Type"));
					}
				}
				JSONObject stagingDeploymentInfo = serviceObj.getJSONObject("StagingDeployment");
				if (stagingDeploymentInfo.length() != 0) {
					Element subGrpNode1 = subGrpNode.addElement("SubGroup");
					String deployment_resourceName = stagingDeploymentInfo.getString("DeploymentId");
					String deployment_displayName = stagingDeploymentInfo.getString("DeploymentName");
					createGroupAttributes(subGrpNode1, deployment_resourceName,deployment_displayName, 1006, null, null, true);
					monitorSubGrpNode.addAttribute("Name", deployment_resourceName);
					monitorSubGrpNode.addAttribute("Type", "HAI");
					Element associateMonitorSubGrpNode1 = subGrpNode1.addElement("AssociateMonitor");
					JSONArray stagingRolesArr = stagingDeploymentInfo.getJSONArray("RoleInstanceList");
					for (int j = 0; j < stagingRolesArr.length(); j++) {
						JSONObject obj = stagingRolesArr.getJSONObject(j);
						Element monitorSubGrpNode1 = associateMonitorSubGrpNode1.addElement("Monitor");
						monitorSubGrpNode1.addAttribute("Name", obj.getString("ResourceName"));
						monitorSubGrpNode1.addAttribute("Type", obj.getString("Type"));
					}
				}
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
		return doc;
	}
    
    /**
     * A null node makes this a no-op; null description and user name become empty strings, and
     * both callers pass null for these, so the attributes are always empty.
     */
    private void createGroupAttributes(Element node, String resourceName, String displayName, int groupType, String userName, String description, boolean isSubGroup){
		if(node == null)
            return;
        node.addAttribute("DisplayName", displayName);
        node.addAttribute("ResourceName", resourceName);
        node.addAttribute("isSubGroup", isSubGroup+"");
        node.addAttribute("Type", groupType+"");
        node.addAttribute("Description", description!=null ? description : "");
        node.addAttribute("UserName", userName != null ? userName : "");
	}
    
    /**
     * Returns eight values in the same order as the columns built in getResponseInXML, with the
     * display name set to the role instance name.
     */
    private String[] getRowValuesFromDeploymentObject(JSONObject obj, String deploymentId){
    	String toRet[]=null;
    	try {
			if(obj != null && obj.length() > 0){
				toRet = new String[8];
				String roleName=obj.getString("RoleName");
				String roleInstanceName=obj.getString("RoleInstanceName");
				String resourceName = obj.getString("ResourceName");
				String displayName = roleInstanceName;
				String serviceName = obj.getString("ServiceName");
				String deploymentName = obj.getString("DeploymentName");
				String isProduction = obj.getString("IsProduction");
				toRet[0] = resourceName;
				toRet[1] = displayName;
				toRet[2] = deploymentId;
				toRet[3] = roleName;
				toRet[4] = roleInstanceName;
				toRet[5] = serviceName;
				toRet[6] = deploymentName;
				toRet[7] = isProduction;
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
    	return toRet;
    }
    
    /**
     * Requires AccountName, AccountKey, https and Timeout; "https" must equal exactly "Yes" to
     * enable HTTPS, and Timeout is parsed as an int, so a missing or malformed value throws to the
     * caller, which reports the service as unavailable.
     */
    public HttpWebResponse checkAvailability(Properties props) throws Exception{
    	String accName = props.getProperty("AccountName");
		String accKey = props.getProperty("AccountKey");
		boolean enableHttps = props.getProperty("https").equals("Yes");
		int timeOut = Integer.parseInt(props.getProperty("Timeout"));
		BlobStorageClient client = new BlobStorageClient(accName, accKey, enableHttps, timeOut, props);
		return client.checkAvailability();
    }
}
