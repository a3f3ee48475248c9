package com.calvodex.eum.util;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to convert Properties to XML
 */
public class PropertiesToXMLParser {
    
    /**
     * Converts Properties to XML Document
     * @param props - Properties to convert
     * @param parentName - Name of the parent/root node
     * @return XML Document
     */
    public static Document convertPropertiesToDocument(Properties props, String parentName, 
    		Hashtable config, String availability) throws ParserConfigurationException {
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        // Create root element with the parent node name
        Element rootElement = doc.createElement(parentName);
        doc.appendChild(rootElement);

        
        // config must hold ct, mid, mt and locid; a missing key gives null, and toString then
        // throws NullPointerException.
        String ct = config.get("ct").toString();

        //Parent Config
        rootElement.setAttribute("ct", ct);
        rootElement.setAttribute("mid", config.get("mid").toString());
        rootElement.setAttribute("mt", config.get("mt").toString());
        rootElement.setAttribute("locid", config.get("locid").toString());
        rootElement.setAttribute("availability", availability);
        
        // Process all properties
        appendPropertiesToElement(props, rootElement, doc, ct);
        
        return doc;
    }
    
    /**
     * Append properties to an XML element
     */
    private static void appendPropertiesToElement(Properties props, Element parent, Document doc, String ct) {
    	
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = props.get(key);
            
            // Check if this is a simple property (no nested Properties or List values)
            if (isSimpleProperty(value)) {
                // For simple properties, add all their string values as attributes
                addSimplePropertiesAsAttributes((Properties) value, parent, key);
            } else {
                // For complex properties (with nested structures), process them
                processNestedProperty(key, value, parent, doc, ct);
            }
        }
    }
    
    /**
     * Check if a Properties object contains no nested Properties or List values (simple property)
     */
    private static boolean isSimpleProperty(Object value) {
        // Strings and Lists are never simple. An empty Properties counts as simple and adds
        // nothing.
        if (!(value instanceof Properties)) {
            return false;
        }
        
        Properties props = (Properties) value;
        Enumeration<?> e = props.propertyNames();
        
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object val = props.get(key);
            
            // If any value is a Properties or List, it's not simple
            if (val instanceof Properties || val instanceof List) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Add simple properties as XML attributes
     */
    private static void addSimplePropertiesAsAttributes(Properties props, Element parent, String modulePrefix) {
       // Only String values are added as XML attributes
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = props.get(key);
            
            // Non-String values are skipped, never converted.
            if (value instanceof String) {
                parent.setAttribute(key, value.toString());
            }
        }
    }

    
    /**
     * Process nested/complex properties structures
     */
    @SuppressWarnings("unchecked")
	private static void processNestedProperty(String key, Object value, Element parent, 
            Document doc, String ct) {
        
        // A plain String value becomes an attribute on the parent.
        if (value instanceof String) {
            parent.setAttribute(key, value.toString());
        } else if (value instanceof Properties || value instanceof List) {
            
            if (value instanceof Properties) {
                Properties props = (Properties) value;
                Enumeration<?> e = props.propertyNames();
                while (e.hasMoreElements()) {
                	String subKey = (String) e.nextElement();
                	Object subValue = props.get(subKey);
                    // Each nested Properties becomes its own element, named after the outer key
                    // and tagged with Name=subKey. For example, key "Module" holding {"login":
                    // {...}} gives <Module Name="login" .../>.
                    if (subValue instanceof Properties) {
                        Element moduleElement = doc.createElement(sanitizeElementName(key));
                        moduleElement.setAttribute("Name", subKey);
                        parent.appendChild(moduleElement);
                        
                        appendPropertiesAsAttributes((Properties) subValue, moduleElement);
                        
                        // cid and ct are set after the copied attributes, so they override any cid
                        // or ct carried in subValue.
                        moduleElement.setAttribute("cid", "");
                    	moduleElement.setAttribute("ct", ct);
                    } else if (subValue instanceof List) {
                        processListProperty(subKey, (List<?>) subValue, parent, doc, ct);
                    }else {
                    	// Other values become parent attributes. A setAttribute failure, such as a
                    	// name that is not a valid XML attribute name, is logged and skipped, and
                    	// the remaining keys are still processed.
                    	try {
                    		parent.setAttribute(subKey, subValue.toString());
                    	} catch(Exception ex) {
                    		ex.printStackTrace();
                    		EUMLog.log("DEBUG",ex.getMessage());
                    	}
                    }
                }
            } else {
                processListProperty(key, (List<?>) value, parent, doc, ct);
            }
        }
    }
    
    /**
     * Process List of properties
     */
    private static void processListProperty(String key, List<?> value, Element parent, 
            Document doc, String ct) {
        
        // Properties items each add a child element named after the key. Items that are neither
        // String nor Properties are ignored.
        List<?> list = value;
        
        // String items set the attribute (the last one wins)
        for (Object item : list) {
        	if(item instanceof String) {
        		parent.setAttribute(key, item.toString());
        	} else if (item instanceof Properties) {
            	//Complex list - create nested elements
                Element nestedElement = doc.createElement(sanitizeElementName(key));
                parent.appendChild(nestedElement);
                appendPropertiesAsAttributes((Properties) item, nestedElement);
                // Set after copying, so these two values override the same keys in the item.
                nestedElement.setAttribute("cid", "");
                nestedElement.setAttribute("ct", ct);
            }
            
        }
    }
    
    /**
     * Append properties as XML attributes
     */
    private static void appendPropertiesAsAttributes(Properties props, Element element) {
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = props.get(key);
            
            if (value instanceof String) {
                element.setAttribute(key, value.toString());
            }
        }
    }
    
    /**
     * Convert Document to XML String
     */
    public static String documentToString(Document doc) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // The XML declaration is kept in the output, and the output is indented.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.getBuffer().toString();
    }
    
    /**
     * Every value in props must be a List of Properties, or a ClassCastException is thrown. The
     * result is re-keyed by each item's getName value, and a duplicate keeps the last item. When
     * add is true, the items themselves are modified. For example, {"A": [{id=1}]} with addName
     * "group" and getName "id" gives {1: {id=1, group=A}}.
     */
    public static Properties changeFormat(Properties props, boolean add, String addName, String getName){
		Properties returnProp = new Properties();

		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String propKey = (String) e.nextElement();
			Object listValue = props.get(propKey);

			Enumeration<?> e1 = Collections.enumeration((List<?>) listValue);
			while (e1.hasMoreElements()) {
				Object objProp = e1.nextElement();
				Properties tempProp = (Properties) objProp;
				if(add){
					tempProp.put(addName, propKey);
				}
				// If an item lacks getName, the key is null and Properties.put throws
				// NullPointerException.
				returnProp.put(tempProp.get(getName), tempProp);
			}

		}
		return returnProp;
	}

    /**
	 * Sanitize element name to ensure it's a valid XML element name.
	 * XML element names cannot start with digits, contain forward slashes,
	 * backslashes, spaces, or other invalid characters.
	 * 
	 * @param name The original name that might contain invalid characters
	 * @return A sanitized element name safe for use in XML
	 */
	private static String sanitizeElementName(String name) {
		// Only the listed characters are replaced. For example, "a/b c" becomes "a_b_c".
		if (name == null || name.isEmpty()) {
			return "element"; // Fallback for empty names
		}
		
		// Replace invalid XML element name characters:
		// - Forward slashes (/)
		// - Backslashes (\)
		// - Colons (:) - valid in some contexts but risky
		// - Asterisks (*) - wildcard character
		// - Question marks (?) - special character
		// - Quotes (") - breaks attribute parsing
		// - Angle brackets (< >) - XML tag delimiters
		// - Pipe character (|) and other special chars
		// - Spaces are converted to underscores for readability
		String sanitized = name
			.replace("/", "_")
			.replace("\\", "_")
			.replace(":", "_")
			.replace("*", "_")
			.replace("?", "_")
			.replace("\"", "_")
			.replace("<", "_")
			.replace(">", "_")
			.replace("|", "_")
			.replace(" ", "_");
		
		// Ensure the name doesn't start with a digit (invalid in XML)
		// Prepend underscore if it starts with a digit, hyphen, or period
		if (sanitized.matches("^[0-9\\-\\.].*")) {
			// For example, "1abc" becomes "_1abc" and ".x" becomes "_.x".
			sanitized = "_" + sanitized;
		}
		
		return sanitized;
	}
    
}
