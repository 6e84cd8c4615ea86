/*
 * Robolectric tests that drive PasswordDatabase through inserts, updates, deletes, list queries,
 * CSV export and import, and a master password change, each test starting from a store unlocked
 * with "master1". Entries are read back by id through all() and dates(), which walk ids 1 up to
 * getEntrySequence() and skip ids with no row. Most checks go through bothCopies(), which reads
 * the plain tables, calls dropTempTables() and then commitTempTables(), and asserts that the same
 * rows and dates come back, so every assertion also covers the rebuild. The rows() helper turns
 * cursor columns into "a|b|c" strings and closes the cursor.
 */
package com.garlevel.zpassword;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.garlevel.zpassword.b.EntryRecord;
import com.garlevel.zpassword.b.IconEntry;
import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.BitmapUtils;
import com.garlevel.zpassword.bitmap.KeyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The encrypted store, set up by the app's own welcome and unlock. */
@RunWith(RobolectricTestRunner.class)
public class PasswordDatabaseTest {
    /**
     * The activity left unlocked by the session; the password change test calls initPassword on
     * it.
     */
    private MainActivity main;
    private PasswordDatabase db;

    /**
     * Runs before each test, so every test starts with a new session and an empty store.
     */
    @Before
    public void unlock() {
        main = AppSession.start("master1");
        db = main.getDatabase();
    }

    /**
     * Quotes in folder, name and value and a null title must survive both copies; the icon must
     * come back as PNG bytes.
     */
    @Test
    public void insertedValuesComeBackFromTheEncryptedCopy() {
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        IconEntry entry = entry("Mail", "O'Brien", 1);
        entry.icon = icon;
        // An empty date string makes insertEntry stamp the entry itself; the check below expects
        // the form "yyyy.MM.dd  HH:mm" with two spaces, while the second add passes its date
        // explicitly and keeps it.
        db.insertEntry(entry, fields("Login", 5, "ann", "Password", 3, "it's", null, 4, "memo"), "");
        add(null, "Bank", 0, "2020.01.01  10:00", "Web", 2, "bank.org");

        // The null title appears as "null" because rows() hands a null column value to
        // String.join. Entry 2 has no folder, so its folder shows as null too.
        assertEquals(Arrays.asList("1:Mail|O'Brien|1", "Login|5|ann", "Password|3|it's", "null|4|memo", "2:null|Bank|0", "Web|2|bank.org"), bothCopies());
        assertTrue(dates().get(0).matches("\\d{4}\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));
        assertEquals("2020.01.01  10:00", dates().get(1));
        Cursor c = db.queryEntryById(1);
        c.moveToFirst();
        // The icon column holds the PNG encoding of the bitmap, compared byte for byte with
        // BitmapUtils.encodePng.
        assertArrayEquals(BitmapUtils.encodePng(icon), c.getBlob(c.getColumnIndex(PasswordDatabase.imageColumn)));
        c.close();
    }

    /**
     * updateEntry replaces the entry's details rather than merging them: three details shrink to
     * one. deleteEntry removes entry 1 and its details, and entry 2 keeps its id.
     */
    @Test
    public void updateAndDeleteKeepBothCopiesAligned() {
        add("Mail", "Gmail", 0, "", "Login", 5, "ann", "Password", 3, "pw1");
        add("Mail", "Yahoo", 0, "", "Login", 5, "bob");

        db.updateEntry(1, entry("Work", "Gmail2", 1), fields("Login", 5, "ann2", "Password", 3, "pw2", "Note", 4, "n'1"));
        assertEquals(Arrays.asList("1:Work|Gmail2|1", "Login|5|ann2", "Password|3|pw2", "Note|4|n'1", "2:Mail|Yahoo|0", "Login|5|bob"), bothCopies());
        db.updateEntry(1, entry(null, "Gmail3", 0), fields("Web", 2, "x.org"));
        assertEquals(Arrays.asList("1:null|Gmail3|0", "Web|2|x.org", "2:Mail|Yahoo|0", "Login|5|bob"), bothCopies());
        db.deleteEntry(1);
        assertEquals(Arrays.asList("2:Mail|Yahoo|0", "Login|5|bob"), bothCopies());
    }

    /**
     * In these cursors the folder column carries the folder's name on "F" rows and the entry's
     * name on "I" rows. The login column shows the login value, or null when an entry has no
     * type-5 field.
     */
    @Test
    public void listQueries() {
        add("Mail", "Gmail", 1, "2021.01.01  10:00", "Login", 5, "ann", "Password", 3, "s3cret");
        add("Mail", "Yahoo", 0, "2023.01.01  10:00", "Login", 5, "bob", "Password", 3, "s3cret");
        add(null, "Bank", 1, "2022.01.01  10:00", "Login", 5, "ann", "Password", 3, "other");
        add(null, "Wiki", 0, "2024.01.01  10:00", "Web", 2, "wiki.org");
        String[] cols = {PasswordDatabase.spiritColumn, PasswordDatabase.folderColumn, PasswordDatabase.loginColumn};

        // Grouped without the flag: one row for the Mail folder, then the entries outside any
        // folder by name, Bank before Wiki.
        assertEquals(Arrays.asList("F|Mail|null", "I|Bank|ann", "I|Wiki|null"), rows(db.queryEntriesGrouped(false), cols));
        // With true, loose entries come newest first: Wiki (2024) before Bank (2022).
        assertEquals(Arrays.asList("F|Mail|null", "I|Wiki|null", "I|Bank|ann"), rows(db.queryEntriesGrouped(true), cols));
        assertEquals(Arrays.asList("I|Bank|ann", "I|Gmail|ann", "I|Wiki|null", "I|Yahoo|bob"), rows(db.queryEntriesSorted(false), cols));
        // Newest change first: 2024 Wiki, 2023 Yahoo, 2022 Bank, 2021 Gmail.
        assertEquals(Arrays.asList("I|Wiki|null", "I|Yahoo|bob", "I|Bank|ann", "I|Gmail|ann"), rows(db.queryEntriesSorted(true), cols));
        assertEquals(Arrays.asList("I|Gmail|ann", "I|Yahoo|bob"), rows(db.queryEntriesByFolder("Mail", false), cols));
        assertEquals(Arrays.asList("I|Yahoo|bob", "I|Gmail|ann"), rows(db.queryEntriesByFolder("Mail", true), cols));
        // search: by folder, by name, by login
        assertEquals(Arrays.asList("I|Gmail|ann", "I|Yahoo|bob"), AppSession.sorted(rows(db.searchEntries("mail"), cols)));
        // "ik" matches only Wiki's name; no folder or login holds it.
        assertEquals(Arrays.asList("I|Wiki|null"), rows(db.searchEntries("ik"), cols));
        assertEquals(Arrays.asList("I|Yahoo|bob"), rows(db.searchEntries("bo"), cols));
        // same password (type 3), same login (type 5)
        assertEquals(Arrays.asList("I|Gmail|s3cret", "I|Yahoo|s3cret"), AppSession.sorted(rows(db.queryDuplicateEntries("3"), cols)));
        // For duplicates the login column carries the shared value, as "s3cret" above; Bank's
        // password "other" is unique, so Bank is left out of the type-3 result.
        assertEquals(Arrays.asList("I|Bank|ann", "I|Gmail|ann"), AppSession.sorted(rows(db.queryDuplicateEntries("5"), cols)));
        assertEquals(Arrays.asList("I|Bank|ann", "I|Gmail|ann"), AppSession.sorted(rows(db.queryFavourites(), cols)));
    }

    /**
     * Export, then delete an entry, then import restores all three, including "Empty" with no
     * details. The return codes are those the test expects for each case: 3 for a good import, 1
     * for a missing file, 4 for a short row and 2 for an empty file.
     */
    @Test
    public void csvExportImportRoundTripAndErrorCodes() throws Exception {
        add("Mail", "Gmail", 1, "2021.01.01  10:00", "Login", 5, "ann", "Password", 3, "pw", "Note", 4, "");
        // a value holding ';' and quotes, and a login after another field
        add(null, "Bank", 0, "2022.01.01  10:00", "Note", 4, "x;\"y\"", "Login", 5, "bob");
        add(null, "Empty", 0, "2023.01.01  10:00");
        List<String> exported = all(), exportedDates = dates();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "csv");
        dir.mkdirs();
        // The test expects the code 2 when the export is written.
        assertEquals(2, db.exportCsv(dir.getPath()));
        // The export is the only file in dir at this point; the test files below are written
        // later.
        File csv = dir.listFiles()[0];
        db.deleteEntry(2);

        assertEquals(3, db.importCsv(csv.getPath()));
        assertEquals(exported, bothCopies());
        assertEquals(exportedDates, dates());

        assertEquals(1, db.importCsv(new File(dir, "missing.csv").getPath()));
        File wrong = new File(dir, "wrong.csv");
        try (FileWriter w = new FileWriter(wrong)) {
            // The data row has four fields against the header's seven, which gives code 4.
            w.write("Folder;Name;Favour;Change;Title;Type;Value\nMail;Gmail;1;2021\n");
        }
        assertEquals(4, db.importCsv(wrong.getPath()));
        File empty = new File(dir, "empty.csv");
        empty.createNewFile();
        assertEquals(2, db.importCsv(empty.getPath()));
        // None of the failing imports changed the stored entries.
        assertEquals(exported, all());
    }

    /**
     * Entry 2 is deleted before the password change, so the rebuild must close the gap: Bank moves
     * from id 3 to id 2.
     */
    @Test
    public void saveChangesReencryptsUnderTheNewKey() throws Exception {
        add("Mail", "Gmail", 0, "2021.01.01  10:00", "Login", 5, "ann");
        add(null, "Old", 0, "", "Login", 5, "old");
        add(null, "Bank", 1, "2022.01.01  10:00", "Login", 5, "bob", "Password", 3, "pw");
        db.deleteEntry(2);
        // Kept before initPassword replaces the static key, to show below that the old key no
        // longer opens the key record.
        byte[] oldKey = MainActivity.passwordHash;

        main.initPassword("master2".toCharArray());
        // Lets work queued by initPassword finish before the key record is read.
        AppSession.idle();
        // the key record now accepts the new password, not the old, as the launcher checks it
        byte[] salt = db.getHashBlob();
        byte[] key = KeyUtils.deriveKey("master2".toCharArray(), salt);
        assertArrayEquals(key, MainActivity.passwordHash);
        assertArrayEquals(salt, new AesCipher().decrypt(db.getCipherBlob(), key, new IvParameterSpec(db.getIvBlob())));
        assertFalse(Arrays.equals(salt, new AesCipher().decrypt(db.getCipherBlob(), oldKey, new IvParameterSpec(db.getIvBlob()))));
        // the entries are renumbered, their details follow them, and the rebuild under the new key reads them
        assertEquals(Arrays.asList("1:Mail|Gmail|0", "Login|5|ann", "2:null|Bank|1", "Login|5|bob", "Password|3|pw"), bothCopies());
        assertEquals(Arrays.asList("2021.01.01  10:00", "2022.01.01  10:00"), dates());
    }

    /**
     * Inserts one entry built from folder, name and favourite, with details given as triples.
     */
    private void add(String folder, String name, int favourite, String date, Object... fields) {
        db.insertEntry(entry(folder, name, favourite), fields(fields), date);
    }

    private static IconEntry entry(String folder, String name, int favourite) {
        IconEntry entry = new IconEntry();
        entry.folder = folder;
        entry.name = name;
        entry.favourite = favourite;
        return entry;
    }

    /** Triples of title, type, value. */
    private static List<EntryRecord> fields(Object... triples) {
        List<EntryRecord> list = new ArrayList<>();
        for (int i = 0; i < triples.length; i += 3) {
            EntryRecord record = new EntryRecord();
            record.title = (String) triples[i];
            record.type = (Integer) triples[i + 1];
            record.value = (String) triples[i + 2];
            list.add(record);
        }
        return list;
    }

    /** Each entry by id, as id:folder|name|favourite followed by its details' title|type|value. */
    private List<String> all() {
        // Ids run up to getEntrySequence(), so deleted ids give no rows, and an entry with no
        // details still gets its id line.
        List<String> all = new ArrayList<>();
        for (int id = 1; id <= db.getEntrySequence(); id++) {
            for (String entry : rows(db.queryEntryById(id), PasswordDatabase.folderColumn, PasswordDatabase.nameColumn, PasswordDatabase.favourColumn)) {
                all.add(id + ":" + entry);
                all.addAll(rows(db.queryDetailsByEntry(id), PasswordDatabase.titleColumn, PasswordDatabase.typeColumn, PasswordDatabase.valueColumn));
            }
        }
        return all;
    }

    /** The entries' change dates, by id. */
    private List<String> dates() {
        List<String> dates = new ArrayList<>();
        for (int id = 1; id <= db.getEntrySequence(); id++)
            dates.addAll(rows(db.queryEntryById(id), PasswordDatabase.changeColumn));
        return dates;
    }

    /** The plain copy's entries, checked to come back alike when rebuilt from the encrypted copy, as an unlock does. */
    private List<String> bothCopies() {
        // Rows and dates are captured before the temp tables are dropped, because all() and
        // dates() read those tables.
        List<String> plain = all(), plainDates = dates();
        db.dropTempTables();
        db.commitTempTables();
        assertEquals(plain, all());
        assertEquals(plainDates, dates());
        return plain;
    }

    /**
     * Starts from before the first row, so a fresh cursor is needed; null values join as "null",
     * and the cursor is closed here.
     */
    private static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<String> values = new ArrayList<>();
            for (String column : columns)
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            rows.add(String.join("|", values));
        }
        cursor.close();
        return rows;
    }
}
