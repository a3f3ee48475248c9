/*
 * Routes on-premise third-party notifications by serviceType, passing the input JSON either to
 * SDPOnPremise, whose setProperties runs before any request call, or to WebHookOnPremise. For the
 * SDP types, request_type and the optional request_id choose the call: getRequest, updateRequest
 * and closeRequest need a request_id, createRequest runs only without one, and any other
 * combination does nothing.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.util.EUMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyOnpremiseNotifier {

	public static final String THIRDPARTY_TICKETING_SERVICES = "ServiceDesk Plus On-Demand";

	public void sendNotification(JSONObject tptJson) {
		try {
			int serviceType = tptJson.getInt("serviceType");
			// Service types 7 and 13 are SDP ticketing, 8 is a web hook
			if (serviceType == ThirdPartyUtil.SDP_ONPREMISE_ID
					|| serviceType == ThirdPartyUtil.SDP_MSP_ID) {
				Ticketing ticket = getOnPremiseTicketingService(serviceType);
				ticket.setProperties(tptJson);

				String requestType = tptJson.get("request_type").toString();
				Long requestId = null;
				if(tptJson.has("request_id")) {
					// getLong throws when request_id is present but not numeric, which ends the
					// whole notification in the catch below.
					requestId = tptJson.getLong("request_id");
				}
				
				// Absent fields stay null, and that null text is passed on as it is.
				String subject = getValue(tptJson, "tkt_subject");
				String description = getValue(tptJson, "tkt_description");
				String comment =  getValue(tptJson, "tkt_comment");

				EUMLog.log("DEBUG","ThirdPartyOnpremiseNotifier : sendNotification : requestType : " + requestType);
				if (requestType != null) {
					if(requestId != null) {
						if(requestType.equals("getRequest")) {
							ticket.getRequestDetails(requestId);
						} else if(requestType.equals("updateRequest")) {
							ticket.addNotes(requestId, description, false);
						}  else if(requestType.equals("closeRequest")) {
							// On close, the description is first added as a note with isUpNotes
							// true, so only the close result is reported to the plus server.
							if(description!=null) {
								ticket.addNotes(requestId, description,true);
							}
							ticket.closeRequest(requestId, comment);
						}
					} else if(requestType.equals("createRequest")) {
						ticket.createRequest(subject, description);
					}
				}
			} else if (serviceType == ThirdPartyUtil.CUSTOM_WEBHOOK_ID){
				WebHookOnPremise webhook = new WebHookOnPremise();
				webhook.setProperties(tptJson);
				webhook.sendNotification();
			}
		} catch (JSONException e) {
			EUMLog.log("DEBUG","Exception in ThirdPartyOnpremiseNotifier : sendNotification : ");
			e.printStackTrace();
		}
	}

	/**
	 * Only the two SDP service types give an instance; any other gives null, so callers must guard
	 * as sendNotification does.
	 */
	private Ticketing getOnPremiseTicketingService(int serviceType) {
		Ticketing ticket = null;
		if (serviceType == ThirdPartyUtil.SDP_ONPREMISE_ID 
				|| serviceType == ThirdPartyUtil.SDP_MSP_ID) {
			ticket = new SDPOnPremise();
		} 
		return ticket;
	}
	
	/**
	 * Returns null when the key is absent; a present value must be a JSON string, since it is cast
	 * directly.
	 */
	private String getValue(JSONObject jsonObj, String key) {
		String value = null;
		try {
			if(jsonObj != null && jsonObj.has(key)) {
				value = (String) jsonObj.get(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return value;
	}

}
