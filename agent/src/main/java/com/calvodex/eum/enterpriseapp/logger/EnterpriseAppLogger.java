package com.calvodex.eum.enterpriseapp.logger;

import com.calvodex.eum.agent.util.LoggerUtil;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin per-instance wrapper around a per-module {@link Logger}.
 *
 * <p>Every message is prefixed with the module name followed by any non-blank
 * resource names, each in brackets. A custom {@link Logger} can be supplied;
 * otherwise the default per-module logger is used.
 *
 * <p>{@code {}} placeholders in the format overloads are substituted by log4j.
 * Supplier overloads and the trace/debug format overloads are gated by
 * <code>isXxxEnabled()</code> so the message is never built outside the matching level.
 *
 * <pre>
 *   EnterpriseAppLogger log = new EnterpriseAppLogger("STOP_SERVICE", executionId);
 *   log.info("svc={} gtid={}", name, gtId);
 * </pre>
 */
public class EnterpriseAppLogger {

    private final Logger    logger;
    private final String    logPrefix;

    /**
     * Single-arg constructor: wires the default module logger with the module name as the only prefix.
     */
    public EnterpriseAppLogger(String logName) {
        // The cast passes a null array rather than an array holding one null; buildLogPrefix
        // returns the bare module name either way.
        this(logName, defaultLogger(logName), (String[]) null);
    }

    public EnterpriseAppLogger(String logName, String... instanceIds) {
        this(logName, defaultLogger(logName), instanceIds);
    }

    public EnterpriseAppLogger(String logName, String executionId, Logger logger) {
        // executionId becomes the only instance id. A null logger is allowed and falls back to the
        // default module logger.
        this(logName, logger, executionId);
    }

    // Master ctor; falls back to the default module logger when none is given.
    private EnterpriseAppLogger(String logName, Logger logger, String... instanceIds) {
        this.logPrefix = buildLogPrefix(logName, instanceIds);
        this.logger = logger != null ? logger : defaultLogger(logName);
    }

    /** Default per-module logger from {@link LoggerUtil#ENTERPRISE_APP_LOGGER}. */
    private static Logger defaultLogger(String logName) {
        // log4j names are dot-separated, so this is a child of the module logger (e.g.
        // "<module>.STOP_SERVICE") and inherits its level and appenders unless configured on its
        // own.
        return LogManager.getLogger(LoggerUtil.ENTERPRISE_APP_LOGGER.getName() + "." + logName);
    }

    /**
     * Builds the prefix chain for the logPrefix:
     * {@code logName [instanceIds[0]] [instanceIds[1]] ...}
     * Null or blank entries in {@code instanceIds} are silently skipped so callers
     * can pass optional context IDs without null-guarding at the call site.
     */
    private static String buildLogPrefix(String logName, String... instanceIds) {
        // logName must be non-null, since StringBuilder throws NullPointerException on a null
        // string. Example: ("STOP_SERVICE", " e1 ", null, "") gives "STOP_SERVICE [e1]".
        StringBuilder prefix = new StringBuilder(logName);
        if (instanceIds == null) return prefix.toString();
        for (String id : instanceIds) {
            if (id == null) continue;
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                prefix.append(" [").append(trimmed).append("]");
            }
        }
        return prefix.toString();
    }

    // === TRACE ===

    /** Low-level execution flow logging; uses supplier to allow gated evaluation of trace data. */
    public void trace(String message)                 { logger.trace("{} | {}", logPrefix, message); }
    public void trace(String fmt, Object... args)     {
        // The prefix fills the leading "{}", so prepend puts it at index 0 and the caller's args
        // line up with the placeholders in fmt. A trailing Throwable not used by a placeholder is
        // logged by log4j as the exception.
        if (logger.isTraceEnabled()) logger.trace("{} | " + fmt, prepend(logPrefix, args));
    }
    public void trace(Supplier<String> messageSupplier) {
        // The supplier runs only when TRACE is enabled, so costly message text is never built
        // otherwise.
        if (logger.isTraceEnabled()) logger.trace("{} | {}", logPrefix, messageSupplier.get());
    }
    public boolean isTraceEnabled()                   { return logger.isTraceEnabled(); }

    // === DEBUG ===

    /** Development/preflight detail: commands, file paths, polling state, JSON bodies. */
    public void debug(String message)                 { logger.debug("{} | {}", logPrefix, message); }
    public void debug(String fmt, Object... args)     {
        if (logger.isDebugEnabled()) logger.debug("{} | " + fmt, prepend(logPrefix, args));
    }
    public void debug(Supplier<String> messageSupplier) {
        if (logger.isDebugEnabled()) logger.debug("{} | {}", logPrefix, messageSupplier.get());
    }
    public boolean isDebugEnabled()                   { return logger.isDebugEnabled(); }

    // === INFO ===

    /** Key operational milestones visible in production: success, failure, lifecycle events. */
    public void info(String message)                  { logger.info("{} | {}", logPrefix, message); }
    /**
     * Unlike trace/debug, the info, warn and error format overloads are not gated, so the
     * prepended array is always allocated.
     */
    public void info(String fmt, Object... args)      { logger.info("{} | " + fmt, prepend(logPrefix, args)); }

    // === WARN === (optional Throwable overload)

    /** Transient, recoverable issues: preflight warnings, retries, userWarning results. */
    public void warn(String message)                  { logger.warn("{} | {}", logPrefix, message); }
    public void warn(String fmt, Object... args)      { logger.warn("{} | " + fmt, prepend(logPrefix, args)); }
    /**
     * The message fills the second "{}", and the extra trailing Throwable is taken by log4j as the
     * exception, so its stack trace is printed.
     */
    public void warn(String message, Throwable t)     { logger.warn("{} | {}", logPrefix, message, t); }

    // === ERROR ===

    /** Unexpected failures and userError operations. */
    public void error(String message)                 { logger.error("{} | {}", logPrefix, message); }
    public void error(String fmt, Object... args)     { logger.error("{} | " + fmt, prepend(logPrefix, args)); }
    /**
     * The cast is required: without it, overload resolution picks this same method again and
     * recurses until the stack overflows.
     */
    public void error(String message, Exception e)    { error(message, (Throwable) e); }
    public void error(String message, Throwable t)    { logger.error("{} | {}", logPrefix, message, t); }

    // === TIMING helpers ===

    /** Logs elapsed time at DEBUG level when {@code startTime} was captured. */
    public void logTimeTakenDebug(String label, long startTime) {
        // startTime must come from System.currentTimeMillis(). Example: start 1000 and now 1250
        // logs "label completed in 250 ms".
        logger.debug("{} | {} completed in {} ms",
                logPrefix, label, System.currentTimeMillis() - startTime);
    }

    /** Logs elapsed time at INFO level when {@code startTime} was captured. */
    public void logTimeTakenInfo(String label, long startTime) {
        logger.info("{} | {} completed in {} ms",
                logPrefix, label, System.currentTimeMillis() - startTime);
    }

    // === Internal — varargs prepend ===

    private static Object[] prepend(Object first, Object[] rest) {
        // Example: prepend("P", ["a","b"]) gives ["P","a","b"]. A call with no varargs passes an
        // empty array and gives just ["P"].
        Object[] out = new Object[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }
}
