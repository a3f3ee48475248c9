/*
 * Loads the agent's text, branding and server settings once when the class loads and serves
 * formatted strings from them. loadProps fills the shared static maps: oEMProps from
 * conf/OEM.properties, prop from conf/EUMServer.properties, and keyVsValue from a locale-specific
 * translation file, while pushing thread-pool settings into ObjectHolder. getString and the OEM
 * getters look keys up in oEMProps first and the translation map second, falling back to the key
 * itself. The number helpers share one NumberFormat whose fraction digits are changed and reset
 * around each byte conversion.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class FormatUtil {
	private static NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * loadProps only adds to this map with putAll, so a second call overwrites matching keys but
	 * keeps ones no longer in the file.
	 */
	public static HashMap keyVsValue= new HashMap();
	public static String country            =   "US";
	public static String language           =   "en";
    public static String file_country_language = "EnglishToNative.properties";
    public static  Properties oEMProps          =   new Properties();
    public static  Properties prop              =   new Properties();
	static{
        loadProps();
    }
	public static void loadProps(){
        oEMProps =  Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "OEM.properties");
        if(oEMProps ==  null){
            oEMProps    =   new Properties();
        }

        prop    =   Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties");
        if (prop == null) {
            // Falls back to the same file under a second root directory taken from another system
            // property.
            prop    =   Util.getFileAsProperties(System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator + "EUMServer.properties");
        }
        if (prop != null && prop.containsKey("agent.threadpool")) {
            try {
                if (prop.containsKey("agent.version")) {
                }
                // Any value other than "false", in any letter case, turns the pool on; without the
                // key the holder is left as it was.
                String needed = "" + prop.getProperty("agent.threadpool");
                if (needed != null && needed.equalsIgnoreCase("false")) {
                    ObjectHolder.getInstance().setThreadPollNeeded(false);
                }else {
                    ObjectHolder.getInstance().setThreadPollNeeded(true);
                }
            }catch (Exception e) {
                ObjectHolder.getInstance().setThreadPollNeeded(true);
            }
        }
        if (prop != null && prop.containsKey("agent.threadpoolsize")) {
            int threadSize =    100;
            try {
                // A value that is not an integer, such as "abc", gives 100.
                threadSize  =   Integer.parseInt(""+prop.getProperty("agent.threadpoolsize"));
            }catch (Exception e ) {
                threadSize=100;
            }
            ObjectHolder.getInstance().setThreadPoolSize(threadSize); 
        }
        if (prop != null && prop.containsKey("eum.server.country") && prop.containsKey("eum.server.language")) {
            country                 =   prop.getProperty("eum.server.country");
            language                =   prop.getProperty("eum.server.language");
            if (country != null && language != null) {
                // Both keys must be present; for language "fr" and country "FR" the file becomes
                // EnglishToNative_fr_FR.properties, read from html/fr below.
                if(country.equals("US") && language.equals("en")) {
                    file_country_language   =   "EnglishToNative.properties";
                }else {
                    file_country_language   =   "EnglishToNative_"+language+"_"+country+".properties";
                }
            }
        }
        // The folder is the lower-cased country code, not the language.
        File f  =   new File(System.getProperty("eum.home")+File.separator+"html"+File.separator+country.toLowerCase()+File.separator+file_country_language);
        if(f.exists()) {
            keyVsValue.putAll(Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"html"+File.separator+country.toLowerCase()+File.separator+file_country_language));
        }else {
            // When the locale file is absent, the name is reset and the English file is loaded
            // from html/en.
            file_country_language   =   "EnglishToNative.properties";
            Properties p            =   Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"html"+File.separator+"en"+File.separator+file_country_language);
            if (p != null) {
                keyVsValue.putAll(p);
            }
        }
    }
	public static String getString(String i18nKey){
	    // OEM overrides win over translations; an unknown key comes back unchanged, so
	    // untranslated text still shows.
	    if(oEMProps.containsKey(i18nKey)){
	        return (String)oEMProps.get(i18nKey);
	    }else if(keyVsValue.containsKey(i18nKey)){
	        return (String)keyVsValue.get(i18nKey);
	    }
		return i18nKey;
	}
	public static String getString(String i18nKey,Object[] replaceableParams){
		// The lookup result is the pattern, e.g. "Found {0} files" with params {3} gives "Found 3
		// files"; single quotes in the text act as MessageFormat quoting.
		return MessageFormat.format(getString(i18nKey),replaceableParams);
	}
	public static String formatDT(String val){
		if(val == null){
			return val;
		}
		try{
			// Expects epoch milliseconds as text, formatted with a medium date and short time in
			// the default time zone; non-numeric text is returned as given.
			val = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.parseLong(val)));
		}catch(Exception e){
		}
		return val;
	}
	public static String formatNumber(long val) {
		try{
			return numberFormat.format(val);
		}catch(Exception e){
			return String.valueOf(val);
		}
	}
	public static String formatNumber(Object val){
		String retStr = "";
		if(val == null){
			return null;//Nullpointer when val.toString() for null...
		}
		retStr = val.toString();
		try{
			// Only text that parses as a long is grouped, e.g. "1234567" becomes "1,234,567" in a
			// US locale, while "12.5" stays "12.5".
			retStr = numberFormat.format(Long.parseLong(val.toString()));
		}catch(Exception e){
		}
		return retStr;
	}
	
	
    public static String formatBytesToKB(String val){
        if(val == null){
            return val;
        }
        String retStr   =   val;
        try{
            // numberFormat is shared, so the fraction digits are set just for this call and reset
            // to zero in finally; "1536" gives "1.5" and "2048" gives "2.0" because one fraction
            // digit is kept. Unparsable input is returned unchanged.
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(2);
            val = numberFormat.format(Double.parseDouble(val)/1024d);
        }catch(Exception e){
        }finally{
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
        }
        return val;
    }
    public static String formatBytesToMB(String val){
        if(val == null){
            return val;
        }
        String retStr   =   val;
        try{
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(2);
            // Divides by 1,048,576, e.g. "5242880" gives "5.0".
            val = numberFormat.format(Double.parseDouble(val)/(1024d*1024d));
        }catch(Exception e){
        }finally{
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
        }
        return val;
    }
    public static String formatBytesToGB(String val) {
        if(val == null){
            return val;
        }
        String retStr   =   val;
        try{
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMaximumFractionDigits(2);
            // Divides by 1,073,741,824, e.g. "536870912" gives "0.5".
            val = numberFormat.format(Double.parseDouble(val)/(1024d*1024d*1024d));
        }catch(Exception e){
        }finally{
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
        }
        return val;
    }
    public static String getOEMString(String key){
        if(oEMProps.containsKey(key)){
            return oEMProps.getProperty(key);
        }
        // Falls through to getString, which tries translations and then returns the key itself.
        return getString(key);
    }
    public static String getProductName(){
        if(oEMProps.containsKey("product.name")){
            return oEMProps.getProperty("product.name");
        }
        return getString("product.name");
    }
    public static String getSupportMailId(){
        if(oEMProps.containsKey("support.mail")){
            return oEMProps.getProperty("support.mail");
        }
        return getString("support.mail");
    }
    public static String getProductVersion(){
        if(prop != null && prop.containsKey("agent.version")){
            return prop.getProperty("agent.version");
        }
        // Empty string rather than null when the setting or file is missing.
        return "";
    }
    public static String getBuildNumber(){
        if(prop != null && prop.containsKey("agent.buildnumber")){
            return prop.getProperty("agent.buildnumber");
        }
        return "";
    }
    public static String findReplace(String text,String find,String replace){
        String des = "";
        // Scans left to right and continues after each match, so replacement text is never
        // rescanned; "a-b-c" with "-" and "+" gives "a+b+c".
        while(text.indexOf(find) != -1){
            des += text.substring(0, text.indexOf(find));
            des += replace;
            text = text.substring(text.indexOf(find) + find.length()); 
        }
        des += text;
        return des;
    }
    public static String getContentsAsString(String fileNameArg) throws IOException {
        RandomAccessFile rda = null;
        try{
            rda = new RandomAccessFile(fileNameArg,"r");
            // Reads the whole file into one array sized from its length and decodes it with the
            // platform default charset.
            byte bt[] = new byte[(int)rda.length()];
            rda.readFully(bt);
            return new String(bt);
        }finally{
            if(rda != null){
                try{
                    rda.close();
                }catch(Exception ex){
                    //ignore
                }
            }
        }
    }
    public static void main(String[] args) {
    }
}
