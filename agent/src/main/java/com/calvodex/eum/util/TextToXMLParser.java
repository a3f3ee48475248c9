/*
 * Converts line-based text in the SourceData property into an XML document with root element DC
 * and returns it, serialized, in the same Properties object. convertData reads line by line:
 * name=value lines become root attributes, while <--table NAME starts--> or <--childresource NAME
 * starts--> markers switch to table mode. In table mode parseHeader reads the next line as
 * '|'-separated column names and parseRowInTable turns each later line into a NAME element until
 * an ends marker. The document lives in the doc field, reset at each call, so one instance handles
 * one conversion at a time.
 */
package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextToXMLParser implements DataFormatConvertor {
	private Document doc = null;
	
	@Override
	public Properties convertData(Properties p) {
		
		try {
			// Cleared first so that a failure before getNewDocument does not leave the previous
			// call's document to be serialized.
			doc = null;
			String sourceFormat = p.getProperty("SourceFormat");
			String targetFormat = p.getProperty("TargetFormat");
			String sourceData   = p.getProperty("SourceData");
			
			// NEED TO CHECK FOR INFINITE/LOOP OR Handling Unmatched brackets
			
			//Read each line and setAttribute

			String line = null;
			Element elt = null;
			String var   =null;
			String value =null;
			int indexOfEqualSign = -1;
			boolean insideTable = false;
			boolean childResource = false;
			ArrayList columnNamesList = null;
			StringReader sr = new StringReader(sourceData);
			BufferedReader br = new BufferedReader(sr);	
			doc = getNewDocument();

			elt  = doc.createElement("DC");
			String tableNodeName = null;
			doc.appendChild(elt);
			
			while( (line= br.readLine()) != null) {

				// Markers match only on exact leading and trailing text, so spaces after starts-->
				// or ends--> make the line fall through to the row or name=value handling.
				if(line.startsWith("<--table") && line.endsWith("starts-->")) {
					tableNodeName = getXMLNodeNameFromTextString("table", line);
					insideTable = true;
					// The header line is consumed here, so the first row the loop reads is the
					// line after it.
					columnNamesList = parseHeader(br);
					continue;
				} 
				// The block name in an ends marker is not compared, so any table ends marker
				// closes the open block.
				if(line.startsWith("<--table") && line.endsWith("ends-->")) {
					// Unset the flag
					insideTable = false;
					continue;
				}				
				if(line.startsWith("<--childresource") && line.endsWith("starts-->")) {
					tableNodeName = getXMLNodeNameFromTextString("childresource", line);
					insideTable = true;
					childResource = true;
					columnNamesList = parseHeader(br);
					continue;
				} 
				if(line.startsWith("<--childresource") && line.endsWith("ends-->")) {
					// Unset the flag
					insideTable = false;
					childResource = false;
					continue;
				}
				// Rows are appended directly to the root rather than under a table element, and
				// lines containing '=' inside a block are still treated as rows.
				if(insideTable) {
					Element row  = doc.createElement(tableNodeName);
					parseRowInTable(row, columnNamesList, line, childResource);
					elt.appendChild(row);
					continue;
				}
				//Asuming that if both the flags are not set then contents flow.
				indexOfEqualSign = line.indexOf("=");

				if(indexOfEqualSign == -1)
						continue;
				
				// Parentheses are stripped from the name and the value keeps everything after the
				// first '=', so Count(total)=5=6 becomes attribute Counttotal with value 5=6.
				var = line.substring(0,indexOfEqualSign);
				var = var.replaceAll("\\(","");
				var = var.replaceAll("\\)","");
				value = line.substring(indexOfEqualSign+1);
				
				elt.setAttribute(var, value);
			}	
			
			// A root ct attribute is copied onto each direct child element not marked
			// childResource, so table rows carry the collection time and child-resource rows keep
			// their own.
			if(doc.getDocumentElement().hasAttribute("ct")) {
				String collectionTime = doc.getDocumentElement().getAttribute("ct");
				NodeList nonChildList = doc.getDocumentElement().getChildNodes();
				int length  = nonChildList.getLength();
				for(int i=0;i<length;i++) {
					if(nonChildList.item(i).getNodeType()==Node.ELEMENT_NODE) {
						Element ele = (Element)nonChildList.item(i);
						if(!ele.hasAttribute("childResource")) {
							ele.setAttribute("ct",collectionTime);
						}
					}
				}
				
			}		
			p.setProperty("OperationStatus", "SUCCESS");
		} catch(Exception e) {
			e.printStackTrace();
			// Any exception, including absent SourceData, marks FAILED; xmlResponse is still set
			// below from whatever document was built.
			p.setProperty("OperationStatus", "FAILED");
		}
		
		p.put("xmlResponse", getXMLResponseAsString(doc));
		printResultXML(doc);
		return p;
	}

	//Assumes that the document is a valid document prepared from the SOURCE text data.
	private String getXMLResponseAsString(Document doc) {
			// Serializes with an indent of four spaces; on error it returns whatever had been
			// written, possibly an empty string.
			StringWriter sw = new StringWriter();
			try {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
		        Transformer transformer = transformerFactory.newTransformer();
		        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
		        transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
		        DOMSource source = new DOMSource(doc);
		        StreamResult result = new StreamResult(sw);
		        transformer.transform(source, result);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return sw.toString();
		
	}
	private void printResultXML(Document doc) {
		try {
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
	        transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
	        DOMSource source = new DOMSource(doc);
	        StringWriter sw = new StringWriter();
	        StreamResult result = new StreamResult(sw);
	        transformer.transform(source, result);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns null if no DocumentBuilder can be created, which makes convertData fail at its first
	 * createElement.
	 */
	public Document getNewDocument() {
		 Document doc = null ;
		try {
			 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			 DocumentBuilder db = dbf.newDocumentBuilder();
			 doc = db.newDocument();
			 return doc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getXMLNodeNameFromTextString(String tableOrChild, String startLine) {
		// Skips the marker prefix, three characters for <-- plus the keyword. For <--table
		// Disk/Usage starts--> that is index 8 up to starts-->, giving " Disk/Usage ", which
		// trimming, turning / into a space and removing whitespace reduce to DiskUsage.
		String nodeName = startLine.substring(tableOrChild.length()+3,startLine.lastIndexOf("starts-->"));
		nodeName = nodeName.trim();
		nodeName = nodeName.replace('/',' ');
		nodeName = nodeName.replaceAll("\\s", "");
		
		return nodeName;
	}

	public ArrayList parseHeader(BufferedReader br) {
		ArrayList list = new ArrayList();
		try {
		// If no header line follows, readLine returns null, the exception is printed and an empty
		// list is returned, so later rows get no attributes.
		String headerLine = br.readLine();
		
		// split drops trailing empty strings, so Name|Size| gives two headers, while a leading |
		// yields an empty first header that parseRowInTable skips, keeping column indexes aligned
		// with the row cells.
		String[] headers = headerLine.split("\\|");
		//Removing all '/'s, '-'s, '@'s, backslashes and whitespace from the header names.
		
		for(int i=0, length = headers.length; i< length;i++) {
			headers[i] = headers[i].replace('/', ' ');
			headers[i] = headers[i].replaceAll("\\s", "");
			headers[i] = headers[i].replaceAll("@", "");
			headers[i] = headers[i].replaceAll("-", "");
			headers[i] = headers[i].replaceAll("/", "");
			headers[i] = headers[i].replaceAll("\\\\", "");
		}
		Collections.addAll(list, headers);
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

	public void parseRowInTable(Element rowElt, ArrayList colList, String row, boolean childResource) {
		try {
		// split keeps trailing empty cells. A row with fewer cells than headers throws partway
		// through and keeps the attributes already set.
		String[] colValues = row.split("\\|", -1);
		int length = colList.size();

		for(int i=0;i<length;i++) {
			// Empty header names are skipped, and the childResource marker is set only once at
			// least one named column has been written.
			if(!(colList.get(i).toString().length() == 0)) {
				rowElt.setAttribute(colList.get(i).toString(), colValues[i].trim());
				if(childResource) {
					rowElt.setAttribute("childResource", "true");
				}
			}
		}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] main) {
		TextToXMLParser ttxp = new TextToXMLParser();
		try {

			// Reads the whole file in one call into a buffer sized by its length in bytes and
			// passes the text as SourceData.
			File f = new File("f:\\esx.txt");
			FileReader fr = new FileReader(f);

			int fileLength =  Long.valueOf(f.length()).intValue();
			BufferedReader br = new BufferedReader(fr,fileLength);
			
			char [] fileCharContent = new char[fileLength];
			br.read(fileCharContent,0,fileLength);
			String fileContent= new String(fileCharContent);
			
			Properties p = new Properties();
			p.setProperty("SourceFormat","text");
			p.setProperty("TargetFormat","XML");
			p.setProperty("SourceData",fileContent);
			
			p = ttxp.convertData(p);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
}
