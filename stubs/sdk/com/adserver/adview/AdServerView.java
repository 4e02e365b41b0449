/*
 * Stand-in for the Mojiva SDK's banner view, which is not rebuilt here: one solid purple box with
 * the network's name, the site, the zone, the keywords and the location it was given. A click
 * answers click(url) with the ad's link.
 */
package com.adserver.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Hashtable;

public class AdServerView extends AdServerViewCore {

  public AdServerView(final Context context, final Integer minWidth, final Integer minHeight, final Integer maxWidth,
      final Integer maxHeight, final boolean isInternalBrowser, final OnAdClickListener listener, final int defaultImage,
      final Long autoRefreshMs, final Integer testMode, final String publisherId, final String campaign, final Integer adsType,
      final String site, final String zone, final String ip, final String keywords, final Integer maxRating,
      final Integer over18, final String latitude, final String longitude, final String location, final Integer age,
      final Boolean isTestMode, final Integer gender, final String country, final String region, final Boolean extraFlag,
      final String extra1, final String extra2, final String extra3, final String extra4, final String extra5,
      final String extra6, final Hashtable<String, String> headers) {
    super(context);
    setBackgroundColor(Color.rgb(0x6a, 0x1b, 0x9a));
    setTextColor(Color.WHITE);
    setText("Mojiva\nsite: " + site + "\nzone: " + zone + "\nkeywords: " + keywords + "\nlocation: " + latitude + ","
        + longitude);
    final String link = "http://www.example.com/mojiva?site=" + site + "&zone=" + zone;
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (listener != null) {
          listener.click(link);
        }
      }
    });
  }
}
