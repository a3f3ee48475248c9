package com.calvodex.apminsight.collector.util;

import org.apache.http.protocol.UriPatternMatcher;

/**
 * UriPatternMatcher that exposes matchUriRequestPattern publicly, delegating to the default matching.
 */
public class AgentUriPatternMatcher extends UriPatternMatcher {

    /**
     * Widens access only; matching results are identical to the parent's.
     */
    @Override
    public boolean matchUriRequestPattern(final String pattern, final String requestUri) {
         return super.matchUriRequestPattern(pattern,requestUri);
    }
}
