/*
 * Stand-in for a class of the Mojiva SDK, which is not rebuilt here: the base of its banner view,
 * which holds the click callback.
 */
package com.adserver.adview;

import android.content.Context;
import android.widget.TextView;

public abstract class AdServerViewCore extends TextView {

  public interface OnAdClickListener {
    void click(String url);
  }

  protected AdServerViewCore(final Context context) {
    super(context);
  }
}
