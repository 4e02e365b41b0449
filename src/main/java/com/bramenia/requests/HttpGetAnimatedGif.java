/*
 * Describes a GET request whose URL is fixed at construction and whose response body stream is
 * decoded into an android.graphics.Movie for animated playback.
 */
package com.bramenia.requests;

import android.graphics.Movie;

import com.bramenia.HttpClientRequestable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Makes a get request for an animated GIF and converts it into a Movie.
 */

public final class HttpGetAnimatedGif implements HttpClientRequestable<Movie> {
	/**
	 * The same URL both builds each HttpGet and is reported back by getRequestUrl.
	 */
	private final String url;
	
	public HttpGetAnimatedGif(String url){
		this.url = url;
	}
	
	@Override
	public final HttpUriRequest createHttpRequest() {
		return new HttpGet(url);
	}
	
	@Override
	public final Movie processResponse(InputStream is) throws IOException {
		return Movie.decodeStream(is);
	}

	@Override
	public final boolean useBufferedEntity() {
		return true;
	}
	
	@Override
	public final String getRequestUrl() {
		return url;
	}
}
