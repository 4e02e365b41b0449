/*
 * Sends info, warning and error messages to Android logcat. Each level has four overloads that
 * fill in the default tag and a null throwable, then forward to one five-argument method, which
 * formats the text with buildLogcatString. The debug overloads have empty bodies, so calls to them
 * produce no output. The boolean flags are compile-time constants.
 */
package com.belsanor.util;

import android.util.Log;

public final class LogUtil {

	/**
	 * Tag used by the overloads without a tag parameter; in the overloads that take one, the
	 * parameter named LOGTAG hides this field.
	 */
	public static final String LOGTAG = "com.belsanor";

	// logging
	public static final boolean DEBUG = false;
	public static final boolean BENCHMARK = false;
	public static final boolean TESTING = false;

	// logging fine-grained
	public static final boolean DEBUG_USERINTERFACE = false;
	public static final boolean DEBUG_MEDIATOR = false;
	public static final boolean DEBUG_USERDEVICECONTEXT = false;
	public static final boolean DEBUG_LOCATIONCACHE = false;
	public static final boolean DEBUG_REQUEST = false;
	public static final boolean DEBUG_NETWORKADAPTER = false;
	public static final boolean DEBUG_ADSERVERMANAGER = false;
	public static final boolean DEBUG_ADITEM = false;
	public static final boolean DEBUG_API = false;
	public static final boolean DEBUG_INSTANTAD = false;
	public static final boolean DEBUG_ADPROVIDER = false;

	/**
	 * Debug Output (disabled)
	 */
	public static final void debug(final Class<?> caller, final String method, final String message) {
	}

	/**
	 * Debug Output (disabled)
	 */
	public static final void debug(final String LOGTAG, final Class<?> caller, final String method, final String message) {
	}

	/**
	 * Debug Output (disabled)
	 */
	public static final void debug(final Class<?> caller, final String method, final String message, final Throwable t) {
	}

	/**
	 * Debug Output (disabled)
	 */
	public static final void debug(final String LOGTAG, final Class<?> caller, final String method, final String message, final Throwable t) {
	}

	/**
	 * Info Output
	 */
	public static final void info(final Class<?> caller, final String method, final String message) {
		// A null throwable makes Log.i write the message without a stack trace.
		info(LOGTAG, caller, method, message, null);
	}

	/**
	 * Info Output
	 */
	public static final void info(final String LOGTAG, final Class<?> caller, final String method, final String message) {
		// The tag argument is used instead of the default because the parameter shadows the field.
		info(LOGTAG, caller, method, message, null);
	}

	/**
	 * Info Output
	 */
	public static final void info(final Class<?> caller, final String method, final String message, final Throwable t) {
		info(LOGTAG, caller, method, message, t);
	}

	/**
	 * Info Output
	 */
	public static final void info(final String LOGTAG, final Class<?> caller, final String method, final String message, final Throwable t) {
		// Every info overload ends here, so a change to the output format belongs in
		// buildLogcatString.
		Log.i(LOGTAG, buildLogcatString(caller, method, message), t);
	}

	/**
	 * Warn Output
	 */
	public static final void warn(final Class<?> caller, final String method, final String message) {
		warn(LOGTAG, caller, method, message, null);
	}

	/**
	 * Warn Output
	 */
	public static final void warn(final String LOGTAG, final Class<?> caller, final String method, final String message) {
		warn(LOGTAG, caller, method, message, null);
	}

	/**
	 * Warn Output
	 */
	public static final void warn(final Class<?> caller, final String method, final String message, final Throwable t) {
		warn(LOGTAG, caller, method, message, t);
	}

	/**
	 * Warn Output
	 */
	public static final void warn(final String LOGTAG, final Class<?> caller, final String method, final String message, final Throwable t) {
		// Every warn overload ends here with Log.w; t may be null.
		Log.w(LOGTAG, buildLogcatString(caller, method, message), t);
	}

	/**
	 * Error Output
	 */
	public static final void error(final Class<?> caller, final String method, final String message) {
		error(LOGTAG, caller, method, message, null);
	}

	/**
	 * Error Output
	 */
	public static final void error(final String LOGTAG, final Class<?> caller, final String method, final String message) {
		error(LOGTAG, caller, method, message, null);
	}

	/**
	 * Error Output
	 */
	public static final void error(final Class<?> caller, final String method, final String message, final Throwable t) {
		error(LOGTAG, caller, method, message, t);
	}

	/**
	 * Error Output
	 */
	public static final void error(final String LOGTAG, final Class<?> caller, final String method, final String message, final Throwable t) {
		// Every error overload ends here with Log.e; callers such as DeviceInfo pass a caught
		// exception as t to get its stack trace logged.
		Log.e(LOGTAG, buildLogcatString(caller, method, message), t);
	}

	/**
	 * builds the log string for all loggers
	 */
	protected final static String buildLogcatString(final Class<?> caller, final String method, final String message) {

		// The result holds only the message, or is empty when message is null; caller and method
		// are accepted but not written into it.
		final StringBuilder str = new StringBuilder();
		if (message != null) {
			if (str.length() > 0) {
				str.append("; ");
			}

			str.append(message);
		}

		return str.toString();
	}

}
