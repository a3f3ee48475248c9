// Stands in for the vendor's XML tree library (com.adventnet.nms.util): reads an XML file, or a
// DOM document handed to load(), into a tree of XMLNode (elements with their attributes, and their
// text as child nodes when setParseTextNode(true) was called first).
package com.adventnet.nms.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDataReader {

    private XMLNode rootNode;
    private boolean parseTextNode = false;

    public XMLDataReader() {
    }

    /**
     * Parses the file at path; validate turns on DTD validation.
     */
    public XMLDataReader(String path, boolean validate) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        load(factory.newDocumentBuilder().parse(new File(path)));
    }

    protected void setParseTextNode(boolean parseTextNode) {
        this.parseTextNode = parseTextNode;
    }

    protected void load(Document document) {
        rootNode = toXMLNode(document.getDocumentElement());
    }

    public XMLNode getRootNode() {
        return rootNode;
    }

    private XMLNode toXMLNode(Element element) {
        XMLNode node = new XMLNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            node.getAttributeList().put(attribute.getNodeName(), attribute.getNodeValue());
        }
        // Adjacent text and CDATA pieces make one text node; text that is only whitespace (the
        // indentation between elements) is dropped.
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            } else if (type == Node.ELEMENT_NODE) {
                addText(node, text);
                node.addChild(toXMLNode((Element) child));
            }
        }
        addText(node, text);
        return node;
    }

    private void addText(XMLNode node, StringBuilder text) {
        if (text.toString().trim().length() > 0) {
            if (parseTextNode) {
                node.addChild(new XMLNode(text.toString(), true));
            } else {
                node.keptText = node.keptText == null ? text.toString() : node.keptText + text;
            }
        }
        text.setLength(0);
    }
}
