/*
 * Builds a Mojiva AdServerView banner from the injected network context and forwards its click
 * callback to the base class. start uses the activity as the context, or the application context
 * if the activity is null. It splits the API key into a site and a zone, joins the trimmed
 * keywords, and turns the location into strings. These go, together with fixed size, refresh and
 * rating settings, into the long AdServerView constructor through a thin subclass, and the view is
 * then wrapped and stored with setWrappedAdView. Only clicks are reported, because this adapter
 * registers no received or failed callbacks.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.belsanor.api.AdNetworkContext;

import java.util.Hashtable;

// ================================================================================================
/**
 * Network adapter for the Mojiva ads.
 */
public final class MojivaAdapter
		extends NetworkAdapter
		implements AdServerViewCore.OnAdClickListener
{
	// ============================================================================================
	// OVERRIDES
	// ============================================================================================

	@Override
	protected final boolean isSdkAvailable()
	{
		try
		{
			// A class that cannot be found makes Class.forName throw, and the catch below then
			// reports the SDK as unavailable.
			Class.forName("com.adserver.adview.AdServerView");
			return (true);
		}
		catch (Exception e)
		{
			return (false);
		}
	}

	@Override
	public final void start(final Activity network_activity, final Context parent_application, final AttributeSet parent_attributes)
	{
		final AdNetworkContext smartcontext = getNetworkContext();

		Context context = null;
		if (network_activity != null)
		{
			context = network_activity;
		}
		else
		{
			context = parent_application;
		}

		// The SDK gets a size range from 300x50 up to 320x53 for the ads it returns.
		final Integer adWidth_min = 300;
		final Integer adHeight_min = 50;
		final Integer adWidth_max = 320;
		final Integer adHeight_max = 53;

		final boolean isInternalBrowser = false;

		final Integer viewId = 1;

		// 30 * 1000L is 30000 ms; the L suffix makes the product a long, so it boxes to the Long
		// parameter.
		final Long autoRefreshIntervalMillis = 30 * 1000L;

		final Integer testAdServer = 1;

		final String publisherId = "ExampleApp";
		final String campaign = "campaign";

		final Integer adsType = 2;

		// the network api key holds the site and the zone separated by '~'
		final String[] apikeys = smartcontext.getNetworkApikey().split("~");
		// The key must contain '~': "123~456" gives site "123" and zone "456", while a key without
		// '~' splits into one element, and apikeys[1] then throws ArrayIndexOutOfBoundsException.
		final String siteId = apikeys[0];
		final String zoneId = apikeys[1];
		final String appIp = "1.1.1.1";

		String searchKeyword = null;
		if (smartcontext.hasKeywords())
		{
			final String[] keywords = smartcontext.getKeywords();
			// Each keyword is trimmed before joining, so {" a", "b "} gives "a,b"; element 0 is
			// read without a length check.
			final StringBuilder buffer_ad = new StringBuilder(smartcontext.getKeywords()[0].trim());
			for (int i = 1; i < keywords.length; i++)
			{
				buffer_ad.append(',').append(keywords[i].trim());
			}
			searchKeyword = buffer_ad.toString();
		}

		final Integer maxRating = 3;
		final Integer over18 = 3;

		// Latitude and longitude are passed as strings and stay null when the context has no
		// location.
		String latitude = null;
		String longitude = null;
		if (smartcontext.hasLocation())
		{
			latitude = String.valueOf(smartcontext.getLocation().getLatitude());
			longitude = String.valueOf(smartcontext.getLocation().getLongitude());
		}

		final Boolean isTestMode = false;

		final String location = null;

		final String country = null;
		final String region = null;

		final Hashtable<String, String> headers = null;

		// Arguments are positional and must follow the MyMojivaAdServerView parameter order; this
		// adapter is the click listener, and android.R.drawable.btn_default is the resource id.
		final AdServerView mojivaView = new MyMojivaAdServerView(context, adWidth_min, adHeight_min, adWidth_max, adHeight_max, isInternalBrowser, this, android.R.drawable.btn_default, autoRefreshIntervalMillis, testAdServer, publisherId, campaign,
				adsType, siteId, zoneId, appIp, searchKeyword, maxRating, over18, latitude, longitude, location, null, isTestMode, null, country, region, null, null, null, null, null, null, null, headers);
		// Every Mojiva view gets the fixed id 1, unlike the random id the Millennial adapter
		// assigns.
		mojivaView.setId(viewId);
		// The width matches the parent and the height is a fixed 50, which LayoutParams takes in
		// pixels.
		mojivaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));

		setWrappedAdView(new StdWrappedAdView(mojivaView));
	}

	// ============================================================================================
	// OnAdClickListener methods
	// ============================================================================================

	@Override
	public void click(String string)
	{
		// The click string is ignored; each click is reported with this adapter's network context.
		dispatchOnAdClicked(networkContext);
	}

	// ============================================================================================
	// STATIC AND UTILITIES METHODS
	// ============================================================================================

	public final class MyMojivaAdServerView
			extends AdServerView
	{
		/**
		 * The constructor forwards every argument unchanged and in the same order to AdServerView;
		 * as a non-static inner class, it needs an enclosing MojivaAdapter instance.
		 */
		public MyMojivaAdServerView(Context context, Integer refreshAd_minWidth, Integer refreshAd_minHeight, Integer refreshAd_maxWidth, Integer refreshAd_maxHeight, boolean isInternalBrowser,
				AdServerViewCore.OnAdClickListener listener, int resource_id, Long autoRefresh_ms, Integer testMode, String publisherId, String campaignName, Integer adspaceType, String siteId, String zoneId,
				String appIp, String keywords, Integer maxAdRating, Integer over18, String userLocation_latitude, String userLocation_longitude, String location, Integer userAge, Boolean isTestMode,
				Integer gender, String country, String region, Boolean extraFlag, String extra1, String extra2, String extra3, String extra4, String extra5, String extra6,
				Hashtable<String, String> headers)
		{
			super(context, refreshAd_minWidth, refreshAd_minHeight, refreshAd_maxWidth, refreshAd_maxHeight, isInternalBrowser, listener, resource_id, autoRefresh_ms, testMode, publisherId, campaignName,
					adspaceType, siteId, zoneId, appIp, keywords, maxAdRating, over18, userLocation_latitude, userLocation_longitude, location, userAge, isTestMode, gender, country, region, extraFlag,
					extra1, extra2, extra3, extra4, extra5, extra6, headers);
		}
	}
}
// ================================================================================================
