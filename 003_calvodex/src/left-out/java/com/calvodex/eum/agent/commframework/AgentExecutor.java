/*
 * Runs one data collection for a cached monitor id and sends the resulting XML to ReportCollector.
 * A caller sets the id with setID. The job then runs either on a scheduler thread through run() or
 * directly through collectData(). collectData reads the cached properties and configuration for
 * that id from the MonitorConfDetails in ObjectHolder, merges them and normalises the monitor
 * type. It then picks a collector for that type and turns the returned map into a DC element.
 * Status is 0 after setID, 1 while collecting and 3 when done. The scheduler side can read the
 * start time, end time and timeout, and can call shutDown to post a timeout report.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * AgentExecutor
 */
public class AgentExecutor implements Runnable, SchedulerInterface {
    //class level members
    int status = 0;
    /**
     * Holds the composite cache key that MonitorConfDetails builds, not just the plain monitor id.
     * setID sets it and clear() empties it at the end of every run.
     */
    String mid = "";
    long startTime = 0L;
    long endTime = 0L;
    /**
     * Default of 600000 ms. Each run replaces it with the monitor's dctimeout (in seconds) times
     * 1000, or resets it to this default.
     */
    long timeout = 600000L;
    /**
     * Holds the configuration table of the current run. It is the same Hashtable stored in the
     * cache, so the merge and the mt rewrite below also change the cached entry.
     */
    Hashtable<String, String> config;
    String mtype = "";
    /**
     * Holds the thread that last entered collectData, which getRunningThread returns.
     */
    Thread t = null;
    private String module = "AGENT";
    /**
     * Holds the thread's name from before the run, so the finally block can undo the id prefix
     * added at the start.
     */
    private String threadName = "current";

    public AgentExecutor() {
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isCompleted() {
        if (status == 2) {
            return true;
        }
        return false;
    }

    /**
     * Posts a timeout report for the current id without touching the running thread. It uses the
     * config of the last run, so it needs collectData to have set config first.
     */
    public void shutDown() {
        ReportCollector.updateReport(mid, getTimeoutResponse(config));
        EUMLog.log(module, "[" + mid + "] - SHUTDOWN DUE TO TIMEOUT");
    }

    public long getTimeout() {
        return timeout;
    }

    public Thread getRunningThread() {
        EUMLog.log(module, "[" + mid + "] - GETTING RUNNING THREAD - " + status);
        return t;
    }

    public void clear() {
        this.mid = "";
    }

    /**
     * Thread Run for calling collectData()
     */
    public void run() {
        collectData();
    }

    /**
     * Collects data from DC Plugins
     */
    public void collectData() {
        String nocache = "0";
        try {
            t = Thread.currentThread();
            threadName = Thread.currentThread().getName();
            // Prefixes the thread name with the id for logging. For example, id "x" on thread
            // "pool-1-thread-2" becomes "x - pool-1-thread-2".
            Thread.currentThread().setName(mid + " - " + threadName);
            startTime = System.currentTimeMillis();
            EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "]- BEFORE START - " + status);
            status = 1;
            EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "]- AFTER START - " + status);
            //dc
            EUMLog.log(module, "[" + mid + "][ AgentExecutor ] [ DC Start ]");
            // Both lookups use mid as the key. If either entry is missing, prop or config is null
            // and the next line throws, which sends control to the outer catch and its error
            // report.
            Hashtable prop = ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get("" + mid);
            config = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
            // Property values win over configuration values for the same key.
            config.putAll(prop);
            // When there is no nocache key this becomes the text "null", not null. Only the value
            // "1" (ignoring case) removes the cache entry in finally.
            nocache = "" + prop.get("nocache");

            String mt = (String) prop.get("mt");
            // Matches the type by a case-insensitive prefix. For example, "dnsLookup" becomes
            // "DNS" and "Ping6" becomes "PING". Any other type passes through unchanged, and a
            // null mt throws into the outer catch.
            if (mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")) {
                mt = "DNS";
                config.put("mt", "DNS");
            } else if (mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")) {
                mt = "PING";
                config.put("mt", "PING");
            } else if (mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")) {
                mt = "LDAP";
                config.put("mt", "LDAP");
            } else if (mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")) {
                mt = "MAIL";
                config.put("mt", "MAIL");
            }

            // dctimeout is in seconds. For example, "30" gives 30000, and that millisecond value
            // is written back to config for the collector. A non-numeric value throws into the
            // outer catch.
            if (prop.containsKey("dctimeout")) {
                timeout = Long.parseLong("" + prop.get("dctimeout")) * 1000;
            } else {
                timeout = 600000;
            }
            config.put("dctimeout", "" + timeout);
            EUMLog.log(module, mid + "[ AgentExecutor ][ DC Start ][ Monitor Type : " + mt + " ]\n" + "[ CONFIGURATION Keys : " + config.keySet() + " ]");
            // The collector is chosen by the normalised type, and the call blocks until collection
            // finishes.
            DataCollectorInterface dc = ObjectHolder.getDCInstance(mt);
            HashMap report = dc.startDatacollection(config);
            EUMLog.log(module, mid + "[ AgentExecutor ][ DC COMPLETED ][ Monitor Type : " + mt + " ]");
            String reportxml = "";
            // Any failure while building the XML, such as a null report or a non-String value, is
            // only printed. Whatever reportxml holds at that point, possibly a partly built
            // element, is still sent.
            try {
                Set set = report.keySet();
                Iterator itr = set.iterator();
                String key = "";
                // A ready-made xmlResponse is sent verbatim; otherwise each entry becomes an
                // attribute, e.g. {a=1} gives <DC a="1" > </DC>, with its value escaped for XML.
                if (report.containsKey("xmlResponse")) {
                    reportxml = reportxml + "" + report.get("xmlResponse");
                } else {
                    reportxml = "<DC";
                    while (itr.hasNext()) {
                        key = (String) itr.next();
                        String value = (String) report.get(key);
                        // Key matching is case-insensitive, so "PageProp" is also URL-encoded.
                        if (!key.equalsIgnoreCase("pageprop")) {
                            reportxml += (" " + key + "=\"" + escapeAttr(value) + "\"");
                        } else {
                            // Only pageprop is URL-encoded; every other value is escaped for
                            // XML.
                            reportxml += (" " + key + "=\"" + URLEncoder.encode(value, "UTF-8") + "\"");
                        }
                    }
                    reportxml += (" > </DC>");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // endTime is taken after the XML is built, so the logged DC time includes that
            // formatting.
            endTime = System.currentTimeMillis();
            EUMLog.log(module, "---------------------------------------------------------------------------");
            EUMLog.log(module, mid + "[ AgentExecutor ] [ DC Completed ] [ DC Time : " + (endTime - startTime) + " ms ]" + " [ Report XML \n " + reportxml);
            EUMLog.log(module, "---------------------------------------------------------------------------");
            ReportCollector.updateReport(mid, reportxml);
            status = 3;
            EUMLog.log("SCHEDULER", "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
        } catch (Exception e) {
            EUMLog.log(" [ Monitor ID : " + mid + " ] [ AgentExecutor ] " + "[ DC ERROR ] " + Util.getStackTrace(e));
            // e.getMessage() can be null. escapeAttr then writes the text "null" into error_msg
            // and script_message.
            ReportCollector.updateReport(mid, getErrorResponse(config, e.getMessage()));
            status = 3;
            e.printStackTrace();
        } finally {
            status = 3;
            EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
            // The thread name is put back unless ObjectHolder reports the mode checked here, in
            // which case the id prefix stays.
            if (!ObjectHolder.isSite24x7()) {
                Thread.currentThread().setName(threadName);
            }
            // A one-shot monitor's properties and configuration are dropped from both caches after
            // its single run.
            if (nocache != null && nocache.equalsIgnoreCase("1")) {
                ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry(mid);
            }
            // Resets mid so the executor can be reused. Status stays 3 until the next setID.
            clear();
        }
    }

    public void setStatus(int s) {
        this.status = s;
    }

    public int getStatus() {
        EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] Status - " + status);
        return status;
    }

    /**
     * Must be called before each run; it resets status to 0 along with the id.
     */
    public void setID(String id) {
        this.status = 0;
        this.mid = id;
    }

    public String getID() {
        return mid;
    }

    /**
     * Builds a fixed failure document with availability 0, response_time 0 and a constant
     * error_code. mid fills both the mid and resourceid attributes, and mid and locid fall back to
     * "1" through Util.getProperty.
     */
    public String getTimeoutResponse(Hashtable config) {
        StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("availability=\"0\" ");
        xmlresponse.append("response_time=\"0\" ");
        xmlresponse.append("error_code=\"").append(5108).append("\" ");
        xmlresponse.append("script_availablity=\"1\" ");
        xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
        xmlresponse.append(">");
        xmlresponse.append("\n</DC>");
        return xmlresponse.toString();
    }

    /**
     * Same layout as the timeout response, plus error_msg and script_message, both holding the
     * escaped error text.
     */
    public String getErrorResponse(Hashtable config, String error) {
        StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("availability=\"0\" ");
        xmlresponse.append("response_time=\"0\" ");
        xmlresponse.append("error_code=\"").append("5108").append("\" ");
        xmlresponse.append("error_msg=\"").append(escapeAttr(error)).append("\" ");
        xmlresponse.append("script_message=\"").append(escapeAttr(error)).append("\" ");
        xmlresponse.append("script_availablity=\"1\" ");
        xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
        xmlresponse.append(">");
        xmlresponse.append("\n</DC>");

        return xmlresponse.toString();
    }

    /**
     * Replaces & first so the entities added afterwards are not escaped again. For example, a&"b
     * gives a&amp;&quot;b&quot;, and null gives "null".
     */
    private static String escapeAttr(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
