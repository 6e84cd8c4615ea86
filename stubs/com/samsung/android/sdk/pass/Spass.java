/*
 * Stand-in for the Samsung Pass SDK's Spass (a Samsung device's SDK, not served). This machine
 * is no Samsung device, so the fingerprint feature is reported as not available unless a test
 * plays one by setting deviceSensor.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;
    public static boolean deviceSensor = false;

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int type) {
        return deviceSensor;
    }
}
