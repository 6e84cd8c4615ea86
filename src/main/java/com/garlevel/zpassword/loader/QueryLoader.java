package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Import a database in the background
 */
public class QueryLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    private String key;
    private String value;
    public QueryLoader(Context context, PasswordDatabase store, String key, String value) {
        super(context);
        this.store = store;
        this.key = key;
        this.value = value;
        forceLoad();
    }

    public Integer load() {
        return store.importDatabase(key, value);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
