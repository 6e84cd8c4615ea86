/*
 * Controls access to the password store. On start it loads the failed-attempt counter and limit
 * from the default preferences, and it wipes the database and the preferences once the limit is
 * reached. Otherwise it offers one of three prompts: a SpassFingerprint prompt, a
 * FingerprintManager dialog backed by FingerprintCipher, or a typed-password dialog. A typed
 * password is checked by deriving a key from it and the stored salt, decrypting the stored cipher
 * blob with the stored IV, and comparing the result to the salt. Every successful path resets the
 * counter and hands the key to MainActivity. On first run WelcomeActivity is launched for a
 * result, and the record it returns is saved through saveKeyRecord.
 */
package com.garlevel.zpassword;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.AuthMethodDetector;
import com.garlevel.zpassword.bitmap.FingerprintCipher;
import com.garlevel.zpassword.bitmap.KeyUtils;
import com.garlevel.zpassword.c.FingerprintDialog;
import com.garlevel.zpassword.c.PasswordPromptDialog;
import com.garlevel.zpassword.callback.ItemCallback;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Receives fingerprint outcomes through onFingerprintResult and onFingerprintMatched, and typed
 * passwords through the ItemCallback method onItem.
 */
public class PasswordActivity extends AppCompatActivity implements
        FingerprintDialog.FingerprintDialogListener,
        ItemCallback {

    /**
     * These two counters are static, so they are shared by every instance in the process; onCreate
     * reloads both from preferences, using 3 as the limit when "count_setting" is unset.
     */
    private static int maxAttempts;
    private static int attemptCount;
    private FingerprintDialog fingerprintDialog;
    private PasswordPromptDialog entranceDialog;
    private PasswordDatabase passwordStore;
    private SharedPreferences prefs;
    /**
     * Set only in the FingerprintManager branch of onCreate; unlockWithFingerprintCipher decrypts
     * with the cipher held here, the same one wrapped in the dialog's CryptoObject.
     */
    private FingerprintCipher fingerprintCipher;

    /**
     * Receives the outcome of the SpassFingerprint dialog started in onCreate; only the success
     * status unlocks, and any other status falls back to the password prompt.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

        @Override
        public void onFinished(int eventStatus) {
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                onFingerprintMatched(true);
            } else {
                // A dialog found by tag but not currently added is shown again, rather than a
                // second one being created under the same tag.
                if (entranceDialog != null && !entranceDialog.isAdded()) {
                    // Reuse the existing dialog
                    entranceDialog.show(getFragmentManager(), "DialogEntrance");
                } else {
                    // Create and show the dialog
                    entranceDialog = PasswordPromptDialog.newInstance(false);
                    entranceDialog.show(getFragmentManager(), "DialogEntrance");
                }
            }
        }

        // The remaining callbacks need no action, since only the final status in onFinished
        // decides the outcome.
        @Override
        public void onReady() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onCompleted() {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The failure counter is persisted, so closing and reopening the app does not reset it.
        attemptCount = prefs.getInt("count", 0);
        maxAttempts = prefs.getInt("count_setting", 3);

        // Start the welcome screen until it has been completed once
        if (!prefs.getBoolean("welcome", false)) {
            // Request code 1 is matched in onActivityResult, which stores the new key record and
            // sets "welcome"; a cancelled welcome screen finishes this activity as well.
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivityForResult(intent,1);
        }

        // Open the password store
        passwordStore = new PasswordDatabase(this);
        passwordStore.openDatabase();
        // After a configuration change the restored prompt dialog is found here, so the branches
        // below reuse it, and the fingerprint dialog is skipped when it exists.
        entranceDialog = (PasswordPromptDialog) getFragmentManager().findFragmentByTag("DialogEntrance");
        // For example, with the default limit 3 and a stored count of 3, the store and every
        // preference are wiped before any prompt appears.
        if (attemptCount >= maxAttempts) {
            passwordStore.deleteDatabaseFile(); // Delete database file
            prefs.edit().clear().apply(); // Delete any preferences
            finish(); // Exit activity
        } else {
            setContentView(R.layout.password_activity);
            // A result of 2 with fingerprint unlock enabled selects the SpassFingerprint dialog; 1
            // on Marshmallow or newer selects FingerprintManager; any other case goes to the
            // password prompt.
            int method = AuthMethodDetector.detectMethod(this);
            if (method == 2 && prefs.getBoolean("use_fingerprint_to_authenticate_key", false)) {
                SpassFingerprint fp = new SpassFingerprint(PasswordActivity.this);
                fp.setDialogTitle(getResources().getString(R.string.confirm_fingerprint), 0xff0000);
                fp.setDialogIcon("logo");
                fp.setCanceledOnTouchOutside(true);
                // Identification runs asynchronously, and identifyListener receives the outcome.
                fp.startIdentifyWithDialog(this, identifyListener, false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Check if Android Marshmallow or newer
                    if (method == 1 && prefs.getBoolean("use_fingerprint_to_authenticate_key", false)) {
                        // Check whether the lock screen is secured.
                        if (!((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardSecure()) {
                            // Without a secure lock screen, fingerprint unlock is switched off in
                            // preferences, so later launches go straight to the password prompt.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                            editor.apply();
                            if (entranceDialog != null && !entranceDialog.isAdded()) {
                                // Reuse the existing dialog
                                entranceDialog.show(getFragmentManager(), "DialogEntrance");
                            } else {
                                // Create and show the dialog
                                entranceDialog = PasswordPromptDialog.newInstance(false);
                                entranceDialog.show(getFragmentManager(), "DialogEntrance");
                            }
                            // The lock screen is not secured
                            return;
                        }
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                        if (!fingerprintManager.hasEnrolledFingerprints()) {
                            // The same fallback applies when no fingerprint is enrolled.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                            editor.apply();
                            if (entranceDialog != null && !entranceDialog.isAdded()) {
                                // Reuse the existing dialog
                                entranceDialog.show(getFragmentManager(), "DialogEntrance");
                            } else {
                                // Create and show the dialog
                                entranceDialog = PasswordPromptDialog.newInstance(false);
                                entranceDialog.show(getFragmentManager(), "DialogEntrance");
                            }
                            // Fingerprints are not registered
                            return;
                        }
                        // Show a fingerprint dialog
                        if (entranceDialog == null) {
                            // A fingerprint dialog restored after recreation is looked up by tag,
                            // so that a rotation does not add a duplicate.
                            if (savedInstanceState != null) {
                                fingerprintDialog = (FingerprintDialog) getFragmentManager()
                                        .findFragmentByTag("DialogFingerprint");
                                if (fingerprintDialog == null) {
                                    // Create a new FingerprintDialog if necessary.
                                    fingerprintDialog = new FingerprintDialog();
                                }
                            } else {
                                fingerprintDialog = new FingerprintDialog();
                            }
                            fingerprintDialog.setFingerprintManager(fingerprintManager);
                            // This IV must be the one that was used to encrypt "fingerprint_key",
                            // because unlockWithFingerprintCipher decrypts that value with the
                            // cipher initialized here.
                            byte[] ivByte = Base64.decode(prefs.getString("encryptionIv", null), Base64.DEFAULT);
                            fingerprintCipher = new FingerprintCipher();
                            // Show the fingerprint dialog.
                            if (fingerprintCipher.initCipher(ivByte)) {
                                // Wrapping the cipher in a CryptoObject ties it to the fingerprint
                                // authentication, which the later doFinal call depends on.
                                fingerprintDialog.setCryptoObject(
                                        new FingerprintManager.CryptoObject(fingerprintCipher.cipher));
                                if (!fingerprintDialog.isAdded()) {
                                    fingerprintDialog.show(getFragmentManager(), "DialogFingerprint");
                                }
                            } else {
                                // The cipher could not be initialized, fall back to the password.
                                SharedPreferences.Editor editor = prefs.edit();
                                // A cipher that cannot be initialized also disables fingerprint
                                // unlock for later launches.
                                editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                                editor.apply();
                                if (entranceDialog != null && !entranceDialog.isAdded()) {
                                    // Reuse the existing dialog
                                    entranceDialog.show(getFragmentManager(), "DialogEntrance");
                                } else {
                                    // Create and show the dialog
                                    entranceDialog = PasswordPromptDialog.newInstance(false);
                                    entranceDialog.show(getFragmentManager(), "DialogEntrance");
                                }
                            }
                        }
                    } else {
                        // Fingerprint unlock is unavailable on this path, so the preference is
                        // cleared; unlike the other fallbacks, a restored dialog that is already
                        // added is left as it is.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                        editor.apply();
                        if (entranceDialog != null && !entranceDialog.isAdded()) {
                            // Reuse the existing dialog
                            entranceDialog.show(getFragmentManager(), "DialogEntrance");
                        } else if (entranceDialog == null) {
                            // Create and show the dialog.
                            entranceDialog = PasswordPromptDialog.newInstance(false);
                            entranceDialog.show(getFragmentManager(), "DialogEntrance");
                        }

                    }
                } else {
                    // Below Marshmallow only the password prompt is offered.
                    if (entranceDialog != null && !entranceDialog.isAdded()) {
                        // Reuse the existing dialog
                        entranceDialog.show(getFragmentManager(), "DialogEntrance");
                    } else if (entranceDialog == null) {
                        // Create and show the dialog.
                        entranceDialog = PasswordPromptDialog.newInstance(false);
                        entranceDialog.show(getFragmentManager(), "DialogEntrance");
                    }
                }
            }
            // Reached after every prompt branch except the two early returns above, which skip
            // this call.
            passwordStore.dropTempTables();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the store that onCreate opened.
        passwordStore.closeDatabase();
        super.onDestroy();
    }

    /**
     * Checks a typed password. The key derived from it and the stored salt must decrypt the stored
     * cipher blob, using the stored IV, back to exactly the salt that WelcomeActivity encrypted.
     */
    @Override
    public void onItem(int type, String text) {
        char[] password = text.toCharArray();
        // Check to ensure password is entered
        if (!text.equals("")) {
            byte[] encryptionKey = new byte[0];
            byte[] salt = passwordStore.getHashBlob();
            try {
                encryptionKey = KeyUtils.deriveKey(password, salt);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                e.printStackTrace();
            }
            byte[] encryptedText = passwordStore.getCipherBlob();
            byte[] decryptedText = new AesCipher().decrypt(encryptedText, encryptionKey, new IvParameterSpec(passwordStore.getIvBlob()));
            // Arrays.equals compares contents, so any result other than the salt's exact bytes
            // counts as a wrong password.
            if (Arrays.equals(decryptedText, salt)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("count", 0);
                editor.apply();
                // Dismiss dialog
                PasswordPromptDialog promptDialog = (PasswordPromptDialog) getFragmentManager()
                        .findFragmentByTag("DialogEntrance");
                if (promptDialog != null) {
                    promptDialog.dismiss();
                }
                openMainActivity(encryptionKey);
            } else {
                // With limit 3, the first wrong entry raises the count to 1, saves it and shows
                // the wrong-password text followed by 2; the third wrong entry reaches 3 and wipes
                // the store and preferences instead.
                attemptCount++;
                if (attemptCount >= maxAttempts) {
                    passwordStore.deleteDatabaseFile(); // Delete database file
                    prefs.edit().clear().apply(); // Delete any preferences
                    finish(); // Exit activity
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("count", attemptCount);
                    editor.apply();
                    Toast.makeText(this,getResources().getString(R.string.password_wrong) + " " + String.valueOf(maxAttempts - attemptCount), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.pass_empty), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFingerprintResult(boolean usePassword) {
        if (usePassword) {
            if (entranceDialog != null && !entranceDialog.isAdded()) {
                // Reuse the existing dialog
                entranceDialog.show(getFragmentManager(), "DialogEntrance");
            } else {
                // Create and show the dialog.
                entranceDialog = PasswordPromptDialog.newInstance(false);
                entranceDialog.show(getFragmentManager(), "DialogEntrance");
            }
        } else {
            finish();
        }
    }

    /**
     * True takes the SpassFingerprint path; false decrypts with the cipher set up in the
     * FingerprintManager branch of onCreate.
     */
    public void onFingerprintMatched(boolean viaSamsungPass) {
        if (viaSamsungPass) {
            decryptStoredHash();
        } else {
            unlockWithFingerprintCipher();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled welcome screen, finishes this activity.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // These extras are the encrypted salt, the salt and the IV produced by
                // WelcomeActivity.onPasswordSubmitted; onItem later reads them back as the cipher,
                // hash and IV blobs.
                byte[] encryptedSaltBlob = data.getByteArrayExtra("encryptWord");
                byte[] saltBlob = data.getByteArrayExtra("saltHash");
                byte[] ivBlob = data.getByteArrayExtra("iv");
                passwordStore.saveKeyRecord(encryptedSaltBlob, saltBlob, ivBlob, false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("welcome", true);
                editor.apply();
            }
        } else {
            finish();
        }
    }

    /**
     * Decrypts the Base64 value "fingerprint_key" with the fingerprint-bound cipher and passes the
     * result on as the encryption key; padding or block-size errors show a toast and fall back to
     * the password prompt.
     */
    private void unlockWithFingerprintCipher() {
        try {
            byte[] encryptedText = Base64.decode(prefs.getString("fingerprint_key", ""), Base64.DEFAULT);
            byte[] decryptedText = fingerprintCipher.cipher.doFinal(encryptedText);
            FingerprintDialog dialog = (FingerprintDialog) getFragmentManager()
                    .findFragmentByTag("DialogFingerprint");
            if (dialog != null) {
                dialog.dismiss();
            }
            onUnlocked(decryptedText);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, getResources().getString(R.string.failed_to_encrypt), Toast.LENGTH_LONG).show();
            // Fall back to password
            if (entranceDialog != null && !entranceDialog.isAdded()) {
                // Reuse the existing dialog
                entranceDialog.show(getFragmentManager(), "DialogEntrance");
            } else {
                // Create and show the dialog.
                entranceDialog = PasswordPromptDialog.newInstance(false);
                entranceDialog.show(getFragmentManager(), "DialogEntrance");
            }
        }
    }

    /**
     * Used after a SpassFingerprint match: it decrypts "fingerprint_key" using the "salt"
     * preference as the AES key and "encryptionIv" as the IV, then passes the result on as the
     * encryption key.
     */
    private void decryptStoredHash() {
        byte[] encryptedText = Base64.decode(prefs.getString("fingerprint_key", ""), Base64.DEFAULT);
        byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT);
        byte[] ivBlob = Base64.decode(prefs.getString("encryptionIv", null), Base64.DEFAULT);
        byte[] decryptedText = new AesCipher().decrypt(encryptedText, salt, new IvParameterSpec(ivBlob));
        onUnlocked(decryptedText);
    }

    private void openMainActivity(byte[] encryptionKey) {
        Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
        // Calling finish() after starting MainActivity removes this prompt from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // MainActivity receives the key as the "hash" extra.
        intent.putExtra("hash", encryptionKey);
        startActivity(intent);
        finish();
    }

    /**
     * The shared success step for both fingerprint paths; it resets the failure counter just as a
     * correct typed password does.
     */
    private void onUnlocked(byte[] encryptionKey) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count", 0);
        editor.apply();
        openMainActivity(encryptionKey);
    }
}
