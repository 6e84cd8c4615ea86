/*
 * Robolectric tests of the launcher PasswordActivity. On a first run it starts WelcomeActivity for
 * a result and takes the master password typed twice. On later starts wrong passwords count down
 * toward wiping the database and the preferences. Welcome results are passed back to the launcher
 * by hand with receiveResult.
 */
package com.garlevel.zpassword;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.KeyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.spec.IvParameterSpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run and unlock, from the launcher PasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunAndUnlockTest {

    @Test
    public void firstRunStoresTheMasterPasswordTypedTwice() throws Exception {
        // With no welcome flag yet, the launcher starts WelcomeActivity for a result; that same
        // intent is used to build the activity.
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        Intent welcomeIntent = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        Dialog dialog = welcomeDialog(welcome);
        assertTrue(dialog.isShowing());

        // A mismatched pair and an empty pair are both refused with their own toast, and the
        // dialog and activity stay open.
        AppSession.submit(dialog, "first1", "first2");
        assertEquals(text(R.string.passwords_mismatch), ShadowToast.getTextOfLatestToast());
        AppSession.submit(dialog, "", "");
        assertEquals(text(R.string.pass_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(welcome.isFinishing());

        // Equal, non-empty passwords finish WelcomeActivity with RESULT_OK.
        AppSession.submit(dialog, "first1", "first1");
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // Hands the welcome result to the launcher, as the framework would when the activity
        // returns.
        shadowOf(launcher.get()).receiveResult(welcomeIntent, Activity.RESULT_OK, shadowOf(welcome).getResultIntent());

        // The key record holds the salt encrypted under the key derived from the password.
        PasswordDatabase store = new PasswordDatabase(launcher.get());
        store.openDatabase();
        // The hash blob serves as the salt; decrypting the cipher blob with the derived key and
        // the stored IV must give the hash blob back, which holds only if the record was made from
        // "first1".
        byte[] key = KeyUtils.deriveKey("first1".toCharArray(), store.getHashBlob());
        assertArrayEquals(store.getHashBlob(), new AesCipher().decrypt(store.getCipherBlob(), key, new IvParameterSpec(store.getIvBlob())));
        store.closeDatabase();
        // The welcome flag is saved and the launcher stays open on its password prompt.
        assertTrue(AppSession.prefs().getBoolean("welcome", false));
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        assertFalse(launcher.get().isFinishing());
    }

    @Test
    public void leavingTheWelcomeDialogEndsTheLauncher() {
        // false tries the negative button and true the back key; both must end the same way.
        for (boolean back : new boolean[]{false, true}) {
            ActivityController<PasswordActivity> launcher = AppSession.restart();
            Intent welcomeIntent = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
            if (back) {
                welcomeDialog(welcome).onBackPressed();
                // Runs the work posted by the back press before the activity is checked.
                AppSession.idle();
            } else {
                AppSession.click(welcomeDialog(welcome), AlertDialog.BUTTON_NEGATIVE);
            }
            assertTrue(welcome.isFinishing());
            assertNotEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
            // A result other than OK makes the launcher finish, and the welcome flag stays unset.
            shadowOf(launcher.get()).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
            assertTrue(launcher.get().isFinishing());
            assertFalse(AppSession.prefs().getBoolean("welcome", false));
        }
    }

    @Test
    public void unlockOpensTheListOnlyWithTheMasterPassword() {
        ActivityController<PasswordActivity> launcher = AppSession.install("right1");
        // An empty password is refused with its own toast and is not counted: the first wrong one
        // after it still shows 2.
        AppSession.type(launcher, "");
        assertEquals(text(R.string.pass_empty), ShadowToast.getTextOfLatestToast());
        // The number after the wrong-password text is the tries left: one failure shows 2.
        AppSession.type(launcher, "wrong1");
        assertEquals(text(R.string.password_wrong) + " 2", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        assertTrue(AppSession.prompt(launcher.get()).isShowing());
        assertFalse(launcher.get().isFinishing());

        // The right password starts MainActivity and sets the stored failure count back to 0.
        MainActivity main = AppSession.enter(launcher, "right1");
        assertNotNull(main);
        assertEquals(0, AppSession.prefs().getInt("count", -1));
        assertNotNull(((ListView) main.findViewById(R.id.lvItems)).getAdapter());
    }

    @Test
    public void failedAttemptsWipeTheDataAndSettings() {
        ActivityController<PasswordActivity> launcher = AppSession.install("right1");
        // Worked case: wrong1 leaves 2 tries, wrong2 leaves 1, and wrong3 wipes.
        AppSession.type(launcher, "wrong1");
        AppSession.type(launcher, "wrong2");
        assertEquals(text(R.string.password_wrong) + " 1", ShadowToast.getTextOfLatestToast());
        AppSession.type(launcher, "wrong3");
        assertWiped(launcher.get());

        // A limit lowered to the failures already counted wipes at the next launch.
        AppSession.type(AppSession.install("right1"), "wrong1");
        // One failure is already counted, so lowering count_setting to 1 reaches the limit before
        // any password is typed.
        AppSession.prefs().edit().putInt("count_setting", 1).apply();
        assertWiped(AppSession.launch().get());
    }

    /**
     * A wipe finishes the launcher, deletes the database file and empties the shared preferences.
     */
    private static void assertWiped(PasswordActivity launcher) {
        assertTrue(launcher.isFinishing());
        assertFalse(launcher.getDatabasePath(PasswordDatabase.databaseName).exists());
        assertTrue(AppSession.prefs().getAll().isEmpty());
    }

    private static Dialog welcomeDialog(Activity welcome) {
        // Idles first, because the DialogWelcome fragment is only added once the posted work has
        // run.
        AppSession.idle();
        return ((DialogFragment) welcome.getFragmentManager().findFragmentByTag("DialogWelcome")).getDialog();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
