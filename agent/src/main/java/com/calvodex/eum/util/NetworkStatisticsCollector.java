/*
 * Keeps process-wide running totals of bytes sent and received in agent communication, held in a
 * lazily created singleton. The constructor seeds both totals from the tx_agent and rx_agent keys
 * of a properties file. Callers then add byte counts through the add methods, and
 * updateBandwidthProperties writes the totals back to the same file. logBandwidthUsage does not
 * change the totals; it only records an event when one response's received bytes exceed the cap.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This Class is used to collect network usage statistics
 * for TX and RX bytes.
 */
public class NetworkStatisticsCollector {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    private static volatile NetworkStatisticsCollector instance = null;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static final long BANDWIDTH_CAP = 5  * 1024 * 1024L; //5MB

    //Agent communication statistics
    private AtomicLong txAgentCommunication = new AtomicLong(0L);
    private AtomicLong rxAgentCommunication = new AtomicLong(0L);

    /**
     * Built once at class load; if eum.home is unset, the concatenation yields a path starting
     * with "null".
     */
    public static final String BANDWIDTH_USAGE_PROPERTY_FILE = System.getProperty("eum.home") + File.separator + ".." + File.separator + ".." + File.separator + "bandwidth.props";
    private NetworkStatisticsCollector(){

        /*Initialize the network statistics from property file*/
        Properties bandwidthProperties = getBandwidthProperties();
        // With no readable file, both totals stay at zero.
        if(bandwidthProperties == null){
            AppLogEvents.addEvent("BANDWIDTH_STATISTICS", "Bandwidth usage properties file not found at " + BANDWIDTH_USAGE_PROPERTY_FILE);
            return;
        }

        txAgentCommunication.set(Util.parseLong(bandwidthProperties.getProperty("tx_agent"),0L));
        rxAgentCommunication.set(Util.parseLong(bandwidthProperties.getProperty("rx_agent"),0L));

    }

    public static NetworkStatisticsCollector getInstance(){
        // Double-checked so that only the first calls take the class lock.
        if(instance == null){
            synchronized(NetworkStatisticsCollector.class){
                if(instance == null){
                    instance = new NetworkStatisticsCollector();
                }
            }
        }
        return instance;
    }


    public Properties getBandwidthProperties(){
        return ObjectHolder.readProperties(BANDWIDTH_USAGE_PROPERTY_FILE);
    }


    /**
     * Mutates and returns the caller's object, keeping its other keys.
     */
    public Properties updateBandwidthProperties(Properties properties){
        //Update properties
        properties.setProperty("tx_agent", String.valueOf(txAgentCommunication.get()));
        properties.setProperty("rx_agent", String.valueOf(rxAgentCommunication.get()));

        //Write properties to file
        Util.updatePropertyFile(BANDWIDTH_USAGE_PROPERTY_FILE, properties);
        return properties;
    }

    /**
     * Integer division truncates, so 3,000,000 bytes shows as 2.
     */
    public String getBandwidthUsageForLogging(){

        //Convert to MB and display the values
        return "|COM_RX_MB:"+(rxAgentCommunication.get()/(1024*1024))+"|COM_TX_MB:"+(txAgentCommunication.get()/(1024*1024));
    }

    /**
     * Only clears memory; the file keeps the old values until the next update.
     */
    public void resetBandwidthUsage(){
        txAgentCommunication.set(0L);
        rxAgentCommunication.set(0L);
    }

    public void addRxAgentCommunication(long bytes)
    {
        // Atomic, so concurrent adds are not lost.
        rxAgentCommunication.addAndGet(bytes);
    }

    public void addTxAgentCommunication(long bytes)
    {
        txAgentCommunication.addAndGet(bytes);
    }


    /**
     * Method to log the bandwidth usage
     */
    public void logBandwidthUsage(HashMap responseMap, String codeName)
    {
        if(responseMap==null)
            return;
        // Absent keys become -1 or "unknown"; a present value of another type fails the cast.
        long rx = (Long)responseMap.getOrDefault("rx", -1L);
        long tx = (Long)responseMap.getOrDefault("tx", -1L);
        long uniqueId = (Long)responseMap.getOrDefault("uniqueId", -1L);
        String datacenter = (String)responseMap.getOrDefault("idc", "unknown");

        logBandwidthUsage(rx, tx, uniqueId, datacenter, codeName);
    }

    /**
     * Method to log the bandwidth usage
     */
    public void logBandwidthUsage(long rx, long tx, long uniqueId, String datacenter, String codeName)
    {
        // Only rx is tested and the comparison is strict, so exactly 5,242,880 bytes logs nothing.
        if(rx>NetworkStatisticsCollector.BANDWIDTH_CAP){
            AppLogEvents.addEvent("BANDWIDTH_SANITIZATION", "DC="+datacenter+", RX_Bytes="+rx+", TX_Bytes="+tx+", Unique_id="+uniqueId+", place="+codeName);
        }
    }
}
