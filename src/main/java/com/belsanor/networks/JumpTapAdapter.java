/*
 * Shows JumpTap ads for one network context. start splits the context's key into publisher, site
 * and spot ids and copies age, gender and an income bracket into widget settings. It then creates
 * a JtAdView and hands it to the base class. As the view's listener, the adapter reports new ads
 * as received and reports errors and no-fill as failures. It reports clicks through a click
 * listener that it attaches on each new ad.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

/**
 * The JumpTap SDK is expected to be added to the project manually; its presence is checked at runtime.
 */
public class JumpTapAdapter extends NetworkAdapter implements JtAdViewListener {

  @Override
  protected final boolean isSdkAvailable() {
    try {
      Class.forName("com.jumptap.adtag.JtAdView");
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  @Override
  public final void start(final Activity activity, final Context applicationContext, final AttributeSet attrs) {
    final AdNetworkContext smartContext = this.getNetworkContext();
    // The key holds up to three ids joined by "~"; e.g. "p~s" sets publisher p and site s and
    // leaves the spot unset, while a key with no "~" sets only the publisher.
    final String[] keys = smartContext.getNetworkApikey().split("~");

    final JtAdWidgetSettings widgetSettings = JtAdWidgetSettingsFactory.createWidgetSettings();

    widgetSettings.setPublisherId(keys[0]);
    if (keys.length > 1) {
      widgetSettings.setSiteId(keys[1]);
    }
    if (keys.length > 2) {
      widgetSettings.setSpotId(keys[2]);
    }

    if (smartContext.hasAge()) {
      widgetSettings.setAge(smartContext.getAge());
    }
    if (smartContext.hasGender()) {
      // Gender becomes "m" only for exactly "male"; any other value that is present becomes "f".
      if (smartContext.getGender().equals("male")) {
        widgetSettings.setGender("m");
      } else {
        widgetSettings.setGender("f");
      }
    }
    if (smartContext.hasIncome()) {
      try {
        // Income maps to a bracket string by upper bound; e.g. 45000 fails the 39999 test and
        // stops at 49999, giving "040_050". Zero or negative values land in the lowest bracket,
        // and a non-numeric income sets nothing.
        final int income = Integer.parseInt(smartContext.getIncome());
        // available values: "000_015", "015_020", "020_030", "030_040", "040_050", "050_075", "075_100", "100_125",
        // "125_150", "150_OVER"
        if (income <= 14999) {
          widgetSettings.setHHI("000_015");
        } else if (income <= 19999) {
          widgetSettings.setHHI("015_020");
        } else if (income <= 29999) {
          widgetSettings.setHHI("020_030");
        } else if (income <= 39999) {
          widgetSettings.setHHI("030_040");
        } else if (income <= 49999) {
          widgetSettings.setHHI("040_050");
        } else if (income <= 74999) {
          widgetSettings.setHHI("050_075");
        } else if (income <= 99999) {
          widgetSettings.setHHI("075_100");
        } else if (income <= 124999) {
          widgetSettings.setHHI("100_125");
        } else if (income <= 149999) {
          widgetSettings.setHHI("125_150");
        } else {
          widgetSettings.setHHI("150_OVER");
        }
      } catch (final NumberFormatException e) {
      }
    }

    try {

      JtAdView adView;

      if (activity != null) {
        adView = new JtAdView(activity, widgetSettings);
      } else {
        // Without an activity, the view is built from the application context obtained from the
        // given context.
        adView = new JtAdView(applicationContext.getApplicationContext(), widgetSettings);
      }

      adView.setAdViewListener(this);

      this.setWrappedAdView(new StdWrappedAdView(adView));

    } catch (final JtException e) {
      // When the view cannot be created, the error is only logged; no wrapped view is set and no
      // failure is dispatched.
      LogUtil.error("com.belsanor", this.getClass(), "createAdView", "Error creating JumpTap AdView", e);
    }

  }

  public final void onAdError(final JtAdView widget, final int errorCode, final int errorDetail) {
    this.dispatchOnAdFailedToLoad(this.networkContext);
  }

  public final void onFocusChange(final JtAdView widget, final int widgetId, final boolean hasFocus) {
  }

  public void onInterstitialDismissed(final JtAdView widget, final int widgetId) {
  }

  public final void onNewAd(final JtAdView widget, final int widgetId, final String responseContent) {
    // Each new ad sets a click listener on the widget, replacing any earlier one, and that
    // listener reports clicks through onAdClicked.
    widget.setOnClickListener(new View.OnClickListener() {

      public final void onClick(final View v) {
        onAdClicked(widget, widgetId, responseContent);
      }

    });

    this.dispatchOnAdReceived(this.networkContext);
  }

  private final void onAdClicked(final JtAdView widget, final int widgetId, final String responseContent) {
    this.dispatchOnAdClicked(this.networkContext);
  }

  /**
   * No-fill is reported the same way as an error.
   */
  public void onNoAdFound(final JtAdView widget, final int widgetId) {
    this.dispatchOnAdFailedToLoad(this.networkContext);
  }
}
