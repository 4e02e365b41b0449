/*
 * Sends an ad request as a GET to the API root plus a path chosen by a flag, with the request
 * parameters appended, and parses the first line of the response into an AdItem.
 */
package com.belsanor.api;

import com.belsanor.aditem.AdItem;
import com.belsanor.aditem.AdItemFactory;
import com.belsanor.parameter.AddienceRequestParameters;
import com.bramenia.HttpClientRequestable;
import com.bramenia.HttpResponseContentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class AdRequest implements HttpClientRequestable<AdItem> {
	
	private static final String rootUrl = AddienceApi.targetHost;
	
	private final String url;
	
	protected AdRequest(AddienceRequestParameters httpParams, boolean getInstantAd) {
		// A true getInstantAd selects the '/a' path and false selects '/j'.
		url = httpParams.appendRequestParameterTo( rootUrl + (getInstantAd? "/a" : "/j") );
	}
	
	@Override
	public final HttpUriRequest createHttpRequest() {
		return new HttpGet(url);
	}
	
	@Override
	public final AdItem processResponse(InputStream is) throws IOException, HttpResponseContentException {
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);
		if( (line = reader.readLine()) != null )
			line = line.trim();
		
		if(line == null || line.length() == 0)
			return null;
		
		return AdItemFactory.createFromRequestResponse(line);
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
