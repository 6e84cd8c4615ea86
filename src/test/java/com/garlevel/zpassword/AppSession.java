package com.garlevel.zpassword;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garlevel.zpassword.list.AllPasswordsFragment;
import com.garlevel.zpassword.list.FavoritesFragment;
import com.garlevel.zpassword.list.MainPagerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its launcher as a user would: welcome, unlock, main screen. */
public class AppSession {

    /** Runs a first start and sets the master password; returns the launcher with its prompt. */
    public static ActivityController<PasswordActivity> install(String password) {
        newProcess();
        // Loaders run their background work at once, so each step ends with its result shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<PasswordActivity> launcher = Robolectric.buildActivity(PasswordActivity.class).setup();
        Intent welcomeIntent = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        shadowOf(launcher.get()).clearNextStartedActivities();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();
        fill(dialog(), password, password);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(launcher.get()).receiveResult(welcomeIntent, shadowOf(welcome.get()).getResultCode(), shadowOf(welcome.get()).getResultIntent());
        return launcher;
    }

    /** Static fields start over, as in a new process (the test JVM keeps them between tests). */
    public static void newProcess() {
        Object[][] fields = {{MainActivity.class, "database", null}, {MainActivity.class, "previewBitmap", null},
                {MainActivity.class, "popOnBack", false}, {MainActivity.class, "activeFlag", false},
                {MainActivity.class, "initialized", false}, {MainActivity.class, "premiumUnlocked", false},
                {MainActivity.class, "currentItemId", 0}, {MainActivity.class, "passwordHash", null},
                {MainActivity.class, "currentFolder", null}, {MainActivity.class, "samepassword", false},
                {MainActivity.class, "sameLogin", false}, {MainActivity.class, "loaderRunning", false},
                {MainActivity.class, "sharing", false}, {SettingsFragment.class, "pendingImportUri", null},
                {FavoritesFragment.class, "savedListState", null}, {AllPasswordsFragment.class, "folderListState", null},
                {AllPasswordsFragment.class, "itemListState", null}, {AllPasswordsFragment.class, "searchQuery", ""},
                {AllPasswordsFragment.class, "currentFolder", ""}, {MainPagerFragment.class, "inFolder", false},
                {MainPagerFragment.class, "favoritesTab", false}};
        for (Object[] field : fields)
            ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], field[2]);
    }

    /** Starts the launcher again, as after a restart, and returns it with its prompt. */
    public static ActivityController<PasswordActivity> launch() {
        return Robolectric.buildActivity(PasswordActivity.class).setup();
    }

    /** Types the password into the launcher's prompt; returns MainActivity when it opened. */
    public static MainActivity enter(ActivityController<PasswordActivity> launcher, String password) {
        Dialog prompt = prompt(launcher.get());
        fill(prompt, password);
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next == null)
            return null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** A fresh install with the given master password, unlocked onto the main screen. */
    public static MainActivity start(String password) {
        return enter(install(password), password);
    }

    /** Lets the main thread run what the loaders and dialogs posted. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The launcher's password prompt. */
    public static Dialog prompt(Activity launcher) {
        return ((DialogFragment) launcher.getFragmentManager().findFragmentByTag("DialogEntrance")).getDialog();
    }

    public static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Types the texts into the dialog's boxes in order. */
    public static void fill(Dialog dialog, String... texts) {
        List<EditText> boxes = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), boxes);
        for (int i = 0; i < texts.length; i++)
            boxes.get(i).setText(texts[i]);
    }

    private static void collect(View view, List<EditText> boxes) {
        if (view instanceof EditText)
            boxes.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), boxes);
    }
}
