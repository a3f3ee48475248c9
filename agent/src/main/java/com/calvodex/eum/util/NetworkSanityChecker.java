package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that decides whether the network is reachable by probing URLs in rotation. Callers of
 * isNetworkAvailable may block on lockObject until an up notification or a probe result wakes
 * them.
 */
public class NetworkSanityChecker {

    /**
     * Assigned only inside the synchronized getInstance.
     */
    static NetworkSanityChecker nsc = null;

    // Timer for network availability check
    long lastNetworkCheckedTime = 0;

    // Network status
    boolean networkStatus = true;

    // Track if network is flapping
    boolean downToUp = false;
    long networkDownToUpTime = 0L;
    boolean networkFlap = false;
    long flapDuration = 15*60*1000;	//15 minutes

    long lastNetworkDownTime = 0;

    long lastUpTimeNotified = 0;

    //Counts to reduce the network status updates
    long currentUpCount = 0;
    long currentDownCount = 0;

    // Interval to retry per sites
    int checkInterval = 30 * 1000; //30 sec

    //To not do the check if running from IDE
    boolean isProduction = true;

    //Proxy server details
    String proxyServer="";
    int proxyPort=0;
    String proxyUser="";
    String proxyPass="";
    boolean useProxy = false;

    // Public URL to test in the server for availability
    String publicWebsites[] = {
            "http://www.google.com",
            "http://www.bing.com/",
            "http://www.facebook.com",
            "http://www.yahoo.com",
            "http://www.twitter.com",
            "http://www.apple.com",
            "http://www.aol.com",
            "http://www.vendor.example",
            "http://www.microsoft.com",
            "http://www.wikipedia.org"};

    String[] agentURLs = new String[]{
            "https://singapore-sg.agent.example:8080",
            "https://london-uk.agent.example:8080",
            "https://tokyo-jp.agent.example:8080",
            "https://virginia-us.agent.example:8080",
            "https://chicago-us.agent.example:8080" };

    String[] pollersite24x7URLs = new String[]{
            "http://www.monitor.example",
            "http://wms.mail.example",
            "http://plus.monitor.example"};


    int pwIndex = 0;
    int auIndex = 0;
    int pollerIndex = 0;
    int pollersite24x7Index = 0;	

    NVPair headers[] = {
            new NVPair("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 ( .NET CLR 3.5.30729)"),};

    private NetworkSanityChecker() {

        // A comma-separated override. Each entry is trimmed and kept only if it parses as a URL,
        // starts with "http" and has a non-empty host. Bad entries are logged and skipped, and if
        // none survive the defaults stay.
        String urls = System.getProperty("network_sanity_check_urls", null);
        if(urls != null && !urls.isEmpty())
        {
            List<String> urlList = new ArrayList<String>();
            for(String url : urls.split(",")){
                try {
                    url = Util.trim(url);
                    URL urlObj = new URL(url);
                    if(url.startsWith("http") && urlObj.getHost() != null && !urlObj.getHost().isEmpty())
                    {
                        urlList.add(url);
                    }
                }catch(Exception e){
                    networklogs.log(Level.SEVERE, "Error while parsing network_sanity_check_urls[" + url + "]: "+e.getMessage());
                }
            }

            if(urlList.isEmpty())
                networklogs.log(Level.INFO, "As custom valid public HTTPS URLs for network sanity check is empty, using default HTTP URLs.");
            else{
                // publicWebsites keeps the configured order. The list is shuffled only afterwards,
                // so agentURLs holds the same URLs in random order.
                publicWebsites = urlList.toArray(new String[urlList.size()]);
                Collections.shuffle(urlList);
                agentURLs = urlList.toArray(new String[urlList.size()]);
            }
        }

    }

    public static synchronized NetworkSanityChecker getInstance(){
        if(nsc == null){
            nsc = new NetworkSanityChecker();
        }
        return nsc;
    }

    public void readAndSetProxyDetails(){
        String serverHome = System.getProperty("eum.home");
        if( serverHome == null ) serverHome = ".";
        Properties proxyProps = Util.getFileAsProperties( serverHome + File.separator + "conf" + File.separator + "serveragent.config" );
        // Proxy details are applied when PROXY is "true" or when an ISPRODUCTION key exists at
        // all.
        if((proxyProps.containsKey("PROXY") && proxyProps.getProperty("PROXY").equalsIgnoreCase("true")) || proxyProps.containsKey("ISPRODUCTION")){
            try{
                String proxyHost = Util.getProperty(proxyProps, "PROXY_HOST", "");
                // A missing or unparsable port falls back to 80.
                int proxyPort = Util.parseInt(Util.getProperty(proxyProps, "PROXY_PORT", "80"),80);
                String proxyUserName = Util.getProperty(proxyProps, "PROXY_USERNAME", "");
                String proxyPassWord = Util.getProperty(proxyProps, "PROXY_PASSWORD_ENCRYPTED", "");

                if( ! proxyPassWord.isEmpty() )
                {
                    // The stored password is encrypted. It is decrypted with CUSTOMERID as the
                    // key, and left as is when empty.
                    proxyPassWord = Util.getAesDecryptedHexString(proxyPassWord, Util.getProperty(proxyProps, "CUSTOMERID", ""));
                }
                // A missing ISPRODUCTION value means production, so checks stay on.
                boolean isProduction = Boolean.parseBoolean(Util.getProperty(proxyProps, "ISPRODUCTION", "true"));
                networklogs.log(Level.INFO, " setting IsProduction as " + isProduction);
                setProxyDetails(proxyHost, proxyPort, proxyUserName, proxyPassWord, isProduction);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }


    public boolean isProduction(){
        return isProduction;
    }

    public void setProxyDetails(String h, int p, String un, String pw, boolean isP){
        useProxy = true;
        proxyServer = h;
        proxyPort = p;
        proxyUser = un;
        proxyPass = pw;
        isProduction = isP;

        networklogs.log(Level.INFO, "NETWORKSTATUS::: Proxy Set is " + proxyServer+":"+proxyPort + " // "+proxyUser+":****");
    }

    /**
     * The counter is bumped on every call, so waiters can compare it with their snapshot. The time
     * is recorded only on a down-to-up change. notify wakes one waiting thread, not all.
     */
    public synchronized void notifyNetworkUp(){
        currentUpCount++;
        if(!networkStatus){
            networkStatus = true;
            downToUp = true;
            lastUpTimeNotified = System.currentTimeMillis();
            networkDownToUpTime = lastUpTimeNotified;
        }
        synchronized (lockObject) {
            networklogs.log(Level.INFO, " Up Notification received... breaking the waiting thread....");
            lockObject.notify();
        }
    }

    private String getlocalAgentURL(){
        if(ObjectHolder.isProbe()){
            return getPollerURL();
        }
        else{
            return getAgentURL();
        }
    }

    private String getlocalAgentPublicURL(){
        if(ObjectHolder.isProbe()){
            return getPollerSite24x7URL();
        }
        else{
            return getPublicURL();
        }
    }


    private String getAgentURL(){

        // Round-robin over the list. This is reached only from the synchronized
        // checkExternalConnectivity, so the index is not shared with a concurrent probe.
        if(auIndex == agentURLs.length) auIndex = 0;
        return agentURLs[auIndex++];

    }

    private String getPublicURL(){

        if(pwIndex == publicWebsites.length) pwIndex = 0;
        return publicWebsites[pwIndex++];

    }

    private String getPollerURL(){
        if(ObjectHolder.getPollernetworkcheckurls() != null){
            // The poller list is read from ObjectHolder on each call. When it is null the URL is
            // null, and checkWebsite treats that as reachable.
            if(pollerIndex == ObjectHolder.getPollernetworkcheckurls().length) pollerIndex = 0;
            return ObjectHolder.getPollernetworkcheckurls()[pollerIndex++];
        }
        else return null;
    }

    private String getPollerSite24x7URL(){
        if(pollersite24x7Index == pollersite24x7URLs.length) pollersite24x7Index = 0;
        return pollersite24x7URLs[pollersite24x7Index++];

    }


    public boolean isNetworkAvailable() {
        boolean status = true;
        // Outside production no probe is made and the network is always reported up.
        if(!isProduction){
            networklogs.log(Level.INFO, " returning true without network available check, as it is dev Setupppppp "+isProduction);
            return status;
        }

        long time = System.currentTimeMillis();

        // Counts calls in progress. When more than 10 are pending while status is up,
        // checkExternalConnectivity probes early.
        currentDownCount++;
        //Check if the network is flapping
        if( networkFlap && ( time - lastNetworkDownTime ) < flapDuration ){
            networklogs.log(Level.INFO, " Network is flapping. Hence returning network status as false to avoid false alerts.");
            //Condition 1: It is covered
            //Network is currently down /  down after check / flapping.
            status = false;
            currentDownCount--;
        }else {
            // The flap mark is dropped once the last down is older than flapDuration.
            if( (time - lastNetworkDownTime) > flapDuration ){	//Check if the flap is very old
                networkFlap = false;
            }
            
            // Snapshot taken before waiting. Any later increment of currentUpCount means an up
            // arrived.
            long upCount = currentUpCount;
            //Check for any up notifications.
            boolean noUpNoitficationFlag = !checkForAnyUpNotification(upCount, time);
            if (noUpNoitficationFlag) {
                networklogs.log(Level.INFO, " No Up Notification received. Hence proceed to check external connectivity.");
            	status = checkExternalConnectivity();
            }
            else{
                status = true;
            }
            currentDownCount--;
            
            //Condition 2
            //If network check is performed only after the up time of all monitors, do not allow mobile up/down alternatively.
            if(downToUp){
                // The recovery was recorded after this call started, so this caller's work
                // predates it and is reported as failed.
                if(time < networkDownToUpTime){
                    status = false;
                    networklogs.log(Level.INFO, "Network is detected up only after the isNetworkAvailable is called. Hence return false, to avoid false alerts to those monitor.");
                }
            }
            
        }
        return status;
    }

    /*
     *  Method to check for any up notification. Returns false without waiting if the network is down and
     *  the recheck interval has not passed; otherwise waits up to 5 secs for an up notification.
     */
    private boolean checkForAnyUpNotification(long count, long time){
        boolean upNotified = false;

        //Condition 3
        if( lastUpTimeNotified > time){  //If last up notified time is greater than current time, it means network was detected up while threads are stuck in isNetworkAvailable. Means that monitors might have failed.
            upNotified = true;
            return upNotified;
        }
        /*
		For Conditions 1 and 2, upcount might be zero after network is down.
		And for condition 3, LastUpTime will be in future than 'time'.
         */
        if(!networkStatus && ( time < lastNetworkDownTime || ( time - lastNetworkCheckedTime) < checkInterval) ) return upNotified;

        synchronized (lockObject) {
            // Rechecked under the lock, since notifyNetworkUp may have run between the check above
            // and here.
            if( lastUpTimeNotified > time){	//double check
                networklogs.log(Level.INFO, " lastUpTimeNotified greater than time. So return back in Sync block. lastUpTimeNotified=" + lastUpTimeNotified + ", time="+time);
                upNotified = true;
                return upNotified;
            }
            try{
                networklogs.log(Level.INFO, " Going to wait for 5000 ms..");
                // Wakes on notify from notifyNetworkUp or checkExternalConnectivity, or after 5000
                // ms. Only the counter comparison below decides the result.
                lockObject.wait(5000);	//Wait for 5 secs
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        if (currentUpCount > count) {
            networklogs.log(Level.INFO, " Object.wait break after up notification received...");
            lastUpTimeNotified = System.currentTimeMillis();
            upNotified = true;
        }
        if(!upNotified) networklogs.log(Level.INFO, " There is no up notification received in 5 secs..." );
        return upNotified;
    }

    /*
     * Method to check for external connectivity of the network by making a public http call
     */
    private synchronized boolean checkExternalConnectivity(){
        long upcount = currentUpCount;
        long curTime = System.currentTimeMillis();
        networklogs.log(Level.INFO, " Time Diff >> "+(curTime - lastNetworkCheckedTime));
        //Check if preset time interval has passed or the network is up & current down count is > 10
        if(curTime - lastNetworkCheckedTime >= checkInterval || (networkStatus && currentDownCount > 10)){
            networklogs.log(Level.INFO, " NETWORKSTATUS::  Check for external connectivity from the server "+currentDownCount );
            boolean lastNetworkStatus = networkStatus;//Preserving network status

            //If both the local agent URL and the public URL fail, there is a network problem,
            //provided the upcount remained the same, so that threads are not blocked unnecessarily
            //when an up notification was received while doing the above work.
            if ( !(networkStatus = checkWebsite(getlocalAgentURL())) && !(networkStatus = checkWebsite(getlocalAgentPublicURL())) && upcount == currentUpCount){ //This will test for both Agent and Poller
                networklogs.log(Level.INFO, "NETWORKSTATUS:: Detected Network Problem");
                // Retry every 15 s while down, and return to 30 s on success.
                checkInterval = 15 * 1000; //Check the network now very frequently
                synchronized (lockObject) {
                    networklogs.log(Level.INFO, " External connectivity Failed... breaking the waiting thread....");
                    lockObject.notify();
                }
                //Since it is a problem now, first check whether flapping, then notify NOC.
                if(lastNetworkStatus) {
                    checkFlapping();
                    lastNetworkDownTime = System.currentTimeMillis();
                    networklogs.log(Level.INFO, "NETWORKSTATUS:: Notifying NOC about the problem");
                    notifyNOC();
                }
            }
            else {
                networklogs.log(Level.INFO, " NETWORKSTATUS::  External connectivity is proper ");
                checkInterval = 30 * 1000;	//Reset the next time interval to 30 secs
                if(networkStatus && !lastNetworkStatus){	//If last network status is false
                    networklogs.log(Level.INFO, "NETWORKSTATUS:: Network problem rectified");
                    downToUp = true;
                    networkDownToUpTime = System.currentTimeMillis();
                }
                // A successful probe counts as an up notification for threads waiting in
                // checkForAnyUpNotification.
                currentUpCount++;
                synchronized (lockObject) {
                    networklogs.log(Level.INFO, " External connectivity Success... breaking the waiting thread....");
                    lockObject.notify();
                }
            }
            lastNetworkCheckedTime = System.currentTimeMillis();
        }
        networklogs.log(Level.INFO, "NetworkSanityChecker" + "  Status  :: " + networkStatus);
        return networkStatus;
    }

    //Flapping is marked if the next network down is with in half an hour
    private void checkFlapping() {
        long currentTime = System.currentTimeMillis();
        // Example: previous down 20 minutes ago gives 1,200,000 ms, which is under 1,800,000, so
        // this counts as a flap.
        if( (currentTime - lastNetworkDownTime) < (1000 * 60 * 30) ){	//Up and Down with in an half an hour
            networklogs.log(Level.INFO, " Network is down with in a span of "+(currentTime - lastNetworkDownTime)/1000/60+" minutes. Hence setting networkFlap true.");
            networkFlap = true;
        }
    }


    private boolean checkWebsite(String url){

        HttpClientInterface con = null;
        try {
            if(url == null){
                networklogs.log(Level.INFO, "NETWORKSTATUS:: URL is null. No url is configured for NetworkSanityCheck for Poller. Hence returning true");
                return true;
            }
            con = new HttpConnection5(url);
            con.setSOTimeOut(15);
            con.setTimeout(10000);
            con.setContext("default");
            if(useProxy){
                con.setProxyDetails(proxyServer, proxyPort, proxyUser, proxyPass);
            }

            Response rsp = con.Head(url, "", headers);
            int statusCode = rsp.getStatusCode();
            networklogs.log(Level.INFO, "NETWORKSTATUS::: Status code for url "+url+" is "+statusCode);
           // Only codes 5301 to 5499 count as failure. Any other code, including HTTP 4xx and 5xx,
           // means reachable, and only an exception also fails.
           if ( statusCode > 5300 && statusCode < 5500 ){
                networklogs.log(Level.INFO, "NETWORKSTATUS:: Problem while accessing the URL "+url+",  SC: "+statusCode);
                return false;
            }
        }catch(Exception e){
            networklogs.log(Level.INFO, "NETWORKSTATUS:: Problem while accessing the URL "+url+",  Exception: "+e.getMessage());
            return false;
        }finally{
            // Runs on every path where a connection was created, including early returns.
            if(con!=null) con.shutdown("default");
        }
        return true;
    }


   public  boolean checkLocalService(String service){
    	try{
    		// A case-sensitive substring match. A null service throws inside the try and yields
    		// true.
    		if( service.contains("zoho") ||  service.contains("site24x7") || service.contains("calvodex") || service.contains("charmtracker")){
    		return true;
    		}else{
    		return false;
    		}
    		
    	}catch(Exception e){
    	return true;
    	}
    }
   


    private void notifyNOC(){
    }


    /*******************
     During restart, there might be many pending monitor requests.
     new Thread can wait  here to check for network status
     kind of resource allocation purpose
     *******************/

    class theLock {
    }

    /**
     * The single monitor shared by waiting callers and every notifier.
     */
    private theLock lockObject = new theLock();
    private static Logger networklogs = Logger.getLogger("DEBUG");

    public static void main(String[] args) throws Exception {
        NetworkSanityChecker.getInstance();
    }
}
