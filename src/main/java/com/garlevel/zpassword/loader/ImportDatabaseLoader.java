/*
 * Imports a database file on a background thread, handing the store both the password and the file
 * path, and makes the Integer that importDatabase returns the loader's result.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Import a database in the background
 */
public class ImportDatabaseLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    private String password;
    private String filePath;
    public ImportDatabaseLoader(Context context, PasswordDatabase store, String password, String filePath) {
        super(context);
        this.store = store;
        this.password = password;
        this.filePath = filePath;
        // Loading starts as soon as the loader is built, with both values already stored.
        forceLoad();
    }

    /**
     * This is public, so the import can also run synchronously on the caller's thread.
     */
    public Integer load() {
        return store.importDatabase(password, filePath);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
