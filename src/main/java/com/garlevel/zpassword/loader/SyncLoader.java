/*
 * Runs the database commit of its temporary tables on a background thread. Making the loader
 * starts the work at once through forceLoad, and the result is always 1.
 */
package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Commit the temporary tables in the background
 */
public class SyncLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    public SyncLoader (Context context, PasswordDatabase store) {
        super(context);
        this.store = store;
        // Loading starts here, so the caller does not need to call startLoading.
        forceLoad();
    }
    public Integer load () {
        store.commitTempTables();
        return 1;
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
