/*
 * Stand-in for a class of the JumpTap SDK, which is not rebuilt here.
 */
package com.jumptap.adtag;

public final class JtAdWidgetSettingsFactory {

  public static JtAdWidgetSettings createWidgetSettings() {
    return new JtAdWidgetSettings();
  }
}
