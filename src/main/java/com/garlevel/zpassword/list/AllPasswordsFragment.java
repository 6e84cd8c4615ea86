/*
 * Shows the all-passwords tab: a list that is either the top level of folders and items or the
 * contents of one folder. The list is filled by a SearchCursorLoader and drawn by
 * ItemCursorAdapter. Every refresh goes through reloadList or onResume, which start or restart
 * loader 0. onCreateLoader takes a snapshot of the static search text, the current folder and the
 * MainActivity flags, and onLoadFinished passes the cursor to applyCursor. Tapping a folder row
 * opens that folder, tapping an item passes its id to the host activity, and removals go through
 * the context menu, with folder removals confirmed first by a MessageDialogFragment.
 */
package com.garlevel.zpassword.list;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.garlevel.zpassword.c.MessageDialogFragment;
import com.garlevel.zpassword.callback.IntegerCallback;

/**
 * Fragment to display a list of folders or items contained inside a folder
 */
public class AllPasswordsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
        MessageDialogFragment.MessageDialogListener {

    /**
     * Loader id used with this fragment's own LoaderManager for init, restart and destroy.
     */
    public static final int LOADER_ID = 0;

    private ListView listView;
    private ProgressBar progressBar;
    private FrameLayout listLayout;
    private Toolbar toolbar;
    private ItemCursorAdapter adapter;
    private IntegerCallback host;

    /**
     * Scroll positions of the top-level list and of a folder's contents. They are static, so they
     * outlive the fragment instance; onPause and the row click listener store them and applyCursor
     * restores one.
     */
    private static Parcelable folderListState;
    private static Parcelable itemListState;

    /**
     * Static, so a new fragment instance keeps the folder being shown. An empty currentFolder
     * means the top level, which SearchCursorLoader tests with equals(""); searchQuery is reset in
     * onCreate.
     */
    private static String searchQuery = "";
    private static String currentFolder = "";

    public AllPasswordsFragment() {}

    public static AllPasswordsFragment newInstance() {
        return new AllPasswordsFragment();
    }

    /**
     * Runs when the folder-delete dialog opened in onContextItemSelected closes, and itemName
     * carries the folder name given to that dialog. On confirmation it deletes every entry the
     * folder query returns, one id at a time, then reloads this list and the favourites tab. An
     * empty folder gives a cursor with no first row, so nothing is deleted.
     */
    @Override
    public void onMessageResult(int requestID, String itemName, boolean confirmed) {
        if (confirmed) {
            Cursor cursor = ((MainActivity) getActivity()).getDatabase().
                    queryEntriesByFolder(itemName, false);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ((MainActivity) getActivity()).getDatabase().deleteEntry
                            (cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn)));
                } while (cursor.moveToNext());
            }
            // This cursor comes straight from the database rather than from a loader, so it is
            // closed here.
            cursor.close();
            reloadList();
            ((MainPagerFragment) getParentFragment()).reloadFavorites();
        }
    }

    /**
     * Shows the list in place of the progress bar unless MainActivity still reports a load
     * running. It then attaches the adapter and restores the top-level scroll state when not
     * inside a folder and one is stored, otherwise the folder-contents state if one is stored. The
     * cursor is swapped in last; swapCursor does not close the old cursor, so closing it is left
     * to the loader.
     */
    public void applyCursor(Loader<Cursor> loader, Cursor data) {
        if (!MainActivity.loaderRunning) {
            listLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        if (!MainPagerFragment.inFolder && folderListState != null) {
            listView.setAdapter(adapter);
            listView.onRestoreInstanceState(folderListState);
        } else if (itemListState != null) {
            listView.setAdapter(adapter);
            listView.onRestoreInstanceState(itemListState);
        } else {
            listView.setAdapter(adapter);
        }
        adapter.swapCursor(data);
    }

    /**
     * Returns to the top level: clears the folder name and the shared inFolder flag, drops the
     * folder-contents scroll state so the next folder opens at its start, and reloads.
     */
    public void resetFolder() {
        currentFolder = "";
        MainPagerFragment.inFolder = false;
        itemListState = null;
        reloadList();
    }

    /**
     * restartLoader discards the current loader and calls onCreateLoader again, which is how a
     * changed folder or flag takes effect. initLoader would keep an existing loader with its old
     * arguments, so it is used only when no loader exists yet.
     */
    public void reloadList() {
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        // Set the menu icon depending whether is inside a folder or not
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor and receives one in applyCursor when the loader
        // delivers.
        adapter = new ItemCursorAdapter(getActivity(), null, 0);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        MainActivity.initialized = true;

        /*
          Add long press context menu to universal list view
         */
        registerForContextMenu(listView);
        // The row type decides the action: a folder row ("F") opens that folder and an item row
        // ("I") opens the entry through the host; any other value does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                String type = cursor.getString(cursor.getColumnIndex(PasswordDatabase.spiritColumn));
                int _id = cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn));
                switch (type) {
                    case "F":
                        // For a folder row the folder column holds the folder name, which becomes
                        // both the query filter and the toolbar title.
                        currentFolder = cursor.getString(cursor.getColumnIndex(PasswordDatabase.folderColumn));
                        ((MainActivity) getActivity()).animateNavigationIcon(true);
                        // The top-level position is saved before reloading, so applyCursor can
                        // restore it when the user leaves the folder.
                        folderListState = listView.onSaveInstanceState();
                        toolbar.setTitle(currentFolder);
                        toolbar.setSubtitle("");
                        MainActivity.currentFolder = currentFolder;
                        // inFolder is set before reloadList so the menu rebuilt there, and later
                        // scroll saves, treat the list as folder contents.
                        MainPagerFragment.inFolder = true;
                        reloadList();
                        break;
                    case "I":
                        // Saves the list position so returning from the item view restores it.
                        itemListState = listView.onSaveInstanceState();
                        host.onViewItem(_id);
                }
            }
        });

    }

    /**
     * Handles the two ids added in onCreateContextMenu: 101 removes and 106 edits. Removing an
     * item deletes it at once and reloads both tabs. Removing a folder only opens a confirmation
     * dialog, and the deletion happens later in onMessageResult. Other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isProcessed = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        String type = cursor.getString(cursor.getColumnIndex(PasswordDatabase.spiritColumn));
        String folderCol = cursor.getString(cursor.getColumnIndex(PasswordDatabase.folderColumn));
        switch (item.getItemId()) {
            case 101:
                switch (type) {
                    case "F":
                        // Show alert
                        MessageDialogFragment alert = MessageDialogFragment.newInstance(1, folderCol,
                                getResources().getString(R.string.delete_folder),
                                getResources().getString(R.string.delete_folder_confirm), true,
                                getResources().getString(R.string.OK),
                                getResources().getString(R.string.cancel));
                        // The dialog gets this fragment as its target; this fragment implements
                        // MessageDialogListener, whose onMessageResult carries out the deletion.
                        alert.setTargetFragment(this, 0);
                        alert.show(getFragmentManager(), "Dialog_folder_delete");
                        break;
                    case "I":
                        int _id = cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn));
                        ((MainActivity) getActivity()).getDatabase().deleteEntry(_id);
                        reloadList();
                        ((MainPagerFragment) getParentFragment()).reloadFavorites();
                        break;
                }
                break;
            case 106:
                switch (type) {
                    case "I":
                        int _id = cursor.getInt(cursor.getColumnIndex(PasswordDatabase.idColumn));
                        // Edit requests reach the host through onEditItem with the row id.
                        host.onEditItem(_id);
                        break;
                }
                break;
            default:
                isProcessed = super.onContextItemSelected(item);
        }
        return isProcessed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests options-menu callbacks so onCreateOptionsMenu can attach the search listener.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Each new fragment starts unfiltered, even though searchQuery is static.
        searchQuery = "";
        // The activity must implement IntegerCallback, or this cast throws ClassCastException.
        host = (IntegerCallback) getActivity();
    }

    /**
     * Every row gets the remove entry and only item rows get edit, matching the ids handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        String type = cursor.getString(cursor.getColumnIndex(PasswordDatabase.spiritColumn));
        menu.add(0, 101, 0, R.string.remove);
        if (type.equals("I"))
            menu.add(0, 106, 0, R.string.edit);
    }

    /**
     * While MainActivity reports a load in progress, the progress bar replaces the list; the null
     * checks cover a loader created before onCreateView has run. The loader receives the same
     * running flag and returns a null cursor until a later restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (MainActivity.loaderRunning) {
            if (listLayout != null && progressBar != null) {
                listLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        // Argument order maps listFolder to plainList and sortByDate to sortByDate. The current
        // static state is read at each loader creation.
        return new SearchCursorLoader(getActivity(), ((MainActivity) getActivity()).getDatabase(),
                searchQuery, MainActivity.samePassword, MainActivity.sameLogin, MainActivity.listFolder,
                MainActivity.sortByDate, currentFolder, MainActivity.loaderRunning);
    }

    /**
     * The fragment does not inflate a menu itself. It expects the menu to contain action_search,
     * whose action view is a SearchView that reports text changes to this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Attach the activity's searchable configuration to the search view
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The list shows empty_layout whenever the adapter has no rows. If a load is running at
     * creation, the progress bar is shown in its place until applyCursor swaps them back.
     */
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

    /**
     * Destroying loader 0 lets the loader manager release its cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyCursor(loader, data);
    }

    /**
     * Clears the adapter's reference to a cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Stores the scroll position in the slot for the level on screen, chosen by the shared
     * inFolder flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (MainPagerFragment.inFolder) {
            itemListState = listView.onSaveInstanceState();
        } else {
            folderListState = listView.onSaveInstanceState();
        }
    }

    /**
     * Every change in the search box restarts the loader with the new text; SearchCursorLoader
     * searches only once the text has two or more characters.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery = newText;
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        return false;
    }

    /**
     * Returning false lets the SearchView carry out its default submit action; filtering already
     * happened in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * initLoader reuses an existing loader and delivers its data again, or creates one on the
     * first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
