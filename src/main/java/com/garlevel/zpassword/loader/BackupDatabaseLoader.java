/*
 * Runs the store's database backup into the given directory on a background thread, and makes the
 * Integer that backupDatabase returns the loader's result.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Back up the database in the background
 */
public class BackupDatabaseLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    private String directory;
    public BackupDatabaseLoader (Context context, PasswordDatabase store, String directory) {
        super(context);
        this.store = store;
        this.directory = directory;
        // Loading starts as soon as the loader is built.
        forceLoad();
    }

    /**
     * This is public, so the same backup can also run synchronously on the caller's thread.
     */
    public Integer load () {
        return store.backupDatabase(directory);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
