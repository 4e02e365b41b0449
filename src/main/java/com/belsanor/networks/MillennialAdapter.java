/*
 * Builds a Millennial Media banner view for the network context that NetworkAdapter injects, hands
 * that context's targeting data to the view as meta values, and forwards the view's listener
 * callbacks to the base class's handler-based dispatch methods. isSdkAvailable probes for the SDK
 * class by name, so the base class's installed-networks check can skip this adapter when the
 * library is absent. start must run after the context is set, because it reads the API key and the
 * targeting flags from getNetworkContext(). It ends by storing the view through setWrappedAdView,
 * where callers fetch it.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.millennialmedia.android.MMAdView;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

import java.util.Hashtable;
import java.util.Random;

// ================================================================================================
/**
 * Network adapter for the Millennial Media ads.
 */
public final class MillennialAdapter
		extends NetworkAdapter
		implements MMAdView.MMAdListener
{
	// ============================================================================================
	// OVERRIDES
	// ============================================================================================

	@Override
	protected final boolean isSdkAvailable()
	{
		try
		{
			// Class.forName throws when the SDK class is not on the classpath, and any exception
			// here counts as not installed.
			Class.forName("com.millennialmedia.android.MMAdView");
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
		final String apikey = smartcontext.getNetworkApikey();
		MMAdView adView = null;

		// With no activity the attribute-based constructor is used, so the API key read above only
		// reaches the SDK in the activity branch.
		if (network_activity == null)
		{
			LogUtil.debug("com.belsanor", getClass(), "start", "creating adview from millennial with deprecated constructor");
			adView = new MMAdView(parent_application, parent_attributes);
		}
		else
		{
			adView = new MMAdView(network_activity, apikey, "MMBannerAdTop", 60);
		}

		// A random int with its sign dropped by Math.abs becomes the view id.
		final int iid = Math.abs((new Random()).nextInt());
		LogUtil.debug("com.belsanor", getClass(), "start", "creating adview from millennial setId:" + iid);
		adView.setId(iid);
		// The adapter itself receives the MMAdListener callbacks below, which route into the
		// base-class dispatch methods.
		adView.setListener(this);

		final Hashtable<String, String> parameters = new Hashtable<String, String>();
		if (smartcontext.hasAge() == true)
		{
			parameters.put("age", smartcontext.getAge());
		}

		if (smartcontext.hasGender() == true)
		{
			parameters.put("gender", smartcontext.getGender());
		}
		else
		{
			// Gender is the only key always sent, with missing gender becoming "unknown"; the
			// other absent fields are left out of the map.
			parameters.put("gender", "unknown");
		}

		if (smartcontext.hasIncome() == true)
		{
			parameters.put("income", smartcontext.getIncome());
		}

		if (smartcontext.hasZipcode() == true)
		{
			parameters.put("zip", smartcontext.getZipcode());
		}

		if (smartcontext.hasMarital() == true)
		{
			parameters.put("marital", smartcontext.getMarital());
		}

		if (smartcontext.hasEthnicity() == true)
		{
			parameters.put("ethnicity", smartcontext.getEthnicity());
		}

		if (smartcontext.hasSexualOrientation() == true)
		{
			parameters.put("orientation", smartcontext.getSexualOrientation());
		}

		if (smartcontext.hasKeywords() == true)
		{
			final String[] keywords = smartcontext.getKeywords();
			// Joins with commas, so {"car","loan"} gives "car,loan"; keywords[0] is read without a
			// length check, so hasKeywords must imply at least one entry.
			final StringBuilder str = new StringBuilder(keywords[0]);
			for (int i = 1; i < keywords.length; i++)
			{
				str.append(',').append(keywords[i]);
			}
			parameters.put("keywords", str.toString());
		}

		if (smartcontext.hasPoliticalOrientation() == true)
		{
			parameters.put("politics", smartcontext.getPoliticalOrientation());
		}

		if (smartcontext.hasEducation() == true)
		{
			parameters.put("education", smartcontext.getEducation());
		}

		// All collected values go to the view in one call, after the map is complete.
		adView.setMetaValues(parameters);

		if (smartcontext.hasLocation() == true)
		{
			adView.updateUserLocation(smartcontext.getLocation());
		}

		// Wrapping the view publishes it, and callers read it back through getWrappedAdView.
		setWrappedAdView(new StdWrappedAdView(adView));
	}

	// ============================================================================================
	// Millennial Listener methods
	// ============================================================================================

	@Override
	public final void MMAdCachingCompleted(MMAdView mmAdView, boolean success)
	{
	}

	@Override
	public final void MMAdClickedToNewBrowser(MMAdView mmAdView)
	{
		// Both click callbacks, browser and overlay, report the same click event with this
		// adapter's context.
		dispatchOnAdClicked(networkContext);
	}

	@Override
	public final void MMAdClickedToOverlay(MMAdView mmAdView)
	{
		dispatchOnAdClicked(networkContext);
	}

	@Override
	public final void MMAdFailed(MMAdView mmAdView)
	{
		// Dispatch posts a message to the base class Handler, so the listener runs on that
		// handler's thread rather than inside this SDK callback.
		dispatchOnAdFailedToLoad(networkContext);
	}

	@Override
	public final void MMAdOverlayLaunched(MMAdView mmAdView)
	{
	}

	@Override
	public final void MMAdRequestIsCaching(MMAdView mmAdView)
	{
	}

	@Override
	public final void MMAdReturned(MMAdView mmAdView)
	{
		// A returned ad is reported as received; the caching and overlay callbacks above report
		// nothing.
		dispatchOnAdReceived(networkContext);
	}
}
// ================================================================================================
