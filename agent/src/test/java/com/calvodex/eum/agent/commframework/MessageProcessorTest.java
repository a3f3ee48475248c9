package com.calvodex.eum.agent.commframework;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Hashtable;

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
}
