/*
 * Builds its AlertDialog in code: a vertical layout with one password box, plus a second when
 * asksTwice is true. Subclasses change its behaviour by overriding asksTwice, onOk, submit and
 * leave. OK is wired in onStart, after the dialog exists, so a click runs onOk without
 * AlertDialog's automatic dismiss. Cancel, back and any other cancel all reach leave.
 */
package com.garlevel.zpassword.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlevel.zpassword.R;

import java.util.Arrays;

/**
 * First run: asks for the new master password twice. The activity gets it only when both boxes
 * match and are not empty; leaving the dialog any other way finishes the activity.
 * ChangePasswordDialog asks the same way and hands the password on elsewhere;
 * PasswordPromptDialog asks once.
 */
public class WelcomeDialog extends DialogFragment {
    protected EditText passwordField;
    private EditText repeatField;

    public interface WelcomeListener {
        void onPasswordSubmitted(char[] password);
    }

    public static WelcomeDialog newInstance() {
        return new WelcomeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 density-independent pixels to pixels; for example, 20 × 2.0 = 40 px on a
        // density-2 screen, with half that, 20 px, at the top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        passwordField = passwordBox(R.string.password);
        layout.addView(passwordField);
        if (asksTwice()) {
            repeatField = passwordBox(R.string.repeat_password);
            layout.addView(repeatField);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(asksTwice() ? R.string.new_password : R.string.password)
                .setView(layout)
                // The positive listener is replaced in onStart, so a refused password keeps the
                // dialog open.
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        leave();
                    }
                })
                .create();
        // Touches outside the dialog do not cancel it, so a stray tap cannot trigger leave.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected boolean asksTwice() {
        return true;
    }

    private EditText passwordBox(int hint) {
        EditText box = new EditText(getActivity());
        box.setHint(hint);
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return box;
    }

    @Override
    public void onStart() {
        // getButton returns the button only once the dialog has been shown, which super.onStart
        // does, so this must come after it.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOk();
                    }
                });
    }

    protected void onOk() {
        char[] password = passwordField.getText().toString().toCharArray();
        char[] repeat = repeatField.getText().toString().toCharArray();
        // Emptiness is checked before equality, so two empty boxes give the empty-password message
        // rather than a mismatch. Arrays.equals compares the length and each character.
        if (password.length == 0) {
            Toast.makeText(getActivity(), R.string.pass_empty, Toast.LENGTH_LONG).show();
        } else if (!Arrays.equals(password, repeat)) {
            Toast.makeText(getActivity(), R.string.passwords_mismatch, Toast.LENGTH_LONG).show();
        } else {
            dismiss();
            submit(password);
        }
    }

    /**
     * Only WelcomeDialog itself uses this default: ChangePasswordDialog overrides it, and
     * PasswordPromptDialog's onOk never calls it.
     */
    protected void submit(char[] password) {
        ((WelcomeListener) getActivity()).onPasswordSubmitted(password);
    }

    /** Leaving without a password: the activity ends without RESULT_OK. */
    protected void leave() {
        getActivity().finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs on back and on getDialog().cancel(). The negative button calls leave on
        // its own, since its click dismisses the dialog rather than cancelling it.
        leave();
    }
}
