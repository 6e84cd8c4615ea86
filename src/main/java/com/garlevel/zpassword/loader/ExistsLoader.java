package com.garlevel.zpassword.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * Back up the database in the background
 */
public class ExistsLoader extends AsyncTaskLoader {
    private PasswordDatabase store;
    private String key;
    public ExistsLoader (Context context, PasswordDatabase store, String key) {
        super(context);
        this.store = store;
        this.key = key;
        forceLoad();
    }

    public Integer load () {
        return store.backupDatabase(key);
    }

    @Override
    public Object loadInBackground() {
        return load();
    }
}
