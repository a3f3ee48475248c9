package com.calvodex.eum.url.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.commframework.AgentExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The web cluster monitor (mt WEB_CLUSTER): the same check on two nodes, one of them down, and on
 * the node that is up alone.
 */
@Timeout(60)
class CLUSTERDataCollectorTest {

	@Test
	void countsTheNodeThatIsDown() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			String up = "{\"mid\":\"21\",\"stepid\":\"1\",\"a\":\"" + pages.base + "/ok\",\"m\":\"G\"}";
			String nodes = "[" + up + ",{\"mid\":\"22\",\"stepid\":\"2\",\"a\":\"http://127.0.0.1:" + LoopbackPages.closedPort() + "/ok\",\"m\":\"G\"}]";
			HashMap response = run("WEB_CLUSTER", "sequence", nodes);
			List<Map<String, String>> result = elements(response);
			assertEquals("1", result.get(0).get("failedClusterCount"));
			assertEquals("2", result.get(0).get("totalClusterCount"));
			assertEquals("[\"2\"]", result.get(0).get("failedClusterIds"));
			assertEquals("1", result.get(1).get("availability"));
			assertEquals("0", result.get(2).get("availability"));
			assertEquals(0, AgentExecutor.fetchAvailability(response));
			// the first node alone is up, and so is the cluster for the agent
			assertEquals(1, AgentExecutor.fetchAvailability(run("WEB_CLUSTER", "sequence", "[" + up + "]")));
		}
	}
}
