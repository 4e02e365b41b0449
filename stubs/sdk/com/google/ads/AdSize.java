/*
 * Stand-in for a class of the AdMob SDK, which is not rebuilt here: the size of a banner.
 */
package com.google.ads;

public final class AdSize {

  public static final AdSize BANNER = new AdSize();

  private AdSize() {
  }
}
