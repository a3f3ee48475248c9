/*
 * Collects one round of metrics from a connection server by running a PowerShell script with the
 * monitor's credentials, parsing the text output into a ConnectionServerDCData object, and
 * returning that object as XML inside a result map. startDatacollection runs the script and then
 * does one of two things: it records a failure with an error code, or it passes the matched metric
 * block to eight private fetch methods. Each fetch method cuts out its own section with a VDIUtil
 * pattern and splits it into key/value pairs. A successful parse also schedules a DiscoveryTask
 * for the same server.
 */
package com.calvodex.eum.vservers.vdi.connectionserver;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.VdiCredential;
import com.calvodex.eum.vservers.discovery.DiscoveryConfiguration;
import com.calvodex.eum.vservers.discovery.DiscoveryTask;
import com.calvodex.eum.vservers.vdi.util.ScriptResponseBean;
import com.calvodex.eum.vservers.vdi.util.VDIUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Each instance keeps two fields that affect every later call on it: the discovery flag and the
 * availability value reported on success.
 */
public class ConnectionServerDataCollector implements DiscoveryInterface {

	/**
	 * Set to true only by discover and never reset, so once discover has run, later
	 * startDatacollection calls on the same instance also mark their data as discovery.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Reported as the availability on the success path; nothing in this class changes it from 1.
	 */
	private int availability = 1;

	/**
	 * @param : creds - A Hashtable object which has the credential details needed to
	 *        discover a monitor of specific type.
	 */
	@Override
	public HashMap discover(Hashtable creds) {
		// The flag must be set before delegating, because startDatacollection reads it when it
		// builds the data object.
		isDiscovery = true;
		// Discovery and regular collection share one code path and return the same map shape.
		return startDatacollection(creds);
	}

	/**
	 * @param creds - A Hashtable object which has the credential details needed
	 *        to start datacollection for this monitor type
	 * @return : A HashMap with keys "STATUS", "ErrorMessage" and "Exception" on failure.
	 *         If this operation is successful then it has "OperationStatus" with value "SUCCESS" and the "xmlResponse".
	 */
	@Override
	public HashMap startDatacollection(Hashtable creds) {
		// Starts empty and is filled by exactly one of two branches: the success properties or the
		// FAILED entries from the outer catch.
		HashMap createMap = new HashMap();
		// Taken before the script runs, so the response time reported on success covers script
		// execution plus all parsing.
		long collectiontime = System.currentTimeMillis();
		try
		{
			// A missing mid, locid or ct makes toString throw, and the outer catch turns that into
			// a FAILED map with no XML.
			String mid=creds.get("mid").toString();
			String locid=creds.get("locid").toString();
			String ct=creds.get("ct").toString();
			String mtype=(String)creds.get("mt");

			String csName = (String) creds.get("Name");
			String csHost = (String) creds.get("HostName");
			String csDomain = (String) creds.get("Domain");
			String csUser = (String) creds.get("UserName");
			String csPass = (String) creds.get("Password");
			// When VirtualDesktopDiscovery is absent, the default string "false" is used, so
			// virtual desktops are auto-added only when the credential asks for it.
			boolean discoverVirtualDesktops = Util.getBooleanValue(Util.getProperty(creds, "VirtualDesktopDiscovery", "false"), false);
			// Builds five positional arguments in the order Name, HostName, Domain, UserName,
			// Password, each escaped by VDIUtil and wrapped in single quotes, so the script must
			// expect exactly this order.
			String args = "'"+VDIUtil.escapePowerShellArg(csName)+"' '"+VDIUtil.escapePowerShellArg(csHost)+"' '"+VDIUtil.escapePowerShellArg(csDomain)+"' '"+VDIUtil.escapePowerShellArg(csUser)+"' '"+VDIUtil.escapePowerShellArg(csPass)+"'";
			// The response bean carries the script output, its error and timeout flags, and any
			// exception message; the branches below read all of these.
			ScriptResponseBean scriptResponse = VDIUtil.executeScript(VDIUtil.CONNECTIONSERVER_SCRIPT_PATH, args);

			ConnectionServerDCData dc = new ConnectionServerDCData();
			dc.setMid(mid);
			dc.setLocid(locid);
			// A ct value that is not a valid long throws NumberFormatException here, which ends
			// the whole collection in the FAILED branch.
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			if (isDiscovery) {
				dc.setDiscovery(isDiscovery);
			}

			// Output is parsed only when no exception message was recorded and the response is not
			// flagged as an error; any other case goes to the failure branch below.
			if (scriptResponse.getExceptionMessage() == null && (!scriptResponse.getResponse().isError())) {

				Matcher metricMatcher = VDIUtil.METRIC_RESULT_PATTERN.matcher(scriptResponse.getResponse().getCommandOutput());
				// When the metric pattern does not match, an empty string is passed on, and every
				// fetch method then finds no pairs and stores empty beans.
				String metricOutput = metricMatcher.find() ? metricMatcher.group() : "";

				// A connection failure detected inside otherwise successful output is reported as
				// unavailable, but with script availability 1, a localized host message and zero
				// response times.
				if (VDIUtil.isConnectionFailure(metricOutput)) {
					EUMLog.log("DEBUG", "ConnectionServerDataCollector: isConnectionFailure=true");
					dc.setError_code(Constants.VMWARE_REMOTE_EXCEPTION);
					dc.setAvailability(0);
					dc.setScript_availability(1);
					dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					dc.setScript_responsetime(0L);
					dc.setResponseTime(0L);
				}
				else {
					// Each section is parsed in its own try block, so a failure in one section
					// leaves the sections already stored in place and still lets the later ones
					// run.
					try {
						fetchConnectionServerSummaryMetrics(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerCertificateHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerDomainHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerVcenterHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerViewComposerHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerSamlAuthHealthData(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}
					try {
						fetchConnectionServerSessionInfo(metricOutput, dc);
					}catch(Exception e) {
						e.printStackTrace();
					}

					// Availability is set only after all sections are parsed, and
					// script_responsetime is -1 here, while both failure paths use 0.
					dc.setAvailability(availability);
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1L);
					// For example, a collection that started at 1000 ms and reaches this line at
					// 3500 ms reports a response time of 2500 ms.
					dc.setResponseTime(System.currentTimeMillis()-collectiontime);

					// A DiscoveryTask is scheduled on every successful collection, using the same
					// credential values passed to the script; it never auto-adds connection
					// servers, and it adds virtual desktops only when the flag above is set.
					try {
						DiscoveryConfiguration props = new DiscoveryConfiguration();
						props.setDiscoveringMonitorId(mid);
						props.setDiscoveringMonitorType(mtype);
						props.setAutoAddConnectionServers(false);
						props.setAutoAddVirtualDesktops(discoverVirtualDesktops);
						VdiCredential credential = new VdiCredential();
						credential.setDomain(csDomain);
						credential.setHostName(csHost);
						credential.setUserName(csUser);
						credential.setPassword(csPass);
						credential.setName(csName);
						props.setVdiCredential(credential);
						DiscoveryTask task = new DiscoveryTask(props);
						task.scheduleNow();
					}catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			else {

				// A timeout is recognised either by the response's timeout flag or by an exception
				// message containing "TimeoutException"; every other failure gets the generic
				// VMware exception code.
				if(scriptResponse.getResponse().isTimeout() || (scriptResponse.getExceptionMessage() != null && scriptResponse.getExceptionMessage().contains("TimeoutException"))) {
					dc.setError_code(Constants.DC_CONNECT_TIMEOUT);
				}
				else {
					dc.setError_code(Constants.VMWARE_EXCEPTION_OCCURED);
				}
				dc.setAvailability(0);
				dc.setScript_availability(1);
				// On the failure path the script message is the exception message, which may be
				// null when only the response error flag caused this branch.
				dc.setScript_message(scriptResponse.getExceptionMessage());
				dc.setScript_responsetime(0L);
				dc.setResponseTime(0L);
			}

			// Both branches reach the formatter, so a script failure still produces an XML
			// response with the error code and zero availability.
			ConnectionServerDataFormatter dcFormat=new ConnectionServerDataFormatter();
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("DEBUG", "ConnectionServerDataCollector: xmlresponse="+xmlResponse);
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			// Only OperationStatus and xmlResponse are copied into the map; STATUS is added only
			// by the catch below.
			createMap.putAll(resultProp);

		}catch(Exception e)
		{
			// Reached for exceptions thrown while reading credentials, running the script or
			// formatting; the map then holds the message and the exception object itself.
			createMap.put("STATUS","FAILED");
			createMap.put("ErrorMessage",e.getMessage());
			createMap.put("Exception",e);
			e.printStackTrace();
		}

		return createMap;
	}


	/**
	 * Cuts the summary section out of the script output, then reads each key/value pair and stores
	 * the integer counters it recognises; unknown keys are ignored.
	 */
	private void fetchConnectionServerSummaryMetrics(String scriptOutput,ConnectionServerDCData dc) {
		Matcher summaryMatcher = VDIUtil.CONNECTIONSERVER_STATS_PATTERN.matcher(scriptOutput);
		String csSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(csSummaryStats);
		// Each match yields group 1 as the key and group 2 as the value; the order of pairs in the
		// output does not matter.
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);

			// A value that is not an int throws inside this try block, so only that counter stays
			// unset and the loop goes on to the next pair.
			try {
				if("NumConnections".equals(key)) {
					dc.setNumConnections(Integer.parseInt(value));
					continue;
				}
				else if("NumConnectionsHigh".equals(key)) {
					dc.setNumConnectionsHigh(Integer.parseInt(value));
					continue;
				}
				else if("NumViewComposerConnections".equals(key)) {
					dc.setNumViewComposerConnections(Integer.parseInt(value));
					continue;
				}
				else if("NumViewComposerConnectionsHigh".equals(key)) {
					dc.setNumViewComposerConnectionsHigh(Integer.parseInt(value));
					continue;
				}
				else if("NumTunneledSessions".equals(key)) {
					dc.setNumTunneledSessions(Integer.parseInt(value));
					continue;
				}
				else if("NumPSGSessions".equals(key)) {
					dc.setNumPSGSessions(Integer.parseInt(value));
					continue;
				}
				else if("DesktopCount".equals(key)) {
					dc.setDesktopCount(Integer.parseInt(value));
					continue;
				}
				else if("ApplicationCount".equals(key)) {
					dc.setApplicationCount(Integer.parseInt(value));
					continue;
				}
				else if("LocalDesktopSessions".equals(key)) {
					dc.setLocalDesktopSessions(Integer.parseInt(value));
					continue;
				}
				else if("LocalApplicationSessions".equals(key)) {
					dc.setLocalApplicationSessions(Integer.parseInt(value));
					continue;
				}
				else if("RemoteDesktopSessions".equals(key)) {
					dc.setRemoteDesktopSessions(Integer.parseInt(value));
					continue;
				}
				else if("RemoteApplicationSessions".equals(key)) {
					dc.setRemoteApplicationSessions(Integer.parseInt(value));
					continue;
				}
				else if("LocallyEntitledUsers".equals(key)) {
					dc.setLocallyEntitledUsers(Integer.parseInt(value));
					continue;
				}
				else if("LocallyEntitledUserGroups".equals(key)) {
					dc.setLocallyEntitledUserGroups(Integer.parseInt(value));
					continue;
				}
				else if("EntitledLocalDesktopSessions".equals(key)) {
					dc.setEntitledLocalDesktopSessions(Integer.parseInt(value));
					continue;
				}
				else if("EntitledLocalApplicationSessions".equals(key)) {
					dc.setEntitledLocalApplicationSessions(Integer.parseInt(value));
					continue;
				}
				else if("GloballyEntitledUsers".equals(key)) {
					dc.setGloballyEntitledUsers(Integer.parseInt(value));
					continue;
				}
				else if("GloballyEntitledUserGroups".equals(key)) {
					dc.setGloballyEntitledUserGroups(Integer.parseInt(value));
					continue;
				}
				else if("EntitledRemoteDesktopSessions".equals(key)) {
					dc.setEntitledRemoteDesktopSessions(Integer.parseInt(value));
					continue;
				}
				else if("EntitledRemoteApplicationSessions".equals(key)) {
					dc.setEntitledRemoteApplicationSessions(Integer.parseInt(value));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Fills a new ConnectionServerHealth from the health section and always stores it, even when
	 * the section is missing and no fields were set.
	 */
	private void fetchConnectionServerHealthData(String metricOutput,ConnectionServerDCData dc) {
		Matcher summaryMatcher = VDIUtil.CONNECTIONSERVER_HEALTH_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);
		ConnectionServerHealth health = new ConnectionServerHealth();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				// A continue inside this switch jumps straight to the next matcher.find() call, so
				// it works like a break and no case falls through.
				switch(key)
				{
				case  "Status":
					health.setStatus(value);
					continue;

				case  "Version":
					health.setVersion(value);
					continue;

				case  "Build":
					health.setBuild(value);
					continue;

				case "ServerAddress":
					health.setServeraddress(value);
					continue;

				case "Fqhn":
					health.setFqhn(value);
					continue;

				case "Enabled":
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text, such as "yes", stores false.
					health.setEnabled(Boolean.parseBoolean(value));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dc.setConnectionServerHealth(health);

	}
	/**
	 * Parses the certificate section into a CertificateHealth bean; start and expiration times are
	 * kept as the raw strings from the script.
	 */
	private void fetchConnectionServerCertificateHealthData(String metricOutput,ConnectionServerDCData dc) {
		Matcher summaryMatcher = VDIUtil.CONNECTIONSERVER_CERTIFICATE_PATTERN.matcher(metricOutput);
		String hvSummaryStats = summaryMatcher.find() ? summaryMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(hvSummaryStats);
		CertificateHealth health = new CertificateHealth();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);

			try {
				switch(key)
				{
				case  "Valid":
					// Any value other than a case-insensitive "true" marks the certificate as not
					// valid.
					health.setValid(Boolean.parseBoolean(value));
					continue;

				case  "StartTime":
					health.setStartTime(value);
					continue;

				case  "ExpirationTime":
					health.setExpirationTime(value);
					continue;

				case "InvalidReason":
					health.setInvalidReason(value);
					continue;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dc.setCertificateHealth(health);
	}
	/**
	 * Parses the domain section into one ConnectionServerDomainHealthBean; if the section holds
	 * more than one domain, a later pair with the same key replaces the earlier value.
	 */
	private void fetchConnectionServerDomainHealthData(String metricOutput, ConnectionServerDCData dc) {
		Matcher domainHealthMatcher = VDIUtil.CONNECTIONSERVER_DOMAINHEALTH_PATTERN.matcher(metricOutput);
		String domainHealthData = domainHealthMatcher.find() ? domainHealthMatcher.group() : "";
		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(domainHealthData);
		ConnectionServerDomainHealthBean bean = new ConnectionServerDomainHealthBean();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				switch(key)
				{
				case "DnsName":
					bean.setDnsName(value);
					continue;
				case "NetBiosName":
					bean.setNetBiosName(value);
					continue;
				case "Nt4Domain":
					// Nt4Domain is the only boolean here; the status, trust and contactable values
					// are stored as text.
					bean.setNt4Domain(Boolean.parseBoolean(value));
					continue;
				case "Status":
					bean.setStatus(value);
					continue;
				case "TrustRelationship":
					bean.setTrustRelationship(value);
					continue;
				case "Contactable":
					bean.setContactable(value);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Stored even when empty, so the formatter always receives a domain bean.
		dc.setDomainConnectionHealth(bean);

	}

	/**
	 * Parses the vCenter section into one bean, turning counts into ints and reducing status codes
	 * to short names.
	 */
	private void fetchConnectionServerVcenterHealthData(String metricOutput, ConnectionServerDCData dc) {
		Matcher vcenterHealthMatcher = VDIUtil.CONNECTIONSERVER_VCENTERHEALTH_PATTERN.matcher(metricOutput);
		String vcenterHealthData = vcenterHealthMatcher.find() ? vcenterHealthMatcher.group() : "";

		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(vcenterHealthData);
		ConnectionServerVcenterHealthBean bean = new ConnectionServerVcenterHealthBean();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				switch(key) {
				case "Name":
					bean.setName(value);
					continue;
				case "Build":
					bean.setBuild(value);
					continue;
				case "Version":
					bean.setVersion(value);
					continue;
				case "ApiVersion":
					bean.setApiVersion(value);
					continue;
				case "Status":
					// Strips the STATUS_ prefix from the known codes, for example "STATUS_UP"
					// becomes "UP"; an unknown code matches no case and leaves the status unset.
					switch(value) {
					case "STATUS_UP":
						bean.setStatus("UP");
						continue;
					case "STATUS_DOWN":
						bean.setStatus("DOWN");
						continue;
					case "STATUS_RECONNECTING":
						bean.setStatus("RECONNECTING");
						continue;
					case "STATUS_UNKNOWN":
						bean.setStatus("UNKNOWN");
						continue;
					case "STATUS_INVALIDCREDENTIALS":
						bean.setStatus("INVALIDCREDENTIALS");
						continue;
					case "STATUS_CANNOTLOGIN":
						bean.setStatus("CANNOTLOGIN");
						continue;
					case "STATUS_NOT_YET_CONNECTED":
						bean.setStatus("NOT_YET_CONNECTED");
						continue;
					}
					// Reached only when the inner switch matched nothing; it moves on to the next
					// pair.
					continue;
				case "ThumbprintAccepted":
					bean.setThumbprintAccepted(Boolean.parseBoolean(value));
					continue;
				case "HostCount":
					// A non-numeric count throws and is caught below, leaving that count at the
					// bean's default.
					bean.setHostCount(Integer.parseInt(value));
					continue;
				case "DatastoreCount":
					bean.setDatastoreCount(Integer.parseInt(value));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		dc.setVirtualCenterHealth(bean);
	}
	/**
	 * Parses the View Composer section into one bean; only Port is numeric, and a bad port number
	 * leaves just that field unset.
	 */
	private void fetchConnectionServerViewComposerHealthData(String metricOutput, ConnectionServerDCData dc) {
		Matcher viewComposerHealthMatcher = VDIUtil.CONNECTIONSERVER_VIEWCOMPOSERHEALTH_PATTERN.matcher(metricOutput);
		String viewComposerHealthData = viewComposerHealthMatcher.find() ? viewComposerHealthMatcher.group() : "";

		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(viewComposerHealthData);
		ConnectionServerViewComposerHealthBean  bean = new ConnectionServerViewComposerHealthBean();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				switch(key) {
				case "ServerName":
					bean.setServerName(value);
					continue;
				case "Port":
					bean.setPort(Integer.parseInt(value));
					continue;
				case "Build":
					bean.setBuild(value);
					continue;
				case "Version":
					bean.setVersion(value);
					continue;
				case "ApiVersion":
					bean.setApiVersion(value);
					continue;
				case "Status":
					bean.setStatus(value);
					continue;
				case "ErrorMessage":
					bean.setErrorMessage(value);
					continue;
				case "ThumbprintAccepted":
					bean.setThumbprintAccepted(Boolean.parseBoolean(value));
					continue;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		dc.setViewComposerServerHealth(bean);
	}

	/**
	 * Parses the SAML authenticator section into one bean; every value is kept as text except
	 * ThumbprintAccepted.
	 */
	private void fetchConnectionServerSamlAuthHealthData(String metricOutput, ConnectionServerDCData dc) {
		Matcher samlAuthHealthMatcher = VDIUtil.CONNECTIONSERVER_SAMLAUTHHEALTH_PATTERN.matcher(metricOutput);
		String samlAuthHealthData = samlAuthHealthMatcher.find() ? samlAuthHealthMatcher.group() : "";

		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(samlAuthHealthData);
		ConnectionServerSamlAuthHealthBean bean = new ConnectionServerSamlAuthHealthBean();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			try {
				switch(key) {
				case "Label":
					bean.setLabel(value);
					continue;
				case "MetadataURL":
					bean.setMetadataURL(value);
					continue;
				case "Status":
					bean.setStatus(value);
					continue;
				case "ErrorMessage":
					bean.setErrorMessage(value);
					continue;
				case "ThumbprintAccepted":
					bean.setThumbprintAccepted(Boolean.parseBoolean(value));
					continue;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The bean is handed over even when no pairs matched, just like the other health sections.
		dc.setsAMLAuthenticatorHealth(bean);
	}

	/**
	 * Turns the session section into a list of session beans; the script output is one flat run of
	 * key/value pairs in which each "index" key marks the start of the next session.
	 */
	private void fetchConnectionServerSessionInfo(String metricOutput, ConnectionServerDCData dc) {
		Matcher sessionInfoMatcher = VDIUtil.CONNECTIONSERVER_SESSIONINFO_PATTERN.matcher(metricOutput);
		String sessionInfo = sessionInfoMatcher.find() ? sessionInfoMatcher.group() : "";

		Matcher matcher = VDIUtil.SHELL_RESULT_COLON_SEPERATOR_PATTERN.matcher(sessionInfo);
		// Sessions are added in the order their records appear in the output.
		List<ConnectionServerSessionInfoBean> sessions = new LinkedList<>();
		// Holds the record currently being filled; it is added to the list only when the next
		// "index" key arrives or after the loop ends.
		ConnectionServerSessionInfoBean session = null;
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);

			// an "index" entry starts a new session record
			if ("index".equals(key)) {
				// The first "index" key has no earlier record to save, so the null check skips
				// adding.
				if(session != null) {
					sessions.add(session);
				}
				// The index value itself is not stored; only its position in the output matters.
				session = new ConnectionServerSessionInfoBean();
				continue;
			}
			try {
				switch(key) {
				case "DesktopName":
					session.setDesktopName(value);
					continue;
				case "SessionId":
					session.setSessionId(value);
					continue;
				case "SessionType":
					session.setSessionType(value);
					continue;
				case "SessionProtocol":
					session.setSessionProtocol(value);
					continue;
				case "SessionState":
					session.setSessionState(value);
					continue;
				case "SessionStartTime":
					session.setSessionStartTime(value);
					continue;
				case "SessionDisconnectTime":
					session.setSessionDisconnectTime(value);
					continue;
				case "SessionDuration":
					// SessionDuration and IdleDuration use Long.parseLong, so a non-numeric value
					// throws and is caught below, leaving that field unset for this session.
					Long lastDuration = Long.parseLong(value);
					session.setSessionDuration(lastDuration);
					continue;
				case "IdleDuration":
					Long idleDuration = Long.parseLong(value);
					session.setIdleDuration(idleDuration);
					continue;
				case "UserName":
					session.setUserName(value);
					continue;
				case "UserType":
					session.setUserType(value);
					continue;
				case "HostCPU":
					// The CPU, memory, latency and disk fields are passed through
					// VDIUtil.ParseDouble with a null second argument instead of a direct parse.
					session.setHostCPU(VDIUtil.ParseDouble(value, null));
					continue;
				case "HostMemory":
					session.setHostMemory(VDIUtil.ParseDouble(value, null));
					continue;
				case "SessionCPU":
					session.setSessionCPU(VDIUtil.ParseDouble(value, null));
					continue;
				case "SessionMemory":
					session.setSessionMemory(VDIUtil.ParseDouble(value, null));
					continue;
				case "RoundTripLatency":
					session.setRoundTripLatency(VDIUtil.ParseDouble(value, null));
					continue;
				case "DiskReadIOPS":
					session.setDiskReadIOPS(VDIUtil.ParseDouble(value, null));
					continue;
				case "DiskWriteIOPS":
					session.setDiskWriteIOPS(VDIUtil.ParseDouble(value, null));
					continue;
				case "DiskAverageLatency":
					session.setDiskAverageLatency(VDIUtil.ParseDouble(value, null));
					continue;
				case "RunningProcess":
					// Process and application counts use Integer.parseInt directly, so values such
					// as "3.0" throw and are skipped.
					session.setRunningProcess(Integer.parseInt(value));
					continue;
				case "RunningApplications":
					session.setRunningApplication(Integer.parseInt(value));
					continue;
				case "MachineOrRDSServerName":
					session.setMachineOrRDSServerName(value);
					continue;
				case "AgentVersion":
					session.setAgentVersion(value);
					continue;
				case "DesktopType":
					session.setDesktopType(value);
					continue;
				case "DesktopSource":
					session.setDesktopSource(value);
					continue;
				case "FarmName":
					session.setFarmName(value);
					continue;
				case "ClientAddress":
					session.setClientAddress(value);
					continue;
				case "ClientName":
					session.setClientName(value);
					continue;
				case "SecurityGatewayAddress":
					session.setSecurityGatewayAddress(value);
					continue;
				case "TotalApplications":
					session.setTotalApplications(Integer.parseInt(value));
					continue;
				case "NotRespondingApplications":
					session.setNotRespondingApplications(Integer.parseInt(value));
					continue;
				case "UnknownApplications":
					session.setUnknownApplications(Integer.parseInt(value));
					continue;
				case "BlastEstimatedBandwidth":
					// All Blast and PCoIP counters are passed through VDIUtil.ParseLong with a
					// null second argument.
					session.setBlastEstimatedBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastEstimatedFPS":
					session.setBlastEstimatedFPS(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastEstimatedRTT":
					session.setBlastEstimatedRTT(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastEstimatedThroughput":
					session.setBlastEstimatedThroughput(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastSessionBandwidthUplink":
					session.setBlastSessionBandwidthUplink(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastSessionBytesTransmitted":
					session.setBlastSessionBytesTransmitted(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastSessionPacketLossUplink":
					session.setBlastSessionPacketLossUplink(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastSessionRoundTripTime":
					session.setBlastSessionRoundTripTime(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastImagingBytesReceived":
					session.setBlastImagingBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastImagingBytesTransmitted":
					session.setBlastImagingBytesTransmitted(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastImagingFramesPerSecond":
					session.setBlastImagingFramesPerSecond(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastAudioBytesReceived":
					session.setBlastAudioBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastAudioBytesTransmitted":
					session.setBlastAudioBytesTransmitted(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastCDRBytesReceived":
					session.setBlastCDRBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "BlastCDRBytesTransmitted":
					session.setBlastCDRBytesTransmitted(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralBytesReceived":
					session.setPcoipGeneralBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralBytesSent":
					session.setPcoipGeneralBytesSent(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralDurationSeconds":
					session.setPcoipGeneralDurationSeconds(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralPacketsReceived":
					session.setPcoipGeneralPacketsReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralPacketsSent":
					session.setPcoipGeneralPacketsSent(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralRxPacketsLost":
					session.setPcoipGeneralRxPacketsLost(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipGeneralTxPacketsLost":
					session.setPcoipGeneralTxPacketsLost(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkRoundTripLatency":
					session.setPcoipNetworkRoundTripLatency(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkRxBandwidth":
					session.setPcoipNetworkRxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkRxBandwidthPeak":
					session.setPcoipNetworkRxBandwidthPeak(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkRxPacketLoss":
					session.setPcoipNetworkRxPacketLoss(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkTxBandwidth":
					session.setPcoipNetworkTxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkTxBandwidthActiveLimit":
					session.setPcoipNetworkTxBandwidthActiveLimit(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkTxBandwidthLimit":
					session.setPcoipNetworkTxBandwidthLimit(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipNetworkTxPacketLoss":
					session.setPcoipNetworkTxPacketLoss(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingActiveMinimumQuality":
					session.setPcoipImagingActiveMinimumQuality(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingApex2800Offload":
					session.setPcoipImagingApex2800Offload(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingBytesReceived":
					session.setPcoipImagingBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingBytesSent":
					session.setPcoipImagingBytesSent(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingDecoderCapability":
					session.setPcoipImagingDecoderCapability(VDIUtil.ParseLong(value, null));
					continue;
				// This key is matched only to move on; its value is not stored on the session.
				case "PcoipImagingEncodedFrames":
					continue;
				case "PcoipImagingMegapixel":
					session.setPcoipImagingMegapixel(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingNegativeAcknowledgements":
					session.setPcoipImagingNegativeAcknowledgements(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingRxBandwidth":
					session.setPcoipImagingRxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingSvgaDevTapFrames":
					session.setPcoipImagingSvgaDevTapFrames(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipImagingTxBandwidth":
					session.setPcoipImagingTxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipAudioBytesReceived":
					session.setPcoipAudioBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipAudioBytesSent":
					session.setPcoipAudioBytesSent(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipAudioRxBandwidth":
					session.setPcoipAudioRxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipAudioTxBandwidth":
					session.setPcoipAudioTxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipAudioTxBandwidthLimit":
					session.setPcoipAudioTxBandwidthLimit(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipUsbBytesReceived":
					session.setPcoipUsbBytesReceived(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipUsbBytesSent":
					session.setPcoipUsbBytesSent(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipUsbRxBandwidth":
					session.setPcoipUsbRxBandwidth(VDIUtil.ParseLong(value, null));
					continue;
				case "PcoipUsbTxBandwidth":
					session.setPcoipUsbTxBandwidth(VDIUtil.ParseLong(value, null));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		};
		// Adds the last record, which no later "index" key would have added; for example, the keys
		// index, DesktopName A, index, DesktopName B give the list [A, B].
		if(session != null){
			sessions.add(session);
		}
		// An empty or missing session section leaves session null and stores an empty list.
		dc.setSessionInfo(sessions);
	}
	public static void main(String args[]) {

	}
}
