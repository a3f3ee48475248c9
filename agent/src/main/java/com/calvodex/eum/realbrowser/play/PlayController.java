package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.RBMLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PlayController implements Runnable{
  
  public static Vector<String> inProgressMonitors = new Vector<String>();
  
  Socket clientSocket = null;
  Hashtable<Object,Object> monitorProperties = null;
  Map responseMap = null;
  RealBrowserAgent agent = null;
  InputStream inputStream = null;
  ObjectOutputStream objectOutputStream = null;
  int timeout = 130*1000;
  
  public PlayController() {}
  
  public PlayController(RealBrowserAgent agent){
    this.agent = agent;
  }
  
  
  public void setMonitorProperties(Properties monProps) {
    this.monitorProperties = (Hashtable<Object,Object>)monProps;
  }

  /**
   * 
   * This method contains the thread logic for this PlayController. This will be
   * executed in a separate thread when the Object instance is passed to a Thread.
   * 
   * The monitor properties are read from the client socket's InputStream with
   * EUMSecurityUtil.safeReadObject, which only accepts a Hashtable made of the
   * listed classes. The script is then executed and the response is sent back
   * through the same socket.
   */
  @Override
  public void run() {
    String mid = null;
    try {
      if(clientSocket != null){
        this.inputStream = clientSocket.getInputStream();
        //adding valid classes to be parsed using the method below
        ArrayList<Class<?>> safeClasses = new ArrayList<Class<?>>();
        safeClasses.add(Boolean.class);
        safeClasses.add(Properties.class);
        safeClasses.add(Object.class);
        this.monitorProperties = (Hashtable)EUMSecurityUtil.safeReadObject(Hashtable.class,safeClasses,100L,5000000L,inputStream,false);
        RBMLog.log("RBM PlayContrller : Receieved properties - "+this.monitorProperties);
        if(this.monitorProperties != null){
          mid = monitorProperties.get("mid")+"";
          inProgressMonitors.add(mid);
          RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
          responseMap = executorPool.execute(monitorProperties);
          objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
          sendResponse();
          
          if(monitorProperties.containsKey("shutdown")){
            agent.shutDown();
          }
        }
      }
      
    }catch(Exception e) {
      e.printStackTrace();
    }finally{
      // sendResponse closes the socket; when it was not reached, the socket is closed here and
      // the monitor is no longer in progress.
      if(clientSocket != null && !clientSocket.isClosed()){
        if(mid != null)
          inProgressMonitors.remove(mid);
        try{
          clientSocket.close();
        }catch(IOException e){
          e.printStackTrace();
        }
      }
    }
  }
  
  public void setSocket(Socket socket) {
    this.clientSocket = socket;
  }
  
  /**
   * Writes the response map to the client and closes the streams and the socket.
   */
  public void sendResponse() {


    try {
      if(this.objectOutputStream != null){
        if((responseMap != null) && (!responseMap.isEmpty())){
          objectOutputStream.writeObject(this.responseMap);
          objectOutputStream.flush();
        }
        inProgressMonitors.remove(monitorProperties.get("mid")+"");
      }

    }catch(IOException e){
      RBMLog.log("RBM PlayContrller : Exception occured while waiting/sending response - "+e.getMessage());
      e.printStackTrace();
    }finally{
      try{
        if (inputStream != null)
          inputStream.close();
        if (objectOutputStream != null)
          objectOutputStream.close();
        if(clientSocket != null)
          clientSocket.close();
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }
    }

    public Map<Object,Object> getResponse() {
      return responseMap;
    }
  }
