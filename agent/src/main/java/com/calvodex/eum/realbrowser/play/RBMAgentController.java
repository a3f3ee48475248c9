/*
 * Starts an external real-browser agent process, sends it monitor properties over a localhost
 * socket, reads back a Map response, and periodically restarts the agent. The static flags
 * is_AGENT_RUNNING and is_AGENT_STARTED are shared by isAgentRunning and startAgent. pollCount and
 * resourceQueue count requests and track the ones in flight. They are updated under the
 * resourceQueue lock. After a request finishes with no other request in flight, getResponse
 * restarts the agent once pollCount passes a threshold. A restart shuts the agent down, starts it
 * again and deletes the leftover browser profile directories. shutDown sends a Hashtable holding a
 * "shutdown" key and resets pollCount.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class RBMAgentController implements ServerInterface{

	/**
	 * Set true once the agent process has been launched, and set false when a connection fails or
	 * the process cannot be created.
	 */
	private static boolean is_AGENT_RUNNING = false;
	/**
	 * Marks a startup in progress so that isAgentRunning does not launch a second agent;
	 * startAgent clears it in its finally block.
	 */
	private static boolean is_AGENT_STARTED = false;
	/**
	 * Defaults to 50 and can be overridden by the "threshold" property in geckoprops.conf.
	 */
	private static int pollRestartThreshold = 50;
	/**
	 * Counts getResponse calls since the last shutDown, which resets it to 0.
	 */
	private static int pollCount = 0; 
	/**
	 * Resource ids with a request in flight; the list also serves as the lock for pollCount.
	 */
	private static ArrayList<String> resourceQueue = new ArrayList<String>();
	
	static{
		// Read once at class load; a missing file or a failed load leaves the threshold at 50.
		File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator
                + "geckoprops.conf");
        // read threshold variable from properties file and assign it to variable
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            Properties rbmProps = new Properties();
            try {
                fileInputStream = new FileInputStream(file);
                rbmProps.load(fileInputStream);
                
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException io) {
                io.printStackTrace();
            }
            finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            String threshold = rbmProps.getProperty("threshold");
            if (threshold != null) {
                // A non-numeric value throws NumberFormatException, which is caught, so the
                // threshold keeps its previous value.
                try {
                    pollRestartThreshold = Integer.parseInt(threshold);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Returns true only when the running flag is already set. Otherwise it returns false, even
	 * when this call itself starts the agent. In that case startAgent runs synchronously,
	 * including its 30 second pause after a successful launch.
	 */
	public boolean isAgentRunning(int port, int browserType) {
		
		if(is_AGENT_RUNNING) {
			EUMLog.log("REALBROWSERDC","RBM Agent is in running state");
			return true;
		}
		else if(is_AGENT_STARTED) {
			EUMLog.log("REALBROWSERDC","RBM Agent is under startup");
		}
		else {
			EUMLog.log("REALBROWSERDC","Going to start RBM Agent!");
			is_AGENT_STARTED = true;
			startAgent(port, false, browserType);
		}
		return false;
	}

	public void startServer(String[] args) throws Exception {
		
	}

	public boolean isStarted() {
		
		return is_AGENT_RUNNING;
	}

	public void shutDown() {
	  
	  // The value 9595 is replaced at once by the port RealBrowserAgent reports.
	  int port = 9595;
	  port = RealBrowserAgent.getPort();
	  shutDown(port);
	}

	public void shutDown(int port) {
	  
	  EUMLog.log("REALBROWSERDC", "Poll count : "+pollCount+"     ::::::::::    Poll threshold : "+pollRestartThreshold+"      :::::::::   Shutdown Called");
	  ObjectOutputStream objectOutputStream = null;
	  BufferedOutputStream bufferedOutputStream = null;
	  try{
	    // On the agent side, PlayController.run calls agent.shutDown when the received properties
	    // contain the "shutdown" key.
	    Socket socket = new Socket("localhost", port);
	    
	    Hashtable monitorProperties = new Hashtable();
	    monitorProperties.put("shutdown", "shutdown");
	    
	    //Sending the shutdown request to the RBM Agent through Client side Socket's OutputStream
	    bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
	    objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
	    objectOutputStream.writeObject(monitorProperties);
	    objectOutputStream.flush();
	    // No reply is read; the socket is closed right after the flush.
	    socket.close();
	    
	  }catch(Exception e){
	    e.printStackTrace();
	  }finally{
	    try{
	      if (bufferedOutputStream != null)
	        bufferedOutputStream.close();
	      if (objectOutputStream != null)
	        objectOutputStream.close();
	    }catch(IOException e){
	      e.printStackTrace();
	    }
	    // Runs in finally, so the count is reset even when the connection failed.
	    pollCount = 0;
	  }
	}
	
	
	/**
	 * This method handles the communication with the RBM Agent to get the response values. The 
	 * monitor properties are sent to the agent over a local socket and this method waits for the 
	 * response, which is then returned to the caller.
	 * 
	 * Every call increments the poll count. Once the poll count exceeds the restart threshold
	 * (or 20) and no other resource is waiting for a response, the agent is restarted and the
	 * temporary browser profiles are deleted.
	 */
	public Map getResponse(Hashtable monitorProperties, int port, String resourceid, int browserType) {
		
	    // The increment and the enqueue happen under the same lock that the restart check in
	    // finally uses, so that check sees both changes together.
	    synchronized(resourceQueue) {
	      pollCount++;
	      resourceQueue.add(resourceid);
	    }
	    Map response = null;
	    ObjectOutputStream objectOutputStream = null;
	    BufferedOutputStream bufferedOutputStream = null;
	    Socket socket = null;
	    InputStream inputStream = null;
	      try{
	        try {
	          // If the connection is refused, the agent is marked not running and null is
	          // returned. The finally block still removes the resource id and may trigger a
	          // restart.
	          socket = new Socket("localhost", port);
	        } catch(IOException ex) {
	          is_AGENT_RUNNING = false;
	          EUMLog.log("REALBROWSERDC", "RBM agent is not running");
	          return null;
	        }
	        
	        // The read timeout is 450 s, or 630 s when isTestPlayBack equals the String "true"; a
	        // Boolean true does not equal that String, so it keeps 450 s.
	        int timeout = 450*1000;
	        if(monitorProperties.containsKey("isTestPlayBack") && monitorProperties.get("isTestPlayBack").equals("true"))
	          timeout = 630*1000;
	        socket.setSoTimeout(timeout);
	        
	        //Sending the monitorProperties to the RBM Agent through Client side Socket's OutputStream
	        bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
	        objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
	        objectOutputStream.writeObject(monitorProperties);
	        objectOutputStream.flush();

	        //Receiving the response from the RBM Agent through Client side Socket's InputStream
	        
		        do {
		        		// The read repeats on the same input stream until safeReadObject returns a
		        		// non-null Map built only from the listed classes.
		        		inputStream = socket.getInputStream();
						ArrayList<Class<?>> safeClasses = new ArrayList<Class<?>>();
						safeClasses.add(Boolean.class);
						safeClasses.add(HashMap.class);
				        safeClasses.add(ArrayList.class);
				        safeClasses.add(Properties.class);
				        safeClasses.add(Hashtable.class);
		        		response = (Map)EUMSecurityUtil.safeReadObject(Map.class, safeClasses, 2500L, 100000000L, inputStream, false);
		        } while(response == null);
	        
	        EUMLog.log("REALBROWSERDC", "["+resourceid+"] Response received in RealBrowserWorker is "+response);
	      }catch(Exception e){
	        e.printStackTrace();
	        // When the exception has no message, errMsg stays empty and response is left as it
	        // was, possibly null.
	        String errMsg = "";
	        if(e.getMessage() != null) {
	          if(response == null)response = new Properties();
	          errMsg = e.getMessage();
	        }
	        
	        // A socket read timeout produces a failure response with the script timeout error
	        // code, availability false, and empty steps and error variables.
	        if(errMsg.indexOf("Read timed out") !=-1){
	          int errorcode = Constants.REALBROWSER_SCRIPT_TIMEOUT;
	          response.put("errorCode",errorcode);
	          response.put("availability",false);
	          response.put("errorVariables",new HashMap());
	          response.put("failedStepId",0L);
	          response.put("failedActionId",0);
	          response.put("failedURL","");
	          response.put("reason","eum.dc.errorcode."+errorcode);
	          response.put("steps",new ArrayList());
	        }
	      }finally {
	        try{
	          // Closing a stream obtained from a Socket also closes the socket.
	          if(bufferedOutputStream != null)bufferedOutputStream.close();
	          if(objectOutputStream != null)objectOutputStream.close();
	          if(inputStream != null)inputStream.close();
	        }catch(IOException e){
	          e.printStackTrace();
	        }
	        synchronized(resourceQueue) {
	        resourceQueue.remove(resourceid);
	        // Both branches run the same restart steps. For example, with the default threshold of
	        // 50, the 21st call restarts the agent if it finishes with no other request queued,
	        // because 21 > 20. With a threshold of 10, the 11th call does.
	        if(pollCount > pollRestartThreshold && resourceQueue.isEmpty()) {
	          shutDown(port);
	          startAgent(port, true, browserType);
	          deleteProfileFiles();
	        }else if(pollCount > 20 && resourceQueue.isEmpty()) {
	          shutDown(port);
	          startAgent(port, true, browserType);
	          deleteProfileFiles();
	        }
	        }
	      }
	    return response;
	}
	
	/**
	 * Deletes directories matching rust_mozprofile* in java.io.tmpdir. A failure on one directory
	 * is logged and the loop continues with the next.
	 */
	private void deleteProfileFiles(){
	  try{
       File tmpDir = new File(System.getProperty("java.io.tmpdir"));
       EUMLog.log("REALBROWSERDC","RBMAgentController :: deleteProfileFiles() :: Going to delete temp files created under :: "+tmpDir.getCanonicalPath());
       List<String> profileDirs = new ArrayList<String>();
       profileDirs.add("rust_mozprofile*");
       FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
       File[] files = tmpDir.listFiles(profileDirsFilter);
       for(File profileDir : files){
         EUMLog.log("REALBROWSERDC","RBMAgentController :: deleteProfileFiles() :: Going to delete  :: "+profileDir.getCanonicalPath());
         try{
           FileUtils.deleteDirectory(profileDir);
         }catch(Exception ex){
           EUMLog.log("REALBROWSERDC","RBMAgentController :: deleteProfileFiles() :: Failed to delete  :: "+profileDir.getCanonicalPath()+" :: Message :: "+ex.getMessage());
           ex.printStackTrace();
         }
       }
     }catch(Exception ex){
       ex.printStackTrace();
     }
	}

	/**
	 * Runs startRealBrowserAgent from ./RealBrowser, through cmd /c start on Windows and otherwise
	 * through /bin/sh with the display variable. When restarting, it adds the argument
	 * killRealBrowserAgent.
	 */
	private void startAgent(int port, boolean killRealBrowserAgent, int browserType)
	    {
	        try
	        {
	        	File f = new File( "." + File.separator + "RealBrowser" );
	            List<String> scriptArgs = new ArrayList<String>();
	            String path = null;
	            
	            if(System.getProperty("os.name").contains("Windows"))
	            {
	                path = "cmd.exe";
	                scriptArgs.add("/c");
	                scriptArgs.add("start");
	                scriptArgs.add("startRealBrowserAgent.bat");
	            }
	            else
	            {
	                path = "/bin/sh";
	                scriptArgs.add("startRealBrowserAgent.sh");
	                scriptArgs.add(Constants.displayVariable);
	            }
	            if (killRealBrowserAgent)
	            {
	                EUMLog.log("REALBROWSERDC", "Restarting the agent at : "+System.currentTimeMillis());
	                scriptArgs.add("killRealBrowserAgent");
	                }
	            ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, 120);
	            if(System.getProperty("os.name").contains("Windows"))
	            {
	                pb.setAddWindowsPath(true);
	            }
	            pb.setExecutionDirectory(f);
	            pb.setReadIOStream(false);
	            pb.setRetryGetExitValue(true);
	            if(pb.runProcess())
	            {
	                int exitCode = pb.getExitValue();
	                EUMLog.log("REALBROWSERDC", "Exit code is " + exitCode);
	                // This only affects logging; the running flag is set whatever the exit code.
	                if((System.getProperty("os.name").contains("Windows") && exitCode == 0) || (exitCode == 0) || (exitCode == -1))
	                {
	                    EUMLog.log("REALBROWSERDC", "RBM Agent started sucessfully");
	                }
	                is_AGENT_RUNNING = true;
	                // The running flag is set before this 30 second pause, so isAgentRunning
	                // already returns true while the agent settles.
	                Thread.sleep(30*1000);
                    is_AGENT_STARTED = false;
	            }
	            else
	            {
	                EUMLog.log("REALBROWSERDC", "Process to start RBM Agent is not created!");
	                is_AGENT_RUNNING = false;
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	            EUMLog.log("REALBROWSERDC", "Error in start Agent... :: "+e.getMessage());
	        }
	        finally
	        {
	            // Clears the startup flag on every path, including failures, so a later
	            // isAgentRunning call can try again.
	            is_AGENT_STARTED = false;
	        }
	    }
	
}
