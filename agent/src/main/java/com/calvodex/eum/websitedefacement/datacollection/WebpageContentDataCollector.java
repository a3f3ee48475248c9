package com.calvodex.eum.websitedefacement.datacollection;

import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Passive security checks on the HTML of a page during a site scan. The findings of all pages
 * are gathered in one map: assertion name to the list of findings, each "page url : element".
 */
public class WebpageContentDataCollector {

    public static HashMap webPageContentScan(String url, String html, HashMap htmlBasedAssertions, HashMap config) {
        if (htmlBasedAssertions == null) {
            htmlBasedAssertions = new HashMap();
        }
        try {
            Document doc = Jsoup.parse(html, url);
            boolean https = url.toLowerCase().startsWith("https:");
            String host = new URI(url).getHost();
            for (Element element : doc.select("script[src], img[src], iframe[src], link[rel=stylesheet][href]")) {
                String resource = element.hasAttr("src") ? element.absUrl("src") : element.absUrl("href");
                if (https && resource.toLowerCase().startsWith("http:")) {
                    add(htmlBasedAssertions, "mixedContent", url, element);
                }
            }
            for (Element form : doc.select("form")) {
                String action = form.absUrl("action");
                if (action.toLowerCase().startsWith("http:") && (https || !form.select("input[type=password]").isEmpty())) {
                    add(htmlBasedAssertions, "insecureFormAction", url, form);
                }
            }
            for (Element password : doc.select("input[type=password]")) {
                String autocomplete = password.attr("autocomplete").toLowerCase();
                if (!autocomplete.equals("off") && !autocomplete.equals("new-password")) {
                    add(htmlBasedAssertions, "passwordAutocomplete", url, password);
                }
            }
            for (Element link : doc.select("a[target=_blank]")) {
                String rel = link.attr("rel").toLowerCase();
                if (!rel.contains("noopener") && !rel.contains("noreferrer")) {
                    add(htmlBasedAssertions, "targetBlankWithoutNoopener", url, link);
                }
            }
            for (Element script : doc.select("script[src]")) {
                String scriptHost = hostOf(script.absUrl("src"));
                if (scriptHost != null && !scriptHost.equalsIgnoreCase(host) && !script.hasAttr("integrity")) {
                    add(htmlBasedAssertions, "scriptWithoutIntegrity", url, script);
                }
            }
        } catch (Exception e) {
            WebsiteDefacementUtil.log("WebpageContentDataCollector - exception while scanning " + url, e);
        }
        return htmlBasedAssertions;
    }

    private static String hostOf(String resource) {
        try {
            return new URL(resource).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static void add(HashMap htmlBasedAssertions, String assertion, String url, Element element) {
        List<String> findings = (List<String>) htmlBasedAssertions.get(assertion);
        if (findings == null) {
            findings = new ArrayList<String>();
            htmlBasedAssertions.put(assertion, findings);
        }
        // the opening tag is enough to find the element
        String tag = element.outerHtml();
        int end = tag.indexOf('>');
        findings.add(url + " : " + (end > 0 ? tag.substring(0, end + 1) : tag));
    }
}
