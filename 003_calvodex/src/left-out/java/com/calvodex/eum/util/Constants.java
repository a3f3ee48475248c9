/*
 * Holds values shared across the program: mutable per-protocol counters, availability states,
 * numeric error codes grouped by range, monitor type names, pipe-separated IP and type lists, and
 * user plan names. The counters at the top are the only non-final fields. So they are global state
 * that any class can change, with no locking here. Everything else is a compile-time constant that
 * callers compare against codes and strings produced elsewhere.
 */
package com.calvodex.eum.util;

public class Constants {
	/**
	 * These six counters are plain public statics, so every reader and writer shares one value and
	 * updates are not synchronized.
	 */
	public static int smtpDataCollectorCount = 0;
	public static int smtpWorkerThreadCount = 0;
	public static int popDataCollectorCount = 0;
	public static int popWorkerThreadCount = 0;
	public static int imapDataCollectorCount = 0;
	public static int imapWorkerThreadCount = 0;
	
	/**
	 * Availability values 0, 1 and 2 overlap numerically with DC_NOTSTARTED, DC_EXECUTING and
	 * DC_STARTED, so a bare int does not say which set it belongs to.
	 */
	public static final int UNAVAILABLE = 0;
	public static final int AVAILABLE 	= 1;
	public static final int TROUBLE 	= 2;
	
	/**
	 * 3001 and 3002 sit outside the 1000 and 5000-and-up error ranges, so they cannot collide with
	 * those codes.
	 */
	public static final int CONFIG_NOT_IN_SYNC = 3001;
	public static final int AGENT_TIMEOUT = 3002;
	

	
	//DataCollector errors
	public  static final int DC_GENERIC_EXCEPTION 					= 1000;   // generic exception
	
	/**
	 * The 5000 series is not contiguous: 5000–5012 are generic and runtime codes, then it jumps to
	 * 5037, and gaps such as 5038 and 5045 have no constant.
	 */
	public  static final int DC_EXCEPTION_ERR 						= 5000;
	public  static final int DC_PROTOCOL_ERR						= 5001;
	public  static final int DC_STACKOVERFLOW_ERR 					= 5002;
	public  static final int DC_RUNTIME_ERR 						= 5003;
	public  static final int IP_BLOCKED_IN_DC 						= 5004;
	public  static final int DC_MACHINE_DOWN 						= 5005;
	public  static final int ONLY_POST_ALLOWED_DC 					= 5006;
	public  static final int DC_LOCATION_DOWN 						= 5007;
	public  static final int DC_LOCATION_OVERLOADED 				= 5008;
	public  static final int DC_TARGET_SERVER_FAILED_TO_RESPOND 	= 5009;
	public  static final int DC_SINGLE_CLIENT_CONN_MANAGER 			= 5010;
	public  static final int DC_ADAPTER_DETACHED 					= 5011;
	public  static final int DC_CONNECTION_POOL_SHUTDOWN 			= 5012;

	public  static final int DC_NAMING_ERROR 						= 5037;
	public  static final int DC_BUFFER_SPACE_NOT_AVAILABLE 			= 5039;
	public  static final int DC_UNCATCHED_ERRORS 					= 5040;
	public  static final int DC_HTTPRESPONSE_EXP 					= 5041;
	public  static final int DC_TOO_MANY_OPEN_FILES 				= 5042;
	public  static final int DC_READ_FROM_CLOSED_STREAM 			= 5043;
	public  static final int DC_PROXY_FAILURE 						= 5044;
	public  static final int DC_HTTPCLIENT_ERROR 					= 5046;
	public  static final int DC_URL_CONIFIGURATION_ERR 				= 5049;
	
	/**
	 * 5101–5119 form one dense block of connection and network codes with no gaps.
	 */
	public  static final int DC_CONNECT_ERR							= 5101;
	public  static final int DC_INTERUPTEDIO_ERR					= 5102;
	public  static final int DC_DESTINATION_NOT_REACHABLE			= 5103;
	public  static final int DC_EOF_ERR								= 5104;
	public  static final int DC_HOST_UNREACHABLE					= 5105;
	public  static final int DC_DOMAIN_UNREACHABLE					= 5106;
	public  static final int DC_CONNECTION_RESET					= 5107;
	public  static final int DC_TIMEOUT								= 5108;
	public  static final int DC_CONNECTION_REFUSED					= 5109;
	public  static final int DC_PEER_NOTAUTHENTICATED				= 5110;
	public  static final int DC_NETWORK_UNREACHABLE					= 5111;
	public  static final int DC_URL_NETWORK_ERR						= 5112;
	public  static final int DC_CONNECT_TIMEOUT						= 5113;
	public  static final int DC_NETWORK_ERROR						= 5114;
	public 	static final int DC_RETRY_THIS 							= 5115;
	public  static final int DC_HTTP_ERR 							= 5116;
	public  static final int DC_URL_RESPONSE_ERR					= 5117;
	public  static final int DC_NOROUTE_TO_HOST						= 5118;
	public  static final int DC_READ_TIMEOUT						= 5119;

	
	/**
	 * Name resolution codes use their own sub-block at 5151–5152.
	 */
	public  static final int DC_UNKOWNHOST_ERR						= 5151;
	public  static final int DC_DOMAIN_NOT_EXISTS					= 5152;
	
	public  static final int DC_AUTHENTICATION_REQUIRED				= 5201; //authentication needed
	public  static final int DC_AUTHENTICATION_FAILED				= 5202;
	public 	static final int DC_RELAYING_DISALLOWED					= 5203;
	public  static final int DC_SERVICE_UNAVAILABLE					= 5204;
	public  static final int DC_MAILBOX_LOCKED						= 5205;
	public  static final int DC_FOLDER_NOTFOUND                     = 5206;
	public  static final int DC_MAIL_NOTFOUND                       = 5207;
	public  static final int POP_NOTENABLED                         = 5208;
	public  static final int IMAP_NOTENABLED                        = 5209;
	
	/**
	 * 5251 is declared before 5216 and 5217, so source order does not follow value order; check
	 * for a clash by value when adding a code.
	 */
	public  static final int DC_TYPE_NOT_FOUND						= 5251;
	public  static final int DC_UNRECOVERABLE						= 5216;
	public  static final int DC_QUEUE_FULL							= 5217;
	
	// SSL Errors
	public  static final int SSL_CONNECT_ERR						= 6000;
	public  static final int SSL_NOT_SPPORTED						= 6001;
	public  static final int SSL_HOST_NAME_VERIFY_FAILED			= 6002;
	public 	static final int SSL_HOST_CLOSED						= 6003;
	public  static final int SSL_PEER_UNVERIFIED					= 6004;
	public 	static final int SSL_CERT_EXPIRED 						= 6005;
	
	//FTP Error
	public  static final int FTP_DOWNLOAD_FILE_FAILED               = 7001;
	public  static final int FTP_REMOTE_FILE_NOTEXISTS              = 7002;
	public  static final int FTP_REMOTE_FILE_SIZE_EXCEEDS           = 7003;
	public  static final int FTP_UPLOAD_FILE_FAILED                 = 7004;
	public  static final int FTP_LOCAL_FILE_NOTEXISTS               = 7005;
	public  static final int FTP_LOCAL_FILE_SIZE_EXCEEDS            = 7006;
	public  static final int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD     = 7007;
	public  static final int FTP_AUTHENTICATION_FAILED              = 7008;
	public  static final int FTP_FAILED                             = 7010;
	public  static final int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD     = 7011;
	public  static final int FTP_NOT_RUNNING                        = 7015;
	public  static final int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD    = 7016;

	//Ping Error package filter
	public static final int PING_PACKET_FILTERED 				= 8001;

	// Firefox Errors Internal(Client side)
	public static final long GECKO_ERROR_FAILED_CONNECT			= 2152398861L;
	public static final long GECKO_ERROR_FAILED_DNS				= 2152398878L;
	public static final long GECKO_ERROR_FAILED_TIMEOUT			= 2152398862L;
	// Maximum time(In seconds) for Each Homepage Data Collector
	public static final int HOMEPAGE_RECHECK_DCTIMEOUT	=	200;
	
						/**
						 * Monitor type names; values mostly equal the field name, but URLSEQ maps
						 * to "URL-SEQ", PORTPOP to "PORT-POP" and TRACEROUTEMONITOR to
						 * "TRACEROUTE".
						 */
						public static final String URL                 		   = "URL";
						public static final String URLSEQ                      = "URL-SEQ";
	public static final String URLSEQURL                   = "URL-SEQURL";
						public static final String DNS                         = "DNS";
						public static final String SMTP                        = "SMTP";
						public static final String POP                         = "POP";
						public static final String IMAP                        = "IMAP";
						public static final String HOMEPAGE                    = "HOMEPAGE";
	public static final String PORT                        = "PORT";
						public static final String PORTPOP                     = "PORT-POP";
						public static final String PORTSMTP                    = "PORT-SMTP";
	public static final String PING                        = "PING";
	public static final String FTP                         = "FTP";
	public static final String TRACEROUTEMONITOR           = "TRACEROUTE";
	public static final String SSL_CERT                    = "SSL_CERT";
	public static final String SCREENSHOT                  = "SCREENSHOT";  
	/**
	 * A pipe-separated list built from the PING, TRACEROUTE and DNS type values; with String.split
	 * the pipe is a regex metacharacter and must be escaped.
	 */
	public static final String RCA_FOR_CONNECTION_ERRORS   = "PING|TRACEROUTE|DNS";
	public static final String RCA_FOR_UNKNOWNHOST_ERRORS  = "DNS";
	
	public static final int RCA_LOCATION_CHECK	 	   = 2;
	
	public static final int TYPE_POP                       = 1;
	public static final int TYPE_IMAP                      = 2;
	public static final int URL_READ_TIME_OUT              = 613;
	
	// Agent Scan Minions status
	public static final int DC_COMPLETED 		= 3;
	public static final int DC_STARTED 		= 2;
	public static final int DC_EXECUTING 		= 1;
	public static final int DC_NOTSTARTED 		= 0;
	
	/**
	 * The list ends with a trailing pipe, so after concatenation REMOTEAGENT_IPS holds a doubled
	 * pipe, and splitting it yields one empty entry between the office and gateway parts.
	 */
	public static final String OFFICE_IPS 		= "203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|";
	public static final String SITE24X7_GATEWAY_IPS = "203.0.113.24|203.0.113.25";
	public static final String DC2_REQUEST_IPS = "203.0.113.26|203.0.113.27";
	/**
	 * Built only from final String constants, so it is itself a compile-time constant and is
	 * inlined into callers.
	 */
	public static final String REMOTEAGENT_IPS = OFFICE_IPS+"|"+SITE24X7_GATEWAY_IPS+"|"+DC2_REQUEST_IPS;
	//User Plans	//No I18N
	public static final String FREEUSER = "FREEUSER";
	/**
	 * Unlike the other plan names, the value here differs from the field name by an underscore
	 * ("EVAL_USER").
	 */
	public static final String EVALUSER = "EVAL_USER";
	public static final String PEUSER = "PEUSER";
	public static final String ENTUSER = "ENTUSER";
	
}
