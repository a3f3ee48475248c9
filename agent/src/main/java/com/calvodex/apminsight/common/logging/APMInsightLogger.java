package com.calvodex.apminsight.common.logging;

import java.util.logging.Logger;

/**
 * The one logger that the collector, its listener and its handlers write to.
 */
public class APMInsightLogger {

  private static final Logger LOGGER = Logger.getLogger("com.calvodex.apminsight");

  private APMInsightLogger(){
  }

  public static Logger getLogger(){
    return LOGGER;
  }
}
