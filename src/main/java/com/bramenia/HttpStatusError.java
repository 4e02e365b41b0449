/*
 * Exception for a response whose status startRequest does not accept. It carries the code and
 * reason phrase, and startRequest then attaches the request and reads the response body into it
 * before throwing it.
 */
package com.bramenia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class HttpStatusError extends Exception {

	private static final long serialVersionUID = 0x1L;

	private final int statusCode;
	private final String reasonPhrase;

	private String content = null;
	private HttpClientRequestable<?> request = null;

	public HttpStatusError(final int statusCode, final String reasonPhrase) {
		// Sets no message and no cause; toString builds its text from the status fields instead.
		this(null, statusCode, reasonPhrase);
	}

	public HttpStatusError(final String msg, final int statusCode,
			final String reasonPhrase) {
		this(msg, statusCode, reasonPhrase, null);
	}

	public HttpStatusError(final String msg, final int statusCode,
			final String reasonPhrase, final Throwable t) {
		super(msg, t);
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getReasonPhrase() {
		return reasonPhrase;
	}

	public final HttpClientRequestable<?> getRequest() {
		return request;
	}

	public final void setRequest(final HttpClientRequestable<?> request) {
		this.request = request;
	}

	public final String getResponseContent() {
		return content;
	}

	public final void setResponseContent(final String content) {
		this.content = content;
	}

	@Override
	public final String toString() {
		// Example: code 404 with phrase Not Found and no request or content gives 404: Not Found.
		final StringBuilder str = new StringBuilder();
		str.append(String.valueOf(statusCode)).append(": ").append(
				reasonPhrase);
		if (request != null)
			str.append(" in request '").append(request.getRequestUrl()).append(
					"'");

		if (content != null)
			str.append(" Content: \n").append(content);

		return str.toString();
	}

	public final void readResponseContent(final InputStream is)
			throws IOException {

		// InputStreamReader uses the platform default charset; the stream is left open for the
		// caller to close.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				is), 2048);

		final StringBuilder str = new StringBuilder();
		String line;
		// The lines are joined with '\n', so a body of several lines keeps its line breaks.
		String separator = "";
		while ((line = reader.readLine()) != null) {
			str.append(separator).append(line);
			separator = "\n";
		}

		// Replaces any earlier content; an empty body yields an empty string, and a final line
		// break is dropped.
		content = str.toString();
	}
}
