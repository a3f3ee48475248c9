package com.calvodex.apminsight.collector.operation;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.common.Task;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.TransactionHandler;
import com.calvodex.apminsight.framework.db.TransactionOption;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * The collector's database, reached by one JDBC URL, as the framework's DB layer needs it: query
 * environment, adapter and transaction handler in one. A transaction keeps one connection for its
 * thread and closes it at the end; outside a transaction each query gets a connection of its own,
 * which QueryTask closes.
 */
public class CollectorDB implements QueryEnvironment, Adapter, TransactionHandler {

    private final String url;
    private final ThreadLocal<Connection> txnConnection = new ThreadLocal<Connection>();

    public CollectorDB(String url) {
	this.url = url;
    }

    // ---- QueryEnvironment. Queries are not killable here, so there is no connection to monitor.

    public void addConnectionForMonitoring(Long con, Long handleMonitorId) {
    }

    public void removeConnectionFromMonitoring(Long handleMonitorId) {
    }

    public Adapter getDefaultAdapter() {
	return this;
    }

    /**
     * The embedded database runs in MySQL mode, the dialect of the framework's own SQL.
     */
    public DBType getDBType() {
	return DBType.MYSQL;
    }

    // ---- Adapter

    public Connection getConnection() throws Exception {
	Connection con = txnConnection.get();
	return con != null ? con : DriverManager.getConnection(url);
    }

    public boolean isConnectionReused() {
	return txnExists();
    }

    public void finished() throws Exception {
    }

    public void handleException(SQLException e, String sql) throws Exception {
	APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while executing " + sql, e);
	throw e;
    }

    public TransactionOption getTransactionOption() {
	return TransactionOption.TXN_SHOULD_EXIST;
    }

    public TransactionHandler getTransactionHandler() {
	return this;
    }

    public boolean isKillable() {
	return false;
    }

    public Long getMaxTime() {
	return null;
    }

    public boolean isKillViaMonitor() {
	return false;
    }

    // ---- TransactionHandler

    /**
     * TXN_SHOULD_EXIST runs the task in the open transaction, or in a new one that is committed when
     * the task returns and rolled back when it throws. Any other option runs it as the thread
     * stands.
     */
    public Object invoke(Task task, Object callBackData, TransactionOption txnOption) throws Exception {
	if (txnOption != TransactionOption.TXN_SHOULD_EXIST || txnExists()) {
	    return task.execute(callBackData);
	}
	Connection con = DriverManager.getConnection(url);
	try {
	    con.setAutoCommit(false);
	    txnConnection.set(con);
	    Object result = task.execute(callBackData);
	    con.commit();
	    return result;
	} catch (Exception | Error ex) {
	    con.rollback();
	    throw ex;
	} finally {
	    txnConnection.remove();
	    con.close();
	}
    }

    public boolean txnExists() {
	return txnConnection.get() != null;
    }
}
