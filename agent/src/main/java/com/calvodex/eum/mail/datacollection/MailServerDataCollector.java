/*
 * Dispatches a mail-server check by the "mt" config value. SMTP, POP and IMAP go straight to their
 * own collector. A MAIL type sends through SMTP and, if that succeeds and fetching is enabled,
 * fetches the mail back through POP3 or IMAP. Unknown types and exceptions yield null.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

public class MailServerDataCollector implements DataCollectorInterface{
	
	private String module="COMMONDC";

	public MailServerDataCollector(){
		try{
			
			EUMLog.log(module, "MailServer Instance Called");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public HashMap startDatacollection(Hashtable config) {
		try{
			String type = config.get("mt")+"";
			EUMLog.log(module, config.get("mid")+" [ Mail Server ] [ DC Called ] TYPE : "+type);
			// equalsIgnoreCase accepts "mail" in any case, but startsWith is case-sensitive, so
			// "MAIL_X" matches and "mail_x" does not.
			if(type.equalsIgnoreCase("MAIL") || type.startsWith("MAIL")){
				DataCollectorInterface smtp = new SMTPDataCollector();
				// The caller's fetchEnabled is read before the put below forces it to "true" for
				// the SMTP collector, so the original value still decides whether a fetch follows.
				String fetchEnabled = "false";
				if(config.containsKey("fetchEnabled")){
					config = Util.replaceValues(config, "fetchEnabled");
					fetchEnabled = config.get("fetchEnabled")+"";
				}
				config = Util.replaceValues(config, "authRequired");
				config = Util.replaceValues(config, "sslEnabled");
				config = Util.replaceValues(config, "fsSSLEnabled");
				config.put("fetchEnabled", "true");
				HashMap result = smtp.startDatacollection(config);
				String smtpAvailability = result.get("availability")+"";
				EUMLog.log(module, "MAIL SERVER SMTP RESULT : "+smtpAvailability);
				// The fetch runs only when SMTP reported availability "1"; otherwise the SMTP
				// result is returned as is.
				if(smtpAvailability.equals("1")){
					if(fetchEnabled.equalsIgnoreCase("true") || fetchEnabled.equalsIgnoreCase("yes")){
						String fetchType = config.get("fetchType")+""; //1 IS POP 2 IS IMAP
						Hashtable popConfig = new Hashtable();
						// The fs* values are copied onto the key names the POP3 and IMAP
						// collectors read. port and sslPort both get fsport, so either connection
						// mode uses it, and an absent key becomes the text "null".
						popConfig.putAll(config);
						popConfig.put("smtpRespTime", result.get("smtpRespTime")+"");
						popConfig.put("a" , config.get("fsHost")+"");
						popConfig.put("port", config.get("fsport")+"");
						popConfig.put("sslPort", config.get("fsport")+"");
						popConfig.put("sslEnabled", config.get("fsSSLEnabled")+"");
						popConfig.put("tlsEnabled", config.get("fsTLSEnabled")+"");
						popConfig.put("userName", config.get("fsUserName")+"");
						popConfig.put("password", config.get("fsPassword")+"");
						// A fetchType other than "1" or "2" leaves result as the SMTP map.
						if(fetchType.equalsIgnoreCase("1")){
							DataCollectorInterface pop = new POP3DataCollector();
							result = pop.startDatacollection(popConfig);
						} else if(fetchType.equalsIgnoreCase("2")){
							DataCollectorInterface imap = new IMAPDataCollector();
							result = imap.startDatacollection(popConfig);
						}
						return result;
					} else{
						return result;
					}
				} else {
					return result;
				}
			} else if(type.equalsIgnoreCase("SMTP")){
				SMTPDataCollector smtp = new SMTPDataCollector();
				return smtp.startDatacollection(config);
			} else if(type.equalsIgnoreCase("POP")){
				POP3DataCollector pop = new POP3DataCollector();
				return pop.startDatacollection(config);
			} else if(type.equalsIgnoreCase("IMAP")){
				IMAPDataCollector imap = new IMAPDataCollector();
				return imap.startDatacollection(config);
			}
		}catch(Exception e){
			e.printStackTrace();
			EUMLog.log(module, "Exception in MAIL SERVER DC : "+Util.getStackTrace(e));
		}
		return null;
	}

	
}
