/*
 * Fetches VxRail cluster, host, disk, VM and system data as org.json values through one
 * VMwareVxRailConnection built in the constructor. Each getter issues a fresh GET on a fixed /v2
 * path and parses the body: cluster and system data become a JSONObject, and the other three
 * become a JSONArray. The status exceptions thrown by the connection pass straight through to the
 * caller.
 */
package com.calvodex.eum.vmware.vxrail;

import com.calvodex.eum.vmware.exceptions.BadRequestException;
import com.calvodex.eum.vmware.exceptions.ForbiddenRequestException;
import com.calvodex.eum.vmware.exceptions.InternalErrorException;
import com.calvodex.eum.vmware.exceptions.UnauthorizedRequestException;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMwareVxRailAPIUtil {

    /*
  Credentials
   */

    private String url;
    private String host;
    private String port;
    private String username;
    private String password;

    /*
    Connection Variables
     */
    private final String vxRailClusterDetailsUrl="/v2/cluster";
    private final String vxRailHostDetailsUrl ="/v2/hosts";
    private final String vxRailDiskDetailsUrl="/v2/disks";
    private final String vxRailVMDetailsUrl="/v2/vms";
    private final String vxRailSystemDetailsUrl="/v2/system";
    private VMwareVxRailConnection vxRailConnection = null;

    /**
     * Only builds the connection object, without sending any request. A rejected login therefore
     * shows up only when a getter runs, as whichever exception its status code maps to.
     */
    public VMwareVxRailAPIUtil(String host, String port, String username, String password) throws Exception {
        this.vxRailConnection = new VMwareVxRailConnection(host,port,username,password);
    }

    public JSONObject getVxRailClusterDetails ( ) throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        return vxRailConnection.getJSONObjectResponse(vxRailClusterDetailsUrl);
    }

    public JSONArray getVxRailHostDetails ( ) throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        // new JSONArray throws a JSONException if the body is a JSON object rather than an array,
        // so this path must answer with a list. The disk and VM getters below work the same way.
        return new JSONArray(vxRailConnection.getResponse(vxRailHostDetailsUrl));

    }
    public JSONArray getVxRailDiskDetails() throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        return new JSONArray(vxRailConnection.getResponse(vxRailDiskDetailsUrl));
    }

    public JSONArray getVxRailVMDetails() throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        return new JSONArray(vxRailConnection.getResponse(vxRailVMDetailsUrl));
    }

    public JSONObject getVmwareVxRailSystemDetails() throws BadRequestException, UnauthorizedRequestException, ForbiddenRequestException, InternalErrorException, Exception {
        return vxRailConnection.getJSONObjectResponse(vxRailSystemDetailsUrl);
    }
}
