package com.calvodex.eum.vservers.vdi.virtualdesktop;

import com.calvodex.eum.util.EUMLog;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

/**
 * Writes the collected virtual desktop data as the DC XML. VirtualDesktopDCData and its parts carry their own XML
 * annotations, so format only takes the snapshot that getXMLString marshals.
 */
public class VirtualDesktopDataFormatter {

	private VirtualDesktopDCData dc = null;

	public void format(VirtualDesktopDCData dcData) {
		dc = dcData;
	}

	/**
	 * Indented XML of the snapshot, or null when marshalling fails.
	 */
	public String getXMLString() {
		String xmlString = null;
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(VirtualDesktopDCData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			EUMLog.log("DEBUG", "VirtualDesktopDataFormatter: exception while converting to XML: " + e.getMessage());
			e.printStackTrace();
		}
		return xmlString;
	}
}
