// Stands in for the vendor's XML DOM helper library (com.adventnet.utilities.xml.dom): parses an
// XML stream into a tree of XMLNode (elements and their attributes; text is not kept).
package com.adventnet.utilities.xml.dom;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataReader {

    private final XMLNode rootNode;

    public XMLDataReader(InputStream in) throws Exception {
        rootNode = toXMLNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }

    public XMLNode getRootNode() {
        return rootNode;
    }

    public java.util.Vector getRootChildNodes() {
        return rootNode.getChildNodes();
    }

    private XMLNode toXMLNode(Element element) {
        XMLNode node = new XMLNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            node.getAttributeList().put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                node.addChild(toXMLNode((Element) children.item(i)));
            }
        }
        return node;
    }
}
