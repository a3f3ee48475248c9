// Stands in for the vendor's XML tree library (com.adventnet.nms.util): one node of the tree that
// XMLDataReader builds from a DOM document and XMLDataWriter writes back to a file.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class XMLNode {

    private final String nodeName;
    private final int nodeType;
    private String nodeValue;
    private Hashtable attributeList;
    private final Vector childNodes = new Vector();
    /**
     * The element's text when the reader did not make text nodes, kept only so that XMLDataWriter
     * writes it back.
     */
    String keptText;

    /**
     * An element: its attributes are kept in a live table (callers change it in place).
     */
    XMLNode(String nodeName) {
        this.nodeName = nodeName;
        this.nodeType = Node.ELEMENT_NODE;
        this.attributeList = new Hashtable();
    }

    /**
     * The text of an element, kept as a child node when the reader parses text nodes. It has an
     * empty name, no attributes and the type PROCESSING_INSTRUCTION_NODE, which is how callers
     * tell it from the element children.
     */
    XMLNode(String text, boolean isText) {
        this.nodeName = "";
        this.nodeType = Node.PROCESSING_INSTRUCTION_NODE;
        this.nodeValue = text;
        this.attributeList = null;
    }

    void addChild(XMLNode child) {
        childNodes.addElement(child);
    }

    public Object getAttribute(String name) {
        return attributeList == null ? null : attributeList.get(name);
    }

    public Hashtable getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(Hashtable attributeList) {
        this.attributeList = attributeList;
    }

    public Vector getChildNodes() {
        return childNodes;
    }

    public int getChildCount() {
        return childNodes.size();
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getNodeType() {
        return nodeType;
    }

    /**
     * The text of a text node; null for an element.
     */
    public String getNodeValue() {
        return nodeValue;
    }

    public String toString() {
        return nodeType == Node.ELEMENT_NODE ? "<" + nodeName + " " + attributeList + ">" : nodeValue;
    }
}
