/*
 * Drives AdLayout, the layout for the library's own ads, with a BelsaNorListener that records each
 * callback, and checks image, GIF and follow-up ads served by the test ad server. Two tests call
 * BrameNia.startRequest directly, with no layout. They check how HttpGetByteArray and
 * HttpGetBitmap handle an error status, a response without a body, and a body that is not an
 * image. Before each test, setUp resets static state and attaches a new layout and listener;
 * showWithKey sets the key and then shows the layout.
 */
package com.belsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.belsanor.aditem.AdItemAnimatedGif;
import com.bramenia.BrameNia;
import com.bramenia.HttpStatusError;
import com.bramenia.requests.HttpGetBitmap;
import com.bramenia.requests.HttpGetByteArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class OwnBannerTest {

  /**
   * A CopyOnWriteArrayList lets waitUntil read the list while callbacks add to it.
   */
  private final List<String> events = new CopyOnWriteArrayList<String>();
  private Activity activity;
  private AdLayout layout;

  @Before
  public void setUp() throws Exception {
    TestSupport.startServer();
    TestSupport.freshApp();
    activity = TestSupport.newActivity();
    layout = new AdLayout(activity);
    layout.setListener(new AdLayout.BelsaNorListener() {
      public void onAdReceived() {
        events.add("received");
      }

      public void onAdRequestFailed() {
        events.add("failed");
      }

      public void onAdClicked() {
        events.add("clicked");
      }
    });
  }

  private void showWithKey(final String apiKey) {
    // The key is set before the layout is shown, so the first request already carries it.
    layout.setApiKey(apiKey);
    TestSupport.show(activity, layout);
  }

  @Test
  public void showsAnImageAdAndHitsItsBeaconWithTheLayoutSize() {
    showWithKey("own-image");
    TestSupport.waitUntil(() -> layout.getChildCount() == 1);
    assertTrue(layout.getChildAt(0) instanceof ImageView);
    assertEquals("[received]", events.toString());
    TestSupport.awaitRequest("200 /j?", "api=own-image");
    // The beacon request carries the layout's measured size as lsd, e.g. lsd=320x50 for a 320 by
    // 50 layout, so this check reads the width and height after layout.
    TestSupport.awaitRequest("200 /b/", "api=own-image", "lsd=" + layout.getWidth() + "x" + layout.getHeight());
  }

  @Test
  public void showsAGifAdAsTheAnimatedView() {
    showWithKey("own-gif");
    TestSupport.waitUntil(() -> layout.getChildCount() == 1);
    // A GIF ad is shown in the library's AnimatedGifView rather than in an ImageView, with a
    // layout width of 320.
    assertTrue(layout.getChildAt(0) instanceof AdItemAnimatedGif.AnimatedGifView);
    assertEquals(320, layout.getChildAt(0).getLayoutParams().width);
  }

  @Test
  public void aClickOpensTheLinkAndItsFollowUpHidesTheAdOnReturn() {
    showWithKey("own-hide");
    TestSupport.waitUntil(() -> layout.getChildCount() == 1);
    // The click starts an ACTION_VIEW intent for the ad's target; the shadow activity records it
    // instead of opening a browser.
    layout.getChildAt(0).performClick();
    final Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://www.example.com/red", browser.getDataString());
    assertEquals("[received, clicked]", events.toString());

    // the browser covers the app, then the user comes back
    TestSupport.setWindowVisible(activity, false);
    // When the window becomes visible again, this ad's follow-up runs: the ad view is removed and
    // the listener receives onAdRequestFailed.
    TestSupport.setWindowVisible(activity, true);
    TestSupport.waitUntil(() -> layout.getChildCount() == 0);
    assertEquals("[received, clicked, failed]", events.toString());
  }

  @Test
  public void theTtlFollowUpLoadsTheNextAd() {
    showWithKey("own-rotate");
    // The TTL follow-up makes the layout ask again, so the key gets two deliveries and the server
    // logs two /j requests for it.
    TestSupport.waitUntil(() -> events.size() == 2);
    assertEquals("[received, received]", events.toString());
    assertEquals(2, TestSupport.countRequests("200 /j?", "api=own-rotate"));
  }

  @Test
  public void anUnknownKeyGetsNoAd() {
    // For a key the server doesn't know, only onAdRequestFailed fires and no view is added.
    showWithKey("nobody");
    TestSupport.waitUntil(() -> !events.isEmpty());
    assertEquals("[failed]", events.toString());
    assertEquals(0, layout.getChildCount());
  }

  @Test
  public void httpGetByteArrayGivesTheBodyAndAnErrorStatusThrowsWithIt() throws Exception {
    // For this key the /p body is the network list as plain text, returned as raw bytes.
    final byte[] body = BrameNia.startRequest(new HttpGetByteArray("http://www.adserver.example/p?api=own-image"));
    assertEquals("adnetworks:100|own-image", new String(body, StandardCharsets.UTF_8));
    try {
      BrameNia.startRequest(new HttpGetByteArray("http://ads.example/nothing"));
      fail();
    } catch (HttpStatusError e) {
      assertEquals(404, e.getStatusCode());
      assertEquals("not found: /nothing", e.getResponseContent());
    }
  }

  @Test
  public void aBodylessAnswerAnUnscaledBitmapAndABodyThatIsNoImageAreNoErrors() throws Exception {
    // A separate server on a free port (0) answers 204 with length -1, which sends no body; the
    // request then yields an empty array rather than null.
    final HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    noContent.createContext("/", exchange -> {
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    noContent.start();
    try {
      assertEquals(0, BrameNia.startRequest(new HttpGetByteArray("http://localhost:" + noContent.getAddress().getPort() + "/")).length);
    } finally {
      // Stopped in finally, so a failed assertion does not leave the extra server running.
      noContent.stop(0);
    }
    // A factor that keeps the 50 px height scales to the decoded bitmap itself.
    assertFalse(BrameNia.startRequest(new HttpGetBitmap("http://ads.example/img/0.png", 1.005f)).isRecycled());
    // As on a device, a body that is no image decodes to null.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    assertNull(BrameNia.startRequest(new HttpGetBitmap("http://ads.example/d", 1.5f)));
  }
}
