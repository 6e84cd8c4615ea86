/*
 * Draws cursor rows as either folder rows or password rows, choosing by the type column. Folders
 * show an icon and a name; items show their stored image or a letter tile, the name and an
 * optional login. List rows are recycled, so bindView resets the visibility of the icon and text
 * groups in both branches instead of relying on the layout defaults.
 */
package com.garlevel.zpassword.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlevel.zpassword.PasswordDatabase;
import com.garlevel.zpassword.R;
import com.garlevel.zpassword.bitmap.BitmapUtils;

/**
 * Cursor adapter to supply data to ListView
 */
public class ItemCursorAdapter extends CursorAdapter {

    /**
     * Flags pass straight to CursorAdapter; the fragments pass 0 and a null cursor and swap a
     * cursor in later.
     */
    public ItemCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates with attachToRoot false because ListView adds the row itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ImageView folderIcon = (ImageView) view.findViewById(R.id.ivFolder);
        // The folder drawable is set on every bind, whether or not the row is a folder.
        folderIcon.setImageResource(R.drawable.ic_folder_black_24dp);
        TextView folderText = (TextView) view.findViewById(R.id.folderText);

        ImageView itemIcon = (ImageView) view.findViewById(R.id.ivIcon);
        LinearLayout defaultIcon = (LinearLayout) view.findViewById(R.id.linDefaultIcon);
        LinearLayout linLayItem = (LinearLayout) view.findViewById(R.id.linLayItem);
        TextView nameText = (TextView) view.findViewById(R.id.nameText);
        TextView loginText = (TextView) view.findViewById(R.id.loginText);

        // The folder column doubles as the display name. A folder row shows it as the folder name,
        // and an item row shows it as the item name and takes its first character for the letter
        // tile.
        String folderCol = cursor.getString(cursor.getColumnIndex(PasswordDatabase.folderColumn));
        String spiritCol = cursor.getString(cursor.getColumnIndex(PasswordDatabase.spiritColumn));
        switch (spiritCol) {
            case "F":
                itemIcon.setVisibility(View.GONE);
                linLayItem.setVisibility(View.GONE);
                defaultIcon.setVisibility(View.GONE);
                folderIcon.setVisibility(View.VISIBLE);
                folderText.setVisibility(View.VISIBLE);
                folderText.setText(folderCol);
                break;
            case "I":
                folderIcon.setVisibility(View.GONE);
                folderText.setVisibility(View.GONE);
                byte[] imageCol = cursor.getBlob(cursor.getColumnIndex(PasswordDatabase.imageColumn));
                // A stored image blob is decoded into a bitmap. Without one the default tile is
                // shown; for example, a name of "Mail" puts "M" in the tile.
                if (imageCol != null) {
                    defaultIcon.setVisibility(View.GONE);
                    itemIcon.setVisibility(View.VISIBLE);
                    itemIcon.setImageBitmap(BitmapUtils.decodeBytes(imageCol));
                } else {
                    // charAt(0) needs a non-empty name, so the tile letter is set only when a name
                    // exists.
                    if (folderCol != null && !folderCol.equals("")) {
                        TextView charText = (TextView) view.findViewById(R.id.CharText);
                        charText.setText(String.valueOf(folderCol.charAt(0)));
                    }
                    itemIcon.setVisibility(View.GONE);
                    defaultIcon.setVisibility(View.VISIBLE);
                }

                linLayItem.setVisibility(View.VISIBLE);
                String loginCol = cursor.getString(cursor.getColumnIndex(PasswordDatabase.loginColumn));
                // The login line is hidden when the login is null or empty, leaving only the name.
                if (loginCol != null && !loginCol.equals("")) {
                    loginText.setVisibility(View.VISIBLE);
                    loginText.setText(cursor.getString(cursor.getColumnIndex(PasswordDatabase.loginColumn)));
                } else {
                    loginText.setVisibility(View.GONE);
                }
                nameText.setText(folderCol);
                break;
        }
    }
}
