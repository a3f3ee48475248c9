/*
 * Works out the local agent's web address from the port settings in conf/eumPorts.conf and opens
 * its settings page in the desktop browser. launchEumWeb and main load the ports through
 * loadPortProps and the shared eumPortProps, choose http or https, print the address and hand the
 * page URL to displayURL. displayURL starts rundll32 on Windows and netscape elsewhere.
 * launchEumBestPractices opens a fixed page once and records that with a lock file.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class LaunchWebConsole {
	private LaunchWebConsole(){
	}
	/**
	 * Starts true and is reset by each checkwindows call, so its value only reflects the platform
	 * after checkwindows has run.
	 */
	public static boolean isWindows = true;
	private static final String  WIN_ID    = "Windows";
	private static final String  WIN_PATH  = "rundll32";
	private static final String	WIN_FLAG  = "url.dll,FileProtocolHandler";
	private static final String  UNIX_PATH = "netscape";
	private static final String  UNIX_FLAG = "-remote openURL";

	/**
	 * Shared by every loader in this class; each later load adds or overwrites keys without
	 * clearing earlier ones.
	 */
	private static Properties eumPortProps = new Properties();

	public static boolean displayURL(String url) 
	{ 
		boolean windows = isWindowsPlatform(); 
		String cmd = null; 
		try 
		{ 
			if (windows) 
			{         
				// cmd = 'rundll32 url.dll,FileProtocolHandler http://...'
				String curl = "";
				if(url.startsWith("file")){
					StringBuilder sBui = new StringBuilder();
					sBui.append("file://");
					sBui.append(url.substring(6));
					curl = sBui.toString();
					url = curl;
				}
				cmd = WIN_PATH + " " + WIN_FLAG + " " + url; 
				Runtime.getRuntime().exec(cmd); 
				return true; 
			} 
			else 
			{  
				// Assume Unix or Linux 
				boolean found = false; 
					// First asks a running browser to open the URL remotely; exit code 0 means it
					// accepted.
					cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")"; 
					Process p = Runtime.getRuntime().exec(cmd); 
					// wait for exit code -- if it's 0, command worked, 
					// otherwise we need to start the browser up. 
					int exitCode = p.waitFor(); 
					if (exitCode == 0){ 
						found = true; 
					}
					else { 
						// Command failed, start up the browser 
						cmd = UNIX_PATH + " " + url; 
						// The remote call failed, so a new browser process is started with the URL
						// and waited on.
						p = Runtime.getRuntime().exec(cmd); 
						exitCode = p.waitFor();
						if (exitCode == 0) 
						{ 
							found = true;                     
						} 
					} 
				if (found) { 
					return true; 
				} else { 
					return false;
				} 
			} 
		} 
		catch (Exception x) 
		{ 
			// Any failure, such as a missing program or an interrupted wait, is reported as false.
			return false; 
		} 
	} 

	public static boolean isWindowsPlatform() 
	{ 
		String os = System.getProperty("os.name"); 
		// A missing os.name counts as not Windows.
		if (os != null && os.startsWith(WIN_ID)) { 
			return true; 
		} else { 
			return false; 
		} 
	}

	public static void checkwindows(){
		String name = System.getProperty("os.name");
		// Accepts either capitalization, unlike isWindowsPlatform.
		isWindows = (name.startsWith("Windows")) || (name.startsWith("windows"));
	}

	public static void loadPortProps(String path){
		checkwindows();
		try{
			if(!isWindows){
				// The path separator follows the platform; a missing or unreadable file is ignored
				// and leaves the properties as they were.
				try (FileInputStream in = new FileInputStream(new File(path+"/conf/eumPorts.conf"))) { eumPortProps.load(in); }
			}else{
				try (FileInputStream in = new FileInputStream(new File(path+"\\conf\\eumPorts.conf"))) { eumPortProps.load(in); }
			}
		}catch(Exception ex){
		}
	}
	public static void launchEumWeb(){
		loadPortProps(".");
		String webserverport = eumPortProps.getProperty("eum.http.port");
		String sslport = eumPortProps.getProperty("eum.https.port");
		checkwindows();
		// With no braces this if governs only the try block below. It reloads the file from the
		// working directory when the http port is missing or "0", the https port is missing, or
		// eum.clientlaunch.http is unset.
		if(webserverport == null || webserverport.equals("0") || sslport == null || System.getProperty("eum.clientlaunch.http") == null)
				try{
				if (isWindows){
					try (FileInputStream in = new FileInputStream(new File(".\\conf\\eumPorts.conf"))) { eumPortProps.load(in); }
				}else{
					try (FileInputStream in = new FileInputStream(new File("./conf/eumPorts.conf"))) { eumPortProps.load(in); }
				}
				webserverport = eumPortProps.getProperty("eum.http.port");
				sslport = eumPortProps.getProperty("eum.https.port");
				// Copies the file's launch setting into the system property, defaulting to "true"
				// when the file lacks it.
				System.setProperty("eum.clientlaunch.http",eumPortProps.getProperty("eum.clientlaunch.http","true"));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		String hostName = "localhost";
		try{
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException exx){
			exx.printStackTrace();
		}
		String strProtocol = "http";
		// An explicit "false" forces https with the https port, even when that port is null.
		if(System.getProperty("eum.clientlaunch.http") != null
			&& System.getProperty("eum.clientlaunch.http").equals("false")){
			strProtocol = "https";
			webserverport = sslport;
		}
		if((webserverport == null || webserverport.trim().equals("") || webserverport.equals("0")) && (sslport != null && !sslport.equals("0"))){
			strProtocol = "https";
			webserverport = sslport;
		}
		EUMLog.consolePrintln("Connect to " + strProtocol + "://" + hostName + ":" + webserverport + "/");
		LaunchWebConsole.displayURL(strProtocol + "://" + hostName + ":" + webserverport + "/monitoragent/agentSettings.jsp");

	}
	public static void main(String args[]){
		// args[0] is the base directory and must be present; the steps match launchEumWeb but are
		// rooted there.
		loadPortProps(args[0]);
		String webserverport = eumPortProps.getProperty("eum.http.port");
		String sslport = eumPortProps.getProperty("eum.https.port");
		checkwindows();
		if(webserverport == null || webserverport.equals("0") || sslport == null || System.getProperty("eum.clientlaunch.http") == null)
				
				try{
					if (isWindows){
						try (FileInputStream in = new FileInputStream(new File(args[0]+"\\conf\\eumPorts.conf"))) { eumPortProps.load(in); }
					}else{
						try (FileInputStream in = new FileInputStream(new File(args[0]+"/conf/eumPorts.conf"))) { eumPortProps.load(in); }
					}
					webserverport = eumPortProps.getProperty("eum.http.port");
					sslport = eumPortProps.getProperty("eum.https.port");
					System.setProperty("eum.clientlaunch.http",eumPortProps.getProperty("eum.clientlaunch.http","true"));
				}catch(Exception ex){
					ex.printStackTrace();
				}
		String hostName = "localhost";
		try{
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException exx){
			exx.printStackTrace();
		}
		String strProtocol = "http";
		if(System.getProperty("eum.clientlaunch.http") != null
			&& System.getProperty("eum.clientlaunch.http").equals("false")){
			strProtocol = "https";
			webserverport = sslport;
		}
		if((webserverport == null || webserverport.trim().equals("") || webserverport.equals("0")) && (sslport != null && !sslport.equals("0"))){
			strProtocol = "https";
			webserverport = sslport;
		}
		EUMLog.consolePrintln("Connect to " + strProtocol + "://" + hostName + ":" + webserverport + "/");
		displayURL(strProtocol + "://" + hostName + ":" + webserverport + "/monitoragent/agentSettings.jsp");

	}
	
	public static void launchEumBestPractices(){
		StringBuilder eumlckFileStr = new StringBuilder(".");
		eumlckFileStr.append(File.separator);
		eumlckFileStr.append("conf");
		eumlckFileStr.append(File.separator);
		eumlckFileStr.append("bestPrac.lck");
		File eumlckFile = new File(eumlckFileStr.toString());
		// The lock file is created only after displayURL returns true, so a failed launch is tried
		// again on the next call.
		if(!eumlckFile.exists()){
			try{
			boolean isBestPracLaunched = LaunchWebConsole.displayURL("http://www.product-vendor.example/products/eum-bestpractices.html");
			if(isBestPracLaunched){
				eumlckFile.createNewFile();
			}
			}catch(IOException ie){
				ie.printStackTrace();
			}

		}
	}
}
