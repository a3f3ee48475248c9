/*
 * Works out the host's time zone once per JVM and hands the same result to every caller of
 * getInstance. When the user.timezone property is unset or blank, the JVM default zone is used.
 * Otherwise the class deletes the properties file and starts a child JVM that runs TimeZoneFetcher
 * from this code's classpath location, then reads system.timezone.id from that file once the child
 * exits. If no ID comes back, it calls TimeZone's private getSystemTimeZoneID by reflection, and
 * then, on Linux, shell commands. If every route fails, construction throws.
 */
package com.calvodex.eum.poller.midserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SystemTimeSource {
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed object, not a partly written one.
     */
    private static volatile SystemTimeSource instance;
    /**
     * Assigned once in the constructor and only after a non-null zone is found, so it is never
     * null on a constructed instance.
     */
    private final TimeZone detectedTimeZone;

    // Private constructor for singleton pattern
    private SystemTimeSource() throws Exception {
        TimeZone timeZone = null;
        log("Initializing singleton instance - detecting true system timezone...");
        // A blank value such as "  " is treated the same as an absent property and takes the
        // JVM-default branch.
        String jvmTimezoneProperty = System.getProperty("user.timezone");
        if (jvmTimezoneProperty == null || jvmTimezoneProperty.trim().isEmpty()) {
            timeZone = TimeZone.getDefault();
            log("No JVM timezone override detected (-Duser.timezone not set)");
            log("Using system default timezone: " + timeZone.getID());
        } else {
            // Deleted before the child runs, so loadProperties can only see a file written by this
            // child.
            new File(TimeZoneFetcher.PROPERTIES_FILE).delete();
            // Perform timezone detection by launching a separate process
            launchTimeZoneDetection();
            // A missing file gives empty Properties. The file is deleted first, so one left by an
            // earlier run is not read.
            Properties props = loadProperties();
            String detectedZoneId = props.getProperty("system.timezone.id", null);
            if (detectedZoneId != null && !detectedZoneId.isEmpty()) {
                // TimeZone.getTimeZone returns GMT rather than null for an ID it does not
                // recognise, so a malformed ID still yields a zone here.
                detectedZoneId = detectedZoneId.trim();
                timeZone = TimeZone.getTimeZone(detectedZoneId);
                log("Successfully detected timezone: " + detectedZoneId);
            }

            // Reached when the child wrote no file, the file lacked system.timezone.id, or the
            // value was empty.
            if (timeZone == null) {
                log("Failed to detect timezone from launchTimeZoneDetection, using getTimeZoneFromReflection");
                try {
                    // Exceptions from reflection, including a failed setAccessible or a null ID,
                    // are caught below and leave timeZone null for the next step.
                    timeZone = getTimeZoneFromReflection();
                    log("Detected System time zone : " + timeZone.getID());
                } catch (Exception exception) {
                    log("Failed to detect timezone from reflection: " + exception.getMessage(), exception);
                }
            }
            //  If timezone is still null (or invalid), to go for reflection
            if (timeZone == null) {
                log("Failed to detect timezone from launchTimeZoneDetection, using getTimeZoneFromReflection");
                try {
                    timeZone = getTimeZoneFromReflection();
                    log("Detected System time zone : " + timeZone.getID());
                } catch (Exception exception) {
                    log("Failed to detect timezone from reflection: " + exception.getMessage(), exception);

                }
            }
            // If timezone is still null (or invalid), to go for script
            if (timeZone == null) {
                // Only Linux gets an answer here; on other systems getTimeZoneFromScript logs and
                // returns null.
                log("Failed to detect timezone from getTimeZoneFromReflection, using getTimeZoneFromScript (LINUX)");
                timeZone = getTimeZoneFromScript();
                if (timeZone == null) {
                    log("Failed to detect timezone from getTimeZoneFromReflection, using getTimeZoneFromScript (LINUX)");
                    timeZone = getTimeZoneFromScript();
                }
            }
        }
        // Because the exception escapes the constructor, instance stays null and a later
        // getInstance call runs the whole detection again.
        if (timeZone == null) {
            log("------------ Cannot detect the system time zone -----------");
            throw new Exception("------------ Cannot detect the system time zone -----------");
        }

        this.detectedTimeZone = timeZone;
        // Runs after the field is set, so the fallback branch in printTimezoneInfo can use
        // detectedTimeZone.
        printTimezoneInfo();
    }

    private TimeZone getTimeZoneFromReflection() throws Exception {
        // The method is private to the JDK's TimeZone and takes the java.home path; on runtimes
        // that do not open java.util to this code, setAccessible throws.
        Method m = TimeZone.class.getDeclaredMethod("getSystemTimeZoneID", String.class);
        m.setAccessible(true);
        String javaHome = System.getProperty("java.home");
        String systemTimeZoneId = (String) m.invoke(null, javaHome);
        log("Get system time using TimeZone Reflection getSystemTimeZoneID : " + systemTimeZoneId);
        return TimeZone.getTimeZone(systemTimeZoneId);
    }

    private TimeZone getTimeZoneFromScript() {
        String osName = System.getProperty("os.name");

        if (osName.toLowerCase().contains("linux")) {
            // First try: timedatectl command (systemd systems)
            String tzId = executeCommand("sh", "-c", "timedatectl show --property=Timezone --value 2>/dev/null");
            if (tzId != null && !tzId.isEmpty()) {
                TimeZone tz = TimeZone.getTimeZone(tzId);
                if (tz != null) {
                    log("Detected system timezone: " + tz.getID()+" (from Linux timedatectl command");
                    return tz;
                }
            }

            // Second try: Read /etc/localtime symlink (traditional Unix systems)
            tzId = executeCommand("sh", "-c", "readlink /etc/localtime 2>/dev/null | sed 's|.*/zoneinfo/||'");
            if (tzId != null && !tzId.isEmpty()) {
                TimeZone tz = TimeZone.getTimeZone(tzId);
                if (tz != null) {
                    log("Detected system timezone: " + tz.getID()+" (from Linux /etc/localtime symlink)");
                    return tz;
                }
            }
        } else {
            log("---not script to detect the system time for WINDOWS---");
        }

        // Returned when neither command gave a non-empty line or the OS is not Linux.
        return null;
    }

    /**
     * Returns the first line of stdout, trimmed, or null if the command runs past 10 seconds,
     * exits non-zero, prints nothing, or fails to start.
     */
    private String executeCommand(String... command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            boolean completed = process.waitFor(10, TimeUnit.SECONDS);

            if (!completed) {
                process.destroy();
                log("command waiting too long");
                // Thrown only to reach the shared catch, which logs and returns null.
                throw new Exception("Command waiting too long");
            }

            if (process.exitValue() != 0) {
                return null;
            }

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                return line != null ? line.trim() : null;
            }
        } catch (Exception e) {
            log("Error in executing the command : "+ Arrays.toString(command),e);
            return null;
        } finally {
            // Makes sure no child process survives whichever path left the try block.
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }

    public static SystemTimeSource getInstance() throws Exception {
        if (instance == null) {
            // The lock is taken only while no instance exists; once one is set, calls return
            // without synchronizing.
            synchronized (SystemTimeSource.class) {
                if (instance == null) {
                    instance = new SystemTimeSource();
                }
            }
        }
        return instance;
    }

    public TimeZone getTimeZone() {
        return detectedTimeZone;
    }

    private void launchTimeZoneDetection() {
        try {
            // Get the current JAR file path
            URL classUrl = TimeZoneFetcher.class.getProtectionDomain().getCodeSource().getLocation();

            String isolatedPath;
            try {
                isolatedPath = Paths.get(classUrl.toURI()).toAbsolutePath().toString();
            } catch (Exception e) {
                // Fallback for non-URI paths
                isolatedPath = URLDecoder.decode(classUrl.getPath(), StandardCharsets.UTF_8);
                // Windows URL format: /C:/path/to/jar -> remove leading slash
                if (System.getProperty("os.name").toLowerCase().contains("win") && isolatedPath.startsWith("/")) {
                    // A fallback path like /C:/agent/lib/x.jar becomes C:/agent/lib/x.jar so
                    // Windows can resolve it.
                    isolatedPath = isolatedPath.substring(1);
                }
            }

            // Build java command using java.home - handle Windows extension
            String javaHome = System.getProperty("java.home");
            String binaryName = System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java";
            // Uses the same Java runtime as this JVM, for example <java.home>/bin/java.exe on
            // Windows.
            String currentJvmPath = javaHome + File.separator + "bin" + File.separator + binaryName;

            // Get eum.home with fallback to prevent NullPointerException
            String eumHome;
            try {
                // The child gets an absolute eum.home, so it does not depend on the working
                // directory it inherits.
                eumHome = Paths.get(MidServerInterface.EUM_HOME).toAbsolutePath().normalize().toString();
            } catch (Exception e) {
                log("Failed to normalize eum.home path using Paths.get, using fallback: " + e.getMessage());
                eumHome = new File(MidServerInterface.EUM_HOME).getAbsolutePath();
            }

            // The child runs with a 16 MB heap and without this JVM's -Duser.timezone override, so
            // it can report the OS zone.
            ProcessBuilder pb = new ProcessBuilder(
                    currentJvmPath,
                    "-Xmx16m",
                    "-Deum.home=" + eumHome,
                    "-cp", isolatedPath,
                    "com.calvodex.eum.poller.midserver.TimeZoneFetcher"
            );

            log("Passing eum.home to TimeZoneFetcher: " + eumHome);

            pb.redirectErrorStream(true);
            Process process = pb.start();
            // Blocks the constructor, and any thread waiting on the getInstance lock, until the
            // child exits; no timeout is applied.
            process.waitFor();

            log("TimeZoneFetcher process completed, timezone written to properties file");

        } catch (Exception e) {
            // Failures are only logged; the constructor then finds no usable file and moves on to
            // the reflection step.
            log("Error during timezone detection: " + e.getMessage(), e);
        }
    }

    private Properties loadProperties() {
        File propsFile = new File(TimeZoneFetcher.PROPERTIES_FILE);
        log("Attempting to load properties from: " + propsFile.getAbsolutePath());
        // Callers see a missing file and an unreadable file the same way, as empty or partly
        // filled Properties.
        if (!propsFile.exists()) {
            log("property file not found : " + propsFile.getAbsolutePath());
            return new Properties();
        }

        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(propsFile)) {
            props.load(fis);
            log("Successfully loaded properties from: " + propsFile.getAbsolutePath());
        } catch (IOException e) {
            log("Error reading properties file: " + e.getMessage(), e);
        }

        return props;
    }

    public void printTimezoneInfo() {
        // Reads the file again instead of reusing the copy the constructor loaded, so file
        // contents take priority over detectedTimeZone here.
        Properties props = loadProperties();

        if (!props.isEmpty()) {
            log("  System Timezone Information:");
            log("  Timezone ID: " + props.getProperty("system.timezone.id"));
            log("  Display Name: " + props.getProperty("system.timezone.displayName"));
            log("  Raw Offset: " + props.getProperty("system.timezone.offset") + " ms");
            log("  Detection Time: " + props.getProperty("system.timezone.detectionTime"));
            log("  Detection Date: " + props.getProperty("system.timezone.detectionDate"));

            File propsFile = new File(TimeZoneFetcher.PROPERTIES_FILE);
            log("  Properties File: " + propsFile.getAbsolutePath());
        } else if (detectedTimeZone != null) {
            // Fallback to detectedTimeZone if properties file not available
            log("System Timezone Information:");
            log("  Timezone ID: " + detectedTimeZone.getID());
            log("  Display Name: " + detectedTimeZone.getDisplayName());
        } else {
            log("No System Timezone Information Found");
        }
    }

    // Prefix [SystemTimeSource] to all log messages for easy identification in EUM logs
    private void log(String message)
    {
        log(message, null);
    }
    /**
     * Every message gets the [SystemTimeSource] prefix, and a throwable is passed on only when one
     * is given.
     */
    private void log(String message, Throwable th) {
        message = "[SystemTimeSource] " +message;
        if (th == null)
        {
            MidServerInterface.log(message);
        }
        else {
            MidServerInterface.log(message,th);
        }
    }
}
