package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Hands the handler a result set that is read from the server row by row instead of being held in
 * memory whole: forward-only and read-only, and on MySQL with the driver's streaming fetch size.
 */
class StreamedExecutor extends QueryTask {

	final String sqlQuery;
	final SQLQueryAPI.ResultSetHandler handler;
	final Object callBackData;

	StreamedExecutor(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
		super(adapter, sqlQuery, null);
		this.sqlQuery = sqlQuery;
		this.handler = handler;
		this.callBackData = callBackData;
	}

	@Override
	Statement getStmtForExec() throws Exception {
		if (st == null) {
			st = getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (SQLQueryAPI.getQueryEnvironment().getDBType() == QueryEnvironment.DBType.MYSQL) {
				st.setFetchSize(Integer.MIN_VALUE);
			}
		}
		return st;
	}

	protected Object executeTask() throws Exception {
		executeQuery(sqlQuery);
		return handler.handleResult(rs, callBackData);
	}
}
