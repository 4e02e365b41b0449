package com.belsanor.networks;

/**
 * No network adapter is known for a network id.
 */
public final class UnknownNetworkAdapterException extends RuntimeException {

	private static final long serialVersionUID = 0x1L;

	public UnknownNetworkAdapterException(final String msg) {
		super(msg);
	}
}
