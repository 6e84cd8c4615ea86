/*
 * Shows the favourites tab. A FavoritesLoader queries favourite entries in the background,
 * onLoadFinished passes the cursor to applyCursor, and ItemCursorAdapter draws the rows. Tapping a
 * row saves the scroll position and passes the entry id to the host activity, and
 * MainPagerFragment calls reloadData when entries change elsewhere. Unlike the all-passwords tab,
 * there is no folder navigation or search.
 */
package com.garlevel.zpassword.list;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garlevel.zpassword.MainActivity;
import com.garlevel.zpassword.PasswordDatabase;
import com.garlevel.zpassword.R;
import com.garlevel.zpassword.callback.IntegerCallback;

/**
 * Displays favourite records in a list
 */
public class FavoritesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader id used with this fragment's own LoaderManager.
     */
    public static final int LOADER_ID = 1;

    /**
     * Static, so the scroll position outlives the fragment instance. It is set on pause and on row
     * click and used once by applyCursor.
     */
    private static Parcelable savedListState;
    private ListView listView;
    private ItemCursorAdapter adapter;
    private IntegerCallback host;
    private FrameLayout listLayout;
    private ProgressBar progressBar;

    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Restores the saved position at most once and then clears it, so later reloads keep the
     * current scroll. The adapter is attached in both branches before the cursor is swapped in,
     * and the list replaces the progress bar only when no load is running.
     */
    public void applyCursor(Loader<Cursor> loader, Cursor data) {
        if (savedListState != null) {
            listView.setAdapter(adapter);
            listView.onRestoreInstanceState(savedListState);
            savedListState = null;
        } else
            listView.setAdapter(adapter);
        adapter.swapCursor(data);
        if (!MainActivity.loaderRunning) {
            listLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * restartLoader builds a new FavoritesLoader, so fresh data and the current loading flag are
     * used; initLoader covers the case where no loader exists yet.
     */
    public void reloadData() {
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView is set in onCreateView, which runs before onActivityCreated, so it exists here.
        registerForContextMenu(listView);
        adapter = new ItemCursorAdapter(getActivity(), null, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // The position is saved before leaving for the item view so applyCursor can
                // restore it on return.
                savedListState = listView.onSaveInstanceState();
                host.onViewItem(cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn)));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The hosting activity must implement IntegerCallback, or this cast throws
        // ClassCastException.
        host = (IntegerCallback) getActivity();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hides the list behind the progress bar while a load runs, if the views exist yet; the
        // loader gets the same flag and then returns a null cursor.
        if (MainActivity.loaderRunning) {
            if (listLayout != null && progressBar != null) {
                listLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        return new FavoritesLoader(getActivity(), ((MainActivity) getActivity()).getDatabase(), MainActivity.loaderRunning);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_item_list, container, false);
        listView = (ListView) fragmentView.findViewById(R.id.lvItems);
        RelativeLayout emptyView = (RelativeLayout) fragmentView.findViewById(R.id.empty_layout);
        listView.setEmptyView(emptyView);
        listLayout = (FrameLayout) fragmentView.findViewById(R.id.listLayout);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
        if (MainActivity.loaderRunning) {
            listLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 1 lets the loader manager release its cursor.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, which overwrites any earlier position not yet restored.
        savedListState = listView.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses an existing loader and its data, or creates one on the first resume.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
