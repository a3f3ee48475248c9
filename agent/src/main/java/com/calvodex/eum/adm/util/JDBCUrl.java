/*
 * Parses a JDBC connection string into database type, host, port, database name and key/value
 * properties by trying a static, ordered list of regular-expression patterns until one gives a
 * usable result. Each JDBCUrlPattern holds the capture-group index of each part, plus optional
 * separators for the trailing property text. The constructor trims and checks the input, then
 * matchJDBCUrlPatterns walks the list and fills the instance fields. A missing or unparsable port
 * falls back to a vendor default from dbTypeVsDefaultPortMap. If no pattern leaves a type, a host
 * and a positive port, the constructor throws with every failure it collected.
 */
package com.calvodex.eum.adm.util;

import com.calvodex.eum.util.EUMLog;

import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public final class JDBCUrl {

	// jdbc:<product>:<thinsubprotocol>@<host>:<port#>:<instanceid>
	// jdbc:oracle:thin:@HOST:1521:ABC
	// jdbc:mysql://HOST:3306/SERVER?uselocalpixer=true

	private String jdbcUrl;
	private String databaseType;
	private String hostName;
	/**
	 * Null until getHostIp resolves hostName through DNS and caches the result here.
	 */
	private String hostIp;
	/**
	 * Must end up above zero for a parse to count. Zero or less means neither the URL nor the
	 * vendor default gave a port.
	 */
	private int portNumber;
	private String database;
	// extra attributes of this database
	private Map<String, String> attributes = new HashMap<>();

	// jdbc:oracle:thin:@Host:1583:XXX
	// Group 1 is jdbc:oracle:thin
	// Group 2 is oracle
	// Group 3 is :
	// Group 4 is @
	// Group 5 is Host
	// Group 6 is :
	// Group 7 is 1583(portNumber)
	// Group 8 is :
	// Group 9 is XXX(instance)
	private final static String ORACLE_JDBC_URL_PATTERN_STRING = "^(jdbc:(oracle):.*?)(:)(@)(.*?)(:)(.*?)(:)(.*?)$";
	// jdbc:jtds:sqlserver://localhost:1433/AMDB;appName=ApplicationsManager
	private final static String GENERAL_JDBC_URL_PATTERN_STRING1 = "^(jdbc:(.*?):(.*?))(:)(//)(.*?)((:)(.*?))*?((/)(.*?)([;?]|$)(.*?))*?$";
	// jdbc:postgresql://localhost:5432/amdb?a=b&c=d
	private final static String GENERAL_JDBC_URL_PATTERN_STRING2 = "^(jdbc:(.*?))(:)(//)(.*?)((:)(.*?))*?((/)(.*?)([;?:]|$)(.*?))*?$";
	// patterns list
	private static List<JDBCUrlPattern> jdbcUrlPatternList = new ArrayList<>();

	// exception occured
	private List<URISyntaxException> exceptionsList = new ArrayList<>();

	/**
	 * Kept private so every instance is built from a URL string and goes through parsing.
	 */
	private JDBCUrl() {

	}
	/**
	 * The four fields below are working state for the property text; the match steps set them and
	 * setJdbcQryStrAttributes reads them. No pattern registered below sets the leading separator,
	 * so it stays null unless a pattern supplies one.
	 */
	private String jdbcQryStrSepr;
	private String jdbcQryStrPropSepr;
	private String jdbcQryStrPropKeyValueSepr;
	private String jdbcQryStr;

	public JDBCUrl(String jdbcUrl) throws URISyntaxException {
		if (!isValidString(jdbcUrl)) {
			// String.valueOf turns a null URL into the text "null", because URISyntaxException
			// does not accept a null input string.
			throw new URISyntaxException(String.valueOf(jdbcUrl), "jdbc url is null or empty");
		}
		// The patterns see this trimmed copy; they are anchored at both ends, so leading or
		// trailing blanks would stop every match.
		this.jdbcUrl = jdbcUrl.trim();

		String jdbcUrlLowerCase = this.jdbcUrl.toLowerCase();

		// The prefix check ignores case, so a URL starting with JDBC passes.
		if (!jdbcUrlLowerCase.startsWith("jdbc")) {
			throw new URISyntaxException(jdbcUrl, "jdbc url doesn't start with jdbc");
		}

		matchJDBCUrlPatterns();
	}

	private void matchJDBCUrlPatterns() throws URISyntaxException {
		if (!matchPatternFromThePatternsList()) {
			// The message lists the failure from each pattern attempt.
			throw new URISyntaxException(jdbcUrl, exceptionsList.toString());
		}
	}

	private boolean matchPatternFromThePatternsList() {
		boolean toReturn = false;
		// Patterns are tried in list order, and the first one that leaves a valid type, host and
		// port wins. Fields are not cleared between attempts, so values from an attempt that
		// failed stay unless a later pattern overwrites them.
		for (JDBCUrlPattern jdbcUrlPattern : jdbcUrlPatternList) {
			try {
				matchJDBCUrlPattern(jdbcUrlPattern);
			} catch (URISyntaxException e) {
				exceptionsList.add(e);
			}
			// Validity is checked even when the attempt threw, so a pattern that fails late, for
			// example on an extra attribute group, still counts once type, host and port are set.
			if (isValidJDBCUrl()) {
				toReturn = true;
				EUMLog.log(new StringBuilder(jdbcUrl).append(" Matched  the pattern ").append(jdbcUrlPattern)
						.append(" JDBC URL OBJECT IS :").append(this).toString());
				break;
			}
		}
		return toReturn;
	}

	private void matchJDBCUrlPattern(JDBCUrlPattern jdbcUrlPattern) throws URISyntaxException {
		if (jdbcUrlPattern.getPattern() != null)

		{
			try {
				Matcher patternMatcher = jdbcUrlPattern.getPattern().matcher(jdbcUrl);
				// find is used, but each registered pattern is anchored with ^ and $, so it has to
				// cover the whole trimmed URL.
				if (!patternMatcher.find()) {
					throw new URISyntaxException(jdbcUrl,
							new StringBuilder("pattern doesn't match for ").append(jdbcUrlPattern).toString());
				}

				// set database type
				if (isValidString(jdbcUrlPattern.getDbType())) {
					// A fixed type on the pattern takes priority over its type group. Either way
					// the type is lower-cased so it matches the keys of dbTypeVsDefaultPortMap.
					databaseType = jdbcUrlPattern.getDbType().toLowerCase();
				} else if (jdbcUrlPattern.getDbTypeGrpIndx() > -1) {// dbtype
					// A group that took no part in the match is null, so toLowerCase throws; the
					// generic catch below turns that into a URISyntaxException.
					databaseType = patternMatcher.group(jdbcUrlPattern.getDbTypeGrpIndx()).toLowerCase();
					if (!isValidString(databaseType)) {
						throw new URISyntaxException(jdbcUrl,
								new StringBuilder("pattern matched but dbtype matched from the group is invalid : ")
										.append(jdbcUrlPattern).toString());
					}
				} else {
					throw new URISyntaxException(jdbcUrl,
							new StringBuilder(
									"pattern matched but it doesn't have a dbType and DbTypeGrpIndx which is mandatory : ")
											.append(jdbcUrlPattern).toString());
				}

				if (jdbcUrlPattern.getHostGrpIndx() > -1) {// host
					hostName = patternMatcher.group(jdbcUrlPattern.getHostGrpIndx());
					if (!isValidString(hostName)) {
						throw new URISyntaxException(jdbcUrl,
								new StringBuilder("pattern matched but hostName matched from the group is invalid : ")
										.append(jdbcUrlPattern).toString());
					}
				} else {
					throw new URISyntaxException(jdbcUrl,
							new StringBuilder("pattern matched but it doesn't have hostGrpIndx which is mandatory: ")
									.append(jdbcUrlPattern).toString());
				}

				// portNubmer
				if (jdbcUrlPattern.getPortGrpIndx() > -1) {
					try {
						String portStr = patternMatcher.group(jdbcUrlPattern.getPortGrpIndx());
						int propStart = portStr.indexOf(';');
						portNumber = Integer.parseInt(propStart > -1 ? portStr.substring(0, propStart) : portStr);
						if (propStart > -1) {
							jdbcQryStr = portStr.substring(propStart + 1);
							jdbcQryStrPropSepr = ";";
							jdbcQryStrPropKeyValueSepr = "=";
							setJdbcQryStrAttributes();
						}
					} catch (Exception e2) {
						portNumber = getDefaultDbPort();
					}
				} else {
					portNumber = getDefaultDbPort();
				}
				// getDefaultDbPort returns -1 for a type missing from the map, so a URL from an
				// unknown vendor with no explicit port fails here.
				if (portNumber <= 0) {
					throw new URISyntaxException(jdbcUrl,
							new StringBuilder("pattern matched but port is <=0. ").append(jdbcUrlPattern).toString());
				}

				// dbName or instance
				if (jdbcUrlPattern.getDbGrpIndx() > -1) {
					// The database is optional and stays null when its group did not take part in
					// the match.
					database = patternMatcher.group(jdbcUrlPattern.getDbGrpIndx());
				}

				// query string
				if (jdbcUrlPattern.getQryStrIndx() > -1) {
					// This replaces any property text found in the port step; those properties are
					// already in attributes. Parsing happens only when the pattern defines both
					// the property separator and the key/value separator.
					jdbcQryStr = patternMatcher.group(jdbcUrlPattern.getQryStrIndx());
					if (isValidString(jdbcQryStr) && isValidString(jdbcUrlPattern.getJdbcQryStrPropSepr())
							&& isValidString(jdbcUrlPattern.getJdbcQryStrPropKeyValueSepr())) {
						if (isValidString(jdbcUrlPattern.getJdbcQryStrSepr())) {
							jdbcQryStrSepr = jdbcUrlPattern.getJdbcQryStrSepr();
						}
						jdbcQryStrPropKeyValueSepr = jdbcUrlPattern.getJdbcQryStrPropKeyValueSepr();
						jdbcQryStrPropSepr = jdbcUrlPattern.getJdbcQryStrPropSepr();
						setJdbcQryStrAttributes();
					}
				}

				if (jdbcUrlPattern.getAttrVsGrpIndxMap().size() > 0) {
					for (String attr : jdbcUrlPattern.getAttrVsGrpIndxMap().keySet()) {
						// Extra named groups are copied as they are, so a group absent from the
						// match stores null.
						attributes.put(attr,
								patternMatcher.group(jdbcUrlPattern.getAttrVsGrpIndxMap().get(attr).intValue()));
					}
				}
			}
			catch (URISyntaxException e) {
				throw e;
			}
			catch (Exception e) {
				throw new URISyntaxException(jdbcUrl,
						new StringBuilder("pattern doesn't match for ").append(jdbcUrlPattern)
								.append("; exception occured:").append(e.getMessage()).toString());
			}

		}

		else {
			throw new URISyntaxException(jdbcUrl,
					new StringBuilder("pattern obj is null").append(jdbcUrlPattern).toString());
		}

	}

	private int getDefaultDbPort() {
		int toReturn = -1;
		// databaseType has always been set, or the attempt has already thrown, by the time the
		// port step calls this.
		if (dbTypeVsDefaultPortMap.containsKey(databaseType.toLowerCase())) {
			toReturn = dbTypeVsDefaultPortMap.get(databaseType.toLowerCase());
		}

		return toReturn;
	}

	private boolean isValidString(String str) {
		return str != null && !str.isEmpty();
	}

	private boolean isValidJDBCUrl() {
		// These three fields are the whole success test; the database and the attributes are
		// optional.
		return isValidString(databaseType) && isValidString(hostName) && portNumber > 0;
	}

	private void setJdbcQryStrAttributes() {
		if (isValidString(jdbcQryStr)) {

			// Drops one leading character when the text starts with the configured separator.
			if (isValidString(jdbcQryStrSepr) && jdbcQryStr.startsWith(jdbcQryStrSepr)) {
				jdbcQryStr = jdbcQryStr.substring(1);
			}
			// Both separators are regular expressions for String.split, which is why the second
			// general pattern can pass [&;] to split on either character. Pieces without exactly
			// one key and one value are skipped: a=b=c gives three parts, and a= gives one because
			// split drops the trailing empty string.
			String[] jdbcProperties = jdbcQryStr.split(jdbcQryStrPropSepr);
			if (jdbcProperties != null) {
				for (String property : jdbcProperties) {
					if (isValidString(property)) {
						String[] temp = property.split(jdbcQryStrPropKeyValueSepr);
						if (temp != null && temp.length == 2) {
							attributes.put(temp[0], temp[1]);
						}
					}
				}
			}
		}
	}

	/**
	 * @return the jdbcUrl
	 */
	public String getJdbcUrl() {
		return jdbcUrl;
	}

	/**
	 * @return the databaseType
	 */
	public String getDatabaseType() {
		return databaseType;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @return the hostIp
	 */
	public String getHostIp() {
		// Resolves once and caches the address. On lookup failure it prints the trace and returns
		// the host name without caching it, so each later call tries the lookup again.
		if (isValidString(hostName) && !isValidString(hostIp)) {
			try {
				InetAddress address = InetAddress.getByName(hostName);
				hostIp = address.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// return hostname as ip
				return hostName;
			}
		}
		return hostIp;
	}

	/**
	 * @return the portNumber
	 */
	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * @return the database
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * @return the attributes
	 */
	public Map<String, String> getAttributes() {
		// Returns the internal map itself, so changes a caller makes show up in this object.
		return attributes;
	}

	/**
	 * map which holds default db port vendor wise
	 */
	private static Map<String, Integer> dbTypeVsDefaultPortMap = new HashMap<>();
	static {
		dbTypeVsDefaultPortMap.put("oracle", 1521);
		dbTypeVsDefaultPortMap.put("mysql", 3306);
		dbTypeVsDefaultPortMap.put("sqlserver", 1433);
		dbTypeVsDefaultPortMap.put("postgresql", 5432);
		dbTypeVsDefaultPortMap.put("db2", 50000);
		dbTypeVsDefaultPortMap.put("sybase", 5000);
	}

	/*
	 * add all the patterns to this list with proper info
	 */
	static {

		// oracle format
		JDBCUrlPattern oraclePattern = new JDBCUrlPattern(ORACLE_JDBC_URL_PATTERN_STRING);
		// Oracle goes first. For "jdbc:oracle:thin:@localhost:1521:ABC" the type is group 2, the
		// port is 1521 and the database is ABC.
		oraclePattern.setDbTypeGrpIndx(2);
		oraclePattern.setHostGrpIndx(5);
		oraclePattern.setPortGrpIndx(7);
		oraclePattern.setDbGrpIndx(9);
		jdbcUrlPatternList.add(oraclePattern);

		// general
		JDBCUrlPattern generalPattern1 = new JDBCUrlPattern(GENERAL_JDBC_URL_PATTERN_STRING1);
		generalPattern1.setDbTypeGrpIndx(3);
		generalPattern1.setHostGrpIndx(6);
		generalPattern1.setPortGrpIndx(9);
		generalPattern1.setDbGrpIndx(12);
		generalPattern1.setQryStrIndx(14);
		generalPattern1.setJdbcQryStrPropKeyValueSepr("=");
		generalPattern1.setJdbcQryStrPropSepr(";");
		jdbcUrlPatternList.add(generalPattern1);
		
		JDBCUrlPattern generalPattern2 = new JDBCUrlPattern(GENERAL_JDBC_URL_PATTERN_STRING2);
		generalPattern2.setDbTypeGrpIndx(2);
		generalPattern2.setHostGrpIndx(5);
		generalPattern2.setPortGrpIndx(8);
		generalPattern2.setDbGrpIndx(11);
		generalPattern2.setQryStrIndx(13);
		generalPattern2.setJdbcQryStrPropKeyValueSepr("=");
		generalPattern2.setJdbcQryStrPropSepr("[&;]");
		jdbcUrlPatternList.add(generalPattern2);
	}

	/**
	 * Parses sample URLs, each logged on success. They share one try block, so the first failure
	 * skips the rest.
	 */
	public static void main(String[] args) {
		// jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]
		String jdbcUrlStr = "jdbc:jtds:sqlserver://localhost:1433/AMDB;appName=ApplicationsManager";
		String jdbcUrlStr5 = "jdbc:jtds:sqlserver://localhost/AMDB;appName=ApplicationsManager";
		// jdbc:db2://HOST:50000/SERVER:variable=30
		String jdbcUrlStr1 = "jdbc:db2://HOST:50000/SERVER:variable=30";
		// jdbc:postgresql://HOST:5432/SERVER
		String jdbcUrlStr2 = "jdbc:postgresql://localhost:15432/amdb?dontTrackOpenResources=true";
		String jdbcUrlStr6 = "jdbc:postgresql://localhost/amdb?dontTrackOpenResources=true";
		// jdbc:oracle:thin:@HOST:1521:ABC
		String jdbcUrlStr3 = "jdbc:oracle:thin:@localhost:1521:ABC";
		// jdbc:jtds:sybase://HOST:11000/database;property=value;property1=value1
		String jdbcUrlStr4 = "jdbc:jtds:sybase://HOST:11000/database;property=value;property1=value1";
		try {
			new JDBCUrl(jdbcUrlStr);
			new JDBCUrl(jdbcUrlStr1);
			new JDBCUrl(jdbcUrlStr2);
			new JDBCUrl(jdbcUrlStr3);
			new JDBCUrl(jdbcUrlStr4);
			new JDBCUrl(jdbcUrlStr5);
			new JDBCUrl(jdbcUrlStr6);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	/**
	 * getHostIp is called here, so building this text can trigger a DNS lookup, including when a
	 * successful match is logged.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\nJDBCUrl [ JdbcUrl=").append(getJdbcUrl()).append(",  DatabaseType=").append(getDatabaseType())
		.append(",\n  HostName=").append(getHostName()).append(",  HostIp=").append(getHostIp())
		.append(",  PortNumber=").append(getPortNumber()).append(",  Database=")
		.append(getDatabase()).append(",\n  Attributes=")
		.append(getAttributes()).append("]");
		return builder.toString();
	}

}
