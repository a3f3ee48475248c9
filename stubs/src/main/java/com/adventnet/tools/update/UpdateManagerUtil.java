// Stands in for the vendor's patch installer (com.adventnet.tools.update): the home directory a
// patch is installed into and the exit status of the last installation (0 = success).
package com.adventnet.tools.update;

public class UpdateManagerUtil {

    private static String homeDirectory = ".";
    private static int exitStatus = -1;

    public static void setHomeDirectory(String directory) {
        homeDirectory = directory;
    }

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static void setExitStatus(int status) {
        exitStatus = status;
    }

    public static int getExitStatus() {
        return exitStatus;
    }
}
