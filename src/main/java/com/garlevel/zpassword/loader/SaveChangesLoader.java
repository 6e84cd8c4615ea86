/*
 * Runs the store's saveChanges on a background thread, so the caller learns only that the call
 * returned.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Save changes in the background
 */
public class SaveChangesLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    public SaveChangesLoader (Context context, PasswordDatabase store) {
        super(context);
        this.store = store;
        // Loading starts as soon as the loader is built.
        forceLoad();
    }
    public Integer load () {
        store.saveChanges();
        // The result is always the constant 1, not anything that saveChanges reports.
        return 1;
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
