package com.u2.util.logging;

import com.u2.util.LogUtil;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line a record: time, level, bean (the component's name), where, message. INFO goes
 * to standard output, ERROR to standard error with the stack trace of the cause, if any.
 */
public class LogService {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public void log(String bean, LogUtil.LogLevel level, String where, String msg) {
		PrintStream out = level == LogUtil.LogLevel.ERROR ? System.err : System.out;
		out.println(line(bean, level, where, msg));
	}

	public void logError(String bean, LogUtil.LogLevel level, String where, String msg, Throwable e) {
		System.err.println(line(bean, level, where, msg));
		if (e != null)
			e.printStackTrace();
	}

	private synchronized String line(String bean, LogUtil.LogLevel level, String where, String msg) {
		return dateFormat.format(new Date()) + " " + level + " [" + bean + "] " + where + " " + msg;
	}
}
