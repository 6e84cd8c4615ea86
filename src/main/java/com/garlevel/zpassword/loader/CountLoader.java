package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Export a CSV file in the background
 */
public class CountLoader extends AsyncTaskLoader {
    private String key;
    private PasswordDatabase store;
    public CountLoader(Context context, PasswordDatabase store, String key) {
        super(context);
        this.store = store;
        this.key = key;
        forceLoad();
    }
    public Integer load() {
        return store.exportCsv(key);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
