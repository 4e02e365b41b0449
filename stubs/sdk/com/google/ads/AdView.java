/*
 * Stand-in for the AdMob SDK's banner view, which is not rebuilt here: one solid green box with
 * the network's name, the ad unit id and the targeting of the loaded request. Loading answers
 * onReceiveAd on the main thread; a click answers onLeaveApplication.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

  private static final String NAMESPACE = "http://schemas.android.com/apk/lib/com.google.ads";

  private final String adUnitId;
  private AdListener listener = null;

  public AdView(final Activity activity, final AdSize adSize, final String adUnitId) {
    super(activity);
    this.adUnitId = adUnitId;
    init();
  }

  /** Reads the ad unit id from the attributes, as a layout file gives it. */
  public AdView(final Context context, final AttributeSet attrs) {
    super(context);
    this.adUnitId = attrs.getAttributeValue(NAMESPACE, "adUnitId");
    init();
  }

  private void init() {
    setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
    setTextColor(Color.WHITE);
    setText("Google AdMob\nad unit: " + adUnitId);
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (listener != null) {
          listener.onLeaveApplication(AdView.this);
        }
      }
    });
  }

  public void setAdListener(final AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(final AdRequest request) {
    setText("Google AdMob\nad unit: " + adUnitId + "\n" + request);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onReceiveAd(AdView.this);
        }
      }
    });
  }
}
