package com.calvodex.apminsight.common.util;

public class StringUtils {

  private StringUtils(){
  }

  /**
   * True for null and for a string of white space only.
   */
  public static boolean isEmptyString(String str){
    return str == null || str.trim().length() == 0;
  }
}
