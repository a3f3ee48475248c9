/*
 * Parses XML into the XMLDataReader node tree through the document builder from SecurityUtil, and
 * adds helpers that look up a named child and read a node's text.
 */
package com.calvodex.eum.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecureXMLDataReader extends XMLDataReader {
    /**
     * The string and file constructors both feed into this one.
     */
    public SecureXMLDataReader(InputStream inputStream) throws SAXException, IOException {
        setParseTextNode(true);
        load( SecurityUtil.getDocumentBuilder().parse( new InputSource( inputStream )));
    }

    public SecureXMLDataReader(String xml) throws SAXException, IOException {
        // The string's bytes are taken in the platform default charset.
        this(new ByteArrayInputStream(xml.getBytes()));
    }

    public SecureXMLDataReader(File file) throws SAXException, IOException {
        this(new FileInputStream(file));
    }

    /**
     * Returns the first direct child whose name matches exactly, skipping null entries, or null
     * when none matches or the node has no children.
     */
    public static XMLNode getChildNode(XMLNode node, String name) {
        Vector childNodes = node.getChildNodes();
        if( childNodes != null ) {
            int size = childNodes.size();
            for( int i = 0; i < size; i++ ) {
                XMLNode childNode = (XMLNode)childNodes.elementAt(i);
                if( ( childNode != null ) && ( childNode.getNodeName().equals( name ) ) ) {
                    return childNode;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the value of a sole processing-instruction child when the node's own value is
     * null or empty, and returns an empty string otherwise.
     */
    public static String getNodeValue(XMLNode node){
        if(node.getNodeValue() != null && !node.getNodeValue().isEmpty()) {
            return node.getNodeValue();
        }else if(node.getChildCount() == 1){
            XMLNode innerNode = (XMLNode) node.getChildNodes().get(0);
            if(innerNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                return innerNode.getNodeValue();
            }
        }
        return "";
    }
}
