/*
 * Runs the installation's management shell scripts from Java by launching "sh <script>" through
 * ProcessBuilder. These scripts start and stop the server, back up, restore and initialize its
 * database, start and stop the bundled pgsql database, and change the web server port. Script
 * paths are static constants built from the directories NetUtils reports. Most methods follow one
 * pattern: check that the script exists, build the argument list, set the working directory, merge
 * stderr into stdout, consume the output through NetUtils, wait for the exit code, log YES or NO,
 * and return 0 for success or nonzero for failure. The class holds no instance state, so calls do
 * not depend on one another through it.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the OpManager shell scripts on Linux through ProcessBuilder.
 */
public class LinuxCommandExecutor  implements CommandExecutor{

    /**
     * These paths are computed once, when the class is initialized, from what NetUtils returns at
     * that moment. A later change to those directories is not reflected here.
     */
    public static final String START_OPM_SCRIPT_FILE_PATH = NetUtils.getOpManagerBinDir()
            + File.separator + "StartOpManagerServer.sh";
    public static final String STOP_OPM_SCRIPT_FILE_PATH = NetUtils.getOpManagerBinDir()
            + File.separator + "ShutDownOpManager.sh";
    /**
     * The restore and backup scripts live in the backup directory rather than the bin directory,
     * and the methods that run them use that directory as their working directory too.
     */
    public static final String RESTORE_OPM_SCRIPTFILE_PATH = NetUtils
            .getOpManagerBackupDir() + File.separator + "RestoreDB.sh";
    public static final String BACKUP_OPM_SCRIPT_FILE_PATH = NetUtils
            .getOpManagerBackupDir() + File.separator + "BackupDB.sh";
    /**
     * For a home of /opt/x on Linux, this resolves to /opt/x/pgsql/scripts/initDB.sh.
     */
    public static final String INIT_DB_SCRIPT_FILE_PATH = NetUtils
            .getOpManagerHome() + File.separator + "pgsql" + File.separator
            + "scripts" + File.separator + "initDB.sh";

    public static final String START_PGSQL_FILE_PATH = NetUtils
            .getOpManagerBinDir() + File.separator + "startPgSQL.sh";

    public static final String STOP_PGSQL_FILE_PATH = NetUtils
            .getOpManagerBinDir() + File.separator + "stopPgSQL.sh";

    public static final String CHANGE_PORT_FILE_PATH = NetUtils
            .getOpManagerBinDir() + File.separator + "ChangeWebServerPort.sh";

    /**
     * This method changes the permission of all files to 755 under the given
     * path
     * 
     * 
     * @param filePath
     * @return true if chmod finished with exit code 0
     */
    public static boolean changeFolderPermission(String filePath) {
        // Despite its name, this holds the success flag. It stays false for a missing path or for
        // any exception.
        boolean errCode = false;
        try {
            File file = new File(filePath);
            // A path that does not exist returns false without running chmod at all.
            if (file.exists()) {
                List<String> commandList = new ArrayList<String>();
                commandList.add("chmod");
                commandList.add("-R");
                commandList.add("755");
                // The path goes to chmod as a single argument with no shell in between, so spaces
                // or shell characters in it are not interpreted.
                commandList.add(filePath);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // Only exit code 0 yields true. For example, chmod exiting with 1 on a permission
                // error gives false.
                errCode = (process.waitFor() == 0 ? true : false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCode;
    }

    /**
     * Launches the start script and hands its output stream to NetUtils.startOutPut without
     * calling waitFor. errCode therefore stays 0 once the process has started, so the result
     * reports a successful launch, not the script's exit status. It returns 1 only if the script
     * is missing or starting the process throws.
     */
    @Override
    public int startOpManager() {
        int errCode = 0;
        try {
            File file = new File(START_OPM_SCRIPT_FILE_PATH);
            // Requiring both exists and isFile means a directory at the script path is treated the
            // same as a missing script.
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Starting OPM.......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(START_OPM_SCRIPT_FILE_PATH);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                // Running from the bin directory lets relative paths used inside the script
                // resolve against that directory.
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                NetUtils.startOutPut(process.getInputStream());
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Start Script File does not Exist at Path : "
                                + START_OPM_SCRIPT_FILE_PATH);
                // This early return skips the final YES/NO log line, so only the missing-path
                // message is logged.
                return 1;
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("AGENT", "[ NETWORK ] : OPM Started....  "
                + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * Runs the stop script with two fixed arguments, reads all of its output, then waits for the
     * exit code. That code is returned, and the captured output is logged only when the code is
     * nonzero.
     */
    @Override
    public int stopOpManager() {
        int errCode = 0;
        try {
            File file = new File(STOP_OPM_SCRIPT_FILE_PATH);
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Stoping OPM.......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(STOP_OPM_SCRIPT_FILE_PATH);
                commandList.add("admin");
                commandList.add("admin");
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // The merged output is consumed before waitFor, so the text is already in hand to
                // log once a failing exit code is known.
                String result = NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if (errCode != 0) {
                    EUMLog.log("AGENT",
                            "[ NETWORK ] : Stop Command Execution Result : "
                                    + result);
                }
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Stop Script File does not Exist at Path : "
                                + STOP_OPM_SCRIPT_FILE_PATH);
                // Same early return as in startOpManager: no YES/NO line is logged for a missing
                // script.
                return 1;
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("AGENT", "[ NETWORK ] : OPM Stopped....  "
                + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * Checks the backup archive first, then the restore script. The script is run from the backup
     * directory with the archive path as its argument, and its confirmation prompt is answered
     * automatically.
     */
    @Override
    public int restoreConfiguration(String opmBackupFile) {
        int errCode = 0;
        try {
            File file = new File(opmBackupFile);
            // A missing file or one that Util.isValidZipFile rejects returns 1 before the restore
            // script is even looked up.
            if (file.exists() && Util.isValidZipFile(file)) {
                // The same variable is reused here, so from this point on the file checks apply to
                // the restore script, not the archive.
                file = new File(RESTORE_OPM_SCRIPTFILE_PATH);
                if (file.exists() && file.isFile()) {
                    EUMLog.log("AGENT",
                            "[ NETWORK ] : Restoring OPM.......");
                    List<String> commandList = new ArrayList<String>();
                    commandList.add("sh");
                    commandList.add(RESTORE_OPM_SCRIPTFILE_PATH);
                    commandList.add(opmBackupFile);
                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    builder.directory(new File(NetUtils
                            .getOpManagerBackupDir()));
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    // Answer the restore script's confirmation prompt
                    OutputStream out = process.getOutputStream();
                    // The answer is written before the output is read. Reading first would wait
                    // for output from a script that is itself blocked waiting for this input.
                    out.write("y\n".getBytes());
                    // The flush pushes the buffered "y" to the child process now, rather than
                    // leaving it in the stream's buffer.
                    out.flush();
                    String result = NetUtils.output(process.getInputStream());
                    errCode = process.waitFor();
                    if (errCode != 0) {
                        EUMLog.log("AGENT",
                                "[ NETWORK ] : Restore Command Execution result "
                                        + result);
                    }
                } else {
                    EUMLog.log("AGENT",
                            "[ NETWORK ] : Restore Script File does not Exist at Path : "
                                    + RESTORE_OPM_SCRIPTFILE_PATH);
                    return 1;
                }
            } else {
                EUMLog.log(
                        "AGENT",
                        "[ NETWORK ] : File does not Exist or Error in zip file, Path : "
                                + opmBackupFile);
                return 1;
            }
        } catch (Exception ie) {
            // Any exception here, including an I/O error while talking to the script, turns into a
            // return of 1 after the YES/NO log.
            errCode = 1;
            ie.printStackTrace();
        }
        EUMLog.log("AGENT", "[ NETWORK ] : OPM Restored....  "
                + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * Asks the backup script for a configuration-data-only backup by passing "-mode configdata",
     * running it from the backup directory. The script's exit code is returned, and its output is
     * logged only on failure.
     */
    @Override
    public int getConfiguratonBackup() {
        int errCode = 0;
        try {
            File file = new File(BACKUP_OPM_SCRIPT_FILE_PATH);
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Creation Configuration Back Of OPM.......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(BACKUP_OPM_SCRIPT_FILE_PATH);
                commandList.add("-mode");
                commandList.add("configdata");
                ProcessBuilder builder = new ProcessBuilder(commandList);
                // The working directory is the backup directory, the same one
                // RESTORE_OPM_SCRIPTFILE_PATH is built from.
                builder.directory(new File(NetUtils.getOpManagerBackupDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                String result = NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if (errCode != 0) {
                    EUMLog.log("AGENT",
                            "[ NETWORK ] : Command result : " + result);
                }
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Configuration Backup Script File does not Exist at Path : "
                                + BACKUP_OPM_SCRIPT_FILE_PATH);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("AGENT", "[ NETWORK ] : Backup Created....  "
                + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * The script runs from pgsql/scripts under the OpManager home, with that home passed as its
     * argument. The output is drained and the exit code is returned. Unlike the other methods, an
     * exception is logged by message only, with no stack trace.
     */
    @Override
    public int initDB() {
        int errCode = 0;
        try {
            File file = new File(INIT_DB_SCRIPT_FILE_PATH);
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Initializing DB .......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(INIT_DB_SCRIPT_FILE_PATH);
                // The home directory is used twice: once as the script's argument and once, below,
                // as the base of the working directory.
                commandList.add(NetUtils.getOpManagerHome());
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerHome()
                        + File.separator + "pgsql" + File.separator + "scripts"));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // The output is read only so the script can run to completion. Its contents are
                // discarded even when the exit code is nonzero.
                NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : initDB Script File does not Exist at Path : "
                                + INIT_DB_SCRIPT_FILE_PATH);
                return 1;
            }
        } catch (Exception e) {
            // If the exception has no message, string concatenation appends the text "null".
            EUMLog.log("AGENT", "[ NETWORK ] : initDB: "
                    + e.getMessage());
            errCode = 1;
        }
        EUMLog.log("AGENT", "[ NETWORK ] : DB Initialized : "
                + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * Returns the script's exit code, or 1 if the script is missing or cannot be run. The output
     * is drained but not logged.
     */
    @Override
    public int startPgSQL() {
        int errCode = 0;
        try {
            File file = new File(START_PGSQL_FILE_PATH);
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Starting Pgsql.......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(START_PGSQL_FILE_PATH);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // The output is consumed before waitFor. Nothing from it reaches the log, so a
                // failure shows up only as "NO".
                NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Start PgSql Script File does not Exist at Path : "
                                + START_PGSQL_FILE_PATH);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("AGENT",
                "[ NETWORK ] : PgSql Started: " + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * Same pattern as startPgSQL. The exit code is returned and the output is drained but not logged.
     */
    @Override
    public int stopPgSQL() {
        int errCode = 0;
        try {
            File file = new File(STOP_PGSQL_FILE_PATH);
            if (file.exists() && file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Stoping Pgsql.......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(STOP_PGSQL_FILE_PATH);
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // As in startPgSQL, the script's output is drained and dropped before the exit
                // code is read.
                NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
            } else {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Stop PgSql Script File does not Exist at Path : "
                                + STOP_PGSQL_FILE_PATH);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 1;
        }
        EUMLog.log("AGENT",
                "[ NETWORK ] : PgSql Stopped: " + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

    /**
     * A missing port script returns 0, the success code, with no log line, unlike every other
     * method here. When the script is present its exit code is returned, or 1 if launching it or
     * reading its output throws an exception.
     */
    @Override
    public int changeWebServerPort() {
        int errCode = 0;
        try {
            File file = new File(CHANGE_PORT_FILE_PATH);
            // isFile returns false for a path that does not exist, so a separate exists check is
            // not needed here.
            if (file.isFile()) {
                EUMLog.log("AGENT",
                        "[ NETWORK ] : Changing Web Server Port .......");
                List<String> commandList = new ArrayList<String>();
                commandList.add("sh");
                commandList.add(CHANGE_PORT_FILE_PATH);
                // The port argument is obtained from NetUtils.getUnusedPort at call time, so each
                // call may pass the script a different port.
                commandList.add(NetUtils.getUnusedPort());
                ProcessBuilder builder = new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process = builder.start();
                NetUtils.output(process.getInputStream());
                // The exit code from the script becomes the result. For example, a script exiting
                // with 2 returns 2 and logs "NO".
                errCode = process.waitFor();
            } else {
                return 0;
            }
        } catch (Exception e) {
            EUMLog.log("AGENT",
                    "[ NETWORK ] : Change Web Server Port has Exception : "
                            + e.getMessage());
            errCode = 1;
        }
        EUMLog.log("AGENT",
                "[ NETWORK ] : Web Server Port Changed : "
                        + (errCode == 0 ? "YES" : "NO"));
        return errCode;
    }

}
