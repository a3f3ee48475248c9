/*
 * Holds shared HTTP request header pairs and URL scheme prefixes, grouped into ready-made header
 * arrays for callers that build requests.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.url.httpclient.NVPair;

public class HTTPUtil
{
    public static final NVPair NOCCACHENVPAIR = new NVPair("Pragma", "no-cache");
    public static final NVPair ACCEPTNVPAIR = new NVPair("Accept", "*/*");
    public static final NVPair KEEPALIVENVPAIR = new NVPair("Connection", "Keep-Alive");
    public static final NVPair CONNECTIONCLOSENVPAIR = new NVPair("Connection", "Close");
    /**
     * The basic set, which asks for no caching, any content type and a kept-alive connection,
     * without requesting compressed responses.
     */
    public static final NVPair[] HEADERS = {NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR};
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final NVPair ACCEPTNVPAIR_GZIP = new NVPair("Accept-Encoding", "gzip");
    public static final NVPair[] HEADERS_WITH_GZIP = { NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR, ACCEPTNVPAIR_GZIP};
    /**
     * Same as HEADERS_WITH_GZIP except that the Connection pair asks for the connection to be
     * closed instead of kept alive.
     */
    public static final NVPair[] HEADERS_WITH_GZIP_CONNECTIONCLOSE = { NOCCACHENVPAIR, ACCEPTNVPAIR, CONNECTIONCLOSENVPAIR, ACCEPTNVPAIR_GZIP};
}
