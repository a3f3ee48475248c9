/*
 * Implements hosted-service, deployment, certificate and subscription calls against the management
 * endpoint from getBaseURL. Each HTTPS request carries its own x-ms-version header and goes
 * through HttpRequestor with the static SSL factory and this instance's timeout. Successful XML
 * replies are loaded with XmlUtil and turned into HostedService, Deployment or Subscription
 * objects. Except in getCertificateList, a non-success status goes to
 * processFailedServiceManagementRequest, which reads the error body and throws. Writes start with
 * lookups: createHostedService lists existing services before its PUT, and deleteHostedService
 * queries the production and staging slots before its DELETE.
 */
package com.calvodex.eum.windowsazure.client.management;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.windowsazure.client.management.internal.Deployment;
import com.calvodex.eum.windowsazure.client.management.internal.HostedService;
import com.calvodex.eum.windowsazure.client.management.internal.Subscription;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.exception.ServiceManagementException;
import com.calvodex.eum.windowsazure.internal.http.HttpRequestor;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Each operation sends one HTTPS request through HttpRequestor using the shared SSL factory and
 * timeout. A non-success status ends in ServiceManagementException. In the lookup methods,
 * ClientProtocolException and IOException are only printed, after which they return whatever they
 * had built, an empty list or null; create, update and delete rethrow them as
 * ServiceManagementException.
 */
public class ServiceManagementClient extends AbstractServiceManagementClient {

	private static final String URI_SERVICES_HOSTEDSERVICES = "/services/hostedservices";
	private static final String URI_DEPLOYMENT_SLOT = "/deploymentslots";
	private static final String URI_DEPLOYMENTS = "/deployments";
	private static final String URI_CERTIFICATE = "/certificates";	
	
	/**
	 * Slot names used as the last path segment when getDeploymentDetails is called with isSlot
	 * true.
	 */
	private static final String PRODUCTION_DEPLOYMENT_SLOT_NAME = "production";	
	private static final String STAGING_DEPLOYMENT_SLOT_NAME = "staging";


	/**
	 * Constructor for create a client object which is being used to call the Service management API through HTTP
	 * @param props
	 * @throws Exception
	 */
	public ServiceManagementClient(Properties props) throws Exception {
		// Reads SubscriptionID and Timeout from props, and a missing or non-numeric Timeout falls
		// back to 20. The SSL factory is static and is built only while it is still null, so the
		// stores named by the first Properties-built client in the JVM serve every later client
		// built this way.
		super(props);
	}

	/**
	 * Constructor for create a client object which is being used to call the Service management API through HTTP
	 * @param subscriptionId
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @param trustStoreFile
	 * @param trustStorePassword
	 * @param aliasName
	 * @param timeOutInSec
	 * @throws Exception
	 */
	public ServiceManagementClient(String subscriptionId, 
									String keyStoreFile, 
									String keyStorePassword, 
									String trustStoreFile,
									String trustStorePassword,
									String aliasName, 
									int timeOutInSec) throws Exception {
		// This superclass constructor assigns the static factory from these arguments on every
		// call, so it replaces the factory that every existing client instance returns from
		// getSSLSocketFactory.
		super(subscriptionId, keyStoreFile, keyStorePassword, trustStoreFile, trustStorePassword, aliasName, timeOutInSec);
	}

	/**
	 * Lists the subscription's hosted services with one GET, keeping only each entry's Url and
	 * ServiceName; other HostedService properties stay unset. When a caught exception occurs, the
	 * list returned is empty, because every caught exception can only arise before the first add.
	 */
	@Override
	public List<HostedService> getHostedServicsList() {

		List<HostedService> toRet = new ArrayList<HostedService>();

		HttpWebResponse response = null;
		String bodyContent = null;
		URI uri = URI.create(this.getBaseURL() +  URI_SERVICES_HOSTEDSERVICES);
		String method = "GET";
		Header[] headers =  new Header[1];
		// Each request pins its own API revision: listing and deployment lookups use 2009-10-01,
		// hosted-service writes use 2010-10-28, and properties and subscription use 2011-10-01.
		headers[0] = new BasicHeader("x-ms-version", "2009-10-01");
		
		try {
			EUMLog.log("DEBUG","REQUEST URI for getting List of Hosted Service is ::: " + uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri, method, headers, 
					bodyContent, this.getSSLSocketFactory(), this.getTimeOut());
			
			// processFailedServiceManagementRequest throws ServiceManagementException, which is
			// unchecked and is not one of the caught types, so it leaves this method once the
			// finally block has run.
			if (response.isSuccess() ) {
				InputStream is = response.getInputStream();
				Document doc = XmlUtil.load(is);
				// elements returns only direct children of the root with that name. elementText
				// gives null for a missing child, so url or serviceName can be null.
				List<Element> nodes = doc.getRootElement().elements("HostedService");
				for (Element node:nodes) {
					String url = node.elementText("Url");
					String serviceName = node.elementText("ServiceName");

					HostedService service = new HostedService();
					service.setUrl(url);
					service.setServiceName(serviceName);

					toRet.add(service);
				}
			} else 
				processFailedServiceManagementRequest(uri.toString(), response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AMAzureStorageXMLParserException e) {
			e.printStackTrace();
		} finally {
			if(response != null)
				response.close();
		}
		
		return toRet;		
	}
	
	/**
	 * Delete an hosted service from Windows Azure 
	 * @param serviceName
	 */
	@Override
	public void deleteHostedService(String serviceName) {

		// The service name is appended unencoded, so characters illegal in a URI make URI.create
		// throw IllegalArgumentException before any request is sent.
		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES + "/" + serviceName;		
		URI uri = URI.create(uriStr);
		String method = "DELETE";
		String bodyContent = null;
		
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("x-ms-version", "2010-10-28");
		HttpWebResponse response = null;
		try {

			EUMLog.log("DEBUG", "REQUEST URI for deleting the Hosted Service with name : "+serviceName+" is ::: " + uri.toString());
			
			// Production is looked up first. The staging lookup runs only when production returned
			// no deployment.
			Deployment productionSlot = this.getProductionDeploymentDetails(serviceName);

			// Deletion is refused when either slot returns a deployment.
			if ((productionSlot != null)||(this.getStagingDeploymentDetails(serviceName) != null))
				throw new ServiceManagementException("Hosted Service cannot be deleted as the deployments under the service needs to be deleted.");
			// The DELETE is sent only after the slot checks. Each check is its own GET through
			// getDeploymentDetails. A ServiceManagementException from those checks, or the one
			// thrown above, skips this request and passes through the catch clauses.
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri,
					method, headers, bodyContent, this.getSSLSocketFactory(),
					this.getTimeOut());
			
			if (response.isSuccess()) 
				return;
			else 
				processFailedServiceManagementRequest(uri.toString(), response);
		} catch (ClientProtocolException e) {
			// Transport failures are rewrapped so callers see only ServiceManagementException; it
			// carries the cause's message text, not the cause itself.
			e.printStackTrace();
			throw new ServiceManagementException("Deleting the Hosted Service failed: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceManagementException("Deleting the Hosted Service failed: " + e.getMessage());
		} finally {
			if (response != null) 
				response.close();
		}
	}
	
	/**
	 * Updating an Hosted Service with the label and description of the given service
	 * @param service
	 */
	@Override
	public void updateHostedService(HostedService service) {
		
		// Only name, label and description are read; other HostedService fields are never sent.
		String serviceName = service.getServiceName();
		String label = service.getLabel();
		String description = service.getDescription();
		
		// Only the name is required. When label and description are both null, the body is an
		// UpdateHostedService element with no children.
		if (serviceName == null) 
			throw new ServiceManagementException("ServiceName is not defined to update the HostedService");			
		
		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES + "/" + serviceName;
		URI uri = URI.create(uriStr);
		String method = "PUT";
		
		Header[] headers = new Header[2];
		headers[0] = new BasicHeader("x-ms-version", "2010-10-28");
		headers[1] = new BasicHeader("Content-Type", "application/xml");

		// The label is base64-encoded from its default-charset bytes. For example, web becomes
		// <Label>d2Vi</Label>. A null label leaves the element out.
		String base64Label = "";
		if (label != null) {
			base64Label = MessageFormat.format("<Label>{0}</Label>", new String(Base64.encodeBase64(label.getBytes())));
		}
		if (description == null) { 
			description = ""; 
		} else { 
			// The description is XML-escaped, without base64 encoding.
			description = MessageFormat.format("<Description>{0}</Description>",escapeXml(description));
		}
		
		// MessageFormat inserts the string arguments as they are. The pattern holds no single
		// quotes, so MessageFormat's quoting rules leave none of its literal text altered.
		String bodyContent = MessageFormat.format("<?xml version=\"1.0\"?><UpdateHostedService xmlns=\"http://schemas.microsoft.com/windowsazure\">{0}{1}</UpdateHostedService>",
						base64Label, description);
		
		HttpWebResponse response = null;
		try {
			
			EUMLog.log("DEBUG", "REQUEST URI for updating Hosted Service whose service name : "+serviceName+" is ::: " + uri.toString());

			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri, method, headers, bodyContent, 
					this.getSSLSocketFactory(), this.getTimeOut());
			
			if (response.isSuccess()) 
				return;
			else 				
				processFailedServiceManagementRequest(uri.toString(), response);		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ServiceManagementException("Updating the Hosted Service failed: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceManagementException("Updating the Hosted Service failed: " + e.getMessage());
		} finally {
			if (response != null) 
				response.close();			
		}
	}	
	
	/**
	 * Create a new Hosted Service to the Windows Azure.
	 * @param service - name, label, location, description and affinity group of the new service
	 */
	@Override
	public void createHostedService(HostedService service) {
		
		// Checks run in this order: name, label, existing name, then location and affinity group.
		// The existing-name check makes its own list request. The first failed check throws
		// ServiceManagementException, and then no PUT is sent.
		String serviceName = service.getServiceName();
		String label = service.getLabel();
		String location = service.getLocation();
		String description = service.getDescription();
		String affinityGrp = service.getAffinityGroup();
		
		boolean isLocationExists = false;
		
		if (serviceName == null)
			throw new ServiceManagementException(
					"Service Name is not defined when create an Hosted Service.");
		if (label == null)
			throw new ServiceManagementException(
					"Service Label is not defined when create an Hosted Service.");
		// isServiceExist issues a GET. If that listing gets a non-success status, its
		// ServiceManagementException propagates from here.
		if (isServiceExist(serviceName))
			throw new ServiceManagementException("The Hosted Service Name already exists.");
		
		String locatePs = "";
		if ((location != null) && (location.length() > 0)) {
			isLocationExists = isLocationExists(location);
			if (!isLocationExists)
				throw new ServiceManagementException(
						"Location does not exist when creating the Hosted Service.");
			locatePs = MessageFormat.format("<Location>{0}</Location>", location);
		}
		
		// An affinity group takes the same {3} position as Location, after Description. An empty
		// string counts as not given.
		if ((affinityGrp != null) && (affinityGrp.length() > 0)) {
			if (locatePs.length() > 0) {
				throw new ServiceManagementException(
						"Specify either Location or Affinity Group but not both.");
			}
			locatePs = MessageFormat.format("<AffinityGroup>{0}</AffinityGroup>", affinityGrp); 
		}

		String base64Label = "";
		if (label != null) {
			// Unlike in updateHostedService, the Label element is always emitted, since label was
			// checked non-null above, and the raw base64 text fills {1}.
			base64Label = new String(Base64.encodeBase64(label.getBytes()));
		}
		
		// Only the description is XML-escaped; the service name and the location or affinity-group
		// fragment go in as given. A null description still emits an empty Description element.
		String bodyContent = MessageFormat.format("<?xml version=\"1.0\"?><CreateHostedService xmlns=\"http://schemas.microsoft.com/windowsazure\"><ServiceName>{0}</ServiceName><Label>{1}</Label><Description>{2}</Description>{3}</CreateHostedService>",
						serviceName, base64Label, description == null ? "" : escapeXml(description), locatePs);
		
		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES + "/" + serviceName;		
		URI uri = URI.create(uriStr);
		String method = "PUT";
	
		Header[] headers = new Header[2];
		headers[0] = new BasicHeader("x-ms-version", "2010-10-28");
		headers[1] = new BasicHeader("Content-Type", "application/xml");

		HttpWebResponse response = null;
		try {
			
			EUMLog.log("DEBUG", "REQUEST URI for Creating Hosted Service is ::: " + uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri,
					method, headers, bodyContent, this.getSSLSocketFactory(),
					this.getTimeOut());
			
			if (response.isSuccess()) 
				return;
			else 
				processFailedServiceManagementRequest(uri.toString(), response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ServiceManagementException("Creating the Hosted Service failed: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceManagementException("Creating the Hosted Service failed: " + e.getMessage());
		} finally {
			if(response != null)
				response.close();
		}
	}
	
	/**
	 * Location lookup is not implemented; every location is reported as missing.
	 * @param location
	 * @return
	 */
	private boolean isLocationExists(String location) {
		return false;		
	}

	/**
	 * Ampersands are replaced first so that the entities added by later replacements are not
	 * escaped again. For example, a<b becomes a&lt;b, whereas replacing & last would turn it into
	 * a&amp;lt;b.
	 */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Checks whether a hosted service with the given name is already present.
	 * @param serviceDNSName
	 * @return
	 */
	private boolean isServiceExist(String serviceDNSName) {
		
		boolean toRet = false;
		
		// Each call performs a full list request. An IO or parse failure there yields an empty
		// list, so the name is then reported as absent.
		List<HostedService> hostedServiceList = getHostedServicsList();		
		
		if(hostedServiceList != null && !hostedServiceList.isEmpty()) {
			for(HostedService prop : hostedServiceList) {
				// The comparison is exact and case-sensitive. The loop stops at the first match,
				// so toRet ends true only when some entry equals serviceDNSName.
				toRet = prop.getServiceName().equals(serviceDNSName);		
				if(toRet)
					break;
			}
		} else {
			toRet = false;
		}				
		return toRet;
	}

	/**
	 * I will return the properties of the specific service which is defined with the service name.
	 */
	@Override
	public HostedService getHostedServiceProperties(String serviceName, boolean embededDetail) {

		// Stays null when a caught exception occurs, and the caller then receives null.
		HostedService service = null;
		String bodyContent = null;

		// The boolean is concatenated as text. For example, service web with true gives
		// .../hostedservices/web?embed-detail=true. The same flag is also passed to the
		// HostedService constructor.
		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES + "/" + serviceName
								+ "?embed-detail=" + embededDetail;
		URI uri = URI.create(uriStr);
		String method = "GET";
		
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("x-ms-version", "2011-10-01");
		HttpWebResponse response = null;
		
		try {
			
			EUMLog.log("DEBUG", "REQUEST URI for getting Hosted Service properties for "+serviceName+" is ::: " + uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri, method, headers,
						bodyContent, this.getSSLSocketFactory(), this.getTimeOut());
			
			if (response.isSuccess()) {
				InputStream is = response.getInputStream();
				Document doc = XmlUtil.load(is);
				service = new HostedService(doc, embededDetail);
			} else 
				 processFailedServiceManagementRequest(uri.toString(), response);
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AMAzureStorageXMLParserException e) {
			e.printStackTrace();
		} finally {
			if(response != null) 
				response.close();
		}			
		
		return service;
	}
	
	/**
	 * Get the production deployment details
	 * @param serviceName
	 * @return
	 */

	public Deployment getProductionDeploymentDetails(String serviceName) {
		// Looks up by slot name rather than by deployment name, which is why isSlot is true.
		return getDeploymentDetails(serviceName, PRODUCTION_DEPLOYMENT_SLOT_NAME,
				true);
	}
	
	/**
	 * Get the staging deployment details
	 * @param serviceName
	 * @return
	 */
	public Deployment getStagingDeploymentDetails(String serviceName) {
		return getDeploymentDetails(serviceName, STAGING_DEPLOYMENT_SLOT_NAME,
				true);
	}
	
	/**
	 * I will return the properties of the given deployment slot name for the given service.
	 * @param serviceName
	 * @param deploymentName
	 * @param isSlot
	 * @return
	 */
	@Override
	public Deployment getDeploymentDetails(String serviceName,
			String deploymentName, boolean isSlot) {
		
		// Remains null only on a caught transport or parse failure, since a non-success status
		// throws instead. deleteHostedService treats that null as an empty slot.
		Deployment deployment = null;
			
		// Only serviceName is checked. A null deploymentName is concatenated into the path as the
		// text null.
		if (serviceName == null) 
			throw new IllegalArgumentException("ServiceName is not defined to get the details of " + deploymentName + " deployments.");
		
		// For example, service web, name production and isSlot true give
		// .../services/hostedservices/web/deploymentslots/production. With isSlot false, the name
		// is taken as a deployment name under /deployments.
		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES +"/"+ serviceName +
								(isSlot ? URI_DEPLOYMENT_SLOT : URI_DEPLOYMENTS ) + "/"+ deploymentName;		
		URI uri = URI.create(uriStr);
		String method = "GET";
		String bodyContent = null;
		
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("x-ms-version", "2009-10-01");
		HttpWebResponse response = null;
		try {
			
			EUMLog.log("DEBUG", "REQUEST URI for getting Deployment details for service name :"+serviceName+" is ::: " + uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri,
						method, headers, bodyContent, getSSLSocketFactory(),
						getTimeOut());
			
			if (response.isSuccess()) {
				InputStream is = response.getInputStream();
				Document doc = XmlUtil.load(is);
				deployment = new Deployment(doc);
			} else 
				processFailedServiceManagementRequest(uri.toString(), response);
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AMAzureStorageXMLParserException e) {
			e.printStackTrace();
		} finally {
			if(response != null)
				response.close();
		}
		
		return deployment;
	}
	
	/**
	 * Requests the certificate list of the given hosted service; the response is not read.
	 * @param serviceDNSName
	 */
	@Override
	public void getCertificateList(String serviceDNSName) {
		
		// As in getDeploymentDetails, a null name is an argument error rather than a
		// ServiceManagementException.
		if (serviceDNSName == null)
			throw new IllegalArgumentException("Service DNS Name is not defined to get the list of certificates.");

		String uriStr = this.getBaseURL() + ServiceManagementClient.URI_SERVICES_HOSTEDSERVICES + "/" +
					serviceDNSName + URI_CERTIFICATE;		
		URI uri = URI.create(uriStr);
		String method = "GET";
		
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("x-ms-version", "2009-10-01");
		HttpWebResponse response = null;
		try {
			// The status is never checked and the body is never read, so a non-success reply
			// raises nothing; the response is only closed.
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri,
					method, headers, null, getSSLSocketFactory(), getTimeOut());
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(response != null)
				response.close();
		}
	}	
	
	/**
	 * Reads the subscription itself with a GET on the bare base URL and parses the reply into a
	 * Subscription. It is declared only here, not in the abstract client. It returns null when a
	 * caught exception occurs.
	 */
	public Subscription getSubscriptionDetails() {

		Subscription subscription = null;
			
		String uriStr = this.getBaseURL();		
		URI uri = URI.create(uriStr);
		
		String bodyContent = null;
		String method = "GET";
		
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("x-ms-version", "2011-10-01");
		HttpWebResponse response = null;
		try {

			EUMLog.log("DEBUG","REQUEST URI for getting Subscription details is ::: " + uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetSSLResponse(uri,
						method, headers, bodyContent, getSSLSocketFactory(),
						getTimeOut());
			
			if (response.isSuccess()) {
				InputStream is = response.getInputStream();
				Document doc = XmlUtil.load(is);
				subscription = new Subscription(doc);
			} else 
				processFailedServiceManagementRequest(uri.toString(), response);		
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AMAzureStorageXMLParserException e) {
			e.printStackTrace();
		} finally {
			if(response != null)
				response.close();			
		}
		
		return subscription;
	}

}
