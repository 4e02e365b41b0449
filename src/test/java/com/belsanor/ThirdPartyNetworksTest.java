/*
 * Checks what AswAdLayout passes to each third-party network adapter. In each test the server
 * lists one network first for the key. The test then reads the TextView that adapter shows to see
 * the ids, keywords, demographics and location it received. The shown helper waits both for the
 * switch to the expected network and for a single child view. One test checks that a key failing
 * on one network moves the rotation on to the next, whose click is reported to the server.
 */
package com.belsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyNetworksTest {

  private final TestSupport.Recorder listener = new TestSupport.Recorder();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    TestSupport.startServer();
    TestSupport.freshApp();
    activity = TestSupport.newActivity();
    // Gives the device an ANDROID_ID before any layout is built.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-3");
  }

  /** Shows the key's first network through a layout built from the activity, and its text. */
  private String shown(final AswAdLayout layout, final String apiKey, final int networkId) {
    TestSupport.show(activity, layout, apiKey, listener);
    // Waiting for the child as well as the switch event ensures the adapter's view is in place
    // before its text is read.
    TestSupport.waitUntil(() -> listener.events.contains("switched " + networkId) && layout.getChildCount() == 1);
    return ((TextView) layout.getChildAt(0)).getText().toString();
  }

  private static void assertShows(final String shown, final String... lines) {
    for (final String line : lines) {
      assertTrue(shown, shown.contains(line));
    }
  }

  @Test
  public void adMobInflatedWithoutAnActivityGetsItsUnitIdBirthdayAndNoUnknownGender() {
    // Built with an attribute set, as a layout inflated from XML would be, to check that this path
    // still reaches the adapter.
    final AswAdLayout layout = new AswAdLayout(activity, Robolectric.buildAttributeSet().build());
    final String shown = shown(layout, "admob", 1000);
    // The expected birthday is the year 30 years before the current one followed by 0615, and an
    // unknown gender reaches this adapter as null.
    final int yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - 30;
    assertShows(shown, "ad unit: admob-unit", "keywords: news,sports", "birthday: " + yearOfBirth + "0615", "gender: null",
        "location: 37.5,-122.25");
    TestSupport.waitUntil(() -> listener.events.contains("received 1000"));
  }

  @Test
  public void jumpTapGetsItsIdsAndTheIncomeBracketAtItsLowerEdge() {
    final String shown = shown(new AswAdLayout(activity), "jumptap", 3000);
    // The hhi value is the income bracket this adapter received; the test covers an income at the
    // lower edge of its bracket.
    assertShows(shown, "publisher: pub", "site: site", "spot: spot", "age: 30", "gender: m", "hhi: 050_075");
    TestSupport.waitUntil(() -> listener.events.contains("received 3000"));
  }

  @Test
  public void millennialGetsItsKeyAndMetaValuesWithAnUnknownGender() {
    final String shown = shown(new AswAdLayout(activity), "millennial", 2000);
    // This adapter receives its values as one map, where an unknown gender is spelled "unknown"
    // rather than null.
    assertShows(shown, "apid: mm-apid",
        "meta: {age=41, gender=unknown, income=75000, keywords=news,sports, marital=married, zip=10001}");
    TestSupport.waitUntil(() -> listener.events.contains("received 2000"));
  }

  @Test
  public void aMojivaKeyWithoutZoneFailsAndTheRotationPassesToMdotMWhichReportsAClick() {
    final AswAdLayout layout = new AswAdLayout(activity);
    // The first network for this key has no zone and fails, so the layout switches to network
    // 6000. The event list shows no failure event for network 5000, only the two switches.
    assertShows(shown(layout, "mojiva-no-zone", 6000), "publisher: mdotm-pub");
    TestSupport.waitUntil(() -> listener.events.contains("received 6000"));
    layout.getChildAt(0).performClick();
    TestSupport.waitUntil(() -> listener.events.contains("clicked 6000"));
    assertEquals("[switched 5000, switched 6000, received 6000, clicked 6000]", listener.events.toString());
    // The click is also sent to the server as an adclick action carrying the network id.
    TestSupport.awaitRequest("200 /d?", "act=adclick", "network=6000", "api=mojiva-no-zone");
  }

  @Test
  public void mojivaGetsSiteZoneKeywordsAndLocationAndReportsAClick() {
    final AswAdLayout layout = new AswAdLayout(activity);
    assertShows(shown(layout, "mojiva", 5000), "site: site", "zone: zone", "keywords: news,sports", "location: 37.5,-122.25");
    layout.getChildAt(0).performClick();
    TestSupport.waitUntil(() -> listener.events.contains("clicked 5000"));
    TestSupport.awaitRequest("200 /d?", "act=adclick", "network=5000", "api=mojiva");
  }
}
