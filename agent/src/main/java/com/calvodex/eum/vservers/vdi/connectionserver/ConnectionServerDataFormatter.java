package com.calvodex.eum.vservers.vdi.connectionserver;

import com.calvodex.eum.util.EUMLog;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

/**
 * Writes the collected connection server data as the DC XML. ConnectionServerDCData and its parts carry their own XML
 * annotations, so format only takes the snapshot that getXMLString marshals.
 */
public class ConnectionServerDataFormatter {

	private ConnectionServerDCData dc = null;

	public void format(ConnectionServerDCData dcData) {
		dc = dcData;
	}

	/**
	 * Indented XML of the snapshot, or null when marshalling fails.
	 */
	public String getXMLString() {
		String xmlString = null;
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(ConnectionServerDCData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			EUMLog.log("DEBUG", "ConnectionServerDataFormatter: exception while converting to XML: " + e.getMessage());
			e.printStackTrace();
		}
		return xmlString;
	}
}
