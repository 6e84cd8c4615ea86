/*
 * Stand-in for the Samsung Pass SDK's SpassFingerprint (a Samsung device's SDK, not served).
 * This machine has no Samsung fingerprint sensor: every identify request ends at once in a
 * failed status, unless a test plays a matching finger by setting identifyStatus.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;
    /** What every identify request reports. */
    public static int identifyStatus = STATUS_AUTHENTIFICATION_FAILED;

    public interface IdentifyListener {
        void onFinished(int eventStatus);
        void onReady();
        void onStarted();
        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public void setDialogTitle(String title, int color) {
    }

    public void setDialogIcon(String iconName) {
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        listener.onFinished(identifyStatus);
        listener.onCompleted();
    }
}
