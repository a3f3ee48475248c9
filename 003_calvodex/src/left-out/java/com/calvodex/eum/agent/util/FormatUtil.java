/*
 * Loads server settings once, when the class is first used, and offers localized text lookup and
 * display formatting. A static block reads OEM.properties and EUMServer.properties from the conf
 * folder under the server.home system property. It passes the thread pool settings to ObjectHolder
 * and picks a translation file in the html folder by country and language, falling back to the
 * English file. getString checks the OEM properties first, then the translations, then returns the
 * key itself. The number helpers share one NumberFormat and are synchronized because the byte
 * conversions change its fraction digits.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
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

public class FormatUtil{

/**
 * Uses the default locale and is shared by every formatNumber and formatBytesTo method; the byte
 * conversions change its fraction digits and reset them, so all of these synchronize on the class.
 */
private static NumberFormat numberFormat = NumberFormat.getInstance();

public static HashMap keyVsValue = new HashMap();
public static String country ="US";
public static String language = "en";
public static String file_country_language = "EnglishToNative.properties";
public static Properties oEMProps = new Properties();
public static Properties prop= new Properties();
static{
		oEMProps = Util.getFileAsProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "OEM.properties");
		if(oEMProps == null){
			oEMProps = new Properties();
		}
                prop=Util.getFileAsProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "EUMServer.properties");
		EUMLog.log("AGENT","EUM SERVER PROPERTIES  : "+prop);
		if ( prop != null && prop.containsKey("agent.threadpool")) {
			try {
				// The empty-string prefix turns a null value into the text "null", so any value
				// other than "false", ignoring case, turns the pool on.
				String needed = ""+prop.getProperty("agent.threadpool");
				if(needed != null && needed.equalsIgnoreCase("false"))
				  ObjectHolder.getInstance().setThreadPollNeeded(false);
				else 
				   ObjectHolder.getInstance().setThreadPollNeeded(true);
			} catch (Exception e) {
				ObjectHolder.getInstance().setThreadPollNeeded(true);
			}
		}
		if ( prop != null && prop.containsKey("agent.threadpoolsize")) {
			// 100 is used when the value is not an integer, so "abc" gives a pool size of 100.
			int threadSize = 100;
			try {
				 threadSize = Integer.parseInt(""+prop.getProperty("agent.threadpoolsize"));
			} catch(Exception e){ 
				threadSize = 100;
			}
			ObjectHolder.getInstance().setThreadPoolSize(threadSize);
		}
		// Both keys must be present. For example, country "DE" and language "de" give the file
		// name EnglishToNative_de_DE.properties, while US with en keeps the default name.
		if (prop != null &&  prop.containsKey("eum.server.country") && prop.containsKey("eum.server.language") ) {
				country = prop.getProperty("eum.server.country");
				language = prop.getProperty("eum.server.language");
				if(country != null && language != null) {
					if(country.equals("US") && language.equals("en")) {
						file_country_language = "EnglishToNative.properties";
					} else {
						file_country_language =  "EnglishToNative"+"_"+language+"_"+country+".properties";
					}
				}	
		}
		// The folder is the lowercased country, so the defaults look for
		// html/us/EnglishToNative.properties. If that file is missing, the else branch loads
		// html/en/EnglishToNative.properties and resets the file name.
		File f = new File(System.getProperty("server.home") + File.separator + "html" + File.separator +country.toLowerCase()+ File.separator + file_country_language);
		if(f.exists()) {
			keyVsValue.putAll(Util.getFileAsProperties(System.getProperty("server.home") + File.separator + "html"  + File.separator +country.toLowerCase() +File.separator + file_country_language));
		}else {
			file_country_language = "EnglishToNative.properties";
			Properties p  = Util.getFileAsProperties(System.getProperty("server.home") + File.separator + "html"  + File.separator +"en" +File.separator + file_country_language);
			if(p != null) {
				keyVsValue.putAll(p);
			}
		}
 }
 /**
     *	Returns the OEM or localized value for the key, or the key itself when none is found.
     */
public static String getString(String i18nKey){
	// OEM values take precedence over translations for the same key.
	if(oEMProps.containsKey(i18nKey)) {
		  return (String)oEMProps.get(i18nKey);
	}
	if(keyVsValue.containsKey(i18nKey)) {
		return (String)keyVsValue.get(i18nKey);
	}
	return  i18nKey ;
}	

/**
* This function is used to format the message for displaying it in GUI with Key and its dynamic value
*
* @param i18nKey   Key to be passed to get String and it need to be displayed in GUI
* @param obj       Array of Values that need to be set for display message
* @return      String - Formated Message
*/
public static String getString(String i18nKey ,Object[] obj){
      String command = getString(i18nKey);
      // MessageFormat fills {0}, {1} and so on from obj, so "Found {0} items" with {3} gives
      // "Found 3 items"; single quotes in the text act as MessageFormat quote characters.
      return MessageFormat.format(command, obj);
}


public static String formatDT(String val) {
    if (val == null) return val;
    try {
        // val is epoch milliseconds as text, shown as a MEDIUM date with a SHORT time in the
        // default locale; text that is not a long is returned unchanged.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
        val = formatter.format(new Date(Long.parseLong(val)));
    } catch(Exception ex){

    }
    return val;
}

public static synchronized String formatNumber(long val){
    try {
        return  numberFormat.format(val);
    }catch (Exception ex){
        return String.valueOf(val);
    }
}

public static synchronized String formatNumber(Object val) {
    String retStr = "";
    if (val == null) return null;
    retStr = val.toString();

    try {
        // In a US locale "12345" becomes "12,345"; text that is not a long, such as "12.5", is
        // returned as its toString.
        retStr = numberFormat.format(Long.parseLong(val.toString()));
    } catch (Exception nfe) {

    }
    return retStr;
}

public static synchronized String formatBytesToKB(String val) {
    if (val == null) return val;
    String retStr = val;

    try {
        // Shows one or two decimals, so "1536" gives 1.5 and "1000" gives 0.98; the finally block
        // sets both limits back to zero so formatNumber keeps printing whole numbers. Text that is
        // not a number is returned unchanged.
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);
        val = numberFormat.format((Double.parseDouble(val)) / 1024);
    } catch (Exception nfe) {
    } finally {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }
    return val;
}


public static synchronized String formatBytesToMB(String val) {
    if (val == null) return val;
    String retStr = val;

    try {
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);
        // The divisor is 1048576, so "3145728" gives 3.0.
        val = numberFormat.format((Double.parseDouble(val)) / (1024*1024));
    } catch (Exception nfe) {
    } finally {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }
    return val;
}

public static synchronized String formatBytesToGB(String val) {
    if (val == null) return val;
    String retStr = val;

    try {
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);
        // The divisor is 1073741824, which still fits in an int.
        val = numberFormat.format((Double.parseDouble(val)) / (1024*1024*1024));
    } catch (Exception nfe) {
    } finally {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }
    return val;
}





	/**
	 * This functions gives OEM keyed value as string for the key passed to the function.
	 * @param key
	 * @return
	 */
	public static String getOEMString(String key){
		if(oEMProps.containsKey(key)){
			return (String)oEMProps.getProperty(key);
		}else{
			return getString(key);
		}
	}
	
	public static String getProductName(){
	  if(oEMProps.containsKey("product.name")){
	    return (String)oEMProps.getProperty("product.name");
        }else{
	    return getString("product.name");
	  }
	}
	
	public static String getSupportMailId(){
	  if(oEMProps.containsKey("support.mail")){
	    return (String)oEMProps.getProperty("support.mail");
        }else{
	    return getString("support.mail");
	  }
	}
	
	public static String getProductVersion() {
	   	
   	    // Returns an empty string when the key is missing or EUMServer.properties was not loaded.
   	    if(prop != null && prop.containsKey("agent.version")){
   			return (String)prop.getProperty("agent.version");
   		}
   		else{
   			return "";
   		}
	}
	public static String getBuildNumber() {
	   	if(prop != null && prop.containsKey("agent.buildnumber")){
   			return (String)prop.getProperty("agent.buildnumber");
   		}
   		else{
   			return "";
   		}
	}

	public static String findReplace(String source,String find,String replace){
                String des = "";
               
                // Scans left to right and continues after each match, so inserted text is never
                // searched again; findReplace("a-b-c", "-", "+") gives "a+b+c".
                while(source.indexOf(find) != -1){
                        des += source.substring(0,source.indexOf(find));
                        des += replace;
                        source = source.substring(source.indexOf(find)+find.length());
                }
                des += source;
                return des;

        }

		public static String getContentsAsString(String fileNameArg)
        throws IOException {
        RandomAccessFile rda = null;
        try {
            rda = new RandomAccessFile(fileNameArg, "r");
            // Reads the whole file into memory and decodes it with the platform default charset;
            // the finally block always closes the file and ignores close errors.
            byte[] bt = new byte[(int) (rda.length())];
            rda.readFully(bt);
            return new String(bt);
        } finally {
            if (rda != null) {
                try {
                    rda.close();
                } catch (Exception ex) {
                }
            }
        }
    }	
	public static void main(String a[]){
	}
}
