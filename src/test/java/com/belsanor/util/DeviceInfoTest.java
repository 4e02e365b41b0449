/*
 * Checks under Robolectric that DeviceInfo reads static fields of Build and TelephonyManager by
 * name, returning the value in the asked type, or null when the field is absent or holds another
 * type.
 */
package com.belsanor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

  @Test
  public void readsTheStaticFieldsOfBuildAndTelephonyManagerByName() {
    final DeviceInfo info = DeviceInfo.getInstance();
    assertEquals(Build.MANUFACTURER, info.getString("MANUFACTURER"));
    assertEquals(Integer.valueOf(TelephonyManager.PHONE_TYPE_GSM), info.getInt("PHONE_TYPE_GSM"));
    // MANUFACTURER exists but holds a String, so asking for an int must yield null.
    assertNull(info.getInt("MANUFACTURER"));
    assertNull(info.getString("NO_SUCH_FIELD"));
  }
}
