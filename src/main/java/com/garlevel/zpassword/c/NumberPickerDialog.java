/*
 * Shows a NumberPicker in an AlertDialog to edit one int in the default SharedPreferences.
 * newInstance stores the key, range, title and default in the arguments, and onCreateDialog reads
 * them back to set up the picker. Cancel leaves the preference unchanged.
 */
package com.garlevel.zpassword.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.garlevel.zpassword.R;

/**
 * Picks a number between min and max for an int preference. It starts at the stored value, or
 * at the default when none is stored, and OK stores the choice under the key.
 */
public class NumberPickerDialog extends DialogFragment {

    public static NumberPickerDialog newInstance(String key, int min, int max, String title, int defaultValue) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putString("title", title);
        args.putInt("default", defaultValue);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String key = args.getString("key");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final NumberPicker picker = new NumberPicker(getActivity());
        // The range is set before the starting value, so that value is placed within the final
        // bounds.
        picker.setMinValue(args.getInt("min"));
        picker.setMaxValue(args.getInt("max"));
        // A missing key yields the default from the arguments; for example, it starts at 5 when
        // the default is 5 and nothing was stored yet.
        picker.setValue(preferences.getInt(key, args.getInt("default")));

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(picker)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is stored under the same key that was read, so reopening the
                        // dialog starts at the last choice; apply() writes it in the background.
                        preferences.edit().putInt(key, picker.getValue()).apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
