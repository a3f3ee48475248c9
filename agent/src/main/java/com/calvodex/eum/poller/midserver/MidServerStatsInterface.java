/*
 * Read accessors for a per-minute request count and a status flag.
 */
package com.calvodex.eum.poller.midserver;

public interface MidServerStatsInterface {

    long getReqPerMin();

    boolean getStatus();
}
