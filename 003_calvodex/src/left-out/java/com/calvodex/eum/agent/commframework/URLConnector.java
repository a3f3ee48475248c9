/*
 * Sends HTTP or HTTPS requests configured from a property map and returns the response body as a
 * string, or an error marker such as "ERROR", "ERROR_READ_RESPONSE" or "ERROR_" plus an exception
 * message. The constructor registers a shutdown hook and runs init, which reads the protocol,
 * proxy and timeout settings. Callers then set the method, referer and session and call send,
 * which picks sendHttps or sendHttp from isHttps. Both senders write the body, scan the response
 * headers for the cookie, redirect location and Content-Length, and hand the stream to
 * readResponse. The session, httpMethod and saveResponse fields persist across calls, so one
 * request changes what the next one sends.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import sun.misc.BASE64Encoder;

public class URLConnector {
	// Proxy Settings
	public boolean useProxy = false;
	/**
	 * Base64 of "user:pass" built by getAuthString when useproxy is true, and sent as the Basic
	 * Proxy-Authorization value on every request; it stays empty if the scheme is not Basic.
	 */
	public String encProxyAuth = "";
	// Request Settings
	public String referer = "";
	/**
	 * Changed by setMethod, and also forced to GET by any 301 or 302 redirect; it stays GET for
	 * later calls on the same instance.
	 */
	public String httpMethod = "GET";
	/**
	 * Sent as the Cookie header only when the request has a non-empty body; each response replaces
	 * it with its last non-empty Set-Cookie value, so it carries over to the next call.
	 */
	public String session = "";
	/**
	 * Milliseconds passed to setConnectTimeout, so 60000 is one minute; the connection_timeout
	 * property replaces it.
	 */
	public int connTimeout = 60000;
	// Http or Https
	public boolean isHttps = false;
	//MODULE ID
	private String module = "AGENT";
	/**
	 * Set by shutDown or the shutdown hook; when true, a failed request is only logged and the
	 * connection-refused wait and resend are skipped.
	 */
	public boolean shutdown = false;
	// Response to file
	private boolean saveResponse;
	private String responseFile;	
	private String threadName = "URLCONNECTOR";
	/**
	 * Minutes to wait after a refused connection; the sleep is errorResendWait*60*1000, so 2 gives
	 * 120000 ms.
	 */
	private long errorResendWait = 2;
	// Set while a request answered with 505 is being sent again.
	private boolean resending505 = false;
		
	/**
	 * threadName is assigned after init, so it is set before the final LOG call, which prefixes
	 * each message with it.
	 */
	public URLConnector(HashMap props,String logName,String t){
		registerForShutDown();
		module = logName;
		init(props);
		threadName = t;
		LOG("[ New URLCONNECTOR CREATED ] ");
	}
	
	public void LOG(String msg){
		EUMLog.log(module,threadName+" - "+msg);
	}
	
	/**
	 * If connection_timeout is not an integer, the NumberFormatException escapes init and the
	 * constructor. Authenticator.setDefault is JVM-wide, so the proxy credentials also answer
	 * authentication requests from other connections in the process.
	 */
	public void init(HashMap props){
		// Protocol(http or https)
		if (getProperty(props, "protocol") != null
				&& getProperty(props, "protocol").equalsIgnoreCase("https")) {
			this.isHttps = true;
		}
		// Proxy User
		if (props.get("useproxy") != null
				&& ("" + props.get("useproxy")).equalsIgnoreCase("true")) {
			this.useProxy = true;

			String proxyHost = getProperty(props, "proxy_host");
			String proxyPort = getProperty(props, "proxy_port");
			String authScheme = getProperty(props, "proxy_authscheme");
			String proxyUser = getProperty(props, "proxy_user");
			String proxyPass = getProperty(props, "proxy_pass");

			this.encProxyAuth = getAuthString(proxyHost, proxyPort, authScheme,
					proxyUser, proxyPass);

			// SET AUTHNETICATOR DEFAULT
			Authenticator.setDefault(new MyAuthenticator(proxyUser, proxyPass));
		}
		// URL Connection Timeout
		if (getProperty(props, "connection_timeout") != null)
			connTimeout = Integer.parseInt(getProperty(props,
					"connection_timeout"));
	}
	/**
	 * Stringifies the value with "" +, so a key mapped to null yields "null", not null; only a
	 * missing key gives null.
	 */
	public String getProperty(HashMap properties, String key) {
		if (properties.containsKey(key))
			return "" + properties.get(key);

		return null;
	}
	public void setSession(String ses){
		 this.session = ses;
	}
	public void setMethod(String met){
		 httpMethod = met;
	}
	public void setReferer(String met){
		 referer = met;
	}
	

	
	/**
	 * A malformed URL, including an empty redirect location passed in by a sender, ends here as
	 * "ERROR_" plus the exception message.
	 */
	public String send(String u, String data) {
		try {
			URL url = new URL(u);
			if (isHttps)
				return sendHttps(url, data);
			else
				return sendHttp(url, data);
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR_" + e.getMessage();
		}
	}

	public String sendHttps(URL url, String data) {
		DataOutputStream wr = null;
		OutputStream ots = null;
		InputStream ins = null;
		int responseCode = 0;

		String response = "";
		String redirectLocation = "";
		try {
			// JVM-wide system property, set again on every HTTPS request before the connection is
			// opened.
			System.setProperty("java.protocol.handler.pkgs",
					"com.ibm.net.ssl.internal.www.protocol");

			//INIT URL CONNECTION AND COONFIGURE WITH TIMEOUT AND PROXY IF ANY
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(connTimeout);			
			// The static call affects connections created later in the whole JVM; together with
			// the instance call, redirects are followed by hand from the Location header.
			HttpsURLConnection.setFollowRedirects(false);
			conn.setInstanceFollowRedirects(false);
						
			if (useProxy) {
				conn.setRequestProperty("Proxy-Authorization", "Basic " + encProxyAuth);
			}

			try {
				// With empty data no method, Referer or Cookie is set and no body is written.
				// Redirects pass a single space, so this block runs and the current cookie goes
				// with the follow-up request.
				if (!data.equalsIgnoreCase("")) {
					conn.setRequestMethod(httpMethod);
					if(referer!=null && !referer.equalsIgnoreCase("")){					
						conn.addRequestProperty("Referer", ""+referer);
					}
					if(httpMethod.equalsIgnoreCase("POST")){
						// writeBytes writes one byte per char, so data.length() matches the number
						// of bytes sent.
						conn.setRequestProperty("Content-Length", "" + data.length());
						conn.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
					}
					conn.setDoOutput(true);
					conn.setDoInput(true);
					if(session!=null && !session.equalsIgnoreCase(""))
						conn.addRequestProperty("Cookie", ""+session);
					
					ots = conn.getOutputStream();
					wr = new DataOutputStream(ots);

					wr.writeBytes(data);
					wr.flush();
					wr.close();
					wr = null;
				}

				// For status codes of 400 and above, getInputStream throws, so those answers are
				// handled by the catch below instead of being read here.
				ins = conn.getInputStream();
				//READ HEADER
				String contentLength="0",contentType="";
				LOG("************************* Response ************************************");
				// Index 0 holds the status line under a null key; the loop ends at the first index
				// where both key and value are null. A repeated header overwrites the earlier one,
				// so the last Set-Cookie wins.
				for (int i = 0; ; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					LOG(headerName+" == "+headerValue);
					if (headerName == null && headerValue == null) {
						// No more headers
						break;
					}
					if ("Set-Cookie".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase("")){
						session = headerValue;
					}
					if ("Location".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase("")){
						redirectLocation = headerValue;
					}
					if ("Content-Length".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase("")){
						contentLength = headerValue;
					}					
					if ("Content-Type".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase("")){
						contentType = headerValue;
					}
				}
				LOG("*************************************************************************");
				
				// The body is read before the status is checked; without a Content-Length header,
				// "0" is passed and readResponse reads the body as text.
				response = readResponse(ins,contentLength);
				responseCode = conn.getResponseCode();
				// The follow-up goes through send, which picks the protocol from isHttps rather
				// than from the redirect URL's scheme.
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					//SEND AGAIN
					LOG("Redirection....................... ");
					setMethod("GET");
					response = send(redirectLocation, " ");
				}
			} catch (Exception exp) {
				// If the exception has no message, or the sleep below is interrupted, the new
				// exception escapes to the outer catch and the response becomes "ERROR".
				if(shutdown){
					this.LOG("URLCOnnector : Shut down ");
				}else{
					response = "ERROR";
					// SEE IF REDIRECTION
					if(exp.getMessage().indexOf("Connection refused")>-1){
						// WAIT BEFORE RESENDING IN CASE OF CONNECTION REFUSED
						responseCode = 3333;
						// After the wait the same request is sent again by a recursive call; each
						// further refusal repeats the wait, so this returns only once a connection
						// gets through or a different failure occurs.
						response = "ERROR_CONNECTION_REFUSED";
						LOG("[ CONNECTION REFUSED to url : "+url+" ][ Wait for "+errorResendWait+" mins and resending the request ]");
						Thread.sleep(errorResendWait*60*1000);
						response = sendHttps(url,data);
					}
					else{
						try{
							
							// The failed connection already holds the status line, so this reads
							// the stored code without a new request.
							responseCode = conn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
								//SEND AGAIN
								LOG("Redirection....................... ");      					
			      				response = "REDIRECTION";
			      				setMethod("GET");
			      				response = send(redirectLocation, " ");
							}
							else if(responseCode==505){
								LOG("Http Version Not Support Resending the request ....................... ");
								response = "REDIRECTION";
								response = sendHttp(url, data);
							}							
						}
						catch(Exception re){
							re.printStackTrace();
						}
					}	
					exp.printStackTrace();					
				}			
			}
		} catch (Exception e) {
			response = "ERROR";
			e.printStackTrace();
		} finally {
			// CLOSE THE OUTPUTSTREM
			try {
				// wr is still non-null here only if writing the body threw before it was cleared.
				if (wr != null) {
					wr.close();
					wr = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Unlike sendHttps, the method is set even when data is empty, and only a POST writes the
	 * body, though any non-empty data opens the output stream.
	 */
	public String sendHttp(URL url, String data) {
		int responseCode = 0;
		InputStream ins = null;
		OutputStream ots = null;
		DataOutputStream wr = null;

		String response = "";
		String redirectLocation = "";
		try {

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connTimeout);
			HttpURLConnection.setFollowRedirects(false);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(httpMethod);
						
			if (useProxy) {
				conn.setRequestProperty("Proxy-Authorization", "Basic "+ encProxyAuth);
			}
			try {				
				if (!data.equalsIgnoreCase("")) {
					conn.setRequestMethod(httpMethod);
					if (referer != null && !referer.equalsIgnoreCase("")) {
						conn.addRequestProperty("Referer", "" + referer);
					}
					if (session != null && !session.equalsIgnoreCase("")) {
						conn.addRequestProperty("Cookie", "" + session);
					}					
					if (httpMethod.equalsIgnoreCase("POST")) {
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Length", ""+ data.length());
						conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;");
						conn.setRequestProperty("Content-Language", "en-US");
					}

					conn.setDoOutput(true);
					conn.setDoInput(true);
					ots = conn.getOutputStream();
					if (httpMethod.equalsIgnoreCase("POST")) {
						wr = new DataOutputStream(ots);
						wr.writeBytes(data);
						wr.flush();
						wr.close();
						wr = null;
					}					
				}
				ins = conn.getInputStream();

				String headerStr = "";
				String contentLength="0",contentType="";
				for (int i = 0;; i++) {
					String headerName = conn.getHeaderFieldKey(i);
					String headerValue = conn.getHeaderField(i);
					// The header lines are collected and logged once with the URL and data when
					// the loop ends; the log includes the final "null : null" pair.
					headerStr += "\n" + headerName + " : " + headerValue;
					if (headerName == null && headerValue == null) {
						// No more headers
						LOG("\n----------------------START--------------------------------------"+
							"\nURL  : "+url+"\nDATA : "+data+"\n--------------------------------END---------------------------"+
							"\nResponse Header : "+headerStr);
						break;
					}
					if ("Set-Cookie".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase(""))
						session = headerValue;
					if ("Location".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase(""))
						redirectLocation = headerValue;
					if ("Content-Length".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase(""))
						contentLength = headerValue;					
					if ("Content-Type".equalsIgnoreCase(headerName)&& !headerValue.equalsIgnoreCase(""))
						contentType = headerValue;						
				}
				response = readResponse(ins,contentLength);
				responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					//SEND AGAIN
					LOG("Redirection....................... ");
					setMethod("GET");
					response = send(redirectLocation, " ");
				}
			} catch (Exception exp) {
				if(shutdown){
					LOG("URLCOnnector : Shut down ");					
				}else{
					response = "ERROR";
					// SEE IF REDIRECTION
					if(exp.getMessage().indexOf("Connection refused")>-1){
						// WAIT BEFORE RESENDING IN CASE OF CONNECTION REFUSED
						responseCode = 3333;
						response = "ERROR_CONNECTION_REFUSED";
						LOG("[ CONNECTION REFUSED to url : "+url+" ][ Wait for "+errorResendWait+" mins and resending the request ]");
						Thread.sleep(errorResendWait*60*1000);
						response = sendHttp(url,data);
					}else{
						try{						
							responseCode = conn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
								//SEND AGAIN
								LOG("Redirection....................... ");      					
			      				response = "REDIRECTION";
			      				setMethod("GET");
			      				response = send(redirectLocation, " ");
							}
							else if(responseCode==505 && !resending505){
								LOG("Http Version Not Support Resending the request ....................... ");
								response = "REDIRECTION";
								resending505 = true;
								try {
									response = sendHttp(url, data);
								} finally {
									resending505 = false;
								}
							}							
						}
						catch(Exception re){
							re.printStackTrace();
						}
					}	
					exp.printStackTrace();					
				}
				// Runs on every failure path, after the branch above. For 301/302 the redirect is
				// sent again and its result replaces the response set above; if reading the code
				// throws after a refused connection, the resent result is kept, otherwise the
				// response becomes "ERROR".
				try {				
					responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
						//SEND AGAIN
						LOG("Redirection....................... ");
						response = "REDIRECTION";
	      				setMethod("GET");
	      				response = send(redirectLocation, " ");
					}
					
				} catch (Exception re) {
					if (responseCode != 3333)
						response = "ERROR";
					re.printStackTrace();
				}
				
			}
		} catch (Exception e) {
			response = "ERROR";
			// Logs "null" when the exception carries no message.
			LOG(e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (wr != null) {
					wr.close();
					wr = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // Reached on every return path, including errors and redirects.
        LOG("[CONNECTOR ] [ END HTTP REQUEST ] "+url+"**************");
		return response;
	}

	/**
	 * A Content-Length above 2000 reads exactly that many bytes and decodes them, or saves them to
	 * a file. Anything else, including "0" or an unparsable value, reads text line by line and
	 * joins the lines without separators. For example, "1500" is read as text and "5000" is read
	 * as bytes until at least 5000 have arrived. Both paths decode with the platform default
	 * charset, and the stream is closed here.
	 */
	public String readResponse(InputStream ins,String contentLen) {
		String response = "";
		FileOutputStream fo = null;				
		// INPUT STREAM

		// CHECK WHETEHER TO READ AS BYTES OR CHARACTER STRING
		boolean largeFile = false;
		int conLen = 0;
		try{
			conLen = Integer.parseInt(contentLen);
			if(conLen>2000){
				largeFile = true;
			}
		}catch(Exception e){}
		
		try {
			if (!largeFile) {
				// CONVERT THE INPUT STEAM INTO STRING LINE BY LINE
				BufferedReader rd = null;
				try{
					rd = new BufferedReader(new InputStreamReader(ins));
					String line;
					while ((line = rd.readLine()) != null) {
						response += line;
					}
				}
				catch(Exception e){
					response = "ERROR_READ_RESPONSE";
					e.printStackTrace();
				}finally{
					if(rd!=null){
						try{
							rd.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} else {
				//ORDER THE BYTES READ 				
				byte[] buffer = new byte[1024];
				int numBytesRead = -1;
				int prevByteLen = 0;
				byte[] temp = null;				
				byte[] responseBytes = null;
				int bytesRead = 0;
				
				while(true){
					if(conLen>bytesRead){
						try{
							numBytesRead = ins.read(buffer, 0, buffer.length);
							// A stream that ends early is rethrown below and turns the result into
							// "ERROR_READ_RESPONSE".
							if (numBytesRead == -1)
								throw new EOFException("Stream ended before Content-Length bytes were read");
							bytesRead += numBytesRead;
							// The first array only avoids null; arraycopy copies prevByteLen = 0
							// bytes from it, and each later chunk is appended by copying
							// everything read so far into a new array.
							if(responseBytes==null)
								responseBytes = new byte[numBytesRead];
							int totalLen = prevByteLen + numBytesRead;
							temp = new byte[totalLen];
							System.arraycopy(responseBytes, 0, temp, 0, prevByteLen);
							System.arraycopy(buffer, 0, temp, prevByteLen,	numBytesRead);

							prevByteLen = totalLen;
							responseBytes = temp;

							this.LOG("Bytes Read : "+numBytesRead);
							this.LOG("Total Bytes Read : "+totalLen);
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}
					}
					else{
						break;
					}
				}
								
				// SAVE THE RESPONSE IN A FILE
				if (saveResponse) {
					// The flag is cleared before writing, so a failed write still uses up the
					// request to save.
					saveResponse = false;
					// The existing file is deleted before it is opened in append mode, so it holds
					// only this body. A path with no parent directory makes getParentFile() null,
					// and the result becomes "ERROR_READ_RESPONSE".
					File f = new File(responseFile);
					if (f.exists())
						f.delete();

					// CREATE THE FOLDER IF NOT EXISTS
					if (!f.getParentFile().exists())
						f.getParentFile().mkdirs();

					fo = new FileOutputStream(f, true);
					fo.write(responseBytes);
					fo.close();

					// The caller receives this fixed XML marker instead of the body when the body
					// was saved.
					response = "<APP><AGENT DOWNLOAD=\"SUCECSS\"></AGENT></APP>";
				} else {
					response = new String(responseBytes);
				}
			}
		} catch (Exception e) {
			response = "ERROR_READ_RESPONSE";
			e.printStackTrace();
		} finally {
			try {
				if (fo != null)
					fo.close();
			} catch (Exception e) {
			}
			try {
				if (ins != null)
					ins.close();
			} catch (Exception e) {
			}
		}
		return response;
	}

	/**
	 * Takes effect only for the next response whose Content-Length is over 2000; smaller bodies
	 * leave the flag set.
	 */
	public void saveResponse(boolean save, String filePath) {
		saveResponse = save;
		responseFile = filePath;
	}

	// PROXY CREDENTIAL GENERATOR
	public String getAuthString(String proxyHost, String proxyPort,
			String authScheme, String proxyUser, String proxyPass) {
		// Sets only the http.proxyHost and http.proxyPort system properties, JVM-wide. A missing
		// scheme defaults to BASIC, and any other scheme returns an empty string. A null user or
		// password is written into the string as "null".
		String authStr = "";
		if (proxyHost == null)
			proxyHost = "";
		if (proxyPort == null)
			proxyPort = "";

		if (authScheme == null) {
			authScheme = "BASIC";
		}

		// HTTP PROXY PROPERTIES
		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", "" + proxyPort);

		if (authScheme.equalsIgnoreCase("Basic")) {
			String password = proxyUser + ":" + proxyPass;
			authStr = new BASE64Encoder().encode(password.getBytes());
		}

		return authStr;
	}

	// CUSTOMIZED TRUST MANAGER TO ACCEPT SELF SIGNED CERTIFICATION
	class MyTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {			
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	// CUSTOMIZED HOST VERIFIER TO AVOID THE WARNING THIS HOST IS SERVING A
	// DIFFERENT CERTIFICATION
	class MyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String urlHostName, SSLSession session) {
			return true;
		}
	}

	// Authenticator (Used for proxies requiring authantification)
	class MyAuthenticator extends Authenticator {
		String proxyUser;
		String proxyPass;

		public MyAuthenticator(String pU, String pP) {
			proxyUser = pU;
			proxyPass = pP;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return (new PasswordAuthentication(proxyUser, proxyPass
					.toCharArray()));
		}
	}

	/**
	 * Interrupts the thread that calls this method, which in the hook is the hook thread itself,
	 * and then sets the flag.
	 */
	public void shutDown() {
		try {            
			Thread.currentThread().interrupt();
			shutdown = true;
			
		} catch (Exception e) {
		}
	}
	public void registerForShutDown() {
		// Each new instance adds its own hook, which keeps a reference to that instance until the
		// JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					shutdown = true;
					shutDown();
					LOG("URLConnector Shutdown hook");
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		});
	}
	
	
	public static void main(String args[]) {
		
	}
}
