/*
 * Runs the store's CSV export into the given directory on a background thread, and makes the
 * Integer that exportCsv returns the loader's result.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Export a CSV file in the background
 */
public class ExportCsvLoader extends AsyncTaskLoader {
    private String directory;
    private PasswordDatabase store;
    public ExportCsvLoader(Context context, PasswordDatabase store, String directory) {
        super(context);
        this.store = store;
        this.directory = directory;
        // Loading starts as soon as the loader is built.
        forceLoad();
    }
    /**
     * This is public, so the export can also run synchronously on the caller's thread.
     */
    public Integer load() {
        return store.exportCsv(directory);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
