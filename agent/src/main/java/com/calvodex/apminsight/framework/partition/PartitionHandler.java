/*
 * Keeps one Partitioner per lookup key and, for each, a repeating row-count check that moves to a
 * new partition once the count exceeds the configured upper bound. Registration makes sure a
 * current partition exists, then starts the check at once at the configured frequency on a shared
 * scheduled executor. A swap runs immediately or is deferred to the next hour or day boundary,
 * depending on the params. Table lookups go to the partitioner registered under the given key.
 * Every createPartition and swapPartition call made here holds the partitioner's monitor.
 */
package com.calvodex.apminsight.framework.partition;

import com.calvodex.apminsight.framework.common.ExecutorsUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PartitionHandler {
	private static PartitionHandler handler = null;
	/**
	 * Keyed by the params' lookup info; a second registration under the same key replaces the
	 * first in this map, but its earlier check task keeps running.
	 */
	private Map<String, Partitioner> partitionerMap = new HashMap<String, Partitioner>();
	
	private PartitionHandler(){}
	
	public static PartitionHandler getInstance(){
		if ( handler == null ) {
			handler = new PartitionHandler();
		}
		return handler;
	}
	
	public void register(Partitioner partitioner) {
		if ( partitioner == null ) {
			throw new IllegalArgumentException("Partitioner to be registered cannot be null");
		}
		PartitionParams params = partitioner.getPartitionParams();
		if ( params == null ) {
			throw new RuntimeException("Partition params for the paritioner cannot be null");
		}
		// An existing partition is reused; only when none exists is a new one created, starting
		// now.
		PartitionInfo partitionInfo = partitioner.getAvailablePartition();
		if ( partitionInfo == null ) {
			partitionInfo = new PartitionInfo(params.getLookupInfo());
			partitionInfo.setStartTime(System.currentTimeMillis());
			synchronized ( partitioner ) {
				partitionInfo = partitioner.createPartition( partitionInfo);
			}
		}
		long checkFrequencyInMillis = partitioner.getPartitionParams().getCheckFrequency();
		// An initial delay of 0 runs the first check immediately, before the partitioner is put
		// into the map.
		ExecutorsUtil.getSingleThreadScheduledExecutor().scheduleAtFixedRate(new RowCheckTask(partitioner), 0, checkFrequencyInMillis, TimeUnit.MILLISECONDS);
		partitionerMap.put(params.getLookupInfo(), partitioner);
	}
	
	/**
	 * A key that was never registered makes get return null, and the call then throws
	 * NullPointerException.
	 */
	public String getCurrentPartitionTable(String lookupInfo, Object context) {
		return partitionerMap.get(lookupInfo).getAvailablePartition().getPartitionTable();
	}
	
	public String[] getTables(String lookupInfo, long startTime, long endTime, Object context) {
		PartitionInfo partitionInfo = new PartitionInfo(lookupInfo);
		partitionInfo.setStartTime(startTime);
		partitionInfo.setEndTime(endTime);
		return partitionerMap.get(lookupInfo).getPartitionTables(partitionInfo, context);
	}
	
	public String[] getTables(String lookupInfo, Object context) {
		return partitionerMap.get(lookupInfo).getPartitionTables(lookupInfo, context);
	}
	
	/**
	 * Only the end time is set, so the partitioner receives PartitionInfo's default start time.
	 */
	public String[] getOldTables(String lookupInfo, long endTime, Object context) {
		PartitionInfo partitionInfo = new PartitionInfo(lookupInfo);
		partitionInfo.setEndTime(endTime);
		return partitionerMap.get(lookupInfo).getPartitionTables(partitionInfo, context);
	}
	
	private Runnable getSwapTask( Partitioner partitioner) {
		return new SwapTask(partitioner);
	}

	/**
	 * Top of the next hour: 14:37:12 gives 15:00:00.000, and since Calendar is lenient by default,
	 * hour 24 rolls into the next day.
	 */
	private Date getEOH() {
		Calendar cal = Calendar.getInstance();
		cal.set( Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY) + 1) );
		cal.set( Calendar.MINUTE, 0);
		cal.set( Calendar.SECOND, 0);
		cal.set( Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * Midnight that starts tomorrow; a date past month end rolls over, so 31 January gives 1
	 * February 00:00.
	 */
	private Date getEOD() {
		Calendar cal = Calendar.getInstance();
		cal.set( Calendar.DATE, (cal.get(Calendar.DATE) + 1) );
		cal.set( Calendar.HOUR_OF_DAY, 0);
		cal.set( Calendar.MINUTE, 0);
		cal.set( Calendar.SECOND, 0);
		cal.set( Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	class RowCheckTask implements Runnable{
		final Partitioner partitioner;
		/**
		 * Volatile so that each run sees the future stored by an earlier run.
		 */
		private volatile ScheduledFuture<?> pendingSwap;
		public RowCheckTask( Partitioner partitioner) {
			this.partitioner = partitioner;
		}
		public void  run() {
			// A swap only happens when the count is strictly above the bound. While a delayed
			// swap is still pending, no further swap is scheduled.
			if ( pendingSwap != null && !pendingSwap.isDone() ) {
				return;
			}
			if ( partitioner.getRowCount() > partitioner.getPartitionParams().getUpperBound()) {
				switch ( partitioner.getPartitionParams().getSwapTime() ) {
				// IMMEDIATE swaps on the checking thread itself, within this run.
				case IMMEDIATE:
					getSwapTask(partitioner).run();
					break;
				case END_OF_HOUR:
					// The delay is the milliseconds left until the boundary, for example 23
					// minutes before the hour gives about 1,380,000.
					pendingSwap = ExecutorsUtil.getSingleThreadScheduledExecutor().schedule(getSwapTask(partitioner), getEOH().getTime()-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					break;
				case END_OF_DAY:
					pendingSwap = ExecutorsUtil.getSingleThreadScheduledExecutor().schedule(getSwapTask(partitioner), getEOD().getTime()-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					break;
				}
			}
		}
	}
	
	class SwapTask implements Runnable {
		final Partitioner partitioner;
		public SwapTask( Partitioner partitioner) {
			this.partitioner = partitioner;
		}
		public void run() {
			// Holding the monitor makes the swap and the creation of the next partition one step
			// relative to register's createPartition call on the same partitioner.
			synchronized ( partitioner ) {
				partitioner.swapPartition();
				PartitionInfo partitionInfo = new PartitionInfo(partitioner.getPartitionParams().getLookupInfo());
				partitionInfo.setStartTime(System.currentTimeMillis());
				partitioner.createPartition(partitionInfo);
			}
		}
	}
}
