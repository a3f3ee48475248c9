package com.calvodex.eum.enterpriseapp.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.sap.datacollection.SAPDataCollectorTest;
import com.calvodex.eum.util.Util;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's ENTERPRISE_APP_ACTIONS request for an SAP_ABAP monitor's child discovery goes through the message
 * dispatch to the SAP handler, which discovers the SAP-system stand-in's background jobs; the result is posted as JSON
 * to the data center's EnterpriseAppResponseServlet (here a loopback HTTPS server where the agent's settings place it).
 */
@Timeout(60)
class EnterpriseAppMessageProcessorTest {

    @Test
    void childDiscoveryPostsTheJobsToTheDataCenter(@TempDir Path tmp) throws Exception {
        SAPDataCollectorTest.standIn();
        String keys = tmp.resolve("dc.p12").toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "dc",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys,
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // the agent's client trusts the JVM's trust store, here the server's key pair for this test
        String trustStore = System.setProperty("javax.net.ssl.trustStore", keys);
        String trustStorePassword = System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        CompletableFuture<String> posted = new CompletableFuture<>();
        // where the agent's settings (conf/serveragent.config, or the defaults localhost:443) place the data center
        URL url = new URL(DataCenterHttpConnection.DataCenter.PLUS_POLLER.getUrl());
        HttpsServer dataCenter = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        dataCenter.setHttpsConfigurator(new HttpsConfigurator(ssl));
        dataCenter.createContext("/poller/EnterpriseAppResponseServlet", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        dataCenter.start();
        try {
            String key = Util.getMonitorId("7001", "SAP_ABAP");
            ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration(key, SAPDataCollectorTest.config("Monitor#1"));
            ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties(key, new Hashtable<String, String>());
            Hashtable<String, Object> message = new Hashtable<>();
            message.put("content", "{\"RequestList\":[{\"REQUEST_TYPE\":\"ENTERPRISE_APP_ACTIONS\",\"AGENT_REQUEST_ID\":\"11\",\"MONITOR_TYPE\":\"SAP_ABAP\","
                    + "\"REQUEST_SUBTYPE\":\"DISCOVER_CHILD\",\"CHILD_TYPE\":\"BackgroundJob\",\"mid\":\"7001\"}]}");
            MessageProcessor.getMessageProcessor(message).run();

            JSONObject result = new JSONObject(posted.get(30, TimeUnit.SECONDS));
            assertEquals("success", result.getString("status"), result.toString());
            assertEquals("BackgroundJob", result.getJSONObject("REQUEST").getString("CHILD_TYPE"));
            assertEquals("DAILY_BACKUP", result.getJSONArray("Data").getJSONObject(0).getString("name"));
            assertEquals("Aborted", result.getJSONArray("Data").getJSONObject(1).getString("current_status_label"));
        } finally {
            dataCenter.stop(0);
            restore("javax.net.ssl.trustStore", trustStore);
            restore("javax.net.ssl.trustStorePassword", trustStorePassword);
        }
    }

    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
