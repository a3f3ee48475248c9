package com.calvodex.apminsight.collector.agentreq;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpExpectationVerifier;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

/**
 * Answers "Expect: 100-continue": the agent may go on sending its body only to a URI that a handler
 * is registered for; any other URI gets 417 before the body is sent.
 */
public class AgentHttpExpectationVerifier implements HttpExpectationVerifier {

  private final HttpRequestHandlerRegistry registry;

  public AgentHttpExpectationVerifier(HttpRequestHandlerRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void verify(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException {
    if(registry.lookup(request.getRequestLine().getUri()) == null){
      response.setStatusCode(HttpStatus.SC_EXPECTATION_FAILED);
    }
  }
}
