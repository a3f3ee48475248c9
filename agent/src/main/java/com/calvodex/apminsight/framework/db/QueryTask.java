/*
 * Runs one unit of database work: a subclass implements executeTask and calls executeQuery,
 * executeUpdate or executeStmt. Those methods open one connection and one statement from the
 * adapter on first use, and keep the last result set. executeBasedOnOpt picks how to run it. If
 * the adapter is killable but not killed via the monitor, the work runs on a helper thread with a
 * timeout; otherwise a TaskImpl goes to the adapter's transaction handler. Either way _executeTask
 * turns a handled SQLException into defaultVal and always calls close, which releases the
 * resources, unregisters the monitored id and calls adapter.finished.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.Task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

abstract class QueryTask {
	
	final Adapter adapter;
	final Object infoForError;
	final Object defaultVal;
	Connection con;
	Statement st;
	ResultSet rs;
	/**
	 * Written on the thread that opens the connection and read by the waiting thread in
	 * executeForSameThreadKillOpt, hence volatile; it stays null when the adapter is not killable
	 * or the id query returns no row.
	 */
	volatile Long connId;
	
	QueryTask(Adapter adapter, Object infoForError, Object defaultVal)
	{
		// A null adapter falls back to the query environment's default, so SQLQueryAPI.initialize
		// must have run before such a task is built.
		this.adapter=adapter!=null? adapter :SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
		this.defaultVal=defaultVal;
		this.infoForError=infoForError;
	}
	
	ResultSet executeQuery(String sql) throws Exception
	{
		SQLQueryAPI.LOGGER.log(Level.FINEST, "SQL Query is {0}", sql);
		// Closing the previous result set first lets several calls in one task share the same
		// statement; only executeQuery's result is kept in rs.
		closeRS();
		rs=getStmtForExec().executeQuery(sql);
		return rs;
	}
	int executeUpdate(String sql) throws Exception
	{
		SQLQueryAPI.LOGGER.log(Level.FINEST, "SQL Query is {0}", sql);
		closeRS();
		return getStmtForExec().executeUpdate(sql);
	}
	boolean executeStmt(String sql) throws Exception
	{
		SQLQueryAPI.LOGGER.log(Level.FINEST, "SQL Query is {0}", sql);
		closeRS();
		return getStmtForExec().execute(sql);
	}
	Statement getStmtForExec() throws Exception
	{
		if(st==null)
		{
			st=getConnection().createStatement();
		}
		return st;
	}
	final Connection getConnection() throws Exception
	{		
		if(con==null)
		{
			con=adapter.getConnection();
			// Registration runs once, right after the connection opens, so the id is known before
			// any of the task's SQL runs.
			addConnForMonitoring();
		}
		return con;
	}
	private void addConnForMonitoring() throws Exception
	{
		if(adapter.isKillable()==false)
		{
			return;
		}
		String conStr = "select connection_id()";
		ResultSet crs  =null;
		Statement cst  =null;
		try
		{
			cst=con.createStatement();
			crs=cst.executeQuery(conStr);
			if(crs.next())
			{
				// The cast requires the driver to return the id as a Long.
				connId = (Long)crs.getObject(1);
			}
		}
		finally
		{
			if(crs !=null)
			{
				try
				{
					crs.close();
				}catch (Exception e)
				{
					//Ignore.
				}
			}
			if(cst != null)
			{
				try
				{
					cst.close();
				}catch (Exception e)
				{
					//Ignore.
				}
			}
		}
		if(connId !=null )
		{
			if(adapter.isKillViaMonitor())
			{
				// Only the monitor path registers the id with the adapter's max time; the
				// same-thread path kills the connection from executeForSameThreadKillOpt instead.
				SQLQueryAPI.getQueryEnvironment().addConnectionForMonitoring(connId, adapter.getMaxTime());
				
			}
		}
	}
	void closeRS()
	{
		if(rs!=null)
		{
			try
			{
				rs.close();
				rs=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	void closeStmt()
	{
		if(st!=null)
		{
			try
			{
				st.close();
				st=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	void closeCon()
	{
		// A reused connection is left open and con keeps its reference.
		if(adapter.isConnectionReused())
		{
			return;
		}
		System.out.println("APMInsight - Going to close the connection");
		System.out.println("APMInsight - The Adapter instance is " + adapter.getClass().getName());
		System.out.println("APMInsight - The Txn Handler instance is " + adapter.getTransactionHandler().getClass().getName());
		Thread.dumpStack();
		if(con!=null)
		{
			try
			{
				con.close();
				con=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	void close() throws Exception
	{
		closeRS();
		closeStmt();
		closeCon();
		// This condition mirrors the registration in addConnForMonitoring, so only ids that were
		// added get removed.
		if(connId!=null &&  adapter.isKillViaMonitor())
		{
			SQLQueryAPI.getQueryEnvironment().removeConnectionFromMonitoring(connId);
		}
		adapter.finished();
	}
	public Object _executeTask() throws Exception
	{		
		try
		{
			return executeTask();
		}
		catch(SQLException ex)
		{
			// Only SQLException reaches the adapter; if handleException returns normally,
			// defaultVal is returned. Other exceptions propagate after close has run.
			adapter.handleException(ex, String.valueOf(infoForError));			
		}
		finally
		{
			close();
		}
		return defaultVal;
	}
	protected abstract Object executeTask() throws Exception;
	
	private class TaskImpl implements Task
	{
		public Object execute(Object callBackData) throws Exception
		{
			return _executeTask();
		}
	}
	public final Object executeBasedOnOpt() throws Exception
	{
		if(adapter.isKillable())
		{
			if( adapter.isKillViaMonitor() == false )
			{
				return executeForSameThreadKillOpt();
			}
		}
		// Non-killable adapters and monitor-killed ones run on the caller's thread.
		return adapter.getTransactionHandler().invoke(new TaskImpl(), null, adapter.getTransactionOption());
	}
	
	/**
	 * Runs the task on a new thread and waits up to getMaxTime() seconds; a max time of 30 waits
	 * 30000 ms. If state is still 0 after that, the connection is killed, a server-shutdown
	 * SQLException goes to the adapter and defaultVal is returned.
	 */
	private final Object executeForSameThreadKillOpt() throws Exception
	{
		RunImpl rImpl = new RunImpl();
		// The lock is taken before the thread starts so its notify cannot come before wait begins;
		// wait releases the lock while blocked.
		synchronized(rImpl)
		{
			Thread t = new Thread(rImpl);
			t.start();
			rImpl.wait(adapter.getMaxTime() * 1000L );	
		}
		if(rImpl.state == 0)
		{
			SQLQueryAPI.killConn(connId, adapter, true);
			SQLException se = new SQLException( "ERROR 1053 (08S01) at line 1: Server shutdown in progress", "08S01", 1053);
			adapter.handleException(se, String.valueOf(infoForError));
			return defaultVal;
		}
		else if(rImpl.state == 2)
		{
			// State 2 rethrows the worker's throwable with its own type; a throwable that is
			// neither an Exception nor an Error is wrapped in a RuntimeException.
			if(rImpl.thrownEx instanceof Exception)
			{
				throw (Exception)rImpl.thrownEx;
			}
			else if( rImpl.thrownEx instanceof Error)
			{
				throw (Error)rImpl.thrownEx;
			}
			else
			{
				throw new RuntimeException(rImpl.thrownEx);
			}
		}
		// State 1: the transaction handler's result from the worker thread.
		return rImpl.result;
	}
	
	private class RunImpl implements Runnable
	{		
		/**
		 * 0 while running, 1 after a result, 2 after a throwable; volatile so the waiting thread
		 * sees the final value.
		 */
		private volatile int state = 0;
		private Throwable thrownEx = null;
		private Object result = null;
		
		public void run()
		{
			try
			{
				result = adapter.getTransactionHandler().invoke(new TaskImpl(), null, adapter.getTransactionOption());
				state = 1;
			}
			catch(Throwable exp)
			{
				thrownEx = exp;
				state = 2;
			}
			finally
			{
				// Notifying in finally wakes the waiter in every outcome, and state is written
				// before this block.
				synchronized(this)
				{
					this.notify();
				}
			}
		}
	} //end of RunImpl
}
