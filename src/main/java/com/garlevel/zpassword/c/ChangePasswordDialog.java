package com.garlevel.zpassword.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlevel.zpassword.R;
import com.garlevel.zpassword.callback.ItemCallback;

/**
 * Asks for the new master password twice. When both boxes match and are not empty, the target
 * fragment (an ItemCallback) gets it as item 1 and the dialog closes; otherwise it stays open.
 */
public class ChangePasswordDialog extends DialogFragment {
    private EditText passwordField;
    private EditText repeatField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        passwordField = passwordBox(R.string.password);
        repeatField = passwordBox(R.string.repeat_password);
        layout.addView(passwordField);
        layout.addView(repeatField);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_password)
                .setView(layout)
                // The positive listener is replaced in onStart, so a refused password keeps the
                // dialog open.
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private EditText passwordBox(int hint) {
        EditText box = new EditText(getActivity());
        box.setHint(hint);
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return box;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordField.getText().toString();
                        if (password.equals("")) {
                            Toast.makeText(getActivity(), R.string.pass_empty, Toast.LENGTH_LONG).show();
                        } else if (!password.equals(repeatField.getText().toString())) {
                            Toast.makeText(getActivity(), R.string.passwords_mismatch, Toast.LENGTH_LONG).show();
                        } else {
                            ItemCallback target = (ItemCallback) getTargetFragment();
                            dismiss();
                            target.onItem(1, password);
                        }
                    }
                });
    }
}
