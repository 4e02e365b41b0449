/*
 * Shows AdMob banners for one network context. start builds an AdView, fills an AdRequest from the
 * context's targeting data, loads it and hands the view to the base class wrapped in
 * StdWrappedAdView. The adapter registers itself as the view's AdListener. It turns receive,
 * failure and leave-application callbacks into the base class's received, failed and clicked
 * dispatches. When no activity is given, the view is built from the application context plus a
 * FakeAttributeSet that answers the ad unit id and size attributes the way a layout would.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

import java.util.Calendar;

public class AdMobAdapter extends NetworkAdapter implements AdListener {

  /**
   * The SDK counts as present when its AdView class loads by name; a failed lookup falls into the
   * catch and returns false.
   */
  @Override
  protected final boolean isSdkAvailable() {
    try {
      Class.forName("com.google.ads.AdView");
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  @Override
  public final void start(final Activity activity, final Context applicationContext, final AttributeSet attrs) {
    final AdNetworkContext smartContext = this.getNetworkContext();
    final String apikey = smartContext.getNetworkApikey();

    AdView adView;

    // Without an activity, the attribute-set constructor is used and FakeAttributeSet supplies the
    // network key as adUnitId; with an activity, the key and banner size are passed directly.
    if (activity == null) {
      adView = new AdView(applicationContext, new FakeAttributeSet(attrs, smartContext));
    } else {
      adView = new AdView(activity, AdSize.BANNER, apikey);
    }

    // Callbacks arrive on this adapter, which forwards them to the base class dispatch methods
    // below.
    adView.setAdListener(this);

    final AdRequest adRequest = new AdRequest();
    if (smartContext.hasKeywords()) {
      for (final String keyword : smartContext.getKeywords()) {
        adRequest.addKeyword(keyword);
      }
    }
    if (smartContext.hasAge()) {
      try {
        final Calendar cal = Calendar.getInstance();
        // The request takes a birthday string, so the age in years becomes a year of birth plus
        // the fixed suffix "0615"; e.g. age "30" gives the current year minus 30 followed by 0615.
        // A non-numeric age is caught, and no birthday is set.
        final int yearOfBirth = cal.get(Calendar.YEAR) - Integer.parseInt(smartContext.getAge());
        adRequest.setBirthday(new StringBuilder(String.valueOf(yearOfBirth)).append("0615").toString());
      } catch (final NumberFormatException e) {
      }
    }
    if (smartContext.hasGender()) {
      // Only the exact string "male" maps to MALE; any other gender value that is present is sent
      // as FEMALE.
      if (smartContext.getGender().equals("male")) {
        adRequest.setGender(AdRequest.Gender.MALE);
      } else {
        adRequest.setGender(AdRequest.Gender.FEMALE);
      }
    }
    if (smartContext.hasLocation()) {
      adRequest.setLocation(smartContext.getLocation());
    }

    adView.loadAd(adRequest);

    // The base class receives the view only after loadAd has been called on it.
    this.setWrappedAdView(new StdWrappedAdView(adView));

  }

  /**
   * Screen present and dismiss events are not passed on to the base class.
   */
  public final void onDismissScreen(final Ad arg0) {
  }

  public final void onFailedToReceiveAd(final Ad view, final AdRequest.ErrorCode errorCode) {
    this.dispatchOnAdFailedToLoad(this.networkContext);
  }

  /**
   * Leaving the application is the signal this adapter reports as a click.
   */
  public final void onLeaveApplication(final Ad arg0) {
    this.dispatchOnAdClicked(this.networkContext);
  }

  public final void onPresentScreen(final Ad arg0) {
  }

  public final void onReceiveAd(final Ad arg0) {
    this.dispatchOnAdReceived(this.networkContext);
  }

  /**
   * Wraps the given attributes and supplies the ad unit id and banner size expected by the AdMob view.
   */
  public final class FakeAttributeSet implements AttributeSet {

    /**
     * attrs may be null; the delegating methods below then fall back to defaults instead of
     * forwarding.
     */
    protected FakeAttributeSet(final AttributeSet attrs, final AdNetworkContext smartContext) {
      this.attrs = attrs;
      this.smartContext = smartContext;
    }

    final AdNetworkContext smartContext;
    final AttributeSet attrs;

    /**
     * Each method except the adSize and adUnitId overrides forwards to the wrapped set when there
     * is one; otherwise it returns the caller's default, or 0 or null where no default is passed.
     */
    public final boolean getAttributeBooleanValue(final int index, final boolean defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeBooleanValue(index, defaultValue);
      }
      return defaultValue;
    }

    public final boolean getAttributeBooleanValue(final String namespace, final String attribute,
        final boolean defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeBooleanValue(namespace, attribute, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeCount() {
      if (this.attrs != null) {
        return this.attrs.getAttributeCount();
      }
      return 0;
    }

    public float getAttributeFloatValue(final int index, final float defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeFloatValue(index, defaultValue);
      }
      return defaultValue;
    }

    public float getAttributeFloatValue(final String namespace, final String attribute, final float defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeFloatValue(namespace, attribute, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeIntValue(final int index, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeIntValue(index, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeIntValue(final String namespace, final String attribute, final int defaultValue) {
      // An attribute named adSize, in any letter case and any namespace, is answered with 1
      // whatever the wrapped set holds, and the answer is logged.
      if (attribute.equalsIgnoreCase("adSize")) {
        LogUtil.debug("com.belsanor", this.getClass(), "getAttributeIntValue", "adSize=1");
        return 1;
      }

      if (this.attrs != null) {
        return this.attrs.getAttributeIntValue(namespace, attribute, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeListValue(final int index, final String[] options, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeListValue(index, options, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeListValue(final String namespace, final String attribute, final String[] options,
        final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeListValue(namespace, attribute, options, defaultValue);
      }
      return defaultValue;
    }

    public String getAttributeName(final int index) {
      if (this.attrs != null) {
        return this.attrs.getAttributeName(index);
      }
      return null;
    }

    public int getAttributeNameResource(final int index) {
      if (this.attrs != null) {
        return this.attrs.getAttributeNameResource(index);
      }
      return 0;
    }

    public int getAttributeResourceValue(final int index, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeResourceValue(index, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeResourceValue(final String namespace, final String attribute, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeResourceValue(namespace, attribute, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeUnsignedIntValue(final int index, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeUnsignedIntValue(index, defaultValue);
      }
      return defaultValue;
    }

    public int getAttributeUnsignedIntValue(final String namespace, final String attribute, final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getAttributeUnsignedIntValue(namespace, attribute, defaultValue);
      }
      return defaultValue;
    }

    public String getAttributeValue(final int index) {
      if (this.attrs != null) {
        return this.attrs.getAttributeValue(index);
      }
      return null;
    }

    public String getAttributeValue(final String namespace, final String name) {
      // adUnitId, in any letter case and any namespace, is answered with the context's network API
      // key; this is how the key reaches the AdView built without an activity.
      if (name.equalsIgnoreCase("adUnitId")) {
        return this.smartContext.getNetworkApikey();
      }

      if (this.attrs != null) {
        return this.attrs.getAttributeValue(namespace, name);
      }
      return null;
    }

    public String getClassAttribute() {
      if (this.attrs != null) {
        return this.attrs.getClassAttribute();
      }
      return null;
    }

    public String getIdAttribute() {
      if (this.attrs != null) {
        return this.attrs.getIdAttribute();
      }
      return null;
    }

    public int getIdAttributeResourceValue(final int defaultValue) {
      if (this.attrs != null) {
        return this.attrs.getIdAttributeResourceValue(defaultValue);
      }
      return defaultValue;
    }

    public String getPositionDescription() {
      if (this.attrs != null) {
        return this.attrs.getPositionDescription();
      }
      return null;
    }

    public int getStyleAttribute() {
      if (this.attrs != null) {
        return this.attrs.getStyleAttribute();
      }
      return 0;
    }
  }

}
