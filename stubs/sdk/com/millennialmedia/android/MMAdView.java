/*
 * Stand-in for the Millennial Media SDK's banner view, which is not rebuilt here: one solid blue
 * box with the network's name, the ad id (apid) and the meta values and location it was given.
 * Attached to a window it answers MMAdReturned; a click answers MMAdClickedToNewBrowser.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.TreeMap;

public class MMAdView extends TextView {

  public interface MMAdListener {
    void MMAdReturned(MMAdView adview);

    void MMAdFailed(MMAdView adview);

    void MMAdClickedToNewBrowser(MMAdView adview);

    void MMAdClickedToOverlay(MMAdView adview);

    void MMAdOverlayLaunched(MMAdView adview);

    void MMAdRequestIsCaching(MMAdView adview);

    void MMAdCachingCompleted(MMAdView adview, boolean success);
  }

  private static final String NAMESPACE = "http://millennialmedia.com/android/schema";

  private final String apid;
  private MMAdListener listener = null;
  private TreeMap<String, String> metaValues = new TreeMap<String, String>();
  private Location location = null;

  /** Reads the ad id from the attributes, as a layout file gives it. */
  public MMAdView(final Context context, final AttributeSet attrs) {
    super(context);
    this.apid = (attrs == null) ? null : attrs.getAttributeValue(NAMESPACE, "apid");
    init();
  }

  public MMAdView(final Activity activity, final String apid, final String adType, final int refreshInterval) {
    super(activity);
    this.apid = apid;
    init();
  }

  private void init() {
    setBackgroundColor(Color.rgb(0x15, 0x65, 0xc0));
    setTextColor(Color.WHITE);
    show();
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (listener != null) {
          listener.MMAdClickedToNewBrowser(MMAdView.this);
        }
      }
    });
  }

  private void show() {
    final StringBuilder str = new StringBuilder("Millennial\napid: ").append(apid);
    str.append("\nmeta: ").append(metaValues);
    if (location != null) {
      str.append("\nlocation: ").append(location.getLatitude()).append(',').append(location.getLongitude());
    }
    setText(str);
  }

  public void setListener(final MMAdListener listener) {
    this.listener = listener;
  }

  public void setMetaValues(final Hashtable<String, String> metaValues) {
    this.metaValues = new TreeMap<String, String>(metaValues);
    show();
  }

  public void updateUserLocation(final Location location) {
    this.location = location;
    show();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (listener != null) {
      listener.MMAdReturned(this);
    }
  }
}
