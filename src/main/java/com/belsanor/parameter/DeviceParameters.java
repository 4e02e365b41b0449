package com.belsanor.parameter;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id (Settings.Secure.ANDROID_ID), read by AddienceStaticInit; null where the device
 * has none.
 */
public final class DeviceParameters {

	private static volatile String deviceId = null;

	static final void init(final Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static final String getDeviceID() {
		return deviceId;
	}

	public static final boolean isDeviceIDAvailable() {
		return (deviceId != null);
	}
}
