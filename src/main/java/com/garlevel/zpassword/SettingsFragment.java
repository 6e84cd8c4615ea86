/*
 * Runs the settings screen: it ties each preference to a dialog, a file picker or a share intent,
 * and passes the picked paths, typed passwords and dialog results on to MainActivity. Which data
 * items are usable depends on the static flags MainActivity.premiumUnlocked and
 * MainActivity.loaderRunning. Fingerprint unlock is turned on by encrypting
 * MainActivity.passwordHash and storing it with its IV in the default SharedPreferences. That goes
 * through either the system fingerprint API, via FingerprintEnableDialog, or the SpassFingerprint
 * SDK. Files that arrive through a content provider are first copied to one fixed cache file, and
 * that path is passed on. onCreate must run first, because it stores the activity and loads the
 * preference XML that onActivityCreated looks up.
 */
package com.garlevel.zpassword;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.AuthMethodDetector;
import com.garlevel.zpassword.bitmap.FingerprintCipher;
import com.garlevel.zpassword.bitmap.KeyUtils;
import com.garlevel.zpassword.bitmap.StoragePermissions;
import com.garlevel.zpassword.callback.ItemCallback;
import com.garlevel.zpassword.c.ChangePasswordDialog;
import com.garlevel.zpassword.c.FingerprintEnableDialog;
import com.garlevel.zpassword.c.NumberPickerDialog;
import com.garlevel.zpassword.c.PasswordPromptDialog;
import com.garlevel.zpassword.d.FileExplorerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Dialogs that have this fragment as their target report back through onResult (from
 * FileExplorerDialog.OnFileSelectedListener) and onItem (from ItemCallback).
 */
public class SettingsFragment extends PreferenceFragment implements FileExplorerDialog.OnFileSelectedListener, ItemCallback {

    /**
     * The restore password prompt. It is created in onActivityResult for request code 1, found
     * again by its tag in onCreate after recreation, and dismissed in onItem when type 2 arrives.
     */
    private PasswordPromptDialog checkPasswordDialog;

    /**
     * Set in onCreate. Listeners, permission checks and toasts use it later.
     */
    private Activity activity;

    /**
     * The file chosen for a password-protected restore, kept between the picker result and the
     * answer from the password prompt. Because it is static, every instance shares it, and it
     * lasts when the fragment is recreated while the prompt is open.
     */
    @Nullable
    private static Uri pendingImportUri = null;

    /**
     * Created only when the detected auth method is 1. saveFingerprintKey dismisses it on the
     * non-legacy path after a successful save.
     */
    private FingerprintEnableDialog fingerprintDialog;
    /**
     * The default SharedPreferences, assigned in onActivityCreated. The listeners and
     * saveFingerprintKey read it only later, when they run.
     */
    private SharedPreferences sharedPreferences;
    private CheckBoxPreference fingerprintPreference;

    /**
     * Disables every data operation while MainActivity.loaderRunning is true and enables it again
     * when it is false. The premium items are touched only when premiumUnlocked is set, so for
     * free users they stay disabled as onActivityCreated left them.
     */
    public void updatePreferenceStates() {
        if (MainActivity.premiumUnlocked) {
            findPreference("exportsd").setEnabled(!MainActivity.loaderRunning);
            findPreference("exportcsv").setEnabled(!MainActivity.loaderRunning);
            findPreference("importsd").setEnabled(!MainActivity.loaderRunning);
            findPreference("importcsv").setEnabled(!MainActivity.loaderRunning);
            findPreference("sharecsv").setEnabled(!MainActivity.loaderRunning);
        }
        findPreference("changePassword").setEnabled(!MainActivity.loaderRunning);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Preference exportSdPref = findPreference("exportsd");
        final Preference exportCsvPref = findPreference("exportcsv");
        final Preference importSdPref = findPreference("importsd");
        final Preference importCsvPref = findPreference("importcsv");
        final Preference changePasswordPref = findPreference("changePassword");
        final Preference shareCsvPref = findPreference("sharecsv");
        final Preference countSetting = findPreference("count_setting");
        final Preference timeDestroySetting = findPreference("time_destroy");
        final Preference rateApp = findPreference("rate_app");

        // The shared floating action button belongs to other screens, so it is hidden while
        // settings are shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        // Without premium, each data item gets a " [PRO]" suffix and is disabled. With premium,
        // all five items are enabled here, and the loader check below can then disable them again.
        if (!(MainActivity.premiumUnlocked)) {
            exportCsvPref.setTitle(getResources().getString(R.string.csv_export_title) + " [PRO]");
            exportSdPref.setTitle(getResources().getString(R.string.sd_export_title) + " [PRO]");
            importSdPref.setTitle(getResources().getString(R.string.sd_import_title) + " [PRO]");
            importCsvPref.setTitle(getResources().getString(R.string.csv_import_title) + " [PRO]");
            shareCsvPref.setTitle(getResources().getString(R.string.csv_share) + " [PRO]");
            exportCsvPref.setEnabled(false);
            exportSdPref.setEnabled(false);
            importSdPref.setEnabled(false);
            importCsvPref.setEnabled(false);
            shareCsvPref.setEnabled(false);
        } else {
            exportCsvPref.setEnabled(true);
            exportSdPref.setEnabled(true);
            importSdPref.setEnabled(true);
            importCsvPref.setEnabled(true);
            shareCsvPref.setEnabled(true);
        }

        // Runs after the premium block, so a running loader wins. For example, with premium on and
        // loaderRunning true, exportsd is first set enabled and then disabled here.
        updatePreferenceStates();

        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the app's store listing through a market-scheme view intent.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garlevel.zpassword")));
                return true;
            }
        });

        // Built once when the activity is created and reused, so every click shows the same dialog
        // instance, bound to the count_setting key.
        final NumberPickerDialog countDialog = NumberPickerDialog.newInstance("count_setting", 1, 10, getResources().getString(R.string.count_title), 3);

        countSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                countDialog.show(getFragmentManager(), "Dialog_count_attempt");
                return true;
            }
        });

        // Built once, in the same way as the count dialog, and bound to the time_destroy key with
        // the numbers 1 and 60.
        final NumberPickerDialog timeDialog = NumberPickerDialog.newInstance("time_destroy", 1, 60, getResources().getString(R.string.time_destroy), 15);

        timeDestroySetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                timeDialog.show(getFragmentManager(), "Dialog_time_destroy");
                return true;
            }
        });

        final ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
        // The target fragment lets the dialog hand the new password back to this fragment.
        changePasswordDialog.setTargetFragment(this, 0);

        changePasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                changePasswordDialog.show(getFragmentManager(), "Dialog_change_password");
                return true;
            }
        });

        // The dialog appears only when ensureWriteStorage returns true. Without the permission the
        // click is still consumed and nothing opens.
        final FileExplorerDialog exportCsvExplorer = FileExplorerDialog.newInstance(1);
        exportCsvExplorer.setTargetFragment(this, 0);
        exportCsvPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (StoragePermissions.ensureWriteStorage(activity, R.id.myCoordinatorLayout)) {
                    exportCsvExplorer.show(getFragmentManager(), "DIALOG_EXPLORER_CSV");
                }

                return true;
            }
        });

        // The same as the CSV explorer but built with 2. onResult turns id 2 into startCopy.
        final FileExplorerDialog exportSdExplorer = FileExplorerDialog.newInstance(2);
        exportSdExplorer.setTargetFragment(this, 0);
        exportSdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (StoragePermissions.ensureWriteStorage(activity, R.id.myCoordinatorLayout)) {
                    exportSdExplorer.show(getFragmentManager(), "DIALOG_EXPLORER_SD");
                }
                return true;
            }
        });

        shareCsvPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                shareCsv();
                return true;
            }
        });

        // This click runs importCsvFile. Its picker result comes back under request code 1, which
        // leads to the password prompt and then startRestore.
        importSdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                importCsvFile();
                return true;
            }
        });

        // This click runs importSdFile. Its picker result comes back under request code 2 and goes
        // straight to handleImportIntent and startImportFile, with no password prompt.
        importCsvPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                importSdFile();
                return true;
            }
        });

        final CheckBoxPreference darkThemePref = (CheckBoxPreference) findPreference("dark_theme");

        // The listener saves the value and sets the checkbox itself. It then returns false so the
        // framework does not store the value a second time.
        darkThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean value = (boolean) newValue;

                if (value) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("dark_theme", true);
                    editor.apply();
                    darkThemePref.setChecked(true);
                }
                else {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("dark_theme", false);
                    editor.apply();
                    darkThemePref.setChecked(false);
                }
                // Sets the app-wide night mode. Recreating the activity then reapplies the theme
                // to the screen that is already open.
                AppCompatDelegate.setDefaultNightMode(
                        value ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
                );
                activity.recreate();
                return false;
            }
        });

        // Assigned after the dark-theme listener is registered. That is fine, because the listener
        // reads the field only when the user changes the value.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        fingerprintPreference = (CheckBoxPreference) findPreference("use_fingerprint_to_authenticate_key");
        // Disable the preference if fingerprint is not supported.
        // 1 = system fingerprint API, 2 = Samsung Pass SDK
        final int authMethod = AuthMethodDetector.detectMethod(activity);
        // Only method 1 (the system API) or method 2 (the Spass SDK) enables the checkbox. Any
        // other result goes to the else branch, which clears the stored flag and disables the
        // item.
        if (authMethod == 1 || authMethod == 2) {

            fingerprintPreference.setEnabled(true);

            if (authMethod == 1) {
                // After recreation, the dialog that may still be showing under the tag
                // DialogFingerprintPrefer is reused, so the same instance stays linked to this
                // fragment. A new one is made only if none is found.
                if (savedInstanceState != null) {
                    String tag = "DialogFingerprintPrefer";
                    fingerprintDialog = (FingerprintEnableDialog) getFragmentManager().findFragmentByTag(tag);
                    if (fingerprintDialog == null) {
                        fingerprintDialog = new FingerprintEnableDialog();
                    }
                } else {
                    fingerprintDialog = new FingerprintEnableDialog();
                }
            }

            // Always returns false. The checkbox is ticked only after saveFingerprintKey has
            // stored the encrypted key, so a failed or cancelled scan leaves it unticked.
            fingerprintPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (boolean) newValue;

                    if (value) {
                        if (authMethod == 1) {
                            FingerprintManager fingerprintManager = (FingerprintManager)
                                    getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);

                            // Checks run in order: a secure lock screen is required first, then at
                            // least one enrolled fingerprint. Only when both pass is the enable
                            // dialog shown.
                            if (!keyguardManager.isKeyguardSecure()) {
                                Toast.makeText(getActivity(), "Secure lock screen hasn't set up.\n" +
                                        "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint", Toast.LENGTH_LONG).show();
                                fingerprintPreference.setChecked(false);
                                return false;
                            }
                            String tag = "DialogFingerprintPrefer";
                            if (!fingerprintManager.hasEnrolledFingerprints()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.register_fingerprint), Toast.LENGTH_LONG).show();
                                fingerprintPreference.setChecked(false);
                                return false;
                            }
                            else if (!fingerprintDialog.isAdded()) {
                                fingerprintDialog.show(getFragmentManager(), tag);
                            }
                        }
                        if(authMethod == 2) {
                            SpassFingerprint samsungFingerprint = new SpassFingerprint(activity);

                            samsungFingerprint.setDialogTitle(getResources().getString(R.string.confirm_fingerprint), 0xFF0000);
                            samsungFingerprint.setDialogIcon("logo");
                            samsungFingerprint.setCanceledOnTouchOutside(true);

                            // The scan result arrives in identifyListener.onFinished, which
                            // decides whether to save the key.
                            samsungFingerprint.startIdentifyWithDialog(activity, identifyListener, false);
                        }

                    } else {
                        // Turning the option off clears only the flag and the checkbox. The stored
                        // fingerprint_key, encryptionIv and salt entries stay in preferences.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                        editor.apply();
                        fingerprintPreference.setChecked(false);
                    }
                    return false;
                }
            });
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("use_fingerprint_to_authenticate_key", false);
            editor.apply();
            fingerprintPreference.setChecked(false);
            fingerprintPreference.setEnabled(false);
        }
    }

    /**
     * Of the callbacks, only onFinished acts. A success status saves the key through the legacy
     * path with no cipher. Any other status shows a toast and clears the stored flag and the
     * checkbox.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                saveFingerprintKey(null, true);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.fingerprint_not_recognized), Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("use_fingerprint_to_authenticate_key", false);
                editor.apply();
                fingerprintPreference.setChecked(false);
            }
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onCompleted() {

        }
    };

    /**
     * Stores MainActivity.passwordHash encrypted under "fingerprint_key", with its IV, and sets
     * the fingerprint flag. With legacy true, a new key from KeyUtils is made and stored Base64
     * under "salt". Otherwise fingerprintCipher must be non-null and carry an already initialised
     * cipher, and no "salt" entry is written.
     */
    public void saveFingerprintKey(FingerprintCipher fingerprintCipher, boolean legacy) {

        if (legacy) {
            byte[] salt = new byte[0];
            try {
                salt = KeyUtils.generateAesKey();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            AesCipher wrapper = new AesCipher();
            // A null result from encrypt marks failure and is checked below before anything is
            // stored.
            byte[] encryptedKey = wrapper.encrypt(MainActivity.passwordHash, salt, null, false);

            // The IV is read from the wrapper's cipher after encryption and stored under
            // encryptionIv, so the same IV can be used when decrypting later.
            byte[] iv = wrapper.cipher.getIV();

            if (encryptedKey != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("use_fingerprint_to_authenticate_key", true);
                editor.putString("fingerprint_key", Base64.encodeToString(encryptedKey, Base64.DEFAULT));
                // On the legacy path the key itself is kept Base64-encoded under salt next to the
                // ciphertext.
                editor.putString("salt", Base64.encodeToString(salt, Base64.DEFAULT));
                editor.putString("encryptionIv", Base64.encodeToString(iv, Base64.DEFAULT));
                editor.apply();
                fingerprintPreference.setChecked(true);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.failed_to_encrypt), Toast.LENGTH_LONG).show();
                fingerprintPreference.setChecked(false);
            }

        } else {
            byte[] encryptedKey;
            try {
                // fingerprintCipher.cipher.doFinal encrypts the hash with the cipher carried by
                // fingerprintCipher. Only padding and block size failures are caught here.
                encryptedKey = fingerprintCipher.cipher.doFinal(MainActivity.passwordHash);
                // The IV comes from the cipher that was handed in, and it is stored for decryption
                // just like on the legacy path.
                byte[] iv = fingerprintCipher.cipher.getIV();
                if (encryptedKey != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("use_fingerprint_to_authenticate_key", true);
                    editor.putString("fingerprint_key", Base64.encodeToString(encryptedKey, Base64.DEFAULT));
                    editor.putString("encryptionIv", Base64.encodeToString(iv, Base64.DEFAULT));
                    editor.apply();
                    fingerprintPreference.setChecked(true);
                    // This line needs fingerprintDialog to be set. That holds because only auth
                    // method 1 creates the dialog and reaches this path.
                    fingerprintDialog.dismiss();
                }
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                Toast.makeText(activity, getResources().getString(R.string.failed_to_encrypt), Toast.LENGTH_LONG).show();
                fingerprintPreference.setChecked(false);
            }
        }
    }

    /**
     * Type 1 carries a new password from the change-password dialog. Type 2 carries the password
     * typed into the restore prompt. Other types are ignored.
     */
    @Override
    public void onItem(int type, String value) {
        if (type == 1) {
            char[] newPassword = value.toCharArray();
            // Passwords shorter than 5 characters are refused, and the user is told so.
            if (newPassword.length >= 5) {
                ((MainActivity) getActivity()).initPassword(newPassword);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.password_too_short), Toast.LENGTH_LONG).show();
            }
        }
        if (type == 2) {
            checkPasswordDialog.dismiss();
            String path;
            if (pendingImportUri.toString().startsWith("content://")) {
                copyContentToCache(pendingImportUri);
                path = getActivity().getCacheDir() + "/cacheFile.csv";
            } else {
                String intentString = Uri.decode(pendingImportUri.toString());
                path = intentString.replaceFirst("file://", "");
            }
            ((MainActivity) getActivity()).startRestore(value, path);
        }
    }

    /**
     * Results the user did not confirm are dropped. Id 1 starts an export and id 2 starts a copy,
     * each to the path given in result.
     */
    @Override
    public void onResult(int id, boolean confirmed, String result) {

        if (id == 1 && confirmed)
            ((MainActivity) getActivity()).startExport(result);

        if (id == 2 && confirmed)
            ((MainActivity) getActivity()).startCopy(result);
    }

    /**
     * MainActivity.sharing is set before the picker opens and cleared in onActivityResult for
     * request code 2, whatever the result.
     */
    private void importSdFile() {

        if (StoragePermissions.ensureReadStorage(activity, R.id.myCoordinatorLayout)) {
            MainActivity.sharing = true;
            Intent intent = new Intent();
            intent.setType("file/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), 2);
        }
    }

    /**
     * Writes every CSV row from the database to a dated file in the cache directory, then offers
     * that file through a send chooser. Nothing happens without write permission.
     */
    private void shareCsv() {

        if (StoragePermissions.ensureWriteStorage(activity, R.id.myCoordinatorLayout)) {

            // 2 means the file was written and 1 means writing failed. Only 2 goes on to sharing.
            int status;
            String currentDate = (String) DateFormat.format("dd-MM-yyyy_kk-mm", new Date());
            File file = new File(getActivity().getCacheDir(), "zpassword_" + currentDate + ".csv");

            try {
                FileWriter fileWriter = new FileWriter(file, false);
                for (String row : ((MainActivity) getActivity()).getDatabase().buildCsvRows()) {
                    fileWriter.write(row);
                    // Rows are joined with the platform line separator, and a separator follows
                    // the last row too.
                    fileWriter.write(System.getProperty("line.separator"));
                }
                fileWriter.flush();
                fileWriter.close();
                status = 2;
            } catch (IOException e) {
                e.printStackTrace();
                status = 1;
            }

            if (status == 2) {

                // Set before the chooser opens and cleared when request code 4 returns in
                // onActivityResult.
                MainActivity.sharing = true;
                Uri uri = null;
                try {
                    // The file is shared through the app's FileProvider authority. If that throws,
                    // uri stays null and the intent is still built without a usable stream.
                    uri = FileProvider.getUriForFile(getActivity(), "com.garlevel.zpassword.fileprovider", file);
                } catch (IllegalArgumentException e) {
                    Log.e("File Selector", "The selected file can't be shared: " + PasswordDatabase.databaseName);
                }

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Gives the receiving app read access to the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("*/*");

                String chooserTitle = getString(R.string.share_database_dialog);
                // The chooser starts only if some app can handle the intent. Otherwise nothing
                // opens and sharing stays true.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                    startActivityForResult(Intent.createChooser(intent, chooserTitle), 4);
                }
            }
        }
    }

    /**
     * Request code 1 sends the picked file through the password prompt before the restore.
     */
    private void importCsvFile() {

        if (StoragePermissions.ensureReadStorage(activity, R.id.myCoordinatorLayout)) {
            MainActivity.sharing = true;
            Intent intent = new Intent();
            intent.setType("file/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), 1);
        }
    }

    /**
     * Request code 4 ends a share. Code 1 stores the picked file and opens the restore password
     * prompt. Code 2 imports the picked file directly. For codes 1 and 2, sharing is cleared
     * whether or not a file was picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4) {
            MainActivity.sharing = false;
        }

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivity.sharing = false;
                // Kept in the static field so that onItem can find it once the password comes
                // back.
                pendingImportUri = data.getData();

                // Show check password dialog and wait an async response...
                checkPasswordDialog = PasswordPromptDialog.newInstance(true);
                // The target fragment sends the prompt's answer back to this fragment's onItem.
                checkPasswordDialog.setTargetFragment(this, 0);
                checkPasswordDialog.show(getFragmentManager(), "mDialogCheckPassword");
            }
            MainActivity.sharing = false;
        }

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                handleImportIntent(data);
            }
            MainActivity.sharing = false;
        }
    }

    /**
     * Works out a readable path in the same way as onItem type 2: content URIs are copied to the
     * cache file, and file URIs are decoded and have their scheme stripped.
     */
    private void handleImportIntent(Intent data) {
        Uri uri = data.getData();
        String path;
        if (uri.toString().startsWith("content://")) {
            copyContentToCache(uri);
            path = getActivity().getCacheDir() + "/cacheFile.csv";
        } else {
            String intentString = Uri.decode(uri.toString());
            path = intentString.replaceFirst("file://", "");
        }
        ((MainActivity) getActivity()).startImportFile(path);
    }

    /**
     * Copy Uri's content to cache for reading input stream from cache later
     * cacheFile.csv
     *
     * @param uri file to copy
     */
    private void copyContentToCache(Uri uri) {
        // The name is fixed, so each copy overwrites the previous one. If opening or reading
        // fails, the copy is deleted, so the caller finds no file rather than an earlier copy.
        String newPath = getActivity().getCacheDir() + "/cacheFile.csv";
        // Both streams start as null so the finally block closes only those that were opened.
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = getActivity().getContentResolver().openInputStream(uri);
            fileOutputStream = new FileOutputStream(new File(newPath));

            // Copies in chunks of 1024 bytes, writing only the bytes counted by each read until
            // read returns -1 at the end. If openInputStream returns null, the output file is left
            // empty.
            byte[] buffer = new byte[1024];
            int length;

            //copy the file content in bytes
            if (inputStream != null) {
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            new File(newPath).delete();
        } finally {
            // The two streams are closed separately, so a failure closing the input still lets the
            // output be closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

	/**
	 * Stores the activity, asks for a part in the options menu and loads the preference XML before
	 * anything looks up a preference.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        activity = getActivity();
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.preferences);
		// On recreation, the restore prompt is found again by its tag, so onItem can dismiss it.
		if (savedInstanceState != null) {
            String dialogTag = "mDialogCheckPassword";
            checkPasswordDialog = (PasswordPromptDialog) getFragmentManager().findFragmentByTag(dialogTag);
		}
	}

	/**
	 * Hides the actions that belong to the list and item screens, so the toolbar shows none of
	 * them in settings.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.action_edit);
		item.setVisible(false);
		item = menu.findItem(R.id.action_share);
		item.setVisible(false);
		item = menu.findItem(R.id.action_remove);
        item.setVisible(false);
        item = menu.findItem(R.id.action_done_add);
        item.setVisible(false);
        item = menu.findItem(R.id.action_done_edit);
        item.setVisible(false);
        item = menu.findItem(R.id.action_cancel);
        item.setVisible(false);
        item = menu.findItem(R.id.action_sort_name);
        item.setVisible(false);
        item = menu.findItem(R.id.action_sort_date);
        item.setVisible(false);
        item = menu.findItem(R.id.action_search);
        item.setVisible(false);
        item = menu.findItem(R.id.action_list);
        item.setVisible(false);
        item = menu.findItem(R.id.action_folderlist);
        item.setVisible(false);
        item = menu.findItem(R.id.action_list);
        item.setVisible(false);
        item = menu.findItem(R.id.action_folderlist);
        item.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sets the shared toolbar to the settings title with an empty subtitle before the
        // preference list is inflated.
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_settings);
        toolbar.setSubtitle("");
        ((MainActivity) getActivity()).animateNavigationIcon(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
