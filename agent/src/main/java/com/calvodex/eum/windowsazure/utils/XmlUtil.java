package com.calvodex.eum.windowsazure.utils;

import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the XML documents of the Azure REST responses with dom4j.
 */
public class XmlUtil {

	public static Document load(InputStream stream) throws AMAzureStorageXMLParserException {
		try {
			return new SAXReader().read(stream);
		} catch (DocumentException e) {
			throw new AMAzureStorageXMLParserException("Unable to parse the XML response", e);
		}
	}

	public static Document parseXml(String xml) throws AMAzureStorageXMLParserException {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new AMAzureStorageXMLParserException("Unable to parse the XML text", e);
		}
	}

	/**
	 * Text of the first child element of that name, or null when there is none.
	 */
	public static String getSingleChildValue(Element parent, String childName) {
		return parent.elementText(childName);
	}
}
