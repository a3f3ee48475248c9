/*
 * Collects OpenStack availability and inventory data for one monitored resource and returns it as
 * an XML document of root attributes and TABULAR tables. A run finds a stable identity API
 * version, posts credentials for a token and service catalog, and caches both per resource ID in a
 * static map so later runs only revalidate the token. Once authentication passes, it sends GET
 * calls through URLDataCollector to the compute, image, network and block-storage endpoints listed
 * in the catalog. All HTTP steps share one Properties object, whose URL, method and header keys
 * are overwritten before each call, and one DOM document that gathers the results.
 */
package com.calvodex.eum.openstack.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An instance owns one DOM document and one authentication flag. Tables and attributes from every
 * call on the same instance pile up under the same root, so each instance holds the output of a
 * single collection run.
 */
public class OpenStackEUMDataCollector implements DiscoveryInterface {

    /**
     * Root "DC" element of the result document. setResult writes availability, error and
     * response-time attributes here, and each collect method appends one TABULAR child per table.
     */
    private Element rootNode;
    private Document doc;
    /**
     * Shared across all instances and keyed by the "resourceid" config value. Each value is the
     * opnStkCacheProps object of the run that authenticated, holding the token, tenant, auth URLs
     * and service-type-to-endpoint entries that a later run merges into its own props.
     */
    public static HashMap<String, Properties> openStackEUMDataCollectorCache = new HashMap();
    /**
     * Per-run store filled during authentication with authVersion, authURL, tokenValidityCheckURL,
     * tokenID, tenantID and one entry per catalog service type whose value is "<br>"-joined
     * endpoint URLs. It is merged into props and, on success, placed in the static cache as is.
     */
    Properties opnStkCacheProps = new Properties();

    /**
     * Gate read after each authentication step. It is set only by setResult and by a failed token
     * check in checkAuthTokenValidity, and it starts false for every new instance, so each run
     * either revalidates a cached token or logs in afresh.
     */
    private boolean isAuthenticationPassed = false;

    public OpenStackEUMDataCollector() {
        // The document and root must exist before any method runs, because setResult and every
        // collect method write into rootNode without a null check.
        createDocument();
    }

    @Override
    public HashMap discover(Hashtable config) {
        return startDatacollection(config);
    }

    /**
     * Entry start data collection
     *
     * @param config
     * @return
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {

        try {
            // Copies the caller's Hashtable into a fresh Properties, so the many setProperty calls
            // below change only this copy and leave config untouched.
            Properties props = new Properties();
            props.putAll(config); /*No I18N*/

            // On a cache hit the cached token, endpoints and validity URL are laid over the config
            // values. checkAuthTokenValidity then sends one GET with that token, and on success it
            // sets the flag so the full login below is skipped.
            if (openStackEUMDataCollectorCache.containsKey(props.getProperty("resourceid"))) {

                props.putAll(openStackEUMDataCollectorCache.get(props.getProperty("resourceid")));
                checkAuthTokenValidity(props);

                // A rejected cached token leaves the flag false. The entry is dropped so a fresh
                // login can replace it in the block below.
                if (!isAuthenticationPassed) {
                    openStackEUMDataCollectorCache.remove(props.getProperty("resourceid"));
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/+ props.getProperty("resourceid") + " | " /*No i18n*/ + "Auth token expired. Removed token from cache."); /*No i18n*/
                }

            }

            if (!isAuthenticationPassed) {
                // Runs the full login: URL syntax check, version discovery, token request and
                // catalog parsing. It sets isAuthenticationPassed through setResult and merges the
                // new catalog into props.
                checkAuthentication(props);
                // A credential check stops after the token request succeeds or fails. It returns
                // the document with only availability attributes, never stores anything in the
                // cache and collects no tables.
                if ("true".equalsIgnoreCase(props.getProperty("credentialCheck"))) {/*No i18n*/
                    return getResponseInMap();
                }
                if (isAuthenticationPassed) {
                    // Stores the same opnStkCacheProps object, not a copy. Later changes to that
                    // object are therefore visible through the cache.
                    openStackEUMDataCollectorCache.put(props.getProperty("resourceid"), opnStkCacheProps);
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Updated cache with token."); /*No i18n*/
                }
            }
            if (isAuthenticationPassed) {
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Authentication Passed."); /*No i18n*/

                // Only the v3 path sets tokenValidityCheckURL to the identity "/services" list
                // that collectServiceData parses, so the Service table is built only for versions
                // such as "3" or "3.14". A "2.0" version has "/tenants" there instead.
                if (Float.valueOf(props.getProperty("authVersion")) >= 3) {
                    collectServiceData(props);
                }
                // Catalog service types become props keys through the merge in
                // checkAuthentication, so a "compute" key exists only when the catalog listed that
                // type. Its value feeds the instance, hypervisor and compute-service tables.
                if (props.getProperty("compute") != null) {
                    collectInstanceData(props);
                    collectHypervisorData(props);
                    collectComputeServicesData(props);
                } else {
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Seems, COMPUTE service is not running."); /*No i18n*/
                }
                if (props.getProperty("image") != null) {
                    collectImageData(props);
                } else {
                    EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Seems, IMAGE service is not running."); /*No i18n*/
                }
                if (props.getProperty("network") != null) {
                    collectNetworkAgentsData(props);
                } else {
                    EUMLog.log("Openstack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Seems, NETWORK service is not running."); /*No i18n*/
                }
                // Any of the four block-storage catalog types is enough. collectCinderServicesData
                // then picks one of them in its own order of preference.
                if (props.getProperty("volumev3") != null || props.getProperty("volumev2") != null || props.getProperty("volume") != null
                    || props.getProperty("block-storage") != null) {
                    collectCinderServicesData(props);
                } else {
                    EUMLog.log("Openstack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Seems, CINDER service (Block storage) is not running."); /*No i18n*/
                }

                // Collect methods record their HTTP failures in dcErrMsg instead of "error", so
                // the authentication result stays as it was. When several calls fail, the last one
                // overwrites the earlier values, and that message is shown here.
                if(props != null && props.getProperty("dcErrMsg") != null && !props.getProperty("dcErrMsg").isEmpty()) {//NO OI18N
                    rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
                    rootNode.setAttribute("custom_dc_error_message", props.getProperty("dcErrMsg"));//No I18N
                    EUMLog.log("OpenStack | DEBUG | DC Error message::"+props.getProperty("dcErrMsg"));//No I18N
                }

            }
            EUMLog.log("OpenStack | DEBUG | Finished data collection :: RESOURCEID::"+props.getProperty("resourceid"));//No I18N
        } catch (Exception e) {
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + config.get("resourceid") + "::startDatacollection()::Exception occured while collecting data::Message::" + e.getMessage());/*No i18n*/
            e.printStackTrace();
        }
        // Serialises whatever the document holds. Exceptions above are caught and logged only, so
        // a partial document is still returned.
        return getResponseInMap();
    }

    /**
     * Check Authentication
     *
     * @param props
     */
    public void checkAuthentication(Properties props) {
        try {
            // Only the syntax of baseAuthURL is checked here, before any request. A malformed
            // value fails at once with code 6203 and no network call.
            new URL(props.getProperty("baseAuthURL"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            props.setProperty("error", "openstack.errorcode.6203");/*No i18n*/
            props.setProperty("errorCode", String.valueOf(6203));/*No i18n*/
            setResult(props, false);
            return;
        }

        try {
            // Fills props with the token request (URL, body, method) and fills opnStkCacheProps
            // with the version and validity URL. A failure during version discovery has already
            // called setResult(false), so returning here keeps that error.
            setIdentityDetails(props);

            if (!isAuthenticationPassed) {
                return;
            }

            // Sends the token request prepared by setIdentityDetails. The same map gives the
            // collector's status XML and the raw JSON body.
            HashMap hm = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)hm.get("xmlResponse");/*No i18n*/
            String webContent = (String)hm.get("htmlresponse");/*No i18n*/

            // Must run before the v3 branch below, because checkResponse copies the
            // responseHeaders attribute into props, and that is where the subject token is read
            // from.
            if (!checkResponse(xmlResponse, props)) {
                setResult(props, false);
                return;
            }

            // A credential check needs only a successful token response, so the catalog is not
            // parsed and no token is stored.
            if ("true".equalsIgnoreCase(props.getProperty("credentialCheck"))) {/*No i18n*/
                setResult(props, true);
                return;
            }

            String authVersion = props.getProperty("authVersion");/*No i18n*/
            String tokenID = "" /*No i18n*/;
            String tenantID = "" /*No i18n*/;

            JSONObject jsonObject = new JSONObject(webContent);

            // The version-2 response nests the token ID, tenant ID and serviceCatalog under
            // "access". A missing object there throws JSONException, which the outer catch turns
            // into error 10005.
            if (authVersion != null && Float.valueOf(authVersion) < 3) {

                tokenID = getAsString("id", jsonObject.getJSONObject("access").getJSONObject("token")) /*No i18n*/;
                tenantID = getAsString("id", jsonObject.getJSONObject("access").getJSONObject("token").getJSONObject("tenant")) /*No i18n*/;
                JSONArray serviceCatalog = jsonObject.getJSONObject("access").getJSONArray("serviceCatalog") /*No i18n*/;

                // For each catalog service, every endpoint's publicURL is joined with "<br>". For
                // example, a "compute" service with two endpoints U1 and U2 is stored as
                // "U1<br>U2", which the collect methods split again.
                for (int i = 0; i < serviceCatalog.length(); i++) {
                    StringJoiner serviceURLs = new StringJoiner("<br>");/*No i18n*/
                    JSONObject service = serviceCatalog.getJSONObject(i);
                    String serviceType = getAsString("type", service); /*No i18n*/
                    JSONArray endpointsArray = service.getJSONArray("endpoints") /*No i18n*/;
                    for (int index = 0; index < endpointsArray.length(); index++) {
                        serviceURLs.add(getAsString("publicURL", endpointsArray.getJSONObject(index)));/*No i18n*/
                    }
                    opnStkCacheProps.setProperty(serviceType, serviceURLs.toString());
                }
            } else if (authVersion != null) {
                // optJSONObject returns null when the token has no project, and getAsString
                // returns "" for a null object, so an unscoped token gives an empty tenant ID
                // instead of an exception.
                tenantID = getAsString("id",jsonObject.getJSONObject("token").optJSONObject("project"));/*No i18n*/
                // The v3 token comes from a response header, not the body. Header lines are
                // separated by "<br/>", and a line such as "X-Subject-Token : abc" splits on " : "
                // to give "abc". Without such a line tokenID stays "". A null responseHeaders
                // fails in split and lands in the outer catch.
                String[] strings =  getStringTokens(props.getProperty("responseHeaders"), "<br/>");
                for (String s:strings) {
                    if(s.toLowerCase().startsWith("x-subject-token")) {/*No i18n*/
                        String[] strArr = getStringTokens(s, " : ");
                        tokenID = strArr[1];
                        break;
                    }
                }
                // An absent catalog yields an empty array, so no service keys are added and every
                // collect step later logs its service as not running.
                JSONArray serviceCatalog = jsonObject.getJSONObject("token").optJSONArray("catalog", new JSONArray()) /*No i18n*/;
                for (int i = 0; i < serviceCatalog.length(); i++) {
                    // Each catalog entry is parsed in its own try, so one malformed service is
                    // logged and skipped while the rest are still stored.
                    try {
                        StringJoiner serviceURLs = new StringJoiner("<br>");/*No i18n*/
                        JSONObject service = serviceCatalog.getJSONObject(i);
                        String serviceType = getAsString("type", service); /*No i18n*/
                        JSONArray endPoints = service.getJSONArray("endpoints");/*No i18n*/
                        // Groups the endpoints by region_id, mapping interface name to URL. A
                        // later endpoint with the same region and interface replaces the earlier
                        // URL.
                        HashMap<String,HashMap<String,String>> endpointsMap = new HashMap<>();
                        for (int j = 0; j < endPoints.length(); j++){
                            JSONObject endPoint = endPoints.getJSONObject(j);

                            if(endpointsMap.containsKey(getAsString("region_id",endPoint))){/*No i18n*/
                                HashMap<String,String> urlMap = endpointsMap.get(getAsString("region_id",endPoint));/*No i18n*/
                                urlMap.put(getAsString("interface",endPoint),getAsString("url",endPoint));/*No i18n*/
                            } else {
                                HashMap<String,String> urlMap = new HashMap<>();
                                urlMap.put(getAsString("interface",endPoint),getAsString("url",endPoint));/*No i18n*/
                                endpointsMap.put(getAsString("region_id",endPoint),urlMap);/*No i18n*/
                            }
                        }
                        // Picks one URL per region in the order admin, public, internal. A region
                        // with admin and public URLs contributes only its admin URL, and a region
                        // offering none of the three adds nothing.
                        for (HashMap<String,String> endpoint:endpointsMap.values()) {
                            Set<String> keys = endpoint.keySet();
                            if(keys.contains("admin")){/*No i18n*/
                                serviceURLs.add(endpoint.get("admin"));/*No i18n*/
                            }
                            else if(keys.contains("public")){/*No i18n*/
                                serviceURLs.add(endpoint.get("public"));/*No i18n*/
                            }
                            else if(keys.contains("internal")){/*No i18n*/
                                serviceURLs.add(endpoint.get("internal"));/*No i18n*/
                            }
                        }
                        opnStkCacheProps.setProperty(serviceType, serviceURLs.toString());
                    }
                    catch ( Exception e ){
                        e.printStackTrace();
                        EUMLog.log("OpenStack | DEBUG | Exception occurred while parsing endpoints::Message::"+e.getMessage()); /*No i18n*/
                    }
                }
            }

            // These two keys are written even when empty, so the cache entry and later GET headers
            // always contain a tokenID key.
            opnStkCacheProps.setProperty("tokenID", tokenID);/*No i18n*/
            opnStkCacheProps.setProperty("tenantID", tenantID);/*No i18n*/
        } catch (Exception e) {
            // Any parsing or response-shape failure marks the resource as unavailable with code
            // 10005. It also sets script_health, which no other step writes.
            e.printStackTrace();
            props.setProperty("error", "dc.errorcode.10005");/*No i18n*/
            props.setProperty("errorCode", String.valueOf(10005));/*No i18n*/
            setResult(props, false);
            rootNode.setAttribute("script_health", "1"); /*No i18n*/
            rootNode.setAttribute("script_health_message", "dc.errorcode.10005"); /*No i18n*/
            EUMLog.log("OpenStack | DEBUG | Exception occured in check auth::Message=" + e.getMessage());
            return;
        }
        // Makes the catalog entries and the tokenID visible to the collect methods, which read
        // service types and the X-Auth-Token value from props.
        props.putAll(opnStkCacheProps);
        setResult(props, true);
    }

    /**
     * Set Identity details
     *
     * @param props
     */
    private void setIdentityDetails(Properties props) {
        try {
            // Read before checkAuthVersion runs. It is used as the v2 tenantName and, when a
            // project-scoped v3 token is requested, as the project name.
            String projectName = props.getProperty("tenantName");/*No i18n*/

            // May replace authVersion and authURL in props with values read from the version list.
            // If it fails, setResult(false) has already run and the flag stops the steps below.
            checkAuthVersion(props);

            if (!isAuthenticationPassed) {
                return;
            }

            String authVersion = props.getProperty("authVersion"); /*No i18n*/
            String authURL = "";      /*No i18n*/

            // Cached so that a later run reads the version from the cache entry without repeating
            // discovery.
            opnStkCacheProps.setProperty("authVersion", authVersion);   /*No i18n*/
            // Any method code other than "G" makes setProperties attach requestBodyContent as the
            // request body, so the token request is sent with the JSON built below.
            props.setProperty("httpMethod", "J");         /*No i18n*/

            if (authVersion != null && Float.valueOf(authVersion) < 3) {
                // Version-2 login posts tenantName and passwordCredentials to "<authURL>/tokens".
                authURL = props.getProperty("authURL") + "/tokens";   /*No i18n*/
                JSONObject jsonBodyContent = new JSONObject();
                JSONObject auth = new JSONObject();
                JSONObject userPass = new JSONObject();
                userPass.put("username", props.getProperty("username"));   /*No i18n*/
                userPass.put("password", props.getProperty("password"));   /*No i18n*/
                auth.put("tenantName", projectName);   /*No i18n*/
                auth.put("passwordCredentials", userPass);   /*No i18n*/
                jsonBodyContent.put("auth", auth);   /*No i18n*/
                props.setProperty("requestBodyContent", jsonBodyContent.toString());/*No i18n*/

                // The stored URL is what checkAuthTokenValidity later calls with the cached token.
                // A success response there counts as a valid token.
                opnStkCacheProps.setProperty("tokenValidityCheckURL", props.getProperty("authURL") + "/tenants"); /*No i18n*/
            } else if (authVersion != null) {
                // Version-3 login posts to "<authURL>/auth/tokens" a password identity whose user
                // is resolved in the domain with id "default".
                authURL = props.getProperty("authURL") + "/auth/tokens"; /*No i18n*/
                JSONObject jsonBodyContent = new JSONObject();
                JSONObject auth = new JSONObject();
                JSONObject identity = new JSONObject();
                JSONArray methods = new JSONArray();
                JSONObject password = new JSONObject();
                JSONObject user = new JSONObject();
                JSONObject domain = new JSONObject();
                domain.put("id","default");/*No i18n*/
                user.put("name", props.getProperty("username"));/*No i18n*/
                user.put("domain", domain);/*No i18n*/
                user.put("password", props.getProperty("password"));/*No i18n*/

                password.put("user", user);/*No i18n*/
                methods.put("password");/*No i18n*/
                identity.put("methods", methods);/*No i18n*/
                identity.put("password", password);/*No i18n*/

                auth.put("identity", identity);/*No i18n*/
                // Without this flag the request carries no scope. The project is named by
                // tenantName and placed in the same "default" domain as the user.
                if("true".equalsIgnoreCase(props.getProperty("isProjectScopedToken"))){/*No i18n*/
                    JSONObject scope = new JSONObject();
                    JSONObject project = new JSONObject();
                    project.put("name",projectName);/*No i18n*/
                    project.put("domain",domain);/*No i18n*/
                    scope.put("project",project);/*No i18n*/
                    auth.put("scope",scope);/*No i18n*/
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::setIdentityDetails()::Authorization Scope is set to Project/Tenant name. ProjectName=" +projectName+"::Scope Json="+scope); /*No i18n*/
                }

                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::setIdentityDetails()::ProjectName=" +projectName+"::domain Json="+domain); /*No i18n*/

                jsonBodyContent.put("auth", auth);/*No i18n*/
                props.setProperty("requestBodyContent", jsonBodyContent.toString());/*No i18n*/
                // Set only on the v3 path, and setProperties forwards it. The token is taken from
                // the response headers, not the JSON body.
                props.setProperty("sendHeaders", "true");/*No i18n*/
                opnStkCacheProps.setProperty("tokenValidityCheckURL", props.getProperty("authURL") + "/services"); /*No i18n*/
            }

            // Clears any token value left in props, for example from a cached entry, so the login
            // request does not carry an old token.
            props.setProperty("headerValues", "");      /*No i18n*/
            props.setProperty("URL", authURL);          /*No i18n*/
            opnStkCacheProps.setProperty("authURL", authURL); /*No i18n*/
        } catch (JSONException e) {
            e.printStackTrace();
            props.setProperty("error", e.getMessage());
            setResult(props, false);
            return;
        }
        // Pushes the version, validity URL and auth URL into props so the caller's request and
        // logs use them.
        props.putAll(opnStkCacheProps);
    }

    /**
     * Check Authentication version
     *
     * @param props
     */
    private void checkAuthVersion(Properties props) {

        try {
            // Sends a GET to the unversioned base URL, which is expected to return a JSON
            // "versions" list. On a first login tokenID is absent, so the X-Auth-Token header
            // value is empty.
            setCommonPropertiesSetForGetMethod(props, props.getProperty("baseAuthURL")); /*No i18n*/
            HashMap hm = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)hm.get("xmlResponse");/*No i18n*/
            String webContent = (String)hm.get("htmlresponse");/*No i18n*/

            // A non-empty body without a "versions" key means the URL is not an identity version
            // endpoint, and code 6206 is reported. An empty body passes this test and is judged by
            // the status code instead.
            if (!webContent.isEmpty() && !webContent.contains("\"versions\"")) { /*No i18n*/
                props.setProperty("error", "openstack.errorcode.6206");/*No i18n*/
                props.setProperty("errorCode", String.valueOf(6206));/*No i18n*/
                setResult(props, false);
                rootNode.setAttribute("script_availability", "1");  /*No i18n*/
                return;
            }

            if (!checkResponse(xmlResponse, props)) {
                EUMLog.log("OpenStack | DEBUG | Check response failed for Auth version."); /*No i18n*/
                setResult(props, false);
                rootNode.setAttribute("script_availability", "1");  /*No i18n*/
                return;
            }

            // If the status passed but the body is empty, this constructor throws JSONException,
            // which the outer catch reports as a failure.
            JSONObject jsonObject = new JSONObject(webContent);
            try {
                JSONArray versionsList = jsonObject.getJSONObject("versions").getJSONArray("values");/*No i18n*/

                // Takes the first entry whose status is "stable" and ignores the rest. If none is
                // stable, authVersion and authURL keep whatever the config supplied.
                for (int i = 0; i < versionsList.length(); i++) {
                    JSONObject versionDetails = versionsList.getJSONObject(i);
                    String versionStatus = getAsString("status", versionDetails);/*No i18n*/

                    if (!"stable".equalsIgnoreCase(versionStatus)) { /*No i18n*/
                        continue;
                    }

                    String versionNumber = getAsString("id", versionDetails);/*No i18n*/
                    // Drops the leading character of the version id. For example, "v3.14" is
                    // stored as "3.14", which Float.valueOf reads as 3.14 and sends down the v3
                    // path.
                    props.setProperty("authVersion", versionNumber.substring(1));/*No i18n*/
                    JSONArray links = versionDetails.getJSONArray("links");/*No i18n*/
                    for (int j = 0; j < links.length(); j++) {
                        JSONObject link = links.getJSONObject(j);
                        // The "self" link gives the versioned base URL. Every later "/tokens",
                        // "/auth/tokens", "/tenants" and "/services" path is appended to it.
                        if ("self".equalsIgnoreCase(getAsString("rel", link))) { /*No i18n*/
                            props.setProperty("authURL", getAsString("href", link));/*No i18n*/
                        }
                    }
                    break;
                }
                EUMLog.log("OpenStack | DEBUG | Finished response check::Version="+props.getProperty("authVersion")+"::Auth URL::"+props.getProperty("authURL")); /*No i18n*/
            } catch (JSONException e) {
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::checkAuthVersion()::Exception occured while getting versions list from web response.");/*No i18n*/
                e.printStackTrace();
                props.setProperty("error", String.valueOf(e.getMessage()));
                setResult(props, false);
                return;
            }
        } catch (JSONException e) {
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::checkAuthVersion()::Exception occured while getting response for versions.");/*No i18n*/
            e.printStackTrace();
            props.setProperty("error", String.valueOf(e.getMessage()));
            setResult(props, false);
            return;
        }
        // Not reached after the versions list failed to parse; that fails the discovery.
        setResult(props, true);
    }

    /**
     * Check auth token validity
     *
     * @param props
     */
    private void checkAuthTokenValidity(Properties props) {

        // Reuses the cached tokenID as the X-Auth-Token header against the version's validity URL,
        // "/tenants" for v2 or "/services" for v3.
        setCommonPropertiesSetForGetMethod(props, props.getProperty("tokenValidityCheckURL"));/*No i18n*/

        HashMap hm = getURLResponse(props); /*No i18n*/

        String xmlResponse = (String)hm.get("xmlResponse");/*No i18n*/

        if (!checkResponse(xmlResponse, props)) {
            EUMLog.log("OpenStack | DEBUG | Token validation failed. XML Response::"+xmlResponse);/*No i18n*/
            // Clears only the flag, without setResult(false), so no error attributes are written
            // for an expired token and the fresh login that follows decides availability.
            isAuthenticationPassed = false;
            return;
        }
        // Marks the resource available using the response time just parsed from the validity call.
        setResult(props, true);
    }

    /**
     * To collect instance data
     *
     * @param props
     */
    private void collectInstanceData(Properties props) {

        // Every table starts with a header Row built from the column names, and data rows follow
        // in the same column order.
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "Instance");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] instanceTableHeaders = {"ID", "Display Name", "Name", "Status", "Image"}; /*No i18n*/
        Util.addRowElement(doc, row, instanceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        String instanceURLs = props.getProperty("compute"); /*No i18n*/

        // The "compute" value may hold several "<br>"-joined URLs, and each is queried in turn for
        // all tenants' servers.
        for (String instanceURL : instanceURLs.split("<br>")) { /*No i18n*/
            setCommonPropertiesSetForGetMethod(props, instanceURL + "/servers/detail?all_tenants=1"); /*No i18n*/

            HashMap instanceResponse = getURLResponse(props); /*No i18n*/

            String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
            String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

            // A failed call ends the whole method, so the remaining compute URLs are skipped. The
            // error stays in dcErrMsg.
            if(!checkDCResponseAndSetError(xmlResponse, props)) {
                EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectInstanceData()::Error in response::"+webContent);/*No i18n*/
                return;
            }

            try {
                JSONObject responseJSON = new JSONObject(webContent);
                JSONArray instances = responseJSON.getJSONArray("servers");/*No i18n*/

                for (int i = 0; i < instances.length(); i++) {

                    try {
                        JSONObject instance = instances.getJSONObject(i);
                        String instanceID = getAsString("id", instance);/*No i18n*/
                        String instanceName = getAsString("name", instance); /*No i18n*/
                        String instanceStatus = getAsString("status", instance); /*No i18n*/
                        String instanceImageName = "-" /*No i18n*/;
                        // The image name needs a second request per instance. Any failure there
                        // leaves the name as "-" and still adds the instance row.
                        try {
                            if(!instance.isNull("image")){/*No i18n*/
                                Object jsonCheck = instance.get("image");/*No i18n*/
                                // Only an object value carries an image id. Any other non-null
                                // value leaves the name as "-" without a request.
                                if(jsonCheck instanceof JSONObject) {
                                    JSONObject instanceImage = instance.getJSONObject("image");/*No i18n*/
                                    String imageID = getAsString("id", instanceImage);/*No i18n*/
                                    // Only the URL is replaced. The GET method and token header
                                    // from the servers call above still apply, and the next loop
                                    // iteration resets them all.
                                    props.setProperty("URL", instanceURL + "/images/" + imageID);/*No i18n*/
                                    HashMap imageResponse = getURLResponse(props);/*No i18n*/
                                    String imageWebContent = (String)imageResponse.get("htmlresponse");/*No i18n*/

                                    JSONObject image = new JSONObject(imageWebContent);
                                    instanceImageName = getAsString("name", image.getJSONObject("image"));/*No i18n*/
                                }
                            }
                        } catch ( Exception e ){
                            EUMLog.log("OpenStack" /* NO I18N */ + " | " /* NO I18N */ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while fetching the image info of the instances. InstanceName="+instanceName+"::instanceImageName="+instanceImageName);/*No i18n*/
                            e.printStackTrace();
                        }
                        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Instance ID : " + instanceID + "||Name : " + instanceName + "||Status : " + instanceStatus + "||Image : " + instanceImageName);/*No i18n*/
                        Element instanceRow = doc.createElement("Row");/*No i18n*/
                        // The instance ID fills both the ID and Display Name columns, and the
                        // server name goes under Name.
                        Util.addRowElement(doc, instanceRow, new String[] {instanceID, instanceID, instanceName, instanceStatus, instanceImageName});
                        tabularNodeWeb.appendChild(instanceRow);
                    } catch (Exception e) {
                        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while Parsing instance.");/*No i18n*/
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while getting list of instances from web response.");/*No i18n*/
                e.printStackTrace();
            }

        }
    }

    /**
     * To collect Image data
     *
     * @param props
     */
    private void collectImageData(Properties props) {

        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "Image");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] imageTableHeaders = {"ID", "Name", "Status", "Visibility", "DiskFormat", "Size"}; /*No i18n*/
        Util.addRowElement(doc, row, imageTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        String imageURLs = props.getProperty("image"); /*No i18n*/
        for (String imageURL : imageURLs.split("<br>")) { /*No i18n*/
            // Lists images from the image service's "/v2/images" path on each "<br>"-separated
            // endpoint.
            setCommonPropertiesSetForGetMethod(props, imageURL + "/v2/images"); /*No i18n*/

            HashMap instanceResponse = getURLResponse(props); /*No i18n*/

            String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
            String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

            if(!checkDCResponseAndSetError(xmlResponse, props)) {
                EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectImageData()::Error in response::"+webContent);/*No i18n*/
                return;
            }

            try {
                JSONObject responseJSON = new JSONObject(webContent);
                JSONArray images = responseJSON.getJSONArray("images");/*No i18n*/

                for (int i = 0; i < images.length(); i++) {

                    try {
                        JSONObject image = images.getJSONObject(i);
                        String imageID = getAsString("id", image);/*No i18n*/
                        String imageName = getAsString("name", image);/*No i18n*/
                        String imageStatus = getAsString("status", image);/*No i18n*/
                        String imageVisibility = getAsString("visibility", image);/*No i18n*/
                        String imageDiskFormat = getAsString("disk_format", image);/*No i18n*/
                        // getLong throws when size is missing or null, so such an image is logged
                        // and left out of the table instead of showing an empty size.
                        long imageSize = image.getLong("size"); /*No i18n*/
                        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + "Image ID : " + imageID + "||Name : " + imageName + "||Status : " + imageStatus + "||Visibility : " + imageVisibility + "||DiskFormat : " + imageDiskFormat + "||Size : " + imageSize + "MB");/*No i18n*/
                        Element imageRow = doc.createElement("Row");/*No i18n*/
                        Util.addRowElement(doc, imageRow, new String[] {imageID, imageName, imageStatus, imageVisibility, imageDiskFormat, "" + imageSize});/*No i18n*/
                        tabularNodeWeb.appendChild(imageRow);
                    } catch (Exception e) {
                        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while parsing image info.");/*No i18n*/
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while getting list of images from web response.");/*No i18n*/
                e.printStackTrace();
            }
        }
    }

    /**
     * Collect Service Data
     * @param props
     */
    private void collectServiceData(Properties props) {
        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Service"); /*No i18n*/
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "Service");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] serviceTableHeaders = {"ID", "Display Name", "Name", "Type", "EndPoint", "ResponseCode"};/*No i18n*/
        Util.addRowElement(doc, row, serviceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        // On v3 this URL is the identity service list, so the same token that passed validation is
        // used to read every registered service.
        setCommonPropertiesSetForGetMethod(props, props.getProperty("tokenValidityCheckURL"));/*No i18n*/
        HashMap hm = getURLResponse(props); /*No i18n*/
        String xmlResponse = (String)hm.get("xmlResponse");/*No i18n*/
        String webContent = (String)hm.get("htmlresponse");/*No i18n*/

        if(!checkDCResponseAndSetError(xmlResponse, props)) {
            EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectServiceData()::Error in response::"+webContent);/*No i18n*/
            return;
        }

        try {
            JSONObject responseJSON = new JSONObject(webContent);
            JSONArray services = responseJSON.getJSONArray("services");/*No i18n*/

            for(int i = 0; i < services.length(); i++) {

                try {
                    JSONObject service = services.getJSONObject(i);
                    String serviceID = getAsString("id", service);/*No i18n*/
                    String serviceType = getAsString("type", service);/*No i18n*/
                    String serviceName = getAsString("name", service);/*No i18n*/

                    // A catalog type present in props means the service has an endpoint. Services
                    // whose type is not among the catalog keys get no row.
                    String serviceEndPoint = props.getProperty(serviceType);
                    if(StringUtils.isNotBlank(serviceEndPoint)) {
                        // Only the first URL is probed. For example, "U1<br>U2" is reduced to
                        // "U1".
                        serviceEndPoint =  serviceEndPoint.contains("<br>") ? serviceEndPoint.split("<br>")[0] : serviceEndPoint;
                        int responseCode = getServiceEndpointResponseCode(props, serviceEndPoint);
                        // -1, meaning the probe or its parsing failed, and 0, the code
                        // checkResponse reports as 6202, both give an empty ResponseCode cell
                        // instead of a number.
                        String endpointResponseCode = (responseCode != -1 && responseCode != 0) ? String.valueOf(responseCode) : "";

                        EUMLog.log("OpenStack" /*No i18n*/ + " || collectServiceData || " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Service ID : " + serviceID + "||Name : " + serviceName+ "||Type : "+ serviceType + "||EndPoint : " + serviceEndPoint + "||endpointResponseCode : " + endpointResponseCode);/*No i18n*/
                        Element instanceRow = doc.createElement("Row");/*No i18n*/
                        Util.addRowElement(doc, instanceRow, new String[] {serviceID, serviceID, serviceName, serviceType, serviceEndPoint, endpointResponseCode});
                        tabularNodeWeb.appendChild(instanceRow);
                    }
                } catch(Exception e) {
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while Parsing service data.");/*No i18n*/
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectInstanceData()::Exception while getting list of services from web response.");/*No i18n*/
            e.printStackTrace();
        }
    }

    /**
     * Returns the HTTP status the URL collector reports for a GET on the endpoint, or -1 when the
     * request or XML parsing fails. It does not change the flag or error keys.
     */
    private int getServiceEndpointResponseCode(Properties props, String serviceEndPoint) {
        int responseCode = -1;
        try {

            setCommonPropertiesSetForGetMethod(props, serviceEndPoint); /*No i18n*/
            HashMap hm = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)hm.get("xmlResponse");/*No i18n*/

            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlResponse));
            Document responseDoc = builder.parse(is);

            // Reads the responseCode attribute from the collector's XML root. Integer.parseInt
            // throws on a missing or empty attribute, which the catch turns into -1.
            responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));/*No i18n*/
        }
        catch (Exception e)
        {
            e.printStackTrace();
            EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " + "Service Endpoint: " + serviceEndPoint + " | " + "endpointResponseCode : " + responseCode + " | exception:" + e.getMessage());/*No i18n*/
        }
        return responseCode;
    }

    /**
     * To check response
     *
     * @param xmlResponse
     * @param props
     * @return
     */
    private boolean checkResponse(String xmlResponse, Properties props) {

        // Interprets the collector's XML for authentication steps. It returns true only for a code
        // from 1 to 399 and otherwise sets the "error" and "errorCode" pair that setResult(false)
        // publishes.
        boolean result = false;
        int responseCode=0;
        try {
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlResponse));
            Document responseDoc = builder.parse(is);
            props.setProperty("responseTime", responseDoc.getDocumentElement().getAttribute("responseTime") != null ? responseDoc.getDocumentElement().getAttribute("responseTime") : "-1"); /*No i18n*/
            // Copied only when present. An empty attribute leaves the value from an earlier
            // response in props.
            if(!"".equalsIgnoreCase(responseDoc.getDocumentElement().getAttribute("responseHeaders"))){//No I18N
                props.setProperty("responseHeaders",responseDoc.getDocumentElement().getAttribute("responseHeaders"));//No I18N
            }

            responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));
            // Status mapping: 0 gives 6202, 1 to 399 succeeds, 400 or 500 and above give 6205, 401
            // gives 6201, 403 gives 6204, 404 gives 6203, and any other 4xx such as 418 gives
            // 6205.
            if (responseCode == 0) {
                props.setProperty("error", "openstack.errorcode.6202");/*No i18n*/
                props.setProperty("errorCode", String.valueOf(6202));/*No i18n*/
            } else if (responseCode > 0 && responseCode < 400) {
                result = true;
            } else if (responseCode == 400 || responseCode >= 500) {
                props.setProperty("error", "openstack.errorcode.6205");/*No i18n*/
                props.setProperty("errorCode", String.valueOf(6205));/*No i18n*/
            } else {
                if (responseCode == 401) {
                    props.setProperty("error", "openstack.errorcode.6201");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6201));/*No i18n*/
                } else if (responseCode == 403) {
                    props.setProperty("error", "openstack.errorcode.6204");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6204));/*No i18n*/
                } else if (responseCode == 404) {
                    props.setProperty("error", "openstack.errorcode.6203");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6203));/*No i18n*/
                } else {
                    props.setProperty("error", "openstack.errorcode.6205");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6205));/*No i18n*/
                }
            }
        } catch (Exception e) {
            // Unparsable XML or a non-numeric code is reported as 10005, and the method still
            // returns false.
            e.printStackTrace();
            props.setProperty("error", "dc.errorcode.10005");/*No i18n*/
            props.setProperty("errorCode", String.valueOf(10005));/*No i18n*/
        }
        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + "DEBUG | " /*No i18n*/ + "Response Code: " + responseCode + " | Error Code: " + props.getProperty("errorCode") + " | Error: " + props.getProperty("error")); /*No i18n*/
        return result;
    }

    /**
     * Get URL Response
     *
     * @param props
     * @return
     */
    private HashMap getURLResponse(Properties props) {
        // Each call builds a new URLDataCollector from a Hashtable rebuilt from props, so the
        // request uses the values of the URL, method and header keys at the moment of the call.
        URLDataCollector urlDC = new URLDataCollector();
        return urlDC.startDatacollection(setProperties(props));
    }

    /**
     * Set Common Properties for GET Method
     *
     * @param props
     * @param url
     */
    private void setCommonPropertiesSetForGetMethod(Properties props, String url) {
        // Prepares a token-authenticated GET. tokenID is empty before a first login and set once
        // checkAuthentication merges the new token into props.
        props.setProperty("URL", url);
        props.setProperty("httpMethod", "G");/*No i18n*/
        props.setProperty("headerNames", "X-Auth-Token"); /*No i18n*/
        props.setProperty("headerValues", props.getProperty("tokenID") != null ? props.getProperty("tokenID") : ""); /*No i18n*/
    }

    /**
     * Sets properties
     *
     * @return
     */
    public Hashtable<String, String> setProperties(Properties props) {
        // Translates props into the key names the URL collector takes, with the target URL under
        // "a" and the method code under "m". Header names and values default to empty strings,
        // since Hashtable rejects null values.
        Hashtable<String, String> config = new Hashtable();
        config.put("mt", "URL"); /*No i18n*/
        config.put("a", props.getProperty("URL")); /*No i18n*/
        config.put("m", props.getProperty("httpMethod")); /*No i18n*/
        config.put("hn", props.getProperty("headerNames") != null ? props.getProperty("headerNames") : ""); /*No i18n*/
        config.put("hv", props.getProperty("headerValues") != null ? props.getProperty("headerValues") : ""); /*No i18n*/

        boolean isProxyRequired = "true".equalsIgnoreCase(props.getProperty("isProxyRequired"));/*No i18n*/
        // Proxy settings are passed only when ObjectHolder.isProbe() is false and the flag is set.
        // Otherwise the proxy is turned off explicitly.
        if (!ObjectHolder.isProbe() && isProxyRequired) {
                config.put("isProxyRequired", "true");/*No i18n*/
                config.put("proxyHost", props.getProperty("proxyHost"));/*No i18n*/
                config.put("proxyPort", props.getProperty("proxyPort"));/*No i18n*/
                config.put("proxyUsername", props.getProperty("proxyUsername"));/*No i18n*/
                config.put("proxyPassword", props.getProperty("proxyPassword"));/*No i18n*/
        } else {
            config.put("isProxyRequired", "false");/*No i18n*/
        }

        // Non-GET calls, here the token POST, carry the prepared JSON body. GET calls omit it even
        // though requestBodyContent stays in props.
        if (!"G".equalsIgnoreCase(props.getProperty("httpMethod"))) {
            config.put("PD", props.getProperty("requestBodyContent")); /*No i18n*/
        }
        if("true".equalsIgnoreCase(props.getProperty("sendHeaders"))){/*No i18n*/
            config.put("sendHeaders","true");/*No i18n*/
        }
        // Requests the response body, which callers read from the returned map's "htmlresponse"
        // entry.
        config.put("webContent", "yes");/*No i18n*/
        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "URL : " + props.getProperty("URL") + "||HTTPMethod : "+ props.getProperty("httpMethod")); /*No i18n*/
        return config;
    }

    /**
     * Set Result
     *
     * @param props
     * @param isPassed
     */
    private void setResult(Properties props, boolean isPassed) {

        // The single place that sets the flag to true. Callers test isAuthenticationPassed right
        // after the steps that call this method.
        if (isPassed) {
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Availability Passed!"); /*No i18n*/
            props.setProperty("authentication", "passed");/*No i18n*/

            isAuthenticationPassed = true;
            rootNode.setAttribute("availability", String.valueOf(1));/*No i18n*/
            rootNode.setAttribute("script_availability", "0");/*No i18n*/
            rootNode.setAttribute("script_responsetime", props.getProperty("responseTime")); /*No i18n*/
        } else {
            // The message is the key stored in "error", for example "openstack.errorcode.6201". It
            // fills script_message, reason and custom_dc_error_message alike.
            String errorMsg = props.getProperty("error");/*No i18n*/
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Availability failed! | Error : "+errorMsg); /*No i18n*/
            props.setProperty("authentication", "failed");/*No i18n*/
            isAuthenticationPassed = false;
            rootNode.setAttribute("availability", String.valueOf(0));/*No i18n*/
            rootNode.setAttribute("script_availability", "1");/*No i18n*/
            rootNode.setAttribute("script_responsetime", props.getProperty("responseTime") != null ? props.getProperty("responseTime") : "-1"); /*No i18n*/

            // Falls back to "0" when a failure set only "error", such as JSON errors in
            // checkAuthVersion and setIdentityDetails.
            String errorCode = props.getProperty("errorCode") != null ? props.getProperty("errorCode") : "0";/*No i18n*/
            rootNode.setAttribute("error_code", errorCode);/*No i18n*/
            rootNode.setAttribute("script_message", errorMsg);/*No i18n*/
            rootNode.setAttribute("reason", errorMsg);/*No i18n*/ 
            rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
            rootNode.setAttribute("custom_dc_error_message", errorMsg);//No I18N
        }
    }

    /**
     * Returns error message from response
     *
     * @param webContent
     * @return Error Message
     */
    public String getErrMsg(String webContent) {

        try {
            JSONObject responseJSON = new JSONObject(webContent);
            Iterator<?> keys = responseJSON.keys();

            while (keys.hasNext()) {
                String key = (String)keys.next();
                JSONObject resJSON = responseJSON.getJSONObject(key);
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/+ "Error Message : " + resJSON.getString("message"));/*No i18n*/
                return resJSON.getString("message");/*No i18n*/
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private static String[] getStringTokens(String s,String token) {
        // String.split reads the separator as a regular expression. The separators used here
        // ("<br/>" and " : ") contain no special characters, so they match literally.
        return s.split(token);
    }

    private static String getAsString(String key, JSONObject json) {
        // Never returns null. Missing keys, JSON nulls and a null object give "", and Boolean and
        // Number values become text, for example true becomes "true" and 5 becomes "5".
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Boolean) {
                return String.valueOf(((Boolean) value).booleanValue());
            } else if (value instanceof Number) {
                return String.valueOf(value);
            }
            return String.valueOf(value);
        } catch (Exception e) {
            EUMLog.log("OpenStack | DEBUG | getAsString" /*No i18n*/+ " :: Exception for key=" + key + " :: " + e.getMessage()); /*No i18n*/
            return "";    /*No i18n*/
        }
    }

    /**
     * Forces the next run for this resource to log in again instead of revalidating the stored
     * token.
     */
    public static void clearTokenFromCache(String resourceID) {
        if (openStackEUMDataCollectorCache.containsKey(resourceID)) {

            openStackEUMDataCollectorCache.remove(resourceID);
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + resourceID + " | " /*No i18n*/ + "Monitor edit & update :: Removed Cache."); /*No i18n*/
        }
    }

    /**
     * Serialises the whole document with indentation. If transformation fails, it returns whatever
     * had been written to the buffer by then.
     */
    private String getResponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); /*No i18n*/
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            EUMLog.log("OpenStack::::getResponseInXml()::Exception while Parsing XML response.");/*No i18n*/
            e.printStackTrace();
            return sw.toString();
        }
    }

    /**
     * The result map has a single "xmlResponse" entry, on every return path of
     * startDatacollection.
     */
    private HashMap<String, String> getResponseInMap() {
        HashMap<String, String> collectedData = new HashMap<>();
        collectedData.put("xmlResponse", getResponseInXml());
        return collectedData;
    }

    /**
     * The root is appended first, so later attribute and table writes land inside the serialised
     * document.
     */
    private void createDocument() {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");/*No i18n*/
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void collectHypervisorData(Properties props) {

        // Queries "/os-hypervisors" on every compute URL with the same token header.
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "Hypervisors");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] instanceTableHeaders = {"HypervisorID", "HypervisorHostname", "HypervisorState", "HypervisorStatus"}; /*No i18n*/
        Util.addRowElement(doc, row, instanceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        String instanceURLs = props.getProperty("compute"); /*No i18n*/

        for (String instanceURL : instanceURLs.split("<br>")) { /*No i18n*/
            setCommonPropertiesSetForGetMethod(props, instanceURL + "/os-hypervisors");/*No i18n*/
            HashMap instanceResponse = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
            String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

            if(!checkDCResponseAndSetError(xmlResponse, props)) {
                EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectHypervisorData()::Error in response::"+webContent);/*No i18n*/
                return;
            }

            try {
                JSONObject responseJSON = new JSONObject(webContent);
                JSONArray hypervisorList = responseJSON.getJSONArray("hypervisors");/*No i18n*/
                for (int i=0;i<hypervisorList.length();i++){
                    try {
                        JSONObject hypervisor = hypervisorList.getJSONObject(i);
                        String hypervisorID = getAsString("id",hypervisor);/*No i18n*/
                        String hypervisorHostName = getAsString("hypervisor_hostname",hypervisor);/*No i18n*/
                        String hypervisorState = getAsString("state", hypervisor);
                        String hypervisorStatus = getAsString("status", hypervisor);/*No i18n*/
                        // Joins id and hostname into a row key. For example, id 7 on host node1
                        // gives "7_node1".
                        String primaryColumn = hypervisorID+"_"+hypervisorHostName;/*No i18n*/
                        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Hypervisor ID : " + hypervisorID + "||Host : " + hypervisorHostName + "||Status : " + hypervisorStatus + "||State : " + hypervisorState );/*No i18n*/
                        Element instanceRow = doc.createElement("Row");/*No i18n*/
                        Util.addRowElement(doc, instanceRow, new String[] { primaryColumn, hypervisorHostName, hypervisorState, hypervisorStatus});
                        tabularNodeWeb.appendChild(instanceRow);
                    } catch (Exception e){
                        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectHypervisorData()::Exception occured while parsing Hypervisor Info.");/*No i18n*/
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e){
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectHypervisorData()::Exception occured while geting list of Hypervisors from web response.");/*No i18n*/
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists compute services from "/os-services" on each compute URL. Any failed call stops the
     * loop and leaves its error in dcErrMsg.
     */
    private void collectComputeServicesData(Properties props) {
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "ComputeServices");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] instanceTableHeaders = {"ComputeServiceID", "ComputeServiceBinary", "ComputeServiceHost", "ComputeServiceStatus", "ComputeServiceState", "ComputeServiceZone"}; /*No i18n*/
        Util.addRowElement(doc, row, instanceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        String instanceURLs = props.getProperty("compute"); /*No i18n*/
        for (String instanceURL : instanceURLs.split("<br>")) { /*No i18n*/
            setCommonPropertiesSetForGetMethod(props, instanceURL + "/os-services");/*No i18n*/
            HashMap instanceResponse = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
            String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

            if(!checkDCResponseAndSetError(xmlResponse, props)) {
                EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectComputeServicesData()::Error in response::"+webContent);/*No i18n*/
                return;
            }

            try {
                JSONObject responseJSON = new JSONObject(webContent);
                JSONArray servicesList = responseJSON.getJSONArray("services");/*No i18n*/
                for (int i=0;i<servicesList.length();i++){
                    try {
                        JSONObject service = servicesList.getJSONObject(i);
                        String serviceID = getAsString("id",service);/*No i18n*/
                        String serviceBinary = getAsString("binary",service);/*No i18n*/
                        String serviceHostName = getAsString("host",service);/*No i18n*/
                        String serviceStatus = getAsString("status",service);/*No i18n*/
                        String serviceState = getAsString("state", service);
                        String serviceZone = getAsString("zone", service);
                        // Row key from id, binary and host. For example, 3, "nova-compute" and
                        // node1 give "3_nova-compute_node1".
                        String primaryColumn = serviceID+"_"+serviceBinary+"_"+serviceHostName;/*No i18n*/
                        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Service ID : " + serviceID + "||Host : " + serviceHostName + "||Binary : "+ serviceBinary + "||Status : " + serviceStatus + "||State : " + serviceState );/*No i18n*/
                        Element instanceRow = doc.createElement("Row");/*No i18n*/
                        Util.addRowElement(doc, instanceRow, new String[] { primaryColumn, serviceBinary, serviceHostName, serviceStatus, serviceState, serviceZone });
                        tabularNodeWeb.appendChild(instanceRow);
                    } catch (Exception e){
                        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectHypervisorServicesData()::Exception occured while parsing Hypervisor Services Info.");/*No i18n*/
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e){
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.getProperty("resourceid") + "::collectHypervisorServicesData()::Exception occured while getting list of Hypervisor Services.");/*No i18n*/
                e.printStackTrace();
            }
        }
    }

    public void collectNetworkAgentsData(Properties props) {
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "NetworkAgents");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] instanceTableHeaders = {"NetworkAgentID", "NetworkAgentType", "NetworkAgentHost", "NetworkAgentAlive", "NetworkAgentAdminState"}; /*No i18n*/
        Util.addRowElement(doc, row, instanceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);

        String networkURLs = props.getProperty("network"); /*No i18n*/
        for (String networkURL : networkURLs.split("<br>")) { /*No i18n*/
            // Network agents come from "/v2.0/agents" appended to each "<br>"-separated network
            // endpoint.
            setCommonPropertiesSetForGetMethod(props, networkURL + "/v2.0/agents");/*No i18n*/
            HashMap instanceResponse = getURLResponse(props); /*No i18n*/
            String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
            String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

            if(!checkDCResponseAndSetError(xmlResponse, props)) {
                EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectNetworkAgentsData()::Error in response::"+webContent);/*No i18n*/
                return;
            }

            try {
                JSONObject responseJSON = new JSONObject(webContent);
                JSONArray agentsList = responseJSON.getJSONArray("agents");/*No i18n*/
                for (int i=0;i<agentsList.length();i++){
                    try {
                        JSONObject agent = agentsList.getJSONObject(i);
                        String agentID = getAsString("id",agent);/*No i18n*/
                        String agentType = getAsString("agent_type",agent);/*No i18n*/
                        String agentHost = getAsString("host",agent);/*No i18n*/
                        // alive and admin_state_up are usually JSON booleans, which getAsString
                        // turns into "true" or "false".
                        String agentAlive = getAsString("alive", agent);
                        String agentAdminState = getAsString("admin_state_up", agent);
                        EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Agent ID : " + agentID + "||Host : " + agentHost + "||Agent Type : " + agentType + "||Alive : " + agentAlive + "||Admin state : " + agentAdminState);/*No i18n*/
                        Element instanceRow = doc.createElement("Row");/*No i18n*/
                        Util.addRowElement(doc, instanceRow, new String[] { agentID, agentType, agentHost, agentAlive, agentAdminState});
                        tabularNodeWeb.appendChild(instanceRow);
                    } catch (Exception e){
                        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectNetworkAgentsData()::Exception occured while parsing Neutron Agents Info.");/*No i18n*/
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e){
                EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectNetworkAgentsData()::Exception occured while getting list of Neutron Agents.");/*No i18n*/
                e.printStackTrace();
            }
        }
    }

    public void collectCinderServicesData(Properties props) {
        Element tabularNodeWeb = doc.createElement("TABULAR"); /*No i18n*/
        tabularNodeWeb.setAttribute("tableName", "CinderServices");/*No i18n*/
        Element row = doc.createElement("Row");/*No i18n*/
        String[] instanceTableHeaders = {"CinderServiceID", "CinderServiceBinary", "CinderServiceHost", "CinderServiceZone", "CinderServiceState", "CinderServiceStatus"}; /*No i18n*/
        Util.addRowElement(doc, row, instanceTableHeaders);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        String blockStorageURLs = "";
        // Preference order is volumev3, block-storage, volumev2, then volume. Only the first
        // non-empty one is queried, even when several catalog types exist.
        if (props.getProperty("volumev3") != null && !props.getProperty("volumev3").isEmpty()) {
            blockStorageURLs = props.getProperty("volumev3");
        } else if (props.getProperty("block-storage") != null && !props.getProperty("block-storage").isEmpty()) {
            blockStorageURLs = props.getProperty("block-storage");
        } else if (props.getProperty("volumev2") != null && !props.getProperty("volumev2").isEmpty()) {
            blockStorageURLs = props.getProperty("volumev2");
        } else if (props.getProperty("volume") != null && !props.getProperty("volume").isEmpty()) {
            blockStorageURLs = props.getProperty("volume");
        }

        if (!blockStorageURLs.isEmpty()) {
            for (String blockStorageURL : blockStorageURLs.split("<br>")) { /*No i18n*/
                // The path depends on whether the "volume" catalog entry was chosen above. If so,
                // "/v3/<tenantID>/os-services" is appended using tenantID from props. Otherwise,
                // "/os-services" is appended directly.
                if(StringUtils.isEmpty(props.getProperty("volumev3")) && StringUtils.isEmpty(props.getProperty("block-storage"))
                    && StringUtils.isEmpty(props.getProperty("volumev2")) && StringUtils.isNotEmpty(props.getProperty("volume"))) {
                    blockStorageURL += "/v3/" + props.getProperty("tenantID") + "/os-services";
                } else {
                    blockStorageURL += "/os-services";
                }
                setCommonPropertiesSetForGetMethod(props, blockStorageURL);
                HashMap instanceResponse = getURLResponse(props); /*No i18n*/
                String xmlResponse = (String)instanceResponse.get("xmlResponse");/*No i18n*/
                String webContent = (String)instanceResponse.get("htmlresponse");/*No i18n*/

                if(!checkDCResponseAndSetError(xmlResponse, props)) {
                    EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.get("resourceid") + "::collectCinderServicesData()::Error in response::"+webContent);/*No i18n*/
                    return;
                }

                try {
                    JSONObject responseJSON = new JSONObject(webContent);
                    JSONArray servicesList = responseJSON.getJSONArray("services");/*No i18n*/
                    for (int i=0;i<servicesList.length();i++){
                        try {
                            JSONObject agent = servicesList.getJSONObject(i);
                            String serviceBinary = getAsString("binary",agent);/*No i18n*/
                            String serviceHost = getAsString("host",agent);/*No i18n*/
                            String serviceZone = getAsString("zone", agent);
                            String serviceState = getAsString("state", agent);
                            String serviceStatus = getAsString("status", agent);
                            // Cinder rows are keyed by binary and host. For example,
                            // "cinder-volume" on node2 gives "cinder-volume_node2".
                            String primaryColumn = serviceBinary+"_"+serviceHost;/*No i18n*/
                            EUMLog.log("OpenStack" /*No i18n*/ + " | " /*No i18n*/ + props.getProperty("resourceid") + " | " /*No i18n*/ + "Cinder Binary : "+serviceBinary + "||Host : " + serviceHost + "||Zone : " + serviceZone + "||State : " + serviceState + "||Status : " + serviceStatus);/*No i18n*/
                            Element instanceRow = doc.createElement("Row");/*No i18n*/
                            Util.addRowElement(doc, instanceRow, new String[] { primaryColumn, serviceBinary, serviceHost, serviceZone, serviceState, serviceStatus });
                            tabularNodeWeb.appendChild(instanceRow);
                        } catch (Exception e){
                            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectCinderServicesData()::Exception occured while parsing Cinder services.");/*No i18n*/
                            e.printStackTrace();
                        }
                    }
                }catch (JSONException e){
                    EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectCinderServicesData()::Exception occured while getting list of Cinder Services.");/*No i18n*/
                    e.printStackTrace();
                }
            }
        } else {
            EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + props.get("resourceid") + "::collectCinderServicesData()::Unable to find the required Cinder Service URL to fetch Cinder Services.");/*No i18n*/
        }
    }

    /**
     * Same status mapping as checkResponse, but it writes dcErrMsg, leaves "error" unchanged, and
     * does not touch responseTime, headers or the flag, so a failed data call does not change
     * availability.
     */
    private boolean checkDCResponseAndSetError(String xmlResponse, Properties props) {

        boolean result = false;
        try {
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlResponse));
            Document responseDoc = builder.parse(is);
            int responseCode = Integer.parseInt(responseDoc.getDocumentElement().getAttribute("responseCode"));

            if (responseCode == 0) {
                props.setProperty("dcErrMsg", "openstack.errorcode.6202");/*No i18n*/
                props.setProperty("errorCode", String.valueOf(6202));/*No i18n*/
            } else if (responseCode > 0 && responseCode < 400) {
                result = true;
            } else if (responseCode == 400 || responseCode >= 500) {
                props.setProperty("dcErrMsg", "openstack.errorcode.6205");/*No i18n*/
                props.setProperty("errorCode", String.valueOf(6205));/*No i18n*/
            } else {
                if (responseCode == 401) {
                    props.setProperty("dcErrMsg", "openstack.errorcode.6201");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6201));/*No i18n*/
                } else if (responseCode == 403) {
                    props.setProperty("dcErrMsg", "openstack.errorcode.6204");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6204));/*No i18n*/
                } else if (responseCode == 404) {
                    props.setProperty("dcErrMsg", "openstack.errorcode.6203");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6203));/*No i18n*/
                } else {
                    props.setProperty("dcErrMsg", "openstack.errorcode.6205");/*No i18n*/
                    props.setProperty("errorCode", String.valueOf(6205));/*No i18n*/
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On XML or parse errors this path returns false without setting dcErrMsg, so the
            // caller stops that table with no error attribute added later.
            props.setProperty("error", e.getMessage());
        }
        EUMLog.log("OpenStack" /*No i18n*/+ " | " /*No i18n*/ + "DEBUG | " /*No i18n*/ + "DC Response Error::"+props.getProperty("error")); /*No i18n*/
        return result;
    }
}
