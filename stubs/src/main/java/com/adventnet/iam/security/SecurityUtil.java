// Stands in for the vendor's web-security library (com.adventnet.iam.security): XML parsers and
// transformers that do not fetch external entities or DTDs, URL pattern matching for the request
// filter's exclude list, and blank-value checks.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

public class SecurityUtil {

    private static final ThreadLocal<DocumentBuilderFactory> DOCUMENT_BUILDER_FACTORY = ThreadLocal.withInitial(SecurityUtil::createDocumentBuilderFactory);

    private static final ThreadLocal<TransformerFactory> TRANSFORMER_FACTORY = ThreadLocal.withInitial(() -> createTransformerFactory(false));

    private static DocumentBuilderFactory createDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * A new builder on each call (builders are not thread-safe); the factory is kept per thread.
     */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            return DOCUMENT_BUILDER_FACTORY.get().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * allowExternalAccess false: stylesheets and DTDs named in the input are not fetched.
     */
    public static TransformerFactory createTransformerFactory(boolean allowExternalAccess) {
        TransformerFactory factory = TransformerFactory.newInstance();
        if (!allowExternalAccess) {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }
        return factory;
    }

    public static TransformerFactory getTransformerFactoryFromThreadLocal() {
        return TRANSFORMER_FACTORY.get();
    }

    /**
     * patterns: comma-separated regular expressions, each matched against the whole URI. A null
     * or empty list matches nothing.
     */
    public static boolean isMatches(String patterns, String uri) {
        if (patterns == null || uri == null) {
            return false;
        }
        for (String pattern : patterns.split(",")) {
            pattern = pattern.trim();
            if (!pattern.isEmpty() && Pattern.matches(pattern, uri)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True when the value is present and its text is not blank.
     */
    public static boolean isValid(Object value) {
        return value != null && !String.valueOf(value).trim().isEmpty();
    }
}
