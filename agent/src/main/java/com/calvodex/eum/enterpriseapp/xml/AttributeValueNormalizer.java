package com.calvodex.eum.enterpriseapp.xml;

import java.math.BigDecimal;

/**
 * Converts a metric value to the text of an XML attribute. Returns {@code null} (attribute left
 * unset) for a null value and for a floating-point value that is not a number or infinite;
 * floating-point and decimal values are written in plain notation, other values with toString().
 */
final class AttributeValueNormalizer {

    private AttributeValueNormalizer() {
    }

    static String toAttributeText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return null;
            }
            // from the value's own decimal text, so a float keeps its digits (31.7f, not 31.700000762939453)
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
