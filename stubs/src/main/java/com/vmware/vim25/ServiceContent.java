// Stands in for the vSphere web-services bindings (vim25): the ServiceContent data object.
package com.vmware.vim25;

public class ServiceContent {
    ManagedObjectReference rootFolder;
    ManagedObjectReference propertyCollector;
    ManagedObjectReference viewManager;
    AboutInfo about;
    ManagedObjectReference sessionManager;
    ManagedObjectReference taskManager;
    ManagedObjectReference eventManager;
    ManagedObjectReference perfManager;

    public ManagedObjectReference getRootFolder() { return rootFolder; }
    public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
    public ManagedObjectReference getViewManager() { return viewManager; }
    public AboutInfo getAbout() { return about; }
    public ManagedObjectReference getSessionManager() { return sessionManager; }
    public ManagedObjectReference getTaskManager() { return taskManager; }
    public ManagedObjectReference getEventManager() { return eventManager; }
    public ManagedObjectReference getPerfManager() { return perfManager; }
}
