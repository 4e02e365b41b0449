/*
 * Stand-in for a class of the JumpTap SDK, which is not rebuilt here: JtAdView could not be
 * created.
 */
package com.jumptap.adtag.utils;

public class JtException extends Exception {

  private static final long serialVersionUID = 1L;

  public JtException(final String message) {
    super(message);
  }
}
