/*
 * Holds the Windows commands that read total and free system memory through PowerShell CIM queries
 * and list the poller process's task details through tasklist.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.util.OnPremisePollerUtil;

enum WindowsSystemMemoryCommands {
    TOTAL_SYSTEM_MEMORY_COMMAND("powershell -NoProfile -Command \"(Get-CimInstance Win32_OperatingSystem).TotalVisibleMemorySize\""),
    FREE_SYSTEM_MEMORY_COMMAND("powershell -NoProfile -Command \"(Get-CimInstance Win32_OperatingSystem).FreePhysicalMemory\""),
    /**
     * The PID is put into this command once, when the enum is initialized, so a later change of
     * the process ID is not picked up.
     */
    JVM_MEMORY_COMMAND("tasklist /FI \"PID eq %s\" /FO LIST /V", OnPremisePollerUtil.getOnPremisePollerProcessID());

    private final String command;

    WindowsSystemMemoryCommands(String command) {
        this.command = command;
    }

    /**
     * String.format replaces %s with the PID, and a null PID becomes the text "null".
     */
    WindowsSystemMemoryCommands(String command, String pid) {
        this.command = String.format(command, pid);
    }

    public String getCommand() {
        return command;
    }
}
