/*
 * Builds and holds one HttpConnection to a Docker endpoint from a props Hashtable, and can load a
 * PKCS12 client certificate into a KeyManagerFactory for client authentication. setHttpConnection
 * builds the URL through getURL, reads credentials and certificate settings, and then configures
 * the connection. Its failures are written into props keys rather than thrown. getResponse and
 * disConnect both use the connection that setHttpConnection stored, so it must run first.
 * disConnect then clears that connection.
 */
package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;

public class DockerConnectionHandler {

	/**
	 * Stays null until fetchCertificate finishes init, so setClientCertAuthentication gets null
	 * when certificates are off or loading failed.
	 */
	private KeyManagerFactory kmf;

	/**
	 * Filled from props in setHttpConnection before fetchCertificate reads it; the current field
	 * value is passed as the fallback, so a value from an earlier call on the same instance can
	 * carry over.
	 */
	private String clientCertName = "";
	
	private String keystorePassword = "";
	
	protected HttpConnection httpConnection = null;
	
	
	/**
	 * An empty suffix makes getURL append nothing to scheme, host and port.
	 */
	protected void setHttpConnection(Hashtable<String, String> props) {
		
		setHttpConnection(props, "");
	}
	
	

	protected void setHttpConnection(Hashtable<String, String> props, String appendToURL)
	{
		try {
			
			// Credentials are used only when both username and password are present; if either is
			// missing, both stay empty.
			String user = ""; String pass = "";
			if(props.get("username") != null && props.get("password") != null) {
				user = props.get("username");
				pass = props.get("password");
			}
			
			String url = getURL(props, appendToURL);
			// parseBoolean returns false for null or any text other than "true" in any letter
			// case.
			boolean isCertificateEnabled = Boolean.parseBoolean(props.get("isCertificateEnabled"));

			if (isCertificateEnabled) {

				try {

					clientCertName = Util.getProperty(props, "clientCertName", clientCertName);
					// For example "client" becomes "client.p12" and "a.pfx" is kept; endsWith is
					// case-sensitive, so "A.P12" becomes "A.P12.p12".
					if (!(clientCertName.endsWith(".p12") || clientCertName.endsWith(".pfx"))) {
						clientCertName = clientCertName + ".p12";
					}
					keystorePassword = Util.getProperty(props, "keystorePassword", keystorePassword);
					fetchCertificate();

				} catch (Exception e) {
					// A certificate failure marks props but does not stop the connection from
					// being built below, just without kmf.
					props.put("authentication", "failed");
					props.put("availability", "1");
					props.put("error", Util.trim(e.getMessage()));	
				}
			}
			
			
			EUMLog.log("DEBUG","Docker Connection URL "+url);
			// The connection is stored before the setters run, so if parsing Port fails below, the
			// field still holds a connection with no target auth details.
			httpConnection = new HttpConnection(url);
			// kmf is set only when fetchCertificate initialized the factory. With
			// certificates disabled it stays unset.
			httpConnection.setClientCertAuthentication(kmf);
			httpConnection.setContext("default");
			httpConnection.setTimeout(60000L);
			// A missing or non-numeric Port makes Integer.parseInt throw, and the outer catch
			// records it under Connection-Error.
			httpConnection.setTargetAuthDetails(props.get("HostName"), Integer.parseInt(props.get("Port")), user, pass);
			
			
			EUMLog.log("DEBUG", "Docker sucessfully got  connection for "+props.get("HostName")+":"+props.get("Port"));
			
		} catch (Exception e) {
			e.printStackTrace();
			props.put("Connection-Error", e.getMessage());
		}
	}
	
	/**
	 * Loads the PKCS12 file CLIENT_CERTIFICATE_DIRECTORY/clientCertName, using keystorePassword
	 * for both the store and its keys. Only an IOException carrying a wrong-password message
	 * reaches the caller. Every other failure is only logged, and kmf is set only after a
	 * successful init.
	 */
	public void fetchCertificate() throws Exception {
		
		EUMLog.log("Checking for Certificate file existence");
		String filePath = DockerUtil.CLIENT_CERTIFICATE_DIRECTORY  + File.separator + clientCertName;
		File certFile = new File(filePath);
		FileInputStream fis =  null;
		
		try {

			
			fis = new FileInputStream(certFile);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(fis, keystorePassword.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
			factory.init(ks, keystorePassword.toCharArray());
			// Assigned only after init returns, so a factory that failed to initialise is never
			// kept.
			kmf = factory;

		} catch (FileNotFoundException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) FileNotFound Exception = " + e);
		} catch (KeyStoreException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) KeyStore Exception = " + e);
		} catch (NoSuchAlgorithmException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) NoSuchAlgorithm Exception = " + e);
		} catch (CertificateException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) Certificate Exception = " + e);
		} catch (IOException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) IOException Exception = " + e);
			
			// A wrong keystore password is reported to the caller; other IO errors are only logged
			if ("keystore password was incorrect".equals(e.getMessage().trim()) || e.getMessage().trim().contains("wrong password")) {
				throw e;
			}
		} catch (UnrecoverableKeyException e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) UnrecoverableKey Exception = " + e);
		} catch (Exception e) {
			EUMLog.log("DockerConnectionHandler(fetchCertificate) Exception = " + e);
		} finally {

			try {
				
				// fis stays null when opening the file failed, so there is nothing to close.
				if (null != fis) {
					fis.close();
				}
			} catch (Exception e) {
				EUMLog.log(" DockerConnectionHandler(fetchCertificate) Exception = " + e);
			}

		}

	}
	
	
	
	protected String getURL(Hashtable<String,String> props, String appendToURL) {
		try {

			// Boolean.valueOf(null) is false, so a missing flag means plain http.
			boolean isSSLEnabled = Boolean.valueOf(props.get("isSSLEnabled"));
			String protocol = isSSLEnabled ? "https://" : "http://";

			String url = protocol + props.get("HostName") + ":" + props.get("Port");
			if (!"".equals(appendToURL)) {
				url += appendToURL;
			}
			return url;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	protected HttpConnection getHttpConnection() {
		return httpConnection;
	}
	
	/**
	 * Returns "" when the status is 400 or above or on any exception, and the text "null" when the
	 * body is null.
	 */
	protected String getResponse(String url) {
		
		String response = "";
		try {
			// getHttpConnection returns null before setHttpConnection or after disConnect; the
			// resulting exception is caught and "" is returned.
			Response resp = getHttpConnection().Get(url, "", HTTPUtil.HEADERS);
			int respCode = resp.getStatusCode();
			if (respCode >= 400) {
				EUMLog.log("DEBUG","Docker could not get response for "+url+" as the responsecode of the URL is "+respCode);
			}else 
				
			response = (resp.getData() != null) ? new String(resp.getData()) : "null";
		}catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	protected void disConnect(Hashtable props) {
		try {
			getHttpConnection().shutdown("default");
			EUMLog.log("DEBUG", "Docker shutdown http connection for "+props.get("HostName")+":"+props.get("Port"));
			// Cleared only after shutdown succeeds; if shutdown throws, the old connection stays
			// in the field.
			httpConnection = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			EUMLog.log("DEBUG", "Docker exception in shutdown http connection for "+props.get("HostName")+":"+props.get("Port")+" due to ::"+ex.getMessage());
		}
	}


}
