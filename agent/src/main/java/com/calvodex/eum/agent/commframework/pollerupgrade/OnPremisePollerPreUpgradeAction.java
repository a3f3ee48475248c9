package com.calvodex.eum.agent.commframework.pollerupgrade;

import com.calvodex.eum.agent.commframework.exception.InsufficientDiskSpaceException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handles pre-upgrade actions for On-Premise Poller.
 * <p>
 * This class prepares the environment for the upgrade by:
 * - Checking disk space
 * - Cleaning up old backups
 * - Extracting update package
 * - Copying upgrade files
 */
public class OnPremisePollerPreUpgradeAction {

    /**
     * eum.home is read once, when the class loads, so it must be set before any of these constants
     * is used.
     */
    public static final Path POLLER_UPGRADE_TEMP_DIR = Path.of(System.getProperty("eum.home"), "poller_upgrade_temp");
    public static final Path POLLER_UPGRADE_TEMP_STAGING_DIR =
            Path.of(System.getProperty("eum.home"), "poller_upgrade_temp","staging");
    public static final Path POLLER_UPDATE_ZIP_FILE_PATH =
            Paths.get(System.getProperty("eum.home"), "update", "update.zip");
    /**
     * The cast makes GB a long, so multiples stay long: 5L * GB = 5,368,709,120 bytes.
     */
    public static final long GB = (long) 1024 * 1024 * 1024;

    /**
     * Executes the pre-upgrade flow for On-Premise Poller.
     *
     * @throws Exception if any error occurs during pre-upgrade
     */
    public static void execute() throws Exception {
        log("Initiating Pre-upgrade action...");

        // Runs before anything on disk is changed, so failing here leaves the install and any
        // earlier temp files as they were.
        if (!OnPremisePollerUpgradeUtil.hasSufficientDiskSpace(5L * GB)) {
            log("Insufficient disk space, 25% of disk space and 20GB of disk space should be free.");
            throw new InsufficientDiskSpaceException("Insufficient disk space for the upgrade process.");
        }

        // Create a temporary upgrade restart file
        OnPremisePollerUpgradeUtil.createUpgradeRestartTempFile();

        // Delete temp dir if already exists.
        deleteTempDirectoryRecursively();

        // Also removes jre_old and lib_old; any IOException stops the upgrade before staging
        // starts.
        clearOldBackupDirectory();

        // Create temp upgrade staging dir
        createTempStagingDirectory();

        //Extracting update.zip to poller upgrade temp staging directory.
        extractUpdateZipToTempStaging();

        // Must come before copyJreToTemp, which looks for staging/jre; without the rename a
        // shipped jre_latest is ignored and the current jre is copied instead.
        renameJreLatestDirectory();

        // Copy new jars to poller_upgrade_temp/jars from staging
        copyUpgradeJarsToTemp();

        // Copy the staged jre if present, else the current jre, to poller_upgrade_temp/jre
        copyJreToTemp();

        log("Pre-upgrade actions completed successfully.");
    }

    private static void clearOldBackupDirectory() throws Exception {
        try {
            log("Cleaning up old backup folders, keeping latest 1...");
            cleanupOldPollerBackups(Paths.get(System.getProperty("eum.home"), "backup"), 1);
            log("Old backup cleanup complete.");
            OnPremisePollerUpgradeUtil.deleteDirectory( Paths.get(System.getProperty("eum.home"), "jre_old"));
            OnPremisePollerUpgradeUtil.deleteDirectory( Paths.get(System.getProperty("eum.home"), "lib_old"));
            log("Backup directory cleared successfully.");
        } catch (IOException e) {
            log("Error occurred while cleaning up old backup directory. "+Util.getStackTrace(e));
            // Rethrown so execute() stops before the staging directory is created.
            throw e;
        }
    }

    /**
     * Deletes old poller backup folders, keeping the latest N backups based on folder last modified time.
     *
     * @param backupDir Path of the backup directory (e.g. eum.home/backup)
     * @param keepCount Number of latest backup folders to retain
     * @throws IOException if listing or deleting directories fails
     */
    public static void cleanupOldPollerBackups(Path backupDir, int keepCount) throws IOException {
        // A missing backup folder, or a file in its place, is not an error; nothing is deleted.
        if (!(Files.exists(backupDir) && Files.isDirectory(backupDir))) {
            log("Backup directory does not exist, skipping cleanup: " + backupDir);
            return;
        }

        List<Path> backupFolders;
        try (Stream<Path> stream = Files.list(backupDir)) {
            // Only directories count, so plain files in the backup folder are never deleted.
            backupFolders = stream
                    .filter(Files::isDirectory)
                    // Sort by last modified time descending (latest first)
                    .sorted((p1, p2) -> {
                        try {
                            FileTime time1 = Files.getLastModifiedTime(p1);
                            FileTime time2 = Files.getLastModifiedTime(p2);
                            return time2.compareTo(time1); // descending
                        } catch (IOException e) {
                            // An unreadable time counts as a tie, so that folder may sort anywhere
                            // and be kept or deleted.
                            return 0; // fallback if error occurs
                        }
                    })
                    .collect(Collectors.toList());
        }

        log("Total backup folders found: " + backupFolders.size() + ", retaining latest: " + keepCount);

        // If more backups exist than allowed, delete the oldest ones
        if (backupFolders.size() > keepCount) {
            // keepCount must be zero or more. Example: 3 folders with keepCount 1 delete entries 1
            // and 2, the two oldest; keepCount 0 deletes all.
            List<Path> toDelete = backupFolders.subList(keepCount, backupFolders.size());
            log("Deleting " + toDelete.size() + " old backup folder(s)...");

            for (Path folder : toDelete) {
                log("Deleting old backup folder: " + folder.getFileName());
                OnPremisePollerUpgradeUtil.deleteDirectory(folder);
                log("Deleted: " + folder.getFileName());
            }
        } else {
            log("No old backup folders to clean up.");
        }
    }


    private static void renameJreLatestDirectory() throws Exception {
        // Only packages that ship jre_latest get the rename; otherwise staging keeps whatever jre
        // it extracted, if any.
        if(Files.exists(POLLER_UPGRADE_TEMP_STAGING_DIR.resolve("jre_latest"))) {
            OnPremisePollerUpgradeUtil.renameDirectory(POLLER_UPGRADE_TEMP_STAGING_DIR.resolve("jre_latest"),
                    POLLER_UPGRADE_TEMP_STAGING_DIR.resolve("jre"));
            log("Renaming jre_latest to jre in temp staging directory.");
        }
        else{
            log("jre_latest directory not found in temp staging directory, skipping rename operation.");
        }
    }

    private static void copyJreToTemp() throws Exception {
        Path jreSourceDir = Path.of(System.getProperty("eum.home"), "jre");
        Path latestJreSourceDir = Paths.get(System.getProperty("eum.home"),
                "poller_upgrade_temp", "staging", "jre");
        Path jreDestinationDir = Path.of(System.getProperty("eum.home"),
                "poller_upgrade_temp", "jre");
        // The destination is created before either copy, so it exists even when the copy source is
        // the current jre.
        OnPremisePollerUpgradeUtil.createDirectory(jreDestinationDir);

        // The staged jre wins; the current eum.home/jre is the fallback.
        if(Files.exists(latestJreSourceDir)) {
            OnPremisePollerUpgradeUtil.copyDirectory(latestJreSourceDir, jreDestinationDir);
            log("Copied latest jre in poller upgrade temp directory.");
        }
        else{
            OnPremisePollerUpgradeUtil.copyDirectory(jreSourceDir, jreDestinationDir);
            log("Copied old jre in poller upgrade temp directory.");
        }
    }

    /**
     * Copies newly extracted upgrade JAR files from the staging directory
     * to the temporary upgrade directory.
     * <p>
     * Source Directory:
     *  EUM_HOME/poller_upgrade_temp/staging/lib/jars
     * <p>
     * Destination Directory:
     *  EUM_HOME/poller_upgrade_temp/jars
     *
     * @throws Exception if any error occurs while creating the destination
     *                   directory or copying the files.
     */
    private static void copyUpgradeJarsToTemp() throws Exception {

        createTempUpgradeJarsDirectory();

        // Expects update.zip to hold lib/jars at its root; this folder exists only after
        // extractUpdateZipToTempStaging.
        Path source = Path.of(
                System.getProperty("eum.home"),
                "poller_upgrade_temp",
                "staging",
                "lib",
                "jars"
        );

        Path destination = Path.of(
                System.getProperty("eum.home"),
                "poller_upgrade_temp",
                "jars"
        );

        OnPremisePollerUpgradeUtil.copyDirectory(source, destination);

        log("Poller upgrade new jars copied to destination: " + destination);
    }

    private static void createTempUpgradeJarsDirectory() throws Exception {
        Path tempJarsDir = Paths.get(System.getProperty("eum.home"),
                "poller_upgrade_temp", "jars");
        OnPremisePollerUpgradeUtil.createDirectory(tempJarsDir);
        log("Created temp upgrade jars directory.");
    }

    /**
     * Extracts the update.zip to the temp staging directory.
     *
     * @throws Exception if extraction fails
     */
    private static void extractUpdateZipToTempStaging() throws Exception {
        // Same update.zip path that OnPremisePollerRollbackExecutor overwrites with a zipped
        // backup.
        OnPremisePollerUpgradeUtil.extractZip(POLLER_UPDATE_ZIP_FILE_PATH, POLLER_UPGRADE_TEMP_STAGING_DIR);
        log("Update.zip extracted to temp staging directory: " + POLLER_UPGRADE_TEMP_STAGING_DIR);
    }

    /**
     * Creates the temporary staging directory used for processing upgrade files.
     *
     * @throws Exception if the directory creation fails
     */
    private static void createTempStagingDirectory() throws Exception {
        OnPremisePollerUpgradeUtil.createDirectory(POLLER_UPGRADE_TEMP_STAGING_DIR);
        log("Poller upgrade temp staging directory created.");
    }

    /**
     * Recursively deletes the temporary upgrade directory.
     * This is done at the start of a fresh upgrade attempt.
     *
     * @throws Exception if deletion fails
     */
    private static void deleteTempDirectoryRecursively() throws Exception {
        OnPremisePollerUpgradeUtil.deleteDirectory(POLLER_UPGRADE_TEMP_DIR);
        log("Poller upgrade temp directory deleted: " + POLLER_UPGRADE_TEMP_DIR);
    }

    /**
     * Logs a prefixed message specific to the OnPremisePollerPreUpgradeAction class.
     * Acts as a shortcut to EUMLog.logPollerUpgrade.
     *
     * @param message The message to log.
     */
    private static void log(String message) {
        EUMLog.logPollerUpgrade("[" + OnPremisePollerPreUpgradeAction.class.getSimpleName() + "] " + message);
    }
}
