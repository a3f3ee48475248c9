/*
 * Provides QueryTask variants that run SQL and turn the result into a value. Each executeTask
 * calls the inherited executeQuery and reads the inherited rs that it leaves behind. It then hands
 * rs to a ResultSetHandler or a TableDatasetModel. The count and limit variants first rewrite the
 * SQL text to suit the database type that SQLQueryAPI's query environment reports.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.conversion.EscapeUtil;

public class DefaultQueryTasks {

	/**
	 * Checks only the first six characters after trimming, ignoring case, so "SELECT*" also
	 * passes. Input shorter than six characters after trimming makes substring throw.
	 */
	public static boolean isSelectQuery(String query) {
		String changedQuery = query.trim();
		int sLen = ("select").length();
		return changedQuery.substring(0, sLen).equalsIgnoreCase("select");
	}

	static class ResultSetHandlerTask extends QueryTask {

		final SQLQueryAPI.ResultSetHandler handler;
		final String sqlQuery;
		Object callBackData = null;

		ResultSetHandlerTask(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
			super(adapter, sqlQuery, null);
			this.handler = handler;
			this.sqlQuery = sqlQuery;
			this.callBackData = callBackData;
		}

		protected Object executeTask() throws Exception {
			executeQuery(sqlQuery);
			return handler.handleResult(rs, callBackData);
		}
	}

	static class TDSTask extends QueryTask {

		final TableDatasetModel tdm;
		final String sqlQuery, countSql;

		TDSTask(Adapter adapter, String sqlQuery, String countSql, TableDatasetModel tdm) {
			super(adapter, sqlQuery, null);
			this.sqlQuery = sqlQuery;
			this.countSql = countSql;
			this.tdm = tdm;
		}

		protected Object executeTask() throws Exception {
			executeQuery(sqlQuery);
			tdm.updateModel(rs);
			// The total comes from the first column of the count query's first row. An empty count
			// result sets the total to 0.
			if (countSql != null) {
				executeQuery(countSql);
				if (rs.next()) {
					long totalCount = rs.getLong(1);
					tdm.setTotalRecordsCount(totalCount);
				} else {
					tdm.setTotalRecordsCount(0L);
				}
			}
			return null;
		}
	}

	// TODO Might be running 'set' unnecessarily for the same transaction. Have
	// to cache and check
	static class ResultAsVariableTask extends QueryTask {

		final String sqlQuery, varName;
		final Object initialVal, defaultRSVal;

		public ResultAsVariableTask(String sqlQuery, String varName, Object initialVal, Object defaultRSVal, Adapter adapter) {
			super(adapter, sqlQuery, null);
			this.sqlQuery = sqlQuery;
			this.varName = varName;
			this.initialVal = initialVal;
			this.defaultRSVal = defaultRSVal;
		}

		protected Object executeTask() throws Exception {
			// Numbers go in unquoted, and anything else is SQL-escaped and single-quoted. So 5
			// gives "set @v=5" and it's gives "set @v='it\'s'".
			String val = initialVal instanceof Number ? initialVal.toString() : ('\'' + EscapeUtil.escSplCharsAsSQL(initialVal) + '\'');
			String q = "set @" + varName + "=" + val;
			executeQuery(q);
			executeStmt(sqlQuery);
			// Reads the variable back only after the statement has run. If no row comes back,
			// defaultRSVal is returned.
			executeQuery("select @" + varName);
			return rs.next() ? rs.getObject(1) : defaultRSVal;
		}
	}

	static class CountQueryTask extends ResultSetHandlerTask {

		CountQueryTask(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
			super(adapter, sqlQuery, handler, callBackData);
		}

		protected Object executeTask() throws Exception {
			if (SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)) {
				throw new UnsupportedOperationException("CountQueryTask is not supported for SQL Server. Provide the count SQL separately");
			}
			String changedSQL = sqlQuery.trim();
			int sLen = ("select").length();
			if (isSelectQuery(changedSQL)) {
				// Example: "select a from t limit 5" becomes "select SQL_CALC_FOUND_ROWS  a from t
				// limit 5". This lets MySQL's FOUND_ROWS() report the row count as if there were
				// no LIMIT.
				changedSQL = changedSQL.substring(0, sLen) + " SQL_CALC_FOUND_ROWS " + changedSQL.substring(sLen);
			} else {
				throw new RuntimeException("Not seems to be select query." + changedSQL);
			}
			executeQuery(changedSQL);
			Object result = handler.handleResult(rs, callBackData);
			String countSql = "select FOUND_ROWS()";
			// FOUND_ROWS() refers to the statement just run, so this query must follow it
			// directly. The handler must be a CountResultSetHandler to receive the total.
			executeQuery(countSql);
			rs.next();
			((SQLQueryAPI.CountResultSetHandler) handler).setTotalRecordsCount(rs.getLong(1), callBackData);
			return result;
		}
	}

	static class LimitQueryTask extends ResultSetHandlerTask {

		private final int limit;

		LimitQueryTask(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData, int limit) {
			super(adapter, sqlQuery, handler, callBackData);
			this.limit = limit;
		}

		protected Object executeTask() throws Exception {
			QueryEnvironment.DBType dbType = SQLQueryAPI.getQueryEnvironment().getDBType();
			String limitText = dbType.equals(QueryEnvironment.DBType.MSSQL) ? "TOP" : "LIMIT";
			String changedSQL = sqlQuery.trim();
			int sLen = ("select").length();
			if (dbType.equals(QueryEnvironment.DBType.MSSQL)) {
				// SQL Server takes TOP right after the leading select, so with limit 10 "select a
				// from t" becomes "select TOP 10  a from t". MySQL instead gets " LIMIT 10"
				// appended at the end.
				changedSQL = changedSQL.substring(0, sLen) + " " + limitText + " " + limit + " " + changedSQL.substring(sLen);
			} else if (dbType.equals(QueryEnvironment.DBType.MYSQL)) {
				changedSQL = changedSQL + " " + limitText + " " + limit;
			}
			executeQuery(changedSQL);
			return handler.handleResult(rs, callBackData);
		}
	}

}
