package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Import a CSV file in the background
 */
public class DeleteLoader extends AsyncTaskLoader {
    private String key;
    private PasswordDatabase store;
    public DeleteLoader (Context context, PasswordDatabase store, String key) {
        super(context);
        this.store = store;
        this.key = key;
        forceLoad();
    }
    public Integer load () {
        return store.importCsv(key);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
