package com.calvodex.eum.agent.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.eum.util.Util;

import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.apmserver.APMServerStandIn;

/**
 * A web-console login is put to the APM server (the stand-in, which knows no key) and refused.
 */
@Timeout(60)
class EUMAuthenticatorRealmTest {

	@Test
	void aLoginTheAPMServerDoesNotConfirmIsRefused(@TempDir Path dir) throws Exception {
		APMServerStandIn apm = new APMServerStandIn(0, dir.resolve("apm.p12").toFile(), dir.resolve("trust.p12").toFile(), "changeit");
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		String host = Util.hostname, port = Util.portNo;
		try {
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(KeyStore.getInstance(dir.resolve("trust.p12").toFile(), "changeit".toCharArray()));
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			Util.hostname = "127.0.0.1";
			Util.portNo = String.valueOf(apm.getPort());
			EUMAuthenticatorRealm realm = new EUMAuthenticatorRealm();

			assertNull(realm.authenticate("admin", "k".repeat(35)));
			assertEquals("APM isValidAPIKey", apm.requests.get(0).substring(0, 17));
			// only a key of 35 characters is put to the server
			assertNull(realm.authenticate("admin", "k".repeat(34)));
			assertEquals(1, apm.requests.size());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			Util.hostname = host;
			Util.portNo = port;
			apm.stop();
		}
	}
}
