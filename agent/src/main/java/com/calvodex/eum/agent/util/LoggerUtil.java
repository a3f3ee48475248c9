/*
 * Configures Log4j 2 from conf/log4j2.xml under eum.home when the class is first used, then
 * exposes the root logger and a fixed set of named loggers as constants. Because configuration
 * runs in the static initializer before the constants are assigned, every logger taken from this
 * class is obtained after that initialization attempt, and callers need no separate setup call.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggerUtil {

    public static final Logger ROOT_LOGGER;
    public static final Logger IMMEDIATE_REPORT_COLLECTOR_LOGGER;
    public static final Logger GENERAL_REPORT_COLLECTOR_LOGGER;
    public static final Logger REPORT_SENDER_LOGGER;
    public static final Logger GENERAL_REPORT_SENDER_LOGGER;
    public static final Logger IMMEDIATE_REPORT_SENDER_LOGGER;
    public static final Logger FAILED_REPORT_SENDER_LOGGER;
    public static final Logger VMWARE_DC_LOGGER;
    public static final Logger THREAD_DUMP_LOGGER;
    public static final Logger ENTERPRISE_APP_LOGGER;
    public static final Logger VMWARE_EVENTS_LOGGER;
    public static final Logger VMWARE_TASKS_LOGGER;
    public static final Logger VMWARE_ALARMS_LOGGER;


    static {
        EUMLog.log("Configuring Log4j 2");
        String log4jConfigFile = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "log4j2.xml";
        // The system property is set before Configurator.initialize so that a Log4j context
        // created later in the JVM also resolves to the same file.
        System.setProperty("log4j.configurationFile", log4jConfigFile);
        try (FileInputStream configStream = new FileInputStream(log4jConfigFile)) {
            ConfigurationSource source = new ConfigurationSource(configStream);
            Configurator.initialize(null, source);
        } catch (Exception e) {
            // A missing or unreadable file only prints a stack trace; the loggers below are still
            // assigned, using whatever configuration Log4j falls back to.
            e.printStackTrace();
        }
        ROOT_LOGGER = LogManager.getRootLogger();
        // Each name is looked up in the loaded configuration; a name with no entry there inherits
        // the root logger's settings.
        IMMEDIATE_REPORT_COLLECTOR_LOGGER = LogManager.getLogger("ImmediateReportCollector");
        GENERAL_REPORT_COLLECTOR_LOGGER = LogManager.getLogger("GeneralReportCollector");
        REPORT_SENDER_LOGGER = LogManager.getLogger("ReportSender");
        GENERAL_REPORT_SENDER_LOGGER = LogManager.getLogger("GeneralReportSender");
        IMMEDIATE_REPORT_SENDER_LOGGER = LogManager.getLogger("ImmediateReportSender");
        FAILED_REPORT_SENDER_LOGGER = LogManager.getLogger("FailedReportSender");
        VMWARE_DC_LOGGER = LogManager.getLogger("VMwareMasterDataCollector");
        THREAD_DUMP_LOGGER = LogManager.getLogger("ThreadDumpLogger");
        ENTERPRISE_APP_LOGGER = LogManager.getLogger("EnterpriseAppLogger");
        VMWARE_EVENTS_LOGGER = LogManager.getLogger("VmwareEvents");
        VMWARE_TASKS_LOGGER = LogManager.getLogger("VmwareTasks");
        VMWARE_ALARMS_LOGGER = LogManager.getLogger("VmwareAlarms");
    }
}
