package com.calvodex.eum.discovery;

import com.calvodex.eum.agent.commframework.poller.DeepDiscoveryTask;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Deep discovery of a web site: loads the page of the configured URL ("a", else "url") and lists
 * the links it holds to pages of the same host, each as url and title, for the server to offer as
 * monitors.
 */
public class EumAgentDiscovery {

	private static final String MODULE = "DEBUG";

	private Hashtable props = new Hashtable();

	public void setProps(Hashtable props) {
		this.props = props;
	}

	public List<Properties> discoverUrl() {
		List<Properties> result = new ArrayList<>();
		String url = props.get("a") != null ? "" + props.get("a") : (props.get("url") != null ? "" + props.get("url") : null);
		if (url == null) {
			EUMLog.log(MODULE, "EumAgentDiscovery : no url to discover in " + props.keySet());
			return result;
		}
		try {
			int timeoutSeconds = Util.parseInt("" + props.get("t"), 30);
			Document page = Jsoup.connect(url).timeout(timeoutSeconds * 1000).get();
			String host = new URL(url).getHost();
			Map<String, String> links = new LinkedHashMap<>();
			for (Element anchor : page.select("a[href]")) {
				String link = anchor.absUrl("href");
				int fragment = link.indexOf('#');
				if (fragment != -1) {
					link = link.substring(0, fragment);
				}
				if (link.startsWith("http") && host.equalsIgnoreCase(new URL(link).getHost()) && !links.containsKey(link)) {
					links.put(link, anchor.text());
				}
			}
			for (Map.Entry<String, String> link : links.entrySet()) {
				Properties discovered = new Properties();
				discovered.setProperty("url", link.getKey());
				discovered.setProperty("title", link.getValue());
				result.add(discovered);
			}
			EUMLog.log(MODULE, "EumAgentDiscovery : " + result.size() + " urls discovered from " + url);
		} catch (Exception e) {
			EUMLog.log(MODULE, "EumAgentDiscovery : Exception while discovering " + url + " : " + Util.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Runs the discovery on the poller's deep discovery thread, which posts the result to the
	 * server.
	 */
	public void asyncDiscover() throws Exception {
		DeepDiscoveryTask.getInstance().beginTask(new JSONObject(props));
	}
}
