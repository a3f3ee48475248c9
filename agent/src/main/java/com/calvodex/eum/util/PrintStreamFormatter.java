package com.calvodex.eum.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

/**
 * Stands in for System.out / System.err: every line printed to it goes to the logger set with
 * setLogger (to the original stream until one is set).
 */
public class PrintStreamFormatter extends PrintStream
{
	private Logger logger = null;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public PrintStreamFormatter(PrintStream original)
	{
		super(original, true);
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public synchronized void write(int b)
	{
		if(logger == null)
		{
			super.write(b);
			return;
		}
		if(b == '\n')
		{
			flushLine();
		}
		else if(b != '\r')
		{
			line.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len)
	{
		for(int i = off; i < off + len; i++)
		{
			write(buf[i]);
		}
	}

	@Override
	public synchronized void flush()
	{
		if(logger == null)
		{
			super.flush();
		}
	}

	private void flushLine()
	{
		String text = line.toString();
		line.reset();
		logger.info(text);
	}
}
