package com.garlevel.zpassword;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garlevel.zpassword.bitmap.BillingResult;
import com.garlevel.zpassword.bitmap.Inventory;
import com.garlevel.zpassword.bitmap.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: buying premium from the drawer, against the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String[] PREMIUM = {"exportsd", "exportcsv", "importsd", "importcsv", "sharecsv"};

    @After
    public void dayTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void buyingFromTheDrawerLeavesPremiumLocked() {
        ActivityController<MainActivity> controller = startMain("secret1");
        MainActivity main = controller.get();
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(drawerItem(main, R.id.nav_buy).isVisible());
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isEnabled());

        main.onNavigationItemSelected(drawerItem(main, R.id.nav_buy));
        AppSession.idle();
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(drawerItem(main, R.id.nav_buy).isVisible());

        SettingsFragment settings = openSettings(main);
        for (String key : PREMIUM) {
            Preference item = settings.findPreference(key);
            assertFalse(key, item.isEnabled());
            assertTrue(key, item.getTitle().toString().endsWith(" [PRO]"));
        }

        // The dark theme switch recreates the main screen; buying still runs there.
        Preference dark = settings.findPreference("dark_theme");
        ReflectionHelpers.callInstanceMethod(dark, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        AppSession.idle();
        MainActivity recreated = controller.get();
        assertTrue(recreated != main);
        recreated.onNavigationItemSelected(drawerItem(recreated, R.id.nav_buy));
        AppSession.idle();
        assertFalse(MainActivity.premiumUnlocked);
        assertTrue(drawerItem(recreated, R.id.nav_buy).isVisible());
    }

    @Test
    public void ownedPremiumInTheInventoryUnlocks() {
        MainActivity main = startMain("secret1").get();
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("premium", "token"));
        main.inventoryListener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), inventory);
        assertTrue(MainActivity.premiumUnlocked);
        assertFalse(drawerItem(main, R.id.nav_buy).isVisible());
        SettingsFragment settings = openSettings(main);
        for (String key : PREMIUM)
            assertTrue(key, settings.findPreference(key).isEnabled());
    }

    /** As AppSession.start, keeping the main screen's controller. */
    private static ActivityController<MainActivity> startMain(String password) {
        ActivityController<PasswordActivity> launcher = AppSession.install(password);
        AppSession.fill(AppSession.prompt(launcher.get()), password);
        AppSession.click(AppSession.prompt(launcher.get()), android.app.AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        AppSession.idle();
        return controller;
    }

    private static MenuItem drawerItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private static SettingsFragment openSettings(MainActivity main) {
        main.onNavigationItemSelected(drawerItem(main, R.id.nav_setting));
        main.getFragmentManager().executePendingTransactions();
        AppSession.idle();
        return (SettingsFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
    }
}
