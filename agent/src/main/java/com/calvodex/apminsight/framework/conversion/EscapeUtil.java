package com.calvodex.apminsight.framework.conversion;

/**
 * Static helpers that replace each listed character with its paired string. Each match array pairs
 * index by index with its replacement array, so both must keep the same length and order.
 */
public class EscapeUtil {

	/**
	 * Every input character is replaced at most once, so the '&' inside "&lt;" is never escaped
	 * again.
	 */
	public static final char[] SPECIALCHARS_HTML=
	{
		'&', '\'', '\"', '<', '>'
	};
	public static final String[] REPL_SPECIALCHARS_HTML=
	{
		"&amp;",  "&#39;",  "&quot;", "&lt;",  "&gt;"
	};
	public static final char[] LIKE_SPECIALCHARS_SQL=
	{
		'\'', '%', '_', '\\', '"'//\\ is escaped chars like \' and \%
	};
	public static final String[] LIKE_REPL_SPECIALCHARS_SQL=
	{
		"\\'", "\\%", "\\_", "\\\\\\\\", "\\\""							//\\\\\\\\ is to get the escaped chars inside a Java String
	};
 	
	private EscapeUtil()
	{
	
	}
	/**
	 * Numbers and Booleans are returned as their plain string form without scanning for special
	 * characters.
	 */
	public static String replaceCharExcludeNumbersFromCheck(Object str, char[] matchChar, String[] replaceStr)
	{
		if(str==null)
		{
			return null;
		}  
		if((str instanceof Number) || (str instanceof Boolean)) 
		{
			return String.valueOf(str);
		}
		return replaceChar(str, matchChar, replaceStr);
	}

	/**
	 * Single pass over the string; for each character the first entry in matchChar that equals it
	 * wins. If nothing matches, the original string is returned and no builder is made. Example
	 * with the HTML arrays: "a<b" becomes "a&lt;b".
	 */
	public static String replaceChar(Object str, char[] matchChar, String[] replaceStr)
	{
		if(str==null)
		{
			return null;
		}  
		
		String strToEsc=String.valueOf(str);
		StringBuilder sbf=null;
		
		int length=strToEsc.length();
		int splSize=matchChar.length;
		int j,i=0;
		char ch;
		for(; i<length; i++)
		{
			ch=strToEsc.charAt(i);
			for(j=0; j<splSize; j++)
			{
				if(matchChar[j]==ch)
				{
					// The builder is created on the first match and copies the untouched prefix
					// before index i.
					if(sbf==null)
					{
						// The extra 10 is only an initial capacity; the builder grows as
						// replacements are added.
						sbf=new StringBuilder(strToEsc.length()+10);
						sbf.append(strToEsc.substring(0, i));
					}
					sbf.append(replaceStr[j]);
					break;
				}
			}
			// j equals splSize only when the inner loop found no match, so the character is copied
			// unchanged.
			if(sbf!=null && j==splSize)
			{
				sbf.append(ch);
			}
		}
		return sbf!=null?sbf.toString():strToEsc;
	}

	public static final char[] IN_SPECIALCHARS_SQL =
	{
		'\'', '\\', '"'
	}; 
	 
	public static final String[] IN_REPL_SPECIALCHARS_SQL =
	{
		"\\\'", "\\\\", "\\\""
	};
	
	public static final char[] JS_SPECIALCHARS =
	{
		'\r', '\n', '"', '\'', '/', '\\'
	};
	
	public static final String[] JS_REPL_SPECIALCHARS =
	{
		"\\r", "\\n", "\\\"", "\\'", "\\/", "\\\\"
	};
	
	
	public static final char[] REGEX_SPECIALCHARS =
	{
		'\\', '(', '[', '{', '^', '$', '|', ')', '?', '*', '+', '.'
	};
	
	public static final String[] REGEX_REPL_SPECIALCHARS =
	{
		"\\\\", "\\(", "\\[", "\\{", "\\^", "\\$", "\\|", "\\)", "\\?", "\\*", "\\+", "\\."
	};
	
	public static final char[] SPECIALCHARS_XML =
	{
		'&', '\'', '"', '<', '>'
	};
	
	public static final String[] REPL_SPECIALCHARS_XML =
	{
		"&amp;", "&apos;", "&quot;", "&lt;", "&gt;"
	};
	
	/*Escape the special characters given in SPECIALCHARS to its equivalent in Html
	Data given in str will be converted to String before escaping.
	*/
	public static String escSplCharsAsHTML(Object str)
	{
		return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_HTML, REPL_SPECIALCHARS_HTML);
	}
	
	/*Escape the special characters given in LIKE_SPECIALCHARS_SQL to its equivalent in SQL
	Data given in str will be converted to String before escaping.
	 */
	
	public static String escSplCharsAsSQLForLike(Object str)
	{
		return replaceCharExcludeNumbersFromCheck(str, LIKE_SPECIALCHARS_SQL, LIKE_REPL_SPECIALCHARS_SQL);
	}

	public static String escSplCharsAsSQL(Object str)
	{
		return replaceCharExcludeNumbersFromCheck(str, IN_SPECIALCHARS_SQL, IN_REPL_SPECIALCHARS_SQL);
	}
	
	public static String escSplCharsAsJS(Object str)
	{
		return replaceCharExcludeNumbersFromCheck(str, JS_SPECIALCHARS, JS_REPL_SPECIALCHARS);
	}
	
	public static String escSplCharsAsXML(Object str)
	{
		return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_XML, REPL_SPECIALCHARS_XML);
	}
	
	public static String escRegExCharAsJavaString(Object str)
	{
		//Each regex special character is prefixed with a backslash
		return replaceCharExcludeNumbersFromCheck(str, REGEX_SPECIALCHARS, REGEX_REPL_SPECIALCHARS);
	}
    
	
	/**
	 * JS escaping runs first and HTML second, so the backslashes and quotes it adds are
	 * HTML-escaped too. Example: a ' becomes \' and then \&#39;.
	 */
	public static String escSplCharsAsJSThenHtml(Object str)
	{
		if(str == null)
		{
			return null;
		}
		if((str instanceof Number))
		{
			return String.valueOf(str);
		}
		String val = escSplCharsAsJS(str);
		return escSplCharsAsHTML(val);
	}

	/**
	 * Checks characters only: digits, '-', sepChar and space. Order is not checked, so "1--2"
	 * passes, and an empty string returns true. value must not be null.
	 */
	public static boolean isListOfLongNumbers(String value, char sepChar) {
		for(int i=0,j=value.length();i<j;i++) {
			char c = value.charAt(i);
			if((c<'0' || c>'9') && c!='-' && c!=sepChar && c!=' ') {
				return false;
			}
		}
		return true;
	}
}
