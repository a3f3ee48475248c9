package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns the DC XML of the application-manager style collectors (root attributes, SCALAR
 * COLLECTEDVALUE entries, TABULAR tables of Row/Value) into the line text that TextToXMLParser
 * reads: "name=value" lines, and each table between "<--table NAME starts-->" and
 * "<--table NAME ends-->" (or childresource for Type="ChildResource"), its first row being the
 * header and each row's values joined by the table's delimiter.
 */
public class AppmanagerResponseParser {

	private static final String MODULE = "AGENT";

	public static String parserAppmanagerResponse(String xmlResponse, Hashtable config) {
		StringBuilder text = new StringBuilder();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlResponse)));
			Element root = doc.getDocumentElement();

			// The monitor's lines come first, so the collector's own root attributes of the same name win.
			for (String key : new String[] { "mid", "locid", "ct", "mt" }) {
				if (config != null && config.containsKey(key)) {
					text.append(key).append("=").append(config.get(key)).append("\n");
				}
			}

			NamedNodeMap attributes = root.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				text.append(attribute.getNodeName()).append("=").append(attribute.getNodeValue()).append("\n");
			}

			NodeList sections = root.getChildNodes();
			for (int i = 0; i < sections.getLength(); i++) {
				if (sections.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element section = (Element) sections.item(i);
				if ("SCALAR".equals(section.getNodeName())) {
					NodeList values = section.getElementsByTagName("COLLECTEDVALUE");
					for (int j = 0; j < values.getLength(); j++) {
						Element value = (Element) values.item(j);
						text.append(value.getAttribute("Name")).append("=").append(value.getAttribute("Value")).append("\n");
					}
				} else if ("TABULAR".equals(section.getNodeName())) {
					appendTable(text, section);
				}
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "[ " + (config != null ? config.get("mid") : null) + " ] AppmanagerResponseParser : unable to parse response : " + Util.getStackTrace(e));
		}
		return text.toString();
	}

	private static void appendTable(StringBuilder text, Element table) {
		String block = "ChildResource".equals(table.getAttribute("Type")) ? "childresource" : "table";
		String delimiter = table.hasAttribute("Delimeter") ? table.getAttribute("Delimeter") : "|";
		String name = table.getAttribute("tableName");

		text.append("<--").append(block).append(" ").append(name).append(" starts-->").append("\n");
		NodeList rows = table.getElementsByTagName("Row");
		for (int i = 0; i < rows.getLength(); i++) {
			NodeList values = ((Element) rows.item(i)).getElementsByTagName("Value");
			for (int j = 0; j < values.getLength(); j++) {
				if (j > 0) {
					text.append(delimiter);
				}
				text.append(values.item(j).getTextContent());
			}
			text.append("\n");
		}
		text.append("<--").append(block).append(" ").append(name).append(" ends-->").append("\n");
	}
}
