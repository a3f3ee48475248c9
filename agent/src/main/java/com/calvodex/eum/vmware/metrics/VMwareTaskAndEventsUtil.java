/*
 * Starts the task-and-events manager on a named background thread once, when this class is first
 * initialized.
 */
package com.calvodex.eum.vmware.metrics;

public class VMwareTaskAndEventsUtil {

    private static Thread taskAndEventsCollection = new Thread(new VMwareTaskAndEventsManager());

    static {
        taskAndEventsCollection.setName("VMwareTaskAndEventsManager");
        taskAndEventsCollection.start();
    }
}
