/*
 * Handles a GET by running an update shell script under server.dir and then exiting the JVM with
 * status 255, but only for allowed callers. The allowed list is a static pipe-separated string of
 * built-in addresses plus the colon-separated agent.allowedips property. A caller passes if its
 * address matches that string as a regex, or equals an entry or starts with one at a dot boundary.
 * Refused requests return with nothing written.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.util.CmdExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class UpdateAgent extends HttpServlet
{
	private static String iplist = null;

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		     String requestip = req.getRemoteAddr();
			
		     // Built on first request only, so later property changes are not seen.
		     if(iplist == null)
		     {
		    	 iplist = "203.0.113.101|203.0.113.102|203.0.113.103|203.0.113.104|203.0.113.105|203.0.113.106|203.0.113.107|203.0.113.108|203.0.113.109|203.0.113.110|203.0.113.111|203.0.113.112|203.0.113.113|203.0.113.114|203.0.113.115|203.0.113.116|203.0.113.117|203.0.113.118|203.0.113.119|203.0.113.120|203.0.113.121|172.31.255.2|203.0.113.122|203.0.113.123|127.0.0.1||203.0.113.124|203.0.113.125|203.0.113.126|203.0.113.127";
					if(System.getProperty("agent.allowedips") != null)
					{
						String newips = System.getProperty("agent.allowedips");
						newips = newips.replace(":", "|");
						iplist=iplist+"|"+newips;
					}
					System.out.println("ALLOWED IP LIST : "+iplist);
			}
			//request validation for ip address
			if(!requestip.matches(iplist))
			{
				boolean blockaccess = true;
				StringTokenizer tokens = new StringTokenizer(iplist, "|");
				while(tokens.hasMoreTokens())
				{
					String token = tokens.nextToken();
					
					if(requestip.equals(token) || (requestip.startsWith(token) && (token.endsWith(".") || requestip.charAt(token.length()) == '.')))
					{
						blockaccess = false;
					}
				}
				
				if(blockaccess)
				{
					System.out.println(requestip + ": Ip is not in the Allowed List. So Returned Back");
					return;
				}
				else
				{
					System.out.println(requestip + ": Ip is not in the Allowed List. But it is Starts With the Allowed IP List. So Proceed for DC");					
				}
			}
			String scriptPath = System.getProperty("server.dir")+File.separator+"site24x7scripts"+File.separator+"UpdateAgentScript.sh";
			String params[] = { scriptPath };
			//executing the script for updating agent
			try {
				CmdExecutor cmdExecutorobj = new CmdExecutor();
				cmdExecutorobj.setParameters(params, new Properties());
				cmdExecutorobj.executeTask();
				// Reached only if the script runs without exception.
				System.exit(255);
			}catch(Exception e) {
				e.printStackTrace();
			}


	}
}
