/*
 * Stand-in for a class of the JumpTap SDK, which is not rebuilt here: the ids and the targeting
 * that JtAdView shows.
 */
package com.jumptap.adtag;

public class JtAdWidgetSettings {

  private String publisherId = null;
  private String siteId = null;
  private String spotId = null;
  private String age = null;
  private String gender = null;
  private String hhi = null;

  JtAdWidgetSettings() {
  }

  public void setPublisherId(final String publisherId) {
    this.publisherId = publisherId;
  }

  public void setSiteId(final String siteId) {
    this.siteId = siteId;
  }

  public void setSpotId(final String spotId) {
    this.spotId = spotId;
  }

  public void setAge(final String age) {
    this.age = age;
  }

  /** @param gender "m" or "f" */
  public void setGender(final String gender) {
    this.gender = gender;
  }

  /** @param hhi the household income bracket, e.g. "050_075" */
  public void setHHI(final String hhi) {
    this.hhi = hhi;
  }

  String getPublisherId() {
    return publisherId;
  }

  @Override
  public String toString() {
    return "publisher: " + publisherId + "\nsite: " + siteId + "\nspot: " + spotId + "\nage: " + age + "\ngender: " + gender
        + "\nhhi: " + hhi;
  }
}
