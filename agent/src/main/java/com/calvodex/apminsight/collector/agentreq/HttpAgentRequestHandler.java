/*
 * Handles HTTP requests routed to /arh/ by passing them to an OperationHandler and turning its
 * result into the response. handle accepts GET, HEAD and POST, calls doHandle and chooses the body
 * from the returned map. A map yields status 200 with the map written as JSON, while null, or any
 * exception from doHandle, yields status 400 with a fixed Access denied HTML page. The body is an
 * EntityTemplate, so its content is written only when the response entity is sent.
 */
package com.calvodex.apminsight.collector.agentreq;

import com.calvodex.apminsight.collector.operation.OperationHandler;
import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.simple.JSONObject;

public class HttpAgentRequestHandler implements HttpRequestHandler  {

  private OperationHandler oHandler;

  private HttpAgentRequestHandler() {
    super();
  }
  
  /**
   * Rejecting null here means handle can call doHandle without a null check.
   */
  public HttpAgentRequestHandler(OperationHandler oHandler) {
    super();
    if(oHandler == null){
      throw new IllegalArgumentException("OperationHandler cannot be null");
    }
    this.oHandler = oHandler;
  }

    @Override  
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        // Upper-cased with Locale.ENGLISH so the check does not depend on the default locale, e.g.
        // a lowercase post becomes POST and is accepted.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            // Thrown out of handle to HttpService, which builds the error response; the operation
            // handler is not called.
            throw new MethodNotSupportedException(method + " method not supported");
        }

        String uri = request.getRequestLine().getUri();
        APMInsightLogger.getLogger().log(Level.INFO, "URI requested is {0}",uri);
        if (!(request instanceof HttpEntityEnclosingRequest)) {
          response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
        
        APMInsightLogger.getLogger().info("Is a HttpEntityEnclosingRequest");

        Map<?, ?> responseData = null;
        // Exceptions are printed and swallowed, leaving responseData null, so the request falls
        // through to the 400 branch.
        try {
          responseData = oHandler.doHandle(request, response, context);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // The producer is picked by the same null test as the status below, so a 400 always
        // carries the HTML page and a 200 always carries JSON.
        EntityTemplate body = new EntityTemplate(getResponseContent(responseData));
        if(responseData == null){
          response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
          body.setContentType("text/html; charset=UTF-8");
        }
        else{
          response.setStatusCode(HttpStatus.SC_OK);
          body.setContentType("text/json; charset=UTF-8");
        }
        response.setEntity(body);
        APMInsightLogger.getLogger().log(Level.INFO, "The response is [{0}]", response.getStatusLine().toString());
      }

      private ContentProducer getResponseContent(final Map<?, ?> responseData) {
        if(responseData == null){
          return new ContentProducer() {

            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
              // The writer is flushed but not closed, leaving the stream to the connection;
              // without the flush, characters buffered in the writer would never reach it.
              OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
              writer.write("<html><body><h1>");
              writer.write("Access denied");
              writer.write("</h1></body></html>");
              writer.flush();
            }
        };
      }
      else{
        return new ContentProducer() {

            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
              OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
              // A map with key status and value ok, for example, is written as {"status":"ok"}.
              JSONObject.writeJSONString(responseData, writer);
              writer.flush();
            }

        };
      }
    }
  
}
