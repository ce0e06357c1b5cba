/*
 * Holds only the log-level enum used by the socket classes and LogService.
 */
package com.u2.util;

public class LogUtil {
	public enum LogLevel {
		INFO, ERROR
	}
}
