/*
 * Runs one check of a gRPC endpoint for a monitor and returns the outcome both as a result map and
 * as an XML string. startDatacollection reads the config through setProperties, then
 * doDataCollection gets a proto descriptor (the bundled health-check one, or the monitor's proto
 * compiled to a jar by shell scripts and kept between runs as an encrypted zip), builds an OkHttp
 * channel and passes it to makeGRPCCall, which loads the generated stub by reflection and makes a
 * unary, server-streaming or client-streaming call. The inner socket factory, name resolver and
 * interceptor write DNS, connect and RPC timings, the resolved IP, headers and the final status
 * into instance fields and the shared GrpcContext. Any failure goes to handleException, which
 * picks an error code; the finally block of startDatacollection then stores the response, may run
 * a traceroute, and builds the XML and the map. Fields are not reset between runs, so each
 * collection needs a fresh instance.
 */
package com.calvodex.eum.grpc.datacollection;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.grpc.util.GrpcContext;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.ResponseValidationUtil;
import com.calvodex.eum.util.Util;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.EquivalentAddressGroup;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.InternalMetadata;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.internal.GrpcUtil;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.okhttp.internal.ConnectionSpec;
import io.grpc.okhttp.internal.Credentials;
import io.grpc.okhttp.internal.framed.Header;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractBlockingStub;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hc.core5.http.ssl.TLS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both entry points of DiscoveryInterface; discover only sets isDiscovery before
 * running the same collection path as startDatacollection.
 */
public class GRPCDataCollector implements DiscoveryInterface {

	/**
	 * The generate script is called with a directory and a proto file name, and the build script
	 * with a directory, a package path and a jar name, as assembled in getCommandForSourceGen,
	 * getCommandForSourceBuild and the static block.
	 */
	public static final String GRPC_GEN_SHELL_SCRIPT = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "grpcSourceGen.sh";
	public static final String GRPC_BUILD_SHELL_SCRIPT = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "grpcSourceBuild.sh";

	public static final String TEMP_MON_DIR = System.getProperty("eum.home") + File.separator + "temp_monitor_folder" + File.separator;
	/**
	 * Parent of the per-monitor working directories; setProperties rejects any monitor directory
	 * whose canonical path does not start with this prefix.
	 */
	public static final String GRPC_DIR = TEMP_MON_DIR + "gRPC" + File.separator;
	public static final String JAR_NAME = "gRPC.jar";
	/**
	 * Folder holding health.proto, the generated health.proto.pb descriptor and the compiled
	 * health-check jar, which the static block creates if missing.
	 */
	public static final String HEALTH_CHECK_JAR_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "gRPC" + File.separator ;
	public static final String HEALTH_CHECK_JAR_NAME = "gRPCHealth.jar";
	/**
	 * Separates several header names in "hn" and their values in "hv"; for example names "a_sep_b"
	 * with values "1_sep_2" become headers a:1 and b:2. It is also handed to the response-variable
	 * extraction.
	 */
	public static final String HEADERS_DELIMITTER = "_sep_";

	/**
	 * Both arrays are only sized here; the static block fills them, which works because static
	 * field initializers run before the static block in textual order.
	 */
	public static final String[] TLS_VERSIONS = new String[ConnectionSpec.COMPATIBLE_TLS.tlsVersions().size()];
	public static final String[] CIPHER_SUITES = new String[ConnectionSpec.COMPATIBLE_TLS.cipherSuites().size()];
	private static Logger logger = Logger.getLogger("GRPC");
	private boolean isDiscovery;
	private boolean debugMode;
	private StringBuilder logs = new StringBuilder();
	/**
	 * Starts at 1 (up); every failure path sets it to 0 together with errorCode, and nothing sets
	 * it back to 1.
	 */
	private int availability = 1;
	private int errorCode = 0;
	private Status gRPCStatus = null;
	private Integer gRPCStatusCode = null;
	private String resolvedip = null;
	private Metadata respHeaders = null;
	private String respHeadersStr = null;
	private String reqHeadersStr = null;
	private String errMsg;
	private String errMsgParamValue = null;
	private String xmlResponse = "";

	static final String PROTO_FILE_NAME = "user.proto";
	private GrpcContext gRPCContext = new GrpcContext();
	private static HashSet<String> sslProtocols = new HashSet<>();
	private Hashtable config;
	private String monitorid;
	private String monitortype;
	private String collectionTime;
	private Long lastUpdatedTime = -1L;
	private String userid;
	private String apiKey;
	private String clusterName = "";
	private String dataCenter;
	private boolean isSecondaryDC;
	private String locationId;
	private String userAgent = "Site24x7";
	/**
	 * Both timeouts are in seconds; GrpcSocketFactory multiplies them by 1000 for the socket read
	 * timeout and the connect timeout.
	 */
	private int soTimeout = 30;
	private int timeout = 15;
	/**
	 * Milliseconds; setProperties subtracts one second from values above 5000, and
	 * doDataCollection turns the result into the per-call deadline of the service config.
	 */
	private int dcTimeout = 70000;
	private boolean useSSL = false;
	private boolean useIPv6 = false;
	private boolean useDNSCache = true;
	private String postUrl = "site24x7.com";
	private String idcLocUrl = "https://www.site24x7.com/app/receivemultipartdata";
	private String jsonResponse = null;
	private long headcontentlength = -1;
	private String jsonPath = null;
	private String jsonFailedString = null;
	private boolean jsonAssertionStatus = false;
	private boolean isJsonRespCanStore = false;
	private boolean storeHtmlResp = false;
	private boolean remoteAgent = Boolean.FALSE;
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	private boolean isMOConfigNeeded = false;
	private LinkedList<String> allDomainIps = null;
	private String forcedIPs = null;
	private boolean isHostIsIp = false;
	/**
	 * Default of 5 MB (5 * 1024 * 1024 = 5242880 bytes); it is cast to int and used as the
	 * channel's maximum inbound message size.
	 */
	private long downloadLimit = 1024l * 1024l * 5;//5 mb
	private boolean toolsRequest = false;
	private boolean isPollNow = false;
	private String trOutPut = null;
	/**
	 * Accumulated by constructXmlResponse as the sum of the DNS, connect, TLS and RPC phases, or
	 * forced to -1 when no RPC time was measured.
	 */
	private int responseTime = 0;
	private String keystorePassword = null;
	private String keystoreFile = null;
	private KeyManager[] clientKeyManager = null;
	private String jarFilePath = null;
	private String custHeaderNames = null;
	private String custHeaderValues = null;
	/**
	 * Custom request headers built from "hn"/"hv" in setProperties and merged into every outgoing
	 * call by GRPCClientInterceptor.
	 */
	private Metadata requesetMetadata = null;

	private boolean isResponseHeaderCheckConfigured = false;
	private HashMap<String, ArrayList<String>> configuredHeaders = null;
	private String mismatchedHeaders = null;
	private String missingHeaders = null;
	private String variablenames = "";
	private String variablevalues = "";
	private String variabletype = "";
	private String variableFromResponseHeader = "";
	private HashMap<String, String> responseParams = new HashMap<>();
	private String encryptionKey = null;
	private String basicAuthUsername = "";
	private String basicAuthPassword = "";
	/**
	 * When true, GRPCNameResolver drops private addresses and fails resolution if only private
	 * ones remain.
	 */
	private Boolean restrictPrivateIP = Boolean.TRUE;
	private String host;
	private int port = 443;
	private String ssl_protocol;
	private boolean isHealthCheck = false;
	private File zipFile;
	private String protoFileName =  null;
	private String protoContent =  null;
	private File protoFile;
	private String message;
	private String service;
	private String method;
	/**
	 * Per-monitor working directory holding the proto, its descriptor, generated sources and the
	 * jar; it stays null for health checks.
	 */
	File monitorProtoDir;
	DescriptorProtos.FileDescriptorProto protoDesc;
	/**
	 * These three come from the proto's java options in doDataCollection and decide the class
	 * names makeGRPCCall loads; "User" is kept as outer class when the proto names none.
	 */
	String javaPackage = "";
	String javaOuterClass = "User";
	boolean isJavaMultipleFiles = false;
	/**
	 * Milliseconds allowed for each generate or build script; setProperties reads the "cmdext"
	 * value in seconds and multiplies it by 1000.
	 */
	private int commandExecutionTimeout = 15000;
	private boolean isNetworkSanityCheckNeeded = Boolean.TRUE;
	/**
	 * Counts server-streaming messages received, compared against responseLimit to decide when to
	 * stop reading the stream.
	 */
	private AtomicInteger counter = new AtomicInteger(0);
	/**
	 * responseLimit caps stored server-streaming messages and requestLimit caps client-streaming
	 * messages sent; both come from "reslmt" and "reqlmt".
	 */
	private int responseLimit = 2;
	private boolean responseLimitReached = Boolean.FALSE;
	private int requestLimit = 2;
	/**
	 * Inheritable, so threads created by the collecting thread after startDatacollection sets it,
	 * such as the transport executor threads made in doDataCollection, see the same GrpcContext.
	 */
	public static final InheritableThreadLocal<GrpcContext> GRPC_CONTEXT_THREAD_LOCAL = new InheritableThreadLocal<GrpcContext>();
	/**
	 * Descriptor of the health-check proto, loaded once by the static block and reused by every
	 * health-check collection; it stays null if the descriptor file could not be read.
	 */
	public static DescriptorProtos.FileDescriptorProto HEALTH_CHECK_PROTO_DESC = null;

	static {
		// Only these TLS ids are accepted as an explicit "ssl_protocol"; any other value makes
		// doDataCollection offer all compatible TLS versions.
		sslProtocols.add(TLS.V_1_0.id);
		sslProtocols.add(TLS.V_1_1.id);
		sslProtocols.add(TLS.V_1_2.id);
		sslProtocols.add(TLS.V_1_3.id);
		for (int i = 0; i < TLS_VERSIONS.length; i++) {
			TLS_VERSIONS[i] = ConnectionSpec.COMPATIBLE_TLS.tlsVersions().get(i).javaName();
		}
		for (int i = 0; i < CIPHER_SUITES.length; i++) {
			CIPHER_SUITES[i] = ConnectionSpec.COMPATIBLE_TLS.cipherSuites().get(i).name();
		}
		// Builds the health-check jar once per class load when it is missing: the generate script
		// produces sources and the descriptor from health.proto, then the build script compiles
		// the io/grpc/health/v1 package into the jar, each with a 30 second limit.
		if(!new File(HEALTH_CHECK_JAR_PATH + HEALTH_CHECK_JAR_NAME).exists()) {
			LinkedList<String> command = new LinkedList<>();
			command.add(GRPC_GEN_SHELL_SCRIPT);
			command.add(HEALTH_CHECK_JAR_PATH);
			command.add("health.proto");
			CmdExecutor cmdExe=new CmdExecutor(command.toArray(new String[0]), true, -1L, 30 *1000, Boolean.TRUE);

			cmdExe.useBashScript();
			cmdExe.executeTask();

			LinkedList<String> buildCommand = new LinkedList<>();
			buildCommand.add(GRPC_BUILD_SHELL_SCRIPT);
			buildCommand.add(HEALTH_CHECK_JAR_PATH);
			buildCommand.add("io/grpc/health/v1");
			buildCommand.add(HEALTH_CHECK_JAR_NAME);
			CmdExecutor buildExe=new CmdExecutor(buildCommand.toArray(new String[0]), true, -1L, 30 *1000, Boolean.TRUE);

			buildExe.useBashScript();
			buildExe.executeTask();
		}
		FileInputStream fin = null;
		try {
			// The descriptor set is expected to hold health.proto as its first file; on an
			// IOException HEALTH_CHECK_PROTO_DESC stays null and only a log entry is written.
			fin = new FileInputStream(HEALTH_CHECK_JAR_PATH + "health.proto.pb");
			FileDescriptorSet protoSet = FileDescriptorSet.parseFrom(fin);
			HEALTH_CHECK_PROTO_DESC = protoSet.getFileList().get(0);
		} catch (IOException e) {
			Logger.getLogger("GRPC").log(Level.SEVERE, "Exception while loading proto descriptor for health.proto. : " + Util.getStackTrace(e));
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					Logger.getLogger("GRPC").log(Level.SEVERE, "Exception while closing the stream of health.proto.pb : " + Util.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Turns off the network reclassification done in the finally block of startDatacollection;
	 * main uses it for local runs.
	 */
	public void disableNetworkSanityCheck(){
		isNetworkSanityCheckNeeded = Boolean.FALSE;
	}
	/**
	 * Runs the whole collection and never throws: exceptions and errors from setup or the call go
	 * to handleException, and the finally block always attempts response storage, traceroute,
	 * header formatting and result building before returning the map, which is null only if
	 * building it failed.
	 */
	@Override
	public HashMap startDatacollection(Hashtable config) {
		// Set before any work so helper threads started later inherit the context; it is removed
		// again near the end of the finally block.
		GRPC_CONTEXT_THREAD_LOCAL.set(gRPCContext);
		HashMap responseMap = null;
		try {
			setProperties(config);
			if(debugMode) {
				setLogger(Level.SEVERE, "Datacollection started.");
			}
			doDataCollection();
		} catch (Exception | Error e) {
			handleException(e);
		}
		finally {
			try {
				// For a down result whose code is in the listed set, a failed network-availability
				// check turns the code into the network error code; for any code outside the set,
				// a failed local-service check for the host triggers notifyNetworkUp.
				if(ObjectHolder.isSite24x7() && isNetworkSanityCheckNeeded) {
					if(availability == 0 && (String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
						errorCode = Constants.DC_S247_NETWORK_ERROR;
					}else if(!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && !NetworkSanityChecker.getInstance().checkLocalService(host)) {
						NetworkSanityChecker.getInstance().notifyNetworkUp();
					}
				}
				try {
					// The response is stored remotely only when both storing is requested and a
					// reason to keep it exists (poll now, a failed JSON or header assertion, or a
					// non-serving health status), and never for network errors or tool requests.
					if((storeHtmlResp && isJsonRespCanStore) && errorCode != Constants.DC_S247_NETWORK_ERROR && !toolsRequest ) {
						if(jsonResponse != null && !jsonResponse.isEmpty()) {
							HashMap dfsConfig = new HashMap();
							dfsConfig.put("mid", monitorid);
							dfsConfig.put("uid", userid);
							dfsConfig.put("apiKey", apiKey);
							dfsConfig.put("locationId", locationId);
							dfsConfig.put("collectionTime", collectionTime);
							dfsConfig.put("response", jsonResponse);
							dfsConfig.put("remoteAgent", remoteAgent);
							dfsConfig.put("clusterName", clusterName);
							// Poll-now responses are sent with a TTL of -1, all others with 24.
							dfsConfig.put("dfsTTL", (isPollNow ? -1 : 24));
							dfsConfig.put("idcLocUrl", idcLocUrl);
							dfsConfig.put("reCheckResponse", Boolean.TRUE);
							dfsConfig.put("monitorType", monitortype);
							HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, logs);
							if (dfsResponse != null) {
								dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId", null);
								dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);
							}
						} else {
							setLogger(Level.WARNING, "Response was not stored, Eventhough it required to store as response is null or empty. : " + jsonResponse);
						}
					}
				} catch( Exception e1) {
					setLogger(Level.SEVERE, "Unexpected exception in while storing Json Response : " + Util.getStackTrace(e1));
				}
				try{
					// A poll-now run adds a three-probe TCP traceroute to the resolved IP and
					// port, skipped when the host could not be resolved or the network was marked
					// down, and never on a probe.
					if(isPollNow && (errorCode != Constants.DC_S247_NETWORK_ERROR && errorCode != Constants.DC_UNKOWNHOST_ERR) && !ObjectHolder.isProbe()){
						Hashtable<String, String> trConfig = new Hashtable<String, String>();
						trConfig.put("mid", monitorid);
						trConfig.put("ct", "" + collectionTime);
						trConfig.put("a", resolvedip);
						trConfig.put("probes", "3");
						trConfig.put("packetSize", "40");
						trConfig.put("use_ipv6", String.valueOf(useIPv6 && Util.isValidIPv6AddressFormat(resolvedip)));
						trConfig.put("protocol", "T");
						trConfig.put("port", String.valueOf(port));
						// Keeps the first line break as a real newline and escapes the rest; for
						// example "a\nb\nc" becomes "a\nb&lt;BR&gt;c".
						trOutPut = Util.getTraceRouteAnalysedOutput(trConfig, logs).replaceAll("\n", "&lt;BR&gt;")
							.replaceFirst("&lt;BR&gt;", "\n");
					}
				}catch (Exception e1) {
					setLogger(Level.SEVERE, "Unexpected exception in while doing traceroute for Poll Now Report : " + Util.getStackTrace(e1));
				}
				try {
					// Fills the header strings here when doDataCollection ended before converting
					// them, for example after an exception during the call.
					if(gRPCContext.getRequestHeders()!= null && reqHeadersStr == null){
						reqHeadersStr = convertToHeadersStr(gRPCContext.getRequestHeders());
					}
					if(respHeaders!=null && respHeadersStr == null){
						respHeadersStr = convertToHeadersStr(respHeaders);
					}
					// Order matters: the XML is built first because the map carries it, and
					// response params are extracted from the finished map's "response" entry.
					constructXmlResponse();
					responseMap = getResponseInMap();
					extractResponseParams(responseMap);
				}catch (Exception | Error e1) {
					setLogger(Level.SEVERE, "Unexpected exception in while constructing XML Response : " + Util.getStackTrace(e1));
				}
				// Tool requests are one-off, so their cached encrypted proto zip is deleted
				// instead of kept for the next run.
				if(zipFile != null && toolsRequest && EUMSecurityUtil.isValidFilePath(zipFile.getCanonicalPath())){
					zipFile.delete();
				}
				GRPC_CONTEXT_THREAD_LOCAL.remove();
			} catch (Exception e1) {
				setLogger(Level.INFO, "Exception while on final operation of datacollection. : " + Util.getStackTrace(e1));
			}

		}
		if(debugMode) {
			setLogger(Level.SEVERE, "Datacollection completed.");
		}
		// The collected log is always written at SEVERE, prefixed with monitor id and collection
		// time, whatever the debug setting.
		logger.log(Level.SEVERE, monitorid + " : " + collectionTime + " : " + logs.toString());
		return responseMap;
	}

	/**
	 * Returns the map filled by extractResponseParams, which is the caller's own map when the
	 * config carried "responseParams".
	 */
	public HashMap<String, String> getResponseParams() {
		return responseParams;
	}

	/**
	 * Fills responseParams from the response body through ResponseValidationUtil, then from
	 * response headers using "vh", a JSON array of [name, "header:regex"] pairs; any exception is
	 * logged and leaves the params extracted so far.
	 */
	private void extractResponseParams(HashMap responseMap) {
		try {
			String responseBody =  responseMap != null && responseMap.get("response") != null ? String.valueOf(responseMap.get("response")) : "";
			ResponseValidationUtil.extractResponseParams(responseBody, variablenames, variablevalues, variabletype, HEADERS_DELIMITTER, responseParams);
			if (variableFromResponseHeader != null && !variableFromResponseHeader.trim().isEmpty() && respHeadersStr != null && !respHeadersStr.isEmpty()) {
				JSONArray variableArr = new JSONArray(variableFromResponseHeader);
				for (int index = 0; index < variableArr.length(); index++) {
					JSONArray variablePair = variableArr.getJSONArray(index);
					if (variablePair != null && variablePair.length() == 2) {
						String varName = variablePair.optString(0, "");
						String propVal = variablePair.optString(1, "");
						if (!varName.trim().isEmpty() && !propVal.trim().isEmpty()) {
							String variableValue = "";
							// The split keeps any colons inside the regex: "x-id:(\d+):v" gives
							// header "x-id" and pattern "(\d+):v".
							String[] headerArray = propVal.split(":", 2);
							String headerName = headerArray[0].trim().toLowerCase(Locale.ENGLISH);
							// Headers are looked up by lower-cased name, so the pair's header part
							// is matched case-insensitively.
							List<String> hvList = Util.parseResponseHeader(respHeadersStr).get(headerName);
							if (hvList != null && !hvList.isEmpty()) {
								// With a pattern, the first header value giving a non-empty regex
								// result wins; without one, the first value of the header is taken
								// as it is.
								if (headerArray.length == 2 && !headerArray[1].trim().isEmpty()) {
									for (String headerValue : hvList) {
										variableValue = ResponseValidationUtil.getRegexValidationResponse(headerValue, headerArray[1].trim());
										if (!variableValue.isEmpty()) {
											break;
										}
									}
								} else {
									variableValue = hvList.get(0);
								}
							}
							// The variable is stored even when nothing matched, so a missing
							// header yields an empty string rather than no entry.
							responseParams.put(varName, variableValue);
						}
					}
				}
			}
		} catch (Exception e) {
			setLogger(Level.INFO, "Exception while extracting response params : " + Util.getStackTrace(e));
		}
	}


	/**
	 * Gets the descriptor, builds the jar if needed, opens the channel, makes the call and then
	 * runs JSON-path and response-header checks; early returns only set error fields. The finally
	 * block always shuts down the channel and executor and, for user protos, zips and encrypts the
	 * working files before deleting the directory.
	 */
	private void doDataCollection() throws Exception {
		ManagedChannel channel = null;
		ExecutorService executor = null;
		FileInputStream protobpFin = null;
		boolean createZip = false;
		File decryptedZip = null;
		try {
			ServiceDescriptorProto serviceDesc = null;
			// Three descriptor sources: the shared health-check descriptor, files restored from
			// this monitor's encrypted zip of an earlier run, or a fresh proto that must be
			// fetched and compiled.
			if(isHealthCheck) {
				protoDesc = HEALTH_CHECK_PROTO_DESC;
			} else if(monitorProtoDir != null && EUMSecurityUtil.isValidFilePath(monitorProtoDir.getCanonicalPath()) ){
				//decrypting the zip
				if (zipFile != null && zipFile.exists() && EUMSecurityUtil.isValidFilePath(zipFile.getCanonicalPath())) {
					// The zip is decrypted with the monitor's encryption key, written next to the
					// monitor directory as a ".zip" and unpacked into the directory, restoring
					// proto, descriptor and jar so generation and build are skipped.
					Byte[] decryptedZipByte = RBMUtility.decryptFile(encryptionKey, Files.readAllBytes(zipFile.toPath()));
					FileOutputStream fout = null;
					decryptedZip = new File(monitorProtoDir.getAbsolutePath() + ".zip");
					try {
						if(EUMSecurityUtil.isValidFilePath(decryptedZip.getCanonicalPath())) {
							fout = new FileOutputStream(decryptedZip);
							fout.write(ArrayUtils.toPrimitive(decryptedZipByte));
						}
					} finally {
						if (fout != null) {
							fout.close();
						}
					}
					Util.unZipFile(monitorProtoDir.getAbsolutePath() + File.separator, decryptedZip.getAbsolutePath());
				} else {
					// No zip yet means this run creates the files, so the finally block packs them
					// into a new encrypted zip.
					createZip = true;
				}
				getProtoFile();
				if (!protoFile.exists()) {
					setLogger(Level.SEVERE, "Proto File Not Found.");
					throw new UnsupportedOperationException("Proto file not found.");
				}
				// The descriptor file is produced by the generate script; its presence decides
				// whether generation runs again.
				File protopbFile = new File(monitorProtoDir + File.separator + PROTO_FILE_NAME + ".pb");
				if (!protopbFile.exists()) {
					gRPCContext.getEventTimeLine().addEvent("grpc.source.gen.start");
					CmdExecutor cmdExe=new CmdExecutor(getCommandForSourceGen().toArray(new String[0]), true, Long.valueOf(monitorid), commandExecutionTimeout, Boolean.TRUE);
					cmdExe.useBashScript();
					CMDProcess cmdProcess = cmdExe.executeTask();
					// A non-zero exec state is only reported as an event; only a null process
					// aborts with an INTERNAL_ERROR message, which handleException maps to its own
					// code.
					if(cmdExe.getExecResultState() != 0) {
						AppLogEvents.addEvent("GRPC-DC-CMDEXEC-FAILED", monitorid + " : " + monitortype + " : Java and pb file generation failed. state is : "  +cmdExe.getExecResultState());
					}
					if(cmdProcess == null ) {
						throw new Exception("INTERNAL_ERROR: Command Execution failed for Java file and pb file generation.");
					}
					gRPCContext.getEventTimeLine().addEvent("grpc.source.gen.end");
					String output = cmdProcess.getFormattedOutput();
					// The script can exit cleanly yet print protoc errors; getProtoParseError
					// picks out the part naming the proto file, and if any is found the run ends
					// as a proto parse error with the full output as message.
					if(cmdExe.getExecResultState() == 0 && !output.isEmpty()) {
						errMsgParamValue = getProtoParseError(output);
						if(errMsgParamValue != null && !errMsgParamValue.isEmpty() ) {
							errMsg = output;
							errorCode = Constants.GRPC_PROTO_FILE_PARSE_ERROR;
							availability = 0;
							return;
						}
					}
				}
				protobpFin = new FileInputStream(protopbFile);
				FileDescriptorSet protoSet =FileDescriptorSet.parseFrom(protobpFin);
				// Only the first file of the descriptor set is used, so services must be declared
				// in the monitor's own proto.
				protoDesc = protoSet.getFileList().get(0);
			}
			// java_package wins over the proto package; the result also becomes a directory path
			// for the build script, which is why a leading dot or ".." is refused on the next
			// line.
			javaPackage = !protoDesc.getOptions().getJavaPackage().isEmpty() ? protoDesc.getOptions().getJavaPackage() : protoDesc.getPackage();
			if(javaPackage.startsWith(".") || javaPackage.contains("..")) {
				throw new UnsupportedOperationException("Local File Inclusion check failed for java package : " + javaPackage);
			}
			javaOuterClass = !protoDesc.getOptions().getJavaOuterClassname().isEmpty() ? protoDesc.getOptions().getJavaOuterClassname() : javaOuterClass;
			isJavaMultipleFiles =  protoDesc.getOptions().getJavaMultipleFiles();
			// Build runs only when the jar is missing; like generation, a non-zero state just
			// raises an event and only a null process aborts.
			if(new File(jarFilePath).exists()==false) {
				gRPCContext.getEventTimeLine().addEvent("grpc.source.build.start");
				CmdExecutor cmdExe=new CmdExecutor(getCommandForSourceBuild().toArray(new String[0]), true, Long.valueOf(monitorid), commandExecutionTimeout, Boolean.TRUE);
				cmdExe.useBashScript();
				CMDProcess cmdProcess = cmdExe.executeTask();
				if(cmdExe.getExecResultState() != 0) {
					AppLogEvents.addEvent("GRPC-DC-CMDEXEC-FAILED", monitorid + " : " + monitortype + " : Java file compilaton and jar creation failed. state is : "  +cmdExe.getExecResultState());
				}
				if(cmdProcess == null ) {
					throw new Exception("INTERNAL_ERROR: Command Execution failed for Java file compiling and Jar generation.");
				}
				gRPCContext.getEventTimeLine().addEvent("grpc.source.build.end");
			}
			// Service names match exactly and case-sensitively against the descriptor; for health
			// checks the name is always "Health".
			serviceDesc = findService(protoDesc.getServiceList(), service);
			if(serviceDesc == null) {
				errorCode = Constants.GRPC_NO_SUCH_SERVICE;
				availability = 0;
				errMsgParamValue = service;
				errMsg = "No " + service + " found";
				return ;
			}
			// An empty-name entry in the method config applies to every method of the channel, and
			// its timeout becomes the call deadline; with dcTimeout 69000 the integer division
			// gives "69s".
			Map<String, Object> serviceConfig = new HashMap<>();
			serviceConfig.put("name", Collections.singletonList(Collections.emptyMap()));
			serviceConfig.put("timeout", dcTimeout/1000 + "s");

			// Daemon threads created here inherit the thread-local context set in
			// startDatacollection; the finally block shuts the pool down.
			executor = Executors.newCachedThreadPool(GrpcUtil.getThreadFactory("grpc-okhttp-%d", true));
			// The custom socket factory records connect timing and the resolved IP, the name
			// resolver applies forced IPs and the private-IP rule, and the interceptor adds
			// headers and captures response headers and status.
			OkHttpChannelBuilder channelBuilder = OkHttpChannelBuilder.forAddress(host, port)
					.socketFactory(new GrpcSocketFactory())
					.nameResolverFactory(new GRPCNameResolverFactory())
					.defaultServiceConfig(Collections.singletonMap("methodConfig", Collections.singletonList(serviceConfig)))
					.intercept(new GRPCClientInterceptor())
					.maxInboundMessageSize((int) downloadLimit)
					.transportExecutor(executor).userAgent(userAgent);
			if(useSSL) {
				//fetching cert file from s247 server and loading key manager by extracting the values from that cert file
				if (keystoreFile != null) {
					HashMap certReqConf = new HashMap();
					certReqConf.put("mid", monitorid);
					certReqConf.put("ct", collectionTime);
					certReqConf.put("postUrl", postUrl);
					certReqConf.put("apiKey", apiKey);
					certReqConf.put("rt", "GRPC");
					certReqConf.put("clusterName", clusterName);
					certReqConf.put("localFileName", "ENC_" + monitorid + "_" + lastUpdatedTime + ".p12");
					certReqConf.put("encryptionKey", encryptionKey);
					ArrayList<String> certFiles = Util.getCertFile(certReqConf, logs.append("\n"));
					if (certFiles != null && certFiles.isEmpty() == false) {
						File decryptedCert = new File(Constants.CERTIFICATE_DIRECTORY + File.separator + monitorid + "_" + lastUpdatedTime + ".p12");
						try {
							if (EUMSecurityUtil.isValidFilePath(certFiles.get(0))) {
								Byte[] decryptedCertByte = RBMUtility.decryptFile(encryptionKey, Files.readAllBytes((new File(certFiles.get(0))).toPath()));
								FileOutputStream fout = null;
								if (EUMSecurityUtil.isValidFilePath(decryptedCert.getCanonicalPath())) {
									try {
										fout = new FileOutputStream(decryptedCert);
										fout.write(ArrayUtils.toPrimitive(decryptedCertByte));
									} finally {
										if (fout != null) {
											fout.close();
										}
									}
									clientKeyManager = Util.getKeyManagers(decryptedCert, keystorePassword, logs);
									decryptedCert.delete();
								}
							}
						} catch (Exception e) {
							setLogger(Level.SEVERE, "Exception while setting KeyManager : " + e);
							// A keystore message of "keystore password was incorrect" gets the
							// client-certificate password code; any other failure here gets 7028,
							// and the run ends without a call.
							if (Util.trim(e.getMessage(), "").equals("keystore password was incorrect")) {
								errorCode = Constants.DC_CLIENT_CERTIFICATE_PASSWORD_ERR;
								availability = 0;
							} else {
								errorCode = 7028;
								availability = 0;
							}
							errMsg = e.getMessage();
							return;
						}
					}
				}
				channelBuilder = channelBuilder
						.useTransportSecurity()
						.hostnameVerifier(new DummyHostnameVerifier())
						.sslSocketFactory(new GrpcSSLSocketFactory(clientKeyManager));
				// An accepted "ssl_protocol" pins the connection to that one version; otherwise
				// all compatible versions are offered, always with the compatible cipher suites.
				if(ssl_protocol != null && sslProtocols.contains(ssl_protocol)) {
					channelBuilder = channelBuilder.tlsConnectionSpec(new String[]{ssl_protocol}, CIPHER_SUITES);
				} else {
					channelBuilder = channelBuilder.tlsConnectionSpec(TLS_VERSIONS, CIPHER_SUITES);
				}
			} else {
				channelBuilder = channelBuilder.usePlaintext();
			}
			channel = channelBuilder.build();
			makeGRPCCall(serviceDesc, channel);
			// gRPCStatus is set by the interceptor's onClose; it stays null when no call closed,
			// and then no response code is reported.
			if(gRPCStatus != null) {
				gRPCStatusCode = gRPCStatus.getCode().value();
			}
			if(gRPCContext.getRequestHeders() != null) {
				reqHeadersStr = convertToHeadersStr(gRPCContext.getRequestHeders());
			}
			if(respHeaders != null) {
				respHeadersStr = convertToHeadersStr(respHeaders);
			}
			// "jp" holds a JSON array of path checks; jsonAssertionStatus is true when the check
			// returns a non-empty failure string or throws, meaning the assertion failed, and a
			// failure also marks the response for storing.
			if(jsonPath != null) {
				try {
					jsonFailedString = Util.doJSONCheck(jsonResponse, new JSONArray(jsonPath), logs);
					jsonAssertionStatus = jsonFailedString != null && !jsonFailedString.isEmpty();
				} catch(Exception e) {
					setLogger(Level.SEVERE, "Json Response Validation with Json Path Failed. Json Path : " + jsonPath);
					jsonAssertionStatus = true;
				}
				isJsonRespCanStore = isJsonRespCanStore || jsonAssertionStatus;
			}
			// Missing or mismatched configured headers mark the response for storing; an exception
			// here is only logged and leaves both strings unchanged.
			if(isResponseHeaderCheckConfigured){
				try{
					HashMap<String, String> result = Util.doResponseHeaderCheck(Util.parseResponseHeader(respHeadersStr), configuredHeaders, logs);
					if (result != null) {
						mismatchedHeaders = result.get("mismatchHeaders");
						missingHeaders = result.get("missingHeaders");
						if (!mismatchedHeaders.isEmpty() || !missingHeaders.isEmpty()) {
							isJsonRespCanStore = true;
						}
					}
				} catch(Exception e){
					setLogger(Level.INFO, "Exception occured While Do Response Header Check " + Util.getStackTrace(e));
				}
			}
		} finally {
			try {
				// Cleanup runs on success, early return and exception alike; any failure inside it
				// is only logged so the collection result is not lost.
				if(channel != null && !channel.isShutdown()) {
					channel.shutdownNow();
				}
				if(executor != null && !executor.isShutdown()) {
					executor.shutdownNow();
				}
				if(protobpFin != null) {
					try {
						protobpFin.close();
					} catch (IOException e) {
						setLogger(Level.WARNING, "Exception while closing the stream of proto.pb file : " + Util.getStackTrace(e));
					}
				}
				//compressing all the files inside the "monitorProtoDir" directory to .zip and delete it
				if(createZip && zipFile != null && EUMSecurityUtil.isValidFilePath(zipFile.getCanonicalPath())){
					ArrayList<String> files = new ArrayList<>();
					if(monitorProtoDir != null && EUMSecurityUtil.isValidFilePath(monitorProtoDir.getCanonicalPath())){
						for(File file : monitorProtoDir.listFiles()){
							if(EUMSecurityUtil.isValidFilePath(file.getCanonicalPath())){
								if (file.isDirectory()) {
									FileUtils.deleteDirectory(file);
								} else {
									files.add(monitorProtoDir.getAbsolutePath() + File.separator + file.getName());
								}
							}
						}
					}
					Util.createZipFile(files, zipFile.getAbsolutePath());
					try {
						byte[] encryptedZipByte = RBMUtility.encryptFile(encryptionKey, Files.readAllBytes(zipFile.toPath()));
						FileOutputStream fout = null;
						try{
							fout = new FileOutputStream(zipFile);
							fout.write(encryptedZipByte);
						} finally{
							if (fout != null) {
								fout.close();
							}
						}
					} catch(IOException e) {
						setLogger(Level.INFO,"Zip File encryption failed. : "+Util.getStackTrace(e));
					}
				}
				//deleting either zipped or extracted file from the gRPC directory
				if(monitorProtoDir != null && monitorProtoDir.exists() && EUMSecurityUtil.isValidFilePath(monitorProtoDir.getCanonicalPath())){
					try{
						FileUtils.deleteDirectory(monitorProtoDir);
					}catch(IOException e){
						setLogger(Level.INFO,"Extracted file deletion failed. : "+Util.getStackTrace(e));
					}
				}
				if(decryptedZip != null && decryptedZip.exists()){
					decryptedZip.delete();
				}
			} catch (Exception e) {
				setLogger(Level.INFO, "Exception while clearing the files created for datatcollection. : " + Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Looks up the method, builds the generated request and stub class names from the proto
	 * options, loads them from the monitor's jar through a new class loader and makes the call,
	 * storing JSON of the response in jsonResponse; bidirectional methods are refused.
	 */
	private void makeGRPCCall(ServiceDescriptorProto serviceDesc, ManagedChannel channel) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException, SecurityException, InvalidProtocolBufferException, MalformedURLException, InterruptedException {
		MethodDescriptorProto methodDesc = findMethod(serviceDesc.getMethodList(), method);
		if(methodDesc == null) {
			availability = 0;
			errorCode = Constants.GRPC_NO_SUCH_METHOD;
			errMsgParamValue = method;
			return;
		}
		// Methods whose descriptor has both client_streaming and server_streaming present are
		// refused with the unsupported-method code.
		if(methodDesc.hasClientStreaming() && methodDesc.hasServerStreaming()) {
			availability = 0;
			errorCode = Constants.GRPC_NOT_SUPPORTED_METHOD_BINARY;
			errMsgParamValue = method;
			return;
		}
		// The class loader reads only the generated jar; its parent is the system class loader,
		// which is consulted first during loading.
		URLClassLoader classLoader = new URLClassLoader(new URL[] {new URL("file://" + jarFilePath)});
		String inputClassName = null;
		// Strips the proto package from the fully qualified input type: ".shop.Book" with package
		// "shop" becomes ".Book".
		String inputType = methodDesc.getInputType();
		if(!protoDesc.getPackage().isEmpty()) {
			inputType =  inputType.replace("." + protoDesc.getPackage(), "");
		}
		String packageSep = javaPackage.isEmpty() ? "" : ".";
		// With java_multiple_files, "com.x" and ".Book" give "com.x.Book"; otherwise messages are
		// nested in the outer class, giving "com.x.User$Book", and ".Outer.Inner" would give
		// "com.x.User$Outer$Inner".
		if(isJavaMultipleFiles) {
			inputClassName = javaPackage + inputType.substring(inputType.lastIndexOf('.'));
		} else {
			inputClassName = javaPackage + packageSep + javaOuterClass + inputType.replace(".", "$");
		}
		// If the agent's own classpath already has this name, parent-first loading would return
		// that class instead of the generated one, so the run fails with GRPC_FAILED instead.
		try {
			Class.forName(inputClassName);
			availability = 0;
			errorCode = Constants.GRPC_FAILED;
			errMsg=inputClassName+" Already there in our build.";
			return;
		} catch (ClassNotFoundException e1) {
			Class inputClass = Class.forName(inputClassName, false, classLoader);
			Method builderMethod = inputClass.getDeclaredMethod("newBuilder", null);
			// Generated service stubs live in a class named after the service with a "Grpc"
			// suffix, such as "com.x.BookstoreGrpc"; the same classpath clash check follows.
			String grpcClassName = javaPackage  + packageSep + serviceDesc.getName() + "Grpc";
			try {
				Class.forName(grpcClassName);
				availability = 0;
				errorCode = Constants.GRPC_FAILED;
				errMsg=grpcClassName+" Already there in our build.";
				return;
			} catch (ClassNotFoundException e2) {
				Class gRPCClass = Class.forName(grpcClassName, false, classLoader);
				// Server streaming: one request from the JSON in message, sent through the async
				// stub, with results gathered by the observer while this thread waits for the
				// channel to shut down.
				if(methodDesc.hasServerStreaming()) {
					Message.Builder build = (Message.Builder) builderMethod.invoke(inputClass, null);
					JsonFormat.parser().merge(message,build);
					Message input = build.build();
					Method stubMethod = gRPCClass.getDeclaredMethod("newStub", Channel.class);
					AbstractAsyncStub nonBlockingStub = (AbstractAsyncStub) stubMethod.invoke(gRPCClass, channel);
					Method serviceMethod = nonBlockingStub.getClass().getDeclaredMethod(javaMethodNameConvention(method), input.getClass(), StreamObserver.class);
					StreamObserver<Message>  responseStreamObserver =new StreamObserver<Message>(){//serverStreaming
						@Override
						public void onNext(Message responseMessage) {
							try {
								// With a limit of 2, the first message is stored and the counter
								// becomes 1, the second is appended and the counter reaches 2, so
								// the stream is ended; later messages only set
								// responseLimitReached.
								if (counter.getAndIncrement() < responseLimit ) {
									String rspMsgJson=JsonFormat.printer().print(responseMessage);
									setLogger(Level.SEVERE,"ServerStreaming::Counter:"+counter.intValue()+" Value :"+rspMsgJson);
									if (jsonResponse != null && !jsonResponse.isEmpty()) {
										// Streamed JSON objects are appended back to back without
										// a separator.
										jsonResponse= jsonResponse+rspMsgJson;
									} else {
										jsonResponse = rspMsgJson;
									}
								}
								else {
									responseLimitReached = Boolean.TRUE ;
								}
								// Ending the stream here shuts the channel down, which also ends
								// the wait loop after the call.
								if(counter.intValue() == responseLimit || responseLimitReached) {
									responseLimitReached = Boolean.TRUE;
									onCompleted();
								}
							} catch (InvalidProtocolBufferException e) {
								onError(e);
							}
						}

						@Override
						public void onError(Throwable t) {
							setLogger(Level.SEVERE, "ServerStreaming::Error while reading the stream from the server: "+t);
							channel.shutdownNow();
							// if response limit is reached, it is expected to throw error as an response. so do not handle the exception.
							if (Boolean.FALSE == responseLimitReached) {
								handleException(t);
							}
						}

						@Override
						public void onCompleted() {
							channel.shutdownNow();
							setLogger(Level.SEVERE, "ServerStreaming::End of the stream");
						}
					};
					// Request send time is the start point of the rpctime reported in the XML.
					gRPCContext.setReqSentTime(System.currentTimeMillis());
					serviceMethod.invoke(nonBlockingStub, input,responseStreamObserver);
					// Polls every 500 ms until an observer callback shuts the channel down; a
					// stalled call is ended by the deadline from the service config, whose error
					// reaches onError.
					while (channel.isShutdown() == false) {
						Thread.sleep(500);
					}
				} else if (methodDesc.hasClientStreaming()) {
					Method stubMethod = gRPCClass.getDeclaredMethod("newStub", Channel.class);
					AbstractAsyncStub nonBlockingStub = (AbstractAsyncStub) stubMethod.invoke(gRPCClass, channel);
					Method serviceMethod = nonBlockingStub.getClass().getDeclaredMethod(javaMethodNameConvention(method),StreamObserver.class);
					StreamObserver<Message> responseObserver = new StreamObserver<Message>() { //clientStreaming
						@Override
						public void onNext(Message responseMessage) {
							try {
								String rspMsgJson=JsonFormat.printer().print(responseMessage);
								setLogger(Level.SEVERE,"ClientStreaming::Value : "+rspMsgJson);
								if(jsonResponse != null && !jsonResponse.isEmpty() ) {
									jsonResponse= jsonResponse+rspMsgJson;
								} else {
									jsonResponse = rspMsgJson;
								}
							} catch (InvalidProtocolBufferException e) {
								onError(e);
							}
						}
						@Override
						public void onError(Throwable t) {
							setLogger(Level.SEVERE, "ClientStreaming::Error while reading the stream from the server: "+t);
							channel.shutdownNow();
							handleException(t);
						}
						@Override
						public void onCompleted() {
							channel.shutdownNow();
							setLogger(Level.SEVERE, "ClientStreaming::End of the stream");
						}
					};

					StreamObserver<Message> requestObserver = (StreamObserver<Message>) serviceMethod.invoke(nonBlockingStub, responseObserver);
					try {
						JSONArray messageArray = new JSONArray(message);
						if(null!=messageArray) {
							gRPCContext.setReqSentTime(System.currentTimeMillis());
							// At most requestLimit elements are sent; with five elements and a
							// limit of 2, only the first two go out before the stream is
							// completed.
							for (int i =0;i< messageArray.length() && i < requestLimit; i++) {
								Message.Builder build = (Message.Builder) builderMethod.invoke(inputClass, null);
								JsonFormat.parser().merge(String.valueOf(messageArray.getJSONObject(i)),build);
								Message input = build.build();
								requestObserver.onNext(input);
							}
						}
						requestObserver.onCompleted();
					} catch(Exception e) {
						// A parse or send failure cancels the request stream, and the resulting
						// error reaches the response observer's onError.
						requestObserver.onError(e);
					}
					while (channel.isShutdown() == false) {
						Thread.sleep(500);
					}
				} else {
					// Unary call through the blocking stub; the invoking thread waits for the
					// response, so no polling loop is needed.
					Message.Builder build = (Message.Builder) builderMethod.invoke(inputClass, null);
					JsonFormat.parser().merge(message,build);
					Message input = build.build();
					Method stubMethod = gRPCClass.getDeclaredMethod("newBlockingStub", Channel.class);
					AbstractBlockingStub blockingStub = (AbstractBlockingStub) stubMethod.invoke(gRPCClass, channel);
					Method serviceMethod = blockingStub.getClass().getDeclaredMethod(javaMethodNameConvention(method), input.getClass());
					gRPCContext.setReqSentTime(System.currentTimeMillis());
					Message response = (Message) serviceMethod.invoke(blockingStub, input);
					// contentLength reports the serialized protobuf size of the response, not the
					// JSON length.
					headcontentlength = response.getSerializedSize();
					// For health checks, the "status" field of enum type ServingStatus is read;
					// any value other than SERVING marks the monitor down with that value as
					// message parameter.
					if(isHealthCheck) {
						String servingStatus = null;
						for(Descriptors.FieldDescriptor field : response.getDescriptorForType().getFields()) {
							if(field.getName().equals("status") && field.getEnumType().getName().equals("ServingStatus")) {
								servingStatus = String.valueOf(response.getField(field));
							}
						}
						if(servingStatus != null && !servingStatus.equals("SERVING")) {
							availability = 0;
							errorCode = Constants.GRPC_HEALTH_CHECK_SERVICE_NOT_SERVING_STATUS;
							errMsgParamValue = servingStatus;
							errMsg = "Configured service is not in serving status. returned ServingStatus is " + servingStatus;
							isJsonRespCanStore = true;
						}
					}
					jsonResponse = JsonFormat.printer().print(response);
				}
				// In debug mode the JSON response is also written to the temp folder as "<monitor
				// id>.json".
				if(debugMode) {
					try{
						String path = TEMP_MON_DIR+monitorid+".json";
						if(EUMSecurityUtil.isValidFilePath(path)) {
							File outFile = new File(path);
							try (FileWriter out = new FileWriter(outFile)) {
								out.write(jsonResponse);
							}
							setLogger(Level.INFO,"Resposne Stored at "+path);
						}
					}catch (Exception e) {
						setLogger(Level.INFO,"Exception while writing response to local : "+Util.getStackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * Marks the run down and chooses an error code from the deepest cause's message and the
	 * exception types; checks run in order and the first match wins, so message text such as
	 * "Connection refused" overrides type-based codes.
	 */
	private void handleException(Throwable e) {
		setLogger(Level.INFO, "Status : " + gRPCStatus);
		setLogger(Level.SEVERE, "Unexpected exception in datacollection : " + Util.getStackTrace(e));
		availability = 0;
		Throwable eCause = e.getCause();
		// Walks to the root cause; a chain A -> B -> C leaves eCause at C, whose message is
		// preferred over the top-level one.
		while(eCause != null && eCause.getCause() != null) {
			eCause = eCause.getCause();
		}
		if(eCause != null) {
			errMsg = eCause.getMessage();
		} else {
			errMsg = e.getMessage();
		}
		if(errMsg == null) {
			// Falls back to the exception's toString when no message exists, so the contains
			// checks below never meet null.
			errMsg = String.valueOf(e);
		}
		gRPCContext.getEventTimeLine().addEvent("grpc.err.occured", new String[] {errMsg});
		// These two messages come from GRPCNameResolver's onError descriptions.
		if(errMsg.contains("Unable to resolve domain")) {
			errorCode = Constants.DC_UNKOWNHOST_ERR;
		} else if(errMsg.contains("Private IP Monitoring restricted")) {
			errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
		} else if(errMsg.contains("Connection refused")) {
			errorCode = Constants.DC_CONNECTION_REFUSED;
		} else if(errMsg.contains("Connection reset")) {
			errorCode = Constants.DC_CONNECTION_RESET;
		}else if (eCause instanceof ConnectException) {
			errorCode = Constants.DC_CONNECT_ERR;
		}else if(e instanceof InvalidProtocolBufferException) {
			errorCode = Constants.GRPC_INVALID_PROTO_BUFF_MESSAGE;
			errMsgParamValue = e.getMessage();
			String splitter = "Exception: ";
			int ind = errMsgParamValue.indexOf(splitter);
			if(ind != -1) {
				errMsgParamValue = errMsgParamValue.substring(ind + splitter.length());
			}
		} else if(eCause instanceof SSLHandshakeException) {
			errorCode = Constants.SSL_CONNECT_ERR;
			if(errMsg.contains("Received fatal alert")) {
				errMsgParamValue = errMsg;
			}
		} else if(errMsg.contains("Unexpected protocol")) {
			errorCode = Constants.GRP_NOT_SUPPORTED_ON_SERVER;
		} else if(errMsg.contains("connect timed out") || errMsg.contains("Connect timed out")) {
			errorCode = Constants.DC_TIMEOUT;
		}else if(respHeaders == null && (errMsg.contains("DEADLINE_EXCEEDED") || errMsg.contains("Read timed out"))) {
			errorCode = Constants.DC_READ_TIMEOUT;
		} else if(gRPCStatus != null && gRPCStatus.getCode() == Status.RESOURCE_EXHAUSTED.getCode()) {
			errorCode = Constants.GRPC_RESPONSE_LIMIT_EXHAUSTED;
		} else if(gRPCStatus != null && gRPCStatus.getCode() != Status.OK.getCode()) {
			// A non-OK status is reported as a gRPC status error with its code and description
			// only if a request was actually sent; otherwise it is a generic failure.
			if(gRPCContext.getReqSentTime() != -1) {
				errorCode = Constants.GRPC_STAUS_ERR;
				gRPCStatusCode = gRPCStatus.getCode().value();
				errMsgParamValue = gRPCStatus.getDescription();
			} else {
				errorCode = Constants.GRPC_FAILED;
			}
		} else if(errMsg.startsWith("INTERNAL_ERROR")) {
			errorCode = Constants.NO_RESPONSE_FROM_DC;
			AppLogEvents.addEvent("GRPC-NO_RESPONSE_FROM_DC", monitorid + " : " +collectionTime + " : Internal Error Occured. " + errMsg);
		} else {
			errorCode = Constants.GRPC_FAILED;
		}
	}

	/**
	 * Exact, case-sensitive match on the service name; null when absent, which doDataCollection
	 * reports as no such service.
	 */
	private ServiceDescriptorProto findService(List<ServiceDescriptorProto> serviceList, String serviceName) {
		for(ServiceDescriptorProto desc : serviceList) {
			if(desc.getName().equals(serviceName)) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Same exact match as findService, on method names; null leads to the no-such-method code.
	 */
	private MethodDescriptorProto findMethod(List<MethodDescriptorProto> methodList, String methodName) {
		for(MethodDescriptorProto desc : methodList) {
			if(desc.getName().equals(methodName)) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Generated stub methods use lower camel case: "ListBooks" becomes "listBooks"; null or empty
	 * gives an empty string.
	 */
	private String javaMethodNameConvention(String method) {
		if (method == null || method.length() == 0) {
			return "";
		}
		char[] chArr = method.toCharArray();
		chArr[0] = Character.toLowerCase(chArr[0]);
		return new String(chArr);
	}

	/**
	 * Serialized metadata alternates name and value byte arrays, so the loop consumes two entries
	 * per pass: four arrays produce two "name : value<br/>" lines.
	 */
	private String convertToHeadersStr(Metadata metadata) {
		if(metadata == null) {
			return "";
		}
		StringBuilder strBuilder = new StringBuilder();
		byte[][] bytes = InternalMetadata.serialize(metadata);
		for(int i=0; i< bytes.length; i++) {
			strBuilder.append(new String(bytes[i++])).
			append(" : ").append(new String(bytes[i])).
			append("<br/>");
		}
		return strBuilder.toString();
	}

	/**
	 * Formats each header by its toString, one per line ending in "<br/>"; null gives an empty
	 * string.
	 */
	private String convertToHeadersStr(List<Header> headers) {
		if(headers == null) {
			return "";
		}
		StringBuilder strBuilder = new StringBuilder();
		for(Header header : headers) {
			strBuilder.append(header).append("<br/>");
		}
		return strBuilder.toString();
	}

	/**
	 * Names and values are split by the same delimiter and paired by position as ASCII headers;
	 * null for any argument gives null, meaning no custom headers.
	 */
	private Metadata constructMetaData(String name, String value, String delimiter) {
		if(name == null || value == null || delimiter == null) {
			return null;
		}
		Metadata toReturn = new Metadata();
		String[] nameArr = name.split(delimiter);
		String[] valueArr = value.split(delimiter);
		for(int i=0; i<nameArr.length; i++) {
			toReturn.put(io.grpc.Metadata.Key.of(nameArr[i], Metadata.ASCII_STRING_MARSHALLER), valueArr[i]);
		}
		return toReturn;
	}

	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Reads all settings from the config and throws UnsupportedOperationException when the
	 * encryption key, service, host or, for proto monitors, the message or method is missing; the
	 * exception reaches handleException in startDatacollection.
	 */
	private void setProperties(Hashtable config) throws Exception {
		this.config = config;
		if (Util.parseInt(Util.getProperty(config, "log", null), 0) == 1) {
			debugMode = true;
		}
		// Secrets are removed from a clone, so the caller's config keeps them.
		if (ObjectHolder.isProbe() && debugMode) {
			// Secrets are left out of the logged config.
			Hashtable configToLog = (Hashtable) config.clone();
			configToLog.remove("encryptionKey");
			configToLog.remove("api");
			configToLog.remove("ps");
			configToLog.remove("client_cert_pass");
			setLogger(Level.INFO, "GRPC Monitor Config : " + configToLog);
		}
		this.monitorid = Util.getProperty(config, "mid", this.monitorid);
		this.locationId = Util.getProperty(config, "locid", this.locationId);
		this.monitortype = Util.getProperty(config, "mt", "");
		this.collectionTime = Util.getProperty(config, "ct", String.valueOf(System.currentTimeMillis()));
		this.lastUpdatedTime = Util.parseLong(Util.getProperty(config, "ut", null), this.lastUpdatedTime);
		this.userid = Util.getProperty(config, "uid", this.userid);
		this.apiKey = Util.getProperty(config, "api", this.apiKey);
		this.clusterName = Util.getProperty(config, "s247CN", this.clusterName);
		// The first two characters of the API key become part of the monitor directory name.
		if (this.apiKey != null && this.apiKey.length() > 1) {
			this.dataCenter = this.apiKey.substring(0, 2);
		}
		this.userAgent = Util.getProperty(config, "ua", this.userAgent);
		this.soTimeout = Util.parseInt(Util.getProperty(config, "sotimeout", null), this.soTimeout);
		this.timeout = Util.parseInt(Util.getProperty(config, "t", null), this.timeout);
		this.useSSL = Util.getBooleanValue(Util.getProperty(config, "use_ssl", null), this.useSSL);
		this.ssl_protocol = Util.getProperty(config, "ssl_protocol", this.ssl_protocol);
		this.useIPv6 = Util.getBooleanValue(Util.getProperty(config, "use_ipv6", null), this.useIPv6);
		this.useDNSCache = Boolean.valueOf(Util.getProperty(config, "dnsCache", String.valueOf(Boolean.TRUE)));
		this.jsonPath = Util.getProperty(config, "jp", this.jsonPath);
		custHeaderNames = Util.getProperty(config, "hn", this.custHeaderNames); 
		custHeaderValues = Util.getProperty(config, "hv", this.custHeaderValues);
		requesetMetadata = constructMetaData(custHeaderNames, custHeaderValues, HEADERS_DELIMITTER);
		this.storeHtmlResp = Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), this.storeHtmlResp);
		this.remoteAgent = Util.getBooleanValue(Util.getProperty(config, "isRemoteAgent", null), remoteAgent);
		this.isMOConfigNeeded = Util.getBooleanValue(Util.getProperty(config, "moConfig", null), this.isMOConfigNeeded);
		this.forcedIPs = Util.getProperty(config, "forced_ips", this.forcedIPs);
		// Probes raise the limit to the agent-wide download size when that is larger; elsewhere,
		// limits above 20 MB only raise an event and are kept.
		this.downloadLimit = Util.parseLong(Util.getProperty(config, "dwnldlmt", ""), this.downloadLimit);
		if (ObjectHolder.isProbe()) {
			if (ServerAgentConstants.getDownloadSize() > downloadLimit) {
				this.downloadLimit = ServerAgentConstants.getDownloadSize();
			}
		} else if (this.downloadLimit > (20 * 1024 * 1024)) {
			AppLogEvents.addEvent("GRPC-DC-DOWNLDLMT-HIGH", monitorid + " : " + monitortype + " : Download limit is more than 20 Mb. Download limit is : " + this.downloadLimit);
		}
		this.responseLimit = Util.parseInt(Util.getProperty(config,"reslmt","2"),responseLimit);
		this.requestLimit = Util.parseInt(Util.getProperty(config,"reqlmt","2"),requestLimit);
		this.toolsRequest = Util.getBooleanValue(Util.getProperty(config, "fromTools", null), this.toolsRequest);
		this.isPollNow = Util.getBooleanValue(Util.getProperty(config, "pollNow", null), this.isPollNow);
		// Poll-now results are always kept; later assertion failures can also set this flag, never
		// clear it.
		this.isJsonRespCanStore = this.isPollNow;
		this.encryptionKey = Util.getProperty(config, "encryptionKey", this.encryptionKey);
		if (this.encryptionKey == null || this.encryptionKey.isEmpty()) {
			throw new UnsupportedOperationException("Encryption Key is mandatory for data collection");
		}
		basicAuthUsername = Util.getProperty(config,"un",basicAuthUsername);
		basicAuthPassword = Util.getProperty(config,"ps",basicAuthPassword);
		// "cmdext" is in seconds: "60" gives 60000 ms; without it the current 15000 ms divides to
		// 15 and multiplies back unchanged.
		this.commandExecutionTimeout = 1000*Util.parseInt(Util.getProperty(config,"cmdext",null),this.commandExecutionTimeout/1000);
		this.restrictPrivateIP = Util.getBooleanValue(String.valueOf(config.get("restrictPrivateIP")), Boolean.TRUE);
		String configProp=Util.getProperty(config, "service", null);
		if (configProp == null || configProp.isEmpty()) {
			throw new UnsupportedOperationException("Service name is mandatory for data collection");
		}
		service = configProp;

		this.protoContent = Util.getProperty(config, "PROTO-CONTENT", this.protoContent);
		this.protoFileName = Util.getProperty(config, "protoFile", protoFileName);
		//Without a proto file name, the configured service is checked through the gRPC health check service.
		if (protoFileName != null && !protoFileName.isEmpty()) {
			// The directory name combines data center, monitor id and last update time, so a
			// changed monitor gets a new directory and rebuilds its jar.
			monitorProtoDir = new File(GRPC_DIR + File.separator + dataCenter + "_" + monitorid + "_" + lastUpdatedTime);
			// Canonical path resolves any ".." from the monitor id or data center before the
			// prefix check.
			if (monitorProtoDir.getCanonicalPath().startsWith(GRPC_DIR) == false) {
				throw new UnsupportedOperationException("Local File Inclusion check failed for monitor proto directory : " + monitorProtoDir.getCanonicalPath());
			}
			jarFilePath = monitorProtoDir + File.separator + JAR_NAME;
			if (!monitorProtoDir.exists() && EUMSecurityUtil.isValidFilePath(monitorProtoDir.getCanonicalPath())) {
				monitorProtoDir.mkdirs();
			}
			protoFile = new File(monitorProtoDir.getAbsolutePath() + File.separator + PROTO_FILE_NAME);
			// The encrypted zip sits beside the directory, named "<dir>_ENC.zip", and is what
			// survives between runs.
			zipFile = new File(monitorProtoDir.getAbsolutePath() + "_ENC.zip");
			configProp = Util.getProperty(config, "PD", null);
			if (configProp == null || configProp.isEmpty()) {
				throw new UnsupportedOperationException("JSON Descriptor is mandatory for data collection");
			}
			message = configProp;
			configProp = Util.getProperty(config, "method", null);
			if (configProp == null || configProp.isEmpty()) {
				throw new UnsupportedOperationException("Method name is mandatory for data collection");
			}
			method = configProp;
		} else {
			// Health check mode: service "Bookstore" becomes the request {"service":"Bookstore"}
			// sent to method Check of service Health from the bundled health jar.
			isHealthCheck = true;
			jarFilePath = HEALTH_CHECK_JAR_PATH + HEALTH_CHECK_JAR_NAME;
			message = new JSONObject().put("service", service).toString();
			service = "Health";
			method = "Check";
		}
		// postUrl gets the https scheme here, so the configured value is a host with optional
		// port.
		this.postUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl);
		this.idcLocUrl = postUrl + "/app/receivemultipartdata";
		this.isSecondaryDC= Boolean.valueOf(Util.getProperty(config, "issecondarydc", String.valueOf(Boolean.FALSE)));
		// A value of 70000 becomes 69000, leaving one second of the overall budget for work around
		// the call.
		this.dcTimeout = Integer.parseInt(Util.getProperty(config, "dctimeout", this.dcTimeout + ""));
		if (this.dcTimeout > 5000) {
			this.dcTimeout -= 1000;
		}
		keystoreFile = Util.getProperty(config, "client_cert", null);
		keystorePassword = Util.getProperty(config, "client_cert_pass", keystorePassword);
		configProp = Util.getProperty(config, "a", null);
		if (configProp == null || configProp.isEmpty()) {
			throw new UnsupportedOperationException("HostName is mandatory for data collection");
		}
		host = configProp;
		// When the host is an IP, the name resolver uses it directly and the MO config skips DNS
		// lookup.
		isHostIsIp = Util.isValidAddressFormat(host);
		port = Util.parseInt(Util.getProperty(config, "port", null), port);

		// "rhc" is a JSON array of objects with name and value; names are lower-cased to match
		// parsed response headers, and a value beginning with a quote is passed to Util.getStrings
		// with true.
		configProp = Util.getProperty(config, "rhc", null);
		if (configProp != null && !configProp.isEmpty()) {
			try {
				configuredHeaders = new HashMap<>();
				JSONArray headersArr = new JSONArray(configProp);
				for (int i = 0; i < headersArr.length(); i++) {
					JSONObject headerObj = headersArr.getJSONObject(i);
					if (headerObj.getString("value").startsWith("\"")) {
						configuredHeaders.put(headerObj.getString("name").toLowerCase(), Util.getStrings(headerObj.getString("value"), Boolean.TRUE));
					} else {
						configuredHeaders.put(headerObj.getString("name").toLowerCase(), Util.getStrings(headerObj.getString("value"), Boolean.FALSE));
					}
				}
				if (debugMode) { setLogger(Level.INFO, "Headers to assert " + configuredHeaders); }
			} catch (Exception e) {
				setLogger(Level.INFO, "Exception occured While get assertion Headers " + Util.getStackTrace(e));
			}
			// configuredHeaders is created before parsing, so this size check works even when
			// parsing fails part way.
			if (configuredHeaders.size() > 0) {
				isResponseHeaderCheckConfigured = Boolean.TRUE;
			}
		}
		variablenames = Util.getProperty(config, "vn", this.variablenames);
		variablevalues = Util.getProperty(config, "vv", this.variablevalues);
		variabletype = Util.getProperty(config, "vt", this.variabletype);
		variableFromResponseHeader = Util.getProperty(config, "vh", variableFromResponseHeader);
		// Uses the caller's own map, so extracted variables become visible in the caller's config.
		if(config.get("responseParams") != null){
			responseParams = (HashMap<String, String>) config.get("responseParams");
		}
	}

	/**
	 * Builds the result XML: a DC element whose attributes carry status, timings, headers and
	 * checks, optional RSP body for tool requests and MO config data. It adds to responseTime, so
	 * it must run once per collection.
	 */
	public void constructXmlResponse() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>\n<DC");
		sb.append(" locid=").append("\"").append(String.valueOf(locationId)).append("\"");
		sb.append(" mid=").append("\"").append(String.valueOf(monitorid)).append("\"");
		sb.append(" dcstatus=").append("\"1\"");
		sb.append(" ct=").append("\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" availability=").append("\"").append(String.valueOf(availability)).append("\"");
		sb.append(" error_code=").append("\"").append(String.valueOf(errorCode)).append("\"");
		if(errMsgParamValue  != null) {
			sb.append(" errMsgPmVal=").append("\"").append(Util.escapeXML(errMsgParamValue)).append("\"");
		}
		// Each phase with both ends recorded adds to responseTime; for DNS 12, connect 30, TLS 40
		// and RPC 100 ms the total is 182.
		if ((gRPCContext.getDnsEndTime() != -1) && (gRPCContext.getDnsStartTime() != -1)) {
			int timeTaken = (int) (gRPCContext.getDnsEndTime() - gRPCContext.getDnsStartTime());
			responseTime += timeTaken;
			sb.append(" dnstime=").append("\"").append(timeTaken).append("\"");
		} else {
			sb.append(" dnstime=\"-1\"");
		}
		if ((gRPCContext.getConEndTime() != -1) && (gRPCContext.getConStartTime() != -1)) {
			int timeTaken = (int) (gRPCContext.getConEndTime() - gRPCContext.getConStartTime());
			responseTime += timeTaken;
			sb.append(" connectiontime=").append("\"").append(timeTaken).append("\"");
		} else {
			sb.append(" connectiontime=\"-1\"");
		}
		if ((gRPCContext.getSslEndTime() != -1) && (gRPCContext.getSslStartTime() != -1)) {
			int timeTaken = (int) (gRPCContext.getSslEndTime() - gRPCContext.getSslStartTime());
			responseTime += timeTaken;
			sb.append(" sslhandshaketime=").append("\"").append(timeTaken).append("\"");
		} else {
			sb.append(" sslhandshaketime=\"-1\"");
		}
		if ((gRPCContext.getRespReceivedTime() != -1) && (gRPCContext.getReqSentTime() != -1)) {
			int timeTaken =(int) (gRPCContext.getRespReceivedTime() - gRPCContext.getReqSentTime());
			responseTime += timeTaken;
			sb.append(" rpctime=").append("\"").append(timeTaken).append("\"");
		} else {
			sb.append(" rpctime=\"-1\"");
			// Without an RPC time the whole response time is reported as -1, whatever earlier
			// phases added.
			responseTime = -1;
		}
		sb.append(" responseTime=").append("\"").append(responseTime).append("\"");
		if(gRPCStatusCode!=null) {
			sb.append(" responseCode=").append("\"").append(gRPCStatusCode).append("\"");
		}
		sb.append(" contentLength=").append("\"").append(String.valueOf(headcontentlength)).append("\"");
		// Request and response headers are included only when the monitor is down or the result is
		// for tools, debug, poll now or storing.
		if(availability == 0 || toolsRequest || debugMode || isPollNow || isJsonRespCanStore){
			if(reqHeadersStr != null && !reqHeadersStr.isEmpty()) {
				sb.append(" requestHeaders=").append("\"").append(Util.escapeXML(reqHeadersStr)).append("\"");
			}
			if (respHeadersStr != null && !respHeadersStr.isEmpty()) {
				sb.append(" responseHeaders=").append("\"").append(Util.escapeXML(respHeadersStr)).append("\"");
			}
		}
		if(trOutPut != null){
			sb.append(" trOutput=").append("\"").append(trOutPut).append("\"");
		}
		if (jsonAssertionStatus) {
			sb.append(" jsoncheck=\"true\"");
			if (jsonFailedString != null) {
				sb.append(" jpccStr=").append("\"").append(Util.escapeXML(jsonFailedString)).append("\"");
			}
		}
		if((missingHeaders != null && !missingHeaders.isEmpty()) || (mismatchedHeaders != null && !mismatchedHeaders.isEmpty())){
			sb.append(" rhc=\"true\"");
			if(!missingHeaders.isEmpty()){
				sb.append(" missingHeaders=").append("\"").append(Util.escapeXML(missingHeaders.trim())).append("\"");
			}
			if(!mismatchedHeaders.isEmpty()){
				sb.append(" mismatchHeaders=").append("\"").append(Util.escapeXML(mismatchedHeaders.trim())).append("\"");
			}
		}
		if(isPollNow){
			sb.append(" pollNow=").append("\"").append(isPollNow).append("\"");
		}
		if( resolvedip !=null){
			sb.append(" resolvedip=").append("\"").append(resolvedip).append("\"");
		}
		if ( (dfsFilePath != null) && (dfsBlockId != null) ) {
			sb.append(" dfsfp=").append("\"").append(String.valueOf(dfsFilePath)).append("\"");
			sb.append(" dfsbid=").append("\"").append(String.valueOf(dfsBlockId)).append("\"");
		}
		if(errMsg != null) {
			sb.append(" errMsg=").append("\"").append(Util.escapeXML(errMsg)).append("\"");
		}
		if(isDiscovery) {
			sb.append(" discovery=").append("\"true\"");
		}
		if(debugMode) {
			sb.append(" timeline=").append("\"" + Util.escapeXML(gRPCContext.getEventTimeLine().getEvents().toString()) + "\"");
		}
		sb.append(">");
		if(toolsRequest && jsonResponse != null) {
			sb.append("<RSP>").append(Util.escapeXML(jsonResponse)).append("</RSP>");
		}
		// MO config lists the host and its IPs without duplicates; with IPv4 only, a second
		// DomainResolver lookup with type 28 adds further addresses and turns off the lookup
		// inside writeMoConfigXMLData.
		if(isMOConfigNeeded && (errorCode != Constants.DC_S247_NETWORK_ERROR) && (host != null)) {
			try {
				String fqdn="";
				ArrayList<String> domainIps = null;
				if (allDomainIps != null) {
					domainIps = new ArrayList<>();
					for (String addr : allDomainIps) {
						if (!domainIps.contains(addr)) {
							domainIps.add(addr);
						}
					}
				}
				fqdn=host;
				// The writer's own lookup runs when no addresses were collected or forced IPs are
				// set, and never for an IP host or after an unknown-host error.
				boolean doLookup = (domainIps == null || (forcedIPs != null && forcedIPs.isEmpty() == false)) && isHostIsIp == false;

				if (domainIps != null && !useIPv6) {
					DomainResolver domainResolver = new DomainResolver(null, fqdn);
					domainResolver.resolve(28);
					if (domainResolver.getInetAddresses() != null) {
						for (InetAddress addr : domainResolver.getInetAddresses()) {
							if (!domainIps.contains(addr.getHostAddress())) {
								domainIps.add(addr.getHostAddress());
							}
						}
					}
					doLookup = false;
				}
				Util.writeMoConfigXMLData(sb, fqdn, domainIps, doLookup && errorCode != Constants.DC_UNKOWNHOST_ERR, logs);
			} catch (Exception e) {
				setLogger(Level.INFO, "GRPCDataCollector::Exception on getting MoConfig data = " + Util.getStackTrace(e));
			}
		}
		sb.append("\n").append("</DC>");
		xmlResponse = sb.toString();
	}

	/**
	 * Flat result map for the caller; "responsecode" falls back to the error code when no gRPC
	 * status was received.
	 */
	private HashMap<String, String> getResponseInMap() {
		HashMap responseMap = new HashMap();
		responseMap.put("mid", String.valueOf(monitorid));
		responseMap.put("availability", String.valueOf(availability));
		responseMap.put("response_time", String.valueOf(responseTime));
		responseMap.put("error_code", String.valueOf(errorCode));
		responseMap.put("location_Id", String.valueOf(locationId));
		responseMap.put("resolvedip", resolvedip);//fetching the resolved domain ip
		responseMap.put("xmlResponse", xmlResponse);
		responseMap.put("responsecode", (gRPCStatusCode != null) ? String.valueOf(gRPCStatusCode) : String.valueOf(errorCode));
		responseMap.put("requestHeaders", (reqHeadersStr != null) ? reqHeadersStr : "");
		responseMap.put("responseHeaders", (respHeadersStr != null) ? respHeadersStr : "");
		boolean rhc = false;
		if((missingHeaders != null && !missingHeaders.isEmpty()) || (mismatchedHeaders != null && !mismatchedHeaders.isEmpty())){
			rhc = true;
		}
		responseMap.put("rhc", String.valueOf(rhc));
		responseMap.put("response", (jsonResponse == null) ? "" : jsonResponse);
		if ( (dfsFilePath != null) && (dfsBlockId != null) ) {
			responseMap.put("dfsfp", dfsFilePath);
			responseMap.put("dfsbid", dfsBlockId);
		}
		return responseMap;
	}

	/**
	 * Arguments for the generate script: the script, the monitor directory and the fixed proto
	 * name.
	 */
	private LinkedList<String> getCommandForSourceGen() {
		LinkedList<String> command = new LinkedList<>();
		command.add(GRPC_GEN_SHELL_SCRIPT);
		command.add(monitorProtoDir.getAbsolutePath());
		command.add(PROTO_FILE_NAME);
		return command;
	}

	private LinkedList<String> getCommandForSourceBuild() {
		LinkedList<String> command = new LinkedList<>();
		command.add(GRPC_BUILD_SHELL_SCRIPT);
		command.add(monitorProtoDir.getAbsolutePath());
		// The Java package becomes a relative source path: "com.x.api" gives "com/x/api" on
		// Unix-like systems.
		command.add(javaPackage.replaceAll("\\.", File.separator));
		command.add(JAR_NAME);
		return command;
	}

	// Writes the proto file to the agent, taking its content from the config or fetching it from the server.
	void getProtoFile() throws Exception {
		// Does nothing when the proto already exists, as after restoring the zip; otherwise takes
		// "PROTO-CONTENT" from the config or posts the API key and monitor id to the server.
		// Failures are only logged, leaving the file absent so the caller fails with proto not
		// found.
		if(EUMSecurityUtil.isValidFilePath(protoFile.getCanonicalPath())){
			if(protoFile.exists() ) {
				if(debugMode) {
					setLogger(Level.INFO, "Proto File Already there in " + protoFile.getAbsolutePath());
				}
				return;
			}
			gRPCContext.getEventTimeLine().addEvent("grpc.proto.fetch.start");
			setLogger(Level.INFO, "Proto file not present in Agent");
			HttpConnection5 connection = null ;
			FileOutputStream fileWriter = null;
			try {
				byte[] responseByte =  null;
				if (protoContent != null && !protoContent.isEmpty()) {
					responseByte = protoContent.getBytes();
					setLogger(Level.INFO, "Proto file content received in request xml itself.");
				} else {
					String path = "/app/getProtoFile";
					setLogger(Level.INFO, "Get Url for fetching the proto file is " + postUrl + path);
					connection = new HttpConnection5(postUrl + path);
					connection.setSOTimeOut(120);
					connection.setContext("default");
					connection.setTimeout(30000L);
					if(ObjectHolder.isProbe && ServerAgentConstants.isProxyNeeded()) {
						setLogger(Level.INFO, "Proxy needed. So going to set Proxy details in HttpConnection.");
						connection.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
					}
					NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
					NVPair customNVPair = new NVPair("Site24x7-Custom", monitorid + "-" + collectionTime);
					NVPair customClusterName = new NVPair("s247cn", clusterName);
					NVPair[] headers = { noCacheNVPair, customNVPair, customClusterName };
					NVPair[] formelements=new NVPair[2];
					formelements[0]=new NVPair("apiKey",apiKey);
					formelements[1]=new NVPair("key",monitorid.toString());
					Response rsp = connection.Post(postUrl + path, formelements,headers);
					// A missing or non-200 response returns without writing the file.
					if (rsp == null || rsp.getStatusCode() != 200) {
						setLogger(Level.INFO, "Unexpected Response while getting Proto File====> " + rsp);
						return;
					}
					responseByte = rsp.getData();
					setLogger(Level.INFO, "Proto file fetched successfully from remote.");
				}
				if (responseByte != null && responseByte.length>0 && EUMSecurityUtil.isValidFilePath(protoFile.getCanonicalPath())) {
					protoFile.createNewFile();
					fileWriter = new FileOutputStream(protoFile);
					fileWriter.write(responseByte);
					setLogger(Level.INFO, "Proto file content successfully written to file.");
				}
			} catch (Exception e) {
				setLogger(Level.INFO,"(" + monitorid + ") : " + "Exception while getting Proto file from site24x7 server - " + e );
				setLogger(Level.INFO,Util.getStackTrace(e));
			} finally {
				try{
					if(connection != null ) {
						connection.shutdown("default");
					}if(fileWriter !=null) {
						fileWriter.close();
					}
				}catch(Exception e) {
					setLogger(Level.SEVERE, "Exception while closing the streams : " + Util.getStackTrace(e));
				}
				gRPCContext.getEventTimeLine().addEvent("grpc.proto.fetch.end");
			}
		}
	}

	/**
	 * Extracts the protoc error text naming the fixed proto file and renames it to the user's file
	 * name; empty when output holds no such reference.
	 */
	public String getProtoParseError(String output) {
		if(output == null || output.isEmpty()) {
			return "";
		}
		int ind = output.indexOf(PROTO_FILE_NAME + ":");
		if(ind != -1) {
			// The part after the first '-' is the user-facing name: protoFileName "17-books.proto"
			// turns "user.proto:3:5: error" into "books.proto:3:5: error".
			int ind1 = protoFileName.indexOf('-');
			return output.substring(ind).replaceAll(PROTO_FILE_NAME, ind1 != - 1 ? protoFileName.substring(ind1 + 1) : protoFileName);
		}
		return "";
	}

	/**
	 * The level is not used; every message goes to the per-run log buffer, with a timestamp in
	 * debug mode.
	 */
	private void setLogger(Level level, String msg) {
		if(debugMode) {
			logs.append("\n"+new Date(System.currentTimeMillis()) + " : " + msg);
		} else {
			logs.append("\n"+msg);
		}
	}

	class DummyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * Wraps a TLS socket factory whose SSLContext uses the client key managers; these are null
	 * when no client certificate was loaded, and SSLContext.init accepts null key managers.
	 */
	class GrpcSSLSocketFactory extends SSLSocketFactory {
		private SSLSocketFactory factory;

		public GrpcSSLSocketFactory(KeyManager[] keyManagers) {
			try {
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(keyManagers, new TrustManager[] { Constants.INSECURE_TRUST_MANAGER }, null);
				factory = sslcontext.getSocketFactory();
			} catch(Exception ex) {
				setLogger(Level.SEVERE, "Issue on constructing SSL Socket Factory : " + Util.getStackTrace(ex));
			}
		}
		@Override
		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}
		@Override
		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}
		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return (SSLSocket)factory.createSocket(s, host, port, autoClose);
		}
		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return factory.createSocket();
		}
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			return factory.createSocket();
		}
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return factory.createSocket();
		}
		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return factory.createSocket();
		}
	}

	/**
	 * Creates plain sockets with the configured timeouts and records the first connect start and
	 * end times and the IP actually connected to.
	 */
	class GrpcSocketFactory extends SocketFactory {

		Socket connectedSocket(InetSocketAddress sockAddr) throws IOException {
			Socket socket = new Socket();
			socket.setSoTimeout(soTimeout * 1000);
			resolvedip = sockAddr.getAddress().getHostAddress();
			// Start and end times are set only on the first attempt, so a later attempt keeps the
			// first attempt's timing while resolvedip shows the last address used.
			if (gRPCContext.getConStartTime() == -1) {
				gRPCContext.setConStartTime(System.currentTimeMillis());
			}
			gRPCContext.getEventTimeLine().addEvent(gRPCContext.getConStartTime(), "grpc.con.start", new String[] {resolvedip});
			socket.connect(sockAddr, timeout * 1000);
			if (gRPCContext.getConEndTime() == -1) {
				gRPCContext.setConEndTime(System.currentTimeMillis());
			}
			gRPCContext.getEventTimeLine().addEvent(gRPCContext.getConEndTime(), "grpc.con.end", new String[] {resolvedip});
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException,UnknownHostException {
			return connectedSocket(new InetSocketAddress(host, port));
		}

		@Override
		public Socket createSocket(String host, int port ,InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			return connectedSocket(new InetSocketAddress(host, port));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return connectedSocket(new InetSocketAddress(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port,InetAddress localAddress, int localPort) throws IOException {
			return connectedSocket(new InetSocketAddress(address, port));
		}
	}

	/**
	 * Supplies the resolver that turns the channel target into addresses using the configured
	 * host, forced IPs and private-IP rule, instead of the default DNS resolution.
	 */
	class GRPCNameResolverFactory extends NameResolver.Factory {
		private String scheme = null;
		public NameResolver newNameResolver(URI targetUri, NameResolver.Args args) {
			scheme=targetUri.getScheme();
			return new GRPCNameResolver(targetUri);
		}

		@Override
		public String getDefaultScheme() {
			return "grpc";
		}

		class GRPCNameResolver extends NameResolver {
			URI targetUri = null;
			public GRPCNameResolver(URI targetUri) {
				this.targetUri = targetUri;
			}

			@Override
			public String getServiceAuthority() {
				String uri = targetUri.toString();
				int ind = uri.indexOf("://");
				if(ind != -1) {
					return uri.substring(ind + 4);
				}
				return uri;
			}

			@Override
			public void shutdown() {
			}

			/**
			 * Resolves to a single address group and reports errors through the listener with
			 * descriptions handleException matches: "Unable to resolve domain" when nothing
			 * resolved, "Private IP Monitoring restricted" when every address was filtered out.
			 */
			@Override
			public void start(Listener2 listener) {
				InetAddress[] addr = null;
				long dnsEndTime = -1;
				if(isHostIsIp) {
					addr = new InetAddress[1];
					try {
						addr[0] = InetAddress.getByName(host);
					} catch (UnknownHostException e) {
						setLogger(Level.SEVERE, "Unable to resolve the configured host IP as InetAddress : " + Util.getStackTrace(e));
					}
				} else {
					String domainToResolve = host;
					// "forced_ips" is a comma list of addresses; entries without a valid address
					// format leave null slots, skipped later.
					if(forcedIPs != null && !forcedIPs.isEmpty()) {
						setLogger(Level.SEVERE, "Forced IP Configured.");
						gRPCContext.getEventTimeLine().addEvent(System.currentTimeMillis(), "grpc.dns.forced.ip.domain.will.use");
						String[] forcedips = forcedIPs.split(",");
						addr = new InetAddress[forcedips.length];
						for (int i = 0; i < forcedips.length; i++) {
							// An entry "domain:other" discards the forced addresses and resolves
							// "other" instead of the configured host, as main does with
							// "domain:localhost".
							if (forcedips[i] != null && forcedips[i].startsWith("domain:")) {
								domainToResolve = forcedips[i].substring(7);
								addr = null;
								break;
							} else {
								if (Util.isValidAddressFormat(forcedips[i])) {
									try {
										addr[i] = InetAddress.getByName(forcedips[i]);
									} catch (UnknownHostException e) {
										setLogger(Level.SEVERE, "Unable to resolve forced IP as InetAddress : " + Util.getStackTrace(e));
									}
								}
							}
						}
					}
					if(addr == null) {
						DomainResolver resolver = new DomainResolver(domainToResolve);
						if (useDNSCache) {
							resolver.useDNSCache();
						}
						resolver.setEvents(gRPCContext.getEventTimeLine());
						try {
							// With IPv6 enabled both address types are resolved; otherwise
							// resolve(1) is used.
							if(useIPv6) {
								resolver.resolveBothIPTypes(logger);
							}
							else {
								resolver.resolve(1);
							}
							gRPCContext.getEventTimeLine().addEvent(resolver.getDNSStartTime(), "grpc.dns.start", new String[] {domainToResolve});
							gRPCContext.setDnsStartTime(resolver.getDNSStartTime());
							addr = resolver.getInetAddresses();
							dnsEndTime = resolver.getDNSEndTime();
						} catch (java.net.UnknownHostException e){
							setLogger(Level.SEVERE,"Unable to resolve domain : "+Util.getStackTrace(e));
						}
					}
				}
				if (addr != null) {
					allDomainIps = new LinkedList<String>();
					List<SocketAddress> socketAddrs = new LinkedList<>();
					for (InetAddress inet : addr) {
						if (inet != null) {
							allDomainIps.add(inet.getHostAddress());
							//Allowing only public IPs when private IPs are restricted.
							if ((restrictPrivateIP && !IPChecker.isPrivateIp(inet)) || !restrictPrivateIP) {
								socketAddrs.add(new InetSocketAddress(inet, port));
							}
						}
					}
					// DNS timing is recorded only when a DNS lookup ran, so direct IPs and forced
					// IPs report a DNS time of -1.
					if(dnsEndTime != -1) {
						gRPCContext.getEventTimeLine().addEvent(dnsEndTime, "grpc.dns.end", new String[] {allDomainIps.toString()});
						gRPCContext.setDnsEndTime(dnsEndTime);
					}
					if (addr.length != 0 && socketAddrs.isEmpty()) {
						setLogger(Level.SEVERE, "All the IPs are Private IPs");
						listener.onError(Status.UNAVAILABLE.withDescription("Private IP Monitoring restricted : " + host));
					} else {
						ResolutionResult.Builder resolutionResultBuilder = ResolutionResult.newBuilder();
						resolutionResultBuilder.setAddresses(Collections.singletonList(new EquivalentAddressGroup(socketAddrs)));
						listener.onResult(resolutionResultBuilder.build());
					}
				} else {
					setLogger(Level.SEVERE, "Unable to resolve domain. Result is null");
					listener.onError(Status.UNAVAILABLE.withDescription("Unable to resolve domain : " + host));
				}
			}
		}
	}

	/**
	 * Adds custom metadata and Basic authorization to every call, then records response headers,
	 * message arrival time and the final status into the collector's fields.
	 */
	public class GRPCClientInterceptor implements ClientInterceptor {
		@Override
		public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
			return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
				@Override
				public void start(ClientCall.Listener<RespT> resplistener, Metadata headers) {
					if (requesetMetadata != null) {
						headers.merge(requesetMetadata);
					}
					// Credentials.basic produces "Basic " followed by base64 of user:password; it
					// is sent only when a user name is configured.
					if(basicAuthUsername != null && !basicAuthUsername.isEmpty()) {
						headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), Credentials.basic(basicAuthUsername, basicAuthPassword));
					}
					ClientCall.Listener<RespT> listener = new ForwardingClientCallListener<RespT>() {
						@Override
						protected ClientCall.Listener<RespT> delegate() {
							return resplistener;
						}

						@Override
						public void onHeaders(Metadata headers) {
							gRPCContext.getEventTimeLine().addEvent(System.currentTimeMillis(), "grpc.hdrs.recvd");
							respHeaders = headers;
							delegate().onHeaders(headers);
						}

						@Override
						public void onMessage(RespT message) {
							// Overwritten for each message, so for streams rpctime runs until the
							// last message received.
							gRPCContext.setRespReceivedTime(System.currentTimeMillis());
							gRPCContext.getEventTimeLine().addEvent(gRPCContext.getRespReceivedTime(), "grpc.resp.recvd");
							delegate().onMessage(message);
						}

						@Override
						public void onClose(Status status, Metadata trailers) {
							// Non-empty trailers replace the received headers, so reported
							// response headers are the trailers whenever the server sent any.
							gRPCStatus = status;
							if(trailers != null && trailers.keys().size() > 0) {
								respHeaders = trailers;
							}
							delegate().onClose(status, trailers);
						}
					};
					super.start(listener, headers);
				}
			};
		}
	}

	/**
	 * Local run harness: one collection against a sample Bookstore service with a forced domain,
	 * the sanity check turned off, and the result map logged.
	 */
	public static void main(String[] args) {

		for (int i = 0; i < 1; i++) {
			ObjectHolder.setSite24x7(true);
			Hashtable config = new Hashtable();
			config.put("log", "1");
			config.put("mid", "1000000000011");
			config.put("ut", "1666960841487");
			config.put("ct", 2 + "");
			config.put("locid", "3");
			config.put("t", "5");
			config.put("sotimeout", "30");
			config.put("a", "wewewe");
			config.put("forced_ips","domain:localhost");
			config.put("port", "50051");
			config.put("cmdext", "60");
			String jsonStr = " {\n" +
					"        \"Empid\": 101,\n" +
					"        \"name\": \"Alex\",\n" +
					"        \"snippets\": [\n" +
					"            \"Developer\"\n" +
					"        ],\n" +
					"        \"occupation\": \"IT Engineer\"\n" +
					"    }";
			// The richer sample is replaced by an empty JSON object, so the request is sent with
			// all fields at their defaults.
			jsonStr = "{}";
			config.put("PD", jsonStr);
			config.put("service", "Bookstore");
			config.put("method", "ListBooks");
			config.put("use_ssl", "true");
			config.put("use_ipv6", "false");
			config.put("postUrl","grpc-test.example:8443");
			config.put("api", "ab_API_KEY_PLACEHOLDER");
			config.put("protoFile", "ddsd");
			config.put("encryptionKey", "ENCRYPTION_KEY_PLACEHOLDER");
			GRPCDataCollector grpcDc = new GRPCDataCollector();
			grpcDc.disableNetworkSanityCheck();
			HashMap response = grpcDc.startDatacollection(config);
			logger.log(Level.INFO,response.toString());
		}
	}
}
