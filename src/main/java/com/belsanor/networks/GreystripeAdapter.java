package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * @hide This adapter is not yet supported for greystripe
 */
public final class GreystripeAdapter extends NetworkAdapter {

  @Override
  protected final boolean isSdkAvailable() {
    return false;
  }

  @Override
  public final void start(final Activity activity, final Context applicationContext, final AttributeSet attrs) {
  }

}
