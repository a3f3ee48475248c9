package com.calvodex.eum.agent.commframework.exception;

/**
 * Exception thrown when a failure occurs during the deployment of poller upgrade files.
 */
public class PollerUpgradeFileDeploymentException extends Exception {

    /**
     * Constructs a new PollerUpgradeFileDeploymentException with the specified detail message.
     *
     * @param message A description of the deployment failure.
     */
    public PollerUpgradeFileDeploymentException(String message) {
        // OnPremisePollerUpdater catches this type on its own; it is the only failure that makes a
        // first upgrade attempt try a rollback.
        super(message);
    }

    /**
     * Constructs a new PollerUpgradeFileDeploymentException with the specified detail message and cause.
     *
     * @param message A description of the deployment failure.
     * @param cause The underlying cause of the exception.
     */
    public PollerUpgradeFileDeploymentException(String message, Throwable cause) {
        // Keeps the cause so the updater's logged stack trace shows the failing step.
        super(message, cause);
    }
}
