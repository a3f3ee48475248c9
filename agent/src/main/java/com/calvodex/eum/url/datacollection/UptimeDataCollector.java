package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.site24x7.location_server.monitors.Website;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Batch uptime check: the location server sends a RequestArray of URLs, each is checked by a
 * URLDataCollector (monitor type UPTIMEURL) on a small thread pool, and the answers go back in one
 * ResponseArray of the same batch, in the order of the requests.
 */
public class UptimeDataCollector {

	private static Logger logger = Logger.getLogger("URL");
	private static final int MAX_THREADS = 20;

	public Website.ResponseArray startDatacollection(Website.RequestArray reqArray) {
		Website.ResponseArray.Builder resArray = Website.ResponseArray.newBuilder()
				.setBatchId(reqArray.getBatchId())
				.setCollectionTime(reqArray.getCollectionTime())
				.setRustUrl(reqArray.getRustUrl());
		int count = reqArray.getReqArrayCount();
		if (count == 0) {
			return resArray.build();
		}
		final long collectionTime = reqArray.getCollectionTime();
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(count, MAX_THREADS));
		try {
			List<Future<Website.Response>> results = new ArrayList<Future<Website.Response>>(count);
			for (final Website.Request request : reqArray.getReqArrayList()) {
				results.add(executor.submit(() -> check(request, collectionTime)));
			}
			for (int i = 0; i < count; i++) {
				try {
					resArray.addResArray(results.get(i).get());
				} catch (Exception e) {
					logger.log(Level.INFO, reqArray.getBatchId() + "_" + collectionTime + " : Uptime check of " + reqArray.getReqArray(i).getMid() + " failed : " + Util.getStackTrace(e));
					resArray.addResArray(Website.Response.newBuilder().setMid(reqArray.getReqArray(i).getMid()).setAvailability(0)
							.setErrorCode(Constants.DC_EXCEPTION_ERR).setResponseTime(-1).setDnsTime(-1).setConnectionTime(-1)
							.setSslHandshakeTime(-1).setFirstByteTime(-1).setDownloadTime(-1));
				}
			}
		} finally {
			executor.shutdownNow();
		}
		return resArray.build();
	}

	/**
	 * Each check has an HTTP client of its own, so its connection is timed afresh.
	 */
	private Website.Response check(Website.Request request, long collectionTime) {
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", request.getMid());
		config.put("mt", Constants.UPTIME_URL);
		config.put("a", request.getUrl());
		config.put("m", request.getMethod().isEmpty() ? Constants.HTTP_GET : request.getMethod());
		if (request.getTimeout() > 0) {
			config.put("t", String.valueOf(request.getTimeout()));
		}
		config.put("ct", String.valueOf(collectionTime));
		URLDataCollector dc = new URLDataCollector();
		HashMap result = dc.startDatacollection(config);
		Website.Response.Builder builder = Website.Response.newBuilder()
				.setMid(request.getMid())
				.setAvailability(Util.parseInt("" + result.get("availability"), 0))
				.setErrorCode(Util.parseInt("" + result.get("errorCode"), 0))
				.setResolvedIp(Util.trim((String) result.get("resolvedip")));
		Response rsp = dc.getResponse();
		if (rsp != null) {
			builder.setResponseCode(rsp.getStatusCode())
					.setResponseTime(rsp.getResponseTime())
					.setDnsTime(rsp.getDNSTime())
					.setConnectionTime(rsp.getConnectionTime())
					.setSslHandshakeTime(rsp.getSSLHandshakeTime())
					.setFirstByteTime(rsp.getFirstByteTime())
					.setDownloadTime(rsp.getDownloadTime());
		} else {
			builder.setResponseTime(-1).setDnsTime(-1).setConnectionTime(-1).setSslHandshakeTime(-1).setFirstByteTime(-1).setDownloadTime(-1);
		}
		return builder.build();
	}
}
