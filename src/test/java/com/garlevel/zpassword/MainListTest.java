package com.garlevel.zpassword;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen lists (J3-J6) and leaving the app (J23), with entries made through the add button. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @Test
    public void listShowsFoldersOrFlatListSortedAndOpensFolders() {
        MainActivity main = AppSession.start("pw1234");
        add(main, "Mail", "Work", "bob", "p1", false);
        add(main, "Bank", null, "ann", "p2", false);
        TimeZone zone = TimeZone.getDefault();
        try {   // entries changed later: the same instant read five hours ahead
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            add(main, "Zoo", null, "zed", "p3", false);
            add(main, "Post", "Work", "po", "p4", false);
        } finally {
            TimeZone.setDefault(zone);
        }
        // A new start decrypts the entries again (PasswordActivity drops the temp tables).
        main = AppSession.enter(AppSession.launch(), "pw1234");
        assertEquals(Arrays.asList("Work", "Bank ann", "Zoo zed"), rows(main, 0));
        menu(main, R.id.action_list);
        assertEquals(Arrays.asList("Bank ann", "Mail bob", "Post po", "Zoo zed"), rows(main, 0));
        menu(main, R.id.action_folderlist);
        menu(main, R.id.action_sort_date);
        assertEquals(Arrays.asList("Work", "Zoo zed", "Bank ann"), rows(main, 0));

        clickRow(main, 0);
        assertEquals(Arrays.asList("Post po", "Mail bob"), rows(main, 0));
        assertEquals("Work", toolbar(main).getTitle());
        main.onBackPressed();
        AppSession.idle();
        assertEquals(Arrays.asList("Work", "Zoo zed", "Bank ann"), rows(main, 0));
        assertFalse(main.isFinishing());
    }

    @Test
    public void favouritesTabShowsStarredEntriesAndFollowsTheStar() {
        MainActivity main = AppSession.start("pw1234");
        add(main, "Mail", "Work", "bob", "p1", true);
        add(main, "Bank", null, "ann", "p2", false);
        tab(main, 1);
        assertEquals(Arrays.asList("Mail bob"), rows(main, 1));
        assertEquals(main.getString(R.string.favorites), toolbar(main).getTitle());

        // The star on the view screen of Bank, opened from the list, joins it to the favourites.
        tab(main, 0);
        clickRow(main, 1);
        main.getFragmentManager().findFragmentByTag("FRAGMENT_VIEW_ITEM").getView().findViewById(R.id.favButton).performClick();
        main.onBackPressed();
        AppSession.idle();
        assertEquals(Arrays.asList("Bank ann", "Mail bob"), rows(main, 1));
    }

    @Test
    public void searchOfTwoCharactersFindsByFolderNameAndLogin() {
        MainActivity main = AppSession.start("pw1234");
        add(main, "Mail", "Work", "bob", "p1", false);
        add(main, "Bank", null, "ann", "p2", false);
        add(main, "Shop", null, "worker", "p3", false);
        search(main, "wo");   // folder Work, login worker
        assertEquals(Arrays.asList("Mail bob", "Shop worker"), rows(main, 0));
        search(main, "ban");  // name
        assertEquals(Arrays.asList("Bank ann"), rows(main, 0));
        search(main, "b");    // one character: the normal list
        assertEquals(Arrays.asList("Work", "Bank ann", "Shop worker"), rows(main, 0));
    }

    @Test
    public void drawerListsSamePasswordAndSameLoginAndAllResets() {
        MainActivity main = AppSession.start("pw1234");
        add(main, "Mail", "Work", "bob", "same", false);
        add(main, "Bank", null, "bob", "other", false);
        add(main, "Shop", null, "ann", "same", false);
        drawer(main, R.id.nav_same_password);
        assertEquals(Arrays.asList("Mail same", "Shop same"), sorted(rows(main, 0)));
        assertEquals(main.getString(R.string.same_password), toolbar(main).getTitle());
        drawer(main, R.id.nav_same_login);
        assertEquals(Arrays.asList("Bank bob", "Mail bob"), sorted(rows(main, 0)));
        drawer(main, R.id.nav_all);
        assertEquals(Arrays.asList("Work", "Bank bob", "Shop ann"), rows(main, 0));
    }

    @Test
    public void drawerExitAndDoubleBackCloseTheAppAndDropTheDecryptedTables() {
        MainActivity main = AppSession.start("pw1234");
        add(main, "Mail", "Work", "bob", "p1", false);
        drawer(main, R.id.nav_exit);
        assertTrue(main.isFinishing());
        assertTrue(main.getDatabase().isTempTableMissing());

        main = AppSession.enter(AppSession.launch(), "pw1234");
        main.onBackPressed();
        assertEquals(main.getString(R.string.double_for_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // a second back too late only warns again
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(main.getDatabase().isTempTableMissing());
    }

    @Test
    public void backgroundLocksAfterTheSetTime() {
        ActivityController<MainActivity> controller = unlock("pw1234");
        MainActivity main = controller.get();
        add(main, "Mail", "Work", "bob", "p1", false);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("time_destroy", 5).apply();

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        controller.restart().resume();   // back in time: the timer is off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(main.isFinishing());
        assertEquals(Arrays.asList("Work"), rows(main, 0));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.isFinishing());
        assertTrue(main.getDatabase().isTempTableMissing());
    }

    /** A fresh install unlocked onto the main screen, whose controller the test keeps. */
    private static ActivityController<MainActivity> unlock(String password) {
        ActivityController<PasswordActivity> launcher = AppSession.install(password);
        Dialog prompt = AppSession.prompt(launcher.get());
        AppSession.fill(prompt, password);
        AppSession.click(prompt, AlertDialog.BUTTON_POSITIVE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        AppSession.idle();
        return main;
    }

    /** Adds an entry through the add button and its form, then goes back to the list. */
    private static void add(MainActivity main, String name, String folder, String login, String pass, boolean fav) {
        main.findViewById(R.id.fab).performClick();
        AppSession.idle();
        View form = main.getFragmentManager().findFragmentByTag("FRAGMENT_ADD_ITEM").getView();
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editFolder)).setText(folder);
        ((EditText) form.findViewById(R.id.editLog)).setText(login);
        ((EditText) form.findViewById(R.id.editPass)).setText(pass);
        if (fav)
            form.findViewById(R.id.favButton).performClick();
        menu(main, R.id.action_done_add);
        main.onBackPressed();
        AppSession.idle();
    }

    private static void menu(MainActivity main, int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        AppSession.idle();
    }

    private static void drawer(MainActivity main, int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        AppSession.idle();
    }

    private static void search(MainActivity main, String text) {
        AppSession.idle();
        ((SearchView) toolbar(main).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        AppSession.idle();
    }

    private static void tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
        AppSession.idle();
    }

    private static Toolbar toolbar(MainActivity main) {
        return main.findViewById(R.id.toolbar);
    }

    private static ListView list(MainActivity main, int tab) {
        Fragment pager = main.getFragmentManager().findFragmentByTag("FRAGMENT_FOLDER_PAGER");
        Fragment page = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return page.getView().findViewById(R.id.lvItems);
    }

    private static void clickRow(MainActivity main, int position) {
        ListView list = list(main, 0);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        AppSession.idle();
    }

    /** What the rows of a tab (0 all, 1 favourites) show: a folder's name, or an entry's name and login. */
    private static List<String> rows(MainActivity main, int tab) {
        ListView list = list(main, tab);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView folder = row.findViewById(R.id.folderText), name = row.findViewById(R.id.nameText), login = row.findViewById(R.id.loginText);
            rows.add(folder.getVisibility() == View.VISIBLE ? folder.getText().toString()
                    : name.getText() + (login.getVisibility() == View.VISIBLE ? " " + login.getText() : ""));
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        rows.sort(null);
        return rows;
    }
}
