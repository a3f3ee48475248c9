/*
 * String constants for metric naming: metric type names, a "/" separator, and the same "all" value
 * for every DB operation and every DB table.
 */
package com.calvodex.apminsight.common.metric;

public interface MetricConstants {

	public static final String APDEX = "apdex";
	public static final String TIME = "time";
	public static final String DB = "db";
	public static final String HTTP = "http";
	public static final String SPLITTER = "/";

	public static final String ALL_DB_OPERATIONS = "all";
	public static final String ALL_DB_TABLES = "all";

	public static final String DB_METRIC_NAMESPACE = "";
	public static final String I_METRIC_NAMESPACE = "";

}
