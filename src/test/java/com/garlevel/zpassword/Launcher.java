/*
 * Debug test that starts the app the way a home screen does, by resolving the package's
 * MAIN/LAUNCHER activity, then prints the texts of the latest dialog on screen. If that activity
 * starts another one, as on a first run, that one is built too, so the dialog printed is the one a
 * user would face. It fails when no dialog appears.
 */
package com.garlevel.zpassword;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

/** Starts the app as a launcher would and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) throws IndexOutOfBoundsException when the package declares no launcher activity.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass makes the test fail at once if the resolved class is not an Activity.
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Robolectric.buildActivity(start).setup();
        // The launcher activity may open another one, as a first run does.
        Intent next = org.robolectric.Shadows.shadowOf((android.app.Application) context).getNextStartedActivity();
        if (next != null)
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Runs posted work so that dialog fragments added during setup are shown before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        System.out.println("Screen of " + start.getSimpleName() + (next != null ? " -> " + next.getComponent().getShortClassName() : "") + ":");
        print(dialog.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        // A hidden view returns before the recursion, so none of its children print either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing; EditText and Button are
            // TextViews, so empty fields and buttons print too.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty())
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        // Children keep their parent's indent, so the output is one flat list in tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
