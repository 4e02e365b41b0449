/*
 * Keeps one ad item in a private app file so that an ad can be shown without connectivity. getAd
 * reads the stored item and, if it is missing, unreadable or past its expiration time, starts a
 * background download that rewrites the file. The caller still gets what was read, possibly null
 * or expired; only a later call sees the new item. Reads and writes here share one lock, and a
 * static flag keeps at most one download thread running.
 */
package com.belsanor;

import android.content.Context;

import com.belsanor.aditem.AdItem;
import com.belsanor.aditem.AdItemFactory;
import com.belsanor.api.AddienceApi;
import com.belsanor.parameter.AddienceConnectivity;
import com.belsanor.util.LogUtil;
import com.belsanor.util.TheUncaughtExceptionHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds an AdItem that can be shown to the user whenever we don't have
 * connectivity available.
 * 
 */
public final class CachedAdDealer {
	
	private final static Object cacheLock = new Object();
	
	
	public final static AdItem getAd(Context context) {
		AdItem adItem = loadFromPermanentStorage(context);
		// Expiry compares epoch milliseconds: an item expiring at 1000 read at 2000 triggers a
		// download.
		if (adItem == null || adItem.getExpirationTime() < System.currentTimeMillis())
			download(context);
		
		return adItem;
	}


	
	private final static AdItem loadFromPermanentStorage(final Context context) {
		synchronized (cacheLock) {
			FileInputStream is = null;
			try {
				is = context.openFileInput("sensedkcache");
				
				return AdItemFactory.createFromPermanentStorageInputStream(is);
				
			} catch (FileNotFoundException fnfe) {
				return null;
			} catch (Exception x) {
				// Any read or parse failure gives null, which getAd treats like a missing file.
				return null;
			} finally {
				if (is != null) {
					try { is.close(); } catch (IOException ioe) {}
				}
			}
		}		
	}
	
	
	private final static void writeToPermanentStorage(final Context context, final AdItem adItem) {
		synchronized (cacheLock) {
			FileOutputStream os = null;
			try {
				os = context.openFileOutput("sensedkcache", Context.MODE_PRIVATE);
				adItem.writeTo(os);
			} catch (Exception x) {
				LogUtil.error(CachedAdDealer.class, "writeAdItemToCache", "Error writing to cache.", x);
			} finally {
				if (os != null) {
					try { 
						os.flush();
						os.close();
					} catch (Exception ioe) {}
				}
			}
		}
	}
	
	
	
	private static boolean isCurrentlyDownloading = false;
	/**
	 * The flag test and set run under the class lock, so concurrent calls start only one thread.
	 */
	private static final synchronized void download(final Context context) {
		
		if (isCurrentlyDownloading)
			return;
		isCurrentlyDownloading = true;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					if (AddienceConnectivity.isInternetAvailable(context)) {
						// download a fresh ad item and write it to the cache
						AdItem adItem = AddienceApi.downloadAdItem(context, true);
						if (adItem != null)
							writeToPermanentStorage(context, adItem);
					}
				} finally {
					// The flag is cleared in finally, even if the download throws, so later calls
					// can retry.
					isCurrentlyDownloading = false;
				}
			}
		});
		t.setName("InstantAdRequest");
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		
		t.start();
	}

	
}
