package com.calvodex.apminsight.framework.db;

/**
 * Supplies the values of the ${name} slots of a SQL template, in place of TemplateAPI's own
 * reading of the handler context.
 */
public interface VariableHandler {
	public Object getValue(String variableName, Object handlerContext) throws Exception;
}
