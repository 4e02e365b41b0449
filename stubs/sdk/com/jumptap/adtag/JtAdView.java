/*
 * Stand-in for the JumpTap SDK's banner view, which is not rebuilt here: one solid orange box with
 * the network's name and the ids and targeting of its settings. Attached to a window it answers
 * onNewAd.
 */
package com.jumptap.adtag;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.jumptap.adtag.utils.JtException;

public class JtAdView extends TextView {

  private JtAdViewListener listener = null;

  /** @throws JtException if the settings name no publisher */
  public JtAdView(final Context context, final JtAdWidgetSettings settings) throws JtException {
    super(context);
    if (settings.getPublisherId() == null || settings.getPublisherId().length() == 0) {
      throw new JtException("No publisher id");
    }
    setBackgroundColor(Color.rgb(0xef, 0x6c, 0x00));
    setTextColor(Color.BLACK);
    setText("JumpTap\n" + settings);
  }

  public void setAdViewListener(final JtAdViewListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (listener != null) {
      listener.onNewAd(this, getId(), getText().toString());
    }
  }
}
