package com.calvodex.eum.adm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One way of reading a JDBC URL: the regex and which of its groups hold the database type, host,
 * port, database and query string. A group index of -1 means the pattern has no such group.
 */
public final class JDBCUrlPattern {

	private Pattern pattern;
	// a fixed database type, used instead of a group when set
	private String dbType;
	private int dbTypeGrpIndx = -1;
	private int hostGrpIndx = -1;
	private int portGrpIndx = -1;
	private int dbGrpIndx = -1;
	private int qryStrIndx = -1;
	private String jdbcQryStrSepr;
	private String jdbcQryStrPropSepr;
	private String jdbcQryStrPropKeyValueSepr;
	// extra attribute name vs the group that holds its value
	private Map<String, Integer> attrVsGrpIndxMap = new HashMap<>();

	public JDBCUrlPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public Pattern getPattern() {
		return pattern;
	}

	public String getDbType() {
		return dbType;
	}

	public int getDbTypeGrpIndx() {
		return dbTypeGrpIndx;
	}

	public void setDbTypeGrpIndx(int dbTypeGrpIndx) {
		this.dbTypeGrpIndx = dbTypeGrpIndx;
	}

	public int getHostGrpIndx() {
		return hostGrpIndx;
	}

	public void setHostGrpIndx(int hostGrpIndx) {
		this.hostGrpIndx = hostGrpIndx;
	}

	public int getPortGrpIndx() {
		return portGrpIndx;
	}

	public void setPortGrpIndx(int portGrpIndx) {
		this.portGrpIndx = portGrpIndx;
	}

	public int getDbGrpIndx() {
		return dbGrpIndx;
	}

	public void setDbGrpIndx(int dbGrpIndx) {
		this.dbGrpIndx = dbGrpIndx;
	}

	public int getQryStrIndx() {
		return qryStrIndx;
	}

	public void setQryStrIndx(int qryStrIndx) {
		this.qryStrIndx = qryStrIndx;
	}

	public String getJdbcQryStrSepr() {
		return jdbcQryStrSepr;
	}

	public String getJdbcQryStrPropSepr() {
		return jdbcQryStrPropSepr;
	}

	public void setJdbcQryStrPropSepr(String jdbcQryStrPropSepr) {
		this.jdbcQryStrPropSepr = jdbcQryStrPropSepr;
	}

	public String getJdbcQryStrPropKeyValueSepr() {
		return jdbcQryStrPropKeyValueSepr;
	}

	public void setJdbcQryStrPropKeyValueSepr(String jdbcQryStrPropKeyValueSepr) {
		this.jdbcQryStrPropKeyValueSepr = jdbcQryStrPropKeyValueSepr;
	}

	public Map<String, Integer> getAttrVsGrpIndxMap() {
		return attrVsGrpIndxMap;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCUrlPattern [ Pattern=").append(pattern).append(",  DbType=").append(dbType)
		.append(",  DbTypeGrpIndx=").append(dbTypeGrpIndx).append(",  HostGrpIndx=").append(hostGrpIndx)
		.append(",  PortGrpIndx=").append(portGrpIndx).append(",  DbGrpIndx=").append(dbGrpIndx)
		.append(",  QryStrIndx=").append(qryStrIndx).append("]");
		return builder.toString();
	}
}
