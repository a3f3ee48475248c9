package com.calvodex.eum.util;

import java.util.Properties;

/**
 * Converts SourceData from SourceFormat to TargetFormat, as given in the properties.
 */
public interface DataFormatConvertor {

	public Properties convertData(Properties p);
}
