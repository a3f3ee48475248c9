/*
 * Maps JDBC SQL type codes to the Java wrapper class a mapped field must declare, and tells
 * whether a column's type and a field's type agree.
 */
package com.calvodex.apminsight.framework.db.or;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

class FieldColumnMapping{
	private static final Map<Integer, Class> FIELD_COLUMN_MAP = new HashMap<Integer, Class>();
	
	static{
		FIELD_COLUMN_MAP.put(Types.BIGINT, Long.class);
		FIELD_COLUMN_MAP.put(Types.BOOLEAN, Boolean.class);
		FIELD_COLUMN_MAP.put(Types.CHAR, String.class);
		FIELD_COLUMN_MAP.put(Types.DOUBLE, Double.class);
		// FLOAT columns map to Double, so a field declared Float never matches.
		FIELD_COLUMN_MAP.put(Types.FLOAT, Double.class);
		FIELD_COLUMN_MAP.put(Types.INTEGER, Integer.class);
		FIELD_COLUMN_MAP.put(Types.INTEGER, Integer.class);
		FIELD_COLUMN_MAP.put(Types.VARCHAR, String.class);
		FIELD_COLUMN_MAP.put(Types.LONGVARCHAR, String.class);
		FIELD_COLUMN_MAP.put(Types.BIT, Boolean.class);
		
	}
	
	static boolean checkIfTypes(int sqlType, Class fieldType){
		// Matches only when the field's class is exactly the registered wrapper, so primitive
		// field types such as long fail; an unregistered SQL type gives null and fails for any
		// real field type.
		if(FIELD_COLUMN_MAP.get(new Integer(sqlType)) == fieldType)
			return true;
		return false;
			
		
	}
}
