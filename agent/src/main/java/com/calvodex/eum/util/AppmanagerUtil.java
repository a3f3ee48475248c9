/*
 * Converts text into a key/value result: the caller's config is copied into Properties, the source
 * format, target format and data keys are set, a TextToXMLParser converts the data, and its
 * Properties are copied into a new HashMap.
 */
package com.calvodex.eum.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class AppmanagerUtil {

    public static HashMap parserusingTextToXMLParser(String parsedData,Hashtable<String,Object> config){
        HashMap map =new HashMap();
        Properties xmlParsingProperties = new Properties();
        xmlParsingProperties.putAll(config);
        // These keys are set after putAll, so they override any entries of the same name in
        // config.
        xmlParsingProperties.setProperty("SourceFormat","text");
        xmlParsingProperties.setProperty("TargetFormat","xml");
        xmlParsingProperties.setProperty("SourceData",parsedData);
        DataFormatConvertor dfc= new TextToXMLParser();
        Properties resultProp =dfc.convertData(xmlParsingProperties);
        map.putAll(resultProp);
        return map;

    }
}
