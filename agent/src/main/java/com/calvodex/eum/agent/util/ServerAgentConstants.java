package com.calvodex.eum.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * The poller's identity and data center settings, kept in conf/serveragent.config (relative to
 * the working directory, which is eum.home).
 *
 * Keys: CUSTOMERID, AGENTUID, MONAGENTID, CATEGORY, SERVER_HOST, SERVER_PORT, SECONDARY_HOST,
 * SECONDARY_PORT, NETWORK_SERVER_HOST, WMS_SERVER, PRODUCT_ID, POLLER_GROUP_KEY, DEEP_DISCOVERY,
 * SERVERMONITOR, DOWNLOAD_SIZE, PROXY, PROXY_HOST, PROXY_PORT, PROXY_USERNAME,
 * PROXY_PASSWORD_ENCRYPTED, ping.decimal.point. The agent version is agent.version in
 * conf/EUMServer.properties.
 */
public class ServerAgentConstants
{
	public static final String SERVER_AGENT_CONFIG = "." + File.separator + "conf" + File.separator + "serveragent.config";
	private static final String EUM_SERVER_PROPERTIES = "." + File.separator + "conf" + File.separator + "EUMServer.properties";
	private static final String RBM_CREDENTIAL_PROFILE_CONFIG = "." + File.separator + "conf" + File.separator + "rbmcredentialprofile.config";

	// Paths on the data center
	public static String ra_url = "/plus/RegisterAgent";
	public static String pcr_url = "/plus/PollerConfigReceiver";
	public static String su_url = "/plus/PollerStatusUpdater";
	public static String pis_url = "/plus/PollerInitServlet";
	public static String dr_url = "/login/downloadRecorder.do";
	public static String dah_url = "/plus/DataAgentHandlerServlet";
	public static String pu_url = "/plus/PluginStatusUpdater";
	public static String rbm_pu_url = "/plus/RBMPluginStatusUpdater";
	public static String ws_url = "/plus/RBMWebSocket";

	public static String pROTOCOL = "https";

	// Plugin status interval (5 minutes)
	public static Long pROBE_SERVER_POLLTIME = 5L * 60 * 1000;

	// Dependency states kept in the RBM browserDetails file
	public static String moduleAvailable = "available";
	public static String moduleNotAvailable = "notavailable";

	private static Properties agentConfig = load(SERVER_AGENT_CONFIG);

	// Decimal separator the system's ping accepts for -i (switched by Util.switchPingDecimalPoint)
	public static String ping_decimal_point = agentConfig.getProperty("ping.decimal.point", ".");

	public static String sECONDARY_HOST = agentConfig.getProperty("SECONDARY_HOST", getServerHost());
	public static String sECONDARY_PORT = agentConfig.getProperty("SECONDARY_PORT", getServerPort());

	public static Properties rbmCredentialProfileConfig = load(RBM_CREDENTIAL_PROFILE_CONFIG);

	private static boolean proxyNeeded = "true".equalsIgnoreCase(agentConfig.getProperty("PROXY"));
	private static String proxyHost = agentConfig.getProperty("PROXY_HOST", "");
	private static String proxyPort = agentConfig.getProperty("PROXY_PORT", "");
	private static String proxyUser = agentConfig.getProperty("PROXY_USERNAME", "");
	private static String proxyPwd = decryptProxyPassword(agentConfig);

	private static String wmsparams = "";
	private static String agentVersion = null;

	private static Properties load(String fileName)
	{
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(fileName))
		{
			props.load(in);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "[ ServerAgentConstants ] Unable to read " + fileName + " : " + e);
		}
		return props;
	}

	private static String decryptProxyPassword(Properties config)
	{
		String encrypted = config.getProperty("PROXY_PASSWORD_ENCRYPTED", "");
		if(encrypted.isEmpty())
		{
			return "";
		}
		return Util.getAesDecryptedHexString(encrypted, config.getProperty("CUSTOMERID", ""));
	}

	// A copy of the settings; change it and hand it to setAgentConfig to save it
	public static synchronized Properties getAgentConfig()
	{
		Properties copy = new Properties();
		copy.putAll(agentConfig);
		return copy;
	}

	public static synchronized void setAgentConfig(Properties config)
	{
		try(OutputStream out = new FileOutputStream(SERVER_AGENT_CONFIG))
		{
			config.store(out, null);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "[ ServerAgentConstants ] Unable to write " + SERVER_AGENT_CONFIG + " : " + Util.getStackTrace(e));
		}
		Properties copy = new Properties();
		copy.putAll(config);
		agentConfig = copy;
	}

	private static String get(String key, String def)
	{
		return agentConfig.getProperty(key, def);
	}

	public static String getCustomerID()
	{
		return get("CUSTOMERID", "");
	}

	public static String getAgentUniqueID()
	{
		return get("AGENTUID", "");
	}

	public static String getMonAgentID()
	{
		return get("MONAGENTID", "");
	}

	public static int getCategory()
	{
		return Util.parseInt(get("CATEGORY", "4"), 4);
	}

	public static String getServerHost()
	{
		return get("SERVER_HOST", "localhost");
	}

	public static String getServerPort()
	{
		return get("SERVER_PORT", "443");
	}

	public static String getNetworkServerHost()
	{
		return get("NETWORK_SERVER_HOST", getServerHost());
	}

	public static String getWmsServer()
	{
		return get("WMS_SERVER", getServerHost());
	}

	public static String getProductId()
	{
		return get("PRODUCT_ID", "");
	}

	public static String getWmsparams()
	{
		return wmsparams;
	}

	public static void setWmsparams(String params)
	{
		wmsparams = params;
	}

	// null when the poller belongs to no group
	public static String getPollerGroupKey()
	{
		return get("POLLER_GROUP_KEY", null);
	}

	// null when not configured, so the parameter is left out
	public static Boolean isPollerDeepDiscoveryEnabled()
	{
		String value = get("DEEP_DISCOVERY", null);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	// "true" when the server agent is to be installed along with the poller
	public static String getInstallServerMonitor()
	{
		return get("SERVERMONITOR", "false");
	}

	public static long getProbeServerPollTime()
	{
		return pROBE_SERVER_POLLTIME;
	}

	// Largest response in bytes a check may download on the poller
	public static long getDownloadSize()
	{
		return Util.parseLong(get("DOWNLOAD_SIZE", ""), 5L * 1024 * 1024);
	}

	public static String getCredentialProfile(String key)
	{
		return rbmCredentialProfileConfig == null ? null : rbmCredentialProfileConfig.getProperty(key);
	}

	public static boolean isProxyNeeded()
	{
		return proxyNeeded;
	}

	public static String getProxyHost()
	{
		return proxyHost;
	}

	public static String getProxyPort()
	{
		return proxyPort;
	}

	public static String getProxyUser()
	{
		return proxyUser;
	}

	public static String getProxyPwd()
	{
		return proxyPwd;
	}

	public static void setProxyDetails(String host, String port, String user, String pwd)
	{
		proxyHost = host;
		proxyPort = port;
		proxyUser = user;
		proxyPwd = pwd;
		proxyNeeded = true;
	}

	public static String getAgentVersion()
	{
		if(agentVersion == null)
		{
			loadAgentVersionInfo();
		}
		return agentVersion;
	}

	// Reads agent.version from conf/EUMServer.properties again (it changes on upgrade)
	public static String loadAgentVersionInfo()
	{
		agentVersion = load(EUM_SERVER_PROPERTIES).getProperty("agent.version", "");
		return agentVersion;
	}

	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch(Exception e)
		{
			return "localhost";
		}
	}

	public static String getFQDN()
	{
		try
		{
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(Exception e)
		{
			return getHostName();
		}
	}

	public static String getLocalIpAddr()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception e)
		{
			return "127.0.0.1";
		}
	}

	public static String getMACAddress()
	{
		try
		{
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if(mac == null)
			{
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < mac.length; i++)
			{
				sb.append(String.format("%02X", mac[i])).append(i < mac.length - 1 ? "-" : "");
			}
			return sb.toString();
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public static String getAgentPlatform()
	{
		return Util.isWindows() ? "windows" : "linux";
	}

	public static String getAgentOSDetails()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}

	// The distribution's name on Linux (PRETTY_NAME of /etc/os-release), else the OS name
	public static String getAgentOSFlavour()
	{
		if(!Util.isWindows())
		{
			try
			{
				for(String line : Files.readAllLines(Paths.get("/etc/os-release")))
				{
					if(line.startsWith("PRETTY_NAME="))
					{
						return line.substring("PRETTY_NAME=".length()).replace("\"", "").trim();
					}
				}
			}
			catch(Exception e)
			{
				// no os-release: the OS name below
			}
		}
		return System.getProperty("os.name");
	}
}
