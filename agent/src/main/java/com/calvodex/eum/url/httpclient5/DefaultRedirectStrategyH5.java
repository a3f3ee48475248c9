package com.calvodex.eum.url.httpclient5;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Redirect strategy that records, on an HttpClientContextH5, when the first redirect of a request
 * began and when the latest one was decided, so that the redirection time can be reported.
 */
public class DefaultRedirectStrategyH5 extends DefaultRedirectStrategy {

	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		boolean isRedirected = super.isRedirected(request, response, context);
		if (isRedirected && context instanceof HttpClientContextH5) {
			HttpClientContextH5 contextH5 = (HttpClientContextH5) context;
			long now = System.currentTimeMillis();
			// The redirection time runs from the start of the first request to the decision to
			// follow the last redirect.
			if (contextH5.getRedirectionStartTime() <= 0) {
				Object reqStartTime = contextH5.getAttribute("reqstarttime");
				contextH5.setRedirectionStartTime(reqStartTime instanceof Long ? (Long) reqStartTime : contextH5.getRequestSentTimeStamp());
			}
			contextH5.setRedirectionEndTime(now);
			Header location = response.getFirstHeader(HttpHeaders.LOCATION);
			contextH5.addToEventTimeLine(now, "http.redirect", String.valueOf(response.getCode()), location != null ? location.getValue() : "");
		}
		return isRedirected;
	}
}
