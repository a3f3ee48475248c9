/*
 * Chooses the proxy for each route, skipping the configured proxy when the target host resolves to
 * an address that begins with the context's "donotproxyfor" prefix. The context must be an
 * HttpClientContextH543 because it is cast without a check. Requests marked with "isAPM", targets
 * without an address, and failed lookups all go to the parent planner, which returns the proxy
 * given to the constructor.
 */
package com.calvodex.eum.url.httpclient543;

import com.calvodex.eum.util.EUMLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;

import s247.httpv543.org.apache.hc.client5.http.SchemePortResolver;
import s247.httpv543.org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import s247.httpv543.org.apache.hc.core5.http.HttpException;
import s247.httpv543.org.apache.hc.core5.http.HttpHost;
import s247.httpv543.org.apache.hc.core5.http.protocol.HttpContext;

public class DefaultProxyRoutePlannerH543 extends DefaultProxyRoutePlanner {

    public DefaultProxyRoutePlannerH543(HttpHost proxy) {
        super(proxy);
    }

    public DefaultProxyRoutePlannerH543(HttpHost proxy, SchemePortResolver schemePortResolver) {
        super(proxy, schemePortResolver);
    }

    @Override
    protected HttpHost determineProxy(HttpHost target, HttpContext context) throws HttpException {

        HttpClientContextH543 clientContextH5 = (HttpClientContextH543) context;

        if(clientContextH5.getAttribute("isAPM") == null) {

            if (target.getAddress() != null) {
                String doNotProxyFor = (String) clientContextH5.getAttribute("donotproxyfor");
                try {
                    if (doNotProxyFor != null && InetAddress.getByName(target.getHostName()).
                            getHostAddress().startsWith(doNotProxyFor)) {
                        if(clientContextH5.isDebugEnabled()){
                            clientContextH5.getDebugLogger().log(Level.INFO ,
                                    "Proxy is disabled for host address starts with " + doNotProxyFor);
                        }
                        return null;
                    }
                } catch (UnknownHostException e) {
                    // A failed lookup is only logged, and control falls through to the parent's
                    // proxy.
                    EUMLog.log("URL", "Unable to resolve proxy host : "+e);
                }
            }
        }

        return super.determineProxy(target, context);
    }
}
