/*
 * Converts JSON into other forms: EUMData turns an object of named tables into an XML DOM,
 * ScriptData turns the same shape into delimited text with start and end markers, and the static
 * getObject methods turn JSON text into nested Hashtable and ArrayList values. The table input
 * maps each table name to an array of arrays of row objects. Both converters take column names
 * from rows of the first inner array via getHeaderKeys, whose alphabetical sort keeps header and
 * value columns in the same order.
 */
package com.calvodex.eum.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JSONUtil {
	
	/**
	 * Sorting fixes column order whatever order JSONObject yields keys in: keys url and count give
	 * [count, url].
	 */
	private ArrayList<String> getHeaderKeys(JSONObject columnData) {
		ArrayList<String> toReturn = new ArrayList<String>();

		Iterator<String> keys = columnData.keys();
		while(keys.hasNext()) {
			toReturn.add(keys.next());
		}
		Collections.sort(toReturn);
			
		return toReturn;
	}

	/**
	 * Each instance owns one Document; every builder method creates its nodes from it, and getData
	 * appends the single DC root to it.
	 */
	class EUMData {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
		Document doc = docBuilder.newDocument();
		
		EUMData() throws ParserConfigurationException {
		}
		
		/**
		 * Output nests DC, then TABULAR with a tableName attribute, then Row elements: the first
		 * Row holds column names and each later Row holds one object's values as Value elements in
		 * header order.
		 */
		private Document getData(JSONObject dataObject) throws DOMException, JSONException, TransformerException {

			Element rootElement = doc.createElement("DC");

			Iterator<String> keys = dataObject.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				Element tblElement = doc.createElement("TABULAR");
				tblElement.setAttribute("tableName", key);

				JSONArray indDataObject = dataObject.getJSONArray(key);

				ArrayList<String> header = null;
				for(int i=0; i<indDataObject.length(); i++)
				{
					JSONArray columnDataObject = indDataObject.getJSONArray(i);
					for(int j =0 ; j < columnDataObject.length(); j++) {
						JSONObject columnData = columnDataObject.getJSONObject(j);
						// The header is recomputed for each row of the first inner array but
						// emitted only at i=0, j=0; rows in later arrays reuse the header left by
						// the last row of the first array.
						if(i==0) {
							header = getHeaderKeys(columnData);
							if(j == 0) tblElement.appendChild(getHeader(header));
						}
						tblElement.appendChild(getDataTable(header,  columnData));
					}
				}
				rootElement.appendChild(tblElement);
			}
			
			doc.appendChild(rootElement);
			return doc;
		}

		/**
		 * The default Transformer serializes the DOM with no output properties set.
		 */
		private String covertXMLDocumentToString(Document doc) throws TransformerException {
			StringWriter stringWriter = new StringWriter();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(stringWriter);
			transformer.transform(source, result);
			return stringWriter.toString();
		}

		private Node getDataTable(ArrayList<String> headers, JSONObject columnData) throws DOMException, JSONException {

			Element dataNode = doc.createElement("Row");
			for(String header : headers) {
				Element ele = doc.createElement("Value");
				// getString throws JSONException when a header key is absent from this row, which
				// aborts getData.
				ele.appendChild(doc.createTextNode(columnData.getString(header)));
				dataNode.appendChild(ele);
			}

			return dataNode;
		}

		private Node getHeader(ArrayList<String> headers) throws JSONException {

			Element headerElement = doc.createElement("Row");
			
			for(String header : headers) {
				Element ele = doc.createElement("Value");
				ele.appendChild(doc.createTextNode(header));
				headerElement.appendChild(ele);
			}
			return headerElement;
		}

	}
	
	/**
	 * delimiter defaults to a tab and follows each header name and each value.
	 */
	class ScriptData {
		String delimiter = "\t";
		
		public ScriptData() {}
		
		private void setDelimiter(String delimiter) {
			this.delimiter = delimiter;
		}
		
		/**
		 * Each table becomes a start marker line such as "<--table t starts-->", a header line,
		 * one line per row, and an end marker line.
		 */
		private String getData(JSONObject dataObject) throws JSONException {
			StringBuffer toReturn = new StringBuffer();
			Iterator<String> keys = dataObject.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				toReturn.append(getStartofTable(key)).append("\n");

				JSONArray indDataObject = dataObject.getJSONArray(key);

				ArrayList<String> header = null;
				for(int i=0; i<indDataObject.length(); i++)
				{
					JSONArray columnDataObject = indDataObject.getJSONArray(i);
					for(int j =0 ; j < columnDataObject.length(); j++) {
						JSONObject columnData = columnDataObject.getJSONObject(j);
						if(i == 0) {
							header = getHeaderKeys(columnData);
							// getHeader ends its own line with "\n", so it is appended without the
							// extra newline that rows get.
							if(j == 0) toReturn.append(getHeader(header));
						}
						toReturn.append(getDataTable(header, columnData)).append("\n");
					}
				}
				toReturn.append(getEndofTable(key)).append("\n");
			}
			return toReturn.toString();
		}

		private Object getDataTable(ArrayList<String> headers, JSONObject indDataObject) throws JSONException {
			StringBuffer toReturn = new StringBuffer();
			for(String header : headers)
			{
				String value = indDataObject.getString(header);
				// Empty values become "No Data"; with headers [a, b] and values "1" and "", the
				// line is "1\tNo Data\t", a delimiter following every value including the last.
				if(value == null || value.equals("")) {
					value = "No Data";
				}
				toReturn.append(value)
				.append(delimiter);
			}
			return toReturn.toString();
		}

		private String getHeader(ArrayList<String> headers) throws JSONException {

			StringBuffer toReturn = new StringBuffer();
			for(String header : headers)
			{
				toReturn.append(header)
				.append(delimiter);
			}
			return toReturn.append("\n").toString();
		}

		private String getEndofTable(String key) {
			StringBuffer toReturn = new StringBuffer();
			toReturn.append("<--table ").append(key).append(" ends-->");
			return toReturn.toString();
		}

		private String getStartofTable(String key) {
			StringBuffer toReturn = new StringBuffer();
			toReturn.append("<--table ").append(key).append(" starts-->");
			return toReturn.toString();
		}
	}
	
	   /**
	    * Only the first character chooses the parse: "{" gives a Hashtable, "[" an ArrayList,
	    * anything else is returned unchanged; a parse error or a null argument yields null. For
	    * example {"a":[1,{"b":2}]} becomes a Hashtable mapping a to [1, {b=2}].
	    */
	   public static Object getObject(String jstr){
	        try{
	        	if (jstr.startsWith("{")) return getObject(new JSONObject(jstr));
	        	if (jstr.startsWith("[")) return getObject(new JSONArray(jstr));
	        	return jstr;
	        }catch(Exception exp){
	        }
	        return null;
	    }

	    /**
	     * Recurses, so nested objects and arrays become Hashtable and ArrayList at every depth,
	     * while scalars are stored as org.json returns them.
	     */
	    private static Hashtable getObject(JSONObject jo) throws Exception{
	        Hashtable ht = new Hashtable();
	        Iterator it = jo.keys();
	        while(it.hasNext()){
	            String key = (String)it.next();
	            Object value = jo.get(key);
	            if (value instanceof JSONObject) ht.put(key, getObject((JSONObject)value));
	            else if (value instanceof JSONArray) ht.put(key, getObject((JSONArray)value));
	            else ht.put(key, value);
	        }
	        return ht;
	    }
	    private static ArrayList getObject(JSONArray ja) throws Exception{
	        ArrayList al = new ArrayList();
	        for (int i = 0; i < ja.length(); i++){
	            Object value = ja.get(i);
	            if (value instanceof JSONObject) al.add(getObject((JSONObject)value));
	            else if (value instanceof JSONArray) al.add(getObject((JSONArray)value));
	            else al.add(value);
	        }
	        return al;
	    }
}
