/*
 * Routes Hadoop monitoring calls to one of four collectors, picked by the "ModeOfMonitoring" value
 * (RESTAPI or JMX) and the "Version" value (1.x or 2.x). startDatacollection returns that
 * collector's data map. checkAuthentication opens one collector's connection, closes it in a
 * finally block, and turns any error entries into a passed/failed verdict.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is the common interface for Hadoop Data collection targeted for
 * both application and server monitoring.
 */

public class HadoopEUMDataCollector implements DataCollectorInterface {

    @Override
    public HashMap startDatacollection(Hashtable dcProps) {
        // This empty map is what gets returned when the mode or version matches none of the four
        // branches.
        HashMap mData = new HashMap();
        // Both keys must be present, because a null from get makes the equals call throw
        // NullPointerException.
        if (dcProps.get("ModeOfMonitoring").equals("RESTAPI")) {
            if (dcProps.get("Version").equals("1.x")) {
                HadoopV1RestDataCollector hdcRestv1 = new HadoopV1RestDataCollector();
                // The cast needs the Hashtable to actually be a Properties instance, or it throws
                // ClassCastException.
                mData = hdcRestv1.startDatacollection((Properties) dcProps);
            } else if (dcProps.get("Version").equals("2.x")) {
                HadoopV2RestDataCollector hdcRestv2 = new HadoopV2RestDataCollector();
                mData = hdcRestv2.startDatacollection((Properties) dcProps);
            }
        } else if (dcProps.get("ModeOfMonitoring").equals("JMX")) {

            if (dcProps.get("Version").equals("1.x")) {
                HadoopV1JMXDataCollector hdcJMXv1 = new HadoopV1JMXDataCollector();
                mData = hdcJMXv1.startDatacollection((Properties) dcProps);
            } else if (dcProps.get("Version").equals("2.x")) {
                HadoopV2JMXDataCollector hdcJMXv2 = new HadoopV2JMXDataCollector();
                mData = hdcJMXv2.startDatacollection((Properties) dcProps);
            }
        }
        return mData;
    }

    public Properties checkAuthentication(Properties dcProps) {
        Properties prop = new Properties();
        Properties resultProp = new Properties();
        if (dcProps.getProperty("ModeOfMonitoring").equals("RESTAPI")) {
            if (dcProps.get("Version").equals("1.x")) {
                HadoopV1RestDataCollector hdcRestv1 = new HadoopV1RestDataCollector();
                try {                    
                    prop = hdcRestv1.CheckAuthentication(dcProps);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // closeConnection disconnects the NameNode and JobTracker connections that the
                    // check opened, and running it in finally closes them whether the check
                    // returns or throws.
                    hdcRestv1.closeConnection();
                }
            } else if (dcProps.get("Version").equals("2.x")) {
                HadoopV2RestDataCollector hdcRestv2 = new HadoopV2RestDataCollector();
                try {
                    prop = hdcRestv2.CheckAuthentication(dcProps);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    hdcRestv2.closeConnection();
                }
            }
        } else if (dcProps.getProperty("ModeOfMonitoring").equals("JMX")) {

            if (dcProps.get("Version").equals("1.x")) {
                HadoopV1JMXDataCollector hdcJMXv1 = new HadoopV1JMXDataCollector();
                try {
                    // The JMX collectors report through getConnection rather than
                    // CheckAuthentication, but the properties they return are read by the same
                    // test below.
                    prop = hdcJMXv1.getConnection(dcProps);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    hdcJMXv1.closeConnection();
                }
            } else if (dcProps.get("Version").equals("2.x")) {
                HadoopV2JMXDataCollector hdcJMXv2 = new HadoopV2JMXDataCollector();
                try {
                    prop = hdcJMXv2.getConnection(dcProps);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    hdcJMXv2.closeConnection();
                }
            }
        }
        // Any entry at all counts as failure. For example, a returned set holding
        // custom_dc_error_message "7005" yields authentication=failed with error=7005, while an
        // empty set yields authentication=passed.
        if (!prop.isEmpty()) {
            resultProp.put("authentication", "failed");
            resultProp.put("error", prop.get("custom_dc_error_message"));
        } else {
            resultProp.put("authentication", "passed");
        }
        return resultProp;
    }

}
