/*
 * Handles network-management commands sent to the agent. Each command is forwarded to a
 * RestAPIClient call built from the message's CONFIGURATION JSON, and the reply text is returned
 * in a Properties object. After any of the five data-changing commands, it schedules a one-time
 * device upload and a configuration upload through the network scheduler. The first such command
 * also sets up the recurring device upload and records this in the agent config. requestCmd and
 * keyvaluemsg come from the MessageProcessor parent.
 */
package com.calvodex.eum.network.datacollection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.startup.MEOpmanagerController;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {


    public WMSNetworkMessageProcessor(Hashtable message) {
        super(message);
    }

    public WMSNetworkMessageProcessor(JSONObject message) {
        super(message);
    }

    /**
     * An unknown command returns empty Properties. UPDATESITE24X7ID only schedules the ID update
     * and leaves flag false, so it triggers no uploads.
     */
    protected Properties handleMessage() {
        boolean flag=false;

        Properties properties = new Properties();

        try{
            if("ADDCREDENTIAL".equals(requestCmd)){
                properties = addCredential();
                flag=true;
            }else if("ADDDEVICE".equals(requestCmd)){
                properties = addDevices();
                flag=true;
            } else if("ADDNETWORK".equals(requestCmd)){
                properties = addNetwork();
                flag=true;
            }else if("DELETEDEVICE".equals(requestCmd)){
                properties = deleteDevices();
                flag=true;
            }else if("UPDATEDEVICESTATUS".equals(requestCmd)){
                properties = setManaged();
                flag=true;
            }else if("UPDATESITE24X7ID".equals(requestCmd)){
                updateSite24x7Id();
            }
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : WMS Reauest Type :  " + requestCmd);
            // Leaves ADDCREDENTIAL messages out of the log, so the credential payload is not
            // written there.
            if(!"ADDCREDENTIAL".equals(requestCmd)) {
                EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Received Msg :  " + keyvaluemsg);
            }

            // Device data is sent after 1 s and configuration data after 60 s, both with period 0.
            // The configuration upload therefore runs only after the device upload has had time to
            // start.
            if(flag) {

                /*Uploading Device Info*/
                    MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkDataSender(), 1000L, 0L);
                    /*Uploading Configuration Info*/
                    MEOpmanagerController.getNetworkScheduler().scheduleTask(new UploadConfigData(), 60000L, 0L);

                /*Scheduling the periodic device info upload once*/
                Properties prop = ServerAgentConstants.getAgentConfig();
                // NETWORKID acts as a "periodic sender scheduled" marker. Once it is saved, later
                // commands skip this block, which avoids stacking repeated NetworkDataSender tasks
                // at the server poll interval.
                if(!prop.containsKey("NETWORKID")) {
                    MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkDataSender(), ServerAgentConstants.getProbeServerPollTime(), ServerAgentConstants.getProbeServerPollTime());
                    prop.setProperty("NETWORKID", "UPDATEDSITE24X7");
                    ServerAgentConstants.setAgentConfig(prop);
                }
            }
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Handle Message");
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * Same pattern as the other handlers: resultString is stored only after the client call
     * returns. A thrown exception therefore leaves prop empty rather than holding "Error In
     * Operation". A successful delete also queues the ID update.
     */
    private Properties deleteDevices(){
        String resultString="Error In Operation";
        Properties prop=new Properties();
        try{
            RestAPIClient client = new RestAPIClient();
            resultString = client.deleteDevice(getConfigMap());
            prop.setProperty("resultString",resultString);
            updateSite24x7Id();
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Delete Device");
            e.printStackTrace();
        }
        return prop;
    }

    private Properties setManaged(){
        String resultString="Error In Operation";
        Properties prop=new Properties();
        try{
            RestAPIClient client = new RestAPIClient();
            resultString = client.setManaged(getConfigMap());
            prop.setProperty("resultString",resultString);
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Manage Device");
            e.printStackTrace();
        }
        return prop;
    }
    /**
     * Schedules an IDUpdator once after 1 s. The returned Properties is always empty.
     */
    private Properties updateSite24x7Id(){
        Properties prop=new Properties();
        try{
            MEOpmanagerController.getNetworkScheduler().scheduleTask(new IDUpdator(), 1000L, 0L);
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in IDUploader scheduling");
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Reads credentialType, removes it, and passes the remaining fields to the matching client
     * method. For example, {"credentialType":"SNMPv3", ...} goes to addSNMPV3Credential without
     * that key. A missing or unmatched type still stores "Error In Operation", because the
     * setProperty call sits outside the check.
     */
    private Properties addCredential(){
        String resultString="Error In Operation";
        Properties prop=new Properties();
        try{
            String credentialType;
            Map<String,String> credentialMap=getConfigMap();
            if(credentialMap.containsKey("credentialType")) {
                credentialType=credentialMap.get("credentialType");
                credentialMap.remove("credentialType");
                RestAPIClient client = new RestAPIClient();
                if(credentialType.equals("SNMPv1v2"))
                    resultString = client.addSNMPV1Credential(credentialMap);
                else if(credentialType.equals("SNMPv3"))
                    resultString=client.addSNMPV3Credential(credentialMap);
            }
            prop.setProperty("resultString",resultString);
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Adding Credential");
            e.printStackTrace();
        }
        return prop;
    }
    private Properties addDevices(){
        String resultString="Error In Operation";
        Properties prop=new Properties();
        try{
            RestAPIClient client = new RestAPIClient();
            resultString = client.addDevice(getConfigMap());
            prop.setProperty("resultString",resultString);
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Add Device");
            e.printStackTrace();
        }
        return prop;
    }
    private Properties addNetwork(){
        String resultString="Error In Operation";
        Properties prop=new Properties();
        try{
            RestAPIClient client = new RestAPIClient();
            resultString = client.discoverNetwork(getConfigMap());
            prop.setProperty("resultString",resultString);
        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception in Add NetWork");
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Reads the CONFIGURATION field of the message as a JSON string and parses it with Jackson
     * into a string-to-string map. A missing field or a parse failure yields an empty map, so the
     * REST calls then receive no parameters instead of failing here.
     */
    private Map<String,String> getConfigMap(){
        Map<String,String> configMap=new HashMap<>();
        try {
            if(keyvaluemsg.has("CONFIGURATION")){
                String configString=keyvaluemsg.getString("CONFIGURATION");
                ObjectMapper mapper=new ObjectMapper();
                configMap= mapper.readValue(configString, new TypeReference<Map<String,String>>() {});
            }

        }catch(Exception e){
            EUMLog.log("SYSOUT", "[ WMS Network Processor ] : Exception In Getting Configuration");
            e.printStackTrace();
        }
        return configMap;
    }

}
