package com.calvodex.eum.domain.datacollection;

import java.util.Properties;

/**
 * The WHOIS pattern of one result field for one domain extension, read from
 * domainexpiry.properties: "EXT.PROP.key" is the label a reply line starts with (compared in lower
 * case), "EXT.PROP.nextline" tells that the value stands on the line after the label, and
 * "EXT.PROP.multiple" that every occurrence is collected. Each falls back to the "default." entry.
 */
public class AttributeProperties {

    private String name;
    private boolean isNextLine;
    private boolean isMultipleSupport;

    public AttributeProperties(String propName, String tldExtension, Properties props) {
        String value = getProperty(props, tldExtension, propName + ".key");
        name = value != null ? value.trim().toLowerCase() : null;
        isNextLine = Boolean.parseBoolean(getProperty(props, tldExtension, propName + ".nextline"));
        isMultipleSupport = Boolean.parseBoolean(getProperty(props, tldExtension, propName + ".multiple"));
    }

    private static String getProperty(Properties props, String tldExtension, String key) {
        String value = props.getProperty(tldExtension + "." + key);
        return value != null ? value : props.getProperty("default." + key);
    }

    public String getName() {
        return name;
    }

    public boolean getIsNextLine() {
        return isNextLine;
    }

    public boolean getIsMultipleSupport() {
        return isMultipleSupport;
    }

    /**
     * The text after the label, or the whole line when the line holds only the value (the line
     * after a label whose value stands on the next line).
     */
    public String getValue(String line) {
        if (line.toLowerCase().startsWith(name)) {
            return line.substring(name.length()).trim();
        }
        return line.trim();
    }
}
