package com.calvodex.eum.windowsazure.client.management;

import com.calvodex.eum.util.SSLUtil;
import com.calvodex.eum.windowsazure.client.management.internal.Deployment;
import com.calvodex.eum.windowsazure.client.management.internal.HostedService;
import com.calvodex.eum.windowsazure.exception.ServiceManagementException;
import com.calvodex.eum.windowsazure.internal.http.HttpRequestor;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;
import com.calvodex.eum.windowsazure.utils.Utilities;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * It is an Abstract Client and all the implementation for Service Management Specific 
 * needs to be added in {@link ServiceManagementClient}
 */
public abstract class AbstractServiceManagementClient {

	private final String subscriptionId;
	private int timeOut;
	/**
	 * Shared by every client in the JVM. Each HTTPS call passes it to HttpRequestor, so the key
	 * and trust stores it was built from apply to all instances.
	 */
	private static SSLSocketFactory factory = null;
	
	/**
	 * Constructor for accepting Service Management properties, which will be used to connect with Windows Azure API
	 * @param props - required parameters to connect with the Windows Azure API.
	 * @throws Exception
	 */
	public AbstractServiceManagementClient(Properties props) throws Exception {

		subscriptionId = props.getProperty("SubscriptionID");
		
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing Timeout also falls back to 20.
			timeOut = Integer.parseInt(props.getProperty("Timeout"));
		} catch (NumberFormatException ex) {
			timeOut = 20;
		}
		
		String keyStoreFile = props.getProperty("KeyStoreFile");		
		String keyStorePassword = props.getProperty("KeyStorePassword");
		String trustStoreFile = props.getProperty("TrustStoreFile");		
		String trustStorePassword = props.getProperty("TrustStorePassword");
		String aliasName = props.getProperty("AliasName");
		
		// The factory is built only by the first Properties-based client. Later ones reuse the
		// existing factory and ignore their own key store settings.
		if(factory == null) {
			factory = SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, 
					trustStoreFile, trustStorePassword, aliasName);
			HttpRequestor.initializeRequestor(factory);
		}
	}
	
	/**
	 * Constructor for accepting Service Management properties, which will be used to connect with Windows Azure API
	 * @param subscriptionId
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @param trustStoreFile
	 * @param trustStorePassword
	 * @param aliasName
	 * @param timeOutInSec
	 * @throws Exception
	 */
	public AbstractServiceManagementClient(String subscriptionId, 
			String keyStoreFile, String keyStorePassword, String trustStoreFile,
						String trustStorePassword, String aliasName, int timeOutInSec) throws Exception {

		this.subscriptionId = subscriptionId;
		this.timeOut =  timeOutInSec;
		
		// Unlike the Properties constructor, this one always replaces the shared factory, so
		// clients created earlier use these stores from now on.
		factory = SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, 
				trustStoreFile, trustStorePassword, aliasName);
		
		if(factory == null) {
			factory = SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, 
					trustStoreFile, trustStorePassword, aliasName);
			
			HttpRequestor.initializeRequestor(factory);
		}
	}	
	
	/**
	 * Method for root url endpoint
	 * @return
	 */
	public String getBaseURL()
	{
		// Every request URI starts here, with the subscription id as the first path segment. A
		// null id becomes the text null.
		return "https://management.core.windows.net:443/" + subscriptionId;	
	}
	
	/**
	 * This method will return the subscription id of the Service Management Certificate
	 * account which is being used for calling the Windows Azure API
	 * @return
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}
	
	/**
	 * Gets the timeout for the HTTP Connection while calls made through API
	 * @return
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * Gets the SSL socket factory used for the HTTPS connections
	 * @return
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return factory;
	}
	
	/*
	 * Parse the response and throws the ServiceManagementException for failed response
	 */
	protected void processFailedServiceManagementRequest(String uriStr, HttpWebResponse response) {
		
		// Never returns normally: it reads the body, status message and code, closes the response,
		// then throws ServiceManagementException carrying all of them.
		InputStream stream = response.getInputStream();
		String errorDescription = null;
		// A response without a body leaves errorDescription null in the exception.
		if(stream != null) {
			errorDescription = Utilities.getStringFromStream(stream);
		}
		String statusMessage = response.getErrorStatusMessage();
		int errorCode = response.getStatusCode();

		// Everything the exception needs is read before the response is closed.
		response.close();
		
		throw new ServiceManagementException(uriStr, errorCode, errorDescription, statusMessage);	
	}

	public abstract List<HostedService> getHostedServicsList();	
	public abstract void deleteHostedService(String serviceName);
	public abstract void updateHostedService(HostedService props);
	public abstract void createHostedService(HostedService props);
	public abstract HostedService getHostedServiceProperties(String serviceName, boolean showMoreDetails);
	public abstract Deployment getDeploymentDetails(String serviceName,
						String deploymentName, boolean isSlot);
	public abstract void getCertificateList(String serviceDNSName);
}
