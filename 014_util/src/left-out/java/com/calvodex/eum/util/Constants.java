/*
 * Holds the agent's shared codes and a few browser settings: integer status and error codes
 * grouped by numeric range, short string tags for monitor types, commands, plans and HTTP options,
 * and mutable static settings for real-browser runs. A static initializer runs once, when the
 * class is first initialized. It reads geckoprops.conf from the conf folder under the eum.home
 * system property and overrides a default only for keys that are present, then clamps the script
 * timeout to its allowed range. Static getters and setters expose these settings afterwards.
 * Exceptions raised while loading are caught and logged, to the RBM log when the realBrowserAgent
 * system property is "true" and to the console otherwise.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Primitive and String fields with constant initializers are compile-time constants that other
 * classes inline, so reading only those fields does not run the static initializer. Reading a
 * field such as CHROME_TEST_BATCH_PATH, which is built from File.separator, or calling any getter,
 * does run it.
 */
public class Constants {
		
	public static final String INVALID_KEY="INVALID KEY";
	public static final String LICENSE_ERROR="ADDON NOT PRESENT License Error";
	public static final String ADMIN_MAPPING_FAILED="AGENT MAPPING NOT ALLOWED TO ENTERPRISE ADMIN";
	public static final String LICENSE_LIMIT_EXCEED_ERROR="ALLOWED AGENT COUNT EXCEEDED";
	public static final String AGENT_HIGHER_VERSION="AGENTVERSION_HIGHER";
	public static final String ATTR_NODATA="N.D";

	public static final String ERROR_MSG_SEPARATOR="_sep_";
	
	/**
	 * The general availability states are 0 for unavailable, 1 for available and 2 for trouble.
	 * RBM_AVAILABLE and RBM_UNAVAILABLE below reuse the same 1 and 0.
	 */
	public static final int UNAVAILABLE=0;
	public static final int AVAILABLE=1;
	public static final int TROUBLE=2;
	
	public static final int RBM_AVAILABLE=1;
	public static final int RBM_UNAVAILABLE=0;
	public static final int RBM_MAXREFETCHSCRIPTCOUNT=1;
	
	/**
	 * Agent-level conditions use the 3000 range, apart from the 1000 and 5000 data-collection
	 * ranges.
	 */
	public static final int CONFIG_NOT_IN_SYNC=3001;
	public static final int AGENT_TIMEOUT=3002;
    	
	public static final int DC_GENERIC_EXCEPTION=1000;
	public static final int HTTP_ERROR = 1001;
	
	public static final int DC_CLIENT_CERTIFICATE_PASSWORD_ERR=5015;
	/**
	 * Data-collection error codes are grouped by hundreds: 51xx for client and runtime failures,
	 * 52xx for resource and client-library failures, and 53xx for connection and network failures.
	 */
	public static final int DC_EXCEPTION_ERR=5101;
	public static final int DC_PROTOCOL_ERR=5102;
	public static final int DC_STACKOVERFLOW_ERR=5103;
	public static final int DC_RUNTIME_ERR=5104;
	public static final int IP_BLOCKED_IN_DC=5105;
	public static final int DC_MACHINE_DOWN=5106;
	public static final int ONLY_POST_ALLOWED_DC=5107;
	public static final int DC_LOCATION_DOWN=5108;
	public static final int DC_LOCATION_OVERLOADED=5109;
	public static final int DC_TARGET_SERVER_FAILED_TO_RESPOND=5110;
	public static final int DC_SINGLE_CLIENT_CONN_MANAGER=5111;
	public static final int DC_ADAPTER_DETACHED=5112;
	public static final int DC_CONNECTION_POOL_SHUTDOWN=5113;
	public static final int NO_RESPONSE_FROM_DC=5114;

	public static final int DC_NAMING_ERROR=5201;
	public static final int DC_BUFFER_SPACE_NOT_AVAILABLE=5202;
	public static final int DC_UNCATCHED_ERRORS=5203;
	public static final int DC_HTTPRESPONSE_EXP=5204;
	public static final int DC_TOO_MANY_OPEN_FILES=5205;
	public static final int DC_READ_FROM_CLOSED_STREAM=5206;
	public static final int DC_PROXY_FAILURE=5207;
	public static final int DC_HTTPCLIENT_ERROR=5208;
	public static final int DC_URL_CONIFIGURATION_ERR=5209;

	/**
	 * Most of this 53xx block also appears in DC_S247_CONNECTION_ERRORS below, for example 5301,
	 * 5307 and 5319.
	 */
	public static final int DC_CONNECT_ERR=5301;
	public static final int DC_INTERUPTEDIO_ERR=5302;
	public static final int DC_DESTINATION_NOT_REACHABLE=5303;
	public static final int DC_EOF_ERR=5304;
	public static final int DC_HOST_UNREACHABLE=5305;
	public static final int DC_DOMAIN_UNREACHABLE=5306;
	public static final int DC_CONNECTION_RESET=5307;
	public static final int DC_TIMEOUT=5308;
	public static final int DC_CONNECTION_REFUSED=5309;
	public static final int DC_PEER_NOTAUTHENTICATED=5310;
	public static final int DC_NETWORK_UNREACHABLE=5311;
	public static final int DC_URL_NETWORK_ERR=5312;
	public static final int DC_CONNECT_TIMEOUT=5313;
	public static final int DC_NETWORK_ERROR=5314;
	public static final int DC_RETRY_THIS=5315;
	public static final int DC_HTTP_ERR=5316;
	public static final int DC_URL_RESPONSE_ERR=5317;
	public static final int DC_NOROUTE_TO_HOST=5318;
	public static final int DC_READ_TIMEOUT=5319;
	public static final int PING_100_PERCENT_PACKETLOSS=5320;
	
	/**
	 * The 54xx block starts with name-resolution failures. The real-browser HTTP and element codes
	 * further down also use 5403 to 5415.
	 */
	public static final int DC_UNKOWNHOST_ERR=5401;
	public static final int DC_DOMAIN_NOT_EXISTS=5402;
	
	/**
	 * The 55xx codes cover mail protocol failures for SMTP, POP and IMAP checks.
	 */
	public static final int DC_AUTHENTICATION_REQUIRED=5501;
	public static final int DC_AUTHENTICATION_FAILED=5502;
	public static final int DC_RELAYING_DISALLOWED=5503;
	public static final int DC_SERVICE_UNAVAILABLE=5504;
	public static final int DC_MAILBOX_LOCKED=5505;
	public static final int DC_FOLDER_NOTFOUND=5506;
	public static final int DC_MAIL_NOTFOUND=5507;
	public static final int POP_NOTENABLED=5508;
	public static final int IMAP_NOTENABLED=5509;
	public static final int SMTP_CONNECTION_CLOSED=5510;
	public static final int DC_ADDRESS_REJECTED=5511;
	public static final int SMTP_ACCESS_DENIED=5512;
	public static final int DC_TLS_NOT_ENABLED=5513;
	public static final int SMTP_DAILY_QUOTA_EXCEEDED=5514;
	public static final int DC_TYPE_NOT_FOUND=5601;
	public static final int DC_UNRECOVERABLE=5602;
	public static final int DC_QUEUE_FULL=5603;
	
	/**
	 * Return codes for DC checks - DNS
	 */
	public static final int DC_DNS_FORMAT_ERROR=5604;
	public static final int DC_DNS_SERVFAIL=5605;
	public static final int DC_DNS_NXDOMAIN=5606;
	public static final int DC_DNS_NOTIMP=5607;
	public static final int DC_DNS_REFUSED=5608;
	public static final int DC_DNS_YXDOMAIN=5609;
	public static final int DC_DNS_YXRRSET=5610;
	public static final int DC_DNS_NXRRSET=5611;
	public static final int DC_DNS_NOTAUTH=5612;
	public static final int DC_DNS_NOTZONE=5613;
	

	/**
	 * SSL failures occupy 6000 to 6006. 6000 is listed in DC_S247_CONNECTION_ERRORS, and the
	 * XenServer codes start at 6100.
	 */
	public static final int SSL_CONNECT_ERR=6000;
	public static final int SSL_NOT_SPPORTED=6001;
	public static final int SSL_HOST_NAME_VERIFY_FAILED=6002;
	public static final int SSL_HOST_CLOSED=6003;
	public static final int SSL_PEER_UNVERIFIED=6004;
	public static final int SSL_CERT_EXPIRED=6005;
	public static final int SSL_CERT_CONFORM_FAILED=6006;


	
	
	
	/**
	 * FTP codes run from 7001 to 7019, but not every number in that range is declared here. 7014
	 * and 7017 are in DC_S247_CONNECTION_ERRORS.
	 */
	public static final int FTP_DOWNLOAD_FILE_FAILED=7001;
	public static final int FTP_REMOTE_FILE_NOTEXISTS=7002;
	public static final int FTP_REMOTE_FILE_SIZE_EXCEEDS=7003;
	public static final int FTP_UPLOAD_FILE_FAILED=7004;
	public static final int FTP_LOCAL_FILE_NOTEXISTS=7005;
	public static final int FTP_LOCAL_FILE_SIZE_EXCEEDS=7006;
	public static final int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD=7007;
	public static final int FTP_AUTHENTICATION_FAILED=7008;
	public static final int FTP_FAILED=7010;
	public static final int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD=7011;
	public static final int FTP_CONNECT_TIMEOUT=7014;
	public static final int FTP_NOT_RUNNING=7015;
	public static final int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD=7016;
	public static final int FTP_PORT_READ_TIMEOUT=7017;
	public static final int FTP_SSL_ERROR=7018;
	public static final int FTP_ERROR_WHILE_OPEN_CHANNEL=7019;
	
	/**
	 * These ping codes sit next to PROBE_DOWN_ERROR (8000) in the 8000 range.
	 */
	public static final int PING_PACKET_FILTERED=8001;
	public static final int PING_PACKETS_EXPIRED_IN_TRANSIT=8002;
	
	//defines and codes for FireFox run time errors
	
	public static final long GECKO_ERROR_FAILED_CONNECT=2152398861L;
	/**
	 * These values are larger than the int maximum of 2147483647, so they are declared as long
	 * with the L suffix.
	 */
	public static final long GECKO_ERROR_FAILED_DNS=2152398878L;
	public static final long GECKO_ERROR_FAILED_TIMEOUT=2152398862L;
	
	//status raised when DC check faces problems with homepage check priorto url check
	public static final int HOMEPAGE_RECHECK_DCTIMEOUT=200;
	
	//defines and const used for composite errors - Homepage + Url + sequence
	public static final int HOMEPAGE_XUL_FAILED_TO_GET_WINDOW=9001;
	
	//Return codes for xenserver monitors
	
	public static final int XENSERVER_VM_RUNNING=6100;
	public static final int XENSERVER_VM_HALTED=6101;
	public static final int XENSERVER_VM_PAUSED=6102;
	public static final int XENSERVER_VM_SUSPENDED=6103;
	public static final int XENSERVER_HOST_AUTHENTICATION_FAILED=6104;
	public static final int XENSERVER_TOOL_NOT_INSTALLED_IN_VM=6105;
	public static final int XENSERVER_HOST_UNAVAILABLE=6106;

	/**
	 * Real Browser errors.
	 */
	
	public static final int REALBROWSER_GENERIC_EXCEPTION=9000;
	public static final int REALBROWSER_TITLE_ASSERTION_FAILED=9001;
	public static final int REALBROWSER_TEXT_ASSERTION_FAILED=9002;
	public static final int REALBROWSER_SCRIPT_STEP_TIMEOUT=9003;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_FRAME=90024;
	public static final int REALBROWSER_UNABLE_TO_EDIT_ELEMENT=90025;
	public static final int REALBORWSER_UNABLE_TO_LOCATE_WINDOW=90026;
	public static final int REALBROWSER_TIMED_OUT_PAGE_LOAD=9004;
	public static final int REALBROWSER_MODAL_DIALOG_PRESENT=9005;
	public static final int REALBROWSER_ELEMENT_TIMEOUT=9006;
	public static final int REALBROWSER_ALERT_NOT_PRESENT=9007;
	public static final int REALBROWSER_STALE_ELEMENT_REFERENCE=9008;
	public static final int REALBROWSER_NO_SUCH_WINDOW=9009;
	public static final int REALBROWSER_ELEMENT_NOT_SCROLLABLE=9010;
	public static final int REALBROWSER_SCRIPT_SYNTAX_ERROR=9011;
	public static final int REALBROWSER_SCRIPT_TIMEOUT=9012;
	public static final int REALBROWSER_INSTANCE_ERROR=9013;
	public static final int REALBROWSER_OUT_OF_MEMMORY_ERROR=9014;
	public static final int REALBROWSER_CRASH_ERROR=9015;
	public static final int REALBROWSER_ELEMENT_CLICK_INTERCEPTED=9016;
	/**
	 * Success is 0, outside the 9000 error series, so a zero result means the step did not fail.
	 */
	public static final int REALBROWSER_DC_SUCCESS=0;
	public static final int REALBROWSER_CHROMEDRIVER_UPDATE=9017;
	public static final int REALBROWSER_EDGEDRIVER_UPDATE=9018;


	/**
	 * These three reuse the data-collection values DC_CONNECT_ERR (5301), DC_DOMAIN_UNREACHABLE
	 * (5306) and DC_NETWORK_ERROR (5314). That way a real-browser connection, DNS or network
	 * failure carries the same number as the matching non-browser failure.
	 */
	public static final int REALBROWSER_CONNECTION_ERROR=5301;
	public static final int REALBROWSER_DNS_ERROR=5306;
	public static final int REALBROWSER_NETWORK_ERROR=5314;
	/**
	 * The real-browser HTTP failures take 5403 to 5406 and 5415. The element codes below take the
	 * values in between.
	 */
	public static final int REALBROWSER_HTTP_ERROR_UNAUTHORIZED=5403;
	public static final int REALBROWSER_HTTP_ERROR_NOTFOUND=5404;
	public static final int REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR=5405;
	public static final int REALBROWSER_HTTP_ERROR_BADREQUEST=5406;
	public static final int REALBROWSER_HTTP_ERROR_SERVICE_UNAVAILABLE=5415;
	
	// Element not found / not visible, with and without url mismatch
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH=5407;
	/**
	 * The eight values 5407 to 5414 cover every combination of three choices: locate failed or
	 * element not visible, display name known or not, URL mismatch or not. For example, not
	 * visible, with a display name and without a mismatch is 5412.
	 */
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH=5408;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH=5409;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH=5410;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH=5411;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH=5412;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH=5413;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH=5414;
	
	/**
	 * Probe plugin script codes.
	 */
	public static final int PROBE_DOWN_ERROR=8000;

	/**
	 * VMWare codes.
	 */
	
	public static final int VMWARE_INVALID_LOGIN = 10001;
	/**
	 * VMware and vCenter codes share the 10001 to 10009 block. The two vCenter entries take 10007
	 * and 10008.
	 */
	public static final int VMWARE_REMOTE_EXCEPTION = 10002;
	public static final int VMWARE_MALFORMED_URL = 10003;
	public static final int VMWARE_APITYPE_FAILURE =10004;
	public static final int VMWARE_EXCEPTION_OCCURED = 10005;
	public static final int VMWARE_POWER_OFF = 10006;
	public static final int VMWARE_NOTEXISTS = 10009;
	public static final int VCENTER_EXCEPTION_OCCURED = 10007;
	public static final int VCENTER_DATAPARSINGEXCEPTION = 10008;
	
	
	//return codes for database monitors
	public static final int REDIS_AUTHENTICATION_FAILURE=12000;
	/**
	 * Database monitors use 12000 and above, with one block per engine: Redis 12000, Cassandra
	 * 12050, MySQL 12100, Memcache 12200, Postgres 12300 and Mongo 12400.
	 */
	public static final int REDIS_INVALID_PORT=12001;
	public static final int REDIS_UNKNOWN_HOST=12002;
	public static final int REDIS_CONNECTION_REFUSED=12003;
	public static final int REDIS_SOCKET_TIMEOUT=12004;
	public static final int REDIS_AUTHORIZATION_FAILURE=12005;

	public static final int CASSANDRA_AUTHENTICATION_FAILURE=12050;
	public static final int CASSANDRA_CONNECTION_REFUSED=12051;

	public static final int MYSQL_UNKNOWN_HOST=12100;
	public static final int MYSQL_SERVER_DOWN=12101;
	public static final int MYSQL_UNKNOWN_DB=12102;
	public static final int MYSQL_NOT_ALLOWED=12103;
	public static final int MSQL_ACCESS_DENIED=12104;
	public static final int MYSQL_NOT_CONNECTED=12105;
	public static final int MYSQL_SLOWLOG_ACCESSDENIED=12106;

	
	public static final int MEMCACHE_UNKNOWN_HOST=12200;
	public static final int MEMCACHE_CONNECTION_REFUSED=12201;
	public static final int MEMCACHE_SOCKET_TIMEOUT=12202;
	public static final int MEMCACHE_CMD_ERROR= 12203;
	public static final int MEMCACHE_VALUE_NOT_STORED = 12204;
	public static final int MEMCACHE_PERSISTENCE_ERROR=12205;
	
	public static final int MONGO_CONNECTION_REFUSED=12400;
	public static final int MONGO_AUTHENTICATION_FAILURE=12401;
	public static final int MONGO_SOCKET_TIMEOUT=12402;
	public static final int MONGO_SSL_CONNECTION_REFUSED=12403;
	
	public static final int POSTGRES_STATEMENT_ERROR=12300;
	public static final int POSTGRES_UNKNOWN_HOST=12301;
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
	 * Monitor type tags are plain strings. Several are reused as values elsewhere, for example
	 * "FTP" also equals FTP_PROTOCOLS_FTP.
	 */
	public static final String URL="URL";
	public static final String URLSEQ="URL-SEQ";
	public static final String URLSEQURL="URL-SEQURL";
	public static final String DNS="DNS";
	public static final String SMTP="SMTP";
	public static final String POP="POP";
	public static final String IMAP="IMAP";
	public static final String HOMEPAGE="HOMEPAGE";
	public static final String PORT="PORT";
	public static final String PORTPOP="PORT-POP";
	public static final String PORTSMTP="PORT-SMTP";
	public static final String PING="PING";
	public static final String FTP="FTP";
	public static final String TRACEROUTEMONITOR="TRACEROUTE";
	public static final String SSL_CERT="SSL_CERT";
	public static final String REALBROWSER="REALBROWSER";
	public static final String SCREENSHOT="SCREENSHOT";
	public static final String SOAP = "SOAP";
	
	//RCA Methods
	public static final String RCA_FOR_CONNECTION_ERRORS="P|T|TA|D"; //Ping, TracerouteMtr, dns
	/**
	 * The combined value joins the single codes declared below (P, T, TA, D) with "|". Compare
	 * entries whole, because "T" is also a prefix of "TA".
	 */
	public static final String RCA_FOR_UNKNOWNHOST_ERRORS="D"; //dns
	public static final String RCA_TRACEROUTE="T"; //traceroute
	public static final String RCA_TRACEROUTE_ASN = "TA";
	public static final String RCA_PING="P";//ping
	public static final String RCA_DNS="D"; //dns
	public static final String RCA_FOR_REALBROWSER_JSERRORS="J";//JS
	
	/**
	 * An int counter in the RCA group, not one of the one-letter RCA codes.
	 */
	public static final int RCA_LOCATION_CHECK=2;
	

	/**
	 * Protocol names are matched as strings, so "FTP" here and the monitor type FTP hold the same
	 * text.
	 */
	public static final String FTP_PROTOCOLS_FTP="FTP";
	public static final String FTP_PROTOCOLS_SFTP="SFTP";
	public static final String FTP_PROTOCOLS_SFTP_SSH = "FTP-SSH";
	public static final String FTP_PROTOCOLS_FTPS_SSL="FTPS-SSL";
	public static final String FTP_PROTOCOLS_FTPS_TLS="FTPS-TLS";
	
	/**
	 * Explicit and implicit FTPS mode use the same 0 and 1 as the active and passive connection
	 * modes further down. The meaning depends on which setting the value is read for.
	 */
	public static final int FTP_MODE_EXPLICIT=0;
	public static final int FTP_MODE_IMPLICIT=1;
	
	//used in execution in case of pop and imap
	public static final int TYPE_POP=1;
	public static final int TYPE_IMAP=2;
	
	
	/**
	 * 613 is one of the entries in DC_S247_CONNECTION_ERRORS, next to 615 (SSL_CONNECTION_ERROR).
	 */
	public static final int URL_READ_TIME_OUT=613; //common code for read time out

	/**
	 * Data-collection run states are numbered 0 to 4: not started 0, executing 1, started 2,
	 * completed 3, waiting for next poll 4.
	 */
	public static final int DC_WAITFORNEXTPOLL=4;
	public static final int DC_COMPLETED=3;
	public static final int DC_STARTED=2;
	public static final int DC_EXECUTING=1;
	public static final int DC_NOTSTARTED=0;
	


	/**
	 * These three monitor actions are numeric strings ("5", "4", "3") rather than words, unlike
	 * the probe commands that follow.
	 */
	public static final String SUSPEND_MONITOR="5";
	public static final String ACTIVATE_MONITOR="4";
	public static final String REMOVE_MONITOR="3";
	public static final String DISABLE_AGENT_SERVICE = "DISABLE_AGENT_SERVICE";
	
	public static final String SUSPEND_PROBE="SUSPEND_PROBE";
	public static final String ACTIVATE_PROBE="ACTIVATE_PROBE";
	public static final String KILL_PROBE="KILL_PROBE";
	public static final String UPGRADE_PROBE="INITIATE_AGENT_UPGRADE";
	public static final String VIEW_LOGS="VIEW_LOGS";
	/**
	 * This is the only probe command given as a number string instead of a word.
	 */
	public static final String NETWORK_UPGRADE_PROBE="1500";
	public static final String DOWNLOAD_LOGS="DOWNLOAD_LOGS";
	public static final String POLL_NOW="POLL_NOW";
	public static final String PATCH_UPDATE_PROBE="PATCH_UPDATE_PROBE";
	public static final String WMS_REINITIALIZE="WMS_REINITIALIZE";
	public static final String ENABLE_MODULE = "ENABLE_MODULE";
	public static final String DISABLE_MODULE = "DISABLE_MODULE";
	
	public static final int FTP_CONNECTION_MODE_ACTIVE = 0;
	public static final int FTP_CONNECTION_MODE_PASSIVE = 1;
	
	/**
	 * A single "|"-separated string of addresses, which callers split or search as text.
	 */
	public static final String OFFICE_IPS="203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|"
			+ "203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13|203.0.113.14|203.0.113.15|"
			+ "203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45|";
	public static final String SITE24X7_GATEWAY_IPS="203.0.113.24|203.0.113.25";
	public static final String DC2_REQUEST_IPS="203.0.113.26|203.0.113.27";
	/**
	 * The three lists are joined with "|" into one string. Because all parts are constants, the
	 * result is a compile-time constant too.
	 */
	public static final String REMOTEAGENT_IPS=OFFICE_IPS+"|"+SITE24X7_GATEWAY_IPS+"|"+DC2_REQUEST_IPS;
	
	//plan code constants
	public static final String FREEUSER="FREEUSER";
	public static final String EVALUSER="EVAL_USER";
	public static final String PEUSER="PEUSER";
	public static final String ENTUSER = "ENTUSER";
	public static final String PACKAGE_USER = "PACKAGE_USER";
	
	public static final String SMTP_DEBUG_EMAILID="debug.user@mail.example";
	
	public static final String URL_PARAM_TYPE_JSON="JSON";
	public static final String URL_PARAM_TYPE_MIME="MIME";
	public static final String URL_PARAM_TYPE_DEFAULT="OTHERS";
	
	/**
	 * Sequence severity uses 0 for critical and 1 for non-critical.
	 */
	public static final int SEQUENCE_SEVERITY_CRITICAL=0;
	public static final int SEQUENCE_SEVERITY_NONCRITICAL=1;
	public static final int DC_S247_NETWORK_ERROR = 2104 ;
	/**
	 * A "|"-separated list of error codes that are treated as connection errors. It mixes codes
	 * from this class, such as 5101, 5301 to 5319, 5320, 5401, 613, 615, 6000, 7014 and 7017, with
	 * other numbers.
	 */
	public static final String DC_S247_CONNECTION_ERRORS = "5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615";
	
	// Real Browser types
	public static final int REALBROWSER_FIREFOX=1;
	public static final int REALBROWSER_CHROME=2;
	public static final int REALBROWSER_IE=3;
	public static final int REALBROWSER_EDGE=4;
	
	//Real Browser default page load timeout
	public static final int REALBROWSER_PAGELOADTIMEOUT=60;
	public static final int REALBROWSER_THINKTIME=10;
	
	/**
	 * One-letter codes are reused across groups: "D" is both DELETE and RCA_DNS, "P" is both POST
	 * and RCA_PING, and "X" and "J" appear in both the request body and the response type sets.
	 * Compare a code only inside its own group.
	 */
	public static final String HTTP_HEAD = "H";
	public static final String HTTP_GET = "G";
	public static final String HTTP_POST = "P";
	public static final String HTTP_PUT = "U";
	public static final String HTTP_DELETE = "D";
	public static final String HTTP_PATCH = "A";
	public static final String REQUEST_BODY_FORM = "F";
	public static final String REQUEST_BODY_TEXT = "T";
	public static final String REQUEST_BODY_XML = "X";
	public static final String REQUEST_BODY_JSON = "J";
	public static final String RESPONSE_TYPE_XML = "X";
	public static final String RESPONSE_TYPE_JSON = "J";
	public static final String RESPONSE_TYPE_ATTRIBUTE = "A";

	/**
	 * These strings are the standard JSSE protocol names, so they can be passed directly where
	 * Java expects an SSL or TLS protocol name.
	 */
	public static final String SSL_VERSION_SSLV3 = "SSLv3";
	public static final String SSL_VERSION_TLS1 = "TLSv1";
	public static final String SSL_VERSION_TLS1_1 = "TLSv1.1";
	public static final String SSL_VERSION_TLS1_2 = "TLSv1.2";
	public static final String PUBLICKEYFILENAME = "site24x7-agent-public.key";

	public static final String IGNORE_DC="IDC";
	public static final int SSL_CONNECTION_ERROR =615; 
	/**
	 * Probe Plugin monitor status
	 */
	public static final int PROBE_PLUGIN_DOWN=0;
	public static final int PROBE_PLUGIN_UP=1;
	public static final int PROBE_PLUGIN_STARTING=2;
	public static final int PROBE_PLUGIN_DISABLED = 6;
	public static final int PROBE_PLUGIN_ENABLED = 7;
	
	/**
	 * The fields below hold defaults that stay in effect when geckoprops.conf is absent or lacks a
	 * key. Empty strings mean no path or display was configured.
	 */
	private static String edgeDriverPath = "";
	private static boolean firefoxHeadlessMode = true;
	private static boolean chromeEdgeHeadlessMode = true;
	private static String chromeDriverPath = "";
	private static String displayVariable = "";
	/**
	 * 10*60*1000 = 600000 ms, which equals the lower clamp bound applied in the static block.
	 */
	private static long rbmScriptTimeout = 10*60*1000l; //10 minutes
	/**
	 * These paths start with ".", so they resolve against the process working directory.
	 * UNIX_SHELL_PATH is absolute.
	 */
	public static final String CHROME_TEST_BATCH_PATH = "."+File.separator+"bin"+File.separator+"testChromeLaunch.bat";
	public static final String CHROME_TEST_SCRIPT_PATH = "."+File.separator+"bin"+File.separator+"testChromeLaunch.sh";
	public static final String EDGE_TEST_BATCH_PATH = "."+File.separator+"bin"+File.separator+"testEdgeLaunch.bat";
	public static final String UNIX_SHELL_PATH = File.separator+"bin"+File.separator + "sh";
	
	/**
	 * Public and mutable with no accessor, so any class can change it directly after the
	 * initializer has run.
	 */
	public static boolean createBrowserProfileUnderEUMAgentFolder = true;
	/**
	 * The initializer never sets this, so it stays "" until setDefaultTimeZone is called.
	 */
	private static String defaultTimeZone = "";
	/**
	 * Set only by the static initializer and never changed afterwards, because there is no setter.
	 */
	private static boolean isRBMProcess = false;	
	
	static{		
		Properties props  = new Properties();
		FileInputStream fileInputStream=null;
		try{
			// Only the exact lowercase text "true" marks an RBM process. A missing property or any
			// other value leaves isRBMProcess false.
			if(System.getProperty("realBrowserAgent")!=null && "true".equals(System.getProperty("realBrowserAgent"))){
				isRBMProcess = true;
			}
			// If eum.home is not set, string concatenation puts the text "null" at the start of
			// the path. The file then normally does not exist, so every default is kept.
			File file = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"geckoprops.conf");
			if(file.exists()){
				fileInputStream = new FileInputStream(file);
				// Properties.load on an InputStream decodes the file as ISO 8859-1, in key=value
				// properties syntax.
				props.load(fileInputStream);
				if(props.getProperty("edgeDriverPath")!=null){
					edgeDriverPath =  props.getProperty("edgeDriverPath");
				}
				if(props.getProperty("firefoxHeadlessMode")!=null){
					// Boolean.valueOf gives true only for "true" in any letter case. Any other
					// text, such as "yes" or "1", turns headless mode off.
					firefoxHeadlessMode =  Boolean.valueOf(props.getProperty("firefoxHeadlessMode"));
				}
				if(props.getProperty("chromeDriverPath")!=null){
					chromeDriverPath =  props.getProperty("chromeDriverPath");
				}
				if(props.getProperty("displayVariable")!=null){
					displayVariable =  props.getProperty("displayVariable");
				}
				if(props.getProperty("chromeEdgeHeadlessMode")!=null){
					chromeEdgeHeadlessMode =  Boolean.valueOf(props.getProperty("chromeEdgeHeadlessMode"));
				}
				if(props.getProperty("rbmScriptTimeout")!=null){
					// A non-numeric value is logged and the timeout keeps its 600000 ms default.
					try {
						rbmScriptTimeout =  Long.parseLong(props.getProperty("rbmScriptTimeout"));
					} catch (NumberFormatException nfe) {
						if(isRBMProcess) {
							RBMLog.logError("Invalid rbmScriptTimeout in geckoprops.conf : Error - "+Util.getStackTrace(nfe));
						} else {
							EUMLog.log("console"," Invalid rbmScriptTimeout in geckoprops.conf : Error - "+Util.getStackTrace(nfe));
						}
					}
				}
				// Uses the same Boolean.valueOf rule as the headless flags, so an unrecognized
				// value sets this to false.
				if(props.getProperty("createBrowserProfileUnderEUMAgentFolder")!=null){
					createBrowserProfileUnderEUMAgentFolder = Boolean.valueOf(props.getProperty("createBrowserProfileUnderEUMAgentFolder"));
				}
			}
			// keep the script timeout between 10 and 30 minutes
			if(rbmScriptTimeout<600000l){
				rbmScriptTimeout = 600000l;
			} else if(rbmScriptTimeout>1800000l){
				rbmScriptTimeout = 1800000l;
			}
		}
		catch(Exception e) {
			// isRBMProcess is set before the file is opened, so these errors go to the RBM log in
			// an RBM process.
			if(isRBMProcess) {
				RBMLog.logError("Exception while upating the geckoprops.conf file props in cache : Error - "+Util.getStackTrace(e));	
			} else {
				EUMLog.log("console"," Exception while upating the geckoprops.conf file props in cache : Error - "+Util.getStackTrace(e));	
			}
		} finally{
			// The stream is closed here on every path. A failure while closing is logged
			// separately and does not affect the loaded values.
			try {
				if(fileInputStream!=null){
					fileInputStream.close();
				}
			} catch (Exception ioe) {
				if(isRBMProcess) {
					RBMLog.logError("Exception while closing the fileInputStream : Error - "+Util.getStackTrace(ioe));
				} else {
					EUMLog.log("console"," Exception while closing the fileInputStream : Error - "+Util.getStackTrace(ioe));
				}
			}
		}
	}

	public static String getEdgeDriverPath() {
		return edgeDriverPath;
	}
	public static void setEdgeDriverPath(String edgeDriverPath) {
		Constants.edgeDriverPath = edgeDriverPath;
	}
	public static boolean isFirefoxHeadlessMode() {
		return firefoxHeadlessMode;
	}
	public static void setFirefoxHeadlessMode(boolean firefoxHeadlessMode) {
		Constants.firefoxHeadlessMode = firefoxHeadlessMode;
	}
	public static boolean isChromeEdgeHeadlessMode() {
		return chromeEdgeHeadlessMode;
	}
	public static void setChromeEdgeHeadlessMode(boolean chromeEdgeHeadlessMode) {
		Constants.chromeEdgeHeadlessMode = chromeEdgeHeadlessMode;
	}
	public static String getChromeDriverPath() {
		return chromeDriverPath;
	}
	public static void setChromeDriverPath(String chromeDriverPath) {
		Constants.chromeDriverPath = chromeDriverPath;
	}
	public static String getDisplayVariable() {
		return displayVariable;
	}
	public static void setDisplayVariable(String displayVariable) {
		Constants.displayVariable = displayVariable;
	}
	public static long getRbmScriptTimeout() {
		return rbmScriptTimeout;
	}
	/**
	 * Unlike the initializer, this setter stores any value without clamping it to the 10 to 30
	 * minute range.
	 */
	public static void setRbmScriptTimeout(long rbmScriptTimeout) {
		Constants.rbmScriptTimeout = rbmScriptTimeout;
	}
	public static String getDefaultTimeZone() {
		return defaultTimeZone;
	}
	public static void setDefaultTimeZone(String defaultTimeZone) {
		Constants.defaultTimeZone = defaultTimeZone;
	}		
	/**
	 * The value is fixed when the class initializes, from the realBrowserAgent system property as
	 * it was at that moment.
	 */
	public static boolean isRBMProcess() {
		return isRBMProcess;
	}
	/**
	 * Public and non-final, so any class can change this path prefix.
	 */
	public static String baseURL = "/api/1";	
	/**
	 * The full-response and limited-response flags hold opposite boolean values, false and true.
	 */
	public final static boolean URLDC_FULLRESPONSE=false;
	public final static boolean URLDC_LIMITEDRESPONSE=true;
}
