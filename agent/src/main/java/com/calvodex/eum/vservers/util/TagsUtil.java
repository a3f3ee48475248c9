/*
 * Fetches the tag names attached to inventory objects from a server's REST tagging endpoints and
 * caches them per host name for six hours. getTagDetails answers from the cache; on a missing or
 * stale entry it takes a shared lock and calls updateAndCheckTagsInfomration, which rechecks the
 * cache, builds an SSL socket factory, opens a session with basic auth, lists the tag ids, asks
 * which objects those tags are attached to, resolves each tag id to its name and stores an
 * object-to-tag-names map. The socket factory is a static field set by that refresh and read by
 * both request helpers, so requests depend on a refresh having set it first. Every request uses 5
 * second connect and read timeouts.
 */
package com.calvodex.eum.vservers.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vmware.connection.utils.FakeTrustManager;
import com.calvodex.eum.vservers.VMCredential;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsUtil {
public static final String HTTPS = "https://";
public static final String SESSION_CREATION_URL = "/rest/com/vmware/cis/session";
public static final String TAGS_AVAILABLE = "/rest/com/vmware/cis/tagging/tag";
public static final String TAG_DETAILS = "/rest/com/vmware/cis/tagging/tag-association?~action=list-attached-objects-on-tags";
public static final String TAG_NAME = "/rest/com/vmware/cis/tagging/tag/id:";
/**
 * Keyed by host name; each value holds a map from "type:id" object keys to the tag names attached
 * to that object.
 */
public static final ConcurrentHashMap<String, VcenterTagDetails> VCENTER_VS_TAGS_INFORMATION = new ConcurrentHashMap<>();
/**
 * 6 * 60 * 60 * 1000 = 21,600,000 ms.
 */
public static final Long TAGS_TASK_FREQUNECY = 6 * 60 * 60 * 1000L;	//6 HRS
/**
 * One lock for all hosts, so refreshes for different hosts run one after another.
 */
private static Lock lock = new ReentrantLock();
private static SSLSocketFactory sslSocketFactory;

	/**
	 * The object id is looked up in a map keyed "type:id", so callers must pass it in that form. A
	 * fresh entry yields the cached set, or a new empty set for an unknown id; a missing or stale
	 * entry triggers a refresh and this call returns null, so tags appear only on a later call.
	 */
	public static  Set getTagDetails(String monitorMORId, String vcenterID, VMCredential credential) {
		VcenterTagDetails currentVcenterTagDetails = VCENTER_VS_TAGS_INFORMATION.get(credential.getvCenterHostName());
		if (currentVcenterTagDetails != null && considerTagsInformation(currentVcenterTagDetails)) {
			Set returnSet = null;
			if (currentVcenterTagDetails.entityVsTags.containsKey(monitorMORId)) {
				returnSet = currentVcenterTagDetails.entityVsTags.get(monitorMORId);
			} else {
				returnSet = new java.util.HashSet();
				currentVcenterTagDetails.entityVsTags.put(monitorMORId, null);
			}
			return returnSet;
		}
		lock.lock();
		try {
			updateAndCheckTagsInfomration(credential);
		} catch(Exception e) {
			// Failures are only logged; the old entry stays in place, so the next call tries
			// again.
			EUMLog.log("Exception while fetching tags details of vcenter=" + credential.getvCenterHostName() + e.getMessage());;
		}  finally {
			lock.unlock();
		}
		return null;
	}

private static boolean considerTagsInformation(VcenterTagDetails currentVcenterTagDetails) {
	// An entry updated 5 hours ago gives 18,000,000 < 21,600,000 and is used; at 6 hours it counts
	// as stale.
	return System.currentTimeMillis() - currentVcenterTagDetails.lastupdatedTime < TAGS_TASK_FREQUNECY;
}

public static void updateAndCheckTagsInfomration(VMCredential credential) throws Exception {
	VcenterTagDetails currentVcenterTagDetails = VCENTER_VS_TAGS_INFORMATION.get(credential.getvCenterHostName());
	// Rechecked here because threads queued on the lock would otherwise repeat a fetch the first
	// thread has just stored.
	if (currentVcenterTagDetails != null && considerTagsInformation(currentVcenterTagDetails))
		return;
	EUMLog.log("Fetching tag details for vcenter=" + credential.getvCenterHostName());
	System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
	SSLContext ssl = SSLContext.getInstance("SSL");
	ssl.init(null, new X509TrustManager[]{new FakeTrustManager()}, null);
	// Kept in the static field read by sendGetRequest and sendPostRequest.
	sslSocketFactory = ssl.getSocketFactory();
	// The session must come first, since every later request sends its id.
	String session = createSession(credential);
	String tagIds = fetchAssociatedTags(session, credential);
	JSONArray tagsAssociatedToVMwareComponents = fetchAssociatedDevices(tagIds, session, credential);
	VCENTER_VS_TAGS_INFORMATION.put(credential.getvCenterHostName(), new VcenterTagDetails(parserAndUpdateFetchedTagDetails(tagsAssociatedToVMwareComponents, session, credential)));
	EUMLog.log("Fetching tag details for vcenter completed=" + credential.getvCenterHostName());
}

/**
 * Costs one GET per tag to resolve its name. For tag t1 named "prod" attached to VirtualMachine
 * vm-1 and HostSystem host-2, both "VirtualMachine:vm-1" and "HostSystem:host-2" map to {prod}; a
 * second tag on vm-1 adds its name to that same set.
 */
private static Map<String, HashSet<String>> parserAndUpdateFetchedTagDetails(JSONArray tagsAssociatedToVMwareComponents, String session, VMCredential credential) throws Exception {
Map<String, HashSet<String>> entityVsTags = new HashMap<>();
	for (int i = 0; i < tagsAssociatedToVMwareComponents.length(); i++) {
		JSONObject currentTag = tagsAssociatedToVMwareComponents.getJSONObject(i);
		// The cast fails if tag_id is not a JSON string.
		String tagId = (String) currentTag.get("tag_id");
		String tagName = fetchTagNameFromTagID(tagId, session, credential);
		JSONArray associatedObjects = currentTag.getJSONArray("object_ids");
		for (int j = 0; j < associatedObjects.length(); j++) {
			JSONObject currentObject = associatedObjects.getJSONObject(j);
			String entityKey = currentObject.getString("type") + ":" + currentObject.getString("id");
			HashSet<String> tagList = entityVsTags.get(entityKey);
				if (tagList == null)
					tagList = new HashSet<>();
				tagList.add(tagName);
				entityVsTags.put(entityKey, tagList);
			}
	}
	return entityVsTags;
}

private static String fetchTagNameFromTagID(String tagId, String session, VMCredential credential) throws Exception {
	HttpsURLConnection conn = constructgetTagDetailsConnection(credential.getvCenterHostName(), tagId);
	String response = sendGetRequest(session, conn);
	JSONObject tagdetails = new JSONObject(response);
	// Expects a body shaped {"value":{"name":...}}.
	tagdetails = tagdetails.getJSONObject("value");
	return tagdetails.getString("name");
}

private static JSONArray fetchAssociatedDevices(String tagIds, String session, VMCredential credential) throws Exception {
	HttpsURLConnection conn = constructgetTagsAssociatedDeviceDetailsConnection(credential.getvCenterHostName());
	String response = sendPostRequest(credential, conn, session, tagIds);
	JSONObject tagdetails = new JSONObject(response);
	// Each element is read by the parser for its tag_id and object_ids.
	return tagdetails.getJSONArray("value");
}

private static String fetchAssociatedTags(String session, VMCredential credential) throws Exception {
	HttpsURLConnection con = constructgetVMwareTagsConnection(credential.getvCenterHostName());
	String response = sendGetRequest(session, con);
	// The tag-list body is reused as the POST payload by renaming the key, e.g.
	// {"value":["t1","t2"]} becomes {"tag_ids":["t1","t2"]}. Every occurrence of the text is
	// replaced, not only the key.
	return response.replace("value", "tag_ids");
}

private static String createSession(VMCredential credential) throws Exception {
	HttpsURLConnection conn = constructVMwareSession(credential.getvCenterHostName());
	String response = sendPostRequest(credential, conn, null, null);
	JSONObject sessionResponse = new JSONObject(response);
	return sessionResponse.getString("value");
}

/**
 * Response lines are joined without separators, which the JSON parsing that follows does not need.
 */
private static String sendGetRequest(String session, HttpsURLConnection con) throws Exception {
	con.setSSLSocketFactory(sslSocketFactory);
	con.setHostnameVerifier((hostname, sslSession) -> true);
	con.setRequestMethod("GET");
	con.setRequestProperty("Content-Type", "application/json");
	con.setRequestProperty("Accept", "application/json");
  	con.setRequestProperty("vmware-api-session-id", session);
	con.setConnectTimeout(5 * 1000);
	con.setReadTimeout(5 * 1000);
	StringBuffer responce = new StringBuffer();
	try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
		String inputLine;
		while ((inputLine = rd.readLine()) != null) {
			responce.append(inputLine);
		}
	}
	return responce.toString();
}

private static String sendPostRequest(VMCredential credential, HttpsURLConnection conn, String session, String payload) throws Exception {
	conn.setSSLSocketFactory(sslSocketFactory);
	conn.setHostnameVerifier((hostname, sslSession) -> true);
	conn.setRequestMethod("POST");
	conn.setRequestProperty("Content-Type", "application/json");
	conn.setRequestProperty("Accept", "application/json");
	conn.setConnectTimeout(5 * 1000);
	conn.setReadTimeout(5 * 1000);
	conn.setDoOutput(true);
	// A null session marks session creation, which authenticates with Base64 "user:password" basic
	// auth; later posts send the session id instead.
	if (session == null) {
		String vmwareAuthEncodingHeader = Base64.getEncoder().encodeToString((credential.getUserName() + ":" + credential.getPassword()).getBytes());
		conn.setRequestProperty("Authorization", "Basic " + vmwareAuthEncodingHeader);
	} else {
		conn.setRequestProperty("vmware-api-session-id", session);
	}
	// Session creation passes a null payload, so no body is written.
	if (payload != null) {
		try (OutputStream os = conn.getOutputStream()) {
			byte[] input = payload.getBytes("utf-8");
			os.write(input, 0, input.length);
		}
	}
	String response = "";
	// For error status codes getInputStream throws an IOException, which propagates up to
	// getTagDetails and is logged there.
	try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
		String line;
		while ((line = rd.readLine()) != null) {
			response += line;
		}
	}
	return response;
}

private static HttpsURLConnection constructVMwareSession(String vcenterHostName) throws Exception {
	URL url = new URL(HTTPS + vcenterHostName + SESSION_CREATION_URL);
	return (HttpsURLConnection) url.openConnection();
}

private static HttpsURLConnection constructgetVMwareTagsConnection(String vcenterHostName) throws Exception {
	URL url = new URL(HTTPS + vcenterHostName + TAGS_AVAILABLE);
	return (HttpsURLConnection) url.openConnection();
}

private static HttpsURLConnection constructgetTagsAssociatedDeviceDetailsConnection(String vcenterHostName) throws Exception {
	URL url = new URL(HTTPS + vcenterHostName + TAG_DETAILS);
	return (HttpsURLConnection) url.openConnection();
}

private static HttpsURLConnection constructgetTagDetailsConnection(String vcenterHostName, String tagId) throws Exception {
	// The tag id is appended right after the "id:" path segment.
	URL url = new URL(HTTPS + vcenterHostName + TAG_NAME + tagId);
	return (HttpsURLConnection) url.openConnection();
}


}
