/*
 * Keeps a password vault in one SQLite file that holds two copies of the data: tab1 and tab2 store
 * every entry and detail field AES-encrypted and Base64-encoded, tab1_temp and tab2_temp store the
 * same rows decrypted, and tab3 stores the key check record. Once setCipher has been called and
 * MainActivity.passwordHash set, openDatabase followed by commitTempTables decrypts the encrypted
 * tables into the temp tables. The cursor queries read the temp tables, each edit writes both
 * copies, and saveChanges re-encrypts the temp tables into newly built encrypted tables. Row ids
 * are kept equal in both copies, and deletes, updates and detail parent ids depend on that. Backup
 * and database import drop the temp tables around their file copy and rebuild them afterwards; the
 * CSV methods export the temp rows or rebuild the whole vault from a file.
 */
package com.garlevel.zpassword;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.BitmapUtils;
import com.garlevel.zpassword.bitmap.IntCodec;
import com.garlevel.zpassword.bitmap.KeyUtils;
import com.garlevel.zpassword.b.CredentialRecord;
import com.garlevel.zpassword.b.EntryRecord;
import com.garlevel.zpassword.b.IconEntry;
import com.garlevel.zpassword.b.ItemDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

/**
 * Database logic: CRUD operations, log in, import/export.
 * */
public class PasswordDatabase {

    //Name of the main database file
    public static String databaseName = "PassDB";
    /**
     * All entries list (show in listView)**/
    public static String idColumn = "_id", folderColumn = "field1", nameColumn = "field2", favourColumn = "field3",
            changeColumn = "field4", imageColumn = "field5", spiritColumn = "spirit", loginColumn = "login";

    /**
     * Detail items**/
    private static String primaryKeyColumn = "_id";
    //All items names (Website, Password) are stored in titleColumn
    //Values of items are stored in valueColumn
    public static String titleColumn = "field7", typeColumn = "field8", valueColumn = "field9";

    /**
     * PasswordDatabase logic stuff**/
    private final Context context;
    /**
     * Passed to SQLiteOpenHelper; onUpgrade is empty, so raising this number changes no table.
     */
    private int dbVersion = 1;
    /**
     * Replaced with a new helper on every openDatabase call; closeDatabase closes whichever helper
     * was made last.
     */
    private DbHelper dbHelper;
    /**
     * Shared handle for every query and write below; it is null until openDatabase runs, so each
     * method that touches it needs that call first.
     */
    private SQLiteDatabase database;
    /**
     * The tab1/tab2 pair holds the encrypted copy and is rebuilt only by saveChanges and
     * importCsv. The two _temp tables hold the decrypted copy; dropTempTables removes them and
     * commitTempTables rebuilds them. tab3 holds the key record.
     */
    private String entryTable = "tab1", detailTable = "tab2", keyTable = "tab3", entryTempTable = "tab1_temp", detailTempTable = "tab2_temp";

    //detail foreign key column and key table columns
    private String parentIdColumn = "field6", keyIdColumn = "_id", cipherColumn = "field10", hashColumn = "field11", ivColumn = "field12";
    /**
     * Create scripts
     **/
    private String createEntryTableSql = "CREATE TABLE " + entryTable + "(" + PasswordDatabase.idColumn + " integer primary key autoincrement, "
            + PasswordDatabase.folderColumn + " text, " + PasswordDatabase.nameColumn + " text, " + PasswordDatabase.favourColumn + " text, " + PasswordDatabase.changeColumn + " text, " +
            PasswordDatabase.imageColumn + " text );";
    /**
     * Every column of the encrypted tables is text, because each field is stored as Base64
     * ciphertext, including the parent id and type, which are integers in plain form.
     */
    private String createDetailTableSql = "CREATE TABLE " + detailTable + "(" + PasswordDatabase.primaryKeyColumn + " integer primary key autoincrement, " + parentIdColumn +
            " text, " + PasswordDatabase.titleColumn + " text, " + PasswordDatabase.typeColumn + " text, " + PasswordDatabase.valueColumn + " text);";
    /**
     * The temp entry table declares favour as int and image as blob, so it holds the plain
     * favourite number and raw PNG bytes; a quoted number written into an int column is stored as
     * an integer through column affinity.
     */
    private String createEntryTempTableSql = "CREATE TABLE " + entryTempTable + "(" + PasswordDatabase.idColumn + " integer primary key autoincrement, "
            + PasswordDatabase.folderColumn + " text, " + PasswordDatabase.nameColumn + " text, " + PasswordDatabase.favourColumn + " int, " + PasswordDatabase.changeColumn + " text, " +
            PasswordDatabase.imageColumn + " blob );";
    /**
     * Parent id and type are int here, so the plain queries can compare type with 5 and join on
     * a._id = b.field6 without decrypting anything.
     */
    private String createDetailTempTableSql = "CREATE TABLE " + detailTempTable + "(" + PasswordDatabase.primaryKeyColumn + " integer primary key autoincrement, " + parentIdColumn +
            " int, " + PasswordDatabase.titleColumn + " text, " + PasswordDatabase.typeColumn + " int, " + PasswordDatabase.valueColumn + " text);";
    /**
     * One key record is expected: saveKeyRecord updates the row with _id 1, and the blob getters
     * and importDatabase read the first row returned.
     */
    private String createKeyTableSql = "CREATE TABLE " + keyTable + "(" + keyIdColumn + " integer primary key autoincrement, " + cipherColumn + " blob, " +
            hashColumn + " blob, " + ivColumn + " blob );";
    /**
     * Secure shared data. Kept in memory only.
     **/
    //used for encryption/decryption, creation of new credentials, open database etc
    private AesCipher cipher;
    /**
     * The one IV used with cipher for every encrypt and decrypt call in the session, while
     * MainActivity.passwordHash supplies the key bytes; both fields stay null until setCipher is
     * called.
     */
    private IvParameterSpec ivSpec;
    //key record written back to keyTable on save
    private byte[] checkCipher, checkHash, checkIv;

    /**
     * Only stores the context; no file is opened until openDatabase.
     */
    public PasswordDatabase(Context context) {
        this.context = context;
    }

    //doubles single quotes so user text can be placed inside SQL string literals
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, which SQLite reads back as it's inside a quoted literal.
        // Only quotes are doubled, so % and _ still act as wildcards where the result goes into a
        // LIKE pattern.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Checks the structure and the password of a database file to import. If both match, copies the file over the main database.
     *
     * @return 2 if the file was copied, 1 if copying or opening failed, 3 if the table structure differs, 4 if the password is empty or wrong
     */
    public int importDatabase(String filePassword, String filePath) {
        // This local handle points at the file being imported and shadows the field, so the reads
        // below never go through the session's handle.
        SQLiteDatabase database;
        // ret stays 4 when the password is empty or the decrypted check does not match; the other
        // paths below set 1, 2 or 3.
        int ret = 4;
        try {
            //database file to import
            database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            //compare entry table columns with the expected structure
            String dbStructSignature = "";
            try {
                Cursor curs = database.rawQuery("pragma table_info(" + entryTable + ")", null);
                curs.moveToFirst();
                if (curs.moveToFirst()) {
                    do {
                        dbStructSignature = dbStructSignature + curs.getString(curs.getColumnIndex("name"));
                    } while (curs.moveToNext());
                }
                curs.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Exact string match: a renamed, reordered or extra column gives 3.
            if (dbStructSignature.equals("_idfield1field2field3field4field5")) {
                if (!filePassword.equals("")) {
                    byte[] fileHash = new byte[]{};
                    char[] charsPass = filePassword.toCharArray();

                    //Get password record from imported database
                    String pRecord = "SELECT * FROM " + keyTable;
                    // A file without tab3 makes rawQuery throw an SQLiteException, a subclass of
                    // android.database.SQLException, and the outer catch turns it into 1.
                    Cursor curs = database.rawQuery(pRecord, null);
                    // Only the first key record of the imported file is read. A file without one
                    // is no backup.
                    if (!curs.moveToFirst()) {
                        curs.close();
                        database.close();
                        return 3;
                    }
                    // The hash column serves as the salt for key derivation and is also the
                    // plaintext expected back from decrypting the cipher column.
                    byte[] fileSalt = curs.getBlob(curs.getColumnIndex(hashColumn));
                    byte[] fileCheck = curs.getBlob(curs.getColumnIndex(cipherColumn));
                    byte[] fileIv = curs.getBlob(curs.getColumnIndex(ivColumn));
                    curs.close();
                    database.close();
                    //Derive key from imported password
                    try {
                        // If derivation throws, fileHash stays an empty array and the check below
                        // is made with it.
                        fileHash = KeyUtils.deriveKey(charsPass, fileSalt);
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                        e.printStackTrace();
                    }
                    // Decrypt record of imported database to check if password is correct
                    //create initialization vector and AesCipher for imported file
                    AesCipher importCipher = new AesCipher();
                    IvParameterSpec importIv = new IvParameterSpec(fileIv);
                    byte[] decryptedCheck = importCipher.decrypt(fileCheck, fileHash, importIv);
                    // The password is accepted only when decrypting the stored check blob with the
                    // derived key and the file's IV gives back exactly the salt bytes; otherwise
                    // ret stays 4 and nothing is copied.
                    if (Arrays.equals(decryptedCheck, fileSalt)) {
                        //If password is correct trying to replace current database file by importing file
                        database.close();
                        // The main file is opened only to drop its temp tables and is then closed,
                        // so no helper holds it while it is overwritten.
                        this.openDatabase();
                        this.dropTempTables();
                        closeDatabase();
                        // 1 is kept unless the file is copied. Then 10 is set and mapped to 2
                        // below, and the session takes the imported file's key.
                        ret = 1;
                        try {
                            // The copy runs only when external storage is writable; the target is
                            // PassDB in the app's databases directory under the data directory.
                            File sd = Environment.getExternalStorageDirectory();
                            File data = Environment.getDataDirectory();
                            if (sd.canWrite()) {
                                String curDBPath = "//data//" + MainActivity.packageName + "//databases//" + databaseName;
                                File currentDB = new File(data, curDBPath);
                                File backupDB = new File(filePath);
                                // If the main database file does not exist, nothing is copied and
                                // ret stays 1.
                                if (currentDB.exists()) {
                                    // FileOutputStream without append truncates the main file, and
                                    // transferFrom is then asked to write the whole size of the
                                    // imported file starting at position 0.
                                    try (FileChannel src = new FileInputStream(backupDB).getChannel();
                                         FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                                        dst.transferFrom(src, 0, src.size());
                                    }
                                    ret = 10;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only 10 reaches this point, and it becomes 2. The session then switches
                        // to the imported file's cipher, IV and derived key, because its tables
                        // are encrypted with them and commitTempTables must decrypt them.
                        if (ret != 1) {
                            ret = 2;
                            //send new cipher and iv to PasswordDatabase for storage
                            setCipher(importCipher, importIv);
                            //send password hash to MainActivity for encryption
                            MainActivity.passwordHash = fileHash;
                        }
                    }
                }
            } else {
                // A structure mismatch returns 3 without reading the key table.
                database.close();
                ret = 3;
            }
            database.close();
        } catch (SQLException e) {
            // Opening or reading the import file failed, for example because the file is not an
            // SQLite database.
            ret = 1;
        }
        // Runs on every path: it reopens the main file and rebuilds the temp tables if tab1_temp
        // is gone. After a copy, they are decrypted from the imported tables with the new key. If
        // the drop ran but the copy failed, they are rebuilt from the unchanged file with the old
        // key. If tab1_temp still exists, commitTempTables returns at once.
        this.openDatabase();
        this.commitTempTables();
        return ret;
    }

    /**
     * Entry queries on the temp tables.
     *
     * @return cursor from database.rawQuery() command
     */

    public Cursor queryEntryById(int entryId) {
        // The id is quoted, but the integer primary key's affinity turns '12' into 12 before
        // comparing, so the row is found.
        String allRecordsSelection = "SELECT * FROM " + entryTempTable + " WHERE " + idColumn + " = '" + entryId + "'";
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * Builds the top-level list: one 'F' row per folder plus one 'I' row for each entry without a
     * folder. Ordering by spirit first puts all folders before the unfiled entries.
     */
    public Cursor queryEntriesGrouped(Boolean sortByChange) {
        String sortingHat;
        // A null Boolean throws on unboxing here, so callers must pass true or false. With true,
        // rows are ordered by the change text descending, and the fixed-width year-to-minute
        // format makes that text order follow the date.
        if (!sortByChange) {
            sortingHat = folderColumn;
        } else {
            sortingHat = changeColumn + " DESC";
        }
        // In a UNION the result columns take their names from the first SELECT, so an entry's name
        // comes back under field1 and its type-5 detail value under login. A folder row carries
        // the _id of one entry in that folder and null image and login. Because both kinds share
        // field1, ORDER BY field1 sorts folders by folder name and entries by entry name.
        String allRecordsSelection = "SELECT DISTINCT _id, 'F' AS " + spiritColumn + ", null AS " + imageColumn + ", " + folderColumn +
                ", null AS " + loginColumn + ", " + changeColumn + " FROM " + entryTempTable + " WHERE " + folderColumn + " NOT null GROUP BY " + folderColumn + " union SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ", a." +
                nameColumn + ", b." + valueColumn + ", " + changeColumn + " FROM " + entryTempTable + " a LEFT JOIN " + detailTempTable + " b ON (a._id = b." +
                parentIdColumn + ") AND ( b." + typeColumn + " = 5) WHERE " + folderColumn + " IS null ORDER BY " + spiritColumn +
                ", " + sortingHat;
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * type is pasted into the SQL unquoted, so it must be numeric text. The innermost query finds
     * values held by more than one detail of that type, the middle query finds the entries owning
     * such details, and the outer join lists each such entry with its value of that type. Rows are
     * sorted by value, so equal values sit together: two entries whose type-5 details both hold
     * bob come out as adjacent rows.
     */
    public Cursor queryDuplicateEntries(String type) {
        String selection = "SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ",  a." + nameColumn + " AS " + folderColumn
                + ", b." + valueColumn + " AS " + loginColumn +
                " FROM " + entryTempTable + " a  LEFT JOIN " + detailTempTable + " b ON (a._id = b." + parentIdColumn + ") AND ( b." + typeColumn +
                " = " + type + ") WHERE a._id IN "
                + "(SELECT a._id FROM " + entryTempTable + " a LEFT JOIN " + detailTempTable + " b ON a._id = b." + parentIdColumn +
                " WHERE b." + typeColumn + " = " + type + " AND b." + valueColumn + "   IN (SELECT " + valueColumn + " FROM " + detailTempTable + " WHERE " + typeColumn +
                "=" + type + " GROUP BY " + valueColumn + " HAVING count(*)>1) )" +
                "ORDER BY b." + valueColumn;
        return database.rawQuery(selection, null);
    }

    /**
     * Returns all entries with their login, sorted by folder or by change date (newest first).
     *
     * @return cursor from database.rawQuery() command
     */
    public Cursor queryEntriesSorted(Boolean sortByChange) {
        // sortByChange picks the order: folder name ascending, or change text descending. The LEFT
        // JOIN keeps entries with no type-5 detail, whose login is null, and lists an entry once
        // for each type-5 detail it has.
        String sortingHat;
        if (!sortByChange) {
            sortingHat = folderColumn;
        } else {
            sortingHat = changeColumn + " DESC";
        }
        String allFolderRecordsSelection = "SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ", a." + nameColumn + " AS " + folderColumn
                + ", b." + valueColumn + " AS " + loginColumn + ", " + changeColumn + " FROM " + entryTempTable + " a LEFT JOIN " + detailTempTable + " b" +
                " ON (a._id = b." + parentIdColumn + ") AND ( b." + typeColumn + " = 5) ORDER BY " + sortingHat;
        return database.rawQuery(allFolderRecordsSelection, null);
    }

    /**
     * Lists the entries of one folder, sorted by entry name or by newest change; sortingHat is
     * prefixed with a., giving a.field2 or a.field4 DESC. The folder name is escaped so that a
     * quote in it stays inside the literal.
     */
    public Cursor queryEntriesByFolder(String savedFolderName, Boolean sortByChange) {
        String sortingHat;
        if (!sortByChange) {
            sortingHat = nameColumn;
        } else {
            sortingHat = changeColumn + " DESC";
        }
        String allRecordsSelection = "SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ",  a." + nameColumn + " AS " + folderColumn
                + ", b." + valueColumn + " AS " + loginColumn + " FROM " + entryTempTable + " a  LEFT JOIN " +
                detailTempTable + " b ON (a._id = b." + parentIdColumn + ") AND ( b." + typeColumn + " = 5) WHERE " + folderColumn +
                " = '" + escapeSql(savedFolderName) + "' ORDER BY  a." + sortingHat;
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * Searches the text in folder, name and login of all entries.
     *
     * @return cursor from database.rawQuery() command
     */
    public Cursor searchEntries(String query) {
        // The same escaped text is matched as a substring of folder, name and login; by default
        // SQLite LIKE ignores case for ASCII letters. An entry appears once for each type-5
        // detail, and an entry without one can still match on folder or name with a null login.
        String escapedQuery = escapeSql(query);
        String searchSelection = "SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ",  a." + nameColumn + " AS " + folderColumn
                + ", b." + valueColumn + " AS " + loginColumn + " FROM " + entryTempTable + " a  LEFT JOIN " +
                detailTempTable + " b ON (a._id = b." + parentIdColumn + ") AND ( b." + typeColumn + " = 5) WHERE a." + folderColumn +
                " LIKE '%" + escapedQuery + "%' OR a." + nameColumn + " LIKE '%" + escapedQuery + "%' OR b." + valueColumn + " LIKE '%" + escapedQuery + "%'";
        return database.rawQuery(searchSelection, null);
    }

    /**
     * Returns favourite entries (favour equals 1) sorted by folder, or null if the temp table is missing.
     *
     * @return cursor from database.rawQuery() command
     */
    public Cursor queryFavourites() {
        // favour is an int in the temp table and the '1' literal is converted through column
        // affinity, so only entries whose favourite is exactly 1 match.
        String allRecordsSelection = "SELECT a._id, 'I' AS " + spiritColumn + ", a." + imageColumn + ", a." + nameColumn + " AS " + folderColumn
                + ", b." + valueColumn + " AS " + loginColumn
                + " FROM " + entryTempTable + " a LEFT JOIN " + detailTempTable + " b "
                + " ON (a._id = b." + parentIdColumn + ")"
                + " AND ( b." + typeColumn + " = 5) "
                + " WHERE " + favourColumn + " = '1' ORDER BY  "
                + folderColumn;
        Cursor c = null;
        // Callers get null instead of a cursor when tab1_temp does not exist, for example before
        // commitTempTables or after dropTempTables.
        if (!isTempTableMissing()) {
            c = database.rawQuery(allRecordsSelection, null);
        }
        return c;
    }

    /**
     * Selects distinct folder names from the entries table.
     *
     * @return cursor from database.rawQuery() command
     */
    public Cursor queryFolderNames() {
        // GROUP BY yields one row per non-null folder, and its _id, taken from one entry of that
        // folder, gives the cursor the _id column that Android's CursorAdapter expects.
        String allRecordsSelection = "SELECT DISTINCT _id, " + folderColumn + " FROM " + entryTempTable +
                " WHERE " + folderColumn + " NOT null GROUP BY " + folderColumn;

        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * One row per distinct type-5 value, carrying the _id of one detail that holds it.
     */
    public Cursor queryDistinctLogins() {
        String allRecordsSelection = "SELECT DISTINCT _id, " + valueColumn + " FROM " + detailTempTable +
                " WHERE " + typeColumn + " = 5 GROUP BY " + valueColumn;
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * All plain detail rows of one entry; the quoted parent id is converted to an integer by the
     * int column before comparing.
     */
    public Cursor queryDetailsByEntry(int entryId) {
        String allRecordsSelection = "SELECT * FROM " + detailTempTable + " WHERE " + parentIdColumn + " = '" + entryId + "'";
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * Returns only the detail ids. deleteEntry uses them, and so does updateEntry, which pairs
     * them with list items by cursor position.
     */
    private Cursor queryDetailIdsByEntry(int entryId) {
        String allRecordsSelection = "SELECT " + primaryKeyColumn + " FROM " + detailTempTable + " WHERE " + parentIdColumn + " = '" + entryId + "'";
        return database.rawQuery(allRecordsSelection, null);
    }

    /**
     * Edit entry favourite flag in the plain and the encrypted entry tables.
     *
     * @param entryId  id of entry
     * @param favour new value
     */
    public void setFavour(int entryId, int favour) {
        // The plain copy gets the number, and the encrypted copy gets it as IntCodec bytes,
        // encrypted and Base64-encoded. Both updates share one transaction, so both copies change
        // or neither does; setCipher must have run first.
        ContentValues updateTempContentValues = new ContentValues();
        updateTempContentValues.put(favourColumn, favour);
        String encFavour = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(favour), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        ContentValues updateEntContentValues = new ContentValues();
        updateEntContentValues.put(favourColumn, encFavour);
        database.beginTransaction();
        try {
            database.update(entryTempTable, updateTempContentValues, idColumn + " = ?", new String[]{String.valueOf(entryId)});
            database.update(entryTable, updateEntContentValues, idColumn + " = ?", new String[]{String.valueOf(entryId)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Edit entry logo method. Add user picture to selected from list.
     *
     * @param entryId  id of entry
     * @param image new value
     */
    public void setImage(int entryId, Bitmap image) {
        // A null image clears both copies: encImg and updateTempContent stay null, and null is
        // written to tab1 and tab1_temp. Otherwise the temp copy keeps raw PNG bytes and the
        // encrypted copy keeps Base64 text of the encrypted PNG.
        String encImg = null;
        byte[] updateTempContent = null;
        ContentValues updateEntContentValues = new ContentValues();
        ContentValues updateTempContentValues = new ContentValues();
        if (image != null) {
            try {
                encImg = Base64.encodeToString(cipher.encrypt(BitmapUtils.encodePng(image), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //save unencrypted image to temp_tab while user logged
            updateTempContent = BitmapUtils.encodePng(image);
        }
        updateEntContentValues.put(imageColumn, encImg);
        //save unencrypted image to temp_tab while user logged
        updateTempContentValues.put(imageColumn, updateTempContent);
        database.update(entryTempTable, updateTempContentValues, idColumn + " = ?", new String[]{String.valueOf(entryId)});
        database.update(entryTable, updateEntContentValues, idColumn + " = ?", new String[]{String.valueOf(entryId)});
    }

    /**
     * Delete entry method. Delete selected entry from table entries. Important: delete ALL subsequent credentials from table credentials.
     *
     * @param entryId id of entry
     */
    public void deleteEntry(int entryId) {
        // Detail ids are read from the temp table because there the parent id is a plain number,
        // while the encrypted parent ids are ciphertext and cannot be matched in SQL. The ids are
        // the same in both tables because commitTempTables copies each _id across.
        Cursor entriesToDelete = queryDetailIdsByEntry(entryId);
        entriesToDelete.moveToFirst();
        ArrayList<String> ids = new ArrayList<>();
        if (entriesToDelete.moveToFirst()) {
            do {
                ids.add(String.valueOf(entriesToDelete.getInt(entriesToDelete.getColumnIndex(primaryKeyColumn))));
            } while (entriesToDelete.moveToNext());
        }
        entriesToDelete.close();
        // Example: ids 8 and 9 give "8, 9". An entry without details gives an empty list, and IN
        // () then matches no row.
        String idsStr = TextUtils.join(", ", ids);
        // All four deletes share one transaction, so a failure leaves both copies as they were.
        database.beginTransaction();
        try {
            database.execSQL(String.format("DELETE FROM " + detailTable + " " + "WHERE " + primaryKeyColumn + " IN (%s);", idsStr));
            database.delete(detailTempTable, parentIdColumn + " = " + entryId, null);
            database.delete(entryTempTable, idColumn + " = " + entryId, null);
            database.delete(entryTable, idColumn + " = " + entryId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates an entry and its details in the plain and the encrypted tables.
     * Existing detail rows are overwritten, surplus rows are deleted, missing rows are inserted.
     *
     * @param entryId      id of entry
     * @param updateRecord updated value of item in entry table
     * @param updateDetail updated credentials list
     */
    public void updateEntry(int entryId, IconEntry updateRecord, List<EntryRecord> updateDetail) {
        // encrypting changed entry settings to update copy of database (table_ent)
        ItemDetails itemDetails = new ItemDetails();

        // Stamped into both copies as the new change date; the fixed-width, year-first format
        // keeps the text order in step with time for the change sorts.
        String changeDate = (String) DateFormat.format("yyyy.MM.dd  kk:mm", new Date());

        // A null folder or name leaves the encrypted field null, matching the null written to
        // tab1_temp.
        if (updateRecord.folder != null) {
            try {
                itemDetails.folder = Base64.encodeToString(cipher.encrypt(updateRecord.folder.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (updateRecord.name != null) {
            try {
                itemDetails.name = Base64.encodeToString(cipher.encrypt(updateRecord.name.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // favourite is an int, so it goes through IntCodec.toBytes before encryption;
        // commitTempTables reverses this with IntCodec.toInt.
        itemDetails.favourite = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(updateRecord.favourite), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);

        try {
            itemDetails.changeDate = Base64.encodeToString(cipher.encrypt(changeDate.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (updateRecord.icon != null) {
            itemDetails.icon = Base64.encodeToString(cipher.encrypt(BitmapUtils.encodePng(updateRecord.icon), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        }

        // The field mapping is the same in both tables: folder to field1, name to field2,
        // favourite to field3, the date to field4 and the PNG icon to field5. ItemDetails carries
        // the encrypted strings as folder, name, favourite, changeDate and icon in that order.
        ContentValues updateEntryValues = new ContentValues();
        ContentValues updateEntryValuesEncr = new ContentValues();
        updateEntryValues.put(folderColumn, updateRecord.folder);
        updateEntryValues.put(nameColumn, updateRecord.name);
        updateEntryValues.put(favourColumn, updateRecord.favourite);
        updateEntryValues.put(changeColumn, changeDate);
        // The plain copy keeps raw PNG bytes; a null icon writes SQL null to the blob column.
        if (updateRecord.icon != null) {
            updateEntryValues.put(imageColumn, BitmapUtils.encodePng(updateRecord.icon));
        } else {
            updateEntryValues.put(imageColumn, (byte[]) null);
        }
        updateEntryValuesEncr.put(folderColumn, itemDetails.folder);
        updateEntryValuesEncr.put(nameColumn, itemDetails.name);
        updateEntryValuesEncr.put(favourColumn, itemDetails.favourite);
        updateEntryValuesEncr.put(changeColumn, itemDetails.changeDate);
        updateEntryValuesEncr.put(imageColumn, itemDetails.icon);
        // The entry row of both copies is updated in its own transaction, which is committed
        // before any detail row is touched.
        database.beginTransaction();
        try {
            database.update(entryTempTable, updateEntryValues, idColumn + " = ?", new String[]{String.valueOf(entryId)});
            database.update(entryTable, updateEntryValuesEncr, idColumn + " = ?", new String[]{String.valueOf(entryId)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        Cursor idsToUpdate;
        ArrayList<String> idConditions;
        //WHEN _id = 324 THEN 3 WHEN _id = 321 THEN 5 WHEN _id = 322 THEN 9 WHEN _id = 323 THEN 15;
        String parentIdCases = "";
        String titleCases = "";
        String typeCases = "";
        String valueCases = "";
        String parentIdCasesEnc = "";
        String titleCasesEnc = "";
        String typeCasesEnc = "";
        String valueCasesEnc = "";
        CredentialRecord update;
        // The existing detail ids of the entry are paired with updateDetail items by position: the
        // i-th cursor row receives the i-th item.
        idsToUpdate = queryDetailIdsByEntry(entryId);
        idsToUpdate.moveToFirst();

        update = new CredentialRecord();
        // When there are at least as many rows as items, the first rows are overwritten and the
        // surplus rows are deleted. Example: 4 rows and 2 items rewrite the first two rows and
        // delete the last two.
        if (idsToUpdate.getCount() >= updateDetail.size()) {
            idConditions = new ArrayList<>();
            for (int i = 0; i < updateDetail.size(); i++) {
                // Each item adds a WHEN id THEN value branch to one CASE per column, so a single
                // UPDATE per table rewrites every paired row. Plain title and value are escaped
                // and quoted, while parent id and type go in as bare numbers.
                parentIdCases = parentIdCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN " + entryId;
                titleCases = titleCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + escapeSql(updateDetail.get(i).title) + "' ";
                typeCases = typeCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN " + updateDetail.get(i).type;
                valueCases = valueCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + escapeSql(updateDetail.get(i).value) + "' ";
                try {
                    // The encrypted strings are later quoted without escaping: Base64 output holds
                    // letters, digits, +, / and = plus line breaks, and none of these ends an SQL
                    // string literal.
                    update.parentId = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(entryId), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.title = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).title.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.type = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(updateDetail.get(i).type), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.value = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).value.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                parentIdCasesEnc = parentIdCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.parentId + "' ";
                titleCasesEnc = titleCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.title + "' ";
                typeCasesEnc = typeCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.type + "' ";
                valueCasesEnc = valueCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.value + "' ";
                // These conditions are joined with or into the WHERE clause, which limits both
                // UPDATE statements to exactly the paired ids.
                idConditions.add("_id=" + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)));
                idsToUpdate.moveToNext();
            }

            String updateSql = "";
            String updateSqlTemp = "";
            // An empty item list builds no UPDATE; every existing row then falls to the delete
            // step below.
            if (updateDetail.size() != 0) {
                String idConditionsStr = TextUtils.join(" or ", idConditions);
                //пишем данные в существующие строки
                updateSqlTemp = "UPDATE " + detailTempTable + " SET " + parentIdColumn + " = CASE " + primaryKeyColumn + " " + parentIdCases + " END, "
                        + titleColumn + " = CASE " + primaryKeyColumn + " " + titleCases + " END, "
                        + typeColumn + " = CASE " + primaryKeyColumn + " " + typeCases + " END, "
                        + valueColumn + " = CASE " + primaryKeyColumn + " " + valueCases + " END WHERE " + idConditionsStr;

                updateSql = "UPDATE " + detailTable + " SET " + parentIdColumn + " = CASE " + primaryKeyColumn + " " + parentIdCasesEnc + " END, "
                        + titleColumn + " = CASE " + primaryKeyColumn + " " + titleCasesEnc + " END, "
                        + typeColumn + " = CASE " + primaryKeyColumn + " " + typeCasesEnc + " END, "
                        + valueColumn + " = CASE " + primaryKeyColumn + " " + valueCasesEnc + " END WHERE " + idConditionsStr;
            }

            ArrayList<String> idsToDelete = new ArrayList<>();
            // After the loop the cursor sits on the first unpaired row, so this loop collects the
            // surplus ids. Example: with 4 rows and 2 items the position is 2, and the rows at
            // index 2 and 3 are collected.
            for (int i = idsToUpdate.getPosition(); i < idsToUpdate.getCount(); i++) {
                idsToDelete.add(idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)));
                idsToUpdate.moveToNext();
            }
            String idsToDeleteStr = TextUtils.join(", ", idsToDelete);
            // The updates and deletes of both detail tables share one transaction.
            database.beginTransaction();
            try {
                if (updateDetail.size() != 0) {
                    database.execSQL(updateSqlTemp);
                    database.execSQL(updateSql);
                }
                if (idsToDelete.size() > 0) {
                    database.execSQL(String.format("DELETE FROM " + detailTempTable + " " + "WHERE " + primaryKeyColumn + " IN (%s);", idsToDeleteStr));
                    database.execSQL(String.format("DELETE FROM " + detailTable + " " + "WHERE " + primaryKeyColumn + " IN (%s);", idsToDeleteStr));
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            idsToUpdate.close();
        } else {
            // With fewer rows than items, every existing row is overwritten with the item at its
            // position and the remaining items are inserted. Example: 1 row and 3 items rewrite
            // that row with item 0 and insert items 1 and 2.
            idConditions = new ArrayList<>();
            for (int i = 0; i < idsToUpdate.getCount(); i++) {
                parentIdCases = parentIdCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN " + entryId;
                titleCases = titleCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + escapeSql(updateDetail.get(i).title) + "' ";
                typeCases = typeCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN " + updateDetail.get(i).type;
                valueCases = valueCases + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + escapeSql(updateDetail.get(i).value) + "' ";
                try {
                    update.parentId = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(entryId), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.title = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).title.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.type = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(updateDetail.get(i).type), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.value = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).value.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                parentIdCasesEnc = parentIdCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.parentId + "' ";
                titleCasesEnc = titleCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.title + "' ";
                typeCasesEnc = typeCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.type + "' ";
                valueCasesEnc = valueCasesEnc + " WHEN " + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)) + " THEN '" + update.value + "' ";
                idConditions.add("_id=" + idsToUpdate.getString(idsToUpdate.getColumnIndex(primaryKeyColumn)));
                idsToUpdate.moveToNext();
            }

            String updateSql = "";
            String updateSqlTemp = "";
            // An entry with no detail rows builds no UPDATE and only inserts.
            if (idsToUpdate.getCount() != 0) {
                String idConditionsStr = TextUtils.join(" or ", idConditions);
                //пишем данные в существующие строки
                updateSqlTemp = "UPDATE " + detailTempTable + " SET " + parentIdColumn + " = CASE " + primaryKeyColumn + " " + parentIdCases + " END, "
                        + titleColumn + " = CASE " + primaryKeyColumn + " " + titleCases + " END, "
                        + typeColumn + " = CASE " + primaryKeyColumn + " " + typeCases + " END, "
                        + valueColumn + " = CASE " + primaryKeyColumn + " " + valueCases + " END WHERE " + idConditionsStr;

                updateSql = "UPDATE " + detailTable + " SET " + parentIdColumn + " = CASE " + primaryKeyColumn + " " + parentIdCasesEnc + " END, "
                        + titleColumn + " = CASE " + primaryKeyColumn + " " + titleCasesEnc + " END, "
                        + typeColumn + " = CASE " + primaryKeyColumn + " " + typeCasesEnc + " END, "
                        + valueColumn + " = CASE " + primaryKeyColumn + " " + valueCasesEnc + " END WHERE " + idConditionsStr;

            }

            //details without an existing row are inserted
            ArrayList<String> valuesTemp = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            // The cursor position now equals the number of existing rows, so insertion starts with
            // the first item that had no row.
            for (int i = idsToUpdate.getPosition(); i < updateDetail.size(); i++) {
                // Parent id and type are quoted here; the int columns of tab2_temp store them as
                // integers.
                valuesTemp.add("('" + entryId + "', '" + escapeSql(updateDetail.get(i).title) + "', '" + updateDetail.get(i).type + "', '" + escapeSql(updateDetail.get(i).value) + "')");
                try {
                    update.parentId = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(entryId), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.title = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).title.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.type = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(updateDetail.get(i).type), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    update.value = Base64.encodeToString(cipher.encrypt(updateDetail.get(i).value.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                values.add("('" + update.parentId + "', '" + update.title + "', '" + update.type + "', '" + update.value + "')");
                idsToUpdate.moveToNext();
            }
            String insertValuesTemp = TextUtils.join(", ", valuesTemp);
            String insertSqlTemp = "INSERT INTO " + detailTempTable + " (" + parentIdColumn + ", " + titleColumn + ", " + typeColumn + ", " + valueColumn + ") VALUES" +
                    insertValuesTemp;
            String insertValues = TextUtils.join(", ", values);
            String insertSql = "INSERT INTO " + detailTable + " (" + parentIdColumn + ", " + titleColumn + ", " + typeColumn + ", " + valueColumn + ") VALUES" +
                    insertValues;

            database.beginTransaction();
            try {
                if (idsToUpdate.getCount() != 0) {
                    database.execSQL(updateSqlTemp);
                    database.execSQL(updateSql);
                }
                // Both INSERT statements always run in this branch: there are more items than
                // rows, so each VALUES list holds at least one tuple.
                database.execSQL(insertSqlTemp);
                database.execSQL(insertSql);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            idsToUpdate.close();
        }

    }

    /**
     * Adds an entry and its details to both copies. An empty importedDate stamps the current time;
     * any other text is stored as the change date. A null folder, name, title or value is
     * stored as SQL null in both copies.
     */
    public void insertEntry(IconEntry insertIconEntry, List<EntryRecord> insertEntryRecords, String importedDate) {
        // encrypting new entry settings to update copy of database (table_ent)
        String changeDate = "";

        // importedDate must not be null, since equals is called on it.
        if (importedDate.equals(""))
            changeDate = (String) DateFormat.format("yyyy.MM.dd  kk:mm", new Date());
        else
            changeDate = importedDate;

        ItemDetails itemDetails = new ItemDetails();

        if (insertIconEntry.folder != null) {
            try {
                itemDetails.folder = Base64.encodeToString(cipher.encrypt(insertIconEntry.folder.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            itemDetails.folder = null;
        }
        if (insertIconEntry.name != null) {
            try {
                itemDetails.name = Base64.encodeToString(cipher.encrypt(insertIconEntry.name.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            itemDetails.name = null;
        }
        itemDetails.favourite = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(insertIconEntry.favourite), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        try {
            itemDetails.changeDate = Base64.encodeToString(cipher.encrypt(changeDate.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (insertIconEntry.icon != null) {
            itemDetails.icon = Base64.encodeToString(cipher.encrypt(BitmapUtils.encodePng(insertIconEntry.icon), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
        } else
            itemDetails.icon = null;


        // table_ent holds the plain values and goes to tab1_temp; table_tmp holds the encrypted
        // strings and goes to tab1.
        ContentValues table_ent = new ContentValues();
        ContentValues table_tmp = new ContentValues();
        table_ent.put(folderColumn, insertIconEntry.folder);
        table_ent.put(nameColumn, insertIconEntry.name);
        table_ent.put(favourColumn, insertIconEntry.favourite);
        table_ent.put(changeColumn, changeDate);
        if (insertIconEntry.icon != null) {
            table_ent.put(imageColumn, BitmapUtils.encodePng(insertIconEntry.icon));
        } else {
            table_ent.put(imageColumn, (byte[]) null);
        }
        table_tmp.put(folderColumn, itemDetails.folder);
        table_tmp.put(nameColumn, itemDetails.name);
        table_tmp.put(favourColumn, itemDetails.favourite);
        table_tmp.put(changeColumn, itemDetails.changeDate);
        table_tmp.put(imageColumn, itemDetails.icon);

        CredentialRecord insert;

        // Each copy gets one new row inside one transaction. commitTempTables seeded tab1_temp's
        // counter from tab1's, and each insert adds a row to both, so the two autoincrement ids
        // come out equal. That is why getEntrySequence on tab1 also names the new tab1_temp row.
        database.beginTransaction();
        try {
            database.insert(entryTable, null, table_tmp);
            database.insert(entryTempTable, null, table_ent);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        //id of the new entry, used as parent id of its details
        int entIndex = getEntrySequence();

        // An empty record list skips the detail inserts, so no INSERT with an empty VALUES list is
        // built.
        if (insertEntryRecords.size() != 0) {
            ArrayList<String> values_tmp = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < insertEntryRecords.size(); i++) {
                insert = new CredentialRecord();
                // The parent id is the new entry's id, encrypted like any other int field.
                insert.parentId = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(entIndex), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                if (insertEntryRecords.get(i).title != null) {
                    try {
                        insert.title = Base64.encodeToString(cipher.encrypt(insertEntryRecords.get(i).title.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    insert.title = null;
                }
                insert.type = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(insertEntryRecords.get(i).type), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                if (insertEntryRecords.get(i).value != null) {
                    try {
                        insert.value = Base64.encodeToString(cipher.encrypt(insertEntryRecords.get(i).value.getBytes("UTF-8"), MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    insert.value = null;
                }

                // Builds the SQL literals for the plain row: a null title or value becomes the
                // bare null keyword, and any other text is escaped and quoted.
                String titleLiteral = "", typeLiteral = "", valueLiteral = "";
                if (insertEntryRecords.get(i).title == null)
                    titleLiteral = "null, ";
                else
                    titleLiteral = "'" + escapeSql(insertEntryRecords.get(i).title) + "', ";

                typeLiteral = "'" + insertEntryRecords.get(i).type + "', ";

                if (insertEntryRecords.get(i).value == null)
                    valueLiteral = "null)";
                else
                    valueLiteral = "'" + escapeSql(insertEntryRecords.get(i).value) + "')";

                // The parent id and type are written quoted, and the int columns of tab2_temp
                // convert them back to integers.
                values_tmp.add("('" + entIndex + "', " + titleLiteral + typeLiteral + valueLiteral);

                // The same literals for the encrypted row; Base64 text needs no escaping inside
                // quotes.
                if (insert.title == null)
                    titleLiteral = "null, ";
                else
                    titleLiteral = "'" + insert.title + "', ";


                if (insert.value == null)
                    valueLiteral = "null)";
                else
                    valueLiteral = "'" + insert.value + "')";

                values.add("('" + insert.parentId + "', " + titleLiteral + "'" + insert.type + "', " + valueLiteral);

            }

            String insert_values_tmp = TextUtils.join(", ", values_tmp);
            String insertWhereClauseTemp = "INSERT INTO " + detailTempTable + "(" + parentIdColumn + ", " + titleColumn + ", " + typeColumn + ", " + valueColumn + ") " + "VALUES" + insert_values_tmp;
            String insert_values = TextUtils.join(", ", values);//create list with values for insert it to detail table for current new entry
            String insertWhereClause = "INSERT INTO " + detailTable + "(" + parentIdColumn + ", " + titleColumn + ", " + typeColumn + ", " + valueColumn + ") " + "VALUES" + insert_values;
            // Both detail INSERT statements share one transaction, separate from the entry insert
            // above.
            database.beginTransaction();
            try {
                database.execSQL(insertWhereClauseTemp);
                database.execSQL(insertWhereClause);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }


    }

    /**
     * Deletes the file named PassDB through the Context; the handle held in database is not closed
     * here.
     */
    void deleteDatabaseFile() {
        context.deleteDatabase(databaseName);
    }

    /**
     * Must run before any method that encrypts or decrypts; importDatabase also calls it to switch
     * to an imported file's cipher and IV.
     */
    public void setCipher(AesCipher cipherE, IvParameterSpec iv) {
        cipher = cipherE;
        ivSpec = iv;
    }

    /**
     * Only stores the arrays; saveChanges writes them into the key row.
     */
    public void setCheckData(byte[] cipher, byte[] hash, byte[] iv) {
        checkCipher = cipher;
        checkHash = hash;
        checkIv = iv;
    }

    /**
     * Method to update or insert a new record into keyTable.
     *
     * @param cipher password cipher
     * @param hash   password hash
     * @param iv     session initialization vector
     * @param update specify true to update a record
     */
    public void saveKeyRecord(byte[] cipher, byte[] hash, byte[] iv, boolean update) {
        // With update true, the row whose _id is 1 is rewritten, and nothing changes if that row
        // does not exist; with false, a new row with the next autoincrement id is inserted.
        ContentValues newValues = new ContentValues();
        newValues.put(cipherColumn, cipher);
        newValues.put(hashColumn, hash);
        newValues.put(ivColumn, iv);

        if (update) {
            database.update(keyTable, newValues, "_id=1", null);
        } else {
            database.insert(keyTable, null, newValues);
        }
    }

    /**
     * Methods for handling database connection.
     **/

    public void openDatabase() {
        // On a file without tables, SQLiteOpenHelper calls onCreate, which makes tab1, tab2 and
        // tab3; only commitTempTables and importCsv make the temp tables.
        dbHelper = new DbHelper(context, databaseName, null, dbVersion);
        database = dbHelper.getWritableDatabase();
    }

    public void closeDatabase() {
        // The null check lets this be called before any openDatabase.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    public void dropTempTables() {
        // IF EXISTS lets this run when the tables are already gone.
        database.execSQL("DROP TABLE IF EXISTS " + entryTempTable);
        database.execSQL("DROP TABLE IF EXISTS " + detailTempTable);
    }

    /**
     * onCreate makes only the encrypted and key tables, so the temp tables exist only after
     * commitTempTables or importCsv has built them.
     */
    private class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createEntryTableSql);
            db.execSQL(createDetailTableSql);
            db.execSQL(createKeyTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Пока ничего не делаем
        }
    }

    public Boolean isTempTableMissing() {

        // Counts sqlite_master rows named tab1_temp; only the entry temp table is checked.
        String selection = "SELECT COUNT('name') as count FROM sqlite_master WHERE name='" + entryTempTable + "'";
        Cursor curs = database.rawQuery(selection, null);
        curs.moveToFirst();
        Boolean isMissing = (curs.getInt(curs.getColumnIndex("count")) == 0);
        curs.close();
        return isMissing;
    }


    /**
     * Creates the temp tables with decrypted copies of the encrypted tables, if they are missing.
     */
    public void commitTempTables() {
        // The empty if body means: go on when tab1_temp is gone, otherwise return and keep the
        // existing temp tables.
        if (isTempTableMissing()) {
        }else return;

        database.beginTransaction();
        try{
        // Both drops run despite the check, so a leftover tab2_temp without tab1_temp is replaced
        // as well.
        database.execSQL("DROP TABLE IF EXISTS " + entryTempTable);
        database.execSQL("DROP TABLE IF EXISTS " + detailTempTable);
        database.execSQL(createEntryTempTableSql);
        database.execSQL(createDetailTempTableSql);

        // Seeds the temp tables' autoincrement counters with the encrypted tables' last ids, so
        // later inserts give each new row the same id in both copies. Example: if tab1's seq is 7,
        // the next entry becomes 8 in both tab1 and tab1_temp.
        database.execSQL("INSERT INTO sqlite_sequence(name,seq) VALUES ('" + entryTempTable + "', '" + getEntrySequence() + "')");
        database.execSQL("INSERT INTO sqlite_sequence(name,seq) VALUES ('" + detailTempTable + "', '" + getDetailSequence() + "')");

        String selection = "SELECT * FROM " + entryTable;
        // Each non-null encrypted field is Base64-decoded and decrypted with the session cipher,
        // MainActivity.passwordHash and ivSpec; a null field stays null.
        Cursor curs = database.rawQuery(selection, null);

        curs.moveToFirst();

        if (curs.moveToFirst()) {
            // favourite is declared outside the loop, so a row with a null favour field takes the
            // previous row's value, or 0 for the first row.
            int favourite = 0;
            do {
                String folder = null, name = null, changeDate = null;
                byte[] icon = null;
                // The id is copied unchanged, which keeps the ids of the two copies equal.
                int entryId = curs.getInt(curs.getColumnIndex(idColumn));
                if (curs.getString(curs.getColumnIndex(folderColumn)) != null) {
                    // new String uses the platform charset, which is UTF-8 on Android and matches
                    // the UTF-8 bytes encrypted on write.
                    folder = new String(cipher.decrypt(Base64.decode(curs.getString(curs.getColumnIndex(folderColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs.getString(curs.getColumnIndex(nameColumn)) != null) {
                    name = new String(cipher.decrypt(Base64.decode(curs.getString(curs.getColumnIndex(nameColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs.getString(curs.getColumnIndex(favourColumn)) != null) {
                    favourite = IntCodec.toInt(cipher.decrypt(Base64.decode(curs.getString(curs.getColumnIndex(favourColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs.getString(curs.getColumnIndex(changeColumn)) != null) {
                    changeDate = new String(cipher.decrypt(Base64.decode(curs.getString(curs.getColumnIndex(changeColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs.getString(curs.getColumnIndex(imageColumn)) != null) {
                    // The icon stays as raw decrypted PNG bytes for the blob column.
                    icon = cipher.decrypt(Base64.decode(curs.getString(curs.getColumnIndex(imageColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec);
                }
                ContentValues table_tmp = new ContentValues();
                table_tmp.put(idColumn, entryId);
                table_tmp.put(folderColumn, folder);
                table_tmp.put(nameColumn, name);
                table_tmp.put(favourColumn, favourite);
                table_tmp.put(changeColumn, changeDate);
                table_tmp.put(imageColumn, icon);
                database.insert(entryTempTable, null, table_tmp);


            } while (curs.moveToNext());
        }
        curs.close();
        String selection2 = "SELECT * FROM " + detailTable;
        Cursor curs2 = database.rawQuery(selection2, null);

        curs2.moveToFirst();
        if (curs2.moveToFirst()) {
            // type and parentId also carry over from the previous row when their field is null.
            int type = 0, parentId = 0;
            do {
                String title = null, value = null;
                int detailId = curs2.getInt(curs2.getColumnIndex(primaryKeyColumn));
                if (curs2.getString(curs2.getColumnIndex(parentIdColumn)) != null) {
                    parentId = IntCodec.toInt(cipher.decrypt(Base64.decode(curs2.getString(curs2.getColumnIndex(parentIdColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs2.getString(curs2.getColumnIndex(titleColumn)) != null) {
                    title = new String(cipher.decrypt(Base64.decode(curs2.getString(curs2.getColumnIndex(titleColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs2.getString(curs2.getColumnIndex(typeColumn)) != null) {
                    type = IntCodec.toInt(cipher.decrypt(Base64.decode(curs2.getString(curs2.getColumnIndex(typeColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                if (curs2.getString(curs2.getColumnIndex(valueColumn)) != null) {
                    value = new String(cipher.decrypt(Base64.decode(curs2.getString(curs2.getColumnIndex(valueColumn)), Base64.DEFAULT), MainActivity.passwordHash, ivSpec));
                }
                ContentValues table_tmp = new ContentValues();
                table_tmp.put(primaryKeyColumn, detailId);
                table_tmp.put(parentIdColumn, parentId);
                table_tmp.put(titleColumn, title);
                table_tmp.put(typeColumn, type);
                table_tmp.put(valueColumn, value);
                database.insert(detailTempTable, null, table_tmp);
            } while (curs2.moveToNext());
        }
        curs2.close();
        // All drops, creates and inserts sit in one transaction; if anything throws before this
        // point, the rollback also undoes the table creation, because SQLite DDL is transactional.
        database.setTransactionSuccessful();
        }
        finally{
            database.endTransaction();
        }
    }

    /**
     * Copies the main database file into the given directory.
     *
     * @return 2 if the copy succeeded, 1 if it failed
     */
    public int backupDatabase(String backupDirPath) {
        // Stamps the file name as zpbackup_ followed by day-month-year and hour-minute, with no
        // extension.
        String dateExt = (String) DateFormat.format("dd-MM-yyyy_kk-mm", new Date());
        int ret = 1;
        // The temp tables are dropped first, so the copy holds only the encrypted and key tables;
        // commitTempTables at the end rebuilds them from tab1 and tab2.
        dropTempTables();
        try {
            File data = Environment.getDataDirectory();
            String curDBPath = "//data//" + MainActivity.packageName + "//databases//" + databaseName;
            String backupDBPath = "zpbackup" + "_" + dateExt;
            File currentDB = new File(data, curDBPath);
            File backupDB = new File(backupDirPath, backupDBPath);
            if (currentDB.exists()) {
                // FileOutputStream creates or truncates the target, and transferFrom is asked for
                // the whole source size starting at position 0.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
            ret = 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 10 marks success and becomes 2; an exception keeps 1.
        if (ret != 1)
            ret = 2;
        commitTempTables();
        return ret;
    }

    /**
     * Selects all entries with their details and builds csv lines.
     *
     * @return list of strings with items from all rows in database for export to .csv file
     */
    public List<String> buildCsvRows() {

        // Left-joins every plain entry with all its details, ordered by entry id and then detail
        // id. An entry's details therefore come out together, and an entry with no details gives
        // one row whose Title, Type and Value are null.
        String selection = "SELECT  a._id, a." + folderColumn + " as 'Folder', a." + nameColumn + " as 'Name', a." + favourColumn +
                " as 'Favour', a." + changeColumn + " as 'Change', b." + titleColumn + " as 'Title', b." + typeColumn + " as 'Type' , b." + valueColumn + " as 'Value'" + " from " + entryTempTable +
                " a left join " + detailTempTable + " b on (a._id = b." + parentIdColumn + ") " + " ORDER BY a._id, b._id";

        Cursor c = database.rawQuery(selection, null);

        c.moveToFirst();
        List<String> rows = new ArrayList<>();
        // The header row; importCsv skips any line exactly equal to it.
        rows.add("Folder" + ";" + "Name" + ";" + "Favour" + ";" + "Change" + ";" + "Title" + ";" + "Type" + ";" + "Value");
        if (c.moveToFirst()) {
            do {
                // Null text fields are written as the word null, and a null Favour or Type as 0.
                // importCsv reads "null" back as null. A text holding ';' is quoted by csvField.
                rows.add(csvField(c.getString(c.getColumnIndex("Folder"))) + ";" + csvField(c.getString(c.getColumnIndex("Name"))) + ";" + String.valueOf(c.getInt(c.getColumnIndex("Favour")))
                        + ";" + csvField(c.getString(c.getColumnIndex("Change"))) + ";" + csvField(c.getString(c.getColumnIndex("Title"))) + ";" + String.valueOf(c.getInt(c.getColumnIndex("Type")))
                        + ";" + csvField(c.getString(c.getColumnIndex("Value")))
                );
            } while (c.moveToNext());
        }
        c.close();
        return rows;
    }

    //a text holding ';' is written in double quotes, its own quotes doubled, so it stays one field
    private static String csvField(String value) {
        // Example: a;b"c becomes "a;b""c", while a text without ';' is returned unchanged, quotes
        // included.
        return value != null && value.contains(";") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    //splits a line written by buildCsvRows; a line of 7 fields at every ';' holds no quoted field
    private static String[] splitCsvLine(String line) {
        // The -1 limit keeps trailing empty fields, so a line ending in ;; still counts them. Any
        // other count means a quoted ';' split the line, and the character scan below is used
        // instead. Example: "x;y";n;0;c;t;5;v splits into 8 pieces here but scans into 7 fields,
        // the first being x;y.
        String[] fields = line.split(";", -1);
        if (fields.length == 7) return fields;
        List<String> quotedFields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Inside quotes, a doubled quote stands for one literal quote.
            if (ch == '"' && inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append(ch);
                i++;
            } else if (ch == '"' && (inQuotes || field.length() == 0)) {
                inQuotes = !inQuotes;
            } else if (ch == ';' && !inQuotes) {
                quotedFields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        // The last field has no trailing ';', so it is added after the loop.
        quotedFields.add(field.toString());
        return quotedFields.toArray(new String[0]);
    }

    /**
     * Writes the lines of buildCsvRows to zpassword_ plus a date-time stamp and .csv in
     * saveDirPath, replacing any file of that name, with the platform line separator after each
     * line. Returns 2 on success and 1 when writing fails. The temp tables must exist, as
     * buildCsvRows reads them.
     */
    public int exportCsv(String saveDirPath) {
        String dateExt = (String) DateFormat.format("dd-MM-yyyy_kk-mm", new Date());
        int ret = 1;
        String fileName = "zpassword" + "_" + dateExt + ".csv";
        File resultFile = new File(saveDirPath, fileName);
        try (FileWriter fstream = new FileWriter(resultFile, false)) {
            for (String row : buildCsvRows()) {
                fstream.write(row);
                fstream.write(System.getProperty("line.separator"));
            }
            fstream.flush();
            ret = 2;
        } catch (IOException e) {
            ret = 1;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Replaces the whole vault with the entries of a CSV file in buildCsvRows' format and encrypts
     * them with the session key. Returns 1 when the file is not found, 4 when a line does not
     * split into 7 fields, 2 when there are no data lines and 3 after an import; a null path
     * returns 10 and changes nothing.
     */
    public int importCsv(String filePath) {
        int ret = 10;
        if (filePath != null) {
            File file = new File(filePath);
            List<String> lines = new ArrayList<>();
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                try {
                    while (ret != 4 && ((line = br.readLine()) != null)) {
                        // The header line is skipped wherever it appears. Every other line is
                        // checked before anything is dropped, so a badly shaped file leaves the
                        // database as it was.
                        if (!line.equals("Folder;Name;Favour;Change;Title;Type;Value")) {
                            String[] fields;
                            fields = splitCsvLine(line);
                            if (fields.length!=7 ) {
                                ret = 4;
                                break;
                            }
                            lines.add(line);
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ret = 1;
            }
            if (ret != 1 && ret != 4) {
                if (lines.size() > 0) {
                    openDatabase();
                    database.beginTransaction();
                    try {
                        // Drops both copies and resets every autoincrement counter, so ids restart
                        // at 1 and stay equal in both copies; tab3 and its key record are kept.
                        database.execSQL("DROP TABLE IF EXISTS " + entryTable);
                        database.execSQL("DROP TABLE IF EXISTS " + detailTable);
                        database.execSQL("DROP TABLE IF EXISTS " + entryTempTable);
                        database.execSQL("DROP TABLE IF EXISTS " + detailTempTable);
                        database.execSQL("DELETE FROM sqlite_sequence");

                        database.execSQL(createEntryTableSql);
                        database.execSQL(createDetailTableSql);
                        database.execSQL(createEntryTempTableSql);
                        database.execSQL(createDetailTempTableSql);
                        IconEntry importIconEntry = new IconEntry();
                        List<EntryRecord> importEntryRecords = new ArrayList<>();

                        // Consecutive lines with the same folder and name form one entry, and a
                        // second type-5 line closes the entry before it. Example: for entry A, a
                        // type-5 line, another line and a type-5 line insert A with the first two
                        // details when the third line is read, then start a new A holding the
                        // third.
                        int loginFlag = 0;
                        boolean secondLogin = false;
                        String importDate = "";
                        for (int i = 0; i < lines.size(); i++) {
                            String[] fields = splitCsvLine(lines.get(i));
                            // loginFlag marks a type-5 row in the current entry. A second one
                            // closes that entry before it.
                            if (Integer.parseInt(fields[5]) == 5) {
                                if (loginFlag == 0) {
                                    loginFlag = 1;
                                } else {
                                    secondLogin = true;
                                }
                            }

                            // The first line has no earlier entry to close.
                            if (!(i == 0)) {
                                // The comparison uses the raw fields of the previous line, so the
                                // word null on both lines counts as equal.
                                if (!fields[0].equals(importIconEntry.folder) || (!fields[1].equals(importIconEntry.name)) || secondLogin) {
                                    // The word null written by buildCsvRows becomes a real null
                                    // before insertEntry.
                                    if (importIconEntry.folder.equals("null"))
                                        importIconEntry.folder = null;
                                    if (importIconEntry.name.equals("null"))
                                        importIconEntry.name = null;


                                    insertEntry(importIconEntry, importEntryRecords, importDate);
                                    importEntryRecords = new ArrayList<>();
                                    secondLogin = false;
                                    // The new entry starts with its own flag, which is set when
                                    // the line that closed the old entry is type 5.
                                    loginFlag = Integer.parseInt(fields[5]) == 5 ? 1 : 0;
                                }
                            }
                            EntryRecord importEntryRecord = new EntryRecord();
                            // A Type or Favour that is not an integer throws NumberFormatException
                            // out of the method. The outer transaction then ends without being
                            // marked successful, so the drops and all inserts are rolled back.
                            importEntryRecord.type = Integer.parseInt(fields[5]);
                            if (fields[4].equals("null"))
                                importEntryRecord.title = null;
                            else
                                importEntryRecord.title = fields[4];

                            if (fields[6].equals("null"))
                                importEntryRecord.value = null;
                            else
                                importEntryRecord.value = fields[6];
                            // Rows whose Value is null are not kept as details, so an entry
                            // exported without details is imported with none.
                            if (importEntryRecord.value != null) {
                                importEntryRecords.add(importEntryRecord);
                            }

                            importIconEntry.folder = fields[0];
                            importIconEntry.name = fields[1];
                            importIconEntry.favourite = Integer.parseInt(fields[2]);
                            importIconEntry.icon = null;
                            // The Change text is passed to insertEntry as importedDate; an empty
                            // field makes insertEntry stamp the current time.
                            importDate = fields[3];
                            // The last line always flushes the entry built so far.
                            if (i == lines.size() - 1) {
                                if (importIconEntry.folder.equals("null"))
                                    importIconEntry.folder = null;
                                if (importIconEntry.name.equals("null"))
                                    importIconEntry.name = null;


                                insertEntry(importIconEntry, importEntryRecords, importDate);
                            }

                        }
                        ret = 3;
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } else {
                    // A file holding only the header, or nothing at all, returns 2 without
                    // touching the database.
                    ret = 2;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the IV blob of the first key row; the key table needs at least one row, or getBlob
     * throws.
     */
    byte[] getIvBlob() {
        String keyRecord = "SELECT _id, " + ivColumn + " FROM " + keyTable;
        Cursor curs = database.rawQuery(keyRecord, null);
        curs.moveToFirst();
        byte[] fileIv = curs.getBlob(curs.getColumnIndex(ivColumn));
        curs.close();
        return fileIv;
    }

    /**
     * Returns the encrypted check blob of the first key row, the one importDatabase decrypts to
     * verify a password.
     */
    public byte[] getCipherBlob() {
        String keyRecord = "SELECT _id, " + cipherColumn + " FROM " + keyTable;
        Cursor curs = database.rawQuery(keyRecord, null);
        curs.moveToFirst();
        byte[] fileCheck = curs.getBlob(curs.getColumnIndex(cipherColumn));
        curs.close();
        return fileCheck;
    }

    /**
     * Returns the first key row's hash column, which importDatabase uses as the salt for key
     * derivation and expects back from decrypting the cipher blob.
     */
    public byte[] getHashBlob() {
        String keyRecord = "SELECT _id, " + hashColumn + " FROM " + keyTable;
        Cursor curs = database.rawQuery(keyRecord, null);
        curs.moveToFirst();
        byte[] fileSalt = curs.getBlob(curs.getColumnIndex(hashColumn));
        curs.close();
        return fileSalt;
    }

    /**
     * Rebuilds the encrypted tables from the temp tables, writes the key record and recreates the temp tables.
     */
    public void saveChanges() {
        // Everything from the drops through the key record write is one transaction, so a failure
        // rolls back to the old encrypted tables.
        database.beginTransaction();
        try {

            // create encrypted db from tmp
            database.execSQL("DROP TABLE IF EXISTS " + entryTable);
            database.execSQL("DROP TABLE IF EXISTS " + detailTable);
            // Removing the counters restarts ids at 1, so entries are renumbered in the order
            // tab1_temp returns them. Example: temp entries 3 and 7 become 1 and 2, and the
            // details of 7 get parent id 2.
            database.execSQL("DELETE FROM sqlite_sequence WHERE name='" + entryTable + "' OR name='" + detailTable + "'");
            //create new db structure
            database.execSQL(createEntryTableSql);
            database.execSQL(createDetailTableSql);
            String selection = "SELECT * FROM " + entryTempTable;
            Cursor curs = database.rawQuery(selection, null);

            curs.moveToFirst();
            int oldEntryId;
            if (curs.moveToFirst()) {
                do {

                    ItemDetails itemDetails = new ItemDetails();
                    oldEntryId = curs.getInt(curs.getColumnIndex(idColumn));
                    // encrypting changed entry settings to update copy of database (table_ent)
                    if (curs.getString(curs.getColumnIndex(folderColumn)) != null) {
                        try {
                            itemDetails.folder = Base64.encodeToString(cipher.encrypt(curs.getString(curs.getColumnIndex(folderColumn)).getBytes("UTF-8"),
                                    MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        itemDetails.folder = null;
                    }
                    if (curs.getString(curs.getColumnIndex(nameColumn)) != null) {
                        try {
                            itemDetails.name = Base64.encodeToString(cipher.encrypt(curs.getString(curs.getColumnIndex(nameColumn)).getBytes("UTF-8"),
                                    MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        itemDetails.name = null;
                    }
                    if (curs.getString(curs.getColumnIndex(favourColumn)) != null) {
                        try {
                            itemDetails.favourite = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(curs.getInt(curs.getColumnIndex(favourColumn))),
                                    MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (curs.getString(curs.getColumnIndex(changeColumn)) != null) {
                        try {
                            itemDetails.changeDate = Base64.encodeToString(cipher.encrypt(curs.getString(curs.getColumnIndex(changeColumn)).getBytes("UTF-8"),
                                    MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The temp icon is already raw PNG bytes, so it is encrypted as it is, without
                    // re-encoding.
                    if (curs.getBlob(curs.getColumnIndex(imageColumn)) != null) {
                        try {
                            itemDetails.icon = Base64.encodeToString(cipher.encrypt(curs.getBlob(curs.getColumnIndex(imageColumn)),
                                    MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        itemDetails.icon = null;
                    }

                    ContentValues values = new ContentValues();
                    values.put(folderColumn, itemDetails.folder);
                    values.put(nameColumn, itemDetails.name);
                    values.put(favourColumn, itemDetails.favourite);
                    values.put(changeColumn, itemDetails.changeDate);
                    values.put(imageColumn, itemDetails.icon);
                    database.insert(entryTable, null, values);

                    // Details are looked up by the old temp id, because the new id exists only in
                    // tab1.
                    String selection2 = "SELECT * FROM " + detailTempTable + " WHERE " + parentIdColumn + "='" + oldEntryId + "'";
                    Cursor dCurs = database.rawQuery(selection2, null);
                    dCurs.moveToFirst();

                    // The id just given to the inserted entry, read from tab1's counter and
                    // encrypted as the parent id of its details.
                    int entId = getEntrySequence();

                    if (dCurs.moveToFirst()) {
                        do {
                            CredentialRecord insert = new CredentialRecord();
                            try {
                                insert.parentId = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(entId),
                                        MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (dCurs.getString(dCurs.getColumnIndex(titleColumn)) != null) {
                                try {
                                    insert.title = Base64.encodeToString(cipher.encrypt(dCurs.getString(dCurs.getColumnIndex(titleColumn)).getBytes("UTF-8"),
                                            MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                insert.title = null;
                            }
                            if (dCurs.getString(dCurs.getColumnIndex(typeColumn)) != null) {
                                try {
                                    insert.type = Base64.encodeToString(cipher.encrypt(IntCodec.toBytes(dCurs.getInt(dCurs.getColumnIndex(typeColumn))),
                                            MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (dCurs.getString(dCurs.getColumnIndex(valueColumn)) != null) {
                                try {
                                    insert.value = Base64.encodeToString(cipher.encrypt(dCurs.getString(dCurs.getColumnIndex(valueColumn)).getBytes("UTF-8"),
                                            MainActivity.passwordHash, ivSpec, true), Base64.DEFAULT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                insert.value = null;
                            }
                            ContentValues dValues = new ContentValues();
                            dValues.put(parentIdColumn, insert.parentId);
                            dValues.put(titleColumn, insert.title);
                            dValues.put(typeColumn, insert.type);
                            dValues.put(valueColumn, insert.value);
                            database.insert(detailTable, null, dValues);

                        } while (dCurs.moveToNext());
                    }
                    dCurs.close();
                } while (curs.moveToNext());
            }
            curs.close();

            // Writes the stored check data into key row 1; if setCheckData was never called, all
            // three columns become null.
            saveKeyRecord(checkCipher, checkHash, checkIv, true);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // This runs in finally, so the temp tables are rebuilt from tab1 and tab2 on success
            // and on failure alike; after a rollback that means the old encrypted data.
            dropTempTables();
            commitTempTables();
        }
    }

    /**
     * The last id handed out by tab1's autoincrement counter, or 0 when tab1 has no counter row
     * yet; right after an insert it is the new entry's id.
     */
    int getEntrySequence() {
        int entId = 0;
        String selection3 = "SELECT seq FROM sqlite_sequence WHERE name = '" + entryTable + "'";
        Cursor sCurs = database.rawQuery(selection3, null);
        if (sCurs.moveToFirst()) {
            entId = sCurs.getInt(0);
        }
        sCurs.close();
        return entId;
    }

    /**
     * The same for tab2; used only to seed tab2_temp's counter in commitTempTables.
     */
    private int getDetailSequence() {
        int dId = 0;

        String selection2 = "SELECT seq FROM sqlite_sequence WHERE name = '" + detailTable + "'";
        Cursor sCurs2 = database.rawQuery(selection2, null);
        if (sCurs2.moveToFirst()) {
            dId = sCurs2.getInt(0);
        }
        sCurs2.close();
        return dId;
    }
}
