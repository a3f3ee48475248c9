package com.calvodex.eum.agent.commframework;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.testplatform.messageloop.TestPlatformMessageLoop;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The request type → handler class map that a pulled request is dispatched by.
 */
class MessageProcessorTest {

	@Test
	void everyMappedHandlerIsAMessageProcessorWithTheConstructorsDispatchCalls() throws Exception {
		for (String name : new HashSet<>(MessageProcessor.loadMessageProcessors().values())) {
			Class<?> handler = Class.forName(name, false, getClass().getClassLoader());
			assertTrue(MessageProcessor.class.isAssignableFrom(handler), name);
			// pushed requests come as a Hashtable, pulled (consolidated) ones as a JSONObject
			handler.getDeclaredConstructor(Hashtable.class);
			handler.getDeclaredConstructor(JSONObject.class);
		}
	}

	@Test
	void aCancelRequestStopsTheRunningTest() throws Exception {
		ExecutorService run = TestPlatformMessageLoop.getInstance().createThreadPool(7, 1700000000000L, 1);
		Hashtable<String, Object> message = new Hashtable<String, Object>();
		message.put("content", "{\"RequestList\":[{\"REQUEST_TYPE\":\"CANCELTESTPLATFORM\",\"AGENT_REQUEST_ID\":\"1\",\"TEST_ID\":7,\"TEST_TIME\":1700000000000}]}");
		MessageProcessor.getMessageProcessor(message).handleMessage();
		assertTrue(run.isShutdown());
	}
}
