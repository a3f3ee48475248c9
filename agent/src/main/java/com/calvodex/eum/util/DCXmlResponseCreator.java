/*
 * Builds an XML response in memory with dom4j under a single root element named DC and serializes
 * it with getXMLResponseString. Each setter appends to that root: attributes from a map, a SCALAR
 * block of name/value pairs, or TABULAR blocks whose rows come from a Swing table model, and
 * createMonitorGroupsAndSubGroups grafts another document's root beneath it. Calls may be
 * repeated, and their elements appear in call order.
 */
package com.calvodex.eum.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DCXmlResponseCreator {

    private Document doc;

    /**
     * Each instance gets a fresh document that all setters write into.
     */
    public DCXmlResponseCreator() {
        createDocument();
    }
    
    private void createDocument() {
        doc = DocumentFactory.getInstance().createDocument();
        Element rootNode = doc.addElement("DC");
        doc.setRootElement(rootNode);
    }

    public void setDCAttributes(Hashtable<String,String> attributeMap) {
        Element rootNode = doc.getRootElement();
        if(attributeMap == null) {
            return;
        }
        Enumeration<String> enu = attributeMap.keys();
        while(enu.hasMoreElements()) {
            String key = enu.nextElement();
            String value = attributeMap.get(key);
            // Hashtable key order is unspecified, so attribute order in the output may vary
            // between runs.
            rootNode.addAttribute(key, value);
        }
    }

    public Element getDCNode() {
        return doc.getRootElement();
    }
    
    public void setScalarNodes(String delimeter,Hashtable<String,String> scalarMap) {
        Element rootNode = doc.getRootElement();        
        Element scalarNode = rootNode.addElement("SCALAR");        
        // A null or empty delimiter becomes "="; scalarMap itself must not be null.
        if(delimeter == null || delimeter.equals("")) {
            delimeter = "=";
        }
        scalarNode.addAttribute("Delimeter", delimeter);
        Enumeration<String> enu = scalarMap.keys();
        while(enu.hasMoreElements()) {
            String key = enu.nextElement();
            String value = scalarMap.get(key);
            // For example, a map {cpu=40} yields <COLLECTEDVALUE Name="cpu" Value="40"/> inside
            // the SCALAR element.
            Element node = scalarNode.addElement("COLLECTEDVALUE");
            node.addAttribute("Name", key);
            node.addAttribute("Value", value);
        }
    }
    
    public void setTabularNodes(String tableName,String delimeter,DefaultTableModel table) {
        Element rootNode = doc.getRootElement(); 
        Element tabularNode = rootNode.addElement("TABULAR");
        tabularNode.addAttribute("tableName",tableName);        
        // Type separates ordinary tables from child-resource tables, which setChildResourceNodes
        // builds the same way.
        tabularNode.addAttribute("Type","Table");        
        tabularNode.addAttribute("Delimeter",delimeter);        
        createRowAndValueForTabularNode(tabularNode,table); 
    }
    
    public void setChildResourceNodes(String childResourceTypeName,String delimeter,DefaultTableModel table) {
        Element rootNode = doc.getRootElement(); 
        Element tabularNode = rootNode.addElement("TABULAR");
        tabularNode.addAttribute("tableName",childResourceTypeName);        
        tabularNode.addAttribute("Type","ChildResource");        
        tabularNode.addAttribute("Delimeter",delimeter);        
        createRowAndValueForTabularNode(tabularNode,table); 
    }
    
    private void createRowAndValueForTabularNode(Element tabularNode,DefaultTableModel table) {
        if(table == null){
            return;
        }
        for(int row = 0;row < table.getRowCount();row++) {
            Element rowNode = tabularNode.addElement("Row");
            for(int col = 0;col < table.getColumnCount();col++) {
                Element valueNode = rowNode.addElement("Value");
                // One Value per cell in column order; cells must be Strings, so any other type
                // throws ClassCastException at this cast.
                valueNode.addText((String)table.getValueAt( row, col));
            }
        }
    }
    
    public String getXMLResponseString() {
        return doc.asXML();
    }

    
    public void createMonitorGroupsAndSubGroups(Document monitorGrpDoc) {
        Element rootNode = doc.getRootElement();
        // The other document's root element becomes a child of DC.
        rootNode.add(monitorGrpDoc.getRootElement());
    }
}
