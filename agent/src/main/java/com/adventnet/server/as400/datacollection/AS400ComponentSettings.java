package com.adventnet.server.as400.datacollection;

public enum AS400ComponentSettings {

    /**
     * Each component owns one distinct power-of-two bit so flags combine, e.g. settings 5 disables
     * DISK and JOB.
     */
    DISK(1),
    PROBLEM(2),
    JOB(4),
    MESSAGE_QUEUE(8),
    SPOOL(16),
    PRINTER(32);

    private final int bit;

    AS400ComponentSettings(int bit) {
        this.bit = bit;
    }

    // A set bit in the settings value disables the component.
    public boolean isEnabled(int settingsValue) {
        return (settingsValue & bit) == 0;
    }

    public int getBit() {
        return bit;
    }
}
