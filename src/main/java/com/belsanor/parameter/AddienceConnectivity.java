package com.belsanor.parameter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AddienceConnectivity {

	/**
	 * @return true if the active network is connected; false without a context
	 */
	public static final boolean isInternetAvailable(final Context context) {
		if (context == null)
			return false;
		
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
