/*
 * Shows one ad at a time inside a frame. While the window is visible, the layout subscribes to the
 * shared AdDealer and shows any cached ad at once. After that, its nested subscriber receives new
 * ads or failures, redraws the frame and passes each event to an optional listener. The
 * constructor initializes the SDK and, when no API key is set yet, reads one from the
 * application's manifest metadata. A click goes to the listener, the ad item and the dealer, and
 * the dealer runs the ad's follow-up on its next getAd call.
 */
package com.belsanor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belsanor.aditem.AdItem;
import com.belsanor.api.AddienceApi;
import com.belsanor.parameter.AddienceStaticInit;
import com.belsanor.parameter.ApiKeyParameters;
import com.belsanor.util.LogUtil;

/**
 * This is the class to be used for a Banner Ad. Only one Ad Item is viewed at
 * the time.
 * 
 */
public final class AdLayout extends FrameLayout {
  // Nested Classes
  public interface BelsaNorListener {
    void onAdReceived();

    void onAdRequestFailed();

    void onAdClicked();
  }

  /**
   * The dealer calls this from its Handler and uses provideContext to find a context when it loads
   * a follow-up ad without one.
   */
  protected final class MyAdDealerSubscriber implements AdDealer.AdSubscriber {
    @Override
    public final void onAdItemReceived(final AdItem adItem) {
      publishAdItem(adItem);
      // The field is read once into a local, so the null check and the call see the same listener.
      BelsaNorListener l = listener;
      if (l != null) {
        l.onAdReceived();
      }
    }

    @Override
    public final void onAdRequestFailed() {
      BelsaNorListener l = listener;
      if (l != null) {
        l.onAdRequestFailed();
      }
      // The dealer has already cleared its ad before this call, so the frame is emptied to match.
      removeAllViews();
    }

    @Override
    public final Context provideContext() {
      return getContext();
    }
  }

  // Instance Variables
  private BelsaNorListener listener = null;
  private String adSubscriberId = null;
  private final MyAdDealerSubscriber adDealerSubscriber = new MyAdDealerSubscriber();

  // Class Constructor

  public AdLayout(Activity activity) {
    this(activity, null);
  }

  public AdLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    try {
      AddienceStaticInit.initialize(context);
    } catch (Exception e) {
      LogUtil.error(this.getClass(), "Constructor", "Error initializing Addience SDK", e);
    }
    // The manifest is read only when no key is set yet, so an earlier setApiKey keeps its key.
    if (ApiKeyParameters.getApiKey() == null) {
      // Try to read API Key from the Manifest
      String apikey = null;
      try {
        String packageName = context.getPackageName();
        final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName,
            PackageManager.GET_META_DATA);
        final Bundle aBundle = ai.metaData;
        if ((aBundle != null) && (aBundle.size() != 0)) {
          apikey = aBundle.getString("com.sensenetworks.apikey");
        }
      } catch (PackageManager.NameNotFoundException e) {
        apikey = null;
      }
      if (apikey != null) {
        this.setApiKey(apikey);
      }
    }
  }

  public final void setApiKey(final String apikey) {
    ApiKeyParameters.setApiKey(apikey);
  }

  public final void setListener(final BelsaNorListener listener) {
    this.listener = listener;
  }

  // Methods

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if ((w > 0) && (h > 0)) {
      // For example, a 320 by 50 frame gives "320x50". A zero width or height is skipped.
      String size = String.valueOf(w) + 'x' + String.valueOf(h);
      ApiKeyParameters.setLayoutSize(size);
    }
  }

  @Override
  protected final void onWindowVisibilityChanged(int visibility) {
    switch (visibility) {
      case View.VISIBLE:
        // Each VISIBLE subscribes again under a new id, and subscribe also queues a delivery
        // message. When nothing is cached, getAd starts a download and returns null, and the ad
        // comes later through onAdItemReceived.
        adSubscriberId = AdDealer.getInstance().subscribe(adDealerSubscriber);
        AdItem adItem = AdDealer.getInstance().getAd(getContext());
        if (adItem != null) {
          publishAdItem(adItem);
        }
        break;
      case View.INVISIBLE:
      case View.GONE:
        // The id is kept after unsubscribing; removing an id that is already gone leaves the map
        // unchanged.
        if (adSubscriberId != null) {
          AdDealer.getInstance().unsubscribe(adSubscriberId);
        }
        break;
    }
    super.onWindowVisibilityChanged(visibility);
  }

  private final synchronized void publishAdItem(final AdItem adItem) {
    if (adItem == null) {
      return;
    }
    View adView = adItem.getView(getContext());
    adView.setPadding(0, 0, 0, 0);
    adView.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        BelsaNorListener l = listener;
        if (l != null) {
          l.onAdClicked();
        }
        adItem.handleOnClick(getContext());
        // This only sets a flag; the follow-up runs on the dealer's next getAd call.
        AdDealer.getInstance().clicked();
      }
    });
    removeAllViews();
    ViewParent vp = adView.getParent();
    if ((vp != null) && FrameLayout.class.isAssignableFrom(vp.getClass())) {
      FrameLayout parent = (FrameLayout) vp;
      parent.forceLayout();
    }
    this.addView(adView);
    // A beacon is hit each time an ad is published, including when the same cached ad is shown
    // again.
    if (adItem.getBeaconUrl() != null) {
      AddienceApi.hitBeacon(this.getContext(), adItem.getBeaconUrl());
    }
  }

  @Override
  public String toString() {
    return this.getClass().getCanonicalName() + " :: " + super.toString();
  }

  @Override
  protected final void finalize() throws Throwable {
    AdDealer.getInstance().unsubscribe(adSubscriberId);
    super.finalize();
  }

}
