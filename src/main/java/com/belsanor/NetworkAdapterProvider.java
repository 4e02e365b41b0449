/*
 * Keeps one shared list of ad network contexts (network id, API key and targeting values) for the
 * ad networks installed in the app, fetched from the server through AddienceApi and mirrored in
 * SharedPreferences. The constructor loads the stored copy as a fallback cache. Adding a listener
 * calls download(false), which starts a background thread only when the in-memory list is missing,
 * empty or at least 20 minutes old, a listener is registered and the connectivity check passes.
 * The thread stores the result, writes it to preferences and posts messages to a Handler that
 * calls the listeners; an empty result schedules a retry on a Timer and may install the cache
 * meanwhile. getNetworkAdapterIterator hands out the current list, or a copy of the cache.
 */
package com.belsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.belsanor.api.AdNetworkContext;
import com.belsanor.api.AddienceApi;
import com.belsanor.api.InvalidApiKeyException;
import com.belsanor.networks.NetworkAdapter;
import com.belsanor.parameter.AddienceConnectivity;
import com.belsanor.util.TheUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

final class NetworkAdapterProvider {
	
	/**
	 * Created lazily by getInstance, which is synchronized on the class so two concurrent first
	 * calls cannot build two instances.
	 */
	private static NetworkAdapterProvider instance = null;
	/**
	 * The context is used only by the call that creates the instance; later calls ignore it.
	 */
	public static final synchronized NetworkAdapterProvider getInstance(final Context context) {
		if (instance == null) {
			instance = new NetworkAdapterProvider(context);
		}
		return instance;
	}
	
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms; a list obtained less than this long ago counts as current.
	 */
	private static final long uptodateTimespanMs = 20 * 60 * 1000; // 20 minutes

	/**
	 * Set inside the synchronized download before the thread starts and cleared in that thread's
	 * finally block; while it is set, download returns true without starting a second request.
	 */
	private boolean isCurrentlyDownloading = false;
	private final Set<Integer> installedAdNetworks;
	/**
	 * Stays null until a download succeeds or the cache is installed as a fallback; set and read
	 * through adNetworkContextsLock.
	 */
	private ArrayList<AdNetworkContext> adNetworkContexts = null;
	private final Object adNetworkContextsLock = new Object();
	/**
	 * Time the current list was obtained; for the cache fallback this is the stored cacheUtc, so a
	 * cache written 30 minutes earlier already counts as outdated.
	 */
	private long adNetworkContextsUtc = 0;
	private Timer rescheduleTimer = null;
	
	/**
	 * Preferences file holding "utc", the targeting fields and one entry per network id mapping to
	 * that network's API key.
	 */
	private static final String APIKEYS = "belsanor-keys";
	/**
	 * Assigned only in the constructor, so later writes to preferences do not change it during
	 * this process.
	 */
	private ArrayList<AdNetworkContext> cache = null;
	private long cacheUtc = 0;
	
	private NetworkAdapterProvider(final Context context) {
		// Only these ids are read back from preferences and sent with the list request.
		installedAdNetworks = NetworkAdapter.getInstalledNetworksIDs();
		final SharedPreferences settings = context.getSharedPreferences(APIKEYS, 0);
        // 0 when nothing has been stored yet.
        cacheUtc = settings.getLong("utc", 0);
		cache = readSmartContextsFromCache(context, installedAdNetworks);
	}
	
	/**
	 * Builds one context per eligible id that has a stored key, skipping the others; all of them
	 * share the single stored set of targeting values, and the result is empty rather than null
	 * when nothing is stored.
	 */
	private static final ArrayList<AdNetworkContext> readSmartContextsFromCache(final Context context, final Set<Integer> eligibleNetworkIds) {
		final SharedPreferences settings = context.getSharedPreferences(APIKEYS, 0);
		
		String[] keywords = null;
		final String keywordsStr = settings.getString("keywords", null);
		// The string "null" is treated like a missing value; otherwise the bracketed form is
		// split, e.g. "[sport, news]" gives "sport" and "news".
		if (keywordsStr != null && !keywordsStr.equals("null")) {
			keywords = keywordsStr.replace("[", "").replace("]", "").split(", ");
		}
		
		final String age = settings.getString("age", null);
		final String gender = settings.getString("gender", null);
		final String education = settings.getString("education", null);
		final String ethnicity = settings.getString("ethnicity", null);
		final String marital = settings.getString("marital", null);
		final String income = settings.getString("income", null);
		final String sexOrientation = settings.getString("sexOrientation", null);
		final String politicalOrientation = settings.getString("politicalOrientation", null);
		final String zipcode = settings.getString("zipcode", null);
		
		// 15 is only the initial capacity; the list grows with the number of stored keys.
		final ArrayList<AdNetworkContext> cache = new ArrayList<AdNetworkContext>(15);
		final Iterator<Integer> iter = eligibleNetworkIds.iterator();
		while (iter.hasNext()) {
			final int networkId = iter.next();
			final String networkApikey = settings.getString(String.valueOf(networkId), null);
			if (networkApikey != null) {
				final AdNetworkContext sc = new AdNetworkContext(networkId, networkApikey, keywords, age, gender, zipcode,
						education, ethnicity, income, marital, sexOrientation, politicalOrientation, null, null);
				cache.add(sc);
			}
		}
		
		return cache;
	}
	
	/**
	 * Clearing first removes keys of networks missing from the new list; every API key is stored
	 * under its network id, while targeting is written only from the first context because the
	 * reader applies one set of targeting values to all ids.
	 */
	private static final void writeAdNetworkContextsToCache(final Context context, final ArrayList<AdNetworkContext> smartContexts) {
		final SharedPreferences apikeys = context.getSharedPreferences(APIKEYS, 0);
		final SharedPreferences.Editor apikeysEditor =  apikeys.edit();
		apikeysEditor.clear();
		apikeysEditor.putLong("utc", System.currentTimeMillis());
		
		boolean putSC = true;
		for (AdNetworkContext s : smartContexts) {
			apikeysEditor.putString(String.valueOf(s.getNetworkId()), s.getNetworkApikey());
			if (putSC) {
				s.writeToPreferences(apikeysEditor);
				putSC = false;
			}
		}
		
		// commit writes synchronously; callers here run it on the download thread.
		apikeysEditor.commit();
	}
	
	/**
	 * provideContext supplies the context for the connectivity check and the request; the two
	 * callbacks run on the thread of the Looper the handler is bound to.
	 */
	public static interface NetworkAdapterProviderListener {
		public void onInvalidApiKey();
		public void onNewAdNetworkList();
		public Context provideContext();
	}
	/**
	 * A HashSet, so adding the same listener twice leaves a single entry.
	 */
	private final HashSet<NetworkAdapterProviderListener> listeners = new HashSet<NetworkAdapterProviderListener>();
	private final Object listenerLock = new Object();
	
	public final void addListener(final NetworkAdapterProviderListener listener) {
		synchronized(listenerLock) {
			listeners.add(listener);
		}
		
		/*
		 * Force download to be initialized
		 * Be aware, that this method could return true, but the download already running
		 * ensuring, that the given listener is notified in any case at this point
		 */
		final boolean success = download(false);
		// download returns false when the list is still current or the connectivity check fails;
		// if a list exists, the new listener is then told once through the handler, since no
		// broadcast will follow.
		if (!success && adNetworkContexts != null) {
			handler.sendMessage(Message.obtain(handler, MSGWHAT_NOTIFYONELISTENER, listener));
		}
	}
	public final void removeListener(final NetworkAdapterProviderListener listener) {
		synchronized(listenerLock) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns null only when neither a downloaded list nor a cache exists; the cache is copied so
	 * the iterator gets its own list object.
	 */
	public final NetworkAdapterIterator getNetworkAdapterIterator() {
		ArrayList<AdNetworkContext> networkContexts = getAdNetworkContexts();
		if (networkContexts == null && cache != null) {
			networkContexts = NetworkAdapterProvider.copyListContents(cache);
		}
		else if (networkContexts == null) {
			return null;
		}

		return new NetworkAdapterIterator(networkContexts, 1);
	}
	
	/*
	 * Makes shallow copy
	 */
	private static final <T> ArrayList<T> copyListContents(final ArrayList<T> original) {
		// Null in gives null out; the items themselves are shared with the original.
		if (original == null) {
			return null;
		}
		
		final ArrayList<T> newSmartContexts = new ArrayList<T>(original.size());
		for (T item : original) {
			newSmartContexts.add(item);
		}
		return newSmartContexts;
	}
	
	private final void setAdNetworkContexts(final ArrayList<AdNetworkContext> adNetworkContexts, final long utc) {
		synchronized (adNetworkContextsLock) {
			this.adNetworkContexts = adNetworkContexts;
		}
		// This timestamp is what isListOfNetworksOutdated compares against.
		adNetworkContextsUtc = utc;
	}
	private final ArrayList<AdNetworkContext> getAdNetworkContexts() {
		synchronized (adNetworkContextsLock) {
			return adNetworkContexts;
		}
	}
	
	private final boolean isListOfNetworksOutdated(final long atTimeUtc) {
		final ArrayList<AdNetworkContext> adNetworkContexts = getAdNetworkContexts();
		if (adNetworkContexts == null || adNetworkContexts.size() == 0) {
			return true;
		}
		
		// Example: a list stamped at 0 is still current at 1,199,999 ms and outdated from
		// 1,200,000 ms on.
		if ((atTimeUtc - adNetworkContextsUtc) >= uptodateTimespanMs) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when a request is already running or has just been started, false when it was
	 * skipped; forceUpdate bypasses only the age check, not the listener or connectivity checks.
	 */
	private final synchronized boolean download(final boolean forceUpdate) {
		if (isCurrentlyDownloading) {
			return true;
		}
		
		if (!forceUpdate) {
    	    if (!isListOfNetworksOutdated(System.currentTimeMillis())) {
    	    	return false;
    	    }
		}
    	
    	Context tmpContext = null;
    	synchronized(listenerLock) {
    		// Without a registered listener there is no context to request with, so nothing is
    		// started.
    		if (listeners == null || listeners.size() == 0) {
    			return false;
    		}
    		
    		for (NetworkAdapterProviderListener l : listeners) {
    			tmpContext = l.provideContext();
        		if (tmpContext != null) {
        			// The first listener that returns a context wins, and its application context
        			// rather than the listener's own is handed to the request thread.
        			tmpContext = tmpContext.getApplicationContext();
        			break;
        		}
        	}
    	}
    	
    	if (!AddienceConnectivity.isInternetAvailable(tmpContext)) {
    		return false;
    	}
    	
    	// Set while still inside the synchronized method, so a concurrent call already sees it
    	// before the thread runs.
    	isCurrentlyDownloading = true;
    	
    	/*
    	 * Always cancel and re-schedule timer
    	 */
    	if (rescheduleTimer != null) {
    		rescheduleTimer.cancel();
    		rescheduleTimer.purge();
    	}
    	
    	/*
    	 * After the Ad Network List download,
    	 * use this to inform the Listeners
    	 */
    	final Context context = tmpContext;
    	final Thread t = new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					// Runs off the calling thread; an InvalidApiKeyException is broadcast to all
					// listeners, other exceptions reach the uncaught handler, and the finally
					// block clears the flag in every case.
					final ArrayList<AdNetworkContext> adNetworkContexts = AddienceApi.requestAdNetworkList(context, installedAdNetworks);
					if (adNetworkContexts == null || adNetworkContexts.isEmpty()) {
						// Retry delay: 15 s when nothing could be installed, raised to 4 minutes
						// once the cache stands in for the list.
						int reload = 15 * 1000;	// 15 seconds
						
						/*
						 * Download not possible for now, but we have a cache,
						 * so use it as interim substitute
						 */
						if (getAdNetworkContexts() == null && cache != null) {
							setAdNetworkContexts(copyListContents(cache), cacheUtc);
							handler.sendMessage(Message.obtain(handler, MSGWHAT_NOTIFYALLLISTENERS));
							reload = 4 * 60 * 1000;	// 4 minutes
						}
						
						/*
						 * Retry again after the reload delay
						 */
						rescheduleTimer = new Timer(Thread.currentThread().getName() + " [re-scheduled]");
						rescheduleTimer.schedule(new TimerTask() {
							@Override
							public final void run() {
								// The retry keeps the same forceUpdate. An unforced retry does
								// nothing if the list has become current in the meantime. The timer ends
								// with its one task, even where no download starts.
								rescheduleTimer.cancel();
								NetworkAdapterProvider.this.download(forceUpdate);
							}
						}, reload);
					}
					else {
						// Stamped with the current time, so the list counts as current for the
						// next 20 minutes.
						setAdNetworkContexts(adNetworkContexts, System.currentTimeMillis());
						handler.sendMessage(Message.obtain(handler, MSGWHAT_NOTIFYALLLISTENERS));

						// Written after the notification is posted, so listeners are not delayed
						// by the preferences write.
						writeAdNetworkContextsToCache(context, adNetworkContexts);
					}
				} catch (final InvalidApiKeyException e) {
					handler.sendMessage(Message.obtain(handler, MSGWHAT_INVALIDAPIKEY));
				} finally {
					// Cleared on every outcome, including before a scheduled retry fires, so that
					// retry or a later caller can start a new request.
					isCurrentlyDownloading = false;
				}
			}
		});
    	t.setName(NetworkAdapterProvider.class.getSimpleName() + " [Request]");
    	t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
    	t.start();
    	
    	return true;
	}
	
	/**
	 * Message codes handled by the handler below.
	 */
	private static final int MSGWHAT_NOTIFYALLLISTENERS = 10;
	private static final int MSGWHAT_NOTIFYONELISTENER = 20;
	private static final int MSGWHAT_INVALIDAPIKEY = 30;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the instance, i.e.
	 * the first getInstance caller; all listener callbacks run there.
	 */
	private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
        	switch (msg.what) {
        	case MSGWHAT_NOTIFYALLLISTENERS:
        		// Listeners are told only when a non-empty list is present.
        		if (adNetworkContexts != null && adNetworkContexts.size() > 0) {
        			synchronized(listenerLock) {
        				for (NetworkAdapterProviderListener l : listeners) {
        					l.onNewAdNetworkList();
        				}
        			}
        		}
        		break;
        	case MSGWHAT_NOTIFYONELISTENER:
        		// The object is type-checked before the cast, so a message without a listener is
        		// dropped.
        		if (adNetworkContexts == null || adNetworkContexts.size() == 0
        				|| !NetworkAdapterProviderListener.class.isAssignableFrom(msg.obj.getClass())) {
        			return;
        		}
        		
        		final NetworkAdapterProviderListener l = (NetworkAdapterProviderListener) msg.obj;
    			l.onNewAdNetworkList();
    			break;
        	case MSGWHAT_INVALIDAPIKEY:
        		synchronized(listenerLock) {
        			for (NetworkAdapterProviderListener listener : listeners) {
        				listener.onInvalidApiKey();
        			}
        		}
        		break;
        	}
        }
	};

}
