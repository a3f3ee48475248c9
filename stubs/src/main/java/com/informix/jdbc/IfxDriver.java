// Stands in for the Informix JDBC driver and, behind it, an Informix server, which can't be had
// here: jdbc:informix-sqli://host:port/db:INFORMIXSERVER=name;... is opened as the H2 database
// mem:<name> of the H2 TCP server at host:port, with db (e.g. sysmaster) as its current schema;
// that database holds the server's tables (sysmaster's sysdbspaces, sysprofile ...), one schema per
// Informix database. The SQL is handed on with the Informix forms H2 reads otherwise put in H2's:
// "text" as a string, db:table as db.table, col[m,n] as SUBSTRING, CURRENT as LOCALTIMESTAMP,
// INTERVAL (n) DAY TO DAY as INTERVAL 'n' DAY, SELECT FIRST n as SELECT TOP n; VALUE and OFFSET are
// column names, not keywords. Failed logins and connections give the Informix driver's messages.
package com.informix.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxDriver implements Driver {

    private static final String PREFIX = "jdbc:informix-sqli:";
    private static final Pattern URL = Pattern.compile("jdbc:informix-sqli://([^:/]+):(\\d+)/(\\w+)(?::(.*))?");

    static {
        try {
            DriverManager.registerDriver(new IfxDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            return null;
        }
        String server = "";
        for (String setting : (m.group(4) == null ? "" : m.group(4)).split(";")) {
            if (setting.toUpperCase().startsWith("INFORMIXSERVER=")) {
                server = setting.substring("INFORMIXSERVER=".length());
            }
        }
        String h2 = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + server + ";IFEXISTS=TRUE;SCHEMA=" + m.group(3) + ";NON_KEYWORDS=VALUE,OFFSET";
        Connection connection;
        try {
            connection = DriverManager.getConnection(h2, info);
        } catch (SQLException e) {
            if ("28000".equals(e.getSQLState())) {
                throw new SQLException("Incorrect password or user " + info.getProperty("user") + " is not valid.", "28000", -951, e);
            }
            throw new SQLException("Attempt to connect to database server (" + server + ") failed.", "08004", -908, e);
        }
        return (Connection) wrap(connection, Connection.class);
    }

    /** A connection or statement whose SQL arguments are put in H2's forms first. */
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(IfxDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("get") && !method.getName().startsWith("set")) {
                args[0] = h2Sql((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement && method.getReturnType().isInterface() ? wrap(result, method.getReturnType()) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    static String h2Sql(String sql) {
        sql = sql.replaceAll("\"([^\"']*)\"", "'$1'");
        sql = sql.replaceAll("\\b(\\w+):(\\w+)\\b", "$1.$2");
        sql = sql.replaceAll("([\\w.]+)\\[(\\d+),(\\d+)\\]", "SUBSTRING($1, $2, $3 - $2 + 1)");
        sql = sql.replaceAll("(?i)\\bCURRENT\\b", "LOCALTIMESTAMP");
        sql = sql.replaceAll("(?i)\\bINTERVAL\\s*\\((\\d+)\\)\\s*(\\w+)\\s+TO\\s+\\2\\b", "INTERVAL '$1' $2");
        return sql.replaceAll("(?i)\\bSELECT\\s+FIRST\\s+(\\d+)", "SELECT TOP $1");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 4;
    }

    @Override
    public int getMinorVersion() {
        return 50;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
