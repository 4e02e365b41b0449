package com.bramenia;

import android.util.Log;

import com.belsanor.api.InvalidApiKeyException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

/**
 * Singleton HttpClient with default timeouts which throws an exception if you
 * try to use it from a thread in which Http requests are prohibited.
 */
public final class BrameNia implements HttpClient {
	
	public static final String CLIENT_NAME = "parivaa android http client";	
	public static final String CLIENT_VERSION = "0.1.3";

	/**
	 * Created lazily under the class lock. close() resets it, so the next getInstance call builds
	 * a new client.
	 */
	private static BrameNia instance = null;

	private final DefaultHttpClient delegate;

	/**
	 * A flag marking threads in which Http requests are prohibited.
	 */
	private static final ThreadLocal<Boolean> sThreadBlocked = new ThreadLocal<Boolean>();

	/**
	 * prevents requests in blocked threads.
	 */
	private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {

		// Only threads whose ThreadLocal holds TRUE are refused, and an unset value allows the
		// request. The RuntimeException leaves execute, before startRequest has a response to clean
		// up.
		@Override
		public void process(final HttpRequest request, final HttpContext context) {
			// Actually check the value in sThreadBlocked
			if (Boolean.TRUE.equals(sThreadBlocked.get())) {
				throw new RuntimeException("Http requests prohibited in Thread "
						+ Thread.currentThread().getName());
			}
		}
	};

	public static final synchronized BrameNia getInstance() {
		if (instance == null) {
			instance = new BrameNia();
		}
		
		return instance;
	}

	private BrameNia() {
		super();

		// Connect and read timeouts are 10000 ms each and the socket buffer is 8192 bytes.
		// Redirects are followed before the status is checked.
		final HttpParams params = new BasicHttpParams();
		// Turn off stale checking. Our connections break all the time anyway,
		// and it's not worth it to pay the penalty of checking every time.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Default connection and socket timeout of 10 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
		HttpClientParams.setRedirecting(params, true);

		// This sends the User-Agent "parivaa android http client 0.1.3".
		HttpProtocolParams.setUserAgent(params, CLIENT_NAME+" "+CLIENT_VERSION);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		// With strict hostname checking, an https certificate whose name does not match the host
		// fails the connection.
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslSocketFactory,443));

		// A thread-safe manager lets the single shared client serve requests from several threads
		// at once.
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		// Adding the interceptor inside the processor makes the thread check run on every request
		// sent by the delegate.
		this.delegate = new DefaultHttpClient(manager, params) {
			@Override
			protected BasicHttpProcessor createHttpProcessor() {
				final BasicHttpProcessor processor = super.createHttpProcessor();
				processor.addRequestInterceptor(sThreadCheckInterceptor);
				return processor;
			}
		};
	}

	public void close() {
		getConnectionManager().shutdown();
		instance = null;
	}
	@Override
	public HttpParams getParams() {
		return this.delegate.getParams();
	}
	@Override
	public ClientConnectionManager getConnectionManager() {
		return this.delegate.getConnectionManager();
	}
	
	@Override
	public HttpResponse execute(final HttpUriRequest request) throws IOException {
		return this.delegate.execute(request);
	}
	@Override
	public HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException {
		return this.delegate.execute(request, context);
	}
	@Override
	public HttpResponse execute(final HttpHost target, final HttpRequest request) throws IOException {
		return this.delegate.execute(target, request);
	}
	@Override
	public HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context) throws IOException {
		return this.delegate.execute(target, request, context);
	}
	
	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
		return this.delegate.execute(request, responseHandler);
	}
	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException {
		return this.delegate.execute(request, responseHandler, context);
	}
	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
		return this.delegate.execute(target, request, responseHandler);
	}
	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException {
		return this.delegate.execute(target, request, responseHandler, context);
	}
	
	public static final <T> T startRequest(final HttpClientRequestable<T> request) throws IOException, HttpResponseContentException, HttpStatusError,
			InvalidApiKeyException {

		if (request == null)
			throw new NullPointerException("request null");

		// Create Request
		final HttpUriRequest uriRequest = request.createHttpRequest();

		// Send Request
		final HttpResponse response = BrameNia.getInstance().execute(uriRequest);

		// Check Http Status
		HttpStatusError httpStatusError = null;
		// The status error is held back rather than thrown, so the body can still be read into it
		// and the connection released first.
		try {
			checkHttpStatus(response.getStatusLine());
		} catch (HttpStatusError e) {
			httpStatusError = e;
			httpStatusError.setRequest(request);
		}

		// Get Entity. A response without a body, such as 204, is read as an empty one.
		HttpEntity entity = response.getEntity();
		if (entity == null)
			entity = new ByteArrayEntity(new byte[0]);

		// When useBufferedEntity is true, the whole body is read into memory before getContent is
		// called.
		if (request.useBufferedEntity()) {
			entity = new BufferedHttpEntity(entity);
		}

		// The tag is the first word of CLIENT_NAME, which is "parivaa".
		final String LOGTAG = BrameNia.CLIENT_NAME.split(" ")[0];

		InputStream instream = null;
		try {
			// Get Content
			instream = entity.getContent();

			final T processedResponse;
			if (httpStatusError == null) {
				processedResponse = request.processResponse(instream);
			} else {
				// Not the http status of request OK
				processedResponse = null;
				httpStatusError.readResponseContent(instream);
			}

			// The stream is closed before the entity is consumed, so the connection goes back to
			// the manager.
			instream.close();

			// Consume the Http Entity and all that stuff
			entity.consumeContent();
			// Marks the entity as consumed, so a later catch does not consume it again.
			entity = null;

			// Throw HttpStaus error if exists
			if (httpStatusError != null) {
				// Thrown only after the body is read and the resources released, so the caller
				// gets the error with its response content.
				throw httpStatusError;
			}

			return processedResponse;

		} catch (IOException e) {
			// Networkerror

			if (instream != null) {
				// Cleanup failures are only logged, so the original exception is the one rethrown.
				try {
					instream.close();
				} catch (IOException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			if (uriRequest != null) {
				try {
					// Aborting drops the connection rather than reusing it after a failed read.
					uriRequest.abort();
				} catch (UnsupportedOperationException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			// Throw exeption again
			throw e;
		} catch (HttpResponseContentException | RuntimeException e) {
			// Response content error, or an invalid api key or other runtime failure while reading

			if (instream != null) {
				try {
					instream.close();
				} catch (IOException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			if (uriRequest != null) {
				try {
					uriRequest.abort();
				} catch (UnsupportedOperationException ee) {
					Log.e(LOGTAG, "Error: ", ee);
				}
			}

			// Throw again
			throw e;
		}
	}

	@SuppressWarnings("boxing")
	private static final boolean checkHttpStatus(final StatusLine statusLine) throws HttpStatusError {
		// Only 200, 201 and 204 are accepted. Any other code, including other 2xx codes, throws.
		// The method never returns false.
		switch (statusLine.getStatusCode()) {
		case HttpStatus.SC_NO_CONTENT:
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
			return true;

		default:
			throw new HttpStatusError(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
	}
}
