/*
 * Turns an Android broadcast into a call to one no-argument callback, so the listener learns that
 * an event arrived without seeing the intent.
 */
package com.garlevel.zpassword.bitmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards received broadcasts to a callback */
public class CallbackReceiver extends BroadcastReceiver {

    private final Callback callback;

    public CallbackReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // With a null callback, received broadcasts are ignored.
        if (callback != null) {
            callback.onEvent();
        }
    }

    public interface Callback {
        void onEvent ();
    }
}
