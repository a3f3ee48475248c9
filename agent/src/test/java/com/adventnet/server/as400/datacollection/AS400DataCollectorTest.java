package com.adventnet.server.as400.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

import standin.ibmi.IbmiHostStandIn;

/**
 * The IBM_I monitor, run through the type to class dispatch against the IBM i host-server stand-in on loopback
 * (port mapper 449, data src/test/resources/ibmi/system.json), reports the system status, system values and pools
 * computed from the system's data; a wrong password is reported as the sign-on error.
 */
@Timeout(120)
class AS400DataCollectorTest {

    static IbmiHostStandIn host;

    @BeforeAll
    static void standIn() throws Exception {
        System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
        host = IbmiHostStandIn.start(new File(AS400DataCollectorTest.class.getResource("/ibmi/system.json").toURI()), "127.0.0.1");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static Element collect(String password) throws Exception {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("mid", "8001");
        config.put("mt", "IBM_I");
        config.put("locid", "AGENTKEY1");
        config.put("ct", "1700000000000");
        config.put("HostName", "127.0.0.1");
        config.put("UserName", "MONUSER");
        config.put("Password", password);
        String xml = (String) ObjectHolder.getDCInstance("IBM_I").startDatacollection(config).get("xmlResponse");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void reportsTheSystemsFigures() throws Exception {
        Element dc = collect("Monitor#1");
        assertEquals("1", dc.getAttribute("availability"));
        assertEquals("5", dc.getAttribute("passwordDaysToExpire"));
        assertEquals("V7R2M0", dc.getAttribute("VERSION"));
        assertEquals("61.25", dc.getAttribute("ASP_PERCENTAGE"));
        assertEquals("23.5", dc.getAttribute("PROCESSINGUNIT_PERCENTAGE"));
        // a float figure keeps its decimal digits
        assertEquals("31.7", dc.getAttribute("SHAREDPROCESSINGPOOLPER"));
        assertEquals("9009 EP5G", dc.getAttribute("MODEL"));
        // QJOBMSGQTL before QJOBMSGQMX
        assertEquals("24", dc.getAttribute("JOB_MSGQUEUE_MAXIMUM_SIZE"));
        Element base = (Element) dc.getElementsByTagName("system_pools").item(1);
        assertEquals("*BASE", base.getAttribute("POOL_NAME"));
        assertEquals("140.3", base.getAttribute("DB_PAGES"));
    }

    @Test
    void wrongPasswordIsTheSignonError() throws Exception {
        Element dc = collect("wrong");
        assertEquals("0", dc.getAttribute("availability"));
        assertEquals("30002", dc.getAttribute("error_code"));
    }
}
