/*
 * Reports plugin details to the plus-poller plugin-update URL as one JSON object keyed by plugin
 * name, with one entry for each name from getPluginList. For each plugin, transferData gathers the
 * version from getVersion, the OPM home directory property, an optional down reason and a status,
 * then posts the JSON and returns the HTTP status code. The status is either a value forced
 * through the int constructor or one computed by getStatus from the JVM data model, the loaded
 * modules and the shared pollerStatus map. The three extra constructors each set exactly one of
 * the fields that shape the report.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.network.util.NetworkPluginConfig;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginUpdater extends AbstractDataSender {

    /**
     * Defaults to false; when true, getStatus reports 2 once the 64-bit and module checks have
     * passed.
     */
    boolean initialStart = Boolean.FALSE;
    /**
     * Left at 0, the status is computed; only 4, 5, 6 or 8 are sent unchanged in place of the
     * computed value.
     */
    int status = 0;
    /**
     * When non-null, it is added as plugin_down_reason to every plugin entry.
     */
    String downReason = null;

    public PluginUpdater() {
        super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ServerAgentConstants.pu_url);

    }

    /**
     * Overloaded with a boolean flag to tell whether the update is called
     * from the initial start or not.
     *
     * @param initialStart
     */
    public PluginUpdater(boolean initialStart) {
        // this() runs first so the superclass receives its data center and URL before the flag is
        // set.
        this();
        this.initialStart = initialStart;
    }

    public PluginUpdater(int status) {
        this();
        this.status = status;
    }

    public PluginUpdater(String downReason) {
        this();
        this.downReason = downReason;
    }

    @Override
    protected int transferData(HttpClientInterface connection) throws Exception {
        // Headers are fetched again on every transfer, so each post carries the current values.
        headersPair = ServerCommunicationUtil.getInstance().getHeaders();
        JSONObject plugins = new JSONObject();
        ArrayList<String> pluginList = getPluginList();
        for (int pl = 0; pl < pluginList.size(); pl++) {
            String pluginName = pluginList.get(pl);
            JSONObject pluginInfo = new JSONObject();
            pluginInfo.put("version", getVersion(pluginName));
            pluginInfo.put("opmhomedir", ObjectHolder.getpluginModules().getProperty("OPM.homeDir"));
            if (downReason != null) {
                pluginInfo.put("plugin_down_reason", downReason);
            }
            // Example: new PluginUpdater(5) sends status 5 without calling getStatus, while new
            // PluginUpdater(3) or the default 0 still goes through getStatus.
            if (status != 5 && status != 4 && status != 8 && status != 6) {
                pluginInfo.put("status", getStatus(pluginName, initialStart));
            } else {
                pluginInfo.put("status", status);
            }
            pluginInfo.put("prdcode", pluginName);
            plugins.put(pluginName, pluginInfo);

        }
        try {
            EUMLog.log("default", "<===== Plugin Updater Initiated =====>  ");
            EUMLog.log("default", "data to be sent : " + plugins.toString());
            // Failures of the post itself are logged and make the method return 0 instead of
            // throwing.
            Response rsp = connection.PostXml(url.getFile(), plugins.toString(), headersPair);
            EUMLog.log("default", "<===== Response of Poller Plugin Update ====>" + rsp.getStatusCode());
            return rsp.getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return 0;
    }

    /**
     * Returns "-" for OPM on a JVM that is not 64-bit. Otherwise it returns the value attribute of
     * the first property element whose name is ProductVersion, or "-" if there is none. The file
     * path always uses OPM.homeDir, whatever the pluginName.
     */
    private String getVersion(String pluginName) {
        DocumentBuilderFactory dbFactory
                = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        String OPMVersion = "-";
        try {
            if(pluginName.equals("OPM") && !System.getProperty("sun.arch.data.model").equals("64")){
                return OPMVersion;
            }
            // do not resolve external entities from the config file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dbFactory.newDocumentBuilder();
            // Example: with eum.home=/opt/eum and OPM.homeDir=opm, the file read is
            // /opt/eum/opm/conf/update_conf.xml.
            File f = new File(System.getProperty("eum.home")+ File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir") + File.separator + "conf" + File.separator + "update_conf.xml");
            Document doc = dBuilder.parse(f);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("property");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    if (element.getAttribute("name").equals("ProductVersion")) {
                        OPMVersion = element.getAttribute("value");
                        return OPMVersion;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // On a FileNotFoundException the version stays "-" and no fallback is tried.
            EUMLog.log("console", "OPM is not downloaded propetly. Returning '-' as OPMVersion");
        } catch (Throwable t) {
            // On any other failure, OPM falls back to the network plugin config version; other
            // plugins keep "-".
            if (pluginName.equals("OPM") && OPMVersion.equals("-")) {
                OPMVersion = NetworkPluginConfig.getNetworkPluginVersion();
            }
            EUMLog.log("default", t.getMessage());
            t.printStackTrace();
        }
        return OPMVersion;
    }

    /**
     * The checks run in a fixed order, and the first match wins. A non-64-bit JVM gives 9. A
     * missing module gives 6. The initial start gives 2, and so does an OPM_STARTING entry less
     * than 10 minutes old. With no OPM_STARTING entry, OPM_DOWNLOADED set to "false" gives 5.
     * Otherwise the result is 1 if pollerStatus OPM is "true", else 0. The initialStart parameter
     * shadows the field of the same name.
     */
    private Integer getStatus(String pluginName, boolean initialStart) {
        int status = 0;
        if (!System.getProperty("sun.arch.data.model").equals("64")) {
            EUMLog.log("default", "[PluginUpdater] : returning status for " + pluginName + " : " + 9);
            return 9;
        } else {
            // The module name is looked up from the property named pluginName + ".moduleName"; for
            // OPM that property is OPM.moduleName.
            if (!ObjectHolder.getModules().containsKey(ObjectHolder.getpluginModules().getProperty(pluginName + ".moduleName"))) {
                EUMLog.log("default", "[PluginUpdater] : returning status for " + pluginName + " : " + 6);
                return 6;
            }
        }
        if (initialStart) {
            EUMLog.log("default", "[PluginUpdater] : returning status for " + pluginName + " : " + 2);
            return 2;
        }
        if (ObjectHolder.pollerStatus.containsKey("OPM_STARTING")) {

            try {
                // OPM_STARTING holds an epoch-millisecond time. If it cannot be parsed, the empty
                // catch swallows the error and the method falls through to the OPM check.
                Long startTime = Long.valueOf(ObjectHolder.pollerStatus.get("OPM_STARTING"));
                Long currentTime = System.currentTimeMillis();
                //Adding 10mins as buffer
                if (startTime + (10 * 60 * 1000) > currentTime) {
                    EUMLog.log("default", "[PluginUpdater] : returning status for " + pluginName + " : " + 2);
                    return 2;
                }
            }
            catch (Exception e) {}
        } else {
            if (ObjectHolder.pollerStatus.containsKey("OPM_DOWNLOADED") && ObjectHolder.pollerStatus.get("OPM_DOWNLOADED").equals("false")) {
                return 5;
            }

        }
        // If OPM is missing or is not "true", status stays 0.
        if (ObjectHolder.pollerStatus != null && ObjectHolder.pollerStatus.containsKey("OPM")) {
            if (ObjectHolder.pollerStatus.get("OPM").equals("true")) {
                status = 1;
            }
        } else {
            EUMLog.log("default", "[Server Communication Service ] : OPM is still not started.So not sending status");
        }

        EUMLog.log("default", "[PluginUpdater] : returning status for " + pluginName + " : " + status);

        return status;
    }

    /**
     * The list holds only "OPM", so each transfer sends exactly one entry.
     */
    private ArrayList<String> getPluginList() {

        ArrayList<String> list = new ArrayList<String>();
        list.add("OPM");
        return list;
    }

}
