package com.garlevel.zpassword.c;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garlevel.zpassword.R;

/**
 * Popup on a row's type button; picking an item restyles that row's title and value fields and
 * reports type 1 (phone), 2 (web), 3 (password) or 4 (free text).
 */
public class TypePopupMenu extends PopupMenu {

    private OnTypeSelectedListener typeListener;

    public TypePopupMenu(@NonNull final Context context, @NonNull final View anchor, final int viewID) {
        super(context, anchor);

        // The anchor must sit exactly two levels below the row group that holds both edit texts
        // and both input layouts.
        final ViewGroup row = (ViewGroup) ((ViewGroup) anchor.getParent()).getParent();
        final TextInputEditText titleEditText = (TextInputEditText) row.findViewById(viewID);
        // The value field's id is the title field's id plus 1000, so rows must be built with that
        // pairing; with title id 5, the value id is 1005.
        final TextInputEditText valueEditText = (TextInputEditText) row.findViewById(viewID + 1000);
        final TextInputLayout editTitleLayout = (TextInputLayout) row.findViewById(R.id.editTitleLayout);
        final TextInputLayout editValueLayout = (TextInputLayout) row.findViewById(R.id.editValueLayout);


        inflate(R.menu.type_menu);
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()){
                    case R.id.menu1:
                        ((ImageButton)anchor).setImageResource(R.drawable.ic_phone_black_24dp);
                        valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                        titleEditText.setText(R.string.phone);
                        editValueLayout.setHint(context.getResources().getString(R.string.typePhoneHint));
                        // setTypeListener must be called before any item is clicked.
                        typeListener.onTypeSelected(viewID, 1);
                        valueEditText.requestFocus();
                        handled = true;
                        break;

                    case R.id.menu2:
                        ((ImageButton)anchor).setImageResource(R.drawable.ic_public_black_24dp);
                        titleEditText.setText(R.string.web);
                        valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editValueLayout.setHint(context.getResources().getString(R.string.typeWebValue));
                        typeListener.onTypeSelected(viewID, 2);
                        valueEditText.requestFocus();
                        handled = true;
                        break;

                    case R.id.menu3:
                        ((ImageButton)anchor).setImageResource(R.drawable.ic_vpn_key_black_24dp);
                        titleEditText.setText(R.string.password);
                        editValueLayout.setHint(context.getResources().getString(R.string.typePassValue));
                        valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        typeListener.onTypeSelected(viewID, 3);
                        valueEditText.requestFocus();
                        handled = true;
                        break;

                    case R.id.menu4:
                        ((ImageButton)anchor).setImageResource(R.drawable.ic_text_format_black_24dp);
                        // Free text clears the title and restores both generic hints; the other
                        // types fill in the title, so only the value hint changes.
                        titleEditText.setText(null);
                        editTitleLayout.setHint(context.getResources().getString(R.string.title_hint));
                        editValueLayout.setHint(context.getResources().getString(R.string.value_hint));
                        valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        typeListener.onTypeSelected(viewID, 4);
                        valueEditText.requestFocus();
                        handled = true;
                        break;
                }

                // False for unknown ids, so the click is not consumed.
                return handled;
            }
        });
    }

    public void setTypeListener(OnTypeSelectedListener typeListener) {
        this.typeListener = typeListener;
    }

    public interface OnTypeSelectedListener {
        /**
         * viewId receives the viewID given to the constructor, which is the title field's id.
         */
        void onTypeSelected(int viewId, int type);
    }
}
