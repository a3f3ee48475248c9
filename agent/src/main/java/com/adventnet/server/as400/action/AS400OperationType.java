/*
 * Names the two operations the AS400 action handler accepts and converts an operation string to
 * one of them. Blank or unknown names return null instead of throwing.
 */
package com.adventnet.server.as400.action;

import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

public enum AS400OperationType {

	DISCOVER_CHILD,
	DISCOVER_MON_JOB_GROUP;

	private static final EnterpriseAppLogger LOGGER =
			new EnterpriseAppLogger(AS400OperationType.class.getName());

	public static AS400OperationType fromString(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}

		try {
			// valueOf is case-sensitive, so "discover_child" yields null.
			return AS400OperationType.valueOf(value);
		} catch (IllegalArgumentException e) {
			LOGGER.debug("Unknown AS400OperationType value: {}", value);
			return null;
		}
	}
}
