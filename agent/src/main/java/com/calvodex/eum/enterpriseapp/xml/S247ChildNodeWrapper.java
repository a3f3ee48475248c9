package com.calvodex.eum.enterpriseapp.xml;

import com.calvodex.eum.enterpriseapp.func.ThrowingSupplier;
import com.calvodex.eum.enterpriseapp.metric.MetricResolver;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A lightweight wrapper around a child XML {@link Element} that allows
 * attribute configuration via a fluent API and returns control to the
 * parent {@link S247XmlResponseBuilder} using {@link #done()}.
 *
 * <p>Use {@link S247XmlResponseBuilder#addChildElement(String, Map, Object)}
 * to create this. Key names and values are whatever the handler passes in —
 * the wrapper carries no sub-type-specific knowledge.</p>
 *
 * <pre>
 * builder.addChildElement(childElementName, attributeMap,
 *                         childElementCidValue)
 *        .addAttribute("key", value)
 *        .done()
 *        .addChildElement(childElementName, attributeMap,
 *                         childElementCidValue)
 *        .done();
 * </pre>
 */
public class S247ChildNodeWrapper {

    /**
     * The element is already attached under the builder's root, so attributes set here show in the
     * output with no further step.
     */
    private final Element element;
    private final S247XmlResponseBuilder parentBuilder;

    /**
     * Package-private constructor — only {@link S247XmlResponseBuilder} creates wrappers.
     *
     * @param element       the child XML element managed by this wrapper
     * @param parentBuilder the parent builder to return to when done
     */
    S247ChildNodeWrapper(Element element, S247XmlResponseBuilder parentBuilder) {
        this.element = element;
        this.parentBuilder = parentBuilder;
    }

    /**
     * Adds an attribute to this child element.
     *
     * <p>Attribute values are converted via {@link AttributeValueNormalizer#toAttributeText}.</p>
     *
     * @param key   the attribute name
     * @param value the attribute value
     * @return this {@code S247ChildNodeWrapper} for method chaining
     */
    public S247ChildNodeWrapper addAttribute(String key, Object value) {
        // A null key or value is skipped; a repeated name overwrites the earlier value.
        S247XmlResponseBuilder.setAttributeOnElement(element, key, value);
        return this;
    }

    /**
     * Sets a single attribute on this child element from a deferred
     * {@link ThrowingSupplier}, resolved via {@link MetricResolver#resolveOrNull}.
     * An unresolved value leaves the attribute unset.
     */
    public S247ChildNodeWrapper addMetric(String key, ThrowingSupplier<?> source) {
        // A null result leaves any earlier value of this attribute unchanged.
        S247XmlResponseBuilder.setAttributeOnElement(element, key, MetricResolver.resolveOrNull(source));
        return this;
    }

    /**
     * Same as {@link #addMetric(String, ThrowingSupplier)} but uses
     * {@code fallback} when the resolved value is {@code null}.
     */
    public S247ChildNodeWrapper addMetric(String key, ThrowingSupplier<?> source, Object fallback) {
        Object resolved = MetricResolver.resolveOrNull(source);
        // If both the resolved value and the fallback are null, the attribute stays unset.
        S247XmlResponseBuilder.setAttributeOnElement(element, key, resolved != null ? resolved : fallback);
        return this;
    }

    /**
     * Adds multiple attributes from a {@link Map} to this child element.
     *
     * @param attributeMap map of attribute names to values; if {@code null},
     *                     this method is a no-op
     * @return this {@code S247ChildNodeWrapper} for method chaining
     */
    public S247ChildNodeWrapper addAttributes(Map<String, ?> attributeMap) {
        if (attributeMap == null) {
            return this;
        }
        // A "cid" entry in the map overwrites the empty cid set at creation.
        for (Map.Entry<String, ?> entry : attributeMap.entrySet()) {
            addAttribute(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * Sets the child element's cid (unique ID) attribute.
     * Used to identify each instance in multi-instance metrics.
     *
     * @param childKey the child element identifier; if {@code null}, this method is a no-op
     * @return this {@code S247ChildNodeWrapper} for method chaining
     */
    public S247ChildNodeWrapper setChildKey(Object childKey) {
        // Bypasses AttributeValueNormalizer and uses toString(). Call order decides the winner
        // against any cid from addAttributes().
        if (childKey != null) {
            element.setAttribute(S247XmlResponseBuilder.CID, childKey.toString());
        }
        return this;
    }

    /**
     * Signals that configuration of this child element is complete and
     * returns control back to the parent {@link S247XmlResponseBuilder}.
     *
     * @return the parent {@code S247XmlResponseBuilder} for further chaining
     */
    public final S247XmlResponseBuilder done() {
        // Returns the same builder instance; the wrapper and its element stay usable after done().
        return parentBuilder;
    }
}
