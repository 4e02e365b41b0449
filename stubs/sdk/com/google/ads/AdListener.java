/*
 * Stand-in for a class of the AdMob SDK, which is not rebuilt here: the callbacks that AdView
 * gives.
 */
package com.google.ads;

public interface AdListener {

  void onReceiveAd(Ad ad);

  void onLeaveApplication(Ad ad);
}
