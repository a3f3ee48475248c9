/*
 * Wraps one authenticated session against the HTTPS API at a credential's host and port. The
 * constructor performs an OAuth password-grant login. On success it keeps the access token and
 * login time and rebuilds the HTTP client with a bearer header; on failure it throws, so an
 * instance that finishes construction has logged in. Callers then issue GET requests through
 * getJSONObjectResponse, and the pool calls isValid to decide from the login time alone whether to
 * reuse the session.
 */
package com.calvodex.eum.hpe.morpheus.connection;

import com.calvodex.eum.hpe.morpheus.exception.HpeInvalidLoginException;
import com.calvodex.eum.hpe.morpheus.exception.HpeResourceNotFoundException;
import com.calvodex.eum.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.calvodex.eum.tools.httpurlconnectionlite.Request;
import com.calvodex.eum.tools.httpurlconnectionlite.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;

import org.json.JSONObject;

public class HPEConnection {

    /**
     * Set to true only after a successful login and not reset anywhere in this class.
     */
    private boolean isActive = false;

    /**
     * The only input isValid uses to judge whether the session has expired.
     */
    private long loginTime;
    private String url;
    private long lastServerAccessTime;
    private VMWareCredential credential;
    private String accessToken;
    /**
     * Stays 0 until a caller sets it through the setter; nothing in this class reads it.
     */
    private long lastConnectionGivenTime=0;
    HttpURLConnectionLite connection;

    HPEConnection(VMWareCredential cred) throws Exception {
        credential=cred;
        this.url = "https://"+credential.getHostname()+":"+credential.getPort();
        connection=HttpURLConnectionLite.create();
        // The login parameters below are sent as form fields, so this content type applies to the
        // token POST.
        connection.setDefaultHeader("Content-Type","application/x-www-form-urlencoded");

        String sessionCreateUrl=url + "/oauth/token";
        Response<String> response = this.connection
                .post(sessionCreateUrl)
                .param("client_id","morph-api")
                .param("grant_type","password")
                .param("username", credential.getUsername())
                .param("password", credential.getPassword())
                .param("scope","write")
                .asString();
        // Login success is judged by isSuccess(); optString does not throw when access_token is
        // absent from the body.
        if (response != null && response.isSuccess()) {
            JSONObject responseBody = new JSONObject(response.getBody()
                    .toString());
            accessToken = responseBody.optString("access_token");
            long createdTime = System.currentTimeMillis();
            isActive = true;
            loginTime=createdTime;
            // Must run after accessToken is assigned, because it copies the token into the new
            // client's default header.
            setAuthHeaders();
        } else {
            // Maps the failed status to an exception: 401 gives HpeInvalidLoginException, 404
            // gives HpeResourceNotFoundException, and any other code gives a generic Exception;
            // each case is logged first.
            if (response.getStatusCode()==401){
                EUMLog.log("DEBUG", "HPE_CON_API LOGGED IN FAILED - Host:"+credential.getHostname()+" - Username:" + credential.getUsername()+" - Status code:"+response.getStatusCode()+" - Res body:"+(response.getBody()!=null?response.getBody().toString():"null")+" - Err Body:"+(response.getErrorBody()!=null?response.getErrorBody().toString():"null"));
                throw new HpeInvalidLoginException();
            }
            else if (response.getStatusCode()==404){
                EUMLog.log("DEBUG", "HPE_CON_API LOGGED IN FAILED - Host:"+credential.getHostname()+" - Username:" + credential.getUsername()+" - Status code:"+response.getStatusCode()+" - Res body:"+(response.getBody()!=null?response.getBody().toString():"null")+" - Err Body:"+(response.getErrorBody()!=null?response.getErrorBody().toString():"null"));
                throw new HpeResourceNotFoundException();
            }
            EUMLog.log("DEBUG", "HPE_CON_API LOGGED IN FAILED - Host:"+credential.getHostname()+" - Username:" + credential.getUsername()+" - Status code:"+response.getStatusCode()+" - Res body:"+(response.getBody()!=null?response.getBody().toString():"null")+" - Err Body:"+(response.getErrorBody()!=null?response.getErrorBody().toString():"null"));
            throw new Exception("Failed to log in");
        }
    }

    public VMWareCredential getCredential() {
        return credential;
    }

    public long getLoginTime() {
        return loginTime;
    }

    /**
     * Replaces the login client with a fresh instance from create() that carries "Authorization:
     * Bearer <token>", so later requests use this client rather than the one that held the form
     * Content-Type default.
     */
    public void setAuthHeaders() {
        connection=HttpURLConnectionLite.create();
        connection.setDefaultHeader("Authorization", "Bearer "+ accessToken);
    }

    public long getLastServerAccessTime() {
        return lastServerAccessTime;
    }

    public boolean isActive() {
        return isActive;
    }


    public long getLastConnectionGivenTime() {
        return lastConnectionGivenTime;
    }

    public void setLastConnectionGivenTime(long lastConnectionGivenTime) {
        this.lastConnectionGivenTime = lastConnectionGivenTime;
    }

    public void close() throws Exception {
    }

    /**
     * Validity depends only on elapsed time since login: 30*60*1000 = 1,800,000 ms, so a session
     * is valid at loginTime+1,799,999 ms and invalid from loginTime+1,800,000 ms, whatever the
     * server's own token lifetime.
     */
    public boolean isValid() {
        long currentTime = System.currentTimeMillis();
        // a session is treated as expired 30 minutes after login
        if (currentTime - loginTime < 30 * 60 * 1000) {
            return true;
        } else {
            EUMLog.log("DEBUG", "HPE_CON_API SESSION EXPIRED - Host:"+credential.getHostname()+" - Username:" + credential.getUsername());
            return false;
        }
    }


    /**
     * Sends a GET to the base URL plus apiUrl, adds "key=value" strings as request parameters, and
     * returns the parsed JSON body only for status 200.
     */
    public JSONObject getJSONObjectResponse(String apiUrl, String... query) throws HpeResourceNotFoundException, Exception {
        JSONObject respBody = new JSONObject();
        Response<JSONObject> response = null;
        Request  request = this.connection.get(this.url + apiUrl);
        if (query != null && query.length != 0)
        {
            for (int i = 0; i < query.length; i++) {
                // The split limit of 2 keeps any later '=' in the value: "filter=a=b" becomes key
                // "filter", value "a=b"; entries with no '=' are skipped.
                String keyValue[] = query[i].split("=", 2);
                if (keyValue.length == 2) {
                    request.param(keyValue[0], keyValue[1]);
                }
            }
        }
        response = request.asJsonObject();
        // Only exactly 200 counts as success here, unlike login's isSuccess(); a 204, for example,
        // falls through to the generic exception.
        if (response.getStatusCode() == 200) {
            respBody = response.getBody();
            return respBody;
        } else {
            if (response.getStatusCode()==404){
                EUMLog.log("DEBUG", "HPE_CON_API RESOURCE NOT FOUND - URL:" + this.url + apiUrl + "- response code:"+response.getStatusCode()+" - Res body:"+(response.getBody()!=null?response.getBody().toString():"null")+" - Err Body:"+(response.getErrorBody()!=null?response.getErrorBody().toString():"null"));
                throw new HpeResourceNotFoundException();
            }
            EUMLog.log("DEBUG", "HPE_CON_API API CALL FAILED - URL:" + this.url + apiUrl + "- response code:"+response.getStatusCode()+" - Res body:"+(response.getBody()!=null?response.getBody().toString():"null")+" - Err Body:"+(response.getErrorBody()!=null?response.getErrorBody().toString():"null"));
            throw new Exception("Unexpected response code: " + response.getStatusCode());
        }
    }

}
