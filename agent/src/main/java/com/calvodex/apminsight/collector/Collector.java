/*
 * Starts an HTTP gateway for agent requests on a TCP port. main picks an available port from the
 * argument, installs a DBOperationHandler and calls start. start publishes host and port as system
 * properties, sets the shared static logger and launches a non-daemon listener thread. The
 * listener accepts sockets, binds each to a CollectorHttpServerConnection and hands it to a pooled
 * WorkerThread, which serves requests on that connection through HttpService until it closes.
 * Requests under /arh/ go to an HttpAgentRequestHandler wrapping the operation handler, so
 * setOperationHandler must be called before start, because the listener's constructor reads the
 * handler when it registers that route.
 */
package com.calvodex.apminsight.collector;

import com.calvodex.apminsight.collector.agentreq.AgentHttpExpectationVerifier;
import com.calvodex.apminsight.collector.agentreq.AgentRequestConstants;
import com.calvodex.apminsight.collector.agentreq.HttpAgentRequestHandler;
import com.calvodex.apminsight.collector.http.CollectorHttpServerConnection;
import com.calvodex.apminsight.collector.operation.DBOperationHandler;
import com.calvodex.apminsight.collector.operation.OperationHandler;
import com.calvodex.apminsight.collector.util.CollectorUtil;
import com.calvodex.apminsight.collector.util.PortUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.thread.WorkerThreadFactory;
import com.calvodex.apminsight.common.util.HostNameUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 *
 * The main agent request gateway class that represents a collector.
 *
 */

public class Collector {

  /**
   * Written only by main; start, the listener and the workers work through the instance they were
   * given instead.
   */
  private static Collector collector;
  
  private int port;
  private OperationHandler oHandler;

  /**
   * Shared by the listener and every WorkerThread; it stays null until start assigns it, so
   * neither may run before start.
   */
  public static Logger logger;
  
  public Collector(int port){
    this.port = port;
  }
  
  /**
   * The host name is resolved again on every call, so getCollectorInfo and the system property set
   * in start each do their own lookup.
   */
  public String getCollectorHost(){
    return HostNameUtil.getLocalhostName();
  }
  
  public int getCollectorPort(){
    return this.port;
  }
  
  public void setOperationHandler(OperationHandler oHandler){
    this.oHandler = oHandler;
  }
  
  public OperationHandler getOperationHandler(){
    return oHandler;
  }
  
  /**
   * Holds two keys, host as a String and port as a boxed Integer, e.g. port 9000 is stored as
   * Integer 9000 rather than the text "9000".
   */
  public Map<String, Object> getCollectorInfo(){
    Map<String, Object> collectorInfo = new HashMap<String, Object>();
    collectorInfo.put("host", getCollectorHost());
    collectorInfo.put("port", getCollectorPort());
    return collectorInfo;
  }
  
  /**
   * The ServerSocket is opened in the listener's constructor on the calling thread, so a port that
   * cannot be bound fails here as a RuntimeException wrapping the IOException, before any thread
   * starts.
   */
  public void start(){
    System.setProperty("apminsight.collector.host", getCollectorHost());
    // The port is stored as a decimal string, e.g. 9000 becomes "9000".
    System.setProperty("apminsight.collector.port", ""+port);
    
    logger = APMInsightLogger.getLogger();
    
    try {
      Thread t = new AgentRequestListener(port);
      // Non-daemon, so the JVM keeps running after main returns and the collector keeps listening.
      t.setDaemon(false);
      t.start();
    } catch (IOException ex) {
      throw new RuntimeException("Exception while starting AgentRequestListener", ex);
    }
    
  }
  
  /**
   * Owns the server socket, the connection parameters, the HttpService and the worker pool; all
   * are built in the constructor and then used by run on this single accept thread.
   */
  class  AgentRequestListener extends Thread implements AgentRequestConstants{
        
    private final ServerSocket serversocket;
    private final HttpParams params;
    private final HttpService httpService;
    private final ThreadPoolExecutor requestExecutor;
        
    public AgentRequestListener(int port) throws IOException {
      setName("CollectorRequestHandler");
      this.serversocket = new ServerSocket(port);
      this.params = new BasicHttpParams();
      // These parameters take effect on each accepted connection when it is bound: reads block at
      // most 5000 ms, buffers are 16 * 1024 = 16384 bytes, Nagle's algorithm is off, and the
      // ORIGIN_SERVER value is what ResponseServer writes into the Server header.
      this.params
        .setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000)
        .setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 16 * 1024)
        .setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, false)
        .setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true)
        .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
            
      // Set up the HTTP protocol processor
      HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpResponseInterceptor[] {
              // Required protocol interceptors
              new ResponseDate(),
              new ResponseServer(),
              new ResponseContent(),
              new ResponseConnControl()
            });
            
      // Set up request handlers
      HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
      // The pattern matches any path beginning with /arh/. getOperationHandler is read here only
      // once, so a handler set after start is not used, and a null handler makes the
      // HttpAgentRequestHandler constructor throw.
      registry.register("/arh/*", new HttpAgentRequestHandler(getOperationHandler()));
            
      // Set up the HTTP service
      this.httpService = new HttpService(httpproc, 
                        new DefaultConnectionReuseStrategy(), 
                        new DefaultHttpResponseFactory(),						
                        registry, 
                        new AgentHttpExpectationVerifier(registry),
                        this.params);
            
      // Ten core threads, and idle threads above the core are kept for 10 seconds. With an
      // unbounded queue the pool does not grow past its ten core threads, and each worker holds
      // its connection until it closes, so an eleventh open connection waits in the queue until a
      // worker finishes.
      this.requestExecutor = new ThreadPoolExecutor(10, 20, 10, TimeUnit.SECONDS,
                        new LinkedBlockingQueue(),
                        new WorkerThreadFactory("collector"));
    }
        
    /**
     * On exit the server socket is closed and the pool is shut down, which lets queued and running
     * workers finish but takes no new tasks.
     */
    @Override
    public void run() {
      // Any IOException from accept ends this loop, and after that no further connections
      // are accepted.
      while (!Thread.interrupted()) {
        try {
          // Set up HTTP connection
          Socket socket = this.serversocket.accept();
          CollectorHttpServerConnection conn = new CollectorHttpServerConnection();
          logger.log(Level.INFO, "Incoming connection from {0}", socket.getInetAddress());
          try {
            // Binding attaches the socket and applies params; if it fails, the socket is closed
            // and the loop goes on to the next accept, so one bad socket does not stop the
            // listener.
            conn.bind(socket, this.params);
          } catch (IOException e) {
            logger.log(Level.WARNING, "I/O error binding connection: {0}", e.getMessage());
            try {
              socket.close();
            } catch (IOException ignore) {}
            continue;
          }
            
          // Start worker thread
          Runnable r = new WorkerThread(this.httpService, conn);
          this.requestExecutor.execute(r);
        } catch (InterruptedIOException ex) {
          // An interrupted accept ends the loop like other I/O errors do, but without logging a
          // warning.
          break;
        } catch (IOException e) {
          logger.log(Level.WARNING, "I/O error initializing connection thread: {0}", e.getMessage());
          logger.log(Level.WARNING, "", e);
          break;
        }
      }
      try {
        this.serversocket.close();
      } catch (IOException ignore) {}
      this.requestExecutor.shutdown();
      
            
    }
      
        
  }
    
  /**
   * Serves one connection per pool task; being static, it holds only the service and the
   * connection, and it logs through the logger that start assigned.
   */
  static class WorkerThread implements Runnable {
        
    private final HttpService httpService;
    private final HttpServerConnection conn;
        
    public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
      super();
      this.httpService = httpservice;
      this.conn = conn;
    }

    @Override
    public void run() {
      logger.log(Level.INFO, "New connection thread - {0}", Thread.currentThread().getName());
      // One context is reused for every request on this connection, and the connection attribute
      // is set again before each request.
      HttpContext context = new BasicHttpContext(null);
      try {
        // Loops so that a keep-alive connection can send several requests. It ends when the
        // connection closes, the thread is interrupted, or handleRequest throws, e.g. on a read
        // that blocks past the 5000 ms socket timeout.
        while (!Thread.interrupted() && this.conn.isOpen()) {
          context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
          long startTime = System.currentTimeMillis();
          this.httpService.handleRequest(this.conn, context);
          long endTime = System.currentTimeMillis();
          // Logs the wall-clock milliseconds that handleRequest took for this one request.
          logger.info("net time taken for request handling finished :: conn = "+this.conn +"is"+(endTime-startTime));
        }
      } catch (Exception ex) {
        logger.log(Level.WARNING, "Exception while handling the request", ex);
      } finally {
        try {
          // Runs on every exit path and force-closes the socket without flushing.
          this.conn.shutdown();
        } catch (IOException ignore) {}
      }
    }

    
  }
  
  /**
   * Exits with status 1 when no port is given, and a non-numeric argument makes parseInt throw
   * NumberFormatException. If checkAndGetAvailablePort returns a different number than the one
   * requested, the collector starts on that port and prints a notice.
   */
  public static void main(String[] args){
    int port = 0;	
    if(args.length < 1){
      CollectorUtil.systemOut("Please specify the port to run the collector");
      System.exit(1);
    }
    
    port = Integer.parseInt(args[0]);	
    
    CollectorUtil.systemOut("Starting collector.");
    int newPort = PortUtil.checkAndGetAvailablePort(port);
    if(port != newPort){
      CollectorUtil.systemOut("Port passed is already occupied. So trying to start in " + newPort);
    }
    collector = new Collector(newPort);
    // The handler must be set before start, because the listener registers the /arh/ route with it
    // while being constructed.
    collector.setOperationHandler(new DBOperationHandler());
    collector.start();
    CollectorUtil.systemOut("Collector listening on port " + newPort);
  }
  
}
