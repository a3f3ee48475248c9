package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A user session of the pod (HorizonView SessionInfo).
 */
public class HorizonViewSessionInfoBean {

	private String desktopName;
	private String sessionId;
	private String sessionType;
	private String sessionProtocol;
	private String sessionState;
	private String sessionStartTime;
	private String sessionDisconnectTime;
	private Long sessionDuration;
	private Long idleDuration;
	private String userName;
	private String userType;
	private Double hostCPU;
	private Double hostMemory;
	private Double sessionCPU;
	private Double sessionMemory;
	private Double roundTripLatency;
	private Double diskReadIOPS;
	private Double diskWriteIOPS;
	private Double diskAverageLatency;
	private int runningProcess;
	private int runningApplication;
	private String machineOrRDSServerName;
	private String agentVersion;
	private String desktopType;
	private String desktopSource;
	private String farmName;
	private String clientAddress;
	private String clientName;
	private String securityGatewayAddress;
	private int totalApplications;
	private int notRespondingApplications;
	private int unknownApplications;
	private Long blastEstimatedBandwidth;
	private Long blastEstimatedFPS;
	private Long blastEstimatedRTT;
	private Long blastEstimatedThroughput;
	private Long blastSessionBandwidthUplink;
	private Long blastSessionBytesTransmitted;
	private Long blastSessionPacketLossUplink;
	private Long blastSessionRoundTripTime;
	private Long blastImagingBytesReceived;
	private Long blastImagingBytesTransmitted;
	private Long blastImagingFramesPerSecond;
	private Long blastAudioBytesReceived;
	private Long blastAudioBytesTransmitted;
	private Long blastCDRBytesReceived;
	private Long blastCDRBytesTransmitted;
	private Long pcoipGeneralBytesReceived;
	private Long pcoipGeneralBytesSent;
	private Long pcoipGeneralDurationSeconds;
	private Long pcoipGeneralPacketsReceived;
	private Long pcoipGeneralPacketsSent;
	private Long pcoipGeneralRxPacketsLost;
	private Long pcoipGeneralTxPacketsLost;
	private Long pcoipNetworkRoundTripLatency;
	private Long pcoipNetworkRxBandwidth;
	private Long pcoipNetworkRxBandwidthPeak;
	private Long pcoipNetworkRxPacketLoss;
	private Long pcoipNetworkTxBandwidth;
	private Long pcoipNetworkTxBandwidthActiveLimit;
	private Long pcoipNetworkTxBandwidthLimit;
	private Long pcoipNetworkTxPacketLoss;
	private Long pcoipImagingActiveMinimumQuality;
	private Long pcoipImagingApex2800Offload;
	private Long pcoipImagingBytesReceived;
	private Long pcoipImagingBytesSent;
	private Long pcoipImagingDecoderCapability;
	private Long pcoipImagingMegapixel;
	private Long pcoipImagingNegativeAcknowledgements;
	private Long pcoipImagingRxBandwidth;
	private Long pcoipImagingSvgaDevTapFrames;
	private Long pcoipImagingTxBandwidth;
	private Long pcoipAudioBytesReceived;
	private Long pcoipAudioBytesSent;
	private Long pcoipAudioRxBandwidth;
	private Long pcoipAudioTxBandwidth;
	private Long pcoipAudioTxBandwidthLimit;
	private Long pcoipUsbBytesReceived;
	private Long pcoipUsbBytesSent;
	private Long pcoipUsbRxBandwidth;
	private Long pcoipUsbTxBandwidth;

	@XmlAttribute(name = "desktopName")
	public String getDesktopName() {
		return desktopName;
	}

	public void setDesktopName(String desktopName) {
		this.desktopName = desktopName;
	}

	@XmlAttribute(name = "sessionId")
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@XmlAttribute(name = "sessionType")
	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	@XmlAttribute(name = "sessionProtocol")
	public String getSessionProtocol() {
		return sessionProtocol;
	}

	public void setSessionProtocol(String sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}

	@XmlAttribute(name = "sessionState")
	public String getSessionState() {
		return sessionState;
	}

	public void setSessionState(String sessionState) {
		this.sessionState = sessionState;
	}

	@XmlAttribute(name = "sessionStartTime")
	public String getSessionStartTime() {
		return sessionStartTime;
	}

	public void setSessionStartTime(String sessionStartTime) {
		this.sessionStartTime = sessionStartTime;
	}

	@XmlAttribute(name = "sessionDisconnectTime")
	public String getSessionDisconnectTime() {
		return sessionDisconnectTime;
	}

	public void setSessionDisconnectTime(String sessionDisconnectTime) {
		this.sessionDisconnectTime = sessionDisconnectTime;
	}

	@XmlAttribute(name = "sessionDuration")
	public Long getSessionDuration() {
		return sessionDuration;
	}

	public void setSessionDuration(Long sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	@XmlAttribute(name = "idleDuration")
	public Long getIdleDuration() {
		return idleDuration;
	}

	public void setIdleDuration(Long idleDuration) {
		this.idleDuration = idleDuration;
	}

	@XmlAttribute(name = "userName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@XmlAttribute(name = "userType")
	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	@XmlAttribute(name = "hostCPU")
	public Double getHostCPU() {
		return hostCPU;
	}

	public void setHostCPU(Double hostCPU) {
		this.hostCPU = hostCPU;
	}

	@XmlAttribute(name = "hostMemory")
	public Double getHostMemory() {
		return hostMemory;
	}

	public void setHostMemory(Double hostMemory) {
		this.hostMemory = hostMemory;
	}

	@XmlAttribute(name = "sessionCPU")
	public Double getSessionCPU() {
		return sessionCPU;
	}

	public void setSessionCPU(Double sessionCPU) {
		this.sessionCPU = sessionCPU;
	}

	@XmlAttribute(name = "sessionMemory")
	public Double getSessionMemory() {
		return sessionMemory;
	}

	public void setSessionMemory(Double sessionMemory) {
		this.sessionMemory = sessionMemory;
	}

	@XmlAttribute(name = "roundTripLatency")
	public Double getRoundTripLatency() {
		return roundTripLatency;
	}

	public void setRoundTripLatency(Double roundTripLatency) {
		this.roundTripLatency = roundTripLatency;
	}

	@XmlAttribute(name = "diskReadIOPS")
	public Double getDiskReadIOPS() {
		return diskReadIOPS;
	}

	public void setDiskReadIOPS(Double diskReadIOPS) {
		this.diskReadIOPS = diskReadIOPS;
	}

	@XmlAttribute(name = "diskWriteIOPS")
	public Double getDiskWriteIOPS() {
		return diskWriteIOPS;
	}

	public void setDiskWriteIOPS(Double diskWriteIOPS) {
		this.diskWriteIOPS = diskWriteIOPS;
	}

	@XmlAttribute(name = "diskAverageLatency")
	public Double getDiskAverageLatency() {
		return diskAverageLatency;
	}

	public void setDiskAverageLatency(Double diskAverageLatency) {
		this.diskAverageLatency = diskAverageLatency;
	}

	@XmlAttribute(name = "runningProcess")
	public int getRunningProcess() {
		return runningProcess;
	}

	public void setRunningProcess(int runningProcess) {
		this.runningProcess = runningProcess;
	}

	@XmlAttribute(name = "runningApplication")
	public int getRunningApplication() {
		return runningApplication;
	}

	public void setRunningApplication(int runningApplication) {
		this.runningApplication = runningApplication;
	}

	@XmlAttribute(name = "machineOrRDSServerName")
	public String getMachineOrRDSServerName() {
		return machineOrRDSServerName;
	}

	public void setMachineOrRDSServerName(String machineOrRDSServerName) {
		this.machineOrRDSServerName = machineOrRDSServerName;
	}

	@XmlAttribute(name = "agentVersion")
	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	@XmlAttribute(name = "desktopType")
	public String getDesktopType() {
		return desktopType;
	}

	public void setDesktopType(String desktopType) {
		this.desktopType = desktopType;
	}

	@XmlAttribute(name = "desktopSource")
	public String getDesktopSource() {
		return desktopSource;
	}

	public void setDesktopSource(String desktopSource) {
		this.desktopSource = desktopSource;
	}

	@XmlAttribute(name = "farmName")
	public String getFarmName() {
		return farmName;
	}

	public void setFarmName(String farmName) {
		this.farmName = farmName;
	}

	@XmlAttribute(name = "clientAddress")
	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	@XmlAttribute(name = "clientName")
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@XmlAttribute(name = "securityGatewayAddress")
	public String getSecurityGatewayAddress() {
		return securityGatewayAddress;
	}

	public void setSecurityGatewayAddress(String securityGatewayAddress) {
		this.securityGatewayAddress = securityGatewayAddress;
	}

	@XmlAttribute(name = "totalApplications")
	public int getTotalApplications() {
		return totalApplications;
	}

	public void setTotalApplications(int totalApplications) {
		this.totalApplications = totalApplications;
	}

	@XmlAttribute(name = "notRespondingApplications")
	public int getNotRespondingApplications() {
		return notRespondingApplications;
	}

	public void setNotRespondingApplications(int notRespondingApplications) {
		this.notRespondingApplications = notRespondingApplications;
	}

	@XmlAttribute(name = "unknownApplications")
	public int getUnknownApplications() {
		return unknownApplications;
	}

	public void setUnknownApplications(int unknownApplications) {
		this.unknownApplications = unknownApplications;
	}

	@XmlAttribute(name = "blastEstimatedBandwidth")
	public Long getBlastEstimatedBandwidth() {
		return blastEstimatedBandwidth;
	}

	public void setBlastEstimatedBandwidth(Long blastEstimatedBandwidth) {
		this.blastEstimatedBandwidth = blastEstimatedBandwidth;
	}

	@XmlAttribute(name = "blastEstimatedFPS")
	public Long getBlastEstimatedFPS() {
		return blastEstimatedFPS;
	}

	public void setBlastEstimatedFPS(Long blastEstimatedFPS) {
		this.blastEstimatedFPS = blastEstimatedFPS;
	}

	@XmlAttribute(name = "blastEstimatedRTT")
	public Long getBlastEstimatedRTT() {
		return blastEstimatedRTT;
	}

	public void setBlastEstimatedRTT(Long blastEstimatedRTT) {
		this.blastEstimatedRTT = blastEstimatedRTT;
	}

	@XmlAttribute(name = "blastEstimatedThroughput")
	public Long getBlastEstimatedThroughput() {
		return blastEstimatedThroughput;
	}

	public void setBlastEstimatedThroughput(Long blastEstimatedThroughput) {
		this.blastEstimatedThroughput = blastEstimatedThroughput;
	}

	@XmlAttribute(name = "blastSessionBandwidthUplink")
	public Long getBlastSessionBandwidthUplink() {
		return blastSessionBandwidthUplink;
	}

	public void setBlastSessionBandwidthUplink(Long blastSessionBandwidthUplink) {
		this.blastSessionBandwidthUplink = blastSessionBandwidthUplink;
	}

	@XmlAttribute(name = "blastSessionBytesTransmitted")
	public Long getBlastSessionBytesTransmitted() {
		return blastSessionBytesTransmitted;
	}

	public void setBlastSessionBytesTransmitted(Long blastSessionBytesTransmitted) {
		this.blastSessionBytesTransmitted = blastSessionBytesTransmitted;
	}

	@XmlAttribute(name = "blastSessionPacketLossUplink")
	public Long getBlastSessionPacketLossUplink() {
		return blastSessionPacketLossUplink;
	}

	public void setBlastSessionPacketLossUplink(Long blastSessionPacketLossUplink) {
		this.blastSessionPacketLossUplink = blastSessionPacketLossUplink;
	}

	@XmlAttribute(name = "blastSessionRoundTripTime")
	public Long getBlastSessionRoundTripTime() {
		return blastSessionRoundTripTime;
	}

	public void setBlastSessionRoundTripTime(Long blastSessionRoundTripTime) {
		this.blastSessionRoundTripTime = blastSessionRoundTripTime;
	}

	@XmlAttribute(name = "blastImagingBytesReceived")
	public Long getBlastImagingBytesReceived() {
		return blastImagingBytesReceived;
	}

	public void setBlastImagingBytesReceived(Long blastImagingBytesReceived) {
		this.blastImagingBytesReceived = blastImagingBytesReceived;
	}

	@XmlAttribute(name = "blastImagingBytesTransmitted")
	public Long getBlastImagingBytesTransmitted() {
		return blastImagingBytesTransmitted;
	}

	public void setBlastImagingBytesTransmitted(Long blastImagingBytesTransmitted) {
		this.blastImagingBytesTransmitted = blastImagingBytesTransmitted;
	}

	@XmlAttribute(name = "blastImagingFramesPerSecond")
	public Long getBlastImagingFramesPerSecond() {
		return blastImagingFramesPerSecond;
	}

	public void setBlastImagingFramesPerSecond(Long blastImagingFramesPerSecond) {
		this.blastImagingFramesPerSecond = blastImagingFramesPerSecond;
	}

	@XmlAttribute(name = "blastAudioBytesReceived")
	public Long getBlastAudioBytesReceived() {
		return blastAudioBytesReceived;
	}

	public void setBlastAudioBytesReceived(Long blastAudioBytesReceived) {
		this.blastAudioBytesReceived = blastAudioBytesReceived;
	}

	@XmlAttribute(name = "blastAudioBytesTransmitted")
	public Long getBlastAudioBytesTransmitted() {
		return blastAudioBytesTransmitted;
	}

	public void setBlastAudioBytesTransmitted(Long blastAudioBytesTransmitted) {
		this.blastAudioBytesTransmitted = blastAudioBytesTransmitted;
	}

	@XmlAttribute(name = "blastCDRBytesReceived")
	public Long getBlastCDRBytesReceived() {
		return blastCDRBytesReceived;
	}

	public void setBlastCDRBytesReceived(Long blastCDRBytesReceived) {
		this.blastCDRBytesReceived = blastCDRBytesReceived;
	}

	@XmlAttribute(name = "blastCDRBytesTransmitted")
	public Long getBlastCDRBytesTransmitted() {
		return blastCDRBytesTransmitted;
	}

	public void setBlastCDRBytesTransmitted(Long blastCDRBytesTransmitted) {
		this.blastCDRBytesTransmitted = blastCDRBytesTransmitted;
	}

	@XmlAttribute(name = "pcoipGeneralBytesReceived")
	public Long getPcoipGeneralBytesReceived() {
		return pcoipGeneralBytesReceived;
	}

	public void setPcoipGeneralBytesReceived(Long pcoipGeneralBytesReceived) {
		this.pcoipGeneralBytesReceived = pcoipGeneralBytesReceived;
	}

	@XmlAttribute(name = "pcoipGeneralBytesSent")
	public Long getPcoipGeneralBytesSent() {
		return pcoipGeneralBytesSent;
	}

	public void setPcoipGeneralBytesSent(Long pcoipGeneralBytesSent) {
		this.pcoipGeneralBytesSent = pcoipGeneralBytesSent;
	}

	@XmlAttribute(name = "pcoipGeneralDurationSeconds")
	public Long getPcoipGeneralDurationSeconds() {
		return pcoipGeneralDurationSeconds;
	}

	public void setPcoipGeneralDurationSeconds(Long pcoipGeneralDurationSeconds) {
		this.pcoipGeneralDurationSeconds = pcoipGeneralDurationSeconds;
	}

	@XmlAttribute(name = "pcoipGeneralPacketsReceived")
	public Long getPcoipGeneralPacketsReceived() {
		return pcoipGeneralPacketsReceived;
	}

	public void setPcoipGeneralPacketsReceived(Long pcoipGeneralPacketsReceived) {
		this.pcoipGeneralPacketsReceived = pcoipGeneralPacketsReceived;
	}

	@XmlAttribute(name = "pcoipGeneralPacketsSent")
	public Long getPcoipGeneralPacketsSent() {
		return pcoipGeneralPacketsSent;
	}

	public void setPcoipGeneralPacketsSent(Long pcoipGeneralPacketsSent) {
		this.pcoipGeneralPacketsSent = pcoipGeneralPacketsSent;
	}

	@XmlAttribute(name = "pcoipGeneralRxPacketsLost")
	public Long getPcoipGeneralRxPacketsLost() {
		return pcoipGeneralRxPacketsLost;
	}

	public void setPcoipGeneralRxPacketsLost(Long pcoipGeneralRxPacketsLost) {
		this.pcoipGeneralRxPacketsLost = pcoipGeneralRxPacketsLost;
	}

	@XmlAttribute(name = "pcoipGeneralTxPacketsLost")
	public Long getPcoipGeneralTxPacketsLost() {
		return pcoipGeneralTxPacketsLost;
	}

	public void setPcoipGeneralTxPacketsLost(Long pcoipGeneralTxPacketsLost) {
		this.pcoipGeneralTxPacketsLost = pcoipGeneralTxPacketsLost;
	}

	@XmlAttribute(name = "pcoipNetworkRoundTripLatency")
	public Long getPcoipNetworkRoundTripLatency() {
		return pcoipNetworkRoundTripLatency;
	}

	public void setPcoipNetworkRoundTripLatency(Long pcoipNetworkRoundTripLatency) {
		this.pcoipNetworkRoundTripLatency = pcoipNetworkRoundTripLatency;
	}

	@XmlAttribute(name = "pcoipNetworkRxBandwidth")
	public Long getPcoipNetworkRxBandwidth() {
		return pcoipNetworkRxBandwidth;
	}

	public void setPcoipNetworkRxBandwidth(Long pcoipNetworkRxBandwidth) {
		this.pcoipNetworkRxBandwidth = pcoipNetworkRxBandwidth;
	}

	@XmlAttribute(name = "pcoipNetworkRxBandwidthPeak")
	public Long getPcoipNetworkRxBandwidthPeak() {
		return pcoipNetworkRxBandwidthPeak;
	}

	public void setPcoipNetworkRxBandwidthPeak(Long pcoipNetworkRxBandwidthPeak) {
		this.pcoipNetworkRxBandwidthPeak = pcoipNetworkRxBandwidthPeak;
	}

	@XmlAttribute(name = "pcoipNetworkRxPacketLoss")
	public Long getPcoipNetworkRxPacketLoss() {
		return pcoipNetworkRxPacketLoss;
	}

	public void setPcoipNetworkRxPacketLoss(Long pcoipNetworkRxPacketLoss) {
		this.pcoipNetworkRxPacketLoss = pcoipNetworkRxPacketLoss;
	}

	@XmlAttribute(name = "pcoipNetworkTxBandwidth")
	public Long getPcoipNetworkTxBandwidth() {
		return pcoipNetworkTxBandwidth;
	}

	public void setPcoipNetworkTxBandwidth(Long pcoipNetworkTxBandwidth) {
		this.pcoipNetworkTxBandwidth = pcoipNetworkTxBandwidth;
	}

	@XmlAttribute(name = "pcoipNetworkTxBandwidthActiveLimit")
	public Long getPcoipNetworkTxBandwidthActiveLimit() {
		return pcoipNetworkTxBandwidthActiveLimit;
	}

	public void setPcoipNetworkTxBandwidthActiveLimit(Long pcoipNetworkTxBandwidthActiveLimit) {
		this.pcoipNetworkTxBandwidthActiveLimit = pcoipNetworkTxBandwidthActiveLimit;
	}

	@XmlAttribute(name = "pcoipNetworkTxBandwidthLimit")
	public Long getPcoipNetworkTxBandwidthLimit() {
		return pcoipNetworkTxBandwidthLimit;
	}

	public void setPcoipNetworkTxBandwidthLimit(Long pcoipNetworkTxBandwidthLimit) {
		this.pcoipNetworkTxBandwidthLimit = pcoipNetworkTxBandwidthLimit;
	}

	@XmlAttribute(name = "pcoipNetworkTxPacketLoss")
	public Long getPcoipNetworkTxPacketLoss() {
		return pcoipNetworkTxPacketLoss;
	}

	public void setPcoipNetworkTxPacketLoss(Long pcoipNetworkTxPacketLoss) {
		this.pcoipNetworkTxPacketLoss = pcoipNetworkTxPacketLoss;
	}

	@XmlAttribute(name = "pcoipImagingActiveMinimumQuality")
	public Long getPcoipImagingActiveMinimumQuality() {
		return pcoipImagingActiveMinimumQuality;
	}

	public void setPcoipImagingActiveMinimumQuality(Long pcoipImagingActiveMinimumQuality) {
		this.pcoipImagingActiveMinimumQuality = pcoipImagingActiveMinimumQuality;
	}

	@XmlAttribute(name = "pcoipImagingApex2800Offload")
	public Long getPcoipImagingApex2800Offload() {
		return pcoipImagingApex2800Offload;
	}

	public void setPcoipImagingApex2800Offload(Long pcoipImagingApex2800Offload) {
		this.pcoipImagingApex2800Offload = pcoipImagingApex2800Offload;
	}

	@XmlAttribute(name = "pcoipImagingBytesReceived")
	public Long getPcoipImagingBytesReceived() {
		return pcoipImagingBytesReceived;
	}

	public void setPcoipImagingBytesReceived(Long pcoipImagingBytesReceived) {
		this.pcoipImagingBytesReceived = pcoipImagingBytesReceived;
	}

	@XmlAttribute(name = "pcoipImagingBytesSent")
	public Long getPcoipImagingBytesSent() {
		return pcoipImagingBytesSent;
	}

	public void setPcoipImagingBytesSent(Long pcoipImagingBytesSent) {
		this.pcoipImagingBytesSent = pcoipImagingBytesSent;
	}

	@XmlAttribute(name = "pcoipImagingDecoderCapability")
	public Long getPcoipImagingDecoderCapability() {
		return pcoipImagingDecoderCapability;
	}

	public void setPcoipImagingDecoderCapability(Long pcoipImagingDecoderCapability) {
		this.pcoipImagingDecoderCapability = pcoipImagingDecoderCapability;
	}

	@XmlAttribute(name = "pcoipImagingMegapixel")
	public Long getPcoipImagingMegapixel() {
		return pcoipImagingMegapixel;
	}

	public void setPcoipImagingMegapixel(Long pcoipImagingMegapixel) {
		this.pcoipImagingMegapixel = pcoipImagingMegapixel;
	}

	@XmlAttribute(name = "pcoipImagingNegativeAcknowledgements")
	public Long getPcoipImagingNegativeAcknowledgements() {
		return pcoipImagingNegativeAcknowledgements;
	}

	public void setPcoipImagingNegativeAcknowledgements(Long pcoipImagingNegativeAcknowledgements) {
		this.pcoipImagingNegativeAcknowledgements = pcoipImagingNegativeAcknowledgements;
	}

	@XmlAttribute(name = "pcoipImagingRxBandwidth")
	public Long getPcoipImagingRxBandwidth() {
		return pcoipImagingRxBandwidth;
	}

	public void setPcoipImagingRxBandwidth(Long pcoipImagingRxBandwidth) {
		this.pcoipImagingRxBandwidth = pcoipImagingRxBandwidth;
	}

	@XmlAttribute(name = "pcoipImagingSvgaDevTapFrames")
	public Long getPcoipImagingSvgaDevTapFrames() {
		return pcoipImagingSvgaDevTapFrames;
	}

	public void setPcoipImagingSvgaDevTapFrames(Long pcoipImagingSvgaDevTapFrames) {
		this.pcoipImagingSvgaDevTapFrames = pcoipImagingSvgaDevTapFrames;
	}

	@XmlAttribute(name = "pcoipImagingTxBandwidth")
	public Long getPcoipImagingTxBandwidth() {
		return pcoipImagingTxBandwidth;
	}

	public void setPcoipImagingTxBandwidth(Long pcoipImagingTxBandwidth) {
		this.pcoipImagingTxBandwidth = pcoipImagingTxBandwidth;
	}

	@XmlAttribute(name = "pcoipAudioBytesReceived")
	public Long getPcoipAudioBytesReceived() {
		return pcoipAudioBytesReceived;
	}

	public void setPcoipAudioBytesReceived(Long pcoipAudioBytesReceived) {
		this.pcoipAudioBytesReceived = pcoipAudioBytesReceived;
	}

	@XmlAttribute(name = "pcoipAudioBytesSent")
	public Long getPcoipAudioBytesSent() {
		return pcoipAudioBytesSent;
	}

	public void setPcoipAudioBytesSent(Long pcoipAudioBytesSent) {
		this.pcoipAudioBytesSent = pcoipAudioBytesSent;
	}

	@XmlAttribute(name = "pcoipAudioRxBandwidth")
	public Long getPcoipAudioRxBandwidth() {
		return pcoipAudioRxBandwidth;
	}

	public void setPcoipAudioRxBandwidth(Long pcoipAudioRxBandwidth) {
		this.pcoipAudioRxBandwidth = pcoipAudioRxBandwidth;
	}

	@XmlAttribute(name = "pcoipAudioTxBandwidth")
	public Long getPcoipAudioTxBandwidth() {
		return pcoipAudioTxBandwidth;
	}

	public void setPcoipAudioTxBandwidth(Long pcoipAudioTxBandwidth) {
		this.pcoipAudioTxBandwidth = pcoipAudioTxBandwidth;
	}

	@XmlAttribute(name = "pcoipAudioTxBandwidthLimit")
	public Long getPcoipAudioTxBandwidthLimit() {
		return pcoipAudioTxBandwidthLimit;
	}

	public void setPcoipAudioTxBandwidthLimit(Long pcoipAudioTxBandwidthLimit) {
		this.pcoipAudioTxBandwidthLimit = pcoipAudioTxBandwidthLimit;
	}

	@XmlAttribute(name = "pcoipUsbBytesReceived")
	public Long getPcoipUsbBytesReceived() {
		return pcoipUsbBytesReceived;
	}

	public void setPcoipUsbBytesReceived(Long pcoipUsbBytesReceived) {
		this.pcoipUsbBytesReceived = pcoipUsbBytesReceived;
	}

	@XmlAttribute(name = "pcoipUsbBytesSent")
	public Long getPcoipUsbBytesSent() {
		return pcoipUsbBytesSent;
	}

	public void setPcoipUsbBytesSent(Long pcoipUsbBytesSent) {
		this.pcoipUsbBytesSent = pcoipUsbBytesSent;
	}

	@XmlAttribute(name = "pcoipUsbRxBandwidth")
	public Long getPcoipUsbRxBandwidth() {
		return pcoipUsbRxBandwidth;
	}

	public void setPcoipUsbRxBandwidth(Long pcoipUsbRxBandwidth) {
		this.pcoipUsbRxBandwidth = pcoipUsbRxBandwidth;
	}

	@XmlAttribute(name = "pcoipUsbTxBandwidth")
	public Long getPcoipUsbTxBandwidth() {
		return pcoipUsbTxBandwidth;
	}

	public void setPcoipUsbTxBandwidth(Long pcoipUsbTxBandwidth) {
		this.pcoipUsbTxBandwidth = pcoipUsbTxBandwidth;
	}
}
