/*
 * Checks the offline path of AswAdLayout. While online, the layout fetches the key's instant ad
 * from /a and writes it to the "sensedkcache" file. While the connectivity shadow reports no
 * active network, the layout shows that cached ad as an image and queues a retry on the main
 * looper. setOnline swaps the active NetworkInfo between the one captured in setUp and null. The
 * tests also check that an expired cached ad is not shown, that hiding the window drops the
 * pending retry, and that asking for the next network keeps a single retry queued.
 */
package com.belsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ImageView;

import com.belsanor.aditem.AdItem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfflineBannerTest {

  private final TestSupport.Recorder listener = new TestSupport.Recorder();
  private ConnectivityManager connectivity;
  private NetworkInfo online;

  @Before
  public void setUp() throws Exception {
    TestSupport.startServer();
    TestSupport.freshApp();
    connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Kept so that setOnline(true) can restore the same NetworkInfo Robolectric started with,
    // which AddienceConnectivity counts as connected.
    online = connectivity.getActiveNetworkInfo();
  }

  private AswAdLayout show(final String apiKey) {
    final Activity activity = TestSupport.newActivity();
    return TestSupport.show(activity, new AswAdLayout(activity), apiKey, listener);
  }

  /** Shows a layout online, so that it caches the key's instant ad, and returns that ad. */
  private AdItem cacheInstantAd(final String apiKey) {
    // The answered /a request alone does not show that the cache file exists yet, so the helper
    // also waits for the file.
    final AswAdLayout layout = show(apiKey);
    TestSupport.awaitRequest("200 /a?", "api=" + apiKey);
    TestSupport.waitUntil(() -> layout.getContext().getFileStreamPath("sensedkcache").exists());
    // Returns null when the cached ad has expired, which the second test asserts.
    return CachedAdDealer.getAd(layout.getContext());
  }

  private void setOnline(final boolean isOnline) {
    shadowOf(connectivity).setActiveNetworkInfo(isOnline ? online : null);
  }

  @Test
  public void cachesTheInstantAdOnlineShowsItOfflineAndGoesLiveAgain() {
    final AdItem cached = cacheInstantAd("cached");
    assertEquals("Offline Offer", cached.getName());
    assertEquals("http://www.example.com/offline", cached.getTarget());
    assertTrue(cached.getBeaconUrl().startsWith("http://ads.example/b/"));
    assertEquals(AdItem.FOLLOWUP_NOTHING, cached.getFollowUp());

    // Waits until the first layout has delivered from the server before going offline, so its
    // events cannot mix into the cleared list.
    TestSupport.waitUntil(() -> listener.events.contains("received 100"));
    setOnline(false);
    listener.events.clear();
    final AswAdLayout layout = show("cached");
    TestSupport.waitUntil(() -> layout.getChildCount() == 1);
    assertTrue(layout.getChildAt(0) instanceof ImageView);
    layout.getChildAt(0).performClick();
    // Offline, only the click is reported; no switch or received event appears, because the ad
    // comes from the cache.
    assertEquals("[clicked 100]", listener.events.toString());
    assertEquals("http://www.example.com/offline",
        shadowOf((Activity) layout.getContext()).getNextStartedActivity().getDataString());

    setOnline(true);
    // Advancing the looper clock 30 s lets the queued retry run. Now online, the layout starts
    // live rotation and switches to network 100.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    TestSupport.waitUntil(() -> listener.events.contains("switched 100"));
  }

  @Test
  public void anExpiredCachedAdIsNotShown() {
    assertNull(cacheInstantAd("cached-expired"));
    setOnline(false);
    final AswAdLayout layout = show("cached-expired");
    // Runs the looper once; with the expired entry the layout adds no child.
    TestSupport.runMainLooper();
    assertEquals(0, layout.getChildCount());
  }

  @Test
  public void hidingTheWindowDropsThePendingRetry() {
    setOnline(false);
    final AswAdLayout layout = show("cached");
    // The window is hidden before the device comes back online. Even after 31 s of looper time no
    // listener event arrives, so the hidden layout dropped its retry.
    TestSupport.setWindowVisible((Activity) layout.getContext(), false);
    setOnline(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals("[]", listener.events.toString());
  }

  @Test
  public void askingForTheNextNetworkOfflineKeepsASingleRetry() {
    setOnline(false);
    final AswAdLayout layout = show("cached");
    TestSupport.waitUntil(() -> layout.getWindowVisibility() == View.VISIBLE);
    // Asking for the next network while offline must not queue a second retry next to the one that
    // show already queued.
    layout.nextAdNetwork();
    int retries = 0;
    final MessageQueue queue = Looper.getMainLooper().getQueue();
    // Walks the main looper's queue through its private mMessages and next fields and counts the
    // messages whose handler class is nested in AswAdLayout.
    for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
      retries += m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == AswAdLayout.class ? 1 : 0;
    }
    assertEquals(1, retries);
  }
}
