/*
 * Records network timing for pages loaded in a named browser window by listening to Gecko
 * web-progress callbacks. Each callback turns its nsIRequest into a URL through getRequestUrl and
 * looks that URL up in the window's HttpObserver map through getResponseObject. It then writes
 * timestamps onto the matching WPAResponse, and requests with no entry in the map are ignored.
 * Status events set the resolving, connecting and first-byte times, progress events set the size
 * and end time, and a request-level stop state closes the timing.
 */
package com.calvodex.eum.wpa.gecko;

import org.mozilla.interfaces.nsIRequest;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIWebProgress;
import org.mozilla.interfaces.nsIWebProgressListener;
import org.mozilla.xpcom.Mozilla;

public class NetProgressListener implements nsIWebProgressListener {

    String winName = null;
    /**
     * Taken from GeckoBrowser at construction and replaceable through setHttpObserver; every
     * lookup and write in this class goes through its urlVsResponse map.
     */
    HttpObserver observer = null;
    String module = "GECKO";
    /**
     * Event codes passed to updateStatusChangeData to choose which timestamp it sets.
     */
    private static final int CONNECTING_TO_EVENT = 1;
    private static final int CONNECTED_TO_EVENT = 2;
    private static final int WAITING_EVENT = 3;
    private static final int RECEIVING_EVENT = 4;
    private static final int RESOLVING_EVENT = 5;
    
    /**
     * Binds the listener to one window's observer, fetched from the GeckoBrowser singleton by
     * window name.
     */
    NetProgressListener(String winName){
    	this.winName = winName;
        observer = GeckoBrowser.getInstance().getObserver(winName);
    } 

    
    public void onLocationChange(nsIWebProgress arg0, nsIRequest arg1, nsIURI arg2){
    }

    public void setHttpObserver(HttpObserver obs){
        observer = obs;
    }
    
    public void onProgressChange(nsIWebProgress arg0, nsIRequest request,
    		int current, int max, int arg4, int arg5){
    		// Only the current progress count is used; max and the other counters are ignored.
    		updateProgressData(request, current, max,System.currentTimeMillis());
    }
    
    /**
     * Stores the bytes seen so far as the response size and moves endTime to the given time, so
     * endTime follows the latest progress tick for that request.
     */
    private void updateProgressData(nsIRequest request, int current, int max,long time){
    	
        String reqUrl = getRequestUrl(request);
        if(reqUrl == null)
            return;
        
        WPAResponse res = getResponseObject(reqUrl);
        if(res == null)
            return;
        
        // The put below keys on the URL held by the response; if that differs from the request
        // name, the map gains a second key for the same object.
        reqUrl=res.getURL();
        res.size = current;
        res.endTime=time;
        
        observer.urlVsResponse.put(reqUrl,res);
         	
        
    }
      
    public void onSecurityChange(nsIWebProgress arg0, nsIRequest request, long arg2){
    }
     
    /**
     * The final timing runs only when a single request, not the whole document, reports stop and
     * is no longer pending; e.g. flags 0x10010 pass both masks, while 0x10 alone does not.
     */
    public void onStateChange(nsIWebProgress aWebProgress, nsIRequest aRequest, long aStateFlags, long aStatus){
        // 0x10000 = request-level state, 0x10 = stop
        boolean isRequest = (aStateFlags & 0x10000L) != 0;
        boolean stop      = (aStateFlags & 0x10L) != 0;
        boolean isPending = aRequest.isPending();
    	
    	if (isRequest && stop && !isPending) {
            
            String reqUrl = getRequestUrl(aRequest);
            if(reqUrl == null)
                return;
            
            long time = System.currentTimeMillis();
            
            WPAResponse res = getResponseObject(reqUrl);
            if(res == null)
                return;
            // If nothing has moved firstbyteTime off startTime, the stop time is also used as the
            // first byte; e.g. start 1000, first byte 1000 and a stop at 1350 set both
            // firstbyteTime and endTime to 1350. No put follows because the mapped object is
            // changed in place.
            if(res.firstbyteTime-res.startTime==0){
                res.firstbyteTime=time;
            }
            res.endTime=time;
        }
        
    }

    /**
     * Returns the request's name as its URL; if getName throws, the exception is printed rather
     * than rethrown and the caller gets null.
     */
    public String getRequestUrl(nsIRequest request){
        
        String url=null;
        
        try{
            url = request.getName();
            if(url == null || url.contains("about:|javascript:"))
                return url;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * Returns null both when the URL has no entry and when the lookup throws, so a caller's single
     * null check covers both cases.
     */
    public WPAResponse getResponseObject(String url){
        
        WPAResponse resp = null;
        try{
            if(observer.urlVsResponse.containsKey(url)){
                resp = (WPAResponse)observer.urlVsResponse.get(url);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return resp;
    }

    /**
     * Maps socket transport status codes to timing events and ignores any other status; res is
     * looked up here only so the receiving event is skipped once receiving has started.
     */
    public void onStatusChange(nsIWebProgress arg0, nsIRequest request, long status, String arg3){
        String reqUrl = getRequestUrl(request);
        WPAResponse res = getResponseObject(reqUrl);
        
        // socket transport status codes: connecting to / connected to
    	if(status == 0x804B0007L || status == 0x804B0004L){
    		updateStatusChangeData(CONNECTING_TO_EVENT,request,System.currentTimeMillis());
    	}
        
        // receiving from
        else if(status == 0x804B0006L){
            if(res != null && !res.receivingStarted)
            	updateStatusChangeData(RECEIVING_EVENT,request,System.currentTimeMillis());
        }
        
        // resolving host
        else if(status == 0x804B0003L){
        	updateStatusChangeData(RESOLVING_EVENT,request,System.currentTimeMillis());
        }
    }
    
    /**
     * Each event writes one timestamp, and the receiving event is latched by receivingStarted, so
     * only the first one sets firstbyteTime and endTime, and later progress updates move endTime
     * on.
     */
    private void updateStatusChangeData(int statusEvent, nsIRequest request,long time){
    	
        String reqUrl = getRequestUrl(request);
        if(reqUrl == null)
            return;
        
        WPAResponse res = getResponseObject(reqUrl);
        if(res == null)
            return;
        
        reqUrl=res.getURL();
        
        if(statusEvent == RECEIVING_EVENT){
        	if(!res.receivingStarted){
        		res.firstbyteTime=time;
        		res.receivingStarted=true;
        		res.endTime=time;
        	}
    	}
        else if(statusEvent==CONNECTING_TO_EVENT){
    		res.connectingTime = time;
    	}
        else if(statusEvent==CONNECTED_TO_EVENT){
    		res.connectingTime=time;
    	}
        else if(statusEvent==RESOLVING_EVENT){
    		res.resolvingTime=time;
    	}
        else if(statusEvent==WAITING_EVENT){
    		// Skipped once receiving has started, so a waiting time cannot be recorded after the
    		// first byte.
    		if(!res.receivingStarted)res.waitingForTime=time;
    	}
       
       observer.urlVsResponse.put(reqUrl,res);
         	

    	
    }

    /**
     * Returns this object for the two listed interface IDs and hands every other ID to
     * Mozilla.queryInterface.
     */
    public nsISupports queryInterface(String aIID){
        if (aIID.equals("{570f39d1-efd0-11d3-b093-00a024ffc08c}") ||
                    aIID.equals("{00000000-0000-0000-c000-000000000046}"))
                return this;
        return Mozilla.queryInterface(this, aIID);
    }
}
