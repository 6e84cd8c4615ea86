package com.garlevel.zpassword.c;

import android.os.Bundle;

import com.garlevel.zpassword.callback.ItemCallback;

/**
 * Asks for a password once and hands it, as item 2, to an ItemCallback: the target fragment when
 * built with true (a backup's password), the activity when built with false (the master
 * password at launch). OK never closes the dialog; the callback dismisses it once the password
 * is accepted. Leaving the launch prompt finishes the activity.
 */
public class PasswordPromptDialog extends WelcomeDialog {

    public static PasswordPromptDialog newInstance(boolean toTarget) {
        PasswordPromptDialog dialog = new PasswordPromptDialog();
        Bundle args = new Bundle();
        args.putBoolean("toTarget", toTarget);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected boolean asksTwice() {
        return false;
    }

    @Override
    protected void onOk() {
        ItemCallback callback = (ItemCallback) (toTarget() ? getTargetFragment() : getActivity());
        callback.onItem(2, passwordField.getText().toString());
    }

    @Override
    protected void leave() {
        // Without the master password there is nothing to show at launch.
        if (!toTarget()) getActivity().finish();
    }

    private boolean toTarget() {
        return getArguments().getBoolean("toTarget");
    }
}
