package com.calvodex.eum.agent.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The traceroute server's worker: a request over its socket is answered with the hops that
 * site24x7scripts/executeTraceroute.sh (Debian's traceroute, through CmdExecutor) found.
 */
@Timeout(60)
class TraceRouteWorkerTest {

	@Test
	void aRequestOverTheSocketIsAnsweredWithTheHops() throws Exception {
		String home = Paths.get("../home").toAbsolutePath().normalize().toString();
		System.getProperties().putIfAbsent("eum.home", home);
		System.getProperties().putIfAbsent("server.dir", home);
		ObjectHolder.setProbe(true);
		TraceRouteGenerator server = TraceRouteGenerator.getInstance();
		Thread accepting = new Thread(() -> {
			try {
				server.start(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		while (server.ss == null) {
			Thread.sleep(50);
		}
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.ss.getLocalPort())) {
			Hashtable<String, String> request = new Hashtable<>();
			request.put("host", "127.0.0.1");
			request.put("probes", "1");
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(request);
			out.flush();
			String hops = new ObjectInputStream(socket.getInputStream()).readUTF();
			assertTrue(hops.matches("(?s)traceroute to 127\\.0\\.0\\.1 .*\\n 1  \\S+ \\(127\\.0\\.0\\.1\\) .*"), hops);
		} finally {
			// as the shutdown hook does; the waiting workers end
			server.run();
			for (Worker worker : server.getThreads()) {
				worker.setSocket(null);
			}
		}
	}

	// conf/traceroute.conf without a port: the read timeout still becomes 5000, so a silent client
	// does not hold a worker for ever
	@Test
	void aConfWithoutPortStillGetsTheReadTimeout(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/traceroute.conf"), "workers=15\n");
		String serverDir = System.getProperty("server.dir");
		System.setProperty("server.dir", dir.toString());
		try {
			TraceRouteGenerator.setTimeout(0);
			TraceRouteGenerator.loadProps();
		} finally {
			if (serverDir == null) {
				System.clearProperty("server.dir");
			} else {
				System.setProperty("server.dir", serverDir);
			}
		}
		assertEquals(5000, TraceRouteGenerator.getTimeout());
	}
}
