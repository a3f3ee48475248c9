/*
 * Routes one third-party action, described by a JSON object, to the handler for its numeric
 * service type. The two on-premise ticketing types go through a Ticketing instance, the webhook
 * type through WebHookOnPremise, and the Ansible type through ThirdPartyDevopsAction. For
 * ticketing, request_type picks fetching, adding notes, closing or creating, and creation is only
 * honoured when no request_id is present. JSON errors from required fields are logged and
 * swallowed, so callers get no failure signal.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.util.EUMLog;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyOnpremiseNotifier {

    public static final String THIRDPARTY_TICKETING_SERVICES = "ServiceDesk Plus On-Demand";

    public void sendNotification(JSONObject tptJson) {
        try {
            // getInt throws JSONException when serviceType is missing or not numeric, which jumps
            // straight to the catch so no handler runs.
            int serviceType = tptJson.getInt("serviceType");
            if (serviceType == ThirdPartyUtil.SDP_ONPREMISE_ID || serviceType == ThirdPartyUtil.SDP_MSP_ID) {
                // Never null here, because the guard above admits only the two IDs that
                // getOnPremiseTicketingService maps to SDPOnPremise.
                Ticketing ticket = getOnPremiseTicketingService(serviceType);
                ticket.setProperties(tptJson);
                // get throws if request_type is absent, and toString lets a non-string value still
                // be compared against the operation names below.
                String requestType = tptJson.get("request_type").toString();
                Long requestId = null;
                if (tptJson.has("request_id")) {
                    requestId = tptJson.getLong("request_id");
                }
                String subject = getValue(tptJson, "tkt_subject");
                String description = getValue(tptJson, "tkt_description");
                String comment = getValue(tptJson, "tkt_comment");
                EUMLog.log("DEBUG", "ThirdPartyOnpremiseNotifier : sendNotification : requestType : " + requestType + " requestId:" + requestId);
                if (requestType != null) {
                    if (requestId != null) {
                        if (requestType.equals("getRequest")) {
                            // The fetch, note and close operations all need an existing
                            // request_id, so they are only reached when the payload carried one.
                            ticket.getRequestDetails(requestId);
                        } else if (requestType.equals("updateRequest")) {
                            ticket.addNotes(requestId, description, false);
                        } else if (requestType.equals("closeRequest")) {
                            // On close, the description is attached as a note first and only if
                            // present; the request is then closed with tkt_comment, which may be
                            // null.
                            if (description != null) {
                                ticket.addNotes(requestId, description, true);
                            }
                            ticket.closeRequest(requestId, comment);
                        }
                    } else if (requestType.equals("createRequest")) {
                        // Creation is reached only when request_id was absent; a payload with both
                        // request_id and createRequest does nothing.
                        ticket.createRequest(subject, description);
                    }
                }

            } else if (serviceType == ThirdPartyUtil.CUSTOM_WEBHOOK_ID) {
                WebHookOnPremise webhook = new WebHookOnPremise();
                webhook.setProperties(tptJson);
                webhook.sendNotification();
            } else if (serviceType == ThirdPartyUtil.ANSIBLE_ID) {
                ThirdPartyDevopsAction tpd = new ThirdPartyDevopsAction();
                Properties props = new Properties();
                // Properties.put accepts any Object, so the JSONObject itself, not its text, is
                // handed over under the key thirdpartyJsonObj.
                props.put("thirdpartyJsonObj", tptJson);
                tpd.setProperties(props);
                tpd.sendData();
            } else if (serviceType == ThirdPartyUtil.ANSIBLE_ID) {
                ThirdPartyDevopsAction tpd = new ThirdPartyDevopsAction();
                Properties props = new Properties();
                props.put("thirdpartyJsonObj", tptJson);
                tpd.setProperties(props);
                tpd.sendData();
            }
        } catch (JSONException e) {
            EUMLog.log("DEBUG", "Exception in ThirdPartyOnpremiseNotifier : sendNotification : ");
            e.printStackTrace();
        }
    }

    /**
     * Only the two SDP IDs produce a Ticketing; every other type returns null, so callers must
     * filter the type first, as sendNotification does.
     */
    private Ticketing getOnPremiseTicketingService(int serviceType) {
        Ticketing ticket = null;
        if (serviceType == ThirdPartyUtil.SDP_ONPREMISE_ID ||serviceType ==ThirdPartyUtil.SDP_MSP_ID ) {
            ticket = new SDPOnPremise();
        }
        return ticket;
    }

    /**
     * Returns null when the object is null or lacks the key. A non-string value makes the cast
     * throw ClassCastException, which neither this catch nor sendNotification's JSONException
     * handler intercepts.
     */
    private String getValue(JSONObject jsonObj, String key) {
        String value = null;
        try {
            if (jsonObj != null && jsonObj.has(key)) {
                value = (String) jsonObj.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }
}
