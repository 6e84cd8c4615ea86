/*
 * Checks one storage permission and starts the runtime request when it is missing. The request is
 * made either after the user taps OK on an indefinite snackbar that explains why, or at once with
 * a toast. Both methods return true only when the permission is already held. A false result means
 * the request was started, and the answer comes later through the activity's permission-result
 * callback with request code 0.
 */
package com.garlevel.zpassword.bitmap;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.garlevel.zpassword.R;

/**
 * Require permission to access reading or writing to external storage.
 */
public class StoragePermissions {
    /**
     * Require read storage permission.
     */
    public static boolean ensureReadStorage (final Activity activity, final int viewId) {
        // When the permission is already granted, no prompt appears and the caller can go ahead at
        // once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // This is true when the user refused before without choosing never to be asked again. The
        // request then waits until the snackbar's OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // viewId must name a view in this activity, because the snackbar is anchored to it.
            Snackbar.make(activity.findViewById(viewId), R.string.read_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                }
            }).show();
        } else {
            // When no explanation is due, the request starts at once.
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            Toast.makeText(activity, activity.getResources().getString(R.string.setting_write_permission_rationale), Toast.LENGTH_LONG).show();
        }
        // This is false even though a request may now be running, so the caller must wait for the
        // result callback and not retry in a loop.
        return false;
    }

    /**
     * Require write storage permission.
     */
    public static boolean ensureWriteStorage (final Activity activity, final int viewId) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // This follows the same flow as the read method, but for the write permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(activity.findViewById(viewId), R.string.write_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            Toast.makeText(activity, activity.getString(R.string.setting_write_permission_rationale), Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
