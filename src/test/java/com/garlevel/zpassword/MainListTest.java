/*
 * Robolectric tests of MainActivity's lists, built from entries typed in through the add button.
 * They cover folder and flat views, date sorting, folder navigation, the favourites tab, search,
 * the drawer's duplicate filters, and the ways the app closes and drops its decrypted temp tables.
 * AppSession.rows returns each row as a string, such as "[Work]" for a folder or "Bank/ann" for an
 * entry. Each test first unlocks with the master password "pw1234".
 */
package com.garlevel.zpassword;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen lists and leaving the app, with entries made through the add button. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @Test
    public void listShowsFoldersOrFlatListSortedAndOpensFolders() {
        MainActivity main = start("Work", "Mail", "bob", "p1",
                null, "Bank", "ann", "p2");
        // The default zone is restored in finally, so later code reads dates normally even if an
        // add throws.
        TimeZone zone = TimeZone.getDefault();
        try {   // entries changed later: the same instant read five hours ahead
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            AppSession.add(main, null, "Zoo", "zed", "p3", false);
            AppSession.add(main, "Work", "Post", "po", "p4", false);
        } finally {
            TimeZone.setDefault(zone);
        }
        // A new start decrypts the entries again (PasswordActivity drops the temp tables).
        main = AppSession.enter(AppSession.launch(), "pw1234");
        // Default view: the folder row leads, then the two entries that have no folder.
        assertEquals(Arrays.asList("[Work]", "Bank/ann", "Zoo/zed"), AppSession.rows(main, 0));
        AppSession.menu(main, R.id.action_list);
        // The flat list drops folder rows and sorts every entry by name; Bank, Mail, Post, Zoo
        // differs from the order they were added in.
        assertEquals(Arrays.asList("Bank/ann", "Mail/bob", "Post/po", "Zoo/zed"), AppSession.rows(main, 0));
        AppSession.menu(main, R.id.action_folderlist);
        // Date order puts the entries added under GMT+05:00 first: Zoo before Bank at the top
        // level, and Post before Mail inside Work.
        AppSession.menu(main, R.id.action_sort_date);
        assertEquals(Arrays.asList("[Work]", "Zoo/zed", "Bank/ann"), AppSession.rows(main, 0));

        // Opening the folder lists its entries in the same date order and puts the folder name in
        // the toolbar title.
        AppSession.tap(main, "[Work]");
        assertEquals(Arrays.asList("Post/po", "Mail/bob"), AppSession.rows(main, 0));
        assertEquals("Work", toolbar(main).getTitle());
        // Back inside a folder returns to the top list instead of closing the activity.
        AppSession.back(main);
        assertEquals(Arrays.asList("[Work]", "Zoo/zed", "Bank/ann"), AppSession.rows(main, 0));
        assertFalse(main.isFinishing());
    }

    @Test
    public void favouritesTabShowsStarredEntriesAndFollowsTheStar() {
        MainActivity main = AppSession.start("pw1234");
        AppSession.add(main, "Work", "Mail", "bob", "p1", true);
        AppSession.add(main, null, "Bank", "ann", "p2", false);
        tab(main, 1);
        // Only the entry added with the star flag set appears in tab 1, and the toolbar title
        // follows the tab.
        assertEquals(Arrays.asList("Mail/bob"), AppSession.rows(main, 1));
        assertEquals(main.getString(R.string.favorites), toolbar(main).getTitle());

        // The star on the view screen of Bank, opened from the list, joins it to the favourites.
        tab(main, 0);
        AppSession.tap(main, "Bank/ann");
        // The star is pressed on the view screen opened by tapping the row, and back returns to
        // the list before tab 1 is read.
        AppSession.fragment(main, "FRAGMENT_VIEW_ITEM").findViewById(R.id.favButton).performClick();
        AppSession.back(main);
        assertEquals(Arrays.asList("Bank/ann", "Mail/bob"), AppSession.rows(main, 1));
    }

    @Test
    public void searchOfTwoCharactersFindsByFolderNameAndLogin() {
        MainActivity main = start("Work", "Mail", "bob", "p1",
                null, "Bank", "ann", "p2",
                null, "Shop", "worker", "p3");
        // Matching ignores case: "wo" finds Mail through its folder Work and Shop through its
        // login worker, and results come flat, without folder rows.
        search(main, "wo");   // folder Work, login worker
        assertEquals(Arrays.asList("Mail/bob", "Shop/worker"), AppSession.rows(main, 0));
        search(main, "ban");  // name
        assertEquals(Arrays.asList("Bank/ann"), AppSession.rows(main, 0));
        search(main, "b");    // one character: the normal list
        assertEquals(Arrays.asList("[Work]", "Bank/ann", "Shop/worker"), AppSession.rows(main, 0));
    }

    @Test
    public void drawerListsSamePasswordAndSameLoginAndAllResets() {
        MainActivity main = start("Work", "Mail", "bob", "same",
                null, "Bank", "bob", "other",
                null, "Shop", "ann", "same");
        AppSession.drawer(main, R.id.nav_same_password);
        // The rows are sorted because only membership is asserted here; in this list the password
        // follows the name.
        assertEquals(Arrays.asList("Mail/same", "Shop/same"), AppSession.sorted(AppSession.rows(main, 0)));
        assertEquals(main.getString(R.string.same_password), toolbar(main).getTitle());
        AppSession.add(main, null, "Note", null, null, false);  // in no folder, as from the All list
        AppSession.drawer(main, R.id.nav_same_login);
        assertEquals(Arrays.asList("Bank/bob", "Mail/bob"), AppSession.sorted(AppSession.rows(main, 0)));
        AppSession.drawer(main, R.id.nav_all);
        // All returns to the folder view, now with the Note that has no login, shown by its name
        // alone.
        assertEquals(Arrays.asList("[Work]", "Bank/bob", "Note", "Shop/ann"), AppSession.rows(main, 0));
    }

    @Test
    public void drawerExitAndDoubleBackCloseTheAppAndDropTheDecryptedTables() {
        MainActivity main = start("Work", "Mail", "bob", "p1");
        AppSession.drawer(main, R.id.nav_exit);
        assertTrue(main.isFinishing());
        // Drawer exit drops the decrypted temp table, so the next launch must decrypt again.
        assertTrue(main.getDatabase().isTempTableMissing());

        main = AppSession.enter(AppSession.launch(), "pw1234");
        main.onBackPressed();
        // A first back press only warns.
        assertEquals(main.getString(R.string.double_for_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // a second back too late only warns again
        main.onBackPressed();
        // The press after the wait counts as a new first press.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // A third press right after the second closes the app and drops the temp table.
        assertTrue(main.isFinishing());
        assertTrue(main.getDatabase().isTempTableMissing());
    }

    @Test
    public void backgroundLocksAfterTheSetTime() {
        ActivityController<MainActivity> controller = AppSession.unlock("pw1234");
        MainActivity main = controller.get();
        AppSession.add(main, "Work", "Mail", "bob", "p1", false);
        // time_destroy counts seconds here: the checks below show the lock firing five seconds
        // after stop.
        AppSession.prefs().edit().putInt("time_destroy", 5).apply();

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Coming back after 4 of the 5 seconds cancels the timer, so 30 more seconds change
        // nothing.
        controller.restart().resume();   // back in time: the timer is off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(main.isFinishing());
        assertEquals(Arrays.asList("[Work]"), AppSession.rows(main, 0));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(main.isFinishing());
        // One more second, reaching 5 after the second stop, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.isFinishing());
        assertTrue(main.getDatabase().isTempTableMissing());
    }

    /** A fresh install with entries made through the add button, given as folder, name, login, password in turn. */
    private static MainActivity start(String... entries) {
        MainActivity main = AppSession.start("pw1234");
        // Entries come in groups of four; a null folder puts the entry at the top level, and a
        // length that is not a multiple of four throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 4)
            AppSession.add(main, entries[i], entries[i + 1], entries[i + 2], entries[i + 3], false);
        return main;
    }

    private static void search(MainActivity main, String text) {
        AppSession.idle();
        ((SearchView) toolbar(main).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        AppSession.idle();
    }

    private static void tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idles so that the selected tab's list is updated before its rows are read.
        AppSession.idle();
    }

    private static Toolbar toolbar(MainActivity main) {
        return main.findViewById(R.id.toolbar);
    }
}
