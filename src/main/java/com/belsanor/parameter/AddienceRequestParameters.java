package com.belsanor.parameter;

import android.content.Context;
import android.net.Uri;

import com.belsanor.util.DensityUtil;
import com.belsanor.util.SimpleParameterContainer;

import java.util.Iterator;
import java.util.Map;

/**
 * The parameters sent with every request to the ad server: the API key (api), the screen size
 * (dsd), the layout size (lsd) and the device id (did). Parameters without a value are not sent.
 */
public final class AddienceRequestParameters extends SimpleParameterContainer {

	/**
	 * Built from what AddienceStaticInit and ApiKeyParameters hold, so the context may be null.
	 */
	public static final AddienceRequestParameters create(final Context context) {
		final AddienceRequestParameters params = new AddienceRequestParameters();
		params.set("api", ApiKeyParameters.getApiKey());
		params.set("dsd", DensityUtil.SCREEN_WIDTH + "x" + DensityUtil.SCREEN_HEIGHT);
		params.set("lsd", ApiKeyParameters.getLayoutSize());
		params.set("did", DeviceParameters.getDeviceID());
		return params;
	}

	/**
	 * Appends the URL-encoded parameters to the query of the given url, e.g. "http://host/p" gives
	 * "http://host/p?api=KEY&amp;dsd=480x800".
	 */
	public final String appendRequestParameterTo(final String url) {
		final StringBuilder str = new StringBuilder(url);
		char separator = (url.indexOf('?') < 0) ? '?' : '&';
		final Iterator<Map.Entry<String, String>> iter = iterator();
		while (iter.hasNext()) {
			final Map.Entry<String, String> entry = iter.next();
			if (entry.getValue() == null)
				continue;
			str.append(separator).append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
			separator = '&';
		}
		return str.toString();
	}
}
