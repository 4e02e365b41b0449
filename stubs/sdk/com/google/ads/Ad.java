/*
 * Stand-in for a class of the AdMob SDK, which is not rebuilt here: an ad that the listener's
 * callbacks name.
 */
package com.google.ads;

public interface Ad {
}
