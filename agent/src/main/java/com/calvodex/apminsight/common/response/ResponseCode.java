package com.calvodex.apminsight.common.response;

/**
 *
 * This class represents the responses which can come from collector on sending responses to the agents
 * This has the constants which will be sent back to agent
 * All the responses must be added as a enum (i.e. a constant)
 */
public enum ResponseCode implements ResponseCodeConstants {

    /**
     * License Module Constants
     */
	LICENSE_OK(700, "License check successfully completed.", RESPONSE_MESSAGE),
	/**
	 * Codes are grouped by hundreds: 7xx for license and 9xx for agent lifecycle. Nothing enforces
	 * uniqueness, so each new constant needs a distinct code.
	 */
	LICENSE_EXPIRED(701, "License expired. Kindly update license!", RESPONSE_SEVERE),
	LICENSE_INSTANCES_EXCEEDED(702, "Number of instances supported for this license exceeds the limit.", RESPONSE_SEVERE),

	/**
	 * Agent Lifecycle Constants
	 */
	DELETE_AGENT(900, "Delete the agent.", RESPONSE_SEVERE),
	/**
	 * 910 and 911 form a pair, but only unmanaging is severe; managing is sent as a plain message.
	 */
	UNMANAGE_AGENT(910, "Unmanage the agent.", RESPONSE_SEVERE),
	MANAGE_AGENT(911, "Manage the agent.", RESPONSE_MESSAGE);

    /**
     * Holds the response code
     */
    private final Integer responseCode;

    /**
     * Holds the Response Message as String
     */
    private final String responseMessage;

    /**
     * Holds the Response Code Type
     */
    private final Integer responseType;

    /**
     * Constructor for the enum constants.
     * @param responseCode response code
     * @param responseMessage response message as string
     * @param responseType type of response code
     */
    ResponseCode(Integer responseCode, String responseMessage, Integer responseType) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseType = responseType;
    }

    /**
     * Returns the response code as integer
     * @return response code
     */
    public Integer getResponseCode() {
        return this.responseCode;
    }

    /**
     * Returns the response message as string
     * @return response message
     */
    public String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     * return the type of response.
     * @return response type
     */
    public Integer getResponseCodeType() {
        return this.responseType;
    }

    /**
     * Yields only the number, so LICENSE_EXPIRED prints "701" rather than its name or message.
     * String concatenation therefore sends the code itself.
     */
    @Override
    public String toString() {
        return getResponseCode().toString();
    }

}
