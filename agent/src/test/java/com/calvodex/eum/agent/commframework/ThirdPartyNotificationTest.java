package com.calvodex.eum.agent.commframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.calvodex.eum.agent.thirdparty.CustomHttpClient;
import com.sun.net.httpserver.HttpServer;

import standin.helpdesk.HelpDeskStandIn;

/**
 * A third-party notification request (THIRDPARTY_INTEGRATION) as the poller takes it from the data
 * center: the alert goes to a webhook or raises a help-desk request, and the outcome is posted to
 * the data center's URL in the request. The webhook and the data center are recorded here; the
 * help desk is the stand-in.
 */
@Timeout(60)
class ThirdPartyNotificationTest {

	static HttpServer receiver;
	static HttpServer helpDesk;
	// path -> last body; path + " Authorization" -> that call's Authorization header
	static final Map<String, String> received = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			received.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			received.put(exchange.getRequestURI().getPath() + " Authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		helpDesk = new HelpDeskStandIn("14000").start("127.0.0.1", 0);
	}

	@AfterAll
	static void stop() {
		receiver.stop(0);
		helpDesk.stop(0);
	}

	static JSONObject alert() {
		return new JSONObject().put("plus_server", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/plus/ThirdPartyServlet")
				.put("plus_server_apikey", "key1").put("monitor_id", 1001L).put("status", 0).put("downtime", 1797474000000L)
				.put("prev_downtime", 0L).put("request_type", "createRequest");
	}

	// the request as the status update hands it to the message processor
	static void notify(JSONObject details) {
		MessageProcessor processor = MessageProcessor.getMessageProcessor(new JSONObject().put("AGENT_REQUEST_ID", 1)
				.put("REQUEST_TYPE", "THIRDPARTY_INTEGRATION").put("THIRDPARTY_DETAILS", details.toString()));
		processor.handleMessage();
	}

	static JSONObject postedToDataCenter() {
		String form = received.remove("/plus/ThirdPartyServlet");
		assertTrue(form != null && form.startsWith("THIRDPARTY_DETAILS="), String.valueOf(form));
		return new JSONObject(URLDecoder.decode(form.substring("THIRDPARTY_DETAILS=".length()), StandardCharsets.UTF_8));
	}

	@Test
	void aWebhookGetsTheAlertAndTheDataCenterTheOutcome() {
		String alertData = "{\"monitor\":\"1001\",\"status\":\"DOWN\",\"reason\":\"Connection refused\"}";
		// no custom headers configured, as most webhooks are
		notify(alert().put("serviceType", 8).put("url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hooks/alert")
				.put("method", "P").put("send_as_json", true).put("query_string", alertData).put("auth_method", "B")
				.put("username", "ops").put("password", "secret").put("service_id", 77L).put("is_test_alert", false).put("manage_tickets", false));
		assertEquals(alertData, received.get("/hooks/alert"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ops:secret".getBytes(StandardCharsets.UTF_8)), received.get("/hooks/alert Authorization"));
		JSONObject outcome = postedToDataCenter();
		assertEquals(1001L, outcome.getLong("monitor_id"));
		assertEquals(8, outcome.getInt("service_type"));
	}

	// a user name and password but no auth_method: basic authentication, the default
	@Test
	void aWebhookWithoutAnAuthMethodGetsBasicAuth() {
		notify(alert().put("serviceType", 8).put("url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hooks/plain")
				.put("method", "P").put("send_as_json", true).put("query_string", "{}").put("username", "ops").put("password", "secret")
				.put("service_id", 77L).put("is_test_alert", false).put("manage_tickets", false));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ops:secret".getBytes(StandardCharsets.UTF_8)), received.get("/hooks/plain Authorization"));
	}

	// a webhook client whose second call is refused reports that call's failure, not the first reply
	@Test
	void aRefusedCallDoesNotReportTheEarlierReply() throws Exception {
		HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hook.createContext("/", exchange -> {
			byte[] reply = "{\"id\":\"1\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		hook.start();
		CustomHttpClient client = new CustomHttpClient("http://127.0.0.1:" + hook.getAddress().getPort() + "/hooks/twice", true, "{}", null);
		client.setConnectionTimeOut(5);
		client.setSOTimeOut(5);
		assertEquals("{\"id\":\"1\"}", client.sendData("P"));
		hook.stop(0);
		String second = client.sendData("P");
		assertEquals(0, client.getResponseCode(), second);
		assertEquals("", second);
	}

	@Test
	void anAlertRaisesAHelpDeskRequestWhoseTicketTheDataCenterGets() {
		notify(alert().put("serviceType", 7).put("url", "http://127.0.0.1:" + helpDesk.getAddress().getPort()).put("auth_token", "TECHKEY")
				.put("tkt_subject", "Monitor 1001 is down").put("tkt_description", "PORT 127.0.0.1:1 - Connection refused"));
		JSONObject outcome = postedToDataCenter();
		assertEquals(1001L, outcome.getLong("monitor_id"));
		JSONObject ticket = new JSONObject(outcome.getString("ticket_info"));
		assertEquals("Monitor 1001 is down", ticket.getString("subject"));
		assertEquals(ticket.getString("id"), String.valueOf(outcome.getLong("ticket_id")));
		assertFalse(ticket.has("description"), "free text is not forwarded");
	}
}
