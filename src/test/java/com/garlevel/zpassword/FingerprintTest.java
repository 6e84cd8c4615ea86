package com.garlevel.zpassword;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlevel.zpassword.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: fingerprint unlock enabled in settings, then used at launch, with its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void matchingFingerInSettingsStoresTheKey() {
        sensor(true, true);
        MainActivity main = AppSession.start("secret1");
        SettingsFragment settings = openSettings(main);
        CheckBoxPreference box = tick(settings);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer");
        assertTrue(dialog.isAdded());
        finger().authenticationFails();
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) dialog.getView().findViewById(R.id.fingerprint_status)).getText().toString());

        finger().authenticationSucceeds();
        AppSession.idle();
        assertTrue(box.isChecked());
        assertFalse(dialog.isAdded());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("use_fingerprint_to_authenticate_key", false));
        assertNotNull(prefs.getString("fingerprint_key", null));
        assertNotNull(prefs.getString("encryptionIv", null));
    }

    @Test
    public void matchingFingerAtLaunchOpensTheEntries() {
        sensor(true, true);
        MainActivity main = AppSession.start("secret1");
        addEntry(main, "Bank", "", "jane", "pin1234");
        enableAndExit(main);

        AppSession.newProcess();
        ActivityController<PasswordActivity> launcher = AppSession.launch();
        DialogFragment dialog = (DialogFragment) launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint");
        assertTrue(dialog.isAdded());
        assertNull(launcher.get().getFragmentManager().findFragmentByTag("DialogEntrance"));
        finger().authenticationSucceeds();
        AppSession.idle();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity unlocked = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppSession.idle();
        String listed = listed(unlocked);
        assertTrue(listed, listed.contains("Bank") && listed.contains("jane"));
    }

    @Test
    public void launchFallsBackToThePassword() {
        sensor(true, true);
        enableAndExit(AppSession.start("secret1"));

        ActivityController<PasswordActivity> launcher = AppSession.launch();
        View dialog = ((DialogFragment) launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint")).getView();
        dialog.findViewById(R.id.button_positive).performClick();
        AppSession.idle();
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        assertNotNull(AppSession.enter(launcher, "secret1"));

        shadowOf(app).clearNextStartedActivities();
        launcher = AppSession.launch();
        dialog = ((DialogFragment) launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint")).getView();
        dialog.findViewById(R.id.button_negative).performClick();
        AppSession.idle();
        assertTrue(launcher.get().isFinishing());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());

        // The lock screen was made insecure since: fingerprint unlock is turned off.
        sensor(false, true);
        launcher = AppSession.launch();
        assertNull(launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint"));
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_fingerprint_to_authenticate_key", true));
    }

    @Test
    public void settingsRefuseWithoutLockScreenFingerOrSensor() {
        sensor(false, true);
        MainActivity main = AppSession.start("secret1");
        CheckBoxPreference box = tick(openSettings(main));
        assertFalse(box.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Secure lock screen hasn't set up."));
        assertNull(main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer"));

        sensor(true, false);
        box = tick(openSettings(main));
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.register_fingerprint), ShadowToast.getTextOfLatestToast());
        assertNull(main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer"));

        // No sensor, and Samsung Pass is not available: the box cannot be used.
        finger().setIsHardwareDetected(false);
        box = (CheckBoxPreference) openSettings(main).findPreference("use_fingerprint_to_authenticate_key");
        assertFalse(box.isEnabled());
    }

    private ShadowFingerprintManager finger() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private void sensor(boolean secureLockScreen, boolean enrolled) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        finger().setIsHardwareDetected(true);
        finger().setHasEnrolledFingerprints(enrolled);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLockScreen);
    }

    private SettingsFragment openSettings(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_setting));
        main.getFragmentManager().executePendingTransactions();
        AppSession.idle();
        return (SettingsFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
    }

    /** Clicks the fingerprint box as the settings list does. */
    private CheckBoxPreference tick(SettingsFragment settings) {
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("use_fingerprint_to_authenticate_key");
        ReflectionHelpers.callInstanceMethod(box, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        AppSession.idle();
        return box;
    }

    /** Enables fingerprint unlock with a matching finger, then exits from the drawer. */
    private void enableAndExit(MainActivity main) {
        tick(openSettings(main));
        finger().authenticationSucceeds();
        AppSession.idle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_exit));
        assertTrue(main.isFinishing());
    }

    private void addEntry(MainActivity main, String name, String folder, String login, String password) {
        main.findViewById(R.id.fab).performClick();
        main.getFragmentManager().executePendingTransactions();
        View form = main.getFragmentManager().findFragmentByTag("FRAGMENT_ADD_ITEM").getView();
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editFolder)).setText(folder);
        ((EditText) form.findViewById(R.id.editLog)).setText(login);
        ((EditText) form.findViewById(R.id.editPass)).setText(password);
        shadowOf(main).clickMenuItem(R.id.action_done_add);
        AppSession.idle();
    }

    /** The texts of the rows of the main list. */
    private static String listed(MainActivity main) {
        ListView list = find(main.getWindow().getDecorView(), ListView.class);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            collect(list.getAdapter().getView(i, null, list), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
