package com.garlevel.zpassword;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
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
        submit(dialog(), password, password);
        shadowOf(launcher.get()).receiveResult(welcomeIntent, shadowOf(welcome.get()).getResultCode(), shadowOf(welcome.get()).getResultIntent());
        return launcher;
    }

    /** Static fields start over, as in a new process (the test JVM keeps them between tests). */
    public static void newProcess() {
        Object[][] fields = {{MainActivity.class, "database", null}, {MainActivity.class, "previewBitmap", null},
                {MainActivity.class, "popOnBack", false}, {MainActivity.class, "refreshPending", false},
                {MainActivity.class, "initialized", false}, {MainActivity.class, "premiumUnlocked", false},
                {MainActivity.class, "currentItemId", 0}, {MainActivity.class, "passwordHash", null},
                {MainActivity.class, "currentFolder", null}, {MainActivity.class, "samePassword", false},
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

    /** Starts the launcher again as in a new process, with no started activity left over. */
    public static ActivityController<PasswordActivity> restart() {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return launch();
    }

    /** Types the password into the launcher's prompt and presses OK. */
    public static void type(ActivityController<PasswordActivity> launcher, String password) {
        submit(prompt(launcher.get()), password);
    }

    /** The main screen the launcher started, set up; null if it started none. */
    public static ActivityController<MainActivity> opened(ActivityController<PasswordActivity> launcher) {
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next == null || !new ComponentName(launcher.get(), MainActivity.class).equals(next.getComponent()))
            return null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Types the password into the launcher's prompt; returns the main screen's controller, null if none opened. */
    public static ActivityController<MainActivity> open(ActivityController<PasswordActivity> launcher, String password) {
        type(launcher, password);
        return opened(launcher);
    }

    /** Types the password into the launcher's prompt; returns MainActivity when it opened. */
    public static MainActivity enter(ActivityController<PasswordActivity> launcher, String password) {
        ActivityController<MainActivity> main = open(launcher, password);
        return main == null ? null : main.get();
    }

    /** A fresh install with the given master password, unlocked onto the main screen, whose controller the test keeps. */
    public static ActivityController<MainActivity> unlock(String password) {
        return open(install(password), password);
    }

    /** A fresh install with the given master password, unlocked onto the main screen. */
    public static MainActivity start(String password) {
        return enter(install(password), password);
    }

    /** Lets the main thread run what the loaders and dialogs posted. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Presses back and lets the main thread run. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        idle();
    }

    /** The app's default preferences. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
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

    /** Types the texts into the dialog's boxes in order and presses OK. */
    public static void submit(Dialog dialog, String... texts) {
        List<EditText> boxes = views(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++)
            boxes.get(i).setText(texts[i]);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The views of the type in the tree under root, in order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The view of the main screen's fragment with this tag. */
    public static View fragment(MainActivity main, String tag) {
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Picks the options menu item. */
    public static void menu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** The drawer's menu item. */
    public static MenuItem drawerItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Picks the drawer's menu item. */
    public static void drawer(MainActivity main, int id) {
        main.onNavigationItemSelected(drawerItem(main, id));
        idle();
    }

    /** Opens the settings from the drawer. */
    public static SettingsFragment settings(MainActivity main) {
        drawer(main, R.id.nav_setting);
        return (SettingsFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
    }

    /** Clicks the preference as the settings list does; returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Preference> T click(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        idle();
        return (T) preference;
    }

    /** Opens the add form with the add button and types the values; a null leaves the box as the form filled it. */
    public static View form(MainActivity main, String folder, String name, String login, String password) {
        main.findViewById(R.id.fab).performClick();
        idle();
        View form = fragment(main, "FRAGMENT_ADD_ITEM");
        String[] texts = {folder, name, login, password};
        int[] boxes = {R.id.editFolder, R.id.editName, R.id.editLog, R.id.editPass};
        for (int i = 0; i < boxes.length; i++)
            if (texts[i] != null)
                ((EditText) form.findViewById(boxes[i])).setText(texts[i]);
        return form;
    }

    /** Makes an entry as a user does: the add form, the star if favourite, the done action, back to the list. */
    public static void add(MainActivity main, String folder, String name, String login, String password, boolean favourite) {
        View form = form(main, folder, name, login, password);
        if (favourite)
            form.findViewById(R.id.favButton).performClick();
        menu(main, R.id.action_done_add);
        back(main);
    }

    /** The list of a tab of the main screen: 0 all entries, 1 favourites. */
    public static ListView list(MainActivity main, int tab) {
        Fragment pager = main.getFragmentManager().findFragmentByTag("FRAGMENT_FOLDER_PAGER");
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.lvItems);
    }

    /** The rows of a tab as shown: "[folder]" for a folder, "name/login" for an entry, "+icon" if it shows one. */
    public static List<String> rows(MainActivity main, int tab) {
        ListView list = list(main, tab);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView folder = row.findViewById(R.id.folderText), name = row.findViewById(R.id.nameText), login = row.findViewById(R.id.loginText);
            rows.add(folder.getVisibility() == View.VISIBLE ? "[" + folder.getText() + "]"
                    : name.getText() + (login.getVisibility() == View.VISIBLE ? "/" + login.getText() : "")
                    + (row.findViewById(R.id.ivIcon).getVisibility() == View.VISIBLE ? "+icon" : ""));
        }
        return rows;
    }

    /** Taps the row of the entries tab that shows this text, as rows gives it. */
    public static void tap(MainActivity main, String row) {
        ListView list = list(main, 0);
        int position = rows(main, 0).indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The list, sorted. */
    public static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
