package com.calvodex.eum.agent.thirdparty;

import org.json.JSONObject;

/**
 * An on-premise help desk that alerts are raised in: a request per alert, notes while it stays
 * open, and closing it when the monitor is up again.
 */
public interface Ticketing {

	public void setProperties(JSONObject jsonObj);

	public void createRequest(String subject, String description);

	public void addNotes(Long requestId, String notes, boolean isUpNotes);

	public void closeRequest(Long requestId, String comment);

	public JSONObject getRequestDetails(Long requestId);
}
