package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.LoggerUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Takes a dump of all live threads of this JVM and writes it to the thread dump logger.
 */
public class ThreadDump {

	public static String threadDump() {
		StringBuilder dump = new StringBuilder();
		try {
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(threadMXBean.isObjectMonitorUsageSupported(), threadMXBean.isSynchronizerUsageSupported());
			dump.append("Full thread dump at ").append(System.currentTimeMillis()).append(" : ").append(threadInfos.length).append(" threads\n");
			for (ThreadInfo threadInfo : threadInfos) {
				dump.append('"').append(threadInfo.getThreadName()).append("\" Id=").append(threadInfo.getThreadId())
					.append(" ").append(threadInfo.getThreadState());
				if (threadInfo.getLockName() != null) {
					dump.append(" on ").append(threadInfo.getLockName());
				}
				if (threadInfo.getLockOwnerName() != null) {
					dump.append(" owned by \"").append(threadInfo.getLockOwnerName()).append("\" Id=").append(threadInfo.getLockOwnerId());
				}
				dump.append("\n");
				for (StackTraceElement element : threadInfo.getStackTrace()) {
					dump.append("\tat ").append(element).append("\n");
				}
				dump.append("\n");
			}
			LoggerUtil.THREAD_DUMP_LOGGER.info(dump.toString());
		} catch (Exception e) {
			EUMLog.log("Exception while taking thread dump : " + Util.getStackTrace(e));
		}
		return dump.toString();
	}
}
