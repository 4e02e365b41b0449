/*
 * Stand-in for a class of the JumpTap SDK, which is not rebuilt here: the callback that JtAdView
 * gives.
 */
package com.jumptap.adtag;

public interface JtAdViewListener {

  void onNewAd(JtAdView widget, int widgetId, String responseContent);
}
