/*
 * Drives AswAdLayout against the test ad server and checks the order of listener events as the
 * layout rotates through the networks its key lists. Before each test, setUp starts the server,
 * clears the static state an earlier test left, and builds a new activity. The show helper then
 * attaches a layout with a key and the shared Recorder. Each test runs the main looper until the
 * expected events arrive, then checks what the layout shows and which requests the server logged.
 */
package com.belsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.belsanor.parameter.ApiKeyParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {

  /**
   * Turns each listener call into text such as "switched 100", so a whole sequence can be compared
   * as one list string.
   */
  private final TestSupport.Recorder listener = new TestSupport.Recorder();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    TestSupport.startServer();
    // Clears the static adapter provider, the dealer's ad and subscribers, and the API key and
    // layout size, so each test starts as a new app would.
    TestSupport.freshApp();
    activity = TestSupport.newActivity();
  }

  /**
   * With a null key, setApiKey is never called, so the layout has to find its key elsewhere, as
   * the first test does through the manifest meta-data.
   */
  private AswAdLayout show(final String apiKey) {
    return TestSupport.show(activity, new AswAdLayout(activity), apiKey, listener);
  }

  @Test
  public void rotatesPastAFailedNetworkAndReportsEachEvent() {
    final Bundle metaData = new Bundle();
    // The key is padded with spaces; the assertion below shows that it reaches ApiKeyParameters
    // trimmed to "mediated".
    metaData.putString("com.sensenetworks.apikey", " mediated ");
    // Places the bundle on the package's application info, the only source of a key in this test
    // because show gets null.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
    final AswAdLayout layout = show(null);
    assertEquals("mediated", ApiKeyParameters.getApiKey());
    // Four events: network 100 fails, so the layout switches to network 1000, which delivers.
    TestSupport.waitUntil(() -> listener.events.size() == 4);
    assertEquals("[switched 100, failed 100, switched 1000, received 1000]", listener.events.toString());
    // The child's text names the ad unit that the server gave network 1000 for this key, which
    // shows that the server's settings reached the adapter.
    assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("ad unit: mediated-unit"));
    layout.getChildAt(0).performClick();
    TestSupport.waitUntil(() -> listener.events.size() == 5);
    assertEquals("clicked 1000", listener.events.get(4));

    // A server log line holds the status, the path and the query, and every fragment must appear
    // in one line. The failure report also carries the duration parameter durtn.
    TestSupport.awaitRequest("200 /p?", "api=mediated");
    TestSupport.awaitRequest("200 /d?", "act=adreqfail", "network=100", "durtn=", "api=mediated");
    TestSupport.awaitRequest("200 /d?", "act=adrecv", "network=1000", "api=mediated");
    TestSupport.awaitRequest("200 /d?", "act=adclick", "network=1000", "api=mediated");
  }

  @Test
  public void reportsNoNetworksLeftWhenEveryOneFailed() {
    // The server's list for this key gives network 100 twice. Both attempts fail, and after the
    // last one the listener hears onNoAdNetworksToSwitchTo, recorded as "none".
    show("only-own");
    TestSupport.waitUntil(() -> listener.events.contains("none"));
    assertEquals("[switched 100, failed 100, switched 100, failed 100, none]", listener.events.toString());
  }

  @Test
  public void showsTheInvalidKeyText() {
    final AswAdLayout layout = show("no-such-key");
    // An invalid key produces exactly one child, a red TextView with a fixed message, instead of
    // an ad.
    TestSupport.waitUntil(() -> layout.getChildCount() == 1);
    final TextView text = (TextView) layout.getChildAt(0);
    assertEquals("You used an invalid api key", text.getText().toString());
    assertEquals(Color.RED, text.getCurrentTextColor());
  }

  @Test
  public void usesTheStoredListWhenTheServerIsDown() throws Exception {
    // The first run, while the server is up, must both deliver network 1000 and store an entry
    // under "1000" in the "belsanor-keys" preferences.
    show("mediated-stored");
    TestSupport.waitUntil(() -> listener.events.contains("received 1000")
        && RuntimeEnvironment.getApplication().getSharedPreferences("belsanor-keys", 0).contains("1000"));

    // With the server down and the in-memory state cleared, only what the first run wrote to
    // preferences can supply the network list and its settings.
    TestSupport.stopServer();
    TestSupport.freshApp();
    listener.events.clear();
    activity = TestSupport.newActivity();
    final AswAdLayout layout = show("mediated-stored");
    TestSupport.waitUntil(() -> listener.events.contains("received 1000"));
    final String shown = ((TextView) layout.getChildAt(0)).getText().toString();
    // The unit and keywords shown match the stored entry, not the live "mediated-unit" answer, so
    // the second run read the saved settings.
    assertTrue(shown, shown.contains("ad unit: stored-unit") && shown.contains("keywords: news,sports"));
  }
}
