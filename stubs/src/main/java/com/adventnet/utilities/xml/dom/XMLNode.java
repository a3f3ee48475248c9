// Stands in for the vendor's XML DOM helper library (com.adventnet.utilities.xml.dom): one element
// of the tree that XMLDataReader builds, with its attributes and its element children.
package com.adventnet.utilities.xml.dom;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode {

    private final String nodeName;
    private final Hashtable attributeList = new Hashtable();
    private final Vector childNodes = new Vector();

    XMLNode(String nodeName) {
        this.nodeName = nodeName;
    }

    void addChild(XMLNode child) {
        childNodes.addElement(child);
    }

    public String getNodeName() {
        return nodeName;
    }

    public Object getAttribute(String name) {
        return attributeList.get(name);
    }

    public Hashtable getAttributeList() {
        return attributeList;
    }

    public Vector getChildNodes() {
        return childNodes;
    }

    /**
     * The first direct child with this name, or null.
     */
    public XMLNode getChildNode(String name) {
        for (Object child : childNodes) {
            if (((XMLNode) child).getNodeName().equals(name)) {
                return (XMLNode) child;
            }
        }
        return null;
    }

    public String toString() {
        return "<" + nodeName + " " + attributeList + ">";
    }
}
