package com.garlevel.zpassword.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garlevel.zpassword.R;
import com.garlevel.zpassword.callback.ItemCallback;

/**
 * Asks for a password and hands it, as item 2, to an ItemCallback: the target fragment when
 * built with true (a backup's password), the activity when built with false (the master
 * password at launch). OK never closes the dialog; the callback dismisses it once the password
 * is accepted. Leaving the launch prompt finishes the activity.
 */
public class PasswordPromptDialog extends DialogFragment {
    private EditText passwordField;
    private boolean toTarget;

    public static PasswordPromptDialog newInstance(boolean toTarget) {
        PasswordPromptDialog dialog = new PasswordPromptDialog();
        Bundle args = new Bundle();
        args.putBoolean("toTarget", toTarget);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        toTarget = getArguments().getBoolean("toTarget");
        passwordField = WelcomeDialog.passwordBox(getActivity(), R.string.password);
        FrameLayout layout = new FrameLayout(getActivity());
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(passwordField);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password)
                .setView(layout)
                // The positive listener is replaced in onStart, so OK does not dismiss.
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leave();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemCallback callback = (ItemCallback) (toTarget ? getTargetFragment() : getActivity());
                        callback.onItem(2, passwordField.getText().toString());
                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        leave();
    }

    private void leave() {
        // Without the master password there is nothing to show at launch.
        if (!toTarget) getActivity().finish();
    }
}
