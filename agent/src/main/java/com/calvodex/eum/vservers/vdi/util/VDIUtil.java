/*
 * Runs the VDI monitoring PowerShell scripts and picks apart their text output. Each script prints
 * sections wrapped in start and end marker tags, and the compiled patterns pull out each section
 * body; the script paths are built once from the eum.home system property. executeScript first
 * asks ScriptExecutionCache whether to skip the run, then holds a class-wide lock and runs the
 * script on a one-thread executor with a timeout. It always returns a bean carrying any error
 * text. The parse helpers and isConnectionFailure read values out of that output and fall back to
 * defaults instead of throwing.
 */
package com.calvodex.eum.vservers.vdi.util;

import com.calvodex.eum.tools.powershell.PowerShell;
import com.calvodex.eum.tools.powershell.PowerShellResponse;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class VDIUtil {

    /**
     * Each section pattern uses (?s) so that dot also matches newlines, and the lazy (.*?) stops
     * at the nearest end marker; group 1 is the body. For example, "<Metric Collection
     * Starts>a\nb<Metric Collection Ends>" gives "a\nb".
     */
    public static final Pattern METRIC_RESULT_PATTERN = Pattern.compile("(?s)<Metric Collection Starts>(.*?)<Metric Collection Ends>");
    public static final Pattern HORIZONVIEW_EVENTDATABASE_PATTERN = Pattern.compile("(?s)<HorizonView EventDatabaseStats Starts>(.*?)<HorizonView EventDatabaseStats Ends>");
    public static final Pattern HORIZONVIEW_DESKTOP_PATTERN = Pattern.compile("(?s)<HorizonView DesktopStats Starts>(.*?)<HorizonView DesktopStats Ends>");
    public static final Pattern HORIZONVIEW_MACHINE_PATTERN = Pattern.compile("(?s)<HorizonView MachineStats Starts>(.*?)<HorizonView MachineStats Ends>");
    public static final Pattern HORIZONVIEW_FARM_PATTERN = Pattern.compile("(?s)<HorizonView FarmSummary Starts>(.*?)<HorizonView FarmSummary Ends>");
    public static final Pattern HORIZONVIEW_CONNECTIONSERVER_PATTERN = Pattern.compile("(?s)<HorizonView ConnectionServerStats Starts>(.*?)<HorizonView ConnectionServerStats Ends>");
    public static final Pattern HORIZONVIEW_VCENTERSERVER_PATTERN = Pattern.compile("(?s)<HorizonView VCenterServerStats Starts>(.*?)<HorizonView VCenterServerStats Ends>");
    public static final Pattern HORIZONVIEW_SECURITYSERVER_PATTERN = Pattern.compile("(?s)<HorizonView SecurityServerStats Starts>(.*?)<HorizonView SecurityServerStats Ends>");
    public static final Pattern HORIZONVIEW_COMPOSERSERVER_PATTERN = Pattern.compile("(?s)<HorizonView ComposerServerStats Starts>(.*?)<HorizonView ComposerServerStats Ends>");
    public static final Pattern HORIZONVIEW_RDSHOST_PATTERN = Pattern.compile("(?s)<HorizonView RDSHostStats Starts>(.*?)<HorizonView RDSHostStats Ends>");
    public static final Pattern HORIZONVIEW_UAG_PATTERN = Pattern.compile("(?s)<HorizonView UAG Starts>(.*?)<HorizonView UAG Ends>");
    public static final Pattern HORIZONVIEW_AUTOMATEDDESKTOPPOOL_PATTERN = Pattern.compile("(?s)<HorizonView AutomatedDesktopPoolStats Starts>(.*?)<HorizonView AutomatedDesktopPoolStats Ends>");
    public static final Pattern HORIZONVIEW_MANUALDESKTOPPOOL_PATTERN = Pattern.compile("(?s)<HorizonView ManualDesktopPoolStats Starts>(.*?)<HorizonView ManualDesktopPoolStats Ends>");
    public static final Pattern HORIZONVIEW_RDSDESKTOPPOOL_PATTERN = Pattern.compile("(?s)<HorizonView RdsDesktopPoolStats Starts>(.*?)<HorizonView RdsDesktopPoolStats Ends>");
    public static final Pattern HORIZONVIEW_GLOBALSETTING_PATTERN = Pattern.compile("(?s)<HorizonViewGlobalSettings Starts>(.*?)<HorizonViewGlobalSettings Ends>");
    public static final Pattern HORIZONVIEW_LICENSE_PATTERN = Pattern.compile("(?s)<HorizonViewLicenseStats Starts>(.*?)<HorizonViewLicenseStats Ends>");

    public static final Pattern HORIZONVIEW_STATS_PATTERN = Pattern.compile("(?s)<HorizonViewStats Starts>(.*?)<HorizonViewStats Ends>");
    public static final Pattern HORIZONVIEW_EVENTSINFO_PATTERN = Pattern.compile("(?s)<HorizonView EventsInfo Starts>(.*?)<HorizonView EventsInfo Ends>");
    public static final Pattern HORIZONVIEW_SESSIONINFO_PATTERN = Pattern.compile("(?s)<HorizonView SessionInfo Starts>(.*?)<HorizonView SessionInfo Ends>");

    public static final Pattern CONNECTIONSERVER_STATS_PATTERN = Pattern.compile("(?s)<ConnectionServerStats Starts>(.*?)<ConnectionServerStats Ends>");
    public static final Pattern CONNECTIONSERVER_HEALTH_PATTERN = Pattern.compile("(?s)<ConnectionServerHealth Starts>(.*?)<ConnectionServerHealth Ends>");
    public static final Pattern CONNECTIONSERVER_CERTIFICATE_PATTERN = Pattern.compile("(?s)<CertificateHealth Starts>(.*?)<CertificateHealth Ends>");
    public static final Pattern CONNECTIONSERVER_SESSIONINFO_PATTERN = Pattern.compile("(?s)<ConnectionServer SessionInfo Starts>(.*?)<ConnectionServer SessionInfo Ends>");
    public static final Pattern CONNECTIONSERVER_DOMAINHEALTH_PATTERN = Pattern.compile("(?s)<DomainConnectionHealth Starts>(.*?)<DomainConnectionHealth Ends>");
    public static final Pattern CONNECTIONSERVER_VCENTERHEALTH_PATTERN = Pattern.compile("(?s)<VirtualCenterHealth Starts>(.*?)<VirtualCenterHealth Ends>");
    public static final Pattern CONNECTIONSERVER_VIEWCOMPOSERHEALTH_PATTERN = Pattern.compile("(?s)<ViewComposerServerHealth Starts>(.*?)<ViewComposerServerHealth Ends>");
    public static final Pattern CONNECTIONSERVER_SAMLAUTHHEALTH_PATTERN = Pattern.compile("(?s)<SAMLAuthenticatorHealth Starts>(.*?)<SAMLAuthenticatorHealth Ends>");

    public static final Pattern VIRTUALDESKTOP_STATS_PATTERN = Pattern.compile("(?s)<VirtualDesktopStats Starts>(.*?)<VirtualDesktopStats Ends>");
    public static final Pattern VIRTUALDESKTOP_SETTINGS_PATTERN = Pattern.compile("(?s)<VirtualDesktop Settings Starts>(.*?)<VirtualDesktop Settings Ends>");
    public static final Pattern VIRTUALDESKTOP_SESSIONS_PATTERN = Pattern.compile("(?s)<VirtualDesktop LocalSession Starts>(.*?)<VirtualDesktop LocalSession Ends>");

    /**
     * Matches one "key : value" line: it skips leading spaces or tabs but not newlines, and takes
     * the key as characters other than newline, '=' or ':'. The lookbehind makes the key end on a
     * non-space, so trailing blanks are left out, and the value runs to the end of the line. For
     * example, "  Exception : True" gives key "Exception" and value "True".
     */
    public static final Pattern SHELL_RESULT_COLON_SEPERATOR_PATTERN = Pattern.compile("(?:(?![\\n\\r])\\s)*([^\\n=\\:]+)(?<=\\S)(?:(?![\\n\\r])\\s)*:(?:(?![\\n\\r])\\s)*(.+)");

    /**
     * These paths are resolved once, at class load. If eum.home is unset, the concatenation starts
     * with the text "null". normalize collapses duplicate separators and "." or ".." segments.
     */
    public static final String HORIZONVIEW_SCRIPT_PATH = FilenameUtils.normalize(System.getProperty("eum.home") + File.separator + "vdi" +File.separator+ "scripts"+ File.separator + "HorizonViewMetrics.ps1");
    public static final String HORIZONVIEW_SESSION_SCRIPT_PATH = FilenameUtils.normalize(System.getProperty("eum.home") + File.separator + "vdi" +File.separator+ "scripts"+ File.separator + "HorizonViewSessionMetrics.ps1");
    public static final String CONNECTIONSERVER_SCRIPT_PATH = FilenameUtils.normalize(System.getProperty("eum.home") + File.separator + "vdi" +File.separator+ "scripts"+ File.separator + "ConnectionServerMetrics.ps1");
    public static final String VDESKTOP_SCRIPT_PATH = FilenameUtils.normalize(System.getProperty("eum.home") + File.separator + "vdi" +File.separator+ "scripts"+ File.separator + "VirtualDesktopMetrics.ps1");
    public static final String VDI_DISCOVERY_SCRIPT_PATH = FilenameUtils.normalize(System.getProperty("eum.home") + File.separator+ "vdi" +File.separator+ "scripts"+ File.separator + "VdiDiscovery.ps1");

    public static final String VDI_MONITORTYPES = "HORIZONVIEW|CONNECTIONSERVER|VIRTUALDESKTOP";
    
    /**
     * Shared by every caller of executeScript, so only one script runs at a time within this class
     * loader.
     */
    private static final Object LOCK_OBJ = new Object();

    /**
     * Returns the string with single quotes escaped for PowerShell arguments.
     */
    public static String escapePowerShellArg(String value) {
        // A null argument becomes an empty string instead of throwing.
        if (value == null) {
            return "";
        }
        // Inside a single-quoted PowerShell string a quote is written twice, so "it's" becomes
        // "it''s".
        return value.replace("'", "''");
    }

    /**
     * Trims, then parses. Any failure returns defaultValue: a NullPointerException on null, or a
     * NumberFormatException on "", "12.5" or an out-of-range number. For example, " 42 " gives 42.
     */
    public static Long ParseLong(String str, Long defaultValue) {
        Long result;

        try {
            str = str.trim();
            result = Long.parseLong(str);
        }
        catch (Exception ex) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Same fallback rule as ParseLong. Double.parseDouble also accepts forms such as "1e3"
     * (1000.0) and "NaN".
     */
    public static Double ParseDouble(String str, Double defaultValue) {
        Double result;

        try {
            str = str.trim();
            result = Double.parseDouble(str);
        }
        catch (Exception ex) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Wrapper for PowerShell script execution that runs one script at a time
     * and applies a timeout to it.
     *
     * @param scriptPath path of the PowerShell script to be run
     * @param params arguments to be passed to the PowerShell script
     * @return ScriptResponseBean containing the outcome of the PowerShell execution
     */
    public static ScriptResponseBean executeScript(String scriptPath, String params) {
        // Taken before the cache check and the lock, so that waitTime below measures how long the
        // call queued on LOCK_OBJ.
        long startTime = System.currentTimeMillis();
        EUMLog.log("DEBUG", "ForDebug: VDIUtil.executeScript Started");

        // Checked outside the lock, so calls the cache rejects return at once without waiting
        // behind a running script.
        if (ScriptExecutionCache.isExceptionLimitReached(params)) {
            EUMLog.log("DEBUG", "ForDebug: VDIUtil.executeScript Exception cache max limit reached. So returned without script execution.");
            return ScriptExecutionCache.getExceptionResponse(params);
        }

        synchronized (LOCK_OBJ) {
            long waitTime = System.currentTimeMillis() - startTime;
            EUMLog.log("DEBUG", "ForDebug: VDIUtil.executeScript LOCK_OBJ waitTime= " + waitTime + "ms");
            ScriptResponseBean psResponse = null;
            String errorMessage = null;
            // Each call gets a new single-thread pool, so a timed-out task can be interrupted and
            // its thread discarded without touching later calls.
            ExecutorService threadpool = Executors.newFixedThreadPool(1);
            PowerShellExecutorTask command = new PowerShellExecutorTask(scriptPath, params);
            Future<ScriptResponseBean> result = threadpool.submit(command);
            try {
                // If the task has already finished here, get returns its result at once.
                try {
                    // Blocks for at most the configured number of milliseconds. On success, the
                    // script's own exception message becomes errorMessage.
                    psResponse = result.get(VMWareConfigUtil.getPowerShellExecuteTaskTimeout(), TimeUnit.MILLISECONDS);
                    errorMessage = psResponse.getExceptionMessage();
                } catch (TimeoutException e) {
                    // On timeout, psResponse stays null, and cancel(true) interrupts the worker
                    // thread. The caller then gets an empty bean carrying the timeout text.
                    errorMessage = e.toString();
                    e.printStackTrace();
                    result.cancel(true);
                }
            } catch (InterruptedException | ExecutionException e) {
                // An ExecutionException wraps whatever the task threw, and this keeps the
                // wrapper's message.
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (Throwable th) {
                // Also catches errors such as a NullPointerException if the task returned a null
                // bean.
                errorMessage = th.getMessage();
                th.printStackTrace();
            } finally {
                // Runs on every path, including after a timeout, so the PowerShell session is
                // released before the pool shuts down.
                command.close(); // Disconnect power shell task
            }
            if( (threadpool != null) ) {
                try {
                    // shutdownNow interrupts the worker if it is still running. The boolean from
                    // awaitTermination is ignored, so the method goes on after 5 seconds even if
                    // the thread has not stopped.
                    threadpool.shutdownNow(); // Stop the executor
                    threadpool.awaitTermination(5, TimeUnit.SECONDS); // Wait for some time to full stop.
                } catch (InterruptedException ex) {
                    EUMLog.log("Unexpected error when shutting down thread pool." + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // Guarantees the caller a non-null bean even when the script timed out or failed.
            if (psResponse == null) {
                psResponse = new ScriptResponseBean();
            }
            // Overwrites the bean's message with errorMessage: on success this is the value read
            // from the bean itself, and it stays null when nothing failed.
            psResponse.setExceptionMessage(errorMessage);
            long endTime = System.currentTimeMillis() - startTime;
            // endTime is the total elapsed time, so subtracting waitTime gives the time spent
            // inside the lock. For example, a 200 ms wait with a 1500 ms total logs
            // scriptExecTimeTaken=1300ms.
            EUMLog.log("DEBUG", "ForDebug: VDIUtil.executeScript Ended. scriptExecTimeTaken= " + (endTime - waitTime) + "ms totalTimeTaken= " + endTime + "ms");
            return psResponse;
        }
    }

    /**
     * Runs the script directly on the calling thread, with no lock, timeout or cache check. It
     * opens its own session and closes it in finally. On failure only the exception message is set
     * and the response is left unset.
     */
    public static ScriptResponseBean testExecuteScript(String scriptPath, String params) {
        ScriptResponseBean scriptResponse = new ScriptResponseBean();
        String errorMessage = null;

        PowerShell shell = new PowerShell();
        try {
            shell.openSession();
            PowerShellResponse psResponse = shell.executeScript(scriptPath, params);
            scriptResponse.setResponse(psResponse);
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            shell.close();
        }

        scriptResponse.setExceptionMessage(errorMessage);
        return scriptResponse;
    }

    /**
     * Scans the output line by line for the first key exactly equal to "Exception"
     * (case-sensitive) and returns Boolean.parseBoolean of its value. Only "true" in any case
     * gives true. If there is no such line, or the input is null (which throws inside the try),
     * the result is false.
     */
    public static boolean isConnectionFailure(String rawExecuteResult) {
        try {
            Matcher normalResultMatcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(rawExecuteResult);

            while (normalResultMatcher.find()) {
                String key = normalResultMatcher.group(1);
                String value = normalResultMatcher.group(2);

                // Only the first Exception line counts; any later ones are never read.
                if ("Exception".equals(key)) {
                    return Boolean.parseBoolean(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
