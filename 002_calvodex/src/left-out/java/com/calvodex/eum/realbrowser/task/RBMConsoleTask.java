package com.calvodex.eum.realbrowser.task;

import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.EUMLog;

import java.util.TimerTask;

/**
 * This is a timer task which sends the
 * DC details to the Server.
 *
 */
public class RBMConsoleTask extends TimerTask {

    /**
     * Catching everything keeps one failed send from ending the run; an exception escaping a
     * TimerTask cancels its Timer and every later run.
     */
    @Override
    public void run() {
        try {
            RBMConsoleUtil.sendDataToServer();
        } catch (Exception e) {
            EUMLog.log("REALBROWSERDC","Exception while running RBMConsoleTask:: "+e.getMessage());
        }
    }
}
