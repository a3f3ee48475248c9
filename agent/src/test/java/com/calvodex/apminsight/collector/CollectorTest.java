package com.calvodex.apminsight.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The collector started as its main does: reports from an agent are stored, a malformed one refused. */
@Timeout(60)
class CollectorTest {

    static final String DB = "jdbc:h2:mem:collectortest;MODE=MySQL;DB_CLOSE_DELAY=-1";
    static int port;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("apminsight.collector.db.url", DB);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Collector.main(new String[] { String.valueOf(port) });
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .version(HttpClient.Version.HTTP_1_1).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        for (int i = 0;; i++) {
            try {
                return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static String stored(String table) throws Exception {
        try (Connection c = DriverManager.getConnection(DB);
                ResultSet rs = c.createStatement().executeQuery("SELECT INSTANCE_ID, REPORT_START_TIME, DATA FROM " + table)) {
            return rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) : null;
        }
    }

    @Test
    void metricAndTraceReportsAreStored() throws Exception {
        HttpResponse<String> metric = post("/arh/data?instance_id=1001", "[1700000000000,1700000060000,{\"apdex\":{\"/index.jsp\":[12,0.95]}}]");
        assertEquals(200, metric.statusCode());
        assertEquals("{}", metric.body());
        assertEquals("1001 1700000000000 {\"apdex\":{\"\\/index.jsp\":[12,0.95]}}", stored("METRIC_DATA"));

        HttpResponse<String> trace = post("/arh/trace?instance_id=1002", "[1700000000000,1700000060000,[{\"time\":812}]]");
        assertEquals(200, trace.statusCode());
        assertEquals("1002 1700000000000 [{\"time\":812}]", stored("TRACE_DATA"));
    }

    @Test
    void reportWithoutDataIsTaken() throws Exception {
        HttpResponse<String> empty = post("/arh/data?instance_id=1004", "[1700000000000,1700000060000]");
        assertEquals(200, empty.statusCode());
        assertEquals("{}", empty.body());
    }

    @Test
    void malformedReportIsRefused() throws Exception {
        assertEquals(400, post("/arh/data?instance_id=1003", "not json").statusCode());
        assertEquals(400, post("/arh/data", "[1,2,{}]").statusCode());
    }
}
