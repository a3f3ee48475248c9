package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.poller.httpmodule.PollerHttpClient;
import com.calvodex.eum.poller.httpmodule.PollerProxyConfig;
import com.calvodex.eum.util.EUMLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs ConfigDataReceiver tasks on a shared scheduled pool and holds the one HTTP client they all
 * use.
 */
class ConfigDataReceiverExecutor {

    private static final String MODULE = "AGENT";

    private static class ConfigDataReceiverThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            String namePrefix = "ConfigDataReceiverExecutor-";
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            // Daemon threads do not keep the JVM running when it exits.
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Up to 10 receivers can run at once; any more wait in the queue.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors
            .newScheduledThreadPool(10, new ConfigDataReceiverThreadFactory());

    // Shared HTTP client for config data fetches, 10 connections per route
    private static final PollerHttpClient SHARED_HTTP_CLIENT = createSharedHttpClient();

    /**
     * Built once when the class loads, so the proxy settings are read at that point.
     */
    private static PollerHttpClient createSharedHttpClient() {
        PollerProxyConfig proxyConfig = PollerProxyConfig.buildProxyConfig();
        PollerHttpClient.Builder builder = new PollerHttpClient.Builder().pool(10, 10)
                .timeouts(ConfigDataReceiver.DEFAULT_CONNECT_TIMEOUT, ConfigDataReceiver.DEFAULT_SOCKET_TIMEOUT,
                        ConfigDataReceiver.DEFAULT_CONNECTION_REQUEST_TIMEOUT)
                .proxy(proxyConfig);

        return builder.build();
    }

    static PollerHttpClient getSharedHttpClient() {
        return SHARED_HTTP_CLIENT;
    }

    // Active task reference for POLLER_START_CONFIG
    private static final AtomicReference<ScheduledFuture<?>> ACTIVE_START_CONFIG_TASK = new AtomicReference<>();

    /**
     * Schedule a config data receiver task
     *
     * CANCELLATION LOGIC:
     * - POLLER_START_CONFIG: Cancel existing (interrupt if running) before scheduling
     * - Other request types: Schedule normally (no cancellation)
     */
    public static synchronized void scheduleConfigReceiver(ConfigDataReceiver receiver, long delay) {
        // Check if this is POLLER_START_CONFIG
        if (receiver.getRequestType() != null &&
            receiver.getRequestType().equals(ConfigDataReceiver.START)) {

            // Get and cancel existing POLLER_START_CONFIG task
            ScheduledFuture<?> existingTask = ACTIVE_START_CONFIG_TASK.get();
            // The method is synchronized so that get, cancel and set cannot interleave between two
            // START callers. cancel(true) interrupts a running task, which its isTaskCancelled
            // checks pick up; a task that has not started never runs. Other request types are not
            // tracked and cannot be cancelled here.
            if (existingTask != null && !existingTask.isDone()) {
                // Interrupt running task for immediate cancellation
                existingTask.cancel(true);
                LoggerUtil.ROOT_LOGGER.info("Cancelled existing POLLER_START_CONFIG task");
            }

            // Schedule new task
            ScheduledFuture<?> newTask = EXECUTOR_SERVICE.schedule(
                receiver, delay, TimeUnit.MILLISECONDS
            );

            // Store reference for future cancellation
            ACTIVE_START_CONFIG_TASK.set(newTask);

        } else {
            // Config updates and batch configs - schedule normally
            EXECUTOR_SERVICE.schedule(receiver, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Shuts down the executor and closes the shared HTTP client
     */
    public static void shutdown() {
        // Shutdown config executor
        EXECUTOR_SERVICE.shutdownNow();

        // Close shared HTTP client
        try {
            // shutdownNow interrupts running tasks without waiting for them to finish. A failure
            // to close is logged, not thrown.
            SHARED_HTTP_CLIENT.close();
            EUMLog.log(MODULE, "[ ConfigDataReceiverExecutor ] Shared HTTP client closed during shutdown");
        } catch (Exception e) {
            EUMLog.log(MODULE, "[ ConfigDataReceiverExecutor ] Error closing shared HTTP client during shutdown: " + e.getMessage());
        }
    }
}
