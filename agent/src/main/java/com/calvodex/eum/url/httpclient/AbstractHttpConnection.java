/*
 * Base for HTTP client implementations, holding connection and socket timeouts, client lifetime, a
 * client-certificate key manager and an execution context string. setContext decides whether the
 * live client tied to the old context must be shut down, records the new context, then hands it to
 * the subclass through setClientContext. Payload is a plain holder for the body forms a request
 * can carry: form pairs, raw bytes, query string or text.
 */
package com.calvodex.eum.url.httpclient;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

public abstract class AbstractHttpConnection implements HttpClientInterface {
	
	protected String requestId;
	/**
	 * Starts empty, so the first switch on a live client checks "" against the separate-client
	 * rules.
	 */
	private String execContext = "";
	protected Duration conTimeout = Duration.ofSeconds(10);
	protected Duration soTimeout = Duration.ofSeconds(30);
	protected Duration clientLifeTime = Duration.ofSeconds(60); 
	private boolean staticClient = false;
	protected KeyManagerFactory kmf = null;
	
	protected abstract void setClientContext(String context);
	public abstract boolean isClientAlive();
	
	public void requestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public void setContext(String context) {
		
		if(this.isClientAlive()) {
			
			// Uses the current kmf, so calling setClientCertAuthentication before setContext makes
			// the old client count as separate and be shut down.
			if(isSeparateClientNeeded(this.execContext, this.kmf)) {			
				this.shutdown(this.execContext);			
			}
		}
		
		// Set before setClientContext so the subclass sees the new value through getContext.
		this.execContext = context;
		
		this.setClientContext(context);
	}
	
	public static boolean isSeparateClientNeeded(String context, KeyManagerFactory kmf) {
		// context must be non-null; "default", "probe" or any client-certificate key manager mean
		// the client is not shared.
		return context.equals("default") || context.equals("probe") || kmf != null;
	}
	
	@Override
	public void setClientCertAuthentication(KeyManagerFactory passedKMF) {
		this.kmf = passedKMF;
	}
	
	public KeyManagerFactory getClientCertAuthentication() {
		return this.kmf;
	}
	
	public String getContext()
	{
		return this.execContext;
	}
	
	public void setTimeout(Duration duration)
	{
		this.conTimeout = duration;
	}
	
	public void setSOTimeOut(Duration duration)
	{
		this.soTimeout = duration;
	}
	
	public void clientLifeTime(Duration duration)
	{
		this.clientLifeTime = duration;
	}
	
	public Duration timeout() {
		return this.conTimeout;
	}
	
	public Duration soTimeOut() {
		return this.soTimeout;
	}
	
	public Duration clientLifeTime() {
		return this.clientLifeTime;
	}
	
	/**
	 * 
	 * Do not use this method
	 * 
	 * */
	public void setStaticClient() {
		this.staticClient = true;
	}
	
	public boolean isStaticClient() {
		return this.staticClient;
	}

	public static class Payload {

		private List<NVPair> formData;
		private byte[] rawBytes;
		private String queryString;
		private String payload;

		public void rawBytes(byte[] raw) {
			this.rawBytes = raw;
		}

		public byte[] rawBytes() {
			return this.rawBytes;
		}

		public void addAllFormData(List<NVPair> formData) {
			// Replaces earlier form data with a copy of the list; a null list throws from addAll.
			this.formData = new LinkedList<NVPair>();
			this.formData.addAll(formData);
		}

		public void addFormData(String name, String value) {
			// Created lazily on the first added pair.
			if (formData == null) {
				formData = new LinkedList<NVPair>();
			}

			this.formData.add(new NVPair(name, value));
		}

		public List<NVPair> formData() {
			return this.formData;
		}

		public void queryString(String queryString) {
			this.queryString = queryString;
		}

		public String queryString() {
			return this.queryString;
		}

		public void payload(String payload) {
			this.payload = payload;
		}

		public String payload() {
			return this.payload;
		}
	}

}
