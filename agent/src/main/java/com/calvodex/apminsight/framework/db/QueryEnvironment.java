package com.calvodex.apminsight.framework.db;

/**
 * Supplies the DB type, the default adapter and connection monitoring hooks. DBType picks the SQL
 * dialect, for example TOP or LIMIT in LimitQueryTask.
 */
public interface QueryEnvironment {

	public enum DBType {
		MSSQL, MYSQL
	}

	/**
	 * Adds the given connection for monitoring.
	 * 
	 * @param con
	 * @param handleMonitorId
	 */
	public void addConnectionForMonitoring(Long con, Long handleMonitorId);

	/**
	 * Removes the given connection from monitoring.
	 * 
	 * @param handleMonitorId
	 */
	public void removeConnectionFromMonitoring(Long handleMonitorId);

	/**
	 * Returns a default adapter
	 * 
	 * @return Adapter
	 */
	public Adapter getDefaultAdapter();

	/**
	 * Gets the DB type
	 * 
	 * @return DBType
	 */
	public DBType getDBType();
}
