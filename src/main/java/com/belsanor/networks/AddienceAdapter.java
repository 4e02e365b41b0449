/*
 * Shows the library's own AdLayout for one network context, so isSdkAvailable needs no check and
 * always returns true. start builds the layout from the activity when one is given, and otherwise
 * from the application context with null attributes. It then attaches a listener that forwards
 * request failures, received ads and clicks to the base class dispatches, and wraps the layout.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.belsanor.AdLayout;

public final class AddienceAdapter extends NetworkAdapter {

  @Override
  protected final boolean isSdkAvailable() {
    return true;
  }

  @Override
  public final void start(final Activity activity, final Context applicationContext, final AttributeSet attrs) {
    AdLayout adView;

    if (activity != null) {
      adView = new AdLayout(activity);
    } else {
      adView = new AdLayout(applicationContext, null);
    }

    adView.setListener(this.listener);

    this.setWrappedAdView(new StdWrappedAdView(adView));
  }

  private final AdLayout.BelsaNorListener listener = new AdLayout.BelsaNorListener() {

    public void onAdRequestFailed() {
      AddienceAdapter.this.dispatchOnAdFailedToLoad(AddienceAdapter.this.networkContext);
    }

    public void onAdReceived() {
      AddienceAdapter.this.myOnAdReceived();
    }

    public void onAdClicked() {
      AddienceAdapter.this.myOnAdClicked();
    }

  };

  private final void myOnAdReceived() {
    this.dispatchOnAdReceived(this.networkContext);
  }

  private final void myOnAdClicked() {
    this.dispatchOnAdClicked(this.networkContext);
  }

}
