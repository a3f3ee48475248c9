package com.calvodex.apminsight.framework.common;

/**
 * A unit of work that a TransactionHandler runs.
 */
public interface Task {
	public Object execute(Object callBackData) throws Exception;
}
