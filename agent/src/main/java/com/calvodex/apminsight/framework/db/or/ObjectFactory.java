package com.calvodex.apminsight.framework.db.or;

import java.sql.ResultSet;

/**
 * Makes the object that RelationalToObjectAPI fills from the current row; it may pick the class
 * from the row itself.
 */
public interface ObjectFactory {
	public Object getObject(ResultSet rs) throws Exception;
}
