package com.calvodex.eum.websitedefacement;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compares the reference DOM of a page (control) with its current DOM (test).
 *
 * The elements of each watched tag and the visible text nodes are aligned in document order
 * (longest common subsequence); what is left over is a change. A change is reported as a
 * Properties with type (1: only in the test page, 0: changed or gone), controlNode, testNode and,
 * for elements, nodeName. Elements whose URL points to one of the trusted domains (or is relative
 * to the page) are not reported.
 */
public class XMLDiffGenerator {

    private static final String[] WATCHED_ELEMENTS = { "script", "a", "link", "img", "iframe" };
    private static final List<String> NON_TEXT_PARENTS = java.util.Arrays.asList("script", "style");

    private final Document controlDoc;
    private final Document testDoc;
    private List<String> domainList = new ArrayList<String>();
    private final ArrayList<Properties> modifiedElementDetails = new ArrayList<Properties>();
    private final ArrayList<Properties> modifiedTextDetails = new ArrayList<Properties>();
    private List<String> controlScripts = new ArrayList<String>();
    private List<String> testScripts = new ArrayList<String>();

    public XMLDiffGenerator(Document controlDoc, Document testDoc) {
        this.controlDoc = controlDoc;
        this.testDoc = testDoc;
    }

    // host names or regular expressions such as (.*).example.com
    public void setDomainList(List<String> domainList) {
        this.domainList = domainList;
    }

    public void findModifiedElements() {
        for (String tag : WATCHED_ELEMENTS) {
            List<String> control = serialize(controlDoc.getElementsByTagName(tag));
            List<String> test = serialize(testDoc.getElementsByTagName(tag));
            if ("script".equals(tag)) {
                controlScripts = control;
                testScripts = test;
            }
            for (String[] change : diff(control, test)) {
                if (isTrusted(change[2].isEmpty() ? change[1] : change[2], tag)) {
                    continue;
                }
                Properties props = change(change);
                props.put("nodeName", tag);
                modifiedElementDetails.add(props);
            }
        }
    }

    public void findModifiedTextContent() {
        List<String> control = new ArrayList<String>();
        List<String> test = new ArrayList<String>();
        collectText(controlDoc.getDocumentElement(), control);
        collectText(testDoc.getDocumentElement(), test);
        for (String[] change : diff(control, test)) {
            modifiedTextDetails.add(change(change));
        }
    }

    // An inline script (one without src) that only moved is no change: a change is dropped when
    // each of its sides is found elsewhere in the other page.
    public void ignoreInlineScriptOrderChanges() {
        for (Iterator<Properties> it = modifiedElementDetails.iterator(); it.hasNext();) {
            Properties props = it.next();
            String controlNode = props.getProperty("controlNode");
            String testNode = props.getProperty("testNode");
            if ("script".equals(props.getProperty("nodeName"))
                    && (controlNode.isEmpty() || (attribute(controlNode, "src") == null && testScripts.contains(controlNode)))
                    && (testNode.isEmpty() || (attribute(testNode, "src") == null && controlScripts.contains(testNode)))) {
                it.remove();
            }
        }
    }

    public ArrayList<Properties> getModifiedElementDetails() {
        return modifiedElementDetails;
    }

    public ArrayList<Properties> getModifiedTextDetails() {
        return modifiedTextDetails;
    }

    private static Properties change(String[] change) {
        Properties props = new Properties();
        props.put("type", change[0]);
        props.put("controlNode", change[1]);
        props.put("testNode", change[2]);
        return props;
    }

    /**
     * Aligns the two lists and returns the changes as {type, control, test}. Within one gap
     * between matched items, the first items of each side are paired as changed (type 0), the
     * rest are new (type 1) or gone (type 0 with an empty test value).
     */
    private static List<String[]> diff(List<String> control, List<String> test) {
        int n = control.size();
        int m = test.size();
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = control.get(i).equals(test.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        List<String[]> changes = new ArrayList<String[]>();
        List<String> gone = new ArrayList<String>();
        List<String> added = new ArrayList<String>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && control.get(i).equals(test.get(j))) {
                addGap(changes, gone, added);
                i++;
                j++;
            } else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                added.add(test.get(j++));
            } else {
                gone.add(control.get(i++));
            }
        }
        addGap(changes, gone, added);
        return changes;
    }

    private static void addGap(List<String[]> changes, List<String> gone, List<String> added) {
        int paired = Math.min(gone.size(), added.size());
        for (int k = 0; k < paired; k++) {
            changes.add(new String[] { "0", gone.get(k), added.get(k) });
        }
        for (int k = paired; k < added.size(); k++) {
            changes.add(new String[] { "1", "", added.get(k) });
        }
        for (int k = paired; k < gone.size(); k++) {
            changes.add(new String[] { "0", gone.get(k), "" });
        }
        gone.clear();
        added.clear();
    }

    private static void collectText(Node node, List<String> texts) {
        if (node == null) {
            return;
        }
        if (node.getNodeType() == Node.TEXT_NODE) {
            String text = node.getNodeValue().trim();
            if (!text.isEmpty() && !NON_TEXT_PARENTS.contains(node.getParentNode().getNodeName())) {
                texts.add(text);
            }
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collectText(children.item(i), texts);
        }
    }

    private static List<String> serialize(NodeList nodes) {
        List<String> list = new ArrayList<String>();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < nodes.getLength(); i++) {
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
                list.add(writer.toString().trim());
            }
        } catch (Exception e) {
            WebsiteDefacementUtil.log("XMLDiffGenerator - unable to serialize elements ", e);
        }
        return list;
    }

    // whether the src or href of the serialized element is relative or on a trusted domain
    private boolean isTrusted(String serialized, String tag) {
        String url = attribute(serialized, "img".equals(tag) || "script".equals(tag) || "iframe".equals(tag) ? "src" : "href");
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (host == null) {
                return uri.getScheme() == null;
            }
            for (String domain : domainList) {
                domain = domain.trim();
                if (!domain.isEmpty() && (host.equalsIgnoreCase(domain) || host.endsWith("." + domain) || host.matches(domain))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // not a URL: compared like any other change
        }
        return false;
    }

    private static String attribute(String serialized, String name) {
        try {
            Element element = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(serialized))).getDocumentElement();
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
