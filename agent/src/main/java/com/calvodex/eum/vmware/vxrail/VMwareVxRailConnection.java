package com.calvodex.eum.vmware.vxrail;

import com.calvodex.eum.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.calvodex.eum.tools.httpurlconnectionlite.Response;
import com.calvodex.eum.vmware.exceptions.BadRequestException;
import com.calvodex.eum.vmware.exceptions.ForbiddenRequestException;
import com.calvodex.eum.vmware.exceptions.InternalErrorException;
import com.calvodex.eum.vmware.exceptions.UnauthorizedRequestException;

import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class VMwareVxRailConnection {
    public static final String LOGIN_API="/api/oauth2/token";
    public static final String BEARER_HEADER="Bearer";
    public static final String ACCESS_TOKEN="access_token";
    public static final String API_VERSION="x-api-version";
    public static final String URL_ENCODED_FORMAT="application/x-www-form-urlencoded";


    private final String url;
    private final String host;
    private final String port;
    private final String username;
    private final String password;
    private final String basicAuthorization;
    private HttpURLConnectionLite connection;

    public VMwareVxRailConnection(String host, String port, String username, String password) throws Exception {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.url = MessageFormat.format("https://{0}:{1}",host,port);
        // Follows the standard Basic scheme, the Base64 of "username:password": user "a" and
        // password "b" give "Basic YTpi". getBytes() with no argument uses the platform default
        // charset, which affects credentials that contain non-ASCII characters.
        this.basicAuthorization = "Basic " + new String(Base64.encodeBase64((username+":"+password).getBytes()));
    }

    /**
     * Returns the connection made by the most recent getResponse call, or null before
     * the first call.
     */
    public HttpURLConnectionLite getConnection() {
        return connection;
    }

    public JSONObject getJSONObjectResponse(String apiUrl) throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        // Throws a JSONException when the body is a JSON array, so the list paths have to go
        // through getResponse instead.
        return new JSONObject(getResponse(apiUrl));
    }

    /**
     * The body of the answer as text; the host, disk and VM lists answer a JSON array.
     */
    public String getResponse(String apiUrl) throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        String finalUrl = url + apiUrl;
        // Each call replaces the stored connection with a new one, so getConnection reflects only
        // the latest request.
        this.connection = HttpURLConnectionLite.create();
        this.connection.setDefaultHeader("Authorization",this.basicAuthorization);
        this.connection.setDefaultHeader("Accept","application/json;charset=utf-8");
        this.connection.setDefaultHeader("Content-Type","application/json;charset=utf-8");
        Response<String> response = this.connection.get(finalUrl).asString();
        // Only 200 returns a body. Every other status throws.
        if(response.getStatusCode() == 200) {

            return response.getBody();
        } else if (response.getStatusCode() == 400) {
            throw new BadRequestException();
        } else if (response.getStatusCode() == 401) {
            throw new UnauthorizedRequestException();
        } else if (response.getStatusCode() == 403) {
            throw new ForbiddenRequestException();
        } else if (response.getStatusCode() == 500) {
            throw new InternalErrorException();
        } else {
            throw new Exception("Error in getting response from VxRail API. Status code: " + response.getStatusCode());
        }
    }

}
