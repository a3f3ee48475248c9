/*
 * Declares lookup of localized text by key, optionally with arguments, and its locale.
 */
package com.calvodex.apminsight.framework.i18n;

import java.util.Locale;

public interface I18NHandler {
	public String getString(String key);
	public String getString(String key, Object [] args);
	public Locale getLocale();
}
