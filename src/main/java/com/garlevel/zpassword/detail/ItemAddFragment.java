package com.garlevel.zpassword.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlevel.zpassword.MainActivity;
import com.garlevel.zpassword.R;
import com.garlevel.zpassword.b.ItemRecord;
import com.garlevel.zpassword.bitmap.KeyboardUtils;

/**
 * The edit form for a new entry: blank, in the given folder, saved as a new entry.
 */
public class ItemAddFragment extends EditItemFragment {

    public static ItemAddFragment newInstance(String folder) {
        ItemAddFragment fragment = new ItemAddFragment();
        Bundle args = new Bundle();
        args.putString("folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form loads entry 0, which never exists, so this blank record stays; after
        // recreation the saved state replaces it.
        item = new ItemRecord(getArguments().getString("folder"), "", 0, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_done_add).setVisible(true);
        menu.findItem(R.id.action_done_edit).setVisible(false);
    }

    @Override
    public void saveItem() {
        KeyboardUtils.hideKeyboard(getActivity());
        ((MainActivity) getActivity()).getDatabase().insertEntry(collectItem(), collectFields(), "");
    }
}
