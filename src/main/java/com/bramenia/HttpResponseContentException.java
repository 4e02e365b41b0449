package com.bramenia;

/**
 * The content of a response could not be processed.
 */
public final class HttpResponseContentException extends Exception {

	private static final long serialVersionUID = 0x1L;

	public HttpResponseContentException(final String msg) {
		super(msg);
	}

	public HttpResponseContentException(final String msg, final Throwable t) {
		super(msg, t);
	}
}
