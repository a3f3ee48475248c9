/*
 * Sends signed GET requests to a storage account's blob endpoint over HTTP or HTTPS. The
 * constructor fixes the base URI, builds a shared-key credential from the account name and key,
 * and passes an SSL socket factory to HttpRequestor.initializeRequestor. Each request method
 * builds a URI from the base plus a path and query string and sends it through HttpRequestor with
 * the configured timeout. The listing methods parse the XML reply into Blob objects, either one
 * page bounded by maxresults or all pages by following NextMarker. readBlob returns either a
 * parsed XML document or a raw stream.
 */
package com.calvodex.eum.windowsazure.client.storage;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.SSLUtil;
import com.calvodex.eum.windowsazure.authenticate.CommonServiceSharedKeyCredential;
import com.calvodex.eum.windowsazure.authenticate.SharedKeyCredential;
import com.calvodex.eum.windowsazure.client.storage.internal.Blob;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.internal.http.HttpRequestor;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;
import com.calvodex.eum.windowsazure.utils.Utilities;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class BlobStorageClient {

	/**
	 * This host is prefixed by the account name as a subdomain.
	 */
	private String blobHostName = "blob.core.windows.net";
	private URI blobBaseURI;
	private boolean useHTTPs = false;
	private String accountName;
	private String accountKey;
	/**
	 * The constructor's timeOut argument replaces this default, and getTimeOut passes it to every
	 * request.
	 */
	private int timeOutInSec = 20;
	private SharedKeyCredential credential;
	
	/**
	 * sslProps must be non-null; absent keys reach SSLUtil as null. initializeRequestor is called
	 * statically, not on this client.
	 */
	public BlobStorageClient(String accName, String accKey, boolean enableHttps, int timeOut, Properties sslProps)
			throws Exception {
		accountName = accName;
		accountKey = accKey;
		this.useHTTPs = enableHttps;
		this.timeOutInSec = timeOut;
		// Must run after accountName and useHTTPs are assigned, because it reads both.
		initializeBlobBaseURI();
		credential = new CommonServiceSharedKeyCredential(accountName,
				accountKey);
		
		String keyStoreFile = sslProps.getProperty("KeyStoreFile");
		String keyStorePassword = sslProps.getProperty("KeyStorePassword");
		String trustStoreFile = sslProps.getProperty("TrustStoreFile");
		String trustStorePassword = sslProps.getProperty("TrustStorePassword");
		String aliasName = sslProps.getProperty("AliasName");
		SSLSocketFactory factory = SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, trustStoreFile, trustStorePassword, aliasName);		
		HttpRequestor.initializeRequestor(factory);
		
	}

	private void initializeBlobBaseURI() {
		StringBuilder builder = new StringBuilder();
		if (useHTTPs == true) {
			builder.append("https://");
		} else {
			builder.append("http://");
		}
		builder.append(accountName);
		builder.append(".");
		builder.append(blobHostName);
		blobBaseURI = URI.create(builder.toString());
	}

	public List<Blob> listBlobsFromContainer(String containerName,
			Properties queryProp) throws ClientProtocolException, IOException,
			AMAzureStorageXMLParserException {
		String queryStr = Utilities.formQueryStringFromProperty(queryProp);
		return listBlobsFromContainer(containerName, queryStr);
	}

	public List<Blob> listBlobsFromContainerForMaxResults(String containerName,
			Properties queryProp, int maxResult) throws ClientProtocolException, IOException,
			AMAzureStorageXMLParserException {
		// Writes maxresults into the caller's Properties object, which stays changed after the
		// call.
		queryProp.setProperty("maxresults", maxResult+"");
		String queryStr = Utilities.formQueryStringFromProperty(queryProp);
		return listBlobsFromContainerForMaxResults(containerName, queryStr,maxResult);
	}
	/**
	 * Fetches a single page and ignores NextMarker. A non-success status is logged and yields an
	 * empty list instead of an exception.
	 */
	public List<Blob> listBlobsFromContainerForMaxResults(String containerName,
			String queryStr,int maxResult) throws ClientProtocolException, IOException,
			AMAzureStorageXMLParserException {
		List<Blob> blobList = new ArrayList<Blob>();
		String methodName = "GET";
		String blobUriStr = getBlobURI(containerName, queryStr);
		String markerStr = "maxresults=";
		// The parameter is appended with '&', so queryStr must already open the query with '?'.
		// Example: "?comp=list" with maxResult 5 gives ".../container?comp=list&maxresults=5". The
		// append is skipped when "maxresults=" is already present.
		if(blobUriStr.indexOf(markerStr) == -1) {
			blobUriStr = blobUriStr + "&" + markerStr + maxResult;
		}
		URI blobURI = URI.create(blobUriStr);
		HttpWebResponse response = null;

		try {
			response = HttpRequestor.sendHttpRequestAndGetResponse(blobURI, methodName,
					null, credential,getTimeOut());
			EUMLog.log("DEBUG","STATUS CODE FOR GETTING LIST OF BLOBS FROM CONTAINER:" + response.getStatusCode());
			if (response.isSuccess()) {
				InputStream stream = response.getInputStream();
				Document document = XmlUtil.load(stream);

				List<Element> nodes = document.getRootElement()
						.element("Blobs").elements("Blob");
				Iterator<Element> itr = nodes.iterator();
				while (itr.hasNext()) {
					Element blobNode = itr.next();
					Blob blob = new Blob(blobNode);
					blobList.add(blob);
				}

			} else {
				EUMLog.log("DEBUG","ERROR CODE FOR GETTING LIST OF BLOBS FROM CONTAINER :"
						+ response.getStatusCode() + "\nERROR MESSAGE:"
						+ response.getErrorStatusMessage());
			}

		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// The response is closed on every path, including after a parse error.
			if (response != null) {
				response.close();
			}
		}
		return blobList;
	}

	/**
	 * Collects every page into one list. A non-success status is logged and ends the loop,
	 * returning the blobs gathered so far.
	 */
	public List<Blob> listBlobsFromContainer(String containerName,
			String queryStr) throws IOException,
			AMAzureStorageXMLParserException {
		List<Blob> blobList = new ArrayList<Blob>();
		String methodName = "GET";
		StringBuilder uriBuilder = new StringBuilder(getBlobURI(containerName, queryStr));
		URI blobURI = URI.create(uriBuilder.toString());
		// The marker is kept as the last parameter. It is appended once, and on each later page
		// everything after it is replaced.
		String markerQueryStr = "&marker=";
		String nextMarkerStr = null;
		HttpWebResponse response = null;

		// keep requesting pages until the service returns an empty NextMarker
		do {
			try {
				response = HttpRequestor.sendHttpRequestAndGetResponse(blobURI, methodName,
						null, credential,getTimeOut());
				if (response.isSuccess()) {
					InputStream stream = response.getInputStream();
					Document document = XmlUtil.load(stream);

					@SuppressWarnings("unchecked")
					List<Element> nodes = document.getRootElement()
							.element("Blobs").elements("Blob");
					Iterator<Element> itr = nodes.iterator();
					while (itr.hasNext()) {
						Element blobNode = itr.next();
						Blob blob = new Blob(blobNode);
						blobList.add(blob);
					}
					
					Element nextMarkerElement = document.getRootElement().element("NextMarker");
					// Every successful reply must contain NextMarker, or getText on null throws.
					// An empty element gives an empty string, which ends the loop after this page.
					nextMarkerStr = nextMarkerElement.getText();
					if(nextMarkerStr != null) {
						int index = uriBuilder.indexOf(markerQueryStr);
						if(index == -1) {
							uriBuilder.append(markerQueryStr);
						}
						// Example: "...?comp=list" with marker m1 becomes
						// "...?comp=list&marker=m1". With m2 on the next page, the tail after
						// "&marker=" is replaced to give "...&marker=m2".
						if((index = uriBuilder.indexOf(markerQueryStr)) != -1) {
							uriBuilder.replace(index+markerQueryStr.length(), uriBuilder.length(), nextMarkerStr);
						}
						blobURI = URI.create(uriBuilder.toString());
					}
					
				} else {
					EUMLog.log("DEBUG","ERROR CODE FOR GETTING LIST OF BLOBS FROM CONTAINER :"
							+ response.getStatusCode() + "\nERROR MESSAGE:"
							+ response.getErrorStatusMessage());
					nextMarkerStr = null;
				}

			} catch (ClientProtocolException cpe) {
				throw cpe;
			} catch (IOException ioe) {
				throw ioe;
			} catch (AMAzureStorageXMLParserException xpe) {
				throw xpe;
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} while (nextMarkerStr != null && !nextMarkerStr.equals(""));
		return blobList;
	}

	/**
	 * The blob is addressed as container/name with an empty query string.
	 */
	public Object readBlob(String containerName, String blobNameWithDeploymentID)
			throws ClientProtocolException, IOException,
			AMAzureStorageXMLParserException {
		Object toRet = null;
		String methodName = "GET";
		String path = containerName + "/" + blobNameWithDeploymentID;
		String blobReadUriStr = getBlobURI(path, "");
		URI blobReadURI = URI.create(blobReadUriStr);
		HttpWebResponse response = null;
		Document document = null;

		try {
			response = HttpRequestor.sendHttpRequestAndGetResponse(
					blobReadURI, methodName, null, credential,getTimeOut());
			if (!response.isSuccess()) {
				String errorMsg = "ERROR CODE FOR READING BLOB :" + response.getStatusCode()
						+ "\nERROR MESSAGE:" + response.getErrorStatusMessage();
				// The response is closed and nulled before throwing, so the finally block does not
				// touch it again.
				response.close();
				response = null;
				throw new IOException(errorMsg);
			}
			InputStream stream = response.getInputStream();
			// The content type is compared as an exact string. A value with parameters, such as a
			// charset, goes back as a raw stream. An error status is raised as an IOException.
			if (response.getContentType().equals("application/xml")) {
				document = XmlUtil.load(stream);
				toRet = document;
			} else {
				toRet = stream;
			}

		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (AMAzureStorageXMLParserException xpe) {
			throw xpe;
		} finally {
			// non-XML content is handed back as an open stream, so only XML responses are closed here
			if (response != null) {
				if (response.getContentType().equals("application/xml")) {
					response.close();
				}
			}
		}
		return toRet;
	}

	/**
	 * Joins the base URI, '/', the path and queryStr with no encoding. Callers must pass URI-legal
	 * text, or URI.create throws IllegalArgumentException.
	 */
	private String getBlobURI(String path, String queryStr) {
		StringBuilder builder = new StringBuilder();
		builder.append(blobBaseURI.toString());
		builder.append("/");
		builder.append(path);
		builder.append(queryStr);
		return builder.toString();
	}

	/**
	 * Requests the account-level listing with maxresults=1, the smallest list reply. The response
	 * is returned open, so the caller must close it.
	 */
	public HttpWebResponse checkAvailability() throws ClientProtocolException,
			IOException {
		String methodName = "GET";
		URI uri = URI.create(new StringBuilder().append(blobBaseURI.toString())
				.append("/").append("?comp=list&maxresults=1").toString());
		return HttpRequestor
				.sendHttpRequestAndGetResponse(uri, methodName, null,
						credential,getTimeOut());
	}
	public int getTimeOut(){
		return timeOutInSec;
	}
}
