/*
 * Keeps a start counter and a one-time flag in the default SharedPreferences. Each call to
 * checkRateApp counts one start, and the call that reaches the threshold shows a dialog whose OK
 * opens the app's market page.
 */
package com.garlevel.zpassword.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garlevel.zpassword.R;

/**
 * Counts the app's starts and, at the fifth, offers once to rate the app in the market.
 */
public class RateAppHelper {
    private static final int STARTS_BEFORE_OFFER = 5;

    public static void checkRateApp(final Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once the offer has been shown, later calls return at once and the counter stops.
        if (preferences.getBoolean("rate_offered", false)) return;
        // The counter is stored only below the threshold. With 5, calls one to four store 1 to 4,
        // and the fifth call reaches 5 and shows the offer.
        int starts = preferences.getInt("rate_starts", 0) + 1;
        if (starts < STARTS_BEFORE_OFFER) {
            preferences.edit().putInt("rate_starts", starts).apply();
            return;
        }
        // Offered once, whatever the answer.
        preferences.edit().putBoolean("rate_offered", true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
