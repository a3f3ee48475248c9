/*
 * Keeps an in-memory map from domain to Kerberos realm and KDC, and regenerates a krb5 config file
 * from it whenever a new or changed mapping arrives. The static block builds the fixed
 * [libdefaults] section and points the java.security.krb5.conf system property at that file, so
 * JDK Kerberos code reads it. checkAndAddKrbConf normalizes and filters the input, stores it, then
 * calls writeKrb5ConfigFile, which rewrites the whole file and refreshes the JDK's cached config.
 * CustomJaasConfiguration hands every login a Krb5LoginModule entry with refreshKrb5Config set, so
 * logins pick up the rewritten file. Both static methods lock the class, so map updates and file
 * writes don't interleave.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import sun.security.krb5.Config;

public class Krb5Config {
	
	private static final String LOG_MODULE = "URL";
	public static final String KRB5_CONFIG_FILE_PATH = Constants.EUM_DIR + File.separator + "conf"+ File.separator + "s247krb5.conf";
	/**
	 * Milliseconds; written into the file as kdc_timeout = 10000.
	 */
	private static final int KDC_TIMEOUT = 10*1000;
	private static final int KDC_MAX_RETRY = 1;
	private static final StringBuilder LIBDEFAULTS = new StringBuilder();
	/**
	 * Insertion order fixes the order of domains in the generated file; re-putting an existing
	 * domain keeps its first position.
	 */
	private static HashMap<String, Realm> domainRealm = new LinkedHashMap<String, Realm>();
	private static HashSet<Realm> uniqueRealms = new HashSet<Realm>();
	
	private static HashMap<String, String> midVsDomain = new HashMap<String, String>();
	
	
	/**
	 * Runs once on class load, so the property is set before any Kerberos config is read through
	 * this class.
	 */
	static
	{
		LIBDEFAULTS.append("[libdefaults]").append("\n\t")
		.append("kdc_timeout").append(" = ").append(KDC_TIMEOUT).append("\n\t")
		.append("max_retries").append(" = ").append(KDC_MAX_RETRY).append("\n");
		
		//set the property for krb5 config file path
		System.setProperty("java.security.krb5.conf", KRB5_CONFIG_FILE_PATH);
	}
	
	public synchronized static void checkAndAddKrbConf(String domain, String realmName, String kdc) 
	{
		// Strip the principal part, keeping only the realm
		if (realmName != null && realmName.contains("@")) {
			realmName = realmName.substring(realmName.indexOf("@") + 1, realmName.length());
		}
		
		// Check for the duplicates
		if ((domainRealm.containsKey(domain)) && (domainRealm.get(domain).equals(realmName, kdc))) {
			return;
		}
		
		// validate the credentials
		if (realmName == null || realmName.isEmpty() || kdc == null || kdc.isEmpty()) {
			return;
		}
		
		// update domain realm map
		Realm realm = new Realm(realmName, kdc);
		// A changed realm or kdc for a known domain overwrites its entry.
		domainRealm.put(domain, realm);
		
		// update krb5 config file
		writeKrb5ConfigFile();
	}
	
	static class Realm {
		
		private String name;
		private String kdc;
		
		public Realm(String name, String kdc) {
			this.name = name;
			this.kdc = kdc;
		}

		/**
		 * @return the kdc
		 */
		public String getKdc() {
			return kdc;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * These overloads don't take Object, so hash-based collections still compare Realm objects
		 * by identity.
		 */
		public boolean equals(String name, String kdc) {
			return this.name.equals(name) && this.kdc.equals(kdc);
		}
		
		public boolean equals(Realm realm) {
			if (realm != null) {
				return name.equals(realm.getName()) && kdc.equals(realm.getKdc());
			}
			
			return false;
		}
	}
	
	/**
	 * Truncates and rebuilds the file from domainRealm each time, so the file always mirrors the
	 * whole map.
	 */
	private synchronized static void writeKrb5ConfigFile() {
		FileWriter writer = null;

		try {
			writer = new FileWriter(KRB5_CONFIG_FILE_PATH);

			// Realms
			// Domain Realm Map
			HashSet<String> uniqRealms = new LinkedHashSet<String>();
			StringBuilder realms = new StringBuilder();
			StringBuilder domain_realm = new StringBuilder();
			for (String key : domainRealm.keySet()) {
				Realm realm = domainRealm.get(key);

				// Domains sharing a realm name get one [realms] block, using the kdc of the first
				// such domain; e.g. a.com→R/kdc1 then b.com→R/kdc2 writes only kdc = kdc1.
				if (!uniqRealms.contains(realm.getName())) {
					realms.append("\t").append(realm.getName()).append(" = ").append("{\n\t").append("\t\t")
							.append("kdc").append(" = ").append(realm.getKdc()).append("\n\t}").append("\n");
					uniqRealms.add(realm.getName());
				}

				domain_realm.append("\t").append(key).append(" = ").append(realm.getName()).append("\n");
			}

			StringBuilder configContent = new StringBuilder();
			configContent.append(LIBDEFAULTS);
			// Output order is [libdefaults], then [realms], then [domain_realm], separated by
			// blank lines.
			configContent.append("\n\n").append("[realms]").append("\n").append(realms);
			configContent.append("\n\n").append("[domain_realm]").append("\n").append(domain_realm);

			writer.write(configContent.toString());

			// log
			EUMLog.log(LOG_MODULE, "Krb5 Config Successfully written to " + KRB5_CONFIG_FILE_PATH);
		} catch (Exception ex) {
			EUMLog.log(LOG_MODULE, "Execption while writing krb5 file " + Util.getStackTrace(ex));
		} finally {
			try {
				if (writer != null) {
					writer.close();
					// Refresh follows close so the JDK rereads the flushed file; it also runs when
					// writing threw, as long as the writer opened.
					Config.refresh();
				}
			} catch (Exception ex) {
				EUMLog.log(LOG_MODULE, "Execption while closing s247krb5 file stream " + Util.getStackTrace(ex));
			}
		}
	}
	
	public static class CustomJaasConfiguration extends Configuration {
		
		private boolean debug = false;
		public CustomJaasConfiguration(boolean debug) {
			this.debug = debug;
		}
		
		/**
		 * The name is ignored; every application name gets the same single REQUIRED entry, and
		 * with useKeyTab and doNotPrompt false the module asks the callback handler for
		 * credentials.
		 */
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			
			HashMap<String, String> options = new HashMap<>();
			options.put("useKeyTab", "false");
		    options.put("storeKey", "true");
		    options.put("doNotPrompt", "false");
		    options.put("refreshKrb5Config", "true");
		    options.put("debug", String.valueOf(debug));
			
			return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
		}
	}

}
