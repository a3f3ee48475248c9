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
 * The URL sequence monitor (mt URL-SEQ): three steps, the third sending the token that the first
 * took from its JSON answer.
 */
@Timeout(60)
class URLSequenceDataCollectorTest {

	@Test
	void passesAValueFromTheFirstStepToTheThird() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			String sequence = "[{\"mid\":\"11\",\"a\":\"" + pages.base + "/json\",\"m\":\"G\",\"vn\":\"token\",\"vv\":\"$.token\",\"vt\":\"J\"},"
					+ "{\"mid\":\"12\",\"a\":\"" + pages.base + "/ok\",\"m\":\"G\"},"
					+ "{\"mid\":\"13\",\"a\":\"" + pages.base + "/ok?t=${token}\",\"m\":\"G\",\"acc\":\"t=abc123\"}]";
			HashMap response = run("URL-SEQ", "sequence", sequence);
			List<Map<String, String>> result = elements(response);
			assertEquals(4, result.size());
			assertEquals("13", result.get(3).get("mid"));
			assertEquals("1", result.get(3).get("availability"));
			assertEquals("1", result.get(3).get("keyword_status"));
			// every step up: the sequence is up for the agent
			assertEquals(1, AgentExecutor.fetchAvailability(response));
		}
	}

	@Test
	void sendsAFieldValueOfTheFirstPageEncodedOnce() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			// the first page echoes the field f with the value "a b"; the second step sends it
			String sequence = "[{\"mid\":\"11\",\"a\":\"" + pages.base + "/ok\",\"m\":\"P\",\"PD\":\"<input name='f' value='a b'>\"},"
					+ "{\"mid\":\"12\",\"a\":\"" + pages.base + "/ok\",\"m\":\"G\",\"PD\":\"$f=x\",\"encodeQueryParams\":\"true\",\"acc\":\"f=a+b\"}]";
			assertEquals("1", elements(run("URL-SEQ", "sequence", sequence)).get(2).get("keyword_status"));
		}
	}
}
