package com.calvodex.eum.sap.datacollection.collectors;

import com.calvodex.eum.sap.datacollection.SAPConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common interface for all SAP metric collectors.
 * Each collector queries a specific SAP RFC/BAPI function and contributes
 * its data as child elements to the XML document.
 */
public interface SAPMetricCollector {

    /**
     * Returns a short name for logging purposes.
     */
    String getName();

    /**
     * Collects metric data from SAP and appends child elements to the root.
     *
     * @param connection SAP connection with active destination
     * @param doc XML Document for creating elements
     * @param root Root element to append data under
     */
    void collect(SAPConnection connection, Document doc, Element root);

    /**
     * Creates a child element with CT inherited from the parent root and an empty CID.
     */
    default Element createChild(Document doc, Element root, String nodeName) {
        // The element is not attached here; callers must appendChild it. If root has no ct
        // attribute, getAttribute yields "" and the child gets an empty ct.
        Element el = doc.createElement(nodeName);
        el.setAttribute("ct", root.getAttribute("ct"));
        el.setAttribute("cid", "");
        return el;
    }
}
