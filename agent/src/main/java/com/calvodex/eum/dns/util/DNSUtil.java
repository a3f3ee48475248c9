/*
 * Runs a shell script to probe a domain's DNS, splits its text output into sections and parses
 * them into a DNSReport holding A, NS, MX and SOA records, per-name-server answers, root-server
 * traversal, reverse lookups and glue checks. doDNSTraversal sets the order: executeDNSScript
 * fills the StringBuffer fields through parseDigOutput, then parseGlueRecords builds nsGlueProps
 * and nsServers, then parseDNSDetails runs the record, name-server, traversal and reverse-lookup
 * parsers. Each parser reads fields set by an earlier step, so calling one out of order meets null
 * buffers or empty maps. The static lookup overloads are a separate path that queries one record
 * type directly through a resolver.
 */
package com.calvodex.eum.dns.util;

import com.google.common.net.InternetDomainName;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.xbill.DNS.Cache;
import org.xbill.DNS.InvalidTypeException;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSUtil {
    /**
     * Space-separated root server names from output section 5; parseTraversalDetails splits it and
     * pairs each name by index with one traversal block.
     */
    String rootServer = null;
    private final String moduleName = "DNSUTIL";
    public DNSReport dnsReport = null;
    String domain = null;
    /**
     * monid and locid are joined with a hyphen into a single script argument, so the defaults give
     * "0-0" and ids 12 and 3 give "12-3".
     */
    String monid = "0";
    String locid = "0";
    /**
     * Set only when the script output is non-blank; doDNSTraversal skips all parsing while it
     * stays false.
     */
    boolean exists = false;

    public boolean isExists() {
        return exists;
    }
    
    /**
     * Holds "name ip" lines from output section 4; getIPAddress searches it before it falls back
     * to a system lookup, so it must be filled before any parser that resolves names runs.
     */
    String ipAddress = null;        
    /**
     * These buffers each hold one raw section of the script output and stay null until
     * parseDigOutput has run with non-blank output.
     */
    StringBuffer recordsBuffer = null;
    StringBuffer traversalDetailsBuffer = null;
    StringBuffer nameServerDetailsBuffer = null;
    StringBuffer reverseLoookUpBuffer = null; 
    StringBuffer cnameRecordsBuffer = null;
    StringBuffer glueRecordbuffer = null;
    StringBuffer availableNsBuffer = null;
    String rootServerUsed = null;
    StringBuffer nsDomainAnalysis = null; //Buffer to store the various default records of the Name sever
    /**
     * Maps a name server name to its glue IP, taken from the first two space-separated tokens of
     * each glue line in parseGlueRecords.
     */
    private Properties nsGlueProps = null;
    private boolean useIPv6 = false;
    /**
     * Passed unchanged as the fifth script argument; setProtocol replaces it.
     */
    private String protocol = "U";
    
    public HashMap<String, Properties> nsServers = null; //Stores the name servers as value and glue records mapped to it in a property . Key - Name server
    private String domainAndTopDomain;
    
    public HashMap<String, Properties> getNsServers() {
        return nsServers;
    }

    public void setNsServers(HashMap<String, Properties> nsServers) {
        this.nsServers = nsServers;
    }
    
    String filePath = null;
    
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Leaves domain null until setDomain is called and uses "-" as the top-domain argument for the
     * script.
     */
    public DNSUtil() {
        dnsReport = new DNSReport();
        domainAndTopDomain = "-";
    }
    
    public DNSUtil(String domain,String monid, String locid) throws InvalidParameterException {
        // The pattern check runs before any field is set, so a rejected domain never produces an
        // object.
        if (!Util.REGEX_HOSTNAME_OR_IP_ADDRESSES.matcher(domain).matches()) {
            throw new InvalidParameterException("Site24x7 CustomException. Invalid domain : " + domain);            
        }
        dnsReport = new DNSReport();
        this.monid = monid;
        this.locid = locid;
        this.domain = domain;
        domainAndTopDomain = domain + "_sep_";
        
        try {
            // Any exception while parsing the name or finding its top private domain drops the
            // value back to "-" rather than failing construction.
            InternetDomainName internetDomainName = InternetDomainName.from(domain);
            domainAndTopDomain = domainAndTopDomain + internetDomainName.topPrivateDomain() + ".";
        } catch(Exception e) {
            EUMLog.log(moduleName, "Exception on finding top domain : "+e.getMessage());
            domainAndTopDomain = "-";
        }
    }
    /**
     * This function is used to get dns records through ipv6
     * @param useIPv6
     */
    public void setUseIPv6(boolean useIPv6) {
        this.useIPv6 = useIPv6;
    }
    
    /**
     * This function is used to get dns records through tcp/udp
     * @param protocol
     */
    public void setProtocol(String protocol){
        this.protocol = protocol;
    }
    
    public void setDomain(String host) throws InvalidParameterException {
        // Null is accepted and stored without validation; only a non-null host must match the
        // pattern.
        if (host != null && !Util.REGEX_HOSTNAME_OR_IP_ADDRESSES.matcher(host).matches()) {
            throw new InvalidParameterException("Site24x7 CustomException. Invalid domain : " + host);
        }
        domain = host;
    }

    public String getDomain(){
        return domain;
    }
    
    public void setMonitorID(String id){
        monid = id;
    }
    
    public String getMonitorID(){
        return monid; 
    }
    
    public void executeDNSScript(){
        // Builds the command: script path under the eum.home system property, then "NS", the
        // domain, "monid-locid", the protocol and the top-domain argument, plus "use_ipv6" when
        // enabled; any exception is logged and swallowed.
        try{
            String scriptFile = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "dnsdig.sh";
            String[] args = {scriptFile, "NS", domain, monid + "-" + locid, protocol, domainAndTopDomain};
            if(useIPv6){
                args = ArrayUtils.add(args, "use_ipv6");
            }
            CmdExecutor cmdExec = new CmdExecutor(args, true, monid, Boolean.TRUE);
            cmdExec.useBashScript();
            CMDProcess process = cmdExec.executeTask();
            parseDigOutput(process);
        }
        catch(Exception e){EUMLog.log(moduleName, Util.getStackTrace(e));}
    }
    
    // The script output holds its sections separated by a marker line
    public void parseDigOutput(CMDProcess process) throws Exception{
        // Blank or null output leaves exists false and every buffer untouched, which is what makes
        // doDNSTraversal skip parsing.
        String digOutput = process.getFormattedOutput();
        if(digOutput != null && digOutput.trim().length() > 0) {
            exists = true;
            // Section order: 0 traversal, 1 records, 2 name-server answers, 3 reverse lookups, 4
            // name-to-IP pairs, 5 root server list, 6 CNAME lines, 7 root server used, 8 glue
            // records, 9 available NS blocks, 10 per-server analysis; fewer than eleven sections
            // throws an index exception up to executeDNSScript.
            String[] parsedDetails = digOutput.split("XXXXXXXXXXXXXXXXXX");
            traversalDetailsBuffer = new StringBuffer(parsedDetails[0]);
            recordsBuffer = new StringBuffer(parsedDetails[1]);
            nameServerDetailsBuffer = new StringBuffer(parsedDetails[2]);
            reverseLoookUpBuffer = new StringBuffer(parsedDetails[3]);
            ipAddress = parsedDetails[4];
            rootServer = parsedDetails[5]; 
            setRootServerUsed(parsedDetails[7]);  //root server that resolved the recursive lookup 
            cnameRecordsBuffer = new StringBuffer(parsedDetails[6]);
            glueRecordbuffer = new StringBuffer(parsedDetails[8]);
            availableNsBuffer = new StringBuffer(parsedDetails[9]);
            nsDomainAnalysis = new StringBuffer(parsedDetails[10]);   
        }   
    }

    public String getRootServerUsed() {
        return rootServerUsed;
    }

    public void setRootServerUsed(String rootServerUsed) {
        this.rootServerUsed = rootServerUsed;
    }
    
    public DNSReport doDNSTraversal(){
        // Returns the same report object whether or not parsing succeeded, so a failed run yields
        // an empty report rather than null.
        try {
            executeDNSScript();
            if(isExists()){
                // Glue parsing must come first because parseNameServerDetails reads nsGlueProps
                // and nsServers.
                parseGlueRecords();
                parseDNSDetails();                
            }
        }
        catch(Exception e){EUMLog.log(moduleName, Util.getStackTrace(e));}
        return dnsReport;
    }
    
     public void parseDNSDetails(){
        // parseRecordTypes fills A records before parseNameServerDetails compares against them,
        // and name servers must exist before parseTraversalDetails compares its counts; an
        // exception from traversal or reverse parsing skips the steps after it.
        try {
                parseRecordTypes();
                parseNameServerDetails();
                parseTraversalDetails();
                reverseLookUp();
        }
        catch(Exception e){EUMLog.log(moduleName, Util.getStackTrace(e));}
    }
   
    /**
     * Groups lines into chunks, closing a chunk at every line containing a run of '=' and dropping
     * that separator line. Lines after the last separator are discarded, so "a\nb\n====...\nc"
     * yields one chunk "a\nb\n", and input with no separator yields an empty list.
     */
    private static ArrayList splitRecords(StringBuffer parseString)throws Exception{
        ArrayList queryValues = new ArrayList();
            int flag_to_copy = 0; // for splitting after =======
            String rootServerPortion = null;
            String[] rootServerLines = parseString.toString().split("\n");
            StringBuffer sb_lines = new StringBuffer();
            for(int j=0;j<rootServerLines.length;j++)
            {
                if(rootServerLines[j].contains("======================"))
                {
                    flag_to_copy = 1;
                    
                }
                else 
                {
                    sb_lines.append(rootServerLines[j]+"\n");  
                }
                if(flag_to_copy == 1)
                {
                       rootServerPortion = sb_lines.toString();
                       queryValues.add(rootServerPortion);
                       rootServerPortion = null;
                       sb_lines = null;
                       sb_lines = new StringBuffer();
                       flag_to_copy = 0;
                    
                }
            }
        return queryValues;
    }
     
    /********************** common function for splitting data in individual domain records*******************************************/

    
    public  void parseRecordTypes() throws Exception {
        // Takes the second-to-last ";; "-separated piece of recordsBuffer as the answer lines,
        // normalises whitespace and splits each line on single spaces, reading fixed columns: [1]
        // TTL, [4] value for A and NS, [4] priority and [5] host for MX, [4]..[10] for SOA. Fewer
        // than two pieces, or a short line, throws an exception that is logged and ends parsing of
        // the remaining lines.
        try {
            String[] recordsLine = recordsBuffer.toString().split(";; ");
            // Tabs become spaces and one pass turns double spaces into single ones, so "a\t\tb"
            // becomes "a  b" and then "a b".
            String[] record = recordsLine[recordsLine.length - 2].trim().replaceAll("\t", " ").replaceAll("  ", " ").split("\n");
            for (int i = 0; i < record.length; i++) {
                String[] recordsValue = record[i].split((" "));
                // The trailing space keeps "IN AAAA" lines out while "IN A " lines match.
                if (record[i].indexOf("IN A ") >= 0) {
                    boolean tflag = true; 
                     ArrayList<ARecords> records = dnsReport.getARecords();
                      for(int j=0;j<records.size();j++)
                        {
                            ARecords rec = records.get(j);
                            String ipAdd = rec.getIp();
                            // An A record whose IP is already in the report is skipped, so
                            // repeated answer lines add one entry per distinct IP.
                            if(ipAdd.equals(recordsValue[4]))
                            {             
                                tflag=false;
                                break;
                            }
                        }
                      if(tflag)
                        {
                            ARecords aRecords = new ARecords();
                            aRecords.setTtl(recordsValue[1]);
                            aRecords.setIp(recordsValue[4]);
                            aRecords.setStatus(getRecordStatus(recordsValue[1]));
                            dnsReport.addARecords(aRecords);
                        }
                      else
                        {
                            // Skips the remaining type checks for a duplicate A line.
                            continue;
                        }
                }
                if (record[i].indexOf("IN NS") >= 0) {
                    NSRecords nsRecords = new NSRecords();
                    nsRecords.setTtl(recordsValue[1]);                
                    nsRecords.setStatus(getRecordStatus(recordsValue[1]));
                    nsRecords.setNameServerName(recordsValue[4]);
                    nsRecords.setNameServerIp(getIPAddress(recordsValue[4]));
                    dnsReport.addNSRecord(nsRecords);
                }
                if (record[i].indexOf("IN MX") >= 0) {
                    MXRecords mxRecord = new MXRecords();
                    mxRecord.setMxServerIp(getIPAddress(recordsValue[5]));
                    mxRecord.setMxServerName(recordsValue[5]);
                    mxRecord.setPriority(recordsValue[4]);
                    mxRecord.setStatus(getRecordStatus(recordsValue[1]));
                    mxRecord.setTtl(recordsValue[1]);
                    dnsReport.addMXRecord(mxRecord);                 
                }
                if (record[i].indexOf("IN SOA") >= 0) {
                    SOARecords soaRecord = new SOARecords();
                    soaRecord.setExpire(recordsValue[9]);                
                    soaRecord.setMasterid(recordsValue[5]);
                    soaRecord.setMinttl(recordsValue[10]);
                    soaRecord.setNameserver(recordsValue[4]);
                    soaRecord.setRefresh(recordsValue[7]);
                    soaRecord.setRetry(recordsValue[8]);
                    soaRecord.setSerial(recordsValue[6]);
                    // SOA status is judged from the retry field [8] rather than from the TTL.
                    soaRecord.setStatus(getRecordStatus(recordsValue[8]));
                    soaRecord.setTtl(recordsValue[1]);
                    // Only SOA lines whose primary name server field is longer than four
                    // characters are kept.
                    if(recordsValue[4].trim().length() > 4)
                        dnsReport.addSOARecord(soaRecord);
                }
            }
        }
        catch (Exception exe) {
            EUMLog.log(moduleName, Util.getStackTrace(exe));
        }
    }

    public  ArrayList parseAnalysisRecords() {
            // The chunks are consumed by index in parseNameServerDetails, one per name-server
            // block and in the same order; null comes back when splitting fails.
            ArrayList analysis = null;
            try{
                analysis = splitRecords(this.nsDomainAnalysis);
            }
            catch(Exception e){
                EUMLog.log(moduleName, Util.getStackTrace(e));
            }        
        return analysis;
    }
    
    public  void parseNameServerDetails() {
        // For each name-server block it finds the server name on the "@" line, the answer lines
        // and the query time, then records resolved IPs, TTLs, a match status against the A
        // records, the glue IP and a per-name glue status. Names absent from nsGlueProps are
        // gathered into one overall glue message set after the loop.
        try {
                ArrayList alist = dnsReport.getARecords();
                ArrayList analysisRecords = parseAnalysisRecords();            
                ArrayList namespace = splitRecords(nameServerDetailsBuffer);
                int i=0,status;                
                String nameServer = null;
                String nsTime = null;
                StringBuffer nsbuff = null;
                StringBuffer glueMismatch = new StringBuffer();
                for ( i = 0; i < namespace.size(); i++) 
                {
                    NameServer nsPerformance = new NameServer();
                    String nsdetails = (String) namespace.get(i);
                    String[] nsvalues = nsdetails.split("\n");
                    nsbuff = new StringBuffer();
                    nsTime = "";
                    nameServer = "";
                    int count = 0;
                    for (int k = 0; k < nsvalues.length; k++) 
                    {
                        // A line such as "... @ns1.example.com example.com" yields
                        // "ns1.example.com" from the text after "@" up to the first space.
                        if (nsvalues[k].indexOf(" @") >= 0) {
                            nameServer = nsvalues[k].split("@")[1].split(" ")[0];
                        } else if ((nsvalues[k].indexOf(";; ANSWER SECTION")) >= 0) {
                            count = 1;
                        } 
                        else if ((nsvalues[k].indexOf(";; Query time")) >= 0) {
                            count = 2;
                            // ";; Query time: 23 msec" splits into ";;", "Query", "time:", "23",
                            // "msec", so index 3 gives "23"; the break stops reading the block
                            // there.
                            nsTime = nsvalues[k].split(" ")[3];
                            break;
                        } else {
                            // count is 1 only inside the answer section; the first blank line ends
                            // it, so later non-blank lines are not collected.
                            if (count == 1) {
                                if (nsvalues[k].trim().length() > 0) {
                                    nsbuff=nsbuff.append(nsvalues[k]+"\n");
                                } else {
                                    count = 0;
                                }
                            }
                        }
                    }
                    String strValue = nsbuff.toString().replaceAll("\t", " ").replaceAll("  ", " ");
                    String[] value = strValue.toString().split("\n");
                    for(int j = 0;j < value.length; j++) {
                        if (value[j] != null && value[j].length() > 1) {
                            String[] val = value[j].split(" ");                    
                            if(cnameRecordsBuffer.toString().trim().length() != 0){
                                nsPerformance.addTtlValues(val[1]);
                                String[] cnameValues = cnameRecordsBuffer.toString().trim().split("\n");
                                for(int k=0;k< cnameValues.length;k++){
                                   String[] cnameValueLine = cnameValues[k].split(" ");
                                   if(cnameValueLine[1].equals("CNAME")) {
                                       nsPerformance.addResolvedIps(cnameValueLine[0]+" ->"+cnameValueLine[2] + "("+cnameValueLine[1]+")");
                                   }
                                   else {
                                       nsPerformance.addResolvedIps(cnameValueLine[0]+" ->"+cnameValueLine[2] + "("+cnameValueLine[1]+") ");
                                   }
                                }
                                break;
                            }
                            nsPerformance.addResolvedIps(val[4]);                   
                            nsPerformance.addTtlValues(val[1]);
                        }
                    }
                    // Status 1 needs a non-zero A record count equal to this server's resolved
                    // entries, e.g. 2 and 2; with no A records the status is 0.
                    if(alist.size()==nsPerformance.getResolvedIps().size() && alist.size()>0) {
                            status = 1;
                    }
                    else {
                        status = 0;
                    }
                    nsPerformance.setNameServerName(nameServer);
                    nsPerformance.setNameserverIp(getIPAddress(nameServer));
                    // A missing analysis chunk for index i throws, which is logged and stops
                    // processing of the remaining name servers.
                    StringBuffer recordSet = new StringBuffer(analysisRecords.get(i).toString());
                    parseRecords(recordSet,nameServer);                
                    String glueIp = null;
                    if(nsGlueProps.get(nameServer) != null){
                        glueIp = nsGlueProps.get(nameServer).toString();
                    } else {
                        glueMismatch.append(nameServer + " ");
                    }
                    // Copies the nsServers entry so the removals below leave the shared map
                    // unchanged.
                    Properties nameDetails = new Properties();
                    if(nsServers.get(nameServer) != null){
                        nameDetails.putAll(nsServers.get(nameServer)); 
                    }
                    HashMap<String,String> glueStatus = null;                      
                    if(nameDetails != null && nameDetails.size()>0) {                    
                        glueStatus = getNameServerStatus(nameDetails,glueRecordbuffer.toString(),nameServer);
                        // If ns1 and ns2 are expected but only ns1 appears in the glue lines, ns1
                        // keeps its computed status and ns2 is marked "Record not available in
                        // root server".
                        if(glueStatus.size() < nameDetails.size()) {
                            Set keys = glueStatus.keySet();
                            Iterator key = keys.iterator();                
                            while(key.hasNext()) {
                                nameDetails.remove(key.next());                        
                            }
                            Enumeration e = nameDetails.keys();
                            while(e.hasMoreElements()) {
                                glueStatus.put(e.nextElement().toString(),"Record not available in root server");
                            }
                        }                                
                    }
                    // glueStatus stays null when nsServers has no entry for this name.
                    nsPerformance.setGlueStatus(glueStatus);
                    if(glueIp!=null && glueIp.length()>1) {
                        nsPerformance.setGlueIp(glueIp);
                    }
                    else {
                        nsPerformance.setGlueIp(getIPAddress(nameServer));
                    }                
                    nsPerformance.setNameServerStatus(status+"");
                    nsPerformance.setResponseTime(nsTime);
                    dnsReport.addNameServer(nsPerformance);   
                }   
                // With ns3.example.com missing the message reads "Missing ns3.example.com in the
                // root server", relying on the space appended after each name.
                if(glueMismatch.toString().trim().length()>1) {
                    dnsReport.setOverallGlueStatus("Missing "+glueMismatch.toString() + "in the root server");  
                }
        }
        catch (Exception exe) {
            EUMLog.log(moduleName, Util.getStackTrace(exe));
        }   
    }
    /***********Method to split read and store the analysis records parsed************************************************/
    public  void parseRecords( StringBuffer records,String nameserver) 
    {
        // Finds the first line containing ";;" and converts only the lines after it into Records;
        // when no line has ";;", index 0 is still skipped unless the chunk has a single line. Each
        // kept line supplies host, TTL, class and type from tokens 0 to 3 and a target built from
        // the rest, and the list is added as one NSRecordsList for the name server.
        int count = 0,i=0,j=0;
        NSRecordsList recordsList = new NSRecordsList();
        ArrayList<Records> arrayOfRecords = new ArrayList();
        Records record;
        recordsList.setNameservername(nameserver);
        String check = records.toString();
        String[] temp = check.trim().split("\n");
         i = 0;
        if (check.contains(";; Truncated")||(check.contains(";;"))) 
        {
            while(!temp[i].contains(";;")) 
            {
                i++;
            }
        }       
        record = null;       
        for (j = 0; j < temp.length; j++)
        {
            if (j > i || temp.length <= 1) 
            {
                count = 0;
                StringBuffer targetValue = new StringBuffer();
                String[] recordValues1 = temp[j].trim().replaceAll("\t", " ").replaceAll("  ", " ").split(" ");                
                // Lines with fewer than four tokens cannot fill the four fixed fields, so they are
                // logged and skipped.
                if(recordValues1.length < 4) {
                    EUMLog.log(moduleName, "Individaul Domain Analysis Record Size<4, Val="+temp[j]);
                    continue;
                }
                record = new Records();
                record.setHostname(recordValues1[0]);
                record.setTtlValue(recordValues1[1]);
                
                record.setClassType(recordValues1[2]);
                record.setRecordType(recordValues1[3]);
                
                // Tokens from index 4 on are joined with trailing spaces; for MX the first one,
                // the priority, is skipped, so "example.com. 300 IN MX 10 mail.example.com." gives
                // target "mail.example.com. ".
                count = 4;     
                int mxflag = 0;//for MX records the priority field is skipped
                while (count < recordValues1.length) 
                {
                    if (record.getRecordType().equals("MX") && mxflag == 0) 
                    {
                        count++;
                        mxflag = 1;
                        continue;
                    }
                    targetValue.append(recordValues1[count]+" ");
                    count++;
                }
                record.setTarget(targetValue.toString());
                arrayOfRecords.add(record);
            }      
        }
        recordsList.setRecordTypes(arrayOfRecords);
        dnsReport.addDomainAnalysis(recordsList);
    }

    public  void parseTraversalDetails() throws Exception{       
            // Builds one RootServer per name in rootServer, paired by index with the chunks of
            // traversalDetailsBuffer; fewer chunks than names throws to the caller. In a chunk
            // with an authority section, lines between that header and the query time line are the
            // delegated NS entries.
            int flag_split = 0; // 1 inside the authority section, 2 at the query time line
            String rootServerPortion = null;
            String querytime = null;
            int j;            
            RootServer traversalDetails;
            String[] servers = rootServer.trim().split(" ");            
            ArrayList queryValues = splitRecords(traversalDetailsBuffer);
            for (j = 0; j < servers.length; j++) {
                 traversalDetails = new RootServer();
                 StringBuffer nameSpacePortion = new StringBuffer();
                 flag_split = 0;
                 rootServerPortion = (String) queryValues.get(j);
                 
                if (rootServerPortion.contains("AUTHORITY SECTION")) {
                    String[] splitRootPortion = rootServerPortion.split("\n");
                   for (int k = 0; k < splitRootPortion.length; k++) {
                    if (splitRootPortion[k].contains(";; AUTHORITY SECTION")) {
                        flag_split++;
                        
                    } else {
                        if (splitRootPortion[k].contains(";; Query time")) {
                            flag_split++;
                        }
                        if (flag_split == 1) {                                
                            nameSpacePortion.append(splitRootPortion[k] + "\n");
                        }
                        if (flag_split == 2) {                               
                            querytime = splitRootPortion[k];
                            flag_split++;
                        }
                    }
                }
                String namespaceString = nameSpacePortion.toString();
                String[] namespace = namespaceString.split("\n");               
                Properties props = new Properties();
                String[] ns_position =null;
                // When the first authority line is an SOA record, no NS names are kept and props
                // stays empty.
                if (!namespace[0].contains("SOA")) 
                {
                    for (int i = 0; i < namespace.length; i++)
                    {
                        if (namespace != null) 
                        {
                            // Removing tabs and all spaces then splitting on "NS" takes the server
                            // name, e.g. "com.\t172800\tIN\tNS\ta.gtld-servers.net." gives
                            // "a.gtld-servers.net.".
                            ns_position = namespace[i].replaceAll("\t", " ").replaceAll(" ", "").split("NS");
                            props.put(i, ns_position[1].trim());
                            traversalDetails.setNameSpaceServers(ns_position[1].trim());
                        }
                    }
                }
                int traversalStatus = 0;   
                // Status 1 means the NS count at this level differs from the name servers already
                // parsed into the report; equal counts give 0.
                if(dnsReport!=null && dnsReport.getNameServer().size()!=props.size()) {
                    traversalStatus = 1;
                }
                traversalDetails.setTraversalStatus(traversalStatus);                
                // From ";; Query time: 23 msec" the text starts two characters after the colon and
                // drops the last five characters " msec", leaving "23".
                String responsetime = querytime.substring(querytime.indexOf(":") + 2,querytime.length() - 5);
                traversalDetails.setResponseTime(responsetime);
               
            }
            // The name and IP are set and the entry added for every root server, even when its
            // chunk has no authority section.
            traversalDetails.setRootServerName(servers[j]);
            traversalDetails.setRootServerIp(getIPAddress(servers[j]));
            dnsReport.addRootServerRecords(traversalDetails);            
            }
    }

    public  void reverseLookUp() throws Exception{
        // Each chunk's first line ends with the queried IP, and the first line after "ANSWER
        // SECTION" supplies the reverse name [0], TTL [1] and resolved name [4]. An exception adds
        // the partly filled object, logs, and ends the loop.
        ArrayList  list =splitRecords(reverseLoookUpBuffer);        
        ReverseLookUp reverseLookUpObject = null ;
        try{
        for (int i = 0; i < list.size(); i++) {
                reverseLookUpObject = new ReverseLookUp();
                String reverseLookUp = (String) list.get(i);
                String[] reverseLookUpLines = reverseLookUp.trim().split("\n");                
                String[] ipAddressLine = reverseLookUpLines[0].split(" ");
                reverseLookUpObject.setIpAddress(ipAddressLine[ipAddressLine.length-1]);
                String reverseIp = null;
                int flag = 0;            
                for(int j=0;j<reverseLookUpLines.length;j++)
                {
                    if(reverseLookUpLines[j].contains("ANSWER SECTION"))
                    {
                        flag = 1;
                        continue;
                    }
                    else if(flag == 1)
                    {
                        reverseIp=reverseLookUpLines[j];
                        // Moving to flag 2 keeps only the first answer line.
                        flag = 2;
                    }
                }
                if(reverseIp!=null)
                {
                    String[] reverseIpValues = reverseIp.replaceAll("\t"," ").split(" ");
                    reverseLookUpObject.setReverseLookUpAddress(reverseIpValues[0]);
                    reverseLookUpObject.setTtl(reverseIpValues[1]);
                    reverseLookUpObject.setResolvedLookUpName(reverseIpValues[4]);
                }
                dnsReport.addReverseLookUp(reverseLookUpObject);
        }
        }
        catch(Exception e){
            dnsReport.addReverseLookUp(reverseLookUpObject);
            EUMLog.log(moduleName, Util.getStackTrace(e));
        }
    }

    private  String getRecordStatus(String value) 
    {
        // TTLs from 300 to 1800 inclusive are "OK" and all others "NOTICE", so 600 is OK and 3600
        // is NOTICE; a non-numeric value throws NumberFormatException to the caller.
        long val = Long.parseLong(value);
        String status = "NOTICE";
        if(val < 300 || val > 1800)
        {
            return status;
        }
        else
        {
            status = "OK";
            return status;
        }
    }
    
    private  String getIPAddress(String domain) {
        // Uses the second space-separated token of the first ipAddress line containing the name;
        // when no line matches it asks InetAddress, and a failed lookup returns "IP not
        // resolvable" instead of throwing.
        String ip = null;
        if(ipAddress.contains(domain)) {
            String[] ipAddressLines = ipAddress.split("\n");
            String[] ipAddress = null;
            for(int i=0;i<ipAddressLines.length;i++) {
                if(ipAddressLines[i].contains(domain)) {
                    ipAddress = ipAddressLines[i].split(" ");
                    ip = ipAddress[1];
                    break;
                }
            }
        }
        else
        {
            try {
                InetAddress inet = InetAddress.getByName(domain);
                ip = inet.getHostAddress().toString();
            }catch (Exception ex) {
                ip="IP not resolvable";
            }
        }
        return ip;
    }

    private void parseGlueRecords()
    {
        try
        {
           nsGlueProps = new Properties();
           nsServers = new HashMap<String, Properties>();
           String[] nsRecords = null;   
           String[] nsValues = null; 
           String[] glueValues = null;
           ArrayList nsrecordlist = splitRecords(this.availableNsBuffer);
           
           int nsrecordlistSize = nsrecordlist.size();
           String[] glueRecords =  glueRecordbuffer.toString().trim().split("\n");
           for(int i=0;i<glueRecords.length;i++) 
           {
               glueValues = glueRecords[i].toString().split(" ");
               // Glue lines whose first token has one character or fewer, such as an empty line,
               // are ignored.
               if(glueValues[0].length()>1)
                {
                    nsGlueProps.put(glueValues[0].toString(),glueValues[1].toString());                
                    if(i < nsrecordlistSize) 
                    {
                                String nsDetails = null;                           
                            nsRecords=nsrecordlist.get(i).toString().trim().split("\n"); 
                            Properties nsprops = new Properties();
                            for(int j=0;j<nsRecords.length;j++) 
                            {                      
                                nsDetails = nsRecords[j].toString();
                                if(!nsDetails.contains("no") && nsDetails.trim().length()!=0) 
                                {


                                nsValues = nsDetails.split(" ");
                                nsprops.put(nsValues[0].toString(), nsValues[1].toString());            
                                }

                            }
                            nsServers.put(glueValues[0].toString(), nsprops);                          
                    }
                    
                }
           }    
        } 
        catch(Exception ex){
            EUMLog.log(moduleName, Util.getStackTrace(ex));
        }
    }
    
    //Gets the glue record ip for the name server name given
    private String getGlueRecordsIp(String nsServer) {
        // Reads the glue map only once parseGlueRecords has filled it; with an empty or absent map
        // it resolves through getIPAddress.
        if(nsGlueProps!=null && nsGlueProps.size()>0){
            String nsServerIp = nsGlueProps.get(nsServer).toString();
            if(nsServerIp!=null){
                return nsServerIp;
            }
            else{
                return getIPAddress(nsServer);
            }
        }
        else {
            return getIPAddress(nsServer);
        }
    }
    
    
    /**
     * nameserverCheck -- properties containing the glue records of both name server and root server in key value pair 
     * compareIp -- glue record response of the name server in check name server 
     * 
     */
    public HashMap<String,String> getNameServerStatus(Properties nameserverCheck,String compareIp,String nameServer) {
        // Each line of compareIp is read as "name ip" and checked against nameserverCheck:
        // matching IPs give "OK", differing ones "Inconsistent glue for name", absent names "The
        // name servers name is missing". Results are keyed by name, so a repeated name keeps the
        // status of its last line.
        String status = null;  
        HashMap<String,String> statusStrings = new HashMap<String,String>();
        String[] glues = compareIp.trim().split("\n");
        String gluesLine;
        String name;
        for(int i=0;i<glues.length;i++) {
            gluesLine = glues[i];
            String[] glueRecords = gluesLine.split(" ");
            if(nameserverCheck.get(glueRecords[0])!=null) {
                name = nameserverCheck.get(glueRecords[0]).toString();
                if(!name.equals(glueRecords[1])) {
                    status="Inconsistent glue for "+ glueRecords[0];     
                }
                else {
                    status="OK";
                }                
            } 
            else {
                status = "The name servers " + glueRecords[0] + " is missing";
            }
            statusStrings.put(glueRecords[0], status);
        }
        return statusStrings;
    }
    
    @Override
    public String toString() {
        // Reports only the domain and whether script output was found.
        StringBuilder sb = new StringBuilder();
        sb.append("Domain=").append(this.domain);
        sb.append(", FileExists=").append(exists);
        return sb.toString();        
    }
    
    public static Record[] lookup(String domain, String nameServer, int recordType)
            throws InvalidTypeException, UnknownHostException, TextParseException {
        // Uses port 53 and no cache.
        return lookup(domain, nameServer, recordType, 53, null);
    }
    
    public static Record[] lookup(String domain, String nameServer, int recordType, int port, Cache dnsCache)
            throws InvalidTypeException, UnknownHostException, TextParseException {
        // A resolver is created for the given name server host and the query is delegated to the
        // resolver-based overload.
        SimpleResolver resolver = new SimpleResolver(nameServer);
        return lookup(domain, resolver, recordType, port, dnsCache);
    }

    public static Record[] lookup(String domain, Resolver resolver, int recordType, int port, Cache dnsCache)
            throws UnknownHostException, TextParseException, InvalidTypeException {
        Record[] records = null;
        if (resolver == null) {
            resolver = new SimpleResolver();
        }
        
        // timeout in seconds
        resolver.setTimeout(5000/1000);
        
        Type.check(recordType);
        if (domain != null && !domain.isEmpty() && port >0) {
            resolver.setPort(port);
            Lookup dnsLookup = new Lookup(domain, recordType);
            dnsLookup.setResolver(resolver);
            dnsLookup.setCache(dnsCache);
            String[] searchPath = null;
            dnsLookup.setSearchPath(searchPath);
            records = dnsLookup.run();
        }
        return records;

    }
}
