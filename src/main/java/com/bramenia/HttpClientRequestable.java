/*
 * Describes one HTTP call for BrameNia.startRequest: how to build the request, how to turn the
 * body into T, its URL for error text, and whether to buffer the body.
 */
package com.bramenia;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * BrameNia.startRequest calls processResponse only for status 200, 201 or 204.
 */
public interface HttpClientRequestable<T> {

	public abstract HttpUriRequest createHttpRequest();

	public abstract T processResponse(InputStream content) throws IOException,
			HttpResponseContentException;

	public abstract String getRequestUrl();

	public abstract boolean useBufferedEntity();

}
