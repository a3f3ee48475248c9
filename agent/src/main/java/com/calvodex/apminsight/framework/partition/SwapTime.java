package com.calvodex.apminsight.framework.partition;

/**
 * When a partition that has grown past its upper bound is swapped for a new one.
 */
public enum SwapTime {
	IMMEDIATE,
	END_OF_HOUR,
	END_OF_DAY;
}
