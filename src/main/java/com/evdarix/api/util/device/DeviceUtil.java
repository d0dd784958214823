/*
 * Builds identifiers for the running device and app from an ActivityBase. getId hashes telephony
 * values and the Android ID into a UUID string. getUserAgent builds a user-agent line from the app
 * name, app versions, platform release, screen class and device name.
 */
package com.evdarix.api.util.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evdarix.plugin.core.ActivityBase;

import java.util.UUID;

public class DeviceUtil {

  public static String getId(ActivityBase context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    final String tmDevice, tmSerial, androidId;
    // Prefixing "" turns a null result into the text "null", so the hashCode calls below never see
    // null.
    tmDevice = "" + tm.getDeviceId();
    tmSerial = "" + tm.getSimSerialNumber();
    androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    // The high 64 bits are the Android ID hash; the low 64 bits hold the device hash in the top
    // 32, ORed with the serial hash, which fills the top 32 with ones when it is negative.
    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    String deviceId = deviceUuid.toString();

    return deviceId;
  }

  public static String getUserAgent(ActivityBase context) {

    /*
    ex: AppName/1.0.0 (evdaRix 15; Android 4.0.3; Tablet Samsung GT-P7100)
    */

    return context.getAppName() + "/" + context.getAppVersionName() + " (evdaRix " + context.getAppVersionCode() + "; " + "Android " + Build.VERSION.RELEASE + "; " +  (context.isSmartphoneScreen() ? "Smartphone" : "Tablet") + " " + context.getDeviceName() + ")";

  }
}
