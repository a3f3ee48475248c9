package com.calvodex.eum.sap.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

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
class SAPDataCollectorTest {

    @BeforeAll
    static void standIn() throws Exception {
        System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
        System.setProperty("sap.system.dir", Paths.get(SAPDataCollectorTest.class.getResource("/sap/127.0.0.1_00.json").toURI()).getParent().toString());
    }

    static Hashtable<String, Object> config(String password) {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("mid", "7001");
        config.put("mt", "SAP_ABAP");
        config.put("locid", "AGENTKEY1");
        config.put("ct", "1700000000000");
        config.put("HostName", "127.0.0.1");
        config.put("SystemNumber", "00");
        config.put("Client", "100");
        config.put("UserName", "S247MON");
        config.put("Password", password);
        config.put("CHILD_IDS", new JSONObject("{\"BackgroundJob\":{\"Values\":{\"DAILY_BACKUP/SAPSYS\":\"9001\",\"NIGHTLY/SAPSYS\":\"9002\"}}}"));
        return config;
    }

    static Element collect(Hashtable<String, Object> config) throws Exception {
        HashMap<?, ?> result = ObjectHolder.getDCInstance("SAP_ABAP").startDatacollection(config);
        String xml = (String) result.get("xmlResponse");
        System.out.println(xml);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void reportsTheSystemsFigures() throws Exception {
        Element dc = collect(config("Monitor#1"));
        assertEquals("1", dc.getAttribute("availability"));
    }

    @Test
    void wrongPasswordIsTheLogonFailure() throws Exception {
        Element dc = collect(config("wrong"));
        assertEquals("25031", dc.getAttribute("error_code"));
    }
}
