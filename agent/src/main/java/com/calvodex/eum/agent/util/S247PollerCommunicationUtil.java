/*
 * Chooses the server URLs and hosts the poller talks to. When the class loads, the customer ID is
 * matched against each data center's license-key pattern to pick a region, and that region
 * supplies fixed hosts and https URLs on port 443. If conf/localsetup.properties exists under the
 * working directory, or no region matches, every getter instead builds its value from
 * ServerAgentConstants. The class also exposes request-type and path constants for callers.
 */
package com.calvodex.eum.agent.util;

import java.io.File;
import java.util.regex.Pattern;

public class S247PollerCommunicationUtil {
	
	/**
	 * Checked once at class load, relative to the process working directory rather than eum.home.
	 */
	public static boolean isLocalSetup = new File("." + File.separator + "conf" + File.separator + "localsetup.properties")
			.exists();
	
	/**
	 * Resolved once at class initialization from the customer ID available at that moment; null
	 * means the ServerAgentConstants fallbacks are used.
	 */
	private static final DataCenter DATACENTER = DataCenter.getDataCenterName(ServerAgentConstants.getCustomerID());
	
    private static final String PROTOCOL = "https";
    
    private static final int PLUS_PORT = 443;
    
    public static final String REQUESTTYPE_POLLER_START = "POLLER_START";
    
    public static final String POLLER_START_CONFIG = "POLLER_START_CONFIG";
    
    public static final String POLLER_START_BATCH_CONFIG = "POLLER_START_BATCH_CONFIG";
    
    public static final String REQUESTTYPE_CONFIG_UPDATE = "CONFIG_UPDATE";
    
    public static final String POLLER_DOWNTIME_FILECOLLECTOR_URL = "/poller/PollerDownTimeFileCollector";
    
    public static final String MONITORS_CONFIG_FETCH_TIME = "MONITORS_CONFIG_FETCH_TIME";

    /**
     * Declaration order matters because getDataCenterName returns the first match, and \w includes
     * underscore, so the US pattern ^\w{5,}$ also matches every prefixed key. "IN_HD_ABCDE" must
     * reach HDFC_INDIA before INDIA, and "US_TC_ABCDE" must reach TCS_US before US. Matching
     * ignores case, so "eu_abcde" selects EUROPE.
     */
    private enum DataCenter {
        EUROPE("^EU_\\w{5,}$", "pluspoller.site24x7.eu", "plus2.site24x7.eu", "plusnetwork.site24x7.eu",
                "dms.zoho.eu"),
        CHINA("^CN_\\w{5,}$", "pluspoller.site24x7.cn", "plus2.site24x7.cn", "plusnetwork.site24x7.cn",
                "dms.zoho.com.cn"),
        HDFC_INDIA("^IN_HD_\\w{5,}$", "hdpluspoller.site24x7.in", "plus2.site24x7.in", "hdplusnetwork.site24x7.in","dms.zoho.in"),
        INDIA("^IN_\\w{5,}$", "pluspoller.site24x7.in", "plus2.site24x7.in", "plusnetwork.site24x7.in","dms.zoho.in"),
        GODADDY("^GD_\\w{5,}$", "gdpoller.site24x7.com", "plus2.site24x7.com", "gdpoller.site24x7.com","dms.zoho.com"),
        AUS("^AU_\\w{5,}$", "pluspoller.site24x7.net.au", "plus2.site24x7.net.au", "plusnetwork.site24x7.net.au","dms.zoho.com.au"),
        JAPAN("^JP_\\w{5,}$", "pluspoller.site24x7.jp", "plus2.site24x7.jp", "plusnetwork.site24x7.jp","dms.zoho.jp"),
        CANADA("^CA_\\w{5,}$", "pluspoller.site24x7.ca", "plus2.site24x7.ca", "plusnetwork.site24x7.ca","dms.zoho.ca"),
        UK("^UK_\\w{5,}$", "pluspoller.site24x7.uk", "plus2.site24x7.uk", "plusnetwork.site24x7.uk","dms.zoho.uk"),
        SAUDI_ARABIA("^SA_\\w{5,}$", "pluspoller.site24x7.sa", "plus2.site24x7.sa", "plusnetwork.site24x7.sa","dms.zoho.sa"),
        TCS_US("^US_TC_\\w{5,}$","tct1pluspoller.site24x7.com","plus2.site24x7.com","tct1plusnetwork.site24x7.com","dms.zoho.com"),
        UAE("^AE_\\w{5,}$","pluspoller.site24x7.ae","plus2.site24x7.ae","plusnetwork.site24x7.ae","dms.zoho.com"),
        SG("^SG_\\w{5,}$","pluspoller.site24x7.sg","plus2.site24x7.sg","plusnetwork.site24x7.sg","dms.zoho.com"),
        US("^\\w{5,}$", "pluspoller.site24x7.com", "plus2.site24x7.com", "plusnetwork.site24x7.com","dms.zoho.com");

        private Pattern licenseKeyPattern;

        private final String plusServerURL;

        private final String plus2ServerURL;
        
        private final String plusNetworkUrl;
        
        private final String dmsServerURL;

        private final String plusServerHost;

        private final String plus2ServerHost;

        private final String plusNetworkHost;

        private final String dmsServerHost;

        DataCenter(String licenseKeyPattern, String plusHostUrl, String plus2HostUrl, String plusNetworkHostUrl, String dmsHostUrl) {
            this.plusServerHost = plusHostUrl;
            this.plus2ServerHost = plus2HostUrl;
            this.plusNetworkHost =plusNetworkHostUrl;
            this.dmsServerHost = dmsHostUrl;
            this.licenseKeyPattern = Pattern.compile(licenseKeyPattern, Pattern.CASE_INSENSITIVE);
            this.plusServerURL = PROTOCOL + "://" + plusHostUrl + ":" + PLUS_PORT;
            this.plus2ServerURL = PROTOCOL + "://" + plus2HostUrl + ":" + PLUS_PORT;
            this.plusNetworkUrl = PROTOCOL+"://"+plusNetworkHostUrl+":"+PLUS_PORT;
            this.dmsServerURL = PROTOCOL+"://"+dmsHostUrl;
        }

        // First data center whose license key pattern matches; US is the catch-all and listed last
        public static DataCenter getDataCenterName(String licenseKey) {
            for (DataCenter dataCenter : DataCenter.values()) {
                if (dataCenter.licenseKeyPattern.matcher(licenseKey).matches()) {
                    return dataCenter;
                }
            }
            // Reached only for keys no pattern accepts, such as "ABCD" (fewer than five word
            // characters) or a key containing a hyphen.
            return null;
        }

        public String getPlusServerURL() {
            return plusServerURL;
        }

        public String getPlus2ServerURL() {
            return plus2ServerURL;
        }
        
        public String getPlusNetworkUrl() {
            return plusNetworkUrl;
        }
        
        public String getDMSServerURL() {
            return dmsServerURL;
        }

        public String getPlusServerHost() {
            return plusServerHost;
        }

        public String getPlus2ServerHost() {
            return plus2ServerHost;
        }

        public String getPlusNetworkHost() {
            return plusNetworkHost;
        }

        public String getDMSServerHost() {
            return dmsServerHost;
        }
    }

    public static String getPlusServerURL() {
        String plusServerURL = PROTOCOL + "://" + ServerAgentConstants.getServerHost() + ":" + ServerAgentConstants.getServerPort();
        if (!isLocalSetup && DATACENTER != null) {
            plusServerURL = DATACENTER.getPlusServerURL();
        }
        return plusServerURL;
    }

    public static String getPlus2ServerURL() {
        // The fallback reads the secondary host and port fields directly rather than through
        // getters.
        String plus2ServerURL = PROTOCOL + "://" + ServerAgentConstants.sECONDARY_HOST + ":" + ServerAgentConstants.sECONDARY_PORT;
        if (!isLocalSetup && DATACENTER != null) {
            plus2ServerURL = DATACENTER.getPlus2ServerURL();
        }
        return plus2ServerURL;
    }
    
    public static String getPlusNetworkUrl() {
        // The fallback pairs the network host with the primary server port, not a separate network
        // port.
        String plusNetworkUrl = PROTOCOL + "://" + ServerAgentConstants.getNetworkServerHost() + ":" + ServerAgentConstants.getServerPort();
        if (!isLocalSetup && DATACENTER != null) {
            plusNetworkUrl = DATACENTER.getPlusNetworkUrl();
        }
        return plusNetworkUrl;
    }

    
    public static String getWMSServerURL() {
        // The fallback has no port, and the region override is the DMS URL, so this method and
        // getDMSServerHost follow the same selection.
        String dmsServerURL = PROTOCOL + "://" + ServerAgentConstants.getWmsServer();
        if (!isLocalSetup && DATACENTER != null) {
            dmsServerURL = DATACENTER.getDMSServerURL();
        }
        return dmsServerURL;
    }

    /**
     * Follows the same selection rule as the URL getters but returns only the host, without
     * protocol or port.
     */
    public static String getPlusServerHost() {
        if (!isLocalSetup && DATACENTER != null) {
            return DATACENTER.getPlusServerHost();
        }
        return ServerAgentConstants.getServerHost();
    }

    public static String getPlus2ServerHost() {
        if (!isLocalSetup && DATACENTER != null) {
            return DATACENTER.getPlus2ServerHost();
        }
        return ServerAgentConstants.sECONDARY_HOST;
    }

    public static String getPlusNetworkHost() {
        if (!isLocalSetup && DATACENTER != null) {
            return DATACENTER.getPlusNetworkHost();
        }
        return ServerAgentConstants.getNetworkServerHost();
    }

    public static String getDMSServerHost() {
        if (!isLocalSetup && DATACENTER != null) {
            return DATACENTER.getDMSServerHost();
        }
        return ServerAgentConstants.getWmsServer();
    }

}
