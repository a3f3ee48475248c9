/*
 * Starts, reuses and restarts a single Playwright Docker container for defacement, publishing its
 * host port in a volatile field read through getActivePort. ensureRunning reuses the container
 * while its port is taken and both host temp_response directories exist. Otherwise, under one
 * lock, it removes a stale container, picks the first free port in a 2000-port window, runs
 * openPlaywrightContainer.sh, waits for the port to be taken and then for a socket connect to
 * succeed, and only then publishes the port. Connections go only to a loopback address resolved
 * from the configured host.
 */
package com.calvodex.eum.websitedefacement;

import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Starts and manages the Playwright Docker container used for website defacement.
 *
 * The container is reused while its host port stays in use.
 */
public final class PlaywrightContainerManager {

    private static final String MOD = "DEFACEMENT_PLAYWRIGHT";

    private static final int PLAYWRIGHT_SOCKET_PORT = Constants.PLAYWRIGHT_DOCKER_DEFACEMENT_START_PORT;

    private static volatile int playwrightLastUpdatedPort = PLAYWRIGHT_SOCKET_PORT;
    /**
     * Zero means no known container; it is set only after readiness is confirmed, so readers never
     * see a port whose container is still starting.
     */
    private static volatile int playwrightActivePort = 0;
    private static final Object CONTAINER_LOCK = new Object();

    /**
     * Ports tried run from the start port through the start port plus 1999.
     */
    private static final int PLAYWRIGHT_DOCKER_PORT_SCAN_RANGE = 2000;
    private static final String PLAYWRIGHT_LOOPBACK_IP = Constants.PLAYWRIGHT_LOOPBACK_IP;

    private PlaywrightContainerManager() {
    }

    public static int getActivePort() {
        return playwrightActivePort;
    }

    public static String getLoopbackHost() {
        String resolved = resolveAllowedLoopbackHost(PLAYWRIGHT_LOOPBACK_IP);
        // Falls back to the name localhost when the configured host is not a loopback address or
        // cannot be resolved.
        return resolved != null ? resolved : "localhost";
    }

    /**
     * Ensure the Playwright container is running and return the host port.
     */
    public static int ensureRunning() throws Exception {
        String tag = Thread.currentThread().getName();
        // Lock-free fast path: Util.checkPort returning false means the port is taken, which is
        // read as the container still being up.
        if (playwrightActivePort > 0 && !Util.checkPort(playwrightActivePort)) {
            if (responseDirIsHealthy()) {
                EUMLog.log(MOD, "[" + tag + "] : container already running on port " + playwrightActivePort);
                return playwrightActivePort;
            }
            EUMLog.log(MOD, "[" + tag + "] : response-dir host path missing; forcing container restart on port " + playwrightActivePort);
            synchronized (CONTAINER_LOCK) {
                // Re-checked under the lock so that, of several threads finding the directories
                // missing, only one removes the container and the rest see port zero.
                if (playwrightActivePort > 0 && !responseDirIsHealthy()) {
                    forceRemoveContainer(playwrightActivePort, tag);
                    playwrightActivePort = 0;
                }
            }
        }
        synchronized (CONTAINER_LOCK) {
            // Re-check inside the lock — another thread may have already created it
            if (playwrightActivePort > 0 && !Util.checkPort(playwrightActivePort)) {
                if (responseDirIsHealthy()) {
                    EUMLog.log(MOD, "[" + tag + "] : container already created by another thread on port " + playwrightActivePort);
                    return playwrightActivePort;
                }
                EUMLog.log(MOD, "[" + tag + "] : response-dir host path missing under lock; forcing container restart on port " + playwrightActivePort);
                forceRemoveContainer(playwrightActivePort, tag);
                playwrightActivePort = 0;
            }

            // Clear stale state if port is free
            if (playwrightActivePort > 0 && Util.checkPort(playwrightActivePort)) {
                EUMLog.log(MOD, "[" + tag + "] : defacement Playwright port " + playwrightActivePort + " is free; clearing stale activePort");
                playwrightActivePort = 0;
            }

            EUMLog.log(MOD, "[" + tag + "] : container not running, going to create via shell script");
            long startTime = System.currentTimeMillis();
            // The scan restarts at the base port rather than after the last port used, so a freed
            // low port is picked again.
            int freePort = findFirstFreePort(PLAYWRIGHT_SOCKET_PORT, PLAYWRIGHT_DOCKER_PORT_SCAN_RANGE);
            if (freePort <= 0) {
                throw new Exception("Playwright Docker: No free port available starting from " + PLAYWRIGHT_SOCKET_PORT);
            }

            String command = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator
                    + "openPlaywrightContainer.sh";
            // Arguments are joined with two spaces because split below uses that separator, giving
            // the script path, port, playwright-server and WEBSITEDEFACEMENT as separate
            // arguments.
            command += "  "+freePort+"  "+"playwright-server"+"  "+"WEBSITEDEFACEMENT";

            CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, System.currentTimeMillis(), true);
            cmdExe.executeTask();

            // Wait for the container to take the port
            int recheck = 0;
            // Polls every 250 ms while the port is still free and gives up after 31 sleeps, about
            // 7.75 s; it falls through either way, since readiness is checked next.
            while (Util.checkPort(freePort)) {
                Thread.sleep(250L);
                if (recheck >= 30) {
                    break; // cap on recheck
                }
                recheck++;
            }

            // Readiness is retried with pauses of 1, 1.5, 2 and 2.5 s and then 3 s each, for up to
            // 60 s; on timeout the container's state and logs are captured before it is removed,
            // and both go into the exception.
            long readyDeadline = System.currentTimeMillis() + 60000L;
            long sleepMs = 1000L;
            while (!isReady(freePort)) {
                if (System.currentTimeMillis() >= readyDeadline) {
                    String diag = captureContainerDiagnostics(freePort);
                    forceRemoveContainer(freePort, tag);
                    throw new Exception("Playwright Docker container did not become ready within 60s on port "
                            + freePort + diag);
                }
                Thread.sleep(sleepMs);
                sleepMs = Math.min(3000L, sleepMs + 500L);
            }

            // Published only now, inside the lock, so the fast path cannot return this port before
            // the container accepts connections.
            playwrightActivePort = freePort;

            EUMLog.log(MOD, "[" + tag + "] : container ready on port " + playwrightActivePort + " | took " + (System.currentTimeMillis() - startTime) + " ms");
            return playwrightActivePort;
        }
    }

    /**
     * Checks that the host response directories used by the container exist.
     */
    private static boolean responseDirIsHealthy() {
        try {
            String eumHome = System.getProperty("eum.home");
            java.io.File defacementDir = new java.io.File(eumHome + java.io.File.separator + "WebsiteDefacement" + java.io.File.separator
                    + "temp_response");
            java.io.File headerScanDir = new java.io.File(eumHome + java.io.File.separator + "HeaderScan" + java.io.File.separator
                    + "temp_response");
            // Both directories must exist; any exception counts as unhealthy, which makes
            // ensureRunning remove and recreate the container.
            return defacementDir.isDirectory() && headerScanDir.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    private static String playwrightContainerName(int port) {
        // Port 5000, for instance, gives 5000_WEBSITEDEFACEMENT_playwright; removal and
        // diagnostics address the container by this name.
        return port + "_WEBSITEDEFACEMENT_playwright";
    }

    private static void forceRemoveContainer(int port, String tag) {
        try {
            String name = playwrightContainerName(port);
            // The -f flag removes the container even while it runs; failures are only logged, so
            // callers still go on to reset the port.
            CmdExecutor cmdExe = new CmdExecutor(new String[]{"docker", "rm", "-f", name}, false, System.currentTimeMillis(), true);
            cmdExe.executeTask();
            EUMLog.log(MOD, "[" + tag + "] : removed stale container " + name);
        } catch (Exception e) {
            EUMLog.log(MOD, "[" + tag + "] : failed to remove stale container on port " + port + ": " + e.getMessage());
        }
    }

    /**
     * Returns a human-readable snapshot of a container's state and recent stdout/stderr.
     * Called when the container does not become ready — kept fast and defensive: any failure here must
     * not throw out of the caller.
     */
    private static String captureContainerDiagnostics(int port) {
        String name = playwrightContainerName(port);
        StringBuilder sb = new StringBuilder();
        sb.append("\n--- docker inspect ---\n");
        // Each docker command gets up to 5 s, so diagnostics add at most about 10 s of waiting
        // before the readiness exception is thrown.
        sb.append(runForOutput(new String[]{"docker", "inspect", "--format",
                "State.Status={{.State.Status}} ExitCode={{.State.ExitCode}} Error={{.State.Error}} OOMKilled={{.State.OOMKilled}}",
                name}, 5000));
        sb.append("\n--- docker logs (tail ").append(50).append(") ---\n");
        sb.append(runForOutput(new String[]{"docker", "logs", "--tail", String.valueOf(50), name}, 5000));
        return sb.toString();
    }

    /**
     * Runs a short-lived diagnostic command and returns its combined stdout (+stderr).
     * Bounded wait + output size to prevent runaway diagnostics from blocking the caller.
     */
    private static String runForOutput(String[] cmd, int timeoutMs) {
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Output is read only after the process exits within the timeout; a timed-out process
            // is killed and reported as text, not as an exception.
            boolean finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!finished) {
                p.destroyForcibly();
                return "[diagnostic command timed out after " + timeoutMs + "ms]";
            }
            InputStream in = p.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int r;
            while ((r = in.read(tmp)) != -1) {
                buf.write(tmp, 0, r);
                // Reading stops once more than 8192 bytes are held, so at most 8192 bytes plus one
                // 1024-byte read are buffered.
                if (buf.size() > 8192) break; // cap diagnostic output
            }
            byte[] out = buf.toByteArray();
            int max = 4096;
            // Keeps the last 4096 bytes, where the newest output is; e.g. 9000 buffered bytes
            // return bytes 4904 to 8999 followed by a truncated marker.
            if (out.length > max) {
                return new String(out, out.length - max, max, "UTF-8") + "\n[truncated]";
            }
            return new String(out, "UTF-8");
        } catch (Exception e) {
            return "[failed to capture: " + e.getMessage() + "]";
        } finally {
            // Kills a process still alive after an exception, so none outlives the call.
            if (p != null && p.isAlive()) {
                try { p.destroyForcibly(); } catch (Exception ignored) {}
            }
        }
    }

    private static int findFirstFreePort(int startPort, int scanRange) {
        for (int i = 0; i < scanRange; i++) {
            int port = startPort + i;
            if (Util.checkPort(port)) {
                return port;
            }
        }
        // Zero means no free port in the range; ensureRunning turns it into an exception.
        return 0;
    }

    private static boolean isReady(int port) {
        Socket testSocket = null;
        try {
            // A non-loopback or unresolvable configured host makes every readiness check fail, so
            // ensureRunning times out instead of connecting elsewhere.
            String resolvedHost = resolveAllowedLoopbackHost(PLAYWRIGHT_LOOPBACK_IP);
            if (resolvedHost == null) {
                EUMLog.log(MOD, "readiness check rejected non-loopback host: " + PLAYWRIGHT_LOOPBACK_IP);
                return false;
            }
            testSocket = new Socket();
            // A connect within 2 s counts as ready; nothing is sent over the socket.
            testSocket.connect(new InetSocketAddress(resolvedHost, port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (testSocket != null) {
                    testSocket.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static String resolveAllowedLoopbackHost(String host) {
        // A blank host means the default loopback address, not a rejection.
        if (host == null || host.trim().isEmpty()) {
            return getDefaultLoopbackHostAddress();
        }
        try {
            InetAddress resolved = InetAddress.getByName(host.trim());
            // Null marks a rejected host; getLoopbackHost and isReady each handle it.
            if (!resolved.isLoopbackAddress()) {
                return null;
            }
            // Normalize any IPv6 loopback form to concrete IPv4 loopback.
            if (resolved instanceof Inet4Address) {
                return resolved.getHostAddress();
            }
            return getDefaultLoopbackHostAddress();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String getDefaultLoopbackHostAddress() {
        try {
            // Prefer explicit IPv4 loopback resolution when "localhost" resolves.
            InetAddress[] localhostAddresses = InetAddress.getAllByName("localhost");
            for (InetAddress address : localhostAddresses) {
                if (address instanceof Inet4Address && address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
            // Reached when localhost has no IPv4 loopback address; the JVM's loopback address may
            // then be IPv6.
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (loopback != null && loopback.isLoopbackAddress()) {
                return loopback.getHostAddress();
            }
        } catch (Exception ignored) {
            // Fall through to final static fallback.
        }
        try {
            // Last resort is the literal IPv4 loopback address, and the name localhost only if
            // even that fails.
            return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }).getHostAddress();
        } catch (Exception ignored) {
            return "localhost";
        }
    }
}
