package com.calvodex.eum.xen.xenserver.client;

import com.calvodex.eum.util.EUMLog;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Session;

import java.net.URL;

/*
 * A logged-in XenAPI session with a XenServer host, over XML-RPC at https://host:port/.
 */
public class XenConnection {

	private Connection connection;
	private XenClient client;

	public XenConnection(String hostName, int port, String userName, String password) throws Exception {
		connection = new Connection(new URL("https", hostName, port, "/"));
		Session.loginWithPassword(connection, userName, password);
		client = new XenClient(connection);
	}

	public Connection getConnection() {
		return connection;
	}

	public XenClient getClient() {
		return client;
	}

	public void close() {
		try {
			Session.logout(connection);
		} catch (Exception e) {
			EUMLog.log("DEBUG","[XenConnection] Exception while logging out of the session. Error Message :" + e.getMessage());
		}
	}
}
