/*
 * Adds network-phase timestamps to the WPAResponse entries created by an HttpObserver, by
 * receiving Gecko web-progress events for one window. Each event's request name is used as the map
 * key, and events for requests with no entry are ignored, so the observer must have recorded the
 * request first. Status events set resolving, connecting and first-byte times, progress events
 * update size and end time, and the stop state of a finished request sets the end time. The
 * constructor fetches the observer from GeckoBrowser by window name; setHttpObserver can replace
 * it.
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
    HttpObserver observer = null;
    String module = "GECKO";
    /**
     * Internal event codes that updateStatusChangeData uses to choose which timestamp to set.
     */
    private static final int CONNECTING_TO_EVENT = 1;
    private static final int CONNECTED_TO_EVENT = 2;
    private static final int WAITING_EVENT = 3;
    private static final int RECEIVING_EVENT = 4;
    private static final int RESOLVING_EVENT = 5;

    NetProgressListener(String winName) {
        this.winName = winName;
        observer = GeckoBrowser.getInstance().getObserver(winName);
    }

    public void onLocationChange(nsIWebProgress webProgress, nsIRequest request, nsIURI location) {

    }

    public void setHttpObserver(HttpObserver obs) {
        observer = obs;
    }

    public void onProgressChange(nsIWebProgress progress, nsIRequest request, int current, int max, int total, int maxTotal) {
        updateProgressData(request, current, max, System.currentTimeMillis());

    }

    /**
     * Sets size to the current progress count and endTime to now, then stores the entry again
     * under its own URL.
     */
    private void updateProgressData(nsIRequest request, int current, int max, long time) {
        String reqUrl = getRequestUrl(request);
        if (reqUrl != null) {
            WPAResponse res = getResponseObject(reqUrl);
            if (res != null) {
                reqUrl = res.getURL();                
                res.size = current;
                res.endTime=time;
                observer.urlVsResponse.put(reqUrl, res);
            }
        }
    }

    public void onSecurityChange(nsIWebProgress webProgress, nsIRequest request, long state) {

    }

    public void onStateChange(nsIWebProgress aWebProgress, nsIRequest aRequest, long aStateFlags, long aStatus) {

        // 0x10000 marks a single request, 0x10 marks the stop state
        boolean isRequest = (aStateFlags & 0x10000L) != 0;

        boolean stop = (aStateFlags & 0x10L) != 0;
        boolean isPending = aRequest.isPending();

        // Acts only on single requests that have reached stop and are no longer pending.
        if (isRequest && stop && (!isPending)) {
            String reqUrl = getRequestUrl(aRequest);
            if (reqUrl != null) {
                long time = System.currentTimeMillis();
                WPAResponse res = getResponseObject(reqUrl);
                if (res == null) {
                    return;
                }
              // If first-byte time was never moved from the start time, the stop time is used for
              // it too. Example: start 1000, firstbyte 1000, stop at 1450 gives firstbyteTime and
              // endTime both 1450.
              if(res.firstbyteTime-res.startTime==0)
                   res.firstbyteTime = time;
                res.endTime = time;
            }
        }

    }

    /**
     * Returns the request's name; the URL is returned unchanged on either branch, and on an
     * exception the trace is printed and null returned.
     */
    public String getRequestUrl(nsIRequest request) {
        String url = null;
        try {
          url = request.getName();

            if (url == null || url.contains("about:|javascript:")) {
                return url;
            }

            return url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Returns null when the URL has no entry or the lookup throws.
     */
    public WPAResponse getResponseObject(String url) {
        WPAResponse resp = null;
        try {
            if (observer.urlVsResponse.containsKey(url)) {
                resp = (WPAResponse) observer.urlVsResponse.get(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public void onStatusChange(nsIWebProgress progress, nsIRequest request, long status, String message) {
        String reqUrl = getRequestUrl(request);

        WPAResponse res = getResponseObject(reqUrl);

        // The receiving event is only sent before receiving has started, so first-byte time comes
        // from the first such status.
        if ((status == 2152398855l) || (status == 2152398852l)) {
            updateStatusChangeData(CONNECTING_TO_EVENT, request, System.currentTimeMillis());
        } else if (status == 2152398854l) {
            if (res != null && !res.receivingStarted) {
                updateStatusChangeData(RECEIVING_EVENT, request, System.currentTimeMillis());

            }
        } else if (status == 2152398851l) {
            //dns
            updateStatusChangeData(RESOLVING_EVENT, request, System.currentTimeMillis());
        }
    }

    private void updateStatusChangeData(int statusEvent, nsIRequest request, long time) {
        String reqUrl = getRequestUrl(request);
        if (reqUrl != null) {
            WPAResponse res = getResponseObject(reqUrl);
            if (res != null) {
                reqUrl = res.getURL();
                if (statusEvent == RECEIVING_EVENT) {
                    // receivingStarted latches, so later receiving events leave firstbyteTime and
                    // endTime alone here.
                    if (!res.receivingStarted) {
                        res.firstbyteTime = time;
                        res.receivingStarted = true;
                        res.endTime=time;
                       
                    }
                } else if (statusEvent == CONNECTING_TO_EVENT) {
                    // Each connecting status overwrites connectingTime, so the last one before
                    // data wins.
                    res.connectingTime = time;

                }else if (statusEvent == CONNECTED_TO_EVENT) {
                    res.connectingTime = time;

                }
                    else if (statusEvent == RESOLVING_EVENT) {
                    res.resolvingTime = time;

                } else if (statusEvent == WAITING_EVENT) {
                    if (!res.receivingStarted) {
                        res.waitingForTime = time;
                       
                    }
                }
                // Stores the entry again under its own URL after the update.
                observer.urlVsResponse.put(reqUrl, res);
            }
        }
    }

    /**
     * Returns itself for the two IIDs checked here and leaves any other request to
     * Mozilla.queryInterface.
     */
    public nsISupports queryInterface(String aIID) {
        if (aIID.equals("{570f39d1-efd0-11d3-b093-00a024ffc08c}") || aIID.equals("{00000000-0000-0000-c000-000000000046}"))
            return this;
        return Mozilla.queryInterface(this, aIID);
    }
}
