package com.calvodex.eum.wpa.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback site (JDK HTTP server) for the browser monitor tests: /index.html with a style sheet,
 * a script and an image; pages can be put or replaced with put(). /app/receivemultipartdata takes
 * file-store uploads (kept in uploads) and answers with a block id. Sets eum.home = home/ and probe
 * mode, as the start does.
 */
public class SitePages implements AutoCloseable {

	public final String base;
	private final HttpServer server;
	private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	public final List<String> uploads = new CopyOnWriteArrayList<String>();

	public SitePages() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		put("/index.html", "<html><head><title>Shop</title><link rel=\"stylesheet\" href=\"style.css\"><script src=\"app.js\"></script></head>"
				+ "<body><h1>Welcome</h1><img src=\"logo.svg\"></body></html>");
		put("/style.css", "h1 { color: #333 }");
		put("/app.js", "var shop = 1;");
		put("/logo.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\"><rect width=\"8\" height=\"8\"/></svg>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/app/receivemultipartdata")) {
				uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				put(path, "<?xml version=\"1.0\"?>\n<DFSR dfsbid=\"" + uploads.size() + "\" dfsfp=\"upload" + uploads.size() + "\">\n</DFSR>");
			}
			String page = pages.get(path);
			byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "text/javascript"
					: path.endsWith(".svg") ? "image/svg+xml" : "text/html");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void put(String path, String page) {
		pages.put(path, page);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
