/*
 * Stand-in for a class of the MdotM SDK, which is not rebuilt here: the publisher id and the
 * mediation layer that MdotMView shows.
 */
package com.mdotm.android.ads;

public final class MdotMManager {

  private static String publisherId = null;
  private static String mediationLayerName = null;
  private static int mediationLayerVersion = 0;

  public static void setPublisherId(final String publisherId) {
    MdotMManager.publisherId = publisherId;
  }

  public static void setMediationLayerName(final String name) {
    mediationLayerName = name;
  }

  public static void setMediationLayerVersion(final int version) {
    mediationLayerVersion = version;
  }

  static String describe() {
    return "publisher: " + publisherId + "\nmediation: " + mediationLayerName + " " + mediationLayerVersion;
  }
}
