package com.calvodex.eum.ftp.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP monitor (mt FTP through conf/classes.conf) against an FTP server on loopback with a plain
 * and an explicit-TLS listener: it uploads conf/ftp-uploads/ftp-10KB.txt, downloads it again into
 * ftp-downloads and removes both copies; SFTP sessions are refused for want of a licence.
 */
@Timeout(60)
class FTPDataCollectorTest {

	private static FtpServer server;
	private static Listener ftp;
	private static Listener ftps;
	private static File root;

	@BeforeAll
	static void startServer(@TempDir Path tmp) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		// the start runs the agent with -Dagent.probe=true: uploads come from eum.home/conf/ftp-uploads
		ObjectHolder.setProbe(true);
		Path keystore = tmp.resolve("ftps.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
		assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore.toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("changeit");

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		ftp = listener.createListener();
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);
		ftps = listener.createListener();
		factory.addListener("default", ftp);
		factory.addListener("ftps", ftps);
		root = tmp.resolve("root").toFile();
		root.mkdirs();
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("secret");
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static HashMap<?, ?> collect(String protocol, int port, String password) throws Exception {
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mt", "FTP");
		config.put("mid", "12");
		config.put("locid", "1");
		config.put("hn", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("ftppc", protocol);
		config.put("un", "ftpuser");
		config.put("ps", password);
		config.put("t", "10");
		config.put("upload", "true");
		config.put("download", "true");
		config.put("upload_file", "ftp-10KB.txt");
		config.put("remote_folder", "/");
		config.put("filesize", "10");
		return ObjectHolder.getDCInstance("FTP").startDatacollection(config);
	}

	private static void assertTransfersWithRightPasswordOnly(String protocol, int port) throws Exception {
		HashMap<?, ?> report = collect(protocol, port, "secret");
		assertEquals("1", report.get("availability"), String.valueOf(report));
		assertEquals("0", report.get("error_code"), String.valueOf(report));
		assertEquals("10240", report.get("uploadsize"));
		assertEquals("10240", report.get("downloadsize"));
		assertEquals(0, root.list().length, "the uploaded file is removed from the server");
		assertEquals(0, new File(System.getProperty("eum.home"), "ftp-downloads").list((dir, name) -> name.startsWith("ftp-10KB")).length, "the downloaded file is removed");

		report = collect(protocol, port, "wrong");
		assertEquals("0", report.get("availability"), String.valueOf(report));
		assertEquals("7008", report.get("error_code"), String.valueOf(report));
	}

	@Test
	void uploadsAndDownloadsOverFtp() throws Exception {
		assertTransfersWithRightPasswordOnly("FTP", ftp.getPort());
	}

	@Test
	void uploadsAndDownloadsOverFtpsWithAuthTls() throws Exception {
		assertTransfersWithRightPasswordOnly("FTPS-TLS", ftps.getPort());
	}

	@Test
	void reportsAConfigWithoutPortAsDown() throws Exception {
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mid", "12");
		config.put("hn", "127.0.0.1");
		HashMap<?, ?> report = ObjectHolder.getDCInstance("FTP").startDatacollection(config);
		assertEquals("0", report.get("availability"), String.valueOf(report));
	}

	@Test
	void refusesSftpSessionsForWantOfALicence() throws Exception {
		try (ServerSocket ssh = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread accept = new Thread(() -> {
				try (Socket s = ssh.accept()) {
					s.getOutputStream().write("SSH-2.0-Loopback\r\n".getBytes());
					s.getInputStream().read();
				} catch (Exception e) {
					// closed at the end
				}
			});
			accept.setDaemon(true);
			accept.start();
			HashMap<?, ?> report = collect("SFTP", ssh.getLocalPort(), "secret");
			assertEquals("0", report.get("availability"), String.valueOf(report));
			assertEquals("5301", report.get("error_code"), String.valueOf(report));
			assertTrue(String.valueOf(report.get("exErrMsg")).contains("no valid licence"), String.valueOf(report));
		}
	}
}
