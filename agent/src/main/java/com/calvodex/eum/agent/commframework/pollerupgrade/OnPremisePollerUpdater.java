package com.calvodex.eum.agent.commframework.pollerupgrade;

import com.calvodex.eum.agent.commframework.exception.InsufficientDiskSpaceException;
import com.calvodex.eum.agent.commframework.exception.PollerUpgradeFileDeploymentException;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.PollerUpgradeFailureErrorCode;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * The {@code OnPremisePollerUpdater} class orchestrates the upgrade and rollback process
 * for the on-premise poller components.
 *
 * <p>This class manages the shutdown of the existing poller process before
 * the upgrade is executed, and handles failures by recording an error code and,
 * for a failed upgrade, attempting a rollback.</p>
 *
 * <p><b>Note:</b> The upgrade logic itself is delegated to {@link OnPremisePollerUpgradeExecutor}.</p>
 *
 */
public class OnPremisePollerUpdater {

    /**
     * Executes the full upgrade process with optional rollback handling.
     *
     * <p>The old poller process is terminated first; if that succeeds, the actual upgrade logic
     * is delegated to {@link OnPremisePollerUpgradeExecutor}.
     * In case of any failure, a corresponding log entry is generated.</p>
     *
     * @param isRollback {@code true} if this is a rollback operation, otherwise {@code false}
     */
    public static void update(boolean isRollback) {
        try {

            // If terminateProcess returns false, no upgrade runs and no failure file is written.
            if (checkAndKillOldPollerProcess()) {
                OnPremisePollerUpgradeExecutor.execute(OnPremisePollerPreUpgradeAction.POLLER_UPGRADE_TEMP_STAGING_DIR);
            }
        } catch (InsufficientDiskSpaceException insufficientDiskSpaceException) {
            OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.INSUFFICIENT_DISK_SPACE_ERROR);
            log("Insufficient Disk Space" + Util.getStackTrace(insufficientDiskSpaceException));
        } catch (PollerUpgradeFileDeploymentException pollerUpgradeFileDeploymentException) {
            // Handle deployment failure with rollback (but only if not already rolling back)
            log((isRollback ? "Rollback" : "Upgrade") + " Failed - " + Util.getStackTrace(pollerUpgradeFileDeploymentException));

            if (!isRollback) {
                // This is initial upgrade attempt, so try to rollback
                try {
                    log("Attempting rollback due to upgrade failure...");
                    OnPremisePollerRollbackExecutor.execute();
                    OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.EXTRACTION_FAILED_ROLLBACK_COMPLETED);
                } catch (Exception rollbackException) {
                    log("On-Premise Poller Rollback failed." + Util.getStackTrace(rollbackException));
                    OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.EXTRACTION_AND_ROLLBACK_FAILED);
                }
            } else {
                // Rollback itself failed, log but do not attempt another rollback
                log("Rollback operation failed. Not attempting another rollback to prevent infinite loop.");
                OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.ROLLBACK_FAILED);
            }
        } catch (Exception ex) {
            log("Poller " + (isRollback ? "Rollback" : "Upgrade") + " failed, exception : " + Util.getStackTrace(ex));
        }
    }

    /**
     * Defaults to an upgrade, so a deployment failure here triggers a rollback.
     */
    public static void update(){
        update(false);
    }

    private static boolean checkAndKillOldPollerProcess() throws Exception {
        String pid = OnPremisePollerUtil.getProcessIdFromFile();
        // No PID found, process not running
        if (pid == null) return true;
        return OnPremisePollerUtil.terminateProcess(pid);
    }

    /**
     * Logs a prefixed message specific to the OnPremisePollerUpdater class.
     * This helper method acts as a shortcut to {@link EUMLog#logPollerUpgrade(String)}.
     *
     * @param message The message to log.
     */
    private static void log(String message) {
        EUMLog.logPollerUpgrade("[" + OnPremisePollerUpdater.class.getSimpleName() + "] " + message);
    }
}
