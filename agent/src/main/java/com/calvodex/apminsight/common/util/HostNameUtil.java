package com.calvodex.apminsight.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameUtil {

  private HostNameUtil(){
  }

  /**
   * The name of this machine; the loopback name when the local host name cannot be resolved.
   */
  public static String getLocalhostName(){
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException ex) {
      return InetAddress.getLoopbackAddress().getHostName();
    }
  }
}
