/*
 * Queries table storage over HTTP or HTTPS and turns the Atom feed responses into lists of
 * TableServiceEntityRow sorted by timestamp. The constructor builds the account's base URI, a
 * shared-key credential and an SSL socket factory, and hands the factory to HttpRequestor. Each
 * query then sets the table name on that credential, sends a GET through HttpRequestor and parses
 * the XML with getTableEntitiesFromResponse. queryEntity reads a single response. queryAllEntities
 * follows the continuation headers and appends each page's rows before sorting. Both queries share
 * one credential instance, so its table name is whatever the latest call set.
 */
package com.calvodex.eum.windowsazure.client.storage;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.SSLUtil;
import com.calvodex.eum.windowsazure.authenticate.TableServiceSharedKeyCredential;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.internal.TimeStampSorter;
import com.calvodex.eum.windowsazure.internal.http.HttpRequestor;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;
import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityColumn;
import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityRow;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

public class TableStorageClient {
	
	/**
	 * Host suffix that follows the account name; initializeTableBaseURI joins the two with a dot.
	 */
	private String tableHostName = "table.core.windows.net";
		
	private URI tableBaseURI;
	
	private String accountName;
	
	private String accountKey;
	
	/**
	 * Package-visible, unlike the other fields; selects the scheme in initializeTableBaseURI.
	 */
	boolean  useHTTPs = false;
	
	/**
	 * Starting value only; the constructor always overwrites it with its timeOut argument, and
	 * getTimeOut passes it to every request.
	 */
	private int timeOutInSec = 20;
	
	/**
	 * Created once per client; both query methods set its table name before each request.
	 */
	private TableServiceSharedKeyCredential credential;
	
	public TableStorageClient(String accName, String accKey,boolean enableHttps, int timeOut, Properties sslProps) throws Exception
	{
		this.accountName = accName;
		this.accountKey = accKey;
		this.useHTTPs = enableHttps;
		this.timeOutInSec = timeOut;
		// Must follow the field assignments above, since the URI is built from useHTTPs and
		// accountName.
		initializeTableBaseURI();
		credential = new TableServiceSharedKeyCredential(accountName, accountKey);
		// Each SSL setting is read under a fixed key; a key absent from sslProps reaches SSLUtil
		// as null.
		String keyStoreFile = sslProps.getProperty("KeyStoreFile");
		String keyStorePassword =  sslProps.getProperty("KeyStorePassword");
		String trustStoreFile = sslProps.getProperty("TrustStoreFile");
		String trustStorePassword = sslProps.getProperty("TrustStorePassword");
		String aliasName = sslProps.getProperty("AliasName");
		SSLSocketFactory factory =  SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, trustStoreFile, trustStorePassword, aliasName);
		// The factory goes to a static method of HttpRequestor and is not kept in any field of
		// this client.
		HttpRequestor.initializeRequestor(factory);
	}

	private void initializeTableBaseURI()
	{
		StringBuilder builder = new StringBuilder();
		if(useHTTPs)
			builder.append("https://");
		else
			builder.append("http://");
		
		builder.append(accountName);
		builder.append(".");
		builder.append(tableHostName);
		tableBaseURI = URI.create(builder.toString());
	}
	
	public List<TableServiceEntityRow> queryEntity(String tableName, String queryStr,Header[] headers, String[] selectedEntity) throws ClientProtocolException, IOException, AMAzureStorageXMLParserException
	{
		List<TableServiceEntityRow> toRet = null;
		// Spaces in the table name become %20 so that URI.create accepts the result; queryStr is
		// appended as given, including any leading "?".
		String reqURL = tableBaseURI.toString() + "/" + tableName.replaceAll(" ", "%20") + queryStr;
		URI uri = URI.create(reqURL);
		String methodName = "GET";
		credential.setTableName(tableName);
		HttpWebResponse response = null;
		try
		{
			EUMLog.log("DEBUG", "REQUEST URI for TableName :"+tableName+" is :::"+uri.toString());
			response = HttpRequestor.sendHttpRequestAndGetResponse(uri, methodName, headers, credential, getTimeOut());
			// A failed status is only logged: toRet stays null and the method returns null rather
			// than throwing, unlike queryAllEntities.
			if(response.isSuccess())
			{
				InputStream stream = response.getInputStream();
				Document doc = XmlUtil.load(stream);
				toRet = getTableEntitiesFromResponse(doc, selectedEntity);
			}
			else
				EUMLog.log("DEBUG", "Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
		}
		catch (ClientProtocolException cpe) 
		{
			// Each exception is rethrown as is; the finally block below still closes the response.
			throw cpe;
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch(AMAzureStorageXMLParserException xpe)
		{
			throw xpe;
		}
		finally
		{	
			if(response != null)
				response.close();
		}
		// Sorting happens after the response is closed, in the order TimeStampSorter defines.
		if(toRet != null && !toRet.isEmpty())
		{
			//sort with the timestamp
			Collections.sort(toRet, new TimeStampSorter());
		}
		return toRet;
	}

	/**
	 * Maps every atom:entry element found anywhere in the document to a row keyed by its
	 * PartitionKey and RowKey, with Timestamp and EventTickCount copied from its
	 * content/properties child. Only the names in selectedEntity become columns; when
	 * selectedEntity is null, each row gets an empty column list.
	 */
	private List<TableServiceEntityRow> getTableEntitiesFromResponse(Document doc, String[] selectedEntity)
	{
		List<TableServiceEntityRow> rowList = new ArrayList<TableServiceEntityRow>();
		//select all the entry nodes
		XPath path = doc.createXPath("//atom:entry");
		// The atom prefix must be bound to the Atom namespace, or //atom:entry cannot resolve.
		Map<String,String> map = new HashMap<String,String>();
		map.put("atom", "http://www.w3.org/2005/Atom");
		path.setNamespaceURIs(map);
		List<Element> node = path.selectNodes(doc);
		
		// parsing the result
		Iterator<Element> itr = node.iterator();
		while(itr.hasNext())
		{
			Element entryNode = itr.next();
			Element contentNode = entryNode.element("content");
			Element entryPropertiesNode = contentNode.element("properties");
			String partitionKey = entryPropertiesNode.elementText("PartitionKey");
			String rowKey = entryPropertiesNode.elementText("RowKey");
			String timeStamp = entryPropertiesNode.elementText("Timestamp");
			String eventTickCountStr = entryPropertiesNode.elementText("EventTickCount");
			// A missing or non-numeric EventTickCount makes parseLong throw NumberFormatException,
			// which stops the whole parse and loses the rows read so far.
			long eventTickCount = Long.parseLong(eventTickCountStr);
			
			TableServiceEntityRow row = new TableServiceEntityRow(partitionKey, rowKey);
			row.setTimeStamp(timeStamp);
			row.setEventTickCount(eventTickCount);
			List<TableServiceEntityColumn> valList = new ArrayList<TableServiceEntityColumn>();
			if(selectedEntity != null)
			{	
				for(String entity : selectedEntity)
				{
					TableServiceEntityColumn col = new TableServiceEntityColumn();
					col.setName(entity);
					// Column values stay strings; a selected name with no matching element gets
					// null as its value.
					String val = entryPropertiesNode.elementText(entity);
					// Only CounterValue records a type, read from the attribute looked up as
					// "m:type"; no type is set here for other columns.
					if(entity.equals("CounterValue"))
					{
						String type = entryPropertiesNode.element(entity).attributeValue("m:type");
						col.setColumnType(type);
					}
					col.setValue(val);
					valList.add(col);
				}
			}
			row.setColumnValues(valList);
			rowList.add(row);
			
		}
		
		return rowList;
		
	}

	public int getTimeOut() {
		
		return this.timeOutInSec;
	}
	
	/**
	 * Unlike queryEntity, a failed status throws IOException, and the request repeats page by page
	 * while the response carries a continuation partition key.
	 */
	public List<TableServiceEntityRow> queryAllEntities(String tableName, String queryStr,Header[] headers,String[] selectedEntity) throws ClientProtocolException, IOException, AMAzureStorageXMLParserException
	{
		List<TableServiceEntityRow> toRet = null;
		String reqURL = tableBaseURI.toString() + "/" + tableName.replaceAll(" ", "%20") + queryStr;
		StringBuilder uriBuilder1 = new StringBuilder();
		// uriBuilder1 holds the base URL, table name and queryStr. The continuation keys
		// for later pages are written onto it.
		StringBuilder uriBuilder = new StringBuilder();
		uriBuilder.append(tableBaseURI.toString());
		uriBuilder.append("/");
		uriBuilder.append(tableName.replaceAll(" ", "%20"));
		uriBuilder.append(queryStr);
		uriBuilder1.append(uriBuilder.toString());
		URI uri = URI.create(uriBuilder.toString());
		EUMLog.log("DEBUG", "URI FOR NEXT PARTITION QUERY :"+uriBuilder1.toString());
		String methodName = "GET";
		credential.setTableName(tableName);
		HttpWebResponse response = null;
		// The separator is chosen once from the first-page URL: with no "?" the marker is
		// "?NextPartitionKey=", otherwise it is "&NextPartitionKey=".
		String nextPartitionQueryStr = uriBuilder1.indexOf("?") == -1 ? "?NextPartitionKey=" : "&NextPartitionKey=";
		String nextRowQueryStr = "&NextRowKey=";
		String nextPartitionKey = null;
		String nextRowKey = null;
		do
		{
			// Both keys are reset at the start of each pass, so a page without continuation
			// headers ends the loop.
			nextPartitionKey = null;
			nextRowKey = null;
			InputStream stream = null;
			try
			{
				response = HttpRequestor.sendHttpRequestAndGetResponse(uri, methodName, headers, credential, getTimeOut());
				if(response.isSuccess())
				{
					stream = response.getInputStream();
					Document doc = XmlUtil.load(stream);
					// The first page assigns the list and later pages append to it, so rows keep
					// page order until the final sort.
					if(toRet != null && !toRet.isEmpty())
					{
						toRet.addAll(getTableEntitiesFromResponse(doc, selectedEntity));
					}
					else
						toRet = getTableEntitiesFromResponse(doc, selectedEntity);
					//check for the continuation key in response header
					Header[] responseHeaders = response.getHeaders();
					for(Header header : responseHeaders)
					{
						if(header.getName().equals("x-ms-continuation-NextPartitionKey"))
								nextPartitionKey = header.getValue();
						else if(header.getName().equals("x-ms-continuation-NextRowKey"))
								nextRowKey = header.getValue();	
					}
					EUMLog.log("nextPartitionKey="+nextPartitionKey+"\nnextRowKey="+nextRowKey);
					//create the new URI
					if(nextPartitionKey != null)
					{
						// The replace cuts everything after the marker, including an older
						// NextRowKey. Example: base .../T() with keys P1 and R1 becomes
						// .../T()?NextPartitionKey=P1&NextRowKey=R1. The next keys P2 and R2 first
						// shorten it to .../T()?NextPartitionKey=P2, then &NextRowKey=R2 is
						// appended again.
						int nextPartitionKeyIndex =  uriBuilder1.indexOf(nextPartitionQueryStr);
						if(nextPartitionKeyIndex == -1)
							uriBuilder1.append(nextPartitionQueryStr);
							
						nextPartitionKeyIndex =  uriBuilder1.indexOf(nextPartitionQueryStr);
						if(nextPartitionKeyIndex != -1)
							uriBuilder1.replace(nextPartitionKeyIndex + nextPartitionQueryStr.length(), uriBuilder1.length(), nextPartitionKey);
					}
					if(nextRowKey != null)
					{
						int nextRowKeyIndex =  uriBuilder1.indexOf(nextRowQueryStr);
						if(nextRowKeyIndex == -1)
							uriBuilder1.append(nextRowQueryStr);
						
						nextRowKeyIndex =  uriBuilder1.indexOf(nextRowQueryStr);
						if(nextRowKeyIndex != -1)
							uriBuilder1.replace(nextRowKeyIndex + nextRowQueryStr.length(), uriBuilder1.length(), nextRowKey);
						
						EUMLog.log("DEBUG", "URI FOR NEXT PARTITION QUERY ::::"+uriBuilder1.toString());
						// The next request URI is rebuilt only in this branch, after both keys are
						// written.
						uri = URI.create(uriBuilder1.toString());
					}	
				}
				else
				{
					EUMLog.log("DEBUG", "Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
					// Any error status ends the whole scan, and the rows collected from earlier
					// pages are dropped with the exception.
					throw new IOException("Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
				}
			}
			catch (ClientProtocolException cpe) 
			{
				throw cpe;
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
			catch(AMAzureStorageXMLParserException xpe)
			{
				throw xpe;
			}
			finally
			{	
				// The page's stream and response are closed here, once per loop pass.
				if(stream != null)
					stream.close();
				if(response != null)
					response.close();
			}
		}while(nextPartitionKey != null);
		if(toRet != null && !toRet.isEmpty())
		{
			//sort with the timestamp
			Collections.sort(toRet, new TimeStampSorter());
		}
		int size = toRet.size();
		EUMLog.log("DEBUG", "ROW ENTRY SIZE IN QUERY ALL ENTITIES IS :"+size);
		return toRet;
	
	}
}
