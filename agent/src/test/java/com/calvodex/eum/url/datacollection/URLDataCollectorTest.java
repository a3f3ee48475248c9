package com.calvodex.eum.url.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The website, REST API and SOAP monitors (mt URL, RESTAPI, SOAP) against loopback HTTPS pages:
 * status, keyword, header and JSON-path checks that pass and that fail.
 */
@Timeout(60)
class URLDataCollectorTest {

	@Test
	void checksStatusContentAndHeaders(@TempDir Path tmp) throws Exception {
		try (LoopbackPages pages = LoopbackPages.https(tmp)) {
			Map<String, String> pass = elements(run("URL", "a", pages.base + "/ok", "m", "G", "acc", "hello", "ucc", "error", "regex", "h.llo",
					"rhc", "[{\"name\":\"X-Test\",\"value\":\"yes\"}]")).get(0);
			assertEquals("1", pass.get("availability"));
			assertEquals("200", pass.get("responseCode"));
			assertEquals("1", pass.get("keyword_status"));

			Map<String, String> fail = elements(run("URL", "a", pages.base + "/ok", "m", "G", "acc", "absent", "ucc", "hello", "regex", "x+z",
					"rhc", "[{\"name\":\"X-Test\",\"value\":\"no\"},{\"name\":\"X-Missing\",\"value\":\"v\"}]")).get(0);
			assertEquals("1", fail.get("availability"));
			assertEquals("absent", fail.get("accStr"));
			assertEquals("hello", fail.get("uccStr"));
			assertEquals("true", fail.get("regex_check"));
			assertEquals("x-missing", fail.get("missingHeaders"));
			assertEquals("x-test", fail.get("mismatchHeaders"));
			assertEquals("2", fail.get("keyword_status"));

			Map<String, String> down = elements(run("URL", "a", pages.base + "/fail", "m", "G")).get(0);
			assertEquals("0", down.get("availability"));
			assertEquals("500", down.get("responseCode"));
			assertEquals("1001", down.get("error_code"));

			Map<String, String> rest = elements(run("RESTAPI", "a", pages.base + "/json", "m", "G", "rt", "J", "jxpath", "[\"$.status\",\"$.absent\"]")).get(0);
			assertEquals("$.absent", rest.get("jpccStr"));

			// the page echoes the posted envelope
			Map<String, String> soap = elements(run("SOAP", "a", pages.base + "/soap", "m", "P", "rbc", "X", "PD", "<Envelope><Body/></Envelope>",
					"acc", "POST /soap <Envelope><Body/></Envelope>")).get(0);
			assertEquals("1", soap.get("keyword_status"));
		}
	}
}
