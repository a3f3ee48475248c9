package com.calvodex.eum.agent.commframework.pollerupgrade;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.commframework.exception.InsufficientDiskSpaceException;
import com.calvodex.eum.agent.commframework.exception.PollerUpgradeFileDeploymentException;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Executor class responsible for deploying the poller for On-Premise poller upgrade. 
 * It handles backup creation, file movement, directory renaming, and configuration preservation.
 */
public class OnPremisePollerUpgradeExecutor {

    /**
     * Orchestrates the end-to-end deployment process: backup -> move -> config restore.
     */
    public static void execute(Path upgradeSourceDir) throws Exception {

        if (!Files.exists(upgradeSourceDir)) {
            log("Upgrade source directory does not exist.");
            return;
        }

        // Ensure the system has enough space before disk-intensive operations
        if (!OnPremisePollerUpgradeUtil.hasSufficientDiskSpace(5 * 1024 * 1024 * 1024L)) { // 5 GB minimum
            log("Insufficient disk space, 20% of disk space and 15 GB of disk space should be free for the secure upgrade process.");
            throw new InsufficientDiskSpaceException("Insufficient disk space for the upgrade process.");
        }

        String currentAgentVersion = ServerAgentConstants.loadAgentVersionInfo();
        log("Current agent version: " + currentAgentVersion);

        // 1. Create a timestamped backup of the entire current installation
        Path backupDirectoryPath = OnPremisePollerUpgradeUtil.createDirectory(Paths.get(System.getProperty("eum.home"), "backup", currentAgentVersion + "_" + System.currentTimeMillis()));
        log("Backup directory created: " + backupDirectoryPath);

        // Backup the entire installation directory to the backup location, excluding some directories
        log("Copying current installation to backup: " + backupDirectoryPath);
        OnPremisePollerUpgradeUtil.copyDirectory(Paths.get(System.getProperty("eum.home")), backupDirectoryPath, 
                Collections.emptySet(), Set.of("backup", "update", "poller_upgrade_temp", "logs", "temp", "NetworkPlus", "RealBrowser", "reports", "heapdumps", "pid"));
        log("Installation directory backed up successfully.");
        
        try {
            // 2. Rename current directories lib to lib_old and jre to jre_old
            renamePollerLibDirectory();
            log("lib renamed to lib_old successfully.");

            renamePollerJreDirectory();
            log("old jre renamed to jre_old successfully.");

            // 3. Capture current configuration state to prevent settings loss
            log("Backing up configuration files...");
            HashMap<String, Properties> configFileContent = ProbeUpdator.backupAndGetConfigFileContent();
            log("Configuration files backed up. Total files: " + (configFileContent != null ? configFileContent.size() : 0));

            // 4. Move staged files into the live directory
            OnPremisePollerUpgradeUtil.moveDirectoryContents(upgradeSourceDir, Paths.get(System.getProperty("eum.home")));
            log("Upgrade files moved to installation directory.");

            // 5. Restore the previously captured configuration content
            log("Restoring old configuration file content...");
            ProbeUpdator.replaceOldConfigFileContent(configFileContent);
            log("Configuration restored. Agent upgrade complete for version: " + currentAgentVersion);

            clearOldBackupDirectory();
        } catch (Exception e) {
            log("Error occurred while poller upgrade file deployment. " + e.getMessage());
            throw new PollerUpgradeFileDeploymentException("Poller upgrade file deployment failed.", e);
        }

        log("On-Premise Poller Upgrade successful.");
    }

    /**
     * Removes old backup directories for jre and lib to free up disk space.
     */
    private static void clearOldBackupDirectory() {
        try {
            OnPremisePollerUpgradeUtil.deleteDirectory(Paths.get(System.getProperty("eum.home"), "jre_old"));
            OnPremisePollerUpgradeUtil.deleteDirectory(Paths.get(System.getProperty("eum.home"), "lib_old"));
            log("Backup directory cleared successfully.");
        } catch (IOException e) {
            log("Error occurred while cleaning up old backup directory. " + Util.getStackTrace(e));
        }
    }

    /**
     * Renames the current active library directory, if there is one, to 'lib_old'. Deletes existing old directory if it exists before renaming to prevent conflicts.
     */
    private static void renamePollerLibDirectory() throws IOException {
        if(Files.exists(Paths.get(System.getProperty("eum.home"), "lib_old"))) {
            OnPremisePollerUpgradeUtil.deleteDirectory(Paths.get(System.getProperty("eum.home"), "lib_old"));
            log("Old lib directory deleted successfully before renaming.");
        }
        if(Files.exists(Paths.get(System.getProperty("eum.home"), "lib"))) {
            OnPremisePollerUpgradeUtil.renameDirectory(Paths.get(System.getProperty("eum.home"), "lib"), Paths.get(System.getProperty("eum.home"), "lib_old"));
        }
    }

    /**
     * Renames the current jre directory to 'jre_old' when the staged upgrade contains a new jre.
     */
    private static void renamePollerJreDirectory() throws IOException {
        if(Files.exists(Paths.get(System.getProperty("eum.home"), "jre_old"))) {
            OnPremisePollerUpgradeUtil.deleteDirectory(Paths.get(System.getProperty("eum.home"), "jre_old"));
            log("Old jre directory deleted successfully before renaming.");
        }
        if(Files.exists(OnPremisePollerPreUpgradeAction.POLLER_UPGRADE_TEMP_STAGING_DIR.resolve("jre"))) {
            OnPremisePollerUpgradeUtil.renameDirectory(Paths.get(System.getProperty("eum.home"), "jre"), Paths.get(System.getProperty("eum.home"), "jre_old"));
        }
    }

    /** Helper for logging with the class name as prefix. */
    private static void log(String message) {
        EUMLog.logPollerUpgrade("[" + OnPremisePollerUpgradeExecutor.class.getSimpleName() + "] " + message);
    }
}
