package com.calvodex.eum.agent.commframework.pollerupgrade;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.PollerUpgradeFailureErrorCode;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class responsible for rolling back the On-Premise Poller to a previously backed up state.
 */
public class OnPremisePollerRollbackExecutor {

    /**
     * Executes the rollback process for On-Premise Poller.
     * It validates and retrieves the latest backup, then prepares a rollback zip for update process.
     *
     * @throws Exception if rollback fails at any stage.
     */
    public static void execute() throws Exception {
        log("Initializing onPremise poller rollback process...");

        // If eum.home/backup itself is missing, Files.list throws here, before any failure code is
        // written.
        Path backupDir = getLatestBackup(Paths.get(System.getProperty("eum.home"), "backup"));

        if (backupDir == null) {
            log("Rollback failed: no backup found.");
            OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.ROLLBACK_BACKUP_DIRECTORY_NOT_FOUND);
            throw new IllegalStateException("No backup found to rollback.");
        }

        // Only the newest backup is checked. Its name already passed the suffix test, so a failure
        // here means it is 15 days old or older, hence the EXPIRED code.
        if (!isValidBackupDirectory(backupDir)) {
            log("Rollback failed: invalid backup directory.");
            OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.ROLLBACK_BACKUP_DIRECTORY_EXPIRED);
            throw new IllegalStateException("Invalid backup directory.");
        }

        // Create Update Directory if it doesn't exist
        Path updateDir = Paths.get(System.getProperty("eum.home"), "update");
        if (!Files.exists(updateDir)) {
            Files.createDirectories(updateDir);
            log("Created update directory: " + updateDir);
        }

        // Delete existing update.zip if exists
        Path updateZipPath = Paths.get(System.getProperty("eum.home"), "update", "update.zip");
        // Removed first so the rollback zip replaces any leftover upgrade package at the same
        // path.
        if (Files.exists(updateZipPath)) {
            Files.delete(updateZipPath);
            log("Deleted existing update.zip before creating rollback zip.");
        }

        // Zip the backup into update.zip inside update directory
        OnPremisePollerUpgradeUtil.zipDirectory(backupDir, Paths.get(System.getProperty("eum.home"), "update", "update.zip"));
        log("On-Premise Poller Rollback - rollback.zip created successful.");

        // Execute pre-upgrade action for rollback
        if (ProbeUpdator.executePollerPreUpgradeAction()) {
            if (Util.isWindows()) {
                ProbeUpdator.updateWinAgent(true);
            } else {
                ProbeUpdator.updateLinuxAgent(true);
            }
        }
    }

    /**
     * Checks if a backup directory is valid based on naming convention and age.
     * The directory name must end with "_<timestamp>" and created within the last 15 days.
     *
     * @param path the backup directory path.
     * @return true if the directory is valid, false otherwise.
     */
    private static boolean isValidBackupDirectory(Path path) {
        String name = path.getFileName().toString();
        int underscoreIndex = name.lastIndexOf('_');
        if (underscoreIndex == -1) return false;

        // Example: "backup_1700000000000" yields suffix 1700000000000, read as epoch milliseconds.
        String timestamp = name.substring(underscoreIndex + 1);
        if (!timestamp.matches("\\d+")) return false;

        // A digit run too long for a long makes parseLong throw NumberFormatException.
        long millis = Long.parseLong(timestamp);
        // 15 days = 1,296,000,000 ms. A suffix in the future gives a negative difference and
        // passes.
        return (System.currentTimeMillis() - millis) < TimeUnit.DAYS.toMillis(15);
    }

    /**
     * Returns the path of the latest backup directory by comparing timestamp suffix in folder names.
     *
     * @param backupDir the root backup directory.
     * @return the latest backup directory path, or null if none is found.
     * @throws Exception if reading files fails.
     */
    private static Path getLatestBackup(Path backupDir) throws Exception {
        log("Searching for latest backup in " + backupDir);
        Path latestPath = null;
        // Starts at -1 so even a suffix of 0 is accepted.
        long latestTimestamp = -1;

        List<Path> paths;
        try (Stream<Path> stream = Files.list(backupDir)) {
            paths = stream.collect(Collectors.toList());
        }

        // Files as well as folders are considered. On equal suffixes the first one listed is kept,
        // because the test is strictly greater.
        for (Path path : paths) {
            String name = path.getFileName().toString();
            int underscoreIndex = name.lastIndexOf('_');
            if (underscoreIndex == -1) continue;

            String timestamp = name.substring(underscoreIndex + 1);
            if (!timestamp.matches("\\d+")) continue;

            long millis = Long.parseLong(timestamp);
            if (millis > latestTimestamp) {
                latestTimestamp = millis;
                latestPath = path;
            }
        }

        if (latestPath != null) {
            log("Latest backup found: " + latestPath.getFileName());
        } else {
            log("No backups found in: " + backupDir);
        }
        return latestPath;
    }

    /**
     * Utility method for logging messages related to poller rollback operations.
     *
     * @param message The message to be logged.
     */
    private static void log(String message) {
        EUMLog.logPollerUpgrade("[" + OnPremisePollerRollbackExecutor.class.getSimpleName() + "] " + message);
    }
}
