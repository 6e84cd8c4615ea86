/*
 * Robolectric tests that drive fingerprint unlock from the settings checkbox through to the
 * launcher. Each test first sets the fake sensor and lock screen through sensor or finger. It then
 * starts a session through AppSession and checks the dialogs, toasts, checkbox state and saved
 * preferences. A keystore provider is installed before each test and removed after it, and the
 * static Spass and SpassFingerprint fields are reset at the same point because they outlive a
 * single test.
 */
package com.garlevel.zpassword;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.garlevel.zpassword.keystore.AndroidKeyStoreProvider;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprint unlock enabled in settings, then used at launch, with its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * Preference key of the settings checkbox, and also the boolean read back from the shared
     * preferences to tell whether fingerprint unlock is on.
     */
    private static final String KEY = "use_fingerprint_to_authenticate_key";
    /**
     * The Robolectric application: the fingerprint and keyguard shadows, the permission grants and
     * the resource strings all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        // Position 1 puts this provider ahead of every other one, so keystore lookups made by the
        // app resolve to it first.
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    @After
    public void removeKeyStore() {
        // Removal goes by provider name, so the next test's insert starts from a new provider
        // instance.
        Security.removeProvider("AndroidKeyStore");
        // These are static fields, so a sensor turned on or a success status set in one test would
        // otherwise carry into the next.
        Spass.deviceSensor = false;
        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED;
    }

    @Test
    public void matchingFingerInSettingsStoresTheKey() {
        // Secure lock screen plus an enrolled finger: the tick should open the enrolment dialog
        // rather than a toast.
        sensor(true, true);
        MainActivity main = AppSession.start("secret1");
        CheckBoxPreference box = tick(main);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer");
        assertTrue(dialog.isAdded());
        // A non-matching finger keeps the dialog open and the box unchecked, and writes the
        // not-recognized text into the dialog's status view.
        finger().authenticationFails();
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) dialog.getView().findViewById(R.id.fingerprint_status)).getText().toString());

        // Only a match checks the box and dismisses the dialog; after that the flag, the key and
        // its IV are in the shared preferences.
        match();
        assertTrue(box.isChecked());
        assertFalse(dialog.isAdded());
        SharedPreferences prefs = AppSession.prefs();
        assertTrue(prefs.getBoolean(KEY, false));
        assertNotNull(prefs.getString("fingerprint_key", null));
        assertNotNull(prefs.getString("encryptionIv", null));
    }

    @Test
    public void matchingFingerAtLaunchOpensTheEntries() {
        sensor(true, true);
        MainActivity main = AppSession.start("secret1");
        // One entry is saved so the unlocked list has a row to check.
        AppSession.add(main, "", "Bank", "jane", "pin1234", false);
        enableAndExit(main);

        // With the flag stored, the launcher shows the fingerprint dialog and not the password
        // dialog tagged DialogEntrance.
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        DialogFragment dialog = (DialogFragment) launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint");
        assertTrue(dialog.isAdded());
        assertNull(launcher.get().getFragmentManager().findFragmentByTag("DialogEntrance"));
        // The matching finger alone starts MainActivity, whose first list shows the entry saved
        // before exit.
        match();
        ActivityController<MainActivity> unlocked = AppSession.opened(launcher);
        assertNotNull(unlocked);
        assertEquals(Arrays.asList("Bank/jane"), AppSession.rows(unlocked.get(), 0));
    }

    @Test
    public void launchFallsBackToThePassword() {
        sensor(true, true);
        enableAndExit(AppSession.start("secret1"));

        ActivityController<PasswordActivity> launcher = AppSession.launch();
        // The positive button swaps to the password prompt, which still accepts the master
        // password.
        press(launcher, R.id.button_positive);
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        assertNotNull(AppSession.enter(launcher, "secret1"));

        // Clears the MainActivity start queued by the unlock above, otherwise the later check that
        // nothing was started would find it.
        shadowOf(app).clearNextStartedActivities();
        launcher = AppSession.launch();
        // The negative button closes the launcher without opening anything.
        press(launcher, R.id.button_negative);
        assertTrue(launcher.get().isFinishing());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());

        // The lock screen was made insecure since: fingerprint unlock is turned off.
        sensor(false, true);
        // Without a secure lock screen the launcher skips the fingerprint dialog and shows the
        // password prompt.
        launcher = AppSession.launch();
        assertNull(launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint"));
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        // Worked case: with a default of true, getBoolean returns false only if the flag was
        // actually stored as false, not merely left out.
        assertFalse(AppSession.prefs().getBoolean(KEY, true));
    }

    @Test
    public void settingsRefuseWithoutLockScreenFingerOrSensor() {
        // First case: finger enrolled but no secure lock screen; the box stays unchecked, a toast
        // explains why and no dialog opens.
        sensor(false, true);
        MainActivity main = AppSession.start("secret1");
        CheckBoxPreference box = tick(main);
        assertFalse(box.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Secure lock screen hasn't set up."));
        assertNull(main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer"));

        // Second case: secure lock screen but no enrolled finger; the toast asks the user to
        // register one.
        sensor(true, false);
        box = tick(main);
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.register_fingerprint), ShadowToast.getTextOfLatestToast());
        assertNull(main.getFragmentManager().findFragmentByTag("DialogFingerprintPrefer"));

        // No sensor, and Samsung Pass is not available: the box cannot be used.
        finger().setIsHardwareDetected(false);
        // The settings are reopened so the preference is built again, now with the hardware
        // reported absent.
        box = (CheckBoxPreference) AppSession.settings(main).findPreference(KEY);
        assertFalse(box.isEnabled());
    }

    @Test
    public void samsungPassEnablesAndUnlocksThroughTheLegacyKey() {
        // The permission is granted but the platform sensor is reported absent, so only the Spass
        // path can serve the checkbox.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        finger().setIsHardwareDetected(false);
        Spass.deviceSensor = true;
        MainActivity main = AppSession.start("secret1");
        AppSession.add(main, "", "Bank", "jane", "pin1234", false);
        // With identifyStatus not set to success, the tick is refused with the not-recognized
        // toast.
        CheckBoxPreference box = tick(main);
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.fingerprint_not_recognized), ShadowToast.getTextOfLatestToast());

        // Switching the static status to success lets the next tick check the box and store a salt
        // in the preferences.
        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS;
        assertTrue(tick(main).isChecked());
        assertNotNull(AppSession.prefs().getString("salt", null));
        AppSession.drawer(main, R.id.nav_exit);
        // After exit, the restart unlocks through the stored salt without any prompt and opens the
        // list with the saved entry.
        ActivityController<MainActivity> unlocked = AppSession.opened(AppSession.restart());
        assertEquals(Arrays.asList("Bank/jane"), AppSession.rows(unlocked.get(), 0));

        // A finger that does not match leaves the password prompt.
        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED;
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
    }

    /**
     * Extracts the Robolectric shadow of the app's FingerprintManager; the shadow sets what the
     * app sees as hardware, enrolment and authentication results.
     */
    private ShadowFingerprintManager finger() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /**
     * Always grants the permission and marks the hardware present, so callers differ only in the
     * lock screen and enrolment flags.
     */
    private void sensor(boolean secureLockScreen, boolean enrolled) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        finger().setIsHardwareDetected(true);
        finger().setHasEnrolledFingerprints(enrolled);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLockScreen);
    }

    /** Clicks the fingerprint box in the settings opened from the drawer. */
    private static CheckBoxPreference tick(MainActivity main) {
        return AppSession.click(AppSession.settings(main), KEY);
    }

    /** A matching finger on the sensor. */
    private void match() {
        // authenticationSucceeds fires the pending callback, and idling then runs the work the app
        // posted from it, such as closing the dialog, before any assertion.
        finger().authenticationSucceeds();
        AppSession.idle();
    }

    /** Presses a button of the launcher's fingerprint dialog. */
    private static void press(ActivityController<PasswordActivity> launcher, int button) {
        ((DialogFragment) launcher.get().getFragmentManager().findFragmentByTag("DialogFingerprint")).getView().findViewById(button).performClick();
        // Lets the work posted by the click run, so the next dialog or activity start is visible
        // to the caller.
        AppSession.idle();
    }

    /** Enables fingerprint unlock with a matching finger, then exits from the drawer. */
    private void enableAndExit(MainActivity main) {
        tick(main);
        match();
        AppSession.drawer(main, R.id.nav_exit);
        // Drawer exit finishes MainActivity, so the next launch has to unlock again.
        assertTrue(main.isFinishing());
    }
}
