package com.belsanor.api;

/**
 * The ad server did not accept the API key.
 */
public final class InvalidApiKeyException extends RuntimeException {

	private static final long serialVersionUID = 0x1L;

	public InvalidApiKeyException(final String msg) {
		super(msg);
	}
}
