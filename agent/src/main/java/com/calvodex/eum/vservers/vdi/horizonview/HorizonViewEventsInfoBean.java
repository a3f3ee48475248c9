package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * An event of the pod (HorizonView EventsInfo).
 */
public class HorizonViewEventsInfoBean {

	private long eventId;

	@XmlAttribute(name = "eventId")
	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
}
