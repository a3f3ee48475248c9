/*
 * Builds an HttpConnection from a Properties map: the "sslenabled" flag picks the scheme, HostName
 * passes through Util.getLiteralAddress, and Port is appended to form the URL. Target credentials
 * then come from the same properties.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;

import java.util.Properties;

public class HTTPUtil {
  public static final NVPair NOCCACHENVPAIR     =   new NVPair("Pragma", "no-cache");
  public static final NVPair ACCEPTNVPAIR       =   new NVPair("Accept","*/*");
  public static final NVPair KEEPALIVENVPAIR    =   new NVPair("Connection","Keep-Alive");
  /**
   * HEADERS_WITH_GZIP reuses the same three NVPair objects and only adds Accept-Encoding.
   */
  public static final NVPair[] HEADERS          =   {NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR};
  public static final String HTTP               =   "http://";
  public static final String HTTPS              =   "https://";
  public static final NVPair ACCEPTNVPAIR_GZIP  =   new NVPair("Accept-Encoding","gzip");
  public static final NVPair[] HEADERS_WITH_GZIP=   {NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR, ACCEPTNVPAIR_GZIP};
  
  
  
  public static HttpConnection getHTTPConnection(Properties props) {
      StringBuffer sb   =   new StringBuffer(HTTP);
      String sslenabled =   (String) props.get("sslenabled");
      // Only the exact string "true" selects https, so "TRUE" or a missing key leaves http.
      if ("true".equals(sslenabled)) {
          sb   =   new StringBuffer(HTTPS);
      }
      String hostName   =   (String) props.get("HostName");
      
      hostName  =   Util.getLiteralAddress(hostName);
      
      sb.append(hostName).append(":").append(props.get("Port"));
      HttpConnection con    =   new HttpConnection(sb.toString());
      con.setContext("default");
      
      // Uses the raw HostName rather than the literal form. Port must be numeric, and a missing
      // UserName or Password is passed as the text "null".
      con.setTargetAuthDetails(props.get("HostName")+"", Integer.parseInt(props.get("Port")+""), props.get("UserName")+"", props.get("Password")+"");
      return con;
  }

}
