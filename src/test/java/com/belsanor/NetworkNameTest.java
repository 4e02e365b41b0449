/*
 * Checks that AswAdLayout.getNetworkName returns a fixed display name for each network constant of
 * AswAdListener, and throws UnknownNetworkAdapterException for an id that matches none of them.
 */
package com.belsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.belsanor.networks.UnknownNetworkAdapterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkNameTest {

  @Test
  public void namesEachKnownNetworkAndRejectsAnUnknownId() {
    // Only the construction matters here; the layout object is discarded before the static
    // lookups.
    new AswAdLayout(Robolectric.buildActivity(Activity.class).create().get());
    assertEquals("Addience", AswAdLayout.getNetworkName(AswAdListener.NETWORK_ADDIENCE));
    assertEquals("Google AdMob", AswAdLayout.getNetworkName(AswAdListener.NETWORK_ADMOB));
    assertEquals("Millennial", AswAdLayout.getNetworkName(AswAdListener.NETWORK_MILLENNIAL));
    assertEquals("JumpTap", AswAdLayout.getNetworkName(AswAdListener.NETWORK_JUMPTAP));
    assertEquals("Greystripe", AswAdLayout.getNetworkName(AswAdListener.NETWORK_GREYSTRIPE));
    assertEquals("Mojiva", AswAdLayout.getNetworkName(AswAdListener.NETWORK_MOJIVA));
    assertEquals("MdotM", AswAdLayout.getNetworkName(AswAdListener.NETWORK_MDOTM));
    try {
      // Id 7 matches none of the constants, so the lookup throws, and the message quotes the id in
      // single quotes.
      AswAdLayout.getNetworkName(7);
      fail();
    } catch (UnknownNetworkAdapterException e) {
      assertEquals("Unknown network ID '7'", e.getMessage());
    }
  }
}
