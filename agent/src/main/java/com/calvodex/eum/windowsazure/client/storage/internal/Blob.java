/*
 * Holds the listing data of one blob, filled either from a dom4j Blob element or from a Properties
 * object. The constructor reads Name and Url and encodes spaces in the URL as %20 to build
 * blobURI. It then copies the optional Properties block into typed fields, turning Last-Modified
 * into a Timestamp and Content-Length into a Long. getProperties and setProperties convert the
 * fields to and from string key/value pairs, with setProperties reading the keys that
 * getProperties writes. The remaining getters and setters give plain field access.
 */
package com.calvodex.eum.windowsazure.client.storage.internal;

import com.calvodex.eum.windowsazure.utils.Utilities;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Properties;

import org.dom4j.Element;

public class Blob 
{
	
	/**
	 * These names are looked up as XML elements; getProperties reuses only NAME and URL as keys
	 * and spells the others differently, e.g. "ETag" instead of "Etag".
	 */
	public static final String URL = "Url";
	
	public static final String NAME = "Name";
	
	public static final String LASTMODIFIED = "Last-Modified";
	
	public static final String ETAG = "Etag";
	
	public static final String CONTENT_TYPE = "Content-Type";
	
	public static final String CONTENT_LANGUAGE = "Content-Language";
	
	public static final String CONTENT_ENCODING = "Content-Encoding";
	
	public static final String SIZE = "Content-Length";
	
	public static final String BLOB_TYPE = "BlobType";
	
	public static final String LEASE_STATUS = "LeaseStatus";
	
	public static final String CONTENT_MD5 = "Content-MD5";
	
	public static final String SNAPSHOT = "Snapshot";
	
	public static final String BLOB_PROPERTIES = "Properties";
	
	private String name;
	
	private String url;
	
	private URI blobURI;
	
	private String eTag;
	
	private String contentType;
	
	private String contentEncoding;
	
	private String contentLanguage;
	
	/**
	 * Boxed; it stays null when no Properties block was parsed.
	 */
	private Long contentLength;
	
	private Timestamp lastModified;
	
	private String blobType;
	
	private String leaseStatus;
	
	private String contentMD5;
	
	private String snapshot;
	
	public Blob(Element element)
	{
		 parseBlobAndInitialze(element);
	}
	
	private void parseBlobAndInitialze(Element blobNode)
	{
		// reads a <Blob> entry: Name, Url and the optional <Properties> block
		url = XmlUtil.getSingleChildValue(blobNode, URL).replaceAll(" ", "%20");
		// Spaces are encoded on the line above because URI.create throws IllegalArgumentException
		// on a raw space.
		blobURI = URI.create(url);
		name = XmlUtil.getSingleChildValue(blobNode, NAME);
		Element propNode = blobNode.element(Blob.BLOB_PROPERTIES);
		// Without a Properties child, every field below stays null, including lastModified and
		// contentLength.
		if(propNode != null)
		{
			String lastModifiedStr = XmlUtil.getSingleChildValue(propNode, Blob.LASTMODIFIED);
			lastModified = Utilities.getTimestampFromString(lastModifiedStr);
			eTag = XmlUtil.getSingleChildValue(propNode, Blob.ETAG);
			contentType = XmlUtil.getSingleChildValue(propNode, Blob.CONTENT_TYPE);
			contentEncoding = XmlUtil.getSingleChildValue(propNode, Blob.CONTENT_ENCODING);
			contentLanguage = XmlUtil.getSingleChildValue(propNode, Blob.CONTENT_LANGUAGE);
			// The Long is built from the element text, so non-numeric text throws
			// NumberFormatException.
			contentLength = new Long(XmlUtil.getSingleChildValue(propNode, Blob.SIZE));
			snapshot = XmlUtil.getSingleChildValue(propNode, Blob.SNAPSHOT);
			blobType = XmlUtil.getSingleChildValue(propNode, Blob.BLOB_TYPE);
			contentMD5 = XmlUtil.getSingleChildValue(propNode, Blob.CONTENT_MD5);
			leaseStatus = XmlUtil.getSingleChildValue(propNode, Blob.LEASE_STATUS);
		}
	}
	/**
	 * Unboxes contentLength, so it throws NullPointerException for a blob built from an element
	 * without a Properties block.
	 */
	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long length) {
		this.contentLength = length;
	}

	public void setLeaseStatus(String status)
	{
		this.leaseStatus = status;
	}
	
	public String getLeaseStatus()
	{
		return this.leaseStatus;
	}
	
	public void setContentMD5(String md5Str)
	{
		this.contentMD5 = md5Str;
	}
	
	public String getContentMD5()
	{
		return this.contentMD5;
	}
	public void setBlobType(String type)
	{
		this.blobType = type;
	}
	
	public String getBlobType()
	{
		return this.blobType;
	}
	public void  setSnapshot(String snap)
	{
		this.snapshot = snap;
	}
	
	public String getSnapshot()
	{
		return this.snapshot;
	}
	
	public void setContentLanguage(String lang)
	{
		this.contentLanguage = lang;
	}
	
	public String getContentLanguage()
	{
		return this.contentLanguage;
	}
	public void setContentEncoding(String encoding)
	{
		this.contentEncoding = encoding;
	}
	
	public String getContentEncoding()
	{
		return this.contentEncoding;
	}
	
	public void setContentType(String type)
	{
		this.contentType = type;
	}
	
	public String getContentType()
	{
		return this.contentType;
	}
	
	public void setETag(String tag)
	{
		this.eTag = tag;
	}
	
	public String getETag()
	{
		return this.eTag;
	}
	
	public String getBlobURL()
	{
		return this.url;
	}
	
	/**
	 * Unlike the constructor, url keeps its spaces here and only blobURI gets the %20 form: "a
	 * b.txt" is stored as is, while the URI reads a%20b.txt.
	 */
	public void setBlobURL(String url)
	{
		this.url = url;
		this.blobURI =  URI.create(url.replaceAll(" ", "%20"));
	}

	public URI getBlobURI()
	{
		return this.blobURI;
	}
	
	/**
	 * Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which setProperties parses
	 * back with Timestamp.valueOf.
	 */
	public String getLastModifiedString()
	{
		return lastModified.toString();
	}
	
	public void setLastModified(Timestamp modifiedTime)
	{
		this.lastModified = modifiedTime;
	}
	
	public String getBlobName()
	{
		return name;
	}
	
	public void setBlobName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Properties rejects null values, so every field must be set first; a blob parsed without a
	 * Properties block fails here.
	 */
	public Properties getProperties()
	{
		Properties toRet = new Properties();
		toRet.setProperty(NAME, name);
		toRet.setProperty(URL, url);
		toRet.setProperty("ETag", eTag);
		toRet.setProperty("ContentLength", contentLength.toString());
		toRet.setProperty("ContentType", contentType);
		toRet.setProperty("ContentLanguage", contentLanguage);
		toRet.setProperty("ContentEncoding", contentEncoding);
		toRet.setProperty("LastModified", lastModified.toString());
		toRet.setProperty("BlobType",blobType);
		toRet.setProperty("LeaseStatus",leaseStatus);
		toRet.setProperty("ContentMD5",contentMD5);
		toRet.setProperty("Snapshot",snapshot);
		return toRet;
	}
	
	/**
	 * Uses the key names that getProperties writes. ContentLength falls back to "0" when absent,
	 * while a missing LastModified makes Timestamp.valueOf throw IllegalArgumentException.
	 */
	public void setProperties(Properties prop)
	{
		 name = prop.getProperty(NAME);
		 url = prop.getProperty(URL);
		 eTag = prop.getProperty("ETag");
		 contentLength = Long.parseLong(prop.getProperty("ContentLength","0"));
		 contentType = prop.getProperty("ContentType");
		 contentLanguage = prop.getProperty("ContentLanguage");
		 contentEncoding = prop.getProperty("ContentEncoding");
		 lastModified = Timestamp.valueOf(prop.getProperty("LastModified"));
		 blobType = prop.getProperty("BlobType");
		 leaseStatus = prop.getProperty("LeaseStatus");
		 snapshot = prop.getProperty("Snapshot");
	}

}
