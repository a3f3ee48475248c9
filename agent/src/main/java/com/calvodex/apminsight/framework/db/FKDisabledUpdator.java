package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.CodedException;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * An internal class, which executes an update query wrapped between a block, in which foreign key checks
 * are disabled.
 *
 */
class FKDisabledUpdator extends QueryTask {
	final String sqlQuery;

	FKDisabledUpdator(Adapter adapter, String sqlQuery) {
		super(adapter, sqlQuery, -1);
		this.sqlQuery = sqlQuery;
	}

	/**
	 * FK checks stay off on this connection from here until closeStmt turns them on again. That is
	 * why an existing transaction is required before anything runs.
	 */
	public Object executeTask() throws Exception {

		//Foreign key disabled updation requires an existing transaction
        SQLQueryAPI.checkTxnOptAndThrowExp(TransactionOption.TXN_SHOULD_EXIST, super.adapter);
		String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][] { { "OPTION", 0 } }); // turn off the fk check

		executeUpdate(sessionStr);
		return executeUpdate(sqlQuery);
	}

	/**
	 * The connection is handed back to con only after FK checks are verified as 1. A failed
	 * re-enable or check therefore never reaches super.closeStmt with the connection, and the
	 * exception is rethrown as RuntimeException after super.closeStmt runs.
	 */
	void closeStmt() {

		final Connection savedCon = con;
		con = null; // So that super.closeStatement does not close the connection
		try {
			if (st != null && savedCon != null) {
				String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][] { { "OPTION", 1 } }); // turn on the fk check

				st.executeUpdate(sessionStr);

				// Verify that the fk check is enabled again
				String fkCheck = SQLQueryAPI.getSQLString("ZDBFK_Checks");

				ResultSet fkrs = null;
				try {
					fkrs = st.executeQuery(fkCheck);

					fkrs.next();
					int fkvalue = ((Number) fkrs.getObject(1)).intValue();
					if (fkvalue != 1) {
						throw new CodedException("FOREIGN_KEY_UNCHECK_FAILURE", "Foreign Key Check is not enabled in the connection after executing the query: " + infoForError);
					}
					con = savedCon;
				} finally {
					if (fkrs != null) {
						try {
							fkrs.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			super.closeStmt();
		}

	}
}
