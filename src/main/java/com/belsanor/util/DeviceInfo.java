package com.belsanor.util;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Dumb class to read all static field values from {@link android.os.Build} and
 * {@link android.telephony.TelephonyManager} to a String Map. It's a singleton.
 */
public final class DeviceInfo {

	private final HashMap<String, String> stringHash = new HashMap<String, String>();

	/**
	 * Built eagerly when the class loads, so every field is read once and the map never changes
	 * afterwards.
	 */
	private static final DeviceInfo me = new DeviceInfo();

	private DeviceInfo() {
		loadFields(TelephonyManager.class);
		// Build is loaded second, so a field name that exists in both classes keeps the Build
		// value.
		loadFields(Build.class);
	}

	private final void loadFields(final Class<? extends Object> clazz) {

		try {
			Field[] fields = clazz.getDeclaredFields();
			for (Field f : fields) {
				if (f == null)
					continue;

				// to avoid IllegalAccessException on private fields
				f.setAccessible(true);
				try {
					final String name = f.getName().trim();

					Object value;
					try {
						// Passing null only works for static fields. An instance field throws
						// NullPointerException and is skipped, as are fields whose value is null.
						value = f.get(null);
						if (value == null)
							continue;
					} catch (NullPointerException e) {
						continue;
					}

					this.stringHash.put(name, value.toString());
				} catch (Exception e) {
					LogUtil.error(DeviceInfo.class, "loadFields", "Error", e);
				}
			}
		} catch (Exception e) {
			LogUtil.error(DeviceInfo.class, "loadFields", e.toString());
		}
	}

	public final Integer getInt(final String key) {
		// Every value is stored as toString text. A missing key or non-numeric text gives null.
		final String value = this.stringHash.get(key);
		if (value == null)
			return null;

		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Gets value for field key, e.g. "MANUFACTURER"
	 */
	public final String getString(final String key) {
		return this.stringHash.get(key);
	}

	public static final DeviceInfo getInstance() {
		return me;
	}
}
