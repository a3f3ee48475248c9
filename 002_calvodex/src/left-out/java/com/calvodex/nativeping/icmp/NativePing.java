/*
 * Sends a batch of ICMP echo requests to one host over a raw socket and turns the replies into a
 * map of sent, received, loss and average round-trip figures. executePing schedules an
 * EchoPacketSender that sends one request per second with consecutive sequence numbers. It waits
 * on a latch until the first request is out, then polls wFPingResQ until every reply arrives or
 * the provider timeout passes. Replies come back through notifyPingResponse, which records them
 * only while their sequence number is pending in wFPingReqQ. Each request carries its send time in
 * nanoseconds, which calculateRespTimeAndPktLoss reads back from the reply to compute round trips.
 */
package com.calvodex.nativeping.icmp;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;

public class NativePing implements PingResponseListener{	
	/**
	 * The provider is opened on an ICMP raw socket, and this object registers as its listener so
	 * that replies reach notifyPingResponse. An IOException is logged and rethrown, so no instance
	 * is produced.
	 */
	public NativePing() throws IOException{
		try { 
			 // ICMP echo request and echo reply types
			 requestType = 8;
			 responseType = 0;
			 this.provider = new PingProvider();
			 provider.open(RawSocket.PF_INET,RawSocket.getProtocolByName("icmp"));
			 provider.addPingResponseListener(this);
		}catch (IOException ioe){
			EUMLog.log("DEBUG","Exception while creating NativePing object");
			EUMLog.log("DEBUG",Util.getStackTrace(ioe));
			throw ioe;
		}
	}

	PingProvider provider = null;
	/**
	 * Reply store keyed by sequence number. Each value holds the nanoTime at receipt and the reply
	 * packet, in that order.
	 */
	Map<Integer,List> wFPingResQ = new ConcurrentHashMap<Integer,List>();
	/**
	 * Sequence numbers of requests still awaiting a reply. Sender and receiver threads add and
	 * remove entries concurrently.
	 */
	Set<Integer> wFPingReqQ = Collections.synchronizedSet(new HashSet<Integer>());
	int requestType;
	int responseType;
	/**
	 * Requests per attempt, which is also how many sequence numbers are checked when waiting and
	 * when computing statistics.
	 */
	int count = 4;
	/**
	 * Attempts allowed by executePing; with the default of 1, only one batch is sent.
	 */
	int retries = 1;	
	
	/**
	 * Reads one reply on its own thread in async mode. It removes its sequence number from the
	 * pending set even when the read fails.
	 */
	public class EchoReplyReceiver extends Thread{
		int sequenceNumber = 0;
		public void run() {
			try {
				NativePing.this.receiveEchoReply(sequenceNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				wFPingReqQ.remove(sequenceNumber);
			}
		}	
	}
	
	private Map executePing(String hostToPing,boolean sync){
		EUMLog.log("DEBUG","Executing ping for host : "+hostToPing+" in "+ ( sync ? "synchronously" : "asynchrously"));
		Map toRet = new HashMap();
		int iteration = 0;
		try {
			InetAddress srcAddr = InetAddress.getByName(hostToPing);
			// The latch is created once, so on a later retry it is already at zero and await
			// returns at once.
			CountDownLatch latch = new CountDownLatch(1);
			while (true){
				if(iteration >= retries)
					break;	
				int sequenceNumber = sendRequestAndGetSequenceNumber(hostToPing, sync, latch);
				latch.await();
				// A true result means at least one reply arrived, and statistics are returned
				// without further retries. If every attempt gets no reply, the returned map is
				// empty with no result key, while an exception yields result false.
				if(waitAndReceivePingResponse(count,sequenceNumber)){
					return calculateRespTimeAndPktLoss(count, sequenceNumber);
				}	
				iteration++;
			} 		
		}catch (Exception exc) {
			if(!(exc instanceof UnknownHostException)){
				EUMLog.log("DEBUG","Exception while executing ping for host: "+hostToPing+" in "+ ( sync ? "synchronously" : "asynchrously"));
				EUMLog.log("DUBUG",Util.getStackTrace(exc));
			}
			toRet.put("result", "false");
		}	
		finally{
			try {
				// The provider is closed when the call ends, whatever the outcome.
				provider.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return toRet;	
	}

	
	private int sendRequestAndGetSequenceNumber(String hostToPing,boolean sync,CountDownLatch latch) throws InterruptedException, UnknownHostException{
		int sequenceVal = 0;
		// Each attempt gets its own two-thread executor, which the sender shuts down itself after
		// count requests.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
		EchoPacketSender pckSender = new EchoPacketSender(latch,executor,sync);
		pckSender.sequenceNumber = PingUtil.getInstance().getSequenceNumber();
		pckSender.identifier = PingUtil.getInstance().getIdentifier();
	    // 84 bytes cover a 20-byte IP header, an 8-byte ICMP header and the 56 data bytes set in
	    // createEchoPacket.
	    pckSender.requestData = new byte[84];
	    pckSender.requestPacket = createEchoPacket(pckSender.requestData);
		pckSender.srcAddr = InetAddress.getByName(hostToPing);
		// Sending starts immediately and repeats every second, so a batch of 4 takes about three
		// seconds to send. The method returns the first sequence number without waiting.
		executor.scheduleAtFixedRate(pckSender, 0, 1, TimeUnit.SECONDS);
		sequenceVal = pckSender.sequenceNumber; 
		return sequenceVal;
	}
	
	public Map syncPing(String hostToPing) {
		return executePing(hostToPing, true);
	}
	
	public Map ping (String hostToPing){
		return executePing(hostToPing, false);
	}
    
	private Map calculateRespTimeAndPktLoss(int packetCnt,int sequenceNumber) throws IOException{	    
	    int timeOutReq =  0;   	    
		double [] rtt  = new double [packetCnt];
		for (int i = 0; i < packetCnt; i++) {
			List resDetails = wFPingResQ.get(i + sequenceNumber);
			if(resDetails != null){
				long receivedTime=(Long)resDetails.get(0);
				ICMPEchoPacket responsePckt = (ICMPEchoPacket)resDetails.get(1);
				byte[] receivedData = new byte[84];
				responsePckt.getData(receivedData);	
				long startTime = 0;
				// When the first byte is -127 the timestamp is read at a fixed offset of 8;
				// otherwise it is read just past the IP and ICMP headers.
				if(receivedData[0] == -127){
					 startTime = getStartTimeFromICMPv6(responsePckt,receivedData);
				}else{
					 startTime = getStartTime(responsePckt,receivedData);
				}
				// Both times come from System.nanoTime, so dividing by 1,000,000 gives
				// milliseconds; a difference of 12,500,000 ns is 12.5 ms.
				rtt[i] = ((receivedTime - startTime)/(double)1000000);
			}
			else{
			 rtt[i] = 0;
			 timeOutReq++;
			}			 
		}
		int packetSend = packetCnt;
		int packetReceived = packetSend - timeOutReq;
		// With 4 sent and 1 timeout, 3 are received and the loss is (1 - 0.75) * 100 = 25.0.
		float packetLoss=(1 - ((float)packetReceived/packetSend))*100;
		double totalRtt = 0;
		for(int i=0; i<rtt.length;i++){
			totalRtt = totalRtt + rtt[i];
		}
		// Missing replies add 0 to the total, so the average is taken over received replies only.
		String avgRtt =(totalRtt/packetReceived)+"";
		int index = avgRtt.substring(avgRtt.indexOf(".")+1, avgRtt.length()).length();
		String avgRttStr = "";
		// Keeps at most two decimals by cutting the text, not by rounding: "12.3456" becomes
		// "12.34", while "12.5" stays as it is.
		if(index > 2){
			avgRttStr =avgRtt.substring(0,avgRtt.indexOf(".")+3);
		}else{
			avgRttStr = avgRtt;
		}		
		Map responseProps = new HashMap();
		// result is false only when every request timed out.
		if(packetCnt == timeOutReq){
			responseProps.put("result", "false");
		}else{
			responseProps.put("result", "true");
		}
		responseProps.put("pack_send",packetSend+"");
		responseProps.put("pack_received",packetReceived+"");
		responseProps.put("rtt_average",avgRttStr);
		responseProps.put("pack_loss",packetLoss+"");
		return responseProps;		
	}
	
	protected long getStartTime(ICMPEchoPacket responsePckt,byte[] receivedData){
		int offset = responsePckt.getIPHeaderByteLength();
		int dataOffset = offset+responsePckt.getICMPHeaderByteLength();
		// Reads the 8-byte send time that sendEchoRequest wrote at the same offset past the IP and
		// ICMP headers.
		long startTime = OctetConverter.octetsToLong(receivedData,dataOffset);
		return startTime;
	}
	
	protected long getStartTimeFromICMPv6(ICMPEchoPacket responsePckt,byte[] receivedData){
		int dataOffset = 8;
		long startTime = OctetConverter.octetsToLong(receivedData,dataOffset);
		return startTime;
	}
	
	private boolean waitAndReceivePingResponse(int packetCnt, int sequenceNumber) {
		int respRev = 0;
        int i = 0;
        // provider.timeout is compared against currentTimeMillis, so it counts in milliseconds.
        // The loop spins without sleeping.
        long timeExpire = System.currentTimeMillis() + provider.timeout;
        while (System.currentTimeMillis() < timeExpire) {
        	// Counts every reply of the attempt that has arrived so far, in any order, until all
        	// arrive or the provider timeout passes.
        	respRev = 0;
        	for (i = 0; i < packetCnt; i++) {
        		if(wFPingResQ.containsKey(sequenceNumber + i)){
        			respRev++;
        		}
        	}
        	if(respRev == packetCnt){
        		break;
        	}
        }
        // Partial success counts as success: one reply out of 4 returns true.
        return (respRev > 0 ? true :false);
	}
	
	public ICMPEchoPacket createEchoPacket(byte[] requestData) {
		// An IP header length of 5 is in 32-bit words, i.e. 20 bytes, which matches the offsets
		// used for writing and reading the timestamp.
		ICMPEchoPacket sendPacket = new ICMPEchoPacket(1);	    
		sendPacket.setData(requestData);
		sendPacket.setIPHeaderLength(5);
		sendPacket.setICMPDataByteLength(56);	
		return sendPacket;
	}

	public void sendEchoRequest(int sequenceNumber, int identifier,InetAddress hostAddr,ICMPEchoPacket requestPacket,byte[] requestData,CountDownLatch latch) throws IOException {
		requestPacket.setType(requestType);
		requestPacket.setCode(0);
		setSequenceAndIdentifier(requestPacket,requestData,identifier,sequenceNumber);
		int offset = requestPacket.getIPHeaderByteLength();
		int dataOffset = getDataOffSetLength(requestPacket);
		int length = requestPacket.getICMPPacketByteLength();
		// The timestamp is written before the checksum is computed so that the checksum covers it.
		// Swapping these steps would send a checksum that does not match the data.
		OctetConverter.longToOctets(System.nanoTime(), requestData, dataOffset);	
		computeSendChecksum(hostAddr,requestPacket,requestData);
		// The sender passes null here and counts the latch down itself.
		if(latch!=null){
			latch.countDown();
		}		
		// Sending starts just past the IP header, so only the ICMP packet, header plus data, goes
		// out.
		provider.send(hostAddr,requestData, offset, length);
	}

	protected int getDataOffSetLength(ICMPEchoPacket requestPacket) {
		return requestPacket.getIPHeaderByteLength()+requestPacket.getICMPHeaderByteLength();
	}

	/**
	 * The base version ignores the address and buffer. Because it is protected, subclasses can
	 * compute the checksum another way.
	 */
	protected void computeSendChecksum(InetAddress hostAddr, ICMPEchoPacket requestPacket, byte[] requestData) throws IOException {
		requestPacket.computeICMPChecksum();
	}
	
	public void startReceiverThread(int sequenceNumber) {
		EchoReplyReceiver receiver = new EchoReplyReceiver();
		receiver.sequenceNumber = sequenceNumber;
		receiver.start();
	}


	protected void setSequenceAndIdentifier(ICMPEchoPacket requestPacket, byte[] requestData,int identifier,int sequenceNumber){
		requestPacket.setIdentifier(identifier);
		requestPacket.setSequenceNumber(sequenceNumber);
	}

	public ICMPEchoPacket receiveEchoReply(int sequenceNumber) throws IOException {
		EUMLog.log("DEBUG","Reading ICMP Response packet whose sequence number for the request is :"+sequenceNumber);
		return this.provider.read();
	}
	
	public void notifyPingResponse(ICMPEchoPacket responsePckt, long receivedTime, int identifier, int sequenceNumber) {
		EUMLog.log("DEBUG","Got Ping Response in notifyPingResponse with sequenceNumber :"+sequenceNumber+" and identifier :"+identifier);
		// Duplicate replies, and replies whose sequence number is no longer pending, are dropped.
		// The receipt time stored is taken here with System.nanoTime, the same clock as the
		// embedded send time.
		if(!wFPingResQ.containsKey(sequenceNumber)){
			if(wFPingReqQ.contains(sequenceNumber)){
				List responseDetails = new ArrayList();
				responseDetails.add(Long.valueOf(System.nanoTime()));
				responseDetails.add(responsePckt);
				wFPingResQ.put(sequenceNumber,responseDetails);
			}
		}
		
	}
	
	/**
	 * Produces a hex dump of up to length bytes, two lowercase digits each followed by a space,
	 * with a literal backslash-n pair inserted after every 20 bytes. Bytes 10 and -1 give "0a ff
	 * ".
	 */
	public static String printOctets(byte[] data, int length) {
        StringBuffer s = new StringBuffer();
        int j = 0;
        int line = 20;

        if (data.length < length) {
            length = data.length;
        }
        for (int i = 0; i < length; i++) {
            if (j++ > line - 1) {
                j = 1;
                s.append("\\n");
            }

            String bs = Integer.toString(byteToInt(data[i]), 16);
            if (bs.length() < 2) {
                bs = "0" + bs;
            }

            s.append(bs + " ");
        }

        return s.toString();
	}

	static int byteToInt(byte b) {
        // Masks to 0..255, so -1 becomes 255.
        return b & 0xFF;
	}
	
	public int getRetries(){
		return retries;
    }
	public int getNumberOfPackets(){
		return count;
	}
	public void setNumberOfPackets(int cnt){
		count = cnt;
	}
	public void setRetries(int retry){
		retries=retry;	
	}
	
	/**
	 * Runs once per second on the executor. Each run sends the next request until count have been
	 * sent, and the run after that shuts the executor down.
	 */
	class EchoPacketSender implements Runnable{
		int counter = 0;
		boolean  syncSendAndReceive = false;
		ICMPEchoPacket requestPacket = null;
		int sequenceNumber = 0;
		int identifier = 0;
		byte[] requestData = null; 
		InetAddress srcAddr = null;
		CountDownLatch latch = null;
		ScheduledThreadPoolExecutor executor = null;
		EchoPacketSender(CountDownLatch cnLatch,ScheduledThreadPoolExecutor exec,boolean isEnabled){
			this.latch = cnLatch;
			this.executor = exec;
			this.syncSendAndReceive = isEnabled;
		}
		public void run() {
			try{
				if(counter < count){
					EUMLog.log("DEBUG","Sending Native Ping request for host : "+srcAddr.getHostAddress()+" with Sequence Number :"+(sequenceNumber+counter));
					sendEchoRequest(sequenceNumber+counter,identifier,srcAddr,requestPacket,requestData,null);
					wFPingReqQ.add(sequenceNumber+counter);
					// Releasing the latch after the first send lets executePing start waiting for
					// replies. The catch block does the same, so a failed first send cannot leave
					// it blocked.
					if(counter == 0)
						latch.countDown();
					// In sync mode the read happens on this executor thread, which delays later
					// sends; async mode hands the read to a new receiver thread.
					if(!syncSendAndReceive){
						startReceiverThread(sequenceNumber + counter);
					}	
					else{
						receiveEchoReply(sequenceNumber + counter);
						wFPingReqQ.remove(sequenceNumber+counter);
					}
					counter++;
				}else{
					executor.shutdown();
				}
			}catch (Exception exc) {
				EUMLog.log("DEBUG","Exception while sending ping request for the host : "+srcAddr.getHostAddress());
				EUMLog.log("DEBUG",Util.getStackTrace(exc));
				if(counter == 0)
					latch.countDown();
				// A failed request still advances the counter, so it is later counted as a timeout
				// rather than retried.
				counter++;
			}
		}	
	}
}
