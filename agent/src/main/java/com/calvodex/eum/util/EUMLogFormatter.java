package com.calvodex.eum.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record for the agent's log files: [time]|[level]|[thread id]| message.
 */
public class EUMLogFormatter extends Formatter
{
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");

	@Override
	public synchronized String format(LogRecord record)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(dateFormat.format(new Date(record.getMillis()))).append("]|[");
		sb.append(record.getLevel().getName()).append("]|[").append(record.getThreadID()).append("]| ");
		sb.append(formatMessage(record)).append(System.lineSeparator());
		if(record.getThrown() != null)
		{
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
