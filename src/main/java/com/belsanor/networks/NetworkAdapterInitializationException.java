package com.belsanor.networks;

/**
 * A network adapter could not be created.
 */
public final class NetworkAdapterInitializationException extends Exception {

	private static final long serialVersionUID = 0x1L;

	public NetworkAdapterInitializationException(final String msg, final Throwable t) {
		super(msg, t);
	}
}
