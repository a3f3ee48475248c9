/*
 * Holds the agent's shared settings and codes: numeric error and status codes grouped by protocol
 * or product family, string keys for monitor types, commands and request options, and a few values
 * computed once when the class loads. Loading the class runs its static initializers top to
 * bottom: a block that overrides defaults from conf/geckoprops.conf and conf/urlsubagent.conf
 * under eum.home, the loopback lookup, optional logger setup for the real browser agent process,
 * and helper calls that build the DNS field maps, the cipher list and the proxy flag. An
 * initializer can only read fields declared above it, except compile-time constants, which the
 * compiler inlines. The mutable pieces (subagent port and flag, the file key and IV cache, the
 * allowed IP list, and several public sets and lists) are plain statics with no locking. The file
 * key and IV are read lazily from conf/AppServer.xml on first access.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every member is static and is reached as Constants.X. The "all" suppression silences compiler
 * warnings for the whole class, including the raw HashMap and Hashtable use in
 * getAppServerAttribute and the anonymous HashSet subclasses built with double braces.
 */
@SuppressWarnings("all")
public class Constants {

    /**
     * Changed only when geckoprops.conf has the key. Boolean.parseBoolean returns true only for
     * "true" in any letter case, so a value such as "yes" or "1" switches this off.
     */
    public static boolean useQueueManagerForRealBrowser = true;
    // X display the real browser agent is started on (geckoprops.conf displayVariable)
    public static String displayVariable = "";
    /**
     * Both driver paths stay empty unless geckoprops.conf supplies edgeDriverPath or
     * chromeDriverPath.
     */
    public static String edgeDriverPath = "";
    public static String chromeDriverPath = "";
    /**
     * The launch paths are relative to the process working directory and use File.separator, so on
     * Unix this is "./bin/testChromeLaunch.sh" and on Windows the .bat paths read
     * ".\bin\testChromeLaunch.bat".
     */
    public static final String CHROME_TEST_BATCH_PATH =  "."+File.separator+"bin"+File.separator+"testChromeLaunch.bat";
    public static final String CHROME_TEST_SCRIPT_PATH = "."+File.separator+"bin"+File.separator+"testChromeLaunch.sh";
    public static final String EDGE_TEST_BATCH_PATH = "."+File.separator+"bin"+File.separator+"testEdgeLaunch.bat";
    /**
     * Built from File.separator, so on Unix this is "/bin/sh"; on Windows the same expression
     * gives "\bin\sh".
     */
    public static final String UNIX_SHELL_PATH  = File.separator+"bin"+File.separator+"sh";
    // Set by the APM server (KEY, IV in conf/AppServer.xml); FileEncryptUtil encrypts files with them
    private static String fileKey = null;
    /**
     * While fileKey or fileIV is still null, the getters below reread AppServer.xml on every call;
     * a non-null value is cached for the rest of the process.
     */
    private static String fileIV = null;
    /**
     * These three defaults are assigned before the static block runs, because they are declared
     * above it. The block passes subagentPort and testingPlatformThreadCount back to Util.parseInt
     * as the second argument, so they must already hold 9999 and 20 at that point.
     */
    private static int subagentPort = 9999;
    private static int testingPlatformThreadCount = 20;
    private static boolean isSubagentRequired = true;
    /**
     * "SHA-256" is the standard algorithm name that MessageDigest.getInstance accepts.
     */
    public static final String CHECK_SUM_ENCRYPTION_ALGORITHM = "SHA-256";
    public static final String CHILD_RESOURCE_VS_ATTRIBUTE_COUNT_KEY_FOR_TEXTTOXMLPARSER = "childResourceCount";
    /**
     * Uses webnms.rootdir only when both ObjectHolder mode checks are false, otherwise eum.home,
     * then appends "Certificates". If the chosen property is unset, string concatenation puts the
     * literal text "null" at the front of the path.
     */
    public static final String CERTIFICATE_DIRECTORY = (!ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() ? System.getProperty("webnms.rootdir") : System.getProperty("eum.home")) + File.separator + "Certificates";
    /**
     * Chooses eum.home when either ObjectHolder mode check holds or when an extra boolean system
     * property, read through Util.getBooleanValue with a default of false, is true; otherwise
     * webnms.rootdir. CERTIFICATE_DIRECTORY above does not check that extra property, so the two
     * can resolve to different roots.
     */
    public static final String EUM_DIR = (ObjectHolder.isSite24x7() || ObjectHolder.isProbe() || Util.getBooleanValue(System.getProperty("isQSite24x7"), false)) ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir");
    /**
     * When EUM_DIR is null this becomes new File(""), an empty relative path, rather than failing
     * during class load.
     */
    public static final File EUM_DIR_FILEOBJ = EUM_DIR != null ? new File(EUM_DIR) : new File("");
    /**
     * Ends with a separator, so a file name can be appended directly, as in EUM_DIR +
     * "/conf/ftp-uploads/" + name. A null EUM_DIR gives a path starting with "null".
     */
    public static final String BINARY_FILE_DIRECTORY = EUM_DIR + File.separator + "conf" + File.separator + "ftp-uploads" + File.separator;
    public static final String SITE24X7_APM_HEADER_KEY = "Site24x7SyntheticKey";
    public static final String ADDITIONAL_METRIRCS_RESPONSE_CONTENT = "resp";
    public static final String ADDITIONAL_METRIRCS_HEADERS = "ses_hdr";
    public static final String EMPTY_STRING = "";
    public static final String BASIC_AUTH = "B";
    public static final String ACCESS_TOKEN = "A";
    public static final int MAX_PAGE_SIZE_THRESHOLD = 10000;
    public static final X509TrustManager INSECURE_TRUST_MANAGER = new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }
    };

    public static final String JSONENCODEKEY = "a|idcLocUrl|ucc";
    public static final String SITE24X7_USER_AGENT = "Site24x7";
    /**
     * Nanoseconds per millisecond. For example, a System.nanoTime difference of 2,500,000 divided
     * by this gives 2 ms, because long division truncates. MILLISECOND_NANO further down holds the
     * same value.
     */
    public static final long MILLI_IN_NANO_SECONDS = 1000000L;
    /**
     * 1,048,576 bytes. The L suffix keeps this and the derived sizes in long arithmetic.
     */
    public static final long ONE_MB_IN_BYTES = 1024L * 1024L;
    /**
     * 1,073,741,824 bytes. Because this is a long, a product such as ONE_GB_IN_BYTES * 4 =
     * 4,294,967,296 stays exact, although it exceeds Integer.MAX_VALUE.
     */
    public static final long ONE_GB_IN_BYTES = ONE_MB_IN_BYTES * 1024L;
    /**
     * 5,242,880 bytes; the next two constants are 524,288 and 10,485,760.
     */
    public static final long FIVE_MB_IN_BYTES = 5L * 1024L * 1024L;
    public static final long KB_IN_BYTES_512 = 512L * 1024L;
    public static final long TEN_MB_IN_BYTES = 10L * 1024L * 1024L;
    /**
     * Holds the same "_sep_" text as SERVER_DETAILS_DELIMITER and VMWARE_VM_CONFIG_KEY_SEPARATOR,
     * so text joined with one can be split with another.
     */
    public static final String ERROR_MSG_SEPARATOR = "_sep_";
    /**
     * The time zone and the mail collector and worker counts start empty or at zero, and nothing
     * in this class assigns them.
     */
    public static String defaultTimeZone = "";
    public static int smtpDataCollectorCount = 0;
    public static int smtpWorkerThreadCount = 0;
    public static int popDataCollectorCount = 0;
    public static int popWorkerThreadCount = 0;
    public static int imapDataCollectorCount = 0;
    public static int imapWorkerThreadCount = 0;

    static {
        // A single try covers both files, so an exception while reading geckoprops.conf skips
        // urlsubagent.conf entirely and leaves every value still unread at its default. Each key
        // is applied only when present, so a partial file changes only the keys it lists.
        Properties props = new Properties();
        Properties subagentProps = new Properties();
        FileInputStream fileInputStream = null;
        FileInputStream subagentInputStream = null;
        try {
            // With eum.home unset, this path begins with "null" and normally does not exist, so
            // the defaults stay in place.
            File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            if (file.exists()) {
                fileInputStream = new FileInputStream(file);
                props.load(fileInputStream);
                // Each property is read twice, once for the null test and once for the value; an
                // absent key leaves the field as it was initialized above.
                if (props.getProperty("useQueueManagerForRealBrowser") != null) {
                    useQueueManagerForRealBrowser = Boolean.parseBoolean(props.getProperty("useQueueManagerForRealBrowser"));
                }
                if (props.getProperty("displayVariable") != null) {
                    displayVariable = props.getProperty("displayVariable");
                }
                if( props.getProperty("edgeDriverPath") !=null ) {
                	edgeDriverPath = props.getProperty("edgeDriverPath");
                }
                if( props.getProperty("chromeDriverPath") !=null ) {
                	chromeDriverPath = props.getProperty("chromeDriverPath");
                }
                if (props.getProperty("testingPlatformThreadCount") != null) {
                    // The current count, 20 unless changed, goes in as the fallback argument.
                    testingPlatformThreadCount = Util.parseInt(props.getProperty("testingPlatformThreadCount"), testingPlatformThreadCount);
                }
            }

            // Read from the same conf folder as geckoprops.conf, and handled independently of it:
            // a missing urlsubagent.conf leaves the port at 9999 and the flag at true.
            File subagent = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "urlsubagent.conf");
            if (subagent.exists()) {
                subagentInputStream = new FileInputStream(subagent);
                subagentProps.load(subagentInputStream);
                if (subagentProps.getProperty("subagent.port") != null) {
                    // The existing port is passed as the fallback, as with the thread count.
                    subagentPort = Util.parseInt(subagentProps.getProperty("subagent.port"), subagentPort);
                }
                // Properties.get and getProperty return the same string for keys loaded from a
                // file. Boolean.valueOf gives true only for "true" in any letter case, so "no" or
                // a typo turns the subagent off.
                if (subagentProps.get("isSubagentRequired") != null) {
                    isSubagentRequired = Boolean.valueOf(subagentProps.getProperty("isSubagentRequired"));
                }
            }

        } catch (Exception e) {
            // Failures are printed to standard error and do not stop class loading, so the class
            // still initializes with whatever values were set before the exception.
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed in finally whether the loads succeeded or threw; a
                // stream that was never opened is still null and is skipped.
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (subagentInputStream != null) {
                    subagentInputStream.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Computed once during class load, after the config block above and before the logging block
     * below, and never recomputed.
     */
    public static final String PLAYWRIGHT_LOOPBACK_IP = getDefaultLoopbackHostAddress();

    // The real browser agent process sets up its logging before the remaining constants are loaded
    static {
        try {
            // Requires the system property to equal exactly "true", case-sensitive, so "TRUE"
            // skips logger setup. This block runs before getProxyProp further down, which also
            // logs through EUMLog.
            if (System.getProperty("realBrowserAgent") != null && System.getProperty("realBrowserAgent").equals("true")) {
                EUMLog.initializeLog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getDefaultLoopbackHostAddress() {
        try {
            // getAllByName may list IPv6 entries first, which is why the loop checks each
            // address's type instead of taking element 0.
            InetAddress[] localhostAddresses = InetAddress.getAllByName("localhost");
            for (InetAddress address : localhostAddresses) {
                if (address instanceof Inet4Address && address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }

            // Reached when no IPv4 loopback was found. This result is accepted whatever its
            // family, so on a host whose localhost is IPv6-only the answer is the IPv6 loopback
            // text.
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (loopback != null && loopback.isLoopbackAddress()) {
                return loopback.getHostAddress();
            }
        } catch (Exception ignored) {
            // The warning goes through java.util.logging. Execution then falls through to the
            // fixed-address attempt below instead of returning.
            Logger.getLogger(Constants.class.getSimpleName()).log(Level.WARNING, "Loopback address resolution failed, falling back to 127.0.0.1", ignored);
        }

        try {
            return InetAddress.getByAddress(new byte[]{127, 0, 0, 1}).getHostAddress();
        } catch (Exception ignored) {
            return "localhost";
        }
    }


    /**
     * Availability statuses. UNAVAILABLE 0, TROUBLE 2 and CRITICAL 3 are the same numbers that
     * SEVERITIES.getValue returns; MAINTENANCE 7 and NO_STATUS -1 have no severity counterpart.
     */
    public static final int UNAVAILABLE = 0;
    public static final int AVAILABLE = 1;
    public static final int TROUBLE = 2;
    public static final int CRITICAL = 3;
    public static final int MAINTENANCE = 7;
    public static final int NO_STATUS = -1;

    public static final int INVALID_IP_TYPE = -1;

    /**
     * The IP selection values are not in numeric order: IPv4-only is 0, IPv6-only is 1 and both is
     * 2.
     */
    public static final int USE_ONLY_IPV4 = 0;
    public static final int USE_IPV4_IPV6 = 2;
    public static final int USE_ONLY_IPV6 = 1;
    public static final int ERROR_CODE_0 = 0;
    /**
     * 3001 and 3002 form a small group apart from the 1000-series and 5000-series collection
     * codes.
     */
    public static final int CONFIG_NOT_IN_SYNC = 3001;
    public static final int AGENT_TIMEOUT = 3002;
    /**
     * Generic collection codes run 1000 to 1005, with the GraphQL code 1003 declared last.
     */
    public static final int DC_GENERIC_EXCEPTION = 1000;
    public static final int HTTP_ERROR = 1001;
    public static final int DC_UP_STATUS_CODE_ERROR = 1002;
    public static final int DC_TROUBLE_STATUS_CODE_ERROR = 1004;
    public static final int DC_CRITICAL_STATUS_CODE_ERROR = 1005;
    public static final int DC_GRAPHQL_ERROR = 1003;
    /**
     * The 5101 to 5120 family. NO_DC_UPDATE (5120) is declared before 5115 to 5119, so sort by
     * value rather than by position when looking for a free number.
     */
    public static final int DC_EXCEPTION_ERR = 5101;
    public static final int DC_PROTOCOL_ERR = 5102;
    public static final int DC_CLIENT_CERTIFICATE_PASSWORD_ERR = 5015;
    public static final int DC_JSON_SCHEMA_CHECK = 5016;
    public static final int DC_STACKOVERFLOW_ERR = 5103;
    public static final int DC_RUNTIME_ERR = 5104;
    public static final int IP_BLOCKED_IN_DC = 5105;
    public static final int DC_MACHINE_DOWN = 5106;

    /**
     * 5107 to 5114 continue the same family and cover location and connection-manager conditions.
     */
    public static final int ONLY_POST_ALLOWED_DC = 5107;
    public static final int DC_LOCATION_DOWN = 5108;
    public static final int DC_LOCATION_OVERLOADED = 5109;
    public static final int DC_TARGET_SERVER_FAILED_TO_RESPOND = 5110;
    public static final int DC_SINGLE_CLIENT_CONN_MANAGER = 5111;
    public static final int DC_ADAPTER_DETACHED = 5112;
    public static final int DC_CONNECTION_POOL_SHUTDOWN = 5113;
    public static final int NO_RESPONSE_FROM_DC = 5114;
    public static final int NO_DC_UPDATE = 5120;
    public static final int DC_PRIVATE_IP_MONITORING_RESTRICTED = 5115;
    public static final int DC_POSSIBLE_COMMAND_INJECTION = 5116;
    public static final int SCREENSHOT_DC_NOT_SUPPORTED = 5117;
    public static final int DC_INVALID_JSON_RESPONSE = 5118;
    public static final int DC_INVALID_XML_RESPONSE = 5119;

    /**
     * 45001 to 45016 apply to browser-container runs. Some numbers appear under more than one name
     * in this class: 45003 also as NO_RESPONSE_FROM_FIREFOX_DOCKER and 45014 also as
     * DC_PREEMPTIVE_BLOCK, so a reverse lookup from number to name is ambiguous.
     */
    public static final int RBM_FIREFOX_CROME_CRASH_ERROR = 45001;
    public static final int WPA_RETRY_ERROR_CODE = 45002;
    public static final int NO_RESPONSE_FROM_DOCKER = 45003;
    public static final int INVALID_LOCATION_REQUEST = 45004;
    public static final int REALBROWSER_NETWORK_CHANGED = 45006;
    public static final int RBM_DOCKER_SOCKET_NOT_AVAILABLE = 45007;
    public static final int RBM_DOCKER_SOCKET_DC_NO_RESPONSE = 45008;
    public static final int RBM_DOCKER_SOCKET_EOF_ERROR = 45009;
    public static final int RBM_DOCKER_SOCKET_TIMEOUT_ERROR = 45010;
    public static final int RBM_DOCKER_SOCKET_CONNECTION_REFUSED_ERROR = 45011;
    public static final int NOT_ENOUGH_MEMORY = 45012;
    public static final int PLAYWRIGHT_DOCKER_WS_NOT_AVAILABLE = 45014;
    public static final int PLAYWRIGHT_DOCKER_WS_TIMEOUT = 45015;
    public static final int PLAYWRIGHT_DOCKER_WS_ERROR = 45016;
    public static final int WPS_DEVTOOLS_RETRY = 45013;

    /**
     * The 5201 to 5209 family covers local resource, stream, proxy and client errors.
     */
    public static final int DC_NAMING_ERROR = 5201;
    public static final int DC_BUFFER_SPACE_NOT_AVAILABLE = 5202;
    public static final int DC_UNCATCHED_ERRORS = 5203;
    public static final int DC_HTTPRESPONSE_EXP = 5204;
    public static final int DC_TOO_MANY_OPEN_FILES = 5205;
    public static final int DC_READ_FROM_CLOSED_STREAM = 5206;
    public static final int DC_PROXY_FAILURE = 5207;
    public static final int DC_HTTPCLIENT_ERROR = 5208;
    public static final int DC_URL_CONIFIGURATION_ERR = 5209;

    /**
     * Async modes: 0 disabled, 1 disconnected, 2 timeout.
     */
    public static final int ASYNC_DISABLED_MODE = 0;
    public static final int ASYNC_DISCONNECTED_MODE = 1;
    public static final int ASYNC_TIMEOUT_MODE = 2;


    /**
     * Page-load error codes from 12501. ERR_NAME_NOT_RESOLVED (12530) lacks the WPA_ prefix but is
     * in the same range, and 12534 is declared between 12516 and 12517.
     */
    public static final int WPA_ERR_UNABLETOLOAD = 12501;
    public static final int WPA_ERR_ADDRESSRESTRICTED = 12502;
    public static final int WPA_ERR_SERVRNOTFOUND = 12503;
    public static final int WPA_ERR_FILENOTFOUND = 12504;
    public static final int WPA_ERR_OOPS = 12505;
    public static final int WPA_ERR_INVALIDADDRESS = 12506;
    public static final int WPA_ERR_CONXINTERUPTED = 12507;
    public static final int WPA_ERR_DOCEXPIRED = 12508;
    public static final int WPA_ERR_OFFLINEMODE = 12509;
    public static final int WPA_ERR_CONTENTERROR = 12510;
    public static final int WPA_ERR_UNSAFEFILETYPE = 12511;
    public static final int WPA_ERR_CONXRESET = 12512;
    public static final int WPA_ERR_CONXTIMEOUT = 12513;
    public static final int WPA_ERR_ADDRESSMISUNDERSTOOD = 12514;
    public static final int WPA_ERR_PROXYREFUSECONX = 12515;
    public static final int WPA_ERR_UNABLETOFINDPROXY = 12516;
    public static final int WPA_ERR_PROXYAUTHFAILED = 12534;
    public static final int WPA_ERR_PAGENOTREDIRECTING = 12517;
    public static final int WPA_ERR_UNEXPECTEDRESP = 12518;
    public static final int WPA_ERR_SUSPECTATTACK = 12519;
    public static final int WPA_ERR_SUSPECTFORGERY = 12520;
    public static final int WPA_ERR_BLOCKEDBYCONTENTPOLICY = 12521;
    public static final int WPA_ERR_CORRUPTEDCONTENT = 12522;
    public static final int WPA_ERR_REPORTTHISERROR = 12523;
    public static final int WPA_ERR_REMOTEXUL = 12524;
    public static final int WPA_ERR_UNABLESECURECONX = 12525;
    public static final int WPA_ERR_SECURECONXFAILED = 12526;
    public static final int ERR_NAME_NOT_RESOLVED = 12530;
    public static final int WPA_ERR_BAD_GATEWAY = 12532;
    public static final int WPA_ERR_NXDOMAIN = 12533;

    /**
     * Connection errors start at 5301. The two SSL handshake variants are declared as 5323 before
     * 5322, and command-execution and port codes in the 5050s share this block.
     */
    public static final int DC_CONNECT_ERR = 5301;
    public static final int DC_INTERUPTEDIO_ERR = 5302;
    public static final int DC_DESTINATION_NOT_REACHABLE = 5303;
    public static final int DC_EOF_ERR = 5304;
    public static final int DC_HOST_UNREACHABLE = 5305;
    public static final int DC_DOMAIN_UNREACHABLE = 5306;
    public static final int DC_CONNECTION_RESET = 5307;
    public static final int DC_TIMEOUT = 5308;
    public static final int DC_CONNECTION_REFUSED = 5309;
    public static final int DC_PEER_NOTAUTHENTICATED = 5310;
    public static final int DC_NETWORK_UNREACHABLE = 5311;
    public static final int DC_URL_NETWORK_ERR = 5312;
    public static final int DC_CONNECT_TIMEOUT = 5313;
    public static final int DC_NETWORK_ERROR = 5314;
    public static final int DC_RETRY_THIS = 5315;
    public static final int DC_HTTP_ERR = 5316;
    public static final int DC_URL_RESPONSE_ERR = 5317;
    public static final int DC_NOROUTE_TO_HOST = 5318;
    public static final int DC_READ_TIMEOUT = 5319;
    public static final int DC_READ_TIMEOUT_ON_SSL_HANDSHAKE = 5323;
    public static final int DC_CONNECTION_RESET_ON_SSL_HANDSHAKE = 5322;
    public static final int DC_URL_HANG = 5324;
    public static final int DC_URL_HANG_CONNECTION = 5325;
    public static final int DC_URL_HANG_SSL_CONNECTION = 5326;
    public static final int DC_URL_HANG_READING_CONTENT = 5327;
    public static final int DC_CONNECTION_RESET_ON_COMMAND_EXECUTION = 5050;
    public static final int DC_READ_TIMEOUT_IN_COMMAND_RESPONSE = 5051;
    public static final int DC_CLIENT_CERT_EXPIRED = 5702;
    public static final int DC_PORT_IS_AVAILABLE = 5052;
    public static final int DC_TRACEROUTE_NOT_AVAILABLE = 5054;
    public static final int PING_100_PERCENT_PACKETLOSS_WITH_LAST_CONNECTED_HOP = 5344;
    public static final int DC_IPV6_CONNECT_ERR = 5341;
    public static final int DC_NOT_AN_IPV6_DOMAIN = 5342;
    public static final int DC_IPV6_CONNECT_WPA_ERR = 5343;
    /**
     * Pipe-separated code lists are typed as literals rather than built from the constants, so
     * renumbering a constant does not update them. This one holds the connect, interrupted-IO,
     * reset, timeout, refused, connect-timeout and read-timeout codes (5301 to 5319). Splitting
     * with String.split needs the pipe escaped, since a bare "|" regex matches the empty string.
     */
    public static final String S247_NEWLOCATION_CONX_ERRORCODES = "5301|5302|5307|5308|5309|5313|5319";
    /**
     * Page-load codes: unable to load, interrupted, reset, timeout, proxy refused, and the two
     * secure-connection failures (12501 to 12526).
     */
    public static final String S247_RCA_CONX_ERRORCODES = "12501|12507|12512|12513|12515|12525|12526";
    /**
     * Mixes one DNS code (5625) with three certificate codes: expired 6005, untrusted 6009 and
     * host name verification 6002.
     */
    public static final String S247_RCA_ERRORCODES = "5625|6005|6009|6002";


    /**
     * DNS resolution failures use 5401 upward. 5402, 5416 and 5417 are also taken by traceroute
     * and browser element constants further down.
     */
    public static final int DC_UNKOWNHOST_ERR = 5401;
    public static final int DC_DOMAIN_NOT_EXISTS = 5402;
    public static final int DC_NO_RECORDS_FOUND = 5416;
    public static final int DC_DNS_RESOLVE_ERR = 5417;
    /**
     * Declared with the DNS codes but numbered in the 5300 connection range.
     */
    public static final int IP_VERSION_MISMATCH = 5329;

    public static final int DC_URL_HTTP2_NOT_SUPPORTED = 5701;

    /**
     * 5801 to 5803 cover KDC reachability and credential failures.
     */
    public static final int KDC_UNABLE_TO_REACH = 5801;
    public static final int KDC_INVALID_PASSWORD = 5802;
    public static final int KDC_INVALID_PRINCIPAL = 5803;

    /**
     * Mail protocol errors run 5501 to 5518 without gaps.
     */
    public static final int DC_AUTHENTICATION_REQUIRED = 5501;
    public static final int DC_AUTHENTICATION_FAILED = 5502;
    public static final int DC_RELAYING_DISALLOWED = 5503;
    public static final int DC_SERVICE_UNAVAILABLE = 5504;
    public static final int DC_MAILBOX_LOCKED = 5505;
    public static final int DC_FOLDER_NOTFOUND = 5506;
    public static final int DC_MAIL_NOTFOUND = 5507;
    public static final int POP_NOTENABLED = 5508;
    public static final int IMAP_NOTENABLED = 5509;
    public static final int SMTP_CONNECTION_CLOSED = 5510;
    public static final int DC_ADDRESS_REJECTED = 5511;
    public static final int SMTP_ACCESS_DENIED = 5512;
    public static final int DC_TLS_NOT_ENABLED = 5513;
    public static final int SMTP_DAILY_QUOTA_EXCEEDED = 5514;
    public static final int DC_ACCOUNT_TEMPORARILY_UNAVAILABLE = 5515;
    public static final int DC_MAIL_CANT_SEND = 5516;
    public static final int DC_MAIL_REJECTED = 5517;
    public static final int DC_UNABLE_TO_FIND_PATH = 5518;

    /**
     * DNS response codes: 5601 to 5613 for lookup failures and server response codes, then DNSSEC
     * and resolver conditions from 5615 to 5626. 5614 and 5618 to 5619 are not assigned here.
     */
    public static final int DC_TYPE_NOT_FOUND = 5601;
    public static final int DC_UNRECOVERABLE = 5602;
    public static final int DC_QUEUE_FULL = 5603;
    public static final int DC_PREEMPTIVE_BLOCK = 45014;
    public static final int DC_DNS_FORMAT_ERROR = 5604;
    public static final int DC_DNS_SERVFAIL = 5605;
    public static final int DC_DNS_NXDOMAIN = 5606;
    public static final int DC_DNS_NOTIMP = 5607;
    public static final int DC_DNS_REFUSED = 5608;
    public static final int DC_DNS_YXDOMAIN = 5609;
    public static final int DC_DNS_YXRRSET = 5610;
    public static final int DC_DNS_NXRRSET = 5611;
    public static final int DC_DNS_NOTAUTH = 5612;
    public static final int DC_DNS_NOTZONE = 5613;
    public static final int DC_DNS_DNSSEC_FAILED_NO_CHAIN_OF_TRUST = 5620;
    public static final int DC_DNS_OUTDATED_ROOT_KSK = 5615;
    public static final int DC_DNS_DNSSEC_NOT_PERFORMED = 5616;
    public static final int DC_DNS_DNSSEC_NODATA_FAILED = 5617;
    public static final int DC_DNS_DNSSEC_INSECURE = 5621;
    public static final int DC_DNS_DNSSEC_FAILED = 5622;
    public static final int DC_DNS_CNAME_LOOP = 5623;
    public static final int DC_DNS_RECURSION_NOT_AVAILABLE = 5624;
    public static final int DC_DNS_NAMESERVER_HOST_UNAVAILABLE = 5625;
    public static final int DC_DNS_UNABLE_TO_PARSE_DOMAIN = 5626;

    /**
     * Sits in the 5600s, separate from the DNS codes around it.
     */
    public static final int DC_UNSUPPORTED_FILE_FORMAT = 5662;

    /**
     * TLS and certificate failures run 6000 to 6014 without gaps.
     */
    public static final int SSL_CONNECT_ERR = 6000;
    public static final int SSL_NOT_SPPORTED = 6001;
    public static final int SSL_HOST_NAME_VERIFY_FAILED = 6002;
    public static final int SSL_HOST_CLOSED = 6003;
    public static final int SSL_PEER_UNVERIFIED = 6004;
    public static final int SSL_CERT_EXPIRED = 6005;
    public static final int SSL_CERT_CONFORM_FAILED = 6006;
    public static final int SSL_CERT_REVOKED = 6007;
    public static final int SSL_CERT_BLACKLISTED = 6008;
    public static final int SSL_CERT_UNTRUSTED = 6009;
    public static final int SSL_CERT_INCOMPLETE_CERT_CHAIN = 6010;
    public static final int SSL_CERT_INCORRECT_CHAIN_ORDER = 6011;
    public static final int SSL_SELF_SIGNED_CERTIFICATE = 6012;
    public static final int SSL_HANDSHAKE_FAILED = 6013;
    public static final int SSL_CERT_CHAIN_EXPIRED = 6014;

    /**
     * Short protocol tokens, "H1.1" and "H2", rather than the names used on the wire.
     */
    public static final String HTTP_1 = "H1.1";
    public static final String HTTP_2 = "H2";

    /**
     * Domain lookups use 6501 to 6503, and file-transfer errors use 7001 to 7031, with gaps at
     * 7009 and 7012 to 7013.
     */
    public static final int DOMAIN_PARSING_FAILED = 6501;
    public static final int DOMAIN_EXPIRED = 6502;
    public static final int WHOIS_CONNECT_TIMEOUT = 6503;
    public static final int FTP_DOWNLOAD_FILE_FAILED = 7001;
    public static final int FTP_REMOTE_FILE_NOTEXISTS = 7002;
    public static final int FTP_REMOTE_FILE_SIZE_EXCEEDS = 7003;
    public static final int FTP_UPLOAD_FILE_FAILED = 7004;
    public static final int FTP_LOCAL_FILE_NOTEXISTS = 7005;
    public static final int FTP_LOCAL_FILE_SIZE_EXCEEDS = 7006;
    public static final int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD = 7007;
    public static final int FTP_AUTHENTICATION_FAILED = 7008;
    public static final int FTP_FAILED = 7010;
    public static final int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD = 7011;
    public static final int FTP_CONNECT_TIMEOUT = 7014;
    public static final int FTP_NOT_RUNNING = 7015;
    public static final int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD = 7016;
    public static final int FTP_PORT_READ_TIMEOUT = 7017;
    public static final int FTP_SSL_ERROR = 7018;
    public static final int FTP_ERROR_WHILE_OPEN_CHANNEL = 7019;
    public static final int FTP_AUTHENTICATION_TIMEOUT = 7020;
    public static final int SFTP_KEY_AUTH_FAILED = 7021;
    public static final int SFTP_CERT_AUTH_FAILED = 7022;
    public static final int FTP_PASS_AUTH_FAILED = 7023;
    public static final int FURTHER_AUTH_REQUIRED = 7024;
    public static final int SFTP_INVALID_KEY_PASS = 7025;
    public static final int INVALID_SSH_CERT = 7026;
    public static final int INVALID_SSH_PRIVATE_KEY = 7027;
    public static final int INVALID_FTPS_CLIENT_CERT = 7028;
    public static final int SFTP_AUTHENTICATION_FAILED = 7029;
    public static final int SFTP_PUBKEY_AUTH_CONFIGURED_BUT_NOT_USED = 7030;
    public static final int FTP_TIMED_OUT_IN_FILE_IO = 7031;

    /**
     * Ping codes are split across ranges: 8001 to 8004 here, while 100% loss is 5320 and the MTU
     * breach is 5521.
     */
    public static final int PING_PACKET_FILTERED = 8001;
    public static final int PING_PACKETS_EXPIRED_IN_TRANSIT = 8002;
    public static final int PING_100_PERCENT_PACKETLOSS = 5320;
    public static final int ICMP_PACKET_MTU_BREACHED = 5521;
    public static final int ADDRESS_FAMILY_NOT_SUPPORTED = 8003;
    public static final int DC_INVALID_HOSTNAME_OR_IP = 8004;
    /**
     * Expands to 5401, 5305, 5311, 5313, 8001, 8002, 8003, 5108 and 5521. The error codes are
     * compared by value, so renumbering any listed constant changes this set.
     */
    public static final int[] PING_ERROR_CODES = {DC_UNKOWNHOST_ERR, DC_HOST_UNREACHABLE, DC_NETWORK_UNREACHABLE, DC_CONNECT_TIMEOUT, PING_PACKET_FILTERED, PING_PACKETS_EXPIRED_IN_TRANSIT, ADDRESS_FAMILY_NOT_SUPPORTED, DC_LOCATION_DOWN, ICMP_PACKET_MTU_BREACHED};
    /**
     * Both maps come from Util once, at class load. Collections.unmodifiableMap makes put and
     * remove on them throw UnsupportedOperationException.
     */
    public static final Map<String, String[]> PING_LANGUAGE_SPECIFIC_ERROR_MESSAGES = Collections.unmodifiableMap(Util.getLanguageSpecificPingErrorString());
    public static final Map<String, String> PING_LANGUAGE_SPECIFIC_OUTPUT_PATTERNS = Collections.unmodifiableMap(Util.getLanguageSpecificPingOutputPatterns());
    /**
     * SLOW_RESPONSE is a long and TIMEOUT an int, so mixing them in arithmetic promotes to long.
     */
    public static final long SLOW_RESPONSE = 5000L;
    public static final int TIMEOUT = 30000;
    public static final String EMAIL_REGEX = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}";
    /**
     * A "+", one to three digits, an optional bracketed group and two further digit runs, each
     * separator optional. For example "+1 (555) 010-1234" matches as "+", "1", " ", "(555)", " ",
     * "010", "-", "1234".
     */
    public static final String PHONE_REGEX = "\\+?\\d{1,3}[-.\\s]?\\(?\\d{1,4}\\)?[-.\\s]?\\d{1,4}[-.\\s]?\\d{1,9}";
    /**
     * Group 1 captures the quoted src value, so '<script type="m" src="/a.js">' gives "/a.js". At
     * least one character must separate the tag name from src. The LINK and IFRAME patterns work
     * the same way for href and src.
     */
    public static final String SCRIPT_REGEX = "<script[^>]+src=[\"']([^\"']+)[\"']";
    public static final String LINK_REGEX = "<link[^>]+href=[\"']([^\"']+)[\"']";
    public static final String IFRAME_REGEX = "<iframe[^>]+src=[\"']([^\"']+)[\"']";
    /**
     * The href quotes are optional, so '<a href=/x class=y>' gives group 1 "/x", since the capture
     * stops at a quote, '>' or whitespace. REL_REGEX and TARGET_REGEX below use the same
     * optional-quote shape.
     */
    public static final String ANCHOR_REGEX = "<a\\s+[^>]*href=[\"']?([^\"'>\\s]+)[\"']?[^>]*>";
    public static final String REL_REGEX = "rel=[\"']?([^\"'>\\s]+)[\"']?";
    public static final String TARGET_REGEX = "target=[\"']?([^\"'>\\s]+)[\"']?";
    /**
     * Payload formats: 0 is text and 1 is hex.
     */
    public static final int PAYLOAD_TEXT = 0;
    public static final int PAYLOAD_HEX = 1;
    public static final int PORT_UNRECHABLE = 8050;
    public static final int DC_INVALID_INPUT_FORMAT = 8051;
    public static final int DC_EMPTY_RESPONSE = 8052;
    /**
     * Read once from Util at class load, so a locale change later in the process does not change
     * it.
     */
    public static final String DECIMAL_POINT = Util.getSystemDecimalPoint();

    public static final long GECKO_ERROR_FAILED_CONNECT = 2152398861L;
    public static final long GECKO_ERROR_FAILED_DNS = 2152398878L;
    public static final long GECKO_ERROR_FAILED_TIMEOUT = 2152398862L;

    public static final int HOMEPAGE_RECHECK_DCTIMEOUT = 200;
    public static final int HOMEPAGE_XUL_FAILED_TO_GET_WINDOW = 9001;

    public static final int WINDOWS_AZURE_STOPPED = 2001;
    public static final int WINDOWS_AZURE_ALLOCATING_NODE = 2002;
    public static final int WINDOWS_AZURE_PREPARING_NODE = 2003;
    public static final int WINDOWS_AZURE_CREATING_HOST = 2004;
    public static final int WINDOWS_AZURE_STARTING_HOST = 2005;
    public static final int WINDOWS_AZURE_FAILED_TO_START_HOST = 2006;
    public static final int WINDOWS_AZURE_INSTALL_ROLE_ON_HOST = 2007;
    public static final int WINDOWS_AZURE_NOT_LOAD_AND_VALIDATE_IMAGE = 2008;
    public static final int WINDOWS_AZURE_INVALID_VHD = 2009;
    public static final int WINDOWS_AZURE_INSTANTIATE_ROLE_ON_HOST = 2010;
    public static final int WINDOWS_AZURE_STARTING_ROLE = 2011;
    public static final int WINDOWS_AZURE_START_ROLE = 2012;
    public static final int WINDOWS_AZURE_INITIALIZE_ROLE = 2013;
    public static final int WINDOWS_AZURE_UNKNOWN_CERTIFICATE_CONFIGURATION = 2014;
    public static final int WINDOWS_AZURE_UNKNOWN_RESOURCE_TYPE = 2015;
    public static final int WINDOWS_AZURE_INVALID_ENDPOINT_ADDRESS = 2016;
    public static final int WINDOWS_AZURE_MISSING_KEY_IN_CERTIFICATE = 2017;
    public static final int WINDOWS_AZURE_MISSING_CERTIFICATE_HTTPS_ENDPOINT = 2018;
    public static final int WINDOWS_AZURE_INVALID_PACKAGE_DEFINITION = 2019;
    public static final int WINDOWS_AZURE_ADMIN_PERMISSION_IN_TRUSTED_ROOT = 2020;
    public static final int WINDOWS_AZURE_INVALID_CERTIFICATE = 2021;
    public static final int WINDOWS_AZURE_WAITING_ROLE_START = 2022;
    public static final int WINDOWS_AZURE_ROLE_PROCESS_NOT_STARTED = 2023;
    public static final int WINDOWS_AZURE_ROLE_ENVIRONMENT_NOT_ACTIVATED = 2024;
    public static final int WINDOWS_AZURE_ROLE_ENCOUNTERED_ERROR = 2025;
    public static final int WINDOWS_AZURE_ROLE_OFFLINE = 2026;
    public static final int WINDOWS_AZURE_ROLE_UNHEALTHY = 2027;
    public static final int WINDOWS_AZURE_ROLE_UNRESPONSIVE = 2028;
    public static final int WINDOWS_AZURE_ROLE_STABILIZE = 2029;
    public static final int WINDOWS_AZURE_ROLE_ONLINE = 2030;
    public static final int WINDOWS_AZURE_READY = 2031;
    public static final int WINDOWS_AZURE_STARTING = 2032;

    public static final int XENSERVER_VM_RUNNING = 6100;
    public static final int XENSERVER_VM_HALTED = 6101;
    public static final int XENSERVER_VM_PAUSED = 6102;
    public static final int XENSERVER_VM_SUSPENDED = 6103;
    public static final int XENSERVER_HOST_AUTHENTICATION_FAILED = 6104;
    public static final int XENSERVER_TOOL_NOT_INSTALLED_IN_VM = 6105;
    public static final int XENSERVER_HOST_UNAVAILABLE = 6106;

    public static final int OPENSTACK_AUTHENTICATION_FAILED = 6201;
    public static final int OPENSTACK_CONNECTION_FAILED = 6202;
    public static final int OPENSTACK_INVALID_ENDPOINT = 6203;
    public static final int OPENSTACK_PERMISSION_DENIED = 6204;
    public static final int OPENSTACK_SERVICE_ERROR = 6205;
    public static final int OPENSTACK_URL_ERROR = 6206;
    /**
     * Header type tokens are strings: "2" for request headers and "3" for response headers.
     */
    public static final String LINK_VALIDATION_REQUEST_HEADER_TYPE = "2";
    public static final String LINK_VALIDATION_RESPONSE_HEADER_TYPE = "3";

    /**
     * Real-browser version codes are the major version times 100 plus 1 (88 becomes 8801, 125
     * becomes 12501), while the HOMPAGE/HOMEPAGE constants hold the bare major number. Chrome and
     * FF share codes for the same major (10101, 12501), so a code needs its browser type to be
     * read unambiguously.
     */
    public static final int REALBROWSER_DEFAULT_BROWSER_VERSION = 3501;
    public static final int REALBROWSER_DEFAULT_CHROME_BROWSER_VERSION = 6501;
    public static final int REALBROWSER_CHROME_VERSION_88 = 8801;
    public static final int REALBROWSER_CHROME_VERSION_101 = 10101;
    public static final int HOMPAGE_DEFAULT_BROWSER_VERSION = 0;
    public static final int HOMPAGE_CHROME_VERSION_88 = 88;
    public static final int HOMPAGE_CHROME_DEFAULT_VERSION = 65;
    public static final int HOMPAGE_CHROME_VERSION_101 = 101;
    public static final int REALBROWSER_CHROME_VERSION_125 = 12501;
    public static final int HOMPAGE_CHROME_VERSION_125 = 125;
    /**
     * Equals the highest browser type id declared below, WEBKIT_BROWSER_TYPE = 4.
     */
    public static final int TOTAL_BROWSER_TYPES = 4;
    public static final String DOCKER_FF83_IMAGE_NAME = "docker-wpa-rbm-firefox";
    public static final String DOCKER_CH65_IMAGE_NAME = "docker-wpa-rbm";
    public static final String DOCKER_CH88_IMAGE_NAME = "docker-wpa-rbm-v88";
    public static final String DOCKER_V4_IMAGE_NAME = "docker-wpa-rbm-v4";
    public static final String DOCKER_V125_IMAGE_NAME = "docker-wpa-rbm-v125";
    public static final String DOCKER_V145_IMAGE_NAME = "docker-wpa-rbm-v145";
    public static final String PLAYWRIGHT_DOCKER_IMAGE_NAME = "playwright-server";
    public static final int PLAYWRIGHT_DOCKER_START_PORT = 16000;
    public static final int PLAYWRIGHT_DOCKER_DEFACEMENT_START_PORT = 17000;
    /**
     * Relative paths with no leading separator, so they must be joined to a base directory before
     * use.
     */
    public static final String PLAYWRIGHT_HOST_MODULE_REL = "RealBrowser" + File.separator + "playwright";
    public static final String PLAYWRIGHT_HOST_STATUS_FILE = "conf" + File.separator + "playwright_host.status";
    public static final String REALBROWSER_SCRIPT_ENC_KEY = "<REALBROWSER_SCRIPT_ENC_KEY>";


    /**
     * Screenshot formats: 0 is PNG and 1 is WebP.
     */
    public static final int SSTYPE_PNG = 0;
    public static final int SSTYPE_WEBP = 1;

    /**
     * Browser script errors use 9000 to 9024, while the frame, edit and window codes have five
     * digits (90024 to 90026). HOMEPAGE_INSTANCE_ERROR and HOMEPAGE_INVALID_PROTOCOL_ERROR (9015,
     * 9016) share this range.
     */
    public static final int REALBROWSER_GENERIC_EXCEPTION = 9000;
    public static final int REALBROWSER_DYNAMIC_GENERIC_EXCEPTION = 9002;
    public static final int REALBROWSER_TITLE_ASSERTION_FAILED = 9001;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_FRAME = 90024;
    public static final int REALBROWSER_UNABLE_TO_EDIT_ELEMENT = 90025;
    public static final int REALBORWSER_UNABLE_TO_LOCATE_WINDOW = 90026;
    public static final int REALBROWSER_TIMED_OUT_PAGE_LOAD = 9004;
    public static final int REALBROWSER_MODAL_DIALOG_PRESENT = 9005;
    public static final int REALBROWSER_ELEMENT_TIMEOUT = 9006;
    public static final int REALBROWSER_ALERT_NOT_PRESENT = 9007;
    public static final int REALBROWSER_STALE_ELEMENT_REFERENCE = 9008;
    public static final int REALBROWSER_NO_SUCH_WINDOW = 9009;
    public static final int REALBROWSER_ELEMENT_NOT_SCROLLABLE = 9010;
    public static final int REALBROWSER_SCRIPT_SYNTAX_ERROR = 9011;
    public static final int REALBROWSER_SCRIPT_TIMEOUT = 9012;
    public static final int REALBROWSER_INSTANCE_ERROR = 9013;
    public static final int REALBROWSER_OUT_OF_MEMMORY_ERROR = 9014;
    public static final int HOMEPAGE_INSTANCE_ERROR = 9015;
    public static final int HOMEPAGE_INVALID_PROTOCOL_ERROR = 9016;
    public static final int REALBROWSER_WEB_ELEMENT_DISABLED = 9017;
    public static final int REALBROWSER_DYNAMIC_JS_EXECUTION_ERROR = 9024;
    public static final int NO_RESPONSE_FROM_FIREFOX_DOCKER = 45003;
    /**
     * Each FF version has a numeric code, a version string and, for some versions, an installation
     * folder name. The 145 and 147 codes have no folder constant here.
     */
    public static final int REALBROWSER_FF_VERSION_8301 = 8301;
    public static final String REALBROWSER_FF_VERSION_83 = "83.0";
    public static final String REALBROWSER_FF_VERSION_83_FOLDERNAME = "firefoxv83";
    public static final int REALBROWSER_FF_VERSION_10101 = 10101;
    public static final String REALBROWSER_FF_VERSION_101 = "101.0";
    public static final String REALBROWSER_FF_VERSION_101_FOLDERNAME = "firefoxv101";
    public static final int REALBROWSER_FF_VERSION_12501 = 12501;
    public static final String REALBROWSER_FF_VERSION_125 = "125.0";
    public static final int REALBROWSER_FF_VERSION_14501 = 14501;
    public static final String REALBROWSER_FF_VERSION_145 = "145.0";
    public static final int REALBROWSER_FF_VERSION_14701 = 14701;
    public static final String REALBROWSER_FF_VERSION_125_FOLDERNAME = "firefoxv125";
    public static final String REALBROWSER_FF_VERSION_63_FOLDERNAME = "firefoxv63";
    public static final int HOMEPAGE_FF_VERSION_83 = 83;
    public static final int HOMEPAGE_FF_VERSION_101 = 101;
    public static final int HOMEPAGE_FF_VERSION_125 = 125;
    public static final int HOMEPAGE_FF_VERSION_145 = 145;
    public static final int HOMPAGE_CHROME_VERSION_145 = 145;
    public static final int HOMEPAGE_FF_DEFAULT_VERSION_63 = 63;
    public static final String HOMEPAGE_FF_VERSION_63 = "63.0.247";
    /**
     * Browser type ids 1 to 4 pair with the upper-case names below. REALBROWSER_FIREFOX and
     * REALBROWSER_CHROME further down repeat 1 and 2.
     */
    public static final int FIREFOX_BROWSER_TYPE = 1;
    public static final int CHROME_BROWSER_TYPE = 2;
    public static final int EDGE_BROWSER_TYPE = 3;
    public static final int WEBKIT_BROWSER_TYPE = 4;
    public static final String FIREFOX_BROWSER = "FIREFOX";
    public static final String CHROME_BROWSER = "CHROME";
    public static final String EDGE_BROWSER = "EDGE";
    public static final String WEBKIT_BROWSER = "WEBKIT";
    /**
     * The browser network and HTTP codes reuse numbers from the collection ranges: 5301 equals
     * DC_CONNECT_ERR and 5314 equals DC_NETWORK_ERROR.
     */
    public static final int REALBROWSER_COOKIE_KEY_MISSING_ERROR = 5427;
    public static final int REALBROWSER_CONNECTION_ERROR =  5301;
    /**
     * 5301 + 5 = 5306, the same value as DC_DOMAIN_UNREACHABLE.
     */
    public static final int REALBROWSER_DNS_ERROR = REALBROWSER_CONNECTION_ERROR +5;
    public static final int REALBROWSER_NETWORK_ERROR = 5314;
    public static final int REALBROWSER_HTTP_ERROR_UNAUTHORIZED = 5403;
    /**
     * Derived from the unauthorized code 5403: not found is 5404, internal server error 5405 and
     * bad request 5406.
     */
    public static final int REALBROWSER_HTTP_ERROR_NOTFOUND = REALBROWSER_HTTP_ERROR_UNAUTHORIZED +1;
    public static final int REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR = REALBROWSER_HTTP_ERROR_UNAUTHORIZED +2;
    public static final int REALBROWSER_HTTP_ERROR_BADREQUEST = REALBROWSER_HTTP_ERROR_UNAUTHORIZED +3;
    public static final int REALBROWSER_HTTPS_ERROR_BAD_GATEWAY = 5397;
    /**
     * Offsets from 5397: gateway timeout is 5398 and service unavailable 5399.
     */
    public static final int REALBROWSER_HTTPS_ERROR_GATEWAY_TIMEOUT = REALBROWSER_HTTPS_ERROR_BAD_GATEWAY+1;
    public static final int REALBROWSER_HTTPS_ERROR_SERVICE_UNAVAILABLE = REALBROWSER_HTTPS_ERROR_BAD_GATEWAY+2;
    /**
     * Each element failure has four codes, chosen by two conditions: whether a display name exists
     * and whether the URL mismatched. With a name and a mismatch the code is 5407; with neither it
     * is 5410. The not-visible codes 5411 to 5414 follow the same order.
     */
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH = 5407;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5408;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5409;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5410;
    public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH = 5411;
    public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5412;
    public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5413;
    public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5414;
    public static final int REALBROWSER_FORBIDDEN_URL_ERROR = 5415;
    public static final int ELEMENT_NOT_VISIBLE_IN_KEYWORD_CHECK = 5416;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_IN_KEYWORD_CHECK = 5417;
    public static final int ELEMENT_NOT_VISIBLE_IN_ASSERT_ELEMENT = 5418;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_IN_ASSERT_ELEMENT = 5419;
    public static final int REALBROWSER_NAVIGATION_MISMATCH_URL = 5421;
    public static final int REALBROWSER_KEYWORD_MISSING_FROM_IDENTIFIER = 5423;
    public static final int REALBROWSER_KEYWORD_EXISTS_IN_IDENTIFIER = 5425;
    public static final int SAAS_MATCHING_SCRIPT_NOT_FOUND = 5426;
    /**
     * An alias of 5427, so this failure and a missing cookie key report the same number.
     */
    public static final int SAAS_UNABLE_WRITE_SCRIPT_IN_DISK = REALBROWSER_COOKIE_KEY_MISSING_ERROR;
    public static final int SAAS_TEMPLATE_CHANGE = 5428;
    /**
     * 11001 is also DEFACEMENT_REFERENCE_FILE_NOT_FOUND further down.
     */
    public static final int SAAS_ERROR_AUTH_FAILURE = 11001;


    /**
     * 8000 sits just below the ping-specific codes that start at 8001.
     */
    public static final int PROBE_DOWN_ERROR = 8000;

    public static final int TRACEROUTE_PACKAGE_NOT_SUPPORTED = 5404;
    public static final int TRACEOUTE_CMD_NOT_FOUND = 5402;
    /**
     * Virtualization errors run from 10001 and are declared out of order (10019, 10008, 10012 at
     * the end). 10020 is shared with DEBUG_PING_SUCCESS below.
     */
    public static final int VMWARE_INVALID_LOGIN = 10001;
    public static final int VMWARE_REMOTE_EXCEPTION = 10002;
    public static final int VMWARE_MALFORMED_URL = 10003;
    public static final int VMWARE_APITYPE_FAILURE = 10004;
    public static final int VMWARE_EXCEPTION_OCCURED = 10005;
    public static final int VMWARE_POWER_OFF = 10006;
    public static final int VMWARE_NOTEXISTS = 10009;
    public static final int ORPHANED_VM = 10010;
    public static final int INACCESSIBLE_VM = 10013;
    public static final int INVALID_VM = 10014;
    public static final int DISCONNECTED_VM = 10015;
    public static final int DISCONNECTED_ESX = 10016;
    public static final int NOT_RESPONDING = 10017;
    public static final int INACCESSIBLE_DATASTORE = 10018;
    public static final int VMWARE_RESOURCE_NOT_FOUND = 10020;
    public static final int VCENTER_EXCEPTION_OCCURED = 10019;
    public static final int VCENTER_DATAPARSINGEXCEPTION = 10008;
    public static final int VMWARE_CONNECTION_ISSUE = 10012;
    /**
     * 10100 to 10105 cover backup-server failures; 10101 also appears as two real-browser version
     * codes.
     */
    public static final int VEEAM_ERROR_DC = 10100;
    public static final int VEEAM_HOST_UNREACHABLE = 10101;
    public static final int VEEAM_SERVICE_NOT_RUNNING = 10102;
    public static final int VEEAM_INVALID_LOGIN = 10103;
    public static final int VEEAM_MAX_LOGIN_ATTEMPTS = 10104;
    public static final int VEEAM_BACKUP_SERVER_NOT_FOUND = 10105;
    /**
     * Diagnostic results run 10020 to 10040, paired as found/not found or healthy/failed per
     * object kind.
     */
    public static final int DEBUG_PING_SUCCESS = 10020;
    public static final int DEBUG_PING_FAILURE = 10021;
    public static final int DEBUG_CREDENTIALS_VALID = 10022;
    public static final int DEBUG_CREDENTIALS_INVALID = 10023;
    public static final int DEBUG_HOST_FOUND = 10024;
    public static final int DEBUG_HOST_NOT_FOUND = 10025;
    public static final int DEBUG_HOST_HEALTHY = 10026;
    public static final int DEBUG_HOST_DISCONNECTED = 10027;
    public static final int DEBUG_HOST_POWERED_OFF = 10028;
    public static final int DEBUG_HOST_MAINTENANCE = 10029;
    public static final int DEBUG_VM_FOUND = 10030;
    public static final int DEBUG_VM_NOT_FOUND = 10031;
    public static final int DEBUG_VM_HEALTHY = 10032;
    public static final int DEBUG_VM_POWERED_OFF = 10033;
    public static final int DEBUG_VM_SUSPENDED = 10034;
    public static final int DEBUG_DATASTORE_FOUND = 10035;
    public static final int DEBUG_DATASTORE_NOT_FOUND = 10036;
    public static final int DEBUG_DATASTORE_HEALTHY = 10037;
    public static final int DEBUG_DATASTORE_INACCESSIBLE = 10038;
    public static final int DEBUG_CONNECTION_ERROR = 10039;
    public static final int DEBUG_INVALID_VCENTER_CREDS = 10040;

    /**
     * Database and cache families each take their own hundred: 12000s, 12050s, 12100s, 12200s,
     * 12300s and 12400s.
     */
    public static final int REDIS_AUTHENTICATION_FAILURE = 12000;
    public static final int REDIS_INVALID_PORT = 12001;
    public static final int REDIS_UNKNOWN_HOST = 12002;
    public static final int REDIS_CONNECTION_REFUSED = 12003;
    public static final int REDIS_SOCKET_TIMEOUT = 12004;
    public static final int REDIS_AUTHORIZATION_FAILURE = 12005;

    public static final int CASSANDRA_AUTHENTICATION_FAILURE = 12050;
    public static final int CASSANDRA_CONNECTION_REFUSED = 12051;

    public static final int MYSQL_UNKNOWN_HOST = 12100;
    public static final int MYSQL_SERVER_DOWN = 12101;
    public static final int MYSQL_UNKNOWN_DB = 12102;
    public static final int MYSQL_NOT_ALLOWED = 12103;
    public static final int MSQL_ACCESS_DENIED = 12104;
    public static final int MYSQL_NOT_CONNECTED = 12105;
    public static final int MYSQL_SLOWLOG_ACCESSDENIED = 12106;

    public static final int MEMCACHE_UNKNOWN_HOST = 12200;
    public static final int MEMCACHE_CONNECTION_REFUSED = 12201;
    public static final int MEMCACHE_SOCKET_TIMEOUT = 12202;
    public static final int MEMCACHE_CMD_ERROR = 12203;
    public static final int MEMCACHE_VALUE_NOT_STORED = 12204;
    public static final int MEMCACHE_PERSISTENCE_ERROR = 12205;

    public static final int MONGO_CONNECTION_REFUSED = 12400;
    public static final int MONGO_AUTHENTICATION_FAILURE = 12401;
    public static final int MONGO_SOCKET_TIMEOUT = 12402;

    public static final int POSTGRES_STATEMENT_ERROR = 12300;
    public static final int POSTGRES_UNKNOWN_HOST = 12301;
    public static final int POSTGRES_SERVER_DOWN = 12302;
    public static final int POSTGRES_HOST_PORT_ERROR = 12303;
    public static final int POSTGRES_SERVER_NOT_RUNNING = 12304;
    public static final int POSTGRES_ACCESS_DENIED = 12305;
    public static final int POSTGRES_DB_NOTAVAILABLE = 12306;
    public static final int POSTGRES_AUTH_ERROR = 12307;
    public static final int POSTGRES_HBA_AUTH_ERROR = 12308;
    public static final int POSTGRES_PORT_OUT_OF_RANGE = 12309;
    public static final int POSTGRES_TIME_OUT = 12310;

    /**
     * Cloud API states and errors run 11203 to 11219; instance states use 11103 to 11106.
     */
    public static final int AWS_REBOOTING = 11203;
    public static final int AWS_CREATING = 11204;
    public static final int AWS_INCOMPLETESIGNATURE = 11205;
    public static final int AWS_INVALIDACTION = 11206;
    public static final int AWS_BLOCKED = 11207;
    public static final int AWS_INVALIDPARAMETER = 11208;
    public static final int AWS_PENDINGVERIFICATION = 11209;
    public static final int AWS_MISSINGACTION = 11210;
    public static final int AWS_VALIDATIONERROR = 11211;
    public static final int AWS_THROTTLING = 11212;
    public static final int AWS_AUTHFAILURE = 11213;
    public static final int AWS_INVALIDCLIENTTOKENID = 11214;
    public static final int AWS_UNAUTHORIZEDOPERATION = 11215;
    public static final int AWS_SERVICEUNAVAILABLE = 11216;
    public static final int AWS_INTERNALERROR = 11217;
    public static final int AWS_UNAVAILABLE = 11218;
    public static final int AWS_REQUESTTIMEOUT = 11219;
    public static final int AWS_DBINSTANCENOTFOUND = 999999998;
    public static final int AWS_COMMONERROR = 999999999;

    public static final int EC2_SHUTTING_DOWN = 11103;
    public static final int EC2_STOPPING = 11104;
    public static final int EC2_STOPPED = 11105;
    public static final int EC2_TERMINATED = 11106;

    /**
     * WebSocket check failures run 12601 to 12605.
     */
    public static final int DC_WS_PING_FAILURE = 12601;
    public static final int DC_WS_PONG_TIMEOUT = 12602;
    public static final int DC_WS_PING_NOT_REACHED = 12603;
    public static final int DC_WS_PAYLOAD_NOT_REACHED = 12604;
    public static final int DC_WS_PAYLOAD_FAILURE = 12605;

    /**
     * Maps alert levels to stored status values. Declaration order matters: getHighSeverity ranks
     * by ordinal, so UNAVAILABLE outranks CRITICAL, which outranks TROUBLE, despite their numbers.
     */
    public enum SEVERITIES {
        /**
         * The first argument is the severity and the second the stored value. Only UNAVAILABLE has
         * different numbers (1 and 0); the value matches the class status constants UNAVAILABLE 0,
         * TROUBLE 2 and CRITICAL 3.
         */
        UNAVAILABLE(1, 0), CRITICAL(3, 3), TROUBLE(2, 2);

        /**
         * Package-private and not final, so other code in this package could overwrite them on the
         * shared enum constants.
         */
        int severity;
        int value;

        SEVERITIES(int severity, int value) {
            this.severity = severity;
            this.value = value;
        }

        public int getSeverity() {
            return this.severity;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Switches on the stored value, not on the severity field: 0 gives UNAVAILABLE, 2 TROUBLE
         * and 3 CRITICAL. Any other input, including 1 (UNAVAILABLE's severity field), returns
         * null.
         */
        public static SEVERITIES parseToSeverities(int severity) {
            SEVERITIES s = null;
            switch (severity) {
                case 0:
                    s = SEVERITIES.UNAVAILABLE;
                    break;
                case 2:
                    s = SEVERITIES.TROUBLE;
                    break;
                case 3:
                    s = SEVERITIES.CRITICAL;
                    break;
            }
            return s;
        }

        /**
         * Returns -1 for a null or empty set. Otherwise it returns the value of the member with
         * the lowest ordinal, so iteration order does not affect the answer. For example,
         * {TROUBLE, CRITICAL} gives CRITICAL's value 3, and any set containing UNAVAILABLE gives
         * 0.
         */
        public static int getHighSeverity(Set<SEVERITIES> severities) {
            if (severities == null || severities.isEmpty()) {
                return -1;
            }

            Iterator<SEVERITIES> iter = severities.iterator();
            SEVERITIES highSeverity = iter.next();
            while (iter.hasNext()) {
                SEVERITIES severity = iter.next();
                // compareTo on an enum compares ordinals, so a negative or zero result keeps the
                // current candidate; ties happen only for the same constant.
                highSeverity = (highSeverity.compareTo(severity) <= 0) ? highSeverity : severity;
            }
            return highSeverity.getValue();
        }
    }

    /**
     * Change kinds. CHANGED has the same value as DELETED (2), so once a number is stored the two
     * cannot be told apart.
     */
    public static final int ADDED = 0;
    public static final int MODIFIED = 1;
    public static final int DELETED = 2;
    public static final int CHANGED = 2;

    /**
     * Page rendering modes 1 to 3; the two puppeteer modes differ only in alert handling.
     */
    public static final int PHANTHOM_MODE = 1;
    public static final int PUPPETEER_MODE_WITHOUT_ALERT = 2;
    public static final int PUPPETEER_MODE_WITH_ALERT = 3;

    /**
     * Change codes pair up by element kind: "added" is even and "modified" is added + 1, so a
     * script is 11006/11007 and an iframe 11014/11015.
     */
    public static final int DEFACEMENT_REFERENCE_FILE_NOT_FOUND = 11001;
    public static final int DEFACEMENT_PAGE_LOADING_ERROR = 11002;
    public static final int DEFACEMENT_PHANTOM_JS_EXECUTION_FAILURE = 11003;
    public static final int DEFACEMENT_TEXT_CONTENT_MODIFIED = 11004;
    public static final int DEFACEMENT_PAGE_MODIFIED = 11005;
    public static final int DEFACEMENT_SCRIPT_ADDED = 11006;
    public static final int DEFACEMENT_SCRIPT_MODIFIED = 11007;
    public static final int DEFACEMENT_IMG_ADDED = 11008;
    public static final int DEFACEMENT_IMG_MODIFIED = 11009;
    public static final int DEFACEMENT_ANCHOR_ADDED = 11010;
    public static final int DEFACEMENT_ANCHOR_MODIFIED = 11011;
    public static final int DEFACEMENT_LINK_ADDED = 11012;
    public static final int DEFACEMENT_LINK_MODIFIED = 11013;
    public static final int DEFACEMENT_IFRAME_ADDED = 11014;
    public static final int DEFACEMENT_IFRAME_MODIFIED = 11015;

    public static final int XML_PARSE_ERROR = 14001;
    public static final int FAILED_TO_GET_RESPONSE = 14002;

    /**
     * gRPC failures run 13000 to 13010; 13009 is declared after 13010.
     */
    public static final int GRPC_NO_SUCH_SERVICE = 13000;
    public static final int GRPC_NO_SUCH_METHOD = 13001;
    public static final int GRPC_RESPONSE_LIMIT_EXHAUSTED = 13002;
    public static final int GRPC_INVALID_PROTO_BUFF_MESSAGE = 13003;
    public static final int GRPC_PROTO_FILE_PARSE_ERROR = 13004;
    public static final int GRPC_FAILED = 13005;
    public static final int GRPC_STAUS_ERR = 13006;
    public static final int GRP_NOT_SUPPORTED_ON_SERVER = 13007;
    public static final int GRP_NON_UNARY_METHOD = 13008;
    public static final int GRPC_NOT_SUPPORTED_METHOD_BINARY = 13010;
    public static final int GRPC_HEALTH_CHECK_SERVICE_NOT_SERVING_STATUS = 13009;

    /**
     * Application server families are spaced by ten (25000, 25010, 25020, 25030), and the last one
     * spans 25050 to 25063, covering its database checks.
     */
    public static final int WEBSPHERE_CANNOT_CREATE_SOAP_CONNECTOR = 25000;
    public static final int WEBSPHERE_INVAILD_CREDENTIALS = 25001;
    public static final int WEBSPHERE_PMI_NOT_ENABLED = 25002;
    public static final int WEBSPHERE_NODE_OR_SERVER_NOT_FOUND = 25003;

    public static final int JBOSS_CONNECTION_FAILURE = 25010;
    public static final int JBOSS_AUTHENTICATION_FAILURE = 25011;
    public static final int JBOSS_SERVER_STOPPED = 25012;
    public static final int JBOSS_LAUNCHTYPE_MISMATCH = 25013;
    public static final int JBOSS_HOST_CONTROLLER_NOT_FOUND = 25014;

    public static final int GLASSFISH_CONNECTION_FAILURE = 25020;
    public static final int GLASSFISH_AUTHENTICATION_FAILURE = 25021;
    public static final int GLASSFISH_JNDI_LOOKUP_FAILURE = 25022;
    public static final int GLASSFISH_AMX_BOOT_FAILURE = 25023;
    public static final int GLASSFISH_CONNECTION_TIMEOUT = 25024;
    public static final int GLASSFISH_SSL_FAILURE = 25025;
    public static final int GLASSFISH_SERVER_STOPPED = 25026;

    public static final int SAP_CONNECTION_FAILURE = 25030;
    public static final int SAP_AUTHENTICATION_FAILURE = 25031;
    public static final int SAP_JCO_MISSING = 25032;
    public static final int SAP_ABAP_EXCEPTION = 25033;
    public static final int SAP_ABAP_RUNTIME_FAILURE = 25034;
    public static final int SAP_ABAP_MESSAGE_ERROR = 25035;
    public static final int SAP_FUNCTION_CALL_EXCEPTION = 25036;
    public static final int SAP_ILLEGAL_ARGUMENT = 25037;
    public static final int SAP_CONVERSION_FAILED = 25038;
    public static final int SAP_ILLEGAL_STATE = 25039;
    public static final int SAP_ILLEGAL_EXCEPTION = 25040;
    public static final int SAP_JCO_UNKNOWN_ERROR = 25041;

    public static final int EBS_INVALID_PORT = 25050;
    public static final int EBS_AUTHENTICATION_FAILURE = 25051;
    public static final int EBS_CONNECTION_TIMEOUT = 25052;
    public static final int EBS_CONNECTION_FAILURE = 25053;
    public static final int EBS_UNEXPECTED_ERROR = 25054;
    public static final int EBS_CONNECTION_REFUSED = 25055;
    public static final int EBS_UNKNOWN_HOST = 25056;
    public static final int EBS_URL_NOT_FOUND = 25057;
    public static final int EBS_HTTP_ERROR = 25058;

    public static final int EBS_DB_CONNECTION_FAILURE = 25059;
    public static final int EBS_DB_AUTHENTICATION_FAILURE = 25060;
    public static final int EBS_DB_HOST_UNREACHABLE = 25061;
    public static final int EBS_DB_INVALID_SERVICE = 25062;
    public static final int EBS_DB_CONNECTION_TIMEOUT = 25063;

    /**
     * Monitor type keys. They are matched as exact strings elsewhere in this class, so spelling
     * and punctuation such as "URL-SEQ" or "PORT_FTP" are part of the contract.
     */
    public static final String SEQ = "SEQUENCE";
    /**
     * A pipe-separated list of three type keys, kept as a literal rather than built from RESTAPI,
     * SOAP and URL.
     */
    public static final String HTML_RESPONSE_REQUIRED_MONITORS = "RESTAPI|SOAP|URL";
    public static final String URL = "URL";
    public static final String CURL = "CURL";
    public static final String URLSEQ = "URL-SEQ";
    public static final String RESTAPISEQ = "RESTAPISEQ";
    public static final String WEBCLUSTER = "WEB_CLUSTER";
    public static final String URLSEQURL = "URL-SEQURL";
    public static final String MCP_API = "MCP_API";
    /**
     * Compiles "RESTAPISEQ|WEB_CLUSTER|REST-API-METRIC". REST_API_METRIC is declared further down
     * but works here because it is a compile-time constant that the compiler inlines; as a
     * non-constant it would still be null at this point and the pattern would contain "null". With
     * Matcher.matches the whole input must equal one alternative, whereas find accepts any string
     * that contains one.
     */
    public static final Pattern SEQUENCE_PATTERN = Pattern.compile(RESTAPISEQ + "|" + WEBCLUSTER + "|" + Constants.REST_API_METRIC);
    public static final String URL_MULTIPART = "FILEUPLOAD";
    public static final String DNS = "DNS";
    public static final String SMTP = "SMTP";
    public static final String POP = "POP";
    public static final String IMAP = "IMAP";
    public static final String MAIL = "MAIL";
    public static final String GRPC = "GRPC";
    public static final String API_METRICS = "API_METRICS";
    public static final String REST_API_METRIC="REST-API-METRIC";
    public static final String HOMEPAGE = "HOMEPAGE";
    public static final String PORT = "PORT";
    public static final String UDP = "UDP";
    public static final String PORTPOP = "PORT-POP";
    public static final String PORTSMTP = "PORT-SMTP";
    public static final String PORTFTP = "PORT_FTP";
    public static final String PING = "PING";
    public static final String FTP = "FTP";
    public static final String RESTAPI = "RESTAPI";
    public static final String TRACEROUTEMONITOR = "TRACEROUTE";
    public static final String MTR = "MTR";
    public static final String RCA = "RCA";
    public static final String SSL_CERT = "SSL_CERT";
    public static final String DOMAINEXPIRY = "DOMAINEXPIRY";
    public static final String REALBROWSER = "REALBROWSER";
    public static final String SCREENSHOT = "SCREENSHOT";
    public static final String SAAS_APPLICATION = "SAAS_APPLICATION";
    public static final String SOAP = "SOAP";
    public static final String WEBSITEDEFACEMENT = "WEBSITEDEFACEMENT";
    public static final String HEADERSCAN = "HEADERSCAN";
    public static final String WS_PORT="WS_PORT";
    public static final String RCADC = "RCADC";
    public static final String TEST_PLATFORM = "TESTPLATFORM";
    public static final String UPTIME_URL = "UPTIMEURL";
    public static final String S3ENDPOINT = "S3ENDPOINT";
    public static final String WEBSOCKET = "WEBSOCKET";
    public static final String LDAP = "LDAP";
    public static final String NTP = "NTP";
    public static final String SERVER = "SERVER";
    public static final String PROBE = "PROBE";
    public static final String MID_SERVER = "MID_SERVER";
    public static final String VMWAREESX = "VMWAREESX";
    public static final String VMWAREVM = "VMWAREVM";
    public static final String VEEAM_ENTERPRISEMANAGER = "VEEAM_ENTERPRISEMANAGER";
    public static final String VEEAM_BACKUPSERVER = "VEEAM_BACKUPSERVER";
    public static final String VEEAM_AZUREAPPLIANCE = "VEEAM_AZUREAPPLIANCE";
    public static final String COMMVAULT_COMMANDCENTER = "COMMVAULT_COMMANDCENTER";
    public static final String VMWARE_VXRAIL = "VMWARE_VXRAIL";
    public static final String VCENTER = "VCENTER";
    public static final String DATASTORE = "DATASTORE";
    public static final String DATASTORE_SNAPSHOTS = "DATASTORE_SNAPSHOTS";
    public static final String DATASTORECLUSTER = "DATASTORECLUSTER";
    public static final String OPENSTACK = "OPENSTACK";
    public static final String VMWAREESX_HARDWARE = "VMWAREESX_HARDWARE";
    public static final String REDIS = "REDIS";
    public static final String MYSQL = "MYSQL";
    public static final String MEMCACHE = "MEMCACHE";
    public static final String VMWARE_RESOURCEPOOL = "VMWARE_RESOURCEPOOL";
    public static final String HORIZONVIEW = "HORIZONVIEW";
    public static final String VMWARECLUSTER = "VMWARECLUSTER";
    /**
     * The second literal starts with "|", which keeps the join correct; without it the text would
     * read "VCENTERDATASTORE_SNAPSHOTS".
     */
    public static final String VMWARE_MONITORTYPES = "VMWAREESX|VMWAREVM|DATASTORE|VMWARE_RESOURCEPOOL|VMWAREESX_HARDWARE|VCENTER" +
            "|DATASTORE_SNAPSHOTS|VMWARECLUSTER|DATASTORECLUSTER";
    public static final String TLS_CHECK="TLS_CHECK";
    public static final String ISP="ISP";
    public static final String MERAKIORG="MERAKIORG";
    public static final String LIGHTHOUSE = "LIGHTHOUSE";
    /**
     * Ends with a separator so file names can be appended. It reads eum.home directly, with no
     * fallback, unlike EUM_DIR.
     */
    public static final String LIGHTHOUSE_JSON_DIRECTORY = System.getProperty("eum.home")+File.separator+"RealBrowser"+File.separator+"Json"+File.separator;
    public static final String DISCOVER = "DISCOVER";
    public static final String MYSQL_CLUSTER_KEY_NAME = "s247cn";
    public static final String ZERTO_ANALYTICS = "ZERTO_ANALYTICS";
    public static final String ZERTO_ZORG = "ZERTO_ZORG";
    public static final String NSX_MANAGER = "NSX_MANAGER";
    public static final String NSX_GATEWAY = "NSX_GATEWAY";

    /**
     * Set.of builds an immutable set. Adding a duplicate entry would throw during class load, and
     * contains(null) throws NullPointerException, so a caller with a possibly null type must check
     * for null first.
     */
    public static final Set<String> PASSWORD_ENCRYPTED_MONITOR_TYPES = Set.of(
            VMWAREESX,
            VCENTER,
            VMWAREVM,
            VMWARE_RESOURCEPOOL,
            HORIZONVIEW,
            VEEAM_ENTERPRISEMANAGER,
            VEEAM_BACKUPSERVER,
            VEEAM_AZUREAPPLIANCE,
            COMMVAULT_COMMANDCENTER,
            NSX_MANAGER,
            NSX_GATEWAY,
            ZERTO_ANALYTICS,
            ZERTO_ZORG,
            OPENSTACK
    );

    /**
     * A mutable anonymous HashSet filled by an instance initializer. Membership is an exact,
     * case-sensitive match, and a new type key must be added here explicitly; GRPC, LDAP and
     * MCP_API, for example, are declared above but are not members.
     */
    public static final Set<String> EUM_MONITORS = new HashSet<String>() {
        {
            this.add(URL);
            this.add(CURL);
            this.add(URLSEQ);
            this.add(RESTAPISEQ);
            this.add(WEBCLUSTER);
            this.add(URLSEQURL);
            this.add(DNS);
            this.add(SMTP);
            this.add(POP);
            this.add(IMAP);
            this.add(MAIL);
            this.add(HOMEPAGE);
            this.add(PORT);
            this.add(UDP);
            this.add(PORTPOP);
            this.add(PORTSMTP);
            this.add(PORTFTP);
            this.add(PING);
            this.add(FTP);
            this.add(RESTAPI);
            this.add(TRACEROUTEMONITOR);
            this.add(MTR);
            this.add(RCA);
            this.add(SSL_CERT);
            this.add(DOMAINEXPIRY);
            this.add(REALBROWSER);
            this.add(SAAS_APPLICATION);
            this.add(SCREENSHOT);
            this.add(SOAP);
            this.add(WEBSITEDEFACEMENT);
            this.add(RCADC);
            this.add(TEST_PLATFORM);
            this.add(UPTIME_URL);
            this.add(S3ENDPOINT);
            this.add(WEBSOCKET);
            this.add(NTP);
            this.add(ISP);
            this.add(TLS_CHECK);
    }};


    /**
     * Each RCA list joins the single-check codes below (T, TA, M, D, P, C) as a literal string.
     * Because "T" is also part of "TA", a substring test for T would also hit TA; splitting on the
     * escaped pipe keeps the tokens apart.
     */
    public static final String RCA_FOR_CONNECTION_ERRORS = "T|TA|M|D|P|C";
    public static final String RCA_FOR_UNKNOWNHOST_ERRORS = "D|PD|C";
    public static final String RCA_FOR_SSL_UNTRUSTED_ERRORS = "C";
    public static final String RCA_TRACEROUTE = "T";
    public static final String RCA_TRACEROUTE_ASN = "TA";
    public static final String RCA_PING = "P";
    public static final String RCA_DNS = "D";
    public static final String RCA_DNS_WITH_PUBLIC_RESOLVER = "PD";
    public static final String RCA_FOR_REALBROWSER_JSERRORS = "J";
    public static final String RCA_MTR = "M";
    public static final String RCA_CURL = "C";
    public static final String RCA_FOR_READTIMEOUT = "C|TA";

    /**
     * The property key name, not a resolver list; the resolvers themselves go into
     * publicDnsResolversSet.
     */
    public static final String PUBLIC_DNS_RESOLVERS = "publicDnsResolver";


    /**
     * The traceroute protocol letters reuse "T", the same text as RCA_TRACEROUTE, so their meaning
     * depends on which field holds them.
     */
    public static final int RCA_LOCATION_CHECK = 2;
    public static final String RCA_TRACEROUTE_TCP ="T";
    public static final String RCA_TRACEROUTE_ICMP = "I";
    public static final String RCA_TRACEROUTE_UDP = "U";
    public static final String RCA_TRACEROUTE_PROTOCOLS = "T|I|U";


    /**
     * Protocol names are free-form strings (for example "FTPS-TLS"). Explicit mode is 0 and
     * implicit 1.
     */
    public static final String FTP_PROTOCOLS_FTP = "FTP";
    public static final String FTP_PROTOCOLS_SFTP = "SFTP";
    public static final String FTP_PROTOCOLS_SFTP_SSH = "FTP-SSH";
    public static final String FTP_PROTOCOLS_FTPS_SSL = "FTPS-SSL";
    public static final String FTP_PROTOCOLS_FTPS_TLS = "FTPS-TLS";
    public static final int FTP_MODE_EXPLICIT = 0;
    public static final int FTP_MODE_IMPLICIT = 1;

    public static final int TYPE_POP = 1;
    public static final int TYPE_IMAP = 2;
    /**
     * 613 also appears in DC_S247_CONNECTION_ERRORS, next to SSL_CONNECTION_ERROR 615.
     */
    public static final int URL_READ_TIME_OUT = 613;
    /**
     * Collection states, from not started (0) through executing (1), started (2) and completed (3)
     * to waiting for the next poll (4).
     */
    public static final int DC_WAITFORNEXTPOLL = 4;
    public static final int DC_COMPLETED = 3;
    public static final int DC_STARTED = 2;
    public static final int DC_EXECUTING = 1;
    public static final int DC_NOTSTARTED = 0;
    /**
     * Monitor commands are numeric strings, while agent commands further down are descriptive
     * names; both are compared as text.
     */
    public static final String SUSPEND_MONITOR = "5";
    public static final String ACTIVATE_MONITOR = "4";
    public static final String REMOVE_MONITOR = "3";
    public static final String DISABLE_AGENT_SERVICE = "DISABLE_AGENT_SERVICE";
    public static final String SUSPEND_PROBE = "SUSPEND_PROBE";
    public static final String ACTIVATE_PROBE = "ACTIVATE_PROBE";
    public static final String KILL_PROBE = "KILL_PROBE";
    public static final String UPGRADE_PROBE = "INITIATE_AGENT_UPGRADE";
    public static final String VIEW_LOGS = "VIEW_LOGS";
    public static final String ZIP_LOGS = "ZIP_LOGS";
    public static final String UPLOAD_LOGS = "UPLOAD_LOGS";
    public static final String UPDATE_FILE_CONFIG = "UPDATE_FILE_CONFIG";
    /**
     * The upgrade command codes are numeric strings from "1500" to "1621".
     */
    public static final String REALBROWSER_UPGRADE_PROBE="1600";
    public static final String REALBROWSER_MODULE_UPGRADE_PROBE = "1610";
    public static final String REALBROWSER_MODULE_CHECK_DOWNLOAD_STATUS = "1620";
    public static final String FETCH_ALL_PROBE_DETAILS_FOR_BROWSER_MIGRATION = "1621";
    public static final String NETWORK_UPGRADE_PROBE = "1500";
    public static final String NETWORKOPM_UPGRADE_PROBE = "1510";
    public static final String DOWNLOAD_LOGS = "DOWNLOAD_LOGS";
    public static final String POLL_NOW = "POLL_NOW";
    public static final String PATCH_UPDATE_PROBE = "PATCH_UPDATE_PROBE";
    public static final String NETWORK_MIB_UPLOAD = "NETWORK_MIB_UPLOAD";
    public static final String WMS_REINITIALIZE = "WMS_REINITIALIZE";
    public static final String ENABLE_MODULE = "ENABLE_MODULE";
    public static final String DISABLE_MODULE = "DISABLE_MODULE";
    public static final String INSTALL_SERVER_MONITOR = "INSTALL_SERVER_MONITOR";
    public static final String STABLE_UPGRADE_PROBE = "INITIATE_STABLE_AGENT_UPGRADE";
    public static final String ROLLBACK_UPGRADE="ROLLBACK_UPGRADE";
    public static final String MONITOR_CONFIG_REFRESH="MONITOR_CONFIG_REFRESH"; //No I18N
    public static final String MIBS_FOLDER_NAME=   "mibs";

    /**
     * Active mode is 0 and passive 1.
     */
    public static final int FTP_CONNECTION_MODE_ACTIVE = 0;
    public static final int FTP_CONNECTION_MODE_PASSIVE = 1;
    /**
     * Column and field names used as keys in result data.
     */
    public static final String UID_COLUMN_NAME = "uid";
    public static final String MID_COLUMN_NAME = "mid";
    public static final String MT_COLUMN_NAME = "mt";
    public static final String AVAILABILITY = "availability";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MSG = "error_msg";
    public static final String CT = "ct";
    public static final String XML_RESPONSE = "xmlResponse";
    public static final String LOCID = "locid";
    public static final String HOSTNAME = "HostName";
    public static final String USERNAME = "UserName";


    /**
     * Each continuation line starts with "|", so the concatenation stays one well-formed
     * pipe-separated list.
     */
    public static final String OFFICE_IPS = "203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7" +
            "|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12" +
            "|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19" +
            "|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45|172.21.169.46";
    public static final String SITE24X7_GATEWAY_IPS = "203.0.113.24|203.0.113.25";
    public static final String DC2_REQUEST_IPS = "203.0.113.26|203.0.113.27";
    /**
     * Joins the three lists with "|"; each part must not end in a pipe, or an empty entry appears.
     */
    public static final String REMOTEAGENT_IPS = OFFICE_IPS + "|" + SITE24X7_GATEWAY_IPS + "|" + DC2_REQUEST_IPS;
    /**
     * Null until setAllowedIps receives non-empty text.
     */
    private static String allowedIps = null;
    public static final String FREEUSER = "FREEUSER";
    public static final String EVALUSER = "EVAL_USER";
    public static final String PEUSER = "PEUSER";
    public static final String ENTUSER = "ENTUSER";
    public static final String PACKAGE_USER = "PACKAGE_USER";
    public static final String SMTP_DEBUG_EMAILID = "smtp.debug@mail.example";
    public static final String URL_PARAM_TYPE_JSON = "JSON";
    public static final String URL_PARAM_TYPE_MIME = "MIME";
    public static final String URL_PARAM_TYPE_DEFAULT = "OTHERS";
    /**
     * Sequence step severities run 0 to 3, with critical as 0.
     */
    public static final int SEQUENCE_SEVERITY_CRITICAL = 0;
    public static final int SEQUENCE_SEVERITY_NONCRITICAL = 1;
    public static final int SEQUENCE_SEVERITY_PROCEED_NOTIFY = 2;
    public static final int SEQUENCE_SEVERITY_STOP_SKIP_NOTIFY = 3;
    public static final int DC_S247_NETWORK_ERROR = 2104;
    /**
     * Codes are compared as text, so 613 and 615 sit beside 5000-series codes. The list includes
     * connect, timeout and unknown-host codes plus SSL connect 6000 and full ping loss 5320.
     */
    public static final String DC_S247_CONNECTION_ERRORS = "5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615";
    /**
     * The host detail fields start as null, and nothing in this class assigns them.
     */
    public static String windows_os = null;
    public static String windows_os_version = null;
    public static String windows_cpu_cores = null;
    public static String windows_cpu_logical_processors = null;
    public static String system_cpu_name = null;
    /**
     * Fetched from ObjectHolder during class load, so ObjectHolder must be usable before this
     * class finishes initializing.
     */
    public static final Logger REALBROWSER_LOGS = ObjectHolder.getInstance().getLogger("REALBROWSERAGENT");
    /**
     * Evaluated once at class load; later edits to server.properties do not change it.
     */
    public static final boolean AUTODETECT_PROXY = getProxyProp();
    public static final int REALBROWSER_FIREFOX = 1;
    public static final int REALBROWSER_CHROME = 2;
    public static final String WINDOW_HANDLE = "23";
    /**
     * Step results reuse the status numbers: trouble is 2 like TROUBLE and failure is 0 like
     * UNAVAILABLE.
     */
    public static final int REALBROWSER_STEP_TROUBLE = 2;
    public static final int REALBROWSER_STEP_FAILURE = 0;
    /**
     * HTTP methods are one-letter codes, except HTTP_CUSTOM, which is the two-character "C-". The
     * letters overlap with the body-type codes below ("F" and "G"), so they are only meaningful
     * within their own field.
     */
    public static final String HTTP_HEAD = "H";
    public static final String HTTP_GET = "G";
    public static final String HTTP_POST = "P";
    public static final String HTTP_PUT = "U";
    public static final String HTTP_DELETE = "D";
    public static final String HTTP_PATCH = "A";
    public static final String HTTP_PROPFIND = "F";
    public static final String HTTP_CUSTOM = "C-";
    public static final String HTTP_METHOD_PROPFIND = "PROPFIND";
    /**
     * Request body types as single letters; "M" is multipart and "B" binary.
     */
    public static final String REQUEST_BODY_FORM = "F";
    public static final String REQUEST_BODY_TEXT = "T";
    public static final String REQUEST_BODY_XML = "X";
    public static final String REQUEST_BODY_JSON = "J";
    public static final String REQUEST_BODY_GRAPHQL = "G";
    public static final String REQUEST_BODY_BINARY = "B";
    public static final String REQUEST_BODY_MULTIPART = "M";
    /**
     * Response types; the header type is the two-letter "RH".
     */
    public static final String RESPONSE_TYPE_TEXT = "T";
    public static final String RESPONSE_TYPE_XML = "X";
    public static final String RESPONSE_TYPE_JSON = "J";
    public static final String RESPONSE_TYPE_ATTRIBUTE = "A";
    public static final String RESPONSE_TYPE_HEADER = "RH";
    public static final String PUBLICKEYFILENAME = "site24x7-agent-public.key";
    /**
     * "IDC" is a marker string; the numeric pair IDC_DATACOLLECTION 0 and NORMAL_DATACOLLECTION 1
     * is declared further down.
     */
    public static final String IGNORE_DC = "IDC";
    public static final int SSL_CONNECTION_ERROR = 615;
    /**
     * Plugin states. 55 is used for both the download watcher and update failure, and 8 for both
     * not downloaded and the downloaded plugin, so these numbers need their context to be read.
     */
    public static final int PROBE_PLUGIN_DOWN = 0;
    public static final int PROBE_PLUGIN_UP = 1;
    public static final int PROBE_PLUGIN_STARTING = 2;
    public static final int PROBE_PLUGIN_DOWNLOAD_WATCHER = 55;
    public static final int PROBE_PLUGIN_UPDATE_PACKAGE_DATA = 56;
    public static final int PROBE_PLUGIN_DOWNLOAD_INITIATED = 3;
    public static final int PROBE_PLUGIN_DOWNLOAD_PROGRESS = 4;
    public static final int PROBE_PLUGIN_DOWNLOAD_FAILED = 5;
    public static final int PROBE_PLUGIN_NOT_DOWNLOAD = 8;
    public static final int PROBE_PLUGIN_UPDATE_INITIATED = 33;
    public static final int PROBE_PLUGIN_UPDATE_PROGRESS = 44;
    public static final int PROBE_PLUGIN_UPDATE_FAILED = 55;
    public static final int PROBE_PLUGIN_DISABLED = 6;
    public static final int PROBE_PLUGIN_ENABLED = 7;
    public static final int RBM_PLUGIN_DOWNLOADED = 8;
    public static final String RBM_PLUGIN_PRODUCT_CODE = "RBM";
    public static final int PROBE_PLUGIN_UNSUPPORTED = 9;

    public static final String ENABLE_SYNTHETIC_BROWSER_MODULE = "ENABLE_SYNTHETIC_BROWSER_MODULE";
    public static final String DISABLE_SYNTHETIC_BROWSER_MODULE = "DISABLE_SYNTHETIC_BROWSER_MODULE";
    public static final String RESET_RBM_MODULE_DOWNLOAD_COUNTER = "RESET_RBM_MODULE_DOWNLOAD_COUNTER";
    public static final String RESET_BROWSER_MIGRATION_START_TIME = "RESET_BROWSER_MIGRATION_START_TIME";

    public static final String ENABLE_SYNTHETIC_BROWSER_MIGRATION = "ENABLE_SYNTHETIC_BROWSER_MIGRATION";
    public static final String DISABLE_SYNTHETIC_BROWSER_MIGRATION = "DISABLE_SYNTHETIC_BROWSER_MIGRATION";
    public static final String ENABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION = "ENABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION";
    public static final String DISABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION = "DISABLE_FORCE_SYNTHETIC_BROWSER_MIGRATION";
    public static final String REFRESH_BROWSER_DETAILS = "REFRESH_BROWSER_DETAILS";
    public static final String REFRESH_PROBE_DETAILS = "REFRESH_PROBE_DETAILS";

    public static final String VMWARE = "VMWARE";
    public static final String VEEAM = "VEEAM";
    public static final String POLLER_LATENCY = "POLLER_LATENCY";
    /**
     * Lists the two backup framework type keys by their string values.
     */
    public static final String BACKUP_FRAMEWORK_MONITORS = "ZERTO_ANALYTICS|ZERTO_ZORG";
    public static final String PROBE_REPORT_FOLDER_PREFIX = "tempreport";
    public static final String COMMONDC = "COMMONDC";
    /**
     * A bare "." given to String.split is a regex that matches every character and yields an empty
     * array, so splitting on it needs Pattern.quote or an escape.
     */
    public static final String PROP_SPLITER = ".";
    /**
     * MINUTE is 60,000; HOUR is 3,600,000; DAY is 86,400,000. All three are long, because MINUTE
     * carries the L suffix.
     */
    public static final long MINUTE = 60 * 1000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final String SERVER_DETAILS_DELIMITER = "_sep_";
    /**
     * A plain ArrayList shared by the whole process; it has no synchronization of its own.
     */
    public static List<String> ssl_failed_monitors = new ArrayList<String>();
    /**
     * NTP failures run 30000 to 30006 and distinguish primary and secondary server states.
     */
    public static final int DC_NTP_SOCKET_ERR = 30000;
    public static final int DC_NTP_UNKNOWN_HOST = 30001;
    public static final int DC_NTP_IO_ERR = 30002;
    public static final int DC_NTP_PRIMARY_SERVER_DOWN = 30003;
    public static final int DC_NTP_SEC_SERVER_DOWN_AND_UNAVAILABLE = 30004;
    public static final int DC_NTP_SEC_SERVER_DOWN = 30005;
    public static final int DC_NTP_SEC_SERVER_UNAVAILABLE = 30006;
    /**
     * Has the same value as DC_CONNECT_ERR (5301).
     */
    public static final int ISP_INTERNAL_IP_ADDRESS = 5301;
    /**
     * Each scheme pairs with its default port: "wss" with 443 and "ws" with 80.
     */
    public static final String SCHEME_WSS = "wss";
    public static final String SCHEME_WS = "ws";
    public static final int DEFAULT_WSS_PORT = 443;
    public static final int DEFAULT_WS_PORT = 80;
    public static final long MILLISECOND_NANO = 1000000L;
    /**
     * Retention values are counts of months (1, 3, 12, 24), except -1, which stands for one week.
     */
    public static final int DFS_TTL_1_WEEK = -1;
    public static final int DFS_TTL_1_MONTH = 1;
    public static final int DFS_TTL_3_MONTHS = 3;
    public static final int DFS_TTL_1_YEAR = 12;
    public static final int DFS_TTL_2_YEAR = 24;

    /**
     * Lower-case fragments and mixed-case messages; String.contains is case-sensitive, so the text
     * must be compared in the same case.
     */
    public static final String UNRECOGNIZED_SSL_MESSAGE = "unrecognized ssl message"; //no i18n
    public static final String UNRECOGNIZED_NAME = "unrecognized_name"; // no i18n
    public static final String PLAINTEXT_CONNECTION = "plaintext connection"; //no i18n
    public static final String SSL_HOST_CLOSED_EXCEPTION = "Remote host closed connection during handshake";
    public static final String SSL_CERT_CONFORM_FAILED_EXCEPTION = "Certificates does not conform to algorithm constraints";

    public static final int DNS_DEFAULT_PORT = 53;
    /**
     * Built by the loader methods below during class load. Only the outer maps and the set are
     * unmodifiable; the lists inside DNS_FIELD_PREFERENCE_MAP are still ordinary ArrayLists.
     */
    public static final Map<Integer, ArrayList<String>> DNS_FIELD_PREFERENCE_MAP = Collections.unmodifiableMap(loadDNSFieldMapping());
    public static final Map<Integer, String> DNS_MANDATORY_FIELD_MAP = Collections.unmodifiableMap(loadDNSFieldsMandatoryFields());
    public static final Set<String> DNS_FIELDS_TO_EXCLUDE = Collections.unmodifiableSet(loadDNSFieldsToBeExclude());
    /**
     * "ttl" is the last entry of every list in DNS_FIELD_PREFERENCE_MAP.
     */
    public static final String DNS_COMPARATIVE_FIELDS = "ttl";
    /**
     * A pipe-separated union of the field names used in the DNS maps, written as a literal.
     */
    public static final String DNS_FIELDS = "addr|target|rcdv|priority|port|wt|pns|admin|serial|flg|prtcl|alg|key|kid|kalg|halg|hash|certauth|tag|rff|rtf|expt|mttl";

    public static final String VMWARE_VM_CONFIG_KEY_SEPARATOR = "_sep_";
    public static final String VMWARE_VM_CONFIG_JSON_KEY = "VM_Values";

    public static final String HTML_BR_TAG = "<br/>";
    public static final int DC_CURL_INVALID_PARAM_OR_OPERATION = 5350;

    public static final String SUPPORTED_FILES_FOR_FILEUPLOAD_MONITOR = "json|csv|txt|xml|jpg|zip";
    /**
     * The pattern is "fileUpload\.(json|csv|txt|xml|jpg|zip)", so "fileUpload.csv" gives group 1
     * "csv". Adding an extension to SUPPORTED_FILES_FOR_FILEUPLOAD_MONITOR widens it
     * automatically.
     */
    public static final Pattern S247_FILE_UPLOAD_PREDEFINED_FILES_REGEX = Pattern.compile("fileUpload\\.("+SUPPORTED_FILES_FOR_FILEUPLOAD_MONITOR+")");
    public final static String S247EUMFILENAME = "s247EUMFileName";

    public final static String S247PROBEHTMLRESPKEY = "s247ProbeHtmlRespKey";

    /**
     * A mutable two-member set built with double braces, like the sets below.
     */
    public static final Set<String> ASYNCDC_MONITORS = new HashSet<String>(){
        {
            this.add(RESTAPI);
            this.add(HOMEPAGE);
        }
    };

    public static final int IDC_DATACOLLECTION = 0;
    public static final int NORMAL_DATACOLLECTION = 1;
    /**
     * Computed once at class load, so setting openssl.ciphers later has no effect.
     */
    public static final String OPENSSL_JDK_CIPHERS = loadCiphersForPhantomJS();
    public static boolean networkMonitorsAvailable = true;
    /**
     * Starts empty and is filled outside this class.
     */
    public static Set<String> publicDnsResolversSet = new HashSet<String>();
    /**
     * A comma-separated list whose entries pair a folder and a file name with "#".
     */
    public static String opmDownloadCheckFiles = "lib#AdvCLI.jar,conf#update_conf.xml,lib#AdventNetOpUtils.jar";

    public static final String XENSERVER_HOST = "XENSERVER_HOST";
    public static final String XENSERVER_VM = "XENSERVER_VM";
    public static final Set<String> XENSERVER_MONITOR_TYPES = new HashSet<String>() {{
        this.add(XENSERVER_HOST);
        this.add(XENSERVER_VM);
    }};
    /**
     * The same two members as XENSERVER_MONITOR_TYPES plus OPENSTACK; both sets are mutable and
     * independent of each other.
     */
    public static final Set<String> APPMANAGER_MONITORTYPES = new HashSet<String>() {{
        this.add(XENSERVER_HOST);
        this.add(XENSERVER_VM);
        this.add(OPENSTACK);
    }};

    /**
     * Returns a new mutable set holding one field name. It is wrapped unmodifiable only where
     * DNS_FIELDS_TO_EXCLUDE is built.
     */
    public static Set<String> loadDNSFieldsToBeExclude() {
        Set<String> fieldsToBeExclude = new HashSet<String>();
        fieldsToBeExclude.add("ttlo");
        return fieldsToBeExclude;
    }

    /**
     * Maps a record type number, as the existing comments label it, to the single field a record
     * of that type must carry. The mandatory field is not always first in the preference list: SRV
     * requires "port" but lists "target" first, and DNSKEY requires "flg" but lists "key" first.
     */
    public static Map<Integer, String> loadDNSFieldsMandatoryFields() {
        Map<Integer, String> mandatoryFields = new HashMap<Integer, String>();
        //A
        mandatoryFields.put(1, "addr");
        //AAAA
        mandatoryFields.put(28, "addr");
        //NS
        mandatoryFields.put(2, "target");
        //CNAME
        mandatoryFields.put(5, "target");
        //PTR
        mandatoryFields.put(12, "target");
        //TXT
        mandatoryFields.put(16, "rcdv");
        //MX
        mandatoryFields.put(15, "target");
        //SRV
        mandatoryFields.put(33, "port");
        //SOA
        mandatoryFields.put(6, "pns");
        //DNSKEY
        mandatoryFields.put(48, "flg");
        //DS
        mandatoryFields.put(43, "kid");
        //CAA
        mandatoryFields.put(257, "certauth");

        return mandatoryFields;
    }

    /**
     * Maps each record type number to an ordered field list; every list ends with "ttl". The same
     * 12 type numbers are keys in the mandatory map.
     */
    public static Map<Integer, ArrayList<String>> loadDNSFieldMapping() {
        Map<Integer, ArrayList<String>> fieldMapping = new HashMap<Integer, ArrayList<String>>();
        ArrayList<String> fieldHierarchy = new ArrayList<String>();
        //A
        fieldHierarchy.add("addr");
        fieldHierarchy.add("ttl");
        // A and AAAA share this one list instance, so changing it through either key changes both.
        fieldMapping.put(1, fieldHierarchy);
        //AAAA
        fieldMapping.put(28, fieldHierarchy);

        // A new list is required here; appending to the previous one would add NS fields to the A
        // and AAAA list. NS, CNAME and PTR then share this next list.
        fieldHierarchy = new ArrayList<String>();
        //NS
        fieldHierarchy.add("target");
        fieldHierarchy.add("ttl");
        fieldMapping.put(2, fieldHierarchy);
        //CNAME
        fieldMapping.put(5, fieldHierarchy);
        //PTR
        fieldMapping.put(12, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //TXT
        fieldHierarchy.add("rcdv");
        fieldHierarchy.add("ttl");
        fieldMapping.put(16, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //MX
        fieldHierarchy.add("target");
        fieldHierarchy.add("priority");
        fieldHierarchy.add("ttl");
        fieldMapping.put(15, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //SRV
        fieldHierarchy.add("target");
        fieldHierarchy.add("port");
        fieldHierarchy.add("priority");
        fieldHierarchy.add("wt");
        fieldHierarchy.add("ttl");
        fieldMapping.put(33, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //SOA
        fieldHierarchy.add("pns");
        fieldHierarchy.add("admin");
        fieldHierarchy.add("serial");
        fieldHierarchy.add("rff");
        fieldHierarchy.add("rtf");
        fieldHierarchy.add("expt");
        fieldHierarchy.add("mttl");
        fieldHierarchy.add("ttl");
        fieldMapping.put(6, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //DNSKEY
        fieldHierarchy.add("key");
        fieldHierarchy.add("flg");
        fieldHierarchy.add("prtcl");
        fieldHierarchy.add("kalg");
        fieldHierarchy.add("kid");
        fieldHierarchy.add("ttl");
        fieldMapping.put(48, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //DS
        fieldHierarchy.add("kid");
        fieldHierarchy.add("kalg");
        fieldHierarchy.add("halg");
        fieldHierarchy.add("hash");
        fieldHierarchy.add("ttl");
        fieldMapping.put(43, fieldHierarchy);

        fieldHierarchy = new ArrayList<String>();
        //CAA
        fieldHierarchy.add("certauth");
        fieldHierarchy.add("tag");
        fieldHierarchy.add("flg");
        fieldHierarchy.add("ttl");
        fieldMapping.put(257, fieldHierarchy);
        return fieldMapping;
    }

    /**
     * Returns 9999 unless urlsubagent.conf or setSubAgentPort changed it.
     */
    public static int getSubAgentPort(){
        return subagentPort;
    }

    /**
     * Set only from geckoprops.conf during class load; no setter exists.
     */
    public static int getTestingPlatformThreadCount(){
        return testingPlatformThreadCount;
    }

    /**
     * Overwrites the port with no range check, so a later read can return 0 or a negative number.
     */
    public static void setSubAgentPort(int port){
        subagentPort = port;
    }

    /**
     * Replaces whatever urlsubagent.conf set.
     */
    public static void setSubagentRequired(boolean subagentRequired){
        isSubagentRequired=subagentRequired;
    }

    public static boolean isSubagentRequired(){
        return isSubagentRequired;
    }

    /**
     * Returns "" when the openssl.ciphers property is missing or empty. Otherwise it adds ":" plus
     * the name of each JDK default and supported suite whose name, from the fourth character on,
     * occurs in the property. The result therefore begins with a colon, for example
     * ":TLS_A:TLS_B".
     */
    private static String loadCiphersForPhantomJS() {
        String ciphers = EMPTY_STRING;
        String opensslCiphers = System.getProperty("openssl.ciphers", EMPTY_STRING);
        if (opensslCiphers.isEmpty()) {
            return ciphers;
        }
        // getDefault returns the JVM's configured SSL server socket factory, which supplies both
        // suite lists.
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        List<String> cipherList = new ArrayList<String>();
        String[] ssfCiphers = ssf.getDefaultCipherSuites();
        if (ssfCiphers != null) {
            for (String temp : ssfCiphers) {
                cipherList.add(temp);
            }

        }
        ssfCiphers = ssf.getSupportedCipherSuites();
        if (ssfCiphers != null) {
            for (String temp : ssfCiphers) {
                cipherList.add(temp);
            }
        }
        for (String cipher : cipherList) {
            // substring(3) drops the first three characters, so
            // "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" is tested as
            // "_ECDHE_RSA_WITH_AES_128_GCM_SHA256"; this is a plain contains test, not a token
            // match.
            if (opensslCiphers.contains(cipher.substring(3))) {
                // A suite found in both the default and the supported lists is tested twice and
                // can be appended twice.
                ciphers += ":" + cipher;
            }
        }


        return ciphers;
    }

    /**
     * Reads autodetectproxy from server.properties two directories above eum.home and returns its
     * Boolean.parseBoolean value. A missing file, a missing or empty key, or any read error yields
     * false.
     */
    public static boolean getProxyProp() {
        Properties serverProps = new Properties();
        boolean autoDetectProxy = false;
        InputStream in = null;
        try
        {
            // Uses "/" rather than File.separator; with eum.home unset the path starts with
            // "null".
            String file = System.getProperty("eum.home") + "/../../server.properties";
            File f = new File(file);
            if (f.exists() && !f.isDirectory()){
                in = new FileInputStream(file);
                serverProps.load(in);
                in.close();
                // The isEmpty and containsKey tests add nothing beyond the null and empty checks
                // on the value, but together they leave false in place for any blank setting.
                if (!serverProps.isEmpty() && serverProps.containsKey("autodetectproxy") && serverProps.getProperty("autodetectproxy")!=null && !(serverProps.getProperty("autodetectproxy").isEmpty())) {
                    autoDetectProxy = Boolean.parseBoolean(serverProps.getProperty("autodetectproxy"));
                }
            }
        } catch(Exception e){
            // Errors go through EUMLog, which the real-browser logging block above may already
            // have initialized.
            EUMLog.log("AGENT", "Error occurred while loading the server properties : " + e.getMessage());
            EUMLog.log("AGENT", Util.getStackTrace(e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return autoDetectProxy;
    }

    // The file encryption key the APM server sent (KEY in conf/AppServer.xml); null until it has
    public static String getFileKey() {
        // Caches only a non-null result, so a missing KEY makes every call parse AppServer.xml
        // again.
        if (fileKey == null) {
            fileKey = getAppServerAttribute("KEY");
        }
        return fileKey;
    }

    /**
     * Same lazy load and caching as getFileKey, but for the IV attribute.
     */
    public static String getFileIV() {
        if (fileIV == null) {
            fileIV = getAppServerAttribute("IV");
        }
        return fileIV;
    }

    // Kept with the key in conf/AppServer.xml, so files stay readable after a restart
    public static void setFileIV(String iv) {
        // The cache is updated before the XML call, so getFileIV returns the new value even if the
        // write fails.
        fileIV = iv;
        XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml", null, iv, null);
    }

    /**
     * Parses AppServer.xml on every call and returns the first value of the named attribute that
     * is not null, "" or the text "null". HashMap iteration order is unspecified, so when several
     * server entries carry the attribute, which one wins is not fixed.
     */
    private static String getAppServerAttribute(String name) {
        HashMap servers = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
        if (servers != null) {
            for (Object server : servers.values()) {
                Object value = ((Hashtable) server).get(name);
                // The literal string "null" is treated as absent, like an empty value.
                if (value != null && !"".equals(value) && !"null".equals(value)) {
                    return value.toString();
                }
            }
        }
        return null;
    }

    /**
     * Null until setAllowedIps stores a value.
     */
    public static String getAllowedIPs() {
        return allowedIps;
    }

    /**
     * Null or empty input is ignored, so this method can replace the stored list but cannot clear
     * it; the stored text is passed through Util.trim first.
     */
    public static void setAllowedIps(String ips) {
        if ((ips != null && !ips.isEmpty())) {
            allowedIps = Util.trim(ips);
        }
    }

}
