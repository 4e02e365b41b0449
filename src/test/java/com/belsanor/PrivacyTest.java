/*
 * Checks that the opt-out, opt-in and delete calls of AswAdLayout reach the server as /d requests
 * carrying the action, the API key and the device id. It also checks that a static call made while
 * the server is down keeps retrying until the server is up.
 */
package com.belsanor;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

  private AswAdLayout layout;

  @Before
  public void setUp() throws Exception {
    TestSupport.startServer();
    TestSupport.freshApp();
    final Activity activity = TestSupport.newActivity();
    // Sets the ANDROID_ID that every request below must carry as did.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
    layout = new AswAdLayout(activity);
    layout.setApiKey("privacy");
  }

  @Test
  public void staticAndInstanceCallsReachTheServer() {
    AswAdLayout.userOptOutFromRecommendation();
    TestSupport.awaitRequest("200 /d?", "act=optout", "api=privacy", "did=device-7");
    layout.optIn();
    TestSupport.awaitRequest("200 /d?", "act=optin", "api=privacy", "did=device-7");
    layout.deleteUserData();
    // Only the instance delete call is checked for network=-1.
    TestSupport.awaitRequest("200 /d?", "act=delete", "network=-1", "api=privacy", "did=device-7");
  }

  @Test
  public void aStaticCallIsRetriedUntilTheServerIsUp() throws Exception {
    TestSupport.stopServer();
    AswAdLayout.userDemandToDeleteHisData();
    // During this pause the call's first attempts fail against the stopped server.
    Thread.sleep(1000);
    TestSupport.startServer();
    TestSupport.awaitRequest("200 /d?", "act=delete", "api=privacy", "did=device-7");
    // The retry thread named sendOptInOutAction must end once its request has succeeded.
    TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getName().equals("sendOptInOutAction")));
  }
}
