/*
 * Lets the user edit one stored password entry and write the changes back to the database.
 * onCreate reads the entry id from the arguments. onCreateView loads the entry and its detail rows
 * from the database, or from the saved bundle after recreation, and builds the form: name, folder
 * with suggestions, an icon or initial letter, a favourite star, fixed login and password boxes,
 * and any number of titled extra rows. Each box is tracked in fieldRows and formState, which
 * saveItem reads through collectItem and collectFields before it calls updateEntry. Icons are
 * changed through a popup that can reset, pick from the gallery, or copy and paste through the
 * static MainActivity.previewBitmap, and onSaveInstanceState snapshots the form as parcelables
 * that onCreateView reads back.
 */
package com.garlevel.zpassword.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevel.zpassword.MainActivity;
import com.garlevel.zpassword.PasswordDatabase;
import com.garlevel.zpassword.R;
import com.garlevel.zpassword.b.EntryRecord;
import com.garlevel.zpassword.b.FieldData;
import com.garlevel.zpassword.b.FormViews;
import com.garlevel.zpassword.b.IconEntry;
import com.garlevel.zpassword.b.IconFormViews;
import com.garlevel.zpassword.b.ItemRecord;
import com.garlevel.zpassword.bitmap.BitmapUtils;
import com.garlevel.zpassword.bitmap.KeyboardUtils;
import com.garlevel.zpassword.bitmap.StoragePermissions;
import com.garlevel.zpassword.c.TypePopupMenu;

import java.util.ArrayList;
import java.util.List;

public class EditItemFragment extends Fragment {
    /**
     * Id of the entry being edited; onCreate reads it from the arguments, and it is passed to
     * every database query and to updateEntry. It stays 0 if no arguments were set.
     */
    int itemId;
    /**
     * First character of the name as loaded, or "" for an empty name. It is shown in place of an
     * icon and put back when the icon is reset, and it does not follow later edits of the name
     * box.
     */
    private String initialChar = "";
    /**
     * Filled in each onCreateView from the database and handed to the login box's autocomplete
     * adapter; folderSuggestions does the same for the folder box.
     */
    private List<String> loginSuggestions = new ArrayList<>();
    private List<String> folderSuggestions = new ArrayList<>();
    /**
     * One entry per editable value box, in screen order: login, password, then extra rows in
     * creation order. Deleting a row removes its entry, so positions shift.
     */
    private List<FormViews> fieldRows = new ArrayList<>();
    /**
     * Source of ids for extra rows. It only grows, even when a row is deleted, so a new row never
     * reuses a live row's id; after rows 0, 1 and 2 are made and row 1 is deleted, the next row
     * gets 3.
     */
    private int nextRowId;
    /**
     * Null when the initial letter is shown instead of an icon. Every path that changes the icon
     * sets this and formState.icon to the same value.
     */
    private Bitmap photo;
    /**
     * Live form state read by collectItem and onSaveInstanceState: the name and folder boxes, the
     * chosen icon and the favourite flag.
     */
    private IconFormViews formState = new IconFormViews();
    /**
     * Detail rows that onCreateView lays out: from the database on first creation, from the bundle
     * on recreation. onSaveInstanceState replaces it with a snapshot of fieldRows.
     */
    private ArrayList<FieldData> extraFields = new ArrayList<>();
    /**
     * Entry header (folder, name, favourite, image) that onCreateView fills the form from;
     * onSaveInstanceState rebuilds it from the form.
     */
    protected ItemRecord item;

    /**
     * Puts the id into the arguments bundle, so it survives fragment recreation; onCreate reads it
     * back under the same key. itemID must be non-null, since putInt unboxes it.
     */
    public static EditItemFragment newInstance(Integer itemID) {
        EditItemFragment fragment = new EditItemFragment();

        Bundle args = new Bundle();
        args.putInt("itemID", itemID);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The copy entry needs an image to copy, and the paste entry needs one in
     * MainActivity.previewBitmap, so both are disabled until one exists.
     */
    private void showImageMenu(final View anchor) {
        // The popup is anchored to the icon button, which the handlers below also cast and change.
        PopupMenu popup = new PopupMenu(this.getActivity(), anchor);
        popup.inflate(R.menu.icon_menu);
        if (MainActivity.previewBitmap == null)
            popup.getMenu().findItem(R.id.menu4).setEnabled(false);
        else popup.getMenu().findItem(R.id.menu4).setEnabled(true);
        if (photo == null)
            popup.getMenu().findItem(R.id.menu3).setEnabled(false);
        else popup.getMenu().findItem(R.id.menu3).setEnabled(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Reset: the orange circle with the initial letter replaces the icon, and with
                    // formState.icon cleared, collectItem hands a null icon to the save.
                    case R.id.menu1:
                        ((ImageButton) anchor).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.orange_circle, null));
                        TextView shownFirst = ((ViewGroup) anchor.getParent()).findViewById(R.id.CharText);
                        shownFirst.setVisibility(View.VISIBLE);
                        shownFirst.setText(initialChar);
                        formState.icon = null;
                        photo = null;
                        return true;
                    case R.id.menu2:
                        // ensureReadStorage must grant read access first. If it does not, no
                        // picker starts, but the click is still consumed.
                        if (anchor instanceof ImageButton && StoragePermissions.ensureReadStorage(getActivity(), R.id.myCoordinatorLayout)) {
                            // MainActivity.sharing stays set until onActivityResult clears
                            // it, whatever the result.
                            MainActivity.sharing = true;
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            // Request code 1 is the one onActivityResult handles, and the picked
                            // image arrives there.
                            startActivityForResult(intent, 1);
                            return true;
                        }
                        return true;
                    case R.id.menu3:
                        if (anchor instanceof ImageButton) {
                            // photo is the icon the form shows: the stored one, or one picked or
                            // pasted in this session.
                            if (photo != null)
                                MainActivity.previewBitmap = photo;
                            return true;
                        }
                    case R.id.menu4:
                        if (anchor instanceof ImageButton) {
                            ((ImageButton) anchor).setImageBitmap(MainActivity.previewBitmap);
                            ((ViewGroup) anchor.getParent()).findViewById(R.id.CharText).setVisibility(View.GONE);
                            // Like a pick, a paste is stored only when the form is saved.
                            formState.icon = MainActivity.previewBitmap;
                            photo = MainActivity.previewBitmap;

                            return true;
                        }
                    default:
                        return false;
                }
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popup.show();
    }

    /**
     * folderField holds the folder box and nameField the name box (see onCreateView). Text that is
     * blank after trimming is stored as null, not "".
     */
    public IconEntry collectItem() {
        IconEntry entryItem = new IconEntry();

        if (!formState.folderField.getText().toString().trim().equals(""))
            entryItem.folder = formState.folderField.getText().toString().trim();
        else
            entryItem.folder = null;
        // The name is trimmed, but unlike the folder, a blank name stays "" rather than null.
        entryItem.name = formState.nameField.getText().toString().trim();
        // favourite carries the favourite flag, 0 or 1.
        entryItem.favourite = formState.favourite;
        entryItem.icon = formState.icon;

        return entryItem;
    }

    /**
     * Turns fieldRows into the detail records to store, in screen order. The fixed rows take their
     * titles from string resources, and extra rows take theirs from their title boxes. For
     * example, with an empty password box and an extra row titled PIN holding " 12 ", a PIN record
     * with value "12" is made and no password record is.
     */
    public List<EntryRecord> collectFields() {
        List<EntryRecord> entryFields = new ArrayList<>();
        for (int i = 0; i < fieldRows.size(); i++) {
            EntryRecord currentField = new EntryRecord();
            // the first two rows are the fixed login and password fields
            if (i == 0)
                currentField.title = this.getResources().getString(R.string.login);
            else if (i == 1)
                currentField.title = this.getResources().getString(R.string.password);
            else
                currentField.title = fieldRows.get(i).titleField.getText().toString().trim();
            // A row whose value is blank after trimming is skipped whatever its title, so a
            // cleared box is not among the records passed to updateEntry.
            if (!fieldRows.get(i).valueField.getText().toString().trim().equals("")) {
                currentField.type = fieldRows.get(i).type;
                currentField.value = fieldRows.get(i).valueField.getText().toString().trim();
                entryFields.add(currentField);
            }
        }

        return entryFields;
    }

    /**
     * Hides the keyboard, then writes the header and all kept details for itemId in one
     * updateEntry call.
     */
    public void saveItem() {
        KeyboardUtils.hideKeyboard(getActivity());
        ((MainActivity) getActivity()).getDatabase().updateEntry(itemId, collectItem(),
                collectFields());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Views are looked up through the activity rather than a kept root view, so this
        // fragment's form must be the one on screen with these ids.
        ImageButton image = getActivity().findViewById(R.id.imageName);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imgUri = data.getData();
                    // BitmapUtils loads the picked image from its content Uri; the result becomes
                    // both the shown icon and the one that is saved.
                    Bitmap bitmap = BitmapUtils.loadBitmap(imgUri, getActivity());
                    TextView shownFirst = getActivity().findViewById(R.id.CharText);
                    shownFirst.setVisibility(View.GONE);
                    image.setImageBitmap(bitmap);
                    formState.icon = bitmap;
                    photo = bitmap;
                }
                MainActivity.sharing = false;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getInt("itemID");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the done-edit and cancel actions stay visible while editing. Each id must already
        // be in the activity's menu, since findItem returns null for an absent id.
        menu.findItem(R.id.action_done_edit).setVisible(true);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_remove).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_done_add).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_folderlist).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_sort_date).setVisible(false);
        menu.findItem(R.id.action_sort_name).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.refreshPending = true;

        View rootView = inflater.inflate(R.layout.edit_item, container, false);

        Cursor dataCursor = ((MainActivity) getActivity()).getDatabase().queryDistinctLogins();
        dataCursor.moveToFirst();
        if (dataCursor.moveToFirst()) {
            do {
                // Values from the distinct logins query become the login suggestions.
                String data = dataCursor.getString(dataCursor.getColumnIndex(PasswordDatabase.valueColumn));
                loginSuggestions.add(data);
            } while (dataCursor.moveToNext());
        }
        dataCursor.close();

        final EditText nameField = rootView.findViewById(R.id.editName);
        final AutoCompleteTextView loginField = rootView.findViewById(R.id.editLog);
        final EditText passwordField = rootView.findViewById(R.id.editPass);
        final TextView charText = rootView.findViewById(R.id.CharText);
        final AutoCompleteTextView folderField = rootView.findViewById(R.id.editFolder);
        final ImageButton favButton = rootView.findViewById(R.id.favButton);
        final View imageView = rootView.findViewById(R.id.imageName);

        if (loginSuggestions != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, loginSuggestions);
            loginField.setAdapter(adapter);
        }

        // Folder suggestions are built from the stored folder names the same way the login
        // suggestions are.
        dataCursor = ((MainActivity) getActivity()).getDatabase().queryFolderNames();
        dataCursor.moveToFirst();
        if (dataCursor.moveToFirst()) {
            do {
                String data = dataCursor.getString(dataCursor.getColumnIndex(PasswordDatabase.folderColumn));
                folderSuggestions.add(data);
            } while (dataCursor.moveToNext());
        }
        dataCursor.close();

        if (folderSuggestions != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, folderSuggestions);
            folderField.setAdapter(adapter);
        }

        // collectItem and onSaveInstanceState read these boxes through formState, so they must be
        // set before either one runs.
        formState.nameField = nameField;
        formState.folderField = folderField;

        // On first creation the entry is read from the database. After recreation the bundle from
        // onSaveInstanceState is used instead, so unsaved edits survive and the database is not
        // read again.
        if (savedInstanceState == null) {
            Cursor itemCursor = ((MainActivity) getActivity()).getDatabase().queryEntryById(itemId);
            itemCursor.moveToFirst();
            if (itemCursor.moveToFirst()) {
                // The stored image blob is decoded by BitmapUtils into the header's image.
                item = new ItemRecord(itemCursor.getString(itemCursor.getColumnIndex(PasswordDatabase.folderColumn)),
                        itemCursor.getString(itemCursor.getColumnIndex(PasswordDatabase.nameColumn)),
                        itemCursor.getInt(itemCursor.getColumnIndex(PasswordDatabase.favourColumn)),
                        BitmapUtils.decodeBytes(itemCursor.getBlob(itemCursor.getColumnIndex(PasswordDatabase.imageColumn))));
            }
            itemCursor.close();

            Cursor detailCursor = ((MainActivity) getActivity()).getDatabase().queryDetailsByEntry(itemId);
            detailCursor.moveToFirst();
            if (detailCursor.moveToFirst()) {
                do {
                    // Each detail row keeps its stored title, type and value for the layout loop
                    // below.
                    FieldData field = new FieldData(detailCursor.getString(detailCursor.getColumnIndex(PasswordDatabase.titleColumn)),
                            detailCursor.getInt(detailCursor.getColumnIndex(PasswordDatabase.typeColumn)),
                            detailCursor.getString(detailCursor.getColumnIndex(PasswordDatabase.valueColumn)));
                    extraFields.add(field);
                } while (detailCursor.moveToNext());
            }
            detailCursor.close();
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            extraFields = savedInstanceState.getParcelableArrayList("DataParcelableTab2");
            item = savedInstanceState.getParcelable("DataParcelableTab1");
        }

        nameField.setText(item.getName());
        folderField.setText(item.getFolder());
        // An empty name leaves initialChar as "", so the letter view shows nothing.
        if (!item.getName().equals(""))
            initialChar = String.valueOf(item.getName().charAt(0));

        // A stored image hides the letter and becomes the current icon. Otherwise the letter shows
        // and photo stays null, which disables the copy entry.
        if (item.getImage() != null) {
            charText.setVisibility(View.GONE);
            ((ImageButton) imageView).setImageBitmap(item.getImage());
            photo = item.getImage();
            formState.icon = item.getImage();
        } else {
            charText.setVisibility(View.VISIBLE);
            charText.setText(initialChar);
            formState.icon = null;
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageMenu(view);
            }
        });

        // Any nonzero stored flag counts as favourite and is kept as 1; for example, a stored 2
        // shows the filled star and is saved back as 1.
        if (item.getFavourite() == 0) {
            favButton.setImageResource(R.drawable.ic_star_border_black_24dp);
            formState.favourite = 0;
        } else {
            favButton.setImageResource(R.drawable.ic_star_black_24dp);
            formState.favourite = 1;
        }

        // Each click flips formState.favourite between 0 and 1 and swaps the star; nothing is
        // stored until save.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formState.favourite == 0) {
                    favButton.setImageResource(R.drawable.ic_star_black_24dp);
                    formState.favourite = 1;
                } else {
                    favButton.setImageResource(R.drawable.ic_star_border_black_24dp);
                    formState.favourite = 0;
                }
            }
        });

        // Rows 0 and 1 of fieldRows are always the login (type 5) and password (type 3) boxes.
        // They have no title view, so titleField is null; collectFields and onSaveInstanceState
        // rely on this. They must be added before any createFieldRow call.
        FormViews loginRow = new FormViews();
        loginRow.titleField = null;
        loginRow.type = 5;
        loginRow.valueField = loginField;

        fieldRows.add(loginRow);

        FormViews passwordRow = new FormViews();
        passwordRow.titleField = null;
        passwordRow.type = 3;
        passwordRow.valueField = passwordField;

        fieldRows.add(passwordRow);

        // Extra rows are appended to this layout, below the fixed boxes.
        final LinearLayout fieldLayout = rootView.findViewById(R.id.linearLayout_add);

        // Every type-5 value goes into the login box, so the last one wins. Only the first type-3
        // value fills the password box; later ones, like all other types, become extra rows. A
        // restored list marks its two fixed rows by a null title, so its titled rows stay rows.
        for (int i = 0; i < extraFields.size(); i++) {
            // For example, after recreation the saved rows (null,5,"bob"), (null,3,"") and
            // ("PIN",3,"1234") put bob in the login box, "" in the password box and PIN in an
            // extra row. Without the title check, PIN would fill the still-empty password box. On
            // first creation every row is a candidate for the fixed boxes.
            boolean fixedRow = savedInstanceState == null || extraFields.get(i).getTitle() == null;
            if (fixedRow && extraFields.get(i).getType() == 5) {
                loginField.setText(extraFields.get(i).getValue());
            } else if (fixedRow && extraFields.get(i).getType() == 3 && passwordField.getText().toString().equals("")) {
                passwordField.setText(extraFields.get(i).getValue());
            } else {
                // Every other row gets the next id and keeps its stored title, type and value.
                LinearLayout extraLayout = createFieldRow(nextRowId, extraFields.get(i));
                fieldLayout.addView(extraLayout);
                nextRowId++;
            }
        }

        // The toolbar shows the name and folder as loaded or restored; it is not updated while
        // typing.
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(item.getName());
        toolbar.setSubtitle(item.getFolder());

        ((MainActivity) getActivity()).animateNavigationIcon(true);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        ImageButton addExtra = rootView.findViewById(R.id.addButton);
        addExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A row added here goes after all existing rows, both on screen and in fieldRows.
                LinearLayout extraLayout = createFieldRow(nextRowId, null);
                fieldLayout.addView(extraLayout);
                nextRowId++;
            }
        });

        return rootView;
    }

    /**
     * Builds one extra row with a title box, a value box, a type button and a delete button, and
     * registers it in fieldRows. A non-null item fills the row from stored data, while null makes
     * a blank row.
     */
    private LinearLayout createFieldRow(int id, FieldData item) {
        final LinearLayout rowLayout = new LinearLayout(getActivity());
        // The row is inflated without attaching, then added to its own wrapper; the delete button
        // removes that wrapper from the parent layout.
        final View rowContent = LayoutInflater.from(getActivity()).inflate(R.layout.add_field_item, rowLayout, false);
        rowLayout.addView(rowContent);
        final ImageButton type = rowLayout.findViewById(R.id.typeButton);
        final ImageButton delete = rowLayout.findViewById(R.id.delButton);
        final EditText titleField = rowLayout.findViewById(R.id.editTitle);
        final EditText valueField = rowLayout.findViewById(R.id.editValue);

        // Each row gets distinct view ids, which TypePopupMenu looks the boxes up by. For example,
        // row 2 gets id 2 and value id 1002; ids stay distinct while fewer than 1000 rows are made.
        // Rows are numbered from zero again on recreation, so the boxes keep no view state of
        // their own; onSaveInstanceState saves their texts.
        titleField.setId(id);
        valueField.setId(id + 1000);
        titleField.setSaveEnabled(false);
        valueField.setSaveEnabled(false);

        final FormViews row = new FormViews();
        if (item != null) {
            titleField.setText(item.getTitle());
            valueField.setText(item.getValue());
            row.type = item.getType();

            switch (item.getType()) {
                case 1:
                    type.setImageResource(R.drawable.ic_phone_black_24dp);
                    // Only phone rows change the keyboard; the other types change only the icon.
                    valueField.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case 2:
                    type.setImageResource(R.drawable.ic_public_black_24dp);
                    break;
                case 3:
                    type.setImageResource(R.drawable.ic_vpn_key_black_24dp);
                    break;
                case 4:
                    type.setImageResource(R.drawable.ic_text_format_black_24dp);
                    break;
                case 5:
                    type.setImageResource(R.drawable.ic_person_black_24dp);
                    break;
                // Unknown types show the text icon but keep their own number in row.type, so they
                // are saved unchanged.
                default:
                    type.setImageResource(R.drawable.ic_text_format_black_24dp);
                    break;
            }
        } else {
            // Blank rows default to type 4, the number that case 4 above gives the text icon.
            row.type = 4;
            valueField.requestFocus();
        }
        row.titleField = titleField;
        row.valueField = valueField;

        // Every row made here is added after the two fixed rows, so collectFields takes its title
        // from titleField.
        fieldRows.add(row);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) rowLayout.getParent()).removeView(rowLayout);
                // The row's position is looked up again at click time, because earlier deletions
                // shift positions in fieldRows.
                fieldRows.remove(fieldRows.indexOf(row));
            }
        });

        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the type button, and the chosen type reaches row
                // through the listener below.
                TypePopupMenu popupMenu = new TypePopupMenu(getActivity(), v, id);
                popupMenu.setTypeListener(new TypePopupMenu.OnTypeSelectedListener() {
                    @Override
                    public void onTypeSelected(int viewId, int type) {
                        // Only the stored type changes here; saving picks it up from
                        // row.type.
                        row.type = type;
                    }
                });
                popupMenu.show();
            }
        });

        return rowLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard when the fragment is destroyed, whichever way the form was left.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rebuilds the snapshot from fieldRows in screen order, so deleted rows are gone and typed
        // but unsaved text is kept untrimmed.
        extraFields = new ArrayList<>();
        for (int i = 0; i < fieldRows.size(); i++) {
            // Fixed rows are saved with a null title; the restore loop in onCreateView uses that
            // null to put them back into the login and password boxes.
            if (fieldRows.get(i).titleField == null) {
                FieldData extraField = new FieldData(null, fieldRows.get(i).type, fieldRows.get(i).valueField.getText().toString());
                extraFields.add(extraField);
            } else {
                FieldData extraField = new FieldData(fieldRows.get(i).titleField.getText().toString(), fieldRows.get(i).type, fieldRows.get(i).valueField.getText().toString());
                extraFields.add(extraField);
            }
        }

        // The header is rebuilt from the live boxes, so edits to the name, folder, favourite and
        // icon survive recreation.
        item = new ItemRecord(formState.folderField.getText().toString(), formState.nameField.getText().toString(),
                formState.favourite, formState.icon);

        outState.putParcelable("DataParcelableTab1", item);
        outState.putParcelableArrayList("DataParcelableTab2", extraFields);
    }

}
