package com.calvodex.eum.headerscan.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.url.datacollection.LoopbackPages;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The security-header scan (mt HEADERSCAN): headerScanExecutor.js with Puppeteer on Chromium
 * against a loopback page that sends no security headers, an X-Powered-By header and a cookie
 * without its safety attributes.
 */
@Timeout(120)
class HeaderScanDataCollectorTest {

	@Test
	void reportsWhatThePageLacks() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			Map<String, String> scan = elements(run("HEADERSCAN", "domain", pages.base + "/ok", "ct", "1000")).get(0);
			assertEquals("\"" + pages.base + "/ok\"", scan.get("url"));
			assertEquals("11951", scan.get("error_code"));
			assertEquals("0", scan.get("availability"));
			assertEquals("5", scan.get("missed_headers_ct"));
			assertEquals("[{\"name\":\"x-powered-by\",\"value\":\"PHP/5.4\"}]", scan.get("insecure_headers"));
			assertEquals("[\"sid\"]", scan.get("insecure_cookies"));
		}
	}
}
