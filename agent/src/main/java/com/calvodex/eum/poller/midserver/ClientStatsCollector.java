package com.calvodex.eum.poller.midserver;

import com.calvodex.eum.agent.util.MidServerConstants;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * ClientStatsCollector monitors Nginx log files to collect client-specific metrics.
 * This class implements the singleton pattern to ensure only one instance is running
 * across the application.
 *
 * Key features:
 * - Monitors daily Nginx proxy log files (one file per day)
 * - Collects client IP, request count, and bytes transferred metrics
 * - Provides thread-safe access to collected metrics
 * - Implements efficient file pointer-based tailing for incremental reading
 *
 * The collector runs periodic tasks to tail each log file at regular intervals,
 * parsing the JSON-formatted logs to extract relevant metrics.
 * Newly generated log file is monitored on file rotation
 */
public class ClientStatsCollector {

    /**
     * Selects which handle, pointer and path fields a shared method works on. HTTP and TCP_APP_LOG
     * never share any of them.
     */
    enum LogType {
        HTTP,
        TCP_APP_LOG
    }

    /**
     * Nginx logs directory path - static and calculated once at class load time
     */
    private static final String NGINX_LOGS_DIR = new File(System.getProperty("eum.home")).getAbsolutePath()
            + File.separator + "nginx" + File.separator + "logs";

    /**
     * Date format for log file naming (e.g., "2025-01-27").
     * SimpleDateFormat is not thread-safe, so access to it is synchronized.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * HTTP proxy log file prefix
     */
    public static final String HTTP_PROXY_LOG_PREFIX = "proxy_json-";
    
    /**
     * TCP app log file prefix
     */
    public static final String TCP_APP_LOG_PREFIX = "tcp_app_log-";

    /**
     * Maximum number of log lines to process in one iteration per log file.
     */
    private static final int MAX_LINES_PER_ITERATION = 500;
    /**
     * Initialize the timezone of the date formatter from SystemTimeSource.getTimeZone()
     * so that log file names follow the system timezone. Falls back to the JVM default
     * timezone if it cannot be obtained.
     */
    static {
        // Static initializers run in source order, so this block runs before INSTANCE is built and
        // before any file name is formatted. If the system zone cannot be read, the formatter
        // keeps the JVM default zone, and the daily file name changes at that zone's midnight.
        try {
            LOG_DATE_FORMAT.setTimeZone(SystemTimeSource.getInstance().getTimeZone());
            MidServerInterface.log("[ClientStatsCollector] Successfully configured system timezone: " + LOG_DATE_FORMAT.getTimeZone().getID());
        } catch (Exception e) {
            MidServerInterface.log("[ClientStatsCollector] Error obtaining system timezone. Using JVM default: " + LOG_DATE_FORMAT.getTimeZone().getID());
            MidServerInterface.log("[ClientStatsCollector] Timezone configuration error", e);
        }
    }


    /**
     * Singleton instance of ClientStatsCollector.
     * Using static initialization for thread safety.
     */
    private static final ClientStatsCollector INSTANCE = new ClientStatsCollector();

    /**
     * Thread-safe map to store client statistics.
     * Key: Client IP address
     * Value: ClientStats object containing metrics for that client
     */
    private final Map<String, ClientStats> clientStatsMap = new ConcurrentHashMap<>();

    /**
     * Scheduler for periodic log monitoring tasks.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Task for HTTP log file monitoring.
     */
    private ScheduledFuture<?> httpLogTask;

    /**
     * Task for TCP log file monitoring.
     */
    private ScheduledFuture<?> tcpAppLogTask;

    /**
     * RandomAccessFile for HTTP log file.
     * Maintains a file pointer to track the position of the last read operation.
     */
    private RandomAccessFile httpLogRaf;

    /**
     * RandomAccessFile for TCP log file.
     * Maintains a file pointer to track the position of the last read operation.
     */
    private RandomAccessFile tcpAppLogRaf;

    /**
     * Current position of the file pointer for HTTP log file.
     * This is used to track where to start reading on the next iteration.
     */
    private long httpLogFilePointer = 0;

    /**
     * Current position of the file pointer for TCP log file.
     * This is used to track where to start reading on the next iteration.
     */
    private long tcpAppLogFilePointer = 0;

    /**
     * Current HTTP log file path.
     * Used to detect daily log rotation.
     */
    private String currentHttpLogPath;

    /**
     * Current TCP log file path.
     * Used to detect daily log rotation.
     */
    private String currentTcpAppLogPath;

    /**
     * Timestamp of the last time metrics were cleared.
     */
    private long lastStatsClearTime = 0;

    /**
     * Counter to track the number of log entries read from the TCP app log.
     */
    private final AtomicLong tcpAppLogRequestCount = new AtomicLong(0);

    /**
     * Private constructor to enforce singleton pattern.
     * No initialization code needed here as fields are initialized inline.
     */
    private ClientStatsCollector() {
        // Intentionally empty - all initialization is done in field declarations
    }

    /**
     * Returns the singleton instance of ClientStatsCollector.
     *
     * @return The singleton instance of ClientStatsCollector
     */
    public static ClientStatsCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the HTTP proxy log file path for the current date.
     *
     * @return The current HTTP proxy log file path
     */
    protected String getCurrentHttpLogFilePath() {
        String logDate;
        // The two scheduler threads format dates concurrently, so every use of the shared
        // SimpleDateFormat holds its lock. The result looks like
        // <eum.home>/nginx/logs/proxy_json-yyyy-MM-dd.log.
        synchronized (LOG_DATE_FORMAT) {
            logDate = LOG_DATE_FORMAT.format(new Date());
        }
        return NGINX_LOGS_DIR + File.separator +  HTTP_PROXY_LOG_PREFIX + logDate + ".log";
    }

    /**
     * Constructs the path to the current TCP app log file based on today's date.
     * Log files follow the format: tcp_app_log-YYYY-MM-DD.log
     *
     * @return The path to today's TCP app log file
     */
    public String getCurrentTcpAppLogFilePath() {
        String logDate;
        synchronized (LOG_DATE_FORMAT) {
            logDate = LOG_DATE_FORMAT.format(new Date());
        }
        return NGINX_LOGS_DIR + File.separator + TCP_APP_LOG_PREFIX + logDate + ".log";
    }

    /**
     * Starts the log file monitoring tasks.
     * This method:
     * 1. Creates a thread pool for the log monitoring tasks
     * 2. Opens the current date's HTTP proxy log file
     * 3. Starts a periodic task to tail the HTTP log file
     * 4. Opens the current date's TCP app log file (if the app log exporter is enabled)
     * 5. Starts a periodic task to tail the TCP app log file (if the app log exporter is enabled)
     * 6. Initializes the necessary resources
     *
     * The method is safe to call multiple times - it will only initialize
     * resources if they haven't been initialized already.
     */
    public synchronized void start() {
        // A stopped collector has a null scheduler, so calling start after stop builds a fresh
        // pool and reopens both files.
        if (scheduler != null && !scheduler.isShutdown()) {
            // Already running, nothing to do
            log("Nginx log file monitoring for client metrics is already running.");
            return;
        }

        // Initialize the lastStatsClearTime to now 
        if ( lastStatsClearTime == 0 ) {
            // This is only set when zero, so a clear time already recorded by fetchAndClearMetrics
            // is kept. Stop resets it to zero.
            lastStatsClearTime = System.currentTimeMillis();
        }

        log("Starting Nginx log file monitoring for client metrics.");

        // Create a scheduler with a fixed pool of threads
        scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            // Two threads let the HTTP and TCP tasks run side by side, so the 10 second wait in
            // one task's retry path does not stall the other. Daemon threads do not keep the JVM
            // alive.
            private int threadCount = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                thread.setName("ClientMetricCollector-Thread-" + (++threadCount));
                return thread;
            }
        });

        // Initialize HTTP log file
        currentHttpLogPath = getCurrentHttpLogFilePath();

        // At start the pointer is set to the file's current length, so lines written before start
        // are never counted. Only a later reopen reads a file from offset 0. A failure here leaves
        // the handle null, and the task takes the retry path.
        try {
            File httpLogFile = new File(currentHttpLogPath);
            if (!httpLogFile.exists()) {
                // File does not exist yet, retry on next schedule
                log("HTTP log file does not exist yet: " + currentHttpLogPath + ", will retry on next check");
            } else {
                // Open the file for reading
                httpLogRaf = new RandomAccessFile(currentHttpLogPath, "r");
                // Position at the end of the file to only process new entries
                httpLogFilePointer = httpLogRaf.length();
                log("Opened HTTP log file: " + currentHttpLogPath);
            }
        } catch (Exception e) {
            // Log the error but continue - the task will retry opening the file on next schedule
            log("Error opening HTTP log file: " + e.getMessage(), e);
        }

        // Schedule HTTP log file monitoring task every 500ms
        httpLogTask = scheduler.scheduleWithFixedDelay(
                () -> readLogFile(httpLogRaf, LogType.HTTP),
                0, 500, TimeUnit.MILLISECONDS
        );

        // Initialize and start TCP log file monitoring if enabled
        if (MidServerConstants.isAppLogExporterEnabled()) {
            // Initialize TCP log file
            currentTcpAppLogPath = getCurrentTcpAppLogFilePath();
            
            // This runs only when the app log exporter is enabled. Otherwise no TCP task exists,
            // the TCP handle stays null and tcpAppLogRequestCount stays 0.
            try {
                File tcpLogFile = new File(currentTcpAppLogPath);
                if (!tcpLogFile.exists()) {
                    // File does not exist yet, retry on next schedule
                    log("TCP log file does not exist yet: " + currentTcpAppLogPath + ", will retry on next check");
                } else {
                    // Open the file for reading
                    tcpAppLogRaf = new RandomAccessFile(currentTcpAppLogPath, "r");
                    // Position at the end of the file to only process new entries
                    tcpAppLogFilePointer = tcpAppLogRaf.length();
                    log("Opened TCP log file: " + currentTcpAppLogPath);
                }
            } catch (Exception e) {
                // Log the error but continue - the task will retry opening the file on next schedule
                log("Error opening TCP log file: " + e.getMessage(), e);
            }

            // Schedule TCP log file monitoring task every 500ms
            tcpAppLogTask = scheduler.scheduleWithFixedDelay(
                    () -> readLogFile(tcpAppLogRaf, LogType.TCP_APP_LOG),
                    0, 500, TimeUnit.MILLISECONDS
            );
        }

        log("Started Nginx log file monitoring tasks for date-based log files.");
    }

    /**
     * Stops the log file monitoring tasks.
     * This method:
     * 1. Cancels all running tasks
     * 2. Closes the Log files
     * 3. Shuts down the scheduler
     * 4. Clears all collected metrics
     * 5. Resets internal state
     */
    public synchronized void stop() {
        // Everything below is skipped when the collector is not running, so calling stop twice
        // only logs.
        log("Stopping log file monitoring for client metrics.");

        if (scheduler != null && !scheduler.isShutdown()) {

            // Cancel running tasks
            if (httpLogTask != null) {
                // cancel(true) interrupts a run in progress, including the 10 second sleep in the
                // retry path. That run then ends in readLogFile's catch block.
                httpLogTask.cancel(true);
                httpLogTask = null;
            }

            if (tcpAppLogTask != null) {
                tcpAppLogTask.cancel(true);
                tcpAppLogTask = null;
            }

            // Close the Log files
            closeLogFiles();

            // Cleanup resources
            scheduler.shutdownNow();
            // This waits at most 5 seconds. State is reset below whether or not the threads have
            // ended.
            try {
                // Wait a bit for clean shutdown
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    log("Scheduler did not terminate in time.");
                }
            } catch (InterruptedException e) {
                log("Interrupted while waiting for scheduler termination: " + e.getMessage(), e);
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }

            // Nulling the scheduler is what lets the next start() run instead of returning early.
            scheduler = null;

            // Reset state
            lastStatsClearTime = 0;
            httpLogFilePointer = 0;
            tcpAppLogFilePointer = 0;
            currentHttpLogPath = null;
            currentTcpAppLogPath = null;

            // Reset the tcpAppLogRequestCount
            tcpAppLogRequestCount.set(0);

            // Clear metrics
            clientStatsMap.clear();

            log("Stopped log file monitoring for client metrics.");
        }
    }

    /**
     * Returns the timestamp of the last time metrics were cleared.
     *
     * @return The timestamp of the last time metrics were cleared.
     */
    public long getLastMetricClearTime() {
        // This is zero before the first start and after stop.
        return lastStatsClearTime;
    }

    /**
     * Fetches and clears all collected client metrics.
     *
     * @return A copy of all collected client metrics
     */
    public Map<String, ClientStats> fetchAndClearMetrics() {
        // The finally block records the clear time even if logging or copying throws. Each entry
        // is removed from the map as it is copied, so the copy holds the removed ClientStats
        // objects. Lines processed after an entry is removed go into fresh objects.
        Map<String, ClientStats> snapshot = new HashMap<>();
        try {
            log("Fetching client metrics : " + clientStatsMap);
            // Return a copy of all collected client metrics
            for (String clientIp : clientStatsMap.keySet()) {
                ClientStats stats = clientStatsMap.remove(clientIp);
                if (stats != null) {
                    snapshot.put(clientIp, stats);
                }
            }
            return snapshot;
        } finally {
            // Clear all collected metrics
            clearMetrics();
        }
    }

    /**
     * Returns the total number of log entries processed from the TCP app log.
     *
     * @return The current count of processed TCP log entries
     */
    public AtomicLong getTcpAppLogRequestCount() {
        // Returns the live counter, not a snapshot. Fetching metrics does not reset it; only stop
        // does.
        return tcpAppLogRequestCount;
    }

    /**
     * Clears all collected client metrics.
     * This method:
     * 1. Relies on fetchAndClearMetrics having removed the collected client metrics
     * 2. Updates the last clear timestamp
     */
    private void clearMetrics() {
        log("Clearing client metrics.");
        lastStatsClearTime = System.currentTimeMillis();
        log("Client metrics cleared.");
    }

    /**
     * Reads new log entries from the log file using the provided RandomAccessFile.
     * This method implements an efficient "tail" operation by:
     * 1. Tracking the file pointer position from the last read using the provided file pointer
     * 2. Only reading new content added since the last iteration
     * 3. Processing each new line in the log file
     * 4. Limiting the number of lines processed in one iteration to avoid blocking
     *
     * The method handles the case where the log file has been deleted
     * by closing it and resetting the file pointer to the beginning of the file.
     * 
     * Note: Date changes are automatically handled by the path comparison logic - when the date 
     * changes, the log file path changes, which triggers the reopening of the RandomAccessFile
     * with the new path, providing automatic transition to the new date's log file.
     *
     * @param raf The RandomAccessFile instance to read from
     * @param logType The type of log being processed (HTTP or TCP_APP_LOG)
     */
    private void readLogFile(RandomAccessFile raf, LogType logType) {
        // raf is the field's value when this run started, because the scheduled lambda reads the
        // field on each run. A handle opened or closed elsewhere is picked up on the next run.
        try {
            // Get the current log file path
            String newPath = logType == LogType.HTTP ?
                    getCurrentHttpLogFilePath() : getCurrentTcpAppLogFilePath();

            String currentPath = logType == LogType.HTTP ? currentHttpLogPath : currentTcpAppLogPath;

            // Check if we need to use a different log file (date might have changed, might have closed the raf due to file deletion)
            if (!newPath.equals(currentPath)) {
                // A null stored path also counts as a change, as does a new day in the formatter's
                // time zone. Remaining lines of the old file are read first.
                long oldFilePointer = logType == LogType.HTTP ? httpLogFilePointer : tcpAppLogFilePointer;
                if (raf == null || raf.length() <= oldFilePointer) {
                    log("Daily log rotation detected - path changed from " + currentPath + " to " + newPath + " for " + logType);
                    reopenLogFileWithNewPath(logType, newPath);
                    // Nothing is read in this run. The new file is read from offset 0 on the next run,
                    // 500 ms later.
                    return; // Exit this iteration, new file will be processed in next run
                }
            }

            if (raf == null) {
                // The handle is null when the file was missing at start, was deleted, or failed to
                // open. Sleeping on the scheduler thread makes this fixed-delay task retry about
                // every 10.5 seconds instead of every 500 ms.
                Thread.sleep(TimeUnit.SECONDS.toMillis(10));
                // Try to open the file
                log("Attempting to open " + logType + " log file: " + newPath);
                reopenLogFileWithNewPath(logType, newPath);
                return;
            }
            // Variable to store the position to update the file pointer to read the next set of logs
            long currentFilePointer = logType == LogType.HTTP ? httpLogFilePointer : tcpAppLogFilePointer;

            // Check whether there is new content
            long fileLength = raf.length();
            // Only growth past the stored offset is read. Equal length means no new lines, and the
            // pointer is kept.
            if (fileLength > currentFilePointer) {
                // There's new content to read
                // Move to last read position
                raf.seek(currentFilePointer);

                String line;
                int linesRead = 0;

                // Read new lines until we reach the end of the file or hit our limit
                while (linesRead < MAX_LINES_PER_ITERATION && (line = raf.readLine()) != null) {
                    // processLogLine catches its own parse errors, so one bad line is logged and
                    // skipped without ending the batch.
                    processLogLine(line, logType);
                    linesRead++;
                }

                // Update the counter with the number of new lines by the load balancer
                if (logType == LogType.TCP_APP_LOG) {
                    // Counts every line read, including lines that failed to parse.
                    tcpAppLogRequestCount.addAndGet(linesRead);
                }

                // Update the file pointer (lines were read)
                currentFilePointer = raf.getFilePointer();
                
                // If we hit the limit, log a message but continue (next iteration will continue from the last read position)
                if (linesRead == MAX_LINES_PER_ITERATION && raf.readLine() != null) {
                    // We didn't read to the end yet, but we've reached our limit for this iteration
                    // Reset to last position so we can continue reading in next iteration
                    raf.seek(currentFilePointer);
                    // The probe readLine above moves past one more line, and the seek back undoes
                    // it so that line is read first on the next run. For example, 1,200 new lines
                    // are read as 500, 500 and 200 over three runs.
                    log("Reached max lines limit (" + MAX_LINES_PER_ITERATION + ") for " + logType + " log, will continue in next iteration");
                }
            }
            
            // Update the appropriate file pointer
            if (logType == LogType.HTTP) {
                // This is written even when nothing was read, in which case the value is
                // unchanged.
                httpLogFilePointer = currentFilePointer;
            } else {
                tcpAppLogFilePointer = currentFilePointer;
            }

        } catch ( Throwable throwable ) {

            // When the file still exists, the handle is kept and the pointer is not advanced, so
            // the next run starts from the last stored offset. A deleted file drops the handle
            // instead.
            String currentPath = logType == LogType.HTTP ? currentHttpLogPath : currentTcpAppLogPath;
            if (currentPath != null) {
                File logFile = new File(currentPath);

                if (!logFile.exists()) {
                    log("Error caused by file deletion during I/O operations for " + logType + " log: " + currentPath);
                    // Close the raf and reset the pointer
                    try {
                        // The path is left unchanged, so the next run finds a null handle, waits
                        // 10 seconds, and reopens the file from offset 0 if it exists again.
                        closeAndResetLogFile(logType);  // NOSONAR
                    } catch (Throwable t) {
                        log("Error closing and resetting " + logType + " log file: " + t.getMessage(), t);
                    }
                } else {
                    // File exists but other error occurred
                    log("Error while reading " + logType + " log file: " + throwable.getMessage(), throwable);
                }
            } else {
                // Null path case
                log("Error while reading " + logType + " log file: " + throwable.getMessage(), throwable);
            }
        }
    }

    /**
     * Reopens a log file with a new path.
     * This method is called when we detect that the log file path has changed.
     *
     * @param logType The type of log to reopen
     * @param newPath The new path to use
     */
    private synchronized void reopenLogFileWithNewPath(LogType logType, String newPath) {
        // Shares the instance lock with start and stop, so a reopen cannot interleave with stop
        // closing handles, nor with the other task's reopen.
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        try {
            if (logType == LogType.HTTP) {
                // Close old file
                if (httpLogRaf != null) {
                    try {
                        httpLogRaf.close();
                        log("Closed old HTTP log file: " + currentHttpLogPath);
                    } catch (Exception e) {
                        log("Error closing HTTP log file: " + e.getMessage(), e);
                    }
                }

                // Open new file
                currentHttpLogPath = newPath;
                // The path is stored before the existence check, so a missing file is not seen as
                // another rotation. Later runs take the null-handle retry path.
                File logFile = new File(currentHttpLogPath);
                if (!logFile.exists()) {
                    log("HTTP log file does not exist: " + currentHttpLogPath +
                            ", will retry later");
                    httpLogRaf = null;
                    httpLogFilePointer = 0;
                    return;
                }

                // When switching to a new date's log, we should start from the beginning
                // since we want to process all entries for the new date
                httpLogRaf = new RandomAccessFile(currentHttpLogPath, "r");
                // Unlike start, which skips to the end, a reopened file is read from offset 0, so
                // entries written before the reopen are counted.
                httpLogFilePointer = 0; // Start from beginning of new day's file
                log("Opened new HTTP log file: " + currentHttpLogPath);
            } else {
                // Close old file
                if (tcpAppLogRaf != null) {
                    try {
                        tcpAppLogRaf.close();
                        log("Closed old TCP log file: " + currentTcpAppLogPath);
                    } catch (Exception e) {
                        log("Error closing TCP log file: " + e.getMessage(), e);
                    }
                }

                // Open new file
                currentTcpAppLogPath = newPath;
                File logFile = new File(currentTcpAppLogPath);
                if (logFile.exists()) {
                    // When switching to a new date's log, we should start from the beginning
                    // since we want to process all entries for the new date
                    tcpAppLogRaf = new RandomAccessFile(currentTcpAppLogPath, "r");
                    tcpAppLogFilePointer = 0; // Start from beginning of new day's file
                    log("Opened new TCP log file: " + currentTcpAppLogPath);
                } else {
                    log("TCP log file does not exist: " + currentTcpAppLogPath +
                            ", will retry later");
                    tcpAppLogRaf = null;
                    tcpAppLogFilePointer = 0;
                }
            }
        } catch (Exception e) {
            // The new path is already stored when opening fails, so the next run sees a null
            // handle and retries after the 10 second wait.
            log("Error reopening " + logType + " log file with new path: " + e.getMessage(), e);
            // Drop the file handle so that opening is retried
            if (logType == LogType.HTTP) {
                httpLogRaf = null;
            } else {
                tcpAppLogRaf = null;
            }
        }
    }

    /**
     * Closes all log files when stopping the collector.
     * This method ensures resources are properly released.
     */
    private void closeLogFiles() {
        // Close HTTP log file
        if (httpLogRaf != null) {
            // Called only from stop, which holds the instance lock.
            try {
                httpLogRaf.close();
                log("Closed HTTP log file: " + currentHttpLogPath);
            } catch (Exception e) {
                log("Error closing HTTP log file: " + e.getMessage(), e);
            }
            httpLogRaf = null;
        }

        // Close TCP log file
        if (tcpAppLogRaf != null) {
            try {
                tcpAppLogRaf.close();
                log("Closed TCP log file: " + currentTcpAppLogPath);
            } catch (Exception e) {
                log("Error closing TCP log file: " + e.getMessage(), e);
            }
            tcpAppLogRaf = null;
        }
    }

    /**
     * Closes the log file and resets its pointer when a file deletion is detected.
     * 
     * @param logType The type of log file to close
     */
    private synchronized void closeAndResetLogFile(LogType logType) {
        if (logType == LogType.HTTP) {
            if (httpLogRaf != null) {
                try {
                    httpLogRaf.close();
                    log("Closed HTTP log file after deletion detected: " + currentHttpLogPath);
                } catch (Exception e) {
                    log("Error closing HTTP log file: " + e.getMessage(), e);
                }
                httpLogRaf = null;
            }
            // Reset the file pointer to 0
            httpLogFilePointer = 0;
        } else {
            if (tcpAppLogRaf != null) {
                try {
                    tcpAppLogRaf.close();
                    log("Closed TCP log file after deletion detected: " + currentTcpAppLogPath);
                } catch (Exception e) {
                    log("Error closing TCP log file: " + e.getMessage(), e);
                }
                tcpAppLogRaf = null;
            }
            // Reset the file pointer to 0
            tcpAppLogFilePointer = 0;
        }
    }

    /**
     * Processes a single Nginx log line in JSON format.
     * This method:
     * 1. Parses the JSON string into a JSONObject
     * 2. Extracts key metrics (client IP, bytes sent, bytes received)
     * 3. Updates the metrics for the corresponding client
     *
     * @param line The log line to process
     * @param logType The type of log being processed (HTTP or TCP_APP_LOG)
     */
    private void processLogLine(String line, LogType logType) {
        try {
            // Parse the JSON log line
            JSONObject jsonLog = new JSONObject(line);

            // Extract the client IP address
            String clientIp = jsonLog.getString("client");

            // Extract the bytes_sent and bytes_received values
            long bytesSent = jsonLog.getLong("bytes_sent");
            long bytesReceived = jsonLog.getLong("bytes_received");

            // Calculate total bytes transferred (sent + received)
            long totalBytes = bytesSent + bytesReceived;

            // Update the metrics for this client
            updateMetrics(clientIp, totalBytes);
        } catch (Exception e) {
            // Log error but continue processing other lines
            log("Error processing log line: " + e.getMessage() + ", line: " + line, e);
        }
    }

    /**
     * Updates the metrics for a specific client.
     * This method is thread-safe and handles concurrent updates efficiently.
     *
     * @param clientIp The IP address of the client
     * @param bytesTransferred The number of bytes transferred in this request
     */
    private void updateMetrics(String clientIp, long bytesTransferred) {
        // compute runs atomically per key in ConcurrentHashMap, so the HTTP and TCP threads
        // updating the same IP do not lose counts. Both log types add to the same per-IP entry.
        clientStatsMap.compute(clientIp, (k, v) -> {
            if (v == null) {
                v = new ClientStats();
            }
            v.setIp(clientIp);
            v.setRequests(v.getRequests() + 1);
            v.setBytesTransferred(v.getBytesTransferred() + bytesTransferred);
            return v;
        });
    }

    /**
     * Logs a message with the EUM logger.
     *
     * @param message The message to log
     */
    private void log(String message) {
        log(message, null);
    }

    /**
     * Logs a message with the EUM logger.
     *
     * @param message The message to log
     * @param throwable The exception to log
     */
    private void log(String message, Throwable throwable) {
        // Writes to the MIDSERVER_TASK module, whereas the static block logs through
        // MidServerInterface.log to MIDSERVER.
        if (throwable == null) {
            MidServerInterface.logTask("[ CLIENT_METRIC_COLLECTOR ] : " + message);
        } else {
            MidServerInterface.logTask("[ CLIENT_METRIC_COLLECTOR ] : " + message, throwable);
        }
    }
}
