package com.calvodex.apminsight.common.util;

public class Utils {

  private Utils(){
  }

  /**
   * The path segment that follows the marker, e.g. "data" for "/arh/data?instance_id=1" and the
   * marker "/arh/". Null when the URI does not hold the marker.
   */
  public static String findOperation(String uri, String marker){
    int start = uri.indexOf(marker);
    if(start < 0){
      return null;
    }
    start += marker.length();
    int end = start;
    while(end < uri.length() && uri.charAt(end) != '/' && uri.charAt(end) != '?'){
      end++;
    }
    return uri.substring(start, end);
  }
}
