/*
 * Mutable holder for one named network's readings: a name fixed at construction, four rate values,
 * a link speed, and two int settings with preset defaults. Callers fill it through the setters and
 * read it back through the getters. Nothing here computes or checks values.
 */
package com.calvodex.eum.vmware.virtualmachine;

class NetworkMetrics {

    String networkName;

    /**
     * The rate and link-speed fields are Long wrappers, so each stays null until its setter runs,
     * unlike the two int fields.
     */
    Long dataTransmittedRate;

    Long dataReceivedRate;

    Long packetstransmittedRate;

    Long packetsReceivedRate;

    /**
     * Starts at 2 rather than the int default of 0, so reading it before any setter call returns
     * 2.
     */
    int dupluxConfig = 2;

    Long linkSpeed;

    int connectionState = 0;

    /**
     * This constructor is the only place that sets networkName. The class has no getter or setter
     * for it, so other code reads the field directly from inside the package.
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
