package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named SQL templates. A SQL file is read as a properties file: each key names a template and its
 * value is the SQL, in which ${name} marks a slot that getFilledString fills, e.g.
 * ZDBSetFKSession=SET FOREIGN_KEY_CHECKS=${OPTION}
 */
public class TemplateAPI {

	private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<String, String>();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w]*)\\}");

	private TemplateAPI() {
	}

	/**
	 * A template loaded later replaces one of the same name.
	 */
	public static void scanAndLoadSQLFiles(String[] sqlFiles) throws Exception {
		for (String sqlFile : sqlFiles) {
			Properties sqls = new Properties();
			InputStream in = new FileInputStream(sqlFile);
			try {
				sqls.load(in);
			} finally {
				in.close();
			}
			for (String name : sqls.stringPropertyNames()) {
				TEMPLATES.put(name, sqls.getProperty(name));
			}
		}
	}

	/**
	 * Each list file names one SQL file a line; blank lines and lines starting with # are skipped,
	 * and a relative name is taken from the list file's folder.
	 */
	public static String[] getListedFiles(String[] listFiles) throws Exception {
		List<String> sqlFiles = new ArrayList<String>();
		for (String listFile : listFiles) {
			File listDir = new File(listFile).getAbsoluteFile().getParentFile();
			for (String line : Files.readAllLines(new File(listFile).toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				File sqlFile = new File(line);
				sqlFiles.add(sqlFile.isAbsolute() ? sqlFile.getPath() : new File(listDir, line).getPath());
			}
		}
		return sqlFiles.toArray(new String[sqlFiles.size()]);
	}

	/**
	 * Fills each ${name} slot of the named template. The value comes from varHandler when one is
	 * given, else from handlerContext: a Map by name, an Object[][] of {name, value} pairs, or an
	 * Object[] by position (${0}, ${1} ...). Values are SQL-escaped (numbers and booleans go in as
	 * they are); quotes around a string slot belong to the template.
	 */
	public static String getFilledString(String name, VariableHandler varHandler, Object handlerContext) throws Exception {
		String template = TEMPLATES.get(name);
		if (template == null) {
			throw new CodedException("SQL_NOT_FOUND", "No SQL template named " + name);
		}
		Matcher m = VARIABLE.matcher(template);
		StringBuffer filled = new StringBuffer();
		while (m.find()) {
			String variable = m.group(1);
			Object value = varHandler != null ? varHandler.getValue(variable, handlerContext) : getValue(variable, handlerContext);
			if (value == null) {
				throw new CodedException("SQL_VARIABLE_NOT_SET", "No value for ${" + variable + "} in SQL template " + name);
			}
			m.appendReplacement(filled, Matcher.quoteReplacement(EscapeUtil.escSplCharsAsSQL(value)));
		}
		m.appendTail(filled);
		return filled.toString();
	}

	private static Object getValue(String variable, Object handlerContext) {
		if (handlerContext instanceof Map) {
			return ((Map) handlerContext).get(variable);
		}
		if (handlerContext instanceof Object[][]) {
			for (Object[] pair : (Object[][]) handlerContext) {
				if (variable.equals(pair[0])) {
					return pair[1];
				}
			}
			return null;
		}
		if (handlerContext instanceof Object[]) {
			Object[] values = (Object[]) handlerContext;
			int index = Integer.parseInt(variable);
			return index < values.length ? values[index] : null;
		}
		return null;
	}
}
