/*
 * Connects the agent to a WMS server by HTTP polling. A background thread from initialize
 * registers, and a registration reply (mtype 0) stores the event query parameters and starts a
 * polling thread. Every batch of messages, from registration or from polling, goes through
 * handleWmsEvent. It re-registers on -1, and on -2/-5 it re-registers up to five times; other
 * messages go to a shared bounded pool as MessageProcessor tasks. handleFailedWMSResponse feeds a
 * JSON array of tasks into the same pool, skipping request ids already recorded in ObjectHolder.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code> Wms Adapter class </code>
 * 
 */
public class WMSAdapter {
  /**
   * Shared by handleWmsEvent and handleFailedWMSResponse. It keeps 4 core threads and grows to at
   * most 15, and extra threads end after one idle minute. At most 500 tasks wait; with the queue
   * full and 15 threads busy, execute throws RejectedExecutionException.
   */
  private static ThreadPoolExecutor taskExec = null;
  /**
   * The current polling thread, or null when stopped. StopEvent clears it and StartEvent creates
   * it when absent.
   */
  private ZohoEvent wmsWorker;
  /**
   * Counts -2/-5 authentication failures. StartEvent resets it to 0 after each successful
   * registration, and handleWmsEvent throws when it passes 5, so the sixth failure in a row stops
   * retrying.
   */
  private int wmEventsCollectionRetry = 0;
  /**
   * Eagerly built singleton; the private constructor leaves getInstance as the only way in.
   */
  private static final WMSAdapter WMS_ADAPTER = new WMSAdapter();

  /**
   * Used to strip credential pairs such as "password":"...", from logged content. Key names match
   * in any case. The value is matched lazily up to the next quote followed by a comma or a closing
   * brace.
   */
  private static final Pattern PASSWORD_PATTERN =
      Pattern.compile("\\B" + Matcher.quoteReplacement("\"") + "(?i)(password" + "|"
          + "readCommunity" + "|" + "writeCommunity" + "|" + "authPwd" + "|" + "privPwd"
          + ")(?i)" + Matcher.quoteReplacement("\"") + "\\s*:\\s*" + Matcher.quoteReplacement("\"")
          + ".*?" + Matcher.quoteReplacement("\"") + "\\s*(?:,|(?=\\}))" + "\\B");

  private WMSAdapter() {
  }

  static {
    try {
       // If construction fails the error is only logged and taskExec stays null.
       taskExec = new ThreadPoolExecutor(4, 15, 1, TimeUnit.MINUTES,
          new ArrayBlockingQueue<Runnable>(500));
    } catch (Exception e) {
      EUMLog.log("WMSAdapter: ThreadPoolExecutor: Exception=" + e.getMessage());
      e.printStackTrace();
    }
  }

  public static WMSAdapter getInstance() {
    return WMS_ADAPTER;
  }

  /**
   * Registration runs on a new thread so the caller does not block. Any running worker is flagged
   * to stop first, so the registration reply starts a fresh one. Exceptions end this thread after
   * logging.
   */
  public void initialize() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          StopEvent();
          registerWMS();
        } catch (Exception e) {
          EUMLog.log("WMSAdapter: initialize(): Exception=" + e.getMessage());
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * The text only chooses the thread. "WMS_REINITIALIZE" reconnects on a new thread; any other
   * text, as sent by handleWmsEvent, reconnects on the caller's thread, which then sleeps a minute
   * and re-registers before returning.
   */
  public void processReconnectRequest(String msg) {
    EUMLog.log("SYSOUT","WMS ProcessReconnectRequest: " + msg);
    
    if ("WMS_REINITIALIZE".equals(msg)) {
      new Thread(new Runnable() {
        public void run() {
          handleReconnect();
        }
      }).start();
    } else {
      handleReconnect();
    }
  }

  /*
   * Method to Register WMS API
   */
  private void registerWMS() throws Exception {
    // Makes one GET to the register endpoint, then up to five more 100 ms apart if the reply is
    // null or the call throws.
    WMSCommunicationClient cli = new WMSCommunicationClient();
    try {
      String url = S247PollerCommunicationUtil.getWMSServerURL() + "/register";
      String params = getRegisterParams();
      byte[] response = null;
      try {
        response = cli.get(url, params);
        EUMLog.log("SYSOUT","WMSAdapter registerWMS: response=" + new String(response));
      } catch (Exception e) {
        EUMLog.log("SYSOUT","WMSAdapter registerWMS: Exception=" + e.getMessage());
        e.printStackTrace();
        response = null;
      }
      if(response == null) {
    	  int maxRetry = 5;
    	  for(int i=1;i<=maxRetry;i++) {
			 try {
				Thread.sleep(100L);
			} catch (InterruptedException interruptedException) {
				EUMLog.log("SYSOUT",Thread.currentThread().getName()+ " is interrupted while sleeping. Attempt to retry registerWMS aborted.");
				// An interrupt ends the retries at once with whatever response was last obtained.
				break;
			}
    		 EUMLog.log("SYSOUT","Attempting registerWMS retry " +i+"/"+maxRetry);
        try {
            response = cli.get(url, params);
            if(response!= null) {
            	EUMLog.log("SYSOUT","WMSAdapter registerWMS: response=" + new String(response));
            	break;
            }
          } catch (Exception ex) {
              EUMLog.log("SYSOUT","Experienced exception while re-trying to registerWMS.");
              ex.printStackTrace();
          }
    	  }
      }
      // The reply becomes a list of message tables. Exceptions from handleWmsEvent, including the
      // auth-failure stop, are logged and rethrown to the caller.
      ArrayList resarr = (ArrayList) HttpDataWraper.getObject(new String(response));
      handleWmsEvent(resarr);
    } catch (Exception ex) {
      EUMLog.log("SYSOUT","WMSAdapter registerWMS: Exception=" + ex.getMessage());
      throw ex;
    }
  }

  /*
   * Handle Reconnect Request.
   */
  private void handleReconnect() {
    // Clearing the flag lets the old poll loop end after its current request. The one-minute wait
    // precedes re-registration, and failures here are only logged, so a final auth failure ends
    // the reconnect chain.
    StopEvent();
    EUMLog.log("SYSOUT","Stopped WMSEvents Collection.");
    try {
      Thread.sleep(60000); // 1 min
    } catch (Exception e) {
      e.printStackTrace();
    }
    EUMLog.log("SYSOUT","WMS RE-REGISTER");
    try {
      registerWMS();
    } catch (Exception e) {
      EUMLog.log("SYSOUT","WMS RE-REGISTER: Exception=" + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * <code>ZohoEvent</code>
   */
  static class ZohoEvent extends Thread {
    /**
     * Volatile so a flag cleared by StopEvent on another thread is seen by the loop condition.
     */
    volatile boolean isWMSRegistered = false;
    /**
     * Computed once when the class is initialised; later changes to the server URL are not picked
     * up.
     */
    private static final String URL = S247PollerCommunicationUtil.getWMSServerURL() + "/wmsevent";

    public ZohoEvent() {
      super("ZohoEvent");
    }

    @Override
    public void run() {
      EUMLog.log("SYSOUT","Starting WMSEvents Collection: isWMSRegistered=" + isWMSRegistered);
      while (isWMSRegistered) {
        try {
          WMSCommunicationClient cli = new WMSCommunicationClient();
          // getParams returns the parameters stored by constructParams, plus a fresh timestamp.
          byte[] res = cli.get(URL, WMSAdapter.getParams());
          if (res != null && res.length > 0) {
            ArrayList response = (ArrayList) HttpDataWraper.getObject(new String(res));
            WMSAdapter.getInstance().handleWmsEvent(response);
          }
        } catch (SocketTimeoutException se) {
          EUMLog.log("SYSOUT","Reconnecting WMSEvents Collection: Exception=" + se.getMessage());
          se.printStackTrace();
        } catch (Exception ex) {
          EUMLog.log("SYSOUT","Reconnecting WMSEvents Collection: Exception=" + ex.getMessage());
          ex.printStackTrace();
          try {
            sleep(30000); // 30 sec.
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      EUMLog.log("SYSOUT","WMSEvents Collection Stopped.");
    }
  }

  private void setWMSWorker(ZohoEvent worker) {
    this.wmsWorker = worker;
  }

  /**
   * Only flags the worker and drops the reference; the thread itself finishes its current request
   * before its loop ends. A new ZohoEvent is needed afterwards because a finished Thread cannot be
   * started again.
   */
  private boolean StopEvent() {
    if (wmsWorker != null) {
      wmsWorker.isWMSRegistered = false;
      setWMSWorker(null);
    }
    return true;
  }

  /**
   * Reuses the referenced worker and calls start only when it is not alive, then clears the auth
   * retry count.
   */
  private boolean StartEvent() {
    if (wmsWorker == null) {
      wmsWorker = new ZohoEvent();
    }
    wmsWorker.isWMSRegistered = true;
    EUMLog.log("SYSOUT","Starting WMSEvents Collection: ThreadName=" + wmsWorker.getName()
        + " ThreadState=" + wmsWorker.getState() + " isAlive=" + wmsWorker.isAlive());
    if (wmsWorker.isAlive() == false) {
      wmsWorker.start();
    }
    wmEventsCollectionRetry = 0;
    EUMLog.log("SYSOUT","WMSEvents Collection Started.");
    return true;
  }

  /**
   * <code> handleWmsEvent(ArrayList msgarr)</code>
   * 
   * @param msgarr
   */
  private void handleWmsEvent(ArrayList msgarr) throws Exception {

    // Entries are handled in order. -2/-5 counts a failure, reconnects and moves on to the next
    // entry. -1 reconnects and returns, dropping any later entries. 0 carries uid and sid for the
    // event parameters. Any other type is dispatched as a task. An exception on one entry is
    // logged and rethrown, ending the loop.
    Iterator it = msgarr.iterator();
    Hashtable msg = null;
    while (it.hasNext()) {
      try {
        msg = (Hashtable) it.next();
        // Concatenating with "" lets both Integer and String values parse; a missing mtype becomes
        // "null" and throws NumberFormatException.
        int mtype = Integer.parseInt("" + msg.get("mtype"));
        if (mtype == -2 || mtype == -5) {
          wmEventsCollectionRetry++; // Increment before processing further.
          EUMLog.log("SYSOUT","WMSEvents Collection: mtype=" + mtype
              + " Wms Authentication failure/Unauthorized user.");
          if(wmEventsCollectionRetry > 5) {
        	  EUMLog.log("SYSOUT","All Retries Done. Going to Stop WMS.");
        	  throw new Exception("WMS Reconnect: Wms Authentication failure/Unauthorized user. All Retries Done. Going to Stop WMS.");
          }
          processReconnectRequest("Attempting WMS Reconnect: retry "+ wmEventsCollectionRetry + "/5");
          continue;
        } else if (mtype == -1) {
          EUMLog.log("SYSOUT","WMSEvents Collection: mtype=" + mtype + " Re-Register Request.");
          processReconnectRequest("Re-Register Request");
          return;
        }

        Hashtable details = (Hashtable) msg.get("msg");

        String uid = (String) details.get("uid");
        String sid = (String) details.get("sid");

        if (mtype == 0) {
          EUMLog.log("SYSOUT","WMSEvents Collection: mtype=" + mtype + " Response: " + details);
          EUMLog.log("SYSOUT","WMS Registration: Successful");
          // Parameters must be stored before the worker starts, since its first poll reads them.
          constructParams(uid, sid);
          StartEvent();
        } else {
          // When content is present it is logged with credential pairs removed by
          // PASSWORD_PATTERN; otherwise the whole data table is logged.
          Hashtable dataTab = (Hashtable) details.get("data");
          String content = (String) dataTab.get("content");
          try {
            EUMLog.log("SYSOUT","WMSEvents Collection: mtype=" + mtype + " Response: "
                + ((content != null) ? PASSWORD_PATTERN.matcher(content).replaceAll("") : dataTab));
          } catch (Exception e) {
            e.printStackTrace();
          }
          MessageProcessor msgProc = MessageProcessor.getMessageProcessor(dataTab);
          // The work runs asynchronously, so this loop does not wait for it.
          taskExec.execute(msgProc);
        }
      } catch (Exception exp) {
        EUMLog.log("SYSOUT","WMSAdapter handleWmsEvent: Exception=" + exp.getMessage());
        throw exp;
      }
    }
  }

  /**
   * <code> handleFailedWMSResponse(String data)</code>
   * 
   * @param data json String
   */
  public synchronized static void handleFailedWMSResponse(String data) {
    // Synchronized so concurrent calls cannot both pass the request-id check for the same id. Each
    // array element is handled on its own, and a failure is logged before the loop goes on. An
    // unparsable array is logged and nothing runs.
    try {
      JSONArray json = new JSONArray(data);
      Queue<Integer> reqIdQueue = ObjectHolder.getInstance().getRequestIds();
      for (int j = 0; j < json.length(); j++) {
        try {
        JSONObject taskObj = json.getJSONObject(j);
        String logText =
            (taskObj.has("monid") ? taskObj.get("monid") : "-") + ", "
                + "PROBEID" + "="
                + (taskObj.has("PROBEID") ? taskObj.get("PROBEID")
                    : "-")
                + ", " + "AGENT_REQUEST_ID" + "="
                + (taskObj.has("AGENT_REQUEST_ID")
                    ? taskObj.get("AGENT_REQUEST_ID")
                    : "-")
                + ", " + "mtype" + "="
                + (taskObj.has("mtype") ? taskObj.get("mtype") : "-")
                + ", " + "REQUEST_TYPE" + "="
                + (taskObj.has("REQUEST_TYPE")
                    ? taskObj.get("REQUEST_TYPE")
                    : "-");
        if (taskObj.optString("REQUEST_TYPE").equals("NEWNETWORKCALL")) {
          logText += ", " + "SUB_TYPE" + "="
              + taskObj.optString("REQUEST_SUBTYPE");
        }
        if (taskObj.optString("REQUEST_TYPE").equals("BULKACTION")
            && taskObj.optJSONObject("BULKCONF") != null) {
          String action =
              taskObj.optJSONObject("BULKCONF").optString("ACTION");
          logText += " - " + (action.equals("NEWNETWORKCALL")
              ? taskObj.optString("REQUEST_SUBTYPE") : action);
        }
        EUMLog.log("SYSOUT", "Consolidated WMS Request: monid=" + logText);
        // A missing or non-integer AGENT_REQUEST_ID throws here, so that task is only logged and
        // skipped.
        int reqId = taskObj.getInt("AGENT_REQUEST_ID");
        if (!reqIdQueue.contains(reqId)) {
          if (taskObj != null) {
            MessageProcessor msgProc = MessageProcessor.getMessageProcessor(taskObj);
            EUMLog.log("SYSOUT", "Tasks in queue : " + taskExec.getQueue().size() + " Active thread count : " + taskExec.getActiveCount());
            taskExec.execute(msgProc);
          }
          // Recorded only after execute accepts the task. A rejected task leaves the id unrecorded
          // and the loop goes on with the next task.
          ObjectHolder.getInstance().addRequestIds(reqId);
        } else {
          EUMLog.log("SYSOUT", "Request Id already Present so ignoring task: " + reqId);
        }
        } catch (Exception taskExp) {
          EUMLog.log("SYSOUT", "Consolidated WMS Request: Exception=" + taskExp.getMessage());
          taskExp.printStackTrace();
        }
      }
    } catch(JSONException jexp) {
    	EUMLog.log("SYSOUT", "Consolidated WMS Request: Exception=" + jexp.getMessage());
    	jexp.printStackTrace();
    } catch (Exception e) {
      EUMLog.log("SYSOUT", "Consolidated WMS Request: Exception=" + e.getMessage());
      e.printStackTrace();
    }
  }


  /**
   * <code> getParams()</code>
   * 
   * @return String query params.
   */
  private static String getParams() {
    // Starts from the stored string, which already ends in "&", and appends the current time. With
    // stored "prd=P:U&i=S&key=C_category_3&" the result is that string followed by "a=<millis>&".
    StringBuffer params = new StringBuffer(ServerAgentConstants.getWmsparams());
    params.append("a=").append(System.currentTimeMillis()).append("&");
    return params.toString();
  }

  /**
   * <code> getRegisterParams()</code>
   * 
   * @return String query params.
   */
  private static String getRegisterParams() {
    // With customer id C1 and category 3 the key part reads "key=C1_category_3&"; config is always
    // 16.
    StringBuilder rparams = new StringBuilder("");
    rparams.append("prd=").append(ServerAgentConstants.getProductId()).append("&");
    rparams.append("zuid=").append(ServerAgentConstants.getMonAgentID()).append("&");
    rparams.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_")
        .append(ServerAgentConstants.getCategory()).append("&");
    rparams.append("config=").append("16").append("&");
    return rparams.toString();
  }

  /**
   * <code> constructParams()</code>
   * 
   * Builds the WMS event query params and stores them.
   */
  private static void constructParams(String uid, String sid) {
    // Only sid is URL-encoded, using the platform default charset; uid and the key parts are
    // appended as they are.
    StringBuilder params = new StringBuilder("");
    params.append("prd=").append(ServerAgentConstants.getProductId()).append(":").append(uid)
        .append("&");
    params.append("i=").append(URLEncoder.encode(sid)).append("&");
    params.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_")
        .append(ServerAgentConstants.getCategory()).append("&");
    ServerAgentConstants.setWmsparams(params.toString());
  }


}
