package com.calvodex.apminsight.framework.db;

/**
 * What a task asks of the transaction it runs in: TXN_SHOULD_EXIST needs one (the handler begins
 * one when none is open), TXN_SHOULD_NOT_EXIST must run outside any.
 */
public enum TransactionOption {
	TXN_SHOULD_EXIST,
	TXN_SHOULD_NOT_EXIST
}
