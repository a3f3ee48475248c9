/*
 * Holds the agent's shared constants. Numeric result codes are grouped by failure family, mostly
 * one range of hundreds per family. String tags name monitor types, root-cause-analysis types,
 * server commands, and FTP and web-service options. Pipe-delimited strings list addresses and
 * codes. A few fields are mutable statics, and the static initializer fills the browser-related
 * ones from an optional properties file under the eum.home directory when the class is first
 * initialized. After that it starts logging, but only when the JVM runs as a real-browser agent.
 * Java runs class initialization before any access that triggers it, so callers see the file
 * values without a separate setup call.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Final fields set from a literal or from literal arithmetic are compile-time constants, so other
 * classes copy their values in at compile time and must be rebuilt when one changes. Path fields
 * built from File.separator are not compile-time constants.
 */
public class Constants {

    public static final String INVALID_KEY = "INVALID KEY";
    public static final String ATTR_NODATA = "N.D";
    /**
     * The leading "." makes these paths relative to the process working directory, not to
     * eum.home. On Unix this gives "./bin/testChromeLaunch.bat" and on Windows
     * ".\bin\testChromeLaunch.bat".
     */
    public static final String CHROME_TEST_BATCH_PATH =  "."+File.separator+"bin"+File.separator+"testChromeLaunch.bat";
    /**
     * Uses the same relative bin prefix as the batch path above. Which of the two a caller picks
     * is decided outside this class.
     */
    public static final String CHROME_TEST_SCRIPT_PATH = "."+File.separator+"bin"+File.separator+"testChromeLaunch.sh";
    /**
     * Edge has only a batch-file path here, with the same working-directory-relative prefix.
     */
    public static final String EDGE_TEST_BATCH_PATH = "."+File.separator+"bin"+File.separator+"testEdgeLaunch.bat";

    /**
     * This path is absolute: it gives "/bin/sh" on Unix-like systems, and the same expression
     * gives "\bin\sh" on Windows.
     */
    public static final String UNIX_SHELL_PATH  = File.separator+"bin"+File.separator+"sh";
    /**
     * The token contains no regex metacharacters, so String.split with it matches the five
     * characters literally.
     */
    public static final String ERROR_MSG_SEPARATOR="_sep_";
    /**
     * Mutable and empty by default. Nothing in this class assigns it.
     */
    public static String defaultTimeZone = "";
    /**
     * The collector and worker counts per mail protocol start at zero and are plain non-volatile
     * statics. Under the Java memory model, a write from one thread is not guaranteed visible to
     * another thread without outside synchronization.
     */
    public static int smtpDataCollectorCount = 0;
    public static int smtpWorkerThreadCount = 0;

    public static int popDataCollectorCount = 0;
    public static int popWorkerThreadCount = 0;

    public static int imapDataCollectorCount = 0;
    public static int imapWorkerThreadCount = 0;
    /**
     * A three-state availability value. Its 0 and 1 equal RBM_UNAVAILABLE and RBM_AVAILABLE, so a
     * bare int cannot show which set it came from.
     */
    public static final int UNAVAILABLE = 0;
    public static final int AVAILABLE = 1;
    public static final int TROUBLE = 2;
    /**
     * Two-state set: 1 means available and 0 unavailable, the same numbers as the general
     * AVAILABLE and UNAVAILABLE.
     */
    public static final int RBM_AVAILABLE = 1;
    public static final int RBM_UNAVAILABLE = 0;

    /**
     * The 30xx codes sit apart from the data-collection ranges below.
     */
    public static final int CONFIG_NOT_IN_SYNC = 3001;
    public static final int AGENT_TIMEOUT = 3002;
    
    /**
     * The 10xx codes stand outside the 5xxx to 8xxx family ranges that follow.
     */
    public static final int DC_GENERIC_EXCEPTION = 1000;
    public static final int HTTP_ERROR = 1001;
    /**
     * 5015 lies below the 51xx block even though it is a data-collection error.
     */
    public static final int DC_CLIENT_CERTIFICATE_PASSWORD_ERR = 5015;
    // General Data collection Exceptions
    public static final int DC_EXCEPTION_ERR = 5101;
    /**
     * The 51xx codes cover general collection and server-side conditions.
     */
    public static final int DC_PROTOCOL_ERR = 5102;
    public static final int DC_STACKOVERFLOW_ERR = 5103; // java.lang.StackOverflowError
    public static final int DC_RUNTIME_ERR = 5104; // java.lang.RuntimeException
    /**
     * Codes 5105 to 5114 continue the 51xx block one by one with no gaps.
     */
    public static final int IP_BLOCKED_IN_DC = 5105;
    public static final int DC_MACHINE_DOWN = 5106; 
    public static final int ONLY_POST_ALLOWED_DC = 5107;
    public static final int DC_LOCATION_DOWN = 5108;
    public static final int DC_LOCATION_OVERLOADED = 5109;
    public static final int DC_TARGET_SERVER_FAILED_TO_RESPOND = 5110;
    public static final int DC_SINGLE_CLIENT_CONN_MANAGER = 5111; // org.apache.http.impl.conn.SingleClientConnManager
    public static final int DC_ADAPTER_DETACHED = 5112; // java.lang.IllegalStateException: Adapter has been detached
    public static final int DC_CONNECTION_POOL_SHUTDOWN = 5113;
    public static final int NO_RESPONSE_FROM_DC = 5114;

    /**
     * The 52xx codes cover naming, IO, client-library and URL configuration errors. 5209 covers
     * both a UI configuration error and a malformed URL.
     */
    public static final int DC_NAMING_ERROR = 5201;
    public static final int DC_BUFFER_SPACE_NOT_AVAILABLE = 5202; // java.io.IOException
    public static final int DC_UNCATCHED_ERRORS = 5203; // java.lang.Error
    public static final int DC_HTTPRESPONSE_EXP = 5204; //org.apache.http.client.HttpResponseException
    public static final int DC_TOO_MANY_OPEN_FILES = 5205; //JVM error java.io.IOException Too many open files
    public static final int DC_READ_FROM_CLOSED_STREAM = 5206;
    public static final int DC_PROXY_FAILURE =5207;
    public static final int DC_HTTPCLIENT_ERROR = 5208;
    public static final int DC_URL_CONIFIGURATION_ERR = 5209; // Url configuration error in UI || java.net.MalformedURLException

    //Network-Connection Exceptions
    public static final int DC_CONNECT_ERR = 5301; // java.net.ConnectException
    /**
     * Within 53xx, several codes are tied to the same exception class by their comments. For
     * example, 5313 and 5319 are both SocketTimeoutException, told apart by the message text
     * (connect timed out or read timed out).
     */
    public static final int DC_INTERUPTEDIO_ERR = 5302; // java.io.InterruptedIOException
    public static final int DC_DESTINATION_NOT_REACHABLE = 5303; // java.net.NoRouteToHostException
    public static final int DC_EOF_ERR = 5304; // java.io.EOFException
    public static final int DC_HOST_UNREACHABLE = 5305; // java.net.UnknownHostException
    public static final int DC_DOMAIN_UNREACHABLE = 5306; // java.net.UnknownServiceException
    public static final int DC_CONNECTION_RESET = 5307; // java.net.SocketException
    /**
     * 5308 is a timeout code with no exception noted, alongside the more specific 5313 and 5319.
     */
    public static final int DC_TIMEOUT = 5308;
    public static final int DC_CONNECTION_REFUSED = 5309;
    public static final int DC_PEER_NOTAUTHENTICATED = 5310; // Appears during SSL //javax.net.ssl.SSLPeerUnverifiedException
    public static final int DC_NETWORK_UNREACHABLE = 5311; // java.net.ConnectException: Error connecting to server:
    public static final int DC_URL_NETWORK_ERR = 5312;
    public static final int DC_CONNECT_TIMEOUT = 5313; // java.net.SocketTimeoutException: connect timed out 
    public static final int DC_NETWORK_ERROR = 5314; //javax.net.ssl.SSLException java.net.SocketTimeoutException: timed out
    public static final int DC_RETRY_THIS = 5315; // org.apache.http.ProtocolException: The server failed to respond with a valid HTTP response
    public static final int DC_HTTP_ERR = 5316;
    public static final int DC_URL_RESPONSE_ERR = 5317; //java.net.SocketTimeoutException: Read timed out
    public static final int DC_NOROUTE_TO_HOST = 5318;  // No route to host
    public static final int DC_READ_TIMEOUT = 5319; //java.net.SocketTimeoutException: Read timed out
    /**
     * 5320 is the code the ping comments below name as the replacement for 8001 when ICMP is
     * filtered. It also appears in the connection-error list DC_S247_CONNECTION_ERRORS.
     */
    public static final int PING_100_PERCENT_PACKETLOSS = 5320;
    //DNS Exceptions
    public static final int DC_UNKOWNHOST_ERR = 5401; // Actual Error java.net.UnknownHostException
    /**
     * The 54xx DNS block holds only 5401 and 5402 here. The real-browser HTTP codes further down
     * reuse 5403 to 5415.
     */
    public static final int DC_DOMAIN_NOT_EXISTS = 5402; //org.xbill.DNS.NameTooLongException
    //Application specific
    public static final int DC_AUTHENTICATION_REQUIRED = 5501;
    /**
     * The 55xx codes are mail-protocol application errors: authentication, relaying, mailbox and
     * folder state, TLS and quota.
     */
    public static final int DC_AUTHENTICATION_FAILED = 5502;
    public static final int DC_RELAYING_DISALLOWED = 5503;
    public static final int DC_SERVICE_UNAVAILABLE = 5504;
    public static final int DC_MAILBOX_LOCKED = 5505;
    public static final int DC_FOLDER_NOTFOUND = 5506;
    public static final int DC_MAIL_NOTFOUND = 5507;
    public static final int POP_NOTENABLED = 5508; //javax.mail.StoreClosedException
    public static final int IMAP_NOTENABLED = 5509; // javax.mail.StoreClosedException
    public static final int SMTP_CONNECTION_CLOSED = 5510;
    public static final int DC_ADDRESS_REJECTED = 5511; // Address rejected
    public static final int SMTP_ACCESS_DENIED = 5512;
    public static final int DC_TLS_NOT_ENABLED =5513; // TLS needed, javax.mail.MessagingException: Local host name not available with
    public static final int SMTP_DAILY_QUOTA_EXCEEDED = 5514; // Your daily quota has been exceeded

    //Other exceptions
    public static final int DC_TYPE_NOT_FOUND = 5601; // org.xbill.DNS.TypeNotFoundException
    /**
     * The 56xx codes cover other DNS conditions. 5604 to 5613 are named after DNS response codes
     * in order.
     */
    public static final int DC_UNRECOVERABLE = 5602;  // org.xbill.DNS.UnrecoverableException
    public static final int DC_QUEUE_FULL = 5603; // QueueFullException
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

    // SSL Errors
    public static final int SSL_CONNECT_ERR = 6000; //javax.net.ssl.SSLException
    /**
     * The 600x codes cover SSL and certificate failures. The Xen codes at 6100 onward share the
     * leading 6 but not the hundreds.
     */
    public static final int SSL_NOT_SPPORTED = 6001; //javax.net.ssl.SSLException: Unsupported or unrecognized SSL message
    public static final int SSL_HOST_NAME_VERIFY_FAILED = 6002; // javax.net.ssl.SSLPeerUnverifiedException: HostName in certificate is different
    public static final int SSL_HOST_CLOSED = 6003; //javax.net.ssl.SSLException: Unexpected end of file from server
    public static final int SSL_PEER_UNVERIFIED = 6004;
    public static final int SSL_CERT_EXPIRED = 6005; // java.security.cert.CertificateExpiredException
    public static final int SSL_CERT_CONFORM_FAILED = 6006;


    //FTP Errors
    public static final int FTP_DOWNLOAD_FILE_FAILED = 7001; // If Download enabled and file not downloaded
    /**
     * The FTP codes pair a transfer direction with a condition. Download cases are 7001 to 7003,
     * 7011 and 7016; upload cases are 7004 to 7007.
     */
    public static final int FTP_REMOTE_FILE_NOTEXISTS = 7002; // If Download enabled and file does not exists
    public static final int FTP_REMOTE_FILE_SIZE_EXCEEDS = 7003; // If Download enabled and file size > given file size
    public static final int FTP_UPLOAD_FILE_FAILED = 7004; // If Upload enabled and file not uploaded
    public static final int FTP_LOCAL_FILE_NOTEXISTS = 7005; // If Upload enabled and file does not exists
    public static final int FTP_LOCAL_FILE_SIZE_EXCEEDS = 7006; // If Upload enabled and file size > given file size
    public static final int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD = 7007; // If Upload enabled and remote folder does not exists
    public static final int FTP_AUTHENTICATION_FAILED = 7008;
    /**
     * 7010 is the code for the case where neither download nor upload is enabled and the
     * connection fails.
     */
    public static final int FTP_FAILED = 7010; // If Download, Upload disabled and FTP not connected
    public static final int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD = 7011; // If download enabled and remote folder does not exists
    public static final int FTP_CONNECT_TIMEOUT = 7014;
    public static final int FTP_NOT_RUNNING = 7015;
    public static final int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD = 7016; // If download enabled and local folder does not exists
    public static final int FTP_PORT_READ_TIMEOUT = 7017;
    public static final int FTP_SSL_ERROR = 7018;
    public static final int FTP_ERROR_WHILE_OPEN_CHANNEL = 7019;
    // Ping Errors (Error codes starting with 8 ) - No Such Host exception and Connection Refused Exceptions need to be handled
    //Ping Packet filtered code is no more used.Present error code for icmp filter is PING_100_PERCENT_PACKETLOSS.
    public static final int PING_PACKET_FILTERED =8001;
    /**
     * Writing "final static" instead of "static final" changes nothing in Java.
     */
    public final static int PING_PACKETS_EXPIRED_IN_TRANSIT = 8002; 

    /**
     * These values are above Integer.MAX_VALUE (2147483647), so they need the long type and the l
     * suffix. As an int they would not compile.
     */
    public final static long GECKO_ERROR_FAILED_CONNECT = 2152398861l;      //NS_ERROR_CONNECTION_REFUSED
    public final static long GECKO_ERROR_FAILED_DNS = 2152398878l;          //NS_ERROR_UNKNOWN_HOST
    public final static long GECKO_ERROR_FAILED_TIMEOUT = 2152398862l;      //NS_ERROR_NET_TIMEOUT 
    //Web browser mode Error Codes

    public static final int HOMEPAGE_RECHECK_DCTIMEOUT = 200;

    /**
     * 9001 is also REALBROWSER_TITLE_ASSERTION_FAILED, so a bare 9001 matches both names.
     */
    public static final int HOMEPAGE_XUL_FAILED_TO_GET_WINDOW = 9001;
    // Xenserver VM error status
    public static final int XENSERVER_VM_RUNNING = 6100;
    /**
     * The Xen codes run from 6100 to 6106 and mix VM power states with host and tools conditions.
     */
    public static final int XENSERVER_VM_HALTED = 6101;
    public static final int XENSERVER_VM_PAUSED = 6102;
    public static final int XENSERVER_VM_SUSPENDED = 6103;
    public static final int XENSERVER_HOST_AUTHENTICATION_FAILED = 6104;
    public static final int XENSERVER_TOOL_NOT_INSTALLED_IN_VM = 6105;
    public static final int XENSERVER_HOST_UNAVAILABLE = 6106;


    //RealBrowser Monitor Error Codes
    public static final int REALBROWSER_GENERIC_EXCEPTION = 9000;
    /**
     * The real-browser errors run from 9000 to 9016, but the three codes that follow use the
     * five-digit values 90024 to 90026. A check limited to 9000 to 9999 leaves those three out.
     */
    public static final int REALBROWSER_TITLE_ASSERTION_FAILED = 9001;
    public static final int REALBROWSER_TEXT_ASSERTION_FAILED = 9002;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_FRAME = 90024;
    public static final int REALBROWSER_UNABLE_TO_EDIT_ELEMENT = 90025;
    public static final int REALBORWSER_UNABLE_TO_LOCATE_WINDOW = 90026;
    /**
     * The numbering goes on at 9004 after the five-digit codes, and 9003 has no name here.
     */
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
    public static final int REALBROWSER_CRASH_ERROR = 9015;
    public static final int REALBROWSER_ELEMENT_CLICK_INTERCEPTED = 9016;
    //Response code notification
    public static final int REALBROWSER_DC_SUCCESS = 0;
    /**
     * These notification codes reuse values from above: 5301 equals DC_CONNECT_ERR, 5306 equals
     * DC_DOMAIN_UNREACHABLE and 5314 equals DC_NETWORK_ERROR. Mapping a number back to one name is
     * ambiguous.
     */
    public static final int REALBROWSER_CONNECTION_ERROR = 5301;
    public static final int REALBROWSER_DNS_ERROR = 5306;
    public static final int REALBROWSER_NETWORK_ERROR = 5314;
    /**
     * The HTTP status codes live in 5403 to 5406 and 5415, inside the 54xx span that also holds
     * the DNS codes 5401 and 5402.
     */
    public static final int REALBROWSER_HTTP_ERROR_UNAUTHORIZED = 5403;
    public static final int REALBROWSER_HTTP_ERROR_NOTFOUND = 5404;
    public static final int REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR = 5405;
    public static final int REALBROWSER_HTTP_ERROR_BADREQUEST = 5406;
    public static final int REALBROWSER_HTTP_ERROR_SERVICE_UNAVAILABLE = 5415;
    /**
     * The four variants cover the combinations of display name present or absent and URL mismatch
     * present or absent, numbered 5407 to 5410 in that order.
     */
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH = 5407;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH= 5408;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH= 5409;
    public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH= 5410;

    /**
     * These follow the same four-way pattern as the locate-element codes, continuing at 5411 to
     * 5414.
     */
    public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH= 5411;
    public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH= 5412;
    public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH= 5413;
    public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH= 5414;

    /**
     * 8000 sits directly below the ping codes 8001 and 8002.
     */
    public final static int PROBE_DOWN_ERROR = 8000;

    //DataCollector Errors for VMware type

    public final static int VMWARE_INVALID_LOGIN = 10001;
    /**
     * The VMware codes run from 10001 to 10006 and then 10009. The vCenter codes take the 10007
     * and 10008 in between.
     */
    public final static int VMWARE_REMOTE_EXCEPTION = 10002;
    public final static int VMWARE_MALFORMED_URL = 10003;
    public final static int VMWARE_APITYPE_FAILURE = 10004;
    public final static int VMWARE_EXCEPTION_OCCURED = 10005;
    public final static int VMWARE_POWER_OFF = 10006;
    public final static int VMWARE_NOTEXISTS = 10009;


    /**
     * These two codes fill the gap inside the VMware numbering.
     */
    public final static int VCENTER_EXCEPTION_OCCURED = 10007;
    public final static int VCENTER_DATAPARSINGEXCEPTION = 10008;


    /**
     * Each datastore family starts at its own base: Redis 12000, Cassandra 12050, MySQL 12100,
     * Postgres 12300 and Mongo 12400. Memcache starts at 12200, and every family counts up by one
     * from its base.
     */
    public final static int REDIS_AUTHENTICATION_FAILURE = 12000;
    public final static int REDIS_INVALID_PORT = 12001;
    public final static int REDIS_UNKNOWN_HOST = 12002;
    public final static int REDIS_CONNECTION_REFUSED = 12003;
    public final static int REDIS_SOCKET_TIMEOUT = 12004;
    public final static int REDIS_AUTHORIZATION_FAILURE = 12005;


    public final static int CASSANDRA_AUTHENTICATION_FAILURE= 12050;
    public final static int CASSANDRA_CONNECTION_REFUSED= 12051;

    public final static int MYSQL_UNKNOWN_HOST = 12100;
    public final static int MYSQL_SERVER_DOWN = 12101;
    public final static int MYSQL_UNKNOWN_DB = 12102;
    public final static int MYSQL_NOT_ALLOWED = 12103;
    /**
     * The name begins MSQL, but the value continues the MySQL sequence at 12104.
     */
    public final static int MSQL_ACCESS_DENIED = 12104;
    public final static int MYSQL_NOT_CONNECTED = 12105;
    public final static int MYSQL_SLOWLOG_ACCESSDENIED = 12106;



    public final static int MEMCACHE_UNKNOWN_HOST = 12200;
    public final static int MEMCACHE_CONNECTION_REFUSED = 12201;
    public final static int MEMCACHE_SOCKET_TIMEOUT = 12202;
    public final static int MEMCACHE_CMD_ERROR = 12203;
    public final static int MEMCACHE_VALUE_NOT_STORED = 12204;
    public final static int MEMCACHE_PERSISTENCE_ERROR = 12205;

    public final static int MONGO_CONNECTION_REFUSED = 12400;
    public final static int MONGO_AUTHENTICATION_FAILURE = 12401;
    public final static int MONGO_SOCKET_TIMEOUT = 12402;
    public final static int MONGO_SSL_CONNECTION_REFUSED = 12403;


    /**
     * The Postgres codes 12300 to 12310 are contiguous, so a range check on that span covers all
     * eleven.
     */
    public final static int POSTGRES_STATEMENT_ERROR = 12300;
    public final static int POSTGRES_UNKNOWN_HOST = 12301;
    public final static int POSTGRES_SERVER_DOWN = 12302;
    public final static int POSTGRES_HOST_PORT_ERROR = 12303;
    public final static int POSTGRES_SERVER_NOT_RUNNING = 12304;
    public final static int POSTGRES_ACCESS_DENIED = 12305;
    public final static int POSTGRES_DB_NOTAVAILABLE = 12306;
    public final static int POSTGRES_AUTH_ERROR = 12307;
    public final static int POSTGRES_HBA_AUTH_ERROR = 12308;
    public final static int POSTGRES_PORT_OUT_OF_RANGE = 12309;
    public final static int POSTGRES_TIME_OUT = 12310;

    /**
     * "URL", "URL-SEQ" and "URL-SEQURL" all start with "URL". A startsWith test matches all three,
     * so compare the whole string.
     */
    public static final String URL = "URL";
    public static final String URLSEQ = "URL-SEQ";
    public static final String URLSEQURL= "URL-SEQURL";
    public static final String DNS = "DNS";
    public static final String SMTP = "SMTP";
    public static final String POP = "POP";
    public static final String IMAP = "IMAP";
    public static final String HOMEPAGE = "HOMEPAGE";
    public static final String PORT = "PORT";
    public static final String PORTPOP = "PORT-POP";
    public static final String PORTSMTP = "PORT-SMTP";
    public static final String PING = "PING";
    public static final String FTP = "FTP";
    /**
     * The value is "TRACEROUTE", not the constant's name, so serialized data carries the shorter
     * word.
     */
    public static final String TRACEROUTEMONITOR = "TRACEROUTE";
    public static final String SSL_CERT = "SSL_CERT";
    public static final String REALBROWSER = "REALBROWSER";
    public static final String SCREENSHOT = "SCREENSHOT";
    public static final String SOAP = "SOAP";

    //RCA input from servers
    public static final String RCA_FOR_CONNECTION_ERRORS = "P|T|TA|D";
    /**
     * The connection list on the line above joins the agent type letters below with "|". Split it
     * with "\\|": split("|") treats the bar as an empty regex alternation and returns single
     * characters, so "P|T" would become "P", "|", "T".
     */
    public static final String RCA_FOR_UNKNOWNHOST_ERRORS = "D";
    //RCA types from agent
    public static final String RCA_TRACEROUTE = "T";
    /**
     * "TA" contains "T", so a substring test for the traceroute type on a joined list also matches
     * the ASN type. Compare whole tokens after splitting.
     */
    public static final String RCA_TRACEROUTE_ASN = "TA";
    public static final String RCA_PING="P";
    public static final String RCA_DNS="D";
    //RCA types for realbrowser
    public static final String RCA_FOR_REALBROWSER_JSERRORS = "J";
    /**
     * This one is an int, unlike the letter-coded RCA types around it.
     */
    public static final int RCA_LOCATION_CHECK= 2;
    //Protocols supported for FTP
    public static final String FTP_PROTOCOLS_FTP = "FTP";
    public static final String FTP_PROTOCOLS_SFTP = "SFTP";
    /**
     * The name says SFTP_SSH while the value is "FTP-SSH". It is distinct from
     * FTP_PROTOCOLS_SFTP's "SFTP".
     */
    public static final String FTP_PROTOCOLS_SFTP_SSH = "FTP-SSH";
    public static final String FTP_PROTOCOLS_FTPS_SSL = "FTPS-SSL";
    public static final String FTP_PROTOCOLS_FTPS_TLS = "FTPS-TLS";
    /**
     * Explicit is 0 and implicit is 1. These values match FTP_CONNECTION_MODE_ACTIVE and PASSIVE
     * numerically but belong to a separate option.
     */
    public static final int FTP_MODE_EXPLICIT = 0;
    public static final int FTP_MODE_IMPLICIT = 1;

    //Email Types
    public static final int TYPE_POP= 1;
    /**
     * POP is 1 and IMAP is 2. Zero is not a mail type.
     */
    public static final int TYPE_IMAP= 2;
    //URL- Read TimeOut instead of Timeout raise Error.
	public final static int URL_READ_TIME_OUT = 613; 

    /**
     * Collection lifecycle values: not started 0, executing 1, started 2, completed 3 and waiting
     * for next poll 4. Numeric order does not follow the names, since executing is below started.
     */
    public static final int DC_WAITFORNEXTPOLL= 4;
    public static final int DC_COMPLETED= 3;
    public static final int DC_STARTED = 2;
    public static final int DC_EXECUTING = 1;
    public static final int DC_NOTSTARTED = 0;

    /**
     * Non-final, so other code may replace this API path prefix. It holds only a path, with no
     * host part.
     */
    public static String baseURL="/api/1";

    /**
     * Digit strings, not ints, so compare them with equals against text such as "5", not against
     * the number 5.
     */
    public final static String SUSPEND_MONITOR = "5";
    public final static String ACTIVATE_MONITOR = "4";
    public final static String REMOVE_MONITOR = "3";

    //Control Parameters from server
    public static final String DISABLE_AGENT_SERVICE = "DISABLE_AGENT_SERVICE";
    //Commands from server
	public static final String SUSPEND_PROBE = "SUSPEND_PROBE";
	public static final String ACTIVATE_PROBE = "ACTIVATE_PROBE";
	public static final String KILL_PROBE = "KILL_PROBE";
	/**
	 * The constant is named UPGRADE_PROBE, but the command text it matches is
	 * "INITIATE_AGENT_UPGRADE".
	 */
	public static final String UPGRADE_PROBE = "INITIATE_AGENT_UPGRADE";
	public static final String VIEW_LOGS = "VIEW_LOGS";	
	/**
	 * Unlike the word commands around it, this command is the digit string "1500".
	 */
	public static final String NETWORK_UPGRADE_PROBE = "1500";
	public static final String DOWNLOAD_LOGS = "DOWNLOAD_LOGS";	
	public static final String POLL_NOW  = "POLL_NOW";	
	public static final String PATCH_UPDATE_PROBE = "PATCH_UPDATE_PROBE";
	public static final String WMS_REINITIALIZE = "WMS_REINITIALIZE";
	public static final String ENABLE_MODULE = "ENABLE_MODULE";
	public static final String DISABLE_MODULE = "DISABLE_MODULE";
	//FTP Mode
	public static final int FTP_CONNECTION_MODE_ACTIVE = 0;
	/**
	 * Active is 0 and passive is 1.
	 */
	public static final int FTP_CONNECTION_MODE_PASSIVE = 1;
	public static final String OFFICE_IPS = "203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45|";
	public static final String SITE24X7_GATEWAY_IPS = "203.0.113.24|203.0.113.25";
	public static final String DC2_REQUEST_IPS = "203.0.113.26|203.0.113.27";
	/**
	 * Joins the three address lists with "|" separators. Every part is a literal, so the result is
	 * itself a compile-time constant.
	 */
	public static final String REMOTEAGENT_IPS = OFFICE_IPS+"|"+SITE24X7_GATEWAY_IPS+"|"+DC2_REQUEST_IPS;
	public static final String FREEUSER = "FREEUSER";
	/**
	 * The value has an underscore ("EVAL_USER") that the constant name does not.
	 */
	public static final String EVALUSER = "EVAL_USER";
	public static final String PEUSER = "PEUSER";
	public static final String ENTUSER = "ENTUSER";
	public static final String PACKAGE_USER = "PACKAGE_USER";

	public static final String SMTP_DEBUG_EMAILID= "smtp.debug@mail.example";

	//URL Parameter Types
	public static final String URL_PARAM_TYPE_JSON = "JSON";//application/json
	/**
	 * "JSON" maps to application/json and "MIME" to form encoding. Any other body type is tagged
	 * "OTHERS".
	 */
	public static final String URL_PARAM_TYPE_MIME = "MIME";//application/x-www-form-urlencoded
	public static final String URL_PARAM_TYPE_DEFAULT = "OTHERS";


	//SEQUENCE SEVERITY 
	public static final int SEQUENCE_SEVERITY_CRITICAL =0;
	/**
	 * Critical is 0 and non-critical is 1.
	 */
	public static final int SEQUENCE_SEVERITY_NONCRITICAL =1;

	//New Response Code
	public final static int DC_S247_NETWORK_ERROR = 2104;
	/**
	 * Splitting on "\\|" yields 25 code tokens, including URL_READ_TIME_OUT (613) and
	 * SSL_CONNECTION_ERROR (615). Compare whole tokens: a substring test would report 530 as
	 * present because it occurs inside 5301.
	 */
	public static final String DC_S247_CONNECTION_ERRORS = "5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615";
	/**
	 * The browser identifiers run from 1 to 4. Firefox is 1.
	 */
	public static final int REALBROWSER_FIREFOX = 1;
	public static final int REALBROWSER_CHROME = 2;
	public static final int REALBROWSER_IE = 3;
	public static final int REALBROWSER_EDGE = 4;
	//Web Service - HTTP METHOD TYPE
	public static final String HTTP_HEAD = "H";
	/**
	 * Single-letter method codes. PATCH is "A", distinct from "P" for POST.
	 */
	public static final String HTTP_GET = "G";
	public static final String HTTP_POST = "P";
	public static final String HTTP_PUT = "U";
	/**
	 * "D" and "P" equal RCA_DNS and RCA_PING, so compare these only against other HTTP method
	 * codes.
	 */
	public static final String HTTP_DELETE = "D";
	public static final String HTTP_PATCH = "A";
	//Web Service - REQUEST BODY TYPES
	public static final String REQUEST_BODY_FORM = "F";
	/**
	 * "T" here means a text body. The same letter is RCA_TRACEROUTE.
	 */
	public static final String REQUEST_BODY_TEXT = "T";
	public static final String REQUEST_BODY_XML = "X";
	public static final String REQUEST_BODY_JSON = "J";
	//Web Service - RESPONSE TYPES
	public static final String RESPONSE_TYPE_XML = "X";
	/**
	 * "X" and "J" match the request body codes, so the meaning depends on which field is being
	 * read.
	 */
	public static final String RESPONSE_TYPE_JSON = "J";
	public static final String RESPONSE_TYPE_ATTRIBUTE = "A";
	//Web Service - SSL Versions
	public static final String SSL_VERSION_SSLV3 = "SSLv3";
	/**
	 * These strings are standard JSSE protocol names that SSLContext.getInstance accepts.
	 */
	public static final String SSL_VERSION_TLS1 = "TLSv1";
	public static final String SSL_VERSION_TLS1_1 = "TLSv1.1";
	public static final String SSL_VERSION_TLS1_2 = "TLSv1.2";
	//GUI to Core
	public static final String PUBLICKEYFILENAME = "site24x7-agent-public.key";
	public static final String IGNORE_DC = "IDC";
	/**
	 * 615 is one of the codes in DC_S247_CONNECTION_ERRORS.
	 */
	public static final int SSL_CONNECTION_ERROR = 615 ;
	/**
	 * Full response is false and limited is true, so a flag holding true means limited.
	 */
	public static final boolean URLDC_FULLRESPONSE = false;
	public static final boolean URLDC_LIMITEDRESPONSE = true;
	public static final int PROBE_PLUGIN_DOWN = 0;
	/**
	 * Plugin states are 0, 1, 2, 6 and 7, so values 3 to 5 have no name here.
	 */
	public static final int PROBE_PLUGIN_UP = 1;
	public static final int PROBE_PLUGIN_STARTING = 2;
	public static final int PROBE_PLUGIN_DISABLED = 6;
	public static final int PROBE_PLUGIN_ENABLED = 7;
	/**
	 * This default of true holds unless geckoprops.conf sets the key.
	 */
	public static boolean useQueueManagerForRealBrowser = true;
	/**
	 * Empty unless the properties file supplies an edgeDriverPath.
	 */
	public static String edgeDriverPath = "";
	/**
	 * Headless by default. The file can turn it off.
	 */
	public static boolean firefoxHeadlessMode = true;
	/**
	 * One flag covers both Chrome and Edge.
	 */
	public static boolean chromeEdgeHeadlessMode = true;
	public static String chromeDriverPath = "";
	/**
	 * Stays empty when the key is absent from the file.
	 */
	public static String displayVariable = "";
	
    /**
     * Runs once, when the class is first initialized. Reading a compile-time constant such as
     * AVAILABLE does not initialize the class, so the file is read only when something touches a
     * mutable field or another non-constant member.
     */
    static
    {
            Properties props = new Properties();
            // Starts as null so the finally block closes the stream only if it was opened.
            FileInputStream fileInputStream = null;
            try{

                    // Builds eum.home plus conf/geckoprops.conf. If the eum.home property is
                    // unset, string concatenation inserts the text "null", giving
                    // "null/conf/geckoprops.conf".
                    File file =
                                    new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"geckoprops.conf");
                    // A missing file raises nothing here. Every field simply keeps its default.
                    if (file.exists()){
                            fileInputStream = new FileInputStream(file);

                            // Parses key=value lines in ISO 8859-1. If load throws, no field below
                            // has been assigned, so all keep their defaults.
                            props.load(fileInputStream);
                            // Each key is null-checked, so an absent key leaves its default. A key
                            // present with an empty value still overrides.
                            if( props.getProperty("useQueueManagerForRealBrowser")!=null ) {
                            	// parseBoolean gives true only for "true" in any letter case.
                            	// "yes", "1" or an empty value give false.
                            	useQueueManagerForRealBrowser = Boolean.parseBoolean(props.getProperty("useQueueManagerForRealBrowser"));
                            }
                            if( props.getProperty("edgeDriverPath") !=null ) {
                            	// The value is taken as written. Properties.load strips leading
                            	// whitespace but keeps trailing spaces in the path.
                            	edgeDriverPath = props.getProperty("edgeDriverPath");
                            }
                            if(props.getProperty("firefoxHeadlessMode")!=null) {
                            	// Boolean.valueOf, unboxed, yields the same result as
                            	// parseBoolean: only a case-insensitive "true" gives true.
                            	firefoxHeadlessMode =Boolean.valueOf(props.getProperty("firefoxHeadlessMode"));
                            }
                            if( props.getProperty("chromeDriverPath") !=null ) {
                            	chromeDriverPath = props.getProperty("chromeDriverPath");
                            }
                            if(props.getProperty("displayVariable")!=null) {
                            	// Copied as written, with no check that the value is well formed.
                            	displayVariable = props.getProperty("displayVariable");
                            }
                            if(props.getProperty("chromeEdgeHeadlessMode")!=null) {
                            	// Like the Firefox flag, any value other than a case-insensitive
                            	// "true" turns headless off.
                            	chromeEdgeHeadlessMode = Boolean.valueOf(props.getProperty("chromeEdgeHeadlessMode"));
                            }
                           
                    }
            }catch (Exception e){
                    // The exception is printed and not rethrown, so class initialization still
                    // completes with whatever values are set.
                    e.printStackTrace();
            }finally{
                    try {
                            // Closing happens in finally so the stream is released whether loading
                            // succeeded or failed.
                            if(fileInputStream!=null)fileInputStream.close();
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
            }
            // A separate try lets log setup run even when reading the properties file failed.
            try
            {
            	// The test is exact and case-sensitive, unlike the parseBoolean checks above:
            	// "TRUE" does not start logging here.
            	if(System.getProperty("realBrowserAgent") !=null && System.getProperty("realBrowserAgent").equals("true")) {
            		// Runs after the property fields are set.
            		EUMLog.initializeLog();	
            	}
            }catch(Exception e)
            {
                // Exceptions from log setup are printed and swallowed. Errors are not caught by
                // this clause.
                e.printStackTrace();
            }
    }
}
