package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.WhoisASNResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class ISPUtil {

    /**
     * A Windows Probe is a probe
     *  - Running on the Windows Operating System.
     * @return true if its a Windows Probe.
     */
    public static boolean isWindowsProbe() {
        // True only when the agent is a probe and "os.name" contains "win", ignoring case.
        return ObjectHolder.isProbe() && System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Checks whether ASN lookup fails on this agent.
     * @return true if ASN failed probe
     */
    public static boolean isASNFailedProbe() {
        try {
            ArrayList<String> ipList = new ArrayList<>();
            ipList.add("8.8.8.8");
            WhoisASNResolver asn = new WhoisASNResolver();
            // Does a live lookup for one public address. A null or empty result marks the probe as
            // failed. An exception is logged and also marks the probe as failed.
            HashMap asnMap = asn.getASN(ipList);
            if (asnMap == null || asnMap.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            ObjectHolder.getInstance().getLogger("COMMONDC").log(Level.INFO, e.toString());
            return true;
        }
        return false;
    }

}
