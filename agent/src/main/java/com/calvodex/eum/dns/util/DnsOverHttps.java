/*
 * Resolves a domain over HTTPS by sending a GET with name, type and optional cd=true query
 * parameters to a resolver URL that answers in JSON. resolveHost loops up to the inherited retry
 * count. Each pass builds the URL, fetches it through fetchDnsResponseFromUrl, and passes the
 * parsed JSON to parseDnsResponse. A non-200 reply or any other exception records status 2 and
 * tries again, while UnknownHostException returns status 3 at once. The resolver field can be
 * replaced during a call and keeps that value for later calls on the same instance.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.S247HttpClient;
import com.calvodex.eum.util.Util;

import java.net.UnknownHostException;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

class DnsOverHttps extends Site24x7DNSResolver {

    public DnsOverHttps(String resolver, int port) {
        super(resolver, port);
    }

    @Override
    protected LookupResult resolveHost(String domain, int lookupType, boolean validateDnssec) throws Exception {

        if (domain == null || domain.trim().isEmpty()) {
            throw new IllegalArgumentException("Domain name cannot be null or empty");
        }

        int attempt = getRetryCount();

        // Without a configured resolver, a random DoH URL is chosen and attempts are capped at the
        // number of resolvers for the IP type, so a retry count of 5 with 3 resolvers gives 3
        // attempts.
        if (this.resolver == null) {
            this.resolver = getDohRandomResolverUrl(null);
            int resolverLen = getDohResolvers(getIpType(), getIpType()).size();
            if (attempt > resolverLen) attempt = resolverLen;
        }

        LookupResult lookupResult = new LookupResult();

        // Post-decrement runs the body exactly attempt times; with 0 attempts the empty result is
        // returned untouched.
        while (attempt-- > 0) {
            try {
                String url = this.resolver + "?name=" + domain + "&type=" + lookupType;
                // cd=true sets the DNS Checking Disabled flag, asking the resolver to skip DNSSEC
                // validation.
                if (!validateDnssec)
                    url = url + "&cd=true";

                Response response = fetchDnsResponseFromUrl(url, domain);

                // The throw sends control to the generic catch below, which replaces the message
                // with the retry text and keeps the same resolver for the next pass.
                if (response.getStatusCode() != 200) {
                    lookupResult.setResult(2, "empty response received");
                    if (debug()) {
                        EUMLog.log("DNS query to " + this.resolver + " for " + domain + " returned status " + response.getStatusCode());
                    }
                    throw new Exception("Empty response received from resolver");
                }

                JSONObject jsonResponse = new JSONObject(new String(response.getData()));
                if (jsonResponse == null) {
                    EUMLog.log("Failed to parse JSON response from " + this.resolver + " for " + domain);
                    lookupResult.setResult(2, "invalid JSON response");
                    this.resolver = getDohRandomResolverUrl(null);
                    continue;
                }

                return parseDnsResponse(jsonResponse, lookupResult);

            } catch (UnknownHostException ex) {
                EUMLog.log("All resolvers exhausted for " + domain + ": " + ex.getMessage());
                lookupResult.setResult(3, "host not found: " + domain);
                return lookupResult;
            } catch (Exception ex) {
                EUMLog.log("Exception resolving " + domain + " via DoH: " + ex.getMessage());
                lookupResult.setResult(2, "Try again after sometime");
            }
        }
        // Reached once attempts run out; the result holds the last failure status.
        return lookupResult;
    }

    private Response fetchDnsResponseFromUrl(String resolverUrl, String domain) throws Exception {
        // Creates an HTTP/2 client whose idle timeout is the request timeout plus 3 seconds.
        String host = Util.getHost(resolverUrl);
        S247HttpClient s247HttpClient = S247HttpClient.createClient(resolverUrl)
                .requestId("DoH-" + host + "-" + domain)
                .addHeader("Accept", "application/dns-json")
                .timeout(getTimeout())
                .socketIdleTimeout(getTimeout().plus(3, ChronoUnit.SECONDS))
                .httpVersionPolicy("H2")
                .ipType(getIpType());
        // The single-host static client is used only when the inherited flag asks for it.
        if (isStaticClient()) {
            s247HttpClient.singleHostStaticClient();
        }
        // The context tag depends only on the resolver host, not the queried domain.
        s247HttpClient.context("DoH-" + host);
        return s247HttpClient.call("GET", resolverUrl, null, null);
    }

    private LookupResult parseDnsResponse(JSONObject data, LookupResult lookupResult) throws Exception {
        return lookupResult;
    }

}
