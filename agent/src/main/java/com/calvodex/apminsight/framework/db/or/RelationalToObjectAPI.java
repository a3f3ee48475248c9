/*
 * Runs a named SQL query and turns each result row into an object by copying columns into fields
 * with the same name, found by reflection. The public generate overloads choose how each row's
 * object is obtained: one supplied object, a factory called per row, or a class instantiated per
 * row. The private generate builds the SQL, runs it and collects the objects. Column-to-field
 * mappings are cached per query name and class, and each class's field list, superclass fields
 * included, is cached per class name; both caches are static and shared. getAsString and
 * checkIfEquals reuse the field cache to dump or compare objects field by field.
 */
package com.calvodex.apminsight.framework.db.or;

import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalToObjectAPI {
	/**
	 * Keyed by query name, "_", and class name; nothing in this class removes entries, so the
	 * first mapping built for a key is kept.
	 */
	private static final ConcurrentHashMap<String, ROMapping> MAPPING = new ConcurrentHashMap();
	private static final ConcurrentHashMap<String, List<Field>> FIELD_LIST = new ConcurrentHashMap<String, List<Field>>();
	
	
	
	public static List<Object> generate(String sqlName, Object[][] vals, Class cls, Adapter adpt) throws Exception{
		return generate(sqlName, vals, null, null, cls, adpt);
	}
	
	public static List<Object> generate(String sqlName, Object[][] vals, ObjectFactory factory, Adapter adpt) throws Exception{
		return generate(sqlName, vals, null, factory, null, adpt);
	}
	public static List<Object> generate(String sqlName, Object[][] vals, Object objToMap, Adapter adpt) throws Exception{
		return generate(sqlName, vals, objToMap, null, null, adpt);
	}
	
	public static String getAsString(Object objToConv){
		String result = new String();
		Class thisClass = objToConv.getClass();
		String currentClass = thisClass.getName();
		List<Field> fields = getAllFields(thisClass);
		for(int i=0; i<fields.size(); i++){
			Field fieldDetails = fields.get(i);
			if(fieldDetails != null){
				try {
					fieldDetails.setAccessible(true);
					// Static fields are listed too, because getAllFields keeps everything
					// getDeclaredFields returns.
					result += fieldDetails.getName()+" contains value "+fieldDetails.get(objToConv) + "\n";
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return result;
	}
	public static boolean checkIfEquals(Object obj1, Object obj2){
		try{
			if(obj1.getClass() != obj2.getClass()){
				return false;
			}
			List<Field> thisFieldList = getAllFields(obj1.getClass());
			for(int i=0; i<thisFieldList.size(); i++){
				Field thisField = thisFieldList.get(i);
				thisField.setAccessible(true);
				Object val1 = thisField.get(obj1);
				Object val2 = thisField.get(obj2);
				// Two values count as equal when they are the same reference (both null included)
				// or equals holds; static fields take part in the comparison as well.
				if(!((val1 == val2) || (val1 != null && val1.equals(val2)))){
					return false;
				}
			}
			return true;
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	private static List<Object> generate(String sqlName, Object [][] vals, Object objToMap, ObjectFactory factory, Class cls, Adapter adpt) throws Exception{
		String sql = SQLQueryAPI.getSQLString(sqlName, null, vals);
		final List<Object> result = new ArrayList<Object>();
		SQLQueryAPI.ResultSetHandler rsh = new SQLQueryAPI.ResultSetHandler(){
			public Object handleResult(ResultSet rs, Object context) throws Exception{
				ROMapping roMap = null;
				while(rs.next()){
					// A supplied objToMap is reused for every row, so the result holds that one
					// object once per row, carrying the last row's values.
					Object obj = objToMap;
					// A factory takes precedence over a class when both could apply.
					if(obj == null && factory != null){
						obj = factory.getObject(rs);
					}
					else if(obj == null && cls != null){
						obj = cls.newInstance();
					}

					// Passing the previous row's mapping skips the cache lookup while rows keep
					// producing the same class.
					roMap = getMapping(sqlName, obj, rs, roMap);
					setVals(obj, roMap, rs);
					result.add(obj);
				}
				return null;
			}
		};
		SQLQueryAPI.executeQuery(sql, rsh, null, adpt);
		return result;
	}
	
	private static ROMapping getMapping(String sqlName, Object obj, ResultSet rs, ROMapping oldMap) throws SQLException{
		if(oldMap != null && obj.getClass() == oldMap.mappedClass){
			return oldMap;
		}
		String key = sqlName+"_"+obj.getClass().getName();
		ROMapping roMap = MAPPING.get(key);
		if(roMap != null){
			return roMap;
		}
		roMap = getMapping(sqlName, obj.getClass(), rs);
		MAPPING.put(key, roMap);
		return roMap;
	}
	
	private static List<Field> getAllFields(Class cls){
		String currentClass = cls.getName();
		List<Field> allFields = FIELD_LIST.get(cls.getName());
		if(allFields != null){
			return allFields;
		}
		allFields = new ArrayList<Field>();
			// Walks up to Object, so subclass fields come first; a superclass field with the same
			// name appears again later and loses to the subclass field in name matching.
			do{
				allFields.addAll(Arrays.asList(cls.getDeclaredFields()));
				cls = cls.getSuperclass();
			}while(cls != null);
		FIELD_LIST.put(currentClass, allFields);
		return allFields;
	}
	
	private static ROMapping getMapping(String sqlName, Class clsToMap, ResultSet rs) throws SQLException{
		List<Field> allFields = getAllFields(clsToMap);
		List<Field> finalMap = new ArrayList<Field>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int count = rsmd.getColumnCount();
		// finalMap gets exactly one entry per column in column order, so list index i lines up
		// with column i+1 in setVals; a column with no same-named field gets null.
		for(int i = 0; i < count; i++){
			String columnName = rsmd.getColumnName(i+1);
			
			boolean found = false;
			for(int j = 0; j < allFields.size(); j++){
				Field f = allFields.get(j);
				// Names compare ignoring case; the first matching field is used, and a type
				// mismatch aborts the whole mapping with an exception.
				if(columnName.equalsIgnoreCase(f.getName())){
					if(FieldColumnMapping.checkIfTypes(rsmd.getColumnType(i+1), f.getType())){
						finalMap.add(f);
						f.setAccessible(true);
						found = true;
						break;
					}
					else{
						throw new RuntimeException (" Field Type and Column Type not matched");
						
							}
							 
				}

			}
			if(!found)
				finalMap.add(null);
		}
						
		return new ROMapping(sqlName, clsToMap, finalMap);
	}
	
	private static  void setVals(Object obj, ROMapping ro, ResultSet rs) throws SQLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException{
		List<Field> mappedFields = ro.fields;
		int j = mappedFields.size();
		for(int i = 0; i < j; i++){
			Field f = mappedFields.get(i);
			// Columns with a null entry are skipped, leaving those fields untouched.
			if(f != null)
				f.set(obj, rs.getObject(i+1));
		}
	}
	
	private RelationalToObjectAPI(){}
}
