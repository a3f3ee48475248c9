package com.calvodex.eum.enterpriseapp.handler;

import com.calvodex.eum.enterpriseapp.EnterpriseAppConstants;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.sender.ActionResponse;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Base class for subtype-dispatching handlers ({@code ACTION_REQUEST}, etc.).
 * Subclasses implement {@link #dispatch(String)} using a {@code switch} on
 * {@link #requestSubType}; the outer {@link #handle()} runs that dispatcher and
 * {@link #cleanup()} in a {@code finally} block (including on exceptions).
 */
public abstract class AbstractActionHandler implements ActionHandler {

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger(AbstractActionHandler.class.getSimpleName());

    protected final ActionContext context;
    protected final JSONObject request;
    protected final String mid;
    protected final String requestSubType;

    protected AbstractActionHandler(ActionContext context) {
        this.context = Objects.requireNonNull(context, "context");
        this.request = context.getRequest();
        // A missing mid or subtype becomes an empty string rather than null, so dispatch and log
        // messages never see null.
        this.mid = request.optString(EnterpriseAppConstants.MID, "");
        this.requestSubType = request.optString(EnterpriseAppConstants.REQUEST_SUBTYPE, "");
    }

    /**
     * Final so that every subclass keeps the guarantee that cleanup runs after dispatch.
     */
    @Override
    public final ActionResponse handle() {
        try {
            return dispatch(requestSubType);
        } finally {
            // A cleanup failure is logged and swallowed. A throw from finally would otherwise
            // replace dispatch's result or its original exception.
            try {
                cleanup();
            } catch (Exception ce) {
                LOGGER.warn("cleanup() failed mid=" + mid + " subType=" + requestSubType, ce);
            }
        }
    }

    /**
     * Route {@code requestSubType} to a command method via a {@code switch}.
     * Unknown values should return {@link #unknownOperation(String)}.
     */
    protected abstract ActionResponse dispatch(String subType);

    /** Optional hook after every dispatch (including exceptions). No-op by default. */
    protected void cleanup() {}

    /**
     * Returns a failure response instead of throwing, so the caller still gets a reply naming the
     * unrecognised subtype.
     */
    protected ActionResponse unknownOperation(String operation) {
        return ActionResponse.failure(operation, mid, "Unknown REQUEST_SUBTYPE: " + operation);
    }
}
