/*
 * Launches OpManager's Windows batch scripts as child processes and reduces each run to an integer
 * status for the CommandExecutor caller. Each operation follows the same pattern: check that the
 * script file exists, build a command list headed by the script's absolute path plus any
 * arguments, set the working directory to the script's own folder, merge stderr into stdout and
 * start the process. Most operations then read the output to the end and wait for the exit code;
 * startOpManager only launches the script and hands off its output. The only shared state is the
 * set of static script paths, fixed when the class loads. The methods never call each other, so
 * any ordering between them, such as stopping before restoring, is up to the caller.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs OpManager batch scripts. Every method returns 0 on success and 1 when its script is missing
 * or an exception occurs. Where the process is waited on, its exit code is returned instead.
 */
public class WindowsCommandExecutor implements CommandExecutor{

    /**
     * These paths are resolved once, when the class loads, from NetUtils.
     */
    public static final String START_OPM_SCRIPT_FILE_PATH=NetUtils.getOpManagerBinDir()+File.separator+"StartOpManagerServer.bat";
    /**
     * Each path is a directory from NetUtils joined with a fixed batch file name. Because the
     * constants are static final, a directory that NetUtils reports differently after class load
     * is not picked up.
     */
    public static final String STOP_OPM_SCRIPT_FILE_PATH=NetUtils.getOpManagerBinDir()+File.separator+"ShutDownOpManager.bat";
    public static final String RESTORE_OPM_SCRIPTFILE_PATH=NetUtils.getOpManagerBackupDir()+File.separator+"RestoreDB.bat";
    public static final String BACKUP_OPM_SCRIPT_FILE_PATH=NetUtils.getOpManagerBackupDir()+File.separator+"BackupDB.bat";
    /**
     * initDB's script sits under the OpManager home's pgsql/scripts folder rather than the bin or
     * backup directory. initDB builds its working directory from the same pieces.
     */
    public static final String INIT_DB_SCRIPT_FILE_PATH=NetUtils.getOpManagerHome()+File.separator+"pgsql"+File.separator+"scripts"+File.separator+"initDB.bat";
    public static final String START_PGSQL_FILE_PATH=NetUtils.getOpManagerBinDir()+File.separator+"startPgSQL.bat";
    public static final String STOP_PGSQL_FILE_PATH=NetUtils.getOpManagerBinDir()+File.separator+"stopPgSQL.bat";
    /**
     * changeWebServerPort treats this script as optional. When it is absent, that method reports
     * success rather than failure.
     */
    public static final String CHANGE_PORT_FILE_PATH=NetUtils.getOpManagerBinDir()+File.separator+"ChangeWebServerPort.bat";

    /**
     * The result is 0 as soon as the process starts. The script's exit code is never read, so the
     * log below says YES once the launch itself succeeds, whatever the script does afterwards.
     */
    @Override
    public int startOpManager(){
        int errCode=0;
        try{
            File file=new File(START_OPM_SCRIPT_FILE_PATH);
            // The isFile check also rejects a directory that happens to sit at the script path.
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Starting OPM.......");
                List<String> commandList=new ArrayList<>();
                // The absolute path keeps the command independent of the agent's own working
                // directory.
                commandList.add(new File(START_OPM_SCRIPT_FILE_PATH).getAbsolutePath());
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
                // stderr is merged into stdout, so one stream carries all script output and the
                // child never stalls on a separate error pipe.
                builder.redirectErrorStream(true);
                Process process=builder.start();
                // Unlike the other methods, there is no waitFor here. The call returns while the
                // server script may still be running, and the output stream is handed to
                // NetUtils.startOutPut instead of being read in this method.
                NetUtils.startOutPut(process.getInputStream());
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : Start Script File does not Exist at Path : "+START_OPM_SCRIPT_FILE_PATH);
                return 1;
            }
        }catch(Exception ie){
            ie.printStackTrace();
            errCode=1;
        }
        // errCode is only set on the exception path, so this reports YES whenever builder.start
        // returned without throwing.
        EUMLog.log("AGENT","[ NETWORK ] : OPM Started....  "+((errCode==0)? "YES":"NO"));
        return errCode;
    }

    @Override
    public int stopOpManager(){
        int errCode=0;
        try{
            File file=new File(STOP_OPM_SCRIPT_FILE_PATH);
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Stoping OPM.......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(STOP_OPM_SCRIPT_FILE_PATH).getAbsolutePath());
                // The stop script receives two fixed arguments after its path.
                commandList.add("admin");
                commandList.add("admin");
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
                builder.redirectErrorStream(true);
                Process process=builder.start();
                // Output is read before waitFor. Waiting first can hang once the child fills its
                // output pipe.
                String result=NetUtils.output(process.getInputStream());
                // errCode takes the script's exit code unchanged. For example, an exit code of 2
                // is returned as 2, not folded into 1.
                errCode = process.waitFor();
                // Script output is logged only on failure, to keep successful runs quiet.
                if(errCode != 0)
                    EUMLog.log("AGENT","[ NETWORK ] : Stop Command Execution Result : "+result);
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : Stop Script File does not Exist at Path : "+STOP_OPM_SCRIPT_FILE_PATH);
                return 1;
            }
        }catch(Exception ie){
            ie.printStackTrace();
            errCode=1;
        }
        EUMLog.log("AGENT","[ NETWORK ] : OPM Stopped....  "+((errCode==0)? "YES":"NO"));
        return errCode;

    }

    /**
     * Two gates run before anything is launched. The backup archive must exist and pass
     * Util.isValidZipFile, and then the restore script must be a regular file. Failing either gate
     * returns 1.
     */
    @Override
    public int restoreConfiguration(String opmBackupFile){
        int errCode=0;
        try{
            File file=new File(opmBackupFile);
            if(file.exists()&& Util.isValidZipFile(file)){
                // The same variable is reused for the script path once the archive check has
                // passed.
                file=new File(RESTORE_OPM_SCRIPTFILE_PATH);
                if(file.exists() && file.isFile()){
                    EUMLog.log("AGENT","[ NETWORK ] : Restoring OPM.......");
                    List<String> commandList=new ArrayList<>();
                    commandList.add(new File(RESTORE_OPM_SCRIPTFILE_PATH).getAbsolutePath());
                    // The archive is passed as an absolute path because the child runs in the
                    // backup folder, where a relative path from the agent would resolve
                    // differently.
                    commandList.add(new File(opmBackupFile).getAbsolutePath());
                    ProcessBuilder builder=new ProcessBuilder(commandList);
                    builder.directory(new File(NetUtils.getOpManagerBackupDir()).getAbsoluteFile());
                    builder.redirectErrorStream(true);
                    Process process=builder.start();
                    // Confirm the restore prompt of the script
                    OutputStream out=process.getOutputStream();
                    // The answer must be written before the output is read. Otherwise the script
                    // waits on stdin while this side waits on its output.
                    out.write("y\n".getBytes());
                    // Without flush the answer may stay buffered in the stream and never reach the
                    // script, and the script would keep waiting for it.
                    out.flush();
                    String result=NetUtils.output(process.getInputStream());
                    // The restore status is the script's exit code, so any non-zero value is
                    // returned as is.
                    errCode = process.waitFor();
                    if(errCode != 0)
                        EUMLog.log("AGENT","[ NETWORK ] : Restore Command Execution result "+result);
                }else{
                    EUMLog.log("AGENT","[ NETWORK ] : Restore Script File does not Exist at Path : "+RESTORE_OPM_SCRIPTFILE_PATH);
                    return 1;
                }
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : File does not Exist or Error in zip file, Path : "+opmBackupFile);
                return 1;
            }
        }catch(Exception ie){
            errCode=1;
            ie.printStackTrace();
        }
        EUMLog.log("AGENT","[ NETWORK ] : OPM Restored....  "+((errCode==0)? "YES":"NO"));
        return errCode;
    }

    /**
     * No output location is passed, so where the backup lands is decided by the script. Only the
     * status comes back to the caller.
     */
    @Override
    public int getConfiguratonBackup(){
        int errCode=0;
        try{
            File file=new File(BACKUP_OPM_SCRIPT_FILE_PATH);
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Creation Configuration Back Of OPM.......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(BACKUP_OPM_SCRIPT_FILE_PATH).getAbsolutePath());
                // These arguments limit the backup to configuration data.
                commandList.add("-mode");
                commandList.add("configdata");
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBackupDir()).getAbsoluteFile());
                builder.redirectErrorStream(true);
                Process process=builder.start();
                String result=NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                // As in the other waiting methods, the collected output is logged only on a
                // non-zero exit.
                if(errCode != 0) {
                    EUMLog.log("AGENT","[ NETWORK ] : Command result : "+result);
                }
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : Configuration Backup Script File does not Exist at Path : "+BACKUP_OPM_SCRIPT_FILE_PATH);
                return 1;
            }

        }catch(Exception e){
            e.printStackTrace();
            errCode=1;
        }
        EUMLog.log("AGENT","[ NETWORK ] : Backup Created....  "+((errCode==0)? "YES":"NO"));
        return errCode;
    }

    @Override
    public int initDB(){
        int errCode=0;
        try{
            File file=new File(INIT_DB_SCRIPT_FILE_PATH);
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Initializing DB .......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(INIT_DB_SCRIPT_FILE_PATH).getAbsolutePath());
                // The OpManager home is passed as an absolute path, so the script gets a location
                // that does not depend on its working directory in pgsql/scripts.
                commandList.add(new File(NetUtils.getOpManagerHome()).getAbsolutePath());
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerHome()+File.separator+"pgsql"+File.separator+"scripts").getAbsoluteFile());
                builder.redirectErrorStream(true);
                Process process=builder.start();
                String result=NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if(errCode != 0)
                    EUMLog.log("AGENT","[ NETWORK ] : initDB Command Execution Result : "+result);
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : initDB Script File does not Exist at Path : "+INIT_DB_SCRIPT_FILE_PATH);
                return 1;
            }
        }catch(Exception e){
            // Unlike most methods here, an exception logs only its message, with no stack trace,
            // before the status becomes 1.
            EUMLog.log("AGENT","[ NETWORK ] : initDB: "+e.getMessage());
            errCode=1;
        }
        EUMLog.log("AGENT","[ NETWORK ] : DB Initialized : "+((errCode==0)? "YES":"NO"));
        return errCode;
    }
    @Override
    public int startPgSQL(){
        int errCode=0;
        try{
            File file=new File(START_PGSQL_FILE_PATH);
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Starting Pgsql.......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(START_PGSQL_FILE_PATH).getAbsolutePath());
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
                builder.redirectErrorStream(true);
                // The call blocks until the script finishes, because its output is read to the end
                // before waitFor.
                Process process=builder.start();
                // The return value is the script's exit code.
                String result=NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if(errCode != 0)
                    EUMLog.log("AGENT","[ NETWORK ] : Start PgSql Command Execution Result : "+result);
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : Start PgSql Script File does not Exist at Path : "+START_PGSQL_FILE_PATH);
                return 1;
            }
        }catch(Exception e){
            e.printStackTrace();
            errCode=1;
        }
        EUMLog.log("AGENT","[ NETWORK ] : PgSql Started: "+((errCode==0)? "YES":"NO"));
        return errCode;
    }
    @Override
    public int stopPgSQL(){
        int errCode=0;
        try{
            File file=new File(STOP_PGSQL_FILE_PATH);
            if(file.exists() && file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Stoping Pgsql.......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(STOP_PGSQL_FILE_PATH).getAbsolutePath());
                ProcessBuilder builder=new ProcessBuilder(commandList);
                builder.directory(new File(NetUtils.getOpManagerBinDir()).getAbsoluteFile());
                builder.redirectErrorStream(true);
                // As with startPgSQL, the call blocks until the stop script exits.
                Process process=builder.start();
                // The return value is the script's exit code.
                String result=NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if(errCode != 0)
                    EUMLog.log("AGENT","[ NETWORK ] : Stop PgSql Command Execution Result : "+result);
            }else{
                EUMLog.log("AGENT","[ NETWORK ] : Stop PgSql Script File does not Exist at Path : "+STOP_PGSQL_FILE_PATH);
                return 1;
            }
        }catch(Exception e){
            e.printStackTrace();
            errCode=1;
        }
        EUMLog.log("AGENT","[ NETWORK ] : PgSql Stopped: "+((errCode==0)? "YES":"NO"));
        return errCode;
    }
    @Override
    public int changeWebServerPort(){
        int errCode=0;
        try{
            File file=new File(CHANGE_PORT_FILE_PATH);
            // Only isFile is checked. A missing script skips the port change and returns 0 rather
            // than the 1 that the other methods use.
            if(file.isFile()){
                EUMLog.log("AGENT","[ NETWORK ] : Changing Web Server Port .......");
                List<String> commandList=new ArrayList<>();
                commandList.add(new File(CHANGE_PORT_FILE_PATH).getAbsolutePath());
                // The port comes from NetUtils.getUnusedPort and is passed as a decimal string.
                commandList.add(NetUtils.getUnusedPort()+"");
                ProcessBuilder builder=new ProcessBuilder(commandList);
                // Unlike the other methods, the directory is not made absolute here. A relative
                // bin directory would therefore be resolved against the agent's current working
                // directory.
                builder.directory(new File(NetUtils.getOpManagerBinDir()));
                builder.redirectErrorStream(true);
                Process process=builder.start();
                String result=NetUtils.output(process.getInputStream());
                errCode = process.waitFor();
                if(errCode != 0)
                    EUMLog.log("AGENT","[ NETWORK ] : Change Port Command Execution Result : "+result);
            }else{
                // No port change script: nothing to do
                return 0;
            }

        }catch(Exception e){
            EUMLog.log("AGENT","[ NETWORK ] : Change Web Server Port has Exception : "+e.getMessage());
            errCode=1;
        }
        // Reports YES both when the script exits with 0 and when no exception occurred. The early
        // return for a missing script skips this log line.
        EUMLog.log("AGENT","[ NETWORK ] : Web Server Port Changed : "+((errCode==0)? "YES":"NO"));
        return errCode;
    }

}
