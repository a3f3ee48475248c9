package com.calvodex.eum.enterpriseapp.xml;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.enterpriseapp.func.ThrowingSupplier;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fluent builder for constructing S247-compatible XML response documents for
 * IBM i, SAP ABAP, and other DC (data-collection) plugin handlers.
 *
 * <p>The builder produces a single {@code <DC>} root element with optional
 * attributes, error fields, and child elements. Child elements are managed
 * via a nested {@link S247ChildNodeWrapper} that returns control back to the
 * parent builder via {@link S247ChildNodeWrapper#done()}.</p>
 *
 * <p>The child-collection methods in this builder are <b>general-purpose</b>:
 * the caller supplies the child element name, its attributes, and its
 * cid value (or the name of an attribute to use as the cid).
 * The builder itself carries no sub-type-specific knowledge — each caller
 * decides what is a child and how it is identified.</p>
 *
 * <p>Usage:</p>
 * <pre>
 * S247XmlResponseBuilder builder = new S247XmlResponseBuilder()
 *     .addAttribute("metricKey", value)
 *     .setErrorCode(0)
 *     .addChildElementsWithChildKeyFromAttribute(childElementName, childList,
 *                       cidAttributeName);
 *
 * String xml = builder.toXmlString();
 * </pre>
 *
 * <p>The generated XML begins with {@code <DC ...} and has no XML declaration.</p>
 */
public class S247XmlResponseBuilder {

    /** DOM attribute name carrying the child-element key. Shared with {@link S247ChildNodeWrapper}. */
    static final String CID = "cid";
    private static final String ROOT_ELEMENT_NAME = "DC";
    private final Document doc;

    /** Creates a new builder with an empty {@code <DC>} document root. */
    public S247XmlResponseBuilder() {
        this.doc = createDocument();
    }

    private Document createDocument() {
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document document = docBuilder.newDocument();
        Element rootNode = document.createElement(ROOT_ELEMENT_NAME);
        // The root is appended once here, so getDocumentElement() always returns <DC> for this
        // builder.
        document.appendChild(rootNode);
        return document;
    }

    /**
     * Adds an <b>attribute</b> to the {@code <DC>} root element. Values are
     * converted via {@link AttributeValueNormalizer}.
     *
     * <p>For children use {@link #addChildElement(String)}.</p>
     */
    public S247XmlResponseBuilder addAttribute(String key, Object value) {
        addAttributeToElement(key, value, doc.getDocumentElement());
        return this;
    }

    /**
     * Adds a single <b>DC-root</b> attribute whose value is resolved from a
     * {@link ThrowingSupplier} via {@link MetricResolver#resolveOrNull}.
     * An unresolved value leaves the attribute unset.
     */
    public S247XmlResponseBuilder addMetric(String key, ThrowingSupplier<?> source) {
        addAttributeToElement(key, MetricResolver.resolveOrNull(source), doc.getDocumentElement());
        return this;
    }

    /**
     * Same as {@link #addMetric(String, ThrowingSupplier)} but uses
     * {@code fallback} when the resolved value is {@code null}.
     */
    public S247XmlResponseBuilder addMetric(String key, ThrowingSupplier<?> source, Object fallback) {
        Object resolved = MetricResolver.resolveOrNull(source);
        addAttributeToElement(key, resolved != null ? resolved : fallback, doc.getDocumentElement());
        return this;
    }

    /**
     * Sets both the S247 error code and error message on the {@code <DC>}
     * root element. Used when a handler needs to signal a structured error
     * without throwing an exception.
     *
     * @param errorCode the numeric S247 error code
     * @param errorMsg  human-readable error description
     * @return this {@code S247XmlResponseBuilder} for method chaining
     */
    public S247XmlResponseBuilder setError(Integer errorCode, String errorMsg) {
        Element element = doc.getDocumentElement();
        // A null argument leaves that attribute as it was, so setError(null, msg) keeps any
        // earlier error_code.
        addAttributeToElement("error_code", errorCode, element);
        addAttributeToElement("error_msg", errorMsg, element);
        return this;
    }

    /**
     * Sets the S247 error code only on the {@code <DC>} root element.
     *
     * @param errorCode the numeric S247 error code
     * @return this {@code S247XmlResponseBuilder} for method chaining
     */
    public S247XmlResponseBuilder setErrorCode(Integer errorCode) {
        addAttributeToElement("error_code", errorCode, doc.getDocumentElement());
        return this;
    }

    /**
     * Sets the error message only on the {@code <DC>} root element.
     *
     * @param errorMsg the human-readable error description
     * @return this {@code S247XmlResponseBuilder} for method chaining
     */
    public S247XmlResponseBuilder setErrorMsg(String errorMsg) {
        addAttributeToElement("error_msg", errorMsg, doc.getDocumentElement());
        return this;
    }

    /**
     * Adds multiple name-value pairs as attributes to the {@code <DC>}
     * root element. If the map is {@code null}, this method is a no-op.
     *
     * @param attributeMap map where each entry becomes an XML attribute;
     *                     keys are attribute names, values are attribute values
     * @return this {@code S247XmlResponseBuilder} for method chaining
     */
    public S247XmlResponseBuilder addAttributes(Map<String, ?> attributeMap) {
        addAttributesToElement(doc.getDocumentElement(), attributeMap);
        return this;
    }

    /**
     * Add specific keys from a response map as attributes on the DC
     * root element. Only the listed keys that are present in the map are copied.
     *
     * @param dataMap source map; if {@code null} or empty, this method is a no-op
     * @param keys    the key names to copy as attributes
     * @return this {@code S247XmlResponseBuilder} for method chaining
     */
    public S247XmlResponseBuilder addAttributes(Map<String, ?> dataMap, String... keys) {
        if (dataMap == null || dataMap.isEmpty()) {
            return this;
        }
        Element root = doc.getDocumentElement();
        for (String key : keys) {
            // A key that is present with a null value passes this check but still sets no
            // attribute.
            if (dataMap.containsKey(key)) {
                addAttributeToElement(key, dataMap.get(key), root);
            }
        }
        return this;
    }

    /**
     * Adds a child element with an empty {@code cid} to the {@code <DC>} root
     * and returns a {@link S247ChildNodeWrapper} to configure it.
     */
    public S247ChildNodeWrapper addChildElement(String childName) {
        // Every child carries a cid, empty if no key is ever given.
        return createChildElement(childName);
    }

    /**
     * Adds a child element with an explicit {@code cid} value.
     * If {@code childKey} is {@code null}, the {@code cid} stays empty.
     */
    public S247ChildNodeWrapper addChildElement(String childName, String childKey) {
        // Passing a literal null as the second argument fails to compile, because it is ambiguous
        // between this overload and the Map overload.
        return createChildElement(childName).setChildKey(childKey);
    }

    /**
     * Adds a child element configured from an attribute map. A {@code cid}
     * entry in the map replaces the default empty {@code cid}.
     *
     * @param childName     the XML tag name (element tag)
     * @param attributeMap  handler attributes; {@code null} adds none
     * @return a wrapper for fluent configuration; call {@link S247ChildNodeWrapper#done()} to return
     */
    public S247ChildNodeWrapper addChildElement(String childName, Map<String, ?> attributeMap) {
        return createChildElement(childName).addAttributes(attributeMap);
    }

    /**
     * Adds a child element configured from an attribute map and an explicit
     * {@code cid} value coming from the caller.
     *
     * @param childName     the XML tag name (element tag)
     * @param attributeMap  handler attributes; the caller-supplied cid is set afterwards
     *                      (via {@link S247ChildNodeWrapper#setChildKey(Object)}) so it
     *                      overrides any cid present in the map.
     * @param childKey      value for the element's cid; if {@code null}, the cid is not overridden
     * @return a wrapper for fluent configuration; call {@link S247ChildNodeWrapper#done()} to return
     */
    public S247ChildNodeWrapper addChildElement(String childName, Map<String, ?> attributeMap, Object childKey) {
        // Attributes are set before the cid, so an explicit childKey overrides a map "cid"; a null
        // childKey keeps the map's cid or "".
        return createChildElement(childName).addAttributes(attributeMap).setChildKey(childKey);
    }

    /**
     * Adds a child element and sets {@code cid} from {@code attributeMap.get(childKeyAttribute)}.
     *
     * @param childName          the XML tag name (element tag)
     * @param attributeMap       attributes for the child
     * @param childKeyAttribute  name of the attribute whose value becomes {@code cid}
     */
    public S247ChildNodeWrapper addChildElementWithChildKeyFromAttribute(
            String childName, Map<String, ?> attributeMap, String childKeyAttribute) {
        // The raw map value is used, so cid comes from toString() while the same value as an
        // attribute goes through AttributeValueNormalizer.
        Object childKey = getAttributeValue(attributeMap, childKeyAttribute);
        return addChildElement(childName, attributeMap, childKey);
    }

    /**
     * Adds multiple child elements with the same element name, one per map of
     * attributes. If the list is {@code null}, this method is a no-op.
     *
     * @param childName     the XML tag name for every instance
     * @param childList     list of maps, each map = attributes for one instance
     */
    public S247XmlResponseBuilder addChildElements(String childName, List<? extends Map<String, ?>> childList) {
        if (childList == null) {
            return this;
        }
        // A null map in the list still produces a child with only cid="".
        for (Map<String, ?> childMap : childList) {
            addChildElement(childName, childMap);
        }
        return this;
    }

    /**
     * Adds multiple child elements with the same element name, taking the
     * cid for each instance from the named attribute ({@code childKeyAttribute}).
     * If the list is {@code null}, this method is a no-op.
     *
     * @param childName          the XML tag name for every instance
     * @param childList          list of maps, each map = attributes for one instance
     * @param childKeyAttribute  attribute name whose value is used as cid for each child
     */
    public S247XmlResponseBuilder addChildElementsWithChildKeyFromAttribute(
            String childName, List<? extends Map<String, ?>> childList, String childKeyAttribute) {
        if (childList == null) {
            return this;
        }
        for (Map<String, ?> childMap : childList) {
            addChildElementWithChildKeyFromAttribute(childName, childMap, childKeyAttribute);
        }
        return this;
    }

    /**
     * Returns the string value of the given attribute on the {@code <DC>}
     * root element.
     *
     * @param key the attribute name (e.g. "error_code")
     * @return the string value, or an empty string if absent
     */
    public String getAttribute(String key) {
        return doc.getDocumentElement().getAttribute(key);
    }

    /**
     * Converts the built XML document to a plain string without an XML declaration.
     *
     * <p>The transformer factory is taken from thread-local storage. On failure a
     * placeholder {@code <DC error="XML_BUILD_FAILED"/>} is returned.</p>
     *
     * @return the XML string representation of the document
     */
    public String toXmlString() {
        try {
            Transformer transformer = SecurityUtil.getTransformerFactoryFromThreadLocal().newTransformer();
            transformer.reset();
            // Omitting the declaration makes the output start with <DC, as the class comment
            // promises.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            DOMSource source = new DOMSource(doc);
            // StringWriter.close() is declared to throw IOException, hence the second catch.
            try (StringWriter writer = new StringWriter()) {
                StreamResult result = new StreamResult(writer);
                transformer.transform(source, result);
                return writer.toString();
            }
        } catch (TransformerException e) {
            EUMLog.log("DEBUG", "Failed to transform XML document to string: " + e.getMessage());
            // Logged only at DEBUG. Callers receive a <DC> carrying an error attribute instead of
            // an exception.
            return "<DC error=\"XML_BUILD_FAILED\"/>";
        } catch (IOException e) {
            EUMLog.log("DEBUG", "StringWriter close failed (unexpected): " + e.getMessage());
            return "<DC error=\"XML_BUILD_FAILED\"/>";
        }
    }

    private S247ChildNodeWrapper createChildElement(String childName) {
        Element childElement = doc.createElement(childName);
        // Empty by default; setChildKey() or a map "cid" entry replaces it later.
        childElement.setAttribute(CID, "");
        doc.getDocumentElement().appendChild(childElement);
        return new S247ChildNodeWrapper(childElement, this);
    }

    private void addAttributeToElement(String key, Object value, Element element) {
        setAttributeOnElement(element, key, value);
    }

    private Object getAttributeValue(Map<String, ?> attributeMap, String key) {
        if (attributeMap == null || key == null) {
            return null;
        }
        return attributeMap.get(key);
    }

    /**
     * Sets one DOM attribute. Value is converted with
     * {@link AttributeValueNormalizer#toAttributeText}; no-op when {@code key}
     * is null, {@code value} is null, or conversion yields {@code null}.
     */
    static void setAttributeOnElement(Element element, String key, Object value) {
        // A null value never removes an attribute, so passing null cannot clear one set earlier.
        if (key == null || value == null) {
            return;
        }
        String text = AttributeValueNormalizer.toAttributeText(value);
        if (text == null) {
            return;
        }
        // Replaces any existing value of the same name; for example, setErrorCode() after
        // setError() overwrites error_code.
        element.setAttribute(key, text);
    }

    private void addAttributesToElement(Element element, Map<String, ?> attributeMap) {
        if (attributeMap == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : attributeMap.entrySet()) {
            addAttributeToElement(entry.getKey(), entry.getValue(), element);
        }
    }
}
