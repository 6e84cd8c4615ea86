package com.garlevel.zpassword.bitmap;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.samsung.android.sdk.pass.Spass;

/**
 * Picks the fingerprint method: 1 the system FingerprintManager (API 23 and up, with a sensor),
 * 2 the Samsung Pass SDK, 0 none.
 */
public class AuthMethodDetector {

    public static int detectMethod(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager != null && manager.isHardwareDetected())
                return 1;
        }
        Spass spass = new Spass();
        spass.initialize(context);
        if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT))
            return 2;
        return 0;
    }
}
