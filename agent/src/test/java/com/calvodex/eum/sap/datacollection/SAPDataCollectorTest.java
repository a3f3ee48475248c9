package com.calvodex.eum.sap.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

/**
 * The SAP_ABAP monitor, run through the type to class dispatch against the SAP-system stand-in
 * (src/test/resources/sap/127.0.0.1_00.json), reports figures computed from the system's data; a wrong
 * password is reported as the logon failure.
 */
@Timeout(60)
public class SAPDataCollectorTest {

    @BeforeAll
    public static void standIn() throws Exception {
        System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
        System.setProperty("sap.system.dir", Paths.get(SAPDataCollectorTest.class.getResource("/sap/127.0.0.1_00.json").toURI()).getParent().toString());
    }

    /** The SAP_ABAP monitor 7001 of the stand-in's client 100, monitoring the job DAILY_BACKUP and a job the system lacks. */
    public static Hashtable<String, Object> config(String password) {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("mid", "7001");
        config.put("mt", "SAP_ABAP");
        config.put("locid", "AGENTKEY1");
        config.put("ct", "1700000000000");
        config.put("HostName", "127.0.0.1");
        config.put("SystemNumber", "00");
        config.put("Client", "100");
        config.put("UserName", "MONUSER");
        config.put("Password", password);
        config.put("CHILD_IDS", new JSONObject("{\"BackgroundJob\":{\"Values\":{\"DAILY_BACKUP/SAPSYS\":\"9001\",\"NIGHTLY/SAPSYS\":\"9002\"}}}"));
        return config;
    }

    static Element collect(String password) throws Exception {
        return collect(config(password));
    }

    static Element collect(Hashtable<String, Object> config) throws Exception {
        String xml = (String) ObjectHolder.getDCInstance("SAP_ABAP").startDatacollection(config).get("xmlResponse");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static Element child(Element dc, String name, int index) {
        return (Element) dc.getElementsByTagName(name).item(index);
    }

    @Test
    void reportsTheSystemsFigures() throws Exception {
        Element dc = collect("Monitor#1");
        assertEquals("1", dc.getAttribute("availability"));
        assertEquals("PRD", dc.getAttribute("sap_sysid"));
        assertEquals("50", dc.getAttribute("wp_dia_utilization"));
        assertEquals("1", dc.getAttribute("wp_long_running_dia"));
        assertEquals("412.0", dc.getAttribute("dia_ResponseTime"));
        assertEquals("12.5", dc.getAttribute("upd_PerformanceU1_Utilisation"));
        assertEquals("Running", dc.getAttribute("os_status_OS_Collector_State"));
        assertEquals("A1", new JSONArray(dc.getAttribute("alerts_json")).getJSONObject(0).getString("unique_num"));
        assertEquals("1", dc.getAttribute("alert_count"));
        // client 100's locks only
        assertEquals("2", dc.getAttribute("lock_total"));
        assertEquals("SYSFAIL", child(dc, "QoutQueue", 0).getAttribute("state"));
        assertEquals("SYSFAIL", new JSONArray(dc.getAttribute("trfc_json")).getJSONObject(0).getString("arfcstate"));
        // the chain runs dated today or later, with the fields the dictionary has
        assertEquals("1", dc.getAttribute("process_chain_count"));
        assertEquals("Ended with errors", child(dc, "ProcessChain", 0).getAttribute("analyzed_status_label"));
        assertEquals("Division by zero in ZREPORT",
                new JSONArray(dc.getAttribute("job_error_log_json")).getJSONObject(0).getJSONArray("log_lines").getJSONObject(1).getString("text"));

        Element job = child(dc, "BackgroundJob", 0);
        assertEquals("600", job.getAttribute("runtime_sec"));
        assertEquals("30", job.getAttribute("delay_sec"));
        // the next run has SAP's status S: released
        assertEquals("Released", job.getAttribute("current_status"));
        assertEquals("UNAVAILABLE", child(dc, "BackgroundJob", 1).getAttribute("status"));
    }

    @Test
    void anIPv6HostGetsItsInstancesFigures() throws Exception {
        // the stand-in system's data for the address ::1
        Path dir = Paths.get(System.getProperty("sap.system.dir"));
        Files.copy(dir.resolve("127.0.0.1_00.json"), dir.resolve("::1_00.json"), StandardCopyOption.REPLACE_EXISTING);
        Hashtable<String, Object> config = config("Monitor#1");
        config.put("HostName", "::1");
        assertEquals("412.0", collect(config).getAttribute("dia_ResponseTime"));
    }

    @Test
    void wrongPasswordIsTheLogonFailure() throws Exception {
        Element dc = collect("wrong");
        assertEquals("0", dc.getAttribute("availability"));
        assertEquals("25031", dc.getAttribute("error_code"));
    }
}
