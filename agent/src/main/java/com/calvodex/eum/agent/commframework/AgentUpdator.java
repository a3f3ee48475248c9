/*
 * Installs an update package named by the constructor argument, taken from the eumpatch folder
 * under server.home, through the imported UpdateManager. It writes the outcome to patch_status.txt
 * in that folder and sends a notification mail. On success it then restarts through a batch script
 * on Windows or exits the JVM elsewhere. All of the work happens inside the constructor, and main
 * runs it with a fixed file name.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * AgentUpdator
 */
public class AgentUpdator {

    public AgentUpdator(String ppmName) {
        try {
            String fsep = File.separator;
            // Falls back to "." (the working directory) when the server.home system property is
            // not set.
            String serHome = System.getProperty("server.home");
            if(serHome == null){
                serHome =".";
            }
            String ppmLocation = serHome+fsep+"eumpatch";

            // The package path is home/eumpatch/name. For example, home "." and name "p.ppm" give
            // ./eumpatch/p.ppm with the platform separator.
            File ppmFile = new File(serHome + File.separator + "eumpatch" + File.separator + ppmName);

            String patchStFilePath = ppmLocation+fsep+"patch_status.txt";
            File patchStFile= new File(patchStFilePath);

            EUMLog.log("AGENT", "PPM FILE PATH : " + ppmFile.getPath());
            if (ppmFile.exists()) {
                EUMLog.log("AGENT", "PPM File Exists  ");
                String path = serHome;
                // The home directory and the IsWebUpdate property are set before the UpdateManager
                // is built, and the same home path is passed to it as an argument.
                UpdateManagerUtil.setHomeDirectory(path);
                System.setProperty("IsWebUpdate", "true");
                String[] updateArgs = {"-u", "conf", "-c", "-option", "i", "-ppmPath", ppmFile.getPath(), "-h", path};
                UpdateManager um = new UpdateManager(updateArgs);
                // init performs the installation. Its outcome is read afterwards from
                // UpdateManagerUtil.getExitStatus(), where 0 counts as success.
                um.init();
                Properties statusProps = new Properties();
                statusProps.setProperty("PATCH_APPLIED",ppmFile.getPath());

                // Creates or truncates patch_status.txt before the outcome is known. Each branch
                // below stores its properties and closes the stream.
                FileOutputStream fos = new FileOutputStream(patchStFile);

                int status = UpdateManagerUtil.getExitStatus();

                EUMLog.log("AGENT","Exit Status : "+status);

                // On success the status file gets PATCH_APPLIED with the package path and
                // PATCH_INSTALLATION=SUCCESS, and then the notification mail is sent.
                if(status==0){

                    EUMLog.log("AGENT","1Patch has been installed successfully");
                    statusProps.setProperty("PATCH_INSTALLATION","SUCCESS");

                    statusProps.store(fos,null);
                    fos.close();

                    Util.sendShutDownNotificationMail(null,
                            FormatUtil.getString("eum.agent.updation.success"), "",
                            FormatUtil.getString("eum.agent.updation"));

                    EUMLog.log("AGENT", "Patch has been installed successfully -Mail Notify done");

                    // On Windows it waits 10 seconds and then launches StartServer.bat with
                    // sleep_start from the working directory. On other platforms it exits the JVM
                    // with status 25.
                    if(Util.isWindows()){

                        EUMLog.log("AGENT","3Patch has been installed successfully");

                        try {
                            Thread.sleep(10000);
                            Process p = Runtime.getRuntime().exec("StartServer.bat sleep_start");

                            final BufferedReader reader = new BufferedReader( new InputStreamReader(p.getInputStream()));

                                String line = "";

                                // Copies the script's output into the log line by line, blocking
                                // until the script closes its output.
                                while ((line = reader.readLine()) != null) {

                                    EUMLog.log("AGENT",line);

                                }

                                reader.close();
                            }
                        catch(Exception e){

                            e.printStackTrace();
                             }

                            EUMLog.log("AGENT", "AGENT UPDATION DONE. Going to restart");

                        }


                        else{

                        EUMLog.log("AGENT","AGENT UPDATION DONE. EXIT WITH EXIT CODE 2533333333333333333333");
                        System.exit(25);

                            }   }

                    else {

                    // On failure it clears the update-check flag, writes PATCH_INSTALLATION=FAILED
                    // and mails an error notice. This branch neither exits nor restarts.
                    ObjectHolder.getInstance();
                    ObjectHolder.setPpmUpdationCheck(false);
                    EUMLog.log("AGENT","Error in Patch Update.Shutting down the server");
                    statusProps.setProperty("PATCH_INSTALLATION","FAILED");

                    statusProps.store(fos,null);
                    fos.close();

                    Util.sendShutDownNotificationMail(null,
                            FormatUtil.getString("eum.error.inupdating.agent.text"), "",
                            FormatUtil.getString("eum.error.inupdating.agent", new String[]{FormatUtil.getString("product.name") }));

                }


                }


            else
            {
                // When the package file is missing, only the update-check flag is cleared and
                // logged. No status file is written.
                ObjectHolder.getInstance();
                ObjectHolder.setPpmUpdationCheck(false);
                EUMLog.log("AGENT","Error in Patch Update.NO PPM File Exists");

            }

        } catch (Exception e) {
            // Any exception is only printed, and the constructor returns normally.
            e.printStackTrace();
        }
    }

    public static void main(String args[]) {
        new AgentUpdator("testppm.ppm");
    }
}
