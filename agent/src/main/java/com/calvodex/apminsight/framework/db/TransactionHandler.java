package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.Task;

/**
 * Runs query tasks in the transaction their TransactionOption asks for.
 */
public interface TransactionHandler {

	public Object invoke(Task task, Object callBackData, TransactionOption txnOption) throws Exception;

	/**
	 * Whether the calling thread is inside a transaction of this handler.
	 */
	public boolean txnExists();
}
