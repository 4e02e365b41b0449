package com.belsanor.util;

/**
 * Logs the throwable that ends a background thread.
 */
public final class TheUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public final void uncaughtException(final Thread thread, final Throwable t) {
		LogUtil.error(TheUncaughtExceptionHandler.class, "uncaughtException", "Uncaught in thread '" + thread.getName() + "'", t);
	}
}
