/*
 * Shows one stored entry from the app's database: its name, an icon or the name's initial, a
 * favourite star, each detail field as a row, its folder and the time of its last change.
 * newInstance puts the entry id into the arguments, onCreate reads it back into itemId, and
 * onCreateView queries the entry and its detail rows, builds the views and attaches the click
 * handlers. The icon can be reset, picked from the gallery, or copied into and pasted from
 * MainActivity.previewBitmap, a static slot on MainActivity. Each icon or favourite change updates
 * this fragment's state and is written straight back through the database.
 */
package com.garlevel.zpassword.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevel.zpassword.MainActivity;
import com.garlevel.zpassword.PasswordDatabase;
import com.garlevel.zpassword.R;
import com.garlevel.zpassword.b.EntryRecord;
import com.garlevel.zpassword.b.IconEntry;
import com.garlevel.zpassword.bitmap.BitmapUtils;
import com.garlevel.zpassword.bitmap.StoragePermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no cursor or view references between calls; views are looked up again in each callback,
 * and itemId plus the image field are the only state the popup menu and the picker result share.
 */
public class ItemViewFragment extends Fragment {

    /**
     * Id of the entry shown, read in onCreate from the "current_Id" argument and used for every
     * query and every write. It stays 0 when the fragment has no arguments.
     */
    private int itemId;
    /**
     * First character of the entry's name, shown in place of a missing icon. It stays empty
     * when the name is empty.
     */
    private String initial = "";
    /**
     * The icon the entry shows: the stored one, or one picked or pasted here; removal clears it.
     * While it is non-null, the copy item (menu3) in the icon menu is enabled.
     */
    private Bitmap image;

    /**
     * id is unboxed into the bundle, so a null id throws NullPointerException here.
     */
    public static ItemViewFragment newInstance(Integer id) {
        ItemViewFragment fragment = new ItemViewFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads with getInt.
        args.putInt("current_Id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The menu is built again on every tap, so its enabled items always reflect the current image
     * field and the shared previewBitmap at that moment.
     */
    private void showPopupMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.icon_menu);

        // Paste (menu4) is disabled while nothing has been copied into the shared slot, so it is
        // only offered when there is a bitmap to paste.
        if (MainActivity.previewBitmap == null) popupMenu.getMenu().findItem(R.id.menu4).setEnabled(false);
        else popupMenu.getMenu().findItem(R.id.menu4).setEnabled(true);

        if (image == null) popupMenu.getMenu().findItem(R.id.menu3).setEnabled(false);
        else popupMenu.getMenu().findItem(R.id.menu3).setEnabled(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Remove: puts back the orange circle, shows the initial over it, clears image
                    // and writes a null image for this entry, so the next onCreateView also falls
                    // back to the initial.
                    case R.id.menu1:
                        ((ImageButton) anchor).setImageDrawable(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.orange_circle, null));
                        // The initial's TextView is found through the anchor's parent because it
                        // sits beside the button, not inside it.
                        TextView charText = (TextView) ((ViewGroup) anchor.getParent()).findViewById(R.id.CharText);
                        charText.setVisibility(View.VISIBLE);
                        charText.setText(initial);
                        image = null;
                        ((MainActivity) getActivity()).getDatabase().setImage(itemId, null);
                        return true;
                    // Pick from gallery: the picker is only started when ensureReadStorage returns
                    // true. Request code 1 is the one onActivityResult handles, and the item
                    // counts as handled either way.
                    case R.id.menu2:
                        if (anchor instanceof ImageButton
                                && StoragePermissions.ensureReadStorage(ItemViewFragment.this.getActivity(), R.id.myCoordinatorLayout)) {
                            // Set before leaving for the picker; onActivityResult sets it back to
                            // false whatever the result.
                            MainActivity.sharing = true;
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(intent, 1);
                            return true;
                        }
                        return true;
                    // Copy: stores a reference to the current icon in the shared slot. Nothing is
                    // written to the database, and with no icon the slot keeps its previous value.
                    case R.id.menu3:
                        if (anchor instanceof ImageButton) {
                            if (image != null) {
                                MainActivity.previewBitmap = image;
                            }
                            return true;
                        }
                    // Paste: shows the shared bitmap, hides the initial, and makes that same
                    // bitmap this entry's icon both in image and in the database.
                    case R.id.menu4:
                        if (anchor instanceof ImageButton) {
                            ((ImageButton) anchor).setImageBitmap(MainActivity.previewBitmap);
                            ((ViewGroup) anchor.getParent()).findViewById(R.id.CharText).setVisibility(View.GONE);
                            image = MainActivity.previewBitmap;
                            ((MainActivity) getActivity()).getDatabase().setImage(itemId, MainActivity.previewBitmap);
                            return true;
                        }
                }
                // Items not handled above report false so the menu can pass them on.
                return false;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {

            }
        });

        popupMenu.show();
    }

    /**
     * Receives the gallery pick started from the icon menu. The button and initial are looked up
     * through the activity, since this callback has no view reference of its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        ImageButton imageButton = (ImageButton) getActivity().findViewById(R.id.imageName);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image's content URI is turned into a bitmap by BitmapUtils, then
                    // shown, kept in image and saved for itemId, the same three steps that the
                    // paste item takes.
                    Bitmap bitmap = BitmapUtils.loadBitmap(returnedIntent.getData(), getActivity());
                    TextView charText = (TextView) getActivity().findViewById(R.id.CharText);
                    charText.setVisibility(View.GONE);
                    imageButton.setImageBitmap(bitmap);
                    image = bitmap;
                    ((MainActivity) getActivity()).getDatabase().setImage(itemId, bitmap);
                }
                // Runs for both a picked image and a cancelled pick, so the flag never stays set
                // after request 1 returns.
                MainActivity.sharing = false;
                break;
        }
    }

    /**
     * setHasOptionsMenu makes Android call onCreateOptionsMenu for this fragment. Without
     * arguments itemId keeps its default of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) itemId = args.getInt("current_Id");
    }

    /**
     * Works on the menu the activity has already inflated, so every id looked up here must exist
     * in it, or findItem returns null and the call throws. Only remove and edit stay visible while
     * an entry is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_remove).setVisible(true);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(true);
        menu.findItem(R.id.action_done_add).setVisible(false);
        menu.findItem(R.id.action_done_edit).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_folderlist).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        menu.findItem(R.id.action_sort_date).setVisible(false);
        menu.findItem(R.id.action_sort_name).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the entry and its fields on each view creation and builds the whole screen from them.
     * When no row matches itemId, the cursor is closed and the bare layout is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set every time this view is created, before any query runs.
        MainActivity.refreshPending = true;
        View rootView = inflater.inflate(R.layout.view_item, container, false);
        // The entry row is read in full and the cursor closed before any view is touched.
        Cursor cursor = ((MainActivity) getActivity()).getDatabase().queryEntryById(itemId);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            final IconEntry entry = new IconEntry();
            entry.folder = cursor.getString(cursor.getColumnIndex(PasswordDatabase.folderColumn));
            entry.name = cursor.getString(cursor.getColumnIndex(PasswordDatabase.nameColumn));
            // The favourite column goes into favourite: 0 means not a favourite, any other value
            // means favourite.
            entry.favourite = cursor.getInt(cursor.getColumnIndex(PasswordDatabase.favourColumn));
            // Read into a local string so it can still be shown after the cursor is closed.
            final String changeTime = cursor.getString(cursor.getColumnIndex(PasswordDatabase.changeColumn));
            // Stored timestamp is shown as day.month.year followed by the time part
            String year = changeTime.substring(0, 4);
            String month = changeTime.substring(5, 7);
            String time = changeTime.substring(8, 10) + "." + month + "." + year + "  " + changeTime.substring(12, 17);
            // A null blob leaves icon null, which later makes the initial show instead of a
            // picture.
            byte[] iconBlob = cursor.getBlob(cursor.getColumnIndex(PasswordDatabase.imageColumn));
            if (iconBlob != null) {
                entry.icon = BitmapUtils.decodeBytes(iconBlob);
            } else entry.icon = null;
            // Every later step uses only the values copied out above.
            cursor.close();

            // The toolbar and floating button belong to the activity, so this screen changes
            // shared views: the title and subtitle become the entry name and folder, and the
            // button is hidden.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(entry.name);
            toolbar.setSubtitle(entry.folder);
            ((MainActivity) getActivity()).animateNavigationIcon(true);
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            fab.setVisibility(View.INVISIBLE);

            // Every detail row becomes one EntryRecord, in the order the query returns them, and
            // that order decides the order of the rows on screen.
            Cursor detailCursor = ((MainActivity) getActivity()).getDatabase().queryDetailsByEntry(itemId);
            detailCursor.moveToFirst();
            final List<EntryRecord> rows = new ArrayList<>();
            if (detailCursor.moveToFirst()) {
                do {
                    EntryRecord record = new EntryRecord();
                    record.title = detailCursor.getString(detailCursor.getColumnIndex(PasswordDatabase.titleColumn));
                    // type holds the field type that picks the row's icon and actions; value
                    // holds the field's value.
                    record.type = detailCursor.getInt(detailCursor.getColumnIndex(PasswordDatabase.typeColumn));
                    record.value = detailCursor.getString(detailCursor.getColumnIndex(PasswordDatabase.valueColumn));
                    rows.add(record);
                } while (detailCursor.moveToNext());
            }
            detailCursor.close();

            final TextView nameView = (TextView) rootView.findViewById(R.id.viewName);
            final TextView charText = (TextView) rootView.findViewById(R.id.CharText);
            nameView.setText(entry.name);
            // charAt(0) needs a non-empty name; with an empty name initial stays "" and the name
            // gets no copy handler.
            if (!entry.name.equals("")) {
                initial = String.valueOf(entry.name.charAt(0));
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("name", nameView.getText().toString());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Cast to ImageButton wherever an icon is set, so the layout must declare it as one.
            final View imageName = rootView.findViewById(R.id.imageName);
            if (entry.icon != null) {
                charText.setVisibility(View.GONE);
                ((ImageButton) imageName).setImageBitmap(entry.icon);
                image = entry.icon;
            } else {
                charText.setVisibility(View.VISIBLE);
                charText.setText(initial);
            }
            // The tapped view is passed on as the popup's anchor, so the menu handlers change this
            // same button.
            imageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });

            final ImageButton favButton = (ImageButton) rootView.findViewById(R.id.favButton);
            // A favourite value of 0 shows the empty star; any other value shows the filled one.
            if (entry.favourite == 0)
                favButton.setImageResource(R.drawable.ic_star_border_black_24dp);
            else favButton.setImageResource(R.drawable.ic_star_black_24dp);
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Changes the local copy and the database together, so repeated taps alternate
                    // between 1 and 0 without querying again.
                    if (entry.favourite == 0) {
                        entry.favourite = 1;
                        favButton.setImageResource(R.drawable.ic_star_black_24dp);
                        ((MainActivity) getActivity()).getDatabase().setFavour(itemId, 1);
                    } else {
                        entry.favourite = 0;
                        favButton.setImageResource(R.drawable.ic_star_border_black_24dp);
                        ((MainActivity) getActivity()).getDatabase().setFavour(itemId, 0);
                    }
                }
            });

            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_view);
            // Captured once and reused to create and inflate every row below.
            final Activity activity = ItemViewFragment.this.getActivity();
            for (int i = 0; i < rows.size(); i++) {
                // Each row gets its own wrapper; it is inflated with attachToRoot false and then
                // added explicitly, so it is added only once.
                final LinearLayout linearLayoutName = new LinearLayout(activity);
                LayoutInflater li = LayoutInflater.from(activity);
                View row = li.inflate(R.layout.view_field_item, linearLayoutName, false);
                linearLayoutName.addView(row);
                final TextView title = (TextView) row.findViewById(R.id.viewTitle);
                final TextView value = (TextView) row.findViewById(R.id.viewValue);
                final CheckBox visButton = (CheckBox) row.findViewById(R.id.visButton);
                final ImageButton actionButton = (ImageButton) row.findViewById(R.id.actionButton);
                // Every row starts with the hidden-value icon, but only the password case below
                // makes the checkbox visible.
                visButton.setButtonDrawable(R.drawable.ic_visibility_off_black_24dp);
                final ImageView type = (ImageView) row.findViewById(R.id.viewType);

                title.setText(rows.get(i).title);
                value.setText(rows.get(i).value);

                // Field types: 1 phone, 2 web address, 3 password, 4 text, 5 login
                switch (rows.get(i).type) {
                    // Phone: the action button opens the dialer with a tel: URI built from the
                    // text shown at click time, and tapping the value copies it.
                    case 1:
                        type.setImageResource(R.drawable.ic_phone_black_24dp);
                        actionButton.setImageResource(R.drawable.ic_phone_black_24dp);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String number = value.getText().toString();
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + number));
                                startActivity(intent);
                            }
                        });
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("phone", value.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // Web: the action button opens the value in a viewer, and tapping the value
                    // copies it.
                    case 2:
                        type.setImageResource(R.drawable.ic_public_black_24dp);
                        actionButton.setImageResource(R.drawable.ic_send_black_24dp);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String uri = value.getText().toString();
                                if (!uri.startsWith("http://") && !uri.startsWith("https://"))
                                    uri = "http://" + uri;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                            }
                        });
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("web", value.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // Password: the value starts masked and the checkbox switches between masked
                    // and visible input types, keeping the multi-line flag in both so long values
                    // still wrap.
                    case 3:
                        type.setImageResource(R.drawable.ic_vpn_key_black_24dp);
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("pass", value.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        });
                        visButton.setVisibility(View.VISIBLE);
                        value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        visButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    visButton.setButtonDrawable(R.drawable.ic_visibility_black_24dp);
                                } else {
                                    value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    visButton.setButtonDrawable(R.drawable.ic_visibility_off_black_24dp);
                                }
                            }
                        });
                        break;
                    // Plain text: the only action is copying the value.
                    case 4:
                        type.setImageResource(R.drawable.ic_text_format_black_24dp);
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("text", value.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // Login: the only action is copying the value. A type outside 1 to 5 matches
                    // no case, so its row shows just its title and value.
                    case 5:
                        type.setImageResource(R.drawable.ic_person_black_24dp);
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("login", value.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }

                // Added after the switch, so every record gets a row whatever its type.
                linearLayout.addView(linearLayoutName);
            }

            // The folder row is appended after all field rows and only when a folder is stored; it
            // gets no listeners and leaves the row's buttons as the layout has them.
            if (entry.folder != null) {
                final LinearLayout linearLayoutName = new LinearLayout(activity);
                LayoutInflater li = LayoutInflater.from(activity);
                View row = li.inflate(R.layout.view_field_item, linearLayoutName, false);
                linearLayoutName.addView(row);
                final TextView title = (TextView) row.findViewById(R.id.viewTitle);
                final TextView value = (TextView) row.findViewById(R.id.viewValue);
                final ImageView type = (ImageView) row.findViewById(R.id.viewType);

                // The title comes from a string resource rather than from a stored field.
                title.setText(R.string.folder);
                type.setImageResource(R.drawable.ic_folder_black_24dp);
                value.setText(entry.folder);

                linearLayout.addView(linearLayoutName);
            }
            // Shows the time string built near the top of this method.
            TextView textViewTime = (TextView) rootView.findViewById(R.id.textViewTime);
            // Uses the string built from changeColumn before the cursor was closed.
            textViewTime.setText(time);
        } else cursor.close();
        // Holds the filled-in views, or the bare layout when the entry was not found.
        return rootView;
    }

    /**
     * Both lifecycle overrides only call through to Fragment, so image and the shared
     * previewBitmap keep their values across them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
