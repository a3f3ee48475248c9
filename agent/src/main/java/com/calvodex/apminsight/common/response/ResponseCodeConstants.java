package com.calvodex.apminsight.common.response;

/**
 * The types of the responses that ResponseCode sends back to the agents.
 */
public interface ResponseCodeConstants {

    Integer RESPONSE_MESSAGE = 1;

    Integer RESPONSE_SEVERE = 2;
}
