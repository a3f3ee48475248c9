/*
 * Static helpers that run an action or a mapping only when the input is non-null. The
 * checked-exception variant catches any failure from the action and logs it as a warning instead
 * of propagating it. The mapping variants return a fallback both for null input and for a null
 * mapped result.
 */
package com.calvodex.eum.enterpriseapp.func;

import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.function.Consumer;
import java.util.function.Function;

public final class NullSafe {

    private static final EnterpriseAppLogger FALLBACK_LOGGER = new EnterpriseAppLogger("NullSafe");

    private NullSafe() {}

    public static <T> void ifNotNull(T value, Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public static <T> void ifNotNullSafe(T value, CheckedConsumer<? super T> action, EnterpriseAppLogger logger,
            String errorContext) {
        if (value != null) {
            try {
                action.accept(value);
            } catch (Exception e) {
                // A null logger falls back to the shared class logger, so the two-argument
                // overload logs with the literal text null as its context.
                EnterpriseAppLogger effectiveLogger = logger != null ? logger : FALLBACK_LOGGER;
                effectiveLogger.warn("NullSafe.ifNotNullSafe action failed: " + errorContext, e);
            }
        }
    }

    public static <T> void ifNotNullSafe(T value, CheckedConsumer<? super T> action) {
        ifNotNullSafe(value, action, null, null);
    }

    public static <T, R> R mapIfNotNull(T value, Function<? super T, ? extends R> mapper, R fallback) {
        if (value == null) {
            return fallback;
        }
        R result = mapper.apply(value);
        return result != null ? result : fallback;
    }

    public static <T, R> R mapIfNotNull(T value, Function<? super T, ? extends R> mapper) {
        return mapIfNotNull(value, mapper, null);
    }

}
