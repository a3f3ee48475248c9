/*
 * Purges stored data on a schedule for one registered DataManager. register keeps the manager and
 * schedules a repeating DataBoundCheckTask. Each run of that task asks the manager which tables to
 * purge and, if it names any, passes them back to dropData.
 */
package com.calvodex.apminsight.framework.datamgmt;

import com.calvodex.apminsight.framework.common.ExecutorsUtil;

import java.util.concurrent.TimeUnit;

public class DataManagementHandler {

    private static DataManagementHandler dmHandler;
    private DataManager dataManager;
    
    private DataManagementHandler(){
        
    }
    
    public static DataManagementHandler getInstance(){
        if(dmHandler==null){
            dmHandler=new DataManagementHandler();
        }
        return dmHandler;
    }
    public void register(DataManager dataManager){
        this.dataManager=dataManager;
        long rawDataRetention=dataManager.getDataManagementPolicy().getRetentionFor(DataType.RAW);
            // The first delay and the period both equal the RAW retention. The default of 365 days
            // is 31,536,000,000 ms, so the first check waits a full year.
            ExecutorsUtil.getSingleThreadScheduledExecutor().scheduleAtFixedRate(new DataBoundCheckTask(),rawDataRetention,rawDataRetention,TimeUnit.MILLISECONDS);
        
    }
    
    class DataBoundCheckTask implements Runnable {
        public DataBoundCheckTask(){
            
        }
        public void run(){
            String[] tableName=dataManager.getTablesToPurge();
            if(tableName == null || tableName.length == 0){
                return;
            }
            dataManager.dropData(tableName);
        }
    }

   
   
}
