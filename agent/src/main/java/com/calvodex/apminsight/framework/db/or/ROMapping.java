package com.calvodex.apminsight.framework.db.or;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The fields of mappedClass that the columns of the named SQL's result fill, in column order; a
 * null entry stands for a column with no field.
 */
class ROMapping {

	final String sqlName;
	final Class mappedClass;
	final List<Field> fields;

	ROMapping(String sqlName, Class mappedClass, List<Field> fields) {
		this.sqlName = sqlName;
		this.mappedClass = mappedClass;
		this.fields = fields;
	}
}
