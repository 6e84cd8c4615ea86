/*
 * Supplies the favourites cursor from a background thread, or a null cursor when the loader was
 * created with the loading flag set. The flag is fixed at construction, so only a new loader picks
 * up a change.
 */
package com.garlevel.zpassword.list;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.garlevel.zpassword.PasswordDatabase;

/**
 * AsyncTaskLoader needed to query the database in a background thread
 */
public class FavoritesLoader extends CursorLoader {

    private boolean loading;
    private PasswordDatabase database;

    public FavoritesLoader(Context context, PasswordDatabase database, boolean loading) {
        super(context);
        this.database = database;
        this.loading = loading;
    }

    @Override
    public Cursor loadInBackground() {
        if (!loading) {
            return database.queryFavourites();
        } else {
            return null;
        }
    }
}
