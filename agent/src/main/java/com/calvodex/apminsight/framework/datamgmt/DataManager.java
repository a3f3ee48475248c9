/*
 * Supplies a retention policy, names the tables due for purging, and drops them.
 */
package com.calvodex.apminsight.framework.datamgmt;

public interface DataManager {
    
    public DataManagementPolicy getDataManagementPolicy();
    
    public String[] getTablesToPurge();
    
    public void dropData(String[] tableNames);
}
