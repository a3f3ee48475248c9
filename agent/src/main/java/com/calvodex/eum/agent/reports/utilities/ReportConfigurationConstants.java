/*
 * Loads report-handling settings once, when the class is first used, from a properties file under
 * the directory named by the eum.home system property, and exposes them through static getters.
 * The static block runs readConf, then loadProps, then initializeReportDirectories. The last step
 * reads the thread count and directory names that loadProps sets, so that order must hold. Any
 * missing or unparsable value falls back to its own default, so a missing file yields all
 * defaults. reloadProps repeats only the first two steps, so it refreshes timings, counts and
 * names but not the File objects built at startup.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class ReportConfigurationConstants {


    /**
     * Read once at class load; if the property is unset, string concatenation turns it into the
     * text "null", which then begins every path built from it.
     */
    private static final String EUM_HOME = System.getProperty("eum.home");

    /**
     * The file system directory at which the reports need to be stored.
     */
    public static final String REPORT_HOME = EUM_HOME + File.separator + "reports";

    /**
     * Multiplier from minutes to milliseconds, used both in defaults and when converting the
     * parsed purger value.
     */
    private static final long ONE_MINUTE = 60 * 1000L;

    /**
     * The interval fields are milliseconds set by loadProps; their defaults are 15,000 for the
     * immediate collector, 240,000 (4 * 60,000) for the general collector and 30,000 for the
     * failed-report sender.
     */
    private static long immediateReportCollectorInterval;

    private static final long IMMEDIATE_REPORT_COLLECTOR_INTERVAL_DEFAULT = 15 * 1000L;

    private static long generalReportCollectorInterval;

    private static final long GENERAL_REPORT_COLLECTOR_INTERVAL_DEFAULT = 4 * ONE_MINUTE;

    private static long failedReportSenderInterval;

    private static final long FAILED_REPORT_SENDER_INTERVAL_DEFAULT = 30 * 1000L;;

    /**
     * The time gap by which thread execution should be halted.
     */
    private static long reportThreadSleepTime;
    
    /**
     * The time gap by which thread execution should be halted.
     */
    private static final long REPORT_THREAD_SLEEP_TIME_DEFAULT = 15 * 1000L;
    
    
    /**
     * The time gap by which immediate report thread execution should be halted.
     */
    private static long immediateReportSenderSleepTime;
    
    /**
     * The time gap by which thread execution should be halted.
     */
    private static final long IMMEDIATE_REPORT_SENDER_SLEEP_TIME = 500L;

    /**
     * The directory name at which general reports need to be stored.
     */
    private static String generalReportDirectory;

    private static final String GENERAL_REPORT_DIRECTORY_DEFAULT = "reports_general";

    /**
     * The directory name at which immediate reports need to be stored.
     */
    private static String immediateReportDirectory;

    private static final String IMMEDIATE_REPORT_DIRECTORY_DEFAULT = "reports_immediate";

    /**
     * The maximum size that a report can grow up to.
     */
    private static long reportMaxFileSize;

    /**
     * Default cap in bytes, used when REPORT_MAX_FILE_SIZE_BYTES is missing or not a whole number.
     */
    private static final long REPORT_MAX_FILE_SIZE = 150000L;

    private static long failedReportPurgerInterval;

    /**
     * Stored in milliseconds (60 minutes = 3,600,000), although the configuration key gives the
     * value in minutes.
     */
    private static final long FAILED_REPORT_PURGER_INTERVAL = 60 * ONE_MINUTE;

    /**
     * Also sizes both general directory arrays, one entry per sender thread.
     */
    private static int generalReportSenderThreadCount;

    private static final int DEFAULT_GENERAL_REPORT_SENDER_THREAD_COUNT = 10;

    private static int maxDataPointPerReportCount;

    private static final int DEFAULT_MAX_DATA_POINT_PER_REPORT_COUNT=50;

    /**
     * Index i of this array and of generalReportsFailedDirectory refer to the same thread slot;
     * both are filled together in initializeReportDirectories.
     */
    private static File[] generalReportsDirectory;

    private static File immediateReportsDirectory;

    private static File[] generalReportsFailedDirectory;

    private static File immediateReportsFailedDirectory;

    /**
     * Starts with the separator so it can be appended directly to a directory path.
     */
    private static final String FAILED_REPORT_SUB_DIR  = File.separator + "failedReports";




    static{
        // Exceptions from any step, runtime ones included, are logged here instead of failing
        // class loading; fields not yet assigned then keep their zero or null values.
        try {
            Properties configuration = readConf();
            loadProps(configuration);

            // Must follow loadProps, since it reads the thread count and directory names that
            // loadProps sets.
            initializeReportDirectories();

        } catch (Exception e) {
            EUMLog.log("Exception Loading Report properties from config file");
            e.printStackTrace();
        }
    }

    /**
     * Builds one general directory and one failed-report subdirectory per sender thread, plus a
     * single immediate pair; java.io.File objects only describe paths, so nothing is created on
     * disk here. Index 0 uses the base name and later indices append their number, so with the
     * default name and a count of 3 the paths end in reports_general, reports_general1 and
     * reports_general2, each with failedReports below it. A count of 0 leaves both arrays empty; a
     * negative count makes the allocation throw.
     */
    private static void initializeReportDirectories() {
        generalReportsDirectory = new File[getGeneralReportSenderThreadCount()];
        generalReportsFailedDirectory = new File[getGeneralReportSenderThreadCount()];

        String generalReportsHomeDirectory = REPORT_HOME + File.separator + generalReportDirectory;
        String immediateReportsHomeDirectory = REPORT_HOME + File.separator + immediateReportDirectory;

        // normalize collapses doubled separators and dot segments that a configured directory name
        // may contain.
        String normalizedGeneralReportsDirectoryPath = FilenameUtils.normalize(generalReportsHomeDirectory);
        String normalizedImmediateReportsDirectoryPath = FilenameUtils.normalize(immediateReportsHomeDirectory);

        for(int i = 0;i<getGeneralReportSenderThreadCount();i++){
            String filepath = normalizedGeneralReportsDirectoryPath;
            if(i != 0)
                filepath += i;
            generalReportsDirectory[i] = new File(filepath);
            generalReportsFailedDirectory[i] = new File(filepath + FAILED_REPORT_SUB_DIR);
        }

        immediateReportsDirectory = new File(normalizedImmediateReportsDirectoryPath);
        immediateReportsFailedDirectory = new File(normalizedImmediateReportsDirectoryPath + FAILED_REPORT_SUB_DIR);
    }

    public static long getImmediateReportCollectorInterval() {
        return immediateReportCollectorInterval;
    }

    public static long getGeneralReportCollectorInterval() {
        return generalReportCollectorInterval;
    }

    public static long getReportThreadSleepTime() {
        return reportThreadSleepTime;
    }

    public static long getImmediateReportSenderSleepTime() {
        return immediateReportSenderSleepTime;
    }

    public static String getGeneralReportDirectoryName() {
        return generalReportDirectory;
    }

    public static String getImmediateReportDirectoryName() {
        return immediateReportDirectory;
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every other
     * caller sees.
     */
    public static File[] getGeneralReportsDirectory() {
        return generalReportsDirectory;
    }

    public static File getImmediateReportsDirectory() {
        return immediateReportsDirectory;
    }

    public static File[] getGeneralReportsFailedDirectory() {
        return generalReportsFailedDirectory;
    }

    public static File getImmediateReportsFailedDirectory() {
        return immediateReportsFailedDirectory;
    }

    public static long getReportMaxFileSize() {
        return reportMaxFileSize;
    }

    public static long getFailedReportSenderInterval() {
        return failedReportSenderInterval;
    }

    public static long getFailedReportPurgerInterval() {
        return failedReportPurgerInterval;
    }

    public static int getGeneralReportSenderThreadCount() {
        return generalReportSenderThreadCount;
    }
    public static int getMaxDataPointPerReportCount() {
        return maxDataPointPerReportCount;
    }
    
    /**
     * Read failures, such as a missing file, are caught and logged, and the possibly empty
     * Properties is still returned. loadProps then falls back to defaults for every key it cannot
     * find.
     */
    private static Properties readConf() throws Exception {

        String confFilePath = EUM_HOME + File.separator + "conf" + File.separator + "report.conf";

        Properties configuration = new Properties();



        /**
         * Add the try with resources so that it will get closed resulting calling of close method on FileInputStream
         * Since FileInputStream inherits Closeable interface it has close method
         * */
        try(FileInputStream fis = new FileInputStream(new File(confFilePath))){
            configuration.load(fis);
        } catch(Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Exception reading report properties from config file");
            LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
        }
        return configuration;
    }

    /**
     * Rereads the file and reloads every value but does not rebuild the directory File objects. A
     * changed directory name or thread count therefore shows only in the name and count getters,
     * not in the directory getters.
     */
    public static void reloadProps() {
        try {
            Properties configuration = readConf();
            loadProps(configuration);
        } catch(Exception e) {
            EUMLog.log("Exception : Reloading Report properties from config file");
            e.printStackTrace();
        }
    }

    /**
     * Each setting is parsed in its own try block, so one bad value falls back to its default
     * without affecting the others. A missing key gives null, which Long.parseLong and
     * Integer.parseInt reject, so absence and bad text take the same path. No range check is
     * applied: zero or negative numbers are kept as given.
     */
    private static void loadProps(Properties configuration){

        String immediateReportCollectorIntervalCustom = configuration.getProperty("IMMEDIATE_REPORT_COLLECTOR_INTERVAL_MILLISECONDS");

        try{
            immediateReportCollectorInterval = Long.parseLong(immediateReportCollectorIntervalCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for IMMEDIATE_REPORT_COLLECTOR_INTERVAL_MILLISECONDS: " + immediateReportCollectorIntervalCustom + " using default value: " + IMMEDIATE_REPORT_COLLECTOR_INTERVAL_DEFAULT);
            immediateReportCollectorInterval = IMMEDIATE_REPORT_COLLECTOR_INTERVAL_DEFAULT;
        }

        String generalReportCollectorIntervalCustom = configuration.getProperty("GENERAL_REPORT_COLLECTOR_INTERVAL_MILLISECONDS");

        try{
            generalReportCollectorInterval = Long.parseLong(generalReportCollectorIntervalCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for GENERAL_REPORT_COLLECTOR_INTERVAL_MILLISECONDS: " + generalReportCollectorIntervalCustom + " using default value: " + GENERAL_REPORT_COLLECTOR_INTERVAL_DEFAULT);
            generalReportCollectorInterval = GENERAL_REPORT_COLLECTOR_INTERVAL_DEFAULT;
        }

        String failedReportSenderIntervalCustom = configuration.getProperty("FAILED_REPORT_SENDER_INTERVAL_MILLISECONDS");

        try{
            failedReportSenderInterval = Long.parseLong(failedReportSenderIntervalCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for FAILED_REPORT_SENDER_INTERVAL_MILLISECONDS: " + failedReportSenderIntervalCustom + " using default value: " + FAILED_REPORT_SENDER_INTERVAL_DEFAULT);
            failedReportSenderInterval = FAILED_REPORT_SENDER_INTERVAL_DEFAULT;
        }

        String reportThreadSleepTimeCustom = configuration.getProperty("REPORT_THREAD_SLEEP_TIME_MILLISECONDS");

        try{
            reportThreadSleepTime = Long.parseLong(reportThreadSleepTimeCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for REPORT_THREAD_SLEEP_TIME_MILLISECONDS: " + reportThreadSleepTimeCustom + " using default value: " + REPORT_THREAD_SLEEP_TIME_DEFAULT);
            reportThreadSleepTime = REPORT_THREAD_SLEEP_TIME_DEFAULT;
        }
        
       

        // The key read is IMMEDIATE_REPORT_THREAD_SLEEP_TIME_MILLISECONDS, while the log message
        // below names the setting IMMEDIATE_REPORT_SENDER_SLEEP_TIME.
        String immediateReportThreadSleepTimeCustom = configuration.getProperty("IMMEDIATE_REPORT_THREAD_SLEEP_TIME_MILLISECONDS");

        try{
        	immediateReportSenderSleepTime = Long.parseLong(immediateReportThreadSleepTimeCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for IMMEDIATE_REPORT_SENDER_SLEEP_TIME: " + immediateReportThreadSleepTimeCustom + " using default value: " + IMMEDIATE_REPORT_SENDER_SLEEP_TIME);
            immediateReportSenderSleepTime = IMMEDIATE_REPORT_SENDER_SLEEP_TIME;
        }

        String reportMaxFileSizeCustom = configuration.getProperty("REPORT_MAX_FILE_SIZE_BYTES");

        try{
            reportMaxFileSize = Long.parseLong(reportMaxFileSizeCustom);
        } catch (Exception e) {
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for REPORT_MAX_FILE_SIZE_BYTES: " + reportMaxFileSizeCustom + " using default value: " + REPORT_MAX_FILE_SIZE);
            reportMaxFileSize = REPORT_MAX_FILE_SIZE;
        }

        String failedReportPurgerIntervalCustom = configuration.getProperty("FAILED_REPORT_PURGER_INTERVAL_MINUTES");

        try{
            // The value is in minutes; for example 30 becomes 30 * 60,000 = 1,800,000 ms. A value
            // large enough to overflow the product wraps without any error.
            failedReportPurgerInterval = Long.parseLong(failedReportPurgerIntervalCustom) * ONE_MINUTE;
        } catch (Exception e) {
            // The default is logged in minutes, 3,600,000 / 60,000 = 60, to match the key's unit.
            LoggerUtil.ROOT_LOGGER.error("Unable to parse the custom value specified for FAILED_REPORT_PURGER_INTERVAL_MINUTES: " + failedReportPurgerIntervalCustom + " using default value: " + (FAILED_REPORT_PURGER_INTERVAL / ONE_MINUTE));
            failedReportPurgerInterval = FAILED_REPORT_PURGER_INTERVAL;
        }
         String generalReportDirectoryCustom = configuration.getProperty("GENERAL_REPORT_DIRECTORY");

        // Blank means null or only whitespace after trim; a non-blank value is stored untrimmed,
        // so surrounding spaces become part of the directory name.
        if((generalReportDirectoryCustom==null) || ("".equals(generalReportDirectoryCustom.trim()))){
            LoggerUtil.ROOT_LOGGER.error("custom value specified for GENERAL_REPORT_DIRECTORY:"+generalReportDirectoryCustom+"is invalid . using default value :"+GENERAL_REPORT_DIRECTORY_DEFAULT);
            generalReportDirectory=GENERAL_REPORT_DIRECTORY_DEFAULT;
        }
        else{
            generalReportDirectory=generalReportDirectoryCustom;
        }

        try{
            String reportSenderThreadCountString = configuration.getProperty("GENERAL_REPORT_SENDER_THREAD_COUNT");
            // A decimal or out-of-int-range value throws here and takes the default of 10.
            generalReportSenderThreadCount = Integer.parseInt(reportSenderThreadCountString);
        }catch(Exception e){
            LoggerUtil.ROOT_LOGGER.error("Exception while parsing reportSenderThreadCount. Setting default value-"+DEFAULT_GENERAL_REPORT_SENDER_THREAD_COUNT);
            generalReportSenderThreadCount = DEFAULT_GENERAL_REPORT_SENDER_THREAD_COUNT;
        }

        try{
            String maxDataPointPerReportCountString = configuration.getProperty("MAX_DATA_POINT_PER_REPORT_COUNT");
            maxDataPointPerReportCount = Integer.parseInt(maxDataPointPerReportCountString);
        }catch(Exception e){
            LoggerUtil.ROOT_LOGGER.error("Exception while parsing maxDataPointPerReportCountString. Setting default value-"+DEFAULT_MAX_DATA_POINT_PER_REPORT_COUNT);
            maxDataPointPerReportCount = DEFAULT_MAX_DATA_POINT_PER_REPORT_COUNT;
        }

        String immediateReportDirectoryCustom=configuration.getProperty("IMMEDIATE_REPORT_DIRECTORY") ;

        if((immediateReportDirectoryCustom==null) || ("".equals(immediateReportDirectoryCustom.trim()))){
            LoggerUtil.ROOT_LOGGER.error("custom value specified for IMMEDIATE_REPORT_DIRECTORY:"+immediateReportDirectoryCustom+"is invalid . using default value :"+IMMEDIATE_REPORT_DIRECTORY_DEFAULT);
            immediateReportDirectory=IMMEDIATE_REPORT_DIRECTORY_DEFAULT;
        }
        else{
            immediateReportDirectory=immediateReportDirectoryCustom;
        }

    }


}
