/*
 * Receives WMS messages pushed through Handler callbacks, sorts each message table by mtype, and
 * runs data messages as MessageProcessor tasks on a pool created in initialize. Failure codes and
 * disconnects re-run WMSRegistration on a background thread, and an AtomicBoolean lets only one
 * such thread run at a time. initialize must run before data messages arrive, since taskExec is
 * null until then.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSocketWMSClient {

	/**
	 * Holds 4 core threads and grows to at most 10, ending idle extras after 20 seconds. It queues
	 * only 10 tasks, so with 10 busy threads the next execute throws RejectedExecutionException.
	 */
	private static ThreadPoolExecutor taskExec = null;

	public static void initialize() {

		try {
			ArrayBlockingQueue msgQ = new ArrayBlockingQueue(10);
			taskExec = new ThreadPoolExecutor(4, 10, 20, TimeUnit.SECONDS, msgQ);

			WMSRegistration();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the pex.prd system property is set; the other values read here are discarded. On any
	 * exception it waits a minute and tries again, until it succeeds or is interrupted.
	 */
	private static void WMSRegistration() {
		while (true) {
		try {

			System.setProperty("pex.prd", ServerAgentConstants.getProductId());
			ServerAgentConstants.getMonAgentID();
			ServerAgentConstants.getCustomerID().concat("_category_")
					.concat(String.valueOf(ServerAgentConstants.getCategory()));
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				EUMLog.log("Exception in WMS Registration Wait for One Minute and Retry Again");
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		}
	}

	/**
	 * Accepts either a list of message tables or a single table. In a list, a failing entry is
	 * logged and the rest continue; for a single table, exceptions reach the caller.
	 */
	public static void eventHandler(Object msg) {

		// handle message
		if (msg != null) {

			if (msg instanceof ArrayList) {
				Hashtable finalemsg;
				ArrayList list = (ArrayList) msg;
				Iterator it = list.iterator();
				while (it.hasNext()) {
					try {
						finalemsg = (Hashtable) it.next();
						eventsProcessor(finalemsg);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				Hashtable finalemsg = (Hashtable) msg;
				eventsProcessor(finalemsg);
			}
		}
	}

	public static void eventsProcessor(Hashtable finalemsg) {
		// mtype 0 is only logged here. -1 is handled the same as the authentication failures -2
		// and -5.
		int mtype = Integer.parseInt("" + finalemsg.get("mtype"));
		if (mtype == 0) {
			EUMLog.log("[WMS Registration] [Succcess]");
		} else if (mtype == -2 || mtype == -5 || mtype == -1) {

			EUMLog.log("[WMS Failure]" + mtype);
			establishReconnection();
		} else {
			EUMLog.log("[DMS Data Received from Socket]" + finalemsg);
			Hashtable msgTab = (Hashtable) finalemsg.get("msg");
			Hashtable dataTab = (Hashtable) msgTab.get("data");
			MessageProcessor msgProc = MessageProcessor.getMessageProcessor(dataTab);
			taskExec.execute(msgProc);
		}
	}

	private static final AtomicBoolean retrying = new AtomicBoolean(false);

	private static void establishReconnection() {

		// Only the caller that flips false to true starts a thread; concurrent failures return at
		// once. The finally block clears the flag even if registration throws, so a later failure
		// can retry.
		if (!retrying.compareAndSet(false, true)) {
			return;
		}
		EUMLog.log("WMS Failure So retrying for a new socket connection");
		Thread retryThread = new Thread() {
			public void run() {
				try {
					WMSRegistration();
				} finally {
					retrying.set(false);
				}
			}
		};
		retryThread.start();

	}

	/**
	 * Callback adapter: messages go to eventHandler, and a disconnect starts the same single
	 * reconnection path as the failure codes.
	 */
	static class Handler {
		public void onConnect() {
			EUMLog.log("[WMS Web Socket Connection established]");
		}

		public void onMessage(Hashtable msg) {
			WebSocketWMSClient.eventHandler(msg);
		}

		public void onDisconnect() {
			EUMLog.log("[Web Socket Connection Disconnected");
			WebSocketWMSClient.establishReconnection();
		}
	}

}
