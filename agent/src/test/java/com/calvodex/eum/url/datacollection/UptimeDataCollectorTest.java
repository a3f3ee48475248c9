package com.calvodex.eum.url.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.servlets.DataCollectionServlet;
import com.site24x7.location_server.monitors.Website;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The batch uptime check: a protobuf batch of two URLs posted to DataCollectionServlet (called
 * directly, without the web server) and the batch of results it writes back.
 */
@Timeout(60)
class UptimeDataCollectorTest {

	@Test
	void checksEachUrlOfTheBatch() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			Website.RequestArray batch = Website.RequestArray.newBuilder().setBatchId("b1").setCollectionTime(1000L).setRustUrl("loc")
					.addReqArray(Website.Request.newBuilder().setMid("31").setUrl(pages.base + "/ok"))
					.addReqArray(Website.Request.newBuilder().setMid("32").setUrl(pages.base + "/fail")).build();
			ByteArrayInputStream in = new ByteArrayInputStream(batch.toByteArray());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Map<String, String> headers = Map.of("batchId", "b1", "ct", "1000");
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getContentType":
					return "application/x-protobuf";
				case "getHeader":
					return headers.get(args[0]);
				case "getRemoteAddr":
					return "127.0.0.1";
				case "getInputStream":
					return new ServletInputStream() {
						public int read() { return in.read(); }
						public boolean isFinished() { return in.available() == 0; }
						public boolean isReady() { return true; }
						public void setReadListener(ReadListener listener) { }
					};
				default:
					return null;
				}
			});
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
					(proxy, method, args) -> !method.getName().equals("getOutputStream") ? null : new ServletOutputStream() {
						public void write(int b) { out.write(b); }
						public boolean isReady() { return true; }
						public void setWriteListener(WriteListener listener) { }
					});
			new DataCollectionServlet().doPost(request, response);

			Website.ResponseArray results = Website.ResponseArray.parseFrom(out.toByteArray());
			assertEquals("b1", results.getBatchId());
			assertEquals(2, results.getResArrayCount());
			assertEquals("31", results.getResArray(0).getMid());
			assertEquals(1, results.getResArray(0).getAvailability());
			assertEquals(200, results.getResArray(0).getResponseCode());
			assertEquals("32", results.getResArray(1).getMid());
			assertEquals(0, results.getResArray(1).getAvailability());
			assertEquals(500, results.getResArray(1).getResponseCode());
		}
	}
}
