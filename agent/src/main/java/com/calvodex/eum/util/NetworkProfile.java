/*
 * Named network presets, each holding a latency, download and upload value fixed at construction
 * and read through public final fields.
 */
package com.calvodex.eum.util;

public enum NetworkProfile {
    PROFILE_SLOW_3G(400, 51200, 40960),
    PROFILE_FAST_3G(150, 204800, 92160),
    PROFILE_4G(40, 512000, 384000),
    PROFILE_5G(10, 12800000, 6400000);

    public final int latency;
    public final int download;
    public final int upload;

    NetworkProfile(int latency, int download, int upload ){
        this.latency = latency;
        this.download = download;
        this.upload = upload;
    }

}
