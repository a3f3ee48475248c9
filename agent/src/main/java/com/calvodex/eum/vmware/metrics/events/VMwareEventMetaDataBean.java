/*
 * Carries a batch of events together with per-key counts and totals for each severity category.
 * The setters accept only LinkedHashMap, so both stored maps keep the order in which entries were
 * inserted, while the getters expose them as plain Map.
 */
package com.calvodex.eum.vmware.metrics.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class VMwareEventMetaDataBean {
    /**
     * Stays null until setEvents runs. The getter returns the stored map itself, so changes made
     * through it alter this bean.
     */
    private Map<String, VMwareEventBean> events;
    private Map<String, Integer> occurrence;
    /**
     * Counters start at 0 and are set independently. Nothing here ties them to the size or
     * contents of the maps.
     */
    private int errorEvent;
    private int warningEvent;
    private int infoEvent;
    private int userEvent;
    private int unknownEvent;

    public Map<String, VMwareEventBean> getEvents() {
        return events;
    }

    public void setEvents(LinkedHashMap<String, VMwareEventBean> events) {
        this.events = events;
    }

    public Map<String, Integer> getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(LinkedHashMap<String, Integer> occurrence) {
        this.occurrence = occurrence;
    }

    public int getErrorEvent() {
        return errorEvent;
    }

    public void setErrorEvent(int errorEvent) {
        this.errorEvent = errorEvent;
    }

    public int getWarningEvent() {
        return warningEvent;
    }

    public void setWarningEvent(int warningEvent) {
        this.warningEvent = warningEvent;
    }

    public int getInfoEvent() {
        return infoEvent;
    }

    public void setInfoEvent(int infoEvent) {
        this.infoEvent = infoEvent;
    }

    public int getUserEvent() {
        return userEvent;
    }

    public void setUserEvent(int userEvent) {
        this.userEvent = userEvent;
    }

    public int getUnknownEvent() {
        return unknownEvent;
    }

    public void setUnknownEvent(int unknownEvent) {
        this.unknownEvent = unknownEvent;
    }
}
