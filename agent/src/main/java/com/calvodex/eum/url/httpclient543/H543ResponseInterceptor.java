package com.calvodex.eum.url.httpclient543;

import java.io.IOException;
import java.util.Vector;

import s247.httpv543.org.apache.hc.core5.http.EntityDetails;
import s247.httpv543.org.apache.hc.core5.http.HttpException;
import s247.httpv543.org.apache.hc.core5.http.HttpResponse;
import s247.httpv543.org.apache.hc.core5.http.HttpResponseInterceptor;
import s247.httpv543.org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Logs each response to the event timeline as "http.resp.rcvd". It also appends the response to
 * the "session-headers" Vector that the request interceptor fills, so the list interleaves both.
 */
public class H543ResponseInterceptor implements HttpResponseInterceptor {

    /*
    This helper class process the response coming from the target server before it actually
    enter the client application

    It records the received response in the event timeline and in the context's session headers.
     */
    @Override
    public void process(HttpResponse response, EntityDetails entity, HttpContext context) throws HttpException, IOException {
        // The cast requires an HttpClientContextH543; any other context throws ClassCastException.
        HttpClientContextH543 clientContextH5 = (HttpClientContextH543) context;
        clientContextH5.addToEventTimeLine(System.currentTimeMillis(),"http.resp.rcvd", response.toString());
        Vector<HttpResponse> responseVector = (Vector<HttpResponse>) context
                .getAttribute("session-headers");
        if (responseVector == null) {
            responseVector = new Vector<HttpResponse>();
        }
        responseVector.add(response);
        context.setAttribute("session-headers", responseVector);

    }
}
