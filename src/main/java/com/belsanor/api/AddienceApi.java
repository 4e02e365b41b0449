package com.belsanor.api;

import android.content.Context;

import com.belsanor.aditem.AdItem;
import com.belsanor.parameter.AddienceConnectivity;
import com.belsanor.parameter.AddienceRequestParameters;
import com.belsanor.util.LogUtil;
import com.bramenia.HttpClientRequestable;
import com.bramenia.HttpResponseContentException;
import com.bramenia.HttpStatusError;
import com.bramenia.BrameNia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class AddienceApi {
	
	public static final String targetHost = "http://ads.example";
	
	/**
	 * Total tries per call, including the first.
	 */
	private static final int attempts = 2;
	
	/**
	 * Looks up the list of AdNetworks from the API and returns it in an ArrayList.
	 * @param context
	 * @param installedAdNetworks
	 * @return list of ad networks
	 * @throws InvalidApiKeyException
	 */
	public static final ArrayList<AdNetworkContext> requestAdNetworkList(Context context, Set<Integer> installedAdNetworks) throws InvalidApiKeyException {
		AddienceRequestParameters httpParams = AddienceRequestParameters.create(context);
		
		LogUtil.debug(AddienceApi.class, "requestAdNetworkList", "api key: '"+httpParams.get( "api" )+"'");
		
		RequestAdNetworkList request = new RequestAdNetworkList(httpParams, installedAdNetworks);
		return requestFailSafe(context, request, attempts);
	}
	
	public static final void uploadAdNetworkFeedback(Context context, int networkId, String event, long duration) throws InvalidApiKeyException {
		AddienceRequestParameters httpParams = AddienceRequestParameters.create(context);
		httpParams.setInt("network", networkId);
		httpParams.set("act", event);
		// durtn is sent only for a positive duration.
		if(duration > 0)
			httpParams.set("durtn", String.valueOf(duration));
		
		UploadAdNetworkFeedback request = new UploadAdNetworkFeedback(httpParams);
		requestFailSafe(context, request, attempts);
		return;
	}

	/**
	 * Makes a single try without a connectivity check. On any failure other than a rejected key,
	 * it schedules itself again after 2.5 s on a new Timer. Retries continue until a try succeeds
	 * or the key is rejected.
	 */
	public static final void sendOptInOutAction(final Context context, final String demand) throws InvalidApiKeyException {
		final AddienceRequestParameters httpParams = AddienceRequestParameters.create(context);
		httpParams.set("act", demand);

		final UploadAdNetworkFeedback request = new UploadAdNetworkFeedback(httpParams);
		
		try {
			request(context, request, 1, false);
			return;
		}
		catch(InvalidApiKeyException e) {
			throw e;
		}
		catch(Throwable t) {
			// retry later, on a timer that ends after this one task
			final Timer timer = new Timer("sendOptInOutAction");
			TimerTask task = new TimerTask(){public void run(){
				timer.cancel();
				// An InvalidApiKeyException thrown here ends the retries on the timer thread.
				sendOptInOutAction(context, demand);
			}};
			timer.schedule(task, 2500L);
		}
		
		return;
	}
	
	/**
	 * Requests a new ad item from the API and returns it in an AdItem object.
	 * @param context
	 * @param requestAdForCache
	 * @return ad item
	 * @throws InvalidApiKeyException
	 */
	public static final AdItem downloadAdItem(Context context, boolean requestAdForCache) throws InvalidApiKeyException {
		AddienceRequestParameters httpParams = AddienceRequestParameters.create(context);
		
		// Passing true selects the "/a" path.
		AdRequest request = new AdRequest(httpParams, requestAdForCache);
		return requestFailSafe(context, request, attempts);
	}
	
	/**
	 * Hits the beacon of an ad item and notifies the API that the ad was shown.
	 * @param context
	 * @param beaconUrl
	 * @throws InvalidApiKeyException
	 */
	public static final void hitBeacon(Context context, String beaconUrl) throws InvalidApiKeyException {
		AddienceRequestParameters httpParams = AddienceRequestParameters.create(context);
		// Common request parameters are appended to the beacon URL taken from the ad.
		String url = httpParams.appendRequestParameterTo(beaconUrl);
		
		BeaconHitRequest request = new BeaconHitRequest(url);
		requestFailSafe(context, request, attempts);
		return;
	}
	
	/**
	 * Static method to request any kind of data from the API.
	 * @param context
	 * @param request
	 * @param attempts
	 * @return
	 * @throws IOException
	 * @throws HttpStatusError
	 * @throws HttpResponseContentException
	 * @throws InvalidApiKeyException
	 */
	public static final <T> T request(Context context, HttpClientRequestable<T> request, int attempts) throws IOException, HttpStatusError, HttpResponseContentException, InvalidApiKeyException {
		return request(context, request, attempts, true);
	}
	
	/**
	 * Only IOException is retried, recursively, with one attempt fewer each time, and connectivity
	 * is rechecked before every try. Status and content errors propagate at once. An attempts
	 * value of 0 or less returns null without any request. The context is needed only for the
	 * connectivity check, so a call without that check may pass none.
	 */
	private static final <T> T request(Context context, HttpClientRequestable<T> request, int attempts, boolean checkNetwork) throws IOException, HttpStatusError, HttpResponseContentException, InvalidApiKeyException {
		if(checkNetwork && context == null)
			throw new NullPointerException("context object is null");
		if(request == null)
			throw new NullPointerException("request object is null");
		
		if(attempts <= 0)
			return null;
		
		if(checkNetwork && !AddienceConnectivity.isInternetAvailable(context))
			throw new IOException("No network connection available");
		
		try {
			return BrameNia.startRequest( request );
		}
		catch(IOException e) {
			if(attempts <= 1)
				throw e;
			
			return request(context, request, attempts-1, checkNetwork);
		}
	}
	
	/**
	 * Only InvalidApiKeyException escapes. Every other failure returns null, so callers cannot
	 * tell a failure from an empty result.
	 */
	public static final <T> T requestFailSafe(Context context, HttpClientRequestable<T> request, int attempts) throws InvalidApiKeyException {
		if(request == null)
			throw new NullPointerException("request object is null");
		
		try {
			return request(context, request, attempts);
		}
		catch(InvalidApiKeyException e) {
			throw e;
		}
		catch(HttpResponseContentException e) {
			return null;
		}
		catch(HttpStatusError e) {
			return null;
		}
		catch(IOException e) {
			return null;
		}
		catch(Throwable e) {
			return null;
		}
	}
}
