/*
 * Mutable holder for one named network's rate, link and state readings; the name is fixed at
 * construction and every other field changes through its setter.
 */
package com.calvodex.eum.vmware.esx;

class NetworkMetrics {
    String networkName;
    Long dataTransmittedRate;
    Long dataReceivedRate;
    Long packetstransmittedRate;
    Long packetsReceivedRate;
    /**
     * Unlike the Long fields, which stay null until set, these two int fields start with fixed
     * defaults and are returned unchanged until their setters run.
     */
    int dupluxConfig = 2;
    Long linkSpeed;
    int connectionState = 0;


    /**
     * networkName has no setter or getter, so this constructor is the only place it is assigned in
     * this class.
     */
    public NetworkMetrics(String networkName) {
        this.networkName = networkName;
    }

    public Long getDataTransmittedRate() {
        return dataTransmittedRate;
    }

    public void setDataTransmittedRate(Long dataTransmittedRate) {
        this.dataTransmittedRate = dataTransmittedRate;
    }

    public Long getDataReceivedRate() {
        return dataReceivedRate;
    }

    public void setDataReceivedRate(Long dataReceivedRate) {
        this.dataReceivedRate = dataReceivedRate;
    }

    public Long getPacketstransmittedRate() {
        return packetstransmittedRate;
    }

    public void setPacketstransmittedRate(Long packetstransmittedRate) {
        this.packetstransmittedRate = packetstransmittedRate;
    }

    public Long getPacketsReceivedRate() {
        return packetsReceivedRate;
    }

    public void setPacketsReceivedRate(Long packetsReceivedRate) {
        this.packetsReceivedRate = packetsReceivedRate;
    }

    public int getDupluxConfig() {
        return dupluxConfig;
    }

    public void setDupluxConfig(int dupluxConfig) {
        this.dupluxConfig = dupluxConfig;
    }

    public Long getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(Long linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
