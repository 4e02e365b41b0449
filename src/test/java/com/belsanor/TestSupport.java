package com.belsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.belsanor.aditem.AdItem;
import com.belsanor.parameter.ApiKeyParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the ad server stand-in (stubs/adserver) for the tests, and starts the library as a fresh
 * app would.
 */
final class TestSupport {

  private static Process server = null;
  private static final List<String> requests = new CopyOnWriteArrayList<String>();

  /** Starts the ad server stand-in, unless it runs, and forgets the requests it answered. */
  static synchronized void startServer() throws Exception {
    requests.clear();
    if (server != null && server.isAlive()) {
      return;
    }
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/adserver/AdServer.java")
        .redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    final String first = out.readLine();
    if (first == null || !first.startsWith("listening")) {
      throw new IllegalStateException("ad server stand-in did not start: " + first);
    }
    final Process started = server;
    final Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null;) {
          requests.add(line);
        }
      } catch (Exception e) {
        // the server has stopped
      }
    });
    reader.setDaemon(true);
    reader.start();
    Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
  }

  static synchronized void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  /** Waits for the request that the server answered with all the fragments in its line. */
  static String awaitRequest(final String... fragments) {
    final String[] found = new String[1];
    waitUntil(() -> {
      for (final String line : requests) {
        if (matches(line, fragments)) {
          found[0] = line;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  static int countRequests(final String... fragments) {
    int n = 0;
    for (final String line : requests) {
      n += matches(line, fragments) ? 1 : 0;
    }
    return n;
  }

  private static boolean matches(final String line, final String... fragments) {
    for (final String f : fragments) {
      if (!line.contains(f)) {
        return false;
      }
    }
    return true;
  }

  /** Runs the main looper until the condition holds, for 15 s at the most. */
  static void waitUntil(final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; the server answered " + requests);
      }
      runMainLooper();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Forgets what a run of the app before this one held in memory. */
  static void freshApp() {
    ReflectionHelpers.setStaticField(NetworkAdapterProvider.class, "instance", null);
    final AdDealer dealer = AdDealer.getInstance();
    ReflectionHelpers.callInstanceMethod(dealer, "setAdItem", ReflectionHelpers.ClassParameter.from(AdItem.class, null));
    ((Map<?, ?>) ReflectionHelpers.getField(dealer, "subscribers")).clear();
    ApiKeyParameters.setApiKey(null);
    ApiKeyParameters.setLayoutSize(null);
  }

  static Activity newActivity() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    runMainLooper();
    return activity;
  }

  /** Puts the view on the activity's screen and shows its window, as the system does. */
  static void show(final Activity activity, final View content) {
    activity.setContentView(content);
    setWindowVisible(activity, true);
  }

  /** Shows the layout with the API key, where one is given, and the listener. */
  static AswAdLayout show(final Activity activity, final AswAdLayout layout, final String apiKey, final AswAdListener listener) {
    if (apiKey != null) {
      layout.setApiKey(apiKey);
    }
    layout.setListener(listener);
    show(activity, layout);
    return layout;
  }

  static void setWindowVisible(final Activity activity, final boolean visible) {
    activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
    runMainLooper();
  }

  /**
   * Runs what the main looper has due and the next frame. Frames wait for the clock, so that a
   * view that animates for ever (a GIF ad) can't keep the looper busy.
   */
  static void runMainLooper() {
    ShadowChoreographer.setPaused(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Records the calls of an AswAdListener, e.g. "switched 100". */
  static final class Recorder implements AswAdListener {
    final List<String> events = new CopyOnWriteArrayList<String>();

    public void onAdNetworkSwitched(final int networkId) {
      events.add("switched " + networkId);
    }

    public void onNoAdNetworksToSwitchTo() {
      events.add("none");
    }

    public void onAdFailedToLoad(final int networkId) {
      events.add("failed " + networkId);
    }

    public void onAdReceived(final int networkId) {
      events.add("received " + networkId);
    }

    public void onAdClicked(final int networkId) {
      events.add("clicked " + networkId);
    }
  }
}
