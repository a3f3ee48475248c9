/*
 * Pulls values out of HTTP response bodies by regular expression, JSONPath or XPath, and checks
 * XML responses against lists of XPath expressions. getExtractedResponseValue picks the extractor
 * from a one-letter type, and extractResponseParams runs it for each name/expression pair to fill
 * a map the caller supplies. The String-taking entry points parse the body and delegate to
 * overloads that take an already parsed DocumentContext or Document, so a caller can parse once
 * and query many times. Extraction failures are logged and turned into an empty string rather than
 * thrown. parseContentCheckValues separately splits a content-check string into search terms, with
 * double quotes grouping words.
 */
package com.calvodex.eum.util;

import com.adventnet.iam.security.SecurityUtil;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSONObject;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResponseValidationUtil {
	
	private static Logger logger = Logger.getLogger("DEBUG");

	/**
	 * Returns the text of one capture group from the first match of regex in htmlResponse. It
	 * returns an empty string when either argument is null, nothing matches, the group did not
	 * take part, the group index exceeds groupCount, or the pattern does not compile. The group
	 * defaults to 0, the whole match.
	 */
	public static String getRegexValidationResponse(String htmlResponse, String regex) {
	    if (htmlResponse == null || regex == null) {
	        return "";
	    }

	    StringBuilder result = new StringBuilder();
	    try {
	        int groupIndex = 0;

	        // Parse group index at the end like ":::1"
	        if (regex.length() > 2 && regex.contains(":::")) {
	            int indexOfDelimiter = -1;
	            int delimiterCount = 0;

	            // A suffix is considered only when the last character is a digit. Otherwise the
	            // whole string, colons included, is compiled as the pattern.
	            int checkLastChar = Util.parseInt(String.valueOf(regex.charAt(regex.length() - 1)), -1);
	            if (checkLastChar >= 0) {
	                // Scanning right to left, digits are passed over until the first colon, and
	                // after that only colons may follow. For "id=(\d+):::12" the scan passes '1'
	                // and then three colons, so the group is 12 and the pattern is "id=(\d+)".
	                // Because the loop stops above index 2, a delimiter starting at index 0 to 2
	                // is never found, so ":::1" alone is compiled unchanged with group 0.
	                for (int i = regex.length() - 2; i > 2; i--) {
	                    if (regex.charAt(i) == ':') {
	                        delimiterCount++;
	                        if (delimiterCount == 3) {
	                            indexOfDelimiter = i;
	                            break;
	                        }
	                    } else if (delimiterCount > 0 || (regex.charAt(i) < '0' || regex.charAt(i) > '9')) {
	                        break;
	                    }
	                }
	                if (indexOfDelimiter > 0) {
	                    groupIndex = Util.parseInt(regex.substring(indexOfDelimiter + 3), groupIndex);
	                    regex = regex.substring(0, indexOfDelimiter);
	                }
	            }
	        }

	        // Compile and match the regex
	        Pattern pattern = Pattern.compile(regex);
	        Matcher matcher = pattern.matcher(htmlResponse);

	        // Only the first match is examined, and later matches are ignored.
	        if (matcher.find()) {
	            if (groupIndex > matcher.groupCount()) {
	                logger.log(Level.WARNING, "Invalid group index. groupCount=" + matcher.groupCount());
	            } else {
	                String groupValue = matcher.group(groupIndex);
	                if (groupValue != null) {
	                    result.append(groupValue);
	                }
	            }
	        }

	    } catch (Exception e) {
	    	logger.log(Level.INFO, "Exception occured while matching regular expression for Response = " + Util.maskData(htmlResponse) + "and Regex = " + regex);
	    }

	    return result.toString();
	}


	/**
	 * Parses the body as JSON and delegates to the DocumentContext overload. A parse failure is
	 * logged with the masked body and yields an empty string.
	 */
	public static String getJSONPathValidationResponse(String htmlResponse, String jsonpath) {
		try {
		    DocumentContext docContext = JsonPath.parse(htmlResponse);
		    return getJSONPathValidationResponse(docContext, jsonpath);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception occured while getting JSONPathValidationResponseVariable for Response = "+ Util.maskData(htmlResponse) + "and JsonPath = "+jsonpath);
		}
		return "";
	}
	
	/**
	 * Reads the part before the first ":::" as a JSONPath, and each further ":::" part must be a
	 * non-negative integer that indexes into the current list in turn. For
	 * "$.items[*].tags:::1:::0" the path yields a list of tag lists, index 1 picks the second and
	 * index 0 its first tag. If the path result is not a list, or is an empty list, the index
	 * parts are ignored and the whole result is returned. A non-numeric or out-of-range index, an
	 * unreadable path, or indexing into a nested value that is not a list all end in the catch
	 * with an empty string.
	 */
	private static String getJSONPathValidationResponseInternal(DocumentContext docContext, String jsonpath) {
	    String[] jsonpathArr = jsonpath.split(":::");

	    try {
	        Object json = docContext.read(jsonpathArr[0]);
	        
	        // Handle nested list indices
	        if (jsonpathArr.length > 1 && json instanceof List) {
	            List<?> jsonList = (List<?>) json;
	            if (jsonList.size() > 0) {
	                for (int i = 1; i < jsonpathArr.length; i++) {
	                	String indexStr = jsonpathArr[i];
	                    if (indexStr.matches("\\d+")) { 
	                        json = ((List<?>) json).get(Util.parseInt(indexStr, 0));
	                   } else {
	                       throw new NumberFormatException("Invalid index: " + indexStr);
	                   }
	                }
	            }
	        }

	        // Convert result to string
	        if (json == null) {
	            return "";
	        } else if (json instanceof HashMap) {
	            return JSONObject.fromObject(json).toString();
	        } else {
	            return json.toString();
	        }

	    } catch (Exception e) {
	    	logger.log(Level.INFO, "Exception occured while getting JSONPathValidationResponseVariable for JsonPath = " + jsonpath);
	        return "";
	    }
	}
	/**
	 * A null jsonpath throws NullPointerException, because the internal method splits it before
	 * entering its try block. Other failures give an empty string.
	 */
	public static String getJSONPathValidationResponse(DocumentContext docContext, String jsonpath) {
		 return getJSONPathValidationResponseInternal(docContext,jsonpath);
    } 
   
    /**
     * Serialises one DOM node to markup without an XML declaration, so several results can be
     * concatenated as a fragment.
     */
    private static String transformNode(Node node) throws TransformerException {
        final StringWriter buffer = new StringWriter();
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
        transformer.transform(new DOMSource(node), new StreamResult(buffer));
        return buffer.toString();
    }
    
	/**
	 * Parses with the DocumentBuilder from SecurityUtil. The string is encoded with the platform
	 * default charset before parsing, and malformed XML throws to the caller.
	 */
	private static Document getXMLDocumentInternal(String htmlResponse) throws Exception {
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        try (ByteArrayInputStream stream = new ByteArrayInputStream(htmlResponse.getBytes())) {
            return builder.parse(stream);
        }
	}

	/**
	 * Lets callers parse once and reuse the Document with the Document overload of
	 * getXPathValidationResponse. Unlike the extractors, it propagates parse errors.
	 */
	public static Document getXMLDocument(String htmlResponse) throws Exception {
        return getXMLDocumentInternal(htmlResponse);
	}
	
	public static String getXPathValidationResponse(String htmlResponse, String xpath) {
		try {
			Document doc = getXMLDocumentInternal(htmlResponse);
		    return getXPathValidationResponse(doc, xpath);
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception occured while getting XPathValidationResponseVariable for Response = "+ Util.maskData(htmlResponse) + " and Xpath = "+xpath);		
			return "";
		}
	}
	
	/**
	 * Evaluates the expression as a node set and concatenates every matched node's markup with no
	 * separator, so //item over two item elements returns both elements back to back. An
	 * expression whose value cannot be returned as a node set, such as count(//item), throws on
	 * evaluation and yields an empty string. If serialising a later node fails, the nodes already
	 * appended are still returned.
	 */
	private static String getXPathValidationResponseInternal(Document xmlDocument, String xpath) {
		  StringBuilder result = new StringBuilder();
	        try
	        {
        	   	XPath xPath = XPathFactory.newInstance().newXPath();
        	   	XPathExpression expr = xPath.compile(xpath);
        	   	NodeList nodeList = (NodeList) expr.evaluate(xmlDocument, XPathConstants.NODESET);
        	   	for (int i = 0; i < nodeList.getLength(); i++) {
        	   		String node = transformNode(nodeList.item(i));
        	   		result.append(node);
               	}
	        }catch(Exception e) {
	        	logger.log(Level.INFO, "Exception occured while getting XPathValidationResponseVariable for Xpath = "+xpath);
			}
	        return result.toString();
	}

	public static String getXPathValidationResponse(Document xmlDocument, String xpath) {
	    return getXPathValidationResponseInternal(xmlDocument,xpath);
	} 
	
	/**
	 * Uses XPath for "X" and JSONPath for "J". Any other type, null included, uses a regex, with
	 * value as the expression. The null check keeps the result non-null whatever the extractor
	 * returns.
	 */
	public static String getExtractedResponseValue(String responseBody, String type, String value)
	{
		String extracted;
		if ("X".equals(type))
			extracted=ResponseValidationUtil.getXPathValidationResponse(responseBody, value);
	  	else if ("J".equals(type))
	  		extracted=ResponseValidationUtil.getJSONPathValidationResponse(responseBody, value);
	  	else
	  		extracted=ResponseValidationUtil.getRegexValidationResponse(responseBody, value);
	  	if (extracted == null)
	  		extracted = "";
	        return extracted;
	}

	/**
	 * Splits names and expressions on headersDelimiter, which String.split treats as a regular
	 * expression, and pairs them by position up to the shorter list. Pairs whose trimmed name or
	 * expression is empty are skipped. An unmatched expression stores an empty string, and a
	 * repeated name keeps its last value. With names "id,token", expressions "$.id,$.t", delimiter
	 * "," and type "J", the map gets id and token. Null or blank inputs return without touching
	 * the map.
	 */
	public static void extractResponseParams(String responseBody, String variablenames,String variablevalues,String variabletype,String headersDelimiter, Map<String,String> responseParams )
	{
		if (variablenames == null || variablevalues == null || headersDelimiter == null || variablenames.trim().isEmpty() || variablevalues.trim().isEmpty()) {
	        return;  
	    }
	    String varnamesarray[]=variablenames.split(headersDelimiter);
		String varvaluesarray[]=variablevalues.split(headersDelimiter);
		for (int iter=0; iter<varnamesarray.length && iter<varvaluesarray.length ; iter++)
        	{
        	   
        		String variablename=varnamesarray[iter]!=null?varnamesarray[iter].trim():"";
        		String value=varvaluesarray[iter]!=null?varvaluesarray[iter].trim():"";
        		if (!variablename.isEmpty() && !value.isEmpty()) {
        			String extracted=getExtractedResponseValue(responseBody, variabletype, value);
        			if (extracted == null)
        			    extracted = "";
        			responseParams.put(variablename, extracted);
        		}
        	}
		return;
	}

    /**
     * Parses the trimmed response and evaluates each XPath in boolean context, where an empty node
     * set, empty string or zero counts as false. It returns an empty string when all pass, and
     * otherwise the failed or invalid expressions joined by ", " with one leading space. Malformed
     * XML returns " Invalid XML Response", and any other exception, such as a null response,
     * returns "XML Validation failed". Details are appended to log as the checks run.
     */
    public static String doXMLCheck(String xmlResponse, JSONArray xPaths, StringBuilder log) {
    	String xmlFailedStr = "";
    	try {
    			String resp=xmlResponse.trim();
    			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
    			ByteArrayInputStream stream = new ByteArrayInputStream(resp.getBytes());
    			Document xmlDocument= builder.parse(stream);
    			 //xpath availability
    			int flag=0;
    			XPath xPath = XPathFactory.newInstance().newXPath();
    			StringBuilder stringBuilder = new StringBuilder();
    			for (int j = 0; j < xPaths.length(); j++){
    				String xpath = xPaths.getString(j);
    				try {
    					XPathExpression expr = xPath.compile(xpath);
    					Boolean value = (Boolean)expr.evaluate(xmlDocument, XPathConstants.BOOLEAN);
    					flag = value ? 1 :0 ;
    					if(flag == 0) {
    							stringBuilder.append(", ").append(xpath);
    							log.append(" Value not present ");
    					}
    				}catch(XPathExpressionException e) {
    					stringBuilder.append(", ").append(xpath);
    					log.append(" Invalid XPATH "+xpath+" Exception "+e);
    				}
    			}
    			if (stringBuilder.length() != 0) {
    				// Each failure was prefixed with ", ", and substring(1) drops only the first
    				// comma. Two failures //a and //b give " //a, //b".
    				xmlFailedStr = stringBuilder.substring(1);
    			}
            	}catch(SAXException eSax) {
            		xmlFailedStr = " Invalid XML Response";
            		log.append(" Invalid XML Response. "+eSax);
            	}
    			catch(Exception e) {
    					if(xmlFailedStr.isEmpty()) {
    						if(xmlFailedStr.length()==0) {
    							xmlFailedStr = "XML Validation failed";
    						}else {
    							xmlFailedStr = xmlFailedStr.substring(1);
    						}
    					}
    					log.append(" XML Validation failed. "+e);
            	}
    	return xmlFailedStr;
           }
    
	/**
	 * The flag toggles at every unescaped double quote. While it is true, a space or a quote ends
	 * the current term, and while it is false, spaces stay inside the term. A backslash before a
	 * quote adds a literal quote. Called with true, the input foo "a b" c gives [foo, a b, c]: the
	 * quote after foo turns the flag off so a b stays whole, and the next quote turns it back on.
	 * A null string throws NullPointerException.
	 */
	public static ArrayList<String> parseContentCheckValues(String availbilitycontent,boolean opendoublequotes) {
		char[] arr = availbilitycontent.toCharArray();
		char tempchar;
		char c;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			c = arr[k];
			if (c == '\\' && k + 1 < arr.length && arr[k + 1] == '\"') {
				tempchar = arr[k + 1];
				temp = temp + String.valueOf(tempchar);
				k++;
				continue;
			} else if (c != '\"' && c != ' ')
				temp = temp + String.valueOf(c);

			if (c == '"') {
				if (opendoublequotes) {
					opendoublequotes = Boolean.FALSE;
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				} else {
					opendoublequotes = Boolean.TRUE;
				}
			} else if (c == ' ') {
				if (opendoublequotes && !temp.trim().equals("")) {
					list.add(temp.trim());
					temp = "";
				}
				// The space is appended after any flush, so it is kept inside a term built while
				// the flag is false. A space left at the start of a new term is removed by trim
				// when the term is added.
				temp = temp + String.valueOf(c);
			}
		}
		// Whatever remains is kept as a last term, even if its quote was never closed.
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}
}
