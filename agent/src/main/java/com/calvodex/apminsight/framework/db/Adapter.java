/*
 * Supplies connections and transaction settings for running queries, receives each SQL failure
 * with its statement, and signals completion through finished. It also exposes kill flags and a
 * maximum time.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface Adapter {
  public Connection getConnection() throws Exception;

  public boolean isConnectionReused();

  public void finished() throws Exception;

  public void handleException(SQLException e, String sql) throws Exception;

  public TransactionOption getTransactionOption();

  public TransactionHandler getTransactionHandler();

  public boolean isKillable();

  public Long getMaxTime();

  public boolean isKillViaMonitor();
}
