/*
 * Shows mDotM ads for one network context. start sets the publisher id and the mediation name and
 * version through static MdotMManager calls. It then creates an MdotMView with this adapter as
 * listener and hands the view to the base class. A successful request attaches a click listener
 * that reports clicks via fakeOnClick; a failed request is dispatched as a load failure.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mdotm.android.ads.MdotMManager;
import com.mdotm.android.ads.MdotMView;
import com.belsanor.api.AdNetworkContext;

/**
 * The mDotM SDK is expected to be added to the project manually; its presence is checked at runtime.
 */
public class MdotMAdapter extends NetworkAdapter implements MdotMView.MdotMActionListener {
  /**
   * Name and version handed to MdotMManager as the mediation layer before each view is created.
   */
  private static final String ADWHIRL = "AdWhirl SDK";
  private static final int VERSION = 262;

  @Override
  protected final boolean isSdkAvailable() {
    try {
      Class.forName("com.mdotm.android.ads.MdotMManager");
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  @Override
  public final void start(final Activity activity, final Context applicationContext, final AttributeSet attrs) {
    final AdNetworkContext smartContext = this.getNetworkContext();
    final String apikey = smartContext.getNetworkApikey();

    MdotMManager.setPublisherId(apikey);
    MdotMManager.setMediationLayerName(MdotMAdapter.ADWHIRL);
    MdotMManager.setMediationLayerVersion(MdotMAdapter.VERSION);

    MdotMView adView;

    if (activity != null) {
      adView = new MdotMView(activity, this);
    } else {
      adView = new MdotMView(applicationContext, this);
    }
    adView.setListener(this);

    this.setWrappedAdView(new StdWrappedAdView(adView));

  }

  public final void adRequestCompletedSuccessfully(final MdotMView adView) {
    // Each successful load sets a new click listener on the view, replacing any earlier one, so a
    // click is reported only after an ad has arrived.
    adView.setOnClickListener(new View.OnClickListener() {

      public final void onClick(final View v) {
        fakeOnClick(v);
      }

    });

    this.dispatchOnAdReceived(this.networkContext);
  }

  public final void adRequestFailed(final MdotMView adView) {
    this.dispatchOnAdFailedToLoad(this.networkContext);
  }

  public final void fakeOnClick(final View view) {
    this.dispatchOnAdClicked(this.networkContext);
  }

}
