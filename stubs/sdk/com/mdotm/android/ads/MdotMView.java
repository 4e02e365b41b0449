/*
 * Stand-in for the MdotM SDK's banner view, which is not rebuilt here: one solid red box with the
 * network's name and the publisher id of MdotMManager. Attached to a window it answers
 * adRequestCompletedSuccessfully.
 */
package com.mdotm.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class MdotMView extends TextView {

  public interface MdotMActionListener {
    void adRequestCompletedSuccessfully(MdotMView adView);
  }

  private MdotMActionListener listener;

  public MdotMView(final Context context, final MdotMActionListener listener) {
    super(context);
    this.listener = listener;
    setBackgroundColor(Color.rgb(0xc6, 0x28, 0x28));
    setTextColor(Color.WHITE);
    setText("MdotM\n" + MdotMManager.describe());
  }

  public void setListener(final MdotMActionListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (listener != null) {
      listener.adRequestCompletedSuccessfully(this);
    }
  }
}
