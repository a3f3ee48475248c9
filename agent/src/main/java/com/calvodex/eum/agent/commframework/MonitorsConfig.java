/*
 * Value holder for a batch of monitor configuration maps, the time they were fetched, and
 * optionally a host, port, app and list of mids.
 */
package com.calvodex.eum.agent.commframework;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitorsConfig {
    private long configFetchTime;
    private ArrayList<HashMap> monitorsconfig;
    private String port;
    private String host;
    private String app;
    ArrayList<String> mids;

    /**
     * Fills app with "s24x7+", host and port with "", and mids with an empty list, so those
     * getters never return null here.
     */
    public MonitorsConfig(long configFetchTime, ArrayList<HashMap> monitorsconfig) {
        this.configFetchTime = configFetchTime;
        this.monitorsconfig = monitorsconfig;
        this.app = "s24x7+";
        this.port = "";
        this.host = "";
        this.mids = new ArrayList<>();
    }

    /**
     * The lists passed in are stored as given, not copied.
     */
    public MonitorsConfig(String host, String port, String app, long configFetchTime, ArrayList<HashMap> monitorsconfig, ArrayList<String> mids) {
        this.host = host;
        this.port = port;
        this.app = app;
        this.configFetchTime = configFetchTime;
        this.monitorsconfig = monitorsconfig;
        this.mids = mids;
    }

    public long getConfigFetchTime() {
        return configFetchTime;
    }

    public ArrayList<HashMap> getMonitorsConfig() {
        return monitorsconfig;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getApp() {
        return app;
    }

    public ArrayList<String> getMids() {
        return mids;
    }
}
