/*
 * Stand-in for a class of the AdMob SDK, which is not rebuilt here: the targeting of one ad
 * request, shown by AdView.
 */
package com.google.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

  public enum Gender {
    MALE, FEMALE
  }

  /** Why no ad was received; this stand-in always receives one. */
  public enum ErrorCode {
  }

  private final List<String> keywords = new ArrayList<String>();
  private String birthday = null;
  private Gender gender = null;
  private Location location = null;

  public void addKeyword(final String keyword) {
    keywords.add(keyword);
  }

  /** @param birthday as yyyyMMdd */
  public void setBirthday(final String birthday) {
    this.birthday = birthday;
  }

  public void setGender(final Gender gender) {
    this.gender = gender;
  }

  public void setLocation(final Location location) {
    this.location = location;
  }

  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();
    str.append("keywords: ").append(String.join(",", keywords));
    str.append("\nbirthday: ").append(birthday);
    str.append("\ngender: ").append(gender);
    if (location != null) {
      str.append("\nlocation: ").append(location.getLatitude()).append(',').append(location.getLongitude());
    }
    return str.toString();
  }
}
