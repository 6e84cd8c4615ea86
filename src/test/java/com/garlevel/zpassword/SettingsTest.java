/*
 * Robolectric tests that drive the settings screen and the launcher end to end, through AppSession
 * and the app's dialogs, file explorer and chooser intents. setUp points the platform data
 * directory at a temporary folder whose data/<package> link leads to the app's real data
 * directory. It also clears FileProvider's cached roots, grants storage permissions, creates the
 * external "Saved" folder that dialogs pick, and registers an app that accepts ACTION_SEND. The
 * helpers pick a folder in an explorer dialog, answer a chooser with a file URI, read a shared
 * file back through the content resolver, and dump rows or SQLite tables for assertions. tearDown
 * restores the static state that setUp changed.
 */
package com.garlevel.zpassword;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: password change, limits, theme, export, backup, restore, import, share, rate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test new folders, deleted after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The first line of an exported CSV; the import tests write it on top of their files.
     */
    private static final String HEADER = "Folder;Name;Favour;Change;Title;Type;Value";
    /**
     * The market address that both the settings item and the fifth-start prompt must open.
     */
    private static final String MARKET = "market://details?id=com.garlevel.zpassword";
    /**
     * The external-storage folder the explorer dialogs pick and the CSV and restore files are
     * written into.
     */
    private File folder;
    /**
     * The real data directory, saved so tearDown can put it back.
     */
    private File dataDirectory;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dataDirectory = Environment.getDataDirectory();
        // The app finds its database at <data directory>/data/<package>/databases/PassDB.
        File data = temp.newFolder();
        new File(data, "data").mkdir();
        // The link targets the parent of the databases folder, so
        // <temp>/data/<package>/databases/PassDB is the database the app really uses.
        Files.createSymbolicLink(new File(data, "data/" + app.getPackageName()).toPath(),
                app.getDatabasePath("PassDB").getParentFile().getParentFile().toPath());
        // Environment.getDataDirectory() reads this static field, so the app builds its database
        // path under the temporary folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        // FileProvider keeps the roots of the process it first served; each test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        folder.mkdirs();
        // A mail app that takes what is shared.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
    }

    /** Leaves the process-wide state as a new process would find it, for the tests that follow. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Uses the default attempts limit: one wrong try leaves "Attempts left: 2", and the right
     * password still works on the same launcher.
     */
    @Test
    public void changedPasswordUnlocksAndOldDoesNot() {
        MainActivity main = startWithMail();
        // A new password under 5 characters is refused with a message; the old one still unlocks.
        changePassword(main, "abc1");
        // "abc1" has four characters, one short of the minimum.
        assertEquals("Password not changed: use at least 5 characters", ShadowToast.getTextOfLatestToast());
        // Entering again through a restarted launcher confirms the refused change left "alpha1" in
        // place.
        main = AppSession.enter(AppSession.restart(), "alpha1");
        changePassword(main, "bravo2");
        assertEquals("Master password changed", ShadowToast.getTextOfLatestToast());
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        assertNull(AppSession.enter(launcher, "alpha1"));
        assertEquals("Wrong password. Attempts left: 2", ShadowToast.getTextOfLatestToast());
        String rows = rows(AppSession.enter(launcher, "bravo2"));
        assertTrue(rows, rows.contains("Mail;Gmail;0;") && rows.contains(";Login;5;bob") && rows.contains(";Password;3;pw123"));
    }

    /**
     * The pickers first show 3 attempts and 15 minutes. With the limit set to 1, a single wrong
     * password finishes the launcher, deletes the PassDB file and clears the attempts preference.
     */
    @Test
    public void attemptsLimitAndLockTimeAreStoredAndOneWrongPasswordWipes() {
        MainActivity main = AppSession.start("alpha1");
        SettingsFragment settings = AppSession.settings(main);
        assertEquals(3, pickNumber(settings, "count_setting", 1));
        assertEquals(15, pickNumber(settings, "time_destroy", 30));
        // The lock time is read back from the preferences as the value picked, 30.
        assertEquals(30, AppSession.prefs().getInt("time_destroy", 0));
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        assertNull(AppSession.enter(launcher, "wrong1"));
        assertTrue(launcher.get().isFinishing());
        assertFalse(main.getDatabasePath("PassDB").exists());
        assertFalse(AppSession.prefs().contains("count_setting"));
    }

    /**
     * Turning on dark_theme stores the flag and recreates the activity in night mode.
     */
    @Test
    public void darkThemeRecreatesActivityInNightMode() {
        MainActivity main = AppSession.start("alpha1");
        AppSession.click(AppSession.settings(main), "dark_theme");
        assertTrue(AppSession.prefs().getBoolean("dark_theme", false));
        // Robolectric's controller of the activity holds the activity made by recreate().
        Activity recreated = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).get();
        assertNotSame(main, recreated);
        // Only the night bits of uiMode are compared.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Also checks that cancelling and reopening the picker does not list a folder twice, and that
     * without storage the picker lists nothing.
     */
    @Test
    public void exportCsvWritesFileIntoPickedFolder() throws Exception {
        MainActivity main = startWithMail();
        premium(main, "exportcsv");
        // Cancelled and opened again, the picker lists each folder once.
        List<Object> root = folders(main, "DIALOG_EXPLORER_CSV");
        explorer(main, "DIALOG_EXPLORER_CSV").findViewById(R.id.button_negative).performClick();
        AppSession.idle();
        AppSession.click((SettingsFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTING"), "exportcsv");
        assertEquals(root, folders(main, "DIALOG_EXPLORER_CSV"));
        pick(main, "DIALOG_EXPLORER_CSV");
        assertEquals("CSV exported", ShadowToast.getTextOfLatestToast());
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Only the digit layout of the name is checked.
        assertTrue(files[0].getName().matches("zpassword_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // One line per detail: the header plus one line each for the login and the password, both
        // repeating folder, name, favourite and date.
        assertEquals(3, lines.size());
        assertEquals(HEADER, lines.get(0));
        assertTrue(lines.get(1).startsWith("Mail;Gmail;0;") && lines.get(1).endsWith(";Login;5;bob"));
        assertTrue(lines.get(2).startsWith("Mail;Gmail;0;") && lines.get(2).endsWith(";Password;3;pw123"));

        // With the storage gone, as when it is unmounted, the picker opens on an empty list.
        Files.walk(folder.getParentFile().toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        AppSession.click((SettingsFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTING"), "exportcsv");
        assertEquals(Arrays.asList(), folders(main, "DIALOG_EXPLORER_CSV"));
    }

    @Test
    public void backupCopiesDatabaseIntoPickedFolder() {
        MainActivity main = startWithMail();
        backup(main);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("zpbackup_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d"));
        // A backup is a database holding tables tab1 to tab3 and one row in tab1, the one entry
        // added.
        assertEquals("tab1 tab2 tab3 1", tables(files[0]));
    }

    /**
     * The backup was made under "alpha1", so restoring it also brings back that password: "bravo2"
     * stops working and the later Visa entry is gone.
     */
    @Test
    public void restoreWithBackupsPasswordReplacesData() {
        MainActivity main = startWithMail();
        File backup = backup(main);
        AppSession.add(main, "Bank", "Visa", "ann", "pin999", false);
        changePassword(main, "bravo2");
        restore(main, backup, "alpha1");
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        String rows = rows(main);
        assertTrue(rows, rows.contains(";Login;5;bob") && !rows.contains("Visa"));
        ActivityController<PasswordActivity> launcher = AppSession.restart();
        assertNull(AppSession.enter(launcher, "bravo2"));
        assertTrue(rows(AppSession.enter(launcher, "alpha1")).contains(";Password;3;pw123"));
    }

    @Test
    public void restoreRefusesWrongPasswordAndFileThatIsNoBackup() throws Exception {
        MainActivity main = startWithMail();
        File backup = backup(main);
        // A wrong password and a plain text file each give their own message and leave the data as
        // it was.
        restore(main, backup, "wrong1");
        assertEquals("Wrong password for this backup", ShadowToast.getTextOfLatestToast());
        restore(main, csv("notes.txt", "just some text"), "alpha1");
        assertEquals("The file is not a valid backup", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(main).contains(";Login;5;bob"));
        // The right password while external storage can't be written: the data and its key stay.
        changePassword(main, "bravo2");
        // Pointing external storage at a folder that does not exist makes the restore fail after
        // the password check.
        ShadowEnvironment.setExternalStorageDirectory(temp.getRoot().toPath().resolve("unmounted"));
        restore(main, backup, "alpha1");
        assertEquals("Backup could not be restored", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(main).contains(";Login;5;bob"));
        // The password set just before the failed restore still unlocks.
        assertNotNull(AppSession.enter(AppSession.restart(), "bravo2"));
    }

    @Test
    public void importCsvReplacesEntries() throws Exception {
        MainActivity main = startWithMail();
        importCsv(main, csv("in.csv", HEADER, "Bank;Visa;1;2020.01.01  10:00;Login;5;ann", "Bank;Visa;1;2020.01.01  10:00;Password;3;pin999"));
        assertEquals("CSV imported", ShadowToast.getTextOfLatestToast());
        String rows = rows(main);
        // Import replaces the entries: Gmail is gone and Visa is there with its date and favourite
        // kept.
        assertTrue(rows, rows.contains("Bank;Visa;1;2020.01.01  10:00;Login;5;ann") && rows.contains(";Password;3;pin999") && !rows.contains("Gmail"));
    }

    @Test
    public void importCsvRefusesMissingEmptyAndMalformedFiles() throws Exception {
        MainActivity main = startWithMail();
        importCsv(main, new File(folder, "missing.csv"));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // A header with no data rows counts as empty; a three-field row counts as malformed.
        importCsv(main, csv("empty.csv", HEADER));
        assertEquals("The file is empty", ShadowToast.getTextOfLatestToast());
        importCsv(main, csv("bad.csv", HEADER, "Bank;Visa;ann"));
        assertEquals("Wrong file format", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(main).contains(";Login;5;bob"));

        // A content file that can no longer be opened is not read from an earlier pick's copy.
        File picked = new File(main.getCacheDir(), "picked.csv");
        Files.write(picked.toPath(), Arrays.asList(HEADER, "Bank;Visa;1;2020.01.01  10:00;Login;5;ann"));
        Uri uri = FileProvider.getUriForFile(main, "com.garlevel.zpassword.fileprovider", picked);
        premium(main, "importcsv");
        answer(main, uri);
        assertEquals("CSV imported", ShadowToast.getTextOfLatestToast());
        picked.delete();
        premium(main, "importcsv");
        answer(main, uri);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCsvSendsFileThroughFileProvider() throws Exception {
        MainActivity main = startWithMail();
        premium(main, "sharecsv");
        // Request code 4 is what the test expects for the CSV share; the database share below uses
        // 3.
        String csv = new String(shared(main, 4), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith(HEADER) && csv.contains("Mail;Gmail;0;") && csv.contains(";Password;3;pw123"));
    }

    @Test
    public void shareDatabaseFromToolbarSendsDatabaseFile() throws Exception {
        MainActivity main = startWithMail();
        // Set directly because the share comes from the toolbar rather than a settings item.
        MainActivity.premiumUnlocked = true;
        AppSession.menu(main, R.id.action_share);
        File copy = temp.newFile();
        // The shared bytes go into a file so they can be opened as a SQLite database.
        Files.write(copy.toPath(), shared(main, 3));
        assertEquals("tab1 tab2 tab3 1", tables(copy));
        assertTrue(rows(main).contains(";Login;5;bob"));
    }

    /**
     * The start through AppSession.start is the first; restarts 2 to 6 follow, and only the fifth
     * shows the rating dialog.
     */
    @Test
    public void rateAppOpensMarketFromSettingsAndPromptAtFifthStart() {
        MainActivity main = AppSession.start("alpha1");
        AppSession.click(AppSession.settings(main), "rate_app");
        assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
        for (int start = 2; start <= 6; start++) {
            main = AppSession.enter(AppSession.restart(), "alpha1");
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts as the prompt only while showing and titled "Rate zPassword", since
            // the latest dialog may be an older one.
            boolean offered = latest.isShowing() && "Rate zPassword".equals(shadowOf(latest).getTitle().toString());
            assertEquals("start " + start, start == 5, offered);
            if (offered) {
                AppSession.click(latest, AlertDialog.BUTTON_POSITIVE);
                Intent market = shadowOf(main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, market.getAction());
                assertEquals(MARKET, market.getDataString());
            }
        }
    }

    /** A fresh install holding one entry made through the add form: Gmail in folder Mail. */
    private static MainActivity startWithMail() {
        MainActivity main = AppSession.start("alpha1");
        AppSession.add(main, "Mail", "Gmail", "bob", "pw123", false);
        return main;
    }

    /** Taps the settings item of a premium feature, with premium unlocked. */
    private static void premium(MainActivity main, String key) {
        // Sets the static flag before each tap, so premium-only items open their dialogs or
        // pickers.
        MainActivity.premiumUnlocked = true;
        AppSession.click(AppSession.settings(main), key);
    }

    /** Opens the test's folder in the explorer dialog shown under the tag and confirms it. */
    private void pick(MainActivity main, String tag) {
        // Clicks the row named like the test's folder, then confirms and lets the result run.
        ListView list = explorer(main, tag).findViewById(R.id.lvItems);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(folder.getName()))
                list.performItemClick(null, i, i);
        explorer(main, tag).findViewById(R.id.button_positive).performClick();
        AppSession.idle();
    }

    private static Dialog explorer(MainActivity main, String tag) {
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The rows of the explorer dialog shown under the tag. */
    private static List<Object> folders(MainActivity main, String tag) {
        ListView list = explorer(main, tag).findViewById(R.id.lvItems);
        List<Object> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    private static void changePassword(MainActivity main, String password) {
        AppSession.click(AppSession.settings(main), "changePassword");
        // The password goes in twice, as new value and confirmation.
        AppSession.submit(AppSession.dialog(), password, password);
    }

    /** Sets the number picker of the preference to value; returns the value it showed first. */
    private static int pickNumber(SettingsFragment settings, String key, int value) {
        AppSession.click(settings, key);
        AlertDialog dialog = (AlertDialog) AppSession.dialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        int shown = picker.getValue();
        picker.setValue(value);
        AppSession.click(dialog, AlertDialog.BUTTON_POSITIVE);
        return shown;
    }

    private File backup(MainActivity main) {
        premium(main, "exportsd");
        pick(main, "DIALOG_EXPLORER_SD");
        // Takes the first file whose name starts with zpbackup_ in the picked folder.
        return folder.listFiles((dir, name) -> name.startsWith("zpbackup_"))[0];
    }

    private static void restore(MainActivity main, File file, String password) {
        premium(main, "importsd");
        answer(main, Uri.fromFile(file));
        // A restore asks for the backup's password after the file is chosen.
        AppSession.submit(AppSession.dialog(), password);
    }

    private static void importCsv(MainActivity main, File file) {
        premium(main, "importcsv");
        answer(main, Uri.fromFile(file));
    }

    /** Answers the file chooser the app started with the file's URI. */
    private static void answer(MainActivity main, Uri uri) {
        // The last activity started for a result must be a chooser; it gets RESULT_OK with the URI
        // as data.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppSession.idle();
    }

    /** The content of the file the app offered to share through its chooser. */
    private static byte[] shared(MainActivity main, int requestCode) throws Exception {
        // The chooser wraps the send intent in EXTRA_INTENT; its EXTRA_STREAM must be a URI of the
        // app's FileProvider, which is then opened and read in full.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garlevel.zpassword.fileprovider", uri.getAuthority());
        try (java.io.InputStream in = main.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private File csv(String name, String... lines) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static String rows(MainActivity main) {
        // The stored entries as CSV lines joined by newlines, for substring checks.
        return String.join("\n", main.getDatabase().buildCsvRows());
    }

    /** The tab tables of a database file and the number of its entries. */
    private static String tables(File file) {
        // Opened read-only, so the backup or shared copy is left unchanged.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder found = new StringBuilder();
        // Table names are sorted, giving a fixed string such as "tab1 tab2 tab3 ".
        try (Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'tab%' ORDER BY name", null)) {
            while (names.moveToNext())
                found.append(names.getString(0)).append(' ');
        }
        try (Cursor count = db.rawQuery("SELECT count(*) FROM tab1", null)) {
            count.moveToFirst();
            found.append(count.getInt(0));
        }
        db.close();
        return found.toString();
    }
}
