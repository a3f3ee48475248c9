/*
 * Tomcat realm that accepts a user only when the agent's server confirms the supplied credentials
 * as a valid API key. authenticate rejects credentials that are null or not 35 characters long,
 * then posts method=isValidAPIKey to the /Agent endpoint at the host and port held in Util. On
 * success it returns a GenericPrincipal with no roles; the password and principal lookups return
 * null.
 */
package com.calvodex.eum.agent.realm;

import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.security.Principal;
import java.util.ArrayList;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class EUMAuthenticatorRealm extends RealmBase
{
	String module = "AGENT";

	@Override
	protected String getPassword(String username)
	{
		return null;
	}

	@Override
	protected Principal getPrincipal(String username)
	{
		return null;
	}

	@Override
	public Principal authenticate(String username, String credentials)
	{
		try
		{
			if (credentials == null || credentials.length() != 35)
			{
				EUMLog.log(module, "EUMAuthenticatorRealm :: authenticate() :: Invalid User=" + username + " or API Key");
				return null;
			}

			final String url = "https://" + Util.hostname + ":" + Util.portNo + "/Agent";
			URLConnector connector = new URLConnector(Util.setProperties(credentials), "AGENT", "LOGINAGENT", 2, 2);
			connector.setMethod("POST");
			String loginResponse = connector.send(url, "method=isValidAPIKey");
			if (loginResponse == null || loginResponse.startsWith("ERROR") || loginResponse.equals("INVALID KEY"))
			{
				return null;
			}
			// When the last recorded error was an invalid key, the key that just validated is
			// saved to file and cache.
			if (Util.errorMessage.equals("eum.login.error.invalid.key"))
			{
				Util.updateAPIKeyInFileandCache(credentials);
			}
			ArrayList<String> list = new ArrayList<String>();
			return new GenericPrincipal(username, credentials, list);
		}
		catch (Exception ex)
		{
			EUMLog.log(module, "EUMAuthenticatorRealm :: authenticate() :: Exception notified :: " + ex.getMessage());
		}
		return null;
	}

}
