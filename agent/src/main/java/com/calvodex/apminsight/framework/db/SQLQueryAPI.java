/*
 * Static entry points that run SQL through QueryTask subclasses. Most execute methods build a
 * task, either anonymous or from DefaultQueryTasks with a handler from DefaultRSHandlers, and run
 * it with executeBasedOnOpt. That means timeouts, transaction handling, error handling and cleanup
 * all come from QueryTask. Named queries are filled from loaded SQL files through TemplateAPI
 * before they run. The QueryEnvironment stored by initialize supplies the default adapter and
 * connection monitoring to every task. checkTxnOptAndThrowExp enforces whether a transaction must
 * or must not be open when a statement runs.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.CodedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLQueryAPI
{	
	/**
	 * Shared with QueryTask, which logs every SQL text at FINEST before running it.
	 */
	static final Logger LOGGER=Logger.getLogger(SQLQueryAPI.class.getName());
	/**
	 * Set by initialize and read by QueryTask for the default adapter and for monitoring; it is
	 * null until initialize runs.
	 */
	private static QueryEnvironment qEnv=null;
	public static void initialize(QueryEnvironment qEnvArg)
	{
		qEnv=qEnvArg;
	}
	public static QueryEnvironment getQueryEnvironment()
	{
		return qEnv;
	}
	public static void loadSQLFiles(String[] sqlFiles) throws Exception
	{
		TemplateAPI.scanAndLoadSQLFiles(sqlFiles);
	}
	public static void loadListedSQLFiles(String[] listFiles) throws Exception
	{
		// Expands the list files into SQL file names through TemplateAPI, then loads those names
		// exactly as loadSQLFiles does.
		loadSQLFiles(TemplateAPI.getListedFiles(listFiles));
	}
	public final static String getSQLString(String name) throws Exception
	{
		// These overloads pass the values as the handler context with a null VariableHandler;
		// TemplateAPI decides how each context type fills the template.
		return getSQLString(name, null, null);
	}
	public final static String getSQLString(String name, Object[][] values) throws Exception
	{
		return getSQLString(name, null, values);
	}
	public final static String getSQLString(String name, Object[] values) throws Exception
	{
		return getSQLString(name, null, values);
	}
	public final static String getSQLString(String name, Map values) throws Exception
	{
		return getSQLString(name, null, values);
	}
	public final static String getSQLString(String name, VariableHandler varHandler, Object handlerContext) throws Exception
	{
		return TemplateAPI.getFilledString(name, varHandler, handlerContext);
	}
	// ====== BEGIN OF EXECUTE QUERY APIs
	// ====== START OF STREAMED ExecuteQuery API
	public static Object executeQueryAndStreamResult(String sqlQuery, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception
	{
		return new StreamedExecutor(adapter, sqlQuery, handler, callBackData).executeBasedOnOpt();
	}
	// ====== END OF STREAMED ExecuteQuery API
	public static interface ResultSetHandler
	{
		/**
		 * Called with a result set and the caller's callBackData; the returned object becomes the
		 * result that executeQuery and the helpers below cast and return.
		 */
		public Object handleResult(ResultSet rs, Object callBackData) throws Exception;		
	}
	public static interface CountResultSetHandler extends ResultSetHandler
	{		
		/**
		 * Extra callback used by executeQueryWithRowCount to receive a total row count.
		 */
		public void setTotalRecordsCount(Long totalCount, Object callBackData);
	}
	@Deprecated
	public static TableDatasetModel getAsTableModel(String sqlQuery, String countSql, Adapter adapter) throws Exception
	{		
		TableDatasetModel tdm = new TableDatasetModel();
		// The model is filled in place by TDSTask, which also receives countSql.
		updateDataSetModel(tdm, sqlQuery, countSql, adapter);
		return tdm;
	}	
	public static void updateDataSetModel(TableDatasetModel tdm, String sqlQuery, String countSql, Adapter adapter)throws Exception
	{
		new DefaultQueryTasks.TDSTask(adapter, sqlQuery, countSql, tdm).executeBasedOnOpt();
	}
	public static String getResultFromVariable(String sqlQuery, String varName, Object initialVal, Object defaultVal, Adapter adapter) throws Exception
	{
		// String.valueOf turns a null result into the text "null" rather than returning null.
		return String.valueOf(new DefaultQueryTasks.ResultAsVariableTask(sqlQuery, varName,initialVal,defaultVal,adapter).executeBasedOnOpt());
	}
	public static Object getResultFromColumn(String sqlQuery, int columnIdx, String columnAlias,  Adapter adapter) throws Exception
	{
		return executeQuery(sqlQuery, new DefaultRSHandlers.ValueFromColumn(columnIdx, columnAlias), null, adapter);	
	}	
	public static Object getResultFromColumn( String sqlQuery, int columnIdx, String columnAlias,Class<?> columnType, Adapter adapter) throws Exception
	{
		return executeQuery(sqlQuery, new DefaultRSHandlers.ValueFromColumn(columnIdx, columnAlias,columnType), null, adapter);
	}	
	public static Object getResultAsListFromColumn(String sqlQuery, int columnIdx, String columnAlias, Adapter adapter) throws Exception
	{
		return executeQuery(sqlQuery, new DefaultRSHandlers.ColumnAsList(columnIdx, columnAlias), null, adapter);
	}	
	public static Object getResultAsListFromColumn( String sqlQuery, int columnIdx, String columnAlias, Class<?> columnType, Adapter adapter) throws Exception
	{
		return executeQuery(sqlQuery, new DefaultRSHandlers.ColumnAsList(columnIdx, columnAlias, columnType), null, adapter);
	}	
	public static ArrayList<Object[]> getAsListOfArray(String sqlQuery, Adapter adapter) throws Exception
	{
		// Passes -1 as the column count to the fillable-array handler.
		return getAsListOfFillableArray(sqlQuery, -1, adapter);
	}
	@SuppressWarnings("unchecked")
	public static ArrayList<Object[]> getAsListOfFillableArray(String sqlQuery, int columnCount, Adapter adapter) throws Exception
	{
		// The cast holds only because the handler produces an ArrayList of Object arrays.
		return (ArrayList<Object[]>) executeQuery(sqlQuery, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount), null, adapter);
	}	
	public static String getAsCSV(String sqlQuery, int resultIndex, char separator, boolean quote, Adapter adapter) throws Exception
	{
		return (String)executeQuery(sqlQuery, new DefaultRSHandlers.CSVHandler(resultIndex, separator, quote), null, adapter);
	}	
	public static Object getFirstValue(String sqlQuery, Adapter adapter) throws Exception
	{
		return executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultHandler(), null, adapter);
	}	
	public static String getResultAsHtmlTable(String query, Adapter adapter) throws Exception
	{
		return (String)executeQuery(query, new DefaultRSHandlers.HtmlTableHandler(), null, adapter);
	}	
	public static Object[] getFirstResultAsArray(String sqlQuery, Adapter adapter) throws Exception
	{
		return (Object[])executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsArray(), null, adapter);
	}
	public static void fillFirstResultInMap(String sqlQuery, Map resultMap, Adapter adapter) throws Exception
	{
		executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsMap(resultMap), null, adapter);
	}
	public static ArrayList getAsList(String sqlQuery, int resultIndex, Adapter adapter) throws Exception
	{
		return getAsList(sqlQuery, resultIndex, false, adapter);
	}
	public static ArrayList getAsList(String sqlQuery, int resultIndex, boolean includeNull, Adapter adapter) throws Exception
	{
		return (ArrayList)executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsList(resultIndex, includeNull), null, adapter);
	}
	public static Map getAsMapForColumnKey(String sqlQuery, int keyIndex, boolean includeKeyColumn, Adapter adapter) throws Exception
	{
		return (java.util.Map)executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsMapForColumnKey(keyIndex, includeKeyColumn), null, adapter);
	}
	public static int executeStaticUpdate(String queryName, Adapter adapter) throws Exception
	{
		return executeUpdate(queryName, null, null, adapter);
	}
	public static int executeUpdate(String queryName, Object[][] values, Adapter adapter) throws Exception
	{
		return executeUpdate(queryName, null, values, adapter);
	}
	public static int executeUpdate(String queryName, Map values, Adapter adapter) throws Exception
	{
		return executeUpdate(queryName, null, values, adapter);
	}
	public static int executeUpdate(String queryName, Object[] values, Adapter adapter) throws Exception
	{
		return executeUpdate(queryName, null, values, adapter);
	}
	
	public static int executeUpdate(String queryName, VariableHandler varHandler, Object handlerContext, Adapter adapter) throws Exception
	{
		// Fills the named template first; the filled text then runs and is also the infoForError
		// reported to the adapter on failure.
		String filledSql=getSQLString(queryName, varHandler, handlerContext);
		return executeUpdate(filledSql, adapter);
	}	
	public static int executeUpdate(String sql, Adapter adapter) throws Exception
	{
		// -1 is the default returned when the adapter handles an SQLException, so callers get -1
		// instead of an update count.
		QueryTask t = new QueryTask(adapter, sql, -1 )
		{
			@Override
			public Object executeTask() throws Exception
			{
				// Checks the adapter's own transaction option, the same option passed to the
				// transaction handler, inside the task and before the update runs.
				checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);				
				return executeUpdate(sql);
			}};
		// The update count is autoboxed by the task, and the default -1 is also an Integer, so the
		// unboxing cast holds on both paths.
		return (Integer) t.executeBasedOnOpt();
	}	
	public static int executeUpdateWithoutFKCheck(String sqlQuery, Adapter adapter) throws Exception
	{		
		return (Integer)new FKDisabledUpdator(adapter, sqlQuery).executeBasedOnOpt();
	}
	
	public static Object executeQueryWithRowCount(String sql, CountResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception
	{
		return new DefaultQueryTasks.CountQueryTask(adapter, sql, handler, callBackData).executeBasedOnOpt();
	}
	
	public static Object executeQueryWithLimit(String sql, int limit, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception
	{
		return new DefaultQueryTasks.LimitQueryTask(adapter, sql, handler, callBackData, limit).executeBasedOnOpt();
	}
	
	/**
	 * Runs as a query but returns the statement's update count; st is set because executeQuery
	 * created it. The default on a handled error is -1.
	 */
	public static int executeSelectIntoOutQuery(String sql, Adapter adapter) throws Exception
	{
		QueryTask t= new QueryTask(adapter, sql, -1)
		{
			@Override
			public Object executeTask() throws Exception
			{
				executeQuery(sql);
				return st.getUpdateCount();
			}};
		return (Integer)t.executeBasedOnOpt();
	}
	public static Object executeQuery(String sql, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception
	{
		return new DefaultQueryTasks.ResultSetHandlerTask(adapter, sql, handler, callBackData).executeBasedOnOpt();
	}
	public static boolean execute(String sql, Adapter adapter) throws Exception
	{
		// false is the value returned when the adapter handles an SQLException.
		QueryTask t= new QueryTask(adapter, sql, false)
		{
			@Override
			public Object executeTask() throws Exception
			{
				// Unlike executeUpdate, this requires an open transaction whatever the adapter's
				// option is, throwing CodedException NOT_IN_TXN otherwise.
				checkTxnOptAndThrowExp(TransactionOption.TXN_SHOULD_EXIST, adapter);
				return executeStmt(sql);
			}};
		return (Boolean)t.executeBasedOnOpt();
	}
	public static void executeUpdateSQLs(final List<String> sqlList, final Adapter adapter) throws Exception
	{
		// The whole list is the infoForError, so a handled SQLException reports every statement;
		// the default result is null.
		QueryTask t= new QueryTask(adapter, sqlList, null)
		{
			@Override
			public Object executeTask() throws Exception
			{
				checkTxnOptAndThrowExp(TransactionOption.TXN_SHOULD_EXIST, adapter);
				// All statements share one task's statement and connection, in list order. The
				// first failure stops the loop, so later statements never run. An SQLException
				// goes to the adapter, and any other exception propagates.
				for(int i=0;i< sqlList.size();i++)
				{
					LOGGER.log(Level.FINEST, "SQL Query is {0}", sqlList.get(i));
					System.out.println("APMInsight - Query executed from the list is "+sqlList.get(i));
					executeUpdate(sqlList.get(i));
				}
				return null;
			}};
		t.executeBasedOnOpt();
	}
	// ====== END OF EXECUTE QUERY APIS
	public static boolean killConn(Long connId, Adapter adapter, boolean ignoreOtherExceptions) throws Exception
	{
		final String sql = "kill " + connId ;
		QueryTask t = new QueryTask(adapter, sql, false)
		{
			@Override
			public Object executeTask() throws Exception
			{
				try
				{
					return executeStmt( sql );
				}
				catch(SQLException se)
				{
					// An SQL error code of 1094 is swallowed without output; other SQL errors are
					// printed. Both fall through to return false.
					if(se.getErrorCode() !=  1094)
					{
						se.printStackTrace();
					}
				}
				catch(Exception e)
				{
					// With ignoreOtherExceptions false, a non-SQL exception propagates through
					// _executeTask, which still closes the task.
					if( ignoreOtherExceptions == false)
					{
						throw e;
					}
					else
					{
						e.printStackTrace();
					}
				}
				return false;
				
			}
		};
		// Calls _executeTask directly, not executeBasedOnOpt, so the kill runs on the current
		// thread with no transaction handler or timeout. This is the call
		// executeForSameThreadKillOpt makes once its wait expires.
		return (Boolean)t._executeTask();
	}
	private SQLQueryAPI()
	{
		//private constructor.
	}
	public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, Adapter adapter) throws Exception
	{
		// Asks the adapter's transaction handler whether a transaction is open now.
		boolean txnExists =  adapter.getTransactionHandler().txnExists();
		checkTxnOptAndThrowExp(txnOpt, txnExists);
	}
	public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, boolean txnExists) throws Exception
	{
		// Any other option, including null, passes unchecked. For example, TXN_SHOULD_EXIST with
		// no open transaction throws NOT_IN_TXN, while TXN_SHOULD_NOT_EXIST inside one throws
		// TXN_SHOULD_NOT_EXIST.
		if(txnOpt ==  TransactionOption.TXN_SHOULD_EXIST)
		{
			if(!txnExists)
			{
				throw new CodedException("NOT_IN_TXN","Not in Transaction");
			}
		}
		else if(txnOpt ==  TransactionOption.TXN_SHOULD_NOT_EXIST)
		{
			if(txnExists)
			{
				throw new CodedException("TXN_SHOULD_NOT_EXIST","Transaction should not exist");
			}
		}
	}
}
