package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.ProtocolVersion;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.URIAuthority;

/**
 * Order matters in process(). The authority is filled first because the port-less Host patch and
 * the ALPN lookup both read it. The HOST override runs after the HTTP/2 header removal.
 */
public class H5RequestInterceptor implements HttpRequestInterceptor {

    /*
    This helper class process the Request before it goes out from our agent i.e before our
    agent connects to target server

    In general, it adjusts the authority and Host headers of the request and records
    the request in the context's session headers.
     */
    @Override
    public void process(final HttpRequest request, EntityDetails entity, final HttpContext context)
            throws HttpException, IOException {

        HttpClientContextH5 contextH5 = (HttpClientContextH5) context;

        if(request.getAuthority() == null){
            HttpHost httpHost = contextH5.getHttpRoute().getTargetHost();
            if(httpHost != null) {
                int port = httpHost.getPort();
                // Ports 80 and 443 become -1 so the authority carries no port, e.g. target
                // example.com:443 gives authority "example.com".
                port = port==80||port==443 ? -1 : port;
                URIAuthority uriAuthority = new URIAuthority(httpHost.getHostName(), port);
                request.setAuthority(uriAuthority);
                contextH5.addToEventTimeLine(System.currentTimeMillis(), "debug.uriauthority.patch.applied");
            }
        }

        // The patch returns false only when there is no authority on HTTP/1.0 or older. The
        // remaining steps are then skipped, so the request is not recorded in "session-headers".
        if(context.getAttribute("portLessHostCheck") != null) {
            boolean canContinue = applyPortlessHostHeaderPatch(request, contextH5, context);
            if(!canContinue)return;
        }

        // When the request has no version, it is inferred from the most recent ALPN entry for the
        // same host. An authority port of -1 matches any entry port. A negotiated value starting
        // with "h2" means HTTP/2.
        ProtocolVersion protocolVersion = request.getVersion();
        if(protocolVersion == null){
            List<HashMap> alpnEntries = (List<HashMap>) context.getAttribute("ALPN");
            if(alpnEntries != null && !alpnEntries.isEmpty()){
                URIAuthority uriAuthority = request.getAuthority();
                for (int i = alpnEntries.size() - 1; i >= 0 && uriAuthority != null; i--) {
                    HashMap<String, Object> alpnEntry = alpnEntries.get(i);
                    if(uriAuthority.getHostName().equalsIgnoreCase((String)alpnEntry.getOrDefault("host", ""))){
                        if(uriAuthority.getPort() == -1 || uriAuthority.getPort() == (int) alpnEntry.getOrDefault("port", -1)){
                            String alpn = (String) alpnEntry.getOrDefault("ALPN_Negotiated","");
                            if(alpn.startsWith("h2")){
                                protocolVersion = new HttpVersion(2, 0);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // HTTP/2 carries the target in its own authority field and does not allow
        // connection-specific headers. So a Keep-Alive Connection header and any Host header are
        // dropped.
        if (protocolVersion != null && protocolVersion.getMajor() == HttpVersion.HTTP_2.getMajor()) {
            Header illegalH2Header = request.getHeader(HttpHeaders.CONNECTION);
            if (illegalH2Header != null && "Keep-Alive".equalsIgnoreCase(illegalH2Header.getValue())) {
                request.removeHeaders(HttpHeaders.CONNECTION);
            }
            illegalH2Header = request.getHeader(HttpHeaders.HOST);
            if(illegalH2Header != null){
                request.removeHeaders(HttpHeaders.HOST);
            }
        }

        // This runs after the HTTP/2 removal, so an explicit "HOST" attribute is set even on
        // HTTP/2 requests.
        if(context.getAttribute("HOST") != null) {
            request.setHeader("Host", context.getAttribute("HOST"));
        }

        // "session-headers" collects every request sent on the context, redirects included, in
        // the order they pass through.
        Vector<HttpRequest> requestVector = (Vector<HttpRequest>) context
                .getAttribute("session-headers");
        if (requestVector == null) {
            requestVector = new Vector<HttpRequest>();
        }
        requestVector.add(request);
        context.setAttribute("session-headers", requestVector);
    }

    /**
     * Writes the Host header from the authority, with user info removed and no port for 80 or 443.
     * It adds the header when absent and replaces it when present. With no authority it returns
     * false on HTTP/1.0 or older, and throws otherwise.
     */
    private boolean applyPortlessHostHeaderPatch(HttpRequest request, HttpClientContextH5 contextH5, HttpContext context) throws HttpException {
        contextH5.addToEventTimeLine(System.currentTimeMillis(), "debug.uriauthority.portless.host.header.patch");
        ProtocolVersion ver = context.getProtocolVersion();
        if (!request.containsHeader(HttpHeaders.HOST)) {
            URIAuthority authority = request.getAuthority();
            if (authority == null) {
                if (ver.lessEquals(HttpVersion.HTTP_1_0)) {
                    // CONNECT method in HTTP/1.0 is allowed to lack Host header
                    // proxy servers will be able to identify target host by looking at request URI
                    return false;
                }
                throw new ProtocolException("Target host is unknown");
            }
            // e.g. user:pw@host:8080 becomes host:8080.
            if (authority.getUserInfo() != null) {
                authority = new URIAuthority(authority.getHostName(),authority.getPort());
            }
            // e.g. host:8443 gives "host:8443", while host:443 or host:80 gives "host".
            if (authority.getPort() != 443 && authority.getPort() != 80) {
                request.addHeader(HttpHeaders.HOST, authority);
            } else {
                request.addHeader(HttpHeaders.HOST, authority.getHostName());
            }
        } else {
            URIAuthority authority = request.getAuthority();
            if (authority == null) {
                if (ver.lessEquals(HttpVersion.HTTP_1_0)) {
                    // CONNECT method in HTTP/1.0 is allowed to lack Host header
                    // proxy servers will be able to identify target host by looking at request URI
                    return false;
                }
                throw new ProtocolException("Target host is unknown");
            }
            if (authority.getUserInfo() != null) {
                authority = new URIAuthority(authority.getHostName(),authority.getPort());
            }

            if (authority.getPort() != 443 && authority.getPort() != 80) {
                request.setHeader(HttpHeaders.HOST, authority);
            } else {
                request.setHeader(HttpHeaders.HOST, authority.getHostName());
            }
        }
        return true;
    }
}
