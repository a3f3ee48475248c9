package com.calvodex.eum.dns.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * This class resolves a given hostname and returns the IP address(es).
 */
public class DNSDataCollector implements DataCollectorInterface{

    /**
     * mod is the variable for writing the log, used to mention from which java file the logs are generated.
     */
    String mod = "COMMONDC";
    /**
     * The name server to query.
     */
    private String targetAddress;

    /**
     * The name to look up.
     */
    private String lookupAddress;

    /**
     * The type of query, such as NS, SOA, MX,CNAME  and Record.
     */
    private String recordType;

    /**
     * Search Field To be used for searching values.
     */
    private String searchField = "-";

    /**
     * The value to search for.
     */
    private String searchValue = "-";
    /**
     * Status of Search value.
     */
    private String searchValueStatus;
    /**
     * The availble Records obtained.
     */
    private String availRecords;
    /**
     * The host ip.
     */
    private String hostIp;

    /**
     * The location id.
     */
    private String locationId;
    /**
     * The error message to be displayed if any error occured during DC.
     */
    private String errmsg = "";

    /**
     * The response time in millis.
     */
    private String responseTimeStr = "-";
    /**
     * The ip address obtained.
     */
    private StringBuilder resolvedips = new StringBuilder(); //NO I18N

    /**
     * The unique id of the monitor.
     */
    private long monitorId;
    /**
     * Epoch millis around the query. searchTime is their difference.
     */
    private long tempStartTime,tempEndTime,searchTime;

    /**
     * The timeouts for Query.
     */
    private int timeOut;
    /**
     * The availability of this data collection.
     * 1 - available
     * 0 - not available
     */
    private int availability = 0;
    /**
     * The port number of the name server.
     */
    private int portNumber;

    /**
     * The response code of this data connection.
     */
    private int responsecode = 0;

    /**
     * The error code described by the error message.
     */
    private int errorCode = 1000;

    /**
     * The boolean value status whether IPCheck was OK.
     */
    private boolean ipCheckStatus = false;

    /**
     * The boolean value status whether Record Query was OK.
     */
    private boolean recordStatus=false;
    /**
     * The inital state of retry.
     */
    private boolean recheck = false;
    /**
     * site24x7 true or false
     */
    private boolean site24x7 = Boolean.FALSE;

    /**
     * The HashMap output.
     */
    private HashMap<String,String> dnsOutputMap;

    /**
     * The last config loaded by setConfDetails. It is reused by the TRY_AGAIN retry.
     */
    private Hashtable cachedDnsConfig;

    /**
     * The collection time
     */
    private long collectionTime = 0;

    /**
     * This method is defined in the DataCollerInterface and is used to get the Monitoring information.
     * @param dnsConfig
     * @return
     */
    @Override
    public HashMap startDatacollection(Hashtable dnsConfig) {
        // Only these per-run values are reset here. availability, errorCode, errmsg, ipCheckStatus
        // and recordStatus keep their previous values unless this run sets them.
        searchValueStatus= "Failed";
        availRecords= "";
        tempStartTime = 0L;
        tempEndTime = 0L;
        searchTime = 0L;
        int lookType;
        try {
            site24x7 = ObjectHolder.isSite24x7();
            collectionTime = System.currentTimeMillis();
            dnsOutputMap = new HashMap<String, String>();
            if (dnsConfig == null || dnsConfig.isEmpty()) {
                // With no config, only xmlResponse is returned, built from the current field
                // values.
                return getReponseInMap();
            }
            //Sets the value of the given object configuration.
            if(!recheck){
                setConfDetails(dnsConfig);
            }
            recordType=Util.trim(recordType);
            //Gets the recordtype to lookup.
            int lookTypetmp=0;
            try{
                // Numeric type codes are accepted directly. The default "255" from setConfDetails
                // is the DNS code for ANY. Any text that is not a number falls through to the
                // mnemonic handling below.
                lookTypetmp=Integer.parseInt(""+recordType);
            }catch(Exception e){
                // "-None-", "-" and the empty string all mean no type was chosen, so ANY is
                // queried.
                if((!recordType.equals("-None-"))&& (!recordType.equals("-")) && (!recordType.equals("")))
                {
                    //Gets the value for record type.
                    try{
                        // Type.value returns -1 for an unknown mnemonic. That case is handled
                        // below.
                        lookTypetmp = Type.value(recordType);
                    }catch(Exception ex){
                        lookTypetmp = Type.A; //NO I18N
                    }
                }
                else
                    lookTypetmp = Type.ANY; //NO I18N
            }
            lookType=lookTypetmp;

            // -1 can come from an unknown mnemonic or from a configured "-1". Both fall back to an
            // A query.
            if(lookType == -1){
                //Invalid RecordType Found Value is = -1.
                //Then assign to Default RecordType.
                lookType=Type.A; //NO I18N
            }
            EUMLog.log(mod, monitorId + " DNS DC : LookUpType="+lookType+", Target Address="+targetAddress+", LookupAddress="+lookupAddress+", Timeout="+timeOut);
            //Gets the current time in milliseconds.
            tempStartTime = System.currentTimeMillis();
            Record[] records = getRecords(targetAddress, lookupAddress, lookType, timeOut);
            tempEndTime = System.currentTimeMillis();
            //Record array is not null.
            if (records != null){
                recordStatus = true;
                for (int i = 0; i < records.length; i++) {
                    Record rec = records[i];
                    boolean attrValueStatus = false;
                    // The first record that matches stops the loop. Later records are not checked.
                    attrValueStatus = searchAttribute(rec,searchField,searchValue);
                    if(attrValueStatus){
                        searchValueStatus = "Success";
                        break;
                    }
                }
                // Builds the localized count message from the number of records and the lookup
                // name. It is only set when the lookup returned records.
                availRecords = FormatUtil.getString("eum.dns.records",new String[]{"" + records.length, lookupAddress});
            }
            //Calculates the responsetime.
            responseTimeStr = String.valueOf(System.currentTimeMillis()-tempStartTime);
            dnsOutputMap.put("script_responsetime", responseTimeStr);

            // A search field of "-None-" or "-" means no search was configured. Its result is
            // shown as "-".
            if( (searchField.equals("-None-"))||(searchField.equals("-"))){
                searchValue = "-";
                searchValueStatus = "-";
                dnsOutputMap.put("searchTime","-");
            }
            // A config value can arrive as the literal text "null". That is treated the same as a
            // blank value.
            if( (searchValue.equals("null"))||(searchValue.trim().equals("")) )
            {
                searchValue="Not Specified";
                searchValueStatus = "-";
                dnsOutputMap.put("searchTime","-");
            }
        } catch (Exception exc) {
            EUMLog.log(mod, monitorId + " : Exception in DNS DataCollection : " + exc);
            EUMLog.log(mod, Util.getStackTrace(exc));
            // 1 here means down. The put further below derives the value from availability and
            // replaces this one.
            dnsOutputMap.put("script_availability","1");
            dnsOutputMap.put("script_message",exc.getMessage());
        }

        // searchTime is only reported when both a field and a value were configured. It runs from
        // the query start to now.
        if(((!searchField.equals("-None-"))&&(!searchField.equals("-"))) &&((!searchValue.equals("null"))&&(!searchValue.trim().equals(""))))
        {
            tempEndTime = System.currentTimeMillis();
            searchTime = tempEndTime - tempStartTime;

            dnsOutputMap.put("searchTime",String.valueOf(searchTime));  //NO LOCALIZATION
        }
        // script_availability is the inverse of availability: 0 means the lookup succeeded, 1
        // means it failed.
        dnsOutputMap.put("script_availability", "" + (availability == 1 ? 0 : 1)); //NO I18N
        dnsOutputMap.put("script_responsetime", responseTimeStr); //NO LOCALIZATION
        dnsOutputMap.put("recordType", recordType);
        dnsOutputMap.put("recordStatus", String.valueOf(recordStatus));
        dnsOutputMap.put("searchField", searchField);
        dnsOutputMap.put("searchValue", searchValue);
        dnsOutputMap.put("searchValueStatus", searchValueStatus);
        dnsOutputMap.put("availRecords", availRecords);
        return getReponseInMap();
    }

    /**
     * This method is used to set almost all the nodes in configuration the variable.
     * @param dnsConfig
     */
    private void setConfDetails(Hashtable dnsConfig){
        // Kept so that a TRY_AGAIN retry can call startDatacollection with the same config.
        cachedDnsConfig = dnsConfig;
        // Long.parseLong throws on a non-numeric mid. That exception is caught by the caller's try
        // block.
        monitorId = Long.parseLong(Util.getProperty(dnsConfig, "mid","0"));
        locationId = Util.getProperty(dnsConfig, "locid","0");
        lookupAddress = (String)dnsConfig.get("a");
        targetAddress = (String)dnsConfig.get("server");
        hostIp = Util.getProperty(dnsConfig, "hostip",null);
        // The timeout is passed to SimpleResolver.setTimeout(int). Default 30.
        timeOut = Integer.parseInt(Util.getProperty(dnsConfig, "t","30"));
        // Default 53 is the standard DNS port.
        portNumber = Integer.parseInt(Util.getProperty(dnsConfig, "port","53"));
        recordType=Util.getProperty(dnsConfig, "lookupt","255");
        searchField=Util.getProperty(dnsConfig, "Search_Field","-");
        searchValue=Util.getProperty(dnsConfig, "Search_Value","-");
    }

    /**
     * This method is used to search certain key attribute values from the obtained records based on user preference.
     *
     * @param rec
     * @param searchField
     * @param searchValue
     * @return
     */
    private boolean searchAttribute(Record rec,String searchField,String searchValue){
        // Returns true only when the record holds searchField and its text equals the trimmed
        // searchValue. Fields a record type does not have never match.
        boolean searchValueStatus = false;
        String tempstr = "";
        if(searchField.equals("Record Name")){  //NO I18N
            tempstr = rec.getName().toString();
            if(searchValue.trim().equals(tempstr))
                searchValueStatus = true;
        }else if (rec instanceof ARecord) {
            ARecord a = (ARecord) rec;
            tempstr = a.getAddress().getHostAddress();
            if(searchValue.trim().equals(tempstr))
                searchValueStatus = true;
        }else if (rec instanceof AAAARecord) {
            AAAARecord a = (AAAARecord) rec;
            // Java prints IPv6 addresses uncompressed. A search value of "2001:db8::1" therefore
            // only matches when written as "2001:db8:0:0:0:0:0:1".
            tempstr = a.getAddress().getHostAddress();
            if(searchValue.trim().equals(tempstr))
                searchValueStatus = true;
        }else if (rec instanceof MXRecord) {
            MXRecord a = (MXRecord) rec;
            if(searchField.equals("Additional Name")){
                tempstr = a.getAdditionalName().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }else if(searchField.equals("Target")){  //NO I18N
                tempstr = a.getTarget().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }else if(searchField.equals("Priority")){  //NO I18N
                // The priority is compared as a decimal string, so "10" matches a priority of 10
                // and "010" does not.
                tempstr = String.valueOf(a.getPriority());
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }else if (rec instanceof NSRecord) {
            NSRecord a = (NSRecord) rec;
            if(searchField.equals("Additional Name")){   //NO I18N
                tempstr =a.getAdditionalName().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }else if(searchField.equals("Target")){    //NO I18N
                tempstr =a.getTarget().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }else if (rec instanceof SOARecord) {
            SOARecord a = (SOARecord) rec;
            if(searchField.equals("Admin")){ //NO I18N
                tempstr = a.getAdmin().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }else if(searchField.equals("Host")){  //NO I18N
                tempstr = a.getHost().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }else if (rec instanceof CNAMERecord) {
            CNAMERecord a = (CNAMERecord) rec;
            if(searchField.equals("Alias")){ //NO I18N
                tempstr = a.getAlias().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }else if(searchField.equals("Target")){  //NO I18N
                tempstr = a.getTarget().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }else if (rec instanceof PTRRecord) {
            PTRRecord a = (PTRRecord) rec;
            if(searchField.equals("Target")){  //NO I18N
                tempstr = a.getTarget().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }else if (rec instanceof SRVRecord) {
            SRVRecord a = (SRVRecord) rec;
            if(searchField.equals("Additional Name")){ //NO I18N
                tempstr = a.getAdditionalName().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
            // These are separate ifs, but the field names differ, so at most one of them can
            // match.
            if(searchField.equals("Port")){  //NO I18N
                tempstr = String.valueOf(a.getPort());
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
            if(searchField.equals("Target")){ //NO I18N
                tempstr = a.getTarget().toString();
                if(searchValue.trim().equals(tempstr))
                    searchValueStatus = true;
            }
        }
        return searchValueStatus;
    }

    /**
     * This method is used to query the data based on the Lookup query values.
     * @param targetAddress
     * @param lookupAddress
     * @param recordType
     * @param dnsTimeOut
     * @return
     */
    private Record[] getRecords(String targetAddress, String lookupAddress, int recordType, int dnsTimeOut){
        // Returns null when the lookup fails or throws. The outcome is recorded in availability,
        // errorCode and errmsg.
        Record[] records = null;
        try {
            EUMLog.log(mod, monitorId + " : DNS(getRecords) : target=" + targetAddress + ", lookUp=" + lookupAddress + ", Port=" + portNumber + ", TimeOut=" + dnsTimeOut + ", LookUpType=" + recordType + ", HostIp=" + hostIp);
            // An UnknownHostException here means the name server address itself could not be
            // resolved. It maps to 5151.
            final SimpleResolver resolver = new SimpleResolver(targetAddress);
            resolver.setPort(portNumber);
            resolver.setTimeout(dnsTimeOut);
            //Initiate the lookup object
            final Lookup lookup = new Lookup(lookupAddress, recordType);
            lookup.setResolver(resolver);
            //No cache, so every lookup queries the name server.
            lookup.setCache(null);
            //Runs the lookup.
            records = lookup.run();
            //Update all the lookup information.
            updateLookUpDetails(lookup, records);
        } catch (UnknownHostException e) {
            EUMLog.log(mod, monitorId + " : Exception in DNS DataCollection(getRecords) : " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5151;
            errmsg = Util.getApmErrKey(errorCode);
        }catch(Exception e){
            EUMLog.log(mod, monitorId + " : Exception in DNS DataCollection(getRecords) : " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5000;
            errmsg = Util.getApmErrKey(errorCode);
        }
        return records;
    }

    /**
     * This method is used to set the proper availability and error message based on the result val obtained from the lookup.
     *
     * @param lookup
     * @param records
     */
    private void updateLookUpDetails(Lookup lookup, Record[] records) {
        // Turns the Lookup result into availability, responsecode and errorCode. It may re-run the
        // whole collection once on TRY_AGAIN.
        int resultcode = 0;
        String errorstring = null;
        //Gets integer follows:
        //SUCCESSFUL, UNRECOVERABLE, TRY_AGAIN, HOST_NOT_FOUND, TYPE_NOT_FOUND.
        resultcode = lookup.getResult();
        //Gets the error string.
        errorstring = Util.trim(lookup.getErrorString());
        try {
            EUMLog.log(mod, monitorId + " : updateLookUpDetails : ResultCode="+resultcode+", ErrorString="+errorstring);
            if (resultcode == Lookup.SUCCESSFUL) {
                if (hostIp != null && hostIp.trim().length() > 4) {
                    resolvedips.setLength(0);
                    boolean testip = false;
                    for (int i = 0; i < records.length; i++) {
                        if (records[i].getType() == Type.A) {
                            ARecord ar = (ARecord) records[i];
                            String ipaddress = ar.getAddress().toString();
                            ipaddress = ipaddress.substring(ipaddress.indexOf('/') + 1);
                            // resolvedips is cleared before this loop, so it only holds
                            // addresses from this run.
                            resolvedips.append(ipaddress).append(',');
                            if (ipaddress.equals(hostIp)) {
                                testip = true;
                            }
                        }
                    }
                    // ipCheckStatus is true when the expected hostIp is NOT among the resolved A
                    // addresses. AAAA records are not checked.
                    if (!testip) {
                        EUMLog.log(mod, monitorId + " : Resolved Ips are " + resolvedips.toString() + ", HostIp=" + hostIp);
                        ipCheckStatus = true;
                    }else{
                        ipCheckStatus = false;
                    }
                }
                availability = 1;
                responsecode = 200;
            } else {
                availability = 0;
                if (resultcode == Lookup.TRY_AGAIN) {
                    if(!recheck){
                        recheck=true;
                        EUMLog.log(mod, monitorId + " : updateLookUpDetails : ResultCode=" + resultcode + " Retry Started...");
                        // Retries the whole collection once on TRY_AGAIN. Setting recheck first
                        // stops the nested call from retrying again and makes it skip
                        // setConfDetails, so it reuses the fields from this run. The nested call
                        // replaces dnsOutputMap with a new map, and this method then returns
                        // without setting an error code.
                        startDatacollection(cachedDnsConfig);
                        recheck=false;
                        return;
                    }
                }
                // The error text is checked before the result code. A timeout therefore maps to
                // 5108 even when the code is HOST_NOT_FOUND or UNRECOVERABLE.
                if (errorstring.contains("timed")) {
                    availability = 0;
                    errorCode = 5108;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("network error")) {
                    availability = 0;
                    errorCode = 5114;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (resultcode == Lookup.HOST_NOT_FOUND) {
                    availability = 0;
                    errorCode = 5105;
                    errmsg = Util.getApmErrKey(errorCode);
                }else if(resultcode == Lookup.TYPE_NOT_FOUND){
                    availability = 0;
                    errorCode = 5251;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if(resultcode == Lookup.UNRECOVERABLE){
                    availability = 0;
                    errorCode = 5216;
                    errmsg = Util.getApmErrKey(errorCode);
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, monitorId + " : updateLookUpDetails : Exception in DNS DataCollection : " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5000;
            errmsg = Util.getApmErrKey(errorCode);
        }
        // A successful lookup always clears any error code and message left by an earlier run.
        if (availability == 1) {
            errorCode = 0;
            errmsg = "";
        }
        // Fallback for a failure that no branch above classified. For example, a second TRY_AGAIN
        // whose text has neither "timed" nor "network error", after an earlier successful run left
        // errorCode at 0, becomes 5106.
        if (errorCode <= 0 && availability == 0) {
            errorCode = 5106;
            errmsg = Util.getApmErrKey(errorCode);
        }
    }

    /**
     * This method is used to prepare the xml for the data collected from the DNS lookup.
     * @return
     */
    private String getResponseInXml() {
        // Writes a single empty DC element with all values as attributes. Free-text values go
        // through escapeXML.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>"); //NO I18N
        sb.append("\n<DC"); //NO I18N
        sb.append(" mid=\"").append(String.valueOf(monitorId)).append("\""); //NO I18N
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\""); //NO I18N
        sb.append(" response_time=\"").append(responseTimeStr).append("\""); //NO I18N
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\""); //NO I18N
        sb.append(" ipcheck=\"").append(String.valueOf(ipCheckStatus)).append("\""); //NO I18N
        sb.append(" responsecode=\"").append(String.valueOf(responsecode)).append("\""); //NO I18N
        sb.append(" location_Id=\"").append(String.valueOf(locationId)).append("\""); //NO I18N
        // In Site24x7 mode only the base attributes are written. The script_* and search
        // attributes are left out.
        if(!site24x7) {
            // Uses the same inversion as the map entry: 0 when available.
            int script_availability = availability == 1 ? 0 : 1;
            sb.append(" script_responsetime=\"").append(String.valueOf(responseTimeStr)).append("\""); //NO I18N
            sb.append(" script_availability=\"").append(String.valueOf(script_availability)).append("\""); //NO I18N
            sb.append(" recordType=\"").append(Util.escapeXML(recordType)).append("\""); //NO I18N
            sb.append(" recordStatus=\"").append(String.valueOf(recordStatus)).append("\""); //NO I18N
            sb.append(" searchField=\"").append(Util.escapeXML(searchField)).append("\""); //NO I18N
            sb.append(" searchValue=\"").append(Util.escapeXML(searchValue)).append("\""); //NO I18N
            sb.append(" searchValueStatus=\"").append(Util.escapeXML(searchValueStatus)).append("\""); //NO I18N
            sb.append(" availRecords=\"").append(Util.escapeXML(availRecords)).append("\""); //NO I18N
            sb.append(" searchTime=\"").append(String.valueOf(searchTime)).append("\""); //NO I18N
            sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\""); //NO I18N
            sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\""); //NO I18N
        }
        sb.append(">");
        sb.append("\n</DC>"); //NO I18N
        return sb.toString();
    }
    /**
     * This method is used to put the xml response into the output map and return the map.
     * @return
     */
    private HashMap<String, String> getReponseInMap() {
        // The XML is built from the fields at call time, so it must run after every field for this
        // run is set.
        dnsOutputMap.put("xmlResponse", getResponseInXml()); //NO I18N
        EUMLog.log(mod, monitorId + " The dnsOutputMap map is : " + dnsOutputMap);
        return dnsOutputMap;
    }
}
