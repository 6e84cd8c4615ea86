/*
 * Runs the store's CSV import from the given file path on a background thread, and makes the
 * Integer that importCsv returns the loader's result.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Import a CSV file in the background
 */
public class ImportCsvLoader extends AsyncTaskLoader {
    private String filePath;
    private PasswordDatabase store;
    public ImportCsvLoader (Context context, PasswordDatabase store, String filePath) {
        super(context);
        this.store = store;
        this.filePath = filePath;
        // Loading starts as soon as the loader is built.
        forceLoad();
    }
    /**
     * This is public, so the import can also run synchronously on the caller's thread.
     */
    public Integer load () {
        return store.importCsv(filePath);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
