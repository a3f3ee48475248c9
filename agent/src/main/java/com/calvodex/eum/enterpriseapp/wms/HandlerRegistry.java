package com.calvodex.eum.enterpriseapp.wms;

import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.handler.ActionContext;
import com.calvodex.eum.enterpriseapp.handler.ActionHandler;
import com.calvodex.eum.enterpriseapp.handler.HandlerFactory;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of available {@link ActionHandler} factories, keyed by MONITOR_TYPE.
 *
 * Why lazy resolution:
 *   The registry attempts Class.forName() for each monitor type only when it
 *   is first requested. This means a missing/incompatible module for one
 *   monitor type (e.g. SAP_ABAP when its handler class isn't on the classpath)
 *   does NOT prevent other monitor types from working.
 *
 * Errors handled by resolveHandler():
 *   ClassNotFoundException, NoClassDefFoundError, ClassCastException,
 *   IncompatibleClassChangeError, or any other LinkageError or Exception
 *   from the reflective lookup — any of these means "this monitor type's
 *   handler module is not compatible with the current classpath." The
 *   registry remembers this so the warning is logged once, not on every request.
 *
 * Thread safety:
 *   HANDLERS is a ConcurrentHashMap. resolveHandler() uses double-checked
 *   locking with `synchronized` on the class to prevent duplicate loading
 *   under concurrent requests.
 */
public final class HandlerRegistry {

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger("EAMP");

    // Immutable map of monitor-type -> handler class name. The actual
    // class presence on the classpath determines whether the handler is
    // available; this map just tells the registry which class name to try loading.
    private static final Map<String, String> MODULE_CLASS_NAMES = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                // Keys must match MONITOR_TYPE values exactly. Classes are named as strings, so
                // neither module is needed at compile time.
                put("IBM_I",    "com.adventnet.server.as400.action.AS400ActionHandler");
                put("SAP_ABAP", "com.calvodex.eum.sap.datacollection.actions.SAPActionHandler");
            }});

    // Cache of successfully resolved handlers. A ConcurrentHashMap is
    // used so lookups can be done without acquiring the resolveHandler
    // lock for every request.
    private static final Map<String, HandlerFactory> HANDLERS = new ConcurrentHashMap<>();

    // Set of monitor types that have been attempted and failed. We
    // cache the failure so one incompatibility logs one warning and all
    // subsequent requests for that type fast-fail without the expensive
    // reflective lookup.
    private static final Set<String> UNAVAILABLE_TYPES = ConcurrentHashMap.newKeySet();

    private HandlerRegistry() {
        // utility class — not instantiable
    }

    /**
     * Returns the factory for the handler registered for the given monitor type,
     * or {@code null} if no handler is available for this type.
     *
     * <p>Lazy resolution: the first call for a given monitor type attempts to
     * load the handler class via the configured FQCN and caches the outcome
     * (either a factory or a "not available" marker). Subsequent calls return
     * immediately from cache.</p>
     *
     * @param monitorType e.g. "IBM_I", "SAP_ABAP"
     * @return the factory, or null if no compatible handler is loaded
     */
    public static HandlerFactory get(String monitorType) {
        // Required: ConcurrentHashMap.get(null) throws NullPointerException.
        if (monitorType == null) return null;
        // Fast path: already resolved
        HandlerFactory handler = HANDLERS.get(monitorType);
        // Only successes are cached here. Unavailable types go through the synchronized
        // resolveHandler() on every call.
        if (handler != null) return handler;
        // Slow path: first-time resolution
        return resolveHandler(monitorType);
    }

    /**
     * Returns true if a handler is available for the given monitor type.
     * Triggers lazy resolution on first call.
     */
    public static boolean isAvailable(String monitorType) {
        return get(monitorType) != null;
    }

    /** @return unmodifiable set of all successfully-loaded monitor types so far. */
    public static Set<String> getAvailableTypes() {
        // Snapshot copy, so later loads don't change the returned set. Order follows
        // ConcurrentHashMap iteration, which is unspecified.
        return Collections.unmodifiableSet(new LinkedHashSet<>(HANDLERS.keySet()));
    }

    /**
     * Attempts to load the handler for the given monitor type. Synchronized
     * so two threads racing for the same type don't both hit Class.forName().
     */
    private static synchronized HandlerFactory resolveHandler(String monitorType) {
        // Re-check inside lock — another thread may have resolved it while we waited
        HandlerFactory handler = HANDLERS.get(monitorType);
        // Without this re-check, two threads queued on the lock would both load the class and log
        // twice.
        if (handler != null) return handler;

        // Already known-unavailable — fast-exit without logging again
        if (UNAVAILABLE_TYPES.contains(monitorType)) return null;

        String className = MODULE_CLASS_NAMES.get(monitorType);
        // Any unconfigured string, including "", is cached as unavailable without logging. The set
        // grows by one entry per distinct unknown type.
        if (className == null) {
            // No handler class configured for this monitor type
            UNAVAILABLE_TYPES.add(monitorType);
            return null;
        }

        try {
            // Class.forName also initializes the class; a failing static initializer raises
            // ExceptionInInitializerError, a LinkageError caught below.
            Class<?> handlerClass = Class.forName(className);
            // Throws NoSuchMethodException when the class has no (ActionContext) constructor,
            // which marks the type unavailable.
            HandlerFactory factory = buildFactory(handlerClass, className);
            // Put only after the factory is built, so a failed type never enters HANDLERS. An
            // unavailable type stays unavailable for the life of the JVM, with no retry.
            HANDLERS.put(monitorType, factory);
            LOGGER.info("Handler loaded: " + monitorType + " (" + className + ")");
            return factory;
        } catch (LinkageError | Exception e) {
            // ClassNotFoundException, NoClassDefFoundError, ClassCastException,
            // IncompatibleClassChangeError — any of these means "this module's
            // class is not present or not compatible with the current
            // classpath". Treat as a normal not-available condition, log once.
            UNAVAILABLE_TYPES.add(monitorType);
            // Only the message is logged, with no stack trace, once per type.
            LOGGER.warn("Handler module " + monitorType + " (" + className
                    + ") not available: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a HandlerFactory that reflectively instantiates the named class
     * through its (ActionContext) constructor.
     */
    @SuppressWarnings("unchecked")
    private static HandlerFactory buildFactory(Class<?> handlerClass, String className)
            throws NoSuchMethodException {
        // Looked up once and shared by every create() call. The cast is unchecked, so it does not
        // prove that the class implements ActionHandler.
        Constructor<? extends ActionHandler> constructor =
                (Constructor<? extends ActionHandler>)
                        handlerClass.getDeclaredConstructor(ActionContext.class);
        return ctx -> {
            try {
                return constructor.newInstance(ctx);
            } catch (InvocationTargetException ite) {
                // The constructor itself threw: rethrow the inner cause if it is
                // already an EnterpriseAppException, otherwise wrap it with the
                // cause attached.
                Throwable cause = ite.getCause();
                // An EnterpriseAppException from the constructor passes through unchanged, keeping
                // the handler's own code and message.
                if (cause instanceof EnterpriseAppException) {
                    throw (EnterpriseAppException) cause;
                }
                throw new EnterpriseAppException(
                        0, "Failed to construct " + className, cause);
            } catch (ReflectiveOperationException roe) {
                // Reflection layer itself failed (InstantiationException,
                // IllegalAccessException, etc.).
                throw new EnterpriseAppException(0, "Failed to construct " + className, roe);
            }
        };
    }
}
