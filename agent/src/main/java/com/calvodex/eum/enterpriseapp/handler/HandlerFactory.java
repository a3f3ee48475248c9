package com.calvodex.eum.enterpriseapp.handler;

import com.calvodex.eum.enterpriseapp.EnterpriseAppException;

/**
 * Single-method factory interface that creates an {@link ActionHandler}
 * for a given {@link ActionContext}.
 */
@FunctionalInterface
public interface HandlerFactory {
    /**
     * A failure to build a handler for the context is reported as EnterpriseAppException.
     */
    ActionHandler create(ActionContext context) throws EnterpriseAppException;
}
