/*
 * Checks the premium purchase flow through the main screen. Buying from the drawer leaves premium
 * locked: the buy item stays visible and every premium setting stays disabled and titled with "
 * [PRO]". This holds even after the dark theme switch recreates the activity. An inventory that
 * owns the "premium" purchase, passed straight to the inventory listener, unlocks premium, hides
 * the buy item and enables those settings.
 */
package com.garlevel.zpassword;

import android.preference.Preference;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import com.garlevel.zpassword.bitmap.BillingResult;
import com.garlevel.zpassword.bitmap.Inventory;
import com.garlevel.zpassword.bitmap.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying premium from the drawer, against the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * These are the keys of the settings that premium gates; both tests check each of them.
     */
    private static final String[] PREMIUM = {"exportsd", "exportcsv", "importsd", "importcsv", "sharecsv"};

    /**
     * Resets the night mode after each test, because the first test's dark theme click changes a
     * process-wide default that later tests would otherwise inherit.
     */
    @After
    public void dayTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void buyingFromTheDrawerLeavesPremiumLocked() {
        ActivityController<MainActivity> controller = AppSession.unlock("secret1");
        MainActivity main = controller.get();
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(AppSession.drawerItem(main, R.id.nav_buy).isVisible());
        // In the locked state, the toolbar's share action is disabled.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isEnabled());

        AppSession.drawer(main, R.id.nav_buy);
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(AppSession.drawerItem(main, R.id.nav_buy).isVisible());

        SettingsFragment settings = AppSession.settings(main);
        for (String key : PREMIUM) {
            Preference item = settings.findPreference(key);
            assertFalse(key, item.isEnabled());
            // Locked items keep " [PRO]" at the end of their titles.
            assertTrue(key, item.getTitle().toString().endsWith(" [PRO]"));
        }

        // The dark theme switch recreates the main screen; buying still runs there.
        AppSession.click(settings, "dark_theme");
        MainActivity recreated = controller.get();
        // The controller now holds a new activity instance, which shows the recreation happened.
        assertTrue(recreated != main);
        AppSession.drawer(recreated, R.id.nav_buy);
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(AppSession.drawerItem(recreated, R.id.nav_buy).isVisible());
    }

    @Test
    public void ownedPremiumInTheInventoryUnlocks() {
        MainActivity main = AppSession.start("secret1");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("premium", "token"));
        // Result code 0 and an inventory owning "premium" reach the listener directly, without a
        // billing request.
        main.inventoryListener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), inventory);
        assertTrue(MainActivity.premiumUnlocked);
        assertFalse(AppSession.drawerItem(main, R.id.nav_buy).isVisible());
        SettingsFragment settings = AppSession.settings(main);
        for (String key : PREMIUM)
            assertTrue(key, settings.findPreference(key).isEnabled());
    }
}
