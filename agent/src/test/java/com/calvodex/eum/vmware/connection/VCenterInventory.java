package com.calvodex.eum.vmware.connection;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The vCenter stand-in's inventory (src/test/resources/vcenter/inventory.xml) served for https://127.0.0.1:443, and
 * the monitors run against it through the type to class dispatch (conf/classes.conf), as the start does.
 */
public final class VCenterInventory {

	public static final String USER = "administrator@vsphere.local";
	public static final String PASSWORD = "Secret-1";

	private VCenterInventory() {
	}

	/** Copies the inventory into dir as the file of 127.0.0.1:443 and points the stand-in at dir. */
	public static Path copyTo(Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		System.setProperty("vcenter.inventory.dir", dir.toString());
		Path file = dir.resolve("127.0.0.1_443.xml");
		Files.copy(VCenterInventory.class.getResourceAsStream("/vcenter/inventory.xml"), file, StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** A monitor's configuration from key, value pairs; CHILD_IDS is given as JSON text. */
	public static Hashtable<String, Object> config(String... keyValues) {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("locid", "AGENTKEY1");
		config.put("ct", String.valueOf(System.currentTimeMillis()));
		config.put("pollinterval", "300");
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i].equals("CHILD_IDS") ? new JSONObject(keyValues[i + 1]) : keyValues[i + 1]);
		}
		return config;
	}

	public static String base64(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The root element of the report the monitor of type mt writes for config (discovery when asked). */
	public static Element collect(String mt, Hashtable<String, Object> config, boolean discover) throws Exception {
		config.put("mt", mt);
		HashMap<?, ?> result = discover ? ObjectHolder.getDiscoveryInstance(mt).discover(config) : ObjectHolder.getDCInstance(mt).startDatacollection(config);
		String xml = (String) result.get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The first element of that name below root, or null. */
	public static Element child(Element root, String name) {
		return (Element) root.getElementsByTagName(name).item(0);
	}
}
