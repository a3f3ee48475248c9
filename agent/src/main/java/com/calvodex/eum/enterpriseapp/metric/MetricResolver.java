package com.calvodex.eum.enterpriseapp.metric;

import com.calvodex.eum.enterpriseapp.func.ThrowingSupplier;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.Map;

/**
 * Null-safe, defaulted access to metric values.
 *
 * <p>Each helper evaluates a {@link ThrowingSupplier}, swallows any exception and
 * substitutes a default (or {@code null}) when the supplier throws or returns null.
 *
 * <pre>{@code
 *   int svcCount = MetricResolver.resolveInt(() -> app.getMetrics().getServiceCount(), 0);
 * }</pre>
 *
 * <h2>Logging</h2>
 * The {@code resolveOrNull} / {@code resolveOrDefault} overloads take an optional
 * {@link EnterpriseAppLogger} and emit a {@code debug} message on the swallowed exception.
 * The exception never propagates.
 */
public final class MetricResolver {

    private MetricResolver() {
        // Utility class — not instantiable.
    }

    /** Returns the supplier's value or {@code null} on any exception. */
    public static Object resolveOrNull(ThrowingSupplier<?> source) {
        return resolveOrNull(source, null);
    }

    /**
     * Returns the supplier's value or {@code null} on any exception. Logs the swallowed exception
     * at debug level via {@code logger} (pass {@code null} to skip logging).
     */
    public static Object resolveOrNull(ThrowingSupplier<?> source, EnterpriseAppLogger logger) {
        // A null source yields null without logging.
        if (source == null) return null;
        try {
            return source.get();
        } catch (Exception e) {
            if (logger != null) {
                // Only the exception's class name and message are logged, with no stack trace.
                logger.debug("metric resolve failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    /** Returns the supplier's value, or {@code defaultValue} if it throws or returns null. */
    public static <T> T resolveOrDefault(ThrowingSupplier<? extends T> source, T defaultValue) {
        return resolveOrDefault(source, defaultValue, null);
    }

    /**
     * Returns the supplier's value, or {@code defaultValue} if it throws or returns null. Logs the
     * swallowed exception at debug level via {@code logger}.
     */
    public static <T> T resolveOrDefault(ThrowingSupplier<? extends T> source, T defaultValue, EnterpriseAppLogger logger) {
        if (source == null) return defaultValue;
        try {
            T value = source.get();
            // A null value and a thrown exception both yield defaultValue, so callers cannot tell
            // them apart.
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            if (logger != null) {
                logger.debug("metric resolveOrDefault failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            return defaultValue;
        }
    }

    /** Long-typed convenience.
     *
     * @param source numeric metric value
     * @param defaultValue fallback
     * @return metric value as long, or defaultValue on any error/null
     */
    public static long resolveLong(ThrowingSupplier<? extends Number> source, long defaultValue) {
        // The null default lets a thrown or null metric fall through to the primitive
        // defaultValue. No logger is passed, so failures here are not logged.
        Number n = resolveOrDefault(source, null);
        return n != null ? n.longValue() : defaultValue;
    }

    /** Int-typed convenience.
     *
     * @param source numeric metric value
     * @param defaultValue fallback
     * @return metric value as int, or defaultValue on any error/null
     */
    public static int resolveInt(ThrowingSupplier<? extends Number> source, int defaultValue) {
        Number n = resolveOrDefault(source, null);
        // intValue narrows silently. A Long of 3,000,000,000 becomes -1,294,967,296, and a Double
        // of 2.9 becomes 2.
        return n != null ? n.intValue() : defaultValue;
    }

    /** String-typed convenience.
     *
     * @param source string metric value
     * @param defaultValue fallback
     * @return toString of metric value, or defaultValue on any error/null
     */
    public static String resolveString(ThrowingSupplier<?> source, String defaultValue) {
        Object v = resolveOrNull(source);
        // Any non-null value is stringified. An empty string is returned as is, not replaced by
        // the default.
        return v != null ? v.toString() : defaultValue;
    }

    /** String-typed convenience with the standard {@code "-"} default. */
    public static String resolveString(ThrowingSupplier<?> source) {
        return resolveString(source, "-");
    }

    /**
     * Convenience: writes a resolved metric into {@code target} only when the resolved value is
     * non-null. Useful for handlers that emit an optional metric field.
     *
     * <pre>{@code
     *   MetricResolver.putIfPresent(artefact, "tc", () -> app.getMetrics().getThreadCount());
     * }</pre>
     *
     * <p>The {@code key} is set on {@code target} only when the metric value is non-null;
     * {@code target} itself is untouched if the metric is missing. A null {@code target} is ignored.
     */
    public static void putIfPresent(Map<String, Object> target, String key, ThrowingSupplier<?> source) {
        if (target == null) return;
        Object v = resolveOrNull(source);
        // A present value replaces any existing entry under key. A missing value leaves an earlier
        // entry in place.
        if (v != null) target.put(key, v);
    }
}
