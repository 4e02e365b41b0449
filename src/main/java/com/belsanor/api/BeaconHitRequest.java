/*
 * Sends a GET to a beacon URL and reports the hit as a Boolean.
 */
package com.belsanor.api;

import com.bramenia.HttpClientRequestable;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class BeaconHitRequest implements HttpClientRequestable<Boolean> {
	private final String url;
	
	public BeaconHitRequest(String url) {
		this.url = url;
	}
	
	@Override
	public final HttpUriRequest createHttpRequest() {
		return new HttpGet(url);
	}
	
	@Override
	public final Boolean processResponse(InputStream is) {
		if(is == null)
			return false;
		
		return true;
	}
	
	@Override
	public final String getRequestUrl() {
		return url;
	}
	
	@Override
	public final boolean useBufferedEntity() {
		return false;
	}
}
