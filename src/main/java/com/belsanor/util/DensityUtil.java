/*
 * Caches the default display's density and pixel size in static fields and converts between pixels
 * and density-independent units with them; call init with a Context first, since until then
 * density is 1 and both sizes are 0.
 */
package com.belsanor.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DensityUtil {
	private static float SCREEN_DENSITY_SCALEFACTOR = 1;

	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

	public static final synchronized void init(final Context sContext) {
		// we have to fill density scalefactor
		final Display display = ((WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		SCREEN_DENSITY_SCALEFACTOR = metrics.density;
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
	}

	public static final int pixelToDip(final int pixel) {
		// Adding 0.5 before the cast rounds positive results to the nearest whole number, e.g. 100
		// px at density 1.5 gives 66.67 + 0.5, which becomes 67.
		return (int) (pixel / SCREEN_DENSITY_SCALEFACTOR + 0.5f);
	}

	public static final int dipToPixel(final int dip) {
		return (int) (dip * SCREEN_DENSITY_SCALEFACTOR + 0.5f);
	}

	public static final float getDensityFactor() {
		return SCREEN_DENSITY_SCALEFACTOR;
	}
}
