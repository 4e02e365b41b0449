package com.belsanor.parameter;

import android.content.Context;

import com.belsanor.util.DensityUtil;

/**
 * Sets up the state that the rest of the library reads statically: the screen metrics and the
 * device id.
 */
public final class AddienceStaticInit {

	public static final void initialize(final Context context) {
		DensityUtil.init(context);
		DeviceParameters.init(context);
	}
}
