/*
 * Runs the all-passwords query on a background thread, choosing one query from the options
 * captured at construction. A change to any option needs a new loader, which AllPasswordsFragment
 * creates through restartLoader. A set loading flag gives a null cursor.
 */
package com.garlevel.zpassword.list;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Loader needed to query the database in a background thread
 */
public class SearchCursorLoader extends CursorLoader {

    private boolean sortByDate;
    private String query;
    private String folderName;
    private boolean plainList;
    private boolean samePassword;
    private boolean sameLogin;
    private boolean loading;
    private PasswordDatabase database;

    public SearchCursorLoader(Context context, PasswordDatabase database, String query, boolean samePassword,
                              boolean sameLogin, boolean plainList, boolean sortByDate, String folderName, boolean loading) {
        super(context);
        this.database = database;
        this.query = query;
        this.samePassword = samePassword;
        this.sameLogin = sameLogin;
        this.plainList = plainList;
        this.sortByDate = sortByDate;
        this.folderName = folderName;
        this.loading = loading;
    }

    @Override
    public Cursor loadInBackground() {
        if (!loading) {
            // Checks run in order. Search text of two or more characters comes first; a single
            // letter such as "a" falls through. Then come the duplicate-password and
            // duplicate-login views, each with its fixed argument, then the top level, then one
            // folder's contents.
            if (query.length() > 1) {
                return database.searchEntries(query);
            } else if (samePassword) {
                return database.queryDuplicateEntries("3");
            } else if (sameLogin) {
                return database.queryDuplicateEntries("5");
            } else if (folderName.equals("")) {
                if (plainList) {
                    if (sortByDate)
                        return database.queryEntriesSorted(true);
                    else
                        return database.queryEntriesSorted(false);
                } else if (sortByDate)
                    return database.queryEntriesGrouped(true);
                else
                    return database.queryEntriesGrouped(false);
            } else {
                if (sortByDate)
                    return database.queryEntriesByFolder(folderName, true);
                else return database.queryEntriesByFolder(folderName, false);
            }
        } else return null;
    }
}
