package com.calvodex.eum.chrome;

import com.calvodex.eum.util.NetworkProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * DevTools contract used by the WPA drivers. Implementations that do not collect CDP network
 * events inherit the empty default.
 */
public interface ChromeDevToolsInterface {

    void initializeDevTool();

    void initializeAsynService();

    void initializeUrlDataFromDevTool();

    void collectDevToolMetricInformation();

    String constructXML(Boolean identifierType, String xPath);

    void closeDevTool();

    Map<String, String> getRequestURLList();

    Map<String, String> getUrlReqIdMap();

    void setCookie(String Url, String name, String value);

    ArrayList<Map> getIssueTabLogs();

    void loadDevTool();

    Boolean isDevToolsInitialized();

    void setNetworkThrottling(NetworkProfile profile);

    /**
     * Collections.emptyList is immutable, so callers must not add to the returned list.
     */
    default List<String> getCdpNetworkEvents() {
        return Collections.emptyList();
    }

}
