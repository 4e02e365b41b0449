package com.belsanor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsanor.aditem.AdItem;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.api.AddienceApi;
import com.belsanor.networks.NetworkAdapter;
import com.belsanor.networks.UnknownNetworkAdapterException;
import com.belsanor.parameter.AddienceConnectivity;
import com.belsanor.parameter.AddienceStaticInit;
import com.belsanor.parameter.ApiKeyParameters;
import com.belsanor.util.TheUncaughtExceptionHandler;

import java.util.NoSuchElementException;

/**
 * This is the view that you should use in your apps in order to implement the functionality of the
 * SENSE AD NETWORK.
 * 
 */
public final class AswAdLayout extends FrameLayout {
	
	/**
	 * Obtained per context in the constructor; the visibility handler still checks it for null
	 * before registering the listener.
	 */
	private final NetworkAdapterProvider networkAdapterProvider;
	
	/**
	 * Stays null until a non-empty network list arrives or the cached-mode timer fetches one;
	 * while null, live mode only refreshes the cache and shows nothing new.
	 */
	private NetworkAdapterIterator networkIterator = null;
	
	private static AdNetworkContext currentNetwork = null; // one global instance on purpose
	/**
	 * Zero means no network has been chosen yet, and feedback then reports a duration of 0.
	 */
	private long timeCurrentNetworkChosenAt = 0;
		
	private Activity activity = null;
	/**
	 * Kept so it can be handed to each network adapter's start().
	 */
	private AttributeSet attrs = null;


	/**
	 * Create a new {@link AswAdLayout} and initialize it with the given {@link Activity}.
	 * @param activity Your current {@link Activity}
	 */
	public AswAdLayout(final Activity activity) {
		this(activity, null);
		setActivity(activity);
	}

	
	/**
	 * Create a new {@link AswAdLayout}. The API Key is read from the manifest, or can be set
	 * through <code>setApiKey(..)</code>.
	 * @param context
	 * @param attrs
	 */
	public AswAdLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.attrs = attrs;
		
		// make sure the static state is initialized; errors are ignored
		try {
			AddienceStaticInit.initialize(context);
		} catch (Exception x) {}
		
		// grab references to other singleton instances
		networkAdapterProvider = NetworkAdapterProvider.getInstance(context);
		
		// read the API Key from the manifest (in the &lt;application&gt; node via &lt;meta-data&gt;)
		String apikey = null;
		// The key comes from the meta-data entry "com.sensenetworks.apikey". A missing or
		// whitespace-only value does not call setApiKey, so the key already held by
		// ApiKeyParameters stays as it is.
		try {
			String pkg = getContext().getPackageName();
			ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			
			Bundle b = ai.metaData;
			if (b != null && b.size() != 0) {
				apikey = b.getString("com.sensenetworks.apikey");
				if (apikey != null)
					apikey = apikey.trim();
				if (apikey != null && apikey.length() == 0) {
					apikey = null;
				}
			}
			
		} catch (PackageManager.NameNotFoundException nnf) {
			apikey = null;
		}
		
		if (apikey != null)
			setApiKey(apikey);
	}
	
	
	/**
	 * Sets the API Key. 
	 * @param apiKey The API Key
	 */
	public final void setApiKey(final String apiKey) {
		// Stored through a static call, not on this instance.
		ApiKeyParameters.setApiKey(apiKey);
	}
	
	/**
	 * If the layout is added programmatically to the layout then
	 * it will not be passed the activity in the xml layout. 
	 * Make sure to add it before adding this view to the layout
	 * @param activity the currently active activity
	 */
	public final void setActivity(final Activity activity) {
		// Only the first non-null activity is kept and later calls are ignored. A null argument
		// leaves the field open for a later call.
		if (this.activity == null) {
			this.activity = activity;
		}
	}
	

	
	
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		// The provider listener is registered only while the window is visible, so a hidden layout
		// does not react to new network lists.
		switch (visibility) {
		case VISIBLE:
			if (networkAdapterProvider != null)
				networkAdapterProvider.addListener(networkProviderListener);
			start();
			break;
		case INVISIBLE:case GONE:
			if (networkAdapterProvider != null)
				networkAdapterProvider.removeListener(networkProviderListener);
			stop();
			break;
		}
	}
	
	private final void stop() {
		cachedModeHandler.removeMessages(0);
	}
	
	/**
	 * Connectivity is checked each time this is called, so a layout that was offline switches to
	 * live mode on a later start.
	 */
	private final void start() {
		if (AddienceConnectivity.isInternetAvailable(getContext()))
			enterLiveMode();
		else enterCachedMode();
	}
	

	private final void enterLiveMode() {
		// The returned ad is ignored. The call only starts a background download when the cache is
		// missing or expired.
		CachedAdDealer.getAd(getContext()); // "touch" the cache, so it is fresh the next time needed

		if (networkIterator != null) {
			nextAdNetwork();
		}
	}
	
	private final void enterCachedMode() {
		// The ad can be null if there is no cache file or it cannot be read. The current view then
		// stays as it is, but the retry is still scheduled.
		AdItem ad = CachedAdDealer.getAd(getContext());
		
		if (ad != null) {
			final View v = ad.getView(getContext());
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View view) {
					if (networkAdapterListener != null)
						networkAdapterListener.onAdClicked(new AdNetworkContext(AswAdListener.NETWORK_ADDIENCE, ApiKeyParameters.getApiKey()));
					
					ad.handleOnClick(getContext());
					
				}
			});
			
			switchInternalView(v);
		}
		
		currentNetwork = null; // we are not serving any live network
		
		// The retry fires after 30000 ms (30 s). The handler fetches an iterator if needed and
		// calls start(), which comes back here while the device stays offline. A retry still pending
		// is replaced, so only one is ever scheduled.
		cachedModeHandler.removeMessages(0);
		cachedModeHandler.sendEmptyMessageDelayed(0, 30000);
	}
	
	/**
	 * The default Handler constructor binds to the Looper of the thread that creates the view.
	 */
	private final Handler cachedModeHandler = new Handler() {
		@Override
		public final void handleMessage(Message m) {
			
			// fetch the network iterator if there is none yet
			if (networkIterator == null)
				networkIterator = networkAdapterProvider.getNetworkAdapterIterator();
						
			// Checks this view's own visibility, not the window visibility passed to
			// onWindowVisibilityChanged.
			if (AswAdLayout.this.getVisibility() == VISIBLE)
				start();
		}
	};
	
	
	/**
	 * Use this method to have this adapter load the "next" ad network.
	 * Falls back to showing the cached ad if there is no next network or no
	 * internet connection.
	 * 
	 */
	public final void nextAdNetwork() {
		
		if (networkIterator == null || !networkIterator.hasNext()) {
			if (listener != null)
				listener.onNoAdNetworksToSwitchTo();
			enterCachedMode();
			return;
		}
		
		if (!AddienceConnectivity.isInternetAvailable(getContext())) {
			enterCachedMode();
			return;
		}
		
		// A null adapter is turned into an exception so it takes the same path as a failing
		// adapter, and the next network is tried. The recursion ends once hasNext() is false,
		// which leads to cached mode.
		try {
			NetworkAdapter networkAdapter = networkIterator.next();
			if (networkAdapter == null) {
				throw new RuntimeException("Received <null> network adapter from iterator");
			}
			
			currentNetwork = networkAdapter.getNetworkContext();
			if (listener != null)
				listener.onAdNetworkSwitched(networkAdapter.getNetworkId());
			// The activity can still be null here if setActivity was never called.
			networkAdapter.start(activity, getContext(), attrs);
			networkAdapter.setListener(networkAdapterListener);
			timeCurrentNetworkChosenAt = System.currentTimeMillis();
			showNetworkAdapter(networkAdapter);
			
		} catch (NoSuchElementException nsee) {
			enterCachedMode();
		} catch (Exception x) {
			nextAdNetwork();
		}
	}
	
	private final void showNetworkAdapter(final NetworkAdapter networkAdapter) {
		if (networkAdapter == null)
			return;
		
		// If the adapter has no view yet, the current child stays and onAdViewShown is not called.
		final NetworkAdapter.WrappedAdView adView = networkAdapter.getWrappedAdView();
		final View v = adView.getAdView(); 
		if (v != null) {
			v.setPadding(0, 0, 0, 0);
			switchInternalView(v);
			adView.onAdViewShown();
		}
	}
	
	private final void switchInternalView(View v) {
		// v must not be attached to another parent. removeAllViews only detaches this layout's own
		// children, and addView throws IllegalStateException if v still has a parent.
		this.removeAllViews();
		ViewParent vp = v.getParent();
		if (vp != null && FrameLayout.class.isAssignableFrom(vp.getClass())) {
			FrameLayout fl = (FrameLayout) vp;
			fl.forceLayout();
		}
		
		addView(v);
	}
	
	
	@Override
	public final String toString() {
		return super.toString(); 
	}
	
	
	private final NetworkAdapterProvider.NetworkAdapterProviderListener networkProviderListener = new NetworkAdapterProvider.NetworkAdapterProviderListener() {
		
		@Override
		public final Context provideContext() {
			return getContext();
		}
		
		@Override
		public final void onNewAdNetworkList() {
			
			NetworkAdapterIterator nai = networkAdapterProvider.getNetworkAdapterIterator();
			// An empty or null list leaves the current iterator and the rotation untouched.
			if (nai != null && nai.size() > 0) {
				networkIterator = nai;
				nextAdNetwork();
			}
		}
		
		@Override
		public final void onInvalidApiKey() {
			// With no iterator, later nextAdNetwork calls fall back to cached mode until a new
			// list arrives.
			networkIterator = null;
			TextView txt = new TextView(getContext());
			txt.setTextColor(Color.RED);
			txt.setText("You used an invalid api key");
			switchInternalView(txt);
		}

	};
	
	
	private final NetworkAdapter.NetworkAdapterListener networkAdapterListener = new NetworkAdapter.NetworkAdapterListener() {
		
		@Override
		public final void onAdFailedToLoad(AdNetworkContext anc) {
			final int networkId;
			if (anc == null) {
				// This fallback needs a non-null iterator on which next() has already been called.
				networkId = networkIterator.currentNetworkId();
			} else {
				networkId = anc.getNetworkId();
			}
			
			final long duration;
			// Milliseconds since the network was chosen. For example, a network chosen at 1000
			// that fails at 3500 reports 2500.
			if (timeCurrentNetworkChosenAt > 0)
				duration = System.currentTimeMillis() - timeCurrentNetworkChosenAt;
			else duration = 0;
			
			// Feedback is sent only when the device is online, on its own non-daemon thread.
			// Nothing is queued or retried if it is offline.
			if (AddienceConnectivity.isInternetAvailable(getContext())) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						AddienceApi.uploadAdNetworkFeedback(getContext(), networkId, "adreqfail", duration);
					}
				});
				t.setName("adreqfailevent");
				t.setDaemon(false);
				t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
				t.start();
			}
			
			if (listener != null)
				listener.onAdFailedToLoad(networkId);
			
			// A failure advances to the next network; onAdReceived does not advance.
			nextAdNetwork();
		}
		
		@Override
		public final void onAdReceived(AdNetworkContext anc) {
			
			final int networkId;
			if (anc != null) {
				networkId = anc.getNetworkId();
			} else {
				networkId = networkIterator.currentNetworkId();
			}

			final long duration;
			if (timeCurrentNetworkChosenAt > 0)
				duration = System.currentTimeMillis() - timeCurrentNetworkChosenAt;
			else duration = 0;
			
			if (AddienceConnectivity.isInternetAvailable(getContext())) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						AddienceApi.uploadAdNetworkFeedback(getContext(), networkId, "adrecv", duration);
					}
				});
				t.setName("adrecvevent");
				t.setDaemon(false);
				t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
				t.start();
			}
			
			if (listener != null)
				listener.onAdReceived(networkId);
		}
		
		@Override
		public final void onAdClicked(AdNetworkContext anc) {
			
			final int networkId;
			if (anc != null) {
				networkId = anc.getNetworkId();
			} else {
				networkId = networkIterator.currentNetworkId();
			}

			if (AddienceConnectivity.isInternetAvailable(getContext())) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Clicks always report a duration of 0.
						AddienceApi.uploadAdNetworkFeedback(getContext(), networkId, "adclick", 0);
					}
				});
				t.setName("clickevent");
				t.setDaemon(false);
				t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
				t.start();
			}
			
			if (listener != null)
				listener.onAdClicked(networkId);
		}
	};
	
	private AswAdListener listener = null;
	/**
	 * Pass the currently executing callback to be executed as necessary whenever an
	 * event occurs. More precisely, this listener will be called for each action
	 * depending on the implementations defined in it.
	 * 
	 * @param listener The object to be executed for the different events that can occur 
	 * @see AswAdListener
	 */
	public final void setListener(AswAdListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Returns the name of the network with the given id, as used in the callbacks in
	 * {@link AswAdListener}.
	 * @param networkId The id of the network
	 * @return the String name for the network
	 * @throws UnknownNetworkAdapterException if the network adapter for the id is unknown
	 */
	
	public final static String getNetworkName(int networkId) throws UnknownNetworkAdapterException {
		try {
			return NetworkAdapter.getNetworkName(networkId);
		} catch (UnknownNetworkAdapterException unae) {
			// Rethrown with the network id added to the message.
			throw new UnknownNetworkAdapterException("Unknown network ID '" + networkId + "'");
		}
	}
	
	
	/**
	 * The static variants pass a null context; the instance methods pass this view's context.
	 */
	public final static void userOptOutFromRecommendation() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AddienceApi.sendOptInOutAction(null, "optout");
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
	
	/**
	 * This function allows the adSource to notify SENSE Ad Network that the user
	 * has opted out from ad network recommendations.
	 */
	public final void optOut() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AddienceApi.sendOptInOutAction(getContext(), "optout");
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
	
	
	public final static void userOptInToRecommendation() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AddienceApi.sendOptInOutAction(null, "optin");
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
	
	/**
	 * This function allows the adSource to notify SENSE Ad Network that the user
	 * has chosen again to receive ad network recommendations 
	 */
	public final void optIn() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AddienceApi.sendOptInOutAction(getContext(), "optin");
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
	
	
	public final static void userDemandToDeleteHisData() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				AddienceApi.sendOptInOutAction(null, "delete");
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
	
	
	/**
	 * Asks the SENSE servers to remove your data and user identity.
	 */
	public final void deleteUserData() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Sent as network feedback with id -1 and duration 0, unlike the static variant,
				// which uses sendOptInOutAction.
				AddienceApi.uploadAdNetworkFeedback(getContext(), -1, "delete", 0);
			}
		});
		t.setName("useropt");
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
		
}
