/*
 * Turns one ISPDCBean holding a traceroute result into a JAXB-annotated tree (a DC root with an
 * optional LocationData child) and serializes it to XML. format copies the bean's identity and
 * script fields. If the bean reports availability 0 it stops there. Otherwise it recomputes
 * availability from the last hop, writes a failure reason and error code naming the nearest hop
 * that answered, and fills LocationData with latency, jitter, packet loss, distinct AS numbers and
 * host names. getXMLString marshals whatever dc the latest format call left, so format must run
 * first.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.ISPDCBean;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class ISPDataFormatter {

    /**
     * Replaced by every format call and read by getXMLString; it stays null until format has run
     * once.
     */
    DC dc = null;
    private String logModule = "COMMONDC";

    @XmlRootElement(name = "DC")
    private static class DC {

        private String mid;
        private String locid;
        private long ct;
        private String mt;
        private int availability;
        private int script_availability;
        private long script_responsetime;
        private int error_code;
        private String script_message;
        private long responseTime;
        /**
         * Boxed, so a null from the bean drops the discovery attribute instead of writing false.
         */
        private Boolean discovery;
        private String traceroute;
        private String reason;
        private String hop_details;
        private String asnDetails;
        private LocationData locationData;
        private long dctime;

        @XmlAttribute
        public long getDcTime() {
            return dctime;
        }

        @XmlAttribute
        public String getAsnDetails() {
            return asnDetails;
        }

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getMt() {
            return mt;
        }

        @XmlAttribute
        public int getAvailability() {
            return availability;
        }

        @XmlAttribute(name = "script_availability")
        public int getScript_availability() {
            return script_availability;
        }

        @XmlAttribute(name = "script_responsetime")
        public long getScript_responsetime() {
            return script_responsetime;
        }

        @XmlAttribute(name = "error_code")
        public int getError_code() {
            return error_code;
        }

        @XmlAttribute(name = "reason")
        public String getReason() {
            return reason;
        }

        @XmlAttribute(name = "hop_details")
        public String getHop_details() {
            return hop_details;
        }

        @XmlAttribute(name = "script_message")
        public String getScript_message() {
            return script_message;
        }

        @XmlAttribute
        public long getResponseTime() {
            return responseTime;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public String getTraceroute() {
            return traceroute;
        }

        @XmlElement(name = "LocationData")
        public LocationData getConfigData() {
            return locationData;
        }
    }

    /**
     * Latency, jitter and packetLoss are boxed Doubles, so they are left out of the XML when there
     * are no hops to read them from.
     */
    private static class LocationData {

        private long ct;
        private String locationid;
        private int status;
        private Double latency;
        private int hopCount;
        private long mtu;
        private Double jitter;
        private Double packetLoss;
        private int asnumberCount;
        private String asNumbers;
        private String hostNames;
        private String lastHopASNumber;

        @XmlAttribute
        public String getLastHopASNumber() {
            return lastHopASNumber;
        }

        @XmlAttribute
        public String getHostNames() {
            return hostNames;
        }

        @XmlAttribute
        public String getAsNumbers() {
            return asNumbers;
        }

        @XmlAttribute
        public int getAsnumberCount() {
            return asnumberCount;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getLocationid() {
            return locationid;
        }

        @XmlAttribute
        public int getStatus() {
            return status;
        }

        @XmlAttribute
        public Double getLatency() {
            return latency;
        }

        @XmlAttribute
        public int getHopCount() {
            return hopCount;
        }

        @XmlAttribute
        public long getMtu() {
            return mtu;
        }

        @XmlAttribute
        public Double getJitter() {
            return jitter;
        }

        @XmlAttribute
        public Double getpacketLoss() {
            return packetLoss;
        }
    }

    @XmlRootElement(name = "hops")
    private static class Hops {

        private ArrayList<HopXMLOutput> hops;

        @XmlElement(name = "hop")
        public ArrayList<HopXMLOutput> getHops() {
            return hops;
        }

        public void setHops(ArrayList<HopXMLOutput> hops) {
            this.hops = hops;
        }
    }

    @XmlRootElement(name = "probes")
    private static class Probes {

        private ArrayList<ProbeXMLOutput> probes;

        @XmlElement(name = "probe")
        public ArrayList<ProbeXMLOutput> getProbes() {
            return probes;
        }
        public void setProbes(ArrayList<ProbeXMLOutput> probes) {
            this.probes = probes;
        }
    }

    @XmlRootElement(name = "traceroute")
    private static class TracerouteXMLOutput {

        private String destinationIP;
        private long mtu;
        private String rawTraceOutput;
        private Hops hops;
        private int probeCount;

        @XmlAttribute
        public String getDestinationIP() {
            return destinationIP;
        }

        @XmlAttribute
        public long getMtu() {
            return mtu;
        }

        @XmlAttribute
        public String getRawTraceOutput() {
            return rawTraceOutput;
        }

        @XmlAttribute
        public int getProbeCount() {
            return probeCount;
        }

        @XmlElement(name = "hops")
        public Hops getHops() {
            return hops;
        }
    }

    @XmlRootElement(name = "hop")
    private static class HopXMLOutput {

        private boolean isEmpty = false;
        private int hopNumber;
        private Probes probes;

        @XmlAttribute
        public boolean isEmpty() {
            return isEmpty;
        }

        @XmlAttribute
        public int getHopNumber() {
            return hopNumber;
        }

        @XmlElement(name = "probes")
        public Probes getProbes() {
            return probes;
        }
    }

    @XmlRootElement(name = "probe")
    private static class ProbeXMLOutput {

        String ipAddress;
        String hostName;
        String asNumber;
        Double latency;
        int backHops;

        @XmlAttribute
        public String getIpAddress() {
            return ipAddress;
        }

        @XmlAttribute
        public String getHostName() {
            return hostName;
        }

        @XmlAttribute
        public String getAsNumber() {
            return asNumber;
        }

        @XmlAttribute
        public Double getLatency() {
            return latency;
        }

        @XmlAttribute
        public int getBackHops() {
            return backHops;
        }
    }

    /**
     * Fills dc in a fixed order: the bean fields, the availability recomputed from the hops, the
     * reason and error code, then the metrics and the AS and host lists. Two inner try blocks keep
     * a metrics failure or a list-building failure from discarding the rest of the result.
     */
    public void format(ISPDCBean dcBean) {
        dc = new DC();
        dc.mid = dcBean.getMid();
        dc.locid = dcBean.getLocid();
        dc.ct = dcBean.getCt();
        dc.mt = dcBean.getMt();;
        dc.dctime = dcBean.getDcTime();

        dc.availability = dcBean.getAvailability();
        dc.script_availability = dcBean.getScript_availability();
        dc.script_responsetime = dcBean.getScript_responsetime();
        dc.error_code = dcBean.getError_code();
        dc.script_message = dcBean.getScript_message();
        dc.responseTime = dcBean.getResponseTime();
        dc.discovery = dcBean.getDiscovery();

        // Availability 0 from the bean ends formatting early, so the XML has no LocationData
        // child, traceroute, reason or hop_details.
        if( dc.availability == 0 ){
            return;
        }

        LocationData locationData = new LocationData();
		// If anything outside the inner try blocks throws (for example a null traceroute from the
		// bean), error_code becomes 10002 and no LocationData is attached, because the assignment
		// at the end is never reached.
		try {
			Traceroute traceroute = dcBean.getTraceroute();
			ArrayList<Hop> hops = traceroute.getHops();
			locationData.ct = dcBean.getCt();
			locationData.hopCount = hops.size();
			locationData.mtu = traceroute.getMtu();

			locationData.locationid = dcBean.getLocid();

			// Here the bean's nonzero availability is overwritten by what the hops show. With no
			// hops at all, the result counts as unreachable.
			if (locationData.hopCount == 0) {
				dc.availability = 0;
			}else {
				// The target counts as reached only when the last hop is not empty and its first
				// probe has a nonzero latency. For example, 12.4 gives 1 and 0.0 gives 0. A
				// missing probe or a null latency throws, and the catch below turns that into 0.
				Hop lastHop = hops.get(locationData.hopCount - 1);
				if (lastHop.isEmpty()) {
					dc.availability = 0;
				} else {
					try {
						Probe lastHopProbe = lastHop.getProbes().get(0);
						if (lastHopProbe.getLatency().equals(0.0)) {
							dc.availability = 0;
						} else {
							dc.availability = 1;
						}
					} catch (Exception e) {
						dc.availability = 0;
					}
				}
			}

			locationData.status = dc.availability;
			dc.traceroute = traceroute.getRawTraceOutput();

			if( dc.availability != 1 ) {
				String lastReachableHopInfo = "";
				for( int h=hops.size()-1; h>=0; h-- ){
					Hop hop = hops.get(h);
					if( hop.isEmpty() || hop.getProbes() == null || hop.getProbes().isEmpty() ){
						continue;
					}
					Probe p = hop.getProbes().get(0);
					if( p.getIpAddress() != null && !p.getIpAddress().isEmpty() ){
						lastReachableHopInfo = p.getIpAddress() + " (Hop " + hop.getHopNumber() + ")";
					}
					break;
				}
				if (!lastReachableHopInfo.isEmpty()) {
					dc.reason = "rca.traceroute.failure.with.reason;" + "Param0=" + lastReachableHopInfo;
					dc.hop_details = lastReachableHopInfo;
				} else {
					dc.reason = "rca.traceroute.failure";
					dc.hop_details = "";
				}
				// The raw traceroute output is appended straight after the reason text, with no
				// separator between them.
				dc.traceroute = "Failure;Reason=" + "rca.traceroute.failure" + dc.traceroute ;

				// Picks the error code. A blank destination IP means the name never resolved, so
				// the unknown-host code is used. Otherwise the choice depends on whether a last
				// answering hop was found above.
				if (traceroute.getDestinationIP() == null || traceroute.getDestinationIP().trim().equals("")) {
					dc.error_code = Constants.DC_UNKOWNHOST_ERR;
				} else {
					if (dc.reason.contains("rca.traceroute.failure.with.reason")) {
						dc.error_code = Constants.PING_100_PERCENT_PACKETLOSS_WITH_LAST_CONNECTED_HOP;
					} else {
						dc.error_code = Constants.PING_100_PERCENT_PACKETLOSS;
					}
				}
			} else {
				dc.traceroute = "Status=Success;Reason=rca.server.reachable" + dc.traceroute ;
			}
			if( traceroute.getAsnDetails() != null ){
				dc.asnDetails = Util.escapeXML(traceroute.getAsnDetails().toString());
			}
			// Runs in its own try so that a hop without probes only resets latency to 0, jitter to
			// 0 and packet loss to -1, and collection of the AS and host lists still goes ahead.
			try {
				if( locationData.hopCount > 0 ) {
					Hop lastHop = hops.get(locationData.hopCount - 1);
					// Reads the first probe of the last hop again. An empty probe list throws here
					// and the catch substitutes the default values.
					Probe lastHopProbe = lastHop.getProbes().get(0);
					locationData.latency = lastHopProbe.getLatency();
					locationData.jitter = dcBean.getJitter();
					locationData.packetLoss = dcBean.getPacketLoss();
					if( lastHopProbe.getAsNumber() != null ){
						locationData.lastHopASNumber = lastHopProbe.getAsNumber();
					}
				}
			} catch (Exception e) {
				locationData.latency = 0.00;
				locationData.jitter = 0.00;
				locationData.packetLoss = -1.00;
				EUMLog.log(logModule, dc.mid + ": Exception getting latency and jitter" + Util.getStackTrace(e));
			}

			try {
				StringBuilder asNumberBuilder = new StringBuilder();
				StringBuilder hostNamesBuilder = new StringBuilder();
				HashSet<String> distinctASNumbers = new HashSet<>();
				for (Hop hop : hops) {
					for (Probe probe : hop.getProbes()) {
						String asNumber = probe.getAsNumber();
						if (asNumber != null && !asNumber.equals("*") && !distinctASNumbers.contains(asNumber)) {
							asNumberBuilder.append(asNumber).append(",");
							locationData.asnumberCount++;
							distinctASNumbers.add(asNumber);
						}
						String hostName = probe.getHostName();
						if (hostName != null && !hostName.equals(probe.getIpAddress())) {
							hostNamesBuilder.append(hostName).append(",");
						}
						String ipAddress = probe.getIpAddress();
						if (ipAddress != null) {
							hostNamesBuilder.append(ipAddress).append(",");
						}
					}
				}
				// "-" stands in for an empty list, so the attribute is still written.
				if (asNumberBuilder.length() == 0) {
					asNumberBuilder.append("-");
				}
				if (hostNamesBuilder.length() == 0) {
					hostNamesBuilder.append("-");
				}
				// An unreachable result reports hopCount 0 even though hops were traced and
				// collected.
				if (dc.availability == 0) {
					locationData.hopCount = 0;
				}
				locationData.asNumbers = asNumberBuilder.toString();
				locationData.hostNames = hostNamesBuilder.toString();
			} catch (Exception e) {
				EUMLog.log(logModule, dc.mid + ": Exception getting Hostnames and AS Numbers" + Util.getStackTrace(e));
			}
			dc.locationData = locationData;
		} catch (Exception e) {
			dc.error_code = 10002;
			EUMLog.log(logModule, dc.mid + ": Exception formatting datacollection output" + Util.getStackTrace(e));
		}
		
    }

    /**
     * Builds a new JAXBContext on every call and marshals with indentation. A JAXBException is
     * logged and the method returns null.
     */
    public String getXMLString() {
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            EUMLog.log(logModule, dc.mid + ": Exception getting XML String" + Util.getStackTrace(e));
        }
        return xmlString;
    }
}
