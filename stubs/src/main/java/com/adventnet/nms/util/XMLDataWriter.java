// Stands in for the vendor's XML tree library (com.adventnet.nms.util): writes a tree of XMLNode
// (as XMLDataReader builds it) to a file as an indented XML document.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDataWriter {

    public XMLDataWriter(String file, XMLNode rootNode) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(toElement(document, rootNode));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(new File(file)));
    }

    private Element toElement(Document document, XMLNode node) {
        Element element = document.createElement(node.getNodeName());
        if (node.getAttributeList() != null) {
            for (Iterator it = node.getAttributeList().entrySet().iterator(); it.hasNext();) {
                Map.Entry attribute = (Map.Entry) it.next();
                element.setAttribute(String.valueOf(attribute.getKey()), String.valueOf(attribute.getValue()));
            }
        }
        if (node.keptText != null) {
            element.appendChild(document.createTextNode(node.keptText));
        }
        for (Object child : node.getChildNodes()) {
            XMLNode childNode = (XMLNode) child;
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                element.appendChild(toElement(document, childNode));
            } else {
                element.appendChild(document.createTextNode(childNode.getNodeValue()));
            }
        }
        return element;
    }
}
