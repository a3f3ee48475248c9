package com.calvodex.eum.enterpriseapp.wms;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.handler.ActionContext;
import com.calvodex.eum.enterpriseapp.handler.ActionHandler;
import com.calvodex.eum.enterpriseapp.handler.HandlerFactory;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.sender.ActionResponse;
import com.calvodex.eum.enterpriseapp.sender.ResponseSender;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Thin message processor for WMS actions.
 *
 * <p>Dispatches a decoded message to the appropriate
 * {@link com.calvodex.eum.enterpriseapp.handler.ActionHandler}
 * via {@link HandlerRegistry}, and sends the response using {@link ResponseSender}.</p>
 *
 * <p><b>Error contract:</b> {@link #run()} does not propagate exceptions. One bad message
 * must not affect any other in-flight request.</p>
 *
 * <p>Accepts the message either as a Hashtable or as a JSONObject.</p>
 */
public class EnterpriseAppMessageProcessor extends MessageProcessor {

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger("EAMP");

    /**
     * Shared bounded executor for all handler invocations.
     *
     * <ul>
     *   <li>Core 4, max 32 threads.</li>
     *   <li>Queue capacity 100.</li>
     *   <li>{@code CallerRunsPolicy} — caller-runs back-pressure when queue is full.</li>
     *   <li>60-second keep-alive on non-core threads.</li>
     * </ul>
     */
    private static final ThreadPoolExecutor HANDLER_EXECUTOR;
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

    static {
        // Every thread gets a distinct name such as EAMP-Handler-1, EAMP-Handler-2. The counter is
        // static, so numbers are never reused after idle non-core threads exit.
        ThreadFactory threadFactory = r -> {
            Thread t = new Thread(r, "EAMP-Handler-" + THREAD_COUNTER.incrementAndGet());
            t.setDaemon(true);  // daemon so executor never prevents JVM exit
            return t;
        };
        // With a bounded queue, the pool stays at 4 threads until 100 tasks are queued, and only
        // then grows toward 32. Past 132 outstanding tasks, CallerRunsPolicy runs the handler on
        // the submitting thread inside submit(), so future.get() returns at once. After shutdown,
        // the same policy silently discards the task, and future.get() waits out the full timeout.
        HANDLER_EXECUTOR = new ThreadPoolExecutor(
                4,                                      // corePoolSize
                32,                                     // maxPoolSize
                60L, TimeUnit.SECONDS,                  // keepAliveTime
                new LinkedBlockingQueue<>(100),         // workQueue
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()  // back-pressure
        );

        // Drain the executor cleanly on JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(
                EnterpriseAppMessageProcessor::shutdown, "EAMP-ShutdownHook"));
    }

    /**
     * Initiates an orderly shutdown: stop accepting new tasks, wait up to
     * 10 seconds for in-flight work to finish, then force a hard shutdown
     * if anything is still running. If the awaiting thread is itself
     * interrupted, we restore its interrupt status and force a hard
     * shutdown immediately — we MUST NOT swallow the interrupt signal.
     *
     * <p>Also called by the JVM-exit shutdown hook above.</p>
     */
    static void shutdown() {
        // Stops new submissions first; anything submitted afterwards goes to the rejection policy.
        HANDLER_EXECUTOR.shutdown();
        try {
            if (!HANDLER_EXECUTOR.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("Executor did not terminate gracefully; forcing shutdownNow()");
                HANDLER_EXECUTOR.shutdownNow();
                // Second try with a shorter timeout so we don't block the JVM exit indefinitely.
                HANDLER_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ie) {
            LOGGER.warn("Shutdown interrupted while awaiting executor termination");
            // The interrupt flag is restored before shutdownNow(), so code further up the hook
            // thread still sees the interrupt.
            Thread.currentThread().interrupt();
            HANDLER_EXECUTOR.shutdownNow();
        }
    }

    private String monitorType;
    private String requestSubType;
    private String mid;

    /** Extracts fields from a decoded Hashtable message. */
    public EnterpriseAppMessageProcessor(Hashtable message) {
        // Null is rejected here, before the superclass constructor receives the message.
        super(Objects.requireNonNull(message, "message"));
        initFields();
    }

    /** Extracts fields from the decoded JSONObject. */
    public EnterpriseAppMessageProcessor(JSONObject message) {
        super(Objects.requireNonNull(message, "message"));
        initFields();
    }

    private void initFields() {
        // Missing keys read as an empty string, so logs never show "null". An unknown or empty
        // MONITOR_TYPE ends in the "Unknown MONITOR_TYPE" failure.
        this.monitorType   = keyvaluemsg.optString("MONITOR_TYPE", "");
        this.requestSubType = keyvaluemsg.optString("REQUEST_SUBTYPE", "");
        this.mid            = keyvaluemsg.optString("mid", "");
    }

    /**
     * Always returns null; all work happens in run().
     */
    @Override
    protected Properties handleMessage() {
        // WMS processor does all work in run() — no Properties protocol needed.
        return null;
    }

    /**
     * Dispatches to the handler, collects the response, and sends it.
     * Catches all exceptions — never propagates them.
     */
    @Override
    public void run() {
        if (keyvaluemsg == null) {
            LOGGER.error("keyvaluemsg is null \u2014 skipping dispatch");
            return;
        }
        // Timing starts before dispatch, and the finally block logs it on the success path and the
        // error path alike.
        long start = System.currentTimeMillis();
        try {
            ActionResponse response = executeHandler();
            // If send() throws after a successful handler, the catch below makes a second send
            // attempt with a failure response.
            new ResponseSender(response, keyvaluemsg).send();
            LOGGER.debug("WMS response sent status=" + response.getStatus()
                    + " operation=" + response.getOperation() + " mid=" + mid);
        } catch (Exception e) {
            // Only Exception is caught. An Error rethrown by executeHandler() leaves run() after
            // the finally block has logged the timing.
            LOGGER.error("Failed to process WMS request monitorType=" + monitorType
                    + " subType=" + requestSubType + " mid=" + mid, e);
            // Last-resort: attempt to send a minimal error response
            try {
                // requestSubType and mid may be empty strings here when the message lacked them.
                ActionResponse errorResp = ActionResponse.failure(requestSubType, mid, e);
                new ResponseSender(errorResp, keyvaluemsg).send();
            } catch (Exception sendError) {
                LOGGER.error("Failed to send error response mid=" + mid, sendError);
            }
        } finally {
            LOGGER.logTimeTakenDebug("WMS request [" + monitorType
                    + "/" + requestSubType + " mid=" + mid + "]", start);
        }
    }

    /**
     * Resolves the handler factory, builds the {@link ActionContext}, and
     * runs the handler on {@link #HANDLER_EXECUTOR} under the handler's own
     * declared timeout. Failure modes (unknown type, factory construction
     * failure, timeout, exception, interrupt) are mapped to
     * {@code ActionResponse.failure(...)} so callers always have a response
     * to send; an {@link Error} thrown by the handler is rethrown.
     */
    private ActionResponse executeHandler() {
        // Null for a null type, an unconfigured type, or a type whose class failed to load
        // earlier.
        HandlerFactory factory = HandlerRegistry.get(monitorType);
        if (factory == null) {
            String errorMsg = "Unknown MONITOR_TYPE: " + monitorType;
            // Lists only the types loaded successfully so far, not every configured type.
            LOGGER.error(errorMsg + " Available: " + HandlerRegistry.getAvailableTypes());
            return ActionResponse.failure(requestSubType, mid, errorMsg);
        }

        LOGGER.debug("Dispatching monitorType=" + monitorType
                + " subType=" + requestSubType
                + " mid=" + mid);

        // Build a context from the decoded message so handlers
        // don't need to re-parse the keyvaluemsg map.
        ActionContext context = ActionContext.forMonitor(keyvaluemsg, mid, monitorType);

        ActionHandler handler;
        try {
            // Only EnterpriseAppException is folded here; any other exception from create()
            // reaches run()'s catch.
            handler = factory.create(context);
        } catch (EnterpriseAppException eae) {
            // Handler exists in HandlerRegistry but could not be constructed.
            // Fold into an ActionResponse rather than rethrowing.
            LOGGER.error("Handler construction failed monitorType=" + monitorType
                    + " mid=" + mid, eae);
            return ActionResponse.failure(requestSubType, mid, eae);
        }

        // A zero or negative timeout makes future.get() time out unless the task has already
        // finished, for example when the caller ran it.
        int timeoutSeconds = handler.getTimeoutSeconds();

        // beforeHandle() sits inside the try, so afterHandle() runs even when beforeHandle()
        // throws. All three calls run on the same thread.
        Future<ActionResponse> future = HANDLER_EXECUTOR.submit(() -> {
            try {
                handler.beforeHandle();
                return handler.handle();
            } finally {
                handler.afterHandle();
            }
        });

        try {
            ActionResponse response = future.get(timeoutSeconds, TimeUnit.SECONDS);
            // This IllegalStateException is not caught by the catches below; it reaches run(),
            // which sends a failure response.
            if (response == null) {
                // Defensive: a null response must never reach the sender.
                throw new IllegalStateException("Handler returned null response");
            }
            return response;

        } catch (TimeoutException e) {
            // cancel(true) only interrupts the worker. The handler stops only if it reacts to
            // interruption, and afterHandle() runs whenever it exits.
            future.cancel(true);
            LOGGER.error("Handler timed out after " + timeoutSeconds + "s"
                    + " monitorType=" + monitorType + " subType=" + requestSubType);
            String errorMsg = "Handler timed out";
            return ActionResponse.failure(requestSubType, mid, errorMsg);

        } catch (ExecutionException ee) {
            // Exception thrown from the handler — unwrap and log.
            // Exception causes are passed on as-is; Errors (OOM, SOE) are
            // rethrown rather than converted to handler failures.
            Throwable cause = ee.getCause();
            LOGGER.error("Handler failed monitorType=" + monitorType
                    + " subType=" + requestSubType
                    + " mid=" + mid, ee);
            if (cause instanceof Exception) {
                return ActionResponse.failure(requestSubType, mid, (Exception) cause);
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // Reached when the cause is null, or a Throwable that is neither an Exception nor an
            // Error.
            return ActionResponse.failure(requestSubType, mid, "Unknown failure");

        } catch (InterruptedException e) {
            // Restore interrupt flag and treat as failure.
            LOGGER.warn("Handler interrupted mid=" + mid + " monitorType=" + monitorType);
            // The task is not cancelled here; the handler keeps running on its pool thread.
            Thread.currentThread().interrupt();
            return ActionResponse.failure(requestSubType, mid, "Interrupted");
        }
    }
}
