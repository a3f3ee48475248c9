package com.calvodex.eum.servermonitor.datacollection;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the output of one HostResourceCommandSet command into XML: an element named after the
 * category under the document's root, with one ROW child per output line whose attributes are
 * the command's column names.
 */
public class ServerMetric {

	private String category;
	private String os;
	private Document doc;
	private long resourceId;
	private List<String> commandOutput = new ArrayList<String>();

	public ServerMetric(String category, String os, Document doc, long resourceId) {
		this.category = category;
		this.os = os;
		this.doc = doc;
		this.resourceId = resourceId;
	}

	public void setCommandOutput(List<String> commandOutput) {
		this.commandOutput = commandOutput;
	}

	public void parseOutput() {
		Element metric = doc.createElement(category);
		metric.setAttribute("os", os);
		metric.setAttribute("resourceId", String.valueOf(resourceId));
		String[] columns = null;
		for (String line : commandOutput) {
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			if (columns == null) {
				columns = line.trim().split("\\s+");
				continue;
			}
			String[] values = line.trim().split("\\s+", columns.length);
			Element row = doc.createElement("ROW");
			for (int i = 0; i < values.length; i++) {
				row.setAttribute(columns[i], values[i]);
			}
			metric.appendChild(row);
		}
		doc.getDocumentElement().appendChild(metric);
	}
}
